/*
 * Takes a typed or pasted address, normalizes it, and sends an HTTP GET whose response headers
 * decide how the address is handled. When Content-Type marks the address as media, a package-local
 * broadcast carries the URL, mime type and length back to this activity's own receiver, which
 * opens DownloadFileSaveActivity. Otherwise video info is extracted, either through the registry's
 * extractors with yt-dlp as fallback or through YoutubeDlFetcher first with the extractors after
 * it. Results are stored in videoInfoList: one entry becomes a download entity for
 * BrowserFileSaveActivity, while several open a choice dialog whose pick returns through
 * onActionSelected. The shared fields currentUrl, fallbackToYtDlp, timedOut and the mainHandler
 * timeout tie these asynchronous steps together.
 */
package com.lornelio.moviebox.activity.download;

import app.ads.AdManager;
import app.browser2.MediaUtils;
import app.listener.ActionMenuListener;
import app.callback.ConfirmCallback;
import app.database.PlaylistStore;
import app.dialog.ContentOptionsDialog;
import app.media2.UrlValidator;
import app.media2.VideoExtractorRegistry;
import app.media2.YoutubeDlFetcher;
import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.PrefsHelper;
import app.theme.ThemeColors;

import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.browser.BrowserFileSaveActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Implements ActionMenuListener because the video choice dialog is handed this activity and
 * reports the picked entry through onActionSelected.
 */
public class DownloadViaUrlActivity extends BaseActivity implements ActionMenuListener {

