/*
 * Base class for the app's screens that run inside a navigation parent activity, with shared
 * display control and server-event handling. onCreate looks up the parent and registers a receiver
 * for content-selection, playback and banner-loaded broadcasts. onResume records the current
 * activity, sizes the banner area, shows or hides the tab bar and refreshes the playing header.
 * ApiCallback methods show purchase error dialogs and apply free-time bonuses. Dialog helpers keep
 * one instance of each kind and attach it to the parent activity. Results of activities started
 * through the parent become broadcasts.
 */
package com.lornelio.moviebox;

import ui.ActionDialog;
import ui.BannerHolder;
import ui.ConfirmDialog;
import ui.DialogHelper;
import ui.MessageDialog;
import ui.ProgressDialog;

import callback.ApiCallback;
import callback.ConfirmListener;

import util.AppUtils;
import util.BitmapUtils;
import util.ImageFetcher;
import util.PrefUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.navigation.BaseNavActivity;
import com.lornelio.moviebox.navigation.FrameTabActivity;
import com.google.android.gms.ads.AdView;

/**
 * すべてのActivityの基本となるもので、表示制御を行う共通的な
 * 機能とサーバーイベント受信の機能を持つ
 */
public abstract class BaseActivity extends AppCompatActivity implements ApiCallback {

    protected MovieBoxApplication app = null;
    protected Context context = null;
    /**
     * Stays null when the parent is absent or is not a BaseNavActivity; startNavActivityForResult
     * and setNavMode need it to be set.
     */
    protected BaseNavActivity navActivity = null;
    protected MessageDialog messageDialog = null;
    protected ConfirmDialog confirmDialog = null;
    protected ActionDialog waitDialog = null;
    protected ProgressDialog progressDialog = null;
    protected DialogHelper choiceDialog = null;
    protected BannerHolder bannerHolder = null;
    protected ImageFetcher overlayHelper = null;

    /**
     * fullScreen decides whether the tab bar is hidden on resume and on configuration changes;
     * isResumed keeps banner-loaded broadcasts from re-laying out a paused screen.
     */
    protected boolean fullScreen = false, isResumed = false;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {

                return;
            }

