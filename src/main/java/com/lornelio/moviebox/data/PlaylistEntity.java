/*
 * Carries one playlist record of eight fields, with getters and setters, and passes it between
 * Android components as a Parcelable. writeToParcel writes the fields as a fixed mix of strings
 * and ints. CREATOR.createFromParcel reads them back in the same order and passes them to the
 * constructor. The write order, the read order and the constructor's parameter order must stay
 * aligned.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * define: PlaylistEntity.
 * use:    Parcelable playlist row data.
 */

public class PlaylistEntity implements Parcelable{

    // hID - playlist ID
    private String hid;

    // playlist's order number
    private int order;

    /**
     * Stored as an int; no code here limits its value.
     */
    private int editDisable;


    private String name;

    private String createDate;

    /**
     * Kept separately from contentHids and never derived from it, so changing one through a setter
     * leaves the other unchanged.
     */
    private int contentCount; 

    private String contentHids;

    private String contentSubHids;

    /**
     * Only constructor, with no validation: null strings and any int values are stored as given.
     */
    public PlaylistEntity(String hid, int order, int editDisable, String name, String createDate, int contentCount, String contentHids, String contentSubHids) {
        this.hid = hid;
        this.order = order;
        this.editDisable = editDisable;
        this.name = name;
        this.createDate = createDate;
        this.contentCount = contentCount;
        this.contentHids = contentHids;
        this.contentSubHids = contentSubHids;
    }

    // get method
    public String getHid() { return hid; }

    public int getOrder() { return order; }

    public int getEditDisable() { return editDisable; }

    public String getName() { return name; }

    public String getCreateDate() { return createDate; }

    public int getContentCount() { return contentCount; }

    public String getContentHids() { return contentHids; }

    public String getContentSubHids() { return contentSubHids; }

    // set method
    public void setHid(String hid) { this.hid = hid; }

    public void setOrder(int order) { this.order = order; }

    public void setEditDisable(int editDisable) { this.editDisable = editDisable; }

    public void setName(String name) { this.name = name;}

    public void setCreateDate(String createDate) { this.createDate = createDate; }

    public void setContentCount(int contentCount) { this.contentCount = contentCount; }

    public void setContentHids(String contentHids) { this.contentHids = contentHids; }

    public void setContentSubHids(String contentSubHids) { this.contentSubHids = contentSubHids; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order of writes: hid, order, editDisable, name, createDate, contentCount, contentHids,
        // contentSubHids; createFromParcel depends on this exact sequence.
        out.writeString(hid);
        out.writeInt(order);
        out.writeInt(editDisable);
        out.writeString(name);
        out.writeString(createDate);
        out.writeInt(contentCount);
        out.writeString(contentHids);
        out.writeString(contentSubHids);
    }

    public static final Parcelable.Creator<PlaylistEntity> CREATOR = new Parcelable.Creator<PlaylistEntity>() {

        @Override
        public PlaylistEntity createFromParcel(Parcel in) {

            // Each read matches one write in type and position; a read out of place shifts every
            // value after it.
            String hid = in.readString();
            int order = in.readInt();
            int editDisable = in.readInt();
            String name = in.readString();
            String createDate = in.readString();
            int contentCount = in.readInt();
            String contentHids = in.readString();
            String contentSubHids = in.readString();

            // Arguments follow the constructor's parameter order, which matches the read order
            // here.
            return new PlaylistEntity(hid, order, editDisable, name,
                    createDate, contentCount, contentHids,
                    contentSubHids);

        }

        @Override
        public PlaylistEntity[] newArray(int size) {

            // Returns an array of nulls of the requested size, which Parcel uses when it unparcels
            // arrays of this type.
            return new PlaylistEntity[size];

        }
    };
}
