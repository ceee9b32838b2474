package com.mivorio.dev31753.app37828;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;

/**
 * Podcast37570 as a user drives it, against the content host: its list is its feed's letters.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37570Test {

	@After
	public void tearDown() {
		reset();
	}

	private static Playlist shown(Podcast37570 screen) {
		// playlist is private and read by reflection, so the test can compare instances; renaming
		// it breaks this.
		return (Playlist) org.robolectric.util.ReflectionHelpers.getField(screen, "playlist");
	}

	@Test
	public void showsTheFeedsLetters() {
		Podcast37570 screen = open(Podcast37570.class, 3);
		assertEquals(Arrays.asList("A Letter from the Coast", "", "May 7, 2025"), row(screen, 0));
		assertEquals("A Letter to Myself", row(screen, 2).get(0));
	}

	@Test
	public void aRefreshWhilePlayingKeepsThePlayingLetter() {
		Podcast37570 screen = open(Podcast37570.class, 3);
		pickRowItem(screen, 1, STREAM);
		until(() -> audio().isPlaying() && audio().isStreaming());
		assertEquals("Playing", row(screen, 1).get(1));

		// The feed is read again into a new list, which the service takes over at the same letter.
		Playlist before = shown(screen);
		option(screen, R.id.refresh);
		// Both must hold: the screen has a new list, and the service has taken that same list
		// over.
		until(() -> shown(screen) != before && audio().getPlaylist() == shown(screen));
		// Index 1 is the letter streamed from row 1 before the refresh.
		assertEquals(1, shown(screen).currentIndex());
		assertEquals("Playing", row(screen, 1).get(1));
	}

	@Test
	public void downloadsALetter() {
		Podcast37570 screen = open(Podcast37570.class, 3);
		pickRowItem(screen, 2, DOWNLOAD);
		until(() -> cache().isDownloaded("http://127.0.0.1:18780/podcast37570/episode3.mp3"));
		assertEquals("Downloaded", row(screen, 2).get(1));
		// Once downloaded, a letter is played or deleted, no longer downloaded or streamed.
		assertEquals(Arrays.asList(PLAY, DELETE, SHARE), rowMenuGroups(screen, 2));
	}
}
