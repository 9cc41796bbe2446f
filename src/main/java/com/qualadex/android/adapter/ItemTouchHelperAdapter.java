package com.qualadex.android.adapter;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag and swipe callbacks an adapter receives from an ItemTouchHelper.
 */
public interface ItemTouchHelperAdapter {

    /**
     * fromPosition and toPosition are the adapter positions of the moved row before and after one
     * move.
     */
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position, RecyclerView recyclerView, CoordinatorLayout coordinatorLayout);

    void onItemSelected(RecyclerView.ViewHolder viewHolder);

    void onClearView(RecyclerView.ViewHolder viewHolder);
}
