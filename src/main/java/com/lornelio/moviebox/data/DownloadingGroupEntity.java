/*
 * Describes one download task made of several attachments, and carries it through a Parcel. It
 * holds the task id, name, total size, save path, URL, label, status, progress, folder, tag names,
 * an item count, a list of DownloadingItemEntity attachments and a list of HTTP Header extras. An
 * instance is built either empty and filled with setters, or through the thirteen-argument
 * constructor, which CREATOR calls after reading values in writeToParcel's order. The nested items
 * go through writeList, so each attachment is flattened by its own writeToParcel and rebuilt by
 * its own CREATOR.
 */
package com.lornelio.moviebox.data;

import cz.msebera.android.httpclient.Header;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DownloadingGroupEntity implements Parcelable {
    private String groupId;     //任务ID
    private String groupName;   //任务标题
    private long totalSize;     //任务大小
    private String savePath;    //保存路径
    private String url;         //下载地址
    private String label;       //标签
    private int status;         //任务状态
    private float progress;     //进度
    private String folder;
    /**
     * No initializer, so getTagNames returns null until setTagNames or the full constructor
     * supplies a list.
     */
    private ArrayList<String> tagNames;
    /**
     * Stored as given; nothing here ties it to items.size(), so a caller that adds attachments
     * must update it separately.
     */
    private int itemCount;      //下载附件个数
    /**
     * Starts as an empty list, but setItems and the full constructor replace it with whatever
     * reference they receive, including null.
     */
    private ArrayList<DownloadingItemEntity> items = new ArrayList<>(); //下载附件
    private ArrayList<Header> extras;  //其他内容

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public ArrayList<String> getTagNames() {
        return this.tagNames;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public ArrayList<DownloadingItemEntity> getItems() {
        // Returns the live list, so attachments a caller adds to it are included when this entity
        // is later parceled.
        return this.items;
    }

    public float getProgress() {
        return this.progress;
    }

    public int getStatus() {
        return this.status;
    }

    public ArrayList<Header> getExtras() {
        return this.extras;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public String getFolder() {
        return this.folder;
    }

    public String getUrl() {
        return this.url;
    }

    public String getLabel() {
        return this.label;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setTagNames(ArrayList<String> tagNames) {
        this.tagNames = tagNames;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setItems(ArrayList<DownloadingItemEntity> items) {
        this.items = items;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order and value types here must match the reads in CREATOR one for one; a long
        // read as an int would misalign every later field.
        parcel.writeString(this.groupId);
        parcel.writeString(this.groupName);
        parcel.writeLong(this.totalSize);
        parcel.writeString(this.savePath);
        parcel.writeString(this.url);
        parcel.writeString(this.label);
        parcel.writeInt(this.status);
        parcel.writeFloat(this.progress);
        parcel.writeString(this.folder);
        // A null tagNames is written as a count of -1 and is read back as an empty list, not null.
        parcel.writeList(this.tagNames);
        parcel.writeInt(this.itemCount);
        // Each DownloadingItemEntity is written with its class name followed by its own fields, so
        // the reader needs a class loader that can find that class.
        parcel.writeList(this.items);
        parcel.writeList(this.extras);
    }

    public void setExtras(ArrayList<Header> extras) {
        this.extras = extras;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public DownloadingGroupEntity() {
        // Only extras is set here; tagNames stays null and items keeps its empty-list initializer.
        this.extras = new ArrayList<>();
    }

    public static final Parcelable.Creator<DownloadingGroupEntity> CREATOR = new Parcelable.Creator<DownloadingGroupEntity>() {
        @Override // android.os.Parcelable.Creator
        public DownloadingGroupEntity createFromParcel(Parcel parcel) {
            // Each value is read into a local strictly in the write order before any object
            // exists, then all are handed to the full constructor at once.
            String groupId = parcel.readString();
            String groupName = parcel.readString();
            long totalSize = parcel.readLong();
            String savePath = parcel.readString();
            String url = parcel.readString();
            String label = parcel.readString();
            int status = parcel.readInt();
            float progress = parcel.readFloat();
            String folder = parcel.readString();
            ArrayList tagNames = new ArrayList();
            // Strings carry a built-in type tag, so a null class loader is enough to read them
            // back.
            parcel.readList(tagNames, null);
            int itemCount = parcel.readInt();
            ArrayList items = new ArrayList();
            // This loader lets the Parcel resolve the DownloadingItemEntity class name written for
            // each element and use its CREATOR.
            parcel.readList(items, DownloadingItemEntity.class.getClassLoader());
            ArrayList extras = new ArrayList();
            parcel.readList(extras, null);

            // Argument order matches both the constructor's parameter list and the order of the
            // reads above.
            return new DownloadingGroupEntity(groupId,
                groupName,
                totalSize,
                savePath,
                url,
                label,
                status,
                progress,
                folder,
                tagNames,
                itemCount,
                items,
                extras);
        }

        @Override // android.os.Parcelable.Creator
        public DownloadingGroupEntity[] newArray(int size) {
            return new DownloadingGroupEntity[size];
        }
    };

    /**
     * Stores every argument by reference, including the three lists, so later changes to those
     * lists by the caller appear in this entity.
     */
    public DownloadingGroupEntity(String groupId, 
        String groupName,
        long totalSize,
        String savePath,
        String url,
        String label,
        int status,
        float progress,
        String folder,
        ArrayList<String> tagNames,
        int itemCount,
        ArrayList<DownloadingItemEntity> items,
        ArrayList<Header> extras) {
        // This empty list is replaced at the end of the constructor, so extras ends up as exactly
        // the passed argument, which may be null.
        this.extras = new ArrayList<>();
        this.groupId = groupId;
        this.groupName = groupName;
        this.totalSize = totalSize;
        this.savePath = savePath;
        this.url = url;
        this.status = status;
        this.label = label;
        this.progress = progress;
        this.folder = folder;
        this.tagNames = tagNames;
        this.itemCount = itemCount;
        this.items = items;
        this.extras = extras;
    }
}
