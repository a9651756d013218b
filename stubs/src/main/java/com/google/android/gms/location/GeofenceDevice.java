// Part of the Google Play services location stand-in (not a Google API): the device's geofence
// monitor. It keeps the registered geofences with the PendingIntent of each, and moveTo(...) - the
// device's position changing, done by the start or a test - delivers the enter/exit transitions to
// those PendingIntents with the extras GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofenceDevice implements GeofencingApi {

    private static final String TAG = "GeofenceDevice";
    private static final int STATUS_NOT_CONNECTED = 4;

    private static final class Registration {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;

        Registration(CircularGeofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private static final Map<String, Registration> registrations = new LinkedHashMap<>();
    private static Location position;

    GeofenceDevice() {
    }

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<>(new Status(STATUS_NOT_CONNECTED));
        }
        List<Registration> entered = new ArrayList<>();
        synchronized (registrations) {
            for (Geofence g : request.getGeofences()) {
                Registration r = new Registration((CircularGeofence) g, pendingIntent);
                r.inside = position != null && r.geofence.contains(position.getLatitude(), position.getLongitude());
                registrations.put(g.getRequestId(), r);
                // Only the enter trigger is honoured here; INITIAL_TRIGGER_DWELL is ignored,
                // whereas Play services turns it into a dwell report once the loitering delay has
                // passed.
                if (r.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    entered.add(r);
                }
            }
        }
        deliver(client.getContext(), entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<>(new Status(STATUS_NOT_CONNECTED));
        }
        synchronized (registrations) {
            for (String id : geofenceRequestIds) {
                registrations.remove(id);
            }
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The geofences being monitored now. */
    public static List<Geofence> getRegistered() {
        synchronized (registrations) {
            List<Geofence> list = new ArrayList<>();
            for (Registration r : registrations.values()) {
                list.add(r.geofence);
            }
            return list;
        }
    }

    /**
     * The device is now at (latitude, longitude): each monitored geofence that it entered or left,
     * and whose transition types ask for it, is reported to its PendingIntent (one intent per
     * PendingIntent and transition). Expired geofences are dropped. Returns the number reported.
     */
    public static int moveTo(Context context, double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        List<Registration> entered = new ArrayList<>();
        List<Registration> exited = new ArrayList<>();
        synchronized (registrations) {
            position = location;
            long now = System.currentTimeMillis();
            for (Registration r : new ArrayList<>(registrations.values())) {
                if (r.geofence.expired(now)) {
                    registrations.remove(r.geofence.requestId);
                    continue;
                }
                boolean inside = r.geofence.contains(latitude, longitude);
                if (inside != r.inside) {
                    r.inside = inside;
                    // Only enter and exit are reported here, never GEOFENCE_TRANSITION_DWELL,
                    // which Play services sends after a geofence's loitering delay.
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((r.geofence.transitionTypes & transition) != 0) {
                        (inside ? entered : exited).add(r);
                    }
                }
            }
        }
        return deliver(context, entered, Geofence.GEOFENCE_TRANSITION_ENTER)
                + deliver(context, exited, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    private static int deliver(Context context, List<Registration> triggered, int transition) {
        Map<PendingIntent, List<CircularGeofence>> byIntent = new LinkedHashMap<>();
        for (Registration r : triggered) {
            List<CircularGeofence> list = byIntent.get(r.pendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                byIntent.put(r.pendingIntent, list);
            }
            list.add(r.geofence);
        }
        for (Map.Entry<PendingIntent, List<CircularGeofence>> e : byIntent.entrySet()) {
            List<CircularGeofence> list = e.getValue();
            String[] ids = new String[list.size()];
            double[] lats = new double[ids.length];
            double[] lngs = new double[ids.length];
            float[] radii = new float[ids.length];
            for (int i = 0; i < ids.length; i++) {
                CircularGeofence g = list.get(i);
                ids[i] = g.requestId;
                lats[i] = g.latitude;
                lngs[i] = g.longitude;
                radii[i] = g.radius;
            }
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_IDS, ids)
                    .putExtra(GeofencingEvent.EXTRA_LATS, lats)
                    .putExtra(GeofencingEvent.EXTRA_LNGS, lngs)
                    .putExtra(GeofencingEvent.EXTRA_RADII, radii);
            if (position != null) {
                fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, position);
            }
            try {
                e.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException ex) {
                Log.w(TAG, "deliver - PendingIntent canceled, dropping its geofences", ex);
                synchronized (registrations) {
                    for (String id : ids) {
                        registrations.remove(id);
                    }
                }
            }
        }
        return triggered.size();
    }
}
