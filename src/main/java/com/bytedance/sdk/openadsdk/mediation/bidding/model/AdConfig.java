/*
 * Holds one ad source's static setup alongside the bidding outcome for that source, which arrives
 * only through applyBidResponse. Until applyBidResponse runs, the object reports itself as
 * disabled, with score -1, price text "0" and an empty description. The static convertConfig does
 * not touch any instance state and works purely on AdConfigBase values.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

import com.bytedance.sdk.openadsdk.mediation.config.AdConfigBase;
import com.bytedance.sdk.openadsdk.mediation.util.HashUtil;

public class AdConfig {
    /**
     * 广告源名字
     */
    private String name;

    /**
     * 广告源 ID
     */
    private String adSource;

    /**
     * 广告源Key
     */
    private String filterKey;
    /**
     * 广告源label
     */
    private String label;
    /**
     * 广告源等级
     */
    private int level;

    /**
     * 广告源优先级
     */
    private int priority;

    /**
     * 缓存时间
     */
    private int maxAge;

    /**
     * 展示模式，默认 1
     */
    private int showMode = 1;

    /**
     * 超时时间
     */
    private int timeoutSeconds = 0;

    /**
     * 排序值
     */
    public int sortOrder = 0;

    /**
     * 广告源是否开启
     */
    private boolean enabled = false;

    /**
     * 分值，默认 -1
     */
    private double score = -1;

    /**
     * 广告源描述
     */
    private String description = "";
    /**
     * 广告源价格
     */
    private String priceText = "0";

    /**
     * Returns null for null input. Otherwise it builds a new AdConfigBase by passing each getter's
     * value to the matching builder setter. An AdConfigBase property that is not in this chain
     * does not reach the result, so a newly added field has to be added here as well.
     */
    public static AdConfigBase convertConfig(AdConfigBase config) {
        if (config == null) {
            return null;
        }
        AdConfigBase.AdConfigBuilder builder = new AdConfigBase.AdConfigBuilder();
        builder.setImageSize(config.getImageWidth(), config.getImageHeight())
                .setOrientation(config.getOrientation())
                .setUserId(config.getUserId())
                .setMediaExtra(config.getMediaExtra())
                .setAdCount(config.getAdCount())
                .setBidToken(config.getBidToken())
                .setSoundMode(config.getSoundMode())
                .setVolume(config.getVolume())
                .setScene(config.getScene())
                .setCustomData(config.getCustomData())
                .setAdType(config.getAdType())
                .setTimeout(config.getTimeout())
                .setCodeId(config.getCodeId())
                .setAdLoadType(config.getAdLoadType())
                .setRequestId(config.getRequestId())
                .setRewardName(config.getRewardName())
                .setRewardAmount(config.getRewardAmount())
                .setExtraParams(config.getExtraParams())
                .setExpressMode(config.getExpressMode())
                .setLocalExtra(config.getLocalExtra());
        return builder.build();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public int getShowMode() {
        return showMode;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return this.label;
    }

    public int getLevel() {
        return this.level;
    }

    public void setFilterKey(String key) {
        this.filterKey = key;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setTimeoutSeconds(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getAdSource() {
        return adSource;
    }

    public double getScore() {
        return score;
    }

    /**
     * The level is not stored as given: it is whatever HashUtil.toInt returns for the string.
     */
    public void setLevelFromString(String s) {
        this.level = HashUtil.toInt(s);
    }


    /**
     * 获取超时时间
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return this.name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * sortOrder is also a public field, so other code can change it without going through this
     * setter.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Overwrites the four bid-derived fields from config. A null config leaves the earlier values
     * in place, including the defaults. The price is kept as its String.valueOf text, so
     * getPriceText returns the text form of whatever config.getPrice returned.
     */
    public void applyBidResponse(BidResponse config) {
        if (config == null) {
            return;
        }
        this.enabled = config.isEnabled();
        this.score = config.getScore();
        this.priceText = String.valueOf(config.getPrice());
        this.description = config.getDescription();
    }
}
