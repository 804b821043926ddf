package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio125874 audio;

    TrackInfoErrorRunnable(Audio125874 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
