/*
 * On receiving track info, removes dialog 3 and resets the activity's fields. It takes title and
 * description from the item and artist, album and year from the info, or empty strings when info
 * is null. It then formats the HTML, stops the info thread and shows dialog 2.
 */
package com.mivorio.dev547329.app584078;

class TrackInfoListenerImpl implements InfoListener {
	TrackInfoListenerImpl(Audio125873 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.
			formatTrackInfoHtml();
		activity.showingTrackInfo = true;
		activity.stopShowTrackInfoThread();
		activity.showDialog(2);
	}

	private final Audio125873 activity;
	private final AudioItem item;
}
