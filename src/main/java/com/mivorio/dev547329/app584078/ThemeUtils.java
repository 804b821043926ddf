package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' control colours: the style a theme attribute such as
 * R.attr.toolbar_theme points to, a context themed with it, and the colours read from there.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource the theme attribute points to, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the given style (a theme overlay). */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getInactiveColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute such as R.attr.colorPrimary holds, or 0. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
