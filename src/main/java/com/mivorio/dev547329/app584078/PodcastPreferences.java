package com.mivorio.dev547329.app584078;

import android.content.Context;

/**
 * Player settings the screens read in onStart.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** There is one player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
