package com.caldedex.jaipongdangdut;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adjusts its span count so that the columns keep a
 * width close to an ideal column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference keeps this manager from holding a detached RecyclerView alive. It starts
     * empty, so computeSpanCount returns its argument until attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * This field has no initializer on purpose. The value stored through setSpanCount by the
     * GridLayoutManager constructor survives; an initializer would reset it after super returns.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count, returning the given span count if there is no
     * recycler view or the layout listener is still waiting for the recycler
     * view to be laid out for the first time
     * 
     * @param spanCount the current span count
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet. The listener recomputes once it
        // has a width.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        // The width of the recycler view
        final int recyclerViewWidth = recyclerView.getWidth();

        // Implement the layout algorithm for optimal column width for phones
        if (ScreenUtils.isPhone(context)) {
            // Get the ideal column width
            int idealColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            // Increase the span count step by step to find the column width
            // closest to the ideal one
            int distance = Integer.MAX_VALUE;
            int lastSpanCount = spanCount;
            // At most nine counts are tried. The loop stops at the first worse diff, and a tie
            // keeps the smaller count because only a strictly smaller diff wins.
            int maxSpanCount = spanCount + 9;
            for (int i = lastSpanCount; i < maxSpanCount; i++) {
                int diff = Math.abs((recyclerViewWidth / i) - idealColumnWidth);
                if (diff < distance) {
                    distance = diff;
                    lastSpanCount = i;
                }
                else if (diff > distance) {
                    break;
                }
            }
            return lastSpanCount;
        }

        // ...and for the tablets
        return spanCount;
    }

    /**
     * Keeps a reference to the recycler view and updates the span count
     * 
     * @param view the recycler view 回收视图
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Handles the case where detached from the view
     * 处理被分离出视图的情况
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Remembers the span count for future layouts
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A listener that adjusts the span count once the recycler view has been
     * laid out.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Constructs a new layout listener
         * 
         * @param recyclerView the recycler view
         */
        public ColumnLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        /**
         * Adjusts the span count once the recycler view has a width
         */
        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first, so it adjusts the span count only once per
            // registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Use the deprecated version before API level 16
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
            else {
                // Use the current version from API level 16 on
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
