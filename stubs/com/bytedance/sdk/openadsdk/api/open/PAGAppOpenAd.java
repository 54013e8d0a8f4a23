// Stand-in for Pangle's PAGAppOpenAd (see ../init/PAGMSdk.java): no app-open ad ever fills, so no
// instance exists; loadAd reports "no fill" to the load callback.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public abstract class PAGAppOpenAd {

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadCallback callback) {
        PAGErrorModel.postNoFill(callback::onError);
    }

    public abstract void setAdInteractionListener(PAGAppOpenAdInteractionCallback callback);

    public abstract void show(Activity activity);
}
