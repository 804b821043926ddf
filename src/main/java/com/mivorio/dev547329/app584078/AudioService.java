package com.mivorio.dev547329.app584078;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed (started and bound). Screens bind with audio.action.START, hand
 * over their playlist with setPlaylist and send the play, pause, stop, skip and rewind actions to
 * the service's own class; PLAY carries extra TRACK_INDEX. The service answers with the broadcasts
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { FOCUSED, UNFOCUSED }

    private static final String PREFIX = "com.mivorio.dev547329.app584078.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Offset in ms in the track at which the next loaded track starts (not a track index). */
    int startIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** Controls of the loaded track; null when nothing is loaded. */
    MediaControls adManager;
    AudioFocusManager focusManager;
    FocusState focusState = FocusState.UNFOCUSED;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean streaming;
    private String notificationText;
    private AudioFocusRequest audioFocusRequest;
    private AudioCacheService cacheService;

    /** The cache, for playing complete copies of remote files. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Plays a track of the list once the cache holds it, when its download was asked for with AUTOPLAY. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(PREFIX + "extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && index != -1) {
                playlist.setCurrentIndex(index);
                load(playlist.getItem(index));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Whatever the action (START, or the play intent of a screen not yet bound). */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindPlayback();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        unregisterReceiver(downloadReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The kind of media played: 0 here, 1 in SoundboardService; nothing reads it yet. */
    int getMediaType() {
        return 0;
    }

    /** Sent as PLAYER_TYPE with STATE_CHANGED: 0 here (the screens' type), 2 in SoundboardService. */
    int getServiceType() {
        return 0;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** The instance last handed over, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the list itself, not a copy, so the screen and the service share its current index
     * and modes; whatever plays goes on. With auto-play on, a stopped service starts the list's
     * current track; the screens turn it off, so handing over a list never starts playback.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playbackState == PlaybackState.Stopped && playlist != null && playlist.getCurrentItem() != null) {
            load(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** True when the loaded track comes from the network (a remote file not cached, or a live stream). */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the loaded track is prepared, so that its duration and position are known. */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The loaded track's title, or a live stream's current song; null when nothing is loaded. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The loaded track's own title. */
    String getTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        return hasTrack() && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (adManager != null && adManager.supports(MediaControls.Capability.SEEK_TO)) {
            adManager.seekTo(position);
        }
    }

    /** Kept on the service; it decides what follows the end of a track. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: the track at TRACK_INDEX (default the list's current one; the first when none is
     * chosen) becomes current and is loaded from startIndex. If it is the loaded track, it goes on,
     * or resumes when paused.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!item.isSameAs(currentItem) || isStopped()) {
            load(item);
        } else if (isPaused()) {
            resume();
        }
    }

    /** Plays the URL carried as the intent's data, outside the playlist. */
    void startUrlPlayback(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            load(new AudioItem(uri.getLastPathSegment(), null, uri.toString(), AudioItem.Source.REMOTE));
        }
    }

    /**
     * Pauses a playing track. abandonFocus (an explicit pause, or focus lost for good) also gives
     * up audio focus; a pause for a passing focus loss keeps it, so the track resumes on its return.
     */
    void pausePlayback(boolean abandonFocus) {
        if (!isPlaying()) {
            return;
        }
        player.pause();
        if (abandonFocus) {
            abandonAudioFocus();
        }
        setPlaybackState(PlaybackState.Paused);
        onProgressUpdate(getTitle(), player.getCurrentPosition());
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pausePlayback(false);
        }
    }

    void resumeIfPaused(Intent intent) {
        if (isPaused()) {
            resume();
        }
    }

    /** Unloads the track; the playlist stays. */
    void stopPlayback() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        streaming = false;
        abandonAudioFocus();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** Next track in play order; at the last one it wraps only when repeating all tracks. */
    void skipPlayback() {
        if (playlist != null && moveCurrent(true)) {
            load(playlist.getCurrentItem());
        }
        onPlaybackSkipped();
    }

    /** Previous track in play order; at the first one the track starts again (or wraps when repeating all). */
    void rewindPlayback() {
        if (playlist != null) {
            moveCurrent(false);
            if (playlist.getCurrentItem() != null) {
                load(playlist.getCurrentItem());
            }
        }
        onPlaybackRewound();
    }

    /** Moves the list's current track, the service's repeat mode deciding the wrap; true if there is a track to play. */
    private boolean moveCurrent(boolean forward) {
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode listMode = playlist.repeatMode;
        playlist.repeatMode = repeatMode;
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        playlist.repeatMode = listMode;
        return playlist.getCurrentItem() != null
                && (playlist.getCurrentIndex() != index || repeatMode == Playlist.RepeatMode.ALL_TRACKS);
    }

    /** Path of a complete cached copy of a remote file, or null to stream it. */
    String cachedCopyOf(String url) {
        String path = cacheService != null && cacheService.isCached(url) ? cacheService.getFilePath(url) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    private void load(final AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String cached = item.isCacheable() ? cachedCopyOf(item.uri) : null;
                streaming = cached == null;
                player.setDataSource(cached != null ? cached : item.uri);
            }
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        adManager = new TrackControls();
        requestAudioFocus();
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player.prepareAsync();
        if (item.source.isLiveStream()) {
            // A live stream's title is the song its SHOUTcast status page names.
            new RemoteInfoTask(new RemoteInfoTask.Callback() {
                @Override
                public void onResult(ShoutcastInfo info) {
                    if (item == currentItem && info.getSongTitle().length() > 0) {
                        onMetadataChanged(info.getSongTitle());
                    }
                }

                @Override
                public void onError(String url, int code) {
                }
            }).execute(item.uri);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        adManager = null;
    }

    private void resume() {
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
        }
        resume();
    }

    /** At the end of a track the repeat mode decides: the same track again, the next, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null || !AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            stopPlayback();
        } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK || moveCurrent(true)) {
            load(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = getTitle();
        stopPlayback();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error, title)));
        return true;
    }

    /** The single place the state changes: Playing starts the player; the playlist and the screens follow. */
    void setPlaybackState(PlaybackState state) {
        if (state == PlaybackState.Playing && player != null && !player.isPlaying()) {
            player.start();
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", getServiceType()));
    }

    /** After a seek or a pause: the position goes to the screens. */
    protected void onProgressUpdate(String title, long progress) {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", (int) progress));
    }

    /** A live stream names its current song. */
    protected void onMetadataChanged(String title) {
        nowPlayingText = title;
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
    }

    /** Hooks run after a pause, stop, skip or rewind. */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The media-playback notification, which keeps the service in the foreground while it plays. */
    void showNotification() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void requestAudioFocus() {
        if (focusState != FocusState.FOCUSED && focusManager != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusManager.requestFocus(buildFocusRequest())
                        : focusManager.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    /** Built once: abandoning focus on API 26+ needs the request that gained it. */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return audioFocusRequest;
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.FOCUSED && focusManager != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusManager.abandonFocus(buildFocusRequest())
                        : focusManager.abandonFocus())) {
            focusState = FocusState.UNFOCUSED;
        }
    }

    /** Seeking in the loaded track, once it is prepared and not live. */
    private class TrackControls implements MediaControls {
        @Override
        public boolean supports(Capability capability) {
            return capability == Capability.SEEK_TO && getDuration() != -1;
        }

        @Override
        public void seekTo(int position) {
            player.seekTo(position);
            onProgressUpdate(getTitle(), position);
        }
    }
}
