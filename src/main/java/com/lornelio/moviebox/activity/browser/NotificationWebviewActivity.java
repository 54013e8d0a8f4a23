/*
 * Shows a page whose URL comes from the "WebViewUrl" intent extra; an empty or missing URL closes
 * the activity at once. initViews shows a progress layout and posts a handler message 100 ms
 * later. The handler calls loadCurrentUrl, which swaps in a link-intercepting WebView client,
 * enables JavaScript and starts PageFetchTask. The task POSTs encrypted client parameters to the
 * URL in the background. Its onPostExecute loads the response text into the WebView as HTML, with
 * the URL as base.
 */
package com.lornelio.moviebox.activity.browser;

import cz.msebera.android.httpclient.HttpResponse;

import app.theme.ThemeColors;

import cz.msebera.android.httpclient.client.HttpClient;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import app.media.AppUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.movie.encryption.RequestEncrypt;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NotificationWebviewActivity extends Activity {

    private WebView webView;
    /**
     * Starts as an empty string; initViews replaces it with the intent extra before anything uses
     * it.
     */
    private String url = "";
    private RelativeLayout loadingLayout;
    /**
     * The handler holds the activity weakly, so a pending delayed message does not keep a finished
     * activity alive.
     */
    private final LoadUrlHandler handler = new LoadUrlHandler(this);

    private void initViews() {
        Intent intent = getIntent();
        url = intent.getStringExtra("WebViewUrl");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        loadingLayout = findViewById(R.id.r_progressbar);
        loadingLayout.setVisibility(View.VISIBLE);
        long delay = 100L;
        // handleMessage ignores the message code, so -1 only marks the message. The load starts
        // 100 ms after the views are set up.
        handler.sendEmptyMessageDelayed(-1, delay);

        webView = (WebView) findViewById(R.id.mywebview);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                int threshold = 75;
                // The progress layout is hidden once loading reaches 75, not 100, and it is never
                // shown again.
                if (newProgress >= threshold) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // This client only hides the progress layout on errors. loadUrl replaces it with
        // CloseAwareWebViewClient, which has no error handler, so this applies only until the
        // fetch starts.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void loadCurrentUrl() {
        if (webView == null)
            return;
        loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String pageUrl) {
        if (webView == null)
            return;
        WebViewClient client = new CloseAwareWebViewClient();
        // Installed before the page content arrives, so every link the user taps in the loaded
        // HTML goes through the close-or-open-outside logic.
        webView.setWebViewClient(client);
        WebSettings settings = webView.getSettings();
        boolean enableJs = true;
        settings.setJavaScriptEnabled(enableJs);
        // Resumes WebView timers before new content is loaded.
        webView.resumeTimers();
        PageFetchTask task = new PageFetchTask(this);
        String[] params = {pageUrl};
        // The requested URL is the task's only argument; the page appears only when the task's
        // onPostExecute runs.
        AppUtils.executeTask(task, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int primaryColor = ThemeColors.getPrimaryColorRes();
        int c = ContextCompat.getColor(this, primaryColor);
        Drawable bgDrawable = new ColorDrawable(c);
        getWindow().setBackgroundDrawable(bgDrawable);
        int mode = ThemeColors.getSavedTheme(this);
        ThemeColors.applyTheme(this, mode);
        setContentView(R.layout.webview);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity without going back in WebView history, and returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Closes on the "close://about" link and opens every other link outside the app
    private class CloseAwareWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("close://about")) {
                finish();
            } else {
                Intent intent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link, so it is not opened.
                }
            }
            return true;
        }
    }

    private static class LoadUrlHandler extends Handler {

        private final WeakReference<NotificationWebviewActivity> activityRef;

        LoadUrlHandler(NotificationWebviewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            NotificationWebviewActivity act = activityRef.get();
            if (act == null)
                return;
            act.loadCurrentUrl();
        }
    }

    // Posts the encrypted client parameters to the page URL and keeps the returned HTML
    private static class PageFetchTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Stays empty if the request fails. onPostExecute ignores the result flag and loads
         * whatever is here, so a failure shows an empty page.
         */
        private String pageContent = "";
        private String pageUrl = "";
        private final WeakReference<NotificationWebviewActivity> activityRef;

        PageFetchTask(NotificationWebviewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                String targetUrl = args[0];
                this.pageUrl = targetUrl;
                HttpClient client = new DefaultHttpClient();
                cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase request =
                        new cz.msebera.android.httpclient.client.methods.HttpPost(this.pageUrl);
                RequestEncrypt enc1 = RequestEncrypt.getInstance();
                // Each getInstance call returns the shared encryptor. init is called before the
                // three puts (client id, page URL, version), and toJsonParam2 is called after
                // them, so the order of these calls must be kept.
                enc1.init();
                RequestEncrypt enc2 = RequestEncrypt.getInstance();
                String key1 = "para1";
                MovieBoxApplication app1 = MovieBoxApplication.getInstance();
                String val1 = app1.getClientId();
                enc2.put(key1, val1);
                RequestEncrypt enc3 = RequestEncrypt.getInstance();
                String key2 = "para2";
                MovieBoxApplication app2 = MovieBoxApplication.getInstance();
                String val2 = app2.getPageUrl();
                enc3.put(key2, val2);
                RequestEncrypt enc4 = RequestEncrypt.getInstance();
                String keyVer = "version";
                MovieBoxApplication app3 = MovieBoxApplication.getInstance();
                String verVal = app3.getVersionName();
                enc4.put(keyVer, verVal);
                int paramsCapacity = 1;
                List params = new ArrayList<>(paramsCapacity);
                RequestEncrypt encryptNow = RequestEncrypt.getInstance();
                String encrypted = encryptNow.toJsonParam2();
                BasicNameValuePair param = new BasicNameValuePair("param", encrypted);
                params.add(param);
                // A single form field named "param" carries the encrypted payload, URL-encoded
                // into the POST body.
                UrlEncodedFormEntity formBody = new UrlEncodedFormEntity(params);
                request.setEntity(formBody);
                HttpResponse response = client.execute(request);
                StringBuilder sb = new StringBuilder();
                InputStream is = response.getEntity().getContent();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                // Lines are read until end of stream, and each is appended with a trailing "\n".
                // So a body "a\r\nb" becomes "a\nb\n". The reader uses the platform default
                // charset.
                while (true) {
                    String line = br.readLine();
                    if (line == null)
                        break;
                    sb.append(line);
                    sb.append("\n");
                }
                this.pageContent = sb.toString();
            } catch (Exception e) {
                Boolean fail = false;
                return fail;
            }
            Boolean success = true;
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            NotificationWebviewActivity act = activityRef.get();
            if (act == null)
                return;
            WebView wv = act.webView;
            String contentType = "text/html";
            String encoding = "UTF-8";
            // The requested URL becomes the base, so relative links and resources in the returned
            // HTML resolve against it. No history URL is given.
            wv.loadDataWithBaseURL(
                    pageUrl, pageContent,
                    contentType, encoding, null);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
