/*
 * Lists the load, expand and save stages of a playlist, plus its freshness and failures.
 */
package com.obritra.roro;

/**
 * The statuses that PlaylistManager sets and stores by name.
 */
public enum PlaylistStatus
{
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
