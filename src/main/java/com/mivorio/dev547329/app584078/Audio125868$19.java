/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125868$19
implements Runnable {
    final Audio125868 this$0;

    Audio125868$19(Audio125868 audio125868) {
        this.this$0 = audio125868;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
