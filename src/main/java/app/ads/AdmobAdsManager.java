/*
 * Manages the app's ads on the Pangle mediation SDK. It initializes the SDK, preloads and shows an
 * app-open ad, and loads three banner slots: a 300×250 MREC, a 320×50 tab banner, and a 320×50
 * banner placed straight into an activity's container. The MREC and tab banner views are kept in
 * fields, and a local broadcast announces each load so receivers can fetch the view through the
 * getters. The first loads start only after both initSdk's success callback and onStart have run,
 * in either order. Every banner slot shares one throttle check and one backoff retry scheme, all
 * posted on a single Handler that onPause holds, onResume reposts and onDestroy clears.
 */
package app.ads;

import listener.AdListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGMConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdmobAdsManager {

    private final String logTag = "AdmobAdsManager";

    private final Context appContext;
    /**
     * Null unless consent was pending at construction; null makes canRequestAds return false and
     * requestConsent do nothing.
     */
    private final ConsentInformation consentInfo;

    /**
     * The preloaded app-open ad; it is cleared when it expires, is dismissed, fails to show or is
     * released, so that loadOpenAd can fetch a new one.
     */
    private PAGAppOpenAd openAd;

    /**
     * Every retry, refresh tick and deferred destroy is posted here, so onDestroy can cancel them
     * all with one removeCallbacksAndMessages(null). The no-argument constructor binds it to the
     * Looper of the thread that builds the manager.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onDestroy and cleared by onResume; while it is set, scheduleRetry and
     * scheduleTabRefresh post nothing.
     */
    private boolean destroyed = false;

    /**
     * True between onPause and onResume; retries that come due meanwhile are marked pending
     * instead of posted, and the tab refresh loop stops.
     */
    private boolean paused = false;
    private boolean openAdLoading = false;
    private boolean openAdShowing = false;
    /**
     * Start of the current app-open load, used only for the load_ms value sent with analytics
     * events.
     */
    private long openAdLoadStartMs = 0;
    /**
     * Load time of the current app-open ad; isOpenAdFresh treats the ad as usable for 30 minutes
     * (1800000 ms) after this.
     */
    private long openAdLoadedAt = 0;
    /**
     * Time the last app-open ad appeared; showOpenAd skips any show within 5 minutes (300000 ms)
     * of it.
     */
    private long openAdShownAt = 0;

    // SDK 初始化完成标记
    private boolean sdkInitialized = false;
    /**
     * Set by onStart; together with sdkInitialized it decides whether onStart or the init callback
     * runs onSdkReady.
     */
    private boolean appForeground = false;

    // Tab Banner 状态
    private long tabBannerLoadedAt = 0;
    private long tabBannerRequestAt = 0;  // 发起请求的时间（用于超时判断）
    /**
     * Retry count and scheduling flags for this slot, driven by scheduleRetry, pauseRetry and
     * resumeRetry.
     */
    private final BannerRetryState tabBannerSlot = new BannerRetryState();
    /**
     * View of the latest loaded tab ad, read by receivers through getTabBannerView; it is kept
     * until releaseBanners.
     */
    private View tabBannerView;
    private boolean tabBannerLoading = false;
    private PAGBannerAd tabBannerAd = null;
    private boolean tabBannerShown = false;        // 当前广告是否展示成功
    private boolean tabBannerShowFailed = false;    // 当前广告展示失败
    private int tabBannerReuseCount = 0;            /** Tab Banner 复用次数（每次复用广告 +1，达到 2 次后不再复用） */
    private long tabBannerAttachedAt = 0;              /** Tab Banner 广告最后一次 attach 的时间戳，用于判断是否在 300 秒复用窗口内 */

    private long tabRefreshElapsedMs = 0; // 可见状态累积毫秒，用于刷新计时
    private boolean tabRefreshScheduled = false;
    private boolean tabRefreshing = false;
    /**
     * Kept as fields so the same instances can be removed from the handler; a new method reference
     * would not match in removeCallbacks.
     */
    private final Runnable tabRefreshRunnable = this::refreshTabBannerIfVisible;
    private final Runnable tabBannerRetryRunnable = this::retryTabBanner;

    // MREC 状态
    private long mrecLoadedAt = 0;
    private long mrecRequestAt = 0;  // 发起请求的时间（用于超时判断）
    private final BannerRetryState mrecSlot = new BannerRetryState();
    private View mrecView;
    private boolean mrecLoading = false;
    private PAGBannerAd mrecAd = null;
    private boolean mrecShown = false;         // 当前广告是否展示成功
    private boolean mrecShowFailed = false;    // 当前广告展示失败
    private int mrecReuseCount = 0;            // MREC 复用次数（每次复用广告 +1，达到 2 次后不再复用）
    private long mrecAttachedAt = 0;           // MREC 广告最后一次 attach 的时间戳，用于判断是否在 300 秒复用窗口内
    private final Runnable mrecRetryRunnable = this::retryMrec;

    // 活动页 Banner 状态
    private long activityBannerLoadedAt = 0;
    private long activityBannerRequestAt = 0;  // 发起请求的时间（用于超时判断）
    private final BannerRetryState activityBannerSlot = new BannerRetryState();
    private View activityBannerView;
    private PAGBannerAd activityBannerAd = null;
    private boolean activityBannerLoading = false;
    private boolean activityBannerShown = false;   // 当前广告是否展示成功
    /**
     * Remembered so the retry runnable reloads into the same container; onActivityGone and
     * releaseActivityBanner clear both.
     */
    private Activity activityBannerActivity = null;
    private ViewGroup activityBannerContainer = null;
    private final Runnable activityBannerRetryRunnable = this::retryActivityBanner;

    /**
     * Receives the end of the consent flow, from either the info update failure or the form step.
     */
    public interface ConsentFormCallback {
        /**
         * 同意流程结束回调
         * @param formError 出错时返回的错误信息
         */
        void onConsentFormDismissed(FormError formError);
    }

    /**
     * The consent flag is read once here, so later changes to consentPending do not affect this
     * instance.
     */
    public AdmobAdsManager(Context appContext) {
        this.appContext = appContext;
        if (MovieBoxApplication.getInstance().consentPending) {
            this.consentInfo = UserMessagingPlatform.getConsentInformation(appContext);
        } else {
            this.consentInfo = null;
        }
    }

    /**
     * Starts the first loads once the SDK is ready and the app is in the foreground: the app-open
     * ad and the MREC, whose retry count is reset first. Tab and activity banners load only when
     * callers ask for them.
     */
    private void onSdkReady() {
        if (MovieBoxApplication.getInstance().isAdOffPurchased()) return;  // 去广告用户不触发广告加载
        loadOpenAd();
        forceLoadMrec();
    }

    /**
     * Loads the 300×250 MREC or, when the stored ad has not been seen yet, announces it again
     * instead of requesting a new one. A successful load hands the view over by broadcast;
     * failures go to scheduleRetry.
     */
    private void loadMrecBanner() {
        if (appContext == null) return;
        long requestTime = System.currentTimeMillis();
        // Throttled calls return without touching retry state; see isRequestThrottled for the 30 s
        // and 60 s windows.
        if (isRequestThrottled(mrecLoading, mrecRequestAt, mrecLoadedAt, requestTime)) return;
        // Reuse applies only to an ad that neither showed nor failed, was reused fewer than 2
        // times and was attached less than 300 s ago. For example, an ad attached 120 s ago with
        // reuse count 1 is announced again and the count becomes 2, so the next call requests a
        // new ad.
        if (mrecView != null && !mrecShown && !mrecShowFailed && mrecReuseCount < 2 && (requestTime - mrecAttachedAt) < 300000) {
            mrecReuseCount++;
            Log.d(logTag, "REUSE: Mrec, count = " + mrecReuseCount + ", age = " + (requestTime - mrecAttachedAt) + "ms");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                    new Intent("com.lornelio.moviebox.mrec.banner.ad.loaded"));
            return;
        }
        // A direct load replaces any posted backoff retry, so the runnable is removed before the
        // request.
        handler.removeCallbacks(mrecRetryRunnable);
        mrecSlot.retryScheduled = false;
        Log.d(logTag, "REQUEST: Mrec, prevShown = " + mrecShown + ", prevShowFailed = " + mrecShowFailed + ", reuse = " + mrecReuseCount);
        mrecLoading = true;
        mrecRequestAt = requestTime;    // 记录发起请求的时间
        // Clears a retry held over from a pause, since this request takes its place.
        mrecSlot.retryPending = false;

        PAGBannerRequest request = new PAGBannerRequest(PAGBannerSize.BANNER_W_300_H_250);
        trackEvent("ad_mrec_req", null);
        PAGBannerAd.loadAd("YOUR_PANGLE_MREC_ID", request, new PAGBannerAdLoadCallback() {
            @Override
            public void onAdLoaded(PAGBannerAd ad) {
                // A success with no ad counts as a failed load: loading clears, the completion
                // time starts the 60 s throttle, and a backoff retry is queued.
                if (ad == null) {
                    mrecLoading = false;
                    mrecLoadedAt = System.currentTimeMillis();
                    scheduleRetry(mrecSlot, mrecRetryRunnable);
                    return;
                }
                Bundle loadedBundle = new Bundle();
                loadedBundle.putLong("load_ms", System.currentTimeMillis() - requestTime);
                trackEvent("ad_mrec_loaded", loadedBundle);
                // The previous ad is swapped out first, and the flags reset because they always
                // describe the ad held in mrecAd.
                PAGBannerAd oldAd = mrecAd;
                mrecAd = ad;
                mrecShown = false;
                mrecShowFailed = false;
                ad.setAdInteractionCallback(new PAGBannerAdInteractionCallback() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdDismissed() {
                    }

                    @Override
                    public void onAdShowFailed(@NonNull PAGErrorModel error) {
                        // Callbacks from an ad that has since been replaced are ignored, so they
                        // cannot mark the current ad as failed or shown.
                        if (ad != mrecAd) return;
                        Log.d(logTag, "AD_SHOW_FAILED: Mrec, errNo = " + error.getErrorCode() + ", errMsg = " + error.getErrorMessage());
                        mrecShowFailed = true;
                        scheduleRetry(mrecSlot, mrecRetryRunnable);
                    }

                    @Override
                    public void onAdShowed() {
                        if (ad != mrecAd) return;
                        Log.d(logTag, "AD_SHOWED: Mrec, sinceLoad = " + (System.currentTimeMillis() - mrecAttachedAt) + "ms, reuse = " + mrecReuseCount);
                        mrecShown = true;
                        Bundle bundle = new Bundle();
                        // since_load_s is measured from the attach time set below, in whole
                        // seconds; for example, a show 4500 ms after attach gives 4.
                        bundle.putLong("since_load_s", (System.currentTimeMillis() - mrecAttachedAt) / 1000);
                        trackEvent("ad_mrec_shown", bundle);
                    }
                });

                View adView = ad.getBannerView();
                if (adView != null) {
                    mrecView = adView;
                    // The old ad is destroyed 3 s later on the handler rather than at once; the
                    // identity check keeps the new ad from being destroyed.
                    if (oldAd != null && oldAd != ad) {
                        handler.postDelayed(() -> oldAd.destroy(), 3000);
                    }
                    // A new view resets the reuse count, attach time and retry count, so the next
                    // backoff starts again at 60 s.
                    mrecReuseCount = 0;
                    mrecAttachedAt = System.currentTimeMillis();
                    mrecSlot.retryCount = 0;
                    mrecLoading = false;
                    mrecLoadedAt = System.currentTimeMillis();
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.lornelio.moviebox.mrec.banner.ad.loaded"));
                } else {
                    // An ad without a view is treated as a show failure, which also rules it out
                    // of reuse.
                    mrecShowFailed = true;
                    mrecLoading = false;
                    mrecLoadedAt = System.currentTimeMillis();
                    scheduleRetry(mrecSlot, mrecRetryRunnable);
                }
            }

            @Override
            public void onError(PAGErrorModel error) {
                // A null error is reported as code -1.
                int errNo = error != null ? error.getErrorCode() : -1;
                Log.d(logTag, "LOAD_FAILED: Mrec, errNo = " + errNo + ", loadMs = " + (System.currentTimeMillis() - requestTime));
                Bundle bundle = new Bundle();
                bundle.putInt("code", errNo);
                bundle.putLong("load_ms", System.currentTimeMillis() - requestTime);
                trackEvent("ad_mrec_failed", bundle);
                mrecLoading = false;
                mrecLoadedAt = System.currentTimeMillis();
                // Code 20001 ends this slot's retries here; every other code, including -1, goes
                // through scheduleRetry.
                if (errNo != 20001) {
                    scheduleRetry(mrecSlot, mrecRetryRunnable);
                }
            }
        });
    }

    /**
     * Tab Banner（320×50）加载入口：未展示的旧广告在复用窗口内可复用，否则发起新请求。
     */
    private void loadTabBanner() {
        if (appContext == null) return;
        long requestTime = System.currentTimeMillis();
        if (isRequestThrottled(tabBannerLoading, tabBannerRequestAt, tabBannerLoadedAt, requestTime)) return;
        // Same reuse rule as the MREC slot, with its own counters and the tab broadcast action.
        if (tabBannerView != null && !tabBannerShown && !tabBannerShowFailed
                && tabBannerReuseCount < 2 && (requestTime - tabBannerAttachedAt) < 300000) {
            tabBannerReuseCount++;
            Log.d(logTag, "REUSE: TabBanner, count = " + tabBannerReuseCount + ", age = " + (requestTime - tabBannerAttachedAt) + "ms");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                    new Intent("com.lornelio.moviebox.banner.ad.loaded"));
            return;
        }
        handler.removeCallbacks(tabBannerRetryRunnable);
        tabBannerSlot.retryScheduled = false;
        Log.d(logTag, "REQUEST: TabBanner, prevShown = " + tabBannerShown + ", prevShowFailed = " + tabBannerShowFailed + ", reuse = " + tabBannerReuseCount);
        tabBannerLoading = true;
        tabBannerRequestAt = requestTime;
        tabBannerSlot.retryPending = false;

        PAGBannerRequest request = new PAGBannerRequest(PAGBannerSize.BANNER_W_320_H_50);
        trackEvent("ad_tab_req", null);
        // Captured now because refreshTabBannerIfVisible sets tabRefreshing only around this
        // synchronous call; the flag is false again by the time the SDK calls back.
        boolean isRefresh = tabRefreshing;

        PAGBannerAd.loadAd("YOUR_PANGLE_BANNER_ID", request, new PAGBannerAdLoadCallback() {
            @Override
            public void onAdLoaded(PAGBannerAd ad) {
                if (ad == null) {
                    tabBannerLoading = false;
                    tabBannerLoadedAt = System.currentTimeMillis();
                    scheduleRetry(tabBannerSlot, tabBannerRetryRunnable);
                    return;
                }
                Bundle loadedBundle = new Bundle();
                loadedBundle.putLong("load_ms", System.currentTimeMillis() - requestTime);
                trackEvent("ad_tab_loaded", loadedBundle);
                PAGBannerAd oldAd = tabBannerAd;
                tabBannerAd = ad;
                tabBannerShown = false;
                tabBannerShowFailed = false;
                ad.setAdInteractionCallback(new PAGBannerAdInteractionCallback() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdDismissed() {
                    }

                    @Override
                    public void onAdShowFailed(@NonNull PAGErrorModel error) {
                        if (ad != tabBannerAd) return;
                        Log.d(logTag, "AD_SHOW_FAILED: TabBanner, errNo = " + error.getErrorCode() + ", errMsg = " + error.getErrorMessage());
                        tabBannerShowFailed = true;
                        scheduleRetry(tabBannerSlot, tabBannerRetryRunnable);
                    }

                    @Override
                    public void onAdShowed() {
                        if (ad != tabBannerAd) return;
                        Log.d(logTag, "AD_SHOWED: TabBanner, sinceLoad = " + (System.currentTimeMillis() - tabBannerAttachedAt) + "ms, reuse = " + tabBannerReuseCount);
                        tabBannerShown = true;
                        Bundle bundle = new Bundle();
                        bundle.putLong("since_load_s", (System.currentTimeMillis() - tabBannerAttachedAt) / 1000);
                        trackEvent("ad_tab_shown", bundle);
                        // Only a shown tab ad starts the 5 s refresh loop; the call is ignored if
                        // a tick is already posted.
                        scheduleTabRefresh();
                    }
                });

                View adView = ad.getBannerView();
                if (adView != null) {
                    tabBannerView = adView;
                    // The refresh counter restarts for the new ad, so it must again be visible for
                    // the full interval.
                    tabRefreshElapsedMs = 0;
                    // 延迟 3 秒销毁旧 ad
                    if (oldAd != null && oldAd != ad) {
                        handler.postDelayed(() -> oldAd.destroy(), 3000);
                    }
                    tabBannerReuseCount = 0;
                    tabBannerAttachedAt = System.currentTimeMillis();
                    tabBannerSlot.retryCount = 0;
                    tabBannerLoading = false;
                    tabBannerLoadedAt = System.currentTimeMillis();
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                            new Intent("com.lornelio.moviebox.banner.ad.loaded"));
                } else {
                    tabBannerShowFailed = true;
                    tabBannerLoading = false;
                    tabBannerLoadedAt = System.currentTimeMillis();
                    scheduleRetry(tabBannerSlot, tabBannerRetryRunnable);
                }
            }

            @Override
            public void onError(PAGErrorModel error) {
                Bundle bundle = new Bundle();
                bundle.putInt("code", error != null ? error.getErrorCode() : -1);
                bundle.putLong("load_ms", System.currentTimeMillis() - requestTime);
                trackEvent("ad_tab_failed", bundle);
                tabBannerLoading = false;
                tabBannerLoadedAt = System.currentTimeMillis();
                // 刷新请求失败时不重试
                if (!isRefresh) {
                    scheduleRetry(tabBannerSlot, tabBannerRetryRunnable);
                }
            }
        });
    }

    /**
     * 活动页 Banner 加载（320×50）。
     *
     * @param activity Activity 实例
     * @param bannerContainer 容器 ViewGroup，广告加载成功后添加到此容器
     */
    private void loadActivityBanner(Activity activity, ViewGroup bannerContainer) {
        // Returns silently without a target. This is also how a retry ends after onActivityGone or
        // releaseActivityBanner, because both null the stored activity and container.
        if (activity == null || bannerContainer == null || appContext == null) return;
        long requestTime = System.currentTimeMillis();
        // Unlike the other two slots there is no reuse path: every unthrottled call requests a new
        // ad.
        if (isRequestThrottled(activityBannerLoading, activityBannerRequestAt, activityBannerLoadedAt, requestTime)) return;
        handler.removeCallbacks(activityBannerRetryRunnable);
        activityBannerSlot.retryScheduled = false;
        // Stored before the request so that a later retry reloads into the same container.
        activityBannerActivity = activity;
        activityBannerContainer = bannerContainer;
        activityBannerLoading = true;
        activityBannerRequestAt = requestTime;
        activityBannerSlot.retryPending = false;

        PAGBannerRequest request = new PAGBannerRequest(PAGBannerSize.BANNER_W_320_H_50);
        PAGBannerAd.loadAd("YOUR_PANGLE_BANNER_ID", request, new PAGBannerAdLoadCallback() {
            @Override
            public void onAdLoaded(PAGBannerAd ad) {
                if (ad == null) {
                    activityBannerLoading = false;
                    activityBannerLoadedAt = System.currentTimeMillis();
                    scheduleRetry(activityBannerSlot, activityBannerRetryRunnable);
                    return;
                }
                ad.setAdInteractionCallback(new PAGBannerAdInteractionCallback() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdDismissed() {
                        activityBannerShown = false;
                    }

                    @Override
                    public void onAdShowFailed(@NonNull PAGErrorModel error) {
                        activityBannerShown = false;
                        scheduleRetry(activityBannerSlot, activityBannerRetryRunnable);
                    }

                    @Override
                    public void onAdShowed() {
                        activityBannerShown = true;
                    }
                });
                // The old view is removed from its parent without hiding the container, and the
                // old ad is destroyed at once, all before the new view is inserted.
                detachView(activityBannerView, false);
                if (activityBannerAd != null && activityBannerAd != ad) {
                    activityBannerAd.destroy();
                }
                activityBannerAd = ad;
                activityBannerView = ad.getBannerView();
                // The retry count resets for any non-null ad, even one that returns no view.
                activityBannerSlot.retryCount = 0;
                if (activityBannerView != null) {
                    // A view still attached elsewhere is removed first, because addView rejects a
                    // child that already has a parent.
                    if (activityBannerView.getParent() != null) {
                        ((ViewGroup) activityBannerView.getParent()).removeView(activityBannerView);
                    }
                    bannerContainer.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Index 0 places the banner before any other children already in the
                    // container.
                    bannerContainer.addView(activityBannerView, 0, lp);
                }
                activityBannerLoading = false;
                activityBannerLoadedAt = System.currentTimeMillis();
            }

            @Override
            public void onError(PAGErrorModel error) {
                activityBannerLoading = false;
                activityBannerLoadedAt = System.currentTimeMillis();
                // Every load error retries here; no error code is exempt.
                scheduleRetry(activityBannerSlot, activityBannerRetryRunnable);
            }
        });
    }

    /**
     * Preloads the app-open ad. It does nothing while a load runs, for ad-free users, before the
     * SDK is initialized, or while the held ad is still fresh. An expired ad is dropped and
     * reported before the new request.
     */
    public void loadOpenAd() {
        if (openAdLoading || MovieBoxApplication.getInstance().isAdOffPurchased() || !sdkInitialized) return;
        if (openAd != null) {
            if (isOpenAdFresh()) return;
            openAd = null;
            trackEvent("ad_open_expired", null);
        }
        openAdLoading = true;
        openAdLoadStartMs = System.currentTimeMillis();
        trackEvent("ad_open_req", null);
        PAGAppOpenRequest request = new PAGAppOpenRequest();
        request.setTimeout(6000);
        PAGAppOpenAd.loadAd("YOUR_PANGLE_OPEN_AD_ID", request, new PAGAppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(PAGAppOpenAd ad) {
                long loadMs = System.currentTimeMillis() - openAdLoadStartMs;
                Log.d(logTag, "LOAD_SUCCESS: OpenAd, loadMs = " + loadMs);
                Bundle bundle = new Bundle();
                bundle.putLong("load_ms", loadMs);
                trackEvent("ad_open_loaded", bundle);
                // Only a successful load sets openAdLoadedAt, which both the 30-minute freshness
                // check and the age_s event value read.
                openAd = ad;
                openAdLoadedAt = System.currentTimeMillis();
                openAdLoading = false;
            }

            @Override
            public void onError(PAGErrorModel error) {
                Bundle bundle = new Bundle();
                bundle.putLong("load_ms", System.currentTimeMillis() - openAdLoadStartMs);
                if (error != null) {
                    Log.d(logTag, "LOAD_FAILED: OpenAd, errNo = " + error.getErrorCode() + ", errMsg = " + error.getErrorMessage());
                    bundle.putInt("code", error.getErrorCode());
                }
                trackEvent("ad_open_failed", bundle);
                // Nothing reloads after a failure; the next loadOpenAd call, for example from
                // onStart, tries again.
                openAdLoading = false;
            }
        });
    }

    /**
     * Clears the activity banner's retries and target only when the given activity is the one it
     * was loaded for. The ad and its view stay until releaseActivityBanner.
     */
    public void onActivityGone(Activity activity) {
        if (activityBannerActivity != activity) return;
        handler.removeCallbacks(activityBannerRetryRunnable);
        activityBannerSlot.retryScheduled = false;
        activityBannerSlot.retryPending = false;
        activityBannerSlot.retryCount = 0;
        activityBannerActivity = null;
        activityBannerContainer = null;
    }

    /**
     * Marks the app as foreground. If initSdk already succeeded, loading starts here; otherwise
     * the init callback starts it.
     */
    public void onStart() {
        appForeground = true;
        if (sdkInitialized) {
            onSdkReady();
        }
    }

    /**
     * Stops the refresh loop and moves each posted banner retry into the pending state so that
     * onResume can repost it.
     */
    public void onPause() {
        paused = true;
        cancelTabRefresh();
        pauseRetry(tabBannerSlot, tabBannerRetryRunnable);
        pauseRetry(mrecSlot, mrecRetryRunnable);
        pauseRetry(activityBannerSlot, activityBannerRetryRunnable);
    }

    /**
     * Cancels every posted runnable and resets flags and load times so later loads are not
     * blocked. A loadedAt of 0 defeats the 60 s throttle, and cleared loading flags drop the 30 s
     * one.
     */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        tabRefreshScheduled = false;
        tabRefreshElapsedMs = 0;
        tabBannerSlot.retryPending = false;
        tabBannerSlot.retryScheduled = false;
        mrecSlot.retryPending = false;
        mrecSlot.retryScheduled = false;
        activityBannerSlot.retryPending = false;
        activityBannerSlot.retryScheduled = false;
        activityBannerLoadedAt = 0;
        mrecLoadedAt = 0;
        tabBannerLoadedAt = 0;
        openAdLoading = false;
        tabBannerLoading = false;
        mrecLoading = false;
        activityBannerLoading = false;
        releaseOpenAd();
        releaseBanners();
        releaseActivityBanner();
    }

    /**
     * Clears destroyed too, so the manager works again after onDestroy. The refresh loop resumes
     * only if the current tab ad has shown, and pending retries are reposted relative to their
     * slot's last load.
     */
    public void onResume() {
        destroyed = false;
        paused = false;
        if (MovieBoxApplication.getInstance().isAdOffPurchased()) return;
        if (tabBannerShown) scheduleTabRefresh();
        resumeRetry(tabBannerSlot, tabBannerRetryRunnable, tabBannerLoadedAt);
        resumeRetry(mrecSlot, mrecRetryRunnable, mrecLoadedAt);
        resumeRetry(activityBannerSlot, activityBannerRetryRunnable, activityBannerLoadedAt);
    }

    /**
     * Shows the preloaded app-open ad if every guard allows it; otherwise the listener gets
     * onAdFinished at once. The checks run in order: ad-free purchase, the application's adGuard
     * showing, 5 minutes since the last show, freshness, and an ad already showing. It never loads
     * a new ad itself.
     */
    public void showOpenAd(Activity activity, AdListener listener) {
        if (MovieBoxApplication.getInstance().isAdOffPurchased()) {
            if (listener != null) {
                listener.onAdFinished();
            }
        } else if (MovieBoxApplication.getInstance().adGuard != null && MovieBoxApplication.getInstance().adGuard.isShowing()) {
            if (listener != null) {
                listener.onAdFinished();
            }
        } else if (System.currentTimeMillis() - openAdShownAt < 300000L) {
            // 距上次展示不足 5 分钟，跳过
            trackEvent("ad_open_skip_guard", null);
            if (listener != null) {
                listener.onAdFinished();
            }
        } else {
            // When no fresh ad is available or one is already showing, the listener is told
            // onAdFinished at once.
            if (!isOpenAdFresh()) {
                if (openAd != null) {
                    trackEvent("ad_open_expired", null);
                }
                openAd = null;
                Log.d(logTag, "OpenAd is not available.");
                if (listener != null) {
                    listener.onAdFinished();
                }
                return;
            }
            if (openAdShowing) {
                if (listener != null) {
                    listener.onAdFinished();
                }
                return;
            }
            openAd.setAdInteractionListener(new PAGAppOpenAdInteractionCallback() {
                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdDismissed() {
                    // Dismissal and show failure both drop the ad so it is never shown twice; a
                    // new one needs another loadOpenAd call.
                    openAd = null;
                    openAdShowing = false;
                    if (listener != null) {
                        listener.onAdFinished();
                    }
                }

                @Override
                public void onAdShowFailed(@NonNull PAGErrorModel error) {
                    Log.d(logTag, "OpenAd onAdShowFailed() called");
                    openAd = null;
                    openAdShowing = false;
                    if (listener != null) {
                        listener.onAdFinished();
                    }
                }

                @Override
                public void onAdShowed() {
                    // The show time feeds the 5-minute guard above. age_s is whole seconds since
                    // the load; for example, an ad loaded 125000 ms earlier gives 125.
                    openAdShownAt = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    bundle.putLong("age_s", (openAdShownAt - openAdLoadedAt) / 1000);
                    trackEvent("ad_open_shown", bundle);
                    if (listener != null) {
                        listener.onAdShowed();
                    }
                }
            });
            try {
                // The flag is set before show so that a second call during the show returns at
                // once. If show throws, the flag is cleared and the caller is told the ad has
                // finished.
                openAdShowing = true;
                openAd.show(activity);
            } catch (Exception e) {
                Log.d(logTag, "throw exception in showing OpenAd");
                openAdShowing = false;
                if (listener != null) {
                    listener.onAdFinished();
                }
            }
        }
    }

    /**
     * False when consent handling was off at construction; otherwise this is the answer from the
     * consent information.
     */
    public boolean canRequestAds() {
        return consentInfo != null && consentInfo.canRequestAds();
    }

    /**
     * 重置重试计数后加载 Mrec Banner。
     */
    public void forceLoadMrec() {
        mrecSlot.retryCount = 0;
        // The throttle still applies, so a call within 60 s of the last completed load does
        // nothing.
        loadMrecBanner();
    }

    /**
     * 重置重试计数后加载活动页 Banner。
     *
     * @param activity Activity 实例
     * @param bannerContainer 容器 ViewGroup
     */
    public void forceLoadActivityBanner(Activity activity, ViewGroup bannerContainer) {
        activityBannerSlot.retryCount = 0;
        loadActivityBanner(activity, bannerContainer);
    }

    /**
     * 重置重试计数后加载 Tab Banner。
     */
    public void forceLoadTabBanner() {
        tabBannerSlot.retryCount = 0;
        loadTabBanner();
    }

    /**
     * 释放 Tab Banner 与 Mrec 资源。
     */
    public void releaseBanners() {
        // Stops refresh first so no tick reloads while the views are torn down. Detaching with
        // hideParent set removes each view and hides its container.
        cancelTabRefresh();
        detachView(tabBannerView, true);
        tabBannerView = null;
        if (tabBannerAd != null) {
            tabBannerAd.destroy();
            tabBannerAd = null;
        }
        detachView(mrecView, true);
        mrecView = null;
        if (mrecAd != null) {
            mrecAd.destroy();
            mrecAd = null;
        }
    }

    public void releaseOpenAd() {
        // Dropping the reference lets the next loadOpenAd request a new ad.
        openAd = null;
    }

    /**
     * 释放活动页 Banner。
     */
    public void releaseActivityBanner() {
        // Cancels retries and forgets the target before detaching, so no retry can reload into the
        // released container.
        handler.removeCallbacks(activityBannerRetryRunnable);
        activityBannerSlot.retryScheduled = false;
        activityBannerSlot.retryPending = false;
        activityBannerSlot.retryCount = 0;
        activityBannerActivity = null;
        activityBannerContainer = null;
        detachView(activityBannerView, true);
        activityBannerView = null;
        if (activityBannerAd != null) {
            activityBannerAd.destroy();
            activityBannerAd = null;
        }
    }

    /**
     * 请求 UMP 广告授权
     */
    public void requestConsent(Activity activity, ConsentFormCallback callback) {
        // Without consent information from the constructor, the callback is never invoked.
        if (consentInfo == null) return;

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(null)
                .build();

        // On success the form is loaded and shown only when the platform reports it is required;
        // on failure the update's FormError goes straight to the callback.
        consentInfo.requestConsentInfoUpdate(activity,
                params,
                // success
                () -> showConsentForm(activity, callback),
                // failure
                callback::onConsentFormDismissed
        );
    }

    /**
     * 加载并显示同意表单
     */
    private void showConsentForm(Activity activity, ConsentFormCallback callback) {
            loadAndShowConsentForm(activity, callback);
    }

    /**
     * GDPR: 按需加载并显示同意表单
     */
    private void loadAndShowConsentForm(Activity activity, ConsentFormCallback callback) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, callback::onConsentFormDismissed);
    }

    // ===== getter 方法 =====

    public View getMrecView() {
        return mrecView;
    }

    public View getTabBannerView() {
        return tabBannerView;
    }

    /**
     * Starts SDK initialization. Success marks the SDK ready and starts loading if onStart has
     * already run. Failure is only logged, so onSdkReady does not run and loadOpenAd keeps
     * returning early.
     */
    public void initSdk() {
        PAGMConfig mediationConfig = buildPangleConfig(appContext);
        PAGMSdk.init(appContext, mediationConfig, new PAGMSdk.PAGMInitCallback() {
            @Override
            public void success(PAGMInitSuccessModel initSuccessModel) {
                sdkInitialized = true;
                if (appForeground) {
                    onSdkReady();
                }
            }

            @Override
            public void fail(PAGErrorModel errorModel) {
                Log.d(logTag, "PAGInitCallback Mediation init fail: " + errorModel.getErrorMessage());
            }
        });
    }

    /**
     * Fresh means an ad is held and was loaded less than 30 minutes ago; for example, an ad loaded
     * 1,000,000 ms ago is fresh and one loaded 1,800,000 ms ago is not.
     */
    public boolean isOpenAdFresh() {
        return openAd != null
                && (System.currentTimeMillis() - openAdLoadedAt) < 1800000L;
    }

    public boolean isOpenAdShowing() {
        return openAdShowing;
    }

    /**
     * Builds the mediation config with a fixed app id and icon id, debug logging on and
     * multi-process support off.
     */
    private static PAGMConfig buildPangleConfig(Context context) {
        return new PAGMConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .appIcon(2131755008)
		.debugLog(true)
                .supportMultiProcess(false)
                .build();
    }

    /**
     * A load in flight for under 30 s blocks a request, and so does any load completed under 60 s
     * ago. For example, a load finished at 100 s blocks requests until 160 s. A load started at
     * 100 s and still running lets a request through at 131 s only if the last completion was at
     * least 60 s before.
     */
    private boolean isRequestThrottled(boolean loading, long requestTime, long loadedAt, long now) {
        if (loading && (now - requestTime) < 30000L) return true;
        return (now - loadedAt) < 60000L;
    }

    /**
     * Allows MREC retries only while the main activity is in front with tab 0, 1 or 3 selected.
     */
    private boolean canShowOnCurrentScreen() {
        MovieBoxApplication app = MovieBoxApplication.getInstance();
        MainActivity mainActivity = app.getMainActivity();
        if (mainActivity == null || app.getCurrentActivity() != mainActivity) return false;
        int tab = mainActivity.getCurrentTab();
        return tab == 0 || tab == 1 || tab == 3;
    }

    private void trackEvent(String name, Bundle bundle) {
        MovieBoxApplication.getInstance().sendAdEvent(name, bundle);
    }

    private void cancelTabRefresh() {
        handler.removeCallbacks(tabRefreshRunnable);
        tabRefreshScheduled = false;
    }

    /**
     * Only a posted retry is moved to pending; a slot with nothing posted keeps its pending flag
     * as it is.
     */
    private void pauseRetry(BannerRetryState slot, Runnable retryRunnable) {
        if (slot.retryScheduled) {
            handler.removeCallbacks(retryRunnable);
            slot.retryScheduled = false;
            slot.retryPending = true;
        }
    }

    /**
     * Reposts a pending retry to fire 60 s after the slot's last completed load, plus 500 ms, with
     * no backoff. For example, a load that ended 20 s ago gives 40.5 s, and one that ended 90 s
     * ago gives 0.5 s.
     */
    private void resumeRetry(BannerRetryState slot, Runnable retryRunnable, long loadedAt) {
        if (!slot.retryPending) return;
        slot.retryPending = false;
        long elapsed = System.currentTimeMillis() - loadedAt;
        long delay = Math.max(0, 60000L - elapsed);
        slot.retryScheduled = true;
        handler.postDelayed(retryRunnable, delay + 500);
    }

    /**
     * Counts one retry and posts it with exponential backoff, unless destroyed, ad-free or past
     * the limit from config key banner_retry_max (default 3). While paused, the retry is only
     * marked pending for onResume. The first retry waits 60.5 s, the second 120.5 s and the third
     * 240.5 s; the shift caps at 4, so 960.5 s is the longest wait.
     */
    private void scheduleRetry(BannerRetryState slot, Runnable retryRunnable) {
        if (destroyed || MovieBoxApplication.getInstance().isAdOffPurchased()) return;
        int maxRetries = MovieBoxApplication.getInstance().getConfigInt("banner_retry_max", 3);
        if (slot.retryCount >= maxRetries) {
            Log.d(logTag, "RETRY_GIVE_UP: count = " + slot.retryCount);
            return;  // 已达到最大重试次数，停止
        }
        slot.retryCount++;
        if (paused) {
            slot.retryPending = true;
            return;
        }
        // 指数退避：60 秒起，最多左移 4 位
        int exp = Math.min(slot.retryCount - 1, 4);
        long delay = 60000L << exp;
        slot.retryScheduled = true;
        handler.postDelayed(retryRunnable, delay + 500);
    }

    /**
     * The runnable has fired, so the flag is cleared before loading; a throttled load then leaves
     * no retry posted.
     */
    private void retryTabBanner() {
        tabBannerSlot.retryScheduled = false;
        loadTabBanner();
    }

    private void retryMrec() {
        mrecSlot.retryScheduled = false;
        // Off the allowed screens the retry is dropped, not made pending.
        if (!canShowOnCurrentScreen()) return;
        loadMrecBanner();
    }

    private void retryActivityBanner() {
        activityBannerSlot.retryScheduled = false;
        // Uses the stored target, which may be null after onActivityGone; loadActivityBanner then
        // returns.
        loadActivityBanner(activityBannerActivity, activityBannerContainer);
    }

    /**
     * Posts one 5 s tick of the refresh loop; the flag keeps at most one tick posted.
     */
    private void scheduleTabRefresh() {
        if (tabRefreshScheduled || paused || destroyed) return;
        tabRefreshScheduled = true;
        handler.postDelayed(tabRefreshRunnable, 5000L);
    }

    /**
     * Each 5 s tick adds 5000 ms while the tab ad has shown, is not reloading and is visible; with
     * the default 90 s setting, the reload fires on the 18th such tick. Hidden ticks add nothing.
     * The reload may still be throttled in loadTabBanner. The early returns end the loop until
     * scheduleTabRefresh is called again.
     */
    private void refreshTabBannerIfVisible() {
        tabRefreshScheduled = false;
        MovieBoxApplication app = MovieBoxApplication.getInstance();
        if (paused || destroyed || app.isAdOffPurchased()) return;
        int refreshSec = app.getConfigInt("tab_banner_refresh_sec", 90);
        if (refreshSec <= 0) return;
        if (tabBannerShown && !tabBannerLoading && isTabBannerVisible()) {
            tabRefreshElapsedMs += 5000L;
            if (tabRefreshElapsedMs >= refreshSec * 1000L) {
                tabRefreshElapsedMs = 0;
                Log.d(logTag, "REFRESH: TabBanner, visible " + refreshSec + "s");
                trackEvent("ad_tab_refresh", null);
                tabBannerSlot.retryCount = 0;  // 刷新时重置重试计数
                // Marks this load as a refresh so that its error queues no retry; loadTabBanner
                // reads the flag synchronously.
                tabRefreshing = true;
                loadTabBanner();
                tabRefreshing = false;
            }
        }
        scheduleTabRefresh();
    }


    /**
     * Visible means shown all the way up the view tree, in a visible window, and laid out with a
     * nonzero width.
     */
    private boolean isTabBannerVisible() {
        View view = tabBannerView;
        return view != null
                && view.isShown()
                && view.getWindowVisibility() == View.VISIBLE
                && view.getWidth() > 0;
    }

    /**
     * Removes the view from its parent, if it has one; hideParent also sets that parent to GONE.
     */
    private void detachView(View view, boolean hideParent) {
        if (view == null) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
            if (hideParent) {
                parent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Per-slot retry state. retryCount counts retries since the last view load or forced load;
     * retryScheduled means the slot's runnable is posted on the handler; retryPending means a
     * retry is owed but held until onResume.
     */
    private static class BannerRetryState {
        int retryCount;
        boolean retryScheduled;
        boolean retryPending;

        BannerRetryState() {
            this.retryCount = 0;
            this.retryScheduled = false;
            this.retryPending = false;
        }
    }

}
