package com.dalvodex.platnum2;

/**
 * A Shoutcast server's status as its 7.html page gives it. empty() is the one "no status" result;
 * callers compare with it by identity.
 */
final class TrackResult
{
	/**
	 * The one "no status" instance; a parsed status with the same zero values is still not
	 * empty(), since callers compare by identity.
	 */
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Not 0 while the stream is up. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * The empty string in EMPTY keeps getSongTitle non-null for it.
	 */
	private final String songTitle;

	TrackResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static TrackResult empty()
	{
		return EMPTY;
	}

	/**
	 * The song on air, never null.
	 */
	String getSongTitle()
	{
		return songTitle;
	}
}
