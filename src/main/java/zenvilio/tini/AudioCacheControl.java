/*
 * Declares what a bound client may do with the offline audio cache: look up entries by key, queue,
 * start or cancel downloads, set an entry's progress, status and cached flag, delete cached files,
 * and pick or merge cache files.
 */
package zenvilio.tini;

import android.app.PendingIntent;

/** What a bound client can ask of the offline cache. */
public interface AudioCacheControl {

	/**
	 * AudioCacheMap calls this with the key and the new state each time an entry's status is set.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void mergeAndDelete(String filename);

	void setCurrentFile(String filename);

	boolean containsItem(String key);

	CacheItem getItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	boolean enqueueDownload(String url);

	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void updateProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheState state);

	void setItemFlag(String key, boolean flag);

	void cancelDownload(String url);

	boolean deleteCachedFile(String key);
}
