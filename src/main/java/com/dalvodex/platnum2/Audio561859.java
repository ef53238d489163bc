/*
 * Runs a music-player screen. It lists a Playlist in a RecyclerView, binds to AudioService to play
 * it, and mirrors the service's state in a control bar with play, pause, previous, next, shuffle,
 * repeat and a seek bar. The playlist is either built straight from resource arrays or, when
 * expandable, loaded and expanded by Audio561859_PlaylistManager, which hands results back through
 * its shared static playlist slot and local broadcasts caught by PlaylistManagerReceiver. onStart
 * binds the service and registers three local receivers, and onStop undoes all of it, so the UI
 * code checks audioService for null and uses isPlayingThisPlaylist to ignore a service playing
 * another list. A track's context menu can set it as a ringtone, notification or alarm sound after
 * a write-settings then storage-permission chain, share it, or open a track-info dialog filled by
 * background loaders, while CacheSyncTask reconciles AudioCacheService records with files on
 * storage.
 */
package com.dalvodex.platnum2;

import android.Manifest;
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

/**
 * Listens for clicks on its own control buttons, and for row clicks and context-menu creation from
 * PlaylistAdapter. refreshPlaylistView passes this activity as each of the adapter's first three
 * constructor arguments, so all list callbacks land here.
 */
