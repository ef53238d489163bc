/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records its PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * getStoredStatus and the is-helpers without binding. A playlist that is loaded or expanded
 * becomes the static current playlist, which later expand and save intents read. Cancel intents
 * are handled in onStartCommand on the main thread: they set a flag and cancel the active loader
 * or expander, and onHandleIntent checks these after each operation and reports a cancelled status
 * instead of a result.
 */
package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559723_PlaylistManager extends IntentService {
	
	public Audio559723_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio559723_PlaylistManager");
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent for this service. The max age is set to 0L on purpose:
		// loadPlaylist checks staleness only when the max age is above zero, so the one-day
		// default in onHandleIntent applies only to intents that lack this extra.
		Intent intent = new Intent(Audio559723_PlaylistManager.getActionLoad(), null, 
				context, Audio559723_PlaylistManager.class);
		intent.putExtra(Audio559723_PlaylistManager.getExtraFilename(), filename);
		intent.putExtra(Audio559723_PlaylistManager.getExtraMaxAgeMilliSecs(), 0L);
		return intent;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////

	// Broadcast
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Every action string is this prefix plus a suffix, so receivers must match the full string,
	 * for example the prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.dalvodex.platnum2.Audio559723.PlaylistManager.";
	}
	
	static String getActionPlaylistLoaded() {
		return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	}
	static String getActionPlaylistNotLoaded() {
		return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	}
	static String getActionPlaylistExpanded() {
		return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	}
	static String getActionPlaylistSaved() {
		return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	}
	static String getActionError() {
		return getActionPrefix() + "broadcast.ERROR";
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	// Intent extras
	
	static String getExtraFilename() {
		// The extra keys use a different prefix from the actions. Always read them through these
		// getters rather than building them from getActionPrefix.
		return "com.dalvodex.platnum2.PlaylistManager.extra.FILENAME";
	}
	
	static String getExtraMaxAgeMilliSecs() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	
	static String getExtraPlaylistId() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.PLAYLIST_ID";
	}
	
	static String getExtraFilesResId() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.FILES_RES_ID";
	}
	
	static String getExtraTitlesResId() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.TITLES_RES_ID";
	}
	
	static String getExtraDescriptionsResId() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}
	
	static String getExtraTrackTypesResId() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}
	
	static String getExtraSaveAfterExpanding() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	static String getExtraStatus() {
		return "com.dalvodex.platnum2.PlaylistManager.extra.STATUS";
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	// Intent actions
	private static String getActionLoad() {
		// The load, expand and save getters are private, so only this class builds those actions
		// through them. Cancel is package-visible so callers can send it.
		return getActionPrefix() + "action.LOAD";
	}
	private static String getActionExpand() {
		return getActionPrefix() + "action.EXPAND";
	}
	private static String getActionSave() {
		return getActionPrefix() + "action.SAVE";
	}
	static String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}
	
	/**
	 * setStatus and getStoredStatus must both use this name, or pollers will not see the status
	 * that the service writes.
	 */
	static String getPreferencesName() {
		return "com.dalvodex.platnum2.Audio559723.PlaylistManager";
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	

	private static final String STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile. Its
	 * value is what broadcastError and broadcastPlaylistNotLoaded send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/////////////////////////////////////////////////////////////////////////////
	
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Holds the PlaylistFile most recently created by either a load or a save, and is never
	 * cleared. onStartCommand reads it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/////////////////////////////////////////////////////////////////////////////
	
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(getPreferencesName(), 
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			// Enum.valueOf throws IllegalArgumentException for an unknown name. Stored strings
			// come only from setStatus writing status.name(), so they round-trip as long as the
			// enum constants keep their names.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any context even when no
	 * service instance exists. A status stays LOADING or EXPANDING until the next setStatus call
	 * replaces it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker thread,
			// so this is the only place where a cancel can reach a running load or expansion. The
			// loader is cancelled by writing its state field directly.
			if (getActionCancel().equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent still goes to super, which queues it. onHandleIntent then reaches the
		// empty cancel branch and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	/////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods use this instance, so they rely on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onDestroy() {
		
		// If manager is being stopped while loading or expanding
		// the playlist, stop the task.
		
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish. Only a load that is running or pending is
			// cancelled.
			if (loader != null) {
				if (loader.isLoading() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (getActionLoad().equals(action)) {
				// The status is set before the filename is checked, so pollers see LOADING even
				// when the request ends in an error straight away.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(getExtraFilename());
				
				// Default maximum age is one day
				long maxAgeMilliSecs = intent.getLongExtra(getExtraMaxAgeMilliSecs(), 
						DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename becomes ERROR_LOADING, and the error broadcast
				// carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Report an error if the operation was cancelled.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// A cancel takes precedence over a returned playlist. The status is
					// overwritten with CANCELLED_LOADING even if loadPlaylist had already set
					// FRESH.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// The status stays FRESH as set by loadPlaylist. The broadcast method also
					// makes this playlist the current one.
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					
					// Playlist not loaded (missing, unreadable or too stale).
					
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (getActionExpand().equals(action)) {
				// Expansion works on the static current playlist, not on anything carried in the
				// intent.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is captured before expansion so the error broadcast can name the source
				// playlist.
				String playlistId = currentPlaylist.id;
				
				// Callers must supply all four resource ids. A missing extra gives 0, which
				// Resources.getStringArray rejects with Resources.NotFoundException, and nothing
				// here catches it.
				int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
				int titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
				int descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
				int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
				String filename = intent.getStringExtra(getExtraFilename());
				// A null filename passes this test because "".equals(null) is false. If the flag
				// is true, savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);
				
				Playlist expandedPlaylist = expandPlaylist(currentPlaylist, 
						filesResId, titlesResId, descriptionsResId, trackTypesResId);
				
				// Report an error if the expansion was cancelled.
				
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This gets the playlist as it was before expansion, before the expanded one
					// is broadcast and made current.
					AudioService.discardLists(currentPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					
					if (saveAfterExpanding) {
						// The save runs on the same worker call, so the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (getActionSave().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current at that moment. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(getExtraFilename());
				savePlaylist(playlistToSave, filename);
			}
			else if (getActionCancel().equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field. onDestroy skips cancelling the loader while the
			// status is SAVING, but a cancel intent still sets this loader's state.
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set only when save returns without throwing IOException. The broadcast
				// then carries the filename but no status extra.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Load a playlist from a saved file. If maxAgeMilliSecs > 0 and the file's saved
	 * time is older than maxAgeMilliSecs milliseconds (or lies in the future), the
	 * status is set to stale and null is returned.
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return Playlist that was loaded, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		// The loader is stored in the field before load starts, so a cancel on the main thread can
		// reach it while it runs.
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return p;
		}
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long curTime = System.currentTimeMillis();
			loader.load(this, filename);
			// If the load was cancelled, the status is left as LOADING here. onHandleIntent then
			// sees the cancelled loader and sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			// Example: now = 100000, saved = 40000,
			// age = 60000. With max 50000 the file counts as stale, and a negative age means a
			// saved time in the future.
			long age = curTime - loader.savedTimeMillis;
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				p = null;
			}
			else {
				// Only this fresh path builds the playlist and hands it to AudioService.
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.setLoadedPlaylist(p);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first for
			// NOT_FOUND to be reported apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Expand the playlist from the given string array resources.
	 * @return expanded playlist, or null if cancelled or not expanded
	 */
	
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
			int descriptionsResId, int trackTypesResId) {
		
		Playlist expandedPlaylist = null;
		// Checked first so a cancel that arrived while the intent was queued skips the resource
		// work. The caller reports the cancel.
		if (cancelled) {
			return expandedPlaylist;
		}
		if (playlist == null) {
			return expandedPlaylist;
		}
		
		// Each early return gives null, and onHandleIntent reports that as ERROR_EXPANDING unless
		// a cancel was seen.
		Resources res = getResources();
		if (res == null) {
			return expandedPlaylist;
		}
		
		// The expander is published before the slow resource and expansion work, so a cancel can
		// reach it during expand.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander == null) {
			return expandedPlaylist;
		}
		
		String[] filesDirsPlaylists = res.getStringArray(filesResId);
		String[] titles = res.getStringArray(titlesResId);
		String[] descriptions = res.getStringArray(descriptionsResId);
		String[] trackTypesS = res.getStringArray(trackTypesResId);
		
		// These settings are copied from the source playlist so that the expanded playlist keeps
		// its base path, recursion, file limit and shuffle choices.
		expander.basePath = playlist.basePath;
		expander.recursive = playlist.recursive;
		expander.maxFiles = playlist.maxFiles;
		expander.shuffle = playlist.shuffle;
		
		// Nothing here catches an exception from expand or toPlaylist, so it would propagate out
		// of onHandleIntent.
		expandedPlaylist = expander.expand(filesDirsPlaylists, titles, descriptions, 
				trackTypesS).toPlaylist();
		
		return expandedPlaylist;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that the broadcasts that follow read it. commit writes
		// synchronously, so once setStatus returns, a poller in another thread reads the new
		// value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	// Broadcast current status or errors
	
	/**
	 * @param filename - file name, or null
	 * @param playlistId - playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the status before calling this. For
		// example, an empty filename on load sets ERROR_LOADING and then sends that name.
		intent.putExtra(getExtraStatus(), status.name());
		if (filename != null) {
			intent.putExtra(getExtraFilename(), filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPlaylistId(), playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * @param filename - filename loaded
	 * @param playlist - playlist loaded
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPlaylistLoaded());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sending this broadcast also makes the loaded playlist the current one, which later
			// expand and save intents use.
			setCurrentPlaylist(playlist);
			intent.putExtra(getExtraFilename(), filename);
			intent.putExtra(getExtraPlaylistId(), playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * @param filename - filename that was not loaded
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPlaylistNotLoaded());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist, so receivers can tell
		// a missing file from a stale or unreadable one.
		intent.putExtra(getExtraStatus(), status.name());
		intent.putExtra(getExtraFilename(), filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * @param playlist - expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPlaylistExpanded());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, broadcasting an expanded playlist replaces the current playlist with
			// it.
			setCurrentPlaylist(playlist);
			intent.putExtra(getExtraPlaylistId(), playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * @param filename - filename saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPlaylistSaved());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraFilename(), filename);
		broadcaster.sendBroadcast(intent);
	}

}
