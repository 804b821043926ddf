/*
 * Fills the owner's track-info fields from a TrackInfo result and shows the dialog. The title and
 * description always come from the item. Artist, album and year come from the result, or are left
 * blank when the result is null. Unlike AudioInfoRefreshRunnable, this prepares the dialog only
 * after filling the fields and refreshing the views.
 */
package com.mivorio.dev547329.app584078;

final class TrackInfoListener implements InfoListener {
    final Audio125878 owner;
    final AudioItem item;

    TrackInfoListener(Audio125878 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio125878.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A TrackInfo result never supplies shoutcast text, so it is always blank here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio125878.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        
        Audio125878.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
