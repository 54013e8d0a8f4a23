/*
 * Holds the request settings shared by the ad parameter types in this package, such as volume,
 * auto-play, user id, orientation, channel, headers and extras. A subclass builder fills
 * BaseBuilder's protected fields, and this constructor copies them while clamping volume. The
 * extras and headers maps are taken by reference, so the built object and its builder share one
 * map. toExtras and toSlotConfig re-pack the stored values into ExtraParams and AdSlotConfig
 * objects.
 */
package com.bytedance.sdk.openadsdk.mediation.adrequest;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.mediation.ad.AdSlotConfig;
import com.bytedance.sdk.openadsdk.mediation.ad.ExtraParams;
import com.bytedance.sdk.openadsdk.mediation.util.HashUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class AdParamsBase {

    private int sourceHash;
    private float volume;
    private boolean autoPlay;
    private boolean forceRefresh;
    private String userId;
    private boolean showTopBar;
    private int orientation;
    private String channel;
    protected Map<String, String> headers;

    protected Map<String, Object> extras;

    protected AdParamsBase(BaseBuilder builder) {
        this.autoPlay = builder.autoPlay;
        // 音量限制在[0, 1]
        if (builder.volume > 1F) {
            // The clamp writes back into the builder, so a builder reused after build also holds
            // the clamped value: 1.5 becomes 1.0 and -0.2 becomes 0.0, while NaN fails both
            // comparisons and is kept as it is.
            builder.volume = 1F;
        } else if (builder.volume < 0F){
            builder.volume = 0F;
        }
        this.volume = builder.volume;
        this.forceRefresh = builder.forceRefresh;
        // The builder's map object itself is kept, not a copy, so putExtra calls made on the same
        // builder after build() show up in this object's extras; the same holds for headers.
        this.extras = builder.extras;
        this.userId = builder.userId;
        this.orientation = builder.orientation;
        this.showTopBar = builder.showTopBar;
        this.channel = builder.channel;
        this.headers = builder.headers;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Replaces the stored value with HashUtil.hash of the given string on each call, so only the
     * last call counts.
     */
    public void setSourceHash(String escapeUrl) {
        sourceHash = HashUtil.hash(escapeUrl);
    }

    public float getVolume() {
        return volume;
    }

    public String getUserId() {
        return userId;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    @Nullable
    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /**
     * Builds a fresh ExtraParams and copies every extra entry into its params map; a null or empty
     * extras map yields one with no entries.
     */
    public ExtraParams toExtras() {
        ExtraParams ret = new ExtraParams();
        if (getExtras() != null && getExtras().size() > 0) {
            ret.getParams().putAll(getExtras());
        }
        return ret;
    }

    public boolean isShowTopBar() {
        return showTopBar;
    }

    @Nullable
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Only autoPlay, the already clamped volume and forceRefresh are carried into the slot config;
     * user id, orientation, channel, headers and extras are not passed.
     */
    public AdSlotConfig toSlotConfig(boolean isBannerFull) {
        AdSlotConfig.Builder builder = new AdSlotConfig.Builder();
        builder.setAutoPlay(isAutoPlay());
        builder.setVolume(getVolume());
        builder.setForceRefresh(isForceRefresh());

        return builder.build();
    }

    /**
     * 广告请求配置基类
     */
    public abstract static class BaseBuilder {
        /**
         * Starts as an empty HashMap, so a fresh builder, and the object built from it, has a
         * non-null extras map.
         */
        protected Map<String, Object> extras = new HashMap<>();
        protected boolean forceRefresh;
        protected boolean autoPlay;
        /**
         * Defaults to 0F and is clamped into [0, 1] only when the base constructor runs.
         */
        protected float volume;
        protected String userId;
        protected int orientation = 0;
        protected boolean showTopBar;
        protected String channel;
        //请求头
        protected Map<String, String> headers;
    }

}
