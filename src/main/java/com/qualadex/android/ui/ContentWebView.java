/*
 * Wraps an asset's HTML fragment in a full page whose body style comes from the weight argument
 * and the stored text size and colour, then loads it with the app's bundled asset folder as base
 * URL. The size and colour setters only store fields, so they must be called before setContent to
 * affect the page. Script calls to callback arrive on a WebView background thread and are posted
 * to the main-thread handler before reaching the registered WebViewCallback.
 */
package com.qualadex.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.model.BaseAsset;

/**
 * Shows an asset's HTML content. Scripts in the content reach the app through
 * {@code ContentWebView.callback(identifier)}, which is handed to the WebViewCallback on the main
 * thread.
 */
public class ContentWebView extends WebView {

    /**
     * Name under which this view is exposed to page scripts, which call it as a global object.
     */
    public static final String JAVASCRIPT_INTERFACE = "ContentWebView";

    public interface WebViewCallback {
        void onCallback(String identifier);
    }

    /**
     * Bound to the main looper so callback can move script calls onto the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebViewCallback mWebViewCallback;
    private int mTextSize;
    private String mTextColor;

    public ContentWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
        // Colour 0 is fully transparent, so whatever lies behind the view shows through the page.
        setBackgroundColor(0);
    }

    public void setContent(@Nullable BaseAsset asset, String html) {
        setContent(asset, html, 0);
    }

    public void setContent(@Nullable BaseAsset asset, String html, int fontWeight) {
        Debug.v("asset: %s", asset);

        // For example, weight 700, no text size and colour "#333333" give
        // body{margin:0;font-weight:700;color:#333333;}.
        StringBuilder style = new StringBuilder("body{margin:0;");
        if (fontWeight > 0) style.append("font-weight:").append(fontWeight).append(';');
        // A size of 0 (the default) adds no rule; a size of 16 adds font-size:16px.
        if (mTextSize > 0) style.append("font-size:").append(mTextSize).append("px;");
        if (mTextColor != null) style.append("color:").append(mTextColor).append(';');
        style.append('}');

        // A null fragment gives an empty body rather than the text "null".
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>" + style
                + "</style></head><body>" + ((html == null) ? "" : html) + "</body></html>";
        // Relative links and images in the content resolve against the app's bundled assets.
        loadDataWithBaseURL("file:///android_asset/", page, "text/html", "UTF-8", null);
    }

    /**
     * Text size in sp for the next setContent.
     */
    public void setTextSize(int sp) {
        mTextSize = sp;
    }

    /**
     * CSS text color ("#RRGGBB") for the next setContent.
     */
    public void setTextColor(String cssColor) {
        mTextColor = cssColor;
    }

    public void setWebViewCallback(WebViewCallback webViewCallback) {
        mWebViewCallback = webViewCallback;
    }

    @JavascriptInterface
    public void callback(String identifier) {
        // The callback field is read when the posted task runs, so a callback replaced or cleared
        // in between receives or drops the call.
        mHandler.post(() -> {
            if (mWebViewCallback != null) {
                mWebViewCallback.onCallback(identifier);
            }
        });
    }
}
