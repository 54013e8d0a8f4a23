/*
 * Holds a raw ArrayList of domains and an int and passes them between Android components as a
 * Parcelable. writeToParcel writes the list and then the int. CREATOR reads them back in the same
 * order into the constructor.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UnSupportSitesData implements Parcelable {

    /**
     * Raw list type: the compiler checks no element type, so any object can be stored here.
     */
    private ArrayList domains;
    private int versions;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes through that
     * reference show up here.
     */
    public UnSupportSitesData(ArrayList domains, int versions) {
        this.domains = domains;
        this.versions = versions;
    }

    public ArrayList getDomains() {
        return domains;
    }

    public void setDomains(ArrayList domains) {
        this.domains = domains;
    }

    public int getVersions() {
        return versions;
    }

    public void setVersions(int versions) {
        this.versions = versions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeList writes the size and then each element with a type tag, so each element must be
        // a type Parcel can write; the list must come before the int to match the reads.
        out.writeList(domains);
        out.writeInt(versions);
    }

    public static final Parcelable.Creator<UnSupportSitesData> CREATOR = new Parcelable.Creator<UnSupportSitesData>() {

        @Override
        @SuppressWarnings("unchecked")
        public UnSupportSitesData createFromParcel(Parcel in) {

            // String's class loader can resolve framework types such as String but no app-defined
            // classes, so the list is read back correctly only if its elements are framework
            // types.
            @SuppressWarnings("rawtypes")
            ArrayList domains =  in.readArrayList(String.class.getClassLoader());
            int versions = in.readInt();

            return new UnSupportSitesData(domains, versions);

        }

        @Override
        public UnSupportSitesData[] newArray(int size) {

            return new UnSupportSitesData[size];

        }
    };
}
