// Part of the Google Play services location stand-in (not a Google API): the Geofence that
// Geofence.Builder builds and that a GeofencingEvent hands back.
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expiresAt;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, long expiresAt, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiresAt = expiresAt;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(double lat, double lng) {
        float[] distance = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, lat, lng, distance);
        return distance[0] <= radius;
    }

    boolean expired(long now) {
        return expiresAt != NEVER_EXPIRE && now > expiresAt;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
    }
}
