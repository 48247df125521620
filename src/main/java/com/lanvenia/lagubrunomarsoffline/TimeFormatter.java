package com.lanvenia.lagubrunomarsoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Negative times show as 0:00, and the division truncates, so 59999 ms is 59 s and shows
        // 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
