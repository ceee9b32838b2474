package com.mivorio.dev31753.app37828;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's SHOUTcast server: its 7.html page, "current listeners,
 * stream status, peak, max and unique listeners, bitrate, song title". It always ends with
 * onResult (the empty result when there is no status); before that, onError tells why with the
 * stream's uri: -1 the page is not a 7.html, -3 the server refuses it (both last), -2 it could not
 * be read (which may pass).
 */
public class StreamInfoTask extends TrackInfoTask<String, AudioItemResult> {

	public interface AudioItemListener {
		void onResult(AudioItemResult result);
		void onError(String url, int errorCode);
	}

	/**
	 * Six numbers, then the song title, which may hold commas, e.g. "<body>3,1,10,100,5,128,Artist
	 * - Song</body>" gives 3 current listeners and bitrate 128.
	 */
	private static final Pattern STATUS = Pattern.compile(
			"<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final AudioItemListener listener;
	private String url;
	private int error;

	public StreamInfoTask(AudioItemListener listener) {
		this.listener = listener;
	}

	/**
	 * For callers that want only the result: errors are dropped.
	 */
	public StreamInfoTask(final GetAudioInfoListener listener) {
		this(new AudioItemListener() {
			@Override
			public void onResult(AudioItemResult result) {
				listener.onGetAudioInfoResult(result);
			}

			@Override
			public void onError(String url, int errorCode) {
			}
		});
	}

	@Override
	protected AudioItemResult doInBackground(String... uris) {
		url = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// SHOUTcast serves its pages to browsers only.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -3;
					return null;
				}
				Matcher m = STATUS.matcher(new String(StreamUtils.readAll(connection.getInputStream()), "UTF-8"));
				if (!m.find()) {
					error = -1;
					return null;
				}
				return new AudioItemResult(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
						Integer.parseInt(m.group(6)), m.group(7));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			// NumberFormatException comes from a number beyond the int range.
			error = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioItemResult result) {
		// 0 means no error. onError always comes before onResult.
		if (error != 0)
			listener.onError(url, error);
		listener.onResult(result != null ? result : AudioItemResult.emptyMetadata());
	}
}
