package com.mivorio.dev547329.app584078;

/**
 * One entry of the audio cache. Besides the download states, the state also takes the player
 * states the screens write (PLAYING, STREAMING, PAUSED, STOPPED).
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String url = "";
    public String filePath = "";
    // Playback resume position of the track
    public int progress;
    public CacheState state = CacheState.NONE;
    // True when the file at filePath was downloaded completely
    public boolean complete;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
