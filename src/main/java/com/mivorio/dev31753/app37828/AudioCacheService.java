/*
 * Keeps the in-memory map of cached audio entries for the current cache file and runs its saving,
 * loading, merging, downloading and deleting through separate worker services that it starts with
 * intents. Four inner receivers, registered on the local broadcast manager in onCreate, take the
 * workers' replies, update this map and re-broadcast the outcome as AudioCache broadcasts. A
 * static registry maps cache file names to maps, so a map can still be reached by file name after
 * this instance drops it. Each started download raises activeDownloads and puts the service in the
 * foreground; each counted end lowers it, and at zero the cache is saved if changedAt is newer
 * than savedAt.
 */
package com.mivorio.dev31753.app37828;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSnapshot through getState and getProgress. Callers either bind to it and call
 * its public methods through the ServiceBinder, or start it with one of the action intents handled
 * in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until selectCache runs, and
     * startDownload stamps it on every request so that downloader replies can be matched back to
     * this cache.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends. The saver receiver loads it on SAVED, CANCELLED or
     * ERROR, and loadCache clears it when it starts that same file.
     */
    private String pendingFileName = "";
    /**
     * Times in milliseconds: changedAt is stamped on every status change, load and merge; savingAt
     * when a save starts; savedAt takes savingAt when that save reports SAVED. With savingAt 1000,
     * a change at 1500 and SAVED at 2000, savedAt becomes 1000, which is below 1500, so the cache
     * still counts as unsaved.
     */
    private long savedAt = 0;
    private long savingAt = 0;
    private long changedAt = 0;
    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * Carries every registration and broadcast in this class. onCreate sets it before it registers
     * any receiver, so it must be set before any broadcast method runs.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs with a download in flight that this instance counts in activeDownloads. Every removal
     * site sets the field back to null when the set empties, so readers check for null first.
     */
    private Set<String> pendingDownloads = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Names of the file being saved and the file being loaded, with an empty string when idle.
     * startSaver and loadCache refuse a second job for the same name, and the receivers ignore
     * replies that name any other file.
     */
    private String savingFileName = null;
    private String loadingFileName = null;
    /**
     * Number of counted downloads still running. The service stays in the foreground while it is
     * above zero; every decrement clamps it back to 0 so it never goes negative.
     */
    private int activeDownloads = 0;
    private FileDownloaderReceiver downloaderReceiver = null;
    private NotificationManager notificationManager = null;
    /**
     * Built lazily by getNotificationBuilder and reused for the foreground notification and for
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * When set, this outside listener gets each status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private CacheSnapshot.StatusListener statusListener = null;

    /**
     * Receives delete results from the maps that this service adopts. A success is re-broadcast as
     * DELETED with the key and path; a failure becomes an ERROR broadcast carrying a formatted
     * message that names the path.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean ok) {
            if (ok) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after mapListener because field initializers run in textual order; if it were
     * placed earlier, the constructor would receive null. onCreate replaces it when it is null or
     * EMPTY, and attaches stateListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached as statusListener to every map that becomes current. Stamping changedAt here is
     * what makes any state change count as unsaved for hasUnsavedChanges.
     */
    private CacheSnapshot.StatusListener stateListener = new CacheSnapshot.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev31753.app37828.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev31753.app37828.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Static registry of maps keyed by cache file name. registerCacheMap creates it lazily as a
     * ConcurrentHashMap, so it stays null until the first registration; that is why every reader
     * checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles AudioCacheLoader replies in two modes chosen by the MERGE_AND_DELETE extra: a normal
     * load of the current file, or a merge of some other file into the current cache, after which
     * that file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String failedFile;
            // LOADED without a usable file name is dropped.
            if ("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean changed = false;
                    if (intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (!(filename == null || filename.length() <= 0 || filename.equals(AudioCacheService.this.currentFileName) || filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)) {
                            // The merged content is taken from the registry entry under the loaded
                            // file's name. If there is none, nothing changes and no LOADED
                            // broadcast is sent.
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // The adopted map gets this service's listeners, so that its
                                    // deletes and status changes reach the broadcasts.
                                    map.deleteListener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.stateListener;
                                    // The entries of the in-memory map are merged into the loaded
                                    // map only when the two are different objects, and then the
                                    // loaded map replaces it as the current map.
                                    if (!(map == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                        map.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    // Registering under currentFileName means a later save of the
                                    // current file finds the merged map in the registry.
                                    AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                }
                                // The merged cache file sits in the app's private files directory;
                                // it is deleted asynchronously, and the listener reports its file
                                // name and path through DELETED.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onComplete(boolean status) {
                                            AudioCacheService.this.broadcastDeleted(filename, filePath);
                                        }
                                    }).execute(filePath);
                                }
                                // The not-found flag makes later mergeCache calls for this name
                                // return early, so the same file is never requested again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (!(filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)) {
                                    // Dropping the registry entry leaves the merged content held
                                    // only under the current file's name.
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Stamping changedAt makes the next saveIfChanged write the merged
                            // result to the current file.
                            AudioCacheService.this.changedAt = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                        return;
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.changedAt = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing loadingFileName lets loadCache accept this name again later.
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            String cancelledFile;
            // A cancel is reported only for the load this service itself is waiting on.
            if ("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                cancelledFile = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                if (cancelledFile != null && cancelledFile.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFile);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                failedFile = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, failedFile);
                } else if (failedFile != null && failedFile.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                failedFile = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                // Errors from merge-mode loads are dropped silently; only the tracked load reports
                // one.
                if (!intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.MERGE_AND_DELETE", false) && failedFile != null && failedFile.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each of the three outcomes for the tracked file clears
     * savingFileName and then starts any load that was waiting for the save to finish; replies for
     * other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // savedAt is the time the save started, so changes made while it was running
                    // still count as unsaved.
                    AudioCacheService.this.savedAt = AudioCacheService.this.savingAt;
                    AudioCacheService.this.broadcastSaved(filename);
                    // Clearing savingFileName lets startSaver accept the same file again.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when it starts that file. The
                        // extra clear on the next line also drops the request when loadCache
                        // refused, for example because the same name was already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. useCache is true when the reply carries currentFileName,
     * which startDownload stamped on the request; otherwise a reply is handled here only if
     * cacheMap already has an entry for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.AUDIO_CACHE_FILENAME");
            boolean useCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            // DOWNLOADING also adds the URI to pendingDownloads; the set ignores duplicates, so a
            // URI already added by startDownload stays a single entry.
            if ("com.mivorio.dev31753.app37828.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    String filePath = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, filePath);
                }
            }
            // This is a separate if, but DOWNLOADING matches none of the actions in this chain, so
            // each reply takes only one branch.
            if ("com.mivorio.dev31753.app37828.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (useCache || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.TO_PATH");
                        // Marking the entry available and then DOWNLOADED fires stateListener,
                        // which stamps changedAt and so queues the change for the next save.
                        AudioCacheService.this.cacheMap.setAvailable(fromUri, true);
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent passed to startDownload travels with the request and
                        // comes back in this reply. A cancelled one is ignored, and the rest of
                        // the handling goes on.
                        if (intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only downloads that this instance counted are released: those for the
                        // current cache and those still pending. For example, a reply for another
                        // cache's URI that is not pending leaves activeDownloads as it is.
                        boolean decActive = true;
                        if (!useCache && !AudioCacheService.this.isPending(fromUri)) {
                            decActive = false;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);
                        if (decActive) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            // When the last counted download ends, the cache is saved if changed
                            // and stopForeground(true) removes the download notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater, with
                    // all the reply's extras plus explicit key and path, even when the branch
                    // above has also updated this map. Empty names or paths skip the hand-off.
                    if (!useCache) {
                        // The download belongs to another cache file; let the updater record it there
                        String filePath = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.TO_PATH");
                        if (!(cacheFileName == null || cacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || filePath == null || filePath.isEmpty())) {
                            Intent serviceIntent = new Intent("com.mivorio.dev31753.app37828.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.PATH", filePath);
                            // startForegroundService is used because the updater may be started
                            // while the app is in the background; on Android 8 and later the
                            // started service must call startForeground soon after.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    long downloaded = intent.getLongExtra("com.mivorio.dev31753.app37828.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev31753.app37828.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.TO_PATH");
                    if (toPath != null) {
                        // Show only the last path segment
                        fileName = toPath;
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) {
                            i = toPath.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileName = toPath.substring(i + 1);
                        }
                    }
                    Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) downloaded, false).build();
                    // Uses the same id as startForeground, so the progress replaces the foreground
                    // notification rather than adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.mivorio.dev31753.app37828.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (useCache || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.sendError();
                    } else {
                        AudioCacheService.this.broadcastError(message);
                    }
                    if (useCache || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that the downloader receiver handed off.
     * Only keys still pending here lower activeDownloads; for other keys, SAVED is just
     * re-broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.mivorio.dev31753.app37828.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.PATH");
                    // Autoplay works as in the downloader receiver, because the hand-off copied
                    // the original extras, including the PendingIntent.
                    if (intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.KEY");
                // Cancel and error replies send no broadcast; they only release a pending key and
                // its count.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Saves through a live instance directly; otherwise it starts the service with an
     * only-if-changed save. An instance that has seen no status change has changedAt and savedAt
     * both at 0, so that request does not save.
     */
    static void requestSave(Context context, AudioCacheService audioCacheService) {
        if (context != null) {
            if (audioCacheService != null) {
                audioCacheService.saveIfChanged();
            } else {
                Intent serviceIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.ONLY_IF_CHANGED", true);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * A null map removes the entry for the name, and an empty or null name is ignored. Registering
     * again under the same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Always writes to currentFileName; while that is empty, startSaver refuses, so nothing is
     * saved before a cache has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id in getNotificationBuilder, or
        // notifications on Android 8 and later have no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW, so progress updates show without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A map still at EMPTY is replaced so that the listeners are never attached to the shared
        // EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.stateListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev31753.app37828.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev31753.app37828.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev31753.app37828.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.FileDownloader.broadcast.ERROR");
            // Each filter lists CATEGORY_DEFAULT, so replies that carry that category still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Resetting the job names on registration keeps a stale name from blocking the
                // first save or load.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so that no reply changes state during teardown. The pending
     * save still starts, and startSaver registers the map under its name, which keeps it reachable
     * after cacheMap is nulled. The listeners are then detached so that the registered map no
     * longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and action are assumed non-null. A restart with a null intent is not expected
        // because every path returns START_NOT_STICKY.
        String action = intent.getAction();
        String filename;
        // START only brings the service up, so that later binds and calls find it running.
        if (action.equals("com.mivorio.dev31753.app37828.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev31753.app37828.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // ignores the request. Without ONLY_IF_CHANGED the save runs even when nothing has
            // changed.
            filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev31753.app37828.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev31753.app37828.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action here
        } else {
            if (action.equals("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD")) {
                // The OVERWRITE extra becomes startDownload's replace flag; the boolean result is
                // dropped here.
                startDownload(intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.dev31753.app37828.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    // The cache changed since it was last saved
    private boolean hasUnsavedChanges() {
        return this.changedAt > this.savedAt;
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * This and the other map wrappers below do nothing or return a default once onDestroy has set
     * cacheMap to null: NONE, false, an empty string, -1 or CacheItem.empty().
     */
    public final void setState(String fromUri, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(fromUri, cacheState);
        }
    }

    @Override
    public final CacheItem.CacheState getState(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getState(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * A second save of the file already being saved is dropped, not queued. The map is registered
     * under the name before the saver starts, and savingAt is stamped then, so that SAVED can turn
     * it into savedAt.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (!(filename == null || filename.length() <= 0 || map == null || filename.equals(this.savingFileName))) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.FILENAME", filename);
            this.savingFileName = filename;
            this.savingAt = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Refuses the name already loading. Plain startService is used here, while the saver and
     * updater are started as foreground services.
     */
    final void loadCache(String filename) {
        if (!(filename == null || filename.length() <= 0 || filename.equals(this.loadingFileName))) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(serviceIntent);
            if (filename.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * filename must not be null. The same name does nothing; with no current file, the entries
     * gathered so far are merged into the file's map; otherwise the current map is registered and
     * saved under its old name, and the new file is selected without a merge. A null cacheMap goes
     * straight to selectCache without a merge.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCacheMap(this.currentFileName, this.cacheMap);
                saveCache(this.currentFileName);
            }
            selectCache(filename, false);
        }
    }

    private void selectCache(String filename, boolean forceLoad) {
        AudioCacheMap map = getCacheMap(filename);
        // An unknown file gets a registered map right away, so callers see a valid map while the
        // loader fills it: the current map when forceLoad is set, so its entries are merged into
        // the loaded file, else an empty one.
        if (map == null) {
            if (!forceLoad || this.cacheMap == null) this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.stateListener;
            registerCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            // A map already registered is adopted at once and gets this service's listeners; the
            // in-memory entries are merged into it only when forceLoad is set and it is a
            // different object.
            map.deleteListener = this.mapListener;
            map.statusListener = this.stateListener;
            if (!(!forceLoad || this.cacheMap == null || map == this.cacheMap)) {
                map.merge(this.cacheMap);
            }
            this.cacheMap = map;
        }
        // Set in both branches, so later downloads and saves use the new name even while its load
        // is still running.
        this.currentFileName = filename;
    }

    /**
     * filename must not be null. The merge load does not set loadingFileName, so it cannot block
     * or be mistaken for a normal load of another file; its replies are told apart by
     * MERGE_AND_DELETE.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            // Cache files already known to be missing are skipped
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.FILENAME", filename);
                serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Static so that it can be called with any context; apply writes the flag asynchronously under
     * the key "notfound_" plus the file name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Creates the set lazily, matching the removal sites that reset it to null when it empties.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * The builder is ongoing and alerts only once, so repeated progress updates through notify
     * stay silent; its title and icon are fixed at the first call.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Never replaces an existing download and passes no PendingIntent, so autoplay can only act
     * through extras that come back in the replies.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * A URI that is already pending returns true without another request. Only a download that
     * starts raises activeDownloads and enters the foreground, so the early false and
     * already-in-cache returns leave both as they were.
     */
    public final boolean startDownload(String fromUri, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A downloaded entry whose file still exists is reported as READY through
        // ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it again.
        if (!replace && this.cacheMap.isDownloaded(fromUri)) {
            String filePath = this.cacheMap.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }
        Notification n = getNotificationBuilder().setContentText("").build();
        // The count is raised before startForeground and before the request goes out, so the first
        // ending reply always finds it above zero.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        // The result of mkdirs is not checked; it only makes sure the cache directory exists
        // before a file path inside it is created.
        new File(this.cacheMap.getCacheDirectory()).mkdirs();
        String filePath = this.cacheMap.createFilePath(fromUri);
        this.cacheMap.setFilePath(fromUri, filePath);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", autoplay);
        // The stamped file name is what later sets useCache in the downloader receiver, or sends
        // the reply through AudioCacheUpdater if the cache was switched in the meantime.
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is always false towards the downloader, whatever the replace flag was; replace
        // only skips the already-in-cache check above.
        serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.OVERWRITE", false);
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        serviceIntent.putStringArrayListExtra("com.mivorio.dev31753.app37828.extra.UNACCEPTABLE_MIME_TYPES", types);
        startService(serviceIntent);
        // Added only after the request starts, so a repeat call for the same URI returns true
        // early without another request.
        addPending(fromUri);
        return true;
    }

    /**
     * Only queued or running downloads are cancelled. The count is released later, when the
     * downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.mivorio.dev31753.app37828.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns false when the cache is disabled, the URI is empty or the entry is not downloaded. A
     * recorded file that no longer exists is marked unavailable and READY at once, and true is
     * returned even when the path is empty.
     */
    public final boolean deleteCache(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isCacheEnabled() && this.cacheMap.isDownloaded(fromUri)) {
            final String path = this.cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is kept for the task, which may end after onDestroy cleared the field.
                    final AudioCacheMap map = this.cacheMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setAvailable(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                                return;
                            }
                            AudioCacheService.this.sendErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                this.cacheMap.setAvailable(fromUri, false);
                this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final void setAvailable(String fromUri, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setAvailable(fromUri, available);
        }
    }

    public final boolean hasEntry(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasEntry(key);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final int getProgress(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getProgress(fromUri);
        }
        return -1;
    }

    public final void setProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setProgressState(String fromUri, int progress, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressState(fromUri, progress, cacheState);
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * A generic error carries an empty FILE and no message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the affected key and the message, unlike the other two error broadcasts.
     */
    final void sendErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets no FILE extra.
     */
    void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE, which the screens' receivers show.
        intent.putExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE", error);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds an existing file and starts no request.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deleted entries and, after a merge, for deleted cache files, with the file name in
     * FROM_URI.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
