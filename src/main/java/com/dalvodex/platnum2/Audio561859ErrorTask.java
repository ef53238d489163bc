package com.dalvodex.platnum2;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio561859ErrorTask implements Runnable
{	final Audio561859 audio;

	Audio561859ErrorTask(Audio561859 audio)
	{	this.audio = audio;
	}

	@Override
	public final void run()
	{	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
