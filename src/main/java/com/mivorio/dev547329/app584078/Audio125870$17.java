/*
 * Listener for one AudioItem that closes dialog 3, resets the track-info state of Audio125870,
 * fills it from the item and the received TrackInfo, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class Audio125870$17 implements InfoListener {

    final Audio125870 this$0;
    final AudioItem val$item;

    @Override
    public final void onInfoReceived(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings instead of left unset.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This listener gets no ShoutcastInfo, so the shoutcast field is always blank here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }

    Audio125870$17(Audio125870 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
}
