// Stand-in for the web server that hosts the podcasts' feeds and episode audio: serves the files
// kept beside it in stubs/contenthost/files over HTTP on 127.0.0.1:18780. Its live streams /live/...
// come from a stand-in SHOUTcast server on 127.0.0.1:18782, to which it redirects them.
package contenthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;

public final class ContentHost {

	public static final int PORT = 18780;
	/** The SHOUTcast stand-in's port. */
	private static final int LIVE_PORT = 18782;
	/** What the live stream sends: its station name (icy-name) and the title in its metadata. */
	private static final String LIVE_NAME = "Live Room";
	/** 17 characters, so that StreamTitle='...'; fills its metadata block to the last byte. */
	public static final String LIVE_TITLE = "The Late Late Set";
	/** Audio bytes between metadata blocks (icy-metaint). */
	private static final int METAINT = 64;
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
		server.createContext("/live/", exchange -> {
			exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + LIVE_PORT + exchange.getRequestURI());
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
			exchange.close();
		});
		server.start();
		startLive(new File(root, "podcast37569/set1.mp3"));
	}

	/**
	 * The SHOUTcast stand-in: a short live stream of the file's first bytes. Asked for metadata
	 * (Icy-MetaData: 1), it inserts one block with the stream title after METAINT audio bytes.
	 * Its headers are written as such servers write them, in lower case (java's HttpServer would
	 * capitalize them).
	 */
	private static void startLive(File audioFile) throws IOException {
		byte[] audio = Arrays.copyOf(Files.readAllBytes(audioFile.toPath()), 2 * METAINT);
		ServerSocket live;
		try {
			live = new ServerSocket(LIVE_PORT, 16, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return;
		}
		Thread t = new Thread(() -> {
			while (true)
				try (Socket socket = live.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String request = in.readLine();
					boolean metadata = false;
					for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
						metadata |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + LIVE_NAME + "\r\n"
							+ (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					if (request == null || !request.startsWith("GET"))
						continue;
					out.write(audio, 0, METAINT);
					// Only the first interval gets a metadata block; a SHOUTcast server follows
					// every METAINT audio bytes with one, with length byte 0 while the title is
					// unchanged.
					if (metadata) {
						// A length byte (in 16-byte units), then the block, zero-padded.
						byte[] text = ("StreamTitle='" + LIVE_TITLE + "';").getBytes(StandardCharsets.ISO_8859_1);
						int blocks = (text.length + 15) / 16;
						out.write(blocks);
						out.write(Arrays.copyOf(text, blocks * 16));
					}
					// The stream then ends after 2 * METAINT audio bytes; a live server keeps
					// sending.
					out.write(audio, METAINT, METAINT);
				} catch (IOException e) {
					// the listener went away
				}
		}, "ContentHost live");
		t.setDaemon(true);
		t.start();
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
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, head ? -1 : body.length);
				if (!head)
					exchange.getResponseBody().write(body);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			if (head)
				exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : file.length());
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
			case "png":
				return "image/png";
			case "html":
				return "text/html; charset=utf-8";
			default:
				return "application/octet-stream";
		}
	}
}
