/*
 * Runs the app's main screen as a five-tab host. Each tab shows a content activity whose class
 * name comes from tabNames, and a bottom bar highlights the selected tab. The activity binds the
 * download service, and once the binder arrives it syncs the downloading groups saved in the
 * database. One not-exported broadcast receiver routes app actions to handlers: ads, permission
 * requests, exit, push dialogs, badge refresh and purchase results. Purchase receipts are stored
 * in preferences, then checked by verifyLicense, which retries every 5 s while no device token
 * exists or the request fails. refreshBadge recomputes the tab badge number from configuration
 * flags each time the state behind it changes.
 */
package com.lornelio.moviebox.navigation;

import ui.ConfirmDialog;
import ui.DrawableWrapper;
import ui.ImageLoader;
import ui.OptionDialog;

import database.AppDatabase;

import listener.ActionCallback;
import listener.ApiCallback;
import listener.ConfirmListener;
import listener.OptionListener;

import util.AppUtils;
import util.BitmapUtils;
import util.FileManager;
import util.IntentOpener;
import util.PrefUtils;

import config.ApiConfig;

import api.ApiClient;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.AdvertisingWebviewActivity;
import com.lornelio.moviebox.MoviePlayerActivity;
import com.lornelio.moviebox.NotificationWebviewActivity;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.SettingWebViewActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.player.audio.AudioService;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 主页面
 */
