/*
 * Drives RssService end to end under Robolectric: each test inserts a channel row through the
 * resolver, starts the service with a feed URL and that channel's id, and then waits for the
 * FEED_STARTING and FEED_PROCESSED broadcasts. The receiver registered in setUp appends those
 * broadcasts to received, and next() consumes that list from the front. After the wait, a test
 * reads the items table by channel_id to check what the fetch stored. A test must start the
 * service before it waits, and each wait drops any broadcasts of other actions that came first.
 */
package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.mivorio.dev31753.app37828.FeedContract.ChannelsTable;
import com.mivorio.dev31753.app37828.FeedContract.ItemsTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import contenthost.ContentHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * RssService as RSSActivityBase drives it: a channel row, the start intent, the global broadcasts,
 * and the items it leaves in RSSFeedProvider (created from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {

	/**
	 * Prefix of both broadcast actions; the filter and next() append FEED_STARTING or
	 * FEED_PROCESSED to it.
	 */
	private static final String ACTION = "com.mivorio.dev31753.app37828.intent.action.";
	/**
	 * Base that the expected item links, thumbs and media links start with, as well as the Atom
	 * and missing feed URLs.
	 */
	private static final String HOST = "http://127.0.0.1:18780/";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp and drained from the front by next(), so it
	 * behaves as a queue of broadcasts in arrival order.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// ContentHost is started before each test; stopServiceEndsTheFetch later changes its
		// latency.
		ContentHost.start();
		IntentFilter filter = new IntentFilter(ACTION + "FEED_STARTING");
		filter.addAction(ACTION + "FEED_PROCESSED");
		// DEFAULT is listed so that broadcasts carrying that category still match, because an
		// intent matches only if the filter lists each of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the application rather than on a component, so one receiver collects the
		// broadcasts of every fetch in a test, including a second fetch.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	/**
	 * Uses the URL as both title and link and returns the row id parsed from the URI that insert
	 * returns; takesChannelsWithoutLinks relies on link being unique for channels.
	 */
	private long channel(String url) {
		ContentValues values = new ContentValues();
		values.put("title", url);
		values.put("link", url);
		return ContentUris.parseId(app.getContentResolver().insert(ChannelsTable.CONTENT_URI, values));
	}

	/**
	 * Passes the URL, the channel id and the two boolean extras, then starts the service on the
	 * application context.
	 */
	private void start(String url, long channelId) {
		Intent intent = new Intent(app, RssService.class);
		intent.putExtra("URL", url);
		intent.putExtra("CHANNEL_ID", channelId);
		intent.putExtra("MEDIA_SUPPORT", true);
		intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
		app.startService(intent);
	}

	/** Waits for the broadcast with this action and returns it (the ones before it are dropped). */
	private Intent next(String action, long ms) {
		// On each check, drops head entries whose action differs; e.g. with [FEED_STARTING,
		// FEED_PROCESSED] queued and FEED_PROCESSED wanted, the first check removes FEED_STARTING
		// and returns true, so remove(0) below returns the wanted one.
		Host.idleUntil(() -> {
			while (!received.isEmpty() && !received.get(0).getAction().equals(ACTION + action))
				received.remove(0);
			return !received.isEmpty();
		}, ms);
		return received.remove(0);
	}

	/**
	 * Requires the starting broadcast to carry the same URL before it returns the processed
	 * broadcast; each wait allows 10000 ms.
	 */
	private Intent fetch(String url, long channelId) {
		start(url, channelId);
		assertEquals(url, next("FEED_STARTING", 10000).getStringExtra("URL"));
		return next("FEED_PROCESSED", 10000);
	}

	/** The rows as the list screen's loader reads them. */
	private Cursor items(long channelId) {
		// No sort order is given, so the rows come in the provider's default order, which
		// storesTheFeedsItems expects to be newest first.
		return app.getContentResolver().query(ItemsTable.CONTENT_URI, new String[] { "_id", "title", "summary",
				"description", "content", "link", "media_link", "pubdate", "_data", "thumb" }, "channel_id = ?",
				new String[] { Long.toString(channelId) }, null);
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException for a column missing from the
	 * projection, so a renamed column fails instead of reading as null.
	 */
	private static String get(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	@Test
	public void storesTheFeedsItemsNewestFirstOnce() {
		String url = app.getString(R.string.Rss39295_rss_feed_url);
		long channelId = channel(url);
		Intent done = fetch(url, channelId);
		assertEquals(url, done.getStringExtra("URL"));
		// The default of true makes a missing STARTING extra fail as well as a true one.
		assertFalse(done.getBooleanExtra("STARTING", true));

		Cursor c = items(channelId);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("New Harbour Ferry", get(c, "title"));
		// Pubdate is stored as yyyy-MM-dd HH:mm:ss text, shifted to UTC: an item at 10:00 +0200 is
		// stored at 08:00.
		assertEquals("2025-06-11 08:00:00", get(c, "pubdate"));
		assertEquals(HOST + "rss/harbour.html", get(c, "link"));
		assertEquals(HOST + "rss/img/harbour.png", get(c, "thumb"));
		assertEquals(HOST + "podcast2962/episode1.mp3", get(c, "media_link"));
		assertTrue(get(c, "content").contains("second ferry"));
		// Description keeps its HTML markup exactly, while content is only required to contain the
		// text.
		assertEquals("<p>A second ferry joins the morning route.</p>", get(c, "description"));
		c.moveToNext();
		assertEquals("Market Opens Early", get(c, "title"));
		assertEquals(HOST + "rss/img/market.png", get(c, "thumb"));
		c.moveToNext();
		// 10:00 at +0200 is the oldest, and the image of its content is its thumb
		assertEquals("2025-06-10 08:00:00", get(c, "pubdate"));
		assertEquals(HOST + "rss/img/library.png", get(c, "thumb"));
		c.close();

		// Refetching the same feed must not duplicate rows: the count stays at three.
		fetch(url, channelId);
		c = items(channelId);
		assertEquals(3, c.getCount());
		c.close();
	}

	@Test
	public void takesChannelsWithoutLinksAndItemsWithAnIntegerChannel() {
		// Exercises the provider through the resolver alone, without the service.
		ContentValues harbour = new ContentValues();
		harbour.put("title", "Harbour News");
		Uri first = app.getContentResolver().insert(ChannelsTable.CONTENT_URI, harbour);
		ContentValues market = new ContentValues();
		market.put("title", "Market News");
		// Neither has a link, and a channel's link is unique: the second is the first channel.
		assertEquals(first, app.getContentResolver().insert(ChannelsTable.CONTENT_URI, market));

		ContentValues item = new ContentValues();
		item.put("title", "Ferry");
		// The cast stores the channel id as an Integer instead of a Long, while items() binds the
		// id as a string, so the row must still match.
		item.put("channel_id", (int) ContentUris.parseId(first));
		app.getContentResolver().insert(ItemsTable.CONTENT_URI, item);
		Cursor c = items(ContentUris.parseId(first));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void readsAtomEntries() {
		// The Atom feed goes through the same service path; the query adds the updated, author and
		// guid columns.
		String url = HOST + "rss/atom.xml";
		long channelId = channel(url);
		fetch(url, channelId);
		Cursor c = app.getContentResolver().query(ItemsTable.CONTENT_URI, new String[] { "title", "link", "pubdate",
				"updated", "author", "guid", "thumb", "summary", "content" }, "channel_id = ?",
				new String[] { Long.toString(channelId) }, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Bridge Repairs", get(c, "title"));
		assertEquals(HOST + "rss/harbour.html", get(c, "link"));
		assertEquals("2025-06-12 09:00:00", get(c, "pubdate"));
		assertEquals("Ola Berg", get(c, "author"));
		assertEquals("urn:mivorio:notes:bridge", get(c, "guid"));
		assertEquals(HOST + "rss/img/harbour.png", get(c, "thumb"));
		assertEquals("The old bridge closes for a week.", get(c, "summary"));
		assertEquals("<p>The old bridge closes for a week in July.</p>", get(c, "content"));
		c.moveToNext();
		assertEquals("2025-06-11 16:00:00", get(c, "pubdate"));
		// Markup in the entry's content is kept as HTML, so only the fragment is checked.
		assertTrue(get(c, "content").contains("<p>Concerts every <b>Friday</b>.</p>"));
		c.close();
	}

	@Test
	public void aFeedThatCantBeFetchedKeepsTheStoredItems() {
		String url = app.getString(R.string.Rss39295_rss_feed_url);
		long channelId = channel(url);
		fetch(url, channelId);
		// A URL that cannot be fetched still ends with FEED_PROCESSED carrying that URL, and the
		// three rows from the first fetch remain.
		String missing = HOST + "rss/missing.xml";
		assertEquals(missing, fetch(missing, channelId).getStringExtra("URL"));
		Cursor c = items(channelId);
		assertEquals(3, c.getCount());
		c.close();
	}

	@Test
	public void stopServiceEndsTheFetch() {
		// Slows the host's answers so the fetch is still running at stopService; the 3000 ms wait
		// below then needs FEED_PROCESSED to follow the stop.
		ContentHost.setLatency(5000);
		String url = app.getString(R.string.Rss39295_rss_feed_url);
		long channelId = channel(url);
		start(url, channelId);
		next("FEED_STARTING", 10000);
		app.stopService(new Intent(app, RssService.class));
		assertEquals(url, next("FEED_PROCESSED", 3000).getStringExtra("URL"));
		Cursor c = items(channelId);
		// The interrupted fetch stores no items.
		assertEquals(0, c.getCount());
		c.close();
	}
}
