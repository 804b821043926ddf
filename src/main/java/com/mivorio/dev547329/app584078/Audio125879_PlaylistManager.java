/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file through Playlist.PlaylistLoader into the static currentPlaylist, EXPAND rebuilds that
 * playlist with tracks from four string-array resources through Playlist.PlaylistExpander, and
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in a volatile field
 * and in SharedPreferences, which loadStatus, isLoading, isExpanding and isSaving read back, and
 * each outcome is announced by a broadcast. EXPAND and SAVE use whatever currentPlaylist holds, so
 * a LOAD or setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand, which
 * flags the running loader and expander.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through broadcasts.
 * </p>
 */

public class Audio125879_PlaylistManager extends IntentService {
    
    /**
     * Action strings compared with equals in onHandleIntent and onStartCommand; onHandleIntent
     * does nothing for an intent with any other action or with none.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.action.CANCEL";
    
    /**
     * EXTRA_FILENAME is both read from requests and put into broadcasts, while EXTRA_PLAYLIST_ID
     * is only put into broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds of a file for LOAD; a missing extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays that EXPAND turns into tracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Broadcast actions, each sent with Intent.CATEGORY_DEFAULT: LOADED and SAVED carry the
     * filename, EXPANDED carries the new playlist id, NOT_LOADED carries the status and filename,
     * and ERROR carries the status plus whichever of filename and playlist id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager.broadcast.ERROR";
    
    /**
     * Key for the PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS";
    
    /**
     * The PlaylistManager holds on to the most recently loaded or expanded
     * Playlist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * There is only one Audio125879_PlaylistManager, so we can keep track of
     * cancellation of long-running tasks with simple members. Marking them
     * volatile ensures they are being read from and written to memory so that
     * their values are guaranteed to be synchronized across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by EXPAND; onStartCommand and onDestroy cancel it from the main thread while the worker
     * may still be using it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent; once set, any later LOAD or EXPAND handled by this instance ends
     * with a cancelled status.
     */
    private volatile boolean cancelled;
    
    /**
     * Name of the private SharedPreferences file where setStatus stores the status under
     * PREF_STATUS_KEY and loadStatus reads it back.
     */
    public static final String PREFS_NAME = "com.mivorio.dev547329.app584078.Audio125879.PlaylistManager";
    
    private static final String PREF_STATUS_KEY = "STATUS";
    
	/**
	 * Last status set by this instance; onDestroy and broadcastError read it, whereas the static
	 * helpers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio125879_PlaylistManager()
    {
        // The string names the IntentService worker thread.
        super("Audio125879_PlaylistManager");
    }
    
    /**
     * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the parsed playlist, or null when the load is cancelled or fails, or the file is
     * missing, too old or unreadable. Age is the time taken before loading minus loader.timestamp:
     * with maxAge 86,400,000 and a file stamped 90,000,000 ms earlier the result is STALE; a stamp
     * in the future gives a negative age and is STALE too, and a maxAge of 0 or less skips the
     * check. The loader is kept in the field so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled or failed load leaves the status untouched, so it still reads
                // LOADING when onHandleIntent inspects it.
                if (loader.isCancelled() || loader.isFailed())
                {
                    return playlist;
                }
                
                long age = now - loader.timestamp;
                
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; since it reads SharedPreferences rather
     * than the instance field, any component can call it without a reference to the service.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper)    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(
                PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Sets the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio125879_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * otherwise the loader field is replaced by one wrapping the playlist, the file is written,
     * and SAVED is set and the filename broadcast, with an IOException leading to ERROR_SAVING and
     * an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // While SAVING is set, onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Keeps the volatile field and the persisted copy in step; commit blocks until the value is
     * written.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here, and isSaving counts it as saving, so both return true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = 
            loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = 
            loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // No initialization required.
    }
    
    @Override
    public void onDestroy()
    {
        // Stop the loader unless it is saving to disk, and stop any active
        // expansion.
        if (status != PlaylistStatus.SAVING)
        {
            // Only a running or pending loader is marked CANCELLED; a finished one keeps its
            // state.
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent after another, so the load, expand and save
        // branches never overlap within this service.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so pollers see the request as
                // in progress from the start.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // 60 × 60 × 24 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE, 60l * 60l * 24l * 1000l);
                
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even when a playlist was read; with none, a non-null
                    // playlist is stored and announced and null yields a NOT_LOADED broadcast.
                    if (!cancelled && !(loader != null && loader.isCancelled())
                        && !(expander != null && expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, so a failed load
                                // leaves the previous playlist in place.
                                Audio125879_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Tell the caller that the playlist was not
                            // loaded, together with the current status.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                boolean saveAfter = false;
                
                // With no current playlist there is nothing to expand, so the request stops with
                // ERROR_EXPANDING.
                Playlist collapsedPlaylist = Audio125879_PlaylistManager.currentPlaylist;
                if (collapsedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String collapsedPlaylistId = collapsedPlaylist.id;
                
                // Each id defaults to 0 when its extra is absent, and 0 is not a valid resource
                // id, so callers have to supply all four.
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                
                // Only an empty filename turns saving off; a null one still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename))
                {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collapsedPlaylist.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before the arrays are read, so a CANCEL arriving
                        // during addTracks or build can reach it through onStartCommand.
                        expander = new Playlist.PlaylistExpander(
                            collapsedPlaylist.id,
                            collapsedPlaylist.title);
                        
                        if (expander != null)
                        {
                            final String [] files = res
                                .getStringArray(filesResId);
                            final String [] titles = res
                                .getStringArray(titlesResId);
                            final String [] descriptions = res
                                .getStringArray(descriptionsResId);
                            final String [] trackTypes = res
                                .getStringArray(trackTypesResId);

                            // Carry the collapsed playlist's details over to the expander.
							expander.description = collapsedPlaylist.description;
							expander.album = collapsedPlaylist.album;
							expander.artist = collapsedPlaylist.artist;
							expander.artwork = collapsedPlaylist.artwork;
                            
                            // Arrays go to addTracks in the order files, titles, descriptions,
                            // track types.
                            playlist = expander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Cancellation is checked after build, so a cancelled expansion is reported even
                // when a playlist was built, and currentPlaylist then stays the collapsed one.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylistId);
                }
                else
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the collapsed one, so a later SAVE
                            // writes the expanded version.
                            Audio125879_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
						
						// Runs after the EXPANDED broadcast and moves the status on to SAVED or
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when its
                // arguments are rejected.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(Audio125879_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Handled here, before queuing, so that it takes effect while
            // another intent is still being processed.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then cancels the loader and expander once more.
            stopSelf();
        }
        
        // The cancel intent is still queued through the superclass, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
