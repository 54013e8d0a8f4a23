/*
 * Carries one content record in fourteen fields, read and changed through paired getters and
 * setters, and passes it between Android components as a Parcelable. writeToParcel writes the
 * fields in a fixed sequence of strings and ints. CREATOR.createFromParcel reads them back in that
 * same sequence and hands them to the full constructor. The write order, the read order and the
 * constructor's parameter order must therefore stay aligned.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * define: ContentEntity.
 * use:    Parcelable content row data.
 */

public class ContentEntity implements Parcelable{

    private String hid;

    private String createDate;

    private int duration;

    private int fileSize;

    private String subFilePaths;

    private int playbackTime;

    private int isNew;

    private String playlists;

    private int subContentCount;

    private String thumbnailPath;
    // content's title
    private String title;

    private int videoHeight;
    private int videoWidth;

    private String webURL;

    /**
     * Leaves every String field null and every int field 0, so a caller must fill the object
     * through the setters before using it.
     */
    public ContentEntity() {

    }

    /**
     * Stores each argument exactly as given, with no checks, so null strings and any int value,
     * negatives included, are kept; CREATOR builds every unparcelled instance through this
     * constructor.
     */
    public ContentEntity(String hid, String createDate, int duration, int fileSize,
                              String subFilePaths, int playbackTime, int isNew, String playlists,
                              int subContentCount, String thumbnailPath, String title, int videoHeight,
                              int videoWidth, String webURL) {

        this.hid = hid;
        this.createDate = createDate;
        this.duration = duration;
        this.fileSize = fileSize;
        this.subFilePaths = subFilePaths;
        this.playbackTime = playbackTime;
        this.isNew = isNew;
        this.playlists = playlists;
        this.subContentCount = subContentCount;
        this.thumbnailPath = thumbnailPath;
        this.title = title;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
        this.webURL = webURL;

    }
    
    // get method
    public String getCreateDate() { return createDate; }

    public int getDuration() { return duration; }

    public int getFileSize() { return fileSize; }

    public String getHid() { return hid; }

    public String getSubFilePaths() { return subFilePaths; }

    public int getPlaybackTime() { return playbackTime; }

    public int getIsNew() { return isNew; }

    public String getPlaylists() { return playlists; }

    public int getSubContentCount() { return subContentCount; }

    public String getThumbnailPath() { return thumbnailPath; }

    public String getTitle() { return title; }

    public int getVideoHeight() { return videoHeight; }

    public int getVideoWidth() { return videoWidth; }

    public String getWebURL() { return webURL; }

    // set method
    public void setCreateDate(String createDate) { this.createDate = createDate; }

    public void setDuration(int duration) { this.duration = duration; }

    public void setFileSize(int fileSize) { this.fileSize = fileSize; }

    public void setHid(String hid) { this.hid = hid; }

    public void setSubFilePaths(String subFilePaths) { this.subFilePaths = subFilePaths; }
    
    public void setPlaybackTime(int playbackTime) { this.playbackTime = playbackTime; }

    public void setIsNew(int isNew) { this.isNew = isNew; }
    
    public void setPlaylists(String playlists) { this.playlists = playlists; }

    public void setSubContentCount(int subContentCount) { this.subContentCount = subContentCount; }

    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }

    public void setTitle(String title) { this.title = title; }

    public void setVideoHeight(int videoHeight) { this.videoHeight = videoHeight; }

    public void setVideoWidth(int videoWidth) { this.videoWidth = videoWidth; }

    public void setWebURL(String webURL) { this.webURL = webURL; }


    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A Parcel stores values without names, so adding or reordering a write here without the
        // same change in createFromParcel makes every later read pick up the wrong value; the
        // flags argument is not used.
        out.writeString(hid);
        out.writeString(createDate);
        out.writeInt(duration);
        out.writeInt(fileSize);
        out.writeString(subFilePaths);
        out.writeInt(playbackTime);
        out.writeInt(isNew);
        out.writeString(playlists);
        out.writeInt(subContentCount);
        out.writeString(thumbnailPath);
        out.writeString(title);
        out.writeInt(videoHeight);
        out.writeInt(videoWidth);
        out.writeString(webURL);
    }

    /**
     * Android finds this public static field by the exact name CREATOR when it rebuilds instances,
     * so the name and the static modifier must stay.
     */
    public static final Parcelable.Creator<ContentEntity> CREATOR = new Parcelable.Creator<ContentEntity>() {

        @Override
        public ContentEntity createFromParcel(Parcel in) {

            // Each read mirrors one write in writeToParcel, type for type; reading an int where a
            // string was written, for example, would misalign every read after it.
            String hid = in.readString();
            String createDate = in.readString();
            int duration = in.readInt();
            int fileSize = in.readInt();
            String subFilePaths = in.readString();
            int playbackTime = in.readInt();
            int isNew = in.readInt();
            String playlists = in.readString();
            int subContentCount = in.readInt();
            String thumbnailPath = in.readString();
            String title = in.readString();
            int videoHeight = in.readInt();
            int videoWidth = in.readInt();
            String webURL = in.readString();

            // Arguments are passed in the constructor's parameter order, which here matches the
            // read order one for one.
            return new ContentEntity(hid, createDate, duration,
                    fileSize, subFilePaths, playbackTime,
                    isNew, playlists, subContentCount,
                    thumbnailPath, title, videoHeight,
                    videoWidth, webURL);
        }
        
        @Override
        public ContentEntity[] newArray(int size) {
        
            // Returns an array of the requested size filled with nulls, which Parcel uses when it
            // unparcels arrays of this type.
            return new ContentEntity[size];
        
        }
    };
}
