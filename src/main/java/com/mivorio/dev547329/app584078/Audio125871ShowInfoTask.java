/*
 * Runnable that dismisses dialog 3 and opens dialog 2 for an item whose track info comes only from
 * the item. Title and description come from the item, and artist, album, year and shoutcast are
 * blank.
 */
package com.mivorio.dev547329.app584078;

final class Audio125871ShowInfoTask implements Runnable {
    final Audio125871 owner;
    final AudioItem item;

    Audio125871ShowInfoTask(Audio125871 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio125871.resetTrackInfo(owner);
        Audio125871.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after all fields are set and before showDialog, so dialog 2 shows these values.
        Audio125871.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
