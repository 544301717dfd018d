/*
 * Values come in three phases: loading, with FRESH, STALE and NOT_FOUND outcomes; expanding; and
 * saving. Each phase has an error value.
 */
package com.garvalix.tajwidmp3;

/**
 * Status of a playlist manager's latest request, stored by name in the manager's preferences and
 * sent in its broadcasts.
 */
public enum PlaylistStatus {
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
