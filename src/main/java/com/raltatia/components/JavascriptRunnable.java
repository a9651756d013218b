/*
 * A Runnable that runs a script in a PurpleWebView by loading it as a javascript: URL when run.
 */
package com.raltatia.components;

final class JavascriptRunnable implements Runnable {

    final PurpleWebView webView;
    final String script;

    JavascriptRunnable(PurpleWebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final void run() {
        webView.loadUrl("javascript:" + script);
    }
}
