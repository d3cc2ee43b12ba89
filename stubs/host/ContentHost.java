// Stand-in for the app's remote content host: it serves the remote tracks and the podcast feed
// from files/ beside it, and a SHOUTcast-style live stream at /stream with its status page at
// /7.html, whose figures it counts itself. Binds 127.0.0.1 only. Not part of the app.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ContentHost {
	public static final int DEFAULT_PORT = 8089;

	private final HttpServer server;
	private final File folder;
	private final int maxListeners;
	private final int bitrate;
	/** open /stream connections per client address */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;

	public ContentHost(int port, File folder, int maxListeners, int bitrate) throws IOException {
		this.folder = folder;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serveFile);
		server.createContext("/stream", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
	}

	/** Starts the host on files/ beside this source, as the tests and the README use it. */
	public static ContentHost start(int port) throws IOException {
		ContentHost host = new ContentHost(port, new File("stubs/host/files"), 32, 24);
		host.server.start();
		return host;
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private static String contentType(String name) {
		if (name.endsWith(".ogg")) return "audio/ogg";
		if (name.endsWith(".xml")) return "application/rss+xml";
		if (name.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** An endless stream: the radio track over and over (chained Ogg), until the client leaves. */
	private void serveStream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			listeners.merge(address, 1, Integer::sum);
			peakListeners = Math.max(peakListeners, ++currentListeners);
		}
		try {
			byte[] chunk = Files.readAllBytes(new File(folder, "radio.ogg").toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true) {
				out.write(chunk);
				out.flush();
				Thread.sleep(chunk.length * 8L / bitrate);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the host stops
		} finally {
			synchronized (this) {
				currentListeners--;
				listeners.computeIfPresent(address, (key, n) -> n > 1 ? n - 1 : null);
			}
			exchange.close();
		}
	}

	/** SHOUTcast's 7.html: current listeners, status, peak, maximum, unique, bitrate, title. */
	private void serveStatus(HttpExchange exchange) throws IOException {
		String figures;
		synchronized (this) {
			// The second figure, the stream status, is always 1 in this stub, and the song title
			// is fixed. A SHOUTcast server reports 1 only while a source is connected (0
			// otherwise), and it gives the title of what is playing.
			figures = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
				+ listeners.size() + "," + bitrate + ",Tini Radio";
		}
		send(exchange, 200, "text/html", ("<html><body>" + figures + "</body></html>")
			.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("host.port", DEFAULT_PORT);
		start(port);
		System.out.println("content host on http://127.0.0.1:" + port + "/");
	}
}
