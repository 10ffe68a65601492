/*
 * Holds one immutable pair of name and value text and makes it Parcelable, so a request field can
 * travel inside a Bundle or Intent. writeToParcel writes the name and then the value, and CREATOR
 * reads them back in that same order.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One named field of a request to the platform.
 */
public class ParcelableNameValuePair implements Parcelable {

    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel, which reads the name first and the value
        // second. Changing only one side would swap the two fields. Either field may be null,
        // because writeString and readString carry null through.
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the first readString gives the name
            // and the second gives the value.
            return new ParcelableNameValuePair(in.readString(), in.readString());
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
