/*
 * Fetches a stream host's status page in the background and parses its comma-separated figures
 * into a TrackResult. On the main thread it then reports any failure code and always delivers a
 * result, an empty one on failure.
 */
package zenvilio.tini;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's SHOUTcast status page, 7.html beside the stream, whose body is
 * "current listeners,status,peak,maximum,unique listeners,bitrate,song title".
 */
public class Downloader extends MetadataTask<String, TrackResult> {

	public interface DownloadListener {
		void onTrackLoaded(TrackResult result);

		/** The page that could not be had or read: -1 unreachable, -3 not a status page. */
		void onPathResult(String page, int result);
	}

	private final DownloadListener listener;
	private String url;
	private int failure;

	public Downloader(final DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(final String... urls) {
		url = urls[0];
		final String body;
		try {
			// The leading slash resolves the page at the root of the stream's host, keeping its
			// protocol and port, so a stream at /live gives /7.html on that same host.
			final URL page = new URL(new URL(url), "/7.html");
			final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try (InputStream in = connection.getInputStream()) {
				body = new String(DownloadUtils.readAll(in), StandardCharsets.UTF_8);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			failure = -1;
			return null;
		}
		// Tags are stripped first; the limit of 7 keeps commas inside the song title, so
		// "5,1,9,100,4,128,A, B" yields the title "A, B".
		final String[] figures = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			final TrackResult result = new TrackResult();
			result.currentListeners = Integer.parseInt(figures[0].trim());
			result.streamStatus = Integer.parseInt(figures[1].trim());
			result.peakListeners = Integer.parseInt(figures[2].trim());
			result.maxListeners = Integer.parseInt(figures[3].trim());
			result.uniqueListeners = Integer.parseInt(figures[4].trim());
			result.bitrate = Integer.parseInt(figures[5].trim());
			result.songTitle = figures.length > 6 ? figures[6].trim() : "";
			return result;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// Fewer than six figures or a non-number among them means the body is not a status
			// page.
			failure = -3;
			return null;
		}
	}

	/** A failure is told, then the track is shown without figures. */
	@Override
	protected void onPostExecute(final TrackResult result) {
		if (result == null) {
			listener.onPathResult(url, failure);
		}
		listener.onTrackLoaded(result != null ? result : TrackResult.empty());
	}
}
