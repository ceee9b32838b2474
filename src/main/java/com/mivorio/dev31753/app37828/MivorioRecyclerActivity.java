package com.mivorio.dev31753.app37828;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;

/**
 * A screen whose layout holds one RecyclerView (R.id.recycler). onCreate lays it out as the hooks
 * say (style, columns, spans), decorates it and gives it the adapter of createAdapter(); the rows
 * come from the cursor handed to swapCursor.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	/** getLayoutStyle(): equal rows of columns, columns of any height, one column. */
	protected static final int LAYOUT_GRID = 0;
	protected static final int LAYOUT_STAGGERED = 1;
	/** getDecorationType(): the theme's list divider between the rows and columns. */
	protected static final int DECORATION_DIVIDER = 1;

	private RecyclerView.Adapter adapter;

	protected abstract RecyclerView.Adapter createAdapter();

	/** Finds the views of the adapter's row bindings. */
	public abstract BindingViewFinder getItemBindingUtils();

	/** The space around the list, in dp. */
	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	/** The columns when the span size doesn't decide them. */
	protected abstract int getLayoutColumns();

	/** Whether the columns follow from the width and the span sizes. */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** The widest a column may be, in dp; 0 for no limit. */
	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	/** The narrowest a column may be, in dp. */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		// Computed before the layout manager, which takes the count when it is constructed.
		int spans = getSpanCount();
		switch (getLayoutStyle()) {
			case LAYOUT_GRID:
				recycler.setLayoutManager(new GridLayoutManager(this, spans));
				break;
			case LAYOUT_STAGGERED:
				recycler.setLayoutManager(new StaggeredGridLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL));
				break;
			// Any other style gives a single column.
			default:
				recycler.setLayoutManager(new LinearLayoutManager(this));
		}
		if (getDecorationType() == DECORATION_DIVIDER) {
			recycler.addItemDecoration(new DividerItemDecoration(this));
			// dp to px: 8 dp at density 2.0 gives 16 px. The padding is set only together with the
			// divider.
			int space = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
			recycler.setPadding(space, space, space, space);
		}
		// Created last, after the layout manager; ItemAdapter calls getItemBindingUtils() in its
		// constructor.
		adapter = createAdapter();
		recycler.setAdapter(adapter);
	}

	/**
	 * As many columns of the minimum span size as the width holds (or more, to keep them within
	 * the maximum size), within the minimum and the orientation's maximum spans.
	 */
	private int getSpanCount() {
		if (!getLayoutMatchNaturalSpanSize())
			return getLayoutColumns();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float width = metrics.widthPixels / metrics.density;
		// E.g. 1080 px at density 3 is 360 dp; at a 120 dp minimum that gives 3 columns.
		int spans = (int) (width / getLayoutMinSpanSize());
		if (getLayoutMaxSpanSize() > 0)
			spans = Math.max(spans, (int) Math.ceil(width / getLayoutMaxSpanSize()));
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The minimum applies last, so it wins over a smaller orientation maximum.
		return Math.max(getLayoutMinSpans(), Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait()));
	}

	/** Shows the rows of cursor (none for null). */
	public void swapCursor(Cursor cursor) {
		((ItemAdapter) adapter).swapCursor(cursor);
	}
}
