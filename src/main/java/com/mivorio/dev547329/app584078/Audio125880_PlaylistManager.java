/*
 * Runs playlist jobs on IntentService's single worker thread: loading a playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file, chosen by the intent's action string. The static current playlist is shared across
 * requests, so an EXPAND or SAVE works on whatever an earlier LOAD or EXPAND left there. Every
 * step records a status both in a volatile field and in private shared preferences, where the
 * static query helpers read it, and outcomes are reported by broadcasts. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags and cancels the live loader or expander that
 * the worker checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio125880_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist that outlives each service instance; within this class it is replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only to true and never reset, so once an instance sees CANCEL every later LOAD or EXPAND
     * it handles reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the stored STATUS preference; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio125880_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio125880_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the data is stale, missing, unreadable, or the loader ends cancelled or
     * failed; in that last case no status is set and it stays LOADING. The age is measured from a
     * time taken just before the load. Example: maxAge 86,400,000 with a timestamp two days old
     * gives age 172,800,000, so the result is STALE and null. A negative age (a future timestamp)
     * also counts as stale, and maxAge <= 0 turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // if exception occurs this.status will be set
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = (now - loader.timestamp);
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        result = null;  // treat data as stale if too old
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when no STATUS key exists;
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast carrying that filename. Replacing the loader field means a later CANCEL
     * marks this save loader, though onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                    // getStatus sees the final state.
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the preference is updated before any broadcast that
     * follows this call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when non-null; the status extra is always
     * the current field value.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * These three helpers compare only the persisted status, so they can be called from any
     * component with a context, not just this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a write already in progress is left
        // to finish.
        if(this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Any pending or running expander is cancelled before the service goes away.
        if(expander != null) {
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
            // LOAD needs a non-empty filename; without one it goes straight to ERROR_LOADING.
            if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecsO = intent.getLongExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default: 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecsO);
                    // Cancellation is tested after loading and wins even if a playlist was read;
                    // the expander check covers a cancelled expander left by an earlier EXPAND on
                    // this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers can fetch it at once.
                            Audio125880_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                        // failed without throwing; the status extra tells receivers which.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one, so a LOAD or another EXPAND
                // must have set it first.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio125880_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;

                    final String id = playlist.id;
                    // Each resource ID defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers supply
                    // all four.
                    final int filesAudioResID = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesAudioResID = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsAudioResID = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a non-empty filename; a null
                    // filename still reads the flag and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean toExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The first cancel check stops the work before any resources are read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander takes the current playlist's ID, title and
                            // metadata, and build() gives a separate playlist that then replaces
                            // the current one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesAudioResID);
                                final String[] titles = resources.getStringArray(titlesAudioResID);
                                final String[] descriptions = resources.getStringArray(descriptionsAudioResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.description =  playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Tested again after building because CANCEL may arrive mid-expansion; the
                    // status guard stops a second error broadcast when the first check already
                    // sent one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio125880_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (toExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build() returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist exists, so there is no ID to report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none exists savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio125880_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev547329.app584078.Audio125880.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly to CANCELLED; loadPlaylist and
                    // onHandleIntent see this through isCancelled().
                    loader.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start ID stops the service even with other intents queued,
                // which leads to onDestroy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
