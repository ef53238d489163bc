package com.dalvodex.platnum2;

import android.os.Environment;

/** Whether the external storage that holds the audio cache can be read and written. */
public final class CacheEnvironment {
    /** Cached files can be read: the storage is mounted, perhaps read-only. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** A download can be stored: the storage is mounted writable. */
    public static boolean isDownloadAllowed() {
        // Read-only storage counts as available for reading cached files, but a download needs it
        // mounted writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
