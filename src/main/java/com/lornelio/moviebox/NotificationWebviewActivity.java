/*
 * Displays a page whose URL comes from the intent. A 100 ms delayed handler message starts a
 * background POST of an encrypted parameter set to that URL, and the response text is then loaded
 * into the WebView as HTML, with the URL as its base. A loading overlay covers the view until
 * progress reaches 75 or an error is reported. Link taps inside the page go to other apps through
 * ACTION_VIEW, except a close link, which finishes the activity.
 */
package com.lornelio.moviebox;

import Z1.AppUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.movie.encryption.RequestEncrypt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NotificationWebviewActivity extends Activity {
	/**
	 * A static handler holds the activity weakly, so a message that arrives after the activity is
	 * gone does nothing.
	 */
	private final MessageHandler handler = new MessageHandler(this);
	private RelativeLayout layoutLoading;
	private String url = "";
	private WebView webView;

	private void initViews() {
		url = getIntent().getStringExtra("WebViewUrl");
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		layoutLoading = findViewById(R.id.layout_loading_page);
		layoutLoading.setVisibility(View.VISIBLE);
		// The message only triggers reload; its what value is never read.
		handler.sendEmptyMessageDelayed(-1, 100L);

		webView = findViewById(R.id.webview_custom);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView webView, int i) {
				if (i >= 75) {
					layoutLoading.setVisibility(View.INVISIBLE);
				}
			}
		});
		// loadUrl swaps this client for UrlOverrideClient, so this error handler covers only the
		// time before the first fetch starts.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, int i, String s, String s2) {
				layoutLoading.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Does nothing when initViews finished early and never found the WebView.
	 */
	private void reload() {
		if (webView == null)
			return;
		loadUrl(url);
	}

	private static class MessageHandler extends Handler {
		private final WeakReference<NotificationWebviewActivity> activityRef;

		MessageHandler(NotificationWebviewActivity notificationWebviewActivity) {
			activityRef = new WeakReference<>(notificationWebviewActivity);
		}

		@Override
		public void handleMessage(@NonNull Message message) {
			NotificationWebviewActivity activity = activityRef.get();
			if (activity != null) {
				activity.reload();
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl(String str) {
		if (webView == null)
			return;
		webView.setWebViewClient(new UrlOverrideClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.resumeTimers();
		// The WebView never requests the URL itself; it only receives the body this task fetches.
		AppUtils.executeTask(new LoadPageTask(this), new String[]{str});
	}

	private static class LoadPageTask extends AsyncTask<String, Void, Boolean> {
		private String result = "";
		private final WeakReference<NotificationWebviewActivity> activityRef;
		private String url = "";

		LoadPageTask(NotificationWebviewActivity notificationWebviewActivity) {
			activityRef = new WeakReference<>(notificationWebviewActivity);
		}

		@Override
		protected Boolean doInBackground(String[] strArr) {
			url = strArr[0];
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			try {
				RequestEncrypt.getInstance().init();
				RequestEncrypt.getInstance().put("para1", MovieBoxApplication.getInstance().getPara1());
				RequestEncrypt.getInstance().put("para2", MovieBoxApplication.getInstance().getPara2());
				RequestEncrypt.getInstance().put("version", MovieBoxApplication.getInstance().getVersion());
				ArrayList arrayList = new ArrayList(1);
				arrayList.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));
				httpPost.setEntity(new UrlEncodedFormEntity(arrayList));
				HttpResponse execute = defaultHttpClient.execute(httpPost);
				StringBuilder sb = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(execute.getEntity().getContent()));
				while (true) {
					String readLine = bufferedReader.readLine();
					if (readLine != null) {
						sb.append(readLine).append("\n");
					} else {
						result = sb.toString();
						return Boolean.TRUE;
					}
				}
			} catch (Exception ignored) {

			}
			return Boolean.FALSE;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			// Runs for both outcomes, so a failed fetch loads an empty page.
			NotificationWebviewActivity activity = activityRef.get();
			if (activity != null)
				activity.webView.loadDataWithBaseURL(url, result, "text/html", "UTF-8", null);
			super.onPostExecute(bool);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.notification_webview);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent keyEvent) {
		// Back always finishes the activity rather than moving through web history.
		if (i == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(i, keyEvent);
	}

	private class UrlOverrideClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String str) {
			if (str.contains("close://about")) {
				finish();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ignored) {
				}
			}


			return true;
		}
	}
}
