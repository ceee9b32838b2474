// Stand-in for the Android Support Library's android.support.v4.app.FragmentManager: keeps an
// activity's fragments, runs committed transactions on the main thread and moves the fragments
// with the activity's lifecycle.
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {

	final FragmentActivity activity;
	final ArrayList<Fragment> added = new ArrayList<>();
	private final ArrayList<FragmentTransaction> pending = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int state = Fragment.INITIALIZING;

	FragmentManager(FragmentActivity activity) {
		this.activity = activity;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}

	void enqueue(FragmentTransaction transaction) {
		pending.add(transaction);
		handler.post(new Runnable() {
			@Override
			public void run() {
				executePending();
			}
		});
	}

	private void executePending() {
		while (!pending.isEmpty())
			pending.remove(0).run();
	}

	void add(Fragment fragment, ViewGroup container) {
		fragment.manager = this;
		fragment.container = container;
		added.add(fragment);
		fragment.moveTo(state);
	}

	void remove(Fragment fragment) {
		added.remove(fragment);
		fragment.moveTo(Fragment.INITIALIZING);
	}

	/** The activity reached a new state: pending transactions run, then every fragment follows. */
	void dispatch(int newState) {
		state = newState;
		executePending();
		for (Fragment fragment : new ArrayList<>(added))
			fragment.moveTo(newState);
	}
}
