/*
 * Wraps the "communal" and "banner" sections of a bidding settings JSON object. It also derives a
 * USD unit rate from communal and caches it after the first call.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class BiddingSettings {
    JSONObject communal = null;
    JSONObject banner = null;
    private Double usdRate;

    private BiddingSettings(@NonNull JSONObject jsonObject) {
        communal = jsonObject.optJSONObject("communal");
        banner = jsonObject.optJSONObject("banner");
    }

    public static BiddingSettings fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            return new BiddingSettings(jsonObject);
        }
        return null;
    }

    public JSONObject getCommunal() {
        return communal;
    }

    // usd_unit_type 配置值，默认1.0，有效值 > 0.0
    public double getUsdRate() {
        // The rate is a boxed Double, so null means it has not been computed yet. After the first
        // computation, later calls return the cached value.
        if (usdRate != null) {
            return usdRate;
        }
        String string = "1";
        if (communal != null) {
            string = communal.optString("usd_unit_type", "1");
        }
        try {
            // 将字符串转换为double
            usdRate = Double.parseDouble(string);
            // Missing communal, a missing key, unparsable text or a non-positive value all give
            // 1.0. For example, "0" or "abc" become 1.0, while "100" stays 100.0.
            if (usdRate <= 0.0) {
                usdRate = 1.0;
            }
        } catch (Throwable e) {
            usdRate = 1.0;
        }
        return usdRate;
    }

    public JSONObject getBanner() {
        return banner;
    }
}
