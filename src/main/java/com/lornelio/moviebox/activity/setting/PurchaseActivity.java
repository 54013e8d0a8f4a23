/*
 * Runs Google Play Billing for two one-time products, the license key and the ad-off item, and
 * reports the outcome to the calling activity. The caller's "PurchaseType" extra sets linkedFlow.
 * For 0 or 1, a choice dialog appears on first resume, and its pick calls startPurchase, which
 * loads product details and launches the billing flow. For 2, owned purchases are queried once the
 * client built in onCreate connects. Results arrive in onPurchasesUpdated or the purchase query.
 * Unacknowledged purchases are acknowledged first, and recordPurchase keeps each receipt and
 * signature. Every successful or failed path ends in finishWithResult, which returns those
 * receipts in the result intent.
 */
package com.lornelio.moviebox.activity.setting;

import app.media.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;

import java.util.ArrayList;
import java.util.List;

import app.dialog.PurchaseChoiceDialog;

public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {
    /**
     * Play product ids; IN_APP_SKU_LIMIT_RELEASE pairs with flow 0 and IN_APP_SKU_HIDE_AD with
     * flow 1 throughout.
     */
    private static final String IN_APP_SKU_LIMIT_RELEASE = "moviebox_license_key";
    private static final String IN_APP_SKU_HIDE_AD = "moviebox_ad_off";

    private Activity activity = null;

    private BillingClient billingClient = null;
    /**
     * Set only by connectBillingClient's listener; runWhenConnected reads it instead of
     * billingClient.isReady().
     */
    private boolean billingClientConnected = false;

    private PurchaseChoiceDialog purchaseChoiceDialog = null;
    /**
     * Read from the "PurchaseType" extra: 0 and 1 pick a product and 2 means restore; the -1
     * default makes onResume show nothing.
     */
    private int linkedFlow = -1;
    /**
     * True until the first onResume, so the dialog appears once and not on every return from the
     * billing screen.
     */
    boolean enterOverlap = true;
    /**
     * Receipt JSON and signature per product, filled by recordPurchase and added to the result
     * only when non-empty.
     */
    private String strLimitReleaseReceipt = null;
    private String strLimitReleaseSign = null;
    private String strHideAdReceipt = null;
    private String strHideAdSign = null;
    /**
     * Restore flags mark a product that processPurchases found already acknowledged; they choose
     * the toast text and are returned to the caller.
     */
    private boolean isLimitReleaseRestore = false;
    private boolean isHideAdRestore = false;
    /**
     * Pending flags mark acknowledgments started from processPurchases; finishing waits until
     * onPurchaseAcknowledged has cleared both.
     */
    private boolean isLimitReleasePending = false;
    private boolean isHideAdPending = false;

    /**
     * recordPurchase posts its toasts and app flags through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void setLimitReleasePromo() {
        // Runs from mainHandler, so isLimitReleaseRestore is read when the runnable runs, not when
        // it was posted.
        if (!isLimitReleaseRestore) {
            AppUtils.showToast(activity, MovieBoxApplication.getInstance().getString(R.string.purchase_limit_release_tip), Toast.LENGTH_SHORT);
        }
        else {
            AppUtils.showToast(activity, MovieBoxApplication.getInstance().getString(R.string.purchase_restore_limit_release_tip), Toast.LENGTH_SHORT);
        }
        // The app-wide license flag is set for new purchases and restores alike.
        MovieBoxApplication.getInstance().setLicensePurchased(true);
    }

    private void setAdOffPromo() {
        if (!isHideAdRestore) {
            AppUtils.showToast(activity, MovieBoxApplication.getInstance().getString(R.string.purchase_hide_ad_tip), Toast.LENGTH_SHORT);
        }
        else {
            AppUtils.showToast(activity, MovieBoxApplication.getInstance().getString(R.string.purchase_restore_hide_ad_tip), Toast.LENGTH_SHORT);
        }
        MovieBoxApplication.getInstance().setAdOffPurchased(true);
    }

    private void handleDialogChoice(int chosenFlow) {
        // Dialog values 1 and 2 map to flows 0 and 1; any other value finishes with -1 and the
        // original linkedFlow.
        switch (chosenFlow) {
            case 1:
                startPurchase(0);
                break;
            case 2:
                startPurchase(1);
                break;
            default:
                finishWithResult(linkedFlow, -1);
                break;
        }
    }

    private void loadInAppPurchases() {
        if (billingClient == null) return;
        // Only one-time (INAPP) purchases are queried; the list goes to onPurchasesLoaded.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> onPurchasesLoaded(billingResult, list)
        );
    }

    private void recordPurchase(Purchase purchase) {
        // The branches are exclusive, so a purchase listing both products is recorded only as the
        // license.
        if (purchase.getProducts().contains(IN_APP_SKU_LIMIT_RELEASE)) {
            mainHandler.post(this::setLimitReleasePromo);
            strLimitReleaseReceipt = purchase.getOriginalJson();
            strLimitReleaseSign = purchase.getSignature();
        } else if (purchase.getProducts().contains(IN_APP_SKU_HIDE_AD)) {
            mainHandler.post(this::setAdOffPromo);
            strHideAdReceipt = purchase.getOriginalJson();
            strHideAdSign = purchase.getSignature();
        }
    }

    private void showPurchaseDialog(int defaultFlow) {
        try {
            // Skips building a second dialog while one is already showing.
            if (purchaseChoiceDialog == null || !purchaseChoiceDialog.isShowing()) {
                // When hosted inside a parent activity, the dialog attaches to the parent.
                Activity context = (activity.getParent() == null) ? activity : activity.getParent();
                purchaseChoiceDialog = new PurchaseChoiceDialog(context, R.style.choice_dialog, defaultFlow, this::handleDialogChoice);
                purchaseChoiceDialog.show();
                Window window = purchaseChoiceDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Width and gravity are applied after show(); any exception in this block is
                    // swallowed, which can leave the activity with no dialog.
                    lp.width = AppUtils.getDialogWidth(this);
                    window.setAttributes(lp);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception ignored) {}
    }

    private void connectBillingClient(Runnable afterConnect) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenConnected call start a new connection.
                billingClientConnected = false;
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only an OK setup marks the client connected and runs the follow-up; any other
                // code finishes with -1.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClientConnected = true;
                    if (afterConnect != null) afterConnect.run();
                } else {
                    finishWithResult(linkedFlow, -1);
                }
            }
        });
    }

    private void acknowledgeWhenReady(Purchase purchase) {
        // Acknowledgment is deferred until the client reports a connection.
        runWhenConnected(() -> acknowledgePurchase(purchase));
    }

    private void connectIfNeeded() {
        // A freshly built client is not ready, so onCreate connects here; the follow-up does work
        // only for the restore flow.
        if (!billingClient.isReady()) {
            connectBillingClient(() -> queryIfPurchaseRequested());
        }
    }

    private void runWhenConnected(Runnable action) {
        // A connection made in startPurchase does not set this flag, so acknowledging after that
        // path calls startConnection again on the same client.
        if (billingClientConnected) {
            action.run();
        } else {
            connectBillingClient(action);
        }
    }

    private void finishWithResult(int purchaseFlow, int resultCode) {
        // Receipts are only handed back to a caller from the app's own package
        if (getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.lornelio.moviebox")) {
            // The result reuses the launching intent, so the caller gets its own extras back along
            // with these.
            Intent intent = getIntent();
            // This can differ from linkedFlow, because processPurchases passes 2.
            intent.putExtra("PurchaseType", purchaseFlow);
            if (!TextUtils.isEmpty(strLimitReleaseReceipt)) {
                intent.putExtra("IabReceiptLmitRelease", strLimitReleaseReceipt);
            }
            if (!TextUtils.isEmpty(strLimitReleaseSign)) {
                intent.putExtra("IabSignLmitRelease", strLimitReleaseSign);
            }
            // Restore booleans are added whenever a result is set; receipts and signatures are
            // added only when present.
            intent.putExtra("IabRestoreLmitRelease", isLimitReleaseRestore);
            if (!TextUtils.isEmpty(strHideAdReceipt)) {
                intent.putExtra("IabReceiptHideAd", strHideAdReceipt);
            }
            if (!TextUtils.isEmpty(strHideAdSign)) {
                intent.putExtra("IabSignHideAd", strHideAdSign);
            }
            intent.putExtra("IabRestoreHideAd", isHideAdRestore);
            // IabSKU names the product for flows 0 and 1; the restore flow sends none.
            if (linkedFlow == 0) {
                intent.putExtra("IabSKU", IN_APP_SKU_LIMIT_RELEASE);
            } else if (linkedFlow == 1) {
                intent.putExtra("IabSKU", IN_APP_SKU_HIDE_AD);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Removing the read and write URI grant flags keeps the returned intent from
                // carrying URI permissions back to the caller.
                intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            setResult(resultCode, intent);
        }
        // A caller outside the package gets no intent, only the result set in onCreate.
        finish();
    }

    private void processPurchases(List<Purchase> purchases) {
        // Starts at -1 and becomes 0 once any already-acknowledged product is found.
        int resultCode = -1;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(IN_APP_SKU_LIMIT_RELEASE)) {
                // Only PURCHASED entries count; PENDING ones are neither recorded nor waited for.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // An unacknowledged purchase is acknowledged first and recorded in
                    // onPurchaseAcknowledged, so finishing waits for it.
                    if (!purchase.isAcknowledged()) {
                        isLimitReleasePending = true;
                        acknowledgeWhenReady(purchase);
                    } else {
                        recordPurchase(purchase);
                        isLimitReleaseRestore = true;
                        resultCode = 0;
                    }
                }
            } else if (purchase.getProducts().contains(IN_APP_SKU_HIDE_AD)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        isHideAdPending = true;
                        acknowledgeWhenReady(purchase);
                    } else {
                        recordPurchase(purchase);
                        isHideAdRestore = true;
                        resultCode = 0;
                    }
                }
            }
        }
        // Example: an acknowledged license plus an unacknowledged ad-off item gives resultCode 0,
        // isLimitReleaseRestore true and isHideAdPending true. updateSupportExtract is posted, but
        // finishing is left to onPurchaseAcknowledged, which reports linkedFlow rather than 2.
        if (isLimitReleaseRestore || isHideAdRestore) {
            mainHandler.post(() -> MovieBoxApplication.getInstance().updateSupportExtract());
        }
        if (!isLimitReleasePending && !isHideAdPending) {
            // Purchase type 2 is reported here whatever linkedFlow is, for example after
            // ITEM_ALREADY_OWNED during a buy flow.
            finishWithResult(2, resultCode);
        }
    }

    private void handlePurchaseUpdates(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(IN_APP_SKU_LIMIT_RELEASE) || purchase.getProducts().contains(IN_APP_SKU_HIDE_AD)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // No pending flag is set on this path, so onPurchaseAcknowledged finishes as
                    // soon as the acknowledgment succeeds, unless a restore acknowledgment is
                    // still pending.
                    if (!purchase.isAcknowledged()) {
                        acknowledgeWhenReady(purchase);
                    } else {
                        recordPurchase(purchase);
                        // An already-acknowledged product finishes with code 0 right away.
                        finishWithResult(linkedFlow, 0);
                    }
                }
            }
        }
    }

    private void dismissPurchaseDialog() {
        if (purchaseChoiceDialog != null) {
            purchaseChoiceDialog.dismiss();
            // Cleared so that showPurchaseDialog would build a fresh dialog next time.
            purchaseChoiceDialog = null;
        }
    }

    private void queryProductDetails(int flow) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String productId = "";
        // Only flows 0 and 1 map to a product id, and handleDialogChoice passes only those.
        if (flow == 0) {
            productId = IN_APP_SKU_LIMIT_RELEASE;
        } else if (flow == 1) {
            productId = IN_APP_SKU_HIDE_AD;
        }
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(productDetailsParams, (billingResult, productDetailsResult) -> onProductDetailsLoaded(billingResult, productDetailsResult));
    }

    private void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
        // Only an OK response records the purchase and clears its pending flag.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            recordPurchase(purchase);
            if (purchase.getProducts().contains(IN_APP_SKU_LIMIT_RELEASE)) {
                isLimitReleasePending = false;
            } else if (purchase.getProducts().contains(IN_APP_SKU_HIDE_AD)) {
                isHideAdPending = false;
            }
            // Finishes only once both pending flags are clear, so a restore with two
            // unacknowledged products returns once, after the second acknowledgment.
            if (!isLimitReleasePending && !isHideAdPending) {
                finishWithResult(linkedFlow, 0);
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // The purchase token tells Play which purchase to mark acknowledged.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> onPurchaseAcknowledged(purchase, billingResult));
    }

    private void queryIfPurchaseRequested() {
        // Only the restore flow queries owned purchases on connect; buy flows wait for the dialog
        // choice.
        if (linkedFlow == 2) {
            loadInAppPurchases();
        }
    }

    private void onProductDetailsLoaded(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
            // The query names a single product, so only the first details entry is used; an empty
            // list or any non-OK code finishes with -1.
            if (!productDetailsList.isEmpty()) {
                List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                productList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsList.get(0)).build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
                // The billing UI's outcome arrives later in onPurchasesUpdated, the listener
                // registered when the client was built.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                finishWithResult(linkedFlow, -1);
            }
        } else {
            finishWithResult(linkedFlow, -1);
        }
    }

    private void onPurchasesLoaded(BillingResult billingResult, List list) {
        // An empty list means nothing owned to restore, and the activity finishes with -1.
        if (!list.isEmpty()) {
            processPurchases(list);
        } else {
            finishWithResult(linkedFlow, -1);
        }
    }

    public void startPurchase(int flow) {
        // If the client is not ready, a new client with the same listener replaces it and connects
        // before the product query runs.
        if (billingClient.isReady()) {
            queryProductDetails(flow);
        } else {
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases(pendingPurchasesParams).setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails(flow);
                    } else {
                        finishWithResult(linkedFlow, -1);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result for a finish that does not go through setResult in finishWithResult, such
        // as a caller outside this package.
        setResult(RESULT_OK);
        activity = this;

        LinearLayout paymentLayout = new LinearLayout(this);
        // A plain layout in the window background colour sits behind the dialog and the billing
        // screen.
        paymentLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.windowBackground));
        setContentView(paymentLayout);

        Intent intent = getIntent();
        if (intent != null) {
            linkedFlow = intent.getIntExtra("PurchaseType", -1);
        }

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        // Pending purchases are enabled for one-time products, so purchases can arrive in PENDING
        // state, which the handlers skip.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases(pendingPurchasesParams).setListener(this).build();

        connectIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Releases the Play connection, including a client rebuilt in startPurchase.
            billingClient.endConnection();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissPurchaseDialog();
            finishWithResult(linkedFlow, -1);
            // Back dismisses any dialog, returns -1 with the current flow and consumes the key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // OK with a list handles the new purchases. ITEM_ALREADY_OWNED falls back to querying
        // owned purchases so their receipts can still be returned. Any other code, such as a user
        // cancel, finishes with -1.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchaseUpdates(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            loadInAppPurchases();
        } else {
            finishWithResult(linkedFlow, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (enterOverlap) {
            // Flow 0 opens the dialog with 1 as its default and flow 1 with 2, the values
            // handleDialogChoice maps back to those flows.
            switch (linkedFlow) {
                case 0:
                    showPurchaseDialog(1);
                    break;
                case 1:
                    showPurchaseDialog(2);
                    break;
                default:
                    break;
            }
            enterOverlap = false;
        }
    }
}
