package com.mivorio.dev547329.app584078;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for an AudioService, and pauses and resumes it as focus is
 * lost and regained. Each method returns true when the request was granted or the focus abandoned.
 */
class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusManager(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** API 26+. A delayed grant returns false and arrives later as AUDIOFOCUS_GAIN. */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.FOCUSED;
            service.resumeIfPaused(null);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.pausePlayback(true);
        } else {
            // A passing loss (with or without ducking): the track resumes when focus returns.
            service.pausePlayback(false);
        }
    }
}
