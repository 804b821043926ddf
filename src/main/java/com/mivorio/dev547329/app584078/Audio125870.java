/*
 * Shows one playlist of audio tracks and drives playback of it through a bound AudioService, with
 * AudioCacheService bound alongside for downloaded copies. The shared playlist field is the hub:
 * it is either built directly from resource arrays or, when the track list can be expanded,
 * loaded, expanded and saved by Audio125870_PlaylistManager, whose results come back as broadcasts
 * and replace the field. Service connections and all three broadcast receivers are set up in
 * onStart and torn down in onStop, so UI updates from the services only arrive between those
 * calls. The seek bar, track title, play/pause buttons, blink timer and list rows are all
 * refreshed from the service's state, and only while the service's playlist matches this one. Row
 * context menus set a track as ringtone, notification or alarm sound through a write-settings and
 * storage-permission flow, share a track, show track info fetched in the background behind a
 * progress dialog, or run cache actions.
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
 * Acts as click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter is given in refreshList.
 */
public class Audio125870 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; here it only answers
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private static boolean initialized = true;
    /**
     * Set true when the activity hands over a non-configuration instance and reset to false on
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists, so it can be
     * saved in the instance state and compared with the no_track string.
     */
    private String statusText;

    // hold a reference to the audio playlist so we can update the current song
    // when the audio service is created or destroyed
    private Playlist playlist;
    // hold a reference to the audio service so we can ask about the playback state
    private AudioService audioService;
    /**
     * Non-null only between the cache connection callback and onStop; while it is null, the
     * download and delete actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * True from the audio connection callback until disconnect or onStop; with bindingRequested it
     * decides whether onStop must unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a pending bind.
     */
    private boolean bindingRequested = false;
    /**
     * Holds the result of bindService, so a bind the system refused is never unbound later.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a running sync stops before the services it reads are
     * released.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Which visibility the next blink tick applies to the current time view; it flips on each
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingLoad;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each of these four flags gates both adding its row menu item and handling it, so turning one
     * off hides the item and ignores it if selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Chooses between the manager-driven path (load, expand, save through
     * Audio125870_PlaylistManager) and building the playlist directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and clears refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built, or after the refresh item is removed;
     * startRefreshAnimation defers its work while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it later; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean shareOptionEnabled = true;
    protected LinearLayoutManager layoutManager;
    /**
     * True only when the activity starts without saved state, so the first track is started
     * automatically once both a playlist and a connected service exist; it is cleared after that
     * one chance.
     */
    private boolean pendingRefresh;

    /**
     * -1 means not yet resolved; onCreate fills it from the app accent colour the first time.
     */
    int accentColor = -1;
    /**
     * ARGB white at alpha 0xDF (223 of 255) used until applyColors replaces it with the toolbar
     * theme's text colour.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyColors derives it
     * from textColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Created on the thread that builds the activity, so work posted to it from background
     * metadata callbacks runs on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; it supplies the layout used by every findViewById below.
        super.onCreate(savedInstanceState);

        // Set up the content view
        setToolbarTitle(R.string.Audio125870_activity_title);
        // The stub is filled with the music controls layout; with NO_ID the inflated root keeps
        // whatever id its own layout gives it, and a stub that yields nothing is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already held and wired only when found, so a layout
        // without a control simply lacks it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list is expected in the layout; a fixed-size list lets RecyclerView skip relayout
        // when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is resolved once; a later onCreate on the same instance keeps the
        // earlier value.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // These locals record whether a track info dialog was open or its data was still being
        // fetched when state was saved; either one changes the cache age passed to loadPlaylist.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; every key here must match the one written
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means a track info fetch was in progress; the
            // GET_TRACK_INFO dialog, when shown again, restarts the fetch from this field.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back at once, so the controls do not show an empty title
            // while the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start (no saved state) may auto-play the first track.
        pendingRefresh = savedInstanceState == null;

        // If the manager is not busy with this playlist, the activity decides now how to obtain
        // it; otherwise it waits for the manager's broadcast.
        if (!Audio125870_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio125870_track_types,
                    R.array.Audio125870_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 rather than a day's worth of milliseconds (24 × 60 × 60 × 1000 =
                // 86,400,000) when a track info dialog was open or being fetched.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L; // 24 hour
                loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the playlist directly from the four resource
                // arrays, applies the persisted shuffle and repeat modes, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio125870/playlist_584078_547329_125870";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio125870_track_files,
                        R.array.Audio125870_track_titles,
                        R.array.Audio125870_track_descriptions,
                        R.array.Audio125870_track_types);
                tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // First launch of this activity.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio125870_track_types,
                        R.array.Audio125870_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner is started now; if the menu is not built yet,
            // startRefreshAnimation leaves a flag that onCreateOptionsMenu honours.
            if (Audio125870_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display can be null, in which case displayRotation stays at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take its text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource; the base class decides how they are used.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached under the given key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager-driven playlist reacts on restart: an EXPANDED status triggers a fresh
        // expansion, a SAVED status triggers a load with a 24-hour maximum age, and any other
        // status leaves things as they are.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio125870_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current track are written to the activity
        // preferences each time the activity leaves the foreground.
        savePlaybackState();
        // Cleared here because a retained-instance handover happens after onPause; the flag is
        // therefore only true from that handover until the next onPause.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change before
        // delegating.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a fetch is pending, so onCreate can treat a non-null
        // restored item as a fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is captured only while the info dialog is up and its
        // view exists; otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with auto-create, which starts it if needed; bindingRequested
        // stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection loads this screen's cache index.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev547329.app584078.AudioCache.action.START", null, this, AudioCacheService.class);
            // Keeping bindService's result means cacheBound is false when the system refuses the
            // bind, and onStop then skips the unbind.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Create a filter to listen for broadcast events from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar in line with whatever audio service reference is held; before any
        // connection it is null and the bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio125870_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stops the pause blink before views are released so the timer does not keep toggling an
        // off-screen view.
        stopBlinking();
        // Unbinding happens only when a bind was issued, since unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if(serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next setTrackTitle and updateSeekBar look them
        // up again, and ends any pending progressUpdater chain, which checks seekBar first.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady, so a later menu build does not
        // restart it.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchTextColor) {
        // -1 means the swatch supplied no primary colour; then the controls keep their current
        // background and only the text colour is applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Expects the controls container to be a LinearLayout carrying this id.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio125870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the dimmer indicator colour, ONE_TRACK swaps in the repeat-one icon in full
        // text colour, and ALL_TRACKS shows the plain repeat icon in text colour.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the SRC_IN filter applied after the
                    // switch, so ALL_TRACKS ends up drawn in textColor.
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;

                default:
                    // Reached only for a mode without its own case; it draws the plain icon dimmed
                    // and returns so the common filter below is skipped.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle icon and dims it, while SHUFFLE keeps the current
        // drawable and only recolours it to full text colour.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = textColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every item carries the row position as its item id and the action type as its group id;
        // onContextItemSelected relies on both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track info entry is offered only when the row has an item; otherwise the
                // menu gets a generic header and just the sound and share entries.
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_TYPE, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when isNonPhoneDevice returns true, which happens
            // when there is no telephony manager or its phone type is anything but NONE.
            if (ringtoneMenuEnabled && isNonPhoneDevice()) {
                menu.add(RINGTONE_MENU_TYPE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_TYPE, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_TYPE, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_TYPE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist position, as set by onCreateTrackContextMenu, and
        // the group id carries the action type.
        int position = item.getItemId();
        // A -1 item id is never a row position, so such items go to the base class.
        if (position != -1) {
            String event = null;
            switch (item.getGroupId()) {
                case RINGTONE_MENU_TYPE:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access, the user is first sent to the system
                        // settings screen, and the sound is set when the activity gets the result.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_TO_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSetSound(REQUEST_WRITE_STORAGE_TO_SET_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case NOTIFICATION_MENU_TYPE:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_TO_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsAndSetSound(REQUEST_WRITE_STORAGE_TO_SET_NOTIFICATION_SOUND, position);
                        }
                        return true;
                    }
                    break;

                case ALARM_MENU_TYPE:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_TO_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsAndSetSound(REQUEST_WRITE_STORAGE_TO_SET_ALARM_SOUND, position);
                        }
                        return true;
                    }
                    break;

                case SHARE_MENU_TYPE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeItem already wraps its text in the listening_to string,
                                // so this fallback to the app name applies only if that formatted
                                // result is itself empty.
                                String message =describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                // A plain-text share intent; any app that handles ACTION_SEND with
                                // text/plain can receive it.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The menu is consumed only when a share intent was started; with an error
                        // toast the code falls through to the end, which also returns true.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case TRACK_INFO_MENU_TYPE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The item to look up is parked in pendingItem; showing GET_TRACK_INFO
                            // runs onPrepareDialog, which starts the fetch from that field.
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    break;

                // Play and resume both restart playback of the row through playTrack; any resume
                // position is left to the services.
                case CACHE_PLAY_MENU_TYPE:
                case CACHE_RESUME_MENU_TYPE:
                    playTrack(position);
                    event = getEventName();
                    break;

                case CACHE_DOWNLOAD_MENU_TYPE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded; others
                        // fall through without an event.
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument is the autoplay choice, true here and false
                                // in the no-play variant below.
                                cacheService.download(item2.uri, false, true);
                            } else {
                                // With no bound cache service, the request goes to
                                // AudioCacheService as an intent. AUTOPLAY here matches the third
                                // argument passed to download directly.
                                Intent intent = new Intent(
                                        "com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            event = getEventName();
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_NO_PLAY_MENU_TYPE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            // Unlike the autoplay variant, this returns straight away and records
                            // no event.
                            return true;
                        }
                    }
                    break;

                case CACHE_CANCEL_DOWNLOAD_MENU_TYPE:
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // with no connection the menu is still consumed but nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;

                case CACHE_RESTART_PLAYBACK_MENU_TYPE:
                    // If this row is the service's current track on this playlist, playback is
                    // paused at the start and the saved cache progress reset; otherwise only the
                    // cache progress is reset, and only when the cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean needPlaylistSave = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needPlaylistSave = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needPlaylistSave = true;
                        }
                        // Rows are redrawn only when something was reset, so their progress
                        // display refreshes.
                        if (needPlaylistSave) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                    break;

                case CACHE_REMOVE_FROM_CACHE_MENU_TYPE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case CACHE_STOP_MENU_TYPE:
                    if (audioService != null && playlist != null) {
                        // Stop is sent only when the row is the current track of the playlist the
                        // service is playing; otherwise nothing is sent, yet the menu is still
                        // consumed.
                        boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean canStop = isThisPlaylist && playlist.isCurrentIndex(position);
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case CACHE_PAUSE_MENU_TYPE:
                    if (audioService != null && playlist != null) {
                        // Same guard as stop: pause reaches the service only for the row that is
                        // currently playing this playlist.
                        boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean canPause = isThisPlaylist && playlist.isCurrentIndex(position);
                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Only the play and download cases set an event name.
            if (event != null) {
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the action bar with its icon when enabled; otherwise the item is
        // removed from the inflated menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; holding it lets
        // startRefreshAnimation put a spinner on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If playlist is being expanded, animate the refresh item.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items marked handled return true; the rest, including both shuffle choices, are also
        // passed to the base class.
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only with a playlist present; without one they
                // still set the service mode and preference but go on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Scroll and playback state are saved before the manager rebuilds the playlist
                // from the resource arrays.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // The message comes from getShareMessage, which prefers the service's now-playing
                // text over the playlist's current item.
                String message =getShareMessage();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default choice, so any mode without its own case checks the off item.
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unfinished metadata fetch is cancelled so its callback does not try to show a dialog
        // for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Only the reference is dropped; the service itself keeps running if it was started.
        audioService = null;
    }

    private void applyColors(int color) {
        // With -1 the text colour comes from the toolbar theme; if that theme attribute is absent,
        // textColor keeps its previous value, for example the initial 0xDFFFFFFF.
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // The indicator colour starts equal to the text colour and becomes the theme's inactive
        // variant of it when a toolbar theme exists.
        indicatorColor = textColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), textColor);
        }

        // Play, pause, previous, next and both time labels use the text colour; only the shuffle
        // and repeat indicators use the dimmer colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeTitle = (TextView) findViewById(R.id.time_current);
        if (timeTitle != null) {
            timeTitle.setTextColor(textColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
    }

    private String describeItem(AudioItem audioItem) {
        // With title "Intro", artist "Band" and empty album and year, the text becomes "Intro
        // (Band)"; with all three present they are joined by ", " inside the parentheses.
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean include = (artist != null && artist.length() > 0) ||
                        (album != null && album.length() > 0) ||
                        (year != null && year.length() > 0);
                if (include) {
                    title += " (";
                    boolean useSep = false;
                    if (artist != null && artist.length() > 0) {
                        title += artist;
                        useSep = true;
                    }
                    if (album != null && album.length() > 0) {
                        if (useSep) title += ", ";
                        title += album;
                        useSep = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (useSep) title += ", ";
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get a space and their uri appended so the shared text points at the
                // stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                message = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to string, even for a null item.
        return getString(R.string.listening_to, message);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Audio service connection and reference management
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be this app's ServiceBinder; its reference yields the
            // AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the current time blink straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the local instance,
                // so the current index and state shown come from the service; a non-matching one
                // is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh) {
                    // On a fresh launch (pendingRefresh is true only when there is no saved
                    // state), the first track starts as soon as the service is bound, unless the
                    // service is playing or paused on this playlist. The flag is cleared so a
                    // later rebind does not restart playback.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }

            // Icons are refreshed after the playlist may have been swapped.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Saves the bound cache service and tells it the file this screen's cache index is
            // kept in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.handleFileName("Audio125870_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending load is dropped because the service it was meant for is gone.
            pendingLoad = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Audio Service Control Callbacks
    ///////////////////////////////////////////////////////////////////////////


    private void playTrack(int trackIndex) {
        // Make sure the selected track index is set correctly in the playlist
        if (playlist != null) {
            // The index is set before the adapter is asked for the item, so a selection is
            // recorded even when it cannot be played yet.
            playlist.setCurrentIndex(trackIndex);
        }

        // Nothing can be played without an item at this index and a connected audio service.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter, an item at the index and an audio service reference, the method only
        // moves the playlist's current index.
        AudioItem audioItem = playlistAdapter != null
                ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Set the playlist into the audio service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Drop the cached title view so updateSeekBar() refreshes the title from the service.
            trackTitleView = null;
            // When the connection is gone, the play intent is also used to bind; the connection
            // callback then calls updateSeekBar, so it is not called here.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent while no service reference exists; the buttons then do nothing.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // Start/resume playing current track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause playback of selected track.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local pointer moves and the rows are redrawn so the highlight
                // follows.
                if (isPlayingThisPlaylist()) {
                    // Start playing the previous track.
                    Intent intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Update the playlist to point to the previous track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    // Start playing the next track.
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Update the playlist to point to the next track.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                // The shuffle button toggles between the two modes and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist matches this one, whatever its playback state, so a
        // paused or stopped service also counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Group ids that tell onContextItemSelected which action a row menu item stands for; they must
     * stay distinct from each other.
     */
    private static final int RINGTONE_MENU_TYPE        = 1;
    private static final int NOTIFICATION_MENU_TYPE    = 2;
    private static final int ALARM_MENU_TYPE           = 3;
    private static final int SHARE_MENU_TYPE           = 4;
    private static final int TRACK_INFO_MENU_TYPE      = 6;
    private static final int CACHE_DOWNLOAD_MENU_TYPE          = 11;
    private static final int CACHE_DOWNLOAD_NO_PLAY_MENU_TYPE  = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_MENU_TYPE   = 13;
    private static final int CACHE_PLAY_MENU_TYPE              = 14;
    private static final int CACHE_RESUME_MENU_TYPE            = 15;
    private static final int CACHE_PAUSE_MENU_TYPE             = 16;
    private static final int CACHE_STOP_MENU_TYPE              = 17;
    private static final int CACHE_RESTART_PLAYBACK_MENU_TYPE  = 18;
    private static final int CACHE_REMOVE_FROM_CACHE_MENU_TYPE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Storage permission request codes, also kept in pendingRequestCode; they live apart from the
     * menu group ids even where the numbers coincide.
     */
    private static final int REQUEST_WRITE_STORAGE_TO_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_TO_SET_ALARM_SOUND = 3;

    /**
     * One toast is reused so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;


    private void showToast(String msg) {
        // Null and empty messages are ignored; the toast is created empty once and then given each
        // message's text.
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file, passing the oldest age in milliseconds
        // it should accept; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent loadIntent = new Intent(
                "com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.LOAD",
                null, this,
                Audio125870_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME",
                "Audio125870_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Create an intent to expand the playlist in a service.
        Intent expandIntent = new Intent(
                "com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio125870_PlaylistManager.class);
        // The expander handed to the manager carries only the playlist's identity and modes; the
        // tracks come from the resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio125870/playlist_584078_547329_125870";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist travels through a static setter rather than the intent, so it must be set
        // before the service is started.
        Audio125870_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio125870_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio125870_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio125870_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio125870_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME",
                "Audio125870_playlist.json");
        // Asks the manager to save once expanded, which is why the EXPANDED broadcast handler does
        // not save again.
        expandIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The spinner stops when the EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Create an intent to save the playlist in a service.
        Intent saveIntent = new Intent(
                "com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.SAVE",
                null, this,
                Audio125870_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME",
                "Audio125870_playlist.json");
        // As with expansion, the playlist is handed over statically before the save service
        // starts.
        Audio125870_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as click and menu listener; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio125870));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row that savePlaybackState stored, defaulting to
            // the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as the audio connection callback; whichever of the two first runs
        // with both a playlist and a service consumes pendingRefresh.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean matchesServicePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }

    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no fully visible row the position is NO_POSITION, which is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // A ProgressBar used as the refresh item's action view acts as the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }
        // If the item is not yet known, the flag asks onCreateOptionsMenu to start the spinner
        // once it is.
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Toggles the current time view while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Before the time view has been looked up there is nothing to toggle, and blinkOn
            // stays as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        // The blink rate is decided by BlinkController.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only once the time view exists, and the view is then forced visible
        // so a blink that ended hidden does not leave it blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar reference is looked up only when missing, then the bar and time label go
        // back to zero.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both icons are drawn from the persisted modes rather than from the playlist.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file kept apart from getPreferences, which holds the scroll and
        // playback state.
        return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF; a stored name that is not a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // This fallback to the playlist, then the service, then OFF applies only when no
        // preferences object is returned.
        if (repeatMode == null) {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : audioService != null
                    ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null
                    ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen; choosing SEQUENTIAL only
        // sets the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its order differs from the local one;
            // when both are the same object it was just shuffled and is left alone.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null
                            ? !servicePlaylist.isSameOrder(playlist)
                            : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator.
        updateShuffleIcon(shuffleMode);

        // Record that the user has selected a new shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisting the mode is what makes getShuffleMode, the icon and the options menu
                // report it later.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The service gets the mode first so a track ending now follows it; then the local
        // playlist, icon and preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator.
        updateRepeatIcon(repeatMode);

        // Record that the user has selected a new repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button argument;
        // cancelling by back or outside touch goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String getShareMessage() {
        String message = "";
        // With a track in the service, the share text is its now-playing text (unless it is the
        // no_track placeholder) plus the uri for a remote item; otherwise the playlist's current
        // item is described.
        if (audioService != null && audioService.hasTrack()) {
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 &&
                    !name.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, name);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (message.length() > 0) message += " ";
                message += currentItem.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            message = describeItem(item);
        }
        // If nothing usable was found, the message names the app instead.
        if (message.length() == 0) {
            message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }
        return message;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, so another screen's playback shows the play
        // button here; exactly one of the two buttons is visible.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up again on every call, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, in the same units as getPosition, so
                    // progress maps straight onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference is null, as
                    // after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSeekPosition = audioService.getPosition();
                    String currentTimeText;
                    // -1 means no position is known yet, shown as 0:00.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        currentTimeText = TimeFormatter.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    // Starts the once-a-second progressUpdater chain, which keeps posting itself
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist;
                // progress set by code leaves it alone.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A bar for another playlist's playback, or with no service, is disabled so it
                // cannot seek.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the title view is missing, so the text still survives in
        // the saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private String getSoundTypeName(int ringtoneSoundType) {
        // Maps the three RingtoneManager types to display names; any other type throws, and the
        // callers here pass only those three.
        int strResId;
        switch (ringtoneSoundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneSoundType);
        }
        return getString(strResId);
    }

    private void setSoundForItem(int trackIndex, int ringtoneSoundType) {
        // Setting a sound needs mounted external storage; otherwise a message naming the sound
        // type is shown.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneSoundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNonPhoneDevice() &&
                            ringtoneSoundType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony cannot ring, so a ringtone is useless there.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy and registration are done by SetRingtoneService, which gets the
                    // item, the playlist's folder and the sound type; its result comes back as the
                    // RINGTONE_SET or ERROR broadcast.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM",
                            item);
                    serviceIntent.putExtra(
                            "com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra(
                            "com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneSoundType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneSoundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings is a special access the user grants; below that
        // it comes with the manifest and always counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isNonPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or its phone type is anything other than
        // PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 marks no request in flight; these two fields carry the chosen action and row across the
     * permission dialog and the settings screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void setSoundWithPermission(int createCode, int trackIndex) {
        // The request is recorded first, because the rationale dialog's positive button and
        // onRequestPermissionsResult both read it back.
        pendingRequestCode = createCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested once the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code becomes the permission request
                                        // code, so onRequestPermissionsResult knows which sound
                                        // type to set.
                                        ActivityCompat.requestPermissions(Audio125870.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        createCode);
            }
        } else {
            // Permission has already been granted
            switch (createCode) {
                // With the permission already held, the sound is set at once and the pending
                // request is cleared.
                case REQUEST_WRITE_STORAGE_TO_SET_RINGTONE:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_TO_SET_NOTIFICATION_SOUND:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_TO_SET_ALARM_SOUND:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_TO_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingTrackIndex, because permission results do not
                    // carry it.
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // After the settings screen, a granted write access resumes the recorded request through
        // the storage permission check; for example a ringtone for row 4 re-enters as
        // setSoundWithPermission(1, 4).
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Prepares a request to set device audio sound to a selected track on an api 23 or greater device.
    private void requestWriteSettingsAndSetSound(int createCode, int trackIndex) {
        pendingRequestCode = createCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app rather than
                                // a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The track info view is inflated when the SHOW_TRACK_INFO dialog is created, and its fields
     * are filled on each showing.
     */
    private View trackInfoView;
    /**
     * These fields are what the info dialog displays; all of them go into the saved instance state
     * so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is running or about to start; onPrepareDialog reads it to
     * start the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * The last stream url whose info query failed; volatile, so a write from any thread is seen by
     * the next hasNewHtml check.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private boolean hasNewHtml(String html) {
        // True when the url is non-null and is not the one that last failed, meaning a query is
        // worth trying.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String uri) {
        // Null or empty uris and an unbound cache service count as no file; otherwise the path the
        // cache service reports is checked on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service already holds this very playlist, no index search is needed; a
                // different playlist that does not match the new one leaves the service untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one it is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, a track playing at index 2 that sits at index 5 in the new list
                    // becomes current at 5; an index of -1 leaves the new list's index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO:
                // Managed dialogs are created once and reused until removed; this one keeps its
                // view in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so state saved
                                // afterwards does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // it again and runs onPrepareDialog afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showing, including the automatic reshow after recreation,
        // so the contents and any fetch are rebuilt from the fields each time.
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together, and only
                // when its value is non-empty; the same pattern repeats for album, year, stream
                // stats and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The saved scroll offset is restored only when there is a description.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream info unless their url already failed; a known-bad url
                // goes straight to the dialog with empty stream info.
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.Callback streamListener = new RemoteInfoTask.Callback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 keep the url, so it is not queried again.
                                switch (code) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = url;
                                        break;
                                }
                            }
                        };
                        // The running task is kept in metadataTask so cancelling the progress
                        // dialog or destroying the activity can cancel it.
                        RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                InfoListener tagListener = new InfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO);
                                    // An empty or missing tag title falls back to the playlist
                                    // title; missing tags leave artist, album and year empty.
                                    trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                            ? tags.title : item.title;
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the app assets, under the playlist folder when one
                // is set; for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything that is neither a live stream nor an asset has its tags read from its
                // uri.
                RemoteMetadataTask urlTask = new RemoteMetadataTask(tagListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Stream stats are shown only for real info; the shared empty instance is detected by
        // identity.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With song text the title becomes the item title, a blank line, then the song, for
            // example "Station", newline, newline, "Song"; without it the item title stays alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // Any non-zero online value counts as online.
            int resId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(resId) + newline;
            shoutcast += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream entries carry no tags, so artist, album and year are cleared and the description
        // comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Fetch state is cleared at once so a cancel arriving before the posted work runs finds no
        // task to cancel.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service results are received while the activity is started, but
            // neither changes anything here.
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is handed the new playlist only when it exists and has either no
            // playlist or one matching the current one, so another screen's playback is not
            // replaced; this also guarantees audioService is non-null wherever updateService is
            // used.
            boolean updateService = true;
            if ("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The persisted modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio125870_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList, so refreshList's auto-play check
                    // sees the service's playlist already updated.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist, now with current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist the time starts blinking, matching
                    // the connection callback.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio125870_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    // Same handover as after a load, except no save is requested here, because
                    // expandPlaylist asked the manager to save after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action gets past this test; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs the spinner stopped; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist's playback are ignored entirely, so this screen
            // only mirrors its own.
            String action = intent.getAction();

            // If the audio service is currently playing our playlist,
            // then update our UI to reflect any changes.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                // The broadcast must carry the STATE extra with a PlaybackState name, since
                // valueOf throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets the
                        // position display to zero.
                        if (audioService != null) {
                            setTrackTitle(
                                audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it is the no_track placeholder,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        // Entering Playing restarts the progress display, which then keeps ticking
                        // through progressUpdater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Refresh the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position moves the bar back to 0.
                    int position = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeText = TimeFormatter.format(position);
                    setCurrentTime(currentTimeText);
                }
            } else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder; while the service is
                // stopped and a real title is shown, a new text blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title.
                String message = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Has an empty onReceive, so anything it receives has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The chain ends once the service reference or the seek bar is gone; onStop nulls the
            // bar, so no tick runs past a stop.
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    // ProgressBar clamps a negative progress such as -1 to 0.
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                // The updater reposts itself 1000 ms ahead only while the service is playing, so
                // pausing or stopping ends the chain.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * All reads and writes go through this activity reference rather than the outer instance.
         */
        Audio125870 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = activity.playlist;
            boolean changed = false;
            if (tracks != null && activity.cacheService != null) {
                // Whether files on disk are checked and whether queued entries start downloading
                // come from the network settings.
                boolean verifyFiles = NetworkUtils.isCacheEnabled();
                boolean downloadQueued = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrent is used only together with playingThis, so a row counts as current
                    // only while the service plays this playlist.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A complete entry is marked incomplete unless verification is on
                                // and its file exists; with verification off, the condition holds
                                // for every complete entry.
                                if (cacheItem.complete && !(verifyFiles && activity.isCachedFileExisting(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading without
                                // autoplay, but only for cacheable items that are not live
                                // streams.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; in any other service
                            // state it is left unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the completion flags are corrected, by the same
                    // rule as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(verifyFiles && activity.isCachedFileExisting(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the UI thread only when the sync finished uncancelled and
            // changed at least one entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
