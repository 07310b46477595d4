package com.alvifen.sihr;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour of a theme attribute, or -1 when the theme has none. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute points to, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, white when it has none. */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The theme's secondary text colour, or the accent colour at half its opacity. */
    public static int getInactiveColor(Resources.Theme theme, int accentColor) {
        int halfAccent = (accentColor & 0x00FFFFFF) | ((Color.alpha(accentColor) / 2) << 24);
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, halfAccent);
        a.recycle();
        return color;
    }
}
