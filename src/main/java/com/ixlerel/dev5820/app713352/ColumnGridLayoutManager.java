/*
 * Grid layout manager that, once attached to a RecyclerView, adjusts its span count on tablets so
 * columns stay near the width they would have if the screen were split into the requested number
 * of spans. Attaching runs computeSpanCount; if the view has no width yet, a one-shot layout
 * listener repeats it after layout.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount, so each recomputation starts from the current
     * count.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int candidate) {
        final RecyclerView recyclerView = this.recyclerView.get();
        // Don't know. Do nothing.
        if (recyclerView == null)
            return candidate;
        // If the width hasn't been set yet, wait.
        if (recyclerView.getWidth() == 0) {
            // The candidate is returned unchanged for now; the listener recomputes once layout
            // gives the view a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (Globals.isTablet(context)) {
                final int width = recyclerView.getWidth();
                // Example: screen 1200 and candidate 3 give 400; a 1600-wide view tries 3 (533,
                // diff 133), 4 (400, diff 0), then 5 (320, diff 80), stops, and chooses 4.
                final int columnWidth = Globals.getScreenWidth(context) / candidate;

                // number of span counts to try
                final int tries = 9;
                int span = candidate;
                int bestDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                // pick the span count whose column width comes closest to the reference column width
                for (int i = candidate; i < candidate + tries; i++) {
                    int w = width / i;
                    int diff = Math.abs(w - columnWidth);
                    if (diff < bestDiff) {
                        span = i;
                        bestDiff = diff;
                    } else if (diff > lastDiff) {
                        // A diff larger than the previous one means wider spans only drift further
                        // away, so the search ends early.
                        break;
                    }

                    lastDiff = diff;
                }
                candidate = span;
            } else {
                recyclerView.getWidth();
            }
        }
        return candidate;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns its candidate unchanged until the
        // next attach.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes each listener fire once; below API 16 only this
                // older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
