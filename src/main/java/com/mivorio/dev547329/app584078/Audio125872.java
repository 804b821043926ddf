/*
 * Runs an Android audio-player screen that lists the tracks of one playlist, drives a bound
 * playback service and a bound download-cache service, and offers per-track actions such as
 * setting a ringtone, notification or alarm sound, sharing, caching and showing track details. The
 * playlist is either built at once from resource arrays or obtained from a separate playlist
 * manager service, which takes requests as service intents and answers with broadcasts, while the
 * playlist itself passes both ways through the manager's static current-playlist slot. Player
 * state also arrives as broadcasts and is mirrored into the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat choices are kept in shared preferences and take
 * precedence over whatever a playlist carries. Services are bound and receivers registered in
 * onStart and all released in onStop, and on a fresh launch the first of onServiceConnected and
 * refreshList that finds both a playlist and a player may start track 0.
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
 * Acts as its own listener: control-bar button clicks arrive in onClick, and the PlaylistAdapter
 * built in refreshList calls back into onTrackClick and onCreateTrackContextMenu for row taps and
 * long presses.
 */
public class Audio125872 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener
{
	// Tells applyToolbarColor() to take the icon color from the toolbar theme.
	protected static final int LOLLIPOP_NOTIFICATION_AUTO_COLOR = -1;

	// Context menu group ids, also used as permission request codes.
	private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
	/**
	 * Only the ringtone, notification and alarm ids reach setTrackAsSound and
	 * onRequestPermissionsResult; the share and track-info ids just route context-menu selections
	 * in onContextItemSelected.
	 */
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int AUDIO_TRACK_INFO_GROUP_ID = 6;

