/*
 * Callback that holds an activity and an audio item: each result is passed to access$3100 together
 * with the item, and error types -3 and -1 store the message on the activity.
 */
package com.mivorio.dev547329.app584078;

final class Audio125879$16 implements ExpandListener.PlaylistCallback {
	final Audio125879 owner;
	final AudioItem item;

	Audio125879$16(Audio125879 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio125879.access$3100(this.owner, this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		// Any other error type is dropped without being recorded.
		switch (errorType) {
	    case -3:
	    case -1:
	    	owner.expandErrorMessage = errorMessage;
	        break;
	    }

	}
}
