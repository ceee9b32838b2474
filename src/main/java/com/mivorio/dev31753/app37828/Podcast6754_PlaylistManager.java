/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. A
 * cancel intent is handled in onStartCommand on the main thread, so it can flag the running loader
 * or builder while onHandleIntent is busy. Each status change goes into the volatile status field
 * and into a private SharedPreferences file, which the static helpers read back from other
 * components. The static currentPlaylist holds the last loaded or expanded playlist; EXPAND builds
 * on it and SAVE writes it, so both need an earlier LOAD or setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast6754_PlaylistManager extends IntentService {

    /**
     * Also names the SharedPreferences file that holds the status, and is the base of every action
     * and broadcast string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager";

    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
     * resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call; CANCEL and onDestroy cancel it by
     * writing its state directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in a field so that cancel() can reach the builder of the running EXPAND from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Podcast6754_PlaylistManager() {
        super("Podcast6754_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast in this class goes through this local
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent runs queued intents one after another,
            // so a cancel placed in that queue would wait until the current job ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent still goes to super and is queued, but onHandleIntent matches no
                // branch for CANCEL and ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which
                // loadPlaylist treats as never stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // There's no point in loading if we don't have a filename
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: if the flag or either worker reports
                    // cancelled, any loaded playlist is dropped and an error with
                    // CANCELLED_LOADING is sent.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist comes from statuses such as NOT_FOUND, STALE or
                    // ERROR_LOADING; the NOT_LOADED broadcast carries that status name so
                    // receivers can tell them apart.
                    if (playlist != null) {
                        // Return the data to the requester
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename skips loading entirely and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // We have to have a playlist to expand
                Playlist initialPlaylist = currentPlaylist;
                // Reading the static field once means a later setCurrentPlaylist cannot change
                // which playlist this request expands.
                if (initialPlaylist != null) {
                    String playlistId = initialPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // The four resource ids come from extras and default to 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that isn't empty; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;

                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else {
                        // Get the Other Arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder copies id and title, then the loop, shuffle, autoDJ
                            // and continuousPlay flags, and takes the four resource arrays as its
                            // tracks.
                            playlistExpander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.loop = initialPlaylist.loop;
                                playlistExpander.shuffle = initialPlaylist.shuffle;
                                playlistExpander.autoDJ = initialPlaylist.autoDJ;
                                playlistExpander.continuousPlay = initialPlaylist.continuousPlay;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while addTracks or build ran; the built
                    // playlist is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // Order: status EXPANDED, AudioService gets the playlist, currentPlaylist
                        // is replaced and broadcast, and a requested save runs last, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Return the expanded data to the requester
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; savePlaylist itself reports ERROR_SAVING when the
                // playlist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Reads whatever setStatus last committed, so it works from any component with a context, even
     * when the service isn't running; UNKNOWN is returned when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True from the start of a load or expand job until its result status replaces LOADING or
     * EXPANDING.
     */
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

    /**
     * Opens the file through a new loader kept in the field so a cancel can reach it, and reads
     * the playlist only when the file's timestamp is within maxAge. With maxAge 86,400,000, a
     * timestamp 90,000,000 ms old is stale, and a timestamp in the future gives a negative age,
     * also stale; maxAge of 0 or less turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A failed open sets ERROR_LOADING and, through the check below, leaves the
                // playlist null.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long lastLoadTime = playlistLoader.timestamp;
                    long age = now - lastLoadTime;
                    boolean stale = maxAge > 0 && (age < 0 || age > maxAge);
                    if (!stale) {
                        // AudioService is told of the playlist here, before onHandleIntent sends
                        // its broadcast.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an error broadcast. The loader goes into the shared field while the status
     * is SAVING, which is why onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path away from the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds an explicit LOAD intent for this service with max age 0, so the stored file is used
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast6754_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The field is set first, then commit writes the preference synchronously, so the static
     * getStatus readers see the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; filename and playlist id are added only when not
     * null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so it outlives each service instance and can be read or replaced by other components
     * through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast suffixes already start with ".", so ACTION_PREFIX + BROADCAST_ERROR equals
     * getActionPrefix() + "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Extras use a prefix without the "Podcast6754" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev31753.app37828.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
     * widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Each suffix is appended to ACTION_PREFIX to form the broadcast action.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
}
