/*
 * Runs a tabbed in-app browser. Each tab is a WebPageInfo whose TabWebView frame sits in
 * TabPagerAdapter at the same index as in `tabs`, while its header view in the scrolling strip is
 * found by the tag "tab" plus its id. `currentTabId` marks the active tab, and selectTab and
 * refreshTabStrip keep the pager, the headers and page pause/resume in step with it. Startup
 * registers the device with the server, and the NEW_USER reply in onSuccess then settles license
 * and ad-off state, config, ads and push tokens. Broadcasts reach actionReceiver and are routed
 * mostly to the current tab, delayed work runs through MainHandler, and downloads pass from
 * showPageMenu through tryDownloadAction and copyOrDownload to startDownload.
 */
package com.lornelio.moviebox;

import D2.d_2;
import D2.r_2;
import D2.u_2;

import api.ApiClient;

import browser.TabWebView;

import database.AppDatabase;

import dialog.ActionDialog;
import dialog.DialogHelper;
import dialog.ToolTip;

import listener.ActivityListener;
import listener.ApiCallback;
import listener.ConfirmListener;

import util.AppUtils;
import util.FileManager;
import util.IntentOpener;
import util.PrefUtils;
import util.ScreenUtils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.NonSwipeableViewPager;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.SmoothScrollViewPager;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.data.WebPageInfo;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.download.StreamInfo;
import com.lornelio.moviebox.navigation.FrameTabActivity;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.movie.encryption.RequestEncrypt;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class BrowserActivity extends BaseActivity
  implements ApiCallback, ActivityListener, DialogHelper.DialogListener {
  /**
   * Holds one page frame per tab in the same order as `tabs`, so a tab's index in `tabs` is also
   * its pager position; closeTab depends on this when it detaches by index.
   */
  private TabPagerAdapter tabAdapter;
  private LayoutInflater inflater;
  /**
   * Assigned only by setupTutorial, and only when the tutorial preference is still enabled; until
   * then this and the other tutorial views are null.
   */
  private SmoothScrollViewPager tutorialPager;
  private TextView tutorialSkipText;
  private ImageView tutorialPrevIcon, tutorialNextIcon, tutorialStepIcon;
  private LinearLayout bottomBar;
  private RelativeLayout actionPanel;
  private NonSwipeableViewPager pager;
  private HorizontalScrollView tabScroll;
  private FrameLayout tabContainer;
  private FloatingActionButton addButton;
  /**
   * The four header buttons stay null until init looks them up; the icon-refresh methods and
   * setTabLoading must not run on a tab before that.
   */
  private RecycleExceptionImageView favoriteButton = null;
  private RecycleExceptionImageView bookmarkButton = null;
  private RecycleExceptionImageView reloadButton = null;
  private RecycleExceptionImageView toggleButton = null;
  /**
   * Start coordinates of a floating-button gesture: the X/Y pair is the touch point inside the
   * button and the raw pair is on screen. onFabTouch uses them to tell a drag from a tap and to
   * keep the grab point under the finger.
   */
  private float touchStartX, touchStartY, touchRawX, touchRawY;
  /**
   * Link from the last accepted guide response, opened by onChoicePositive through
   * openPendingLink.
   */
  private String pendingUrl = "";
  /**
   * Pattern that last raised the blocked-access warning, so that repeated hits on the same pattern
   * stay quiet; shouldBlockUrl clears it when no patterns are set or the URL is invalid.
   */
  private String lastBlockedPattern = "";
  
  /**
   * Fire-and-forget request; the reply comes back through this activity's ApiCallback methods.
   */
  private void openAdConfig() {
    new ApiClient(context, this).requestAdConfig();
  }
  
  private void openInterstitial() {
    new ApiClient(context, this).requestInterstitial();
  }
  
  /**
   * Moves the floating add button with the finger while still allowing a plain tap. DOWN and UP
   * return false, so the click listener still sees the gesture, and onFabClick checks `dragging`
   * to skip the tap that ends a drag.
   */
  private boolean onFabTouch(View v, MotionEvent me) {
    int mid = v.getId();
    if (mid == R.id.add_container) {
      int maxX = pager.getWidth();
      // The button may travel over the pager and the tab strip above it, so the vertical limit
      // adds the tab height.
      int maxY = pager.getHeight() + getResources().getDimensionPixelSize(R.dimen.tab_height);
      int w = addButton.getWidth();
      int h = addButton.getHeight();
      int action = me.getAction();
      Rect screenInsets = new Rect();
      // The visible frame's top is the offset between screen coordinates and this window, and it
      // is taken off rawY below.
      getWindow().getDecorView().getWindowVisibleDisplayFrame(screenInsets);
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          touchStartX = me.getX();
          touchStartY = me.getY();
          touchRawX = me.getRawX();
          touchRawY = me.getRawY();
          // Each new gesture starts as a potential tap.
          dragging = false;
          return false;
        case MotionEvent.ACTION_MOVE:
          float rawX = me.getRawX();
          float rawY = me.getRawY() - screenInsets.top;
          // Movement is ignored until it reaches 10 px on both axes. Once dragging has begun,
          // every move is followed.
          if ((Math.abs(rawX - touchRawX) < 10 || Math.abs(rawY - touchRawY) < 10) && !dragging) {
            return false;
          }
          int newX;
          // The new left edge is the finger position minus the grab offset, clamped to 0..maxX-w.
          // For example, maxX 1080, w 150, rawX 1100 and grab offset 40 give 1060, which exceeds
          // 930, so newX becomes 930.
          if (rawX - touchStartX > (maxX - w)) {
            newX = maxX - w;
          } else {
            newX = rawX - touchStartX < 0 ? 0 : (int) (rawX - touchStartX);
          }
          int newY;
          // Vertical clamp works the same way against maxY-h.
          if (rawY - touchStartY > (maxY - h)) {
            newY = maxY - h;
          } else {
            newY = rawY - touchStartY < 0 ? 0 : (int) (rawY - touchStartY);
          }
          dragging = true;
          FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) v.getLayoutParams();
          // Gravity is switched to top-start so the margins act as absolute offsets from the
          // container's top-left corner.
          flp.gravity = Gravity.TOP | Gravity.START;
          flp.setMarginStart(newX);
          flp.topMargin = newY;
          v.setLayoutParams(flp);
          return true;
        case MotionEvent.ACTION_UP:
          return false;
        default:
          // Other actions are consumed. CANCEL is consumed only when a drag was under way.
          return action != MotionEvent.ACTION_CANCEL || dragging;
      }
    }
    return false;
  }
  
  private void onFabClick(View v) {
    // A drag that ended on this button must not also open a tab.
    if (dragging) {
      return;
    }
    // New tabs open the user's DefaultUrl preference, and the built-in address is used when none
    // is saved.
    String url = PrefUtils.getString(context, "MovieBox", "DefaultUrl", "http://www.google.com");
    addTab(url);
  }
  
  /**
   * Forwards a fetched push token to the server; a failed task or an empty token sends nothing.
   */
  private void onTokenComplete(Task<String> task) {
    if (!task.isSuccessful()) {
      return;
    }
    String token = task.getResult();
    if (TextUtils.isEmpty(token)) {
      return;
    }
    new ApiClient(context, this).sendPushToken(token);
  }
  
  private void onTutorialPrev(View v) {
    // True means one step back and false one step forward; moveTutorialStep clamps the step to the
    // four pages.
    moveTutorialStep(true);
  }
  
  private void onTutorialNext(View v) {
    moveTutorialStep(false);
  }
  
  private void onTutorialSkip(View v) {
    // Storing false makes setupTutorial return early on later launches.
    PrefUtils.putBoolean(context, "MovieBox", "tutorial", false);
    MovieBoxApplication.getInstance().logEvent("tutorial_complete");
    FrameTabActivity parent = app.getFrameTabActivity();
    parent.bottomPanel.setVisibility(View.GONE);
  }
  
  /**
   * Step 0 hides the back arrow, step 3 swaps the forward arrow for the skip text, and steps 1 and
   * 2 show both arrows. Any other position leaves the controls as they are.
   */
  private void updateTutorialIcons(int position) {
    switch (position) {
      case 0:
        tutorialPrevIcon.setVisibility(View.GONE);
        tutorialNextIcon.setVisibility(View.VISIBLE);
        tutorialSkipText.setVisibility(View.GONE);
        tutorialStepIcon.setImageResource(R.drawable.icons8_multiple_devices_64);
        break;
      case 1:
        tutorialPrevIcon.setVisibility(View.VISIBLE);
        tutorialNextIcon.setVisibility(View.VISIBLE);
        tutorialSkipText.setVisibility(View.GONE);
        tutorialStepIcon.setImageResource(R.drawable.icons8_ball_48);
        break;
      case 2:
        tutorialPrevIcon.setVisibility(View.VISIBLE);
        tutorialNextIcon.setVisibility(View.VISIBLE);
        tutorialSkipText.setVisibility(View.GONE);
        tutorialStepIcon.setImageResource(R.drawable.icons8_cloud_download_48);
        break;
      case 3:
        tutorialPrevIcon.setVisibility(View.VISIBLE);
        tutorialNextIcon.setVisibility(View.GONE);
        tutorialSkipText.setVisibility(View.VISIBLE);
        tutorialStepIcon.setImageResource(R.drawable.icons8_installing_updates_48);
        break;
    }
  }
  
  /**
   * Keeps web content clear of the bottom banner area. With ads off, the tab content, pager and
   * overlay margins all go to zero. With ads on, the overlay is lifted by the bottom bar height
   * and the pager is shortened by the overlay height. Callers are onResume, the banner-loaded
   * broadcast, and MSG_UPDATE_LAYOUT 300 ms after init, once views have been measured.
   */
  private void adjustBottomMargins() {
    MovieBoxApplication app = MovieBoxApplication.getInstance();
    FrameTabActivity parent = app.getFrameTabActivity();
    if (app.isAdOff()) {
      FrameLayout.LayoutParams fReg = (FrameLayout.LayoutParams) parent.tabContent.getLayoutParams();
      if (fReg.bottomMargin != 0 ) {
        fReg.bottomMargin = 0;
        parent.tabContent.setLayoutParams(fReg);
      }
      LinearLayout.LayoutParams bReg = (LinearLayout.LayoutParams) pager.getLayoutParams();
      // The pager margin is reset even when the overlay does not exist yet, because the null check
      // comes after it.
      bReg.bottomMargin = 0;
      pager.setLayoutParams(bReg);
      if (parent.overlayLayout == null){
        return;
      }
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) parent.overlayLayout.getLayoutParams();
      if (lp.bottomMargin != 0) {
        lp.bottomMargin = 0;
        parent.overlayLayout.setLayoutParams(lp);
      }
    } else {
      if (parent.overlayLayout == null){
        return;
      }
      FrameLayout.LayoutParams fReg = (FrameLayout.LayoutParams) parent.tabContent.getLayoutParams();
      if (fReg.bottomMargin != 0) {
        fReg.bottomMargin = 0;
        parent.tabContent.setLayoutParams(fReg);
      }
      FrameLayout.LayoutParams _lp = (FrameLayout.LayoutParams) parent.overlayLayout.getLayoutParams();
      // Before layout the bar height is 0, so 105 px is used instead. For example, a measured
      // height of 140 gives 140 and an unmeasured bar gives 105.
      _lp.bottomMargin = (bottomBar.getHeight() > 0 ? bottomBar.getHeight() : 105);
      parent.overlayLayout.setLayoutParams(_lp);
      LinearLayout.LayoutParams bReg = (LinearLayout.LayoutParams) pager.getLayoutParams();
      // Takes the overlay height from its current layout pass; the new margin set just above is
      // not reflected in getHeight until the next layout.
      bReg.bottomMargin = parent.overlayLayout.getHeight();
      pager.setLayoutParams(bReg);
    }
  }
  
  /**
   * Consumes the application-wide pending URL once: a valid one opens in a new tab, and the value
   * is cleared whether or not it was valid.
   */
  private void openPendingUrl() {
    MovieBoxApplication app = MovieBoxApplication.getInstance();
    String rawUrl = app.getPendingUrl();
    if (!TextUtils.isEmpty(rawUrl) && URLUtil.isValidUrl(rawUrl)) {
      addTab(rawUrl);
      app.setPendingUrl("");
      return;
    }
    app.setPendingUrl("");
  }
  
  private void fetchFcmToken() {
    // Any exception raised while starting the token request is ignored, and no token is sent then.
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenComplete);
    } catch (Exception e) {
      ;
    }
  }
  
  /**
   * Starts server registration for this install. The advertising id is fetched on a background
   * task and saved as user_aid. Registration runs right away on the calling thread and does not
   * wait for that task.
   */
  private void registerDevice() {
    AppUtils.executeTask(new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void[] p1) {
        String gid = null;
        AdvertisingIdClient.Info info = null;
        try {
          info = AdvertisingIdClient.getAdvertisingIdInfo(MovieBoxApplication.getInstance());
        } catch (GooglePlayServicesNotAvailableException e) {
          ;
        } catch (GooglePlayServicesRepairableException e) {
          ;
        } catch (IOException e) {
          ;
        }
        // Each Play services or I/O failure above leaves info null, and nothing is stored then.
        if (info == null) {
          return gid;
        }
        try {
          gid = info.getId();
        } catch (NullPointerException e) {
          ;
        }
        return gid;
      }

      @Override
      protected void onPostExecute(String result) {
        // Only a non-empty id overwrites the stored user_aid.
        if (!TextUtils.isEmpty(result)) {
          PrefUtils.putString(MovieBoxApplication.getInstance(), "MovieBox", "user_aid", result);
        }
        super.onPostExecute(result);
      }
    }, new Void[0]);
    // The device id has the form "<serial>:<androidId>". Build.getSerial is used only on API 28
    // and above with READ_PHONE_STATE granted; otherwise the legacy Build.SERIAL field is read.
    String did = "";
    try {
      if (Build.VERSION.SDK_INT >= 28) {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
          did = Build.getSerial() + ":" + MovieBoxApplication.getInstance().getAndroidId();
        } else {
          did = Build.SERIAL + ":" + MovieBoxApplication.getInstance().getAndroidId();
        }
      } else {
        did = Build.SERIAL + ":" + MovieBoxApplication.getInstance().getAndroidId();
      }
    } catch (Exception e) {
      ;
    }
    // If building the id threw, the serial part becomes "unknown".
    if (TextUtils.isEmpty(did)) {
      did = "unknown" + ":" + MovieBoxApplication.getInstance().getAndroidId();
    }
    int res = new ApiClient(context, this).registerDevice(did);
    // A negative result from the client retries in 5 seconds through MSG_REGISTER_DEVICE; onError
    // and onFailure do the same for the NEW_USER command.
    if (res < 0) {
      mainHandler.sendEmptyMessageDelayed(MSG_REGISTER_DEVICE, 5 * 1000);
    }
  }
  
  /**
   * Restores the paid flags from stored purchase records. Each record is decrypted and parsed as
   * JSON, and its three fields must match an expected constant, this device's key and the install
   * id. A match sets the flag to true, while a mismatch, a missing field or a parse error leaves
   * it unchanged; this method never clears a flag.
   */
  private void checkPurchases() {
    String orderId = PrefUtils.getString(this, "MovieBox", "LicenseKeyPurchase", "");
    if (!TextUtils.isEmpty(orderId)) {
      JSONObject jObj = null;
      // The encryptor is initialised and given its extra before every decrypt, so each block
      // stands on its own.
      RequestEncrypt.getInstance().init();
      RequestEncrypt.getInstance().putExtra("extra1", "ENCRYPTION_KEY_PLACEHOLDER");
      String plainOrderId = RequestEncrypt.getInstance().decryptParam(orderId);
      try {
        jObj = new JSONObject(plainOrderId);
        String ak = jObj.getString("KeyField1");
        String ak2 = jObj.getString("KeyField2");
        String ak3 = jObj.getString("KeyField3");
        if (ak.equals("LICENSE_KEY_PLACEHOLDER")
          && ak2.equals(app.getDeviceKey())
          && ak3.equals(MovieBoxApplication.getInstance().getInstallId())) {
          app.setLicensed(true);
        }
      } catch (Throwable e) {
        ;
      }
    }
    String aoid = PrefUtils.getString(this, "MovieBox", "AdOffPurchase", "");
    if (!TextUtils.isEmpty(aoid)) {
      JSONObject jObj = null;
      RequestEncrypt.getInstance().init();
      RequestEncrypt.getInstance().putExtra("extra1", "ENCRYPTION_KEY_PLACEHOLDER");
      String plainOrderId = RequestEncrypt.getInstance().decryptParam(aoid);
      try {
        jObj = new JSONObject(plainOrderId);
        String ak = jObj.getString("KeyField1");
        String ak2 = jObj.getString("KeyField2");
        String ak3 = jObj.getString("KeyField3");
        if (ak.equals("ENCRYPTION_KEY_PLACEHOLDER")
          && ak2.equals(app.getDeviceKey())
          && ak3.equals(MovieBoxApplication.getInstance().getInstallId())) {
          app.setAdOff(true);
        }
      } catch (Throwable e) {
      }
    }
  }
  
  /**
   * Restarts WebView timers in every tab that already has a page and a WebView; tabs without one
   * are skipped.
   */
  private void resumeAllWebViews() {
    for (WebPageInfo info : tabs) {
      if (info.getPage() == null || info.getPage().getWebView() == null) {
        continue;
      }
      info.getPage().getWebView().resumeWebTimers();
    }
  }
  
  /**
   * Re-submits saved store receipts for the ad-off and license products to the parent activity's
   * verifyLicense. Both the receipt and the signature must be non-empty, and the stored restore
   * flag is passed along unchanged.
   */
  private void restorePurchaseReceipts() {
    String adoffReceipt = PrefUtils.getString(context, "MovieBox", "purchase_adoff_receipt", "");
    String adoffSignature = PrefUtils.getString(context, "MovieBox", "purchase_adoff_signature", "");
    boolean adoffRestore = PrefUtils.getBoolean(context, "MovieBox", "purchase_adoff_restore", false);
    if (!TextUtils.isEmpty(adoffReceipt) && !TextUtils.isEmpty(adoffSignature)) {
      app.getFrameTabActivity().verifyLicense("moviebox_ad_off", adoffReceipt, adoffSignature, adoffRestore);
    }
    String periodReceipt = PrefUtils.getString(context, "MovieBox", "purchase_period_receipt", "");
    String periodSignature = PrefUtils.getString(context, "MovieBox", "purchase_period_signature", "");
    boolean periodRestore = PrefUtils.getBoolean(context, "MovieBox", "purchase_period_restore", false);
    if (!TextUtils.isEmpty(periodReceipt) && !TextUtils.isEmpty(periodSignature)) {
      app.getFrameTabActivity().verifyLicense("moviebox_license_key", periodReceipt, periodSignature, periodRestore);
    }
  }
  
  /**
   * Moves the tutorial one page back (direction true) or forward, clamped to 0..3. For example,
   * "next" on page 3 computes 4, which is clamped back to 3, so the pager stays put.
   */
  private void moveTutorialStep(boolean direction) {
    int pageSize = 4;
    int page = tutorialPager.getCurrentItem();
    if (direction) {
      page = --page < 0 ? 0 : page;
    } else {
      page = ++page > pageSize - 1 ? pageSize - 1 : page;
    }
    tutorialPager.setCurrentItem(page, true);
  }
  
  /**
   * Sends the account to the server only when it changed. The lowercased hash of the account is
   * compared with the stored one, case-insensitively, and stored before the request. No account
   * means nothing is sent.
   */
  private void syncUserInfo() {
    String savedUserInfo = PrefUtils.getString(context, "MovieBox", "user_info", "");
    String suid = MovieBoxApplication.getInstance().getUserAccount();
    if (TextUtils.isEmpty(suid)) {
      return;
    }
    String savedKey = AppUtils.hash(suid).toLowerCase();
    if (savedUserInfo.equalsIgnoreCase(savedKey)) {
      return;
    }
    PrefUtils.putString(context, "MovieBox", "user_info", savedKey);
    new ApiClient(context, this).sendUserInfo(suid);
  }
  
  /**
   * Opens the bottom sheet for the current tab. If extracted videos exist, it lists them (mode 7)
   * with the tab's saved selection. Otherwise it lists the detected media streams (mode 1), with
   * the flag set when the fee text is empty.
   */
  private void showPageMenu() {
    ActionDialog actionDialog = null;
    try {
      // Only one sheet is kept open: any earlier wait dialog is closed first and replaced.
      if (waitDialog != null) {
        waitDialog.dismiss();
        waitDialog = null;
      }
      WebPageInfo info = getCurrentPage();
      if (info == null) {
        return;
      }
      if (!info.getPage().isVideoExtracted() || info.getPage().getVideoInfos() == null
          || info.getPage().getVideoInfos().isEmpty()) {
        // An extracted page with an empty video list, or a page with no media info, opens no
        // sheet.
        if (info.getPage().isVideoExtracted()) {
          return;
        }
        if (info.getPage().getMediaInfo() == null) {
          return;
        }
        // When this activity is hosted inside a parent activity, the dialog is attached to the
        // parent.
        actionDialog = new ActionDialog(getParent() == null ? this : getParent(),
                                        R.style.AlertDialogTheme, 1,
                                        TextUtils.isEmpty(info.getPage().getMediaInfo().getFee()),
                                        info.getPage().getMediaInfo().getTitle(),
                                        info.getPage().getMediaInfo().getStreams(), this);
        waitDialog = actionDialog;
      } else {
        actionDialog = new ActionDialog(getParent() == null ? this : getParent(),
                                        R.style.AlertDialogTheme, 7,
                                        ((ClaVideoInfo) info.getPage().getVideoInfos().get(0)).getTitle(),
                                        info.getPage().getVideoInfos(), this);
        waitDialog = actionDialog;
        actionDialog.setSelection(getCurrentPage().getPage().getSelectedPosition());
      }
      waitDialog.show();
      Window window = waitDialog.getWindow();
      if (window == null) {
        return;
      }
      // Stretches the sheet to the full screen width and pins it to the bottom. Any exception in
      // this method is swallowed, so no sheet appears.
      final WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.width = AppUtils.getScreenWidth(this);
      window.setAttributes(wlp);
      window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    } catch (Exception e) {
      ;
    }
  }
  
  /**
   * Asks the user to update when the server reports a newer version. The positive button opens the
   * store page through a market: URI, and if nothing can handle it the exception is ignored.
   */
  private void showUpdateDialog(boolean res) {
    if (!res) {
      return;
    }
    showConfirmDialog(
      getString(R.string.info), getString(R.string.appupdate),
      new ConfirmListener() {
        @Override
        public void onNegativeClick() {}

        @Override
        public void onPositiveClick() {
          try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.lornelio.moviebox"));
            startActivity(i);
          } catch (Exception e) {
            ;
          }
        }
      });
  }
  
  /**
   * Shows the first-run tutorial in the parent activity's bottom panel until it is skipped. The
   * views are taken by child position: the pager at index 0, and the control row at index 2
   * holding back, step icon, forward and skip at 0..3. Reordering that layout breaks these casts.
   */
  private void setupTutorial() {
    boolean tutorialEnable = PrefUtils.getBoolean(context, "MovieBox", "tutorial", true);
    if (!tutorialEnable) {
      return;
    }
    MovieBoxApplication.getInstance().logEvent("tutorial_begin");
    FrameTabActivity parent = app.getFrameTabActivity();
    parent.bottomPanel.setVisibility(View.VISIBLE);
    tutorialPager = (SmoothScrollViewPager) parent.bottomPanel.getChildAt(0);
    RelativeLayout panel = (RelativeLayout) parent.bottomPanel.getChildAt(2);
    tutorialPrevIcon = (ImageView) panel.getChildAt(0);
    tutorialStepIcon = (ImageView) panel.getChildAt(1);
    tutorialNextIcon = (ImageView) panel.getChildAt(2);
    tutorialSkipText = (TextView) panel.getChildAt(3);
    tutorialPrevIcon.setOnClickListener(this::onTutorialPrev);
    tutorialNextIcon.setOnClickListener(this::onTutorialNext);
    tutorialSkipText.setOnClickListener(this::onTutorialSkip);
    BannerPagerAdapter adapter = new BannerPagerAdapter(this);
    tutorialPager.setAdapter(adapter);
    tutorialPager
      .addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {}
          
          @Override
          public void onPageScrollStateChanged(int pos) {
            // This argument is the scroll state; 0 is the idle state, so the icons resync once a
            // swipe settles.
            if (pos == 0 ) {
              updateTutorialIcons(tutorialPager.getCurrentItem());
            }
          }

          @Override
          public void onPageSelected(int pos) {
            updateTutorialIcons(pos);
          }
        });
  }
  
  /**
   * Reads the stored push token off the main thread, then registers it with the server together
   * with the app version code.
   */
  public void loadAppSettings() {
    AppUtils.executeTask(new PushRegisterTask(this), new Void[0]);
  }
  
  /**
   * The close icon's tag is the numeric tab id set in addTab. A tag matching no tab is ignored.
   */
  private void onTabCloseClicked(View v) {
    int tabId = (int) v.getTag();
    WebPageInfo info = null;
    for (WebPageInfo i : tabs) {
      if (i.getId() == tabId) {
        info = i;
        break;
      }
    }
    if (info == null) {
      return;
    }
    closeTab(info);
  }
  
  /**
   * Resets the current tab's detection state. It removes a set favorite, stops the loading
   * indicator, drops media info and the extraction flag, blanks the URL bar and refreshes both
   * header icons.
   */
  public void clearCookies() {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    if (info.getPage().isFavorite()) {
      info.getPage().cancelFavorite();
    }
    setTabLoading(currentTabId, false);
    info.getPage().setMediaInfo(null);
    info.getPage().setVideoExtracted(false);
    info.getPage().getWebView().getUrlBar().setUrlText("");
    updateFavoriteIcon();
    updateBookmarkIcon();
  }
  
  /**
   * Same reset as clearCookies, except that it cancels the page's record mark instead of its
   * favorite.
   */
  public void clearCache() {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    if (info.getPage().isRecorded()) {
      info.getPage().cancelRecord();
    }
    setTabLoading(currentTabId, false);
    info.getPage().setVideoExtracted(false);
    info.getPage().setMediaInfo(null);
    info.getPage().getWebView().getUrlBar().setUrlText("");
    updateFavoriteIcon();
    updateBookmarkIcon();
  }
  
  private void openPendingLink() {
    if (TextUtils.isEmpty(pendingUrl)) {
      return;
    }
    IntentOpener.open(this, pendingUrl);
  }
  
  /**
   * Saves the sync flag and imports bookmarks from the given URL into the database. A non-numeric
   * flag makes parseInt throw before the import.
   */
  private void syncBookmark(String flag, String url) {
    app.setBookmarkSyncFlag(Integer.parseInt(flag));
    AppDatabase dbi = AppDatabase.getInstance(context);
    dbi.importBookmarks(url);
  }
  
  private void openTabMenu() {
    // Starts the navigation activity with request code 28673 and no extra intent data.
    startNavActivityForResult(28673, null, false);
  }
  
  /**
   * Shows a server-provided promotion when the config's guide version is newer than the stored
   * one. The reply's third field is split on double tabs, keeping trailing empty fields, and needs
   * at least 7 entries: [1] title, [2] text, [3] link, [4] and [5] button labels, [6] version.
   */
  private void showGuide() {
    int userVer = PrefUtils.getInt(context, "MovieBox", "guide_app_version", 0);
    int serverVer = app.getConfigInt("guide_app_ver", 0);
    if (userVer < serverVer ) {
      PrefUtils.putBoolean(context, "MovieBox", "guide_app_show", true);
      new ApiClient(context, new ApiCallback() {
        @Override
        public void onSuccess(String cmd, String response) {
          String[] args = response.split("\t\t\t");
          if (args.length < 3) {
            return;
          }
          String msg = args[2];
          if (TextUtils.isEmpty(msg)) {
            return;
          }
          String[] info = msg.split("\t\t", -1);
          int infoSize = 7;
          if (info.length < infoSize ) {
            return;
          }
          PrefUtils.putBoolean(context, "MovieBox", "guide_app_show", false);
          String title = info[1];
          String contentText = info[2];
          // The link is kept even when the version check below returns early.
          pendingUrl = info[3];
          String userVn = info[6];
          int userVer = PrefUtils.getInt(context, "MovieBox", "guide_app_version", 0);
          // Entry [6] must be numeric or parseInt throws. For example, stored 2 and entry "3" show
          // the dialog and store 3; entry "2" shows nothing.
          if (userVer >= Integer.parseInt(userVn)) {
            return;
          }
          String okBt = info[4];
          String noBt = info[5];
          int guideAppVer = Integer.parseInt(userVn);
          // The version is stored before showing the dialog, so each guide version appears at most
          // once.
          PrefUtils.putInt(context, "MovieBox", "guide_app_version", guideAppVer);
          showChoiceDialog(title, contentText,
                           okBt, noBt, BrowserActivity.this,
                           -1);
        }

        @Override
        public void onError(String cmd, int errcode) {}

        @Override
        public void onFailure(String cmd) {}
      }).requestGuideApp();
    }
  }
  
  /**
   * Licensed users, or builds with rewarded ads disabled, go straight to the download. Everyone
   * else gets a reminder dialog: its negative button plays a loaded rewarded ad and downloads once
   * the reward is granted, and its positive button starts purchase flow 0.
   */
  private void tryDownloadAction(final int pos) {
    if (app.isLicensed() || !app.isRewardAdEnabled()) {
      copyOrDownload(pos);
      return;
    }
    String title = getString(R.string.remind_advert_title);
    String message = getString(R.string.if_i_stop_remind_advertv);
    String okBtText = getString(R.string.stop_remind_advert);
    String noBtText = getString(R.string.info_ok);
    Drawable okBtBg = ResourcesCompat.getDrawable(getResources(),
            R.color.orange_bt, MovieBoxApplication.getInstance().getTheme());
    Drawable noBtBg = ResourcesCompat.getDrawable(getResources(),
            R.color.green_bt, MovieBoxApplication.getInstance().getTheme());
    showCustomDialog(
      title, message, okBtText, noBtText, okBtBg, noBtBg, true,
      app.rewardedAd.isLoaded(), new ConfirmListener() {
        @Override
        public void onNegativeClick() {
          // If no rewarded ad is loaded, this button only closes the dialog and nothing is
          // downloaded.
          if (app.rewardedAd.isLoaded()) {
            app.rewardedAd.setOnRewarded(() -> copyOrDownload(pos));
            MovieBoxApplication.getInstance().rewardedAd.show();
          }
        }

        @Override
        public void onPositiveClick() {
          runOnUiThread(this::purchaseFromDialog);
        }

        // These helpers forward to the activity so the reward lambda and the method reference
        // above resolve against the listener.
        private void copyOrDownload(int pos) {
          BrowserActivity.this.copyOrDownload(pos);
        }

        private void purchaseFromDialog() {
          BrowserActivity.this.startPurchase(0);
        }
      });
  }
  
  /**
   * Blanks the stored license purchase so checkPurchases has nothing to restore.
   */
  private void clearLicenseKey() {
    PrefUtils.putString(this, "MovieBox", "LicenseKeyPurchase", "");
  }
  
  /**
   * Header tags have the form "tab<id>", so dropping the first three characters gives the id; for
   * example "tab12" gives 12. Tapping the active tab does nothing.
   */
  private void onTabClicked(RelativeLayout v, View w) {
    int tabId = Integer.parseInt(((String) v.getTag()).substring(3));
    if (currentTabId == tabId) {
      return;
    }
    selectTab(tabId);
  }
  
  /**
   * Removes a tab and picks its left neighbour, or the new first tab when the first tab was
   * closed. The index is computed before removal. For [A,B,C], closing B selects A and closing A
   * selects B. If the last tab closes, a fresh default tab opens instead.
   */
  private void closeTab(WebPageInfo info) {
    int pos;
    int tabPos = tabs.indexOf(info);
    int newIdx = tabPos > 0 ? tabPos - 1 : 0;
    // The page is paused before its views are removed.
    info.getPage().onPause();
    tabContainer.removeView(tabContainer.findViewWithTag("tab" + info.getId()));
    tabs.remove(info);
    // Uses the tab's old index, which is valid only because adapter order matches `tabs`.
    tabAdapter.detachView(pager, tabPos);
    tabAdapter.notifyDataSetChanged();
    if (tabs.isEmpty()) {
      String url = PrefUtils.getString(context, "MovieBox", "DefaultUrl", "http://www.google.com");
      addTab(url);
      return;
    }
    if (info.getId() == currentTabId) {
      currentTabId = tabs.get(newIdx).getId();
    }
    selectTab(currentTabId);
    // Re-spaces the remaining headers so they overlap by tab_overlap. For example, a width of 540
    // and overlap of 40 give left margins 0, 500, 1000.
    for (pos = 0; pos < tabs.size(); ++pos) {
      View tab = tabContainer.findViewWithTag("tab" + tabs.get(pos).getId());
      FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) tab.getLayoutParams();
      flp.leftMargin = (tabWidth - getResources().getDimensionPixelSize(R.dimen.tab_overlap)) * pos;
      tab.setLayoutParams(flp);
    }
  }
  
  /**
   * Sets the active id and shows the matching pager page without animation. An id that matches no
   * tab shows position 0, while currentTabId keeps the given id.
   */
  private void selectTab(int tabid) {
    int newTabPos = 0;
    currentTabId = tabid;
    for (WebPageInfo ti : tabs) {
      if (ti.getId() == tabid) {
        newTabPos = tabs.indexOf(ti);
        break;
      }
    }
    refreshTabStrip(newTabPos);
    pager.setCurrentItem(newTabPos, false);
  }
  
  /**
   * Restyles the header strip around the selected position: the selected header gets full height
   * with the white close image, and the others are shorter, lifted by tab_spacing and use the
   * black image. It then scrolls the strip, resumes only the active page, pauses the rest and
   * refreshes the header icons.
   */
  private void refreshTabStrip(int currentTabPos) {
    ArrayList<View> frontTabs = new ArrayList<>();
    View frontTab = null;
    for (int i = 0; i < tabs.size(); ++i) {
      WebPageInfo info = tabs.get(i);
      View current = tabContainer.findViewWithTag("tab" + info.getId());
      if (current == null) {
        continue;
      }
      RecycleExceptionImageView deleteBt = (RecycleExceptionImageView) current.findViewById(R.id.thumb);
      FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) current.getLayoutParams();
      if (i == currentTabPos) {
        flp.height = getResources().getDimensionPixelSize(R.dimen.tab_height);
        flp.bottomMargin = 0;
        deleteBt.setImageResource(R.drawable.ico8_tiny_close_white);
        frontTab = current;
      } else {
        flp.height = getResources().getDimensionPixelSize(R.dimen.tab_height_small);
        flp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tab_spacing);
        deleteBt.setImageResource(R.drawable.ico8_tiny_close_black);
      }
      current.setLayoutParams(flp);
      frontTabs.add(i, current);
    }
    // Views are re-added in reverse so that, among the unselected headers, left ones overlap right
    // ones.
    tabContainer.removeAllViews();
    // The selected tab is added last so that it is drawn above the others.
    for (int i = frontTabs.size() - 1; i >= 0; --i) {
      if (frontTab != frontTabs.get(i)) {
        tabContainer.addView(frontTabs.get(i));
      }
    }
    if (frontTab != null) {
      tabContainer.addView(frontTab);
    }
    // Scrolls so the selected header sits about half a step from the left. For example, position 2
    // with a 500 px step animates scrollX to 750 over 300 ms.
    ObjectAnimator.ofInt(tabScroll, "scrollX", 
                         (int)((currentTabPos - 0.5) * (tabWidth - getResources().getDimensionPixelSize(R.dimen.tab_overlap)))).setDuration(300).start();
    for (WebPageInfo info : tabs) {
      if (info.getId() == currentTabId) {
        info.getPage().onResume();
        // The reload button is resynced with the newly active page's loading state.
        setTabLoading(currentTabId, info.getPage().isLoading());
      } else {
        info.getPage().onPause();
      }
    }
    updateFavoriteIcon();
    updateBookmarkIcon();
  }
  
  /**
   * Builds a download group for entry `pos` and either hands it to the rename screen or queues it
   * at once. Extracted videos fall back to entry 0 when pos is out of range and use their own page
   * URL when set. Media streams use stream `pos` directly, with a size parsed from text and 0 when
   * empty.
   */
  private void startDownload(final int pos) {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    String title;
    String firstUrl;
    long filesize;
    String fee;
    String quality;
    String fullUrl;
    ArrayList<String> extraUrls = null;
    ArrayList<Header> headers = null;
    if (info.getPage().isVideoExtracted()) {
      ClaVideoInfo vi;
      if (info.getPage().getVideoInfos().size() > pos) {
        vi = (ClaVideoInfo) info.getPage().getVideoInfos().get(pos);
      } else {
        vi = (ClaVideoInfo) info.getPage().getVideoInfos().get(0);
      }
      fullUrl = vi.getPageUrl();
      if (TextUtils.isEmpty(fullUrl)) {
        fullUrl = info.getPage().getUrl();
      }
      title = vi.getTitle();
      headers = vi.getHeaders();
      // Copies the URL list so the group does not share the page's list.
      extraUrls = new ArrayList<>(vi.getUrls());
      firstUrl = extraUrls.get(0);
      filesize = vi.getFileSize();
      fee = "";
      quality = "";
    } else {
      if (info.getPage().getMediaInfo() == null) {
        return;
      }
      fullUrl = info.getPage().getUrl();
      title = info.getPage().getMediaInfo().getTitle();
      StreamInfo si = (StreamInfo) info.getPage().getMediaInfo().getStreams().get(pos);
      headers = info.getPage().getMediaInfo().getHeaders();
      extraUrls = new ArrayList<>(si.getUrls());
      firstUrl = (String) si.getUrls().get(0);
      filesize = 0;
      if (!TextUtils.isEmpty(si.getFileSize())) {
        filesize = Long.parseLong(si.getFileSize());
      }
      quality = info.getPage().getMediaInfo().getQuality();
      fee = info.getPage().getMediaInfo().getFee();
    }
    AppDatabase db = AppDatabase.getInstance(context);
    // The first URL identifies a download; if it is already in the database, only a message is
    // shown.
    boolean inQueue = db.containsDownload(firstUrl);
    if (inQueue) {
      showMessageDialog(getString(R.string.info),
                        getString(R.string.err_download_exists), false);
      return;
    }
    final DownloadingGroupEntity dge = new DownloadingGroupEntity();
    dge.setTitle(title);
    dge.setFileSize(filesize);
    dge.setPageUrl(fullUrl);
    dge.setStatus(0);
    dge.setProgress(0);
    if (info.getPage().isVideoExtracted()) {
      ClaVideoInfo vi;
      if (info.getPage().getVideoInfos().size() > pos) {
        vi = (ClaVideoInfo) info.getPage().getVideoInfos().get(pos);
      } else {
        vi = (ClaVideoInfo) info.getPage().getVideoInfos().get(0);
      }
      dge.setQuality(vi.getQuality());
    } else {
      dge.setFee(fee);
      dge.setQuality(quality);
    }
    dge.setUrls(extraUrls);
    ArrayList<DownloadingItemEntity> diel = new ArrayList<>();
    // One item per URL, numbered from 1, all starting at status, progress and size 0 with empty
    // paths.
    for (int i = 0; i < extraUrls.size(); ++i) {
      DownloadingItemEntity die = new DownloadingItemEntity();
      die.setIndex(i + 1);
      die.setStatus(0);
      die.setProgress(0);
      die.setDownloadedSize(0);
      die.setFilePath("");
      die.setFileName("");
      die.setSpeed(0);
      die.setErrorMessage("");
      die.setUrl(extraUrls.get(i));
      die.setParts(new ArrayList<>());
      die.setTempPath("");
      die.setExtra("");
      diel.add(die);
    }
    dge.setHeaders(headers);
    dge.setItems(diel);
    // Renaming is on by default: the entity goes to the navigation activity with request code
    // 28675 and is not saved here.
    boolean renameFile = PrefUtils.getBoolean(context, "MovieBox", "DownloadFileRename", true);
    if (renameFile) {
      Intent i = new Intent();
      i.putExtra("download_info", dge);
      startNavActivityForResult(28675, i, true);
    } else {
      FileManager fm = FileManager.getInstance(context);
      // Otherwise the title is turned into a valid, unique file name before saving. The task
      // manager is told only when it exists, and the badge broadcast is limited to this package.
      title = fm.makeValidFileName(title);
      db = AppDatabase.getInstance(context);
      title = db.makeUniqueTitle(0, title);
      dge.setTitle(title);
      AppUtils.showToast(context, getString(R.string.download_begin), Toast.LENGTH_SHORT);
      db.addDownload(dge);
      ClaDownloadTaskManager ctm = FrameTabActivity.downloadTaskManager;
      if (ctm != null) {
        ctm.e(dge);
      }
      Intent badgeIntent = new Intent("com.lornelio.moviebox.media.download.setbadge");
      badgeIntent.setPackage("com.lornelio.moviebox");
      sendBroadcast(badgeIntent);
    }
  }
  
  /**
   * Menu rows 0..n-1 download stream or video n, and for media streams the extra row n copies an
   * address instead.
   */
  private void copyOrDownload(int pos) {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    ArrayList<StreamInfo> streams = null;
    if (info.getPage().isVideoExtracted()) {
      if (info.getPage().getVideoInfos() == null || info.getPage().getVideoInfos().isEmpty()) {
        return;
      }
    } else {
      if (info.getPage().getMediaInfo() == null) {
        return;
      }
      streams = info.getPage().getMediaInfo().getStreams();
      if (streams == null || streams.isEmpty()) {
        return;
      }
      // The entry after the last stream copies the last stream's address.
      if (pos > 0 && pos == streams.size()) {
        // With 3 streams, row 3 copies the first URL of stream 2.
        String url = (String) streams.get(pos - 1).getUrls().get(0);
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {                
          ClipData clip = ClipData.newPlainText("URL", url);
          clipboardManager.setPrimaryClip(clip);
        }
        return;
      }
    }
    // Downloads go through MSG_DOWNLOAD, so startDownload runs in a later handler turn rather than
    // inside the dialog callback.
    Message msg = new Message();
    msg.arg1 = pos;
    msg.what = MSG_DOWNLOAD;
    mainHandler.sendMessage(msg);
  }
  
  /**
   * Toggles fullscreen using the parent's tab widget visibility as the current state. The toggle
   * button's selected flag records the result, and onResume reads it to restore the tab bar.
   */
  private void toggleFullscreen() {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    FrameTabActivity parent = app.getFrameTabActivity();
    if (parent.tabWidget.getVisibility() == View.VISIBLE) {
      setTabBarVisible(false);
      findViewById(R.id.top_margin).setVisibility(View.GONE);
      info.getPage().enterFullscreen();
      toggleButton.setImageResource(R.drawable.icons8_full_screen_48);
      toggleButton.setSelected(true);
    } else {
      setTabBarVisible(true);
      findViewById(R.id.top_margin).setVisibility(View.VISIBLE);
      info.getPage().exitFullscreen();
      toggleButton.setImageResource(R.drawable.icons8_normal_screen_48);
      toggleButton.setSelected(false);
    }
  }
  
  /**
   * Linear search by id; returns null when there are no tabs or none has currentTabId.
   */
  private WebPageInfo getCurrentPage() {
    if (tabs == null || tabs.isEmpty()) {
      return null;
    }
    for (WebPageInfo info : tabs) {
      if (info.getId() != currentTabId) {
        continue;
      }
      return info;
    }
    return null;
  }
  
  /**
   * Routes app-internal broadcasts. Most actions act on the current tab and do nothing when there
   * is none or when the extras are missing. Exceptions inside the media, extraction, web and
   * downloadable handlers are swallowed.
   */
  private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) {
        return;
      }
      Bundle args = intent.getExtras();
      WebPageInfo info;
      Message msg = new Message();
      switch (intent.getAction()) {
        case "com.lornelio.moviebox.banner.ad.loaded":
          // Layout work happens only while resumed. The FAB clamp runs 300 ms after the margins
          // change so the pager has its new height.
          if (!isResumed) {
            return;
          }
          BrowserActivity.this.adjustBottomMargins();
          mainHandler.sendEmptyMessageDelayed(MSG_LAYOUT_FAB, 300);
          break;
        case "com.lornelio.moviebox.fcm.token.changed":
          if (args == null) {
            return;
          }
          String token = args.getString("PushToken");
          if (TextUtils.isEmpty(token)) {
            return;
          }
          msg.what = MSG_FCM_TOKEN;
          msg.obj = token;
          mainHandler.sendMessageDelayed(msg, 10);
          break;
        case "com.lornelio.moviebox.media.captured":
          if (args == null) {
            return;
          }
          try {
            String url = args.getString("url");
            // URLs from this player host open in a new tab instead of being handed to the current
            // page.
            if (url != null && url.contains("https://player.vimeo.com/video")) {
              BrowserActivity.this.addTab(url);
              return;
            }
            info = getCurrentPage();
            if (info == null) {
              return;
            }
            info.getPage().onMediaCaptured(args);
          } catch (Exception e) {
          }
          break;
        case "com.lornelio.moviebox.url.extract.start":
          try {
            info = getCurrentPage();
            if (info == null) {
              return;
            }
            if (args == null) {
              return;
            }
            info.getPage().onExtractStart(args);
          } catch (Exception e) {
          }
          break;
        case "com.lornelio.moviebox.media.capture.failed":
          info = getCurrentPage();
          if (info == null) {
            return;
          }
          info.getPage().onCaptureFailed();
          
          break;
        case "com.lornelio.moviebox.browser.web":
          if (args == null) {
            return;
          }
          try {
            String url = args.getString("url");
            BrowserActivity.this.loadUrlInTab(url);
          } catch (Exception e) {
          }
          break;
        case "com.lornelio.moviebox.browser.downloadable.url":
          try {
            info = getCurrentPage();
            if (info != null && args != null) {
              info.getPage().onDownloadableUrl(args);
            }
          } catch (Exception e) {
          }
          break;
        case "com.lornelio.moviebox.resumetimer.all.webview":
          resumeAllWebViews();
          break;
        case "com.lornelio.moviebox.webpage.addbtn.show":
          // Re-reads the preference so the add button follows settings changed elsewhere.
          boolean addShow = PrefUtils.getBoolean(BrowserActivity.this.context, "MovieBox", "WebPageAddShow", true);
          int showMode = addShow ? View.VISIBLE : View.GONE;
          addButton.setVisibility(showMode);
          break;
      }
    }
  };
  
  /**
   * Registers the receiver as not exported, so other apps cannot deliver these actions; onDestroy
   * unregisters it.
   */
  private void registerActionReceivers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.lornelio.moviebox.browser.web");
    filter.addAction("com.lornelio.moviebox.browser.downloadable.url");
    filter.addAction("com.lornelio.moviebox.media.captured");
    filter.addAction("com.lornelio.moviebox.media.capture.failed");
    filter.addAction("com.lornelio.moviebox.url.extract.start");
    filter.addAction("com.lornelio.moviebox.fcm.token.changed");
    filter.addAction("com.lornelio.moviebox.banner.ad.loaded");
    filter.addAction("com.lornelio.moviebox.resumetimer.all.webview");
    filter.addAction("com.lornelio.moviebox.webpage.addbtn.show");
    ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }
  
  /**
   * Loads a URL into the current tab and resets the loading indicator; without a tab the URL is
   * dropped.
   */
  private void loadUrlInTab(String url) {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    info.getPage().setUrl(url);
    info.getPage().loadUrl(url);
    setTabLoading(currentTabId, false);
  }
  
  @Override
  public void onChoicePositive(int reqid) {
    dismissChoiceDialog();
    openPendingLink();
  }
  
  @Override
  public void onChoiceNegative(int reqid) {
    dismissChoiceDialog();
  }
  
  /**
   * The dialog passes the chosen row as reqid, which becomes the download position; the url
   * argument is not used.
   */
  @Override
  public void onItemSelected(int reqid, String url) {
    dismissWaitDialog();
    tryDownloadAction(reqid);
  }

  /**
   * setTabLoading enables the panel while the current tab loads and disables it otherwise, so this
   * reports a load in progress.
   */
  public boolean isNavEnabled() {
    return actionPanel.isEnabled();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_browser);
    // Must be set before init, because addTab inflates the first tab with it.
    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    init();
  }

  /**
   * Startup order matters: reloadButton and actionPanel are looked up before setTabLoading, which
   * touches both for id 0, and tabWidth is computed before addTab sizes the first header.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void init() {
    registerDevice();
    registerActionReceivers();
    bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
    addButton = (FloatingActionButton) findViewById(R.id.add_container);
    addButton.setOnTouchListener(this::onFabTouch);
    addButton.setOnClickListener(this::onFabClick);
    boolean addShow = PrefUtils.getBoolean(context, "MovieBox", "WebPageAddShow", true);
    addButton.setVisibility(addShow ? View.VISIBLE : View.GONE);
    setupTutorial();
    tabScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
    tabScroll.setSmoothScrollingEnabled(true);
    tabContainer = (FrameLayout) findViewById(R.id.tab_container);
    pager = (NonSwipeableViewPager) findViewById(R.id.pager);
    tabAdapter = new TabPagerAdapter();
    pager.setAdapter(tabAdapter);
    favoriteButton = (RecycleExceptionImageView) findViewById(R.id.favorite);
    // With no tabs yet, the icon updates here return without effect.
    updateFavoriteIcon();
    bookmarkButton = (RecycleExceptionImageView) findViewById(R.id.bookmark);
    updateBookmarkIcon();
    reloadButton = (RecycleExceptionImageView) findViewById(R.id.reload);
    actionPanel = (RelativeLayout) findViewById(R.id.info);
    setTabLoading(currentTabId, false);
    toggleButton = (RecycleExceptionImageView) findViewById(R.id.toggle_icon);
    // Margins are adjusted 300 ms later, when view heights are known.
    mainHandler.sendEmptyMessageDelayed(MSG_UPDATE_LAYOUT, 300);
    int[] screenSize = ScreenUtils.getScreenSize(context);
    // Headers are half the shorter screen side wide; for example, 1080x2340 gives 540.
    tabWidth = Math.min(screenSize[0], screenSize[1]) / 2;
    // The start page is a valid pending URL, else the last history entry, else DefaultUrl.
    String url = MovieBoxApplication.getInstance().getPendingUrl();
    if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
      url = PrefUtils.getString(context, "MovieBox", "DefaultUrl", "http://www.google.com");
      HistoryEntity history = AppDatabase.getInstance(context).getLastHistory();
      if (history != null && !TextUtils.isEmpty(history.getUrl())) {
        url = history.getUrl();
      }
    }
    addTab(url);
    // Clears the pending URL so openPendingUrl in onResume does not open it a second time.
    MovieBoxApplication.getInstance().setPendingUrl("");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Asks for a forced full-screen ad when the server enables it, the user is not ad-free and the
    // custom_user_show_ad flag is still false.
    boolean paidMode = app.isAdOff();
    String commonPref = "MovieBox";
    String userShowKey = "custom_user_show_ad";
    boolean recentShownValue = PrefUtils.getBoolean(context, commonPref, userShowKey, false);
    String frequentUserAdPrefsKey = "custom_user_ad_enable";
    int frequentUserAdEnabled = app.getConfigInt(frequentUserAdPrefsKey, 0);
    if (!recentShownValue && frequentUserAdEnabled > 0
        && !paidMode) {
      Intent intent = new Intent("com.lornelio.moviebox.show.full.screen.ad");
      intent.setPackage("com.lornelio.moviebox");
      intent.putExtra("FullScreenAdForceShow", true);
      sendBroadcast(intent);
    }
    adjustBottomMargins();
    WebPageInfo info = getCurrentPage();
    if (info != null) {
      info.getPage().onResume();
    }
    openPendingUrl();
    // Restores the tab bar according to the fullscreen toggle state.
    boolean visible = !toggleButton.isSelected();
    setTabBarVisible(visible);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    WebPageInfo info = getCurrentPage();
    if (info != null) {
      info.getPage().onPause();
    }
  }

  /**
   * Dispatches header button taps by view id; other ids are ignored.
   */
  public void onClick(View v) {
    if (v.getId() == R.id.view_cookie) {
      clearCookies();
    } else if (v.getId() == R.id.refresh) {               
      clearCache();
    } else if (v.getId() == R.id.info) {          
      showPageMenu();
    } else if (v.getId() == R.id.tab_manager) {
      openTabMenu();
    } else if (v.getId() == R.id.toggle) {
      toggleFullscreen();
    }
  }

  @Override
  public boolean onKeyLongPress(int keycode, KeyEvent ke) {
    // Consumes every long key press so none reaches the default handling.
    return true;
  }

  @Override
  public boolean onKeyDown(int keycode, KeyEvent ke) {
    // Enter is sent to the current page and still passed on to the default handling.
    if (keycode == KeyEvent.KEYCODE_ENTER) {
      WebPageInfo info = getCurrentPage();
      if (info != null) {
        info.getPage().onEnterKey();
      }
    }
    return super.onKeyDown(keycode, ke);
  }

  public void updateFavoriteIcon() {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    if (info.getPage().isFavorite()) {
      favoriteButton.setImageResource(R.drawable.cat_header_btn_favorite_on);
    } else {
      favoriteButton.setImageResource(R.drawable.cat_header_btn_favorite_off);
    }
  }

  /**
   * false shows the reload icon, disables the panel for the active tab and clears the tab header's
   * status text. true shows the cancel icon and enables the panel for the active tab, leaving the
   * header text as it is. Headers are looked up only for ids present in `tabs`.
   */
  public void setTabLoading(int tabid, boolean animated) {
    View icon;
    TextView iconView;
    if (!animated) {
      if (tabid == currentTabId) {
        reloadButton.setImageResource(R.drawable.ico_round_full_reload);
        actionPanel.setEnabled(false);
      }
      icon = null;
      for (WebPageInfo ti : tabs) { if (ti.getId() == tabid) { icon = tabContainer.findViewWithTag("tab" + tabid); break; } }
      if (icon == null) {
        return;
      }
      iconView = (TextView) icon.findViewById(R.id.del_bt);
      iconView.setText("");
      return;
    }
    if (tabid == currentTabId) {
      reloadButton.setImageResource(R.drawable.ico_round_cancel);
      actionPanel.setEnabled(true);
    }
  }
      
  public void updateBookmarkIcon() {
    WebPageInfo info = getCurrentPage();
    if (info == null) {
      return;
    }
    if (info.getPage().isRecorded()) {
      bookmarkButton.setImageResource(R.drawable.cat_record_outline_m24);
    } else {
      bookmarkButton.setImageResource(R.drawable.cat_record_outline_3_24);
    }
  }
  
  @Override
  protected void onNewIntent(@NonNull Intent intent) {
    // The intent is handled before the superclass call.
    handleNewIntent(intent);
    super.onNewIntent(intent);
  }
  
  /**
   * Creates the current tab's WebView if it has none. The data URI is then loaded only when the
   * "<package>.Origin" extra is 1; a missing extra reads as 0.
   */
  public void handleNewIntent(Intent intent) {
    WebPageInfo info = getCurrentPage();
    if (info != null && info.getPage().getWebView() == null) {
      info.getPage().initWebView();
    }
    String intentData = intent != null ? intent.getDataString() : null;
    int intentOrigin = 0;
    if (intent != null && intent.getExtras() != null) {
      intentOrigin = intent.getExtras().getInt(getPackageName() + ".Origin");
    }
    if (info == null) {
      return;
    }
    if (intentOrigin == 1) {
      info.getPage().getWebView().loadIntentUrl(intentData);
    }
  }

  @Override
  protected void onDestroy() {
    // The unregister exception is ignored when the receiver is not registered.
    super.onDestroy();
    try {
      if (actionReceiver != null) {
        unregisterReceiver(actionReceiver);
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void onFailure(String cmd) {
    if (cmd.equals("NEW_USER")) {
      mainHandler.sendEmptyMessageDelayed(MSG_REGISTER_DEVICE, 5 * 1000);
    }
  }

  @Override
  public void onError(String cmd, int errcode) {
    // A failed registration retries every 5 seconds. Error 9 on the domain query clears the
    // blocked-domain list.
    if (cmd.equals("NEW_USER")) {
      mainHandler.sendEmptyMessageDelayed(MSG_REGISTER_DEVICE, 5 * 1000);
    } else if (cmd.equals("GET_PROHIBIT_DOMAIN")) {
      if (errcode == 9 ) {
        app.setProhibitDomain("");
      }
    }
  }

  @Override
  public void onSuccess(String cmd, String response) {
    // Replies are fields separated by three tabs, and field [2] carries the main value for every
    // command.
    String[] params = response.split("\t\t\t");
    switch (cmd) {
      case "GET_PATTERN":
        app.setUrlPattern(params[2]);
        break;
      case "GET_PROHIBIT_DOMAIN":
        app.setProhibitDomain(params[2]);
        break;
      case "SYNC_BOOKMARK":
        String resultPara = params[2];
        if ("3".equals(resultPara)
              && params.length >= 5) {
          String flag = params[3];
          String url = params[4];
          syncBookmark(flag, url);
        }
        break;
      case "VERSION_CHECK":
        showUpdateDialog(Integer.parseInt(params[2]) != 0);
        break;
      // NEW_USER layout: [2] user id, [3] token, [5] valid use time, [8] update flag, [9]
      // "product,adOff" prices, [10] license flag, [11] JSON config, [12] ad-off flag. Fields 2 to
      // 9 are parsed inside one try, so a bad field stops at that point and the rest of that block
      // is skipped.
      case "NEW_USER":
        boolean africa_need_update = false;
        int validUseTime = 0;
        int needUpdate = 0;
        try {
          MovieBoxApplication.getInstance().setUserId(params[2]);
          app.setUserToken(params[3]);
          validUseTime = Integer.parseInt(params[5]);
          PrefUtils.putInt(context, "MovieBox", "validUseTime", validUseTime);
          needUpdate = Integer.parseInt(params[8]);
          africa_need_update = needUpdate == 1;
          app.setAfricaNeedUpdate(africa_need_update);
          // For example, "300,100" stores productPrice 300 and adOffPrice 100.
          String[] prices = params[9].split(",");  
          int productPrice = Integer.parseInt(prices[0]);
          int adOffPrice = Integer.parseInt(prices[1]);
          PrefUtils.putInt(context, "MovieBox", "productPrice", productPrice);
          PrefUtils.putInt(context, "MovieBox", "adOffPrice", adOffPrice);
        } catch (Exception e) {
          ;
        }
        // Local purchase records are checked first, so the server flags below override them.
        checkPurchases();
        // Fields [10] and [12] are parsed outside any try, so a short or non-numeric reply throws
        // here.
        int licenseValid = Integer.parseInt(params[10]);
        if (licenseValid == 1) {
          app.setLicensed(true);
        } else {
          // Losing the license also wipes the stored key, so checkPurchases cannot restore it on
          // the next start.
          if (app.isLicensed()) {
            clearLicenseKey();
          }
          app.setLicensed(false);
        }
        licenseValid = Integer.parseInt(params[12]);
        if (licenseValid == 1) {
          app.setAdOff(true);
        } else {
          // When ad-off is revoked, ads are loaded again and the stored purchase is cleared.
          if (app.isAdOff()) {
            app.rewardedAd.load();
            app.adLoader.loadInterstitial(this);
            app.adLoader.loadBanner(this);
            PrefUtils.putString(this, "MovieBox", "AdOffPurchase", "");
          }
          app.setAdOff(false);
        }
        int loadDebugInfo = 0;
        try {
          // Merges every key of the JSON config into the app config map. Three ad timing keys are
          // also stored as ints.
          JSONObject jObj = new JSONObject(params[11]);
          Iterator<String> it = jObj.keys();
          Map<String, Object> purchasablesInfo = app.getConfigMap();
          if (it != null && purchasablesInfo != null) {
            while (it.hasNext()) {
              String key = it.next();
              purchasablesInfo.put(key, jObj.get(key));
              if (key.equalsIgnoreCase("video_ad_play_period")
                  || key.equalsIgnoreCase("video_ad_play_count")
                  || key.equalsIgnoreCase("open_ad_interval")) {
                loadDebugInfo = jObj.getInt(key);
                PrefUtils.putInt(context, "MovieBox", key, loadDebugInfo);
              }
              // The regional home URL is adopted only once, when none is stored yet. It becomes
              // DefaultUrl and is broadcast to this package so the current tab loads it.
              if (key.equalsIgnoreCase("africa_region_home_url")
                  && TextUtils.isEmpty(PrefUtils.getString(context, "MovieBox", key, ""))
                  && !TextUtils.isEmpty(jObj.getString(key))) {
                String africaHUrl = jObj.getString(key);
                PrefUtils.putString(context, "MovieBox", key, africaHUrl);
                PrefUtils.putString(context, "MovieBox", "DefaultUrl", africaHUrl);
                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.browser.web");
                intent.setPackage(getPackageName());
                intent.putExtra("url", africaHUrl);
                sendBroadcast(intent);
              }
            }
          }
        } catch (Exception e) {
          ;
        }
        boolean needUpd = app.getConfigInt("need_update", 0) == 1;
        // The forced update dialog appears at most once per application instance; otherwise the
        // guide check runs.
        if (needUpd && !app.updateDialogShown) {
          boolean need = true;
          showUpdateDialog(need);
          app.updateDialogShown = true;
        } else {
          showGuide();
        }
        app.loadOpenAd();
        app.loadInterstitialAd();
        app.loadBannerAd();
        app.loadRewardedAd();
        fetchFcmToken();
        openInterstitial();
        openAdConfig();
        loadAppSettings();
        restorePurchaseReceipts();
        int userInfo = app.getConfigInt("set_user_info", 0);
        if (userInfo == 1 ) {
          syncUserInfo();
        }
        // An unopened notification URL ending in "target=_external" goes to an outside app, and
        // any other goes to NotificationWebviewActivity.
        if (!TextUtils.isEmpty(MovieBoxApplication.getInstance().getNotificationUrl())
            && !MovieBoxApplication.getInstance().isNotificationOpened()) {
          if (MovieBoxApplication.getInstance().getNotificationUrl().endsWith("target=_external")) { 
            AppUtils.openExternalUrl(this, MovieBoxApplication.getInstance().getNotificationUrl());
          } else {
            Intent twit = new Intent(context, NotificationWebviewActivity.class);
            twit.putExtra("WebViewUrl", MovieBoxApplication.getInstance().getNotificationUrl());
            startActivity(twit);
          }
        }
        String twitConsKey = app.getConfigString("twit_api_key", "");
        String twitConsSecret = app.getConfigString("twit_api_secret", "");
        // The social login client is set up when either the key or the secret is configured.
        if (!TextUtils.isEmpty(twitConsKey) || !TextUtils.isEmpty(twitConsSecret)) {
          r_2.i(
              new u_2.b_2(MovieBoxApplication.getInstance())
                  .c(new d_2(3))
                  .d(new TwitterAuthConfig(twitConsKey, twitConsSecret))
                  .b(true)
                  .a());
        }
        // Announces successful registration. No package is set on this intent.
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.device.regist.success");
        sendBroadcast(intent);
        break;
    }
  }

  /**
   * Shows a "media found" tooltip only for the active tab while resumed, and puts a glyph in that
   * tab's header status text.
   */
  public void onMediaDetected(int tabId) {
    if (tabId == currentTabId && isResumed) {
      try {
        ToolTip.make(context, reloadButton, getString(R.string.media_found), 0).show();
      } catch (Exception e) {
      }
    }
    View tab = null;
    for (WebPageInfo ti : tabs) {
      if (ti.getId() == tabId) {
        tab = tabContainer.findViewWithTag("tab" + tabId);
        break;
      }
    }
    if (tab == null) {
      return;
    }
    ((TextView) tab.findViewById(R.id.del_bt)).setText("\ue90e");
  }

  /**
   * Records the page in history through MSG_BOOKMARK_MANAGER and puts the title on the tab's
   * header when it exists.
   */
  public void onPageTitleChanged(int tabId, String title, String url) {
    Message msg = new Message();
    msg.what = MSG_BOOKMARK_MANAGER;
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putString("title", title);
    msg.setData(args);
    mainHandler.sendMessage(msg);
    for (WebPageInfo ti : tabs) {
      if (ti.getId() == tabId) {
        View tab = tabContainer.findViewWithTag("tab" + tabId);
        if (tab != null) {
          ((TextView) tab.findViewById(R.id.title)).setText(title);
        }
        break;
      }
    }
  }

  public void addTab(String url) {
    // Ids grow from 1 and are never reused, so a closed tab's id cannot match a later tab.
    ++tabIdCounter;
    WebPageInfo info = new WebPageInfo(tabIdCounter, getString(R.string.new_page), url, null);
    tabs.add(info);
    RelativeLayout tabView = (RelativeLayout) inflater.inflate(R.layout.tab, null);
    TabViewHolder tvh = new TabViewHolder();
    tvh.thumbnail = tabView.findViewById(R.id.thumb);
    tvh.titleText = tabView.findViewById(R.id.title);
    tvh.icon = tabView.findViewById(R.id.icon);
    tvh.closeButton = tabView.findViewById(R.id.del_bt);
    tvh.closeButton.setTypeface(FrameTabActivity.getIconTypeface(context));
    // The "tab<id>" tag is how every other method finds this header.
    tabView.setTag("tab" + tabIdCounter);
    ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(
      tabWidth, context.getResources().getDimensionPixelSize(R.dimen.tab_height));
    // Each new header is shifted by the current child count times (width minus overlap), so
    // headers overlap slightly.
    lp.setMargins(
      tabContainer.getChildCount() * (tabWidth - getResources().getDimensionPixelSize(R.dimen.tab_overlap)), 0, 0, 0);
    tabView.setLayoutParams(lp);
    tabContainer.addView(tabView);
    tabView.setOnClickListener(w -> onTabClicked(tabView, w));
    tvh.titleText.setText(info.getTitle());
    // The close icon carries the numeric id that onTabCloseClicked reads.
    tvh.icon.setTag(tabIdCounter);
    tvh.icon.setOnClickListener(this::onTabCloseClicked);
    LinearLayout frame = (LinearLayout) inflater.inflate(R.layout.fragment, null);
    String siteUrl = url;
    TabWebView frag = new TabWebView(getParent() == null ? this : getParent(),
                                                this, frame, tabIdCounter, siteUrl);
    info.setPage(frag);
    // The frame is appended so its pager index matches the tab's index in `tabs`.
    tabAdapter.addToList(frame);
    tabAdapter.notifyDataSetChanged();
    currentTabId = tabIdCounter;
    // Selection runs 200 ms later through the handler, using currentTabId as it is then.
    mainHandler.sendEmptyMessageDelayed(MSG_SELECT_TAB, 200);
  }

  /**
   * Decides whether a URL must not load. Blocked-domain entries are tab-separated regular
   * expressions, and a fixed extra pattern is appended when the app flag asks for it. An empty URL
   * or an invalid URL is blocked without a dialog, and with no patterns everything is allowed.
   */
  public boolean shouldBlockUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      return true;
    }
    String patterns = app.getProhibitDomain();
    boolean patternEmpty = TextUtils.isEmpty(patterns);
    boolean blockYTPaidVer = app.isYoutubeBlocked();
    if (blockYTPaidVer) {
      final String PATTERN_YT_PAIDVER = "(youtube)";
      if (patternEmpty) {
        patterns = PATTERN_YT_PAIDVER;
      } else {
        patterns += '\t' + PATTERN_YT_PAIDVER;
      }
    }
    if (TextUtils.isEmpty(patterns)) {
      lastBlockedPattern = "";
      return false;
    }
    String[] pl = patterns.split("\t");
    if (pl.length == 0) {
      lastBlockedPattern = "";
      return false;
    }
    boolean validUrl = URLUtil.isValidUrl(url);
    if (!validUrl) {
      lastBlockedPattern = "";
      return true;
    }
    WebPageInfo info = getCurrentPage();
    String currentUrl = "";
    if (info != null) {
      currentUrl = info.getPage().getUrl();
    }
    for (String ps : pl) {
      boolean hasPattern = Pattern.compile(ps).matcher(currentUrl).find()
          || Pattern.compile(ps).matcher(url).find();
      if (hasPattern) {
        // The warning is shown only once for the same pattern in a row.
        boolean patternNotFound = !lastBlockedPattern.equals(ps);
        if (patternNotFound) {
          showMessageDialog(getString(R.string.warning), getString(R.string.blocked_access), false);
          lastBlockedPattern = ps;
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Pager adapter over a plain list of tab frames. The same view objects are reused, so a frame
   * must have no parent when instantiateItem adds it.
   */
  private static class TabPagerAdapter extends PagerAdapter {
    private final ArrayList<View> views = new ArrayList<>();

    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return (view == object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      View v = views.get(position);
      container.addView(v);
      return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      container.removeView(views.get(position));
    }
    
    @Override
    public int getItemPosition(@NonNull Object o) {
      // Views no longer in the list report POSITION_NONE, so the pager drops them after
      // notifyDataSetChanged.
      int index = views.indexOf(o);
      if (index == -1) {
        return POSITION_NONE;
      }
      return index;
    }
    
    private void addToList(View v) {
      insertView(v, views.size());
    }
    
    private void insertView(View v, int position) {
      views.add(position, v);
    }
    
    /**
     * Clearing and re-setting the adapter around the removal makes the pager rebuild its pages
     * from the shortened list.
     */
    private void detachView(ViewPager parent, int position) {
      parent.setAdapter(null);
      views.remove(position);
      parent.setAdapter(this);
    }
  }
  
  /**
   * Holds the views of one tab header during addTab; the holder is not kept after that.
   */
  private static class TabViewHolder {
    RecycleExceptionImageView thumbnail;
    TextView titleText;
    ImageView icon;
    TextView closeButton;
  }
  
  /**
   * Runs delayed UI and network steps for the activity. It holds only a weak reference, so
   * messages still queued, such as the 5 s registration retry, do not keep a destroyed activity
   * alive; they are dropped once it is collected.
   */
  private static class MainHandler extends Handler {

    private final WeakReference<BrowserActivity> pageTabHolder;

    MainHandler(BrowserActivity act) {
      super();
      pageTabHolder = new WeakReference<>(act);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      BrowserActivity act = pageTabHolder.get();
      if (act == null) {
        return;
      }
      Bundle args = msg.getData();
      switch (msg.what) {
        case MSG_BOOKMARK_MANAGER:
          if (args == null) {
            return;
          }
          String url = args.getString("url");
          String title = args.getString("title");
          AppDatabase ddb = AppDatabase.getInstance(act.context);
          // Each page title change adds a history row with its URL and title.
          ddb.addHistory(url, title);
          break;
        case MSG_DELETE_ALL_BOOKMARK:
          AppDatabase dp = AppDatabase.getInstance(MovieBoxApplication.getInstance());
          dp.deleteAllBookmarks();
          break;
        case MSG_LAYOUT_FAB:
          // Keeps the floating button inside the visible page area.
          FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) act.addButton.getLayoutParams();
          // Runs only after the pager is measured (over 20 px). For example, pager 1500, tab 120
          // and button 150 give a limit of 1470, so a top margin of 1600 is pulled up to 1460.
          if (act.pager.getHeight() > 20 && flp.topMargin > act.pager.getHeight() + act.getResources().getDimensionPixelSize(R.dimen.tab_height) - act.addButton.getHeight()) {
            flp.gravity = Gravity.TOP | Gravity.START;
            flp.topMargin = act.pager.getHeight() + act.getResources().getDimensionPixelSize(R.dimen.tab_height) - act.addButton.getHeight() - 10;
            act.addButton.setLayoutParams(flp);
          }
          break;
        case MSG_FCM_TOKEN:
          new ApiClient(act.context, act).sendPushToken(String.valueOf(msg.obj));
          break;
        case MSG_DOWNLOAD:
          act.startDownload(msg.arg1);
          break;
        case MSG_SELECT_TAB:
          act.selectTab(act.currentTabId);
          break;
        case MSG_UPDATE_LAYOUT:
          act.adjustBottomMargins();
          break;
        case MSG_REGISTER_DEVICE:
          act.registerDevice();
          break;
      }
    }
  }
  
  private static class BannerViewHolder {
    ImageView bannerImage;
  }
  
  /**
   * Background step of loadAppSettings: reads the stored push token from the database and
   * registers it with the server. The activity is held weakly and is also the callback target.
   */
  private static class PushRegisterTask extends AsyncTask<Void, Void, String> {
    WeakReference<BrowserActivity> activityRef;
    PushRegisterTask(BrowserActivity act) {
      activityRef = new WeakReference<>(act);
    }

    @Override
    protected String doInBackground(Void[] p1) {
      AppDatabase adi = AppDatabase.getInstance(MovieBoxApplication.getInstance());
      return adi.getPushToken();
    }

    @Override
    protected void onPostExecute(String result) {
      // No stored token, or a collected activity, means no request.
      if (TextUtils.isEmpty(result)) {
        return;
      }
      BrowserActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      final String token = result;  
      final int ver = MovieBoxApplication.getInstance().getVersionCode();
      new ApiClient(MovieBoxApplication.getInstance(), activity)
          .registerPushToken(token, String.valueOf(ver));

      super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }
  }
  
  /**
   * Tutorial pages: one image per bannerImages entry, each inflated fresh and removed when the
   * pager discards it.
   */
  private class BannerPagerAdapter extends PagerAdapter {
    Context context;
    LayoutInflater inflater;
    BannerPagerAdapter(Context context) {
      this.context = context;
      this.inflater = (LayoutInflater) BrowserActivity.this.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return bannerImages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      View itemView = inflater.inflate(R.layout.viewpager_list_tutorial, container, false);
      BannerViewHolder viewHolder = new BannerViewHolder();
      viewHolder.bannerImage = itemView.findViewById(R.id.image);
      itemView.setTag(viewHolder);
      viewHolder.bannerImage.setImageResource(bannerImages[position]);
      container.addView(itemView, 0);
      return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
      container.removeView((View)view);
    }
  }
  
  /**
   * Message ids for MainHandler; each must stay distinct.
   */
  private static final int MSG_FCM_TOKEN = 1;
  private static final int MSG_LAYOUT_FAB = 2;
  private static final int MSG_UPDATE_LAYOUT = 3;
  private static final int MSG_REGISTER_DEVICE = 4;
  private static final int MSG_SELECT_TAB = 5;
  private static final int MSG_BOOKMARK_MANAGER = 6;
  private static final int MSG_DOWNLOAD = 7;
  private static final int MSG_DELETE_ALL_BOOKMARK = 8;
  /**
   * Four tutorial images. moveTutorialStep's page count and updateTutorialIcons' cases 0 to 3
   * assume this length.
   */
  private final int[] bannerImages = new int[] {
    R.drawable.capture001, R.drawable.capture002, 
      R.drawable.capture003, R.drawable.capture004
  };
  private final MainHandler mainHandler = new MainHandler(this);
  /**
   * Open tabs in strip and pager order.
   */
  private final ArrayList<WebPageInfo> tabs = new ArrayList<>();
  private int tabIdCounter = 0;
  /**
   * Id of the active tab; 0 matches no tab until the first addTab.
   */
  private int currentTabId = 0;
  /**
   * Header width in pixels, set in init before the first tab is added.
   */
  private int tabWidth = 0;
  /**
   * Set by onFabTouch during a drag and read by onFabClick to suppress the click.
   */
  private boolean dragging = false;
}
