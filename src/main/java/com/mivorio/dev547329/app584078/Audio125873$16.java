/*
 * Handles a remote info task's reply: a result is passed with the item to the activity's helper,
 * and on error code -3 or -1 the message is stored in lastBadHtml.
 */
package com.mivorio.dev547329.app584078;

class TrackInfoResultCallback implements RemoteInfoTask.Callback {
	TrackInfoResultCallback(Audio125873 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		activity.getAndShowTrackInfoHelper(item, trackInfo);
	}

	@Override
	public final void onError(String errorMsg, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = errorMsg;
			break;
		default:
			break;
		}		
	}

	private final Audio125873 activity;
	private final AudioItem item;
}
