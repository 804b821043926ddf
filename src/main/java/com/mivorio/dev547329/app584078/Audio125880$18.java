/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast empty, after removing dialog 3, and then shows dialog 2; unlike the TrackInfo
 * callback, access$5300 runs here before the fields are set.
 */
package com.mivorio.dev547329.app584078;

final class Audio125880$18 implements Runnable
{
    final Audio125880 owner;
    final AudioItem audioItem;

    Audio125880$18(Audio125880 audio, AudioItem audioitem)
    {
        owner = audio;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		Audio125880.access$5100(owner);
		Audio125880.access$5300(owner);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Audio125880.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
