/*
 * Draws a full track oval in the divider colour and over it a round-capped arc in the progress
 * colour, starting at the top and sweeping clockwise in proportion to the stored percentage.
 * setProgress either stores the value and redraws at once, or starts an ObjectAnimator from the
 * current value that calls the one-argument setProgress on each frame.
 */
package com.qualadex.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * A ring filled clockwise from the top by a percentage (over 100 draws a full ring).
 */
public class ProgressRing extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;

    public ProgressRing(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A 6dp stroke in pixels; for example, density 2 gives 12px.
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.divider));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.mastery_blue_500));
    }

    /**
     * @param percent percentage of the ring to fill
     * @param animate true to fill from the current percentage
     */
    public void setProgress(float percent, boolean animate) {
        if (animate) {
            // The animator finds setProgress(float) through the property name "progress", so
            // renaming that method breaks the animation.
            ObjectAnimator.ofFloat(this, "progress", mProgress, percent).start();
        } else {
            setProgress(percent);
        }
    }

    /**
     * The animator's setter.
     */
    public void setProgress(float percent) {
        mProgress = percent;
        // invalidate schedules onDraw so the new value shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the view; a 12px stroke in a 100x100 view gives bounds 6 to 94.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        // -90 degrees is the top; the sweep is 360*p/100, so 25 gives 90 degrees (a quarter ring)
        // and 150 is capped at 100, giving 360.
        canvas.drawArc(mBounds, -90, 360 * Math.min(mProgress, 100) / 100, false, mProgressPaint);
    }
}
