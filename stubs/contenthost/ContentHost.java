// Stand-in for the web server that hosts the podcasts' feeds and episode audio: serves the files
// kept beside it in stubs/contenthost/files over HTTP on 127.0.0.1:18780.
package contenthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class ContentHost {

	public static final int PORT = 18780;
	/** The latency in ms of each answer; the system property lets every class loader set it. */
	private static final String LATENCY = "contenthost.latency";

	private static HttpServer server;

	private ContentHost() {
	}

	/**
	 * Starts serving once; a later call, or one while another class loader or process already
	 * serves the port, does nothing.
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		File root = new File(System.getProperty("basedir", "."), "stubs/contenthost/files").getCanonicalFile();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		} catch (BindException e) {
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ContentHost");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
	}

	/** Makes every answer wait ms first, as over a slow network (0: at once). */
	public static void setLatency(long ms) {
		System.setProperty(LATENCY, Long.toString(ms));
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		try {
			Thread.sleep(Long.getLong(LATENCY, 0));
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
				byte[] body = "Not found".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(404, head ? -1 : body.length);
				if (!head)
					exchange.getResponseBody().write(body);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			if (head)
				exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(200, head ? -1 : file.length());
			if (!head)
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
			case "rss":
				return "application/rss+xml; charset=utf-8";
			case "xml":
				return "text/xml; charset=utf-8";
			case "mp3":
				return "audio/mpeg";
			case "wav":
				return "audio/wav";
			case "png":
				return "image/png";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "html":
				return "text/html; charset=utf-8";
			case "json":
				return "application/json";
			default:
				return "application/octet-stream";
		}
	}
}
