// Stand-in for the Android Support Library's android.support.v4.app.Fragment: a part of an
// activity's screen with its own view and lifecycle, driven by the FragmentManager.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	static final int INITIALIZING = 0;
	static final int CREATED = 1;
	static final int RESUMED = 2;

	int state = INITIALIZING;
	FragmentManager manager;
	ViewGroup container;
	private FragmentActivity activity;
	private View view;
	private Bundle arguments;

	public Fragment() {
	}

	public void setArguments(Bundle args) {
		arguments = args;
	}

	public final Bundle getArguments() {
		return arguments;
	}

	/** The activity while the fragment is attached, otherwise null. */
	public final FragmentActivity getActivity() {
		return activity;
	}

	public View getView() {
		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Steps through the lifecycle to the target state: create (with the view in its container), resume, and back. */
	void moveTo(int target) {
		// Only onCreate, onCreateView, onResume and onPause run here, unlike the library.
		while (state < target) {
			if (state == INITIALIZING) {
				activity = manager.activity;
				onCreate(null);
				view = onCreateView(activity.getLayoutInflater(), container, null);
				if (view != null && container != null)
					container.addView(view);
			} else {
				onResume();
			}
			state++;
		}
		while (state > target) {
			if (state == RESUMED) {
				onPause();
			} else {
				if (view != null && container != null)
					container.removeView(view);
				view = null;
				activity = null;
			}
			state--;
		}
	}
}
