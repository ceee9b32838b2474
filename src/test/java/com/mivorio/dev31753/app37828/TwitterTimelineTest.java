/*
 * Tests the TwitterTimeline screen under Robolectric, with TwitterApi and ContentHost started
 * before each test. open() builds and sets up the activity, looks up its SwipeRefreshLayout and
 * RecyclerView, and waits until refreshing stops, which is the only signal these tests use for the
 * end of a load. Later loads are started by drags and waited for in the same way through idle().
 * Rows are read back through the adapter for tweet ids and through the child views for text and
 * coloured spans. close() undoes the server limit, the token URL property and the activity, so no
 * test leaves them set for the next.
 */
package com.mivorio.dev31753.app37828;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import contenthost.ContentHost;
import twitterapi.TwitterApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timeline screen against the Twitter API stand-in: what its rows show, pull for newer tweets,
 * scroll for older ones, tap, row menu, rate limit and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTimelineTest {

	/**
	 * Null until open() runs, which close() checks before tearing the activity down.
	 */
	private ActivityController<TwitterTimeline> controller;
	private TwitterTimeline activity;
	private SwipeRefreshLayout swipe;
	private RecyclerView list;

	@Before
	public void startServers() throws Exception {
		TwitterApi.start();
		ContentHost.start();
	}

	@After
	public void close() {
		// Zero lifts the posted limit, as pullLoadsNewerTweets shows when it calls this to let
		// newer tweets appear.
		TwitterApi.postedUpTo(0);
		// The token URL is a JVM-wide system property set by errorsShowTheirMessage, so it is
		// cleared to keep it out of later tests.
		System.clearProperty("twitter4j.oauth2.tokenURL");
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Opens the screen and waits for its first load to end. */
	private void open() {
		controller = Robolectric.buildActivity(TwitterTimeline.class).setup();
		activity = controller.get();
		swipe = activity.findViewById(R.id.swipe_container);
		list = activity.findViewById(R.id.recycler);
		idle();
	}

	private void idle() {
		// Waits at most 10000 ms for the refresh indicator to turn off.
		Host.idleUntil(() -> !swipe.isRefreshing(), 10000);
	}

	private long id(int row) {
		// The id comes from the adapter's item rather than from the view.
		return ((TweetAdapter) list.getAdapter()).getItem(row).getId();
	}

	private String text(int row, int viewId) {
		// getChildAt indexes the laid-out children, so row must be one of the shown views.
		return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
	}

	/** The parts of a row's text in the accent colour. */
	private List<String> highlighted(int row) {
		Spanned text = (Spanned) ((TextView) list.getChildAt(row).findViewById(R.id.twitter_description)).getText();
		List<String> parts = new ArrayList<>();
		// Every ForegroundColorSpan must have exactly this ARGB value; the covered substrings are
		// sorted so that span order does not matter.
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			assertEquals(0xFFFF4081, span.getForegroundColor());
			parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		Collections.sort(parts);
		return parts;
	}

	/** A finger drag over the view from fromY to toY. */
	private static void drag(View view, float fromY, float toY) {
		// Drags at x 100: downward from the top (10 to 400) pulls to refresh, and upward (400 to
		// -5000) scrolls to the end.
		PodcastDriver.drag(view, 100, fromY, 100, toY);
	}

	@Test
	public void showsTheNewestTweets() throws Exception {
		open();
		// The first page has ten rows, and the newest is 1012.
		assertEquals(10, list.getChildCount());
		assertEquals(1012, id(0));
		assertEquals("Mivorio", text(0, R.id.twitter_name));
		assertEquals("@mivorio", text(0, R.id.twitter_screenname));
		// The row's date is compared with DateParser.formatRelative of the parsed created_at
		// against now, so the check holds whenever it runs.
		Date created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse("Sun Jun 15 10:00:00 +0000 2025");
		assertEquals(DateParser.formatRelative(created, new Date()), text(0, R.id.twitter_date));
		assertTrue(text(0, R.id.twitter_description).startsWith("Lists That Work"));
		// Sorted order puts '#' (35) before '@' (64) before 'h' (104), which fixes the list order.
		assertEquals(Arrays.asList("#lists", "http://127.0.0.1:18780/podcast6754/feed.rss"), highlighted(0));
		assertEquals(Arrays.asList("#quiethours", "@fieldrecordist", "@harbourradio"), highlighted(1));
		ImageView avatar = list.getChildAt(0).findViewById(R.id.thumbnail);
		// The avatar loads asynchronously, so the test waits until the ImageView has a drawable.
		Host.idleUntil(() -> avatar.getDrawable() != null, 10000);
	}

	@Test
	public void pullLoadsNewerTweets() {
		// Limiting the server to 1010 makes the first page start at 1010; after the limit is
		// lifted, a pull must put 1012 and 1011 above it, giving 12 rows.
		TwitterApi.postedUpTo(1010);
		open();
		assertEquals(1010, id(0));
		TwitterApi.postedUpTo(0);
		drag(swipe, 10, 400);
		assertTrue(swipe.isRefreshing());
		idle();
		assertEquals(12, list.getChildCount());
		assertEquals(1012, id(0));
		assertEquals(1011, id(1));
		assertEquals(1010, id(2));
	}

	@Test
	public void scrollToTheEndLoadsOlderTweets() {
		open();
		// Row 9, the last of the first page, is 1003; scrolling past it appends 1002 and 1001.
		assertEquals(1003, id(9));
		drag(swipe, 400, -5000);
		idle();
		assertEquals(12, list.getChildCount());
		assertEquals(1002, id(10));
		assertEquals(1001, id(11));
	}

	@Test
	public void tapOpensTheTweetOnTheWebWithoutTwitterApp() {
		open();
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, startActivity fails for any intent that nothing resolves, so
		// the tap can only succeed through the browser entry registered below.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/mivorio/status/1012"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		list.getChildAt(0).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(web.getData(), started.getData());
	}

	@Test
	public void rowMenuSharesAndFollows() {
		open();
		// Builds row 1's context menu directly and passes its items to onContextItemSelected as if
		// the user had chosen them.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(1).createContextMenu(menu);
		assertEquals("Follow @mivorio", menu.findItem(R.id.follow_user).getTitle().toString());

		activity.onContextItemSelected(menu.findItem(R.id.share));
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Share goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening back to Quiet Hours"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" -- Mivorio (@mivorio)"));

		activity.onContextItemSelected(menu.findItem(R.id.follow_user));
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("twitter://user?screen_name=mivorio", profile.getDataString());
	}

	@Test
	public void rateLimitShowsWhenToTryAgainAndTheNextTryWaits() {
		// The next request hits the rate limit, so the first load shows no rows and a toast giving
		// the retry time.
		TwitterApi.rateLimitNext(90);
		open();
		assertEquals(0, list.getChildCount());
		String shown = ShadowToast.getTextOfLatestToast();
		assertTrue(shown, shown.startsWith("Twitter asks to wait. Try again after "));
		ShadowToast.reset();

		// After ShadowToast.reset, the latest toast equals the earlier text only if it was shown
		// again, and no refresh may start while the wait lasts.
		drag(swipe, 10, 400);
		assertFalse(swipe.isRefreshing());
		assertEquals(shown, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorsShowTheirMessage() {
		// Overrides twitter4j's OAuth2 token URL by system property so the token request cannot
		// succeed; close() clears it.
		System.setProperty("twitter4j.oauth2.tokenURL", "http://127.0.0.1:1/oauth2/token");
		Application app = RuntimeEnvironment.getApplication();
		// the system grants a normal permission at install
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the online state can be restored after the offline open.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open();
		assertEquals("No data connection.", ShadowToast.getTextOfLatestToast());

		// Once back online, a pull reaches the token step and ends with the missing credentials
		// toast, still with no rows.
		shadowOf(cm).setActiveNetworkInfo(online);
		drag(swipe, 10, 400);
		idle();
		assertEquals(activity.getString(R.string.twitter_missing_oath_credentials), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getChildCount());
	}
}
