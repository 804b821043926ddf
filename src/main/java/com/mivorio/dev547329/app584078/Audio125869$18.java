/*
 * Runnable that opens dialog 2 for one AudioItem using only its title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev547329.app584078;

final class Audio125869$18 implements Runnable {

    final Audio125869 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        // Views are refreshed before the fields are filled, so they redraw from the cleared state,
        // unlike Audio125869$17, which refreshes after populating.
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio125869$18(Audio125869 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
}
