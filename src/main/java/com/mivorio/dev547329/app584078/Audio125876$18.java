/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description, the
 * other text fields set empty, for when no track info is used.
 */
package com.mivorio.dev547329.app584078;

final class Audio125876$18 implements Runnable {
	final Audio125876 outer;
	final AudioItem item;

	Audio125876$18(Audio125876 paramAudio125876, AudioItem itm) {
		outer = paramAudio125876;
		item = itm;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio125876.access$5100(outer);
		Audio125876.access$5300(outer);
		outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogGenre = "";
		outer.dialogDetails = "";
		outer.dialogDescription = item.description;
		Audio125876.access$4900(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
