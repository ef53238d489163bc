package com.dalvodex.platnum2;

/**
 * The cache service's own setting. Downloads and deletes reach the service only as explicit
 * requests (its intents and bound calls), so the service always carries them out; the screens
 * decide for themselves whether they use the cache.
 */
public final class CacheSettings {
    /**
     * Only static members; no instances.
     */
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }
}
