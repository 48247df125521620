/*
 * Loads one saved cache file per request on the IntentService worker thread and announces the
 * outcome by a local broadcast whose action ends in the result word.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, registering a new map when there is
 * none, and reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.lanvenia.lagubrunomarsoffline.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // When a map is already registered under the name, the file's records are added into it;
        // otherwise a fresh map of the default size is filled and registered only after the load
        // succeeds, so a failed load leaves no map registered.
        boolean registered = map != null;
        if (!registered) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try {
            map.load(this, fileName);
            if (!registered) {
                AudioCacheService.registerCache(fileName, map);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
