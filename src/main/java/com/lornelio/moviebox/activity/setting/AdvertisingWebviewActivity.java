/*
 * Shows a full-screen WebView page whose address comes from the app's "app_url" config value,
 * fetched with a POST rather than a plain load. onCreate sets the themed background and layout.
 * initAdPage then reads the URL, keeps its query text, shows the loading layout and schedules a
 * handler message about 100 ms later. When that message arrives, postEncryptedAdRequest installs
 * UrlInterceptClient, builds the parameter payload and posts it. Links the page loads can close
 * the page, toggle "don't show again" or open in an external app.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.AppUtils;
import app.media.PrefsHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.movie.encryption.RequestEncrypt;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.lang.ref.WeakReference;

public class AdvertisingWebviewActivity extends Activity {
    /**
     * Set to this activity in onCreate and used by UrlInterceptClient for preferences and external
     * links.
     */
    private Context context = null;
    private String appUrl = "";
    /**
     * Text after the last '?' of appUrl, or empty; it is passed to PrefsHelper when the page
     * toggles "don't show again".
     */
    private String urlQuery = "";
    private WebView webView = null;
    private LinearLayout loadingLayout = null;
    /**
     * Flipped on each dontshow link, so two taps bring it back to false.
     */
    private boolean dontShowAgain = false;

    private void initAdPage() {
        appUrl = MovieBoxApplication.getInstance().getConfigString("app_url", "");
        // With no configured URL, nothing more is set up and no request is ever scheduled.
        if (TextUtils.isEmpty(appUrl)) return;

        // Example: "a?b=1" has its last '?' at index 1, below length-1 = 4, so urlQuery becomes
        // "b=1"; "a?" gives "", and "a?b?c" gives "c" because lastIndexOf is used.
        if (appUrl.contains("?") && appUrl.lastIndexOf("?") < appUrl.length() - 1) {
            urlQuery = appUrl.substring(appUrl.lastIndexOf("?") + 1);
        } else {
            urlQuery = "";
        }

        webView = (WebView) findViewById(R.id.mywebview);
        loadingLayout = (LinearLayout) findViewById(R.id.progress_bar_linear_layout);
        loadingLayout.setVisibility(View.VISIBLE);

        // The handler ignores the message's what value; the delay makes the request run after
        // initAdPage has returned and the callbacks below are installed.
        handler.sendEmptyMessageDelayed(-1, 100);

        setupWebViewCallbacks();
    }

    /** Called via Handler after a short delay. */
    private void loadAdPageIfReady() {
        // Skips the request while webView has not been looked up.
        if (webView == null) return;
        postEncryptedAdRequest();
    }

    private void setupWebViewCallbacks() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the spinner once the page is three-quarters loaded instead of waiting for
                // 100.
                if (newProgress >= 75) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // This client lasts only until postEncryptedAdRequest replaces it with UrlInterceptClient,
        // which does not override onReceivedError.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void postEncryptedAdRequest() {
        if (webView == null) return;

        webView.setWebViewClient(new UrlInterceptClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // resumeTimers restarts JavaScript timers for all WebViews in the process, not just this
        // one.
        webView.resumeTimers();

        RequestEncrypt.getInstance().init();
        // para1, para2 and version carry the client id, page URL and app version into the payload
        // built by toJsonParam2.
        RequestEncrypt.getInstance().put("para1", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("para2", MovieBoxApplication.getInstance().getPageUrl());
        RequestEncrypt.getInstance().put("version", MovieBoxApplication.getInstance().getVersionName());

        try {
            byte[] qryEnc;
            String s_param_qry;
            // Android 13 and later use the Charset overload of URLEncoder.encode; older versions
            // use the charset-name overload, which declares UnsupportedEncodingException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                s_param_qry = "param=" + java.net.URLEncoder.encode(
                        RequestEncrypt.getInstance().toJsonParam2(), java.nio.charset.StandardCharsets.UTF_8
                );
            } else {
                s_param_qry = "param=" + java.net.URLEncoder.encode(
                        RequestEncrypt.getInstance().toJsonParam2(), "UTF-8"
                );
            }

            // The URL-encoded "param=..." text becomes the POST body sent to appUrl; any exception
            // skips the request and leaves the spinner visible.
            qryEnc = EncodingUtils.getBytes(s_param_qry, "BASE64");
            webView.postUrl(appUrl, qryEnc);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.webview);

        context = this;
        initAdPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Back always closes the page instead of stepping back through the WebView's history.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Use static + WeakReference to avoid potential activity memory leak via Looper message queue
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<AdvertisingWebviewActivity> activityRef;

        WeakActivityHandler(AdvertisingWebviewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // If the activity was collected before the delay passed, the message does nothing.
            AdvertisingWebviewActivity activity = activityRef.get();
            if (activity != null) {
                activity.loadAdPageIfReady();
            }
        }
    }

    /**
     * Created during construction, before onCreate, so the no-argument Handler binds to the
     * constructing thread's looper.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);

    public class UrlInterceptClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // contains matches these scheme markers anywhere in the URL, so either a link or a
            // redirect can trigger them.
            if (url.contains("close://about")) {
                finish();
                return true;
            } else if (url.contains("dontshow://about")) {
                dontShowAgain = !dontShowAgain;

                if (!TextUtils.isEmpty(urlQuery)) {
                    PrefsHelper.setBooleanPref(context, "MovieBox", urlQuery, dontShowAgain);
                }

                // Called on every toggle, whether the stored flag became true or false.
                MovieBoxApplication.getInstance().setAdPageHidden(true);
                return true;
            } else if (url.endsWith("target=_external")) {
                AppUtils.openExternalUrl(context, url);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
