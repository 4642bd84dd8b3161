/*
 * Chooses a column count for a grid RecyclerView from the view's width. The count given to
 * setSpanCount is kept as a base. On attach, or after the first layout, the applied count is
 * recomputed so that columns on large screens come out near the width the base count would give
 * across the whole window. Until the view has a width, a one-shot layout listener defers the
 * calculation.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Version of GridLayoutManager that will attempt to switch the number of columns shown based on the width of a tile
public class ColumnGridLayoutManager extends GridLayoutManager{

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Base column count from the last setSpanCount call; computed counts are applied through
     * super, so they never replace it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the base unchanged when detached, when the screen is not large, or when the view has
     * no width yet; in that last case it first registers a LayoutListener to try again.
     */
    protected final int computeSpanCount(int overriddenSpanCount) {
        int newSpans = overriddenSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if(rv == null) {
            newSpans = overriddenSpanCount;
        } else {
            if(rv.getWidth() == 0) {
                ViewTreeObserver vto = rv.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new LayoutListener(rv));
            } else {
                Context ctx = rv.getContext();
                if(DisplayUtils.isLargeScreen(ctx)) {
                    int rvWidth = rv.getWidth();
                    int windowWidth = DisplayUtils.getWindowWidth(ctx);
                    // Example: a window 1200 wide with base 3 gives a target of 400. A view 2000
                    // wide then tests 3 (666, off by 266), 4 (500, off by 100), 5 (400, off by 0)
                    // and 6 (333, off by 67). It stops there because the difference grew, and
                    // picks 5.
                    int targetSpanWidth = windowWidth / overriddenSpanCount;
                    int previousDifference = Integer.MAX_VALUE;
                    int minimumDifference = Integer.MAX_VALUE;
                    // At most nine counts are tried, from the base up to the base plus 8.
                    for (int i = 0; i < 9; i++) {
                        int testingSpanCount = overriddenSpanCount + i;
                        int testingSpanWidth = rvWidth / testingSpanCount;
                        int currentDifference = Math.abs(testingSpanWidth - targetSpanWidth);
                        if (currentDifference < minimumDifference) {
                            newSpans = testingSpanCount;
                            minimumDifference = currentDifference;
                        } else if (currentDifference > previousDifference) {
                            // find the first minimal difference
                            break;
                        }
                        previousDifference = currentDifference;
                    }
                }
            }
        }
        return newSpans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the manager does not keep a detached view alive; onDetachedFromWindow
        // clears it, so computeSpanCount falls back to the base.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The computed count is applied without becoming the base for the next recomputation.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on the first global layout, so it runs once per registration, then recomputes
     * now that the width is known; if the width is still 0, another listener is registered.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        // We suppress the deprecation of ViewTreeObserver.removeGlobalOnLayoutListener
        // because we call the current method only on older devices.
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // As on attach, the base count stays what was last given to setSpanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
