/*
 * Listener that, once track info arrives, removes the wait dialog and opens the track info dialog
 * for the item. Title and description come from the item, artist, album and year from the result,
 * and the shoutcast field is always blanked.
 */
package com.dalvodex.platnum2;

final class AudioTrackScreenInfoCallback implements TrackInfoListener
{
	final Audio559698 screen;
	final AudioItem item;

	AudioTrackScreenInfoCallback(Audio559698 screen, AudioItem item)
	{
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.screen.removeDialog(Audio559698.DIALOG_TRACK_INFO_WAIT);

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

		this.screen.showDialog(Audio559698.DIALOG_TRACK_INFO);
	}
}
