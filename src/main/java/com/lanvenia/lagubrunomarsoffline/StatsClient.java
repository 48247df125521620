package com.lanvenia.lagubrunomarsoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's statistics from its SHOUTcast v1 stats page "/7.html", whose body
 * is "current listeners,status,peak,max,unique,bitrate,song title".
 */
public final class StatsClient {

    public interface Listener {
        void onStats(ListenerStats stats);

        void onError(String message, int code);
    }

    /** The server could not be reached or read. */
    public static final int ERROR_IO = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The answer is not a stats page. */
    public static final int ERROR_FORMAT = -3;

    /**
     * Applies separately to connecting and to each read.
     */
    static final int TIMEOUT_MILLIS = 10000;

    private StatsClient() {
    }

    /** The stats page of the server that serves a stream. */
    static String statsUrl(String streamUri) throws IOException {
        URL u = new URL(streamUri);
        return new URL(u.getProtocol(), u.getHost(), u.getPort(), "/7.html").toString();
    }

    /**
     * Fetches the stats page on the calling thread and tells the listener; returns the statistics,
     * or null on failure.
     */
    public static ListenerStats fetch(String streamUri, Listener listener) {
        String page;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(statsUrl(streamUri)).openConnection();
            // servers answer a player with the stream itself and a browser with the page
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status but 200 counts as an HTTP error.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError("HTTP " + c.getResponseCode(), ERROR_HTTP);
                    return null;
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    // Stops once 64 KiB are held. The last chunk can add up to 4 KiB more.
                    for (int n; (n = in.read(b)) > 0 && buf.size() < 65536; ) {
                        buf.write(b, 0, n);
                    }
                    page = buf.toString("UTF-8");
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a uri that is no HTTP URL is reported through the
            // listener rather than thrown.
            listener.onError(String.valueOf(e.getMessage()), ERROR_IO);
            return null;
        }
        ListenerStats stats = parse(page);
        if (stats == null) {
            listener.onError("Not a stats page", ERROR_FORMAT);
        } else {
            listener.onStats(stats);
        }
        return stats;
    }

    /** Reads the body of a stats page, or returns null when it is not one. */
    static ListenerStats parse(String page) {
        // "<html><body>3,1,10,100,5,128,Song</body></html>" becomes "3,1,10,100,5,128,Song". Text
        // without tags passes through unchanged.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song title. The title itself may be missing.
        String[] f = body.split(",", 7);
        if (f.length < 6) {
            return null;
        }
        ListenerStats s = new ListenerStats();
        try {
            s.currentListeners = Integer.parseInt(f[0].trim());
            s.online = Integer.parseInt(f[1].trim());
            s.peakListeners = Integer.parseInt(f[2].trim());
            s.maxListeners = Integer.parseInt(f[3].trim());
            s.uniqueListeners = Integer.parseInt(f[4].trim());
            s.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        s.serverTitle = f.length > 6 ? f[6].trim() : "";
        return s;
    }
}
