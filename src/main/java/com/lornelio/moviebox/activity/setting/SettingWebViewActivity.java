/*
 * Shows a web page in a WebView for one of five kinds chosen by the WebViewType extra: terms,
 * enquiry, help, privacy, or a caller-supplied URL and title. onCreate resolves the title and URL.
 * init posts a delayed message to ActivityHandler, which calls loadContent; that shows the loading
 * overlay and either loads the page or retries every 2 seconds while the enquiry page lacks its
 * page URL. The enquiry page is fetched by a background POST and its HTML is handed to the
 * WebView, while the other kinds load directly. The reload menu item reruns loadContent.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.AppUtils;

import app.api.ApiUrls;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.movie.encryption.RequestEncrypt;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class SettingWebViewActivity extends BaseActivity {
    private WebView webView = null;
    private LinearLayout loadingView2 = null;
    /**
     * Copy of the WebViewType extra. A value of 1 selects the wait in loadContent and the POST
     * path in loadUrl.
     */
    private int urlType = 0;
    /**
     * Resolved in onCreate. For type 4 it is taken from the extra as is; for types 2 and 3 it
     * comes from config with an empty default.
     */
    private String url = "";
    /**
     * Posts to the main looper and holds the activity weakly; every message it receives triggers
     * loadContent.
     */
    private final ActivityHandler handler3 = new ActivityHandler(this);

    public void setupToolbar() {
        this.toolbar.setNavigationIcon(R.drawable.icon_nav_back);
        this.toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_setting_web_view);
        Intent intent = getIntent();
        // Without an intent the screen closes before any field is set up.
        if (intent == null) {
            finish();
            return;
        }
        int languageIndex = getLanguageIndex();
        int webViewType = intent.getIntExtra("WebViewType", 0);
        this.urlType = webViewType;
        switch (webViewType) {
            case 0:
                this.toolbarTitle.setText(getString(R.string.setting_about_title_6));
                this.url = app.getConfigString("terms_url", "");
                // Types 0 and 1 fall back to a page under the API base URL when config has none.
                // languageIndex 1 (Japanese) picks the _ja variant and any other language the
                // default page. Example: a Japanese locale with no terms_url gives the base URL
                // plus /user/agreement_ja.html.
                if (TextUtils.isEmpty(this.url)) {
                    this.url = ApiUrls.getBaseUrl();
                    this.url += languageIndex == 1 ? "/user/agreement_ja.html" : "/user/agreement.html";
                    break;
                }
                break;
            case 1:
                this.toolbarTitle.setText(getString(R.string.setting_about_title_7));
                this.url = app.getConfigString("enquiry_url", "");
                if (TextUtils.isEmpty(this.url)) {
                    this.url = ApiUrls.getBaseUrl();
                    this.url += languageIndex == 1 ? "/user/bbs_ja.php" : "/user/bbs.php";
                    break;
                }
                break;
            case 2:
                this.toolbarTitle.setText(getString(R.string.setting_about_title_5));
                this.url = app.getConfigString("help_url", "");
                break;
            case 3:
                this.toolbarTitle.setText(getString(R.string.setting_about_title_8));
                this.url = app.getConfigString("privacy_url", "");
                break;
            case 4:
                this.url = intent.getStringExtra("WebViewUrl");
                // A missing or empty title extra falls back to the OK button string.
                this.toolbarTitle.setText(TextUtils.isEmpty(intent.getStringExtra("WebViewTitle")) ? getString(R.string.global_button_title_ok) : intent.getStringExtra("WebViewTitle"));
                break;
        }
        setupToolbar();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean onCreateOptionsMenu = super.onCreateOptionsMenu(menu);
        // The base title item becomes a reload button, always visible on this screen.
        this.titleMenuItem.setIcon(R.drawable.icon_menu_reload);
        this.titleMenuItem.setVisible(true);
        return onCreateOptionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_title) {
            loadContent();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {
        this.webView = (WebView) findViewById(R.id.webView_1);
        this.loadingView2 = (LinearLayout) findViewById(R.id.linearLayout_2);
        // The first load is deferred 100 ms through the handler; the message code is not
        // inspected.
        this.handler3.sendEmptyMessageDelayed(-1, 100L);
        setupWebClients();
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * Maps the default locale's language to 1 for Japanese, 2 for Chinese and 0 for anything else.
     * Only the value 1 changes a URL in onCreate.
     */
    private int getLanguageIndex() {
        boolean isJapanese = Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
        boolean isChinese = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
        if (isJapanese) {
            return 1;
        }
        return isChinese ? 2 : 0;
    }

    private void loadContent() {
        WebView webView = this.webView;
        if (webView == null) {
            return;
        }
        // The overlay is shown on every load or reload. It is hidden by the progress or error
        // callbacks.
        this.loadingView2.setVisibility(View.VISIBLE);
        // The enquiry page needs the user token, so wait until it is available
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getPageUrl()) && this.urlType == 1) {
            // Example: on a start with no page URL yet, type 1 checks again every 2000 ms. Each
            // retry goes back through handleMessage, which stops once the weak reference to the
            // activity is cleared.
            this.handler3.sendEmptyMessageDelayed(-1, 2000L);
        } else {
            loadUrl();
        }
    }

    private void setupWebClients() {
        // The chrome client stays installed for the life of the view, so progress keeps hiding the
        // overlay after loadUrl swaps the WebViewClient.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override // android.webkit.WebChromeClient
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading overlay is hidden at 75% progress rather than at 100%.
                if (newProgress >= 75) {
                    SettingWebViewActivity.this.loadingView2.setVisibility(View.INVISIBLE);
                }
            }
        });
        // This client only hides the overlay on errors, and only until loadUrl replaces it with
        // PageNavigationClient; after that, load errors no longer reach this callback.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SettingWebViewActivity.this.loadingView2.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Sends every navigation the page attempts to an external VIEW intent and reports it as
     * handled, so the WebView never follows links itself. When no app can open the URL, the tap
     * does nothing.
     */
    private class PageNavigationClient extends WebViewClient {
        PageNavigationClient() {
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                SettingWebViewActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void loadUrl() {
        WebView webView = this.webView;
        if (webView == null) {
            return;
        }
        // Replaces the error-hiding client from setupWebClients, so every load from here on uses
        // PageNavigationClient.
        webView.setWebViewClient(new PageNavigationClient());
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // resumeTimers is global: it resumes layout, parsing and JavaScript timers for every
        // WebView in the process.
        this.webView.resumeTimers();
        if (this.urlType == 1) {
            // Type 1 fetches the HTML on a background task instead of letting the WebView request
            // the URL.
            AppUtils.executeTask(new ContentLoadTask(this), new String[]{this.url});
        } else {
            this.webView.loadUrl(this.url);
        }
    }

    /**
     * Posts the request parameters, reads the whole response body as text and hands it to the
     * WebView on the main thread. The activity is held weakly, so the task does not keep a
     * finished screen alive.
     */
    private static class ContentLoadTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<SettingWebViewActivity> activityRef;
        private String result;
        private String url;

        ContentLoadTask(SettingWebViewActivity activity) {
            this.result = "";
            this.url = "";
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.AsyncTask
        protected Boolean doInBackground(String[] urls) {
            try {
                this.url = urls[0];
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase request = new HttpPost(this.url);
                RequestEncrypt.getInstance().init();
                RequestEncrypt.getInstance().put("para1", MovieBoxApplication.getInstance().getPageUrl());
                RequestEncrypt.getInstance().put("para2", MovieBoxApplication.getInstance().getAndroidId());
                RequestEncrypt.getInstance().put("version", MovieBoxApplication.getInstance().getVersionName());
                ArrayList arrayList = new ArrayList(1);
                arrayList.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));
                request.setEntity(new UrlEncodedFormEntity(arrayList));
                HttpResponse response = httpClient.execute(request);
                StringBuilder sb = new StringBuilder();
                // Lines are rejoined with a newline after each one, including the last, so the
                // original line terminators are not kept.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        sb.append(readLine).append("\n");
                    } else {
                        this.result = sb.toString();
                        return Boolean.TRUE;
                    }
                }
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Boolean success) {
            if (this.activityRef.get() != null) {
                // onPostExecute runs on the main thread. The fetched HTML is loaded with the
                // request URL as its base, so relative links and resources in it resolve against
                // that URL.
                this.activityRef.get().webView.loadDataWithBaseURL(this.url, this.result, "text/html", "UTF-8", null);
            }
            super.onPostExecute(success);
        }

        @Override // android.os.AsyncTask
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference<SettingWebViewActivity> activityRef;

        ActivityHandler(SettingWebViewActivity activity) {
            // Bound to the main looper, so loadContent touches views on the UI thread whichever
            // thread builds the handler.
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(@NonNull Message message) {
            SettingWebViewActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.loadContent();
            }
        }
    }
}
