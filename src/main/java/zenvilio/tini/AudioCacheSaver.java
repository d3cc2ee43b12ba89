/*
 * Handles save requests one at a time on the IntentService worker thread while showing a
 * foreground notification. For each request it takes the map AudioCacheService holds for the file
 * name and writes it as UTF-8 JSON. AudioCacheLoader and AudioCacheUpdater use the static read and
 * write helpers too, so all three share one app-private file format.
 */
package zenvilio.tini;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that app-private
 * file, and answers SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "zenvilio.tini.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification that the cache's foreground helpers show while they write. */
	static Notification notification(final Context context) {
		// A new notification is built on each call, and AudioCacheUpdater shows the same one under
		// the same id.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.build();
	}

	static String read(final Context context, final String filename) throws IOException {
		// openFileInput throws FileNotFoundException when the file is absent, and callers catch
		// that case separately from other read errors.
		try (InputStream in = context.openFileInput(filename)) {
			return new String(DownloadUtils.readAll(in), StandardCharsets.UTF_8);
		}
	}

	static void write(final Context context, final String filename, final AudioCacheMap map)
			throws IOException, JSONException {
		// MODE_PRIVATE replaces any existing file of that name rather than appending, so each save
		// is a complete snapshot of the map.
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Entering the foreground in onCreate covers every request this instance goes on to
		// handle.
		startForeground(R.id.audio_download_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try {
			write(this, filename, map);
		} catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}
		final Intent reply = new Intent(PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("zenvilio.tini.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