    /**
     * Stays null until init runs from onCreate, so every method that reads the field relies on
     * onCreate having run first.
     */
    private EditText urlEditText = null;
    /**
     * Registered as a field initializer, which AndroidX requires to happen before the activity
     * starts. Both save screens are launched through it, and onSaveFileResult finishes this
     * activity whatever result comes back.
     */
    ActivityResultLauncher<Intent> saveFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSaveFileResult);

    /**
     * Receives the broadcast sent from onPreProcessResponse on the HTTP worker thread. Because it
     * is registered without a handler, onReceive runs on the main thread, so the save screen is
     * launched from the UI thread.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action or no extras is dropped before any key is read.
            if (intent == null || intent.getAction() == null) return;
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            // The action string must match the one added in registerDownloadReceiver and the one
            // set in onPreProcessResponse, or the broadcast is never delivered.
            if (intent.getAction().equals("com.lornelio.moviebox.download.downloadable.url")) {
                String url = bundle.getString("url");
                if (url == null) return;

                boolean downloadable = bundle.getBoolean("downloadable");

                if (downloadable) {
                    String mimeType = bundle.getString("mime-type");
                    // Defaults to 0 when the extra is missing; the sender puts the Content-Length
                    // value, which is itself 0 when the response had no such header.
                    long fileSize = bundle.getLong("file_size", 0);
                    Intent intentDownload = new Intent(context, DownloadFileSaveActivity.class);
                    intentDownload.putExtra("url", url);
                    intentDownload.putExtra("mime-type", mimeType);
                    intentDownload.putExtra("file_size", fileSize);
                    // The title is the file name taken from the URL without its extension, and
                    // "unknown" is used when that comes out empty.
                    String title = DownloadUtils.fileNameWithoutExtension(url);
                    intentDownload.putExtra("title", TextUtils.isEmpty(title) ? "unknown" : title);
                    saveFileLauncher.launch(intentDownload);
                } else {
                    showMessage(getString(R.string.download), getString(R.string.invalid_download_url), true);
                }
            }
        }
    };

    /**
     * Set by startUrlLookup, including the youtu.be rewrite, and then read by every extraction
     * path, by logFetchEvent and by isExcludedUrl.
     */
    private String currentUrl = "";
    /**
     * Holds only the 90-second yt-dlp timeout. removeCallbacksAndMessages(null) clears everything
     * queued on it, so any other task posted here would be cancelled too.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last successful extraction result; the choice dialog, openDownloadEntry and
     * isYoutubeVideo all index into it.
     */
    private final ArrayList<ClaVideoInfo> videoInfoList = new ArrayList<>();
    /**
     * Set when the 90-second timeout fires so that yt-dlp callbacks arriving later are ignored;
     * fetchWithYtDlp resets it on each start.
     */
    private boolean timedOut = false;
    VideoExtractorRegistry extractorFactory = null;
    /**
     * The extractor currently running, cleared once its result arrives, so onDestroy only detaches
     * an extractor that is still working.
     */
    ClaVideoExtractor pendingExtractor = null;
    private UrlValidator urlExtractor = new UrlValidator();
    /**
     * Marks that yt-dlp is running as the fallback after the own extractors failed, so
     * handleExtractFailure stops instead of looping. startUrlLookup resets it for every new
     * address.
     */
    private boolean fallbackToYtDlp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is taken from the theme's primary color and applied before the
        // layout is inflated.
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getPrimaryColorRes())));
        setContentView(R.layout.activity_download_via_url);
        init();
    }

    /**
     * Called when yt-dlp fails, returns nothing or times out. Trace when yt-dlp runs first: its
     * failure finds the flag false, so the own extractors run without a timeout, and their failure
     * shows the error instead of calling yt-dlp again, which ends the chain.
     */
    private void handleExtractFailure() {
        if (fallbackToYtDlp) {
            // already tried fallback, give up
            dismissLoading();
            showMessage(getString(R.string.download), getString(R.string.invalid_download_url), false);
            return;
        }
        extractWithOwnExtractor(false);
    }

    /**
     * withTimeout true means the own extractors are the first attempt, with a 30-second limit and
     * yt-dlp as fallback; false means they are the last attempt, and failure shows the error.
     */
    private void extractWithOwnExtractor(boolean withTimeout) {
        // The registry is only used when MediaUtils.isDownloaded returns true for the address;
        // otherwise the first attempt goes to yt-dlp and the last attempt reports an invalid URL.
        if (MediaUtils.isDownloaded(currentUrl)) {
            if (extractorFactory == null) {
                extractorFactory = VideoExtractorRegistry.getInstance();
            }
            // The start time is captured here so the result callbacks can log how long extraction
            // took.
            long start = System.currentTimeMillis();
            pendingExtractor = extractorFactory.extract(currentUrl, (videoInfoList, success) ->
                    onOwnExtractReady(start, withTimeout, videoInfoList, success));
            if (pendingExtractor != null) {
                if (withTimeout) {
                    // The limit is 30,000 ms, that is 30 seconds.
                    pendingExtractor.startWithTimeout(30_000);
                } else {
                    pendingExtractor.start();
                }
            }
        } else if (withTimeout) {
            fetchWithYtDlp();
        } else {
            dismissLoading();
            showMessage(getString(R.string.download), getString(R.string.invalid_download_url), false);
        }
    }

    /**
     * On API 33 and later the receiver is registered with the not-exported flag. Below that, only
     * senders holding the permission from AppUtils.receiverPermission can reach it. It is
     * unregistered in onDestroy.
     */
    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lornelio.moviebox.download.downloadable.url");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, intentFilter, AppUtils.receiverPermission(this), null);
        }
    }

    /**
     * Clears the registry's current URL first, then validates one link before trusting the list.
     * With several entries it checks the second, so with three entries index 1 is tested; with one
     * entry it checks index 0. The answer continues in onOwnExtractResult.
     */
    private void onOwnExtractReady(long start, boolean withTimeout, ArrayList<ClaVideoInfo> videoInfoList, boolean success) {
        extractorFactory.setCurrentUrl("");
        long cost = System.currentTimeMillis() - start;
        if (videoInfoList != null && !videoInfoList.isEmpty()) {
            ClaVideoInfo link = videoInfoList.size() > 1 ? videoInfoList.get(1) : videoInfoList.get(0);
            // Validation uses the entry's first URL together with its own headers and user agent,
            // and the callback receives a validity flag and the HTTP status code.
            urlExtractor.validateUrl(link.getUrls().get(0), link.getHeaders(), link.getUserAgent(),
                    (isValid, statusCode) -> onOwnExtractResult(withTimeout, start, videoInfoList, isValid, statusCode));
            pendingExtractor = null;
        } else {
            Log.d("youtubedl", "urlExtractor video info empty!");
            pendingExtractor = null;
            // When the list is empty and this was the first attempt, the failure is logged and
            // yt-dlp takes over. The isFinishing check keeps new work from starting for a closing
            // activity.
            if (withTimeout) {
                logFetchEvent("extract_own_failed", cost, 0);
                fallbackToYtDlp = true;
                if (!isFinishing()) fetchWithYtDlp();
            } else {
                dismissLoading();
                showMessage(getString(R.string.download), getString(R.string.invalid_download_url), false);
            }
        }
    }

    /**
     * On a valid link the received list replaces the field's contents through clear and addAll,
     * because the parameter shadows the field. More than one entry opens the choice dialog; a
     * single entry goes straight to openDownloadEntry(0).
     */
    private void onOwnExtractResult(boolean withTimeout, long start, ArrayList<ClaVideoInfo> videoInfoList, boolean isValid, int statusCode) {
        if (isValid) {
            dismissLoading();
            // The analytics event is only sent in first-attempt mode, which matches the failure
            // events below.
            if (withTimeout) logFetchEvent("extract_own_ok", System.currentTimeMillis() - start, videoInfoList.size());
            this.videoInfoList.clear();
            this.videoInfoList.addAll(videoInfoList);
            long elapsed = System.currentTimeMillis() - start;
            Log.d("youtubedl", "show list from extractors, count=" + videoInfoList.size() + ", " + elapsed + "ms");
            if (this.videoInfoList.size() > 1) {
                showVideoChoiceDialog();
            } else {
                openDownloadEntry(0);
            }
        } else if (withTimeout) {
            logFetchEvent("extract_own_failed", System.currentTimeMillis() - start, videoInfoList.size());
            Log.d("youtubedl", "urlExtractor url invalid (" + statusCode + "), fallback to yt-dlp");
            // Setting the flag before yt-dlp starts means a yt-dlp failure lands in the give-up
            // branch of handleExtractFailure.
            fallbackToYtDlp = true;
            if (!isFinishing()) fetchWithYtDlp();
        } else {
            dismissLoading();
            showMessage(getString(R.string.download), getString(R.string.invalid_download_url), false);
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of these IME actions, or an Enter key press, starts the lookup. Only ACTION_DOWN is
        // matched so a single Enter press does not fire twice, and returning true consumes the
        // event.
        if ((actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))) {
            hideSoftKeyboard(v);
            // normalizeUrl returns "" after showing its own error, and that value is passed on
            // unchanged.
            startUrlLookup(normalizeUrl(urlEditText.getText().toString()));
            return true;
        }
        return false;
    }

    // Taps the URL field so that it takes focus
    private void simulateTouch() {
        // Sends a down event and then an up event at coordinates (0,0). init posts this 200 ms
        // after setup.
        MotionEvent toich = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        urlEditText.dispatchTouchEvent(toich);

        toich = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        urlEditText.dispatchTouchEvent(toich);
    }

    private void onNavigateUpClick(View v) {
        finish();
    }

    /**
     * The result is not inspected; returning from either save screen ends this activity.
     */
    private void onSaveFileResult(ActivityResult result) {
        finish();
    }

    /**
     * Runs on the main thread 90 seconds after fetchWithYtDlp unless it was cleared first.
     * timedOut is set before cancelling so that callbacks arriving afterwards are dropped, and
     * then the failure chain continues.
     */
    private void onFetchTimeout() {
        timedOut = true;
        YoutubeDlFetcher.cancelPending();
        handleExtractFailure();
        Log.d("youtubedl", "timeout return");
    }

    private void logFetchEvent(String eventName, long elapsed, int count) {
        // The event carries the elapsed milliseconds, the entry count and the address host.
        // Uri.getHost returns null when no host can be parsed.
        Bundle b = new Bundle();
        b.putLong("ms", elapsed);
        b.putInt("count", count);
        b.putString("site", Uri.parse(currentUrl).getHost());
        MovieBoxApplication.getInstance().sendAdEvent(eventName, b);
    }

    private void fetchWithYtDlp() {
        // Resets the late-callback guard and drops any earlier timeout before posting a fresh
        // 90,000 ms one, so only one timeout is ever pending.
        timedOut = false;
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(this::onFetchTimeout, 90_000);
        Log.d("youtubedl", "start fetching video info!!!");
        YoutubeDlFetcher.extractAsync(currentUrl, null, new YoutubeDlFetcher.VideoInfoCallback() {
            @Override
            public void onSuccess(ArrayList<ClaVideoInfo> result) {
                // After a timeout the failure path has already run, so a late success must not
                // open a second screen.
                if (timedOut) {
                    Log.d("youtubedl", "ignore late video info (timed out)");
                    return;
                }
                // A result arrived in time, so the pending timeout is removed before the outcome
                // is handled.
                mainHandler.removeCallbacksAndMessages(null);
                if (result == null || result.isEmpty()) {
                    Log.d("youtubedl", "fetching video info empty!");
                    handleExtractFailure();
                } else {
                    Log.d("youtubedl", "success fetching video info!");
                    dismissLoading();
                    videoInfoList.clear();
                    videoInfoList.addAll(result);
                    Log.d("youtubedl", "show list from yt-dlp, count=" + result.size());
                    if (videoInfoList.size() > 1) {
                        showVideoChoiceDialog();
                    } else {
                        openDownloadEntry(0);
                    }
                }
            }

            @Override
            public void onStart() {
                // Once onStart arrives the 90-second timer is cleared, and completion depends only
                // on onSuccess or onFailure arriving.
                if (!timedOut) {
                    mainHandler.removeCallbacksAndMessages(null);
                    Log.d("youtubedl", "info extracted. timeout cleared");
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A late failure is ignored because onFetchTimeout already started the failure
                // handling.
                if (timedOut) {
                    Log.d("youtubedl", "ignore late failure (timed out)");
                    return;
                }
                Log.d("youtubedl", (e != null ? e.toString() : "") + " onFailure fetching video info!");
                mainHandler.removeCallbacksAndMessages(null);
                handleExtractFailure();
            }
        });
    }

    /**
     * Reads only plain-text or HTML clips and takes the first item's text. The text is pasted when
     * its lowercase copy is longer than 10 characters and contains both "." and "/":
     * "example.com/v" (13 characters) qualifies, "a.b/c" does not. The original text is set, and
     * the TextWatcher then enables the menu.
     */
    private void pasteClipboardUrl() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null &&
                clipboard.getPrimaryClipDescription() != null &&
                (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                        clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
            CharSequence replace = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (replace != null) {
                String clip2text = replace.toString().toLowerCase();
                if (clip2text.length() > 10 && clip2text.contains(".") && clip2text.contains("/")) {
                    urlEditText.setText(replace);
                }
            }
        }
    }

    /**
     * Replaces any open busyDialog with a fresh one titled after the first entry. This activity is
     * passed in as listener, so the pick arrives in onActionSelected. The dialog spans the full
     * screen width at the bottom, and any exception leaves no dialog shown.
     */
    private void showVideoChoiceDialog() {
        try {
            if (this.busyDialog != null) {
                this.busyDialog.dismiss();
                this.busyDialog = null;
            }
            this.busyDialog = new ContentOptionsDialog(this, R.style.Theme_MovieBox_Dialog_Download,
                    7,
                    videoInfoList.get(0).getTitle(), videoInfoList, this);
            // Whether titles are used depends on isYoutubeVideo, which inspects only the first
            // entry.
            this.busyDialog.setUseTitles(isYoutubeVideo());
            this.busyDialog.show();
            Window window = this.busyDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = AppUtils.getScreenWidth(this);
                window.setAttributes(wlp);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception ignored) {
        }
    }

    private void updateMenuVisibility(boolean state) {
        // The TextWatcher can fire before the options menu exists, so updates are skipped until
        // titleMenuItem is set.
        if (titleMenuItem == null) return;
        updateTitleState(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The menu item's text becomes the confirm label; tapping R.id.action_title starts the
        // same lookup as the keyboard action.
        setTitleText(getString(R.string.confirm));
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_title) {
            hideSoftKeyboard(urlEditText);
            // The interstitial is reloaded before the lookup, but only when the ad manager exists.
            AdManager ad = MovieBoxApplication.getInstance().updateManager;
            if (ad != null) {
                ad.reloadInterstitial();
            }
            startUrlLookup(normalizeUrl(urlEditText.getText().toString()));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clipboard check runs 500 ms after every resume, so returning to the screen can paste
        // a new address.
        new Handler().postDelayed(this::pasteClipboardUrl, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs inside one try block, so an exception in one step silently skips the steps
        // after it.
        try {
            if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
            YoutubeDlFetcher.cancelPending();
            // A running extractor reports to nobody, and the registry's URL is cleared as its
            // result would have done.
            if (pendingExtractor != null) {
                // Detaching the listener means a result arriving after destruction reaches no
                // callback in this activity.
                pendingExtractor.setListener(null);
                extractorFactory.setCurrentUrl("");
            }
            mainHandler.removeCallbacksAndMessages(null);
            // The validator is shut down and the field set to null once the activity is destroyed.
            urlExtractor.shutdown();
            urlExtractor = null;
        } catch (Exception ignore) {}
    }

    /**
     * The receiver is registered before any lookup can send its broadcast. The menu starts
     * disabled, and the focus tap is posted 200 ms later.
     */
    private void init() {
        setupToolbar();
        registerDownloadReceiver();
        urlEditText = findViewById(R.id.url_edit_text);
        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String cs = s.toString();
                // Both onTextChanged and afterTextChanged enable the confirm item exactly when the
                // field is non-empty.
                updateMenuVisibility(!cs.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMenuVisibility(!s.toString().isEmpty());
            }
        });

        urlEditText.setOnEditorActionListener(this::onEditorAction);

        updateMenuVisibility(false);
        new Handler().postDelayed(this::simulateTouch, 200);

        // Touch listeners are attached to the root content view.
        attachTouchListeners(findViewById(R.id.window_content));
    }

    /**
     * Without a purchased license and with download ads enabled, a dialog offers watching an ad or
     * downloading. onConfirm opens the purchase screen on the UI thread. onCancel, when an ad is
     * ready, registers a listener that opens the chosen entry and shows the ad; with no ad ready
     * it takes no action. In every other case the entry opens directly.
     */
    private void showPremiumPromptThen(int position) {
        if (!MovieBoxApplication.getInstance().isLicensePurchased() && MovieBoxApplication.getInstance().isDownloadAdEnabled()) {
            showCustomDialog(
                    MovieBoxApplication.getInstance().getString(R.string.premium_download_title),
                    MovieBoxApplication.getInstance().getString(R.string.premium_download_content),
                    MovieBoxApplication.getInstance().getString(R.string.watch_ad),
                    MovieBoxApplication.getInstance().getString(R.string.download),
                    ResourcesCompat.getColor(getResources(), R.color.watch_ad_button, MovieBoxApplication.getInstance().getTheme()),
                    ResourcesCompat.getColor(getResources(), R.color.download_button, MovieBoxApplication.getInstance().getTheme()),
                    true,
                    MovieBoxApplication.getInstance().updateManager != null && MovieBoxApplication.getInstance().updateManager.isAdReady(),
                    new ConfirmCallback() {
                        private void showVideoInfoAt(int which) {
                            openDownloadEntry(which);
                        }

                        private void openPurchase() {
                            openPurchaseActivity(0);
                        }

                        @Override
                        public void onConfirm() {
                            runOnUiThread(this::openPurchase);
                        }

                        @Override
                        public void onCancel() {
                            if (MovieBoxApplication.getInstance().updateManager != null && MovieBoxApplication.getInstance().updateManager.isAdReady()) {
                                MovieBoxApplication.getInstance().updateManager.setPlayerListener(() -> showVideoInfoAt(position));
                                MovieBoxApplication.getInstance().updateManager.showAdNow();
                            }
                        }
                    });
            return;
        }

        openDownloadEntry(position);
    }

    /**
     * A position outside the list falls back to entry 0, so position 3 with two entries opens
     * entry 0. The referrer is the entry's user agent value, or the typed text when that is empty.
     * A referrer that PlaylistStore already reports as downloading stops here with a message.
     */
    private void openDownloadEntry(int position) {
        ClaVideoInfo videoInfo = videoInfoList.size() > position ? videoInfoList.get(position) : videoInfoList.get(0);
        String referrer = videoInfo.getUserAgent();
        if (TextUtils.isEmpty(referrer)) {
            referrer = urlEditText.getText().toString();
        }
        String title = videoInfo.getTitle();
        long maxSize = videoInfo.getDuration();
        ArrayList<Header> headers = videoInfo.getHeaders();
        // The URLs are copied into a new list that serves both as the group's tag names and as the
        // source of one item per link.
        ArrayList<String> downloadingLinks = new ArrayList<>(videoInfo.getUrls());

        PlaylistStore playlistStore = PlaylistStore.getInstance(context);
        if (playlistStore.isUrlDownloading(referrer)) {
            showMessage(getString(R.string.download), getString(R.string.downloading_message), true);
            return;
        }

        // The group starts with status and progress 0, and its thumbnail uses the same
        // fallback-to-entry-0 rule as the entry lookup above.
        DownloadingGroupEntity podEntity = new DownloadingGroupEntity();
        podEntity.setUrl(title);
        podEntity.setTotalSize(maxSize);
        podEntity.setLabel(referrer);
        podEntity.setStatus(0);
        podEntity.setProgress(0);
        int idx = videoInfoList.size() > position ? position : 0;
        String thumb = videoInfoList.get(idx).getThumbnail();
        podEntity.setSavePath(thumb);
        podEntity.setTagNames(downloadingLinks);

        ArrayList<DownloadingItemEntity> downloadingEntity = new ArrayList<>();

        // One item is built per link, with 1-based indexes: three links give items 1, 2 and 3,
        // each with zeroed counters and empty strings.
        for (int jj = 0; jj < downloadingLinks.size(); jj++) {
            DownloadingItemEntity entity = new DownloadingItemEntity();
            entity.setIndex(jj + 1);
            entity.setRetryCount(0);
            entity.setRatio(0f);
            entity.setLength(0L);
            entity.setLocalPath("");
            entity.setHash("");
            entity.setSpeed(0f);
            entity.setThumbnailUrl("");
            entity.setSourceUrl(downloadingLinks.get(jj));
            entity.setLabels(new ArrayList<>());
            entity.setMimeType("");
            entity.setRemark("");

            downloadingEntity.add(entity);
        }

        // The chosen entry's request headers travel with the group, so the save screen can fetch
        // its links with them.
        podEntity.setExtras(headers);
        podEntity.setItems(downloadingEntity);

        // Launched through saveFileLauncher, so coming back from the save screen finishes this
        // activity.
        Intent intent = new Intent(context, BrowserFileSaveActivity.class);
        intent.putExtra("download_info", podEntity);
        saveFileLauncher.launch(intent);
    }

    private void startUrlLookup(final String url) {
        currentUrl = url;
        fallbackToYtDlp = false;
        String host;
        try {
            host = MediaUtils.getHost2(url);
        } catch (URISyntaxException e) {
            // An address that cannot be parsed gets an empty host and is not rewritten.
            host = "";
        }
        if (!TextUtils.isEmpty(host) && host.contains("youtu.be")) {
            currentUrl = url.replace("?", "&")
                    .replace("youtu.be/", "www.youtube.com/watch?v=");
        }
        // Returns without a loading indicator when the address does not look like media or is
        // excluded; isExcludedUrl shows its own message the first time a pattern blocks.
        if (!DownloadUtils.looksLikeMediaUrl(currentUrl) || isExcludedUrl(currentUrl)) return;

        try {
            showLoading();
            // Uses the loopj constructor arguments fixNoHttpResponseException=false, HTTP port 80
            // and HTTPS port 443, and redirects are followed to the final resource.
            final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            client.setEnableRedirects(true);
            String userAgent = DownloadUtils.userAgentFor(currentUrl);
            if (!TextUtils.isEmpty(userAgent)) client.setUserAgent(userAgent);

            List<Header> cookieList = new ArrayList<>();
            // Cookies stored by the WebView CookieManager for this address are sent along, so the
            // request carries the same session as the app's WebViews.
            String cookie = CookieManager.getInstance().getCookie(currentUrl);
            if (!TextUtils.isEmpty(cookie)) cookieList.add(new BasicHeader("Cookie", cookie));

            final Header[] headers = cookieList.toArray(new Header[0]);

            // Only the response headers are needed to decide how the URL is handled
            ResponseHandlerInterface responseHandlerInterface = new ResponseHandlerInterface() {
                @Override
                public void sendResponseMessage(HttpResponse response) {

                }

                @Override
                public void sendStartMessage() {

                }

                @Override
                public void sendFinishMessage() {

                }

                @Override
                public void sendProgressMessage(long bytesWritten, long bytesTotal) {

                }

                @Override
                public void sendCancelMessage() {

                }

                @Override
                public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBytes) {
                    dismissLoading();
                    client.cancelAllRequests(true);
                }

                @Override
                public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                    dismissLoading();
                    client.cancelAllRequests(true);
                }

                @Override
                public void sendRetryMessage(int retryNo) {

                }

                @Override
                public URI getRequestURI() {
                    return null;
                }

                @Override
                public void setRequestURI(URI requestURI) {

                }

                @Override
                public Header[] getRequestHeaders() {
                    return new Header[0];
                }

                @Override
                public void setRequestHeaders(Header[] requestHeaders) {

                }

                @Override
                public boolean getUseSynchronousMode() {
                    return false;
                }

                @Override
                public void setUseSynchronousMode(boolean useSynchronousMode) {

                }

                @Override
                public boolean getUsePoolThread() {
                    return false;
                }

                @Override
                public void setUsePoolThread(boolean usePoolThread) {

                }

                // Runs on the client's worker thread. It scans every header, decides whether the
                // address is media, then either broadcasts the result or starts extraction, and
                // finally cancels the request.
                @Override
                public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                    Header[] responseHeaders = response.getAllHeaders();
                    boolean downloadable = false;
                    String mimeType = "";
                    long contentLength = 0;

                    for (Header header : responseHeaders) {
                        String name = header.getName();
                        if (name.equalsIgnoreCase("Content-Type")) {
                            mimeType = header.getValue();
                            // HLS content types count as downloadable immediately, and the rest of
                            // the Content-Type checks are skipped.
                            if (MediaUtils.isHlsType(mimeType)) {
                                downloadable = true;
                                continue;
                            }

                            String[] mimeTypes = MovieBoxApplication.getInstance().getContentTypes(currentUrl);
                            // Site-specific content types come from getContentTypes, with
                            // {"video"} as the default when it returns none; "video/mp4" contains
                            // "video" and counts, while "text/html" falls through to
                            // isDownloadableMime.
                            if (mimeTypes.length == 0) mimeTypes = new String[] { "video" };

                            for (String mime : mimeTypes) {
                                if (mimeType.contains(mime)) {
                                    downloadable = true;
                                    break;
                                }
                            }
                            if (MediaUtils.isDownloadableMime(mimeType)) {
                                downloadable = true;
                                continue;
                            }
                        }

                        if ("Content-Length".equalsIgnoreCase(name)) {
                            // Content-Length becomes file_size and stays 0 when the header is
                            // absent.
                            contentLength = Long.parseLong(header.getValue());
                        }
                    }

                    if (downloadable) {
                        dismissLoading();

                        Intent intentDownload = new Intent();
                        intentDownload.setAction("com.lornelio.moviebox.download.downloadable.url");
                        // Limiting the broadcast to this package keeps delivery inside the app,
                        // matching the not-exported receiver.
                        intentDownload.setPackage(context.getPackageName());
                        intentDownload.putExtra("url", currentUrl);
                        intentDownload.putExtra("mime-type", mimeType);
                        intentDownload.putExtra("downloadable", downloadable);
                        intentDownload.putExtra("file_size", contentLength);
                        context.sendBroadcast(intentDownload);
                    } else {
                        // When the "disable_parser" preference in the "MovieBox" store is true,
                        // only the own extractors run, without a timeout, and yt-dlp is never
                        // reached.
                        boolean disableParser = PrefsHelper.getBooleanPref(MovieBoxApplication.getInstance(), "MovieBox", "disable_parser", false);

                        if (!disableParser) {
                            // shouldExtractFirst sets the order: own extractors with a 30-second
                            // limit and yt-dlp as fallback, or yt-dlp first with the own
                            // extractors after it.
                            if (YoutubeDlFetcher.shouldExtractFirst(currentUrl)) {
                                extractWithOwnExtractor(true);
                            } else {
                                fetchWithYtDlp();
                            }
                        } else {
                            extractWithOwnExtractor(false);
                        }
                    }

                    // The headers were all that was needed, so the request is cancelled whatever
                    // was decided.
                    client.cancelAllRequests(true);
                }

                @Override
                public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

                }

                @Override
                public Object getTag() {
                    return null;
                }

                @Override
                public void setTag(Object tag) {

                }
            };

            // The overload with headers is used only when a cookie was found.
            if (headers.length == 0) client.get(MovieBoxApplication.getInstance(), currentUrl, responseHandlerInterface);
            else client.get(MovieBoxApplication.getInstance(), currentUrl, headers, null, responseHandlerInterface);
        } catch (Exception ignored) {
        }
    }

    /**
     * Remembers the pattern that last blocked, so repeated lookups on the same filtered site show
     * the message only once. It is reset whenever the filter list is empty or cannot be parsed.
     */
    private String lastBlockedPattern = "";
    public boolean isExcludedUrl(String url) {
        if (TextUtils.isEmpty(url)) return true;
        JSONArray valuesArray = null;

        String filters = app.getFilteredUrls();
        if (app.isAutoRefresh()) filters = "[\"(youtube)\"]";

        if (TextUtils.isEmpty(filters)) {
            lastBlockedPattern = "";
            return false;
        }

        try {
            // A parse failure leaves the array null, which the next check treats the same as
            // having no filters.
            valuesArray = new JSONArray(filters);
        } catch (Exception ignored) {
        }

        if (valuesArray == null || valuesArray.length() == 0) {
            lastBlockedPattern = "";
            return false;
        }

        if (!URLUtil.isValidUrl(url)) return true;

        try {
            String pattern;
            for (int ii = 0; ii < valuesArray.length(); ii++) {
                pattern = valuesArray.getString(ii);
                // find matches the pattern anywhere in currentUrl or in the argument. An invalid
                // regex throws out of the loop into the catch, so later patterns are not tried and
                // false is returned.
                if (Pattern.compile(pattern).matcher(currentUrl).find() ||
                        Pattern.compile(pattern).matcher(url).find()) {
                    if (!lastBlockedPattern.equals(pattern)) {
                        showMessage(getString(R.string.parser_excluded_title),
                                getString(R.string.parser_excluded_content),
                                false);
                        lastBlockedPattern = pattern;
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private String normalizeUrl(String url) {
        url = url.trim();
        if (url.startsWith("www.")) {
            url = "https://" + url;
        } else if (url.startsWith("ftp.")) {
            url = "ftp://" + url;
        }

        boolean isDomainSet = url.contains(".");
        // bare numeric address such as 192.168.0.1
        boolean isIpAddress = TextUtils.isDigitsOnly(url.replace(".", "")) &&
                url.replace(".", "").length() >= 4 && url.contains(".");

        boolean urlAboutConfirm = url.contains("about:");
        boolean urlHttpsConfirm = url.startsWith("ftp://") || url.startsWith("http://") ||
                url.startsWith("file://") || url.startsWith("https://") || isIpAddress;
        boolean urlFieldConfirm = (url.contains(" ") || !isDomainSet) && !urlAboutConfirm;

        if (isIpAddress && (!url.startsWith("http://") || !url.startsWith("https://"))) {
            url = "https://" + url;
        }

        if (urlFieldConfirm) {
            showMessage(getString(R.string.download), getString(R.string.invalid_download_url), true);
            return "";
        }

        if (!urlHttpsConfirm) {
            url = "https://" + url;
        }

        // invalid url check
        if (DownloadUtils.isInvalidUrl(url)) {
            showMessage(getString(R.string.download), getString(R.string.invalid_download_url), true);
            return "";
        }

        // Writing the normalized address back into the field also fires the TextWatcher.
        urlEditText.setText(url);
        return url;
    }

    /**
     * The back arrow in the toolbar finishes the activity.
     */
    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow_white_vector);
        toolbar.setNavigationOnClickListener(this::onNavigateUpClick);
        toolbarTitle.setText(getString(R.string.parse_video_for_download));
    }

    /**
     * Checks only the first entry's getUserAgent value, the same value openDownloadEntry uses as
     * referrer, for "youtube.com" or "youtu.be"; the list must not be empty when this is called.
     */
    public boolean isYoutubeVideo() {
        ClaVideoInfo videoInfo = videoInfoList.get(0);
        String referrer = videoInfo.getUserAgent();

        return referrer.contains("youtube.com")
                || referrer.contains("youtu.be");
    }

    @Override
    public void onActionSelected(int which, String name) {
        dismissProgressDialog();
        showPremiumPromptThen(which);
    }
}
