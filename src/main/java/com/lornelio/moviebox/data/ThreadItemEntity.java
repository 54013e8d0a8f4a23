/*
 * Holds one record with an id, a title, reply and view counts, five long time values, author name,
 * avatar, level, summary and a list of HTTP Header replies, and carries it through a Parcel. The
 * public constructor sets every string to empty and every number to zero, so getters on a new
 * object never return null, while the replies initializer supplies an empty list. writeToParcel
 * flattens all fourteen fields in order. CREATOR reads them back in the same order and passes them
 * to the private constructor, which can store nulls that arrived through the Parcel.
 */
package com.lornelio.moviebox.data;

import cz.msebera.android.httpclient.Header;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ThreadItemEntity implements Parcelable {
    private String threadId;
    private String threadTitle;
    /**
     * Stored separately from replies; nothing here keeps it equal to replies.size().
     */
    private int replyCount;
    private int viewCount;
    /**
     * The five time values are only stored and parceled; this class neither compares them nor
     * fixes their unit.
     */
    private long createTime;
    private long updateTime;
    private long lastActive;
    private long lastReplyTime;
    private long expireTime;
    private String author;
    private String authorAvatar;
    private int level;
    private String summary;
    /**
     * Field initializers run before each constructor body, so every instance starts with an empty
     * list until setReplies or the private constructor replaces it.
     */
    private ArrayList<Header> replies = new ArrayList<>();

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setThreadTitle(String threadTitle) {
        this.threadTitle = threadTitle;
    }

    public void setLastReplyTime(long lastReplyTime) {
        this.lastReplyTime = lastReplyTime;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getAuthorAvatar() {
        return this.authorAvatar;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    public ArrayList<Header> getReplies() {
        return this.replies;
    }

    public long getLastActive() {
        return this.lastActive;
    }

    public int getReplyCount() {
        return this.replyCount;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public int getViewCount() {
        return this.viewCount;
    }

    public String getThreadTitle() {
        return this.threadTitle;
    }

    public int getLevel() {
        return this.level;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public long getLastReplyTime() {
        return this.lastReplyTime;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setReplies(ArrayList<Header> replies) {
        this.replies = replies;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order and value types here must match the reads in createFromParcel one for
        // one.
        parcel.writeString(this.threadId);
        parcel.writeString(this.threadTitle);
        parcel.writeInt(this.replyCount);
        parcel.writeInt(this.viewCount);
        // Five longs are written back to back. If two of them were swapped on only one side, the
        // types would still match and no error would occur, but createTime would come back holding
        // updateTime's value.
        parcel.writeLong(this.createTime);
        parcel.writeLong(this.updateTime);
        parcel.writeLong(this.lastActive);
        parcel.writeLong(this.lastReplyTime);
        parcel.writeLong(this.expireTime);
        parcel.writeString(this.author);
        parcel.writeString(this.authorAvatar);
        parcel.writeInt(this.level);
        parcel.writeString(this.summary);
        parcel.writeList(this.replies);
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public ThreadItemEntity() {
        // Explicit defaults give a never-filled object empty strings and zeros instead of nulls.
        this.threadId = "";
        this.threadTitle = "";
        this.replyCount = 0;
        this.viewCount = 0;
        this.createTime = 0L;
        this.updateTime = 0L;
        this.lastActive = 0L;
        this.lastReplyTime = 0L;
        this.expireTime = 0L;
        this.author = "";
        this.authorAvatar = "";
        this.level = 0;
        this.summary = "";
    }

    public static final Parcelable.Creator<ThreadItemEntity> CREATOR = new Parcelable.Creator<ThreadItemEntity>() {
        @Override // android.os.Parcelable.Creator
        public ThreadItemEntity createFromParcel(Parcel parcel) {
            // Reads run in exactly the order of writeToParcel before the private constructor is
            // called.
            String threadId = parcel.readString();
            String threadTitle = parcel.readString();
            int replyCount = parcel.readInt();
            int viewCount = parcel.readInt();
            long createTime = parcel.readLong();
            long updateTime = parcel.readLong();
            long lastActive = parcel.readLong();
            long lastReplyTime = parcel.readLong();
            long expireTime = parcel.readLong();
            String author = parcel.readString();
            String authorAvatar = parcel.readString();
            int level = parcel.readInt();
            String summary = parcel.readString();
            ArrayList replies = new ArrayList();
            // readList appends into the fresh list; a list written as null adds no elements and
            // leaves it empty.
            parcel.readList(replies, null);

            return new ThreadItemEntity(threadId,
                threadTitle,
                replyCount,
                viewCount,
                createTime,
                updateTime,
                lastActive,
                lastReplyTime,
                expireTime,
                author,
                authorAvatar,
                level,
                summary,
                replies);
        }

        @Override // android.os.Parcelable.Creator
        public ThreadItemEntity[] newArray(int size) {
            return new ThreadItemEntity[size];
        }
    };

    /**
     * Only CREATOR calls this; the parameter order is the parcel order.
     */
    private ThreadItemEntity(String threadId,
        String threadTitle,
        int replyCount,
        int viewCount,
        long createTime,
        long updateTime,
        long lastActive,
        long lastReplyTime,
        long expireTime,
        String author,
        String authorAvatar,
        int level,
        String summary,
        ArrayList<Header> replies) {
        // This empty list is replaced at the end of the constructor, so replies ends up as the
        // passed argument.
        this.replies = new ArrayList<>();
        this.threadId = threadId;
        this.threadTitle = threadTitle;
        this.replyCount = replyCount;
        this.viewCount = viewCount;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.lastActive = lastActive;
        this.lastReplyTime = lastReplyTime;
        this.expireTime = expireTime;
        this.author = author;
        this.authorAvatar = authorAvatar;
        this.level = level;
        this.summary = summary;
        this.replies = replies;
    }
}
