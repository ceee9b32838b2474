// Stand-in for the Android Support Library's android.support.v4.app.LoaderManager: keeps an
// activity's loaders by id, starts and stops them with the activity and hands their results to the
// callbacks on the main thread.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}

	/** One loader with its callbacks and its last result. */
	private static final class Info<D> implements Loader.OnLoadCompleteListener<D> {
		final Loader<D> loader;
		final LoaderCallbacks<D> callbacks;
		D data;
		boolean haveData;

		Info(Loader<D> loader, LoaderCallbacks<D> callbacks) {
			this.loader = loader;
			this.callbacks = callbacks;
		}

		@Override
		public void onLoadComplete(Loader<D> loader, D result) {
			data = result;
			haveData = true;
			callbacks.onLoadFinished(loader, result);
		}
	}

	private final SparseArray<Info<?>> loaders = new SparseArray<>();
	private boolean started;

	LoaderManager() {
	}

	/**
	 * Makes the loader with this id through onCreateLoader if there is none yet, and starts it when
	 * the activity is started; an existing loader delivers its last result again.
	 */
	@SuppressWarnings("unchecked")
	public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
		Info<D> info = (Info<D>) loaders.get(id);
		if (info == null) {
			info = new Info<>(callbacks.onCreateLoader(id, args), callbacks);
			info.loader.registerListener(id, info);
			loaders.put(id, info);
			if (started)
				info.loader.startLoading();
		} else if (info.haveData && started) {
			callbacks.onLoadFinished(info.loader, info.data);
		}
		return info.loader;
	}

	void start() {
		started = true;
		for (int i = 0; i < loaders.size(); i++)
			loaders.valueAt(i).loader.startLoading();
	}

	void stop() {
		started = false;
		for (int i = 0; i < loaders.size(); i++)
			loaders.valueAt(i).loader.stopLoading();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void destroy() {
		for (int i = 0; i < loaders.size(); i++) {
			Info info = loaders.valueAt(i);
			if (info.haveData)
				info.callbacks.onLoaderReset(info.loader);
			info.loader.reset();
		}
		loaders.clear();
	}
}
