// Stand-in for the Android Support Library's android.support.v4.app.FragmentStatePagerAdapter: a
// PagerAdapter whose pages are fragments, made by getItem and added to the pager as it needs them.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager manager;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		manager = fm;
	}

	/** The fragment for the page at this position. */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = getItem(position);
		manager.add(fragment, container);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Keeps no page state, unlike the library class.
		manager.remove((Fragment) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
