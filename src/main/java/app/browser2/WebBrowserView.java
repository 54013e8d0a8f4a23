/*
 * Wraps one browser tab's WebView. The constructor styles the view, installs a chrome client, a
 * page client, a download listener and a touch listener, applies stored preferences, exposes a
 * script bridge and finally loads the start page. Page events flow back to the BrowserController
 * for URL, progress, tabs, history and action-bar updates. Touches, back and forward moves and
 * finished loads re-arm a debounced checkMedia run two seconds later. That run either reports a
 * direct audio or video URL to the bridge or injects the per-URL script that the application
 * object supplies.
 */
package app.browser2;

import app.browser.BrowserFragment;

import app.controller.BrowserController;
import app.callback.ConfirmCallback;

import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.PrefsHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import app.dialog.ConfirmDialog;

public class WebBrowserView {


    /**
     * Preference key that applySettings reads the home setting from; the constructor treats values
     * starting with about:home or about:bookmarks specially.
     */
    static final String HOME_OPTION = "home";
    /**
     * Color matrix that maps each RGB channel c to 255 - c and leaves alpha untouched; for
     * example, red 200 becomes 55. Render mode 1 uses it alone and mode 3 combines it with
     * grayscale.
     */
    private static final float invertMatrix[] = {
            -1.0f, 0, 0, 0, 255f,
            0, -1.0f, 0, 0, 255f,
            0, 0, -1.0f, 0, 255f,
            0, 0, 0, 1.0f, 0
    };
    private final Activity activity;
    private final BrowserFragment host;
    private final BrowserController controller;
    private final AdBlocker adBlocker;
    private final int tabId;
    /**
     * Paint handed over with the layer type, so its color filter applies to the whole rendered
     * page; applyRenderMode replaces the filter.
     */
    private final Paint colorPaint = new Paint();
    /**
     * Last URL reported through onUrlChanged; onLoadResource and urlCheckTask compare the view's
     * current URL against it to spot navigations.
     */
    private String lastUrl = "";
    /**
     * Handlers built without a looper argument bind to the constructing thread's looper.
     * mainHandler runs the delayed media checks and jsHandler runs the delayed script injections.
     */
    private final Handler mainHandler = new Handler();
    private final Handler jsHandler = new Handler();
    /**
     * Attempt counter shared by scheduleReload and injectScriptDelayed. Both stop posting once it
     * reaches 3, so their combined attempts are capped, and onUrlChanged resets it to 0.
     */
    private int reloadCount = 0;
    /**
     * Kept as a single Runnable instance so removeCallbacks can cancel a pending check before a
     * new one is posted, which folds bursts of events into one run.
     */
    private final Runnable checkMediaTask = this::checkMedia;
    private final Handler urlCheckHandler = new Handler();
    private WebView webView;
    private final MediaCaptureBridge bridge;
    /**
     * Posted 200 ms after a resource load reveals a new URL. Because onLoadResource updates
     * lastUrl at once, this only reports again if the URL changed once more within that delay.
     */
    private final Runnable urlCheckTask = new Runnable() {
        @Override
        public void run() {
            if (null != webView) {
                String currentUrl = webView.getUrl();
                if (currentUrl != null && !currentUrl.equals(lastUrl)) {
                    controller.updateUrl(currentUrl);
                }
            }
        }
    };
    /**
     * Set in onPageFinished to the page title or to a fallback string; null until the first page
     * finishes.
     */
    private String pageTitle;
    private WebSettings webSettings;
    private final GestureDetector gestureDetector;
    /**
     * Read from preferences in applySettings, which must run before the constructor's start-page
     * branch uses it; the default is an empty string.
     */
    private String homeUrl;