            switch (intent.getAction()) {

                case "com.lornelio.moviebox.select.content" -> {
                    // Selections made while playing from a playlist are ignored here.
                    if (!MovieBoxApplication.getInstance().getPlayFrom().contains("FromPlayList")) {
                        onContentSelected();
                    }
                }

                case "com.lornelio.moviebox.playing" -> updateBannerAd();

                case "com.lornelio.moviebox.banner.ad.loaded" -> {

                    // The banner margin is reapplied when a banner finishes loading, unless the
                    // parent is showing the browser or download screen or this activity is paused.
                    if (navActivity == null || (!navActivity.currentClassName.contains("BrowserActivity") && !navActivity.currentClassName.contains("DownloadActivity"))) {

                        if (isResumed) {
                            refreshBannerLayout(BaseActivity.this);
                        }
                    }
                }

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = MovieBoxApplication.getInstance();
        try {
            // getParent may be null or another Activity type; a failed cast is caught and leaves
            // navActivity null.
            navActivity = (BaseNavActivity) getParent();
        } catch (Exception ignored) {

        }

        context = this;

        // 共通イベントのブロードキャストレシーバーを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.select.content");
        filter.addAction("com.lornelio.moviebox.playing");
        filter.addAction("com.lornelio.moviebox.banner.ad.loaded");

        // From Android 13 a receiver must declare whether it is exported, so the flagged overload
        // is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(eventReceiver, filter, RECEIVER_EXPORTED);

        } else {

            registerReceiver(eventReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {

            if (eventReceiver != null) {
                unregisterReceiver(eventReceiver);
            }

        } catch (Exception ignored) {}

    }

    @Override
    public void onFailure(String message) {

        // Only the "BUY_KEY_RESULT_ANDROID" failure shows a dialog; other messages are ignored.
        if (message.equals("BUY_KEY_RESULT_ANDROID")) {

            showMessageDialog(this.getString(R.string.buy_key_result_android), "", true);
        }
    }

    @Override
    public void onServerError(String message, int messageCode) {

        if (message.equals("BUY_KEY_RESULT_ANDROID")) {

            // The server code is shown as the dialog message, so code 503 becomes the text "503".
            showMessageDialog(this.getString(R.string.buy_key_result_android), "" + messageCode, true);
        }
    }

    @Override
    public void onServerMessage(String command, String message) {

        // Fields are separated by three tab characters; index 0 is the bonus type and index 4 the
        // new valid use time. For example "2⇥⇥⇥a⇥⇥⇥b⇥⇥⇥c⇥⇥⇥3600" (⇥ = tab) stores 3600 and takes
        // the review path. At least five fields are needed.
        String[] splited = message.split("\t\t\t");

        String msg = "";

        if (command.equals("ADD_BONUS_FREE_TIME")) {

            int bonusType = Integer.parseInt(splited[0]);

            PrefUtils.putInt(context, "MovieBox", "validUseTime", Integer.parseInt(splited[4]));

            if (bonusType == 2) {

                // A review bonus marks the review as done and switches the review bonus off in the
                // config.
                PrefUtils.putBoolean(context, "MovieBox", "review", true);

                app.setConfigInt("review_bonus_on_off", 0);
            }

            if (bonusType == 2) {

                // The message uses the configured review bonus length, defaulting to 86400
                // seconds, and a broadcast announces the term extension. For other bonus types msg
                // stays empty, so the time is stored without a toast.
                int bonusTime = MovieBoxApplication.getInstance().getConfigInt("review_bonus_time", 86400);

                msg = String.format(MovieBoxApplication.getInstance().getString(R.string.review_free_time_message), AppUtils.formatDuration(bonusTime, false));

                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.extension.of.term.status");
                sendBroadcast (intent);
            }

            if (!TextUtils.isEmpty(msg)) {

                AppUtils.showToast(MovieBoxApplication.getInstance(), msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * キーイベント受信
     *
     * @param keyCode 押下されたキーのコード
     * @param event キーイベント
     * @return イベントを消費する場合はtrue
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Keys go to the navigation parent; without one every key, including back, is consumed
        // here.
        if (navActivity != null) {

            return navActivity.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {

        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {

        super.onPause();

        isResumed = false;

    }

    @Override
    protected void onRestart() {

        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();

        MovieBoxApplication.getInstance().setCurrentActivity(this);

        isResumed = true;

        // The banner margin is applied before the tab bar and header are updated, so each resume
        // lays out the banner area for this screen.
        applyBannerMargin();

        setTabBarVisible(!fullScreen);

        updateBannerAd();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {

        super.onUserLeaveHint();
    }

    @Override
    public void setContentView(int viewID) {

        super.setContentView(viewID);

        // Overriding this overload builds the banner holder right after inflation, when
        // banner_layout can be found.
        setupBannerView();
    }

    private void openPlayerFromHeader(View view) {

        // Opens the player only when launching it is allowed and no player is already open.
        if (AppUtils.canStartActivity(MoviePlayerActivity.class) && !MovieBoxApplication.getInstance().isPlayerOpen()) {

            Intent intent = new Intent(BaseActivity.this, MoviePlayerActivity.class);

            intent.putExtra("PlayFrom", "FromHeader");

            startActivity(intent);
        }
    }

    protected void setupBannerView() {

        LinearLayout linearLayout = findViewById(R.id.banner_layout);

        if (linearLayout == null) {

            // Layouts without a banner area leave bannerHolder null, which updateBannerAd treats
            // as nothing to do.
            bannerHolder = null;

        } else {

            bannerHolder = new BannerHolder(linearLayout);

            if (bannerHolder.headerView == null) {
                return;
            }

            bannerHolder.headerView.setOnClickListener(this::openPlayerFromHeader);
        }

    }

    static void refreshBannerLayout(BaseActivity activity) {
        activity.applyBannerMargin();
    }

    private void applyBannerMargin() {

        // Needs the application's FrameTabActivity to be set.
        FrameTabActivity parent = MovieBoxApplication.getInstance().getFrameTabActivity();

        // Ad-free users get no bottom margin; the early returns skip a layout update when there is
        // no content view or the margin is already 0.
        if (app.isAdFree()) {

            if (parent.tabContent == null) {
                return;
            }

            FrameLayout.LayoutParams tabHostLayoutParams0 = (FrameLayout.LayoutParams) parent.tabContent.getLayoutParams();

            if (tabHostLayoutParams0.bottomMargin == 0) {
                return;
            }

            tabHostLayoutParams0.bottomMargin = 0;

            parent.tabContent.setLayoutParams(tabHostLayoutParams0);

        } else {

            if (parent.overlayLayout != null) {

                FrameLayout.LayoutParams tabHostLayoutParams = (FrameLayout.LayoutParams) parent.overlayLayout.getLayoutParams();

                if (tabHostLayoutParams.bottomMargin != 0) {

                    tabHostLayoutParams.bottomMargin = 0;

                    parent.overlayLayout.setLayoutParams(tabHostLayoutParams);
                }

                // Fresh MATCH_PARENT params replace tabContent's previous params each time.
                FrameLayout.LayoutParams tabContentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                if ((navActivity == null || !navActivity.currentClassName.contains("DownloadActivity")) && MovieBoxApplication.getInstance().adManager.bannerReady) {

                    // The content is pushed up by the overlay height: a 150 px overlay gives a 150
                    // px bottom margin so the banner does not cover it. Before layout the height
                    // reads 0, and the banner-loaded broadcast runs this again.
                    tabContentLayoutParams.bottomMargin = parent.overlayLayout.getHeight();

                    parent.tabContent.setLayoutParams(tabContentLayoutParams);

                    int c = parent.overlayLayout.getChildCount();

                    AdView admobView = MovieBoxApplication.getInstance().adManager.getBannerView();

                    // The banner view is added only to an empty overlay, so it is never added a
                    // second time.
                    if (c == 0 && admobView != null) {
                        parent.overlayLayout.addView(admobView);
                    }

                    parent.overlayLayout.setVisibility(View.VISIBLE);

                } else {

                    // On the download screen, or while no banner is ready, the content fills the
                    // whole area.
                    tabContentLayoutParams.bottomMargin = 0;

                    parent.tabContent.setLayoutParams(tabContentLayoutParams);
                }
            }
        }
    }

    /**
     * EditText以外を触ったときに、キーボードを隠すようにタッチリスナーを設定
     */
    protected void attachTouchListeners(View view) {

        if (view instanceof EditText) {
            // キーボード入力が必要なEditTextはスキップ
            return;
        }

        // Every non-EditText view in the tree gets this listener, so touching anywhere outside a
        // text field hides the keyboard.
        view.setOnTouchListener((touchView, event) -> hideKeyboardOnTouch(touchView, event));

        if (view instanceof ViewGroup) {

            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {

                attachTouchListeners(group.getChildAt(i));
            }
        }
    }

    private boolean hideKeyboardOnTouch(View touchView, MotionEvent event) {

        InputMethodManager manager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        manager.hideSoftInputFromWindow(touchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // A non-clickable view gets performClick once, on ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP && !touchView.isClickable()) {

            // performClickはactionがACTION_UPのタイミングでcallする
            touchView.performClick();
        }

        // Returning false lets the touch continue to the view's own handling.
        return false;
    }

    /**
     * アクティビティをパレントのアクティビティ(BaseNavActivity)の中で表示させる
     *
     * @param intent 起動したいActivityを渡す
     */
    protected void startNavActivityForResult(int id, Intent intent, boolean animate) {

        navActivity.navigate(id, intent, animate);
    }

    protected void setNavMode(boolean navMode) {

        navActivity.popActivity(navMode);
    }

    protected void showMessageDialog(String title, String message, boolean isFinishFlag) {

        try {

            // Only one message dialog at a time; while one is showing, new requests are dropped.
            // Any exception while creating or sizing it is swallowed.
            if (messageDialog != null && messageDialog.isShowing()) {

                return;
            }

            messageDialog = new MessageDialog(BaseActivity.this.getParent(), R.style.commonDialogStyle, title, message);

            // isFinishFlag controls both back-button and outside-touch cancelling.
            messageDialog.setCancelable(isFinishFlag);
            messageDialog.setCanceledOnTouchOutside(isFinishFlag);
            messageDialog.show();

            Window window = messageDialog.getWindow();

            if (window == null) {

                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = AppUtils.getDialogWidth(this);

            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);

        } catch (Exception ignored) {}

    }

    protected void showConfirmDialog(String title, String message, ConfirmListener listener) {

        try {

            if (confirmDialog != null && confirmDialog.isShowing()) {

                return;
            }

            // The confirm dialog cannot be cancelled, so the user must pick a button.
            confirmDialog = new ConfirmDialog(BaseActivity.this.getParent(), R.style.commonDialogStyle, title, message, "", "", listener);
            confirmDialog.setCancelable(false);

            confirmDialog.show();

            Window window = confirmDialog.getWindow();

            if (window == null) {

                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = AppUtils.getDialogWidth(this);

            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);

        } catch (Exception ignored) {}

    }

    public void showCustomDialog(String title, String message, String btnString0, String btnString1, int color0, int color1, boolean isFinish, boolean isCancel, ConfirmListener listener) {

        try {

            if (confirmDialog != null && confirmDialog.isShowing()) {

                return;
            }

            // Falls back to this activity when there is no parent, unlike the other dialog
            // helpers.
            Activity parentAct = getParent() == null ? this : getParent();

            confirmDialog = new ConfirmDialog(parentAct, R.style.commonDialogStyle, title, message, btnString0, btnString1, color0, color1, isFinish, isCancel, listener);

            confirmDialog.setCancelable(false);

            confirmDialog.show();

            Window window = confirmDialog.getWindow();

            if (window == null) {

                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = AppUtils.getDialogWidth(this);

            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);

        } catch (Exception ignored) {}

    }

    protected void showChoiceDialog(String title, String message, String buttonString0, String buttonString1, DialogHelper.DialogListener listener, int id) {

        try {

            if (choiceDialog != null && choiceDialog.isShowing()) {

                return;
            }

            choiceDialog = new DialogHelper(BaseActivity.this.getParent(), R.style.commonDialogStyle, title, message, buttonString0, buttonString1, listener, id);
            choiceDialog.setCancelable(false);
            choiceDialog.show();

           // The choice dialog spans the screen width minus 10 pixels instead of the common dialog
           // width.
           int[] screenSize = BitmapUtils.getScreenSize(this);

            // ダイアログをスクリーンの横いっぱいに表示
            Window window = choiceDialog.getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = screenSize[0] - 10;

            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);

        } catch (Exception ignored) {}

    }

    protected void updateBannerAd() {

        if (bannerHolder == null) {
            return;
        }

        if (bannerHolder.headerView == null) {
            return;
        }

        // The header shows the application's current playing status.
        bannerHolder.update(app.getPlayingStatus());
    }

    protected void showProgressDialog() {

        // Any previous progress dialog is hidden first, so at most one is tracked.
        dismissProgressDialog();

        // The navigation parent hosts the dialog when present, otherwise this activity.
        progressDialog = new ProgressDialog((navActivity == null ? this : navActivity));
        progressDialog.showLoading();
    }

    protected void dismissProgressDialog() {

        if(progressDialog != null) {

            progressDialog.hideLoading();

            progressDialog = null;
        }
    }

    protected void dismissWaitDialog() {

        if(waitDialog != null) {

            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    protected void dismissChoiceDialog() {

        if(choiceDialog != null) {

            choiceDialog.dismiss();
            choiceDialog = null;
        }
    }

    public void onContentSelected() {

    }

    protected void setTabBarVisible(boolean visible) {

        if (app.getFrameTabActivity().tabWidget != null) {

            app.getFrameTabActivity().tabWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (app.getFrameTabActivity().bottomBar != null) {

            app.getFrameTabActivity().bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    protected void startPurchase(int purchaseType) {
        Intent intent = new Intent();
        intent.setClass(this, PurchaseActivity.class);
        intent.putExtra("PurchaseType", purchaseType);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The purchase screen opens through the parent with request code 28743; the flags keep it
        // in its own task and out of recents.
        this.getParent().startActivityForResult(intent, 28743);
    }

    public void startParentActivity(Intent intent) {

        // Request code 13217 is the one onActivityResult turns into the tweet-success broadcast.
        this.getParent().startActivityForResult(intent, 13217);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // 移動先でツイートが成功した場合に到達
        // 移動先ではキャンセルでintent=nullなのでキャンセルの場合は移動元にブロードキャストを投げない
        if (requestCode == 13217) {

            // A cancelled share returns a null intent, so no broadcast is sent.
            if (intent == null) {
                return;
            }

            Intent bbIntent = new Intent("com.lornelio.moviebox.tweet.success");
            bbIntent.setPackage("com.lornelio.moviebox");
            sendBroadcast(bbIntent);
        }

        // Code 14217 broadcasts a post-done event whatever the result code or intent.
        if (requestCode == 14217) {

            Intent bbIntent = new Intent("com.lornelio.moviebox.line.posted");
            bbIntent.setPackage("com.lornelio.moviebox");
            sendBroadcast(bbIntent);
        }
    }

    public void hideSoftKeyboard(View currentFocusView) {

        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        manager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);

        // The window is also set to keep the keyboard hidden, which lasts beyond this call.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Tab bar visibility is reapplied after a configuration change, such as rotation.
        setTabBarVisible(!fullScreen);
    }

}
