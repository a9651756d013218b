/*
 * Holds one card's geofence: an id, a serial number, a web service URL, a center point, a radius,
 * an expiration and a transition type, plus a mutable active flag. Instances are built fresh with
 * fixed defaults, read from a database cursor by column position, or rebuilt from a Parcel. The
 * Parcel constructor and writeToParcel must keep the same field order. Equality and hashing rest
 * on the serial number and geometry, so two rows with different ids can compare equal.
 */
package com.raltatia.components;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

public class CardGeofence implements Parcelable {
    public static final Creator<CardGeofence> CREATOR = new Creator() {
        @Override
        public final CardGeofence createFromParcel(Parcel p) {
            return new CardGeofence(p);
        }

        @Override
        public final CardGeofence[] newArray(int i) {
            return new CardGeofence[i];
        }
    };
    public final String id, serialNumber, webServiceUrl;
    public final double latitude, longitude;
    public final long expiration;
    public final float radius;
    public int transition;
    public boolean active;

    /**
     * New geofences get a 150-meter radius, never expire, trigger on entry and start inactive.
     */
    public CardGeofence(String id, String serialNumber, String webServiceUrl, double lat, double lng) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.webServiceUrl = webServiceUrl;
        latitude = lat;
        longitude = lng;
        radius = 150.0f;
        expiration = Geofence.NEVER_EXPIRE;
        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
        active = false;
    }

    /**
     * Reads columns by index 0 through 8, so the query's column order must match this list
     * exactly; the active column counts as true for any value above zero.
     */
    public CardGeofence(Cursor cursor) {
        id = cursor.getString(0);
        serialNumber = cursor.getString(1);
        webServiceUrl = cursor.getString(2);
        latitude = cursor.getDouble(3);
        longitude = cursor.getDouble(4);
        radius = cursor.getFloat(5);
        expiration = cursor.getLong(6);
        transition = cursor.getInt(7);
        active = cursor.getInt(8) > 0;
    }

    /**
     * Reads in the exact order writeToParcel writes; active comes back true only for a written 1.
     */
    public CardGeofence(Parcel parcel) {
        id = parcel.readString();
        serialNumber = parcel.readString();
        webServiceUrl = parcel.readString();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        radius = parcel.readFloat();
        expiration = parcel.readLong();
        transition = parcel.readInt();
        active = parcel.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        CardGeofence geofence = (CardGeofence) obj;
        // Compares serial number, latitude, longitude and radius; id, URL, expiration, transition
        // and active are ignored.
        return (serialNumber.equals(geofence.serialNumber) &&
                latitude == geofence.latitude &&
                longitude == geofence.longitude &&
                radius == geofence.radius);
    }

    @Override
    public int hashCode() {
        // Hashes only the serial number, which equal geofences always share, so hashing stays
        // consistent with equals.
        return serialNumber.hashCode();
    }

    /**
     * Builds the card id for this geofence.
     *
     * @return UniqueCardId
     */
    public final UniqueCardId toUniqueCardId() {
        // Only the serial number and URL come from the geofence; the remaining two arguments are
        // empty strings.
        return new UniqueCardId(serialNumber, webServiceUrl, "", "");
    }

    @Override
    public String toString() {
        return "id " + id + " " +
                "serialno: " + serialNumber + " " +
                "webServiceUrl: " + webServiceUrl + " " +
                "latitude: " + latitude + " " +
                "longitude: " + longitude + " " +
                "radius: " + radius + " " +
                "expiration: " + expiration + " " +
                "transition: " + transition + " " +
                "active: " + active;
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(id);
        p.writeString(serialNumber);
        p.writeString(webServiceUrl);
        p.writeDouble(latitude);
        p.writeDouble(longitude);
        p.writeFloat(radius);
        p.writeLong(expiration);
        p.writeInt(transition);
        p.writeInt(active ? 1 : 0);
    }
}
