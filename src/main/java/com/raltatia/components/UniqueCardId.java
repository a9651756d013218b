/*
 * Value object naming an installed pass, handed between components as a Parcelable or
 * Serializable. equals and hashCode use the serial number, web service URL and pass type id, with
 * null fields equal only to null, so an id works as a map key or in contains. matches is the
 * looser test on the first two fields alone. writeToParcel and CREATOR must keep the same field
 * order.
 */
package com.raltatia.components;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Identifies a pass by serial number, web service URL and pass type id; the download URL rides
 * along. equals and hashCode leave the download URL out, and matches also ignores the pass type id.
 */
public final class UniqueCardId implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public String serialNumber;
    public String webServiceUrl;
    public String passTypeIdentifier;
    public String downloadUrl;

    public static final Creator<UniqueCardId> CREATOR = new Creator<UniqueCardId>() {
        @Override
        public UniqueCardId createFromParcel(Parcel parcel) {
            return new UniqueCardId(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public UniqueCardId[] newArray(int size) {
            return new UniqueCardId[size];
        }
    };

    public UniqueCardId(String serialNumber, String webServiceUrl, String passTypeIdentifier, String downloadUrl) {
        this.serialNumber = serialNumber;
        this.webServiceUrl = webServiceUrl;
        this.passTypeIdentifier = passTypeIdentifier;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Same serial number and web service URL.
     */
    public final boolean matches(UniqueCardId other) {
        // Two ids with the same serial number and web service URL but different pass type ids
        // match, yet are not equal.
        return other != null && same(serialNumber, other.serialNumber) && same(webServiceUrl, other.webServiceUrl);
    }

    private static boolean same(String a, String b) {
        // Null-safe comparison: two nulls are the same, null against a value is not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UniqueCardId)) return false;
        UniqueCardId other = (UniqueCardId) o;
        return matches(other) && same(passTypeIdentifier, other.passTypeIdentifier);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, so equal ids hash alike; a null field
        // adds 0.
        int result = serialNumber != null ? serialNumber.hashCode() : 0;
        result = 31 * result + (webServiceUrl != null ? webServiceUrl.hashCode() : 0);
        return 31 * result + (passTypeIdentifier != null ? passTypeIdentifier.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written as serial number, web service URL, pass type id, download URL; createFromParcel
        // reads the four strings back in this order.
        parcel.writeString(serialNumber);
        parcel.writeString(webServiceUrl);
        parcel.writeString(passTypeIdentifier);
        parcel.writeString(downloadUrl);
    }

    @Override
    public String toString() {
        return "UniqueCardId{" +
                "serialNumber='" + serialNumber + '\'' +
                ", webServiceUrl='" + webServiceUrl + '\'' +
                ", passTypeIdentifier='" + passTypeIdentifier + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                '}';
    }
}
