/*
 * Entry point for deep links. It accepts intents with the app's own scheme or with http/https,
 * stores a valid target URL on the application object as the pending URL, then opens the splash
 * screen in a new task and closes itself. onCreate and onNewIntent run the same handling, so a
 * relaunch with a new link is processed too.
 */
package com.lornelio.moviebox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.lornelio.moviebox.application.MovieBoxApplication;

public class SchemeActivity extends Activity
{
    private void handleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String scheme = intent.getScheme();
        // An intent without a scheme returns before launchSplash, so no URL is stored and the
        // splash screen is not started.
        if(TextUtils.isEmpty(scheme)) {
            return;
        }
        if("com.lornelio.moviebox".equals(scheme)) {
            Uri uri = intent.getData();
            if(uri == null) {
                return;
            }
            String url = uri.toString();
            if(!TextUtils.isEmpty(url)) {
                // For the app's own scheme its "scheme://" prefix is removed, and the rest must
                // pass URLUtil.isValidUrl. A URI no longer than the prefix stores nothing.
                if(url.length() > (scheme + "://").length()) {
                    url = url.substring((scheme + "://").length());
                    if(!TextUtils.isEmpty(url)) {
                        // An invalid remainder stores nothing, but the splash screen is still
                        // launched below.
                        if(URLUtil.isValidUrl(url)) {
                            // 合法的URL
                            MovieBoxApplication.getInstance().setPendingUrl(url);
                        }
                    }
                }
            }
        } else {
            // Other schemes store nothing, yet they still fall through to launchSplash.
            if ("http".equals(scheme)
                    || "https".equals(scheme)) {
                if(intent.getData() != null) {
                    String url = intent.getData().toString();
                    if(!TextUtils.isEmpty(url)) {
                        if(URLUtil.isValidUrl(url)) {
                            // 合法的URL
                            MovieBoxApplication.getInstance().setPendingUrl(url);
                        }
                    }
                }
            }
        }
        launchSplash();
    }

    private void launchSplash() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        splashIntent.setAction(Intent.ACTION_MAIN);
        splashIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets the splash screen start its own task, and finish() then removes this
        // activity.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splashIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles the passed intent before calling super. getIntent() is not updated here, so only
        // this intent is read.
        handleIntent(intent);
        super.onNewIntent(intent);
    }
}
