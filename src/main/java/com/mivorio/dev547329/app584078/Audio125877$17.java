/*
 * When track info arrives for one AudioItem, fills the Audio125877 info fields from the info and
 * the item and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class Audio125877$17 implements InfoListener {

	Audio125877$17(Audio125877 paramAudio125877,AudioItem paramAudioItem) {
		super();
		outer = paramAudio125877;
		item = paramAudioItem;
	}

	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		outer.removeDialog(3);
		Audio125877.access$5100(outer);
		outer.infoTitle = item.title;
		// Without track info, artist, album and genre are cleared to empty strings; title and
		// description always come from the item.
		if (paramTrackInfo != null) {
			outer.infoArtist = paramTrackInfo.artist;
			outer.infoAlbum = paramTrackInfo.album;
			outer.infoGenre = paramTrackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoYear = "";
		outer.infoDescription = item.description;
		Audio125877.access$4900(outer);
		// Set after the fields are filled and before dialog 2 is shown.
		outer.infoChanged = true;
		Audio125877.access$5300(outer);
		outer.showDialog(2);
	}

	private final Audio125877 outer;
	private final AudioItem item;
}
