package com.mivorio.dev547329.app584078;

/**
 * Receives the tags read by AssetInfoTask or RemoteMetadataTask, on the main thread.
 */
interface InfoListener {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
