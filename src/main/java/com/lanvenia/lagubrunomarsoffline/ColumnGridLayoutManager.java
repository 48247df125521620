/*
 * Keeps a GridLayoutManager's span count adjusted to its RecyclerView's width whenever ThemeUtils
 * enables responsive columns. When the view is attached, the count is recomputed; if the view has
 * no width yet, a one-shot global layout listener repeats the computation once layout has
 * happened. The setSpanCount override keeps the columns field equal to the applied count, so each
 * recomputation starts from the last count used. The view is held weakly and cleared on detach.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView Grid Layout Manager with responsive columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Reference to the recycler view this layout is attached to */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /** Current number of columns */
    protected int columns;

    /** Constructor */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
      }

    /**
     * Defers the span computation until layout gives the view a real width.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // It removes itself first, so it runs only once per registration; the removal method
            // is named differently below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Because this class overrides setSpanCount, this call also updates columns when the
            // attached manager is this one.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = computeSpanCount(columns);
            glm.setSpanCount(spanCount);
        }
    }

    /**
     * Returns the span count whose column width comes closest to the preferred column width,
     * trying up to nine counts starting at the given one.
     */
    protected final int computeSpanCount(int numberOfColumns) {
        int spanCount = numberOfColumns;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet, so the current count is kept and
        // the listener retries after layout.
        if (recyclerView.getWidth() == 0) {
            GlobalLayoutListener gll = new GlobalLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(gll);
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.useResponsiveColumns(context)) {
            int recyclerWidth = recyclerView.getWidth();
            // The target column width is the ThemeUtils screen width split by the current count;
            // for example, 600 split into 2 columns gives 300.
            int desiredWidth = ThemeUtils.getScreenWidth(context) / numberOfColumns;
            int bestMatchWidthDiff = Integer.MAX_VALUE;
            int bestMatchColumns = numberOfColumns;
            int lastWidthDiff = Integer.MAX_VALUE;
            int span = numberOfColumns;
            // Tries counts upward from the current one and stops once the difference starts
            // growing. With a view width of 1200 and a target of 300, counts 2, 3 and 4 give
            // widths 600, 400 and 300, with differences 300, 100 and 0; count 5 gives 240, with a
            // difference of 60, which is larger than the last, so the loop stops and 4 is chosen.
            for (int i = 0; i < 9; i++, span++) {
                int columnWidth = recyclerWidth / span;
                int widthDiff = Math.abs(columnWidth - desiredWidth);
                if (widthDiff < bestMatchWidthDiff) {
                    bestMatchColumns = span;
                    bestMatchWidthDiff = widthDiff;
                } else if (widthDiff > lastWidthDiff) {
                    break;
                }
                lastWidthDiff = widthDiff;
            }
            spanCount = bestMatchColumns;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recomputes as soon as the view is known, starting from the current count.
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes computeSpanCount return its input unchanged until the
        // manager is attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Every span change, including a computed one, becomes the starting count for the next
        // computation.
        columns = spanCount;
    }

}
