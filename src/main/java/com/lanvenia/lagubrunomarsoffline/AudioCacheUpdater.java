/*
 * Handles only SET_DOWNLOADED: it takes the map registered under the file name or builds one from
 * the file, writes the URL's file name, flag and status, and saves the whole map back; any other
 * action is answered with ERROR.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the selected one, and reports SAVED or
 * ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.";
    private static final String PKG = "com.lanvenia.lagubrunomarsoffline";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground with the same notification AudioCacheSaver uses.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // These extras use their own keys, not AudioCacheLoader.EXTRA_FILENAME.
        String fileName = request.getStringExtra(PKG + ".extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PKG + ".extra.KEY");
        String path = request.getStringExtra(PKG + ".extra.PATH");
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // A map built here serves this request only and is never registered; a missing
                    // file starts it empty, while any other load failure ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        map.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                // Only the last part of path is stored, and it is later resolved against
                // getDirectory.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
