package com.mivorio.dev547329.app584078;

/**
 * The audio cache: one entry per track URL, holding its status, its downloaded file path, whether
 * that file is complete, and the track's resume position. Setters create the entry when the URL is
 * new. Lookups of an unknown URL give neutral values (empty item, NONE, "").
 */
public interface AudioCacheStore {
    /** Told of every change of an entry's status. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }

    CacheItem getItem(String url);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.CacheState status);

    void setStatus(String url, CacheItem.CacheState status);

    void setFilePath(String url, String path);

    void setComplete(String url, boolean complete);

    boolean containsItem(String url);

    /** True when the entry exists and its download completed. */
    boolean isCached(String url);

    CacheItem.CacheState getStatus(String url);

    String getFilePath(String url);

    String getTempPath(String url);

    /** A new file path for the URL inside the cache directory. */
    String createFilePath(String url);
}
