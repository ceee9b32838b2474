// Stand-in for the Android Support Library's android.support.v7.widget.StaggeredGridLayoutManager:
// spanCount columns (vertical), each row put under the shortest column.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

	public static final int VERTICAL = 1;

	public static class LayoutParams extends RecyclerView.LayoutParams {

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public int getSpanIndex() {
			return spanIndex;
		}

		public boolean isFullSpan() {
			return false;
		}
	}

	private final int spanCount;

	/** Only the vertical orientation is laid out. */
	public StaggeredGridLayoutManager(int spanCount, int orientation) {
		// Unlike the library, which also lays out HORIZONTAL, any orientation but VERTICAL is
		// refused with IllegalArgumentException.
		if (orientation != VERTICAL)
			throw new IllegalArgumentException("only VERTICAL is laid out");
		this.spanCount = Math.max(1, spanCount);
	}

	public int getSpanCount() {
		return spanCount;
	}

	public int getOrientation() {
		return VERTICAL;
	}

	public boolean getReverseLayout() {
		return false;
	}

	@Override
	int spanCount() {
		return spanCount;
	}

	@Override
	boolean fits(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	@Override
	RecyclerView.LayoutParams params(Context context, AttributeSet attrs) {
		return new LayoutParams(context, attrs);
	}

	@Override
	RecyclerView.LayoutParams params(ViewGroup.LayoutParams source) {
		return new LayoutParams(source);
	}
}
