/*
 * Exposes two methods to page JavaScript: showElement sends a media URL and title as a
 * package-targeted broadcast tagged with this bridge's tab index, and showToast shows a short
 * toast with the given text.
 */
package app.browser2;

import app.media.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class MediaCaptureBridge {

    private final Context context;
    private final int tabIndex;

    private String lastUrl;

    MediaCaptureBridge(Context ctx, int index) {
        this.lastUrl = "";
        this.context = ctx;
        this.tabIndex = index;
    }

    /**
     * Lets the owner reset or pre-seed the duplicate check used by showElement, for example when a
     * new page loads.
     */
    public void setLastUrl(String url) {
        this.lastUrl = url;
    }

    @JavascriptInterface
    public void showElement(String url, String title) {
        // Empty URLs and repeats of the last sent URL (compared ignoring case) are dropped, so
        // each media URL is broadcast once until a different one arrives or setLastUrl changes
        // lastUrl.
        if (!TextUtils.isEmpty(url) && !lastUrl.equalsIgnoreCase(url)) {
            lastUrl = url;

            Intent intent = new Intent("com.lornelio.moviebox.media.captured");
            intent.setPackage("com.lornelio.moviebox");
            intent.putExtra("url", lastUrl);
            intent.putExtra("title", title);
            intent.putExtra("webpage_index", this.tabIndex);
            context.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void showToast(String msg) {
        AppUtils.showToast(context, msg, Toast.LENGTH_SHORT);
    }

}
