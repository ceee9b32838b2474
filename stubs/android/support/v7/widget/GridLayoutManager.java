// Stand-in for the Android Support Library's android.support.v7.widget.GridLayoutManager: rows of
// spanCount equal columns, filled in order, one span per item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {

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

		public int getSpanSize() {
			return 1;
		}
	}

	private final int spanCount;

	public GridLayoutManager(Context context, int spanCount) {
		super(context);
		// A count below 1 becomes 1 here, where the library throws IllegalArgumentException.
		this.spanCount = Math.max(1, spanCount);
	}

	public int getSpanCount() {
		return spanCount;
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
