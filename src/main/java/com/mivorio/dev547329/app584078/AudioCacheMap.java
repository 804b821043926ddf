package com.mivorio.dev547329.app584078;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache held in memory, keyed by track URL. It travels between AudioCacheService and
 * its loader and saver as a Parcelable extra, and is stored by them as JSON text. Access is
 * synchronized because both the main thread and the screens' background tasks use it; the
 * listener is called on the caller's thread, outside the lock. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    // Shared empty instance, compared by identity
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    // Returns the entry for url, creating it if needed. The caller holds the lock.
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** The "audio" folder in the app's cache directory. */
    @Override
    public String getCacheDirectory() {
        return new File(NetworkUtils.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /** Tells the listener when the status actually changes. */
    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        StatusListener statusListener;
        synchronized (this) {
            CacheItem item = entry(url);
            if (item.state == status) {
                return;
            }
            item.state = status;
            statusListener = this.listener;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    @Override
    public synchronized void setFilePath(String url, String path) {
        entry(url).filePath = path;
    }

    @Override
    public synchronized void setComplete(String url, boolean complete) {
        entry(url).complete = complete;
    }

    @Override
    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    /** FileDownloader writes to this path and renames it to the file path when done. */
    @Override
    public synchronized String getTempPath(String url) {
        String path = getFilePath(url);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    /** The index file's text: a JSON array with one object per entry. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("url", item.url).put("filePath", item.filePath).put("progress", item.progress)
                    .put("state", item.state.name()).put("complete", item.complete));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.entry(object.getString("url"));
            item.filePath = object.getString("filePath");
            item.progress = object.getInt("progress");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.complete = object.getBoolean("complete");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.url);
            out.writeString(item.filePath);
            out.writeInt(item.progress);
            out.writeString(item.state.name());
            out.writeInt(item.complete ? 1 : 0);
        }
    }
}
