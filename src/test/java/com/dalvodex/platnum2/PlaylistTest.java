/*
 * Builds playlists straight from the Audio559698 resource arrays, with no manager or player, and
 * checks the rules the other tests rely on. A feed entry makes the arrays expandable, loading
 * keeps entries as they are, and moving through the list follows the repeat and shuffle modes. The
 * five tracks used throughout are the five entries listed in full by the first test.
 */
package com.dalvodex.platnum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aFeedMakesTheArraysExpandable_beforeExpandingTheyLoadAsTheyAre() {
		// The arrays contain a FEED entry, last in the expected list below.
		assertTrue(Playlist.isExpandable(context, R.array.Audio559698_track_types, R.array.Audio559698_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio559698/playlist";
		// Loaded without expanding, the feed stays a single FEED item.
		Playlist playlist = expander.loadTracks(context, R.array.Audio559698_track_files, R.array.Audio559698_track_titles,
				R.array.Audio559698_track_descriptions, R.array.Audio559698_track_types).build();
		assertEquals("[morning_440.wav ASSET Morning A, morning_523.wav ASSET Morning C, "
				+ "http://127.0.0.1:8765/remote.wav REMOTE Remote Tone, http://127.0.0.1:8765/live LIVE Live Radio, "
				+ "http://127.0.0.1:8765/feed.xml FEED Podcast Feed]",
				PlaylistManagerTest.tracks(playlist));
		// audioFolder comes out as the first part of the path set above.
		assertEquals("Audio559698", playlist.audioFolder);
		// Five items fill indices 0 to 4, so index 5 gives null rather than throwing.
		assertNull(playlist.getItem(5));
	}

	@Test
	public void advanceHonoursRepeatMode() {
		Playlist playlist = fiveTracks();
		playlist.setCurrentIndex(4);
		// Without a repeat mode, completing the last track ends the list with index -1.
		playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(4);
		// A manual advance wraps from the last track to 0, and moving back from 0 wraps to 4.
		playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(4, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps a completed last track to 0.
		playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats on completion, but a manual advance still moves on.
		playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = fiveTracks();
		// Shuffling from index 2 keeps it as the start, so five completions visit the other four
		// tracks once each and then reach -1.
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> visited = new HashSet<Integer>();
		for (int i = 0; i < 5; i++) {
			playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(-1, playlist.getCurrentIndex());
		// -1 is dropped so only real track indices are counted.
		visited.remove(-1);
		assertEquals(4, visited.size());
		assertFalse(visited.contains(2));
	}

	private Playlist fiveTracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio559698/playlist", null);
		return expander.loadTracks(context, R.array.Audio559698_track_files, R.array.Audio559698_track_titles,
				R.array.Audio559698_track_descriptions, R.array.Audio559698_track_types).build();
	}
}
