/*
 * Fills the owner's track-info fields for one AudioItem, removing dialog 3 and then showing dialog
 * 2. Title and description come from the item; artist, album and year come from the TrackInfo, or
 * are empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev547329.app584078;

final class Audio125880$17 implements TrackInfoCallback
{
    final Audio125880 owner;
    final AudioItem audioItem;

    Audio125880$17(Audio125880 audio, AudioItem audioitem)
    {
        owner = audio;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		owner.removeDialog(3);
		Audio125880.access$5100(owner);
		
		owner.trackInfoTitle = audioItem.title;
		
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		Audio125880.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio125880.access$5300(owner);
		owner.showDialog(2);
    }
}
