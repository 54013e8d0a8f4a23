/*
 * Holds a video's title, URL, number, description, its stream variants and any extra HTTP headers,
 * and can be written to and rebuilt from an Android Parcel. writeToParcel writes title, url,
 * dataNo, the stream list, description and the header list, and the private Parcel constructor
 * reads them back in that same sequence. Any new field must go in at the same position in both
 * methods, or every later read gets the wrong value.
 */
package com.lornelio.moviebox.download;

import android.os.Parcel;
import android.os.Parcelable;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class DownloadVideoCommonInfo implements Parcelable {
    private String title, url;
    private ArrayList<StreamInfo> streamInfos;
    private int dataNo;
    private String description;
    private ArrayList<Header> headers;

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<Header> headerList) {
        headers = headerList;
    }

    public ArrayList<StreamInfo> getStreamInfos() {
        return streamInfos;
    }

    public void setStreamInfos(ArrayList<StreamInfo> list) {
        streamInfos = list;
    }

    public String getDescription()
    {
        return description;
    }
    public  void setDescription(String value) {
        description = value;
    }
    public int getDataNo() {
        return dataNo;
    }

    public void setDataNo(int value) {
        dataNo = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public DownloadVideoCommonInfo() {

    }
    // Reads the fields in the order writeToParcel writes them.
    private DownloadVideoCommonInfo(Parcel parcel) {
        title = parcel.readString();
        url = parcel.readString();
        dataNo = parcel.readInt();
        List<StreamInfo> cList = new ArrayList<>();
        // The StreamInfo class loader lets the Parcel rebuild each list element through
        // StreamInfo.CREATOR.
        parcel.readList(cList, StreamInfo.class.getClassLoader());
        // The cast holds because cList was created as an ArrayList just above.
        streamInfos = (ArrayList<StreamInfo>) cList;
        description = parcel.readString();
        List<Header> httpList = new ArrayList<>();
        parcel.readList(httpList, Header.class.getClassLoader());
        headers = (ArrayList<Header>) httpList;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(dataNo);
        // writeList sends each element through Parcel.writeValue, so every StreamInfo is written
        // by its own writeToParcel.
        dest.writeList(streamInfos);
        dest.writeString(description);
        dest.writeList(headers);
    }

    /**
     * Android looks up this static field by name when rebuilding an instance from a Parcel.
     */
    public static final Parcelable.Creator<DownloadVideoCommonInfo> CREATOR = new Parcelable.Creator<DownloadVideoCommonInfo>() {
        @Override
        public DownloadVideoCommonInfo createFromParcel(Parcel source) {
            return new DownloadVideoCommonInfo(source);
        }

        @Override
        public DownloadVideoCommonInfo[] newArray(int size) {
            return new DownloadVideoCommonInfo[size];
        }
    };
}
