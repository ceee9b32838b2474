package com.mivorio.dev31753.app37828;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it (setPlaylist), bound and started: the screens
 * send PLAY (TRACK_INDEX, SEEK_TO), PAUSE, STOP, NEXT and PREV, and read what it does from its
 * getters and its local broadcasts. A downloaded track plays from the cache, any other remote one
 * is streamed, a bundled asset is read from the playlist's folder. With the update-cache flag on it
 * writes each track's state and resume position back into AudioCacheService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Stored by name (playerState), so the constants keep their names. */
	public enum PlayerState { Playing, Preparing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev31753.app37828.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/** How long a live stream's metadata may take to arrive. */
	private static final long METADATA_TIMEOUT_MILLIS = 10000L;

	/** The running service, for the managers' calls from their worker threads. */
	private static volatile AudioService running;

	/** The kind of player the screens ask for (they send 2); STATE_CHANGED carries it back. */
	public int playerType;

	/**
	 * Clients reach the service through this binder's serviceRef.
	 */
	private final IBinder binder = new ServiceBinder<>(this);
	/**
	 * Manager callbacks are posted here, so the playlist and pending PLAY are touched only on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcasts;
	private MediaPlayer player;
	private boolean prepared;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean streaming;
	private boolean updateCache;
	private int seekOnPrepared = -1;
	private String nowPlayingText;
	private MetadataFetchTask metadataTask;
	/** A PLAY for a playlist not held here, waiting for its manager to load it. */
	private Intent pendingPlay;
	private BroadcastReceiver managerReceiver;

	// The running cache service, which the service binds like the screens do.
	private AudioCacheService cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/**
	 * A manager loaded a playlist (on its worker thread): a PLAY that waits for it is played now.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// The field is read once, so a service destroyed meanwhile is not read as null after the
		// check.
		final AudioService service = running;
		if (service != null && playlist != null)
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playPending(playlist);
				}
			});
	}

	/**
	 * A manager expanded this folder playlist (on its worker thread). A PLAY that waits for it asks
	 * the manager to load it again: that load runs after the expansion (and its save).
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = running;
		if (service != null && playlist != null)
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.isPending(playlist))
						service.sendLoadIntent();
				}
			});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcasts = LocalBroadcastManager.getInstance(this);
		// BIND_AUTO_CREATE starts the cache service. cache stays null until it connects, and
		// tracks started before then are neither looked up in the cache nor recorded.
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Stopping before unbinding lets the last position reach the cache.
		stop();
		unbindService(cacheConnection);
		// Only this instance is cleared; a newer service may already have replaced it.
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system calls onBind only once for the same intent, so later binds do not change
		// playerType through here.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;
		// Every start command with an action can change playerType.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(ACTION_PLAY))
			play(intent);
		else if (action.equals(ACTION_PAUSE))
			pause();
		else if (action.equals(ACTION_STOP))
			stop();
		else if (action.equals(ACTION_NEXT))
			move(true);
		else if (action.equals(ACTION_PREV))
			move(false);
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}
	public String getPreviousAction() { return getPrevAction(); }

	/** The playlist the service plays from; null when it has none. */
	public Playlist getPlaylist() {
		return playlist;
	}
	public Playlist currentPlaylist() { return getPlaylist(); }

	/** Takes the screen's playlist; the index of the next PLAY refers to it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track being played (or last played); null when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}
	public AudioItem currentItem() { return getCurrentItem(); }

	public PlayerState getPlayerState() {
		return state;
	}
	public PlayerState getState() { return getPlayerState(); }

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** Whether the service writes its tracks' states and positions into the download cache. */
	public void setUpdateCache(boolean updateCache) {
		this.updateCache = updateCache;
	}

	/** The position in the current track in ms; -1 when none is known. */
	public int getPosition() {
		return prepared && state != PlayerState.Stopped ? player.getCurrentPosition() : -1;
	}
	public int getCurrentPosition() { return getPosition(); }

	/** Moves in the current track to ms (once it is prepared). */
	public void seekTo(int ms) {
		if (prepared && state != PlayerState.Stopped)
			player.seekTo(ms);
		else if (state == PlayerState.Preparing || state == PlayerState.Paused)
			seekOnPrepared = ms;
		else
			return;
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Whether the current track comes over the network rather than from a file. */
	public boolean isStreaming() {
		return streaming && state != PlayerState.Stopped;
	}

	/** Whether a track is playing, preparing or paused. */
	public boolean hasCurrentTrack() {
		return state != PlayerState.Stopped && currentItem != null;
	}
	public boolean isActive() { return hasCurrentTrack(); }
	public boolean hasNowPlaying() { return hasCurrentTrack(); }

	/**
	 * The current track's title (a live stream's from its metadata; while a playlist loads, the
	 * title its PLAY named), or the no-track text.
	 */
	public String getNowPlayingText() {
		return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}
	public String getTrackTitle() { return getNowPlayingText(); }

	/**
	 * Plays TRACK_INDEX of the playlist held here, or of the one PLAYLIST_ID names: when that is
	 * not held, its manager loads it first (PLAYLIST_LOAD_INTENT).
	 */
	private void play(Intent intent) {
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// With no id, or the id of the held playlist, the track plays now and any waiting PLAY is
		// dropped.
		if (id == null || (playlist != null && id.equals(playlist.id))) {
			setPendingPlay(null);
			playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
			return;
		}
		// This replaces any earlier waiting PLAY, so only the newest one waits.
		setPendingPlay(intent);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null)
			setNowPlayingText(title);
		sendLoadIntent();
	}

	private void playTrack(int index, int seekTo) {
		if (playlist == null || playlist.size() == 0) {
			fail(getString(R.string.audio_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The track that is paused or playing goes on from where it is (or from seekTo).
		if (player != null && state != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
			if (seekTo >= 0)
				seekTo(seekTo);
			if (state == PlayerState.Paused) {
				// Not prepared yet: onPrepared starts it because the state becomes Preparing.
				if (prepared)
					player.start();
				// Position -1 leaves the cached resume position as it is.
				setState(prepared ? PlayerState.Playing : PlayerState.Preparing, -1);
			}
			return;
		}
		start(item, seekTo);
	}

	/** Starts item from seekTo ms (from its start when negative). */
	private void start(AudioItem item, int seekTo) {
		// This runs before currentItem changes, so the old track's position is recorded against
		// the old track.
		if (player != null && state != PlayerState.Stopped)
			setState(PlayerState.Stopped, getPosition());
		release();
		currentItem = item;
		// Set before prepareAsync, so onPrepared finds it.
		seekOnPrepared = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		setNowPlayingText(item.title);
		streaming = false;
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				// For example, folder "talks" and uri "a.mp3" open "talks/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer leaves closing to the caller, so the descriptor is closed here
					// once it is set.
					fd.close();
				}
			} else {
				// The cached path is used only while its file exists; otherwise the uri is played.
				String path = cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : null;
				boolean downloaded = path != null && new File(path).exists();
				player.setDataSource(downloaded ? path : item.uri);
				// A local file that is not in the cache does not count as streaming, so its cache
				// state is PLAYING.
				streaming = !downloaded && !item.isLocal();
			}
			// The state is set before prepareAsync, so onPrepared sees Preparing and starts
			// playback.
			setState(PlayerState.Preparing, -1);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail(getString(R.string.audio_unable_to_play, item.title));
			return;
		}
		// Metadata is fetched only when preparing started; a failure has already returned.
		if (item.stream.isLive())
			fetchMetadata(item.uri);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seek to 0 is skipped because playback starts there anyway.
		if (seekOnPrepared > 0)
			seekTo(seekOnPrepared);
		seekOnPrepared = -1;
		// A track paused while preparing stays prepared but not started until the next PLAY.
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing, -1);
		}
	}

	/**
	 * A finished track resumes from its start next time. The list moves on by itself when it
	 * advances automatically or repeats; at its end the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Position 0 makes the finished track resume from its start.
		setState(PlayerState.Stopped, 0);
		// advance returns false at the end of the list, and the player then stops.
		if (playlist != null && (playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
				|| playlist.repeatMode != Playlist.RepeatMode.OFF) && playlist.advance(Playlist.AdvanceTrigger.AUTOMATIC))
			start(playlist.getCurrentItem(), -1);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Only a started player is paused; while preparing, only the state changes.
		if (state == PlayerState.Playing)
			player.pause();
		if (state == PlayerState.Playing || state == PlayerState.Preparing)
			setState(PlayerState.Paused, getPosition());
	}

	/** Stops, keeping where the track was as its resume position. */
	private void stop() {
		// The position is read before release, since getPosition needs the player.
		int position = getPosition();
		setPendingPlay(null);
		release();
		// Already stopped: no second broadcast or cache write.
		if (state != PlayerState.Stopped)
			setState(PlayerState.Stopped, position);
		setNowPlayingText(null);
	}

	/**
	 * NEXT or PREV: moves through the playlist by its order and repeat mode; the new track plays
	 * unless the player is stopped.
	 */
	private void move(boolean next) {
		if (playlist == null || !(next ? playlist.advance(Playlist.AdvanceTrigger.MANUAL) : playlist.previous()))
			return;
		// When stopped only the index moves; a later PLAY without an index plays the new track.
		if (state == PlayerState.Stopped)
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		else
			start(playlist.getCurrentItem(), -1);
	}

	private void release() {
		if (metadataTask != null) {
			// Cancelled so a late reply cannot retitle the next track.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	/** Stops and tells the screens why. */
	private void fail(String message) {
		release();
		// Position -1 keeps the entry's resume position.
		setState(PlayerState.Stopped, -1);
		setNowPlayingText(null);
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	/**
	 * Moves to newState and tells the screens. With the update-cache flag on, the current track's
	 * cache entry takes the state, and position (when not negative) as its resume position.
	 */
	private void setState(PlayerState newState, int position) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// Preparing is not written, so the entry keeps its previous state while the track loads.
		if (updateCache && cache != null && currentItem != null && newState != PlayerState.Preparing) {
			// A live stream has no position to resume from.
			if (position >= 0 && !currentItem.stream.isLive())
				cache.setProgress(currentItem.uri, position);
			cache.setState(currentItem.uri, newState == PlayerState.Paused ? CacheItem.CacheState.PAUSED
					: newState == PlayerState.Stopped ? CacheItem.CacheState.STOPPED
					: streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
	}

	/** A live stream's title comes from its metadata: the stream title, else the station name. */
	private void fetchMetadata(String uri) {
		metadataTask = new MetadataFetchTask(new MetadataFetchTask.OnMetadataListener() {
			@Override
			public void onMetadataReceived(String streamTitle, String stationName) {
				// The finished task is dropped so release does not cancel it.
				metadataTask = null;
				String text = streamTitle.length() > 0 ? streamTitle : stationName;
				if (text.length() > 0 && state != PlayerState.Stopped)
					setNowPlayingText(text);
			}
		}, METADATA_TIMEOUT_MILLIS);
		// The cast passes the array as the argument list itself.
		metadataTask.execute((Object[]) new String[] { uri });
	}

	private boolean isPending(Playlist loaded) {
		// A loaded playlist without an id never matches.
		return pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID));
	}

	private void playPending(Playlist loaded) {
		if (!isPending(loaded))
			return;
		Intent intent = pendingPlay;
		// Cleared before playing, which also unregisters the manager receiver.
		setPendingPlay(null);
		setPlaylist(loaded);
		playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
	}

	/**
	 * Keeps the PLAY that waits for its playlist (null: none), listening meanwhile to its manager
	 * for a load that fails.
	 */
	private void setPendingPlay(Intent intent) {
		pendingPlay = intent;
		if (managerReceiver != null) {
			// Only one manager receiver is registered at a time.
			broadcasts.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
		String prefix = intent != null ? intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) : null;
		if (prefix == null)
			return;
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				// Any failure broadcast by that manager fails the waiting PLAY, whichever playlist
				// it was about.
				setPendingPlay(null);
				fail(getString(R.string.audio_playlist_not_loaded));
			}
		};
		broadcasts.registerReceiver(managerReceiver, filter);
	}

	private void sendLoadIntent() {
		// pendingPlay must be set here; both callers ensure that before calling.
		PendingIntent load = pendingPlay.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (load != null)
			try {
				// The manager loads the playlist and then reports through onPlaylistLoaded, which
				// plays it.
				load.send();
				return;
			} catch (PendingIntent.CanceledException e) {
				// the manager is gone: the playlist cannot be loaded
			}
		setPendingPlay(null);
		fail(getString(R.string.audio_playlist_not_loaded));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so the screens' filters must add it too.
		broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
