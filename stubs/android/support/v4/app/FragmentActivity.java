// Stand-in for the Android Support Library's android.support.v4.app.FragmentActivity: an Activity
// that hosts support fragments and loaders and moves them with its own lifecycle.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private final FragmentManager fragments = new FragmentManager(this);
	private final LoaderManager loaders = new LoaderManager();

	public FragmentManager getSupportFragmentManager() {
		return fragments;
	}

	public LoaderManager getSupportLoaderManager() {
		return loaders;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/** What to keep across a configuration change; called when the activity is destroyed for one. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the custom object itself; the library wraps it with fragment and loader state.
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		fragments.dispatch(Fragment.CREATED);
		loaders.start();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		fragments.dispatch(Fragment.RESUMED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		fragments.dispatch(Fragment.CREATED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		loaders.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fragments.dispatch(Fragment.INITIALIZING);
		loaders.destroy();
	}
}
