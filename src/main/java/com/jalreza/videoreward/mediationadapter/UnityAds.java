/*
 * Adapts the Unity Ads SDK to the AdapterBase lifecycle for rewarded video spots. init maps each
 * spot to a zone id and stores a game id from the configs. fetch checks that the registered zone
 * and game match the base-class parameters. It then either initializes the SDK once with the
 * shared listener or, on later fetches, calls that listener's onFetchCompleted directly. The
 * listener turns SDK events into the base-class callbacks, and show selects the zone before
 * playing.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.webapp.UnityAdsWebData;
import com.unity3d.ads.android.zone.UnityAdsZoneManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UnityAds extends AdapterBase {
	final private static String NAME = "UnityAds";
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
	/**
	 * Static and overwritten for every configured spot in init, so the last spot's game id is
	 * kept.
	 */
	private static String gameId;
	private AdstirVideoRewardResult result;
	/**
	 * Static, so the SDK is initialized once per process across all instances.
	 */
	private static boolean initialized;
	private String zoneId;
	private int spot_no;

	/**
	 * The fetch callbacks use spot_no and zoneId as set by the latest load.
	 */
	IUnityAdsListener listener = new IUnityAdsListener() {
		@Override
		public void onHide() {
			Log.d("onHide");
			onClose();
		}

		@Override
		public void onVideoStarted() {
			Log.d("onVideoStarted");
			onStart();
		}

		@Override
		public void onVideoCompleted(String rewardItemKey, boolean skipped) {
			Log.d("onVideoCompleted skipped:" + skipped);
			if (!skipped) {
				onReward();
			}
			// Finish is reported even for skipped videos; the reward only when not skipped.
			onFinished(result);
		}

		@Override
		public void onFetchCompleted() {
			if (zoneId == null) {
				onFailed(spot_no);
				return;
			}
			// The zone is set before checking availability, so canShowZone reflects this zone.
			com.unity3d.ads.android.UnityAds.setZone(zoneId);
			if (canShowZone(zoneId)) {
				Log.d("onFetchCompleted");
				onLoad(spot_no);
			} else {
				Log.d("onFetchCompleted::But error.");
				onFailed(spot_no);
			}
		}

		@Override
		public void onFetchFailed() {
			Log.d("onFetchFailed");
			onFailed(spot_no);
		}
		
		@Override
		public void onShow() {
			Log.d("onShow");
		}

	};

	@Override
	public void fetch(final int spot_no) {
		Log.d("UnityAds fetch " + spot_no);
		this.spot_no = spot_no;
		load();
	}

	public static void init(final Activity activity,
			final ArrayList<AdstirVideoRewardConfig> configs, final String mediaUserId) {
		UnityAds.mediaUserId = mediaUserId;
		
		try {
			synchronized (zoneIds) {
				for (final AdstirVideoRewardConfig config : configs) {
					if (!config.getClassName().equals(NAME))
						continue;
					for (final AdstirVideoRewardSpot spot : config.getSpots()) {
						final int spot_no = spot.getSpot();
						final AdstirVideoRewardParam param = spot.getParam();
						gameId = param.getParameter("gameID");
						zoneIds.put(spot_no, param.getParameter("zoneID"));
					}
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void resume(final Activity activity) {
		com.unity3d.ads.android.UnityAds.changeActivity(activity);
	}

	/**
	 * A null or empty zone falls back to the SDK-wide canShow. Otherwise the zone must be known to
	 * the zone manager, and a missing manager means false.
	 */
	public static boolean canShowZone(final String zoneId) {
		if (zoneId == null || zoneId.length() <= 0) {
			return com.unity3d.ads.android.UnityAds.canShow();
		}

		final UnityAdsZoneManager zoneManager = UnityAdsWebData.getZoneManager();
		if (zoneManager == null) {
			return false;
		}

		if (zoneManager.getZone(zoneId) != null) {
			return com.unity3d.ads.android.UnityAds.canShow();
		}

		return false;
	}

	@Override
	public void show(final int spot_no) {
		try {
			// Does nothing unless load has set a zone id.
			if (zoneId != null) {
				HashMap<String, Object> optionMap = new HashMap<String, Object>();
				// The user id is passed as the "sid" option only when it is known.
				if (mediaUserId != null)
					optionMap.put("sid", mediaUserId);
				com.unity3d.ads.android.UnityAds.setZone(zoneId);
				com.unity3d.ads.android.UnityAds.show(optionMap);
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void load() {

		Log.d("gameId = " + gameId);

		zoneId = zoneIds.get(spot_no);
		// These locals shadow the fields: the field values come from init's registry, the locals
		// from the base-class parameters.
		final String zoneId = getParameters().get("zoneID");
		final String gameId = getParameters().get("gameID");
		// Proceeds only if both zone ids and both game ids are non-null and equal. For example,
		// registered "z1" against parameter "z2" fails.
		if (!(this.zoneId != null && zoneId != null && this.zoneId.equals(zoneId) && UnityAds.gameId != null && gameId != null && UnityAds.gameId.equals(gameId))) {
			onFailed(spot_no);
			return;
		}

		try {
			if (!initialized) {
				// The listener's onFetchCompleted later reports load or failure for this spot.
				com.unity3d.ads.android.UnityAds.init(activity, gameId, listener);
				initialized = true;
			} else {
				// After the first init, the zone check runs immediately on the calling thread
				// instead of waiting for the SDK.
				listener.onFetchCompleted();
			}
		} catch (Exception e) {
			Log.e(e);
			onFailed(spot_no);
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void destroy() {
	}
}
