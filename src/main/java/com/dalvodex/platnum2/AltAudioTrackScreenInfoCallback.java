/*
 * Listener that, once track info arrives, removes the waiting dialog and opens the track info
 * dialog for the item. Title and description come from the item, artist, album and year from the
 * result, and the shoutcast field is always blanked.
 */
package com.dalvodex.platnum2;

final class AltAudioTrackScreenInfoCallback implements TrackInfoListener
{
	final Audio559723 screen;
	final AudioItem item;

	AltAudioTrackScreenInfoCallback(Audio559723 screen, AudioItem item)
	{
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.screen.removeDialog(Audio559723.DIALOG_GETTING_TRACK_INFO);

		this.screen.resetTrackInfoState();

		this.screen.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null)
		{
			this.screen.trackInfoArtist = trackInfo.artist;
			this.screen.trackInfoAlbum = trackInfo.album;
			this.screen.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.screen.trackInfoArtist = "";
			this.screen.trackInfoAlbum = "";
			this.screen.trackInfoYear = "";
		}

		this.screen.trackInfoShoutcast = "";

		this.screen.trackInfoDescription = this.item.description;

		this.screen.updateTrackInfoViews();
		this.screen.showingTrackInfo = true;

		this.screen.updateTrackInfoLayout();

		this.screen.showDialog(Audio559723.DIALOG_TRACK_INFO);
	}
}
