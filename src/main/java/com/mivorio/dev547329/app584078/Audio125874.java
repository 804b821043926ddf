/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, skip, seek, shuffle and repeat
 * choices to an AudioService, mostly by starting that service with action intents. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop unbinds
 * and unregisters them again. Playback state comes back two ways: AudioServiceReceiver broadcasts,
 * and a seek bar poll that runs once a second while the service plays. PlaylistManagerReceiver
 * swaps in playlists that Audio125874_PlaylistManager loaded or expanded in the background, and
 * per-track context menus set system sounds, share text, manage cached downloads or open a track
 * info dialog filled by background metadata tasks.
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

public class Audio125874 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether this screen can
     * navigate to its parent under the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Last real toolbar color from onToolbarSwatchReady; it is painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAccentColor, and it is passed to
     * AppUtils.getAppName when share text falls back to a generic line with the app name.
     */
    int defaultColor = -1;
    /**
     * Last text passed to setTrackTitle, even when the title view is missing. It is saved with the
     * instance, and it is compared against the no_track string to decide whether to blank the
     * title when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Slot the user picked (1 ringtone, 2 notification sound, 3 alarm) while a permission prompt
     * or the system write-settings screen is up. -1 means nothing is pending, and the prompt
     * handlers reset it to -1 when they finish or are cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position paired with pendingPermissionRequest, so the sound can still be set after
     * the permission round trip; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it decides whether
     * playTrack must bind first or can refresh the seek bar directly.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was already called. This keeps onStart and playTrack from binding
     * twice, and lets onStop unbind even when the connection callback never arrived.
     */
    private boolean bindRequested = false;
    /**
     * True only on a fresh launch with no saved state. Whichever of refreshPlaylistView or
     * onServiceConnected first sees both a playlist and a service may auto-play track 0, and it
     * then clears the flag.
     */
    private boolean pendingRefresh;

    /**
     * Takes bindService's return value in onStart and is set again when the connection arrives;
     * audioCacheService stays null until then.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * True when the track resources hold items that must be expanded (Playlist.isExpandable). It
     * keeps the refresh action, makes onStop save the playlist and makes onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on screen. It can be replaced by the service's own instance on connect, or by
     * the manager's current playlist after a load or expand, so no other code should keep an old
     * reference.
     */
    private Playlist playlist;

    /**
     * Whether the options menu keeps its refresh item; it is restored from saved state and
     * otherwise follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu finds a refresh item; while null, startRefreshIndicator can
     * only record the request in refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested before the refresh item existed; onCreateOptionsMenu applies it, and
     * it is saved so a rotation during expansion keeps the spinner.
     */
    private boolean refreshProgressPending;

    /**
     * Feature switches for the context menu entries and their handlers; they start true and no
     * code in this class assigns them again.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Both are created in onCreate; several methods call recyclerView.getAdapter without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept so showToast can reuse one Toast, replacing the visible text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Starts at a fixed color and is overwritten by applyThemeColors. It tints the transport
     * controls, the time and title texts, and the shuffle and repeat icons when their mode is on.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
     * from accentColor.
     */
    private int iconTint = -536870913;

    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Toggled on each blink tick; because it starts false, the first tick hides the current-time
     * text and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Runs the toggle below repeatedly while playback is paused, so the elapsed time flashes;
     * startBlinking and stopBlinking drive it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // A tick that runs before the time view was looked up does nothing, and
                // blinkVisible is left unchanged in that case.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;

    /**
     * Null until serviceConnection connects. onStop does not clear it, only onDestroy does, so it
     * can still point at the service after an unbind.
     */
    private AudioService audioService;

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Discarded when the cache service disconnects.
     */
    private AudioCacheStore pendingCacheTask;

    /**
     * Cancelled with interruption and dropped in onStop, so a sync never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Polls the service once a second while it plays. Each run copies getPosition into the seek
     * bar and the time text, then reposts itself; when isPlaying turns false the chain stops until
     * refreshSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report, so the text falls back to
                    // 0:00 instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting through the seek bar keeps the loop on the UI thread. Once
                        // onStop nulls the seekBar field, the next run skips everything and the
                        // loop ends.
                        seekBar.postDelayed(Audio125874.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connects this screen to the download cache. It unwraps the local binder to reach the
     * AudioCacheService object, then points it at this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to ServiceBinder only holds for a binder created in this same process; a
            // remote binder would throw ClassCastException here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.handleFileName("Audio125874_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the connection also discards pendingCacheTask; audioCacheService itself keeps
            // its last reference.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Off the UI thread, matches each track's cache record against the files on disk and the
     * player's state, then redraws the list if any record changed. The activity field must be set
     * before execute, because doInBackground uses it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio125874 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true when any cache record was changed; onPostExecute only redraws the list
            // in that case.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                boolean cacheKept = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); the isActivePlaylist checks below then keep any track
                    // here from being treated as the one playing.
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so onStop's cancel(true) ends the loop
                    // between tracks rather than after the whole list.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.complete) {
                                // A record marked complete is kept only when caching is enabled
                                // and the file still exists. Example: caching off with the file
                                // present gives keepItem false, so the record is reset to
                                // incomplete.
                                boolean keepItem = cacheKept && activity.isCachedFilePresent(uri);
                                if (!keepItem) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued tracks are started only when auto-download is on, and never
                            // for live streams or items that are not cacheable. The flags (false,
                            // false) are the same ones the plain download entry in the context
                            // menu uses.
                            if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isActivePlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's record is then overwritten with the live state:
                        // STREAMING or PLAYING while the service plays, PAUSED while paused, and
                        // left as it is otherwise.
                        if (isActivePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState status =
                                    activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(uri, status);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completeness check runs; play states in the
                    // records are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean keepItem = cacheKept && activity.isCachedFilePresent(uri);
                                    if (!keepItem) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to fit the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Nothing is redrawn after a cancel or when no record changed. Because changed rows
            // are not tracked, notifyDataSetChanged redraws every row.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the key "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio125874_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent screens come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Wires up the controls and the list, restores dialog and title state, then picks how the
     * playlist arrives: from Audio125874_PlaylistManager when the tracks include expandable items,
     * or built at once from resources otherwise. Colors are applied last, after all controls
     * exist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio125874_activity_title);

        // setInflatedId(NO_ID) leaves the id of the inflated layout's own root in place instead of
        // replacing it with the stub's id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Kept in fields so updatePlayPauseButtons can switch their visibility without another
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required: unlike the buttons it is used without a null check, here
        // and in later handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change the list view's own size, so it can
        // skip extra layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks defaultColor as not yet set.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfo = false;
        // Restores the track info dialog's text so onPrepareDialog can fill it again after
        // recreation. The local showingTrackInfo also turns true when a metadata fetch was in
        // progress.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the progress dialog was open while fetching; it counts as
            // showing, which changes the maximum age used for the load below.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Puts the last title back at once, without waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-play the first track; a recreated screen keeps whatever the
        // service is already doing.
        pendingRefresh = savedState == null;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is started here.
        if (!Audio125874_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasRemoteItems = Playlist.isExpandable(this,
                R.array.Audio125874_track_types, R.array.Audio125874_track_files);
            playlistExpandable = hasRemoteItems;
            if (hasRemoteItems) {
                refreshNeeded = true;
                // Maximum age is 86400000 ms (one day), or 0 when the track info dialog was open
                // or being fetched. Example: a fresh launch passes 86400000; a rotation with the
                // dialog up passes 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Without expandable items the playlist is built right away from the four parallel
                // resource arrays, using the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio125874/playlist_584078_547329_125874";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio125874_track_files, R.array.Audio125874_track_titles, R.array.Audio125874_track_descriptions, R.array.Audio125874_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags were already restored from the bundle; only a fresh
            // start recomputes them.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio125874_track_types, R.array.Audio125874_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion that is still running gets its spinner back. The menu may not exist
            // yet, in which case startRefreshIndicator only records the request.
            if (Audio125874_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints every control in the music bar. colorValue -1 means use the text color of the theme
     * named by the toolbar_theme attribute, and keep the current accentColor when that attribute
     * is unset. iconTint becomes the theme's inactive shade of accentColor, or accentColor itself
     * without a toolbar theme.
     */
    private void applyThemeColors(int colorValue) {
        int color = colorValue;
        if (color == -1) {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                Context context = ThemeUtils.resolveTheme(this, resourceId);
                color = ThemeUtils.getTextColor(context);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Default when no toolbar theme is set, so active and inactive icons then share one color.
        iconTint = accentColor;
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            Context context = ThemeUtils.resolveTheme(this, resourceId);
            iconTint = ThemeUtils.getInactiveColor(context, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Receives colors taken from the toolbar. A color of -1 keeps the bar's current background,
     * while textColor is always passed on, where -1 again means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Asks Audio125874_PlaylistManager to read the saved playlist JSON. The answer arrives later
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent1 = new Intent("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.action.LOAD", null, this, Audio125874_PlaylistManager.class);
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125874_playlist.json");
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent1);
    }

    /**
     * Stores a playlist with this screen's id, modes and class name as the manager's current
     * playlist, then asks the manager to expand it from the resource arrays and save the result.
     * PLAYLIST_EXPANDED brings it back; the spinner started here stops on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent1 = new Intent("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio125874_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio125874/playlist_584078_547329_125874";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio125874_PlaylistManager.setCurrentPlaylist(builder.build());

        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125874_track_files);
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125874_track_titles);
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125874_track_descriptions);
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125874_track_types);
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125874_playlist.json");
        intent1.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent1);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row and, on a fresh launch, may start track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio125874);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState on every pause and before a refresh; the
            // default 0 is the top of the list.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Auto-play rule: start track 0 only if the service is stopped, or paused on a different
        // playlist. Example: service paused on this same playlist, so nothing starts and the
        // user's pause is kept. The flag is cleared either way.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * The saved preference wins, and valueOf throws IllegalArgumentException if the stored name is
     * not a constant. The playlist, service and SEQUENTIAL fallbacks only apply when
     * getAppPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode :
                audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * A named preferences file for PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, which is
     * keyed by the activity class and holds the scroll and track state, it is reachable by name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * on disk before a refresh starts.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From Android 6.0 (API 23), changing system sounds needs the user-granted WRITE_SETTINGS
     * access; earlier versions grant it at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone service.
     * The ringtone entry is hidden and refused on such devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a spinner when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can apply it once the item is created.
     */
    private void startRefreshIndicator() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        }
        refreshProgressPending = pending;
    }

    /**
     * Removes the spinner, if the menu exists, and drops any deferred request.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The time view is forced back to VISIBLE because stopping can leave it hidden partway through
     * a blink; nothing happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the time text back to zero after playback stops; the bar is looked up again
     * because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A null or empty URI, or an unbound cache service, counts as not present; otherwise the file
     * at the path the cache service gives for the URI must exist.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Moves the service onto the given playlist, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.reset() runs first whenever the service has a playlist. If the service's list
        // equals the screen's, only the playback state is copied over; if it differs and does not
        // match newPlaylist, the method returns and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.reset();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // actually plays. Otherwise the current item is found in newPlaylist with
                    // indexOf, then by URI. Example: the playing track moved from position 2 to 5
                    // in the new list, so indexOf gives 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex goes back to 0 each time the service is handed a playlist, as at every
            // other setPlaylist call in this class.
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Buttons reach the service through action intents. Prev and next only talk to the service
     * when it is on this playlist; otherwise they move the playlist's cursor and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and its current index, or 0 without a
                // playlist. PLAYER_TYPE 0 is the same value onStart binds with.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, and each step shows a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Share is pinned to the toolbar when enabled. Refresh is kept only when refreshNeeded is set,
     * and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshIndicator();
            }
        } else {
            // Clearing the item keeps startRefreshIndicator from setting a spinner on a removed
            // menu entry.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entry that matches the saved mode. For repeat,
     * repeat_mode_off is the default for OFF and for any unexpected value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int targetId =
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(targetId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(targetId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode both to the screen's playlist and to the service's, which may be the same
     * object after onServiceConnected. The service's list is shuffled only when it is not already
     * in the same order as the screen's, so a shared list is not shuffled twice. The mode is
     * saved, and a null or empty str skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.isSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than through its
     * playlist; then it goes to the screen's playlist, the icon and the saved preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * True only when a bound service's playlist matches the screen's. Many controls only talk to
     * the service under this condition, and service broadcasts are ignored without it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Context entries carry the row position as the item id and the action as the group id: 6
     * info, 1 to 3 sound slots, 4 share, 11 to 19 download and playback actions. When a group's
     * feature switch is off, the handler returns true without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int action = menuItem.getGroupId();
            if (action == 6) {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.source.isLiveStream();
                        // pendingItem is what onPrepareDialog reads to start the metadata fetch
                        // once the progress dialog is shown.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            if (action == 1) {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. After it is granted,
                    // onActivityResult continues with the storage permission step.
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
            } else if (action == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
            } else if (action == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
            } else if (action == 4) {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                String color = AppUtils.getAppName(this, defaultColor);
                                text = getString(R.string.listening_to, color);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } else {
                switch (action) {
                    // 11 and 12 both download a cacheable, non-live track, with autoplay true or
                    // false. Without a bound cache service the request goes to AudioCacheService
                    // as a DOWNLOAD intent, and its AUTOPLAY extra matches the third argument of
                    // the direct call.
                    case 11: {
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        return true;
                    }
                    case 12: {
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    // 13 cancels a running download, and only with a bound cache service.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    // 14 and 15 both play the chosen row.
                    case 14:
                    case 15: {
                        playTrack(trackIndex);

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                    // 16 pauses and 17 stops, but only when the chosen row is the track the
                    // service is on; autoplay is turned off first.
                    case 16: {
                        if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 17: {
                        if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    // 18 rewinds to 0. It seeks the player when this row is its current track, and
                    // resets the cache record's saved progress whenever the cache service is
                    // bound; the rows are redrawn only if something changed.
                    case 18: {
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            boolean playing = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    // 19 deletes the cached file, either directly or through a DELETE intent when
                    // the cache service is not bound.
                    case 19: {
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(item.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * success decides whether the base class also handles the item. The shuffle entries leave it
     * false, so they reach super.onOptionsItemSelected after changing the mode, and the repeat
     * entries do nothing without a playlist before passing the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // Share text prefers the service's now-playing text, plus the URI for remote items;
            // then the playlist's current item; then a generic line with the app name. Example:
            // title "Song" on remote uri u gives the listening_to text for "Song", a space, then
            // u.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        String uri = item1.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
                if (text.length() == 0) {
                    String color = AppUtils.getAppName(this, defaultColor);
                    text = getString(R.string.listening_to, color);
                }

                {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                }
                success = true;
                break;
            case R.id.refresh:

                // The scroll row is saved before expanding, so refreshPlaylistView can restore it
                // on the new list.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            default:
                break;
        }
        if (!success) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter; a null item, from
     * a missing adapter or a bad index, stops before the service is touched. Nothing plays without
     * a service. When the service is not bound, the same play intent is used to bind, and
     * onServiceConnected refreshes the bar later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // A null title view makes refreshSeekBar pull fresh now-playing text for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, and onActivityResult resumes from the pending fields. The negative button (-2), any
     * other button and cancelling all clear the pending request.
     */
    private void requestWriteSettings(int target, int trackIndex) {
        pendingPermissionRequest = target;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Last gate before setting a sound: WRITE_EXTERNAL_STORAGE. If granted, slots 1, 2 and 3 map
     * to RingtoneManager types 1, 2 and 4 and the sound is set now. Otherwise it asks, first
     * showing a rationale if the system suggests one, and uses the slot as the request code.
     */
    private void requestStorageThenSet(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = index;
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final String[] permissions = {permissionName};
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The slot comes back out of pendingPermissionRequest, which still
                                // holds requestType while the dialog is up.
                                ActivityCompat.requestPermissions(Audio125874.this, permissions, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here, so onRequestPermissionsResult can use
            // pendingTrackIndex when the answer arrives.
            ActivityCompat.requestPermissions(this, permissions, requestType);
            return;
        }

        switch (requestType) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value: -1 for positive,
     * -2 for negative.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 mirror the sound slots; a denial or an empty result only clears
            // the pending fields below.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps RingtoneManager type codes (1 ringtone, 2 notification, 4 alarm) to the label used in
     * error toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;
            case 2:
                messageId = R.string.notification_sound;
                break;
            case 4:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu, giving each entry the row position as its id and the action
        // as its group, the same encoding onContextItemSelected decodes. An invalid position adds
        // nothing.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, android.view.Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with phone service, the same test
        // setAsRingtone applies again.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, android.view.Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, android.view.Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, android.view.Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, android.view.Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone service for the ringtone type. Each failure shows a toast and stops; otherwise the
     * item, the playlist folder and the type are handed to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Forms "title (artist, album, year)" from the parts that are present, appends the URI for
     * remote items, or uses the URI when there is no title, and wraps the result in listening_to.
     * Example: title "T", album "B", empty artist and year gives "T (B)". A null item gives
     * listening_to with an empty title.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem == null) {
            return getString(R.string.listening_to, title);
        }
        title = audioItem.title;
        if (title != null && title.length() > 0) {
            String detailsText;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                detailsText = title + " (";
                if (hasArtist) {
                    detailsText += artist;
                    if (hasAlbum) {
                        detailsText += ", " + album;
                    }
                    if (hasYear) {
                        detailsText += ", " + year;
                    }
                } else if (hasAlbum) {
                    detailsText += album;
                    if (hasYear) {
                        detailsText += ", " + year;
                    }
                } else if (hasYear) {
                    detailsText += year;
                }
                detailsText += ")";
            } else {
                detailsText = title;
            }

            if (audioItem.isRemote()) {
                String uri = audioItem.uri;
                if (detailsText.length() > 0) {
                    detailsText += " ";
                }
                detailsText += uri;
            }
            title = detailsText;
        } else {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
                title = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected void onActivityResult(int requestType, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. The code checks
        // canWriteSettings again instead of using resultCode, then resumes the storage step with
        // the saved slot and track.
        if (requestType == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestType, resultCode, data);
    }

    /**
     * Binds the player unless a bind is already in progress, binds the cache service, registers
     * the three receivers if absent, then refreshes the seek bar. Binding is asynchronous, so that
     * refresh usually finds no service yet, and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound as well; its connection loads this screen's cache index.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this, AudioCacheService.class);
            // Taking bindService's result means a bind that failed is tried again on the next
            // start.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is paired with an unregisterReceiver in onStop; the null checks keep one
        // from being registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        refreshSeekBar();
    }

    /**
     * Re-syncs the whole control bar from the service. It looks the bar up again because onStop
     * clears it, and disables the bar unless the service is on this playlist. Otherwise it sets
     * max to the duration, fills position and time texts and the title if none is shown, starts
     * the poll while playing, installs the drag listener and switches play and pause.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Returning early leaves the play and pause buttons as they were.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            String titleText;
            if (trackTitleView == null) {
                titleText = audioService.getNowPlayingText();
                setTrackTitle(titleText);
            }

            String currentTimeText;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTimeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            String totalTimeText;
            // A duration of -1 shows as 0:00 in the total time text.
            duration = audioService.getDuration();
            if (duration != -1) {
                totalTimeText = TimeFormatter.format(duration);
            } else {
                totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags (fromUser true) act here, and they seek only when the service is
                // on this playlist; setProgress calls from code also reach this method but are
                // ignored.
                if (b && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(i);
                    }
                    String positionText = TimeFormatter.format(i);
                    setCurrentTimeText(positionText);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the instance.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this screen's playlist is playing; while another playlist plays,
        // Play is shown here.
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the ad container again once the base class reports a delayed load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when returning from stopped. EXPANDED status
        // re-runs the expansion, SAVED reloads the file with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio125874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row and playback cursor are saved on every pause, not only when the screen goes
        // away.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The dialog's scroll offset is read live from its
        // view, so a rotation restores where the user had scrolled.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        // The cache sync is cancelled, both services are unbound and all three receivers are
        // unregistered. Nulling seekBar and trackTitleView makes the next start look them up again
        // and ends the progress loop.
        if (playlistExpandable && !Audio125874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Hands the playlist over through the manager's static current-playlist slot, then starts
     * SAVE. PlaylistManagerReceiver receives PLAYLIST_SAVED without acting on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.action.SAVE", null, this, Audio125874_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125874_playlist.json");
        Audio125874_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running metadata fetch and drops the pending item and the service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Binding to the playback service adopts the service's playlist when it holds the same tracks,
     * so both sides share one object and its current index. A service with an empty or missing
     * playlist is given this screen's playlist instead. On a fresh start (pendingRefresh), the
     * first track is played at most once, only when the service is stopped or paused on another
     * playlist, and the flag is cleared so later reconnects do not restart playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a local one, so the service object is used directly instead of through
            // messages.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            // A service that is already paused makes the time text flash at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist makes the service take this screen's
                // playlist instead.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // The icons follow the saved preferences, which getShuffleMode and getRepeatMode read
            // before any fallback.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any other
     * value reset the shuffle drawable and use the inactive iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end up tinted with
     * accentColor, while OFF and any other value use iconTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog branch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the track info dialog should be visible; OK and cancel clear it, and it is saved
     * so a rotation brings the dialog back.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * The running fetch, if any; the progress dialog's cancel listener cancels it, and success or
     * failure clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of a live stream whose info fetch failed with code -1 or -3, so hasNewHtml will not
     * fetch it again. It is volatile so a write from another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and refilled by onPrepareDialog before each showing.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog; they are saved and restored with the instance so the dialog
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Runs before each showing. For the info dialog it copies the trackInfo fields into the
     * inflated view. For the progress dialog it starts the fetch for pendingItem: live streams
     * query stream info unless their URL failed before, assets read tags from the packaged file,
     * other items read tags from their URI.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog dialog) {
        super.onPrepareDialog(type, dialog);

        if (type == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackTitle;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitle = trackInfoTitle;
                } else {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                textView.setText(trackTitle);
            }

            // Each optional section, made of a heading, a divider line and a text, shows only when
            // its value is non-empty and is GONE otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // before layout would be clamped to the top.
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (type == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // With nothing to fetch, the dialog is removed on a later pass of the message loop
            // instead of while it is still being prepared.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            if (item.source.isLiveStream()) {
                // A URL that failed before is not retried; the dialog shows the item with empty
                // stream info instead.
                if (hasNewHtml(item.uri)) {
                    pendingItem = item;
                    RemoteInfoTask shoutcastTask = new RemoteInfoTask(new RemoteInfoTask.Callback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only error codes -1 and -3 mark the URL as bad; other failures allow
                            // a new attempt next time.
                            if (code == -1 || code == -3) {
                                lastBadHtml = url;
                            }
                        }
                    });
                    metadataTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }
            pendingItem = item;

            InfoListener listener = new InfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    // Without tags the item's title is shown and the other fields stay empty.
                    final String title = info != null ? info.title : null;
                    final String album = info != null ? info.album : "";
                    final String artist = info != null ? info.artist : "";
                    final String year = info != null ? info.year : "";
                    // Cleared before the UI post, so a cancel of the progress dialog after this
                    // point finds no task to cancel.
                    metadataTask = null;
                    pendingItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // An empty or missing tag title falls back to the playlist item's
                                // title; the description always comes from the item.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };

            // Assets are opened relative to the playlist folder when one is set. Example: folder
            // "f" and uri "a.mp3" give "f/a.mp3".
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                metadataTask = assetTask;
                try {
                    String fileName = item.uri;
                    String folderName = playlist.folder;
                    String filePath = fileName;
                    if (folderName != null && !"".equals(folderName)) {
                        filePath = folderName + "/" + fileName;
                    }
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Any item that is neither an asset nor a live stream has its tags read from its URI.
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Each dialog is created once per id, and onPrepareDialog refreshes its content. The info view
     * is kept in trackInfoView for that, and closing it either way clears showingTrackInfo, so it
     * is not reopened after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int type) {
        if (type == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, okListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
        } else if (type == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next request builds a
            // fresh one; with no task running, the cancel only dismisses it.
            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return gettingTrackInfoDialog;
        }
        return super.onCreateDialog(type);
    }

    /**
     * True for any non-null URL other than the last one that failed.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With real stream info, the title becomes the item title, a blank line and the current song,
     * and the info text lists online status, current and unique listeners, peak, max and bitrate
     * on separate lines. The empty marker, compared by identity, leaves only the item title.
     * Artist, album and year are always cleared.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String LF = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + LF + LF + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(LF)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(LF)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(LF)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(LF)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the UI thread swaps the progress dialog for the info
     * dialog built from the stream info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the one shared Toast gets the new text.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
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
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the saved modes, hand it to the service and refresh the list. Only LOADED
     * saves it again and re-syncs the seek bar and blinking, and only EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist is replaced: the new list is pushed
                // here only when a service exists and holds either no playlist or one matching the
                // old screen list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio125874_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio125874_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
                return;
            }
            // SAVED needs no action. ERROR reads the status extra, and only ERROR_EXPANDING stops
            // the spinner; a status name that is not a PlaylistStatus constant makes valueOf
            // throw.
            if (!"com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev547329.app584078.Audio125874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            return;
                        default:
                            return;
                    }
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
     * Ignores every player broadcast while the service is on another playlist. STATE_CHANGED
     * drives buttons, blinking and the seek bar per state, then redraws the rows. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the bar to 0 and already shows Pause before the audio
                    // actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On Stopped the title is blanked unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs through refreshSeekBar, which also restarts the one-second
                    // poll.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Text that arrives while stopped is blanked, keeping the stopped title empty
                    // unless it already reads no_track; empty or missing text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is in the filter but is passed over here; only ERROR with a message
            // changes the title.
            if (!"com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
