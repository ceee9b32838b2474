package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev31753.app37828.FeedContract.ChannelsTable;
import com.mivorio.dev31753.app37828.FeedContract.ItemsTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import contenthost.ContentHost;

import static com.mivorio.dev31753.app37828.PodcastDriver.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The RSS reader as a user drives it: Rss39295's cards from the content host's feed, refresh,
 * the item pages of RSSClassicContentActivity, share, the item's link.
 */
@RunWith(RobolectricTestRunner.class)
public class RssScreensTest {

	/**
	 * The share and link asserts compare whole URLs against this, so it must match the address the
	 * content host serves the feed from.
	 */
	private static final String HOST = "http://127.0.0.1:18780/rss/";
	/**
	 * The titles are listed in card order, newest first. openItem and title checks index this
	 * array by card position.
	 */
	private static final String[] TITLES = { "New Harbour Ferry", "Market Opens Early", "Library Extends Hours" };

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ContentHost.start();
	}

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	/** Opens the list and waits until it shows the feed's cards. */
	private ActivityController<Rss39295> openList() {
		ActivityController<Rss39295> controller = Robolectric.buildActivity(Rss39295.class).setup();
		waitForCards(controller.get(), 3);
		return controller;
	}

	private static RecyclerView cards(Rss39295 list) {
		return list.findViewById(R.id.recycler);
	}

	private static void waitForCards(Rss39295 list, int count) {
		Host.idleUntil(() -> cards(list).getChildCount() == count, 20000);
	}

	private static String title(View card) {
		// Child 1 of a card is its title view, so a change to the card layout breaks this.
		return ((TextView) ((ViewGroup) card).getChildAt(1)).getText().toString();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the card and opens the item pages with the intent the tap started. */
	private RSSClassicContentActivity openItem(Rss39295 list, int position) {
		cards(list).getChildAt(position).performClick();
		Intent intent = nextStarted();
		assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
		RSSClassicContentActivity item = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
		// This waits for the page in sight to carry the tapped card's title, not merely for any
		// page to exist.
		Host.idleUntil(() -> page(item) != null && pageTitle(item).equals(TITLES[position]), 20000);
		return item;
	}

	/** The page in sight. */
	private static View page(RSSClassicContentActivity item) {
		ViewPager pager = item.findViewById(R.id.pager);
		// A pager child is in sight when its left edge equals the scroll offset. Before layout the
		// width is 0, so null comes back and callers keep waiting.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getWidth() > 0 && pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		return null;
	}

	private static String pageTitle(RSSClassicContentActivity item) {
		return ((TextView) page(item).findViewById(R.id.rss_content_title)).getText().toString();
	}

	private String lastUpdate() {
		try (Cursor c = app.getContentResolver().query(ChannelsTable.CONTENT_URI, new String[] { "last_update" }, null, null, null)) {
			// This assumes at least one channel row. It reads the first row only.
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private void deleteItems(String where) {
		app.getContentResolver().delete(ItemsTable.CONTENT_URI, where, null);
	}

	@Test
	public void listsTheItemsNewestFirstWithImagesAndFetchesWhenOlderThanFiveMinutes() {
		ActivityController<Rss39295> controller = openList();
		RecyclerView cards = cards(controller.get());
		Host.idleUntil(() -> {
			for (int i = 0; i < 3; i++)
				if (!(((ImageView) cards.getChildAt(i).findViewById(R.id.card_image)).getDrawable() instanceof BitmapDrawable))
					return false;
			return true;
		}, 20000);
		for (int i = 0; i < 3; i++)
			assertEquals(TITLES[i], title(cards.getChildAt(i)));
		controller.pause().stop().destroy();

		// a stored copy of a minute ago is shown as it is
		String stamp = lastUpdate();
		// If opening the list fetched again, the deleted item would come back and the stamp would
		// change. Two cards prove the stored copy was used.
		deleteItems("title = 'Market Opens Early'");
		controller = Robolectric.buildActivity(Rss39295.class).setup();
		assertEquals(stamp, lastUpdate());
		waitForCards(controller.get(), 2);
		controller.pause().stop().destroy();

		// one of six minutes ago is fetched again
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The stamp uses the same pattern in UTC, so the app reads it as 6 * 60000 = 360000 ms
		// old, over the five-minute limit.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		ContentValues values = new ContentValues();
		values.put("last_update", format.format(new Date(System.currentTimeMillis() - 6 * 60000)));
		app.getContentResolver().update(ChannelsTable.CONTENT_URI, values, null, null);
		controller = Robolectric.buildActivity(Rss39295.class).setup();
		waitForCards(controller.get(), 3);
		// The refetch put "Market Opens Early" back in its middle place.
		assertEquals(TITLES[1], title(cards(controller.get()).getChildAt(1)));
	}

	@Test
	public void refreshesOnPullAndFromTheMenu() {
		Rss39295 list = openList().get();
		SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_container);
		// With 500 ms latency the refresh is still running when the spinner is checked.
		ContentHost.setLatency(500);

		deleteItems(null);
		waitForCards(list, 0);
		// A downward drag from y 20 to 300 pulls the list far enough to start a refresh.
		drag(swipe, 100, 20, 100, 300);
		assertTrue(swipe.isRefreshing());
		Host.idleUntil(() -> !swipe.isRefreshing(), 20000);
		waitForCards(list, 3);

		deleteItems(null);
		waitForCards(list, 0);
		MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
		list.onOptionsItemSelected(refresh);
		// The menu refresh shows progress as an expanded action view. Waiting for it to expand and
		// then collapse brackets the whole fetch.
		Host.idleUntil(refresh::isActionViewExpanded, 20000);
		Host.idleUntil(() -> !refresh.isActionViewExpanded(), 20000);
		waitForCards(list, 3);
	}

	@Test
	public void aFeedThatCantBeFetchedEndsTheSpinnerAndKeepsTheItems() throws IOException {
		Rss39295 list = openList().get();
		SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_container);
		int closedPort;
		// Port 0 gets a free port. Closing the socket leaves a port nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ProxySelector original = ProxySelector.getDefault();
		// no connection gets through
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URL is sent through a proxy at that closed port, so each connection is
				// refused.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			drag(swipe, 100, 20, 100, 300);
			assertTrue(swipe.isRefreshing());
			Host.idleUntil(() -> !swipe.isRefreshing(), 20000);
		} finally {
			// The default selector is restored even when an assert fails, since it is JVM-wide.
			ProxySelector.setDefault(original);
		}
		assertEquals(3, cards(list).getChildCount());
		assertEquals(TITLES[0], title(cards(list).getChildAt(0)));
	}

	@Test
	public void opensAnItemSwipesToTheNextAndGoesUpToTheList() {
		RSSClassicContentActivity item = openItem(openList().get(), 1);
		View page = page(item);
		// The date is shown relative to now, so the expectation is computed the same way and not
		// fixed.
		assertEquals(DateParser.formatRelative(DateParser.parse("2025-06-10 09:30:00"), new Date()),
				((TextView) page.findViewById(R.id.rss_content_date)).getText().toString());
		WebView web = page.findViewById(R.id.rss_content_web);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The Saturday market starts an hour earlier"));

		ViewPager pager = item.findViewById(R.id.pager);
		// A right-to-left drag across nearly the whole width moves to the next item, position 2.
		drag(pager, pager.getWidth() - 10, 100, 10, 100);
		Host.idleUntil(() -> pageTitle(item).equals(TITLES[2]), 5000);
		assertEquals(2, pager.getCurrentItem());

		shadowOf(item).clickMenuItem(android.R.id.home);
		assertEquals(Rss39295.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void sharesAnItemFromTheListAndFromItsPage() {
		Rss39295 list = openList().get();
		cards(list).getChildAt(0).performLongClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// From the list, the shared text is the link followed by ": ". The page's share below puts
		// the title first.
		assertEquals(HOST + "harbour.html: ", send.getStringExtra(Intent.EXTRA_TEXT));

		RSSClassicContentActivity item = openItem(list, 0);
		shadowOf(item).clickMenuItem(R.id.share);
		send = nextStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(TITLES[0] + ": " + HOST + "harbour.html", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pagesThatLoseTheirItemsKeepTheMenuAndUpWithoutAnUpIntentClosesThem() {
		cards(openList().get()).getChildAt(0).performClick();
		Intent intent = nextStarted();
		// With no UP_INTENT, Up must finish the page and start nothing.
		intent.removeExtra("UP_INTENT");
		RSSClassicContentActivity item = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
		Host.idleUntil(() -> item.pagerAdapter.getCount() == 3, 20000);
		deleteItems(null);
		Host.idleUntil(() -> item.pagerAdapter.getCount() == 0, 20000);
		item.invalidateOptionsMenu();
		// The main looper is run so the rebuilt menu is in place before share is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(item).getOptionsMenu().findItem(R.id.share).isVisible());

		shadowOf(item).clickMenuItem(android.R.id.home);
		assertTrue(item.isFinishing());
		assertEquals(null, nextStarted());
	}

	@Test
	public void opensTheItemsLink() {
		RSSClassicContentActivity item = openItem(openList().get(), 2);
		page(item).findViewById(R.id.rss_content_title).performClick();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(HOST + "library.html", view.getDataString());
		// Opening the link leaves the item page open.
		assertFalse(item.isFinishing());
	}
}
