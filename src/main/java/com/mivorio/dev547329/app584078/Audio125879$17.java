/*
 * Track-info callback that closes dialog 3, fills the activity's track info fields from the item
 * and the returned info, then sets showTrackInfo and opens dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class Audio125879$17 implements TrackInfoCallback {
	final Audio125879 owner;
	final AudioItem item;

	Audio125879$17(Audio125879 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio125879.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The comment is cleared in both cases, because TrackInfo supplies no comment here.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audio125879.access$4900(owner);
		owner.showTrackInfo = true;
    	Audio125879.access$5300(owner);
		owner.showDialog(2);
	}
}
