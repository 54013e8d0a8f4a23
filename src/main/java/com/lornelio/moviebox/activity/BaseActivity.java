/*
 * Base class for the app's screens: it sets up the toolbar, options menu and banner-ad slot
 * whenever a subclass calls setContentView, and holds the loading spinner and dialogs in fields so
 * a show call replaces one only when it is not already on screen. The purchase flow starts at
 * openPurchaseActivity, which launches the purchase screen through purchaseLauncher;
 * onPurchaseResult saves the returned receipts to preferences and passes them to validatePurchase.
 * validatePurchase sends them to the server and retries every five seconds while no client id
 * exists or after a failed request. Two receivers keep the UI in step: eventReceiver is registered
 * in onCreate and removed in onDestroy, and bannerAdReceiver is registered in onResume and removed
 * in onPause.
 */
package com.lornelio.moviebox.activity;

import app.callback.ApiCallback;
import app.callback.ConfirmCallback;

import app.media.PrefsHelper;
import app.media.RoundedImageLoader;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.setting.PurchaseActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.exoplayer.MediaPlayerActivity;

import app.api.ServerApi;
import app.dialog.ActionDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ContentOptionsDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.theme.ThemeColors;

/**
 * The activity is its own ApiCallback: onSuccess handles bonus-time results, while onError and
 * onFailure show a message only for buy-key commands.
 */
public abstract class BaseActivity extends AppCompatActivity implements ApiCallback {

    /**
     * Set by showLoading and reset to null by dismissLoading, so null means no spinner is showing.
     */
    public LoadingDialog  loadingView;
    /**
     * Assigned this in onCreate, so preference writes and colour lookups only work after onCreate
     * has run.
     */
    public Context      context;

    /**
     * The application singleton, also assigned in onCreate.
     */
    protected MovieBoxApplication app;
    /**
     * Set by both setContentView overrides: the view found by R.id.content_root, or the view that
     * was passed in.
     */
    protected View contentView;

    public RoundedImageLoader callback = null;

    /**
     * Holds the MessageDialog built by showOptionDialog; dismissOptionDialog closes it and nulls
     * it.
     */
    public MessageDialog optionDialog;
    /**
     * Holds the ConfirmDialog from showConfirmDialog, showCustomDialog and showDialogWithButtons,
     * so while one of these is showing the other two calls do nothing.
     */
    public ConfirmDialog alertDialog;
    /**
     * Closed and nulled by dismissProgressDialog.
     */
    public ContentOptionsDialog busyDialog;
    /**
     * Holds the ActionDialog built by showMessage.
     */
    public ActionDialog messageDialog;

    public boolean flag = false;

    public Toolbar  toolbar;
    public TextView toolbarTitle;

    /**
     * These three are null until onCreateOptionsMenu runs, which is why the title and progress
     * methods check them first.
     */
    public Menu        optionsMenu;
    public MenuItem    titleMenuItem;
    public MenuItem    progressMenuItem;

    /**
     * Looked up by id in setContentView; it stays null when the layout has no banner_container,
     * and the banner code then skips it.
     */
    public RelativeLayout bannerContainer;

    /**
     * True only between onResume and onPause.
     */
    public boolean isResumed = false;

