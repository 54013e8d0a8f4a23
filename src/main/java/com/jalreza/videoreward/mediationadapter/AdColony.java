/*
 * Adapts the AdColony video SDK to the mediation adapter contract. A static init pass maps each
 * configured spot number to its zone ID, stores an app ID, and configures the SDK once on the UI
 * thread with every zone; any later init call only resumes the SDK. Each instance's fetch reads
 * the shared initialized state for its spot and then either reports a load, reports a failure, or
 * starts a background poll while that state is still unknown. show plays a V4VC ad for the zone
 * captured during fetch, and the listener turns the outcome of the attempt into a result status
 * before reporting finish and close.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyException;
import com.jirbo.adcolony.AdColonyV4VCAd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AdColony extends AdapterBase implements AdColonyAdListener {
	public static String appId;
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
	public static HashMap<String, Integer> spots = new HashMap<String, Integer>();
	private static final String NAME = "AdColony";
	/**
	 * Set before the configure task runs, so a second init that arrives while that task is still
	 * queued already takes the resume branch.
	 */
	static boolean configured = false;
	/**
	 * Overwritten by every constructor call, so it holds the adapter created most recently.
	 */
	static AdColony lastInstance;
	private AdColonyV4VCAd v4vc_ad;
	private String zoneId;
	private AdstirVideoRewardResult result;
	//constructor
	public AdColony(){
		lastInstance = this;
		result = new AdstirVideoRewardResult();
	}
	@Override
	public void fetch(final int spot_no) {
		// Null means no init outcome has been recorded for this spot yet; true and false select
		// the load and failure branches below.
		Boolean status = AdColony.initialized.get(spot_no);
		Log.d("Adcolony:status:" + status);
		if(status == null){//not yet initialized
			Log.d("Adcolony::fetch Not initialized");
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Polls up to 2000 times at 10 ms intervals, roughly 20 seconds, before
					// reporting failure; an interrupted sleep is logged and polling continues.
					for(int i=0;i<2000;i++){
						try {
							Boolean status = AdColony.initialized.get(spot_no);
							if(status != null && status.booleanValue() == true){//wait for initialized
								return;
							}
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.e(e);
						}
					}
					//if time out
					onFailed(spot_no);
				}
			};
			Thread timerThread = new Thread(runnable);
			timerThread.start();
			instances.append(spot_no, this);
		}else if(status.booleanValue() == true){//initialized is successful
			String s_zoneId = zoneIds.get(spot_no);
			this.zoneId = getParameters().get("zoneID");
			// Reports a load only when this adapter's appID and zoneID parameters match what init
			// stored for the spot.
			if(appId.equals(getParameters().get("appID")) &&
					zoneId != null && zoneId.equals(s_zoneId)){//initialized spot is same as called spot
				onLoad(spot_no);
			}
		}else if(status.booleanValue() == false){//initialized is failed
			onFailed(spot_no);
		}
	}
	
	/**
	 * 初期化
	 */
	public static void init(final Activity activity, ArrayList<AdstirVideoRewardConfig> configList, String mediaUserId){
		try{
			synchronized (zoneIds){
				for(AdstirVideoRewardConfig config:configList){
					if(config.getClassName().equals("AdColony")){
						for(AdstirVideoRewardSpot spot:config.getSpots()){
							int spot_no = spot.getSpot();
							AdstirVideoRewardParam param = spot.getParam();
							// Overwritten for each AdColony spot, so the app ID of the last spot
							// processed is the one passed to configure.
							appId = param.getParameter("appID");
							zoneIds.put(spot_no, param.getParameter("zoneID"));
							spots.put(param.getParameter("zoneID"), spot_no);
						}
					}
				}
			}
			if(!configured){
				configured = true;
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							Collection<String> csl = zoneIds.values();
							String[] zoneList = new String[zoneIds.size()];
							zoneList = csl.toArray(zoneList);
							com.jirbo.adcolony.AdColony.configure(activity, "version:0,store:google", appId, zoneList);
						} catch (Exception e) {
							Log.e(e);
						}
					}
				});
			}else{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							com.jirbo.adcolony.AdColony.resume(activity);
						} catch (AdColonyException e) {
							Log.e(e);
						}
					}
				});
			}
		}catch(Exception e){
			Log.e(e);
		}
	}
	@Override
	public void show(int spot_no) {
		Log.d("AdColony show:"+this.zoneId);
		v4vc_ad = new AdColonyV4VCAd(zoneId);
		v4vc_ad.withListener(this);
		
		if(v4vc_ad!=null){
			v4vc_ad.show();
		}
	}
	@Override
	public void pause() {
		try {
			if(configured){
				com.jirbo.adcolony.AdColony.pause();
			}
		} catch (AdColonyException e) {
			Log.e(e);
		}
	}
	@Override
	public void resume(Activity activity) {
		try {
			if(configured){
				com.jirbo.adcolony.AdColony.resume(activity);
			}
		} catch (AdColonyException e) {
			Log.e(e);
		}
	}
	@Override
	public void destroy() {
		if (v4vc_ad != null) {
			v4vc_ad.withListener(null);
		}
	}
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// Checked in this order; if no flag matches, result keeps whatever status it was given by
		// an earlier attempt.
		if(ad.shown()) {
			result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
		}else if(ad.notShown()){
			result.setStatus(AdstirVideoRewardResult.Status.NOTSHOWN);
		}else if(ad.skipped()){
			result.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
		}else if(ad.noFill()){
			result.setStatus(AdstirVideoRewardResult.Status.NOFILL);
		}else if(ad.canceled()) {
			result.setStatus(AdstirVideoRewardResult.Status.CANCELED);
		}
		onFinished(result);
		onClose();
	}
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		onStart();
	}
}
