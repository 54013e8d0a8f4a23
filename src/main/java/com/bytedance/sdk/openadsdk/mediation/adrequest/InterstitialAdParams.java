/*
 * Holds the parameters for an interstitial ad request: a code id, size, reward amount, ad count,
 * close-button flag and deep-link flag added to the shared base settings. Values are set on the
 * nested Builder and copied field by field by the private constructor after the base class has
 * taken the shared ones. The defaults differ from the other parameter types: a size of 1080 by
 * 1920 instead of 640 by 320, and an ad count of 1.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import androidx.annotation.NonNull;

import java.util.Map;

public class InterstitialAdParams extends AdParamsBase {

    private String codeId;
    private int width;
    private int height;
    private int rewardAmount;
    private int adCount;
    private boolean allowClose;
    private boolean showCloseButton;
    private boolean deepLink;

    private InterstitialAdParams(Builder builder) {
        super(builder);
        this.width = builder.width;
        this.height = builder.height;
        this.codeId = builder.codeId;
        // The builder has no setter for allowClose, so this field takes the builder's initial
        // false and isAllowClose returns false for every instance built.
        this.allowClose = builder.allowClose;
        this.rewardAmount = builder.rewardAmount;
        this.adCount = builder.adCount;
        this.showCloseButton = builder.showCloseButton;
        this.deepLink = builder.deepLink;
    }

    public static class Builder extends BaseBuilder {
        private String codeId;
        /**
         * Width and height default to 1080 by 1920; setSize replaces both together with no range
         * check.
         */
        private int width = 1080;
        private int height = 1920;
        private boolean allowClose = false;
        /**
         * rewardAmount starts at 0 and adCount at 1; neither is bounded when set, so 0 or a
         * negative count is stored as given.
         */
        private int rewardAmount = 0;
        private int adCount = 1;
        private boolean showCloseButton;
        private boolean deepLink;

        public Builder() {
        }

        public Builder setDeepLink(boolean click) {
            this.deepLink = click;
            return this;
        }

        /**
         * 方向
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        /**
         * Writes the status as an Integer into extras under "key_mute_status", so it travels with
         * the other extras and is overwritten by a later putExtra with the same key.
         */
        public Builder setMuteStatus(int muteStatus) {
            if (extras != null) {
                extras.put("key_mute_status", muteStatus);
            }
            return this;
        }

        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        /**
         * 是否自动播放
         */
        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setForceRefresh(boolean isForce) {
            this.forceRefresh = isForce;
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

        /**
         * 渠道来源
         */
        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * 是否显示Topbar
         */
        public Builder setShowTopBar(boolean showTopBar) {
            this.showTopBar = showTopBar;
            return this;
        }

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        /**
         * 设置声音
         */
        public Builder setVolume(float volume) {
            // Stored raw; the base constructor clamps it when build() runs, so 3.0 becomes 1.0.
            this.volume = volume;
            return this;
        }

        /**
         * 添加附加信息
         */
        public Builder putExtra(String key, Object value) {
            // A fresh builder's extras map is never null, so the entry is written; a repeated key
            // keeps only the last value.
            if (this.extras != null) {
                this.extras.put(key, value);
            }
            return this;
        }

        /**
         * Kept by reference and shared with the built object, so edits to the passed map after
         * build() are visible through getHeaders.
         */
        public Builder setHeaders(@NonNull Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public InterstitialAdParams build() {
            return new InterstitialAdParams(this);
        }
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    /**
     * 广告宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 广告高度
     */
    public int getHeight() {
        return height;
    }

    public String getCodeId() {
        return codeId;
    }

    public boolean isDeepLink() {
        return deepLink;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }
}
