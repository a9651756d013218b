/*
 * Runs the sync and install-referrer paths against a PurpleServer started fresh for each test on a
 * free port. setUp turns on debug mode and stores the server's base URL under the debugServer
 * preference, and tearDown stops the server. Each test builds its services with Robolectric and
 * calls onHandleIntent on the test thread, then checks the server's request log, the installed
 * cards, preferences, broadcasts or alarms.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.raltatia.components.AppConfig;
import com.raltatia.components.HexUtil;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.stubserver.PurpleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync and first run (job 14): the sync installs the cards the server lists and announces the refresh;
 * an install referrer's card is downloaded after the genesis report.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAndReferrerTest {
    /**
     * Set when JUnit builds the test instance, before setUp; Robolectric supplies a fresh
     * application for each test.
     */
    private final PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
    private PurpleServer server;

    @Before
    public void setUp() throws Exception {
        server = PurpleServer.start(0);
        AppConfig.setDebugMode(true);
        // commit writes synchronously, so the URL is stored before any service runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debugServer", server.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncInstallsTheListedCardsAndAnnouncesTheRefresh() {
        Intent sync = new Intent(app, AdIntentService.class);
        Robolectric.buildService(AdIntentService.class, sync).create().get().onHandleIntent(sync);

        // The first request must be the config update with a _cbpversion query; on failure all
        // requests are printed.
        assertTrue(server.requests().toString(), server.requests().get(0).startsWith("POST /cbp/updateconfigs/?_cbpversion="));
        assertNotNull(app.getCardBySerialAndWebUrl("cinema-042", server.baseUrl() + "/"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.preference_key_first_sync_complete), false));
        boolean announced = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Every sent broadcast is scanned, since the refresh need not be the only or the last
            // one.
            announced |= (app.getPackageName() + ".action_refresh_for_sync").equals(broadcast.getAction());
        }
        assertTrue(announced);
        // the next sync is set: its alarm starts this service
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the kind of the alarm's PendingIntent is checked, not which service it targets.
        assertTrue(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).isServiceIntent());
    }

    @Test
    public void installReferrerCardIsDownloadedAfterGenesis() throws Exception {
        String url = server.baseUrl() + "/passes/club";
        // The pass URL is hex-encoded into utm_source; the download intent must later carry it
        // back in plain form.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=" + HexUtil.toHex(url) + "&utm_medium=qr"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent genesis = new Intent(app, GenesisIntentService.class);
        Robolectric.buildService(GenesisIntentService.class, genesis).create().get().onHandleIntent(genesis);
        // The next started service is taken to be the download started during genesis.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(url, download.getStringExtra("extra_download_url"));
        Robolectric.buildService(DLIntentService.class, download).create().get().onHandleIntent(download);

        assertNotNull(app.getCardBySerialAndWebUrl("club-007", server.baseUrl() + "/"));
    }
}
