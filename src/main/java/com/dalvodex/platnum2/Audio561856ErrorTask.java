package com.dalvodex.platnum2;

import android.widget.Toast;

/**
 * Shown when track info cannot be loaded: it closes the waiting dialog and shows a long toast.
 */
final class Audio561856ErrorTask
	implements Runnable
{

	Audio561856ErrorTask(Audio561856 screen)
	{
		super();
		this.screen = screen;
	}

	@Override
	public final void run()
	{
		// The waiting dialog is closed first so it does not stay on screen behind the toast.
		screen.removeDialog(Audio561856.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio561856 screen;
}
