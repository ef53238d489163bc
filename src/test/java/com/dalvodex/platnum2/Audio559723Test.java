package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** The jobs of screen Audio559723 (an asset and a podcast feed that expands into remote episodes), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio559723Test {
    private final ScreenHost host;

    public Audio559723Test() throws Exception {
        host = new ScreenHost();
    }

    private Audio559723 playing(int index) throws Exception {
        Audio559723 screen = host.open(Audio559723.class, -1);
        ScreenHost.row(screen, index).performClick();
        host.pump();
        return screen;
    }

    @Test
    public void listShowsTheAssetAndTheFeedsEpisodesAndVolumeKeysSetTheMusic() throws Exception {
        Audio559723 screen = host.open(Audio559723.class, -1);
        String[] titles = {"Evening E", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ScreenHost.text(ScreenHost.row(screen, i), R.id.title));
        }
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
    }

    @Test
    public void tapOnRowPlaysItsTrack() throws Exception {
        playing(2);
        assertTrue(host.service.isPlaying());
        assertEquals("Episode 2", host.service.getCurrentItem().title);
    }

    @Test
    public void transportButtonsDriveThePlayer() throws Exception {
        Audio559723 screen = playing(0);
        host.click(screen, R.id.pause);
        assertTrue(host.service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.next);
        assertEquals("Episode 1", host.service.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Evening E", host.service.getCurrentItem().title);
        host.click(screen, R.id.stop);
        assertTrue(host.service.isStopped());
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarMovesThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        Audio559723 screen = playing(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", ScreenHost.text(screen, R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.pump();
        assertEquals(12000, host.service.getCurrentPosition());
        assertEquals("0:12", ScreenHost.text(screen, R.id.time_current));
        host.click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nowPlayingTitleShowsTheTrackThenTheError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/episode2.wav"), new IOException());
        Audio559723 screen = playing(1);
        assertEquals("Episode 1", ScreenHost.text(screen, R.id.track_title));
        ScreenHost.row(screen, 2).performClick();
        host.pump();
        assertEquals(screen.getString(R.string.audio_error_playing, "Episode 2"),
                ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossStarts() throws Exception {
        Audio559723 screen = host.open(Audio559723.class, -1);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        host.controller.pause().stop().destroy();
        Menu menu = ScreenHost.options(host.open(Audio559723.class, -1));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromMenuAndRowMenu() throws Exception {
        Audio559723 screen = playing(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Episode 1") + " http://127.0.0.1:8765/episode1.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        host.pickRowMenu(screen, 0, 4);
        assertEquals(screen.getString(R.string.listening_to, "Evening E"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlays() throws Exception {
        host.open(Audio559723.class, 2);
        assertTrue(host.service.isPlaying());
        assertEquals("Episode 2", host.service.getCurrentItem().title);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithItsProgress() throws Exception {
        Audio559723 screen = host.open(Audio559723.class, -1);
        AudioItem before = ScreenHost.item(screen, 1);
        MenuItem refresh = ScreenHost.options(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, ScreenHost.item(screen, 1));
        assertEquals("Episode 1", ScreenHost.item(screen, 1).title);
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        Audio559723 screen = host.open(Audio559723.class, -1);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
