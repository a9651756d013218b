/*
 * Bridges JavaScript in a card WebView to native Android features. The page calls execute with an
 * action name and a JSON string, and a switch sends each action to preferences, cookies, cards, a
 * delayed HTTP queue, a resource cache, image pickers, location or sharing. It returns a JSON
 * string that usually carries an HTTP-style status. Results that finish later, from image tasks,
 * card HTML loading, location or pushed bundles, reach the page through JavaScript callback names.
 * These are kept in fields or in pendingRequests and run with loadUrl("javascript:..."). Hosts
 * attach the fragment, save and restore the callback names, and pass permission results back
 * through getPermissionCallbacks.
 */
package com.raltatia.components;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.raltatia.barcode.BarcodeCaptureActivity;
import com.raltatia.fragments.ReplyFragment;
import com.raltatia.fragments.WebCardFragment;
import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.ConfigActivity;
import com.raltatia.purple.DialogActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.purple.WebBrowserActivity;
import com.raltatia.services.DLIntentService;
import com.raltatia.services.NetworkBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused") public class JsBridge {

    /**
     * Raw JSON of the last call per action, keyed by action name. It holds the handler
     * registrations read by injectToRegisteredCallback and the requestLocation request read by
     * passLocationToCallback. It also holds image requests, which the image tasks remove once they
     * report back.
     */
    final Map<String, String> pendingRequests = new HashMap<>();
    /**
     * Context for every native call. Several actions cast it to Activity or BaseActivity, or cast
     * its application context to PurpleApp, and those actions throw ClassCastException when the
     * host is another kind of context.
     */
    final Context hostContext;
    public static final String TAG = "JsBridge";
    public static final String JS_INTERFACE = "pcjsi";
    /**
     * Extra key under which broadcastChangeView forwards the caller's raw JSON.
     */
    public static final String EXTRA_JSON = "extra_json";

    /**
     * Keys of the JSON objects read from and written back to the page; STATUS carries an
     * HttpURLConnection code in the replies that have one.
     */
    public static final String STATUS = "status";
    public static final String JSON_URL = "url";
    public static final String JSON_CALLBACK = "callback";
    public static final String JSON_ID = "id";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_HEIGHT = "height";
    public static final String JSON_WIDTH = "width";
    public static final String JSON_IMAGE = "image";
    public static final String JSON_JQUERY_MIN_JS = "jquery_2_1_1_js";
    public static final String JSON_JQUERY_MIN_UI_CSS = "jquery_min_ui_css";
    public static final String JSON_JQUERY_MIN_UI_JS = "jquery_min_js";
    public static final String JSON_DATA = "data";
    public static final String JSON_BASE64 = "base64";
    public static final String JSON_FILE_PATH = "filePath";
    public static final String JSON_FILE_EXT = "fileExt";
    public static final String JSON_RESOURCE_NAME = "resourceName";
    public static final String JSON_THRESHOLD = "threshold";
    public static final String JSON_MIMETYPE = "mimetype";
    public static final String JSON_MIMETYPE_THRESHOLDS = "mimetype_thresholds";
    public static final String JSON_CONNECTED = "connected";
    public static final String JSON_HTML = "html";
    public static final String JSON_METRICS = "metrics";
    public static final String JSON_IS_CACHED = "isCached";
    public static final String JSON_RESOURCES = "resources";
    public static final String JSON_SIZE_OF_INTEREST = "sizeOfInterest";
    public static final String JSON_SHAREURL = "shareUrl";
    public static final String JSON_REFERRER_URL = "referrerUrl";
    public static final String JSON_COOKIE = "cookie";
    public static final String JSON_DOMAIN = "domain";
    public static final String JSON_CARD = "card";
    public static final String JSON_IMAGE_SIZE = "imageSize";
    public static final String JSON_DEVICE_ID = "deviceId";
    public static final String JSON_IMEI = "imei";
    public static final String JSON_SIM_SERIAL = "simSerialNumber";
    public static final String JSON_HTTP_QUEUE = "http_queue";
    public static final String JSON_QUEUE_STATUS = "queue_status";
    public static final String JSON_REQUEST = "request";
    public static final String JSON_RESPONSE_CODE = "responseCode";
    public static final String JSON_RESPONSE_MESSAGE = "responseMessage";
    public static final String JSON_STATUS_COMPLETED = "completed";
    public static final String JSON_STATUS_PENDING = "pending";
    public static final String JSON_STATUS_NO_MATCH = "no match";
    public static final String JSON_RESULTS = "results";
    public static final String JSON_KEYWORDS = "keywords";
    public static final String JSON_EXCLUSIVE_SEARCH = "excludeMatches";
    public static final String JSON_RESULT_SET = "resultSet";
    public static final String JSON_CARD_SET = "card_set";
    public static final String JSON_ENABLED = "enabled";
    public static final String JSON_REDIRECT = "redirect";
    public static final String JSON_DOWNLOAD_URL = "downloadUrl";
    public static final String JSON_RESULTCODE = "resultCode";
    public static final String JSON_EMAIL = "email";
    public static final String JSON_TEL = "tel";
    public static final String JSON_NAME = "displayName";
    public static final String JSON_MESSAGE = "message";
    public static final String JSON_SUBJECT = "subject";
    public static final String JSON_APP_VERSION = "version";
    public static final String JSON_APP_VERSION_NAME = "versionName";
    public static final String JSON_APP_BUILD_NUM = "buildNum";

    /**
     * Action names accepted by execute. Names with no matching case, such as the toolbar, pager,
     * goBack, shareCard and displayBarcode names, fall to the default branch and are rebroadcast
     * locally for the host to handle.
     */
    public static final String ACTION_ZXING = "zxing";
    public static final String ACTION_CARD_HUB = "card_hub";
    public static final String ACTION_ADDCARD = "addCard";
    public static final String ACTION_REFRESH_CARD = "updateCard";
    public static final String ACTION_DELETE_CARD = "deleteCard";
    public static final String ACTION_GET_CURRENT_CARD = "getCurrentCard";
    public static final String ACTION_GET_SET = "getSet";
    public static final String ACTION_GET_NOTIFICATION_CARD = "getNotificationCard";
    public static final String ACTION_DISPLAY_BARCODE = "displayBarcode";
    public static final String ACTION_GET_COOKIE = "getCookie";
    public static final String ACTION_PUT_COOKIE = "putCookie";
    public static final String ACTION_CLEAR_COOKIES = "clearCookies";
    public static final String ACTION_GET_HTML = "getHtml";
    public static final String ACTION_FINISH = "finish";
    public static final String ACTION_GENERIC_SHARE = "genericShare";
    public static final String ACTION_DISPLAY_MAP = "displayMap";
    public static final String ACTION_USERINFO = "userInfo";
    public static final String ACTION_IS_CARD_PRESENT = "isCardPresent";
    public static final String ACTION_NATIVE_APP_PREVIEW = "app_preview";
    public static final String ACTION_PREF_RESTRICT_NETWORK = "prefNetworkInBackground";
    public static final String ACTION_PREF_SET_RESTRICT_NETWORK = "setPrefNetworkInBackground";
    public static final String ACTION_PREF_NOTIFICATIONS = "prefNotificationsEnabled";
    public static final String ACTION_PREF_SET_NOTIFICATIONS = "setPrefNotificationsEnabled";
    public static final String ACTION_LIBS = "libs";
    public static final String ACTION_CARD_PREF_NETWORK = "cardRestrictNetwork";
    public static final String ACTION_CARD_PREF_NOTIFICATION = "cardNotificationsEnabled";
    public static final String ACTION_QUEUE_HTTP_REQUEST = "queueHttpRequest";
    public static final String ACTION_QUEUE_HTTP_GET_ALL = "getHttpQueue";
    public static final String ACTION_QUEUE_LOOKUP = "lookupHttpRequest";
    public static final String ACTION_QUEUE_CANCEL = "cancelHttpRequest";
    public static final String ACTION_PASS_PARAM = "passParameters";
    public static final String ACTION_SAVE_SHARED_RESOURCE = "saveSharedResource";
    public static final String ACTION_IS_RESOURCE_CACHED = "isResourceCached";
    public static final String ACTION_GET_RESOURCE_CACHE_METRICS = "getResourceCacheMetrics";
    public static final String ACTION_GET_RESOURCES_OF_SIZE_INTEREST = "getResourcesOfSizeInterest";
    public static final String ACTION_IMAGE = "getImage";
    public static final String ACTION_GET_AND_RESIZE_IMAGE = "getAndResizeImage";
    public static final String ACTION_GET_AND_RESIZE_OR_REJECT_IMAGE = "getAndResizeOrRejectImage";

    public static final String ACTION_APP_INFO = "appInfo";
    public static final String ACTION_NETWORK = "network";
    public static final String ACTION_RESIZE_IMAGE = "resizeImage";
    public static final String ACTION_GET_TEL = "getTel";
    public static final String ACTION_SET_TEL = "setTel";
    public static final String ACTION_GET_IMEI = "getIMEI";
    public static final String ACTION_GET_SIM_SERIAL = "getSimSerial";
    public static final String ACTION_GET_DEVICE_ID = "getDeviceId";
    public static final String ACTION_TOGGLE_TOOLBAR_BUTTON = "setToolbarButtonVisible";
    public static final String ACTION_REGISTER_BACK_CALLBACK = "registerBackCallback";
    public static final String ACTION_REGISTER_UPDATE_CALLBACK = "registerUpdateCallback";
    public static final String ACTION_TOGGLE_PAGER = "togglePagerLock";
    public static final String ACTION_SET_PAGING_STATE = "setPagingEnabled";
    public static final String ACTION_APP_SETTINGS = "settings";
    public static final String ACTION_GO_BACK = "goBack";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_SHARE_CARD = "shareCard";
    public static final String ACTION_SET_DEBUG = "debug";
    public static final String ACTION_GET_LOCATION = "getLocation";


    /**
     * Request codes that pickImage passes to BaseActivity.startForResult, so the plain resize flow
     * and the resize-or-reject flow can be told apart.
     */
    public static final int RESULT_IMAGE_SELECTION_AND_RESIZE = 8001;
    public static final int RESULT_IMAGE_SELECTION_AND_RESIZE_OR_REJECT = 8002;

    private String jsCallback; // temp callback to deliver images
    /**
     * Callback names set by execute and read by the notify methods: addCard sets the download one,
     * registerBackCallback and registerUpdateCallback set the next two, and getHtml sets the HTML
     * one. saveState and restoreState carry all five across recreation.
     */
    private String downloadCallback;
    private String nativeBackCallback;
    private String updateCallback;
    private String htmlCallback;

    /**
     * Target of runCallback and passCardHtmlToCallback; the setters and execute check it for null
     * before using it.
     */
    private final PurpleWebView webView;


    /**
     * Hook through which a host hands permission results back to whichever flow asked for them.
     */
    public interface PermissionCallback {
        void onResult(int[] grantResults);
    }
    /**
     * Single slot. pickImage and requestLocation each replace it, so getPermissionCallbacks only
     * returns the handler of the latest request.
     */
    private PermissionCallback permissionCallbacks;

    /**
     * Set by setFragment. When it is a WebCardFragment, its card becomes the current card for
     * delete, refresh, HTTP queue records and getCurrentCard, and its activity launches the image
     * chooser.
     */
    private Fragment fragment;

    /**
     * Only keeps the host context and WebView; no work happens until the page calls execute.
     */
    public JsBridge(Context context, PurpleWebView webView) {
        this.hostContext = context;
        this.webView = webView;
    }

    /**
     * Called by JS callback
     *
     * @param json parameters passed as json
     * @return output json
     */
    @JavascriptInterface
    public String execute(String action, String callback, String json) {
        // Methods marked @JavascriptInterface run on the WebView's bridge thread, not the UI
        // thread, which is why later replies go through runCallback. Each case fills resultObj. A
        // case that sets resultStatus instead gets STATUS added at the end, and Gson's add
        // replaces any STATUS written earlier. The returned string is the page's synchronous
        // result.
        Log.d(TAG, "execute - action: " + action);
        // Stays null for cases that write STATUS themselves or write none at all; login,
        // setProfile and clearProfile, for example, reply with an empty object.
        Integer resultStatus = null;
        JsonObject resultObj = new JsonObject();
        switch (action) {
            case "login":
                try {
                    // getBoolean throws when isLoggedIn is missing or not a boolean, so nothing is
                    // saved in that case. The drop flag defaults to false and session defaults to
                    // an empty string.
                    JSONObject loginJson = new JSONObject(json.trim());
                    final boolean isLoggedIn = loginJson.getBoolean("isLoggedIn");
                    final boolean drop = loginJson.has("dropNotificationsIfLoggedOut") && loginJson.getBoolean("dropNotificationsIfLoggedOut");
                    String session = "";
                    if (loginJson.has("session")) session = loginJson.getString("session");
                    // The three values go into one editor and are written together; apply does the
                    // write asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(hostContext).edit()
                            .putBoolean("isLoggedIn", isLoggedIn)
                            .putBoolean("dropNotificationsIfLoggedOut", drop)
                            .putString("session", session)
                            .apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "registerGcmHandler":
                // Only the newest registration is kept. injectToRegisteredCallback later reads its
                // callback field when a bundle or event arrives.
                pendingRequests.remove("registerGcmHandler");
                pendingRequests.put("registerGcmHandler", json);
                break;
            case "registerEventHandler":
                pendingRequests.remove("registerEventHandler");
                pendingRequests.put("registerEventHandler", json);
                break;
            case ACTION_SET_DEBUG:
                resultObj = new JsonObject();
                // Only a primitive enabled value switches debug mode in AppConfig and, when a
                // WebView exists, in the WebView too; anything else is answered with 400.
                JsonObject debugJsonObj = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement debugObj = debugJsonObj.get(JSON_ENABLED);
                if (debugObj != null && debugObj instanceof JsonPrimitive) {
                    boolean debugMode = debugObj.getAsBoolean();
                    AppConfig.setDebugMode(debugMode);
                    if (webView != null) webView.setWebviewDebugMode(debugMode);
                    resultStatus = HttpURLConnection.HTTP_OK;
                } else {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                }
                break;
            case ACTION_GENERIC_SHARE:
                // shareMessage needs subject, message and url, and sets its own status.
                resultObj = shareMessage(json);
                break;
            case ACTION_SHARE:
                // Answers 200 before parsing. handleShareUrl shares only when it finds a string
                // shareUrl, so a request without one still reports success.
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                handleShareUrl(json);
                break;
            case "getCachedLoyaltyData":
                // Reads a JSON string cached under the loyalty key. Gson returns null for the
                // empty default, so a missing cache gives an empty object.
                final String loyalty = PreferenceManager.getDefaultSharedPreferences(hostContext).getString("loyalty", "");
                JsonObject loyaltyJson = new Gson().fromJson(loyalty.trim(), JsonObject.class);
                resultObj = loyaltyJson == null ? new JsonObject() : loyaltyJson;
                break;
            case ACTION_PASS_PARAM:
                // Reports 200 whatever the input; parsePassParameters only changes the WebView
                // flag for a boolean passParameters value.
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                parsePassParameters(json);
                break;
            case ACTION_SET_TEL:
                resultObj = setTel(hostContext, json);
                break;
            case ACTION_GET_TEL:
                // The four device lookups share one shape: 200 plus the value when CardHelper
                // returns a non-empty string, otherwise 204 with no value.
                resultObj = new JsonObject();
                final String tel = CardHelper.getPhoneNumber(hostContext);
                if (tel != null && !tel.isEmpty()) {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                    resultObj.addProperty(JSON_TEL, tel);
                } else {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                }
                break;
            case ACTION_GET_IMEI:
                resultObj = new JsonObject();
                final String imei = CardHelper.getImei(hostContext);
                if (imei != null && !imei.isEmpty()) {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                    resultObj.addProperty(JSON_IMEI, imei);
                } else {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                }
                break;
            case ACTION_GET_SIM_SERIAL:
                resultObj = new JsonObject();
                final String simSerial = CardHelper.getSimSerialNumber(hostContext);
                if (simSerial != null && !simSerial.isEmpty()) {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                    resultObj.addProperty(JSON_SIM_SERIAL, simSerial);
                } else {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                }
                break;
            case ACTION_GET_DEVICE_ID:
                resultObj = new JsonObject();
                final String deviceId = CardHelper.getUniqueDeviceId(hostContext);
                if (deviceId != null && !deviceId.isEmpty()) {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                    resultObj.addProperty(JSON_DEVICE_ID, deviceId);
                } else {
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                }
                break;
            case ACTION_APP_INFO:
                resultObj = new JsonObject();
                // Package name and version code and name come from CardHelper on the host context;
                // buildNum comes from PurpleApp.getVersion.
                resultObj.addProperty("packageName", hostContext.getPackageName());
                resultObj.addProperty(JSON_APP_VERSION, CardHelper.getVersionCode(hostContext));
                resultObj.addProperty(JSON_APP_VERSION_NAME, CardHelper.getVersionName(hostContext));
                resultObj.addProperty(JSON_APP_BUILD_NUM, PurpleApp.getVersion());
                resultStatus = HttpURLConnection.HTTP_OK;
                break;
            case ACTION_USERINFO:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // buildUserInfo may block while a contact thumbnail is encoded, since it waits for
                // that thread.
                resultObj.add("userInfo", buildUserInfo());
                break;
            case ACTION_IMAGE:
                // Both storage permissions must pass LocationUtils.hasPermission. Otherwise the
                // reply stays an empty object with no status.
                if (LocationUtils.hasPermission(hostContext, Manifest.permission.READ_EXTERNAL_STORAGE, true)
                        && LocationUtils.hasPermission(hostContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
                    resultObj = startImageChooser(json);
                }
                break;
            case ACTION_GET_AND_RESIZE_IMAGE:
                if (LocationUtils.hasPermission(hostContext, Manifest.permission.READ_EXTERNAL_STORAGE, true)
                        && LocationUtils.hasPermission(hostContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
                    // The request JSON is parked under the action name until the matching image
                    // task's onPostExecute removes it.
                    pendingRequests.put(action, json);
                    resultObj = pickImage(RESULT_IMAGE_SELECTION_AND_RESIZE);
                }
                break;
            case ACTION_GET_AND_RESIZE_OR_REJECT_IMAGE:
                if (LocationUtils.hasPermission(hostContext, Manifest.permission.READ_EXTERNAL_STORAGE, true)
                        && LocationUtils.hasPermission(hostContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
                    pendingRequests.put(action, json);
                    resultObj = pickImage(RESULT_IMAGE_SELECTION_AND_RESIZE_OR_REJECT);
                }
                break;
            case ACTION_RESIZE_IMAGE:
                if (LocationUtils.hasPermission(hostContext, Manifest.permission.READ_EXTERNAL_STORAGE, true)
                        && LocationUtils.hasPermission(hostContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
                    // Replies 200 at once, and the resized image arrives later through the
                    // callback named in the request. Without both a positive width and height the
                    // task returns an empty object, and without an image string no task starts.
                    resultObj = new JsonObject();
                    resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                    if (json != null && !json.isEmpty()) {
                        String resizeCallback = null;
                        final String base64;
                        int height = 0;
                        int width = 0;
                        JsonObject resizingParams = new Gson().fromJson(json.trim(), JsonObject.class);
                        JsonElement cb = resizingParams.get(JSON_CALLBACK);
                        if (cb != null && cb instanceof JsonPrimitive) {
                            resizeCallback = cb.getAsString();
                        }
                        JsonElement hi = resizingParams.get(JSON_HEIGHT);
                        if (hi != null && hi instanceof JsonPrimitive) {
                            height = hi.getAsInt();
                        }
                        JsonElement wi = resizingParams.get(JSON_WIDTH);
                        if (wi != null && wi instanceof JsonPrimitive) {
                            width = wi.getAsInt();
                        }
                        JsonElement ii = resizingParams.get(JSON_IMAGE);
                        if (ii != null && ii instanceof JsonPrimitive) {
                            base64 = ii.getAsString();
                            // AsyncTask.execute receives the base64 string as its single
                            // parameter, which ImageResizeTask decodes in the background.
                            new ImageResizeTask(resizeCallback, width, height).execute(new String[]{base64});
                        }
                    }
                }
                break;
            case ACTION_NETWORK:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                JsonObject networkJson = new JsonObject();
                // Reports CardHelper.isNetworkAvailable under network.connected.
                networkJson.addProperty(JSON_CONNECTED, CardHelper.isNetworkAvailable(hostContext));
                resultObj.add("network", networkJson);
                break;
            case ACTION_LIBS:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                JsonObject libsJson = new JsonObject();
                // Points the page at library files bundled in the app's assets instead of fetching
                // them.
                libsJson.addProperty(JSON_JQUERY_MIN_JS, "file:///android_asset/jquery-2.1.1.min.js");
                libsJson.addProperty(JSON_JQUERY_MIN_UI_JS, "file:///android_asset/jquery-ui.min.js");
                libsJson.addProperty(JSON_JQUERY_MIN_UI_CSS, "file:///android_asset/jquery-ui.min.css");
                resultObj.add("libs", libsJson);
                break;
            case ACTION_GET_COOKIE:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // Without a domain the cookie value is an empty string; otherwise CookieManager
                // returns the cookie header for that URL.
                JsonObject cookieJson = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement domainCookieObj = cookieJson.get(JSON_DOMAIN);
                String getDomain = null;
                if (domainCookieObj != null) getDomain = domainCookieObj.getAsString();
                resultObj.addProperty(JSON_COOKIE, getDomain == null ? "" : CookieManager.getInstance().getCookie(getDomain));
                break;
            case ACTION_PUT_COOKIE:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                JsonObject putCookieJson = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement putDomainCookieObj = putCookieJson.get(JSON_DOMAIN);
                String putDomain = null;
                if (putDomainCookieObj != null) putDomain = putDomainCookieObj.getAsString();
                JsonElement putCookieObj = putCookieJson.get(JSON_COOKIE);
                String putCookie = null;
                if (putCookieObj != null) putCookie = putCookieObj.getAsString();
                // Both domain and cookie are required. If either is missing, the 200 reply is
                // returned without writing anything.
                if (putDomain == null || putCookie == null) return resultObj.toString();
                CookieManager.getInstance().setCookie(putDomain, putCookie);
                // CookieSyncManager.sync writes the cookie store to persistent storage.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(hostContext);
                cookieSyncManager.sync();
                break;
            case ACTION_CLEAR_COOKIES:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                JsonObject clearCookieJson = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement clearDomainCookieObj = clearCookieJson.get(JSON_DOMAIN);
                String clearDomain = null;
                if (clearDomainCookieObj != null) clearDomain = clearDomainCookieObj.getAsString();
                // A domain field must be present for the call to go on.
                // CookieManager.removeAllCookie then empties the whole WebView cookie store.
                if (clearDomain == null) return resultObj.toString();
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager clearCookieSyncManager = CookieSyncManager.createInstance(hostContext);
                clearCookieSyncManager.sync();
                break;
            case ACTION_GET_HTML:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // The callback is stored in htmlCallback so CardHtmlTask can deliver the HTML
                // later. The card is looked up by referrerUrl, or by description when there is no
                // referrer string. With neither, no task runs but the callback stays registered.
                if (json != null) {
                    JsonObject cardJson = new Gson().fromJson(json.trim(), JsonObject.class);
                    JsonElement refObj = cardJson.get(JSON_CALLBACK);
                    if (refObj != null && refObj instanceof JsonPrimitive) {
                        this.htmlCallback = refObj.getAsString();
                        refObj = cardJson.get(JSON_REFERRER_URL); // use referrer url
                        if (refObj == null || !(refObj instanceof JsonPrimitive)) {
                            refObj = cardJson.get(JSON_DESCRIPTION); // use card description if referrer url is not provided
                        }
                        if (refObj != null && refObj instanceof JsonPrimitive) {
                            final String ref = refObj.getAsString();
                            // true asks the task to also update the action bar title and content
                            // history of a CardsActivity host on the UI thread.
                            new CardHtmlTask(hostContext, true).execute(new String[]{ref});
                        }
                    }
                }
                break;
            case ACTION_ADDCARD:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                final JsonObject root = new Gson().fromJson(json.trim(), JsonObject.class);
                // redirect defaults to true unless the page sends a boolean. A callback given here
                // is kept for notifyDlCompleted.
                boolean shouldRedirect = true;
                JsonElement redirectObj = root.get(JSON_REDIRECT);
                if (redirectObj != null && redirectObj instanceof JsonPrimitive) {
                    shouldRedirect = redirectObj.getAsBoolean();
                }
                JsonElement cbackObj = root.get(JSON_CALLBACK);
                if (cbackObj != null && cbackObj instanceof JsonPrimitive) {
                    downloadCallback = cbackObj.getAsString();
                }
                JsonElement durlObj = root.get(JSON_DOWNLOAD_URL);
                if (durlObj != null && durlObj instanceof JsonPrimitive) {
                    final String downloadUrl = durlObj.getAsString();
                    // DLIntentService does the download. Without a downloadUrl nothing starts,
                    // though a callback sent in the same call is still stored.
                    final Intent downloadCardIntent = new Intent(hostContext, DLIntentService.class);
                    downloadCardIntent.putExtra("extra_download_url", downloadUrl);
                    downloadCardIntent.putExtra("extra_redirect", shouldRedirect);
                    hostContext.startService(downloadCardIntent);
                }
                break;
            case ACTION_REFRESH_CARD:
                resultObj = handleCardSet(hostContext, json);
                break;
            case ACTION_DELETE_CARD:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // Deletion goes through a DialogActivity started with type 3 and the fragment's
                // card. That card is null when no WebCardFragment is attached.
                Intent confirmDeleteIntent = new Intent(hostContext, DialogActivity.class);
                confirmDeleteIntent.putExtra("type", 3);
                confirmDeleteIntent.putExtra("card", getFragmentCard());
                hostContext.startActivity(confirmDeleteIntent);
                break;
            case ACTION_GET_CURRENT_CARD:
                resultObj = new JsonObject();
                final BaseCard card = getFragmentCard();
                // Without a current card the reply is an empty object with no status.
                if (card == null) return resultObj.toString();
                final JsonObject cardOutputJson = card.toJson();
                resultObj.add(JSON_CARD, cardOutputJson);
                break;
            case ACTION_GET_SET:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                JsonArray cards = findCardsByKeywords(hostContext, json);
                resultObj.add(JSON_RESULT_SET, cards);
                break;
            case ACTION_GET_NOTIFICATION_CARD:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // The selected id lives on the application object and is cleared after lookup, so
                // a later call no longer sees the same id. When no card is found, card is written
                // as JSON null.
                UniqueCardId cardId = ((PurpleApp) hostContext.getApplicationContext()).selectedCardId;
                BaseCard selected = ((PurpleApp) hostContext.getApplicationContext()).getCardById(cardId);
                ((PurpleApp) hostContext.getApplicationContext()).selectedCardId = null;
                final JsonObject selectedCardJson = selected != null ? selected.toJson() : null;
                resultObj.add(JSON_CARD, selectedCardJson);
                break;
            case ACTION_CARD_PREF_NOTIFICATION:
                resultObj = setCardNotifications(hostContext, json);
                break;
            case ACTION_CARD_PREF_NETWORK:
                resultObj = setCardRestrictNetwork(hostContext, json);
                break;
            case ACTION_ZXING:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // Starts barcode capture from the host, which must be an Activity.
                CardHelper.startBarcodeCapture((Activity) hostContext);
                break;
            case ACTION_DISPLAY_MAP:
                // Replies 202 and leaves showing the map to the receivers of the local broadcast.
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_ACCEPTED);
                broadcastChangeView(hostContext, action, json);
                break;
            case "merchantScan":
                try {
                    // getString throws when apikey or token is missing, which ends the case with
                    // the empty reply; empty values also return early with it.
                    JSONObject jo = new JSONObject(json.trim());
                    String apikey = jo.getString("apikey");
                    String token = jo.getString("token");
                    if (apikey == null || apikey.isEmpty() || token == null || token.isEmpty()) return resultObj.toString();
                    BarcodeCaptureActivity.startMerchantScan((Activity) hostContext, apikey, token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_CARD_HUB:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                Intent intent = new Intent(hostContext, WebBrowserActivity.class);
                // Opens WebBrowserActivity on the market URL from ApiRequests.
                intent.putExtra("url", ApiRequests.getMarketUrl(hostContext));
                hostContext.startActivity(intent);
                break;
            case ACTION_APP_SETTINGS:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                Intent intentPreferences = new Intent(hostContext, ConfigActivity.class);
                hostContext.startActivity(intentPreferences);
                break;
            case ACTION_NATIVE_APP_PREVIEW:
                // This action is refused with 401 every time.
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_UNAUTHORIZED);
                break;
            case ACTION_IS_CARD_PRESENT:
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                // The URL is read from a field named isCardPresent. Only when that is missing or
                // not a string does the lookup by description run. The reply carries the boolean,
                // false when nothing matched.
                final JsonObject input = new Gson().fromJson(json.trim(), JsonObject.class);
                boolean isPresent = false;
                if (input != null) {
                    JsonElement urlInputObj = input.get(ACTION_IS_CARD_PRESENT);
                    if (urlInputObj != null && urlInputObj instanceof JsonPrimitive) {
                        isPresent = CardHelper.findCard(hostContext, urlInputObj.getAsString()) != null;
                    } else {
                        JsonElement descInputObj = input.get(JSON_DESCRIPTION);
                        if (descInputObj != null && descInputObj instanceof JsonPrimitive) {
                            String name = descInputObj.getAsString();
                            isPresent = ((PurpleApp) hostContext.getApplicationContext()).getCardByName(hostContext, name) != null;
                        }
                    }
                }
                resultObj.addProperty(ACTION_IS_CARD_PRESENT, isPresent);
                break;
            case ACTION_REGISTER_BACK_CALLBACK:
                resultObj = new JsonObject();
                // A string callback is stored for notifyNativeBackPressed and reported as 200.
                // Otherwise the reply is 400 and the earlier callback stays.
                JsonObject backJson = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement backCbObj = backJson.get(JSON_CALLBACK);
                if (backCbObj != null && backCbObj instanceof JsonPrimitive) {
                    nativeBackCallback = backCbObj.getAsString();
                    resultStatus = HttpURLConnection.HTTP_OK;
                } else {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                }
                break;
            case ACTION_REGISTER_UPDATE_CALLBACK:
                resultObj = new JsonObject();
                // Same rule as the back callback; the stored name is used by notifyOfUpdate.
                JsonObject updateJson = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement updateCbObj = updateJson.get(JSON_CALLBACK);
                if (updateCbObj != null && updateCbObj instanceof JsonPrimitive) {
                    updateCallback = updateCbObj.getAsString();
                    resultStatus = HttpURLConnection.HTTP_OK;
                } else {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                }
                break;
            case ACTION_PREF_NOTIFICATIONS:
                // Notifications default to enabled and background network restriction to disabled
                // when nothing is stored; these replies carry only enabled, with no status.
                resultObj = getBooleanPref(hostContext, R.string.preference_notifications_enabled, true);
                break;
            case ACTION_PREF_SET_NOTIFICATIONS:
                resultObj = setBooleanPref(hostContext, json, R.string.preference_notifications_enabled);
                break;
            case ACTION_PREF_RESTRICT_NETWORK:
                resultObj = getBooleanPref(hostContext, R.string.preference_network_restrict_background_traffic, false);
                break;
            case ACTION_PREF_SET_RESTRICT_NETWORK:
                resultObj = setBooleanPref(hostContext, json, R.string.preference_network_restrict_background_traffic);
                break;
            case ACTION_QUEUE_HTTP_GET_ALL:
                resultObj = buildHttpQueue(hostContext);
                break;
            case ACTION_QUEUE_LOOKUP:
                resultObj = new JsonObject();
                // parseId gives null when there is no id, and that is answered with 400.
                final String cardIdLookup = parseId(json);
                if (cardIdLookup == null) {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                } else {
                    // Each call builds a fresh HttpDelayedQueue from the context. A record without
                    // a result is reported as pending; one with a result is completed and carries
                    // its response code and message.
                    final HttpDelayedQueue httpQueue = new HttpDelayedQueue(hostContext);
                    final HttpQueueRecord record = httpQueue.findRecordById(cardIdLookup);
                    if (record != null) {
                        JsonObject requestLookupJson = new JsonObject();
                        requestLookupJson.addProperty("http_r_method", record.httpMethod);
                        requestLookupJson.addProperty("http_r_url", record.url);
                        resultObj.add(JSON_REQUEST, requestLookupJson);
                        if (record.result == null) {
                            resultObj.addProperty(JSON_QUEUE_STATUS, JSON_STATUS_PENDING);
                        } else {
                            resultObj.addProperty(JSON_QUEUE_STATUS, JSON_STATUS_COMPLETED);
                            JsonObject resultRecordJson = new JsonObject();
                            HttpQueueRecord.Result result = record.result;
                            resultRecordJson.addProperty(JSON_RESPONSE_CODE, result.responseCode);
                            resultRecordJson.addProperty(JSON_RESPONSE_MESSAGE, result.responseMessage);
                            resultObj.add(JSON_RESULTS, resultRecordJson);
                        }
                        resultStatus = HttpURLConnection.HTTP_OK;
                    } else {
                        // An unknown id reads as no match with 204.
                        resultObj.addProperty(JSON_QUEUE_STATUS, JSON_STATUS_NO_MATCH);
                        resultStatus = HttpURLConnection.HTTP_NO_CONTENT;
                    }
                }
                break;
            case ACTION_QUEUE_CANCEL: {
                resultObj = new JsonObject();
                final String recordIdCancel = parseId(json);
                if (recordIdCancel == null) {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                } else {
                    final HttpDelayedQueue cancelQueue = new HttpDelayedQueue(hostContext);
                    final HttpQueueRecord cancelRecord = cancelQueue.findRecordById(recordIdCancel);
                    if (cancelRecord != null) {
                        // The removal only lasts once save writes the queue back.
                        cancelQueue.queue.remove(cancelRecord);
                        cancelQueue.save(hostContext, true);
                        resultStatus = HttpURLConnection.HTTP_OK;
                    } else {
                        resultObj.addProperty(JSON_QUEUE_STATUS, JSON_STATUS_NO_MATCH);
                        resultStatus = HttpURLConnection.HTTP_NO_CONTENT;
                    }
                }
                break;
            }
            case ACTION_QUEUE_HTTP_REQUEST: {
                final HttpDelayedQueue addQueue = new HttpDelayedQueue(hostContext);
                resultObj = new JsonObject();
                // The queue is capped by the card store's httpQueueLimit, and at or above it the
                // request is refused with 503 before anything is added. For example, with a limit
                // of 10 and 10 records already queued, the eleventh request is refused.
                if (addQueue.size() >= ((PurpleApp) hostContext.getApplicationContext()).getCardStore(hostContext).httpQueueLimit) {
                    resultStatus = HttpURLConnection.HTTP_UNAVAILABLE;
                    break;
                }
                // The record is tied to the current card's uniqueId when a WebCardFragment is
                // attached, otherwise to null, and is built from the whole request JSON.
                final HttpQueueRecord addRecord = new HttpQueueRecord(getFragmentCard() != null ? getFragmentCard().uniqueId : null, new Gson().fromJson(json.trim(), JsonObject.class));
                addQueue.queue.add(addRecord);
                // The queue is saved before NetworkBroadcastReceiver is enabled. The page gets the
                // new record id so it can look the record up or cancel it later.
                addQueue.save(hostContext, true);
                NetworkBroadcastReceiver.enableReceiver(hostContext);
                resultObj.addProperty(JSON_ID, addRecord.id);
                resultStatus = HttpURLConnection.HTTP_OK;
                break;
            }
            case ACTION_SAVE_SHARED_RESOURCE:
                resultObj = new JsonObject();
                // The checks give distinct codes: 500 for a missing context or input, and 400 for
                // unparsable JSON or a missing extension or data. The name is optional.
                if (hostContext == null || json == null) {
                    Log.e(JsBridge.class.getSimpleName(), "cacheResource - invalid input parameters");
                    resultStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    break;
                }
                JsonObject resourceJson = new Gson().fromJson(json.trim(), JsonObject.class);
                if (resourceJson == null) {
                    Log.e(JsBridge.class.getSimpleName(), "cacheResource - invalid json");
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }

                String name = null;
                JsonElement nameObj = resourceJson.get(JSON_RESOURCE_NAME);
                if (nameObj != null && nameObj instanceof JsonPrimitive) name = nameObj.getAsString();

                String ext = null;
                JsonElement extObj = resourceJson.get(JSON_FILE_EXT);
                if (extObj != null && extObj instanceof JsonPrimitive) ext = extObj.getAsString();

                String data = null;
                JsonElement dataObj = resourceJson.get(JSON_DATA);
                if (dataObj != null && dataObj instanceof JsonPrimitive) data = dataObj.getAsString();

                if (ext == null || ext.isEmpty() || data == null || data.isEmpty()) {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }

                // A true base64 flag selects format 0 and anything else selects -1. The value goes
                // straight to ResourceCache.storeResource with the data and name.
                int format = 0;
                JsonElement base64Obj = resourceJson.get(JSON_BASE64);
                if (base64Obj != null && base64Obj instanceof JsonPrimitive && base64Obj.getAsBoolean()) {
                    format = 0;
                } else {
                    format = -1;
                }
                String path = ResourceCache.storeResource(hostContext, data, name, format);
                if (path == null) {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                resultObj.addProperty(JSON_FILE_PATH, "file://" + path);
                break;
            case ACTION_IS_RESOURCE_CACHED:
                resultObj = new JsonObject();
                if (hostContext == null || json == null) {
                    Log.e(JsBridge.class.getSimpleName(), "isResourceCached - invalid input parameters");
                    resultStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    break;
                }

                final JsonObject resourceCachedJson = new Gson().fromJson(json.trim(), JsonObject.class);
                if (resourceCachedJson == null) {
                    Log.e(JsBridge.class.getSimpleName(), "isResourceCached - invalid json");
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }

                String cachedFilePath = null;
                // filePath must be a primitive. touchResource's boolean answer becomes isCached.
                JsonElement filePathObj = resourceCachedJson.get(JSON_FILE_PATH);
                if (filePathObj != null && filePathObj instanceof JsonPrimitive) {
                    cachedFilePath = filePathObj.getAsString();
                } else {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }
                resultObj.addProperty(JSON_IS_CACHED, ResourceCache.touchResource(cachedFilePath));
                resultStatus = HttpURLConnection.HTTP_OK;
                break;
            case ACTION_GET_RESOURCE_CACHE_METRICS:
                resultObj = new JsonObject();
                if (hostContext == null) {
                    Log.e(JsBridge.class.getSimpleName(), "getResourceCacheMetrics - invalid input parameters");
                    resultStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    break;
                }

                // Cache statistics come back unchanged under metrics.
                JsonObject statsJson = ResourceCache.getCacheStats(hostContext);
                resultObj.add(JSON_METRICS, statsJson);
                resultStatus = HttpURLConnection.HTTP_OK;
                break;
            case ACTION_GET_RESOURCES_OF_SIZE_INTEREST:
                resultObj = new JsonObject();
                if (hostContext == null) {
                    Log.e(JsBridge.class.getSimpleName(), "getResourcesOfSizeInterest - invalid input parameters");
                    resultStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    break;
                }

                // sizeOfInterest must be a primitive; it is handed to listLargeResources, which
                // picks the cached files to report.
                int sizeOfInterest = 0;
                JsonObject sizeOfInterestJson = new Gson().fromJson(json.trim(), JsonObject.class);
                JsonElement sizeObj = sizeOfInterestJson.get(JSON_SIZE_OF_INTEREST);
                if (sizeObj != null && sizeObj instanceof JsonPrimitive) {
                    sizeOfInterest = sizeObj.getAsInt();
                } else {
                    resultStatus = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }

                final JsonArray listReport = ResourceCache.listLargeResources(hostContext, sizeOfInterest);
                resultObj.add(JSON_RESOURCES, listReport);
                resultStatus = HttpURLConnection.HTTP_OK;
                break;
            case "setProfile":
                try {
                    // A malformed profile JSON is only logged, and the reply stays empty either
                    // way.
                    final JSONObject jo = new JSONObject(json.trim());
                    final UserProfile userProfile = new UserProfile(hostContext, jo);
                    userProfile.saveProperties(hostContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "clearProfile":
                UserProfile.deleteProfile(hostContext);
                break;
            case ACTION_FINISH:
                // Only an Activity host can be finished; for any other context nothing happens.
                if (hostContext instanceof Activity) ((Activity) hostContext).finish();
                break;
            case ACTION_GET_LOCATION:
                resultObj = getLocation(hostContext);
                break;
            case "requestLocation":
                // The request is stored before permission is asked, so passLocationToCallback can
                // find its callback whether the answer comes at once or through the permission
                // handler.
                pendingRequests.put(action, json);
                requestLocation((Activity) hostContext);
                break;
            case "getProfile":
                final UserProfile profile = new UserProfile(hostContext);
                resultObj = new JsonObject();
                // Fields are filled only when a saved profile exists. Missing properties become
                // empty strings, and points defaults to "0" before Integer.parseInt.
                if (profile.properties != null) {
                    resultObj.addProperty("createdAt", profile.properties != null ? profile.properties.getProperty("createdAt", "") : "");
                    resultObj.addProperty("updatedAt", profile.properties != null ? profile.properties.getProperty("updatedAt", "") : "");
                    resultObj.addProperty("cid", profile.getCid());
                    resultObj.addProperty("name", profile.properties != null ? profile.properties.getProperty("name", "") : "");
                    resultObj.addProperty("username", profile.properties != null ? profile.properties.getProperty("username", "") : "");
                    resultObj.addProperty("email", profile.properties != null ? profile.properties.getProperty("email", "") : "");
                    resultObj.addProperty("phone", profile.properties != null ? profile.properties.getProperty("phone", "") : "");
                    resultObj.addProperty("points", Integer.parseInt(profile.properties != null ? profile.properties.getProperty("points", "0") : "0"));
                }
                break;
            default:
                // Unknown actions are acknowledged with 200 and forwarded with their JSON through
                // a local broadcast.
                resultObj.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                broadcastChangeView(hostContext, action, json);
        }
        if (resultStatus != null) resultObj.addProperty(STATUS, resultStatus);
        return resultObj.toString();
    }

    /**
     * Reads the input as a stream with JsonReader. After a name that is not a string shareUrl, the
     * value is left unread, so the next pass sees a non-name token and skips it. A found URL is
     * shared with subject and body text from Firebase Remote Config, with the URL added to the
     * body after a space. Malformed input raises an IOException that is only logged.
     */
    private void handleShareUrl(String input) {
        String shareUrl = null;
        final FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
        JsonReader reader = new JsonReader(new StringReader(input));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.END_OBJECT) break;
                if (reader.peek() != JsonToken.NAME) {
                    reader.skipValue();
                } else {
                    String key = reader.nextName();
                    if (key.equals(JSON_SHAREURL) && reader.peek() == JsonToken.STRING) {
                        shareUrl = reader.nextString();
                        CardHelper.shareMessage(hostContext, firebaseConfig.getString("share_message_subj", "configns:firebase"), firebaseConfig.getString("share_message_body", "configns:firebase") + " " + shareUrl, shareUrl);
                    }
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws JSONException when subject, message or url is missing, so all three are
     * needed for a 200; otherwise the reply is 400 and nothing is shared.
     */
    private JsonObject shareMessage(String json) {
        JsonObject resultJson = new JsonObject();
        try {
            JSONObject input = new JSONObject(json.trim());
            String subject = input.getString(JSON_SUBJECT);
            String message = input.getString(JSON_MESSAGE);
            String url = input.getString(JSON_URL);
            CardHelper.shareMessage(hostContext, subject, message, url);
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
            return resultJson;
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
            return resultJson;
        }
    }

    /**
     * Injects passParameter value into the web view
     *
     * @param json - json string
     */
    private void parsePassParameters(final String json) {
        // Uses the same read-by-name loop as handleShareUrl. Only a boolean passParameters value
        // reaches the WebView, and when the key repeats the last one wins.
        boolean passParams = false;
        JsonReader reader = new JsonReader(new StringReader(json));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.END_OBJECT) break;
                if (reader.peek() != JsonToken.NAME) {
                    reader.skipValue();
                } else {
                    String key = reader.nextName();
                    if (key.equals(ACTION_PASS_PARAM) && reader.peek() == JsonToken.BOOLEAN) {
                        passParams = reader.nextBoolean();
                        if (webView != null) webView.setPassParameters(passParams);
                    }
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a LocalBroadcastManager intent with action action_change_view, carrying the bridge
     * action name and the raw JSON; only receivers registered inside this process see it.
     */
    private static void broadcastChangeView(Context context, String action, String json) {
        Intent intent = new Intent();
        intent.setAction("action_change_view");
        intent.putExtra("receiver_intent_filter_action", action);
        intent.putExtra(EXTRA_JSON, json);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the id field as a string, so a numeric id such as 42 comes back as "42"; a missing
     * or non-primitive id gives null.
     */
    private static String parseId(String json) {
        String id = null;
        final JsonObject input = new Gson().fromJson(json.trim(), JsonObject.class);
        JsonElement idObj = input.get(JSON_ID);
        if (idObj != null && idObj instanceof JsonPrimitive) id = idObj.getAsString();
        return id;
    }

    /**
     * Finds the card by referrerUrl and stores its enabled flag as restrictNetwork. The reply is
     * 400 for missing input, bad JSON, or a missing referrerUrl or enabled, since getString and
     * getBoolean throw on missing keys. It is 204 when the URL is empty or matches no card, and
     * 200 after the update.
     */
    private static JsonObject setCardRestrictNetwork(Context context, String json) {
        JsonObject resultJson = new JsonObject();
        if (context == null || json == null || json.isEmpty()) {
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
            return resultJson;
        }

        boolean restrict = false;
        String url = null;
        JSONObject jsonIn;
        BaseCard card;
        try {
            jsonIn = new JSONObject(json.trim());
            url = jsonIn.getString(JSON_REFERRER_URL);
            if (url == null || url.isEmpty()) {
                resultJson.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                return resultJson;
            }
            card = CardHelper.findCard(context, url);
            if (card == null) {
                resultJson.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                return resultJson;
            }
            restrict = jsonIn.getBoolean(JSON_ENABLED);
        } catch (JSONException e) {
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
            e.printStackTrace();
            return resultJson;
        }

        // An existing per-card config is changed in place, otherwise a new one is created for the
        // card's uniqueId; save runs only when addConfig says so.
        final CardUserConfigStore configStore = new CardUserConfigStore(context);
        CardUserConfig cardConfig = configStore.getConfig(card.uniqueId);
        if (cardConfig == null) cardConfig = new CardUserConfig(card.uniqueId);
        cardConfig.restrictNetwork = restrict;

        final boolean shouldSave = configStore.addConfig(cardConfig);
        if (shouldSave) configStore.save();

        resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
        return resultJson;
    }

    /**
     * Works like setCardRestrictNetwork but stores showNotifications, with the same status rules.
     */
    private static JsonObject setCardNotifications(Context context, String json) {
        JsonObject resultJson = new JsonObject();
        if (context == null || json == null || json.isEmpty()) {
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
            return resultJson;
        }
        boolean showNotifications = false;
        String url = null;
        JSONObject jsonIn;
        BaseCard card;
        try {
            jsonIn = new JSONObject(json.trim());
            url = jsonIn.getString(JSON_REFERRER_URL);
            if (url == null || url.isEmpty()) {
                resultJson.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                return resultJson;
            }
            card = CardHelper.findCard(context, url);
            if (card == null) {
                resultJson.addProperty(STATUS, HttpURLConnection.HTTP_NO_CONTENT);
                return resultJson;
            }
            showNotifications = jsonIn.getBoolean(JSON_ENABLED);
        } catch (JSONException e) {
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
            e.printStackTrace();
            return resultJson;
        }

        final CardUserConfigStore configStore = new CardUserConfigStore(context);
        CardUserConfig cardConfig = configStore.getConfig(card.uniqueId);
        if (cardConfig == null) cardConfig = new CardUserConfig(card.uniqueId);
        cardConfig.showNotifications = showNotifications;

        final boolean shouldSave = configStore.addConfig(cardConfig);
        if (shouldSave) configStore.save();

        resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
        return resultJson;
    }

    /**
     * With a card_set array, each entry is found by referrerUrl or else by description and
     * refreshed through CardHelper.downloadPass, then 200 is returned. Without card_set only the
     * current fragment card is refreshed, and the reply has no status. A JSON error, including an
     * entry with neither key, stops the loop. The current card is then refreshed and 200 is
     * returned.
     */
    private JsonObject handleCardSet(Context context, String json) {
        JsonObject resultJson = new JsonObject();
        try {
            JSONObject input = new JSONObject(json.trim());
            if (input.has(JSON_CARD_SET)) {
                JSONArray cardSet = input.getJSONArray(JSON_CARD_SET);
                for (int i = 0; i < cardSet.length(); i++) {
                    JSONObject cardJson = cardSet.getJSONObject(i);
                    BaseCard card;
                    if (cardJson.has(JSON_REFERRER_URL)) {
                        card = CardHelper.findCard(context, cardJson.getString(JSON_REFERRER_URL));
                    } else {
                        String description = cardJson.getString(JSON_DESCRIPTION);
                        card = ((PurpleApp) context.getApplicationContext()).getCardByName(context, description);
                    }
                    CardHelper.downloadPass(context, card, false);
                }
                resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
                return resultJson;
            }
            CardHelper.downloadPass(context, getFragmentCard(), false);
            return resultJson;
        } catch (JSONException e) {
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
            CardHelper.downloadPass(context, getFragmentCard(), false);
            return resultJson;
        }
    }

    /**
     * Turns every stored record, in queue order, into method, URL, properties, payload and
     * callback, plus queue_status. Completed records also carry http_r_response with the response
     * code and message.
     */
    private static JsonObject buildHttpQueue(Context context) {
        final JsonObject resultJson = new JsonObject();
        final HttpDelayedQueue queue = new HttpDelayedQueue(context);
        final JsonArray queueJson = new JsonArray();
        for (final HttpQueueRecord record : queue.queue) {
            JsonObject recordJson = new JsonObject();
            recordJson.addProperty("http_r_method", record.httpMethod);
            recordJson.addProperty("http_r_url", record.url);
            JsonArray props = new JsonArray();
            // A null properties array gives an empty list. Each property is a label and value pair
            // taken from the first two slots of its array.
            for (String[] p : record.properties != null ? record.properties : new String[0][]) {
                JsonObject prop = new JsonObject();
                prop.addProperty("label", p[0]);
                prop.addProperty("value", p[1]);
                props.add(prop);
            }
            recordJson.add("http_r_properties", props);
            recordJson.addProperty("http_r_payload", record.payload);
            recordJson.addProperty("callback", record.callback);
            if (record.result != null) {
                recordJson.addProperty("queue_status", "completed");
                HttpQueueRecord.Result result = record.result;
                JsonObject responseJson = new JsonObject();
                responseJson.addProperty("code", result.responseCode);
                responseJson.addProperty("message", result.responseMessage);
                recordJson.add("http_r_response", responseJson);
            } else {
                recordJson.addProperty("queue_status", "pending");
            }
            queueJson.add(recordJson);
        }
        resultJson.add("http_queue", queueJson);
        resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
        return resultJson;
    }

    /**
     * Reads a boolean under the preference key named by the string resource id and reports it as
     * enabled.
     */
    private static JsonObject getBooleanPref(Context context, int id, boolean defaultValue) {
        final JsonObject resultJson = new JsonObject();
        final boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(id), defaultValue);
        resultJson.addProperty(JSON_ENABLED, value);
        return resultJson;
    }

    /**
     * commit writes before 200 is returned. A missing or non-primitive enabled gives 400 and
     * leaves the preference as it was.
     */
    private static JsonObject setBooleanPref(Context context, String json, int key) {
        JsonObject resultJson = new JsonObject();
        final JsonObject root = new Gson().fromJson(json.trim(), JsonObject.class);
        final JsonElement enabledObj = root.get(JSON_ENABLED);
        if (enabledObj != null && enabledObj instanceof JsonPrimitive) {
            final boolean enabled = enabledObj.getAsBoolean();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(context.getString(key), enabled).commit();
            resultJson = new JsonObject();
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
        } else {
            resultJson = new JsonObject();
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
        }
        return resultJson;
    }

    /**
     * Collects the primitive entries of keywords, skipping other elements, and the excludeMatches
     * flag, which defaults to false. It then asks PurpleApp for the matching cards and serializes
     * them through CardUserConfigStore.toJson.
     */
    private static JsonArray findCardsByKeywords(Context context, String json) {
        JsonArray result = new JsonArray();
        final ArrayList<String> keywords = new ArrayList<>();
        final JsonObject filters = new Gson().fromJson(json.trim(), JsonObject.class);
        final JsonElement keywordsObj = filters.get(JSON_KEYWORDS);
        if (keywordsObj != null && keywordsObj instanceof JsonArray) {
            for (JsonElement obj : keywordsObj.getAsJsonArray()) {
                if (obj == null || !(obj instanceof JsonPrimitive)) continue;
                keywords.add(obj.getAsString());
            }
        }
        final JsonElement exclusiveObj = filters.get(JSON_EXCLUSIVE_SEARCH);
        boolean exclusive = false;
        if (exclusiveObj != null && exclusiveObj instanceof JsonPrimitive) exclusive = exclusiveObj.getAsBoolean();
        final ArrayList<BaseCard> cards = ((PurpleApp) context.getApplicationContext()).getCardsMatching(keywords, exclusive);
        final CardUserConfigStore configStore = new CardUserConfigStore(context);
        return configStore.toJson(cards);
    }

    /**
     * Set by startImageChooser and by setTempUri.
     */
    private Uri tempUri;

    /**
     * Asks for camera and read-storage permission unless both are already granted; the two checks
     * are equal and granted only in that case. The handler it installs only logs a denial and does
     * not start the chooser. When permitted, a BaseActivity host launches the chooser with
     * resultCode as the request code. The reply is always an empty object.
     */
    private JsonObject pickImage(final int resultCode) {
        JsonObject outJson = new JsonObject();

        final int permissionCheckCamera = ActivityCompat.checkSelfPermission(hostContext, Manifest.permission.CAMERA);
        final int permissionCheckStorage = ActivityCompat.checkSelfPermission(hostContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheckCamera != permissionCheckStorage  || permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
            permissionCallbacks = new PermissionCallback() {
                @Override
                public void onResult(int[] grantResults) {
                    // granted turns false at the first entry that is not granted and stays false,
                    // while an empty results array counts as granted. For example, {GRANTED,
                    // DENIED} gives false.
                    boolean granted = true;
                    for (int i : grantResults) {
                        if (!granted || i != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                    if (!granted) {
                        Log.e(TAG, "Permission denied: Functionality disabled.");
                    }
                }
            };

            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (hostContext instanceof Activity)
                ActivityCompat.requestPermissions((Activity) hostContext, permissions, 29);
        } else {
            if (hostContext instanceof Activity) {
                Intent localPhotoSelectionIntent = CardHelper.createImageChooserIntent(hostContext);
                ((BaseActivity) hostContext).startForResult(localPhotoSelectionIntent, JsBridge.this, resultCode);
            }
        }
        return outJson;
    }

    /**
     * Rejects empty input with 400 and a missing read-storage permission with 401. It then reads
     * callback into jsCallback and creates a temporary image URI before launching the chooser. The
     * 200 reply only means a launch was tried; notifyJsImageReady later delivers to the stored
     * jsCallback.
     */
    private JsonObject startImageChooser(String json) {
        JsonObject outJson = new JsonObject();
        if (json.isEmpty()) {
            outJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
            return outJson;
        }
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(hostContext, permission);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            outJson.addProperty(STATUS, HttpURLConnection.HTTP_UNAUTHORIZED);
            outJson.addProperty("statusText", "User denied required permission in app settings.");
            return outJson;
        }
        JsonReader reader = new JsonReader(new StringReader(json));
        // Lenient mode accepts loosely formed JSON from the page, such as unquoted names.
        reader.setLenient(true);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.END_OBJECT) break;
                if (reader.peek() != JsonToken.NAME) {
                    reader.skipValue();
                } else {
                    String key = reader.nextName();
                    if (key.equals(JSON_CALLBACK) && reader.peek() == JsonToken.STRING) {
                        jsCallback = reader.nextString();
                    }
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        tempUri = CardHelper.createTempImageUri(hostContext);

        Intent localPhotoSelectionIntent = null;
        // The chooser starts with request code 1 through the fragment's activity when a fragment
        // is set, otherwise through the host when it is an Activity.
        if (fragment != null) {
            localPhotoSelectionIntent = CardHelper.createImageChooserIntent(fragment.getActivity());
            final Activity attachedActivity = fragment.getActivity();
            ((BaseActivity) attachedActivity).startForResult(localPhotoSelectionIntent, JsBridge.this, 1);
        } else {
            if (hostContext instanceof Activity) {
                localPhotoSelectionIntent = CardHelper.createImageChooserIntent(hostContext);
                ((BaseActivity) hostContext).startForResult(localPhotoSelectionIntent, JsBridge.this, 1);
            }
        }
        outJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
        return outJson;
    }

    /**
     * Null when no fragment is attached or when it is not a WebCardFragment.
     */
    private BaseCard getFragmentCard() {
        return fragment != null && fragment instanceof WebCardFragment ? ((WebCardFragment) fragment).getCard() : null;
    }

    public void setTempUri(final Uri tempUri) {
        this.tempUri = tempUri;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Public form of getFragmentCard for callers outside the bridge.
     */
    public BaseCard getWvFragmentCard() {
        return fragment != null && fragment instanceof WebCardFragment ? ((WebCardFragment) fragment).getCard() : null;
    }

    public PurpleWebView getWebView() {
        return webView;
    }

    /**
     * The reply is the parsed request itself with a status added, so the page gets its own fields
     * back. A primitive tel is stored at once under the telephone preference key; anything else
     * gets 400.
     */
    private static JsonObject setTel(Context context, String json) {
        final JsonObject resultJson;
        final JsonObject root = new Gson().fromJson(json.trim(), JsonObject.class);
        final JsonElement telJson = root.get(JSON_TEL);
        if (telJson != null && telJson instanceof JsonPrimitive) {
            resultJson = root;
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_OK);
            final String tel = telJson.getAsString();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.preference_telephone_number), tel)
                    .commit();
        } else {
            resultJson = root;
            resultJson.addProperty(STATUS, HttpURLConnection.HTTP_BAD_REQUEST);
        }
        return resultJson;
    }

    /**
     * Maps CardHelper's PresetLink fields onto the reply: name to displayName, icon to email and
     * url to tel, skipping null fields. A thumbnail from the profile URI is PNG-encoded to base64
     * on a separate thread. f.get blocks until that finishes, so the caller still waits, and an
     * interruption or failure leaves out the image field.
     */
    private JsonObject buildUserInfo() {
        JsonObject userInfo = new JsonObject();
        final PresetLink profile = CardHelper.getUserProfile(hostContext);
        if (profile.name != null) {
            userInfo.addProperty(JSON_NAME, profile.name);
        }
        if (profile.icon != null) {
            userInfo.addProperty(JSON_EMAIL, profile.icon);
        }
        if (profile.url != null) {
            userInfo.addProperty(JSON_TEL, profile.url);
        }
        final Bitmap thumbnail = CardHelper.getThumbnailFromUri(hostContext.getContentResolver(), profile.uri);
        if (thumbnail != null) {
            Callable<String> c = new Callable<String>() {
                public String call() {
                    return Base64.encodeToString(CardHelper.bitmapToPng(thumbnail), Base64.DEFAULT);
                }
            };
            RunnableFuture<String> f = new FutureTask<>(c);
            new Thread(f).start();
            String base64 = "";
            try {
                base64 = f.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            if (base64 != null && !base64.isEmpty()) userInfo.addProperty(JSON_IMAGE, base64);
        }
        return userInfo;
    }

    /**
     * Reads the picked image and, when its MIME type has a byte threshold that the image exceeds,
     * shrinks it with compressToLimit and encodes it again. The result holds the base64 image plus
     * its width and height, and goes to the task's callback.
     */
    final class ImageCompressTask extends BaseImageTask {
        public ImageCompressTask(final Context context, final String callback, final Uri uri, float maxWidth, float maxHeight, HashMap<String, Integer> sizeLimits) {
            super(context, callback, uri, maxWidth, maxHeight, sizeLimits);
        }

        private JSONObject buildResult() {
            JSONObject output = new JSONObject();
            final Context context = contextRef.get();
            if (context != null) {
                try {
                    byte[] image = readBytes(context, uri);

                    // An empty sizeLimits map skips all processing, and the original bytes are
                    // returned.
                    if (sizeLimits.size() > 0) {
                        String mimeType = context.getContentResolver().getType(uri);
                        // The content resolver's type is used first and CardHelper.getMimeType on
                        // the URI string is the fallback; when neither gives a type, the image is
                        // left as it is.
                        if (mimeType == null) mimeType = CardHelper.getMimeType(uri.toString());
                        if (mimeType != null) {
                            Bitmap.CompressFormat format;
                            // PNG and WEBP keep their own format, and every other type is encoded
                            // as JPEG.
                            if (mimeType.contains("image/png")) {
                                format = Bitmap.CompressFormat.PNG;
                            } else if (mimeType.contains("image/webp")) {
                                format = Bitmap.CompressFormat.WEBP;
                            } else {
                                format = Bitmap.CompressFormat.JPEG;
                            }

                            // Thresholds are looked up by the exact MIME string. For example, a
                            // 3,000,000-byte image/jpeg with a 1,000,000 limit is compressed,
                            // while a 500,000-byte one is sent as it is.
                            Integer threshold = sizeLimits.get(mimeType);
                            if (threshold != null && image.length > threshold) {
                                long maxSize = threshold; // this is in bytes
                                float scaledWidth = maxWidth;
                                float scaledHeight = maxHeight;

                                Bitmap bm = null;
                                if (image != null) {
                                    if (image.length > maxSize) {
                                        bm = compressToLimit(image, scaledWidth, scaledHeight, maxSize, format);
                                    } else {
                                        bm = BitmapFactory.decodeByteArray(image, 0, image.length);
                                    }
                                }

                                ByteArrayOutputStream quick = new ByteArrayOutputStream();
                                // Quality 100 means the size is cut by resizing rather than by
                                // lossy encoding.
                                bm.compress(format, 100 /*ignored for PNG*/, quick);
                                image = quick.toByteArray();
                                bm.recycle();
                            }
                        }
                    }

                    // Width and height are read from the final bytes, so they describe the image
                    // actually sent.
                    Point actualSize = ImageUtils.getImageDimensions(image);
                    try {
                        output.put(JSON_IMAGE, Base64.encodeToString(image, Base64.NO_WRAP));
                        output.put(JSON_WIDTH, actualSize.x);
                        output.put(JSON_HEIGHT, actualSize.y);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return output;
        }

        @Override
        protected final JSONObject doInBackground(Void... params) {
            return buildResult();
        }

        @Override
        protected final void onPostExecute(JSONObject result) {
            // Removes the parked request, then runs the callback on the UI thread through
            // runCallback.
            super.onPostExecute(result);
            pendingRequests.remove(ACTION_GET_AND_RESIZE_IMAGE);
            JsBridge.this.runCallback(callback, result);
        }

        /**
         * Scales the decoded bitmap to fit inside maxWidth by maxHeight, keeping its aspect ratio,
         * then test-encodes it. While the result exceeds maxSize, it retries from the original
         * bytes with the box shrunk by 5%. For example, 4000x3000 into 1000x1000 gives ratio
         * min(0.25, 0.333) = 0.25, so 1000x750; the next try fits 950x950, giving 950x712. An
         * image already inside the box comes back unscaled.
         */
        private Bitmap compressToLimit(byte[] image, float scaledWidth, float scaledHeight, long maxSize, Bitmap.CompressFormat format) {
            Bitmap bm;
            bm = BitmapFactory.decodeByteArray(image, 0, image.length);
            int width = bm.getWidth();
            int height = bm.getHeight();
            if (width > scaledWidth || height > scaledHeight) {

                // compute new size in correct proportion
                float ratioW = scaledWidth / width;
                float ratioH = scaledHeight / height;

                float ratio = Math.min(ratioW, ratioH);

                // The (int) casts truncate, so a scaled side of 712.5 becomes 712.
                int newScaledWidth = (int) (width * ratio);
                int newScaledHeight = (int) (height * ratio);
                Bitmap newBm = Bitmap.createScaledBitmap(bm, newScaledWidth, newScaledHeight, false);

                // check the size
                ByteArrayOutputStream quickTest = new ByteArrayOutputStream();
                newBm.compress(format, 100, quickTest);
                byte[] sizeTestArray = quickTest.toByteArray();
                try {
                    quickTest.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A maxSize of 0 or less stops the retry. Both bitmaps are recycled before
                // recursing, because each pass decodes the bytes afresh.
                if (maxSize > 0 && sizeTestArray.length > maxSize) {
                    bm.recycle();
                    newBm.recycle();
                    scaledWidth = scaledWidth * 0.95F; // reduce resolution by 5%
                    scaledHeight = scaledHeight * 0.95F; // reduce resolution by 5%

                    return compressToLimit(image, scaledWidth, scaledHeight, maxSize, format);
                } else {
                    bm.recycle();
                    bm = newBm;
                }
            }
            return bm;
        }
    }

    /**
     * Scales once to fit the box instead of shrinking until a limit is met. It returns the image
     * only when the result is within its MIME type's threshold. Otherwise image is an empty
     * string, so the page can reject it while still seeing imageSize, width and height.
     */
    final class ImageSizeCheckTask extends BaseImageTask {
        public ImageSizeCheckTask(final Context context, final String callback, final Uri uri, float maxWidth, float maxHeight, HashMap<String, Integer> sizeLimits) {
            super(context, callback, uri, maxWidth, maxHeight, sizeLimits);
        }

        private JSONObject buildResult() {
            JSONObject output = new JSONObject();
            final Context context = contextRef.get();
            if (context != null) {
                try {
                    byte[] image = readBytes(context, uri);

                    // With no size limits or no MIME type, nothing is written and the callback
                    // receives an empty object.
                    if (sizeLimits.size() > 0) {
                        String mimeType = context.getContentResolver().getType(uri);
                        if (mimeType == null) mimeType = CardHelper.getMimeType(uri.toString());
                        if (mimeType != null) {
                            Bitmap.CompressFormat format;
                            if (mimeType.contains("image/png")) {
                                format = Bitmap.CompressFormat.PNG;
                            } else if (mimeType.contains("image/webp")) {
                                format = Bitmap.CompressFormat.WEBP;
                            } else {
                                format = Bitmap.CompressFormat.JPEG;
                            }

                            int scaledWidth = (int) maxWidth;
                            int scaledHeight = (int) maxHeight;

                            Point originalSize = ImageUtils.getImageDimensions(image);
                            // Scaling happens only when a side exceeds the box; the sampled decode
                            // keeps memory down before the exact proportional scale. For example,
                            // 3000x2000 into 1000x1000 gives ratio 1/3, so 1000x666.
                            if (originalSize.x > scaledWidth || originalSize.y > scaledHeight) {
                                Bitmap bm, newBm = null;
                                bm = CardHelper.decodeSampledByteArray(image, scaledWidth, scaledHeight);

                                float ratio = Math.min(maxWidth / originalSize.x, maxHeight / originalSize.y);
                                newBm = Bitmap.createScaledBitmap(bm, (int) (originalSize.x * ratio), (int) (originalSize.y * ratio), false);
                                bm.recycle();
                                bm = newBm;

                                ByteArrayOutputStream quick = new ByteArrayOutputStream();
                                bm.compress(format, 100 /*ignored for PNG*/, quick);
                                image = quick.toByteArray();
                                bm.recycle();
                                quick.close();
                            }

                            Integer threshold = sizeLimits.get(mimeType);
                            Point imageSizePx = ImageUtils.getImageDimensions(image);
                            try {
                                // A type without a threshold is always accepted. imageSize is in
                                // whole kilobytes, so 153,700 bytes reads "150Kb".
                                if (threshold == null || image.length <= threshold) {
                                    output.put(JSON_IMAGE, Base64.encodeToString(image, Base64.NO_WRAP));
                                } else {
                                    output.put(JSON_IMAGE, "");
                                }

                                output.put(JSON_IMAGE_SIZE, image.length / 1024 + "Kb");
                                output.put(JSON_WIDTH, imageSizePx.x);
                                output.put(JSON_HEIGHT, imageSizePx.y);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            return output;
        }

        @Override
        protected final JSONObject doInBackground(Void... params) {
            return buildResult();
        }

        @Override
        protected final void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pendingRequests.remove(ACTION_GET_AND_RESIZE_OR_REJECT_IMAGE);
            JsBridge.this.runCallback(callback, result);
        }
    }

    /**
     * Shared state for both image tasks. The context is held weakly so a finished Activity can be
     * collected while the task runs, and once it is gone buildResult returns an empty object.
     */
    private abstract class BaseImageTask extends AsyncTask<Void, Void, JSONObject> {

        protected final WeakReference<Context> contextRef;
        protected final Uri uri;
        protected final String callback;
        protected final float maxWidth;
        protected final float maxHeight;
        protected final HashMap<String, Integer> sizeLimits;

        public BaseImageTask(final Context context, final String callback, final Uri uri, float maxWidth, float maxHeight, HashMap<String, Integer> sizeLimits) {
            this.contextRef = new WeakReference<>(context);
            this.uri = uri;
            this.callback = callback;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.sizeLimits = sizeLimits;
        }

        /**
         * Copies the whole stream into memory; openInputStream throws FileNotFoundException, an
         * IOException, which the callers only log.
         */
        protected final byte[] readBytes(Context context, Uri uri) throws IOException {
            // this dynamically extends to take the bytes you read
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // we need to know how may bytes were read to write them to the byteBuffer
            int len;
            // read returns -1 at the end of the stream, and each pass adds only the len bytes
            // actually read. For example, 2500 bytes take reads of 1024, 1024 and 452.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byte[] out = byteBuffer.toByteArray();
            byteBuffer.close();
            inputStream.close();
            return out;
        }
    }

    /**
     * Runs callback(json) directly with loadUrl, which WebView requires on the UI thread; unlike
     * runCallback, it does not post there itself.
     */
    public void notifyCallback(WebView webView, String callback, String json) {
        webView.loadUrl("javascript:" + callback + "(" + json + ")");
    }

    /**
     * Delivers to the callback saved by startImageChooser with resultCode -1; an empty base64
     * string leaves out the image field.
     */
    public void notifyJsImageReady(WebView webView, String base64) {
        JsonObject jsonOut = new JsonObject();
        jsonOut.addProperty(JSON_RESULTCODE, -1);
        if (!base64.isEmpty()) jsonOut.addProperty(JSON_IMAGE, base64);
        webView.loadUrl("javascript:" + jsCallback + "(" + jsonOut.toString() + ")");
    }

    /**
     * Loads card HTML the way getHtml does. query decides whether the action bar and history are
     * updated, and the result goes to htmlCallback.
     */
    public void notifyOfContent(String data, boolean query) {
        new CardHtmlTask(hostContext, query).execute(new String[]{data});
    }

    public void notifyNativeBackPressed(WebView webView) {
        // Does nothing until the page has registered a back callback; hosts can check that first
        // with isNativeBackCallbackDefined.
        if (nativeBackCallback == null || nativeBackCallback.isEmpty()) return;
        JsonObject jsonOut = new JsonObject();
        jsonOut.addProperty(JSON_RESULTCODE, HttpURLConnection.HTTP_OK);
        webView.loadUrl("javascript:" + nativeBackCallback + "(" + jsonOut.toString() + ")");
    }

    public void notifyDlCompleted(WebView webView, BaseCard card) {
        if (downloadCallback == null || downloadCallback.isEmpty()) return;
        JsonObject jsonOut = new JsonObject();
        jsonOut.addProperty(JSON_RESULTCODE, -1);
        // The referral URL is added only when the card builds a non-empty one.
        if (card != null && card.buildReferralUrl() != null && !card.buildReferralUrl().isEmpty()) {
            jsonOut.addProperty(JSON_REFERRER_URL, card.buildReferralUrl());
        }
        webView.loadUrl("javascript:" + downloadCallback + "(" + jsonOut.toString() + ")");
    }

    public void notifyOfUpdate(WebView webView, BaseCard card) {
        // Requires a callback from registerUpdateCallback. The card's JSON is included when a card
        // is given.
        if (updateCallback == null || updateCallback.isEmpty()) return;
        JsonObject jsonOut = new JsonObject();

        jsonOut.addProperty(JSON_RESULTCODE, -1);
        if (card != null) {
            jsonOut.add(JSON_CARD, card.toJson());
        }

        webView.loadUrl("javascript:" + updateCallback + "(" + jsonOut.toString() + ")");
    }

    /**
     * Decodes the base64 image with sampling, then scales it to exactly width by height without
     * keeping its aspect ratio, and returns it as PNG base64. For example, an 800x600 image with
     * 200 by 200 becomes a 200x200 square.
     */
    private final class ImageResizeTask extends AsyncTask {

        private final String callback;
        private final int height;
        private final int width;

        public ImageResizeTask(final String callback, int width, int height) {
            this.callback = callback;
            this.height = height;
            this.width = width;
        }

        private JSONObject resize(String... input) {
            final JSONObject resultObj = new JSONObject();
            // Without an input string and a positive width and height, the callback receives an
            // empty object.
            if (input.length > 0 && width > 0 && height > 0) {
                byte[] decodedByte = Base64.decode(input[0], Base64.DEFAULT);
                Bitmap bm, newBm;
                bm = CardHelper.decodeSampledByteArray(decodedByte, width, height);

                newBm = Bitmap.createScaledBitmap(bm, width, height, false);
                bm.recycle();

                byte[] bytes = CardHelper.bitmapToPng(newBm);
                newBm.recycle();
                String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                try {
                    resultObj.put(JSON_IMAGE, base64);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return resultObj;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resize((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Delivers on the UI thread through runCallback, even when the result is empty.
            final JSONObject json = (JSONObject) obj;
            super.onPostExecute(json);
            JsBridge.this.runCallback(callback, json);
        }

    }

    final class CardHtmlTask extends AsyncTask {

        final Context context;
        private final boolean showOnUi;

        public CardHtmlTask(final Context context, boolean showOnActionbar) {
            this.context = context;
            this.showOnUi = showOnActionbar;
        }

        @Override
        protected Object doInBackground(Object[] input) {
            String[] names = (String[]) input;
            if (names == null || names.length <= 0) return "";
            String sanitizedShortDescription;
            final BaseCard card;
            if (names[0] != null && names[0].startsWith("purple://goto")) {
                card = CardHelper.findCard(context, names[0]);
                if (card == null) {
                    Log.e(TAG, "Get card html - card not found");
                    return "";
                }
            } else {
                sanitizedShortDescription = names[0];
                card = ((PurpleApp) context.getApplicationContext()).getCardByName(context, sanitizedShortDescription);
                if (card == null) {
                    Log.e(TAG, "Get card html - card not found");
                    return "";
                }
            }

            if (showOnUi) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (context instanceof CardsActivity) {
                            String badgeText = CardsActivity.getActionBarTitle(context, card);
                            if (badgeText == null) {
                                // Falls back to the card description when CardsActivity gives no
                                // title.
                                badgeText = card.description;
                            }
                            String newUrl = card.buildReferralUrl();
                            CardsActivity activity = (CardsActivity) context;
                            if (activity.activeContentUrl != null) {
                                if (activity.contentHistory == null) {
                                    activity.contentHistory = new ArrayDeque<>();
                                } // initialize stack if needed
                                activity.contentHistory.push(activity.activeContentUrl);
                            }
                            activity.activeContentUrl = newUrl;
                            CardsActivity.setActionBarTitle(CardHtmlTask.this.context, badgeText);
                        }
                    }
                });
            }
            return card != null ? card.getHtml(context) : "";
        }

        @Override
        protected void onPostExecute(Object obj) {
            String html = (String) obj;
            // Always delivers to the current htmlCallback field, whichever call started the task;
            // an empty string reaches the page as {"html":""}.
            JsBridge.this.passCardHtmlToCallback(html, htmlCallback);
        }

    }

    public String getContentCallback() {
        return htmlCallback;
    }

    /**
     * Wraps the HTML in a JSON object so its quotes and line breaks are escaped before being put
     * into the javascript: URL.
     */
    public void passCardHtmlToCallback(String html, String callback) {
        if (html == null || callback == null || callback.isEmpty()) return;
        final JsonObject outJson = new JsonObject();
        outJson.addProperty(JSON_HTML, html);
        webView.loadUrl("javascript:" + callback + "(" + outJson.toString() + ")");
    }

    public boolean isNativeBackCallbackDefined() {
        return nativeBackCallback != null && !nativeBackCallback.isEmpty();
    }

    /**
     * Reads the best last-known location from LocationUtils without waiting for a new fix. The
     * reply is 200 with latitude, longitude and a staleness flag named disabled, 404 when no
     * location is known, and 500 when ctx is null. The lookup itself uses hostContext.
     */
    public JsonObject getLegacyLocation(final Context ctx) {
        Log.d(TAG, "getLegacyLocation");
        JsonObject jsonOut = new JsonObject();
        if (ctx == null) {
            jsonOut.addProperty(STATUS, HttpURLConnection.HTTP_INTERNAL_ERROR);
            return jsonOut;
        }
        Location location = LocationUtils.getBestLastLocation(hostContext, true);
        int httpStatus = location != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;
        if (location != null) {
            JsonObject locJson = new JsonObject();
            locJson.addProperty("latitude", location.getLatitude());
            locJson.addProperty("longitude", location.getLongitude());
            locJson.addProperty("disabled", LocationUtils.isLocationStale(location));
            jsonOut.add("location", locJson);
        }
        jsonOut.addProperty(STATUS, httpStatus);
        return jsonOut;
    }

    /**
     * For a BaseActivity host, it asks for a location refresh when fine permission is granted but
     * location is off, and otherwise requests the permission. Either way it answers at once with
     * the last known location, so a new fix only shows up on a later call.
     */
    public JsonObject getLocation(final Context ctx) {
        Log.d(TAG, "getLocation");
        if (ctx instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) ctx;
            int permitted = ActivityCompat.checkSelfPermission(ba, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permitted == PackageManager.PERMISSION_GRANTED) {
                final boolean enabled = LocationUtils.isLocationEnabled(ba);
                if (!enabled) ba.refreshLocation(true);
            } else {
                ba.requestLocationPermission(true);
            }
        }
        return getLegacyLocation(ctx);
    }

    /**
     * Installs a permission handler that sends the best last location once every requested
     * permission is granted, then asks LocationUtils. If permission is already granted, the
     * location is sent at once.
     */
    public void requestLocation(final Activity activity) {
        permissionCallbacks = new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                boolean granted = true;
                for (int i : grantResults) {
                    if (!granted || i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {
                    final Location location = LocationUtils.getBestLastLocation(activity, true);
                    JsBridge.this.passLocationToCallback(location);
                }
            }
        };
        final LocationUtils.PermissionStates request = LocationUtils.requestLocationPermission(activity, webView);
        if (request.mGranted) passLocationToCallback(LocationUtils.getBestLastLocation(activity, true));
    }

    /**
     * Needs both a location and a stored requestLocation request with a non-empty callback. The
     * stored request is not removed, so later deliveries reuse the same callback.
     */
    public void passLocationToCallback(Location location) {
        if (location == null) return;
        try {
            String callback;
            String json = pendingRequests.get("requestLocation");
            if (json == null) return;
            JSONObject o = new JSONObject(json.trim());
            callback = o.getString(JSON_CALLBACK);
            if (callback == null || callback.isEmpty()) return;
            JSONObject out = new JSONObject();
            out.put("latitude", location.getLatitude());
            out.put("longitude", location.getLongitude());
            out.put("disabled", LocationUtils.isLocationStale(location));
            runCallback(callback, out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evaluates JS callback
     *
     * @param callback callback function without the parentheses
     * @param out      json output to be delivered
     */
    private void runCallback(final String callback, JSONObject out) {
        // Needs a WebView whose context is an Activity, otherwise the result is dropped. loadUrl
        // is posted to the UI thread, which lets background tasks and the bridge thread deliver
        // results.
        if (callback == null || out == null) return;
        final PurpleWebView purpleWebView = getWebView();
        if (purpleWebView == null) return;
        final String js = callback + "(" + out.toString() + ")";
        if (purpleWebView.getContext() instanceof Activity) {
            ((Activity) purpleWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    purpleWebView.loadUrl("javascript:" + js);
                }
            });
        }
    }

    public PermissionCallback getPermissionCallbacks() {
        // Hosts call the returned handler's onResult with the grant results of the latest
        // permission request.
        return permissionCallbacks;
    }

    public void passGcmBundle(Bundle bundle) {
        // Converts the bundle with CardHelper.bundleToJson and sends it to the callback from the
        // last registerGcmHandler call, if there is one.
        injectToRegisteredCallback("registerGcmHandler", CardHelper.bundleToJson(bundle));
    }

    /**
     * @param action - registered action
     * @param json   - payload to deliver
     */
    public void injectToRegisteredCallback(String action, JSONObject json) {
        // A missing registration ends quietly. A registration without a callback field makes
        // getString throw, and that is only logged.
        final String actionJson = pendingRequests.get(action);
        if (actionJson == null) return;
        try {
            JSONObject gcmRegRequest = new JSONObject(actionJson.trim());
            String registeredCallback = gcmRegRequest.getString(JSON_CALLBACK);
            if (registeredCallback != null) runCallback(registeredCallback, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveState(Bundle saveState) {
        Log.d(JsBridge.class.getSimpleName(), "saveState");
        // Only non-null callbacks are written, under the state_jsi_cb keys that restoreState
        // reads.
        if (jsCallback != null) {
            saveState.putString("state_jsi_cb_js", jsCallback);
        }
        if (downloadCallback != null) {
            saveState.putString("state_jsi_cb_download", downloadCallback);
        }
        if (nativeBackCallback != null) {
            saveState.putString("state_jsi_cb_native_back", nativeBackCallback);
        }
        if (updateCallback != null) {
            saveState.putString("state_jsi_cb_update", updateCallback);
        }
        if (htmlCallback != null) {
            saveState.putString("state_jsi_cb_html", htmlCallback);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        Log.d(JsBridge.class.getSimpleName(), "restoreState");
        // Overwrites all five callbacks; names missing from the bundle become null, which clears
        // any registered since.
        jsCallback = savedInstanceState.getString("state_jsi_cb_js");
        downloadCallback = savedInstanceState.getString("state_jsi_cb_download");
        nativeBackCallback = savedInstanceState.getString("state_jsi_cb_native_back");
        updateCallback = savedInstanceState.getString("state_jsi_cb_update");
        htmlCallback = savedInstanceState.getString("state_jsi_cb_html");
    }

    public void showQuickReplyUi(String subject) {
        // Only a CardsActivity host with a current card shows the reply fragment for that card;
        // other hosts ignore the call.
        if (hostContext == null) return;
        if (hostContext instanceof CardsActivity) {
            BaseCard card = getWvFragmentCard();
            if (card == null) return;
            CardsActivity ca = (CardsActivity) hostContext;
            String tag = ReplyFragment.TAG;
            ca.showFragment(tag, card);
        }
    }

}
