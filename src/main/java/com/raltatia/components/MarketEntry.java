/*
 * Describes one market entry: text fields, a category path, an address, a distance, coordinates
 * and several URLs, plus a plotted flag. Entries come from a Builder or a Parcel, and
 * writeToParcel writes them back out in the same order the Parcel constructor reads. The location
 * helpers turn the coordinates into a LatLng or a Location, and hasLocation treats a zero latitude
 * or longitude as no location. Identity rests solely on id, so entries with the same id are equal
 * whatever their other fields hold.
 */
package com.raltatia.components;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * POJO that represents a Market Entry.
 */
public class MarketEntry implements Parcelable {
    public static final String TAG = "MarketEntry";
    /**
     * Lets Android rebuild entries and arrays of entries from a Parcel.
     */
    public static final Creator<MarketEntry> CREATOR = new Creator() {
        @Override
        public MarketEntry createFromParcel(Parcel source) {
            return new MarketEntry(source);
        }

        @Override
        public MarketEntry[] newArray(int size) {
            return new MarketEntry[size];
        }
    };
    /**
     * Whether the entry is plotted.
     */
    public boolean plotted = false;
    public int id;
    /**
     * Title of market entry.
     */
    public String title = "";
    /**
     * Name of market entry.
     */
    public String entryName = "";
    /**
     * Description of market entry.
     */
    public String description = "";
    /**
     * MarketEntry pass type
     */
    public String passType = "";
    /**
     * The first categorical depth value.
     */
    public String category = "";
    /**
     * The second categorical depth value.
     */
    public String subcategory = "";
    /**
     * The third categorical depth value.
     */
    public String tricategory = "";
    /**
     * Address of market entry.
     */
    public String address = "";
    /**
     * Distance of market entry.
     */
    public Double distance = 0.0;
    /**
     * Coordinates are boxed and private; hasLocation, toLatLng and toLocation are the only ways
     * the shown code reads them.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    /**
     * downloadUrl is read by buildReferrerUrl; it and the expanded and smart URLs are carried
     * through the parcel.
     */
    private String downloadUrl = "";
    private String expandedUrl = "";
    private String smartUrl = "";
    public String previewUrl = "";

    /**
     * Field order here must mirror writeToParcel exactly, since Parcel reads are positional;
     * tricategory and plotted are not in the parcel, so a rebuilt entry keeps their initial
     * values, an empty string and false.
     */
    public MarketEntry(Parcel source) {
        id = source.readInt();
        title = source.readString();
        entryName = source.readString();
        description = source.readString();
        address = source.readString();
        distance = source.readDouble();
        latitude = source.readDouble();
        longitude = source.readDouble();
        category = source.readString();
        subcategory = source.readString();
        downloadUrl = source.readString();
        expandedUrl = source.readString();
        smartUrl = source.readString();
        previewUrl = source.readString();
        passType = source.readString();
    }

    /**
     * Copies every Builder field; plotted is not a Builder field and stays false.
     */
    public MarketEntry(final Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.entryName = builder.entryName;
        this.description = builder.description;
        this.passType = builder.passType;
        this.category = builder.category;
        this.subcategory = builder.subcategory;
        this.tricategory = builder.tricategory;
        this.address = builder.address;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.distance = builder.distance;
        this.downloadUrl = builder.downloadUrl;
        this.expandedUrl = builder.expandedUrl;
        this.smartUrl = builder.smartUrl;
        this.previewUrl = builder.previewUrl;
    }

    /**
     * Returns the download URL with the referrer query parameter appended.
     */
    public final String buildReferrerUrl() {
        // Parses the stored URL and appends one query parameter, so "market/app?id=5" becomes
        // "market/app?id=5&referrer=PurpleMarket"; an existing referrer parameter is added to, not
        // replaced.
        Uri.Builder builder = Uri.parse(downloadUrl).buildUpon();
        builder.appendQueryParameter("referrer", "PurpleMarket");

        return builder.build().toString();
    }

    public final boolean hasLocation() {
        // A coordinate of exactly 0.0 counts as missing, so an entry at latitude 0.0, longitude
        // 12.5 reports no location.
        return latitude != null && latitude != 0.0 && longitude != null && longitude != 0.0;
    }

    public final LatLng toLatLng() {
        // Returns null rather than a point at 0,0 when either coordinate is zero, so callers must
        // check for null.
        if (hasLocation()) {
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    public final Location toLocation() {
        // Unlike toLatLng this skips hasLocation, so zero coordinates become a Location at 0,0
        // with the passive provider name.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarketEntry marketEntry = (MarketEntry) o;

        // Only the id is compared, matching hashCode, which returns the id itself.
        return id == marketEntry.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "MarketEntry{" +
                "mId=" + id +
                ", mEntryName='" + entryName + '\'' +
                ", mDescription='" + description + '\'' +
                ", mPassType='" + passType + '\'' +
                ", mCategory='" + category + '\'' +
                ", mSubcategory='" + subcategory + '\'' +
                ", mTricategory='" + tricategory + '\'' +
                ", mAddress='" + address + '\'' +
                ", mDistance=" + distance +
                ", mLatitude=" + latitude +
                ", mLongitude=" + longitude +
                ", mDownloadUrl='" + downloadUrl + '\'' +
                ", mExpandedUrl='" + expandedUrl + '\'' +
                ", mSmartUrl='" + smartUrl + '\'' +
                ", mPreviewUrl='" + previewUrl + '\'' +
                ", mIsPlotted=" + plotted +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.entryName);
        dest.writeString(this.description);
        dest.writeString(this.address);
        // The boxed distance and coordinates are unboxed to doubles for writing.
        dest.writeDouble(this.distance);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.category);
        dest.writeString(this.subcategory);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.expandedUrl);
        dest.writeString(this.smartUrl);
        dest.writeString(this.previewUrl);
        dest.writeString(this.passType);
    }

    /**
     * Holds the same defaults as the entry's own fields, so any value left unset yields an empty
     * string, 0.0 or an id of 0.
     */
    public static final class Builder {
        int id;
        String title = "";
        String entryName = "";
        String description = "";
        String passType = "";
        String category = "";
        String subcategory = "";
        String tricategory = "";
        String address = "";
        Double distance = 0.0;
        Double latitude = 0.0;
        Double longitude = 0.0;
        String downloadUrl = "";
        String expandedUrl = "";
        String smartUrl = "";
        String previewUrl = "";
    }
}
