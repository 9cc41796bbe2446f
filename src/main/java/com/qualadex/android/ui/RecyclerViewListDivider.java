/*
 * Reads the theme's listDivider drawable once, then decides per row through hasDivider whether it
 * gets one: getItemOffsets reserves the drawable's intrinsic height below such rows and onDraw
 * paints the drawable into that gap across the list's padded width. Both use the same test, so
 * reserved space and drawn dividers stay in step.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider below every row of a vertical list except the last one and rows
 * whose view id {@link #isIgnoreViewId} names.
 */
public class RecyclerViewListDivider extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public RecyclerViewListDivider(@NonNull Context context) {
        // One requested attribute, so index 0 is listDivider; recycling returns the array once the
        // drawable is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Rows with this view id get no divider; override to skip some rows.
     */
    public boolean isIgnoreViewId(int viewId) {
        // The base class skips no rows.
        return false;
    }

    private boolean hasDivider(@NonNull View child, @NonNull RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // Excluded: no drawable, no adapter, a row without an adapter position, and the last item;
        // with 5 items positions 0 to 3 get a divider.
        return mDivider != null && adapter != null && position != RecyclerView.NO_POSITION
                && position < adapter.getItemCount() - 1 && !isIgnoreViewId(child.getId());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the bottom offset is set, so dividers take space below rows and never beside them.
        outRect.set(0, 0, 0, hasDivider(view, parent) ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // The divider starts below the child's bottom margin, which is where the reserved
                // offset lies.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
                mDivider.draw(canvas);
            }
        }
    }
}
