/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and rejects it if too old, EXPAND builds a larger playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. The loaded or
 * expanded playlist lives in a static field, so other classes in the package can read it through
 * getPlaylist after this service stops. Each step writes its status to SharedPreferences, so the
 * static helpers can read progress from any component. Outcomes go out as broadcasts. CANCEL is
 * handled early in onStartCommand on the main thread, so it can flag work that is already running.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125870_PlaylistManager extends IntentService {

	/**
	 * Default maximum playlist age for LOAD when the intent has no MAX_AGE extra: 24 × 60 × 60 ×
	 * 1000 = 86,400,000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L; 
	
	/**
	 * Static, so the playlist survives after this IntentService instance stops once its queue is
	 * empty; EXPAND and SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true only by a CANCEL in onStartCommand and never cleared, so every later intent
	 * handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio125870_PlaylistManager() {
		super("Audio125870_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh enough. Status becomes STALE, NOT_FOUND or
	 * ERROR_LOADING as each case arises. If the loader ends cancelled or failed, status is left as
	 * the caller set it. With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
	 * 90,000,000, so the result is STALE and null. A timestamp in the future gives a negative age,
	 * which also counts as stale. A maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {

			try {

				PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
				
				// The time is taken before load, so time spent reading the file does not add to
				// the computed age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						// The playlist is parsed only after the timestamp check passes, so stale
						// files are never read in full.
						playlist = playlistLoader.readPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
					}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this handler must come before the
				// IOException one or it would never be reached.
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
	 * Reads the persisted status, so any component can ask without a handle to the service. A
	 * missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager", MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {				
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;		
	}

	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast. An IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field; onDestroy checks status and leaves the loader alone while
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader != null) {


			try {

				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_SAVED");
				
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(localIntent);
				
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		else {
			return;
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, so callers set the failing status first.
	 * Filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
		}
		if(sourcePlaylistId != null) {
			localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
		}
		sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or EXPAND is in progress, judged from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		if((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		if((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;				
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader's state is not changed; only an expander is cancelled in that
		// case.
		if(status != PlaylistStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent carries no action, so there is nothing to do.
		if(intent == null) {
			return;
		}

		final String action = intent.getAction();
		if("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);

			// Fails before any loader is created; the error broadcast has no FILENAME extra when
			// the filename is null.
			if((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after loading, including a cancelled loader.
			if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The STATUS extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING when the loader itself failed.
			if(playlist == null) {
				
				Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");				
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", status.name());
				localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(localIntent);
				return;
				
			}
			
			if(playlist != null) {
					
				if(playlist != null) {

					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_LOADED");

					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(localIntent);

				}

				return;

			}

		}
		else if("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so a setPlaylist call during expansion does not change the source
			// partway through.
			Playlist source = currentPlaylist;
			if(source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String sourcePlaylistId = source.id;

			// Each extra must name a string-array resource; getStringArray throws
			// Resources.NotFoundException for 0 or any unknown ID.
			int filesResId = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String saveFilename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// A null filename passes this test, so save can be true; savePlaylist then ends with
			// ERROR_SAVING.
			if(!"".equals(saveFilename)) {
				save = intent.getBooleanExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			Playlist expandedPlaylist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else if(source != null) {

				Resources resources = getResources();
				if(resources != null) {

					playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
					if(playlistExpander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expanded playlist inherits the source's folder, path, source URL and
						// cache key.
						playlistExpander.folder = source.folder;
						playlistExpander.path = source.path;
						playlistExpander.defaultSourceUrl = source.sourceUrl;
						playlistExpander.defaultCacheKey = source.cacheKey;

						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

					}


				}

			}

			// Checked after build, so a cancel that arrives during expansion drops the result
			// instead of publishing it.
			if((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);				
				return;
			}

			if(expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				source = expandedPlaylist;
				if(source != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast;
					// PLAYLIST_ID carries its id.
					currentPlaylist = source;
					localIntent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", source.id);
					sendBroadcast(localIntent);
				}

				if(save) {
					// Runs after the EXPANDED broadcast, so status goes EXPANDED, SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(source, saveFilename);
				}

			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}				

		}
		else if("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);

		}
		else if("com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.CANCEL".equals(action)) {
			// we don't need to do anything -- onStartCommand sets cancelled to true	
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind queued work. The intent is still passed to super below and
		// queued, where onHandleIntent ignores it.
		if((intent != null) && "com.mivorio.dev547329.app584078.Audio125870.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				// Makes isCancelled() true when onHandleIntent checks the loader after
				// loadPlaylist returns.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}	

}
