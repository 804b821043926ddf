package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev547329.app584078.Playlist.PlaylistExpander;
import com.mivorio.dev547329.app584078.Playlist.PlaylistLoader;
import com.mivorio.dev547329.app584078.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio125877_PlaylistManager extends IntentService {
	// Registered broadcasts
	
	/**
	 * Broadcast sent upon successful loading of the specified playlist.
	 * 
	 * Broadcasts will have the following values:
	 * 
	 * BROADCAST_PLAYLIST_LOADED.putExtra(EXTRA_FILENAME, filename);
	 * PlaylistManager.setCurrentPlaylist();
	 */
	private static final String BROADCAST_PLAYLIST_LOADED 
		= "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when the playlist could not be loaded and loading was not cancelled.
	 * 
	 * BROADCAST_PLAYLIST_NOT_LOADED.putExtra(EXTRA_STATUS, status.name());
	 * BROADCAST_PLAYLIST_NOT_LOADED.putExtra(EXTRA_FILENAME, filename);
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast sent upon successful expanding of the current playlist.
	 * 
	 * BROADCAST_PLAYLIST_EXPANDED.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	 * PlaylistManager.setCurrentPlaylist();
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast sent when something goes wrong or if loading, expanding
	 * or saving is cancelled by order of the user.
	 * 
	 * BROADCAST_ERROR.putExtra(EXTRA_STATUS, status.name());
	 * BROADCAST_ERROR.putExtra(EXTRA_FILENAME, filename);     (if known)
	 * BROADCAST_ERROR.putExtra(EXTRA_PLAYLIST_ID, playlistId); (if known)
	 */
	private static final String BROADCAST_ERROR 
		= "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.ERROR";
		
	/**
	 * Broadcast sent upon successful saving.
	 * 
	 * BROADCAST_PLAYLIST_SAVED.putExtra(EXTRA_FILENAME, filename);
	 */
	private static final String BROADCAST_PLAYLIST_SAVED 
		= "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_SAVED";
	

	// Registered intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.CANCEL";

	// File name of the shared preferences
	private static final String PREFS_PREFIX = "com.mivorio.dev547329.app584078.Audio125877.PlaylistManager";
	
	// Registered extras
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID";
	
	// Used to store the current playlist when it is loaded or expanded
	private static Playlist currentPlaylist;
	
	/**
	 * Kept in memory as well as in shared preferences so broadcastError and the not-loaded
	 * broadcast can report the latest status without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used so we can cancel the PlaylistLoader or PlaylistExpander (if there is one)
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so every later load or
	 * expand in this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * IntentService handles intents one at a time on a single worker thread; the name is only used
	 * for that thread.
	 */
	public Audio125877_PlaylistManager() {
		super("Audio125877_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (final Playlist pl) {
		currentPlaylist = pl;
	}
	

	/**
	 * Loads a playlist from disk.
	 * 
	 * @param filename The name of the file to be loaded
	 * @param maxAge The maximum age of the file in milliseconds, or 0 for no limit
	 */
	private Playlist loadPlaylist (final String filename, final long maxAge) {
		Playlist playlist = null;
		
		// Start loading the playlist
		playlistStorage = new PlaylistLoader();
		
		if (playlistStorage != null) {
			try {
				long startAge = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				
				// Cancelled or failed loads leave status at LOADING and return null; the caller
				// decides which broadcast to send.
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
					// Load was cancelled by user or failed
				}
				else {
					// Age is measured from when loading began, not when it finished, so a slow
					// load does not push a file past maxAge.
					long currentAge = startAge - playlistStorage.timestamp;
					
					// A negative age means the file's timestamp is in the future; with a limit set
					// it is treated as stale rather than fresh. A maxAge of 0 or less disables the
					// check.
					if (maxAge > 0 && (currentAge < 0 || currentAge > maxAge)) {
						// Do not use stale playlist
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Playlist file was found and ready to read
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return playlist;
	}


	/**
	 * Returns the current PlaylistStatus from the SharedPreferences.
	 * If null or not set, returns PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus getStatus (final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PREFIX, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored string is not a PlaylistStatus constant, so only names
			// written by setStatus should be stored under "STATUS".
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * Saves a playlist to disk under the filename passed in.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		
		// Start saving
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set before saving so onDestroy leaves this loader running instead of cancelling it.
			setStatus(PlaylistStatus.SAVING);				
			playlistStorage = new PlaylistLoader(playlist);
			
			if (playlistStorage == null) {
				return;
			}
			
			try {
				playlistStorage.save(this, filename);				
				setStatus(PlaylistStatus.SAVED);
				
				// Send playlist saved broadcast
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Bad parameters or the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null or empty here; broadcastError adds the extra only when it is
		// non-null.
		broadcastError(filename, null);
	}
	
	
	/**
	 * Saves the status of the PlaylistManager into shared preferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_PREFIX, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so other components calling getStatus see the new
				// value as soon as this returns.
				editor.commit();
			}
		}		
	}
	

	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy () {
		// Stop unfinished work; a save in progress is left alone
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent (final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();


			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the filename from the intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (1000*60*60*24 = 86,400,000 ms) when the caller gives no age
				// limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded and currentPlaylist keeps its old value.
					if (cancelled || (playlistStorage != null && (playlistStorage.isCancelled())) ||
							(playlistExpander != null && (playlistExpander.isCancelled()))) {
						// Load was cancelled

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						// Load worked
						// Save the current playlist and send a broadcast
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// calling getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
						}
					} else {
						// Unable to load the playlist
						final Intent intent2 = new Intent();

						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent2);
					}
				} else {
					// Bad parameter - set an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// When expanding, EXTRA_FILENAME may be a file to have the playlist saved after
				// it is expanded. Grab it and change save boolean as well.
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so a concurrent setCurrentPlaylist cannot swap the source playlist
				// partway through expanding.
				final Playlist originalPlaylist = currentPlaylist;
				final String playlistId;
				Playlist playlist = null;

				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;

					// A missing extra gives 0, which is not a valid resource id; getStringArray
					// would then throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and sends an
					// ERROR_SAVING broadcast.
					final boolean saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


					if (cancelled) {
						// Expand cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {

						if (originalPlaylist != null) {
							final Resources res = this.getResources();

							if (res != null) {
								// Playlist metadata is copied onto the expander so the expanded
								// playlist keeps the id, title, creator, info, annotation and
								// image of the original.
								playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

								if (playlistExpander != null) {
									playlistExpander.creator = originalPlaylist.creator;
									playlistExpander.info = originalPlaylist.info;
									playlistExpander.annotation = originalPlaylist.annotation;
									playlistExpander.image = originalPlaylist.image;

									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] desc = res.getStringArray(descResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);


									playlist = playlistExpander.addTracks(files, titles, desc, trackTypes).build();
								}
							}
						}
					}

					// Checked after building so a cancel that arrives during addTracks wins over a
					// successful build.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// playlist was expanded
							setStatus(PlaylistStatus.EXPANDED);

							// Save the current playlist and send a broadcast
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								sendBroadcast(broadcast);
							}

							// Saving happens after the expanded broadcast, so receivers learn of
							// the expansion even if the save fails; status then moves to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpand) {
								// Also save to local file
								savePlaylist(playlist, filename);
							}
						} else {
							// Unable to expand

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the currentPlaylist with the filename in the intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}
	
	
	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy on the worker thread with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStorage != null) {
				playlistStorage.state = LoadState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf destroys the service, and onDestroy cancels any work still running.
			this.stopSelf();
		}
		
		// The cancel intent is still queued, so onHandleIntent also receives it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Sends a playlist error broadcast. Used to reduce duplicated code.
	 */
	private void broadcastError (final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();


		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the in-memory status, so setStatus must be called before this for the broadcast to
		// carry the right value.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(errorIntent);
	}
	
	/**
	 * These read the status persisted in shared preferences, so they work from any context without
	 * a reference to the running service.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
