package com.mivorio.dev31753.app37828;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Podcast9094 as a user drives it, against the content host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9094Test {

	private static final String EPISODE = "http://127.0.0.1:18780/podcast9094/episode";

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void listsTheFeedsEpisodes() {
		Podcast9094 screen = open(Podcast9094.class, 3);
		// The state text is empty until the episode is played or downloaded.
		assertEquals(Arrays.asList("On Cooking for Friends", "", "Jun 8, 2025"), row(screen, 0));
		assertEquals("On Repairs", row(screen, 2).get(0));
	}

	@Test
	public void streamsAnEpisodeFromTheRowMenu() {
		Podcast9094 screen = open(Podcast9094.class, 3);
		pickRowItem(screen, 1, STREAM);
		until(() -> audio().isPlaying());
		assertEquals(EPISODE + "2.mp3", audio().getCurrentItem().uri);
		assertTrue(audio().isStreaming());
	}

	@Test
	public void theRepeatIndicatorCyclesItsModes() {
		// The cycle assumes the screen starts with repeat off.
		assertRepeatCycles(open(Podcast9094.class, 3));
	}

	@Test
	public void downloadsAnEpisodeAndPlaysTheFile() {
		Podcast9094 screen = open(Podcast9094.class, 3);
		pickRowItem(screen, 0, DOWNLOAD);
		until(() -> cache().isDownloaded(EPISODE + "1.mp3"));
		// isFile checks that a regular file was written, not just any path.
		assertTrue(new File(cache().getFilePath(EPISODE + "1.mp3")).isFile());
		// The row may update after the cache reports the download, hence a separate wait.
		until(() -> row(screen, 0).contains("Downloaded"));
		pickRowItem(screen, 0, PLAY);
		until(() -> audio().isPlaying());
		// The downloaded file is played, not the stream.
		assertFalse(audio().isStreaming());
	}
}
