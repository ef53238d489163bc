package com.dalvodex.platnum2;

/**
 * Runnable that fills the owning screen's track info fields from one item alone and opens the
 * track info dialog. It never reads loaded metadata.
 */
final class Audio561856FallbackTask
	implements Runnable
{

	Audio561856FallbackTask(Audio561856 screen, AudioItem item)
	{
		super();
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback used when no track info is available. It fills in only the item's title and
		// description and clears the other fields before showing the track info dialog.
		screen.removeDialog(Audio561856.DIALOG_GETTING_TRACK_INFO);
		screen.resetTrackInfoState();
		screen.updateTrackInfoLayout();
		screen.trackInfoTitle = item.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.updateTrackInfoViews();
		screen.showingTrackInfo = true;
		screen.showDialog(Audio561856.DIALOG_TRACK_INFO);
	}

	final Audio561856 screen;
	final AudioItem item;
}
