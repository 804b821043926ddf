/*
 * Callback that hands a successful ShoutcastInfo for the captured AudioItem to the outer
 * Audio125872, and on error code -3 or -1 stores the error string in lastBadHtml.
 */
package com.mivorio.dev547329.app584078;

final class Audio125872$16
implements RemoteInfoTask.Callback
{

	Audio125872$16(Audio125872 audio125872, AudioItem audioitem)
	{
		super();
		this$0 = audio125872;
		item = audioitem;
	}

	final Audio125872 this$0;
	final AudioItem item;

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -3:
			this$0.lastBadHtml = s;
			break;
		case -1: 
			this$0.lastBadHtml = s;
			break;
		// Any other error code leaves lastBadHtml as it was.
		default:
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		this$0.onTrackInfoLoaded(item, shoutcastinfo);
	}
}
