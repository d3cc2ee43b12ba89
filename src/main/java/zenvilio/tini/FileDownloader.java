/*
 * Downloads one URI for each queued intent on the IntentService worker thread and reports each
 * stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), each
 * carrying the starting intent's extras. onStartCommand handles CANCEL intents before they are
 * queued: it either flags the download in progress or remembers a queued URI in cancelledUris,
 * which onHandleIntent later checks. The volatile fields cancelled, timestamp and fromUri are
 * shared between those two threads. The cancel flag is also copied into the DownloadListener,
 * whose onProgress return value carries it back to DownloadUtils.download.
 */
package zenvilio.tini;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
	/**
	 * Set from other threads by onStartCommand or onDestroy and read once the download returns;
	 * onHandleIntent resets it to false for each new download intent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Timestamp and URI of the current download, compared by onStartCommand to decide whether a
	 * CANCEL targets it; a timestamp of 0 means the request carried none.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/** queued downloads that were cancelled before they started */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
	
	/**
	 * Listener of the latest download, replaced in downloadFile for each one; onStartCommand and
	 * onDestroy set its cancelled flag from other threads.
	 */
	DownloadListener progressListener;
	LocalBroadcastManager broadcastManager;
	
	private final class DownloadListener implements DownloadUtils.ProgressListener {
		/**
		 * onProgress returns this flag, so a true value is how a cancel reaches the transfer loop.
		 */
		boolean cancelled;

		private Intent intent;
		private String fromUri;
		private long totalBytes;

		DownloadListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total size, but never below 2 MiB: 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 bytes gives 500,000, which is raised to 2,097,152.
			// Before setTotalBytes is called, totalBytes is 0 and the result is 2 MiB.
			return Math.max((int) (this.totalBytes * 0.05), 2*1024*1024);
		}

		@Override
		public final boolean onProgress(long nBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, nBytes, totalBytes, intent);

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so the listener's next onProgress returns true as well.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand.
		if ("zenvilio.tini.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Each download intent starts uncancelled; a cancel that arrived while this intent waited
		// in the queue is found in cancelledUris instead.
		cancelled = false;
		fromUri = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
		// a download cancelled while it was queued ends here
		if (fromUri != null && cancelledUris.remove(fromUri)) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A missing timestamp reads as 0, which makes onStartCommand skip its ordering check.
		timestamp = intent.getLongExtra("zenvilio.tini.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("zenvilio.tini.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("zenvilio.tini.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("zenvilio.tini.extra.UNACCEPTABLE_MIME_TYPES");
		// Only an explicit false makes downloadFile return an existing file untouched.
		boolean overwrite = intent.getBooleanExtra("zenvilio.tini.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// downloadFile returns null after it has reported an IOException, so only a non-null
		// result leads to DOWNLOADED; a cancel takes precedence over a finished file.
		File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		if (cancelled)
			broadcastCancelled(fromUri, intent);
		else if (f != null)
			broadcastDownload(fromUri, f.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL intents act here, at once, rather than waiting in the queue behind the
			// download they target.
			if (action != null && action.equals("zenvilio.tini.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
				long timestamp = intent.getLongExtra("zenvilio.tini.extra.TIMESTAMP", 0);

				boolean canCancel = true;
				// A 0 on either side disables the check; a cancel stamped 100 against a download
				// stamped 200 is refused, because it was issued before that download began.
				if (timestamp != 0 && this.timestamp != 0) {
					// check if intent has been launched after the download in progress
					if (timestamp < this.timestamp)
						canCancel = false;
				}

				// cancel task only if no file is specified or it matches the download in progress
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && canCancel)) {
					// Reached for a null URI, which cancels any download, or an exact match; an
					// empty URI never matches.
					// onHandleIntent reports it when the download returns.
					cancelled = true;
					// The listener is flagged too, because the service flag alone is only read
					// after the transfer returns.
					if (progressListener != null)
						progressListener.cancelled = true;
				}
				else if (fromUri != null && fromUri.length() > 0) {
					// Any other non-empty URI, including the current one when its timestamp check
					// failed, is remembered so that onHandleIntent drops it when it is dequeued.
					cancelledUris.add(fromUri);
				}
			}
		}

		// The CANCEL intent is still queued here, which is why onHandleIntent must return early
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Resolves the target file, announces it, then downloads while holding a Wi-Fi lock; it
	 * returns the file on success or when an existing file is kept, and returns null after an
	 * ERROR broadcast for an IOException.
	 */
	private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {
		if (fromUri == null || toPath == null)
			return null;

		File f = new File(toPath);

		// A directory target gets a file name guessed from the URI; for example, a URI ending in
		// /pics/a.jpg is saved as a.jpg inside that directory.
		if (f.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			f = new File(f, fileName);
		}

		// don't overwrite file
		if (!overwrite && f.exists())
			return f;

		// Keeps Wi-Fi up during the transfer; because the lock is not reference-counted, the
		// single release in finally frees it.
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String destination = f.getAbsolutePath();

			{ // notify which file is about to be downloaded
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("zenvilio.tini.FileDownloader.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The starting intent's extras go in first, so FROM_URI and the resolved TO_PATH
				// written after them override any extras with the same names.
				if (intent != null)
					downloadingIntent.putExtras(intent.getExtras());

				downloadingIntent.putExtra("zenvilio.tini.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("zenvilio.tini.extra.TO_PATH", destination);

				broadcastManager.sendBroadcast(downloadingIntent);
			}

			// The listener gets its own copy of the intent, so progress broadcasts carry the same
			// extras.
			progressListener = new DownloadListener(fromUri, new Intent(intent));
			// a cancel that came before this listener still counts
			progressListener.cancelled = cancelled;
			// An IOException from here becomes an ERROR broadcast below; any other exception
			// passes through after the lock is released.
			DownloadUtils.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);

			return f;
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
		}
		finally {
			if (wifiLock != null) {
				if (wifiLock.isHeld())
					wifiLock.release();
			}
		}

		return null;
	}

	/**
	 * Called from DownloadListener.onProgress on the worker thread; the progress fields are added
	 * after the original extras and so override them.
	 */
	private void broadcastProgress(String fromUri, long nBytesRead, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("zenvilio.tini.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// attach original intent extras to the broadcasts
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());

		broadcastIntent.putExtra("zenvilio.tini.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("zenvilio.tini.extra.PROGRESS_BYTES", nBytesRead);
		broadcastIntent.putExtra("zenvilio.tini.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownload(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("zenvilio.tini.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// attach original intent extras to the broadcasts
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());

		broadcastIntent.putExtra("zenvilio.tini.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("zenvilio.tini.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for missing parameters and for IOExceptions; the message is null when the exception has
	 * none.
	 */
	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("zenvilio.tini.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// attach original intent extras to the broadcasts
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());

		broadcastIntent.putExtra("zenvilio.tini.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("zenvilio.tini.extra.ERROR_MESSAGE", message);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent both for a download flagged during transfer and for one dropped from the queue before
	 * it started.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("zenvilio.tini.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// attach original intent extras to the broadcasts
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());

		broadcastIntent.putExtra("zenvilio.tini.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
