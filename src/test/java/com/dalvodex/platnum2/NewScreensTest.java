package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two screens written after the first commit: Audio561856 (expandable, with a feed) and Audio561859 (not expandable). */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private final ScreenHost host;

    public NewScreensTest() throws Exception {
        host = new ScreenHost();
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; ScreenHost.row(screen, i) != null; i++) {
            titles.add(ScreenHost.text(ScreenHost.row(screen, i), R.id.title));
        }
        return titles;
    }

    private void tapPlays(Activity screen, int index, String title) throws Exception {
        ScreenHost.row(screen, index).performClick();
        host.pump();
        assertTrue(host.service.isPlaying());
        assertEquals(title, host.service.getCurrentItem().title);
    }

    @Test
    public void podcastPicksExpandsItsFeedSavesItLoadsItBackAndPlaysATap() throws Exception {
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio561856_PlaylistManager.getPrefsName() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ScreenHost.APP).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        Audio561856 screen = host.open(Audio561856.class, -1);
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent.toString());
        assertEquals(Arrays.asList("Pick G", "Pick B", "Live Radio", "Episode 1", "Episode 2"), titles(screen));
        tapPlays(screen, 3, "Episode 1");
        host.controller.pause().stop().destroy();
        sent.clear();
        screen = host.open(Audio561856.class, -1);
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", sent.toString());
        assertEquals(Arrays.asList("Pick G", "Pick B", "Live Radio", "Episode 1", "Episode 2"), titles(screen));
    }

    @Test
    public void radioAndTonesListsItsTracksWithoutRefreshAndPlaysATap() throws Exception {
        Audio561859 screen = host.open(Audio561859.class, -1);
        assertEquals(Arrays.asList("Radio D", "Radio E", "Remote Tone", "Live Radio"), titles(screen));
        assertNull(ScreenHost.options(screen).findItem(R.id.refresh));
        tapPlays(screen, 1, "Radio E");
    }

    /** Picks the row menu's track info on the first track of the type; returns the dialog shown. */
    private Dialog info(Activity screen, AudioItem.Type type) throws Exception {
        host.pickRowMenu(screen, ScreenHost.indexOf(screen, type), 6);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoGoesThroughEachScreensOwnCallbacks() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Class<? extends Activity> type : Arrays.asList(Audio561856.class, Audio561859.class)) {
            Activity screen = host.open(type, -1);
            // $16: the live stream's server status
            assertEquals("Listeners: 3 (5 unique)", shown(info(screen, AudioItem.Type.LIVE), R.id.shoutcast_text).split("\n")[1]);
            // $17: an asset's tags
            AudioItem asset = ScreenHost.item(screen, ScreenHost.indexOf(screen, AudioItem.Type.ASSET));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@"
                    + screen.getAssets().openFd(type.getSimpleName() + "/" + asset.uri).getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            assertEquals("Tone Maker", shown(info(screen, AudioItem.Type.ASSET), R.id.artist_text));
            // $18: a stream whose status page was bad shows title and description only
            AudioItem live = ScreenHost.item(screen, ScreenHost.indexOf(screen, AudioItem.Type.LIVE));
            type.getDeclaredField("lastBadHtml").set(screen, live.uri);
            Dialog fallback = info(screen, AudioItem.Type.LIVE);
            assertEquals(live.description, shown(fallback, R.id.description_text));
            assertNull(shown(fallback, R.id.shoutcast_text));
            // $19: a failed lookup
            AudioItem remote = ScreenHost.item(screen, ScreenHost.indexOf(screen, AudioItem.Type.REMOTE));
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.uri), new IllegalArgumentException());
            info(screen, AudioItem.Type.REMOTE);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            host.controller.pause().stop().destroy();
        }
    }
}
