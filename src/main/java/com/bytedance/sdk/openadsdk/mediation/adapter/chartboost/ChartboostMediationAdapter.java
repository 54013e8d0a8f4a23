/*
 * Connects the host mediation layer to the Chartboost network SDK: it reports versions, starts the
 * network SDK once across all adapter instances, and hands each ad request to a format-specific ad
 * class that loads it. Initialization is guarded by a static flag, set before validation and
 * cleared on every failure, so a later call can retry. Interstitial requests are split into plain
 * and rewarded interstitials by a sub-type server parameter, and banner support comes from the
 * utilities' fixed size collection.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.chartboost;

import adsdk.NetworkSdk;

import adcallbacks.StartListener;

import adevents.StartFailure;

import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdLoadCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdapter;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMInitConfiguration;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMInitializationCompleteCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerAdConfiguration;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerUtils;
import com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ad.ChartboostBannerAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ad.ChartboostInterstitialAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ad.ChartboostInterstitialRewardAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ad.ChartboostRewardAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.interstitial.PAGMInterstitialAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.interstitial.PAGMInterstitialAdConfiguration;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardAdConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChartboostMediationAdapter extends PAGMAdapter {

    /**
     * True from the moment an initialization attempt starts, so a second call while the first is
     * still pending reports success before the network has finished starting.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    @Override
    public String getAdapterVersion() {
        // Same string the utilities pass as the adapter version in the mediation info.
        return "9.8.3.2";
    }

    @Override
    public String getSDKVersionInfo() {
        return NetworkSdk.getVersion();
    }

    @Override
    public void initialize(PAGMInitConfiguration configuration,
                           final PAGMInitializationCompleteCallback callback) {
        // Initializes the adapter's network SDK
        if (!initialized.compareAndSet(false, true)) {
            // It has already been initialized, so report success without initializing again
            callback.onInitializationSucceeded();
            return;
        }
        Context context = configuration.getContext();
        BaseBundle parameters = configuration.getServerParameters();
        final String appId = parameters.getString(ChartboostAdapterutils.KEY_APP_ID);
        String appKey = parameters.getString(ChartboostAdapterutils.KEY_APP_KEY);
        // Each validation failure clears the flag so the next initialize call can try again with
        // corrected parameters.
        if (context == null) {
            initialized.set(false);
            callback.onInitializationFailed(ChartboostAdapterutils.getAdapterError(ChartboostAdapterutils.ERROR_INVALID_CONTEXT));
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            initialized.set(false);
            callback.onInitializationFailed(ChartboostAdapterutils.getAdapterError(ChartboostAdapterutils.ERROR_INVALID_APP_ID));
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            initialized.set(false);
            callback.onInitializationFailed(ChartboostAdapterutils.getAdapterError(ChartboostAdapterutils.ERROR_INVALID_APP_KEY));
            return;
        }

        // Consent is set before the network start call; the do-not-sell flag serves as the CCPA
        // value and child-directed as COPPA.
        ChartboostAdapterutils.updatePrivacyStatus(context, configuration.getGdprConsent(),
                configuration.getDoNotSell(), configuration.getChildDirected());
        NetworkSdk.start(context, appId, appKey, new StartListener() {
            @Override
            public void onStartCompleted(StartFailure error) {
                // A null failure means success. Otherwise the network's reason code and text
                // become the error, and the flag is reset for a retry.
                if (error == null) {
                    callback.onInitializationSucceeded();
                } else {
                    PAGMErrorModel errorModel = new PAGMErrorModel(error.getReason().getCode(), error.toString());
                    initialized.set(false);
                    callback.onInitializationFailed(errorModel);
                }
            }
        });
    }

    @Override
    public void loadBannerAd(PAGMBannerAdConfiguration adConfiguration, PAGMAdLoadCallback<PAGMBannerAd> loadCallback) {
        // Loads the banner ad
        ChartboostBannerAd adInstance = new ChartboostBannerAd(adConfiguration, loadCallback);
        adInstance.loadAd();
    }

    @Override
    public void loadInterstitialAd(PAGMInterstitialAdConfiguration adConfiguration, PAGMAdLoadCallback<PAGMInterstitialAd> loadCallback) {
        BaseBundle parameters = adConfiguration.getServerParameters();
        // Sub type 17 selects the rewarded interstitial; a missing key defaults to 16, and any
        // value other than 17 loads a plain interstitial.
        int adType = parameters.getInt("sub_ad_type", 16);
        if (adType == 17) {
            ChartboostInterstitialRewardAd adInstance = new ChartboostInterstitialRewardAd(adConfiguration, loadCallback);
            adInstance.loadAd();
        } else {
            // Interstitial ad
            ChartboostInterstitialAd adInstance = new ChartboostInterstitialAd(adConfiguration, loadCallback);
            adInstance.loadAd();
        }
    }

    @Override
    public void loadRewardAd(PAGMRewardAdConfiguration adConfiguration, PAGMAdLoadCallback<PAGMRewardAd> loadCallback) {
        // Loads the rewarded ad
        ChartboostRewardAd adInstance = new ChartboostRewardAd(adConfiguration, loadCallback);
        adInstance.loadAd();
    }

    @Override
    public PAGMBannerUtils.PAGMBannerCollection supportBannerSizeCollection(Context context) {
        // Builds a new collection of the network's three standard sizes on each call, without
        // adaptive support.
        return ChartboostAdapterutils.getBannerSizeCollection();
    }
}