public class Audio561859 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy showDialog mechanism. onCreateDialog builds each dialog and
     * onPrepareDialog refreshes it. For the progress dialog, preparing it is also what starts the
     * background info loader.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three sound kinds double as runtime-permission request codes. checkStoragePermission
     * passes the kind as the request code, and onRequestPermissionsResult switches on it to know
     * which RingtoneManager type to apply.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened through startActivityForResult. It
     * is kept apart from 1 to 3 so onActivityResult can recognise the return.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. Each added item uses the track index as its item id, so
     * onContextItemSelected picks the action by group and the row by item id. These values share
     * numbers with the request codes above but are a separate namespace.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_ADD_TO_QUEUE = 11;
    private static final int MENU_GROUP_CACHE_ITEM = 12;
    private static final int MENU_GROUP_DELETE_CACHED_ITEM = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_PLAY_CACHED_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_REWIND_ITEM = 18;
    private static final int MENU_GROUP_DELETE_ITEM = 19;

    /**
     * Resource id of the app name, -1 until onCreate resolves it. The share actions use it for the
     * fallback text when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, not on unbind. A
     * non-null value therefore does not mean the service is currently bound; serviceBound tracks
     * that.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected fires. It decides
     * whether onStop calls unbindService and whether playTrackAt must bind again.
     */
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records, cancelled and dropped in onStop so it does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean flag = true;
    /**
     * One instance shared by every instance of this activity, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();
    /**
     * The sound kind (1 to 3) and track index waiting on a permission step, or -1 when nothing is
     * pending. They carry the request across the settings screen and the permission dialog, and
     * every exit path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. renderInfoText,
     * updateTrackInfoButtons and onSaveInstanceState read it, and each checks it for null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored in onCreate, reset to 0 by resetTrackInfo, and reapplied after layout in
     * updateTrackInfoButtons.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, non-null while the progress dialog's loader is running.
     * It is saved as a Parcelable so a recreated activity can show the progress dialog again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info loader, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewHtml. A live stream whose uri equals this value skips the metadata
     * fetch and goes straight to the fallback task. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Switches that decide which entries onCreateTrackMenu adds, rechecked in
     * onContextItemSelected before acting. All start true and no code here changes them.
     */
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may replace what is shown.
     */
    private String statusText;

    /**
     * Visibility the next blink tick will apply to the current-time text; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * True while a bindService call is in flight, so onStart does not bind twice. onStop resets it
     * together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * When true, the first service connection or playlist refresh plays track 0. onCreate sets it
     * to false, so only autoPlayTrack can trigger autoplay here.
     */
    private boolean autoPlayPending;
    private final Handler handler = new Handler();
    /**
     * needRefreshAction keeps the refresh menu item in the options menu. progressRunning records
     * that the refresh spinner should start once the menu exists. Both are saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean progressRunning;
    /**
     * The refresh menu item, or null before the menu is created or when the refresh action was
     * removed. showRefreshButton and hideRefreshButton expand or collapse its action view.
     */
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController serviceHolder;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast; its text is replaced before each show.
     */
    private Toast toast = null;

    /**
     * ARGB tints used until applyToolbarTheme, called at the end of onCreate, replaces them.
     * themeColor marks active controls and iconTint marks inactive shuffle and repeat indicators.
     */
    private int themeColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * Track to start playing, from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it once and resets it to -1.
     */
    int autoPlayTrack = -1;

    /**
     * Background colour of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Selects the track and asks the service to play it from the start. The item comes from the
     * adapter, so with no adapter or an out-of-range row nothing is sent, although the playlist's
     * current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // The service is handed this activity's playlist with start position 0 and auto-resume
            // off, so the chosen track starts fresh rather than resuming a saved position.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The action string comes from the service itself, and TRACK_INDEX names the row.
            // startService delivers the command even if the binding is gone.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropping the cached view forces the next setTrackTitle to look it up again.
            trackTitleView = null;

            // audioService is non-null here, so this branch runs only after onStop or
            // onServiceDisconnected cleared serviceBound while the reference remained.
            // onServiceConnected then refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Stores the text as statusText even when the view cannot be found, so later comparisons with
     * no_track still see it. The view is looked up lazily and cached until onStop or playTrackAt
     * clears it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazily finds and caches the current-time label and sets its text. It does nothing if the
     * layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller reports playing and
     * the service is on this playlist, so a service playing another list leaves the play button
     * visible here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible to signal a paused
     * track. Paused states start it; stopBlink ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and forces the label visible so it is not left hidden mid-blink. It does
     * nothing until the label has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing. It stops by itself on pause or stop, and
     * refreshPlayerControls restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label shows 0:00 in that case.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only when a service reference exists and isSamePlaylist says it holds this screen's
     * list. Broadcast handling and control updates use it to ignore playback of another list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list scroll position and player state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.dalvodex.platnum2.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(value);
        }
        // Reached only when the preferences object is null. The playlist's mode is then preferred,
        // then the service's, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and persists it
     * with commit, which writes synchronously. The toast shows only for a non-empty message; for
     * example, a repeat-indicator click on OFF stores ONE_TRACK and shows repeating_current_song.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL; as with repeat, valueOf throws on an
     * unknown stored name, and the fallbacks apply only when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the local and the service playlist, refreshes the icon, persists it
     * and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String showToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            // Choosing SHUFFLE reshuffles the local list every time, even when it was already
            // shuffled.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports a different order. A Playlist object shared with the
                // service, as onServiceConnected can arrange, is therefore not shuffled a second
                // time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(value);
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

    /**
     * Active repeat modes use themeColor and OFF uses iconTint. ONE_TRACK is the only mode with
     * the repeat-one drawable, and any other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable in iconTint. SHUFFLE only retints the current
     * drawable with themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text. Reusing one Toast means each call replaces the text of the
     * previous message.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * Builds the sharing text for an item. For title Song, artist A and year 1999 with no album it
     * yields Song (A, 1999); with only an album it yields Song (Alb); with no details it yields
     * just Song.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items with a link get their uri appended after a space, for example Song (A)
                // followed by the uri.
                if (audioItem.hasLink()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. Empty text is returned as
        // is so callers can substitute the app-name fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Both buttons go to the same listener, which tells them apart by which. Dismissing with back
     * or outside touch goes to the cancel listener, so callers must reset pending state in both.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds the service and registers the broadcast receivers each time the screen becomes
     * visible. onStop undoes each step, and broadcastManager was set in onCreate, which runs
     * first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed and connects it; it does
            // not deliver this intent as a start command.
            Intent startIntent = new Intent("com.dalvodex.platnum2.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so a start and stop pair never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvodex.platnum2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvodex.platnum2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Puts the controls in a known state right away. Before the service connects this shows
        // the idle no-track state, and onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    /**
     * Turns AudioService broadcasts into control-bar updates: playback state, seek position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped entirely while the service is not playing this playlist, so
            // another screen's playback does not change this bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalvodex.platnum2.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvodex.platnum2.extra.STATE");
                intent.getIntExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing refreshes the whole bar, which also restarts the progress updater,
                    // shows the pause button and stops any pause blink.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped rewinds the bar to zero. The title is blanked unless it already
                    // reads no_track, so the idle message set by refreshPlayerControls survives.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming track's text at once and treats the track as
                    // playing, so the pause button appears before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so rows can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvodex.platnum2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvodex.platnum2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dalvodex.platnum2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dalvodex.platnum2.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            } else if ("com.dalvodex.platnum2.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.dalvodex.platnum2.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only the first grant result is checked because exactly one permission is requested.
     * pendingItemIndex supplies the row, and both pending fields are reset after the switch
     * whether the permission was granted, denied, or the code was unrelated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }


    /**
     * Only the write-settings return is handled. The result code is ignored and the permission is
     * queried again. If it is now granted the saved request continues to the storage step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        checkStoragePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and player state every time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running info loader and drops the service reference; only here is audioService
     * cleared.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists, the manager's saved status decides the next step: EXPANDED starts
     * a fresh expansion, and SAVED requests a load accepting data up to 86,400,000 ms (one day)
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio561859_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file, passing the
     * allowed age in milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent startIntent = new Intent("com.dalvodex.platnum2.Audio561859.PlaylistManager.action.LOAD", null, this, Audio561859_PlaylistManager.class);
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILENAME", "Audio561859_playlist.json");
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Undoes onStart in order: saves the playlist, cancels cache syncing, unbinds the service,
     * unregisters all three receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Audio561859_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBound guards unbindService, which would throw for a connection that is not bound.
        // bindPending is reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so refreshPlayerControls and setTrackTitle look them up
        // afresh after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * The playlist reaches the manager through setSharedPlaylist rather than as an intent extra,
     * so the shared slot must be set before the service is started.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.dalvodex.platnum2.Audio561859.PlaylistManager.action.SAVE", null, this, Audio561859_PlaylistManager.class);
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILENAME", "Audio561859_playlist.json");
        Audio561859_PlaylistManager.setSharedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track in
     * this activity's own preferences. refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, when no row is fully visible, is stored as 0.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared reachability helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Records the request and, if storage writing is not yet permitted, either explains why first
     * or asks directly. If already permitted, it sets the sound at once and clears the pending
     * fields.
     */
    private void checkStoragePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, the permission request is made
            // only after the user confirms the choice dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the kind from
                                        // pendingRingtoneType. That value becomes the request code
                                        // that onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio561859.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                    }
                                    break;
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The sound kind, 1 to 3, is used directly as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the kind is mapped straight to a RingtoneManager
            // type; any other value does nothing.
            switch (type) {
                case REQUEST_CODE_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Saves the request and asks the user to open the system write-settings screen. OK launches it
     * for a result under code 50, where onActivityResult resumes; cancel, back or any other button
     * drops the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package uri opens the settings page of this app only.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dalvodex.platnum2"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so this always returns true
     * there.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and, for ringtones only, that the device has
     * a phone radio. Each failure shows a long toast and stops.
     */
    private void setTrackAsSound(int audioIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(audioIndex)) {
            audioItem = playlist.getItem(audioIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is handed to SetRingtoneService with the item, the playlist's audio folder and
        // the ringtone type; its outcome comes back as RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvodex.platnum2.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dalvodex.platnum2.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.dalvodex.platnum2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to a display name for the error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Saves the info-dialog state, the refresh flags and the title text, and onCreate reads them
     * back. The pending item is written only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // progressRunning is saved under StartProgressWhenActionReady so the refresh spinner can
        // be restarted once the new options menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that an instance is being retained before returning the superclass's retained object
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the AudioService binding. On connect it aligns the service's playlist with this
     * screen's, handles autoplay and syncs the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null) {
                // A service already paused on this playlist restarts the time blink so the
                // reconnected screen shows the pause.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSamePlaylist matches, the screen
                // adopts the service's object so both share one index and order, and the adapter
                // is pointed at it. Otherwise the service is handed this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistChanged) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack takes precedence over autoPlayPending. Both are
                // cleared after use, so autoplay runs at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are read from preferences, not from the playlists, so they show the last saved
            // choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new CacheServiceConnection();

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat with switchFile and
     * then merges Audio561859_cache.dat through mergeCache, in that order.
     */
    final class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio561859_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the bound flag and serviceHolder; audioCacheService keeps its reference.
            serviceHolder = null;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks
     * whether the path the service reports for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. For example, if the service index is -1 and its current item has uri b.mp3 at row 2
     * of the new list, indexOf fails but indexOfUri finds 2, which becomes the new current index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list already matches this screen's list, index recovery is
                // skipped and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some unrelated playlist is left untouched: this returns
                    // before the new list is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in the new list, first as an equal
                    // item and then by uri; an invalid result leaves the new list's index
                    // unchanged.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows and saved state agree
                // with what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio561859_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Applies playlist-manager results. A load or expansion replaces the screen's playlist and
     * resyncs the service; a failed load triggers an expansion; an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service against
                // the old list; an idle service with no playlist also counts.
                boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle come from preferences so the loaded file cannot override the
                // user's saved choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist p = Audio561859_PlaylistManager.getSharedPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed after the service has the new list, and a blink
                    // restarts if it is paused on it.
                    refreshPlayerControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that fails, for example when the saved file is older than the requested
                // age, falls back to expanding from the resource arrays.
                startPlaylistExpand();
            } else if ("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist p = Audio561859_PlaylistManager.getSharedPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the shared slot held no playlist.
                hideRefreshButton();
            } else if ("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvodex.platnum2.Audio561859.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, so the title text shown on
                // screen is not changed.
                String statusText = intent.getStringExtra("com.dalvodex.platnum2.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Save and load
                    // errors are ignored; only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.platnum2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvodex.platnum2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, and
     * then restores the saved scroll row. It does nothing if the RecyclerView is not set up yet.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio561859);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row saved by savePlaybackPosition, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only when the service is stopped, or paused with a list that
        // isSamePlaylist does not match. In every case the request is cleared so it is not
        // retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !playlistChanged) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Handles toolbar actions. Items that set caught return true at once; the rest go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean caught = false;
        Intent startIntent = null;
        int id = item.getItemId();
        switch (id) {
            // Refresh saves the scroll position first and then restarts expansion, which shows the
            // spinner.
            case R.id.refresh: {
                savePlaybackPosition();
                startPlaylistExpand();

                getActivityTitleForAnalytics();
                caught = true;
            }
            break;
            // The shuffle entries do not set caught, so after changing the mode the item is also
            // offered to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries act only when a playlist exists; with none the item falls through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    caught = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    caught = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    caught = true;
                }
                break;
            // This entry shows the no_current_track toast whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                caught = true;
            }
            break;
            // Prefers the service's now-playing text when a track is loaded, skipping no_track,
            // and appends the item's uri after a space when it has a link. Otherwise it uses the
            // playlist's current item, and as a last resort listening_to with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                }
                startIntent = new Intent(Intent.ACTION_SEND);
                startIntent.setType("text/plain");
                startIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(startIntent);

                caught = true;
            }
            break;
            // Stop needs a service reference; without one the item is still reported as handled.
            case R.id.stop: {
                Intent stopIntent  = null;
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                caught = true;
            }
            break;
        }

        if (caught) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes. Any repeat value
     * other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the whole control bar from the service. With no service, or a service playing
     * another list, it shows a disabled idle state; otherwise it sets the range, position, times
     * and title and re-arms the seek listener.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state resets times to 0:00, shows no_track and stops any blink, then
            // redraws the list and returns.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int totalTime = audioService.getDuration();
                // The seek range is the service's duration, and positions use the same unit, so
                // progress and duration compare directly.
                seekBar.setMax(totalTime);
                // The title is replaced only when no view is cached, none was set, or it reads
                // no_track, so a live error or status text survives refreshes.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormat.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // Duration is read again for the label; -1 means unknown and shows 0:00.
                totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormat.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second progress updater while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Only user drags seek, and only for this playlist; programmatic setProgress
                    // calls arrive with the flag false and are ignored.
                    if (b && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(i);
                        }
                        setCurrentTimeText(TimeFormat.format(i));
                    }
                }
            });
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Inflates the options menu, pins share as an always-visible action when enabled, and keeps
     * the refresh entry only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeps a handle on the refresh item. A spinner requested before the menu existed is
            // started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressRunning so onCreateOptionsMenu starts the spinner later; when it does expand,
     * progressRunning ends false.
     */
    private void showRefreshButton() {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        progressRunning = start;
    }

    /**
     * Collapses the refresh action view if present and clears the deferred-start flag.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Starts an asynchronous expansion of this screen's playlist. A template playlist carrying the
     * path, source, saved modes and owner class goes in the manager's shared slot, and the track
     * resource arrays and file name go as extras.
     */
    private void startPlaylistExpand() {
        // The intent uses the application context.
        Intent startIntent = new Intent("com.dalvodex.platnum2.Audio561859.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio561859_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio561859/playlist_1001857_702461_561859";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shared slot must hold the template before the service starts, because the playlist
        // travels through it and not through the intent.
        Audio561859_PlaylistManager.setSharedPlaylist(expander.build());
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561859_track_files);
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561859_track_titles);
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561859_track_descriptions);
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561859_track_types);
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.FILENAME", "Audio561859_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not save.
        startIntent.putExtra("com.dalvodex.platnum2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        // The spinner runs until an expanded or expansion-error broadcast hides it.
        showRefreshButton();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop become service commands,
     * previous and next either command the service or just move the selection, and the indicators
     * cycle repeat and toggle shuffle.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        Intent startIntent = null;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes the service use this screen's list from the start, then plays
                // its current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // While this list is playing, previous is sent to the service; otherwise only the
            // local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next mirrors previous, moving manually when the service is on another list or idle.
            if (isPlayingThisPlaylist()) {
                startIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
            Playlist.RepeatMode prevMode = getRepeatMode();
            switch (prevMode) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-SEQUENTIAL value switches
            // back to SEQUENTIAL.
            Playlist.ShuffleMode prevMode = getShuffleMode();
            if (prevMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    /**
     * Negative indexes, which an adapter can report for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the track index as its item id and the action
     * as its group id. Rows outside the playlist get no entries.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || playlist.isValidIndex(trackIndex) == false) return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, matching the check in
        // setTrackAsSound.
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the chosen context action for the track whose index is the item id. An id of -1 goes to
     * the superclass, and any group not handled below goes there through the default case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Each sound kind first needs system write-settings permission and then
                    // storage permission. Without the first, requestWriteSettings is shown and
                    // onActivityResult continues the chain.
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, index);
                    }
                    return true;
                }
            }
            break;
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(REQUEST_CODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, index);
                    }
                    return true;
                }
            }
            break;
            case MENU_GROUP_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(REQUEST_CODE_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, index);
                    }
                    return true;
                }
            }
            break;
            // Shares the row's text, built as in the toolbar share but from this item, with the
            // app-name fallback when empty.
            case MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    AudioItem audioItem = null;
                    Intent startIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                            }
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                        return true;
                    }
                }
            }
            break;
            // Remembers the item and shows the progress dialog; preparing that dialog starts the
            // loader for this item.
            case MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            // Queues a download whose completion can start playback. The play intent names the
            // track, playlist id, manager prefix and title, and carries a second PendingIntent
            // that reloads the playlist file.
            case MENU_GROUP_ADD_TO_QUEUE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Android reuses a PendingIntent with equal intent and code, so
                            // distinct codes keep queued tracks separate.
                            int requestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dalvodex.platnum2.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvodex.platnum2.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio561859_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvodex.platnum2.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio561859_PlaylistManager.createLoadIntent(this, "Audio561859_playlist.json");
                            playIntent.putExtra("com.dalvodex.platnum2.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD start command with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent addIntent = new Intent("com.dalvodex.platnum2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addIntent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", audioItem.uri);
                                    addIntent.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY", true);
                                    addIntent.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(addIntent);
                                }
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live track without autoplay, through the bound service or
            // a DOWNLOAD start command.
            case MENU_GROUP_CACHE_ITEM:
                {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent addIntent = new Intent("com.dalvodex.platnum2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            addIntent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", audioItem.uri);
                            addIntent.putExtra("com.dalvodex.platnum2.extra.AUTOPLAY", false);
                            startService(addIntent);
                        }
                        return true;
                    }
                }
                }
                break;
            // Deleting a cached copy needs a bound cache service; the DELETE_ITEM group below
            // falls back to a start command.
            case MENU_GROUP_DELETE_CACHED_ITEM:
                {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                        return true;
                    }
                }
                }
                break;
            case MENU_GROUP_DELETE_ITEM:
                {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent addIntent = new Intent("com.dalvodex.platnum2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            addIntent.putExtra("com.dalvodex.platnum2.extra.FROM_URI", audioItem.uri);
                            startService(addIntent);
                        }
                        return true;
                    }
                }
                }
                break;
            // Pause and stop act only when the row is the service's current item in this same
            // playlist, and they reset the start position and auto-resume first.
            case MENU_GROUP_PAUSE_ITEM:
                {
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent  = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                }
                break;
            case MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Rewinding the current item seeks the service to 0 and clears its cached progress.
            // For any other row only the cached progress is cleared, which needs a bound cache
            // service.
            case MENU_GROUP_REWIND_ITEM:
                if (audioService != null && playlist != null) {
                    boolean stateChanged = false;
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        stateChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        stateChanged = true;
                    }
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Both play groups start the row from the beginning through playTrackAt.
            case MENU_GROUP_PLAY_ITEM:
            case MENU_GROUP_PLAY_CACHED_ITEM:
                playTrackAt(index);
                getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A swatch colour of -1 means none was found, leaving the control bar's background unchanged;
     * the text colour is passed on as is.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    /**
     * Derives the two control tints. themeColor is the toolbar title colour, or the primary text
     * colour of the toolbar theme when -1 is given. iconTint starts equal to it and is replaced by
     * the theme's secondary text colour when the theme attribute resolves.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeResId = ThemeHelper.resolveResourceId(Audio561859.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.getThemeAttributes(Audio561859.this, themeResId));
            }
        } else {
            themeColor = titleTextColor;
        }

        iconTint = themeColor;
        int themeResId = ThemeHelper.resolveResourceId(Audio561859.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconTint = ThemeHelper.getSecondaryTextColor(ThemeHelper.getThemeAttributes(Audio561859.this, themeResId), themeColor);
        }

        // Transport buttons and time and title text get themeColor, while shuffle and repeat get
        // iconTint; updateRepeatIcon and updateShuffleIcon later switch an active mode to
        // themeColor.
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Delayed ad loads also refresh the content ad in this screen's ad container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the screen: inflates the control bar, wires button listeners, prepares the list,
     * restores saved state, reads the autoplay request, then either builds the playlist or asks
     * the manager for it. Binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio561859_activity_title);

        // Inflates the control-bar stub. With setInflatedId(View.NO_ID) the inflated layout keeps
        // its own id, so later lookups of R.id.music_controls reach the inflated view.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            View mainView = playerControls.inflate();
            if (mainView == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip relayout when only row contents change, and the
        // layout manager is kept for saving the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppColors.resolveAppNameRes(this);
        }

        // Restores the info-dialog state, title and refresh flags saved in onSaveInstanceState. A
        // restored title is put on screen at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent initialIntent = getIntent();
        if (initialIntent != null) {
            // AutoPlayTrack selects a track to play once the service connects; -1 means none.
            autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
            initialIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (false);

        // When the manager is idle, an expandable playlist is requested from it, and a plain one
        // is built synchronously from the four resource arrays and shown at once.
        if (!Audio561859_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio561859_track_types, R.array.Audio561859_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The allowed file age is 0 while a track-info dialog is being restored, otherwise
                // 86,400,000 ms (one day).
                requestPlaylistLoad(showingTrackInfo || pendingInfoItem != null ? 0 : 1 * 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio561859/playlist_1001857_702461_561859";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.loadTracks(this, R.array.Audio561859_track_files, R.array.Audio561859_track_titles, R.array.Audio561859_track_descriptions, R.array.Audio561859_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made. Only a fresh launch
            // recomputes expandability, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio561859_track_types, R.array.Audio561859_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio561859_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the control tints come from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two dialogs on first show. The info dialog keeps its inflated view in
     * trackInfoView for later filling; closing it by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                    trackInfoView = LayoutInflater.from(Audio561859.this).inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(Audio561859.this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
            // The indeterminate progress dialog shown while info loads. Cancelling it cancels the
            // loader, and removeDialog discards the dialog so the next show creates it again and
            // reruns onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog dialog = new ProgressDialog(Audio561859.this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog's text fields from the trackInfo fields. An empty or null title shows
     * track_has_no_title, and the other fields are set as they are.
     */
    void renderInfoText() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
            }
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
            }
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (yearText != null) {
                yearText.setText(trackInfoYear);
            }
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
            }
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
            }
        }
    }

    /**
     * Shows each info section, meaning its heading, divider line and text, only when its text is
     * non-empty, and hides it otherwise. It acts only while the dialog is marked showing and
     * inflated.
     */
    void updateTrackInfoButtons() {
        if (showingTrackInfo && trackInfoView != null) {
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted Runnable so it runs after the
                    // ScrollView has laid out the description.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For the info dialog it refreshes the text while it is marked showing. For the progress
     * dialog it starts the right loader for pendingInfoItem, which finishes through showTrackInfo
     * or the fallback and error tasks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                renderInfoText();
                updateTrackInfoButtons();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingInfoItem;
            // Without a pending item there is nothing to load. Removal is posted so it happens
            // after the current show call returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            Runnable fallback = new Audio561859FallbackTask(this, item);
            Runnable error = new Audio561859ErrorTask(this);
            // A live stream's metadata is fetched only when its uri differs from lastBadHtml;
            // otherwise the fallback runs at once.
            if (item.type.isLiveStream()) {
                boolean hasNewHtml = isNewHtml(item.uri);
                if (hasNewHtml) {
                    pendingInfoItem = item;
                    LiveMetadataTask liveMetadataTask = new LiveMetadataTask(new Audio561859LoadCallback(this, item), fallback, error);
                    infoTask = liveMetadataTask;
                    liveMetadataTask.execute(new String[] { item.uri });
                } else {
                    handler.post(fallback);
                }
            } else {
                pendingInfoItem = item;
                TrackInfoListener callback = new Audio561859InfoCallback(this, item);
                // Asset tracks are read from the app's assets through a file descriptor, and other
                // tracks through StreamInfoLoader using the uri.
                if (item.isAsset()) {
                    AssetLoader assetLoader = new AssetLoader(callback, fallback, error);
                    infoTask = assetLoader;
                    try {
                        String audioName = item.uri;
                        String audioFolder = playlist.audioFolder;
                        // The asset path is the playlist's audio folder joined with the uri:
                        // folder audio and uri a.mp3 give audio/a.mp3, while a null or empty
                        // folder leaves a.mp3.
                        String fullAudioName = (audioFolder == null || "".equals(audioFolder)
                                ? audioName
                                : audioFolder + "/" + audioName);
                        AssetFileDescriptor afd = getAssets().openFd(fullAudioName);
                        assetLoader.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(fallback);
                        }
                    }
                } else {
                    StreamInfoLoader icecastLoader = new StreamInfoLoader(callback, fallback, error);
                    infoTask = icecastLoader;
                    icecastLoader.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * True for a non-null string different from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a loader's result. It clears the pending loader state, then on the handler
     * removes the progress dialog, fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String content;
                    // A null result, or the very TrackResult.empty() object compared by reference,
                    // shows only the item title and no stream status.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        content = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line, for
                        // example the item title, two line separators, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block lists online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, each on its own line; a non-zero
                        // status counts as online.
                        content = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnding
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineEnding
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineEnding
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineEnding
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = content;
                    // Artist, album and year are emptied, so updateTrackInfoButtons hides those
                    // sections; the item description is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The showing flag is set before showDialog, because onPrepareDialog fills the
                    // dialog only when the flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the loader and pending item so onSaveInstanceState no longer saves a pending fetch,
     * and resets the info scroll to the top.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Reconciles AudioCacheService records for every playlist track with files on storage and with
     * playback, off the UI thread. It stops early when cancelled and reports whether anything
     * changed so the list can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CacheEnvironment.isStorageAvailable();
                boolean downloadAllowed = CacheEnvironment.isDownloadAllowed();
                // With a service reference, cache states are also aligned with what is playing;
                // the else branch below only checks files.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item, so no
                    // row of this list matches it.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file is missing, or whose storage
                                // is unavailable, is marked incomplete.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed and
                                // the track is cacheable and not live. A PLAYING or STREAMING
                                // record for any track other than the service's current one
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left as
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: cached records lacking a file
                    // become incomplete, and DOWNLOADED records become complete or NONE depending
                    // on the file.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
