// Stand-in for Twitter's REST API (api.twitter.com): the two calls twitter4j makes for a user's
// timeline, POST /oauth2/token and GET /1.1/statuses/user_timeline.json, over HTTP on 127.0.0.1:18781,
// answered from the statuses kept beside it in stubs/twitterapi/statuses.json.
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class TwitterApi {

	private static final int PORT = 18781;
	/** The bearer token handed out for any non-empty key and secret. */
	private static final String TOKEN = "AAAAstandin";
	/** Set: the next timeline request is refused with 420 and Retry-After of that many seconds. A
	 * system property, so that every class loader sets the one that the running server reads. */
	private static final String RATE_LIMIT = "twitterapi.rateLimit";
	/** Set: the statuses after this id are not posted yet (a system property for the same reason). */
	private static final String POSTED_UP_TO = "twitterapi.postedUpTo";

	private static HttpServer server;

	private TwitterApi() {
	}

	/**
	 * Starts serving once; a later call, or one while another class loader or process already
	 * serves the port, does nothing.
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		File statuses = new File(System.getProperty("basedir", "."), "stubs/twitterapi/statuses.json");
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		} catch (BindException e) {
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TwitterApi");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/oauth2/token", TwitterApi::token);
		server.createContext("/1.1/statuses/user_timeline.json", exchange -> timeline(statuses, exchange));
		server.start();
	}

	/** Answers the next timeline request with status 420 and Retry-After: seconds. */
	public static void rateLimitNext(int seconds) {
		System.setProperty(RATE_LIMIT, Integer.toString(seconds));
	}

	/** Serves only the statuses up to id, as if the later ones were posted afterwards; 0 serves all. */
	public static void postedUpTo(long id) {
		if (id == 0)
			System.clearProperty(POSTED_UP_TO);
		else
			System.setProperty(POSTED_UP_TO, Long.toString(id));
	}

	/** Basic auth base64(key:secret) with both non-empty gets the bearer token; anything else 403. */
	private static void token(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] keySecret = {};
		// The request body is not read; Twitter also requires grant_type=client_credentials there.
		if ("POST".equals(exchange.getRequestMethod()) && auth != null && auth.startsWith("Basic "))
			keySecret = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		if (keySecret.length == 2 && !keySecret[0].isEmpty() && !keySecret[1].isEmpty())
			send(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + TOKEN + "\"}");
		else
			send(exchange, 403, error(99, "Unable to verify your credentials"));
	}

	/** The newest statuses of screen_name first, after since_id, up to max_id, count (20) a page. */
	private static void timeline(File statuses, HttpExchange exchange) throws IOException {
		if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, error(89, "Invalid or expired token."));
			return;
		}
		String wait = (String) System.getProperties().remove(RATE_LIMIT);
		if (wait != null) {
			exchange.getResponseHeaders().set("Retry-After", wait);
			// Twitter's API v1.1 answers a rate limit with 429 Too Many Requests; 420 is the
			// status its v1 used.
			send(exchange, 420, error(420, "Enhance Your Calm"));
			return;
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String name = query.getOrDefault("screen_name", "");
		long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
		long maxId = Math.min(Long.parseLong(query.getOrDefault("max_id", Long.toString(Long.MAX_VALUE))),
				Long.parseLong(System.getProperty(POSTED_UP_TO, Long.toString(Long.MAX_VALUE))));
		int count = Math.min(200, Integer.parseInt(query.getOrDefault("count", "20")));
		int skip = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * count;
		try {
			JSONArray all = new JSONArray(new String(Files.readAllBytes(statuses.toPath()), StandardCharsets.UTF_8));
			List<JSONObject> found = new ArrayList<>();
			for (int i = all.length() - 1; i >= 0; i--) { // the file keeps them oldest first
				JSONObject status = all.getJSONObject(i);
				if (status.getJSONObject("user").getString("screen_name").equalsIgnoreCase(name))
					found.add(status);
			}
			// A user with no statuses gets 404 here; Twitter answers an existing user without
			// statuses with 200 and an empty array.
			if (found.isEmpty()) {
				send(exchange, 404, error(34, "Sorry, that page does not exist."));
				return;
			}
			JSONArray page = new JSONArray();
			for (JSONObject status : found) {
				long id = status.getLong("id");
				if (id > sinceId && id <= maxId && skip-- <= 0 && page.length() < count)
					page.put(status);
			}
			send(exchange, 200, page.toString());
		} catch (JSONException e) {
			send(exchange, 500, error(131, e.getMessage()));
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return map;
	}

	private static String error(int code, String message) {
		return "{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		} finally {
			exchange.close();
		}
	}
}
