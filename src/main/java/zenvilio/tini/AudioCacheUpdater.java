/*
 * Starts from the map AudioCacheService has registered for the file, if there is one. Otherwise it
 * reads the file from disk, and a file that does not exist yet gives an empty map. The item then
 * gets its downloaded path, its cached flag and the DOWNLOADED state, in that order. The whole map
 * is written back through AudioCacheSaver.write.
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
 * Records a finished download in a cache file that is not the current one: its registered map,
 * or the file read from disk, gets the item as downloaded and is written back. Answers SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "zenvilio.tini.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("zenvilio.tini.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("zenvilio.tini.extra.KEY");
		String result = "SAVED";
		try {
			// A registered map is changed in place, so its statusListener also hears of the new
			// state.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.fromJson(new JSONObject(AudioCacheSaver.read(this, filename)));
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// The path is set first so that an earlier file for this key is deleted when the path
			// changes.
			map.setFilePath(key, intent.getStringExtra("zenvilio.tini.extra.PATH"));
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		final Intent reply = new Intent(PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied into the reply, so receivers get back the key, path
		// and autoplay details unchanged.
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
