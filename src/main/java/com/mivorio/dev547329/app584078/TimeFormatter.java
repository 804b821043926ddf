package com.mivorio.dev547329.app584078;

import java.util.Locale;

/**
 * Formats a playback position or duration.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from an hour on; "0:00" for zero or a negative (unknown) time. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
