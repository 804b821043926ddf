/*
 * Fills the owner's track-info fields once track info arrives. Title and description always come
 * from the AudioItem; artist, album and year come from the TrackInfo, or become empty strings when
 * it is null. The shoutcast field is always cleared. It then removes dialog 3, marks track info as
 * showing and shows dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio125874 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio125874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio125874.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio125874.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio125874.access$5300(audio);
        audio.showDialog(2);
    }
}
