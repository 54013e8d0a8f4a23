/*
 * Holds the display fields of one content entry and carries them between Android components as a
 * Parcel. The fields are titles, rating and score, image URLs, genre ids and tags, release date,
 * duration, episode and view counts, author and a list position. Callers build it with the
 * no-argument constructor and fill it through setters. writeToParcel flattens all sixteen fields
 * in one fixed order, and the private Parcel constructor, reached only through CREATOR, reads them
 * back in that same order. String fields start as empty strings rather than null, while the two
 * lists start as null.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContentItemData implements Parcelable {
    /**
     * These empty-string defaults last only until a setter or the Parcel constructor runs, and
     * both can store null.
     */
    private String title = "";
    private String subtitle = "";
    private float rating;
    private float score;
    private String summary = "";
    private String coverUrl = "";
    /**
     * genreIds and tags have no initializer, so their getters return null on a newly constructed
     * object; after a Parcel round trip both are non-null lists.
     */
    private ArrayList<Integer> genreIds;
    private ArrayList<String> tags;
    private String posterUrl = "";
    private String releaseDate = "";
    private float duration;
    private int episodeCount;
    private int viewCount;
    private String author = "";
    private String backdropUrl = ""; // 背景图
    private int position;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setBackdropUrl(String backdropUrl) {
        this.backdropUrl = backdropUrl;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setGenreIds(ArrayList<Integer> genreIds) {
        this.genreIds = genreIds;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public float getRating() {
        return this.rating;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public String getPosterUrl() {
        return this.posterUrl;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened contents hold no file descriptors.
        return 0;
    }

    public float getScore() {
        return this.score;
    }

    public String getTitle() {
        return this.title;
    }

    public int getEpisodeCount() {
        return this.episodeCount;
    }

    public int getViewCount() {
        return this.viewCount;
    }

    public int getPosition() {
        return this.position;
    }

    public String getBackdropUrl() {
        return this.backdropUrl;
    }

    public float getDuration() {
        return this.duration;
    }

    /**
     * Returns the stored list itself, so a caller that edits it changes this object.
     */
    public ArrayList<Integer> getGenreIds() {
        return this.genreIds;
    }

    public ArrayList<String> getTags() {
        return this.tags;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getReleaseDate() {
        return this.releaseDate;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // This sequence is the wire format: the Parcel constructor must read each field at the
        // same position and with the same type. A new field has to be added at the matching spot
        // in both methods, or every value after it shifts.
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
        parcel.writeFloat(this.rating);
        parcel.writeFloat(this.score);
        parcel.writeString(this.summary);
        parcel.writeString(this.coverUrl);
        // writeList writes a count and then each element with a type tag; a null list is written
        // as a count of -1.
        parcel.writeList(this.genreIds);
        parcel.writeList(this.tags);
        parcel.writeString(this.posterUrl);
        parcel.writeString(this.releaseDate);
        parcel.writeFloat(this.duration);
        parcel.writeInt(this.episodeCount);
        parcel.writeInt(this.viewCount);
        parcel.writeString(this.author);
        parcel.writeString(this.backdropUrl);
        parcel.writeInt(this.position);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public ContentItemData() {
    }

    /**
     * Android locates this field by the exact name CREATOR, so it must stay public, static and
     * final. newArray only allocates an empty array of the requested size for typed-array reads.
     */
    public static final Parcelable.Creator<ContentItemData> CREATOR = new Parcelable.Creator<ContentItemData>() {
        @Override // android.os.Parcelable.Creator
        public ContentItemData createFromParcel(Parcel parcel) {
            return new ContentItemData(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ContentItemData[] newArray(int size) {
            return new ContentItemData[size];
        }
    };

    /**
     * Reads run in exactly the order writeToParcel wrote. For example, if rating and score were
     * swapped here, a rating of 4.5 and score of 8.0 would come back as 8.0 and 4.5 with no error.
     */
    private ContentItemData(Parcel parcel) {
        this.title = parcel.readString();
        this.subtitle = parcel.readString();
        this.rating = parcel.readFloat();
        this.score = parcel.readFloat();
        this.summary = parcel.readString();
        this.coverUrl = parcel.readString();
        // readList appends into the list it is given, so a fresh list is created first. A list
        // written as null has a count of -1, adds no elements, and comes back empty.
        this.genreIds = new ArrayList();
        parcel.readList(this.genreIds, Integer.class.getClassLoader());
        this.tags = new ArrayList();
        parcel.readList(this.tags, String.class.getClassLoader());
        this.posterUrl = parcel.readString();
        this.releaseDate = parcel.readString();
        this.duration = parcel.readFloat();
        this.episodeCount = parcel.readInt();
        this.viewCount = parcel.readInt();
        this.author = parcel.readString();
        this.backdropUrl = parcel.readString();
        this.position = parcel.readInt();
    }
}
