/*
 * Carries one extracted video's title, referer, duration, subtitle and stream URL lists, user
 * agent, thumbnail, quality and HTTP headers, and moves it between components through a Parcel. A
 * Parcel holds no field names, so writeToParcel and CREATOR must handle the nine fields in the
 * same order. Getters and setters hand out and replace the stored objects directly.
 */
package com.lornelio.moviebox.videourlextractor.common;

import cz.msebera.android.httpclient.Header;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ClaVideoInfo implements Parcelable {
    private String title;
    private String referer;
    private long duration;
    private ArrayList<String> subtitleUrls;
    private ArrayList<String> urls;
    private String userAgent;
    private String thumbnail;
    private int quality;
    private ArrayList<Header> headers;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
     * both together, or every later value is read from the wrong position.
     */
    public static final Parcelable.Creator<ClaVideoInfo> CREATOR = new Parcelable.Creator<ClaVideoInfo>() {

        public ClaVideoInfo createFromParcel(Parcel parcel) {
            String title = parcel.readString();
            String referer = parcel.readString();
            long duration = parcel.readLong();
            // Each list is created here before reading, so a restored object always has non-null
            // lists.
            ArrayList<String> subtitleUrls = new ArrayList<>();
            parcel.readList(subtitleUrls, String.class.getClassLoader());
            ArrayList<String> urls = new ArrayList<>();
            parcel.readList(urls, String.class.getClassLoader());
            String userAgent = parcel.readString();
            String thumbnail = parcel.readString();
            int quality = parcel.readInt();
            ArrayList<Header> headers = new ArrayList<>();
            // The Header class loader lets the header elements be rebuilt; writing works only for
            // header objects that Parcel.writeValue can handle, otherwise it throws.
            parcel.readList(headers, Header.class.getClassLoader());
            return new ClaVideoInfo(title, referer, duration, subtitleUrls, urls, userAgent, thumbnail, quality, headers);
        }

        public ClaVideoInfo[] newArray(int size) {
            return new ClaVideoInfo[size];
        }
    };


   /**
    * Leaves every field null or zero; the extractors use this and then set only the URL list and
    * title.
    */
   public ClaVideoInfo() {
    }

    public String getReferer() {
        return this.referer;
    }

    public ArrayList<Header> getHeaders() {
        return this.headers;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public int getQuality() {
        return this.quality;
    }

    public ArrayList<String> getSubtitleUrls() {
        return this.subtitleUrls;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<String> getUrls() {
        return this.urls;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSubtitleUrls(ArrayList<String> subtitleUrls) {
        this.subtitleUrls = subtitleUrls;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.referer);
        parcel.writeLong(this.duration);
        parcel.writeList(this.subtitleUrls);
        parcel.writeList(this.urls);
        parcel.writeString(this.userAgent);
        parcel.writeString(this.thumbnail);
        parcel.writeInt(this.quality);
        parcel.writeList(this.headers);
    }

    /**
     * Keeps the given lists by reference without copying them.
     */
    public ClaVideoInfo(String title, String referer, long duration, ArrayList<String> subtitleUrls, ArrayList<String> urls, String userAgent, String thumbnail, int quality, ArrayList<Header> headers) {
        this.title = title;
        this.referer = referer;
        this.duration = duration;
        this.subtitleUrls = subtitleUrls;
        this.urls = urls;
        this.userAgent = userAgent;
        this.thumbnail = thumbnail;
        this.quality = quality;
        this.headers = headers;
    }

}
