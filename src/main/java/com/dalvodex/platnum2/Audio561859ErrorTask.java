package com.dalvodex.platnum2;

import android.widget.Toast;

/**
 * Failure path: closes the waiting dialog and shows a long toast instead of the info dialog.
 */
final class Audio561859ErrorTask implements Runnable
{	final Audio561859 screen;

	Audio561859ErrorTask(Audio561859 screen)
	{	this.screen = screen;
	}

	@Override
	public final void run()
	{	screen.removeDialog(Audio561859.DIALOG_GETTING_TRACK_INFO);
		// The toast replaces the info dialog; showingTrackInfo and the track info fields are left
		// as they were.
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
