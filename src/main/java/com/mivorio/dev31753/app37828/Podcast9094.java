/*
 * Shows a podcast's episodes in a list and controls their playback through a bound AudioService
 * and a bound AudioCacheService. The playlist is built straight from string-array resources, or,
 * when it is expandable, it is loaded or expanded by Podcast9094_PlaylistManager, which reports
 * back through local broadcasts. onStart binds both services and registers four broadcast
 * receivers, and onStop saves, unbinds and unregisters them again, so the two must stay paired.
 * Buttons, context-menu items and options-menu items either send action intents to the audio
 * service or call the bound services directly. A CacheSyncTask lines up each episode's cache state
 * with the files on disk and with the playing track. Track details use managed dialog 3 (progress,
 * which starts the fetch) and dialog 2 (result), and their text survives recreation through the
 * saved instance state.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for EpisodeListAdapter, so taps on the list rows come back to onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Podcast9094 extends MivorioActivity implements
        View.OnClickListener,
        EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ContextMenuListener
{
    /**
     * Taken from the binder in audioConnection, and null until the first connection and again
     * after onDestroy. Most methods test it before use. After onServiceDisconnected it still holds
     * the old reference while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once cacheConnection has connected. onStop unbinds when this or cacheStarted is set, so
     * a bind that was requested but never answered is released as well.
     */
    private boolean cacheBound;
    /**
     * Set in onStart when the cache service is started and bound, and cleared in onStop. It stops
     * onStart from starting and binding a second time while the first connection is still on its
     * way.
     */
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the latest sync task is kept. Each place that makes a new one cancels the old one
     * first, and onStop cancels whichever is current.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the description in the track-info dialog. onSaveInstanceState reads
     * it from the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 shows. showTrackInfoDialog fills them,
     * onPrepareDialog reads them, and they go through the instance-state bundle so a recreated
     * activity can show the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set when "track info" is chosen and cleared
     * once a result, error or cancel arrives. It is saved as a parcelable, so a fetch still
     * running at recreation starts again for the same item.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask activeInfoTask;
    /**
     * isNewTrackInfo compares a live stream's uri with this value. A match skips the network fetch
     * and shows only the title and description. Being volatile, a write from any thread is visible
     * to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager instead of being built from
     * resources. It decides whether onStop saves the playlist, whether onRestart reloads it, and,
     * on a fresh start, whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the list and the audio service are ready, but
     * only if the service is idle. The flag is cleared after one try.
     */
    private boolean playOnLoad;
    /**
     * Set while the framework retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null when the menu is not built yet or the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the menu existed. onCreateOptionsMenu then
     * shows it. The flag is also carried through recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be on screen. OK and cancel clear it, and
     * onSaveInstanceState stores it so onCreate knows a dialog is being restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means no title index chosen yet. onCreate replaces it with DefaultTitles' default, and
     * share uses it for the fallback title.
     */
    int colorIndex = -1;
    /**
     * The ringtone request waiting on a permission step, as 1 ringtone, 2 notification or 3 alarm,
     * together with pendingTrackIndex. Both are -1 when nothing is waiting and are reset after
     * every outcome: granted, denied, cancelled or finished.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the initial value only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeat-mode taps change the text shown instead of queuing a
     * new toast for each tap.
     */
    private Toast toast = null;
    private int defaultColorA = 0xdfffffff;
    private int defaultColorB = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceBinding
     * is true from the bindService call until onStop, and keeps onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu actions. Each ringtone kind and sharing is acted on
     * only when its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Built with no Looper argument, so it posts to the thread that builds the activity, which is
     * the main thread. Results from task callbacks are posted here before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none. It is
     * used once, by whichever comes first of refreshListAdapter or the audio service connecting,
     * and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance, and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Turns the two download entries in the episode context menu on or off.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Builds the PendingIntent that later starts AudioService with PLAY for one track.
     * Download-and-play hands it to the cache service as the auto-play callback. A second
     * PendingIntent, which asks the playlist manager to load the saved playlist file, rides along
     * as an extra. Both use flags 0, so a matching PendingIntent that already exists would be
     * reused with its old extras. Distinct request codes, one from the caller and one from
     * RequestCodes.next(), keep each request separate.
     */
    static PendingIntent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String mediaTitle, final int requestCode)
    {
        final Intent playIntent = new Intent("com.mivorio.dev31753.app37828.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackIndex);
        // The same player type value the activity writes to audioService.playerType everywhere
        // else.
        playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);

        // With no playlist, no id is added, and the service gets only the track index and the load
        // intent.
        if (playlist != null)
        {
            playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX", Podcast9094_PlaylistManager.getActionPrefix());

        // An empty title is left out instead of being sent as "".
        if (mediaTitle != null && !mediaTitle.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE", mediaTitle);
        }

        // The load intent names the same JSON file that loadPlaylist, expandPlaylist and
        // savePlaylist use.
        final Intent loadIntent = Podcast9094_PlaylistManager.createLoadIntent(context, "Podcast9094_playlist.json");
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the share text for an item. The title comes first, then artist, album and formatted
     * date in parentheses, joined by ", " and with missing parts skipped, then a space and the
     * uri, all placed in R.string.listening_to. For example, title "Intro", no artist, album
     * "Season 2" and a date give "Intro (Season 2, <date>) <uri>". With no title the label is the
     * uri alone. If title and uri are both empty, "" is returned without wrapping, so callers can
     * put in their own fallback.
     */
    private String buildTrackLabel(final AudioItem audioItem)
    {
        String label = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;

                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasDate = (date != null) && (date.length() > 0);

                // The parentheses are added only when at least one of the three parts is present,
                // so a title with no extra data is never followed by "()".
                if (hasArtist || hasAlbum || hasDate)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasDate)
                        {
                            // The raw date string is parsed by DateParser and shown in the device
                            // locale as an abbreviated date with no time.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasDate)
                        {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                // title cannot be empty on this branch, so a space always sits between it and the
                // uri.
                label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            }
            else
            {
                final String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    label = audioItem.uri;
                }
            }
        }

        // An empty label is returned unwrapped so that callers can test its length and choose the
        // default title.
        return label.length() == 0 ? label : getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a ringtone, reached once WRITE_SETTINGS is settled. It remembers the
     * request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is not, the request code
     * passed to the system is the type itself (1, 2 or 3), and onRequestPermissionsResult uses
     * that code to pick the ringtone kind. With the permission already granted, the type maps
     * straight to a RingtoneManager constant, and the pending request is cleared.
     */
    private void requestSetRingtone(final int type, final int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user first sees an explanation
            // and is asked for permission only after pressing OK. Negative or cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // pendingRequestType still holds the type here, so the
                                        // request code is the same as on the direct path below.
                                        ActivityCompat.requestPermissions(Podcast9094.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns while the dialog is open. The rest of the work continues from the dialog
                // buttons and then from onRequestPermissionsResult.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        switch (type)
        {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on the granted path. On the other paths the values must live until the
        // permission answer arrives.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis with
     * it. onCreate passes one day normally and 0 while track-info state is being restored, and
     * onRestart passes one day. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent loadIntent = new Intent("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.LOAD", null, this, Podcast9094_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast9094_playlist.json");
        loadIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The end point of every metadata fetch started for dialog 3. It drops the task and pending
     * item first, so a later cancel of the progress dialog has nothing left to cancel. Building
     * the text and showing dialog 2 is posted to the handler instead of running on the caller's
     * thread.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final AudioItemResult info)
    {
        activeInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    String shoutcast = "";

                    // Removing dialog 3 rather than dismissing it means the next showDialog(3)
                    // builds a fresh progress dialog, and that runs onPrepareDialog and a new
                    // fetch.
                    removeDialog(3);

                    // AudioItemResult.emptyMetadata() is compared by identity. It marks the case where
                    // no stream data exists, and then only title and description are shown.
                    if (info != null && info != AudioItemResult.emptyMetadata())
                    {
                        // Lines are joined with the platform's line separator, so the title, a
                        // blank line and the description appear as separate paragraphs.
                        final String LF = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + LF + LF + info.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // The stream section is five lines: online or offline, current with unique
                        // listeners, peak, maximum, and bitrate. Each line is formatted from a
                        // string resource with the result's numbers.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LF;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LF;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + LF;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + LF;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are never filled on this path, so onPrepareDialog
                    // hides those three sections. The scroll offset is reset so a new dialog opens
                    // at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog through onCreateDialog. Every call
                    // then runs onPrepareDialog, which copies the fields above into the views.
                    showDialog(2);
                    Analytics.logEvent("Podcast", "Show Track Info", isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the bound service, the local playlist, and the
     * "REPEAT_MODE" preference in the named shared preferences file, stored as the enum name.
     * commit() writes to storage before returning. The toast appears only when a non-empty message
     * is given, so the options-menu callers, which pass null, change the mode without any message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev31753.app37828.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons, and its switch on `which` tells OK from Cancel. Dismissing
     * the dialog by back or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null uri and for the uri last recorded as bad, so the stream fetch is skipped
     * for those.
     */
    private boolean isNewTrackInfo(final String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * First step of setting a ringtone on a device where this app may not write system settings.
     * After the user agrees, the system write-settings screen for this package opens with request
     * code 50. onActivityResult then checks the permission again and carries on with
     * requestSetRingtone.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev31753.app37828"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Adopts the service's current track and state into the given playlist and hands it to the service.
    private void attachPlaylistToService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Only a playlist the service already holds needs its position merged. With none, the
            // new playlist is simply handed over below.
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.ensureLoaded() is called before any comparison between the two
                // playlists.
                Playlist.ensureLoaded();

                // When the service already holds the activity's current playlist object there is
                // no index to carry across, and only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    // A service busy with a different playlist is left alone, and the method
                    // returns without handing this playlist over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int serviceIndex = servicePlaylist.currentIndex();

                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an equal item and then by uri. For example, if the item moved from
                    // position 4 to 5 in a refreshed feed, the new index is 5.
                    if (serviceIndex == -1 || !AudioItem.isSame(servicePlaylist.itemAt(serviceIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);

                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // When no match was found (-1), the new playlist keeps its own current index.
                    if (newPlaylist.isValid(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new playlist takes the live player state, so later checks such as the
                // context menu's playerState tests match what the service is doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text, so onSaveInstanceState can keep it, and shows it in the title view. The
     * view is looked up once and kept. playTrack and onStop set it back to null, which makes the
     * next call look it up again.
     */
    private void setStatusText(final String statusText)
    {
        this.statusText = statusText;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    /**
     * Starts one track on the bound service. It sets the local index, takes the item from the list
     * adapter, hands the playlist to the service, and sends PLAY with the track index. It does
     * nothing when the adapter, the item or the service is missing. If the cache service has a
     * saved position of 0 or more for the item's uri, that position goes along as SEEK_TO, so a
     * half-heard episode resumes.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Asks the service to keep the cache entries up to date while this track plays.
            audioService.setUpdateCache(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast9094.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                final int position = audioCacheService.getProgress(item.uri);

                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO", position);
                }
            }

            startService(intent);
            // Forgotten so the next setStatusText looks the view up again.
            titleView = null;

            // After onServiceDisconnected, audioService is still set while serviceBound is false,
            // so this binds again with the same intent.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks each condition in turn and shows a toast for the first one that fails: external
     * storage must be mounted, a playlist must exist, the index must be valid, and the stream must
     * not be live. It then hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. The outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValid(trackIndex) ? playlist.itemAt(trackIndex) : null;

                if (item != null)
                {
                    if (item.stream.isLive())
                    {
                        Toast.makeText(Podcast9094.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        // PHONE_TYPE_NONE means the device has no phone radio. A ringtone is
                        // refused there, but notification and alarm sounds are still allowed.
                        final boolean onGsmOrCdma = telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        boolean allowed = true;

                        if (!onGsmOrCdma && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            allowed = false;
                        }

                        if (allowed)
                        {
                            final Intent intent = new Intent(Podcast9094.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Podcast9094.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Podcast9094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast9094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast9094.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three constants.
     */
    private String getRingtoneTypeName(final int type)
    {
        int nameId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Builds "podcast_event" from the activity type.
     */
    private static String getEventKey()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four string-array resources and
     * then save it. A playlist carrying the storage key, manual advance, sequential order, repeat
     * off and the episode class name is first published as the manager's current playlist. The
     * finished playlist comes back through the same static slot when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9094_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast9094/podcast_playlist_37828_31753_9094";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev31753.app37828.Podcast9094_Episode";
        Podcast9094_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9094_track_files);
        expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9094_track_titles);
        expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9094_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9094_track_types);
        expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast9094_playlist.json");
        expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress spinner stays up until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list. The adapter is created once and reused after that,
     * with a new playlist and cache service passed in. The list returns to the row saved as
     * "listIndex" by savePlaybackPosition. If the service is ready, any auto-play waiting in
     * autoPlayTrack or playOnLoad is tried here.
     */
    private void refreshListAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            final EpisodeListAdapter adapter = new EpisodeListAdapter(
                    Podcast9094.this,
                    Podcast9094.this,
                    Podcast9094.this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast9094
            );

            recyclerView.setAdapter(adapter);
        }
        else
        {
            final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                // A null cache service is not passed in, so an adapter that already has one keeps
                // it until cacheConnection disconnects or onStop clears it.
                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only if the service is stopped, or paused on some other playlist. A
            // pause on this playlist, or anything playing, is left untouched. For example, with
            // autoPlayTrack 3 and the service paused on this same list, nothing plays, and the
            // request is still dropped.
            if (autoPlayTrack >= 0)
            {
                final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playOnLoad)
            {
                final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared here once the service is present, whatever happened above.
            playOnLoad = false;
        }
    }

    /**
     * Returns the play order for new playlists. mode is the constant SEQUENTIAL, so the result is
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        final Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;

        if (mode == null)
        {
            return playlist != null ? playlist.playOrder :
                    audioService != null ? audioService.getPlayOrder() :
                            Playlist.PlayOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Runs from onPause and before a refresh. It saves the first fully visible row, with -1 (none)
     * stored as 0, in this activity's private preferences. When there is a playlist it also saves
     * the player state name and current index. refreshListAdapter reads "listIndex" back to
     * restore the scroll.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests whether the service holds this same playlist, by isSameAs. The service may be paused
     * or stopped and this still returns true.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The WRITE_SETTINGS grant can be checked at run time only from API 23 (M). Earlier versions
     * grant it at install, so they return true.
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
     * Expands the refresh item's action view if the menu exists.
     */
    private void showRefreshProgress()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // The refresh action is not available yet; show progress once the menu is created.
            pending = true;
        }

        // true only on the deferred path. onCreateOptionsMenu calls this again once
        // refreshMenuItem is set, which resets the flag to false.
        refreshSpinning = pending;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Publishes this playlist as the manager's current playlist, then asks the manager to write it
     * to the shared JSON file. The result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.action.SAVE", null, this, Podcast9094_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast9094_playlist.json");
        Podcast9094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the tapped row. Negative positions are ignored. The playlist is
     * published to the manager first so the episode screen can find it there.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task instead of stacking
     * another. AdHelper is given the launch as an ActivityStarter.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position >= 0)
        {
            final Intent intent = new Intent(Podcast9094.this, Podcast9094_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast9094_PlaylistManager.setCurrentPlaylist(playlist);

            AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }

    /**
     * Builds the long-press menu. The group id carries the action (4 share, 11 to 19 cache and
     * playback actions) and the item id carries the row position, and onContextItemSelected
     * decodes them the same way. Without a bound cache service only share can appear. Remote
     * downloadable items not yet downloaded get download, stream and transport actions. Every
     * other item gets play, pause, stop, rewind and delete.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValid(position))
        {
            final AudioItem item = playlist.itemAt(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri))
                {
                    if (cacheMenuEnabled)
                    {
                        CacheItem.CacheState state;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. While it is only streaming, "Download" is offered
                        // but "Download and play" is not.
                        final boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;

                        if (canDownload)
                        {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing, so a queued or stopped item can still be streamed.
                    final boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // res is true only for the current track of the playlist the service holds.
                    // Pause, stop and rewind through the service apply only to that track.
                    final boolean that = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    final boolean res = that && playlist.isCurrent(position);

                    if (res && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the service to be playing or paused. Rewind through the service
                    // appears only past position 0. For any other item, rewind is offered when the
                    // cache has saved progress for it.
                    if (res && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    final boolean that = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    final boolean res = that && playlist.isCurrent(position);
                    // This branch reads the playlist's own playerState, which
                    // attachPlaylistToService copies from the service, instead of asking the
                    // service again. Play is offered unless the item is the current track and is
                    // playing.
                    final AudioService.PlayerState playState = playlist.playerState;

                    if (!res || playState != AudioService.PlayerState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (res)
                    {
                        if (playState == AudioService.PlayerState.Playing || playState == AudioService.PlayerState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playState != AudioService.PlayerState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items whose download is in the cache.
                    if (item != null && audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast9094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsThenSet. The result code is ignored, because
     * the user may go back from the settings screen either way, so the permission itself is
     * checked again. When it was granted, the saved request moves on to the storage-permission
     * step. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. Play, pause and stop are sent to the bound service as
     * action intents, and each needs the service to be connected. Previous and next go through the
     * service only when it holds this playlist. Otherwise they move only the local playlist's
     * cursor and redraw the list, and nothing starts playing.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int itemId = view.getId();
            Intent intent;

            if (itemId == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over before PLAY so the track index below refers to
                    // this list. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null, Podcast9094.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast9094");
                }
            }
            else if (itemId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, Podcast9094.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Podcast9094.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    intent = new Intent(audioService.getPrevAction(), null, Podcast9094.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast9094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    intent = new Intent(audioService.getNextAction(), null, Podcast9094.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast9094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle)
            {
                final Playlist.PlayOrder mode = getShuffleMode();

                if (mode == Playlist.PlayOrder.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (itemId == R.id.indicator_repeat)
            {
                // A tap moves on from the playlist's mode: off, one track, all tracks, off.
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:

                        break;
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice. The group id picks the action and the item id is the row
     * position set in onCreateItemContextMenu. Groups this class does not know, and an item id of
     * -1, go to the superclass. Download-and-play, stream and play log a "Play" analytics event at
     * the end. Every handled item returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        final int trackIndex = menuItem.getItemId();
        boolean eventLogged = false;

        if (trackIndex != -1)
        {
            final int groupId = menuItem.getGroupId();
            Intent intent = null;

            switch (groupId)
            {
                // Group 6 shows track details. The chosen item becomes pendingTrack, and
                // showDialog(3) shows the progress dialog. Its onPrepareDialog starts the fetch.
                case 6: // track info

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.itemAt(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.stream.isLive();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Each ringtone kind runs only if its feature flag is set. With settings writable
                // it goes straight to the storage-permission step. Otherwise it first goes through
                // the write-settings screen.
                case 1: // ringtone

                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetRingtone(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }

                    break;

                case 2: // notification sound

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetRingtone(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }

                    break;

                case 3: // alarm sound

                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetRingtone(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }

                    break;

                case 4: // share

                    String share = null;

                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            final String label;
                            final AudioItem item = playlist.itemAt(trackIndex);

                            if (item != null)
                            {
                                label = buildTrackLabel(item);
                                // An item with an empty label, meaning no title and no uri, is
                                // shared as "listening to" plus the default title for colorIndex.
                                share = label.length() == 0 ? getString(R.string.listening_to, DefaultTitles.getTitle(this, colorIndex)) : label;
                            }
                            else
                            {
                                Toast.makeText(Podcast9094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Podcast9094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                            startActivity(intent);
                        }
                    }

                    break;

                case 11: // download and play

                    if (playlist != null)
                    {
                        final AudioItem item = playlist.itemAt(trackIndex);

                        if (item != null && item.isDownloadable() && !item.stream.isLive())
                        {
                            // A new request code gives each download-and-play its own
                            // PendingIntent. With flags 0, a code used again would bring back an
                            // older PendingIntent with the old track's extras.
                            final int requestCode = RequestCodes.next();
                            final PendingIntent pendingIntent = createPlayIntent(this, playlist, trackIndex, item.title, requestCode);

                            // If no PendingIntent comes back, the user gets the "unable to start
                            // audio service" toast and nothing is downloaded.
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with the same uri, autoplay flag and
                                    // PendingIntent starts the service, so the request still goes
                                    // through before binding finishes.
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                eventLogged = true;
                            }
                            else
                            {
                                Toast.makeText(Podcast9094.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 12: // download

                    if (playlist != null)
                    {
                        final AudioItem item = playlist.itemAt(trackIndex);

                        // Live streams and non-downloadable items are skipped without any message.
                        if (item != null && item.isDownloadable() && !item.stream.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 13: // cancel download

                    // Cancelling needs the bound service, and there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem item = playlist.itemAt(trackIndex);

                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;

                // Stream and play share the same path. playTrack uses the saved cache position, if
                // any, to resume.
                case 14: // stream

                    playTrack(trackIndex);
                    eventLogged = true;
                    break;

                case 15: // play

                    playTrack(trackIndex);
                    eventLogged = true;
                    break;

                case 16: // pause

                    // Pause and stop act only on the track the service is playing from this
                    // playlist. Choosing them for any other row does nothing.
                    if (audioService != null && playlist != null)
                    {
                        final boolean that = playlist.isSameAs(audioService.getPlaylist());
                        final boolean res = that && playlist.isCurrent(trackIndex);

                        if (res)
                        {
                            audioService.playerType = 2;
                            audioService.setUpdateCache(true);
                            intent = new Intent(audioService.getPauseAction(), null, Podcast9094.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 17: // stop

                    if (audioService != null && playlist != null)
                    {
                        final boolean that = playlist.isSameAs(audioService.getPlaylist());
                        final boolean res = that && playlist.isCurrent(trackIndex);

                        if (res)
                        {
                            audioService.playerType = 2;
                            audioService.setUpdateCache(true);
                            intent = new Intent(audioService.getStopAction(), null, Podcast9094.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                // On the playing track, rewind seeks the service to 0 and also sets the cached
                // progress to 0, so a later play does not jump back. On any other row only the
                // cached progress is set to 0. The list is redrawn when either happened.
                case 18: // rewind

                    if (audioService != null && playlist != null)
                    {
                        final boolean that = playlist.isSameAs(audioService.getPlaylist());
                        final boolean res = that && playlist.isCurrent(trackIndex);
                        boolean rewound = false;

                        if (res)
                        {
                            audioService.playerType = 2;
                            audioService.setUpdateCache(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            }

                            rewound = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            rewound = true;
                        }

                        if (rewound)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached download, through the bound service when there is one and
                // otherwise with a DELETE intent. The DELETED broadcast then shows a toast if the
                // uri is in this playlist.
                case 19: // delete download

                    if (playlist != null)
                    {
                        final AudioItem item = playlist.itemAt(trackIndex);

                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:

                    return super.onContextItemSelected(menuItem);
            }

            if (eventLogged)
            {
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9094");
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list and restores track-info and refresh state from the bundle. Then it gets a
     * playlist: either it asks the manager to load one, builds one from resources right away, or,
     * if the manager is already busy, waits for its broadcast. Services are bound later in
     * onStart, so any auto-play waits for both the list and the service.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent;
        boolean loadingOrExpanding = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast9094_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1)
        {
            colorIndex = DefaultTitles.getDefaultIndex(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // loadingOrExpanding becomes true when a track-info dialog or fetch is being restored.
            // The playlist load below then passes a max age of 0 instead of one day.
            loadingOrExpanding = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                loadingOrExpanding = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // setStatusText shows the saved status text again as well as storing it.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // Restores the refresh flags so that onCreateOptionsMenu shows the spinner again and
            // keeps the refresh action.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if ((intent = getIntent()) != null)
        {
            // The "fromNotification" extra is read but its value is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // The manager is idle here, so this activity starts the work. An expandable playlist is
        // loaded from the saved JSON. Anything else is built from the four string arrays at once,
        // with manual advance, sequential order and repeat off, and shown straight away.
        if (!Podcast9094_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9094_track_types, R.array.Podcast9094_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !loadingOrExpanding ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast9094/podcast_playlist_37828_31753_9094";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast9094_track_files, R.array.Podcast9094_track_titles, R.array.Podcast9094_track_descriptions, R.array.Podcast9094_track_types);
                resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev31753.app37828.Podcast9094_Episode";
                playlist = resourceBuilder.build();

                refreshListAdapter();
            }
        }
        else
        {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. On a fresh start expandability is worked out here. After recreation it
            // came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9094_track_types, R.array.Podcast9094_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast9094_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is shown, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Dialog 2 is the track-info view. Its layout is inflated once
     * and kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * stops the running fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Nothing is done when no task is running, for example after
                        // showTrackInfoDialog has already cleared the task.
                        if (activeInfoTask != null)
                        {
                            activeInfoTask.cancel(true);
                            activeInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh action is kept only
     * when needRefresh is set. If progress was asked for before the menu existed, it is shown now.
     * The menu then goes to the base class's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                showRefreshProgress();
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
     * Runs when the base class delays loading ads, and loads the banner into the same layout
     * onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running metadata fetch and drops the references. The services were already unbound
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (activeInfoTask != null)
        {
            activeInfoTask.cancel(true);
            activeInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that are not handled, including both shuffle entries and the
     * repeat entries when there is no playlist, go to the superclass. goto_current_track opens the
     * episode screen for the service's current index. When the service does not hold this
     * playlist, or it has no index, a "no current track" toast appears instead, because the inner
     * break skips the toast only on success.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;
        Playlist.RepeatMode mode;

        switch (item.getItemId())
        {
            case R.id.preferences:
                final Intent prefsIntent = new Intent(Podcast9094.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;

            case R.id.goto_current_track:

                if (playlist != null && audioService != null)
                {
                    final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final int playingIndex = playlist.currentIndex();

                    if (playingPlaylist && playingIndex != -1)
                    {
                        final Intent curIntent = new Intent(Podcast9094.this, Podcast9094_Episode.class);
                        curIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        curIntent.putExtra("TRACK_INDEX", playingIndex);

                        Podcast9094_PlaylistManager.setCurrentPlaylist(this.playlist);

                        startActivity(curIntent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Podcast9094.this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.refresh:

                // The scroll position is saved before the rebuild replaces the list, so
                // refreshListAdapter can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast9094");
                Analytics.logEvent("Podcast", "Refresh", null);
                break;

            case R.id.share:

                // Share prefers the service's now-playing text, unless it is empty or the "no
                // track" string, followed by the current item's uri. It falls back to the label of
                // the playlist's current item, and last to "listening to" plus the default title.
                String shareTrack = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    final String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        shareTrack = getString(R.string.listening_to, currentTitle);
                    }

                    final AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null)
                    {
                        if (shareTrack.length() > 0)
                        {
                            shareTrack += " ";
                        }

                        shareTrack += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    final AudioItem currentItem = playlist.currentItem();
                    shareTrack = buildTrackLabel(currentItem);
                }

                shareTrack = shareTrack.length() == 0 ? getString(R.string.listening_to, DefaultTitles.getTitle(this, colorIndex)) : shareTrack;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:

                handled = false;
                break;

            // The repeat entries set the mode silently, with a null message so no toast appears.
            // They are handled only when a playlist exists.
            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }

                break;

            default:

                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll and playlist position each time the screen leaves the foreground. It also
     * clears retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown. The title falls back to the
     * "no title" string. For the artist, album, year, stream and description sections, the
     * heading, divider and text are all shown when the field is non-empty and all hidden
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View dividerView;
        ScrollView scrollView;
        View headerView;

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    if ((textView = (TextView)trackInfoView.findViewById(R.id.title_text)) != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted to the ScrollView so it runs after layout.
                            // Earlier, the content height is not known and scrollTo could be
                            // limited to 0.
                            if ((scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview)) != null)
                            {
                                final ScrollView scrollView2 = scrollView;
                                scrollView2.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Dialog 3 is the progress dialog. Preparing it starts the metadata fetch for
            // pendingTrack. Live streams use StreamInfoTask. Bundled assets are opened from the
            // playlist folder, and other files use FileInfoTask. Each task ends in
            // showTrackInfoDialog.
            case 3:
                final AudioItem info = pendingTrack;

                if (info != null)
                {
                    final boolean isLive = info.stream.isLive();

                    if (isLive)
                    {
                        // A live stream is fetched over the network unless its uri is the one last
                        // recorded as bad. In that case the result is empty metadata at once, and
                        // only the title and description are shown.
                        if (isNewTrackInfo(info.uri))
                        {
                            pendingTrack = info;

                            final PodcastTrackListener listener = new PodcastTrackListener(this, info);
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            activeInfoTask = task;
                            task.execute(new String[]{ info.uri });
                        }
                        else
                        {
                            showTrackInfoDialog(info, AudioItemResult.emptyMetadata());
                        }
                    }
                    else
                    {
                        pendingTrack = info;
                        final MetadataReadyCallback callback = new MetadataReadyCallback(this, info);

                        // A bundled asset is opened from the app's assets before the task starts.
                        // A folder of "audio" and a uri of "ep1.mp3" give the path
                        // "audio/ep1.mp3". A null or empty folder leaves the uri as it is.
                        if (info.isAsset())
                        {
                            final AssetInfoLoader loader = new AssetInfoLoader(callback);
                            activeInfoTask = loader;

                            try
                            {
                                String path = info.uri;
                                final String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                loader.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                activeInfoTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoErrorTask(this, info));
                                }
                            }
                        }
                        else
                        {
                            final FileInfoTask task = new FileInfoTask(callback);
                            activeInfoTask = task;
                            task.execute(new String[]{ info.uri });
                        }
                    }
                }
                else
                {
                    // Showing dialog 3 with no pending item, for example when it is restored with
                    // nothing to fetch, posts a toast task and logs an error event.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoToastTask(this));
                    }

                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }

                break;

            default:

                break;
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index. supportInvalidateOptionsMenu, after a service connection or a playlist load, runs
     * this check again.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem;

        if ((menuItem = menu.findItem(R.id.goto_current_track)) != null)
        {
            boolean enabled = false;

            if (playlist != null && audioService != null)
            {
                final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                final int playingIndex = playlist.currentIndex();
                enabled = playingPlaylist && playingIndex != -1;
            }

            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetRingtone and stand for ringtone, notification and
     * alarm. If granted, the remembered track is set. A denial gets no message. The pending
     * request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back from being stopped, an expandable playlist is refreshed from what the
     * manager last recorded. After an expansion the playlist is expanded again. After a save it is
     * loaded from the file if it is no older than one day. Any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();
            final PlaylistStatus status = Podcast9094_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records that a non-configuration instance is being kept. Only the superclass's value is
     * returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Saves the keys that onCreate reads back. pendingTrack is saved only while a fetch is
     * running. The track-info scroll is read from the live view only while the dialog is showing.
     * Otherwise the stored value is the last known offset.
     */
    @Override
    public void onSaveInstanceState(final Bundle instanceState)
    {
        super.onSaveInstanceState(instanceState);

        if (pendingTrack != null)
        {
            instanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        instanceState.putBoolean("NeedRefreshAction", needRefresh);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. Each step is guarded by its flag or by a null field, so a second onStart does not
     * bind or register twice. onStop undoes every step and clears the flags and fields again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                // bindService with BIND_AUTO_CREATE creates the audio service if needed. It does
                // not start it, so this binding lasts only until onStop unbinds.
                Intent intent = new Intent("com.mivorio.dev31753.app37828.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound)
        {
            if (!cacheStarted)
            {
                cacheStarted = true;
                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds. BIND_IMPORTANT raises its priority while bound.
                final Intent intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else
        {
            // This branch runs when the cache service is still bound. It switches back to the
            // shared cache file and merges this podcast's file, as cacheConnection does on a fresh
            // connection.
            if (audioCacheService != null)
            {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCache("Podcast9094_cache.dat");
            }
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent inside this app through the
        // same manager reach them.
        if (cacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding. The
     * sync task is cancelled, both services are unbound, and all receivers are unregistered. The
     * adapter is cut off from the cache service, and cached views and the spinner are cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast9094_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service went away, is released as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheService(null);
        }

        // Asks for the cache to be saved while audioCacheService still holds the bound instance.
        // The field is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch color, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int colorInt, final int source)
    {
        if (colorInt != -1)
        {
            toolbarColor = colorInt;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base class calls this override to set the layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the audio service from the binder's serviceRef. If the service already holds a
     * non-empty list that isSameAs this one, the activity adopts the service's instance, so both
     * point at one object and index or state changes show on both sides. Otherwise this playlist
     * is handed to the service. With no playlist yet, auto-play waits for refreshListAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                final Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                }

                // Cache states are synced again now that the current track is known; an older
                // sync is cancelled, as onStop cancels only the last one.
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute(new Void[0]);
                }

                // As in bindRecycler, auto-play interrupts nothing.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    playOnLoad = false;
                }
            }

            // The menu is rebuilt so that "go to current track" reflects the new service.
            supportInvalidateOptionsMenu();
        }

        // Only serviceBound is cleared. audioService keeps the old reference and serviceBinding
        // stays true.
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Updates the list from the audio service's broadcasts, but only while the service holds this
     * playlist. A state change redraws the rows. A position change moves the seek bar and time
     * label, when a seek bar is attached. An error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent receivedIntent)
        {
            final String action = receivedIntent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED".equals(action))
            {
                receivedIntent.getStringExtra("com.mivorio.dev31753.app37828.extra.STATE");
                receivedIntent.getIntExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = receivedIntent.getIntExtra("com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev31753.app37828.broadcast.ERROR".equals(action))
            {
                final String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * On connection the cache service switches to the shared "audio_cache.dat" file and merges
     * this podcast's own cache file into it. If the service is playing this playlist it is told to
     * update cache entries. The service is then attached to the adapter, and a new sync reconciles
     * every entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Podcast9094_cache.dat");

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setUpdateCache(true);
            }

            final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        // cacheStarted stays true, so onStop still calls unbindService on this connection.
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
            final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Reacts to the cache service's broadcasts. A status change redraws the list. DELETED shows a
     * toast when the uri belongs to this playlist. LOADED for either cache file starts a new sync
     * and redraws. ERROR shows its message when it is not empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent receivedIntent)
        {
            final String action = receivedIntent.getAction();

            if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String uri = receivedIntent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = receivedIntent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast9094.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename;

                if ((filename = receivedIntent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME")) != null)
                {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast9094_cache.dat"))
                    {
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();

                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute(new Void[0]);
                        }

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR".equals(action))
            {
                final String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast9094.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered from onStart to onStop for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent receivedIntent)
        {
            final String action = receivedIntent.getAction();

            if ("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles each cache entry in the playlist with the files on disk and, when the audio
     * service is bound, with what it is playing. doInBackground runs off the main thread and
     * returns a Boolean telling whether anything changed. onPostExecute, on the main thread,
     * redraws the list only if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean isPlayingPlaylist = false;
            boolean isCurrentTrack;
            AudioItem item;
            String uri;
            CacheItem.CacheState state;
            boolean cacheModified = false;
            boolean localExists;
            final boolean keepDownloaded;
            final boolean cancelQueued;
            // The services are read once, as onStop clears their fields on the main thread.
            final AudioCacheService audioCacheService = Podcast9094.this.audioCacheService;
            final AudioService audioService = Podcast9094.this.audioService;

            if (playlist != null && audioCacheService != null)
            {
                // When file checking is on, an entry counts as present only if its file exists.
                // When auto-download is on, queued entries are sent to download during this pass.
                keepDownloaded = CachePrefs.isFileCheckEnabled();
                cancelQueued = CachePrefs.isAutoDownload();

                if (audioService != null)
                {
                    isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // isCancelled() is checked on every pass, so cancelling stops the loop before
                    // the next item.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        if ((item = playlist.itemAt(i)) != null)
                        {
                            uri = item.uri;
                            // When the service holds another playlist, currentItem is
                            // AudioItem.empty(), and the per-item checks use that placeholder.
                            isCurrentTrack = item.matches(currentItem);

                            if (audioCacheService.hasEntry(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // A local entry stays available if file checking is off or its
                                // file still exists. Otherwise it is marked unavailable rather
                                // than removed.
                                if (cacheItem.available)
                                {
                                    localExists = !keepDownloaded || audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!localExists)
                                    {
                                        audioCacheService.setAvailable(uri, false);
                                        cacheModified = true;
                                    }
                                }
                                else
                                {
                                    // An unavailable entry marked DOWNLOADED becomes available
                                    // again only if file checking is on and the file exists.
                                    // Otherwise its state is set to NONE. For example, with
                                    // checking off, localExists is false and the entry becomes
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        localExists = keepDownloaded && audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (localExists)
                                        {
                                            audioCacheService.setAvailable(uri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        cacheModified = true;
                                    }
                                }

                                state = cacheItem.state;

                                // With auto-download on, a queued entry that is downloadable and
                                // not live is sent to download.
                                if (cancelQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.stream.isLive())
                                    {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrentTrack))
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming(), and PAUSED while paused.
                            // Other service states leave the entry unchanged here.
                            if (isPlayingPlaylist && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    audioCacheService.setState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheModified = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the file-availability pass runs. `continue` skips
                    // marking a change for entries that were left alone.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        if ((item = playlist.itemAt(i)) != null)
                        {
                            uri = item.uri;

                            if (audioCacheService.hasEntry(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.available)
                                {
                                    localExists = !keepDownloaded || audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!localExists)
                                    {
                                        audioCacheService.setAvailable(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    localExists = keepDownloaded && audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (localExists)
                                    {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                cacheModified = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask returns Object. onPostExecute casts it
            // back to Boolean.
            return new Boolean(cacheModified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean cacheModified = (Boolean)result;

            if (!isCancelled())
            {
                if (cacheModified && recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. Nothing happens while
     * the label has not been looked up.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, with -1 showing as "0:00".
     * While the service is playing it posts itself on the seek bar again for one second later, so
     * the loop stops after the first run in which playback is not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);

                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
                else
                {
                    seekBar.setProgress(position);

                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Takes the playlist from the manager's broadcasts. LOADED and EXPANDED both replace the
     * playlist, set repeat off and the play order, merge the service position, and refresh the
     * list. LOADED also saves the playlist again. EXPANDED and ERROR_EXPANDING hide the spinner.
     * NOT_LOADED starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean isActive = false;

            if ("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isActive is worked out before the field is replaced, so it compares the
                // service's list with the old playlist. If the service had no list, or held the
                // old one, the new one is handed to it below.
                isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playOrder = getShuffleMode();
                final Playlist _pl = Podcast9094_PlaylistManager.getCurrentPlaylist();

                if (_pl != null)
                {
                    playlist = _pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // attachPlaylistToService may return early without handing the playlist over.
                    // The isActive branch below hands it over anyway in the cases isActive covers.
                    attachPlaylistToService(playlist);

                    refreshListAdapter();
                    savePlaylist();

                    if (isActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playOrder = getShuffleMode();
                final Playlist _pl = Podcast9094_PlaylistManager.getCurrentPlaylist();

                if (_pl != null)
                {
                    playlist = _pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    attachPlaylistToService(playlist);

                    refreshListAdapter();

                    if (isActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev31753.app37828.Podcast9094.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other string. Only expand errors change
                // the screen, by hiding the spinner.
                final String tag = intent.getStringExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");

                if (tag != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(tag);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
