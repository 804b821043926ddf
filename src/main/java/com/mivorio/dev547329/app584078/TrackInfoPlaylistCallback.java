/*
 * Passes a playlist result for the item on to the owner. On error codes -3 or -1 it stores the
 * returned HTML in lastBadHtml; any other error code is ignored.
 */
package com.mivorio.dev547329.app584078;

final class TrackInfoPlaylistCallback implements ExpandListener.PlaylistCallback {
    final Audio125874 audio;
    final AudioItem item;

    TrackInfoPlaylistCallback(Audio125874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audio125874.access$3100(audio, item, result);
    }

    @Override
    public final void onError(String html, int error)
    {
        if(error == -3 || error == -1)
            audio.lastBadHtml = html;
    }
}
