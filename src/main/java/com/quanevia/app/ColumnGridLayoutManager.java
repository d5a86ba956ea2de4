package com.quanevia.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Picks the column count at runtime from the RecyclerView width. The field mirrors the last value
 * given to setSpanCount from outside; the computed count bypasses it, so each computation starts
 * from the requested count.
 */
public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count unchanged when there is no view, no width yet, or no adaptive grid.
     * spanCount must be above 0. Only counts from spanCount to spanCount+8 are tried, so the
     * result never drops below the input.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return spanCount;

        // Each call while the width is 0 adds its own listener, which removes itself after one
        // layout.
        if (recyclerView.getWidth() == 0) {
            // The recycler is not layed out yet
            final GlobalLayoutSpanUpdater globalLayoutSpanUpdater = new GlobalLayoutSpanUpdater(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutSpanUpdater);

            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ThemeUtils.isAdaptiveGrid(context))
        {
            final int width = recyclerView.getWidth();
            // Example: width 1080, preferred width 600, spanCount 2 give a target of 300. Counts
            // 2, 3 and 4 give columns of 540, 360 and 270; 5 gives 216, which is further off, so
            // the loop stops and 4 is used.
            final int targetWidth = ThemeUtils.getPreferredGridWidth(context) / spanCount;
            int topSpanCount = spanCount;
            int minDeviation = Integer.MAX_VALUE;
            int lastDeviation = Integer.MAX_VALUE;
            int counter = 9;

            // pick the span count whose column width is closest to the target width
            for (int c = 0; c < counter; c++) {
                final int candidate = spanCount + c;
                final int cWidth = width / candidate;
                final int deviation = Math.abs(cWidth - targetWidth);

                if (deviation < minDeviation) {
                    minDeviation = deviation;
                    topSpanCount = candidate;
                }
                else if (deviation > lastDeviation) {
                    // Stops once the deviation starts rising, on the basis that it falls to one
                    // minimum and then grows.
                    c = counter;
                    continue;
                }

                lastDeviation = deviation;
            }

            return topSpanCount;
        }
        else
        {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // set/update the current RecyclerView
        recyclerRef = new WeakReference<>(recyclerView);

        // set the initial span count
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // empty the current RecyclerView
        recyclerRef = new WeakReference<>(null);
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public GlobalLayoutSpanUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener fires only once; removeGlobalOnLayoutListener is the
            // name before API 16.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // call the span count updater
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
