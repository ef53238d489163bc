/*
 * Listener for a LiveMetadataTask that passes a result with its item to the screen's
 * showTrackInfo, and on error keeps the HTML only for the not-status-page and no-status-page
 * codes.
 */
package com.dalvodex.platnum2;

final class AltAudioTrackScreenLoadCallback implements LiveMetadataTask.ResultListener
{
	final Audio559723 screen;
	final AudioItem item;

	AltAudioTrackScreenLoadCallback(Audio559723 screen, AudioItem item)
	{
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result)
	{
		this.screen.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Keep the HTML only for these two error codes
		switch (errorCode)
		{
			// Any other code leaves lastBadHtml as it was.
			case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
			case LiveMetadataTask.ERROR_NO_STATUS_PAGE:
				this.screen.lastBadHtml = html;
				break;
		}
	}
}
