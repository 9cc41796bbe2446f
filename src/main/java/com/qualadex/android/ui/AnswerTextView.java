/*
 * Marks an eliminated answer by striking its text and fading its color while keeping the other
 * paint flags and color states.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Answer text that can be struck through and faded when the answer is eliminated.
 */
public class AnswerTextView extends AppCompatTextView {

    public AnswerTextView(Context context) {
        super(context);
    }

    public AnswerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrikeThrough(boolean strikeThrough) {
        if (strikeThrough) {
            // Bitwise OR and AND-NOT change only the strike flag, leaving the other paint flags as
            // they are.
            setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            setPaintFlags(getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public void setTextAlpha(float alpha) {
        // Alpha 0..1 is scaled and truncated: 0.5 gives 127. withAlpha applies it to every state
        // of the color list.
        setTextColor(getTextColors().withAlpha((int) (alpha * 255)));
    }
}
