package com.dalvodex.platnum2;

import android.widget.Toast;

final class Audio561856ErrorTask
	implements Runnable
{

	Audio561856ErrorTask(Audio561856 audio856)
	{
		super();
		this$0 = audio856;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed first so it does not stay on screen behind the toast. The duration
		// argument 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio561856 this$0;
}
