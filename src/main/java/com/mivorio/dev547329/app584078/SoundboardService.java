/*
 * A sound-effect playback service built on AudioService. Intents are turned into playback calls by
 * comparing their actions with strings that all share one prefix. Audio focus is requested and
 * given up through focusManager, with separate paths for API 26 and later and for older versions,
 * and focusState records the result. Playing a sound that is already playing seeks back to the
 * start first. When the MediaPlayer is prepared, the state becomes Playing and a notification is
 * shown. Most of the progress, metadata and playback callbacks are left empty.
 */
package com.mivorio.dev547329.app584078;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Every action name is built from this prefix, so the getters and the inline strings in
     * onStartCommand stay in step.
     */
    private static final String SOUND_PREFIX = "com.mivorio.dev547329.app584078.soundboard.";

    /**
     * This is built once by buildFocusRequest and then reused, so abandonAudioFocus passes
     * focusManager the same request object that requestAudioFocus passed.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getMediaType() {
        return 1;
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return SOUND_PREFIX + "action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return SOUND_PREFIX + "action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return SOUND_PREFIX + "action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return SOUND_PREFIX + "action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return SOUND_PREFIX + "action.REWIND";
    }

    @Override
    protected final void onProgressUpdate(String title, long progress) {
    }

    @Override
    protected final void onMetadataChanged(String title) {
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart the current sound from the beginning when it is played again
        if (playbackState == PlaybackState.Playing
                && adManager != null && adManager.supports(MediaControls.Capability.SEEK_TO)) {
            adManager.seekTo(0);
        }
        // This runs in every case. Any seek happens before it.
        super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent has no effect. An action that matches none of the branches also falls
        // through with no effect.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getSkipAction().equals(action)) {
                skipPlayback();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindPlayback();
            } else if ((SOUND_PREFIX + "action.URL").equals(action)) {
                startUrlPlayback(intent);
            } else if ((SOUND_PREFIX + "action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((SOUND_PREFIX + "action.PLAY_IF_PAUSED").equals(action)) {
                resumeIfPaused(intent);
            }
        }
        // If the system kills the service, it is not restarted just to receive a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is skipped when focus is already held or focusManager is null.
            // focusState becomes FOCUSED only if the request succeeds, so a refused request leaves
            // it unchanged.
            if (focusState != FocusState.FOCUSED && focusManager != null &&
                    focusManager.requestFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            //noinspection deprecation
            if (focusState != FocusState.FOCUSED && focusManager != null &&
                    focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // AudioFocusRequest exists only on API 26 and later. This method is called only from the
        // branches for those versions.
        if (focusRequest == null) {
            // Delayed focus gain is accepted. Because the request says playback will pause when
            // ducked, focus changes, including ducking, reach focusManager as the listener instead
            // of being handled by the system.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This mirrors requestAudioFocus. Focus is given up only if it is held, and focusState
            // becomes UNFOCUSED only if abandoning it succeeds.
            if (focusState == FocusState.FOCUSED && focusManager != null &&
                    focusManager.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.UNFOCUSED;
            }
        } else {
            //noinspection deprecation
            if (focusState == FocusState.FOCUSED && focusManager != null &&
                    focusManager.abandonFocus()) {
                focusState = FocusState.UNFOCUSED;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // Example: a title of "Bell" shows as "Bell (" + the localized playing string + ")".
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }
}
