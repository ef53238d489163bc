package com.dalvodex.platnum2;

/**
 * Receives the tags that AssetLoader or StreamInfoLoader read from a track's file.
 */
interface TrackInfoListener
{
	/**
	 * From StreamInfoLoader it is called on the main thread with a non-null TrackInfo.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
