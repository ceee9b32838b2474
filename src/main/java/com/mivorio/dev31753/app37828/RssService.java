/*
 * Start requests queue onto one worker thread, so feeds are fetched one after another in arrival
 * order, and each calls stopSelf with its own start id when done. A fetch streams the response
 * through a namespace-aware pull parser and hands every item or entry element to readItem, which
 * consumes it up to its end tag and turns it into provider columns. The stopped flag and the
 * connection field are shared between that worker and onDestroy on the main thread, which is why
 * both are volatile.
 */
package com.mivorio.dev31753.app37828;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.mivorio.dev31753.app37828.FeedContract.ItemsTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the feed at the "URL" extra on a worker thread, reads its RSS 2.0 items or Atom entries
 * and stores each under the "CHANNEL_ID" extra in RSSFeedProvider. FEED_STARTING tells the screens
 * that a fetch began, FEED_PROCESSED that it ended, well or not; both carry the URL.
 */
public class RssService extends Service {
	private static final String TAG = "RssService";
	private static final String ACTION_PREFIX = "com.mivorio.dev31753.app37828.intent.action.";
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String MEDIA = "http://search.yahoo.com/mrss/";
	/**
	 * Captures the src value of an img tag in either quote style, ignoring case; e.g. <IMG alt=x
	 * src='a.png'> gives a.png.
	 */
	private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

