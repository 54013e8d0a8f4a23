// Stand-in for AppLovin's MaxRewardedAd (see ../../sdk/AppLovinSdk.java): never ready, so never
// shown and never rewarding.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {

    public static MaxRewardedAd getInstance(String adUnitId) {
        return new MaxRewardedAd();
    }

    public void setListener(MaxRewardedAdListener listener) {
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(Activity activity) {
    }

    public void destroy() {
    }
}
