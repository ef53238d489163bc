/*
 * Runs one set of checks against four audio screen activities, loading each by class name so a
 * single test body serves every screen. Each parameter row pairs a screen's class name with the
 * titles its list should show, in row order. The tests index into titles by row, so row i of the
 * screen must carry titles[i]. A new ScreenHost per test opens the screen and exposes the player
 * service and the activity controller, along with helpers to click views, rows and menus.
 * host.pump() follows every click that starts playback, so the state is read only after it has
 * been processed.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The jobs of each audio screen, opened from the launcher with the player service bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * The {0} pattern labels each run with the screen's class name, so a failure report shows
     * which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each title array fixes both the order and the count of rows, since listShows... asserts
        // that no row exists at index titles.length. Adding or removing a track means editing this
        // table. The tests also read indexes 0, 1 and 2, so each array needs at least three
        // titles.
        return Arrays.asList(new Object[][] {
                {"Audio559698", new String[] {"Morning A", "Morning C", "Remote Tone", "Live Radio", "Episode 1", "Episode 2"}},
                {"Audio559723", new String[] {"Evening E", "Episode 1", "Episode 2", "Evening Radio"}},
                {"Audio561856", new String[] {"Pick G", "Pick B", "Live Radio", "Episode 1", "Episode 2"}},
                {"Audio561859", new String[] {"Radio D", "Radio E", "Remote Tone", "Live Radio", "Radio Show 1", "Radio Show 2"}}});
    }

    /**
     * A simple class name in com.dalvodex.platnum2. If no class has that name, Class.forName in
     * setUp throws ClassNotFoundException.
     */
    private final String name;
    /** The titles of the tracks the screen shows: its arrays, with the feed's episodes in place of the feed. */
    private final String[] titles;
    /**
     * The screen class resolved from name. asSubclass throws ClassCastException if the named class
     * is not an Activity.
     */
    private Class<? extends Activity> type;
    /**
     * A new host is made before every test.
     */
    private ScreenHost host;

    public ScreenJobsTest(String name, String[] titles) {
        this.name = name;
        this.titles = titles;
    }

    @Before
    public void setUp() throws Exception {
        type = Class.forName("com.dalvodex.platnum2." + name).asSubclass(Activity.class);
        host = new ScreenHost();
    }

    /**
     * Opens the screen with -1, where autoPlayTrackOfTheLaunchIntentPlays passes a track index. It
     * then taps row index and pumps, so the service is on that track before the caller asserts,
     * and returns the screen for further clicks.
     */
    private Activity playing(int index) throws Exception {
        Activity screen = host.open(type, -1);
        ScreenHost.row(screen, index).performClick();
        host.pump();
        return screen;
    }

    @Test
    public void listShowsTheTracksAndVolumeKeysSetTheMusic() throws Exception {
        Activity screen = host.open(type, -1);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ScreenHost.text(ScreenHost.row(screen, i), R.id.title));
        }
        // The row just past the last title must not exist, which catches rows the title table does
        // not list.
        assertNull(ScreenHost.row(screen, titles.length));
        // Volume keys on these screens must adjust the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
    }

    @Test
    public void tapOnRowPlaysItsTrack() throws Exception {
        playing(1);
        assertTrue(host.service.isPlaying());
        assertEquals(titles[1], host.service.getCurrentItem().title);
    }

    @Test
    public void transportButtonsDriveThePlayer() throws Exception {
        // Starting at row 0 means next leads to titles[1] and prev comes back to titles[0].
        Activity screen = playing(0);
        host.click(screen, R.id.pause);
        assertTrue(host.service.isPaused());
        // The play button is VISIBLE while paused and GONE while playing, as the two checks around
        // the play click show.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.next);
        assertEquals(titles[1], host.service.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals(titles[0], host.service.getCurrentItem().title);
        host.click(screen, R.id.stop);
        assertTrue(host.service.isStopped());
        // After stop, the now-playing title falls back to the no_track string.
        assertEquals(screen.getString(R.string.no_track), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarMovesThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        Activity screen = playing(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The test expects a 30000 ms track. The seek bar maximum is in milliseconds, and
        // time_total shows the same length as minutes:seconds, 0:30.
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", ScreenHost.text(screen, R.id.time_total));
        // Calls the listener directly with fromUser true, as a drag would. 12000 ms must reach the
        // player and read back as 0:12 in time_current.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.pump();
        assertEquals(12000, host.service.getCurrentPosition());
        assertEquals("0:12", ScreenHost.text(screen, R.id.time_current));
        host.click(screen, R.id.pause);
        // While paused, the current-time label blinks: it is INVISIBLE after 500 ms of main-looper
        // time and VISIBLE again after another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nowPlayingTitleShowsTheTrackThenTheError() throws Exception {
        Activity screen = playing(0);
        // The remote row is found by type rather than by a fixed index, so the same test fits
        // every screen's list.
        int remote = ScreenHost.indexOf(screen, AudioItem.Type.REMOTE);
        // Registering an IOException for that URI's data source makes the shadow MediaPlayer throw
        // it when that source is set, so the error path runs with no network.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ScreenHost.item(screen, remote).uri), new IOException());
        assertEquals(titles[0], ScreenHost.text(screen, R.id.track_title));
        ScreenHost.row(screen, remote).performClick();
        host.pump();
        // After the failure, the title line shows audio_error_playing formatted with the failing
        // track's title.
        assertEquals(screen.getString(R.string.audio_error_playing, titles[remote]), ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossStarts() throws Exception {
        Activity screen = host.open(type, -1);
        // Shuffle is turned on through the menu first, so the first indicator tap turns it off and
        // the second turns it back on, as the two toasts show.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator gives repeat-current-song. The menu then sets
        // repeat-all, which is the value checked after the restart.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Pauses, stops and destroys the first activity, so the second open must get shuffle and
        // repeat somewhere other than the old instance.
        host.controller.pause().stop().destroy();
        Menu menu = ScreenHost.options(host.open(type, -1));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromMenuAndRowMenu() throws Exception {
        Activity screen = host.open(type, -1);
        int remote = ScreenHost.indexOf(screen, AudioItem.Type.REMOTE);
        ScreenHost.row(screen, remote).performClick();
        host.pump();
        // Share from the options menu uses the playing remote track: the text is listening_to with
        // its title, then a space and its URI.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[remote]) + " " + ScreenHost.item(screen, remote).uri,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Row menu item 4 on row 0 shares that row. The expected text is listening_to with the
        // title and nothing after it.
        host.pickRowMenu(screen, 0, 4);
        assertEquals(screen.getString(R.string.listening_to, titles[0]),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlays() throws Exception {
        // Passing 2 instead of -1 opens the screen with track 2 requested at launch, and that
        // track must be playing once open returns.
        host.open(type, 2);
        assertTrue(host.service.isPlaying());
        assertEquals(titles[2], host.service.getCurrentItem().title);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithItsProgress() throws Exception {
        Activity screen = host.open(type, -1);
        MenuItem refresh = ScreenHost.options(screen).findItem(R.id.refresh);
        // Per the titles table, the last row is a feed episode, so its item object is the one
        // refresh is expected to replace.
        AudioItem before = ScreenHost.item(screen, titles.length - 1);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the feed is fetched, and it collapses
        // once pump lets the load finish.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        // assertNotSame shows the row holds a newly built item, and the equal title shows the feed
        // expanded to the same episode again.
        assertNotSame(before, ScreenHost.item(screen, titles.length - 1));
        assertEquals(titles[titles.length - 1], ScreenHost.item(screen, titles.length - 1).title);
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        Activity screen = host.open(type, -1);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up in the action bar must start MainActivity, checked by its explicit component class
        // name.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
