/*
 * Checks SoundboardService with a one-sound playlist built from an asset, while the shadow
 * MediaPlayer reports a 5000 ms sound. setUp sends PLAY and advances the main looper 2000 ms, so
 * each test starts partway through the sound. The tests then send PLAY again or the noisy-output
 * broadcast and read the service state.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** SoundboardService plays an asset sound under the soundboard actions. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration with no preparation delay, so 2000 ms of
        // idling leaves playback at least 2000 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        // One entry per array for a single track under Audio559698/sounds; its title, Bell, is the
        // one the notification shows.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio559698/sounds", "Sounds").expand(
                new String[] {"morning_440.wav"}, new String[] {"Bell"}, new String[] {""},
                new String[] {"asset"}).toPlaylist());
        play();
        idle(2000);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void play() {
        Intent intent = new Intent("com.dalvodex.platnum2.soundboard.action.PLAY", null, app, SoundboardService.class);
        intent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", 0);
        // Delivers PLAY for track 0 through onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs the callbacks that fall due in that span;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playAgainRestartsTheSoundFromTheStart() {
        assertTrue(service.getCurrentPosition() >= 2000);
        // The foreground notification's text is the title followed by the state in parentheses.
        assertEquals("Bell (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        play();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A second PLAY must put the position back to 0 and keep the state Playing.
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void pausesWhenTheOutputBecomesNoisy() {
        // The broadcast goes to the whole app, and idle(0) delivers it to the service's receiver
        // on the main looper.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }
}
