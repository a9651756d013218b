/*
 * Represents a notification with a random id, a code, a title, a message, a creation time, an
 * optional card id and a category. It can be sent through a Parcel, where the category travels as
 * an integer code that writeToParcel and the Parcel constructor must translate the same way.
 * Equality and hashing look only at category and card id, so two notifications for the same card
 * and category match even when their text or timestamps differ.
 */
package com.raltatia.components;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.UUID;

/**
 * A notification record that can be parceled and serialized.
 */
public class PurpleNotification implements Parcelable, Serializable {
    public static final Creator<PurpleNotification> CREATOR = new Creator() {
        @Override
        public PurpleNotification createFromParcel(Parcel source) {
            return new PurpleNotification(source);
        }

        @Override
        public PurpleNotification[] newArray(int size) {
            return new PurpleNotification[size];
        }
    };

    //Notification ID
    private final String id;

    //Notification code
    final int notificationCode;

    //Notification title
    final String title;

    //Notification message
    final String message;

    //Notification UUID key
    String uuid;

    //Notification timestamp
    long timestamp;

    //Notification cardId object
    UniqueCardId cardId;

    //Notification category
    Category category;

    /**
     * Each instance gets a fresh random UUID string as its id and the current time in
     * milliseconds; a null message is stored as an empty string.
     */
    public PurpleNotification(int notificationCode, String title, String message, UniqueCardId cardId, Category category) {
        this.id = UUID.randomUUID().toString();
        this.notificationCode = notificationCode;
        this.title = title;
        this.message = message == null ? "" : message;
        this.timestamp = System.currentTimeMillis();
        this.cardId = cardId;
        this.category = category;
    }

    public PurpleNotification(Parcel source) {
        this.id = source.readString();
        this.notificationCode = source.readInt();
        this.title = source.readString();
        this.message = source.readString();
        this.timestamp = source.readLong();
        // The card id is read with UniqueCardId's own class loader so its Parcelable creator can
        // be found.
        this.cardId = source.readParcelable(UniqueCardId.class.getClassLoader());

        // Codes map 0 to GENERAL, 1 to LOCATION and 3 to BLUETOOTH, mirroring writeToParcel; any
        // other value leaves category null.
        switch (source.readInt()) {
            //General
            case 0:
                this.category = Category.GENERAL;
                break;

            //Location
            case 1:
                this.category = Category.LOCATION;
                break;

            //Bluetooth
            case 3:
                this.category = Category.BLUETOOTH;
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Logs on every comparison that gets past the identity check, and hashCode logs every
        // result too.
        Log.d(PurpleNotification.class.getSimpleName(), "equals - test1");
        if (o == null || getClass() != o.getClass()) return false;

        PurpleNotification that = (PurpleNotification) o;

        // Equality ignores id, title, message, timestamp and uuid. GENERAL, LOCATION and BLUETOOTH
        // also compare cardId, as hashCode does.
        if (this.category != that.category) return false;

        // A null cardId on both sides counts as a match; a null on one side only fails.
        if (this.category.equals(Category.GENERAL) || this.category.equals(Category.LOCATION) || this.category.equals(Category.BLUETOOTH)) {
            Log.d(PurpleNotification.class.getSimpleName(), "equals - test2");
            if (this.cardId != null) {
                if (!this.cardId.equals(that.cardId)) return false;
            } else {
                if (that.cardId != null) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines cardId and category in the usual 31-multiplier way, so equal notifications,
        // which share both, hash the same.
        int result = cardId != null ? cardId.hashCode() : 0;
        result = 31 * result + (category != null ? category.hashCode() : 0);
        Log.d(PurpleNotification.class.getSimpleName(), "hashCode - result: " + result);
        return result;
    }

    @Override
    public String toString() {
        return "PurpleNotification{" +
                "cId=" + id +
                ", cTitle='" + title + '\'' +
                ", cMessage='" + message + '\'' +
                ", cUuid='" + uuid + '\'' +
                ", cTimestamp=" + timestamp +
                ", cCardId=" + cardId +
                ", cCategory=" + category +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.notificationCode);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeLong(this.timestamp);
        // The card id is written as a nested Parcelable with no flags; a null card id is written
        // as a null entry.
        dest.writeParcelable(this.cardId, 0);

        // The category code written here must match the switch in the Parcel constructor; uuid is
        // not parceled.
        if (this.category.equals(Category.GENERAL)) {
            //General
            dest.writeInt(0);
        } else if (this.category.equals(Category.LOCATION)) {
            //Location
            dest.writeInt(1);
        } else if (this.category.equals(Category.BLUETOOTH)) {
            //Bluetooth
            dest.writeInt(3);
        }
    }

    /**
     * The notification category
     */
    public enum Category {
        GENERAL,
        LOCATION,
        BLUETOOTH
    }
}
