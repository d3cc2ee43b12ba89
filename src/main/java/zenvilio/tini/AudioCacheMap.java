/*
 * Entries sit in a ConcurrentHashMap keyed by URL. Writes create an entry through item() on first
 * use, while reads through getItem fall back to CacheItem.empty() and never add a key. toJson and
 * fromJson write and read the same four fields for each key. When setFilePath replaces a path, a
 * FileDeleteTask removes the old file and reports the result to deleteListener.
 */
package zenvilio.tini;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of one cache file: a CacheItem per URL. Every status change is told to
 * statusListener; a file that a new path replaces is deleted, and deleteListener told.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/** A shared placeholder; it holds nothing. */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	public volatile AudioCacheControl.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * On a miss, a blank CacheItem is created and stored, so every setter below adds the key if it
	 * is new.
	 */
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean containsItem(final String key) {
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(final String key) {
		// A null key is treated as a miss rather than passed to the ConcurrentHashMap, which
		// rejects null keys.
		final CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(final String key) {
		return getItem(key).cached;
	}

	public String getFilePath(final String key) {
		return getItem(key).fileName;
	}

	/** A different file that the entry pointed at is deleted. */
	public void setFilePath(final String key, final String path) {
		final CacheItem item = item(key);
		final String old = item.fileName;
		item.fileName = path;
		// The old file is deleted only when three things hold: the entry had a non-empty path,
		// that path differs from the new one, and the file still exists. Setting the same path
		// again deletes nothing.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onResult(final boolean success) {
					// deleteListener is read when the task reports, not when it starts, so a
					// listener set in between still receives the result.
					if (deleteListener != null) deleteListener.onDeleteResult(key, old, success);
				}
			}).execute(old);
		}
	}

	/** A new path in the cache directory for a download of the URL, unique to this download. */
	public String createTempPath(final String key) {
		// Keeps the URL's last path segment and replaces every character other than letters,
		// digits, dot, underscore and hyphen with '_'. For example, a URL ending in /my song.mp3
		// gives my_song.mp3.
		final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash of the whole URL and the current time in ms are put in front of the name.
		// This keeps apart URLs that share a last segment, and repeated downloads of one URL.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
			+ System.currentTimeMillis() + "_" + name).getAbsolutePath();
	}

	public String getDirectory() {
		return CacheSettings.getDirectory().getAbsolutePath();
	}

	public void setItemStatus(final String key, final CacheItem.CacheState state) {
		item(key).state = state;
		// Copied into a local first, so a listener cleared by another thread between the check and
		// the call is never called through a null field.
		final AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, state);
	}

	public CacheItem.CacheState getItemStatus(final String key) {
		return getItem(key).state;
	}

	public void setItemFlag(final String key, final boolean flag) {
		item(key).cached = flag;
	}

	public void updateProgress(final String key, final int progress) {
		item(key).progress = progress;
	}

	/** The other map's entries are copied in, and win over this map's. */
	public void mergeFrom(final AudioCacheMap other) {
		// Each of the other map's entries replaces this map's entry for the same key, in the form
		// that copy() returns. Keys that only this map has are kept.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.put(entry.getKey(), entry.getValue().copy());
		}
	}

	JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			// The state is stored by its enum name, and fromJson reads it back with valueOf.
			// Renaming a CacheState value therefore stops older files from loading.
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
				.put("fileName", item.fileName).put("cached", item.cached).put("progress", item.progress));
		}
		return json;
	}

	static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
		// The parsed map starts with no delete listener and no status listener.
		final AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final JSONObject entry = json.getJSONObject(key);
			final CacheItem item = map.item(key);
			// valueOf throws IllegalArgumentException for an unknown state name. The get calls
			// throw JSONException for a missing or mistyped field. Either way, one bad entry fails
			// the whole parse.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.fileName = entry.getString("fileName");
			item.cached = entry.getBoolean("cached");
			item.progress = entry.getInt("progress");
		}
		return map;
	}
}
