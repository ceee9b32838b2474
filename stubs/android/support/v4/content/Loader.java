// Stand-in for the Android Support Library's android.support.v4.content.Loader: loads data, and loads
// it again when its content changes, delivering each result to its listener on the main thread.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> {

	public interface OnLoadCompleteListener<D> {
		void onLoadComplete(Loader<D> loader, D data);
	}

	private int id;
	private final Context context;
	private OnLoadCompleteListener<D> listener;
	private boolean started;
	private boolean reset = true;
	private boolean contentChanged;

	public Loader(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public int getId() {
		return id;
	}

	public void registerListener(int id, OnLoadCompleteListener<D> listener) {
		// A second registration replaces the listener; the library throws IllegalStateException.
		this.id = id;
		this.listener = listener;
	}

	public void deliverResult(D data) {
		if (listener != null)
			listener.onLoadComplete(this, data);
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isReset() {
		return reset;
	}

	public final void startLoading() {
		started = true;
		reset = false;
		onStartLoading();
	}

	public void forceLoad() {
		onForceLoad();
	}

	public void stopLoading() {
		started = false;
	}

	public void reset() {
		onReset();
		reset = true;
		started = false;
		contentChanged = false;
	}

	/** The data changed: a started loader loads again, a stopped one on its next start. */
	public void onContentChanged() {
		if (started)
			forceLoad();
		else
			contentChanged = true;
	}

	public boolean takeContentChanged() {
		boolean changed = contentChanged;
		contentChanged = false;
		return changed;
	}

	protected void onStartLoading() {
	}

	protected void onForceLoad() {
	}

	protected void onReset() {
	}
}
