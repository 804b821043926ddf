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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control bar and receives row taps and context
 * menu creation from PlaylistAdapter, so every playback command starts in one of these callbacks.
 */
public class Audio125879
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so one helper is shared by all instances of this activity; it is created once in the
     * static block and only consulted by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = null;

    static {
        navigationHelper = new MivorioActivity.NavigationHelper();
    }

    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioCacheStore metadataFetcher;
    private PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the visibility the next blink tick applies, so the current time text shows and hides
     * on alternate ticks while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so it posts to the main thread; background task
     * callbacks use it to run their dialog and field updates there.
     */
    private final Handler handler = new Handler();
    /**
     * Only this class can change these four context menu flags, and no code here assigns them
     * after construction, so all of those menu entries are offered; ringtone still also needs
     * telephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist is kept by the playlist manager service (load, expand, save) rather
     * than built directly from resource arrays; it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate runs without saved state, and cleared by whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and a bound service, so the
     * first track is set up once per fresh start.
     */
    private boolean needsInitialLoad;
    /**
     * The refresh action item exists only after onCreateOptionsMenu runs and needRefreshAction is
     * true; refreshSpinning records a spinner request made before that item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both tint colors are replaced by applyThemeColors at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The value -1 marks an unset color; onCreate swaps it for the theme accent color, which is
     * then passed to AppUtils.getAppName for share text.
     */
    int defaultColor = -1;
    /**
     * Remembers which tone action (1 ringtone, 2 notification, 3 alarm) and which track row were
     * asked for while the write settings screen or the storage permission prompt is pending; -1 in
     * both means nothing pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * The track info dialog contents are kept in fields and written to the saved state, so the
     * dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while track info for this item is being fetched; it is stored as a Parcelable in
     * onSaveInstanceState and cleared when a fetch ends or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running track info task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the uri of the last live stream whose status request failed with code -1 or -3;
     * isNewStatus compares against it so that stream is not asked again, and it is saved under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Reconciles the displayed playlist with the one the player service holds as soon as the
     * binding is live.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef refers to an AudioService; any
            // other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed before the lists are reconciled, so it reflects the
            // service's position at once; a paused service also starts the time text blinking.
            updateSeekBar();
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                // Three cases follow: the service already plays this list (adopt its copy), the
                // service has no list or an empty one (hand it this list), or it plays a different
                // list (leave both alone).
                Playlist currentList = audioService.getPlaylist();
                if(currentList != null && currentList.size() != 0) {
                    // Same displayed playlist as the one the service is running,
                    // so reuse the service's copy
                    if(playlist.matches(currentList)) {
                        // After this both the activity and the service refer to the same Playlist
                        // object, so index changes made through either are seen by the other.
                        playlist = currentList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(currentList);
                    }
                } else {
                    // startIndex 0 and autoplay off are the same pair set every time this activity
                    // hands a list to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A fresh start that waited for the service plays the first track, once only,
                // unless this same list is already playing or paused.
                if(needsInitialLoad) {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    // Because && binds tighter than ||, this reads as stopped, or paused on a
                    // different list; for example a service paused on this very list is left
                    // paused, while one paused on another list starts track 0 here.
                    if(audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not a track was started, so a later reconnect does not
                    // start playback again.
                    needsInitialLoad = false;
                }
            }
            updateModeIcons();
        }
    };

    /**
     * Binds the cache service so download, cancel, delete and progress calls can go to it directly
     * instead of through start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataFetcher = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Gives the cache service the name of the data file this activity's cache entries are
            // kept in.
            audioCacheService.handleFileName("Audio125879_cache.dat");
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    private boolean cacheBindRequested;

    private String statusText;


    /**
     * Polls the service for the playback position once a second and mirrors it in the seek bar and
     * current time text; it reposts itself only while the service reports playing, so a pause or
     * stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null)
                return;

            if(seekBar == null)
                return;

            do {
                int timeOffset = audioService.getPosition();
                // A position of -1 is shown as 0:00 in the time text.
                if(timeOffset != -1) {
                    seekBar.setProgress(timeOffset);
                    setCurrentTime(TimeFormatter.format(timeOffset));
                }
                else
                {
                    seekBar.setProgress(timeOffset);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            } while (false);

        }
    };

    /**
     * Toggles the current time text on each tick of the BlinkController; startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other position plays
     * that row through playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row position;
     * onContextItemSelected reads the group to pick the action and uses the item id as the track
     * index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row resolves to an item; without
                // one the menu gets a generic header but still lists the tone and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio; notification and alarm sounds
            // do not.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio125879_activity_title);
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
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Asks the shared navigation helper whether the parent screen can be reached for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {

        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Request 50 comes back from the system write settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the permission is checked again
     * instead, and if granted the pending tone request goes on to the storage permission step,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if(canWriteSettings()) {
                    // The write settings permission was granted; go on with the
                    // storage permission
                    if(pendingRequestType != -1 && pendingRequestIndex != -1)
                        checkStoragePermissionThenSet(pendingRequestType, pendingRequestIndex);
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; the do-while(false) only gives a break for a null view.
     */
    @Override
    public void onClick(View v) {
        do {
            if(v == null)
                break;

            switch(v.getId()) {
                case R.id.play:
                    // Play hands the displayed list to the service and starts it at the list's
                    // current index, or 0 when there is no playlist, with player type 0.
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", playlist!=null?playlist.getCurrentIndex():0).putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0));
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this list, previous and next are sent to the
                    // service; otherwise they only move the list's current index and redraw the
                    // rows, without starting playback.
                    if(isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if(playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle flips between the two modes; the new mode is persisted and announced
                    // by toast in setShuffleMode.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                    // step saved to preferences and announced by toast.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch(repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            } // switch
        }
        while(false);
    } // onClick

    /**
     * The item id is the row position placed there by onCreateTrackContextMenu; -1 marks entries
     * not built with a position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int INVALID_POSITION = -1;
        int p = item.getItemId();
        if (p == INVALID_POSITION) {

            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Tone actions 1 to 3 go through the permission chain. For example choosing alarm
            // sound on row 5 on a device at API 23 or higher without write settings access calls
            // requestWriteSettingsPermission(3, 5); after the settings screen returns,
            // onActivityResult calls checkStoragePermissionThenSet(3, 5), which ends in
            // setAsRingtone(5, 4).
            case 1 /*MENU_AUDIO_ITEM_RINGTONE*/:
                if (ringtoneAllowed) {
                    if(canWriteSettings()) {
                        checkStoragePermissionThenSet(1, p);
                    } else {
                        requestWriteSettingsPermission(1, p);
                    }
                }
                break;

            case 2 /*MENU_AUDIO_ITEM_NOTIFICATION*/:
                if (notificationAllowed) {
                    if(canWriteSettings()) {
                        checkStoragePermissionThenSet(2, p);
                    }
                    else {
                        requestWriteSettingsPermission(2, p);
                    }
                }
                break;

            case 3 /*MENU_AUDIO_ITEM_ALARM*/:
                if (alarmAllowed) {
                    if(canWriteSettings()) {
                        checkStoragePermissionThenSet(3, p);
                    }
                    else {
                        requestWriteSettingsPermission(3, p);
                    }
                }
                break;

            // Share sends the row's description as plain text through the system chooser flow of
            // ACTION_SEND.
            case 4 /*MENU_AUDIO_ITEM_SHARE*/:
                if (shareContextEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(p);
                        if (audioItem != null) {
                            String status = buildNowPlayingText(audioItem);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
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

            // Remembers the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for dialog 3, which reads pendingItem.
            case 6 /*MENU_AUDIO_ITEM_TRACK_INFO*/:
                if(playlist != null) {
                    audioItem = playlist.getItem(p);
                    if(audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 download the row to the cache, with and without autoplay; items
            // that are not cacheable and live streams are skipped. The third download argument
            // matches the AUTOPLAY extra sent when the cache service is not bound and must be
            // started by intent.
            case 11:
                do {
                    if(playlist != null) {
                        audioItem = playlist.getItem(p);
                        if(audioItem == null)
                            break;

                        if(!audioItem.isCacheable())
                            break;

                        if(audioItem.source.isLiveStream())
                            break;

                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                } while(false);
                break;

            case 12:
                do {
                    if(playlist != null) {
                        audioItem = playlist.getItem(p);
                        if(audioItem == null)
                            break;

                        if(!audioItem.isCacheable())
                            break;

                        if(audioItem.source.isLiveStream())
                            break;

                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                } while(false);
                break;

            // Cancelling a download only happens while the cache service is bound; there is no
            // intent path for it.
            case 13:
                do {
                    if(playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(p);
                        if(audioItem == null)
                            break;

                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                } while(false);
                break;

            // Groups 14 and 15 both play the row.
            case 14:    // Play
            case 15:
                playTrackAt(p);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Stop is sent only when the row is the current index of the list the service is
            // playing; stopping from any other row does nothing.
            case 17:    // Stop
                do {
                    if(audioService != null && playlist != null) {
                        boolean stop = false;
                        Playlist currentList = audioService.getPlaylist();
                        // Only when this list is the one playing
                        if(playlist.matches(currentList)) {
                            stop = playlist.isCurrentIndex(p);
                        }
                        if(stop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                } while(false);
                break;

            // For the current row of the playing list, the service seeks to 0 and the stored cache
            // progress is cleared; for any other row only the stored cache progress is cleared,
            // which needs the cache service. Rows are redrawn when either happened.
            case 18:    // Reset position
                do {
                    if(audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean reload = false;
                        Playlist currentList = audioService.getPlaylist();
                        // Only when this list is the one playing
                        if(playlist.matches(currentList)) {
                            reset = playlist.isCurrentIndex(p);
                        }
                        if(reset) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if(audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(p), 0);

                            reload = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(p), 0);

                            reload = true;
                        }

                        if(reload) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } while(false);
                break;

            // Pause follows the same rule as stop: only the current row of the playing list pauses
            // the service.
            case 16:    // Pause
                do {
                    if(audioService != null && playlist != null) {
                        boolean pause = false;
                        Playlist currentList = audioService.getPlaylist();
                        // Only when this list is the one playing
                        if(playlist.matches(currentList)) {
                            pause = playlist.isCurrentIndex(p);
                        }
                        if(pause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                } while(false);
                break;

            // Deletion goes to the bound cache service, or through a DELETE start intent when it
            // is not bound.
            case 19:    // Delete
                do {
                    if(playlist != null) {
                        audioItem = playlist.getItem(p);
                        if(audioItem == null)
                            break;

                        if(audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                } while(false);
                break;

            // Unknown groups are passed on without consuming the selection; every handled group
            // returns true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the control bar and list first, then restores dialog and menu state, then obtains the
     * playlist (built now, or requested from the playlist manager), and finally loads the ad,
     * records the rotation and tints the controls.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio125879_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated layout's own id,
        // which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseVisibility switches
        // them often; the other buttons only need a listener.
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
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }

        // True when the track info dialog was open or its fetch was pending; either way the
        // playlist load below asks for a max age of 0.
        boolean gettingTrackInfo = false;
        if(state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Restoring the title text brings back the last now playing line before the service
            // reconnects.
            statusText = state.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running is remembered and restarted by onCreateOptionsMenu once
            // the refresh item exists.
            boolean spinnerRunnning = state.getBoolean("StartProgressWhenActionReady");
            refreshSpinning = spinnerRunnning;
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Without saved instance state, the first track gets set up once the playlist is ready
        this.needsInitialLoad = state == null;
        // When the manager is not already loading, decide how to get the list; otherwise its
        // result will arrive as a broadcast to PlaylistManagerReceiver.
        if(!Audio125879_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio125879_track_types, R.array.Audio125879_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) in the normal case, and 0
                // when track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Nothing to expand, so build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio125879/playlist_584078_547329_125879";
                expander =
                    expander.withResources(
                        this,
                        R.array.Audio125879_track_files,
                        R.array.Audio125879_track_titles,
                        R.array.Audio125879_track_descriptions,
                        R.array.Audio125879_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // While the manager is already busy, a fresh start still needs the expandable flag to
            // decide whether the refresh action appears.
            if(state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio125879_track_types, R.array.Audio125879_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshSpinner only records the request here, since the options menu does not
            // exist yet during onCreate.
            if(Audio125879_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an Ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        int themeColor = -1;
        applyThemeColors(themeColor);
    }

    /**
     * Dialog 2 shows the track info filled in by onPrepareDialog, and dismissing it clears
     * showingTrackInfo. Dialog 3 is the waiting dialog; cancelling it stops the running fetch and
     * removes the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dlg = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // Track info progress
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progDlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * Inflates the options menu, keeps or drops the share and refresh items by their flags, and
     * starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here; leaving it null makes later spinner requests wait in
        // refreshSpinning.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again in the same layout when the base activity asks for a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels any track info fetch so its callback does not post dialog changes for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Share builds text from the service's now playing text when the service has a track, leaving
     * out the no_track placeholder and adding the uri of a remote item; for example a remote item
     * titled Song gives the listening_to text for Song followed by a space and its uri. Without a
     * service track it uses the displayed list's current item, and with nothing at all the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the selection is also passed to the
            // superclass after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the selection falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // This action always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Refresh saves the scroll position first so refreshAdapter can scroll back to it
            // after the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        } // switch
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);

            return superResult;
        }

        return true;
    }

    /**
     * The list scroll position, playback state and current index are written on every pause, so
     * refreshAdapter can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the first fully visible list item so the list can be
        // scrolled back to it later
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills the shown dialogs from fields. For dialog 2 every optional field hides its heading,
     * divider and text when empty; for dialog 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: // Track info
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string
                        // instead of hiding the row.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?trackInfoTitle:getString(R.string.track_has_no_title));
                    }
                    View text = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(text != null) text.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(text != null) text.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    text = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(text != null) text.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(text != null) text.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    text = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(text != null) text.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(text != null) text.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    text = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(text != null) text.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(text != null) text.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    text = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(text != null) text.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Set scroll position
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        if(text != null) text.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    return;
                }
                break;

            // Live streams get a status request through RemoteInfoTask; other items get their tags
            // read, from the asset file when the item is an asset and by uri otherwise. Each
            // callback clears pendingTask and pendingItem and posts the dialog switch from 3 to 2
            // to the main thread.
            case 3: { // Track info progress
                final AudioItem item = pendingItem;
                if(item != null) {
                    if(item.source.isLiveStream()) {
                        // lastBadHtml holds the last uri whose host gave no status page, so asking
                        // again for that stream shows an empty result instead of a new request.
                        if(isNewStatus(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask.Callback listener = new RemoteInfoTask.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 and -3 mean the host gives no status page.
                                    if(code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            RemoteInfoTask shoutcastTask = new RemoteInfoTask(listener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A known-bad stream shows the item's title with the status block cleared.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    // Not a live stream; read the metadata fields of the file
                    InfoListener listener = new InfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file whose tags could not be read gives no info: the item's title
                            // and empty tags are shown.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            pendingTask = null;
                            pendingItem = null;
                            // The dialog changes are posted so they run on the main thread,
                            // whichever thread delivered the result.
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            // The asset path joins the playlist folder and the item uri: folder
                            // tracks and uri a.mp3 open tracks/a.mp3; a null or empty folder opens
                            // the uri as is.
                            String path = item.uri, folder = playlist.folder;
                            String filename = path;
                            if(folder != null && !"".equals(folder)) {
                                filename = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which lands in the catch below and reports the error.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {

                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(3);
                                        Toast.makeText(Audio125879.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                    return;
                }

                // Reached when pendingItem is null, for example after the fetch was cancelled; the
                // waiting dialog is removed and an error is shown.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Nothing to show; dismiss the waiting dialog and
                            // report the error
                            removeDialog(3);
                            Toast.makeText(Audio125879.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        } // switch
    } // onPrepareDialog

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences, so
     * the menu agrees with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending tone action (1, 2 or 3) passed to requestPermissions. The
     * track index is not part of the result, so pendingRequestIndex supplies it, and the pending
     * request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: // Ringtone
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, 1);
                }
                break;

            case 2: // Notification sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, 2);
                }
                break;

            case 3: // Alarm sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Action 3 maps to 4, the RingtoneManager alarm type; actions 1 and 2 already
                    // equal the ringtone and notification types.
                    setAsRingtone(pendingRequestIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the scroll position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * The stored name is turned back into an enum, defaulting to OFF; an unknown stored name makes
     * valueOf throw. The fallback to the playlist, the service or OFF runs only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if(mode == null) {

            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL, with the same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(mode == null) {

            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus, with a playlist, its
     * playback state name and current index; commit writes synchronously so the values are there
     * before the activity may be stopped.
     */
    private void savePosition() {

        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list matches the
     * displayed one; most controls use it to decide between talking to the service and changing
     * only the local list.
     */
    private boolean isPlayingThisPlaylist() {

        boolean playingThisPlaylist = false;
        if(audioService != null && playlist != null) {
            playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return playingThisPlaylist;
    }

    /**
     * Below API 23 write settings access is granted at install, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager is treated as having a phone; only an explicit PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows an indeterminate progress bar in place of the refresh icon. If the menu is not built
     * yet the request is kept in refreshSpinning and onCreateOptionsMenu calls this again; a
     * successful start clears the flag.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinning = false;
        }
        else {
            // Can't start yet because the items aren't inflated.
            // onCreateOptionsMenu will take care of it
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, since the blink may have left it hidden.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and time text back to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A uri counts as cached only when the cache service is bound and the file at its cache path
     * exists.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Refreshes the whole control bar from the service. With no service or another list playing,
     * the seek bar is disabled and the method ends there. Otherwise max is the duration, progress
     * the position (0:00 for -1), the total time is set, the once-a-second updater is started when
     * playing, a fresh change listener is attached and the play/pause buttons are updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            do {
                if(audioService == null || !isPlayingThisPlaylist()) {
                    seekBar.setEnabled(false);
                    break;
                }
                else {
                    seekBar.setEnabled(true);
                }

                if(audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);

                    // The title is fetched from the service only when titleText is null, which
                    // playTrackAt and onStop arrange so a new track or a new start shows fresh
                    // text.
                    if(titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeOffset = audioService.getPosition();
                    if (timeOffset != -1) {
                        seekBar.setProgress(timeOffset);
                        setCurrentTime(TimeFormatter.format(timeOffset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    length = audioService.getDuration();
                    String trackLength = "0:00";
                    if (length != -1) {
                        trackLength = TimeFormatter.format(length);
                    }
                    setTotalTime(trackLength);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // User drags move the service's playback only when it plays this list, but
                        // the time text follows the thumb in both cases.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } while(false);
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewStatus(String html) {
        boolean newStatus = html != null && !html.equals(lastBadHtml);

        return newStatus;
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch state at once, then on the main thread swaps the waiting dialog for
     * the filled track info dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;

        do {
            if(handler == null)
                break;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        } while(false);
    }

    /**
     * Result fields are only read for a real status; the comparison with ShoutcastInfo.empty() is
     * by reference. For item Radio and song Tune the title becomes Radio, two line separators,
     * then Tune; the status block has five lines: online state, current and unique listeners, peak
     * listeners, max listeners and bitrate.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        // An empty ShoutcastInfo from ShoutcastInfo.empty() means no stream status, so only the item
        // title is shown and the status block is cleared.
        if(result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)?item.title + lineSeparator + lineSeparator + result.getSongTitle():item.title;
            trackInfoShoutcast =
                getString(result.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline ) + lineSeparator +
                    (getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)) + lineSeparator +
                    (getString(R.string.metadata_peak_listeners, result.peakListeners)) + lineSeparator +
                    (getString(R.string.metadata_max_listeners, result.maxListeners)) + lineSeparator +
                    (getString(R.string.metadata_bitrate, result.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams carry no tags, so artist, album and year are always cleared here and the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the displayed list and to the service's list, reshuffling the service's
     * list only when its order differs from the displayed one, then updates the icon, persists the
     * mode and shows the toast text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if(audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }


        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list was already shuffled above when it is this exact playlist
                if(playlist == null || !currentPlaylist.isSameOrder(playlist))
                    currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode is set on the service and the displayed list, then shown, persisted and
     * announced the same way as shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is running and the
     * service is on this list, play in every other case.
     */
    private void updatePlayPauseVisibility(boolean playing) {

        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Sequential shows the shuffle drawable in the inactive color; shuffle keeps the current
     * drawable and takes the active color.
     */
    void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        do {
            if(button == null)
                break;

            int requestedColor;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    requestedColor = inactiveColor;
                    break;

                case SHUFFLE:
                    requestedColor = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            } // switch
            button.setColorFilter(requestedColor, PorterDuff.Mode.SRC_IN);
        } while(false);
    } // updateShuffleIcon

    /**
     * OFF uses the plain repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both ending in the active color.
     */
    void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        int requestedColor;
        if(imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    requestedColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    requestedColor = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    requestedColor = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            } // switch
            imageView.setColorFilter(requestedColor, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIcon

    /**
     * Sends the chosen track to SetRingtoneService with the playlist folder and the
     * RingtoneManager type (1, 2 or 4). Nothing is sent when external storage is not mounted, the
     * playlist or item is missing, the item is a live stream, or a ringtone is asked for on a
     * device without telephony; each case shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            do {
                if(playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if(item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                if (item.source.isLiveStream()) {

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    break;
                }

                if(!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    break;
                }

                // The service works from the item and folder in the intent; its outcome comes back
                // as a broadcast registered for in onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } while(false);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    } // setAsRingtone

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * -1 means take the active color from the toolbar theme's text color; any other value is used
     * as the active color. The inactive color is derived from it. Playback buttons and the title
     * and time texts get the active color, while shuffle and repeat start with the inactive one
     * until updateModeIcons repaints them by mode.
     */
    private void applyThemeColors(int currentThemeId) {
        if(currentThemeId == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attrId));
            }
        }
        else {
            activeColor = currentThemeId;
        }
        inactiveColor = activeColor;

        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attrId), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can restore it after recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(trackTitle);
        }
    }

    /**
     * Sets the list's current index, then plays the row through the service if both the adapter
     * item and the service exist. After a play intent the title cache is dropped; without a live
     * binding the service is bound and onServiceConnected refreshes the bar, otherwise the bar is
     * refreshed now.
     */
    private void playTrackAt(int p) {
        if(playlist != null)
            playlist.setCurrentIndex(p);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        do {
            if(adapter != null) {
                item = adapter.getItem(p);
            }
            if(item == null)
                break;

            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", p);
                startService(intent);

                titleText = null;
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        } while(false);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given value as its
     * max age in milliseconds; the outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long minPlaylistUpdateTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.LOAD", null, this, Audio125879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125879_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", minPlaylistUpdateTimeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * dismissing by back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    } // showConfirmDialog

    /**
     * Records the pending tone request and asks the user to confirm. OK opens the system write
     * settings screen for this package with request code 50, handled in onActivityResult; cancel,
     * back and any other button clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int mode) {
                    switch(mode) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    } // switch
                } // onClick
            } // DialogInterface.OnClickListener
            ,new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            } // DialogInterface.OnCancelListener
        ); // showConfirmDialog
    } // requestWriteSettingsPermission

    /**
     * If storage access is granted, the tone is set at once and the pending request cleared.
     * Otherwise the request stays pending while either a rationale dialog or the system prompt is
     * shown, with the tone action used as the request code so onRequestPermissionsResult can
     * finish it.
     */
    private void checkStoragePermissionThenSet(final int requestType, final int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        do {
            int currentStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean status = currentStatus == PackageManager.PERMISSION_GRANTED;
            if (!status) {

                if(ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int type) {

                    switch(type) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio125879.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    } // switch
                    } // onClick
                },
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                    }
                }
                );  // showConfirmDialog
                    // Leaving the do-while here skips the immediate tone setting and the clearing
                    // below, so the pending request survives until the permission answer arrives.
                    break;
                } else {

                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                    break;
                }
            }

            switch(requestType) {
                case 1: // Ringtone
                    setAsRingtone(requestIndex, 1);
                    break;

                case 2: // Notification sound
                    setAsRingtone(requestIndex, 2);
                    break;

                case 3: // Alarm sound
                    setAsRingtone(requestIndex, 4);
                    break;

            } // switch

            // Clear out the access requested
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        } while(false);
    } // checkStoragePermissionThenSet

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager type constants 1, 2 and 4 to display names; any other value throws,
     * and setAsRingtone passes only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        } // switch

        return getString(stringId);
    } // getRingtoneTypeName

    /**
     * Builds the listening_to text for an item. For title Song, artist A, no album and year 1999
     * the inner text is Song (A, 1999); a remote item then gets a space and its uri. With no title
     * the uri is used, or an empty string when there is none, and no details or uri are added; a
     * null item gives the listening_to text with an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        do {
            if(item == null) break;

            title = item.title;
            if(title == null || title.length() == 0) {
                title = item.uri;
                if(title != null && title.length() > 0)
                    title = item.uri;
                else
                    title = "";
                break;
            }

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
                String append = title + " (";
                if(hasArtist) {
                    append += artist;
                    if(hasAlbum) {
                        append += ", " + album;
                        if(hasYear) append += ", " + year;
                    }
                    else if(hasYear) append += ", " + year;
                }
                else if(hasAlbum) {
                    append += album;
                    if(hasYear)
                        append += ", " + year;
                }
                else if(hasYear)
                    append += year;

                title = append + ")";
            }

            if(item.isRemote()) {
                if(title.length() > 0)
                    title += " ";
                title += item.uri;
            }
        } while(false);

        String nowPlayingText = getString(R.string.listening_to, title);

        return nowPlayingText;
    }

    /**
     * Hands the manager a list without tracks carrying this activity's id, policy and modes
     * through its static current playlist, plus the resource array ids to expand and the file to
     * save to. The PLAYLIST_EXPANDED broadcast later delivers the filled list, and the spinner
     * shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio125879_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio125879/playlist_584078_547329_125879";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio125879_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125879_track_files);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125879_track_titles);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125879_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125879_track_types);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125879_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show that the list is being updated
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as context and both row listeners, or
     * gives the existing adapter the new list. It then scrolls to the saved row and, on a fresh
     * start with the service already bound, plays track 0 under the same rule as
     * onServiceConnected.
     */
    private void refreshAdapter() {

        if(recyclerView == null)
            return;

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if(currentAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio125879);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)currentAdapter;
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(needsInitialLoad && playlist != null && audioService != null) {
            boolean playingThisList = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                playTrackAt(0);
            }
            needsInitialLoad = false;
        }
    }

    /**
     * Moves the service's current track over to a freshly loaded list. When the service's list
     * differs from the displayed one but matches the new list, the index is kept if it still
     * points at the service's current item, otherwise the item is searched in the new list by
     * identity and then by uri, and a valid index is applied. The playback state is copied, then
     * the new list goes to the service.
     */
    private void syncServicePlaylist(Playlist newList) {
        if(audioService == null || newList == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.reset();
            if(!servicePlaylist.isEqualTo(playlist)) {
                if(!servicePlaylist.matches(newList))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    // Look up the service's current track in the new list, by item first, then by uri
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null) {
                        index = newList.indexOf(item);
                        if(index == -1) {
                            index = newList.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if(newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            newList.playbackState = audioService.getState();
        }

        // Update the service's playlist
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    /**
     * Only a manager-kept list is refreshed when the activity returns from the background: an
     * expanded list is expanded again, and a saved one is loaded with a max age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        do {
            if(!playlistExpandable) {
                break;
            }

            AdLoader.resume();

            PlaylistStatus status = Audio125879_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        } while(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track info scroll offset is read from the live view only while the dialog is shown;
     * otherwise the last stored offset is written if it was read earlier.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if(pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each once per start,
     * then refreshes the seek bar, which stays disabled until a binding delivers the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on every start, so a preference change takes effect when the
        // screen becomes visible again.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still on its way; onStop
        // clears it together with serviceBound.
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                Intent svc = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
                svc.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound as well, so its index is loaded and the download entries
        // reach it.
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cache = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // Define a receiver that handles changes in the audio state
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            // Define a receiver for the ringtone results
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            // Define a receiver for the playlist manager results
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves a manager-kept list unless a save is already running, cancels the cache sync task,
     * stops the blink, releases the bindings and receivers made in onStart, and drops the cached
     * seek bar and title views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable) {
            boolean saving = Audio125879_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();
        // Unbinds a live or pending binding and clears bindRequested so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The list is handed to the manager through its static field before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.SAVE", null, this, Audio125879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125879_playlist.json");

        // Hand the playlist to the manager before the save starts
        Audio125879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A color of -1 means there is no swatch color; otherwise the control bar background takes the
     * toolbar color. The text color is passed on as the active tint, where -1 again means the
     * theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if(color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            do {
                if (layout == null)
                    break;

                layout.setBackgroundColor(toolbarColor);
            } while (false);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the displayed one and
     * is passed to the player service, a missing saved list starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the displayed list is replaced: the service is re-handed the
                // new list only if it had no list or was playing the old displayed one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentList = Audio125879_PlaylistManager.getCurrentPlaylist();
                if(currentList != null) {
                    // The saved shuffle and repeat modes win over whatever the stored or expanded
                    // list carried.
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    do {
                        if(!syncService)
                            break;

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } while(false);
                    updateSeekBar();

                    // A service paused on this list restarts the blinking time text after the
                    // reload.
                    do {
                        if(audioService == null)
                            break;

                        if(!isPlayingThisPlaylist())
                            break;

                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    } while(false);
                }
            }
            else if("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and start a refresh
                expandPlaylist();
            }
            else if("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, but without the save, since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops either way.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentList = Audio125879_PlaylistManager.getCurrentPlaylist();
                if(currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    do {
                        if(!syncService)
                            break;

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } while(false);
                }
                stopRefreshSpinner();
            }
            else if("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do at this point
            }
            else if("com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
                do {
                    if (statusString == null)
                        break;

                    // valueOf throws if the extra holds a name that is not a PlaylistStatus; only
                    // an expansion error changes anything on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    } // switch
                } while(false);
            }
        } // onReceive
    } // class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts in the control bar, but only while the service is
     * playing the displayed list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            do {
                if(!isPlayingThisPlaylist())
                    break;

                if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                    switch(status) {
                        // Preparing shows the new title and the pause button and resets the time,
                        // ahead of any position updates.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing goes through updateSeekBar, which also restarts the
                            // once-a-second position updater.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            // Leave the title and progress where they are
                            break;

                        // Stopped resets the progress and blanks the title, unless the title
                        // already is the no_track placeholder.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so row indicators follow the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
                    do {
                        if(seekBar == null) {
                            break;
                        }
                        // A missing position extra reads as 0.
                        int timeOffset = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeOffset);
                        setCurrentTime(TimeFormatter.format(timeOffset));
                    } while(false);
                }
                else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder; a text that arrives while the
                    // service is stopped blanks the title, unless it already shows the
                    // placeholder.
                    String trackTitle = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
                    if(trackTitle == null || trackTitle.length()==0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if(audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                }
                else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the title text; a missing message leaves the
                    // title unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
                    if(error != null) {
                        setTrackTitle(error);
                    }
                }
            } while(false);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev547329.app584078.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether any entry changed, so onPostExecute can redraw the rows. The activity field is read
     * without a null check and must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio125879 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean wasModified = false;
            if(playlist != null && activity.audioCacheService != null) {
                // Caching enabled and auto download enabled are read once per run.
                boolean pruneCache = NetworkUtils.isCacheEnabled();
                boolean downloadQueued = NetworkUtils.isAutoDownloadEnabled();
                int itemCount;
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.matches(
                        activity.audioService.getPlaylist()
                    );
                    // When the service plays another list, AudioItem.empty() is compared against
                    // each row instead of a real current item.
                    AudioItem currentItem = servicePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    itemCount = activity.playlist.size();
                    // Both loops stop early once the task is cancelled.
                    for(int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        String uri = item.uri;
                        boolean current = item.isSameAs(currentItem);

                        if(activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A completed item whose cache file is gone is no longer complete
                            if (cacheItem.complete && !(pruneCache && activity.isCached(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                wasModified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto download is enabled,
                            // and only for cacheable items that are not live streams.
                            if(downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if(item.isCacheable())
                                    if(!item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track of this list is set back to STOPPED.
                                if(!servicePlaylist || !current) {
                                    // Only the service's current track keeps a playing state
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    wasModified = true;
                                }
                            }
                        }

                        // The current track's entry takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged when stopped.
                        if(servicePlaylist && current) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    wasModified = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    wasModified = true;
                                }
                            }
                            else {
                                if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasModified = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a service only the completeness check runs, with the same rule as
                    // above.
                    itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)
                            && activity.audioCacheService.getItem(uri).complete
                            && !(pruneCache && activity.isCached(uri))) {
                            activity.audioCacheService.setComplete(uri, false);
                            wasModified = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(wasModified);
        }
        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the run was not cancelled, at least one entry changed and the
         * list and adapter exist.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean state = (Boolean)result;
            do {
                if(isCancelled())
                    break;

                if(!state)
                    break;

                do {
                    if(activity.recyclerView == null)
                        break;
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter == null)
                        break;

                    adapter.notifyDataSetChanged();
                } while(false);
            } while(false);
        }
    }
}
