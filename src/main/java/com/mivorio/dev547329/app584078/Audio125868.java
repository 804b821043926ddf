/*
 * Runs a screen that shows an audio playlist in a RecyclerView and passes play, pause, stop, skip,
 * seek, shuffle and repeat actions to a bound AudioService, using both intents and direct calls.
 * The service reports back through broadcasts. AudioServiceReceiver turns these into seek bar,
 * time, title and button updates. PlaylistManagerReceiver swaps in playlists that
 * Audio125868_PlaylistManager has loaded or expanded, then hands them to the service. onStart
 * binds the service and registers the receivers, and onStop undoes both. Shuffle and repeat modes
 * are kept in shared preferences and copied onto both the local and the service playlist.
 */
package com.mivorio.dev547329.app584078;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Implements the click and track listeners so the play buttons and the PlaylistAdapter rows call
 * back into this activity. The adapter is built with this activity passed for both listener roles.
 */
public class Audio125868 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Dialog id passed to showDialog. onCreateDialog and onPrepareDialog switch on it to build and
     * fill the track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog. Showing it is what starts the metadata
     * fetch, because onPrepareDialog launches the task for pendingTrackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sShowTitle = true;

    /**
     * Static, so one helper is shared by every instance of this screen. isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.NavigationHelper sParentHelper = new MivorioActivity.NavigationHelper();

    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the one
     * the service already holds, before any UI refresh relies on it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceRef. A binder of any other type would throw ClassCastException here.
            Audio125868.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio125868.this.serviceBound = true;
            // The seek bar is refreshed first so a track that is already playing shows its
            // position right away. A service that is paused on connect also restarts the blinking
            // time label.
            updateSeekBar();
            if (Audio125868.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (Audio125868.this.playlist != null && Audio125868.this.audioService != null) {
                Playlist servicePlaylist = Audio125868.this.audioService.getPlaylist();
                // Three outcomes. If the service holds a non-empty playlist that matches ours, we
                // adopt the service's object so both share one current index and state. If the
                // service holds nothing, or an empty list, it is given ours. A non-empty playlist
                // that does not match is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio125868.this.playlist.matches(servicePlaylist)) {
                        // Replacing the field with the service's instance means later local
                        // changes, such as previous() or setCurrentIndex, act on the list the
                        // service is playing.
                        Audio125868.this.playlist = servicePlaylist;
                        Audio125868.this.audioService.startIndex = 0;
                        Audio125868.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio125868.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist is handed over with startIndex 0 and autoplay off, the same
                    // reset used everywhere else a playlist is given to the service. So binding
                    // alone never starts playback.
                    Audio125868.this.audioService.setPlaylist(Audio125868.this.playlist);
                    Audio125868.this.audioService.startIndex = 0;
                    Audio125868.this.audioService.setAutoPlay(false);
                }
                // refreshPending is true only after a fresh launch, when savedInstanceState was
                // null. The first connection then starts track 0 once, and clearing the flag keeps
                // later reconnects from restarting playback.
                if (Audio125868.this.refreshPending) {
                    boolean canCurrent = Audio125868.this.playlist.matches(Audio125868.this.audioService.getPlaylist());
                    if (Audio125868.this.audioService.isStopped() || (Audio125868.this.audioService.isPaused() && !canCurrent)) {
                        playTrackAt(0);
                    }
                    Audio125868.this.refreshPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes, since the playlist
            // object may have just changed.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still points at the old object, so null
            // checks on it alone do not prove the service is connected.
            Audio125868.this.serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio125868.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio125868.this.cacheBound = true;
            // Once the cache service is connected, its cache index is loaded from a file named
            // after this screen.
            Audio125868.this.audioCacheService.loadCache("Audio125868_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio125868.this.cacheBound = false;
            Audio125868.this.trackInfoLoader = null;
        }

    };

    /**
     * Null until playerConnection connects, and set back to null in onDestroy. Nearly every
     * playback path checks it before use.
     */
    private AudioService audioService;

    /**
     * Set true on connect and false on disconnect or unbind. onStart reads it together with
     * serviceBinding to avoid a second bindService call.
     */
    private boolean serviceBound = false;

    /**
     * Receives playback broadcasts from AudioService while the activity is started, between
     * registration in onStart and unregistration in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            // Playback from another playlist therefore never moves this screen's seek bar or
            // title.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException if the extra is missing. So the service must always send a
                // valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the duration is not known yet. The pause button is shown
                    // and position and time are reset to 0 and "0:00" until POSITION_CHANGED
                    // broadcasts arrive.
                    case Preparing:
                        if (Audio125868.this.audioService != null) {
                            setTrackTitleText(Audio125868.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (Audio125868.this.seekBar != null) {
                            Audio125868.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop blanks the title unless the title is already the "no track" string.
                    // This keeps that placeholder visible instead of an empty label.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (Audio125868.this.statusText != null && !Audio125868.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Pausing shows the play button and starts the time blinker. Playing and
                    // Preparing stop it again and force the time label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn, so per-row state icons follow the
                // service.
                RecyclerView.Adapter recyclerAdapter = Audio125868.this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio125868.this.seekBar != null) {
                    // The position extra uses the same units as the seek bar maximum, which
                    // updateSeekBar takes from getDuration. So it can be applied to the bar
                    // directly. A missing extra counts as position 0.
                    int pos = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
                    Audio125868.this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Non-empty text is blanked
                // while the service is stopped and the title shows something other than "no
                // track". For example, a stopped service sending "Song A" after a track ended
                // leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (Audio125868.this.audioService != null && Audio125868.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio125868.this.statusText != null && !Audio125868.this.statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when present. A null message leaves the
                // current title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Null whenever unregistered. onStart registers only when this is null, which prevents double
     * registration across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Handles results from Audio125868_PlaylistManager, which loads, expands and saves the
     * playlist file off the UI path.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // re-attach the playlist if the service is not playing another one
            boolean needAttach;
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needAttach is computed before the playlist field is replaced, so matches
                // compares the service list with the old local list. It is true when the service
                // has no playlist or is playing this screen's list.
                needAttach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat and shuffle modes come from preferences and are put back onto the loaded
                // playlist. The saved file therefore never overrides the user's current choice.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio125868_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // attachPlaylistToService carries the service's current track and state over
                    // to the new object. Then the list is rebound to the view and the indicators
                    // are redrawn.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager service.
                    savePlaylist();

                    if (needAttach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar is rebuilt. A paused service that is playing
                    // this list gets its blinking time label back.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be used, the playlist is built again from the
                // track resource arrays. Its result arrives later as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, without saving here. The expand request
                // already asks the manager to save after expanding.
                needAttach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio125868_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (needAttach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a playlist came back, so a failed
                // expand does not leave it spinning.
                hideRefreshProgress();
            } else if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING needs handling, to stop the
                    // spinner that startPlaylistExpand showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 until onCreate fills it from AppUtils.getAccentColor. The share fallback uses it to name
     * the station.
     */
    int stationId = -1;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 when none is
     * pending. The same number doubles as the permission request code and the context menu group
     * id.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist row index paired with pendingPermissionRequest. Both are kept across the rationale
     * dialog and the system permission callbacks, and reset to -1 together.
     */
    private int pendingPermissionTrack = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object,
     * and playlist manager broadcasts may replace it with a reloaded list.
     */
    private Playlist playlist;

    private AudioCacheStore trackInfoLoader;

    /**
     * True when the track resources describe a playlist that needs expanding. Only then does the
     * list go through the manager service, get saved in onStop and get reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set only when onCreate runs without saved state. Whichever comes first, service connection
     * or playlist display, uses it to start playback at track 0 once.
     */
    private boolean refreshPending;

    private boolean retainingConfig;

    /**
     * The refresh action item, or null while the menu is not built or refresh was removed.
     * showRefreshProgress and hideRefreshProgress work through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu then starts it, and the flag survives recreation through the saved
     * state.
     */
    private boolean progressActive;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is on screen. Both dialog buttons and cancel clear it, and
     * it is saved so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and nulled by every completion path.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * knows a fetch was in progress and onPrepareDialog can start it again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The trackInfo strings below hold what the info dialog shows. An empty or null value hides
     * that section, and all of them go into the saved state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, and reset to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * Read by isNewStatus: a live item whose uri equals this value skips the remote status fetch.
     * Volatile because task callbacks may read it off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One reused Toast, so quick mode toggles replace the message instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * The view fields below are looked up lazily. onStop nulls seekBar and trackTitleView so the
     * next use finds them again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Last text put on the track title. It is kept even if the view is missing, saved in the
     * instance state, and compared with the "no track" string to decide whether to blank the
     * title.
     */
    private String statusText;

    private TextView trackTitleView;

    private View trackInfoView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Overwritten by applyThemeColors. normalIconColor tints the transport buttons and time and
     * title text, and activeIconColor tints the shuffle and repeat indicators.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;

    private int toolbarColor;

    /**
     * True from a bindService call until onStop unbinds. It stops onStart from binding again while
     * a connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Gates for context menu entries and handlers. Each action is offered and carried out only
     * while its flag is true.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick will apply to the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the UI thread. Task callbacks use it
     * to dismiss or show dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // toggles the current time view while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // visible and invisible. Nothing happens until setCurrentTimeText has found the view.
            if (Audio125868.this.currentTimeView != null) {
                Audio125868.this.currentTimeView.setVisibility(Audio125868.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio125868.this.blinkVisible = !Audio125868.this.blinkVisible;
            }
        }

    });

    /**
     * Builds share text for an item. The title is followed by whichever of artist, album and year
     * are set, in parentheses, then the uri if the item shows it. For example, title "Song",
     * artist "A", no album and year "1999" gives "Song (A, 1999)".
     */
    private String getItemTitle(AudioItem item) {
        String buffer = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With no artist, album or year, no parentheses are added. An empty title falls
                // through to the uri.
                if (!haveArtist && !haveAlbum && !haveYear) {
                    buffer = title;
                } else {
                    buffer = title + " (";
                    if (haveArtist) {
                        buffer += artist;
                        if (haveAlbum) buffer += ", " + album;
                        if (haveYear) buffer += ", " + year;
                    } else if (haveAlbum) {
                        buffer += album;
                        if (haveYear) buffer += ", " + year;
                    } else if (haveYear) buffer += year;
                    buffer += ")";
                }
                // Items that show their uri get it appended after a space.
                if (item.isRemote()) {
                    if (buffer.length() > 0) buffer += " ";
                    buffer += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                buffer = item.uri;
            }
        }
        // The result always goes through the listening_to format, even for a null item, where
        // buffer is still "".
        buffer = getString(R.string.listening_to, buffer);
        return buffer;
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the player
     * state. It returns Boolean true when any entry changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio125868 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // A cancelled task never touches the views. Rows are redrawn only when the background
            // pass reported a change.
            if (!isCancelled() && needRefresh.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = this.activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isCacheEnabled = NetworkUtils.isCacheEnabled();
                boolean isQueueDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service is playing another playlist, currentItem is
                    // AudioItem.empty(), so isSameAs is false for every row.
                    boolean isPlayingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A complete entry is marked incomplete when caching is disabled
                                // or its cached file no longer exists.
                                if (cacheItem.complete && !(isCacheEnabled && this.activity.cacheFileExists(uri))) {
                                    // cached file is gone
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With queue downloads enabled, queued entries start downloading,
                                // but only for remote items that are not live streams.
                                if (isQueueDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. It is left as is when stopped.
                            if (isPlayingPlaylist) {
                                if (isCurrentItem) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        needRefresh = true;
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the missing-file check runs.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)
                                    && this.activity.audioCacheService.getItem(uri).complete
                                    && !(isCacheEnabled && this.activity.cacheFileExists(uri))) {
                                // cached file is gone
                                this.activity.audioCacheService.setComplete(uri, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(needRefresh);
        }

    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info, group 6, is offered only when the row has an item. A null item
                    // still gets the sound and share entries under a generic header.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            } else {
                return;
            }
        } else {
            return;
        }
        if (ringtoneAllowed) {
            // The ringtone entry appears only on devices that report telephony.
            if (hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the request, then checks storage write permission. If it is already granted, the
     * sound is set immediately and the pending state is cleared. Otherwise a rationale dialog or a
     * direct request follows, and onRequestPermissionsResult finishes the job later.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user confirms in a dialog before
            // the system prompt. Cancelling or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }

                };

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio125868.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }

                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type maps to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
            // 3 to TYPE_ALARM. Any other type does nothing.
            switch (type) {
                case 1:
                    setSoundFromStorage(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromStorage(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromStorage(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio125868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // setSoundAfterSettingsPermission. If the permission was granted, the storage check runs
        // with the remembered type and row. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play always hands the local playlist to the service and asks it to play the playlist's
        // current index. With no local playlist the index sent is 0. Nothing happens before the
        // service is bound.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev goes to the service. Otherwise only the
            // local cursor moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Same rule as prev. Outside playback the local cursor advances with reason MANUAL.
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step persists the
            // mode and shows a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // NO_POSITION means the menu was not tied to a row, so the item goes to the superclass.
        if (id == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        setSoundAfterSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        setSoundAfterSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                // Set as alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        setSoundAfterSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    // The chosen row is shared as plain text through ACTION_SEND. The station name
                    // is the fallback when the title text is empty.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String text = getItemTitle(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Showing the progress dialog is what starts the fetch, because
                        // onPrepareDialog reads pendingTrackInfoItem.
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    // Only remote items that are not live can be downloaded. This one downloads
                    // with autoplay. Without a bound cache service the same request goes out as a
                    // DOWNLOAD intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    // Cache works like download but with autoplay false, both in the direct call
                    // and in the intent extra.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download/caching
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                // Play
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Start at beginning
                if (this.audioService != null && this.playlist != null) {
                    // Start at beginning: the service seeks to 0 when it plays this list, and the
                    // cached progress for the row's uri is reset to 0 either way. Rows are redrawn
                    // only if something changed.
                    boolean save = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        }
                        save = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        save = true;
                    }
                    if (save) {
                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        // Delete goes straight to the cache service when bound, otherwise through
                        // a DELETE intent naming the uri.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // a guard skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass is set up first, so the views exist before the toolbar title is set and
        // the lookups below run.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio125868_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated controls keep the id from their own layout.
            // If inflation yields nothing, the stub is hidden.
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached. Each one that exists sends clicks to
        // onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.stationId == -1) this.stationId = AppUtils.getAccentColor(this);

        boolean gettingInfo = false;

        // Restores the state written in onSaveInstanceState, and the keys must match it. A saved
        // pendingTrackInfoItem means a fetch was running, which affects the playlist load below.
        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Playback at track 0 is requested only for a fresh start, not when recreating after a
        // configuration change.
        this.refreshPending = savedInstanceState == null ? true : false;

        // If the manager service is already working, no new load starts here. Its broadcast will
        // deliver the playlist, and a spinner is shown if it is loading.
        if (!Audio125868_PlaylistManager.isLoadingOrExpanding(this)) {

            // expandable playlists are loaded from the saved file and get a refresh action
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio125868_track_types, R.array.Audio125868_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a max age of 0 loads the saved file regardless of its age
                long maxAgeMSecs = 86400000L;
                if (this.showingTrackInfo || gettingInfo) {
                    maxAgeMSecs = 0;
                }
                startPlaylistLoad(maxAgeMSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The storage key is built from fixed parts:
                // "Audio125868/playlist_584078_547329_125868".
                expander.id = ("Audio125868" + "/" + "playlist" + "_" + 584078 + "_" + 547329 + "_" + 125868);
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio125868_track_files, R.array.Audio125868_track_titles, R.array.Audio125868_track_descriptions, R.array.Audio125868_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, a fresh start still works out whether the list is
                // expandable. A recreation keeps the restored values.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio125868_track_types, R.array.Audio125868_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio125868_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // colors from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio125868.this.showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio125868.this.showingTrackInfo = false;
                            }

                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and clears the
                        // pending item. The dialog is removed, so the next request builds a fresh
                        // one.
                        if (Audio125868.this.trackInfoTask != null) {
                            Audio125868.this.trackInfoTask.cancel(true);
                            Audio125868.this.trackInfoTask = null;
                            Audio125868.this.pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon, or removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists. A spinner requested before the menu
        // existed is started now that refreshMenuItem is set.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running metadata task is cancelled so its callbacks do not post dialog changes for a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Shuffle and repeat choices here store the mode without a toast. Shuffle items leave
            // handled false, so the superclass also gets them. Repeat items return handled only
            // when a playlist exists.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's track title unless it is the "no track" string,
                // then appends the uri when the item shows it. Without a service track it uses the
                // playlist's current item, and the station name is the last resort.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getItemTitle(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before refreshing, so refreshPlaylistView can
                // restore it after the expanded list arrives.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent running = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(running);
                }
                break;
            default:
                handled = false;

        }

        // Unhandled items fall through to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playlist state are written on every pause, so they survive the
        // activity being killed.
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, consisting of a heading, a separator line and text, is visible
                // only when its string is non-empty. A missing title shows the track_has_no_title
                // text instead.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text. Scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio125868.this.trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (this.pendingTrackInfoItem != null) {
                    final AudioItem audioItem = this.pendingTrackInfoItem;
                    // Live items get a remote status lookup unless their uri equals lastBadHtml.
                    // Non-live items get file metadata, read from assets for asset items and from
                    // the uri otherwise.
                    if (audioItem.source.isLiveStream()) {
                        if (!isNewStatus(audioItem.uri)) {
                            // same stream as last time: show the dialog without stream info
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        } else {
                            this.pendingTrackInfoItem = audioItem;
                            // The result goes through showTrackInfo, so dialog changes happen on
                            // the UI thread. A failed fetch still delivers an empty result after
                            // its error, which closes the progress dialog.
                            RemoteInfoTask.Callback listener = new RemoteInfoTask.Callback() {

                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 and -3 mean the host gives no status page, so
                                    // isNewStatus skips this stream from now on.
                                    if (code == -1 || code == -3) {
                                        Audio125868.this.lastBadHtml = url;
                                    }
                                }

                            };
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = infoTask;
                            infoTask.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        this.pendingTrackInfoItem = audioItem;

                        InfoListener listener = new InfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A file that could not be read (null info) shows the title and
                                // description only.
                                String title = info != null ? info.title : null;
                                // When the embedded title is empty, the playlist's title is used.
                                // The shoutcast section is blanked for files.
                                Audio125868.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                Audio125868.this.trackInfoAlbum = info != null ? info.album : "";
                                Audio125868.this.trackInfoArtist = info != null ? info.artist : "";
                                Audio125868.this.trackInfoYear = info != null ? info.year : "";
                                Audio125868.this.trackInfoShoutcast = "";
                                Audio125868.this.trackInfoDescription = audioItem.description;
                                Audio125868.this.trackInfoTask = null;
                                Audio125868.this.pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Audio125868.this.trackInfoScrollY = 0;
                                            Audio125868.this.showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }

                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = infoTask;
                            try {
                                String path = audioItem.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // A playlist folder is prefixed to the asset path. For
                                    // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                    path = folder + "/" + path;
                                }
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask metaTask = new RemoteMetadataTask(listener);
                            this.trackInfoTask = metaTask;
                            metaTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog was restored after its
                    // fetch had ended, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the stored shuffle mode is checked, so the submenu reflects
        // preferences each time it opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the "off" item, and ONE_TRACK and ALL_TRACKS select their own
                // items.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatModeSubMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the sound type from setSoundWithPermission. The sound is set only when
        // the first result is granted. The pending state is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromStorage(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromStorage(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromStorage(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed from the manager's last status:
        // EXPANDED expands again, and SAVED reloads the file, accepting one up to a day old.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio125868_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate restores, and both sides must use the same spelling.
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the last stored value is kept.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    private void savePlaylist() {
        String filename = "Audio125868_playlist.json";
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.SAVE", null, this, Audio125868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
        // The playlist is handed to the manager before the SAVE intent is sent, because the intent
        // carries only the file name.
        Audio125868_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. serviceBinding blocks a
        // second bind until onStop.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well, so its index is loaded and the cancel and restart
        // entries reach it.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already held. Its filter lists exactly the
        // actions its onReceive checks.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Called before the service connects, so the seek bar usually shows disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (this.playlistExpandable) {
            if (!Audio125868_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        stopTimeBlink();
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // Receivers are unregistered and nulled, which lets onStart register fresh ones.
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped and looked up again on next use.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int rgb, final int bodyTextColor) {
        // -1 means no toolbar color is available. Otherwise the controls strip takes the toolbar
        // color. Icon and text colors are always reapplied.
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the trackInfo fields for a live item. A null info, or the same object as
     * ShoutcastInfo.empty(), leaves only the title and description. Artist, album and year are
     * always cleared.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is added under the item title after a blank line. For
            // example, "Radio" and "Tune" give "Radio", a blank line, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // The status section lists online or offline (status non-zero means online), then
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task fields are cleared at once, so a later cancel does not act on a finished task.
        // The dialog swap then runs on the UI thread.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyShoutcastInfo(item, info);
                    Audio125868.this.trackInfoScrollY = 0;
                    Audio125868.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }

            });
        }
    }

    // keeps the playback position when the service's playlist is replaced by a reloaded one
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds a different playlist, a list that does not match
                // the new one stops here and the service keeps its playlist. A matching list
                // carries over the playing position.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if it still points at the
                    // item the service is playing. Otherwise the new list is searched by item,
                    // then by uri. For example, if the service is playing the item at 4 but its
                    // cursor reads 2, the new list's index of that item is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's cursor as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied over, so rows and saved state keep showing play or
                // pause after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon with activeIconColor, and SHUFFLE keeps the current icon
     * with normalIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.normalIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is reshuffled when shuffle turns on. The service's list is shuffled
     * separately only when it is not the same list as ours, so a shared list is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads. commit writes
                // synchronously, so the next read sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF uses the plain icon with activeIconColor. ONE_TRACK uses the repeat-one icon,
            // and ALL_TRACKS the plain icon, both ending with normalIconColor.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalIconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.normalIconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The mode goes to the service itself, rather than its playlist, and to the local playlist. It
     * is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Empty messages are ignored. The single Toast gets its text replaced and is shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setCurrentTimeText(String label) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(label);
        }
    }

    private void setTotalTimeText(String label) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(label);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the title view is missing, so the text still gets saved
        // and compared later.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void startTimeBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the time label visible, so blinking never ends with it hidden.
        // Nothing happens before the label has been looked up.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is always looked up again. It is enabled only while the service plays this
        // screen's playlist.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's maximum is the service duration, so progress values and
                    // POSITION_CHANGED positions share its units.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is refreshed only when no title view is cached. playTrackAt clears
                    // the cache, so starting a track updates the title here.
                    if (this.trackTitleView == null) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    // A position of -1 means unknown, and shows as 0 and "0:00". A total time of
                    // -1 also shows "0:00".
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        String seek = TimeFormatter.format(pos);
                        setCurrentTimeText(seek);
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled once a second.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this list.
                        // Programmatic setProgress calls pass fromUser false and do not seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isServicePlaylist = isPlaylistPlaying();
                                if (isServicePlaylist) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                };

                this.seekBar.setOnSeekBarChangeListener(seekListener);
                // Play or pause visibility follows the service's playing flag.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar once a second. It reschedules itself only while the service is playing, so a
     * pause or stop ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (Audio125868.this.audioService != null) {
                if (Audio125868.this.seekBar != null) {
                    int pos = Audio125868.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio125868.this.seekBar.setProgress(pos);

                        String passedTime = TimeFormatter.format(pos);
                        setCurrentTimeText(passedTime);
                    } else {
                        Audio125868.this.seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (Audio125868.this.audioService.isPlaying()) {
                        Audio125868.this.seekBar.postDelayed(Audio125868.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean isNewStatus(final String uri) {
        // True for any non-null uri other than lastBadHtml. A null uri always counts as not new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String uri) {
        // False without a cache service or a non-empty uri. Otherwise true when the cache
        // service's path for the uri exists on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is set and holds a playlist matching ours. Most UI updates
        // and service commands depend on this check.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private String getSoundTypeName(int type) {
        String soundType = "";
        switch (type) {
            // Maps RingtoneManager types to display names for error toasts. Any other type throws
            // IllegalArgumentException.
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return soundType;
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, item not live, and
     * for ringtones a telephony device. The first failing check shows its toast, and only full
     * success starts SetRingtoneService.
     */
    private void setSoundFromStorage(int index, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        if (mounted) {
            if (this.playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder for locating asset
                            // files, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundAfterSettingsPermission(final int type, final int index) {
        // The request is remembered before the dialog opens, so onActivityResult can resume it
        // after the settings screen returns.
        this.pendingPermissionRequest = type;
        this.pendingPermissionTrack = index;

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }

        };

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings screen opens for this package with request
                        // code 50, which onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev547329.app584078");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same click listener is given to both builder calls, and the listener tells buttons
        // apart by the which value. Cancelling runs onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private boolean canWriteSettings() {

        boolean canWrite = true;
        // Below API 23 no special permission is needed, so the result is always true there.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes. It is separate from
        // getPreferences, which holds list position and current track.
        return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing value defaults to OFF. valueOf throws IllegalArgumentException for a
            // stored name that is not a RepeatMode. The later fallbacks run only if getPrefs
            // returns null.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as getRepeatMode, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;

        // The adapter is created once and after that only gets the new playlist, which keeps the
        // RecyclerView's adapter instance stable.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio125868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position saved by saveListPosition is restored, defaulting to the top
            // (0).
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // On a fresh start with the service already bound, track 0 plays when the service is
        // stopped, or paused on another playlist. The flag is then cleared either way.
        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean canCurrent = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !canCurrent)) {
                playTrackAt(0);
            }
            this.refreshPending = false;
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The local cursor moves even if nothing plays. The item is taken from the adapter, so
            // an index with no row starts nothing.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // The playlist is handed over with autoplay off and playback is started by a play
            // intent carrying the index. Clearing trackTitleView makes updateSeekBar refresh the
            // title.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio125868.this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // When not yet bound, the same play intent is used to bind. The seek bar then updates
            // in onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void applyThemeColors(int bodyTextColor) {
        // -1 means the color is resolved from the toolbar theme. If that theme attribute is unset,
        // normalIconColor keeps its previous value.
        if (bodyTextColor == -1) {
            int bodyTextAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (bodyTextAttr != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, bodyTextAttr));
                this.normalIconColor = bodyTextColor;
            }
        } else {
            this.normalIconColor = bodyTextColor;
        }
        // The active color falls back to the normal color, and the theme's accent replaces it when
        // the toolbar theme resolves.
        this.activeIconColor = this.normalIconColor;
        int accentAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentAttr != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, accentAttr), this.normalIconColor);
        }
        // Transport buttons and text take the normal color, while the shuffle and repeat
        // indicators take the active color.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalIconColor);
        }
    }

    private void updatePlayPauseButtons(boolean displayPauseOnly) {
        // Exactly one of play and pause is visible. Pause shows only when the caller asks for it
        // and the service is playing this playlist.
        boolean hidePlay = displayPauseOnly && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(hidePlay ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(hidePlay ? View.VISIBLE : View.GONE);
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager loads the named JSON file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.LOAD", null, this, Audio125868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125868_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio125868_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio125868" + "/" + "playlist" + "_" + 584078 + "_" + 547329 + "_" + 125868;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // A playlist built from the expander is handed to the manager before the intent is sent,
        // along with the resource array ids used to fill it.
        Playlist expandablePlaylist = expander.build();
        Audio125868_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125868_track_files);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125868_track_titles);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125868_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125868_track_types);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125868_playlist.json");
        // The manager is asked to save after expanding, so the next start can load the file
        // instead.
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, NO_POSITION is
            // stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Playback state and current index are stored with the scroll position when a
                    // playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int currentIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    // remembers to start the progress once the refresh item exists
    private void showRefreshProgress() {
        boolean needRefresh = true;
        // When the refresh item exists it gets a spinner as its action view and the flag is cleared.
        // Otherwise progressActive stays true, so onCreateOptionsMenu calls this again once the
        // item is found.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            needRefresh = false;
        }
        this.progressActive = needRefresh;
    }

    private void hideRefreshProgress() {
        // The item's spinner is removed when it exists, and the pending flag is always cleared,
        // so a later menu build will not start the spinner.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressActive = false;
    }

}
