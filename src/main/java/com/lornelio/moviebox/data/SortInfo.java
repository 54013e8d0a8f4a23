/*
 * Pairs a sort key string with an integer sort order and carries the pair through a Parcel. There
 * are no setters, so both values are fixed at construction, and CREATOR rebuilds a copy through
 * the public constructor.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SortInfo implements Parcelable {
    private String sortKey;
    private int sortOrder;

    public SortInfo(String sortKey, int sortOrder) {
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.sortKey);
        parcel.writeInt(this.sortOrder);
    }

    public static final Parcelable.Creator<SortInfo> CREATOR = new Parcelable.Creator<SortInfo>() {
        @Override // android.os.Parcelable.Creator
        public SortInfo createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so readString runs before readInt, matching
            // the write order.
            return new SortInfo(parcel.readString(), parcel.readInt());
        }

        @Override // android.os.Parcelable.Creator
        public SortInfo[] newArray(int size) {
            return new SortInfo[size];
        }
    };
}
