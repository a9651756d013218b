/*
 * Holds a card's relevant moment, with a start/end window around it and an optional notification
 * message. It can be built from explicit times, from a database cursor row or from a Parcel.
 * writeToParcel writes the fields in the same order the Parcel constructor reads them. parseDate
 * turns "yyyy-MM-dd'T'HH:mm" text into a Date.
 */
package com.raltatia.components;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RelevantDate implements Parcelable {

    private final int rowId;
    final UniqueCardId cardId;
    final Date startDate;
    public final Date endDate;
    public final Date relevantDate;
    final String notificationMessage;

    /**
     * Builds the card id from the serial number and service URL only, with the other two parts
     * null and no message.
     */
    private RelevantDate(int id, String serialNumber, String webServiceUrl, long relevantDate, long startDate, long endDate) {
        this(id, new UniqueCardId(serialNumber, webServiceUrl, null, null), relevantDate, startDate, endDate, null);
    }

    /**
     * A start or end equal to relevantDate is widened by the delta. Example: relevant=1000,
     * start=1000, end=1600 gives delta 600, so the window is 400 to 1600. With end=1000 the delta
     * stays at 15 minutes on each side.
     */
    public RelevantDate(int id, UniqueCardId cardId, long relevantDate, long startDate, long endDate, String message) {
        this.rowId = id;
        this.cardId = cardId;
        this.notificationMessage = message;

        // Default window of 15 minutes around the relevant date when no distinct end date is given
        long dateDelta = 1000L * 60 * 15;
        // The delta and the start/end swap only apply when the end differs from the relevant time.
        // The delta is taken before the swap.
        if (relevantDate != endDate) {
            dateDelta = Math.abs(relevantDate - endDate);
            if (startDate > endDate) {
                long t = endDate;
                endDate = startDate;
                startDate = t;
            }
        }

        this.relevantDate = new Date(relevantDate);
        // Once swapped, start and end are compared with relevantDate again. Example: relevant=100,
        // start=300, end=200 swaps to 200..300, and both are kept unchanged.
        this.startDate = (relevantDate == startDate ? new Date(relevantDate - dateDelta) : new Date(startDate));
        this.endDate = (relevantDate == endDate ? new Date(relevantDate + dateDelta) : new Date(endDate));
    }

    /**
     * Columns are 0 row id, 1 serial number, 2 web service URL, 3 relevant time used also as the
     * start, and 4 a duration added to get the end. A zero duration gives the default 15-minute
     * window on each side.
     */
    public RelevantDate(Cursor cursor) {
        this(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(3), cursor.getLong(3) + cursor.getLong(4));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other corrupts the restored object.
     */
    public RelevantDate(Parcel in) {
        super();
        rowId = in.readInt();
        cardId = in.readParcelable(UniqueCardId.class.getClassLoader());
        notificationMessage = in.readString();
        relevantDate = new Date(in.readLong());
        startDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowId);
        dest.writeParcelable(cardId, 0);
        dest.writeString(notificationMessage);
        dest.writeLong(relevantDate.getTime());
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate.getTime());
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<RelevantDate> CREATOR = new Parcelable.Creator() {
        @Override
        public RelevantDate createFromParcel(Parcel in) {
            return new RelevantDate(in);
        }

        @Override
        public RelevantDate[] newArray(int size) {
            return new RelevantDate[size];
        }
    };

    @Override
    public String toString() {
        return "RelevantDate{" +
                "rowid=" + rowId +
                ", cCardId=" + cardId +
                ", cRelevantDate=" + relevantDate +
                ", cStartDate=" + startDate +
                ", cEndDate=" + endDate +
                ", cNotificationMessage='" + notificationMessage + '\'' +
                '}';
    }

    /**
     * Uses the device's default locale and time zone, with a new formatter each call. Text that
     * does not parse is logged and null is returned.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }
}