    /**
     * The controller, ad blocker, clients and bridge must all exist before any page loads, so
     * loading the URL or home page is the last step.
     */
    @SuppressLint({"ClickableViewAccessibility", "AddJavascriptInterface"})
    WebBrowserView(Activity activity, BrowserFragment host, BrowserController controller, String url, WebView webView, int tabId) {
        this.activity = activity;
        this.host = host;
        try {
            this.controller = controller;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement BrowserView Controller");
        }
        this.tabId = tabId;
        this.webView = webView;
        this.adBlocker = new AdBlocker(activity);

        this.webView.setDrawingCacheBackgroundColor(0);
        this.webView.setFocusableInTouchMode(true);
        this.webView.setFocusable(true);
        this.webView.setAnimationCacheEnabled(false);
        this.webView.setDrawingCacheEnabled(true);
        this.webView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
        this.webView.setBackground(null);
        this.webView.getRootView().setBackground(null);
        this.webView.setWillNotCacheDrawing(false);
        this.webView.setAlwaysDrawnWithCacheEnabled(true);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setSaveEnabled(true);
        // All three clients are inner classes, so they read this instance's webView, webSettings,
        // controller and handlers directly.
        this.webView.setWebChromeClient(new BrowserChromeClient(activity));
        this.webView.setWebViewClient(new BrowserWebViewClient(activity));
        this.webView.setDownloadListener(new DownloadHandler(activity));
        gestureDetector = new GestureDetector(activity, new GestureListener());
        // Sorts each finger lift into a swipe or a tap by comparing its Y position with that of
        // the matching press.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            float lastTouchY;
            float touchDownY;
            int lastAction;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Focus is requested on every touch that finds the view unfocused, so key input
                // goes to the page.
                if (view != null) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                }
                lastAction = motionEvent.getAction();
                lastTouchY = motionEvent.getY();
                if (lastAction == MotionEvent.ACTION_DOWN) {
                    touchDownY = lastTouchY;
                } else if (lastAction == MotionEvent.ACTION_UP) {
                    // Movement of more than 10 pixels either way counts as a swipe. A press at
                    // y=100 and a lift at y=115 gives 15 and shows the action bar; a lift at y=85
                    // gives -15 and hides it; anything within 10 counts as a tap.
                    if (lastTouchY - touchDownY > 10) {
                        controller.showActionBar();
                    } else if (lastTouchY - touchDownY < -10) {
                        controller.hideActionBar();
                    } else {
                        controller.onTap();
                    }
                    // Reset after every lift, so a stray ACTION_UP with no fresh ACTION_DOWN
                    // measures from zero.
                    touchDownY = 0;
                    String url = WebBrowserView.this.webView.getUrl();
                    if (null != url) {
                        String refurl = MovieBoxApplication.getInstance().getRefererUrl();
                        // If the current page is already downloaded and is also the page the
                        // injected script last ran for, the URL is reported again through
                        // onUrlChanged, which also resets reloadCount, instead of scheduling
                        // another media check.
                        if (MediaUtils.isDownloaded(url) && !TextUtils.isEmpty(refurl) && url.equals(refurl)) {
                            Log.d("onTouch", "ACTION_UP");
                            onUrlChanged(url);
                        } else {
                            // Otherwise any pending check is cancelled and a fresh one is
                            // scheduled two seconds out.
                            mainHandler.removeCallbacks(checkMediaTask);
                            mainHandler.postDelayed(checkMediaTask, 2000);
                        }
                    }
                }
                // The gesture detector also sees every event, for single-tap media checks and long
                // presses. Returning false leaves scrolling, zoom and clicks to the WebView
                // itself.
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
        // webSettings is cached before applySettings runs, so applySettings can skip its own
        // lookup.
        webSettings = this.webView.getSettings();
        configureSettings(this.webView.getSettings(), activity);
        applySettings(activity);
        // Page scripts reach the bridge under the name MB_App; checkMedia also calls it directly
        // when the URL itself is audio or video.
        bridge = new MediaCaptureBridge(activity, tabId);
        this.webView.addJavascriptInterface(bridge, "MB_App");

