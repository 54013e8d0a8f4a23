/*
 * Holds the parameters for a slot-based ad request: size, ad count, sub-slot name and retry limit
 * on top of the shared base settings. Values pass from the nested Builder to the private
 * constructor unchanged. The only range rule of its own is applied on read in getCount, so the
 * stored count can lie outside the range the getter reports.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import java.util.Map;

public class SlotAdParams extends AdParamsBase {

    private int width;
    private int height;
    private int count;
    private String slotName;
    private int maxRetry;

    /**
     * Returned as set, defaulting to 2, with no bounds applied.
     */
    public int getMaxRetry() {
        return maxRetry;
    }

    /**
     * 广告宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 子广告位名称
     */
    public String getSlotName() {
        return slotName;
    }
    /**
     * 广告高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * Clamps on every read instead of at build time: a stored 5 returns 3, 0 or -2 returns 1, and
     * 2 returns 2.
     */
    public int getCount() { //取值限制在[1, 3]
        if(count > 3) {
            return 3;
        } else if(count <= 0) {
            return 1;
        }
        return count;
    }

    private SlotAdParams(Builder builder) {
        super(builder);
        this.width = builder.width;
        this.height = builder.height;
        this.count = builder.count;
        this.slotName = builder.slotName;
        this.maxRetry = builder.maxRetry;
    }

    public static class Builder extends BaseBuilder {
        /**
         * Defaults are 640 by 320, a count of 1, a retry limit of 2 and an empty slot name.
         */
        private int width = 640;
        private int height = 320;
        private int count = 1;
        private int maxRetry = 2;
        private String slotName = "";

        public Builder() {
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setMaxRetry(int maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        /**
         * Stores the status as an Integer in extras under "key_mute_status", overwritten by any
         * later write to that key.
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

        public Builder setForceRefresh(boolean isForce) {
            this.forceRefresh = isForce;
            return this;
        }

        /**
         * Any int is accepted here; the [1, 3] limit is applied later by getCount.
         */
        public Builder setCount(int count){
            this.count = count;
            return this;
        }

        public Builder setUserId(final String userId) {
            this.userId = userId;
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
         * 子广告位名称
         */
        public Builder setSlotName(String slotName) {
            this.slotName = slotName;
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
            // Stored raw; 1.7 becomes 1.0 once build() runs the base constructor.
            this.volume = volume;
            return this;
        }

        /**
         * 添加附加信息
         */
        public Builder putExtra(String key, Object value) {
            if (this.extras != null) {
                this.extras.put(key, value);
            }
            return this;
        }

        /**
         * Accepts null; a non-null map is shared by reference with the built object.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public SlotAdParams build() {
            return new SlotAdParams(this);
        }
    }

}
