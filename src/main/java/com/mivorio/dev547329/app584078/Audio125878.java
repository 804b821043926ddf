/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, seek, skip,
 * shuffle and repeat controls that drive AudioService, and per-track context actions that use
 * AudioCacheService, SetRingtoneService and a track-info dialog. The playlist comes from one of
 * two places. A non-expandable list is built at once from resource arrays. An expandable list is
 * loaded, expanded and saved by the Audio125878_PlaylistManager service, which hands the result
 * back through a static slot and a broadcast that PlaylistManagerReceiver handles. onStart binds
 * both services and registers the receivers, and onStop unbinds and unregisters them, so every
 * field that points at a service or view is valid only between those two calls. Track info takes
 * two managed dialogs in turn: progress dialog 3 starts a lookup task, and the task's callback
 * reaches showTrackInfo, which opens info dialog 2.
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
 * Acts as its own click listener for the player buttons and as the adapter's listener for row
 * clicks and row context menus. Most state lives in the fields below and is shared between the
 * lifecycle callbacks, the service connections and the receivers, all of which run on the main
 * thread.
 */
public class Audio125878 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

	/**
	 * Static, so every instance of this activity shares one helper; it is only consulted by
	 * isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
	private static boolean firstLaunch = true;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume a pending set-as-sound request.
	 */
	private static final int STREAM_INFO_REQUEST = 50;

	/**
	 * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog can refill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and it is passed
	 * to AppUtils.getAppName when share text falls back to the app name.
	 */
	int brandColor = -1;
	private int toolbarColor;
	/**
	 * The trackInfo fields hold the text of info dialog 2 apart from its views. They are written
	 * to the saved state and read back in onCreate, so the same dialog can be rebuilt after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onSaveInstanceState keys the
	 * scroll capture on it, and onCreate uses it to pass a zero max age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; set before showDialog(3) and cleared when the lookup ends
	 * or is cancelled. Because it is saved as a parcelable, a lookup interrupted by recreation is
	 * started again.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; onCreateDialog(3)'s cancel listener and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live-stream uri equal to this value skips the remote metadata lookup; it survives
	 * recreation under the saved key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays describe a list that has to be expanded through the
	 * playlist manager; it decides whether onStop saves and whether onRestart asks the manager for
	 * status.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when onCreate runs with no saved state; both onServiceConnected and refreshList
	 * honour it and clear it, whichever one has both a playlist and a service first.
	 */
	private boolean needsRefresh;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options-menu refresh item, or null while the menu is not built or when refreshFlag is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu turns it
	 * into a spinner once the menu is built.
	 */
	private boolean progressFlag;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists.
	 */
	private boolean refreshFlag;
	/**
	 * Last text set on the track title view, saved so the title survives recreation and compared
	 * against the no-track string when playback stops.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop so its background loop stops at the next item.
	 */
	private CacheSyncTask sync;
	private AudioCacheStore loadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Pending set-as-sound request: the context-menu group (1 ringtone, 2 notification, 3 alarm)
	 * and the playlist position it was chosen on. -1 in both means no request is pending. The
	 * values are kept across the asynchronous permission dialog and settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionMode = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playlistMode = PlayerType.STREAM;
	/**
	 * Reused by showToast so that a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * ARGB colours with alpha 0xDF, used until applyThemeColor derives colours from the theme;
	 * defaultColor tints active controls and accentColor tints inactive indicators.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set once the connection arrives; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind a second time while the first bind is in flight. onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Capability switches for the context menu and share action; each gates both adding a menu
	 * entry and acting on it.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean canShareMenu = true;
	/**
	 * Flipped on every blink tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private boolean cacheBound;
	/**
	 * Created when the activity is constructed, which happens on the main thread, so runnables
	 * posted here from lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the AudioService binding. On connect it wires the controls, then reconciles the
	 * player's playlist with this activity's playlist, and may autostart the first track after a
	 * fresh create.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose reference yields the AudioService
			// instance; any other binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			bindPlayerControls();

			// A player already paused on connect starts the blinking time display, the same cue
			// the Paused broadcast gives.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// make sure audio player is using our playlist
			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// Three cases. If the player holds a non-empty list that matches ours, its
				// instance is adopted so the rows show its current index and state. If the
				// player's list is empty or null, ours is pushed to it. If it holds a different
				// non-empty list, nothing is replaced and that other list keeps playing.
				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					if (playlist.matches(newPlaylist))
					{
						// show service playlist
						playlist = newPlaylist;
						// startIndex 0 and auto-play off are set together each time a playlist is
						// given to the player here, so it does not begin playing merely because it
						// received a list.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}
				else
				{
					// replace player playlist with our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// needsRefresh is true only after a fresh create with no saved state. It makes the
				// first track start once the service is available, unless the player is playing or
				// paused on this list, and is cleared so it fires only once.
				if (needsRefresh)
				{
					boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
					// && binds tighter than ||, so this reads stopped OR (paused AND on another
					// list). Example: paused on this same list gives false || (true && false), so
					// the paused track is kept rather than restarted at track 0.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList)
					{
						// start new playlist
						playTrack(0);
					}
					needsRefresh = false;
				}
			}

			// The shuffle and repeat indicators are redrawn from the stored preferences, not from
			// the player, because getShuffleMode and getRepeatMode read preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy, so code
		// that tests audioService for null does not see the disconnect.
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding, which the cache-related context actions and
	 * CacheSyncTask use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Hands the service the file name it uses for this activity's cache data.
			cacheService.handleFileName("Audio125878_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Each tick toggles the current-time view. BlinkController is started when playback pauses and
	 * stopped, with the view forced visible, when playback resumes or stops or the activity stops.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position once a second and reschedules itself only while the player reports
	 * playing, so the chain ends by itself after a pause or stop. bindPlayerControls starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 is the player's "no position" value; the label then shows 0:00 instead of
					// a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Background pass that reconciles the cache service's entries with the playlist and with what
	 * the player is doing. doInBackground returns true if it changed any entry, and onPostExecute
	 * then redraws the list. The activity field has to be set before execute, because the
	 * background code reaches every field through it.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean>
	{
		Audio125878 activity;

		protected final Boolean doInBackground(Void... params)
		{
			// Don't bother synchronizing if we don't have a playlist yet
			boolean modified = false;

			// Without both a playlist and a cache service there is nothing to reconcile, and the
			// result stays false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// With caching on, a complete entry whose file still exists on disk is left alone.
				// Entries without a file, or all entries when caching is off, are marked incomplete.
				boolean clean = NetworkUtils.isCacheEnabled();
				boolean auto = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// synchronize cache with playback service
					boolean playling = activity.playlist.matches(activity.audioService.getPlaylist());

					// when audio service in same playlist as activity,
					// get current song before we iterate through track list
					AudioItem current = playling ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();

					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// after at most one more item.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fileName = item.uri;
						boolean isCurrent = item.isSameAs(current);

						if (activity.cacheService.containsItem(fileName))
						{
							// item is in cache map
							// get current state and perform deferred actions

							CacheItem ci = activity.cacheService.getItem(fileName);

							if (ci.complete)
							{
								// entry is complete
								if (clean && fileExists(activity, fileName))
								{
									// keep the cached file
								}
								else
								{
									// mark the entry incomplete
									activity.cacheService.setComplete(fileName, false);
									modified = true;
								}
							}

							CacheItem.CacheState state = ci.state;

							// With auto-download on, entries still QUEUED are started here, but
							// only for cacheable items that are not live streams, since a live
							// stream has no end to download.
							if (auto && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable())
								{
									if (!item.source.isLiveStream())
									{
										// kick off download in background (autoplay off)
										activity.cacheService.download(item.uri, false, false);
									}
								}
							}
							else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
							{
								if (!playling || !isCurrent)
								{
									// clear playing and streaming states
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The player's current track on this list is re-marked from the live
						// state: STREAMING or PLAYING while playing, PAUSED while paused. A
						// stopped player leaves the mark as set above.
						if (playling && isCurrent)
						{
							// track is playing
							if (activity.audioService.isPlaying())
							{
								// show whether playing from cache or streaming
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
								}
								else
								{
									// currently playing cached file
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
								}

								modified = true;
							}
							else if (activity.audioService.isPaused())
							{
								// paused
								activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else
				{
					// synchronize cache without playback service

					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fileName = item.uri;

						if (activity.cacheService.containsItem(fileName))
						{
							CacheItem ci = activity.cacheService.getItem(fileName);

							if (ci.complete)
							{
								// entry is complete
								if (clean && fileExists(activity, fileName))
								{
									// keep the cached file
								}
								else
								{
									// mark the entry incomplete
									activity.cacheService.setComplete(fileName, false);
									modified = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					// no cache service
				}
			}

			return modified;
		}

		protected final void onCancelled()
		{
			// no action
		}

		/**
		 * Runs on the UI thread after doInBackground; a cancelled task or an unchanged cache skips
		 * the full redraw.
		 */
		protected final void onPostExecute(Boolean modified)
		{
			if (!isCancelled())
			{
				if (modified)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False for a null or empty name or when no cache service is bound; otherwise checks the cache
	 * service's path for that uri on disk.
	 */
	private static boolean fileExists(Audio125878 activity, String fileName)
	{
		return activity.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds share text from the item's fields. A non-empty title gets "(artist, album, year)"
	 * with only the parts present, and remote items then get a space and the uri. Example: title
	 * "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". With no title the uri
	 * alone is used. The result is passed into the listening_to format string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean useArtist = (artist != null && artist.length() > 0);
				boolean useAlbum = (album != null && album.length() > 0);
				boolean useYear = (year != null && year.length() > 0);
				// The bracket is only opened when at least one of artist, album or year is
				// present, so a bare title gets no empty "()".
				if (useArtist || useAlbum || useYear)
				{
					title += " (";
					if (useArtist)
					{
						title += artist;
						if (useAlbum)
						{
							title += ", " + album;
						}
						if (useYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (useAlbum)
						{
							title += album;
							if (useYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (useYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				// Remote tracks also carry their uri so the receiver of the shared text can reach
				// the stream or file.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				description = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * type is the context-menu group (1, 2 or 3) and pos the playlist position; both are stored
	 * first so the asynchronous rationale dialog and onRequestPermissionsResult can find them
	 * again. The group number doubles as the permission request code, which is why
	 * onRequestPermissionsResult switches on the same values 1 to 3.
	 */
	private void setAsSoundWithPermission(int type, int pos)
	{
		pendingRequestCode = type;
		pendingPermissionMode = pos;
		int requestCode = pendingRequestCode;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						// OK and Cancel share this listener, so it branches on which button was
						// pressed; any answer other than OK drops the pending request.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// pendingRequestCode is read when the button is pressed, not when the
							// dialog was built.
							ActivityCompat.requestPermissions(Audio125878.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingPermissionMode = -1;
							break;
						}
						}
					}
				},
						new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPermissionMode = -1;
							}
						}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// We already have permission, no need to explain
			switch (requestCode)
			{
			// Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
			// (2), 3 to TYPE_ALARM (4). setAsSound takes the position first and the type second.
			case 1:
				setAsSound(pendingPermissionMode, 1);
				break;
			case 2:
				setAsSound(pendingPermissionMode, 2);
				break;
			case 3:
				setAsSound(pendingPermissionMode, 4);
				break;
			}

			// Set state to show we have no pending request
			pendingRequestCode = -1;
			pendingPermissionMode = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * PlaylistManagerReceiver adopts the list or falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Use the manager service.
		Intent i = new Intent("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.LOAD",
				null, this, Audio125878_PlaylistManager.class);
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125878_playlist.json");
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Ends a live-stream lookup. It clears the pending lookup at once, then posts the dialog work
	 * to the main thread so it is safe to call from a task callback. The posted step removes
	 * progress dialog 3, fills the trackInfo fields and shows dialog 2, whose onPrepareDialog
	 * copies them into the views.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);

					// ShoutcastInfo.empty() is compared by reference as the "no metadata" marker.
					// With metadata, the stream's current song title goes under the item title,
					// separated by a blank line.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lineSep = System.getProperty("line.separator");

						// Example: item title "Live" and song title "X" give "Live", a blank line,
						// then "X"; an empty song title leaves the item title alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep
								+ lineSep + info.getSongTitle() : item.title;

						// online is an int flag where any non-zero value counts as online; the
						// listener, peak, max and bitrate figures follow on separate lines.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSep
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A stream lookup has no artist, album or year, so these are blanked and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog opens at the top; a restored dialog gets its offset from saved
					// state instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The helper classes (TrackInfoListener, AudioInfoRefreshRunnable) end a lookup through these,
	 * in the same order as showTrackInfo: clear the pending lookup, fill the views, prepare the
	 * dialog, then showDialog(2).
	 */
	static void clearTrackInfoState(Audio125878 owner)
	{
		owner.pendingTask = null;
		owner.pendingItem = null;
	}

	static void refreshTrackInfoViews(Audio125878 owner)
	{
		// The dialog's views are filled from the trackInfo fields by onPrepareDialog(2), which
		// showDialog(2) runs.
	}

	static void prepareTrackInfoDialog(Audio125878 owner)
	{
		// A fresh info dialog always starts at the top.
		owner.trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in the dimmer accent colour. SHUFFLE
	 * only recolours the current icon with the default colour, so active shuffle is shown as the
	 * brighter tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle_indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it when turning shuffle on. It then
	 * applies the mode to the player's playlist, persists it as PLAYLIST_MODE and optionally shows
	 * a toast. getShuffleMode reads the stored value back, so the preference is the source of
	 * truth for later reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{

		if (playlist != null)
		{
			// set shuffle mode and reshuffle if needed
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist apl = null;
		if (audioService != null)
		{
			// get current player playlist
			apl = audioService.getPlaylist();
		}

		if (apl != null)
		{
			// update player playlist
			apl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// if playing this playlist, compare shuffles.
				// otherwise, set new shuffle.
				boolean different = playlist != null ? !apl.isSameOrder(playlist) : true;
				if (different)
				{
					// set a new shuffle
					apl.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name, which getShuffleMode parses back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the default
	 * colour, and ALL_TRACKS the repeat icon in the default colour, so a brighter tint means
	 * repeat is active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat_indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeat_indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the player through its setter, records it on the activity's playlist,
	 * redraws the indicator and persists it as REPEAT_MODE for getRepeatMode to read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share clickListener, so it must branch on which button was pressed;
	 * cancelListener covers back-press and outside taps, which reach neither button.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when playing is reported and the player is on this activity's
	 * playlist; otherwise the play button shows. Exactly one of the two is visible. The button
	 * views are looked up lazily and cached.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * True for any non-null uri that differs from lastBadHtml, so while lastBadHtml is null every
	 * stream uri counts as new and gets a remote lookup.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not modify system settings. It stores the request, then after
	 * confirmation opens the system write-settings screen for this package. onActivityResult
	 * (request code STREAM_INFO_REQUEST) checks the grant again and continues with the stored
	 * values; refusal or cancel clears them.
	 */
	private void requestWriteSettingsPermission(int type, int pos)
	{
		pendingRequestCode = type;
		pendingPermissionMode = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent targetIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					targetIntent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
					startActivityForResult(targetIntent, STREAM_INFO_REQUEST);
					break;
				}
				default:
				{
					pendingRequestCode = -1;
					pendingPermissionMode = -1;
					break;
				}
				}
			}
		},
				new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionMode = -1;
					}
				}
		);
	}

	/**
	 * Null or empty messages are ignored; the one Toast is created lazily and reused.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no custom window colour. In that case the default colour comes from the toolbar
	 * theme's text colour when the activity has a toolbar theme, and otherwise keeps its current
	 * value. The accent colour is the theme's inactive variant of the default, or equal to it
	 * without a toolbar theme. Every player control is then tinted: buttons, title and times with
	 * the default colour, shuffle and repeat indicators with the accent.
	 */
	private void applyThemeColor(int customWindowColor)
	{
		if (customWindowColor == -1)
		{
			int toolbarTheme;

			// no custom window color set, so check toolbar theme color
			// instead if app is using themes (otherwise use white).
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			defaultColor = customWindowColor;
		}

		accentColor = defaultColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), defaultColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(defaultColor);

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(defaultColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null)
			shuffle_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null)
			repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null)
			time_total.setTextColor(defaultColor);
	}

	/**
	 * pos is the playlist position and type a RingtoneManager type constant. The request passes
	 * four checks in order: external storage mounted, playlist present, valid position with an
	 * item, and not a live stream. Ringtones also need telephony. SetRingtoneService then copies
	 * the file and applies it, and each failure shows its own long toast instead.
	 */
	private void setAsSound(int pos, int type)
	{
		// Make sure external storage is mounted before we try to write
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Look for the appropriate audio file in the indicated playlist
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(pos))
					audioItem = playlist.getItem(pos);

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						// don't try to save stream to ringtone
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// A device without telephony cannot use a ringtone; notification and alarm
						// sounds pass this check.
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// Launch service to duplicate file and set ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);

							// The set ringtone intent will send a broadcast upon completion
							// or error that can be processed if desired.
						}
					}
				}
				else
				{
					Toast.makeText(this,
							getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast
					.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
							Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The view is looked up lazily and cached; it is missing while the controls stub is not
	 * inflated.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Marks pos as current on the activity's playlist, hands the playlist to the player and sends
	 * a play intent with the track index. The selected item comes from the adapter, so
	 * recyclerView must already exist. titleView is cleared because bindPlayerControls only
	 * refreshes the now-playing title when titleView is null. Without a bound player the play
	 * intent also serves as the bind intent.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
			selectedItem = adapter.getItem(pos);
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", pos);
			startService(intent);
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				bindPlayerControls();
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Negative positions, such as a row click with no adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		else
		{
			playTrack(position);
		}

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id carries the row position, which onContextItemSelected reads back with
	 * getItemId. Groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
	 * The ringtone entry also needs a phone-capable device. An invalid position produces no
	 * entries at all.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio125878_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings screen's return is handled: with the grant the stored request
	 * resumes through the storage-permission step; without it the request is dropped. Everything
	 * else goes to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == STREAM_INFO_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionMode != -1)
					setAsSoundWithPermission(pendingRequestCode, pendingPermissionMode);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionMode = -1;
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
	 * Play re-registers this playlist with the player and starts at the list's current index. Prev
	 * and next go to the player only when it is on this playlist; otherwise they just move the
	 * activity's current index and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Register our playlist with the audio player
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist falls back to track index 0.
					intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a click always toggles between
				// the two.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: with ONE_TRACK
				// stored, a click switches to ALL_TRACKS and shows the repeating-all toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				}
			}
		}
	}

	/**
	 * The item id is the playlist position set by the menu builder and the group id is the action;
	 * id -1 means the item was not built by this activity's row menus. Groups 1 to 3 first need
	 * the write-settings grant and then the storage permission before setAsSound runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int pos = item.getItemId();
		if (pos == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			int group = item.getGroupId();
			switch (group)
			{
			case 1:
			{
				if (canSetRingtone)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(1, pos);
					else
						requestWriteSettingsPermission(1, pos);
				}
				break;
			}
			case 2:
			{
				if (canSetNotification)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(2, pos);
					else
						requestWriteSettingsPermission(2, pos);
				}
				break;
			}
			case 3:
			{
				if (canSetAlarm)
				{
					if (canWriteSettings())
						setAsSoundWithPermission(3, pos);
					else
						requestWriteSettingsPermission(3, pos);
				}
				break;
			}
			case 4:
			{
				if (canShare)
				{
					AudioItem audioItem = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							// have item to share
							String text = describeTrack(audioItem);

							// Falls back to a listening-to line with the app name when no track
							// text could be built.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, brandColor));

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						}
						else
						{
							Toast.makeText(this,
									getString(R.string.error_could_not_get_selected_item),
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}

				break;
			}
			// Groups 14 and 15 both start the chosen track.
			case 14:
			case 15:
			{
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Only records the item and shows progress dialog 3; the lookup itself starts in
			// onPrepareDialog(3), so it is started again when the dialog is re-shown after
			// recreation.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null)
					{
						// start task to get track info
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			}
			// Resets the saved progress of a track to zero. The player's current track on this
			// list is also rewound with seekTo(0). An update returns true early, after redrawing
			// the rows.
			case 18:
			{
				boolean isCurrent = false;
				boolean doUpdate = false;
				if (audioService != null && playlist != null)
				{
					// synchronize with player
					boolean playling = playlist.matches(audioService.getPlaylist());
					isCurrent = playling && playlist.isCurrentIndex(pos);
					if (isCurrent)
					{
						// reset
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(pos), 0);
						doUpdate = true;
					}
					else
					{
						// reset
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(pos), 0);
							doUpdate = true;
						}
					}
					if (doUpdate)
					{
						// update activity display
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			// Group 16 pauses and 17 stops, but only when the chosen row is the player's current
			// track on this list; any other row does nothing.
			case 16:
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					// synchronize with player
					boolean playling = playlist.matches(audioService.getPlaylist());
					boolean isCurrent = playling && playlist.isCurrentIndex(pos);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent;
						if (group == 16)
						{
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						else
						{
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancels an in-progress cache download for the row's uri; nothing happens without a
			// bound cache service.
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			// Queues a download without autoplay. When the cache service is not bound, an explicit
			// DOWNLOAD intent starts it and it handles the request itself. Live streams and
			// non-cacheable items are skipped.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);

					if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream())
					{

						if (cacheService != null)
							cacheService.download(item2.uri, false, false);
						else
						{
							// start cache service, and have IT handle the queued download request
							Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Same as group 12, but with the last download flag and the AUTOPLAY extra set to
			// true.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);

					if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream())
					{

						if (cacheService != null)
							cacheService.download(item2.uri, false, true);
						else
						{
							// start cache service, and have IT handle the queued download request
							Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Deletes the row's cached file directly or, without a bound cache service, through a
			// DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null)
					{
						// delete cache file
						if (cacheService != null)
						{
							cacheService.deleteItem(item2.uri);
						}
						else
						{
							// start cache service, and have IT handle the delete request
							Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				handled = super.onContextItemSelected(item);
				break;
			}
			}
		}

		return handled;
	}

	/**
	 * Order: inflate the player-controls stub and wire its buttons, set up the list, restore saved
	 * dialog and menu state, then choose the playlist source. Last come the volume stream, ad
	 * banner, display rotation and theme colours. needsRefresh has to be set before refreshList,
	 * because a synchronously built playlist calls refreshList inside this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio125878_activity_title);

		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout.
			playerControls.setInflatedId(-1);
			if (playerControls.inflate() == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null)
			shuffle_indicator.setOnClickListener(this);
		ImageButton repeat_indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null)
			repeat_indicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a value already present and resolves it once otherwise.
		if (brandColor == -1)
			brandColor = AppUtils.getAccentColor(this);

		boolean noSavedData = savedInstanceState == null;
		boolean gettingInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshFlag = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autostart is wanted only on a fresh create; after recreation the player's existing state
		// is left as it is.
		needsRefresh = noSavedData;

		// Unless the manager is already loading, an expandable playlist is loaded asynchronously.
		// Otherwise it is built synchronously from the resource arrays.
		if (!Audio125878_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio125878_track_types,
					R.array.Audio125878_track_files);
			if (playlistExpandable)
			{
				refreshFlag = true;

				// Start load of playlist
				loadPlaylist(showingTrackInfo || gettingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable lists are built here from the four resource arrays with the
				// stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander plExp = new Playlist.PlaylistExpander(this);
				plExp.id = "Audio125878/playlist_584078_547329_125878";
				plExp = plExp.withResources(this,
						R.array.Audio125878_track_files,
						R.array.Audio125878_track_titles,
						R.array.Audio125878_track_descriptions,
						R.array.Audio125878_track_types);
				plExp.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				plExp.shuffleMode = getShuffleMode();
				plExp.repeatMode = getRepeatMode();
				plExp.className = getClass().getName();
				playlist = plExp.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already loading; the result arrives by broadcast, so only the refresh
			// flag is set up here, and the spinner is shown if an expansion is running.
			if (noSavedData)
			{
				// Remember whether this playlist is playlistExpandable, and request refresh.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio125878_track_types,
						R.array.Audio125878_track_files);
				refreshFlag = playlistExpandable;
			}

			if (Audio125878_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: each is created once and onPrepareDialog runs before every showing. Dialog
	 * 2 shows track info and clears showingTrackInfo when dismissed by OK or cancel. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		case 3:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog before any task exists leaves pendingItem
					// set.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced onto the action bar or removed, depending on canShareMenu. The
	 * refresh item is kept only for expandable playlists, and a spinner requested earlier through
	 * progressFlag is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (canShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshFlag)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressFlag)
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * A still-running lookup is cancelled so its callback does not reach a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (pendingTask != null)
		{

			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

	}

	/**
	 * Items left unhandled, including both shuffle items which set handled to false after applying
	 * the mode, are passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;

		switch (menuItem.getItemId())
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
		{
			// Repeat items need a playlist; without one they fall through to the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
				handled = false;
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
				handled = false;
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
				handled = false;
			break;
		}
		// Saves the scroll position, then asks the manager to rebuild the playlist from the
		// resources.
		case R.id.refresh:
		{
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		// Share text comes from the player's now-playing text plus the uri of a remote current
		// item while the player has a track. Otherwise it comes from the activity's current item
		// through describeTrack. If both are empty the app name is used.
		case R.id.share:
		{
			String detail = "";
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
				{
					detail = getString(R.string.listening_to, title);
				}

				AudioItem cacheSpec = audioService.getCurrentItem();

				if (cacheSpec != null && cacheSpec.isRemote())
				{
					if (detail.length() > 0)
						detail += " ";
					detail += cacheSpec.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item = playlist.getCurrentItem();
					detail = describeTrack(item);
				}
			}

			String text = detail;
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppUtils.getAppName(this, brandColor));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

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
			if (super.onOptionsItemSelected(menuItem))
				handled = true;
		}

		return handled;
	}

	/**
	 * Saves the first fully visible row and playback details so refreshList can scroll back there
	 * later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * For dialog 2 the saved trackInfo fields fill the views, and every optional section is hidden
	 * when its text is empty. For dialog 3 the lookup for pendingItem is started: a live stream
	 * goes to RemoteInfoTask, an asset to AssetInfoTask and anything else to RemoteMetadataTask.
	 * Each task reports through a callback that ends in dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would be clamped to a shorter content
							// height.
							scrollView.post(new Runnable()
							{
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				boolean stream = item.source.isLiveStream();
				if (stream)
				{
					// A stream whose uri matches lastBadHtml skips the network lookup and shows
					// the dialog with no metadata.
					boolean needToResolve = isNewBadHtml(item.uri);
					if (needToResolve)
					{
						pendingItem = item;
						AudioItemCallback callback = new AudioItemCallback(this, item);
						pendingTask = new RemoteInfoTask(callback);
						pendingTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoListener callback = new TrackInfoListener(this, item);
					if (item.isAsset())
					{
						pendingTask = new AssetInfoTask(callback);
						try
						{
							String fileName = item.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;

							// Asset names are relative to the playlist folder. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null folder
							// leaves the uri unchanged.
							if (audioFolder != null && !"".equals(audioFolder))
								fileName = audioFolder + "/" + fileName;

							((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e)
						{
							// A missing or unreadable asset clears the pending lookup and posts
							// AudioInfoRefreshRunnable for the item instead of running the task.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new AudioInfoRefreshRunnable(this, item));
						}
					}
					else
					{
						pendingTask = new RemoteMetadataTask(callback);
						((RemoteMetadataTask) pendingTask).execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Dialog 3 was shown with no pending item, as after a cancel; the error
					// runnable is posted rather than run inline, which keeps it out of the
					// dialog-preparation call.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}

	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
				{
					id = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK:
				{
					id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS:
				{
					id = R.id.repeat_mode_all;
					break;
				}
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups used in setAsSoundWithPermission. A grant
	 * calls setAsSound with the matching RingtoneManager type (1, 2 or 4). Every outcome,
	 * including denial or an empty result array from a cancelled request, clears the pending
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionMode, 1);
			break;
		}
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionMode, 2);
			break;
		}
		case 3:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionMode, 4);
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		pendingRequestCode = -1;
		pendingPermissionMode = -1;
	}

	/**
	 * Only expandable playlists check back with the manager. An EXPANDED status triggers a new
	 * expansion, and a SAVED status reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();

			// Ask playlist manager what to do
			PlaylistStatus plStatus = Audio125878_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (plStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate; the pending item is written only when a lookup
	 * is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The offset is read from the live dialog view, so an open info dialog reopens
					// at the same place.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressFlag);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshFlag);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and the cache service, registers the three receivers and refreshes the
	 * controls. The null checks and bind flags make a repeated onStart without onStop harmless.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Bind audio service
		playlistMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			// Set before binding so a second onStart cannot bind again before onServiceConnected
			// sets serviceBound.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound as well, so its index is loaded and the cache entries of the
		// context menu reach it.
		if (!cacheBound)
		{
			Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// Takes bindService's return value, so the flag means a binding was requested and
			// succeeded; onStop unbinds on it even if the connection never arrived.
			cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (serviceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Runs even before the player is connected; in that case the seek bar is just disabled
		// until onServiceConnected calls this again.
		bindPlayerControls();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist, cancels the cache sync and leaves the time
	 * text visible without blinking. It also unbinds both services, unregisters the receivers,
	 * drops cached view references and clears any refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// An expandable playlist is written out before the activity stops, unless the manager
			// is already saving.
			if (!Audio125878_PlaylistManager.isSaving(this))
			{
				// The playlist is dirty - save it
				savePlaylist();
			}
		}

		if (sync != null)
		{
			sync.cancel(true);
			sync = null;
		}

		if (currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarThemeColor,
	                                    int windowBackgroundColor)
	{
		// -1 means the toolbar has no active theme colour, and the controls' background is left
		// unchanged.
		if (toolbarThemeColor != -1)
		{
			// active toolbar theme color set, so use it
			toolbarColor = toolbarThemeColor;

			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null)
				container.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(windowBackgroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int type)
	{
		int typeNameId;
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
		{
			typeNameId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM:
		{
			typeNameId = R.string.alarm_sound;
			break;
		}
		case RingtoneManager.TYPE_RINGTONE:
		{
			typeNameId = R.string.ringtone;
			break;
		}
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeNameId);
	}

	/**
	 * statusText is updated even when the view is missing, so the text is saved and applied after
	 * recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private static String getEventName()
	{
		String tag = "Audio";
		return (tag.toLowerCase() + "_event");
	}

	/**
	 * Asks the manager to rebuild the playlist. A skeleton built from the id, policy and stored
	 * modes goes into the manager's static slot, and the four resource-array ids travel in the
	 * intent. SAVE_AFTER_EXPANDING makes the manager save the result as well. The spinner shows
	 * until the PLAYLIST_EXPANDED or expansion-error broadcast hides it.
	 */
	private void expandPlaylist()
	{
		// Use the manager service.
		Intent i = new Intent("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio125878_PlaylistManager.class);

		Playlist.PlaylistExpander plExp = new Playlist.PlaylistExpander(this);
		plExp.id = "Audio125878/playlist_584078_547329_125878";
		plExp.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		plExp.shuffleMode = getShuffleMode();
		plExp.repeatMode = getRepeatMode();
		plExp.className = getClass().getName();
		Audio125878_PlaylistManager.setCurrentPlaylist(plExp.build());

		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125878_track_files);
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125878_track_titles);
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125878_track_descriptions);
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125878_track_types);
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125878_playlist.json");
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// Show refresh spinner.
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist, so scroll state and
	 * row views are kept. It then restores the scroll position written by savePlaylistState and
	 * runs the pending autostart under the same rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// create or get list adapter (empty if playlist null)
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio125878));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// restore scroll position before we start anything
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the activity's own preferences, a different store from getPrefs, which holds
			// the shuffle and repeat modes.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// autoplay requested during onCreate()
		if (needsRefresh && playlist != null && audioService != null)
		{
			boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList)
			{
				playTrack(0);
			}

			// done
			needsRefresh = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws for an
	 * unknown name, so the fallback chain below is reached only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// store list index for later
			int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is fully visible, such as with an empty list, and is
			// stored as 0.
			if (newIndex == RecyclerView.NO_POSITION)
				newIndex = 0;
			SharedPreferences prefsPrivate = getPreferences(MODE_PRIVATE);
			if (prefsPrivate != null)
			{
				SharedPreferences.Editor editor = prefsPrivate.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", newIndex);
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
	 * True only with a connected player whose playlist matches this activity's; broadcasts, prev
	 * and next, and the play buttons all key on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist apl = audioService.getPlaylist();
			return playlist.matches(apl);
		}
		else
		{
			return false;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings grant, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Counts a device as phone-capable when no telephony manager is available at all.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the options menu exists there is no item to attach the spinner to, so the request is
	 * remembered in progressFlag and applied by onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressFlag = false;
		}
		else
			progressFlag = true;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		progressFlag = false;
	}

	/**
	 * Wires the seek bar to the player when it is on this playlist. The bar's maximum is set to
	 * the duration and the position and times are shown. The now-playing title is refreshed only
	 * if titleView was cleared. User drags seek the player, and the one-second updater starts when
	 * playing. In every other case the bar is disabled.
	 */
	private void bindPlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String currentTime = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					String totalTime = "0:00";
					// A duration of -1 means unknown and is shown as 0:00.
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);
					setTotalTimeText(totalTime);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			}
			else
			{
				// disable seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot, then asks it to write the playlist
	 * file; PLAYLIST_SAVED arrives when that is done.
	 */
	private void savePlaylist()
	{
		// Use the manager service.
		Intent i = new Intent("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.SAVE",
				null, this, Audio125878_PlaylistManager.class);
		i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125878_playlist.json");
		Audio125878_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Gives a newly loaded or expanded playlist to the player while keeping the player's position
	 * in it. When the player holds an older list that matches the new one, its current track is
	 * found in the new list by the player's index, then by item, then by uri, and marked current.
	 * Example: the player's track moved from index 3 to 5, so the item lookup finds 5. A player
	 * list that does not match returns without any change.
	 */
	private void syncPlayerPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist apl = audioService.getPlaylist();
			if (apl != null)
			{
				Playlist.reset();
				if (!apl.isEqualTo(playlist))
				{
					if (!apl.matches(newPlaylist))
						return;

					// keep the player's current track selected in the new playlist
					int index = apl.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(apl.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player's playback state is copied so the new list's rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Follows the player's broadcasts and updates the title, buttons, seek bar, time text and
	 * rows. Broadcasts arriving while the player is not on this playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// ignore other playlists
				return;
			}
			if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action))
			{

				String stateName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
				intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);

				// The state extra must be the exact name of a PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState)
				{
				case Preparing:
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);

					if (blinkTimer != null)
					{
						// show playing time
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null)
						seekBar.setProgress(0);

					String currentTime = "0:00";
					setCurrentTimeText(currentTime);
					break;
				}
				case Playing:
				{
					bindPlayerControls();
					updatePlayButtons(true);

					if (blinkTimer != null)
					{
						// show playing time
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				case Paused:
				{
					updatePlayButtons(false);

					if (blinkTimer != null)
					{
						// show BLINKING playing time
						blinkTimer.start();
					}
					break;
				}
				case Stopped:
				{
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);

					String currentTime = "0:00";
					setCurrentTimeText(currentTime);

					updatePlayButtons(false);

					if (blinkTimer != null)
					{
						// show playing time
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// On stop, a title that is not the no-track string is blanked rather than
					// replaced.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				}
				default:
					break;
				}

				// Every state change redraws the rows, which show per-track play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text that arrives while
				// the player is stopped with a real title showing blanks the title instead,
				// matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles playlist-manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
	 * playlist, apply the stored modes, sync the player and redraw. PLAYLIST_NOT_LOADED falls back
	 * to expanding from resources. Errors hide the spinner only when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it asks whether the player had no list
				// or was on the old list. The player is updated only then, which leaves a
				// different list it is playing alone.
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist savedPlaylist = Audio125878_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Immediately save the loaded playlist.
					savePlaylist();

					// Update the player if necessary.
					if (updatePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindPlayerControls();
					// A paused player on this list restarts the blinking time after the controls
					// are rebound.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED without the save, since the expand request
				// already asked the manager to save after expanding.
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio125878_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status extra must be the exact name of a PlaylistStatus constant, or
					// valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
					{
						hideRefreshItem();
						break;
					}
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Registered in onStart for SetRingtoneService's completion and error broadcasts; neither
	 * branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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

}
