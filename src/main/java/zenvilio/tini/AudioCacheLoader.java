/*
 * Runs as an IntentService, so load requests are handled one at a time on a worker thread. The
 * named file is parsed from JSON into an AudioCacheMap, which is then registered with
 * AudioCacheService under the same file name. The outcome is sent as a local broadcast.
 */
package zenvilio.tini;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map with AudioCacheService
 * and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "zenvilio.tini.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
		// The result stays LOADED only if the read, the parse and the registration all complete.
		String result = "LOADED";
		try {
			final AudioCacheMap map = AudioCacheMap.fromJson(new JSONObject(AudioCacheSaver.read(this, filename)));
			AudioCacheService.registerCacheMap(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		final Intent reply = new Intent(PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("zenvilio.tini.extra.FILENAME", filename);
		// The request's flag goes back unchanged, with false when it was absent, so the receiver
		// knows what the request asked for.
		reply.putExtra("zenvilio.tini.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("zenvilio.tini.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