        // A non-blank URL wins, and an all-whitespace URL loads nothing. With no URL, the home
        // setting decides: about:home loads the stored default URL (the Google home page if none
        // is stored), about:bookmarks hands the view to the controller, and any other non-empty
        // value is loaded as a URL.
        if (!TextUtils.isEmpty(url)) {
            if (!url.trim().isEmpty()) {
                this.webView.loadUrl(url);
            }
        } else {
            if (homeUrl.startsWith("about:home")) {
                String defaultUrl = PrefsHelper.getStringPref(activity, "MovieBox", "DefaultUrl", "https://www.google.com");
                this.webView.loadUrl(defaultUrl);
            } else if (homeUrl.startsWith("about:bookmarks")) {
                controller.openBookmarks(this.webView);
            } else if (!TextUtils.isEmpty(homeUrl)) {
                this.webView.loadUrl(homeUrl);
            }
        }

    }

    /**
     * Re-reads stored preferences and pushes them into the WebSettings, refreshing the ad blocker
     * and saving the current user agent string to preferences. Saved form data and JavaScript are
     * only ever switched on here, so a false preference leaves the settings as they were. Any
     * exception, including one from the reflective zoom lookup, ends the method quietly and keeps
     * the steps already taken.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private synchronized void applySettings(Context context) {
        homeUrl = PrefsHelper.getStringPref(context, "MovieBox", HOME_OPTION, "");
        adBlocker.refresh();
        // Missing cached settings are fetched from the view. With neither present nothing is
        // applied, although homeUrl and the ad blocker have already been refreshed.
        if (webSettings == null && webView != null) {
            webSettings = webView.getSettings();
        } else if (webSettings == null) {
            return;
        }
        try {
            // Because the render mode is applied first, it takes effect even if a later step
            // throws.
            applyRenderMode(PrefsHelper.getIntPref(context, "MovieBox", "renderMode", 0));
            webSettings.setGeolocationEnabled(PrefsHelper.getBooleanPref(activity, "MovieBox", "location", false));

            String ua = webSettings.getUserAgentString();
            PrefsHelper.setStringPref(activity, "MovieBox", "userAgentString", ua);

            if (PrefsHelper.getBooleanPref(activity, "MovieBox", "passwords", false)) {
                webSettings.setSaveFormData(true);
            }


            if (PrefsHelper.getBooleanPref(activity, "MovieBox", "java", true)) {
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            }

            if (PrefsHelper.getBooleanPref(activity, "MovieBox", "textreflow", false)) {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            } else {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }

            webSettings.setBlockNetworkImage(PrefsHelper.getBooleanPref(activity, "MovieBox", "blockimages", false));
            webSettings.setSupportMultipleWindows(true);
            webSettings.setUseWideViewPort(PrefsHelper.getBooleanPref(activity, "MovieBox", "wideviewport", true));
            webSettings.setLoadWithOverviewMode(PrefsHelper.getBooleanPref(activity, "MovieBox", "overviewmode", true));

            // setTextZoom is found by reflection and called with a percentage chosen by the stored
            // text-size level: 5 gives 50, 4 gives 75, 3 (the default) gives 100, 2 gives 150 and
            // 1 gives 200. Any other level matches no case and leaves the current zoom as it is.
            Class[] setTextZoomParamClasses = {int.class};
            Method setTextZoomMethod = WebSettings.class.getDeclaredMethod("setTextZoom", setTextZoomParamClasses);
            int textSizeInteger = PrefsHelper.getIntPref(activity, "MovieBox", "textsize", 3);

            switch (textSizeInteger) {
                case 5:
                    setTextZoomMethod.invoke(webSettings, 50);
                    break;
                case 4:
                    setTextZoomMethod.invoke(webSettings, 75);
                    break;
                case 3:
                    setTextZoomMethod.invoke(webSettings, 100);
                    break;
                case 2:
                    setTextZoomMethod.invoke(webSettings, 150);
                    break;
                case 1:
                    setTextZoomMethod.invoke(webSettings, 200);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fixed settings applied once at construction, unlike the preference-driven ones in
     * applySettings. Media needs a user gesture to start, DOM storage and databases are on,
     * geolocation data lives in the app's files directory, and pages from file URLs may not read
     * other files or cross-origin content.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureSettings(WebSettings settings, Context context) {
        settings.setMediaPlaybackRequiresUserGesture(true);

        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationDatabasePath(context.getFilesDir().toString());
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * True only while a view exists and is shown on screen; progress updates and the user-agent
     * check in onPageStarted are skipped otherwise.
     */
    private boolean isViewAttached() {
        return webView != null && webView.isShown();
    }

    public MediaCaptureBridge getBridge() {
        return bridge;
    }
    /**
     * Runs script in the current page and discards the result; does nothing once destroy has
     * cleared the view.
     */
    private void evaluateScript(String js) {
        if (webView != null) {
            webView.evaluateJavascript(js, s -> {
            });
        }
    }

    /**
     * Mode 0 clears the filter and drops the layer, 1 inverts colors, 2 renders grayscale and 3
     * does both; other values change nothing. The filtered modes need a hardware layer because the
     * filter lives on the layer's paint.
     */
    private void applyRenderMode(int renderMode) {
        switch (renderMode) {
            case 0:
                colorPaint.setColorFilter(null);
                disableLayer();
                break;
            case 1: {
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(invertMatrix);
                colorPaint.setColorFilter(filter);
                enableLayer();
                break;
            }
            case 2: {
                ColorMatrix grayScaleMatrix = new ColorMatrix();
                grayScaleMatrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(grayScaleMatrix);
                colorPaint.setColorFilter(filter);
                enableLayer();
                break;
            }
            // setConcat(invert, gray) yields invert times gray, so a color is desaturated first
            // and then inverted; a mid-gray of 128 ends as 127.
            case 3: {
                ColorMatrix invertMatrixObject = new ColorMatrix();
                invertMatrixObject.set(invertMatrix);
                ColorMatrix grayScaleMatrix = new ColorMatrix();
                grayScaleMatrix.setSaturation(0);
                ColorMatrix mergedMatrix = new ColorMatrix();
                mergedMatrix.setConcat(invertMatrixObject, grayScaleMatrix);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mergedMatrix);
                colorPaint.setColorFilter(filter);
                enableLayer();
                break;
            }
        }
    }

    private void enableLayer() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, colorPaint);
    }

    /**
     * LAYER_TYPE_NONE drops the offscreen layer, so mode 0 draws without any filter.
     */
    private void disableLayer() {
        webView.setLayerType(View.LAYER_TYPE_NONE, colorPaint);
    }



    /**
     * Shows a ConfirmDialog owned by the parent activity when this one is embedded, then sets its
     * width from AppUtils and centers it after it is shown. Any exception is swallowed, so a
     * dialog that fails to appear never answers the callback.
     */
    private void showConfirmDialog(String title, String message, ConfirmCallback callback) {
        try {
            Activity owner = (activity.getParent() == null) ? activity : activity.getParent();
            ConfirmDialog dialog = new ConfirmDialog(owner, R.style.AppTheme, title, message, "", "", callback);
            dialog.show();

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = AppUtils.getDialogWidth(activity);
                window.setAttributes(wlp);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception ignored) {
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Moving through history raises no touch, so the media check is re-armed here, two seconds
     * after the step back.
     */
    synchronized void goBack() {
        if (null != webView) {
            webView.goBack();
            mainHandler.removeCallbacks(checkMediaTask);
            mainHandler.postDelayed(checkMediaTask, 2000);
        }

    }

    /**
     * Same debounced media check as goBack.
     */
    synchronized void goForward() {
        if (null != webView) {
            webView.goForward();
            mainHandler.removeCallbacks(checkMediaTask);
            mainHandler.postDelayed(checkMediaTask, 2000);
        }
    }

    /**
     * Loads a URL and schedules a media check that counts against the shared reloadCount limit of
     * three.
     */
    public synchronized void loadUrl2(String url) {
        if (null != webView) {
            webView.loadUrl(url);
            scheduleReload();
        }
    }

    /**
     * Stops, pauses and hides the view and clears its history, then drops the reference.
     * Afterwards the null-checking methods here do nothing and getCurrentUrl returns an empty
     * string.
     */
    public synchronized void destroy() {
        if (null != webView) {
            webView.stopLoading();
            webView.onPause();
            webView.clearHistory();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView = null;
        }
    }

    synchronized void pause() {
        if (null != webView) {
            webView.onPause();
        }
    }

    public synchronized void resume() {
        if (null != webView) {
            webView.onResume();
        }
    }

    void requestWebFocus() {
        if (webView != null && !webView.hasFocus()) {
            webView.requestFocus();
        }
    }

    /**
     * WebView timers are process-wide, so this resumes them for every tab, not just this one.
     */
    public synchronized void resumeTimers() {
        if (null != webView) {
            webView.resumeTimers();
        }
    }
    /**
     * Debounced media check that can be scheduled at most three times between calls to
     * onUrlChanged. With reloadCount at 2, one more check is posted and the count becomes 3;
     * further calls are ignored.
     */
    void scheduleReload() {
        if (reloadCount < 3) {
            mainHandler.removeCallbacks(checkMediaTask);
            mainHandler.postDelayed(checkMediaTask, 2000);
            reloadCount++;
        }
    }
    synchronized void stopLoading2() {
        if (null != webView) {
            webView.stopLoading();
        }
    }
    /**
     * Guesses the page type from the URL's file extension: a URL ending in .mp4 yields mp4, then
     * video/mp4, and goes to the bridge with the page title. Any other page gets the application's
     * per-URL script. Failures are ignored because this runs from delayed callbacks.
     */
    void checkMedia() {
        try {
            if (null != webView) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(webView.getUrl());
                String fileMimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
                if (fileMimeType != null && (fileMimeType.startsWith("video/") || fileMimeType.startsWith("audio/"))) {
                    bridge.showElement(webView.getUrl(), getPageTitle());
                } else {
                    String url = webView.getUrl();
                    if (null != url) {
                        String refurl = MovieBoxApplication.getInstance().getRefererUrl();
                        // The script is injected when the URL has not been downloaded yet, or when
                        // it equals the non-empty referer URL even if it has been downloaded.
                        if (!MediaUtils.isDownloaded(url) || (!TextUtils.isEmpty(refurl) && url.equals(refurl))) {
                            String js = MovieBoxApplication.getInstance().getJavaScriptForUrl(webView.getUrl());
                            webView.evaluateJavascript(js, s -> {
                            });
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
    boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }
    boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }
    /**
     * Central point for a new URL: records it as lastUrl, restores reloadCount's three attempts
     * and tells the controller.
     */
    void onUrlChanged(String state) {
        lastUrl = state;
        reloadCount = 0;
        controller.updateUrl(state);
    }
    /**
     * Stores the current URL as the referer URL at once, then injects that URL's script two
     * seconds later on jsHandler, sharing the cap of three with scheduleReload. The script is
     * fetched now, so a navigation during the delay still receives the script chosen for the
     * earlier URL.
     */
    void injectScriptDelayed() {
        try {
            if (null != webView) {
                String js = MovieBoxApplication.getInstance().getJavaScriptForUrl(webView.getUrl());
                MovieBoxApplication.getInstance().setRefererUrl(webView.getUrl());
                if (reloadCount < 3) {
                    reloadCount++;
                    jsHandler.postDelayed(() -> evaluateScript(js), 2000);
                }
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * With no view, the load reports as finished at 100.
     */
    public int getProgress() {
        return webView != null ? webView.getProgress() : 100;
    }
    public String getPageTitle() {
        return pageTitle;
    }
    /**
     * Returns an empty string rather than null after destroy; a live view can still return null
     * before its first load.
     */
    public String getCurrentUrl() {
        return webView != null ? webView.getUrl() : "";
    }

    /**
     * Single taps re-arm the media check and long presses go to the controller; both get the
     * events the touch listener feeds in.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(@NonNull MotionEvent e) {
            mainHandler.removeCallbacks(checkMediaTask);
            mainHandler.postDelayed(checkMediaTask, 2000);
            return super.onSingleTapUp(e);
        }
        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            controller.onLongPress();
        }
    }
    /**
     * Forwards chrome events to the controller (video poster, loading view, new windows,
     * fullscreen exit, progress, icons and titles) and asks the user about geolocation.
     */
    public class BrowserChromeClient extends WebChromeClient {

        Context context;

        BrowserChromeClient(Context context) {
            this.context = context;
        }
        @Override
        public Bitmap getDefaultVideoPoster() {
            return controller.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return controller.getVideoLoadingProgressView();
        }

        @Override
        public void onCloseWindow(WebView window) {

            super.onCloseWindow(window);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            Log.d("js-console", consoleMessage.message() + "\n" + consoleMessage.messageLevel() + "\n" + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Returning true tells the WebView the new window is being handled; the controller
         * receives resultMsg and whether a user gesture started it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            controller.onCreateWindow(isUserGesture, resultMsg);

            return true;
        }

        /**
         * Origins longer than 50 characters are cut to their first 50 plus an ellipsis before the
         * location message is appended, so a 60-character origin shows as 53 characters. Both
         * buttons pass true as the retain flag, so the answer is remembered for that origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle(MovieBoxApplication.getInstance().getString(R.string.location));

            String org = origin;
            if (origin.length() > 50)
                org = origin.subSequence(0, 50) + "...";
            org += MovieBoxApplication.getInstance().getString(R.string.message_location);

            alertDialogBuilder
                    .setMessage(org)
                    .setCancelable(true)
                    .setPositiveButton(MovieBoxApplication.getInstance().getString(R.string.action_allow),
                            (dialog, id) -> {
                                callback.invoke(origin, true, true);
                            })
                    .setNegativeButton(MovieBoxApplication.getInstance().getString(R.string.action_dont_allow),
                            (dialog, id) -> {
                                callback.invoke(origin, false, true);
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }

        @Override
        public void onHideCustomView() {
            controller.onHideCustomView();

            super.onHideCustomView();
        }

        /**
         * Progress from a hidden tab is not forwarded to the controller.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isViewAttached()) {
                controller.updateProgress(newProgress);
            }


        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            controller.updateTabs();
        }

        /**
         * Each received title also records a history entry with the view's current URL.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            controller.updateTabs();
            controller.updateHistory(title, view.getUrl());
        }
    }

    /**
     * Handles the page lifecycle, ad blocking, repost and login prompts, and which URLs the
     * WebView loads itself.
     */
    public class BrowserWebViewClient extends WebViewClient {
        Context context;
        BrowserWebViewClient(Context context) {
            this.context = context;
        }

        private void reloadWithUserAgent(String ua, String url) {
            if (webSettings != null && webView != null) {
                webSettings.setUserAgentString(ua);
                webView.loadUrl(url);
            }
        }
        /**
         * Asks DownloadUtils for a user agent that suits the URL. If it is non-empty and differs
         * from the current one, the load stops and restarts 100 ms later with that agent; on the
         * restarted load the agents match, so the check does not repeat.
         */
        private void reloadIfUserAgentChanged(String url) {
            String ua = DownloadUtils.userAgentFor(url);
            if (!webSettings.getUserAgentString().equals(ua) && !TextUtils.isEmpty(ua)) {
                webView.stopLoading();
                webView.postDelayed(() -> reloadWithUserAgent(ua, url), 100);
            }

        }

        /**
         * The user's choice sends one of the two messages: resend on confirm, dontResend on
         * cancel.
         */
        @Override
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
            ConfirmCallback callback = new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    resend.sendToTarget();
                }

                @Override
                public void onCancel() {
                    dontResend.sendToTarget();
                }
            };
            final ConfirmDialog dialog = new ConfirmDialog(activity, R.style.AppTheme, MovieBoxApplication.getInstance().getString(R.string.dialog_repost_title), MovieBoxApplication.getInstance().getString(R.string.dialog_repost_warning), MovieBoxApplication.getInstance().getString(R.string.action_ok), MovieBoxApplication.getInstance().getString(R.string.action_cancel), callback);
            dialog.show();
        }


        /**
         * Any resource load can show that the top-level URL changed, including in-page navigations
         * that fire no page start. The controller hears at once through onUrlChanged, and
         * urlCheckTask looks again 200 ms later.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (null != view) {
                try {
                    String currentUrl = view.getUrl();
                    if (currentUrl != null && !currentUrl.equals(lastUrl)) {
                        urlCheckHandler.removeCallbacks(urlCheckTask);
                        urlCheckHandler.postDelayed(urlCheckTask, 200);
                        onUrlChanged(currentUrl);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        /**
         * Redraws a visible view, records the title (with a fallback for untitled pages),
         * refreshes the tabs and re-arms the media check two seconds out.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (view.isShown()) {
                view.invalidate();
            }

            if (view.getTitle() != null && !view.getTitle().isEmpty()) {
                pageTitle = view.getTitle();
            } else {
                pageTitle = MovieBoxApplication.getInstance().getString(R.string.title_browser);
            }
            controller.updateTabs();

            mainHandler.removeCallbacks(checkMediaTask);
            mainHandler.postDelayed(checkMediaTask, 2000);
        }

        /**
         * The user-agent check and showing the action bar run only for a shown view; tabs are
         * refreshed either way.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isViewAttached()) {

                reloadIfUserAgentChanged(url);
                controller.showActionBar();
            }
            controller.updateTabs();
        }

        /**
         * Builds a username and password form in code; both values are trimmed before going to the
         * handler, and the negative button cancels the request.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            final EditText username = new EditText(context);
            final EditText password = new EditText(context);

            final LinearLayout loginAuth = new LinearLayout(context);
            loginAuth.setOrientation(LinearLayout.VERTICAL);
            loginAuth.addView(username);
            loginAuth.addView(password);

            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTransformationMethod(new PasswordTransformationMethod());

            alert.setView(loginAuth);
            alert.setCancelable(true)
                    .setPositiveButton(MovieBoxApplication.getInstance().getString(R.string.action_sign_in),
                            (dialog, id) -> {
                                String user_txt = username.getText().toString();
                                String pass_txt = password.getText().toString();
                                handler.proceed(user_txt.trim(), pass_txt.trim());
                            })
                    .setNegativeButton(MovieBoxApplication.getInstance().getString(2131951881),
                            (dialog, id) -> handler.cancel());

            AlertDialog alertDialog = alert.create();

            alertDialog.show();
        }

        /**
         * Every SSL error ends in cancel, so pages with certificate problems do not load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            handler.cancel();
        }

        /**
         * Like onPageFinished, redraws only when the view is shown.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (view.isShown()) {
                view.invalidate();
            }
        }

        /**
         * Blocked URLs get an empty text/plain response, so the page receives no content;
         * returning null lets the WebView fetch everything else normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (adBlocker.isBlocked(url)) {
                ByteArrayInputStream emptyStream = new ByteArrayInputStream("".getBytes());
                return new WebResourceResponse("text/plain", "utf-8", emptyStream);
            }

            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (controller.shouldUseDefaultUrlHandling()) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Handle the special about urls
                if (url.startsWith("about:")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Handle mail Urls
                if (url.contains("mailto:")) {
                    view.reload();
                    return true;
                } else if (url.startsWith("market://")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("Browser", "No activity for " + url + ": " + e.getMessage());
                    }
                    return true;
                } else if (url.startsWith("intent://")) {
                    host.addPage(url);
                    return true;
                } else if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    Log.d("Browser URL: ", url);
                    return true;
                }
            } catch (Exception ignored) {
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    /**
     * Only MIME types that MediaUtils accepts as downloadable raise a prompt; other downloads are
     * dropped silently. Confirming broadcasts the capture with this tab's id, and cancelling does
     * nothing.
     */
    public class DownloadHandler implements DownloadListener {
        private final Activity activity;
        DownloadHandler(Activity activity) {
            this.activity = activity;
        }
        @Override
        public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {

            if (!MediaUtils.isDownloadableMime(mimetype)) {
                return;
            }

            ConfirmCallback callback = new ConfirmCallback() {
                @Override
                public void onConfirm() {

                    MediaUtils.broadcastMediaCaptured(activity, url, contentDisposition, mimetype, tabId);
                }

                @Override
                public void onCancel() {
                }
            };
            showConfirmDialog(MovieBoxApplication.getInstance().getResources().getString(R.string.Download), MovieBoxApplication.getInstance().getResources().getString(R.string.download_title), callback);


        }

    }

}
