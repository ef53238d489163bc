package com.dalvodex.platnum2;

/**
 * Shows track info using only the item's title and description, with the other fields blank.
 */
final class Audio561859FallbackTask implements Runnable
{	final Audio561859 screen;
	final AudioItem item;

	Audio561859FallbackTask(Audio561859 screen, AudioItem audioitem)
	{	this.screen = screen;
		item = audioitem;
	}

	@Override
	public final void run()
	{	screen.removeDialog(Audio561859.DIALOG_GETTING_TRACK_INFO);
		screen.resetTrackInfo();
		// The buttons are updated before showingTrackInfo is set true, unlike in Audio561859InfoCallback.
		screen.updateTrackInfoButtons();
		// Only the title and description come from the item; the other fields are set to empty
		// strings, never left from an earlier track.
		screen.trackInfoTitle = item.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.renderInfoText();
		// Set after renderInfoText and before showDialog, the same order as in
		// Audio561859InfoCallback.
		screen.showingTrackInfo = true;
		screen.showDialog(Audio561859.DIALOG_TRACK_INFO);
	}
}
