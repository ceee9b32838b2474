// Stand-in for the Android Support Library's android.support.v7.widget.RecyclerView: shows the
// adapter's rows in the layout manager's order and columns, with the item decorations' offsets and
// drawing, scrolls them vertically, and binds them again, reusing their holders, when the adapter's
// data changes. Every row is laid out; there is no windowing of off-screen rows.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;

	public abstract static class Adapter<VH extends ViewHolder> {
		final ArrayList<RecyclerView> views = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public long getItemId(int position) {
			return -1;
		}

		public final void notifyDataSetChanged() {
			for (RecyclerView view : new ArrayList<>(views))
				view.dataChanged();
		}

		public final void notifyItemInserted(int position) {
			// Every row is bound again, as for notifyDataSetChanged; the library updates only the
			// inserted row and shifts the later positions.
			notifyDataSetChanged();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			if (itemView == null)
				throw new IllegalArgumentException("itemView may not be null");
			this.itemView = itemView;
		}

		/** The row's position in the adapter, or NO_POSITION when it shows none. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/** Places the rows; the base arranges them in one column. */
	public abstract static class LayoutManager {
		RecyclerView view;

		int spanCount() {
			return 1;
		}

		boolean fits(ViewGroup.LayoutParams params) {
			return params instanceof LayoutParams;
		}

		LayoutParams params(Context context, AttributeSet attrs) {
			return new LayoutParams(context, attrs);
		}

		LayoutParams params(ViewGroup.LayoutParams source) {
			return new LayoutParams(source);
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		ViewHolder holder;
		final Rect insets = new Rect();
		int spanIndex;
		int x;
		int y;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) source;
				setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
			}
		}
	}

	public abstract static class ItemDecoration {
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}

		public void onDraw(Canvas c, RecyclerView parent, State state) {
		}
	}

	/** Told when the rows scroll. */
	public abstract static class OnScrollListener {
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}

	public static class State {
		int itemCount;

		public int getItemCount() {
			return itemCount;
		}
	}

	private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
	private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
	private final ArrayList<ViewHolder> holders = new ArrayList<>();
	private final ArrayList<ViewHolder> pool = new ArrayList<>();
	private final State state = new State();
	private final Rect offsets = new Rect();
	private final int touchSlop;
	private Adapter adapter;
	private LayoutManager layout;
	private int contentHeight;
	private int pendingScroll = NO_POSITION;
	private boolean binding;
	private boolean changedWhileBinding;
	private float downY;
	private float lastY;
	private boolean dragging;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setVerticalScrollBarEnabled(true);
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.views.remove(this);
		recycleAll();
		pool.clear();
		this.adapter = adapter;
		if (adapter != null)
			adapter.views.add(this);
		dataChanged();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LayoutManager layout) {
		if (this.layout != null)
			this.layout.view = null;
		this.layout = layout;
		if (layout != null)
			layout.view = this;
		dataChanged();
	}

	public LayoutManager getLayoutManager() {
		return layout;
	}

	/** Rows are measured on every layout, so the hint changes nothing. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void addItemDecoration(ItemDecoration decoration) {
		decorations.add(decoration);
		requestLayout();
		invalidate();
	}

	public void addOnScrollListener(OnScrollListener listener) {
		scrollListeners.add(listener);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollListener listener : new ArrayList<>(scrollListeners))
			listener.onScrolled(this, l - oldl, t - oldt);
	}

	/** Scrolls so that the row at this position is at the top, at the next layout. */
	public void scrollToPosition(int position) {
		pendingScroll = position;
		requestLayout();
	}

	public int getChildAdapterPosition(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		return params instanceof LayoutParams && ((LayoutParams) params).holder != null
				? ((LayoutParams) params).holder.position : NO_POSITION;
	}

	/** The child's bounds with its margins and its decorations' offsets. */
	public void getDecoratedBoundsWithMargins(View view, Rect outBounds) {
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		outBounds.set(view.getLeft() - lp.insets.left - lp.leftMargin, view.getTop() - lp.insets.top - lp.topMargin,
				view.getRight() + lp.insets.right + lp.rightMargin, view.getBottom() + lp.insets.bottom + lp.bottomMargin);
	}

	private void recycleAll() {
		for (ViewHolder holder : holders) {
			holder.position = NO_POSITION;
			pool.add(holder);
		}
		holders.clear();
		removeAllViewsInLayout();
	}

	/** Binds every row again, reusing the holders of the rows shown before. */
	@SuppressWarnings("unchecked")
	void dataChanged() {
		// A change reported while rows are being bound is not refused here; it makes the loop
		// below bind every row again. The library throws IllegalStateException for adapter changes
		// made during layout.
		if (binding) {
			changedWhileBinding = true;
			return;
		}
		binding = true;
		try {
			do {
				changedWhileBinding = false;
				recycleAll();
				int count = adapter == null || layout == null ? 0 : adapter.getItemCount();
				state.itemCount = count;
				for (int position = 0; position < count; position++) {
					// Every holder is created with view type 0, and any pooled holder is reused
					// for any row; the library keeps holders apart by the adapter's item view
					// type.
					ViewHolder holder = !pool.isEmpty() ? pool.remove(pool.size() - 1) : adapter.onCreateViewHolder(this, 0);
					holder.position = position;
					adapter.onBindViewHolder(holder, position);
					ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
					LayoutParams lp = layout.fits(params) ? (LayoutParams) params
							: params != null ? layout.params(params) : layout.params(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					lp.holder = holder;
					if (holder.itemView.getParent() instanceof ViewGroup)
						((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
					addViewInLayout(holder.itemView, -1, lp, true);
					holders.add(holder);
				}
			} while (changedWhileBinding);
		} finally {
			binding = false;
		}
		requestLayout();
		invalidate();
	}

	/** Measures the rows and works out where each goes; returns the height they take. */
	private int arrange(int width) {
		int spans = layout.spanCount();
		boolean staggered = layout instanceof StaggeredGridLayoutManager;
		int[] columnBottoms = new int[spans];
		int rowTop = 0;
		int rowBottom = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int span = i % spans;
			if (staggered && i >= spans) {
				// a staggered row goes under the shortest column
				for (int s = 0; s < spans; s++)
					if (columnBottoms[s] < columnBottoms[span])
						span = s;
			} else if (!staggered && span == 0) {
				rowTop = rowBottom;
			}
			lp.spanIndex = span;
			lp.insets.setEmpty();
			for (ItemDecoration decoration : decorations) {
				offsets.setEmpty();
				decoration.getItemOffsets(offsets, child, this, state);
				lp.insets.left += offsets.left;
				lp.insets.top += offsets.top;
				lp.insets.right += offsets.right;
				lp.insets.bottom += offsets.bottom;
			}
			int left = width * span / spans;
			int right = width * (span + 1) / spans;
			int childWidth = right - left - lp.insets.left - lp.insets.right - lp.leftMargin - lp.rightMargin;
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY), 0, lp.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
			int top = staggered ? columnBottoms[span] : rowTop;
			lp.x = left + lp.insets.left + lp.leftMargin;
			lp.y = top + lp.insets.top + lp.topMargin;
			int bottom = lp.y + child.getMeasuredHeight() + lp.bottomMargin + lp.insets.bottom;
			if (staggered)
				columnBottoms[span] = bottom;
			else
				rowBottom = Math.max(rowBottom, bottom);
		}
		for (int bottom : columnBottoms)
			rowBottom = Math.max(rowBottom, bottom);
		return rowBottom;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		contentHeight = getPaddingTop() + getPaddingBottom()
				+ (layout == null ? 0 : arrange(width - getPaddingLeft() - getPaddingRight()));
		setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.x;
			int top = getPaddingTop() + lp.y;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		int y = getScrollY();
		if (pendingScroll != NO_POSITION && pendingScroll < getChildCount()) {
			View child = getChildAt(pendingScroll);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			y = child.getTop() - lp.insets.top - lp.topMargin - getPaddingTop();
		}
		pendingScroll = NO_POSITION;
		scrollToY(y);
	}

	private void scrollToY(int y) {
		scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
	}

	/** The first row shown whole, or NO_POSITION when none is. */
	int firstCompletelyVisible() {
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom && child.getBottom() > child.getTop())
				return getChildAdapterPosition(child);
		}
		return NO_POSITION;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		for (ItemDecoration decoration : decorations)
			decoration.onDraw(c, this, state);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return contentHeight;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return getScrollY();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = e.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(e.getY() - downY) > touchSlop && contentHeight > getHeight())
					dragging = true;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = e.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				dragging |= Math.abs(e.getY() - downY) > touchSlop;
				if (dragging)
					scrollToY(getScrollY() + (int) (lastY - e.getY()));
				lastY = e.getY();
				break;
			// Lifting the finger ends the drag with no fling, unlike the library, which keeps
			// scrolling at the release velocity.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return true;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return layout != null ? layout.params(getContext(), attrs) : new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return layout != null ? layout.params(p) : new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
}
