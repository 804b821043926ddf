/*
 * Runs playlist work in the background, one request at a time, on the IntentService worker thread:
 * LOAD reads a playlist file, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Every result is reported as a
 * broadcast. The loaded or expanded playlist is shared through the static currentPlaylist. Each
 * step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach the running loader or expander while
 * onHandleIntent is still busy.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio125871_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save so that CANCEL and onDestroy, running on the
     * main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL seen in onStartCommand; checked after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so the result of one request is still there for a later EXPAND or SAVE and for
     * callers of the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist){
        Audio125871_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Gives UNKNOWN when no STATUS key has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")){
            String s = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
            rv = PlaylistStatus.valueOf(s);
        }
        return rv;
    }

    static boolean isExpanding(ContextWrapper cw){
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw){
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus playlistStatus = readStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio125871_PlaylistManager(){
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Audio125871_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Uses commit() rather than apply(), so the new status is written synchronously before the
     * request moves on and a following readStatus sees it.
     */
    private void updateStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day; zero or a negative value turns off the
                // staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = null;
                    pl = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, so even a successfully read
                    // playlist is discarded once CANCEL has arrived.
                    if (cancelRequested || ((fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))){
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            // Broadcast that the loaded playlist is available:
                            Intent bcast = new Intent();
                            bcast.setAction("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(pl);
                            bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        // Broadcast that the loaded playlist is not available:
                        Intent bcast = new Intent();
                        bcast.setAction("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // or still LOADING when the loader reported failure without throwing.
                        bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                Playlist expanded = null;
                String plID = null;
                if (pl != null) {
                    plID = pl.id;
                    // A missing ID extra defaults to 0, which is not a valid resource ID, so the
                    // caller must supply all four IDs or getStringArray throws
                    // Resources.NotFoundException.
                    int files_res_id = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int desc_res_id = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_ref_id = intent.getIntExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one still reads the flag;
                    // savePlaylist then rejects the null name with ERROR_SAVING after the
                    // expansion has been reported.
                    boolean save_after = ("".equals(saveFilename)) ? false : intent.getBooleanExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resources are read, so a CANCEL that came in earlier
                    // skips the expansion entirely.
                    if (cancelRequested){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field rather than in a local so that CANCEL or onDestroy
                            // can cancel it while addTracks or build is running.
                            expandTask = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(desc_res_id);
                                String[] trackTypes = res.getStringArray(track_types_ref_id);
                                // Carry the source playlist's properties over to the expanded one
                                expandTask.description = pl.description;
                                expandTask.link = pl.link;
                                expandTask.imageUrl = pl.imageUrl;
                                expandTask.category = pl.category;
                                expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The status was set to EXPANDING at the start of this request, so it only
                    // equals CANCELLED_EXPANDING if the early-cancel branch ran, which avoids
                    // sending a second error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (expandTask != null && expandTask.isCancelled()){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            // Broadcast that the expanded playlist is available:
                            Intent bcast = new Intent();
                            bcast.setAction("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist becomes the expanded one before receivers are
                            // told about it.
                            setCurrentPlaylist(expanded);
                            bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(bcast);
                        }

                        // The save runs on the same worker thread right after the broadcast, so
                        // SAVED or ERROR_SAVING then overwrites EXPANDED in the stored status.
                        if (save_after) {
                            savePlaylist(expanded, saveFilename);
                        }

                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plID);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, plID is still null, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    broadcastError(null, plID);
                }

            } else if ("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; a null playlist or a null or empty filename ends as
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.action.CANCEL".equals(action)){
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, whereas
            // onHandleIntent requests wait behind the one running, so cancelling here is what
            // reaches a load or expansion that is in progress.
            if ("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.action.CANCEL".equals(action)){
                cancelRequested = true;
                if (fileTask != null){
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null){
                    expandTask.cancel();
                }
                // Stopping the service also triggers onDestroy, which checks both tasks again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and the empty CANCEL branch in
        // onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Interrupt a running file task - unless it is saving,
        // in which case we want it to finish.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every way that does not reach the early return (a null playlist, a null or empty filename,
     * or an IOException) falls through to ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if ((playlist != null && filename != null) && !"".equals(filename)){
            updateStatus(PlaylistStatus.SAVING);
            // Storing the saver in fileTask while the status is SAVING lets onDestroy recognise it
            // and leave it running.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null){
                return;
            }
            try {
                fileTask.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved:
                Intent bcast = new Intent();
                bcast.setAction("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is read from the field, so each caller sets its error status with
     * updateStatus just before calling this, as every call here does.
     */
    private void broadcastError(String filename, String playlist_id){
        // Broadcast the current status as an error:
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null){
            bcast.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(bcast);
    }

    /**
     * Returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, when the playlist
     * cannot be used; a cancelled or failed load returns null without changing the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge){
        Playlist rv = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started rather than from when the slow load finished.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    // loading did not complete
                    return rv;
                }

                long age = now - fileTask.timestamp;
                // Example: with maxAge 86400000 (one day) and a file timestamp 25 hours before
                // now, the age is 90000000, which is greater than maxAge, so the result is STALE;
                // a timestamp in the future gives a negative age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)){
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is only read out after the age check passes, so stale files are
                // never read.
                rv = fileTask.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

}
