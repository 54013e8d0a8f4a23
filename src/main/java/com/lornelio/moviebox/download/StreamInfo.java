/*
 * Describes one stream variant of a video: title, URL, file extension, quality label, mirror URLs
 * and a number. It can be written to and rebuilt from an Android Parcel. writeToParcel writes
 * title, url, extension, quality, the mirror list and dataNo, and the private Parcel constructor
 * reads them back in that same sequence. Adding a field means placing it at the same position in
 * both methods.
 */
package com.lornelio.moviebox.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StreamInfo implements Parcelable {
    public StreamInfo()
    {

    }
    private String title;
    private String url;
    private String extension;
    private String quality;
    private ArrayList<String> mirrorUrls;
    private int dataNo;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExtension() {
        return extension;
    }

    public ArrayList<String> getMirrorUrls() {
        return mirrorUrls;
    }
    public void setMirrorUrls(ArrayList<String> m) {
        mirrorUrls = m;
    }
    public int getDataNo() {
        return dataNo;
    }
    public void setDataNo(int value)
    {
        dataNo = value;
    }
    /**
     * Stores the given mirror list itself rather than a copy, so later changes made by the caller
     * show through.
     */
    public StreamInfo(String title, String url, String extension, String quality, ArrayList<String> mirrorUrls, int dataNo)
    {
        this.title=title;
        this.url=url;
        this.extension=extension;
        this.quality=quality;
        this.mirrorUrls=mirrorUrls;
        this.dataNo=dataNo;
    }
    // Reads the fields in the order writeToParcel writes them.
    private StreamInfo(Parcel parcel) {
        title = parcel.readString();
        url=parcel.readString();
        extension=parcel.readString();
        quality=parcel.readString();

        List<String> list = new ArrayList<>();
        // Mirror URLs are read back as plain strings into the fresh list.
        parcel.readList(list, String.class.getClassLoader());
        // The cast holds because list was created as an ArrayList just above.
        mirrorUrls = (ArrayList<String>) list;
        dataNo=parcel.readInt();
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
        dest.writeString(extension);
        dest.writeString(quality);
        // writeList writes each mirror string through Parcel.writeValue.
        dest.writeList(mirrorUrls);
        dest.writeInt(dataNo);
    }

    /**
     * Android finds this field by name to rebuild instances, including when
     * DownloadVideoCommonInfo reads its stream list.
     */
    public static final Creator<StreamInfo> CREATOR = new Creator<StreamInfo>() {
        @Override
        public StreamInfo createFromParcel(Parcel source) {
            return new StreamInfo(source);
        }

        @Override
        public StreamInfo[] newArray(int size) {
            return new StreamInfo[size];
        }
    };
}
