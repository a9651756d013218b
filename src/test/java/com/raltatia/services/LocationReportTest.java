/*
 * Checks that a location provider change ends in a report on a local PurpleServer: the card
 * store's first server is pointed at it, a last known GPS fix is set, PROVIDERS_CHANGED_ACTION is
 * sent to the app's package, and the ReportIntentService that must start is run directly. The
 * request log is then searched for the device's location path, and the matching body must hold the
 * fix's latitude.
 */
package com.raltatia.services;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.raltatia.components.CardHelper;
import com.raltatia.purple.PurpleApp;
import com.raltatia.stubserver.PurpleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location report (job 15): a location provider change reaches LocationReceiver, which starts
 * ReportIntentService; the service posts the last fix to the server of the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    @Test
    public void providerChangeReportsTheLastFixToTheServer() throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        PurpleServer server = PurpleServer.start(0);
        try {
            // The first configured server's domain is replaced by the local base URL so the report
            // is sent there.
            app.getCardStore(app).servers.get(0).domain = server.baseUrl();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
            // Robolectric's LocationManager holds only what is set here: an enabled GPS provider
            // and this one fix.
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8584);
            fix.setLongitude(2.2945);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

            // setPackage aims the broadcast at this app; idling the main looper delivers it before
            // the started service is read.
            app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent report = shadowOf(app).getNextStartedService();
            assertEquals(ReportIntentService.class.getName(), report.getComponent().getClassName());
            Robolectric.buildService(ReportIntentService.class, report).create().get().onHandleIntent(report);

            String expected = "POST /cbp/location/" + CardHelper.getUniqueDeviceId(app) + "/";
            // The report's index in requests() is also its body's index in bodies(); on failure
            // the whole request list is printed.
            int at = server.requests().indexOf(expected);
            assertTrue(server.requests().toString(), at >= 0);
            assertTrue(server.bodies().get(at), server.bodies().get(at).contains("48.8584"));
        } finally {
            server.stop();
        }
    }
}
