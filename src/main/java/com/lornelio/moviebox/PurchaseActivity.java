/*
 * Runs Google Play in-app billing for two one-time products, the license key and the ad-off
 * feature, in an activity whose mode comes from the "PurchaseType" extra. onCreate builds a
 * BillingClient and connects. In restore mode (2) the connection callback queries owned purchases.
 * In buy modes (0 and 1) onResume shows a choice dialog, and the user's answer starts the product
 * lookup and then the billing flow. Purchases from the query or from onPurchasesUpdated are
 * acknowledged first if needed, then their receipt and signature are kept in fields and a toast is
 * posted. The outcomes end in finishWithResult, which broadcasts those fields and returns them to
 * a caller in this package.
 */
package com.lornelio.moviebox;

import ui.PurchaseDialog;

import utils.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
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
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lornelio.moviebox.application.MovieBoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {
    private Activity activity;
    private PurchaseDialog dialog;

    /**
     * Built in onCreate and rebuilt by startPurchase when it is not ready. onDestroy ends its
     * connection.
     */
    private BillingClient billingClient;

    private int purchaseType = -1;           // 0 - 라이센스키구입,  1 - 광고없애기구입, 2-복원

    private boolean connected;                                   //결제 PlayStore 접속상태

    /**
     * Cleared after the first onResume, so the choice dialog is shown at most once per activity
     * instance.
     */
    boolean needsPurchaseCheck = true;       // 결제 Dialog 현시자리표
    private String licenseReceipt = null;    // PlayStore에서 구입한 License key에 대한 영수증
    private String licenseSignature = null;  // PlayStore에서 구입한 License key에 대한 부명
    private String adOffReceipt = null;      // PlayStore에서 구입한 광고없애기 기능에 대한 영수증
    private String adOffSignature = null;    // PlayStore에서 구입한 광고없애기 기능에 대한 부명

    /**
     * Set by handlePurchases when an already acknowledged purchase is found. It is also sent as
     * the IabRestoreLmitRelease extra and chooses the toast text.
     */
    private boolean licenseRestored = false; // 라이센스키구입 기록 존재 유무
    private boolean adOffRestored = false;   // 광고없애기구입 기록 존재유무
    /**
     * Set only by handlePurchases while an unacknowledged purchase waits for acknowledgement.
     * handlePurchases and onAcknowledged finish only once both pending flags are false.
     */
    private boolean licensePending = false;
    private boolean adOffPending = false;

    /**
     * recordPurchase and handlePurchases post their toasts and the main activity refresh to the
     * main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the restore message when adOffRestored is true and the purchase message otherwise,
     * then marks ad-off as purchased in the application. The flag is read when the posted runnable
     * runs. handlePurchases sets it right after recordPurchase posts this, so a restore normally
     * shows the restore text.
     */
    private void showAdOffRestored(){
        String msg;
        if(adOffRestored == true) {
            msg = MovieBoxApplication.getInstance().getString(R.string.purchase_pronounce_restoring_adoff);
        }
        else{
            msg = MovieBoxApplication.getInstance().getString(R.string.purchase_pronounce_buy_succeed_adoff);
        }
        AppUtils.showToast(activity, msg, Toast.LENGTH_SHORT);

        MovieBoxApplication.getInstance().setAdOffPurchased(true);
    }

    /**
     * Dialog choices are one higher than purchaseType, which matches the dialog type onResume
     * passes. Choice 1 starts purchase type 0 and choice 2 starts type 1. Any other choice
     * finishes with -1.
     */
    private void onDialogChoice(int choice){
        if(choice == 1) {                  // 라이센스키구매시작
            startPurchase(0);
        }else if(choice == 2) {            // 광고없애기구매시작
            startPurchase(1);
        }else {
            finishWithResult(purchaseType, -1);
        }
    }

    /**
     * Asks Play for owned INAPP purchases and passes the answer to onPurchasesQueried. It is used
     * for restore mode and after ITEM_ALREADY_OWNED.
     */
    private void queryPurchases() {
        if (this.billingClient == null) return;

        this.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> onPurchasesQueried(result, purchases)
        );
    }

    /**
     * Keeps the JSON receipt and signature for finishWithResult and posts the matching toast. A
     * purchase listing both products is handled as the license only, and one listing neither is
     * ignored.
     */
    private void recordPurchase(Purchase purchase) {

        if (purchase.getProducts().contains("moviebox_license_key")) {
            handler.post(()->showLicenseRestored());

            licenseReceipt = purchase.getOriginalJson();
            licenseSignature = purchase.getSignature();
        }
        else if (purchase.getProducts().contains("moviebox_ad_off")) {

            handler.post(()->showAdOffRestored());

            adOffReceipt = purchase.getOriginalJson();
            adOffSignature = purchase.getSignature();
        }
    }

    /**
     * Returns early when a dialog is already showing, so repeated calls don't stack dialogs. The
     * dialog is attached to the parent activity when this one is embedded. After show() its window
     * is widened to AppUtils.getDialogWidth and centered. If an exception occurs, the activity
     * stays open with no dialog.
     */
    private void showPurchaseDialog(int dialogType){
        try {
            if (this.dialog != null && dialog.isShowing()) {
                return;
            }

            Activity context = (activity.getParent() == null) ? activity : activity.getParent();
            dialog = new PurchaseDialog(context, R.style.SimpleDialogTheme, dialogType, choice -> onDialogChoice(choice));
            dialog.show();

            Window window = dialog.getWindow();
            if (window == null)
                return;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = AppUtils.getDialogWidth(this);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);

        }catch (Exception e){

        }
    }

    /**
     * Connects the current billingClient and runs the callback only when setup returns OK. Any
     * other setup result drops the callback and leaves connected unchanged. A disconnect clears
     * connected, so the next runWhenConnected reconnects.
     */
    private void connectBilling(Runnable callback) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() { connected = false; }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (callback != null) callback.run();
                }
            }
        });
    }

    /**
     * Packs the stored receipts, signatures and restore flags into one Intent, broadcasts it
     * through the main activity and also sets it as the activity result, then always finishes.
     * Receipt and signature extras are omitted when empty, but restore flags are always added.
     * PurchaseType comes from the parameter and IabSKU from the field, so restore mode (field 2)
     * adds no SKU.
     */
    private void finishWithResult(int purchaseType, int result){
        // the result is only reported to a caller from this app
        if (getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.lornelio.moviebox")) {
            Intent out = new Intent();

            out.putExtra("PurchaseType", purchaseType);
            if(!TextUtils.isEmpty(licenseReceipt)) out.putExtra("IabReceiptLmitRelease", licenseReceipt);
            if(!TextUtils.isEmpty(licenseSignature)) out.putExtra("IabSignLmitRelease", licenseSignature);
            out.putExtra("IabRestoreLmitRelease", licenseRestored);

            if(!TextUtils.isEmpty(adOffReceipt)) out.putExtra("IabReceiptHideAd", adOffReceipt);
            if(!TextUtils.isEmpty(this.adOffSignature)) out.putExtra("IabSignHideAd", this.adOffSignature);
            out.putExtra("IabRestoreHideAd", adOffRestored);

            if(this.purchaseType == 0)
                out.putExtra("IabSKU", "moviebox_license_key");
            else if(this.purchaseType == 1)
                out.putExtra("IabSKU", "moviebox_ad_off");

            // On API 26 and later the URI read and write grant flags are removed, so the result
            // grants no URI permissions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                out.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                out.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            out.setAction("com.lornelio.moviebox.purchase.result");
            out.putExtra("PurchaseResult", result);
            // setPackage limits delivery of the broadcast to receivers in com.lornelio.moviebox.
            out.setPackage("com.lornelio.moviebox");
            Log.d("FrameTabActivity", ">>>>>>>>finishPurchase");
            MovieBoxApplication.getInstance().getMainActivity().sendBroadcast(out);

            setResult(result, out);
        }
        finish();
    }

    /**
     * Handles the restore query. Purchases not in the PURCHASED state are skipped. For each
     * PURCHASED license or ad-off purchase, an acknowledged one is recorded and flagged as
     * restored, and an unacknowledged one is marked pending and sent for acknowledgement. Example:
     * an acknowledged license plus an unacknowledged ad-off sets licenseRestored and adOffPending,
     * so this method doesn't finish. onAcknowledged later clears adOffPending and finishes with
     * OK.
     */
    private void handlePurchases(List<Purchase> purchases) {
        // 0 once an acknowledged purchase was found, -1 otherwise
        int result = -1;

        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains("moviebox_license_key")) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;

                if (!purchase.isAcknowledged()) {
                    licensePending = true;
                    acknowledgeWhenConnected(purchase);
                }
                else {
                    recordPurchase(purchase);
                    licenseRestored = true;
                    result = BillingClient.BillingResponseCode.OK;
                }
            }
            else if (purchase.getProducts().contains("moviebox_ad_off")) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;

                if (!purchase.isAcknowledged()) {
                    adOffPending = true;
                    acknowledgeWhenConnected(purchase);
                }
                else {
                    recordPurchase(purchase);
                    adOffRestored = true;
                    result = BillingClient.BillingResponseCode.OK;
                }
            }
        }

        // The refresh is posted whenever anything was restored, even when finishing waits for
        // pending acknowledgements.
        if (this.licenseRestored || this.adOffRestored)
        {
            handler.post(PurchaseActivity::refreshAfterPurchase);
        }

        // Passes 2 explicitly as the reported type, whatever purchaseType holds.
        if (!licensePending && !adOffPending) {
            finishWithResult(2, result);
        }
    }

    /**
     * Handles purchases reported after a billing flow. An acknowledged purchase is recorded and
     * finishes at once with OK and the current purchaseType. An unacknowledged one is acknowledged
     * first. This method sets no pending flags, so onAcknowledged finds both false and finishes
     * after its first success.
     */
    private void handleUpdatedPurchases(List<Purchase> purchases){

        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains("moviebox_license_key") ||
                    purchase.getProducts().contains("moviebox_ad_off")) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;

                if (!purchase.isAcknowledged()) {
                    acknowledgeWhenConnected(purchase);
                } else {
                    recordPurchase(purchase);
                    finishWithResult(purchaseType, BillingClient.BillingResponseCode.OK);
                }
            }
        }
    }
    /**
     * Nulling the field lets the showing check in showPurchaseDialog start fresh.
     */
    private void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Looks up one INAPP product: type 0 maps to the license key and type 1 to ad-off. The answer
     * goes to launchBillingFlow.
     */
    private void queryProductDetails(int type){
        String SKU = "";
        if(type == 0)
        {
            SKU = "moviebox_license_key";
        }
        else if(type == 1)
        {
            SKU = "moviebox_ad_off";
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (result, productDetails) ->
                launchBillingFlow(result, productDetails));
    }

    /**
     * A non-OK acknowledgement returns without recording or finishing, and any pending flag stays
     * set. On success it records the purchase, clears that product's pending flag and finishes
     * with OK once neither product is pending.
     */
    private void onAcknowledged(Purchase purchase, BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;

        recordPurchase(purchase);

        if (purchase.getProducts().contains("moviebox_license_key"))
            licensePending = false;
        else if(purchase.getProducts().contains("moviebox_ad_off"))
            adOffPending = false;

        if (!licensePending && !adOffPending)
            finishWithResult(purchaseType, BillingClient.BillingResponseCode.OK);
    }

    /**
     * Acknowledges by purchase token. The original Purchase is captured so onAcknowledged can
     * record it.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        this.billingClient.acknowledgePurchase(acknowledge, result -> onAcknowledged(purchase, result));
    }

    private void acknowledgeWhenConnected(Purchase purchase) {
        // Waits until a connection has reported OK before acknowledging, reconnecting if needed.
        runWhenConnected(() -> acknowledgePurchase(purchase));
    }

    /**
     * onCreate calls this on a freshly built client. Once setup returns OK, purchases are queried
     * only in restore mode.
     */
    private void connectIfNotReady() {
        if (!this.billingClient.isReady()) {
            connectBilling(this::queryPurchasesIfRequested);
        }
    }

    /**
     * Uses the connected flag rather than isReady. While the flag is false, each call starts a new
     * connection, and an OK setup then runs the callback.
     */
    private void runWhenConnected(Runnable callback){
        if (connected)          // 결제가 Play Store 와 련결되였는가를 표식하는 변수
            callback.run();
        else
            connectBilling(callback);
    }

    private void queryPurchasesIfRequested() {
        // Buy modes skip the query and wait for the user's choice in the dialog.
        if (purchaseType == 2)
            queryPurchases();
    }

    /**
     * Static so it can be posted as a method reference. It reaches the main activity through the
     * application singleton.
     */
    private static void refreshAfterPurchase() {
        MovieBoxApplication.getInstance().getMainActivity().refreshPurchaseState();
    }

    /**
     * A failed query or an empty list returns without finishing, so the activity stays open.
     * Otherwise it opens the Play purchase flow for the first returned product, and the outcome
     * arrives in onPurchasesUpdated.
     */
    private void launchBillingFlow(BillingResult queryResult, List productDetailsList) {
        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty())
        {
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails((ProductDetails) productDetailsList.get(0))
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        this.billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * The result code is not checked. An empty list finishes with -1, so a restore with nothing
     * owned reports failure.
     */
    private void onPurchasesQueried(BillingResult result, List purchases) {
        if (!purchases.isEmpty())
            handlePurchases(purchases);
        else
            finishWithResult(purchaseType, -1);
    }

    /**
     * Follows showAdOffRestored for the license: licenseRestored picks the restore or purchase
     * text, then the license is marked purchased in the application.
     */
    private void showLicenseRestored(){
        String msg;
        if(licenseRestored == true) {
            msg = MovieBoxApplication.getInstance().getString(R.string.purchase_pronounce_restoring_license);
        }
        else{
            msg = MovieBoxApplication.getInstance().getString(R.string.purchase_pronounce_buy_succeed_license);
        }
        AppUtils.showToast(activity, msg, Toast.LENGTH_SHORT);

        MovieBoxApplication.getInstance().setLicensePurchased(true);
    }

    /**
     * When the client is ready it queries product details directly. Otherwise it builds a new
     * client with this activity as listener and connects. An OK setup goes on to the query, while
     * any other result is only logged and the activity stays open. This path never updates
     * connected.
     */
    public void startPurchase(int type) {
        if (this.billingClient.isReady()) {
            queryProductDetails(type);
        }
        else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails(type);
                    }
                    else
                    {
                        Log.d("InappBilling", "Error " + billingResult.getDebugMessage() );
                    }
                }
            });
        }
    }

    /**
     * setResult(RESULT_OK) gives a default result until finishWithResult replaces it. purchaseType
     * stays -1 when the extra is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_OK);

        activity = this;

        LinearLayout container = new LinearLayout(this);
        container.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        setContentView(container);

        Intent intent = getIntent();
        if(intent != null){
            this.purchaseType = intent.getIntExtra("PurchaseType", -1);
        }

        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        connectIfNotReady();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (this.billingClient != null)
        {
            this.billingClient.endConnection();
        }
    }

    /**
     * Back dismisses any dialog, finishes with -1 for the current type and consumes the key. Other
     * keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dismissDialog();
                finishWithResult(purchaseType, -1);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * OK with a list goes to handleUpdatedPurchases. ITEM_ALREADY_OWNED re-queries owned purchases
     * so they pass through handlePurchases. Every other case, including a user cancel and OK with
     * a null list, finishes with -1.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handleUpdatedPurchases(purchases);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        }
        else {
            finishWithResult(purchaseType, -1);
        }
    }

    /**
     * Only buy modes show a dialog: type 0 uses dialog type 1 and type 1 uses dialog type 2. The
     * flag is cleared regardless, so later resumes, such as returning from the Play purchase flow,
     * don't reopen it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (needsPurchaseCheck) {
            if(purchaseType == 0)
                showPurchaseDialog(1);
            else if(purchaseType == 1)
                showPurchaseDialog(2);

            needsPurchaseCheck = false;
        }
    }
}
