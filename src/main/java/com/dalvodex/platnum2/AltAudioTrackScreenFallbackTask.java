/*
 * Runnable that swaps the waiting dialog for the track info dialog, using only the item's title
 * and description and leaving artist, album, year and shoutcast blank.
 */
package com.dalvodex.platnum2;

final class AltAudioTrackScreenFallbackTask implements Runnable
{
	final Audio559723 screen;
	final AudioItem item;

	AltAudioTrackScreenFallbackTask(Audio559723 screen, AudioItem item)
	{
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.screen.removeDialog(Audio559723.DIALOG_GETTING_TRACK_INFO);

		this.screen.resetTrackInfoState();

		this.screen.updateTrackInfoLayout();

		this.screen.trackInfoTitle = item.title;
		this.screen.trackInfoArtist = "";
		this.screen.trackInfoAlbum = "";
		this.screen.trackInfoYear = "";
		this.screen.trackInfoShoutcast = "";
		this.screen.trackInfoDescription = item.description;

		// The views are refreshed from the fields just assigned, so this call must follow those
		// assignments.
		this.screen.updateTrackInfoViews();
		this.screen.showingTrackInfo = true;
		this.screen.showDialog(Audio559723.DIALOG_TRACK_INFO);
	}
}
