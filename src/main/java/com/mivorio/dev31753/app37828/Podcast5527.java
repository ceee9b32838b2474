/*
 * Lists one podcast's episodes in a RecyclerView and drives playback and downloads through two
 * bound services: an audio service that plays tracks, and a cache service that keeps download
 * state and saved progress for each URI. onStart binds both services and registers four local
 * broadcast receivers. onStop saves the playlist, cancels the cache status task, unbinds and
 * unregisters, in that order. The playlist is either built straight from resource arrays or loaded
 * and expanded by the playlist manager service; the manager's broadcasts replace the field and
 * resync it with the audio service. Context menu group ids link each episode's menu entries to the
 * actions run in onContextItemSelected, which either send intents to the services or ask for
 * permissions before setting a ringtone.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast5527 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it or starts its loader each time showDialog runs.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Intent extra key that carries the episode index to the episode screen, from both onItemClick
	 * and the goto-current-track menu action.
	 */
	static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	/**
	 * Joined as "Podcast5527/" + PLAYLIST_ID into the storage key of every playlist builder here,
	 * so a playlist built in onCreate and one rebuilt by reloadPlaylistFromFiles share one key.
	 */
	private static final String PLAYLIST_ID = "podcast_playlist_37828_31753_5527";
	/**
	 * Merged into the cache service after it switches to the shared "audio_cache.dat". A LOADED
	 * broadcast naming either of these two files makes the list refresh its cache state.
	 */
	private static final String CACHE_FILENAME = "Podcast5527_cache.dat";
    
	/**
	 * Used when setting as a ringtone or notification sound.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;
	/**
	 * The request code also records which sound to set: requestStorageThenSet and
	 * onRequestPermissionsResult both map these codes to RingtoneManager ring, notification and
	 * alarm types.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_READ_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * continues with the storage-permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String ANALYTICS_ACTIVITY_NAME = "Podcast5527";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";

	/**
	 * Holds -1 until onCreate replaces it with DefaultTitles' default index; share messages use it
	 * to choose the fallback title.
	 */
	int themeColor = -1;

	/**
	 * Together with pendingItemIndex, this holds a ringtone request while permission dialogs, the
	 * settings screen and the permission result run. A value of -1 means nothing is pending, and
	 * each path that ends the request resets both fields.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	/**
	 * Overwritten in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast that displayToast creates on first use and reuses, so a new message replaces
	 * the old text instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Fields shown in the track info dialog. showTrackInfo fills them, and they are saved and
	 * restored with the instance state so an open dialog keeps its content across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while track info is loading for this item. It is saved as "GettingTrackInfo", and
	 * on restore it makes onCreate request the playlist with a max age of zero.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	private int lastPlayPosition = -536870913;
	private int lastDuration = -536870913;
	/**
	 * cacheServiceBound is true from onServiceConnected until disconnect or onStop.
	 * cacheServiceStarted marks a bind already requested, so onStart does not bind a second time
	 * while the connection is still pending.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	/**
	 * These three flags start false and gate context menu groups 1, 2 and 3; while a flag is
	 * false, its group does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on each run of the blink runnable, so two runs return the time view to the
	 * visibility it had before.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index read from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of refreshList or the audio service connection first finds both service and
	 * playlist ready uses it, then resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Static, so all instances share it; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the PendingIntent that the cache service receives for "download and play". It asks
     * the audio service to play trackIndex, with player type 2, the playlist id when a playlist is
     * given, the manager prefix and an optional title. With flags 0, an existing PendingIntent
     * that has the same request code and an equal intent is returned without its extras being
     * replaced, so the caller passes a fresh code (onContextItemSelected uses
     * RequestCodes.next()).
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String trackTitle, int requestCode) {
        Intent notificationIntent = new Intent("com.mivorio.dev31753.app37828.audio.action.PLAY", null, context,
                AudioService.class);
        notificationIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", trackIndex);
        notificationIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            notificationIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_ID", playlist.id);
        }
        notificationIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast5527_PlaylistManager.getActionPrefix());
        // The title extra is left out when the title is null or empty, not sent as an empty
        // string.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            notificationIntent.putExtra("com.mivorio.dev31753.app37828.extra.TITLE", trackTitle);
        }
        Intent intent = Podcast5527_PlaylistManager.createLoadIntent(context, "Podcast5527_playlist.json");
        // The load intent gets a fresh request code from RequestCodes.next() so that this
        // PendingIntent does not reuse or overwrite the PendingIntent returned below, which uses
        // the caller's requestCode. The service can run the load intent to reload the saved
        // playlist before it acts on the play request.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), intent, 0);
        notificationIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return PendingIntent.getService(context, requestCode, notificationIntent, 0);
    }

    /**
     * Stores the pending action first, because onRequestPermissionsResult later reads
     * pendingItemIndex rather than a parameter. If WRITE_EXTERNAL_STORAGE is already granted, it
     * sets the sound at once and clears the pending state. Otherwise it requests the permission,
     * first through an explanation dialog when the system says a rationale should be shown.
     */
    private void requestStorageThenSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pendingRequestCode field, which holds the same value as
                                // the requestCode parameter because it was assigned above.
                                ActivityCompat.requestPermissions(Podcast5527.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // The negative button shares this listener, so every click other
                                // than OK drops the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing, but
            // the pending state is still cleared below.
            switch (requestCode) {
                case REQUEST_READ_EXTERNAL_STORAGE:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_READ_EXTERNAL_STORAGE_ALARM:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a dialog that leads to the system write-settings screen for this package; the
     * itemIndex is only kept in the pending fields. When the user comes back, onActivityResult
     * checks canWriteSettings and resumes with requestStorageThenSet using those fields.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen directly on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev31753.app37828"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons report to clickListener, which tells them apart by the which argument; Back or
     * a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * On connect, takes the service from the ServiceBinder and reconciles the playlists. If the
     * service has no playlist or an empty one, it receives this activity's playlist. If the
     * service's playlist matches this one, the activity adopts the service's instance so both
     * share its current index and state, and the adapter is pointed at it. It then starts the
     * cache status task and handles any autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			isPlayerDebugEnabled();
			// serviceRef.get() may yield null, so the reconciliation and autoplay steps run only
			// with both a playlist and a service.
			if (playlist != null && audioService != null) {
				// Update the playlist to reflect that of the audio service, if it is playing.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdateCache(isCacheStatusEnabled());
				} else if (playlist.matches(activePlaylist)) {
					// The playlist is the same as that of the audio service (i.e., its tracks have
					// a 1:1 mapping).
					playlist = activePlaylist;
					audioService.playerType = 2;
					audioService.setUpdateCache(isCacheStatusEnabled());
					isCacheStatusEnabled();
					EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				isCacheStatusEnabled();
				startCacheStatusTask();
				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and takes
				// precedence over pendingAutoPlay. Both are cleared so that a later rebind does
				// not start playback again. As in bindRecycler, it interrupts nothing.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					if (idle) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the options menu, so that onPrepareOptionsMenu can show or hide
			// goto_current_track now that a service exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; the audioService field keeps its reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;

	// -----------------
    // CACHE
    // -----------------

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The same switch-then-merge pair that onStart repeats when the service is already
			// bound; the LOADED receiver accepts either of the two filenames.
			audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILENAME);
			isCacheStatusEnabled();
			// Cache updates are switched on only when the service is playing this playlist.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setUpdateCache(true);
			}
			// The adapter is null until refreshList creates it, and refreshList then passes the
			// service to the new adapter itself.
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
            // The disconnected service and the adapter's snapshot are cleared so that no cache
            // state from it stays on screen.
            audioCacheService = null;
            isCacheStatusEnabled();
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
		}
	};
	private AudioCacheService audioCacheService;

	// -----------------
    // RECEIVERS
    // -----------------

	private AudioCacheServiceReceiver cacheReceiver;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Only the most recent task is kept here; startCacheStatusTask cancels the previous one before
	 * replacing it.
	 */
	private CacheStatusTask cacheStatusTask;
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	// Updates the seek bar and the current time once a second while playing.
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position; the seek bar then
					// gets -1 and the time reads "0:00".
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself only while the service is playing, so the updates end by
					// themselves after a pause or stop.
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(updateProgressRunnable, 1000L);
					}
					return;
				}
				isPlayerDebugEnabled();
			}
		}
	};
	/**
	 * Inflated by onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored. The playlist is handed over through the static
		// setCurrentPlaylist so the episode screen can read the same instance. CLEAR_TOP reuses an
		// episode activity already in the task, and the actual start is passed to
		// AdHelper.showInterstitial wrapped in an ActivityStarter.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast5527_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TRACK_INDEX, position);
		Podcast5527_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action (11 download and play, 12 download, 13 cancel, 14
		// stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share). Its item id carries
		// the playlist index, which onContextItemSelected reads back. Without a bound cache
		// service, share is the only entry that can appear.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// This branch covers remote downloadable items that are not yet downloaded; the
				// other branch covers local, non-downloadable and already downloaded items.
				if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState state;
						// Download is offered only outside the QUEUED, DOWNLOADING, DOWNLOADED and
						// PLAYING states. For example, an item that is STREAMING passes this test
						// but fails the check just below, so it gets "download" without "download
						// and play".
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					boolean downloading = audioCacheService != null
							&& audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is offered outside STREAMING, DOWNLOADING, DOWNLOADED and PLAYING.
					// For example, a QUEUED item fails the download test above but passes this
					// one, so its only cache entry is "stream".
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// Current means the service is playing this playlist and this index is the
					// playlist's current index; pause, stop and a live rewind apply only then.
					boolean currentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (currentTrack && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
					// Reads the state kept on the playlist, which syncPlaylistWithService copies
					// from the service, rather than asking the service.
					AudioService.PlayerState state = playlist.playerState;
					// Play is offered unless this exact track is current and playing.
					if (!currentTrack || state != AudioService.PlayerState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share depends only on shareEnabled, not on either service.
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5527_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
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
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(
							ANALYTICS_ACTIVITY_TYPE,
							"Play",
							ANALYTICS_ACTIVITY_NAME);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistCurrent()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistCurrent()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                    shuffleMode = Playlist.PlayOrder.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
			} else if (id == R.id.indicator_repeat) {
                // Moves on from the playlist's mode: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Steps through the repeat modes in order, each change showing its own toast.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			boolean wasContextMenu = true;
			boolean playStarted = false;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 15:
					// Intentional drop-through.
				case 14:
					playTrack(index);
					playStarted = true;
					handled = true;
					break;
				case 16:
					// Pause and stop act only when this index is the service's current track in
					// this playlist; otherwise the selection is swallowed.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setUpdateCache(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						handled = true;
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setUpdateCache(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						handled = true;
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
                        // For the current track, rewind seeks the service to 0 and resets the
                        // saved progress. For any other track it only resets the saved progress,
                        // so the next playTrack sends SEEK_TO 0 (0 passes its progress >= 0 test).
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setUpdateCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}
					break;
				// A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
				// service with the URI. Live streams and non-downloadable items are skipped.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", false);
								startService(intent);
							}
							handled = true;
						}
					}
					break;
				// The fresh request code keeps this play PendingIntent separate from earlier ones,
				// whose extras would otherwise be kept (see createPlayPendingIntent). The download
				// carries the PendingIntent, with AUTOPLAY set true.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev31753.app37828.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                playStarted = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            handled = true;
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							handled = true;
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev31753.app37828.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							handled = true;
						}
					}
					break;
				// The message comes from formatTrackLabel; when that is empty, the listening_to
				// string with the default title is used instead.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = formatTrackLabel(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
                        }
					}
					break;
				// Groups 1 to 3 share one flow: on API 23 and above without write-settings access,
				// the settings screen comes first, then the storage permission, then
				// setAsRingtoneOrSound.
				case 1:
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_READ_EXTERNAL_STORAGE, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_READ_EXTERNAL_STORAGE, index);
                        }
                        handled = true;
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                        handled = true;
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_READ_EXTERNAL_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_READ_EXTERNAL_STORAGE_ALARM, index);
                        }
                        handled = true;
					}
					break;
				// Records the item and shows the progress dialog; onPrepareDialog then starts the
				// loader that matches the item's kind.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean live = audioItem.stream.isLive();
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				default:
					wasContextMenu = false;
					break;
			}
			// Play is logged only for groups that start playback (14, 15, and 11 when its
			// PendingIntent was created).
			if (wasContextMenu) {
				if (playStarted) {
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(
							ANALYTICS_ACTIVITY_TYPE,
							"Play",
							ANALYTICS_ACTIVITY_NAME);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast5527_activity_title);
			recyclerView = (RecyclerView) findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

		// Holds -1 unless already set, so only the first pass picks the default index.
		if (themeColor == -1) {
			themeColor = DefaultTitles.getDefaultIndex(this);
		}
		boolean gettingMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back into the title view.
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(SPINNING_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			int trackToPlay = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrack = trackToPlay;
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		if (!Podcast5527_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5527_track_types, R.array.Podcast5527_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A track info dialog that was open
				// or loading lowers the max age to 0.
				long ageMillis = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || gettingMetadata) {
					ageMillis = 0L;
				}
				refreshPlaylistIfStale(ageMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Podcast5527/" + PLAYLIST_ID;
				// withResources returns the builder that the remaining settings are applied to,
				// filled from the four track arrays.
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Podcast5527_track_files, R.array.Podcast5527_track_titles, R.array.Podcast5527_track_descriptions, R.array.Podcast5527_track_types);
				trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
				trackBuilder.playOrder = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.mivorio.dev31753.app37828.Podcast5527_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Only a first creation, with no saved state, computes the flags while the manager is
			// busy; a recreated activity keeps its restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5527_track_types, R.array.Podcast5527_track_files);
				needRefresh = playlistExpandable;
			}
			if (Podcast5527_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Routes the volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once, at creation.
            displayRotation = display.getRotation();
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
                return builder.setView(trackInfoView)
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
                        .create();
            }
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no loader running, cancelling only dismisses the dialog and keeps
						// trackInfoItem.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	protected void onDestroy() {
		// Cancels any running track info loader and drops the references to the item and the
		// service before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Opens the episode screen only when the service is playing this playlist and a
			// current index exists; the break inside that test skips the "no current track" toast.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
					int index = playlist.currentIndex();
					if (currentPlaylist && index != -1) {
						Intent intent = new Intent(this, Podcast5527_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(EXTRA_TRACK_INDEX, index);
                        Podcast5527_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
                // The scroll position is saved first, because the expansion result rebuilds the
                // list and refreshList restores the position from preferences.
                saveListPosition();
				reloadPlaylistFromFiles();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(
						ANALYTICS_ACTIVITY_TYPE,
						"Refresh",
						ANALYTICS_ACTIVITY_NAME);
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", null);
				break;
			case R.id.shuffle_mode_on: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
				break;
			}
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String message = "";
				// The service's current track comes first: "listening to <title>" followed by its
				// URI, skipping a title that is empty or equal to the no_track text. Failing that,
				// the playlist's current item goes through formatTrackLabel, and failing both, the
				// default title is used. For example, title "Ep 3" with URI "u" gives
				// listening_to("Ep 3") + " u".
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getTrackTitle();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrent());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position, player state and current track index each time the screen
		// goes to the background.
		saveListPosition();
		configChangePending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the text has been laid out.
								// The offset is the restored trackInfoScrollY, which showTrackInfo
								// sets to 0 for a new dialog.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.stream.isLive()) {
						// A live URI equal to lastBadHtml skips the network request and shows
						// empty metadata right away.
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							Podcast5527StreamInfoListener listener = new Podcast5527StreamInfoListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, AudioItemResult.emptyMetadata());
						}
						break;
					}
					trackInfoItem = item;
					Podcast5527TrackMetadataCallback listener = new Podcast5527TrackMetadataCallback(this, item);
					if (item.isAsset()) {
						final AssetInfoLoader task = new AssetInfoLoader(listener);
						trackInfoTask = task;
						try {
							AssetFileDescriptor descriptor;
							String filepath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed to the asset path, for example
							// folder "pods" and URI "ep1.mp3" give "pods/ep1.mp3".
							if (folder != null && !"".equals(folder)) {
								filepath = folder + "/" + filepath;
							}
							descriptor = getAssets().openFd(filepath);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast5527TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				} else {
					// With no item recorded, an error toast is posted and the failure is logged.
					if (handler != null) {
						handler.post(new Podcast5527TrackInfoErrorToast(this));
					}
		            Analytics.logEvent(
		                ANALYTICS_ACTIVITY_TYPE,
		                "Show Track Info",
		                "Error (AudioItem null)");
				}
				break;
			}
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
				int index = playlist.currentIndex();
				enabled = (currentPlaylist && index != -1);
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_READ_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again
		// from the files, and a SAVED status reloads when older than one day (86,400,000 ms).
		if (playlistExpandable) {
			AdHelper.resume();
            PlaylistStatus status = Podcast5527_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylistFromFiles();
            } else if (status == PlaylistStatus.SAVED) {
                long ageMillis = 24L * 60L * 60L * 1000L;
                refreshPlaylistIfStale(ageMillis);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets the flag back to false.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
			if (scrollView != null) {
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
        outState.putBoolean(SPINNING_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		PlayerType defaultPlayerType = PodcastPreferences.getDefaultPlayMode(this);
		playerType = defaultPlayerType;

		// The started flag stops a second bind while the first connection is still pending.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent boundService = new Intent("com.mivorio.dev31753.app37828.audio.action.START", null, this, AudioService.class);
			boundService.putExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 2);
			bindService(boundService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
            Intent service = new Intent("com.mivorio.dev31753.app37828.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILENAME);
		}

		// Register for broadcasts once per instance.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Register for broadcasts from AudioService once per instance.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev31753.app37828.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register for broadcasts once per instance.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Register for broadcasts once per instance.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast5527_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// A bind still pending, or one whose service went away, is released as well.
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
        EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCacheService(null);
        }
        // Called while the field still holds the service, since the unbind below sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
        
		if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these views makes setStatusText and playTrack look them up again after the
		// activity restarts.
		titleView = null;
		progressSeekBar = null;
		stopRefreshAnimation();
	}

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
		// A swatch of -1 leaves the toolbar color unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Clears the loader state at once, then on the handler removes the progress dialog and fills
	 * the dialog fields. Metadata other than the shared emptyMetadata() instance, compared by
	 * identity, appends its description to the title and builds the listener status block. For
	 * example, title "Show" with description "Live" gives "Show", two line separators, then
	 * "Live". Artist, album and year are always emptied, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final AudioItemResult metadata) {
		// Clean up before displaying.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					if (metadata != null && metadata != AudioItemResult.emptyMetadata()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getDescription().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getDescription() : item.title;
						// A non-zero online field picks the "online" text; the count lines follow,
						// each on its own line.
						String shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Set the trackInfoScrollY to zero so that it does not scroll when displaying the
					// track info window.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					Analytics.logEvent(
					    ANALYTICS_ACTIVITY_TYPE,
					    "Show Track Info",
					    isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

    private CacheSnapshot adapterSource;

	private MenuItem refreshItem;

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only for a URI that belongs to this
	 * playlist. LOADED for either cache file reruns the status task and redraws. ERROR shows the
	 * message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheStatusEnabled();
			final String action = intent.getAction();
			if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev31753.app37828.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int index = playlist.indexOf(fromUri);
				}
			} else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int index = playlist.indexOf(fromUri);
					if (index != -1) {
						Toast.makeText(Podcast5527.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev31753.app37828.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast5527.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist. A state change
	 * redraws the list, a position change moves the seek bar and time text, and an error message
	 * becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlaylistCurrent()) {
				return;
			}

			if ("com.mivorio.dev31753.app37828.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev31753.app37828.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev31753.app37828.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					isPlayerDebugEnabled();
				}
			} else if ("com.mivorio.dev31753.app37828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingDebugEnabled();
			} else if ("com.mivorio.dev31753.app37828.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev31753.app37828.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev31753.app37828.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}

	}

	/**
	 * Runs on a background thread and brings cache entries in line with the files on disk and with
	 * the service's current track. It returns whether anything changed, so onPostExecute redraws
	 * the list only then.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// The services are read once, as onStop clears their fields on the main thread.
			final AudioCacheService audioCacheService = Podcast5527.this.audioCacheService;
			final AudioService audioService = Podcast5527.this.audioService;
			if (playlist != null && audioCacheService != null) {
				boolean enableCache = CachePrefs.isFileCheckEnabled();
				boolean autoDownload = CachePrefs.isAutoDownload();
				if (audioService != null) {
					boolean audioPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem item = audioPlaylist ? audioService.getCurrentItem() : AudioItem.emptyItem();
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem catalogItem = playlist.getItem(i);
                        if (catalogItem == null) {
                            continue;
                        }
						String uri = catalogItem.uri;
						boolean audioItem = catalogItem.isSameAs(item);
						if (audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// Available entries are marked unavailable when their file is missing
							// and file checking is on.
							if (cacheItem.available) {
								// With file checking off, fileAvailable is true, so available
								// entries are never marked missing.
								boolean fileAvailable = !enableCache || checkSaveFileAvailable(cacheItem.fileName);
								if (!fileAvailable) {
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An unavailable DOWNLOADED entry becomes available again when its
								// file is found. Otherwise, including whenever checking is off, it
								// is reset to NONE.
								boolean fileAvailable = enableCache && checkSaveFileAvailable(cacheItem.fileName);
								if (fileAvailable) {
									audioCacheService.setAvailable(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued entries start downloading, except live
							// streams and items that cannot be downloaded.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (catalogItem.isDownloadable() && !catalogItem.stream.isLive()) {
									audioCacheService.download(catalogItem.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING entry that is not the service's current
								// item in this playlist is set to STOPPED, so only one entry keeps
								// a playing mark.
								if (!audioPlaylist || !audioItem) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (audioPlaylist) {
							if (audioItem) {
								CacheItem.CacheState newState = null;
								AudioCacheService target = null;
								// The current item takes STREAMING, PLAYING or PAUSED from the
								// service; a stopped service leaves its state unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										target = audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										target = audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									target = audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								if (target != null) {
									target.setState(uri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only file availability is reconciled.
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem catalogItem = playlist.getItem(i);
                        if (catalogItem == null) {
                            continue;
                        }
						String uri = catalogItem.uri;
						if (audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								if (!enableCache || checkSaveFileAvailable(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setAvailable(uri, false);
								changed = true;
							} else {
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = enableCache && checkSaveFileAvailable(cacheItem.fileName);
									if (fileAvailable) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
            // result is the changed flag returned by doInBackground.
            if (!isCancelled() && result.booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Reads the field rather than the task's local copy, so it returns false once onStop has
     * cleared the service, and also for a null or empty file name.
     */
    private boolean checkSaveFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev31753.app37828.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's, reset repeat to OFF, set
	 * the play order, sync it with the service and rebuild the list. LOADED also saves the
	 * playlist back to file; EXPANDED stops the refresh animation instead. NOT_LOADED starts an
	 * expansion from the resource files. ERROR stops the animation only for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				AudioService audioService = Podcast5527.this.audioService;
				// Tested against the old playlist, before it is replaced below: the service gets
				// the new playlist only if it had none or a matching one.
				boolean audioPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = currentShuffleMode();
				Playlist loadedPlaylist = Podcast5527_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylistToFile();
                    if (audioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					}
					isPlaylistDebugEnabled();
					isPlayerDebugEnabled();
					isCacheStatusEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylistFromFiles();
			} else if ("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				AudioService audioService = Podcast5527.this.audioService;
				boolean audioPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = currentShuffleMode();
				Playlist loadedPlaylist = Podcast5527_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncPlaylistWithService(playlist);
					refreshList();
                    if (audioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					}
					isCacheStatusEnabled();
					supportInvalidateOptionsMenu();
				}
                stopRefreshAnimation();
			} else if ("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra holds a PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
                            stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	// Keeps the current track and player state of a new playlist in line with the audio service.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service holds a different instance that matches the new playlist, the service's
		// current index is carried over. If the service playlist's index no longer points at the
		// service's current item, the item is looked up in the new playlist, first as an item and
		// then by URI. For example, an episode at index 4 that moved to index 2 in the refreshed
		// list is found at 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service already holds this activity's own instance, the new playlist
				// keeps its own index.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a playlist; after that, the service always
				// receives the new playlist.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Builds "title (artist, album, date) uri" and leaves out missing parts. Example: title "Ep
	 * 1", album "S2" and no artist or date give "Ep 1 (S2) uri". With no title, only the URI is
	 * used. The result is wrapped in the "listening to" string, unless it is empty.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String pubDate = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							// The date string goes through DateParser and is shown as a locale
							// date with an abbreviated month.
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (!hasAlbum) {
						if (hasDate) {
							details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					title = details + ")";
				}
				label = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		// An empty label stays empty, not wrapped, so callers can detect it and fall back to the
		// default title.
		return label.length() == 0 ? label : getString(R.string.listening_to, label);
	}

	/**
	 * Looks the view up only while the field is null, then keeps it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * A new task starts on each call, and the previous one is cancelled. The field keeps only the
	 * latest one, which is the one onStop cancels.
	 */
	private void startCacheStatusTask() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute();
		}
	}

	// Fixed flags; callers ignore most of their results.
	private static boolean isPlayerDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingDebugEnabled() {
		return false;
	}

	private static boolean isCacheStatusEnabled() {
		return true;
	}

	private static boolean isPlaylistDebugEnabled() {
		return false;
	}

	/**
	 * True for any non-null URI other than lastBadHtml; while lastBadHtml is null, every non-null
	 * URI counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

	/**
	 * Saved and restored as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the description dialog, saved while it shows and reset to 0 by
	 * showTrackInfo.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * Gives "podcast_event", built from the lower-cased activity type.
	 */
	private static String analyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }
    
    /**
     * Builds an empty playlist configured like the one in onCreate and publishes it through
     * setCurrentPlaylist before the EXPAND request. The request names the four track arrays and
     * the playlist file, and asks for a save after expanding. The local playlist does not touch
     * the field; the field changes only when PLAYLIST_EXPANDED arrives.
     */
    private void reloadPlaylistFromFiles() {
		Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast5527_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast5527/" + PLAYLIST_ID;
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev31753.app37828.Podcast5527_Episode";
        Playlist playlist = builder.build();
        Podcast5527_PlaylistManager.setCurrentPlaylist(playlist);
	
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5527_track_files);
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5527_track_titles);
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5527_track_descriptions);
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5527_track_types);
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast5527_playlist.json");
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

    /**
     * Creates the adapter on the first call and afterwards passes it the current playlist and
     * cache service. It then scrolls to the "listIndex" saved by saveListPosition. With a service
     * and playlist present, it handles autoplay: the requested track is used up even when the
     * service is busy and nothing starts.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast5527));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
			}
		}
        
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
        
		if (playlist != null) {
			AudioService audioService = this.audioService;
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// Autoplay starts a track only when the service is stopped, or paused on a
					// different playlist, so that a paused episode of this podcast is not
					// restarted.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (pendingAutoPlay){
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// With no autoplay request, it returns here and leaves pendingAutoPlay as it
					// is.
					return;
				}
				pendingAutoPlay = false;
			}
		}
    }

    /**
     * Returns SEQUENTIAL; every playlist built here and both playlist receivers take their play
     * order from it.
     */
    private Playlist.PlayOrder currentShuffleMode() {
	    Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
	    return playOrder;
	}

    private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first completely visible row; -1, meaning an empty list or no row fully
			// visible, is saved as 0. The player state and current index are stored too, and
			// commit writes synchronously.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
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
	 * True only with a service whose playlist matches this one; it gates previous, next and all
	 * handling in AudioServiceReceiver.
	 */
	private boolean isPlaylistCurrent() {
		boolean current = false;
		if (audioService != null && playlist != null) {
			current = playlist.matches(audioService.getPlaylist());
		}
		return current;
	}

    private boolean canWriteSettings() {
        // Below API 23 this is always true, because the write-settings grant does not exist there.
        boolean permissionToWriteSettings = true;
        // Check the SDK version and whether the permission is already granted or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            permissionToWriteSettings = false;
        }
        return permissionToWriteSettings;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the SoundBoardActivity preferences file. A toast appears only for a non-empty status: the
     * repeat indicator passes one, the menu items pass null. The playlist receivers later reset
     * the mode to OFF when a new playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev31753.app37828.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            displayToast(status);
        }
    }

    private void displayToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String statusText;

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, and shows it in the
     * track_title view.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private boolean configChangePending;
    private static boolean downloadEnabled = true;


    /**
     * Publishes the current playlist through setCurrentPlaylist before the SAVE request, together
     * with the playlist file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.action.SAVE", null, Podcast5527.this, Podcast5527_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast5527_playlist.json");
        Podcast5527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the current index first, so the adapter and the service both see it. Without an adapter
     * item or a service, nothing is sent, but the index has still moved. The play intent carries
     * saved progress as SEEK_TO when it is 0 or more, so playback resumes where it stopped. If the
     * service is not bound yet, it is also bound with this same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCache(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast5527.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev31753.app37828.extra.SEEK_TO", progress);
                }
            }
            startService(serviceIntent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Requires mounted external storage, and refuses live streams. A ringtone is refused when
     * TelephonyManager reports no phone type; a missing TelephonyManager counts as having a phone.
     * Alarm and notification sounds skip that check. The item, its folder and the type go to
     * SetRingtoneService, whose outcome comes back as a broadcast.
     */
    private void setAsRingtoneOrSound(int index, int setType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.stream.isLive()) {
                        String soundType = soundTypeName(setType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        boolean hasPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (hasPhone || (setType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev31753.app37828.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = soundTypeName(setType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than alarm, notification or ringtone; setAsRingtoneOrSound passes
     * only those three.
     */
    private String soundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    /**
     * Asks the manager to load the saved playlist file, giving a maximum age. onCreate passes
     * 86,400,000 ms, or 0 when track info was open. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylistIfStale(long ageMillis) {
		Intent intent = new Intent("com.mivorio.dev31753.app37828.Podcast5527.PlaylistManager.action.LOAD", null, Podcast5527.this, Podcast5527_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.FILENAME", "Podcast5527_playlist.json");
		intent.putExtra("com.mivorio.dev31753.app37828.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
    }

    /**
     * If the refresh menu item exists, its action view is expanded now. Otherwise refreshSpinning
     * records the request, and onCreateOptionsMenu starts the animation once the item exists; the
     * flag is also saved under SPINNING_KEY.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when there is one and always clears the pending spin.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private boolean refreshSpinning;
    /**
     * Instance-state keys written by onSaveInstanceState and read by onCreate.
     */
    private static final String SPINNING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry is kept only when this is true; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Built in onCreate, replaced by the service's instance on connect when the two match, and
     * replaced by the manager's playlist on LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;

    private SeekBar progressSeekBar;

    private TextView currentTimeView;
    private TextView titleView;

    private int toolbarColor;
    private boolean pendingAutoPlay;

    /**
     * True when the track resources mark the playlist as one the manager must expand. It decides
     * between the manager path and direct building, and whether onStop and onRestart save or
     * refresh.
     */
    private boolean playlistExpandable;
}
