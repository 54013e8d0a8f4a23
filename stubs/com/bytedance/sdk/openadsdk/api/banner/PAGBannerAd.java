// Stand-in for Pangle's PAGBannerAd (see init/PAGMSdk.java): no banner ever fills, so no instance
// exists; loadAd reports "no fill" to the load callback.
package com.bytedance.sdk.openadsdk.api.banner;

import android.view.View;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public abstract class PAGBannerAd {

    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadCallback callback) {
        PAGErrorModel.postNoFill(callback::onError);
    }

    public abstract View getBannerView();

    public abstract void setAdInteractionCallback(PAGBannerAdInteractionCallback callback);

    public abstract void destroy();
}
