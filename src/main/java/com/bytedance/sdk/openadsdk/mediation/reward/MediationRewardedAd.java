/*
 * Wraps the mediation loader as a rewarded ad and relays each adapter event to the publisher.
 * loadAd waits for SDK initialization through TaskExecutor, rejects blocked regions, then builds
 * the request info, reward tracker, loader and revenue info before loading, and posts the outcome
 * to the UI thread. show must follow a load: it takes one AdInstance from the loader, installs a
 * PAGMRewardAdCallback that logs each event and forwards it to the interaction listener and
 * callback, then calls showAd. Rewards reach the publisher directly from the adapter, or through
 * RewardTracker when reward verification is enabled.
 */
package com.bytedance.sdk.openadsdk.mediation.reward;

import android.app.Activity;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMBaseAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardAdCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardItem;
import com.bytedance.sdk.openadsdk.mediation.base.AdError;
import com.bytedance.sdk.openadsdk.mediation.base.reward.RewardResult;
import com.bytedance.sdk.openadsdk.mediation.base.task.InitCallback;
import com.bytedance.sdk.openadsdk.mediation.core.event.AdEventLogger;
import com.bytedance.sdk.openadsdk.mediation.core.load.config.AdLoaderConfig;
import com.bytedance.sdk.openadsdk.mediation.core.load.loader.AdLoader;
import com.bytedance.sdk.openadsdk.mediation.core.load.verify.RewardTracker;
import com.bytedance.sdk.openadsdk.mediation.core.manager.AdConfigManager;
import com.bytedance.sdk.openadsdk.mediation.core.manager.TaskExecutor;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdInstance;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.core.model.MediationRevenueInfo;
import com.bytedance.sdk.openadsdk.mediation.preload.AdRegistry;
import com.bytedance.sdk.openadsdk.mediation.preload.PreloadManager;
import com.bytedance.sdk.openadsdk.mediation.core.thread.UiThreadPoster;
import com.bytedance.sdk.openadsdk.mediation.qv.failcache.AdStatsReporter;
import com.bytedance.sdk.openadsdk.mediation.monitor.show.AdShowTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediationRewardedAd extends PAGRewardedAd {
    /**
     * adSlot, revenueInfo, adLoader and rewardTracker are assigned only inside loadAd's init
     * callback, so they stay null until that callback has run and the region check has passed.
     */
    AdRequestInfo adSlot;
    MediationRevenueInfo revenueInfo;
    AdLoader adLoader;
    RewardTracker rewardTracker;

    /**
     * Both receivers get shows, clicks, dismissals and reward results; only the callback also gets
     * show failures and revenue.
     */
    PAGRewardedAdInteractionCallback interactionCallback;
    PAGRewardedAdInteractionListener interactionListener;

    /**
     * One-shot guard: it is set by the first show call even when that call then fails, so each
     * instance can be shown at most once.
     */
    private final AtomicBoolean showCalled = new AtomicBoolean(false);
    /**
     * The first adapter onAdShowed counts as the real impression; later ones are logged as
     * repeats.
     */
    final AtomicBoolean shownReported = new AtomicBoolean(false);
    final AtomicBoolean clickReported = new AtomicBoolean(false);

    @Override
    public void setAdInteractionCallback(PAGRewardedAdInteractionCallback callback) {
        this.interactionCallback = callback;
    }

    @Override
    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    /**
     * The work runs inside an InitCallback handed to TaskExecutor, so nothing is built or loaded
     * until onInitialized fires.
     */
    public void loadAd(PAGRewardedRequest request, String adUnitId, PAGRewardedAdLoadListener loadListener) {
        TaskExecutor.getInstance().execute(new InitCallback() {
            @Override
            public void onInitialized() {
                // A blocked region ends the load with code 41007, and no loader is created, so
                // isReady returns false and show fails afterwards.
                if (AdConfigManager.getInstance().getSettings().isRegionBlocked()) {
                    UiThreadPoster.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadListener != null) {
                                loadListener.onError(41007, "Pangle Mediation can't serve ad requests from current region");
                            }
                        }
                    });

                    return;
                }

                // Per-request state is rebuilt on every load, replacing whatever an earlier load
                // created.
                adSlot = new AdRequestInfo(request, adUnitId, 7);
                // The tracker reads the slot's reward verification config, which decides later
                // whether show uses it for rewards.
                rewardTracker = new RewardTracker(adSlot.getRewardVerifyConfig());
                adLoader = AdLoader.create(new AdLoaderConfig(), adSlot);
                revenueInfo = new MediationRevenueInfo(adLoader, "Rewarded");
                // Loader results are posted to the UI thread, so publisher load callbacks always
                // run there.
                adLoader.load(new AdLoader.AdLoadCallback() {
                    @Override
                    public void onLoaded() {
                        if (loadListener != null) {
                            UiThreadPoster.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadListener.onAdLoaded(MediationRewardedAd.this);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull final AdError adError) {
                        if (loadListener != null) {
                            UiThreadPoster.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadListener.onError(adError.code, adError.message);
                                }
                            });
                        }
                    }
                });
            }
        });
    }


    /**
     * Before a load has created adLoader, the call throws; the catch turns that into false.
     */
    @Override
    public boolean isReady() {
        try {
            return adLoader.isReady();
        } catch (Throwable sw) {
            AdEventLogger.logError(sw);
            return false;
        }
    }

    /**
     * Delegates with no custom map, so the adapter receives null extras.
     */
    @Override
    public void show(@Nullable Activity activity) {
        show(activity, null);
    }

    @Override
    public void show(@Nullable final Activity activity, Map<String, Object> custom) {
        try {
            // Any call after the first is logged as a repeated show and fails with 41008; the ad
            // is not shown again.
            if (!showCalled.compareAndSet(false, true)) {
                AdEventLogger.reportRepeatedShow(adSlot);
                AdError adError = new AdError(41008, "Please do not call ad display repeatedly");
                AdEventLogger.reportShowFail((List) null, adSlot, adError);
                if (interactionCallback != null) {
                    PAGErrorModel errorModel = new PAGErrorModel(41008, "Please do not call ad display repeatedly");
                    interactionCallback.onAdShowFailed(errorModel);
                }

                return;
            }

            // The loader is marked as showing before an instance is taken from it.
            adLoader.setShowing(true);
            final AdInstance adInstance = adLoader.getAdToShow(false);
            // No ready instance: only the callback hears about it (40052); no show failure is
            // logged here.
            if (adInstance == null) {
                if (interactionCallback != null) {
                    interactionCallback.onAdShowFailed(new PAGErrorModel(40052, AdError.getDefaultMessage(40052)));
                }

                return;
            }

            final PAGMBaseAd adObject = adInstance.getAd();
            // The adapter must supply a PAGMRewardAd; any other ad type is logged and reported as
            // 41009.
            if (!(adObject instanceof PAGMRewardAd)) {
                int errorCode = 41009;
                String errorMsg = "advertising failed, wrong ad type";

                AdError adError = new AdError(errorCode, errorMsg);
                AdEventLogger.reportShowFail((List) null, adSlot, adError);

                if (interactionCallback != null) {
                    interactionCallback.onAdShowFailed(new PAGErrorModel(errorCode, errorMsg));
                }

                return;
            }

            // The custom map is attached before show-start reporting so the instance carries it
            // for later events.
            adInstance.setShowExtra(custom);
            AdRegistry.getInstance().onShowStart(adInstance);
            AdEventLogger.reportShowStart(adInstance, adSlot, false);

            PAGMRewardAd rewardAd = (PAGMRewardAd) adObject;
            // The adapter callback is installed before showAd runs, so events the adapter raises
            // during showAd are not lost.
            rewardAd.pagmRewardAdCallback = new PAGMRewardAdCallback() {
                @Override
                public void onAdShowed() {
                    adInstance.setShown(true);

                    if (shownReported.compareAndSet(false, true)) {
                        AdEventLogger.reportShow(adInstance, adSlot, false);

                        // Attempt and success are both recorded once per impression, guarded by
                        // shownReported.
                        AdStatsReporter.getInstance().recordShowAttempt(adSlot.getAdUnitId());
                        AdStatsReporter.getInstance().recordShowSuccess(adSlot.getAdUnitId());

                        // With reward verification enabled, the reward is delivered through the tracker.
                        if (rewardTracker.isEnabled()) {
                            // The listener is registered before start so a result produced during
                            // start still reaches dispatchReward; results are posted to the UI
                            // thread, then dispatched to the publisher and reported.
                            rewardTracker.setRewardListener(new RewardTracker.RewardListener() {
                                @Override
                                public void onRewardResult(final RewardResult rewardResult) {
                                    UiThreadPoster.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dispatchReward(rewardResult);
                                            reportRewardError(rewardResult, adInstance);
                                        }
                                    });
                                }
                            });
                            rewardTracker.start(adSlot, adInstance);
                        }

                        // Registry and show tracker are updated before the publisher's onAdShowed
                        // runs.
                        AdRegistry.getInstance().onShown(adInstance);
                        AdShowTracker.trackShow(adInstance, false);

                        if (interactionListener != null) {
                            interactionListener.onAdShowed();
                        }

                        if (interactionCallback != null) {
                            interactionCallback.onAdShowed();
                        }
                    } else {
                        // Repeated onAdShowed calls are only logged with the repeat flag; the
                        // publisher is not notified again.
                        AdEventLogger.reportShow(adInstance, adSlot, true);
                        AdShowTracker.trackShow(adInstance, true);
                    }
                }

                @Override
                public void onAdClicked() {
                    // Only the first click is logged as new; the publisher is notified on every
                    // click.
                    if (clickReported.compareAndSet(false, true)) {
                        AdEventLogger.reportClick(adInstance, adSlot, false);
                    } else {
                        AdEventLogger.reportClick(adInstance, adSlot, true);
                    }

                    if (interactionListener != null) {
                        interactionListener.onAdClicked();
                    }

                    if (interactionCallback != null) {
                        interactionCallback.onAdClicked();
                    }
                }

                @Override
                public void onAdDismissed() {
                    // The publisher is told first; the reward tracker is then released and the
                    // preload manager notified, so verification stops once the ad is dismissed.
                    AdShowTracker.trackDismiss(adInstance);

                    if (interactionListener != null) {
                        interactionListener.onAdDismissed();
                    }

                    if (interactionCallback != null) {
                        interactionCallback.onAdDismissed();
                    }

                    rewardTracker.release();
                    PreloadManager.getInstance().onDismiss(adInstance);
                }

                @Override
                public void onAdReturnRevenue(HashMap<String, String> extraInfo) {
                    // Revenue is updated from the adapter's extra info before the show eCPM is
                    // read, so the callback receives the new value.
                    revenueInfo.updateRevenue(extraInfo);
                    if (interactionCallback != null) {
                        interactionCallback.onAdReturnRevenue(revenueInfo.getShowEcpm());
                    }
                }

                @Override
                public void onAdShowFailed(@NonNull PAGMErrorModel adError) {
                    // Adapter show failures are converted to PAGErrorModel and go to the callback
                    // only.
                    if (interactionCallback != null) {
                        interactionCallback.onAdShowFailed(new PAGErrorModel(adError.getErrorCode(), adError.getErrorMessage()));
                    }
                }

                @Override
                public void onUserEarnedRewardFail(@NonNull PAGMErrorModel errorModel) {
                    // Adapter reward failures bypass the tracker and reach both receivers
                    // directly.
                    if (interactionListener != null) {
                        interactionListener.onUserEarnedRewardFail(errorModel.getErrorCode(), errorModel.getErrorMessage());
                    }

                    if (interactionCallback != null) {
                        interactionCallback.onUserEarnedRewardFail(new PAGErrorModel(errorModel.getErrorCode(), errorModel.getErrorMessage()));
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull PAGMRewardItem rewardItem) {
                    // With verification enabled, the adapter's reward only signals the tracker;
                    // the publisher is rewarded later from the tracker's result via
                    // dispatchReward.
                    if (rewardTracker.isEnabled()) {
                        rewardTracker.onRewardEarned();
                    } else {
                        if (interactionListener != null) {
                            interactionListener.onUserEarnedReward(new PAGRewardItem(rewardItem.getRewardAmount(), rewardItem.getRewardName()));
                        }

                        if (interactionCallback != null) {
                            interactionCallback.onUserEarnedReward(new PAGRewardItem(rewardItem.getRewardAmount(), rewardItem.getRewardName()));
                        }

                        // A null result reports scene 0, code 0 and an empty message for an
                        // unverified direct reward.
                        reportRewardError(null, adInstance);
                    }
                }
            };

            // The shown instance is handed to revenueInfo before showAd so revenue events arriving
            // during display refer to it.
            revenueInfo.setShowingAd(adInstance);
            AdStatsReporter.getInstance().recordShowAttempt(adSlot.getAdUnitId());

            try {
                // An exception from the adapter is logged as 41011 without notifying the
                // publisher, and the preload manager is still told about the show.
                rewardAd.showAd(activity, custom);
            } catch (Throwable sw) {
                AdError adError = new AdError(41011, AdError.getDefaultMessage(41011));
                AdEventLogger.reportShowError(adInstance, adSlot, adError);
            }

            PreloadManager.getInstance().onShow(adInstance);
        } catch (Throwable th) {
            AdEventLogger.logError(th);
        }
    }

    /**
     * Bidding win and loss notices are accepted and ignored.
     */
    @Override
    public void win(Double price) {
    }

    @Override
    public void loss(Double price, String loseReason, String adnId) {
    }

    /**
     * Returns null when the extra map is null or lacks the key.
     */
    @Override
    public Object getExtraInfo(String key) {
        Map<String, Object> map = getMediaExtraInfo();
        if (map != null) {
            return map.get(key);
        }

        return null;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // Before a load, revenueInfo is null and the call throws; the catch returns an empty map
        // instead.
        try {
            return revenueInfo.getExtraInfoMap();
        } catch (Throwable sw) {
            AdEventLogger.logError(sw);
            return new ArrayMap<>();
        }
    }

    @Override
    @Nullable
    public PAGRevenueInfo getPAGRevenueInfo() {
        // Returns the field as is, which is null until loadAd has run.
        try {
            return revenueInfo;
        } catch (Throwable sw) {
            AdEventLogger.logError(sw);
            return new MediationRevenueInfo("Rewarded");
        }
    }

    @Override
    @Nullable
    public PAGAdEcpmInfo getWinEcpm() {
        // Null before a load, because getPAGRewardedAd's revenue info is still unset.
        PAGRevenueInfo revenueInfo = getPAGRevenueInfo();
        if (revenueInfo != null) {
            return revenueInfo.getWinEcpm();
        }

        return null;

    }

    /**
     * Verified results pay the publisher with the amount narrowed to int; unverified ones become a
     * reward failure built from the result's extra info.
     */
    final void dispatchReward(RewardResult result) {
        if (result.isRewardVerified()) {
            if (interactionListener != null) {
                interactionListener.onUserEarnedReward(new PAGRewardItem((int)result.getRewardAmount(), result.getRewardName()));
            }

            if (interactionCallback != null) {
                interactionCallback.onUserEarnedReward(new PAGRewardItem((int)result.getRewardAmount(), result.getRewardName()));
            }
        } else {
            // Defaults used when extra info is missing: code 0 and an empty message.
            int errorCode = 0;
            String errorMsg = "";

            Map<String, Object> extra = result.getExtraInfo();
            if (extra != null) {
                try {
                    // The code is parsed from its string form, so "5" and 5 both give 5; a missing
                    // key yields "null", parseInt throws, and the catch leaves code 0 and message
                    // "" because the message line never runs.
                    errorCode = Integer.parseInt(String.valueOf(extra.get("errorCode")));
                    errorMsg = String.valueOf(extra.get("errorMsg"));
                } catch (Exception e) {
                }
            }

            if (interactionListener != null) {
                interactionListener.onUserEarnedRewardFail(errorCode, errorMsg);
            }

            if (interactionCallback != null) {
                interactionCallback.onUserEarnedRewardFail(new PAGErrorModel(errorCode, errorMsg));
            }
        }
    }

    /**
     * Reads scene, code and message from the tracker result by direct cast, so here "reason" and
     * "errorCode" must be stored as Integer and "errorMsg" as String.
     */
    final void reportRewardError(RewardResult result, AdInstance instance) {
        int scene = 0;
        int errorCode = 0;
        String errorMsg = "";

        if (result != null) {
            Map<String, Object> extra = result.getExtraInfo();
            if (extra != null) {
                // A missing "reason" leaves scene at 0.
                Integer sceneInteger = (Integer) extra.get("reason");
                if (sceneInteger != null) {
                    scene = sceneInteger.intValue();
                }

                Integer errorCodeInteger = (Integer) extra.get("errorCode");
                if (errorCodeInteger != null) {
                    errorCode = errorCodeInteger.intValue();
                }

                // A missing key sets errorMsg to null, replacing the empty default.
                errorMsg = (String) extra.get("errorMsg");
            }
        }

        // Every reward outcome is logged with an AdError, even a successful one, where the code
        // stays 0.
        AdEventLogger.reportReward(instance, adSlot, scene, new AdError(errorCode, errorMsg));
    }
}
