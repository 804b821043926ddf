/*
 * Passes a remote info result to the owner so it can show track info for the item.
 */
package com.mivorio.dev547329.app584078;

final class AudioItemCallback implements RemoteInfoTask.Callback {
	final Audio125878 owner;
	final AudioItem item;
	
	AudioItemCallback (Audio125878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the returned HTML in lastBadHtml; any other code is ignored.
		switch (code) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				break;
			default: 
				break;
		}
	}
}