	/**
	 * Keys in the getPrefs() file; each stores an enum constant's name(), read back with valueOf,
	 * so renaming a constant makes valueOf throw on values already saved.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of a saved playlist when
	 * onCreate and onRestart load it.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Receives a background and a text color from the superclass: a background of -1 means none,
	 * so toolbarColor and the control bar keep their current color, while the text color is always
	 * passed to applyToolbarColor, which reads -1 as a request for the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// Only apply a real background color.
		if (color != -1)
		{
			toolbarColor = color;
			
			LinearLayout playerControls =
					(LinearLayout)findViewById(R.id.music_controls);
			
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	/**
	 * Negative positions are dropped because playTrack would otherwise store them as the
	 * playlist's current index.
	 */
	@Override
	public final void onTrackClick(int trackIndex)
	{
		if (trackIndex < 0) { return; }

		playTrack(trackIndex);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes; entries are added only for a valid position, and the ringtone
	 * entry only on a device with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The row's title heads the menu; without an item a generic header is used and no
				// track-info entry is offered.
				menu.add(AUDIO_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone())
			{
				menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Static, so one helper is shared by every instance of the activity; isParentReachable is its
	 * only user.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	private static boolean firstRun = true;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding; it
	 * stays null until the first connection, which is why each use checks it.
	 */
	private AudioService audioService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what TRACK_INFO_DIALOG shows; onPrepareDialog reads them and
	 * onSaveInstanceState and onCreate carry them across recreation, so an open dialog is rebuilt
	 * with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last live stream whose info lookup failed with code -1 or -3; isNewHtml compares
	 * against it so that stream is not queried again. Volatile so a write from any thread is seen
	 * by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched; set before the progress dialog starts a lookup and
	 * cleared when the lookup ends or is cancelled. Saved as a parcelable so onCreate knows a
	 * lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running details lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set as soon as bindService is called for the player and reset only in onStop, so onStart
	 * does not issue a second bind while the first is still connecting.
	 */
	private boolean bindRequested = false;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds only
	 * while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set from bindService's return in onStart, so it turns true once the bind request is
	 * accepted, before the connection callback; onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * True only when onCreate had no saved state; cleared by whichever of refreshList and
	 * onServiceConnected first sees both a playlist and a player, so the automatic start happens
	 * at most once per launch.
	 */
	private boolean startupPending;

	private Audio125872.PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	private boolean blinkOn = false;
	/**
	 * Last text passed to setTrackTitle; the receiver compares it with the no_track string to
	 * decide whether a stop should blank the title, and it is saved in instance state.
	 */
	private String statusText;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the track-info
	 * callbacks use it to touch dialogs and fields from there.
	 */
	private final Handler handler = new Handler();

	private boolean retainingConfig;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Refresh action item while the options menu holds it; null before the menu exists or when the
	 * refresh action was removed.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made while refreshItem was null, so onCreateOptionsMenu can
	 * start the spinner once the item exists.
	 */
	private boolean progressWhenReady;

	/**
	 * A set-as-sound request waiting on a rationale dialog, the system permission prompt or the
	 * write-settings screen; both values are -1 when nothing is pending and are reset together on
	 * every exit path.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int lastRotation = -1;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	// UI elements
	private int activeIconColor = 0xdfffffff;
	/**
	 * Tints for the control icons; applyToolbarColor, called at the end of onCreate, replaces
	 * both.
	 */
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * -1 means not yet read; onCreate fills it from the accent color and it is passed to
	 * getAppName for the share fallback text.
	 */
	int appColor = -1;
	private int toolbarColor;

	private Audio125872.AudioServiceReceiver audioServiceReceiver;
	private Audio125872.SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Each flag gates one context-menu entry in onCreateTrackContextMenu and again its handler in
	 * onContextItemSelected; shareMenuEnabled instead decides whether the toolbar share action
	 * stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;


	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Cancelled and dropped in onStop; its activity field must be set before it is executed.
	 */
	private Audio125872.CacheRefreshTask cacheTask;
	/**
	 * Set on connection and cleared in onStop; context-menu cache actions call it directly when
	 * present and otherwise send intents to the cache service.
	 */
	private AudioCacheService cacheService;
	private AudioCacheStore cacheLoader;

	/**
	 * Builds share text for an item: the title, then album, artist and year in parentheses joined
	 * by commas, then the URI for remote items, all wrapped in the listening_to format. Example:
	 * title Song, album LP, no artist, year 1999, remote item gives "Song (LP, 1999) " followed by
	 * the URI. A null item wraps an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			text = item.title;

			// Without a title the URI alone is used and the album, artist, year and remote suffix
			// are skipped; an empty URI leaves the text empty.
			if ((text == null) || (text.length() == 0))
			{
				String address = item.uri;

				if ((address != null) && (address.length() > 0))
				{
					// If there's no title, use the URI as the title.
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// A part counts only when non-null and non-empty, so an empty string never adds a
				// stray comma.
				boolean album_ = (album != null) && (album.length() > 0);
				boolean artist_ = (artist != null) && (artist.length() > 0);
				boolean year_ = (year != null) && (year.length() > 0);

				// The first present part follows the opening parenthesis and later ones get a ", "
				// prefix; artist Ann and year 2001 with no album give " (Ann, 2001)".
				if (album_ || artist_ || year_)
				{
					text += " (";

					if (album_)
					{
						text += album;

						if (artist_)
						{
							text += ", " + artist;
						}

						if (year_)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (artist_)
						{
							text += artist;

							if (year_)
							{
								text += ", " + year;
							}
						}
						else if (year_)
						{
							text += year;
						}
					}

					text += ")";
				}

				// Remote items get their URI appended after a space, so the shared text says where
				// the track is.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Mirrors the player's broadcasts into the controls; every broadcast is ignored while the
	 * player holds some other playlist, so playback started elsewhere never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) { return; }

			if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra(
						"com.mivorio.dev547329.app584078.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);

				// The state extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for any other value, null included.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// A new track is starting: show its title, show the pause button, stop
					// blinking and reset the progress display to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}

					// The title is blanked only when it is not already the no_track message, so
					// that message survives a stop.
					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);

						stopBlinking();

						break;
					}

					// Blinking the current time marks the paused state until a Preparing, Stopped
					// or Playing broadcast stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);

						startBlinking();

						break;
					}

					default:
					{
						break;
					}
				}

				// Refresh the list so that the state of the current item is shown.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts move the bar and label without touching the progressUpdater
				// polling loop.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					String time = TimeFormatter.format(seekPosition);

					setCurrentTime(time);
				}
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; while stopped, other text is blanked unless
				// no_track is already shown, matching the Stopped branch above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the title as it was.
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles playlist manager replies: a loaded or expanded playlist is taken from the manager's
	 * static slot and installed, a failed load falls back to expandPlaylist so the list is built
	 * from resources, and an expand error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it tells whether the player
				// was on the old playlist or had none; only then is the player switched to the new
				// one below.
				boolean isPlaying =
						(audioService != null) &&
								(
										(audioService.getPlaylist() == null) ||
												(audioService.getPlaylist().matches(playlist))
								);

				// Use the preferences saved by the activity instead of the
				// ones returned by the playlist manager.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// The result comes from the static slot rather than the broadcast; a null slot
				// leaves the current playlist untouched.
				Playlist tempPlaylist = Audio125872_PlaylistManager.currentPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// swapServicePlaylist runs after the field is replaced, so its comparison with
					// the field already sees the new playlist.
					swapServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					// Written back right away so the saved file carries the modes applied above.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar is rebuilt for the new playlist and the paused blink restarted,
					// since the swap may have changed what the controls show.
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The expandPlaylist() call will update the spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same installation as the loaded case but without savePlaylist; the spinner stops
				// whether or not a playlist arrived.
				boolean isPlaying =
						(audioService != null) &&
								(
										(audioService.getPlaylist() == null) ||
												(audioService.getPlaylist().matches(playlist))
								);

				// Use the preferences saved by the activity instead of the
				// ones returned by the playlist manager.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist tempPlaylist = Audio125872_PlaylistManager.currentPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					swapServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					// As in the loaded branch, isPlaying was measured against the playlist held
					// before the swap.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING changes the screen, by stopping the spinner that expandPlaylist
				// started.
				String status =
						intent.getStringExtra(
								"com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus s =
							PlaylistStatus.valueOf(status);

					switch (s)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();

							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Player binding: on connection it reconciles the activity's playlist with the player's and
	 * may start the first track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder whose reference holds an AudioService.
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist tempPlaylist =
						audioService.getPlaylist();

				// A player with no playlist or an empty one is given ours with auto-play off, so
				// nothing starts until the user or the startup check asks.
				if ((tempPlaylist == null) || (tempPlaylist.size() == 0))
				{
					// Switch to our current playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Make sure that next playback will start at the beginning.
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(tempPlaylist))
				{
					// Take over the playlist held by the service.
					playlist = tempPlaylist;
					// Adopting the player's instance and showing it in the adapter means the list
					// and the player share one current index and play state.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(tempPlaylist);
					}
				}

				// On a fresh launch track 0 starts when the player is stopped or paused on a
				// different playlist; a track already paused in this playlist is left alone.
				if (startupPending)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.matches(tempPlaylist)))
					{
						playTrack(0);
					}
					startupPending = false;
				}
			}

			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			cacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;

			// Tells the cache service which file holds this screen's cache records once the
			// binding is live.
			cacheService.handleFileName("Audio125872_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			// cacheService itself stays set here; onStop is where it is cleared.
			cacheLoader = null;
		}
	};

	/**
	 * Starts a row: marks it current, hands the playlist to the player, sends the play action with
	 * the index, and binds with the same intent when no connection is live. The row is resolved
	 * through the adapter, so without an adapter item or without a player only the current index
	 * changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) { playlist.setCurrentIndex(position); }

		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item =
				(adapter != null) ? adapter.getItem(position) : null;

		if ((item != null) && (audioService != null))
		{
			// As we're starting with a new track, discard from the
			// current position.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			// Make sure that next playback will start at the beginning.
			audioService.setAutoPlay(false);

			// The play action is sent as a service start carrying the row index as TRACK_INDEX;
			// the same intent is reused for binding, naming the same service class.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Force the track name to be looked up again.
			trackTitleView = null;

			// When unbound, onServiceConnected will call updateSeekBar; when already bound it is
			// done here at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(startIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and hidden, making it blink while
	 * paused; it does nothing until the label has been looked up.
	 */
	private BlinkController titleBlinker =
			new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ?
						View.VISIBLE : View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the player once per 1000 ms while it plays: each run shows the position and reposts
	 * itself, and the loop ends on the first run that finds the player not playing.
	 */
	Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int seekPosition = audioService.getPosition();
				String time;

				// A position of -1 means the player has none; the bar is given -1, which
				// ProgressBar clamps to its minimum, and the label shows 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);

					time = TimeFormatter.format(seekPosition);

					setCurrentTime(time);
				}
				else
				{
					seekBar.setProgress(seekPosition);

					time = "0:00";

					setCurrentTime(time);
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
	 * milliseconds; playlistReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent loadIntent = new Intent(
				"com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.LOAD", null,
				this, Audio125872_PlaylistManager.class);

		loadIntent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME",
				"Audio125872_playlist.json");

		loadIntent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(loadIntent);
	}

