/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in the status field and in a private preferences file, so the static helpers
 * can read the last status without a service instance. A load puts its result into the static
 * currentPlaylist. Expansion reads that playlist as its source and replaces it with the built one,
 * and a save writes it out. Cancel intents are acted on in onStartCommand on the main thread,
 * which sets the cancelled flag and stops the loader or builder that the worker is using.
 */
package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast9094_PlaylistManager extends
		IntentService {

	/**
	 * Private preferences file holding only the "STATUS" key; readStatus and setStatus are the
	 * only code here that reads or writes it.
	 */
	private static final String PREFERENCES_FILE = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager";

	/**
	 * Action names begin with getActionPrefix(); the EXTRA_ keys below do not, since they lack the
	 * Podcast9094 segment.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCR_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * An {@link IntentService} subclass for loading, expanding and saving
	 * playlists in the background.
	 * 
	 */

	static Intent createLoadIntent(
			Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context,
				Podcast9094_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so a file of any
		// age is read; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Podcast9094_PlaylistManager() {
		super("Podcast9094_PlaylistManager");
	}

	/**
	 * Returns the read playlist, or null when the load was cancelled, failed, judged stale, not
	 * found or threw, leaving the reason in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long stalePeriod) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			// store a reference to the loader so the loading can be cancelled
			playlistLoader = loader;

			try {
				// Taken before open(), so the age is measured against the moment loading began.
				long timeStamp = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// nothing is returned once the loader was cancelled or
					// stopped; a failure is reported as ERROR_LOADING
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {

					// Example: with the default stalePeriod of 86,400,000 ms and a loader
					// timestamp two days old, dt is 172,800,000, above the limit, so the status
					// becomes STALE and null is returned.
					long dt = timeStamp - playlistLoader.timestamp;

					if (stalePeriod > 0 && (dt < 0 || dt > stalePeriod)) {
						// with a maximum age set, a timestamp in the future
						// or older than that age marks the playlist STALE
						setStatus(PlaylistStatus.STALE);
					} else {
						// readPlaylist runs only after the age check passes, so a stale file's
						// tracks are never read.
						Playlist result = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);

						return result;
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return null;
	}

	/**
	 * Static, so other components can query the worker's progress without a service instance;
	 * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_FILE, MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	// prefix shared by this manager's action and broadcast names
	public static String getActionPrefix() {
		return "com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that ACTION_EXPAND reads as its source and ACTION_SAVE writes
	 * out.
	 */
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * Writes the playlist through a PlaylistLoader and announces PLAYLIST_SAVED with the filename.
	 * A null playlist, a null or empty filename, or an IOException ends as ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;

		if (playlist != null && filename != null && !"".equals(filename)) {

			// Set before saving begins, so an onDestroy during the save leaves playlistLoader's
			// state untouched.
			setStatus(PlaylistStatus.SAVING);

			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(
					playlist);
			// Published so a cancel request in onStartCommand can mark this loader CANCELLED, just
			// as it would a loading one.
			playlistLoader = loader;

			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(
							EXTRA_FILENAME,
							filename);

					broadcastManager.sendBroadcast(broadcast);

					result = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					result = false;
				}

			}

		}

		if (result == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status used by broadcast extras and the persisted copy read by
	 * readStatus in step; commit() writes synchronously, so the new value is stored before this
	 * method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(
				PREFERENCES_FILE, MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name as the error reason, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded step even after
	 * the service has stopped; any finished or failed run counts as none of loading, saving or
	 * expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not mark
		// a saving loader CANCELLED.
		if (status != PlaylistStatus.SAVING) {

			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader
							.isRunning())) {
				// notify the playlist loader to stop loading
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// notify the playlist expander to stop expanding
			expander.cancel();

		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions in the background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Recorded before the filename check, so even a rejected request passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A missing extra means a one-day limit; createLoadIntent always sends 0, which
				// disables the check.
				final long stalePeriod = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, stalePeriod);

					// Any of the three cancel signals set by onStartCommand outweighs the load
					// result, even a successful one, and yields CANCELLED_LOADING.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader
									.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The loaded playlist becomes the source for later ACTION_EXPAND
								// and ACTION_SAVE intents.
								currentPlaylist = playlist;

								broadcast
										.putExtra(
												EXTRA_FILENAME,
												filename);

								broadcast
										.putExtra(
												EXTRA_PLAYLIST_ID,
												playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						} else {

							// Receivers learn the reason from EXTRA_STATUS, which loadPlaylist
							// left as a value such as NOT_FOUND, STALE or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast
									.putExtra(
											EXTRA_STATUS,
											status.name());

							broadcast
									.putExtra(
											EXTRA_FILENAME,
											filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				// Expansion needs a playlist already set by a load or setCurrentPlaylist; without
				// one it fails at once with ERROR_EXPANDING.
				Playlist source = currentPlaylist;

				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String sourceId = source.id;

				// Each of the four ids must name a string array resource; each defaults to 0 when
				// its extra is absent.
				final int filesResId = intent
						.getIntExtra(
								EXTRA_FILES_RES_ID,
								0);
				final int titlesResId = intent
						.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0);
				final int descrResId = intent
						.getIntExtra(
								EXTRA_DESCR_RES_ID,
								0);

				final int typesResId = intent
						.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
								0);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A save follows only when one was requested and the filename is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean doSave = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				if (!cancelled) {

					if (source != null) {

						Resources res = getResources();

						if (res != null) {

							// Stored in the field before building, so a cancel arriving meanwhile
							// can call cancel() on it.
							expander = new Playlist.PlaylistBuilder(
									source.id,
									source.title);

							if (expander != null) {

								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descr = res
										.getStringArray(descrResId);
								String[] types = res
										.getStringArray(typesResId);

								// Only these metadata fields carry over from the source; the
								// tracks come solely from the four resource arrays.
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.author = source.author;
								expander.category = source.category;
								result = expander.addTracks(files, titles, descr,
										types).build();
							}
						}
					}

				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}

				// Checked before result, so a cancelled build reports CANCELLED_EXPANDING even if
				// build() still returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service receives the expanded result.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
						// writes the expanded version.
						currentPlaylist = result;

						broadcast
								.putExtra(
										EXTRA_PLAYLIST_ID,
										currentPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					if (doSave) {
						// savePlaylist sends its own PLAYLIST_SAVED or error broadcast after
						// PLAYLIST_EXPANDED has gone out.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, while earlier intents may still be
		// running on the worker, so a cancel can reach a load or expansion in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// mark the service as cancelled
			cancelled = true;

			if (playlistLoader != null) {
				// notify the playlist loader to stop loading
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				// notify the playlist expander to stop expanding
				expander.cancel();
			}

			stopSelf();

		}

		// The cancel intent is still passed to super and queued, reaching onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory mirror of the persisted status, read for broadcast extras and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current job's loader and builder, kept so that onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all service instances and reachable through getCurrentPlaylist, so it outlives a
	 * stopped service.
	 */
	private static Playlist currentPlaylist;
}
