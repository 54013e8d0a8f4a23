/*
 * Runs one browser tab: it builds a WebView wrapped in WebBrowserView, wires the address field
 * with its left bookmark icon and right refresh/search icon, and animates the progress bar. Typed
 * or picked text becomes either a web search or a URL to load. When the host reports a
 * media-looking URL through loadUrl(int, String), the presenter runs a video pipeline: the
 * registry's native extractor and an asynchronous yt-dlp fetch, each of which can hand over to the
 * other. Their results fill videoInfos and set the download-ready flag. Probe answers come back
 * through onDownloadReceived and are merged into downloadInfo. The callbacks share currentUrl,
 * extractFailed, userStopped and fetchingYtdlp, and init must run before anything touches urlField
 * or webController.
 */
package app.browser2;

import app.browser.BrowserFragment;

import app.controller.BrowserController;
import app.callback.ConfirmCallback;

import app.callback.DrawableClickListener;

import cz.msebera.android.httpclient.Header;

import app.media.PrefsHelper;
import app.media.AppUtils;

import app.media2.VideoExtractorRegistry;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.SearchTextView;
import com.lornelio.moviebox.download.DownloadVideoCommonInfo;
import com.lornelio.moviebox.download.StreamInfo;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.dialog.ConfirmDialog;

import app.database.PlaylistStore;

import androidx.core.content.res.ResourcesCompat;

import app.theme.ThemeColors;

import app.media.StorageHelper;
import app.media.DownloadUtils;

import app.media2.YoutubeDlFetcher;

public class WebTabPresenter implements DrawableClickListener, BrowserController {

    /**
     * Layout holding webViewLayout, the progress bar, the address field and the overlay area;
     * every view lookup goes through it.
     */
    private View rootView;
    /**
     * Host fragment: receives tab loading state, toasts and new pages, answers blocked-URL checks,
     * and supplies the activity used to hide the keyboard.
     */
    private BrowserFragment callbacks;
    private Context context;
    /**
     * Receives the href of a long-pressed node; created in init and again lazily in onLongPress.
     */
    private UrlMessageHandler messageHandler;
    /**
     * The tinted pair is the right-side icon (refresh when on, search when off); the plain pair is
     * the left bookmark icon.
     */
    private Drawable tintedIconOn;
    private Drawable tintedIconOff;
    private Drawable plainIconOn;
    private Drawable plainIconOff;
    /**
     * Whether the shown URL is bookmarked; set by UrlCheckTask and onLeftDrawableClick, and it
     * picks the left icon.
     */
    private boolean iconActive = false;
    /**
     * Loaded once by setupUrlField during init.
     */
    private String initialUrl = "";
    /**
     * Tab index; any bundle whose webpage_index differs is ignored.
     */
    private int webpageIndex = 0;
    private final VideoExtractorRegistry videoFetcher = VideoExtractorRegistry.getInstance();
    /**
     * Native extraction in flight, or null when none; while it is non-null,
     * onExternalDownloadRequested drops requests.
     */
    private ClaVideoExtractor extractor = null;
    /**
     * Media URL the pipeline is working on. updateUrl empties it on navigation, and the failure
     * path compares it with the URL captured at start so it can drop stale results.
     */
    private String currentUrl = "";
    /**
     * True while a yt-dlp fetch is in flight; onFetchTimeout cancels only while it is set.
     */
    private boolean fetchingYtdlp = false;
    private boolean downloadReady = false;
    /**
     * Set when the found videos leave a choice for the user; cleared by a downloadable probe
     * answer or by navigation.
     */
    private boolean multiStreamPending = false;
    /**
     * Kept as one instance and cleared in place; getVideoInfos hands out this same list, so
     * callers see later changes.
     */
    private final ArrayList<ClaVideoInfo> videoInfos = new ArrayList<>();
    /**
     * Gathers probe answers for the current video; setting it to null makes the next
     * updateDownloadInfo start over.
     */
    private DownloadVideoCommonInfo downloadInfo = null;
    /**
     * Only startYtdlpFetch posts to this handler, so removeCallbacksAndMessages(null) cancels
     * nothing but the 90 s yt-dlp timeout.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once the timed native run failed or was skipped. It stops the untimed fallback from
     * extracting again for the same URL until loadUrl(int, String) clears it.
     */
    private boolean extractFailed = false;
    /**
     * Set by stopExtraction so that a late failure callback from a timed native run does not
     * launch yt-dlp.
     */
    private boolean userStopped = false;
    private WebBrowserView webController = null;
    private SearchTextView urlField = null;
    private ProgressBar progressBar = null;
    private ConfirmDialog confirmDialog;

    /**
     * If context or rootView is null the constructor returns before init, so urlField and
     * webController stay null.
     */
    public WebTabPresenter(Context context, BrowserFragment callback, View rootView, int webpageIndex, String url) {
        if (context == null) return;
        this.callbacks = callback;
        this.context = context;
        if (rootView == null) return;
        this.rootView = rootView;
        this.webpageIndex = webpageIndex;
        this.initialUrl = url;
        init();
    }

