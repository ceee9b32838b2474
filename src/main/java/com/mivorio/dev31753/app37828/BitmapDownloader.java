package com.mivorio.dev31753.app37828;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it, scaled down by BitmapSizing when it is large. Blocks, so it
 * runs on a worker thread.
 */
public final class BitmapDownloader {
	/** The size an image is decoded for at most (BitmapSizing may lower it). */
	private static final int REQUESTED_SIZE = 1024;

	private BitmapDownloader() {
	}

	/** The image at url, or null when it can't be had or decoded. */
	public static Bitmap download(String url) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			// Waits at most 15 s to connect and 30 s between reads; a timeout is an IOException
			// and gives null.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			// Any other status gives null, with no body read.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The whole body is kept in memory because it is decoded twice: once for its size,
			// once for its pixels.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this only fills outWidth and outHeight; no pixels are
			// allocated.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = BitmapSizing.computeSampleSize(options, REQUESTED_SIZE, REQUESTED_SIZE);
			options.inJustDecodeBounds = false;
			// Null when the bytes are not an image BitmapFactory can decode.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}
}