public class FrameTabActivity extends TabActivity
        implements
        TabHost.OnTabChangeListener,
        ApiCallback,
        ActionCallback {

    // 导航键对应的组件名称
    private static final String[] tabNames = {
            "ContentNavActivity",
            "DownloadNavActivity",
            "BrowserNavActivity",
            "PlaylistNavActivity",
            "SettingNavActivity"
    };

    // 导航键对应的图标
    private static final int[] tabIconResIds = {
            2131165430,
            2131165432,
            2131165431,
            2131165433,
            2131165434
    };

    // 导航键对应的标题
    private static final int[] tabTitleResIds = {
            2131820740,
            2131820742,
            2131820741,
            2131820743,
            2131820744
    };

    // 后台下载任务管理服务
    public static ClaDownloadTaskManager downloadTaskManager;
    // 标签组件
    public TabWidget tabWidget;
    /**
     * Set in onCreate to the TabHost's android.R.id.tabcontent frame; like the other public view
     * fields it is looked up once and left for other classes to read.
     */
    public FrameLayout tabContent;
    public View bottomBar;
    public FrameLayout overlayLayout;
    public RelativeLayout bottomPanel;
    // 关闭应用程序标志
    private boolean exitRequested = false;
    // 确认对话框
    protected ConfirmDialog confirmDialog;
    // 消息对话框
    protected ImageLoader messageDialog;
    // MovieBoxApplication对象
    private MovieBoxApplication application = null;
    /**
     * Always this activity, assigned first in onCreate; the permission methods cast it back to
     * FrameTabActivity, so it must never hold another context.
     */
    private Context context;
    // 标签组件
    private TabHost tabHost;
    // 角标数量标签
    private BadgeView badgeView;
    // 选项对话框
    private OptionDialog optionDialog;
    // 主线程Handler对象
    private final Handler mainHandler = new Handler();
    /**
     * Set as soon as bindService is called, and cleared in unbindDownloadService, so onDestroy
     * unbinds at most once.
     */
    private boolean serviceBound = false;
    /**
     * Registered in registerActionReceiver for exactly the nine actions switched on here; any
     * other action falls through the switch and is ignored.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action would throw in the string switch below, so both are rejected
            // first.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "com.lornelio.moviebox.show.ad.webview": {
                    // 显示滚动广告WebView
                    Intent adIntent = new Intent(FrameTabActivity.this.context, AdvertisingWebviewActivity.class);
                    startActivity(adIntent);
                    break;
                }
                case "com.lornelio.moviebox.show.full.screen.ad": {
                    // 显示全屏广告
                    boolean forceShow = intent.getBooleanExtra("FullScreenAdForceShow", false);
                    // The extra defaults to false, so a broadcast without it asks the ad manager
                    // for a normal, non-forced display.
                    FrameTabActivity.this.application.adManager.showFullScreenAd(forceShow);
                    break;
                }
                case "com.lornelio.moviebox.request.notification.permission":
                    // 请求通知权限
                    FrameTabActivity.this.requestNotificationPermission();
                    break;
                case "com.lornelio.moviebox.request.storage.permission":
                    // 请求保存权限
                    FrameTabActivity.this.requestStoragePermission();
                    break;
                case "com.lornelio.moviebox.app.exit":
                    // 退出程序
                    FrameTabActivity.this.confirmExit();
                    break;
                // Both actions share one handler: device registration and term changes can alter
                // licence and bonus flags, so the badge total is recomputed.
                case "com.lornelio.moviebox.device.regist.success":
                case "com.lornelio.moviebox.extension.of.term.status":
                    try {
                        // 初始化角标数量
                        FrameTabActivity.this.refreshBadge();
                    }
                    catch (Exception ignored) {
                    }

                    break;
                case "com.lornelio.moviebox.base.push.show":
                    try {
                        // 显示推送对话框
                        String pushType = intent.getStringExtra("push_type");
                        String pushMessage = intent.getStringExtra("push_message");
                        String pushUrl = intent.getStringExtra("push_url");
                        // Any failure while showing the push dialog is swallowed, so a malformed
                        // push never stops the receiver.
                        FrameTabActivity.this.handlePushAction(pushType, pushMessage, pushUrl);
                    }
                    catch (Exception ignored) {
                    }

                    break;
                case "com.lornelio.moviebox.purchase.result":
                    // 购买结果
                    processPurchaseResult(intent);
                    break;
            }
        }
    };
    /**
     * Receives the download service binder; the service is kept in the static downloadTaskManager,
     * which DownloadSyncTask reads on its own.
     */
    private final ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ClaDownloadTaskManager.DownloadBinder binder = (ClaDownloadTaskManager.DownloadBinder) service;
            // Stored before the sync task starts, because DownloadSyncTask does nothing when this
            // field is null.
            downloadTaskManager = binder.getService();
            // 同步下载列表并更新角标
            AppUtils.executeTask(new DownloadSyncTask(), new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so the sync task and other users see that no service is
            // available.
            downloadTaskManager = null;
        }
    };
    /**
     * Handles taps on the tab indicator views; while bottomPanel is visible every tap is ignored,
     * so the tabs cannot change under it.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bottomPanel.getVisibility() == View.VISIBLE) {
                return;
            }

            int id = v.getId();
            // Only view ids 0 to 4 map to tabs; any other id is dropped.
            switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    FrameTabActivity.this.selectTab(v.getId());
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Keeps the receipt, signature and restore flag in the "MovieBox" preferences, using one key
     * set per product; any other product id stores nothing. verifyLicense calls it again with
     * empty strings and false once the server accepts the purchase.
     */
    private void saveReceipt(String productId, String receipt, String signature, boolean needUpdate) {
        if (productId.equals("moviebox_ad_off")) {
            // 广告关闭
            PrefUtils.putString(context, "MovieBox",
                    "purchase_adoff_receipt", receipt);
            PrefUtils.putString(context, "MovieBox",
                    "purchase_adoff_signature", signature);
            PrefUtils.putBoolean(context, "MovieBox",
                    "purchase_adoff_restore", needUpdate);
        }
        else if (productId.equals("moviebox_license_key")) {
            // 定期购买
            PrefUtils.putString(context, "MovieBox",
                    "purchase_period_receipt", receipt);
            PrefUtils.putString(context, "MovieBox",
                    "purchase_period_signature", signature);
            PrefUtils.putBoolean(context, "MovieBox",
                    "purchase_period_restore", needUpdate);
        }
    }

    /**
     * Reports whether the web page named by the app_url config still awaits access. The preference
     * key is the text after the last "?", used only when at least one character follows it; for
     * "page?abc" the key is "abc". The result is true only when the URL is unchecked, non-empty,
     * and that preference flag is still false.
     */
    private boolean isWebAccessPending() {
        // Once the application marks the URL as checked, the result is false whatever the
        // preferences hold.
        if (MovieBoxApplication.getInstance().isAppUrlChecked()) {
            return false;
        }

        boolean result = false;
        String url = MovieBoxApplication.getInstance().getStringConfig("app_url", "");

        if (TextUtils.isEmpty(url)) {
            return result;
        }

        String key = "";

        if (url.contains("?") && url.lastIndexOf("?") < url.length() - 1) {
            key = url.substring(url.lastIndexOf("?") + 1);
        }

        if (!PrefUtils.getBoolean(this.context, "MovieBox", key,
                false)) {
            result = true;
        }

        return result;
    }

    /**
     * Asks the player activity to close itself by starting it with the KillPlayer extra;
     * confirmExit uses this before deferring the exit to onResume.
     */
    private void stopMoviePlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(),
                    MoviePlayerActivity.class);
            intent.putExtra("KillPlayer", true);
            startActivity(intent);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Broadcasts the reward change within this package, then recomputes the badge, because the
     * rewarded-video count depends on videoAdAvailable.
     */
    private void sendRewardChanged() {
        // 奖励机制变更
        sendBroadcast(new Intent("com.lornelio.moviebox.video.reward.changed")
                .setPackage("com.lornelio.moviebox"));
        refreshBadge();
    }

    /**
     * Posts rewardRunnable to the main thread, both right away and when the delayed re-enable in
     * onRewardAdReady fires.
     */
    private final Handler delayHandler = new Handler();
    private final Runnable rewardRunnable = () -> {
        sendRewardChanged();
    };

    /**
     * Runs when the playback window from onSuccess ends: it makes the rewarded video available
     * again, then announces the change.
     */
    private void onRewardAdReady() {
        application.videoAdAvailable = true;
        delayHandler.post(rewardRunnable);
    }

    /**
     * Target of the 5 s delayed retry in verifyLicense while no device token exists; it simply
     * re-enters verifyLicense with the same arguments.
     */
    private void retryPurchaseVerify(String productId, String receipt, String signature, boolean needUpdate) {
        verifyLicense(productId, receipt, signature, needUpdate);
    }

    /**
     * Option handler for push type "1". Choice 0 moves to tab 4 (the settings entry in tabNames)
     * and asks it to show the QA view; if that throws, the QA page opens in SettingWebViewActivity
     * with WebViewType 1. Any other choice only closes the dialog.
     */
    private void handleQaOption(int flag, int which) {
        dismissOptionDialog();

        if (which == 0) {
            // QA報告
            Intent option;

            try {
                // Switches only when needed, because selectTab also re-tints every icon.
                if (tabHost.getCurrentTab() != 4) {
                    selectTab(4);
                }

                sendBroadcast(new Intent("com.lornelio.moviebox.setting.show.qa.view")
                        .setPackage("com.lornelio.moviebox"));
            }
            catch (Exception ignored) {
                option = new Intent(context, SettingWebViewActivity.class);
                option.putExtra("WebViewType", 1);
                startActivity(option);
            }
        }
    }

    /**
     * Option handler for push type "500". Choice 0 opens tab 4, or refreshes the points there if
     * it is already showing; choice 1 always broadcasts a points refresh.
     */
    private void handlePointOption(int flag, int which) {
        dismissOptionDialog();

        if (which == 0) {
            // ポイント画面へ
            try {
                if (tabHost.getCurrentTab() != 4) {
                    selectTab(4);
                }
                else {
                    // Refresh points information
                    sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh")
                            .setPackage("com.lornelio.moviebox"));
                }
            }
            catch (Exception ignored) {
            }
        }
        else if (which == 1) {
            // ポイント情報を最新にする
            sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh")
                    .setPackage("com.lornelio.moviebox"));
        }
    }

    /**
     * Option handler for push type "600". It matches handlePointOption except for choice 1, which
     * broadcasts the refresh only while tab 4 is current.
     */
    private void handlePointOptionAlt(int flag, int which) {
        dismissOptionDialog();

        if (which == 0) {
            // ポイント画面へ
            try {
                if (tabHost.getCurrentTab() != 4) {
                    selectTab(4);
                }
                else {
                    // Refresh points information
                    sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh")
                            .setPackage("com.lornelio.moviebox"));
                }
            }
            catch (Exception ignored) {
            }
        }
        else if (which == 1
                && tabHost.getCurrentTab() == 4) {
            // ポイント情報を最新にする
            sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh")
                    .setPackage("com.lornelio.moviebox"));
        }
    }

    /**
     * Handles the purchase result broadcast; only PurchaseResult 0 is acted on, and a missing
     * extra reads as -1 and is ignored. The periodic licence and the ad-off product are checked
     * separately, so one intent may carry both; each is processed only when both its receipt and
     * its signature are non-empty.
     */
    private void processPurchaseResult(Intent intent) {
        Log.d("FrameTabActivity", ">>>>>>>>processPurchaseResult");

        if (intent == null) {
            return;
        }

        int result = intent.getIntExtra("PurchaseResult", -1);
        if (result == 0) {
            String receipt1 = intent.getStringExtra("IabReceiptLmitRelease");
            String signature1 = intent.getStringExtra("IabSignLmitRelease");
            boolean needConsume1 = intent.getBooleanExtra("IabRestoreLmitRelease",
                    false);
            if (!TextUtils.isEmpty(receipt1)
                    && !TextUtils.isEmpty(signature1)) {

                // 定期購入
                this.saveReceipt("moviebox_license_key", receipt1, signature1, needConsume1);
                verifyLicense("moviebox_license_key", receipt1,
                        signature1, needConsume1);
                // Turning off these three bonus switches removes their items from the unlicensed
                // count in refreshBadge.
                this.application.setIntConfig("twit_bonus_on_off", 0);
                this.application.setIntConfig("video_ad_play_bonus_on_off",
                        0);
                this.application.setIntConfig("twit_rcd_on", 0);
            }

            String receipt = intent.getStringExtra("IabReceiptHideAd");
            String signature = intent.getStringExtra("IabSignHideAd");
            boolean needConsume = intent.getBooleanExtra("IabRestoreHideAd",
                    false);
            if (!TextUtils.isEmpty(receipt)
                    && !TextUtils.isEmpty(signature)) {

                // 一括購入
                this.saveReceipt("moviebox_ad_off", receipt, signature, needConsume);
                verifyLicense("moviebox_ad_off", receipt, signature,
                        needConsume);
            }
        }
    }

    /**
     * Updates the widget and the host together, then re-tints the icons. When the host switches,
     * onTabChanged calls back here with the same index; TabHost.setCurrentTab does nothing for the
     * tab already current, so the nested call does not loop.
     */
    private void selectTab(int index) {
        tabWidget.setCurrentTab(index);
        tabHost.setCurrentTab(index);
        updateTabIcons(index);
    }

    /**
     * Tints every tab indicator: index is the selected tab, and all the others get the unselected
     * look.
     */
    private void updateTabIcons(int index) {
        int i = 0;

        while (true) {
            int size = tabWidget.getChildCount();
            if (i >= size) {
                break;
            }

            ImageView iconImageView = tabWidget
                    .getChildAt(i).findViewById(R.id.tab_ico_img);
            ColorFilter colorFilter;

            if (index == i) {
                // A multiply of 0xFF000000 zeroes each colour channel and the add colour replaces
                // it, while alpha is kept. The icon shape is drawn flat in 0x007AFF when selected
                // and in 0xA0A0A0 otherwise.
                colorFilter = new LightingColorFilter(0xFF000000, 0xFF007AFF);
            }
            else {
                colorFilter = new LightingColorFilter(0xFF000000, 0xFFA0A0A0);
            }

            iconImageView.setImageDrawable(
                    new DrawableWrapper(
                            ResourcesCompat.getDrawable(getResources(), tabIconResIds[i], this.getTheme()), null,
                            colorFilter));
            TextView titleTextView = tabWidget.getChildAt(i).findViewById(R.id.tab_title_txt);
            // One colour resource marks the selected title and another marks the rest;
            // createTabView uses the second as the starting colour.
            int color = index == i ? 2131034114 : 2131034118;
            titleTextView.setTextColor(ContextCompat.getColor(context, color));

            i++;
        }
    }

    /**
     * Shows at most one option dialog at a time; a second request while one is showing is dropped,
     * not queued. flag is passed through to the dialog and back to the listener.
     */
    private void showOptionDialog(int flag, String message, OptionListener listener) {
        try {
            if (optionDialog != null && optionDialog.isShowing()) {
                return;
            }

            // When this activity is embedded in a parent, the dialog is attached to the parent's
            // window.
            Activity activity = getParent() == null ? this : getParent();
            optionDialog = new OptionDialog(activity,
                    2131886697, flag, message, listener);
            optionDialog.setCancelable(false);
            optionDialog.show();

            // The dialog width is the first element of the screen size less 20, then the window is
            // centred; a null window leaves the default size.
            int[] size = BitmapUtils.getScreenSize(this);

            Window window = optionDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = size[0] - 20;
            window.setAttributes(attributes);
            // 居中设置
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Maps the push type string to an action: "1" is the QA dialog, "200" a message that also sets
     * the licence, "100" a plain message, "500" and "600" the two points dialogs, and "400" a URL
     * to open. Unknown types do nothing. A null pushType throws in the string switch and is
     * swallowed by the outer catch.
     */
    private void handlePushAction(String pushType, String msg, String url) {
        try {
            String message = msg;
            String uri = url;
            int actionId;

            switch (pushType) {
                case "200":
                    actionId = 1;
                    break;
                case "100":
                    actionId = 2;
                    break;
                case "500":
                    actionId = 3;
                    break;
                case "400":
                    actionId = 4;
                    break;
                case "600":
                    actionId = 5;
                    break;
                case "1":
                    actionId = 0;
                    break;
                default:
                    actionId = -1;
                    break;
            }

            switch (actionId) {
                case 0: {
                    // QA報告
                    FrameTabActivity activity = this;

                    showOptionDialog(0, message,
                            (flag, which) -> activity.handleQaOption(flag, which));
                    break;
                }
                case 1:
                    showMessage(getResources().getString(2131820750),
                            message, pushType);
                    // The message dialog is shown before the licence flag is set, and tab 4 is
                    // told to refresh its points only while it is on screen.
                    this.application.setLicensed(true);

                    if (tabHost.getCurrentTab() == 4) {
                        // Refresh points information
                        sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh")
                                .setPackage("com.lornelio.moviebox"));
                    }

                    break;
                case 2:
                    showMessage(getResources().getString(2131820750),
                            message, pushType);
                    break;
                case 3: {
                    FrameTabActivity activity = this;

                    showOptionDialog(1, message,
                            (flag, which) -> activity.handlePointOption(flag, which));
                    break;
                }
                case 4:
                    // With no URL there is nothing to open, so the method returns early.
                    if (TextUtils.isEmpty(uri)) {
                        return;
                    }

                    // The page opens only after device registration has produced a token.
                    // Otherwise the URL is parked in the application as the pending notification
                    // URL, to be handled outside this class.
                    if (!TextUtils.isEmpty(MovieBoxApplication.getInstance().getDeviceToken())) {
                        MovieBoxApplication.getInstance().setNotificationOpened(true);

                        // URLs ending in target=_external go to the system browser; all others
                        // load in NotificationWebviewActivity.
                        if (uri.endsWith("target=_external")) {
                            // システムのブラウザを起動
                            AppUtils.openBrowser(this, uri);
                        }
                        else {
                            Intent webViewIntent = new Intent(this,
                                    NotificationWebviewActivity.class);
                            webViewIntent.putExtra("WebViewUrl", uri);
                            startActivity(webViewIntent);
                        }
                    }
                    else {
                        MovieBoxApplication.getInstance().setPendingNotificationUrl(uri);
                    }

                    break;
                case 5: {
                    FrameTabActivity activity = this;

                    showOptionDialog(2, message,
                            (flag, which) -> activity.handlePointOptionAlt(flag, which));
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Creates the badge once, anchored to the tab widget with 4 as the tab index. Colours and
     * margin are set here; refreshBadge only sets the text and shows or hides it, and it tolerates
     * a null badge if creation failed.
     */
    private void initBadge() {
        try {
            if (badgeView == null) {
                badgeView = new BadgeView(this, tabWidget, 4);
                badgeView.setBadgeBackgroundColor(ContextCompat.getColor(context, 2131034346));
                badgeView.setTextColor(ContextCompat.getColor(context, 2131035099));
                badgeView.setBadgeMargin(0, 0);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Inflates one tab indicator in its unselected state: gray icon tint, 11 sp title and the
     * unselected title colour. The view is tagged with its index; selectTab later sets the
     * selected look.
     */
    private View createTabView(Context context, int index) {
        View container = LayoutInflater.from(context)
                .inflate(2131427451, null);
        ImageView iconImageView = container.findViewById(R.id.tab_ico_img);
        iconImageView.setPressed(false);
        iconImageView.setSelected(false);
        iconImageView
                .setImageDrawable(
                        new DrawableWrapper(
                                ResourcesCompat.getDrawable(getResources(), tabIconResIds[index], this.getTheme()),
                                null,
                                new LightingColorFilter(0xFF000000, 0xFFA0A0A0)));
        TextView titleTextView = container.findViewById(R.id.tab_title_txt);
        titleTextView.setTextSize(11.0F);
        titleTextView.setTextColor(ContextCompat.getColor(context, 2131034118));
        titleTextView.setText(tabTitleResIds[index]);
        container.setTag(index);

        return container;
    }

    /**
     * Adds one tab per entry in tabNames, in order, so the icon, title and name arrays must all be
     * the same length.
     */
    private void addTabs() {
        int i = 0;
        try {
            while (true) {
                int size = tabNames.length;
                if (i >= size) {
                    break;
                }

                View tabView = createTabView(tabHost.getContext(), i);
                // The shared click listener lets tab taps be blocked while bottomPanel is visible.
                tabView.setOnClickListener(tabClickListener);

                TabHost.TabSpec tabSpec = tabHost
                        .newTabSpec(tabNames[i])
                        .setIndicator(tabView);
                // The content class is "com.lornelio.moviebox.navigation." plus the tab name, so
                // every entry must match a class in this package.
                ComponentName componentName = new ComponentName(
                        "com.lornelio.moviebox",
                        "com.lornelio.moviebox.navigation." + tabNames[i]);
                tabSpec.setContent(new Intent().setComponent(componentName));

                tabHost.addTab(tabSpec);
                i++;
            }

            // Selecting tabs 1, 2 and 4 makes the TabHost create their content activities at
            // start-up; the screen then settles on tab 0. Tab 3 is created only when it is first
            // selected.
            selectTab(1);
            selectTab(2);
            selectTab(4);
            selectTab(0);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
     * downloadConnection.onServiceConnected.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, ClaDownloadTaskManager.class);
        bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * The flag guard stops unbindService from being called twice, which would throw for a
     * connection that is no longer bound.
     */
    private void unbindDownloadService() {
        if (serviceBound) {
            unbindService(downloadConnection);
            serviceBound = false;
        }
    }

    /**
     * Static cache of the icon font, shared by every caller once it has been loaded.
     */
    private static Typeface iconTypeface = null;

    /**
     * Loads mb_icon.ttf from assets on the first call and returns the same Typeface after that.
     */
    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(),
                    "mb_icon.ttf");
        }

        return iconTypeface;
    }

    /**
     * Nulling the field after dismissing lets the next showOptionDialog build a new dialog instead
     * of returning early.
     */
    private void dismissOptionDialog() {
        if (optionDialog != null) {
            optionDialog.dismiss();
            optionDialog = null;
        }
    }

    /**
     * 注册广播接收
     *
     */
    private void registerActionReceiver() {
        // One single-action filter per action; their actions are merged into one filter below, so
        // this array is the only place to add an action. The receiver's switch needs a matching
        // case.
        IntentFilter[] filters = new IntentFilter[]{
                new IntentFilter("com.lornelio.moviebox.app.exit"),
                new IntentFilter("com.lornelio.moviebox.device.regist.success"),
                new IntentFilter("com.lornelio.moviebox.extension.of.term.status"),
                new IntentFilter("com.lornelio.moviebox.base.push.show"),
                new IntentFilter("com.lornelio.moviebox.show.ad.webview"),
                new IntentFilter("com.lornelio.moviebox.show.full.screen.ad"),
                new IntentFilter("com.lornelio.moviebox.request.storage.permission"),
                new IntentFilter("com.lornelio.moviebox.request.notification.permission"),
                new IntentFilter("com.lornelio.moviebox.purchase.result")
        };

        IntentFilter intentFilter = new IntentFilter();

        for (IntentFilter filter : filters) {
            String action = filter.getAction(0);
            intentFilter.addAction(action);
        }

        // Android 13 起需要指定接收类型参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            ContextCompat.registerReceiver(this, actionReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Asks for whatever notification permissions IntentOpener reports as missing; a null list
     * means there is nothing to request. Any exception from the request is swallowed.
     */
    public void requestNotificationPermission() {
        ArrayList<String> dialogMessages = IntentOpener
                .getNotificationPermissions(context);

        if (dialogMessages == null) {
            return;
        }

        String[] permissions = dialogMessages.toArray(new String[0]);

        try {
            ((FrameTabActivity) this.context).requestPermissions(permissions,
                    ApiConfig.REQUEST_NOTIFICATION_PERMISSION);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Sends a stored purchase to the server for checking. Empty inputs are dropped. Without a
     * device token it retries after 5 s, and keeps retrying until one exists. While a request is
     * in flight, application.verifyingPurchase is true. A server error clears the flag with no
     * retry, and a failure clears it and retries after 5 s.
     */
    public void verifyLicense(String productId, String receipt, String signature,
                              boolean needUpdate) {
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(receipt)
                || TextUtils.isEmpty(signature)) {
            return;
        }

        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getDeviceToken())) {
            FrameTabActivity activity = this;

            mainHandler.postDelayed(() -> activity.retryPurchaseVerify(productId, receipt, signature, needUpdate), 5000);

            return;
        }

        // 购买验证中
        this.application.verifyingPurchase = true;

        ApiClient apiClient = new ApiClient(this.context, new ApiCallback() {
            @Override
            public void onSuccess(String flag, String result) {
                // The reply fields are separated by three tab characters; the fourth field becomes
                // validUseTime.
                String[] data = result.split("\t\t\t");
                PrefUtils.putInt(FrameTabActivity.this.context,
                        "MovieBox",
                        "validUseTime",
                        Integer.parseInt(data[3]));

                if (productId.equals("moviebox_ad_off")) {
                    // On success the stored receipt is replaced with empty values and a false
                    // restore flag; the ad-off or licence state is then set.
                    saveReceipt("moviebox_ad_off", "", "", false);
                    application.setAdOff(true);

                    Intent intent = new Intent();
                    intent.setAction("com.lornelio.moviebox.device.regist.success");
                    // A registration-success broadcast makes actionReceiver recompute the badge.
                    sendBroadcast(intent);
                }
                else if (productId.equals("moviebox_license_key")) {
                    saveReceipt("moviebox_license_key", "", "", false);
                    application.setLicensed(true);

                    Intent intent = new Intent();
                    intent.setAction("com.lornelio.moviebox.device.regist.success");
                    sendBroadcast(intent);
                }

                FrameTabActivity.this.application.verifyingPurchase = false;
            }

            @Override
            public void onError(String error, int status) {
                FrameTabActivity.this.application.verifyingPurchase = false;
            }

            @Override
            public void onFailure(String message) {
                mainHandler.postDelayed(() -> retryVerify(productId, receipt, signature, needUpdate), 5000);

                FrameTabActivity.this.application.verifyingPurchase = false;
            }

            private void retryVerify(String productId, String receipt,
                                     String signature, boolean needUpdate) {
                FrameTabActivity.this.verifyLicense(productId, receipt, signature, needUpdate);
            }
        });

        // The server takes the restore flag as 1 or 0.
        int needUpdateInt;

        if (needUpdate) {
            needUpdateInt = 1;
        }
        else {
            needUpdateInt = 0;
        }

        apiClient.verifyPurchase(productId, receipt, signature, needUpdateInt);
    }

    public void requestStoragePermission() {
        ArrayList<String> dialogMessages = IntentOpener
                .getStoragePermissions(context);

        if (dialogMessages == null) {
            return;
        }

        String[] permissions = dialogMessages.toArray(new String[0]);

        try {
            ((FrameTabActivity) this.context).requestPermissions(permissions,
                    ApiConfig.REQUEST_STORAGE_PERMISSION);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Asks for confirmation before closing the app; cancelling does nothing. On confirm, the audio
     * service is stopped first. If the player activity is running, it is asked to close and
     * exitRequested is set, and onResume finishes the exit when this activity comes back.
     * Otherwise the activity finishes and the process exits at once.
     */
    public void confirmExit() {
        showConfirmDialog(
                this.getString(2131820688),
                this.getString(2131820919),
                this.getString(2131820751),
                this.getString(2131820683), new ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent();
                        intent.setClass(FrameTabActivity.this,
                                AudioService.class);
                        stopService(intent);

                        if (AppUtils.isActivityRunning(MoviePlayerActivity.class)) {
                            stopMoviePlayer();
                            exitRequested = true;
                            return;
                        }

                        finish();
                        System.exit(0);
                    }
                });
    }

    /**
     * Shows at most one confirm dialog; a request while one is showing is dropped. The dialog is
     * attached to the parent activity when one exists, is not cancelable, and is centred with the
     * width from AppUtils.getDialogWidth.
     */
    protected void showConfirmDialog(String title, String message,
                                     String positiveText, String negativeText,
                                     ConfirmListener listener) {
        try {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                return;
            }

            Activity activity = getParent() == null ? this : getParent();
            confirmDialog = new ConfirmDialog(activity,
                    2131886697, title, message,
                    positiveText, negativeText, listener);
            confirmDialog.setCancelable(false);
            confirmDialog.show();

            Window window = confirmDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = AppUtils.getDialogWidth(this);
            window.setAttributes(attributes);
            // 居中设置
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Shows a single non-cancelable message dialog. For actionFlag "500" it also hands this
     * activity to the dialog. Like the other dialogs, a second call while one is showing is
     * ignored.
     */
    protected void showMessage(String title, String message, String actionFlag) {
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                return;
            }

            Activity activity = getParent() == null ? this : getParent();

            if (actionFlag.equals("500")) {
                messageDialog = new ImageLoader(activity,
                        2131886697, title, message, this);
            }
            else {
                messageDialog = new ImageLoader(activity,
                        2131886697, title, message);
            }

            messageDialog.setCancelable(false);
            messageDialog.show();


            Window window = messageDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = AppUtils.getDialogWidth(this);
            window.setAttributes(attributes);
            // 居中设置
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Recomputes the settings badge. Licensed with no web-access entries: the badge is hidden.
     * Unlicensed: it counts each active bonus, namely tweet bonus, review bonus not yet done or
     * opened, rewarded video with an ad loaded, reply, and a pending web URL. Each web-access
     * entry adds one. For example, unlicensed with tweet bonus and reply on plus two entries gives
     * 4.
     */
    public void refreshBadge() {
        String key = "webpage_access_string";
        JSONArray arrDefault = new JSONArray();
        JSONArray arr = this.application.getJSONArrayConfig(key, arrDefault);

        int total = 0;

        // A null array here means no web-access entries; the later length check treats it the same
        // way.
        if (this.application.isLicensed() && (arr == null || arr.length() <= 0)) {
            if (this.badgeView != null) {
                this.badgeView.hide();
            }
        }
        else {
            if (!this.application.isLicensed()) {
                // 统计可领取的奖励数量
                total = 0;
                int isBonus = MovieBoxApplication.getInstance().getIntConfig(
                        "twit_bonus_on_off", 0);
                int isReview = MovieBoxApplication.getInstance().getIntConfig(
                        "review_bonus_on_off", 0);
                int isRewarded = MovieBoxApplication.getInstance().getIntConfig(
                        "video_ad_play_bonus_on_off", 0);
                int isReply = MovieBoxApplication.getInstance().getIntConfig(
                        "twit_rcd_on", 0);
                int isExpired = this.isWebAccessPending() ? 1 : 0;

                if (isBonus == 1) {
                    ++total;
                }

                if (isReview == 1 && !MovieBoxApplication.getInstance()
                        .isReviewDone()
                        && !MovieBoxApplication.getInstance().reviewOpened.booleanValue()) {
                    ++total;
                }

                // The rewarded-video item counts only when the config switch is on,
                // videoAdAvailable is true and a rewarded ad is loaded; the one-day limit in
                // onSuccess clears the flag.
                int videoAdInner = isRewarded == 1
                        && this.application.videoAdAvailable.booleanValue()
                        && this.application.adManager.rewardedAd != null ? 1 : 0;

                total += videoAdInner;
                total += isReply == 1 ? 1 : 0;
                total += isExpired;
            }

            if (arr != null && arr.length() > 0) {
                total += arr.length();
            }

            // Zero or less hides the badge instead of showing "0".
            if (total > 0) {
                if (badgeView != null) {
                    badgeView.setText(String.valueOf(total));
                    badgeView.show();
                }
            }
            else {
                if (badgeView != null) {
                    badgeView.hide();
                }
            }
        }
    }

    /**
     * Called back through ActionCallback, for example by a dialog given this activity; it moves to
     * tab 4 unless that tab is already shown.
     */
    @Override
    public void onAction() {
        if (this.tabHost.getCurrentTab() != 4) {
            this.selectTab(4);
        }
    }

    /**
     * API callback for this activity's own requests; only ADD_BONUS_FREE_TIME is handled. Field 5
     * of the reply is stored as validUseTime, and field 1 is the bonus type.
     */
    @Override
    public void onSuccess(String flag, String result) {

        String[] data = result.split("\t\t\t");

        if (flag.equals("ADD_BONUS_FREE_TIME")) {
            String message = "";

            int bonusTime = Integer.parseInt(data[0]);

            PrefUtils.putInt(this.context,
                    "MovieBox",
                    "validUseTime",
                    Integer.parseInt(data[4]));

            // Type 3 counts plays inside a window that starts at video_ad_play_start (in seconds)
            // and lasts video_ad_play_period seconds, 86400 by default. Once video_ad_play_count
            // plays (default 5) are reached, the rewarded video is switched off until the window
            // ends.
            if (bonusTime == 3) {
                long now = System.currentTimeMillis() / 1000L;

                long prevTime = PrefUtils.getInt(this.context,
                        "MovieBox",
                        "video_ad_play_start", 0);
                int period = PrefUtils.getInt(this.context,
                        "MovieBox",
                        "video_ad_play_period", 86400);
                int threshold = PrefUtils.getInt(this.context,
                        "MovieBox",
                        "video_ad_play_count", 5);
                int count = PrefUtils.getInt(
                        this.context,
                        "MovieBox",
                        "video_ad_play_local_count", 0);
                long delta = now - prevTime;

                // Inside the window the count is raised. A play after the window starts a new
                // window at now with a count of 1.
                if (delta <= period) {
                    ++count;
                    PrefUtils.putInt(this.context,
                            "MovieBox",
                            "video_ad_play_local_count", count);

                    if (count >= threshold) {
                        // Delay until one second past the window end. With start 1000, now 4600
                        // and period 86400, delta is 3600, so the delay is (86400 - 3600 + 1) *
                        // 1000 = 82801000 ms.
                        long delayMs = (period - delta + 1) * 1000L;
                        FrameTabActivity activity = this;

                        mainHandler.postDelayed(() -> activity.onRewardAdReady(), delayMs);
                        // The video is disabled now, and rewardRunnable runs at once so listeners
                        // and the badge see the change; onRewardAdReady turns it back on after the
                        // delay.
                        this.application.videoAdAvailable = false;
                        this.delayHandler.post(this.rewardRunnable);
                    }
                }
                else {
                    PrefUtils.putInt(this.context,
                            "MovieBox",
                            "video_ad_play_local_count", 1);
                    PrefUtils.putInt(this.context,
                            "MovieBox",
                            "video_ad_play_start", (int) now);
                }

                // video_ad_play_bonus_time defaults to 600 and is formatted into the toast text.
                int minutes = MovieBoxApplication.getInstance().getIntConfig(
                        "video_ad_play_bonus_time", 600);
                message = String.format(MovieBoxApplication.getInstance().getString(2131820918),
                        AppUtils.formatDuration(minutes, false));
            }

            // message stays empty for any type other than 3, so only that case shows a toast.
            if (!TextUtils.isEmpty(message)) {
                AppUtils.showToast(MovieBoxApplication.getInstance(),
                        message, 0);
            }
        }
    }

    @Override
    public void onError(String error, int code) {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: context must be set before the service binding and the receiver use it. The
     * application state is initialised before addTabs creates the tab activities. The badge is
     * built after the tab widget has its tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427357);
        this.context = this;
        this.bindDownloadService();
        this.registerActionReceiver();
        this.application = MovieBoxApplication.getInstance();
        MovieBoxApplication.getInstance().setMainActivity(this);
        FileManager.getInstance(this).init();
        this.tabHost = this.getTabHost();
        this.tabHost.setId(android.R.id.tabhost);
        this.tabHost.setOnTabChangedListener(this);
        this.tabWidget = this.tabHost.getTabWidget();
        this.tabContent = this.findViewById(android.R.id.tabcontent);
        this.bottomBar = findViewById(R.id.bottom_bar);
        this.overlayLayout = this.findViewById(R.id.tab_overlay_layout);

        // Ads are loaded unless the app is both licensed and ad-off.
        if (!this.application.isLicensed() || !this.application.isAdOff()) {
            MovieBoxApplication.getInstance().adLoader.load(this);
        }

        this.bottomPanel = this.findViewById(R.id.game_bottom_bar);
        this.application.initSettings();
        this.application.initBonusState();
        this.application.initAdState();
        this.application.initPurchaseState();
        this.application.initPlayerState();
        this.addTabs();
        this.initBadge();
        // 2 is ActivityInfo.SCREEN_ORIENTATION_USER, which lets the orientation follow the user's
        // rotation setting.
        this.setRequestedOrientation(2);

        // 申请通知权限
        this.sendBroadcast(new Intent("com.lornelio.moviebox.request.notification.permission")
                .setPackage("com.lornelio.moviebox"));
    }

    /**
     * Releases what onCreate acquired: it unbinds the download service, stops audio playback and
     * unregisters the receiver. An unregister failure is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindDownloadService();
        Intent stopAudio = new Intent();
        stopAudio.setClass(this, AudioService.class);
        stopService(stopAudio);

        try {
            unregisterReceiver(actionReceiver);
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is passed to the activity the application reports as current and is always consumed
        // here, so this activity never finishes on Back by itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Activity activity = MovieBoxApplication.getInstance().getCurrentActivity();

            if (activity != null) {
                activity.onKeyDown(keyCode, event);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Handles only the storage request code, one permission at a time. A denial without rationale
     * means the user chose never to ask again, so a dialog offers the app's system settings page.
     * A denial with rationale explains the need and asks again. Each granted permission sends its
     * own granted broadcast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == ApiConfig.REQUEST_STORAGE_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                if (result != PackageManager.PERMISSION_GRANTED) {
                    boolean needExplain = shouldShowRequestPermissionRationale(permission);
                    boolean storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                            || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
                    String excuse = "";

                    if (!needExplain) {
                        if (storagePermission) {
                            excuse = getString(2131821064);
                        }

                        // Only storage permissions get an excuse text, so a denied permission of
                        // another kind shows no dialog.
                        if (!TextUtils.isEmpty(excuse)) {
                            showConfirmDialog(getString(2131820677),
                                    excuse,
                                    getString(2131820751),
                                    getString(2131820683), new ConfirmListener() {
                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onConfirm() {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package",
                                                    getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent,
                                                    13213);
                                        }
                                    });
                        }
                    }
                    else {
                        if (storagePermission) {
                            // 再次请求保存权限
                            showConfirmDialog(
                                    getString(2131820758),
                                    getString(2131821063),
                                    getString(2131820759),
                                    getString(2131820760), new ConfirmListener() {
                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onConfirm() {
                                            // The permissions may have been granted meanwhile;
                                            // when none remain to request, the retry is skipped.
                                            if (IntentOpener
                                                    .getStoragePermissions(context) == null) {
                                                return;
                                            }

                                            requestStoragePermission();
                                        }
                                    });
                        }
                    }
                }
                else if (result == PackageManager.PERMISSION_GRANTED) {
                    sendBroadcast(new Intent(
                            "com.lornelio.moviebox.storage.permission.granted")
                            .setPackage("com.lornelio.moviebox"));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completes a deferred exit from confirmExit when this activity comes back after the
        // player has closed; the flag is cleared first.
        if (this.exitRequested) {
            this.exitRequested = false;
            this.finish();
            System.exit(0);
        }

    }

    /**
     * 标签切换监听
     *
     * @param tabId 标签ID
     */
    @Override
    public void onTabChanged(String tabId) {
        // Hides the soft keyboard on every tab change, then maps the tab name case-insensitively
        // to its index and re-tints the tabs through selectTab. A name not in tabNames changes
        // nothing.
        try {
            InputMethodManager im = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            im.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

            int index = 0;
            int count = tabNames.length;

            for (int i = 0; i < count; ++i) {
                if (tabNames[i].equalsIgnoreCase(tabId)) {
                    selectTab(index);
                    break;
                }

                ++index;
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * 同步下载列表
     */
    private static class DownloadSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs off the main thread: it reads the saved downloading groups from the database and
         * hands them to the bound service, but only if the service is still connected.
         */
        @Override
        protected Void doInBackground(Void[] params) {
            if (FrameTabActivity.downloadTaskManager != null) {
                ArrayList<DownloadingGroupEntity> downloadingGroupEntityList = AppDatabase
                        .getInstance(MovieBoxApplication.getInstance())
                        .getDownloadingGroups();
                FrameTabActivity.downloadTaskManager.syncDownloadingGroups(downloadingGroupEntityList);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Broadcast within this package once the sync completes, so a receiver can update the
            // download badge.
            MovieBoxApplication.getInstance().sendBroadcast(
                    new Intent("com.lornelio.moviebox.media.download.setbadge")
                            .setPackage("com.lornelio.moviebox"));
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread before doInBackground, so prepareSync always happens before
         * syncDownloadingGroups.
         */
        @Override
        protected void onPreExecute() {
            if (downloadTaskManager != null) {
                downloadTaskManager.prepareSync();
            }

            super.onPreExecute();
        }
    }
}
