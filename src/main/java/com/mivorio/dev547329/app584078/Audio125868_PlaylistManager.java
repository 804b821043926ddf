/*
 * IntentService that loads, expands and saves a Playlist on its single worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL actions and answering with DEFAULT-category broadcasts. Each
 * step's PlaylistStatus is also persisted under "STATUS" in a private SharedPreferences file, so
 * other components can poll it through the static getStatus and is... helpers without binding. The
 * working playlist lives in the static currentPlaylist: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it, so it must be set by a load or setCurrentPlaylist first. CANCEL is acted on in
 * onStartCommand on the main thread, flagging the loader and expander that the worker checks once
 * its step returns.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125868_PlaylistManager
extends IntentService {
    /**
     * The in-memory status starts as UNKNOWN; the stored preference is written only by the first
     * setStatus call.
     */
    public Audio125868_PlaylistManager() {
        super("Audio125868_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and passed the age
     * check. The loader is kept in a field so CANCEL can mark it mid-load. Status ends as FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, and a cancelled or failed load leaves whatever status the
     * caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return result;
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                // A timestamp in the future (negative age) is also rejected, and a maxAge of zero
                // or less turns the check off. Example: maxAge 86400000 and a save made 25 hours
                // ago gives age 90000000, which is over the limit, so the result is STALE and
                // null.
                long age = now - this.loader.timestamp;
                // A positive maxAge rejects saved playlists older than it
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                return result;
            }
            return result;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none is stored. The stored
     * string must be a PlaylistStatus name, as setStatus writes it, for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return status;
        if (!prefs.contains("STATUS")) return status;
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast. A
     * successful save ends as SAVED with a PLAYLIST_SAVED broadcast naming the file, and an
     * IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playList, String fileName) {
        if (playList == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The field now holds a saving loader, which onDestroy leaves alone while the status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playList);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(i);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed. The
     * file name and the playlist id (the second parameter) are added only when non-null.
     */
    private void broadcastError(String id, String id2) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", this.status.name());
        if (id != null) {
            i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", id);
        }
        if (id2 != null) {
            i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", id2);
        }
        this.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio125868_PlaylistManager.getStatus(contextWrapper);
        if (status != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper, even with no service instance alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio125868_PlaylistManager.getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio125868_PlaylistManager.getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, but a pending or running load is marked
        // CANCELLED and a pending or running expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the extras are checked, so isLoadingOrExpanding is true
            // for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playList = this.loadPlaylist(fileName, maxAge);
            // Cancellation is checked after loading returns and takes priority, so a playlist that
            // was loaded is discarded and CANCELLED_LOADING is reported.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING when the loader reported failure.
            if (playList == null) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", this.status.name());
                i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(i);
                return;
            }
            if (playList != null) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is assigned before sending, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playList;
                i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(i);
                return;
            }
            return;
        }
        if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist expandedPlaylist;
            // Expansion builds a new playlist with the current one's id, title and metadata, plus
            // tracks from four string-array resources named by the extras.
            this.setStatus(PlaylistStatus.EXPANDING);
            // saveFileName is never reassigned, so every error broadcast from EXPAND carries no
            // file name.
            String saveFileName = null;
            Playlist playList = currentPlaylist;
            if (playList == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(saveFileName, null);
                return;
            }
            String playListId = playList.id;
            // All four ids must name string-array resources; getStringArray throws
            // Resources.NotFoundException for an id that matches none, such as the default 0.
            int stringArrayResIdFiles = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", 0);
            int stringArrayResIdTitles = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", 0);
            int stringArrayResIdDescs = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int stringArrayResIdTypes = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
            // An empty name forces saving off. A null name still reads the flag, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A CANCEL received earlier stops EXPAND before any resources are read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(saveFileName, playList.id);
                return;
            } else if (playList != null) {
                Resources res = this.getResources();
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    this.expander = new Playlist.PlaylistExpander(playList.id, playList.title);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(stringArrayResIdFiles);
                        String[] titles = res.getStringArray(stringArrayResIdTitles);
                        String[] descs = res.getStringArray(stringArrayResIdDescs);
                        String[] types = res.getStringArray(stringArrayResIdTypes);
                        // Creator, info, annotation and image are copied so the expanded playlist
                        // keeps the source metadata.
                        this.expander.creator = playList.creator;
                        this.expander.info = playList.info;
                        this.expander.annotation = playList.annotation;
                        this.expander.image = playList.image;
                        expandedPlaylist = this.expander.addTracks(files, titles, descs, types).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
            } else {
                expandedPlaylist = null;
            }
            // A cancelled expander wins over a built playlist, which is then dropped without
            // replacing currentPlaylist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(saveFileName, playListId);
                return;
            }
            // On success, currentPlaylist is replaced and PLAYLIST_EXPANDED is sent with the new
            // id. An optional save then moves the status from EXPANDED through SAVING to SAVED or
            // ERROR_SAVING.
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    i.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, fileName);
                    return;
                }
                return;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(saveFileName, playListId);
            }
            return;
        }
        if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing FILENAME extra makes savePlaylist report
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL does nothing once it reaches the worker; its effect was applied in
        // onStartCommand.
        if ("com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can reach a load or
     * expansion the worker is running. The cancelled flag is never cleared, so LOAD or EXPAND
     * intents already queued in this instance end as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev547329.app584078.Audio125868.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with callers in the
     * same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) writes these fields while the
     * worker thread reads them.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
