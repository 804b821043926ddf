package com.mivorio.dev547329.app584078;

import android.content.Context;

/**
 * The app's display name, which the screens share in place of a track title when nothing plays.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource the app is named by (its label), read once by a screen. */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name behind getAccentColor's id; the app's label when the id is not set. */
    public static String getAppName(Context context, int nameRes) {
        if (nameRes > 0) {
            return context.getString(nameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
