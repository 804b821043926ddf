/*
 * Keeps an in-memory store of cache entries keyed by audio URL and hands the slow work to other
 * services by intent: downloads to FileDownloader, persistence to AudioCacheSaver and loading to
 * AudioCacheLoader. Their results come back as broadcasts. Three inner receivers, registered in
 * onCreate, handle them: they update the current store and re-broadcast AudioCache events to the
 * rest of the app. The AudioCacheStore methods forward to the current store, or return empty
 * defaults once onDestroy has dropped it. Switching cache files is done in two steps, save then
 * load: the new name waits in pendingFileName until the save of the current file reports back. The
 * loading and saving name fields block repeated requests and filter out replies that no longer
 * match.
 */
package com.mivorio.dev547329.app584078;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself, so a holder of this service can use the store API directly.
 * Each call goes to the cache field, and the loader receiver may swap that field for a newly
 * loaded map at any time.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    /**
     * The live store. It starts as a fresh AudioCacheMap, is replaced whole when a load completes,
     * and is set to null in onDestroy; that is why every delegate checks it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Optional outside listener. It is never given to the map; the listener installed on the map
     * calls it after broadcasting each status change, so it follows whichever map is current.
     */
    private AudioCacheStore.StatusListener statusListener;
    /**
     * loadingFileName names the load in flight. Loader replies with any other FILENAME are
     * ignored, and loadCache ignores a second request for the same name. It is reset to "" when a
     * matching reply arrives.
     */
    private boolean isLoading;
    private String loadingFileName;
    // File name to load once the current save has finished
    private String pendingFileName = "";
    /**
     * Same scheme as loading: savingFileName names the save in flight, filters saver replies and
     * blocks a duplicate save of the same name.
     */
    private boolean isSaving = false;
    private String savingFileName;
    // File name of the cache that is currently loaded
    private String cacheFileName = "";
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onCreate
     * registers only when the field is null, and onDestroy unregisters the receiver and nulls the
     * field.
     */
    private FileDownloaderReceiver audioItemRcvr;
    private AudioCacheSaverReceiver audioCacheSaverRcvr;
    private AudioCacheLoaderReceiver audioCacheLoaderRcvr;

    /**
     * From API 33 (TIRAMISU), a receiver registered at runtime must state whether it is exported.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions take no
     * flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the current map to AudioCacheSaver through intent extras, cast to AudioCacheMap. Null
     * or empty names are skipped, and so is a name already being saved: two SAVE_CACHE intents for
     * "a.dat" before any reply start only one save. savingFileName is set before startService so
     * the saver receiver can match the reply.
     */
    private void saveCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (this.cache != null) && (!fileName.equals(this.savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev547329.app584078.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", fileName);
            this.isSaving = true;
            this.savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists, so callers never get null
     * from this path.
     */
    @Override
    public final CacheItem getItem(String url) {
        if (this.cache != null) {
            return this.cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Only stores the listener. The map's own listener, installed in onCreate and on each load,
     * forwards every status change to it.
     */
    @Override
    public final void setListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The setters write through to the map and silently drop the update when the map is null. Any
     * status broadcast comes from the StatusListener installed on the map, not from these methods.
     */
    @Override
    public final void setProgress(String url, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(url, progress, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(url, status);
        }
    }

    @Override
    public final void setFilePath(String url, String path) {
        if (this.cache != null) {
            this.cache.setFilePath(url, path);
        }
    }

    @Override
    public final void setComplete(String url, boolean complete) {
        if (this.cache != null) {
            this.cache.setComplete(url, complete);
        }
    }

    /**
     * Returns true when the file is already cached or a download was started. Returns false for a
     * null map, a null or empty url, or no network. A cache hit (overwrite false, entry cached,
     * file on disk) marks the entry READY and broadcasts ALREADY_IN_CACHE with the existing path
     * and the autoplay flag. It does not use the network.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if ((this.cache != null) && (url != null) && (url.length() > 0)) {
            if (!overwrite && this.cache.isCached(url)) {
                String existingPath = this.cache.getFilePath(url);
                // An entry whose file is gone from disk fails this check and falls through to a
                // fresh download instead of being reported ready.
                if (new File(existingPath).exists()) {
                    this.cache.setStatus(url, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev547329.app584078.extra.TO_PATH", existingPath);
                    broadcast.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // The network check comes after the cache-hit test, so an offline device can still be
            // served from the cache.
            if (NetworkUtils.isAvailable()) {
                this.cache.setStatus(url, CacheItem.CacheState.QUEUED);
                // Creates the cache directory on first use. The result of mkdirs is ignored; it is
                // false when the directory already exists.
                new File(this.cache.getCacheDirectory()).mkdirs();
                // A new path is created and stored on every download, overwrite included. TO_PATH
                // is then read back from the entry, so the downloader writes exactly where the
                // entry points.
                String path = this.cache.createFilePath(url);
                this.cache.setFilePath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev547329.app584078.extra.TO_PATH", this.cache.getFilePath(url));
                intent.putExtra("com.mivorio.dev547329.app584078.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                // decides whether the cache-hit check above is skipped.
                intent.putExtra("com.mivorio.dev547329.app584078.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev547329.app584078.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra. It is used when no message is known: by
     * the downloader receiver when ERROR_MESSAGE is empty, and by the loader and saver receivers
     * on failure.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev547329.app584078.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends the state as its enum name(), so DOWNLOADING travels as the string "DOWNLOADING";
     * receivers must turn it back with CacheState.valueOf. Both map listeners call this for every
     * change the map reports.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev547329.app584078.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev547329.app584078.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String url) {
        if (this.cache != null) {
            return this.cache.containsItem(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if (this.cache != null) {
            return this.cache.isCached(url);
        }
        return false;
    }

    /**
     * With no map, every url reads as NONE, just as containsItem and isCached read false and the
     * path getters below return "".
     */
    @Override
    public final CacheItem.CacheState getStatus(String url) {
        if (this.cache != null) {
            return this.cache.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String url) {
        if (this.cache != null) {
            return this.cache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getTempPath(String url) {
        if (this.cache != null) {
            return this.cache.getTempPath(url);
        }
        return "";
    }

    @Override
    public final String createFilePath(String url) {
        if (this.cache != null) {
            return this.cache.createFilePath(url);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for a file. The loaded map arrives later through
     * AudioCacheLoaderReceiver, which accepts only the reply that matches loadingFileName. Asking
     * again for the name already loading does nothing. A new name overwrites loadingFileName, so a
     * reply for the older load is then dropped.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (this.cache != null) && (!filename.equals(this.loadingFileName))) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", filename);
            this.isLoading = true;
            this.loadingFileName = filename;
            startService(i);
            // If this load is the pending switch target, the pending slot is cleared so the saver
            // receiver does not start the same load again.
            if (filename.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Picks between a direct load and save-then-load. cacheFileName changes only when a load reply
     * is accepted. With none set, "b.dat" loads at once. With "a.dat" current and "b.dat"
     * requested, b.dat waits in pendingFileName while a.dat is saved, and the saver receiver then
     * loads it. Asking for the current file clears any pending switch. An empty name does nothing.
     */
    public final void handleFileName(String filename) {
        if (filename.length() > 0) {
            if (this.cacheFileName != null && this.cacheFileName.length() != 0) {
                if (!filename.equals(this.cacheFileName)) {
                    // Save the current cache first; the new one is loaded afterwards
                    this.pendingFileName = filename;
                    // If a save of the current file is already running, saveCache does nothing.
                    // pendingFileName is still set, so the reply to that earlier save starts the
                    // load.
                    saveCache(this.cacheFileName);
                } else {
                    this.pendingFileName = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Sends a CANCEL request to FileDownloader only when the entry is DOWNLOADING; queued or
     * finished entries get none. The status becomes CANCELLED later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if ((this.cache != null) && (url != null) && (url.length() > 0)) {
            final CacheItem.CacheState status = this.cache.getStatus(url);
            if ((status != CacheItem.CacheState.QUEUED) && (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }

    /**
     * Needs a non-empty url, a cached entry and NetworkUtils.isAvailable(), or it returns false.
     * When the file exists, FileDeleteTask deletes it and the outcome is reported later by
     * broadcast. When the path is recorded but the file is gone, the entry is reset at once. It
     * also returns true when no path is recorded, leaving the entry unchanged.
     */
    public final boolean deleteItem(final String url) {
        if ((this.cache != null) && (url != null) && (url.length() > 0) && (NetworkUtils.isAvailable()) && (this.cache.isCached(url))) {
            final String path = this.cache.getFilePath(url);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the entry is kept but marked incomplete and READY, and DELETED
                    // carries the url and path. On failure, ERROR carries a localized message
                    // naming the path, with the url in FILE. The cache field is read at callback
                    // time and checked for null, since onDestroy may have run by then.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                if (cache != null) {
                                    cache.setComplete(url, false);
                                    cache.setStatus(url, CacheItem.CacheState.READY);
                                }
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent
                                        .putExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE",
                                                getString(R.string.unable_to_delete_file, path));
                                intent.putExtra("com.mivorio.dev547329.app584078.extra.FILE", url);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    // True is returned as soon as the task starts, before the deletion result is
                    // known.
                    task.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset the same way as after a
                // successful delete, but no DELETED broadcast is sent.
                this.cache.setComplete(url, false);
                this.cache.setStatus(url, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the loader and saver receivers. FILENAME carries the cache file name, not a url.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Ensures a usable map, replacing null or AudioCacheMap.EMPTY, installs the forwarding
     * listener and registers the three receivers. Each registration is guarded by a null check, so
     * no receiver is registered twice. The saving and loading fields are reset only when their
     * receiver is newly registered, since replies can only be matched while it exists.
     */
    @Override
    public void onCreate() {
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap();
        }
        // Must match the listener installed in AudioCacheLoaderReceiver. A loaded map replaces
        // this one and needs the same forwarding, or its status changes would produce no
        // broadcasts.
        this.cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String item, CacheItem.CacheState status) {
                broadcastStatusChange(item, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(item, status);
                }
            }
        });
        if (this.audioItemRcvr == null) {
            // Every category on an incoming intent must appear in the filter for it to match.
            // DEFAULT is listed so broadcasts carrying that category are delivered. The two
            // filters below do the same.
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev547329.app584078.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev547329.app584078.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev547329.app584078.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioItemRcvr = new FileDownloaderReceiver();
            if (this.audioItemRcvr != null) {
                registerLocalReceiver(this.audioItemRcvr, filter);
            }
        }
        if (this.audioCacheSaverRcvr == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheSaverRcvr = new AudioCacheSaverReceiver();
            if (this.audioCacheSaverRcvr != null) {
                registerLocalReceiver(this.audioCacheSaverRcvr, filter);
                this.isSaving = false;
                this.savingFileName = "";
            }
        }
        if (this.audioCacheLoaderRcvr == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheLoaderRcvr = new AudioCacheLoaderReceiver();
            if (this.audioCacheLoaderRcvr != null) {
                registerLocalReceiver(this.audioCacheLoaderRcvr, filter);
                this.isLoading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters all receivers, then saves the current cache file, then detaches the listener and
     * drops the map. The reply to this last save therefore finds no receiver and is never handled.
     */
    @Override
    public void onDestroy() {
        if (this.audioItemRcvr != null) {
            unregisterReceiver(this.audioItemRcvr);
            this.audioItemRcvr = null;
        }
        if (this.audioCacheSaverRcvr != null) {
            unregisterReceiver(this.audioCacheSaverRcvr);
            this.audioCacheSaverRcvr = null;
            this.isSaving = false;
            this.savingFileName = "";
        }
        if (this.audioCacheLoaderRcvr != null) {
            unregisterReceiver(this.audioCacheLoaderRcvr);
            this.audioCacheLoaderRcvr = null;
            this.isLoading = false;
            this.loadingFileName = "";
        }
        // Must run before the map is nulled, because saveCache skips a null map. It also runs
        // after savingFileName is cleared, so a save of the same name still in flight cannot block
        // it.
        saveCache(this.cacheFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the default file
     * name when FILENAME is missing or empty. START and SET_ITEM only ensure the service is
     * running. START_NOT_STICKY means the system does not recreate the service just to deliver a
     * null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev547329.app584078.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev547329.app584078.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev547329.app584078_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev547329.app584078.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev547329.app584078_cache.dat";
            }
            // Unlike handleFileName, this loads directly without saving the current map first.
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev547329.app584078.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev547329.app584078.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
            // The boolean result is dropped; outcomes reach the app only through the broadcasts
            // sent by download and the receivers.
            download(url, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev547329.app584078.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns downloader broadcasts into status changes on the current map and re-sends them under
     * AudioCache actions. Each branch ignores urls the current map lacks, such as a download begun
     * before another cache file replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String item;
            Intent broadcast;

            if ("com.mivorio.dev547329.app584078.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI");
                if ((item == null) || (item.length() <= 0) ||
                        (!cache.containsItem(item))) {
                    return;
                }
                String dest = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.TO_PATH");
                cache.setStatus(item, CacheItem.CacheState.DOWNLOADING);
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item);
                broadcast.putExtra("com.mivorio.dev547329.app584078.extra.TO_PATH", dest);
                sendBroadcast(broadcast);
            }
            if ("com.mivorio.dev547329.app584078.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI");
                if ((item == null) || (item.length() <= 0) ||
                        (!cache.containsItem(item))) {
                    return;
                }
                String dest = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.TO_PATH");
                // setComplete runs before setStatus, so a status listener fired by the DOWNLOADED
                // change finds the entry already complete.
                cache.setComplete(item, true);
                cache.setStatus(item, CacheItem.CacheState.DOWNLOADED);
                // Autoplay makes a round trip: download puts it in the request, and the
                // downloader's reply carries it back for the DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item);
                broadcast.putExtra("com.mivorio.dev547329.app584078.extra.TO_PATH", dest);
                broadcast.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            } else if ("com.mivorio.dev547329.app584078.FileDownloader.broadcast.CANCELLED".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI");
                if ((item != null) && (item.length() > 0) &&
                        (cache.containsItem(item))) {
                    // Only the status changes. No AudioCache broadcast is sent here beyond
                    // whatever the map's listener emits for the change.
                    cache.setStatus(item, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev547329.app584078.FileDownloader.broadcast.ERROR".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FROM_URI");
                if ((item == null) || (item.length() <= 0) ||
                        (!cache.containsItem(item))) {
                    return;
                }
                cache.setStatus(item, CacheItem.CacheState.ERROR);
                String err = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
                // A downloader message travels in the FILE extra of ERROR, so listeners must read
                // FILE as message text here. Without a message, FILE is empty via broadcastError.
                if ((err != null) && (err.length() > 0)) {
                    broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.ERROR");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev547329.app584078.extra.FILE", err);
                    sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Accepts only replies for the file in loadingFileName, so replies from a superseded load are
     * dropped. LOADED swaps in the whole map from the intent and records it as cacheFileName.
     * CANCELLED and ERROR leave the current map and cacheFileName as they were; all three clear
     * the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String item;
            if ("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
                if ((item != null) &&
                        (item.equals(loadingFileName))) {
                    AudioCacheService.this.cacheFileName = item;
                    // Entries and statuses of the old map are discarded here. They were saved
                    // first only when the switch went through handleFileName.
                    AudioCacheService.this.cache = ((AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev547329.app584078.extra.AUDIO_CACHE"));
                    if (item.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // The old listener stayed on the old map. Without this, status changes on the
                    // loaded map would produce no STATUS_CHANGE broadcasts and no statusListener
                    // calls.
                    AudioCacheService.this.cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public final void onStatusChanged(String item, CacheItem.CacheState status) {
                            broadcastStatusChange(item, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(item, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", item);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // Clearing loadingFileName lets a later request for the same file start a new
                    // load.
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
                if ((item != null) && (item.equals(loadingFileName))) {
                    broadcastCancelled(item);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                item = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
                if ((item != null) &&
                        (item.equals(loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies that match savingFileName. Saved, cancelled and error all clear the
     * saving state and then load pendingFileName, so a file switch goes ahead even when the save
     * failed. Example: with "a.dat" current, handleFileName("b.dat") saves a.dat, and SAVED for
     * a.dat calls loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent broadcast;
            String fileName;
            if ("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(AudioCacheService.this.savingFileName))) {
                    broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app584078.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        // loadCache clears pendingFileName itself when the names match. The clear
                        // on the next line also covers the case where loadCache declines, such as
                        // a load of that name already running.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }
}
