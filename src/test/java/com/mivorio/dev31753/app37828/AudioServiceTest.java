/*
 * Binds AudioService the way a podcast screen does, then sends commands as intents and lets
 * Robolectric's main looper run both the service and simulated playback time. setUp binds the
 * service, waits for the AudioCacheService that comes up with it, and collects state and error
 * broadcasts in received. command sets the playlist and cache updates on the service before each
 * intent, as a screen does. The tests check playback state, positions and the cache states and
 * progress stored per track uri.
 */
package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import contenthost.ContentHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService as the podcast screens drive it (bound, then commands by intent) with the podcasts'
 * lists (the content host's episodes, bundled assets): what it plays, its broadcasts and what it
 * writes into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PREFIX = "com.mivorio.dev31753.app37828.";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> received;
	private AudioService service;
	private AudioCacheService cache;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		ContentHost.start();
		received = PodcastDriver.localBroadcasts(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR");
		// Built from Podcast37569's resource arrays; track 1 is "Opening Set" and track 2 is
		// "Second Set".
		playlist = podcast("Podcast37569", R.array.Podcast37569_track_files, R.array.Podcast37569_track_titles,
				R.array.Podcast37569_track_descriptions, R.array.Podcast37569_track_types);
		app.bindService(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 2), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is a ServiceBinder; its reference gives the service while it exists.
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// setUp never starts AudioCacheService itself, so it comes up through AudioService; the
		// tests need both instances.
		Host.idleUntil(() -> service != null && (cache = Host.service(AudioCacheService.class)) != null, 5000);
	}

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	/** A podcast's list as its screen builds it from its resources. */
	private Playlist podcast(String name, int files, int titles, int descriptions, int types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The key under which the playlist is stored, made from the podcast's name.
		builder.storageKey = name + "/podcast_playlist";
		return builder.withResources(app, files, titles, descriptions, types).build();
	}

	/** What a screen sends: the playlist first, then the command. */
	private void command(String action, int index, int seekTo) {
		service.setPlaylist(playlist);
		service.setUpdateCache(true);
		Intent intent = new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		// A negative index or position leaves that extra out of the intent.
		if (index >= 0)
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		if (seekTo >= 0)
			intent.putExtra(PREFIX + "extra.SEEK_TO", seekTo);
		app.startService(intent);
		// Runs the queued main-thread work, so the command has been handled when command returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets playback time pass, 10 ms at a time, until cond holds. */
	private static void playUntil(BooleanSupplier cond) {
		// At most 200 steps, which is 2 seconds of simulated playback, before the condition is
		// asserted.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(cond.getAsBoolean());
	}

	/** The state, or error message, of the last broadcast of this kind. */
	private String last(String broadcast) {
		String found = null;
		for (Intent i : received)
			if (i.getAction().equals(PREFIX + "broadcast." + broadcast))
				found = broadcast.equals("STATE_CHANGED") ? i.getStringExtra(PREFIX + "extra.STATE") : i.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
		return found;
	}

	@Test
	public void playPauseResumeAtTheSavedPositionStop() {
		// The cache keeps each track's state and position under its uri.
		String uri = playlist.getUri(1);
		command(service.getPlayAction(), 1, -1);
		Host.idleUntil(service::isPlaying, 5000);
		assertEquals("Playing", last("STATE_CHANGED"));
		assertEquals("Opening Set", service.getNowPlayingText());
		assertEquals(CacheItem.CacheState.STREAMING, cache.getState(uri));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		command(service.getPauseAction(), -1, -1);
		assertTrue(service.isPaused());
		assertEquals(CacheItem.CacheState.PAUSED, cache.getState(uri));
		// After 40 simulated milliseconds of playback, pausing stores position 40 for the track.
		assertEquals(40, cache.getProgress(uri));

		command(service.getStopAction(), -1, -1);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getState(uri));
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// A screen resumes an episode at the position the cache keeps for it.
		command(service.getPlayAction(), 1, cache.getProgress(uri));
		Host.idleUntil(service::isPlaying, 5000);
		// Playback resumes at the 40 that the cache kept.
		assertEquals(40, service.getPosition());

		command(service.getStopAction(), -1, -1);
		assertEquals("Stopped", last("STATE_CHANGED"));
		// Stopping does not reset the saved position.
		assertEquals(40, cache.getProgress(uri));
	}

	@Test
	public void endOfTrackMovesOnByRepeatMode() {
		// two bundled assets, then an episode from the web
		playlist = podcast("Podcast5530", R.array.Podcast5530_track_files, R.array.Podcast5530_track_titles,
				R.array.Podcast5530_track_descriptions, R.array.Podcast5530_track_types);
		service.setPlaylist(playlist);
		// Index 2 is the last of the three tracks, so under ALL_TRACKS its end wraps around to
		// track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service.getPlayAction(), 2, -1);
		playUntil(() -> playlist.currentIndex() == 0 && service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());

		command(service.getNextAction(), -1, -1);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playUntil(service::isStopped);
		// With repeat off, the end of track 1 stops playback without moving the index.
		assertEquals(1, playlist.currentIndex());
		// A track that plays to its end is stored with position 0.
		assertEquals(0, cache.getProgress(playlist.getUri(1)));
	}

	@Test
	public void unplayableSourceBroadcastsError() {
		// A single remote track that cannot be played.
		playlist = new Playlist.PlaylistBuilder("Podcast37569/missing", "Missing").addTracks(
				new String[] { "http://127.0.0.1:18780/podcast37569/set9.mp3" }, new String[] { "Lost Set" },
				new String[] { "" }, new String[] { "remote" }).build();
		command(service.getPlayAction(), 0, -1);
		// The error text is the audio_unable_to_play string, filled in with the track's title.
		assertEquals(app.getString(R.string.audio_unable_to_play, "Lost Set"), last("ERROR"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playForAPlaylistNotHeldLoadsItFirst() throws Exception {
		// The playlist exists only in this file; the service is never given it.
		new Playlist.PlaylistLoader(playlist).save(app, "Podcast37569_playlist.json");
		// The intent carries only the playlist's id, its manager's action prefix and a
		// PendingIntent that loads the file; the service must run that load before it plays track
		// 2.
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 2).putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast37569_PlaylistManager.getActionPrefix())
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Podcast37569_PlaylistManager.createLoadIntent(app, "Podcast37569_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		app.startService(play);
		Host.idleUntil(service::isPlaying, 10000);
		assertEquals(playlist.id, service.getPlaylist().id);
		// Track 2 of the loaded playlist is playing.
		assertEquals("Second Set", service.getCurrentItem().title);
	}
}
