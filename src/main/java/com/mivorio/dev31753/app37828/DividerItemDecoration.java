/*
 * Draws the theme's list divider drawable between RecyclerView items for linear, grid and
 * staggered-grid layout managers. getItemOffsets reserves inset space around each item and onDraw
 * paints the divider into that space, both reading span count, orientation and reverse flag from a
 * cached LayoutInfo that is refreshed from the current layout manager on every call. Per-child
 * span position comes from a reused SpanInfo, and child bounds from a reused Rect, so neither
 * holds meaningful data outside a single child's step. Any other layout manager makes both
 * callbacks throw UnsupportedOperationException.
 */
package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Single attribute resolved against the context theme; index 0 of the TypedArray is the list
     * divider.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    /**
     * Filled by getDecoratedBoundsWithMargins for one child at a time, so its values are only
     * valid inside the current loop iteration.
     */
    private final Rect bounds = new Rect();
    /**
     * Overwritten by populateSpanInfo for each child before it is read.
     */
    private final SpanInfo spanInfo = new SpanInfo();
    private Drawable divider;
    /**
     * Read only by the vertical branches of onDraw: when true, the first row gets its outer edge
     * divider even if not every item is laid out.
     */
    private boolean drawFirstRow;
    /**
     * Only getItemOffsets consults this; when true every item gets a zero inset.
     */
    private boolean disabled;
    /**
     * Created lazily on first use and repopulated on each later call, so a changed layout manager,
     * span count or orientation is picked up without recreating the decoration.
     */
    private LayoutInfo layoutInfo;

    /**
     * Reads the divider from the theme and recycles the TypedArray right after, since the array
     * must not be used once recycled.
     */
    public DividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        this.divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Fills out with the child's span index and span size: grid children use their layout params,
     * staggered children take the whole span count when full-span and 1 otherwise, and linear
     * children are a single column at index 0. GridLayoutManager extends LinearLayoutManager, so
     * the grid test must stay ahead of the linear one or grids would be treated as one column.
     */
    private static void populateSpanInfo(RecyclerView parent, View child, SpanInfo out) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) child.getLayoutParams();
            out.spanIndex = lp.getSpanIndex();
            out.spanSize = lp.getSpanSize();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) child.getLayoutParams();
            out.spanIndex = lp.getSpanIndex();
            out.spanSize = lp.isFullSpan() ? manager.getSpanCount() : 1;
        } else {
            if (layoutManager instanceof LinearLayoutManager) {
                out.spanIndex = 0;
                out.spanSize = 1;
                return;
            }

            throw new UnsupportedOperationException("Incompatible layout manager.");
        }
    }

    /**
     * Positions below rowSize form the first row; with a span count of 3 that is positions 0, 1
     * and 2.
     */
    private static boolean isInFirstRow(int i, int rowSize) {
        return i < rowSize;
    }

    /**
     * True when the child's span ends at the last column; with span count 3, index 2 size 1 gives
     * 3 and is last, while index 0 size 2 gives 2 and is not.
     */
    private static boolean isLastInSpanRow(int spanIndex, int spanSize, int spanCount) {
        return (spanIndex + spanSize) == spanCount;
    }

    /**
     * Copies span count, orientation and reverse flag from the layout manager, with plain linear
     * layouts counted as one span; the grid check must precede the linear check for the same
     * subclass reason as in populateSpanInfo.
     */
    private static void populateLayoutInfo(RecyclerView parent, LayoutInfo out) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            out.spanCount = manager.getSpanCount();
            out.orientation = manager.getOrientation();
            out.reverseLayout = manager.getReverseLayout();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
            out.spanCount = manager.getSpanCount();
            out.orientation = manager.getOrientation();
            out.reverseLayout = manager.getReverseLayout();
        } else {
            if (!(layoutManager instanceof LinearLayoutManager)) {
                throw new UnsupportedOperationException("Incompatible layout manager.");
            }

            LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
            out.spanCount = 1;
            out.orientation = manager.getOrientation();
            out.reverseLayout = manager.getReverseLayout();
        }
    }

    /**
     * The last row starts at (itemCount - 1) rounded down to a multiple of rowSize; with 7 items
     * and rowSize 3 that is 6, so only position 6 qualifies, and with 6 items it is 3, covering 3
     * to 5. With 0 items Java's truncating division gives 0, so every non-negative position counts
     * as last.
     */
    private static boolean isInLastRow(int i, int rowSize, int itemCount) {
        return i >= (itemCount - 1) / rowSize * rowSize;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (this.disabled) {
            outRect.set(0, 0, 0, 0);
        } else {
            // Can be RecyclerView.NO_POSITION (-1) for a view being removed; isInLastRow then
            // returns false, since the last-row start is never negative.
            final int childPosition = parent.getChildAdapterPosition(view);
            final int itemCount = state.getItemCount();
            if (layoutInfo == null) {
                layoutInfo = new LayoutInfo(parent);
            } else {
                populateLayoutInfo(parent, layoutInfo);
            }
            final int spanCount = layoutInfo.spanCount;
            final int orientation = layoutInfo.orientation;
            final boolean reverseLayout = layoutInfo.reverseLayout;
            // Every vertical item gets a right and a bottom inset, or a right and a top inset when
            // reversed.
            if (orientation == LinearLayoutManager.VERTICAL) {
                populateSpanInfo(parent, view, this.spanInfo);
                if (reverseLayout) {
                    outRect.left = 0;
                    outRect.top = this.divider.getIntrinsicHeight();
                    outRect.right = this.divider.getIntrinsicWidth();
                    outRect.bottom = 0;
                } else {
                    outRect.left = 0;
                    outRect.top = 0;
                    outRect.right = this.divider.getIntrinsicWidth();
                    outRect.bottom = this.divider.getIntrinsicHeight();
                }
            } else {
                // Horizontal items always reserve the divider height at the bottom, and reserve
                // the divider width on the right (left when reversed) unless they are in the last
                // row; e.g. span count 2 and 5 items puts only position 4 in the last row.
                if (reverseLayout) {
                    outRect.left = !isInLastRow(childPosition, spanCount, itemCount) ? this.divider.getIntrinsicWidth() : 0;
                    outRect.right = 0;
                    outRect.top = 0;
                    outRect.bottom = this.divider.getIntrinsicHeight();
                } else {
                    outRect.left = 0;
                    outRect.top = 0;
                    outRect.right = !isInLastRow(childPosition, spanCount, itemCount) ? this.divider.getIntrinsicWidth() : 0;
                    outRect.bottom = this.divider.getIntrinsicHeight();
                }
            }

        }
    }

    /**
     * Each branch offsets the decorated bounds by the child's rounded translation so dividers move
     * with animating items, and brackets the loop with save and restore on the canvas.
     */
    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null) {
            return;
        }

        if (layoutInfo == null) {
            layoutInfo = new LayoutInfo(parent);
        } else {
            populateLayoutInfo(parent, layoutInfo);
        }

        final int spanCount = layoutInfo.spanCount;
        final int orientation = layoutInfo.orientation;
        final boolean reverseLayout = layoutInfo.reverseLayout;
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Reversed vertical lists draw the row divider at the top edge of each child, matching
            // the top inset reserved in getItemOffsets.
            if (reverseLayout) {
                c.save();
                final int childCount = parent.getChildCount();
                final int itemCount = state.getItemCount();
                // when every item is laid out, the last and first rows get dividers as well
                final boolean allVisible = childCount >= state.getItemCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = parent.getChildAt(i);
                    final int position = parent.getChildAdapterPosition(child);
                    parent.getDecoratedBoundsWithMargins(child, this.bounds);
                    int left = this.bounds.left + Math.round(child.getTranslationX());
                    int right = this.bounds.right + Math.round(child.getTranslationX());
                    int top = this.bounds.top + Math.round(child.getTranslationY());
                    // The band runs from the top of the decorated bounds down by the divider's
                    // intrinsic height.
                    int bottom = this.divider.getIntrinsicHeight() + top;
                    // The last row's divider is skipped unless every item is laid out; with span
                    // count 2 and 5 items, position 4 is skipped while the list scrolls.
                    if (allVisible || !isInLastRow(position, spanCount, itemCount)) {
                        this.divider.setBounds(left, top, right, bottom);
                        this.divider.draw(c);
                    }

                    // In a reversed list the first row sits at the bottom, so its extra divider is
                    // drawn along the bottom edge of its bounds.
                    if ((allVisible || this.drawFirstRow) && isInFirstRow(position, spanCount)) {
                        bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                        top = bottom - this.divider.getIntrinsicHeight();
                        this.divider.setBounds(left, top, right, bottom);
                        this.divider.draw(c);
                    }

                    // Draws a vertical band inside the right edge of each child whose span does
                    // not end at the last column, so the rightmost column gets no side divider.
                    populateSpanInfo(parent, child, this.spanInfo);
                    if (!isLastInSpanRow(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
                        top = this.bounds.top + Math.round(child.getTranslationY());
                        bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                        // Starting the band one divider width left of the right edge places it in
                        // the right inset reserved by getItemOffsets.
                        int dividerLeft = right - this.divider.getIntrinsicWidth();
                        this.divider.setBounds(dividerLeft, top, right, bottom);
                        this.divider.draw(c);
                    }
                }

                c.restore();
            } else {
                // Non-reversed vertical lists draw the row divider along the bottom edge of each
                // child, matching the bottom inset.
                c.save();
                final int childCount = parent.getChildCount();
                final int itemCount = state.getItemCount();
                // when every item is laid out, the last and first rows get dividers as well
                final boolean allVisible = childCount >= state.getItemCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = parent.getChildAt(i);
                    final int position = parent.getChildAdapterPosition(child);
                    parent.getDecoratedBoundsWithMargins(child, this.bounds);
                    int left = this.bounds.left + Math.round(child.getTranslationX());
                    int right = this.bounds.right + Math.round(child.getTranslationX());
                    int bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                    int top = bottom - this.divider.getIntrinsicHeight();
                    if (allVisible || !isInLastRow(position, spanCount, itemCount)) {
                        this.divider.setBounds(left, top, right, bottom);
                        this.divider.draw(c);
                    }

                    // Here the first row is at the top, so its extra divider is drawn across the
                    // top of its decorated bounds.
                    if ((allVisible || this.drawFirstRow) && isInFirstRow(position, spanCount)) {
                        top = this.bounds.top + Math.round(child.getTranslationY());
                        bottom = top + this.divider.getIntrinsicHeight();
                        this.divider.setBounds(left, top, right, bottom);
                        this.divider.draw(c);
                    }

                    populateSpanInfo(parent, child, this.spanInfo);
                    if (!isLastInSpanRow(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
                        top = this.bounds.top + Math.round(child.getTranslationY());
                        bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                        int dividerLeft = right - this.divider.getIntrinsicWidth();
                        this.divider.setBounds(dividerLeft, top, right, bottom);
                        this.divider.draw(c);
                    }
                }

                c.restore();
            }
        } else if (reverseLayout) {
            // Reversed horizontal lists draw a bottom band for every child and a left-edge band
            // for children outside the last row, matching the left inset from getItemOffsets.
            c.save();
            final int childCount = parent.getChildCount();
            final int itemCount = state.getItemCount();

            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                parent.getDecoratedBoundsWithMargins(child, this.bounds);
                int left = this.bounds.left + Math.round(child.getTranslationX());
                int right = this.bounds.right + Math.round(child.getTranslationX());
                int bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                int top = bottom - this.divider.getIntrinsicHeight();
                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
                if (!isInLastRow(parent.getChildAdapterPosition(child), spanCount, itemCount)) {
                    top = this.bounds.top + Math.round(child.getTranslationY());
                    bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                    // The band spans one divider width rightward from the child's left edge.
                    int dividerRight = this.divider.getIntrinsicWidth() + left;
                    this.divider.setBounds(left, top, dividerRight, bottom);
                    this.divider.draw(c);
                }
            }

            c.restore();
        } else {
            // Non-reversed horizontal lists draw a bottom band for every child and a right-edge
            // band for children outside the last row.
            c.save();
            final int childCount = parent.getChildCount();
            final int itemCount = state.getItemCount();

            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(child);
                parent.getDecoratedBoundsWithMargins(child, this.bounds);
                int left = this.bounds.left + Math.round(child.getTranslationX());
                int right = this.bounds.right + Math.round(child.getTranslationX());
                int bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                int top = bottom - this.divider.getIntrinsicHeight();
                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
                if (!isInLastRow(position, spanCount, itemCount)) {
                    top = this.bounds.top + Math.round(child.getTranslationY());
                    bottom = this.bounds.bottom + Math.round(child.getTranslationY());
                    int dividerLeft = right - this.divider.getIntrinsicWidth();
                    this.divider.setBounds(dividerLeft, top, right, bottom);
                    this.divider.draw(c);
                }
            }

            c.restore();
        }

    }

    /**
     * The -1 values only exist until the first populateSpanInfo call overwrites both fields.
     */
    private static final class SpanInfo {
        public int spanIndex = -1;
        public int spanSize = -1;
    }

    private static final class LayoutInfo {
        public int spanCount;
        public int orientation;
        public boolean reverseLayout;

        /**
         * Populated immediately, so constructing it with an unsupported layout manager throws the
         * same exception as a refresh.
         */
        public LayoutInfo(RecyclerView recyclerView) {
            DividerItemDecoration.populateLayoutInfo(recyclerView, this);
        }
    }
}
