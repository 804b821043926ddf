package com.mivorio.dev547329.app584078;

/**
 * Plays the playlist it is handed (started and bound).
 */
public class AudioService {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
