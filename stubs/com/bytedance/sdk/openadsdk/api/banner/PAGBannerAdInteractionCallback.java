// Stand-in for Pangle's PAGBannerAdInteractionCallback (see PAGBannerAd.java).
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public interface PAGBannerAdInteractionCallback {
    void onAdShowed();

    void onAdShowFailed(PAGErrorModel error);

    void onAdClicked();

    void onAdDismissed();
}
