package com.dalvodex.platnum2;

/**
 * Listener that receives loaded track info for one item and shows it in the owning screen's track
 * info dialog.
 */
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
		// The waiting dialog is removed before the info dialog is shown, so the two are never both open.
		screen.removeDialog(Audio561856.DIALOG_GETTING_TRACK_INFO);
		screen.resetTrackInfoState();
		// The title always comes from the item, even when track info was loaded.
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
		// The shoutcast field is cleared on both paths, so it never keeps text from an earlier
		// dialog.
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.updateTrackInfoViews();
		// The flag is set before the dialog is shown, so the dialog sees that track info is being shown.
		screen.showingTrackInfo = true;
		screen.updateTrackInfoLayout();
		screen.showDialog(Audio561856.DIALOG_TRACK_INFO);
	}

	final Audio561856 screen;
	final AudioItem item;
}
