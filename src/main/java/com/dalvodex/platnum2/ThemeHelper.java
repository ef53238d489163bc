package com.dalvodex.platnum2;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a theme. */
public final class ThemeHelper {
    /** The colour the theme gives attr, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /** The resource the theme gives attr, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        // Recycled right after the read, since a TypedArray is pooled and must not be used again.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** A context whose theme is themeRes over the theme of context. */
    public static Context getThemeAttributes(Context context, int themeRes) {
        // A new wrapper on each call; attributes of themeRes override those of context's theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        // 0 when the theme has no primary text colour, which draws as transparent.
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // getColor also turns a colour state list attribute into its default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
