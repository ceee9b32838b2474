package com.mivorio.dev31753.app37828;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Podcast5530 as a user drives it: two sessions bundled with the app, one from the content host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5530Test {

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void listsItsSessions() {
		Podcast5530 screen = open(Podcast5530.class, 3);
		// A bundled session has no date, so both state and date are empty.
		assertEquals(Arrays.asList("Session One", "", ""), row(screen, 0));
		assertEquals("Session Two", row(screen, 1).get(0));
		assertEquals("Session Three", row(screen, 2).get(0));
	}

	@Test
	public void playsABundledSessionFromItsAsset() {
		Podcast5530 screen = open(Podcast5530.class, 3);
		// A bundled session is only played, never downloaded or streamed.
		assertEquals(Arrays.asList(PLAY, SHARE), rowMenuGroups(screen, 0));
		pickRowItem(screen, 0, PLAY);
		until(() -> audio().isPlaying() && "Playing".equals(row(screen, 0).get(1)));
		// It plays from the app's asset, not from a stream.
		assertFalse(audio().isStreaming());
		assertEquals("Session One", audio().getNowPlayingText());
	}

	@Test
	public void downloadsTheWebSession() {
		Podcast5530 screen = open(Podcast5530.class, 3);
		// Only row 2 comes from the content host, so it is the row that can be downloaded.
		pickRowItem(screen, 2, DOWNLOAD);
		until(() -> "Downloaded".equals(row(screen, 2).get(1)));
		assertTrue(cache().isDownloaded("http://127.0.0.1:18780/podcast5530/session3.mp3"));
		// After the download, the web session's menu matches a downloaded feed episode's.
		assertEquals(Arrays.asList(PLAY, DELETE, SHARE), rowMenuGroups(screen, 2));
	}
}
