// Stand-in for the Android Support Library's android.support.v7.widget.LinearLayoutManager: rows
// one under the other (vertical, not reversed).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int VERTICAL = 1;

	public LinearLayoutManager(Context context) {
	}

	public int getOrientation() {
		return VERTICAL;
	}

	public boolean getReverseLayout() {
		return false;
	}

	public void scrollToPosition(int position) {
		// Unattached, this is dropped; the library keeps it pending.
		if (view != null)
			view.scrollToPosition(position);
	}

	/** The first row shown whole, or RecyclerView.NO_POSITION when none is (or none is laid out yet). */
	public int findFirstCompletelyVisibleItemPosition() {
		return view == null ? RecyclerView.NO_POSITION : view.firstCompletelyVisible();
	}
}
