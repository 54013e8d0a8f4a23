/*
 * Holds the parameters for a feed ad request: a title, subtitle, priority and level added to the
 * shared base settings. The nested Builder gathers values, and build() hands the builder to the
 * private constructor. There the base class copies and clamps the shared fields before the
 * feed-specific ones are read. AdRequestConfig.buildRequest is one producer, filling title,
 * priority, subtitle and level from its code id, ad type, placement and count.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import androidx.annotation.NonNull;

import java.util.Map;

public class FeedAdParams extends AdParamsBase {

    private String title;
    private String subtitle;
    private int priority;
    private int level = 0;

    private FeedAdParams(Builder builder) {
        super(builder);
        this.title = builder.title;
        this.priority = builder.priority;
        this.subtitle = builder.subtitle;
        this.level = builder.level;
    }

    public static class Builder extends BaseBuilder {
        private String title;
        private int priority;
        /**
         * Subtitle starts as an empty string rather than null, so getSubtitle returns "" when
         * setSubtitle is never called; title stays null and priority and level stay 0 unless set.
         */
        private String subtitle = "";
        private int level = 0;

        public Builder() {
        }

        public Builder setSubtitle (@NonNull String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setTitle (String title) {
            this.title = title;
            return this;
        }

        /**
         * Stores the status as an Integer under "key_mute_status" in the extras map, so a later
         * putExtra with that key, or a second call, overwrites it and the last write wins.
         */
        public Builder setMuteStatus(int muteStatus) {
            if (this.extras != null) {
                extras.put("key_mute_status", muteStatus);
            }
            return this;
        }

        /**
         * 方向
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * 等级
         */
        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        /**
         * 优先级
         */
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * 渠道来源
         */
        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * The map is kept by reference, and the base constructor keeps the same reference, so the
         * built params see later changes made to this map.
         */
        public Builder setHeaders(@NonNull Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * 是否强制刷新
         */
        public Builder setForceRefresh(boolean isForce) {
            this.forceRefresh = isForce;
            return this;
        }

        public Builder setUserId(final String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * 是否自动播放
         */
        public Builder setAutoPlay(final boolean isAuto) {
            this.autoPlay = isAuto;
            return this;
        }

        /**
         * 是否显示Topbar
         */
        public Builder setShowTopBar (final boolean isShow) {
            this.showTopBar = isShow;
            return this;
        }

        /**
         * 设置声音
         */
        public Builder setVolume(float volume) {
            // Not clamped here; the base constructor limits it to [0, 1] at build time, so -0.5
            // becomes 0.0.
            this.volume = volume;
            return this;
        }

        /**
         * 添加附加信息
         */
        public Builder putExtra (String key, Object value) {
            if (this.extras != null) {
                this.extras.put(key,value);
            }
            return this;
        }

        public FeedAdParams build () {
            return new FeedAdParams(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getLevel() {
        return level;
    }
}
