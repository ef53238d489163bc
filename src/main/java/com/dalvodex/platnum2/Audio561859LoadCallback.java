/*
 * Hands a track result for one item to the screen. On an error it keeps the returned HTML in
 * lastBadHtml only for the two status-page codes and ignores every other code.
 */
package com.dalvodex.platnum2;

final class Audio561859LoadCallback implements LiveMetadataTask.ResultListener
{	final Audio561859 screen;
	final AudioItem item;

	Audio561859LoadCallback(Audio561859 screen, AudioItem audioitem)
	{	this.screen = screen;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{	screen.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{	switch(errorCode)
		{	case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
			case LiveMetadataTask.ERROR_NO_STATUS_PAGE:
				screen.lastBadHtml = html;
				break;
		}
	}
}
