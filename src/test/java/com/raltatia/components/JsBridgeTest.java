/*
 * Drives JsBridge through execute, the entry point the page's JavaScript calls, inside a real
 * WebBrowserActivity that loads pages from a stub server. setUp resets the database, starts the
 * server, downloads the club card from it, then opens the browser screen and takes the bridge its
 * web view registered under JS_INTERFACE. The card is downloaded before the screen opens, so
 * actions that look up cards can find it. run parses every reply as a JSON object, and most
 * actions answer with a status field holding an HTTP-style code. tearDown stops the server after
 * each test.
 */
package com.raltatia.components;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.WebBrowserActivity;
import com.raltatia.stubserver.PurpleServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's bridge (pcjsi) as WebBrowserActivity registers it: actions that read and change cards, settings and
 * the HTTP queue, the hand-off of other actions to the card screen, and bad JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private PurpleServer server;
    private PurpleApp app;
    private JsBridge bridge;
    private BaseCard club;
    private PurpleWebView webView;

    @Before
    public void setUp() throws Exception {
        // Resetting the database keeps cards from earlier tests out of getSet and isCardPresent.
        ApiRequestsTest.freshDatabase();
        server = PurpleServer.start(0);
        app = (PurpleApp) RuntimeEnvironment.getApplication();
        club = ApiRequests.downloadCard(app, server.baseUrl() + "/passes/club", null).card;
        Intent intent = new Intent(app, WebBrowserActivity.class).putExtra("url", server.baseUrl() + "/market/");
        WebBrowserActivity activity = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        webView = (PurpleWebView) activity.findViewById(com.raltatia.purple.R.id.wvBrowser);
        // Taken from the web view's shadow, so this is the same instance the page's scripts would
        // call.
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.JS_INTERFACE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject run(String action, String json) {
        // An action whose reply is not a JSON object fails the test here, at parsing.
        return new JsonParser().parse(bridge.execute(action, null, json)).getAsJsonObject();
    }

    @Test
    public void cardActionsReadAndChangeCards() {
        String ref = club.buildReferralUrl();
        assertTrue(run("isCardPresent", "{\"isCardPresent\":\"" + ref + "\"}").get("isCardPresent").getAsBoolean());
        // JSON without the isCardPresent key answers false rather than an error.
        assertFalse(run("isCardPresent", "{\"description\":\"no such card\"}").get("isCardPresent").getAsBoolean());

        assertEquals(200, run("cardNotificationsEnabled", "{\"referrerUrl\":\"" + ref + "\",\"enabled\":false}").get("status").getAsInt());
        // The change is stored in CardUserConfigStore, and getSet's notifications_enabled flag for
        // the card below reflects it.
        assertFalse(new CardUserConfigStore(app).getConfig(club.uniqueId).showNotifications);

        JsonObject set = run("getSet", "{\"keywords\":[\"club\"]}");
        // Only the club card, whose serial is club-007, matches the keyword.
        assertEquals(1, set.getAsJsonArray("resultSet").size());
        JsonObject found = set.getAsJsonArray("resultSet").get(0).getAsJsonObject();
        assertEquals("club-007", found.get("serialNumber").getAsString());
        assertFalse(found.get("notifications_enabled").getAsBoolean());
    }

    @Test
    public void settingsActionsWritePreferences() {
        // The setter writes the default shared preference that the getter then reads back.
        assertEquals(200, run("setPrefNotificationsEnabled", "{\"enabled\":false}").get("status").getAsInt());
        assertFalse(run("prefNotificationsEnabled", "{}").get("enabled").getAsBoolean());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_notifications_enabled", true));

        run("setTel", "{\"tel\":\"+15550100\"}");
        assertEquals("+15550100", run("getTel", "{}").get("tel").getAsString());

        // A cookie is stored for a domain and read back with the same domain string.
        assertEquals(200, run("putCookie", "{\"domain\":\"https://localhost\",\"cookie\":\"sid=7\"}").get("status").getAsInt());
        assertEquals("sid=7", run("getCookie", "{\"domain\":\"https://localhost\"}").get("cookie").getAsString());

        // Logging in with a session stores it under the session preference key.
        run("login", "{\"isLoggedIn\":true,\"session\":\"s1\"}");
        assertEquals("s1", PreferenceManager.getDefaultSharedPreferences(app).getString("session", ""));
    }

    @Test
    public void httpQueueActions() {
        JsonObject queued = run("queueHttpRequest", "{\"http_r_method\":\"POST\",\"http_r_url\":\"" + server.baseUrl()
                + "/cbp/location/d/\",\"http_r_payload\":\"{}\",\"callback\":\"onSent\"}");
        // The returned id is the handle that lookup and cancel take later.
        String id = queued.get("id").getAsString();
        // A new HttpDelayedQueue still sees the entry, so queueing saves it beyond the bridge's
        // own state.
        assertEquals(1, new HttpDelayedQueue(app).size());
        assertEquals("pending", run("lookupHttpRequest", "{\"id\":\"" + id + "\"}").get("queue_status").getAsString());
        assertEquals(1, run("getHttpQueue", "{}").getAsJsonArray("http_queue").size());

        assertEquals(200, run("cancelHttpRequest", "{\"id\":\"" + id + "\"}").get("status").getAsInt());
        assertNull(new HttpDelayedQueue(app).findRecordById(id)); // the cancel is saved
    }

    @Test
    public void imageChooserNeedsStorageAndRequestsAreReadWhole() {
        // Storage permissions are granted first; getImage is expected to answer 200 once they are
        // in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(200, run("getImage", "{\"callback\":\"onImage\",\"maxWidth\":640}").get("status").getAsInt());
        assertEquals(200, run("share", "{\"shareUrl\":\"https://localhost/club\",\"title\":\"Club\"}").get("status").getAsInt());
    }

    @Test
    public void linksKeepPassedParametersAndStoreLinksNeedNoStore() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page is loaded with lang=de; passParameters with the page scope makes later links
        // within the site carry that parameter.
        webView.loadUrl(server.baseUrl() + "/market/?lang=de");
        run("passParameters", "{\"passParameters\":true,\"scope\":\"page\"}");
        assertTrue(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/shop?page=2"));
        // The link had its own query, so lang=de is appended after an ampersand.
        assertEquals(server.baseUrl() + "/shop?page=2&lang=de", shadowOf(webView).getLastLoadedUrl());

        // With checkActivities on, starting an activity no app can handle throws, so a true result
        // here shows the store link is taken without an installed store.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.raltatia.purple"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsShrunkInProportion() throws Exception {
        // A 400x200 image inside a 100x100 box scales by min(100/400, 100/200) = 0.25, giving
        // 100x50 and keeping the 2:1 shape.
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HashMap<String, Integer> limits = new HashMap<>();
        // Size limits are keyed by MIME type.
        limits.put("image/jpeg", 100000); // none for PNG
        // doInBackground is called directly on the test thread, so the result is read without
        // running the task or its page callback.
        JSONObject image = bridge.new ImageSizeCheckTask(app, "onImage", Uri.fromFile(file), 100, 100, limits).doInBackground();
        assertEquals(100, image.getInt("width"));
        assertEquals(50, image.getInt("height"));
    }

    @Test
    public void libsAreAssetsOfTheApp() throws Exception {
        // Every URL in libs must point into the app's assets, and each asset must have at least
        // one byte.
        for (Map.Entry<String, JsonElement> lib : run("libs", "{}").getAsJsonObject("libs").entrySet()) {
            String url = lib.getValue().getAsString();
            assertTrue(url, url.startsWith("file:///android_asset/"));
            try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
                assertTrue(url, in.read() != -1);
            }
        }
    }

    @Test
    public void otherActionsGoToTheCardScreenAndBadJsonIsRefused() {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("action_change_view"));

        // The bridge answers 200 and passes the action on as an action_change_view local
        // broadcast, carrying the action name and the original JSON.
        assertEquals(200, run("togglePagerLock", "{\"locked\":true}").get("status").getAsInt());
        // The local broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("togglePagerLock", received.get(0).getStringExtra("receiver_intent_filter_action"));
        assertEquals("{\"locked\":true}", received.get(0).getStringExtra(JsBridge.EXTRA_JSON));

        // Truncated JSON and text that is not JSON at all both answer 400.
        assertEquals(400, run("cardNotificationsEnabled", "{referrerUrl: ").get("status").getAsInt());
        assertEquals(400, run("genericShare", "not json").get("status").getAsInt());
    }
}
