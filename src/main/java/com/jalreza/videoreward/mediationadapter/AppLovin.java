/*
 * Adapts AppLovin's incentivized interstitial to the mediation adapter contract. A static init
 * pass records each configured spot's SDK key and the shared media user ID. fetch, and later
 * resume, then build an SDK instance for that key on the UI thread and preload an ad. A load is
 * reported only when the ad is ready and the adapter's own sdkKey parameter matches the configured
 * key. show attaches reward, playback, display and click listeners whose callbacks share the
 * success and isReward fields, so the reward decision is built up across several callbacks and
 * delivered when the ad is hidden.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppLovin extends AdapterBase {
	private static final String NAME = "AppLovin";
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> sdkKeys = new HashMap<Integer, String>();
	private String sdkKey;
	private AdstirVideoRewardResult result;
	/**
	 * Static and replaced on every init call, so all instances use the user identifier from the
	 * most recent call.
	 */
	private static String mediaUserId;
	private int spot_no;
	/**
	 * Set by the reward and playback callbacks and read in adHidden to decide whether onReward
	 * fires.
	 */
	boolean success = false;
	/**
	 * Becomes true only through userRewardVerified, and show resets it to false before each
	 * display.
	 */
	boolean isReward = false;

	protected AppLovinIncentivizedInterstitial rewardedAd;
	@Override
	public void fetch(int spot_no) {
		this.spot_no = spot_no;
		Log.d("AppLovin fetch " + spot_no);
		// load reads spot_no from the field, so it must be stored before this call.
		load(this.activity);
	}

	public static void init(final Activity activity, ArrayList<AdstirVideoRewardConfig> configList, String mediaUserId){
		
		try{
			synchronized (sdkKeys){
				AppLovin.mediaUserId = mediaUserId;
				for(AdstirVideoRewardConfig config:configList){
					if(config.getClassName().equals("AppLovin")){
						for(AdstirVideoRewardSpot spot:config.getSpots()){
							int spot_no = spot.getSpot();
							AdstirVideoRewardParam param = spot.getParam();
							sdkKeys.put(spot_no, param.getParameter("sdkKey"));
						}
					}
				}
			}
		}
		catch(Exception e){
			Log.e(e);
		}
	}

	private void load(final Activity activity){
		Log.d("AppLovin::load::Start");
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Log.d("AppLovin::load::Run");

				String sdkKey = AppLovin.sdkKeys.get(spot_no);

				AppLovinSdkSettings settings = new AppLovinSdkSettings();
				// A spot that init never configured fails here before any SDK instance is created.
				if(sdkKey == null){
					onFailed(spot_no);
					return;
				}
				AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey,
						settings,
						activity.getApplicationContext());
				rewardedAd = AppLovinIncentivizedInterstitial.create(sdk);
				Log.d("mediaUserId::" + mediaUserId);
				if(mediaUserId != null){
					rewardedAd.setUserIdentifier(mediaUserId);
				}

				// Preload an ad
				rewardedAd.preload(new AppLovinAdLoadListener() {
					@Override
					public void failedToReceiveAd(int error) {
						Log.d("AppLovin::load::failed::errorCode->" + error);
						onFailed(spot_no);
					}

					@Override
					public void adReceived(AppLovinAd ad) {
						// getDistResponse must also be non-null; when either check fails, failure
						// is reported.
						if(rewardedAd.isAdReadyToDisplay() && getDistResponse() != null){
							Log.d("AppLovin::adReceived::success");
							AppLovin.this.sdkKey = getParameters().get("sdkKey");
							String s_sdkKey = AppLovin.sdkKeys.get(spot_no);
							// A key mismatch between the adapter parameter and the init map
							// reports neither load nor failure.
							if(s_sdkKey != null && AppLovin.this.sdkKey != null && AppLovin.this.sdkKey.equals(s_sdkKey)){
								onLoad(spot_no);
							}
						}
						else{
							Log.d("AppLovin::adReceived::failed");
							onFailed(spot_no);
						}
					}
				});
			}
		});
	}

	/**
	 * Formats the current time as, for example, 2024/01/05 13:07:09 in the default time zone; used
	 * only for logging.
	 */
	public static String getNowDate(){
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		final Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}

	@Override
	public void show(final int spot_no) {

		Log.d("AppLovin Show:" + spot_no);
		isReward = false;
		// Show a preloaded ad

		rewardedAd.show(activity,
				new AppLovinAdRewardListener() {

			public void userRewardVerified(final AppLovinAd ad, final Map response) {

				isReward = true;
				// Sets success directly, so a verification that arrives after playback ended still
				// leads to a reward at adHidden.
				success = true;

				Log.d("リワード承認：：：：" + getNowDate());
			}

			public void userOverQuota(final AppLovinAd ad, final Map response) {
				success = false;
				Log.d("AppLovin::userOverQuota");
				// Every rejection path clears success, which keeps adHidden from calling onReward.
				onRewardCanceled();
			}

			public void userRewardRejected(final AppLovinAd ad, final Map response) {
				success = false;
				Log.d("AppLovin::userRewardRejected");
				onRewardCanceled();
			}

			public void validationRequestFailed(final AppLovinAd ad, final int responseCode) {
				success = false;
				Log.d("AppLovin::validationRequestFailed");
				onRewardCanceled();
			}

			public void userDeclinedToViewAd(final AppLovinAd ad) {
				success = false;
				Log.d("AppLovin::userDeclinedToViewAd");
				onRewardCanceled();
			}
		},
		new AppLovinAdVideoPlaybackListener() {
			@Override
			public void videoPlaybackBegan(AppLovinAd ad) {
				Log.d("AppLovin::videoPlaybackBegan");
				onStart();
			}

			@Override
			public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
				Log.d("AppLovin::videoPlaybackEnded");
				Log.d("動画再生終了：：：：" + getNowDate());

				// Worked case: fullyWatched true and isReward true gives success true and a reward
				// at adHidden, while a partial view gives false unless a verification arrives
				// later.
				success = fullyWatched  && isReward;
				onFinished(result);
			}
		},
		new AppLovinAdDisplayListener() {
			@Override
			public void adHidden(AppLovinAd ad) {
				Log.d("AppLovin::adHidden");

				// onReward always comes before onClose, so the reward is reported while the ad is
				// still being closed out.
				if(success)	onReward();
				onClose();
			}

			@Override
			public void adDisplayed(AppLovinAd ad) {
				Log.d("AppLovin::adDisplayed");
			}
		},
		new AppLovinAdClickListener() {
			@Override
			public void adClicked(AppLovinAd ad)
			{
				Log.d("AppLovin::adClicked");
				onClicked();
			}
		});

	}

	@Override
	public void destroy() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void resume(Activity activity) {
		Log.d("AppLovin::resume");
		// Each resume builds a new SDK instance and preloads a fresh ad for the stored spot_no,
		// replacing rewardedAd.
		load(activity);
	}
}
