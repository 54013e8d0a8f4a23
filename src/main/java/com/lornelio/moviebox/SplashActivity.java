/*
 * Splash screen that decides when to hand off to MainActivity. It skips ads when ad removal was
 * purchased, and otherwise shows the open ad or loads it and polls on the main thread until it is
 * ready or a timeout passes. AdListener callbacks from the ad manager stop the polling and, once
 * the ad finishes, start the main screen. On the way out, or when a new intent arrives, a
 * notification-open intent is turned into a delayed in-app broadcast, guarded so that each intent
 * is handled at most once.
 */
package com.lornelio.moviebox;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;

import app.ads.AdmobAdsManager;
import listener.AdListener;

public class SplashActivity extends AppCompatActivity implements AdListener {

    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread alongside the
     * activity callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable adCheckTask;
    private long startTime;
    /**
     * Set once a push intent has been turned into a broadcast; onNewIntent clears it so the next
     * notification is handled.
     */
    private boolean intentConsumed = false;


    @Override
    public void onAdShowed() {
        // Cancels any pending poll so it cannot time out and start MainActivity while the ad is on
        // screen.
        stopAdCheck();
    }

    public void stopAdCheck() {
        if (handler != null && adCheckTask != null) {
            handler.removeCallbacks(adCheckTask);
            Log.d("Pangle_Ads_Chk", "splash - Ad check handler stopped");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        // 광고제거 구매 시 로딩화면 건너뛰기
        if (MovieBoxApplication.getInstance().isAdOffPurchased()) {
            startMainActivity();
            return;
        }
        // Show the open ad if it is ready, otherwise load it and poll until it is
        AdmobAdsManager admobAdsManager = MovieBoxApplication.getInstance().consentManager;
        // Without an ad manager there is nothing to show or wait for, so the splash goes straight
        // to MainActivity.
        if (admobAdsManager != null) {
            admobAdsManager.onStart();
            if (admobAdsManager.isOpenAdFresh()) {
                admobAdsManager.showOpenAd(this, this);
            } else {
                admobAdsManager.loadOpenAd();
                startAdCheck();
            }
        } else {
            startMainActivity();
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent is a new notification, so the guard is reset before handling it.
        intentConsumed = false;
        handlePushIntent(intent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void handlePushIntent(Intent intent) {
        if (intent == null || intent.getAction() == null || !intent.getAction().equals("PB_OPEN_NOTIFICATION_INTENT"))
            return;
        // An intent relaunched from recent tasks carries the old extras, so it is ignored to avoid
        // replaying a notification.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;

        if (intentConsumed) return;
        intentConsumed = true;

        Bundle bundle = intent.getExtras();
        // Keys other than the five listed are ignored, and fields that are absent stay empty or 0;
        // a bundle without "type" produces no broadcast.
        if (bundle != null && bundle.containsKey("type")) {
            String type = "", msg = "", purchaseFlg = "";
            String url = "";
            int external = 0;
            for (String key : bundle.keySet()) {
                switch (key) {
                    case "type":
                        type = bundle.getString(key);
                        break;
                    case "message":
                        msg = bundle.getString(key);
                        break;
                    case "purchase_flg":
                        purchaseFlg = bundle.getString(key);
                        break;
                    case "url":
                        url = bundle.getString(key);
                        break;
                    case "external":
                        external = bundle.getInt(key);
                        break;
                }
            }
            if (external == 1) {
                // For example, url "page?id=3" with external 1 becomes
                // "page?id=3&target=_external".
                url += "&target=_external";
            }
            final String pushType = type;
            final String pushMsg = msg;
            final String pushPurchaseFlg = purchaseFlg;
            final String pushUrl = url;

            // Broadcast the push data after a one second delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent pushIntent = new Intent("com.lornelio.moviebox.base.push.show");
                pushIntent.setPackage("com.lornelio.moviebox");
                pushIntent.putExtra("push_type", pushType);
                pushIntent.putExtra("push_message", pushMsg);
                pushIntent.putExtra("purchase_flg", pushPurchaseFlg);
                pushIntent.putExtra("push_url", pushUrl);
                MovieBoxApplication.getInstance().sendBroadcast(pushIntent);
            }, 1000);
        }
    }

    private void startAdCheck() {
        startTime = System.currentTimeMillis();
        adCheckTask = new Runnable() {
            @Override
            public void run() {
                // Ends the loop once the activity is finishing, for example after
                // startMainActivity has already run.
                if (isFinishing()) return;

                AdmobAdsManager admobManager = MovieBoxApplication.getInstance().consentManager;
                if (admobManager != null) {
                    if (admobManager.isOpenAdFresh()) {
                        stopAdCheck();
                        admobManager.showOpenAd(SplashActivity.this, SplashActivity.this);
                        return;
                    }
                    // Polling every 200 ms from startTime gives about 40 checks before the 8000 ms
                    // limit logs a timeout event and moves on.
                    if (System.currentTimeMillis() - startTime >= 8000) {
                        MovieBoxApplication.getInstance().sendAdEvent("ad_open_wait_timeout", null);
                        startMainActivity();
                        return;
                    }
                    handler.postDelayed(this, 200);
                } else {
                    startMainActivity();
                }
            }
        };
        // The first check runs at once; later checks reschedule themselves.
        handler.post(adCheckTask);
    }

    private void startMainActivity() {
        // While the open ad is displayed the hand-off is refused; onAdFinished calls this method
        // again when the ad closes.
        if (MovieBoxApplication.getInstance().consentManager != null
                && MovieBoxApplication.getInstance().consentManager.isOpenAdShowing()) {
            Log.d("Pangle_Ads_Chk", "Ad is showing, blocking startMainActivity");
            return;
        }
        AdmobAdsManager adMgr = MovieBoxApplication.getInstance().consentManager;
        if (adMgr != null && !MovieBoxApplication.getInstance().isAdOffPurchased()) {
            adMgr.forceLoadTabBanner();
        }
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // The push is handled after MainActivity is started, and the 1 s broadcast delay gives it
        // time to come up.
        handlePushIntent(getIntent());
        finish();
        Log.d("Pangle_Ads_Chk", "start MainActivity");
    }



    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT", intentConsumed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MovieBoxApplication.skipResume = false;
        System.gc();
    }

    @Override
    public void onAdFinished() {
        startMainActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back presses are reported as unhandled without reaching the superclass key handling,
            // so the splash cannot be left with the back key.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
