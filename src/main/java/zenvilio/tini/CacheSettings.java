/*
 * Keeps the cache directory and two switches in static fields; init() must run before
 * getDirectory() returns anything but null.
 */
package zenvilio.tini;

import android.content.Context;

import java.io.File;

/** Where the offline cache keeps its files, and whether it is used. */
public final class CacheSettings {
	private static File directory;
	/** keep downloaded files for offline play */
	private static boolean cacheEnabled = true;
	/** submit queued downloads again when the list is reconciled */
	private static boolean cacheAheadEnabled = true;

	/** The cache lives in the app's external files, or its private files where there are none. */
	static void init(final Context context) {
		final File base = context.getExternalFilesDir(null);
		// Only the File is built here and the audio_cache folder is not created;
		// isCacheAvailable() becomes true once this has run.
		directory = new File(base != null ? base : context.getFilesDir(), "audio_cache");
	}

	static File getDirectory() {
		return directory;
	}

	public static boolean isCacheAvailable() {
		return directory != null;
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isCacheAheadEnabled() {
		return cacheAheadEnabled;
	}
}
