/*
 * Shows dialog 2 in place of dialog 3 for one AudioItem using only its title and description, with
 * artist, album, genre and year left empty.
 */
package com.mivorio.dev547329.app584078;

final class Audio125877$18 implements Runnable {

	Audio125877$18(Audio125877 paramAudio125877,AudioItem paramAudioItem) {
		super();
		outer = paramAudio125877;
		item = paramAudioItem;
	}

	public final void run() {
		outer.removeDialog(3);
		Audio125877.access$5100(outer);
		// Unlike the track-info listener, this calls access$5300 before the fields are filled.
		Audio125877.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoYear = "";
		outer.infoDescription = item.description;
		Audio125877.access$4900(outer);
		outer.infoChanged = true;
		outer.showDialog(2);
	}

	private final Audio125877 outer;
	private final AudioItem item;
}
