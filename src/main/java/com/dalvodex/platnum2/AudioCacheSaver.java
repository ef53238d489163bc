package com.dalvodex.platnum2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that private file,
 * one request at a time, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, which are started as foreground services.
     * The "audio_cache" channel is made by AudioCacheService, which starts them.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the format that AudioCacheLoader.readMap reads.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The whole walk runs under the map's lock, so the count written matches the entries
            // that follow while other threads update the map.
            synchronized (map) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    // writeUTF throws NullPointerException on null, so every entry needs a file
                    // name and a state. A string over 65535 encoded bytes throws
                    // UTFDataFormatException, an IOException.
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.cached);
                    // The state is stored by name, so renaming a CacheState constant makes older
                    // files fail in readMap.
                    out.writeUTF(item.state.name());
                    // The field order must stay the same as in AudioCacheLoader.readMap.
                    out.writeInt(item.progress);
                }
            }
        }
        finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground once per service instance, before any request is handled.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A file name with no registered map reports ERROR without touching the file.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) {
            }
        }
        Intent broadcast = new Intent("com.dalvodex.platnum2.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, unlike the loader and updater, which copy every request extra.
        broadcast.putExtra("com.dalvodex.platnum2.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
