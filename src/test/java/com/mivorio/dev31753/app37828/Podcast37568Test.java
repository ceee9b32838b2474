/*
 * Checks that Podcast37568 lists its feed's three episodes, that download-and-play plays the
 * episode from the cache, and that a plain download marks the row and changes its menu; reset runs
 * after each test.
 */
package com.mivorio.dev31753.app37828;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Podcast37568 as a user drives it, against the content host: its list is its feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37568Test {

	/**
	 * The episode of the row at index 1.
	 */
	private static final String EPISODE2 = "http://127.0.0.1:18780/podcast37568/episode2.mp3";

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void showsTheFeedsEpisodes() {
		Podcast37568 screen = open(Podcast37568.class, 3);
		assertEquals(Arrays.asList("Seeds", "", "Feb 11, 2025"), row(screen, 0));
		assertEquals("First Harvest", row(screen, 2).get(0));
	}

	@Test
	public void downloadsAndPlaysAnEpisode() {
		// The download's PendingIntent plays the episode from the cache once it is stored.
		Podcast37568 screen = open(Podcast37568.class, 3);
		pickRowItem(screen, 1, DOWNLOAD_AND_PLAY);
		// Both must hold together: the file is cached and the player is already running.
		until(() -> cache().isDownloaded(EPISODE2) && audio().isPlaying());
		assertFalse(audio().isStreaming());
		assertEquals(EPISODE2, audio().getCurrentItem().uri);
		assertEquals("Playing", row(screen, 1).get(1));
	}

	@Test
	public void downloadsAnEpisode() {
		Podcast37568 screen = open(Podcast37568.class, 3);
		pickRowItem(screen, 2, DOWNLOAD);
		until(() -> cache().isDownloaded("http://127.0.0.1:18780/podcast37568/episode3.mp3"));
		assertEquals("Downloaded", row(screen, 2).get(1));
		// After a download the row menu holds exactly these groups, in this order.
		assertEquals(Arrays.asList(PLAY, DELETE, SHARE), rowMenuGroups(screen, 2));
	}
}
