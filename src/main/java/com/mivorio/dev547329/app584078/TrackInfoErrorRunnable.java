/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio125878 owner;

    TrackInfoErrorRunnable(Audio125878 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
