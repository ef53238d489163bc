package com.dalvodex.platnum2;

final class Audio561856InfoCallback
	implements TrackInfoListener
{

	Audio561856InfoCallback(Audio561856 screen, AudioItem item)
	{
		super();
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never both open.
		screen.removeDialog(3);
		screen.resetTrackInfoState();
		screen.trackInfoTitle = item.title;
		// Without track info the artist, album and year are cleared to empty strings, so nothing
		// from a previous track is shown.
		if(trackinfo != null)
		{
			screen.trackInfoArtist = trackinfo.artist;
			screen.trackInfoAlbum = trackinfo.album;
			screen.trackInfoYear = trackinfo.year;
		} else
		{
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.updateTrackInfoViews();
		// The flag is set before showDialog(2), so the dialog sees that track info is being shown.
		screen.showingTrackInfo = true;
		screen.updateTrackInfoLayout();
		screen.showDialog(2);
	}

	final Audio561856 screen;
	final AudioItem item;
}
