package com.dalvodex.platnum2;

/**
 * Result callback for a live metadata request on one item. Results are passed back to the owning
 * Audio561856 together with that item.
 */
final class Audio561856LoadCallback implements LiveMetadataTask.ResultListener
{
	final Audio561856 this$0;
	final AudioItem val$a;
	
	Audio561856LoadCallback(Audio561856 audio561856, AudioItem audioitem)
	{
		super();
		this$0 = audio561856;
		val$a = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio561856.access$3300(this$0, val$a, trackresult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML. Other errors leave lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = html;
	}
}
