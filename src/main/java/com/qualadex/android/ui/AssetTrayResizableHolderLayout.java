package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

/**
 * Holder of the asset tray at the bottom of a question screen. Closed, it shows only its top strip
 * (the tabs) at the minimum height; a tap on the strip opens or closes it and dragging the strip
 * resizes it. Laid out to fill the space it shares with the question, it takes at most half of
 * it, so the question stays in view and scrolls above it.
 */
public class AssetTrayResizableHolderLayout extends FrameLayout {

    public interface ResizeNotification {
        void onResize(int currentHeight);

        void onClose();

        void onOpen();
    }

    public interface UserTabSelectedNotification {
        void interacted();
    }

    private ResizeNotification mResizeNotification;
    private boolean mIsOpened;
    private float mDownRawY;
    private int mDownHeight;
    private boolean mDragging;
    /**
     * The height asked for.
     */
    private int mHeight;

    public AssetTrayResizableHolderLayout(@NonNull Context context) {
        this(context, null);
    }

    public AssetTrayResizableHolderLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Starts closed, at the minimum height.
        mHeight = getMinHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always EXACTLY, capped at half the height offered: asking for 900 with 1200 offered
        // gives 600.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Math.min(mHeight, MeasureSpec.getSize(heightMeasureSpec) / 2), MeasureSpec.EXACTLY));
    }

    public void setOnResizeNotification(@Nullable ResizeNotification resizeNotification) {
        mResizeNotification = resizeNotification;
    }

    private int getMinHeight() {
        return getResources().getDimensionPixelSize(R.dimen.asset_tray_height_min);
    }

    private int getOpenHeight() {
        View parent = (View) getParent();
        int parentHeight = parent != null ? parent.getHeight() : 0;
        // Two thirds of the parent, but at least twice the minimum: a 48 px minimum with a 1200 px
        // parent gives 800. Before there is a parent, this is twice the minimum.
        return Math.max(getMinHeight() * 2, parentHeight * 2 / 3);
    }

    private void applyHeight(int height) {
        mHeight = height;
        requestLayout();
    }

    private void setOpened(boolean opened) {
        // Listeners hear only real changes between open and closed.
        if (mIsOpened == opened) return;
        mIsOpened = opened;
        if (mResizeNotification != null) {
            if (opened) {
                mResizeNotification.onOpen();
            } else {
                mResizeNotification.onClose();
            }
        }
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    /**
     * Back to the closed height, e.g. after the screen size changed.
     */
    public void resetHeight() {
        // onClose is sent only if the tray was open.
        Debug.v();
        applyHeight(getMinHeight());
        setOpened(false);
    }

    public void openAssetTray() {
        applyHeight(getOpenHeight());
        setOpened(true);
    }

    /**
     * Opens the tray a little (extraPx above the closed height) to draw attention to it.
     */
    public void popOpenAssetTray(int extraPx) {
        Debug.v("extraPx: %d", extraPx);
        applyHeight(getMinHeight() + extraPx);
        setOpened(true);
    }

    /**
     * A tab was chosen: a closed tray opens so its page can be read.
     */
    public void tabSelected(boolean keepClosed) {
        Debug.v("keepClosed: %b, opened: %b", keepClosed, mIsOpened);
        if (!keepClosed && !mIsOpened) {
            openAssetTray();
        }
    }

    private boolean isOnHandle(MotionEvent event) {
        // Only the top half of the closed strip counts as the handle: a 48 px minimum gives the
        // top 24 px.
        return event.getY() <= getMinHeight() / 2f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownRawY = event.getRawY();
            // The laid-out height, not mHeight, so a drag starts from the height on screen, which
            // may be capped.
            mDownHeight = getHeight();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isOnHandle(event)
                && Math.abs(event.getRawY() - mDownRawY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mDragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawY = event.getRawY();
                mDownHeight = getHeight();
                mDragging = false;
                // Taking the down makes the rest of the gesture come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || Math.abs(event.getRawY() - mDownRawY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    // Dragging up grows the tray: down at y 300 with height 200, moved to y 250,
                    // gives 250. It never goes below the minimum; only onMeasure caps the top.
                    applyHeight(Math.max(getMinHeight(), mDownHeight - (int) (event.getRawY() - mDownRawY)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    int height = Math.max(getMinHeight(), mDownHeight - (int) (event.getRawY() - mDownRawY));
                    applyHeight(height);
                    // Released above the minimum counts as open; dropped to the minimum, the tray
                    // closes.
                    setOpened(height > getMinHeight());
                    // onResize is sent only after a drag, with its final height.
                    if (mResizeNotification != null) {
                        mResizeNotification.onResize(height);
                    }
                } else if (mIsOpened) {
                    resetHeight();
                } else {
                    openAssetTray();
                }
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
