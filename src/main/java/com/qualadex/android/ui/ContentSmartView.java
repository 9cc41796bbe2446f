/*
 * Chooses a renderer for HTML on each setContent call. If the pattern finds a tag or attribute a
 * TextView cannot show, the content goes to a ContentWebView; otherwise it goes to a TextView with
 * clickable links and the stored font weight. The new view replaces the previous one, and its
 * layout listener reports height changes to the registered listener.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.qualadex.android.model.BaseAsset;

import java.util.regex.Pattern;

/**
 * Shows HTML content with the lightest renderer that can: plain text and simple markup in a
 * TextView, content with tables, media, styles or scripts in a ContentWebView.
 */
public class ContentSmartView extends FrameLayout {

    public interface OnContentHeightChangedListener {
        void onContentHeightChanged(int height);
    }

    /**
     * \b stops at a word boundary, so "<img src" matches but "<imgx" does not; any " onclick="
     * also matches.
     */
    private static final Pattern WEB_CONTENT = Pattern.compile(
            "<(table|img|video|audio|iframe|script|style|svg|math)\\b|\\sonclick=", Pattern.CASE_INSENSITIVE);

    private View mRenderedView;
    private OnContentHeightChangedListener mOnContentHeightChangedListener;
    private int mFontWeight;
    private boolean mItalic;

    public ContentSmartView(Context context) {
        this(context, null);
    }

    public ContentSmartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(@Nullable BaseAsset asset, String html) {
        // Null content becomes empty, which takes the TextView path.
        String content = (html == null) ? "" : html;
        // Drops the previous view, and with it its layout listener.
        removeAllViews();

        if (WEB_CONTENT.matcher(content).find()) {
            ContentWebView webView = new ContentWebView(getContext());
            webView.setContent(asset, content, mFontWeight);
            mRenderedView = webView;
        } else {
            TextView textView = new TextView(getContext());
            textView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // A weight of 0, the default, keeps the TextView's own typeface.
            if (mFontWeight > 0) {
                textView.setTypeface(Typeface.create(Typeface.DEFAULT, mFontWeight, mItalic));
            }
            mRenderedView = textView;
        }
        mRenderedView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Fires only when the height differs from the previous layout, so the first layout
            // from 0 reports too.
            if ((bottom - top != oldBottom - oldTop) && (mOnContentHeightChangedListener != null)) {
                mOnContentHeightChangedListener.onContentHeightChanged(bottom - top);
            }
        });
        // Height wraps content so the reported height is the content's height.
        addView(mRenderedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    public View getRenderedView() {
        return mRenderedView;
    }

    public void setOnContentHeightChangedListener(OnContentHeightChangedListener listener) {
        mOnContentHeightChangedListener = listener;
    }

    /**
     * Font weight (100-900) of the content set next.
     */
    public void setTextFontWeight(int weight, boolean italic) {
        // Only stored: it applies at the next setContent, not to the current view.
        mFontWeight = weight;
        mItalic = italic;
    }
}
