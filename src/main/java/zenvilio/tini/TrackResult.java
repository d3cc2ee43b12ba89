/*
 * Holds a stream's listener counts, bitrate and current title, with one shared instance for the
 * empty case.
 */
package zenvilio.tini;

/** A live stream's figures from its SHOUTcast status page. */
public class TrackResult {
	/**
	 * Every empty() call returns this object, so writing one of its fields would change all empty
	 * results; the counts stay zero and the title stays empty.
	 */
	private static final TrackResult EMPTY = new TrackResult();

	/** nonzero while the stream is online */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** in kbps */
	public int bitrate;
	/**
	 * Package-private and starts empty, so getDescription returns "" until code in this package
	 * sets it.
	 */
	String songTitle = "";

	/** No figures: the one instance that stands for "nothing found". */
	public static TrackResult empty() {
		return EMPTY;
	}

	/** What the stream plays now. */
	public String getDescription() {
		return songTitle;
	}
}
