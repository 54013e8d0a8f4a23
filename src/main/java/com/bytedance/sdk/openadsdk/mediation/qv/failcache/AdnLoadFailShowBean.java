/*
 * Holds one ad network's load-failure record: a network name, a slot ID and an effective time. The
 * constructor takes adnName before slotId, so callers must pass them in that order; toString
 * prints all three fields.
 */
package com.bytedance.sdk.openadsdk.mediation.qv.failcache;

public class AdnLoadFailShowBean {

    private String slotId;
    private String adnName;
    // 有效时间
    private long effectiveTime;

    /**
     * Arguments are adnName then slotId, the reverse of the field order above.
     */
    public AdnLoadFailShowBean(String adnName, String slotId, long effectiveTime) {
        this.slotId = slotId;
        this.adnName = adnName;
        this.effectiveTime = effectiveTime;
    }

    public long getEffectiveTime() {
        return effectiveTime;
    }

    @Override
    public String toString() {
        return "AdnLoadFailShowBean{" +
                "slotId='" + slotId + '\'' +
                ", adnName='" + adnName + '\'' +
                ", effectiveTime=" + effectiveTime +
                '}';
    }
}
