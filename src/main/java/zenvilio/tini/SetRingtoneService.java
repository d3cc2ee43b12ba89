/*
 * Runs each request on the IntentService worker thread: reads the track and sound type from
 * extras, opens the asset or remote stream, inserts a media store row, copies the bytes into it
 * and makes it the default. The outcome becomes a toast on the main thread and a local broadcast,
 * sent for failure as well as success.
 */
package zenvilio.tini;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the default
 * ringtone, notification or alarm sound; tells the user, and answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "zenvilio.tini.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Any type other than ringtone or notification is treated as an alarm, for its label and
		// its folder alike.
		final String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
			: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
		final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		// The file keeps the track's last path segment, so a uri of rain/forest.ogg is stored as
		// forest.ogg.
		final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		boolean set = false;
		// Bundled tracks are read from the playlist's asset folder when one is given; others are
		// fetched by URL.
		try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty()
				? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream()) {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Every sound is registered as audio/ogg, whatever the source holds.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// shared storage is reached through the media store, which places the file
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				// Before API 29 the file path goes into the DATA column, and the row is inserted
				// into the volume that path belongs to.
				final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// The row must exist before the bytes are written, since the output stream is opened
			// on its URI; a null insert leaves set false and reports failure.
			if (uri != null) {
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				}
				// The default is changed only after the whole copy succeeded.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		} catch (IOException | RuntimeException e) {
			// Any read, insert or copy failure leaves set false, so the user is told the sound
			// could not be set.
			e.printStackTrace();
		}
		final String message = getString(set ? R.string.ringtone_set : R.string.unable_to_set_sound, typeName);
		// Toasts need a looper thread and this method runs on the worker, so the toast is posted
		// to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
		final Intent reply = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
