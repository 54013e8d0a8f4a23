/*
 * Holds load-failure settings: an effective duration and the error codes that apply to it. Both
 * fields are set through setters, and getErrorCodes hands back the same list reference that was
 * stored.
 */
package com.bytedance.sdk.openadsdk.mediation.qv.failcache;

import java.util.List;

public class AdnLoadFailShowConfig {
    // 有效时长
    private long effectiveTime;
    // 错误code
    private List<String> errorCodes;

    public long getEffectiveTime() {
        return effectiveTime;
    }

    public List<String> getErrorCodes() {
        return errorCodes;
    }

    /**
     * The output prints only the error code list, not effectiveTime.
     */
    @Override
    public String toString() {
        return "AdnLoadFailShowConfigBean{" +
                "breadRequestErrorCode=" + errorCodes +
                '}';
    }

    public void setEffectiveTime(long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public void setErrorCodes(List<String> errorCodes) {
        this.errorCodes = errorCodes;
    }
}
