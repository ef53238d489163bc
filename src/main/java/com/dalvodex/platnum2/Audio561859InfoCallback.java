package com.dalvodex.platnum2;

/**
 * Closes dialog 3 and shows dialog 2 with track info for one item, using blank fields when no info
 * was found.
 */
final class Audio561859InfoCallback implements TrackInfoListener
{	final Audio561859 audio;
	final AudioItem item;

	Audio561859InfoCallback(Audio561859 audio, AudioItem audioitem)
	{	this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{	audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, using the item's own title and description.
		if(trackinfo != null)
		{	audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else
		{	audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.renderInfoText();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoButtons();
		audio.showDialog(2);
	}
}
