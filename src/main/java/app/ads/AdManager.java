/*
 * Manages MAX interstitial and rewarded ads through AppLovin: once the SDK has initialised it
 * creates both ad objects, unless both purchases are present. Both ads are kept loaded with
 * growing retry delays, and one is shown either after a configured interval or at once. The public
 * methods and the two listeners share flags. showing marks an ad on screen, pendingResume decides
 * whether playerListener hears about a dismissal, and pausedByAd records that showAdNow paused the
 * player. initialize2 must run first; until both ads exist, the show methods do nothing.
 */
package app.ads;

import listener.AdDismissListener;

import app.media.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.google.android.exoplayer2.Player;

import app.player.PlayerProvider;

public class AdManager {

  private final MovieBoxApplication app;
  private final android.content.Context context;
  public MaxInterstitialAd interstitialAd = null;
  /**
   * Wall-clock milliseconds of the last interval show; starting at 0 makes the first showAdIfDue
   * call due at once.
   */
  private long lastShownTime = 0;
  /**
   * Read by both onAdHidden handlers; false suppresses the playerListener call for one dismissal,
   * after which it returns to true.
   */
  private boolean pendingResume = true;
  public MaxRewardedAd rewardedAd = null;
  private AdDismissListener playerListener = null;
  /**
   * Set only when showAdNow paused a playing player, so a reward restarts playback only in that
   * case.
   */
  private boolean pausedByAd = false;
  /**
   * Consecutive load failures per ad type; reset on success or once MAX_RETRIES is reached, and
   * each one lengthens the next retry delay.
   */
  private int interstitialRetries = 0;
  private int rewardedRetries = 0;
  /**
   * The no-argument Handler uses the Looper of the thread that constructs this manager, so retries
   * run there.
   */
  private final Handler retryHandler = new Handler();
  private final int MAX_RETRIES = 5;
  private boolean paused = false;
  private boolean showing = false;
  private boolean rewardedLoading = false;
  private boolean interstitialLoading = false;
  /**
   * Start of the latest interstitial load request, used only to detect a load that never called
   * back.
   */
  private long lastLoadTime = 0;

  public AdManager(Context context) {
    this.context = context;
    this.app = MovieBoxApplication.getInstance();
  }

  /**
   * Shows an ad only when video_ad_time seconds (default 600) have passed since lastShownTime.
   * With resume true it hands off to showAdNow. Otherwise it prefers the interstitial, leaves the
   * player alone, and pendingResume=false keeps playerListener silent on dismissal.
   */
  public void showAdIfDue(boolean resume) {
    if (interstitialAd != null || rewardedAd != null) {
      if ((interstitialAd == null || interstitialAd.isReady()) ||
          (rewardedAd == null || rewardedAd.isReady())) {
        if (!isShowing()) {
          long now = System.currentTimeMillis();
          int cfgSec = app.getConfigInt("video_ad_time", 600);
          // With 600 seconds the threshold is 600000 ms; the long literal keeps large configured
          // values from overflowing int.
          if (now - lastShownTime >= cfgSec * 1000L) {
            // Stored before showing so the later onAdHidden callback sees this call's choice.
            pendingResume = resume;
            if (resume) {
              // showAdNow does not set lastShownTime, so it is set here.
              lastShownTime = System.currentTimeMillis();
              showAdNow();
              return;
            }
            if (interstitialAd != null && interstitialAd.isReady()) {
              interstitialAd.showAd(app.getCurrentActivity());
            } else if (rewardedAd != null && rewardedAd.isReady()) {
              rewardedAd.showAd(app.getCurrentActivity());
            }
            // The interval is counted from this point, after the show request.
            lastShownTime = System.currentTimeMillis();
            // setPackage limits the broadcast to receivers inside this app.
            Intent bcast = new Intent("com.lornelio.moviebox.resumetimer.all.webview")
                    .setPackage("com.lornelio.moviebox");
            context.sendBroadcast(bcast);
          }
        }
      }
    }
  }

