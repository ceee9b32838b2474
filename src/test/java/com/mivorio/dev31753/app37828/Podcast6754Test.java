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
 * Podcast6754 as a user drives it, against the content host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6754Test {

	private static final String EPISODE = "http://127.0.0.1:18780/podcast6754/episode";

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void listsTheFeedsEpisodes() {
		Podcast6754 screen = open(Podcast6754.class, 3);
		assertEquals(Arrays.asList("The Map Maker", "", "Apr 4, 2025"), row(screen, 0));
		assertEquals("The Lighthouse Keeper", row(screen, 2).get(0));
	}

	@Test
	public void streamsAnEpisodeFromTheRowMenu() {
		Podcast6754 screen = open(Podcast6754.class, 3);
		pickRowItem(screen, 1, STREAM);
		until(() -> audio().isPlaying());
		assertEquals(EPISODE + "2.mp3", audio().getCurrentItem().uri);
		assertTrue(audio().isStreaming());
	}

	@Test
	public void downloadsAnEpisodeAndPlaysTheFile() {
		Podcast6754 screen = open(Podcast6754.class, 3);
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

	@Test
	public void theCurrentTrackIsKeptAcrossARefresh() {
		Podcast6754 screen = open(Podcast6754.class, 3);
		pickRowItem(screen, 2, STREAM);
		until(() -> audio().isPlaying());
		Playlist before = audio().getPlaylist();
		option(screen, R.id.refresh);
		// The expanded list is a new instance; the screen hands it to the service once it took the index.
		until(() -> audio().getPlaylist() != before);
		option(screen, R.id.goto_current_track);
		// TRACK_INDEX is the row streamed before the refresh; -1 means the extra is missing.
		assertEquals(2, started(screen).getIntExtra("TRACK_INDEX", -1));
	}
}
