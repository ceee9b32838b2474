package com.mivorio.dev31753.app37828;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import contenthost.ContentHost;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Podcast37569 as a user drives it, against the content host: its list, from its resources, is a
 * live stream and two sets on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37569Test {

	/**
	 * The live stream's URI; the share text ends with it.
	 */
	private static final String LIVE = "http://127.0.0.1:18780/live/podcast37569";

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void theLiveRoomStreamsAndSharesWhatTheStreamPlays() {
		Podcast37569 screen = open(Podcast37569.class, 3);
		assertEquals(Arrays.asList("Live Room", "Opening Set", "Second Set"),
				Arrays.asList(row(screen, 0).get(0), row(screen, 1).get(0), row(screen, 2).get(0)));
		// A live stream has no file: its menu offers play and share, no download.
		assertEquals(Arrays.asList(PLAY, SHARE), rowMenuGroups(screen, 0));

		pickRowItem(screen, 0, PLAY);
		// The now-playing text comes from the stream's title, not from the row's title.
		until(() -> ContentHost.LIVE_TITLE.equals(audio().getNowPlayingText()));
		assertEquals("Playing", row(screen, 0).get(1));
		option(screen, R.id.share);
		// The share text is the listening_to string holding the stream title, then a space, then
		// the URI.
		assertEquals(screen.getString(R.string.listening_to, ContentHost.LIVE_TITLE) + " " + LIVE,
				started(screen).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsASet() {
		ActivityController<Podcast37569> controller = launch(Podcast37569.class);
		Podcast37569 screen = controller.get();
		waitForRows(screen, 3);
		pickRowItem(screen, 2, DOWNLOAD);
		until(() -> cache().isDownloaded("http://127.0.0.1:18780/podcast37569/set2.mp3"));
		assertEquals("Downloaded", row(screen, 2).get(1));
		// Now it plays from its file and can be deleted.
		assertEquals(Arrays.asList(PLAY, DELETE, SHARE), rowMenuGroups(screen, 2));

		// With the file check off, the screen checks its downloads again when it comes back and
		// keeps them as they are.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("CHECK_CACHED_FILES", false).commit();
		// Restarting and resuming makes the screen start its file check again.
		controller.pause().stop().restart().resume();
		// The check runs as an AsyncTask; asserting before it finishes would pass without testing
		// anything.
		awaitTasks();
		assertTrue(cache().isDownloaded("http://127.0.0.1:18780/podcast37569/set2.mp3"));
	}

	@Test
	public void theRepeatIndicatorCyclesItsModes() {
		assertRepeatCycles(open(Podcast37569.class, 3));
	}
}
