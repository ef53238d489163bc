/*
 * Runs each of the four playlist manager IntentServices directly, with intents built from its own
 * action prefix and the shared extra prefix. Every manager keeps its playlist behind a static
 * getter and setter, passed in as parameters, which the tests fill before EXPAND and clear before
 * LOAD. Each intent is handled by a freshly built service, and its local broadcasts are reduced to
 * short names, next to the status the manager stores in shared preferences. The tests cover
 * expand, save and reload, missing, stale and unreadable files, and a cancel that arrives before
 * an expand.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvodex.platnum2.stubs.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The four playlist managers, driven by intents built as the screens build them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The load-intent helper is named differently on each manager, and the fourth exposes a shared
	 * playlist rather than a current one.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			manager("Audio559698", Audio559698_PlaylistManager.class, Audio559698_PlaylistManager::getCurrentPlaylist,
					Audio559698_PlaylistManager::setCurrentPlaylist, Audio559698_PlaylistManager::buildLoadIntent),
			manager("Audio559723", Audio559723_PlaylistManager.class, Audio559723_PlaylistManager::getCurrentPlaylist,
					Audio559723_PlaylistManager::setCurrentPlaylist, Audio559723_PlaylistManager::createLoadIntent),
			manager("Audio561856", Audio561856_PlaylistManager.class, Audio561856_PlaylistManager::getCurrentPlaylist,
					Audio561856_PlaylistManager::setCurrentPlaylist, Audio561856_PlaylistManager::loadIntent),
			manager("Audio561859", Audio561859_PlaylistManager.class, Audio561859_PlaylistManager::getSharedPlaylist,
					Audio561859_PlaylistManager::setSharedPlaylist, Audio561859_PlaylistManager::createLoadIntent),
		});
	}

	/**
	 * Packs one parameter row in the order the constructor takes; typing the method references
	 * here checks each against its functional interface.
	 */
	private static Object[] manager(String screen, Class<?> type, Supplier<Playlist> get, Consumer<Playlist> set,
			BiFunction<Context, String, Intent> loadIntent) {
		return new Object[] { screen, type, get, set, loadIntent };
	}

	/**
	 * Unlike actions, extra keys carry no screen name, so one prefix serves all four managers.
	 */
	private static final String EXTRA = "com.dalvodex.platnum2.PlaylistManager.extra.";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int, well within its range, before widening
	 * to long.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	private final String screen;
	private final Class<? extends android.app.IntentService> type;
	private final Supplier<Playlist> current;
	private final Consumer<Playlist> setCurrent;
	private final BiFunction<Context, String, Intent> loadIntentHelper;
	private final String filename;
	private Context context;
	private final List<Intent> received = new ArrayList<Intent>();

	/**
	 * Parameter rows are Object arrays, so the class arrives as Class<?> and is narrowed here
	 * unchecked.
	 */
	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen, Class<?> type, Supplier<Playlist> get, Consumer<Playlist> set,
			BiFunction<Context, String, Intent> loadIntent) {
		this.screen = screen;
		this.type = (Class<? extends android.app.IntentService>) type;
		this.current = get;
		this.setCurrent = set;
		this.loadIntentHelper = loadIntent;
		// e.g. Audio559723_playlist.json, the name both the save and the loads use.
		this.filename = screen + "_playlist.json";
	}

	@Before
	public void listen() {
		// The receiver is registered before any intent is handled, so every broadcast of the test
		// is captured.
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void expandsTheFeedSavesItAndLoadsItBack() throws Exception {
		MediaHost.start();
		// EXPAND fills in the manager's current playlist, so the empty base playlist is set first.
		setCurrent.accept(basePlaylist());
		Intent expand = intent("EXPAND");
		// Every manager gets the Audio559723 arrays, so all four produce the same tracks and
		// differ only in what comes from the screen name.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559723_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559723_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559723_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559723_track_types);
		expand.putExtra(EXTRA + "FILENAME", filename);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING makes one EXPAND intent produce both broadcasts, in this order.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(expand));
		assertEquals("SAVED", storedStatus());
		Playlist expanded = current.get();
		// The playlist id is the base playlist's path.
		assertEquals(screen + "/playlist", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After expanding, no FEED entry remains: one asset, two remote episodes and a live
		// stream, each listed as uri, type and title.
		assertEquals("[evening_330.wav ASSET Evening E, http://127.0.0.1:8765/episode1.wav REMOTE Episode 1, "
				+ "http://127.0.0.1:8765/episode2.wav REMOTE Episode 2, http://127.0.0.1:8765/live LIVE Evening Radio]", tracks(expanded));
		// Feed metadata ends up on the playlist, while audioFolder is the screen name, the first
		// part of the base playlist's path.
		assertEquals("Stand-in Podcast|Two short tones served on this machine.|Dalvodex|Music|en-us|" + screen,
				expanded.title + "|" + expanded.description + "|" + expanded.author + "|" + expanded.genre + "|"
						+ expanded.language + "|" + expanded.audioFolder);

		// Clearing the current playlist makes LOAD rebuild it from the file just saved, well under
		// the one-day limit.
		setCurrent.accept(null);
		assertEquals("[PLAYLIST_LOADED]", handle(load(ONE_DAY)));
		assertEquals("FRESH", storedStatus());
		Playlist loaded = current.get();
		assertTrue(loaded.matches(expanded));
		assertEquals(tracks(expanded), tracks(loaded));
		assertEquals(expanded.title + expanded.genre + expanded.audioFolder, loaded.title + loaded.genre + loaded.audioFolder);
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
		// With no file on disk the load fails with NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED]", handle(load(ONE_DAY)));
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

		Playlist.PlaylistFile file = new Playlist.PlaylistFile(basePlaylist());
		// Backdating the save time by two days makes the file older than the one-day maximum, so
		// it is STALE.
		file.savedTimeMillis = System.currentTimeMillis() - 2 * ONE_DAY;
		file.save(context, filename);
		assertEquals("[PLAYLIST_NOT_LOADED]", handle(load(ONE_DAY)));
		assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
		// The manager's own load intent accepts any age.
		assertEquals("[PLAYLIST_LOADED]", handle(loadIntentHelper.apply(context, filename)));
		assertEquals("FRESH", storedStatus());

		// Overwriting the file with text that is not JSON makes the load fail with ERROR_LOADING,
		// which is also stored.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		out.write("{ not json".getBytes("UTF-8"));
		out.close();
		assertEquals("[PLAYLIST_NOT_LOADED]", handle(load(ONE_DAY)));
		assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", storedStatus());
	}

	@Test
	public void cancelBeforeExpandSendsOneError() {
		setCurrent.accept(basePlaylist());
		Intent expand = intent("EXPAND");
		// The manager is created with EXPAND as its intent, but CANCEL reaches it through
		// onStartCommand before EXPAND is handled.
		IntentServiceController<? extends android.app.IntentService> manager = Robolectric.buildIntentService(type, expand).create();
		manager.get().onStartCommand(intent("CANCEL"), 0, 1);
		// Clearing here keeps anything broadcast before the EXPAND run out of the result.
		received.clear();
		manager.handleIntent();
		ShadowLooper.idleMainLooper();
		// The cancelled EXPAND sends a single ERROR and no PLAYLIST_EXPANDED, with
		// CANCELLED_EXPANDING as both sent and stored status.
		assertEquals("[ERROR]", names());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", storedStatus());
	}

	/** The empty playlist a screen hands to its manager before EXPAND. */
	private Playlist basePlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The path and owner class carry the screen name, which the expanded playlist's id and
		// audioFolder reflect.
		expander.path = screen + "/playlist";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = "com.dalvodex.platnum2." + screen;
		return expander.build();
	}

	private String prefix() {
		return "com.dalvodex.platnum2." + screen + ".PlaylistManager.";
	}

	private Intent intent(String action) {
		return new Intent(prefix() + "action." + action, null, context, type);
	}

	private Intent load(long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private String handle(Intent intent) {
		received.clear();
		// Each intent gets a freshly built service whose onHandleIntent runs synchronously; idling
		// the main looper then delivers the local broadcasts it sent.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
		return names();
	}

	private String names() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			// Cuts the prefix and broadcast. from each action, e.g.
			// ...Audio559723.PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
			names.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
		}
		return names.toString();
	}

	private String storedStatus() {
		// The preferences file is the prefix without its trailing dot, e.g.
		// com.dalvodex.platnum2.Audio559723.PlaylistManager; null means no status was stored.
		return context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	/**
	 * One "uri TYPE title" string per item, in list form; PlaylistTest uses it too.
	 */
	static String tracks(Playlist playlist) {
		List<String> tracks = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			tracks.add(item.uri + " " + item.type + " " + item.title);
		}
		return tracks.toString();
	}
}
