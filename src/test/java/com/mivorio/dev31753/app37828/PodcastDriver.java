package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import contenthost.ContentHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives a podcast screen as a user does, for the podcast screens' tests: launch it against the
 * content host, read its rows, pick a row's context-menu item, click a player control, select an
 * options item, and wait for the services. Every test that runs services ends with reset().
 */
final class PodcastDriver {

	/** The row menu's items by group (the screen's action), the same on every podcast screen. */
	static final int SHARE = 4, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, STREAM = 14, PLAY = 15,
			PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

	/**
	 * Only static helpers; this class is never instantiated.
	 */
	private PodcastDriver() {
	}

	/** Starts the content host and launches the screen (created, started, resumed). */
	static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		try {
			// Every launch starts the host, so screen tests need no setup method of their own.
			ContentHost.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// setup() runs create, start and resume.
		return Robolectric.buildActivity(screen).setup();
	}

	/** Launches the screen and waits until its list shows rows rows and both services are bound. */
	static <T extends Activity> T open(Class<T> screen, int rows) {
		T activity = launch(screen).get();
		waitForRows(activity, rows);
		return activity;
	}

	/**
	 * Ends the test's process, for @After: the services stop and the cache maps they kept in memory
	 * (static, so they would outlive the test) are gone; the content host answers at once again.
	 */
	static void reset() {
		// The latency is reset first, so a test that slowed the host leaves no delay for the next
		// one.
		ContentHost.setLatency(0);
		Host.reset();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Each cache file's map is registered as null: the shared one and one per podcast screen.
		// A new screen needs its number here.
		for (String podcast : new String[] { "2962", "5527", "5530", "6754", "9094", "37568", "37569", "37570" })
			AudioCacheService.registerCacheMap("Podcast" + podcast + "_cache.dat", null);
	}

	/** Idles the main looper until cond holds (10 s at most). */
	static void until(BooleanSupplier cond) {
		Host.idleUntil(cond, 10000);
	}

	/** Collects the app's local broadcasts of these actions (category DEFAULT, as the app sends them). */
	static List<Intent> localBroadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent matches only if the filter lists all of its categories, so without DEFAULT the
		// app's broadcasts would not be collected.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Filled on the main looper as broadcasts are delivered, so readers must idle it before
		// reading.
		List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static AudioService audio() {
		return Host.service(AudioService.class);
	}

	static AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	static RecyclerView list(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** Waits until the list shows rows rows, the services run and what they posted has run. */
	static void waitForRows(Activity activity, int rows) {
		until(() -> list(activity).getChildCount() == rows && audio() != null && cache() != null);
	}

	/** The texts a row shows, top to bottom: title, state, date. */
	static List<String> row(Activity activity, int index) {
		List<String> texts = new ArrayList<>();
		// getChildAt counts laid-out rows, not adapter positions, so after scrolling index 0 is
		// the top row shown.
		collectTexts(list(activity).getChildAt(index), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// Depth-first, so texts come in layout order.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Drags the list up by dy pixels (a finger moving from the list's middle). */
	static void drag(Activity activity, int dy) {
		RecyclerView list = list(activity);
		// Starts from the list's middle; for example, at 600 px high and dy 1000, the finger goes
		// from y 300 to y -700.
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
		drag(list, x, y, x, y - dy);
	}

	/** A finger drag over the view from (fromX, fromY) to (toX, toY). */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Four moves 10 ms apart, each a quarter of the way: dy 1000 gives 250, 500, 750 and 1000
		// px. Then up at 50 ms.
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The first row the list shows whole. */
	static int firstShown(Activity activity) {
		// Returns -1 when no row is shown whole.
		return ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/** Taps a row. */
	static void tapRow(Activity activity, int index) {
		list(activity).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and returns its context menu (a dialog of the items the screen added). */
	static AlertDialog rowMenu(Activity activity, int index) {
		// performLongClick is true only if the long press was handled, which here means the screen
		// opened a context menu.
		assertTrue(list(activity).getChildAt(index).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no context menu", menu != null && menu.isShowing());
		return menu;
	}

	/** The groups (actions) of the items in a row's context menu, in order; the menu is closed. */
	static List<Integer> rowMenuGroups(Activity activity, int index) {
		AlertDialog menu = rowMenu(activity, index);
		List<Integer> groups = new ArrayList<>();
		ListAdapter items = menu.getListView().getAdapter();
		// Groups are compared instead of titles, so the checks do not depend on strings.
		for (int p = 0; p < items.getCount(); p++)
			groups.add(((MenuItem) items.getItem(p)).getGroupId());
		// Dismissed, so the next rowMenu call finds the new dialog as the latest one.
		menu.dismiss();
		return groups;
	}

	/** Long-presses a row and picks the context-menu item of that group (the screen's action). */
	static void pickRowItem(Activity activity, int index, int group) {
		AlertDialog menu = rowMenu(activity, index);
		ListAdapter items = menu.getListView().getAdapter();
		for (int p = 0; p < items.getCount(); p++) {
			if (((MenuItem) items.getItem(p)).getGroupId() == group) {
				// The position and id are both p; no view is passed.
				menu.getListView().performItemClick(null, p, p);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A group the row does not offer fails the test instead of doing nothing.
		throw new AssertionError("row " + index + " offers no item of group " + group);
	}

	/**
	 * Runs what the main looper holds (a service connecting starts its task there), then waits until
	 * the AsyncTasks started so far (they run one after another) and their results have run.
	 */
	static void awaitTasks() {
		shadowOf(Looper.getMainLooper()).idle();
		// execute() runs tasks one after another, so this empty task finishes only after every
		// task started before it.
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		// FINISHED is set on the main looper, so until's idling is what lets it happen.
		until(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Taps the repeat indicator three times: it repeats the track, then all tracks, then is off. */
	static void assertRepeatCycles(Activity screen) {
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			// Each tap moves one step starting from OFF; a screen starting in another mode fails
			// here.
			control(screen, R.id.indicator_repeat);
			assertEquals(mode, audio().getPlaylist().repeatMode);
		}
	}

	/** Clicks a player control (R.id.play, pause, stop, prev, next, indicator_repeat ...). */
	static void control(Activity activity, int id) {
		// performClick is true only when the view had a click listener.
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's options menu (its toolbar's), prepared as when the user opens it. */
	static Menu options(Activity activity) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Preparing the menu sets which items are visible, as when the user opens it.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Selects an options-menu item, which must be shown. */
	static void option(Activity activity, int id) {
		Menu menu = options(activity);
		MenuItem item = menu.findItem(id);
		// performIdentifierAction would also run a hidden item, so visibility is checked first.
		assertTrue("options item not shown", item != null && item.isVisible());
		menu.performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the screen started (or null), e.g. a share or the episode screen. */
	static Intent started(Activity activity) {
		// Each call removes the intent it returns, so a second call gives the next started
		// activity.
		return shadowOf(activity).getNextStartedActivity();
	}
}
