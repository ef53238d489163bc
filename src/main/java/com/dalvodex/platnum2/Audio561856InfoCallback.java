package com.dalvodex.platnum2;

final class Audio561856InfoCallback
	implements TrackInfoListener
{

	Audio561856InfoCallback(Audio561856 audio856, AudioItem audioitem)
	{
		super();
		this$0 = audio856;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never both open.
		this$0.removeDialog(3);
		Audio561856.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		// Without track info the artist, album and year are cleared to empty strings, so nothing
		// from a previous track is shown.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio561856.access$5100(this$0);
		// The flag is set before showDialog(2), so the dialog sees that track info is being shown.
		this$0.showingTrackInfo = true;
		Audio561856.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio561856 this$0;
	final AudioItem val$a;
}
