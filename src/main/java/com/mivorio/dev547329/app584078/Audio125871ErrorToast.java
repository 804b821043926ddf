/*
 * Runnable that dismisses dialog 3 on its owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125871ErrorToast implements Runnable {
    final Audio125871 owner;

    Audio125871ErrorToast(Audio125871 owner) {
            this.owner = owner;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
