package com.dalvodex.platnum2;

final class Audio561856FallbackTask
	implements Runnable
{

	Audio561856FallbackTask(Audio561856 audio856, AudioItem audioitem)
	{
		super();
		this$0 = audio856;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback used when no track info is available. It fills in only the item's title and
		// description and clears the other fields before showing dialog 2.
		this$0.removeDialog(3);
		Audio561856.access$5300(this$0);
		Audio561856.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio561856.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio561856 this$0;
	final AudioItem val$a;
}
