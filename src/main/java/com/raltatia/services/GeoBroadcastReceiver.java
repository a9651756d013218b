/*
 * Handles geofence transition broadcasts sent by the PendingIntent that GEOIntentService
 * registers. For each triggered geofence stored in PassDatabase, it first dismisses the card's
 * existing location notifications. On an enter transition it then posts a new location
 * notification, if the card's settings allow it. The notification text comes from Firebase Remote
 * Config. The notification list is saved once at the end.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardGeofence;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.FlavoredProperties;
import com.raltatia.components.PurpleNotification;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;

import java.util.List;

public class GeoBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = GeoBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        FirebaseRemoteConfig configs = ((PurpleApp) context.getApplicationContext()).getRemoteConfig();
        GeofencingEvent event = null;
        if (intent != null) {
            event = GeofencingEvent.fromIntent(intent);
        }
        if (event.hasError()) {
            Log.e(TAG, "onReceive - Geofencing event error code: " + event.getErrorCode());
            return;
        }

        int transition = event.getGeofenceTransition();
        CardNotifications notifications = new CardNotifications(context);

        // Maps the triggering Play Services geofences to the stored CardGeofence records.
        List<CardGeofence> triggeredGeofences = PassDatabase.getInstance().getTriggeredCardGeofences(event.getTriggeringGeofences());
        for (CardGeofence g : triggeredGeofences) {
            // Every transition clears the old notifications first. An exit therefore leaves none,
            // and an enter replaces them with a fresh one.
            notifications.dismissLocationNotifications(context, g.toUniqueCardId());
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER) {
                continue;
            }
            BaseCard card = ((PurpleApp) context.getApplicationContext()).getCardByUniqueId(g.toUniqueCardId());
            if (card == null) {
                continue;
            }
            // Per-card property, with the flavor default used when the property is unset.
            // Boolean.parseBoolean treats anything but "true", ignoring case, as off.
            if (Boolean.parseBoolean(PassDatabase.getInstance().getCardProperties(card.uniqueId)
                    .getProperty("notification_location", // notify location value
                            Boolean.toString(FlavoredProperties.NotificationDefaults.notifyLocation)))) {
                String title = CardNotifications.getCardNotificationTitle(context, card);
                String text = configs.getString("notification_location", "configns:firebase");
                UniqueCardId cardId = card.uniqueId;
                if (context != null && cardId != null) {
                    // The notification id is the current notification count plus 100. For example,
                    // with 3 notifications the id is 103.
                    notifications.postNotification(context, title, text,
                            CardNotifications.notifications.size() + 100,
                            cardId, PurpleNotification.Category.LOCATION, null, false, true, false);
                } else {
                    Log.e(CardNotifications.class.getSimpleName(), "notifyOfLocation - Invalid input parameters");
                }
            }
        }
        notifications.saveNotifications(context);
    }
}
