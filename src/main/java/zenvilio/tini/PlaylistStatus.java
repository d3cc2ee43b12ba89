/*
 * Names the stages and outcomes of loading, saving and expanding a playlist, including their
 * cancellations.
 */
package zenvilio.tini;

/** What a playlist manager is doing or last did; kept in its preferences under STATUS. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
