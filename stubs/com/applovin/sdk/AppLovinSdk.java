// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): the served SDK would call
// AppLovin's ad servers from every run and test, so this stand-in answers instead. Initialisation
// completes at once; no ad ever fills (see mediation/ads/MaxInterstitialAd), so the callers'
// failure and retry paths run.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
