/*
 * Holds the parameters for a video ad request: size, maximum count, a skippable flag and a scene
 * string added to the shared base settings. The nested Builder collects values, and build() passes
 * it to the private constructor, which lets the base class take and clamp the shared fields first.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import java.util.Map;

public class VideoAdParams extends AdParamsBase {

    private int width;
    private int height;
    private int maxCount;
    private boolean skippable;
    private String scene;

    private VideoAdParams(Builder builder) {
        super(builder);
        this.width = builder.width;
        this.height = builder.height;
        this.maxCount = builder.maxCount;
        this.skippable = builder.skippable;
        this.scene = builder.scene;
    }

    public static class Builder extends BaseBuilder {

        /**
         * Defaults are a 640 by 320 size, not skippable and an empty scene string.
         */
        private int width = 640;
        private int height = 320;
        /**
         * maxCount starts at 3 and is stored as given; unlike SlotAdParams.getCount, getMaxCount
         * applies no clamp, so 0 or 10 is returned unchanged.
         */
        private int maxCount = 3;
        private boolean skippable = false;
        private String scene = "";

        public Builder() {
        }

        public Builder setScene(String scene) {
            this.scene = scene;
            return this;
        }

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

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

        public Builder setUserId(final String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Stores the status as an Integer in extras under "key_mute_status", where a later
         * putExtra with that key overwrites it.
         */
        public Builder setMuteStatus(int muteStatus) {
            if (this.extras != null) {
                extras.put("key_mute_status", muteStatus);
            }
            return this;
        }


        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setSkippable(boolean skippable) {
            this.skippable = skippable;
            return this;
        }

        /**
         * Stored raw; 1.7 becomes 1.0 and -1 becomes 0.0 once build() runs the base constructor.
         */
        public Builder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        /**
         * 添加附加信息
         */
        public Builder putExtra(String key, Object value) {
            // A fresh builder's extras map is never null, so the entry is written; a repeated key
            // keeps the last value.
            if (this.extras != null) {
                this.extras.put(key, value);
            }
            return this;
        }

        /**
         * Accepts null, and getHeaders then returns null; otherwise the map is shared by reference
         * with the built object.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public VideoAdParams build() {
            return new VideoAdParams(this);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isSkippable() {
        return skippable;
    }
}
