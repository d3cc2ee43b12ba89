/*
 * Callback with a single method that receives one TrackInfo.
 */
package zenvilio.tini;

/** Gets a track's tags on the main thread; null when none could be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
