/*
 * Shows a web page whose address comes from the configuration key "app_url", loading it with an
 * encrypted POST body instead of a plain GET. onCreate reads the URL, keeps the text after its
 * last '?' as a preference key, shows a loading overlay and schedules a delayed message. The
 * handler then calls loadWebPage, which posts the request. Links the page opens are intercepted to
 * close the screen, toggle and store a don't-show-again flag under that key, or open in an
 * external browser.
 */
package com.lornelio.moviebox;

import util.AppUtils;
import util.PrefUtils;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.movie.encryption.RequestEncrypt;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.util.EncodingUtils;

/**
 * 指定されたURLを表示する画面
 */
public class AdvertisingWebviewActivity extends Activity {

    private Context context = null;
    private WebView webView = null;
    private LinearLayout loadingLayout = null;
    /**
     * query holds the part of the configured URL after its last '?', or is empty; it doubles as
     * the preference key for the don't-show-again flag.
     */
    private String url = "", query = "";
    private boolean dontShowAgain = false;
    /**
     * The handler keeps only a weak reference, so a pending delayed message does not keep a
     * finished activity alive.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.advertising_webview_activity);

        context = this;

        this.readAppUrl();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back always closes this screen instead of walking back through the WebView history.
            finish();

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference<AdvertisingWebviewActivity> activityRef;

        ActivityHandler(AdvertisingWebviewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        /**
         * The message code is ignored: any delivered message triggers a load, and nothing happens
         * once the activity has been collected.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            AdvertisingWebviewActivity activity = activityRef.get();
            if (activity != null) {
                activity.loadWebPage();
            }
        }
    }

    private void readAppUrl() {

        String key = "app_url";

        url = MovieBoxApplication.getInstance().getConfigString(key, "");

        // With no configured URL the method stops before the views are looked up, so webView stays
        // null and loadWebPage does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The second test skips a trailing '?': "page?id=7" gives query "id=7", while "page?" or a
        // URL with no '?' gives an empty query.
        if (url.contains("?") && url.lastIndexOf("?") < url.length() - 1) {

            query = url.substring(url.lastIndexOf("?") + 1);

        } else {

            query = "";
        }

        webView = findViewById(R.id.webview);

        loadingLayout = findViewById(R.id.loading_layout);

        loadingLayout.setVisibility(View.VISIBLE);

        // The 100 ms delay runs on the main looper, so setupWebClients below finishes before
        // loadWebPage executes.
        handler.sendEmptyMessageDelayed(-1,100);

        setupWebClients();

    }

    private void loadWebPage() {
        if (webView == null) {

            return;
        }

        postEncryptedRequest();

    }

    private void setupWebClients() {

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (newProgress >= 75) {

                    loadingLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient (new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void postEncryptedRequest() {

        if (webView == null) {
            return;
        }

        // This client replaces the one installed in setupWebClients, including its error callback.
        webView.setWebViewClient(new UrlActionWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.resumeTimers();

        // The shared encryptor is initialised, then filled with the two application parameters and
        // the app version before it is serialized.
        RequestEncrypt.getInstance().init();

        RequestEncrypt.getInstance().put("para1", MovieBoxApplication.getInstance().getPara1());

        RequestEncrypt.getInstance().put("para2", MovieBoxApplication.getInstance().getPara2());

        RequestEncrypt.getInstance().put("version", MovieBoxApplication.getInstance().getVersionName());

        try {

            // The block is URL-encoded in UTF-8 and sent as the single form field "param"; if
            // anything throws, no request is posted.
            String postData = "param=" + URLEncoder.encode(RequestEncrypt.getInstance().toJsonParam2(), StandardCharsets.UTF_8.name());

            webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

        } catch (Exception e) {


        }

    }

    static Context getContext(AdvertisingWebviewActivity activity) {
        return activity.context;
    }

    static boolean isDontShowAgain(AdvertisingWebviewActivity activity) {
        return activity.dontShowAgain;
    }

    static LinearLayout getLoadingLayout(AdvertisingWebviewActivity activity) {
        return activity.loadingLayout;
    }

    static String getQuery(AdvertisingWebviewActivity activity) {
        return activity.query;
    }

    static void setDontShowAgain(AdvertisingWebviewActivity activity, boolean dontShowAgain) {
        activity.dontShowAgain = dontShowAgain;
    }

    static void runDelayedLoad(AdvertisingWebviewActivity activity) {
        activity.loadWebPage();
    }

    public class UrlActionWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("close://about")) {

                finish();

                return true;

            } else if (url.contains("dontshow://about")) {

                // Each tap flips the flag, so a second tap undoes the first. The value is stored
                // only when the query is non-empty, and the application is marked as having
                // handled the advertisement either way.
                dontShowAgain = !isDontShowAgain(AdvertisingWebviewActivity.this);

                if (!TextUtils.isEmpty(getQuery(AdvertisingWebviewActivity.this))) {

                    PrefUtils.putBoolean(getContext(AdvertisingWebviewActivity.this), "MovieBox", getQuery(AdvertisingWebviewActivity.this), isDontShowAgain(AdvertisingWebviewActivity.this));
                }

                MovieBoxApplication.getInstance().setAdvertisingHandled(true);

                return true;

            } else if (url.endsWith("target=_external")) {

                AppUtils.openExternalBrowser(getContext(AdvertisingWebviewActivity.this), url);

                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
