/*
 * Callback tied to one Audio125870 and one AudioItem: a successful load passes that item and its
 * ShoutcastInfo to showTrackInfo, while an error can only record text in lastBadHtml.
 */
package com.mivorio.dev547329.app584078;

final class Audio125870$16 implements RemoteInfoTask.Callback {

    final Audio125870 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the response text.
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
        }
    }

    Audio125870$16(Audio125870 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
}
