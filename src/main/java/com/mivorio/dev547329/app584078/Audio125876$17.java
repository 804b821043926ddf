package com.mivorio.dev547329.app584078;

/**
 * Track-info callback that closes dialog 3 and shows dialog 2 with the item's title and
 * description plus artist, album and genre from the result.
 */
final class Audio125876$17 implements TrackInfoCallback {
	final Audio125876 outer;
	final AudioItem item;

	Audio125876$17(Audio125876 paramAudio125876, AudioItem itm) {
		outer = paramAudio125876;
		item = itm;
	}

	@Override
	public final void onTrackInfo(TrackInfo aResult) {
		outer.removeDialog(3);
		Audio125876.access$5100(outer);
		outer.dialogTitle = item.title;
		// A null result blanks these fields so values left over from an earlier track are not
		// shown.
		if (aResult != null) {
			outer.dialogArtist = aResult.artist;
			outer.dialogAlbum = aResult.album;
			outer.dialogGenre = aResult.genre;
		} else {
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogGenre = "";
		}
		outer.dialogDetails = "";
		outer.dialogDescription = item.description;
		Audio125876.access$4900(outer);
		outer.trackInfoShown = true;
		Audio125876.access$5300(outer);
		outer.showDialog(2);
	}
}
