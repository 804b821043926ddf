package com.mivorio.dev547329.app584078;

/**
 * A live stream's status, from the SHOUTcast v1 status line that RemoteInfoTask fetches.
 * empty() stands for no status and is compared by identity.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the source is offline. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song, or "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
