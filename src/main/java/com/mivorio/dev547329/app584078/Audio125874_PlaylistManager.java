/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome twice: as a PlaylistStatus name committed to a private
 * SharedPreferences file that other components poll through the static readers, and as a
 * broadcast. A static currentPlaylist links the steps: a successful load sets it, expand reads and
 * replaces it, and save writes it out, so an expand or save only works after a load or
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread, which sets
 * volatile flags and stops the running loader or expander that the worker checks after each step.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125874_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the single status entry under STATUS_KEY.
	 */
	private static final String BROADCAST_STATUS_NAME = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each short-lived service instance; getters and setters give the rest
	 * of the package the same shared slot.
	 */
	private static Playlist currentPlaylist;
	private static String EXTRA_PLAYLIST_ID_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Result broadcasts all go out with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the
	 * current status name under EXTRA_STATUS_KEY.
	 */
	private static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	private static String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".broadcast.ERROR";
	
	/**
	 * Work actions queued for onHandleIntent; CANCEL is also queued but only onStartCommand acts
	 * on it.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".action.EXPAND";	
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev547329.app584078" + ".Audio125874.PlaylistManager" + ".action.CANCEL";
	private static String EXTRA_FILENAME_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.FILENAME";
	private static String EXTRA_PLAYLIST_FILES_RESID_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.FILES_RES_ID";
	private static String EXTRA_PLAYLIST_TITLES_RESID_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.TITLES_RES_ID";
	private static String EXTRA_PLAYLIST_DESCRIPTIONS_RESID_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_PLAYLIST_TRACK_TYPES_RESID_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static String EXTRA_STATUS_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.STATUS";
	/**
	 * Optional long extra; a value of zero or below turns off the staleness check in loadPlaylist.
	 */
	private static String EXTRA_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev547329.app584078." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) cancels these while the worker
	 * thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last written status, which broadcastError and the NOT_LOADED broadcast
	 * report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio125874_PlaylistManager() {
		super("Audio125874_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it works from any component even when no service instance is
	 * running; it gives UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(BROADCAST_STATUS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			result = statusPrefs.contains(STATUS_KEY) ? PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()))  : PlaylistStatus.UNKNOWN;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
	   return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the saved
	 * data is fresh; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING written where that
	 * applies.
	 */
	private Playlist loadPlaylist(String aFileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, aFileName);
				// A cancelled or failed load writes no status here, so LOADING from onHandleIntent
				// stays in place.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp two days before now gives age
					// 172800000, which is over the limit, so STALE is written and null returned; a
					// timestamp after now gives a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {				
						writeStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty file name writes ERROR_SAVING and sends an error
	 * broadcast without touching the file.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if (aPlaylist == null || aFilename == null || "".equals(aFilename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null) {
				try {
					loader.save(this, aFilename);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME_KEY, aFilename);
					sendBroadcast(broadcastIntent);
					// Early return so the error reporting below runs only after an IOException
					// from save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(aFilename, null);
			}
		}
	}

	/**
	 * The field is set first so broadcasts built right after see it; commit writes synchronously,
	 * so readStatus elsewhere sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences statusPrefs = getSharedPreferences(BROADCAST_STATUS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor spEditor = statusPrefs.edit();
			if (spEditor != null) {
				spEditor.putString(STATUS_KEY, aStatus.name());
				spEditor.commit();
			}
		}
	}

	/**
	 * File name and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String aFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
		if (aFileName != null) broadcastIntent.putExtra(EXTRA_FILENAME_KEY, aFileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; any other running or pending loader is marked
		// CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents are handled strictly one after another.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME_KEY);
				// default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAge);
					// Cancellation is checked only after the load returns; any of the three flags
					// turns the result into CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// Null covers stale, missing, unreadable and failed loads; the status
						// extra tells receivers which.
						if (result == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
							sendBroadcast(broadcastIntent);
						} else {
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the new playlist.
								currentPlaylist = result;
								broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when absent and is resolved with
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID_KEY, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID_KEY, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESID_KEY, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESID_KEY, 0);
					String finalFileName = intent.getStringExtra(EXTRA_FILENAME_KEY);
					// Saving needs the flag and a file name that isn't empty; a missing name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(finalFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander starts from the current playlist's id, title and
								// metadata; addTracks feeds it the four parallel arrays and build
								// yields the expanded playlist.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.copyright = playlist.copyright;
									Playlist.PlaylistExpander prof = expander.addTracks(files, titles, descriptions, trackTypes);
									playlist = prof.build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					// CANCELLED_EXPANDING can only have been written by the early cancel check
					// above, whose error broadcast has already gone out; an expander cancelled
					// during the build goes to the last branch instead.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							writeStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast so receivers
								// read the expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// Save runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, finalFileName);
							}
						} else {
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							// playlist is null on this path, so the id kept from before expansion
							// is reported.
							broadcastError(null, playlist == null ? playlistId : playlist.id);
						}
					} else {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a loaded playlist; with none, the error broadcast has no
					// file name or id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is visible at once; savePlaylist replaces it with ERROR_SAVING if there
				// is no current playlist or no file name.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_KEY));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is busy; cancelled is never cleared, so the rest of this instance treats its work
		// as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent, the cancel one included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
