/*
 * Opens the launcher through ScreenHost and checks that its list holds exactly the four screen
 * titles in order, then opens each screen from its row and checks the screen's title and that its
 * first track row is laid out.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherListsTheFourScreensAndOpensEach() throws Exception {
        ScreenHost host = new ScreenHost();
        ListView list = host.launcher.findViewById(R.id.list);
        String[] titles = {"Morning Tones", "Evening Tones", "Podcast Picks", "Radio and Tones"};
        Class<?>[] screens = {Audio559698.class, Audio559723.class, Audio561856.class, Audio561859.class};
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            // -1 opens the screen without an auto-play track.
            Activity screen = host.open(screens[i].asSubclass(Activity.class), -1);
            assertEquals(titles[i], screen.getTitle().toString());
            assertNotNull(ScreenHost.row(screen, 0));
        }
    }
}
