package com.mivorio.dev547329.app584078;

/**
 * Routes the stream status lookup for one audio item back to its owner.
 */
final class Audio125871PlaylistCallback implements RemoteInfoTask.Callback {
    final Audio125871 owner;
    final AudioItem item;

    Audio125871PlaylistCallback(Audio125871 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
    }

    /**
     * Keeps the HTML of a failed request for result codes -3 and -1.
     */
    @Override
    public final void onError(String html, int result) {
        // Only result codes -3 and -1 keep the returned HTML; other error codes are ignored.
        if(result == -3 || result == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio125871.showTrackInfo(owner, item, info);
    }
}
