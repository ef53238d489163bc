package com.dalvodex.platnum2;

/**
 * Result callback for a live metadata request on one item. Results are passed back to the owning
 * Audio561856 together with that item.
 */
final class Audio561856LoadCallback implements LiveMetadataTask.ResultListener
{
	final Audio561856 screen;
	final AudioItem item;
	
	Audio561856LoadCallback(Audio561856 screen, AudioItem item)
	{
		super();
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		// Pairs the result with the item this callback was created for.
		screen.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these two error codes keep the returned HTML. Other errors leave lastBadHtml
		// unchanged.
		if (errorCode == LiveMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == LiveMetadataTask.ERROR_NO_STATUS_PAGE)
			screen.lastBadHtml = html;
	}
}
