/*
 * A WebView that sets up its own settings, sends special URL schemes to other activities or apps,
 * and serves an error page when the network is down. It keeps its own back stack: the previous URL
 * is pushed onto the history deque and the new one becomes currentUrl, while the WebView's
 * built-in list is cleared after every page. Navigation passes through shouldOverrideUrlLoading,
 * which checks external schemes first, then internal purple URLs, then the passParameters and
 * market rules, and last the WebViewCallbacks set through setPurpleExt. Load start and finish
 * events also go to those callbacks. saveState and restoreState carry currentUrl, the history
 * deque and the registered JsBridge's state through a Bundle.
 */
package com.raltatia.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.CardsNewHomeActivity;
import com.raltatia.purple.R;
import com.raltatia.purple.WebActivity;
import com.raltatia.purple.WebBrowserActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class PurpleWebView extends WebView implements View.OnTouchListener {

    public static final String TAG = "PurpleWebView";
    /**
     * Each entry is matched as a substring anywhere in the URL by isMapUrl, not only as the URL's
     * host.
     */
    private static final String[] MAP_HOSTS = {
            "maps.google.com"
    };
    /**
     * Holds the last JsBridge passed to addJavascriptInterface, so its state can be saved and
     * restored along with this view's.
     */
    public JsBridge jsInterface;

    /**
     * URLs visited before currentUrl, most recent on top. loadUrl and the fallback branch of
     * shouldOverrideUrlLoading push to it.
     */
    private Deque<String> history;
    private String currentUrl;
    private boolean pageErrored = false;
    /**
     * When true, each navigation takes the current page's query string, and this view loads it
     * itself instead of asking purpleExt.
     */
    private boolean passParameters = false;
    private WebViewCallbacks purpleExt;
    public boolean enabled = true;
    /**
     * When false, onTouch consumes every touch event, so the page gets no input.
     */
    private boolean ixEnabled = true;

    public PurpleWebView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public PurpleWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public PurpleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Created here, before any load can push onto it.
        if (this.history == null) {
            this.history = new ArrayDeque<>();
        }

        if (!isInEditMode()) {
            // setWebviewDebugMode casts the context to Activity, so this view has to be inflated
            // or built with an Activity context.
            setWebviewDebugMode(AppConfig.isDebugMode());

            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setBlockNetworkLoads(false);
            settings.setSavePassword(true);
            settings.setAllowFileAccess(true);
            // Appends a token to the platform user agent instead of replacing it.
            settings.setUserAgentString(settings.getUserAgentString() + " jbch");
            settings.setDefaultTextEncodingName("utf-8");
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setTextZoom(100);

            // The geolocation setting is decided once, from the permission held when the view is
            // built, and is not checked again later.
            if (LocationUtils.hasPermission(context, context.getString(R.string.permission_access_fine_location), false)) {
                settings.setGeolocationEnabled(true);
            } else {
                settings.setGeolocationEnabled(false);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // On pre-KitKat devices the web database lives in the app's own databases
                // directory.
                settings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
            }

        }

        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setLayerType(View.LAYER_TYPE_NONE, null);

        setWebViewClient(new WebViewClient() {

            // The page-finished hook clears the WebView's own back/forward list every time, so
            // going back has to rely on the history deque.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished");
                view.clearHistory();

                if (purpleExt != null) {
                    purpleExt.onLoadFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted");

                // A null URL returns early, so onLoadStarted is not called for it.
                if (url == null) {
                    return;
                }

                if (purpleExt != null) {
                    purpleExt.onLoadStarted();
                }
            }

            @Override
            public void onReceivedError(WebView webView, int httpStatusCode, String errorMessage, String url) {
                super.onReceivedError(webView, httpStatusCode, errorMessage, url);
                Log.e(TAG, "onReceivedError - url: " + url);

                // Only an error for the page currently shown swaps in the error page, not errors
                // for its sub-resources. loadData does not touch the history deque.
                if (url.equals(webView.getUrl())) {
                    pageErrored = true;
                    loadData(AppConfig.getErrorPageHtml(webView.getContext()), "text/html; charset=utf-8", "");
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d(TAG, "shouldInterceptRequest - url: " + url);

                if (!url.startsWith("file://") && !CardHelper.isNetworkAvailable(view.getContext()) && !url.startsWith("data:")) {
                    String errorWebPage = FirebaseRemoteConfig.getInstance().getString("error_network_unavailable", "configns:firebase");
                    ByteArrayInputStream bytes = new ByteArrayInputStream(errorWebPage.getBytes());

                    return new WebResourceResponse("text/html", "utf-8", bytes);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            // Checks run in order and the first match wins. Returning true stops the WebView from
            // loading the URL itself, and returning false lets it load. When offline and the URL
            // is valid, history is left unchanged and the checks go on to the internal-URL rules
            // below.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading url: " + url);

                if(url.startsWith("market://")){
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // If no app handles the market link, the exception is only logged. It
                        // still returns true, so the page does not try to load it.
                        e.printStackTrace();
                    }
                    return true;
                }else if(url.startsWith("androidbrowser://")){
                    url = url.replace("androidbrowser://", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if(url.startsWith("purplebrowser://")) { // Clone of androidbrowser but instead of going to devices native browser, we will navigate to our custom in-app browser
                    url = url.replace("purplebrowser://", "");
                    WebBrowserActivity.open(getContext(), url);
                    return true;
                }else if (url.startsWith("tel:")) {
                    ApiRequests.dialNumber(view.getContext(), url);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    ApiRequests.composeEmail(view.getContext(), url);
                    return true;
                } else if (isMapUrl(url)) {
                    // First tries the Google Maps activity by class name. If it is missing, the
                    // catch falls back to a plain VIEW intent for any app that can open the URL.
                    Uri gmmIntentUri = Uri.parse(url);
                    try {
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        view.getContext().startActivity(mapIntent);
                        return true;
                    } catch(ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        view.getContext().startActivity(intent);
                        return true;
                    }
                } //Default handling would run. Not our handling yet.
                else if (!CardHelper.isNetworkAvailable(view.getContext()) && ApiRequests.isValidUrl(url)) {

                } else {
                    // Fallback for a normal navigation: push the old currentUrl onto the stack,
                    // then record the new URL as currentUrl.
                    if (history == null) {
                        history = new ArrayDeque<>();
                    }

                    boolean addingToStack = false;
                    if(currentUrl != null && !currentUrl.isEmpty()) {
                        addingToStack = true;
                    }

                    if(addingToStack) {
                        // tel:, mailto: and geo URLs are never pushed, but currentUrl is still
                        // replaced below.
                        if(currentUrl.startsWith("tel:")
                                || currentUrl.startsWith("geo:0,0?q=")
                                || currentUrl.startsWith("mailto:"))
                        {
                            Log.d(TAG, "Tel, Mailto, or Geo scheme found. Not adding to backstack.");
                            addingToStack = false;
                        }
                    }

                    if(addingToStack) {
                        history.push(currentUrl);
                    }

                    currentUrl = url;
                }

                // Manage internal purple URLs.
                Pattern pattern = Pattern.compile("/campaign/pass/.*/realdownload/.*");
                Matcher matcher = pattern.matcher(url);

                // Sends a broadcast for an action prefixed with the package name, then opens
                // CardsActivity with the whole URL.
                if (url.contains("purple://goto")) {
                    Intent intent = new Intent();
                    intent.setAction(AppConfig.prefixWithPackage(view.getContext(), "action_push_history_entry"));
                    view.getContext().sendBroadcast(intent);

                    CardsActivity.launchForCardId(view.getContext(), url);

                    return true;
                }  else if (url.equals("purple://")) {
                    Intent myIntent = new Intent(getContext(), CardsNewHomeActivity.class);
                    getContext().startActivity(myIntent);
                    return true;

                } else if (url.startsWith("purple://") || matcher.find()) {
                    String path = CardHelper.fixUrlScheme(url.replace("purple://", ""));

                    Intent intent = new Intent(view.getContext(), WebActivity.class);
                    intent.putExtra("path", path);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    view.getContext().startActivity(intent);
                    ((Activity) view.getContext()).finish();
                    return true;
                }

                boolean loadUrl = false;

                //manually call loadUrl() at the end if this is true.
                if(passParameters) {
                    loadUrl = true;
                    if(view.getUrl() != null) {
                        int queryStart = view.getUrl().indexOf('?');
                        if (queryStart >= 0) {
                            url += (url.indexOf('?') >= 0 ? "&" : "?") + view.getUrl().substring(queryStart + 1, view.getUrl().length());
                        }
                    }
                }

                // A /market/ URL is rebuilt by AppConfig.buildUrl and opened in
                // WebBrowserActivity. If the host context is already that activity, compared by
                // simple class name, handling continues here.
                if (url.contains("/market/")) {
                    url =  AppConfig.buildUrl(view.getContext(), url);
                    if (!view.getContext().getClass().getSimpleName().equals(WebBrowserActivity.class.getSimpleName())) {
                        WebBrowserActivity.open(view.getContext(), url);
                        return true;
                    }
                }

                 url = ApiRequests.ensureHttpScheme(url);
                // purpleExt decides only when passParameters is off. With passParameters on, this
                // view loads the rewritten URL itself. Otherwise false lets the WebView load the
                // original URL.
                if (purpleExt != null && !passParameters) {
                    return purpleExt.shouldOverrideUrl(view, url);
                } else if (loadUrl) {
                    loadUrl(url);
                    return true;
                }

                return false;
            }
        });

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                // Writes each console message, with its source line number, to logcat under the
                // tag pcjsi. Returning true marks the message as handled.
                String msgLevel = "";
                if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.DEBUG) {
                    msgLevel = "D/";
                } else if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.LOG) {
                    msgLevel = "L/";
                } else if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.TIP) {
                    msgLevel = "I/";
                } else if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.WARNING) {
                    msgLevel = "W/";
                } else if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
                    msgLevel = "E/";
                }

                Log.d("pcjsi", consoleMessage.lineNumber() + ":  " + consoleMessage.message());

                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // OK grants location access to the origin. Cancel or dismissing the dialog denies
                // it. The retain flag is false, so the page is asked again next time.
                new AlertDialog.Builder(getContext())
                        .setMessage(origin + " wants to use your location.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });
    }

    // True when the url points to one of the known map hosts
    private static boolean isMapUrl(String url) {
        for (String host : MAP_HOSTS) {
            if (url.contains(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread of the hosting Activity. WebView.setWebContentsDebuggingEnabled is
     * static, so it applies to every WebView in the app, and it is skipped below KitKat.
     */
    public void setWebviewDebugMode(final boolean debugMode) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(debugMode);
                }
            }
        });
    }

    /**
     * Every object is registered with the WebView, but only a JsBridge is remembered. A later
     * JsBridge replaces an earlier one.
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        if(object != null && object instanceof JsBridge ) {
            this.jsInterface = (JsBridge)object;
        }
    }

    public JsBridge getJsInterface(){
        return this.jsInterface;
    }

    /**
     * Returning true consumes the event, so touches are blocked while ixEnabled is false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return (!ixEnabled);
    }

    public void setIxEnabled(boolean setEnabled) {
        ixEnabled = setEnabled;
    }

    public void setPassParameters(boolean passParameters) {
        this.passParameters = passParameters;
    }

    /**
     * javascript: URLs, such as those from JavascriptRunnable, run without touching history. Any
     * other URL pushes a non-empty currentUrl and then becomes currentUrl.
     */
    @Override
    public void loadUrl(String url) {
        if (this.history != null && !url.startsWith("javascript:")) {
            if (this.currentUrl != null && !this.currentUrl.isEmpty()) {
                this.history.push(this.currentUrl);
            }
            this.currentUrl = url;
        }
        super.loadUrl(url);
    }

    /**
     * Goes through loadDataWithBaseURL with a null base URL and history URL. The history deque and
     * currentUrl are not changed.
     */
    @Override
    public void loadData(String data, String mimeType, String encoding) {
        loadDataWithBaseURL(null, data, mimeType, encoding, null);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                    String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * toArray returned the most recent URL first, so pushing from the last element back to the
     * first rebuilds the same order. For example, saved [c, b, a] is pushed as a, b, c, which
     * leaves c on top. The JsBridge is restored only if it was registered before this call.
     */
    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        if(inState != null) {
            this.currentUrl = inState.getString("state_pwv_current_url");
            // A Bundle without this key leaves the history empty.
            String[] urls = inState.getStringArray("state_pwv_history");
            this.history = new ArrayDeque<>();

            if (urls != null) {
                for (int i = urls.length - 1; i >= 0; i--) {
                    this.history.push(urls[i]);
                }
            }

            if (this.jsInterface != null) {
                this.jsInterface.restoreState(inState);
            }
        }
        return super.restoreState(inState);
    }

    /**
     * Stores currentUrl and the history, most recent first, under keys that restoreState reads
     * back.
     */
    @Override
    public WebBackForwardList saveState(Bundle outState) {
        if(outState != null) {
        outState.putString("state_pwv_current_url", this.currentUrl);
            if (this.history != null) {
                String[] urls = new String[this.history.size()];
                this.history.toArray(urls);
                outState.putStringArray("state_pwv_history", urls);
            }

            if (this.jsInterface != null) {
                this.jsInterface.saveState(outState);
            }
        }
        return super.saveState(outState);
    }

    /**
     * A null value turns off the load callbacks. shouldOverrideUrlLoading then falls back to its
     * own handling.
     */
    public void setPurpleExt(WebViewCallbacks purpleExt) {
        this.purpleExt = purpleExt;
    }

}
