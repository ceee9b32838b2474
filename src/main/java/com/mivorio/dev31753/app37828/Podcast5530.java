/*
 * Shows one podcast's episode list and drives playback, downloads and set-as-sound actions through
 * a bound playback service, a bound cache service and a playlist manager service. The playlist is
 * either built from resource arrays in onCreate or delivered later by a manager broadcast. It is
 * then shared with the adapter and, when the lists match, with the playback service. onStart binds
 * both services and registers four local receivers, and onStop undoes all of it. A background sync
 * task reconciles each row's cache state with storage and the player, and rows redraw when it, a
 * broadcast or a user action changes state.
 */
package com.mivorio.dev31753.app37828;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the transport buttons and as both item listeners of
 * EpisodeListAdapter. updateAdapter constructs the adapter with this activity in all three roles.
 */
public class Podcast5530 extends MivorioActivity implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Name of the launching intent's int extra that holds a row to start playing. onCreate copies
     * it into autoPlayTrack, where -1 means none.
     */
    static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Stays -1 until onCreate asks DefaultTitles for a default index. The value is only passed
     * back to DefaultTitles.getTitle to build fallback share text.
     */
    int accentColor = -1;
    /**
     * Hold a set-as-sound request while a permission prompt or the system settings screen is open:
     * a permission code from 1 to 3 and a row index. Those callbacks bring back only a request
     * code, so the request has to wait here. -1 in either field means nothing is pending, and each
     * outcome path resets both together.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;

    /**
     * Name of the shared preferences file that setRepeatMode writes REPEAT_MODE into. It is a
     * different file from the one getPreferences returns, which holds the list position and player
     * state.
     */
    static final String PREFS_NAME = "com.mivorio.dev31753.app37828.SoundBoardActivity";

    /**
     * Builds a PendingIntent that starts AudioService with the play action for one row. It carries
     * the playlist id, a title, player type 2 and a second PendingIntent that reloads the playlist
     * file through the manager. Context menu group 11 hands the result to the cache service as the
     * action to run once a download finishes.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                         String trackTitle, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev31753.app37828.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value every call site in this activity stores in
        // audioService.playerType.
        intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast5530_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than stored as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE", trackTitle);
        }
        // The nested reload intent is wrapped with a request code from RequestCodes.next() and
        // flags 0. It points at the same playlist file that load, save and expand use.
        Intent playlistIntent = Podcast5530_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent playlistPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                playlistIntent, 0);
        intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
        // With flags 0, the platform returns an existing PendingIntent when one has an equal
        // intent and request code, and it keeps that one's old extras, since extras play no part
        // in the comparison. The caller in onContextItemSelected passes a code from
        // RequestCodes.next().
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * True once a bind has been requested, even if the connection has not arrived yet. onStart
     * uses it to avoid a second bind, and onStop unbinds when either this or audioServiceBound is
     * set.
     */
    private boolean audioServiceStarted = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Runs on the main thread when the playback service binds. It settles which Playlist object
     * the activity and the service share, restarts the cache sync and may start auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // ServiceBinder exposes the service through serviceRef. The code allows get() to
            // return null; in that case only the bound flag and the menu refresh at the end take
            // effect.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                // If the currently playing playlist matches the loaded one, use the service's
                // instance so that both refer to the same playlist
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.getCount() != 0) {
                    // A non-empty service playlist that does not match is left alone: the activity
                    // keeps its own object and the service keeps playing its own list.
                    if (playlist.matches(serviceCurrentPlaylist)) {
                        playlist = serviceCurrentPlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it takes this activity's
                    // list. Player type and cache updating are set the same way as in the matching
                    // case.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                }
                // A new sync task is started each time a service connects; the older task is
                // cancelled, as onStop cancels only the newest.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A track requested by the launching intent wins over the play-first flag, and
                // both are cleared so playback starts only once per bind. As in bindRecycler, it
                // interrupts nothing.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // idle is true when nothing plays, or when the service is paused on a different
                // playlist. For example, if the service is paused on this very list, idle is
                // false: the requested track is dropped and the paused position is kept.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
            // Lets onPrepareOptionsMenu recompute the goto_current_track visibility now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * True while the cache service is connected.
     */
    private boolean cacheBound = false;
    /**
     * Set when onStart asks for the bind, so a second onStart before the connection arrives does
     * not bind twice. onStop unbinds if either flag is set.
     */
    private boolean cacheBindRequested = false;

    /**
     * Connects the cache service, points it at its cache files, gives it to the adapter and
     * restarts the sync task, because rows can only be reconciled once the cache is known.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service is switched to one cache file and then told to merge this podcast's own
            // file. onStart repeats the same two calls when the service is already bound, so any
            // change to the file names belongs in both places.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Podcast5530_cache.dat");
            // Cache updating is turned on in the playback service only when it is playing this
            // same playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setUpdateCache(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            // Cancelling the previous task before starting a new one keeps a single sync task
            // referenced by cacheSyncTask. A cancelled task skips its redraw in onPostExecute.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The lost service is dropped, and the cache snapshot from the adapter so rows no
            // longer read from it.
            cacheService = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Null until cacheConnection connects, and null again after a disconnect or onStop, so callers
     * check it before use.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The one sync task this activity tracks. Each restart cancels the previous task, and onStop
     * cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playFirstPending; // true = start playing first file as soon as audio service is bound
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item. It is null when the menu has not been inflated yet or when refresh
     * was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu existed.
     * onCreateOptionsMenu starts it at that point, and the flag survives recreation through the
     * saved state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean refreshAvailable;

    volatile String lastBadTrackHtml; // don't repeatedly show the alert for bad track info html
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
     * applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be up. Its OK button or a cancel clears it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text of each track info section. A null or empty value hides that section's heading, divider
     * and body in onPrepareDialog.
     */
    String trackInfoTitle,  trackInfoArtist,  trackInfoAlbum,
            trackInfoYear,  trackInfoShoutcast,  trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog. It is saved across
     * recreation, and a non-null value on restore makes onCreate pass max age 0, as it does while
     * the dialog is showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Whether the playlist goes through the manager service (load, expand and save) rather than
     * being built from resource arrays on the spot. onCreate decides this, and the value is saved
     * across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. It can be replaced by the service's instance on connect or by
     * the manager's instance on a load or expand broadcast, and the adapter is given each new one.
     */
    private Playlist playlist;
    /**
     * Each run flips the current time view between visible and invisible, so repeated runs make it
     * blink. blinkVisible holds the state to apply on the next run.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private CacheSnapshot cacheLoadTask;

    /**
     * These three codes serve as the permission request codes and as the type passed to
     * setSoundWithPermission, so onRequestPermissionsResult can tell which sound a prompt was for.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int CHANGE_SETTINGS_PERMISSION_CODE = 50;
    /**
     * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * One file name shared by the load, save and expand requests and by the reload intent in
     * buildPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast5530_playlist.json";
    /**
     * Static switch that lets the context menu offer its download items.
     */
    private static boolean downloadEnabled = true;

    private String statusText;

    /**
     * Shared static checker that isParentReachable consults.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Stores the text so onSaveInstanceState can keep it. The title view is looked up lazily
     * because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Builds share text for one item: the title, then artist, album and a formatted date in
     * parentheses where present, then the uri, all wrapped in the listening_to string. For
     * example, title Ep 4, artist Host, album Show and no year give "Ep 4 (Host, Show)" followed
     * by a space and the uri. With no title only the uri is used, and with neither an empty string
     * is returned.
     */
    private String formatTrackText(AudioItem trackItem) {
        String track = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                Date d;
                // A field counts only when it is non-null and non-empty. The three flags decide
                // which separators are written.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                track = trackItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }
                        if (hasYear) {
                            // The year text goes through DateParser and is then formatted as an
                            // abbreviated date for the device locale.
                            d = DateParser.parse(year);
                            track = track + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            track = track + album;
                            if (hasYear) {
                                d = DateParser.parse(year);
                                track = track + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                d = DateParser.parse(year);
                                track = track + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    track = track + ")";
                }
                // track is never empty at this point because it starts with a non-empty title, so
                // the uri follows after one space.
                track = track.length() > 0 ? track + " " : track;
                track = track + trackItem.uri;
            } else {
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    track = trackItem.uri;
                }
            }
        }
        // Empty input stays empty, so callers can test for length 0 and supply their own fallback.
        return track.length() == 0 ? track : this.getString(R.string.listening_to, track);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held,
     * and prompts first when it is not. type is one of the three permission codes. Any other value
     * does nothing except clear the pending request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Stored before any prompt because the dialog listener and onRequestPermissionsResult have
        // only the request code to go on.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is missing, the method returns without setting anything. The work
        // resumes in onRequestPermissionsResult, or is dropped if the user declines.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested if the user agrees
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int what) {
                            switch (what) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = pendingTrackIndex = -1;
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Podcast5530.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    return;
                                }
                                default: {
                                    pendingRingtoneType = pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // The type is used as the request code; onRequestPermissionsResult maps the answer
            // back to a sound type through it.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        // Permission is already held, so the code is mapped to a RingtoneManager type and the
        // sound is set at once.
        switch (type) {
            case RINGTONE_PERMISSION_CODE:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_CODE:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_CODE:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.action.LOAD", null, this,
                Podcast5530_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives metadata for an item and shows it in the track info dialog. The UI work is posted
     * to handler, which was created with the activity on the main thread, so this method may be
     * called from another thread.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioItemResult metadata) {
        // Clearing these first means the progress dialog's cancel listener finds no task to cancel
        // once the results are in.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(DIALOG_PROGRESS);
                                 AudioItemResult trackInfo = metadata;
                                 // A null result, or the shared empty result (compared by
                                 // identity), shows only the item's title and no stream section.
                                 if (trackInfo != null && trackInfo != AudioItemResult.empty()) {
                                     String line_separator = System.getProperty("line.separator");
                                     // When the stream reports a song title, it appears under the
                                     // item title after a blank line.
                                     if (trackInfo.getSongTitle().length() > 0) {
                                         trackInfoTitle = audioItem.title + line_separator
                                             + line_separator + trackInfo.getSongTitle();
                                     } else {
                                         trackInfoTitle = audioItem.title;
                                     }
                                     // The stream section lists online status, current and unique
                                     // listeners, peak and maximum listeners, and bitrate, one per
                                     // line.
                                     trackInfoShoutcast = getString(trackInfo.online != 0 ?
                                         R.string.metadata_status_online :
                                         R.string.metadata_status_offline)
                                             + line_separator
                                             + getString(R.string.metadata_current_listeners,
                                         trackInfo.currentListeners, trackInfo.uniqueListeners) + line_separator
                                             + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line_separator
                                             + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line_separator
                                             + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                 } else {
                                     trackInfoTitle = audioItem.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Artist, album and year are blanked so their sections stay
                                 // hidden. The description comes from the item itself.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = audioItem.description;
                                 // A new result opens scrolled to the top; only a restored dialog
                                 // uses a saved offset.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // showDialog calls onPrepareDialog, which copies these fields
                                 // into the dialog view.
                                 showDialog(DIALOG_SHOW_TRACK_INFO);
                                 Analytics.logEvent("Podcast",
                                     "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                             }
                         }
            );
        }
    }

    /**
     * Updates the seek bar and elapsed time from the playback service's position. It posts itself
     * again every second while the service reports playing, and stops when playback stops, the
     * service is gone or there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            final int pos;
            if (seekBar != null) {
                pos = audioService.getCurrentPosition();
                // A position of -1 is passed to the seek bar unchanged, but the time text shows
                // 0:00 instead of a formatted -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int unsetValueOne = 0xdfffffff;
    private int unsetValueTwo = 0xdfffffff;
    private Toast toast = null;

    /**
     * Applies a repeat mode to the service and to the local playlist and stores its name under
     * REPEAT_MODE. For a non-empty message it shows one reused toast, so quick taps replace the
     * text instead of queueing toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // commit() writes synchronously on the calling thread.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one click listener, which tells them apart by
     * its which argument. Back presses and taps outside the dialog go to the cancel listener
     * instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * True for a non-null location that differs from the one last recorded as bad. onPrepareDialog
     * uses false to skip fetching a stream again that has already failed.
     */
    private boolean isNewBadHtml(String location) {
        return location != null && !location.equals(lastBadTrackHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps it to. A null service or a blank name returns false without touching
     * storage.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Row to auto play once both the playlist and the playback service are ready, taken from the
     * launching intent. It is reset to -1 after the first attempt, whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * Used when WRITE_SETTINGS is not granted. After the user agrees, it opens the system screen,
     * and onActivityResult resumes the pending request under CHANGE_SETTINGS_PERMISSION_CODE.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int what) {
                    switch (what) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRingtoneType = pendingTrackIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The screen opens for this app's own package. onActivityResult
                            // ignores the result code and asks canWriteSettings again.
                            intent.setData(Uri.parse("package:com.mivorio.dev31753.app37828"));
                            startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION_CODE);
                            return;
                        }
                        default: {
                            pendingRingtoneType =  pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5530_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * save, so the object is already set when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.action.SAVE", null, this,
                Podcast5530_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast5530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the playback service's playlist matches this screen's. Receivers and the prev/next
     * buttons use it to decide whether the service or the local list should react.
     */
    private boolean isPlayingThisPlaylist() {
        return  (audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean blinkVisible = false;

    /**
     * Repeat mode given to each playlist that PlaylistManagerReceiver takes from the manager.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Saves the first fully visible row to this activity's private preferences; when the layout
     * manager reports -1 because no row is fully visible, 0 is saved instead. It also saves the
     * playlist's player state and current index. updateAdapter reads listIndex back to restore the
     * scroll position.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Expands the refresh item's action view. If the menu has not been inflated yet, the request
     * is remembered in refreshSpinning and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Menu not inflated yet; start as soon as it is (in onCreateOptionsMenu)
            refreshSpinning = true;
        }
    }

    /**
     * Works with or without a menu item, and clears the pending flag either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Decide whether the toolbar share item and the context menu share entry are offered.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareContextEnabled = true;

    /**
     * Checks that storage is mounted, that the row exists and is not a live stream, and that a
     * device without phone capability is not asked for a ringtone. It then hands the item, its
     * folder and the type to SetRingtoneService. Each failed check shows a toast instead, and the
     * service replies by broadcast to SetRingtoneReceiver.
     */
    private void setSound(int position, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED, meaning external storage is available
        // for reading and writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused with a message that names the sound type.
                    if (audioItem.stream.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean allowSet = true;
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        // A device without phone capability can't have a ringtone set
                        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            // Only the ringtone type is refused on such devices; notification and
                            // alarm sounds are still allowed.
                            allowSet = (type != RingtoneManager.TYPE_RINGTONE);
                        }
                    }
                    if (!allowSet) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so only the three
     * types that setSound and its callers use may reach it.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards, then starts the refresh animation. The result arrives as PLAYLIST_EXPANDED, or
     * as an ERROR broadcast that stops the animation for ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast5530_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // onCreate uses the same storage key when it builds a non-expandable playlist, so both
        // paths name the list the same way.
        playlistBuilder.storageKey = "Podcast5530/podcast_playlist_37828_31753_5530";
        playlistBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
        playlistBuilder.playOrder = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.mivorio.dev31753.app37828.Podcast5530_Episode";
        // Let the playlist object hang around in the playlist manager service until it's finished expanding
        Podcast5530_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The arrays are passed as resource ids, and the service reads the arrays itself.
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast5530_track_files);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast5530_track_titles);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast5530_track_descriptions);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast5530_track_types);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache.
     * It then restores the saved scroll position and starts any pending auto play. Auto play needs
     * both a playlist and a bound service; if either is missing, the request waits for
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
                cacheService, R.layout.podcast_list_row_podcast5530));
        } else {
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (episodeListAdapter != null) {
                episodeListAdapter.setPlaylist(playlist);
                // A null cache is not pushed to an existing adapter here. onServiceDisconnected
                // and onStop clear it explicitly.
                if (cacheService != null) {
                    episodeListAdapter.setCacheService(cacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll position written by savePreferences; 0 when nothing has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Same idle test as in onServiceConnected: playback starts only when nothing
                // plays, or when the service is paused on another list.
                if (audioService.isStopped() ||   // Nothing playing
                   (audioService.isPaused() && !sameList)) { // Paused, but not on same playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    // Nothing is pending, so the method returns before touching playFirstPending.
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||   // Nothing playing
                  (audioService.isPaused() && !sameList)) { // Paused, but not on same playlist
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Makes a row current in the local playlist, gives the playlist to the playback service and
     * starts it with the play action, resuming from the cache's saved progress if there is any.
     * Nothing starts unless the adapter returns an item for the row and the service is known, but
     * the index is set either way.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(itemPosition);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCache(true);
            Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Make sure track index is set, even if playlist is null (update playlist after broadcast)
            serviceStartIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", itemPosition);
            // Only a saved offset of 0 or more becomes SEEK_TO. A negative value sends no seek
            // extra.
            int seekPosition = -1;
            if (cacheService != null) {
                seekPosition = cacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    serviceStartIntent.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO", seekPosition);
                }
            }
            startService(serviceStartIntent);
            // Clearing the cached view makes setStatusText look up the title view again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent also binds it, and
            // audioServiceStarted marks that bind as requested.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Walks each row and corrects stale DOWNLOADED and available marks against the files on
         * storage, and queues downloads when auto download is on. With a playback service it also
         * moves rows to STOPPED, PLAYING, STREAMING or PAUSED to match the player. Returns whether
         * anything changed, so onPostExecute redraws once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The services are read once, as onStop clears their fields on the main thread.
            final AudioCacheService cacheService = Podcast5530.this.cacheService;
            final AudioService audioService = Podcast5530.this.audioService;
            boolean updateNeeded = false;
            if (playlist != null && cacheService != null) {
                // persistent turns on the file existence checks, and downloadQueued lets QUEUED
                // rows start downloading.
                boolean persistent = CachePrefs.isFileCheckEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownload();
                if (audioService != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem nowPlayingItem =  playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.getCount();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked on each row, so a cancel from onStop or from a newer task ends
                        // the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean nowPlayingMatch = audioItem.matches(nowPlayingItem);
                            if (cacheService.hasEntry(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);
                                // A row not marked available but in DOWNLOADED state is checked
                                // against storage. With file checks on and the file present, it
                                // becomes available; otherwise it drops back to NONE. With file
                                // checks off, persistent is false, so such a row goes to NONE.
                                if (!cacheItem.available) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = persistent && isCachedFileAvailable(cacheItem.fileName);
                                        if (available) {
                                            cacheService.setAvailable(path, true);
                                        } else {
                                            cacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                } else {
                                    // An entry marked available loses the mark when its file is
                                    // gone and file checking is on.
                                    boolean badEntry = persistent && !isCachedFileAvailable(cacheItem.fileName);
                                    if (badEntry) {
                                        cacheService.setAvailable(path, false);
                                        updateNeeded = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED row is sent for download when it
                                // is downloadable and not live. Otherwise, a PLAYING or STREAMING
                                // row that is not the service's current item on this playlist is
                                // set to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else {
                                    boolean streamingCanceled =
                                        (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !nowPlayingMatch);
                                    if (streamingCanceled) {
                                        cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // This playlist's now-playing row becomes STREAMING or PLAYING while
                            // the player runs, and PAUSED while it is paused. In any other player
                            // state the row is left as it is and no redraw is counted.
                            if (playlistMatches && nowPlayingMatch) {
                                if (audioService.isPlaying()) {
                                    cacheService.setState(path, audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and play states stay as
                    // they are.
                    int itemCount = playlist.getCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (cacheService.hasEntry(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);
                                if (!cacheItem.available) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = persistent && isCachedFileAvailable(cacheItem.fileName);
                                        if (available) {
                                            cacheService.setAvailable(path, true);
                                        } else {
                                            cacheService.setState(path, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                } else {
                                    boolean badEntry = persistent && !isCachedFileAvailable(cacheItem.fileName);
                                    if (badEntry) {
                                        cacheService.setAvailable(path, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw; the task that replaced it, or onStop, takes over.
            Boolean  updateNeeded = (Boolean) result;
            if (!isCancelled()) {
                if (updateNeeded && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row behind an interstitial ad, and ignores negative
     * positions. The playlist is stored with setCurrentPlaylist first, so it is in place when that
     * screen starts.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast5530_Episode.class);
        // CLEAR_TOP brings back an episode screen already in the task, clearing what is above it,
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast5530_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Fills a row's context menu. Each item's id is the row position and its group id is the
     * action, which onContextItemSelected switches on. A remote row in state NONE, with downloads
     * enabled and a bound cache, gets download and play, download, and stream. Rows that are not
     * remote-and-undownloaded get play, pause, stop, rewind and delete depending on state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers rows that could still be downloaded: downloadable, not local
                // and not yet in the cache.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal()
                        && !cacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state = cacheService.getState(audioItem.uri);
                        // The download items appear only when no download is queued, running or
                        // finished and the row is not playing. Download and play is also hidden
                        // while the row is streaming.
                        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getState(audioItem.uri);
                    if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack needs a service that is playing this playlist with this row
                    // as current. Because of this check, audioService is non-null below whenever
                    // isCurrentTrack is true.
                    if (audioService == null || !playlist.matches(audioService.getPlaylist())
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // For the current track, pause needs playback, stop needs playback or a pause,
                    // and rewind needs a position past 0. For any other row, rewind appears when
                    // the cache holds saved progress.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioService == null || !playlist.matches(audioService.getPlaylist())
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // Here the playlist's own recorded player state decides the items, rather than
                    // a query to the service.
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this exact row is already playing.
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for rows whose file is in the cache.
                    if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Back from the write-settings screen. If the grant is now held, the saved request continues
     * through setSoundWithPermission, which may still ask for storage permission; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SETTINGS_PERMISSION_CODE) {
             if (canWriteSettings()) {
                 if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                     setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                 }
             } else {
                 pendingRingtoneType = pendingTrackIndex = -1;
             }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the playback service when it is
     * known. Prev and next go to the service only while it plays this playlist; otherwise they
     * just move the local current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Start playback
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent play = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                // Make sure track index is set, even if playlist is null (update after broadcast)
                play.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
                startService(play);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast5530");
            }
        } else if (id == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // Go to previous track
            if (isPlayingThisPlaylist()) {
                Intent previous = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(previous);
            } else {
                // This list is not playing, so the local list moves its current index and the rows
                // redraw to show it. Playback does not start.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Advance to next track
            if (isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder currentPlayOrder = getPlayOrder();
            int message;
            Playlist.PlayOrder newShuffleState;
            if (currentPlayOrder == Playlist.PlayOrder.SEQUENTIAL) {
                newShuffleState = Playlist.PlayOrder.SHUFFLE;
                message = R.string.audio_shuffle_is_on;
            } else {
                newShuffleState = Playlist.PlayOrder.SEQUENTIAL;
                message = R.string.audio_shuffle_is_off;
            }
            getString(message);
        } else if (id == R.id.indicator_repeat) {
            // Change repeat mode
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The repeat cycle moves on from the playlist's mode: off, one track, all tracks, off.
            switch (currentRepeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The item id carries the row position and the
     * group id carries the action: 1 to 3 set a sound, 4 shares, 6 fetches track info, and 11 to
     * 19 come from onCreateItemContextMenu. Items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            // Group 6 is handled in the else branch at the end; every other group goes through
            // this switch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                    {
                        // With the menu flag off, the case breaks out and reaches return true
                        // without acting.
                        if (!ringtoneMenuEnabled) {
                            break;
                        }
                        // Settings write access is checked here first; storage permission is
                        // checked inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, position);
                        }
                        return true;
                    }
                    case 2:
                    {
                        if (!notificationMenuEnabled) {
                            break;
                        }
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, position);
                        }
                        return true;
                    }
                    case 3:
                    {
                        if (!alarmMenuEnabled) {
                            break;
                        }
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_CODE, position);
                        }
                        return true;
                    }
                    case 4:
                    {
                        if (shareContextEnabled) {
                            AudioItem audioItem = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String itemText = formatTrackText(audioItem);
                                    // Falls back to a default title from accentColor when the item
                                    // yields no text.
                                    if (itemText.length() == 0) {
                                        itemText = getString(R.string.listening_to,
                                            DefaultTitles.getTitle(this, accentColor));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        switch (groupId) {
                            case 11:
                            {
                                // Download the track and start playing it once downloaded
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        // The pending play intent is built before the download
                                        // starts, so the cache service can start this row once the
                                        // download completes.
                                        PendingIntent playIntent = buildPlayIntent(this, playlist, position, audioItem.title, requestCode);
                                        if (playIntent != null) {
                                            // A bound cache service takes the request directly.
                                            // Otherwise an intent starts the service with the uri,
                                            // autoplay on and the play intent.
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(downloadIntent);
                                            }
                                            // break leaves the inner switch and reaches the
                                            // analytics Play event below.
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 12:
                            {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                                        // Same split between a direct call and an intent as in
                                        // group 11, but without autoplay.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 13:
                            {
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 14:
                            // Stream and play both start the row through playTrack, then log a
                            // Play event.
                            case 15: {
                                playTrack(position);
                                break;
                            }
                            case 16:
                            {
                                // Pause and stop act only when the service plays this playlist and
                                // the row is its current one. Otherwise the item is consumed with
                                // no effect.
                                if (audioService != null && playlist != null) {
                                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                                    if (playlistIsPlaying && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 2;
                                        audioService.setUpdateCache(true);
                                        intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 17: {
                                if (audioService != null && playlist != null) {
                                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                                    if (playlistIsPlaying && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 2;
                                        audioService.setUpdateCache(true);
                                        intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 18:
                            {
                                boolean handled = false;
                                // Rewind: for the current track, the player seeks to 0 and the
                                // saved cache progress is reset. For any other row only the saved
                                // progress is reset, which also hides the rewind item the next
                                // time the menu opens.
                                if (audioService != null && playlist != null) {
                                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                                    if (playlistIsPlaying && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 2;
                                        audioService.setUpdateCache(true);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getPath(position), 0);
                                        }
                                        handled = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getPath(position), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                return true;
                            }
                            case 19:
                            {
                                // Delete removes the cached file through the bound service, or
                                // through a DELETE intent when the service is not bound. The
                                // DELETED broadcast then shows a toast.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            default:
                            {
                                // Unknown groups go to the superclass.
                                return super.onContextItemSelected(item);
                            }
                        }
                        // Reached only through the breaks in groups 11, 14 and 15.
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast5530");
                        return true;
                    }
                }
            } else {
                // Group 6 remembers the item and shows the progress dialog; onPrepareDialog starts
                // the matching info loader.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.stream.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra and obtains
     * the playlist. A non-expandable playlist is built on the spot from resource arrays. Otherwise
     * it is requested from the manager, unless the manager is already loading or expanding and its
     * broadcast will deliver it. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5530_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = DefaultTitles.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // The state restored here mirrors the keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as restoring track info, which changes the
            // max age used below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows a status or error message from before recreation again.
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play from here on comes from autoPlayTrack.
        playFirstPending = false;

        // A busy manager means a broadcast is already on its way, so no new load is started.
        if (!Podcast5530_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5530_track_types, R.array.Podcast5530_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age passed is one day normally, and 0 while track info is showing or
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays with
                // manual advance and repeat off, and the adapter is set up immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Podcast5530/podcast_playlist_37828_31753_5530";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.withResources(this, R.array.Podcast5530_track_files,
                        R.array.Podcast5530_track_titles, R.array.Podcast5530_track_descriptions,
                        R.array.Podcast5530_track_types);
                loadedBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                loadedBuilder.playOrder = getPlayOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.itemClassName = "com.mivorio.dev31753.app37828.Podcast5530_Episode";
                playlist = loadedBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is computed here because
            // there is no saved value to use.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5530_track_types, R.array.Podcast5530_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast5530_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Their content is supplied later in onPrepareDialog, which
     * runs each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does something only while a loader is running: it stops the
                        // loader and forgets the item, so no result is shown afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Flags for the set-as-sound context actions; while they are off, groups 1 to 3 do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Inflates the options menu, shows share as an icon action when it is enabled, and keeps or
     * removes refresh. A spin requested before inflation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items need a playlist and report unhandled without one. Items not handled here go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Each repeat item applies its mode without a toast, unlike the repeat button in
            // onClick.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            // Share text prefers the service's now-playing text plus the current item's uri, then
            // the local current item, then a default title. For example, now-playing text X and
            // item uri U give listening_to applied to X, then a space, then U.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String notifText = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not shared.
                    if (notifText != null && notifText.length() > 0
                        && !notifText.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, notifText);
                    }
                    AudioItem streamUrl = audioService.getCurrentItem();
                    if (streamUrl != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamUrl.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            // Opens the episode screen on the current row only when the service plays this
            // playlist. Otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                int currentTrackIndex = -1;
                boolean isPlaying = false;
                if (playlist != null && audioService != null) {
                    isPlaying = playlist.matches(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                if (isPlaying && currentTrackIndex != -1) {
                	Intent intent = new Intent(this, Podcast5530_Episode.class);
                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast5530_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
            	// Saves the list position before the refresh replaces the playlist, so
            	// updateAdapter can scroll back to it after PLAYLIST_EXPANDED.
            	savePreferences();
            	refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Refresh", "Podcast5530");

                Analytics.logEvent("Podcast", "Refresh", null);

                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the stored fields, or, for the progress dialog, starts the
     * loader that will produce them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Filling happens only while showingTrackInfo is set; showTrackInfo or restored
                // state sets it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleTextView != null) {
                        String title = trackInfoTitle;
                        // A missing title shows the track_has_no_title text.
                        title = title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title);
                        trackInfoTitleTextView.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below follows one pattern: non-empty text shows the heading,
                    // line and body, and empty text hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoArtist);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoAlbum);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoYear);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoShoutcast);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoDescription);
                            bodyView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks a loader for the pending item: stream info for live streams, an asset loader
            // for assets in the playlist folder, and a file loader otherwise. Each loader gets a
            // listener built for this item.
            case DIALOG_PROGRESS: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.stream.isLiveStream()) {
                        if (!isNewBadHtml(audioItem.uri)) {
                            // This 7.html was already found to be bad
                            showTrackInfo(audioItem, AudioItemResult.empty());
                            return;
                        }

                        pendingTrackItem = audioItem;
                        // The loader is stored so the progress dialog's cancel or onDestroy can
                        // cancel it.
                        Podcast5530StreamInfoListener listener = new Podcast5530StreamInfoListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    pendingTrackItem = audioItem;
                    Podcast5530TrackMetadataCallback assetListener = new Podcast5530TrackMetadataCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(assetListener);
                        trackInfoTask = loader;
                        try {
                            String fileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An asset path joins the playlist folder and the item uri; for
                            // example, folder audio and uri a.mp3 give audio/a.mp3. With no
                            // folder, the uri is used as it is.
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + fileName : fileName;
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{assetFd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast5530TrackInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Anything that is neither live nor an asset is read by FileInfoTask from its
                    // uri.
                    FileInfoTask task = new FileInfoTask(assetListener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item, an error toast is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new Podcast5530TrackInfoErrorToast(this));
                }
                Analytics.logEvent("Podcast",
                        "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    /**
     * goto_current_track is shown only while the service plays this playlist and the playlist has
     * a current row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenu = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenu != null) {
            boolean isPlaying = false;
            int currentTrackIndex = -1;
            if (playlist != null && audioService != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }
            boolean enabled = isPlaying && currentTrackIndex != -1;
            gotoCurrentTrackMenu.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the storage permission answer by request code, which setSoundWithPermission set to
     * the sound type. An empty result array means the prompt was cancelled, and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including unknown codes.
        pendingRingtoneType = pendingTrackIndex = -1;

    }

    /**
     * On return from the background with an expandable playlist: if the manager reports the
     * playlist as expanded, it is refreshed again; if saved, it is reloaded with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Podcast5530_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Sets retainingInstance; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, pending fetch, refresh and status state that onCreate reads back under
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadTrackHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no offset is saved, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View mainView = trackInfoView.findViewById(R.id.scrollview);
            if (mainView != null) {
                trackInfoScrollY = mainView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reads the default play mode, binds the playback service, starts and binds the cache service,
     * and registers the four local receivers. Each step is guarded by a flag or a null check, so
     * repeated starts without a stop do not double up, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with its start action. playTrack and the
        // buttons start it with startService.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev31753.app37828.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // end it. BIND_IMPORTANT raises its priority while it is bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCacheIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null){
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Podcast5530_cache.dat");
        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts, but only while the service is playing this
     * playlist. State changes redraw the rows, position changes move the seek bar and the time
     * text, and errors show their message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.broadcast.ERROR".equals(action)) {
                String errorMessaage = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                if (errorMessaage != null) {
                    setStatusText(errorMessaage);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts. Status changes redraw the rows, and deleting one
     * of this playlist's files shows a toast. A loaded cache index restarts the sync task, and
     * errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (path != null && path.length() > 0 ) {
                    if (playlist != null) {
                        playlist.indexOfPath(path);
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (path != null && path.length() > 0 ) {
                    if (playlist != null && playlist.indexOfPath(path) != -1) {
                        Toast.makeText(Podcast5530.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache index has been loaded
                String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync; cache loads for
                // other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast5530_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessaage = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                if (errorMessaage != null && errorMessaage.length() > 0) {
                    Toast.makeText(Podcast5530.this, errorMessaage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists delivered by the manager service. It adopts the manager's instance, carries
     * over the playback service's current row and state, refreshes the adapter, and hands the list
     * to the service when the service was playing it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Aligns the new playlist with what the playback service is doing, then hands it to the
         * service. If the service holds a different instance that does not match the new list,
         * nothing changes. Otherwise, when the service's index does not point at the item it is
         * playing, the row is looked up by item and then by uri. For example, if index 3 holds a
         * different item, indexOf runs first, then indexOfPath on the item's uri.
         */
        private void setCurrentPlaylistState(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null) {
                    Playlist.ensureLoaded();
                    // When the service already holds this activity's own instance, the index
                    // search is skipped and only the player state is copied.
                    if (!currentServicePlaylist.isSameInstance(playlist)) {
                        // The service holds another instance; only take it over if both are equal
                        if (!currentServicePlaylist.matches(newPlaylist)) {
                            return;
                        }
                        int currentTrackIndex = currentServicePlaylist.getCurrentIndex();
                        if (currentTrackIndex == -1 || !AudioItem.areSame(
                                currentServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            // Look up the now playing track in the new playlist
                            AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
                            if (nowPlayingAudioItem != null) {
                                currentTrackIndex = newPlaylist.indexOf(nowPlayingAudioItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = newPlaylist.indexOfPath(nowPlayingAudioItem.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        // -1 or an out-of-range index leaves the new list's current row unchanged.
                        if (newPlaylist.isValidIndex(currentTrackIndex)) {
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    }
                    // The player state is copied whether or not the index moved.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one. A service with no list counts as playing it.
                boolean playlistIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder order = getPlayOrder();
                // The manager holds the freshly loaded object; if it is null, the screen stays as
                // it is.
                Playlist serviceCurrentPlaylist = Podcast5530_PlaylistManager.getCurrentPlaylist();
                if (serviceCurrentPlaylist != null) {
                    playlist = serviceCurrentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;
                    setCurrentPlaylistState(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is expanded from the resource
                // arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for PLAYLIST_LOADED, this is checked against the old list before it is
                // replaced. The expand request already asked the manager to save, so no
                // savePlaylist follows here.
                boolean playlistIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder order = getPlayOrder();
                Playlist serviceCurrentPlaylist = Podcast5530_PlaylistManager.getCurrentPlaylist();
                if (serviceCurrentPlaylist != null) {
                    playlist = serviceCurrentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;
                    setCurrentPlaylistState(playlist);
                    updateAdapter();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.Podcast5530.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {

                            break;
                        }
                        // Only an expand failure stops the spinner; load and save failures leave
                        // it running.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds both
     * services, unregisters every receiver and drops view references, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Podcast5530_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service went away, is released as well.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter loses the cache before the service is unbound, so rows stop reading from it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Called before cacheService is cleared below, so the request gets the bound instance when
        // there is one.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up lazily again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh icon spinning, just in case
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int headerColor) {
        // A color of -1 keeps the previous toolbar color.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
