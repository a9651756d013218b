/*
 * Follows one card from a pass.json written under the app's files to a posted notification: the
 * card is added from its folder, location notifications are turned on in its stored properties,
 * its single geofence is registered through GEOIntentService, and a simulated move near the pass
 * location fires the receiver. Each step reads what the one before stored, so the order must be
 * kept.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceDevice;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardGeofence;
import com.raltatia.components.CardHelper;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofences (issue 4): the app registers a card's location with the location stand-in
 * (GEOIntentService); the device entering it is delivered back to GeoBroadcastReceiver, which shows
 * the card's notification with its remote-config text.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * Written into the pass as webServiceURL and passed again with serial G1 to getGeofences, so
     * the two uses must stay equal.
     */
    private static final String WSU = "https://localhost:8443/";

    @Test
    public void registeredGeofenceEnteredShowsTheCardsLocationNotification() throws Exception {
        PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
        // Robolectric grants no runtime permissions by default, so fine location is granted before
        // any location work.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        File dir = new File(app.getFilesDir(), "geo/pass");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "pass.json"));
        // The single entry in locations is why exactly one geofence is expected below.
        writer.write("{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.test.geo\",\"serialNumber\":\"G1\","
                + "\"webServiceURL\":\"" + WSU + "\",\"authenticationToken\":\"tok\",\"organizationName\":\"Geo\","
                + "\"description\":\"Geo Shop\",\"locations\":[{\"latitude\":48.137,\"longitude\":11.575}],"
                + "\"generic\":{\"primaryFields\":[{\"key\":\"p\",\"label\":\"Shop\",\"value\":\"Geo\"}]}}");
        writer.close();
        BaseCard card = CardHelper.addCard(app, dir.getPath(), "", false, true);
        // location notifications on for this card (the flavour's default is off)
        Properties preferences = PassDatabase.getInstance().getCardProperties(card.uniqueId);
        preferences.setProperty("notification_location", "true");
        PassDatabase.getInstance().saveCardPreferences(card.uniqueId, preferences);
        List<CardGeofence> geofences = PassDatabase.getInstance().getGeofences("G1", WSU);
        assertEquals(1, geofences.size());

        // as the card back's location switch does: the service registers the card's geofences
        GEOIntentService.startGeofencing(app, geofences, "action_add_geofences");
        // Services started earlier by the app are skipped until the GEOIntentService intent
        // appears; once the queue is empty Robolectric returns null, so a missing start ends in a
        // NullPointerException.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!GEOIntentService.class.getName().equals(start.getComponent().getClassName()));
        // onHandleIntent is called directly, so the registration runs on the test thread and is
        // done when the call returns.
        Robolectric.buildService(GEOIntentService.class, start).create().get().onHandleIntent(start);
        List<String> registered = new ArrayList<>();
        for (Geofence g : GeofenceDevice.getRegistered()) {
            registered.add(g.getRequestId());
        }
        assertTrue(registered.contains(geofences.get(0).id));
        // Read again from the database: the registration must also persist the geofence's active
        // flag.
        assertTrue(PassDatabase.getInstance().getGeofences("G1", WSU).get(0).active);

        // the device comes to the shop: GeoBroadcastReceiver posts the card's notification
        assertEquals(1, GeofenceDevice.moveTo(app, 48.1371, 11.5751));
        // Idling the main looper delivers whatever the move queued there before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("You are near a location of this card",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Robolectric's shadow of the content PendingIntent exposes the Intent it wraps, whose
        // card extra must be the card added above, compared by uniqueId.
        assertEquals(card.uniqueId, ((BaseCard) shadowOf(shown.get(0).contentIntent).getSavedIntent().getParcelableExtra("card")).uniqueId);
    }
}
