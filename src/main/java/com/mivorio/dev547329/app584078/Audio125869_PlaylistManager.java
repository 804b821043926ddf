/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. All three share the static currentPlaylist, so a load,
 * a later expand and a save work on whatever playlist the previous successful step left there.
 * Progress is kept as a PlaylistStatus in the status field and in private SharedPreferences, so
 * other components can poll it through the static helpers. Cancel requests are handled on the main
 * thread in onStartCommand, flagging the loader and expander that the worker checks after loading
 * or expanding.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125869_PlaylistManager extends IntentService {

	/**
	 * Request actions, matched exactly against the incoming intent's action.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; each one carries CATEGORY_DEFAULT, and ERROR and PLAYLIST_NOT_LOADED also
	 * carry EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by requests and result broadcasts; EXTRA_FILENAME is the load source, the
	 * save target or the file named in a result.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread; playlistReader is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistReader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL and read by the load and expand paths once their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to writeStatus, so broadcasts use it without rereading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	private static final String PREFS_FILE = "com.mivorio.dev547329.app584078.Audio125869.PlaylistManager";  
	private static final String STATUS_PROP = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance; load and expand replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; writeStatus stores only name(), so the stored text
	 * always matches a constant as valueOf requires.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PROP)) {
				res = PlaylistStatus.valueOf(prefs.getString(STATUS_PROP, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return res;
	}

	/**
	 * Updates the field first, then commits synchronously, so a readStatus from another component
	 * right after this returns the new value.
	 */
	private void writeStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PROP, _status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the field, so they answer from any context even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While SAVING, playlistReader is the object writing the file, so it is left running; the
	 * expander is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistReader != null) {
				if (playlistReader.isRunning() || playlistReader.isPending()) {
					playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running in onHandleIntent; the cancel intent is still queued and then ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistReader != null) {
					playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}	
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}	
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio125869_PlaylistManager() {
		super("Audio125869_PlaylistManager");
	}

	/**
	 * Returns the parsed playlist, or null when cancelled, failed, stale, missing or unreadable;
	 * only the last three write a status, so a cancelled or failed read leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist res = null;
		playlistReader = new Playlist.PlaylistLoader();
		if (playlistReader != null) {
			try {
				// Taken before load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistReader.load(this, filename);
				if (playlistReader.isCancelled() || playlistReader.isFailed()) {
					return res;
				}
				// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, which
				// exceeds maxAge, so the result is STALE and null. A maxAge of 0 or less skips the
				// check; a negative age, meaning a timestamp in the future, counts as stale.
				long age = (now - playlistReader.timestamp);
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					writeStatus(PlaylistStatus.STALE);
					res = null;
				} else {
					res = playlistReader.readPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e1) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86400000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if ((filename == null) || ("".equals(filename))) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist res = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read during a
					// cancelled run is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistReader != null && playlistReader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (res != null) {
						if (res != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = res;
							successIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(successIntent);
						}
					} else {
						Intent failedIntent = new Intent();
						failedIntent.setAction(PLAYLIST_NOT_LOADED);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the read failed without an exception.
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(failedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured up front so error broadcasts can name the playlist even when
					// expansion produces nothing.
					String playlistId = playlist.id;
					// All four ids default to 0 and must name string-array resources, since
					// getStringArray throws for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveLocation = intent.getStringExtra(EXTRA_FILENAME);
					// An empty location turns saving off; a null one is passed on and makes
					// savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(saveLocation) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist res = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Copied so the expanded playlist keeps the current playlist's
								// description, image, author and link.
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								res = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}


					// Checked after building, so a cancel arriving during addTracks discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (res != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (res != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = res;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
							sendBroadcast(successIntent);
						}
						// Saving runs on this worker thread right after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(res, saveLocation);
						}
					} else if (!cancelled) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means nothing to expand, so the error carries neither
					// filename nor id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				String saveLocation = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, saveLocation);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * A null playlist, a null or empty location and an IOException all end in ERROR_SAVING plus an
	 * error broadcast; the loader is kept in playlistReader so a cancel from onStartCommand
	 * reaches the save.
	 */
	private void savePlaylist(Playlist res, String location) {
		boolean saved = false;
		if (res != null && location != null && !"".equals(location)) {
			// Written again here because the expand path calls this method directly, without the
			// SAVING set by ACTION_SAVE.
			writeStatus(PlaylistStatus.SAVING);
			playlistReader = new Playlist.PlaylistLoader(res);
			if (playlistReader == null) {
				return;
			}
			try {
				playlistReader.save(this, location);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			writeStatus(PlaylistStatus.SAVED);
			Intent successIntent = new Intent();
			successIntent.setAction(PLAYLIST_SAVED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			successIntent.putExtra(EXTRA_FILENAME, location);
			sendBroadcast(successIntent);
		} else {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(location, null);
		}	
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
