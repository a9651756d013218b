package com.raltatia.components;

import android.webkit.WebView;

/**
 * Callbacks for the loading of pages in a web view.
 */
public abstract class WebViewCallbacks {

    public abstract void onLoadStarted();

    /**
     * The returned boolean tells the caller whether the URL load is overridden.
     */
    public abstract boolean shouldOverrideUrl(WebView webView, String url);

    public abstract void onLoadFinished();
}
