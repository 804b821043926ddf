/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * instead of opening the info dialog.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

final class Audio125879$19 implements Runnable {
	final Audio125879 owner;

	Audio125879$19(Audio125879 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
