/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev547329.app584078;

import android.widget.Toast;

class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio125873 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).
			show();
	}

	private Audio125873 activity;
}
