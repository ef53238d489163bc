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

/**
 * An {@link IntentService} subclass that loads, expands and saves {@link Playlist} files
 * and reports the results through local broadcasts.
 * <p/>
 * The current status is also kept in the shared preferences so that it can be
 * queried with the static helpers of this class.
 */
public class Audio559698_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		// The common prefix of the ACTION_ and BROADCAST_ names below.
		return "com.dalvodex.platnum2.Audio559698.PlaylistManager.";
	}
	private final static String PREFERENCES_NAME = "com.dalvodex.platnum2.Audio559698.PlaylistManager";

	/**
	 * Static, so the loaded playlist outlives the service instance; it is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Volatile fields are set from onStartCommand on the main thread while onHandleIntent runs on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio559698_PlaylistManager()
	{
		super("Audio559698_PlaylistManager");
	}

	/**
	 * Builds an Intent that makes this service load the given playlist file without an age limit.
	 */
	static Intent buildLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio559698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playList = null;
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so load time doesn't count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);

				if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
				{
					// the load was run but didn't complete
					if (this.playlistLoader.isFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// see if the file loaded is too old, if yes don't process it
					long age = now - this.playlistLoader.savedTimeMillis;

					// A negative age means the file timestamp is in the future; that also counts
					// as stale. On stale, null is returned with status STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playList = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);


						AudioService.setLoadedPlaylist(playList);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playList;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			// valueOf throws if the stored name isn't a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// Expanding counts as loading for callers.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio559698_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio559698_PlaylistManager.currentPlaylist = playlist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/*
		 * Cancel a load that is still pending or running, unless a save is in progress.
		 */
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistLoader != null
				&& (this.playlistLoader.isPending() || this.playlistLoader.isLoading()))
		{
			this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.isPending() || this.playlistExpander.isExpanding()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				//<editor-fold desc="Load">
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default age limit is one day. buildLoadIntent
				// passes 0 to turn it off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName))
				{
					final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// The cancel flag is checked after loading, since a cancel can arrive while
					// loadPlaylist runs.
					if (this.cancelled
							|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// see the new one.
							Audio559698_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(newIntent);
						}
						// Broadcast Intent: PLAYLIST LOADED - Playlist has been LOADED from disk.
					}
					else
					{
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, this.status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);

						this.broadcastManager.sendBroadcast(newIntent);
						// Broadcast Intent: PLAYLIST NOT LOADED - The load returned no playlist.
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				//</editor-fold>
			}
			else if (ACTION_EXPAND.equals(action))
			{
				//<editor-fold desc="Expand">
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = Audio559698_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null)
				{
					final String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.playlistExpander != null)
							{
								// Resource ids default to 0; getStringArray throws
								// Resources.NotFoundException for an id that doesn't exist.
								final String[] audioFiles = resources.getStringArray(filesResId);
								final String[] audioTitles = resources.getStringArray(titlesResId);
								final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
								final String[] audioTypes = resources.getStringArray(trackTypesResId);

								this.playlistExpander.description = sourcePlaylist.description;
								this.playlistExpander.author = sourcePlaylist.author;
								this.playlistExpander.genre = sourcePlaylist.genre;
								this.playlistExpander.language = sourcePlaylist.language;
								expandedPlaylist =
										this.playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, audioTypes)
															 .toPlaylist();
							}
						}
					}
					// This reads the expander field, which may still hold one from an earlier
					// intent.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.discardLists(sourcePlaylist);

						if (expandedPlaylist != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source before the save, and the
							// save writes the expanded one.
							Audio559698_PlaylistManager.currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(newIntent);
							// Broadcast Intent: PLAYLIST EXPANDED - Playlist has been EXPANDED without errors
						}
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				//</editor-fold>
			}
			else if (ACTION_SAVE.equals(action))
			{
				//<editor-fold desc="Save">
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio559698_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null playlist or an empty name gives ERROR_SAVING and an error broadcast.
				this.savePlaylist(playlist, fileName);
				//</editor-fold>
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Cancelling is handled in onStartCommand().
				 */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here because onStartCommand runs on the main thread right away. Queued
		// intents run one at a time, so handling it in onHandleIntent would be too late.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Never reset to false, so it stays set for the rest of this service instance.
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to the given file and broadcasts either
	 * BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		boolean fileSaved = false;
		if (playlist != null
				&& fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader != null)
			{
				try
				{
					this.playlistLoader.save(this, fileName);
					fileSaved = true;
					this.setStatus(PlaylistStatus.SAVED);
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast(newIntent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Returns with no broadcast and leaves the status at SAVING.
				return;
			}
		}
		// Reached both on invalid input and on an IOException.
		if (!fileSaved)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;

		final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", this.status.name());
				// commit writes synchronously, so getStatus in another component reads the new
				// value at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with the error, so receivers can tell which action failed.
		newIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null)
		{
			newIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast Intent: ERROR - Previous action failed!
		this.broadcastManager.sendBroadcast(newIntent);
	}

	private final static String ACTION_CANCEL =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.action.CANCEL";
	/**
	 * Actions this IntentService can perform.
	 */
	private final static String ACTION_LOAD =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.action.SAVE";

	/** Implement a handling mechanism for any of the following broadcast Intents */
	public static final String BROADCAST_ERROR =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** If intent is for filename, get it using the following key */
	private final static String EXTRA_FILENAME =
			"com.dalvodex.platnum2.PlaylistManager.extra.FILENAME";
	/** If intent is for playlist id, get it using the following key */
	public final static String EXTRA_PLAYLIST_ID =
			"com.dalvodex.platnum2.PlaylistManager.extra.PLAYLIST_ID";
	/** If intent is for status, get the status using the following key */
	public final static String EXTRA_STATUS =
			"com.dalvodex.platnum2.PlaylistManager.extra.STATUS";

	/** If intent is for loading playlist, this is max age in milliseconds to load - if file is older do not load it **/
	private final static String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvodex.platnum2.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** If action is expand, set this flag to save the playlist after expanding (boolean valued) **/
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvodex.platnum2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** If action is expand, pass the files resource id with this key (integer valued) **/
	private final static String EXTRA_FILES_RES_ID =
					"com.dalvodex.platnum2.PlaylistManager.extra.FILES_RES_ID";

	/** If action is expand, also set title resource id, pass it in with this key (integer valued) **/
	private final static String EXTRA_TITLES_RES_ID =
			"com.dalvodex.platnum2.PlaylistManager.extra.TITLES_RES_ID";

	/** If action is expand, also set description resource id, pass it in with this key (integer valued) **/
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvodex.platnum2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** If action is expand, also set track types resource id, pass it in with this key (integer valued) **/
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvodex.platnum2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
