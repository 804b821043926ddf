/*
 * Runs one screen that lists an audio playlist and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat, a seek bar and a per-track context menu. When
 * the resource arrays describe a playlist that can be expanded, the Audio125880_PlaylistManager
 * service loads, expands and saves it, and the results come back as broadcasts to
 * PlaylistManagerReceiver. Otherwise onCreate builds the playlist directly from the arrays.
 * onStart binds AudioService and AudioCacheService and registers the broadcast receivers, and
 * onStop undoes each step; service state reaches the controls through AudioServiceReceiver.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the local playlist
 * and the service's playlist. Track info, ringtone setting and cache actions run from the context
 * menu through dialogs, background tasks and permission requests.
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

import com.mivorio.dev547329.app584078.Playlist.RepeatMode;
import com.mivorio.dev547329.app584078.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener for every music-control button in onCreate, and passed to
 * PlaylistAdapter as both the row-click and row-context-menu callback, so onTrackClick and
 * onCreateTrackContextMenu are called with adapter positions.
 */
public class Audio125880 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    // --------------------------------------------------------------------------
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * A color of -1 means no swatch was found, so the previous toolbarColor and control background
     * stay in place. applyTheme still runs, and a textColor of -1 there makes it fall back to the
     * toolbar theme's text color.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyTheme(textColor);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body and no super call, so the superclass implementation of the
     * leave-hint callback does not run for this screen.
     */
    protected void onUserLeaveHint() {
    }

    // --------------------------------------------------------------------------

    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared against
     * the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheStore backgroundTask;
    /**
     * Created when the activity object is constructed, so it is tied to the main looper and the
     * runnables posted to it touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Stays -1 until onCreate replaces it with the app's accent color; it is passed to
     * AppUtils.getAppName when a share text needs a fallback.
     */
    int themeColor = -1;

    private static boolean firstRun = true;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be open. Its OK and cancel handlers
     * clear it, and it is saved across recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState captures it from the
     * live view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. They are filled by populateTrackInfo for
     * streams or by the metadata listener for files, and each empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so a recreated activity resumes the fetch in onPrepareDialog; null means nothing
     * is pending.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose status lookup failed with code -1 or -3; isNewHtml skips
     * lookups for it. volatile makes a write from a task callback visible to later reads on other
     * threads.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * Placeholder until applyTheme computes the real text colors; play, pause, prev, next, title
     * and times use activeColor, and the shuffle and repeat indicators use inactiveColor when
     * their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is true between bindService and onServiceConnected, and serviceBound is true
     * after it. onStart binds only when both are false, so a second onStart does not bind twice;
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries are added and whether the matching handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareOption = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request waiting on a permission step: pendingRequest holds 1, 2 or 3 (ringtone,
     * notification, alarm) and pendingType holds the track position taken from the context-menu
     * item id. -1 in either means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    /**
     * Set when AudioCacheService connects. Handlers fall back to startService intents while it is
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the screen.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Fills the dialog fields for a live stream. A null result, or the very object returned by
     * ShoutcastInfo.empty() (compared by reference), gives only the item title and no stream
     * section. Artist, album and year are always cleared here, since stream results carry none.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo trackResult) {
        if (trackResult == null || trackResult == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            StringBuilder infoText = new StringBuilder();

            // With a song title the dialog title has two lines, for example item "Morning Show"
            // and song "Track A" give "Morning Show", a blank line, then "Track A". Without one,
            // the plain item title is used.
            if (trackResult.getSongTitle().length() > 0) {
                // The builder is reused for both strings, so it is emptied before each one.
                infoText.setLength(0);
                infoText.append(item.title);
                infoText.append(newLine);
                infoText.append(newLine);
                infoText.append(trackResult.getSongTitle());
                trackInfoTitle = infoText.toString();
            } else {
                trackInfoTitle = item.title;
            }

            infoText.setLength(0);
            // Any non-zero online value counts as online. The section then lists status, current
            // and unique listeners, peak, maximum and bitrate, one per line.
            String whichString = trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            infoText.append(whichString);
            infoText.append(newLine).append(getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners));
            infoText.append(newLine).append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners));
            infoText.append(newLine).append(getString(R.string.metadata_max_listeners, trackResult.maxListeners));
            infoText.append(newLine).append(getString(R.string.metadata_bitrate, trackResult.bitrate));
            trackInfoShoutcast = infoText.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Works out activeColor and inactiveColor, then tints each control that exists. Each lookup is
     * null-checked because the controls come from a ViewStub that may not have inflated.
     */
    private void applyTheme(int textColor) {
        // -1 means no explicit text color, so the toolbar theme's text color is used. If the theme
        // attribute is missing, activeColor keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Context contextThemeWrapper = ThemeUtils.resolveTheme(this, theme);
                activeColor = ThemeUtils.getTextColor(contextThemeWrapper);
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor defaults to the active color and is replaced by a color derived from it
        // only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Context contextThemeWrapper = ThemeUtils.resolveTheme(this, theme);
            int primaryColor = ThemeUtils.getInactiveColor(contextThemeWrapper, activeColor);
            inactiveColor = primaryColor;
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later retint them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Builds the share and status text for an item. For example, title "Song" with album "LP", no
     * artist and year "1999" gives "Song (LP, 1999)". A remote item also gets " " plus its uri. An
     * item without a title uses its uri alone. The listening_to wrapper is applied even when the
     * inner text is empty, including for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        StringBuilder builder = new StringBuilder();

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                builder.append(itemTitle);

                // The parentheses appear only when at least one of album, artist and year is
                // non-empty, and the present ones are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    builder.append(" (");

                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist)
                            builder.append(", ").append(artist);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else if (hasYear)
                        builder.append(year);

                    builder.append(")");
                }

                if (item.isRemote())
                    builder.append(" ").append(item.uri);
            } else {
                String fileUri = item.uri;

                if (fileUri != null && fileUri.length() > 0)
                    builder.append(item.uri);
            }
        }

        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio125880_activity_title);
    }

    /**
     * Routes control clicks. Play, pause and stop need a bound service and do nothing before
     * onServiceConnected. Previous and next go to the service only when it holds this playlist;
     * otherwise they move the local cursor and redraw the rows. Shuffle toggles between two modes
     * and repeat cycles through three.
     */
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();
        Intent intent = null;

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent, and startIndex is
                // reset, so play always starts from the list's current track. The index falls back
                // to 0 when there is no playlist, and player type 0 is sent as an extra.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio125880.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Only the local cursor moves here, and notifyDataSetChanged lets the adapter
                    // redraw which row is current.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any saved mode other than SEQUENTIAL counts as shuffled, so a click always turns it
            // off.
            ShuffleMode shuffleMode = getSavedShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getSavedRepeatMode();
            String toastText;

            // Cycle order: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF; each step saves the mode and shows a toast naming it.
            switch (repeatMode) {
                case OFF:
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, toastText);
                    break;
                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
                    break;
                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, toastText);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Only show Refresh when the playlist can be refreshed
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner that was requested before the menu existed (progressActive) is applied now
            // that the refresh item is known.
            if (progressActive)
                startProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                wasHandled = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                wasHandled = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    wasHandled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                // The share body comes first from the service's now-playing text. It then falls
                // back to the local current track, and last to the listening_to text with the app
                // name, so the body is never empty.
                String body = "";

                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();

                    // An empty text, or one equal to the no_track placeholder, is dropped so that
                    // placeholder is never shared; a remote current item still contributes its
                    // uri.
                    if (itemTitle == null || itemTitle.length() == 0 || itemTitle.equals(getString(R.string.no_track))) {
                        itemTitle = "";
                    } else {
                        itemTitle = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (itemTitle.length() > 0)
                            itemTitle += " ";
                        itemTitle += audioItem.uri;
                    }

                    body = itemTitle;
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (body.length() == 0)
                    body = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);

                break;
            case R.id.refresh:
                // The list position is saved before the reload so refreshList can scroll back to
                // it afterwards.
                saveListIndex();
                expandPlaylist();
                Audio125880.getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                wasHandled = super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                // Defaults to the OFF entry, so any mode outside ONE_TRACK and ALL_TRACKS shows as
                // off.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles cache entries with the playlist and playback state off the UI thread. The
     * activity field must be set before execute, since doInBackground reads it directly. The task
     * returns true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio125880 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Without a playlist or a bound cache service the pass does nothing and returns false.
            boolean refreshList = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean removeUnused = NetworkUtils.isCacheEnabled();
                boolean downloadQueued = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playlistActive is true only when the service holds this playlist; otherwise
                    // an empty placeholder item is used for the current-item comparison.
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each track, so a cancel from onStop ends the loop early
                        // instead of finishing the whole list.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String fileUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(fileUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileUri);

                            // Unmark complete items whose cached file is gone so the UI will refresh
                            if (cacheItem.complete) {
                                // fileDeleted is also true when the cache setting is off, so with
                                // caching disabled every complete flag is cleared even if the file
                                // still exists; with caching on, only entries whose file is gone
                                // are cleared.
                                boolean fileDeleted = !removeUnused
                                        || !activity.hasCachedFile(fileUri);

                                if (fileDeleted) {
                                    activity.cacheService.setComplete(fileUri, false);
                                    refreshList = true;
                                }
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;

                            // Download queued items
                            if (downloadQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
                                // Auto-download applies only to cacheable items that are not live
                                // streams; a queued live stream stays queued.
                                if (item.isCacheable() && !item.source.isLiveStream())
                                    activity.cacheService.download(item.uri, false, false);
                            } else {
                                // Stop items marked as playing or streaming that aren't the current item
                                if (cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the service's current one is reset to STOPPED, so at most
                                    // the current row shows as active.
                                    if (!playlistActive || !isCurrentItem) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                        }

                        // Mirror the service's playback state on the current item
                        if (playlistActive && isCurrentItem) {
                            // Streaming takes precedence over playing, and a paused service marks
                            // the row PAUSED; a stopped service leaves the entry unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    refreshList = true;
                                } else {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    refreshList = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the missing-file check runs, because there
                    // is no playback state to mirror.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String fileUri = item.uri;

                        if (activity.cacheService.containsItem(fileUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileUri);

                            if (cacheItem.complete) {
                                boolean fileDeleted = !removeUnused
                                        || !activity.hasCachedFile(fileUri);

                                if (fileDeleted) {
                                    activity.cacheService.setComplete(fileUri, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Boolean refreshList) {
            // Redraws only when the pass changed something and the list still exists.
            if (!isCancelled() && refreshList && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from the playlist manager. A load or expand swaps in the manager's playlist,
     * a failed load starts an expansion, and an expansion error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one
                boolean shouldRefresh = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio125880_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // shouldRefresh was computed before this assignment, so its match test
                    // compared the service's playlist with the previous playlist, not the loaded
                    // one.
                    playlist = loadedPlaylist;
                    // The loaded playlist takes the saved modes, so user choices override whatever
                    // modes were stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the loaded playlist back through the manager, now carrying the saved
                    // modes.
                    savePlaylist();

                    if (shouldRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time display starts blinking
                    // again as it does after a pause broadcast.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, whose result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service only if it has none or already plays this one
                boolean shouldRefresh = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio125880_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Unlike the loaded branch, savePlaylist is not called here; expandPlaylist
                    // already asks the manager to save after expanding.
                    if (shouldRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the spinner never stays stuck
                // after an expansion reply.
                stopProgress();
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        default:
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls and rows, but only while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only care about events if the current playlist is playing
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);

                // valueOf throws for an unknown state name, and for a missing extra, since
                // Enum.valueOf rejects null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    case Playing:
                        // updateSeekBar also schedules progressRunnable, so the time keeps moving
                        // while the track plays.
                        updateSeekBar();
                        updateControls(true);

                        if (blinkTimer != null && currentTime != null) {
                            blinkTimer.stop();
                            currentTime.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControls(true);

                        if (blinkTimer != null && currentTime != null) {
                            blinkTimer.stop();
                            currentTime.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updateControls(false);

                        if (blinkTimer != null && currentTime != null) {
                            blinkTimer.stop();
                            currentTime.setVisibility(View.VISIBLE);
                        }

                        // Any title except the no_track placeholder is cleared when playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so the playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used directly as seek-bar progress, in the same units as the
                    // duration that updateSeekBar sets as the maximum.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");

                // An empty title shows the no_track placeholder. A real title that arrives while
                // the service is stopped is replaced by an empty string, unless the status is
                // already the placeholder.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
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

    /**
     * Inflates the controls, wires listeners and the list, restores dialog and refresh state, then
     * either builds the playlist now or starts or waits for the playlist manager.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio125880_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id declared in their own layout
            // instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updateControls toggles their visibility; the
        // other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain this view, since later calls use recycler without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getAccentColor(this);

        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingInfo is true when the info dialog was open or an info fetch was pending, and
            // it changes the max age used for the saved playlist below.
            gettingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored status straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, not a recreation, asks for the first track to play once both the
        // playlist and the service are ready; refreshList and onServiceConnected each consume this
        // flag once.
        pendingRefresh = savedInstanceState == null;

        // If the manager is not already busy, an expandable playlist is loaded from its saved file
        // and any other one is built right away from the resource arrays. If it is busy, its reply
        // will arrive by broadcast.
        if (!Audio125880_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio125880_track_types, R.array.Audio125880_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally asks for a saved copy up to 86400000 ms (24 hours) old; when a dialog
                // was open or info was being fetched it passes 0 instead.
                startLoadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes applied, so the list fills without
                // waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio125880/playlist_584078_547329_125880";
                expander = expander.withResources(this, R.array.Audio125880_track_files,
                        R.array.Audio125880_track_titles,
                        R.array.Audio125880_track_descriptions,
                        R.array.Audio125880_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio125880_track_types, R.array.Audio125880_track_files);

            // If the manager is mid-expansion, the spinner shows until PLAYLIST_EXPANDED or an
            // expansion error arrives.
            if (Audio125880_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Only recorded when a default display is available; otherwise rotation stays -1.
            rotation = display.getRotation();
        }

        // Uses the toolbar theme colors until onToolbarSwatchReady supplies a swatch color.
        applyTheme(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched; the content of both is set in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the wait stops the fetch and removes the managed dialog, so the
                    // next showDialog(3) builds a new one. If no task is running, nothing is
                    // cleared.
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio125880.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including the redisplay after recreation. For id 2 it copies the
     * trackInfo fields into the view; for id 3 it starts the metadata fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView, viewLine;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    viewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty and hidden together when it is not; the same pattern repeats
                    // for album, year, stream stats and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description has been laid
                                // out; an earlier scrollTo could be clamped against a smaller
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;

                    // Live streams are queried for their status page unless the URL is the one
                    // that last failed, in which case the dialog opens at once with no stream
                    // section.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            RemoteInfoTask.Callback liveStreamListener = new RemoteInfoTask.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo trackResult) {
                                    showTrackInfo(audioItem, trackResult);
                                }

                                // A host without a status page (-1, -3) is remembered, so
                                // isNewHtml skips it next time.
                                @Override
                                public void onError(String url, int code) {
                                    // Codes other than -1 and -3 are not remembered, so the next
                                    // request for that URL queries it again.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = url;
                                }
                            };

                            RemoteInfoTask liveStreamTask = new RemoteInfoTask(liveStreamListener);
                            metadataTask = liveStreamTask;
                            liveStreamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // The file's tags fill artist, album and year. A file that could not be read
                        // leaves them empty.
                        InfoListener metadataListener = new InfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets are read through an AssetFileDescriptor; every other item is
                        // passed to RemoteMetadataTask by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            metadataTask = assetInfoTask;

                            try {
                                String fileUri = audioItem.uri;
                                // The playlist folder is prefixed when present, for example folder
                                // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String folderName = (playlist != null) ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName))
                                    fileUri = folderName + "/" + fileUri;

                                assetInfoTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(fileUri)
                                });
                            } catch (IOException ioe) {
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed. The info dialog then still opens, showing
                                // only the item title and description.
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(metadataListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after the wait was cancelled before
                    // recreation, the empty progress dialog is removed after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file with the 24-hour max age.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio125880_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startLoadPlaylist(86400000L);
        }
    }

    /**
     * Binds both services and registers the three receivers; onStop reverses each step.
     * updateSeekBar runs last so a screen that is already bound shows the current position
     * straight away.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so another onStart before the connection arrives does not
            // bind a second time.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and player type 0 is
            // passed in the START intent.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound as well, so its index is loaded and the cache entries of the
        // context menu reach it.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver field is null whenever it is unregistered, which is how these blocks tell
        // whether to register.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it, so two writes
        // of the same file do not overlap.
        if (playlistExpandable && !Audio125880_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink stops and the time is left visible, so it does not resume hidden.
        if (blinkTimer != null && currentTime != null) {
            blinkTimer.stop();
            currentTime.setVisibility(View.VISIBLE);
        }

        // Unbinding is needed even while binding is still in flight, since bindService already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // The cached title and seek-bar views are dropped so they are looked up again; a null
        // trackTitle also lets the next updateSeekBar set the title from the service.
        trackTitle = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // The first fully visible row is saved on each pause, and refreshList scrolls back to it.
        saveListIndex();
        configChanging = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // This callback comes between onStop and onDestroy during a configuration change, so
        // configChanging is true only through a recreation; onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys, including the exact key
     * "LastBad7Html". The scroll offset is read from the live dialog only while it is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as the -1 a recycler reports for a row no longer bound, are
     * ignored.
     */
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        Audio125880.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, and
     * onContextItemSelected decodes both. Invalid positions get no menu.
     */
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only where canSetRingtoneHere reports a phone radio.
        if (allowRingtone && canSetRingtoneHere())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (allowNotification)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (allowAlarm)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Decodes a context entry by its group id, with the row position as the item id. Groups 1 to 3
     * set sounds after the permission steps, 4 shares, 6 shows track info, 11 to 13 and 19 manage
     * the cache, 14 and 15 play, and 16 to 18 pause, stop or restart the current track.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int that = item.getItemId();

        if (that == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            case 1:
                if (allowRingtone) {
                    // Without the system write-settings permission, the user is first sent to the
                    // settings screen; onActivityResult then continues with the storage permission
                    // step.
                    if (canWriteSettings())
                        requestWritePermission(1, that);
                    else
                        requestWriteSettingsPermission(1, that);
                }
                return true;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings())
                        requestWritePermission(2, that);
                    else
                        requestWriteSettingsPermission(2, that);
                }
                return true;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings())
                        requestWritePermission(3, that);
                    else
                        requestWriteSettingsPermission(3, that);
                }
                return true;
            case 4:
                if (allowShare) {
                    String toastMessage = null;
                    int toastDuration = Toast.LENGTH_LONG;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(that);
                        if (selectedItem != null) {
                            String itemTitle;
                            // Builds the share text for the long-pressed row, not for the current
                            // track.
                            itemTitle = getNowPlayingText(selectedItem);

                            if (itemTitle.length() == 0)
                                itemTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            toastMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastMessage = getString(R.string.error_no_playlist);
                    }

                    if (toastMessage != null)
                        Toast.makeText(this, toastMessage, toastDuration).show();

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(that);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();

                        // Only records the item; showDialog(3) then calls onPrepareDialog, which
                        // starts the fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download and Play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(that);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        // Download-and-play passes true as the third argument, while the plain
                        // download below passes false. With no cache service bound, the same
                        // request goes as a DOWNLOAD intent with the AUTOPLAY extra.
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri, false, true);
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        // Leaves the switch instead of returning, so execution reaches the end of
                        // the method, which also returns true.
                        break;
                    }
                }
                return true;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(that);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri, false, false);
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel Download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(that);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(that);
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // service's playlist; any other row is consumed without effect.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(that)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(that)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 18:
                // Restart (18) seeks to 0 when the row is the current track of the service's
                // playlist and also zeroes its saved cache progress. For any other row only the
                // saved progress is reset, which needs the cache service.
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(that)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(that), 0);
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(that), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Remove from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(that);
                    if (selectedItem != null) {
                        if (cacheService != null)
                            cacheService.deleteItem(selectedItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
        }

        Audio125880.getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled and the service reference dropped, so later callbacks do
     * not reach a dead activity through them.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it later, then scrolls to the
     * saved row. On a fresh start it also plays track 0 once, if the service is stopped or paused
     * on another playlist.
     */
    private void refreshList() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio125880));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the activity-private preferences written by saveListIndex, not the shared mode
            // preferences.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // The auto-play happens here or in onServiceConnected, whichever runs once both the
        // playlist and the service exist, and the flag is cleared so it happens only once.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playlistRunning = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistRunning)) {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Moves the local cursor, then asks the service to play that index. The item is looked up
     * through the adapter, so nothing is sent when the index is outside the adapter's list or the
     * service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the title from the
            // service.
            trackTitle = null;

            if (!serviceBound) {
                serviceBinding = true;
                // If the service is not bound yet, the play intent is reused to bind it, and
                // onServiceConnected refreshes the controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        // Defaults to OFF when nothing is stored. valueOf throws for a stored name that is not a
        // RepeatMode constant. The fallbacks to the playlist or the service apply only when no
        // preferences object is returned.
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = prefs != null
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            else if (audioService != null)
                return audioService.getRepeatMode();
            else
                return RepeatMode.OFF;
        }

        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        // Same lookup as the repeat mode, with SEQUENTIAL as the default stored value.
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = prefs != null
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                return ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example an empty list; that is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service's
     * playlist differs from the current one but matches the new one, the service's current track
     * is found in the new list. If it matches neither, the service keeps its own playlist. A
     * service without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * saves the mode, and shows a toast when text is given; menu calls pass null for no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local playlist each time; going back to
            // SEQUENTIAL only changes the mode field.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Only re-shuffle the service playlist if its queue differs from the current one
                boolean shuffleNeeded = playlist != null
                        ? !servicePlaylist.isSameOrder(playlist)
                        : true;

                if (shuffleNeeded)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        int shuffleTint;

        if (shuffleIcon != null) {
            // SEQUENTIAL and any unexpected value show the shuffle drawable in the inactive tint;
            // SHUFFLE keeps the current drawable and uses the active tint.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleTint = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleTint = activeColor;
                    break;
            }

            shuffleIcon.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then updates the icon and
     * saves the mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        int repeatTint;

        if (repeatIcon != null) {
            // OFF and any unexpected value use the plain repeat icon with the inactive tint;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain one, both with the
            // active tint.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatTint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatTint = activeColor;
                    break;
            }

            repeatIcon.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so that slot is set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.SAVE", null, this, Audio125880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125880_playlist.json");
        Audio125880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitle(String itemTitle) {
        statusText = itemTitle;

        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(itemTitle);
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTime == null)
            totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setText(totalTimeString);
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTime == null)
            currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setText(currentTimeString);
    }

    /**
     * Always looks the seek bar up again. While the service holds this playlist, the bar is
     * enabled and synced to its duration and position, and user drags seek the service. Otherwise
     * the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress and maximum share the units that getDuration and getPosition use,
                    // and TimeFormatter renders them as text.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitle == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 is shown as the start, with progress 0 and "0:00".
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTimeInt = audioService.getDuration();
                    String totalTimeString;
                    if (totalTimeInt != -1)
                        totalTimeString = TimeFormatter.format(totalTimeInt);
                    else
                        totalTimeString = "0:00";
                    setTotalTime(totalTimeString);

                    // progressRunnable is scheduled only while playing; it keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000); // 1 sec
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag seeks only if the service still holds this playlist, but the
                            // time label follows the thumb either way.
                            if (Audio125880.this.isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            String timeString = TimeFormatter.format(progress);
                            Audio125880.this.setCurrentTime(timeString);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns true when there is no TelephonyManager or the device reports a phone type other than
     * none.
     */
    private boolean canSetRingtoneHere() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a non-live item. A ringtone also needs a phone radio,
     * while notification and alarm sounds do not. The actual change is done by SetRingtoneService
     * with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String toastMessage = null;
        int toastDuration = Toast.LENGTH_LONG;
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            toastDuration).show();
                } else if (!canSetRingtoneHere() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            toastDuration).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                toastMessage = getString(R.string.error_could_not_get_selected_item);
            }
        } else {
            toastMessage = getString(R.string.error_no_playlist);
        }

        if (toastMessage != null)
            Toast.makeText(this, toastMessage, toastDuration).show();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceID;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceID);
    }

    /**
     * Runtime write-settings permission exists only from API 23, so earlier versions always report
     * it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the button code it
        // receives.
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. The result returns to onActivityResult with request code 50, and declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequest = requestCode;
        pendingType = requestType;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev547329.app584078");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                }
            }
        };

        String title = getString(R.string.write_settings_permission_request);

        showConfirmDialog(title, dialogClickListener, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Sets the sound straight away when storage permission is already granted. Otherwise it shows
     * a rationale first when the platform asks for one, or requests the permission at once; the
     * request code is the sound kind, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestWritePermission(int requestCode, int requestType) {
        pendingRequest = requestCode;
        pendingType = requestType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio125880.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                };

                String title = getString(R.string.file_save_permission_request);

                showConfirmDialog(title, dialogClickListener, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = pendingType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    // requestType holds the track position here, so it becomes setRingtone's
                    // trackIndex.
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array, as returned when the request is interrupted, sets nothing. Every
        // path clears the pending request afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingType = -1;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the flow moves on to the storage step only if the
        // permission is now granted and the request is still pending; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1)
                    requestWritePermission(pendingRequest, pendingType);
            } else
                pendingRequest = pendingType = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false for a null or empty uri or an unbound cache service; otherwise it checks the
     * file at the service's path for that uri.
     */
    private boolean hasCachedFile(String fileUri) {
        if (cacheService == null || fileUri == null || fileUri.length() == 0)
            return false;

        String cacheFileName = cacheService.getFilePath(fileUri);
        File cacheFile = new File(cacheFileName);
        return cacheFile.exists();
    }

    /**
     * Places a new playlist from an expander, without resource arrays, in the manager's current
     * slot, and passes the array ids in the intent instead. The manager is asked to save after
     * expanding, and the spinner shows until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio125880_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio125880/playlist_584078_547329_125880";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        Audio125880_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125880_track_files);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125880_track_titles);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125880_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125880_track_types);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125880_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Passes the file name and maximum age to the manager; the receiver's LOADED and NOT_LOADED
     * branches handle the reply.
     */
    private void startLoadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.LOAD", null, this, Audio125880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125880_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * configChanging is set only across a configuration change; pendingRefresh marks a fresh start
     * still owed its first auto-play; playlistExpandable records whether the resource arrays
     * describe a playlist the manager must expand.
     */
    private boolean configChanging;
    private boolean pendingRefresh;
    private boolean playlistExpandable;

    /**
     * If the menu is not built yet, progressActive defers the spinner until onCreateOptionsMenu
     * finds the refresh item.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressActive = false;
        } else
            progressActive = true;
    }

    private void stopProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressActive = false;
    }

    /**
     * On connect it takes the service, refreshes the controls and reconciles playlists. A
     * non-empty matching service playlist replaces the local one, so both share one object; an
     * empty or missing one receives the local playlist. A non-matching one is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused starts the blinking time display, as a pause
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                // If the service already has this playlist, use the service's copy;
                // if it has none, hand ours to the service
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();

                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Fresh starts play track 0 here if the service is stopped or paused on another
                // playlist, and clear the flag so refreshList does not repeat it.
                if (pendingRefresh) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(0);

                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at this screen's index file; on disconnect the bound
     * flag is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.handleFileName("Audio125880_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            backgroundTask = null;
        }
    };

    /**
     * True for any non-null URL other than the last one that failed, so a failed host is skipped
     * only until a different one fails.
     */
    private boolean isNewHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback. The dialog work is posted to the main-thread handler,
     * which swaps the progress dialog for the info dialog with fresh content and scroll 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio125880.this.removeDialog(3);
                    Audio125880.this.populateTrackInfo(item, trackResult);
                    Audio125880.this.trackInfoScrollY = 0;
                    Audio125880.this.showingTrackInfo = true;
                    Audio125880.this.showDialog(2);

                    Audio125880.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Music controls
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView trackTitle;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean blinkVisible = false;

    // Toggles the current time's visibility on each tick
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (currentTime != null) {
                if (blinkVisible)
                    currentTime.setVisibility(View.VISIBLE);
                else
                    currentTime.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refresh menu item that startProgress and stopProgress swap for a spinner; null when the menu
     * has no refresh entry or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * applies it, and the flag is saved across recreation.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    private int rotation = -1;

    /**
     * Shows pause while the service plays this playlist and play otherwise, so a service playing
     * another list shows the play button here.
     */
    private void updateControls(boolean playing) {
        boolean showPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates progress and time once, then reposts itself 1000 ms later while the service is
     * playing, so the ticks stop on their own when playback stops. A position of -1 is passed to
     * setProgress, which clamps it to the bar's minimum, and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String timeString;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    if (audioService.isPlaying()) {
                        final int UPDATE_INTERVAL_MILLISECONDS = 1000;
                        seekBar.postDelayed(progressRunnable, UPDATE_INTERVAL_MILLISECONDS);
                    }
                }
            }
        }
    };
}
