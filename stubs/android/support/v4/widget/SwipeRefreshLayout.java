// Stand-in for the Android Support Library's android.support.v4.widget.SwipeRefreshLayout: holds
// one scrolling view; pulling it down from its top calls onRefresh, and a spinner shows while it
// is refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final ProgressBar progress;
	private final int touchSlop;
	private final int triggerDistance;
	private final int spinnerSize;
	private OnRefreshListener listener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		triggerDistance = (int) (64 * density);
		spinnerSize = (int) (40 * density);
		progress = new ProgressBar(context);
		// the spinner sits in a white disc, as the real one does
		GradientDrawable disc = new GradientDrawable();
		disc.setShape(GradientDrawable.OVAL);
		disc.setColor(Color.WHITE);
		disc.setStroke((int) (3 * density), 0xFF2196F3);
		progress.setBackground(disc);
		int padding = (int) (6 * density);
		progress.setPadding(padding, padding, padding, padding);
		progress.setVisibility(GONE);
		addView(progress);
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** Shows or hides the spinner; it does not call onRefresh. */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		progress.setTranslationY(0);
		progress.setVisibility(refreshing ? VISIBLE : GONE);
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	private View target() {
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) != progress)
				return getChildAt(i);
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		View target = target();
		if (target != null)
			target.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
		progress.measure(MeasureSpec.makeMeasureSpec(spinnerSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(spinnerSize, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View target = target();
		if (target != null)
			target.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + target.getMeasuredWidth(),
					getPaddingTop() + target.getMeasuredHeight());
		int left = (r - l - spinnerSize) / 2;
		int top = spinnerSize / 2;
		progress.layout(left, top, left + spinnerSize, top + spinnerSize);
	}

	/** The spinner is drawn last, over the content. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		int spinner = indexOfChild(progress);
		if (i == childCount - 1)
			return spinner;
		return i >= spinner ? i + 1 : i;
	}

	private boolean canPull() {
		View target = target();
		return isEnabled() && !refreshing && (target == null || !target.canScrollVertically(-1));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				pulling |= canPull() && ev.getY() - downY > touchSlop;
				break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float pulled = ev.getY() - downY;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pulling = false;
				return canPull();
			case MotionEvent.ACTION_MOVE:
				pulling |= canPull() && pulled > touchSlop;
				if (pulling) {
					// the spinner follows the finger while it is pulled down
					progress.setVisibility(VISIBLE);
					// The spinner follows the raw finger travel up to 64 dp; the support library
					// moves it at half the finger's speed.
					progress.setTranslationY(Math.min(pulled, triggerDistance) - spinnerSize);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pulling) {
					pulling = false;
					// The finger's own travel is compared with 64 dp; the support library halves
					// that travel first, so a refresh there needs about 128 dp.
					boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP && pulled > triggerDistance;
					setRefreshing(refresh);
					if (refresh && listener != null)
						listener.onRefresh();
				}
				break;
		}
		return true;
	}
}
