/*
 * Runs queued download requests one at a time on an IntentService worker thread. Each request
 * fetches a URL over HTTP into a ".part" file beside the target, which is renamed over the target
 * only after the body is fully read. Every step is sent as a local broadcast carrying all of the
 * request's extras, so receivers can tell which request it concerns: downloading, progress at most
 * every 250 ms, downloaded, cancelled or error. Cancel requests are recorded in a shared map in
 * onStartCommand, ahead of the queue. A download counts as cancelled when its own timestamp is not
 * later than the recorded time; this is checked before starting and after each chunk.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time, reporting through local broadcasts that
 * carry the request's extras. The file is written beside its target and renamed when complete.
 */
public class FileDownloader extends IntentService {

    private static final String PKG = "com.lanvenia.lagubrunomarsoffline";
    public static final String ACTION_CANCEL = PKG + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = PKG + ".FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    static final String EXTRA_FROM_URI = PKG + ".extra.FROM_URI";
    static final String EXTRA_TO_PATH = PKG + ".extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PKG + ".extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = PKG + ".extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = PKG + ".extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PKG + ".extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PKG + ".extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PKG + ".extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

    /**
     * Applied to both connecting and reading, 15 seconds each.
     */
    static final int TIMEOUT_MILLIS = 15000;
    static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Cancel requests: URL to the time of the request; downloads asked for before it stop. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // acted on at once, before the queued downloads
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // Without a timestamp the cancel time is now; a cancel at 1000 stops requests stamped
            // 1000 or earlier but not one stamped 1001.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // super also queues the cancel intent, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String url, long requested) {
        Long cancelled = cancels.get(url);
        // With no cancel recorded for the URL, nothing is cancelled.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels were already acted on in onStartCommand, so here they only need skipping.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A request without a timestamp counts as time 0, so any recorded cancel for its URL stops
        // it.
        long requested = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(url, requested)) {
            broadcast(request, BROADCAST_CANCELLED);
            return;
        }
        // An existing target without the overwrite extra counts as downloaded, and no connection
        // is made.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(request, BROADCAST_DOWNLOADED);
            return;
        }
        broadcast(request, BROADCAST_DOWNLOADING);
        // Writing goes to the part file so a failed or cancelled download never leaves a partial
        // target.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            if (request.getStringExtra(EXTRA_ACCEPT_HEADER) != null) {
                c.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            }
            try {
                // Only 200 is accepted; any other code becomes an error broadcast.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                // Parameters are dropped, so "audio/mpeg; charset=x" becomes "audio/mpeg", and a
                // missing header gives "".
                String type = c.getContentType() != null ? c.getContentType().split(";")[0].trim() : "";
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " for " + url);
                }
                // -1 when the server sends no length; it is passed on as is in progress
                // broadcasts.
                long total = c.getContentLength();
                long soFar = 0;
                long lastReport = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] b = new byte[16384];
                    for (int n; (n = in.read(b)) > 0; ) {
                        out.write(b, 0, n);
                        soFar += n;
                        // Checked after the write, so a cancelled chunk lands in the part file,
                        // which is deleted below.
                        if (isCancelled(url, requested)) {
                            break;
                        }
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always sends a progress
                        // broadcast.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            broadcast(new Intent(request).putExtra(EXTRA_PROGRESS_BYTES, soFar).putExtra(EXTRA_TOTAL_BYTES, total), BROADCAST_PROGRESS);
                        }
                    }
                }
            } finally {
                // Runs whether the body was read or an error was thrown.
                c.disconnect();
            }
            if (isCancelled(url, requested)) {
                part.delete();
                broadcast(request, BROADCAST_CANCELLED);
            } else if (part.renameTo(target)) {
                broadcast(request, BROADCAST_DOWNLOADED);
            } else {
                throw new IOException("Cannot write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures end the same way: the part file is removed and an error is
            // broadcast with the message.
            part.delete();
            broadcast(new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()), BROADCAST_ERROR);
        }
    }

    private void broadcast(Intent request, String action) {
        // putExtras copies every request extra, so receivers get the URL and target path with each
        // broadcast.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
