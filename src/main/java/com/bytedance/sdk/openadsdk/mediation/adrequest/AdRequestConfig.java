/*
 * Describes one ad request with a code id, placement, ad type, size and count on top of the shared
 * base settings, built through its own Builder. Its two converters re-pack the values into other
 * parameter types: buildRequest makes a FeedAdParams and buildLiteConfig a SizedAdParams, each
 * through that type's builder. Each converter copies the extras into the new object's own map.
 * Fields not named in a converter's builder chain, such as channel, are left at that builder's
 * defaults.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import androidx.annotation.NonNull;

import java.util.Map;

public class AdRequestConfig extends AdParamsBase {

    private String codeId;
    private String placement;
    private int adType;
    private int width;
    private int height;
    private int count;

    private AdRequestConfig(Builder builder) {
        super(builder);
        this.width = builder.width;
        this.height = builder.height;
        this.codeId = builder.codeId;
        this.adType = builder.adType;
        this.placement = builder.placement;
        this.count = builder.count;
    }

    public static class Builder extends BaseBuilder {
        private String codeId;
        private String placement;
        private int adType;
        /**
         * Width and height default to 640 by 320 until setSize is called; both values are stored
         * as given, with no range check.
         */
        private int width = 640;
        private int height = 320;
        private int count;

        public Builder() {
        }

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setPlacement(@NonNull String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        /**
         * Stored without bounds; buildRequest passes it on unchanged as the feed level.
         */
        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        /**
         * 方向
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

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

        /**
         * 是否显示Topbar
         */
        public Builder setShowTopBar(boolean showTopBar) {
            this.showTopBar = showTopBar;
            return this;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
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
         * 设置声音
         */
        public Builder setVolume(float volume) {
            // Stored raw here; clamping to [0, 1] happens only when build() runs the base
            // constructor, so 2.5 ends up as 1.0.
            this.volume = volume;
            return this;
        }

        /**
         * 添加附加信息
         */
        public Builder putExtra(String key, Object value) {
            // A fresh builder's extras map is never null, so this write goes through; a repeated
            // key replaces the earlier value.
            if (this.extras != null) {
                this.extras.put(key, value);
            }
            return this;
        }

        public AdRequestConfig build() {
            return new AdRequestConfig(this);
        }
    }

    /**
     * Maps the request onto feed parameters: codeId becomes the title, adType the priority,
     * placement the subtitle and count the level. The shared flags, user id, orientation and
     * headers carry over as they are, and volume, already clamped, passes the clamp again
     * unchanged.
     */
    public FeedAdParams buildRequest() {
        FeedAdParams ret = new FeedAdParams.Builder()
                .setTitle(codeId)
                .setPriority(adType)
                .setAutoPlay(isAutoPlay())
                .setVolume(getVolume())
                .setForceRefresh(isForceRefresh())
                .setUserId(getUserId())
                .setOrientation(getOrientation())
                .setShowTopBar(isShowTopBar())
                .setSubtitle(getPlacement())
                .setLevel(getCount())
                .setHeaders(getHeaders())
                .build();
        // The new FeedAdParams holds the fresh map from its own builder, so putAll copies the
        // entries instead of sharing this object's map, and later changes to one map do not reach
        // the other.
        if (ret.getExtras() != null && getExtras() != null) {
            ret.getExtras().putAll(getExtras());
        }
        return ret;
    }

    /**
     * Keeps only the size and the shared flags; code id, placement, ad type, count, channel and
     * headers are not passed to the SizedAdParams.
     */
    public SizedAdParams buildLiteConfig() {
        SizedAdParams ret = new SizedAdParams.Builder()
                .setSize(getWidth(), getHeight())
                .setAutoPlay(isAutoPlay())
                .setVolume(getVolume())
                .setForceRefresh(isForceRefresh())
                .setUserId(getUserId())
                .setOrientation(getOrientation())
                .setShowTopBar(isShowTopBar())
                .build();
        // As in buildRequest, the target map is the new builder's own, so the extras are copied
        // rather than shared.
        if (ret.getExtras() != null && getExtras() != null) {
            ret.getExtras().putAll(getExtras());
        }
        return ret;
    }

    public int getWidth() { return width; }

    public int getCount() { return count; }

    public int getAdType() {
        return adType;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getHeight() {
        return height;
    }

    public String getPlacement() { return placement; }
}
