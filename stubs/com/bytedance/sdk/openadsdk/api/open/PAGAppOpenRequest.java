// Stand-in for Pangle's PAGAppOpenRequest (see PAGAppOpenAd.java).
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    public void setTimeout(int timeoutMs) {
    }
}
