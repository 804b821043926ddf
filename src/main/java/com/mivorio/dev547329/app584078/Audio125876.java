/*
 * Plays a playlist of audio tracks defined by resource arrays: the activity lists the tracks in a
 * RecyclerView and drives a bound AudioService by sending start-service intents. It follows
 * playback through broadcast receivers that are registered in onStart and removed in onStop. When
 * the track list is expandable, Audio125876_PlaylistManager loads, expands and saves it in the
 * background, and the result comes back through currentPlaylist plus a broadcast. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the local playlist and the service's
 * copy. Context-menu actions set sounds through a permission chain, share text, manage cached
 * downloads, or open a track info dialog filled by background metadata tasks.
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
 * The activity listens for the adapter's row clicks and context menus and for clicks on every
 * transport button, so onClick, onTrackClick and onCreateTrackContextMenu all run on the UI thread
 * against the same shared fields.
 */
public class Audio125876 extends MivorioActivity implements
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener, View.OnClickListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The local playlist. onServiceConnected replaces it with the service's own instance when the
	 * two match, so from then on index and playback state are shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Every use is null-checked because
	 * broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	/**
	 * Assigned only by cacheConnection. Download, cancel and delete actions fall back to
	 * start-service intents while it is null.
	 */
	private AudioCacheService cacheService;
	// Blinks the elapsed time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the flag, so the elapsed time is shown on one tick and hidden on
				// the next, which gives a blink at the BlinkController's rate.
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore loadTask;
	/**
	 * True only for a fresh create with no saved state. It makes the first moment when both the
	 * playlist and the service exist (refreshList or onServiceConnected) start track 0 once, and
	 * it is then reset to false.
	 */
	private boolean refreshPending;

	/**
	 * -1 marks "not resolved yet", and onCreate fills it from the app's accent color on first
	 * creation.
	 */
	int accentColor = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the track list is
	 * expandable and is carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can apply it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private int toolbarColor;

	/**
	 * pendingRequestCode and pendingItemIndex carry the sound type code (1 to 3) and the playlist
	 * row through the permission dialogs and system screens. -1 in either means no request is in
	 * progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView titleView;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean cacheBound;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Both tints are recomputed in applyThemeColor. Transport controls use activeTint, and
	 * inactiveTint marks the shuffle and repeat indicators when their mode is off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBound reflects an established connection, while bindingRequested stops onStart from
	 * binding twice while a bind is still in flight. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean cacheBindingRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private static boolean sEnabled = true;
	private boolean timeHidden = false;
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Used to post dialog changes from metadata task callbacks back onto the thread that created
	 * the activity.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	private int rotation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio125876_activity_title);

		// The transport controls are inflated from a stub. Passing -1 (View.NO_ID) as the inflated
		// id lets the inflated root keep the id from its own layout, and the stub is hidden if
		// inflation yields nothing.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields and found lazily, because updatePlayPauseButtons can
		// run before or after this point. Every lookup is null-checked so layouts without a
		// control still work.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The recycler is not null-checked, so the audio_main layout set in setContentView must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// creating is true only when there is no saved state. trackInfoPending is true when the
		// info dialog was showing or a metadata fetch was in flight at save time.
		boolean creating = true;
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			creating = false;
			// These keys must match the ones written in onSaveInstanceState, including the odd
			// spelling "LastBad7Html".
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a metadata fetch was interrupted by recreation.
			// Reopening dialog 3 restarts the fetch from onPrepareDialog.
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text so the control bar does not go blank until the service
			// broadcasts again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = creating;
		// If the manager has not loaded this playlist yet, an expandable list is loaded
		// asynchronously through the manager service, while a fixed list is built from the
		// resource arrays right away and shown at once.
		if (!Audio125876_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio125876_track_types,
							R.array.Audio125876_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The normal max age is 86400000 ms, which is 24 hours. When the info dialog is
				// showing or pending, a max age of 0 is sent instead.
				long maxAge = 86400000;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This key string must stay identical to the one in expandPlaylist so that both
				// paths describe the same playlist to the manager.
				expander.id = "Audio125876/playlist_584078_547329_125876";
				Playlist.PlaylistExpander resources = expander.withResources(this,
						R.array.Audio125876_track_files,
						R.array.Audio125876_track_titles,
						R.array.Audio125876_track_descriptions,
						R.array.Audio125876_track_types);
				resources.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.className = getClass().getName();
				playlist = resources.build();
				refreshList();
			}
		} else {
			// The manager already holds a playlist. On a fresh create the expandable flag is
			// recomputed from resources, and if an expansion is still running the refresh progress
			// is started or deferred until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio125876_track_types, R.array.Audio125876_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio125876_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColor to derive the tint from the toolbar theme instead of using a
		// supplied color.
		applyThemeColor(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any metadata fetch so that its callback does not try to show dialogs for a
		// destroyed activity. It also drops the pending item and the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	/**
	 * Always returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
	 */
	private static String getEventName() {
		String activityId = "Audio";
		return activityId.toLowerCase() + "_event";
	}

	/**
	 * Registers a template playlist (key, type, current modes, class name) with the manager
	 * through setCurrentPlaylist, then starts the EXPAND action with the resource array ids and the JSON
	 * file name. The result comes back as PLAYLIST_EXPANDED, which PlaylistManagerReceiver
	 * handles.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio125876_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio125876/playlist_584078_547329_125876";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// setCurrentPlaylist must run before startService, because the manager service reads the pending
		// template when it handles the intent.
		Audio125876_PlaylistManager.setCurrentPlaylist(expander.build());

		expand.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio125876_track_files);
		expand.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio125876_track_titles);
		expand.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio125876_track_descriptions);
		expand.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio125876_track_types);
		expand.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125876_playlist.json");
		// Asks the manager to persist the expanded list itself, which is why the EXPANDED branch
		// of the receiver does not call savePlaylist.
		expand.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		// Starts refresh progress, or defers it when the options menu has not been created yet.
		updateRefreshItem();
	}

	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAge. The reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver expand the list
	 * from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.LOAD",
				null, this, Audio125876_PlaylistManager.class);
		load.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125876_playlist.json");
		load.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * Attaches the playlist to the recycler, creating the adapter on the first call and swapping
	 * the playlist afterwards. It restores the saved scroll position and, on a fresh create, may
	 * start playback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio125876));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePosition to the activity's own preferences, which are
			// separate from the file returned by getPrefs.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// The autostart runs only once both the playlist and the service exist. Otherwise
		// refreshPending stays set and onServiceConnected retries. For example, if the service is
		// paused on this same playlist, nothing starts, but if it is paused on another list or
		// stopped, track 0 plays.
		if (refreshPending) {
			if (playlist != null && audioService != null) {
				Playlist nextPlaylist = audioService.getPlaylist();
				boolean same = playlist.matches(nextPlaylist);

				if (audioService.isStopped() 
						|| (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio125876_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Mode preferences live in a named file shared under this fixed name, not in the per-activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		Context context = this;
		String prefsName = "com.mivorio.dev547329.app584078.AudioActivity";
		int prefsMode = Context.MODE_PRIVATE;
		return context.getSharedPreferences(prefsName, prefsMode);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// name. A missing key yields OFF.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		// Falls back to the playlist's mode, then the service's, then OFF, but only when no
		// preferences object was obtained.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playlistMode = null;
		if (prefs != null) {
			// The same pattern as getRepeatMode: a missing key reads as SEQUENTIAL, and the
			// playlist and service fallbacks run only without preferences.
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Computes activeTint and inactiveTint and applies them to the controls. Play, pause, prev,
	 * next and the time and title texts get the active tint. The shuffle and repeat indicators
	 * start with the inactive tint until updateShuffleIcon and updateRepeatIcon recolor them by
	 * mode.
	 */
	private void applyThemeColor(int actionTextColor) {
		// With -1 and no toolbar theme attribute, activeTint keeps its previous value, which
		// starts as the field's initial value.
		if (actionTextColor == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				Context style = ThemeUtils.resolveTheme(this, themeRes);
				int titleTextColor = ThemeUtils.getTextColor(style);
				actionTextColor = titleTextColor;
				activeTint = actionTextColor;
			}
		} else {
			activeTint = actionTextColor;
		}
		inactiveTint = activeTint;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			Context style = ThemeUtils.resolveTheme(this, themeRes);
			// The inactive tint is a blend of the toolbar style with the active tint. Without a
			// theme attribute it equals the active tint, so the indicators look the same on and
			// off.
			inactiveTint = ThemeUtils.getInactiveColor(style, activeTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeTint);
		}
		TextView currentTextView = (TextView) findViewById(R.id.time_current);
		if (currentTextView != null) {
			currentTextView.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(activeTint);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}
	
	private static NavigationHelper themeChecker = new NavigationHelper();
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 means no swatch background, and the controls keep their color. The text
		// color is always applied, and a value of -1 again means "derive from the theme".
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is in flight, so onCreate can treat its presence as "track info
		// pending".
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored trackInfoScrollY is written unchanged.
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change. onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause so that refreshList can restore it on the next
		// creation.
		savePosition();
		retainingInstance = false;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, for example in an empty list, and is
			// stored as 0.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on the UI thread, so the values are on disk
					// before the activity can be killed after pausing.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start. bindingRequested stays true until onStop unbinds, so a second
		// onStart during a pending bind does not bind again.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent start = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this,
					AudioService.class);
			start.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
			bindService(start, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound as well, so its index is loaded and the cancel and restart
		// entries reach it.
		if (!cacheBound) {
			Intent cache = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this,
					AudioCacheService.class);
			cacheBindingRequested = true;
			bindService(cache, cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so registration stays paired with the start/stop cycle.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the seek bar, times and buttons straight away when the service is already
		// connected from an earlier start.
		bindSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's status decides what to do on return: EXPANDED makes
		// it expand again, SAVED reloads the saved file with a 24-hour max age, and any other
		// status leaves the playlist alone.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio125876_PlaylistManager.readStatus(this);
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
	protected void onStop() {
		super.onStop();
		// Persists the expandable list only when the manager does not report it as saved, so
		// unchanged lists are not written again on every stop.
		if (playlistExpandable && !Audio125876_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Unbinds and resets both binding flags so that the next onStart binds afresh.
		if (serviceBound || bindingRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (cacheBound || cacheBindingRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingRequested = false;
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
		// Drops cached views so that setTrackTitle and bindSeekBar look them up again. While
		// seekBar is null, position broadcasts and progressUpdater stop touching it.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist before starting SAVE, because
	 * the manager reads the pending list when it handles the intent.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.SAVE", null, 
				this, Audio125876_PlaylistManager.class);
		save.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125876_playlist.json");
		Audio125876_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	@Override
	public void onTrackClick(int index) {
		// Negative positions are ignored, so a row click that reports no position does nothing.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Builds the menu only for a valid row. The group id encodes the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the playlist index,
		// both of which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when isNotPhone reports true, and setAsSound
			// checks the same condition again.
			if (ringtoneMenuEnabled && isNotPhone()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index stored by onCreateTrackContextMenu. -1 means the item came
		// from elsewhere and goes to the superclass.
		int playlistIndex = item.getItemId();
		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		boolean consumed = true;
		switch (item.getGroupId()) {
			// Groups 1 to 3 start the permission chain. Write-settings access is checked first,
			// then storage, and the group id is reused as the request code that later maps to
			// ringtone, notification or alarm.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, playlistIndex);
					} else {
						requestWriteSettingsPermission(1, playlistIndex);
					}
				}

				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, playlistIndex);
					} else {
						requestWriteSettingsPermission(2, playlistIndex);
					}
				}

				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, playlistIndex);
					} else {
						requestWriteSettingsPermission(3, playlistIndex);
					}
				}

				break;
			}
			case 4: {
				if (shareMenuEnabled) {
					// share stays null when the item or playlist is missing, and a toast explains
					// why no share sheet opens.
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String msg = buildNowPlayingText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, 
										AppUtils.getAppName(this, accentColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}

				break;
			}
			// Stores the item and opens progress dialog 3. Its onPrepareDialog starts the metadata
			// fetch, and that fetch later replaces dialog 3 with the info dialog 2.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
				}
				// Downloads apply only to remote, non-live items. Group 11 asks for autoplay and
				// group 12 does not. When the cache service is not bound, the same request goes
				// out as a DOWNLOAD intent to AudioCacheService.
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri,
								false, true);
					} else {
						Intent download = new Intent(
								"com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						download.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI",
								audioItem.uri);
						download.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
						startService(download);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case 12: {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
				}
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false,
								false);
					} else {
						Intent download = new Intent(
								"com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						download.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI",
								audioItem.uri);
						download.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
						startService(download);
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both simply play the chosen row.
			case 14:
			case 15: {
				playTrack(playlistIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause (16) and stop (17) act only when the service is playing this same playlist
				// and the chosen row is its current track. A row from another list is ignored.
				if (audioService != null && playlist != null) {
					Playlist nextPlaylist = audioService.getPlaylist();
					if (playlist.matches(nextPlaylist)
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pause = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist nextPlaylist = audioService.getPlaylist();
					if (playlist.matches(nextPlaylist)
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			}
			// Resets playback progress to zero. For the current track of the same playlist the
			// service seeks to 0 and the cache progress is cleared. For any other row only the
			// cache progress is cleared, and only if the cache service is bound. The list is
			// redrawn only when something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					Playlist nextPlaylist = audioService.getPlaylist();
					boolean serviceStopped = false;
					if (playlist.matches(nextPlaylist)
							&& playlist.isCurrentIndex(playlistIndex)) {
						serviceStopped = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(playlistIndex), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist
									.getUri(playlistIndex), 0);
							serviceStopped = true;
						}
					}
					if (serviceStopped) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound cache service or, when it is not bound,
			// through a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent delete = new Intent(
									"com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							delete.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI",
									audioItem.uri);
							startService(delete);
						}
					}
				}
				break;
			}
			default: {
				consumed = false;
				break;
			}
		}

		// Unhandled group ids fall through to the superclass so that its own context items keep
		// working.
		if (consumed) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds share text from an item's fields and wraps a non-empty result in the listening_to
	 * string. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
	 * 1999)". Album "B" with year "2001" and no artist gives "Song (B, 2001)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String info = title + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else {
						if (hasAlbum) {
							info += album;
							if (hasYear) {
								info += ", " + year;
							}
						} else if (hasYear) {
							info += year;
						}
					}
					info += ")";
					title = info;
				}
				// For items that show their uri, the uri is appended after a space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				// With no title the uri is used as the text, and it stays empty when the uri is
				// also empty.
				String file = item.uri;
				if (file != null && file.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	/**
	 * Reuses a single Toast so that rapid mode changes replace the visible message instead of
	 * queueing several. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Moves the local selection to index and, only when the adapter yields a track and the service
	 * is known, sends the service a play intent for that index. Without a service only the local
	 * index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The index is treated as an adapter position, so the adapter and the playlist must
			// list tracks in the same order.
			track = adapter.getItem(index);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			play.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", index);
			startService(play);
			// Clearing titleView makes bindSeekBar set the title from the service's now-playing
			// text.
			titleView = null; 
			if (!serviceBound) {
				bindingRequested = true;
				// When the connection was lost, the play intent is also used to bind, and
				// onServiceConnected then refreshes the UI. Otherwise bindSeekBar refreshes it
				// straight away.
				bindService(play, playerConnection, BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef. From here on, audioService and
			// serviceBound stay valid until disconnect or onStop.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			bindSeekBar();
			isDebugEnabled();
			AudioService.PlaybackState state = audioService.getState();
			// A service that is already paused on connect makes the elapsed time start blinking at
			// once.
			if (state == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist nextPlaylist = audioService.getPlaylist();
				// Reconciles the two playlists. An empty service list receives ours. A matching
				// service list is adopted, so both share one instance, and the adapter is
				// repointed to it. A different list is left playing untouched.
				if (nextPlaylist == null || nextPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				} else {
					if (playlist.matches(nextPlaylist)) {
						playlist = nextPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(nextPlaylist);
						}
					}
				}
				isCacheSyncEnabled();
				// Finishes a deferred autostart from onCreate once both pieces exist. As in
				// refreshList, track 0 plays only if the service is stopped or paused on another
				// list.
				if (refreshPending) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
			// The icons are drawn from saved preferences, not from the service, so they show the
			// user's last choice.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is told which file to use for this screen's cache records as soon
			// as it connects.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.handleFileName("Audio125876_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
			isCacheSyncEnabled();
		}
	};

	/**
	 * Shows exactly one of play or pause. Pause appears only when isPlaying is true and the
	 * service is playing this same playlist. For example, playing another screen's list still
	 * shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThis = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			playingThis = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so onSaveInstanceState can
		// carry it across recreation.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeInfo) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeInfo);
		}
	}

	private void setTotalTimeText(String timeInfo) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeInfo);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play resumes from the playlist's current index (0 without a playlist) after handing the
		// service this playlist. That is why play can switch the service over from another list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, prev and next are delegated to it. Otherwise
			// only the local selection moves and the list is redrawn, with no sound started.
			if (isPlayingThisPlaylist()) {
				Intent prev = new Intent(audioService.getRewindAction(), null, this,
						audioService.getClass());
				startService(prev);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent next = new Intent(audioService.getSkipAction(), null, this,
						audioService.getClass());
				startService(next);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE. Any other mode counts as on, so the next
			// click turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
			// a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				}
				default: {
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping its current track selected when the lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service has no playlist yet,
		// the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// An index is restored only when the service was playing a list other than the
				// activity's current one. If that list does not match the new one, the method
				// returns without replacing the service's list.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's own index is kept if it still points at its current item.
					// Otherwise the current item is looked up in the new list, first as an item
					// and then by uri. With no current item the index becomes -1, and setCurrentIndex is
					// skipped for any index that is not valid.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							index = newPlaylist.indexOf(serviceTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so the rows show the right
				// play or pause marker.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playingList is computed against the old playlist before it is replaced. It decides
			// whether the service should also be switched to the new list.
			if ("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio125876_PlaylistManager.currentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Modes from preferences override whatever the loaded file held, so the user's
					// current toggles survive a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved again, which also leaves the manager
					// reporting SAVED for onStop and onRestart.
					savePlaylist();
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isSeekBarEnabled();
					bindSeekBar();
					isDebugEnabled();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
					isCacheSyncEnabled();
				}
			} else if ("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved copy, the list is rebuilt from resources, and
				// PLAYLIST_EXPANDED follows later.
				expandPlaylist();
			} else if ("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio125876_PlaylistManager.currentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}
				// Progress stops even when currentPlaylist returns nothing, so the refresh indicator
				// cannot keep spinning.
				hideRefreshProgress();
			} else if ("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					// Only an expansion error needs UI work, which is stopping the refresh
					// progress. Save and load errors are ignored here.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so this screen's
			// controls show only its own list.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
				intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				// Each state sets the seek bar, time text, play and pause buttons and the blinker
				// together. Stopped and Preparing reset the position to 0:00. Paused starts the
				// blink. The other states stop it and force the time visible so that a blink phase
				// cannot leave it hidden.
				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); 
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already reads the no_track text,
						// which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); 
						break;
					}
					case Playing: {
						isSeekBarEnabled();
						// Re-binding on Playing restarts the one-second progressUpdater, which
						// stops rescheduling itself once playback ends.
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default: {
					}
				}

				// Rows show per-track playback state, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are applied only while the seek bar is cached. After onStop it
				// is null and the updates are skipped.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeInfo = TimeFormatter.format(position);
					setCurrentTimeText(timeInfo);
				} else {
					isDebugEnabled();
				}
			} else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent
						.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. While the service is stopped, a non-empty
				// text is blanked unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService
							.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev547329.app584078.broadcast.ERROR"
					.equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	private CacheSyncTask cacheSyncTask;

	// True when the cache service has a file on disk for the given uri
	private boolean isCacheFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute. doInBackground reads the activity's playlist and
		 * services through this field.
		 */
		Audio125876 activity;

		/**
		 * Walks the playlist off the UI thread and brings each cache record in line with disk and
		 * playback: completion flags, queued auto-downloads and play states. It checks isCancelled
		 * before each item, so cancelling in onStop stops it between items. It returns whether any
		 * record changed.
		 */
		@Override
        protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = NetworkUtils.isCacheEnabled();
				boolean autoQueue = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					int trackIndex = 0;
					while (trackIndex < trackCount && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.complete) {
									// A complete entry is marked incomplete when cached files are
									// not kept or its file is missing. For example, with
									// keepCached true and the file present, it stays complete.
									if (!keepCached || !activity.isCacheFilePresent(uri)) {
										activity.cacheService.setComplete(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and only for remote, non-live sources.
								if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) 
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change in any other
							// state.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != null) {
									activity.cacheService.setStatus(uri, newState);
									changed = true;
								}
							}
						}
						trackIndex++;
					}
				} else {
					int trackCount = activity.playlist.size();
					int trackIndex = 0;
					while (trackIndex < trackCount && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Without a service only the completion check runs. !(keepCached
								// && present) is the same test as the earlier !keepCached ||
								// !present.
								if (cacheItem.complete && !(keepCached && activity.isCacheFilePresent(uri))) {
									activity.cacheService.setComplete(uri, false);
									changed = true;
								}
							}
						}
						trackIndex += 1;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
        protected final void onCancelled() {
		}

		@Override
        protected final void onPostExecute(Object arg) {
			// The list is redrawn only when the task was not cancelled and some record changed.
			Boolean changed = (Boolean) arg;
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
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
	 * True only when both the service and the playlist exist and the service's playlist matches
	 * this one. Several callers rely on this to dereference audioService safely afterwards.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			// OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK
			// swaps in the repeat-one icon. ALL_TRACKS shows the plain icon, and with ONE_TRACK it
			// gets the active tint.
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(Audio125876.this,
							R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			// SHUFFLE only retints and keeps the current drawable. The other modes reset the
			// drawable to the shuffle icon with the inactive tint.
			switch (shuffleMode) {
				case SHUFFLE: {
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the local list immediately. Switching back to
			// SEQUENTIAL only changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			boolean reshuffle = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				reshuffle = true;
				if (playlist != null) {
					// The service list is reshuffled only when its order differs from the local
					// list's, so a list already in the same order, such as the adopted shared
					// instance, is not shuffled twice.
					if (serviceList.isSameOrder(playlist)) {
						reshuffle = false;
					}
				}
			}
			if (reshuffle) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The saved value is what getShuffleMode, the icons and the options menu read
				// later, so the toggle survives restarts.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service, the local playlist, the icon and preferences are all updated, which keeps
		// the onClick cycle, the options menu and the icon in agreement.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Remembers the pending sound request and asks the user to open the system write-settings
	 * screen for this package. Request code 50 brings the result back to onActivityResult, and
	 * declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent permission = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permission.setData(Uri.parse("package:"
								+ "com.mivorio.dev547329.app584078"));
						startActivityForResult(permission, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, new DialogInterface.OnCancelListener() {
					@Override
                    public void onCancel(DialogInterface di) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API level 23 (M) writing system settings needs no runtime check, so this always
		// returns true there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true);
	}
	
	/**
	 * The second step of the chain. Without storage permission it requests it, after a rationale
	 * dialog when the system asks for one, using requestCode so that onRequestPermissionsResult
	 * can finish the job. With permission already granted it sets the sound immediately.
	 */
	private void ensureStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingRequestCode is read when the button is pressed, so it
								// still holds the value stored on entry unless a cancel cleared
								// it.
								ActivityCompat
										.requestPermissions(Audio125876.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, new DialogInterface.OnCancelListener() {
							@Override
                            public void onCancel(DialogInterface di) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Only codes 1 to 3 map to a sound type. Any other code does nothing, and the pending
			// state is cleared in every case.
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen. If writing is now allowed and a request is pending,
		// the chain continues to the storage step. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingItemIndex != -1) {
					ensureStoragePermission(pendingRequestCode,
							pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The row comes from pendingItemIndex, which was stored before the request. The sound is
		// set only when the first result is granted, and the pending state is cleared afterwards
		// whatever the outcome.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void setAsSound(int playlistPosition, int soundType) {
		// Setting a sound needs mounted external storage. Live streams are refused, and so are
		// ringtones when isNotPhone reports false. Otherwise SetRingtoneService receives the item,
		// the playlist folder and the sound type, and reports back through the RINGTONE_SET or
		// ERROR broadcasts.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selection = null;
				if (playlist.isValidIndex(playlistPosition)) {
					selection = playlist.getItem(playlistPosition);
				}
				if (selection != null) {
					if (selection.source.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isNotPhone()) {
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", selection);
					intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports true when the device has a phone radio type other than NONE, or when no
	 * TelephonyManager is available.
	 */
	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;

		// The share item is always shown as an action with the share icon when enabled, and is
		// removed from the menu otherwise.
		if (shareOptionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A progress request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * With the refresh item available it is used at once and the deferred flag is cleared.
	 * Otherwise the flag is set, and onCreateOptionsMenu acts on it later.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Cleared unconditionally, so a deferred start cannot fire after the work it announced has
		// ended.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
				// The submenu check marks come from the saved preferences, so they match the
				// shuffle and repeat icons.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
				int checkId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						checkId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						checkId = R.id.repeat_mode_single;
						break;
					}
					default: {
						break;
					}
				}

				MenuItem item = sub.findItem(checkId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		Playlist.ShuffleMode playlistMode = null;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Saves the list position first, because the reloaded list restores its scroll
				// from the saved index.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder and appending the uri when the item shows it. Without a service
				// track it uses the local current item, and it falls back to the default text when
				// the result is empty.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, 
							AppUtils.getAppName(this, accentColor));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass());
					startService(stop);
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(playlistMode, null);
				// The shuffle entries report not consumed, so the superclass also receives the
				// click after the mode is set.
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(playlistMode, null);
				consumed = false;
				break;
			}
			case R.id.repeat_mode_single: {
				// Repeat entries take effect only with a playlist. Without one they go to the
				// superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					break;
				} else {
					consumed = false;
					break;
				}
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					break;
				} else {
					consumed = false;
					break;
				}
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					break;
				} else {
					consumed = false;
					break;
				}
			}
			default:
				consumed = false;
		}
		if (!consumed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Looks up the seek bar afresh and enables it only while the service plays this playlist. Max
	 * is the duration, and a position or duration of -1 shows as 0:00. While playing,
	 * progressUpdater is scheduled one second later.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00"); 
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00"); 
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Only user drags seek, and only while this playlist is playing. The time
					// label follows the thumb either way.
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeInfo = TimeFormatter.format(progress);
							setCurrentTimeText(timeInfo);
						}
					}
				});
				// The buttons are synced here, so reconnecting or resuming shows play or pause
				// correctly without waiting for a broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing. The chain stops when playback
	 * stops, the service is gone or the seek bar was cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeInfo = TimeFormatter.format(position);
						setCurrentTimeText(timeInfo);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00"); 
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isDebugEnabled();
				}
			}
		}
	};

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value, so callers pass only the three types set up by the context menu.
	 */
	private String getSoundTypeName(int soundType) {
		String name = null;
		int type = soundType;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return name;
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, so a null uri never counts as
	 * new.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = false;
		if (html != null && !html.equals(lastBadHtml)) {
			newHtml = true;
		}
		return newHtml;
	}

	// Copies the item and its stream metadata into the fields shown by the track info dialog
	private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
		String shoutcast;
		// A result that is the empty marker counts as no metadata. Then the title is the item's
		// title alone and the stream statistics section stays empty.
		if (result != null && result != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + separator + separator + result.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blank here, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs from a metadata task callback. It clears the task and the pending item right away, then
	 * posts the dialog work to the handler: it removes progress dialog 3, fills the fields, resets
	 * the scroll and shows info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio125876.this.removeDialog(3);
					fillTrackInfo(item, result);
					Audio125876.this.trackInfoScrollY = 0;
					Audio125876.this.showingTrackInfo = true;
					Audio125876.this.showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			// Creates the info dialog around a freshly inflated trackInfoView. Its button and
			// cancel handlers clear showingTrackInfo so that a later recreation does not reopen
			// it.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so it is rebuilt fresh next time.
				dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								if (Audio125876.this.infoTask != null) {
									Audio125876.this.infoTask.cancel(true);
									Audio125876.this.infoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				dlg = dialog;
				break;
			}
			default:
				dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section (artist, album, year, stream stats, description) shows its heading,
				// divider and text only when its text is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String titleValue;
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleValue = trackInfoTitle;
						} else {
							titleValue = getString(R.string.track_has_no_title);
						}
						title.setText(titleValue);
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is restored after a post so that it runs once the
								// description text has been laid out. Calling it straight away
								// could clamp to 0.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Preparing dialog 3 starts the fetch that matches the source. Live streams use
				// RemoteInfoTask unless the uri equals lastBadHtml, in which case the info shows
				// at once with an empty result. Assets use AssetInfoTask. All other sources use
				// RemoteMetadataTask. The stream status ends in showTrackInfo, the file tags in
				// the tag listener.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.source.isLiveStream()) {
						String html = item.uri;
						if (isNewHtml(html)) {
							pendingItem = item;
							RemoteInfoTask.Callback callback = new RemoteInfoTask.Callback() {
								public void onResult(
										ShoutcastInfo result) {
									showTrackInfo(item, result);
								}

								// A host without a status page (-1, -3) is remembered, so
								// isNewHtml skips it next time.
								public void onError(String url, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								}
							};
							RemoteInfoTask task = new RemoteInfoTask(
									callback);
							infoTask = task;
							task.execute(new String[] { html });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						// The file's tags fill artist, album and year. A file that could not be
						// read leaves them empty.
						InfoListener callback = new InfoListener() {
							public void onTrackInfo(
									TrackInfo info) {
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String asset = item.uri;
								// Asset paths are prefixed with the playlist folder when it is
								// set, so "a.mp3" in folder "sounds" opens "sounds/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									asset = playlist.folder + "/" + asset;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											Audio125876.this.removeDialog(3);
											String artist = "";
											String album = "";
											String year = "";
											String description = item.description;
											trackInfoTitle = item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoDescription = description;
											trackInfoShoutcast = "";
											Audio125876.this.trackInfoScrollY = 0;
											Audio125876.this.showingTrackInfo = true;
											Audio125876.this.showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(callback);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// Without a pending item, for example after a recreation that restored no
					// fetch, the progress dialog is simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Audio125876.this.removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * The track info fields are filled by fillTrackInfo and carried across recreation by the
	 * instance state, so the info dialog can be shown again with the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only while a metadata fetch is in flight. It is also saved in the instance state.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Declared volatile so that a value written on one thread is seen by reads on others.
	 */
	volatile String lastBadHtml;

	int trackInfoScrollY;

	/**
	 * Both dialog buttons get the same listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	// Fixed feature switches that gate optional refresh and logging steps
	private static boolean isSeekBarEnabled() {
		return true;
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}
}
