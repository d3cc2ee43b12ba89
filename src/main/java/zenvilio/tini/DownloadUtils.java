/*
 * Streams an HTTP GET into a file while a listener sees the running byte count and can stop it. A
 * bad status or a refused MIME type is rejected before the file is opened, and the connection is
 * disconnected on every path.
 */
package zenvilio.tini;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file. */
public final class DownloadUtils {

	public interface ProgressListener {
		int getBufferSize();

		/** Returns true to abort the download. */
		boolean onProgress(long nBytes);

		void setTotalBytes(long totalBytes);
	}

	/** Everything a stream holds. */
	static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Returns false when the listener aborted; the partial file is then removed. A failed request
	 * or a refused MIME type throws, and nothing is written.
	 */
	public static boolean download(final String fromUri, final File dest, final String acceptHeader,
			final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String type = connection.getContentType();
			// Parameters and case are dropped, so "Audio/MPEG; charset=x" is matched as
			// "audio/mpeg"; a missing Content-Type becomes the empty string.
			final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			// The length is -1 when the server sends none, so listeners must accept an unknown
			// total.
			listener.setTotalBytes(connection.getContentLengthLong());
			final File parent = dest.getParentFile();
			if (parent != null) parent.mkdirs();
			boolean aborted = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
				// getBufferSize() must be positive; the cap means a request for 1 MiB reads in
				// 65536-byte chunks.
				final byte[] buffer = new byte[Math.min(listener.getBufferSize(), 64 * 1024)];
				long total = 0;
				for (int n; !aborted && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					total += n;
					// The abort flag is checked before the next read, so bytes already read are
					// written before the loop stops.
					aborted = listener.onProgress(total);
				}
			} catch (IOException e) {
				// A read or write failure removes the partial file before rethrowing, so a
				// truncated download is not left behind.
				dest.delete();
				throw e;
			}
			if (aborted) dest.delete();
			return !aborted;
		} finally {
			connection.disconnect();
		}
	}
}
