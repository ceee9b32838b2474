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

public class Podcast37570 extends MivorioActivity
        implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so shared by every instance of the activity; when false, onCreateItemContextMenu
     * offers no download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Consulted by isParentReachable with the "material" key; being static, one checker serves all
     * instances.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; many actions check it for
     * null, because the bind started in onStart completes later.
     */
    private AudioService audioService;
    /**
     * audioBound turns true when the service connects and false when it disconnects;
     * audioBindRequested marks a bindService call made in onStart or playTrack. onStart binds only
     * when both are false, and onStop unbinds when either is true.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * The same pairing for the cache service: cacheStartRequested marks the start and bind made in
     * onStart, cacheBound the completed connection; onStop unbinds when either is set and then
     * clears audioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest reconciliation task; startCacheSync cancels the previous one before replacing it,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * shareMenuVisible, shareEnabled and the ringtone, alarm and notification flags are fixed
     * here: share entries appear in both menus, and the context menu handlers for ringtone,
     * notification and alarm consume the choice without acting while their flag is false.
     */
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    /**
     * RINGTONE, NOTIFICATION and ALARM are the sound types passed to setAsRingtone and on to
     * SetRingtoneService; the *_PERMISSION_CODE values serve as menu group ids and permission
     * request codes. Both checkStoragePermission and onRequestPermissionsResult map code 1 to type
     * 1, code 2 to type 2 and code 3 to type 4.
     */
    private static final int RINGTONE = 1;
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION = 2;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM = 4;
    private static final int ALARM_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int EXTERNAL_PERMISSION_SAVE_SETTINGS = 50;
    /**
     * The code and playlist position of a sound request waiting on an explanation dialog, the
     * permission prompt or the settings screen; -1 in both means nothing is pending, and the flows
     * reset them when they end or are declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog;
     * DLG_GETTING_TRACK_INFO is a progress dialog whose preparation starts the fetch, and
     * DLG_TRACK_INFO shows the result.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * Track info shown by DLG_TRACK_INFO: showTrackInfo fills these strings, onPrepareDialog
     * copies them into trackInfoView, and onSaveInstanceState with onCreate carry them, the scroll
     * offset and showingTrackInfo across a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown,
     * cleared by showTrackInfo, by cancelling the dialog and by onDestroy, and saved in the
     * bundle, where its presence makes onCreate treat the restart as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Compared with an item's uri by isNewBadHtml and carried in the bundle; volatile, so reads
     * see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Context menu group ids for download-and-play, download and cancel download; groups 14 to 19
     * are written as literals in onCreateItemContextMenu and onContextItemSelected.
     */
    private static final int PREF_DOWNLOAD_AND_PLAY = 11;
    private static final int PREF_DOWNLOAD = 12;
    private static final int PREF_CANCEL_DOWNLOAD = 13;
    /**
     * Asks for track 0 to be played once both playlist and audio service are ready; updateList and
     * audioConnection read it, and each clears it after use.
     */
    private boolean autoPlayOnConnect;
    /**
     * Whether the list is managed by Podcast37570_PlaylistManager instead of being built here, as
     * decided by Playlist.isExpandable over the track type and file arrays; it drives loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when a spinner start was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it; also saved across restarts.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private static final String RETAIN_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String RETAIN_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String RETAIN_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String RETAIN_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String RETAIN_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String RETAIN_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String RETAIN_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String RETAIN_AUDIO_ITEM_IN_PROGRESS = "GettingTrackInfo";
    private static final String RETAIN_LAST_BAD_HTML = "LastBad7Html";
    private static final String RETAIN_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String RETAIN_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String RETAIN_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String RETAIN_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String RETAIN_STATUS_TEXT = "StatusText";
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * -1 means not chosen yet, and onCreate replaces it with DefaultTitles.getDefaultIndex; it is
     * then passed to DefaultTitles.getTitle to word the default share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    private int selectedColor = -536870913;
    private int selectedTextColor = -536870913;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private Playlist playlist;
    private String statusText;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps change its text instead of creating a
     * new toast each time.
     */
    private Toast toast = null;
    /**
     * Intent extra naming a track to start when the activity opens; autoPlayTrack keeps it, -1
     * meaning none, until updateList or audioConnection acts on it once and resets it.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the saved
     * playlist in onCreate and onRestart.
     */
    private static final long LIST_EXPIRY_DAYS_IN_MILLISECONDS = 86400000;
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37570_activity_title);
    }

    /**
     * Yields "podcast_event", the lower-cased type name plus a suffix.
     */
    private static String getAnalyticsEvent()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Runs after the superclass's delayed ad step and loads the banner into contentAdLayout,
        // as onCreate also does.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items are built in onCreateItemContextMenu with the list position as the item
        // id and the action as the group id. Groups 1, 2 and 3 reuse the *_PERMISSION_CODE values
        // for ringtone, notification and alarm, 4 is share, 6 is track info, and 11 to 19 are
        // playback and cache actions. An id of -1 is not a row action and goes to the superclass.
        int position = item.getItemId();
        // Past this check the method returns true whether or not the chosen action could run,
        // except for unknown groups, which the inner default hands to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 asks for track info and is handled in the else branch below; every other
            // group goes through the switch.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case RINGTONE_PERMISSION_CODE:
                        if (ringtoneEnabled) {
                            // Setting a sound needs system settings write access before storage:
                            // with it, the storage check runs now; without it,
                            // requestWriteSettings opens the settings screen and onActivityResult
                            // resumes with checkStoragePermission. Both paths remember the code
                            // and position.
                            if (canWriteSettings()) {
                                checkStoragePermission(RINGTONE_PERMISSION_CODE, position);
                            } else {
                                requestWriteSettings(RINGTONE_PERMISSION_CODE, position);
                            }
                            return true;
                        }
                        break;
                    case NOTIFICATION_PERMISSION_CODE:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(NOTIFICATION_PERMISSION_CODE, position);
                            } else {
                                requestWriteSettings(NOTIFICATION_PERMISSION_CODE, position);
                            }
                            return true;
                        }
                        break;
                    case ALARM_PERMISSION_CODE:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(ALARM_PERMISSION_CODE, position);
                            } else {
                                requestWriteSettings(ALARM_PERMISSION_CODE, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Zero means no error to report; an error id and an intent are never
                            // both set, so at most one of the toast and the share sheet appears.
                            int messageId = 0;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // describeItem yields an empty string only when the item has
                                    // neither title nor uri; the default title chosen by
                                    // accentColor fills that gap.
                                    String shareText = describeItem(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                            }
                            if (messageId != 0) {
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        boolean logPlay = false;
                        switch (groupId) {
                            case PREF_DOWNLOAD_AND_PLAY:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    // Only remote, non-live items can be cached; other items fall
                                    // through and the choice is consumed silently.
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLiveStream()) {
                                        // A fresh request code keeps this PendingIntent distinct:
                                        // with flags 0, an existing PendingIntent for the same
                                        // service, action and code would be returned with its old
                                        // extras, such as another track index.
                                        int requestCode = RequestCodes.next();
                                        PendingIntent pendingIntent = buildPlayIntent(this, playlist, position, audioItem.title, requestCode);
                                        if (pendingIntent != null) {
                                            // With the cache service bound the download starts
                                            // directly; before the bind completes, the same
                                            // request goes out as a DOWNLOAD intent carrying the
                                            // uri, the autoplay flag and the play PendingIntent as
                                            // extras.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(intent);
                                            }
                                            logPlay = true;
                                        } else {
                                            int messageId = R.string.error_unable_to_start_audio_service;
                                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            case PREF_DOWNLOAD:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLiveStream()) {
                                        // The same two routes as download-and-play, but without a
                                        // PendingIntent and with AUTOPLAY false.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false);
                                        } else {
                                            intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            case PREF_CANCEL_DOWNLOAD:
                                // Cancelling needs the bound service; without it the choice is
                                // consumed with no effect.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;
                            // Stream (14) and play (15) both go through playTrack, which picks up
                            // any saved progress from the cache.
                            case 14:
                            case 15:
                                playTrack(position);
                                logPlay = true;
                                break;
                            case 16:
                                // Pause and stop apply only to the row the service is currently
                                // playing from this same playlist. The player type and cache
                                // updating are set before the intent, as in the other paths that
                                // hand work to the service.
                                if (audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position)) {
                                    audioService.playerType = 2;
                                    audioService.setUpdateCache(true);
                                    intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position)) {
                                    audioService.playerType = 2;
                                    audioService.setUpdateCache(true);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break;
                            // Rewind resets the stored progress in the cache to 0, and for the
                            // service's current track also seeks the player to 0. Rows are redrawn
                            // so their shown progress resets. Example: a paused current track at
                            // 3:10 seeks to 0 and its stored progress becomes 0; a non-current row
                            // only has its stored progress cleared.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean rewound = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrent(position)) {
                                        audioService.playerType = 2;
                                        audioService.setUpdateCache(true);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(position), 0);
                                        }
                                        rewound = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                        rewound = true;
                                    }
                                    if (rewound) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            // Delete goes straight to the bound cache service, or out as a DELETE
                            // intent with the uri when it is not bound yet.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                            startService(intent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            // Unknown groups with a real position go to the superclass, whose
                            // answer is returned.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // One Play event is logged for groups 11, 14 and 15 when they reached the
                        // service.
                        if (logPlay) {
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast37570");
                        }
                        break;
                    }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.stream.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the PendingIntent that plays one track through AudioService later, here handed to the
     * cache service for autoplay. Besides the index, player type, playlist id and manager action
     * prefix, it carries a second PendingIntent wrapping the manager's load intent for the same
     * JSON file that loadPlaylist and savePlaylist use. That inner one gets its own code from
     * RequestCodes.next, while the outer uses the code the caller passes.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int track,
                                         String title, int requestCode)
    {
        Intent songIntent = new Intent("com.mivorio.dev31753.app37828.audio.action.PLAY", null, context, AudioService.class);
        songIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", track);
        songIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            songIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_ID", playlist.id);
        }
        songIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX", Podcast37570_PlaylistManager.getActionPrefix());
        // The title extra is left out when null or empty.
        if (title != null && !title.isEmpty()) {
            songIntent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37570_PlaylistManager.createLoadIntent(context, "Podcast37570_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        songIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return PendingIntent.getService(context, requestCode, songIntent, 0);
    }

    /**
     * Builds the share text as "title (album, year, date) uri". Any of the bracketed parts may be
     * missing, and the brackets are left out when all three are. Example: title "Ep 5", year
     * "2019", no album or date gives "Ep 5 (2019) <uri>". With no title, only the uri is used, and
     * with neither, the result is empty, so the caller's default title is used. Otherwise it is
     * wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String tag = item.title;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                boolean hasDate = item.date != null && item.date.length() > 0;
                if (hasAlbum || hasYear || hasDate) {
                    tag += " (";
                    if (hasAlbum) {
                        tag += item.album;
                        if (hasYear) {
                            tag += ", " + item.year;
                        }
                        if (hasDate) {
                            // Dates are parsed with DateParser and shown as an abbreviated date
                            // without time; a date after an album or year gets a comma before it,
                            // a date alone does not.
                            Date trackDate = DateParser.parse(item.date);
                            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                            tag += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), flags);
                        }
                    } else if (hasYear) {
                        tag += item.year;
                        if (hasDate) {
                            Date trackDate = DateParser.parse(item.date);
                            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                            tag += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), flags);
                        }
                    } else if (hasDate) {
                        Date trackDate = DateParser.parse(item.date);
                        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                        tag += DateUtils.formatDateTime(this, trackDate.getTime(), flags);
                    }
                    tag += ")";
                }
                // tag starts as the non-empty title, so this check always passes and one space
                // always separates tag and uri.
                if (tag.length() > 0) {
                    tag += " ";
                }
                msg = tag + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }
        // An empty result is returned unwrapped so callers can detect it and substitute their
        // default.
        return msg.length() == 0 ? msg : getString(R.string.listening_to, msg);
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M), writing system settings is a special access granted on a settings
        // screen and checked with Settings.System.canWrite; earlier releases report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void checkStoragePermission(final int type, int track)
    {
        // Second step of setting a sound. The code and track are stored first so
        // onRequestPermissionsResult, which only gets the request code, knows which track to use;
        // the code doubles as that request code. Example: code 3 with track 5 either calls
        // setAsRingtone(5, ALARM) now, when storage writing is already granted, or requests with
        // code 3, whose result maps back to ALARM.
        int permission = 0;
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request is made only from the
            // dialog's OK button; Cancel, any other button or cancelling the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again from the dialog.
                String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast37570.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case RINGTONE_PERMISSION_CODE:
                    setAsRingtone(track, RINGTONE);
                    break;
                case ALARM_PERMISSION_CODE:
                    setAsRingtone(track, ALARM);
                    break;
                case NOTIFICATION_PERMISSION_CODE:
                    setAsRingtone(track, NOTIFICATION);
                    break;
            }
            // The sound was set at once, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(int type, int track)
    {
        // This access has no runtime prompt, so the user is sent to the system screen and the
        // outcome is learned in onActivityResult by asking canWriteSettings again. Cancel or
        // dismissing the explanation drops the pending request.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the access page for this app rather than a list
                        // of apps.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev31753.app37828"));
                        int permissionSaveSettings = EXTERNAL_PERMISSION_SAVE_SETTINGS;
                        startActivityForResult(settingsIntent, permissionSaveSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load the saved playlist file, passing maxAgeMillis as the
        // MAX_AGE_MILLISECS extra. The answer comes back as a local broadcast: PLAYLIST_LOADED
        // brings the list through the manager's static current playlist, and PLAYLIST_NOT_LOADED
        // makes the receiver expand the sources instead.
        Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.action.LOAD", null, this,
                Podcast37570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast37570_playlist.json");
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37570_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = DefaultTitles.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // Saved values are restored before the playlist decision below, since restoringTrackInfo,
        // showingTrackInfo and playlistExpandable feed into it.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(RETAIN_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(RETAIN_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(RETAIN_AUDIO_ITEM_IN_PROGRESS);
            // A fetch still in progress also counts as restoring, even when no info dialog was
            // showing.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(RETAIN_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(RETAIN_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(RETAIN_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(RETAIN_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(RETAIN_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(RETAIN_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(RETAIN_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(RETAIN_STATUS_TEXT);
            // setStatusText both stores the text and shows it in the title view when the layout
            // has one.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(RETAIN_REFRESH_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(RETAIN_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(RETAIN_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index from the launching intent is kept until the service and playlist
            // are both present.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;
        // While the manager is loading or expanding, a load is not started again. The expandable
        // flag is recomputed only on a fresh start, because a restart reads it from the bundle.
        if (Podcast37570_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37570_track_types,
                        R.array.Podcast37570_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast37570_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37570_track_types,
                    R.array.Podcast37570_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh starts pass the one-day limit; when track info is showing or being
                // restored, 0 is passed instead. Example: showingTrackInfo false and no pending
                // item gives 86,400,000; either one present gives 0.
                long timeLimit = (!showingTrackInfo && !restoringTrackInfo) ? LIST_EXPIRY_DAYS_IN_MILLISECONDS : 0;
                loadPlaylist(timeLimit);
            } else {
                // A non-expandable list is built here from the resource arrays with the same
                // storage key, manual advance, play order and repeat OFF that refreshPlaylist
                // uses, and shown at once with no service round-trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast37570/podcast_playlist_37828_31753_37570";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast37570_track_files,
                        R.array.Podcast37570_track_titles, R.array.Podcast37570_track_descriptions,
                        R.array.Podcast37570_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev31753.app37828.Podcast37570_Episode";
                playlist = resourceBuilder.build();
                updateList();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The jump-to-current-track item shows only when the service holds this same playlist and
        // the list has a current index; audioConnection invalidates the menu after connecting so
        // this runs again.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean currentTrackVisible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    currentTrackVisible = true;
                }
            }
            item.setVisible(currentTrackVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is forced onto the toolbar with its icon; when share is off the item is removed
        // from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured so the spinner methods can expand and collapse it, and a
        // start requested earlier, while the menu did not exist, is carried out now. Without the
        // refresh action the item is removed and the reference cleared, so later spinner calls
        // only record state.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity hands over a non-configuration instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the list scroll row, the player state and the current track in the
        // activity's preferences, so updateList can scroll back later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-driven lists are revisited on restart: an EXPANDED status starts a new
        // expansion, a SAVED status reloads the file with the one-day limit, and other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Podcast37570_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LIST_EXPIRY_DAYS_IN_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and its item cleared before the superclass tears down; the
        // service bindings are released in onStop.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item goes into the bundle only while a fetch is running; its presence is
        // what onCreate uses to detect a restore in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable(RETAIN_AUDIO_ITEM_IN_PROGRESS, pendingTrackItem);
        }
        outState.putString(RETAIN_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(RETAIN_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's live scroll offset is read only while it shows; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(RETAIN_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(RETAIN_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(RETAIN_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(RETAIN_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(RETAIN_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(RETAIN_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(RETAIN_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(RETAIN_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(RETAIN_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(RETAIN_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(RETAIN_STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode newRepeatMode;
        // handled starts true; cases that do not consume the item set it false and go to the
        // superclass, whose false result is passed on.
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen with CLEAR_TOP for the current track when the service
                // holds this same list, publishing the list through the manager's static current
                // playlist first; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (sameList && currentTrack != -1) {
                        intent = new Intent(this, Podcast37570_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast37570_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                int messageId = R.string.no_current_track;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder newShuffleMode = Playlist.PlayOrder.SHUFFLE;
                // The shuffle items are left unhandled here, so the superclass receives them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder newShuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
                // Repeat items apply with no toast message, and only when a playlist exists;
                // otherwise the superclass gets them.
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, skipping it when it
                // equals the no_track string, then appends the current item's uri. With no service
                // or nothing playing it describes the list's current item, and with nothing at all
                // it uses the default title. Example: now-playing "Ep 5" with uri u gives
                // listening_to("Ep 5") followed by " u".
                String msg = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String tag = audioService.getNowPlayingText();
                    if (tag != null && tag.length() > 0 && !tag.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, tag);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";}
                        msg += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, DefaultTitles.getTitle(this, accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, since the list is replaced when
                // the expanded playlist arrives.
                savePlaybackPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast37570");
                Analytics.logEvent("Podcast", "Refresh", null);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Fills the info view from the trackInfo fields. Each optional section (artist,
                // album, year, stream stats, description) has a heading, a line view and a text
                // view, all shown when the value is non-empty and all set to GONE otherwise; only
                // the title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(value);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoDescription);
                            titleView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description is
                            // laid out; ScrollView clamps scrollTo to its content, so an earlier
                            // call could lose the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case DLG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the fetch, so it also restarts when the
                // framework re-creates the managed dialog after a restart, using the
                // pendingTrackItem restored in onCreate.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are queried with StreamInfoTask only when their uri differs
                    // from lastBadHtml; a matching uri skips the request and shows the info with
                    // empty metadata right away.
                    if (audioItem.stream.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Podcast37570StreamInfoListener listener = new Podcast37570StreamInfoListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTrackTask = task;
                            String[] params = new String[] { audioItem.uri };
                            task.execute(params);
                        } else {
                            showTrackInfo(audioItem, AudioItemResult.emptyMetadata());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        Podcast37570TrackMetadataCallback callback = new Podcast37570TrackMetadataCallback(this, audioItem);
                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other non-live tracks go to FileInfoTask by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoLoader loader = new AssetInfoLoader(callback);
                            currentTrackTask = loader;
                            try {
                                String uri = audioItem.uri;
                                // An asset path is the playlist folder plus "/" plus the uri, or
                                // the bare uri when there is no folder or no playlist yet.
                                String assetFile = playlist != null ? playlist.folder : null;
                                if (assetFile != null && !"".equals(assetFile)) {
                                    assetFile = assetFile + "/" + uri;
                                } else {
                                    assetFile = uri;
                                }
                                AssetFileDescriptor[] files = new AssetFileDescriptor[] { getAssets().openFd(assetFile) };
                                loader.execute(files);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and pending item are
                                // dropped and a fallback runnable is posted instead.
                                e.printStackTrace();
                                currentTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast37570TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            currentTrackTask = task;
                            String[] params = new String[] { audioItem.uri };
                            task.execute(params);
                        }
                    }
                    return;
                }
                // No item to look up: an error toast is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new Podcast37570TrackInfoErrorToast(this));
                }
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                return;
            default:
                return;
        }
    }

    private boolean isNewBadHtml(String s)
    {
        // True only for a non-null string that differs from lastBadHtml. Example: lastBadHtml null
        // and s "a" gives true; both "a" gives false; s null gives false.
        boolean isNewBadHtml = false;
        if (s != null) {
            isNewBadHtml = !s.equals(lastBadHtml);
        }
        return isNewBadHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DLG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. OK and cancel both clear
                // showingTrackInfo, so later preparations and saves treat the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending item and removes the
                // dialog so the next request builds a new one; with no task running, cancelling
                // only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes here are the permission codes checkStoragePermission used; each maps to
        // its sound type for the stored track, and acts only when the first result is a grant, an
        // empty array meaning the prompt was cancelled. The pending values are cleared afterwards
        // whatever the outcome, including for codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RINGTONE);
                }
                break; }
            case NOTIFICATION_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, NOTIFICATION);
                }
                break; }
            case ALARM_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen returns no grant result, so access is checked again: with it the
        // request moves on to the storage step, provided both pending values are still set;
        // without it the request is dropped. Other request codes only reach the superclass.
        if (requestCode == EXTERNAL_PERMISSION_SAVE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void showPermissionDialog(String explanationMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the BUTTON_POSITIVE and
        // BUTTON_NEGATIVE ids; cancelling the dialog goes to cancelListener.
        android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanationMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        builder.show();
    }

    void showTrackInfo(final AudioItem item, final AudioItemResult result)
    {
        // Receives the outcome of a fetch, possibly from a worker thread. Task and pending item
        // are cleared at once, and the dialog work is posted to the handler, which was created
        // with the activity and so runs on the main thread.
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // The emptyMetadata sentinel is recognised by identity. Real results put the
                    // song title under the track title, separated by two line breaks, and fill the
                    // stream section with status, listener counts, peak, maximum and bitrate, one
                    // per line. Example: title "News" and song "Intro" give "News", a blank line,
                    // then "Intro".
                    if (result != null && result != AudioItemResult.emptyMetadata()) {
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = "";
                        if (result.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, the description comes from the
                    // item and the scroll starts at the top before the info dialog is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    String trackInfoOkResult = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Podcast", "Show Track Info", trackInfoOkResult);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Applies the mode to the service and the playlist, then stores its enum name under
        // REPEAT_MODE in a private preferences file, with commit writing it synchronously. A null
        // or empty message shows no toast, which is how the options menu calls it; the repeat
        // button passes a message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev31753.app37828.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }
    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds a playlist isSameAs this one, whatever the player state;
        // false while either is missing.
        boolean sameList = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return sameList;
    }

    private void setStatusText(String statusText)
    {
        // Stores the text for the bundle and writes it into the track title view, which is looked
        // up lazily and cached; onStop and playTrack clear the cache so a later call looks it up
        // again.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or a file name; otherwise checks the file at the
        // path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startCacheSync()
    {
        // An older task is cancelled, as onStop cancels only the last one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Callers are the two service connections and the cache LOADED broadcast, so a sync runs
        // whenever the cache, or the player alongside it, becomes reachable.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Hands the new playlist to the audio service, carrying over the current track and player state.
    private void attachPlaylist(Playlist newPlaylist)
    {
        // If the service has no playlist yet, the new list is simply handed over. When it holds a
        // different instance, an unrelated list leaves it untouched; for the same list the current
        // track carries over: the service's own index if it still points at the item being played,
        // otherwise that item's position in the new list, by identity and then by uri. Example:
        // service index -1 playing uri u, found at 5, makes 5 current. The player state is copied
        // before the list is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered in onStart for the audio service's local broadcasts and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts concern whatever the service plays, so they are ignored unless that is
            // this playlist. State changes redraw the rows, position changes move the seek bar and
            // time text when a seek bar exists, and errors become the status text.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev31753.app37828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the playlist manager's local broadcasts and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before playlist is replaced, since it compares the
                // service's list with the one shown until now; it is also true when the service
                // has no list. The new list comes from the manager's static current playlist, gets
                // repeat OFF and the shuffle mode, is attached to the service, shown, and saved
                // back.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Podcast37570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the sources.
                refreshPlaylist();
            } else if ("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load except the list is not saved here, because refreshPlaylist asked
                // the manager to save after expanding; the spinner stops whether or not a list
                // arrived.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Podcast37570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylist(playlist);
                    updateList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, since valueOf throws
                // otherwise. Only an expansion error needs handling, to stop the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's local broadcasts about downloads, deletions
     * and cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Cache status changes redraw the rows so their download state updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
                // The deletion toast appears only for uris found in this playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        boolean found = playlist.indexOfUri(fromUri) != -1;
                        if (found) {
                            int messageId = R.string.downloaded_file_deleted;
                            Toast.makeText(Podcast37570.this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
                // These are the two files switchCache and mergeCache load for this activity; after
                // either, cache entries are reconciled again and rows redrawn.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast37570_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37570.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            boolean shouldSave = !Podcast37570_PlaylistManager.isSavingOrExpanding(this);
            if (shouldSave) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service went away, is released as well.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops the cache service before it is unbound, and
        // AudioCacheService.requestSave receives the service reference before the field is
        // cleared.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, which lets onStart register a new one.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the spinner stopped; the next lookup finds the views again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void setAsRingtone(int track, int what)
    {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and for ringtones alone a phone radio, since notification and alarm
        // sounds are allowed without one; a missing TelephonyManager counts as a phone. When all
        // pass, SetRingtoneService gets the item, the playlist folder and the sound type; each
        // failure shows its own toast.
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track)
                        : null;
                if (item != null) {
                    boolean isLiveStream = item.stream.isLiveStream();
                    if (isLiveStream) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(what)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean phoneSupported = (service == null) ||
                                (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (!phoneSupported && what == RINGTONE) {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE", what);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            } else {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(what));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int ringtoneType)
    {
        // Accepts only the sound types 1, 2 and 4, not the permission codes; code 3 would throw
        // here.
        int labelId;
        switch (ringtoneType) {
            case RINGTONE:
                labelId = R.string.ringtone;
                break;
            case NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    private void playTrack(int index)
    {
        // The list's current index is set first, so it changes even when the service is not bound
        // yet. Playing needs both the adapter's item and the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", index);
            // Stored progress from the cache becomes the start position; 0 is sent, a negative
            // value is not.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            titleView = null;
            // Binding with the play intent delivers the service object through audioConnection
            // when it is not connected yet.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshPlaylist()
    {
        // Seeds the manager's static current playlist with a list built from only the storage key
        // and the same settings as the resource path, then asks the manager to expand the resource
        // arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37570_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast37570/podcast_playlist_37828_31753_37570";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev31753.app37828.Podcast37570_Episode";
        Podcast37570_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37570_track_files);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37570_track_titles);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37570_track_descriptions);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37570_track_types);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast37570_playlist.json");
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private Playlist.PlayOrder getShuffleMode()
    {
        // Returns SEQUENTIAL, the play order given to every playlist this activity builds or
        // receives.
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            }
        }
        return shuffleMode;
    }

    private void startRefreshSpinner()
    {
        // The spinner is an expanded action view on the refresh item; with no item yet,
        // refreshSpinning records the request for onCreateOptionsMenu.
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void savePlaylist()
    {
        // The save intent carries only the file name; the list itself travels through the
        // manager's static current playlist, set just before.
        Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.action.SAVE", null, this,
                Podcast37570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast37570_playlist.json");
        Podcast37570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // playerType is reread from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The flags stop a second bindService while the first is still pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev31753.app37828.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after this activity
        // unbinds. If it is still bound, its caches are switched and merged again here, as the
        // connection callback would do.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast37570_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast37570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    private void updateList()
    {
        // The adapter is created once with this activity as click and context menu listener; later
        // calls give it the new playlist and, when bound, the cache service.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast37570));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by savePlaybackPosition, row 0 when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits for both playlist and service. An auto-play index is used once and
        // cleared whether or not it played; playback starts only when the service is stopped, or
        // paused on another list, so current playback is not interrupted. Without an index, track
        // 0 plays when autoPlayOnConnect asks for it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnConnect) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView uses for an unbound row, are ignored.
        // The list is published through the manager's static current playlist, and the episode
        // screen opens with CLEAR_TOP after the interstitial step.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37570_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37570_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Menu ids are the position and group ids the action, matching onContextItemSelected.
        // Without a bound cache service only share is offered, since choosing the other entries
        // reads cache state.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (((item != null))) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService == null) {
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                return;
            }
            // Remote items not yet downloaded get cache and stream actions: download-and-play
            // unless already streaming, download while canDownload allows, cancel while
            // downloading and stream while canStream allows; pause, stop and rewind depend on
            // whether the row is the service's current track.
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !audioCacheService.isDownloaded(item.uri)) {
                if (downloadEnabled && canDownload(item.uri)) {
                    if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(PREF_DOWNLOAD_AND_PLAY, position, 0,
                                R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(PREF_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (canCancel(item.uri)) {
                    menu.add(PREF_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(item.uri)) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                boolean sameList = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                boolean currentTrack = sameList && playlist.isCurrent(position);
                if (currentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local or downloaded items: play unless this row is already playing, pause while
                // playing or preparing, stop unless stopped, rewind when there is a position or
                // stored progress, and delete for downloaded files.
                boolean sameList = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                boolean currentTrack = sameList && playlist.isCurrent(position);
                AudioService.PlayerState playerState = playlist.playerState;
                if (!currentTrack ||
                        playerState != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (currentTrack) {
                    if (playerState == AudioService.PlayerState.Playing ||
                            playerState == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canStream(String uri)
    {
        // Streaming is offered unless the uri is streaming, downloading, downloaded or playing,
        // and not at all without the cache service.
        boolean canStream = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(uri);
            canStream = state != CacheItem.CacheState.STREAMING &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
        return canStream;
    }

    private boolean canDownload(String uri)
    {
        // Like canStream, except a queued uri also blocks download while a streaming one does not.
        boolean canDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(uri);
            canDownload = state != CacheItem.CacheState.QUEUED &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING;
        }
        return canDownload;
    }

    private boolean canCancel(String uri)
    {
        boolean canCancel = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(uri);
            canCancel = state == CacheItem.CacheState.DOWNLOADING;
        }
        return canCancel;
    }

    /**
     * Reconciles cache entries for this playlist's items with the files on disk and with what the
     * player is doing, off the main thread, and asks for a redraw when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // The services are read once, as onStop clears their fields on the main thread.
            final AudioCacheService audioCacheService = Podcast37570.this.audioCacheService;
            final AudioService audioService = Podcast37570.this.audioService;
            Playlist currentPlaylist = playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // keepFiles holds the file-check preference and resumeQueued the auto-download
                // one; both are read once per run.
                boolean keepFiles = CachePrefs.isFileCheckEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownload();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // usingCurrent matters only when isPlaying is true, as both checks that read
                    // it also test isPlaying; otherwise a placeholder from AudioItem.empty is
                    // compared.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem item = playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean usingCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry marked available whose file is gone becomes unavailable
                                // while file checking is on. A downloaded entry whose
                                // file has returned becomes available again, and otherwise it is
                                // reset to NONE.
                                if (cacheItem.available) {
                                    boolean fileExists = !keepFiles || cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepFiles && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when auto-download is on; entries left
                                // PLAYING or STREAMING for a track the service is not playing from
                                // this list are marked STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.stream.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaying || !usingCurrent)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The service's current item then gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; other states leave the
                            // entry as it is.
                            if (isPlaying && usingCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setState(uri, state);
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run.
                    int count = playlist.size();
                    for (int x = 0; x < count && !isCancelled(); ++x) {
                        AudioItem item = playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = !keepFiles || cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = keepFiles && cachedFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsUpdate = (Boolean)result;
            // The redraw runs on the main thread and is skipped if the task was cancelled or
            // nothing changed.
            if (!isCancelled() && needsUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service. An empty or missing service playlist
            // gets this one; when the service already holds the same list, its instance replaces
            // ours and goes to the adapter; a different list leaves both alone. Cache sync and any
            // pending auto-play follow, and the menu is rebuilt for the current-track item.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                } else {
                    boolean sameList = playlist.isSameAs(oldPlaylist);
                    if (sameList) {
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                startCacheSync();
                // Auto-play waits for the connection, because playTrack needs the service. As in
                // bindRecycler, it interrupts nothing.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnConnect = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The shared cache file is loaded first and this playlist's file merged into it, the
            // same pair onStart runs when the service is still bound. Cache updating is switched
            // on when the service plays this list, the adapter gets the service, and a sync
            // starts.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast37570_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUpdateCache(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection clears the service and takes it back from the adapter.
            cacheBound = false;
            audioCacheService = null;
            final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the current time view and flips blinkVisible afterwards, so
            // successive runs alternate; nothing happens while the view is not found.
            if (currentTimeView != null) {
                if (Podcast37570.this.blinkVisible) {
                    Podcast37570.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast37570.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast37570.this.blinkVisible ^= true;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Copies the service position to the seek bar and time text, showing "0:00" for -1. It
            // reposts itself every 1000 ms while the service plays and stops once it does not, or
            // when there is no service or seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        Playlist.PlayOrder newShuffleMode = Playlist.PlayOrder.SHUFFLE;
                        String msg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.PlayOrder newShuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                        String msg = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // The cycle moves on from the playlist's mode: off, one track, all tracks, off.
                    Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (newRepeatMode) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String msg = getString(R.string.repeating_current_song);
                            setRepeatMode(newRepeatMode, msg);
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(newRepeatMode, msg);
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(newRepeatMode, msg);
                            break;
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and plays its current index, or 0
                        // when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackToPlay);
                        intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast37570");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it holds this list; otherwise
                    // the list moves its own position and rows redraw, and with no list a toast
                    // reports it.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }
}
