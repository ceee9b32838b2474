// Stand-in for the Android Support Library's android.support.v4.content.CursorLoader: queries the
// ContentResolver off the main thread, delivers the Cursor on it, and queries again whenever the
// ContentResolver is notified of a change to the URI.
package android.support.v4.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor> {

	private final Uri uri;
	private final String[] projection;
	private final String selection;
	private final String[] selectionArgs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ContentObserver observer = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};
	private Cursor cursor;
	private boolean observing;
	private boolean loading;
	private boolean reloadPending;

	/** A loader for the query; the provider's default sort order applies. */
	public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
		super(context);
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}

	@Override
	protected void onStartLoading() {
		if (!observing) {
			// This stub watches the URI and its descendants; the library watches the loaded cursor
			// instead.
			getContext().getContentResolver().registerContentObserver(uri, true, observer);
			observing = true;
		}
		if (cursor != null)
			deliverResult(cursor);
		if (takeContentChanged() || cursor == null)
			forceLoad();
	}

	@Override
	protected void onForceLoad() {
		if (loading) {
			// the query running now is out of date: its result is dropped and a new one runs
			reloadPending = true;
			return;
		}
		loading = true;
		final ContentResolver resolver = getContext().getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Cursor result = resolver.query(uri, projection, selection, selectionArgs, null);
				if (result != null)
					result.getCount(); // fills the cursor window here, off the main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						loaded(result);
					}
				});
			}
		}, "CursorLoader").start();
	}

	private void loaded(Cursor result) {
		loading = false;
		if (isReset() || reloadPending) {
			close(result);
			if (reloadPending && !isReset()) {
				reloadPending = false;
				onForceLoad();
			}
			return;
		}
		Cursor old = cursor;
		cursor = result;
		if (isStarted())
			deliverResult(result);
		if (old != result)
			close(old);
	}

	@Override
	protected void onReset() {
		if (observing) {
			getContext().getContentResolver().unregisterContentObserver(observer);
			observing = false;
		}
		reloadPending = false;
		close(cursor);
		cursor = null;
	}

	private static void close(Cursor c) {
		if (c != null && !c.isClosed())
			c.close();
	}
}
