package com.dalvodex.platnum2;

/**
 * Passes live metadata results for one item to the screen.
 */
final class Audio561859LoadCallback implements LiveMetadataTask.ResultListener
{	final Audio561859 audio;
	final AudioItem item;

	Audio561859LoadCallback(Audio561859 audio, AudioItem audioitem)
	{	this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{	audio.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String buggyHtml, int buggyStatus)
	{	switch(buggyStatus)
		{	case -3:
			case -1:
				audio.lastBadHtml = buggyHtml;
				break;
		}
	}
}
