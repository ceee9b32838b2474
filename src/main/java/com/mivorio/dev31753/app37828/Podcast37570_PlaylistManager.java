/*
 * Background service that loads, expands and saves the playlist kept in the static
 * currentPlaylist. It handles one queued intent at a time on a worker thread. Each action moves a
 * PlaylistStatus, which is held in memory and also committed to private preferences, so other
 * components can poll it through the static status checks. Results go out as local broadcasts
 * under the action prefix: loaded, not loaded, expanded, saved, or an error that carries the
 * status. A cancel intent is intercepted in onStartCommand on the main thread and sets the
 * volatile fields that the worker checks between steps.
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

public class Podcast37570_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with this prefix; dropping its trailing dot gives the
   * name of the preferences file that holds the status.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.";
  }

  private static final String ACTION_LOAD_PLAYLIST =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST =
      getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  private static final String EXTRA_FILE_NAME =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS";

  /**
   * Builds a load request whose max age of 0 turns off the age check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent =
        new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast37570_PlaylistManager.class);
    intent.putExtra(EXTRA_FILE_NAME, playlistFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives each service instance and can be read or replaced through the
   * accessors below; each successful load or expansion overwrites it before broadcasting.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences file name is the prefix minus its last character, so it ends in
    // "PlaylistManager". A stored name that is not a PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (sharedPreferences == null)
      return result;
    if (sharedPreferences.contains("STATUS"))
      return PlaylistStatus.valueOf(
          sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (sharedPreferences == null)
      return;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor == null)
      return;
    // commit() blocks until the value is written, keeping the stored status in step with each
    // transition; broadcastError reports the in-memory field instead.
    editor.putString("STATUS", status.name());
    editor.commit();
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Podcast37570_PlaylistManager() {
    super("Podcast37570_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the loader doing the save, so it is left alone; a load
    // that is still pending or running is marked cancelled directly through its state field.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
      // A one-day limit applies only when the extra is absent.
      final long maxAgeMillis =
          intent.getLongExtra(
              EXTRA_MAX_AGE_MILLISECS,
              DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // loadPlaylist returns null for a cancelled loader, and that case is reported here as
      // CANCELLED_LOADING rather than as not loaded; an expander left cancelled by an earlier
      // expansion on this instance also counts.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so that a receiver calling getCurrentPlaylist finds the
          // new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
    else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      final String origPlaylistId;
      // Expansion works on whatever playlist the last load or expansion stored; with none, there
      // is nothing to expand.
      Playlist collapsedPlaylist = currentPlaylist;
      if (collapsedPlaylist != null)
        origPlaylistId = collapsedPlaylist.id;
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      boolean saveAfterExpanding = false;
      // Resource IDs of four string arrays that addTracks reads in parallel; a missing extra gives
      // 0.
      final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
      // A null filename passes this test, so the flag can still be set; savePlaylist then reports
      // ERROR_SAVING for it.
      if (!"".equals(filename))
        saveAfterExpanding = intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);
      // a cancelled expansion is reported once and goes no further
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, collapsedPlaylist.id);
        return;
      }
      else if (collapsedPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The builder keeps the collapsed playlist's id and title and copies its author, link,
          // description and image URL, so only the tracks change.
          expander = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.title);
          if (expander != null) {
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] trackTypes = resources.getStringArray(trackTypesId);
            expander.author = collapsedPlaylist.author;
            expander.link = collapsedPlaylist.link;
            expander.description = collapsedPlaylist.description;
            expander.imageUrl = collapsedPlaylist.imageUrl;
            playlist = expander.addTracks(
                files, titles, descriptions, trackTypes)
                .build();
          }
        }
      }
      // A cancel can reach the expander while addTracks or build runs; origPlaylistId tells
      // receivers which playlist's expansion stopped.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylistId);
        return;
      }
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // Told about the expanded playlist that replaces the collapsed one.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Saving runs inline on this worker thread after the EXPANDED broadcast and moves the
        // status on to SAVING, then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(playlist, filename);
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, origPlaylistId);
      }
    }
    else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current when this intent is handled, which may differ from the
      // one current when it was queued; null makes savePlaylist report ERROR_SAVING.
      Playlist playlist = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The file is rejected when it is older than maxAgeMillis, or dated in the
   * future. With 0 any age is accepted. Example: limit 86400000, file written 90000000 ms ago,
   * result STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before open, so the time spent opening is not counted in the file's age.
        long nowMillis = System.currentTimeMillis();
        loader.open(this, filename);
        // A cancelled loader returns null without changing the status; onHandleIntent reports it
        // as CANCELLED_LOADING.
        if (loader.isCancelled())
          return null;
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // Example: now 1000000 and timestamp 1005000 give -5000, which is rejected as STALE
        // whenever a limit is set.
        long ageMillis = nowMillis - loader.timestamp;
        if (maxAgeMillis > 0 &&
            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // FRESH is set only after readPlaylist returns without throwing, and AudioService hears of
        // the playlist before onHandleIntent broadcasts it.
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a cancel that arrives during the save targets this saving
    // loader.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * All failures share one ERROR action; the status extra is the in-memory status at this moment,
   * and the file name and playlist id are added only when they are known.
   */
  private void broadcastError(String filename, String origPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
    if (origPlaylistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, origPlaylistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
