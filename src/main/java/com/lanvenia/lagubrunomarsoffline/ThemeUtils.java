package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and sizes read from the current theme and screen.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            // Returns -1 when the theme lacks the attribute.
            return -1;
        }
        // Resolving with true follows references. A colour resource is then looked up by id, while
        // an inline colour is already in data.
        return tv.resourceId != 0 ? context.getResources().getColor(tv.resourceId) : tv.data;
    }

    /** The resource an attribute of the theme points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    /** The primary text colour of a theme. */
    public static int getTextColor(Context context, int themeId) {
        // Reads the given theme, not the context's own. A missing attribute falls back to black,
        // and the array must be recycled even on failure.
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // A weighted channel sum scaled to 0..1. Pure red gives 0.299, so white. Yellow gives
        // 0.886, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** A dimmer primary colour, for controls that are off: toned halfway away from the text colour. */
    public static int getSecondaryColor(int textColor, int primaryColor) {
        // Dark text gives white here. Averaged with primary #2060A0 that yields #8FAFCF.
        int away = getContrastColor(textColor);
        return Color.rgb((Color.red(away) + Color.red(primaryColor)) / 2,
                (Color.green(away) + Color.green(primaryColor)) / 2,
                (Color.blue(away) + Color.blue(primaryColor)) / 2);
    }

    public static boolean useResponsiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_responsive_columns);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
