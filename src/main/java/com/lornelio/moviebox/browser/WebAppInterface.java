/*
 * Bridges page scripts to the app: methods marked for JavaScript show toasts and report found
 * media, page content or a failed search as broadcasts limited to this app's package, with the
 * reports tagged by the tab index given at construction. showElement and extractUrl share mUrl, so
 * a URL is reported once until a different one arrives or setPrevURL replaces it.
 */
package com.lornelio.moviebox.browser;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lornelio.moviebox.utils.UIUtils;

public class WebAppInterface {
    private Context mContext;
    /**
     * Starts empty and is compared case-insensitively to skip repeats.
     */
    private String mUrl;
    private int m_nTabIndex;
    
    WebAppInterface(Context c, int nTabIndex) {
        mUrl = "";
        mContext = c;
        m_nTabIndex = nTabIndex;
    }

    public void setPrevURL(String strURL) {
        mUrl = strURL;
    }
    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        UIUtils.showToast(mContext, toast, Toast.LENGTH_SHORT);
    }

    @JavascriptInterface
    public void showElement(final String strURL, String strTitle) {
        if (TextUtils.isEmpty(strURL))
            return;
        if (!mUrl.equalsIgnoreCase(strURL)) {
            mUrl = strURL;

            Intent intent = new Intent();
            intent.setAction("com.lornelio.moviebox.media.captured");
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("url", mUrl);
            intent.putExtra("title", strTitle);
            intent.putExtra("webpage_index", m_nTabIndex);
            mContext.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void extractUrl(final String strURL, final String strContent) {
        if (TextUtils.isEmpty(strURL) || TextUtils.isEmpty(strContent))
            return;
        if (!mUrl.equalsIgnoreCase(strURL)) {
            mUrl = strURL;

            Intent intent = new Intent();
            intent.setAction("com.lornelio.moviebox.url.extract.start");
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("url", mUrl);
            intent.putExtra("content", strContent);
            intent.putExtra("webpage_index", m_nTabIndex);
            mContext.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void notFoundContent() {
        // Sent on every call, with no extras and no repeat check.
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.media.capture.failed");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
