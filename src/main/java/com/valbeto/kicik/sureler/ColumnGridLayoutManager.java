/*
 * Grid layout manager that, when DisplayUtils reports a large screen, raises the column count so
 * each column stays near the width a column would have if the whole screen were split into the
 * requested count. setSpanCount records the requested count, and attaching to a window keeps the
 * RecyclerView weakly and applies the computed count through the superclass setter. If the view
 * has no width yet, a one-shot layout listener reruns the calculation after layout. Detaching
 * clears the reference, so later calculations return the requested count unchanged.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference(null);

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries currentColumnCount through currentColumnCount+8 and stops once the difference starts
     * growing. Example: width 2000, screen 1200, count 3 gives expected 400; diffs are 266, 100,
     * 0, then 67, which exceeds 0, so it returns 5.
     */
    protected final int calculateSpanCount(int currentColumnCount) {
        int spanCount;
        int i = 0;
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return currentColumnCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return currentColumnCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            // Picks the column count whose column width is closest to the screen width split into currentColumnCount columns
            int width = recyclerView.getWidth();
            int expectedWidth = DisplayUtils.getScreenWidth(context) / currentColumnCount;
            spanCount = currentColumnCount;
            int bestColumnDifference = Integer.MAX_VALUE;
            int prevColumnDifference = Integer.MAX_VALUE;
            while (i < 9) {
                int columnCount = currentColumnCount + i;
                int columnDiff = Math.abs(width / columnCount - expectedWidth);
                if (columnDiff < bestColumnDifference) {
                    spanCount = columnCount;
                    bestColumnDifference = columnDiff;
                } else if (columnDiff > prevColumnDifference) {
                    return spanCount;
                }
                i++;
                prevColumnDifference = columnDiff;
            }
            return spanCount;
        }
        return currentColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference(view);
        // Through super's setter, so spanCount keeps the count asked for and each attach starts from it.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a recalculation while detached leaves the requested count as is.
        this.recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