	/**
	 * Shows details for a live stream once its lookup ends: the fetch state is cleared first, so a
	 * later cancel or state save finds nothing running, and the dialog work is posted to the main
	 * thread.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null) { return; }

		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(FETCHING_TRACK_INFO_DIALOG);

				String shoutcast = "";

				// No info, or the shared empty instance, shows only the item title and no listener
				// section.
				if ((info == null) || (info == ShoutcastInfo.empty()))
				{
					trackInfoTitle = item.title;
				}
				else
				{
					String newline =
							System.getProperty("line.separator");

					// The stream's song title, when present, goes two line breaks below the item
					// title; "Radio" and "Tune" give "Radio", a blank line, then "Tune".
					trackInfoTitle =
							info.getSongTitle().length() > 0 ?
									(item.title + newline + newline + info.getSongTitle()) :
									item.title;

					// Listener statistics become one line each: online status, current and unique
					// listeners, peak, maximum and bitrate, joined with the platform line
					// separator.
					shoutcast =
							getString(
									info.online != 0 ? R.string.metadata_status_online :
											R.string.metadata_status_offline) +
									newline +
									getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners) +
									newline +
									getString(R.string.metadata_peak_listeners,
											info.peakListeners) +
									newline +
									getString(R.string.metadata_max_listeners,
											info.maxListeners) +
									newline +
									getString(R.string.metadata_bitrate, info.bitrate);
				}

				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(TRACK_INFO_DIALOG);

				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the player's, stores it in
	 * preferences and optionally toasts. When both are one object, the first shuffle already
	 * reordered it, so isSameOrder is true and it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Store the mode in the current playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
		}

		// Store the mode in the player's playlist, if there is one.
		Playlist servicePlaylist =
				(audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !servicePlaylist.isSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;

		if (prefs != null)
		{
			editor = prefs.edit();

			if (editor != null)
			{
				//Store the preference
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable; the other modes reset to the shuffle drawable
	 * with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)
				findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case SHUFFLE:
				{
					shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				default:
				{
					// Treat anything else as SEQUENTIAL.

					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	/**
	 * Unlike setShuffleMode, the player's copy of the mode goes through audioService.setRepeatMode
	 * rather than the player's playlist object.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;

		if (prefs != null)
		{
			editor = prefs.edit();

			if (editor != null)
			{
				//Store the preference
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)
				findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case ONE_TRACK:
				{
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case ALL_TRACKS:
				{
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

					repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				default:
				{
					// Treat anything else as OFF.

					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	/**
	 * Reads the stored preferences, not the playlist fields, so the icons match what onClick and
	 * the options menu toggle from.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	private void startBlinking()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/**
	 * Nothing happens while currentTimeView is still null; once it exists the blinker stops and
	 * the label is left visible whatever phase it was in.
	 */
	private void stopBlinking()
	{
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the bar up again if onStop dropped it, then shows position zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service gives for that URI.
	 */
	private boolean cacheFileExists(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the player, keeping the current track where possible.
	private void swapServicePlaylist(Playlist newPlaylist)
	{
		// When the player holds a playlist that differs from the field, the new one is installed
		// only if it matches the player's; the current track then carries over by index when that
		// index still holds the player's item, otherwise by searching the new list for the item
		// and then for its URI. Example: player on item X at index 3, X now at index 5, so the new
		// list's current index becomes 5.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist activePlaylist =
					audioService.getPlaylist();

			if (activePlaylist != null)
			{
				Playlist.reset();

				if (!activePlaylist.isEqualTo((Object)playlist))
				{
					// A player on an unrelated playlist keeps it and nothing is assigned.
					if (!activePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Find the track in the new playlist that is
					// the same as the old playlist.
					int currentTrack =
							activePlaylist.getCurrentIndex();

					if ((currentTrack == -1) ||
							(!AudioItem.areSame(
									activePlaylist.getItem(currentTrack),
									audioService.getCurrentItem())))
					{
						AudioItem currentItem =
								audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentTrack =
									newPlaylist.indexOf(currentItem);

							if (currentTrack == -1)
							{
								// Try using the URL instead.
								currentTrack =
										newPlaylist.indexOfUri(
												currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					// A -1 from both searches is skipped, leaving the new list's own current
					// index.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Update the player state.
				newPlaylist.playbackState =
						audioService.getState();
			}

			// Assign the new playlist to the player.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs external-storage write permission: without it the request is parked in
	 * permissionRequestCode and pendingTrackIndex and the permission asked for with the type as
	 * request code, so onRequestPermissionsResult can resume it; with it the sound is set at once
	 * and the parked pair cleared.
	 */
	private void setTrackAsSound(int type, int position)
	{
		permissionRequestCode = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform wants a rationale, the explanation dialog comes first and only its
			// OK button issues the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(
												Audio125872.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);

										break;
									}

									// Default shares the cancel branch, so any button other than
									// OK drops the parked request.
									default:
									case DialogInterface.BUTTON_NEGATIVE:
									{
										permissionRequestCode = -1;
										pendingTrackIndex = -1;

										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio125872.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Types other than the three sound group ids set nothing, but the parked pair is still
			// cleared.
			switch (type)
			{
				case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);

					break;
				}

				case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

					break;
				}

				case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);

					break;
				}
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Write-settings access is granted on a system screen rather than a prompt, so OK opens that
	 * screen for this package with request code 50; onActivityResult rechecks canWriteSettings and
	 * resumes through setTrackAsSound, which may then ask for storage permission in turn.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
								startActivityForResult(intent, 50);

								break;
							}

							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; any other
	 * dismissal goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes equal the sound group ids and the track comes from pendingTrackIndex; the
	 * parked pair is cleared after every result, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
			{
				// An empty result array counts as denied.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
			{
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
			{
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Lower-cases the fixed prefix and appends _event, giving audio_event.
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has telephony, with a long toast
	 * for each failure. On success SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		//Check if external storage is loaded correctly
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						String typeName = getRingtoneTypeName(type);
						String message = getString(
								R.string.unable_to_set_live_stream, typeName);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();

						return;
					}

					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type needs it.
					if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						//if set ringtone, call service to get and set ringtone
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra(
								"com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra(
								"com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", type);

						//start service
						startService(ringtoneIntent);
					}
					else
					{
						// Can't set a ringtone on a device without a phone.

						String message = getString(
								R.string.unable_to_set_ringtone_on_wifi);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					String message = getString(
							R.string.error_could_not_get_selected_item);

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The title view is looked up once and cached; onStop and playTrack clear the cache so the
	 * next call looks it up again.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * True for any non-null URI other than the last failed one; null is never new.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Sets the control tints: -1 takes the toolbar theme's text color and any other value is used
	 * as given; the inactive tint is derived from the theme when a toolbar theme is defined,
	 * otherwise it equals the active one.
	 */
	private void applyToolbarColor(int color)
	{
		// If the theme has no toolbar theme attribute, activeIconColor keeps its previous value.
		if (color == LOLLIPOP_NOTIFICATION_AUTO_COLOR)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeIconColor = color;
			}
		}
		else
		{
			activeIconColor = color;
		}

		inactiveIconColor = activeIconColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			inactiveIconColor = ThemeUtils.getInactiveColor(
					ThemeUtils.resolveTheme(this, toolbarTheme), activeIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeIconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeIconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators get the inactive tint whatever the mode; a later updateModeIcons or mode
		// change gives an active mode the active tint.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeIconColor);
		}
	}

	/**
	 * Play, pause and stop reach the player only once it is bound; previous and next send rewind
	 * and skip when the player is on this playlist and otherwise only move this list's current
	 * row; the indicators step through modes read from preferences.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) { return; }

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Plays the playlist's current index, or 0 without a playlist, after handing the
				// playlist over so the index refers to it.
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra(
						"com.mivorio.dev547329.app584078.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra(
						"com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				// Without the player on this playlist only the list's selection moves; nothing
				// plays.
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getSavedShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getSavedRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the
			// mode and toasts.
			switch (mode)
			{
				case OFF:
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

					break;
				}

				case ONE_TRACK:
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

					break;
				}

				case ALL_TRACKS:
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action; onCreateTrackContextMenu adds
	 * only groups 1 to 4 and 6, and groups 11 to 19 below act on the same position. Every handled
	 * group returns true even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case AUDIO_TRACK_INFO_GROUP_ID:
			{
				if (playlist != null)
				{
					// Track positions here are not range-checked, so the playlist's getItem must cope
					// with any index.
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						showDialog(FETCHING_TRACK_INFO_DIALOG);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSound(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, position);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, position);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSound(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSound(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String title = describeItem(audioItem);

							if (title.length() == 0)
							{
								title = getString(R.string.listening_to,
										AppUtils.getAppName(this, appColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			case 11:
			{
				// Download the track, then play it.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Only cacheable, non-live items are downloaded; the bound cache service is
					// called directly, otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			}

			case 12:
			{
				// Download the track without playing it.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}

				break;
			}

			// Cancelling needs the bound cache service; there is no intent route.
			case 13:
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			// Both groups start the row through playTrack.
			case 14:
			case 15:
			{
				playTrack(position);

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			}

			// Pause, like stop below, applies only when this row is the current track of the
			// playlist the player holds.
			case 16:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				break;
			}

			case 17:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			// For the player's current track it seeks to 0 and zeroes the saved progress; for any
			// other row only the saved progress is zeroed, which needs the cache service. The list
			// refreshes only when one of these happened.
			case 18:
			{
				// Rewind the track to the beginning.
				if ((audioService != null) && (playlist != null))
				{
					boolean rewound = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						rewound = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);

						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Deletes the cached copy, through the bound service or by a DELETE intent.
			case 19:
			{
				// Delete the cached file.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.mivorio.dev547329.app584078.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Builds an empty expander with the saved modes, leaves it in the manager's static slot and
	 * only then starts EXPAND with the resource arrays listing files, titles, descriptions and
	 * track types, so the slot is filled before the intent is delivered. playlistReceiver handles
	 * the PLAYLIST_EXPANDED and ERROR replies.
	 */
	private void expandPlaylist()
	{
		// Create the service intent.
		Intent intent = new Intent(
				"com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio125872_PlaylistManager.class);

		// Create the playlist expander, populating it with default behaviour.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.id = "Audio125872/playlist_584078_547329_125872";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();

		// Hand the playlist to the manager through its static member.
		Audio125872_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio125872_track_files);

		intent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio125872_track_titles);

		intent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio125872_track_descriptions);

		intent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio125872_track_types);

		intent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME",
				"Audio125872_playlist.json");

