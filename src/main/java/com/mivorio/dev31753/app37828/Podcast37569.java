/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting through two bound services: a player service and an audio cache service.
 * onStart binds both services and registers local broadcast receivers. The connection callbacks
 * hand the playlist to the player, attach the cache to the list adapter and start a background
 * StatusTask that brings cache states in line with files and player state; onStop undoes these
 * steps in turn. The playlist is either built from resource arrays or loaded and expanded by a
 * separate playlist manager service, whose results come back as broadcasts. Track details use the
 * managed-dialog path, where showDialog leads to onCreateDialog and onPrepareDialog, and a loader
 * callback ends in showTrackInfo.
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
 * The list adapter is built with this activity as its context, item-click listener and
 * context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu. Player buttons reach onClick.
 */
public class Podcast37569 extends MivorioActivity
        implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ContextMenuListener
{

    /**
     * Static, so the setting is shared by every instance; when false, the context menu leaves out
     * both download entries for streamable tracks.
     */
    private static boolean showDownloadItems = true;
    /**
     * Shared by all instances and queried by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs. showDialog with one of these ids leads to onCreateDialog once
     * and to onPrepareDialog on each showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, answered in onActivityResult. It is kept
     * apart from the storage codes below so the two callbacks cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_ACTION = 50;
    /**
     * Codes 1 to 3 do two jobs: they are the permission request codes, and requestStorageThenSave
     * and onRequestPermissionsResult use them to pick the ringtone, notification or alarm type.
     * They also equal the context-menu group ids that lead to them.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE_ACTION = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_ACTION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_ACTION = 3;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only once the cache connection fires. cacheStarted turns true as soon
     * as onStart asks for the bind, so onStop also unbinds a bind that is still pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation task currently running. It is replaced by statusTaskStart and cancelled
     * in onStop.
     */
    private StatusTask statusTask;

    /**
     * The inflated track-info layout. onCreateDialog sets it, and onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are written by setTrackInfo, saved in onSaveInstanceState,
     * restored in onCreate and shown by onPrepareDialog, so the dialog text survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown, cleared when a result arrives or the load is cancelled, and saved as a parcelable so
     * a recreated activity treats the dialog as restored.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask currentLoadTask;
    /**
     * Compared against a live item's uri in isNewHtml. A match skips the stream metadata fetch and
     * shows empty metadata instead. It is read from loader callbacks and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It then
     * chooses the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean refreshOnResume;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only while the options menu includes it. refreshSpinning
     * records a spinner request made before the item existed, so onCreateOptionsMenu can start it
     * later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog refuses to fill the dialog when it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It may be replaced by a list loaded by the manager, or by the
     * player service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot trackInfoTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private int toolbarColor;
    private String statusText;

    /**
     * -1 means unset. onCreate replaces it with DefaultTitles.getDefaultIndex, and the result
     * picks the fallback share title.
     */
    int themeColor = -1;

    /**
     * Both fields are -1 when no ringtone request is waiting. They carry the action type and track
     * across the permission prompt and the settings screen, and are not saved in the instance
     * state, so a recreated activity starts with both at -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick run of repeat-mode changes replaces its text instead of
     * queueing several toasts.
     */
    private Toast statusToastView = null;

    private int unsetColorA = -536870913;
    private int unsetColorB = -536870913;

