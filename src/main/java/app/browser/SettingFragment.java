/*
 * Runs the settings tab of the main screen. It builds an ordered list of SettingInfo rows from
 * preferences, remote config, ad settings and purchase state, and hands that list to a
 * SettingAdapter, whose listener calls come back here. A private broadcast receiver and the
 * adapter callbacks trigger partial or full rebuilds. A one-second Handler loop counts down the
 * stored free use time. ServerApi requests sync status and config and claim share or review
 * bonuses, parsing tab-delimited replies. A BillingClient fetches the two in-app prices into
 * preferences. Setup order matters: onViewCreated must create the adapter before the first
 * rebuild, and onResume schedules the server sync.
 */
package app.browser;

import app.api.ServerApi;

import app.callback.ApiCallback;
import app.listener.RenameListener;
import app.callback.ConfirmCallback;
import app.listener.SettingItemListener;

import app.ads.AdInitializer;

import app.media.AppUtils;
import app.media.DateFormatter;
import app.media.FileIntents;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.setting.SettingWebViewActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.SettingInfo;

import app.binding.SettingBinding;

import app.content.browse.SettingAdapter;

import app.dialog.MessageDialog;
import app.dialog.TextInputDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment implements MessageDialog.ChoiceListener,
        SettingItemListener,
        PurchasesUpdatedListener {

    /**
     * Inflated in onCreateView and first read by setupRecyclerView, so it must not be touched
     * before the view exists.
     */
    SettingBinding binding;

    /**
     * Replaced wholesale by each buildSettingItems call. The row fields below are looked up in it
     * with indexOf, and the update methods bail out or skip when the index is negative.
     */
    private ArrayList<SettingInfo> items = new ArrayList<>();
    /**
     * Row of type 21 showing remaining use time; assigned only when a rebuild finds a positive
     * validUseTime, so it can still refer to a row from an earlier list.
     */
    private SettingInfo timeItem;
    private SettingInfo reviewBonusItem;
    private SettingInfo adItem;
    private SettingInfo adSwitchItem;
    /**
     * Bonus type sent to addBonusFreeTime when the tweet.success broadcast arrives: 1 for a plain
     * tweet, 6 for the image tweet. It also chooses which configured duration the success toast
     * reports.
     */
    private int shareType = 1;
    private SettingAdapter adapter = null;
    private TextInputDialog recommendDialog;

    /**
     * Set during a rebuild only when the review bonus row is added. It hides the plain Rate row
     * and decides whether opening the store schedules registerDevice.
     */
    private boolean reviewBonusShown = false;
    /**
     * True while a getSettingInfo request is in flight, so overlapping calls to syncWithServer
     * return early. Each of the three callbacks clears it.
     */
    private boolean syncing = false;
    /**
     * URL taken from the guide record; opened only if the user picks the positive button of the
     * guide dialog.
     */
    private String pendingUrl = "";
    /**
     * Carries the deferred row refreshes and the sync retries and first sync scheduled from
     * onResume.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Registered in setupReceivers and unregistered in onDestroy. Most actions rebuild the whole
     * list and push it to the adapter, each inside its own try so one failure only logs. Actions
     * without a case here are ignored.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                // Device registration finished: the countdown is restarted for free users and
                // stopped for licensed ones before the list is rebuilt.
                case "com.lornelio.moviebox.device.regist.success":
                    try {
                        if (!MovieBoxApplication.getInstance().isLicensePurchased()) {
                            // Removing before posting keeps at most one pending tick; two queued
                            // ticks would take two seconds off per second.
                            timerHandler.removeCallbacks(usageTimerTask);
                            timerHandler.postDelayed(usageTimerTask, 1000);
                        } else {
                            timerHandler.removeCallbacks(usageTimerTask);
                        }
                        buildSettingItems();
                        applyItems();

                    } catch (Exception e) {
                        Log.e("SYNC_WITH_SERVER", "Error: ", e);
                    }
                    break;
                case "com.lornelio.moviebox.extension.of.term.status":
                    try {
                        buildSettingItems();
                        applyItems();
                    } catch (Exception e) {
                        Log.e("USER_AGENT", "Error: ", e);
                    }
                    break;
                case "com.lornelio.moviebox.setting.storage.location":
                    try {
                        buildSettingItems();
                        applyItems();
                    } catch (Exception e) {
                        Log.e("USER_AGENT", "Error: ", e);
                    }
                    break;
                case "com.lornelio.moviebox.setting.user.agent":
                    try {
                        buildSettingItems();
                        applyItems();
                    } catch (Exception e) {
                        Log.e("USER_AGENT", "Error: ", e);
                    }
                    break;
                // Both purchase actions go through the deferred full refresh instead of rebuilding
                // inline.
                case "com.lornelio.moviebox.did.purchase.limit.release":
                case "com.lornelio.moviebox.did.purchase.hide.advertisement":
                    postRefreshAllRows();
                    break;
                case "com.lornelio.moviebox.tweet.success":
                    // Claims the bonus for the share started earlier, using whatever shareType
                    // that share set.
                    claimTwitterBonus();
                    break;
                case "com.lornelio.moviebox.setting.show.qa.view":
                    try {
                        // WebViewType 1 is the value this screen passes for the Q&A page.
                        Intent intent0 = new Intent(SettingFragment.this.context, SettingWebViewActivity.class);
                        intent0.putExtra("WebViewType", 1);
                        startActivity(intent0);
                    } catch (Exception e) {
                        Log.e("SHOW_QA_VIEW", "Error: ", e);
                    }
                    break;
                case "com.lornelio.moviebox.change.simul.downloads":
                    try {
                        buildSettingItems();
                        applyItems();
                    } catch (Exception e) {
                        Log.e("USER_AGENT", "Error: ", e);
                    }
                    break;
                case "com.lornelio.moviebox.point.refresh":
                    // Runs the same sync as onResume; it still returns early if a sync is running
                    // or both purchases are owned.
                    syncWithServer();
                    break;
                case "com.lornelio.moviebox.line.posted":
                    // Claims the LINE share bonus after the main activity reports the post.
                    claimLineShareBonus();
                    break;
            }
        }
    };

    private final Handler timerHandler = new Handler();
    /**
     * Ticks once per second while the license is not purchased. Each tick takes one second off
     * validUseTime in preferences and rewrites only the time row; for example, 90 becomes 89 and
     * the row shows 1 minute 29 seconds. At zero it keeps polling every second without
     * decrementing, so a later server bonus resumes the countdown. Once the license is purchased
     * it stops rescheduling.
     */
    Runnable usageTimerTask = new Runnable() {
        @Override
        public void run() {
            if (MovieBoxApplication.getInstance().isLicensePurchased()) {
                timerHandler.removeCallbacks(usageTimerTask);
                return;
            }
            int validUseTime = PrefsHelper.getIntPref(context, "MovieBox", "validUseTime", 0);
            if (validUseTime <= 0) {
                timerHandler.removeCallbacks(usageTimerTask);
                timerHandler.postDelayed(this, 1000);
                return;
            }
            PrefsHelper.setIntPref( context, "MovieBox", "validUseTime", Math.max(validUseTime - 1, 0));
            // Replaces just the time row; a full rebuild every second would redraw the whole list.
            updateUseTimeRow();
            timerHandler.removeCallbacks(usageTimerTask);
            timerHandler.postDelayed(this, 1000);
        }
    };

    // Handler for the delayed server call after opening the store
    private final Handler delayHandler = new Handler();
    /**
     * Posted 60 seconds after the store is opened from the review bonus row; it sends a bonus
     * request of type 2 for this device.
     */
    private final Runnable registerTask = () -> registerDevice();

    /**
     * Opens a chooser limited to the Twitter app with the tweet text from resources. The main
     * activity starts it, and the bonus is claimed later when the tweet.success broadcast arrives.
     */
    private void shareToTwitter() {

        // Set before launching so claimTwitterBonus later requests type 1 and reports
        // twit_bonus_time.
        shareType = 1;
        try {

            String tweetText = MovieBoxApplication.getInstance().getString(R.string.str_tweet);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.twitter.android");
            shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
            shareIntent.setType("image/*");
            Intent chooser = Intent.createChooser(shareIntent, "Share Image");
            MovieBoxApplication.getInstance().getMainActivity().startTweetActivity(chooser);
        } catch (Exception e){
            Log.e("tweet Intent", "Error: ", e);
        }
    }

    /**
     * Same launch as shareToTwitter, but the text comes from the twit_app_descr config and the
     * share counts as type 6.
     */
    private void shareTwitterWithImage() {
        try {
            // Type 6 makes claimTwitterBonus report twit_app_time (default 259200 seconds) instead
            // of twit_bonus_time.
            shareType = 6;

            String strAppText = MovieBoxApplication.getInstance().getConfigString("twit_app_descr","");

            String twitter_packageName = "com.twitter.android";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setPackage(twitter_packageName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, strAppText);
            shareIntent.setType("image/*");
            Intent chooser = Intent.createChooser(shareIntent, "Share Image");
            MovieBoxApplication.getInstance().getMainActivity().startTweetActivity(chooser);

        } catch (Exception e){
            Log.e("tweetWithImage", "Error: ", e);
        }
    }

    /**
     * Built in setupBilling; queryProductPrices must only run after connectBilling reports OK.
     */
    private BillingClient billingClient = null;

    /**
     * Asks Play Billing for the two one-time products in one request. The answer arrives
     * asynchronously in onProductDetailsLoaded, and failures while building the request are only
     * logged.
     */
    private void queryProductPrices() {
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("moviebox_license_key")
                    .setProductType(BillingClient.ProductType.INAPP).build());
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("moviebox_ad_off")
                    .setProductType(BillingClient.ProductType.INAPP).build());
            QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList).build();
            // The lambda hands both the result code and the product list on, so the response code
            // is checked before the list is read.
            billingClient.queryProductDetailsAsync(queryParams, (billingResult, queryResult) -> onProductDetailsLoaded(billingResult, queryResult));
        } catch (Exception e) {
            Log.e("updateInappItemPrice", "Error: ", e);
        }
    }

    private void notifyRowChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Creates the client with pending purchases enabled for one-time products and this fragment as
     * the purchase listener. Prices are queried only after the connection setup reports OK.
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(MovieBoxApplication.getInstance())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(this)
                .build();

        if (!billingClient.isReady()) {
            connectBilling(() -> queryProductPrices());
        }
    }

    /**
     * Runs at the start of every rebuild so the main activity's bonus badge follows the same
     * config and purchase state as the rows.
     */
    private void clearMainState() {
        MovieBoxApplication.getInstance().getMainActivity().updateBonusBadge();
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds and picks the coarsest format that
     * is non-zero. For example, 3725 gives 1 h 2 min 5 s with the hour format, 125 gives 2 min 5 s
     * with the minute format, and 45 uses the seconds format. Zero returns "0" followed by the
     * seconds unit string.
     */
    private String formatUseTime(int validUseTime) {
        String noAdLimit = "0" + MovieBoxApplication.getInstance().getString(R.string.str_common_second);
        if (validUseTime == 0) {
            return noAdLimit;
        }

        int hour = validUseTime / 3600;
        // Divide first, then take the remainder: 3725 / 60 = 62, and 62 % 60 = 2 minutes.
        int minute = validUseTime / 60 % 60;
        int second = validUseTime % 60;
        if (hour > 0) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string.str_use_time_format_with_hour), hour, minute, second);
        }
        if (minute > 0) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string.str_use_time_format_with_minute), minute, second);
        }
        return String.format(MovieBoxApplication.getInstance().getString(R.string.str_use_time_format_with_second), second);
    }

    /**
     * Opens this app's store page through a market URI. If no app handles it, the exception is
     * logged and nothing else happens.
     */
    private void openPlayStore() {
        try {
            Intent goToMarket = new Intent();
            goToMarket.setAction(Intent.ACTION_VIEW);
            String url = "market://details?id=com.lornelio.moviebox";
            goToMarket.setData(Uri.parse(url));

            startActivity(goToMarket);
        } catch (Exception e) {
            Log.e("gotoGooglePlayStore",  "Error: ", e);
        }
    }

    /**
     * Called once from onViewCreated. The receiver and countdown start first, the RecyclerView and
     * adapter are created before buildSettingItems (which calls adapter.setItems), and billing
     * setup comes last.
     */
    private void setupReceivers() {
        initToolbar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lornelio.moviebox.device.regist.success");
        intentFilter.addAction("com.lornelio.moviebox.video.reward.changed");
        intentFilter.addAction("com.lornelio.moviebox.extension.of.term.status");
        intentFilter.addAction("com.lornelio.moviebox.setting.storage.location");
        intentFilter.addAction("com.lornelio.moviebox.setting.user.agent");
        intentFilter.addAction("com.lornelio.moviebox.did.purchase.limit.release");
        intentFilter.addAction("com.lornelio.moviebox.did.purchase.hide.advertisement");
        intentFilter.addAction("com.lornelio.moviebox.change.simul.downloads");
        intentFilter.addAction("com.lornelio.moviebox.setting.show.qa.view");
        intentFilter.addAction("com.lornelio.moviebox.point.refresh");
        intentFilter.addAction("com.lornelio.moviebox.tweet.success");
        intentFilter.addAction("com.lornelio.moviebox.tweet.failed");
        intentFilter.addAction("com.lornelio.moviebox.line.posted");

        // The flag argument exists from API 33 on (androidx core 1.6 has no registerReceiver helper).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getBaseActivity().registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33, delivery is restricted by the permission string from
            // AppUtils.receiverPermission instead of an export flag.
            getBaseActivity().registerReceiver(actionReceiver, intentFilter, AppUtils.receiverPermission(getBaseActivity()), null);
        }

        // Licensed users get no countdown; the registration broadcast can start or stop it later.
        if (!MovieBoxApplication.getInstance().isLicensePurchased()) {
            timerHandler.removeCallbacks(usageTimerTask);
            timerHandler.postDelayed(usageTimerTask, 1000);
        }

        setupRecyclerView();
        buildSettingItems();
        applyItems();
        setupBilling();
    }

    /**
     * Creates the adapter and wires it to this fragment. It must run before any rebuild, because
     * every rebuild writes into the adapter.
     */
    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SettingAdapter(context);
        binding.recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * The app bonus row is offered unless it is disabled or app_url is empty. The query string
     * after the last '?' in app_url is used as a boolean preference key, and the row shows until
     * that preference is true. For example, "…?abc" checks the key "abc".
     */
    private boolean shouldShowAppBonus() {
        if (MovieBoxApplication.getInstance().isAppBonusDisabled()) {
            return false;
        }

        String appUrl = MovieBoxApplication.getInstance().getConfigString("app_url", "");
        if (TextUtils.isEmpty(appUrl)) {
            return false;
        }

        String param = "";
        // The second test skips a URL ending in '?', where there is nothing after the mark to
        // take.
        if (appUrl.contains("?") && appUrl.lastIndexOf("?") < appUrl.length() - 1) {
            param = appUrl.substring(appUrl.lastIndexOf("?") + 1);
        }
        return !PrefsHelper.getBooleanPref(context, "MovieBox", param, false);
    }

    /**
     * Rebuilds the list but redraws one row when there are several. With one row or none, a full
     * refresh is used instead.
     */
    private void refreshItemAt(int index) {
        buildSettingItems();
        if (items.size() <= 1) {
            adapter.notifyDataSetChanged();
            return;
        }
        notifyRowChanged(index);
    }

    /**
     * Rebuilds and redraws every row; both branches end in notifyDataSetChanged.
     */
    private void refreshAllRows() {
        buildSettingItems();
        if (items.size() <= 1) {
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only an OK response is used. Each product with a one-time offer has its formatted price
     * saved under the preference key that buildSettingItems reads, and products without such an
     * offer are skipped. The list is then rebuilt on the UI thread so the purchase rows show the
     * new prices.
     */
    private void onProductDetailsLoaded(BillingResult billingResult, QueryProductDetailsResult queryResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<ProductDetails> productDetailsList = queryResult.getProductDetailsList();
            if (!productDetailsList.isEmpty()) {
                for (int i = 0; i < productDetailsList.size(); i++) {
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetailsList.get(i).getOneTimePurchaseOfferDetails();
                    if (oneTimePurchaseOfferDetails == null) continue;

                    String formattedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                    if (TextUtils.equals(productDetailsList.get(i).getProductId(), "moviebox_ad_off")) {
                        PrefsHelper.setStringPref(MovieBoxApplication.getInstance(), "MovieBox", "formated_adOffPrice", formattedPrice);
                    } else if (TextUtils.equals(productDetailsList.get(i).getProductId(), "moviebox_license_key")) {
                        PrefsHelper.setStringPref(MovieBoxApplication.getInstance(), "MovieBox", "formated_productPrice", formattedPrice);
                    }
                }
                // Runs only when at least one product came back, so an empty answer leaves the
                // stored or default prices in place.
                getBaseActivity().runOnUiThread(this::notifyListChanged);
            }
        }
    }

    /**
     * The 1 ms delay moves the rebuild to a later pass of the message loop, after the adapter
     * callback that asked for it has returned.
     */
    private void postRefreshItemAt(int index) {
        uiHandler.postDelayed(() -> refreshItemAt(index), 1);
    }

    private void postRefreshAllRows() {
        uiHandler.postDelayed(this::refreshAllRows, 1);
    }

    private void notifyListChanged() {
        buildSettingItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from onResume to match the two ad rows to the current ad setting without a full
     * rebuild. The tag row's switch becomes 2 for on or 1 for off, and the info row is enabled
     * only when ads are on. Both rows are replaced with new objects at their old index, and
     * failures are swallowed.
     */
    private void refreshAdItems() {
        int length = items.indexOf(adItem);
        boolean show = AdInitializer.getInstance().getConfig().isAdEnabled();
        // Index 0 holds a header in every built list, so a positive index means the ad row is
        // present.
        if (length > 0) {
            try {
                adItem = new SettingInfo(2, MovieBoxApplication.getInstance().getString(R.string.str_setting_ad_tag), 1, "", 0, show ? 2 : 1);
                items.set(length, adItem);
                notifyRowChanged(length);
            } catch (Exception e) { }
        }
        if (adSwitchItem != null) {
            try {
                int adSwitchIndex = items.indexOf(adSwitchItem);
                adSwitchItem = new SettingInfo(3, MovieBoxApplication.getInstance().getString(R.string.str_setting_ad_info), (show ? 1 : 0), "", 1, 0);
                items.set(adSwitchIndex, adSwitchItem);
                notifyRowChanged(adSwitchIndex);
            } catch (Exception e) { }
        }
    }

    /**
     * Gives the adapter the current list and redraws all rows; rebuild callers that change the row
     * count rely on this full refresh.
     */
    private void applyItems() {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rewrites only the time row from the stored seconds. If the row was not in the list when it
     * was built, because the time was zero, nothing changes until the next full rebuild.
     */
    private void updateUseTimeRow() {
        if (timeItem == null) {
            return;
        }
        int validUseTime = PrefsHelper.getIntPref(context, "MovieBox", "validUseTime", 0);
        String summary = formatUseTime(validUseTime);
        int index = items.indexOf(timeItem);
        if (index >= 0) {
            timeItem = new SettingInfo(21, MovieBoxApplication.getInstance().getString(R.string.str_setting_use_time), 1, summary, 0, 0);
            timeItem.setIconRes(R.drawable.ic_time);
            items.set(index, timeItem);
            notifyRowChanged(index);
        }
    }

    /**
     * Called from the adapter. It removes the review bonus row when review_bonus_on_off is not 1
     * or auto refresh is on. Otherwise it rebuilds the row in place, disabled while rateLimited is
     * set, and redraws it.
     */
    private void updateReviewBonusRow() {
        int index = items.indexOf(reviewBonusItem);
        if (index < 0) {
            return;
        }
        if (MovieBoxApplication.getInstance().getConfigInt("review_bonus_on_off", 0) != 1 || MovieBoxApplication.getInstance().isAutoRefresh()) {
            items.remove(index);
            // Removal is announced with notifyItemRemoved, so the early return skips the change
            // notice below, which would name the wrong row.
            adapter.notifyItemRemoved(index);
            return;
        } else {
            String summary = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("review_bonus_time", 86400), true);
            reviewBonusItem = new SettingInfo(24, MovieBoxApplication.getInstance().getString(R.string.str_extension_item_rate), (MovieBoxApplication.getInstance().rateLimited ? 0 : 1), summary, 1, 0);
            reviewBonusItem.setIconRes(R.drawable.ic_plus);
            reviewBonusItem.setRowMode(1);
            items.set(index, reviewBonusItem);
        }
        notifyRowChanged(index);
    }

    /**
     * Runs only when the stored guide version is below the configured guide_app_ver. The reply's
     * third triple-tab field is a double-tab record of at least seven fields: 1 title, 2 message,
     * 3 URL, 4 and 5 button labels, 6 numeric version. The option dialog reports back through
     * onPositive and onNegative with id -1.
     */
    private void showGuideIfNeeded() {
        if (PrefsHelper.getIntPref(context, "MovieBox", "guide_app_version", 0) < MovieBoxApplication.getInstance().getConfigInt("guide_app_ver", 0)) {
            // Marked true before the request and set back to false only once a complete guide
            // record arrives.
            PrefsHelper.setBooleanPref(context, "MovieBox", "guide_app_show", true);

            ServerApi serverApi = new ServerApi(this.context, new ApiCallback() {
                @Override
                public void onSuccess(String s, String data) {
                    String[] line = data.split("\t\t\t");
                    if (line.length < 3) {
                        return;
                    }
                    String guide = line[2];
                    if (TextUtils.isEmpty(guide)) {
                        return;
                    }
                    // A limit of -1 keeps trailing empty fields, so a record whose last fields are
                    // empty still counts as seven fields.
                    String[] fields = guide.split("\t\t", -1);
                    if (fields.length < 7) {
                        return;
                    }
                    PrefsHelper.setBooleanPref(context, "MovieBox", "guide_app_show", false);
                    String title = fields[1];
                    String message = fields[2];
                    // Stored before the version check, so the last complete record received
                    // decides the URL for the positive button.
                    pendingUrl = fields[3];
                    String version = fields[6];
                    int guideVersion;
                    try {
                        guideVersion = Integer.parseInt(version);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Show the guide only once per guide version
                    if (PrefsHelper.getIntPref(context, "MovieBox", "guide_app_version", 0) < guideVersion) {
                        String positiveLabel = fields[4];
                        String negativeLabel = fields[5];
                        // The version is stored before the dialog is shown, so each guide version
                        // appears at most once even if the dialog is never answered.
                        PrefsHelper.setIntPref(context, "MovieBox", "guide_app_version", guideVersion);
                        getBaseActivity().showOptionDialog(title, message, positiveLabel, negativeLabel, SettingFragment.this, -1);
                    }
                }

                @Override
                public void onError(String s, int errorCode) {
                }

                @Override
                public void onFailure(String error) {
                }
            });

            serverApi.getGuideAppInfo();
        }
    }

    /**
     * Requests bonus type 7 behind a loading indicator that every callback dismisses. In a reply
     * with at least five triple-tab fields, field 2 is the error code and field 4 the new use time
     * in seconds. On success the local line_share_on_off flag is turned off and the term status
     * broadcast is sent.
     */
    private void claimLineShareBonus() {
        getBaseActivity().showLoading();

        ServerApi serverApi = new ServerApi(this.context, new ApiCallback() {
            @Override
            public void onSuccess(String s, String data) {
                getBaseActivity().dismissLoading();

                String[] line = data.split("\t\t\t");
                if (line.length < 5) {
                    return;
                }
                int error = Integer.parseInt(line[2]);
                if (error == 0) {
                    PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(line[4]));
                    // Turning the flag off locally removes the LINE bonus row on the next rebuild
                    // without waiting for a server sync.
                    MovieBoxApplication.getInstance().setConfigIntValue("line_share_on_off", 0);
                    String bonusFormat = String.format(MovieBoxApplication.getInstance().getString(R.string.str_get_bonus_notice), AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("line_share_time", 259200), false));
                    AppUtils.showToast(MovieBoxApplication.getInstance(), bonusFormat, Toast.LENGTH_SHORT);
                    
                    // Limited to this app's package; this fragment's receiver handles it by
                    // rebuilding the list.
                    Intent intent = new Intent("com.lornelio.moviebox.extension.of.term.status");
                    intent.setPackage("com.lornelio.moviebox");
                    sendLocalBroadcast(intent);
                }
            }

            @Override
            public void onError(String s, int errorCode) {
                getBaseActivity().dismissLoading();
            }

            @Override
            public void onFailure(String error) {
                getBaseActivity().dismissLoading();
            }
        });

        serverApi.addBonusFreeTime(7, "");
    }

    /**
     * Fetches purchase status, use time and config. While the app is still initializing it retries
     * every 5 seconds. It does nothing while a request is running or when both the license and
     * ad-off purchases are owned. The reply needs at least five triple-tab fields: field 2 "1"
     * marks the license purchased, field 3 is the use time and field 4 a JSON config merged into
     * the config map.
     */
    private void syncWithServer() {
        if (MovieBoxApplication.getInstance().initializing) {
            uiHandler.postDelayed(this::syncWithServer, 5000);
            return;
        }
        if (syncing || (MovieBoxApplication.getInstance().isLicensePurchased() && MovieBoxApplication.getInstance().isAdOffPurchased())) {
            return;
        }

        ServerApi serverApi = new ServerApi(this.context, new ApiCallback() {
            @Override
            public void onSuccess(String s, String data) {
                // Cleared before the length check, so a short reply still allows the next sync.
                syncing = false;
                String[] line = data.split("\t\t\t");
                if (line.length < 5) {
                    return;
                }
                String status = line[2];
                if (status.equals("1")) {
                    MovieBoxApplication.getInstance().setLicensePurchased(true);
                }
                try {
                    PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(line[3]));

                    // A JSON error stops the merge partway: keys copied before it stay in the map,
                    // and the code after the catch still runs.
                    JSONObject config = new JSONObject(line[4]);
                    Iterator<String> keys = config.keys();
                    Map<String, Object> map = MovieBoxApplication.getInstance().getConfigMap();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = config.get(key);
                        if (key.equals("twit_rcd_cnt")) {
                            //twit_rcd_cnt:0で返却したときのことを考慮
                            int increase = Integer.parseInt(value.toString()) - MovieBoxApplication.getInstance().getConfigInt("twit_rcd_cnt", 0);
                            if (increase > 0) {
                                //twit_rcd_own_bonusからボーナス秒数を算出
                                int bonus = increase * Integer.parseInt(config.get("twit_rcd_own_bonus").toString());
                                String bonusFormat = String.format(MovieBoxApplication.getInstance().getString(R.string.str_get_bonus_notice), AppUtils.formatDuration(bonus, false));
                                if (!TextUtils.isEmpty(bonusFormat)) {
                                    AppUtils.showToast(MovieBoxApplication.getInstance(), bonusFormat, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                        map.put(key, value);
                    }
                } catch (JSONException e) {
                    Log.e("JSONObject", "Error: ", e);
                }

                // Setting debugMode to true stops the update dialog from showing again while it
                // stays true. In the pass that shows it, the guide check is skipped.
                if (MovieBoxApplication.getInstance().getConfigInt("need_update", 0) == 1 && !MovieBoxApplication.getInstance().debugMode) {
                    showUpdateDialog();
                    MovieBoxApplication.getInstance().debugMode = Boolean.TRUE;
                } else {
                    showGuideIfNeeded();
                }

                // hidead_flg 1 grants ad-off and 0 revokes it; any other value, including the
                // default 2 when the key is absent, leaves the current state.
                if (MovieBoxApplication.getInstance().getConfigInt("hidead_flg", 2) == 1) {
                    MovieBoxApplication.getInstance().setAdOffPurchased(true);
                } else if (MovieBoxApplication.getInstance().getConfigInt("hidead_flg", 2) == 0) {
                    MovieBoxApplication.getInstance().setAdOffPurchased(false);
                }

                buildSettingItems();
                applyItems();
            }

            @Override
            public void onError(String s, int errorCode) {
                syncing = false;
            }

            @Override
            public void onFailure(String s) {
                syncing = false;
            }
        });

        // The flag is set only when getSettingInfo returns true, so a call that sent nothing does
        // not block later syncs.
        if (serverApi.getSettingInfo()) {
            syncing = true;
        }
    }

    /**
     * Claims the Twitter bonus for the current shareType. The reply is read as in
     * claimLineShareBonus: field 2 is the error code, field 4 the new seconds. On success the
     * local twitter preference is set and both tweet bonus flags are turned off so their rows
     * disappear on the next rebuild.
     */
    private void claimTwitterBonus() {
        getBaseActivity().showLoading();

        ServerApi serverApi = new ServerApi(this.context, new ApiCallback() {
            @Override
            public void onSuccess(String s, String data) {
                getBaseActivity().dismissLoading();

                String[] line = data.split("\t\t\t");
                if (line.length < 5) {
                    return;
                }
                int error = Integer.parseInt(line[2]);
                if (error == 0) {
                    PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(line[4]));
                    PrefsHelper.setBooleanPref(context, "MovieBox", "twitter", true);
                    MovieBoxApplication.getInstance().setConfigIntValue("twit_bonus_on_off", 0);
                    MovieBoxApplication.getInstance().setConfigIntValue("twit_app_on_off", 0);
                    // The toast duration follows shareType: 6 reports twit_app_time (default
                    // 259200 seconds), anything else twit_bonus_time (default 86400).
                    String bonusFormat = String.format(MovieBoxApplication.getInstance().getString(R.string.str_get_bonus_notice), AppUtils.formatDuration(shareType == 6
                            ? MovieBoxApplication.getInstance().getConfigInt("twit_app_time", 259200)
                            : MovieBoxApplication.getInstance().getConfigInt("twit_bonus_time", 86400), false));
                    AppUtils.showToast(MovieBoxApplication.getInstance(), bonusFormat, Toast.LENGTH_SHORT);

                    Intent intent = new Intent("com.lornelio.moviebox.extension.of.term.status");
                    intent.setPackage("com.lornelio.moviebox");
                    sendLocalBroadcast(intent);
                }
            }

            @Override
            public void onError(String s, int errorCode) {
                getBaseActivity().dismissLoading();
            }

            @Override
            public void onFailure(String error) {
                getBaseActivity().dismissLoading();
            }
        });

        serverApi.addBonusFreeTime(shareType, "");
    }

    /**
     * Opens the store page and, when the flag is set, schedules registerTask one minute later.
     * Each call posts another task without removing earlier ones.
     */
    private void openStoreThenRegister(boolean showDelayedDialog) {
        openPlayStore();
        if (showDelayedDialog) {
            delayHandler.postDelayed(registerTask, 60000L);
        }
    }

    /**
     * Passes the base activity as the callback, so the reply is handled there rather than in this
     * fragment.
     */
    private void registerDevice() {
        ServerApi serverApi = new ServerApi(this.context, getBaseActivity());
        serverApi.addBonusFreeTime(2, "");
    }

    /**
     * Rebuilds the whole row list in display order and assigns it to items and the adapter at the end. Callers
     * must then notify the adapter or call applyItems. Negative types are section headers. The
     * last constructor argument is 2 for a switch that is on, 1 for off and 0 for rows without a
     * switch.
     */
    private void buildSettingItems() {
        // Runs even when the list below turns out unchanged, so the badge refresh happens on every
        // rebuild.
        clearMainState();
        // Reset first because it must describe only the list being built now; the Rate row test
        // near the end reads it.
        reviewBonusShown = false;

        JSONArray recommendedValue = new JSONArray();
        // An empty array is the fallback when the config has no recommended links.
        JSONArray recommendedLinks = MovieBoxApplication.getInstance().getConfigJsonArray("webpage_access_string", recommendedValue);
        int twit_rcd_cnt = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_cnt", 0);
        int twit_rcd_max = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_max", 0);
        ArrayList<SettingInfo> list = new ArrayList<>();

        // The top sections are shown to free users or when recommended links exist
        if (!MovieBoxApplication.getInstance().isLicensePurchased() || recommendedLinks != null && recommendedLinks.length() > 0) {

            // Header of type -7 with no title; it opens the top area.
            list.add(new SettingInfo(-7, "", 0, "", 0, 0));

            boolean isFreeUser = !MovieBoxApplication.getInstance().isLicensePurchased();
            //    Use Time Section   //////////////////////////////////////////////////////////////////////////////////////////////////////////
            if (isFreeUser) {
                int validUseTime = PrefsHelper.getIntPref(context, "MovieBox", "validUseTime", 0);
                // A zero or negative balance leaves the time row out, and the countdown then has
                // no row to update.
                if (validUseTime > 0) {
                    String summary = formatUseTime(validUseTime);
                    timeItem = new SettingInfo(21,
                            MovieBoxApplication.getInstance().getString(R.string.str_setting_use_time),
                            1,
                            summary, 0, 0);
                    timeItem.setIconRes(R.drawable.ic_time);
                    list.add(timeItem);
                }
            }

            //  Recommend Section   //////////////////////////////////////////////////////////////////////////////////////////////////////////
            try {
                // Each link needs "title" and "url" objects keyed by language code, with "en" as
                // fallback. A link missing either object is skipped. A missing "en" value throws,
                // and the catch below then ends the loop, so later links are not added.
                if (recommendedLinks != null && recommendedLinks.length() > 0) {
                    for (int i = 0; i < recommendedLinks.length(); i++) {
                        JSONObject obj = recommendedLinks.getJSONObject(i);
                        if (!obj.has("title") || !obj.has("url")) {
                            continue;
                        }

                        JSONObject titleObj = obj.getJSONObject("title");
                        String langKey = DateFormatter.getLanguageCode();
                        String title = titleObj.has(langKey) ? titleObj.getString(langKey) : titleObj.getString("en");

                        JSONObject urlObj = obj.getJSONObject("url");
                        String url = urlObj.has(langKey) ? urlObj.getString(langKey) : urlObj.getString("en");

                        // Type 36 rows carry their URL on the SettingInfo for the adapter to use.
                        SettingInfo info = new SettingInfo(36, title, 1, "", 1, 0);
                        info.setUrl(url);
                        info.setRowMode(1);
                        list.add(info);
                    }
                }
            }catch(Exception e){}


            // //////////////////////////////////////////////////////////////////////////////////
            //  Link Twitter ID
            // //////////////////////////////////////////////////////////////////////////////////
            if (!MovieBoxApplication.getInstance().isLicensePurchased()) {
                String twitterId = MovieBoxApplication.getInstance().getConfigString("twit_id", "");
                if (!TextUtils.isEmpty(twitterId)) {
                    // Header of type -9 whose title includes twit_rcd_max; the count row below
                    // shows twit_rcd_cnt of twit_rcd_max.
                    list.add(new SettingInfo(-9, String.format(MovieBoxApplication.getInstance().getString(R.string.str_setting_twitter_id_title), twit_rcd_max), 0, "", 0, 0));
                    SettingInfo info = new SettingInfo(27, MovieBoxApplication.getInstance().getString(R.string.str_setting_twitter_id), 1, twitterId, 1, 0);
                    info.setIconRes(R.drawable.ic_plus);
                    list.add(info);

                    info = new SettingInfo(26, MovieBoxApplication.getInstance().getString(R.string.str_setting_twitter_id_count), 1, String.format(MovieBoxApplication.getInstance().getString(R.string.str_setting_twitter_id_count_descr), twit_rcd_cnt, twit_rcd_max), 0, 0);
                    info.setIconRes(R.drawable.ic_time);
                    list.add(info);
                }

                int twitBonus = MovieBoxApplication.getInstance().getConfigInt("twit_bonus_on_off", 0);
                int adTwitBonus = MovieBoxApplication.getInstance().getConfigInt("video_ad_play_bonus_on_off", 0);
                int reviewBonus = MovieBoxApplication.getInstance().getConfigInt("review_bonus_on_off", 0);
                int twitRcd = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_on", 0);
                int twitApp = MovieBoxApplication.getInstance().getConfigInt("twit_app_on_off", 0);
                int lineShare = MovieBoxApplication.getInstance().getConfigInt("line_share_on_off", 0);
                boolean isAppBonus = shouldShowAppBonus();
                // The gift header and bonus rows appear when at least one of these flags is 1. The
                // review flag counts only when auto refresh is off.
                if (!(twitRcd != 1 && twitBonus != 1 && adTwitBonus !=1 && (reviewBonus != 1 || MovieBoxApplication.getInstance().isAutoRefresh()) && twitApp != 1 && lineShare !=1)) {
                    list.add(new SettingInfo(-8, MovieBoxApplication.getInstance().getString(R.string.str_gift_free_used_time), 0, "", 0, 0));
                   if (twitBonus == 1) {
                        String twitBonusStr = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("twit_bonus_time", 86400), true);
                        SettingInfo info = new SettingInfo(22, MovieBoxApplication.getInstance().getString(R.string.str_extension_item_tweet), 1, twitBonusStr, 1, 0);
                        info.setIconRes(R.drawable.ic_plus);
                        info.setRowMode(1);
                        list.add(info);
                    }

                    if (reviewBonus == 1 && !MovieBoxApplication.getInstance().isAutoRefresh()) {
                        String rateBonus = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("review_bonus_time", 86400), true);
                        // Disabled (0) while rateLimited is set. reviewBonusShown records that
                        // this row exists so the plain Rate row is left out.
                        reviewBonusItem = new SettingInfo(24, MovieBoxApplication.getInstance().getString(R.string.str_extension_item_rate), (MovieBoxApplication.getInstance().rateLimited ? 0 : 1), rateBonus, 1, 0);
                        reviewBonusItem.setIconRes(R.drawable.ic_plus);
                        reviewBonusItem.setRowMode(1);
                        list.add(reviewBonusItem);
                        reviewBonusShown = true;
                    }

                    if (twitRcd == 1) {
                        String recommendBonus = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("twit_rcd_bonus_time", 86400), true);
                        SettingInfo info = new SettingInfo(28, MovieBoxApplication.getInstance().getString(R.string.kuchikomi_get_free), 1, recommendBonus, 1, 0);
                        info.setIconRes(R.drawable.ic_plus);
                        info.setRowMode(1);
                        list.add(info);
                    }

                    if (isAppBonus) {
                        // Default app bonus duration is 864000 seconds when app_bonus_time is not
                        // configured.
                        String appBonus = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("app_bonus_time", 864000), true);
                        SettingInfo info = new SettingInfo(30, MovieBoxApplication.getInstance().getString(R.string.str_extension_item_app), 1, appBonus, 1, 0);
                        info.setIconRes(R.drawable.ic_plus);
                        info.setRowMode(1);
                        list.add(info);
                    }

                    if (twitApp == 1) {
                        String endatBonus = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("twit_app_time", 259200), true);
                        // The row title comes from config, with a string resource as fallback.
                        String endatTitle = MovieBoxApplication.getInstance().getConfigString("twit_app_title", MovieBoxApplication.getInstance().getString(R.string.str_twit_endat_item));
                        SettingInfo info = new SettingInfo(40, endatTitle, 1, endatBonus, 1, 0);
                        info.setIconRes(R.drawable.ic_plus);
                        info.setRowMode(1);
                        list.add(info);
                    }

                    if (lineShare == 1) {
                        String lineShareBonus = AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("line_share_time", 259200), true);
                        String lineTitle = MovieBoxApplication.getInstance().getConfigString("line_share_title", MovieBoxApplication.getInstance().getString(R.string.str_line_share_item));
                        SettingInfo info = new SettingInfo(41, lineTitle, 1, lineShareBonus, 1, 0);
                        info.setIconRes(R.drawable.ic_plus);
                        info.setRowMode(1);
                        list.add(info);
                    }

                }
            }
        }


        // Header of type -1; every section from here on is always built, whatever the purchase
        // state.
        list.add(new SettingInfo(-1, MovieBoxApplication.getInstance().getString(R.string.str_section_ad), 0, "", 0, 0));

        //License Purchase Item
        String adPrice = PrefsHelper.getStringPref(MovieBoxApplication.getInstance(), "MovieBox", "formated_productPrice", "JP\u00a5700");
        // Enabled (1) only while the license is not purchased, so an owned purchase shows as a
        // disabled row.
        SettingInfo item = new SettingInfo(0, MovieBoxApplication.getInstance().getString(R.string.str_no_ad_purchase), MovieBoxApplication.getInstance().isLicensePurchased() ? 0 : 1, adPrice, 1, 0);
        item.setIconRes(R.drawable.ic_plus);
        list.add(item);

        //Ad-Off Item
        String productPrice = PrefsHelper.getStringPref(MovieBoxApplication.getInstance(), "MovieBox", "formated_adOffPrice", "JP\u00a5420");
        item = new SettingInfo(19, MovieBoxApplication.getInstance().getString(R.string.str_no_ad_cancel), MovieBoxApplication.getInstance().isAdOffPurchased() ? 0 : 1, productPrice, 1, 0);
        item.setIconRes(R.drawable.ic_plus);
        list.add(item);

        //Purchase Restore Item
        boolean showRestore = !(MovieBoxApplication.getInstance().isLicensePurchased() && MovieBoxApplication.getInstance().isAdOffPurchased());
        item = new SettingInfo(20, MovieBoxApplication.getInstance().getString(R.string.str_no_ad_restore), showRestore ? 1 : 0, MovieBoxApplication.getInstance().getString(R.string.str_restore_temp), 1, 0);
        item.setIconRes(R.drawable.ic_plus);
        list.add(item);

        // //////////////////////////////////////////////////////////////////////////////////
        //  Video Start
        // //////////////////////////////////////////////////////////////////////////////////
        list.add(new SettingInfo(-2, MovieBoxApplication.getInstance().getString(R.string.str_section_video), 0, "", 0, 0));

        list.add(new SettingInfo(1, MovieBoxApplication.getInstance().getString(2131952022), 1, "", 1, 0));

        //AD Option Item
        boolean isAdAllowed = AdInitializer.getInstance().getConfig().isAdEnabled();
        // Kept in fields so refreshAdItems can replace these two rows in place on resume. The
        // switch value is 2 for on and 1 for off; the info row's enabled flag follows the same
        // setting.
        adItem = new SettingInfo(2, MovieBoxApplication.getInstance().getString(R.string.str_setting_ad_tag), 1, "", 0, isAdAllowed ? 2 : 1);
        adSwitchItem = new SettingInfo(3, MovieBoxApplication.getInstance().getString(R.string.str_setting_ad_info), isAdAllowed ? 1 : 0, "", 1, 0);

        list.add(adItem);
        list.add(adSwitchItem);

        //     View Option Thumbnail Insert
        boolean thumbDisplay = PrefsHelper.getBooleanPref(context, "MovieBox", "VideoThumbDisplay", true);
        item = new SettingInfo(4, MovieBoxApplication.getInstance().getString(R.string.str_setting_path), 1, "", 0, thumbDisplay ? 2 : 1);
        list.add(item);

        //     View Settings Section Item
        item = new SettingInfo(39, MovieBoxApplication.getInstance().getString(R.string.str_streaming_setting), 1, "", 0, 0);
        list.add(item);


        // //////////////////////////////////////////////////////////////////////////////////
        //  Download Start
        // //////////////////////////////////////////////////////////////////////////////////
        list.add(new SettingInfo(-3, MovieBoxApplication.getInstance().getString(R.string.str_section_download), 0, "", 0, 0));

        //     Simultaneous Downloads
        String limitText = PrefsHelper.getStringPref(context, "MovieBox", "ConcurrentDownload", "2");
        item = new SettingInfo(5, MovieBoxApplication.getInstance().getString(R.string.str_number_of_downloads_simultaneously), 1, limitText, 1, 0);
        list.add(item);

        // 3G Permission
        boolean enable = PrefsHelper.getBooleanPref(context, "MovieBox", "3GDownload", true);
        item = new SettingInfo(6, MovieBoxApplication.getInstance().getString(R.string.str_cell_download), 1, "", 0, enable ? 2 : 1);
        list.add(item);

        //Thumbnail Option
        enable = PrefsHelper.getBooleanPref(context, "MovieBox", "ThumbDisplayOnDownloading", true);
        item = new SettingInfo(7, MovieBoxApplication.getInstance().getString(R.string.str_show_thumb_nail_while_downloading), 1, "", 0, enable ? 2 : 1);
        list.add(item);

        //File Name Option
        enable = PrefsHelper.getBooleanPref(context, "MovieBox", "DownloadFileRename", true);
        item = new SettingInfo(38, MovieBoxApplication.getInstance().getString(R.string.str_use_video_filename_to_save), 1, "", 0, enable ? 2 : 1);
        list.add(item);

        //     Save Path
        int pathType = PrefsHelper.getIntPref(context, "MovieBox", "DownloadPath", 0);
        String pathString = MovieBoxApplication.getInstance().getString(R.string.str_internal_storage);
        boolean hasExternalStorage = StorageHelper.getInstance(context).hasSecondaryStorage();

        // External storage is named only when a secondary volume exists and pathType is 1.
        // Otherwise the row says internal storage, even if the preference is 1.
        if (hasExternalStorage && pathType == 1) {
            pathString = MovieBoxApplication.getInstance().getString(R.string.str_extrenal_storage);
        }
        item = new SettingInfo(25, MovieBoxApplication.getInstance().getString(R.string.str_downloaded_file_saving_location), 1, pathString, 1, 0);
        list.add(item);


        // //////////////////////////////////////////////////////////////////////////////////
        //  Browser Section Start
        // //////////////////////////////////////////////////////////////////////////////////
        list.add(new SettingInfo(-4, MovieBoxApplication.getInstance().getString(R.string.str_section_browser), 0, "", 0, 0));

        //     Homepage
        String homepage = PrefsHelper.getStringPref(context, "MovieBox", "DefaultUrl", "https://www.google.com");
        item = new SettingInfo(8, MovieBoxApplication.getInstance().getString(R.string.str_homepage), 1, homepage, 0, 0);
        list.add(item);

        //     User-Agent
        if (!MovieBoxApplication.getInstance().isAutoRefresh()) {
            int uaSel = PrefsHelper.getIntPref(context, "MovieBox", "UserAgent", 0);
            String strSetUA = AppUtils.getUserAgentName(context, uaSel);
            list.add(new SettingInfo(11, MovieBoxApplication.getInstance().getString(R.string.str_browser_user_agent), 1, strSetUA, 1, 0));
        }

        //     Site Recommend Option
        enable = PrefsHelper.getBooleanPref(context, "MovieBox", "WebPageAddShow", true);
        list.add(new SettingInfo(37, MovieBoxApplication.getInstance().getString(R.string.str_setting_web_page_add_show), 1, "", 0, enable ? 2 : 1));

        //     Download Site
        item = new SettingInfo(9, MovieBoxApplication.getInstance().getString(R.string.str_browse_mh_site), 1, "", 0, 0);
        list.add(item);

        //     Download History
        item = new SettingInfo(10, MovieBoxApplication.getInstance().getString(R.string.str_download_history), 1, "", 0, 0);
        list.add(item);


        // //////////////////////////////////////////////////////////////////////////////////
        //  Etc Section Start
        // //////////////////////////////////////////////////////////////////////////////////
        list.add(new SettingInfo(-5, MovieBoxApplication.getInstance().getString(R.string.str_section_etc), 0, "", 0, 0));

        //     Auto Finish Option
        enable = PrefsHelper.getBooleanPref(context, "MovieBox", "FinishTimeMemo", false);
        list.add(new SettingInfo(12, MovieBoxApplication.getInstance().getString(R.string.str_time_for_the_video_termination), 1, "", 0, enable ? 2 : 1));

        //     Video Play Option
        enable = PrefsHelper.getBooleanPref(context, "MovieBox", "PlayingBackground", true);
        list.add(new SettingInfo(13, MovieBoxApplication.getInstance().getString(R.string.str_run_videos_in_background), 1, "", 0, enable ? 2 : 1));

        //     App Settings
        item = new SettingInfo(14, MovieBoxApplication.getInstance().getString(R.string.str_setting_moviebox_settings), 1, "", 1, 0);
        list.add(item);


        // //////////////////////////////////////////////////////////////////////////////////
        //  Help Section Start
        // //////////////////////////////////////////////////////////////////////////////////
        list.add(new SettingInfo(-6, MovieBoxApplication.getInstance().getString(R.string.str_help), 0, "", 0, 0));

        //     Guideline
        item = new SettingInfo(16, MovieBoxApplication.getInstance().getString(R.string.str_guidline), 1, "", 1, 0);
        list.add(item);

        String privacyUrl = MovieBoxApplication.getInstance().getConfigString("privacy_url", "");
        if (!TextUtils.isEmpty(privacyUrl)) {
            item = new SettingInfo(35, MovieBoxApplication.getInstance().getString(R.string.str_setting_privacy_policy), 1, "", 1, 0);
            list.add(item);
        }

        //     Rate
        if (!reviewBonusShown) {
            item = new SettingInfo(18, MovieBoxApplication.getInstance().getString(R.string.str_common_rate), 1, "", 1, 0);
            list.add(item);
        }

        //     Share
        item = new SettingInfo(17, MovieBoxApplication.getInstance().getString(R.string.str_menutitle_share), 1, "", 1, 0);
        list.add(item);

        //     Q&A
        String qaPath = MovieBoxApplication.getInstance().getConfigString("help_url", "");
        // The Q&A row appears only when help_url is configured.
        if (!TextUtils.isEmpty(qaPath)) {
            item = new SettingInfo(29, MovieBoxApplication.getInstance().getString(R.string.str_qa), 1, "", 1, 0);
            list.add(item);
        }

        // The adapter receives the new list but is not notified here; callers choose the
        // notification.
        items = list;
        adapter.setItems(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hide toolbar title for the setting screen.
        getBaseActivity().setTitleVisible(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates; the list, receiver and billing are set up in onViewCreated once the view
        // exists.
        binding = SettingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * The receiver is unregistered inside a try because unregisterReceiver throws when the
     * receiver is not registered. The countdown is stopped so it no longer rewrites preferences.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getBaseActivity().unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            Log.e("onDestroy",  "Error: ", e);
        }

        timerHandler.removeCallbacks(usageTimerTask);
    }

    /**
     * Selects the fourth tab, updates the toolbar and syncs the ad rows right away. The server
     * sync is posted 500 ms later, when it may still return early if a sync is running.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The main activity can be absent, so tab selection is skipped then.
        if(MovieBoxApplication.getInstance().getMainActivity() != null){
            MovieBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_FOUR);
        }

        updateToolbarTitle();

        //Ad item update.
        refreshAdItems();

        uiHandler.postDelayed(this::syncWithServer, 500);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupReceivers();
    }


    /**
     * Any earlier dialog is dismissed first, so only one is open. An empty entry shows an error
     * and leaves the dialog open. A non-empty ID closes it and requests bonus type 5 with that ID.
     * Success stores the new use time, sets the recommend preference, turns off twit_rcd_on and
     * broadcasts the term status. Errors and failures show a network message.
     */
    private void showRecommendIdDialog() {
        try {
            if (null != recommendDialog) {
                recommendDialog.dismiss();
                recommendDialog = null;
            }
            recommendDialog = new TextInputDialog(context, R.style.app_dialog_style, MovieBoxApplication.getInstance().getString(R.string.str_recommended_id), "", MovieBoxApplication.getInstance().getString(2131951866), new RenameListener() {
                @Override
                public void onRename(String newValue) {
                    if (TextUtils.isEmpty(newValue)) {
                        getBaseActivity().showMessage(MovieBoxApplication.getInstance().getString(R.string.str_common_error_text), MovieBoxApplication.getInstance().getString(R.string.str_common_ok_text), true);
                        return;
                    }

                    if (recommendDialog != null) {
                        recommendDialog.dismiss();
                        recommendDialog = null;
                    }

                    ServerApi serverApi = new ServerApi(context, new ApiCallback() {
                        @Override
                        public void onSuccess(String s, String data) {
                            String[] line = data.split("\t\t\t");
                            // The length check runs first, so a short reply is ignored without
                            // touching the use time.
                            if (line.length < 5)
                                return;
                            int error = Integer.parseInt(line[2]);
                            if (error == 0) {
                                PrefsHelper.setIntPref(context, "MovieBox", "validUseTime", Integer.parseInt(line[4]));
                                PrefsHelper.setBooleanPref(context, "MovieBox", "recommend", true);
                                MovieBoxApplication.getInstance().setConfigIntValue("twit_rcd_on", 0);
                                String bonusFormat = String.format(MovieBoxApplication.getInstance().getString(R.string.str_get_bonus_notice), AppUtils.formatDuration(MovieBoxApplication.getInstance().getConfigInt("twit_rcd_bonus_time", 86400), false));
                                AppUtils.showToast(MovieBoxApplication.getInstance(), bonusFormat, Toast.LENGTH_SHORT);
                                
                                Intent intent = new Intent("com.lornelio.moviebox.extension.of.term.status");
                                intent.setPackage("com.lornelio.moviebox");
                                sendLocalBroadcast(intent);
                            }
                        }

                        @Override
                        public void onError(String s, int errorCode) {
                            getBaseActivity().showMessage(MovieBoxApplication.getInstance().getString(R.string.str_network_error_text), MovieBoxApplication.getInstance().getString(R.string.str_common_ok_text), true);
                        }

                        @Override
                        public void onFailure(String error) {
                            getBaseActivity().showMessage(MovieBoxApplication.getInstance().getString(R.string.str_network_error_text), MovieBoxApplication.getInstance().getString(R.string.str_common_ok_text), true);
                        }
                    });
                    serverApi.addBonusFreeTime(5, newValue);
                }

                @Override
                public void onCancel() {
                    if (recommendDialog != null) {
                        recommendDialog.dismiss();
                        recommendDialog = null;
                    }
                }
            });

            recommendDialog.show();

            // After show(), the window width is set to AppUtils.getScreenWidth and the dialog is
            // centered; with no window the dialog keeps its default size.
            Window window = recommendDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams lp = window.getAttributes();
            int height = AppUtils.getScreenWidth(context);
            lp.width = height;
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);

        }catch (Exception e){
            Log.e("InputRecommendIdDialog",  "Error: ", e);
        }
    }

    /**
     * Confirming opens the store page; cancelling only closes the dialog.
     */
    private void showUpdateDialog() {
        getBaseActivity().showConfirmDialog(MovieBoxApplication.getInstance().getString(R.string.str_update_new_version), MovieBoxApplication.getInstance().getString(R.string.str_update_new_version_descr), new ConfirmCallback() {
            @Override
            public void onConfirm() {
                openPlayStore();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    //Google Play Billing Library
    private void connectBilling(Runnable callback) {
        // The callback runs only when setup reports OK. A disconnect is only logged and no
        // reconnect is tried, so prices are not refreshed until the next setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("BillingClient", "Billing service disconnected.");
            }
        });
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
    }

    @Override
    public void onShareTwitterImageRequested() {
        shareTwitterWithImage();
    }

    @Override
    public void onStoreOpenRequested() {
        // Only the review bonus row path passes true, which schedules the delayed device
        // registration.
        openStoreThenRegister(reviewBonusShown);
    }

    @Override
    public void onItemTapped(int index) {
    }

    @Override
    public void onReviewBonusChanged() {
        updateReviewBonusRow();
    }

    @Override
    public void onItemUpdated(int index) {
        // Deferred so the rebuild does not run inside the adapter callback that reported the
        // change.
        postRefreshItemAt(index);
    }

    @Override
    public void onRecommendIdRequested() {
        showRecommendIdDialog();
    }

    /**
     * Does nothing unless the main activity is on the fourth tab. Otherwise it shows the toolbar
     * without a navigation icon, sets the settings title text and hides the activity title. The
     * activity cast assumes the host is MainActivity.
     */
    public void updateToolbarTitle() {
        if (((MainActivity)activity).getCurrentTab() != MainActivity.TAB_FOUR) {
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(null);
        titleView.setText(MovieBoxApplication.getInstance().getString(R.string.str_menu_setting));
        getBaseActivity().setTitleVisible(false);
    }

    @Override
    public void onShareTwitterRequested() {
        shareToTwitter();
    }

    /**
     * Empty until a guide record supplies a URL, and then nothing is opened.
     */
    private void openPendingUrl() {
        if (TextUtils.isEmpty(pendingUrl)) {
            return;
        }
        FileIntents.openUrl(context, pendingUrl);
    }

    /**
     * Appends the line_share_descr config text to the LINE share URL and removes newlines. The
     * main activity launches the view intent; a missing app shows a toast and other errors are
     * logged.
     */
    @Override
    public void onShareLineRequested() {
        String shareUrl = "";
        try {
            shareUrl = "https://line.me/R/share?text=" + MovieBoxApplication.getInstance().getConfigString("line_share_descr","");

            // replaceAll takes a regex; "\n" matches each newline character, which is dropped.
            shareUrl = shareUrl.replaceAll("\n", "");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(shareUrl));
            MovieBoxApplication.getInstance().getMainActivity().startLinePost(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MovieBoxApplication.getInstance(),MovieBoxApplication.getInstance().getString(R.string.str_not_exist_line), Toast.LENGTH_SHORT).show();
        }catch (Exception e) {
            Log.e("onShareLINE",  "Error: ", e);
        }
    }

    /**
     * Answers the guide dialog: the dialog closes, then the guide's URL opens if one was stored.
     */
    @Override
    public void onPositive(int position) {
        getBaseActivity().dismissOptionDialog();

        openPendingUrl();
    }

    @Override
    public void onNegative(int position) {
        getBaseActivity().dismissOptionDialog();
    }


    @Override
    public void onKeyBack(int keyCode, KeyEvent event) {
        super.onKeyBack(keyCode, event);
    }
}