    /**
     * Shows at most one dialog at a time: a call made while one is showing is dropped. When the
     * activity is embedded in a parent activity, the dialog is built against the parent. Width and
     * centring are set on the window after show. Any exception, including a failed cast of context
     * to Activity, is swallowed and no dialog appears.
     */
    private void showConfirmDialog(String title, String message, ConfirmCallback confirm) {
        try {
            if (confirmDialog == null || !confirmDialog.isShowing()){
                Context dialogContext = ((Activity) context).getParent() == null ? context :
                        ((Activity) context).getParent();
                confirmDialog = new ConfirmDialog(dialogContext,
                        2132017882, title, message, "", "", confirm);
                confirmDialog.setCancelable(false);
                confirmDialog.show();
                Window window = confirmDialog.getWindow();
                if (window != null){
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = AppUtils.getDialogWidth(context);
                    window.setAttributes(params);
                    window.setGravity(Gravity.CENTER);
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Untimed native extraction, used as the fallback after yt-dlp returns nothing or fails.
     */
    private void startExtraction() {
        extractVideo(false);
    }

    /**
     * Timed mode (true) is the first attempt for some YouTube URLs and hands over to yt-dlp on
     * failure. Untimed mode is a last resort that only reports failure. Example chain: a timed run
     * fails, yt-dlp then fails, startExtraction runs, extractFailed is already true, so it just
     * disables search and the fallbacks cannot loop.
     */
    private void extractVideo(boolean withTimeout) {
        // An untimed run after a recorded failure stops here with the download state off.
        if (!withTimeout && extractFailed) {
            this.setSearchState(false);
            return;
        }
        // Skipped when the URL is not extractable, when the registry is missing, or when the
        // registry is already on this same URL. Timed mode then marks failure and moves on to
        // yt-dlp.
        if (!MediaUtils.isDownloaded(currentUrl)
                || videoFetcher == null
                || (videoFetcher.getCurrentUrl() != null
                && videoFetcher.getCurrentUrl().equals(currentUrl))) {
            if (withTimeout) {
                extractFailed = true;
                startYtdlpFetch();
            } else {
                this.setSearchState(false);
            }
            return;
        }
        // A new run clears any earlier stop so its own failure can still fall back to yt-dlp.
        userStopped = false;
        // URL and start time are captured for the callback: the time for the logged duration, the
        // URL to drop results after navigation.
        String requestUrl = currentUrl;
        long startTime = System.currentTimeMillis();
        extractor = videoFetcher.extract(currentUrl, (videos, stillFetching) -> this.onExtractionResult(withTimeout, startTime, requestUrl, videos, stillFetching));
        if (extractor != null) {
            if (withTimeout) {
                // Only timed runs get the 30 s limit.
                extractor.startWithTimeout(30000L);
            } else {
                extractor.start();
            }
        }
    }

    /**
     * The left icon follows iconActive; the right icon follows the argument, with true giving
     * refresh and false giving search.
     */
    private void updateIcons(boolean searchIsEnabled) {
        Drawable leftIcon = iconActive ? plainIconOn : plainIconOff;
        Drawable rightIcon = searchIsEnabled ? tintedIconOn : tintedIconOff;
        urlField.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon, null);
    }

    private void setupUrlField(final SearchTextView searchBox) {
        // A threshold of 1 makes suggestions appear after the first typed character.
        searchBox.setThreshold(1);
        searchBox.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        searchBox.setOnItemClickListener((parent, view, position, id) ->
                onSuggestionClick(searchBox, parent, view, position, id));
        // Loads the initial URL through searchOrNavigate, which needs webController, so init must
        // create the controller before calling this method.
        this.searchOrNavigate(this.initialUrl);
        searchBox.setSelectAllOnFocus(true);
        SearchSuggestionAdapter searchSuggestionAdapter = new SearchSuggestionAdapter(this.context,
                searchBox, shouldUseDefaultUrlHandling());
        searchBox.setAdapter(searchSuggestionAdapter);
        searchSuggestionAdapter.refreshSuggestionsSetting();
    }

    /**
     * Reads the default-URL preference, falling back to the Google home page, shows it in the
     * field, then navigates to the field's text.
     */
    private void loadDefaultUrl(View view) {
        String defaultUrl = PrefsHelper.getStringPref(this.context,
                "MovieBox", "DefaultUrl", "https://www.google.com");
        this.urlField.setText(defaultUrl);
        this.searchOrNavigate(this.urlField.getText().toString());
    }

    /**
     * Handles only Enter, which navigates to the field text, hides the keyboard and moves focus to
     * the page. It returns true to consume the key; other keys return false.
     */
    private boolean onUrlKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        this.callbacks.activity.hideSoftKeyboard(this.urlField);
        this.searchOrNavigate(this.urlField.getText().toString());
        if (this.webController != null) {
            this.webController.requestWebFocus();
        }
        return true;
    }

    /**
     * On losing focus the right icon shows the load state: below 100 % the page is still loading,
     * so the search icon appears.
     */
    private void onUrlFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && this.webController != null) {
            if (this.webController.getProgress() < 100) {
                this.showIconInactive();
            } else {
                this.showIconActive();
            }
        } else if (hasFocus) {
            this.showIconActive();
        }
    }

