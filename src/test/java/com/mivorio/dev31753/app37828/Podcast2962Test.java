/*
 * Opens the Podcast2962 screen through the PodcastDriver helpers and checks what a user sees and
 * does. The tests cover the episode list and its saved file, list position across a restart,
 * refresh, streaming and the player controls, downloading, deleting and cancelling, sharing,
 * repeat mode, and opening the episode and preference screens. Most tests act through a row menu,
 * an option or a control, then use until to wait on the audio service, the cache or a row's status
 * text. reset runs after each test.
 */
package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import contenthost.ContentHost;

import static com.mivorio.dev31753.app37828.PodcastDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Podcast2962 as a user drives it, against the content host: its list is the feed's three episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast2962Test {

	/**
	 * Append the episode number, e.g. EPISODE + "2.mp3" is the uri of the row at index 1.
	 */
	private static final String EPISODE = "http://127.0.0.1:18780/podcast2962/episode";

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void showsTheFeedsEpisodesExpandedAndSaved() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		// A row's cells in order are title, status text and date; the status is empty while the
		// episode is neither played nor downloaded.
		assertEquals(Arrays.asList("Starting Small", "", "Jan 6, 2025"), row(screen, 0));
		assertEquals("Quiet Hours", row(screen, 2).get(0));
		// Saving follows expanding, so the test waits for the file in the app's files directory.
		until(() -> new File(app.getFilesDir(), "Podcast2962_playlist.json").exists());
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void keepsTheListPositionAcrossARestart() {
		ActivityController<Podcast2962> first = launch(Podcast2962.class);
		waitForRows(first.get(), 3);
		drag(first.get(), 1000);
		assertEquals(2, firstShown(first.get()));
		// The screen is destroyed and reset runs before the second launch, so the position must
		// come back from what the first screen stored.
		first.pause().stop().destroy();
		reset();

		Podcast2962 again = open(Podcast2962.class, 3);
		assertEquals(2, firstShown(again));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		// Kept to show that refresh replaces the items with new objects for the same uris.
		AudioItem before = ((EpisodeListAdapter) list(screen).getAdapter()).getItem(0);
		MenuItem refresh = options(screen).findItem(R.id.refresh);
		option(screen, R.id.refresh);
		// The refresh counts as finished once its menu item's action view has collapsed.
		until(() -> !refresh.isActionViewExpanded());
		AudioItem after = ((EpisodeListAdapter) list(screen).getAdapter()).getItem(0);
		assertNotSame(before, after);
		assertEquals(before.uri, after.uri);
		assertEquals(3, list(screen).getChildCount());
	}

	@Test
	public void streamsPausesRewindsAndStopsFromTheRowMenu() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		pickRowItem(screen, 1, STREAM);
		until(() -> audio().isPlaying() && "Playing".equals(row(screen, 1).get(1)));
		assertEquals(EPISODE + "2.mp3", audio().getCurrentItem().uri);
		assertTrue(audio().isStreaming());

		// Moves the main looper's clock 40 ms ahead, so the progress stored on pause is at least
		// 40.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		pickRowItem(screen, 1, PAUSE);
		assertEquals("Paused", row(screen, 1).get(1));
		assertTrue(cache().getProgress(EPISODE + "2.mp3") >= 40);
		// Rewind resets both the player position and the cached progress to 0.
		pickRowItem(screen, 1, REWIND);
		assertEquals(0, audio().getPosition());
		assertEquals(0, cache().getProgress(EPISODE + "2.mp3"));
		pickRowItem(screen, 1, STOP);
		assertTrue(audio().isStopped());
		assertEquals("Stopped", row(screen, 1).get(1));
	}

	@Test
	public void playsWithThePlayerControls() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		// With no row picked, play starts at the first episode, as the uri check below shows.
		control(screen, R.id.play);
		until(() -> audio().isPlaying());
		assertEquals(EPISODE + "1.mp3", audio().getCurrentItem().uri);
		control(screen, R.id.next);
		until(() -> audio().isPlaying() && "Playing".equals(row(screen, 1).get(1)));
		assertEquals(EPISODE + "2.mp3", audio().getCurrentItem().uri);
		// Previous goes back from the second episode to row 0, and play after pause resumes
		// episode 1.
		control(screen, R.id.prev);
		until(() -> audio().isPlaying() && "Playing".equals(row(screen, 0).get(1)));
		control(screen, R.id.pause);
		assertTrue(audio().isPaused());
		control(screen, R.id.play);
		until(() -> audio().isPlaying());
		assertEquals(EPISODE + "1.mp3", audio().getCurrentItem().uri);
		control(screen, R.id.stop);
		assertTrue(audio().isStopped());
	}

	@Test
	public void downloadsThenDeletesFromTheRowMenu() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		String uri = EPISODE + "2.mp3";
		pickRowItem(screen, 1, DOWNLOAD);
		until(() -> "Downloaded".equals(row(screen, 1).get(1)));
		File file = new File(cache().getFilePath(uri));
		assertTrue(file.exists());
		// Once downloaded, the row menu offers PLAY and DELETE.
		assertTrue(rowMenuGroups(screen, 1).containsAll(Arrays.asList(PLAY, DELETE)));

		pickRowItem(screen, 1, DELETE);
		until(() -> !file.exists() && "".equals(row(screen, 1).get(1)));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayPlaysTheFile() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		pickRowItem(screen, 2, DOWNLOAD_AND_PLAY);
		until(() -> audio().isPlaying());
		assertEquals(EPISODE + "3.mp3", audio().getCurrentItem().uri);
		assertTrue(cache().isDownloaded(EPISODE + "3.mp3"));
		assertFalse(audio().isStreaming());
	}

	@Test
	public void cancelsADownload() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		// A 3000 ms latency keeps the row in "Downloading" long enough for the cancel to arrive.
		ContentHost.setLatency(3000);
		pickRowItem(screen, 0, DOWNLOAD);
		until(() -> "Downloading".equals(row(screen, 0).get(1)));
		pickRowItem(screen, 0, CANCEL_DOWNLOAD);
		until(() -> "Download cancelled".equals(row(screen, 0).get(1)));
		assertFalse(cache().isDownloaded(EPISODE + "1.mp3"));
	}

	@Test
	public void sharesAnEpisodeAndWhatIsPlaying() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		pickRowItem(screen, 2, SHARE);
		Intent share = started(screen);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A shared row gives its title, details in parentheses and its uri; sharing from the
		// options menu while playing, below, gives only title and uri.
		assertEquals("Listening to Quiet Hours (Mivorio, Morning Notes, Jan 1, 2025) " + EPISODE + "3.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		pickRowItem(screen, 0, STREAM);
		until(() -> audio().isPlaying());
		option(screen, R.id.share);
		assertEquals("Listening to Starting Small " + EPISODE + "1.mp3", started(screen).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsRepeatFromTheMenuAndTheIndicator() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		option(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
		assertEquals("ALL_TRACKS", repeatPreference());

		// The indicator moves on from there.
		control(screen, R.id.indicator_repeat);
		// From ALL_TRACKS, one tap on the indicator gives OFF and stores it.
		assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
		assertEquals("OFF", repeatPreference());
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	private String repeatPreference() {
		// Reads the repeat mode saved under this preferences name, or null if none was saved.
		return app.getSharedPreferences("com.mivorio.dev31753.app37828.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
	}

	@Test
	public void goesToTheCurrentTrack() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		// Hidden until something plays.
		assertFalse(options(screen).findItem(R.id.goto_current_track).isVisible());
		pickRowItem(screen, 1, STREAM);
		until(() -> audio().isPlaying());
		option(screen, R.id.goto_current_track);
		assertEquals("Lists That Work", episodeTitle(started(screen)));
	}

	@Test
	public void tappingARowOpensItsEpisodeScreen() {
		Podcast2962 screen = open(Podcast2962.class, 3);
		tapRow(screen, 2);
		assertEquals("Quiet Hours", episodeTitle(started(screen)));
	}

	/** Opens the episode screen the intent names and returns the title it shows. */
	private static String episodeTitle(Intent intent) {
		// Checks the target first, so a wrong screen fails here rather than on a missing view.
		assertEquals(Podcast2962_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast2962_Episode page = Robolectric.buildActivity(Podcast2962_Episode.class, intent).setup().get();
		return ((TextView) page.findViewById(R.id.episode_title)).getText().toString();
	}

	@Test
	public void opensPreferencesAndReadsTheNewChoice() throws Exception {
		ActivityController<Podcast2962> controller = launch(Podcast2962.class);
		option(controller.get(), R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), started(controller.get()).getComponent().getClassName());

		// The choice is written straight to the default preferences, and the restart must pick it
		// up.
		android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
		// pause, stop and restart keep the same activity instance, so the field is read from the
		// screen that was already open.
		controller.pause().stop().restart();
		Field playerType = Podcast2962.class.getDeclaredField("playerType");
		playerType.setAccessible(true);
		assertEquals(PlayerType.DOWNLOAD, playerType.get(controller.get()));
	}
}
