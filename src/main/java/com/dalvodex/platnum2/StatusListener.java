package com.dalvodex.platnum2;

/**
 * Told when the cache state of a key changes in an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * Called with the key whose state changed and the state it now has.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
