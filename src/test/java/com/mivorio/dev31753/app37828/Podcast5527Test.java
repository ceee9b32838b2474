package com.mivorio.dev31753.app37828;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Podcast5527 as a user drives it, against the content host: its list is its feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5527Test {

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void listsTheFeedsEpisodes() {
		Podcast5527 screen = open(Podcast5527.class, 3);
		// The state text is empty until the episode is played or downloaded.
		assertEquals(Arrays.asList("Harbour at Dawn", "", "Mar 1, 2025"), row(screen, 0));
		assertEquals("Night Train", row(screen, 2).get(0));
	}

	@Test
	public void streamsAnEpisodeFromItsRowMenu() {
		Podcast5527 screen = open(Podcast5527.class, 3);
		pickRowItem(screen, 1, STREAM);
		until(() -> audio().isPlaying() && "Playing".equals(row(screen, 1).get(1)));
		assertTrue(audio().isStreaming());
		// The now-playing text is row 1's title.
		assertEquals("Rain on Tin", audio().getNowPlayingText());
	}

	@Test
	public void theRepeatIndicatorCyclesItsModes() {
		// The cycle assumes the screen starts with repeat off.
		assertRepeatCycles(open(Podcast5527.class, 3));
	}

	@Test
	public void downloadsAnEpisodeFromItsRowMenu() {
		Podcast5527 screen = open(Podcast5527.class, 3);
		pickRowItem(screen, 2, DOWNLOAD);
		until(() -> "Downloaded".equals(row(screen, 2).get(1)));
		// The row changes before the cache is checked, so both must agree.
		assertTrue(cache().isDownloaded("http://127.0.0.1:18780/podcast5527/episode3.mp3"));
		// A downloaded episode is played or deleted, no longer downloaded or streamed.
		assertEquals(Arrays.asList(PLAY, DELETE, SHARE), rowMenuGroups(screen, 2));
	}
}
