/*
 * Track-result callback tied to one AudioItem: results go to the outer activity with that item,
 * and only messages of severity -3 or -1 are kept as lastErrorMessage.
 */
package com.mivorio.dev547329.app584078;

final class Audio125876$16 implements ExpandListener.PlaylistCallback {
	final Audio125876 outer;
	final AudioItem item;

	Audio125876$16(Audio125876 paramAudio125876, AudioItem itm) {
		outer = paramAudio125876;
		item = itm;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio125876.access$3100(outer, item, result);
	}

	@Override
	public final void onMessage(String message, int severity) {
		if ((severity == -3) || (severity == -1)) {
			outer.lastErrorMessage = message;
		}
	}
}
