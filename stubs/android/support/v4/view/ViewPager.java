// Stand-in for the Android Support Library's android.support.v4.view.ViewPager: shows one page of
// its adapter at a time, keeps the pages near it ready, and moves to the next or previous page on a
// horizontal swipe.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	/**
	 * There is no settling state (2 in the support library): a drag ends straight in idle, with no
	 * animation between.
	 */
	public static final int SCROLL_STATE_DRAGGING = 1;

	public interface OnPageChangeListener {
		/**
		 * Takes two arguments, where the support library's listener also gets the offset in
		 * pixels.
		 */
		void onPageScrolled(int position, float positionOffset);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private final SparseArray<Object> pages = new SparseArray<>();
	private final int touchSlop;
	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	private int current;
	private int offscreenLimit = 1;
	private float downX;
	private float downY;
	private boolean dragging;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			clear();
			this.adapter.pager = null;
		}
		this.adapter = adapter;
		current = 0;
		if (adapter != null) {
			adapter.pager = this;
			populate();
		}
	}

	/** How many pages on each side of the current one are kept ready (at least 1). */
	public void setOffscreenPageLimit(int limit) {
		offscreenLimit = Math.max(1, limit);
		populate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public int getCurrentItem() {
		return current;
	}

	/** The item is clamped to the adapter's pages; nothing happens while it has none. */
	public void setCurrentItem(int item, boolean smoothScroll) {
		// The smoothScroll flag is ignored and the pager always jumps at once, where the support
		// library animates when it is true.
		select(item);
	}

	private void select(int item) {
		if (adapter == null || adapter.getCount() <= 0)
			return;
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = item != current;
		current = item;
		populate();
		scrollTo(current * getWidth(), 0);
		if (changed && listener != null)
			listener.onPageSelected(item);
	}

	void dataSetChanged() {
		// Every page is destroyed and made again; the support library keeps pages for which
		// getItemPosition gives POSITION_UNCHANGED, its default.
		clear();
		current = Math.max(0, Math.min(current, adapter.getCount() - 1));
		populate();
	}

	private void clear() {
		for (int i = 0; i < pages.size(); i++)
			adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
		pages.clear();
	}

	/** Drops the pages out of reach of the current one and makes the missing ones in reach. */
	private void populate() {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		int from = current - offscreenLimit;
		int to = current + offscreenLimit;
		for (int i = pages.size() - 1; i >= 0; i--) {
			int position = pages.keyAt(i);
			if (position < from || position > to || position >= count) {
				adapter.destroyItem(this, position, pages.valueAt(i));
				pages.removeAt(i);
			}
		}
		for (int position = Math.max(0, from); position <= Math.min(count - 1, to); position++)
			if (pages.indexOfKey(position) < 0)
				pages.put(position, adapter.instantiateItem(this, position));
		requestLayout();
		invalidate();
	}

	private int positionOf(View child) {
		for (int i = 0; i < pages.size(); i++)
			if (adapter.isViewFromObject(child, pages.valueAt(i)))
				return pages.keyAt(i);
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childWidth, childHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int position = positionOf(child);
			// a view that is no page of the adapter sits off to the left, out of sight
			int left = (position >= 0 ? position : -1) * width + getPaddingLeft();
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		if (!dragging)
			scrollTo(current * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				break;
		}
		return dragging;
	}

	private void startDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			dragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null)
				listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0)
			return false;
		float dx = ev.getX() - downX;
		int width = getWidth();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				if (dragging) {
					int x = Math.max(0, Math.min(current * width - (int) dx, (adapter.getCount() - 1) * width));
					scrollTo(x, 0);
					if (listener != null && width > 0)
						listener.onPageScrolled(x / width, (x % width) / (float) width);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					int target = current;
					// a swipe over a quarter of the width turns the page
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > width / 4f)
						target = dx < 0 ? current + 1 : current - 1;
					// Only the drag distance picks the page; the support library also turns it on
					// a fast, short fling.
					select(target);
					scrollTo(current * width, 0);
					if (listener != null) {
						listener.onPageScrolled(current, 0f);
						listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
					}
				}
				break;
		}
		return true;
	}
}
