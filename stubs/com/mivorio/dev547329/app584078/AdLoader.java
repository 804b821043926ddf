/*
 * Stand-in for the ad network's banner service: the screens hand it the activity and their ad
 * strip (R.id.contentAdLayout), and it shows nothing.
 */
package com.mivorio.dev547329.app584078;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the container, which may be null. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads when a screen comes back. */
    public static void resume() {
    }
}
