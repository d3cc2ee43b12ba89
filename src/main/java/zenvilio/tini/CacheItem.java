/*
 * Holds one cached track's state, file path, kept flag and listening position as plain mutable
 * fields, with a shared empty instance and a field-by-field copy.
 */
package zenvilio.tini;

/** One track's entry in the offline cache, keyed by its URL. */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * empty() hands this one instance to every caller, so it must not be changed; copy() it first.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** the path of the downloaded file */
	public String fileName = "";
	/** the file is downloaded and kept */
	public boolean cached;
	/** the stored listening position, in ms */
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}

	CacheItem copy() {
		final CacheItem item = new CacheItem();
		item.state = state;
		item.fileName = fileName;
		item.cached = cached;
		item.progress = progress;
		return item;
	}
}
