/*
 * Web view callbacks for a card fragment that show a loading indicator when a page starts loading
 * and hide it when it finishes. Both methods pick the indicator by the same two tests, so a finish
 * hides the view its start showed. Each call reads the card store's loader flag anew from the
 * application. URL overriding is declined for every URL.
 */
package com.raltatia.fragments;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.raltatia.components.CardHelper;
import com.raltatia.components.WebViewCallbacks;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

/**
 * Shows a loading indicator during page loads. Outside the home activity it uses the rlLoading
 * overlay when webviewFancyLoader is set, with the web view kept INVISIBLE so its layout stays;
 * otherwise it uses pbLoadingRemote. The home activity uses pbSimpleLoading.
 */
final class WebCardPageListener extends WebViewCallbacks {

    final WebCardFragment fragment;
    final View rootView;

    WebCardPageListener(final WebCardFragment fragment, final View rootView) {
        super();
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    @Override
    public void onLoadStarted() {
        Log.d(WebCardFragment.TAG, "onPageStartLoading");

        // The home test uses the root view's context, which is the activity that inflated the
        // fragment's layout.
        if (CardHelper.isNotHomeActivity(rootView.getContext())) {
            View loadingView = null;

            PurpleApp pa = (PurpleApp) rootView.getContext().getApplicationContext();
            if (pa.getCardStore(rootView.getContext()).webviewFancyLoader) {
                loadingView = rootView.findViewById(R.id.rlLoading);

                // The web view is hidden with INVISIBLE while the overlay shows; fragment.webView
                // is null after onDestroy, and the step is then skipped.
                if (fragment.webView != null) {
                    fragment.webView.setVisibility(View.INVISIBLE);
                }
            } else {
                loadingView = rootView.findViewById(R.id.pbLoadingRemote);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            final View pbSimpleLoading = rootView.findViewById(R.id.pbSimpleLoading);
            if (pbSimpleLoading != null) {
                pbSimpleLoading.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoadFinished() {
        Log.d(WebCardFragment.TAG, "onPageFinishedLoading");

        if (CardHelper.isNotHomeActivity(rootView.getContext())) {
            View loadingView = null;

            PurpleApp pa = (PurpleApp) rootView.getContext().getApplicationContext();
            if (pa.getCardStore(rootView.getContext()).webviewFancyLoader) {
                loadingView = rootView.findViewById(R.id.rlLoading);

                // Makes the web view visible again after onLoadStarted hid it, so the overlay
                // covers the card only between the two callbacks.
                if (fragment.webView != null) {
                    fragment.webView.setVisibility(View.VISIBLE);
                }
            } else {
                loadingView = rootView.findViewById(R.id.pbLoadingRemote);
            }

            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        } else {
            final View pbSimpleLoading = rootView.findViewById(R.id.pbSimpleLoading);
            if (pbSimpleLoading != null) {
                pbSimpleLoading.setVisibility(View.GONE);
            }
        }
    }
}
