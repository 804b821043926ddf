/*
 * Callback for a RemoteInfoTask tied to one AudioItem: a result goes with that item to
 * Audio125868.access$3100, while errors only record their message.
 */
package com.mivorio.dev547329.app584078;

final class Audio125868$16
implements RemoteInfoTask.Callback {
    final Audio125868 this$0;
    final AudioItem val$item;

    Audio125868$16(Audio125868 audio125868, AudioItem audioItem) {
        this.this$0 = audio125868;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String message, int n) {
        // Codes -1 and -3 fall through to store the message in remoteInfoError; any other code
        // returns and leaves it unchanged.
        switch (n) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.this$0.remoteInfoError = message;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio125868.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }
}
