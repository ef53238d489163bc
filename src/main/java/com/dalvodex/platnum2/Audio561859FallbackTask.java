package com.dalvodex.platnum2;

/**
 * Shows dialog 2 using only the item's title and description, with the other fields blank.
 */
final class Audio561859FallbackTask implements Runnable
{	final Audio561859 audio;
	final AudioItem item;

	Audio561859FallbackTask(Audio561859 audio, AudioItem audioitem)
	{	this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{	audio.removeDialog(3);
		audio.resetTrackInfo();
		// The buttons are updated before showingTrackInfo is set true, unlike in Audio561859InfoCallback.
		audio.updateTrackInfoButtons();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.renderInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
