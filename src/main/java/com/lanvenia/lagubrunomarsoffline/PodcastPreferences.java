/*
 * Reads the chosen player type from private shared preferences, defaulting to streaming.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType makes valueOf throw.
        return PlayerType.valueOf(context.getSharedPreferences("com.lanvenia.lagubrunomarsoffline.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
