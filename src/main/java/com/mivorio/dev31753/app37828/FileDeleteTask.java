package com.mivorio.dev31753.app37828;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread, then tells its listener on the main thread whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Told on the main thread: ok when every file is gone. */
	public interface FileDeleteListener {
		void onComplete(boolean ok);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File file = new File(path);
			// A file already gone counts as deleted. &= goes on after a failure, so every path is
			// tried; with no paths the result is true.
			ok &= file.delete() || !file.exists();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (listener != null)
			listener.onComplete(ok);
	}
}
