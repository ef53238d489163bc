package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalvodex.platnum2.Playlist.PlaylistExpander;
import com.dalvodex.platnum2.Playlist.PlaylistFile;
import com.dalvodex.platnum2.Playlist.PlaylistFile.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an {@link IntentService} that loads, expands and holds the shared {@link Playlist} and manages these operations
 * along with saving the Playlist.
 * 
 */
@SuppressWarnings("deprecation")
public class Audio561859_PlaylistManager extends IntentService {

	private static final String			PREFIX						= "com.dalvodex.platnum2.Audio561859.PlaylistManager.";
	private static final String			EXTRA_PREFIX				= "com.dalvodex.platnum2.PlaylistManager.";
	private static final String			PREFERENCES_NAME			= "com.dalvodex.platnum2.Audio561859.PlaylistManager";

	private static final String			EXTRA_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
	private static final String			EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String			EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String			EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String			EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String			EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String			EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String			EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String			EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
	private static final String			ACTION_LOAD					= PREFIX + "action.LOAD";
	private static final String			ACTION_SAVE					= PREFIX + "action.SAVE";
	private static final String			ACTION_EXPAND				= PREFIX + "action.EXPAND";
	private static final String			ACTION_CANCEL				= PREFIX + "action.CANCEL";
	private static final String			BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String			BROADCAST_PLAYLIST_LOADED	= PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String			BROADCAST_PLAYLIST_EXPANDED	= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String			BROADCAST_PLAYLIST_SAVED	= PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String			BROADCAST_ERROR				= PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager		localBroadcastManager;

	private volatile boolean			cancelled;

	/**
	 * This is the live status of this instance. readStatus instead returns the copy saved to
	 * preferences, which other components can read.
	 */
	private volatile PlaylistStatus		status						= PlaylistStatus.UNKNOWN;

	private volatile PlaylistFile		loader;

	private volatile PlaylistExpander	expander;

	/**
	 * This is the only place the loaded or expanded playlist is held. Broadcasts carry only its
	 * id, and it stays null until a load or expansion succeeds.
	 */
	private static Playlist				sharedPlaylist;

