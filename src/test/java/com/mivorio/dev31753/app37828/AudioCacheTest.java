/*
 * Drives AudioCacheService from a Robolectric test, the way the podcast screens do: it sends
 * intents, makes direct calls and waits for the service's local broadcasts. Each test starts the
 * content host first and collects the broadcasts of the listed actions in received. await takes a
 * matching broadcast out of that list, while states only reads the status changes still in it.
 * PodcastDriver.reset runs after each test and, within a test, marks where the process ends, so a
 * test can check that the cache files outlive it.
 */
package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contenthost.ContentHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads for offline listening, through AudioCacheService's intents and broadcasts and the
 * calls the podcast screens make on it, against the content host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Every action and extra name of the services starts with this string.
	 */
	private static final String PREFIX = "com.mivorio.dev31753.app37828.";
	/**
	 * The content host listens on loopback at its port; the episode and the error page are both
	 * served from there.
	 */
	private static final String HOST = "http://127.0.0.1:" + ContentHost.PORT + "/";
	private static final String EPISODE = HOST + "podcast2962/episode1.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read as the broadcasts of the actions listed in setUp, in the order they arrived; await
	 * removes what it returns.
	 */
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		ContentHost.start();
		// Only these actions are collected, so states and await see nothing else.
		received = PodcastDriver.localBroadcasts(PREFIX + "AudioCache.broadcast.STATUS_CHANGE", PREFIX + "AudioCache.broadcast.DOWNLOADED",
				PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "AudioCache.broadcast.ERROR",
				PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	}

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	/** Waits for the first broadcast of action (about filename, if given) not yet taken, and takes it. */
	private Intent await(String action, String filename) {
		// A one-element array, so the lambda can hand its match back to the caller.
		Intent[] found = new Intent[1];
		Host.idleUntil(() -> {
			for (Intent i : received)
				if (i.getAction().equals(PREFIX + action) && (filename == null || filename.equals(i.getStringExtra(PREFIX + "extra.FILENAME"))))
					found[0] = i;
			// With no match, remove(null) is false, so idleUntil keeps running the loopers;
			// removing the match means a later await for the same action waits for a new
			// broadcast.
			return received.remove(found[0]);
		}, 10000);
		return found[0];
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : received)
			if (i.getAction().endsWith("STATUS_CHANGE"))
				states.add(i.getStringExtra(PREFIX + "extra.STATUS"));
		return states;
	}

	private Intent action(String action, String uri) {
		// FROM_URI is null for actions that take no uri, such as START and SAVE_CACHE.
		return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri);
	}

	private AudioCacheService started() {
		app.startService(action("START", null));
		// START only creates the service; this waits until its instance exists, for the direct
		// calls the tests make.
		Host.idleUntil(() -> Host.service(AudioCacheService.class) != null, 5000);
		return Host.service(AudioCacheService.class);
	}

	@Test
	public void downloadsAnEpisodeWithAProgressNotification() throws Exception {
		AudioCacheService cache = started();
		NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		// Registered after the service's receiver, so it sees what the service made of each PROGRESS.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each PROGRESS adds the notification that is now shown under the download id; the
				// list ends with the state after the last progress step.
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		app.startService(action("DOWNLOAD", EPISODE));
		File file = new File(await("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(PREFIX + "extra.TO_PATH"));
		// Each status change is broadcast once, in this order, for one download.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
		// Maven sets basedir to the project folder; the cached file must match the host's copy
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/contenthost/files/podcast2962/episode1.mp3").toPath()),
				Files.readAllBytes(file.toPath()));
		Notification last = shown.get(shown.size() - 1);
		assertEquals(file.getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// In the last notification, progress and maximum both equal the file's length in bytes, so
		// the bar is full.
		assertEquals(file.length(), last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(file.length(), last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(cache.isDownloaded(EPISODE));

		// Already in the cache: nothing downloads, so no notification comes back.
		assertTrue(cache.startDownload(EPISODE, false, false, null));
		assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// The first cache file selected keeps what the service held before it.
		cache.switchCache("audio_cache.dat");
		assertTrue(cache.isDownloaded(EPISODE));
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
		AudioCacheService cache = started();
		cache.switchCache("audio_cache.dat");
		// Selecting a cache file that isn't on disk yet reports it as not found; the test waits
		// for that before it changes any state.
		await("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "audio_cache.dat");
		cache.setState(EPISODE, CacheItem.CacheState.QUEUED);
		AudioCacheService.requestSave(app, cache);
		Thread.sleep(5);
		cache.setState(EPISODE, CacheItem.CacheState.STOPPED); // while the saver runs
		await("AudioCache.broadcast.SAVED", "audio_cache.dat");
		AudioCacheService.requestSave(app, cache);
		// A second SAVED must arrive for the second request; the test fails if await times out.
		await("AudioCache.broadcast.SAVED", "audio_cache.dat");
	}

	@Test
	public void theCacheSurvivesARestart() {
		// An older version kept a cache per screen.
		started().switchCache("Podcast2962_cache.dat");
		app.startService(action("DOWNLOAD", EPISODE));
		String path = await("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(PREFIX + "extra.TO_PATH");
		// Waits until the download's state is written to the per-screen file before the process
		// ends.
		await("AudioCache.broadcast.SAVED", "Podcast2962_cache.dat");
		PodcastDriver.reset(); // the process ends
		// The screen selects the shared cache and merges its own into it, which deletes its file.
		AudioCacheService cache = started();
		cache.switchCache("audio_cache.dat");
		cache.mergeCache("Podcast2962_cache.dat");
		// The merge reads the old file and reports it as LOADED under that file's name.
		await("AudioCache.broadcast.LOADED", "Podcast2962_cache.dat");
		assertTrue(cache.isDownloaded(EPISODE));
		// The episode keeps the path it was downloaded to, from before the restart.
		assertEquals(path, cache.getFilePath(EPISODE));
		Host.idleUntil(() -> !app.getFileStreamPath("Podcast2962_cache.dat").exists(), 5000);
		// The SAVE_CACHE intent writes the merged cache to the file selected last.
		app.startService(action("SAVE_CACHE", null));
		await("AudioCache.broadcast.SAVED", "audio_cache.dat");
		PodcastDriver.reset();
		cache = started();
		cache.switchCache("audio_cache.dat");
		// After a second restart the episode's state comes from the shared file alone.
		await("AudioCache.broadcast.LOADED", "audio_cache.dat");
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(EPISODE));
		assertTrue(new File(cache.getFilePath(EPISODE)).exists());
	}

	@Test
	public void anHtmlErrorPageIsNotStoredAsAudio() {
		String page = HOST + "error.html";
		app.startService(action("DOWNLOAD", page));
		String message = await("AudioCache.broadcast.ERROR", null).getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
		// The error message names the content type that the download was refused for.
		assertTrue(message, message.contains("text/html"));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states());
		// The service started by the DOWNLOAD intent still gives a path for the page, but nothing
		// was written there.
		assertFalse(new File(Host.service(AudioCacheService.class).getFilePath(page)).exists());
	}

	@Test
	public void aMissingCacheFileIsReportedNotFound() {
		app.startService(action("LOAD_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "Podcast2962_cache.dat"));
		await("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "Podcast2962_cache.dat");
		// The load failure is also reported as ERROR, with an empty FILE extra.
		assertEquals("", await("AudioCache.broadcast.ERROR", null).getStringExtra(PREFIX + "extra.FILE"));
	}
}
