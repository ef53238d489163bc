/*
 * Runs once per screen, each row giving the screen's class name, the row of its feed's last
 * episode and that episode's title. It records the short names of the screen's playlist manager
 * broadcasts and opens the screen through ScreenHost, so the manager's work runs during the open.
 * It then checks the broadcast sequence, the saved file and the expanded row. Closing the screen
 * and opening it again checks that the second start reads the saved file, with no expansion
 * broadcast.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen with a feed drives its own playlist manager: the feed is expanded and saved, then loaded back on the next start. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio559698", 5, "Episode 2"}, {"Audio559723", 2, "Episode 2"},
                {"Audio561856", 4, "Episode 2"}, {"Audio561859", 5, "Radio Show 2"}});
    }

    private final String name;
    /** The row of the feed's last episode, and its title. */
    private final int lastEpisode;
    private final String lastTitle;

    public NewScreensTest(String name, int lastEpisode, String lastTitle) {
        this.name = name;
        this.lastEpisode = lastEpisode;
        this.lastTitle = lastTitle;
    }

    @Test
    public void screenExpandsItsFeedSavesItAndLoadsItBack() throws Exception {
        // The class is loaded by name, so each parameter must name an Activity in this package.
        Class<? extends Activity> type = Class.forName("com.dalvodex.platnum2." + name).asSubclass(Activity.class);
        ScreenHost host = new ScreenHost();
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Actions follow the screen's own manager prefix, e.g.
            // com.dalvodex.platnum2.Audio559723.PlaylistManager.broadcast.PLAYLIST_SAVED.
            filter.addAction("com.dalvodex.platnum2." + name + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ScreenHost.APP).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops everything up to the last dot, leaving just PLAYLIST_SAVED and the like.
                sent.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        Activity screen = host.open(type, -1);
        // With no file yet, loading fails first, then the feed is expanded and saved.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent.toString());
        // The file is named after the screen, in the app's files directory.
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").isFile());
        assertEquals(lastTitle, ScreenHost.item(screen, lastEpisode).title);
        // Takes the first screen through pause, stop and destroy; sent is cleared so only the
        // second start's broadcasts count.
        host.controller.pause().stop().destroy();
        sent.clear();
        screen = host.open(type, -1);
        // The second start loads the saved file, with a save on either side and no expansion, and
        // the last episode's row keeps its title.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", sent.toString());
        assertEquals(lastTitle, ScreenHost.item(screen, lastEpisode).title);
    }
}
