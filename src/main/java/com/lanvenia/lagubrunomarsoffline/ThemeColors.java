package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;

import java.util.Locale;

/**
 * The app theme's accent colour.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** A colour as it is written in the theme: "#RRGGBB". */
    public static String getDisplayName(Context context, int color) {
        // The alpha byte is dropped, so 0xFF336699 shows as "#336699".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
