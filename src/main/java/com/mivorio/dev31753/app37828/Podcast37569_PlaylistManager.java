/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * job by intent action, and reports each outcome as a local broadcast. A load reads a file through
 * a PlaylistLoader and keeps the result in the static loadedPlaylist. An expand builds a larger
 * playlist from that stored template plus four string-array resources, and can then save it. A
 * save writes loadedPlaylist to a file. Each step records a PlaylistStatus both in the status
 * field and in shared preferences, so the static helpers can query progress from any context, and
 * cancel requests bypass the queue in onStartCommand to stop the loader or builder in flight.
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

public class Podcast37569_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev31753.app37828.PlaylistManager.extra.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by setStatus; volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, kept so a cancel or onDestroy on the main thread can
	 * mark it CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder of the current expand, kept so the main thread can cancel it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private static final String SP_NAME = "com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	/**
	 * Static so it outlives any one service instance: set by a successful load or expand
	 * broadcast, read as the template for expand and as the source for save.
	 */
	private static Playlist loadedPlaylist;
	// Set once a cancel request has been received
	private volatile boolean cancelled;
	public Podcast37569_PlaylistManager() {
		super("Podcast37569_PlaylistManager");
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	/**
	 * Returns UNKNOWN until setStatus has stored something; the stored string is written with
	 * name() in setStatus, so valueOf maps it back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SP_STATUS)) {
				retval = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	/**
	 * Builds a load request for filename; the saved playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast37569_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retval;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and they run only on the worker
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues each intent for its single worker thread, so a cancel seen only in
		// onHandleIntent would wait behind the job it should stop; it is acted on here, on the
		// main thread, instead.
		if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels whatever loader or builder is still
			// running or pending.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// the builder is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a playlist saved more than one day ago is treated as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of these three sources outranks the load result, even when
					// a playlist was read.
					if ((cancelled
					|| ((playlistLoader != null) && (playlistLoader.isCancelled())))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// A null playlist without a cancel means loadPlaylist has already stored
						// the reason in status, which this broadcast carries.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once; the rest of the expand uses this reference even if loadedPlaylist
				// changes meanwhile.
				Playlist templatePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (templatePlaylist != null) {
					final String templatePlaylistId = templatePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing; the four arrays go
					// to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still reaches savePlaylist,
					// which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel received before building ends the expand here, before any resource
					// arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else {
						expandedPlaylist = null;
						if (templatePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder starts from the template's id and title and copies
								// author, description, image and link below; tracks come only from
								// the resource arrays.
								playlistExpander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.author = templatePlaylist.author;
									playlistExpander.description = templatePlaylist.description;
									playlistExpander.imageUrl = templatePlaylist.imageUrl;
									playlistExpander.link = templatePlaylist.link;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancel during addTracks or build wins even
					// if a playlist came back.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed on; loadedPlaylist is replaced by it in
						// broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saved after the broadcast, so receivers get EXPANDED before SAVED or a
						// save error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else {
					// With nothing loaded there is no template, so the error carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When no playlist has been loaded, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	/**
	 * Writes playlist through a new PlaylistLoader and reports SAVED, or ERROR_SAVING when
	 * playlist is null, filename is null or empty, or the write throws IOException. Status is set
	 * to SAVING again because the expand path arrives here with EXPANDED, and SAVING keeps
	 * onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			try {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				// Success returns here, so the error report below is reached only by invalid input
				// or a caught IOException.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Opens filename and returns its playlist only when the file's timestamp passes the age check,
	 * also passing it to AudioService. Otherwise it returns null, leaving NOT_FOUND, STALE or
	 * ERROR_LOADING in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before opening, so the age is measured from when this request started.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A finished loader here means it was cancelled during load(); no status is set,
				// and onHandleIntent reports the cancel. A failed one is reported as ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					final long age = now - playlistLoader.timestamp;
					// Example: maxAgeMillisecs 86,400,000 and a file saved 3,600,000 ms before now
					// gives age 3,600,000, so the playlist is read; a timestamp later than now
					// gives a negative age and counts as STALE unless maxAgeMillisecs is 0 or
					// less.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * commit writes synchronously, so a readStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// Persist the status in shared preferences
		SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(SP_STATUS, status.name());
				ed.commit();
			}
		}
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getLoadedPlaylist gets this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, so receivers can tell why nothing loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the template so later saves and expands use the expanded playlist.
			loadedPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends the current status name with whichever of filename and playlist id is non-null;
	 * receivers read EXTRA_STATUS to tell a cancel from a failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
