package com.dalvodex.platnum2;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class StreamInfoLoader extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	/**
	 * fallback runs when no tags are found, error when opening or reading the URL throws.
	 */
	StreamInfoLoader(TrackInfoListener listener, Runnable fallback, Runnable error)
	{
		super(fallback, error);
		this.listener = listener;
	}

	@Override
	TrackInfo load(String url) throws Exception
	{
		// Released in finally, after TrackInfo has copied the tags, so a failed lookup frees it
		// too.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Network URLs are taken only by the form with request headers.
			retriever.setDataSource(url, new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		finally
		{
			retriever.release();
		}
	}

	@Override
	void deliver(TrackInfo trackInfo)
	{
		listener.onTrackInfo(trackInfo);
	}
}
