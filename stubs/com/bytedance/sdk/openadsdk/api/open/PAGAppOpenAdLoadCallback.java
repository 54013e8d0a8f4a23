// Stand-in for Pangle's PAGAppOpenAdLoadCallback (see PAGAppOpenAd.java).
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public interface PAGAppOpenAdLoadCallback {
    void onAdLoaded(PAGAppOpenAd ad);

    void onError(PAGErrorModel error);
}
