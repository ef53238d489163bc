/*
 * Drives AudioService as a screen does: the service is created under Robolectric, its binder
 * yields the instance, a three-track playlist is handed over, and commands then arrive as start
 * intents carrying a track index. Every MediaPlayer shadow reports a 3000 ms track with a 100 ms
 * preparation, and the main looper is advanced by hand, so all timing in these tests is simulated
 * clock time. Local broadcasts for state, now-playing text and errors are collected in delivery
 * order and read back per action. They are checked next to the service's own getters, its
 * notification and the audio focus request.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player as a screen drives it: bound, given the screen's playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key the service reads and broadcasts; appending a name such as
     * TRACK_INDEX gives the full key.
     */
    private static final String E = "com.dalvodex.platnum2.extra.";
    /**
     * Loopback base for the track URIs; the shadow player takes duration and preparation time for
     * every source from the provider set in setUp.
     */
    private static final String HOST = "http://127.0.0.1:8765/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in arrival order; local broadcasts are delivered on the main
     * looper, so entries appear only after the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Owns the service's lifecycle: commands are delivered through it, and tearDown destroys the
     * service through it.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /**
     * The receiver is registered before the service is created, so broadcasts from creation
     * onwards are captured.
     */
    @Before
    public void setUp() {
        // Each track lasts 3 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.broadcast.STATE_CHANGED");
        filter.addAction("com.dalvodex.platnum2.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dalvodex.platnum2.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Three remote tracks titled One, Two and Three at indices 0 to 2, with empty
        // descriptions; the tests rely on this count and order.
        playlist = new Playlist.PlaylistExpander("Audio559723/test_list", "Test").expand(
                new String[] {HOST + "episode1.wav", HOST + "episode2.wav", HOST + "remote.wav"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"remote", "remote", "remote"}).toPlaylist();
        Intent bind = new Intent("com.dalvodex.platnum2.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a plain IBinder, so it is cast to the app's binder to reach the service
        // instance it references.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
        // The playlist must be in place before any play command, since TRACK_INDEX is resolved
        // against it.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Unregistering before destroying the service keeps broadcasts sent during destruction out
        // of the list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Delivers one command with startId 1, then runs 200 ms of looper time, which covers the 100
     * ms preparation, so a play command has reached Playing when send returns; -1 is passed for
     * commands that need no track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(E + "TRACK_INDEX", trackIndex);
        intent.putExtra(E + "PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        idle(200);
    }

    /**
     * Advances the paused main looper's clock by ms, running every message due in that span,
     * including the shadow player's preparation and completion callbacks.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Values of one extra from the broadcasts with the given action suffix, in arrival order; a
     * broadcast without the extra adds null.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.dalvodex.platnum2.broadcast." + action)) {
                values.add(intent.getStringExtra(E + extra));
            }
        }
        return values;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Asserts Playing before returning the current title, so a caller comparing the title checks
     * both.
     */
    private String playing() {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        return service.getCurrentItem().title;
    }

    @Test
    public void playsTrackByIndexAndBroadcastsItsTitle() {
        // Play with index 1 must give Preparing then Playing, one now-playing text, the provider's
        // 3000 ms duration, a foreground notification reading title and state, and an audio focus
        // request.
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Two"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Two", playing());
        assertEquals(3000, service.getDuration());
        assertEquals("Two (Playing)", shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentText());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
    }

    @Test
    public void pauseKeepsThePositionAndStopUnloads() {
        send(service.getPlayAction(), 0);
        // After 1000 ms of playback the pause freezes the position; a further 1000 ms must leave
        // it unchanged.
        idle(1000);
        send(service.getPauseAction(), -1);
        int position = service.getCurrentPosition();
        idle(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(position, service.getCurrentPosition());
        // While paused, the notification still exists, with the Paused state in its text.
        assertEquals("One (Paused)", shadowOf(notifications().getAllNotifications().get(0)).getContentText());

        send(service.getPlayAction(), 0);
        assertEquals("One", playing());
        // Resuming continues from the paused position rather than starting the track over.
        assertTrue(service.getCurrentPosition() >= position);

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        // Index 1 is the text sent on stop, which is empty; resuming sent no new text, so only the
        // first play's One precedes it.
        assertEquals("", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").get(1));
        assertFalse(service.isTrackLoaded());
        // -1 is the position reported once no track is loaded.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Track 2 is the last, and with the default repeat mode its end stops playback: it starts
        // at 100 ms and ends at 3100 ms, inside the 200 + 3000 ms idled.
        send(service.getPlayAction(), 2);
        idle(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end wraps to index 0: track 2 ends at 3100 ms, One prepares for 100
        // ms and plays from 3200 ms, inside the 200 + 3100 ms idled.
        send(service.getPlayAction(), 2);
        idle(3100);
        assertEquals("One", playing());
    }

    @Test
    public void skipAndRewindFollowTheShuffledOrder() {
        // The service holds this same playlist object, so shuffling it here fixes the order its
        // skips follow.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        // Indices as played: the start, three skips, then one rewind.
        List<Integer> played = new ArrayList<>(Arrays.asList(0));
        for (int i = 0; i < 3; i++) {
            send(service.getSkipAction(), -1);
            played.add(playlist.indexOf(service.getCurrentItem()));
        }
        send(service.getRewindAction(), -1);
        played.add(playlist.indexOf(service.getCurrentItem()));

        // Replays the same shuffled order on the playlist with manual advances; order.get(2) is
        // where the rewind from the third skip should land.
        List<Integer> order = new ArrayList<>(Arrays.asList(0));
        playlist.setCurrentIndex(0);
        for (int i = 0; i < 3; i++) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        order.add(order.get(2));
        assertEquals(order, played);
        // With three tracks the first three plays are distinct, and the third manual skip wraps
        // back to the starting track.
        assertEquals(3, played.subList(0, 3).stream().distinct().count());
        assertEquals(played.get(0), played.get(3));
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackFromStarting() {
        // Play is started without idling, so the pause arrives while the 100 ms preparation is
        // still running.
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(E + "TRACK_INDEX", 0)).startCommand(0, 1);
        send(service.getPauseAction(), -1);
        // Pausing before the track was ready leaves it Stopped, and Playing is never broadcast.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(Arrays.asList("Preparing", "Stopped"), extras("STATE_CHANGED", "STATE"));
    }

    @Test
    public void autoPlayIntentHasTheManagerLoadThePlaylist() throws Exception {
        // The playlist is written to the file the load intent names and taken away from the
        // service, so playing must go through the manager.
        new Playlist.PlaylistFile(playlist).save(app, "Audio559723_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent("com.dalvodex.platnum2.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(E + "TRACK_INDEX", 2);
        play.putExtra(E + "PLAYER_TYPE", 0);
        play.putExtra(E + "PLAYLIST_ID", playlist.id);
        play.putExtra(E + "PLAYLIST_MANAGER_PREFIX", Audio559723_PlaylistManager.getActionPrefix());
        play.putExtra(E + "TITLE", "Three");
        // The load request travels as a PendingIntent extra; sending it starts the manager's load.
        play.putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio559723_PlaylistManager.createLoadIntent(app, "Audio559723_playlist.json"), 0));
        // Under Robolectric, sending the PendingIntent only records a started service, so the
        // recorded intent is delivered to the controller by hand.
        PendingIntent.getService(app, 2, play, 0).send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        // Handling PLAY made the service start the manager's load, which runs to completion here;
        // idle(200) then delivers its broadcast and covers the 100 ms preparation.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio559723_PlaylistManager.class, load).create().handleIntent();
        idle(200);

        assertEquals("Three", playing());
        // The service ends up holding the playlist the manager loaded, recognised as the saved
        // one.
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
    }
}
