/*
 * Builds a trimmed BidResult for a test tool. It keeps only the bids that match a slot ID, or that
 * match an ad network name and source type decoded from a key. Both selectors copy the matching
 * BidContexts and pass them to assembleAds. assembleAds may add a pangle bidding bid, places the
 * list as bidding or waterfall bids on a copy of the result, and sets result flags from the first
 * bid's source type. extractSlotId gets the slot ID from a test key.
 */
package com.bytedance.sdk.openadsdk.mediation.qv.testtool;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.mediation.common.log.AdLog;
import com.bytedance.sdk.openadsdk.mediation.bidding.model.BidContext;
import com.bytedance.sdk.openadsdk.mediation.core.model.BidResult;
import com.bytedance.sdk.openadsdk.mediation.util.StringCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试工具辅助类
 */
public class TestToolHelper {

    /**
     * 根据slot Id，挑选符合的广告
     */
    public static BidResult selectBySlotId(BidResult bidResult, String slotId) {
        if (bidResult == null || TextUtils.isEmpty(slotId)) {
            return null;
        }
        if (bidResult.getBids() == null) {
            return null;
        }
        if (bidResult.getBids().size() == 0) {
            return null;
        }
        List<BidContext> bidContexts = new ArrayList<>();
        // Only the first bid with a matching slot ID is kept, because of the break.
        for (BidContext bidContext : bidResult.getBids()) {
            if (slotId.equals(bidContext.getSlotId())) {
                // The expire time (60 * 10 * 100 = 60000) is set on the original bid before it is
                // copied, so the caller's bidResult is changed too.
                bidContext.setExpireTime(60 * 10 * 100);
                bidContexts.add(bidContext.copy());
                break;
            }
        }
        return assembleAds(bidResult, bidContexts);
    }

    /**
     * 根据单一广告参数，挑选符合的广告。单一参数，包括adn名称&类型
     */
    public static BidResult selectBySourceKey(BidResult bidResult, String sourceS) {
        if (bidResult == null || TextUtils.isEmpty(sourceS)) {
            return null;
        }
        // 获取到adnName、类型等信息
        String source = StringCodec.transform(sourceS);
        AdLog.info("PAGMediationSDK", "test tool loaded advertisements ......... single_source:" + source);

        // The decoded string must split into exactly two parts on "&". For example, "x&1" gives
        // adnName "x" and sourceType "1". Any other count returns null.
        String[] singleSource = source.split("&");
        if (singleSource.length != 2) {
            return null;
        }
        if (bidResult.getBids() == null) {
            return null;
        }
        if (bidResult.getBids().size() == 0) {
            return null;
        }

        String adnName = singleSource[0];
        String sourceType = singleSource[1];
        List<BidContext> bidContexts = new ArrayList<>();
        for (BidContext bidContext : bidResult.getBids()) {
            // Source type is compared as text, so "1" matches getSourceType() == 1. Every matching
            // bid is kept, not just the first.
            if (adnName.equals(bidContext.getAdnName()) && sourceType.equals(String.valueOf(bidContext.getSourceType()))) {
                bidContext.setExpireTime(60 * 10 * 100);
                bidContexts.add(bidContext.copy());
            }
        }

        return assembleAds(bidResult, bidContexts);
    }

    @Nullable
    private static BidResult assembleAds(BidResult bidResult, List<BidContext> bidContexts) {
        // Both selectors end here, so finding no match returns null.
        if (bidContexts.size() == 0) {
            return null;
        }

        boolean needPangleBidding = false;
        BidContext firstResult = bidContexts.get(0);
        // Only the first selected bid decides this. If it is a bidding bid from a network other
        // than "pangle", the first pangle bidding bid from the full result is added as well.
        if (firstResult != null && firstResult.isBidding()) {
            // 广告中有竞价广告
            if (!"pangle".equals(firstResult.getAdnName())) {
                // 调试广告信息中，未包括pangle信息
                needPangleBidding = true;
            }
        }
        if (needPangleBidding) {
            // 需要补充pangle的信息
            BidContext pangleBidContext = null;
            for (BidContext bidContext : bidResult.getBids()) {
                if (bidContext.isBidding()) {
                    if ("pangle".equals(bidContext.getAdnName())) {
                        pangleBidContext = bidContext;
                        break;
                    }
                }
            }

            if (pangleBidContext != null) {
                pangleBidContext.setExpireTime(60 * 10 * 100);
                bidContexts.add(pangleBidContext.copy());
            }
        }

        // The chosen list goes into the bidding or waterfall slot according to whether the copied
        // result is a bidding result.
        BidResult filterResult = bidResult.copy();
        if (filterResult.isBidding()) {
            filterResult.setBiddingBids(bidContexts);
        } else {
            filterResult.setWaterfallBids(bidContexts);
        }

        // 需要按代码位等附加属性，设置对应的内容
        BidContext bidContext = bidContexts.get(0);
        // The first selected bid sets the result's flags. Source type 0 copies its extra into
        // bidExtra, 2 marks the result as primary, and 1 or 3 mark it as secondary.
        bidContext.setStatus(0);
        if (bidContext.getSourceType() == 0) {
            filterResult.setBidExtra(bidContext.getExtra());
        }
        if (bidContext.getSourceType() == 2) {
           filterResult.setAsPrimary(true);
        }
        if (bidContext.getSourceType() == 1
                || bidContext.getSourceType() == 3) {
            filterResult.setAsSecondary(true);
        }
        filterResult.setResultType(0);
        return filterResult;
    }


    /**
     * 通过key解析出SlotID
     * @param key 传入key应为 pagm_test_slot_xxx，直接返回前缀之后的部分
     * @return 返回 SlotID，若slot不满足预期，则返回null
     */
    public static String extractSlotId(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            if (!key.startsWith("pagm_test_slot_")) {
                return null;
            }
            // 15 is the length of "pagm_test_slot_", so "pagm_test_slot_123" returns "123", and
            // the bare prefix returns an empty string.
            return key.substring(15);
        } catch (Exception e) {
            return null;
        }
    }
}
