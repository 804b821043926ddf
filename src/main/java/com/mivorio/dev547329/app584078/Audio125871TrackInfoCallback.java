/*
 * InfoListener that turns a track-info result into dialog 2: it dismisses dialog 3, fills the
 * owner's fields from the item and the result, then refreshes and shows the view.
 */
package com.mivorio.dev547329.app584078;

final class Audio125871TrackInfoCallback implements InfoListener {
    final Audio125871 owner;
    final AudioItem item;

    Audio125871TrackInfoCallback(Audio125871 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio125871.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty strings for artist, album and year.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are applied before refreshTrackInfoView and showDialog, so the shown dialog
        // reflects this result.
        Audio125871.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio125871.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
