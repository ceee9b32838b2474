/*
 * Turns a request intent into a new default sound on the IntentService worker thread.
 * onHandleIntent reads the item, asset folder and sound type from extras, and setSound copies the
 * audio into a public folder, registers the copy in the media store and makes it the default. A
 * missing item, an exception or a failed media store insert all end in the ERROR broadcast, so a
 * sender can listen for just the two result actions.
 */
package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type):
 * copies its audio (a bundled asset in AUDIO_FOLDER, or the file or web address of its uri) into
 * the shared folder for that kind of sound, adds it to the media store and makes it the default.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra name and both result actions start with this string, so senders and receivers
	 * must build their names from it too.
	 */
	private static final String PREFIX = "com.mivorio.dev31753.app37828.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the copy is made the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			// A null item short-circuits to false without calling setSound, which leads to the
			// ERROR broadcast.
			set = item != null && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			// Copy, URL and media store failures end here as a logged warning and so as ERROR;
			// onHandleIntent does not rethrow them.
			Log.w("SetRingtoneService", e);
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		// A receiver's filter must list CATEGORY_DEFAULT, because every category of a broadcast
		// has to be in the filter for it to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// An alarm goes to the Alarms folder and a notification to the Notifications folder; every
		// other type, not just TYPE_RINGTONE, goes to the Ringtones folder.
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ?
				Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ?
				Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		directory.mkdirs();
		// The name is the part of the uri after its last '/', or the whole uri when there is none;
		// for example "sets/intro.mp3" becomes "intro.mp3", and a file already there with that
		// name is overwritten.
		File file = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
		// With folder "audio", the asset "intro.mp3" opens as "audio/intro.mp3"; a non-asset uri
		// containing "://" is fetched as a URL, and anything else is read as a local file path.
		InputStream in = item.isAsset() ?
				getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri) :
				item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file name's extension, and "audio/mpeg" is used when
		// the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For a type other than the three handled here, all three flags stay false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		// A rejected insert leaves the current default in place and reports ERROR.
		if (uri == null)
			return false;
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
