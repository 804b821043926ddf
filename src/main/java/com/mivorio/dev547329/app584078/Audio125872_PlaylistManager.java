/*
 * Runs playlist load, expand and save jobs as an IntentService, one intent at a time on its worker
 * thread, and reports each outcome as a broadcast carrying the filename, playlist id or status
 * name. Progress is kept in a volatile status field and also written to private SharedPreferences,
 * so static helpers such as getStatus and isLoadingOrExpanding can query it from any component. A
 * successful load or expand replaces the static current playlist, and a later SAVE or EXPAND then
 * works on it. A CANCEL intent is acted on in onStartCommand on the main thread, which flags and
 * stops the active loader or expander before the queued work checks them.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125872_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of the static accessors; set by a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile; stays UNKNOWN until the first job starts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; the load path checks it after reading the file and
	 * the expand path checks it before building.
	 */
	private volatile boolean cancelled;

	public Audio125872_PlaylistManager() {
		super("Audio125872_PlaylistManager");
	}

	static Playlist currentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status stored by setStatus and gives UNKNOWN when none is stored; the stored text
	 * must be a PlaylistStatus constant name, since valueOf rejects anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper app) {
		SharedPreferences prefs = app.getSharedPreferences(
				"com.mivorio.dev547329.app584078.Audio125872.PlaylistManager", MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.
					valueOf(prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Updates the in-memory field and commits the name synchronously, so a getStatus call made
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev547329.app584078.Audio125872.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper app) {
		return (Audio125872_PlaylistManager.getStatus(app) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = Audio125872_PlaylistManager.getStatus(app);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = Audio125872_PlaylistManager.getStatus(app);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that belongs to a save in progress is left running; otherwise a pending or
		// running loader is marked CANCELLED directly through its state field.
		if (this.status != PlaylistStatus.SAVING && 
				this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning())
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		// LOAD broadcasts PLAYLIST_LOADED on success, PLAYLIST_NOT_LOADED with the status when no
		// playlist came back, or ERROR when the filename is missing or the job was cancelled.
		if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.
					getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
			final long maxAge = intent.getLongExtra(
					"com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylistFile(filename, maxAge);
			// Checked after loading because a CANCEL can arrive on the main thread while
			// loadPlaylistFile is running.
			if (this.cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// The STATUS extra tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING when the loader reported failure.
				Intent result = new Intent();
				result.setAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", this.status.name());
				result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
				Audio125872_PlaylistManager.this.
					sendBroadcast(result);
				return;
			}
			if (playlist != null) {
				Intent result = new Intent();
				result.setAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
				Audio125872_PlaylistManager.this.
					sendBroadcast(result);
				return;
			}
			return;
		}
		else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND builds a new playlist from four string-array resources on top of the current
			// one, keeping its id, title, artist, genre, album and artwork.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = Audio125872_PlaylistManager.this.currentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			// Each resource id defaults to 0 when its extra is absent.
			final int filesResId = intent.
					getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.
					getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.
					getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.
					getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.
					getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
			// Saving after expansion needs the flag to be set and a filename that is not empty; a
			// null filename still passes this test, and savePlaylist then broadcasts ERROR_SAVING
			// for it.
			final boolean saveAfter = 
					(!"".equals(filename) && intent.
							getBooleanExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false));
			Playlist playlist = null;
			// Single-pass loop, so that break skips straight to the shared cancel and null checks
			// below.
			do {
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				if (currentPlaylist == null)
					break;
				Resources r = getResources();
				if (r == null)
					break;
				this.expander = new Playlist.PlaylistExpander(
						currentPlaylist.id, currentPlaylist.title);
				if (this.expander != null) {
					String[] stringArray = r.getStringArray(
							filesResId);
					String[] titles = r.getStringArray(
							titlesResId);
					String[] descriptions = r.getStringArray(
							descriptionsResId);
					String[] trackTypes = r.getStringArray(
							trackTypesResId);
					this.expander.artist = 
							currentPlaylist.artist;
					this.expander.genre = 
							currentPlaylist.genre;
					this.expander.album =
							currentPlaylist.album;
					this.expander.artwork =
							currentPlaylist.artwork;
					playlist = this.expander.addTracks(stringArray, titles, 
							descriptions, trackTypes).build();
				}
			} while (false);
			// A cancel that lands while the expander runs is reported as CANCELLED_EXPANDING
			// before the null-result check can report it as an error.
			if (this.expander != null &&  this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			if (playlist != null) {
				Intent result = new Intent();
				result.setAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before any save, so SAVE intents
				// queued after this one see the expanded version.
				Audio125872_PlaylistManager.currentPlaylist = playlist;
				result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				Audio125872_PlaylistManager.this.sendBroadcast(result);
			}
			if (saveAfter)
				savePlaylist(playlist, filename);
			return;
		}
		else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whichever playlist is current at the moment this intent is handled.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(
					"com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio125872_PlaylistManager.this.currentPlaylist(), 
					filename);
			return;
		}
		else if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled immediately in onStartCommand
		}
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException leaves error true, which gives status
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
        do {
            if (playlist == null || filename == null || 
            		"".equals(filename))
            	break;
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that onDestroy and a CANCEL can reach the loader while it
            // saves.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            	return;
            try {
				this.loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            error = false;
	            Intent result = new Intent();
	            result.setAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            result.addCategory(Intent.CATEGORY_DEFAULT);
	            result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
	            Audio125872_PlaylistManager.this.sendBroadcast(result);
            } 
            catch (IOException e) {
				e.printStackTrace();
			}
        } while (false);
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * Loads the file with a fresh loader and returns its playlist only when the load was neither
	 * cancelled nor failed and the file is recent enough. Otherwise returns null with status set
	 * to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged after a cancel or failure.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		do {
			if (this.loader == null)
				break;
			try {
				// Sampled before the load, so the age is measured from the start of the request.
				final long currentTimeMillis = 
						System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || 
						this.loader.isFailed()) 
					break;
				final long age = 
						currentTimeMillis - this.loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age is
				// greater than maxAge and the result is STALE. A timestamp in the future gives a
				// negative age and is also STALE, and a maxAge of 0 or less skips the check.
				if (maxAge > 0 && (age < 0 || 
							age > maxAge)) {
					setStatus(PlaylistStatus.
							STALE);
					return null;
				}
				playlist = this.loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} while (false);
		return playlist;
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, 
			String playlistId) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			result.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		Audio125872_PlaylistManager.this.sendBroadcast(result);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, 
			int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because the worker thread may be busy with
			// the job being cancelled; the intent is still passed on below and then ignored by
			// onHandleIntent.
			if ("com.mivorio.dev547329.app584078.Audio125872.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and the expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