    /**
     * serviceBound follows the player connection callbacks. bindRequested marks a bind call in
     * flight, so onStart does not bind twice and onStop can unbind even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * The next visibility that the blinker will apply to the time label. It flips on each run.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. Loader results go through it
     * before they touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * The index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once a
     * player is available, then reset to -1 so it cannot fire twice.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the player service binds. It takes the service instance and decides which playlist
     * both sides use, then starts a status pass and refreshes the options menu.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceRef.get();

            serviceBound = true;
            isPlayerLogging();

            // Without a playlist (for example while the manager is still loading it) the hand-over
            // is skipped; the playlist receivers later call syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's instance, so rows show the service's current index and
                // state. If the service holds nothing, it receives the activity's list. A
                // different, non-empty service playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every call path in the activity sets this same value 2, which also goes
                        // out as the PLAYER_TYPE extra in the play and start intents.
                        audioService.playerType = 2;
                        audioService.setUpdateCache(useCache());
                        useCache();
                        EpisodeListAdapter adapter
                                = (EpisodeListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCache(useCache());
                }

                useCache();
                statusTaskStart();

                // A track requested through the launching intent takes precedence over the resume
                // refresh, and both flags are cleared once played so a reconnect does not start
                // playback again. As in bindRecycler, it interrupts nothing.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                // idle is true when playback is stopped, or when it is paused on some other
                // playlist. For example, a track paused on this same playlist leaves idle false,
                // so the requested track is not started over it.
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                }
                else if (refreshOnResume)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    refreshOnResume = false;
                }
            }

            // Now that audioService is known, onPrepareOptionsMenu can decide whether to show the
            // go-to-current-track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so
            // later calls can still reach a stale instance.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It selects the shared cache file, merges the per-podcast
     * one, enables cache updates if the player is on this list, gives the service to the adapter
     * and starts a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();

            cacheBound = true;

            // The same switch-then-merge pair runs in onStart when the service is already bound. A
            // LOADED broadcast for either of these two file names restarts the status pass.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast37569_cache.dat");
            useCache();

            // Cache updates are turned on only when the player holds this same playlist, so
            // another list's playback is not told to write into this cache.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setUpdateCache(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            // The player connection may also have started a pass; statusTaskStart cancels that
            // one, so only the newest runs.
            statusTaskStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The adapter loses its cache reference too, so rows stop reading from a service that
            // has gone away.
            cacheBound = false;
            audioCacheService = null;
            useCache();

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run applies timeVisible and then flips it, so successive runs alternate the
     * current-time label between shown and hidden. The first run hides it, because timeVisible
     * starts false.
     */
    private BlinkHelper blinker = new BlinkHelper(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(timeVisible
                                ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Copies the player position into the seek bar and time label, then re-posts itself after 1000
     * ms while playback continues. The first run that finds playback not running stops the chain.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                isPlayerLogging();
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds a PendingIntent that will start the player service on a given track later. Case 11 of
     * onContextItemSelected hands it to the cache service to fire when a download finishes. It
     * carries the track index, player type, playlist id when known, manager prefix and a non-empty
     * title.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String title,
                                          int requestCode)
    {
        Intent playIntent = new Intent(
                "com.mivorio.dev31753.app37828.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX",
                trackIndex);
        playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE",
                2);

        if (playlist != null)
        {
            playIntent.putExtra(
                    "com.mivorio.dev31753.app37828.extra.PLAYLIST_ID",
                    playlist.id);
        }

        playIntent.putExtra(
                "com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37569_PlaylistManager.getActionPrefix());
        if (title != null && ! title.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE",
                    title);
        }

        // A nested PendingIntent that loads the saved playlist JSON through the manager, so the
        // service can rebuild the list when it fires later. It takes a fresh RequestCodes.next()
        // value so it is not merged with an earlier PendingIntent that has the same code and an
        // equal intent.
        Intent plCall = Podcast37569_PlaylistManager.createLoadIntent(context,
                "Podcast37569_playlist" + ".json");
        PendingIntent plPi = PendingIntent.getService(context,
                RequestCodes.next(), plCall, 0);

        playIntent.putExtra(
                "com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT",
                plPi);

        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // would be returned unchanged, extras and all, so callers pass a fresh code.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds share text of the form "Title (Artist, Album, Date) uri", leaving out missing parts.
     * For example, title "Ep 1", no artist, album "Show" and a year string become "Ep 1 (Show,
     * <formatted date>) " followed by the uri. With no title only the uri is used. The result is
     * wrapped in the listening_to string unless it is empty.
     */
    private String describeTrack(AudioItem track)
    {
        String result = "";
        Date date;
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            // The year field is parsed by DateParser and shown as an abbreviated
                            // date rather than as the raw string.
                            date = DateParser.parse(year);
                            title += ", " + DateUtils
                                    .formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils
                                    .formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {   // Has year only.
                        date = DateParser.parse(year);
                        title += DateUtils
                                .formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                {
                    title += " ";
                }

                result = title + track.uri;
            }
            else
            {
                String path = track.uri;
                if (path != null && path.length() > 0)
                {
                    result = track.uri;
                }
            }
        }

