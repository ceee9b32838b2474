package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on a worker thread, and reports each
 * step by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A response
 * of an unacceptable type is refused, so an error page is never stored as audio.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev31753.app37828.FileDownloader";
	private static final String EXTRA = "com.mivorio.dev31753.app37828.extra.";
	/** PROGRESS goes out at most this often (ms), and once more at the end. */
	private static final long PROGRESS_INTERVAL = 250;
	private static final int TIMEOUT = 30000;

	/** When each uri was last cancelled: its requests made until then are cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is noted here, on the main thread, because the worker may be busy with the very
		// download it cancels.
		if (intent != null && (PREFIX + ".action.CANCEL").equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A cancel without TIMESTAMP counts from now, so it covers every request made so far.
			if (fromUri != null)
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelled = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A cancel stamped 1000 cancels requests stamped 900 or 1000, but not 1100. A request with
		// no TIMESTAMP reads as 0, so any cancel of its uri cancels it.
		return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// No action is a download; CANCEL was handled in onStartCommand.
		if (request == null || request.getAction() != null)
			return;
		if (isCancelled(request)) {
			localBroadcastManager.sendBroadcast(broadcast("CANCELLED", request));
			return;
		}
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			// Sent before DOWNLOADING, so a listener can see ERROR with no DOWNLOADING first.
			sendError(request, getString(R.string.file_exists, file.getPath()));
			return;
		}
		localBroadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The message carries the code and reason, e.g. "404 Not Found".
				sendError(request, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
				return;
			}
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && StreamUtils.hasContentType(connection, refused)) {
				sendError(request, getString(R.string.download_refused, connection.getContentType()));
				return;
			}
			// getContentLength is -1 when the size is unknown or past the int range; TOTAL_BYTES 0
			// means no size is known.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long reported = SystemClock.uptimeMillis();
				// Cancellation is checked before each read, so the download stops within one
				// buffer of a cancel, unless a read is blocked (up to TIMEOUT).
				for (int n; !isCancelled(request) && (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					done += n;
					if (SystemClock.uptimeMillis() - reported >= PROGRESS_INTERVAL) {
						sendProgress(request, done, total);
						reported = SystemClock.uptimeMillis();
					}
				}
			}
			// Checked again after the streams close, so a cancel that lands after the last read
			// still deletes the file.
			if (isCancelled(request)) {
				file.delete();
				localBroadcastManager.sendBroadcast(broadcast("CANCELLED", request));
				return;
			}
			// A last PROGRESS with the full count, since the interval may have held back the final
			// one.
			sendProgress(request, done, total);
			// Only DOWNLOADED carries the autoplay extras. It is sent after the file is closed, so
			// a listener reads the file whole.
			localBroadcastManager.sendBroadcast(broadcast("DOWNLOADED", request)
					.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
		} catch (IOException e) {
			// Removes a partial file so it is never taken for a finished one.
			file.delete();
			sendError(request, getString(R.string.download_failed, e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** A broadcast of kind about request: its uri, path and cache file. */
	private static Intent broadcast(String kind, Intent request) {
		Intent intent = new Intent(PREFIX + ".broadcast." + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void sendProgress(Intent request, long done, long total) {
		localBroadcastManager.sendBroadcast(broadcast("PROGRESS", request)
				.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
	}

	private void sendError(Intent request, String message) {
		localBroadcastManager.sendBroadcast(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}
}
