/*
 * Shows a playlist of audio tracks built from resource arrays, plays it through a bound
 * AudioService and caches tracks through a bound AudioCacheService. Per-track context actions
 * cover track info, ringtone, notification or alarm sound, sharing and caching. onCreate either
 * builds the playlist directly or asks Audio125869_PlaylistManager to load or expand it, and the
 * manager answers through PlaylistManagerReceiver broadcasts that install the list in the adapter
 * and the service. onStart binds both services and registers three receivers, and onStop unbinds
 * and unregisters them, so the two methods must stay paired. Playback changes reach
 * AudioServiceReceiver as broadcasts that update the seek bar, buttons, title and blinking time.
 * Shuffle and repeat modes are stored in SharedPreferences and applied to both the local and the
 * service playlist.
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
import android.net.Uri;
import android.os.AsyncTask;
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

public class Audio125869 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Starts at -1 as a "not set" marker; onCreate replaces it with the accent color, and the
	 * share actions pass it to AppUtils.getAppName when building fallback text.
	 */
	int appThemeColor = -1;
	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
	 * background of the music controls layout.
	 */
	private int toolbarSwatchColor;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * about this activity.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new NavigationHelper();
	private static boolean firstLaunch = true;

	/**
	 * The list this screen shows. onCreate builds it directly or it arrives from the playlist
	 * manager broadcasts. After onServiceConnected adopts the service's matching list, this field
	 * and the service refer to one object, so index and state changes are shared.
	 */
	private Playlist playlist;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the write-settings
	 * screen and the storage permission prompt; -1 means nothing pending. Every accept, decline or
	 * result path resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track position paired with pendingRequestCode. onActivityResult resumes only when both are
	 * not -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * True only when the activity starts without saved state. It is consumed once, by
	 * onServiceConnected or refreshTrackList, whichever first sees both a playlist and a connected
	 * service.
	 */
	private boolean pendingAutoPlay;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice while a connection is
	 * still on its way and onStop still unbinds a connection that never arrived.
	 */
	private boolean serviceBindPending = false;

	/**
	 * Takes the return value of bindService in onStart, so it is true once a bind was requested,
	 * before cacheConnection fires.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Starting tints; applyToolbarColors replaces both from the toolbar theme or the swatch text
	 * color.
	 */
	private int activeTintColor = 0xdfffffff;
	private int inactiveTintColor = 0xdfffffff;

	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view and
	 * onPrepareDialog scrolls back to it; every new lookup resets it to 0.
	 */
	int trackInfoScrollY;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item. It is set when the playlist is
	 * expandable and survives recreation through instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * True while the track info dialog is up; its OK button and cancel listener clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details the progress dialog is fetching. Non-null means a lookup is due or
	 * running. It is saved as a Parcelable, so a recreated activity reopens the lookup, and
	 * onCreate then loads the playlist with max age 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Last live-stream URL whose lookup failed with code -1 or -3. isNewHtml refuses that URL, so
	 * the same stream is not queried again and shows empty stream details instead. It is kept
	 * across recreation.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible, which makes the time
	 * blink. It is started on Paused and stopped on Stopped, Preparing, Playing and in onStop, and
	 * every stop forces the view back to visible so it never stays hidden.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private Toast statusToast = null;

	private final Handler handler = new Handler();

	private AudioCacheStore metadataTask;

	/**
	 * Refreshes the seek bar and time once and reposts itself every 1000 ms only while the service
	 * reports playing, so the chain ends by itself when playback stops. A position of -1 shows as
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * From API 23 changing system sounds needs the user-granted WRITE_SETTINGS access, checked
	 * with Settings.System.canWrite; older versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Reuses one Toast so rapid mode toggles replace the message instead of queueing several
	 * toasts. A null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; false only for PHONE_TYPE_NONE. The
	 * ringtone menu entry and setRingtoneFromTrack both depend on it.
	 */
	private boolean hasCellularPhone() {
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which stores the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the mode to the local list and the service's list, reshuffling each when SHUFFLE is
	 * chosen, then updates the icon, stores the mode name and shows the toast if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			// The service list is reshuffled only when there is no local list or isSameOrder
			// reports that its order differs from the freshly shuffled local list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !serviceList.isSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears and before getSavedShuffleMode reads it back.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the repeat mode through the service setter and the local field, then updates the
	 * icon, stores the name and toasts, in the same order as setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a
	 * stored name that is not a ShuffleMode constant and never returns null, so the fallback chain
	 * below runs only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	
	/**
	 * Same scheme as getSavedShuffleMode for REPEAT_MODE, defaulting to OFF. The playlist and
	 * service fallbacks are reached only without a preference file.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * OFF and unknown modes use the plain repeat drawable with the inactive tint. ALL_TRACKS uses
	 * the same drawable with the active tint, and ONE_TRACK switches to the repeat-one drawable
	 * with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}

		switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Gate for controls and broadcasts: true only when a service is connected, a local list exists
	 * and the service's list matches it.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable with the inactive tint. SHUFFLE only
	 * recolors to the active tint and keeps whatever drawable is set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}

		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * A tintColor of -1 means "take the text color of the toolbar theme"; any other value is used
	 * directly. The inactive tint is derived from the active one through the toolbar theme, and
	 * stays equal to it when the theme attribute is missing. Transport controls, title and times
	 * get the active tint, while shuffle and repeat start inactive until the update icon methods
	 * recolor them.
	 */
	private void applyToolbarColors(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				activeTintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
			}
		} else {
			activeTintColor = tintColor;
		}

		inactiveTintColor = activeTintColor;
		int toolbarThemeRes2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes2 != 0) {
			inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeRes2),
					activeTintColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTintColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTintColor);
		}

		ImageView previewImage = (ImageView) findViewById(R.id.prev);
		if (previewImage != null) {
			previewImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTintColor);
		}
	}

	/**
	 * False for null and for the URL stored in lastBadHtml; any other URL still gets a live
	 * lookup.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty URL and a file actually present at the
	 * service's path for that URL.
	 */
	private boolean cacheFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service object, which is read directly instead
			// of going through IPC.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused gets the blinking time at once, because no Paused
			// broadcast will arrive for it.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service receives this list without autoplay. A matching list is
				// adopted, so both sides share one object and the adapter shows the service's
				// copy. A service busy with another list is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// On a fresh start the first track plays only when the service is stopped, or
				// paused on a different list; the flag is cleared in either case, so autoplay
				// happens at most once.
				if (pendingAutoPlay) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Loads the cache index kept for this screen under its own file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.handleFileName("Audio125869_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			metadataTask = null;
		}
	};

	/**
	 * The playlist travels through the manager's static slot, not the intent, which carries only
	 * the file name. The manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.SAVE", null,
				this, Audio125869_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125869_playlist.json");
		Audio125869_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON list no older than maxAgeMillis. It answers
	 * PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.LOAD", null,
				this, Audio125869_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125869_playlist.json");
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Moves the local cursor, looks the item up through the adapter and, when both an item and a
	 * service exist, gives the service this list and starts the play action with the track index.
	 * Without an adapter item or a service nothing is played, though the cursor has moved.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", position);

			startService(playIntent);
			// updateSeekBar sets the title from the service only while this field is null, so
			// clearing it makes the next seek bar update load the new track's text.
			trackTitleView = null;	// force refresh of status

			if(!serviceBound) {
				serviceBindPending = true;
				// The play intent is reused as the bind intent when no connection exists yet;
				// serviceBindPending lets onStop unbind it even before it connects.
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int position = aItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(aItem);
		}

		int groupId = aItem.getGroupId();
		// Opening the progress dialog is what starts the lookup: onPrepareDialog reads
		// pendingTrackInfoItem and launches the matching task.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.source.isLiveStream();
					pendingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			// The system write-settings check comes first; without it the user is sent to the
			// settings screen and the request resumes from onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			// Shares a plain-text label of the chosen track; errors are toasted and no chooser is
			// opened.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = buildTrackLabel(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
				return true;
			// Queues a download without autoplay. Live streams and items that are not cacheable
			// are skipped. Without a bound cache service the request goes out as a DOWNLOAD
			// intent, which also starts the service.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item == null || !item.isCacheable() || item.source.isLiveStream()) {
						return true;
					}

					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, false);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
				return true;
			case 15:
				playTrack(position);
				break;
			case 14:
				playTrack(position);
				break;
			// Same as group 12 but with autoplay set; after a successful request it breaks to
			// reach the analytics calls instead of returning.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item == null || !item.isCacheable() || item.source.isLiveStream()) {
						return true;
					}

					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, true);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
						startService(cacheIntent);
					}
					break;
				}
				return true;
			// Cancelling needs a bound cache service, because it is a direct call with no intent
			// fallback.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			// Restarts the track from zero. When it is the service's current track in our list,
			// the player seeks to 0 and the cached progress is reset; otherwise only the stored
			// progress is reset. The rows are redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean positionChanged = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						positionChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						positionChanged = true;
					}

					if (positionChanged) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Pauses only when the chosen row is the current track of our list in the service;
			// other rows do nothing.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			// Stops playback under the same condition as group 16.
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			// Deletes the cached copy of the track, directly when the cache service is bound, else
			// through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item == null) {
						return true;
					}

					if (audioCacheService != null) {
						audioCacheService.deleteItem(item.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
						startService(cacheIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(aItem);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Publishes an expander holding id, policy, saved modes and class name through the manager's
	 * static slot, and asks the manager to expand it from the four resource arrays and save the
	 * result. The spinner started here stops on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio125869_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio125869/playlist_584078_547329_125869";
		playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio125869_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio125869_track_files);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio125869_track_titles);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio125869_track_descriptions);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio125869_track_types);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125869_playlist.json");
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Shows a spinner in place of the refresh item. Before the menu exists it only sets
	 * startProgressWhenReady, which onCreateOptionsMenu replays.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use with this activity as context, click listener and menu
	 * listener; later calls only swap the playlist. The scroll position saved by savePlaybackState
	 * is restored, then pendingAutoPlay is handled with the same rule as onServiceConnected.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio125869));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (pendingAutoPlay && playlist != null && audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isNewList = !playlist.matches(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && isNewList)) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * statusText is kept even without a view, because onSaveInstanceState stores it and the
	 * Stopped and NOW_PLAYING_TEXT handlers compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks the view up lazily, since titleBlinker and the broadcast handlers may call this before
	 * or after the controls are inflated.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears the field. It stays
	 * disabled unless the service is playing our list. With a track loaded, the maximum becomes
	 * the duration and both times are set, and -1 positions or durations show as 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingOurPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			if (trackTitleView == null) {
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

			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// Starts the once-a-second progressUpdater chain only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is reinstalled on every call. Only touch changes count: they seek when our
		// list is playing and always update the time text while a service exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				if (fromTouch) {
					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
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
		});

		// Play or pause visibility follows the service, and updatePlayPauseButtons also requires
		// that our list is the one playing.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onClick(View aView) {
		if (aView == null) {
			return;
		}

		switch (aView.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play always hands our list to the service and starts at the list's current
					// index, or at 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.next:
				// When the service is not playing our list, next only advances the local cursor
				// and redraws the rows without starting playback.
				if (isPlayingOurPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.prev:
				if (isPlayingOurPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so a click from such a mode turns
				// shuffle off.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
				switch (getSavedRepeatMode()) {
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
		}
	}

	/**
	 * Accepts the sound types 1 (ringtone), 2 (notification) and 4 (alarm); any other value
	 * throws. Callers turn request code 3 into type 4 before calling.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a phone is present for the ringtone type 1. Each failure
	 * toasts and returns. On success SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setRingtoneFromTrack(int index, int type) {
		boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!storageMounted) {
			String soundType = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLiveStream()) {
			String soundType = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_live_stream, soundType);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasCellularPhone() && type == 1) {
			String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * One listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending action and, if accepted, opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult matches. Declining or cancelling clears
	 * the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
								startActivityForResult(settingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second gate after WRITE_SETTINGS: external storage permission. If the system wants a
	 * rationale, the confirm dialog asks first. The permission request reuses the request code 1
	 * to 3, so onRequestPermissionsResult can tell the sound type. With permission already
	 * granted, the sound is applied at once and the pending pair cleared.
	 */
	private void applySoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio125869.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// request codes 1..3 map to ringtone, notification and alarm sound types 1, 2 and 4
			switch (requestCode) {
			case 1:
				setRingtoneFromTrack(index, 1);
				break;
			case 2:
				setRingtoneFromTrack(index, 2);
				break;
			case 3:
				setRingtoneFromTrack(index, 4);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Appends whichever of artist, album and year are non-empty, in that order, in parentheses
	 * after the title. Example: title "Song", artist "A", empty album, year "1999" gives "Song (A,
	 * 1999)". A remote item also gets " " and its URI. Without a title the URI alone is used. The
	 * result is always wrapped in the listening_to string, with an empty label for a null item.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean shouldShowArtist = artist != null && artist.length() > 0;
				boolean shouldShowAlbum = album != null && album.length() > 0;
				boolean shouldShowYear = year != null && year.length() > 0;
				if (shouldShowArtist || shouldShowAlbum || shouldShowYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title).append(" (");

					if (shouldShowArtist) {
						sb.append(artist);
						if (shouldShowAlbum) {
							sb.append(", ").append(album);
						}
						if (shouldShowYear) {
							sb.append(", ").append(year);
						}
					} else if (shouldShowAlbum) {
						sb.append(album);
						if (shouldShowYear) {
							sb.append(", ").append(year);
						}
					} else if (shouldShowYear) {
						sb.append(year);
					}

					sb.append(")");
					title = sb.toString();
				}

				if (item.isRemote()) {
					label = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					label = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Returns "audio_event" on every call.
	 */
	static private String getEventName() {
		String activityName = "Audio";
		String eventName = activityName.toLowerCase() + "_event";
		return eventName;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
		boolean wasHandled = true;

		switch (aMenuItem.getItemId()) {
			case R.id.share:
				String text = "";
				// The service's now-playing text is preferred unless it is empty or equals the
				// no_track string. A remote current item adds its URI after a space. Without a
				// service track, the local current item is labelled through buildTrackLabel.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackLabel = audioService.getNowPlayingText();
					if (trackLabel != null && trackLabel.length() > 0
							&& !trackLabel.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackLabel);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item = playlist.getCurrentItem();
					text = buildTrackLabel(item);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The visible row is saved before expanding, so refreshTrackList can scroll back
				// to it when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				wasHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				wasHandled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				wasHandled = false;
				break;
		}

		if (!wasHandled) {
			if (super.onOptionsItemSelected(aMenuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ids passed to showDialog, removeDialog and onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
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
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					titleText.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the newly set description has
							// been laid out; scrolling right away would be clamped to the old
							// content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
				// With nothing pending, for example after the lookup already finished, the dialog
				// removes itself through a post so removal happens after this prepare call
				// returns.
				if (pendingTrackInfoItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}
				final AudioItem item = pendingTrackInfoItem;
				final boolean isLive = item.source.isLiveStream();
				// Live streams get a server lookup unless their URL failed before, in which case
				// the dialog opens with empty stream details. Files get their tags read, from the
				// asset when bundled, else from the remote URI.
				if (isLive) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						RemoteInfoTask.Callback l = new RemoteInfoTask.Callback() {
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

						final RemoteInfoTask s = new RemoteInfoTask(l);
						trackInfoTask = s;
						s.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					// File tags arrive on the main thread and fill the dialog; a null result still
					// opens it, with empty artist, album and year.
					InfoListener l = new InfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						final AssetInfoTask s = new AssetInfoTask(l);
						trackInfoTask = s;

						try {
							String assetName = item.uri;
							// A non-empty folder is prefixed, so folder "music" and uri "a.mp3"
							// open "music/a.mp3".
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								assetName = playlist.folder + "/" + assetName;
							}
							s.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String errorMessage = getString(R.string.error_getting_track_info, item.uri);
										Toast.makeText(Audio125869.this, errorMessage, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						final RemoteMetadataTask s = new RemoteMetadataTask(l);
						trackInfoTask = s;
						s.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

	/**
	 * Clears the lookup state at once and posts the dialog work to the handler, created with this
	 * activity, so it runs on the main thread whatever thread delivered the result. The empty-info
	 * placeholder is recognised by identity. With info, the song title goes two lines below the
	 * track title and the stream text lists status, current and unique listeners, peak, maximum
	 * and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					boolean hasInfo = info != null && info != ShoutcastInfo.empty();
					String nl = System.getProperty("line.separator");
					String shoutcastText = "";
					if (hasInfo) {
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + nl + nl + info.getSongTitle() :
								item.title;
						shoutcastText =
								Audio125869.this.getString(info.online != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
										getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Background pass that makes each cache record agree with the files on disk and with what the
	 * service is doing. It returns whether any record changed, so onPostExecute redraws the rows
	 * only then.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Object[] values) {
			boolean wasUpdated = false;
			if (playlist != null && audioCacheService != null) {
				boolean keepCache = NetworkUtils.isCacheEnabled();
				boolean autoDownloadOnWifi = NetworkUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					// AudioItem.empty() is a placeholder that isSameAs should not match, so items
					// from a different list are never treated as the current download.
					AudioItem currentServiceItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// Each loop checks isCancelled, so onStop's cancel(true) ends the pass between
					// items.
					for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isDownloadItem = item.isSameAs(currentServiceItem);

						// If cached, check for completeness and state
						if (audioCacheService.containsItem(url)) {
							CacheItem cacheItem = audioCacheService.getItem(url);
							// A record marked complete is downgraded when caching is off or its
							// file is gone.
							if (cacheItem.complete && !(keepCache && cacheFileExists(url))) {
								audioCacheService.setComplete(url, false);
								wasUpdated = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download enabled, queued items that are cacheable and not
							// live are requested now without autoplay.
							if (autoDownloadOnWifi && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLiveStream()) {
									audioCacheService.download(item.uri, false, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Not the track the service is playing, so it is stopped
								if (!isSamePlaylist || !isDownloadItem) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									wasUpdated = true;
								}
							}
						}

						// The service's current item is marked streaming or playing, or paused,
						// from the live service state.
						if (isSamePlaylist && isDownloadItem) {
							if (audioService.isPlaying()) {
								audioCacheService.setStatus(url, (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								wasUpdated = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								wasUpdated = true;
							}
						}
					}
				} else {
					// Audio service is not available. just refresh cached items.
					for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						if (audioCacheService.containsItem(url)
								&& audioCacheService.getItem(url).complete
								&& !(keepCache && cacheFileExists(url))) {
							audioCacheService.setComplete(url, false);
							wasUpdated = true;
						}
					}
				}
			}

			return new Boolean(wasUpdated);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			boolean isUpdated = result.booleanValue();
			if (!isCancelled() && isUpdated) {
				if (recyclerView != null) {
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing our list, which also covers a
	 * missing service. The STATE extra must name a PlaybackState constant, because valueOf throws
	 * for anything else. After any state change the rows are redrawn so their indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				return;
			}

			if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
				intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
					// Stopped resets the bar and time, shows play and ends the blink. The title is
					// cleared unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the new track text and the pause button early and resets
					// progress, before the Playing broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Playing:
						// Playing runs updateSeekBar for the new duration and to restart the
						// progress chain.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackLabel = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
				// An empty label becomes no_track. A real label received while the service is
				// stopped becomes empty, unless the title already reads no_track.
				if (trackLabel == null || trackLabel.length() == 0) {
					trackLabel = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					trackLabel = "";
				}
				setTrackTitle(trackLabel);
			} else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Both callers assign loadedList to playlist first, so the isEqualTo check compares the
	 * service's list with the loaded one. When they differ but match, the service's current
	 * position is carried over. If that index is -1 or points at another item than the one
	 * playing, the playing item is searched in the loaded list, first as an object, then by URI.
	 * The loaded list then takes the service's playback state and is handed to the service.
	 */
	private void applyLoadedPlaylist(Playlist loadedList) {
		if (audioService == null || loadedList == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.reset();
			if (!serviceList.isEqualTo((Object) playlist)) {
				if (!serviceList.matches(loadedList)) {
					return;
				}

				int currentIndex = serviceList.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
						audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					currentIndex = -1;
					if (item != null) {
						currentIndex = loadedList.indexOf(item);
						if (currentIndex == -1) {
							currentIndex = loadedList.indexOfUri(item.uri);
						}
					}
				}
				if (loadedList.isValidIndex(currentIndex)) {
					loadedList.setCurrentIndex(currentIndex);
				}
			}

			loadedList.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedList);
		audioService.startIndex = 0;
	}

	/**
	 * isSamePlaylist is computed before playlist is replaced, so it compares the service with the
	 * previous list; a service with no list counts as the same. LOADED and EXPANDED both apply the
	 * stored modes, sync the service and refresh the rows. Only LOADED saves the list back, since
	 * expansion was requested with SAVE_AFTER_EXPANDING. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isSamePlaylist = (audioService != null) &&
					(audioService.getPlaylist() == null ||
							audioService.getPlaylist().matches(playlist));

			if ("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedList = Audio125869_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedList = Audio125869_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
				// action, to stop the refresh spinner.
				String stateName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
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
	 * Stores the first fully visible row, or 0 when none is, under listIndex for refreshTrackList.
	 * With a playlist it also stores the playback state name and the current track index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}

		editor.putInt("listIndex", listIndex);
		if(playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Exactly one of play and pause is visible, and pause only while playing our list. The buttons
	 * are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
 
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls background as it is. The text color goes to
	 * applyToolbarColors, where -1 again means "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio125869_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		// Cleared here and set by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean retainingConfig;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio125869_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of having the stub's id
			// copied onto it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appThemeColor == -1) {
			appThemeColor = AppUtils.getAccentColor(this);
		}

		boolean isIntentStart = (savedInstanceState == null);
		boolean isRestarting = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isRestarting = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay is armed only for a start without saved state, so recreation after rotation
		// does not restart playback.
		pendingAutoPlay = isIntentStart;

		if(!Audio125869_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean needsExpansion = Playlist.isExpandable(this, R.array.Audio125869_track_types, R.array.Audio125869_track_files);
			playlistExpandable = needsExpansion;
			if (needsExpansion) {
				// Necessary to show "Refresh" action
				needRefreshAction = true;

				// When an info dialog or lookup is being restored, the saved list is requested
				// with max age 0 instead of 86400000 ms (24 hours).
				if (showingTrackInfo || isRestarting) {
					loadPlaylist(0);
				} else {
					loadPlaylist(86400000);
				}
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio125869/playlist_584078_547329_125869";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio125869_track_files,
						R.array.Audio125869_track_titles,
						R.array.Audio125869_track_descriptions,
						R.array.Audio125869_track_types);
				playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.className = getClass().getName();
				playlist = playlistExpander.build();

				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags here; after recreation they come from
				// the saved state read above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio125869_track_types, R.array.Audio125869_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio125869_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				this.lastRotation = display.getRotation();
			}
		}

		// -1 makes applyToolbarColors take the tints from the toolbar theme until
		// onToolbarSwatchReady supplies a text color.
		applyToolbarColors(-1);
	}

	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus playlistStatus = Audio125869_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio125869_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent bindIntent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection loads this screen's cache index.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// Stores whether the bind request succeeded, so onStop unbinds even if the connection
			// never arrives.
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

}
