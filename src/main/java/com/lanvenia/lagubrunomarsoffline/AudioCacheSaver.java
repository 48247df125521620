package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file and reports SAVED or ERROR
 * with the request's extras. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the notification a service started in the foreground owes. */
    static void startInForeground(Service service) {
        // The same notification id and "audio_cache" channel are used by every cache service
        // started this way.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shown once per service instance, before any request is handled.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // With no registered map nothing is written and ERROR is reported, so a cache that was
        // never loaded cannot overwrite its file with fewer records.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        // The request's extras go back with the reply so receivers can match it to their request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
