/*
 * Shows a full-screen web page whose URL comes from the app config key "app_url", and posts device
 * identifiers to it as a form field. init reads the URL, shows a waiting panel and schedules the
 * load through m_hLoading after 100 ms. setWebView then sends the POST and installs
 * AdvertisingWebClient, which turns the page's special links into close, don't-show-again and
 * external-browser actions.
 */
package com.lornelio.moviebox.advertisement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.utils.PreferenceUtils;
import com.lornelio.moviebox.utils.UIUtils;
import com.movie.encryption.RequestEncrypt;

import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class AdvertisingWebviewActivity extends Activity{
	private Context m_Context = null;
	private WebView m_wvAdvertising = null; // 动态跳转页面
	private LinearLayout m_llytLoadingPanelWaiting = null;
	
	private String m_strUrl = "";
	private String m_strAppId = "";
	private boolean m_bDontShowMore = false; // 是否再也不显示
	
	/**
	 * Any message runs the load. init sends one with a 100 ms delay, so setWebProgress has already
	 * run by then.
	 */
	private Handler m_hLoading = new Handler(){
		public void handleMessage(Message msg) {
			loadWebUrlToView();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertising_webview);
		m_Context = this;
		
		init();
	}
	
	private void init()
	{
		m_strUrl = ((MovieBoxApplication)MovieBoxApplication.getContext()).getConfigExtraValue("app_url", "");
		if( TextUtils.isEmpty(m_strUrl))
			return;
		
		// get custom appId
		if (m_strUrl.contains("?") && m_strUrl.lastIndexOf("?")<m_strUrl.length()-1) 
			m_strAppId = m_strUrl.substring(m_strUrl.lastIndexOf("?") + 1);
		else m_strAppId = "";
		
		m_wvAdvertising = (WebView)findViewById(R.id.wv_loading);
		m_llytLoadingPanelWaiting = (LinearLayout)findViewById(R.id.llyt_loading_panel_waiting);
		
		m_llytLoadingPanelWaiting.setVisibility(View.VISIBLE);
		m_hLoading.sendEmptyMessageDelayed(-1, 100);
		
		setWebProgress();
	}
	
	protected void setWebProgress()
	{
		m_wvAdvertising.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Hides the waiting panel once progress reaches 75 rather than waiting for 100.
				if(newProgress >= 75)
				{
					m_llytLoadingPanelWaiting.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// setWebView later installs AdvertisingWebClient, which replaces this client and its error
		// handler.
		m_wvAdvertising.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				m_llytLoadingPanelWaiting.setVisibility(View.INVISIBLE);
			}			
		});
	}
	
	protected void loadWebUrlToView()
	{
		if (m_wvAdvertising == null)
			return;
		
		setWebView();
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	protected void setWebView()
	{
		if(m_wvAdvertising == null)
			return;
		
		m_wvAdvertising.setWebViewClient(new AdvertisingWebClient());
		WebSettings webSettings = m_wvAdvertising.getSettings();
		if(webSettings != null)
			webSettings.setJavaScriptEnabled(true);
		
		// resumeTimers is process-wide and resumes JavaScript timers in every WebView.
		m_wvAdvertising.resumeTimers();
		
		// The shared encryptor is initialised before the three values are put, and toJsonParam2
		// below builds its result from them.
		RequestEncrypt.getInstance().init();
		RequestEncrypt.getInstance().put("para1", MovieBoxApplication.getHID());
		RequestEncrypt.getInstance().put("para2", ((MovieBoxApplication)MovieBoxApplication.getContext()).getUidHid());
		RequestEncrypt.getInstance().put("version", MovieBoxApplication.getVersion());
		
		try 
		{
			String param = null;
			// The JSON string is URL-encoded as UTF-8 and sent as the single form field "param" in
			// a POST to m_strUrl.
			param = "param=" + URLEncoder.encode(RequestEncrypt.getInstance().toJsonParam2(), "UTF-8");
			m_wvAdvertising.postUrl(m_strUrl, EncodingUtils.getBytes(param, "BASE64"));
		} 
		catch (Exception e) 
		{
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class AdvertisingWebClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{	
			// contains() matches the scheme anywhere in the URL.
			if(url.contains("close://about"))
			{
				finish();
				return true;
			}
			
			else if(url.contains("dontshow://about"))
			{
				// Each tap flips the flag, so a second tap undoes the first. The preference is
				// written only when the URL carried an app id, but the application flag is set
				// either way.
				m_bDontShowMore = !m_bDontShowMore;
				if(!TextUtils.isEmpty(m_strAppId))
					PreferenceUtils.saveBoolPref(m_Context, "MovieBox", m_strAppId, m_bDontShowMore);
				
				((MovieBoxApplication)MovieBoxApplication.getContext()).setAdvertisingWebviewShow(true);
				return true;
			}
			
			else if(url.endsWith("target=_external"))
			{				
				// Only URLs that end exactly with "target=_external" open outside this view.
				UIUtils.startExternWebUrl(m_Context, url);
				return true;
			}
			// Any other URL gets WebViewClient's default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
