package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file that is not the service's
 * current one, in its map in the registry, and writes the file. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.dalvodex.platnum2.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.dalvodex.platnum2.extra.KEY");
        String result = "SAVED";
        try {
            // The map has to be registered under this file name before the request is sent.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Only the file's name is kept, e.g. "/…/audio_cache/1a2b_ep.mp3" becomes
            // "1a2b_ep.mp3"; getLocalPath adds the directory back.
            map.setFilename(key, new File(request.getStringExtra("com.dalvodex.platnum2.extra.PATH")).getName());
            map.setCached(key, true);
            // The state is set last, so a status listener sees the file name and the cached flag
            // already set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalvodex.platnum2.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra goes back, including AUTOPLAY and AUTOPLAY_INTENT, for whoever plays the
        // file next.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
