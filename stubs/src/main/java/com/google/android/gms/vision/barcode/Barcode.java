// Stand-in for Google Mobile Vision's barcode.Barcode: one decoded barcode, its format, raw and
// display value and the points where it was found in the frame. Parcelable, so it can be handed
// back as an activity result extra.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    public static final int TEXT = 7;
    public static final int URL = 8;

    /**
     * Only these five fields exist and go through the Parcel. Mobile Vision's Barcode also carries
     * typed content fields, such as url, email, phone, wifi and contact info, which this stub
     * lacks.
     */
    public int format;
    public String rawValue;
    public String displayValue;
    public int valueFormat;
    public Point[] cornerPoints;

    public Barcode() {
    }

    /** The smallest upright rectangle holding the corner points. */
    public Rect getBoundingBox() {
        if (cornerPoints == null || cornerPoints.length == 0) {
            return new Rect();
        }
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (Point p : cornerPoints) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return new Rect(left, top, right, bottom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(format);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeInt(valueFormat);
        dest.writeTypedArray(cornerPoints, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            Barcode b = new Barcode();
            b.format = in.readInt();
            b.rawValue = in.readString();
            b.displayValue = in.readString();
            b.valueFormat = in.readInt();
            b.cornerPoints = in.createTypedArray(Point.CREATOR);
            return b;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
