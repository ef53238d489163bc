/*
 * A playback service on top of AudioService that maps soundboard action strings to playback calls
 * and asks for transient, duckable audio focus. onStartCommand dispatches on the intent action,
 * and startPlayback, the focus methods and the noisy receiver then work on state kept by the base
 * class: playbackState, focusState, focusListener and commands. The noisy receiver is registered
 * in onCreate and unregistered in onDestroy. It turns a becoming-noisy broadcast into a pause
 * intent fed straight back through onStartCommand. Every override named as a hook here has an
 * empty body.
 */
package com.dalvodex.platnum2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	/**
	 * Cached so that requestAudioFocus and abandonAudioFocus hand the same AudioFocusRequest
	 * instance to focusListener.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final int getRequestType() {
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	@Override
	final int getPauseType() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		return "com.dalvodex.platnum2.soundboard.action.PLAY";
	}
	@Override
	public final String getPauseAction() {
		return "com.dalvodex.platnum2.soundboard.action.PAUSE";
	}
	@Override
	public final String getStopAction() {
		return "com.dalvodex.platnum2.soundboard.action.STOP";
	}
	@Override
	public final String getSkipAction() {
		return "com.dalvodex.platnum2.soundboard.action.SKIP";
	}
	@Override
	public final String getRewindAction() {
		return "com.dalvodex.platnum2.soundboard.action.REWIND";
	}

	@Override
	protected final void onPauseHook() {

	}

	@Override
	protected final void onStopHook() {

	}

	@Override
	protected final void onSkipHook() {

	}

	@Override
	protected final void onTrackChanged(String url, long trackStartTimeMs) {

	}

	/**
	 * The rewind happens only when commands exists and reports SEEK_TO support. Otherwise the base
	 * startPlayback runs without it.
	 */
	@Override
	final void startPlayback(Intent intent) {
		// If it's already playing, restart from the beginning
		if (playbackState == PlaybackState.Playing && commands != null && commands.supports(PlayerCommands.CommandType.SEEK_TO))
			commands.seekTo(0);
		
		super.startPlayback(intent);
	}

	@Override
	final AudioFocusRequest buildFocusRequest() {

		// Built once on first use and then reused.
		if (focusRequest == null) {
				// GAIN_TRANSIENT_MAY_DUCK asks for short-lived focus while other apps may keep
				// playing more quietly. setWillPauseWhenDucked(true) tells the system to send a
				// duck event instead of lowering the volume itself. Delayed gain lets a request
				// that cannot be granted now be granted later.
				AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
						.setAudioAttributes(getAudioAttributes())
						.setAcceptsDelayedFocusGain(true)
						.setWillPauseWhenDucked(true)
						.setOnAudioFocusChangeListener(focusListener);

				focusRequest = builder.build();
		}

		return focusRequest;
	}

	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26 (O), so older devices pass the focus type as
		// an int instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(focusState != FocusState.Focused) {
				if(focusListener != null) {
					// focusState changes only when the request succeeds. A refused request leaves
					// it unchanged, so a later call tries again.
					if(focusListener.requestFocus(buildFocusRequest()))
						focusState = FocusState.Focused;
				}
			}
		} else {
			if(focusState != FocusState.Focused) {
				if(focusListener != null) {
					if(focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
						focusState = FocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final void abandonAudioFocus() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(focusState == FocusState.Focused) {
				if(focusListener != null) {
					// Passes the same cached request that was used to gain focus. focusState drops
					// to NoFocus only if the abandon reports success.
					if(focusListener.abandonFocus(buildFocusRequest()))
						focusState = FocusState.NoFocus;
				}
			}
		} else {
			if(focusState == FocusState.Focused) {
				if(focusListener != null) {
					if(focusListener.abandonFocus())
						focusState = FocusState.NoFocus;
				}
			}
		}
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override public final void onReceive(Context context, Intent intent) {
			// Pause playback when the audio output is about to become noisy, e.g. a headset is unplugged
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// This intent is never broadcast. It goes directly into onStartCommand, whose
				// PAUSE branch calls pause(true).
				Intent intent1 = new Intent(getPauseAction(), null, context, AudioService.class);
				intent1.putExtra("com.dalvodex.platnum2.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(intent1, 0, 0);
			}
		} // onReceive()
	};

	@Override
	protected final void onMetadataChanged(String url) {

	}

	@Override
	protected final void onReleaseHook() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {

				// Registered on the application context, which is the same context onDestroy
				// unregisters from. Exceptions from either call are swallowed.
				getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		} catch (Exception e) { }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) { }
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// After the MediaPlayer is prepared, the state becomes Playing and the notification shows
		// the title followed by the playing label in parentheses.
		setPlaybackState(PlaybackState.Playing);
		showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unrecognised actions fall through without any effect.
		if ( intent != null ) {
			String action = intent.getAction();
			
			if ("com.dalvodex.platnum2.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.dalvodex.platnum2.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.dalvodex.platnum2.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.dalvodex.platnum2.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.dalvodex.platnum2.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.dalvodex.platnum2.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.dalvodex.platnum2.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.dalvodex.platnum2.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it until a
		// new start request arrives.
		return START_NOT_STICKY;
	}
}