    private boolean onUrlEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Accepts any of the listed IME actions, or an Enter key-down when the action id is none
        // of them; anything else is left to the default handling.
        if (!(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
            return false;
        }
        this.callbacks.activity.hideSoftKeyboard(view);
        this.searchOrNavigate(this.urlField.getText().toString());
        if (this.webController != null) {
            this.webController.requestWebFocus();
        }
        return true;
    }

    /**
     * Clicking a suggestion navigates to it; a row with empty secondary text is ignored, and a
     * NullPointerException from a missing view is swallowed.
     */
    private void onSuggestionClick(final SearchTextView searchBox,
                                   final AdapterView<?> parent,
                                   final View view,
                                   final int index,
                                   final long id) {
        String searchText;
        try {
            searchText = ((TextView) view.findViewById(R.id.suggestion_text_2)).getText().toString();
            if (TextUtils.isEmpty(searchText)) {
                return;
            }
            // "Search web" rows carry the query in suggestion_text_1. Other rows put their URL into the
            // field.
            if (searchText.startsWith(this.context.getString(R.string.search_web))) {
                searchText = ((TextView) view.findViewById(R.id.suggestion_text_1)).getText().toString();
            } else {
                searchBox.setText(searchText);
            }
            this.searchOrNavigate(searchText);
            this.callbacks.activity.hideSoftKeyboard(searchBox);
            if (this.webController != null) {
                this.webController.requestWebFocus();
            }
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Fires 90 s after startYtdlpFetch unless removed first; it cancels only if the fetch has not
     * finished.
     */
    private void onFetchTimeout() {
        if (fetchingYtdlp) {
            Log.w("youtubedl", "Timeout reached. Cancelling yt-dlp task.");
            YoutubeDlFetcher.cancelPending();
        }
    }

    /**
     * Called 200 ms after progress reaches 100, the same length as the progress animation.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        this.showIconActive();
    }

    /**
     * Callback from the native extractor. On success the blocked URLs are filtered out and one of
     * three outcomes is picked; on failure a timed run may hand over to yt-dlp.
     */
    private void onExtractionResult(boolean withTimeout,
                                    long startTime,
                                    String requestUrl,
                                    ArrayList videos,
                                    boolean stillFetching) {
        // Clearing the registry's current URL stops extractVideo's same-URL guard from skipping
        // the next run for this page.
        fetchingYtdlp = false;
        videoFetcher.setCurrentUrl("");
        if (videos != null && !videos.isEmpty()) {
            if (withTimeout) {
                logEvent("extract_own_ok",
                        System.currentTimeMillis() - startTime, videos.size());
            }
            videoInfos.clear();
            // A video is kept only if its first URL is not blocked by the host.
            for (Object item : videos) {
                ClaVideoInfo videoInfo = (ClaVideoInfo) item;
                if (!callbacks.isBlockedUrl(videoInfo.getUrls().get(0))) {
                    videoInfos.add(videoInfo);
                }
            }
            // Exactly one video with exactly one URL on a non-YouTube page is probed at once, with
            // no user choice. The size checks come first, so isYoutubeUrl never reads an empty
            // list. One video with three URLs goes to the choice branch instead.
            if (videoInfos.size() == 1
                    && videoInfos.get(0).getUrls().size() == 1
                    && !isYoutubeUrl()) {
                setSearchState(false);
                ClaVideoInfo videoInfo = videoInfos.get(0);
                // When the application enables Referer for this page, the address-field text is
                // added as a Referer header, creating the header list if the video had none.
                if (MovieBoxApplication.getInstance().isRefererHeaderEnabled(urlField.getText().toString())) {
                    if (videoInfo.getHeaders() == null) {
                        ArrayList<Header> headers = new ArrayList<>();
                        headers.add(new cz.msebera.android.httpclient.message.BasicHeader("Referer", this.urlField.getText().toString()));
                        videoInfo.setHeaders(headers);
                    }
                    else
                        videoInfo.getHeaders().add(new cz.msebera.android.httpclient.message.BasicHeader("Referer", this.urlField.getText().toString()));
                }
                // The probe answer comes back later through onDownloadReceived.
                DownloadUtils.probeDownloadableUrl(this.context,
                        videoInfo.getUrls().get(0),
                        this.urlField.getText().toString(),
                        videoInfo.getTitle(),
                        this.webpageIndex,
                        videoInfo.getHeaders());
            } else if (!videoInfos.isEmpty()) {
                // Several choices remain: the tab is marked ready and a user choice is pending.
                setSearchState(true);
                multiStreamPending = true;
            } else {
                // Every video was blocked.
                setSearchState(false);
            }
            extractor = null;
        } else {
            extractor = null;
            if (withTimeout) {
                logEvent("extract_own_failed",
                        System.currentTimeMillis() - startTime, 0);
                extractFailed = true;
                // yt-dlp starts only if the user did not stop and the page still points at the URL
                // this run began with.
                if (!userStopped && requestUrl.equals(currentUrl)) {
                    startYtdlpFetch();
                }
            } else {
                setSearchState(false);
            }
        }
    }

    /**
     * Merges one probe answer into downloadInfo. Each new stream gets dataNo 0, so the next call
     * removes it before adding its own answer.
     */
    private void updateDownloadInfo(String pageTitle,
                                    String videoUrl,
                                    String mimeType,
                                    long fileSize,
                                    ArrayList<Header> headers) {
        // Strips one trailing extension: "clip.mp4" becomes "clip".
        if (pageTitle.endsWith(".mp4")) {
            pageTitle = pageTitle.substring(0, pageTitle.lastIndexOf(".mp4"));
        } else if (pageTitle.endsWith(".mp3")) {
            pageTitle = pageTitle.substring(0, pageTitle.lastIndexOf(".mp3"));
        }
        ArrayList<StreamInfo> streams;
        // A fresh record starts with dataNo 1 and an empty stream list.
        if (downloadInfo == null) {
            downloadInfo = new DownloadVideoCommonInfo();
            downloadInfo.setTitle(pageTitle);
            downloadInfo.setDescription(mimeType);
            downloadInfo.setDataNo(1);
            streams = new ArrayList<>();
        } else {
            if (!TextUtils.isEmpty(pageTitle)) {
                downloadInfo.setTitle(pageTitle);
            }
            downloadInfo.setDescription(mimeType);
            streams = downloadInfo.getStreamInfos();
            int selectedIndex = downloadInfo.getDataNo();
            // Removes earlier dataNo-0 streams, walking backward so removals do not shift the
            // entries still to visit, and lowers the selected index once for each removal.
            // Example: dataNo 3 with streams [0, 1, 0] loses two, giving selectedIndex 1 and a
            // stored dataNo of 2.
            for (int i = streams.size() - 1; i >= 0; i--) {
                if (streams.get(i).getDataNo() == 0) {
                    streams.remove(i);
                    selectedIndex--;
                }
            }
            downloadInfo.setDataNo(selectedIndex + 1);
        }
        downloadInfo.setHeaders(headers);
        StreamInfo info = new StreamInfo();
        info.setDataNo(0);
        // The stream's url holds the file size as text; the real addresses go in the mirror URLs.
        info.setUrl(String.valueOf(fileSize));
        ArrayList<String> tags = new ArrayList<>();
        // A pending multi-stream choice on a YouTube page keeps every URL of the first video as
        // mirrors; otherwise only the probed URL is kept.
        if (multiStreamPending
                && !videoInfos.isEmpty()
                && videoInfos.get(0).getUrls().size() > 1
                && isYoutubeUrl()) {
            tags.addAll(videoInfos.get(0).getUrls());
        } else {
            tags.add(videoUrl);
        }
        info.setMirrorUrls(tags);
        streams.add(info);
        downloadInfo.setStreamInfos(streams);
    }

    /**
     * True clears the referer URL, marks the tab loading/ready and shows the toast. False stores
     * currentUrl as the referer URL, which searchOrNavigate later compares against, and sends a
     * failure event for that URL.
     */
    private void setSearchState(boolean isEnabled) {
        MovieBoxApplication.getInstance().setRefererUrl(isEnabled ? "" : currentUrl);
        this.callbacks.updateTabLoading(this.webpageIndex, isEnabled);
        this.setDownloadReady(isEnabled);
        this.callbacks.showDownloadToast(webpageIndex, isEnabled);
        if (!isEnabled) {
            MovieBoxApplication.getInstance().sendFailUrlEvent("download_url", currentUrl);
        }
    }

    /**
     * Does nothing while the user is editing, so the icons do not change under the cursor.
     */
    private void showIconActive() {
        if (!this.urlField.hasFocus()) {
            this.updateIcons(true);
            this.urlField.setType(0);
        }
    }

    private void showIconInactive() {
        if (!this.urlField.hasFocus()) {
            this.updateIcons(false);
            this.urlField.setType(1);
        }
    }

    /**
     * Looks up the bookmark state off the main thread. It holds the presenter through a weak
     * reference so a pending task does not keep a closed tab alive.
     */
    private static class UrlCheckTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<WebTabPresenter> contextRef;

        UrlCheckTask(WebTabPresenter context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String[] params) {
            String url;
            url = params[0];
            return PlaylistStore.getInstance(MovieBoxApplication.getInstance()).isBookmarked(url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (contextRef.get() != null) {
                contextRef.get().iconActive = result;
                contextRef.get().updateIcons(true);
            }
            super.onPostExecute(result);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reports the duration in milliseconds, the video count and the host of currentUrl.
     */
    private void logEvent(String name, long duration, int count) {
        Bundle bundle = new Bundle();
        bundle.putLong("ms", duration);
        bundle.putInt("count", count);
        bundle.putString("site", Uri.parse(currentUrl).getHost());
        MovieBoxApplication.getInstance().sendAdEvent(name, bundle);
    }

    /**
     * Starts the yt-dlp fetch for currentUrl behind a 90 s timeout. Success with videos filters
     * out blocked URLs and marks the tab ready if any remain. An empty result or a failure falls
     * back to untimed native extraction.
     */
    private void startYtdlpFetch() {
        // Clears any earlier timeout before arming a new one, so only one is ever pending.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> onFetchTimeout(), 90000L);

        Log.d("youtubedl", "start fetching video info (yt-dlp)!!!");
        fetchingYtdlp = true;
        YoutubeDlFetcher.extractAsync(currentUrl, null, new YoutubeDlFetcher.VideoInfoCallback() {
            @Override
            public void onSuccess(ArrayList<ClaVideoInfo> videos) {
                timeoutHandler.removeCallbacksAndMessages(null);
                if (videos != null && !videos.isEmpty()) {
                    Log.d("youtubedl", "success fetching video info!");
                    fetchingYtdlp = false;
                    videoInfos.clear();
                    for (ClaVideoInfo info : videos) {
                        if (!callbacks.isBlockedUrl(info.getUrls().get(0))) {
                            videoInfos.add(info);
                        }
                    }
                    // When every returned video is blocked, the state is set off and nothing is
                    // pending.
                    boolean hasContent = !videoInfos.isEmpty();
                    setSearchState(hasContent);
                    multiStreamPending = hasContent;
                }
                else {
                    Log.d("youtubedl", "fetching video info empty. start extracting url!");
                    startExtraction();
                }
            }
            @Override
            public void onStart() {
                // Once the fetcher reports it has started, the timeout is dropped, so it bounds
                // only the wait before start.
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            @Override
            public void onFailure(Exception e) {
                Log.d("youtubedl", (e != null ? e.toString() : "") + " start extracting url!");
                // Fall back to native extractors
                fetchingYtdlp = false;
                timeoutHandler.removeCallbacksAndMessages(null);
                if (videoFetcher != null) {
                    // Clears the registry's URL so the fallback extraction is not skipped by the
                    // same-URL guard.
                    videoFetcher.setCurrentUrl("");
                }
                startExtraction();
            }
        });
    }

    public void showOverlay() {
        RelativeLayout viewGroup = rootView.findViewById(R.id.main_overlay_area);
        viewGroup.setVisibility(View.VISIBLE);
    }

    public boolean canGoBack(){
        return (webController != null && webController.canGoBack());
    }

    public boolean canGoForward(){
        return (webController != null && webController.canGoForward());
    }

    /**
     * Cancels both pipelines: it drops the extractor's videos, finishes it, cancels pending yt-dlp
     * work and the timeout. userStopped keeps a late failure callback from starting yt-dlp again.
     */
    public void stopExtraction() {
        userStopped = true;
        if (extractor != null) {
            extractor.setVideos(null);
            extractor.finish();
            extractor = null;
        }
        fetchingYtdlp = false;
        YoutubeDlFetcher.cancelPending();
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops all extraction, then destroys the WebView wrapper; the field keeps its reference.
     */
    public void resetExtraction() {
        stopExtraction();
        if (webController != null)
            webController.destroy();

    }

    public WebBrowserView getWebController() {
        return webController;
    }

    public DownloadVideoCommonInfo getDownloadInfo() {
        return downloadInfo;
    }

    public ArrayList<ClaVideoInfo> getVideoInfos() {
        return videoInfos;
    }

    public boolean isDownloadReady() {
        return downloadReady;
    }

    public String getUrlText(){
        return this.urlField.getText().toString();
    }

    /**
     * Assumes init created webController, unlike canGoBack, which checks for null.
     */
    public void goBack() {
        this.webController.goBack();
    }

    public void goForward() {
        this.webController.goForward();
    }

    public void hideOverlay() {
        RelativeLayout viewGroup = rootView.findViewById(R.id.main_overlay_area);
        viewGroup.setVisibility(View.GONE);
    }

    @SuppressLint("ResourceAsColor")
    public void init(){
        // The WebView fills webViewLayout and is wrapped once; later init calls add another
        // WebView but keep the first wrapper.
        WebView webView = new WebView(this.context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout) this.rootView.findViewById(R.id.webViewLayout)).addView(webView);
        if (this.webController == null) {
            this.webController = new WebBrowserView(
                    (Activity) this.context,
                    this.callbacks,
                    this,
                    null,
                    webView,
                    this.webpageIndex);
        }

        // The right icons start from the refresh and search drawables, tinted with the theme's
        // accent colour.
        progressBar = rootView.findViewById(R.id.progress_indicator);
        ImageView imageView = rootView.findViewById(R.id.action_default);
        imageView.setImageResource(R.drawable.clear_browser);
        imageView.setOnClickListener(this::loadDefaultUrl);
        Drawable baseIconOn = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_refresh, null);
        this.tintedIconOn = baseIconOn;
        if (baseIconOn != null) {
            this.tintedIconOn.setTint(androidx.core.content.ContextCompat.getColor(
                    this.context, ThemeColors.getAccentColorRes()));
        }

        Drawable baseIconOff = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_search, null);
        this.tintedIconOff = baseIconOff;
        if (baseIconOff != null) {
            this.tintedIconOff.setTint(androidx.core.content.ContextCompat.getColor(
                    this.context, ThemeColors.getAccentColorRes()));
        }

        // The left bookmark icons come themed from resources and are not tinted.
        this.plainIconOff = ResourcesCompat.getDrawable(this.context.getResources(),
                R.drawable.clear_browser_inactive, this.context.getTheme());
        this.plainIconOn = ResourcesCompat.getDrawable(this.context.getResources(),
                R.drawable.clear_browser_active, this.context.getTheme());
        // The field starts with bookmark-off on the left and search on the right.
        this.urlField = rootView.findViewById(R.id.url_text);
        this.urlField.setOnEditTextDrawableClickListener(this);
        this.urlField.setCompoundDrawablesWithIntrinsicBounds(
                this.plainIconOff,
                null,
                this.tintedIconOff, null);
        this.urlField.setOnKeyListener(this::onUrlKey);
        this.urlField.setOnFocusChangeListener(this::onUrlFocusChange);
        this.urlField.setOnEditorActionListener(this::onUrlEditorAction);
        // The progress bar's margins are set to the icon widths so it spans only the text area
        // between them.
        FrameLayout.LayoutParams fieldLayoutParams = (FrameLayout.LayoutParams) this.progressBar.getLayoutParams();
        fieldLayoutParams.leftMargin = this.urlField.getLeftDrawableWidth();
        fieldLayoutParams.rightMargin = this.urlField.getRightDrawableWidth();
        // Must follow webController creation, because setupUrlField navigates to initialUrl.
        this.setupUrlField(this.urlField);
        this.messageHandler = new UrlMessageHandler(this);
    }

    @Override
    public void loadUrl(String linkUrl) {
        final WebView.HitTestResult result;
        if (this.webController.getWebView() != null) {
             result = webController.getWebView().getHitTestResult();
        }
        else
            result = null;

        if (linkUrl != null) {
            if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                ConfirmCallback confirm = new ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        MediaUtils.downloadImage(context, linkUrl, webpageIndex);
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                showConfirmDialog(context.getResources().getString(R.string.download_title),
                        context.getResources().getString(R.string.download_image_message),
                        confirm);
            }
        }

        else if (result != null && result.getExtra() != null) {
            final String url = result.getExtra();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                ConfirmCallback confirm = new ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        MediaUtils.broadcastMediaCaptured((Activity) context, url,
                                "attachment", "image/jpg", webpageIndex);
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                showConfirmDialog(context.getResources().getString(R.string.download_title),
                        context.getResources().getString(R.string.download_image_message),
                        confirm);
            }

        }
    }

    public boolean isMultiStreamPending() {
        return multiStreamPending;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    // Uses the first video's page URL, falling back to the address field text
    public boolean isYoutubeUrl() {
        String pageUrl = videoInfos.get(0).getUserAgent();
        if (TextUtils.isEmpty(pageUrl)) {
            pageUrl = getUrlText();
        }
        return pageUrl.contains("youtube.com") || pageUrl.contains("youtu.be");
    }

    @Override
    public void showActionBar() {

    }

    @Override
    public void hideActionBar() {

    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public void onTap(){}

    @Override
    public boolean shouldUseDefaultUrlHandling() {
        return false;
    }

    /**
     * Stops the page load and switches the right icon back to refresh.
     */
    @Override
    public void onRightDrawableSecondaryClick() {
        if (this.webController != null) {
            this.webController.stopLoading2();
            this.showIconActive();
        }
    }

    @Override
    public void openBookmarks(WebView webView) {

    }

    @Override
    public void onLongPress() {
        if (this.messageHandler == null) {
            this.messageHandler = new UrlMessageHandler(this);
        }
        Message message = this.messageHandler.obtainMessage();
        message.setTarget(this.messageHandler);
        this.webController.getWebView().requestFocusNodeHref(message);
    }

    @Override
    public void updateProgress(int progress) {
        if (progress > this.progressBar.getProgress()) {
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(
                    this.progressBar,
                    "progress",
                    progress);
            progressAnimator.setDuration(200L);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
        } else if (progress < this.progressBar.getProgress()) {
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(
                    this.progressBar,
                    "progress",
                    0, progress);
            progressAnimator.setDuration(200L);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
        }
        if (progress >= 100) {
            // Hides after 200 ms so the final animation can finish; the Handler is bound to the
            // calling thread's looper.
            new Handler().postDelayed(() -> hideProgress(), 200L);
        } else {
            this.progressBar.setVisibility(View.VISIBLE);
            this.showIconInactive();
        }
    }

    @Override
    public void updateUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("file://"))
                url = "";
            if (!this.urlField.isInEditMode() && !this.urlField.isFocused()) {
                this.urlField.setText(url);
                // Resets all per-page extraction state. Emptying currentUrl lets loadUrl(int,
                // String) accept the same media URL again on the new page.
                currentUrl = "";
                multiStreamPending = false;
                videoInfos.clear();
                downloadInfo = null;
                this.callbacks.updateTabLoading(this.webpageIndex, false);
                this.setDownloadReady(false);
                AppUtils.executeTask(new UrlCheckTask(this),
                        new String[]{url});
            }
        }
    }

