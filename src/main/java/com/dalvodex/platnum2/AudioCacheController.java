package com.dalvodex.platnum2;

/**
 * The calls a bound client makes on the audio cache: which index file is current, the state of
 * each remote URI (the key) in it, and its download or deletion.
 */
public interface AudioCacheController {
    /**
     * Takes a cache file name, as switchFile does, not a key.
     */
    void mergeCache(String filename);

    void setProgress(String theKey, int theProgress);

    void setStatus(String theKey, CacheItem.CacheState theStatus);

    void setComplete(String theKey, boolean theComplete);

    void switchFile(String filename);

    /**
     * Takes the remote URI itself; the other per-item calls take the key, which is that URI.
     */
    boolean downloadFile(String theFromUri);

    void cancelDownload(String theKey);

    boolean deleteFile(String theKey);

    CacheItem getCacheItem(String theKey);

    boolean isTracked(String theKey);

    boolean isCached(String theKey);

    String getLocalPath(String theKey);
}
