/*
 * Callback for a RemoteInfoTask tied to one AudioItem of an Audio125877: info is passed on
 * together with that item, and some error codes record their message.
 */
package com.mivorio.dev547329.app584078;

final class Audio125877$16 implements RemoteInfoTask.Callback {

	Audio125877$16(Audio125877 paramAudio125877,AudioItem paramAudioItem) {
		super();
		outer = paramAudio125877;
		item = paramAudioItem;
	}

	/**
	 * Forwards the info together with the item captured at construction.
	 */
	public final void onInfo(ShoutcastInfo paramShoutcastInfo) {
		Audio125877.access$3100(outer,item,paramShoutcastInfo);
	}

	/**
	 * Only codes -1 and -3 store the message in lastErrorMessage; any other code is dropped.
	 */
	public final void onError(String paramString,int paramInt) {
		switch (paramInt) {
		default:
			break;
		case -1:
		case -3:
			outer.lastErrorMessage = paramString;
		}
	}

	private final Audio125877 outer;
	private final AudioItem item;
}
