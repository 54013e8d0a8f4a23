// Stand-in for Pangle's PAGAppOpenAdInteractionCallback (see PAGAppOpenAd.java).
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public interface PAGAppOpenAdInteractionCallback {
    void onAdShowed();

    void onAdShowFailed(PAGErrorModel error);

    void onAdClicked();

    void onAdDismissed();
}
