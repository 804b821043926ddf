/*
 * Shows the track-info dialog for an item using only its title and description. It removes the old
 * dialog, resets and prepares the owner's track-info state, and leaves artist, album, year and
 * shoutcast as empty strings. It then refreshes the views and shows the dialog.
 */
package com.mivorio.dev547329.app584078;

final class AudioInfoRefreshRunnable implements Runnable {
    final Audio125878 owner;
    final AudioItem item;

    AudioInfoRefreshRunnable(Audio125878 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio125878.clearTrackInfoState(owner);
        Audio125878.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio125878.refreshTrackInfoViews(owner);
        // The flag is already true when showDialog runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
