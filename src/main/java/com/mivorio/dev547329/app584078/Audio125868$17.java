/*
 * InfoListener for one AudioItem: it fills the info fields of Audio125868 from the returned
 * TrackInfo and the item's own title and description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class Audio125868$17
implements InfoListener {
    final Audio125868 this$0;
    final AudioItem val$item;

    Audio125868$17(Audio125868 audio125868, AudioItem audioItem) {
        this.this$0 = audio125868;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio125868.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year blank; genre is blank
        // in both cases.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoGenre = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio125868.access$4900(this.this$0);
        // infoAvailable is set after access$4900 and before access$5300 and showDialog(2).
        this.this$0.infoAvailable = true;
        Audio125868.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
