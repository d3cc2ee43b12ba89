package zenvilio.tini;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's tags. */
public class AssetInfoLoader extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoLoader(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... assets) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return StreamInfoTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			StreamInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
