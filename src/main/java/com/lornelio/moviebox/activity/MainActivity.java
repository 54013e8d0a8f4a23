/*
 * Hosts the main screen: a five-page ViewPager2 switched by a bottom navigation bar, with one
 * badge per tab, and routes in-app broadcasts into that screen. onCreate inflates the binding and
 * calls initialize, which binds the download service, registers the action receiver, builds the
 * pager and navigation, and runs application setup. Selecting a page updates currentTab, asks the
 * ad manager to preload that page's ads and makes the page's fragment the target of key events.
 * onStart launches a background YoutubeDL update, and onDestroy unbinds the service, stops
 * playback and cancels that update.
 */
package com.lornelio.moviebox.activity;

import app.ads.AdManager;
import app.ads.AdmobAdsManager;
import app.api.ApiUrls;
import app.binding.MainActivityBinding;
import app.browser.BaseFragment;
import app.listener.ActionListener;
import app.callback.ApiCallback;
import app.callback.ConfirmCallback;
import app.listener.SelectionListener;
import app.content.browse.ContentPagerAdapter;
import app.database.PlaylistStore;
import app.dialog.ActionDialog;
import app.dialog.SelectionDialog;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.FileIntents;
import app.media.PrefsHelper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.browser.NotificationWebviewActivity;
import com.lornelio.moviebox.activity.setting.AdvertisingWebviewActivity;
import com.lornelio.moviebox.activity.setting.SettingWebViewActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.exoplayer.PlaybackService;
import com.google.android.material.badge.BadgeDrawable;
import com.yausername.youtubedl_android.YoutubeDL;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class MainActivity extends BaseActivity implements ApiCallback, ActionListener {
    /**
     * Has no initializer, so it holds Java's default 0, which matches the 0 to 4 page indexes used
     * by the other constants.
     */
    public static int TAB_ZERO;
    public static int TAB_ONE = 1;
    public static int TAB_TWO = 2;
    public static int TAB_THREE = 3;
    public static int TAB_FOUR = 4;
    /**
     * Static, so a single instance is created by getIconTypeface and shared by every instance of
     * this activity.
     */
    private static Typeface iconTypeface = null;

    /**
     * Static so the static LoadDownloadsTask can reach it. It is set in onServiceConnected and
     * cleared in onServiceDisconnected, and it stays null until the bind completes, so every user
     * must check it first.
     */
    public static ClaDownloadTaskManager downloadService;

    public MainActivityBinding binding;
    public RelativeLayout rootLayout;
    // The panel BaseActivity.dismissPlayerPanel hides; none is shown over the tabs, so it stays null.
    public PlayerPanel playerPanel;

    public interface PlayerPanel {
        void hidePanel();
    }

    /**
     * Index of the visible page, 0 to 4. Both navigation selection and the page callback write it,
     * and handlePushMessage reads it to decide whether the bonus tab needs a refresh.
     */
    private int currentTab = 0;
    /**
     * Fragment of the selected page, which receives every key press in onKeyDown. It is assigned
     * only in onPageSelected, and the first assignment comes from selectFirstPage after the pager
     * has laid out.
     */
    public BaseFragment keyHandler;

    /**
     * Lets only one selection dialog exist at a time. showNotificationDialog skips new requests
     * while it is showing, and dismissDialog clears it.
     */
    private SelectionDialog confirmDialog;
    /**
     * Follows the same single-instance rule for the informational push dialogs created by
     * showPushDialog.
     */
    protected ActionDialog infoDialog;

    /**
     * Created hidden in initTabBadges, one per navigation item. In this file only tabBadge4 is
     * changed afterwards, by updateBonusBadge.
     */
    public BadgeDrawable tabBadge4;
    public BadgeDrawable tabBadge3;
    public BadgeDrawable tabBadge2;
    public BadgeDrawable tabBadge1;
    public BadgeDrawable tabBadge0;

    private ContentPagerAdapter pagerAdapter;

    /**
     * Makes unbindDownloadService call unbindService only after a bind, because unbinding a
     * connection that was never registered throws IllegalArgumentException.
     */
    private boolean serviceBound = false;

    /**
     * Created on the thread that builds the activity, the main thread, so the delayed
     * enableBonusAd posted in onSuccess runs there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Holds the YoutubeDL update subscription so onDestroy can cancel it if the update has not
     * finished.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Loads the downloading groups from the playlist store off the main thread and hands them to
     * the bound service. The callbacks run in order: onPreExecute resets the service's tasks on
     * the main thread, doInBackground loads and sets the groups, and onPostExecute broadcasts the
     * set-badge action so listeners can refresh their counts.
     */
    private static class LoadDownloadsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // The service can disconnect between onPreExecute and this point, so the reference is
            // checked again.
            if(downloadService != null) {
                ArrayList<DownloadingGroupEntity> dgEntities =
                        PlaylistStore.getInstance(MovieBoxApplication.getInstance()).getDownloadingGroups();

                downloadService.setDownloadingGroups(dgEntities);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // setPackage limits delivery to receivers inside this app.
            MovieBoxApplication.getInstance().sendBroadcast(
                    new Intent("com.lornelio.moviebox.media.download.setbadge").setPackage("com.lornelio.moviebox"));

            super.onPostExecute(unused);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the load, so the old task list is cleared before the
            // new groups are set.
            if (downloadService != null)
                downloadService.resetTasks();

            super.onPreExecute();
        }
    }

    private final ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the binder that ClaDownloadTaskManager returns within this
            // process. Every new connection starts a fresh LoadDownloadsTask, so the groups are
            // reloaded after each reconnect.
            downloadService = ((ClaDownloadTaskManager.DownloadBinder) service).getService();
            AppUtils.executeTask(new LoadDownloadsTask(), new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here until the next connection, LoadDownloadsTask and its callbacks skip their
            // work because the reference is null.
            downloadService = null;
        }
    };

    ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // Keeps currentTab in step when the page changes through selectTab or the first-page
            // call, not only through the navigation bar.
            currentTab = position;

            // Once ad removal is purchased, no ads are preloaded at all. If consentManager is null
            // nothing is preloaded either, but keyHandler below is still updated in both cases.
            if (!MovieBoxApplication.getInstance().isAdOffPurchased()) {
                AdmobAdsManager mgr = MovieBoxApplication.getInstance().consentManager;

                if (mgr != null) {
                    // Preloading per page: pages 0 and 3 load both the MREC and the tab banner,
                    // page 1 only the MREC, and pages 2 and 4 only the tab banner.
                    if (position == 0) {
                        mgr.forceLoadMrec();
                        mgr.forceLoadTabBanner();
                    } else if (position == 1) {
                        mgr.forceLoadMrec();
                    } else if (position == 2) {
                        mgr.forceLoadTabBanner();
                    } else if (position == 3) {
                        // Page 3 also asks for an interstitial, but only when the application's
                        // update manager exists.
                        AdManager updateManager = app.updateManager;

                        if (updateManager != null)
                            updateManager.loadInterstitial();

                        mgr.forceLoadMrec();
                        mgr.forceLoadTabBanner();
                    } else if (position == 4) {
                        mgr.forceLoadTabBanner();
                    }
                }
            }

            // Every later key press goes to this page's fragment.
            keyHandler = pagerAdapter.getTab(position);
        }
    };

    /**
     * Registered by registerActionReceiver with exactly the actions handled here. Any other action
     * falls through the switch and is ignored.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null string would throw NullPointerException, so intents without an
            // action are dropped first.
            if (intent == null || intent.getAction() == null)
                return;

            String action = intent.getAction();
            switch (action) {
                case "com.lornelio.moviebox.app.exit":
                    confirmExit();
                    break;
                case "com.lornelio.moviebox.device.regist.success":
                case "com.lornelio.moviebox.extension.of.term.status":
                    // Errors while rebuilding the badge are swallowed so a failing config read
                    // cannot crash the receiver.
                    try {
                        updateBonusBadge();
                    } catch (Exception ignored) {
                    }
                    break;
                case "com.lornelio.moviebox.base.push.show":
                    try {
                        // Missing extras arrive as null. A null push_type makes the switch in
                        // handlePushMessage throw, and that method's own catch swallows it, so
                        // nothing is shown.
                        String push_type = intent.getStringExtra("push_type");
                        String push_message = intent.getStringExtra("push_message");
                        String push_url = intent.getStringExtra("push_url");
                        handlePushMessage(push_type, push_message, push_url);
                    } catch (Exception ignored) {
                    }
                    break;
                case "com.lornelio.moviebox.show.ad.webview":
                    Intent up = new Intent(MainActivity.this.context, AdvertisingWebviewActivity.class);
                    startActivity(up);
                    break;
                case "com.lornelio.moviebox.show.full.screen.ad":
                    // The flag defaults to false when the sender leaves the extra out.
                    boolean forceShow = intent.getBooleanExtra("FullScreenAdForceShow", false);

                    if (MovieBoxApplication.getInstance().updateManager != null)
                        MovieBoxApplication.getInstance().updateManager.showAdIfDue(forceShow);
                    
                    break;
                case "com.lornelio.moviebox.request.storage.permission":
                    requestStoragePermission();
                    break;
                case "com.lornelio.moviebox.request.notification.permission":
                    requestNotificationPermission();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initialize, because the pager, navigation and badge setup all read views
        // from binding.
        binding = MainActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the connection first, so the static downloadService is no longer fed by this
        // activity.
        unbindDownloadService();

        Intent intent = new Intent();
        intent.setClass(this, PlaybackService.class);
        stopService(intent);

        // unregisterReceiver throws if the receiver is not registered. The catch keeps onDestroy
        // from failing, but disposal placed after a throwing call would be skipped, so disposal
        // comes first.
        try {
            disposables.dispose();
            unregisterReceiver(this.actionReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current fragment sees every key first, and the back key is then consumed by
        // returning true. Because of that, the activity is never closed by back on its own;
        // leaving is up to the fragment, and other keys fall through to the default handling.
        keyHandler.onKeyBack(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only storage requests are handled. Results for REQUEST_NOTIFICATION_PERMISSION reach
        // this method and are ignored.
        if (requestCode == ApiUrls.REQUEST_STORAGE_PERMISSION) {
            for (int i = 0, n = permissions.length; i < n; ++i) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // Permissions are checked one by one, so a request for two storage permissions can
                // open a dialog or send a broadcast for each of them.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    boolean showRequest = shouldShowRequestPermissionRationale(permission);
                    boolean isStorage = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) ||
                            Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);

                    // After a denial, a false rationale means the system will no longer show the
                    // prompt, so the dialog's confirm button opens this app's details page in
                    // system settings instead.
                    if (!showRequest) {
                        String message = "";

                        // Only storage permissions get a message, so other denied permissions in
                        // the same result produce no dialog.
                        if (isStorage)
                            message = getString(2131952327);

                        if (!TextUtils.isEmpty(message)) {
                            showDialogWithButtons(getString(2131951874),
                                    message, getString(2131951956), getString(2131951881),
                                    new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            MainActivity.this.startActivity(intent);
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    } else {
                        // While a rationale may still be shown, confirming asks again through
                        // requestStoragePermission.
                        if (isStorage) {
                            showDialogWithButtons(getString(2131951963),
                                    getString(2131952326), getString(2131951964),
                                    getString(2131951965), new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // A non-null list from FileIntents means permissions
                                            // are still missing. Without it, the request is not
                                            // repeated.
                                            if (FileIntents.getMissingStoragePermissions(MainActivity.this.context) != null)
                                                requestStoragePermission();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                        }
                    }
                } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // Sent once for each granted entry, so listeners may receive it several times
                    // for one request.
                    sendBroadcast(
                            new Intent("com.lornelio.moviebox.storage.permission.granted").setPackage("com.lornelio.moviebox"));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // If the base onResume throws, every activity in the task is finished rather than letting
        // the crash surface.
        try {
            super.onResume();
        } catch (Exception ex) {
            finishAffinity();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including returns from the background, so the update can be
        // attempted many times in one session.
        checkYoutubeDlUpdate();
    }

    private void bindDownloadService() {
        Intent intent = new Intent(this, ClaDownloadTaskManager.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The connection
        // callbacks then set downloadService.
        bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
        // The flag is recorded so unbindDownloadService knows a bind was made.
        serviceBound = true;
    }

    private void unbindDownloadService() {
        if (serviceBound) {
            unbindService(downloadConnection);
            serviceBound = false;
        }
    }

    private void initialize() {
        // Set first because permission requests and preference reads in this activity cast or use
        // context.
        context = this;

        bindDownloadService();

        // app must be assigned before setMainActivity and the init calls below. setupHook in this
        // file does nothing.
        app = MovieBoxApplication.getInstance();
        setupHook();

        registerActionReceiver();

        // Order matters here. initBottomNav registers the callback on pager2, which already needs
        // the adapter, and initTabBadges needs the navigation view.
        initPager();
        initBottomNav();
        initTabBadges();

        app.setMainActivity(this);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        app.initAgentSettings();
        app.initJavaScriptMap();
        app.initContentTypes();
        app.initExtractorMap();
        app.initPatternMap();

        // The receiver was registered above, so this broadcast reaches it. The delivery is
        // asynchronous, so requestNotificationPermission runs later on the main thread, after
        // initialize returns.
        sendBroadcast(
                new Intent("com.lornelio.moviebox.request.notification.permission").setPackage("com.lornelio.moviebox"));
    }

    /**
     * Returns true while the configured app_url has not been marked as opened in the app
     * preference file. The preference key is the text after the last '?', so a value like p?abc
     * uses the key abc.
     */
    private boolean hasUnopenedAppUrl() {
        if (MovieBoxApplication.getInstance().isAppBonusDisabled()) return false;

        MovieBoxApplication mb = MovieBoxApplication.getInstance();
        String key = "";
        String mainUrl = mb.getConfigString("app_url", "");
        if (!TextUtils.isEmpty(mainUrl)) {
            // Requires at least one character after the last '?' before any key is taken from it.
            if (mainUrl.contains("?") && mainUrl.lastIndexOf("?") < mainUrl.length() - 1)
                key = mainUrl.substring(mainUrl.lastIndexOf("?") + 1);

            // Missing preferences read as false, so a URL that has never been opened counts as
            // unopened.
            boolean opened = PrefsHelper.getBooleanPref(context, "MovieBox", key, false);
            return !opened;
        }
        return false;
    }

    private void initPager() {
        pagerAdapter = new ContentPagerAdapter(getSupportFragmentManager(), getLifecycle());

        // Swiping is disabled, so pages change only through the navigation bar or selectTab.
        binding.pager2.setUserInputEnabled(false);
        // The limit applies on each side of the current page, so 4 keeps all five pages alive once
        // they are created.
        binding.pager2.setOffscreenPageLimit(4);
        binding.pager2.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    private void initBottomNav() {
        // Tab taps go to onBottomItemSelected, and the page-change callback registered next keeps
        // currentTab and keyHandler in step.
        binding.bottomNav.setOnItemSelectedListener(this::onBottomItemSelected);

        binding.pager2.registerOnPageChangeCallback(pageChangeCallback);
        // Posted so it runs after the pager's first layout. It calls the callback directly so page
        // 0 gets its ads and keyHandler.
        binding.pager2.post(this::selectFirstPage);
    }

    private boolean onBottomItemSelected(MenuItem item) {
        // This local shadows the field and is copied into it below.
        int currentTab = 0;
        int id = item.getItemId();

        if (id == R.id.navigation_history) {
            currentTab = 0;
        } else if (id == R.id.navigation_media) {
            currentTab = 1;
        } else if (id == R.id.navigation_bookmark) {
            currentTab = 2;
        } else if (id == R.id.navigation_browser) {
            currentTab = 3;
        } else if (id == R.id.navigation_bonus_point) {
            currentTab = 4;
        } else {
            currentTab = -1;
        }

        {
            this.currentTab = currentTab;
            // Switches pages without animation. The page callback then fires for the new page, and
            // returning true lets the navigation bar highlight the item.
            binding.pager2.setCurrentItem(this.currentTab, false);
            return true;
        }
    }

    private void selectFirstPage() {
        pageChangeCallback.onPageSelected(0);
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.app.exit");
        filter.addAction("com.lornelio.moviebox.device.regist.success");
        filter.addAction("com.lornelio.moviebox.extension.of.term.status");
        filter.addAction("com.lornelio.moviebox.base.push.show");
        filter.addAction("com.lornelio.moviebox.show.ad.webview");
        filter.addAction("com.lornelio.moviebox.show.full.screen.ad");
        filter.addAction("com.lornelio.moviebox.request.storage.permission");
        filter.addAction("com.lornelio.moviebox.request.notification.permission");

        // From Android 13, a receiver that is not exported takes only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // On older versions, senders must hold the permission that AppUtils returns.
            registerReceiver(actionReceiver, filter, AppUtils.receiverPermission(this), null);
        }
    }

    private void initTabBadges() {
        // Badges start hidden, and updateBonusBadge later shows tabBadge4 with a count.
        tabBadge0 = binding.bottomNav.getOrCreateBadge(R.id.navigation_history);
        tabBadge0.setVisible(false);

        tabBadge1 = binding.bottomNav.getOrCreateBadge(R.id.navigation_media);
        tabBadge1.setVisible(false);

        tabBadge2 = binding.bottomNav.getOrCreateBadge(R.id.navigation_bookmark);
        tabBadge2.setVisible(false);

        tabBadge3 = binding.bottomNav.getOrCreateBadge(R.id.navigation_browser);
        tabBadge3.setVisible(false);

        tabBadge4 = binding.bottomNav.getOrCreateBadge(R.id.navigation_bonus_point);
        tabBadge4.setVisible(false);
    }

    /**
     * The font is created from the assets of the first caller's context and then reused.
     */
    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "mb_icon.ttf");
        }

        return iconTypeface;
    }

    public void requestStoragePermission() {
        // FileIntents returns null when nothing is missing, and then no request is made.
        ArrayList<String> missingPermissions = FileIntents.getMissingStoragePermissions(context);

        // The cast relies on initialize having set context to this activity, and failures of the
        // request are swallowed.
        if (missingPermissions != null) {
            try {
                ((MainActivity) context).requestPermissions(
                        missingPermissions.toArray(new String[0]), ApiUrls.REQUEST_STORAGE_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Works like requestStoragePermission, but results come back with
     * REQUEST_NOTIFICATION_PERMISSION, which onRequestPermissionsResult does not act on.
     */
    public void requestNotificationPermission() {
        ArrayList<String> missingPermissions = FileIntents.getMissingNotificationPermissions(context);

        if (missingPermissions != null) {
            try {
                ((MainActivity) context).requestPermissions(
                        missingPermissions.toArray(new String[0]), ApiUrls.REQUEST_NOTIFICATION_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Uses the animated setCurrentItem, and onPageSelected then loads ads and sets keyHandler for
     * the new page.
     */
    public void selectTab(int position) {
        currentTab = position;
        binding.pager2.setCurrentItem(position);
    }

    /**
     * The app exits only when the user confirms; cancelling just closes the dialog.
     */
    public void confirmExit() {
        showDialogWithButtons(getString(2131951886), getString(2131952181),
                getString(2131951956), getString(2131951881), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        MainActivity.this.exitApp();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Failures while stopping playback or broadcasting are swallowed, so the managers are still
     * released and the task is still finished.
     */
    public void exitApp() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, PlaybackService.class);
            stopService(intent);

            sendBroadcast(new Intent("com.lornelio.moviebox.player.finished").setPackage(getPackageName()));
        } catch (Exception ignored) {
        }

        // Managers are released before finishAffinity closes all activities in the task.
        app.releaseManagers();

        finishAffinity();
    }

    /**
     * key is the push type. For "500" this activity is passed to the dialog as its ActionListener,
     * and for other types the dialog is built without one.
     */
    protected void showPushDialog(String type, String message, String key) {
        try {
            if (infoDialog == null || !infoDialog.isShowing()) {
                // The dialog is attached to the parent activity when one hosts this activity, and
                // otherwise to this activity.
                if(key.equals("500"))
                    infoDialog = new ActionDialog(
                            getParent() == null ? this : getParent(), 2132017882,
                            type, message, this);
                else {
                    infoDialog = new ActionDialog(
                            getParent() == null ? this : getParent(), 2132017882,
                            type, message);
                }

                // Cannot be cancelled, so it closes only through its own controls.
                infoDialog.setCancelable(false);
                infoDialog.show();

                // The window exists only after show, so the width and gravity are applied
                // afterwards.
                Window dialogWindow = infoDialog.getWindow();
                if (dialogWindow != null) {
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = AppUtils.getDialogWidth(this);
                    dialogWindow.setAttributes(lp);
                    dialogWindow.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows on the bonus tab how many actions are available. If no license is bought, each enabled
     * twit bonus, review bonus (only when auto-refresh and rate limiting are both off), twit
     * recommendation and unopened app URL counts as 1, and each entry of webpage_access_string is
     * added. Example: not licensed, twit bonus 1, review bonus 1 but auto-refresh on, twit
     * recommendation 0, unopened URL, two entries: 1+0+0+1+2 = 4.
     */
    public void updateBonusBadge() {
        JSONArray emptyArray = new JSONArray();
        JSONArray also_contract = app.getConfigJsonArray("webpage_access_string", emptyArray);
        int summ = 0;
        // With a license and no entries, the badge is hidden at once. With a license and three
        // entries, the count is 3.
        if (app.isLicensePurchased()) {
            if (also_contract == null || also_contract.length() <= 0) {
                tabBadge4.setVisible(false);
                return;
            }
        }

        if (!app.isLicensePurchased()) {
            int twit_bonus = MovieBoxApplication.getInstance().getConfigInt("twit_bonus_on_off", 0);
            int review_bonus = MovieBoxApplication.getInstance().getConfigInt("review_bonus_on_off", 0);
            int twit_rcd = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_on", 0);
            boolean has_app_url = hasUnopenedAppUrl();
            // Each boolean term adds 1, so this part ranges from 0 to 4.
            summ = (twit_bonus == 1 ? 1 : 0) +
                    ((review_bonus == 1 && !MovieBoxApplication.getInstance().isAutoRefresh() &&
                            !MovieBoxApplication.getInstance().rateLimited) ? 1 : 0) +
                    (twit_rcd == 1 ? 1 : 0) +
                    (has_app_url ? 1 : 0);
        }

        // The config default is an empty array, so a missing key adds nothing.
        if (also_contract != null && also_contract.length() > 0)
            summ += also_contract.length();

        // A count of zero hides the badge instead of showing 0.
        if (summ > 0) {
            tabBadge4.setVisible(true);
            tabBadge4.setNumber(summ);
        } else
            tabBadge4.setVisible(false);
    }

    /**
     * Maps the push type to an action: "1", "500" and "600" open selection dialogs with their own
     * handlers, "100" shows an info dialog, "200" also marks the license as bought, and "400"
     * opens a URL. Any other type is ignored.
     */
    private void handlePushMessage(String push_type, String push_message, String push_url) {
        try {
            switch (push_type) {
                case "1":
                    showNotificationDialog(0, push_message,
                            (type, result) -> onQaDialogAction(type, result));
                    break;
                case "100":
                    showPushDialog(getResources().getString(2131951955),
                            push_message, push_type);
                    break;
                case "200":
                    showPushDialog(getResources().getString(2131951955),
                            push_message, push_type);
                    // Marks the license as bought locally right after the info dialog is shown.
                    app.setLicensePurchased(true);

                    // Only when the bonus tab is visible is it told to refresh its points.
                    if (currentTab == 4) {
                        sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh").setPackage("com.lornelio.moviebox"));
                    }
                    break;
                case "400":
                    // An empty URL does nothing. Without a client id, the URL is stored through
                    // setUserAgent instead of being opened.
                    if (!TextUtils.isEmpty(push_url)) {
                        if (!TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
                            MovieBoxApplication.getInstance().setWebViewEnabled(true);

                            // URLs ending with target=_external go to an outside app, and all
                            // others open in the notification web view.
                            if (push_url.endsWith("target=_external")) {
                                AppUtils.openExternalUrl(MainActivity.this, push_url);
                            } else {
                                Intent intent = new Intent(MainActivity.this, NotificationWebviewActivity.class);
                                intent.putExtra("WebViewUrl", push_url);
                                startActivity(intent);
                            }
                        } else {
                            // In this branch the push URL is passed to setUserAgent, and no page
                            // is opened.
                            MovieBoxApplication.getInstance().setUserAgent(push_url);
                        }
                    }
                    break;
                case "500":
                    showNotificationDialog(1, push_message, (type, result) -> onPointDialogAction(type, result));
                    break;
                case "600":
                    showNotificationDialog(2, push_message, (type, result) -> onNoopDialogAction(type, result));
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses the single confirmDialog slot, so a push that arrives while one is showing is
     * dropped.
     */
    private void showNotificationDialog(int dialogType, String message, SelectionListener selectionListener) {
        try {
            if (confirmDialog == null || !confirmDialog.isShowing()) {
                confirmDialog = new SelectionDialog(
                        getParent() == null ? this : getParent(),
                        2132017882,
                        dialogType,
                        message,
                        selectionListener);

                confirmDialog.setCancelable(false);
                confirmDialog.show();

                // BitmapHelper returns the screen size with the width in the first slot.
                int[] scrSize = BitmapHelper.getScreenSize(this);

                Window dialogWindow = confirmDialog.getWindow();
                if (dialogWindow != null) {
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    // The dialog is 20 pixels narrower than the screen, so a 1080-pixel-wide
                    // screen gives a 1060-pixel dialog.
                    lp.width = scrSize[0] - 20;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only result 0 acts. It asks the settings screen by broadcast to show the Q&A view, and if
     * sending fails it opens the settings web view with type 1.
     */
    private void onQaDialogAction(int type, int result) {
        dismissDialog();
        if (result == 0) {
            try {
                // The catch below only runs if sendBroadcast itself throws.
                sendBroadcast(new Intent("com.lornelio.moviebox.setting.show.qa.view").setPackage("com.lornelio.moviebox"));
            } catch (Exception e) {
                Intent intent = new Intent(this.context,
                        SettingWebViewActivity.class);
                intent.putExtra("WebViewType", 1);
                startActivity(intent);
            }
        }
    }

    /**
     * Result 1 asks the bonus tab to refresh its points, result 0 switches to that tab, and any
     * other result only closes the dialog.
     */
    private void onPointDialogAction(int type, int result) {
        dismissDialog();
        switch (result) {
            case 1:
                sendBroadcast(new Intent("com.lornelio.moviebox.point.refresh").setPackage("com.lornelio.moviebox"));
                break;
            case 0:
                selectTab(4);
                break;
        }
    }

    /**
     * Used for type 600 dialogs, which only close.
     */
    private void onNoopDialogAction(int type, int result) {
        dismissDialog();
    }

    /**
     * Clearing the reference lets showNotificationDialog create the next dialog.
     */
    private void dismissDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Runs after the ad-view window ends and turns consentRequired back on.
     */
    private void enableBonusAd() {
        app.consentRequired = true;
    }

    @Override
    public void onSuccess(String message, String data) {
        // BaseActivity handles the review bonus (type 2) that the settings tab asks for
        super.onSuccess(message, data);
        // data holds fields separated by three tabs, and tuple[0] and tuple[4] are read below.
        // Fewer than five fields throw ArrayIndexOutOfBoundsException, and so does parseInt on a
        // value that is not a number.
        String[] tuple = data.split("\t\t\t");
        String info = "";

        if (message.equals("ADD_BONUS_FREE_TIME")) {
            // The new valid use time is saved for every bonus type, not only for type 3.
            PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(tuple[4]));

            if (Integer.parseInt(tuple[0]) == 3) { // 3 Video Ad Bonus
                // Times are kept in seconds, so they fit the int preference written at 798.
                long current = (System.currentTimeMillis() / 1000);
                long start = PrefsHelper.getIntPref(context, "MovieBox", "video_ad_play_start", 0);
                long period = PrefsHelper.getIntPref(context, "MovieBox", "video_ad_play_period", 86400);
                int maxCount = PrefsHelper.getIntPref(context, "MovieBox", "video_ad_play_count", 5);
                int adViewCount = PrefsHelper.getIntPref(context, "MovieBox", "video_ad_play_local_count", 0);

                // Counts video ad bonuses within a window of period seconds, by default 86400
                // seconds with at most 5 views. Example: start 1000, current 1500, period 86400
                // means this view is inside the window, so the count goes up.
                if (current - start <= period) {
                    PrefsHelper.setIntPref(context, "MovieBox", "video_ad_play_local_count", ++adViewCount);

                    // When the count reaches the limit, consentRequired goes false now and is set
                    // back once the window ends. With the numbers above, that is
                    // (86400-1500+1000+1)*1000 ms, or 85901 seconds.
                    if (adViewCount >= maxCount) {
                        mainHandler.postDelayed(() -> {
                            enableBonusAd();
                        }, (period - (current - start) + 1) * 1000);

                        // This runs right after the post, so the delayed enableBonusAd always runs
                        // after it.
                        app.consentRequired = false;
                    }
                } else {
                    // Outside the window, a new one starts now, and this view counts as the first.
                    PrefsHelper.setIntPref(context, "MovieBox", "video_ad_play_local_count", 1);
                    PrefsHelper.setIntPref(context, "MovieBox", "video_ad_play_start", (int) current);
                }

                // The bonus length defaults to 600 seconds and is formatted into the toast text.
                int freeTime = MovieBoxApplication.getInstance().getConfigInt("video_ad_play_bonus_time", 10 * 60);

                info = String.format(MovieBoxApplication.getInstance().getString(2131952178),
                        AppUtils.formatDuration(freeTime, false));
            }

            // info is filled only for type 3 bonuses, so other types show no toast.
            if (!TextUtils.isEmpty(info))
                AppUtils.showToast(MovieBoxApplication.getInstance(), info, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onError(String message, int status) {
    }

    /**
     * The blocking update runs on an I/O thread, and the result is discarded on the main thread. A
     * failure is only logged under the tag YDL.
     */
    private void checkYoutubeDlUpdate() {
        try {
            // Adding the subscription to disposables lets onDestroy stop it if the activity is
            // destroyed while the update is running.
            Disposable d = Observable.fromCallable(this::updateYoutubeDlBlocking).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(status -> {

            }, e -> Log.d("YDL", "YoutubeDL update failed", e));

            disposables.add(d);
        } catch (Exception ignored) {
        }
    }

    /**
     * The stable channel is requested, and the call blocks until the update finishes.
     */
    private YoutubeDL.UpdateStatus updateYoutubeDlBlocking() throws Exception {
        try {
            YoutubeDL.UpdateStatus status = YoutubeDL.getInstance().updateYoutubeDL(this, YoutubeDL.UpdateChannel._STABLE);

            return status;
        } catch (Exception e) {
            // Checked exceptions are wrapped, and fromCallable delivers them to the error handler
            // in checkYoutubeDlUpdate.
            throw new RuntimeException(e);
        }
    }

    /**
     * This ActionListener callback does nothing here, so confirming a "500" info dialog triggers
     * no action from this activity.
     */
    @Override
    public void onConfirm() {

    }

    /**
     * Failures reported through ActionListener are ignored.
     */
    @Override
    public void onFailure(String view) {

    }

    /**
     * Called from initialize after app is assigned, and it has no body here.
     */
    public void setupHook() {

    }
}
