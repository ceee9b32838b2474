package com.mivorio.dev31753.app37828;

/**
 * What a PlaylistManager is doing or last did. Kept by name in the manager's preferences (STATUS)
 * and sent with its broadcasts, so the constants keep their names.
 */
public enum PlaylistStatus {
	/**
	 * UNKNOWN is the first constant, ahead of the load, expand and save groups.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	/**
	 * The ERROR_ names travel as the STATUS extra and are parsed back with valueOf, so each must
	 * keep its exact spelling.
	 */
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
