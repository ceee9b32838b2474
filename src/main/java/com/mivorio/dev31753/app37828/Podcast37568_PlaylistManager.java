/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to
 * SharedPreferences, so the static status helpers can read the state from any component that has a
 * context. The static currentPlaylist carries the result of a successful load or expand into later
 * expand and save requests. A cancel request is handled in onStartCommand, which runs before the
 * request is queued, so it can flag the loader or expander of the request already in progress.
 */
package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For loading/saving playlists in the background and notifying the application that the playlist is loaded, not loaded, etc.
 */
public class Podcast37568_PlaylistManager extends IntentService {
	/**
	 * BASE_ACTION ends with a dot, and with that dot removed it is also the name of the
	 * SharedPreferences file used by getStatus and setStatus.
	 */
	public static final String BASE_ACTION = "com.mivorio.dev31753.app37828.Podcast37568.PlaylistManager.";
	public static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
	public static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
	public static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
	public static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";

	/**
	 * Each broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = BASE_ACTION + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0, as createLoadIntent sets, means no age limit in loadPlaylist; when the extra
	 * is absent, onHandleIntent uses one day (86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance of the service in the process; only a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to prefs; broadcastError and the NOT_LOADED broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can cancel a load while it is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Podcast37568_PlaylistManager() {
		super("Podcast37568_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a running service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return getStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a load intent.
	 *
	 * @param context  Context.
	 * @param filename Filename of the playlist to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37568_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the status of this PlaylistManager.
	 *
	 * @param appContext Application Context.
	 * @return The PlaylistStatus of this PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		// Stays UNKNOWN when the prefs are missing or no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// An unknown stored name makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = appContext.getSharedPreferences(BASE_ACTION.substring(0, BASE_ACTION.length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return BASE_ACTION;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tries to load a specified playlist.
	 *
	 * @param filename     Filename of the playlist to load
	 * @param maxAgeMillis Max age of the playlist
	 * @return Loaded Playlist, or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		PlaylistStatus playlistStatus;
		// The field is assigned before open(), so a cancel that arrives while the file is being
		// read can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so reading time does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// If the loader was cancelled, simply return and let caller handle it; a failure
				// is reported as ERROR_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000, a timestamp 2 hours old (age 7,200,000) is
					// FRESH, while one 25 hours old is STALE; a timestamp in the future gives a
					// negative age and is STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// A cancelled, failed or stale load returns null here and leaves the status as the
				// loader, the failure or the STALE branch set it.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file is reported as NOT_FOUND instead of ERROR_LOADING.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, since the try block returns in every other case.
			setStatus(playlistStatus);
		}

		return playlist;
	}

	/**
	 * Tries to save the current playlist.
	 *
	 * @param filename Filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, is reported as ERROR_SAVING; a null filename
		// leaves EXTRA_FILENAME out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, and onDestroy skips cancelling it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of this PlaylistManager.
	 *
	 * @param newStatus The PlaylistStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field is set first; commit() then writes synchronously, so getStatus sees
		// the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(BASE_ACTION.substring(0, BASE_ACTION.length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so callers set the error status before
		// calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this instance, which is created before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone, so destroying the service does not mark a save
		// as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles incoming intents.
	 *
	 * @param intent Intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);

					/* If loading is cancelled, we don't want to send a *_NOT_LOADED or *_LOADED broadcast. */
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, just before the
							// LOADED broadcast goes out.
							currentPlaylist = loaded;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure, for example NOT_FOUND, STALE or
						// ERROR_LOADING, as loadPlaylist left it.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				Playlist expanded = null;
				String filename;

				// Reads the shared playlist once into a local, so a change made by another thread
				// does not affect this expansion.
				Playlist original = currentPlaylist;
				if (original != null) {
					String originalId = original.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the save flag is still read from the
					// extra; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					} else {
						saveAfterExpanding = false;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder copies the id, title, server URI, watermark, artwork
							// and track-number offset from the original, then appends the tracks
							// from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.audioServerUri = original.audioServerUri;
								expander.trackNameWatermark = original.trackNameWatermark;
								expander.artwork = original.artwork;
								expander.trackNumberOffset = original.trackNumberOffset;
								expanded = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel received in onStartCommand while build() ran is reported here
					// instead of publishing the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else {
						if (expanded != null) {
							// AudioService gets the expanded playlist before the broadcast is sent
							// and before currentPlaylist is replaced.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							// The save runs inside this same request, so the status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and set again inside savePlaylist when the input is valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier request is still in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Requests that the service stop once the in-progress loader or expander has been
			// flagged.
			stopSelf();
		}

		// Every intent, a cancel included, is passed to super and queued; the queued cancel
		// reaches an empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
