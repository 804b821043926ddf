/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125877$19 implements Runnable {

	Audio125877$19(Audio125877 paramAudio125877) {
		super();
		outer = paramAudio125877;
	}

	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer,R.string.unable_to_get_track_info,1).show();
	}

	private final Audio125877 outer;
}
