package com.melrolio.HCSBBibleFreeApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values from the current theme and from style resources.
 */
public final class ThemeUtils {

    private static final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColorPrimary};

    private ThemeUtils() {
    }

    /**
     * Returns the resource id (for example a style) that the theme attribute refers to, or 0
     * when the theme does not set the attribute.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Opens the style resource for reading its text colour with getColor, which recycles it.
     */
    public static TypedArray getThemeStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, TEXT_COLOR_ATTRS);
    }

    /**
     * The primary text colour of a style opened with getThemeStyle (white if the style sets
     * none). Recycles the array.
     */
    public static int getColor(TypedArray style) {
        try {
            return style.getColor(0, Color.WHITE);
        } finally {
            style.recycle();
        }
    }
}
