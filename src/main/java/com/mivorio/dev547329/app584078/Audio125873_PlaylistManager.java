/*
 * Runs playlist work on the service's worker thread: a LOAD intent reads a playlist file and keeps
 * it only if its stored timestamp is recent enough, an EXPAND intent rebuilds the current playlist
 * with tracks taken from string-array resources, and a SAVE intent writes the current playlist to
 * a file. Results go back to the app as broadcasts, and failures go through one error broadcast
 * that carries the status name. Each status change is also committed to private shared
 * preferences, so the static helpers can read it from any context. The loaded or expanded playlist
 * lives in a static field, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist
 * call. A CANCEL intent is caught in onStartCommand before it is queued; it flags the running
 * loader and expander as cancelled and stops the service.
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
 * IntentService handles queued intents one at a time on a single worker thread, so onHandleIntent
 * never overlaps itself. The volatile fields are there because onStartCommand and onDestroy run on
 * the main thread and read or flip them while a job is running.
 */
public class Audio125873_PlaylistManager extends IntentService {

    /**
     * Holds whichever loader the latest load or save created, so that a cancel or onDestroy can
     * reach the one that is currently working.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only during EXPAND; kept in a field so a CANCEL arriving mid-expansion can call cancel()
     * on it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so that the playlist outlives this service instance, since an IntentService stops
     * itself once its queue is empty; later EXPAND and SAVE intents read it from here.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy used by onDestroy and broadcastError; the static helpers read the preference
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Default maximum age used when a LOAD intent has no max-age extra, which is 86,400,000 ms.
     */
    static final long EXPIRE_TIME_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    public Audio125873_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio125873_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a running save is allowed to finish
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state field, and only while it is running or
            // pending, so a loader that has already finished keeps its result.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is, including during a
        // save.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist;
                // A value of zero or less turns the age check off in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRE_TIME_MILLISECS);
                // For a null or empty name the load is not attempted; a null name is left out of
                // the error broadcast, while an empty one is sent as given.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The result is dropped if a cancel arrived while loading, whether it shows up as
                // the service flag or as the loader's own state. CANCELLED_LOADING then replaces
                // whatever status loadPlaylist set.
                if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                    // A null playlist comes with NOT_FOUND, STALE or ERROR_LOADING from
                    // loadPlaylist, or LOADING when the loader reported failure. The status name
                    // is sent so receivers can tell these cases apart.
                    if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                    else {
                        // Only a successful load replaces the shared playlist, and the status
                        // stays FRESH.
                        currentPlaylist = playlist;
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy means a setCurrentPlaylist call from another thread cannot
                // change the source halfway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                final Playlist expandedPlaylist;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // A missing id extra gives 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException, and this method
                    // does not catch it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist later rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that came before the expansion starts skips all resource work.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null){
                        // expand the playlist
                        final Resources resources = getResources();
                        if (resources != null){
                            // The new expander replaces the field before the slow addTracks call,
                            // so that CANCEL and onDestroy can cancel this one.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null){
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // published even if build returned a playlist.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null){
                            // The broadcast goes out before any save, so listeners see the
                            // expanded playlist before it is written to the file.
                            currentPlaylist = expandedPlaylist;
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        if(saveAfterExpanding){
                            // The save runs on the same worker thread and moves the status from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // There is no current playlist, so sourcePlaylistId is still null and the
                    // error broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
             // nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, so CANCEL can reach
        // a job that is running now instead of waiting in the queue behind it. The super call
        // still queues the intent, and onHandleIntent ignores it there.
        if (intent!= null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (loader != null){
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null){
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before the load, so the age is measured from the start of the
                // load and not from its end.
                final long currentMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                }
                else {
                    // Example: with the 86,400,000 ms default, a timestamp 3 hours old gives an
                    // age of 10,800,000 and the playlist is FRESH, while one 25 hours old is
                    // STALE. A timestamp in the future gives a negative age, which counts as stale
                    // unless the age check is off.
                    long age = currentMilliseconds - loader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so a CANCEL during the save targets it.
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedIntent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // One failure path covers both bad input and an IOException from save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so getStatus called from another component sees the new
        // value as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_ERROR);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistExpandedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            playlistExpandedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistExpandedIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ///// Available IntentService actions to trigger:
    /////   ACTION_LOAD
    /////   ACTION_EXPAND
    /////   ACTION_SAVE
    /////   ACTION_CANCEL
    ////////////////////////////////////////////////////////////////////////////////////////

    ////////////////
    ///// Access to static versions of state variables
    ////////////////
    static boolean isLoadingOrExpanding(ContextWrapper context){
        // The static helpers read the committed preference rather than a service field, so they
        // work without a running service instance.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * If the key is missing the result is UNKNOWN; a stored name that PlaylistStatus does not have
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)){
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    ////////////////
    ////// Broadcasts
    /// LOAD
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /// EXPAND
    static final String BROADCAST_ERROR = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /// SAVE
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.broadcast.PLAYLIST_SAVED";

    ////////////////
    ////// Intent Actions
    static final String ACTION_LOAD = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager.action.CANCEL";

    ////////////////
    ////// Intent extras
    /// Extras shared among all IntentService actions
    static final String EXTRA_FILENAME = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus name on the not-loaded and error broadcasts.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS";
    /// Other extras
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Sent on the expanded broadcast and on expansion errors.
     */
    static final String EXTRA_PLAYLIST_ID  = "com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    ////////////////
    /////// Preferences
    static final String PREFS_NAME = "com.mivorio.dev547329.app584078.Audio125873.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
}
