/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result with a local broadcast. Progress is kept as a PlaylistStatus in a field
 * and in private SharedPreferences, so the static helpers can read it from other components. The
 * static currentPlaylist holds the last playlist that was loaded or expanded. EXPAND and SAVE work
 * on that playlist, so a successful load or expand has to come first. CANCEL intents are caught in
 * onStartCommand on the main thread, where they set flags that the worker checks once its current
 * step returns.
 */
package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2962_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file used by getStatus and setStatus; action and broadcast
	 * names add suffixes such as ".action.LOAD" or ".broadcast.ERROR".
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.mivorio.dev31753.app37828.PlaylistManager";

	private static final String STATUS_PREFERENCE = "STATUS";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Holds the value last written by setStatus; broadcastError, broadcastPlaylistNotLoaded and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; the load and expand broadcasts and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it as their input.
	 */
	static private Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	static public String getActionPrefix() {
		// Adds the trailing dot, so callers can append names such as "broadcast.PLAYLIST_LOADED"
		// to build or match broadcast actions.
		return ACTION_PREFIX + ".";
	}

	/**
	 * The status helpers read the persisted value rather than the field, so they give an answer
	 * even when no service instance exists; the value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file with any timestamp
	 * is accepted; without this extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(
				ACTION_PREFIX + ".action.LOAD",
				null,
				context,
				Podcast2962_PlaylistManager.class
		);

		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", path);
		intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; only setStatus writes the key, using
	 * name(), so valueOf gets back a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public Podcast2962_PlaylistManager() {
		super("Podcast2962_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// abort an unfinished load, but never an unfinished save
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can stop work already
	 * running on the worker thread; in onHandleIntent it would only be seen after that work had
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ((ACTION_PREFIX + ".action.CANCEL").equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The intent is still queued, including a CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if ((ACTION_PREFIX + ".action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
			// The default is 1000*60*60*24 = 86,400,000 ms, one day, and applies only when the
			// extra is absent.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

			// A null or empty name fails at once; with null, the error broadcast carries no
			// filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation is checked only after loadPlaylist returns, so a cancel that arrives
			// mid-load is reported as CANCELLED_LOADING even if a playlist was read.
			if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null)
				broadcastPlaylistLoaded(playlist, filename);
			else
				broadcastPlaylistNotLoaded(filename);
		} else if ((ACTION_PREFIX + ".action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Reads the static once, so a later change to currentPlaylist cannot affect this
			// expansion.
			Playlist folderPlaylist = currentPlaylist;

			if (folderPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// All four resource ids must be supplied; for the default 0, Resources.getStringArray
			// throws NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
			// Saving is off for an empty filename; a null filename with the flag set passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) ?
					intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false) :
					false;

			Playlist expandedPlaylist;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, folderPlaylist.id);
				expandedPlaylist = null;
				return;
			} else
				expandedPlaylist = expandPlaylist(folderPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);

			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, folderPlaylist.id);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the broadcast replaces
				// currentPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);

				// The save runs after the expanded broadcast, so the stored status goes EXPANDED,
				// then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, folderPlaylist.id);
			}
		} else if ((ACTION_PREFIX + ".action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again and reports ERROR_SAVING when currentPlaylist or the
			// filename is null or empty.
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME")
			);
		} else if ((ACTION_PREFIX + ".action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Keeps the new loader in a field so onStartCommand and onDestroy can cancel it. Returns null
	 * for a cancelled, failed, stale or missing file, with the reason left in status. A cancelled
	 * loader leaves status as LOADING, and onHandleIntent then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
			return result;

		try {
			// Taken before open, so the time spent opening does not add to the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			//
			// stop if loading was cancelled or failed (a failure is reported as ERROR_LOADING)
			//
			if (playlistLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return result;

			// Example: now 10,000, timestamp 4,000, age 6,000; with a max age of 5,000 the file is
			// STALE. A negative age, meaning a timestamp in the future, is also stale, and a max
			// age of 0 or less skips the check.
			long playlistAgeMillis = now - playlistLoader.timestamp;

			if (maxAgeMilliSecs > 0 &&
					(playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = playlistLoader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent broadcasts, and that broadcast is what
			// sets currentPlaylist.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Builds a new playlist that keeps the source's id, title, author, image URL, description and
	 * link, and takes its tracks from four string-array resources. The builder is kept in a field
	 * so a cancel can reach it while addTracks runs.
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;

		if (sourcePlaylist == null)
			return result;

		Resources resources = getResources();

		if (resources == null)
			return result;

		playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

		if (playlistExpander == null)
			return result;

		String[] filenames = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);

		playlistExpander.author = sourcePlaylist.author;
		playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		playlistExpander.description = sourcePlaylist.description;
		playlistExpander.link = sourcePlaylist.link;

		result = playlistExpander.
				addTracks(filenames, titles, descriptions, trackTypes).
				build();

		return result;
	}

	/**
	 * Wraps the playlist in a new loader held in the shared field; onDestroy does not cancel it
	 * while status is SAVING. Success returns early after SAVED and its broadcast. A null or empty
	 * argument, or an IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, so a broadcast sent right after carries the new status. commit
	 * writes synchronously, so getStatus in another component sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putString(STATUS_PREFERENCE, newStatus.name());
		editor.commit();
	}

	/**
	 * The status extra tells receivers which stage failed, for example ERROR_LOADING or
	 * CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);

		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);

		intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the reason the load returned nothing, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());

		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// As with a load, currentPlaylist is replaced before receivers are notified.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}
}
