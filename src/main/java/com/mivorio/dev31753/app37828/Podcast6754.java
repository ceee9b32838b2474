/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist is built at once from resource
 * arrays, or, when those arrays call for expansion, loaded or expanded by
 * Podcast6754_PlaylistManager, which returns the result through a static slot and a local
 * broadcast. onStart binds both services and registers four local receivers, and onStop undoes
 * each of those steps, so the two must stay paired. Context-menu choices for each episode become
 * service intents or cache calls. CacheStateTask reconciles cache entries with files on disk and
 * the player's state in the background.
 */
package com.mivorio.dev31753.app37828;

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

/**
 * Acts as its own click, item-click and context-menu listener; updateAdapter passes this activity
 * to EpisodeListAdapter in all three roles.
 */
public class Podcast6754 extends MivorioActivity
    implements View.OnClickListener,
    EpisodeListAdapter.ItemClickListener,
    EpisodeListAdapter.ContextMenuListener {

  /**
   * Static switch that gates the Download and Download-and-play entries in the item context menu;
   * nothing in this class assigns it.
   */
  private static boolean downloadsEnabled = true;

  /**
   * Shared by all instances and read only by isParentReachable.
   */
  private static MivorioActivity.ParentChecker menuHelper = new MivorioActivity.ParentChecker();

  /**
   * Taken from the binder in audioConnection and nulled in onDestroy; almost every use checks it
   * for null, since taps and broadcasts can arrive before the bind completes.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set by cacheConnection when the bind completes. Together with cacheBindPending it keeps
   * onStart from binding twice and tells onStop whether unbindService must be called.
   */
  private boolean cacheBound;

  /**
   * Raised in onStart before bindService, so a second onStart before the connection arrives does
   * not issue another bind; it is cleared only in onStop.
   */
  private boolean cacheBindPending;

  /**
   * Null until cacheConnection connects, and again after a disconnect or onStop; while it is null,
   * CacheStateTask does nothing and the item context menu offers only Share.
   */
  private AudioCacheService audioCacheService;

  private AudioCacheServiceReceiver cacheReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Holds only the latest CacheStateTask; startCacheStateTask cancels the previous task before
   * replacing it, and onStop cancels and drops it.
   */
  private CacheStateTask cacheTask;

  /**
   * Inflated by onCreateDialog for dialog 2, then reused by onPrepareDialog and
   * onSaveInstanceState to reach the dialog's text and scroll views.
   */
  private View trackInfoView;

  /**
   * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, restored in
   * onCreate, reset to 0 for each new dialog and reapplied after the description text is set.
   */
  int trackInfoScrollY;

  /**
   * The six trackInfo strings are filled by setTrackInfo and saved and restored through the
   * instance bundle. onPrepareDialog reads them and hides any section whose string is null or
   * empty.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose track info is being fetched, saved under "GettingTrackInfo". Its presence on
   * restore counts as restoring track info, which makes onCreate load the playlist with a maximum
   * age of 0 instead of a day.
   */
  AudioItem pendingItem;

  /**
   * The running info fetch for dialog 3; cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo when a result is delivered.
   */
  TrackInfoTask currentTask;

  /**
   * hasNewHtml returns false for a uri equal to this value, so a live stream with that uri skips
   * the stream-info fetch; volatile makes a write from any thread visible to the main thread that
   * reads it.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays call for expansion by the playlist manager. Then onStop writes
   * the playlist file, onRestart reloads or re-expands it, and the refresh action stays in the
   * menu.
   */
  private boolean playlistExpandable;

  /**
   * Request to play track 0 once the service and a playlist are both present. onCreate sets it
   * false, and whichever of audioConnection or updateAdapter consumes it clears it, so a rebind
   * does not replay it.
   */
  private boolean startPending;

  private boolean retainingConfig;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * The refresh action, held only when needRefreshAction kept it in the menu; while it is null the
   * refresh animation methods fall back to the refreshSpinning flag.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a spin requested before the refresh item existed, so onCreateOptionsMenu can start
   * it once the item is found; it is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;

  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays. It is set whenever the playlist
   * is expandable and carried across recreation in the bundle.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog should be up. onPrepareDialog fills the views only when it is
   * set, and OK or cancel on the dialog clears it.
   */
  boolean showingTrackInfo;

  /**
   * The list shown on screen. audioConnection may swap it for the service's own instance so both
   * sides share one object, and PlaylistManagerReceiver replaces it with each loaded or expanded
   * list.
   */
  private Playlist playlist;

  private CacheSnapshot cacheSnapshot;

  private SeekBar seekBar;

  private TextView currentTimeView;

  /**
   * Looked up lazily by setStatusText; playTrackAt and onStop clear it, so the next use finds it
   * again in the current layout.
   */
  private TextView titleView;

  private int toolbarColor;

  /**
   * Last status or error text shown in the title view; saved as "StatusText" and reapplied in
   * onCreate.
   */
  private String statusText;

  /**
   * Index handed to DefaultTitles.getTitle for the fallback share text; -1 until onCreate fills it
   * from DefaultTitles.getDefaultIndex.
   */
  int appNameId = -1;

  /**
   * Pending ringtone request kept across the write-settings screen and the permission dialog: 1
   * for ringtone, 2 for notification, 3 for alarm, or -1 for none. Both fields go back to -1 when
   * a request completes or is declined.
   */
  private int permissionRequestType = -1;

  /**
   * Playlist index of the item the pending request applies to, or -1 for none.
   */
  private int permissionItemId = -1;

  /**
   * Refreshed in each onStart from PodcastPreferences.getDefaultPlayMode.
   */
  private PlayerType audioPlayerType = PlayerType.STREAM;

  /**
   * Created on first use by setRepeatMode and reused after that, so quick repeated taps change one
   * toast's text instead of stacking new toasts.
   */
  private Toast toast = null;

  private int lastSeekPosition = -536870913;

  private int lastDuration = -536870913;

  /**
   * Set when audioConnection connects and cleared on disconnect or in onStop; playTrackAt binds
   * again only while it is false.
   */
  private boolean serviceBound = false;

  /**
   * Marks a bind request in flight. onStart does not bind again before the connection arrives, and
   * onStop still unbinds a bind that never completed.
   */
  private boolean serviceStarting = false;

  /**
   * The three ringtone-type flags start false, so context-menu groups 1 to 3 fall through without
   * acting.
   */
  private boolean ringtoneMenuEnabled = false;

  private boolean notificationMenuEnabled = false;

  private boolean alarmMenuEnabled = false;

  /**
   * Adds the Share entry to each item's context menu and lets group 4 build a share intent.
   */
  private boolean shareEnabled = true;

  /**
   * Keeps the toolbar Share action and shows it as an action button; when false,
   * onCreateOptionsMenu removes it.
   */
  private boolean shareMenuEnabled = true;

  /**
   * Flipped on each blinkTask run; the next run shows the time view when it is true and hides the
   * view when it is false.
   */
  private boolean blinkVisible = false;

  /**
   * Created when the activity is constructed, so it posts to the main thread's looper; dialog
   * changes and toasts are deferred through it.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It takes precedence over
   * startPending and is cleared after its first use by audioConnection or updateAdapter.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService bind; on connect it reconciles this screen's playlist with the one
   * the service already holds before any auto-play runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is a ServiceBinder holding a reference to the service; this cast only works
      // because the service runs in this process.
      Podcast6754.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Podcast6754.this.serviceBound = true;
      isLoggingEnabled();
      // Nothing is reconciled until onCreate or a playlist broadcast has set a playlist.
      if (Podcast6754.this.playlist != null && Podcast6754.this.audioService != null) {
        Playlist servicePlaylist = Podcast6754.this.audioService.getPlaylist();
        // A non-empty service playlist that matches ours replaces ours, so the list shows the
        // service's live index and state. A non-empty one for another show is left playing
        // untouched. An empty or missing one receives ours.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Podcast6754.this.playlist.matches(servicePlaylist)) {
            Podcast6754.this.playlist = servicePlaylist;
            // playerType 2 is the value this screen writes whenever it hands the service a
            // playlist, and the value it sends in the PLAYER_TYPE extra.
            Podcast6754.this.audioService.playerType = 2;
            Podcast6754.this.audioService.setUpdateCache(isCacheEnabled());
            isCacheEnabled();
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast6754.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Podcast6754.this.audioService.setPlaylist(Podcast6754.this.playlist);
          Podcast6754.this.audioService.playerType = 2;
          Podcast6754.this.audioService.setUpdateCache(isCacheEnabled());
        }
        isCacheEnabled();
        // Started only after the playlist is settled, so the reconciliation reads the final list
        // and the now-bound service.
        startCacheStateTask();
        // A track index passed in the launch intent wins over a plain start request; both flags
        // are cleared so a later rebind does not replay them. As in bindRecycler, it interrupts
        // nothing.
        boolean idle = Podcast6754.this.audioService.isStopped() || Podcast6754.this.audioService.isPaused()
            && !Podcast6754.this.playlist.matches(Podcast6754.this.audioService.getPlaylist());
        if (Podcast6754.this.autoPlayTrack >= 0) {
          if (idle) {
            playTrackAt(Podcast6754.this.autoPlayTrack);
          }
          Podcast6754.this.autoPlayTrack = -1;
          Podcast6754.this.startPending = false;
        } else if (Podcast6754.this.startPending) {
          if (idle) {
            playTrackAt(0);
          }
          Podcast6754.this.startPending = false;
        }
      }
      // Makes onPrepareOptionsMenu decide again whether the go-to-current-track item is visible,
      // now that the service can be queried.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the service reference stays until onDestroy.
      Podcast6754.this.serviceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService bind and hands the service to the list adapter and to the cache
   * task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Podcast6754.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Podcast6754.this.cacheBound = true;
      // Switches the service to the shared cache file and then calls mergeCache with this screen's
      // file; onStart repeats the same pair when the bind already exists.
      Podcast6754.this.audioCacheService.switchCache("audio_cache.dat");
      Podcast6754.this.audioCacheService.mergeCache("Podcast6754_cache.dat");
      isCacheEnabled();
      // setUpdateCache is turned on here only when the service is already on this playlist;
      // playTrackAt and the context actions turn it on themselves when they start playback.
      if (Podcast6754.this.audioService != null && Podcast6754.this.playlist != null
          && Podcast6754.this.playlist.matches(Podcast6754.this.audioService.getPlaylist())) {
        Podcast6754.this.audioService.setUpdateCache(true);
      }
      EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast6754.this.recyclerView.getAdapter();
      if (adapter != null) {
        // The adapter gets the service here and loses it again on disconnect and in onStop.
        adapter.setCacheService(Podcast6754.this.audioCacheService);
      }
      // An earlier task may have run while no cache service was bound and so done nothing; the
      // reconciliation runs again now.
      startCacheStateTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Podcast6754.this.cacheBound = false;
      // The service is dropped because it is gone.
      Podcast6754.this.audioCacheService = null;
      isCacheEnabled();
      EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast6754.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(null);
      }
    }
  };

  /**
   * Each run flips currentTimeView between shown and hidden; runs do nothing until
   * setCurrentTimeText has looked the view up.
   */
  private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
    @Override
    public final void run() {
      if (Podcast6754.this.currentTimeView != null) {
        Podcast6754.this.currentTimeView.setVisibility(Podcast6754.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Podcast6754.this.blinkVisible = !Podcast6754.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and the time text. It reposts itself every 1000
   * ms only while the service is playing, so the loop ends by itself on pause or stop.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Podcast6754.this.audioService != null) {
        if (Podcast6754.this.seekBar != null) {
          int position = Podcast6754.this.audioService.getPosition();
          // A position of -1 sets the text to "0:00" instead of formatting it.
          if (position != -1) {
            Podcast6754.this.seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          } else {
            Podcast6754.this.seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (Podcast6754.this.audioService.isPlaying()) {
            Podcast6754.this.seekBar.postDelayed(Podcast6754.this.seekUpdater, 1000L);
          }
          return;
        }
        isLoggingEnabled();
      }
    }
  };

  /**
   * Builds the PendingIntent passed to the cache service as the autoplay action for
   * download-and-play. It starts AudioService with the PLAY action on trackIndex and carries a
   * nested PendingIntent that loads the saved playlist file through the playlist manager.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    Intent intent = new Intent("com.mivorio.dev31753.app37828.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast6754_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE", title);
    }
    Intent loadIntent = Podcast6754_PlaylistManager.createLoadIntent(context, "Podcast6754_playlist.json");
    // The inner PendingIntent takes a fresh request code, so it is not matched to an earlier one
    // built from an equal intent, whose old extras would be reused. The outer one uses the
    // caller's code for the same reason.
    intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds the share text "Listening to ...". With a title and extra fields the result looks like
   * "Title (Artist, Album, 3 Mar) url"; with no title only the url is used; with neither the
   * result is empty.
   */
  private String describeItem(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String date = audioItem.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        // With no artist, album or date, the title stands alone before the uri, as in "Title uri".
        if (hasArtist || hasAlbum || hasDate) {
          String text = title + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasDate) {
              Date parsed = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          } else if (!hasAlbum) {
            // Date only: no comma goes before the date, giving "Title (3 Mar)".
            if (hasDate) {
              Date parsed = DateParser.parse(date);
              text = text + DateUtils.formatDateTime(this, parsed.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          } else {
            // Album without artist gives "Title (Album, 3 Mar)", or "Title (Album)" when there is
            // no date.
            text = text + album;
            if (hasDate) {
              Date parsed = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          }
          title = text + ")";
        }
        // title is non-empty on this path, so a space always separates it from the uri.
        description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          description = audioItem.uri;
        }
      }
    }
    // An empty result is returned as is, so callers can substitute the app's own title.
    return description.length() == 0 ? description : getString(R.string.listening_to, description);
  }

  /**
   * Second step of setting a ringtone, after write-settings access. It stores the request so an
   * asynchronous answer can finish it, then explains and asks, asks directly, or sets the sound at
   * once when storage access is already granted.
   */
  private void ensureStoragePermissionAndSet(int requestType, int itemIndex) {
    this.permissionRequestType = requestType;
    this.permissionItemId = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // Rationale case: OK requests the permission with the request type as the request code;
        // Cancel, back or an outside tap drops the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast6754.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        Podcast6754.this.permissionRequestType);
                    return;
                  default:
                    Podcast6754.this.permissionRequestType = -1;
                    Podcast6754.this.permissionItemId = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                Podcast6754.this.permissionRequestType = -1;
                Podcast6754.this.permissionItemId = -1;
              }
            });
        return;
      }
      // The request type doubles as the request code, which onRequestPermissionsResult maps back
      // to a ringtone type.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      return;
    }
    // Maps request types to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the only values
    // getRingtoneTypeName accepts.
    switch (requestType) {
      case 1:
        setAsRingtone(itemIndex, 1);
        break;
      case 2:
        setAsRingtone(itemIndex, 2);
        break;
      case 3:
        setAsRingtone(itemIndex, 4);
        break;
      default:
        break;
    }
    this.permissionRequestType = -1;
    this.permissionItemId = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist file with the given maximum age. The
   * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
   * which triggers an expansion.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.action.LOAD", null, this,
        Podcast6754_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast6754_playlist.json");
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Delivers a fetched result. The task and the pending item are dropped at once, and the dialog
   * swap is posted to the handler so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem audioItem, final AudioItemResult audioItemResult) {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The order matters: the progress dialog goes first, and the fields and flag are set
          // before showDialog(2), because onPrepareDialog fills the views only when
          // showingTrackInfo is true.
          Podcast6754.this.removeDialog(3);
          Podcast6754.this.setTrackInfo(audioItem, audioItemResult);
          Podcast6754.this.trackInfoScrollY = 0;
          Podcast6754.this.showingTrackInfo = true;
          Podcast6754.this.showDialog(2);
          Analytics.logEvent("Podcast", "Show Track Info",
              Podcast6754.this.hasNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. It
   * shows a toast only when given a message: the repeat button passes one, the options menu passes
   * null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev31753.app37828.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously and returns whether the write succeeded; the result is not
        // checked.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  // Fills the track info fields from the item and any stream metadata.
  private void setTrackInfo(AudioItem audioItem, AudioItemResult audioItemResult) {
    String shoutcast;
    // Compared with != against what emptyMetadata() returns, which onPrepareDialog passes for a
    // live stream it does not fetch.
    if (audioItemResult != null && audioItemResult != AudioItemResult.emptyMetadata()) {
      String separator = System.getProperty("line.separator");
      // A non-empty description follows the title after one blank line.
      this.trackInfoTitle = audioItemResult.getDescription().length() > 0
          ? audioItem.title + separator + separator + audioItemResult.getDescription() : audioItem.title;
      // Builds five lines: online or offline status, current and unique listeners, peak listeners,
      // maximum listeners, and bitrate.
      shoutcast = getString(audioItemResult.online != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + separator
          + getString(R.string.metadata_current_listeners,
          Integer.valueOf(audioItemResult.currentListeners), Integer.valueOf(audioItemResult.uniqueListeners))
          + separator
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(audioItemResult.peakListeners))
          + separator
          + getString(R.string.metadata_max_listeners, Integer.valueOf(audioItemResult.maxListeners))
          + separator
          + getString(R.string.metadata_bitrate, Integer.valueOf(audioItemResult.bitrate));
    } else {
      this.trackInfoTitle = audioItem.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are always blanked here, so onPrepareDialog hides those three
    // sections.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * One listener serves both buttons and tells them apart by which; back or an outside tap reaches
   * the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  // Build-time switch, always off.
  private static boolean isLoggingEnabled() {
    return false;
  }

  /**
   * False when no cache service is bound or the name is null or empty; otherwise the service maps
   * the name to a path, which is checked on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null uri except the one recorded in lastBadHtml.
   */
  private boolean hasNewHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  private static String formatTime(int millis) {
    return TimeFormatter.format(millis);
  }

  /**
   * First step of setting a ringtone when the app may not write system settings. After the user
   * agrees, the system write-settings screen for this package opens with request code 50, and
   * onActivityResult continues with the storage step.
   */
  private void requestWriteSettingsPermission(int requestType, int itemIndex) {
    this.permissionRequestType = requestType;
    this.permissionItemId = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev31753.app37828"));
                Podcast6754.this.startActivityForResult(intent, 50);
                return;
              }
              default:
                Podcast6754.this.permissionRequestType = -1;
                Podcast6754.this.permissionItemId = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Podcast6754.this.permissionRequestType = -1;
            Podcast6754.this.permissionItemId = -1;
          }
        });
  }

  /**
   * Before a loaded list replaces the service's list, carries the service's current track and
   * player state onto it; a service holding another show's list is left alone.
   */
  private void syncWithService(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Static preparation of the playlist class; it runs before any comparison below.
        Playlist.ensureLoaded();
        if (!servicePlaylist.isSameInstance(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is used as is only when the item at that index is its current
          // item. Otherwise the current item is looked up in the new list, first as an item and
          // then by uri, and the index is -1 when there is no current item.
          int index = servicePlaylist.currentIndex();
          if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is out of range for the new list, such as -1, leaves the new list's
          // current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Player state is copied whenever the service has a list, including when it is the same
        // instance.
        newPlaylist.playerState = this.audioService.getPlayerState();
      }
      // The new list goes to the service even when the service had none.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  private void setStatusText(String text) {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  // Build-time switch, always off.
  private static boolean isNowPlayingTextEnabled() {
    return false;
  }

  /**
   * Starts one track. The playlist's index is set first; then, if the adapter has an item at that
   * index and the service is bound, the playlist goes to the service and a play intent starts it.
   */
  private void playTrackAt(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
    AudioItem audioItem = episodeListAdapter != null ? episodeListAdapter.getItem(index) : null;
    if (audioItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setUpdateCache(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", index);
      if (this.audioCacheService != null) {
        // Only a stored progress of 0 or more is sent as SEEK_TO, so playback resumes from the
        // saved position.
        int progress = this.audioCacheService.getProgress(audioItem.uri);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      this.titleView = null;
      // audioService can outlive a disconnect, so the bind is renewed whenever serviceBound is
      // false.
      if (!this.serviceBound) {
        this.serviceStarting = true;
        bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and a
   * phone radio for type 1. Each failure shows its own toast, and a null TelephonyManager counts
   * as having a phone.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem audioItem;
        if (this.playlist.isValidIndex(index)) {
          audioItem = this.playlist.get(index);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.stream.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
          boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          if (!hasPhone && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work itself is done by SetRingtoneService, which reports back through broadcasts
          // that SetRingtoneReceiver listens for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  // Build-time switch, always on.
  private static boolean isCacheEnabled() {
    return true;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Accepts only the ringtone types 1, 2 and 4 produced by the permission paths; any other value
   * throws.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 4:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  // Build-time switch, always off.
  private static boolean isPlaylistLoggingEnabled() {
    return false;
  }

  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to build the playlist from the resource arrays and save it
   * afterwards. A playlist with this screen's storage key and settings, but without the arrays, is
   * placed in the manager's static slot first. The result returns as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast6754_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = "Podcast6754/podcast_playlist_37828_31753_6754";
    builder.advanceMode = Playlist.AdvanceMode.MANUAL;
    builder.playOrder = getPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev31753.app37828.Podcast6754_Episode";
    Podcast6754_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6754_track_files);
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6754_track_titles);
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6754_track_descriptions);
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6754_track_types);
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast6754_playlist.json");
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
    // ERROR_EXPANDING.
    startRefreshAnimation();
  }

  /**
   * Installs or refreshes the adapter for the current playlist and restores the saved scroll
   * position. It then runs a pending auto-play if the service is already bound; audioConnection
   * runs the same check in case the service arrives later.
   */
  private void updateAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService,
          R.layout.podcast_list_row_podcast6754));
    } else {
      EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null) {
          adapter.setCacheService(this.audioCacheService);
        }
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Position written by savePreferences, or 0 when nothing has been saved yet.
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (this.playlist != null && this.audioService != null) {
      // A pending auto-play track plays only when the service is stopped, or is paused on
      // another playlist, so a track already playing here is not restarted.
      if (this.autoPlayTrack >= 0) {
        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.startPending) {
          return;
        }
        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
          playTrackAt(0);
        }
      }
      this.startPending = false;
    }
  }

  /**
   * playOrder is assigned before the null check, so the result is SEQUENTIAL.
   */
  private Playlist.PlayOrder getPlaylistOrder() {
    Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
    if (playOrder == null) {
      if (this.playlist != null) {
        return this.playlist.playOrder;
      }
      if (this.audioService != null) {
        return this.audioService.getPlayOrder();
      }
      playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Stores the first fully visible row, writing 0 when the layout manager reports -1, plus the
   * playlist's player state and current index. onPause and the refresh action call it.
   */
  private void savePreferences() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * True when the service's playlist matches this screen's; prev, next and AudioServiceReceiver
   * depend on it.
   */
  private boolean isPlayingOurPlaylist() {
    return this.audioService != null && this.playlist != null
        && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so access is treated as given.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * If the menu is not built yet, only the flag is set, and onCreateOptionsMenu starts the spin
   * later.
   */
  private void startRefreshAnimation() {
    boolean spinPending;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      spinPending = false;
    } else {
      spinPending = true;
    }
    this.refreshSpinning = spinPending;
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshSpinning = false;
  }

  /**
   * A new task is started each time, and an older one still running is cancelled, as onStop
   * cancels only the one the reference holds.
   */
  private void startCacheStateTask() {
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
    }
    this.cacheTask = new CacheStateTask();
    if (this.cacheTask != null) {
      this.cacheTask.execute(new Void[0]);
    }
  }

  /**
   * Hands the current playlist to the manager through its static slot and asks it to write the
   * file; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.action.SAVE", null, this,
        Podcast6754_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast6754_playlist.json");
    Podcast6754_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Opens the episode screen for the tapped row. The playlist travels through the manager's static
   * slot rather than the intent, and AdHelper.showInterstitial receives an ActivityStarter that
   * launches the screen.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast6754_Episode.class);
    // An existing episode screen is reused instead of stacked.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast6754_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
  }

  /**
   * Builds the menu for one item. Each entry's item id is the track index, and its group id names
   * the action that onContextItemSelected dispatches on. Every entry except Share needs a bound
   * cache service.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem audioItem = this.playlist.get(index);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.audioCacheService != null) {
        // The first branch covers remote episodes that are neither local files nor downloaded. The
        // second covers everything else and reads the playlist's saved player state instead of
        // querying the service.
        boolean isCurrent = true;
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
            && !this.audioCacheService.isDownloaded(audioItem.uri)) {
          if (downloadsEnabled) {
            CacheItem.CacheState state;
            // Download entries appear only when the item is not queued, downloading, downloaded or
            // playing, and Download-and-play is also dropped while streaming. For example, an
            // episode in STREAMING state gets Download, but neither Download-and-play nor Stream.
            boolean downloadable = this.audioCacheService != null
                && (state = this.audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
            if (downloadable) {
              if (this.audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
              }
              contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
          }
          if (this.audioCacheService != null
              && this.audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
            contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamState;
          boolean streamable = this.audioCacheService != null
              && (streamState = this.audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.STREAMING
              && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED
              && streamState != CacheItem.CacheState.PLAYING;
          if (streamable) {
            contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
          }
          // An item is current only when the service holds this playlist and the item sits at its
          // current index; the outer check has already made the playlist non-null.
          if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()))
              || !this.playlist.isCurrent(index)) {
            isCurrent = false;
          }
          if (isCurrent && this.audioService.isPlaying()) {
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
          }
          // Rewind appears for the current item once the player is past 0, and for any other item
          // once it has stored progress.
          if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()))
              || !this.playlist.isCurrent(index)) {
            isCurrent = false;
          }
          AudioService.PlayerState playerState = this.playlist.playerState;
          // Play is offered unless this item is current and Playing; for the Pause entry,
          // Preparing counts as playing.
          if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
            contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent) {
            if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
              contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlayerState.Stopped) {
              contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for items whose download is complete.
          if (audioItem != null && this.audioCacheService.isDownloaded(audioItem.uri)) {
            contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (this.shareEnabled) {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast6754_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return menuHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write-settings screen opened with request code 50. If access was granted and
    // a request is pending, it goes on to the storage step; otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.permissionRequestType != -1 && this.permissionItemId != -1) {
          ensureStoragePermissionAndSet(this.permissionRequestType, this.permissionItemId);
        }
      } else {
        this.permissionRequestType = -1;
        this.permissionItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the playlist to the service and starts at the playlist's current index, or at 0
      // when there is no playlist.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.currentIndex() : 0);
          intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast6754");
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service holds another list, prev and next move only this playlist's index and
        // redraw the rows, without starting playback.
        if (isPlayingOurPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingOurPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getPlaylistOrder() == Playlist.PlayOrder.SEQUENTIAL) {
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // A tap moves on from the playlist's mode: off, one track, all tracks, off.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // The item id is the track index set by onCreateItemContextMenu; group 6 opens track info and
    // the other groups are dispatched below.
    if (itemId != -1) {
      int groupId = menuItem.getGroupId();
      if (groupId != 6) {
        switch (groupId) {
          case 1:
            // Groups 1 to 3 go through write-settings access, then storage permission, then
            // SetRingtoneService.
            if (this.ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermissionAndSet(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationMenuEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermissionAndSet(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmMenuEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermissionAndSet(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareEnabled) {
              Intent shareIntent = null;
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.get(itemId);
                if (audioItem != null) {
                  String description = describeItem(audioItem);
                  // When describeItem returns nothing, Share falls back to the listening-to text
                  // with the app's title.
                  String text = description.length() == 0
                      ? getString(R.string.listening_to, DefaultTitles.getTitle(this, this.appNameId))
                      : description;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              case 11:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.get(itemId);
                  // Download entries ignore non-remote items and live streams; the toast below
                  // shows only when buildPlayPendingIntent returns null.
                  if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                    if (playIntent != null) {
                      // When the cache service is bound, the download starts directly with the
                      // play intent for autoplay; otherwise the same request goes to
                      // AudioCacheService as a DOWNLOAD intent.
                      if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                      } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                      }
                      // Leaving the inner switch here, as groups 14 and 15 also do, logs a Play
                      // analytics event before returning.
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                return true;
              case 12:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.get(itemId);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLiveStream()) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.download(audioItem.uri, false);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                return true;
              case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem audioItem = this.playlist.get(itemId);
                  if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                return true;
              case 14:
              case 15:
                playTrackAt(itemId);
                break;
              case 16:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                  this.audioService.playerType = 2;
                  this.audioService.setUpdateCache(true);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                return true;
              case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                  this.audioService.playerType = 2;
                  this.audioService.setUpdateCache(true);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                return true;
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  boolean changed = false;
                  // Rewinding the current track seeks the player to 0 and clears its stored
                  // progress; for any other track only the stored progress is cleared.
                  if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUpdateCache(true);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                    }
                    changed = true;
                  } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                return true;
              case 19:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.get(itemId);
                  if (audioItem != null) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.deleteCache(audioItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                return true;
              default:
                return super.onContextItemSelected(menuItem);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast6754");
            return true;
        }
      } else if (this.playlist != null) {
        AudioItem audioItem = this.playlist.get(itemId);
        if (audioItem != null) {
          audioItem.stream.isLiveStream();
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  @Override
  public void onCreate(Bundle bundle) {
    // The list and its layout manager are set up before any playlist is built, because the service
    // connection callbacks read recyclerView without a null check.
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast6754_activity_title);
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = DefaultTitles.getDefaultIndex(this);
    }
    boolean restoringTrackInfo;
    // Restoring a pending or visible track info dialog sets the playlist load's maximum age below
    // to 0 instead of a day.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingItem = bundle.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack names a track to play as soon as the service and the playlist are both
      // present.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.startPending = false;
    // When the manager is idle, an expandable playlist is loaded from its saved file, or expanded
    // if none loads, while a fixed playlist is built here from the resource arrays. When the
    // manager is busy, its result arrives later by broadcast.
    if (!Podcast6754_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6754_track_types, R.array.Podcast6754_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast6754/podcast_playlist_37828_31753_6754";
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast6754_track_files,
            R.array.Podcast6754_track_titles, R.array.Podcast6754_track_descriptions,
            R.array.Podcast6754_track_types);
        resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
        resourceBuilder.playOrder = getPlaylistOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.itemClassName = "com.mivorio.dev31753.app37828.Podcast6754_Episode";
        this.playlist = resourceBuilder.build();
        updateAdapter();
      }
    } else {
      // On a fresh launch the expandable flag is derived here; on recreation it was restored from
      // the bundle.
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast6754_track_types, R.array.Podcast6754_track_files);
      }
      if (Podcast6754_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info, and dialog 3 is the progress dialog shown while that info is
    // fetched; cancelling dialog 3 stops the fetch.
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            Podcast6754.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Podcast6754.this.showingTrackInfo = false;
          }
        }).create();
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (Podcast6754.this.currentTask != null) {
              Podcast6754.this.currentTask.cancel(true);
              Podcast6754.this.currentTask = null;
              Podcast6754.this.pendingItem = null;
              Podcast6754.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuEnabled) {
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
    // The refresh item is kept only when needRefreshAction is set, and a spin requested earlier
    // starts now that the item exists.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The info fetch and its item are dropped together with the activity, so a late result finds
    // no pending work.
    if (this.currentTask != null) {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    int itemId = menuItem.getItemId();
    // Go to current track opens the episode screen only when the service holds this playlist and
    // the playlist has a current index; the same test sets the item's visibility in
    // onPrepareOptionsMenu.
    if (itemId == R.id.goto_current_track) {
      Intent intent = null;
      if (this.playlist != null && this.audioService != null) {
        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
        int currentIndex = this.playlist.currentIndex();
        if (matches && currentIndex != -1) {
          intent = new Intent(this, Podcast6754_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast6754_PlaylistManager.setCurrentPlaylist(this.playlist);
        }
      }
      if (intent != null) {
        startActivity(intent);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
    } else if (itemId == R.id.preferences) {
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
    } else if (itemId == R.id.refresh) {
      // The scroll position is saved first, so updateAdapter can restore it once the expanded list
      // arrives.
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast6754");
      Analytics.logEvent("Podcast", "Refresh", null);
      handled = true;
    } else if (itemId == R.id.repeat_mode_all) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_off) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      } else {
        handled = false;
      }
    } else if (itemId == R.id.share) {
      String text = "";
      // Share prefers the service's now-playing text, skipping the no-track placeholder, followed
      // by the current item's uri, as in "Listening to Episode 5" plus a space and the uri.
      if (this.audioService != null && this.audioService.hasNowPlaying()) {
        String nowPlayingText = this.audioService.getNowPlayingText();
        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlayingText);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
        text = describeItem(this.playlist.getCurrent());
      }
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, DefaultTitles.getTitle(this, this.appNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
    } else if (itemId == R.id.shuffle_mode_off) {
      Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
      handled = false;
    } else if (itemId == R.id.shuffle_mode_on) {
      Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
      handled = false;
    } else if (itemId == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
    } else {
      handled = false;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved each time the screen leaves the foreground, so the list position and current track
    // survive.
    savePreferences();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    String title;
    if (id == 2) {
      // Apart from the title, each of the five sections is hidden together with its heading and
      // divider when its string is null or empty.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            title = getString(R.string.track_has_no_title);
          } else {
            title = this.trackInfoTitle;
          }
          titleText.setText(title);
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling at
              // once would measure against the old content.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Podcast6754.this.trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3) {
      AudioItem audioItem = this.pendingItem;
      if (audioItem != null) {
        // Live streams fetch stream info unless their uri is the one in lastBadHtml, in which case
        // the dialog opens at once with empty metadata.
        if (audioItem.stream.isLiveStream()) {
          if (hasNewHtml(audioItem.uri)) {
            this.pendingItem = audioItem;
            Podcast6754StreamInfoListener streamHandler = new Podcast6754StreamInfoListener(this, audioItem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamHandler);
            this.currentTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, AudioItemResult.emptyMetadata());
          return;
        }
        this.pendingItem = audioItem;
        Podcast6754TrackMetadataCallback resultHandler = new Podcast6754TrackMetadataCallback(this, audioItem);
        if (audioItem.isAsset()) {
          AssetInfoLoader assetInfoLoader = new AssetInfoLoader(resultHandler);
          this.currentTask = assetInfoLoader;
          try {
            String fileName = audioItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset path: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3", and a null or
            // empty folder leaves "ep1.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Podcast6754TrackInfoFallback(this, audioItem));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets are read through FileInfoTask with their
        // uri.
        FileInfoTask assetInfoTask = new FileInfoTask(resultHandler);
        this.currentTask = assetInfoTask;
        assetInfoTask.execute(new String[]{audioItem.uri});
        return;
      }
      // With no pending item, an error toast is posted and an analytics event records the failure.
      if (this.handler != null) {
        this.handler.post(new Podcast6754TrackInfoErrorToast(this));
      }
      Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
    if (currentTrackItem != null) {
      Playlist playlist = this.playlist;
      boolean visible = false;
      if (playlist != null && this.audioService != null) {
        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
        int currentIndex = this.playlist.currentIndex();
        if (matches && currentIndex != -1) {
          visible = true;
        }
      }
      currentTrackItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes are the request types from ensureStoragePermissionAndSet. On a grant, the
    // stored index is set as ringtone type 1, 2 or 4, and both fields are cleared whatever the
    // answer.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(this.permissionItemId, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(this.permissionItemId, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(this.permissionItemId, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.permissionRequestType = -1;
    this.permissionItemId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
    // expansion, and a SAVED status a load with a one-day age limit.
    if (this.playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Podcast6754_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is written to the bundle.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.audioPlayerType = PodcastPreferences.getDefaultPlayMode(this);
    // bindService with BIND_AUTO_CREATE creates the service if needed, and serviceStarting blocks
    // a second bind until audioConnection reports.
    if (!this.serviceBound && !this.serviceStarting) {
      this.serviceStarting = true;
      Intent intent = new Intent("com.mivorio.dev31753.app37828.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    }
    if (!this.cacheBound && !this.cacheBindPending) {
      this.cacheBindPending = true;
      Intent intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_ABOVE_CLIENT tells the system the service matters more than this activity.
      startService(intent);
      bindService(intent, this.cacheConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
    } else if (this.cacheBound && this.audioCacheService != null) {
      // Already bound from an earlier start: the cache files are selected again, as
      // cacheConnection does.
      this.audioCacheService.switchCache("audio_cache.dat");
      this.audioCacheService.mergeCache("Podcast6754_cache.dat");
    }
    // Receivers are registered through LocalBroadcastManager, so only broadcasts sent within this
    // process reach them; each is created once per start and dropped in onStop.
    if (this.cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
      }
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable playlists are written back unless the manager is already saving or expanding.
    if (this.playlistExpandable && !Podcast6754_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // A bind still pending, or one whose service went away, is released as well.
    if (this.serviceBound || this.serviceStarting) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    // The adapter is detached and a cache save is requested while the service reference is still
    // valid, before the unbind clears it.
    EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheService(null);
    }
    AudioCacheService.requestSave(this, this.audioCacheService);
    if (this.cacheBound || this.cacheBindPending) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindPending = false;
      this.audioCacheService = null;
    }
    if (this.cacheReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // titleView is looked up again on next use after the next start.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev31753.app37828.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Turns manager broadcasts into playlist updates. A loaded or expanded list replaces this
     * screen's list, a missing saved list triggers an expansion, and an expansion error stops the
     * spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean serviceHasList = false;

      if ("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the service takes the new list afterwards only
        // if it had none or held the old one.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          serviceHasList = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.PlayOrder playOrder = getPlaylistOrder();
        Playlist loadedPlaylist = Podcast6754_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Podcast6754.this.playlist = loadedPlaylist;
          // Each load resets repeat mode to the default OFF and play order to SEQUENTIAL.
          Podcast6754.this.playlist.repeatMode = repeatMode;
          Podcast6754.this.playlist.playOrder = playOrder;
          syncWithService(Podcast6754.this.playlist);
          updateAdapter();
          // The loaded list is written back to the file at once.
          savePlaylistFile();
          if (serviceHasList) {
            audioService.setPlaylist(Podcast6754.this.playlist);
            audioService.playerType = 2;
          }
          isPlaylistLoggingEnabled();
          isLoggingEnabled();
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          serviceHasList = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.PlayOrder playOrder = getPlaylistOrder();
        Playlist loadedPlaylist = Podcast6754_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Podcast6754.this.playlist = loadedPlaylist;
          Podcast6754.this.playlist.repeatMode = repeatMode;
          Podcast6754.this.playlist.playOrder = playOrder;
          // Same steps as a load, without the save, since the expand request already asked the
          // manager to save after expanding.
          syncWithService(Podcast6754.this.playlist);
          updateAdapter();
          if (serviceHasList) {
            audioService.setPlaylist(Podcast6754.this.playlist);
            audioService.playerType = 2;
          }
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev31753.app37828.Podcast6754.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = Podcast6754.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if (!"com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && Podcast6754.this.playlist != null
              && Podcast6754.this.playlist.indexOf(fromUri) != -1) {
            Toast.makeText(Podcast6754.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED".equals(action)) {
          String fileName = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
          if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast6754_cache.dat"))) {
            startCacheStateTask();
            RecyclerView.Adapter adapter = Podcast6754.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if (!"com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED".equals(action)
            && "com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(Podcast6754.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && Podcast6754.this.playlist != null) {
        Podcast6754.this.playlist.indexOf(fromUri);
      }
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored while the service plays another list, so another screen's playback
      // does not redraw this one.
      String action = intent.getAction();
      if (!isPlayingOurPlaylist()) {
        return;
      }
      if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev31753.app37828.extra.STATE");
        intent.getIntExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED".equals(action)) {
        // POSITION_CHANGED moves the seek bar and the time text without waiting for seekUpdater's
        // next tick.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isLoggingEnabled();
        return;
      }
      if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        return;
      }
      if (!"com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev31753.app37828.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // An error message replaces the status text in the title view, and onSaveInstanceState
          // keeps it.
          setStatusText(errorMessage);
        }
      }
    }

  }

  // Brings the cache states of the playlist items in line with the files and the player.
  final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
    public CacheStateTask() {
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean changed = false;
      // The services are read once, as onStop clears their fields on the main thread.
      final AudioCacheService audioCacheService = Podcast6754.this.audioCacheService;
      final AudioService audioService = Podcast6754.this.audioService;
      if (Podcast6754.this.playlist != null && audioCacheService != null) {
        // keepFiles turns on the on-disk checks of cached files, and autoDownload starts queued
        // downloads.
        boolean keepFiles = CachePrefs.isFileCheckEnabled();
        boolean autoDownload = CachePrefs.isAutoDownload();
        if (audioService != null) {
          boolean isPlayingCurrentTrack = Podcast6754.this.playlist.matches(audioService.getPlaylist());
          // When the service plays another list, currentItem is an empty item, and isSameTrack is
          // used only together with isPlayingCurrentTrack, so no row is treated as the playing
          // one.
          AudioItem currentItem = isPlayingCurrentTrack ? audioService.getCurrentItem() : AudioItem.emptyItem();
          int count = Podcast6754.this.playlist.size();
          // The loop stops early once the task is cancelled, which a newer task or onStop can do.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = Podcast6754.this.playlist.get(i);
            if (trackItem != null) {
              String trackUrl = trackItem.uri;
              boolean isSameTrack = trackItem.isSameAs(currentItem);
              if (audioCacheService.hasEntry(trackUrl)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(trackUrl);
                if (cacheItem.available) {
                  // An available entry stays available when file checking is off or the file still
                  // exists.
                  if (keepFiles && !cachedFileExists(cacheItem.fileName)) {
                    audioCacheService.setAvailable(trackUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry that is not available is marked available again when file
                  // checking is on and the file is there; otherwise it drops back to NONE.
                  if (keepFiles && cachedFileExists(cacheItem.fileName)) {
                    audioCacheService.setAvailable(trackUrl, true);
                  } else {
                    audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items that are remote and not live start downloading when auto-download
                // is on.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isRemote() && !trackItem.stream.isLiveStream()) {
                    audioCacheService.download(trackItem.uri, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isPlayingCurrentTrack || !isSameTrack)) {
                  // A PLAYING or STREAMING mark on any item other than the service's current track
                  // on this list becomes STOPPED.
                  audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; any other player state leaves the state set above.
              if (isPlayingCurrentTrack && isSameTrack) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the file checks run, and no state is derived from
          // playback.
          int count = Podcast6754.this.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = Podcast6754.this.playlist.get(i);
            if (trackItem != null) {
              String trackUrl = trackItem.uri;
              if (audioCacheService.hasEntry(trackUrl)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(trackUrl);
                if (cacheItem.available) {
                  if (!keepFiles || cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setAvailable(trackUrl, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepFiles && cachedFileExists(cacheItem.fileName)) {
                    audioCacheService.setAvailable(trackUrl, true);
                  } else {
                    audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // Runs on the main thread; the list is redrawn only when an entry changed and the task was
      // not cancelled in the meantime.
      if (!isCancelled() && changed && Podcast6754.this.recyclerView != null) {
        RecyclerView.Adapter adapter = Podcast6754.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
