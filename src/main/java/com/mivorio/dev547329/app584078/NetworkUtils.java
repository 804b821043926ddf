package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the two cache preferences, for callers that hold no Context. The
 * application Context is the process's Application, read from ActivityThread.currentApplication()
 * (by reflection, as that class is not in the public SDK).
 */
public class NetworkUtils {
    static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when a network connection is up. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "Keep cached files": when false, cached files are no longer counted as complete. Default true. */
    public static boolean isCacheEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("keep_cached_files", true);
    }

    /** "Download queued items": when true, queued remote tracks are downloaded. Default false. */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("download_queued_items", false);
    }
}
