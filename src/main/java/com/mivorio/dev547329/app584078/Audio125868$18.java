/*
 * Runnable for one AudioItem that replaces dialog 3 with dialog 2 showing only the item's title
 * and description. Artist, album, year and genre are blanked, and access$5300 runs before the
 * fields are set rather than after, as it does in the TrackInfo path.
 */
package com.mivorio.dev547329.app584078;

final class Audio125868$18
implements Runnable {
    final Audio125868 this$0;
    final AudioItem val$item;

    Audio125868$18(Audio125868 audio125868, AudioItem audioItem) {
        this.this$0 = audio125868;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio125868.access$5100(this.this$0);
        Audio125868.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoGenre = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio125868.access$4900(this.this$0);
        this.this$0.infoAvailable = true;
        this.this$0.showDialog(2);
    }
}
