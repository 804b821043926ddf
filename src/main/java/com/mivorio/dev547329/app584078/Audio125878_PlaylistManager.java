/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records a status name in private shared preferences
 * that the static helpers read back from any component. A playlist that loads or expands
 * successfully is kept in a static field, and expand and save read it from there, so they depend
 * on an earlier load or setCurrentPlaylist call. Cancel requests are caught in onStartCommand on
 * the main thread, which sets a volatile flag and cancels the active loader or expander while the
 * worker thread may still be using them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio125878_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the single STATUS entry written by writeStatus and
     * read by readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev547329.app584078.Audio125878.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives; expand and save read it, and successful loads and expands replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, and nothing in this class resets it, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written to preferences; broadcastError reports this value,
     * so callers write the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio125878_PlaylistManager() {
        super("Audio125878_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename the filename of the saved playlist
     * @param maxAgeMillis maximum age of the saved playlist; zero or less accepts any age
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so age counts up to the start of the load.
                // Example: with the default limit of 86,400,000 ms and a save stamped 90,000,000
                // ms earlier, the age exceeds the limit, so the result is STALE and null is
                // returned.
                final long expiryDate = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancel or failure returns null without writing a status, so LOADING stays in
                // place for the caller to act on.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                final long age = expiryDate - loader.timestamp;
                // A timestamp later than the clock gives a negative age, which counts as stale
                // unless the limit is zero or less.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.readPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                } else {
                    writeStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, so null is returned after the error status is
            // written.
            writeStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Static so that any component holding a ContextWrapper can check progress without binding to
     * the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final String STATUS_KEY = "STATUS";
            if (prefs != null && prefs.contains(STATUS_KEY)) {
                // valueOf throws if the stored text is not an enum constant name; writeStatus only
                // ever stores names.
                readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
     * broadcast before anything is written.
     */
    private void savePlaylist(Playlist playlist, final String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        writeStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel that arrives during the save targets this loader;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFileName);
            // SAVED is committed before the broadcast, so a receiver that calls readStatus already
            // sees it.
            writeStatus(PlaylistStatus.SAVED);
            Intent toActivity = new Intent();
            toActivity.setAction(BROADCAST_PLAYLIST_SAVED);
            toActivity.addCategory(Intent.CATEGORY_DEFAULT);
            toActivity.putExtra(EXTRA_FILENAME, playlistFileName);
            sendBroadcast(toActivity);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    private void writeStatus(PlaylistStatus status) {
        // The field is set first so that a following broadcastError reports this status even if
        // preferences are unavailable.
        this.status = status;

        // write status to shared prefs so other components can query it
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            final String STATUS_KEY = "STATUS";
            editor.putString(STATUS_KEY, status.name());
            // commit writes synchronously, so the status is stored before any broadcast that
            // follows.
            editor.commit();
        }
    }

    private void broadcastError(String playlistFileName, String expandedFromId) {
        Intent toActivity = new Intent();
        toActivity.setAction(BROADCAST_ERROR);
        toActivity.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever writeStatus last set, which is why every caller writes an error status
        // just before this call.
        toActivity.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            toActivity.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (expandedFromId != null) {
            toActivity.putExtra(EXTRA_PLAYLIST_ID, expandedFromId);
        }
        sendBroadcast(toActivity);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving below counts it as saving too, so both report true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel any running step unless saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so even a rejected request
                // passes through this status.
                writeStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillis);

                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is discarded and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent toActivity = new Intent();
                            toActivity.setAction(BROADCAST_PLAYLIST_LOADED);
                            toActivity.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as written by loadPlaylist; only a
                            // successful load replaces the current playlist.
                            currentPlaylist = playlist;
                            toActivity.putExtra(EXTRA_FILENAME, playlistFileName);
                            sendBroadcast(toActivity);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader failed or was cancelled without throwing.
                        Intent toActivity = new Intent();
                        toActivity.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        toActivity.addCategory(Intent.CATEGORY_DEFAULT);
                        toActivity.putExtra(EXTRA_STATUS, status.name());
                        toActivity.putExtra(EXTRA_FILENAME, playlistFileName);
                        sendBroadcast(toActivity);
                    }
                } else {
                    // Reached for a missing or empty file name.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a setCurrentPlaylist call during the
                // build does not change which playlist is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String expandedFromId = playlistToExpand.id;
                    // Each missing resource-ID extra defaults to 0, which is not a valid resource
                    // ID, so all four must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameToSaveAs)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived before this point skips expansion. The checks below
                    // then send nothing further for this request.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building, so a cancel
                            // from onStartCommand can reach it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and title go through the constructor; the remaining
                                // metadata is copied from the source playlist.
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelled) {
                        // already reported above
                    } else if ((expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedFromId);
                    } else if (playlist != null) {
                        // EXPANDED is broadcast before any save, and the save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent toActivity = new Intent();
                            toActivity.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            toActivity.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            toActivity.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(toActivity);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSaveAs);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedFromId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // For valid input savePlaylist writes SAVING again, while invalid input goes
                // straight to ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, which is the last loaded or expanded playlist or one
                // set through setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, and onHandleIntent
            // ignores it when its turn comes.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
