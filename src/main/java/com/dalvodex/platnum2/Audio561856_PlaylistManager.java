/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status to shared preferences so other
 * components can query it through readStatus. Loading reads a playlist file, checks its age and on
 * success makes it the static currentPlaylist. Expanding builds a new playlist from
 * currentPlaylist plus four string-array resources and can save it. Saving writes currentPlaylist
 * to a file. Expand and save both need a currentPlaylist set first, by a load or by
 * setCurrentPlaylist. A cancel request is handled in onStartCommand by flagging the volatile
 * fields that the worker checks.
 */
package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio561856_PlaylistManager extends IntentService
{	private static final String ACTION_LOAD = "com.dalvodex.platnum2.Audio561856.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvodex.platnum2.Audio561856.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvodex.platnum2.Audio561856.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvodex.platnum2.Audio561856.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent only through LocalBroadcastManager, so only receivers in the same process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED = "com.dalvodex.platnum2.Audio561856.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalvodex.platnum2.Audio561856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalvodex.platnum2.Audio561856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.dalvodex.platnum2.Audio561856.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.dalvodex.platnum2.Audio561856.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The extra keys use a shorter prefix than getActionPrefix, so they can't be built from it.
	 */
	public static final String EXTRA_FILENAME = "com.dalvodex.platnum2.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvodex.platnum2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvodex.platnum2.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalvodex.platnum2.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvodex.platnum2.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvodex.platnum2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvodex.platnum2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.dalvodex.platnum2.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvodex.platnum2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status. setStatus also writes it to preferences, and broadcasts
	 * read this copy for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Intent loadIntent(Context context, String filename)
	{	Intent intent = new Intent(ACTION_LOAD,
			null, context, Audio561856_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, because it accepts any age when
		// maxAgeMilliSecs <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so it is shared with callers in the same process. A successful load or expand
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{	return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{	return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper cw)
	{	PlaylistStatus pstatus = readStatus(cw);
		return pstatus == PlaylistStatus.LOADING
			|| pstatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper cw)
	{	PlaylistStatus pstatus = readStatus(cw);
		return pstatus == PlaylistStatus.SAVING
			|| pstatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the same preferences file and "STATUS" key that setStatus writes. The status therefore
	 * outlives the service instance. It returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(
			"com.dalvodex.platnum2.Audio561856.PlaylistManager", Context.MODE_PRIVATE);
		if(settings == null)
		{	return result;
		}
		if(settings.contains("STATUS"))
		{	String sstatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(sstatus);
		}
		return result;
	}
	/**
	 * The common prefix of the action and broadcast names of this service, ending with a dot.
	 */
	public static String getActionPrefix()
	{	return "com.dalvodex.platnum2.Audio561856.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist)
	{	currentPlaylist = playlist;
	}
	
	public Audio561856_PlaylistManager()
	{	super("Audio561856_PlaylistManager");
	}

	@Override
	public void onCreate()
	{	super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{	if(intent == null)
		{	return;
		}
		final String action = intent.getAction();
	
		if(ACTION_LOAD.equals(action))
		{	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent. loadIntent always sets 0.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				java.util.concurrent.TimeUnit.DAYS.toMillis(1)); // daily updates
			if(filename == null || "".equals(filename))
			{	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;				
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked after loadPlaylist returns. Any one of the three flags turns
			// the result into CANCELLED_LOADING, even if a playlist was read.
			if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null)
			{	// Set the current playlist
				if(playlist != null)
				{	final Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the new playlist. loadPlaylist has already set the
					// status to FRESH.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
				return;
			}
			// If we get to here then we were unable to load the specified playlist
			final Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_NOT_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status comes from loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING,
			// so receivers can tell why nothing was loaded.
			localIntent.putExtra(EXTRA_STATUS, status.name());
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(localIntent);
			return;
		}
		if(ACTION_EXPAND.equals(action))
		{	setStatus(PlaylistStatus.EXPANDING);
			// The expand always starts from the playlist current when this intent is handled.
			Playlist basePlaylist = currentPlaylist;
			if(basePlaylist == null)
			{	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String basePlaylistId = basePlaylist.id;
			// Each of the four extras must name a string-array resource, because all four are
			// passed to getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs the extra set to true and a filename that isn't empty.
			// savePlaylist reports ERROR_SAVING for a null filename.
			final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if(cancelled)
			{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			else if(basePlaylist != null)
			{	Resources resources = getResources();
				if(resources != null)
				{	expander = new Playlist.PlaylistExpander(
						basePlaylist.id, basePlaylist.name);
					if(expander != null)
					{	String[] files = resources.getStringArray(
							filesResId);
						String[] titles = resources.getStringArray(
							titlesResId);
						String[] descriptions = resources.getStringArray(
							descriptionsResId);
						String[] trackTypes = resources.getStringArray(
							trackTypesResId);
						// The expanded playlist keeps the base playlist's title, description,
						// author and version.
						expander.title = basePlaylist.title;
						expander.description = basePlaylist.description;
						expander.author = basePlaylist.author;
						expander.version = basePlaylist.version;
						playlist = expander.expand(files, titles, descriptions,
							trackTypes).toPlaylist();
					}
				}
			}
			// A cancel during expand() wins over the result: the status becomes
			// CANCELLED_EXPANDING and currentPlaylist keeps the base.
			if(expander != null && expander.isCancelled())
			{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			if(playlist != null)
			{	setStatus(PlaylistStatus.EXPANDED);
				// AudioService.discardLists receives the old base before currentPlaylist is
				// replaced by the expanded playlist.
				AudioService.discardLists(basePlaylist);
				if(playlist != null)
				{	final Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
				// The status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
				{	savePlaylist(playlist, filename);
				}
			}
			else
			{	// notify of problem
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
			return;
		}
		if(ACTION_SAVE.equals(action))
		{	setStatus(PlaylistStatus.SAVING);
			// This saves whatever currentPlaylist holds when the intent is handled, not when it
			// was sent.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		// Cancelling is handled in onStartCommand
		return;
	}
	
	
	private void setStatus(PlaylistStatus newStatus)
	{	status = newStatus;
		// Save status
		SharedPreferences settings = getSharedPreferences(
			"com.dalvodex.platnum2.Audio561856.PlaylistManager", Context.MODE_PRIVATE);
		if(settings == null)
		{	return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if(editor == null)
		{	return;
		}
		editor.putString("STATUS", newStatus.name());
		// commit writes synchronously, so the status is on disk before the broadcast that follows,
		// and readStatus called from a receiver sees it.
		editor.commit();
	}
	
	/**
	 * Sends PLAYLIST_ERROR with the current status name. Receivers tell failure kinds apart by
	 * EXTRA_STATUS, and the filename and playlist ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{	final Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{	localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{	Playlist result = null;
		// Stored in the field so that a cancel request or onDestroy can mark this file CANCELLED
		// while load() runs.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile == null)
		{	return result;
		}
		try
		{	long currentTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(playlistFile.isCancelled() || playlistFile.isFailed())
			{	// Loading was cancelled or did not complete
				if(playlistFile.isFailed())
				{	setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Example: a file saved 25 hours ago gives an age of 90,000,000 ms. That is over the
			// one-day limit of 86,400,000 ms, so the status is STALE. A negative age, from a save
			// time in the future, is also STALE unless maxAgeMilliSecs <= 0.
			long playlistFileAge = currentTime - playlistFile.savedTimeMillis;
			if(maxAgeMilliSecs <= 0 || (playlistFileAge >= 0
				&& playlistFileAge <= maxAgeMilliSecs))
			{	result = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService.setLoadedPlaylist is called only for a fresh playlist. A stale file
				// leaves result null.
				AudioService.setLoadedPlaylist(result);
			}
			else
			{	// The playlist was too old
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch(FileNotFoundException fnfex)
		{	setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioex)
		{	ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{	if(playlist == null || filename == null || "".equals(filename))
		{	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field makes a cancel request or onDestroy act on the file being saved.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null)
		{	return;
		}
		try
		{	playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(localIntent);
		}
		catch(IOException ioex)
		{	ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	if(intent != null)
		{	String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{	cancelled = true;
				if(playlistFile != null)
				{	playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if(expander != null)
				{	expander.cancel();
				}
				// stopSelf also leads to onDestroy, which cancels a file or expander that is still
				// active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy()
	{	if(status != PlaylistStatus.SAVING)
		{	if(playlistFile != null && (playlistFile.isLoading()
				|| playlistFile.isSaving()))
			{	playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if(expander != null
			&& (expander.isPending() || expander.isExpanding()))
		{	expander.cancel();
		}
		super.onDestroy();
	}
}
