/*
 * Places an inline banner from the ad SDK into a caller's view group and removes it again, using
 * one process-wide instance. createBanner registers and starts a spot, adds a hidden container and
 * shows it when the SDK reports that an ad is ready. createBannerPlayer shows the same spot in a
 * second container without registering, starting or listening, so it depends on createBanner
 * having run first. removeBanner stops the spot and detaches whichever containers are attached.
 */
package com.lornelio.moviebox.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class BottomAdManager {

    final String LOG_TAG = "BottomAdManager";

    private static BottomAdManager bottomAdManager;

    /**
     * Becomes true on the first ready callback and is never reset, so the loaded broadcast goes
     * out at most once per process.
     */
    private boolean isCreated = false;

    public static synchronized BottomAdManager getInstance() {
        if (bottomAdManager == null) {
            bottomAdManager = new BottomAdManager();
        }
        return bottomAdManager;
    }

    private FrameLayout _banner;
    private FrameLayout _bannerPlayer;

    public void createBanner(Activity activity, ViewGroup viewGroup) {
        if (activity == null || viewGroup == null) {
            return;
        }
        _banner = new FrameLayout(activity);
        ImobileSdkAd.registerSpotInline(activity,
                "YOUR_PUBLISHER_ID", "YOUR_MEDIA_ID", "YOUR_SPOT_ID");
        // The listener keeps the activity passed in here and sends its broadcast through that
        // activity.
        ImobileSdkAd.setImobileSdkAdListener("YOUR_SPOT_ID", new ImobileSdkAdListener() {
            @Override
            public void onAdReadyCompleted() {
                Log.d(LOG_TAG, "onReceiveAd");
                if (_banner != null) {
                    _banner.setVisibility(View.VISIBLE);
                }
                if (isCreated == false) {
                    Intent intent = new Intent();
                    intent.setAction("com.lornelio.moviebox.banner.ad.loaded");
                    // Only the first ready ad announces "com.lornelio.moviebox.banner.ad.loaded";
                    // later ready callbacks only keep the banner visible.
                    activity.sendBroadcast(intent);
                }
                isCreated = true;
            }

            @Override
            public void onFailed(FailNotificationReason reason) {
                Log.d(LOG_TAG, "onFailedToReceiveAd");
            }

            @Override
            public void onAdCliclkCompleted() {
                Log.d(LOG_TAG, "onClick");
            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewGroup.addView(_banner, layoutParams);
        ImobileSdkAd.start("YOUR_SPOT_ID");
        ImobileSdkAd.showAd(activity, "YOUR_SPOT_ID", _banner);
        // The container stays GONE until onAdReadyCompleted makes it visible, so no empty space
        // shows before an ad arrives.
        _banner.setVisibility(View.GONE);
    }

    public void createBannerPlayer(Activity activity, ViewGroup viewGroup) {
        if (activity == null || viewGroup == null) {
            return;
        }
        _bannerPlayer = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewGroup.addView(_bannerPlayer, layoutParams);
        ImobileSdkAd.showAd(activity, "YOUR_SPOT_ID", _bannerPlayer);
    }

    public void removeBanner() {
        // A container is nulled only when it has a parent; a detached container keeps its
        // reference.
        if (_banner == null && _bannerPlayer == null) {
            return;
        }
        if (_banner != null) {
            ViewGroup parent = (ViewGroup) _banner.getParent();
            if (parent != null) {
                ImobileSdkAd.stop("YOUR_SPOT_ID");
                parent.removeView(_banner);
                _banner = null;
                // The caller's group is hidden too, so it must be made visible again before a new
                // banner in it can be seen.
                parent.setVisibility(View.GONE);
            }
        }
        if (_bannerPlayer != null) {
            ViewGroup parent = (ViewGroup) _bannerPlayer.getParent();
            if (parent != null) {
                ImobileSdkAd.stop("YOUR_SPOT_ID");
                parent.removeView(_bannerPlayer);
                _bannerPlayer = null;
                parent.setVisibility(View.GONE);
            }
        }
    }
}
