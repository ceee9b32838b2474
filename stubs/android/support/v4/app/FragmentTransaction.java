// Stand-in for the Android Support Library's android.support.v4.app.FragmentTransaction: fragment
// replacements that run, in order, once committed.
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentTransaction {

	private final FragmentManager manager;
	private final ArrayList<Object[]> replacements = new ArrayList<>();

	FragmentTransaction(FragmentManager manager) {
		this.manager = manager;
	}

	/** Removes the fragments in the container and adds this one in their place. */
	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		replacements.add(new Object[] { containerViewId, fragment });
		return this;
	}

	/** Schedules the transaction on the main thread; it is not put on a back stack, so -1. */
	public int commit() {
		manager.enqueue(this);
		return -1;
	}

	void run() {
		for (Object[] r : replacements) {
			ViewGroup container = (ViewGroup) manager.activity.findViewById((Integer) r[0]);
			if (container == null)
				throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString((Integer) r[0]));
			for (Fragment fragment : new ArrayList<>(manager.added))
				if (fragment.container == container)
					manager.remove(fragment);
			manager.add((Fragment) r[1], container);
		}
	}
}
