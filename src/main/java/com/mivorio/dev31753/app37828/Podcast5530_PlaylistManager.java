/*
 * Runs playlist work on a single background worker thread: load intents read a playlist file and
 * check its age, expand intents rebuild the current playlist with tracks from string-array
 * resources, and save intents write the current playlist to a file. Each step records a
 * PlaylistStatus both in the volatile field and in a private preferences file, so the static
 * getStatus helpers can read progress from any context. Results go out as local broadcasts
 * carrying the status name, filename and playlist id. The static currentPlaylist links the
 * actions: load and expand set it, and expand and save read it, so expand reports ERROR_EXPANDING
 * until a playlist has been set.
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

public class Podcast5530_PlaylistManager extends IntentService {

    // BROADCASTS
    // =======================================
    private static final String BASE = "com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.";
    /**
     * Returns the prefix shared by the action and broadcast names built from BASE, so receivers
     * can match on it; the extras use the separate PREFIX instead.
     */
    static public String getActionPrefix() { return BASE; }

    // Name of the preferences file that holds the current status.
    private static final String PREFS_NAME = "com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager";

    // IN
    // =======================================

    // Actions
    // ---------------------------------------
    private static final String ACTION_LOAD = BASE + "action.LOAD";
    private static final String ACTION_EXPAND = BASE + "action.EXPAND";
    private static final String ACTION_SAVE = BASE + "action.SAVE";
    /**
     * This action is acted on in onStartCommand, on the caller's thread, so it can flag work
     * already running on the worker thread instead of waiting behind it in the queue.
     */
    private static final String ACTION_CANCEL = BASE + "action.CANCEL";

    // Extras
    // ---------------------------------------
    private static final String PREFIX = "com.mivorio.dev31753.app37828.PlaylistManager.extra.";
    /**
     * Read only by load requests; a value of zero or below turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; see the check in the expand
     * branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";

    // Internal
    // ---------------------------------------
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is reachable through the static getter and
     * setter without a reference to the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by a cancel request on the main thread and read on the worker thread; once set it
     * stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; the not-loaded and error broadcasts send its
     * name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel work in progress from another
     * thread; savePlaylist also puts its saving loader in this same field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // OUT
    // =======================================

    // Broadcast Extras
    // ---------------------------------------
    static final String EXTRA_STATUS = PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "PLAYLIST_ID";

    // BROADCASTS
    // =======================================

    // Loaded
    // ---------------------------------------
    static final String BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";

    // Not Loaded
    // ---------------------------------------
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";

    // Saved
    // ---------------------------------------
    static final String BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";

    // Error
    // ---------------------------------------
    static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";

    // EXPANDING
    // -----------
    static final String BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";

    // STATIC
    // =======================================
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the status persisted by setStatus, falling back to UNKNOWN when no value has been
        // written yet.
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs a stored enum name; setStatus writes status.name(), which keeps the
            // two matched.
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * These checks read the persisted status, so callers learn whether work is in progress without
     * holding the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = getStatus(contextWrapper);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = getStatus(contextWrapper);
        return (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = getStatus(contextWrapper);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // PUBLIC
    // =======================================
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check in loadPlaylist, so this request reads the
        // file whatever its timestamp.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Podcast5530_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    // CONSTRUCTOR
    // =======================================
    public Podcast5530_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Podcast5530_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, since the result paths
        // send through it.
        super.onCreate();
        // Obtain the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // onDestroy
    // =======================================
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader field holds the saving loader, so it is left
        // alone; otherwise a running or pending load is marked CANCELLED by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A running or pending expansion is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // onStartCommand
    // ==============================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread at once.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // and onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    // onHandleIntent
    // =======================================
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit; createLoadIntent sends 0 instead, which
                // disables the check.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // loadPlaylist records the outcome itself as FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, and a playlist comes back only on the path that sets FRESH.
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if ((loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes currentPlaylist before the broadcast
                            // goes out, so receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                }

                // The playlist could not be loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why, for example STALE when the file is older
                // than the max age or NOT_FOUND when it is missing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before the current-playlist check, and a failed check
                // overwrites it with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                String playlistId = null;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = currentPlaylist.id;
                }
                // Missing resource ids default to 0, and that value is passed unchanged to
                // getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because the empty string never equals null;
                // savePlaylist then reports ERROR_SAVING for it.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before the build starts stops here; one arriving during
                // the build is seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The builder is stored in the field before the build so onStartCommand
                        // and onDestroy can cancel it while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            String[] fileUrls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            // Carry the playlist's own properties over to the expanded one.
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            playlist = expander.addTracks(fileUrls, titles, descriptions, types).build();
                        }
                    }
                }
                // A null expander here means the build was never attempted because resources were
                // null. That path ends in the error branch, with no cancel status.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is notified with the expanded playlist, before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist only on this success
                            // path, so a later save or expand works on it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // A cancelled builder outweighs any playlist it produced: nothing is broadcast
                    // as expanded and currentPlaylist keeps the previous playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again, or replaces it with ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents run one at a time on the worker thread, so a save queued after an expand
                // writes the expanded playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // PRIVATE
    // =======================================
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Opens the file, compares the loader's timestamp with the current time, and reads the
        // playlist only when it is within maxAgeMillisec; each outcome is recorded through
        // setStatus, and the return value is null except after a fresh read.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Only continue if not cancelled or failed; a failure is reported as ERROR_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = currentTime - loader.timestamp;
                    // With maxAgeMillisec of 86,400,000 (one day), a file stamped 90,000,000 ms
                    // before now gives that diff and is STALE; a timestamp in the future gives a
                    // negative diff and is STALE as well.
                    if (maxAgeMillisec > 0 && (diff < 0 || diff > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The listener is told about the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file through a loader that wraps it, broadcasting SAVED on
     * success and an error broadcast with ERROR_SAVING for a null playlist, a null or empty
     * filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader takes over the loader field, which is why onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the status in memory and in preferences; commit writes synchronously on the calling
     * thread, so getStatus called elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is read from the field, so setStatus has to be called first for the
     * broadcast to carry the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
