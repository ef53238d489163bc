/*
 * Runnable that removes the screen's track info wait dialog, so it is rebuilt on next use, and
 * shows a long toast that track info was unavailable.
 */
package com.dalvodex.platnum2;

import android.widget.Toast;

final class AudioTrackScreenErrorTask implements Runnable
{
	final Audio559698 screen;

	AudioTrackScreenErrorTask(Audio559698 screen)
	{
		this.screen = screen;
	}

	@Override
	public final void run()
	{
		this.screen.removeDialog(Audio559698.DIALOG_TRACK_INFO_WAIT);
		Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
