/*
 * Shows a podcast playlist as a list of episodes and drives playback and downloads for them
 * through a bound audio service and a bound download-cache service. onStart binds both services
 * and registers local broadcast receivers, and onStop releases them again. Between those calls the
 * receivers and service callbacks keep the playlist field, the adapter and the cache entries in
 * step. The playlist is either built directly from resource arrays or loaded and expanded by a
 * playlist manager service, whose broadcasts replace the playlist field. A background task
 * compares each item's cache entry with the files on disk and with the playback state, then
 * refreshes the list when anything changed.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast2962 extends MivorioActivity implements View.OnClickListener,
		EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {

	/**
	 * Builds a PendingIntent that starts AudioService on the PLAY action for one track of this
	 * screen's playlist, with player type 2 and an optional playlist id and title. The
	 * context-menu "download and play" entry hands it to the cache service so playback can start
	 * once the download finishes.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist list, int index, String title, int requestCode) {
		Intent playIntent = new Intent ("com.mivorio.dev31753.app37828.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
		// The playlist id goes in only when a playlist is given; the title goes in only when it is
		// non-empty.
		if (list != null)
			playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_ID", list.id);
		playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX", Podcast2962_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE", title);

		// A nested PendingIntent asks the playlist manager to reload the saved playlist JSON, so
		// the player can rebuild the playlist if it holds none. It takes a fresh request code
		// because PendingIntent matching ignores extras, and flags 0 would otherwise return an
		// earlier matching intent with its old extras.
		Intent loadIntent = Podcast2962_PlaylistManager.createLoadIntent(context, "Podcast2962_playlist.json");
		playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return (PendingIntent.getService(context, requestCode, playIntent, 0));
	}

	/**
	 * Reconciles the cache entry of every playlist item with the files on disk and, when the audio
	 * service is bound, with the service's playback state. doInBackground reports whether any
	 * entry changed, and onPostExecute then refreshes the list rows.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// The services are read once, as onStop clears their fields on the main thread.
			final AudioCacheService audioCacheService = Podcast2962.this.audioCacheService;
			final AudioService audioService = Podcast2962.this.audioService;

			// Without both a playlist and a cache service nothing is checked, and the task reports
			// no change.
			if ((playlist != null) && (audioCacheService != null)) {
				// Two cache preferences steer the pass: whether files are checked on disk, and
				// whether stuck queued downloads are restarted.
				boolean cacheCheckExists = CachePrefs.isFileCheckEnabled();
				boolean cacheUpdateStuckStates = CachePrefs.isAutoDownload();
				// The branch with a bound audio service also corrects playing, streaming and
				// paused states; the other branch only fixes availability.
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
					// When the service plays another playlist, the current item is an empty item,
					// so no row of this playlist counts as current.
					AudioItem currentItem = samePlaylist ? audioService.currentItem() : AudioItem.empty();

					// The loop checks isCancelled on each pass, so a cancelled task stops part way
					// and keeps the changes already made.
					for (int k = 0, count = playlist.size(); (k < count) && !isCancelled(); ++k) {
						AudioItem item = playlist.itemAt(k);
						if (item == null)
							continue;

						String uri = item.uri;

						boolean sameAsCurrent = item.isSameAs(currentItem);
						// Items without a cache entry skip the availability and stuck-state
						// checks, but the current item can still get a playback state further
						// down.
						if (audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								// With file checking on, an available entry whose file is gone
								// is marked unavailable; with it off, the entry is trusted.
								if (cacheCheckExists && !cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheCheckExists && cachedFileExists(cacheItem.fileName))
									audioCacheService.setAvailable(uri, true);
								else
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// Check for stuck states
							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry is downloaded again only when auto-download is on and
							// the item is downloadable and not a live stream.
							if (cacheUpdateStuckStates && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.stream.isLive())
									audioCacheService.download(item.uri, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								// A PLAYING or STREAMING mark is left only on the service's
								// current item of this playlist. Any other row keeping it is set
								// to STOPPED.
								if (!samePlaylist || !sameAsCurrent) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other service state it is left
						// alone and not counted as a change.
						if (samePlaylist && sameAsCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming())
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							else if (audioService.isPaused()) {
								audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							else
								continue;
							changed = true;
						}
					}
				}
				else {
					// With no audio service only availability is reconciled. The continue
					// statements keep unchanged entries from setting changed.
					for (int k = 0, count = playlist.size(); (k < count) && !isCancelled(); ++k) {
						AudioItem item = playlist.itemAt(k);
						if (item == null)
							continue;

						String uri = item.uri;
						if (audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								// An available entry whose file still exists, or that is trusted
								// with file checking off, needs no change. This skip keeps
								// changed false for it.
								if (!cacheCheckExists || cachedFileExists(cacheItem.fileName))
									continue;

								audioCacheService.setAvailable(uri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheCheckExists && cachedFileExists(cacheItem.fileName))
									audioCacheService.setAvailable(uri, true);
								else
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							else
								continue;
							changed = true;
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
			}

			return (new Boolean(changed));
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are refreshed only for a task that ran to completion and changed something, and
			// only while the list view exists.
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED broadcasts replace
	 * the playlist, NOT_LOADED falls back to expanding from resources, and an expansion error
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service against the old playlist. The new one is handed to the service only if
				// the service had no playlist or was playing the old one.
				boolean currentIsPlaying = (audioService != null)
						&& ((audioService.currentPlaylist() == null) || (audioService.currentPlaylist().isSamePlaylist(playlist)));

				// A freshly loaded playlist always starts with repeat off and the play order from
				// getShuffleMode, whatever the file stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist newPlaylist = Podcast2962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Carries the service's current index and player state over to the new
					// playlist before the adapter is rebound to it.
					setPlaylistFromCurrent(playlist);
					bindRecycler();
					// Only a loaded playlist is saved here. An expanded one is saved by the
					// manager, because the expand request sets SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (currentIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilding the menu lets onPrepareOptionsMenu recompute whether "go to
					// current track" is shown for the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load from file falls back to expanding the playlist from the resource
				// arrays, which also shows the refresh progress.
				refreshPlaylistFromResources();
			}
			else if ("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentIsPlaying = (audioService != null)
						&& ((audioService.currentPlaylist() == null) || audioService.currentPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist newPlaylist = Podcast2962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					setPlaylistFromCurrent(playlist);
					bindRecycler();
					if (currentIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager had no playlist to hand over, so the
				// spinner never stays up after an expansion ends.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Of the error statuses, only a failed expansion changes the screen: it
						// ends the refresh progress started for it.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the download-cache service, turning status changes and a reloaded
	 * cache into list refreshes and deletions or errors into toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Any change in download status can change a row's icons, so all rows are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null))
					playlist.indexOf(uri);
				return;
			}
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
				// A deletion is reported only when the deleted URI belongs to this playlist; other
				// screens' files stay silent.
				if ((uri != null) && (uri.length() > 0)) {
					if ((playlist != null) && (playlist.indexOf(uri) != -1))
						Toast.makeText(Podcast2962.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED".equals(action)) {
				// Both the shared cache file and this screen's own cache file count, since onStart
				// and the cache connection switch to one and merge the other.
				String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
				if ((filename != null) && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast2962_cache.dat"))) {
					// A newly loaded cache may not match the files on disk, so it is reconciled
					// again. An older task is cancelled, as onStop cancels only the last one.
					if (cacheTask != null)
						cacheTask.cancel(true);
					cacheTask = new CacheUpdateTask();
					if (cacheTask != null)
						cacheTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}
			// Error messages are shown only when non-empty.
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast2962.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles playback broadcasts from the audio service, but only while that service is playing
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this list never shows positions or
			// states of tracks it does not hold.
			if (!isPlayingThisPlaylist())
				return;

			// The player type extra is read but not acted on; any state change just redraws all
			// rows.
			if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and elapsed time only while a seek bar is
				// attached. The time view is found lazily and then kept.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev31753.app37828.broadcast.ERROR".equals(action)) {
				// Playback errors replace the status text, which is also saved across recreation.
				String message = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Both default to true: one adds the share entry to the item context menu, the other shows
	 * share as a toolbar action.
	 */
	private boolean showShareItem = true, showShareAction = true;

	/**
	 * Static, so shared by all instances. It gates the download entries in the context menu.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started reconciliation task. Each new start cancels the previous one, and
	 * onStop cancels and clears it.
	 */
	private CacheUpdateTask cacheTask;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;

	/**
	 * playlistExpandable means the resource arrays describe a playlist that the manager must
	 * expand; needRefreshAction keeps the refresh item in the menu. Both survive recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable, needRefreshAction;

	private TextView titleView, currentTimeView;
	private SeekBar seekBar;

	private String statusText;
	/**
	 * serviceBinding is set when a bind is requested and serviceBound when it connects. onStart
	 * skips binding while either is set, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * The same pair of flags for the cache service, with cacheStarting set when it is started and
	 * bound.
	 */
	private boolean cacheBound = false, cacheStarting = false;
	private AudioService audioService = null;
	private AudioCacheService audioCacheService;
	/**
	 * Gate context-menu groups 1 to 3, which set the chosen track as ringtone, notification or
	 * alarm sound.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;

	private CacheSnapshot cacheSource;
	private MenuItem refreshItem;

	private View trackInfoView;
	/**
	 * Track info dialog state. The texts, scroll offset and pending item are saved in
	 * onSaveInstanceState and restored in onCreate, so an open dialog or fetch survives rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask currentTask;
	/**
	 * The stream URI compared by isNewBadHtml. Volatile so a value written from another thread is
	 * seen here.
	 */
	volatile String lastBadHtml;

	private final android.os.Handler handler = new android.os.Handler();
	/**
	 * Set when refresh progress is asked for before the menu item exists. onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track index, or -1
	 * for none. They carry the choice across permission dialogs and results.
	 */
	private int pendingPermissionRequest = -1, pendingPermissionResult = -1;

	/**
	 * Index from DefaultTitles, chosen in onCreate when still -1; it picks the default title used
	 * in share messages.
	 */
	int swatchColor = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean retainingConfig, autoPlayPending;
	private Toast toast = null;
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;
	private boolean showingBlink = false;
	private int displayRotation = -1;

	/**
	 * Each run flips the elapsed-time view between visible and invisible, giving a blink when run
	 * repeatedly.
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(showingBlink ? View.VISIBLE : View.INVISIBLE);
				showingBlink = !showingBlink;
			}
		}
	});

	// Updates the seek bar and the elapsed time while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText((position != -1) ? TimeFormatter.format(position) : "0:00");
					// Reposts itself on the seek bar one second later only while playing, so the
					// updates stop by themselves on pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * bindRecycler and onServiceConnected runs with both the playlist and the service ready
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist is the
	 * same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.currentPlaylist())));
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise it checks the file at
	 * the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Receives the audio service and decides which playlist instance both sides use, then starts a
	 * cache reconciliation and any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.currentPlaylist();
				// A service with no playlist or an empty one adopts this screen's playlist.
				if ((audioServicePlaylist == null) || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdateCache(true);
				}
				else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// When the service already plays the same playlist, the screen switches to
						// the service's instance, so its current index and player state are shared
						// rather than copied. A service playing a different playlist is left
						// untouched.
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setUpdateCache(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// The playback state is known now, so the cache marks are reconciled again,
				// replacing any task still running.
				if (cacheTask != null)
					cacheTask.cancel(true);
				cacheTask = new CacheUpdateTask();
				if (cacheTask != null)
					cacheTask.execute();

				// A pending auto-play runs here as well as in bindRecycler. Whichever of the
				// service and the playlist is ready last triggers it, and both flags are cleared
				// so it runs only once. As there, it interrupts nothing.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.currentPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (idle)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, points it at the right cache files, gives it to the adapter and
	 * starts a reconciliation.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Switches to the shared cache first and then merges this screen's own cache into it;
			// the LOADED broadcasts for these files start another reconciliation.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Podcast2962_cache.dat");
			// Cache updates from playback are turned on only when the service is playing this
			// playlist.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.currentPlaylist()))
				audioService.setUpdateCache(true);
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(audioCacheService);

			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheUpdateTask();
			if (cacheTask != null)
				cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the service that has gone, and the adapter's cache source so rows stop reading it.
			audioCacheService = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(null);
		}
	};

	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * a private preferences file, and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev31753.app37828.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// A single toast is reused, so rapid taps replace its text instead of queueing
				// several toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the audio service while keeping the service's current track. This
	 * happens only when the service holds no playlist or holds the same playlist; a different one
	 * makes the method return without changes.
	 */
	private void setPlaylistFromCurrent(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.currentPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's playlist is the very object held in the playlist field, no
				// index needs carrying over; only the player state is copied.
				if (!servicePlaylist.isSameInstance((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.currentIndex();
					// The service's index is trusted only if its item matches the service's
					// current item. Otherwise the current item is searched in the new playlist,
					// first as an item and then by URI. Example: index 3 names another item, the
					// current item is found at 5 by URI, so 5 is used.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.currentItem())) {
						AudioItem current = audioService.currentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * With the refresh item present its action view is expanded at once. Otherwise the request is
	 * remembered and applied when the menu is built.
	 */
	private void showRefreshProgress() {
		boolean allowed = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			allowed = false;
		}
		progressWhenReady = allowed;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Gives the play order for playlists built or reloaded here. Its starting value is SEQUENTIAL
	 * and non-null, so that is the result.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.playOrder;
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}

		return (playOrder);
	}

	/**
	 * Plays one track of this playlist. The playlist index is set even without a service, but the
	 * play intent is sent only when the adapter yields an item and the service is bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)((EpisodeListAdapter)adapter).getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUpdateCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// Saved progress of zero or more becomes a SEEK_TO extra, so a partly heard
				// episode resumes where it stopped.
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0)
					intent.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO", progress);
			}
			startService(intent);

			// Dropped so setStatusText looks the title view up again.
			titleView = null;

			// If the service is not bound yet, the play intent is also used to bind it, so
			// onServiceConnected follows.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in this order, for mounted external storage, a playlist, a valid item and a non-live
	 * item, and refuses a ringtone on devices with no phone radio. It then asks SetRingtoneService
	 * to set the item, each failure showing its own toast.
	 */
	private void setRingtoneFor(int index, int soundType) {
		boolean noCard = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (noCard) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.stream.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		boolean raiseOnWiFi = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no phone radio, so only the ringtone type is
		// refused; notification and alarm sounds still go through.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			raiseOnWiFi = true;
		if (raiseOnWiFi && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(service);
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getSoundTypeName(int soundType) {
		int id = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + soundType));
		}
		return getString(id);
	}

	/**
	 * Records the request, then sets the sound at once if storage permission is held. Otherwise it
	 * asks for it, showing a rationale dialog first when the system says so. The request code
	 * equals the type (1 to 3), which onRequestPermissionsResult maps back.
	 */
	private void requestStorageThenSet(int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingPermissionResult = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast2962.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or cancelling the dialog drops the pending
									// request, so a later result cannot act on it.
									pendingPermissionRequest = -1;
									pendingPermissionResult = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
		}
		else {
			switch (pendingPermissionRequest) {
				case 1:
					setRingtoneFor(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending pair is cleared after a direct set, so a stale index is not reused.
			pendingPermissionRequest = -1;
			pendingPermissionResult = -1;
		}
	}

	/**
	 * Records the request and, after the user agrees, opens the system screen that grants this
	 * package write-settings access, under request code 50. onActivityResult then goes on to the
	 * storage step.
	 */
	private void requestWriteSettingsThen(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingPermissionResult = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev31753.app37828"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionResult = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionResult = -1;
				}
			});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button code it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen; the grant is checked again here because the screen
		// returns no useful result code.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1))
					requestStorageThenSet(pendingPermissionRequest, pendingPermissionResult);
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionResult = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the request is interrupted, sets nothing. The
		// pending pair is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFor(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFor(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFor(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	/**
	 * Attaches or updates the list adapter for the current playlist, restores the saved scroll
	 * position and runs any pending auto-play.
	 */
	private void bindRecycler() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast2962));
		else {
			EpisodeListAdapter viewAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (viewAdapter != null) {
				viewAdapter.setPlaylist(playlist);
				if (audioCacheService != null)
					viewAdapter.setCacheService(audioCacheService);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scroll position saved by savePreferencesState, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.currentPlaylist());
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, so it never cuts into audio that is playing.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playingThis = playlist.isSamePlaylist(audioService.currentPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					playTrackAt(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	private static String eventName() {
		// Example: "Podcast" lowercased plus "_event" gives "podcast_event".
		return ("Podcast").toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;

		Intent intent = new Intent(this, Podcast2962_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast2962_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.itemAt(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				// Remote downloadable items not yet downloaded get the download and stream
				// entries. Local or already downloaded items get play controls and delete instead.
				if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
						// Example: a QUEUED item gets no download entries, but QUEUED is not
						// excluded from streaming, so "stream" is still offered.
						boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED)
								&& (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED)
								&& (downloadState != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							// Download-and-play is left out while the item streams; plain download
							// is still offered.
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
					boolean canStream = (streamState != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING);
					if (canStream)
						menu.add(14, index, 0, R.string.audio_context_menu_stream);

					boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.currentPlaylist())
							&& playlist.isCurrent(index);
					if (isCurrent && audioService.isPlaying())
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
				else {
					boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.currentPlaylist())
							&& playlist.isCurrent(index);
					// Uses the player state stored on the playlist, which setPlaylistFromCurrent
					// copies from the service.
					AudioService.PlayerState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlayerState.Playing)
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					if (isCurrent) {
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlayerState.Stopped)
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);

					if (item != null && audioCacheService.isDownloaded(item.uri))
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}

			// The share entry is added even without a cache service.
			if (showShareItem)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch colour, and the previous toolbar colour is kept.
		if (backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2962_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores dialog and status state, reads the auto-play extra and obtains
	 * the playlist. If the manager is loading or expanding, the playlist instead arrives later
	 * through the playlist receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2962_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (swatchColor == -1)
			swatchColor = DefaultTitles.getDefaultIndex(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is loaded from its saved file with a
		// maximum age of one day, or 0 while a track info dialog is showing or being fetched. A
		// plain playlist is built from the resource arrays and bound at once.
		if (!Podcast2962_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2962_track_types, R.array.Podcast2962_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				refreshPlaylistFromFile(((!showingTrackInfo) && (!gettingTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

				expander.storageKey = "Podcast2962/podcast_playlist_37828_31753_2962";
				expander = expander.withResources(this, R.array.Podcast2962_track_files, R.array.Podcast2962_track_titles,
						R.array.Podcast2962_track_descriptions, R.array.Podcast2962_track_types);
				expander.advanceMode = Playlist.AdvanceMode.MANUAL;

				expander.playOrder = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;

				expander.itemClassName = "com.mivorio.dev31753.app37828.Podcast2962_Episode";

				playlist = expander.build();
				bindRecycler();
			}
		}
		else {
			// The manager is busy, so the flags are derived only on a fresh start; a recreated
			// activity keeps the restored ones. The spinner is shown if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2962_track_types, R.array.Podcast2962_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast2962_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	private void setStatusText(String text) {
		// Kept so onSaveInstanceState can restore the text after recreation.
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create());
			}

			case 3:
			{
				ProgressDialog gettingAudioInfoDialog = new ProgressDialog(this);
				gettingAudioInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingAudioInfoDialog.setIndeterminate(true);
				gettingAudioInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) creates it again. Without a running task the
						// cancel does nothing more.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return (gettingAudioInfoDialog);
			}
		}
		return (super.onCreateDialog(id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share is forced into the toolbar as an action; otherwise its menu item is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// Applies a progress request made before the refresh item existed.
			if (progressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean handled = super.onCreateOptionsMenu(inflater, menu, true);

		return (handled);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service plays this playlist and it has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean showIt = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
				int trackIndex = playlist.currentIndex();
				showIt = samePlaylist && trackIndex != -1;
			}
			item.setVisible(showIt);
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
					int trackIndex = playlist.currentIndex();
					// The break inside the check skips the toast; any failed condition falls
					// through to it.
					if (samePlaylist && trackIndex != -1)
					{
						Intent intent = new Intent(this, Podcast2962_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast2962_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share: {
				String shareMessage = "";
				// While the service is active, the message is the now-playing text plus the item
				// URI. Example: text "Ep 1" and URI "u" give the listening_to string for "Ep 1"
				// followed by " u". Otherwise the playlist's current item is described, with the
				// default title as the last resort.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track)))
						shareMessage = getString(R.string.listening_to, nowPlaying);
					AudioItem playingItem = audioService.currentItem();
					if (playingItem != null)
						shareMessage += (shareMessage.length() > 0) ? (" " + playingItem.uri) : playingItem.uri;
				}
				else if (playlist != null) {
					int index = playlist.currentIndex();
					if (index != -1)
						shareMessage = describeTrack(playlist.currentItem());
				}
				if (shareMessage.length() == 0)
					shareMessage = getString(R.string.listening_to, DefaultTitles.getTitle(this, swatchColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
				return (super.onOptionsItemSelected(item));
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
				return (super.onOptionsItemSelected(item));
			}

			case R.id.repeat_mode_off:
				// Without a playlist the repeat entries go to the superclass.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					return (super.onOptionsItemSelected(item));
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					return (super.onOptionsItemSelected(item));
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					return (super.onOptionsItemSelected(item));
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case R.id.refresh:
				// Scroll and player state are saved before the playlist is expanded again from the
				// resources.
				savePreferencesState();
				refreshPlaylistFromResources();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast2962");
				Analytics.logEvent("Podcast", "Refresh", null);
				break;

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			default:
				return (super.onOptionsItemSelected(item));
		}

		return (true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == AdapterView.INVALID_POSITION)
			return (super.onContextItemSelected(item));

		switch (item.getGroupId()) {
			case 1:
			{
				if (ringtoneEnabled) {
					// On Android 6.0 and later, write-settings access is needed first;
					// requestWriteSettingsThen then continues with the storage permission.
					if (canWriteSettings())
						requestStorageThenSet(1, trackIndex);
					else
						requestWriteSettingsThen(1, trackIndex);
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStorageThenSet(2, trackIndex);
					else
						requestWriteSettingsThen(2, trackIndex);
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStorageThenSet(3, trackIndex);
					else
						requestWriteSettingsThen(3, trackIndex);
				}
				break;
			}

			case 4:
			{
				if (showShareItem) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackIndex);
						if (audioItem != null) {
							String shareMessage = describeTrack(audioItem);
							if (shareMessage.length() == 0)
								shareMessage = getString(R.string.listening_to, DefaultTitles.getTitle(this, swatchColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null) {
						startActivity(intent);
						return (true);
					}
				}
				break;
			}

			case 6:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(trackIndex);
					if (audioItem != null) {
						audioItem.stream.isLive();
						// Only records the item and shows the progress dialog; onPrepareDialog
						// starts the matching fetch.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 11:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(trackIndex);
					if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.stream.isLive())
						break;

					int requestCode = RequestCodes.next();
					// The play intent is built first; if the cache service is not bound the
					// download is requested through an intent with AUTOPLAY, so the service can
					// start once the download ends.
					final PendingIntent pi = buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (pi != null) {
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri, false, true, pi);
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
					}
					else {
						// Without a play intent nothing is downloaded and no play is logged.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast2962");
				}
				break;
			}

			case 12:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(trackIndex);
					if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.stream.isLive())
						break;

					// Plain download: directly through the bound service, or otherwise by a
					// DOWNLOAD intent without autoplay.
					if (audioCacheService != null)
						audioCacheService.download(audioItem.uri, false);
					else {
						Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}

			case 13:
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.itemAt(trackIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrackAt(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast2962");
				break;
			}

			case 16:
			{
				// Pause and stop only reach the service when the row is its current track of this
				// playlist; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()) &&
						playlist.isCurrent(trackIndex)) {
					audioService.playerType = 2;
					audioService.setUpdateCache(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()) &&
						playlist.isCurrent(trackIndex)) {
					audioService.playerType = 2;
					audioService.setUpdateCache(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case 18:
			{
				boolean changed = false;

				if (audioService != null && playlist != null) {
					// The current track is rewound in the player and its saved progress reset. Any
					// other track only has its saved progress reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setUpdateCache(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);

						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return (true);
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(trackIndex);
					if (audioItem == null)
						break;

					// Deletes directly through the bound service, or otherwise through a DELETE
					// intent to it.
					if (audioCacheService != null)
						audioCacheService.deleteCache(audioItem.uri);
					else {
						Intent deleteIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}

			default:
				return (super.onContextItemSelected(item));
		}

		return (true);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// For each field the heading, divider line and text are shown only when the value
				// is non-empty; otherwise all three are hidden. The title alone falls back to a
				// "no title" string.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a posted runnable, after
								// the text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					final GetAudioInfoListener listener = new GetAudioInfoListener() {
						@Override
						public void onGetAudioInfoResult(AudioItemResult result) {
							showTrackInfo(item, result);
						}
					};

					if (item.stream.isLive()) {
						// A live stream whose URI equals lastBadHtml skips the network query and
						// shows empty metadata at once.
						if (!isNewBadHtml(item.uri)) {
							showTrackInfo(item, AudioItemResult.emptyMetadata());
							break;
						}

						pendingTrackItem = item;

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						currentTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
					else {
						pendingTrackItem = item;
						if (item.isAsset()) {
							AssetInfoLoader loader = new AssetInfoLoader(listener);
							currentTask = loader;
							try {
								String assetName = null;
								String uri = item.uri;
								String contentDir = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and URI "ep1.mp3" open the asset
								// "audio/ep1.mp3"; with no folder the URI is opened as it is.
								if ((contentDir != null) && !"".equals(contentDir))
									assetName = contentDir + "/" + uri;
								else
									assetName = uri;
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								loader.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;

								// If the asset cannot be opened, empty metadata is posted so the
								// dialog still closes and shows the basic item fields.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, AudioItemResult.emptyMetadata());
										}
									});
								}
								break;
							}
						}
						else {
							FileInfoTask infoTask = new FileInfoTask(listener);
							currentTask = infoTask;
							infoTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// With no pending item the cleanup is posted, so it runs after this
					// preparation returns, and the failure is logged.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showingTrackInfo = false;
								pendingTrackItem = null;
								currentTask = null;
								removeDialog(3);
							}
						});
					}

					Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, play asks for track 0.
				int position = (playlist != null) ? playlist.currentIndex() : 0;
				intent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast2962");
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.PlayOrder playOrder = getShuffleMode();

			if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
				playOrder = Playlist.PlayOrder.SHUFFLE;
				String shuffleOnMessage = getString(R.string.audio_shuffle_is_on);
			}
			else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
				String shuffleOffMessage = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// A tap moves on from the playlist's repeat mode: off, one track, all tracks, off.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the scroll position and track even if the process is ended while
		// paused.
		savePreferencesState();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info fetch so it cannot post into a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys match those read in onCreate. The scroll offset is taken from the live dialog
		// only while it is showing.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private boolean isNewBadHtml(String uri) {
		// A null URI counts as not new.
		return ((uri != null) && !uri.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state at once and posts the dialog update, so it runs on the main thread
	 * even when called from a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final AudioItemResult metadata) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String title = null;
					// Compared by reference against the value emptyMetadata() returns, so only
					// real results add stream statistics.
					if ((metadata != null) && (metadata != AudioItemResult.emptyMetadata())) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: title "Ep" and description "D" give "Ep", two line separators,
						// then "D".
						title = (metadata.getDescription().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getDescription()) : item.title;

						String streamStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = streamStatus + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						title = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// Logs whether the item's URI differs from the one stored as lastBadHtml.
					Analytics.logEvent("Podcast", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Builds the share text for one item, or returns an empty string when it has neither title nor
	 * URI.
	 */
	private String describeTrack(AudioItem item) {
		String shareTitle = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean gotArtist = (artist != null) && (artist.length() > 0);
				boolean gotAlbum = (album != null) && (album.length() > 0);
				boolean gotYear = (year != null) && (year.length() > 0);

				// Example: title "Ep" with artist "A" and a year gives "Ep (A, <date>) " plus the
				// URI; the date comes from parsing the year and formatting it abbreviated.
				if (gotArtist || gotAlbum || gotYear) {
					title += " (";
					if (gotArtist) {
						title += artist;
						if (gotAlbum)
							title += ", " + album;
						if (gotYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (gotAlbum) {
						title += album;
						if (gotYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (gotYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				if (title.length() > 0)
					title += " ";
				title += item.uri;
				shareTitle = title;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					shareTitle = item.uri;
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one stays empty so
		// callers can fall back.
		return (shareTitle.length() == 0 ? shareTitle : getString(R.string.listening_to, shareTitle));
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev31753.app37828.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarting) {
			cacheStarting = true;
			Intent cacheIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds in onStop.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound){
			// An already bound cache is pointed at the shared and this screen's cache files again.
			if (audioCacheService != null) {
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCache("Podcast2962_cache.dat");
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current track.
	 */
	private void savePreferencesState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (firstVisible != RecyclerView.NO_POSITION) ? firstVisible : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager takes the playlist from its static current playlist, so that is set before the
	 * SAVE request starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.action.SAVE", null, this, Podcast2962_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast2962_playlist.json");
		Podcast2962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age; the result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void refreshPlaylistFromFile(long maxAgeMs) {
		Intent expandIntent = new Intent("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.action.LOAD", null, this, Podcast2962_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast2962_playlist.json");
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(expandIntent);
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays, save it afterwards and
	 * report PLAYLIST_EXPANDED. The playlist passed over carries only the settings, while the
	 * arrays go as resource ids on the intent.
	 */
	private void refreshPlaylistFromResources() {
		Intent expandIntent = new Intent("com.mivorio.dev31753.app37828.Podcast2962.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast2962_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

		expander.storageKey = "Podcast2962/podcast_playlist_37828_31753_2962";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.itemClassName = "com.mivorio.dev31753.app37828.Podcast2962_Episode";

		Playlist list = expander.build();
		Podcast2962_PlaylistManager.setCurrentPlaylist(list);

		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2962_track_files);
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2962_track_titles);
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2962_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2962_track_types);
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast2962_playlist.json");
		expandIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Podcast2962_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending, or one whose service went away, is released as well.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops the cache service before it is released, so rows stop reading it.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheService(null);
		// The save request is made while the service is still bound, before the reference is
		// cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheStarting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are looked up again when needed after restart.
		titleView = null;
		seekBar = null;

		// Ends any refresh spinner; onCreateOptionsMenu can show it again from progressWhenReady.
		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to the manager's status. An expanded one is expanded
		// again and a saved one reloaded with a one-day maximum age; other statuses change
		// nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus state = Podcast2962_PlaylistManager.getStatus(this);
			switch (state) {
				case EXPANDED:
					refreshPlaylistFromResources();
					break;

				case SAVED:
					refreshPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
					break;
			}
		}
	}
}
