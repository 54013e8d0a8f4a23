/*
 * Holds one playlist-style record and carries it through a Parcel. The record is a title,
 * position, total count, cover URL, description, sort type, lists of video and tag ids, visibility
 * and play count. It can be built empty and filled with setters, or in one step with the
 * ten-argument constructor, which CREATOR also uses after reading values in writeToParcel's order.
 * No field has an initializer, so strings and lists start as null. totalCount is stored
 * independently of the size of videoIds.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaylistData implements Parcelable {
    private String title;
    private int position;
    private int totalCount;         // 总视频数
    private String coverUrl;        // 封面URL
    private String description;     // 描述
    private int sortType;           // 排序方式
    /**
     * Null until set; a Parcel round trip turns a null list into an empty one.
     */
    private ArrayList<String> videoIds; // 视频列表
    private ArrayList<String> tagIds;   // 标签列表
    private int visibility;         // 可见性
    /**
     * Stored and parceled as given; nothing here increments it.
     */
    private int playCount;          // 播放次数

    public PlaylistData() {
    }

    public int getSortType() {
        return this.sortType;
    }

    public ArrayList<String> getVideoIds() {
        return this.videoIds;
    }

    public ArrayList<String> getTagIds() {
        return this.tagIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public int getPosition() {
        return this.position;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public void setVideoIds(ArrayList<String> videoIds) {
        this.videoIds = videoIds;
    }

    public void setTagIds(ArrayList<String> tagIds) {
        this.tagIds = tagIds;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire format that createFromParcel reads back in sequence, including
        // description, which is written even though this class offers only a setter for it.
        parcel.writeString(this.title);
        parcel.writeInt(this.position);
        parcel.writeInt(this.totalCount);
        parcel.writeString(this.coverUrl);
        parcel.writeString(this.description);
        parcel.writeInt(this.sortType);
        // A null list is written with a count of -1, so it is read back as an empty list.
        parcel.writeList(this.videoIds);
        parcel.writeList(this.tagIds);
        parcel.writeInt(this.visibility);
        parcel.writeInt(this.playCount);
    }

    /**
     * Stores both lists by reference; the argument order is also the parcel order, which keeps
     * CREATOR's call straightforward to check.
     */
    public PlaylistData(String title,
        int position,
        int totalCount,
        String coverUrl,
        String description,
        int sortType,
        ArrayList<String> videoIds,
        ArrayList<String> tagIds,
        int visibility,
        int playCount) {
        this.title = title;
        this.position = position;
        this.totalCount = totalCount;
        this.coverUrl = coverUrl;
        this.description = description;
        this.sortType = sortType;
        this.videoIds = videoIds;
        this.tagIds = tagIds;
        this.visibility = visibility;
        this.playCount = playCount;
    }

    public static final Parcelable.Creator<PlaylistData> CREATOR = new Parcelable.Creator<PlaylistData>() {
        @Override // android.os.Parcelable.Creator
        public PlaylistData createFromParcel(Parcel parcel) {
            // Reads follow writeToParcel exactly: string, int, int, string, string, int, list,
            // list, int, int.
            String title = parcel.readString();
            int position = parcel.readInt();
            int totalCount = parcel.readInt();
            String coverUrl = parcel.readString();
            String description = parcel.readString();
            int sortType = parcel.readInt();
            ArrayList videoIds = new ArrayList();
            // The ids are strings, which carry a built-in type tag, so a null class loader is
            // enough.
            parcel.readList(videoIds, null);
            ArrayList tagIds = new ArrayList();
            parcel.readList(tagIds, null);
            int visibility = parcel.readInt();
            int playCount = parcel.readInt();
            return new PlaylistData(title,
                position,
                totalCount,
                coverUrl,
                description,
                sortType,
                videoIds,
                tagIds,
                visibility,
                playCount);
        }

        @Override // android.os.Parcelable.Creator
        public PlaylistData[] newArray(int size) {
            return new PlaylistData[size];
        }
    };
}
