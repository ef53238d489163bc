package com.dalvodex.platnum2;

/**
 * One entry of an audio cache index: the local file kept for a remote URI and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // True when the local file holds the whole download.
    public boolean cached;
    public CacheState state = CacheState.NONE;
    // Name of the local file inside the cache directory, "" until a download is queued.
    public String fileName = "";
    public int progress;

    /**
     * Each call gives a new item in state NONE, not cached, with an empty file name.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
