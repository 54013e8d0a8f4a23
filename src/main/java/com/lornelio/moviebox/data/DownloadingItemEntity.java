/*
 * Describes one file inside a download task and carries it through a Parcel. It holds identifiers
 * and names, MIME type, file path, thumbnail and source URLs, local save path, hash, remark and
 * labels, plus transfer state: speed, length, progress ratio, index, retry count and error
 * message. The parcel order is set by writeToParcel and by the private constructor's parameter
 * list, not by the field declaration order; mimeType, for example, is declared third but written
 * sixth, after sourceUrl. CREATOR reads all sixteen values into locals and passes them to the
 * private constructor, while callers use the empty constructor and setters.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DownloadingItemEntity implements Parcelable {
    private String itemId;          //ID
    private String itemName;        //标题
    private String mimeType;        //资源类型
    private String itemPath;        //文件路径
    private String thumbnailUrl;    //缩略图路径
    private String sourceUrl;       //下载地址
    private String localPath;       //保存地址
    private String hash;            //HASH值
    private String remark;          //备注
    /**
     * Null until setLabels is called; after a Parcel round trip it is a non-null list.
     */
    private ArrayList<String> labels;     //标签
    private float speed;            //速度
    private long length;            //文件大小
    /**
     * No range is enforced here; whatever value setRatio receives is stored and parceled
     * unchanged.
     */
    private float ratio;            //进度比例
    private int index;              //文件索引
    /**
     * Stored only; nothing in this class increments it or compares it with a limit.
     */
    private int retryCount;         //重试次数
    private String errorMessage;    //错误信息

    /**
     * Every field starts as null or zero.
     */
    public DownloadingItemEntity() {
    }

    /**
     * Only CREATOR calls this. Its parameters follow the parcel order rather than the declaration
     * order, so a new field must be placed consistently here, in writeToParcel and in
     * createFromParcel.
     */
    private DownloadingItemEntity(String itemId,
        String itemName,
        String itemPath,
        String thumbnailUrl,
        String sourceUrl,
        String mimeType,
        String localPath,
        String hash,
        String remark,
        ArrayList<String> labels,
        float speed,
        long length,
        float ratio,
        int index,
        int retryCount,
        String errorMessage) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPath = itemPath;
        this.thumbnailUrl = thumbnailUrl;
        this.sourceUrl = sourceUrl;
        this.mimeType = mimeType;
        this.localPath = localPath;
        this.hash = hash;
        this.remark = remark;
        this.labels = labels;
        this.speed = speed;
        this.length = length;
        this.ratio = ratio;
        this.index = index;
        this.retryCount = retryCount;
        this.errorMessage = errorMessage;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * The accessors for itemName are setName and getName, not setItemName and getItemName.
     */
    public void setName(String name) {
        this.itemName = name;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setItemPath(String itemPath) {
        this.itemPath = itemPath;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getLength() {
        return this.length;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public String getHash() {
        return this.hash;
    }

    public float getSpeed() {
        return this.speed;
    }

    public float getRatio() {
        return this.ratio;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public String getName() {
        return this.itemName;
    }

    public String getItemId() {
        return this.itemId;
    }

    public int getIndex() {
        return this.index;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public ArrayList<String> getLabels() {
        return this.labels;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getItemPath() {
        return this.itemPath;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // This is the wire order; createFromParcel must read the same fields in the same order
        // with matching read methods.
        parcel.writeString(this.itemId);
        parcel.writeString(this.itemName);
        parcel.writeString(this.itemPath);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeString(this.sourceUrl);
        // mimeType is written after sourceUrl, the same position it holds in the private
        // constructor's parameters.
        parcel.writeString(this.mimeType);
        parcel.writeString(this.localPath);
        parcel.writeString(this.hash);
        parcel.writeString(this.remark);
        // A null labels list is written with a count of -1 and is read back as an empty list.
        parcel.writeList(this.labels);
        // Each primitive must be read with its own type: speed with readFloat, length with
        // readLong, index with readInt. Reading length as an int would consume only half of its
        // bytes and shift ratio, index and everything after them.
        parcel.writeFloat(this.speed);
        parcel.writeLong(this.length);
        parcel.writeFloat(this.ratio);
        parcel.writeInt(this.index);
        parcel.writeInt(this.retryCount);
        parcel.writeString(this.errorMessage);
    }

    public static final Parcelable.Creator<DownloadingItemEntity> CREATOR = new Parcelable.Creator<DownloadingItemEntity>() {
        @Override // android.os.Parcelable.Creator
        public DownloadingItemEntity createFromParcel(Parcel parcel) {
            // Locals are read in exactly the order writeToParcel wrote them, before the object is
            // constructed.
            String itemId = parcel.readString();
            String itemName = parcel.readString();
            String itemPath = parcel.readString();
            String thumbnailUrl = parcel.readString();
            String sourceUrl = parcel.readString();
            String mimeType = parcel.readString();
            String localPath = parcel.readString();
            String hash = parcel.readString();
            String remark = parcel.readString();
            ArrayList labels = new ArrayList();
            // Labels are strings, which carry a built-in type tag, so a null class loader is
            // enough here.
            parcel.readList(labels, null);
            float speed = parcel.readFloat();
            long length = parcel.readLong();
            float ratio = parcel.readFloat();
            int index = parcel.readInt();
            int retryCount = parcel.readInt();
            String errorMessage = parcel.readString();

            // Argument positions must match the private constructor's parameters; two adjacent
            // String arguments in the wrong order would compile and silently swap values.
            return new DownloadingItemEntity(itemId,
                itemName,
                itemPath,
                thumbnailUrl,
                sourceUrl,
                mimeType,
                localPath,
                hash,
                remark,
                labels,
                speed,
                length,
                ratio,
                index,
                retryCount,
                errorMessage);
        }

        @Override // android.os.Parcelable.Creator
        public DownloadingItemEntity[] newArray(int size) {
            return new DownloadingItemEntity[size];
        }
    };
}
