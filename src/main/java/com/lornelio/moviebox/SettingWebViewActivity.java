/*
 * Hosts a WebView for one of five pages chosen by the WebViewType extra: terms, contact, help,
 * privacy, or a URL and title passed in the intent. onCreate picks the title and URL, falls back
 * to paths on ApiConfig's base URL for types 0 and 1, and sets up the banner. init then posts a
 * message that reaches startLoading through TimeoutHandler after 100 ms. For type 1 without a user
 * id, startLoading re-posts every 2000 ms. Otherwise loadContent either loads the URL or, for type
 * 1, runs FetchPageTask to POST encrypted user fields and show the returned HTML.
 */
package com.lornelio.moviebox;

import com.lornelio.moviebox.utils.AppUtils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.movie.encryption.RequestEncrypt;

import com.lornelio.moviebox.config.ApiConfig;
import com.lornelio.moviebox.graphics.DrawableWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 设置页内嵌 WebView 容器：
 * 通过 intent 的 WebViewType 决定目标 URL 与标题；
 * 页面就绪后经 {@link TimeoutHandler} 延时开始加载。
 * WebViewType 为 1 时先以 POST 提交加密参数，再把返回的 HTML 载入 WebView。
 */
public class SettingWebViewActivity extends BaseActivity
{
    private WebView               webView       = null;
    private LinearLayout          loadingView   = null;
    /**
     * 0 is terms, 1 contact, 2 help, 3 privacy and 4 a caller-supplied URL; only type 1 uses the
     * POST path.
     */
    private int                   webViewType   = 0;
    private String                url           = "";
    /**
     * Every message it receives, whatever its what value, ends in startLoading. Messages are sent
     * from init and from the retry in startLoading.
     */
    private final TimeoutHandler  timeoutHandler = new TimeoutHandler(this);

    /**
     * Holds the activity through a WeakReference, so a pending delayed message does not keep the
     * activity alive; if the activity has been collected, the message is dropped.
     */
    private static class TimeoutHandler extends Handler
    {
        private final WeakReference<SettingWebViewActivity> activityRef;

        TimeoutHandler(SettingWebViewActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message message)
        {
            SettingWebViewActivity activity = this.activityRef.get();
            if (activity != null)
            {
                activity.startLoading();
            }
        }
    }

    /**
     * Only the language code is compared: ja gives 1, zh gives 2 and anything else gives 0.
     * onCreate tests only for 1, which picks the _ja pages, so 2 behaves like 0.
     */
    private int getLanguageType()
    {
        boolean jp_language = Locale.getDefault().getLanguage().equals("ja");
        boolean cn_language = Locale.getDefault().getLanguage().equals("zh");
        if (jp_language)
        {
            return 1;
        }
        if (cn_language)
        {
            return 2;
        }
        return 0;
    }

    private void onBackClick(View view)
    {
        setNavMode(true);
    }

    private void onRefreshClick(View view)
    {
        startLoading();
    }