	/**
	 * A single thread, so two fetches never overlap and one feed's items are all inserted before
	 * the next feed starts.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile boolean stopped;
	/**
	 * Lets onDestroy disconnect the connection in use, which ends a read the worker is blocked on;
	 * null between fetches.
	 */
	private volatile HttpURLConnection connection;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Without a URL there is nothing to fetch, so this start is released at once.
		if (intent == null || intent.getStringExtra("URL") == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final String url = intent.getStringExtra("URL");
		// Items are stored under -1 when the extra is missing.
		final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		// stopSelf runs after fetch returns, also after a failed read, since fetch handles its
		// read and parse errors itself.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				fetch(url, channelId, mediaSupport);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	/** Ends the fetch under way: the connection closes and no more items are stored. */
	@Override
	public void onDestroy() {
		// Set before the worker is interrupted and the connection dropped, so the worker stores
		// nothing more and logs no error for that stop.
		stopped = true;
		worker.shutdownNow();
		// Read once into a local because the worker may clear the field meanwhile.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		super.onDestroy();
	}

	private void broadcast(String action, String url, boolean finished) {
		Intent intent = new Intent(ACTION_PREFIX + action);
		// Limits delivery to this app's receivers.
		intent.setPackage(getPackageName());
		intent.putExtra("URL", url);
		// Only FEED_PROCESSED carries STARTING, as false.
		if (finished) {
			intent.putExtra("STARTING", false);
		}
		sendBroadcast(intent);
	}

	private void fetch(String feedUrl, long channelId, boolean mediaSupport) {
		// Sent before the URL is even parsed, so a malformed URL still yields a matching
		// FEED_PROCESSED from the finally block.
		broadcast("FEED_STARTING", feedUrl, false);
		HttpURLConnection c = null;
		try {
			URL url = new URL(feedUrl);
			c = (HttpURLConnection) url.openConnection();
			// Published before the first blocking call so onDestroy can cut it while the worker
			// waits.
			connection = c;
			// 15 s to connect, 30 s per read; a timeout throws IOException and the feed counts as
			// unread.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			// Any other status, such as 304 or 404, ends the fetch as a failure.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(feedUrl + ": HTTP " + c.getResponseCode());
			}
			InputStream in = c.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser detect it from the XML declaration.
			parser.setInput(in, null);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !stopped; event = parser.next()) {
				// With namespaces processed, getName is the local name, so RSS item and Atom entry
				// match in any namespace.
				if (event == XmlPullParser.START_TAG && ("item".equals(parser.getName()) || "entry".equals(parser.getName()))) {
					// readItem leaves the parser on the element's end tag, so the next step moves
					// past it.
					ContentValues values = readItem(parser, url, mediaSupport);
					values.put("channel_id", channelId);
					// Checked again because the service may have been destroyed while readItem
					// ran.
					if (!stopped) {
						getContentResolver().insert(ItemsTable.CONTENT_URI, values);
					}
				}
			}
		} catch (IOException | XmlPullParserException e) {
			// After a stop, the error is usually the disconnect itself, so it is not logged.
			if (!stopped) {
				Log.w(TAG, "feed " + feedUrl + " not read", e);
			}
		} finally {
			connection = null;
			if (c != null) {
				c.disconnect();
			}
			// Runs on success, failure and stop alike, so screens can always close their progress
			// state for this URL.
			broadcast("FEED_PROCESSED", feedUrl, true);
		}
	}

	/** The columns of the item or entry that starts at the parser's tag; it ends on its end tag. */
	private static ContentValues readItem(XmlPullParser p, URL base, boolean mediaSupport) throws IOException, XmlPullParserException {
		// The loop ends only on the end tag at this depth; e.g. for an item at depth 3, </title>
		// at depth 4 passes and </item> at depth 3 stops it.
		int depth = p.getDepth();
		String title = null, link = null, description = null, summary = null, content = null;
		String date = null, updated = null, author = null, thumb = null, mediaLink = null, guid = null;
		while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = p.getName();
			boolean atom = ATOM.equals(p.getNamespace());
			// Atom links keep the address in href, media and enclosure elements in url; one lookup
			// serves every branch below.
			String url = p.getAttributeValue(null, p.getName().equals("link") ? "href" : "url");
			String type = p.getAttributeValue(null, "type");
			// continue keeps media elements such as media:title from reaching the plain-name
			// branches and overwriting the title.
			if (MEDIA.equals(p.getNamespace())) {
				// media:thumbnail, or media:content of an image, audio or video
				String medium = p.getAttributeValue(null, "medium");
				// The first image found wins; thumb == null keeps later ones from replacing it.
				if (url != null && ("thumbnail".equals(name) || isType("image", type, medium)) && thumb == null) {
					thumb = resolve(base, url);
				} else if (url != null && "content".equals(name) && (isType("audio", type, medium) || isType("video", type, medium)) && mediaLink == null) {
					mediaLink = resolve(base, url);
				}
				continue;
			}
			// && binds tighter than ||, so this is an RSS enclosure, or an Atom link whose rel is
			// enclosure.
			if ("enclosure".equals(name) || atom && "link".equals(name) && "enclosure".equals(p.getAttributeValue(null, "rel"))) {
				if (url != null && isType("image", type, null) && thumb == null) {
					thumb = resolve(base, url);
				} else if (url != null && (isType("audio", type, null) || isType("video", type, null)) && mediaLink == null) {
					mediaLink = resolve(base, url);
				}
			} else if (atom && "link".equals(name)) {
				String rel = p.getAttributeValue(null, "rel");
				// An Atom link with no rel or rel alternate is the page link; the first one is
				// kept.
				if (url != null && (rel == null || "alternate".equals(rel)) && link == null) {
					link = resolve(base, url);
				}
			} else if ("link".equals(name)) {
				// A relative path resolves against the feed's own URL.
				link = resolve(base, p.nextText().trim());
			} else if ("title".equals(name)) {
				title = p.nextText().trim();
			} else if ("description".equals(name)) {
				description = p.nextText();
			} else if ("summary".equals(name)) {
				// Atom summary and content may be xhtml; readContent keeps that markup.
				summary = readContent(p, type);
			} else if ("encoded".equals(name) || atom && "content".equals(name)) {
				content = readContent(p, type);
			} else if ("pubDate".equals(name) || "published".equals(name) || "date".equals(name)) {
				date = p.nextText();
			} else if ("updated".equals(name)) {
				updated = p.nextText().trim();
			} else if ("author".equals(name) && atom) {
				author = readAtomName(p);
			} else if ("author".equals(name) || "creator".equals(name)) {
				author = p.nextText().trim();
			} else if ("guid".equals(name) || atom && "id".equals(name)) {
				guid = p.nextText().trim();
			}
		}

		ContentValues values = new ContentValues();
		// put leaves the key out on null.
		put(values, "title", title);
		put(values, "link", link);
		put(values, "description", description);
		put(values, "summary", summary);
		put(values, "content", content);
		put(values, "author", author);
		put(values, "guid", guid);
		put(values, "media_link", mediaLink);
		// updated and thumb are always present, as empty strings when unknown.
		values.put("updated", updated != null ? updated : "");
		if (thumb == null) {
			// The first img in content, then description, then summary.
			thumb = firstImage(base, content, description, summary);
		}
		values.put("thumb", thumb != null ? thumb : "");
		// The published date comes first, then updated; when neither parses, has_date false is
		// stored in place of pubdate.
		Date d = DateParser.parse(date != null ? date : updated);
		if (d != null) {
			values.put("pubdate", DateParser.store(d));
		} else {
			values.put("has_date", false);
		}
		return values;
	}

	private static void put(ContentValues values, String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	private static boolean isType(String kind, String type, String medium) {
		// E.g. kind audio with type audio/mpeg is true, while a type of audiobook is not, since
		// the slash must follow.
		return kind.equals(medium) || type != null && type.startsWith(kind + "/");
	}

	private static String resolve(URL base, String url) {
		// A malformed result falls back to the text as given.
		try {
			return new URL(base, url).toString();
		} catch (IOException e) {
			return url;
		}
	}

	/** The text of an Atom text construct; xhtml markup is kept as it stands. */
	private static String readContent(XmlPullParser p, String type) throws IOException, XmlPullParserException {
		// Non-xhtml text, including escaped html, comes back from nextText with its entities
		// decoded.
		if (!"xhtml".equals(type)) {
			return p.nextText();
		}
		StringBuilder html = new StringBuilder();
		// Rebuilds child tags and text as markup with local names and re-escaped values; e.g. a p
		// holding a &amp; b becomes <p>a &amp; b</p>.
		int depth = p.getDepth();
		while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
			switch (p.getEventType()) {
				case XmlPullParser.START_TAG:
					html.append('<').append(p.getName());
					for (int i = 0; i < p.getAttributeCount(); i++) {
						html.append(' ').append(p.getAttributeName(i)).append("=\"")
								.append(android.text.TextUtils.htmlEncode(p.getAttributeValue(i))).append('"');
					}
					html.append('>');
					break;
				case XmlPullParser.END_TAG:
					html.append("</").append(p.getName()).append('>');
					break;
				case XmlPullParser.TEXT:
					html.append(android.text.TextUtils.htmlEncode(p.getText()));
					break;
			}
		}
		return html.toString();
	}

	/** The name inside an Atom author element. */
	private static String readAtomName(XmlPullParser p) throws IOException, XmlPullParserException {
		String name = null;
		int depth = p.getDepth();
		// The last name child wins; null when there is none.
		while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() == XmlPullParser.START_TAG && "name".equals(p.getName())) {
				name = p.nextText().trim();
			}
		}
		return name;
	}

	/** The first image that one of the html texts shows, or null. */
	private static String firstImage(URL base, String... html) {
		// Texts are tried in the order passed, and nulls are skipped.
		for (String text : html) {
			Matcher m = text == null ? null : IMG.matcher(text);
			if (m != null && m.find()) {
				return resolve(base, m.group(1));
			}
		}
		return null;
	}
}
