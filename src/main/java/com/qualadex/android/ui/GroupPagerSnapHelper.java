package com.qualadex.android.ui;

import android.graphics.PointF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Pages a list a group of items at a time (e.g. a week of days): it snaps so that the group
 * starting at a multiple of the group size fills the list, starting at the list's start edge
 * (the right one when the layout is reversed).
 */
public class GroupPagerSnapHelper extends SnapHelper {

    /**
     * Must be above 0, because findSnapView takes positions modulo this value.
     */
    private final int mGroupSize;
    @Nullable
    private RecyclerView mRecyclerView;

    public GroupPagerSnapHelper(int groupSize) {
        mGroupSize = groupSize;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // Kept for getNextSnapPosition, which is called without a layout manager.
        mRecyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    /**
     * @return the adapter position of the group start the list snaps (or snapped) to, or
     * NO_POSITION
     */
    public int getNextSnapPosition() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView != null ? mRecyclerView.getLayoutManager() : null;
        View snapView = layoutManager != null ? findSnapView(layoutManager) : null;
        // Null when no group start is currently laid out.
        return snapView != null ? layoutManager.getPosition(snapView) : RecyclerView.NO_POSITION;
    }

    private static OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }

    private static boolean isReverseLayout(RecyclerView.LayoutManager layoutManager) {
        // In a reversed layout the vector towards the last item points negative. Layout managers
        // without a scroll vector count as not reversed.
        PointF vectorForEnd = layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider
                ? ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager)
                .computeScrollVectorForPosition(layoutManager.getItemCount() - 1) : null;
        return vectorForEnd != null && (vectorForEnd.x < 0 || vectorForEnd.y < 0);
    }

    /**
     * How far the group start view is from the list's start edge.
     */
    private static int distanceToStart(RecyclerView.LayoutManager layoutManager, View view) {
        OrientationHelper helper = getHelper(layoutManager);
        // In a normal layout, a view starting at 300 px with 0 padding gives 300, the scroll
        // needed to bring it to the edge. In a reversed layout the end edges are compared instead.
        return isReverseLayout(layoutManager) ? helper.getDecoratedEnd(view) - helper.getEndAfterPadding()
                : helper.getDecoratedStart(view) - helper.getStartAfterPadding();
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int distance = distanceToStart(layoutManager, targetView);
        return layoutManager.canScrollHorizontally() ? new int[] {distance, 0} : new int[] {0, distance};
    }

    /**
     * The shown group start nearest to the list's start edge.
     */
    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(distanceToStart(layoutManager, child));
            // Only group starts qualify; with a group size of 7 these are positions 0, 7, 14 and
            // so on.
            if (layoutManager.getPosition(child) % mGroupSize == 0 && distance < closestDistance) {
                closest = child;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * A fling pages one group on in its direction.
     */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View snapView = findSnapView(layoutManager);
        if (snapView == null) {
            return RecyclerView.NO_POSITION;
        }
        int velocity = layoutManager.canScrollHorizontally() ? velocityX : velocityY;
        // Positive velocity moves towards higher positions; a reversed layout flips this.
        boolean forward = (velocity > 0) != isReverseLayout(layoutManager);
        int position = layoutManager.getPosition(snapView) + (forward ? mGroupSize : -mGroupSize);
        // For example, from 14 with a group size of 7 a forward fling targets 21, and a backward
        // fling from 0 is clamped to 0.
        return Math.max(0, Math.min(position, layoutManager.getItemCount() - 1));
    }
}
