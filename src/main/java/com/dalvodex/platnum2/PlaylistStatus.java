package com.dalvodex.platnum2;

/**
 * Status of a playlist manager's last request, kept by name in its preferences under "STATUS" and
 * sent in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Saved by name, so renaming a constant breaks statuses already stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
