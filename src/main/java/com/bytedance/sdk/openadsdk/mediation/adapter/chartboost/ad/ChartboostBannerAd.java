/*
 * Loads one Chartboost banner into a FrameLayout owned by this adapter and passes its events to
 * the mediation host. loadAd checks the context, slot id and size, then builds a container sized
 * to the matched banner. It creates the G2.b_2 view with this object as listener and calls c() on
 * it, so results arrive through the listener methods below. The load outcome goes to the
 * constructor's callback, while show and click events go to the inherited pagmBannerAdCallback,
 * which may still be null. onDestroy releases the banner and clears the reference that
 * isReadyStatus reads.
 */
package com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ad;

import H2.b_2;

import I2.a_2;
import I2.c_2;
import I2.d_2;
import I2.f_2;
import I2.h_2;
import I2.i_2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdLoadCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerAdConfiguration;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerSize;
import com.bytedance.sdk.openadsdk.mediation.adapter.banner.PAGMBannerUtils;
import com.bytedance.sdk.openadsdk.mediation.adapter.chartboost.ChartboostAdapterutils;
import com.bytedance.sdk.openadsdk.mediation.adapter.util.PAGMLog;
import com.bytedance.sdk.openadsdk.mediation.adapter.util.PAGMUtils;

public class ChartboostBannerAd extends PAGMBannerAd implements b_2 {

    private final PAGMBannerAdConfiguration mConfiguration;
    private final PAGMAdLoadCallback<PAGMBannerAd> mCallback;
    /**
     * Null until loadAd passes every check, and null again after onDestroy; isReadyStatus treats
     * null as not ready.
     */
    private G2.b_2 mChartboostBanner;
    /**
     * Returned by getBannerView; it stays null when loadAd exits early, so a failed first load
     * gives the host no view.
     */
    private FrameLayout mBannerContainer;

    public ChartboostBannerAd(
            PAGMBannerAdConfiguration configuration,
            PAGMAdLoadCallback<PAGMBannerAd> callback) {
        mConfiguration = configuration;
        mCallback = callback;
    }

    @Override
    public View getBannerView() {
        return mBannerContainer;
    }

    @Override
    public AdIsReadyStatus isReadyStatus() {
        if (mChartboostBanner != null && mChartboostBanner.f()) {
            return  AdIsReadyStatus.AD_IS_READY;
        }

        return AdIsReadyStatus.AD_IS_NOT_READY;
    }

    public void loadAd() {
        Context context = mConfiguration.getContext();
        String location = mConfiguration.getServerParameters().getString("adn_slot_id");
        // Checks run in the order context, slot id, size; each failure sends a single error to
        // mCallback and returns before any view is built.
        if (context == null) {
            PAGMErrorModel error = ChartboostAdapterutils.getAdapterError(100);
            mCallback.onFailure(error);
            return;
        }
        if (TextUtils.isEmpty(location)) {
            PAGMErrorModel error = ChartboostAdapterutils.getAdapterError(103);
            mCallback.onFailure(error);
            return;
        }

        final G2.b_2.a_2 chartboostAdSize = getChartboostBannerSizeFromPangleBannerSize();
        if (chartboostAdSize == null) {
            PAGMErrorModel unsupportedSizeError =
                    ChartboostAdapterutils.getAdapterError(104);
            mCallback.onFailure(unsupportedSizeError);
            return;
        }


        mBannerContainer = new FrameLayout(context);

        // The layout size is the matched banner's width and height, converted with
        // PAGMUtils.dip2px for this context.
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                PAGMUtils.dip2px(context, chartboostAdSize.getWidth()),
                PAGMUtils.dip2px(context, chartboostAdSize.getHeight()));

        // Passing this object as listener routes this banner's load, show and click events to the
        // methods below.
        mChartboostBanner = new G2.b_2(context, location, chartboostAdSize, this,ChartboostAdapterutils.getMediationInfo());
        mBannerContainer.addView(mChartboostBanner, bannerParams);

        mChartboostBanner.c();
    }

    // Only exact matches with a Chartboost banner size are supported.
    private G2.b_2.a_2 getChartboostBannerSizeFromPangleBannerSize() {
        PAGMBannerSize bestSize =
                PAGMBannerUtils.mappingSize(
                        mConfiguration.getServerParameters(),
                        mConfiguration.getPagBannerSize(),
                        ChartboostAdapterutils.getBannerSizeCollection());
        if (bestSize == null) {
            return null;
        }

        G2.b_2.a_2 chartboostAdSize;
        // Sizes are tried in the order STANDARD, MEDIUM, LEADERBOARD, and width and height must
        // both match. For example, a size with MEDIUM's width but a different height reaches the
        // else branch and returns null, which loadAd reports as error 104.
        if (bestSize.getWidth() == G2.b_2.a_2.STANDARD.getWidth()
                && bestSize.getHeight() == G2.b_2.a_2.STANDARD.getHeight()) {
            chartboostAdSize = G2.b_2.a_2.STANDARD;
        } else if (bestSize.getWidth() == G2.b_2.a_2.MEDIUM.getWidth()
                && bestSize.getHeight() == G2.b_2.a_2.MEDIUM.getHeight()) {
            chartboostAdSize = G2.b_2.a_2.MEDIUM;
        } else if (bestSize.getWidth() == G2.b_2.a_2.LEADERBOARD.getWidth()
                && bestSize.getHeight() == G2.b_2.a_2.LEADERBOARD.getHeight()) {
            chartboostAdSize = G2.b_2.a_2.LEADERBOARD;
        } else {
            return null;
        }

        return chartboostAdSize;
    }


    @Override
    public void onAdShown(i_2 showEvent, h_2 showFailure) {
        PAGMLog.e("chartboost_in_pangle","chartboost banner onAdShown");
        // A null showFailure means the show succeeded, so the host gets onAdShowed followed by
        // onAdReturnRevenue with no revenue data.
        if (showFailure == null) {
            if (pagmBannerAdCallback != null) {
                pagmBannerAdCallback.onAdShowed();
                pagmBannerAdCallback.onAdReturnRevenue(null);
            }
            PAGMLog.e("chartboost_in_pangle","chartboost banner show");
        } else {
            if(pagmBannerAdCallback != null){
                PAGMLog.e("chartboost_in_pangle","chartboost banner showFailed");
                // The error pairs showFailure.a().c() with the failure's text; without a host
                // callback only the log line at the top of the method remains.
                PAGMErrorModel showError = new PAGMErrorModel(
                        showFailure.a().c(), showFailure.toString());
                pagmBannerAdCallback.onAdShowFailed(showError);
            }
        }
    }

    @Override
    public void onAdLoaded(I2.b_2 cacheEvent, a_2 cacheError) {
        // On success the load callback fires before h() is called on the banner.
        if(cacheError == null){
            mCallback.onSuccess(this);
            mChartboostBanner.h();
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
    public void onAdClicked(d_2 clickEvent, c_2 clickError) {
        if (clickError == null) {
            if (pagmBannerAdCallback != null) {
                pagmBannerAdCallback.onAdClicked();
            }
        } else {
            PAGMLog.e("chartboost_in_pangle", "Chartboost banner ad has an error when clicked: " + clickError);
        }
    }

    @Override
    public void onImpressionRecorded(f_2 impressionEvent) {

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is skipped when no banner was created or onDestroy already ran; clearing the field
        // makes later isReadyStatus calls report not ready.
        if (mChartboostBanner != null) {
            mChartboostBanner.e();
            mChartboostBanner.d();
            mChartboostBanner = null;
        }
    }
}
