/*
 * Keeps the candidate bids for one slot and chooses the current one whose price range contains the
 * price that BidTracker reports. The default bid is the fallback whenever no price is known or no
 * range fits. setCurrentBid has to be called before resolveIfEnabled or onBidFailed, because both
 * read the current and default bid. When the chain is disabled, both calls do nothing.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

import com.bytedance.sdk.openadsdk.mediation.bidding.tracker.BidTracker;
import com.bytedance.sdk.openadsdk.mediation.error.AdError;

import java.util.ArrayList;

public class BiddingChain {
    private final String slotId;
    private final ArrayList<BidResponse> bids;
    private final boolean enabled;
    private BidResponse defaultBid;
    private BidResponse currentBid;

    public BiddingChain(String slotId, boolean enabled) {
        this.bids = new ArrayList<>();
        this.slotId = slotId;
        this.enabled = enabled;
    }

    public void addBid(BidResponse bid) {
        this.bids.add(bid);
    }

    /**
     * Sets both the current bid and the fallback that later resolution returns to.
     */
    public void setCurrentBid(BidResponse bid) {
        this.currentBid = bid;
        this.defaultBid = bid;
    }

    public void resolveIfEnabled() {
        if (!enabled) {
            return;
        }
        resolveBid();
    }

    private void resolveBid() {
        // A tracked price of -1.0 means no price is known, and the chain resets to the default
        // bid.
        double bidPrice = BidTracker.getInstance().queryPrice(slotId, currentBid.getSourceKey(), currentBid.getSourceType());
        if (currentBid == null || bidPrice == -1.0) {
            currentBid = defaultBid;
            return;
        }

        // A bound of -1 disables the range. A price inside the half-open range (min, max] keeps
        // the current bid and stores the price on it. For example, with min 10 and max 20, a price
        // of 20 stays with the current bid, while a price of 10 triggers reselection.
        int rangeMax = currentBid.getMaxPrice();
        int rangeMin = currentBid.getMinPrice();
        // 价格不在当前竞价区间 (rangeMin, rangeMax] 内时，从候选竞价中重新选择
        if (rangeMin == -1 || rangeMax == -1 || bidPrice > rangeMax || bidPrice <= rangeMin) {
            selectBidByPrice(bidPrice);
            return;
        }

        currentBid.setBidPrice(bidPrice);
    }

    /**
     * 在候选竞价中查找价格区间匹配的竞价，找不到时回退到默认竞价。
     */
    private void selectBidByPrice(double bidPrice) {
        BidResponse fittingBid = null;
        for (BidResponse bid : this.bids) {
            int rangeMax = bid.getMaxPrice();
            int rangeMin = bid.getMinPrice();
            // Candidates are scanned in the order they were added, and the first one whose range
            // contains the price is chosen and receives it.
            if (rangeMin == -1 || rangeMax == -1 || bidPrice > rangeMax || bidPrice <= rangeMin) {
                continue;
            }
            fittingBid = bid;
            fittingBid.setBidPrice(bidPrice);
            break;
        }

        // If no candidate's range fits, the chain falls back to the default bid.
        if (fittingBid == null) {
            currentBid = defaultBid;
            return;
        }

        currentBid = fittingBid;
    }

    public BidResponse getCurrentBid() {
        return currentBid;
    }

    public void onBidFailed(AdError error, String adname) {
        if (!enabled) {
            return;
        }
        // Records the failure against the default bid's source key, then reruns price resolution.
        BidTracker.getInstance().recordFailure(error, adname, defaultBid.getSourceKey());
        // 重新选择当前竞价
        resolveBid();
    }
}
