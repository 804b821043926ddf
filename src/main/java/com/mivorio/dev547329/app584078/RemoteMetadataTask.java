package com.mivorio.dev547329.app584078;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. The retriever's setDataSource(String) takes
 * a local path only, so the URL goes through the overload with request headers.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoListener listener;

    RemoteMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file leaves the dialog with the title and description.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