        // An empty result is returned as is rather than wrapped, so callers can test its length
        // and fall back to a default title.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is
     * granted. The type and index are stored first, because the dialog buttons, the permission
     * callback and onActivityResult read them back from the fields.
     */
    private void requestStorageThenSave(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Dismissing the explanation dialog without a button drops the pending request.
                DialogInterface.OnCancelListener onCancel
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener onClick = new DialogInterface
                        .OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used as the request code, so
                                // onRequestPermissionsResult gets the same 1 to 3 value and maps
                                // it back to the ringtone type.
                                ActivityCompat.requestPermissions(Podcast37569.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClick, onCancel);
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With permission already held the action runs at once. A type outside 1 to 3 does
            // nothing, and the pending fields are cleared in every case.
            switch (type)
            {
                case REQUEST_STORAGE_FOR_RINGTONE_ACTION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION_ACTION:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM_ACTION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Finishes a storage request using the track index stored by requestStorageThenSave. A denied
     * or cancelled request (an empty result array) does nothing. The pending fields are cleared
     * afterwards for every code, including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_FOR_RINGTONE_ACTION:
            {
                // If request is cancelled the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION_ACTION:
            {
                // If request is cancelled the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_STORAGE_FOR_ALARM_ACTION:
            {
                // If request is cancelled the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks the playlist manager to load the saved playlist JSON, giving the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the second starts an expand.
     */
    private void loadPlaylistIfStale(long age)
    {
        Intent intent = new Intent(
                "com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.action.LOAD",
                null, this, Podcast37569_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME",
                "Podcast37569_playlist" + ".json");
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);
        startService(intent);
    }

    // Fixed flags; their results are not used by most callers.
    private static boolean isPlayerLogging()
    {
        return false;
    }

    private static boolean isNowPlayingLogging()
    {
        return false;
    }

    private static boolean isPlaylistLogging()
    {
        return false;
    }

    /**
     * Its value is what the service connections pass to setUpdateCache.
     */
    private static boolean useCache()
    {
        return true;
    }

    /**
     * The mode written onto every playlist that the manager delivers, so a loaded list starts with
     * repeat set to OFF.
     */
    static Playlist.RepeatMode statusRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Looks the label up on first use, and again after onStop clears the field. The text is
     * dropped if the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the service
     * resolves the name to a path and the file is checked on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Copies the current service position and state into a reloaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The manager receivers call this after assigning the new list to playlist, so playlist
        // and newPlaylist are the same object here.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null)
        {
            Playlist.prepare();
            // If the service already holds this very object there is nothing to move. Otherwise
            // the service's playlist must be the same logical playlist, or nothing is handed over
            // at all.
            if (! oldPlaylist.isSameInstance(playlist))
            {
                if (! oldPlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                int oldCurrentIndex = oldPlaylist.getCurrentIndex();
                // The old index is trusted only if it still points at the item the service is
                // playing. If not, the playing item is searched for in the new list, first as an
                // item and then by uri. For example, with old index -1 and a playing uri found at
                // position 5 of the new list, the current index becomes 5.
                if (oldCurrentIndex == -1
                        || ! AudioItem.isSame(
                        oldPlaylist.getItem(oldCurrentIndex),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        oldCurrentIndex = newPlaylist.indexOf(currentItem);
                        if (oldCurrentIndex == -1)
                        {
                            oldCurrentIndex = newPlaylist
                                    .indexOf(currentItem.uri);
                        }
                    }
                    else
                    {
                        oldCurrentIndex = -1;
                    }
                }

                // An index the new list cannot hold (for example -1 when nothing was playing)
                // leaves its current index untouched.
                if (newPlaylist.isValidIndex(oldCurrentIndex))
                {
                    newPlaylist.setCurrentIndex(oldCurrentIndex);
                }
            }

            // The player state is copied even when the instances already match, because the
            // context menu reads playlist.playerState rather than asking the service.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET"
                    .equals(intentAction))
            {
            }
            else if ("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR"
                    .equals(intentAction))
            {
            }
        }
    }


    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both replace the shown list,
     * keep the repeat and order values, sync the service and rebind the adapter. LOADED also saves
     * the list; EXPANDED does not, because the expand request already asks the manager to save
     * after expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous one. It is also true when the bound service holds no playlist.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldMode = statusRepeatMode();
                Playlist.PlayOrder oldOrder = currentShuffleMode();
                Playlist loadedPlaylist
                        = Podcast37569_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.playOrder = oldOrder;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // Writes the list back through the manager and makes it the manager's loaded
                    // playlist.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isPlaylistLogging();
                    isPlayerLogging();
                    useCache();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction))
            {
                // A failed or stale load falls back to expanding the playlist from the resource
                // arrays.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction))
            {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldMode = statusRepeatMode();
                Playlist.PlayOrder oldOrder = currentShuffleMode();
                Playlist loadedPlaylist
                        = Podcast37569_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.playOrder = oldOrder;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    useCache();
                    supportInvalidateOptionsMenu();
                }

                // The spinner shown by startPlaylistExpand is hidden whether or not a list came
                // back.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction))
            {
            }
            else if ("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction))
            {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by hiding
                    // the refresh spinner.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, deletions of this
     * playlist's uris and error messages raise toasts, and a reload of one of the two cache files
     * used by this screen starts a new status pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            useCache();
            String intentAction = intent.getAction();

            if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(intentAction))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED"
                    .equals(intentAction)
                    || "com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(intentAction))
            {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED"
                    .equals(intentAction))
            {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.extra.FROM_URI");
                // The uri must belong to the shown playlist, so deletions of files from other
                // lists raise no toast.
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null
                        && playlist.indexOf(fromUri) != -1)
                {
                    Toast.makeText(Podcast37569.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED"
                    .equals(intentAction))
            {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.extra.FILENAME");
                // Only the shared cache file and this podcast's cache file count; loads of other
                // cache files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast37569" +
                        "_cache.dat")))
                {
                    statusTaskStart();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED"
                    .equals(intentAction))
            {
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR"
                    .equals(intentAction))
            {
                String message;
                message = intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast37569.this, message, Toast
                            .LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Follows player broadcasts while the service is playing this playlist. State changes redraw
     * the rows, position changes move the seek bar and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            // Broadcasts about another playlist, or any broadcast while the service is unbound,
            // are dropped before the action is examined.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED"
                    .equals(intentAction))
            {
                intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED"
                    .equals(intentAction))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isPlayerLogging();
                }
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction))
            {
                isNowPlayingLogging();
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED"
                    .equals(intentAction))
            {
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.ERROR"
                    .equals(intentAction))
            {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current index, in this activity's private preferences. setupAdapter scrolls
     * back to that row. Nothing is saved before the layout manager exists.
     */
    private void savePreferences()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }

        editor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Plays a track through the service. The current index is set on the playlist even if the call
     * later returns early. The track must be reachable through the adapter and the service must be
     * bound, or nothing is sent.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView
                .getAdapter();
        AudioItem track = adapter == null
                ? null : adapter.getItem(trackIndex);
        if (track == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUpdateCache(true);

        Intent onPlay = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        onPlay.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX",
                trackIndex);

        // Resumes where the cache left off: a saved progress of 90000 is sent as SEEK_TO 90000,
        // and a negative value sends no seek extra, so playback starts from the beginning.
        if (audioCacheService != null)
        {  // Pass restart position if we have it.
            int previous = audioCacheService
                    .getProgress(track.uri);
            if (previous >= 0)
            {
                onPlay.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO",
                        previous);
            }
        }
        startService(onPlay);

        // Cleared so that the next setStatusText looks the view up again.
        trackTitleView = null;

        // Binding with the play intent makes sure the connection callback arrives if the player
        // was not bound yet.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(onPlay, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for a tapped row; a negative index is ignored. The playlist object
     * is handed over through the manager's static loaded playlist, and an interstitial ad is shown
     * before the ActivityStarter launches the screen.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        Intent intent
                = new Intent(this,
                Podcast37569_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast37569_PlaylistManager.setLoadedPlaylist(playlist);

        AdHelper.showInterstitial(this,
                new ActivityStarter(this, intent));
    }


    /**
     * Fills a row's context menu. The group id encodes the action and the item id is the track
     * index, which onContextItemSelected decodes. For example, a remote track in cache state NONE,
     * not current and with no saved progress gets Download and play, Download, Stream and Share.
     * Without the cache service only Share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex)
    {
        AudioItem audioItem;

        if (playlist == null || ! playlist.isValidIndex(trackIndex))
        {
            return;
        }

        audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null)
        {
            // Streamable remote tracks that are not yet downloaded get the download and stream
            // entries. Local or downloaded tracks take the other branch.
            if (audioItem != null && audioItem.isStreamable()
                    && ! audioItem.isLocal() && ! audioCacheService
                    .isDownloaded(audioItem.uri))
            {   // Not downloaded: offer Download, Stream, Pause, Stop, Rewind.
                if (showDownloadItems)
                {
                    String uri = audioItem.uri;
                    boolean eligible = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService
                                .getState(uri);
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. A streaming track still gets plain Download, but not
                        // Download and play.
                        eligible = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (eligible)
                    {   // Eligible to download
                        if (audioCacheService.getState(audioItem.uri) !=
                                CacheItem.CacheState.STREAMING)
                        {
                            menu.add(11, trackIndex, 0, R.string
                                    .audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R
                                .string.audio_context_menu_download);
                    }
                }

                String uri = audioItem.uri;
                boolean downloading = audioCacheService != null
                        && audioCacheService.getState(uri)
                        == CacheItem.CacheState.DOWNLOADING;
                if (downloading)
                {
                    menu.add(13, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                uri = audioItem.uri;
                boolean eligible = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheState state = audioCacheService
                            .getState(uri);
                    // Stream is left out while the track is streaming, downloading, downloaded or
                    // playing.
                    eligible = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                }
                if (eligible)
                {   // Eligible to stream
                    menu.add(14, trackIndex, 0, R.string
                            .audio_context_menu_stream);
                }

                // A row counts as playing only when the service holds this playlist and the row is
                // its current track.
                boolean playing = audioService != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex);

                if (playing && audioService.isPlaying())
                {
                    menu.add(16, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }
                if (playing && (audioService.isPlaying()
                        || audioService.isPaused()))
                {
                    menu.add(17, trackIndex, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService
                            .getPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(18, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
            else
            {   // Local or downloaded: offer Play, Pause, Stop, Rewind, Delete.
                boolean playing = audioService != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex);

                // The state comes from the playlist copy kept in sync by syncServicePlaylist, not
                // from the service.
                AudioService.PlayerState playerState
                        = playlist.playerState;
                // Play is offered unless this row is the current track and is actually playing.
                if (! playing
                        || playerState != AudioService.PlayerState.Playing)
                {
                    menu.add(15, trackIndex, 0,
                            R.string.audio_context_menu_play);
                }

                if (playing)
                {
                    if (playerState == AudioService.PlayerState.Playing
                            || playerState == AudioService.PlayerState
                            .Preparing)
                    {
                        menu.add(16, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlayerState.Stopped)
                    {
                        menu.add(17, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService
                            .getPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(18, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for tracks the cache reports as downloaded.
                if (audioItem != null && audioCacheService
                        .isDownloaded(audioItem.uri))
                {
                    menu.add(19, trackIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (showShareItem)
        {
            menu.add(4, trackIndex, 0, R.string
                    .audio_context_menu_share);
        }
    }

    /**
     * Handles the player control buttons. Play, pause and stop go to the service as intents.
     * Previous and next go through the service when it holds this playlist; otherwise they only
     * move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent onPlay = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Play restarts the playlist's current track, or track 0 when there is no
                // playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex()
                        : 0;
                onPlay.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX",
                        trackIndex);
                onPlay.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE",
                        2);

                startService(onPlay);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast37569");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent onPause = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(onPause);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent onStop = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(onStop);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent onPrev = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(onPrev);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent onNext = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(onNext);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.PlayOrder order;
            if (currentShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
            {
                order = Playlist.PlayOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                order = Playlist.PlayOrder.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Moves on from the playlist's mode: off, one track, all tracks, off.
            Playlist.RepeatMode mode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name in shared preferences
     * and shows the message in the reused toast. A null or empty message, as sent by the options
     * menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev31753.app37828.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if ((toastMessage != null) && (toastMessage.length() > 0))
            {
                if (statusToastView == null)
                {
                    statusToastView = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }
                if (statusToastView != null)
                {
                    statusToastView.setText(toastMessage);
                    statusToastView.show();
                }
            }
        }
    }

    /**
     * The text is stored as well as shown, so onSaveInstanceState can save it and onCreate can
     * show it again.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R
                    .id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }


    /**
     * Decodes a context-menu choice: the group id names the action and the item id is the track
     * index. An item id of -1, and any group not handled here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {   // More info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.stream.isLive();
                    // The item is stored before showDialog because onPrepareDialog reads
                    // pendingAudioItem to start the loader.
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
            {   // Ringtone
                // Ringtone, notification and alarm actions only run when their enabled flag is
                // set. Without write-settings access the system settings screen comes first, and
                // onActivityResult then resumes with the storage check.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSave(REQUEST_STORAGE_FOR_RINGTONE_ACTION,
                                trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE_ACTION,
                                trackIndex);
                    }
                }
                break;
            }
            case 2:
            {   // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSave(REQUEST_STORAGE_FOR_NOTIFICATION_ACTION,
                                trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION_ACTION,
                                trackIndex);
                    }
                }
                break;
            }
            case 3:
            {   // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSave(REQUEST_STORAGE_FOR_ALARM_ACTION,
                                trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_STORAGE_FOR_ALARM_ACTION,
                                trackIndex);
                    }
                }
                break;
            }
            case 4:
            {   // Share
                if (showShareItem)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = describeTrack(audioItem);
                            // describeTrack returns an empty string when the item has neither
                            // title nor uri; the default title is then used.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this,
                                                themeColor));
                            }

                            shareIntent = new Intent(Intent
                                    .ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11:
            {   // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download and play needs a streamable, non-live item. The PendingIntent goes
                    // to the cache service, which can start playback when the download completes.
                    // Without a bound service the same request is sent as a DOWNLOAD intent with
                    // AUTOPLAY extras.
                    if ((audioItem != null) &&
                            audioItem.isStreamable() &&
                            !audioItem.stream.isLive())
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = createPlayIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (intent == null)
                        {
                            Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri,
                                    false, true, intent);
                        }
                        else
                        {
                            Intent onDownload = new Intent(
                                    "com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            onDownload.putExtra(
                                    "com.mivorio.dev31753.app37828.extra.FROM_URI",
                                    audioItem.uri);
                            onDownload.putExtra(
                                    "com.mivorio.dev31753.app37828.extra.AUTOPLAY",
                                    true);
                            onDownload.putExtra(
                                    "com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT",
                                    intent);
                            startService(onDownload);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast37569");
                    }
                }
                break;
            }
            case 12:
            {   // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) &&
                            audioItem.isStreamable() &&
                            !audioItem.stream.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            // Plain download, with no play intent. When the cache service is
                            // unbound the DOWNLOAD intent carries AUTOPLAY false.
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            Intent onDownload = new Intent(
                                    "com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            onDownload.putExtra(
                                    "com.mivorio.dev31753.app37828.extra.FROM_URI",
                                    audioItem.uri);
                            onDownload.putExtra(
                                    "com.mivorio.dev31753.app37828.extra.AUTOPLAY",
                                    false);
                            startService(onDownload);
                        }
                    }
                }
                break;
            }
            case 13:
            {   // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {   // Stream or play
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast37569");
                break;
            }
            case 16:
            {   // Pause
                // Pause and stop only act when the chosen row is the current track of the
                // service's playlist; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                    Intent serviceIntent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }

                break;
            }
            case 17:
            {   // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                    Intent serviceIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }

                break;
            }
            case 18:
            {   // Rewind
                // Rewind seeks to 0 and clears the saved progress when the row is playing.
                // Otherwise it only clears the saved progress, so the next play starts from the
                // beginning.
                if (audioService != null && playlist != null)
                {
                    boolean restart = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        restart = true;
                    }
                    else if (audioCacheService != null)
                    {   // Not playing but has cache progress.
                        audioCacheService.setProgress(
                                playlist.getUri(trackIndex), 0);
                        restart = true;
                    }

                    if (restart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19:
            {   // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Deletion goes to the bound service, or is sent as a DELETE intent when
                        // the service is unbound; a DELETED broadcast then leads to the toast in
                        // AudioCacheServiceReceiver.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent onDelete = new Intent(
                                    "com.mivorio.dev31753.app37828.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            onDelete.putExtra(
                                    "com.mivorio.dev31753.app37828.extra.FROM_URI",
                                    audioItem.uri);
                            startService(onDelete);
                        }
                    }
                }
                break;
            }

            default:
                // If we got here, the user's selection did not match any
                // item in our context menu, so let the parent Activity
                // handle it.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A background pass that brings each track's cache entry in line with the files on disk and
     * the player state, and reports whether anything changed so onPostExecute can redraw the list.
     */
    final class StatusTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void... params)
        {   // Brings the cache states in line with the files and the player.
            boolean notify = false;
            // The services are read once, as onStop clears their fields on the main thread.
            final AudioCacheService audioCacheService = Podcast37569.this.audioCacheService;
            final AudioService audioService = Podcast37569.this.audioService;

            if (playlist == null || audioCacheService == null)
            {
                return new Boolean(notify);
            }

            boolean checkFiles = CachePrefs.isFileCheckEnabled();
            boolean autoDownload = CachePrefs.isAutoDownload();
            int count;
            int i;
            AudioItem item;
            String uri;

            // With a player bound, each entry also has its playing state checked. When the player
            // is on another list, an empty item is used as the comparison target.
            if (audioService != null)
            {
                boolean playing = playlist.isSamePlaylist(audioService
                        .getPlaylist());

                AudioItem currentItem = playing
                        ? audioService.getCurrentItem() : AudioItem.empty();

                count = playlist.size();
                for (i = 0; i < count && !isCancelled(); i++)
                {
                    item = playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    uri = item.uri;
                    boolean sameItem = item.isSameAs(currentItem);

                    if (audioCacheService.hasEntry(uri))
                    {
                        CacheItem cached = audioCacheService.getCacheItem(uri);
                        // An available entry stays available when file checks are off or its file
                        // exists; otherwise it is marked unavailable.
                        if (cached.available)
                        {
                            // An available entry stays available when file checks are off or its
                            // file is present; otherwise it is marked unavailable.
                            boolean checked = ! checkFiles
                                    || cacheFileExists(cached.fileName);
                            if (!checked)
                            {
                                audioCacheService.setAvailable(uri, false);
                                notify = true;
                            }
                        }
                        else if (cached.state == CacheItem.CacheState
                                .DOWNLOADED)
                        {   // Reset DOWNLOADED items if the file has disappeared.
                            // An unavailable DOWNLOADED entry becomes available again only when
                            // file checks are on and the file exists; otherwise it is reset to
                            // NONE. With checks off, such entries are always reset.
                            boolean checked = checkFiles
                                    && cacheFileExists(cached.fileName);
                            if (checked)
                            {
                                audioCacheService.setAvailable(uri,
                                        true);
                            }
                            else
                            {
                                audioCacheService.setState(uri,
                                        CacheItem.CacheState.NONE);
                            }
                            notify = true;
                        }

                        CacheItem.CacheState state = cached.state;

                        // Download pending if auto-download is on.
                        if (autoDownload && state ==
                                CacheItem.CacheState.QUEUED)
                        {
                            if (item.isStreamable()
                                    && !item.stream.isLive())
                            {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (!playing || !sameItem))
                        {
                            audioCacheService.setState(uri,
                                    CacheItem.CacheState.STOPPED);
                            notify = true;
                        }
                    }

                    // The current track gets STREAMING, PLAYING or PAUSED from the player. A
                    // stopped player leaves its entry unchanged and does not set notify.
                    if (playing && sameItem)
                    {
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                            {
                                audioCacheService.setState(uri,
                                        CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                audioCacheService.setState(uri,
                                        CacheItem.CacheState.PLAYING);
                            }
                        }
                        else
                        {
                            if (!audioService.isPaused())
                            {
                                continue;
                            }
                            audioCacheService.setState(uri,
                                    CacheItem.CacheState.PAUSED);
                        }
                        notify = true;
                    }
                }
            }
            else
            {   // Service is not bound
                // Without a player only the file checks run. Entries that need no change are
                // skipped, so notify is set only when something was changed.
                count = playlist.size();
                for (i = 0; i < count && ! isCancelled(); i++)
                {
                    item = playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    uri = item.uri;

                    if (! audioCacheService.hasEntry(uri))
                    {
                        continue;
                    }

                    CacheItem cached = audioCacheService.getCacheItem(uri);
                    if (cached.available)
                    {
                        boolean exists = ! checkFiles
                                || cacheFileExists(cached.fileName);
                        if (exists)
                        {
                            continue;
                        }

                        audioCacheService.setAvailable(uri, false);
                    }
                    else
                    {
                        if (cached.state != CacheItem.CacheState.DOWNLOADED)
                        {
                            continue;
                        }

                        boolean exists = checkFiles
                                && cacheFileExists(cached.fileName);

                        if (exists)
                        {
                            audioCacheService.setAvailable(uri, true);
                        }
                        else
                        {
                            audioCacheService.setState(uri,
                                    CacheItem.CacheState.NONE);
                        }
                    }

                    notify = true;
                }
            }

            return new Boolean(notify);
        }

        @Override
        protected final void onPostExecute(Boolean notify)
        {
            // A cancelled pass does not touch the list, since a newer pass or onStop has taken
            // over.
            if (isCancelled())
            {
                return;
            }

            if (notify && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void statusTaskStart()
    {
        // The previous task is cancelled, as onStop cancels only the last one.
        if (statusTask != null)
        {
            statusTask.cancel(true);
        }
        // A new task each time, because an AsyncTask instance can be executed only once.
        statusTask = new StatusTask();
        if (statusTask != null)
        {
            statusTask.execute();
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gives the play order for lists built in onCreate and startPlaylistExpand, and the order
     * restored onto lists the manager delivers.
     */
    private Playlist.PlayOrder currentShuffleMode()
    {
        Playlist.PlayOrder result
                = Playlist.PlayOrder.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.playOrder;
            }
            if (audioService != null)
            {
                return audioService.getPlayOrder();
            }
            result = Playlist.PlayOrder.SEQUENTIAL;
        }

        return result;
    }


    /**
     * From Android M on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; on older versions it is taken as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Asks the user to allow system-settings changes. OK opens the write-settings screen for this
     * app, with the result coming back to onActivityResult under REQUEST_WRITE_SETTINGS_ACTION.
     * Cancel or dismiss drops the pending request.
     */
    private void requestWriteSettings(final int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnCancelListener onCancel
                = new DialogInterface
                .OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener onClick = new DialogInterface
                .OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri
                                .parse("package:com.mivorio.dev31753.app37828"));
                        startActivityForResult(writeSettings,
                                REQUEST_WRITE_SETTINGS_ACTION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(
                getString(
                        R.string.write_settings_permission_request),
                onClick, onCancel);

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a dismissal
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                              listener,
                                      DialogInterface.OnCancelListener
                                              onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }



    /**
     * After the write-settings screen, the grant is checked again with canWriteSettings rather
     * than with resultCode. If it is granted and a request is waiting, the flow continues with the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_ACTION:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStorageThenSave(pendingRequestCode,
                                pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * True when the service holds the same logical playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it records the request in
     * refreshSpinning, which onCreateOptionsMenu replays and onSaveInstanceState saves.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Registers each of the four local receivers once, skipping any that is already set.
     * broadcastManager is created in onCreate, which runs before the onStart call that leads here.
     */
    private void broadcastRegister()
    {
        IntentFilter filter;

        if (cacheReceiver == null)
        {   // Register receiver
            filter = new IntentFilter(
                    "com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter(
                    "com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter(
                    "com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter(
                    "com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
    }

    /**
     * Unregisters and clears every receiver, so the next broadcastRegister creates fresh ones.
     */
    private void broadcastClearReceivers()
    {
        if (cacheReceiver != null)
        {   // Unregister receiver.
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {   // Unregister receiver.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37569_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the unset value -1 is replaced, so an index already set is kept.
        if (themeColor == -1)
        {
            themeColor = DefaultTitles.getDefaultIndex(this);
        }

        boolean dialogRestored;

        // dialogRestored is true when the track-info dialog was showing or a details load was
        // pending. In that case the playlist load below uses a maximum age of 0 instead of one
        // day.
        if (savedInstanceState != null)
        {
            dialogRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogRestored;
            lastBadHtml
                    = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            if (pendingAudioItem != null)
            {
                dialogRestored = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        else
        {
            dialogRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnResume = false;

        // While the manager is idle, an expandable playlist is loaded (and expanded if the load
        // fails), and a fixed one is built straight from the resource arrays. While the manager is
        // busy, its broadcast will deliver the list, and only the expand spinner is shown.
        if (! Podcast37569_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast37569_track_types,
                    R.array.Podcast37569_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylistIfStale(! showingTrackInfo && ! dialogRestored
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Initialize adapter with default, static playlist.

                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same storage key and builder settings are used in startPlaylistExpand, so
                // both paths build the same playlist identity.
                builder.storageKey = "Podcast37569"
                        + "/podcast_playlist_37828"
                        + "_31753_37569";
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.withResources(this,
                                R.array.Podcast37569_track_files,
                                R.array.Podcast37569_track_titles,
                                R.array.Podcast37569_track_descriptions,
                                R.array.Podcast37569_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceBuilder.playOrder = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev31753.app37828"
                        + ".Podcast37569_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else
        {
            // After recreation playlistExpandable and needRefreshAction come from the saved state;
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37569_track_types,
                        R.array.Podcast37569_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast37569_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display
                = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called by the loader callbacks. The bookkeeping is cleared at once, and the dialog work is
     * posted to the main thread, where it swaps the progress dialog for the track-info dialog,
     * scrolled to the top, and logs whether the uri differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final AudioItemResult info)
    {
        currentLoadTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean validUrl = isNewHtml(audioItem.uri);
                    String message = validUrl ? "Valid 7.html"
                            : "Invalid 7.html";
                    Analytics.logEvent("Podcast", "Show Track Info", message);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a track and its optional metadata. Real metadata (not the
     * shared emptyMetadata instance) adds its description after a blank line to the title, and
     * builds the status, listeners and bitrate lines. Artist, album and year are cleared, so
     * onPrepareDialog hides their rows.
     */
    private void setTrackInfo(AudioItem audioItem, AudioItemResult info)
    {
        String shoutcast;
        if (info != null && info != AudioItemResult.emptyMetadata())
        {
            String lineSep
                    = System.getProperty("line.separator");
            if (info.getDescription().length() > 0)
            {
                trackInfoTitle = audioItem.title + lineSep
                        + lineSep + info.getDescription();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            shoutcast = getString(
                    info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSep + getString(R.string
                            .metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)
                    + lineSep + getString(R.string
                            .metadata_peak_listeners,
                    info.peakListeners)
                    + lineSep + getString(R.string
                            .metadata_max_listeners,
                    info.maxListeners)
                    + lineSep + getString(R.string
                            .metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null uri or the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String htmlUrl)
    {
        return htmlUrl != null && ! htmlUrl.equals(lastBadHtml);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
     * the track is not live, then hands the item, folder and type to SetRingtoneService. Each
     * failed check shows a toast naming the sound type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        boolean cardAvailable = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (! cardAvailable)
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex))
        {
            track = playlist.getItem(trackIndex);
        }

        if (track == null)
        {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        else if (track.stream.isLive())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only the ringtone type needs one:
        // notification and alarm sounds are still allowed on a device whose phone type is NONE.
        boolean phoneAvailable =
                tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        if (! phoneAvailable && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent onSetRingtone = new Intent(this, SetRingtoneService.class);
        onSetRingtone.putExtra(
                "com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM",
                track);
        onSetRingtone.putExtra(
                "com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        onSetRingtone.putExtra(
                "com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(
                onSetRingtone);
    }

    /**
     * Gives the display name of a RingtoneManager type. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String eventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying the storage key and modes, then asks it to
     * expand from the resource arrays and save the result. The spinner shown here is hidden on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent(
                "com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast37569_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast37569"
                + "/podcast_playlist_37828"
                + "_31753_37569";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev31753"
                + ".app37828.Podcast37569_Episode";
        Podcast37569_PlaylistManager
                .setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37569_track_files);
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37569_track_titles);
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37569_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37569_track_types);

        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME",
                "Podcast37569_playlist" + ".json");
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist and cache service. It
     * then scrolls to the row saved by savePreferences and, once a player is bound, plays a
     * pending auto-play track under the same idle rule as the player connection.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView
                    .setAdapter(
                            new EpisodeListAdapter(
                                    this,
                                    this,
                                    this,
                                    playlist,
                                    audioCacheService,
                                    R.layout.podcast_list_row_podcast37569));
        }
        else
        {
            EpisodeListAdapter adapter
                    = (EpisodeListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // Move the current scroll position of the list to listIndex.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
            // Starts playback only when the player is stopped, or paused on a different list, so
            // current playback is never interrupted.
            if (audioService.isStopped()
                    || (audioService.isPaused() && ! samePlaylist))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (refreshOnResume)
        {
            boolean samePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && ! samePlaylist))
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }

        refreshOnResume = false;
    }

    /**
     * Called when the activity is finally finished.
     */
    @Override
    protected void onDestroy()
    {
        if (currentLoadTask != null)
        {   // Invalidate running track info task.
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }

        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37569_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Keeps the share item as an always-visible action with an icon, or removes it. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {   // Get the MenuInflater and inflate the resources under /res/menu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shows the go-to-current-track item only while the service holds this playlist and the list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean show = false;

            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                show = samePlaylist && currentTrack != -1;
            }

            item.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Runs a chosen option. Anything not handled here, including the shuffle items and repeat
     * items without a playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {   // Handle item selection.
        Intent intent;
        boolean handled = true;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                boolean ok = false;

                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (samePlaylist && trackIndex != -1)
                    {
                        intent = new Intent
                                (this,
                                        Podcast37569_Episode.class);
                        intent.addFlags
                                (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The current list is handed over the same way as in onItemClick
                        // before opening the episode screen.
                        Podcast37569_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        ok = true;
                    }
                }

                if (! ok)
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;

            case R.id.refresh:
            {
                // The scroll position is saved first because setupAdapter scrolls back to it after
                // the expanded list arrives.
                savePreferences();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast37569");
                Analytics.logEvent("Podcast", "Refresh", null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.share:
            {
                String shareText = "";

                // While the player is active, the share text uses its track title (skipping the
                // no_track placeholder) and the playing uri. Otherwise it uses the playlist's
                // current item, and as a last resort the default title.
                if (audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string
                            .no_track)))
                    {
                        shareText = getString(R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem playingItem
                            = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex()
                        != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent onStop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(onStop);
                }
                break;

            default:
            {
                handled = false;
                break;
            }
        }

        if (! handled)
        {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.

            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Makes the current list the manager's loaded playlist and asks the manager to save it to the
     * playlist JSON.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev31753.app37828.Podcast37569.PlaylistManager.action.SAVE",
                null, this, Podcast37569_PlaylistManager
                .class);
        intent.putExtra(
                "com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME",
                "Podcast37569_"
                        + "playlist.json");

        Podcast37569_PlaylistManager
                .setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position each time the screen loses focus.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When an expandable screen comes back, the manager's saved status decides the next step:
        // EXPANDED expands again, and SAVED loads with a one-day maximum age.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus confirmedStatus
                    = Podcast37569_PlaylistManager.readStatus(this);
            if (confirmedStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (confirmedStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog's view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart in order. It saves an expandable list unless the manager is busy, cancels the
     * status pass, unbinds the player, detaches the cache from the adapter before unbinding the
     * cache, then removes the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable
                && ! Podcast37569_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (statusTask != null)
        {
            statusTask.cancel(true);
            statusTask = null;
        }

        // A bind still pending, or one whose service went away, is released as well.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        EpisodeListAdapter adapter
                = (EpisodeListAdapter)
                recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache service is asked to save before it is unbound; the field may already be null
        // here.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        broadcastClearReceivers();

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }


    /**
     * Reads the default play mode, binds the player with a START intent, starts and binds the
     * cache service as important, and registers receivers last. A cache service that is still
     * bound only has its cache files switched and merged again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev31753.app37828.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE",
                    2);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && ! cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent(
                    "com.mivorio.dev31753.app37828.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast37569_cache.dat");
        }

        broadcastRegister();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * For DIALOG_TRACK_INFO, fills each section from the fields and hides empty ones. For
     * DIALOG_GETTING_TRACK_INFO, starts the loader that suits pendingAudioItem; its callback ends
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (! showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                final TextView titleText
                        = (TextView) trackInfoView.findViewById(R.id
                        .title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id
                        .artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id
                        .artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById
                        (R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id
                        .album_heading);
                View albumLine = trackInfoView.findViewById(R.id
                        .album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id
                        .album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id
                        .year_heading);
                final View yearLine = trackInfoView.findViewById(R.id
                        .year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id
                        .year_text);
                // Year rows are hidden in practice, because setTrackInfo always sets trackInfoYear
                // to an empty string.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length()
                        > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied after layout by posting to the
                        // ScrollView, because scrolling before its content is measured would have
                        // no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem audioItem = pendingAudioItem;
                // With no pending item an error runnable is posted, and the event is logged for
                // analytics.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new NullItemRunnable(this));
                    }
                    Analytics.logEvent("Podcast", "Show Track Info",
                            "Error (AudioItem null)");
                    break;
                }

                if (audioItem.stream.isLive())
                {   // Fetch the stream's metadata.
                    // Live streams fetch metadata by uri unless the uri matches lastBadHtml, in
                    // which case empty metadata is shown right away.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingAudioItem = audioItem;
                        StreamResultCallback callback = new
                                StreamResultCallback(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentLoadTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, AudioItemResult
                                .emptyMetadata());
                    }
                    break;
                }

                pendingAudioItem = audioItem;
                AssetCallback callback = new AssetCallback(this, audioItem);
                if (audioItem.isAsset())
                {
                    AssetInfoLoader task = new AssetInfoLoader(
                            callback);
                    currentLoadTask = task;

                    try
                    {
                        String fileName = audioItem.uri;
                        // Assets are opened inside the playlist folder when it is non-empty. For
                        // example, folder "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && ! "".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(path)});
                    }
                    catch (IOException ioe)
                    {
                        // If the asset cannot be opened, the load state is cleared and an error
                        // runnable is posted instead of a result.
                        ioe.printStackTrace();
                        currentLoadTask = null;
                        pendingAudioItem = null;
                        if (handler != null)
                        {
                            handler.post(new AssetErrorRunnable(
                                    this, audioItem));
                        }
                    }
                }
                else
                {
                    FileInfoTask task
                            = new FileInfoTask(callback);
                    currentLoadTask = task;
                    task.execute(new String[]{audioItem.uri});
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the managed dialogs. The track-info view is kept in trackInfoView so prepare and save
     * can reach its children. Cancelling the progress dialog cancels the loader and removes the
     * dialog, so it is built again for the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {   // The task itself is started in onPrepareDialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (currentLoadTask != null)
                        {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                d = progress;
                break;
            }
            default:
            {
                d = super.onCreateDialog(id);
            }
        }
        return d;
    }

    @Override
    protected void onToolbarSwatchReady(int overallDarkColor,
                                        int overallLightColor)
    {

        // -1 means no dark swatch colour, and the previous toolbar colour is kept.
        if (overallDarkColor != -1)
        {
            toolbarColor = overallDarkColor;
        }
    }
}
