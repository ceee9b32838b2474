package com.mivorio.dev31753.app37828;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Podcast2962 as a user drives it, against the content host: its list is the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2962Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void showsTheFeedsEpisodesExpandedAndSaved() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		assertEquals(Arrays.asList("Starting Small", "", "Jan 6, 2025"), row(screen, 0));
		assertEquals("Quiet Hours", row(screen, 2).get(0));
		until(() -> new File(app.getFilesDir(), "Podcast2962_playlist.json").exists());
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void keepsTheListPositionAcrossARestart() {
		ActivityController<Podcast2962> first = launch(Podcast2962.class);
		waitForRows(first.get(), 3);
		drag(first.get(), 1000);
		assertEquals(2, firstShown(first.get()));
		first.pause().stop().destroy();
		Host.reset();

		Podcast2962 again = open(Podcast2962.class, 3);
		assertEquals(PlaylistStatus.FRESH, Podcast2962_PlaylistManager.getStatus(again));
		assertEquals(2, firstShown(again));
	}
}
