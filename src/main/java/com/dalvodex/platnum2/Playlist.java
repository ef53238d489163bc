package com.dalvodex.platnum2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with the current index, the shuffle and repeat modes and the
 * metadata of the source they came from. PlaylistExpander builds it from the screen's four track
 * arrays (expanding podcast feeds); PlaylistFile saves it as JSON and loads it back.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user skipped; COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String genre;
	public String language;
	public String version;
	/** Assets folder of the asset tracks: the part of the id before '/'. */
	public String audioFolder;
	public String basePath;
	public boolean recursive;
	public int maxFiles;
	public boolean shuffle;
	public PlaylistSource source;
	public String filter;
	public String options;
	public String order;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistFile neither saves nor loads the state, the current index or the shuffle order: a
	 * loaded playlist starts Stopped at index -1 and gets a fresh shuffle order.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/** When the tracks were expanded; saving and loading keep it, so the max-age check reads it. */
	long expandedTimeMillis;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;
	/** Track indexes in play order while shuffled. */
	private int[] shuffledOrder;

	Playlist() {
	}

	/** Nothing to prepare: playlists are compared by id and tracks. */
	public static void validate() {
	}

	/** True when the track arrays hold a podcast feed, which only the playlist manager can expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only the shorter of the two arrays is scanned; a feed entry with an empty file name does
		// not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return the track, or null for an index out of range */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri gives -1 without scanning.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An index out of range becomes -1 instead of failing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Same playlist by identity (its id); false for null. */
	public boolean isSamePlaylist(Playlist playlist) {
		// A null id never counts as the same, not even against the playlist itself.
		return playlist != null && id != null && id.equals(playlist.id);
	}

	/** Same playlist with the same tracks in the same order. */
	public boolean matches(Object object) {
		if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
			return false;
		}
		Playlist playlist = (Playlist) object;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).matches(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist playlist) {
		// Arrays.equals treats two null orders as equal, so two playlists never shuffled have the
		// same order.
		return playlist != null && Arrays.equals(shuffledOrder, playlist.shuffledOrder);
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// After shuffling, the current track moves to the front so that shuffling does not jump
		// away from it: current 2 with [3, 2, 0, 1] gives [2, 3, 0, 1].
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffledOrder = new int[order.size()];
		for (int i = 0; i < shuffledOrder.length; i++) {
			shuffledOrder[i] = order.get(i);
		}
	}

	/**
	 * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
	 * last track a completed one ends the list (index -1) under OFF, anything else starts again.
	 */
	public void moveToNext(AdvanceReason reason) {
		// ONE_TRACK repeats only on completion; a manual skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return;
		}
		// No current track gives position -1 + 1 = 0, both sequential and shuffled, since
		// positionOf gives -1 for an index not in the order.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			// Only completion at the end under OFF stops; a manual skip, or ALL_TRACKS, wraps to
			// the first position.
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
	}

	/** Moves to the previous track in play order; from the first it goes to the last. */
	public void moveToPrevious() {
		// From the first track, or with no current track (-1 - 1 = -2), this goes to the last
		// position; an empty list gives -1.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		// Rebuilt when missing or after the track count changed; shuffle() keeps the current track
		// in front.
		if (shuffledOrder == null || shuffledOrder.length != items.size()) {
			shuffle();
		}
		for (int position = 0; position < shuffledOrder.length; position++) {
			if (shuffledOrder[position] == index) {
				return position;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		if (position < 0) {
			return -1;
		}
		// Runs after positionOf in both callers, which makes shuffledOrder match the tracks under
		// SHUFFLE.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder[position] : position;
	}

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types):
	 * loadTracks takes them as they are, expand replaces each podcast feed by its episodes. expand
	 * runs on the manager's worker thread; cancel() may be called from any thread.
	 */
	public static class PlaylistExpander {

		/** The playlist id, e.g. "Audio559723/playlist_1001857_702461_559723". */
		public String path;
		public String name;
		public String title;
		public String description;
		public String author;
		public String genre;
		public String language;
		public String version;
		public String basePath;
		public boolean recursive;
		public int maxFiles;
		public boolean shuffle;
		public PlaylistSource source;
		public String filter;
		public String options;
		public String order;
		public String ownerClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private long expandedTimeMillis;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean failed;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** Adds one track per array entry; no network. */
		public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The title, description and type arrays are indexed by the files array's positions,
			// so each must be at least as long.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
			}
			return this;
		}

		/**
		 * Adds one track per array entry, except that a "feed" entry is fetched and its channel
		 * fills title, description, author, genre and language, and its enclosures become remote
		 * tracks. A feed that cannot be read fails the whole expansion (toPlaylist gives null).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			started = true;
			try {
				// A cancel takes effect between entries and, inside a feed, between parser events;
				// the tracks read so far stay but toPlaylist gives null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.parse(types[i]);
					if (type == AudioItem.Type.FEED) {
						readFeed(files[i]);
					}
					else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				// One unreadable feed stops the expansion; the entries after it are not read.
				e.printStackTrace();
				failed = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			}
			// Set even after failure or cancel, and finished always becomes true, so isExpanding
			// turns false either way.
			expandedTimeMillis = System.currentTimeMillis();
			finished = true;
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				boolean genreFound = false;
				AudioItem episode = null;
				int event;
				// Depth 3 holds the channel's elements, depth 4 those of its items.
				while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !cancelled) {
					String tag = parser.getName();
					// With namespaces processed, getName gives local names, so itunes:author and
					// author, itunes:category and category match alike.
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
						if ("item".equals(tag)) {
							// A new item starts an episode; only depth-4 elements after it fill
							// it, and the channel's own fields are never taken from inside an
							// item.
							episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
						}
						else if ("title".equals(tag)) {
							// These overwrite the expander's fields, so the channel's values
							// replace any set before; with several feeds the last one wins.
							title = parser.nextText();
						}
						else if ("description".equals(tag)) {
							description = parser.nextText();
						}
						else if ("author".equals(tag)) {
							author = parser.nextText();
						}
						else if ("language".equals(tag)) {
							language = parser.nextText();
						}
						else if ("category".equals(tag) && !genreFound) {
							// itunes:category names it in its text attribute, category in its text.
							String text = parser.getAttributeValue(null, "text");
							// Only the first category of all feeds counts; later ones are skipped.
							genre = text != null ? text : parser.nextText();
							genreFound = true;
						}
					}
					else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4 && episode != null) {
						if ("title".equals(tag)) {
							episode.title = parser.nextText();
						}
						else if ("description".equals(tag)) {
							episode.description = parser.nextText();
						}
						else if ("enclosure".equals(tag)) {
							// The enclosure's url attribute is the episode's audio; an item
							// without it is dropped when it closes.
							episode.uri = parser.getAttributeValue(null, "url");
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						// An END_TAG always ends the episode, so stray depth-4 tags after it are
						// ignored until the next item.
						if (episode != null && episode.uri != null) {
							items.add(episode);
						}
						episode = null;
					}
				}
				in.close();
			} finally {
				connection.disconnect();
			}
		}

		/** @return the expanded playlist, or null when expanding failed or was cancelled */
		public Playlist toPlaylist() {
			// build() ignores both flags; only this call turns failure or cancel into null.
			return failed || cancelled ? null : build();
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			// "Audio559723/playlist_1001857_702461_559723" gives "Audio559723"; an id without '/'
			// or starting with it gives "".
			playlist.audioFolder = path != null && path.indexOf('/') > 0
					? path.substring(0, path.indexOf('/')) : "";
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.language = language;
			playlist.version = version;
			playlist.basePath = basePath;
			playlist.recursive = recursive;
			playlist.maxFiles = maxFiles;
			playlist.shuffle = shuffle;
			playlist.source = source;
			playlist.filter = filter;
			playlist.options = options;
			playlist.order = order;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Copies the item references into the playlist's own list; the AudioItem objects are
			// shared with the expander.
			playlist.items.addAll(items);
			playlist.expandedTimeMillis = expandedTimeMillis;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * A cancel before expand starts leaves this true.
		 */
		public boolean isPending() {
			return !started;
		}

		public boolean isExpanding() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Saves a playlist as a JSON file in app-private storage and loads it back. The manager marks
	 * it CANCELLED from the main thread; load checks that between steps.
	 */
	public static class PlaylistFile {

		public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because the manager writes CANCELLED from the main thread while load or save
		 * run on another.
		 */
		public volatile State state = State.PENDING;
		/** Expansion time of the playlist in the file (now, for a playlist never expanded). */
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			// 0 for a playlist never expanded; save replaces 0 by the current time.
			savedTimeMillis = playlist.expandedTimeMillis;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file; a file that does not
		 *             parse sets FAILED instead
		 */
		public void load(Context context, String filename) throws IOException {
			// Cancelled before it starts: nothing is read and the state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = State.LOADING;
			String text;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				// Read errors set FAILED and are rethrown, so a caller can tell a missing file
				// apart; parse errors below only set FAILED.
				state = State.FAILED;
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				// Keys missing from the file come back as null; flags and maxFiles as false and 0.
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.genre = json.optString("genre", null);
				p.language = json.optString("language", null);
				p.version = json.optString("version", null);
				p.audioFolder = json.optString("audioFolder", null);
				p.basePath = json.optString("basePath", null);
				p.recursive = json.optBoolean("recursive");
				p.maxFiles = json.optInt("maxFiles");
				p.shuffle = json.optBoolean("shuffle");
				p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				p.filter = json.optString("filter", null);
				p.options = json.optString("options", null);
				p.order = json.optString("order", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				// Both modes, the tracks and savedTimeMillis are required; a missing one is a
				// JSONException and the state becomes FAILED.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// A cancel between tracks returns at once, leaving the previous playlist in
					// place and the state CANCELLED.
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					p.items.add(item);
				}
				// Read after the tracks, so a file without it keeps the previous playlist.
				savedTimeMillis = json.getLong("savedTimeMillis");
				p.expandedTimeMillis = savedTimeMillis;
				playlist = p;
				// The playlist is taken even when a cancel came during the tracks' last step; only
				// the state stays CANCELLED.
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (JSONException e) {
				// Nothing is thrown here; the previous playlist and savedTimeMillis stay as they
				// were.
				state = State.FAILED;
			} catch (IllegalArgumentException e) {
				// A mode, source or type name that is not a constant.
				state = State.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			// 0 means the playlist was never expanded; storing the current time gives load's
			// required savedTimeMillis a value.
			if (savedTimeMillis == 0) {
				savedTimeMillis = System.currentTimeMillis();
			}
			try {
				JSONObject json = new JSONObject();
				// JSONObject.put with a null value drops the key, so null fields are simply
				// absent, and load turns absent keys back into null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("genre", playlist.genre);
				json.put("language", playlist.language);
				json.put("version", playlist.version);
				json.put("audioFolder", playlist.audioFolder);
				json.put("basePath", playlist.basePath);
				json.put("recursive", playlist.recursive);
				json.put("maxFiles", playlist.maxFiles);
				json.put("shuffle", playlist.shuffle);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("filter", playlist.filter);
				json.put("options", playlist.options);
				json.put("order", playlist.order);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				json.put("savedTimeMillis", savedTimeMillis);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (JSONException e) {
				state = State.FAILED;
				// Wrapped so that callers handle a single exception type; the state is FAILED
				// either way.
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}
	}
}