  /**
   * Skips the interval check entirely and, unlike showAdIfDue, prefers the rewarded ad.
   */
  public void showAdNow() {
    if (interstitialAd != null || rewardedAd != null) {
      if ((interstitialAd == null || interstitialAd.isReady()) ||
              (rewardedAd == null || rewardedAd.isReady())) {
        if (!isShowing()) {
          Intent bcast = new Intent("com.lornelio.moviebox.resumetimer.all.webview")
                  .setPackage("com.lornelio.moviebox");
          context.sendBroadcast(bcast);
          Player player = PlayerProvider.getPlayer();
          if (player != null && player.isPlaying()) {
            player.pause();
            pausedByAd = true;
          }
          if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd(app.getCurrentActivity());
          } else if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(app.getCurrentActivity());
          }
        }
      }
    }
  }

  /**
   * Unlike createRewarded, no load starts here; the interstitial loads only through
   * loadInterstitial.
   */
  private void createInterstitial() {
    interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID");
    interstitialAd.setListener(interstitialListener);
  }

  /**
   * Loads straight away, bypassing the rewardedLoading guard.
   */
  public void createRewarded() {
    rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID");
    rewardedAd.setListener(rewardedListener);
    rewardedAd.loadAd();
  }


  /**
   * Removing callbacks with a null token cancels every queued retry; zeroing the counters and
   * flags means the next load starts with no pending state or backoff.
   */
  public void pause() {
    paused = true;
    retryHandler.removeCallbacksAndMessages(null);
    interstitialRetries = 0;
    rewardedRetries = 0;
    interstitialLoading = false;
    rewardedLoading = false;
  }

  public void destroy() {
    if(interstitialAd != null){
      interstitialAd.destroy();
    }
    if(rewardedAd != null){
      rewardedAd.destroy();
    }
  }

  /**
   * Only clears the flag; queued retries cancelled by pause are not restored.
   */
  public void resume() {
    paused = false;
  }

  public void setPlayerListener(AdDismissListener listener) {
    this.playerListener = listener;
  }

  public void initialize2() {
    AppLovinSdkInitializationConfiguration initConfig =
            AppLovinSdkInitializationConfiguration.builder(
                            "YOUR_APPLOVIN_SDK_KEY")
                    .setMediationProvider("max")
                    .build();

    // onSdkInitialized runs as the completion callback, which is where the ads get created.
    AppLovinSdk.getInstance(context).initialize(initConfig, this::onSdkInitialized);
  }

  private void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
    // Ads are skipped only when both purchases are present; with just one of them, both ads are
    // still created.
    if (app.isAdOffPurchased() && app.isLicensePurchased())
      return;
    createInterstitial();
    createRewarded();
  }

  private final MaxAdListener interstitialListener = new MaxAdListener() {
    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
      Log.d("AppLovin", "Interstitial ad failed.");
      // Retries wait 2000, 4000, … 10000 ms; a sixth consecutive failure resets the counter
      // without scheduling. While paused the counter still grows, but nothing is posted.
      if (interstitialRetries < MAX_RETRIES) {
        interstitialRetries++;
        if (!paused) {
          retryHandler.postDelayed(this::retryLoad, interstitialRetries * 2000L);
        }
      } else {
        interstitialRetries = 0;
      }
      // Cleared so loadInterstitial does not treat the failed request as still pending.
      interstitialLoading = false;
    }

    private void retryLoad() {
      loadInterstitial();
    }

    @Override
    public void onAdLoaded(@NonNull MaxAd ad) {
      Log.d("AppLovin", "Interstitial ad loaded.");
      interstitialRetries = 0;
      interstitialLoading = false;
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
      // When custom_user_ad_enable is positive, the first displayed interstitial records in
      // preferences that the user has seen an ad.
      if (app.getConfigInt("custom_user_ad_enable", 0) > 0) {
        if (!PrefsHelper.getBooleanPref(context, "MovieBox", "custom_user_show_ad", false)) {
          PrefsHelper.setBooleanPref(context, "MovieBox", "custom_user_show_ad", true);
        }
      }
      showing = true;
    }

    @Override
    public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
      loadInterstitial();
    }

    @Override
    public void onAdHidden(@NonNull MaxAd ad) {
      // showing is cleared and a new ad requested before notifying, so the listener sees a manager
      // ready for the next show.
      showing = false;
      loadInterstitial();

      if (playerListener != null && pendingResume) {
        playerListener.onAdDismissed();
      }
      // Restored so a later showAdNow dismissal notifies by default.
      pendingResume = true;
    }

    @Override
    public void onAdClicked(@NonNull MaxAd ad) {}
  };

  private final MaxRewardedAdListener rewardedListener = new MaxRewardedAdListener() {
    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
      Log.d("AppLovin", "Reward ad failed.");
      // Same scheme as the interstitial but with 3000 ms steps, up to 15000 ms.
      if (rewardedRetries < MAX_RETRIES) {
        rewardedRetries++;
        if (!paused) {
          retryHandler.postDelayed(this::reloadRewarded, rewardedRetries * 3000L);
        }
      } else {
        rewardedRetries = 0;
      }
      rewardedLoading = false;
    }

    private void reloadRewarded() {
      // Calls loadAd directly, without checking or setting rewardedLoading.
      if (rewardedAd != null) rewardedAd.loadAd();
    }

    @Override
    public void onAdLoaded(@NonNull MaxAd ad) {
      Log.d("AppLovin", "Reward ad loaded.");
      rewardedRetries = 0;
      rewardedLoading = false;
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
      showing = true;
    }

    @Override
    public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
      reloadRewarded();
    }

    @Override
    public void onAdHidden(@NonNull MaxAd ad) {
      Log.d("RewardAd", "onAdHidden");
      if (playerListener != null && pendingResume) {
        playerListener.onAdDismissed();
      }
      pendingResume = true;
      showing = false;
      reloadRewarded();
    }

    @Override
    public void onAdClicked(@NonNull MaxAd ad) {}

    @Override
    public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
      // The player is touched only on the main activity's UI thread.
      Log.d("RewardAd", "onUserRewarded.");
      app.getMainActivity().runOnUiThread(this::resumePlayback);
    }

    private void resumePlayback() {
      // Playback restarts only if showAdNow paused it; a player the user paused stays paused.
      if (pausedByAd) {
        Player player = PlayerProvider.getPlayer();
        if (player != null) player.play();
        pausedByAd = false;
      }
    }
  };

  public boolean isAdReady() {
    return (interstitialAd != null && interstitialAd.isReady())
        || (rewardedAd != null && rewardedAd.isReady());
  }

  public boolean isInterstitialReady() {
    return interstitialAd != null && interstitialAd.isReady();
  }

  /**
   * True between onAdDisplayed and onAdHidden of either ad type.
   */
  public boolean isShowing() {
    return showing;
  }

  public void loadInterstitial() {
    // Does nothing before createInterstitial or while an ad is already loaded.
    if (interstitialAd == null || isInterstitialReady()) return;
    // A pending load that got no callback within a minute is requested again.
    if (interstitialLoading) {
      long elapsed = System.currentTimeMillis() - lastLoadTime;
      // A request started 45000 ms ago returns here; one started 70000 ms ago is logged and sent
      // again.
      if (elapsed < 60_000) return;
      Log.w("AppLovin", "Interstitial load got no callback for " + elapsed + "ms, requesting again.");
    }
    // Set before loadAd; the load callbacks clear it.
    interstitialLoading = true;
    lastLoadTime = System.currentTimeMillis();
    interstitialAd.loadAd();
  }

  /**
   * Same as loadInterstitial, with the same guards.
   */
  public void reloadInterstitial() {
    loadInterstitial();
  }
}
