// Stand-in for Pangle's PAGBannerRequest (see PAGBannerAd.java).
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {
    public PAGBannerRequest(PAGBannerSize size) {
    }
}
