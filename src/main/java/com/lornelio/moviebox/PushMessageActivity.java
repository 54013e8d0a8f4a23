/*
 * Shows a pushed message as a popup, with the app name as title and the push_message extra as
 * text. OK closes the popup and opens SplashActivity with the SplashToFrameTab action, passing on
 * the four push extras it received. Cancel and a tap on the outer area only close it. Whenever the
 * application has no HID yet, the popup also registers the device with the server and stores the
 * returned ids and configuration. It may then send privacy user info through setUserInfo.
 */
package com.lornelio.moviebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.http.HttpRequestConnection;
import app.callback.ApiCallback;
import com.lornelio.moviebox.utils.PreferenceUtils;
import com.lornelio.moviebox.utils.UIUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述: 推送消息显示窗口
 */
public class PushMessageActivity extends Activity {

	/*
	 * 全局上下文的应用程序控件引用.
	 */
	private Context _context;
	// 控件
	private TextView tvTitle;
	private TextView tvMessage;
	// 数据
	private String pushType;
	private String pushMessage;
	private String pushUrl;
	private String pushPurchaseFlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pushmessage);
		_context = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 功能描述：初始化窗体
	 */
	private void init() {
		// get intent
		Intent intent = getIntent();
		// With no intent the popup closes, but the outer-area listeners and the device
		// registration below still run.
		if (intent == null) {
			finish();
		} else {
			// title
			tvTitle = (TextView) findViewById(R.id.tv_title);
			// message
			tvMessage = (TextView) findViewById(R.id.tv_message);

			pushType = intent.getStringExtra("push_type");
			pushMessage = intent.getStringExtra("push_message");
			pushUrl = intent.getStringExtra("push_url");
			pushPurchaseFlg = intent.getStringExtra("purchase_flg");

			tvTitle.setText(getString(R.string.app_name));
			tvMessage.setText(pushMessage);

			// event handlers
			// -- OK
			findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// The click is handled on the UI thread, so this runnable runs at once. finish
					// only marks the popup to close, so the splash start still happens from it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent it = new Intent(PushMessageActivity.this, SplashActivity.class);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.setAction("SplashToFrameTab");
							it.putExtra("push_type", pushType);
							it.putExtra("push_message", pushMessage);
							it.putExtra("purchase_flg", pushPurchaseFlg);
							it.putExtra("push_url", pushUrl);
							startActivity(it);
						}
					});
				}
			});
			// -- Cancel
			findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// -- rlPushRoot
		findViewById(R.id.r_lyt_push_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// -- rllyt
		findViewById(R.id.r_lyt_pushcontent).setOnClickListener(new View.OnClickListener() {
			// This empty handler makes the message panel consume its taps, so they do not reach
			// the outer area, which would close the popup.
			@Override
			public void onClick(View v) {

			}
		});

		registerNewDevice();
	}

	protected void registerNewDevice() {
		// Registration runs only while no HID is stored, so once a response has set one, later
		// popups skip the request.
		if (TextUtils.isEmpty(MovieBoxApplication.getHID())) {

			HttpRequestConnection conn = new HttpRequestConnection(_context,
					new ApiCallback() {

						@Override
						public void onFailure(String startTag) {
						}

						@Override
						public void onError(String startTag, int errorCode) {
						}

						@Override
						public void onSuccess(String startTag, String rturnValue) {
							// The response is split on runs of three tabs: field 2 is the HID,
							// field 3 goes to setUidHid, and field 11 holds a JSON config object.
							// With only four fields, both ids are stored, values[11] throws into
							// the inner catch, and the set_user_info check still runs. With fewer
							// than three fields, nothing is stored.
							String[] values = rturnValue.split("\t\t\t");
							int i = 0;
							try {

								MovieBoxApplication.setHID(values[2]);
								((MovieBoxApplication) MovieBoxApplication.getContext())
										.setUidHid(values[3]);
								// set config extra
								try {
									JSONObject json = new JSONObject(values[11]);
									Iterator<String> itr = json.keys();

									if (itr != null) {
										Map<String, Object> config = ((MovieBoxApplication) MovieBoxApplication
												.getContext()).getConfigExtra();

										while (itr.hasNext()) {
											String key = itr.next();
											Object value = json.get(key);
											// Each key is copied into the shared config map before
											// the check. video_ad_play_period and
											// video_ad_play_count are also saved as ints in the
											// MovieBox preferences. A value that cannot be read as
											// an int stops the loop through the inner catch, so
											// later keys are not copied.
											config.put(key, value);
											if (key
													.equalsIgnoreCase("video_ad_play_period")
													|| key
															.equalsIgnoreCase("video_ad_play_count")) {
												i = json.getInt(key);
												PreferenceUtils
														.saveIntPref(
																_context,
																"MovieBox",
																key, i);
											}
										}
									}

								} catch (Exception error) {

								}

								// setUserInfo is called only when the merged config has
								// set_user_info equal to 1.
								if (((MovieBoxApplication) MovieBoxApplication
										.getContext()).getConfigExtraValue(
										"set_user_info", 0) == 1) {
									setUserInfo();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			conn.requestRegNewDevice();
		}
	}

	private void setUserInfo() {
		String local_privacy_user_info = PreferenceUtils.getStringPref(
				_context, "MovieBox",
				"user_info", "");

		String server_privacy_user_info = MovieBoxApplication
				.getPrivacyUserInfo();

		// Nothing is sent when the application holds no privacy user info.
		if (TextUtils.isEmpty(server_privacy_user_info))
			return;

		String md5_privacy_user_info = UIUtils.generateMd5(
				server_privacy_user_info).toLowerCase();

		// The stored value is a lowercase MD5 of the last info sent, so unchanged info sends no
		// request.
		if (local_privacy_user_info.equalsIgnoreCase(md5_privacy_user_info))
			return;

		// The new hash is saved before the request is made, and the callbacks ignore the result,
		// so a failed send is not repeated for the same info.
		PreferenceUtils.saveStringPref(_context,
				"MovieBox",
				"user_info", md5_privacy_user_info);

		HttpRequestConnection conn = new HttpRequestConnection(_context,
				new ApiCallback() {

					@Override
					public void onFailure(String startTag) {
					}

					@Override
					public void onError(String startTag, int errorCode) {
					}

					@Override
					public void onSuccess(String startTag, String rturnValue) {
					}
				});

		conn.requestSetUserInfo(server_privacy_user_info);
	}
}
