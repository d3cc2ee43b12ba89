/*
 * Opens a URL with MediaMetadataRetriever in the background, reads artist, album and year, and
 * passes the result to the callback on the main thread; the retriever is released on every path.
 */
package zenvilio.tini;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's tags. */
public class StreamInfoTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public StreamInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	static TrackInfo read(final MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A track with none of the three tags gives null, the same as a failed read.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(final MediaMetadataRetriever retriever) {
		// Errors on release are dropped so they cannot replace the result already computed.
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing held
		}
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
