/*
 * Shows one web page, passed in the WebViewUrl extra, in a WebView with a progress bar and a close
 * button. init reads the URL, wires the views and posts a delayed handler message. The handler
 * then calls loadWebUrlToView, which enables JavaScript and loads the page through setWebView.
 * Links to intent:, market: or play.google.com addresses are taken out of the WebView and handed
 * to other activities, while other links load in place. Back steps through the page history before
 * closing.
 */
package com.lornelio.moviebox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class CARewardWebviewActivity extends Activity {
	private Context m_Context = null;

	private WebView m_wvNotification = null;
	private ProgressBar m_progressBar;
	private String m_strUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ca_reward_webview);
		m_Context = this;
		init();
	}

	// initialize webview UI
	private void init() {
		m_strUrl = getIntent().getStringExtra("WebViewUrl");
		// A missing or empty URL closes the activity before any view is looked up or the handler
		// message is posted, so nothing is ever loaded.
		if (m_strUrl == null || m_strUrl.isEmpty()) {
			finish();
			return;
		}

		m_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		m_progressBar.setProgress(0);

		findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// load browser
		m_hLoading.sendEmptyMessageDelayed(-1, 100);

		// The load message posted just above is handled on this thread's looper, so it can only
		// fire after init returns and this field has been set.
		m_wvNotification = (WebView) findViewById(R.id.wv_loading);
		m_wvNotification.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100, and at 100 the bar is reset to 0. For example, 40
				// shows as 40 percent, while a finished load shows an empty bar.
				m_progressBar.setProgress(progress);
				if (progress >= 100)
					m_progressBar.setProgress(0);
			}
		});

		m_wvNotification.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only these three kinds of URL are handled here, and every other URL gets the
				// default client behaviour. A plain market: or web URL parses to a view intent on
				// that URI, while an intent: URL carries its own action, data and package.
				if (url.startsWith("intent:") || url.startsWith("market:") || url.contains("play.google.com")) {
					Intent intent = null;
					// parse the url to an intent
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (Exception e) {
						// not well formed
						Log.w("Browser", "Bad URI " + url + ": " + e.getMessage());
						// Returning false lets the WebView try to load a URL that could not be
						// parsed.
						return false;
					}
					// check if an app can handle the intent
					if (getPackageManager().resolveActivity(intent, 0) == null) {
						// When no installed app handles the intent, the package it names, if any,
						// is searched for in the market app. True is returned even if that launch
						// fails, so the WebView does not navigate.
						String packagename = intent.getPackage();
						if (packagename != null) {
							// ask Google Play to install this package
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://search?q=pname:" + packagename));
							marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							try {
								startActivity(marketIntent);
							} catch (ActivityNotFoundException e) {
								Log.w("Browser", "No activity for " + marketIntent.getData() + ": " + e.getMessage());
							}
							return true;
						} else {
							return false;
						}
					} else {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Component and selector are cleared so the target is resolved only from
						// the intent's action, data and categories, not from a class named in the
						// link.
						intent.setComponent(null);
						intent.setSelector(null);
						if (view != null)
							intent.putExtra(getPackageName() + ".Origin", 1);
						try {
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// startActivityIfNeeded returns false when this activity is itself the
							// best match. That case, like an exception, ends in the false return
							// below, and the WebView loads the URL.
							if (startActivityIfNeeded(intent, -1)) {
								return true;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					return false;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			// Load errors get no handling in this class: nothing is shown or retried here.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == 4) { // KeyEvent.KEYCODE_BACK
			// Back first walks the WebView history, and only with no history left does it close
			// the activity.
			if (m_wvNotification.canGoBack()) {
				m_wvNotification.goBack();
				return true;
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created with no looper argument, so it is bound to the thread that builds the activity. Any
	 * message, whatever its what value, triggers the page load.
	 */
	private Handler m_hLoading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadWebUrlToView();
		}
	};

	public void loadWebUrlToView() {
		if (null == m_wvNotification)
			return;
		setWebView(m_strUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setWebView(String url) {
		if (m_wvNotification == null)
			return;

		WebSettings webSettings = m_wvNotification.getSettings();
		if (webSettings != null) {
			// JavaScript is switched on before each load, so every page loaded through this method
			// can run scripts.
			webSettings.setJavaScriptEnabled(true);
		}
		m_wvNotification.loadUrl(url);
	}
}
