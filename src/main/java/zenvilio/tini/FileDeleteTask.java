/*
 * Deletes the file named by the first path in the background and hands the outcome to the callback
 * on the main thread.
 */
package zenvilio.tini;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		final File file = new File(paths[0]);
		// A file that was already missing also counts as success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onResult(success);
	}
}
