package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds domains as a single string plus an int and passes them between Android components as a
 * Parcelable. writeToParcel writes the string and then the int. CREATOR reads them in the same
 * order into the two-argument constructor.
 */
public class UnSupportSitesEntity implements Parcelable {

    private String domains;
    private int versions;

    /**
     * Leaves domains null and versions 0, so a caller must fill them through the setters.
     */
    public UnSupportSitesEntity(){

    }

    public UnSupportSitesEntity(String domains, int versions) {
        this.domains = domains;
        this.versions = versions;
    }

    public String getDomains() {
        return domains;
    }

    public void setDomains(String domains) {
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
        // The string is written before the int, and createFromParcel reads them in that same
        // order.
        out.writeString(domains);
        out.writeInt(versions);
    }

    public static final Parcelable.Creator<UnSupportSitesEntity> CREATOR = new Parcelable.Creator<UnSupportSitesEntity>() {

        @Override
        public UnSupportSitesEntity createFromParcel(Parcel in) {

            // The reads match the writes in order and type before the constructor is called.
            String domains = in.readString();
            int versions = in.readInt();

            return new UnSupportSitesEntity(domains, versions);

        }

        @Override
        public UnSupportSitesEntity[] newArray(int size) {

            return new UnSupportSitesEntity[size];

        }
    };
}
