/*
 * Drives the two podcast playlist managers by starting them as services with action intents, then
 * reads the local broadcasts they send back. setUp starts the content host and records every
 * broadcast kind of both managers into one list. next() takes broadcasts from that list in arrival
 * order, idling the main looper until one arrives. The tests cover expanding a feed and saving it,
 * loading missing, fresh and stale files, and cancelling before and during an expansion.
 */
package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import contenthost.ContentHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist managers as the podcast screens drive them: intents in, local broadcasts out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra key starts with this prefix for both managers, while action and broadcast names
	 * also carry the podcast's name.
	 */
	private static final String EXTRA = "com.mivorio.dev31753.app37828.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order, and next() removes from the front, so the tests read broadcasts as
	 * a queue and can assert their order.
	 */
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		ContentHost.start();
		// Ten actions, five kinds for each of the two podcasts, e.g.
		// "com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_SAVED".
		List<String> actions = new ArrayList<>();
		for (String podcast : new String[] { "Podcast2962", "Podcast5530" })
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				actions.add("com.mivorio.dev31753.app37828." + podcast + ".PlaylistManager.broadcast." + b);
		received = PodcastDriver.localBroadcasts(actions.toArray(new String[0]));
	}

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	/** Waits for the next broadcast and returns its action's last part. */
	private Intent next() {
		// Fails with an AssertionError if nothing arrives within 10 seconds, instead of hanging
		// the run.
		Host.idleUntil(() -> !received.isEmpty(), 10000);
		return received.remove(0);
	}

	/**
	 * The text after the last dot, e.g. "...PlaylistManager.broadcast.PLAYLIST_EXPANDED" gives
	 * "PLAYLIST_EXPANDED".
	 */
	private static String kind(Intent broadcast) {
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	private Intent action(String podcast, String action, Class<?> manager) {
		// Explicit intent: the manager class picks the service to run, and the action name carries
		// the podcast's name and the command.
		return new Intent("com.mivorio.dev31753.app37828." + podcast + ".PlaylistManager.action." + action, null, app, manager);
	}

	/** The EXPAND intent Podcast2962 sends, after putting an empty playlist on its manager. */
	private Intent expand(String filename) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The load in the first test reports this key back as its PLAYLIST_ID extra.
		builder.storageKey = "Podcast2962/podcast_playlist";
		Podcast2962_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = action("Podcast2962", "EXPAND", Podcast2962_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast2962_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast2962_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast2962_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast2962_track_types);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// An empty filename turns saving off, so that expand sends no PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename.length() > 0);
		return intent;
	}

	@Test
	public void expandsAFeedSavesItAndLoadsItBack() throws Exception {
		assertTrue(Playlist.isExpandable(app, R.array.Podcast2962_track_types, R.array.Podcast2962_track_files));
		app.startService(expand("Podcast2962_playlist.json"));
		// Expanded must come before saved, because next() returns broadcasts in the order they
		// arrived.
		assertEquals("PLAYLIST_EXPANDED", kind(next()));
		assertEquals("PLAYLIST_SAVED", kind(next()));
		Playlist expanded = Podcast2962_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Lists That Work", expanded.getItem(1).title);
		assertEquals("http://127.0.0.1:" + ContentHost.PORT + "/podcast2962/episode2.mp3", expanded.getUri(1));
		// SAVED right after the save, while the load below leaves the status FRESH.
		assertEquals(PlaylistStatus.SAVED, Podcast2962_PlaylistManager.getStatus(app));

		app.startService(Podcast2962_PlaylistManager.createLoadIntent(app, "Podcast2962_playlist.json"));
		Intent loaded = next();
		assertEquals("PLAYLIST_LOADED", kind(loaded));
		assertEquals("Podcast2962/podcast_playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Podcast2962_PlaylistManager.getCurrentPlaylist();
		// The load builds a new playlist from the file instead of keeping the expanded one, yet
		// the uris match.
		assertNotSame(expanded, playlist);
		assertEquals(expanded.getUri(2), playlist.getUri(2));
		assertEquals("Mon, 20 Jan 2025 07:00:00 +0000", playlist.getItem(2).date);
		assertEquals(PlaylistStatus.FRESH, Podcast2962_PlaylistManager.getStatus(app));
	}

	@Test
	public void aMissingAndAStaleFileAreNotLoadedAFreshOneIs() throws Exception {
		// The same intent is sent three times, first before any file exists and last with a
		// maximum age added.
		Intent load = action("Podcast5530", "LOAD", Podcast5530_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Podcast5530_playlist.json");
		app.startService(load);
		Intent missing = next();
		assertEquals("PLAYLIST_NOT_LOADED", kind(missing));
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// a list that a screen builds at once from its resources, saved by the manager
		assertFalse(Playlist.isExpandable(app, R.array.Podcast5530_track_types, R.array.Podcast5530_track_files));
		Podcast5530_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).withResources(app, R.array.Podcast5530_track_files,
				R.array.Podcast5530_track_titles, R.array.Podcast5530_track_descriptions, R.array.Podcast5530_track_types).build());
		app.startService(action("Podcast5530", "SAVE", Podcast5530_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Podcast5530_playlist.json"));
		assertEquals("PLAYLIST_SAVED", kind(next()));
		app.startService(load);
		assertEquals("PLAYLIST_LOADED", kind(next()));
		assertEquals(3, Podcast5530_PlaylistManager.getCurrentPlaylist().size());
		// The 20 ms sleep makes the saved file older than the 10 ms maximum age given next, so the
		// same load now reports STALE.
		Thread.sleep(20);
		app.startService(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		Intent stale = next();
		assertEquals("PLAYLIST_NOT_LOADED", kind(stale));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelledOnce() {
		// Gives the manager a playlist, so the expand below has one to work on.
		Podcast5530_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
		app.startService(action("Podcast5530", "CANCEL", Podcast5530_PlaylistManager.class));
		app.startService(action("Podcast5530", "EXPAND", Podcast5530_PlaylistManager.class));
		// a load without a file, which fails at once, comes after all that the expand sends
		app.startService(action("Podcast5530", "LOAD", Podcast5530_PlaylistManager.class));
		// The expand sees the earlier cancel and reports CANCELLED_EXPANDING, and the load's error
		// comes straight after it, so no second cancelled report came between them.
		assertEquals("CANCELLED_EXPANDING", next().getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", next().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelDuringExpansionReportsCancelledExpanding() throws Exception {
		// A 5000 ms content host latency keeps the download running long enough to be cancelled;
		// the 4000 ms check below holds only if the cancel breaks the download off.
		ContentHost.setLatency(5000);
		app.startService(expand(""));
		// Waits until the manager reports that it is expanding, so the cancel arrives during the
		// expansion and not before it.
		Host.idleUntil(() -> Podcast2962_PlaylistManager.isExpanding(app), 5000);
		long start = System.currentTimeMillis();
		app.startService(action("Podcast2962", "CANCEL", Podcast2962_PlaylistManager.class));
		Intent error = next();
		assertEquals("ERROR", kind(error));
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertTrue("the download is broken off", System.currentTimeMillis() - start < 4000);
	}
}
