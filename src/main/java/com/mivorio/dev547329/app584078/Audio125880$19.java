/*
 * Removes dialog 3 from the owner and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125880$19 implements Runnable
{
    final Audio125880 owner;

    Audio125880$19(Audio125880 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
