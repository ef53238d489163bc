package com.dalvodex.platnum2;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory index of one cache file: remote URI (the key) to CacheItem. The loader, saver and
 * updater use maps from their worker threads, so the entries are guarded by the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String filename, boolean success);
    }

    /**
     * A shared map with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Attached by the service. A key's file name depends only on the key, so this map never
    // orphans a file and deletes none itself.
    DeleteCallback deleteCallback;
    // Told of every change of a key's state.
    StatusListener statusListener;

    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback theDeleteCallback) {
        deleteCallback = theDeleteCallback;
    }

    // Returns the key's entry, adding an empty one for a key not tracked yet.
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(key);
            // Only a real change notifies, so setting the same state twice fires the listener
            // once.
            changed = item.state != status;
            item.state = status;
        }
        // The listener is read once and called after the lock is released, so it runs without
        // holding this map's lock.
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public synchronized void setFilename(String key, String fileName) {
        track(key).fileName = fileName;
    }

    /**
     * The other map's entries go into this one, replacing this map's entries for the same keys.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held together. The copied entries are the same
        // CacheItem objects as in the other map.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null: an untracked key gets CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Returns "" for a key without a local file name.
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
            return "";
        }
        // For fileName "1a2b_ep.mp3" this is the cache directory + "/1a2b_ep.mp3".
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * The audio files of every cache file live in the app's folder on the external storage.
     */
    public String getDirectory() {
        // Not synchronized, since it reads no entry.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvodex.platnum2/files/audio_cache").getPath();
    }

    /**
     * The same URI always gets the same name: a hash of the URI and its last path segment, which
     * keeps the extension for the player and a readable name for the notification.
     */
    public String createFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        // The hash is String.hashCode in unsigned hex, so a negative code gives eight digits, e.g.
        // -1 gives "ffffffff". Every character outside [A-Za-z0-9._-] becomes "_": a segment "ep
        // 1.mp3" gives "ffffffff_ep_1.mp3" for such a hash. A URI without a path segment uses
        // "audio".
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
