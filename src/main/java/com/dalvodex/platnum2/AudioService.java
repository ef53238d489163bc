/*
 * Plays one playlist's tracks through one MediaPlayer, which is rebuilt for each track, and
 * reports every state, text and position change as a local broadcast carrying the default
 * category. PLAY intents and the screens' handleUrl and playIfPaused calls lead to startPlayback,
 * which picks an index and hands the track to playItem; the prepared listener then starts the
 * player, and onPrepared marks it Playing. Track ends, skips and rewinds move the playlist's
 * cursor and go through playCurrent, which stops the service once the playlist gives no current
 * track. Audio focus is requested before a track plays and abandoned on stop or a user pause,
 * while a focus loss pauses but keeps the request so that the gain callback can resume. When a
 * play intent names a playlist that is not held yet, a PendingIntent asks the playlist manager to
 * load it, and a one-shot receiver plays the static loadedPlaylist when the manager's
 * PLAYLIST_LOADED broadcast arrives.
 */
package com.dalvodex.platnum2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: the screens bind to it, start it with the
 * get*Action() intents and follow it through its local broadcasts. SoundboardService runs the
 * same player under its own actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until the prepared callback; setPlaybackState copies each
     * value into the playlist's playerState.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * A transient loss keeps Focused; only a granted request or a GAIN sets it, and only a full
     * loss or a successful abandon clears it.
     */
    enum FocusState { Focused, NoFocus }

    /** getPauseType(): a focus loss that allows ducking lowers the volume; any other value pauses. */
    static final int PAUSE_TYPE_DUCK = 1;

    /**
     * Extra names and broadcast actions are prefix plus short name, e.g. BROADCAST +
     * "STATE_CHANGED"; receivers must also accept CATEGORY_DEFAULT, which broadcast() adds.
     */
    private static final String EXTRA = "com.dalvodex.platnum2.extra.";
    private static final String BROADCAST = "com.dalvodex.platnum2.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    /** The playlist a manager loaded last (FRESH), for the auto-play intent. */
    private static volatile Playlist loadedPlaylist;

    /**
     * The field is volatile, so a playlist stored here from any thread is seen by the receiver
     * that reads it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called after an expand with the source playlist: a loaded copy of it is out of date. */
    static void discardLists(Playlist playlist) {
        // A different loaded playlist is left in place for a pending auto-play.
        if (playlist != null && playlist.isSamePlaylist(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    /** Start offset in ms of the next track started; it applies once. */
    public int startPosition;

    /**
     * Only setPlaybackState assigns this field, so each change is also broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    /** Set while a track is prepared, null otherwise. */
    PlayerCommands commands;

    /**
     * commands is non-null only between the prepared callback and the release, so it is the test
     * for a usable prepared player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText;
    private boolean autoResume;
    /**
     * Copied from each start intent's PLAYER_TYPE, keeping the old value when the extra is absent,
     * and sent with every STATE_CHANGED.
     */
    private int playerType;
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Runs positionUpdater on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The play intent waiting for its playlist to load; cleared once the receiver has run.
     */
    private Intent pendingPlayIntent;
    private BroadcastReceiver playlistReceiver;

    // Actions

    public String getPlayAction() {
        // onStartCommand compares against these getters rather than constants, so an override
        // changes the actions this service answers.
        return "com.dalvodex.platnum2.audio.action.PLAY";
    }
    public String getPauseAction() {
        return "com.dalvodex.platnum2.audio.action.PAUSE";
    }
    public String getStopAction() {
        return "com.dalvodex.platnum2.audio.action.STOP";
    }
    /** Next track. */
    public String getSkipAction() {
        return "com.dalvodex.platnum2.audio.action.SKIP";
    }
    /** Previous track. */
    public String getRewindAction() {
        return "com.dalvodex.platnum2.audio.action.REWIND";
    }

    /** The focus gain requested. */
    int getRequestType() {
        // Used by both the API 26+ request and the older listener-based request.
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** PAUSE_TYPE_DUCK lowers the volume while another app ducks us. */
    int getPauseType() {
        return PAUSE_TYPE_DUCK;
    }

    // Hooks for subclasses

    protected void onPauseHook() {
    }

    /**
     * Runs after the state is already Stopped and the notification removed, just before stopSelf.
     */
    protected void onStopHook() {
    }

    protected void onSkipHook() {
    }

    /**
     * Runs for each player released, including before every new track starts.
     */
    protected void onReleaseHook() {
    }

    /**
     * The time passed is taken when preparing starts, not when sound begins.
     */
    protected void onTrackChanged(String url, long trackStartTimeMs) {
    }

    protected void onMetadataChanged(String url) {
    }

    // Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Made here so that each later focus request and abandon goes through the same listener
        // object.
        focusListener = new FocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older devices skip the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, through which the
        // screens call the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; an unknown action only updates playerType.
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so state broadcasts from this command already carry the new
            // type.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                // A user pause passes true, giving up the focus.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the once-a-second position broadcasts before the player goes away.
        handler.removeCallbacks(positionUpdater);
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
        }
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_player_notification);
        super.onDestroy();
    }

    // Playback

    /**
     * Plays the intent's TRACK_INDEX (the playlist's current track when absent or -1). The track
     * already loaded goes on playing, or resumes when paused. An intent naming another playlist
     * with a PLAYLIST_LOAD_INTENT (the auto-play after a download) first has the manager load it.
     */
    void startPlayback(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Loads only when a load intent is given and no playlist is held or the ids differ; a null
        // PLAYLIST_ID with a playlist held plays from the current one.
        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            loadPlaylist(intent, loadIntent);
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // E.g. with no extra and a current index of -1, Math.max gives 0, the first track.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Nothing changes for an index with no item; the current index is set only after this
        // check.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // matches compares URI and type: the same track while Playing or Preparing is left alone,
        // and while Paused it resumes; when Stopped the track always starts anew.
        if (playbackState != PlaybackState.Stopped && item.matches(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // Releasing first keeps at most one player alive.
        releasePlayer();
        currentItem = item;
        requestAudioFocus();
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The field's listener, not this, so that the seek and start happen before onPrepared
        // reports.
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // E.g. audioFolder "tracks" and uri "a.mp3" open the asset "tracks/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so it can be closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // Stops and broadcasts ERROR; prepareAsync is never reached.
            playbackError();
            return;
        }
        // Text, Preparing and TRACK_CHANGED go out before prepareAsync, so the screens show the
        // new track while it loads.
        setNowPlayingText(getTitle());
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        onTrackChanged(item.uri, System.currentTimeMillis());
        player.prepareAsync();
    }

    /** Starts the prepared player, then lets onPrepared report it. */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Seeking is allowed unless the track is a live stream.
            commands = new PlayerCommands(mp, !currentItem.type.isLiveStream());
            if (startPosition > 0 && commands.supports(PlayerCommands.CommandType.SEEK_TO)) {
                commands.seekTo(startPosition);
            }
            // Reset even when the seek was not supported, so a start offset never carries over to
            // a later track.
            startPosition = 0;
            mp.start();
            // mp.start() runs first, so Playing is reported only once the player has started.
            AudioService.this.onPrepared(mp);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player is given preparedListener, so this runs only through that listener.
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** At the end of a track the playlist picks the next one by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, playCurrent finds no item and stops.
        if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        playbackError();
        return true;
    }

    private void playbackError() {
        // Built before stop(), which clears currentItem and would leave getTitle() empty.
        String message = getString(R.string.audio_error_playing, getTitle());
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /** Plays the playlist's current track; stops when there is none (the end of the list). */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null) {
            playItem(item);
        } else {
            stop();
        }
    }

    private void resume() {
        // A user pause gave up the focus, so it is asked for again before the player restarts.
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** @param abandonFocus false when pausing for a focus loss, so that the focus can come back */
    void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Preparing) {
            // nothing plays yet: the track is not started at all
            stop();
            return;
        }
        // Paused or Stopped makes no player call; only the focus may be abandoned.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            showNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPauseHook();
        }
        // A focus loss passes false so that the request stays active and the gain callback can
        // arrive.
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        // Unlike pause(), a Preparing track is left to finish loading.
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // With the same track this resumes; an intent with another TRACK_INDEX plays that
            // track instead.
            startPlayback(intent);
        }
    }

    /** Plays the playlist's track whose URI is the intent's data. */
    void handleUrl(Intent intent) {
        // -1 counts as not found, e.g. a URI outside the playlist does nothing; the index is added
        // to the caller's intent.
        int index = playlist != null ? playlist.indexOfUri(intent.getDataString()) : -1;
        if (index != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            startPlayback(intent);
        }
    }

    /** Next track. */
    void skip() {
        if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        }
        // The hook runs after the next track has been handed to the player, or after stop when
        // there is none.
        playCurrent();
        onSkipHook();
    }

    /** Previous track. */
    void rewind() {
        if (playlist != null) {
            playlist.moveToPrevious();
        }
        playCurrent();
    }

    void stop() {
        // updateNotification sees Stopped and removes the notification; stopSelf then ends the
        // service once no screen is bound.
        releasePlayer();
        currentItem = null;
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        updateNotification();
        onStopHook();
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Cleared with the player, so position, duration, seek and volume calls see no
            // prepared player.
            commands = null;
            onReleaseHook();
        }
    }

    public void seekTo(int msec) {
        // Ignored while preparing and for live streams.
        if (commands != null && commands.supports(PlayerCommands.CommandType.SEEK_TO)) {
            commands.seekTo(msec);
        }
    }

    // State and broadcasts

    void setPlaybackState(PlaybackState state) {
        // Every call broadcasts, even when the state is unchanged.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
        // Removing first keeps at most one update chain scheduled; only Playing restarts it, at
        // once.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
        // After stop the hook gets a null URL.
        onMetadataChanged(currentItem != null ? currentItem.uri : null);
    }

    /** POSITION_CHANGED once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
            broadcast(intent);
            // Reschedules itself until setPlaybackState leaves Playing or onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // Notification

    void showNotification(String text) {
        notificationText = text;
        updateNotification();
    }

    /** Foreground while playing; a paused track keeps a plain notification; stopped removes it. */
    void updateNotification() {
        // notificationText stays null until the first showNotification, so a track that is still
        // preparing shows no notification yet.
        if (playbackState == PlaybackState.Stopped || notificationText == null) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
            return;
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(playbackState == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        if (playbackState == PlaybackState.Paused) {
            // Paused drops the foreground state but keeps the notification, reposted under the
            // same id with the pause icon.
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, notification);
        } else {
            // Playing, or any other non-stopped state, runs in the foreground.
            startForeground(R.id.audio_player_notification, notification);
        }
    }

    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // E.g. a track with an empty title shows its URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    // Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once: abandoning on API 26+ passes the request that gained the focus. */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(getRequestType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Nothing is requested while already Focused, so repeated plays and resumes do not stack
        // requests; a denied request leaves NoFocus for the next try.
        if (focusState != FocusState.Focused && focusListener != null) {
            // AudioFocusRequest exists only from API 26; older devices use the listener form on
            // STREAM_MUSIC.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(buildFocusRequest())
                    : focusListener.requestFocus(getRequestType());
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(buildFocusRequest())
                    : focusListener.abandonFocus();
            // A failed abandon keeps Focused.
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /** Holds the AudioManager; each request returns true when it is granted. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int gain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A lost focus pauses without abandoning the request; on its return autoResume plays on. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A user pause gives up the request, so this gain normally follows a loss.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (commands != null) {
                    // Undoes a duck.
                    player.setVolume(1f, 1f);
                }
                if (autoResume && playbackState == PlaybackState.Paused) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && getPauseType() == PAUSE_TYPE_DUCK) {
                if (commands != null) {
                    player.setVolume(0.2f, 0.2f);
                }
            } else {
                // A full loss clears the state so the next play asks again; a transient loss keeps
                // it, since the request is still held.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NoFocus;
                }
                pause(false);
            }
        }
    }

    // Auto-play: the manager loads the intent's playlist, then TRACK_INDEX plays

    private void loadPlaylist(Intent intent, PendingIntent loadIntent) {
        // A newer auto-play replaces the earlier receiver and intent, so only the last one plays.
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
        }
        pendingPlayIntent = intent;
        // E.g. prefix "p." listens for "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(
                intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistLoadedReceiver();
        broadcaster.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The receiver stays registered until a load broadcast arrives or onDestroy.
            e.printStackTrace();
        }
    }

    private class PlaylistLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered first, so each registration handles a single broadcast.
            broadcaster.unregisterReceiver(this);
            playlistReceiver = null;
            Playlist loaded = loadedPlaylist;
            String playlistId = pendingPlayIntent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A loaded playlist with another id is dropped; a matching one is set first, so
            // startPlayback finds the same id and plays instead of loading again.
            if (loaded != null && (playlistId == null || playlistId.equals(loaded.id))) {
                setPlaylist(loaded);
                startPlayback(pendingPlayIntent);
            }
            pendingPlayIntent = null;
        }
    }

    // Getters for the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The playing track is not stopped or changed.
        this.playlist = playlist;
    }

    /** @param autoResume true to play on when the audio focus returns after a loss */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isTrackLoaded() {
        return currentItem != null;
    }

    /** @return ms, or -1 while no track is prepared */
    public int getCurrentPosition() {
        return commands != null ? player.getCurrentPosition() : -1;
    }

    /** @return ms, or -1 when unknown (not prepared, or a live stream) */
    public int getDuration() {
        return commands != null && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** Preparing counts as playing: the screens show the pause button for both. */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the loaded track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
