/*
 * Immutable holder for one bid's id, price text, currency, adm and timestamp. Every value is fixed
 * by the constructor, and the class has no setters.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

/**
 * 实际竞价的内容
 */
public class BidToken {
    private String bidId;
    private String price;
    private String currency;
    private String adm;
    private long timestamp;

    public BidToken(String bidId, String price, String currency, String adm, long timestamp) {
        this.bidId = bidId;
        this.price = price;
        this.currency = currency;
        this.adm = adm;
        this.timestamp = timestamp;
    }

    public String getBidId() {
        return bidId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAdm() {
        return adm;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