    /**
     * Handles a probe answer for this tab: a downloadable answer is merged into downloadInfo,
     * otherwise the page script is injected again. In both cases the loading/ready state then
     * follows the answer.
     */
    public void onDownloadReceived(Bundle bundle) {
        boolean isDownloadableUrl = bundle.getBoolean("downloadable");
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        String mimeType = bundle.getString("mime-type");
        int index = bundle.getInt("webpage_index");
        long fileSize = bundle.getLong("file_size");
        final ArrayList<Header> originalHeaders =
                DownloadUtils.parseHeaders(bundle.getString("original_headers"));
        final String finalUrl = url;
        // Answers for other tabs are ignored, as are extractable answers that arrive while a
        // multi-stream choice is pending and the page is loading, so the list is not replaced.
        if (index != this.webpageIndex
                || (multiStreamPending
                && !videoInfos.isEmpty()
                && this.callbacks.isLoading()
                && MediaUtils.isDownloaded(finalUrl))) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            // An empty title falls back to the page title, then to the default video name.
            title = TextUtils.isEmpty(this.webController.getPageTitle()) ? this.context.getString(R.string.default_video_new) : this.webController.getPageTitle();
        }
        if (isDownloadableUrl) {
            String sanitizedTitle = StorageHelper.getInstance(this.context).sanitizeFileName(title);
            // If the new title and the stored one are unrelated, the record starts over; they
            // count as related when the longer contains the shorter. Example: "Movie" then "Movie
            // 720p" are kept together; "Movie" then "Trailer" start over.
            if (!TextUtils.isEmpty(sanitizedTitle) && downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getTitle())) {
                String existingTitle = downloadInfo.getTitle();
                if (sanitizedTitle.length() > existingTitle.length()) {
                    if (!sanitizedTitle.contains(existingTitle)) {
                        downloadInfo = null;
                    }
                } else if (!existingTitle.contains(sanitizedTitle)) {
                    downloadInfo = null;
                }
            }
            // A non-empty MIME type also starts the record over; with none, video/mp4 is assumed
            // and the streams keep accumulating.
            if (!TextUtils.isEmpty(mimeType)) {
                downloadInfo = null;
            } else {
                mimeType = "video/mp4";
            }
            updateDownloadInfo(sanitizedTitle, finalUrl, mimeType, fileSize, originalHeaders);
            this.callbacks.showDownloadToast(this.webpageIndex, true);
            multiStreamPending = false;
            MovieBoxApplication.getInstance().setRefererUrl("");
        } else {
            this.webController.injectScriptDelayed();
            extractor = null;
        }
        this.callbacks.updateTabLoading(this.webpageIndex, isDownloadableUrl);
        this.setDownloadReady(isDownloadableUrl);
    }

    @Override
    public void onRightDrawableClick() {
        searchOrNavigate(urlField.getText().toString());
    }

    /**
     * Probes a URL reported from outside for this tab. It is ignored while a native extraction
     * runs, while a multi-stream choice is pending on a loading page, or when the host blocks the
     * URL.
     */
    public void onExternalDownloadRequested(Bundle bundle) {
        String externalUrl = bundle.getString("url");
        String pageTitle = bundle.getString("title");

        int webpageIndex = bundle.getInt("webpage_index");
        if (webpageIndex != this.webpageIndex)  {
            return;
        }
        if (extractor != null) {
            return;
        }
        if (multiStreamPending
                && !videoInfos.isEmpty()
                && this.callbacks.isLoading()
                && MediaUtils.isDownloaded(externalUrl)) {
            return;
        }
        if (callbacks.isBlockedUrl(externalUrl)) {
            return;
        }
        // The tab shows not ready while the probe runs; the answer comes back through
        // onDownloadReceived.
        this.callbacks.updateTabLoading(this.webpageIndex, false);
        this.setDownloadReady(false);
        DownloadUtils.probeDownloadableUrl(this.context,
                externalUrl,
                this.urlField.getText().toString(),
                pageTitle,
                webpageIndex, null);
    }

    @Override
    public void onHideCustomView() {
    }

    @Override
    public void onCreateWindow(boolean isDialog, Message resultMsg) {
        if (resultMsg == null) {
            return;
        }
        final WebView newWebView = new WebView(this.context);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                WebTabPresenter.this.callbacks.addPage(url);
                return true;
            }
        });
    }

    public void stopPage(){
        webController.scheduleReload();
    }

    /**
     * Bookmarks the current page unless it is empty or a local file. A non-negative result raises
     * the bookmark revision, refreshes account info and lights the left icon.
     */
    @Override
    public void onLeftDrawableClick() {
        String currentUrl = this.webController.getCurrentUrl();
        if (!TextUtils.isEmpty(currentUrl) && !currentUrl.startsWith("file://")) {
            String currentTitle = this.webController.getPageTitle();
            if (PlaylistStore.getInstance(this.context).recordBookmarkVisit(currentUrl, currentTitle) > -1) {
                MovieBoxApplication.getInstance().incrementBookmarkRevision();
                this.callbacks.fetchAccountInfo();
                this.iconActive = true;
                this.updateIcons(true);
            }
        }
    }

    @Override
    public void onDrawableAreaMiss() {
        onRightDrawableSecondaryClick();
    }

    /**
     * Runs the field text again only while the user is editing it.
     */
    public void refreshSearchText() {
        if (this.urlField.hasFocus()) {
            this.searchOrNavigate(this.urlField.getText().toString());
        }
    }

    @Override
    public void updateHistory(String title, String url) {
        this.callbacks.updatePageTitle(this.webpageIndex, title, url);
    }

    /**
     * Entry point for a detected media URL on this tab. It accepts only a new, media-looking URL,
     * resets failure state and picks the first pipeline. It returns true when one started; a
     * URISyntaxException from reading the host returns false instead.
     */
    public boolean loadUrl(int index, String url) {
        if (url != null
                && !url.isEmpty()
                && index == this.webpageIndex
                && !this.currentUrl.equals(url)
                && !TextUtils.isEmpty(url)
                && DownloadUtils.looksLikeMediaUrl(url)) {
            try {
                currentUrl = url;
                // Halts any run for the previous URL before starting the new one.
                stopExtraction();
                extractFailed = false;
                // With the parser on, YouTube hosts either try timed native extraction first or go
                // straight to yt-dlp, as YoutubeDlFetcher.shouldExtractFirst decides.
                if (!PrefsHelper.getBooleanPref(MovieBoxApplication.getInstance(), "MovieBox", "disable_parser", false)) {
                    String host = MediaUtils.getHost2(url);
                    if (!TextUtils.isEmpty(host) && (host.contains("youtube.com") || host.contains("youtu.be"))) {
                        if (YoutubeDlFetcher.shouldExtractFirst(url)) {
                            extractFailed = false;
                            extractVideo(true);
                        } else
                            startYtdlpFetch();
                        return true;
                    }
                }
                // For other hosts, extractable URLs use untimed native extraction and the rest use
                // yt-dlp.
                if (MediaUtils.isDownloaded(url))
                    startExtraction();
                else
                    startYtdlpFetch();
                return true;
            } catch (URISyntaxException ignored) {
            }
        }
        return false;
    }

    public void pauseView() {
        if (this.webController != null) {
            this.webController.pause();
        }
    }

    @Override
    public void updateTabs() {
        this.callbacks.updateBookmarkIcon();
        this.callbacks.updateFavoriteIcon();
    }

    public void resumeView() {
        if (this.webController != null) {
            this.webController.resume();
        }
    }

    public void searchOrNavigate(String text) {
        boolean isIP = false;
        boolean hasDomain = false;
        boolean hasProtocol;
        String query = text == null ? null : text.trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        this.webController.stopLoading2();

        if (query.startsWith("www.")) {
            query = "https://" + query;
        } else if (query.startsWith("ftp.")) {
            query = "ftp://" + query;
        }

        hasDomain = query.contains(".");

        if (TextUtils.isDigitsOnly(query.replace(".", ""))
                && query.replace(".", "").length() >= 4
                && query.contains(".")) {
            isIP = true;
        }

        hasProtocol = query.startsWith("ftp://")
                || query.startsWith("http://")
                || query.startsWith("file://")
                || query.startsWith("https://")
                || isIP;

        boolean isSearchQuery = (query.contains(" ") || !hasDomain) && !query.contains("about:");

        if (isIP && (!query.startsWith("http://") || !query.startsWith("https://"))) {
            query = "https://" + query;
        }
        if (isSearchQuery) {
            // The Charset overload is used on API 33 and up; older versions use the charset-name
            // form, whose checked exception cannot occur for UTF-8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                query = URLEncoder.encode(query, StandardCharsets.UTF_8);
            } else {
                try {
                    query = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException ignored) {}
            }
            query = PrefsHelper.getStringPref(this.context,
                    "MovieBox",
                    "searchurl",
                    "https://www.google.com/search?q=") + query;
        } else if (!hasProtocol) {
            query = "https://" + query;
        }

        this.webController.loadUrl2(query);

        // When the loaded URL is extractable and equals the referer URL that setSearchState(false)
        // stored, it is passed to onUrlChanged; otherwise the page's media is checked.
        if (MediaUtils.isDownloaded(query)
                && !TextUtils.isEmpty(MovieBoxApplication.getInstance().getRefererUrl())
                && query.equals(MovieBoxApplication.getInstance().getRefererUrl())) {
            Log.d("Search Web", "searchTheWeb process");
            this.webController.onUrlChanged(query);
        } else {
            this.webController.checkMedia();
        }
        // The bookmark check runs on the final URL, so the left icon matches what was loaded.
        AppUtils.executeTask(new UrlCheckTask(this),
                new String[]{query});
    }

    /**
     * Stores only the flag; callers pair it with updateTabLoading on the host.
     */
    public void setDownloadReady(boolean isEnabled) {
        this.downloadReady = isEnabled;
    }

    public void setUrlText(String string) {
        this.urlField.setText(string);
    }
}
