/*
 * Shows track info without fetched data: removes dialog 3, resets the fields and stops the info
 * thread first. It fills only title and description from the item, leaves the other fields empty,
 * then formats the HTML and shows dialog 2.
 */
package com.mivorio.dev547329.app584078;

class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Audio125873 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.
			removeDialog(3);
		activity.resetTrackInfo();
		activity.stopShowTrackInfoThread();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.
			formatTrackInfoHtml();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private Audio125873 activity;
	private final AudioItem item;
}
