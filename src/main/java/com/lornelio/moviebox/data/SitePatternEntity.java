/*
 * Holds two strings and an int version and passes them between Android components as a Parcelable.
 * writeToParcel writes them in constructor order, and CREATOR reads them back in that order into
 * the constructor.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SitePatternEntity implements Parcelable {

    private String domain_name;
    private String data;
    private int version;

    /**
     * Stores the arguments as given, with no checks on null strings or the version value.
     */
    public SitePatternEntity(String domain_name, String data, int version) {
        this.domain_name = domain_name;
        this.data = data;
        this.version = version;
    }

    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as string, string, int; createFromParcel must read in the same order and with
        // the same types.
        out.writeString(domain_name);
        out.writeString(data);
        out.writeInt(version);
    }

    public static final Parcelable.Creator<SitePatternEntity> CREATOR = new Parcelable.Creator<SitePatternEntity>() {

        @Override
        public SitePatternEntity createFromParcel(Parcel in) {

            // Reads mirror writeToParcel one for one before the constructor is called.
            String domain_name = in.readString();
            String data = in.readString();
            int version = in.readInt();

            return new SitePatternEntity(domain_name, data, version);

        }

        @Override
        public SitePatternEntity[] newArray(int size) {

            // Returns an array of nulls of the requested size, which Parcel uses when it unparcels
            // arrays of this type.
            return new SitePatternEntity[size];

        }
    };
}
