/*
 * Pairs a bid's context with the result that bidding produced for it. Both references are final
 * and are set only through the constructor.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

import com.bytedance.sdk.openadsdk.mediation.base.BidResult;

/**
 * 竞价 和 竞价结果
 */
public class BidPair {
    private final BidContext bidContext;
    private final BidResult bidResponse;

    public BidPair(BidContext bidContext, BidResult bidResponse) {
        this.bidContext = bidContext;
        this.bidResponse = bidResponse;
    }

    public BidContext getBidContext() {
        return bidContext;
    }

    public BidResult getBidResponse() {
        return bidResponse;
    }
}