    private void startLoading()
    {
        // Guards against a refresh tap that arrives before init has assigned webView.
        if (this.webView == null) return;
        this.loadingView.setVisibility(View.VISIBLE);
        // The POST sends the user id, so for type 1 without one the load waits and the check
        // repeats every 2000 ms, with the loading layer left visible.
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getUserId()) && this.webViewType == 1)
        {
            this.timeoutHandler.sendEmptyMessageDelayed(-1, 2000);
        }
        else
        {
            this.loadContent();
        }
    }

    private void setupWebClients()
    {
        // The loading layer is hidden once progress reaches 75, before the page has fully
        // finished.
        this.webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView webView, int i)
            {
                if (i >= 75)
                {
                    SettingWebViewActivity.this.loadingView.setVisibility(View.INVISIBLE);
                }
            }
        });

        this.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView webView, int i, String description, String failingUrl)
            {
                SettingWebViewActivity.this.loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadContent()
    {
        if (this.webView == null)
        {
            return;
        }

        // A LinkWebViewClient is installed on each load, so taps on links inside the page open
        // other apps instead of navigating this WebView.
        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        // resumeTimers restarts the JavaScript timers, which are shared by all WebViews in the
        // process.
        this.webView.resumeTimers();

        if (webViewType == 1)
        {
            // webViewType == 1 时需要先 POST 加密参数再加载返回内容。
            AppUtils.executeTask(new FetchPageTask(this), new String[]{
                this.url});
        }
        else
        {
            this.webView.loadUrl(this.url);
        }
    }

    /**
     * 在子线程执行 POST 并读取响应，
     * 回到 onPostExecute 后调用 loadDataWithBaseURL 把拿到的 HTML 灌入 WebView。
     */
    private static class FetchPageTask extends AsyncTask<String, Void, Boolean>
    {
        private final WeakReference<SettingWebViewActivity> activityRef;
        /**
         * requestUrl and body are filled in doInBackground and read in onPostExecute, and
         * AsyncTask runs those two in order.
         */
        private String                     requestUrl = "";
        private String                     body = "";

        FetchPageTask(SettingWebViewActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String[] params)
        {
            this.requestUrl = params[0];
            try
            {
                // The singleton is initialised, then given the user id, token and app version. Its
                // toJsonParam2 result is sent as the only form field, named param.
                RequestEncrypt instance = RequestEncrypt.getInstance();
                instance.init();
                RequestEncrypt.getInstance().put("para1", MovieBoxApplication.getInstance().getUserId());
                RequestEncrypt.getInstance().put("para2", MovieBoxApplication.getInstance().getUserToken());
                RequestEncrypt.getInstance().put("version", MovieBoxApplication.getInstance().getAppVersion());
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));

                HttpPost post = new HttpPost(this.requestUrl);
                HttpClient client = new DefaultHttpClient();
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = client.execute(post);
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line;
                // A newline is appended after every line, including the last one, so the lines a
                // and b become a, newline, b, newline.
                for (; (line = reader.readLine()) != null; stringBuilder.append("\n"))
                {
                    stringBuilder.append(line);
                }
                this.body = stringBuilder.toString();
            }
            catch (Exception exception)
            {
                // Any exception, from encryption or from the network, returns false before body is
                // assigned, so body keeps its initial value.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (this.activityRef.get() != null)
            {
                // body is loaded as it stands after doInBackground. The request URL is used as the
                // base URL, so relative links and resources in the returned HTML resolve against
                // it.
                this.activityRef.get().webView.loadDataWithBaseURL(this.requestUrl, this.body,
                    "text/html", "UTF-8", null);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
    }

    /**
     * 把 WebView 内点击的链接转交系统处理。
     */
    private class LinkWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every URL is handed to an ACTION_VIEW intent and true is returned, so the WebView
            // never follows a clicked link itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
                SettingWebViewActivity.this.startActivity(intent);
            }
            catch (ActivityNotFoundException exception)
            {
                // No installed app handles this link; ignore the click.
            }
            return true;
        }
    }

    private void init()
    {
        this.webView = (WebView) findViewById(R.id.webView);
        this.loadingView = (LinearLayout) findViewById(R.id.loading_layer);
        this.timeoutHandler.sendEmptyMessageDelayed(-1, 100);

        setupWebClients();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_setting_webview);

        // The language is read once here to choose between the _ja and the default fallback paths.
        int langType = getLanguageType();
        Intent intent = getIntent();
        // With no intent, the page calls setNavMode(false) and returns before init, so no load is
        // ever scheduled.
        if (intent == null)
        {
            this.setNavMode(false);
            return;
        }

        this.webViewType = intent.getIntExtra("WebViewType", 0);
        switch (this.webViewType)
        {
            case 0:
                this.bannerHolder.setTitle(getString(R.string.terms_of_service));
                // A configured URL takes priority, and the built path is used only when the config
                // value is empty; for type 0 with ja, that is the base URL plus
                // /user/agreement_ja.html.
                this.url = app.getConfigString("terms_url", "");
                if (TextUtils.isEmpty(this.url))
                {
                    this.url = ApiConfig.getBaseUrl() + (langType == 1 ? "/user/agreement_ja.html" : "/user/agreement.html");
                }
                break;
            case 1:
                this.bannerHolder.setTitle(getString(R.string.contact_us));
                this.url = app.getConfigString("enquiry_url", "");
                if (TextUtils.isEmpty(this.url))
                {
                    this.url = ApiConfig.getBaseUrl() + (langType == 1 ? "/user/bbs_ja.php" : "/user/bbs.php");
                }
                break;
            case 2:
                this.bannerHolder.setTitle(getString(R.string.help));
                // Help and privacy take the config value only and have no built fallback path.
                this.url = app.getConfigString("help_url", "");
                break;
            case 3:
                this.bannerHolder.setTitle(getString(R.string.privacy_policy));
                this.url = app.getConfigString("privacy_url", "");
                break;
            case 4:
                // The URL and title both come from the caller, and the title falls back to the
                // share string when the extra is missing or empty.
                this.url = intent.getStringExtra("WebViewUrl");
                String parcelableExtra = intent.getStringExtra("WebViewTitle");
                this.bannerHolder.setTitle(TextUtils.isEmpty(parcelableExtra) ? this.getString(R.string.share) : intent.getStringExtra("WebViewTitle"));
                break;
        }

        this.bannerHolder.menuButton.setVisibility(View.INVISIBLE);
        this.bannerHolder.actionButton.setVisibility(View.GONE);
        this.bannerHolder.leftButton.setVisibility(View.VISIBLE);
        this.bannerHolder.leftButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_back, this.getTheme()), null, null));
        this.bannerHolder.leftButton.setOnClickListener(this::onBackClick);
        // Refresh calls startLoading again, so for type 1 it repeats the POST.
        this.bannerHolder.rightButton.setVisibility(View.VISIBLE);
        this.bannerHolder.rightButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_refresh, this.getTheme()), null, null));
        this.bannerHolder.rightButton.setOnClickListener(this::onRefreshClick);
        // init runs last, after url and webViewType are set, because the load it schedules reads
        // both.
        this.init();
    }
}