	/**
	 * Get the shared Playlist, which may be null if the playlist hasn't been loaded, was cancelled, has an error, etc.
	 * 
	 * @return the sharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Set the shared Playlist.
	 * 
	 * @param playlist
	 *            the sharedPlaylist to set
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Get the status of the Playlist from the shared preferences.
	 * 
	 * @param contextWrapper
	 *            either an activity or a service
	 * 
	 * @return the status of the Playlist from the shared preferences
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a constant of
			// PlaylistStatus.
			s = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Determine if the Playlist is currently being expanded, using the status stored in the shared preferences.
	 * 
	 * @param contextWrapper
	 *            either an activity or a service
	 * @return true if the Playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the Playlist is currently being loaded or expanded, using the status stored in the shared preferences.
	 * 
	 * @param contextWrapper
	 *            either an activity or a service
	 * 
	 * @return true if the Playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the Playlist is currently being saved or expanded, using the status stored in the shared preferences.
	 * 
	 * @param contextWrapper
	 *            either an activity or a service
	 * @return true if the Playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the prefix of the actions and broadcasts of this {@link IntentService}.
	 * 
	 * @return the prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Create an {@link Intent} that, when sent to this service via {@link Context}.startService, loads the playlist from the
	 * specified filename regardless of its age.
	 * 
	 * @param context
	 * @param filename
	 * @return the {@link Intent} needed
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio561859_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check. Without this extra, onHandleIntent uses a
		// default of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Audio561859_PlaylistManager() {
		super("Audio561859_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel an interrupted load, but not a save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isLoading()) {
					loader.state = State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle the intent.
	 * 
	 * <ol>
	 * <li>LOAD: load the playlist from a file and broadcast whether it was loaded.</li>
	 * <li>EXPAND: expand the shared playlist from resource arrays, broadcast the result and save it if requested.</li>
	 * <li>SAVE: save the shared playlist to a file.</li>
	 * <li>CANCEL: handled in the {@link Audio561859_PlaylistManager#onStartCommand} method</li>
	 * </ol>
	 * On any error or cancellation an error broadcast is sent.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // in background service thread
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// send broadcast
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// A CANCEL intent is handled on the main thread in onStartCommand while this
					// worker thread is still loading, so the flag and the loader state are checked
					// again here after the load returns. A cancel that arrives late still wins
					// over a successful load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// send broadcast
						broadcastError(filename, null);
					} else if (playlist == null) {
						// send broadcast
						broadcastPlaylistNotLoaded(filename);
					} else {
						// send broadcast
						broadcastPlaylistLoaded(playlist, filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // in background service thread
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is captured once so that a concurrent setSharedPlaylist cannot
				// change it partway through the expansion.
				final Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send broadcast
					broadcastError(null, null);
					return;
				}

				final Playlist playlist;
				final String playlistId = oldPlaylist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename gets past this check, because only the empty string disables
				// saving. savePlaylist then rejects null with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false);

				// The cancelled flag is checked before any resource arrays are read, so a cancel
				// that arrives before expansion starts skips the decoding work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send broadcast
					broadcastError(null, playlistId);
					return;
				} else {
					final Resources resources;
					if ((resources = getResources()) != null) {
						expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							// The resource ids default to 0 when missing. getStringArray throws
							// Resources.NotFoundException for an id it cannot resolve, and nothing
							// here catches it.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.source = oldPlaylist.source;
							expander.filter = oldPlaylist.filter;
							expander.options = oldPlaylist.options;
							expander.order = oldPlaylist.order;

							// The expanded playlist is a new object built from the old playlist's
							// id, name, source, filter, options and order. It replaces
							// sharedPlaylist only when the expanded broadcast is sent.
							playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// The cancelled check comes before the success check, so a cancel during decoding
				// is reported as CANCELLED_EXPANDING even if a playlist was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send broadcast
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the old playlist before sharedPlaylist is replaced in
					// broadcastPlaylistExpanded.
					AudioService.discardLists(oldPlaylist); // old playlist

					// send broadcast
					broadcastPlaylistExpanded(playlist);

					// save the expanded playlist if requested
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send broadcast
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) { // in background service thread
				setStatus(PlaylistStatus.SAVING);
				// save the shared playlist
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in the onStartCommand
			}
		}
	}

	/**
	 * Load the playlist on a background thread in a service.
	 * 
	 * If maxAgeInMillisecs is positive and the stored playlist is older than that (or dated in the future), the status is set to STALE and
	 * nothing is returned.
	 * 
	 * @param filename
	 *            the file to load
	 * @param maxAgeInMillisecs
	 *            the maximum age of the stored playlist, or zero for any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load() runs, so the age is measured from the start of
				// the request and a slow read does not make the file look older.
				long now = System.currentTimeMillis();
				// read playlist at filename
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageInMillisecs = now - loader.savedTimeMillis;
					// A maximum age of zero or less accepts any file. Otherwise a negative age,
					// meaning savedTimeMillis is after now, counts as stale, just as an age past the
					// limit does. For example, with the default of 86400000 ms, a file written 25
					// hours ago gives an age of 90000000 ms and is reported as STALE.
					if (maxAgeInMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.setLoadedPlaylist(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the playlist on a service background thread called by onHandleIntent, using a new {@link PlaylistFile}.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is reused for the save, so onDestroy sees the save's PlaylistFile.
			// Because status is SAVING, onDestroy leaves it running.
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}

			try {
				if (false)
					throw (new IOException());

				// save playlist to filename
				loader.save(this, filename);
				// no error, so send broadcast
				setStatus(PlaylistStatus.SAVED);

				// send broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);

			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

		}

	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			// send broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// the playlist itself is shared statically, only its id goes in the intent
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// send broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read this extra to tell NOT_FOUND, STALE and ERROR_LOADING apart, since the
		// loader sets the status before this runs.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// send broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// the playlist itself is shared statically, only its id goes in the intent
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only extra that is always present. The filename and playlist id
		// are added only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// persist the status so that other activities and services can read it
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * If called with a CANCEL intent, cancel the current load or expansion and stop the service.
	 * 
	 * @return the result of {@link IntentService#onStartCommand}
	 * @see android.app.Service#onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued. It sets the volatile
				// fields that the worker thread reads between steps, so a running LOAD or EXPAND
				// stops without waiting for its turn in the queue.
				cancelled = true;
				if (loader != null) {
					loader.state = State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() destroys the service, so onDestroy also cancels any pending work. The
				// cancelled flag is never reset, so later intents on this instance are reported as
				// cancelled.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued. onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(intent, flags, startId);
	}

}
