// Stand-in for the Pangle mediation SDK (com.bytedance.sdk.openadsdk.api, not served here): init
// succeeds at once, as there is nothing to set up, and no ad ever fills (see banner/PAGBannerAd and
// open/PAGAppOpenAd), so the callers' failure and retry paths run.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PAGMSdk {

    public interface PAGMInitCallback {
        void success(PAGMInitSuccessModel initSuccessModel);

        void fail(PAGErrorModel errorModel);
    }

    public static void init(Context context, PAGMConfig config, PAGMInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.success(new PAGMInitSuccessModel()));
    }
}
