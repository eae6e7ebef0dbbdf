/*
 * Parcelable pair of a label and a value that can be passed between Android components; two
 * entries are equal when their values match.
 */
package com.weltavan.lighting.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiEntry implements Parcelable {

    private String label;
    private String value;

    /**
     * Parcelable needs this to rebuild entries; it is declared with the raw Creator type.
     */
    public static final Creator CREATOR = new Creator() {
        public WifiEntry createFromParcel(Parcel source) {
            return new WifiEntry(source);
        }

        public WifiEntry[] newArray(int size) {
            return new WifiEntry[size];
        }
    };

    public WifiEntry(Parcel in) {
        // Reads the label and then the value, the same order in which writeToParcel writes them;
        // swapping the order on either side would mix up the two fields.
        setLabel(in.readString());
        setValue(in.readString());
    }

    public WifiEntry(String label, String value) {
        setLabel(label);
        setValue(value);
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Entries compare by value only
    @Override
    public boolean equals(Object o) {
        if (o instanceof WifiEntry) {
            WifiEntry other = (WifiEntry)o;
            // Throws NullPointerException if this entry's value is null. Labels are ignored, so
            // two entries with the same value but different labels are equal.
            return value.equals(other.getValue());
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Wifi{" +
                "label='" + label + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the Parcel constructor's reads.
        dest.writeString(label);
        dest.writeString(value);
    }
}
