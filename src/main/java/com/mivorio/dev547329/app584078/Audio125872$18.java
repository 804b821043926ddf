/*
 * Runnable that closes dialog 3 and fills the outer Audio125872's track fields from the captured
 * item's title and description only, blanking artist, album, year and Shoutcast, then shows dialog
 * 2.
 */
package com.mivorio.dev547329.app584078;

final class Audio125872$18
implements Runnable
{

	Audio125872$18(Audio125872 audio125872, AudioItem audioitem)
	{
		super();
		this$0 = audio125872;
		item = audioitem;
	}

	final Audio125872 this$0;
	final AudioItem item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideTrackInfoLoading();
		this$0.refreshTrackInfoView();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
