// Stand-in for the Android Support Library's android.support.v4.view.PagerAdapter: the pages a
// ViewPager shows, made and dropped by position as the pager needs them.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	ViewPager pager;

	public abstract int getCount();

	/** Makes the page at this position, adds its view to the container and returns its key object. */
	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract void destroyItem(ViewGroup container, int position, Object object);

	public abstract boolean isViewFromObject(View view, Object object);

	/** The data changed: the pager builds its pages again. */
	public void notifyDataSetChanged() {
		// Unlike the library, getItemPosition never keeps pages.
		if (pager != null)
			pager.dataSetChanged();
	}
}
