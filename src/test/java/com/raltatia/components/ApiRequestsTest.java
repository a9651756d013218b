/*
 * Runs ApiRequests and DLIntentService against a local PurpleServer whose address is stored as the
 * debug server. setUp resets the database singleton, starts the server, turns debug mode on and
 * stores the URL under "debugServer" before any request; tearDown stops the server and turns debug
 * mode off again. Tests tell which downloads happened by counting the request lines the server
 * logged.
 */
package com.raltatia.components;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;
import com.raltatia.services.DLIntentService;
import com.raltatia.stubserver.PurpleServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ApiRequests against the server replacement on loopback: card downloads (.pkpass with a dependent card, pcdl JSON,
 * bad URL, server error through DLIntentService), the OkHttp merchant calls and the Gson install-url parse.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private PurpleServer server;
    private PurpleApp app;
    private String base;

    /** PassDatabase keeps the first test's helper for the process: each test starts on a database of its own. */
    static void freshDatabase() throws Exception {
        // The static instance is cleared so initInstance builds a new helper; otherwise cards
        // installed by an earlier test would remain and break counts such as the two downloads or
        // the empty card list below.
        Field instance = PassDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PassDatabase.initInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        server = PurpleServer.start(0);
        base = server.baseUrl();
        app = (PurpleApp) RuntimeEnvironment.getApplication();
        AppConfig.setDebugMode(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debugServer", base).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.setDebugMode(false);
    }

    private long passDownloads() {
        // Only pass fetches count; the /pcdl/ listing itself is not included.
        return server.requests().stream().filter(r -> r.startsWith("GET /passes/")).count();
    }

    @Test
    public void pkpassDownloadAddsTheCardAndItsDependency() throws Exception {
        DownloadResult result = ApiRequests.downloadCard(app, base + "/passes/club", null);

        assertTrue(result.successful);
        assertEquals("club-007", result.card.uniqueId.serialNumber); // the card asked for, not its dependency
        // Reloading from the database shows the cards were stored, not only held in memory.
        app.reloadCards(true); // from the database
        assertNotNull(app.getCardBySerialAndWebUrl("club-007", base + "/"));
        assertNotNull(app.getCardBySerialAndWebUrl("coffee-001", base + "/"));
        assertTrue(PassDatabase.getInstance().getDownloadRecords().containsKey(result.card.uniqueId));
        // The first request, the card download, carries the _c_deviceid parameter.
        assertTrue(server.requests().get(0).contains("_c_deviceid="));
    }

    @Test
    public void pcdlJsonDownloadInstallsEachListedCardOnce() throws Exception {
        DownloadResult result = ApiRequests.downloadCard(app, base + "/pcdl/starter", null);

        assertTrue(result.successful);
        assertNotNull(app.getCardBySerialAndWebUrl("coffee-001", base + "/"));
        assertNotNull(app.getCardBySerialAndWebUrl("cinema-042", base + "/"));
        // Two listed cards, two pass downloads; the second run below adds none.
        assertEquals(2, passDownloads());

        ApiRequests.downloadCard(app, base + "/pcdl/starter", null);
        assertEquals(2, passDownloads()); // installed cards are not fetched again
    }

    @Test
    public void badUrlAndServerError() throws Exception {
        // A string that is no URL gives null before any request is made.
        assertNull(ApiRequests.downloadCard(app, "not a url", null));
        assertTrue(server.requests().isEmpty());

        DownloadResult result = ApiRequests.downloadCard(app, base + "/status/500", null);
        assertEquals(500, result.responseCode);
        assertFalse(result.successful);

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // true asks for the browser to be opened when the download fails.
        DLIntentService.downloadCardWithRedirect(app, base + "/status/503", true);
        Intent intent = shadowOf(app).getNextStartedService();
        Method onHandleIntent = DLIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // Calling onHandleIntent directly runs the download on this thread, so it has finished
        // before the assertions.
        onHandleIntent.setAccessible(true); // run as its worker thread does, to the end
        onHandleIntent.invoke(Robolectric.buildService(DLIntentService.class, intent).create().get(), intent);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNotNull(browser);
        // startsWith allows for query parameters added to the address opened in the browser.
        assertTrue(browser.getStringExtra("url").startsWith(base + "/status/503"));
        assertNull(shadowOf(app).getNextStartedActivity()); // the browser opens once
        assertTrue(app.getAllCards().isEmpty());

        DLIntentService.downloadCardWithRedirect(app, base + "/status/503", false);
        intent = shadowOf(app).getNextStartedService();
        onHandleIntent.invoke(Robolectric.buildService(DLIntentService.class, intent).create().get(), intent);
        assertNull(shadowOf(app).getNextStartedActivity()); // no redirect asked for: no browser
    }

    @Test
    public void merchantScanAndSummaryThroughOkHttp() throws Exception {
        // customer C25 holds 25 points (stubs/server/data/customers.txt) and redeems 7
        assertEquals(202, ApiRequests.sendCustomerDataScan(app, "merchant-key", base, "C25", "12.50", 7));
        JSONObject summary = ApiRequests.getCustomerData(app, "merchant-key", base, "C25");
        // 25 points less the 7 redeemed above gives 18.
        assertEquals(18, summary.getInt("points"));
        assertTrue(server.bodies().get(0).contains("\"spend_total\":\"12.50\""));
        ApiRequests.getCustomerData(app, "merchant-key", base, "R&D 7");
        // The referrer is URL-encoded: "&" becomes %26 and the space %20.
        assertTrue(server.requests().contains("GET /restapi/customerdata/summary?referrer=R%26D%207"));
        // Nothing listens on port 1, so the call returns -1 instead of throwing.
        assertEquals(-1, ApiRequests.sendCustomerDataScan(app, "merchant-key", "https://localhost:1", "shop-1", "1", 1));
    }

    @Test
    public void installUrlsParsedWithGsonSkipInstalledCards() throws Exception {
        // The coffee card is installed first so the parse below must skip it.
        ApiRequests.downloadCard(app, base + "/passes/coffee", null);
        // The JSON has surrounding spaces, a plain string entry, the already-installed coffee card
        // and one new card; only the last should come back.
        String json = " {\"action\":\"download\",\"installurls\":[\"junk\","
                + "{\"url\":\"" + base + "/passes/coffee\",\"sn\":\"coffee-001\",\"wsurl\":\"" + base + "/\",\"typeid\":\"pass.com.raltatia.coffee\"},"
                + "{\"url\":\"" + base + "/passes/news?x=1\",\"sn\":\"news-1\",\"wsurl\":\"" + base + "/\",\"typeid\":\"pass.news\"}]} ";
        HashMap<String, String> params = new HashMap<>();
        params.put("src", "sync");

        ArrayList<UniqueCardId> ids = ApiRequests.parseInstallUrls(app, json, params);

        assertEquals(1, ids.size());
        assertEquals("news-1", ids.get(0).serialNumber);
        // The extra parameters are appended with "&" because the URL already has a query.
        assertEquals(base + "/passes/news?x=1&src=sync", ids.get(0).downloadUrl);
        // Without "installurls" the result is an empty list, not null.
        assertTrue(ApiRequests.parseInstallUrls(app, "{}", params).isEmpty());
    }
}
