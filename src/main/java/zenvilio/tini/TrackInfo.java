/*
 * Plain holder of three string tags; each is null until some code sets it.
 */
package zenvilio.tini;

/** The tags read from a track's file. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
