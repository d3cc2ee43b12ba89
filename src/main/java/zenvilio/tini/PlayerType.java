/*
 * Lists the ways remote tracks can be fetched; streaming is the only one.
 */
package zenvilio.tini;

/** How the player fetches remote tracks. */
public enum PlayerType {
	STREAM
}
