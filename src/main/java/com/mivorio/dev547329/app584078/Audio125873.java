/*
 * Runs the screen for one bundled audio playlist: it lists the tracks, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and mirrors their state in a play/pause
 * bar, a seek bar and time labels. The playlist is built straight from resource arrays or, when
 * those arrays need expanding, by Audio125873_PlaylistManager, which answers with PLAYLIST_*
 * broadcasts after placing the playlist in its static current-playlist slot. Playback changes
 * arrive both as service broadcasts and through the bound service object, and most UI work is
 * skipped unless the service holds this same playlist. Shuffle and repeat choices live in a named
 * preferences file, while the list position and play state go to the activity's own preferences.
 * Context-menu actions set a track as a ringtone, notification or alarm sound once the
 * write-settings and storage permissions are in place, or open a track-info dialog filled by
 * background lookups.
 */
package com.mivorio.dev547329.app584078;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the control bar, and to row taps and context-menu requests from
 * PlaylistAdapter, which reports them back here. The fields below hold the bound services, the
 * current Playlist, views that are looked up lazily, and the state that onSaveInstanceState writes
 * and onCreate reads back after a recreation.
 */
public class Audio125873 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the player is doing. It reads the playlist and both services through the
     * activity field and returns Boolean true when any record changed, so onPostExecute knows
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio125873 activity;

        /**
         * Walks the playlist entries and stops early when cancelled. With a player bound, each
         * cached record's completion flag is checked against its file, queued downloads may start,
         * the playing entry's status is set to STREAMING, PLAYING or PAUSED, and stale PLAYING or
         * STREAMING marks on other entries become STOPPED. Without a player, only the completion
         * check runs. When the playlist or the cache service is missing, nothing is touched and
         * false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Both the playlist and the cache service are required; the cache service is set only
            // between cacheConnection connecting and onStop.
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once, before the loop, so every entry is judged by the
                // same values.
                boolean isCleanupEnabled = NetworkUtils.isCacheEnabled();
                boolean isPrefetchEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // sameAs tells whether the player holds this screen's playlist; only in that
                    // case can an entry here be the playing one.
                    boolean sameAs = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current track, so no entry here counts as the playing track.
                    AudioItem none = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each entry, so the cancel(true) call in onStop
                    // ends the pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(none);
                            // The cache checks apply only to entries the cache service has a
                            // record for; the playback status update further down does not depend
                            // on this check.
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem item2 = this.activity.audioCacheService.getItem(url);
                                // A completed entry whose file is gone (or unusable) is marked incomplete again.
                                if (item2.complete && !(isCleanupEnabled && this.activity.cachedFileExists(url))) {
                                    this.activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item2.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only when it is cacheable and not a live stream; the two false
                                // arguments are the same ones the context menu's plain download
                                // passes.
                                if (isPrefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing entry's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped player leaves
                            // the status as it is.
                            if (sameAs && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the completion flags are checked, using the same
                    // rule as the branch above.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url) && this.activity.audioCacheService.getItem(url).complete && !(isCleanupEnabled && this.activity.cachedFileExists(url))) {
                                this.activity.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // changed stays false unless some record was rewritten, which keeps onPostExecute from
            // redrawing the list when nothing moved.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass changed a record and was
         * not cancelled, and only when the RecyclerView and its adapter exist.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player broadcasts that onStart registers for: state changes, position ticks,
     * now-playing text and errors. The guard at the top drops every broadcast while the player is
     * not on this screen's playlist, so playback started from another screen does not move this
     * seek bar or change this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistPlaying needs both a bound service and a matching playlist, so broadcasts
            // that arrive before the service connects are dropped as well.
            if (!Audio125873.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                // The state arrives as a string and is turned back into the enum with valueOf,
                // which throws on a name it does not know and on a missing extra.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new track's text and the pause button, stops any pause
                    // blink with the time left visible, and rewinds the seek bar and the time
                    // label to zero.
                    case Preparing:
                        if (Audio125873.this.audioService != null) {
                            Audio125873.this.setTrackTitleText(Audio125873.this.audioService.getNowPlayingText());
                        }
                        Audio125873.this.updatePlayPauseButtons(true);
                        if (Audio125873.this.blinker != null && Audio125873.this.currentTimeText != null) {
                            Audio125873.this.blinker.stop();
                            Audio125873.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (Audio125873.this.seekBar != null) {
                            Audio125873.this.seekBar.setProgress(0);
                        }
                        Audio125873.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is fetched again when the cached reference is null, which is
                    // how onStop leaves it.
                    case Stopped:
                        if (Audio125873.this.seekBar == null) {
                            Audio125873.this.seekBar = (SeekBar) Audio125873.this.findViewById(R.id.seekbar);
                        }
                        if (Audio125873.this.seekBar != null) {
                            Audio125873.this.seekBar.setProgress(0);
                        }
                        Audio125873.this.setCurrentTimeText("0:00");
                        Audio125873.this.updatePlayPauseButtons(false);
                        if (Audio125873.this.blinker != null && Audio125873.this.currentTimeText != null) {
                            Audio125873.this.blinker.stop();
                            Audio125873.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads the no-track message, so
                        // that message stays on screen after a stop.
                        if (Audio125873.this.statusText != null && !Audio125873.this.statusText.equals(Audio125873.this.getString(R.string.no_track))) {
                            Audio125873.this.setTrackTitleText("");
                        }
                        break;
                    // Playing rebuilds the seek bar and the times through updatePlaybackUi, which
                    // also starts the one-second progress updates.
                    case Playing:
                        Audio125873.this.updatePlaybackUi();
                        Audio125873.this.updatePlayPauseButtons(true);
                        if (Audio125873.this.blinker != null && Audio125873.this.currentTimeText != null) {
                            Audio125873.this.blinker.stop();
                            Audio125873.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the time on screen but starts the blink, which keeps toggling
                    // the label until another state stops it.
                    case Paused:
                        Audio125873.this.updatePlayPauseButtons(false);
                        if (Audio125873.this.blinker != null) {
                            Audio125873.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they can show the new state. recyclerView
                // is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = Audio125873.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio125873.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
                    Audio125873.this.seekBar.setProgress(intExtra);
                    Audio125873.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            } else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no-track message. A non-empty text is blanked
                // instead when the player is stopped and the title shows something other than the
                // no-track message, which matches what the Stopped case leaves on screen.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio125873.this.getString(R.string.no_track);
                } else if (!(Audio125873.this.audioService == null || Audio125873.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio125873.this.statusText == null || Audio125873.this.statusText.equals(Audio125873.this.getString(R.string.no_track)))) {
                    stringExtra = "";
                }
                Audio125873.this.setTrackTitleText(stringExtra);
            } else if (!"com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this point; TRACK_CHANGED gets no action. A null
                // message leaves the title as it was.
                String stringExtra = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio125873.this.setTrackTitleText(stringExtra);
                }
            }
        }
    }

    /**
     * Receives the results of Audio125873_PlaylistManager, which reports through broadcasts and
     * leaves the playlist itself in its static current-playlist slot. LOADED and EXPANDED adopt
     * that playlist, NOT_LOADED falls back to expanding from the resource arrays, and ERROR only
     * matters for stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean handToService;
            Playlist currentPlaylist;
            // LOADED installs a playlist that was read back from the saved file.
            if ("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one.
                handToService = !(Audio125873.this.audioService == null || (Audio125873.this.audioService.getPlaylist() != null && !Audio125873.this.audioService.getPlaylist().matches(Audio125873.this.playlist)));
                // Repeat and shuffle come from preferences and override whatever the loaded
                // playlist carried, so the user's last choice survives a reload.
                repeatMode = Audio125873.this.getRepeatMode();
                shuffleMode = Audio125873.this.getShuffleMode();
                // The manager hands playlists over through this static slot rather than in the
                // intent; null means there is nothing to install.
                currentPlaylist = Audio125873_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio125873.this.playlist = currentPlaylist;
                    Audio125873.this.playlist.repeatMode = repeatMode;
                    Audio125873.this.playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist may carry the player's current track and state over
                    // to the new object and hand it to the player, all before the list is rebuilt.
                    Audio125873.this.syncWithServicePlaylist(Audio125873.this.playlist);
                    Audio125873.this.refreshPlaylistAdapter();
                    Audio125873.this.updateShuffleIndicator(Audio125873.this.getShuffleMode());
                    Audio125873.this.updateRepeatIndicator(Audio125873.this.getRepeatMode());
                    // The loaded playlist is written back through the manager, and
                    // savePlaylistToFile also stores it as the manager's current playlist.
                    Audio125873.this.savePlaylistToFile();
                    // handToService was decided against the old playlist, before it was replaced,
                    // so a player busy with a different playlist is not taken over.
                    if (handToService) {
                        Audio125873.this.audioService.setPlaylist(Audio125873.this.playlist);
                        Audio125873.this.audioService.startIndex = 0;
                    }
                    Audio125873.this.updatePlaybackUi();
                    // After a reload the time display blinks for a paused track of this playlist.
                    if (Audio125873.this.audioService != null && Audio125873.this.isPlaylistPlaying()
                            && Audio125873.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Audio125873.this.blinker != null) {
                        Audio125873.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so expandPlaylist asks the manager to build the
                // playlist from the resource arrays.
                Audio125873.this.expandPlaylist();
            } else if ("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED works like LOADED but does not write the file here, because
                // expandPlaylist already asks the manager to save after expanding.
                handToService = !(Audio125873.this.audioService == null || (Audio125873.this.audioService.getPlaylist() != null && !Audio125873.this.audioService.getPlaylist().matches(Audio125873.this.playlist)));
                repeatMode = Audio125873.this.getRepeatMode();
                shuffleMode = Audio125873.this.getShuffleMode();
                currentPlaylist = Audio125873_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio125873.this.playlist = currentPlaylist;
                    Audio125873.this.playlist.repeatMode = repeatMode;
                    Audio125873.this.playlist.shuffleMode = shuffleMode;
                    Audio125873.this.syncWithServicePlaylist(Audio125873.this.playlist);
                    Audio125873.this.refreshPlaylistAdapter();
                    Audio125873.this.updateShuffleIndicator(Audio125873.this.getShuffleMode());
                    Audio125873.this.updateRepeatIndicator(Audio125873.this.getRepeatMode());
                    if (handToService) {
                        Audio125873.this.audioService.setPlaylist(Audio125873.this.playlist);
                        Audio125873.this.audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back.
                Audio125873.this.stopProgressBlink();
            } else if (!"com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For the ERROR action, STATUS names the failure. ERROR_EXPANDING stops the
                // spinner that expandPlaylist started, while load and save errors change nothing
                // on screen.
                String stringExtra = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio125873.this.stopProgressBlink();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev547329.app584078.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
    private static boolean allowAutoplay = true;
    /**
     * Track whose info is being fetched while dialog 3 shows. onSaveInstanceState saves it so that
     * onCreate knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed or came back empty. isNewHtml compares
     * against it so that stream is not queried again, and it survives recreation through the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) is meant to be open; its OK button and its cancel
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, set in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The only place this task is used here is onStop, which cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * Last text passed to setTrackTitleText. It is compared against the no-track message and saved
     * across recreation.
     */
    private String statusText;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshPlaylistAdapter and the
     * player connection first sees both a bound player and a playlist uses it to queue track 0,
     * then clears it.
     */
    private boolean needsInitialSync;
    private AudioCacheStore cacheTask;
    private boolean retainingInstance;
    /**
     * Scroll offset of the info dialog's scroll view, captured on save and applied again in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of dialog 2; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * -1 means the value has not been read yet; onCreate fills it with the app's accent color.
     */
    int accentColor = -1;
    /**
     * Both hold -1 when no permission flow is pending. Otherwise they hold the menu group (1, 2 or
     * 3) and the track position that wait for a permission result.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu then starts the spinner. The flag is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Starting values that applyThemeColors replaces, and onCreate calls it. defaultIconColor
     * tints the transport buttons and the texts; activeIconColor starts as the tint of the shuffle
     * and repeat indicators.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * The views below are looked up on first use. onStop clears trackTitleText and seekBar so they
     * are fetched again from the current layout.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * serviceBindPending marks a bindService call whose connection has not arrived yet. Together
     * with serviceBound, it keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Switches that decide which context-menu entries and which toolbar share action are offered.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Runs while the player is paused. Each run flips the current-time label between VISIBLE (0)
     * and INVISIBLE (4), which makes it blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio125873.this.currentTimeText != null) {
                TextView view;
                int visibility;
                // blinkVisible starts false, so the first run hides the label, the second shows it
                // again, and so on.
                if (Audio125873.this.blinkVisible) {
                    view = Audio125873.this.currentTimeText;
                    visibility = 0;
                } else {
                    view = Audio125873.this.currentTimeText;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio125873.this.blinkVisible = !Audio125873.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and the time label once, then posts itself on the seek bar again one
     * second later for as long as the player is playing. A pause or a stop ends the chain at the
     * next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio125873.this.audioService != null && Audio125873.this.seekBar != null) {
                int position = Audio125873.this.audioService.getPosition();
                // A position of -1 means none is known, and it is shown as 0:00.
                if (position != -1) {
                    Audio125873.this.seekBar.setProgress(position);
                    Audio125873.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio125873.this.seekBar.setProgress(position);
                    Audio125873.this.setCurrentTimeText("0:00");
                }
                if (Audio125873.this.audioService.isPlaying()) {
                    Audio125873.this.seekBar.postDelayed(Audio125873.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Display rotation read at creation; -1 until it has been read.
     */
    private int rotation = -1;
    /**
     * Connection to AudioService. On connect it takes the service object from the binder,
     * refreshes the controls and reconciles the two playlists: when the service's non-empty
     * playlist matches, the service's object replaces the local one, and when the service has no
     * playlist or an empty one, it receives the local playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object is taken from the binder's serviceRef with get(); the cast
            // expects a binder that comes from AudioService.
            Audio125873.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio125873.this.serviceBound = true;
            Audio125873.this.updatePlaybackUi();
            // A player that is already paused when the screen binds makes the time label blink
            // right away.
            if (Audio125873.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio125873.this.blinker != null) {
                Audio125873.this.blinker.start();
            }
            if (!(Audio125873.this.playlist == null || Audio125873.this.audioService == null)) {
                Playlist currentPlaylist = Audio125873.this.audioService.getPlaylist();
                if (currentPlaylist != null) {
                    if (currentPlaylist.size() != 0) {
                        // When the playlists match, the service's object is adopted, and the
                        // adapter is pointed at it so the rows and the player work from one
                        // instance.
                        if (Audio125873.this.playlist.matches(currentPlaylist)) {
                            Audio125873.this.playlist = currentPlaylist;
                            Audio125873.this.audioService.startIndex = 0;
                            Audio125873.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio125873.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        // An empty service playlist is replaced by the local one, with autoplay
                        // turned off.
                        Audio125873.this.audioService.setPlaylist(Audio125873.this.playlist);
                        Audio125873.this.audioService.startIndex = 0;
                        Audio125873.this.audioService.setAutoPlay(false);
                    }
                } else {
                    Audio125873.this.audioService.setPlaylist(Audio125873.this.playlist);
                    Audio125873.this.audioService.startIndex = 0;
                    Audio125873.this.audioService.setAutoPlay(false);
                }
                // On a fresh launch only, the first track is queued once the player is bound, if
                // the player is stopped or paused on another playlist.
                if (Audio125873.this.needsInitialSync) {
                    boolean sameAs = Audio125873.this.playlist.matches(Audio125873.this.audioService.getPlaylist());
                    // Track 0 is queued only when the player is stopped, or paused on some other
                    // playlist; a paused track of this playlist is left alone. Example: player
                    // paused on this playlist at track 4, so no call; player stopped, so
                    // playTrackAt(0).
                    if (Audio125873.this.audioService.isStopped() || (Audio125873.this.audioService.isPaused() && !sameAs)) {
                        Audio125873.this.playTrackAt(0);
                    }
                    // Cleared whether or not a track was queued, so the check runs once per fresh
                    // launch.
                    Audio125873.this.needsInitialSync = false;
                }
            }
            Audio125873.this.updateShuffleIndicator(Audio125873.this.getShuffleMode());
            Audio125873.this.updateRepeatIndicator(Audio125873.this.getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio125873.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect, the service is told to use this screen's cache
     * index file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio125873.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio125873.this.cacheServiceBound = true;
            Audio125873.this.audioCacheService.handleFileName("Audio125873_cache.dat");
        }

        // cacheTask is dropped together with the connection.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio125873.this.cacheServiceBound = false;
            Audio125873.this.cacheTask = null;
        }
    };

    /**
     * Lowercasing "Audio" gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service maps the URL to.
     */
    private boolean cachedFileExists(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    // Carries the current track and play state of the service's playlist over to a newly loaded one.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the player already holds the current playlist, no index is moved and only
                // the state is copied further down.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A player on an unrelated playlist is left as it is and does not receive the
                    // new playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The player's index is used only when it still points at the item the player
                    // reports as current. Otherwise that item is looked up in the new playlist,
                    // first as an item and then by URI. Example: the service index is 3, but the
                    // player's current item is at 5 in the new list, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so that savePlaylistState and the rows see the same
                // state as the player.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the player had no playlist at all, so it receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound player and a local playlist that matches the player's; the broadcast
     * receiver and most UI updates depend on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL, and any mode not listed, gets the shuffle icon in activeIconColor. SHUFFLE keeps
     * the current icon and switches it to defaultIconColor. When the indicator view is missing,
     * nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds the list position and the play state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist, shuffling it when shuffle is turned on, then to the
     * player's playlist. It then updates the indicator, stores the mode name and shows the message
     * when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist currentPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The player's playlist is shuffled only when there is no local playlist or the two
            // orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.isSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so a following getShuffleMode call reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, and SEQUENTIAL is the default when nothing is stored; Enum.valueOf
     * throws on a name that matches no constant. The playlist and player fallbacks apply only when
     * no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Starts the refresh spinner by putting a ProgressBar in as the menu item's action view.
     * Before the menu exists it only sets progressRunning, and onCreateOptionsMenu calls back here
     * once it has found the item.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    /**
     * OFF shows the plain repeat icon in activeIconColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain one, both ending up in defaultIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the player and to the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup rule as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Rebuilds the seek bar and the time labels from the player. The seek bar is disabled when no
     * player is bound or the player is on another playlist. With a track loaded, the maximum
     * becomes the duration, the position and total time are shown, and the one-second progress
     * chain starts if the player is playing. While enabled, the seek listener and the play/pause
     * buttons are set up as well.
     */
    private void updatePlaybackUi() {
        // Fetched again on every call, because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten only when the cached view is null, and playTrackAt makes
                // it null on purpose.
                if (this.trackTitleText == null) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // position is reused to hold the duration; -1 is shown as 0:00.
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second progress chain while the player is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Each call installs a new listener in place of the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The setProgress calls made by the updates report
                    // fromUser as false and are ignored here.
                    if (fromUser) {
                        if (Audio125873.this.audioService != null) {
                            // The seek reaches the player only while it is on this playlist, but
                            // the time label follows the drag either way.
                            if (Audio125873.this.isPlaylistPlaying()) {
                                Audio125873.this.audioService.seekTo(progress);
                            }
                            Audio125873.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Which of the two buttons shows is decided by isPlaying together with
            // isPlaylistPlaying.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the player is on this playlist; in
     * every other case play is shown. Both buttons are looked up on first use, and a missing one
     * is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        if (playing && isPlaylistPlaying()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up on first use; when the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the last text can still be saved and
     * compared.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Removes the action view from the refresh item, which ends the spinner, and clears the
     * deferred-start flag.
     */
    private void stopProgressBlink() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressRunning = false;
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2). Back or a touch outside goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Called when a live-stream lookup ends. It clears the task and the pending item, then, on the
     * handler, closes the progress dialog, fills the fields of dialog 2 and opens it.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio125873.this.removeDialog(3);
                    // Without stream info, only the title is shown and the stream section stays
                    // hidden.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio125873.this.trackInfoTitle = audioItem.title;
                        Audio125873.this.trackInfoShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        // A non-empty song title is placed under the track title after a blank
                        // line, for example the station title, two line breaks, then the current
                        // song.
                        Audio125873.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + shoutcastInfo.getSongTitle() : audioItem.title;
                        // The stream section lists online or offline, current and unique
                        // listeners, the peak, the maximum and the bitrate, one per line.
                        Audio125873.this.trackInfoShoutcast = Audio125873.this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio125873.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + property + Audio125873.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + property + Audio125873.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + property + Audio125873.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    }
                    Audio125873.this.trackInfoArtist = "";
                    Audio125873.this.trackInfoAlbum = "";
                    Audio125873.this.trackInfoYear = "";
                    Audio125873.this.trackInfoDescription = audioItem.description;
                    Audio125873.this.trackInfoScrollY = 0;
                    Audio125873.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    Audio125873.this.showDialog(2);
                    Audio125873.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share line for one track: the title, then album, artist and year in parentheses
     * (only those present, separated by commas), then the URI for remote tracks. Example: title
     * "Song", album "A", year "1999" and no artist give "Song (A, 1999)". Without a title the URI
     * alone is used, and with neither the item text is empty. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            String titleText = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                titleText = titleText + " (";
                if (hasAlbum) {
                    titleText = titleText + album;
                    if (hasArtist) {
                        titleText = titleText + ", " + artist;
                    }
                    if (hasYear) {
                        titleText = titleText + ", " + year;
                    }
                } else if (hasArtist) {
                    titleText = titleText + artist;
                    if (hasYear) {
                        titleText = titleText + ", " + year;
                    }
                } else if (hasYear) {
                    titleText = titleText + year;
                }
                titleText = titleText + ")";
            }
            // Remote tracks also carry their URI, separated by a space.
            if (audioItem.isRemote()) {
                if (titleText.length() > 0) {
                    titleText = titleText + " ";
                }
                titleText = titleText + audioItem.uri;
            }
            trackText = titleText;
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            trackText = audioItem.uri;
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * True for a non-null URI that differs from the last one recorded as giving no info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Records the pending menu group and track, then checks WRITE_EXTERNAL_STORAGE. When it is
     * granted, the action runs at once, with groups 1, 2 and 3 mapped to sound types 1, 2 and 4.
     * Otherwise it first explains the request if Android asks for a rationale, or requests
     * directly. The menu group is the request code, so onRequestPermissionsResult can map it back.
     */
    private void ensureStoragePermission(int menuType, int trackIndex) {
        this.pendingPermissionType = menuType;
        this.pendingPermissionValue = trackIndex;
        // 0 is PERMISSION_GRANTED, so this branch runs when the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Cancel, or any button other than OK, drops the pending action. OK
                            // (-1) requests the permission with the stored group as request code.
                            case -2:
                                Audio125873.this.pendingPermissionType = -1;
                                Audio125873.this.pendingPermissionValue = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio125873.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio125873.this.pendingPermissionType);
                                return;
                            default:
                                Audio125873.this.pendingPermissionType = -1;
                                Audio125873.this.pendingPermissionValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio125873.this.pendingPermissionType = -1;
                        Audio125873.this.pendingPermissionValue = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuType);
                return;
            }
        }
        // The pending values are cleared once the action has run.
        switch (menuType) {
            case 1:
                setAsRingtoneOrSound(trackIndex, 1);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, 2);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, 4);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionValue = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the file name and
     * maxAgeMillis. PlaylistManagerReceiver handles the result.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.LOAD", null, this, Audio125873_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125873_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used when system settings cannot be written. OK opens the system screen for this package's
     * write-settings permission with request code 50, and onActivityResult goes on to
     * ensureStoragePermission once canWriteSettings returns true. Cancel clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int menuType, int trackIndex) {
        this.pendingPermissionType = menuType;
        this.pendingPermissionValue = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio125873.this.pendingPermissionType = -1;
                        Audio125873.this.pendingPermissionValue = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
                        Audio125873.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio125873.this.pendingPermissionType = -1;
                        Audio125873.this.pendingPermissionValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio125873.this.pendingPermissionType = -1;
                Audio125873.this.pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Reuses one Toast, setting the new text on it before showing; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means no color was given, so defaultIconColor comes from the toolbar
     * theme's text color when the theme attribute resolves. activeIconColor is derived from
     * defaultIconColor through getInactiveColor and falls back to defaultIconColor. Transport
     * buttons, the title and the time texts get defaultIconColor; the shuffle and repeat
     * indicators get activeIconColor.
     */
    private void applyThemeColors(int textColor) {
        int themeResId;
        if (textColor == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            this.defaultIconColor = textColor;
        }
        this.activeIconColor = this.defaultIconColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), this.defaultIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Before API 23, writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE (0) means no telephony, which
     * hides the ringtone entry and blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Makes trackIndex the current track, hands the playlist to the player with autoplay off, and
     * sends the play action with TRACK_INDEX. The item is taken from the adapter only to check
     * that the row exists. With no adapter, no item or no bound player, nothing is sent, even
     * though the local index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // player.
            this.trackTitleText = null;
            if (this.serviceBound) {
                updatePlaybackUi();
                return;
            }
            // When the service is not bound yet, the play intent also serves as the bind intent,
            // and onServiceConnected refreshes the controls.
            this.serviceBindPending = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * soundType is 1 for ringtone, 2 for notification and 4 for alarm, as in getSoundTypeName. It
     * checks the storage, the playlist, the index, live streams and, for ringtones, telephony, and
     * shows a toast for the first check that fails. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 leaves the control bar's background as it is. textColor goes on to
     * applyThemeColors, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decided by the shared helper, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * The parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and later swaps in the playlist. It restores the scroll
     * position and, on a fresh launch, queues track 0 once if the player is stopped or paused on
     * another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as context, click listener and menu
            // listener; later calls only swap in the playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio125873));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex is the first fully visible row that savePlaylistState stored, or 0 when
            // nothing was stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same one-time queueing as in onServiceConnected; whichever of the two first sees a
            // bound player and a playlist does it.
            if (this.needsInitialSync && this.playlist != null && this.audioService != null) {
                boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    playTrackAt(0);
                }
                this.needsInitialSync = false;
            }
        }
    }

    /**
     * Binds the player and cache services, registers the three receivers, then refreshes the
     * controls. Each step is guarded, so a second onStart without an onStop in between does not
     * bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The START intent asks AudioService for player type 0; onServiceConnected sets
        // serviceBound later.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection loads this screen's cache index.
        if (!this.cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and is
            // tried again at the next start.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers live from onStart to onStop; these null checks pair with the nulling in
        // onStop.
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // With no service bound yet, this disables the seek bar until the connection calls it
        // again.
        updatePlaybackUi();
    }

    /**
     * On a return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED starts a new expansion; SAVED reloads the file with a
     * maximum age of one day (86400000 ms = 24 × 3600 × 1000).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio125873_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position and the play state every time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row as listIndex (0 when none is, since that call returns
     * -1), plus the playlist's state name and current index, in this activity's private
     * preferences. Nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Releases what onStart and the running work hold, in this order: save the expandable playlist
     * unless the manager is already saving or expanding, cancel the cache pass, unbind both
     * services, unregister the receivers, drop the cached views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio125873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindPending) {
            // A bind that is still pending is unbound too, since bindService was already called
            // for it.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            // The cache service reference is dropped right away, so the context-menu actions fall
            // back to sending intents.
            this.audioCacheService = null;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are fetched again on their next use, from the layout that is current at that
        // point.
        this.trackTitleText = null;
        this.seekBar = null;
        stopProgressBlink();
    }

    /**
     * Puts the playlist into the manager's static slot, then starts the SAVE action for the same
     * file name that loadPlaylist reads.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.SAVE", null, this, Audio125873_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125873_playlist.json");
        Audio125873_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the info-dialog state, the status text and the refresh flags under the keys that
     * onCreate reads back. The pending track is saved only while a lookup runs, and the scroll
     * offset is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // The key is spelled LastBad7Html, and onCreate reads it under the same spelling.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // A spinner that runs now is started again after recreation, once the menu item exists.
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Marks that a configuration change keeps the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                soundType = R.string.ringtone;
                break;
            case 2:
                soundType = R.string.notification_sound;
                break;
            case 4:
                soundType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundType);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups that ensureStoragePermission used. On a grant
     * (result 0, PERMISSION_GRANTED), they run the action for the stored track as sound types 1, 2
     * and 4. A denial or an empty result does nothing, and the pending values are cleared either
     * way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingPermissionValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionValue = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio125873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the player as service intents.
     * Prev and next use the player when it is on this playlist, and otherwise only move the local
     * current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play hands the local playlist to the player and starts at its current index,
                    // or at 0 without a playlist.
                    intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the menu group as its action and the row
     * position as its item id, which onContextItemSelected reads back. The info entry (group 6) is
     * added only for a non-null item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Acts on the group id, with the row position as item id. Groups 1 to 3 set sounds after the
     * permission checks, 4 shares, 6 opens track info, 11 to 13 download or cancel, 14 and 15
     * play, 16 to 18 pause, stop or restart the current track, and 19 deletes the cached copy.
     * Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 is passed to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // The write-settings permission comes first; ensureStoragePermission then checks
            // storage and runs the action.
            case 1:
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String buildNowPlayingText = buildNowPlayingText(item);
                            // When the item yields no share text, the fallback names the app
                            // instead.
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Shows the progress dialog, whose onPrepareDialog starts the lookup for
            // pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLiveStream();
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live track with autoplay. Without a bound cache service,
            // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true);
                        } else {
                            Intent intent3 = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
                            intent3.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
                            startService(intent3);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as group 11, but without autoplay.
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, false);
                            return true;
                        }
                        Intent intent4 = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
                        intent4.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                        startService(intent4);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, this entry does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row's track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only on the row that is current in the playlist the player holds.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent5);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent6 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent6);
                    return true;
                }
                break;
            // Restart: on the playing row, the player seeks to 0 and the stored progress is reset;
            // on any other row, only the stored progress is reset. The list is redrawn when
            // something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy directly, or through a DELETE intent when no cache service
            // is bound.
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent intent2 = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
                        startService(intent2);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the options menu. Share is forced into the toolbar (SHOW_AS_ACTION_ALWAYS, 2) with
     * its icon, or removed. Refresh stays only when needRefreshAction is set, and then a deferred
     * spinner starts now; otherwise the field is cleared, so spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: the title falls back to the no-title text, and
     * the artist, album, year, stream and description sections each hide their heading, line and
     * text when the value is null or empty. Dialog 3 starts the info lookup for pendingTrackItem,
     * or closes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the new text
                    // has been laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio125873.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // pendingTrackItem is set by the context menu or restored from saved state.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams query stream info unless this URI has already failed, in which case
                // the dialog opens with the title only.
                if (audioItem.source.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        RemoteInfoTask.Callback liveInfoHandler = new RemoteInfoTask.Callback() {
                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                // A non-empty result opens the dialog with the stream section.
                                if (info != ShoutcastInfo.empty()) {
                                    Audio125873.this.showTrackInfo(audioItem, info);
                                    return;
                                }
                                // Remember the stream so its info is not requested again.
                                Audio125873.this.lastBadHtml = audioItem.uri;
                                Audio125873.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Error codes -1 and -3 also mark the URI as bad; this callback
                                // opens no dialog.
                                if (code == -1 || code == -3) {
                                    Audio125873.this.lastBadHtml = url;
                                }
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(liveInfoHandler);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                // Other tracks go through a metadata lookup whose callback closes the progress
                // dialog and opens dialog 2.
                this.pendingTrackItem = audioItem;
                InfoListener metadataHandler = new InfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // The dialog shows the lookup's title (only when present), artist and album;
                        // the playlist entry itself is left as it is.
                        Audio125873.this.trackInfoTask = null;
                        Audio125873.this.pendingTrackItem = null;
                        Audio125873.this.removeDialog(3);
                        Audio125873.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                        Audio125873.this.trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                        Audio125873.this.trackInfoAlbum = info != null && info.album != null ? info.album : "";
                        Audio125873.this.trackInfoYear = "";
                        Audio125873.this.trackInfoShoutcast = "";
                        Audio125873.this.trackInfoDescription = audioItem.description;
                        Audio125873.this.trackInfoScrollY = 0;
                        Audio125873.this.showingTrackInfo = true;
                        Audio125873.this.showDialog(2);
                    }
                };
                // Bundled assets are read through an asset file descriptor; other tracks by their
                // URI.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataHandler);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // The asset path is the playlist folder plus the URI; for example, folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3". With no folder, the URI is
                        // used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        Audio125873.this.removeDialog(3);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataHandler);
                this.trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending track, the progress dialog is removed from a posted runnable rather
            // than during its own preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Audio125873.this.removeDialog(3);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat radio items that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        MenuItem findItem2;
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    findItem2 = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    findItem2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        findItem2 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    case ALL_TRACKS:
                        findItem2 = subMenu2.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        findItem2 = subMenu2.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        findItem2 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Go-to-current-track only shows a toast; refresh saves the list
     * state and expands the playlist again; share builds text from the player or from the local
     * current track; stop sends the stop action; the shuffle and repeat entries set their modes
     * without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            String shareText = "";
            // With a loaded track, the share text is the player's now-playing text (unless it is
            // the no-track message), plus the URI of a remote track.
            if (this.audioService != null && this.audioService.hasTrack()) {
                String string = this.audioService.getNowPlayingText();
                if (string != null && string.length() > 0 && !string.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, string);
                }
                AudioItem e = this.audioService.getCurrentItem();
                if (e != null && e.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + e.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            // An empty text falls back to naming the app.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. First an empty playlist
     * carrying this screen's id, its modes and its class name goes into the manager's static slot.
     * The EXPAND intent then carries the array resource ids and the file name, with saving after
     * expansion requested. The refresh spinner starts here and stops on EXPANDED or on an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio125873_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio125873/playlist_584078_547329_125873";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio125873_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125873_track_files);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125873_track_titles);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125873_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125873_track_types);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125873_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Request 50 returns from the write-settings screen. With the grant and a pending action, the
     * storage check continues; without the grant, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionValue != -1) {
                    ensureStoragePermission(this.pendingPermissionType, this.pendingPermissionValue);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list and restores saved state, then
     * gets the playlist. It comes from a load through the manager when the arrays are expandable
     * and directly from the arrays otherwise; while the manager is already loading or expanding,
     * no new request is made.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio125873_activity_title);
        // The control bar is a ViewStub; when inflating returns null, it is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated layout keep its own id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The list and its layout manager are set up here, and later code uses recyclerView
        // without null checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        // A pending lookup item counts as showing info, so the playlist load below uses a maximum
        // age of 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Only a fresh launch queues track 0, once the player is known.
        this.needsInitialSync = bundle == null;
        if (!Audio125873_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio125873_track_types, R.array.Audio125873_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day limit (86400000 ms) is passed normally, and 0 while the info dialog is
                // showing or pending.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Arrays that need no expansion build the playlist at once, with this screen's id
                // and the stored modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio125873/playlist_584078_547329_125873";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.withResources(this, R.array.Audio125873_track_files, R.array.Audio125873_track_titles, R.array.Audio125873_track_descriptions, R.array.Audio125873_track_types);
                playlistExpander2.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                playlistExpander2.shuffleMode = getShuffleMode();
                playlistExpander2.repeatMode = getRepeatMode();
                playlistExpander2.className = getClass().getName();
                this.playlist = playlistExpander2.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether the playlist is
            // expandable, and a recreated screen keeps its restored flags. An expansion in
            // progress gets the spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio125873_track_types, R.array.Audio125873_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio125873_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 means the colors are derived from the theme; onToolbarSwatchReady may apply them
        // again later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, whose OK button and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running lookup and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio125873.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio125873.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio125873.this.trackInfoTask != null) {
                            Audio125873.this.trackInfoTask.cancel(true);
                            Audio125873.this.trackInfoTask = null;
                            Audio125873.this.pendingTrackItem = null;
                            Audio125873.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
}
