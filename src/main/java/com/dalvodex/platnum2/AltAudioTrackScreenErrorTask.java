/*
 * Runnable that removes the screen's "getting track info" dialog, so it is rebuilt on next use,
 * and shows a long toast that track info was unavailable.
 */
package com.dalvodex.platnum2;

import android.widget.Toast;

final class AltAudioTrackScreenErrorTask implements Runnable
{
	final Audio559723 screen;

	AltAudioTrackScreenErrorTask(Audio559723 screen)
	{
		this.screen = screen;
	}

	@Override
	public final void run()
	{
		this.screen.removeDialog(Audio559723.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
