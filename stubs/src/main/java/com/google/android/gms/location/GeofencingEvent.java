// Stand-in for Google Play services' location.GeofencingEvent: reads the transition that
// GeofenceDevice put into the intent it delivered to the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_ERROR = "gms_error_code";
    static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_ids";
    static final String EXTRA_LATS = "com.google.android.location.intent.extra.geofence_lats";
    static final String EXTRA_LNGS = "com.google.android.location.intent.extra.geofence_lngs";
    static final String EXTRA_RADII = "com.google.android.location.intent.extra.geofence_radii";
    static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering;
    private final Location location;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggering = triggering;
        this.location = location;
    }

    /** Returns null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) {
            return null;
        }
        int error = intent.getIntExtra(EXTRA_ERROR, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        double[] lats = intent.getDoubleArrayExtra(EXTRA_LATS);
        double[] lngs = intent.getDoubleArrayExtra(EXTRA_LNGS);
        float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
        List<Geofence> triggering = new ArrayList<>();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                // Each triggering geofence is rebuilt from the parallel id, latitude, longitude
                // and radius extras with no expiry and transition types 0, so only its request id
                // and circle survive, while the real event returns each geofence with its own
                // expiry and transition types.
                triggering.add(new CircularGeofence(ids[i], lats[i], lngs[i], radii[i], Geofence.NEVER_EXPIRE, 0));
            }
        }
        return new GeofencingEvent(error, intent.getIntExtra(EXTRA_TRANSITION, -1), triggering,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
