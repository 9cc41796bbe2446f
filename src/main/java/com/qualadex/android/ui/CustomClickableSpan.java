/*
 * A link span that resolves its colour resource once at construction and forwards clicks to the
 * given listener, keeping ClickableSpan's default link styling except for the colour.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * A link span drawn in the given colour, underlined, that runs the given click listener.
 */
public class CustomClickableSpan extends ClickableSpan {

    private final int mLinkColor;
    private final View.OnClickListener mOnClickListener;

    public CustomClickableSpan(@NonNull Context context, @ColorRes int linkColor,
                               @NonNull View.OnClickListener onClickListener) {
        // Resolved to a colour int once, against this context's theme.
        mLinkColor = ContextCompat.getColor(context, linkColor);
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        mOnClickListener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        // The superclass applies the underline and the paint's link colour; setting the colour
        // afterwards replaces that colour.
        super.updateDrawState(textPaint);
        textPaint.setColor(mLinkColor);
    }
}
