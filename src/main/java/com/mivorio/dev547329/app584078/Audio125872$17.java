/*
 * Listener that closes dialog 3 and fills the outer Audio125872's track fields, taking the title
 * and description from the item and the artist, album and year from the result, then refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev547329.app584078;

final class Audio125872$17
implements InfoListener
{

	Audio125872$17(Audio125872 audio125872, AudioItem audioitem)
	{
		super();
		this$0 = audio125872;
		item = audioitem;
	}

	final Audio125872 this$0;
	final AudioItem item;

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.hideTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from a previous track are not
		// shown.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoView();
		this$0.showDialog(2);
	}
}
