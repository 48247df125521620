package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the cache's storage can be used now.
 */
public final class ConnectivityChecker {

    /**
     * Written by the cache service and read from other threads. Until init runs, isConnected
     * reports false.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    /** Called by the cache service when it starts. */
    static void init(Context context) {
        // Keeps the application context so the service itself is not held after it stops.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether cached files can be read. */
    public static boolean canAccess() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether files can be downloaded into the cache. */
    public static boolean canDownload() {
        // Downloading needs writable storage; a read-only mount allows reading cached files only.
        return isConnected() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
