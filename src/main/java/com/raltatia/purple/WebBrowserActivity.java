/*
 * Shows either a web page or a raw HTML string in a PurpleWebView, with a JsBridge exposed to its
 * scripts. Callers start it through open or openCustomerProfile, which put the content in a "url"
 * or a "data" extra, and onCreate loads whichever extra is present. Back navigation moves through
 * the page history first, and the lifecycle methods pause, resume, stop and finally detach and
 * destroy the WebView.
 */
package com.raltatia.purple;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.raltatia.components.ApiRequests;
import com.raltatia.components.BaseActivity;
import com.raltatia.components.CardHelper;
import com.raltatia.components.JsBridge;
import com.raltatia.components.PurpleWebView;
import com.raltatia.components.Server;
import com.raltatia.components.UserProfile;
import com.raltatia.components.WebViewCallbacks;

public class WebBrowserActivity extends BaseActivity
{
    public  static final String TAG                 = WebBrowserActivity.class.getSimpleName();
    /**
     * Hidden by the WebView callback once a page has finished loading.
     */
    ProgressBar progressBar;
    private PurpleWebView webView;
    private JsBridge jsBridge;


    @Override
    protected final int getLayoutResId()
    {
        return R.layout.activity_web_browser;
    }


    /**
     * Returns the root of the WebView's hierarchy, or null when the layout has no wvBrowser view.
     */
    @Override
    protected final View createContentView()
    {
        webView = (PurpleWebView) findViewById(R.id.wvBrowser);
        return (webView != null) ? webView.getRootView() : null;
    }


    /**
     * Saves the user profile first, then opens the bundled customer-profile page. The server
     * domain, API key, device id and package name are passed to the page as query parameters,
     * which are encoded by Uri.Builder.
     */
    public static void openCustomerProfile(Context context)
    {
        final UserProfile profile = new UserProfile(context);
        profile.saveProperties(context);

        final Server server = CardHelper.getServer(context);
        Uri.Builder profileUrlBuilder = Uri.parse("file:///android_asset/html/customer-profile.html").buildUpon();
        profileUrlBuilder.appendQueryParameter("domain", server.domain);
        profileUrlBuilder.appendQueryParameter("apikey", server.apiKey);
        profileUrlBuilder.appendQueryParameter("deviceid", CardHelper.getUniqueDeviceId(context));
        profileUrlBuilder.appendQueryParameter("packageName", context.getApplicationInfo().packageName);

        String url = profileUrlBuilder.build().toString();
        Log.d(TAG, "openUrl - url: " + url);
        final Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }


    public static void open(Context context, String urlOrHtml)
    {
        final Intent intent = new Intent(context, WebBrowserActivity.class);
        // A valid URL goes in "url" and is loaded as a page. Any other string goes in "data" and
        // is rendered as HTML.
        String extraKey = ApiRequests.isValidUrl(urlOrHtml) ? "url" : "data";
        intent.putExtra(extraKey, urlOrHtml);
        context.startActivity(intent);
    }


    @Override
    public void onBackPressed()
    {
        // Walks back through the WebView history while possible. The activity closes only when
        // there is no earlier page or no WebView.
        if(webView != null) {
            if (webView.canGoBack())
                webView.goBack();
            else
                this.finish();
        } else
            this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        progressBar = (ProgressBar) findViewById(R.id.pbLoading);

        webView = (PurpleWebView) findViewById(R.id.wvBrowser);
        if(webView != null) {
            webView.setPurpleExt(new WebViewCallbacks() {
                @Override
                public void onLoadStarted() {
                }

                @Override
                public boolean shouldOverrideUrl(WebView view, String url) {
                    return false;
                }

                @Override
                public void onLoadFinished() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            });

            // The bridge is created once per activity instance and is also stored as the base
            // class's pendingRequest, so that field and the JavaScript interface refer to the same
            // object.
            if(jsBridge == null) {
                jsBridge = new JsBridge(WebBrowserActivity.this, webView);
                pendingRequest = jsBridge;
            }

            webView.addJavascriptInterface(jsBridge, JsBridge.JS_INTERFACE);
        }

        final ActionBar actionBar = getActionBar();
        if(null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);

        final Bundle extras = this.getIntent().getExtras();
        Log.d(TAG, "onCreate test1");
        if(extras != null) {
            Log.d(TAG, "onCreate test2");
            String url = extras.getString("url");
            if(url != null) {
                Log.d(TAG, "onCreate test3 url: " + url);
                // The stored URL gets an http scheme added if needed before it is loaded. A "url"
                // extra takes precedence over "data" when both are present.
                url = ApiRequests.ensureHttpScheme(url);
                Log.d(TAG, "onCreate test3.5 url: " + url);
                webView.loadUrl(url);
            } else {
                Log.d(TAG, "onCreate test4");
                String data = extras.getString("data");
                // Loaded with a base URL so that a "#" in the page (e.g. a colour) does not cut it.
                if(data != null)
                    webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
            Log.d(TAG, "onCreate test5");
        }
        Log.d(TAG, "onCreate test6");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.web_browser, menu);
        return true;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The WebView is hidden and removed from its parent before destroy is called, and the
        // field is then set to null, so later null checks skip it.
        if(this.webView != null) {
            this.webView.clearCache(true);
            this.webView.setVisibility(View.GONE);
            final ViewGroup parent = (ViewGroup) this.webView.getParent();
            if(null == parent)
                return;
            parent.removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        System.gc();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up button simply closes the activity. No parent screen is opened.
        if(item.getItemId() == android.R.id.home)
            this.finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Passing pause and resume on to the WebView stops and restarts its page activity together
        // with the activity.
        if(this.webView != null)
            this.webView.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if(this.webView != null)
            this.webView.onResume();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Exceptions from stopping the load or freeing memory are printed and not passed on, so
        // onStop always completes.
        try
        {
            if(this.webView != null) {
                this.webView.stopLoading();
                this.webView.freeMemory();
            }
        }catch(Exception e){ e.printStackTrace(); }
    }
}
