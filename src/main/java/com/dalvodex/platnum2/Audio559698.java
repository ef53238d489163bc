package com.dalvodex.platnum2;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Serves as the click listener for every control-bar button and as the playlist adapter's
 * item-click and context-menu listener. Context menu items carry the track index as their item id
 * and the action as their group id, and onContextItemSelected decodes that pair.
 */
public class Audio559698 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * File name handed to the playlist manager by loadPlaylist, expandPlaylist, savePlaylist and
     * the pending load intent in the download-and-play menu action. Every one of these paths names
     * the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio559698_playlist.json";
    /**
     * Path given to the playlist builder both when expanding through the manager and when building
     * directly in onCreate. Both builds therefore carry the same path.
     */
    private static final String PLAYLIST_ID = "Audio559698/playlist_1001857_702461_559698";

    /**
     * Value for track info sections that have nothing to show. updateTrackInfoLayout hides any
     * section whose text is empty, so assigning this hides the section together with its heading
     * and line.
     */
    private static final String NO_VALUE = "";
    /**
     * Joins the parts of the track info title and the listener statistics into multi-line text in
     * fillTrackInfo.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");
    /**
     * Shown in the time labels when the service reports STOPPED as the position or -1 as the
     * duration, and whenever the player UI is reset.
     */
    private static final String TIME_ZERO = "0:00";

    /**
     * These three codes serve twice: as the request code for the runtime storage permission, and
     * as the value kept in permissionRequestCode. onRequestPermissionsResult and
     * startSaveWithPermission map each one back to its RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume or
     * abandon the pending ringtone save.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Position value the progress code treats as "no position". It shows 0:00 in place of a
     * formatted time.
     */
    private static final int STOPPED = -1;

    /**
     * Managed dialog ids. Showing the wait dialog makes onPrepareDialog start a lookup, and the
     * lookup's result swaps the wait dialog for DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;

    // one day
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    private static boolean sEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity. isParentReachable
     * asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

    /**
     * Last toolbar swatch color other than -1. onToolbarSwatchReady paints the music control bar
     * background with it.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title view. It is saved and restored with instance state, and
     * refreshPlayerUi and the receivers compare it with the no_track string before overwriting it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder on connect and cleared only in onDestroy. Almost
     * every caller checks it for null first, because broadcasts and clicks can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    /**
     * Set when cacheConnection connects. While it is null, the cache menu actions fall back to
     * start intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. The update methods and
     * onSaveInstanceState read their child views through it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it, onCreate
     * restores it, updateTrackInfoLayout reapplies it, and resetTrackInfoState sets it back to 0
     * for each finished lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and written to instance state, so a
     * recreated activity can redraw the info dialog without running the lookup again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. onPrepareDialog reads it when the wait dialog opens,
     * and a non-null restored value makes onCreate treat the dialog as being restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task. It is cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL compared against in differsFromLastHtml and kept across recreation under the
     * "LastBad7Html" key. Declared volatile so a write made on one thread is visible to reads on
     * others.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays call for the playlist manager to expand the playlist. It gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, updatePlaylistView and onServiceConnected play track 0 once both the playlist and
     * the service exist, then clear it. onCreate starts it as false.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, whose expanded action view serves as the progress
     * indicator. It is null before the menu exists and when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and the flag survives recreation through instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. It gates the dialog's refill and relayout
     * and picks the max age used by the first playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be swapped for the service's own instance when both describe
     * the same playlist, so the adapter and the service then share one object.
     */
    private Playlist playlist;
    private AudioCacheController activeLoader;

    /**
     * The control views below are looked up lazily on first use. onStop nulls seekBar and
     * trackTitleView so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it. It names the app in the share text fallback.
     */
    int appNameId = -1;

    /**
     * -1 means no save is pending. Both values travel through the rationale dialog, the
     * write-settings screen and the permission result, and each outcome resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text on screen instead of queuing behind the
     * previous one.
     */
    private Toast toast = null;

    /**
     * Starting values for both colors until applyControlColors works them out from the theme or
     * the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindPending stops onStart from binding a second time while a bind is still in flight. onStop
     * clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Current phase of the blink cycle. The blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the thread that constructed the
     * activity. Lookup callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed once the
     * service and playlist are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service. A null result is tolerated because every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Runs first so the seek bar, times and buttons reflect the service's state before the
            // playlists are reconciled.
            refreshPlayerUi();

            // After a reconnect, paused playback of this playlist resumes the blinking time label
            // that shows the paused state.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's instance, so the current index and player state match what
                // is actually playing. The adapter is repointed to that same object.
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist != null && tempPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(tempPlaylist))
                    {
                        playlist = tempPlaylist;
                        audioService.startPosition = 0;
                        // isCacheEnabled returns false, so auto-resume ends up switched off on
                        // every path through here.
                        audioService.setAutoResume(isCacheEnabled());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(tempPlaylist);
                    }
                } else
                {
                    // The service has no playlist or an empty one, so it is given the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }

                // A pending auto-play index takes precedence over play-first, and both are cleared
                // so each runs once. With autoPlayTrack 3 and playFirstPending true, only track 3
                // plays.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Indicators are redrawn from the saved modes, which may have been set on another
            // visit.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so the
            // null checks elsewhere do not cover a disconnected service.
            audioServiceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Points the cache service at the shared cache file, then merges this activity's own
            // cache file into it. The order matters: the merge targets the file just selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio559698_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Drops the cache loader along with the connection flag.
            cacheConnected = false;
            activeLoader = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until the time label has been looked up. Each tick shows or hides the
            // label depending on blinkOn, then flips blinkOn for the next tick.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
        // itself once playback pauses or stops.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // The STOPPED value is still written to the seek bar, while the label falls
                    // back to 0:00.
                    if (pos != STOPPED)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TIME_ZERO);
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                    return;
                }
            }
        }
    };

    private String getShareText(AudioItem item)
    {
        // Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for
        // items with a link. With title "Song", no artist, album "LP" and year "1999" the text is
        // "Song (LP, 1999)"; with only year "1999" it is "Song (1999)". An item without a title
        // shares just its URI.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum)
                    {
                        if (hasYear) details = details + year;
                    } else
                    {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so the space before the URI is always
                // added.
                text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // The listening_to wrapper is applied only to non-empty text. An empty result lets callers
        // substitute the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void startSaveWithPermission(int permissionRequestCode, int trackIndex)
    {
        // Stores the request first, because the permission answer arrives later in
        // onRequestPermissionsResult, which needs the track index.
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the confirm dialog explains first. OK requests
            // the permission; Cancel, any other button or backing out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio559698.this,
                                            new String[]{WRITE_EXTERNAL_STORAGE}, Audio559698.this.permissionRequestCode);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    Audio559698.this.permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio559698.this.permissionRequestCode = -1;
                            Audio559698.this.pendingTrackIndex = -1;
                        }
                    }
                );
            } else
            {
                // No rationale is needed, so the system prompt is shown directly and its answer
                // goes to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else
        {
            // The permission is already granted, so the save runs at once. A code outside the
            // three save codes runs nothing, and the pending state is still cleared.
            switch (permissionRequestCode)
            {
                case PERMISSION_REQUEST_SAVE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;


                case PERMISSION_REQUEST_SAVE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;


                case PERMISSION_REQUEST_SAVE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the playlist manager service to load the saved playlist file no older than the
        // given age. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.dalvodex.platnum2.Audio559698.PlaylistManager.action.LOAD", null, this,
                Audio559698_PlaylistManager.class);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackResult result)
    {
        String shoutcast;
        // A non-null result that is not the TrackResult.empty() instance counts as real metadata.
        // The check compares references.
        if (result != null && result != TrackResult.empty())
        {
            // Appends the stream's song title after a blank line. Item "Radio" with song "Tune"
            // becomes "Radio", a blank line, then "Tune".
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + LINE_SEP + LINE_SEP + result.getSongTitle() :
                        item.title;

            // A non-zero status selects the online text, zero selects offline. The listener, peak,
            // max and bitrate lines follow, one per line.
            int st = result.status != 0 ?
                    R.string.metadata_status_online :
                        R.string.metadata_status_offline;
            shoutcast = getString(st) + LINE_SEP +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + LINE_SEP +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + LINE_SEP +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + LINE_SEP +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = NO_VALUE;
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so the info dialog hides those sections.
        // Only the title, the stream statistics and the item's description can show.
        trackInfoArtist = NO_VALUE;
        trackInfoAlbum = NO_VALUE;
        trackInfoYear = NO_VALUE;
        trackInfoDescription = item.description;
    }

    /**
     * Runs from the live lookup's load callback. The task fields are cleared at once, but the
     * dialog swap is posted to the handler, which was created on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        resetTrackInfoState();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed wait dialog rather than just hiding it, so
                    // the next showDialog builds it anew and onPrepareDialog starts a fresh
                    // lookup.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(item, result);
                    // Set before showDialog, because onPrepareDialog fills and lays out the info
                    // views only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup and its item, and starts the info dialog scrolled to the top.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current icon
        // with the active color, and any other value is shown as inactive.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is applied to the local playlist, then to the service's playlist, then to the
        // indicator, the preferences and an optional toast.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Shuffles the service's playlist only when its order does not already match the local
            // one, so two lists that already agree are not reshuffled into different orders.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF uses the plain repeat icon as inactive, ONE_TRACK uses the repeat-one icon as
        // active, and ALL_TRACKS uses the plain icon as active. Any other value is drawn inactive.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service and the local playlist are each updated only if present. The preference is
        // written regardless, so the mode persists even with neither one available.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons. Callers tell OK from Cancel by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is offered only when playing and the service's playlist is this screen's playlist.
        // In every other case play shows, and exactly one of the two buttons is visible.
        boolean showPause = playing && isServicePlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false, so every setAutoResume(isCacheEnabled()) call passes false.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    private boolean cacheFileExists(String fileName)
    {
        // False when the cache service is not connected or the name is null or empty. Otherwise it
        // checks on disk the path the cache service reports for the name. It is called from the
        // background cache task.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private boolean differsFromLastHtml(String url)
    {
        // A null URL yields false, so a live stream without a URI shows the fallback without a
        // lookup. A null lastHtml makes any non-null URL count as different.
        return url != null && !url.equals(lastHtml);
    }

    private void requestWriteSettings(int permissionRequestCode, int trackIndex)
    {
        // Stores the pending save before showing the dialog. onActivityResult resumes it through
        // startSaveWithPermission once the user returns from the settings screen.
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            // Opens the system screen that lets the user allow this package, named
                            // in the data URI, to modify system settings. The result returns under
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvodex.platnum2"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            Audio559698.this.permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio559698.this.permissionRequestCode = -1;
                    Audio559698.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    // hands the given playlist to the service, keeping the service's current track if it is in the list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. With no playlist in the service,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service's playlist does not match the local one, the new playlist goes
                // to the service only if it is the same playlist as the service's. The service's
                // current track is then located in it.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is trusted only if it points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by URI, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state, so screens reading playlist.playerState see
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and then only retargeted.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyControlColors(int color)
    {
        // -1 means work the color out from the toolbar theme's primary text color. If the theme
        // attribute resolves to 0, activeColor keeps whatever value it already had.
        if (color == -1)
        {
            int theme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeHelper.getPrimaryTextColor(ThemeHelper.getThemeAttributes(this, theme));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }

        // The inactive color is the theme's secondary text color derived from the active color.
        // Without a toolbar theme it equals the active color.
        inactiveColor = activeColor;
        int theme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getThemeAttributes(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here. updateModeIndicators later switches the active
        // ones.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void setRingtone(int trackIndex, int type)
    {
        // Checks run in this order, each with its own long toast on failure: external storage
        // mounted, playlist present, valid index, not a live stream, and telephony when the type
        // is ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                } else
                {
                    item = null;
                }

                if (item != null)
                {
                    // Live streams cannot be saved as a sound, so the request stops here with a
                    // message naming the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Setting a ringtone makes no sense on a device without phone support, so that
                    // type alone is refused there.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's audio folder and the
                    // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvodex.platnum2.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvodex.platnum2.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.dalvodex.platnum2.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int index)
    {
        // The playlist's current index moves even when nothing ends up playing.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter returns an item at the index and the service is
        // present. The service gets the playlist first, then a play intent carrying the index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi replace the status text with
            // the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI later. Otherwise the UI is refreshed at once.
            if (!audioServiceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to display names and throws for any other value.
        // Every caller in this class passes one of the three.
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setStatusText(String text)
    {
        // Stores the text even when the view cannot be found, so comparisons and the saved
        // instance state still see it.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Builds an empty playlist carrying the path, the saved modes and this class as owner, and
        // makes it the manager's current playlist. The manager is then asked to expand it from the
        // four resource arrays and save the result.
        Intent intent = new Intent("com.dalvodex.platnum2.Audio559698.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio559698_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio559698_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559698_track_files);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559698_track_titles);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559698_track_descriptions);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559698_track_types);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver.
        startRefreshProgress();
    }

    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Creates the adapter on first use and afterwards only repoints it, keeping the same
        // adapter instance for the whole session.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559698));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls back to the first fully visible row recorded by saveListState, defaulting to
            // 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play starts the requested track only when the service is stopped, or paused on
            // a different playlist, so paused playback of this list is not restarted. The request
            // is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or else paused together with
                // a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!playFirstPending)
                {
                    // Returns before the flag reset at the end; playFirstPending is already false
                    // on this path.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private SharedPreferences getModePreferences()
    {
        // Modes are kept in a named preferences file rather than getPreferences, so they are not
        // tied to this activity class.
        return getSharedPreferences("com.dalvodex.platnum2.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null)
        {
            // The stored name is parsed with valueOf, which throws if it is not a RepeatMode
            // constant. OFF is the default when nothing is stored.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else
        {
            mode = null;
        }

        // The playlist, then the service, then OFF serve as fallbacks only when no preferences
        // object is available.
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null)
        {
            // Parsed the same way as the repeat mode, with SEQUENTIAL as the default and the same
            // fallback chain.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else
        {
            mode = null;
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for instance with an empty list, and it is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    // The player state and current track are stored only when a playlist exists.
                    // The list position is stored either way.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        // True only when the service's playlist is the same playlist as this screen's. Most
        // control and broadcast handling is gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 modifying system settings needs an explicit grant. Earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a device reporting
        // PHONE_TYPE_NONE is treated as lacking it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress()
    {
        boolean pending;
        // Expands the refresh action view to show progress. Without the menu item yet, it records
        // the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetProgress()
    {
        // Puts the seek bar and the current-time label back to zero.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime(TIME_ZERO);
    }

    private void stopRefreshProgress()
    {
        // Collapses the progress action and drops any request still waiting for the menu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void refreshPlayerUi()
    {
        // Looked up again on every call. If the seek bar is absent, nothing else here runs,
        // including the button and status updates.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Active state: the service is playing or holding this screen's playlist.
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The status is overwritten only when no title view is cached, no status is
                    // set, or it reads no_track, so an error message shown earlier is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time;
                    if (pos != STOPPED)
                    {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else
                    {
                        seekBar.setProgress(0);
                        time = TIME_ZERO;
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : TIME_ZERO);

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags count. They seek the service while it holds this
                        // playlist, and the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Inactive state: controls reset, status set to no_track, blinking stopped, and rows
            // redrawn so the list no longer marks a playing track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime(TIME_ZERO);
            setTotalTime(TIME_ZERO);
            setStatusText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvodex.platnum2.Audio559698.PlaylistManager.action.SAVE", null, this,
                Audio559698_PlaylistManager.class);
        intent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist to save from its static current-playlist slot, so that
        // slot is set before the save intent starts.
        Audio559698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            // The label is made visible afterwards because the blinker may have stopped during a
            // hidden phase.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as no adapter position, is ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // the item id carries the track index. Ringtone is offered only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio559698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker under the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted permission resumes the stored save, which
        // may still ask for storage permission. A refusal drops the pending save.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    startSaveWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result is passed on to the superclass, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the playlist to the service and asks it to play the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // they just move the local cursor and redraw the rows, without starting playback.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast for
                // each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 means the item carries no track index and belongs to some other menu, so the
        // superclass handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Set before showDialog because onPrepareDialog reads gettingTrackInfo to
                    // start the lookup. The method returns true even when no playlist or item
                    // exists.
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Ringtone, notification and alarm all take the same route: write-settings
                    // access first, then storage permission, then setRingtone.
                    if (canWriteSettings())
                    {
                        startSaveWithPermission(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSaveWithPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_REQUEST_SAVE_NOTIFICATION, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSaveWithPermission(PERMISSION_REQUEST_SAVE_ALARM, itemId);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_REQUEST_SAVE_ALARM, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = getShareText(audioItem);
                            // An empty share text falls back to "listening to" the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getAppName(this, appNameId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // request code is part of a PendingIntent's identity, so one download's
                        // intent does not overwrite another's.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent names the track index, playlist id, manager prefix and
                        // title, plus a pending load intent, so the service can reload the
                        // playlist itself when the download finishes.
                        Intent playIntent = new Intent("com.dalvodex.platnum2.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio559698_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dalvodex.platnum2.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio559698_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // A connected cache service is called directly. Otherwise the same
                            // download is requested through a start intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, service);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.dalvodex.platnum2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // No PendingIntent could be created, so the user is told the audio service
                        // cannot start, and the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads without autoplay, directly or through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dalvodex.platnum2.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service. There is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the menu's track is the current track of the
                // service's playlist. For any other track the menu item does nothing and still
                // returns true.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the playing track, restarting seeks to 0 and clears its saved cache
                    // progress. For other tracks only the saved progress is cleared, which needs
                    // the cache service. The rows are redrawn when anything changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dalvodex.platnum2.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group reached through break lands here, so a disabled or failed action is still
        // reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559698_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            // onToolbarSwatchReady looks up that id later.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppColors.resolveAppNameRes(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // The dialog is treated as being restored if it was showing or a lookup was pending
            // when state was saved.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Only the auto-play extra is kept from the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false, so in this class auto-play comes only from the AutoPlayTrack extra.
        playFirstPending = false;

        if (!Audio559698_PlaylistManager.isLoading(this))
        {
            // With no load already running, an expandable playlist is loaded through the manager,
            // while a fixed one is built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559698_track_types,
                    R.array.Audio559698_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // While the info dialog is showing or being restored, the load is given a max age
                // of 0 in place of PLAYLIST_MAX_AGE.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE : 0L);
            } else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistExpander tracksBuilder = builder.loadTracks(this, R.array.Audio559698_track_files,
                        R.array.Audio559698_track_titles,
                        R.array.Audio559698_track_descriptions,
                        R.array.Audio559698_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            // A load is already running, so only the flags are set, and only on a fresh start
            // because recreation restored them. The manager's broadcast delivers the playlist.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio559698_track_types,
                        R.array.Audio559698_track_files);
            }
            if (Audio559698_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismissing the info dialog by OK or by cancel both clear the flag, so it
                        // is not restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait dialog interrupts the lookup and drops the pending
                        // item. It does this only if a task is still registered.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its own icon. Otherwise it is removed
        // from the menu.
        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request that arrived
        // before the menu existed is replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup so it does not post into a destroyed activity, and drops the
        // service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before refreshing, so updatePlaylistView can restore
                // it once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist. Without one they fall through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // With a loaded track, the share text is the service's now-playing text, unless it
                // reads no_track, followed by the track's URI when it has a link. Otherwise it is
                // the local current item's share text.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasLink())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items set the mode but report not handled, so the superclass also
                // receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Persists the list position, player state and current track each time the screen leaves
        // the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Writes the track info fields into the info dialog's view. An empty title shows "no title".
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (artistText != null)
            {
                artistText.setText(trackInfoArtist);
            }
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (albumText != null)
            {
                albumText.setText(trackInfoAlbum);
            }
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (yearText != null)
            {
                yearText.setText(trackInfoYear);
            }
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null)
            {
                shoutcastText.setText(trackInfoShoutcast);
            }
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (descriptionText != null)
            {
                descriptionText.setText(trackInfoDescription);
            }
        }
    }

    /**
     * Only while showingTrackInfo is set: a section whose value is empty or null is hidden with its
     * heading and line, and the restored scroll offset is applied.
     */
    void updateTrackInfoLayout()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll restore is scheduled only when the description section is shown,
                    // and it is posted so it runs after the visibility changes have been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled and relaid out only while it is flagged as showing.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                updateTrackInfoViews();
                updateTrackInfoLayout();
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT)
        {
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                // A lookup that finds no info shows the fallback, one that fails shows the error toast.
                Runnable fallback = new AudioTrackScreenFallbackTask(this, item);
                Runnable error = new AudioTrackScreenErrorTask(this);
                // Live streams are queried with LiveMetadataTask only if the URL differs from
                // lastHtml. Otherwise the fallback is shown without a network call.
                if (item.type.isLiveStream())
                {
                    if (differsFromLastHtml(item.uri))
                    {
                        // The live lookup is handed the stream URL. Its result reaches the
                        // activity through AudioTrackScreenLoadCallback.
                        gettingTrackInfo = item;
                        LiveMetadataTask task = new LiveMetadataTask(new AudioTrackScreenLoadCallback(this, item),
                                fallback, error);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    handler.post(fallback);
                    return;
                }

                gettingTrackInfo = item;
                TrackInfoListener listener = new AudioTrackScreenInfoCallback(this, item);

                // Asset tracks are read from the APK. With a non-empty audio folder the path is
                // folder plus "/" plus the URI, so folder "audio" and URI "a.mp3" give
                // "audio/a.mp3".
                if (item.isAsset())
                {
                    AssetLoader task = new AssetLoader(listener, fallback, error);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // fallback is posted, so the wait dialog is still replaced.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(fallback);
                        }
                        return;
                    }
                }

                // Tracks that are neither live streams nor assets are read from their URI by
                // StreamInfoLoader.
                StreamInfoLoader task = new StreamInfoLoader(listener, fallback, error);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the wait dialog is removed on a later pass of the handler
            // rather than during its own preparation.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Checks the shuffle submenu item matching the saved mode.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default check, so any unmatched mode shows repeat as off.
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SAVE_RINGTONE:
                // A grant performs the stored save. A denial does nothing further, and the pending
                // state is cleared in both cases.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SAVE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, a manager status of EXPANDED triggers a new expansion and
        // SAVED triggers a reload. Other statuses leave the playlist alone.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio559698_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // known value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind exists or is in flight. Playback stays in the
        // service between visits.
        if (!audioServiceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.dalvodex.platnum2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and dropped in onStop. All three
        // listen on the local broadcast manager only.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvodex.platnum2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date even before the bind completes, showing the inactive
        // state until the service connects.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio559698_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only a completed bind, and resets bindPending so the next onStart binds again.
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the refresh progress
        // is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the control bar background alone. The text color is always
        // forwarded, and -1 there again means colors taken from the theme.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvodex.platnum2.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvodex.platnum2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean syncService = true;

            if ("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The loaded playlist is pushed to the service only when a service exists and has
                // either no playlist or the same playlist, so a service playing another list is
                // left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    syncService = false;
                }

                // The saved modes are applied on top of the loaded playlist, overriding whatever
                // modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio559698_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so it is built afresh by expansion.
                expandPlaylist();
                return;
            }

            if ("com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except the playlist is not saved here and the refresh
                // progress ends.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio559698_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }

            // Only the ERROR action reaches this block. An ERROR_EXPANDING status ends the refresh
            // progress, and the other statuses change nothing.
            if (!"com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvodex.platnum2.Audio559698.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalvodex.platnum2.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so this screen only reflects
            // playback of its own list.
            if (!isServicePlayingPlaylist())
            {
                return;
            }

            if ("com.dalvodex.platnum2.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalvodex.platnum2.extra.STATE");
                intent.getIntExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows pause and a zeroed position. Stopped resets progress and
                    // blanks the status. Playing refreshes everything. Paused shows play and
                    // starts blinking.
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(TIME_ZERO);
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the status is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvodex.platnum2.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvodex.platnum2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                return;
            }

            if ("com.dalvodex.platnum2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalvodex.platnum2.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the status already shows something other than no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }

            // TRACK_CHANGED matches none of the branches and leaves the UI as it is. An ERROR with
            // a message shows it as the status.
            if (!"com.dalvodex.platnum2.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvodex.platnum2.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalvodex.platnum2.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // brings the cache state of each playlist track in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through it without a null check.
         */
        Audio559698 audio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && audio.audioCacheService != null)
            {
                // Storage and download availability are read once per run and applied to every
                // track.
                boolean storageAvailable = CacheEnvironment.isStorageAvailable();
                boolean downloadAllowed = CacheEnvironment.isDownloadAllowed();
                if (audio.audioService != null)
                {
                    // When the service is not playing this playlist, the current item is the empty
                    // item, so no track matches as current.
                    boolean servicePlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem current = servicePlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (audio.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                                // A track marked cached whose file is gone, or whose storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && audio.cacheFileExists(cacheItem.fileName)))
                                    {
                                        audio.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && audio.cacheFileExists(cacheItem.fileName))
                                    {
                                        audio.audioCacheService.setComplete(url, true);
                                    } else
                                    {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed. A
                                // track still marked playing or streaming that is no longer the
                                // service's current track is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        audio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrent))
                                {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // skips the track.
                            if (servicePlaying && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        service = audio.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = audio.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!audio.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = audio.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service, only cached files are reconciled with the disk,
                    // and no playing or queued states are touched.
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (audio.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && audio.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audio.audioCacheService.setComplete(url, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && audio.cacheFileExists(cacheItem.fileName))
                                    {
                                        audio.audioCacheService.setComplete(url, true);
                                    } else
                                    {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after the cache state of a tracked item was
                                // changed. Unchanged items left earlier through continue.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null)
            {
                AudioCacheService service = audio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the run was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && changed && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
