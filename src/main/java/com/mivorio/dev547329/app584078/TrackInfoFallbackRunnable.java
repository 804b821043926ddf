/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast set to empty strings. It then removes dialog 3, calls the owner's accessors, marks
 * track info as showing and shows dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio125874 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio125874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio125874.access$5100(audio);
        Audio125874.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio125874.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
