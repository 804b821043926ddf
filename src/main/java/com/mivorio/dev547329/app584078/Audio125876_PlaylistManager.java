/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is recorded both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus helpers.
 * Results go out as broadcasts: PLAYLIST_LOADED, NOT_LOADED, EXPANDED or SAVED, or ACTION_ERROR
 * carrying the status name. The loaded or expanded playlist lives in a static field shared across
 * intents, so EXPAND and SAVE act on whatever LOAD or EXPAND last stored there. Cancel intents are
 * handled in onStartCommand, which sets a flag and cancels the active loader or expander;
 * onHandleIntent checks them once the work returns.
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

public class Audio125876_PlaylistManager extends IntentService {
    private static final String LOG_TAG = "Audio125876.PlaylistManager";
    /**
     * The preferences file name is built from LOG_TAG, so changing either string makes readStatus
     * stop seeing previously stored status.
     */
    private static final String PREFS = "com.mivorio.dev547329.app584078." + LOG_TAG;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Mirrors the last setStatus value; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel intent and kept for the life of this instance; it is checked before
     * expanding and after loading.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save so that onStartCommand and onDestroy cancel the loader
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio125876_PlaylistManager() {
        super("Audio125876_PlaylistManager");

        // Only the in-memory status starts as UNKNOWN; the stored preference is left alone until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    private static final String BROADCAST_BASE = "com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.broadcast";

    public static final String ACTION_LOAD = "com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev547329.app584078.Audio125876.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * Default maximum age of a valid (saved) playlist in milliseconds - 24 hours
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static so the playlist outlives each service instance, because the service stops once its
     * queue is empty and later EXPAND or SAVE intents start a new instance.
     */
    private static Playlist currentPlaylist = null;

    static Playlist currentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the save loader, so it is left untouched and only an
        // in-progress load gets marked cancelled; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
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
                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 24 hours; a value of 0 or less turns off
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                // A missing filename leads to an ERROR_LOADING broadcast without a filename extra,
                // because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The result is non-null only after a FRESH read; STALE, NOT_FOUND and
                // ERROR_LOADING set the status and give null, while a cancelled or failed load
                // gives null and leaves the status at LOADING.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel request, or a loader or expander that has been cancelled
                // in the meantime, means that loading has been cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancellation is checked after loading returns, so a playlist that did load
                    // is thrown away if a cancel arrived in the meantime.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so that receivers calling
                            // currentPlaylist() already see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status lets receivers tell the cases apart, for example STALE for a
                        // file older than maxAge against NOT_FOUND for a missing file.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken as a snapshot, so a setCurrentPlaylist call during expansion does not
                // change the source being expanded.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Ids default to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename; a null filename passes this test
                    // and then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Each request gets a new expander that keeps the source's id and
                            // title; description, album, artist and image URL are copied over
                            // next.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.description = sourcePlaylist.description;
                                expander.album = sourcePlaylist.album;
                                expander.artist = sourcePlaylist.artist;
                                expander.imageUrl = sourcePlaylist.imageUrl;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build reports CANCELLED_EXPANDING even if build
                    // returned a playlist, and the current playlist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error, and the status moves on to SAVING.
                    if (playlist != null && saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // No playlist has been loaded, so the error goes out with neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests right away, before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the running loader
        // or expander at once instead of waiting behind queued work. The cancel intent is still
        // passed to super, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any pending or
                // running loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus loadError = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns null here without changing the status; onHandleIntent then checks the
                // cancel flags.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // Example: a timestamp 25 hours old with the default maxAge gives 90,000,000 >
                // 86,400,000, so the playlist is STALE; a timestamp in the future gives a negative
                // age and is also STALE.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                loadError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }
            if (loadError != null) {
                setStatus(loadError);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader field, which is why onDestroy does not mark it cancelled while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try { 
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the error status before calling; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }
}
