/*
 * Robolectric tests drive the app's entry points in one test application, either through StartApp
 * or by building SplashActivity, CardsNewHomeActivity, NfcActivity and WebActivity directly. They
 * then read what was launched from the shadow application's queues of started activities and
 * services. Each queue is read in order, so an assertion depends on what earlier steps left in it,
 * and some tests drain or clear it first. Network and location states are set on the shadow
 * ConnectivityManager and LocationManager before an activity is built, because the activity reads
 * them during setup. listedTitles reads the home list through its adapter.
 */
package com.raltatia.purple;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.services.SetupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (issue 6): launcher to home screen with the bundled cards, a second start, a start
 * without network; a tap in the home list opens that card; the home menu; links from NFC tags and deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The Robolectric application that every test uses; its shadow holds the started-activity and
     * started-service queues and the granted permissions that the tests read and set.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The card titles the home list shows, through its adapter's rows. */
    private static List<String> listedTitles(Activity home) {
        ListView list = home.findViewById(R.id.homeListView);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Every row is built with getView and no recycled view, so the titles come from the
        // adapter's binding code and not from rows the ListView laid out; an empty adapter gives
        // an empty list.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = adapter.getView(i, null, list).findViewById(R.id.tvHomePreviewLabel);
            titles.add(label.getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartInstallsBundledCardsAndHomeListOpensTheTappedCard() throws Exception {
        // StartApp.start() returns the activity the launch ends on, and that activity must be the
        // new home screen with setup marked complete in the default preferences.
        Activity home = StartApp.start();

        assertTrue(home instanceof CardsNewHomeActivity);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.preference_key_setup_complete), false));
        List<String> titles = listedTitles(home);
        assertTrue(titles.containsAll(Arrays.asList("Purple Welcome Card", "Purple Cafe Coupon")));

        ListView list = home.findViewById(R.id.homeListView);
        // Clicks position 1 with its own freshly built row, so the started intent must name
        // CardsActivity.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CardsActivity.class.getName(), opened.getComponent().getClassName());
        // The test expects the row label to equal the card extra's description, which ties the
        // opened card to the tapped position.
        assertEquals(titles.get(1), ((BaseCard) opened.getParcelableExtra("card")).description);

        // while filtering, the list shows the filtered cards and a tap opens the one tapped
        ((CardsNewHomeActivity) home).isFiltering = true;
        ((CardsNewHomeActivity) home).filteredCards = Collections.singletonList((BaseCard) list.getAdapter().getItem(1));
        // isFiltering and filteredCards were set directly on the activity, so the list fragment's
        // onResume is called by hand to make the list take the one filtered card.
        home.getFragmentManager().findFragmentById(R.id.rlFragHomeList).onResume();
        // With one filtered card, position 0 is the card that was at position 1 before, so the
        // opened card must again match titles.get(1).
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(titles.get(1), ((BaseCard) shadowOf(app).getNextStartedActivity().getParcelableExtra("card")).description);
    }

    @Test
    public void secondStartSkipsSetup() throws Exception {
        // The first start completes setup, so the SplashActivity built next is a second start.
        StartApp.start();

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Drains every service still queued, and none of them may be SetupService.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            assertNotEquals(SetupService.class.getName(), i.getComponent().getClassName());
        }
        // The next queued activity must be the home screen, reached straight from the splash.
        assertEquals(CardsNewHomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeMenuItemsOpenTheirScreens() {
        CardsNewHomeActivity home = Robolectric.buildActivity(CardsNewHomeActivity.class).setup().get();
        // Empties the started-activity queue after setup so that each menu click below is matched
        // to the one intent it starts.
        while (shadowOf(app).getNextStartedActivity() != null) { } // the location permission request
        int[] items = {R.id.action_scan, R.id.ic_actionbar_share_app, R.id.ic_actionbar_rate_app,
                R.id.action_settings, R.id.action_email_support, R.id.action_profile};
        List<String> opened = new ArrayList<>();
        // Items and expected results are paired by index; an intent with an explicit component is
        // recorded by its short class name, and an implicit one by its action.
        for (int item : items) {
            shadowOf(home).clickMenuItem(item);
            Intent i = shadowOf(app).getNextStartedActivity();
            opened.add(i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction());
        }
        // getShortClassName drops the package prefix only for classes inside the app's package, so
        // the barcode screen, which lives in another package, keeps its full name.
        assertEquals(Arrays.asList("com.raltatia.barcode.BarcodeCaptureActivity", Intent.ACTION_CHOOSER, Intent.ACTION_VIEW,
                ".ConfigActivity", Intent.ACTION_SENDTO, ".WebBrowserActivity"), opened);
    }

    @Test
    public void homeWithLocationOffShowsTheLocationDisabledMessage() {
        // Grants the permission and turns both providers off before the activity is built, so the
        // home screen finds location switched off rather than unpermitted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        CardsNewHomeActivity home = Robolectric.buildActivity(CardsNewHomeActivity.class).setup().get();
        // Runs the work posted during setup, which puts the message on screen.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        // Gathers text from the whole window's view tree, so the message is found wherever the
        // screen places it.
        StartApp.collectTexts(home.getWindow().getDecorView(), texts);
        assertTrue(texts.toString().contains(app.getString(R.string.location_disabled_message)));
    }

    @Test
    public void bannerKeepsItsOwnPageAndOpensOtherPagesInTheBrowser() {
        CardsNewHomeActivity home = Robolectric.buildActivity(CardsNewHomeActivity.class).setup().get();
        WebView banner = home.findViewById(R.id.wvBanner);
        // Takes the client the activity installed on the banner and calls it directly, as a
        // navigation inside the banner would.
        WebViewClient client = shadowOf(banner).getWebViewClient();
        // Clears the activities started during setup so that the next one read comes from the
        // override.
        shadowOf(app).clearNextStartedActivities();

        // A local file URL is left to the WebView (false), while a web URL is taken over (true)
        // and handed to an ACTION_VIEW intent with the same data.
        assertFalse(client.shouldOverrideUrlLoading(banner, "file:///data/banner/pass.html"));
        assertTrue(client.shouldOverrideUrlLoading(banner, "https://www.localhost/offers"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.localhost/offers", opened.getDataString());
    }

    @Test
    public void nfcTagLinkKeepsItsPrefixAndABadDeepLinkDownloadsNothing() {
        String link = "https://www.localhost/passes/club";
        // The link travels both as intent data and inside an NDEF message with one URI record, the
        // way a discovered tag delivers it.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(link)).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createUri(link))});
        Robolectric.buildActivity(NfcActivity.class, tag).setup();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The full link, scheme and host included, must reach WebActivity unchanged as its path
        // extra.
        assertEquals(link, web.getStringExtra("path"));

        // A deep link in the app's scheme that names no card must make WebActivity finish and
        // return home without starting any service.
        WebActivity bad = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("purple://not-a-link-to-any-card"))).setup().get();
        assertTrue(bad.isFinishing());
        assertEquals(CardsNewHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void cardLinkOnATagOpensTheCardAndADeepLinkWithoutNetworkDownloadsNothing() {
        // A link with the goto host and sn, wsu and typeid parameters opens CardsActivity straight
        // from the tag.
        String link = "purple://goto?sn=SN1&wsu=https://localhost:8443/&typeid=pass.test.gym";
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(link)).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createUri(link))});
        Robolectric.buildActivity(NfcActivity.class, tag).setup();
        assertEquals(CardsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so even a valid web link makes WebActivity
        // finish and go home.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.localhost/passes/club"))).setup().get();
        assertTrue(web.isFinishing());
        assertEquals(CardsNewHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is queued and no service is started: the home screen and nothing
        // else.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithoutNetworkShowsTheRemoteConfigError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cuts connectivity before the splash is built, so the start runs without network.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the services the splash queued; without network, their work is expected to end in
        // the error shown on the splash.
        StartApp.runStartedServices();

        // Reads the expected text from FirebaseRemoteConfig under this key and namespace; it must
        // be non-empty so that the equality check cannot pass on two empty strings.
        String error = FirebaseRemoteConfig.getInstance().getString("error_network_unavailable", "configns:firebase");
        assertFalse(error.isEmpty());
        assertEquals(error, ((TextView) splash.get().findViewById(R.id.tvStatus)).getText().toString());
    }
}
