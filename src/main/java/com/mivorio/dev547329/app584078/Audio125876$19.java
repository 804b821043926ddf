/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125876$19 implements Runnable {
	final Audio125876 outer;

	Audio125876$19(Audio125876 paramAudio125876) {
		outer = paramAudio125876;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
