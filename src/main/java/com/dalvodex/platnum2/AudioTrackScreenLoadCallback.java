/*
 * Listener for a LiveMetadataTask that passes a result with its item to the screen's
 * showTrackInfo, and on error stores the HTML in the screen only for the not-status-page and
 * no-status-page codes.
 */
package com.dalvodex.platnum2;

final class AudioTrackScreenLoadCallback implements LiveMetadataTask.ResultListener
{
	final Audio559698 screen;
	final AudioItem item;

	AudioTrackScreenLoadCallback(Audio559698 screen, AudioItem item)
	{
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult trackResult)
	{
		this.screen.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(final String html, final int contentErrorCode)
	{
		/*
		 * Keep the HTML only for these two error codes.
		 */
		switch (contentErrorCode)
		{
			// Any other code leaves lastHtml as it was.
			case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
			case LiveMetadataTask.ERROR_NO_STATUS_PAGE:
				this.screen.lastHtml = html;
				break;
		}
	}
}
