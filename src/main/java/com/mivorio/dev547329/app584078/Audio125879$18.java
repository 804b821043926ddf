/*
 * Fallback with no track info: it closes dialog 3, fills only the title and description from the
 * item, blanks the other fields, and shows dialog 2 as the info callback does.
 */
package com.mivorio.dev547329.app584078;

final class Audio125879$18 implements Runnable {
	final Audio125879 owner;
	final AudioItem item;

	Audio125879$18(Audio125879 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio125879.access$5100(owner);
		// Here access$5300 runs before the fields are filled, while the callback calls it after
		// they are set.
		Audio125879.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audio125879.access$4900(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
