/*
 * Models one bid result parsed from a server JSON object: its price, adm, callbacks and an expiry
 * deadline fixed at parse time. fromJsonWithBidding parses the JSON, then keeps the ad only if
 * findMatchingBid finds a BidderInfo with the same slot id, and reports slot data through
 * AdSlotManager. buildResult applies the same slot match before wrapping the ad in an AdInstance.
 * Ads sort by price, highest first, through compareTo. The ready and reported flags are intended
 * to be read across threads.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.mediation.preload.AdSlotManager;
import com.bytedance.sdk.openadsdk.mediation.preload.model.AdInstance;
import com.bytedance.sdk.openadsdk.mediation.preload.model.AdRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.preload.model.BidderInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BiddingAd implements Comparable {
    /**
     * 默认过期时间间隔（毫秒）
     */
    private static final long EXPIRE_TIME_DEFAULT_UNLIMITED = 3000000L;
    /**
     * 竞价类型
     */
    private int biddingType;
    /**
     * 过期时间
     */
    private long expireTime;
    /**
     * 过期时间间隔
     */
    private long expiration;
    /**
     * 是否可以重复解析adm
     */
    private boolean ableMultipleParse;
    /**
     * 附加数据对象
     */
    private Object extraObject;
    /**
     * parse_adm 标记
     */
    private boolean admParsed;
    /**
     * 是否已上报
     */
    private final AtomicBoolean reported = new AtomicBoolean(false);
    /**
     * slot_id
     */
    private String slotId;
    /**
     * 价格字符串
     */
    private String price;
    /**
     * load_price
     */
    private String loadPrice;
    /**
     * 广告源名称
     */
    private String name;
    /**
     * 广告素材 adm
     */
    private String adm;
    /**
     * 广告附加信息
     */
    private String adExtra;
    private String admRequestId;
    private String linkId;
    private String winCallback;
    private String failCallback;
    private String appId;
    private int pricingType;
    private boolean cacheDisk;
    /**
     * 广告是否已准备好
     */
    private volatile boolean ready = false;
    private boolean primary;
    private boolean finalized;
    private String aid;

    /**
     * Reads every field with org.json's opt methods, so a missing key never throws. A missing
     * string falls back to "", while a missing number or boolean falls back to 0 or false, unless
     * a default is given in the call.
     */
    public static BiddingAd fromJson(JSONObject jsonObject) {
        BiddingAd result = new BiddingAd();
        result.setBiddingType(jsonObject.optInt("req_bidding_type"));
        result.setPrice(jsonObject.optString("price"));
        result.setLoadPrice(jsonObject.optString("load_price"));
        result.setAdm(jsonObject.optString("adm"));
        result.setName(jsonObject.optString("name"));
        result.setAppId(jsonObject.optString("app_id"));
        result.setSlotId(jsonObject.optString("slot_id"));
        // These keys take a null default, so a missing callback, aid or ad_extra is null rather
        // than "". Code reading them has to handle null.
        result.setWinCallback(jsonObject.optString("win_callback", null));
        result.setFailCallback(jsonObject.optString("fail_callback", null));
        result.setAid(jsonObject.optString("m_aid", null));
        result.setAdExtra(jsonObject.optString("ad_extra", null));
        // When pricing_type is missing, the pricing type is 1 rather than 0.
        result.setPricingType(jsonObject.optInt("pricing_type", 1));
        result.setAdmRequestId(jsonObject.optString("adm_request_id"));
        // Without an expiration key, the 3,000,000 ms default applies, which is a 50-minute
        // window. setExpiration turns it into an absolute deadline measured from the moment of
        // parsing.
        result.setExpiration(jsonObject.optLong("expiration", EXPIRE_TIME_DEFAULT_UNLIMITED));
        // Only a parse_adm value of exactly 1 marks the adm as parsed. A missing key, 0, 2 or a
        // non-number all give false.
        result.setAdmParsed(jsonObject.optInt("parse_adm"));
        result.setAbleMultipleParse(jsonObject.optBoolean("able_multiple_parse"));
        result.setCacheDisk(jsonObject.optBoolean("cache_disk"));
        result.setLinkId(jsonObject.optString("link_id"));
        return result;
    }

    /**
     * 通过bidding json构建为第三方广告
     */
    public static BiddingAd fromJsonWithBidding(JSONObject jsonObject, AdRequestInfo requestInfo, List<BidderInfo> bidderInfos) {
        // Returns null if the JSON, the request info or the bidder list is null, or if the list is
        // empty.
        if (jsonObject != null && requestInfo != null && bidderInfos != null && !bidderInfos.isEmpty()) {
            try {
                // Writes link_id into the caller's JSON before fromJson runs, so the parsed ad
                // picks it up. The same modified object is later passed to reportSlotData. If put
                // fails, the error is ignored and linkId comes from whatever the JSON already
                // held.
                jsonObject.put("link_id", requestInfo.getLinkId());
            } catch (Throwable ignored) {}
            BiddingAd biddingAd = fromJson(jsonObject);
            BidderInfo bidderInfo = findMatchingBid(biddingAd, bidderInfos);
            // An ad whose slot id matches no bidder is dropped, and reportSlotData is not called
            // for it.
            if (bidderInfo == null) {
                return null;
            }

            AdSlotManager.getInstance().reportSlotData(requestInfo, biddingAd, jsonObject);
            return biddingAd;
        }
        return null;
    }

    /**
     * 查找当前的bid数据
     */
    public static BidderInfo findMatchingBid(BiddingAd ad, List<BidderInfo> bidderInfos) {
        if (ad == null) {
            return null;
        }

        String slotId = ad.getSlotId();
        // A null or empty slot id never matches, even against a bidder whose slot id is also
        // empty.
        if (TextUtils.isEmpty(slotId)) {
            return null;
        }

        if (bidderInfos != null && !bidderInfos.isEmpty()) {
            // The first bidder in list order whose slot id equals the ad's wins. A bidder with a
            // null slot id is skipped.
            for (BidderInfo bidderInfo : bidderInfos) {
                if (slotId.equals(bidderInfo.getSlotId())) {
                    return bidderInfo;
                }
            }
        }

        return null;
    }

    public int getPricingType() {
        return pricingType;
    }

    public void setPricingType(int pricingType) {
        this.pricingType = pricingType;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    public String getPrice() {
        return price;
    }

    public long getExpiration() {
        return expiration;
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so it expects another BiddingAd. The ordering is reversed: a higher
        // price sorts first.
        return comparePrice((BiddingAd) o);
    }

    public boolean isFinalized() {
        return finalized;
    }

    public int getBiddingType() {
        return biddingType;
    }

    public String getWinCallback() {
        return winCallback;
    }

    /**
     * 当前时间是否已到达过期时间
     */
    public boolean isExpired() {
        // Compares wall-clock time with the deadline set at parse time. A deadline that has
        // already been reached counts as expired, so an expiration of 0 makes the ad expired at
        // once.
        return System.currentTimeMillis() >= expireTime;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getName() {
        return name;
    }

    // 广告是否已准备好
    public boolean isReady() {
        return ready;
    }

    public String getFailCallback() {
        return failCallback;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    public String getAid() {
        return aid;
    }

    public boolean isAbleMultipleParse() {
        return ableMultipleParse;
    }

    public String getAdm() {
        return adm;
    }

    public boolean isAdmParsed() {
        return admParsed;
    }

    public String getLoadPrice() {
        return loadPrice;
    }

    public String getAdmRequestId() {
        return admRequestId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isCacheDisk() {
        return cacheDisk;
    }

    public String getSlotId() {
        return slotId;
    }

    public boolean isReported() {
        return reported.get();
    }

    public String getAdExtra() {
        return adExtra;
    }

    // set 方法
    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setWinCallback(String winCallback) {
        this.winCallback = winCallback;
    }

    public void setAdmRequestId(String admRequestId) {
        this.admRequestId = admRequestId;
    }

    public void setAdExtra(String adExtra) {
        this.adExtra = adExtra;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFailCallback(String failCallback) {
        this.failCallback = failCallback;
    }

    public void setLoadPrice(String loadPrice) {
        this.loadPrice = loadPrice;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }

    private void setAdmParsed(int admParsed) {
        this.admParsed = admParsed == 1;
    }

    /**
     * Because ready is volatile, a value written here on one thread is visible to isReady calls on
     * other threads.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setBiddingType(int biddingType) {
        this.biddingType = biddingType;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * A plain atomic set with no compare-and-set, so repeated calls just overwrite the flag.
     */
    public void setReported(boolean reported) {
        this.reported.set(reported);
    }

    public void setAbleMultipleParse(boolean ableMultipleParse) {
        this.ableMultipleParse = ableMultipleParse;
    }

    public void setCacheDisk(boolean cacheDisk) {
        this.cacheDisk = cacheDisk;
    }

    private void setExpiration(long expiration) {
        this.expiration = expiration;
        // The deadline is computed from the current time at the moment of the call. For example,
        // parsing at 1,000,000 with an expiration of 3,000,000 gives an expireTime of 4,000,000.
        this.expireTime = System.currentTimeMillis() + expiration;
    }

    /**
     * 按价格降序比较，价格无法解析时返回 0
     */
    public int comparePrice(BiddingAd ad) {
        try {
            // Price texts are parsed as BigDecimal, so "2.0" and "2" compare as equal. Comparing
            // this "1.5" against another "2.0" returns 1, which places this ad after the other. A
            // price of "" (a missing key) cannot be parsed and gives 0.
            BigDecimal thisPrice = new BigDecimal(this.getPrice());
            BigDecimal otherPrice = new BigDecimal(ad.getPrice());
            return otherPrice.compareTo(thisPrice);
        } catch (NumberFormatException ignored) {}
        return 0;
    }

    public static AdInstance buildResult(AdRequestInfo requestInfo, BiddingAd biddingAd, List<BidderInfo> bidderInfo) {
        // Uses the same first-match-by-slot-id rule as fromJsonWithBidding, and returns null when
        // no bidder matches.
        BidderInfo selectedBid = findMatchingBid(biddingAd, bidderInfo);
        if (selectedBid == null) {
            return null;
        }
        return new AdInstance(requestInfo, selectedBid, biddingAd);
    }
}
