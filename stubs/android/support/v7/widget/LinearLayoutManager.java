// Stand-in for the Android Support Library's android.support.v7.widget.LinearLayoutManager: rows
// one under the other (vertical, not reversed).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	/** VERTICAL (1). */
	public int getOrientation() {
		return 1;
	}

	public boolean getReverseLayout() {
		return false;
	}

	public void scrollToPosition(int position) {
		if (view != null)
			view.scrollToPosition(position);
	}

	/** The first row shown whole, or RecyclerView.NO_POSITION when none is (or none is laid out yet). */
	public int findFirstCompletelyVisibleItemPosition() {
		return view == null ? RecyclerView.NO_POSITION : view.firstCompletelyVisible();
	}
}
