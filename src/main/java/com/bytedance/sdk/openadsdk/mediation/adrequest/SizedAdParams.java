/*
 * Holds the parameters for a request that needs only a size on top of the shared base settings,
 * built through its nested Builder. AdRequestConfig.buildLiteConfig produces one from its width,
 * height and shared flags.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import java.util.Map;

public class SizedAdParams extends AdParamsBase {

    private int width;
    private int height;

    private SizedAdParams(Builder builder) {
        super(builder);
        this.width = builder.width;
        this.height = builder.height;
    }

    public static class Builder extends BaseBuilder {
        /**
         * Defaults to 640 by 320, the same as AdRequestConfig, so a lite config built from a
         * request that never called setSize keeps that size.
         */
        private int width = 640;
        private int height = 320;

        public Builder() {
        }

        /**
         * 是否显示Topbar
         */
        public Builder setShowTopBar (final boolean isShow) {
            this.showTopBar = isShow;
            return this;
        }

        /**
         * 设置宽、高
         */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setForceRefresh(boolean isForce) {
            this.forceRefresh = isForce;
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
         * 设置声音
         */
        public Builder setVolume(float volume) {
            // Stored raw; the base constructor clamps it to [0, 1] when build() runs.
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

        public Builder setUserId(final String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * 方向
         */
        public SizedAdParams.Builder setOrientation (final int adOrientation) {
            this.orientation = adOrientation;
            return this;
        }

        /**
         * Accepts null, and getHeaders then returns null; a non-null map is shared by reference
         * with the built object.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public SizedAdParams build () {
            return new SizedAdParams(this);
        }
    }

    /**
     * 广告宽度
     */
    public int getWidth () {
        return width;
    }

    /**
     * 广告高度
     */
    public int getHeight () {
        return height;
    }
}
