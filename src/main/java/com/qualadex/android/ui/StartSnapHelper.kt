package com.qualadex.android.ui

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a list so the nearest item lines up with the start of the list rather than its centre.
 */
class StartSnapHelper : LinearSnapHelper() {

    private var horizontalHelper: OrientationHelper? = null
    private var verticalHelper: OrientationHelper? = null

    /**
     * Moves the target so its decorated start meets the start after padding, e.g. a start at 40
     * with 16 of padding gives a scroll of 24. Each axis is set only if the layout manager scrolls
     * that way, else it stays 0.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            val helper = getHelper(layoutManager)
            out[0] = helper.getDecoratedStart(targetView) - helper.startAfterPadding
        }
        if (layoutManager.canScrollVertically()) {
            val helper = getHelper(layoutManager)
            out[1] = helper.getDecoratedStart(targetView) - helper.startAfterPadding
        }
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }
        val first = layoutManager.findFirstVisibleItemPosition()
        // The end of the list stays reachable: once the last item is fully shown nothing snaps.
        if (first == RecyclerView.NO_POSITION
                || layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
            return null
        }
        val child = layoutManager.findViewByPosition(first) ?: return null
        val helper = getHelper(layoutManager)
        // The first item snaps back when at least half of it is shown, else the next one snaps.
        return if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2) {
            child
        } else {
            // This is null when the next item is not laid out, and then nothing snaps.
            layoutManager.findViewByPosition(first + 1)
        }
    }

    /**
     * One helper is kept per orientation and rebuilt when the layout manager changes, since a
     * helper is bound to the manager it was made for.
     */
    private fun getHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return if (layoutManager.canScrollHorizontally()) {
            horizontalHelper?.takeIf { it.layoutManager === layoutManager }
                    ?: OrientationHelper.createHorizontalHelper(layoutManager).also { horizontalHelper = it }
        } else {
            verticalHelper?.takeIf { it.layoutManager === layoutManager }
                    ?: OrientationHelper.createVerticalHelper(layoutManager).also { verticalHelper = it }
        }
    }
}
