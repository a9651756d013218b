/*
 * Registers or removes Google Play geofences for a list of card geofences, working off a queue of
 * intents. startGeofencing checks Play Services and location permission, then starts the service
 * with the action, the list and a retry timestamp as extras. onHandleIntent copies those extras
 * into fields and connects the API client built in onCreate. The connection callbacks then read
 * those same fields. onConnected sends the add or remove request, and onResult either writes the
 * Active flag of each geofence to the database or schedules a retry alarm. onConnectionFailed also
 * schedules a retry.
 */
package com.raltatia.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.raltatia.components.CardGeofence;
import com.raltatia.components.CardNotifications;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class GEOIntentService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Result> {

    public static final String TAG = GEOIntentService.class.getSimpleName();
    private GoogleApiClient apiClient;
    /**
     * Either "action_add_geofences" or "action_remove_geofences". It is set in onHandleIntent and
     * read later by onConnected, onResult and rescheduleAlarm.
     */
    private String action;
    /**
     * Read from the intent extra, so it is null when the extra is absent. onConnected then does
     * nothing.
     */
    private List<CardGeofence> geofences;
    /**
     * Wall-clock time in milliseconds of the previous retry. 0 means this run is not a retry.
     */
    private long lastRetryTime = 0;

    public GEOIntentService() {
        super(TAG);
    }

    /**
     * Copies the list into an ArrayList so that callers can pass any List implementation. The
     * action travels as the intent action rather than as an extra.
     */
    private static Intent buildIntent(Context context, List<CardGeofence> geofences, String action, long lastRetryTime) {
        Intent intent = new Intent(context, GEOIntentService.class);
        intent.setAction(action);
        intent.putExtra("extra_geofences", new ArrayList<>(geofences));
        intent.putExtra("extra_retried_last", lastRetryTime);
        return intent;
    }

    /**
     * Returns the request ids in list order. Removal matches registered geofences by these ids
     * alone.
     */
    private static LinkedList<String> extractIds(List<CardGeofence> geofences) {
        LinkedList<String> geofenceRequestIds = new LinkedList<>();
        for (CardGeofence g : geofences) {
            geofenceRequestIds.add(g.id);
        }
        return geofenceRequestIds;
    }

    /**
     * Schedules one retry through AlarmManager, with a wait that doubles the time since the last
     * retry. First failure: lastRetryTime is 0, so the retry comes 60 s later and carries now as
     * its timestamp. Second failure: delay is roughly 60000 ms. If that is 60010 ms or less, the
     * next retry comes 2 * delay later. Anything longer stops the retries.
     */
    private void rescheduleAlarm() {
        long now = System.currentTimeMillis();
        long delay = lastRetryTime > 0 ? now - lastRetryTime : 0;

        if (delay > 60010) {
            Log.e(TAG, "reschedule - Maximum retries exhausted. Aborting rescheduling.");
            return;
        }

        final long MINIMUM_DELAY = 60 * 1000;
        long retryTime = now + (delay > 0 ? delay * 2 : MINIMUM_DELAY);

        // Request code 0 with FLAG_UPDATE_CURRENT means a new reschedule overwrites the extras of
        // an alarm intent still pending for this service. The current time is passed on as the
        // next lastRetryTime.
        PendingIntent pi = PendingIntent.getService(this, 0, GEOIntentService.buildIntent(this, this.geofences, this.action, now), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC, retryTime, pi);
    }

    /**
     * Does nothing, and gives no signal to the caller, when Play Services or fine location
     * permission is missing.
     */
    public static void startGeofencing(Context context, List<CardGeofence> geofences, String action) {
        if (canUseLocation(context)) {
            context.startService(buildIntent(context, geofences, action, 0));
        }
    }

    private static boolean canUseLocation(Context context) {
        if (!LocationUtils.checkGooglePlayServices(context)) {
            Log.e(TAG, "Google Play Services is unavailable. Aborting.");
            return false;
        }
        return LocationUtils.hasPermission(context,
                context.getString(R.string.permission_access_fine_location),
                false);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended");
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected");

        // A missing action or list, or an empty list, leaves the client connected and sends no
        // request.
        if (this.geofences == null || this.geofences.isEmpty() || this.action == null) {
            return;
        }

        if (this.action.equals("action_add_geofences")) {
            // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence get an enter
            // event at once. Events are delivered as broadcasts to GeoBroadcastReceiver.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(GEOIntentService.toGeofences(this.geofences))
                    .build();
            LocationServices.GeofencingApi.addGeofences(this.apiClient, request,
                    PendingIntent.getBroadcast(this, 0,
                            new Intent(this, GeoBroadcastReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT)).setResultCallback(this);
        } else if (this.action.equals("action_remove_geofences")) {
            // pending intent argument is not needed since removal is based on ids
            LocationServices.GeofencingApi.removeGeofences(this.apiClient, GEOIntentService.extractIds(this.geofences)).setResultCallback(this);
            // dismiss pending notifications
            HashSet<UniqueCardId> ids = new HashSet<>();
            // Collecting into a set means a card with several geofences has its location
            // notifications dismissed only once.
            for (CardGeofence g : this.geofences) {
                ids.add(g.toUniqueCardId());
            }
            CardNotifications notifications = new CardNotifications(this);
            for (UniqueCardId id : ids) {
                notifications.dismissLocationNotifications(this, id);
            }
            // Persists the notification list after all dismissals, so the dismissals outlast this
            // process.
            notifications.saveNotifications(this);
        }
    }

    @Override
    public final void onConnectionFailed(@Nullable ConnectionResult result) {
        Log.e(TAG, "onConnectionFailed");
        rescheduleAlarm();
    }

    @Override
    public final void onResult(@NonNull Result status) {
        // On success each geofence row is updated with Active = 1 after an add or 0 after a
        // remove. The database is opened and closed around each row's update.
        if (status.getStatus().isSuccess()) {
            Log.i(TAG, "onResult - Geofences registered.");
            boolean isActive = this.action.equals("action_add_geofences");
            PassDatabase database = PassDatabase.getInstance();
            for (CardGeofence g : geofences) {
                g.active = isActive;
                ContentValues values = PassDatabase.toContentValues(g);
                values.put("Active", isActive ? 1 : 0);
                String where = "Id=?";
                database.open();
                PassDatabase.database.update("Geofences", values, where, new String[]{String.valueOf(g.id)});
                database.close();
            }
        } else {
            Log.i(TAG, "onResult - Geofences NOT registered. Rescheduling.");
            rescheduleAlarm();
        }

        // Disconnects on both success and failure, so the next intent's connect starts fresh.
        apiClient.disconnect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is built once per service instance and only connected in onHandleIntent.
        GoogleApiClient.Builder connectionBuilder = new GoogleApiClient.Builder(this);
        connectionBuilder.addApi(LocationServices.API);
        connectionBuilder.addConnectionCallbacks(this);
        connectionBuilder.addOnConnectionFailedListener(this);
        this.apiClient = connectionBuilder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checked again here because retry alarms start the service directly, without going
        // through startGeofencing.
        if (!canUseLocation(this)) {
            return;
        }
        this.action = intent.getAction();
        // Falls back to the current field value when the extra is missing, so a previous retry
        // time carries over.
        this.lastRetryTime = intent.getLongExtra("extra_retried_last", this.lastRetryTime);
        this.geofences = intent.getParcelableArrayListExtra("extra_geofences");
        // Only an empty list stops here. A null list still connects, and onConnected then returns
        // without a request.
        if (this.geofences != null && this.geofences.isEmpty()) {
            Log.e(TAG, "onHandleIntent - Null or empty geofence list. Aborting.");
            return;
        }
        if (this.apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Each fence is a circle around its latitude and longitude with the stored radius in meters.
     * It never expires and reports both enter and exit.
     */
    private static List<Geofence> toGeofences(List<CardGeofence> geofences) {
        List<Geofence> out = new LinkedList<>();
        for (CardGeofence g : geofences) {
            Geofence.Builder builder = new Geofence.Builder()
                    .setRequestId(g.id)
                    .setCircularRegion(g.latitude, g.longitude, g.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            out.add(builder.build());
        }
        return out;
    }
}
