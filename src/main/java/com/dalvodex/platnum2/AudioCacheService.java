/*
 * Runs as an Android service that keeps one in-memory cache map for the selected file and
 * coordinates worker services that download audio into it, save it, load it and merge other files'
 * maps into it. Requests arrive through the controller methods or through start intents in
 * onStartCommand, and the service starts FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater with intent extras. The workers reply with local broadcasts to the four inner
 * receivers registered in onCreate, which update the map, the pending-download set and the
 * active-download count, then re-broadcast AudioCache events for clients. startSaving puts a map
 * in the static filename-keyed registry and passes only the file name to the saver. Unsaved work
 * is found by comparing the last change time with the last save time, and the service leaves the
 * foreground when the download count returns to zero.
 */
package com.dalvodex.platnum2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete implementation of the audio cache controller.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the private SharedPreferences file that holds the notfound_ flags, which
     * markNotFound writes and mergeCache reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static registry of cache maps keyed by file name, shared by every instance of the service
     * and by anything else that calls the static accessors. It stays null until the first
     * putCacheMap with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a map under a non-empty name, or removes the entry when the map is null; a null or
     * empty name is ignored. For example putCacheMap("a", null) drops the map for "a", so a later
     * selectFile("a", ...) finds nothing and starts a load.
     */
    public static void putCacheMap(String theFilename, AudioCacheMap theCacheMap) {
        if ((theFilename != null) && (theFilename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (theCacheMap != null) {
                    cacheMaps.put(theFilename, theCacheMap);
                }
                else {
                    cacheMaps.remove(theFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under that name. selectFile takes null to mean the file is not in memory and must be
     * loaded.
     */
    public static AudioCacheMap getCacheMap(String theFilename) {
        if ((theFilename != null) && (theFilename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(theFilename);
        }
        return null;
    }

    // Receives DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, and ERROR broadcasts from the FileDownloader.
    private FileDownloaderReceiver downloaderReceiver;

    // Receives SAVED, CANCELLED, and ERROR broadcasts from the AudioCacheSaver.
    private AudioCacheSaverReceiver saverReceiver;

    // Receives LOADED, FILE_NOT_FOUND, CANCELLED, and ERROR broadcasts from the AudioCacheLoader.
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receives SAVED, CANCELLED, and ERROR broadcasts from the AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's replies for downloads that finished after another file became
         * current. SAVED with a non-empty key always re-broadcasts DOWNLOADED and can fire
         * autoplay, but all three actions release a download count only when the key is still in
         * pendingDownloads, so a reply for a download this instance never counted leaves the count
         * alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.platnum2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String theKey = intent.getStringExtra("com.dalvodex.platnum2.extra.KEY");
                if ((theKey != null) && (theKey.length() > 0)) {
                    String theToPath = intent.getStringExtra("com.dalvodex.platnum2.extra.PATH");
                    // Autoplay runs before the count bookkeeping. A PendingIntent that its creator
                    // has cancelled throws CanceledException, which is caught so the DOWNLOADED
                    // broadcast and the release still happen.
                    if (intent.getBooleanExtra("com.dalvodex.platnum2.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvodex.platnum2.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if (isPendingDownload(theKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(theKey);
                            // An empty set is replaced by null; addPendingDownload recreates it on
                            // demand and isPendingDownload treats null as nothing pending.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(theKey, theToPath);
                        activeDownloads--;
                        // The count is clamped at zero so an extra release cannot drive it
                        // negative. Reaching zero saves the current map if it changed and removes
                        // the ongoing notification through stopForeground(true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Deliver the broadcast message without affecting the download count.
                        broadcastDownloaded(theKey, theToPath);
                    }
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String theKey = intent.getStringExtra("com.dalvodex.platnum2.extra.KEY");
                if ((theKey != null) && (theKey.length() > 0) && isPendingDownload(theKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(theKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Takes the same release path as CANCELLED; no error broadcast goes to clients for
                // an updater failure.
                String theKey = intent.getStringExtra("com.dalvodex.platnum2.extra.KEY");
                if ((theKey != null) && (theKey.length() > 0) && isPendingDownload(theKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(theKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and unregistered in onDestroy together with the other three
     * receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Tracks downloader events for the current map. An event is current when its
     * AUDIO_CACHE_FILENAME equals currentFileName; otherwise it only touches the map when the key
     * is already tracked there. A finished download tagged with another file is also handed to
     * AudioCacheUpdater so that file's saved map learns of it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String theFilename = intent.getStringExtra("com.dalvodex.platnum2.extra.AUDIO_CACHE_FILENAME");
            // A missing file name extra makes the event non-current, so it falls back to the
            // isTracked test.
            if ((theFilename != null) && theFilename.equals(currentFileName)) {
                isCurrent = true;
            }
            if ("com.dalvodex.platnum2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String theFromUri = intent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
                // Events for another file whose key this map does not track are ignored here.
                if ((theFromUri != null) && (theFromUri.length() > 0) && (isCurrent || cacheMap.isTracked(theFromUri))) {
                    String theToPath = intent.getStringExtra("com.dalvodex.platnum2.extra.TO_PATH");

                    cacheMap.setStatus(theFromUri, CacheItem.CacheState.DOWNLOADING);

                    // A set keeps one copy, so a key already added by startDownload stays single
                    // and one terminal broadcast removes it.
                    addPendingDownload(theFromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalvodex.platnum2.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalvodex.platnum2.extra.FROM_URI", theFromUri);
                    broadcast.putExtra("com.dalvodex.platnum2.extra.TO_PATH", theToPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // For a current or tracked key this marks the item cached and DOWNLOADED, fires
            // autoplay, removes the key from pendingDownloads, re-broadcasts DOWNLOADED and may
            // release a count.
            if ("com.dalvodex.platnum2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String theFromUri = intent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
                if ((theFromUri != null) && (theFromUri.length() > 0)) {
                    boolean releaseCount = false;
                    if (isCurrent || cacheMap.isTracked(theFromUri)) {
                        String theToPath = intent.getStringExtra("com.dalvodex.platnum2.extra.TO_PATH");

                        cacheMap.setCached(theFromUri, true);
                        cacheMap.setStatus(theFromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dalvodex.platnum2.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvodex.platnum2.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // releaseCount is decided before the key leaves pendingDownloads, because
                        // after removal isPendingDownload returns false and the count would never
                        // drop. An event for the current file releases a count even when its key
                        // was never pending.
                        if (isCurrent || isPendingDownload(theFromUri)) {
                            releaseCount = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(theFromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(theFromUri, theToPath);

                        if (releaseCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for any non-current event, even when the tracked block above already
                    // updated the current map. The original extras plus the file name, key and
                    // path go to AudioCacheUpdater as a foreground service, and its SAVED reply
                    // returns to AudioCacheUpdaterReceiver. A missing name, key or path ends the
                    // handler without an update.
                    if (!isCurrent) {
                        String theToPath = intent.getStringExtra("com.dalvodex.platnum2.extra.TO_PATH");
                        if ((theFilename == null) || theFilename.isEmpty() || (theFromUri == null) || theFromUri.isEmpty() || (theToPath == null) || theToPath.isEmpty()) {
                            return;
                        }
                        Intent updateService = new Intent("com.dalvodex.platnum2.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copying the downloader's extras carries along any autoplay extras it
                            // sent; the three puts that follow replace any same-named extras.
                            updateService.putExtras(intent.getExtras());
                        }
                        updateService.putExtra("com.dalvodex.platnum2.extra.AUDIO_CACHE_FILENAME", theFilename);
                        updateService.putExtra("com.dalvodex.platnum2.extra.KEY", theFromUri);
                        updateService.putExtra("com.dalvodex.platnum2.extra.PATH", theToPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                    }
                }
            }
            else if ("com.dalvodex.platnum2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String theFromUri = intent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
                if ((theFromUri != null) && (theFromUri.length() > 0) && (isCurrent || cacheMap.isTracked(theFromUri))) {
                    // Missing byte counts default to zero. Both values are cast to int for the
                    // notification's progress bar.
                    long total = intent.getLongExtra("com.dalvodex.platnum2.extra.TOTAL_BYTES", 0);
                    long progress = intent.getLongExtra("com.dalvodex.platnum2.extra.PROGRESS_BYTES", 0);
                    String filename = "";
                    // The notification shows only the last path segment. For example a TO_PATH of
                    // cache/a1.mp3 shows a1.mp3, a path with no slash of either kind is shown
                    // whole, and a missing path shows an empty line.
                    String path = intent.getStringExtra("com.dalvodex.platnum2.extra.TO_PATH");
                    if (path != null) {
                        filename = path;
                        // Forward slashes are searched first; a backslash is looked for only when
                        // no forward slash exists.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = path.substring(slash + 1);
                        }
                    }
                    // The shared builder keeps the channel, title and flags set once in
                    // getNotificationBuilder; only the text and progress change per event.
                    Notification downloadNotification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting with the same id that startForeground used replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
            }
            else if ("com.dalvodex.platnum2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Status becomes CANCELLED for any current or tracked key, but the count is
                // released only when the event is current or the key was pending, as with
                // DOWNLOADED.
                String theFromUri = intent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
                if ((theFromUri != null) && (theFromUri.length() > 0) && (isCurrent || cacheMap.isTracked(theFromUri))) {
                    cacheMap.setStatus(theFromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(theFromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(theFromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalvodex.platnum2.FileDownloader.broadcast.ERROR".equals(action)) {
                String theFromUri = intent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
                if ((theFromUri != null) && (theFromUri.length() > 0) && (isCurrent || cacheMap.isTracked(theFromUri))) {
                    cacheMap.setStatus(theFromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message is sent as a per-item error for the key; otherwise the
                    // cache-wide error with an empty FILE extra is sent.
                    String errorMsg = intent.getStringExtra("com.dalvodex.platnum2.extra.ERROR_MESSAGE");
                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        broadcastErrorMessage(theFromUri, errorMsg);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(theFromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(theFromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose FILENAME equals savingFileName is acted
     * on, so replies for an earlier save are ignored. Each matching reply clears savingFileName
     * and then starts the load queued in nextFileName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.platnum2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // lastSaveTime is set on success only. A cancelled or failed save leaves
                    // hasUnsavedChanges true, so a later saveIfChanged tries again. It takes the
                    // time the save started, so a change made while saving is still unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalvodex.platnum2.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalvodex.platnum2.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing savingFileName lets startSaving accept this name again, since it
                    // refuses the file already being saved.
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Clients get the cancel with the file name while lastSaveTime stays
                    // unchanged.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE, a loaded map for
     * another file absorbs the current map and takes its place, then that file is deleted and
     * flagged not found so mergeCache won't ask for it again. Without it, a LOADED for the current
     * file selects its map and announces it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.platnum2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String theFilename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                if ((theFilename != null) && (theFilename.length() > 0)) {
                    if (intent.getBooleanExtra("com.dalvodex.platnum2.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcast = false;
                        if ((theFilename != null) && (theFilename.length() > 0)) {
                            if (!theFilename.equals(currentFileName)) {
                                // Nothing is merged, deleted or broadcast when no map is
                                // registered under theFilename.
                                AudioCacheMap cacheMap2 = getCacheMap(theFilename);
                                if (cacheMap2 != null) {
                                    if (cacheMap2 != null) {
                                        // The loaded map takes over this service's callbacks
                                        // before it becomes current, so its status changes and
                                        // delete results reach clients.
                                        cacheMap2.deleteCallback = deleteCallback;
                                        cacheMap2.statusListener = statusCallback;
                                        // Merging a map into itself is skipped, and when the
                                        // current map is null the loaded map is adopted as it is.
                                        if (cacheMap2 != cacheMap) {
                                            if (cacheMap != null) {
                                                cacheMap2.merge(cacheMap);
                                            }
                                        }
                                        cacheMap = cacheMap2;
                                        // Storing the merged map under currentFileName makes it
                                        // the one startSaving writes for the current file.
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs in the background and its
                                    // result is not used.
                                    File mergedFile = getFileStreamPath(theFilename);
                                    String path = mergedFile.getAbsolutePath();
                                    if (mergedFile.exists()) {
                                        new FileDeleteTask(
                                                new FileDeleteTask.DeleteResultListener() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                    }
                                                }
                                        ).execute(path);
                                    }

                                    // The not-found flag is written at once, before the delete
                                    // finishes, so a later mergeCache for this name skips it even
                                    // if the delete fails.
                                    markNotFound(AudioCacheService.this, theFilename);

                                    // Removing the registry entry frees the merged file's name;
                                    // the map itself stays reachable as cacheMap and under
                                    // currentFileName.
                                    if ((theFilename != null) && (theFilename.length() > 0) && (cacheMaps != null)) {
                                        cacheMaps.remove(theFilename);
                                    }

                                    broadcast = true;
                                }
                            }
                        }
                        if (broadcast) {
                            // Updating lastChangeTime makes hasUnsavedChanges true, so the merged
                            // result is written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(theFilename);
                        }
                    }
                    else {
                        // Only a load for the file that is still current is applied. selectFile
                        // now finds the registered map; when it is a different object from the
                        // current map, such as the empty one selectFile made before the load, the
                        // current map is merged into it so statuses set while loading carry over.
                        if (theFilename.equals(currentFileName)) {
                            selectFile(theFilename, true);

                            if (theFilename.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(theFilename);

                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Matched against loadingFileName so a cancel for a different load is ignored.
                String filename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String theFilename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                // A merge load that finds no file only records the not-found flag, so mergeCache
                // stops asking for that name; the active load is untouched.
                if (intent.getBooleanExtra("com.dalvodex.platnum2.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, theFilename);
                }
                else if ((theFilename != null) && theFilename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dalvodex.platnum2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
                // Errors from merge loads are dropped; only the active non-merge load reports an
                // error and clears loadingFileName.
                if (!intent.getBooleanExtra("com.dalvodex.platnum2.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the file AudioCacheSaver is writing, or empty when no save runs; null until onCreate
     * sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the file AudioCacheLoader is reading, or empty when no load runs; loadFile skips a
     * second request for this same name.
     */
    private String loadingFileName;
    /**
     * File whose map is cacheMap, set by selectFile; empty until a file is selected.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the running save to finish; the saver receiver starts it, and loadFile or
     * a LOADED reply clears it once that name loads.
     */
    private String nextFileName = "";

    /**
     * Keys of downloads this service counted and has not yet seen finish; null stands for an empty
     * set.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground; each release clamps it at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused by every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds compared by hasUnsavedChanges;
     * saveStartTime records when the running save began.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Optional extra listener told of every status change after the broadcast goes out.
     */
    private StatusListener statusListener;

    /**
     * Local broadcasts stay inside this app's process. Set in onCreate, so no broadcast can be
     * sent before it runs.
     */
    LocalBroadcastManager broadcastManager;

    // Delete callback shared by the AudioCacheMaps.
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Turns a map's delete result into a DELETED broadcast or a per-item error that names the
        // file.
        @Override
        public void onDeleteResult(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    // Cache map of the currently selected file.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to each map that becomes current. Every status change marks the cache as changed
     * for saveIfChanged, then broadcasts STATUS_CHANGE with the state's enum name and the key
     * before notifying statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalvodex.platnum2.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalvodex.platnum2.extra.STATUS", status.name());
            intent.putExtra("com.dalvodex.platnum2.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Used by both the saver and the loader receivers, so this broadcast alone does not say
     * whether a save or a load was cancelled.
     */
    final void broadcastCancelled(String theFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvodex.platnum2.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvodex.platnum2.extra.FILENAME", theFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for downloads of the current map and for updater SAVED replies; FROM_URI carries the
     * key.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvodex.platnum2.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", key);
        intent.putExtra("com.dalvodex.platnum2.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message for the entire cache.
     */
    final void broadcastError() {
        // An empty FILE extra is what marks this error as cache-wide rather than per item.
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvodex.platnum2.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvodex.platnum2.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error message for one item in the cache.
     * @param theKey The key for the item with the error.
     * @param theError The description of the error.
     */
    final void broadcastErrorMessage(String theKey, String theError) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvodex.platnum2.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvodex.platnum2.extra.ERROR_MESSAGE", theError);
        broadcast.putExtra("com.dalvodex.platnum2.extra.FILE", theKey);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String theFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvodex.platnum2.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvodex.platnum2.extra.FILENAME", theFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, here naming the deleted key and
     * file.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvodex.platnum2.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", key);
        intent.putExtra("com.dalvodex.platnum2.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Written with apply, so the flag is visible in memory at once and reaches disk in the
     * background. It is static because it needs only a Context.
     */
    private static void markNotFound(Context context, String theFilename) {
        if ((theFilename != null) && (theFilename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + theFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name and only the name goes into the intent. Worked example: a save
     * starts at t=100 and a change lands at t=105; SAVED sets lastSaveTime to 100, and 105 > 100
     * still counts as unsaved.
     */
    private void startSaving(String theFilename, AudioCacheMap theCacheMap) {
        if ((theFilename != null) && (theFilename.length() > 0) && (theCacheMap != null) && !theFilename.equals(savingFileName)) {
            Intent saveService = new Intent(this, AudioCacheSaver.class);
            putCacheMap(theFilename, theCacheMap);
            saveService.putExtra("com.dalvodex.platnum2.extra.FILENAME", theFilename);
            savingFileName = theFilename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveService);
        }
    }

    /**
     * Asks the loader to read another file's map so it can be merged into the current one. The
     * name must not be null. Names flagged not found and the current file are skipped, so each
     * other file is merged at most until its flag is set.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean errorFile = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (settings != null) {
                    errorFile = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if (!errorFile && !filename.equals(currentFileName)) {
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra("com.dalvodex.platnum2.extra.FILENAME", filename);
                loaderService.putExtra("com.dalvodex.platnum2.extra.MERGE_AND_DELETE", true);
                startService(loaderService);
            }
        }
    }

    /**
     * These setters forward to the current map and do nothing while it is null, as it is after
     * onDestroy.
     */
    @Override
    public final void setProgress(String theKey, int theProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(theKey, theProgress);
        }
    }

    @Override
    public final void setStatus(String theKey, CacheItem.CacheState theStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(theKey, theStatus);
        }
    }

    @Override
    public final void setComplete(String theKey, boolean theComplete) {
        if (cacheMap != null) {
            cacheMap.setCached(theKey, theComplete);
        }
    }

    /**
     * The name must not be null. The same file returns at once. With no current file the map is
     * selected with merging on, so anything recorded before a file was chosen carries over.
     * Otherwise the current map is registered and saved under the old name, then the new file is
     * selected without merging. With a null cacheMap only that last step runs.
     */
    @Override
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    // No need to switch.
                    return;
                }
                else if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    // Save the current audio cache.
                    putCacheMap(currentFileName, cacheMap);
                    saveFile(currentFileName);
                }
                else {
                    selectFile(filename, true);
                    return;
                }
            }
            selectFile(filename, false);
        }
    }

    /**
     * Select the cache map for the specified filename, loading it when it isn't in memory.
     * @param theFileName Name of the file to select and load from.
     * @param remove When true, merge the current cache map into the selected one.
     */
    private void selectFile(String theFileName, boolean remove) {
        // With no registered map, an empty map becomes current at once and a load starts; the
        // LOADED reply later calls this again with remove true. Callers and listeners see the
        // empty map until then.
        AudioCacheMap theCacheMap = getCacheMap(theFileName);
        if (theCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(theFileName, cacheMap);
            loadFile(theFileName);
        }
        else {
            theCacheMap.deleteCallback = deleteCallback;
            theCacheMap.statusListener = statusCallback;
            if (remove && (cacheMap != null) && (theCacheMap != cacheMap)) {
                theCacheMap.merge(cacheMap);
            }
            cacheMap = theCacheMap;
        }
        // Set in both branches, so the name is current even while its load is still running.
        currentFileName = theFileName;
    }

    /**
     * A request for the file already loading is ignored, as is a null or empty name.
     * loadingFileName is set before startService so the replies can be matched.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra("com.dalvodex.platnum2.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderService);
            // Starting this load satisfies a queued nextFileName for the same name.
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Always saves cacheMap under whatever name is given, so callers pass the current file name or
     * the name the current map should be written to.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Save the current file if it has changed since the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Check to see if the cache has unsaved changes.
     * @return True if there are changes since the last save.
     */
    private boolean hasUnsavedChanges() {
        // Equal times count as saved. Both fields start at zero, so a new service has nothing
        // unsaved until a change.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String theFromUri) {
        if (pendingDownloads == null) {
            // Created lazily because the receivers set the field back to null when the set
            // empties.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(theFromUri);
    }

    final boolean isPendingDownload(String theFromUri) {
        return (pendingDownloads != null) && (theFromUri != null) && pendingDownloads.contains(theFromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(String theFromUri) {
        return startDownload(theFromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or
     * queued now; returns false for a null or empty key, a null map, or caching disabled. The
     * cached case sets status READY and broadcasts ALREADY_IN_CACHE instead of downloading. With
     * theOverwrite true the cached check is skipped.
     */
    public final boolean startDownload(String theFromUri, boolean theOverwrite, boolean theAutoplay, PendingIntent theAutoplayIntent) {
        if (isPendingDownload(theFromUri)) {
            return true; // The download is already in progress. No need to download it again.
        }

        if ((cacheMap != null) && (theFromUri != null) && (theFromUri.length() > 0)) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            if (!theOverwrite && cacheMap.isCached(theFromUri)) {
                String toFile = cacheMap.getLocalPath(theFromUri);
                File localFile = new File(toFile);
                if (localFile.exists()) {
                    cacheMap.setStatus(theFromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalvodex.platnum2.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", theFromUri);
                    intent.putExtra("com.dalvodex.platnum2.extra.TO_PATH", toFile);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When caching is disabled nothing is queued and the method returns false.
            if (CacheSettings.isCacheEnabled()) {
                Notification downloadNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up before startForeground, once per download that is queued.
                // Each terminal broadcast for a pending key (DOWNLOADED, CANCELLED, ERROR, or the
                // updater's replies) takes one back off. When it reaches zero the service saves
                // any changes and leaves the foreground.
                activeDownloads++;
                // Called for every queued download; later calls with the same id only update the
                // notification.
                startForeground(R.id.audio_download_notification, downloadNotification);

                cacheMap.setStatus(theFromUri, CacheItem.CacheState.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // needed.
                dir.mkdirs();

                // The local name is chosen and stored before the intent is built, because TO_PATH
                // comes from getLocalPath for the key.
                String filename = cacheMap.createFilename(theFromUri);
                cacheMap.setFilename(theFromUri, filename);

                Intent downloaderService = new Intent(this, FileDownloader.class);
                downloaderService.putExtra("com.dalvodex.platnum2.extra.FROM_URI", theFromUri);
                downloaderService.putExtra("com.dalvodex.platnum2.extra.TO_PATH", cacheMap.getLocalPath(theFromUri));
                downloaderService.putExtra("com.dalvodex.platnum2.extra.ACCEPT_HEADER", "audio/*");

                downloaderService.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY", theAutoplay);
                // Tags the download with the file current now. The receiver compares the tag with
                // currentFileName when replies arrive, which is how a download that outlives a
                // file switch reaches AudioCacheUpdater.
                downloaderService.putExtra("com.dalvodex.platnum2.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderService.putExtra("com.dalvodex.platnum2.extra.TIMESTAMP", System.currentTimeMillis());
                if (theAutoplayIntent != null) {
                    downloaderService.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY_INTENT", theAutoplayIntent);
                }
                downloaderService.putExtra("com.dalvodex.platnum2.extra.OVERWRITE", false);

                // The downloader is told to refuse text/html responses, while ACCEPT_HEADER above
                // asks for audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderService.putStringArrayListExtra("com.dalvodex.platnum2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderService);

                // The key becomes pending after the downloader is started; a DOWNLOADING broadcast
                // adds it too.
                addPendingDownload(theFromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING key gets a cancel request. The count and pending set are
     * released later by the downloader's CANCELLED broadcast, not here.
     */
    @Override
    public final void cancelDownload(String theKey) {
        if ((cacheMap != null) && (theKey != null) && (theKey.length() > 0)) {
            CacheItem.CacheState theCurrentStatus = cacheMap.getStatus(theKey);

            if ((theCurrentStatus == CacheItem.CacheState.QUEUED) || (theCurrentStatus == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.dalvodex.platnum2.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", theKey);
                cancelIntent.putExtra("com.dalvodex.platnum2.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dalvodex.platnum2.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the key is cached, whether or not a file is on
     * disk; returns false otherwise or for a null map or empty key. With a file present the delete
     * runs in FileDeleteTask and the map is updated in its callback, so isCached reports true
     * until then; with no file the entry is reset at once. An empty local path returns true and
     * changes nothing.
     */
    @Override
    public final boolean deleteFile(final String theKey) {
        if ((this.cacheMap != null) && (theKey != null) && (theKey.length() > 0)) {
            if (CacheSettings.isCacheEnabled()) {
                if (this.cacheMap.isCached(theKey)) {
                    final String localPath = this.cacheMap.getLocalPath(theKey);
                    if ((localPath != null) && (localPath.length() > 0)) {
                        if (new File(localPath).exists()) {
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                // The callback reads the cacheMap field when it
                                                // fires, which can be a different map after a file
                                                // switch.
                                                cacheMap.setCached(theKey, false);
                                                cacheMap.setStatus(theKey, CacheItem.CacheState.READY);
                                                broadcastDeleted(theKey, localPath);
                                            }
                                            else {
                                                broadcastErrorMessage(theKey, getString(R.string.unable_to_delete_file, localPath));
                                            }
                                        }
                                    }
                            ).execute(localPath);
                        }
                        else {
                            this.cacheMap.setCached(theKey, false);
                            this.cacheMap.setStatus(theKey, CacheItem.CacheState.READY);
                        }
                        return true;
                    }
                    else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Built lazily on the audio_cache channel that onCreate creates on Android O and later;
     * ongoing and alert-once so progress updates don't alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null map yields CacheItem.empty() rather than null; the three lookups below likewise
     * return false or an empty path.
     */
    @Override
    public final CacheItem getCacheItem(String theKey) {
        if (cacheMap != null) {
            return cacheMap.getItem(theKey);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String theKey) {
        if (cacheMap != null) {
            return cacheMap.isTracked(theKey);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String theKey) {
        if (cacheMap != null) {
            return cacheMap.isCached(theKey);
        }
        else {
            return false;
        }
    }

    @Override
    public final String getLocalPath(String theKey) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(theKey);
        }
        else {
            return "";
        }
    }

    /**
     * Builds a path in the current map's directory for any name, whether or not that file is
     * cached or exists.
     */
    public final String getCachedFilePath(String theFileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), theFileName).getPath();
        }
        else {
            return "";
        }
    }

    /**
     * Return a binder that can optionally provide a reference to itself.
     * @param intent The incoming intent.
     * @return Always return a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Called when all clients have unbound.
     * @param intent The incoming intent.
     * @return Return true so onRebind is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Called when this service becomes active.
     * @param theIntent The intent that activates the service.
     * @param theFlags Flags about whether the service is active or not or was destroyed before.
     * @param theStartId The id assigned to the service.
     * @return Return code indicating the behavior when and if it's destroyed.
     */
    @Override
    public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {
        // The intent and its action must be non-null. START does nothing further because onCreate
        // already did the setup.
        String theAction = theIntent.getAction();
        String theKey;
        if (theAction.equals("com.dalvodex.platnum2.AudioCache.action.START")) {
            // Nothing needs to be done.
        }
        else if (theAction.equals("com.dalvodex.platnum2.AudioCache.action.SAVE_CACHE")) {
            // Save the current audio cache.
            String theFilename = theIntent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
            // An empty FILENAME falls back to the current file; with no current file the name
            // stays null or empty and saveFile does nothing.
            if (((theFilename == null) || (theFilename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                theFilename = currentFileName;
            }
            // ONLY_IF_CHANGED applies the same time test as saveIfChanged but saves to the named
            // file.
            if (theIntent.getBooleanExtra("com.dalvodex.platnum2.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(theFilename);
                }
            }
            else {
                saveFile(theFilename);
            }
        }
        else if (theAction.equals("com.dalvodex.platnum2.AudioCache.action.LOAD_CACHE")) {
            // Load the current audio cache.
            String theFilename = theIntent.getStringExtra("com.dalvodex.platnum2.extra.FILENAME");
            if (((theFilename == null) || (theFilename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                theFilename = currentFileName;
            }
            // loadFile ignores the request when that file is already loading.
            loadFile(theFilename);
        }
        else if (theAction.equals("com.dalvodex.platnum2.AudioCache.action.SET_ITEM")) {
        }
        else if (theAction.equals("com.dalvodex.platnum2.AudioCache.action.DOWNLOAD")) {
            theKey = theIntent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
            // Overwrite and autoplay flags pass through; the boolean result is dropped, so a
            // refused download gets no reply from this command.
            startDownload(theKey, theIntent.getBooleanExtra("com.dalvodex.platnum2.extra.OVERWRITE", false), theIntent.getBooleanExtra("com.dalvodex.platnum2.extra.AUTOPLAY", false), (PendingIntent) theIntent.getParcelableExtra("com.dalvodex.platnum2.extra.AUTOPLAY_INTENT"));
        }
        else if (theAction.equals("com.dalvodex.platnum2.AudioCache.action.DELETE")) {
            theKey = theIntent.getStringExtra("com.dalvodex.platnum2.extra.FROM_URI");
            deleteFile(theKey);
        }
        // NOT_STICKY: if the process is killed, the service is not restarted to redeliver these
        // commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called when this service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because the receivers registered below and every broadcast depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this low-importance channel is hidden on
        // the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already made a map, so this only replaces a null or the shared
        // EMPTY map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        cacheMap.statusListener = statusCallback;

        // The receiver fields are null on a new instance, and onDestroy sets them back to null
        // after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dalvodex.platnum2.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.dalvodex.platnum2.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.dalvodex.platnum2.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.dalvodex.platnum2.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.dalvodex.platnum2.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverBroadcastFilter = new IntentFilter("com.dalvodex.platnum2.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverBroadcastFilter);
                // savingFileName and loadingFileName start as null and are set to empty here,
                // giving the receivers' equals checks and startSaving a non-null value to compare.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadBroadcastFilter = new IntentFilter("com.dalvodex.platnum2.AudioCacheLoader.broadcast.LOADED");
            loadBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheLoader.broadcast.CANCELLED");
            loadBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheLoader.broadcast.ERROR");
            loadBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadBroadcastFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterBroadcastFilter = new IntentFilter("com.dalvodex.platnum2.AudioCacheUpdater.broadcast.SAVED");
            updaterBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheUpdater.broadcast.CANCELLED");
            updaterBroadcastFilter.addAction("com.dalvodex.platnum2.AudioCacheUpdater.broadcast.ERROR");
            updaterBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterBroadcastFilter);
            }
        }
    }

    /**
     * Called when this service is no longer needed.
     */
    @Override
    public void onDestroy() {
        // Receivers come off before the final save below, so this instance does not handle the
        // saver's reply to that save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets saveIfChanged below start a save even if one was still
            // running for the current file.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The last save uses cacheMap before it is detached below.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the callbacks stops a map still held in the static registry from calling
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        // Only defers to the base class; maps in the static registry are kept.
        super.onLowMemory();
    }

    /**
     * Called when the app's task is removed from the "recent apps" system service.
     * @param rootIntent The base intent.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
