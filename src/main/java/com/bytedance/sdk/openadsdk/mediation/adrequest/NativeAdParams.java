/*
 * Holds the parameters for a native ad request, adding an app id, app name, sort order and quality
 * to the shared base settings. The nested Builder collects values, and build() passes it to the
 * private constructor, where the base class takes the shared fields first. Unlike the feed and
 * interstitial types, it has no size, code id or count.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import androidx.annotation.NonNull;

import java.util.Map;

public class NativeAdParams extends AdParamsBase {

    private String appId;
    private int sortOrder;
    private String appName;
    private int quality;

    private NativeAdParams(Builder builder) {
        super(builder);
        this.appId = builder.appId;
        this.sortOrder = builder.sortOrder;
        this.appName = builder.appName;
        this.quality = builder.quality;
    }

    public static class Builder extends BaseBuilder {

        /**
         * appId and appName default to empty strings, so their getters return "" rather than null
         * when never set; setAppName still accepts and stores null.
         */
        private String appId = "";
        /**
         * sortOrder and quality both start at 0 and are stored without range checks.
         */
        private int sortOrder = 0;
        private String appName = "";
        private int quality;

        public Builder() {
        }

        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * Puts the status as an Integer under "key_mute_status" in extras, where a later putExtra
         * with that key replaces it.
         */
        public Builder setMuteStatus(int muteStatus) {
            if (this.extras != null) {
                extras.put("key_mute_status", muteStatus);
            }
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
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
         * The map is shared by reference with the built object, so later edits to it show through
         * getHeaders.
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
        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * 是否显示Topbar
         */
        public Builder setShowTopBar(boolean showTopBar) {
            this.showTopBar = showTopBar;
            return this;
        }

        /**
         * 设置声音
         */
        public Builder setVolume(float volume) {
            // Clamped to [0, 1] only at build time, so 1.2 is read back as 1.0.
            this.volume = volume;
            return this;
        }

        /**
         * 添加附加信息
         */
        public Builder putExtra(String key, Object value) {
            // A repeated key keeps the last value, and the map is the one the built object will
            // hold.
            if (this.extras != null) {
                this.extras.put(key, value);
            }
            return this;
        }

        public NativeAdParams build() {
            return new NativeAdParams(this);
        }
    }

    public String getAppId() {
        return appId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getAppName() {
        return appName;
    }

    public int getQuality() {
        return quality;
    }
}
