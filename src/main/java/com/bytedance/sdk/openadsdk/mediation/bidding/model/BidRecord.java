package com.bytedance.sdk.openadsdk.mediation.bidding.model;

/**
 * Bid 记录
 */
public class BidRecord {
    // 广告源
    public String source;
    // 是否成功
    public boolean success;
    // 错误码
    public int errorCode = 0;
    // 失败原因
    public String reason;
}
