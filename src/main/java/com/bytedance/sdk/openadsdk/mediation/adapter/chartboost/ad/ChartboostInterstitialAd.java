/*
 * Loads and shows a full-screen Chartboost ad of type c_2 and passes its events to the mediation
 * host. loadAd needs only a non-empty adn_slot_id, then creates the ad with this object as
 * listener and calls c(). The load result arrives in onAdLoaded and goes to the constructor's
 * callback. showAd works on the instance that loadAd created, so loadAd must run first. Show,
 * click and dismiss events go to the inherited pagmInterstitialAdCallback and are skipped while it
 * is null.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ad;

import G2.c_2;

import H2.d_2;

import I2.a_2;
import I2.b_2;
import I2.e_2;
import I2.f_2;
import I2.h_2;
import I2.i_2;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdLoadCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ChartboostAdapterutils;
import com.bytedance.sdk.openadsdk.mediation.adapter.interstitial.PAGMInterstitialAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.interstitial.PAGMInterstitialAdConfiguration;
import com.bytedance.sdk.openadsdk.mediation.adapter.util.PAGMLog;

import java.util.Map;

public class ChartboostInterstitialAd extends PAGMInterstitialAd implements d_2 {

    private final PAGMInterstitialAdConfiguration mConfiguration;
    private final PAGMAdLoadCallback<PAGMInterstitialAd> mCallback;

    /**
     * Set by loadAd once the slot id passes; isReadyStatus treats null as not ready and otherwise
     * asks e().
     */
    private c_2 mInterstitial;

    public ChartboostInterstitialAd(
            PAGMInterstitialAdConfiguration adConfiguration,
            PAGMAdLoadCallback<PAGMInterstitialAd> callback) {
        mConfiguration = adConfiguration;
        mCallback = callback;
    }

    @Override
    public AdIsReadyStatus isReadyStatus() {
        if (mInterstitial != null && mInterstitial.e()) {
            return AdIsReadyStatus.AD_IS_READY;
        }
        return AdIsReadyStatus.AD_IS_NOT_READY;
    }

    public void loadAd() {
        String adLocation = mConfiguration.getServerParameters().getString("adn_slot_id");
        // A null or empty slot id fails with adapter error 103 before any ad object is created.
        if (TextUtils.isEmpty(adLocation)) {
            PAGMErrorModel noLocationError = ChartboostAdapterutils.getAdapterError(103);
            mCallback.onFailure(noLocationError);
            return;
        }

        mInterstitial = new c_2(adLocation, this,ChartboostAdapterutils.getMediationInfo());
        mInterstitial.c();
    }

    @Override
    public void showAd(Activity activity, Map<String, Object> map) {
        mInterstitial.g();
    }

    @Override
    public void onAdShown(i_2 showEvent, h_2 showFailure) {
        // Success sends onAdShowed, then onAdReturnRevenue with no revenue data; a failure becomes
        // a PAGMErrorModel built from showFailure.a().c() and the failure's text.
        if (showFailure == null) {
            if (pagmInterstitialAdCallback != null) {
                pagmInterstitialAdCallback.onAdShowed();
                pagmInterstitialAdCallback.onAdReturnRevenue(null);
            }
        } else {
            if(pagmInterstitialAdCallback != null){
                PAGMErrorModel showError = new PAGMErrorModel(
                        showFailure.a().c(), showFailure.toString());
                pagmInterstitialAdCallback.onAdShowFailed(showError);
            }
        }
    }

    @Override
    public void onAdLoaded(b_2 cacheEvent, a_2 cacheError) {
        // Each load result reaches the load callback as exactly one onSuccess or onFailure call.
        if(cacheError == null){
            mCallback.onSuccess(this);
        }else{
            PAGMErrorModel error = new PAGMErrorModel(
                    cacheError.a().c(), cacheError.toString());
            mCallback.onFailure(error);
        }
    }

    @Override
    public void onAdRequestedToShow(i_2 showEvent) {

    }

    @Override
    public void onAdClicked(I2.d_2 clickEvent, I2.c_2 clickError) {
        if (clickError == null) {
            if (pagmInterstitialAdCallback != null) {
                pagmInterstitialAdCallback.onAdClicked();
            }
        } else {
            // Click errors are only logged and never passed to the host.
            PAGMLog.e("chartboost_in_pangle", "Chartboost interstitial ad has an error when clicked: " + clickError);
        }
    }

    @Override
    public void onImpressionRecorded(f_2 impressionEvent) {

    }

    @Override
    public void onAdDismiss(e_2 dismissEvent) {
        if (pagmInterstitialAdCallback != null) {
            pagmInterstitialAdCallback.onAdDismissed();
        }
    }
}
