package app.controller;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

/**
 * What a tab's web view (WebBrowserView) and its link handler (UrlMessageHandler) report to the
 * tab that hosts them. WebTabPresenter implements it.
 */
public interface BrowserController {

    // The page moved to another url
    void updateUrl(String url);

    void updateProgress(int progress);

    // A page title arrived, so the visit can be recorded
    void updateHistory(String title, String url);

    // The page started, finished or got its title or icon
    void updateTabs();

    // A long press: asks the web view for the link under the finger
    void onLongPress();

    // The link found by a long press, or null
    void loadUrl(String url);

    void showActionBar();

    void hideActionBar();

    void onTap();

    void openBookmarks(WebView view);

    Bitmap getDefaultVideoPoster();

    View getVideoLoadingProgressView();

    void onCreateWindow(boolean isUserGesture, Message resultMsg);

    void onHideCustomView();

    // True leaves every link to the web view's own handling
    boolean shouldUseDefaultUrlHandling();
}
