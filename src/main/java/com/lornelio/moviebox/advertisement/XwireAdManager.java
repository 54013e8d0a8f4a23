/*
 * Wraps one in-feed ad client in a process-wide instance so that screens share the ads it loads.
 * loadAds creates the client and the other methods forward to it; every method except getAd does
 * nothing until loadAds has run.
 */
package com.lornelio.moviebox.advertisement;

import android.app.Activity;
import android.content.Context;

import io.xwire.ads.xwiread_sdk.client.XwireInFeedAdClient;
import io.xwire.ads.xwiread_sdk.entity.XwireAd;
import io.xwire.ads.xwiread_sdk.listener.OnReadyAdsListener;

import java.util.ArrayList;

public class XwireAdManager {

    private static XwireAdManager sInFeedAdManager;

    private XwireAdManager() {}

    public static synchronized XwireAdManager getInstance() {
        if (sInFeedAdManager == null) {
            sInFeedAdManager = new XwireAdManager();
        }
        return sInFeedAdManager;
    }

    private ArrayList<XwireAd> _adcropsXwireItemlist = new ArrayList<>();

    private XwireInFeedAdClient mXwireInFeedAdClient;

    public void loadAds(Context context, OnReadyAdsListener mOnReadyAdsListener) {
        // Each call builds a new client, dropping the previous one along with its ads.
        mXwireInFeedAdClient = new XwireInFeedAdClient(context, mOnReadyAdsListener);
    }

    public XwireAd getAd() {
        // loadAds must have run first, because until then the client is null.
        return mXwireInFeedAdClient.getAd();
    }

    public void sendImpression(XwireAd xwireAd) {
        if (mXwireInFeedAdClient != null) {
            mXwireInFeedAdClient.sendImpression(xwireAd);
        }
    }

    public void openAd(Activity activity, XwireAd xwireAd) {
        if (mXwireInFeedAdClient != null) {
            // An activity embedded in a parent passes that parent, so the ad opens from the
            // top-level activity.
            mXwireInFeedAdClient.openAd(activity.getParent() != null ? activity.getParent() : activity, xwireAd);
        }
    }

    public void refresh() {
        if (mXwireInFeedAdClient != null) {
            mXwireInFeedAdClient.refresh();
        }
    }
}
