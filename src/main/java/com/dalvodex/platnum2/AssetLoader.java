package com.dalvodex.platnum2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets. The descriptor is closed when done.
 */
final class AssetLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetLoader(TrackInfoListener listener, Runnable fallback, Runnable error)
	{
		super(fallback, error);
		this.listener = listener;
	}

	@Override
	TrackInfo load(AssetFileDescriptor asset) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return new TrackInfo(retriever);
		}
		finally
		{
			retriever.release();
			asset.close();
		}
	}

	@Override
	void deliver(TrackInfo trackInfo)
	{
		listener.onTrackInfo(trackInfo);
	}
}
