/*
 * A tag with a label, value, key, change message and filled flag. It can travel through a Parcel
 * or Java serialization, and it can be sorted by rank. Its label and value getters are exposed to
 * page JavaScript. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.raltatia.components;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import java.io.Serializable;

public class TriTag implements Parcelable, Serializable, Comparable {

	private String key = "";
	private int tagId;
	private String value = "";
	private String label = "";
	public boolean filled = false;
	private String changeMessage = "";

	/**
	 * Read only by compareTo. It is not written to the Parcel, so a tag rebuilt from one has rank
	 * 0.
	 */
	private int rank;

	public TriTag() {
		super();
	}

	public TriTag(int tagId, String label, String value, String key, String changeMessage) {
		super();
		this.label = label;
		this.value = value;
		this.key = key;
		this.tagId = tagId;
		this.changeMessage = changeMessage;
	}

	public TriTag(Parcel in) {
		super();

		// filled travels as the text "true" or "false". Any other string reads back as false.
		this.filled = Boolean.parseBoolean(in.readString());
		this.label = in.readString();
		this.value = in.readString();
		this.tagId = in.readInt();
		this.key = in.readString();
		this.changeMessage = in.readString();
	}

	/**
	 * Length of the longer of value and label, with label used on a tie. Example: value "abc" and
	 * label "de" give 3.
	 */
	public final int maxTextLength() {
		String longLabel = value.length() > label.length() ? value : label;

		return longLabel.length();
	}

	/**
	 * Lower rank sorts first. Passing anything that is not a TriTag throws ClassCastException.
	 */
	@Override
	public int compareTo(Object tag) {
		return rank - ((TriTag) tag).rank;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Annotated so page scripts can call it when a TriTag is registered with
	 * addJavascriptInterface.
	 */
	@JavascriptInterface
	public String getLabel() {
		return label;
	}

	@JavascriptInterface
	public String getValue() {
		return value;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor: filled, label, value, tagId, key,
		// changeMessage.
		dest.writeString(Boolean.toString(this.filled));
		dest.writeString(this.label);
		dest.writeString(this.value);
		dest.writeInt(this.tagId);
		dest.writeString(this.key);
		dest.writeString(this.changeMessage);
	}

	// this is used to regenerate your object
	public static final Parcelable.Creator<TriTag> CREATOR = new Parcelable.Creator<TriTag>() {

		@Override
		public TriTag createFromParcel(Parcel src) {
			return new TriTag(src);
		}

		@Override
		public TriTag[] newArray(int size) {
			return new TriTag[size];
		}
	};

	@Override
	public String toString() {
		String toRet = "";

		toRet += "id " + tagId + " isFilled: " + String.valueOf(filled) + " label: " + label + " value: " + value + " key: " + key
                + " length: " + maxTextLength() + " changeMessage: " + changeMessage;

		return toRet;
	}

}
