package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads one cache index file from the app's private files, one request at a time, puts its map in
 * AudioCacheService's registry under the file name, and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads an index written by AudioCacheSaver.writeMap: the entry count, then per entry the key,
     * file name, cached flag, state name and progress. Returns null when the file does not exist.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // A name inside the app's private files folder, the same folder AudioCacheSaver writes
        // with openFileOutput.
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        // The loaded map starts with no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less gives an empty map. A file cut short throws EOFException, an
            // IOException, which onHandleIntent reports as ERROR.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which
                // onHandleIntent also turns into ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A key repeated in the file keeps the values of its last entry.
                map.items.put(key, item);
            }
        }
        finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = readMap(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            }
            else {
                // The map must be in the registry before LOADED, since the service looks it up there.
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalvodex.platnum2.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes back, so receivers can tell which FILENAME and MERGE_AND_DELETE
        // this result answers.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
