package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The row menu's track info on each kind of track, on each screen through its own callback classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio559698"}, {"Audio559723"}, {"Audio561856"}, {"Audio561859"}});
    }

    private final String name;
    private Class<? extends Activity> type;
    private ScreenHost host;

    public TrackInfoTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        type = Class.forName("com.dalvodex.platnum2." + name).asSubclass(Activity.class);
        host = new ScreenHost();
    }

    /** Opens the row menu's track info and returns the dialog shown. */
    private Dialog trackInfo(Activity screen, int index) throws Exception {
        // Item 6 of the row menu is track info. getLatestDialog returns the info dialog if one
        // followed the wait dialog, and the wait dialog otherwise.
        host.pickRowMenu(screen, index, 6);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so the asserts can tell a missing tag from its text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // Asset file descriptors become data sources keyed by asset@ and their start offset. That
        // lets metadata registered below match the descriptor the screen hands to the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Activity screen = host.open(type, -1);
        int index = ScreenHost.indexOf(screen, AudioItem.Type.ASSET);
        // A screen's assets sit in a folder named after its class, and the item's uri is relative
        // to that folder.
        String folder = type.getSimpleName() + "/" + ScreenHost.item(screen, index).uri;
        AssetFileDescriptor file = screen.getAssets().openFd(folder);
        DataSource asset = DataSource.toDataSource("asset@" + file.getStartOffset());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(screen, index);
        assertEquals(ScreenHost.item(screen, index).title, text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        // No album tag was registered, so the album line stays hidden.
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals(ScreenHost.item(screen, index).description, text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        Activity screen = host.open(type, -1);
        int index = ScreenHost.indexOf(screen, AudioItem.Type.REMOTE);
        // Remote metadata is keyed by the URI string itself.
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.item(screen, index).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host Album");
        Dialog dialog = trackInfo(screen, index);
        assertEquals("Host Album", text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        Activity screen = host.open(type, -1);
        int index = ScreenHost.indexOf(screen, AudioItem.Type.LIVE);
        Dialog dialog = trackInfo(screen, index);
        // A live item's title line is its title, a blank line, and then the now-playing line,
        // while the status block lists the server's figures one per line.
        assertEquals(ScreenHost.item(screen, index).title + "\n\nStand-in Band - Morning Song", text(dialog, R.id.title_text));
        assertEquals("The stream is on air\nListeners: 3 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.year_text));
    }

    @Test
    public void errorPageIsKeptAndShowsTheFallback() throws Exception {
        int[] hits = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        server.createContext("/", exchange -> {
            // a server without a status page, then one answering a page that is no status page
            byte[] page = "<html><body>Invalid resource</body></html>".getBytes(StandardCharsets.UTF_8);
            // The first request gets a 404 and later requests get a 200, both with the same HTML
            // body that is not a status page.
            exchange.sendResponseHeaders(hits[0]++ == 0 ? 404 : 200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Activity screen = host.open(type, -1);
            int index = ScreenHost.indexOf(screen, AudioItem.Type.LIVE);
            // /a twice then /b: the second /a must reuse the kept page without a request, so the
            // server sees only two hits.
            for (String uri : new String[] {"http://127.0.0.1:8766/a", "http://127.0.0.1:8766/a", "http://127.0.0.1:8766/b"}) {
                ScreenHost.item(screen, index).uri = uri;
                Dialog dialog = trackInfo(screen, index);
                // The field that keeps the last unusable page has a different name on Audio559698,
                // so it is read by reflection under the right name.
                assertEquals(uri, type.getDeclaredField(type == Audio559698.class ? "lastHtml" : "lastBadHtml").get(screen));
                assertEquals(ScreenHost.item(screen, index).title, text(dialog, R.id.title_text));
                assertEquals(null, text(dialog, R.id.shoutcast_text));
                assertEquals(ScreenHost.item(screen, index).description, text(dialog, R.id.description_text));
            }
            // the kept page's stream is not asked again
            assertEquals(2, hits[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLookupShowsTheToast() throws Exception {
        Activity screen = host.open(type, -1);
        int index = ScreenHost.indexOf(screen, AudioItem.Type.REMOTE);
        // The retriever throws for that URI, so the lookup fails and no info dialog replaces the
        // wait dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ScreenHost.item(screen, index).uri), new IllegalArgumentException());
        // the last dialog shown stays the wait dialog (no info dialog follows)
        assertTrue(trackInfo(screen, index) instanceof ProgressDialog);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
