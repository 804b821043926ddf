/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125870$19 implements Runnable {

    final Audio125870 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio125870$19(Audio125870 audio) {
        this$0 = audio;
    }
}
