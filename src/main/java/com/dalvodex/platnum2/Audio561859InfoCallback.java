/*
 * Receives fetched track info for one item and closes the waiting dialog. It fills the screen's
 * fields from the item and the info, then renders them and shows the info dialog. A null result
 * gives blank artist, album and year, and shoutcast is always blank.
 */
package com.dalvodex.platnum2;

/**
 * Closes the waiting dialog and shows track info for one item, using blank fields when no info
 * was found.
 */
final class Audio561859InfoCallback implements TrackInfoListener
{	final Audio561859 screen;
	final AudioItem item;

	Audio561859InfoCallback(Audio561859 screen, AudioItem audioitem)
	{	this.screen = screen;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{	screen.removeDialog(Audio561859.DIALOG_GETTING_TRACK_INFO);
		screen.resetTrackInfo();
		screen.trackInfoTitle = item.title;
		if(trackinfo != null)
		{	screen.trackInfoArtist = trackinfo.artist;
			screen.trackInfoAlbum = trackinfo.album;
			screen.trackInfoYear = trackinfo.year;
		}
		else
		{	screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.renderInfoText();
		// showingTrackInfo is set before the buttons are updated.
		screen.showingTrackInfo = true;
		screen.updateTrackInfoButtons();
		screen.showDialog(Audio561859.DIALOG_TRACK_INFO);
	}
}
