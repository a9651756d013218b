/*
 * Robolectric tests run MarketActivity and its search and entry screens against a PurpleServer
 * that is started fresh for each test. They check both the requests the server recorded and the
 * tabs, result pages and map that the activity built from the answers. setUp points the app at the
 * server, and tearDown stops it, so each test starts with an empty request log. Searches finish
 * asynchronously, so tests poll with waitUntil. Helpers read the tab strip, the result lists, the
 * map and the last entries request, and search delivers its intent to the market controller kept
 * from the latest startMarket.
 */
package com.raltatia.purple;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.support.v7.widget.Toolbar;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.raltatia.components.AppConfig;
import com.raltatia.components.MarketEntry;
import com.raltatia.components.PurpleSearchView;
import com.raltatia.fragments.MarketMapFragment;
import com.raltatia.fragments.ResultSetFragment;
import com.raltatia.services.DLIntentService;
import com.raltatia.stubserver.PurpleServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The market (jobs 22-24) against the server replacement: category, text and location searches list
 * what the server holds (tabs, pages, map), the menu toggles and refresh change the next request, an
 * entry opens and its "add" starts the card download; no results and a server error show the error.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
    /**
     * Records every request with its query string; lastEntriesRequest and categoryRequests scan
     * that record.
     */
    private PurpleServer server;
    private PurpleApp app;
    /**
     * Controller of the most recently started MarketActivity; search calls newIntent on it, so
     * startMarket must run first.
     */
    private ActivityController<MarketActivity> market;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reports the address that was bound.
        server = PurpleServer.start(0);
        app = (PurpleApp) RuntimeEnvironment.getApplication();
        useServer(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void useServer(String base) {
        // The same base URL goes to the debugServer preference and to AppConfig with debug mode
        // on, so every place the app reads the server from points here; commit writes
        // synchronously, before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debugServer", base).commit();
        AppConfig.setDebugMode(true);
        AppConfig.setBaseUrl(base);
    }

    /** Runs the main looper (the searches' AsyncTasks finish on it) until the condition holds. */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of a 20 ms sleep plus 50 ms of looper time, so real time waits about 12
        // s and the looper advances at most 30 s before the labelled assertion fails; the sleep
        // gives the background threads time to reach the server.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private MarketActivity startMarket(Intent intent) {
        market = Robolectric.buildActivity(MarketActivity.class, intent).setup();
        return market.get();
    }

    private static List<String> tabs(MarketActivity activity) {
        // The tab layout's first child is the strip holding one TextView per tab, read in display
        // order; a strip without children gives an empty list.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.stlTabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The entry names each shown result page lists, by its subcategory (or "search"). */
    private static Map<String, List<String>> pages(MarketActivity activity) {
        // The TreeMap sorts pages by key, and a second page with the same key replaces the first.
        Map<String, List<String>> pages = new TreeMap<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Skips fragments whose view does not exist yet, since they have no list to read.
            if (fragment instanceof ResultSetFragment && fragment.getView() != null) {
                ListView list = (ListView) fragment.getView().findViewById(R.id.lvResultSet);
                List<String> names = new ArrayList<>();
                // A list with no adapter yet counts as an empty page rather than a missing one.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    names.add(((MarketEntry) list.getAdapter().getItem(i)).entryName);
                }
                boolean search = fragment.getArguments().getBoolean("extra_is_search");
                pages.put(search ? "search" : fragment.getArguments().getString("extra_subcategory"), names);
            }
        }
        return pages;
    }

    private static GoogleMap map(MarketActivity activity) {
        // Returns the map field of the fragment tagged MarketMapFragment.TAG; it can be null,
        // which is why the marker wait checks for null first.
        return ((MarketMapFragment) activity.getSupportFragmentManager().findFragmentByTag(MarketMapFragment.TAG)).map;
    }

    private String lastEntriesRequest() {
        // Keeps the last match so that the newest search wins; the result is null until an entries
        // request has been made, and one test waits on exactly that.
        String last = null;
        for (String request : server.requests()) {
            if (request.contains("/restapi/marketentries/")) {
                last = request;
            }
        }
        return last;
    }

    private int categoryRequests() {
        // Counts every request to the category endpoint, so tests can compare counts taken before
        // and after an action.
        int n = 0;
        for (String request : server.requests()) {
            n += request.contains("/api/v1/market/category/") ? 1 : 0;
        }
        return n;
    }

    /** Opens the search screen from the market toolbar, fills it in and searches (onNewIntent). */
    private void search(final MarketActivity activity, String query) throws InterruptedException {
        // The toolbar click only queues the search screen's intent, so the test builds
        // MarketSearchActivity itself from that intent.
        activity.findViewById(R.id.tbActionbar).performClick();
        Intent searchIntent = shadowOf(activity).getNextStartedActivity();
        MarketSearchActivity searchActivity = Robolectric.buildActivity(MarketSearchActivity.class, searchIntent).setup().get();
        final PurpleSearchView searchView = (PurpleSearchView) searchActivity.findViewById(R.id.msvToolbar);
        // The category spinner is filled from the server; waiting for more than one item means the
        // categories have loaded before the search is sent.
        waitUntil("search categories", () -> ((android.widget.Spinner) searchView.findViewById(R.id.sCategory)).getCount() > 1);
        searchView.searchInput.setText(query);
        searchView.findViewById(R.id.btnSearch).performClick();
        // The search screen answers with an ACTION_SEARCH intent, which reaches the running market
        // through newIntent instead of a second activity.
        Intent marketIntent = shadowOf(searchActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, marketIntent.getAction());
        market.newIntent(marketIntent);
    }

    @Test
    public void categorySearchListsSubcategoryTabsAndMarkers() throws Exception {
        final MarketActivity activity = startMarket(new Intent(Intent.ACTION_VIEW)
                .putExtra("extra_parent_category", "Entertainment"));

        // Tabs follow the subcategories of the returned entries.
        waitUntil("tabs per subcategory", () -> tabs(activity).equals(Arrays.asList("Cinema", "Clubs")));
        assertTrue(lastEntriesRequest().contains("category=Entertainment"));
        // Starting from this view intent may cause only one category request.
        assertEquals("the view intent's search alone", 1, categoryRequests());
        waitUntil("cinema page", () -> Collections.singletonList("PC1").equals(pages(activity).get("Cinema")));
        // Two markers are expected, one per returned entry.
        waitUntil("a marker per entry", () -> map(activity) != null && map(activity).getMarkers().size() == 2);

        // a coupon's row without thumbnail, recycled for an entry of no known pass type whose
        // thumbnail has arrived, drops the coupon's text and shows the thumbnail
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ResultSetFragment && "Cinema".equals(fragment.getArguments().getString("extra_subcategory"))) {
                ListView list = (ListView) fragment.getView().findViewById(R.id.lvResultSet);
                View row = list.getAdapter().getView(0, null, list);
                // A freshly built coupon row shows pass type text and hides the thumbnail view.
                assertFalse(((TextView) row.findViewById(R.id.tvPassType)).getText().toString().isEmpty());
                assertEquals(View.GONE, row.findViewById(R.id.ivThumbnail).getVisibility());
                MarketEntry entry = (MarketEntry) list.getAdapter().getItem(0);
                entry.passType = "generic";
                // bitmapCache is private, so reflection reaches it; the bitmap is stored under the
                // entry's id, the key the adapter looks up.
                Field thumbnails = MarketActivity.class.getDeclaredField("bitmapCache");
                thumbnails.setAccessible(true);
                ((LruCache<Integer, Bitmap>) thumbnails.get(activity)).put(entry.id, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
                // Passing the old row as convertView exercises the recycling path, so the adapter
                // must reset every field it had set for the coupon.
                row = list.getAdapter().getView(0, row, list);
                assertEquals("", ((TextView) row.findViewById(R.id.tvPassType)).getText().toString());
                assertEquals(View.VISIBLE, row.findViewById(R.id.ivThumbnail).getVisibility());
            }
        }
    }

    @Test
    public void textSearchListsMatchingEntries() throws Exception {
        final MarketActivity activity = startMarket(new Intent(app, MarketActivity.class));
        // Waits for the starting search to show tabs, so that the tabs asserted later come from
        // the text search.
        waitUntil("first search", () -> !tabs(activity).isEmpty());

        search(activity, "club");

        // The search page's tab comes first, followed by the categories of the matches.
        waitUntil("search tab first", () -> tabs(activity).equals(Arrays.asList("Search", "Entertainment")));
        // The typed text travels to the server as the q parameter.
        assertTrue(lastEntriesRequest().contains("q=club"));
        waitUntil("only the club", () -> Collections.singletonList("PL1").equals(pages(activity).get("search")));
    }

    @Test
    public void locationSearchKeepsEntriesWithinRadiusAndDrawsIt() throws Exception {
        // Grants the permission and stores a GPS fix timestamped now before the start, so the
        // market has a location to search near.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8584);
        paris.setLongitude(2.2945);
        paris.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        final MarketActivity activity = startMarket(new Intent(app, MarketActivity.class));
        waitUntil("first search", () -> !tabs(activity).isEmpty());

        // An empty text query; the request is expected to carry the location and a radius instead.
        search(activity, "");

        waitUntil("Paris entries only", () -> tabs(activity).equals(Arrays.asList("Search", "Entertainment", "Food")));
        String request = lastEntriesRequest();
        // The first window is 0 to 20 km: nearlat carries the latitude and ltwithin the upper
        // bound in kilometres, while the map circle is drawn in metres, so 20 km gives 20000.
        assertTrue(request, request.contains("nearlat=48.8584") && request.contains("ltwithin=20"));
        GoogleMap map = map(activity);
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getCircles().size());
        assertEquals(20000, map.getCircles().get(0).getRadius(), 0.1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRadius).getVisibility());

        // a larger radius (one 5 km step of the server's market-radius) fetches the next distance window
        activity.findViewById(R.id.ibIncRadius).performClick();
        // The circle grows to 25000 m on the click itself, and the next request asks only for the
        // ring between 20 and 25 km through gtwithin and ltwithin.
        assertEquals(25000, map(activity).getCircles().get(0).getRadius(), 0.1);
        waitUntil("next window", () -> lastEntriesRequest().contains("gtwithin=20&ltwithin=25"));
    }

    @Test
    public void overriddenRadiusWithoutValueStepsFiveKilometres() throws Exception {
        // Turns the radius override on with no radius value stored, so the step size has to come
        // from the app's default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_override_market_radius", true).commit();
        startMarket(new Intent(app, MarketActivity.class));
        // the map is made a second time
        final MarketActivity activity = startMarket(new Intent(app, MarketActivity.class));
        waitUntil("first search", () -> !tabs(activity).isEmpty());
        TextView label = (TextView) activity.findViewById(R.id.tvRadius);
        activity.findViewById(R.id.ibIncRadius).performClick();
        // Reads the number by stripping every non-digit, so a unit in the label does not matter;
        // one click later it must be exactly 5 higher.
        int km = Integer.parseInt(label.getText().toString().replaceAll("\\D", ""));
        activity.findViewById(R.id.ibIncRadius).performClick();
        assertEquals(km + 5, Integer.parseInt(label.getText().toString().replaceAll("\\D", "")));
    }

    @Test
    public void togglesAndRefreshChangeTheNextRequest() throws Exception {
        final MarketActivity activity = startMarket(new Intent(app, MarketActivity.class));
        waitUntil("first search", () -> tabs(activity).equals(Arrays.asList("Entertainment", "Food")));
        // Counts are taken after the first search, so any later increase comes from the refresh.
        final int categoriesBefore = categoryRequests();
        final int requestsBefore = server.requests().size();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tbActionbar);
        MenuItem offers = toolbar.getMenu().findItem(R.id.ic_action_offers);
        // Menu items go straight to onOptionsItemSelected; once offers is off, business is the
        // only kind left on.
        activity.onOptionsItemSelected(offers);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.ic_action_images));
        assertFalse(offers.isChecked());
        // the last kind left on cannot be turned off
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.ic_action_business));
        assertTrue(toolbar.getMenu().findItem(R.id.ic_action_business).isChecked());

        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.ic_action_refresh));

        // Needs more than one new request, since refresh fetches the categories again as well as
        // the entries, and the entries request must carry pt_style.
        waitUntil("refetched", () -> server.requests().size() > requestsBefore + 1 && lastEntriesRequest().contains("pt_style"));
        String request = lastEntriesRequest();
        // Business alone maps to pt_style=loyaltyCard, and images off maps to images=false.
        assertTrue(request, request.contains("pt_style=loyaltyCard") && request.contains("images=false"));
        assertTrue("categories fetched again", categoryRequests() > categoriesBefore);
        // With offers off, only the Food tab is left.
        waitUntil("businesses only", () -> tabs(activity).equals(Collections.singletonList("Food")));
    }

    @Test
    public void parentCategoryFromTheIntentIsNoSubcategory() throws Exception {
        // The intent names the activity explicitly instead of using ACTION_VIEW, and it carries a
        // parent category.
        final MarketActivity activity = startMarket(new Intent(app, MarketActivity.class)
                .putExtra("extra_parent_category", "Entertainment"));
        waitUntil("first search", () -> lastEntriesRequest() != null);
        final int requestsBefore = server.requests().size();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.tbActionbar)).getMenu().findItem(R.id.ic_action_refresh));
        waitUntil("refetched", () -> server.requests().size() > requestsBefore + 1 && lastEntriesRequest().contains("category=Entertainment"));
        // The refreshed request must filter by category and must not also send the parent category
        // as a subcategory.
        assertFalse(lastEntriesRequest(), lastEntriesRequest().contains("subcategory="));
    }

    @Test
    public void entryOpensWithDetailsAndAddDownloadsItsCard() throws Exception {
        final MarketActivity activity = startMarket(new Intent(Intent.ACTION_VIEW)
                .putExtra("extra_parent_category", "Entertainment"));
        waitUntil("cinema page", () -> Collections.singletonList("PC1").equals(pages(activity).get("Cinema")));
        // Finds the Cinema page's list; the earlier wait guarantees that page exists, so list is
        // set before the click.
        ListView list = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ResultSetFragment && "Cinema".equals(fragment.getArguments().getString("extra_subcategory"))) {
                list = (ListView) fragment.getView().findViewById(R.id.lvResultSet);
            }
        }
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent entryIntent = shadowOf(activity).getNextStartedActivity();

        ActivityController<MarketEntryActivity> entry = Robolectric.buildActivity(MarketEntryActivity.class, entryIntent).setup();
        // a rotation keeps one map
        shadowOf(Looper.getMainLooper()).idle();
        entry.recreate();
        MarketEntryActivity entryActivity = entry.get();
        int maps = 0;
        for (Fragment fragment : entryActivity.getSupportFragmentManager().getFragments()) {
            maps += fragment instanceof MarketMapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
        assertEquals("PC1", entryActivity.getSupportActionBar().getTitle());
        assertEquals("Two tickets for one on Tuesdays", ((TextView) entryActivity.findViewById(R.id.tvDescription)).getText().toString());
        // The location button shows the entry's address as its text.
        assertEquals("9 Rue du Film, Paris", ((TextView) entryActivity.findViewById(R.id.btnLocation)).getText().toString());
        // Idles again so that the recreated map receives its one marker.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((MarketMapFragment) entryActivity.getSupportFragmentManager()
                .findFragmentByTag(MarketMapFragment.TAG)).map.getMarkers().size());

        // the entry's preview link (the fifth item of pubpass) opens in the in-app browser
        entryActivity.findViewById(R.id.btnPreview).performClick();
        Intent preview = shadowOf(entryActivity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), preview.getComponent().getClassName());
        // The preview URL is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "/market/", preview.getStringExtra("url"));

        entryActivity.findViewById(R.id.btnAdd).performClick();
        Intent webIntent = shadowOf(entryActivity).getNextStartedActivity();
        // Add starts WebActivity with the card's path under the server base and
        // referrer=PurpleMarket appended.
        assertEquals(server.baseUrl() + "/passes/cinema?referrer=PurpleMarket", webIntent.getStringExtra("path"));
        // Building WebActivity from that intent must start DLIntentService, the card download.
        Robolectric.buildActivity(WebActivity.class, webIntent).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DLIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void thumbnailCacheCountsKilobytesAndADismissedPromptGrantsNothing() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Turns both providers off so that the location message would appear if the permission
        // callback went on to check location.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MarketActivity activity = startMarket(new Intent(app, MarketActivity.class));

        // ReflectionHelpers reads the private cache field.
        LruCache<Integer, Bitmap> cache = ReflectionHelpers.getField(activity, "bitmapCache");
        cache.put(1, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A 100 x 100 ARGB_8888 bitmap takes 4 bytes per pixel, 40000 bytes, and the cache reports
        // 40000 / 1024 = 39 by integer division, so its unit is whole kilobytes.
        assertEquals(40000 / 1024, cache.size());

        // Empty permission and result arrays, as after a dismissed prompt, must not lead to the
        // location-disabled message even with both providers off.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        StartApp.collectTexts(activity.getWindow().getDecorView(), texts);
        assertFalse(texts.toString().contains(app.getString(R.string.location_disabled_message)));
    }

    @Test
    public void noResultsAndServerErrorShowTheError() throws Exception {
        final MarketActivity activity = startMarket(new Intent(app, MarketActivity.class));
        waitUntil("first search", () -> !tabs(activity).isEmpty());
        search(activity, "nothing like this");
        final TextView error = (TextView) activity.findViewById(R.id.tvErrorText);
        // contentEquals compares the CharSequence text directly without converting it to a String.
        waitUntil("no results", () -> "No results".contentEquals(error.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlErrorLayout).getVisibility());

        // A second server on a free loopback port answers every path with status 500 and no body
        // (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            // Points the preference and AppConfig at the failing server before a new market
            // starts; the error is expected to show the same text, and no tabs.
            useServer("http://localhost:" + failing.getAddress().getPort());
            final MarketActivity failed = startMarket(new Intent(app, MarketActivity.class));
            final TextView failedError = (TextView) failed.findViewById(R.id.tvErrorText);
            waitUntil("server error", () -> "No results".contentEquals(failedError.getText()));
            assertTrue(tabs(failed).isEmpty());
        } finally {
            // Stops with no delay inside finally, so the port is freed even when an assertion
            // fails; tearDown still stops the server from setUp.
            failing.stop(0);
        }
    }
}