		intent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service.
		startService(intent);

		// Set the Refresh item to Spinning mode.
		updateRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
	 * stored by savePlaylistState and, on a fresh launch with a player present, may start track 0.
	 * Nothing happens before recyclerView exists.
	 */
	private void refreshList()
	{
		if (recyclerView == null) { return; }

		// Create our list adapter and set it on the list view, if necessary.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio125872
					));
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previous scroll position, if possible.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		// getPreferences is the activity's own file, separate from getPrefs(); the list position
		// here comes from savePlaylistState.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// At the start of the activity, start playback if the player is idle.
		if ((startupPending) && (playlist != null) && (audioService != null))
		{
			// Same rule as in onServiceConnected: stopped, or paused on another playlist, starts
			// track 0.
			boolean trackAlreadyPlaying =
					playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped())
			{
				playTrack(0);
			}
			else if ((audioService.isPaused()) && (!trackAlreadyPlaying))
			{
				playTrack(0);
			}

			startupPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.mivorio.dev547329.app584078.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Because getString gets OFF's name as default, mode is null only when getPrefs() returned
	 * null, and only then do the playlist, the player and finally OFF decide. A stored value that
	 * names no RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// If no stored preference, use the playlist's mode.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If no stored preference, use the playlist's mode.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row for refreshList to scroll back to, plus the playlist's
	 * play state and current index; -1, meaning no row is fully visible, is stored as 0.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			// Scroll the list to the top item for now.
			if (listIndex == -1) { listIndex = 0; }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the player holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) &&
				((playlist != null) && (playlist.matches(audioService.getPlaylist()))));
	}

	/**
	 * Android 6.0 (API 23) and later need the write-settings grant; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Without a TelephonyManager the device is assumed to have a phone; otherwise any phone type
	 * other than NONE counts.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone;

		TelephonyManager manager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// Assume that there is a phone if the TelephonyManager
		// is not available.
		hasPhone = manager == null;

		if (manager != null)
		{
			hasPhone =
					(manager.getPhoneType() !=
							TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhone;
	}

	/**
	 * Replaces the refresh item's view with a progress bar, or defers that to onCreateOptionsMenu
	 * through progressWhenReady when the item does not exist yet.
	 */
	private void updateRefreshSpinner()
	{
		// Set the Refresh item to Spinning mode.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));

			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not start a spinner.
	 */
	private void stopRefreshSpinner()
	{
		// Cancel the spinning mode on the Refresh item.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * Pause shows only when the caller says playing and the player is on this playlist, and play
	 * shows otherwise, so exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the bar up on every call and enables it only while the player is on this playlist;
	 * with a track it sets the maximum to the duration, shows position and total (0:00 for -1),
	 * starts the polling loop if playing, and installs a listener that seeks on user drags.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				// Get the seek bar properties from the service.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String time;

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);

						time = TimeFormatter.format(seekPosition);

						setCurrentTime(time);
					}
					else
					{
						seekBar.setProgress(0);

						time = "0:00";

						setCurrentTime(time);
					}

					int duration = audioService.getDuration();
					String duration_text = "0:00";

					if (duration != -1)
					{
						duration_text = TimeFormatter.format(duration);
					}

					setTotalTime(duration_text);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
					                              int progress,
					                              boolean fromUser)
					{
						// This event can be fired programmatically in addition to by user input.
						// Limit changes to when it is initiated by the user to prevent looped events
						if (fromUser && (audioService != null))
						{
							// A drag while another playlist has taken over only moves the label,
							// not the player.
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{ }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{ }
				});

				// The buttons follow the player's live state here rather than a broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Supplies the superclass with the class names from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Puts the current playlist in the manager's static slot before sending SAVE, so the manager
	 * saves this instance.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.SAVE", null,
				this, Audio125872_PlaylistManager.class);

		saveIntent.putExtra(
				"com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME",
				"Audio125872_playlist.json");

		Audio125872_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved UI state, and
	 * then builds the playlist from resources, asks the manager to load it, or waits for a load or
	 * expand the manager is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio125872_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}


		// The layout must contain R.id.recycler; it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)
		{
			appColor = AppUtils.getAccentColor(this);
		}

		boolean trackInfoPending;

		// Restores the dialog fields, title text and menu flags written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			trackInfoPending =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");

			pendingItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a lookup was in progress, which counts as pending track
			// info.
			if (pendingItem != null) { trackInfoPending = true; }

			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		startupPending = (savedInstanceState == null);

		// With the manager idle, an expandable playlist is loaded from its saved file; otherwise
		// the playlist is built here from the resource arrays and shown.
		if (!Audio125872_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio125872_track_types,
							R.array.Audio125872_track_files);

			if (playlistExpandable)
			{
				// Include the spinner, it will be animated before the first
				// visible call to onPrepareOptionsMenu() occurs.
				needRefreshAction = true;

				// A showing or pending details dialog passes 0 instead of one day as the maximum
				// age.
				long maxAge = (showingTrackInfo || trackInfoPending) ?
						0L : ONE_DAY;

				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.id = "Audio125872/playlist_584078_547329_125872";

				Playlist.PlaylistExpander loaded =
						expander.withResources(this,
								R.array.Audio125872_track_files,
								R.array.Audio125872_track_titles,
								R.array.Audio125872_track_descriptions,
								R.array.Audio125872_track_types);

				loaded.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.className = getClass().getName();

				playlist = loaded.build();

				refreshList();
			}
		}
		else
		{
			// The manager is busy and will broadcast its result; expandability is computed only on
			// a fresh start, since on recreation it came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio125872_track_types,
								R.array.Audio125872_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio125872_PlaylistManager.isExpanding(this))
			{
				updateRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads if any are configured.
		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor for the toolbar theme's text color.
		applyToolbarColor(LOLLIPOP_NOTIFICATION_AUTO_COLOR);
	}

	/**
	 * Binds the player and the cache service, registers the three receivers, each only when not
	 * already registered, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent startIntent = new Intent(
					"com.mivorio.dev547329.app584078.audio.action.START", null,
					this, AudioService.class);

			startIntent.putExtra(
					"com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service; once connected it loads this screen's cache file.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent(
					"com.mivorio.dev547329.app584078.AudioCache.action.START", null,
					this, AudioCacheService.class);

			cacheBound = bindService(cacheIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new
					IntentFilter("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters, and drops the cached seek bar and title views so the next
	 * onStart looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
				!Audio125872_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		stopBlinking();

		// bindRequested is reset only after an unbind, so a bind still pending is not requested
		// twice by onStart; a pending bind is unbound too.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * After a restart an expanded playlist is expanded again and a saved one reloaded with one day
	 * as maximum age; other statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();

			PlaylistStatus playlistStatus =
					Audio125872_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// expandPlaylist() will start the "spinner".
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Reload the playlist from storage into memory.
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels a running details lookup and drops the player reference, which onServiceDisconnected
	 * and onStop leave set.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved whenever the screen leaves the foreground.
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio125872_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; a
	 * granted setting resumes the parked request, a refused one drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
				{
					// Permission was granted.
					setTrackAsSound(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Keys must match those read in onCreate; the scroll offset is written only while the details
	 * dialog shows and its view exists, otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView =
						trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The share action is kept, always shown with its icon, only when shareMenuEnabled; the
	 * refresh item is kept and remembered only when needRefreshAction, and a deferred spinner
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create the options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide the Share option if it's not configured.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hide the menu refresh icon if it's not configured.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				updateRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries for the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Check the current shuffle mode.
				item = submenu.findItem(getSavedShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) { item.setChecked(true); }
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Check the current repeat mode.
				int id = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other mode check
				// repeat_mode_off.
				switch (getSavedRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(id);
				if (item != null) { item.setChecked(true); }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text is the player's now-playing text plus a remote item's URI when the player has a
	 * track, otherwise describeItem of the list's current row, otherwise the app name. Shuffle
	 * entries return handled false so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String title = "";

				if (audioService != null)
				{
					if (audioService.hasTrack())
					{
						String text = audioService.getNowPlayingText();

						if ((text != null) && (text.length() > 0) &&
								(!text.equals(getString(R.string.no_track))))
						{
							title = getString(R.string.listening_to, text);
						}

						// Use the URI of the item in the player, as it
						// might differ from the current item in the list.
						AudioItem currentItem = audioService.getCurrentItem();

						// The player's item URI is used since it may differ from the list's
						// current row.
						if ((currentItem != null) && currentItem.isRemote())
						{
							if (title.length() > 0)
							{
								title += " ";
							}

							title += currentItem.uri;
						}
					}
					else
					{
						if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						{
							AudioItem item2 = playlist.getCurrentItem();

							title = describeItem(item2);
						}
					}


				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						AudioItem item2 = playlist.getCurrentItem();

						title = describeItem(item2);
					}
				}

				// Falls back to listening_to with the app name when nothing else produced text.
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to,
							AppUtils.getAppName(this, appColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);

				break;
			}

			case R.id.refresh:
			{
				savePlaylistState();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			}

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.shuffle_mode_on:
			{
				// Apply the new shuffling mode to the activity and the service.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				// handled false passes the item on to super.onOptionsItemSelected after the mode
				// is applied.
				handled = false;

				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Apply the new shuffling mode to the activity and the service.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				handled = false;

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					break;
				}

				// Without a playlist the repeat entries do nothing here and go to the superclass.
				handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					break;
				}

				handled = false;

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					break;
				}

				handled = false;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			default:
			{
				handled = false;

				break;
			}
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Ids for the managed dialogs shown with showDialog and dropped with removeDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	private static final int FETCHING_TRACK_INFO_DIALOG = 3;

	/**
	 * Runs on every showDialog: the details dialog is filled from the trackInfo fields, and the
	 * progress dialog starts a new lookup, so each showDialog(FETCHING_TRACK_INFO_DIALOG) launches
	 * one.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView)
								trackInfoView.findViewById(R.id.title_text);

						if (titleText != null)
						{
							// A null or empty title shows the track_has_no_title string.
							String title = (trackInfoTitle != null) &&
									(trackInfoTitle.length() > 0) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title);

							titleText.setText(title);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, listener and description sections each show only
						// for non-empty text, with their heading and divider hidden alongside.
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
							if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);

								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
							if (artistLine != null) { artistLine.setVisibility(View.GONE); }
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
							if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);

								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
							if (albumLine != null) { albumLine.setVisibility(View.GONE); }
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
							if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);

								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
							if (yearLine != null) { yearLine.setVisibility(View.GONE); }
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(
								R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(
								R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(
								R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);

								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}

							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
							if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);

								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)
										trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// Posted so the scroll runs after the new text is laid out;
									// scrolling earlier would be limited by the old content
									// height.
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
							if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}

			// Live streams get listener info from RemoteInfoTask unless the URI is the last failed
			// one; other items get tags through AssetInfoTask for bundled assets or
			// RemoteMetadataTask otherwise. Each path ends in TRACK_INFO_DIALOG or in removing the
			// progress dialog.
			case FETCHING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					String urlOrPath = item.uri;

					if (item.source.isLiveStream())
					{
						if (isNewHtml(urlOrPath))
						{
							RemoteInfoTask.Callback listener =
									new RemoteInfoTask.Callback()
									{
										@Override
										public void onResult(final ShoutcastInfo info)
										{
											onTrackInfoLoaded(item, info);
										}

										@Override
										public void onError(String html, int code)
										{
											// Codes -1 and -3 keep the stream as the last bad HTML, so
											// it is not queried again; other codes are ignored.
											if ((code == -1) || (code == -3))
											{
												lastBadHtml = html;
											}
										}
									};

							// Set again so a state save during the lookup still records the item.
							pendingItem = item;
							RemoteInfoTask infoTask = new RemoteInfoTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(urlOrPath);
						}
						else
						{
							// A known failing stream skips the network and shows the plain details
							// at once.
							onTrackInfoLoaded(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						InfoListener listener =
								new InfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// A null TrackInfo yields three nulls and so takes the
								// plain-details branch below.
								final String album = (info != null) ? info.album : null;
								final String artist = (info != null) ? info.artist : null;
								final String year = (info != null) ? info.year : null;

								// The fetch is over, so a later cancel or save has nothing to stop.
								trackInfoTask = null;
								pendingItem = null;

								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(FETCHING_TRACK_INFO_DIALOG);

										String title = item.title;

										// With at least one tag the three values are copied as
										// they are, and onPrepareDialog hides any that is null or
										// empty.
										if ((album == null) &&
												(artist == null) &&
												(year == null))
										{
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										else
										{
											trackInfoTitle = title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
										}

										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						};

						// The task is stored before the asset is opened so the failure path below
						// can clear it.
						if (item.isAsset())
						{
							AssetInfoTask assetTask =
									new AssetInfoTask(listener);

							trackInfoTask = assetTask;

							try
							{
								String url = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								// Assets live under the playlist folder when it is set: folder
								// music and URI a.mp3 open music/a.mp3.
								if ((folder != null) && (!"".equals(folder)))
								{
									url = folder + "/" + url;
								}

								AssetFileDescriptor afd =
										getAssets().openFd(url);

								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								// A missing asset still shows the title and description, without
								// tags.
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(FETCHING_TRACK_INFO_DIALOG);

											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else
						{
							// Anything neither live nor an asset is read through
							// RemoteMetadataTask from its URI.
							RemoteMetadataTask metadataTask =
									new RemoteMetadataTask(listener);

							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
					}
				}
				else
				{
					// Nothing to fetch, just get rid of the dialog.

					if (handler != null)
					{
						// With no pending item the progress dialog is removed on a later
						// main-thread turn, after it has been shown.
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(FETCHING_TRACK_INFO_DIALOG);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * The progress dialog is indeterminate and its cancel stops the running lookup; the details
	 * dialog inflates the view that onPrepareDialog fills and onSaveInstanceState reads the scroll
	 * offset from.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case FETCHING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog =
						new ProgressDialog(this);

				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel stops the lookup and forgets the dialog only while a lookup is
						// running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(FETCHING_TRACK_INFO_DIALOG);
						}
					}
				});

				return progressDialog;
			}

			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater =
						LayoutInflater.from(this);

				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Either way of closing clears showingTrackInfo, so the dialog is
								// not rebuilt after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
		}

		return super.onCreateDialog(id);
	}

	// Brings the cache state of the playlist items in line with the player.
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist, player and
		 * cache service through it on a worker thread.
		 */
		Audio125872 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;

			boolean changed = false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// Read once per run, so a settings change during a run applies to the next one.
				boolean keepCachedFiles = NetworkUtils.isCacheEnabled();

				boolean downloadQueuedFiles =
						NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean trackOfCurrentActivityIsPlaying =
							activity.playlist.matches(
									activity.audioService.getPlaylist());

					// When the player is on another playlist, rows are compared with
					// AudioItem.empty(), and the status update at the end of the loop is skipped
					// anyway because trackOfCurrentActivityIsPlaying is false.
					AudioItem currentItem = trackOfCurrentActivityIsPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) { break; }

						AudioItem item =
								activity.playlist.getItem(i);

						if (item == null) { continue; }

						String from = item.uri;
						boolean thisFileIsPlaying =
								item.isSameAs(currentItem);

						if (activity.cacheService.containsItem(from))
						{
							CacheItem cacheItem =
									activity.cacheService.getItem(from);

							// A completed entry is unmarked unless caching is on and its file
							// still exists; caching on but the file deleted unmarks it.
							if (cacheItem.complete &&
									!(keepCachedFiles && activity.cacheFileExists(from)))
							{
								// The file is marked as cached but it
								// should not be kept.
								activity.cacheService.setComplete(from, false);

								changed = true;
							}

							CacheItem.CacheState cacheStatus =
									cacheItem.state;

							// Queued entries start downloading only when auto-download is on and
							// the item is cacheable and not live.
							if (downloadQueuedFiles && (cacheStatus == CacheItem.CacheState.QUEUED))
							{
								// The file was queued for later downloading.
								if (item.isCacheable() && !item.source.isLiveStream())
								{
									activity.cacheService.download(
											item.uri, false, false);
								}
							}
							else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
									(cacheStatus == CacheItem.CacheState.STREAMING)) &&
									((!trackOfCurrentActivityIsPlaying) ||
											(!thisFileIsPlaying)))
							{
								// A row still marked playing or streaming that is not the player's
								// current item is reset to STOPPED.
								activity.cacheService.setStatus(
										from, CacheItem.CacheState.STOPPED);

								changed = true;
							}
						}

						// The player's current row takes its state: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped player leaves the row's status
						// unchanged.
						if ((trackOfCurrentActivityIsPlaying) && (thisFileIsPlaying))
						{
							CacheItem.CacheState status;

							if (activity.audioService.isPlaying())
							{
								status = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused()) { continue; }

								status = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setStatus(from, status);

							changed = true;
						}
					}
				}
				else
				{
					// Iterate through the playlist for items to evict.
					int count = activity.playlist.size();

					// Without a player, only completed entries that should not be kept are
					// unmarked.
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) { break; }

						AudioItem item =
								activity.playlist.getItem(i);

						if (item == null) { continue; }

						String from = item.uri;

						if (activity.cacheService.containsItem(from) &&
								activity.cacheService.getItem(from).complete &&
								!(keepCachedFiles && activity.cacheFileExists(from)))
						{
							activity.cacheService.setComplete(from, false);

							changed = true;
						}
					}
				}
			}

			// The Boolean tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// Rows are redrawn on the main thread only for an uncancelled run that changed
			// something.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter =
									activity.recyclerView.getAdapter();

				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}
}