    /**
     * Registered while the field is initialised, which is before the activity starts, as AndroidX
     * requires for registerForActivityResult; each result goes to onPurchaseResult.
     */
    ActivityResultLauncher<Intent> purchaseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onPurchaseResult);

    /**
     * Created while the activity is being constructed, so it posts to that thread's looper; it
     * runs the five-second validation retries.
     */
    private final Handler handler = new Handler();

    /**
     * Writes the receipt, signature and restore flag under keys chosen by the sku; an sku other
     * than the two shown writes nothing. After the server accepts a purchase, it is called again
     * with empty strings and false to overwrite the saved values.
     */
    private void storePurchase(String sku, String billingData, String signature, boolean restored) {
        if (sku.equals("moviebox_ad_off")) {
            PrefsHelper.setStringPref(context  , "MovieBox", "purchase_adoff_receipt", billingData);
            PrefsHelper.setStringPref(context  , "MovieBox", "purchase_adoff_signature", signature);
            PrefsHelper.setBooleanPref(context, "MovieBox", "purchase_adoff_restore", restored);
        } else if (sku.equals("moviebox_license_key")) {
            PrefsHelper.setStringPref(context   , "MovieBox", "purchase_period_receipt", billingData);
            PrefsHelper.setStringPref(context   , "MovieBox", "purchase_period_signature", signature);
            PrefsHelper.setBooleanPref(context, "MovieBox", "purchase_period_restore", restored);
        }
    }

    /**
     * Hides the soft keyboard on every touch and returns false, so the touch still reaches the
     * view's normal handling. On ACTION_UP a view that is not clickable is sent performClick.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && !view.isClickable())
            view.performClick();
        return false;
    }

    /**
     * Dismisses the spinner that openPurchaseActivity showed. A result with no data is ignored.
     * Result code 0 reads the license extras and the ad-off extras separately, so one result can
     * carry both. Any other code shows the failure toast.
     */
    private void onPurchaseResult(ActivityResult res) {

        dismissLoading();

        Intent data = res.getData();
        int resultCode = res.getResultCode();
        if(data == null)
        {
            return;
        } else if(resultCode == 0) {

            String receiptLmitRelease = data.getStringExtra("IabReceiptLmitRelease");
            String signatureLmitRelease = data.getStringExtra("IabSignLmitRelease");
            boolean restoredLmitRelease = data.getBooleanExtra("IabRestoreLmitRelease", false);

            if(!TextUtils.isEmpty(receiptLmitRelease) &&
                    !TextUtils.isEmpty(signatureLmitRelease)) {

                storePurchase(
                        "moviebox_license_key",
                        receiptLmitRelease,
                        signatureLmitRelease,
                        restoredLmitRelease
                );
                validatePurchase(
                        "moviebox_license_key",
                        receiptLmitRelease,
                        signatureLmitRelease, restoredLmitRelease);

                // Once a non-empty license receipt and signature arrive, these three config
                // switches are set to 0.
                app.setConfigIntValue("twit_bonus_on_off", 0);
                app.setConfigIntValue("video_ad_play_bonus_on_off", 0);
                app.setConfigIntValue("twit_rcd_on", 0);
            }

            // The ad-off extras are checked even when license extras were present, so both
            // purchases can be stored and validated from one result.
            String receiptAdoff = data.getStringExtra("IabReceiptHideAd");
            String signatureAdoff = data.getStringExtra("IabSignHideAd");
            boolean restoredAdoff = data.getBooleanExtra("IabRestoreHideAd", false);

            if(!TextUtils.isEmpty(receiptAdoff) &&
                    !TextUtils.isEmpty(signatureAdoff)) {

                storePurchase(
                        "moviebox_ad_off",
                        receiptAdoff,
                        signatureAdoff,
                        restoredAdoff
                );
                validatePurchase(
                        "moviebox_ad_off",
                        receiptAdoff,
                        signatureAdoff,
                        restoredAdoff
                );
            }

        } else {
            // Type 1 (ad-off) selects the ad-off failure text; the licence (0), a restore (2) or a
            // missing PurchaseType the license text.
            int type = data.getIntExtra("PurchaseType", 2);
            int strResId = type == 1 ? R.string.purchase_adoff_failed : R.string.purchase_license_failed;
            String str = getString(strResId);
            AppUtils.showToast(context, str, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the player screen only when it is already in the activity stack and not showing,
     * marking the launch with the PlayFrom extra.
     */
    private void openPlayer(View view) {
        if (AppUtils.isActivityInStack(MediaPlayerActivity.class) && !MovieBoxApplication.getInstance().isPlayerShowing()) {
            Intent intent = new Intent(BaseActivity.this, MediaPlayerActivity.class);
            intent.putExtra("PlayFrom", "FromHeader");
            startActivity(intent);
        }
    }

    /**
     * Runs from the handler five seconds after validatePurchase found no client id, and calls
     * validatePurchase again with the same arguments.
     */
    private void retryValidation(String sku, String receipt, String signature, boolean restored) {
        validatePurchase(sku, receipt, signature, restored);
    }

    /**
     * Only a failed BUY_KEY_RESULT_ANDROID command shows anything: a purchase-titled message with
     * an empty body. Other commands are ignored.
     */
    private void showPurchaseFailure(String command){
        if(command.equals("BUY_KEY_RESULT_ANDROID")) {
            showMessage(getString(R.string.title_purchase), "", true);
        }
    }

    /**
     * Same filter as showPurchaseFailure, but the numeric error code becomes the message text, for
     * example 500 shows "500".
     */
    private void showPurchaseResult(String command, int errorCode){
        if(command.equals("BUY_KEY_RESULT_ANDROID")) {
            showMessage(getString(R.string.title_purchase), errorCode + "", true);
        }
    }

    /**
     * Handles only ADD_BONUS_FREE_TIME. Field 0 is the bonus type and field 4 is stored as
     * validUseTime; for example "2\t\t\ta\t\t\tb\t\t\tc\t\t\t3600" gives type 2 and validUseTime
     * 3600. Type 2 marks the review as done, turns off the review-bonus config, shows a toast with
     * review_bonus_time (default 86400) and sends a broadcast. Any other type only stores the
     * time, and because message stays empty no toast appears.
     */
    private void handleBonusResult(String command, String result){
        // the server result fields are separated by three tabs
        String[] arr = result.split("\t\t\t");

        if(command.equals("ADD_BONUS_FREE_TIME")) {
            int bonus_type = Integer.parseInt(arr[0]);
            PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(arr[4]));

            String message = "";
            if(bonus_type == 2){
                PrefsHelper.setBooleanPref(context, "MovieBox", "review", true);
                app.setConfigIntValue("review_bonus_on_off", 0);
                message = String.format(MovieBoxApplication.getInstance().getString(R.string.review_bonus_time_add),
                        AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("review_bonus_time", 86400), false));

                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.extension.of.term.status");
                intent.setPackage("com.lornelio.moviebox");
                sendBroadcast(intent);
            }

            if(!TextUtils.isEmpty(message))
                AppUtils.showToast(MovieBoxApplication.getInstance(), message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * On API 33 and later registerReceiver needs an explicit export flag, so that branch passes
     * RECEIVER_EXPORTED. Older versions use the two-argument call.
     */
    private void init() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.select.content");
        filter.addAction("com.lornelio.moviebox.playing");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(eventReceiver, filter);
        }
    }

    /**
     * The playing action refreshes the toolbar player button. The select.content action hides the
     * main player panel unless the current playlist source contains FromPlayList.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context  , Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "com.lornelio.moviebox.playing":
                    refreshProgressIcon();
                    break;
                case "com.lornelio.moviebox.select.content":
                    if (!MovieBoxApplication.getInstance().getPlaylistSource().contains("FromPlayList"))
                        dismissPlayerPanel();
                    break;
            }
        }
    };

    /**
     * Runs only while the ad-off purchase is absent and the main activity, the banner manager and
     * this screen's container all exist. The shared banner view is first removed from its old
     * parent, because a view with a parent cannot be added to another ViewGroup. The container
     * height is 50dp in pixels, for example 100 px at density 2.0.
     */
    public void updateBannerContainer() {
        if(!MovieBoxApplication.getInstance().isAdOffPurchased()) {
            if(app.getMainActivity() != null && MovieBoxApplication.getInstance().bannerAdManager != null &&
                    bannerContainer != null)
            {
                View content = MovieBoxApplication.getInstance().bannerAdManager.getTabBannerView();

                if(content != null ){

                    if(content.getParent() != null)
                        ((ViewGroup)content.getParent()).removeView(content);

                    ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();

                    int adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F,
                            getResources().getDisplayMetrics());

                    params.height = adHeight;
                    bannerContainer.setLayoutParams(params);
                    bannerContainer.setBackgroundResource(R.color.black_transparent70);

                    bannerContainer.removeAllViews();
                    bannerContainer.addView(content);
                    bannerContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager in onResume, so only a resumed screen reattaches
     * the banner when a banner-loaded broadcast arrives.
     */
    private final BroadcastReceiver bannerAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBannerContainer();
        }
    };
    public void dismissOptionDialog() {
        if (optionDialog != null) {
            optionDialog.dismiss();
            optionDialog = null;
        }
    }

    /**
     * Walks the whole view tree recursively. Every view except an EditText gets the
     * keyboard-hiding listener, so tapping a text field does not close its own keyboard.
     * ViewGroups get the listener as well as their children.
     */
    protected void attachTouchListeners(View view) {
        if (!(view instanceof EditText))
            view.setOnTouchListener((touchedView, motionEvent) -> hideKeyboardOnTouch(touchedView, motionEvent));

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                attachTouchListeners(((ViewGroup) view).getChildAt(i));
        }
    }

    public void dismissLoading() {
        if (loadingView != null) {
            loadingView.dismiss();
            loadingView = null;
        }
    }

    /**
     * Does nothing if the sku, receipt or signature is empty. With no client id yet it retries
     * after 5000 ms. Otherwise app.firstLaunch is true while the request is pending and is reset
     * by each callback. onFailure reschedules the same call after 5000 ms; onError does not retry.
     */
    public void validatePurchase(String sku, String receipt, String signature, boolean restored) {
        if(!TextUtils.isEmpty(sku) &&
                !TextUtils.isEmpty(receipt) &&
                !TextUtils.isEmpty(signature)) {
            if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
                handler.postDelayed(() -> retryValidation(sku, receipt, signature, restored), 1000 * 5);
            } else {
                app.firstLaunch = true;
                ServerApi api = new ServerApi(context, new ApiCallback() {

                    private void revalidate(String sku, String receipt, String signature, boolean restored) {
                        validatePurchase(sku, receipt, signature, restored);
                    }

                    @Override
                    public void onFailure(String cmd) {
                        handler.postDelayed(() -> revalidate(sku, receipt, signature, restored), 1000 * 5);
                        app.firstLaunch = false;
                    }

                    @Override
                    public void onSuccess(String command, String result) {

                        // This result carries validUseTime in field 3, where handleBonusResult
                        // reads field 4; for example "x\t\t\ty\t\t\tz\t\t\t7200" stores 7200.
                        String[] arr = result.split("\t\t\t");

                        PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(arr[3]));
                        if (sku.equals("moviebox_ad_off")) {
                            // After the server accepts the purchase, the saved receipt and
                            // signature are overwritten with empty strings, the matching purchase
                            // flag is set, and the registration-success broadcast is sent.
                            storePurchase(
                                    "moviebox_ad_off",
                                    "",
                                    "",
                                    false
                            );

                            app.setAdOffPurchased(true);

                            Intent intent = new Intent();
                            intent.setAction("com.lornelio.moviebox.device.regist.success");
                            intent.setPackage("com.lornelio.moviebox");
                            sendBroadcast(intent);

                        } else if (sku.equals("moviebox_license_key")) {
                            storePurchase(
                                    "moviebox_license_key",
                                    "",
                                    "",
                                    false
                            );

                            app.setLicensePurchased(true);

                            Intent intent = new Intent();
                            intent.setAction("com.lornelio.moviebox.device.regist.success");
                            intent.setPackage("com.lornelio.moviebox");
                            sendBroadcast(intent);
                        }

                        app.firstLaunch = false;
                    }

                    @Override
                    public void onError(String cmd, int errCode){
                        app.firstLaunch = false;
                    }
                });
                // The restored flag goes to the server as 1 or 0.
                api.buyKeyResult(sku, receipt, signature, restored ? 1 : 0);
            }
        }
    }

    /**
     * Expects the main activity to exist; the panel is hidden only when it has been created.
     */
    public void dismissPlayerPanel() {
        if (MovieBoxApplication.getInstance().getMainActivity().playerPanel != null)
            MovieBoxApplication.getInstance().getMainActivity().playerPanel.hidePanel();
    }

    /**
     * Rebuilds the title from its current text, coloured in the accent colour when enabled or in
     * dimColor's half-transparent accent when disabled. The icon is cleared so the text shows.
     */
    public void updateTitleState(boolean enabled) {

        if (titleMenuItem == null)
            return;

        titleMenuItem.setIcon(null);
        titleMenuItem.setVisible(true);
        titleMenuItem.setEnabled(enabled);
        int titleColor = enabled ? ContextCompat.getColor(context, ThemeColors.getAccentColorRes()) : dimColor(ContextCompat.getColor(context, ThemeColors.getAccentColorRes()));
        String titlePureText = titleMenuItem.getTitle() != null ? titleMenuItem.getTitle().toString() : "";
        SpannableString s = new SpannableString(titlePureText);
        s.setSpan(new ForegroundColorSpan(titleColor), 0, s.length(), 0);
        titleMenuItem.setTitle(s);
    }

    /**
     * Expects the layout to contain R.id.toolbar. The action bar's own title is turned off,
     * leaving toolbar_title as the visible title.
     */
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
    }

    /**
     * Expects the progress item's action view to be a FrameLayout with a ProgressBar at child 0
     * and an ImageView at child 1, both tinted with the accent colour. A statusIcon of 1 shows the
     * icon, 0 shows the spinner, and any other value hides the item. Exceptions in the switch are
     * swallowed.
     */
    public void updateProgressIcon(int statusIcon) {
        if (this.optionsMenu != null) {
            MenuItem menuItem = this.optionsMenu.findItem(R.id.action_progress);

            if (menuItem != null) {

                FrameLayout actionView = (FrameLayout) menuItem.getActionView();
                if (actionView == null)
                    return;

                Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_play_playing);
                if (icon != null)
                    icon.setTint(ContextCompat.getColor(context, ThemeColors.getAccentColorRes()));
                ProgressBar progressBar = (ProgressBar) actionView.getChildAt(0);
                ImageView iconView = (ImageView) actionView.getChildAt(1);
                if (progressBar != null)
                    progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(context, ThemeColors.getAccentColorRes())));

                if (iconView != null && icon != null)
                    iconView.setImageDrawable(icon);

                try {
                    switch (statusIcon) {
                        case 1:
                            // show the icon instead of the progress bar
                            menuItem.setVisible(true);
                            actionView.setVisibility(View.VISIBLE);
                            actionView.getChildAt(0).setVisibility(View.GONE);
                            actionView.getChildAt(1).setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            // show the progress bar instead of the icon
                            menuItem.setVisible(true);
                            actionView.setVisibility(View.VISIBLE);
                            actionView.getChildAt(0).setVisibility(View.VISIBLE);
                            actionView.getChildAt(1).setVisibility(View.GONE);
                            break;
                        default:
                            menuItem.setVisible(false);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Works like updateTitleState with enabled set to true, except it takes new text and leaves
     * the item's enabled state unchanged.
     */
    public void setTitleText(String newTitle) {

        if (titleMenuItem == null)
            return;

        titleMenuItem.setIcon(null);
        titleMenuItem.setVisible(true);
        SpannableString s = new SpannableString(newTitle);
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ThemeColors.getAccentColorRes())), 0, s.length(), 0);
        titleMenuItem.setTitle(s);
    }

    /**
     * A call made while a message is already showing is dropped. Inside a parent activity the
     * dialog is attached to the parent. The window is stretched to screen width and centred, and a
     * failure while showing is swallowed.
     */
    public void showMessage(final String title, final String message, boolean cancelable) {
        try {
            if (messageDialog == null || !messageDialog.isShowing()) {
                messageDialog = new ActionDialog(getParent() == null ? this : getParent(),
                        R.style.AlertDialogCustom, title, message);
                messageDialog.setCancelable(cancelable);
                messageDialog.setCanceledOnTouchOutside(cancelable);
                messageDialog.show();

                Window window = messageDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.width = AppUtils.getScreenWidth(this);
                    window.setAttributes(wlp);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Not cancelable, and passes empty strings for both button labels to ConfirmDialog.
     */
    public void showConfirmDialog(final String title, final String message, ConfirmCallback confirmCallback) {
        try {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new ConfirmDialog(getParent() == null ? this : getParent(), R.style.AlertDialogCustom, title, message, "", "", confirmCallback);
                alertDialog.setCancelable(false);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.width = AppUtils.getScreenWidth(this);
                    window.setAttributes(wlp);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same as showConfirmDialog, with custom button labels and colours and auto-dismiss flags for
     * each button.
     */
    public void showCustomDialog(final String title, final String message, final String yesMessage, final String cancelMessage, final int yesColor, final int cancelColor, final boolean autoDismissYes, final boolean autoDismissNo, ConfirmCallback confirmCallback) {
        try {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new ConfirmDialog(getParent() == null ? this : getParent(), R.style.AlertDialogCustom, title, message, yesMessage, cancelMessage, yesColor, cancelColor, autoDismissYes, autoDismissNo, confirmCallback);
                alertDialog.setCancelable(false);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.width = AppUtils.getScreenWidth(this);
                    window.setAttributes(wlp);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as showConfirmDialog, with custom button labels only.
     */
    protected void showDialogWithButtons(final String title, final String message, final String yesMessage, final String cancelMessage, ConfirmCallback confirmCallback) {
        try {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new ConfirmDialog(getParent() == null ? this : getParent(), R.style.AlertDialogCustom, title, message, yesMessage, cancelMessage, confirmCallback);
                alertDialog.setCancelable(false);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.width = AppUtils.getScreenWidth(this);
                    window.setAttributes(wlp);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the width to the screen width minus 10 px, for example 1080 becomes 1070, rather than
     * the full width used by the other dialogs.
     */
    public void showOptionDialog(final String title, final String message, final String yesMessage, final String cancelMessage, MessageDialog.ChoiceListener listener, int id) {
        try {
            if (optionDialog == null || !optionDialog.isShowing()) {
                optionDialog = new MessageDialog(getParent() == null ? this : getParent(),
                        R.style.AlertDialogCustom, title, message, yesMessage, cancelMessage, listener, id);
                optionDialog.setCancelable(false);
                optionDialog.show();
                int[] screenSize = BitmapHelper.getScreenSize(this);
                Window window = optionDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.width = screenSize[0] - 10;
                    window.setAttributes(wlp);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The toolbar is null until setContentView runs. The playing position is passed as the status,
     * so 0 shows the spinner, 1 shows the icon and any other value hides the button.
     */
    public void refreshProgressIcon() {
        if (toolbar == null)
            return;

        // refresh player button
        updateProgressIcon(app.getPlayingPosition());
    }

    public void setTitleVisible(boolean visible) {
        if (this.titleMenuItem == null)
            return;
        titleMenuItem.setVisible(visible);
    }

    /**
     * Closes any current spinner first, so only one LoadingDialog is kept in loadingView.
     */
    public void showLoading() {
        dismissLoading();
        loadingView = new LoadingDialog(this);
        loadingView.show();
    }

    /**
     * Changes the main activity's banner layout, not this screen's bannerContainer.
     */
    public void setBannerVisible(boolean visible) {
        app.getMainActivity().binding.bannerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Request code 14217 is matched in onActivityResult, which then sends the line-posted
     * broadcast.
     */
    public void startLinePost(Intent intent) {
        startActivityForResult(intent, 14217);
    }

    /**
     * The type goes to the purchase screen as PurchaseType. The spinner is shown after launch and
     * is closed by onPurchaseResult.
     */
    public void openPurchaseActivity(int type) {
        Intent intent = new Intent();
        intent.setClass(this, PurchaseActivity.class);
        intent.putExtra("PurchaseType", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        purchaseLauncher.launch(intent);
        showLoading();
    }

    @Override
    public void onSuccess(String command, String result) {
        handleBonusResult(command, result);
    }

    /**
     * Request code 13217 is matched in onActivityResult, which sends the tweet-success broadcast
     * only when data is returned.
     */
    public void startTweetActivity(Intent intent) {
        startActivityForResult(intent, 13217);
    }

    /**
     * Besides closing the keyboard now, sets the window's soft input mode to always hidden, and
     * that mode stays set for this window.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onError(String cmd, int errCode){
        showPurchaseResult(cmd, errCode);
    }

    @Override
    public void onFailure(String cmd) {
        showPurchaseFailure(cmd);
    }

    /**
     * The saved theme is applied after super.onCreate and before a subclass inflates its layout.
     * context and app are set before init registers the receiver that uses them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ThemeColors.applyTheme(this, ThemeColors.getSavedTheme(this));

        context = this;
        app = MovieBoxApplication.getInstance();
        init();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The tweet result sends its broadcast only with non-null data. The line result sends its
     * broadcast for any result code and data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13217) {

            if (data == null)
                return;

            sendBroadcast(new Intent("com.lornelio.moviebox.tweet.success").setPackage("com.lornelio.moviebox"));
        }

        if (requestCode == 14217)
            sendBroadcast(new Intent("com.lornelio.moviebox.line.posted").setPackage("com.lornelio.moviebox"));
    }

    /**
     * Keeps the red, green and blue channels and fixes alpha at 128, for example 0xFF2196F3
     * becomes 0x802196F3.
     */
    public int dimColor(int color) {
        int dimR = Color.red(color);
        int dimG = Color.green(color);
        int dimB = Color.blue(color);

        int dimA = 128;

        return Color.argb(dimA, dimR, dimG, dimB);
    }

    /**
     * Closes and nulls busyDialog if one is set.
     */
    public void dismissProgressDialog() {
        if (busyDialog != null) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; here that exception is
     * swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (eventReceiver != null)
                unregisterReceiver(eventReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops banner updates, marks the screen paused and empties bannerContainer, which detaches
     * the shared banner view from this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bannerAdReceiver);
        isResumed = false;
        if(app.getMainActivity() != null && MovieBoxApplication.getInstance().bannerAdManager != null)
        {
            if(bannerContainer != null){
                bannerContainer.removeAllViews();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks this activity as current in the application and listens for banner loads. It
     * reattaches the banner, then refreshes the player button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MovieBoxApplication.getInstance().setCurrentActivity(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(bannerAdReceiver, new IntentFilter("com.lornelio.moviebox.banner.ad.loaded"));
        updateBannerContainer();
        isResumed = true;
        refreshProgressIcon();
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

    /**
     * Looks up content_root and the banner container by id, then builds the toolbar, so the layout
     * must include R.id.toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentView = findViewById(R.id.content_root);
        bannerContainer = findViewById(R.id.banner_container);
        initToolbar();
    }

    /**
     * Uses the given view as contentView; the banner and toolbar setup match the layout-id
     * overload.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        contentView = view;
        bannerContainer = findViewById(R.id.banner_container);
        initToolbar();
    }

    /**
     * Keeps the menu and its title and progress items; the title stays hidden until setTitleText
     * or updateTitleState shows it. Tapping the progress view opens the player, and the button is
     * refreshed because the menu may be created after onResume.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        optionsMenu = menu;
        titleMenuItem = menu.findItem(R.id.action_title);
        progressMenuItem = menu.findItem(R.id.action_progress);
        titleMenuItem.setVisible(false);

        android.widget.FrameLayout progressView = (android.widget.FrameLayout)optionsMenu.findItem(R.id.action_progress).getActionView();
        if(progressView != null){
            progressView.setOnClickListener(this::openPlayer);
        }

        refreshProgressIcon();

        return super.onCreateOptionsMenu(menu);
    }
}
