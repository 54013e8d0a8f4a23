/*
 * Adapts the InMobi interstitial SDK to the AdapterBase lifecycle for rewarded video spots. init
 * registers each spot's property id and initializes the SDK; fetch then saves reward info to a
 * private file off the main thread, and only then builds and loads an interstitial on the UI
 * thread. SDK listener events are relayed to the base-class callbacks. On incentive completion it
 * signs a reward callback URL from the distribution response, falling back to the saved file when
 * that response or the user id is missing. It then records the URL and retries the GET.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Sha1;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.jalreza.webview.MraidWebView;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InMobi extends AdapterBase {
	/**
	 * Compared with each config's class name in init, so only spots configured for this adapter
	 * are registered.
	 */
	final private static String NAME = "InMobi";
	/**
	 * Placeholders are filled in onIncentCompleted in this order: spot id, nid, user, ad id, nonce
	 * (as rwd_id), currency, amount and SHA-1 validation.
	 */
	final private static String REWARDED_VIDEO_CALLBACK_URL = "http://vr.videoreward.example/video/reward/callback/inmobi_sdk?"
			+ "spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> propertyIds = new HashMap<Integer, String>();
	private IMInterstitial rewardedAd;
	private String propertyId;
	private AdstirVideoRewardResult result;
	private int spot_no;
	private AdstirVideoRewardDistResponse dist;

	@Override
	public void pause() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void fetch(final int spot_no) {
		Log.d("Inmobi fetch " + spot_no);
		// Null when init registered no InMobi spot with this number.
		propertyId = propertyIds.get(spot_no);
		this.spot_no = spot_no;
		// Disk checks and the file write run in the background; onPostExecute returns to the main
		// thread and either reports failure or starts load.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (!hasFreeSpace()) {
					return false;
				} else {
					return saveRewardInfos();
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (!result) {
					onFailed(InMobi.this.spot_no);
					return;
				}
				load();
			}
		}.execute();
	}
	
	/**
	 * Returns true only when the files directory has more than 1024*1024 = 1048576 bytes free, so
	 * exactly 1 MiB counts as too little.
	 */
	private boolean hasFreeSpace() {
		long freeSpace = activity.getFilesDir().getFreeSpace();
		if (freeSpace <= 1024 * 1024)
			return false;
		return true;
	}

	public static void init(final Activity activity,
			final ArrayList<AdstirVideoRewardConfig> configs, final String mediaUserId) {
		// Stored in the base-class user id that is later written to the reward file and the
		// callback URL.
		InMobi.mediaUserId = mediaUserId;

		try {
			synchronized (propertyIds) {
				for (final AdstirVideoRewardConfig config : configs) {
					if (!config.getClassName().equals(NAME))
						continue;
					for (final AdstirVideoRewardSpot spot : config.getSpots()) {
						final int spot_no = spot.getSpot();
						final AdstirVideoRewardParam param = spot.getParam();
						propertyIds.put(spot_no, param.getParameter("propertyID"));
						// Called once per spot, so a property shared by several spots is
						// initialized several times.
						com.inmobi.commons.InMobi.initialize(activity, param.getParameter("propertyID"));
					}
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void show(final int spot_no) {
		Log.d("InMobi Show:" + spot_no);
		// Relies on load having created rewardedAd; the spot number is only logged.
		rewardedAd.show();
	}

	@Override
	public void resume(Activity activity) {
		// Resuming builds and loads a fresh interstitial.
		load();
	}

	private void load() {
		Log.d("InMobi::load::Start");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("InMobi::load::Run");
				// Each load replaces rewardedAd, so listeners on any previous instance no longer
				// drive show.
				rewardedAd = new IMInterstitial(activity, propertyId);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tp", "c_adstir");
				params.put("tp-ver", MraidWebView.getSDKVersion());
				rewardedAd.setRequestParams(params);
				rewardedAd.setIMInterstitialListener(new IMInterstitialListener() {
					@Override
					public void onInterstitialLoaded(IMInterstitial imInterstitial) {
						// A load callback counts as success only if the interstitial reports
						// READY.
						if (imInterstitial.getState() != IMInterstitial.State.READY) {
							Log.d("onInterstitialLoaded Failed" + spot_no);
							onFailed(spot_no);
							return;
						}
						Log.d("onInterstitialLoaded " + spot_no);
						// propertyId is overwritten from the base-class parameters. If they hold
						// "B" while the spot is registered with "A", neither onLoad nor onFailed
						// is called.
						propertyId = getParameters().get("propertyID");
						String spot_propertyID = propertyIds.get(spot_no);
						if (null != spot_propertyID && propertyId.equals(spot_propertyID)) {
							onLoad(spot_no);
						}
					}

					@Override
					public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode imErrorCode) {
						Log.d("onInterstitialFailed");
						// These branches only log the code; every error ends in onFailed below.
						if (imErrorCode == IMErrorCode.DO_MONETIZE) {
							Log.d("IMErrorCode.DO_MONETIZE");
						} else if (imErrorCode == IMErrorCode.DO_NOTHING) {
							Log.d("IMErrorCode.DO_NOTHING");
						} else if (imErrorCode == IMErrorCode.INTERNAL_ERROR) {
							Log.d("IMErrorCode.INTERNAL_ERROR");
						} else if (imErrorCode == IMErrorCode.INVALID_REQUEST) {
							Log.d("IMErrorCode.INVALID_REQUEST");
						} else if (imErrorCode == IMErrorCode.NETWORK_ERROR) {
							Log.d("IMErrorCode.NETWORK_ERROR");
						} else if (imErrorCode == IMErrorCode.NO_FILL) {
							Log.d("IMErrorCode.NO_FILL");
						}
						onFailed(spot_no);
					}

					@Override
					public void onInterstitialInteraction(IMInterstitial imInterstitial, Map<String, String> stringStringMap) {
						Log.d("onInterstitialInteraction");
					}

					@Override
					public void onLeaveApplication(IMInterstitial imInterstitial) {
						Log.d("onLeaveApplication");
						// Leaving the application is reported as a click.
						onClicked();
					}

					@Override
					public void onDismissInterstitialScreen(IMInterstitial imInterstitial) {
						Log.d("onDismissInterstitialScreen");
						onClose();
					}

					@Override
					public void onShowInterstitialScreen(IMInterstitial imInterstitial) {
						Log.d("onShowInterstitialScreen");
						onStart();
					}
				});
				rewardedAd.setIMIncentivisedListener(new IMIncentivisedListener() {
					@Override
					public void onIncentCompleted(IMInterstitial imInterstitial, Map<Object, Object> rewardParams) {
						Log.d("onIncentCompleted:" + rewardParams);
						// Reward and finish are reported to the base class before the server
						// callback is attempted, with a new empty result.
						onReward();
						result = new AdstirVideoRewardResult();
						onFinished(result);

						new Thread(new Runnable() {
							@Override
							public void run() {
								String ua = Http.getUA(activity.getApplicationContext());
								String nonce = UUID.randomUUID().toString();
	
								dist = getDistResponse();
								// loadRewardInfos restores dist, the ad id and mediaUserId from
								// the entry saved by fetch; if that fails, no callback is sent.
								if (dist == null || mediaUserId == null) {
									Log.d("Load reward info from file");
									if (!loadRewardInfos()) {
										Log.d("--> Failed to load");
										return;
									}
								}

								try {
									// The hash input is spot id, nid, nonce, currency, amount and
									// user joined with no separators; the same nonce goes into the
									// URL as rwd_id.
									String concatinatedStr = "" + dist.getSpId() + dist.getNid() + nonce + dist.getCurrency()
											+ dist.getAmount() + mediaUserId;
									String validation = Sha1.generate(concatinatedStr);
									String url = String.format(Locale.getDefault(), REWARDED_VIDEO_CALLBACK_URL, dist.getSpId(),
											dist.getNid(), URLEncoder.encode(mediaUserId, "UTF-8"), getAdId(), nonce,
											URLEncoder.encode(dist.getCurrency(), "UTF-8"),
											URLEncoder.encode(dist.getAmount(), "UTF-8"), validation);

									Log.d("InMobi::Callback URL = " + url);
									// Recorded with a "0\t" prefix before any request;
									// clearSpecifiedUrl removes it after the first non-null
									// response.
									appendTrackUrl(activity.getApplicationContext(), "0\t" + url + "\n");

									// Up to 10 attempts, sleeping 60 seconds after each failed
									// one, so the thread can run about ten minutes.
									for (int i = 0; i < 10; i++) {
										String res = Http.getHttp(url, 10, ua);
										if (res != null) {
											Log.d("Run clearSpecifiedUrl");
											clearSpecifiedUrl(activity.getApplicationContext(), url);
											break;
										}
										try {
											Thread.sleep(60 * 1000);
										} catch (InterruptedException e) {
											Log.e(e);
										}
									}
								} catch (Exception e) {
									Log.e(e);
								}
							}
						}).start();
					}
				});
				rewardedAd.loadInterstitial();
			}
		});
	}

	/**
	 * Static lock shared by every instance so saveRewardInfos writes do not interleave.
	 */
	private static final Object ADSTIR_REWARD_INFO_FILELOCK = new Object();

	/**
	 * Reads the file whole, joining lines without newlines, and looks up the entry keyed by the
	 * current propertyId. Returns false if the file is missing or unparsable, the key is absent,
	 * or any field is missing.
	 */
	private boolean loadRewardInfos() {
		FileInputStream in = null;
		try {
			in = activity.openFileInput("adstir_reward_info.dat");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String lineBuffer;
			while ((lineBuffer = reader.readLine()) != null) {
				sb.append(lineBuffer);
			}
			String json = sb.toString();
			Log.d("Loaded json = " + json);

			JSONObject root = new JSONObject(json);
	        if (root.has(propertyId)) {
	        	final JSONObject info = root.getJSONObject(propertyId);
	        	this.setAdId(info.getString("ifa"));

	    		dist = new AdstirVideoRewardDistResponse();
	    		dist.setSpId(info.getInt("spid"));
	    		dist.setNid(info.getInt("nid"));
	    		dist.setCurrency(info.getString("currency"));
	    		dist.setAmount(info.getString("amount"));
	    		this.setDistResponse(dist);

	    		// Replaces the shared user id, which the callback URL and hash then use.
	    		mediaUserId = info.getString("user");
	        } else {
				return false;
	        }

			return true;
		} catch (Exception e) {
			Log.d(e);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.d(e);
			}
		}
	}

	/**
	 * Overwrites the file with a single entry keyed by propertyId, so only the most recently
	 * fetched property is kept. A null distribution response throws inside the try and returns
	 * false, which fetch reports as failure.
	 */
	private boolean saveRewardInfos() {
		synchronized (ADSTIR_REWARD_INFO_FILELOCK) {
			FileOutputStream out = null;
			PrintWriter writer = null;
			try {
				final AdstirVideoRewardDistResponse distResponse = getDistResponse();
				out = activity.openFileOutput("adstir_reward_info.dat", Activity.MODE_PRIVATE);
				// Double-brace anonymous JSONObject subclasses build the nested object inline.
				String json = new JSONObject() {{ put(propertyId, new JSONObject() {{
					put("spid", distResponse.getSpId());
					put("nid", distResponse.getNid());
					put("user", mediaUserId);
					put("ifa", getAdId());
					put("currency", distResponse.getCurrency());
					put("amount", distResponse.getAmount());
				}}); }}.toString();
				Log.d("ADSTIR_REWARD_INFO JSON = " + json);
				writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.print(json);
				writer.flush();
				return true;
			} catch (Exception e) {
				Log.d(e);
				return false;
			} finally {
				try {
					if (out != null)
						out.close();
					if (writer != null)
						writer.close();
				} catch (Exception e) {
					Log.d(e);
				}
			}
		}
	}

}
