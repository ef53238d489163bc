/*
 * Drives AudioCacheService under Robolectric by sending it intents and collecting its local
 * broadcasts, with MediaHost serving the remote files. Robolectric only records the services the
 * cache starts, such as the saver and loader. runUntil takes each recorded intent, runs it through
 * the same per-class ServiceController and idles the main looper until the wanted broadcast
 * arrives. Collected broadcasts are kept across calls, so helpers clear the list once a result is
 * taken. tearDown destroys every service that was created.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvodex.platnum2.stubs.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The cache service's jobs, sent as intents the way another component sends them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "http://127.0.0.1:8765/remote.wav";
    /**
     * Prefix of every extra key the cache service reads and writes, e.g. E + "FROM_URI".
     */
    private static final String E = "com.dalvodex.platnum2.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each start, so every startCommand gets a fresh id starting at 1.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("com.dalvodex.platnum2.AudioCache.broadcast." + action);
        }
        filter.addAction("com.dalvodex.platnum2.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.dalvodex.platnum2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it; one with
        // no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    private static Intent cacheIntent(String action) {
        // An explicit intent for the cache service with no data uri; callers add the extras.
        return new Intent("com.dalvodex.platnum2.AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** Starts a service as Android would: created once, then given each start intent. */
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            // The first intent for a class creates the service once; later ones reuse the same
            // instance, so cache() sees the state left by earlier jobs.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private AudioCacheService cache() {
        // Valid only after an AudioCacheService has been started and not removed from the map.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs the services the app starts and the main looper until a broadcast ends with the suffix. */
    private Intent runUntil(String suffix) throws Exception {
        // Polls every 10 ms for up to 10 s. Each round first runs every service start the app has
        // queued, then idles the main looper so their posted work and broadcasts are delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Scans every broadcast collected so far, not just new ones, so a match left over from
            // an earlier step would be returned at once.
            for (Intent broadcast : broadcasts) {
                if (broadcast.getAction().endsWith(suffix)) {
                    return broadcast;
                }
            }
        }
        fail("no broadcast " + suffix);
        // Never reached, as fail throws.
        return null;
    }

    private Intent download() throws Exception {
        start(cacheIntent("DOWNLOAD").putExtra(E + "FROM_URI", URI));
        Intent downloaded = runUntil("AudioCache.broadcast.DOWNLOADED");
        // Cleared so the DOWNLOADED broadcast of this setup cannot satisfy a later runUntil.
        broadcasts.clear();
        return downloaded;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void downloadStoresTheFileMarksItCachedAndAutoplays() throws Exception {
        Intent autoplay = new Intent("com.dalvodex.platnum2.test.AUTOPLAY");
        // The autoplay target is a plain broadcast, so it is read from the shadow application's
        // broadcast list rather than from the local receiver.
        PendingIntent autoplayIntent = PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE);
        start(cacheIntent("DOWNLOAD").putExtra(E + "FROM_URI", URI).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", autoplayIntent));
        File file = new File(runUntil("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH"));
        // The cached file must have the same byte count as the served stub.
        assertEquals(new File("stubs/media/remote.wav").length(), file.length());
        assertEquals(file.getPath(), cache().getLocalPath(URI));
        assertTrue(cache().isCached(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(URI).state);
        assertEquals(autoplay.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(0, notifications());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheAndLeavesNoNotification() throws Exception {
        download();
        start(cacheIntent("DOWNLOAD").putExtra(E + "FROM_URI", URI));
        assertEquals(cache().getLocalPath(URI), runUntil("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        // A second request leaves the entry READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache().getCacheItem(URI).state);
        assertEquals(0, notifications());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(download().getStringExtra(E + "TO_PATH"));
        start(cacheIntent("DELETE").putExtra(E + "FROM_URI", URI));
        runUntil("DELETED");
        assertFalse(file.exists());
        assertFalse(cache().isCached(URI));
    }

    @Test
    public void saveCacheThenLoadCacheKeepTheIndex() throws Exception {
        String path = download().getStringExtra(E + "TO_PATH");
        start(cacheIntent("SAVE_CACHE").putExtra(E + "FILENAME", "audio_cache.dat"));
        runUntil("AudioCache.broadcast.SAVED");
        // A new service instance with nothing in memory reads the index back.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        start(cacheIntent("LOAD_CACHE").putExtra(E + "FILENAME", "audio_cache.dat"));
        runUntil("AudioCacheLoader.broadcast.LOADED");
        cache().switchFile("audio_cache.dat");
        assertTrue(cache().isCached(URI));
        assertEquals(path, cache().getLocalPath(URI));
    }

    @Test
    public void changeMadeWhileSavingIsSavedByTheNextSave() throws Exception {
        download();
        start(cacheIntent("SAVE_CACHE").putExtra(E + "FILENAME", "audio_cache.dat"));
        Intent save = shadowOf(app).getNextStartedService();
        // The saver writes the file; the service hears of it when the main looper runs next.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // The first save does not include this change; the ONLY_IF_CHANGED save below must still
        // treat it as pending and write it.
        cache().setStatus(URI, CacheItem.CacheState.READY);
        runUntil("AudioCache.broadcast.SAVED");
        broadcasts.clear();
        start(cacheIntent("SAVE_CACHE").putExtra(E + "FILENAME", "audio_cache.dat").putExtra(E + "ONLY_IF_CHANGED", true));
        runUntil("AudioCache.broadcast.SAVED");
        // Reads the file directly, so this checks what is on disk, not the service's memory.
        assertEquals(CacheItem.CacheState.READY, AudioCacheLoader.readMap(app, "audio_cache.dat").getStatus(URI));
    }

    @Test
    public void downloadForAFileSwitchedAwayFromIsRecordedInThatFile() throws Exception {
        start(cacheIntent("START"));
        cache().switchFile("a.dat");
        // No a.dat exists yet, so the loader answers FILE_NOT_FOUND before the download starts.
        runUntil("FILE_NOT_FOUND");
        start(cacheIntent("DOWNLOAD").putExtra(E + "FROM_URI", URI));
        // Switched while the download runs, so the result must go to a.dat, where it was
        // requested.
        cache().switchFile("b.dat");
        runUntil("AudioCache.broadcast.DOWNLOADED");
        // b.dat knows nothing of the uri, while a.dat marks it cached both on disk and once
        // switched back to.
        assertFalse(cache().isTracked(URI));
        assertTrue(AudioCacheLoader.readMap(app, "a.dat").isCached(URI));
        cache().switchFile("a.dat");
        assertTrue(cache().isCached(URI));
    }

    @Test
    public void refusedMimeTypeBroadcastsErrorAndKeepsNoFile() throws Exception {
        String page = "http://127.0.0.1:8765/not_audio.html";
        start(cacheIntent("DOWNLOAD").putExtra(E + "FROM_URI", page));
        runUntil("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(page).state);
        // getLocalPath still names a path for the failed uri, but no file may exist there.
        assertFalse(new File(cache().getLocalPath(page)).exists());
        assertEquals(0, notifications());
    }
}
