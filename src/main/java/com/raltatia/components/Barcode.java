/*
 * Holds a pass barcode's four strings and carries them between Android components through a
 * Parcel. writeToParcel writes the fields in a fixed order, and CREATOR reads them back in that
 * same order and passes them to the constructor.
 */
package com.raltatia.components;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The barcode of a pass: message, alternative text, message encoding and format
 * (e.g. "PKBarcodeFormatQR").
 */
public final class Barcode implements Parcelable {
    public String message;
    public String altText;
    public String messageEncoding;
    public String format;

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the four reads fill message, altText,
            // messageEncoding and format, matching the order writeToParcel writes them. Reordering
            // either side would silently swap fields.
            return new Barcode(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };

    public Barcode(String message, String altText, String messageEncoding, String format) {
        this.message = message;
        this.altText = altText;
        this.messageEncoding = messageEncoding;
        this.format = format;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(message);
        parcel.writeString(altText);
        parcel.writeString(messageEncoding);
        parcel.writeString(format);
    }

    @Override
    public String toString() {
        return "Barcode{message='" + message + "', altText='" + altText + "', messageEncoding='"
                + messageEncoding + "', format='" + format + "'}";
    }
}
