/*
 * Extends the shared ad configuration with a banner size. Every other argument, including
 * brightness, goes straight to the superclass constructor, and the size is kept for the adapter to
 * read back through getPagBannerSize.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdConfiguration;

public class PAGMBannerAdConfiguration extends PAGMAdConfiguration {

    /**
     * The requested size, stored as passed; a null here reaches callers unchanged.
     */
    private final PAGMBannerSize bannerSize;

    public PAGMBannerAdConfiguration(Context context, Activity activity, String placementID,
                                     Bundle ServerParameters, Bundle LocalExtras, int adType,
                                     int childDirected, int doNotSell, int gdpr, PAGMBannerSize bannerSize,
                                     int brightness) {
        super(context, activity, placementID, ServerParameters, LocalExtras, adType, childDirected, doNotSell, gdpr,
                brightness);
        this.bannerSize = bannerSize;
    }

    public PAGMBannerSize getPagBannerSize() {
        return bannerSize;
    }

}
