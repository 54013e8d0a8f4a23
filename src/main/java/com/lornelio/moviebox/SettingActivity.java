/*
 * Builds and runs the app's settings screen as one ListView whose rows are SettingInfo objects in
 * settingList, rebuilt from scratch by buildSettingList from preferences, the application's server
 * config, license and ad state, and passcode state. Rows with negative ids draw as section
 * headers. Other rows are routed by id to preference writes, in-app broadcasts, child screens,
 * purchases or server bonus requests. While the app is unlicensed, a one-second timer counts down
 * the remaining ad-free seconds kept in the validUseTime preference and redraws only that row.
 * Server status checks on resume, billing price queries and broadcasts from other parts of the app
 * all end in a rebuild and an adapter refresh.
 */
package com.lornelio.moviebox;

import dialog.DialogHelper;
import dialog.NameInputDialog;

import database.AppDatabase;
import network.ApiClient;
import listener.ApiCallback;
import listener.BookmarkEditListener;
import listener.ConfirmListener;
import security.PasscodeManager;
import util.AppUtils;
import util.BitmapUtils;
import util.DateFormatter;
import util.FileManager;
import util.IntentOpener;
import util.NetworkUtils;
import util.PrefUtils;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.IOSSwitchButton;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.SettingInfo;
import com.lornelio.moviebox.passcode.PasscodeManagePasswordActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings activity. It also receives the choice-dialog callbacks used by the guide popup and is
 * the purchases listener given to the billing client. All list state lives in settingList, which
 * the inner adapter reads directly.
 */
public class SettingActivity extends BaseActivity implements DialogHelper.DialogListener, PurchasesUpdatedListener {
    /**
     * Points at the same object that sits in settingList for the remaining-time row (id 21), so
     * updateValidTimeItem can find its index with indexOf. It is assigned only while the app is
     * unlicensed; after a rebuild without that row, the old object is no longer in the list and
     * the update stops early.
     */
    private SettingInfo validTimeInfo;
    /**
     * Same role as validTimeInfo, for the review-bonus row (id 24). updateReviewBonusItem locates
     * the row by this instance, so it must be the exact object added to settingList.
     */
    private SettingInfo reviewBonusInfo;
    private ListView listView = null;
    /**
     * Cleared and refilled in place by buildSettingList rather than replaced. The adapter reads
     * this field on every call, so any rebuild must be followed by notifyDataSetChanged or a
     * per-row rebind before the view matches it again.
     */
    private ArrayList<SettingInfo> settingList = new ArrayList<>();
    private SettingListAdapter adapter = null;
    /**
     * Set during each buildSettingList. When it is true, the review-bonus row takes the place of
     * the plain rating row (id 18), so only one store-rating entry is listed.
     */
    private boolean reviewBonusAdded = false;
    /**
     * Keeps checkServerStatus from starting a second request while one is in flight. It becomes
     * true only when checkStatus reports that a request was started, and each of the three
     * callbacks clears it.
     */
    private boolean requesting = false;
    /**
     * Holds the invitation-code input dialog, so that at most one is open. Every path that closes
     * it also nulls it.
     */
    private NameInputDialog confirmDialog2;
    /**
     * Filled from the guide response in showGuideIfNeeded and opened when the guide dialog's
     * positive button is chosen. While it stays empty, openGuideUrl does nothing.
     */
    private String guideUrl = "";
    /**
     * Request type that requestTwitterBonus sends when the tweet-success broadcast arrives.
     * shareImageToTwitter sets it to 1 and openInviteShare sets it to 6, so the claim matches
     * whichever share was started last.
     */
    private int shareRequestType = 1; // twitter
    /**
     * Created while the activity is constructed on the main thread, so its delayed tasks (row
     * refreshes, status polling) run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Adapter over settingList. Each row layout holds every kind of widget (title, editable field,
     * clear button, icon, value text, switch, header strip, arrow). Binding shows or hides them by
     * the row's id, enabled flag, switch state and display type, and reuses views through
     * ItemViewHolder.
     */
    private class SettingListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        SettingListAdapter() {
            // The inflater is taken from the enclosing activity's system services once, when the
            // adapter is created.
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return settingList.size();
        }

        public Object getItem(int position) {
            return settingList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row. An out-of-range position returns a view with nothing bound. Negative ids
         * become section headers. A switch state of 1 or 2 gives a title-plus-switch row and
         * returns early. Otherwise display type 0 shows the value in the inline EditText, and any
         * other display type shows it as text beside an icon. Since views are recycled, every
         * branch sets visibility, colours, margins and listeners explicitly, so nothing from the
         * row previously drawn in this view carries over.
         */
        public View getView(int position, View view, ViewGroup parent) {
            SettingInfo setInfo = null;
            if (settingList != null && position >= 0 && position < settingList.size()) {
                setInfo = settingList.get(position);
            }
            ItemViewHolder holder;
            if (view == null) {
                holder = new ItemViewHolder();
                view = inflater.inflate(R.layout.setting_item, parent, false);
                holder.rootLayout = view.findViewById(R.id.setting_item_root);
                holder.titleView = view.findViewById(R.id.setting_item_title);
                holder.inputView = view.findViewById(R.id.setting_item_edit_text);
                holder.clearButton = view.findViewById(R.id.setting_item_clear_button);
                holder.iconView = view.findViewById(R.id.setting_item_image);
                // The icon bitmap is decoded only when a new row view is inflated; recycled views
                // keep the one already set.
                holder.iconView.setImageBitmap(BitmapUtils.decodeResource(context, R.drawable.ic_dl_arrow));
                holder.valueView = view.findViewById(R.id.setting_item_value);
                holder.switchView = view.findViewById(R.id.setting_item_switch);
                holder.switchView.setImages(context, R.drawable.btn_ios_on, R.drawable.ios_knob_off, R.drawable.ios_bar_off, R.drawable.ios_knob_on);
                holder.sectionHeaderView = view.findViewById(R.id.setting_section_top_view);
                holder.sectionDivider = view.findViewById(R.id.setting_section_top_line);
                holder.arrowView = view.findViewById(R.id.setting_item_next);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
                // On reuse the switch images are applied again before the row is bound.
                holder.switchView.setImages(context, R.drawable.btn_ios_on, R.drawable.ios_knob_off, R.drawable.ios_bar_off, R.drawable.ios_knob_on);
            }
            // With no model for this position, the view goes back as it is, with whatever it
            // showed before.
            if (setInfo == null) {
                return view;
            }
            // Header row: tinted background, grey title, every item widget hidden, and a
            // full-width divider with zero margins.
            if (setInfo.getId() < 0) {
                holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.setting_seperator_background_color));
                holder.titleView.setText(setInfo.getTitle());
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.setting_item_text_disable_color));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.inputView.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.sectionHeaderView.setVisibility(View.VISIBLE);
                holder.sectionHeaderView.setBackgroundColor(ContextCompat.getColor(context, R.color.setting_background_color));
                holder.sectionDivider.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.INVISIBLE);
                holder.sectionDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.setting_background_color));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.sectionDivider.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.sectionDivider.setLayoutParams(params);
                // Replaces any item click listener left from an earlier binding of this recycled
                // view, so tapping a header does nothing.
                holder.rootLayout.setOnClickListener(v -> ignoreClick(v));
            } else {
                // A disabled row greys the title and value and disables the switch. The value
                // colour is not set from getValueColor in this branch, so disabled rows always
                // show the grey colour.
                if (setInfo.getEnabled() == 0) {
                    holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.setting_item_text_disable_color));
                    holder.valueView.setTextColor(ContextCompat.getColor(context, R.color.setting_item_text_disable_color));
                    holder.switchView.setEnabled(false);
                    holder.arrowView.setVisibility(View.INVISIBLE);
                } else {
                    // A value colour of 0 means none was set, and the default title colour is
                    // used.
                    if (setInfo.getValueColor() != 0) {
                        holder.valueView.setTextColor(ContextCompat.getColor(context, setInfo.getValueColor()));
                    } else {
                        holder.valueView.setTextColor(ContextCompat.getColor(context, R.color.chan2_title_text_color));
                    }
                    if (setInfo.getArrow() == 1) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.INVISIBLE);
                    }
                    holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.chan2_title_text_color));
                    holder.switchView.setEnabled(true);
                }
                holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.popup_background_color));
                holder.titleView.setText(setInfo.getTitle());
                // Item titles are indented 20dp against the headers' 10dp; the divider below gets
                // a matching 20dp left margin.
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
                holder.inputView.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.switchView.setVisibility(View.VISIBLE);
                holder.sectionHeaderView.setVisibility(View.GONE);
                holder.sectionDivider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.sectionDivider.getLayoutParams();
                params.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
                holder.sectionDivider.setLayoutParams(params);
                final SettingInfo settingInfo = setInfo;
                // 0 means no switch, 1 means off and 2 means on; the switch blocks below are
                // chosen by this value.
                final int tempType = setInfo.getSwitchState();
                // The old listener is removed before setChecked. Otherwise, on a recycled view,
                // the programmatic change would reach onToggleChanged for the setting that was
                // drawn there before.
                holder.switchView.setOnCheckedChangeListener(null);
                if (tempType > 0) {
                    holder.switchView.setChecked(tempType == 2);
                    holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(settingInfo, buttonView, isChecked));
                }
                holder.rootLayout.setOnClickListener(v -> onItemClicked(settingInfo, v));
                // Case 0 hides only the switch and goes on to the value display below. Cases 1 and
                // 2 leave just the title and switch visible and return before the value code runs.
                switch (tempType) {
                    case 0:
                        holder.switchView.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.inputView.setVisibility(View.GONE);
                        holder.clearButton.setVisibility(View.GONE);
                        holder.iconView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.GONE);
                        holder.switchView.setVisibility(View.VISIBLE);
                        holder.switchView.setChecked(false);
                        return view;
                    case 2:
                        holder.inputView.setVisibility(View.GONE);
                        holder.clearButton.setVisibility(View.GONE);
                        holder.iconView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.GONE);
                        holder.switchView.setVisibility(View.VISIBLE);
                        holder.switchView.setChecked(true);
                        return view;
                }
                // Display type 0 shows the value inside the EditText. For rows built with an empty
                // value, the field and clear button stay hidden and only the title shows.
                if (setInfo.getDisplayType() == 0) {
                    holder.iconView.setVisibility(View.GONE);
                    holder.valueView.setVisibility(View.GONE);
                    String text = setInfo.getValue();
                    if (!TextUtils.isEmpty(text)) {
                        holder.inputView.setVisibility(View.VISIBLE);
                        holder.inputView.setText(text);
                        if (setInfo.getValueColor() != 0) {
                            holder.inputView.setTextColor(ContextCompat.getColor(context, setInfo.getValueColor()));
                        } else {
                            holder.inputView.setTextColor(ContextCompat.getColor(context, R.color.chan2_title_text_color));
                        }
                        // The clear button starts hidden; the text watcher below shows it once the
                        // field is edited and has text.
                        holder.clearButton.setVisibility(View.GONE);
                        // Rows 21 (remaining time) and 26 (invitation remaining) reuse the
                        // EditText only to show text, so it is disabled there. Every other row
                        // reaching this branch with a value gets an editable field with key,
                        // editor-action, watcher and clear-button handlers.
                        if (setInfo.getId() != 21 && setInfo.getId() != 26) {
                            holder.inputView.setEnabled(true);
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.inputView.getLayoutParams();
                            params2.setMargins(0, 0, SettingActivity.this.context.getResources().getDimensionPixelSize(R.dimen.settings_edittext_margin1), 0);
                            holder.inputView.setLayoutParams(params2);
                            final ItemViewHolder itemHolder = holder;
                            holder.inputView.setOnEditorActionListener((v, actionId, event) -> onUrlEditorAction(itemHolder, settingInfo, position, v, actionId, event));
                            holder.inputView.setOnKeyListener((v, keyCode, event) -> onUrlKeyPressed(itemHolder, settingInfo, position, v, keyCode, event));
                            holder.inputView.setOnEditorActionListener((v, actionId, event) -> onUrlEditorDone(itemHolder, settingInfo, position, v, actionId, event));
                            // Moves the field's right margin between two dimensions so the text
                            // doesn't run under the clear button while it is visible. Emptying the
                            // field hides the button and restores the narrower margin.
                            TextWatcher watcher = new TextWatcher() {
                                public void afterTextChanged(Editable s) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.inputView.getLayoutParams();
                                    if (!itemHolder.inputView.getText().toString().isEmpty()) {
                                        itemHolder.clearButton.setVisibility(View.VISIBLE);
                                        params.setMargins(0, 0, SettingActivity.this.context.getResources().getDimensionPixelSize(R.dimen.settings_edittext_margin2), 0);
                                    } else {
                                        itemHolder.clearButton.setVisibility(View.GONE);
                                        params.setMargins(0, 0, SettingActivity.this.context.getResources().getDimensionPixelSize(R.dimen.settings_edittext_margin1), 0);
                                    }
                                    itemHolder.inputView.setLayoutParams(params);
                                }

                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            };
                            holder.inputView.addTextChangedListener(watcher);
                            // Clearing the field sets empty text, which makes the watcher hide the
                            // button again.
                            holder.clearButton.setOnClickListener(v -> clearUrlField(itemHolder, v));
                        } else {
                            holder.inputView.setEnabled(false);
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.inputView.getLayoutParams();
                            params2.setMargins(0, 0, SettingActivity.this.context.getResources().getDimensionPixelSize(R.dimen.settings_edittext_margin1), 0);
                            holder.inputView.setLayoutParams(params2);
                        }
                    } else {
                        holder.inputView.setVisibility(View.GONE);
                        holder.clearButton.setVisibility(View.GONE);
                    }
                } else {
                    // Any nonzero display type shows an icon and the value as plain text; the
                    // editable field is never shown for these rows.
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.inputView.setVisibility(View.GONE);
                    holder.clearButton.setVisibility(View.GONE);
                    String text = setInfo.getValue();
                    if (!TextUtils.isEmpty(text)) {
                        holder.valueView.setVisibility(View.VISIBLE);
                        if (setInfo.getId() == 5) {
                            holder.valueView.setText(setInfo.getValue());
                        } else {
                            holder.valueView.setText(text);
                        }
                    } else {
                        holder.valueView.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }

        /**
         * Used as the header rows' click handler so that taps on them are swallowed.
         */
        private static void ignoreClick(View v) {
        }

        /**
         * Handles the Enter key in an editable row's field: it hides the keyboard and returns
         * true, which consumes the key for every such row. Only row 8 (default browser URL) saves
         * anything. A value that AppUtils.isValidUrl accepts is stored as DefaultUrl; otherwise
         * the field and the preference are both reset to the fixed fallback URL. The row is then
         * rebuilt on the next UI loop pass.
         */
        private boolean onUrlKeyPressed(ItemViewHolder itemViewHolder, SettingInfo infoRef, int position, View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                SettingActivity.this.hideSoftKeyboard(itemViewHolder.inputView);
                if (infoRef.getId() == 8) {
                    if (AppUtils.isValidUrl(itemViewHolder.inputView.getText().toString())) {
                        PrefUtils.putString(SettingActivity.this.context, "MovieBox", "DefaultUrl", itemViewHolder.inputView.getText().toString());
                    } else {
                        itemViewHolder.inputView.setText("http://www.google.com");
                        PrefUtils.putString(SettingActivity.this.context, "MovieBox", "DefaultUrl", "http://www.google.com");
                    }
                    SettingActivity.this.refreshRowDelayed(position);
                }
                return true;
            }
            return false;
        }

        /**
         * Empties the field; the text watcher then hides this button.
         */
        private static void clearUrlField(ItemViewHolder itemViewHolder, View clickedView) {
            itemViewHolder.inputView.setText("");
        }

        /**
         * Rows 9 (clear history) and 10 (clear cache) run at once, without the enabled or header
         * checks. Every other id goes through handleItemAction, which applies those checks.
         */
        private void onItemClicked(SettingInfo infoRef, View clickedView) {
            if (infoRef.getId() == 9) {
                // History and records are cleared through FileManager, and then web cookies are
                // cleared too.
                FileManager.getInstance(SettingActivity.this.context).clearHistory();
                FileManager.getInstance(SettingActivity.this.context).clearRecords();
                clearWebDataAndToast(SettingActivity.this.context);
            } else if (infoRef.getId() == 10) {
                clearCacheAndToast();
            } else {
                handleItemAction(infoRef);
            }
        }

        private void clearWebDataAndToast(Context baseContext) {
            // Passing null starts cookie removal without waiting for a result; flush then asks the
            // cookie store to persist its current state.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            AppUtils.showToast(SettingActivity.this.context, getString(R.string.target_complete_message), 200);
        }

        /**
         * Clears the cache held by AppDatabase and shows the completion toast with the same 200
         * argument used after clearing history.
         */
        private void clearCacheAndToast() {
            AppDatabase.getInstance(SettingActivity.this.context).clearCache();
            AppUtils.showToast(SettingActivity.this.context, getString(R.string.target_complete_message), 200);
        }

        /**
         * Click dispatcher for the remaining ids. It ignores null rows, disabled rows and headers,
         * so rows built with enabled 0 (for example the license row once licensed) do nothing when
         * tapped. Unlisted ids fall through with no action.
         */
        private void handleItemAction(SettingInfo infoRef) {
            if (infoRef == null) return;
            if (infoRef.getEnabled() == 0) return;
            if (infoRef.getId() < 0) return;
            switch (infoRef.getId()) {
                case 0:
                    // Rows 0, 19 and 20 pass 0, 1 and 2 to startPurchase.
                    startPurchase(0);
                    break;
                case 1:
                    // Each navigation row opens a child screen through startNavActivityForResult
                    // with its own request code.
                    startNavActivityForResult(28737, null, true);
                    break;
                case 3: {
                    // Opens the passcode screen with type 2, a confirmation message and request
                    // code 2. This row is enabled only while a passcode is set.
                    Intent empIntent = new Intent(SettingActivity.this.context, PasscodeManagePasswordActivity.class);
                    empIntent.putExtra("type", 2);
                    empIntent.putExtra("message", getString(R.string.confirm_message));
                    SettingActivity.this.startActivityForResult(empIntent, 2);
                    break;
                }
                case 5:
                    startNavActivityForResult(28738, null, true);
                    break;
                case 11:
                    startNavActivityForResult(28746, null, true);
                    break;
                case 14:
                    startNavActivityForResult(28748, null, true);
                    break;
                case 16: {
                    Intent linkIntent = new Intent();
                    // The WebViewType extra picks which page the web screen loads: 0 here, 1 for
                    // Q&A, 2 for help, 3 for the privacy row and 4 for config-supplied links. Rows
                    // 16 and 35 share a request code and differ only in this extra.
                    linkIntent.putExtra("WebViewType", 0);
                    startNavActivityForResult(28741, linkIntent, true);
                    break;
                }
                case 17: {
                    Intent qaIntent = new Intent();
                    qaIntent.putExtra("WebViewType", 1);
                    startNavActivityForResult(28742, qaIntent, true);
                    break;
                }
                case 18:
                    openMarketForRating(reviewBonusAdded);
                    break;
                case 19:
                    startPurchase(1);
                    break;
                case 20:
                    startPurchase(2);
                    break;
                case 22:
                    shareImageToTwitter();
                    break;
                case 23:
                    // The rewarded ad is shown only when rewards are enabled, the ad object exists
                    // and it reports ready; in every other case the tap does nothing.
                    if (app.rewardAdEnabled && app.adManager.rewardedAd != null) {
                        if (app.adManager.rewardedAd.isReady()) {
                            MovieBoxApplication.getInstance().adManager.showRewardedAd();
                        }
                    }
                    break;
                case 24:
                    // The review bonus can be started once. Setting app.reviewed makes
                    // updateReviewBonusItem rebuild row 24 with enabled 0, so later taps stop at
                    // the enabled check above.
                    if (!app.reviewed) {
                        openMarketForRating(reviewBonusAdded);
                        app.reviewed = true;
                        updateReviewBonusItem();
                        refreshCache();
                    }
                    break;
                case 25:
                    startNavActivityForResult(28745, null, true);
                    break;
                case 27: {
                    // Copies the configured twit_id to the clipboard as plain text. The toast is
                    // shown even when no clipboard service is returned.
                    String twitterId = app.getConfigString("twit_id", "");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("invitation", twitterId);
                        clipboard.setPrimaryClip(clip);
                    }
                    AppUtils.showToast(SettingActivity.this.context, getString(R.string.setting_invite_code_clipboard_message), 0);
                    break;
                }
                case 28:
                    showInvitationCodeDialog();
                    break;
                case 29: {
                    Intent guideIntent = new Intent();
                    guideIntent.putExtra("WebViewType", 2);
                    startNavActivityForResult(28744, guideIntent, true);
                    break;
                }
                case 30: {
                    // setPackage keeps this broadcast inside the app's own package.
                    Intent receiverIntent = new Intent("com.lornelio.moviebox.show.ad.webview");
                    receiverIntent.setPackage("com.lornelio.moviebox");
                    SettingActivity.this.sendBroadcast(receiverIntent);
                    break;
                }
                case 35:
                    Intent termsIntent = new Intent();
                    termsIntent.putExtra("WebViewType", 3);
                    startNavActivityForResult(28741, termsIntent, true);
                    break;
                case 36:
                    // Rows with id 36 come from the webpage_access_string config list. A URL
                    // ending in target=_external opens in the external browser; any other URL
                    // opens in the in-app web view with the row title as its title.
                    if (TextUtils.isEmpty(infoRef.getUrl())) break;
                    if (infoRef.getUrl().endsWith("target=_external")) {
                        AppUtils.openBrowser(context, infoRef.getUrl());
                    } else {
                        Intent linkIntent = new Intent();
                        linkIntent.putExtra("WebViewType", 4);
                        linkIntent.putExtra("WebViewTitle", infoRef.getTitle());
                        linkIntent.putExtra("WebViewUrl", infoRef.getUrl());
                        startNavActivityForResult(28751, linkIntent, true);
                    }
                    break;
                case 39:
                    openInviteShare();
                    break;
                case 40:
                    openShareActivity();
                    break;
            }
        }

        /**
         * Editor-action handler. It reacts to the Go, Done, Next, Send and Search actions, or to
         * an Enter key-down delivered with the event. For row 8 it stores the text as DefaultUrl
         * exactly as typed, without URL validation, and schedules a rebuild of the row.
         */
        private boolean onUrlEditorAction(ItemViewHolder itemViewHolder, SettingInfo infoRef, int position, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                SettingActivity.this.hideSoftKeyboard(itemViewHolder.inputView);
                if (infoRef.getId() == 8) {
                    PrefUtils.putString(SettingActivity.this.context, "MovieBox", "DefaultUrl", itemViewHolder.inputView.getText().toString());
                    SettingActivity.this.refreshRowDelayed(position);
                }
                return true;
            }
            return false;
        }

        /**
         * Reacts to the same triggers as onUrlEditorAction, but validates row 8's text like
         * onUrlKeyPressed. Invalid input resets both the field and the stored DefaultUrl to the
         * fallback URL before the row is rebuilt.
         */
        private boolean onUrlEditorDone(ItemViewHolder itemViewHolder, SettingInfo infoRef, int position, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                SettingActivity.this.hideSoftKeyboard(itemViewHolder.inputView);
                if (infoRef.getId() == 8) {
                    if (AppUtils.isValidUrl(itemViewHolder.inputView.getText().toString())) {
                        PrefUtils.putString(SettingActivity.this.context, "MovieBox", "DefaultUrl", itemViewHolder.inputView.getText().toString());
                    } else {
                        itemViewHolder.inputView.setText("http://www.google.com");
                        PrefUtils.putString(SettingActivity.this.context, "MovieBox", "DefaultUrl", "http://www.google.com");
                    }
                    SettingActivity.this.refreshRowDelayed(position);
                }
                return true;
            }
            return false;
        }

        /**
         * Switch listener; passes only the setting and the new checked state on to applyToggle.
         */
        private void onToggleChanged(SettingInfo infoRef, CompoundButton buttonView, boolean isChecked) {
            applyToggle(infoRef, isChecked);
        }

        /**
         * Maps a switch row's id to a boolean preference key, sending any side-effect broadcast
         * first. Once a key is found, the new state is saved and the row model's switch state
         * updated. Row 2 (passcode) leaves the key empty, so it returns before saving. Its switch
         * shows PasscodeManager's state again at the next rebuild rather than the tapped value.
         */
        private void applyToggle(SettingInfo infoRef, boolean isChecked) {
            if (infoRef == null) return;
            if (infoRef.getEnabled() == 0) return;
            String prefKey = "";
            switch (infoRef.getId()) {
                case 2:
                    // With a passcode set, 1 is used as both the screen type and the request code;
                    // without one, 0 is used for both.
                    int isPasscodeEnabled = PasscodeManager.getInstance().getSetting().isEnabled() ? 1 : 0;
                    Intent passIntent = new Intent(SettingActivity.this.context, PasscodeManagePasswordActivity.class);
                    passIntent.putExtra("type", isPasscodeEnabled);
                    SettingActivity.this.startActivityForResult(passIntent, isPasscodeEnabled);
                    prefKey = "";
                    break;
                case 7:
                    prefKey = "ThumbDisplayOnDownloading";
                    break;
                case 4:
                    Intent intent = new Intent("com.lornelio.moviebox.refresh.content.list");
                    intent.setPackage("com.lornelio.moviebox");
                    SettingActivity.this.sendBroadcast(intent);
                    prefKey = "VideoThumbDisplay";
                    break;
                case 6:
                    // Turning mobile-data downloading off while on a mobile network also
                    // broadcasts a pause for all download tasks. Turning it on, or turning it off
                    // on another network, only saves the preference.
                    if (!isChecked) {
                        if (NetworkUtils.isMobileNetwork(SettingActivity.this.context)) {
                            Intent broadcastIntent = new Intent("com.lornelio.moviebox.downloadtask.all.pause");
                            broadcastIntent.setPackage("com.lornelio.moviebox");
                            SettingActivity.this.sendBroadcast(broadcastIntent);
                        }
                    }
                    prefKey = "3GDownload";
                    break;
                case 12:
                    prefKey = "FinishTimeMemo";
                    break;
                case 13:
                    // Turning background playback off broadcasts the player-finished action;
                    // turning it on only saves the preference.
                    if (!isChecked) {
                        Intent finishIntent = new Intent("com.lornelio.moviebox.player.finished");
                        finishIntent.setPackage("com.lornelio.moviebox");
                        SettingActivity.this.sendBroadcast(finishIntent);
                    }
                    prefKey = "PlayingBackground";
                    break;
                case 37:
                    Intent intent2 = new Intent("com.lornelio.moviebox.webpage.addbtn.show");
                    intent2.setPackage("com.lornelio.moviebox");
                    SettingActivity.this.sendBroadcast(intent2);
                    prefKey = "WebPageAddShow";
                    break;
                case 38:
                    prefKey = "DownloadFileRename";
                    break;
            }
            if (TextUtils.isEmpty(prefKey)) return;
            // The row model is updated along with the preference, so a later rebind of a recycled
            // view draws the new state instead of the one the row was built with.
            PrefUtils.putBoolean(SettingActivity.this.context, "MovieBox", prefKey, isChecked);
            infoRef.setSwitchState(isChecked ? 2 : 1);
        }

        /**
         * Caches the row's child views on the row view's tag, so findViewById runs only when a
         * view is first inflated.
         */
        private static class ItemViewHolder {
            RelativeLayout rootLayout;
            TextView titleView;
            EditText inputView;
            RecycleExceptionImageView clearButton;
            RecycleExceptionImageView iconView;
            TextView valueView;
            IOSSwitchButton switchView;
            View sectionHeaderView;
            View sectionDivider;
            View arrowView;

            private ItemViewHolder() {
            }
        }
    }

    /**
     * Receives the app's internal broadcasts and keeps the list current. Registration succeeding
     * restarts or stops the countdown and rebuilds. Purchase actions rebuild on the next loop pass
     * with per-row rebinds. Setting changes and bonus extensions rebuild at once. The share-posted
     * actions claim their bonus, one action opens Q&A, and the point refresh runs a server status
     * check. Exceptions during rebuilds are swallowed.
     */
    private final BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            switch (action) {
                case "com.lornelio.moviebox.tweet.success":
                    requestTwitterBonus();
                    break;
                case "com.lornelio.moviebox.device.regist.success":
                    try {
                        if (!app.isLicensed()) {
                            // Any pending tick is removed before one is posted, so only one
                            // countdown chain runs however often registration success arrives.
                            timerHandler.removeCallbacks(timerRunnable);
                            timerHandler.postDelayed(timerRunnable, 1000L);
                        } else {
                            timerHandler.removeCallbacks(timerRunnable);
                        }
                        buildSettingList();
                        updateAdapter();
                    } catch (Exception e) {
                    }
                    break;
                case "com.lornelio.moviebox.did.purchase.limit.release":
                case "com.lornelio.moviebox.did.purchase.hide.advertisement":
                    refreshListDelayed();
                    break;
                case "com.lornelio.moviebox.change.simul.downloads":
                case "com.lornelio.moviebox.setting.user.agent":
                case "com.lornelio.moviebox.setting.storage.location":
                case "com.lornelio.moviebox.extension.of.term.status":
                    try {
                        buildSettingList();
                        updateAdapter();
                    } catch (Exception ex) {
                    }
                    break;
                case "com.lornelio.moviebox.line.posted":
                    requestLineShare();
                    break;
                case "com.lornelio.moviebox.setting.show.qa.view":
                    try {
                        Intent qaIntent = new Intent();
                        qaIntent.putExtra("WebViewType", 1);
                        startNavActivityForResult(28742, qaIntent, true);
                    } catch (Exception ex) {
                    }
                    break;
                case "com.lornelio.moviebox.point.refresh":
                    checkServerStatus();
                    break;
            }
        }
    };

    /**
     * Sends request type 2 with an empty parameter. openMarketForRating schedules it through
     * retryRunnable one minute after opening the store page.
     */
    private void requestRewardCheck() {
        new ApiClient(context, this).request(2, "");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // init registers the receiver, builds the list and starts billing. It needs the content
        // view set first so the ListView can be found.
        init();
    }

    /**
     * Unregistering is wrapped in a try because unregisterReceiver throws when the receiver isn't
     * registered. The countdown callbacks are removed so the timer stops with the activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (settingReceiver != null) {
                unregisterReceiver(settingReceiver);
            }
        } catch (Exception e) {
        }
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs a server status check half a second after each resume; the guards in
        // checkServerStatus stop repeats while one is running.
        uiHandler.postDelayed(this::checkServerStatus, 500);
    }

    /**
     * Positive button of the guide dialog from showGuideIfNeeded: closes it and opens guideUrl.
     * The choice id is not used.
     */
    @Override
    public void onPositiveSelected(int choiceID) {
        dismissChoiceDialog();
        openGuideUrl();
    }

    @Override
    public void onNegativeSelected(int choiceID) {
        dismissChoiceDialog();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
    }

    /**
     * Rebuilds the model and notifies the adapter, then rebinds the row at position directly with
     * refreshRowView. With one row or fewer the direct rebind is skipped, and the adapter is
     * notified again instead.
     */
    private void refreshRow(int position) {
        buildSettingList();
        adapter.notifyDataSetChanged();
        if (settingList.size() <= 1) {
            adapter.notifyDataSetChanged();
            return;
        }
        refreshRowView(position);
    }

    /**
     * Like refreshRow, but after notifying it rebinds every row index, one by one.
     */
    private void refreshAllRows() {
        buildSettingList();
        adapter.notifyDataSetChanged();
        if (settingList.size() <= 1) {
            adapter.notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < settingList.size(); i++) {
            refreshRowView(i);
        }
    }

    /**
     * Full rebuild followed by one adapter notification. Used after billing prices arrive.
     */
    private void refreshListAdapter() {
        buildSettingList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Billing callback for the two product queries. Non-OK results and empty lists are ignored.
     * Each product with a one-time offer has its formatted price stored under the preference key
     * for that product id, which buildSettingList reads in place of its built-in default price
     * text.
     */
    private void onProductDetailsLoaded(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        if (productDetailsList.isEmpty()) {
            return;
        }
        for (int i = 0; i < productDetailsList.size(); i++) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetailsList.get(i).getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {
                String formattedPrice = offerDetails.getFormattedPrice();
                if (TextUtils.equals(productDetailsList.get(i).getProductId(), "moviebox_ad_off")) {
                    PrefUtils.putString(context, "MovieBox", "formated_adOffPrice", formattedPrice);
                } else if (TextUtils.equals(productDetailsList.get(i).getProductId(), "moviebox_license_key")) {
                    PrefUtils.putString(context, "MovieBox", "formated_productPrice", formattedPrice);
                }
            }
        }
        // The list rebuild and adapter notification are posted to the UI thread, because they
        // touch settingList and the ListView.
        runOnUiThread(this::refreshListAdapter);
    }

    private void refreshRowDelayed(int position) {
        // The 1 ms post runs the refresh on a later pass of the UI loop, after the key or editor
        // handler that asked for it has returned.
        uiHandler.postDelayed(() -> refreshRow(position), 1L);
    }

    private void refreshListDelayed() {
        uiHandler.postDelayed(this::refreshAllRows, 1L);
    }

    /**
     * Drives the ad-free countdown. It is started by init and by the registration broadcast while
     * unlicensed, and removed in onDestroy.
     */
    private final Handler timerHandler = new Handler();
    /**
     * Each tick stops the chain once the app is licensed. Otherwise it lowers validUseTime by one
     * second when positive and redraws only row 21. For example 90 becomes 89 and the row shows 1
     * minute 29 seconds. At zero it keeps ticking every second without changing anything, so time
     * granted later by the server starts counting down without a restart.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (app.isLicensed()) {
                timerHandler.removeCallbacks(timerRunnable);
            } else {
                int validTime = PrefUtils.getInt(context, "MovieBox", "validUseTime", 0);
                if (validTime > 0) {
                    validTime--;
                    // Math.max keeps the stored value at zero or above.
                    PrefUtils.putInt(context, "MovieBox", "validUseTime", Math.max(validTime, 0));
                    updateValidTimeItem();
                    timerHandler.removeCallbacks(timerRunnable);
                    timerHandler.postDelayed(timerRunnable, 1000);
                } else {
                    timerHandler.removeCallbacks(timerRunnable);
                    timerHandler.postDelayed(timerRunnable, 1000);
                }
            }
        }
    };

    /**
     * Formats a count of seconds with the largest unit present, using the hours, minutes or
     * seconds string resource. For example 3725 gives hour 1, minute 2 (62 % 60) and second 5 with
     * the hours format; 125 gives 2 minutes 5 seconds; 0 returns zero followed by the minutes
     * label.
     */
    private String formatValidTime(int validTime) {
        String s;
        s = "0" + getString(R.string.minutes);
        if (validTime == 0) {
            return s;
        }
        int hour = validTime / 3600;
        int minute = (validTime / 60) % 60;
        int second = validTime % 60;
        if (hour > 0) {
            s = String.format(getString(R.string.setting_hours), hour, minute, second);
        } else if (minute > 0) {
            s = String.format(getString(R.string.setting_minutes), minute, second);
        } else {
            s = String.format(getString(R.string.setting_seconds), second);
        }
        return s;
    }

    /**
     * Redraws the remaining-time row without rebuilding the list. A new SettingInfo with the
     * current formatted time replaces the old one at the same index, and validTimeInfo is pointed
     * at it so the next tick's indexOf still finds it. Only that row view is rebound.
     */
    private void updateValidTimeItem() {
        if (validTimeInfo == null) return;
        int validTime = PrefUtils.getInt(this, "MovieBox", "validUseTime", 0);
        String validDesc = formatValidTime(validTime);
        int index = settingList.indexOf(validTimeInfo);
        if (index < 0) return;
        // Enabled 1 with display type 0, so getView shows the time in the read-only EditText used
        // for row 21.
        validTimeInfo = new SettingInfo(21, getString(R.string.setting_ad_free_remaining_title), 1, validDesc, 0, 0);
        validTimeInfo.setValueColor(R.color.colorlabel_10);
        settingList.set(index, validTimeInfo);
        refreshRowView(index);
    }

    /**
     * Rebuilds row 24 in place when the review bonus is still on in config and the app isn't in
     * limited mode, enabled only until app.reviewed is set. If the bonus no longer applies, the
     * row is removed. Either way the row now at that index is rebound.
     */
    private void updateReviewBonusItem() {
        int index = settingList.indexOf(reviewBonusInfo);
        if (index < 0) return;
        if (app.getConfigInt("review_bonus_on_off", 0) == 1 && !app.isLimitedMode()) {
            int reviewTime = MovieBoxApplication.getInstance().getConfigInt("review_bonus_time", 24 * 60 * 60);
            String desc = AppUtils.formatTime(reviewTime, true);
            reviewBonusInfo = new SettingInfo(24, getString(R.string.setting_evaluate_bonus_title), app.reviewed ? 0 : 1, desc, 1, 0);
            reviewBonusInfo.setValueColor(R.color.colorlabel_24);
            reviewBonusInfo.setArrow(1);
            settingList.set(index, reviewBonusInfo);
        } else {
            settingList.remove(index);
        }
        refreshRowView(index);
    }

    /**
     * Claims the share bonus with request type 7 and a progress dialog, which each callback
     * dismisses. On success, field 2 must be 0; field 4 (held in userId) becomes the new
     * validUseTime in seconds. The line_share flag is then turned off, and the extension
     * broadcast, which this activity also receives, rebuilds the list without the bonus row.
     */
    private void requestLineShare() {
        showProgressDialog();
        new ApiClient(context, new ApiCallback() {
            @Override
            public void onSuccess(String categoryId, String jsonString) {
                dismissProgressDialog();
                String[] resultItem = jsonString.split("\t\t\t");
                if (resultItem.length < 5) return;
                int result = Integer.parseInt(resultItem[2]);
                if (result != 0) return;
                int userId = Integer.parseInt(resultItem[4]);
                PrefUtils.putInt(context, "MovieBox", "validUseTime", userId);
                MovieBoxApplication.getInstance().putConfigInt("line_share_on_off", 0);
                // The toast reports the configured bonus length; without config that is 72 × 3600
                // = 259200 seconds.
                String toastMessage = String.format(MovieBoxApplication.getInstance().getString(R.string.extension_of_term_message), AppUtils.formatTime(MovieBoxApplication.getInstance().getConfigInt("line_share_time", 72 * 3600), false));
                AppUtils.showToast(MovieBoxApplication.getInstance(), toastMessage, 0);
                Intent intent = new Intent("com.lornelio.moviebox.extension.of.term.status");
                intent.setPackage("com.lornelio.moviebox");
                sendBroadcast(intent);
            }

            @Override
            public void onError(String categoryId, int progress) {
                dismissProgressDialog();
            }

            @Override
            public void onFailure(String message) {
                dismissProgressDialog();
            }
        }).request(7, "");
    }

    /**
     * Pulls status and config from the server and refreshes the screen. While the application's
     * own check is running, this retries every 5 seconds. It does nothing while this activity's
     * request is in flight, or once the app is both licensed and ad-free. The response sets the
     * disabled flag, the remaining seconds and the merged config; it may also show an update
     * prompt or the guide, updates ad hiding, and rebuilds the list.
     */
    private void checkServerStatus() {
        if (app.statusChecking) {
            uiHandler.postDelayed(this::checkServerStatus, 5000);
            return;
        }
        if (requesting) return;
        if (app.isLicensed() && app.isAdRemoved()) return;
        if (new ApiClient(context, new ApiCallback() {
            @Override
            public void onSuccess(String categoryId, String jsonString) {
                requesting = false;
                // Response fields are separated by three tabs
                String[] resultItem = jsonString.split("\t\t\t");
                if (resultItem.length < 5) return;
                // A "1" in field 2 disables the app; any other value leaves the disabled state as
                // it is.
                if (resultItem[2].equals("1")) {
                    app.setDisabled(true);
                }
                try {
                    // Field 3 (held in userId) is stored as validUseTime, the seconds the
                    // countdown works from.
                    int userId = Integer.parseInt(resultItem[3]);
                    PrefUtils.putInt(SettingActivity.this.context, "MovieBox", "validUseTime", userId);
                    JSONObject jsonObject = new JSONObject(resultItem[4]);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, Object> map = app.getConfigMap();
                    while (keys.hasNext()) {
                        Object value;
                        String key = keys.next();
                        value = jsonObject.get(key);
                        // Shows how much time new invitation recommendations earned. The stored
                        // count is read before map.put below replaces it. For example, stored 2,
                        // new 5 and twit_rcd_own_bonus 3600 give 3 × 3600 = 10800 seconds in the
                        // toast.
                        if (key.equals("twit_rcd_cnt")) {
                            int twitRcdCnt = Integer.parseInt(value.toString());
                            int savedTwitRcdCnt = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_cnt", 0);
                            if ((twitRcdCnt - savedTwitRcdCnt) > 0) {
                                int add = Integer.parseInt(jsonObject.get("twit_rcd_own_bonus").toString()) * (twitRcdCnt - savedTwitRcdCnt);
                                String toastMessage = String.format(MovieBoxApplication.getInstance().getString(R.string.extension_of_term_message), AppUtils.formatTime(add, false));
                                if (!TextUtils.isEmpty(toastMessage)) {
                                    AppUtils.showToast(MovieBoxApplication.getInstance(), toastMessage, 0);
                                }
                            }
                        }
                        // Each server key overwrites or adds an entry in the application's config
                        // map. A JSONException ends the loop and keeps the entries already merged.
                        map.put(key, value);
                    }
                } catch (JSONException jsonException) {
                }
                // The update prompt is shown at most once per run, tracked by
                // app.updateDialogShown. When it isn't shown, the guide check runs instead.
                if (app.getConfigInt("need_update", 0) == 1 && !app.updateDialogShown) {
                    showRateDialog();
                    app.updateDialogShown = true;
                } else {
                    showGuideIfNeeded();
                }
                // Only 1 and 0 change ad hiding. Any other value, including the default 2 when the
                // key is missing, leaves it unchanged.
                if (app.getConfigInt("hidead_flg", 2) == 1) {
                    app.setHideAd(true);
                } else if (app.getConfigInt("hidead_flg", 2) == 0) {
                    app.setHideAd(false);
                }
                buildSettingList();
                updateAdapter();
            }

            @Override
            public void onError(String categoryId, int progress) {
                requesting = false;
            }

            @Override
            public void onFailure(String message) {
                requesting = false;
            }
        }).checkStatus()) {
            requesting = true;
        }
    }

    /**
     * Claims the share bonus with the request type chosen by the last share started. On success
     * (field 2 equal to 0), field 4 (held in userId) becomes validUseTime, the twitter preference
     * is set and both share bonus flags are turned off. The extension broadcast then rebuilds the
     * list without those rows.
     */
    private void requestTwitterBonus() {
        showProgressDialog();
        new ApiClient(context, new ApiCallback() {
            @Override
            public void onSuccess(String categoryId, String jsonString) {
                dismissProgressDialog();
                String[] resultItem = jsonString.split("\t\t\t");
                if (resultItem.length < 5) return;
                int result = Integer.parseInt(resultItem[2]);
                if (result != 0) return;
                int userId = Integer.parseInt(resultItem[4]);
                PrefUtils.putInt(context, "MovieBox", "validUseTime", userId);
                PrefUtils.putBoolean(context, "MovieBox", "twitter", true);
                MovieBoxApplication.getInstance().putConfigInt("twit_bonus_on_off", 0);
                MovieBoxApplication.getInstance().putConfigInt("twit_app_on_off", 0);
                String resultString = String.format(MovieBoxApplication.getInstance().getString(R.string.extension_of_term_message), AppUtils.formatTime(MovieBoxApplication.getInstance().getConfigInt("twit_bonus_time", 24 * 60 * 60), false));
                AppUtils.showToast(MovieBoxApplication.getInstance(), resultString, 0);
                Intent intent = new Intent("com.lornelio.moviebox.extension.of.term.status");
                intent.setPackage("com.lornelio.moviebox");
                sendBroadcast(intent);
            }

            @Override
            public void onError(String categoryId, int progress) {
                dismissProgressDialog();
            }

            @Override
            public void onFailure(String message) {
                dismissProgressDialog();
            }
        }).request(shareRequestType, "");
    }

    /**
     * Opens the store page. When asked to, it also schedules requestRewardCheck 60 seconds later
     * through delayHandler.
     */
    private void openMarketForRating(boolean retryAfterDelay) {
        openMarketPage();
        if (retryAfterDelay) {
            delayHandler.postDelayed(retryRunnable, 60000);
        }
    }

    private final Handler delayHandler = new Handler();
    /**
     * Runs the reward check scheduled by openMarketForRating.
     */
    private final Runnable retryRunnable = this::requestRewardCheck;
    /**
     * The adapter is created and attached on the first call, from init after listView is found;
     * later calls only notify it.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SettingListAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds settingList in display order. The top block (header -7, remaining time, config
     * links, invitation and bonus sections) is shown unless the app is licensed and has no config
     * links. A licensed app with two links gets the header and two id-36 rows only, with no time,
     * invitation or bonus rows. The fixed sections follow: purchase, security, download, browser,
     * general and about, with headers -1 to -6.
     */
    private void buildSettingList() {
        refreshCache();
        // Reset here so that whether the plain rating row is added depends only on this build.
        reviewBonusAdded = false;
        if (settingList != null) {
            settingList.clear();
        } else {
            settingList = new ArrayList<>();
        }
        JSONArray emptyArray = new JSONArray();
        JSONArray webpageList;
        webpageList = app.getConfigJsonArray("webpage_access_string", emptyArray);
        int twitRcdCnt = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_cnt", 0);
        int twitRcdMax = MovieBoxApplication.getInstance().getConfigInt("twit_rcd_max", 0);
        if (!(app.isLicensed() && (webpageList == null || webpageList.length() <= 0))) {
            settingList.add(new SettingInfo(-7, "", 0, "", 0, 0));
            if (!app.isLicensed()) {
                int validTime = PrefUtils.getInt(this, "MovieBox", "validUseTime", 0);
                String validDesc = formatValidTime(validTime);
                validTimeInfo = new SettingInfo(21, getString(R.string.setting_ad_free_remaining_title), 1, validDesc, 0, 0);
                validTimeInfo.setValueColor(R.color.colorlabel_10);
                settingList.add(validTimeInfo);
            }
            try {
                if (webpageList != null && webpageList.length() > 0) {
                    for (int i = 0; i < webpageList.length(); i++) {
                        JSONObject entry = webpageList.getJSONObject(i);
                        // Entries missing a title or url object are skipped.
                        if (!entry.has("title") || !entry.has("url")) continue;
                        JSONObject multiTitle = entry.getJSONObject("title");
                        String lang = DateFormatter.getLanguage();
                        // The title and URL are picked for the current language, falling back to
                        // en. An entry with neither throws JSONException, and the catch below then
                        // stops adding the remaining entries.
                        String name = multiTitle.has(lang) ? multiTitle.getString(lang) : multiTitle.getString("en");
                        JSONObject multiTitle2 = entry.getJSONObject("url");
                        String url = multiTitle2.has(lang) ? multiTitle2.getString(lang) : multiTitle2.getString("en");
                        SettingInfo urlInfo = new SettingInfo(36, name, 1, "", 1, 0);
                        urlInfo.setUrl(url);
                        urlInfo.setArrow(1);
                        settingList.add(urlInfo);
                    }
                }
            } catch (Exception e) {
            }
            if (!app.isLicensed()) {
                String twitId = app.getConfigString("twit_id", "");
                if (!TextUtils.isEmpty(twitId)) {
                    // The invitation section appears only when twit_id is set: a header showing
                    // the maximum, the copyable code row (27), and row 26 showing used against
                    // maximum count.
                    String invitationHeader = String.format(getString(R.string.invitation_code_title), twitRcdMax);
                    settingList.add(new SettingInfo(-9, invitationHeader, 0, "", 0, 0));
                    SettingInfo codeInfo = new SettingInfo(27, getString(R.string.invitation_code_label), 1, twitId, 1, 0);
                    codeInfo.setValueColor(R.color.colorlabel_24);
                    settingList.add(codeInfo);
                    String remain = String.format(getString(R.string.invitation_code_description), twitRcdCnt, twitRcdMax);
                    SettingInfo remainInfo = new SettingInfo(26, getString(R.string.invitation_code_remain), 1, remain, 0, 0);
                    remainInfo.setValueColor(R.color.colorlabel_10);
                    settingList.add(remainInfo);
                }
                int twitBonusOnOff = app.getConfigInt("twit_bonus_on_off", 0);
                int videoAdPlayOnOff = app.getConfigInt("video_ad_play_bonus_on_off", 0);
                int reviewBonusOnOff = app.getConfigInt("review_bonus_on_off", 0);
                int twitRcdLMOn = app.getConfigInt("twit_rcd_on", 0);
                boolean showAppShare = isAppBonusPending();
                int twitAppOnOff = MovieBoxApplication.getInstance().getConfigInt("twit_app_on_off", 0);
                int lineOnOff = MovieBoxApplication.getInstance().getConfigInt("line_share_on_off", 0);
                // The bonus header is added only if at least one bonus row below will be shown.
                // The review bonus counts only outside limited mode.
                if (twitRcdLMOn == 1 || twitBonusOnOff == 1 || videoAdPlayOnOff == 1 || (reviewBonusOnOff == 1 && !app.isLimitedMode()) || twitAppOnOff == 1 || lineOnOff == 1) {
                    settingList.add(new SettingInfo(-8, getString(R.string.setting_bonus_title), 0, "", 0, 0));
                    if (twitBonusOnOff == 1) {
                        int shareBonus = app.getConfigInt("twit_bonus_time", 24 * 3600);
                        String shareDesc = AppUtils.formatTime(shareBonus, true);
                        SettingInfo shareInfo = new SettingInfo(22, getString(R.string.setting_share_bonus_title), 1, shareDesc, 1, 0);
                        shareInfo.setValueColor(R.color.colorlabel_24);
                        shareInfo.setArrow(1);
                        settingList.add(shareInfo);
                    }
                    if (reviewBonusOnOff == 1 && !app.isLimitedMode()) {
                        int reviewTime = app.getConfigInt("review_bonus_time", 24 * 60 * 60);
                        String desc = AppUtils.formatTime(reviewTime, true);
                        reviewBonusInfo = new SettingInfo(24, getString(R.string.setting_evaluate_bonus_title), app.reviewed ? 0 : 1, desc, 1, 0);
                        reviewBonusInfo.setValueColor(R.color.colorlabel_24);
                        reviewBonusInfo.setArrow(1);
                        settingList.add(reviewBonusInfo);
                        reviewBonusAdded = true;
                    }
                    if (twitRcdLMOn == 1) {
                        int recommendTime = app.getConfigInt("twit_rcd_bonus_time", 24 * 3600);
                        String recommendDesc = AppUtils.formatTime(recommendTime, true);
                        SettingInfo recommendInfo = new SettingInfo(28, getString(R.string.setting_twitter_bonus_title), 1, recommendDesc, 1, 0);
                        recommendInfo.setValueColor(R.color.colorlabel_24);
                        recommendInfo.setArrow(1);
                        settingList.add(recommendInfo);
                    }
                    if (showAppShare) {
                        // Without config, the app bonus is 10 × 24 × 3600 = 864000 seconds.
                        int appShareTime = app.getConfigInt("app_bonus_time", 10 * 24 * 60 * 60);
                        String appDesc = AppUtils.formatTime(appShareTime, true);
                        SettingInfo appInfo = new SettingInfo(30, getString(R.string.setting_app_share_bounus_title), 1, appDesc, 1, 0);
                        appInfo.setValueColor(R.color.colorlabel_24);
                        appInfo.setArrow(1);
                        settingList.add(appInfo);
                    }
                    if (twitAppOnOff == 1) {
                        int twitAppTime = MovieBoxApplication.getInstance().getConfigInt("twit_app_time", 72 * 3600);
                        String twitTitle = app.getConfigString("twit_app_title", getString(R.string.setting_twitter_app_bonus));
                        String twitDesc = AppUtils.formatTime(twitAppTime, true);
                        SettingInfo twitAppInfo = new SettingInfo(39, twitTitle, 1, twitDesc, 1, 0);
                        twitAppInfo.setValueColor(R.color.colorlabel_24);
                        twitAppInfo.setArrow(1);
                        settingList.add(twitAppInfo);
                    }
                    if (lineOnOff == 1) {
                        int lineTime = MovieBoxApplication.getInstance().getConfigInt("line_share_time", 72 * 3600);
                        String lineTitle = app.getConfigString("line_share_title", getString(R.string.setting_jp_line_bonus_title));
                        String lineDesc = AppUtils.formatTime(lineTime, true);
                        SettingInfo lineInfo = new SettingInfo(40, lineTitle, 1, lineDesc, 1, 0);
                        lineInfo.setValueColor(R.color.colorlabel_24);
                        lineInfo.setArrow(1);
                        settingList.add(lineInfo);
                    }
                }
            }
        }
        settingList.add(new SettingInfo(-1, getString(R.string.setting_product_title), 0, "", 0, 0));
        // The built-in price text is shown only until onProductDetailsLoaded stores the formatted
        // store price.
        String productPrice = PrefUtils.getString(context, "MovieBox", "formated_productPrice", "JP¥700");
        // The license row is enabled only while unlicensed and the ad-off row only while ads
        // remain. Row 20 is disabled only when both have been bought.
        SettingInfo productInfo = new SettingInfo(0, getString(R.string.setting_license_key_label), app.isLicensed() ? 0 : 1, productPrice, 1, 0);
        productInfo.setValueColor(R.color.colorlabel_24);
        settingList.add(productInfo);
        String adOffPrice = PrefUtils.getString(context, "MovieBox", "formated_adOffPrice", "JP¥420");
        SettingInfo adPurchaseInfo = new SettingInfo(19, getString(R.string.setting_ad_purchase_title), app.isAdRemoved() ? 0 : 1, adOffPrice, 1, 0);
        adPurchaseInfo.setValueColor(R.color.colorlabel_24);
        settingList.add(adPurchaseInfo);
        int adFreeState = app.isLicensed() && app.isAdRemoved() ? 1 : 0;
        SettingInfo releaseInfo = new SettingInfo(20, getString(R.string.setting_permanent_advertising_title), adFreeState == 1 ? 0 : 1, getString(R.string.setting_butten), 1, 0);
        releaseInfo.setValueColor(R.color.colorlabel_24);
        settingList.add(releaseInfo);
        settingList.add(new SettingInfo(-2, getString(R.string.setting_security_title), 0, "", 0, 0));
        settingList.add(new SettingInfo(1, getString(R.string.setting_passcode_setting_label), 1, "", 1, 0));
        boolean hasPasscode = PasscodeManager.getInstance().getSetting().isEnabled();
        // The passcode switch shows PasscodeManager's state; row 3 is enabled only when a passcode
        // exists.
        settingList.add(new SettingInfo(2, getString(R.string.setting_passcode_forgot_label), 1, "", 0, hasPasscode ? 2 : 1));
        settingList.add(new SettingInfo(3, getString(R.string.setting_passcode_empty_data_label), hasPasscode ? 1 : 0, "", 1, 0));
        boolean displayThumb = PrefUtils.getBoolean(context, "MovieBox", "VideoThumbDisplay", true);
        settingList.add(new SettingInfo(4, getString(R.string.setting_show_thumbnail_label), 1, "", 0, displayThumb ? 2 : 1));
        settingList.add(new SettingInfo(-3, getString(R.string.setting_video_download_setting_label), 0, "", 0, 0));
        // The download count is kept as a string, "2" by default, and shown as the row's value
        // text.
        String parallel = PrefUtils.getString(context, "MovieBox", "ConcurrentDownload", "2");
        settingList.add(new SettingInfo(5, getString(R.string.setting_parallel_downloads_label), 1, parallel, 1, 0));
        boolean allow3g = PrefUtils.getBoolean(context, "MovieBox", "3GDownload", true);
        settingList.add(new SettingInfo(6, getString(R.string.setting_downloaded_using_3G_label), 1, "", 0, allow3g ? 2 : 1));
        boolean showThumbDl = PrefUtils.getBoolean(context, "MovieBox", "ThumbDisplayOnDownloading", true);
        settingList.add(new SettingInfo(7, getString(R.string.setting_show_thumbnail_on_downloading_label), 1, "", 0, showThumbDl ? 2 : 1));
        boolean renameFlag = PrefUtils.getBoolean(context, "MovieBox", "DownloadFileRename", true);
        settingList.add(new SettingInfo(38, getString(R.string.setting_rename_download_files_label), 1, "", 0, renameFlag ? 2 : 1));
        String title = getString(R.string.setting_dowload_directory_label);
        String storagePath = title;
        // The external storage label is used only when DownloadPath is 1 and FileManager reports
        // external storage; otherwise the row shows the directory title string.
        int storageType = PrefUtils.getInt(context, "MovieBox", "DownloadPath", 0);
        if (FileManager.getInstance(context).hasExternalStorage() && storageType == 1) {
            storagePath = getString(R.string.setting_external_storage_label);
        }
        settingList.add(new SettingInfo(25, getString(R.string.setting_download_directory_label), 1, storagePath, 1, 0));
        settingList.add(new SettingInfo(-4, getString(R.string.setting_browser_title), 0, "", 0, 0));
        String browserUrl = PrefUtils.getString(context, "MovieBox", "DefaultUrl", "http://www.google.com");
        // Row 8 uses display type 0, so the stored URL is edited inline and saved by the key and
        // editor handlers in the adapter.
        settingList.add(new SettingInfo(8, getString(R.string.setting_default_browser_url_label), 1, browserUrl, 0, 0));
        // The user-agent row is left out in limited mode.
        if (!app.isLimitedMode()) {
            int uaType = PrefUtils.getInt(context, "MovieBox", "UserAgent", 0);
            String uaLabel = AppUtils.getUserAgentName(context, uaType);
            settingList.add(new SettingInfo(11, getString(R.string.setting_user_agent_label), 1, uaLabel, 1, 0));
        }
        boolean webpageAddShow = PrefUtils.getBoolean(context, "MovieBox", "WebPageAddShow", true);
        settingList.add(new SettingInfo(37, getString(R.string.setting_show_web_page_add_button_label), 1, "", 0, webpageAddShow ? 2 : 1));
        settingList.add(new SettingInfo(9, getString(R.string.setting_delete_personal_history_title), 1, "", 0, 0));
        settingList.add(new SettingInfo(10, getString(R.string.setting_delete_cache), 1, "", 0, 0));
        settingList.add(new SettingInfo(-5, getString(R.string.general_setting_title), 0, "", 0, 0));
        boolean finishTimeMemo = PrefUtils.getBoolean(context, "MovieBox", "FinishTimeMemo", false);
        settingList.add(new SettingInfo(12, getString(R.string.setting_synchronization_of_pause_time_label), 1, "", 0, finishTimeMemo ? 2 : 1));
        boolean playInBackground = PrefUtils.getBoolean(context, "MovieBox", "PlayingBackground", true);
        settingList.add(new SettingInfo(13, getString(R.string.setting_playing_background_label), 1, "", 0, playInBackground ? 2 : 1));
        settingList.add(new SettingInfo(14, getString(R.string.setting_volume_and_brightness_label), 1, "", 1, 0));
        settingList.add(new SettingInfo(-6, getString(R.string.setting_about_title), 0, "", 0, 0));
        settingList.add(new SettingInfo(16, getString(R.string.setting_term_of_serviece_label), 1, "", 1, 0));
        String policyUrl = app.getConfigString("privacy_url", "");
        // The privacy row appears only when privacy_url is set in config; its tap opens the web
        // screen with type 3.
        if (!TextUtils.isEmpty(policyUrl)) {
            settingList.add(new SettingInfo(35, getString(R.string.setting_privacy_policy_label), 1, "", 1, 0));
        }
        // The plain rating row is added only when the review-bonus row wasn't, so the list never
        // has both.
        if (!reviewBonusAdded) {
            settingList.add(new SettingInfo(18, getString(R.string.setting_app_evaluation_label), 1, "", 1, 0));
        }
        settingList.add(new SettingInfo(17, getString(R.string.setting_developer_comments_label), 1, "", 1, 0));
        // The help row appears only when help_url is set in config.
        String helpUrl = app.getConfigString("help_url", "");
        if (!TextUtils.isEmpty(helpUrl)) {
            settingList.add(new SettingInfo(29, getString(R.string.setting_help_label), 1, "", 1, 0));
        }
    }

    /**
     * Opens ShareActivity with ShareType 14217, the value used for row 40.
     */
    private void openShareActivity() {
        Intent shareIntent = new Intent(this, com.lornelio.moviebox.ShareActivity.class);
        shareIntent.putExtra("ShareType", 14217);
        startActivity(shareIntent);
    }

    /**
     * Shows a text-input dialog for an invitation code, closing any earlier one first. Empty input
     * shows a message and leaves the dialog open. Otherwise the dialog closes and request type 5
     * is sent with the entered text. On success (field 2 equal to 0), field 4 becomes
     * validUseTime, twit_rcd_on is turned off, and the extension broadcast rebuilds the list
     * without row 28. Any exception while building or showing the dialog is swallowed.
     */
    private void showInvitationCodeDialog() {
        try {
            if (confirmDialog2 != null) {
                confirmDialog2.dismiss();
                confirmDialog2 = null;
            }
            confirmDialog2 = new NameInputDialog(getParent(), R.style.dialog, getString(R.string.setting_receive_bonus_description), "", getString(R.string.target_confirm_message), new BookmarkEditListener() {
                @Override
                public void onCancel() {
                    if (confirmDialog2 != null) {
                        confirmDialog2.dismiss();
                        confirmDialog2 = null;
                    }
                }

                @Override
                public void onInput(String name) {
                    if (TextUtils.isEmpty(name)) {
                        showMessageDialog(getString(R.string.twitter_id_not_entered_message), getString(R.string.target_ok_message), true);
                        return;
                    }
                    if (confirmDialog2 != null) {
                        confirmDialog2.dismiss();
                        confirmDialog2 = null;
                    }
                    new ApiClient(SettingActivity.this.context, new ApiCallback() {
                        @Override
                        public void onSuccess(String categoryId, String jsonString) {
                            String[] resultItem = jsonString.split("\t\t\t");
                            if (resultItem.length < 5) return;
                            int result = Integer.parseInt(resultItem[2]);
                            if (result != 0) return;
                            int userId = Integer.parseInt(resultItem[4]);
                            PrefUtils.putInt(SettingActivity.this.context, "MovieBox", "validUseTime", userId);
                            PrefUtils.putBoolean(SettingActivity.this.context, "MovieBox", "recommend", true);
                            MovieBoxApplication.getInstance().putConfigInt("twit_rcd_on", 0);
                            String toastMessage = String.format(MovieBoxApplication.getInstance().getString(R.string.extension_of_term_message), AppUtils.formatTime(MovieBoxApplication.getInstance().getConfigInt("twit_rcd_bonus_time", 24 * 3600), false));
                            AppUtils.showToast(MovieBoxApplication.getInstance(), toastMessage, 0);
                            Intent intent2 = new Intent("com.lornelio.moviebox.extension.of.term.status");
                            intent2.setPackage("com.lornelio.moviebox");
                            SettingActivity.this.sendBroadcast(intent2);
                        }

                        @Override
                        public void onError(String categoryId, int progress) {
                            // Both error paths show the same error message dialog.
                            showMessageDialog(getString(R.string.error_message_2001), getString(R.string.target_ok_message), true);
                        }

                        @Override
                        public void onFailure(String message) {
                            showMessageDialog(getString(R.string.error_message_2001), getString(R.string.target_ok_message), true);
                        }
                    }).request(5, name);
                }
            });
            confirmDialog2.show();
            Window window = confirmDialog2.getWindow();
            if (window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog width comes from AppUtils.getDialogWidth; gravity 17 equals
            // Gravity.CENTER.
            params.width = AppUtils.getDialogWidth(SettingActivity.this);
            window.setAttributes(params);
            window.setGravity(17);
        } catch (Exception e) {
        }
    }

    /**
     * Shown when the server sets need_update: confirming opens the store page, cancelling does
     * nothing.
     */
    private void showRateDialog() {
        showConfirmDialog(getString(R.string.update_request_message), getString(R.string.push_option_right), new ConfirmListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                openMarketPage();
            }
        });
    }

    /**
     * Created in initBilling and used by connectBillingThen and queryProductDetails.
     */
    private BillingClient billingClient = null;

    /**
     * Connects the billing client and runs the follow-up only when setup succeeds. A failed setup
     * or a disconnect does nothing further.
     */
    private void connectBillingThen(Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (runnable != null) runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Opens guideUrl with IntentOpener, and only when it isn't empty.
     */
    private void openGuideUrl() {
        if (TextUtils.isEmpty(guideUrl)) return;
        IntentOpener.openUrl(SettingActivity.this, guideUrl);
    }

    private void shareImageToTwitter() {
        shareRequestType = 1;
        try {
            String message = MovieBoxApplication.getInstance().getString(R.string.share_message);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.twitter.android");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("image/*");
            startParentActivity(Intent.createChooser(shareIntent, "Share Image"));
        } catch (Exception e) {
        }
    }

    /**
     * Sets the claim type to 6 before opening the invite share screen.
     */
    private void openInviteShare() {
        shareRequestType = 6;
        openInviteShareActivity();
    }

    /**
     * Opens ShareActivity with ShareType 13217.
     */
    private void openInviteShareActivity() {
        Intent shareIntent = new Intent(this, com.lornelio.moviebox.ShareActivity.class);
        shareIntent.putExtra("ShareType", 13217);
        startActivity(shareIntent);
    }

    /**
     * Rebinds one row through the adapter without notifying it. ListView children cover only the
     * visible rows, so the child index is position minus the first visible position. For an
     * off-screen row, getChildAt gives null and getView binds a new view that is then discarded.
     * Exceptions, for example before an adapter is set, are swallowed.
     */
    private void refreshRowView(int position) {
        try {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(position - firstVisiblePosition);
            listView.getAdapter().getView(position, v, listView);
        } catch (Exception e) {
        }
    }

    private void initBilling() {
        // A freshly built client isn't connected, so the connection is normally started here, with
        // the product query running once setup succeeds.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            connectBillingThen(this::queryProductDetails);
        }
    }

    private void refreshCache() {
        MovieBoxApplication.getInstance().getCacheManager().refresh();
    }

    /**
     * Queries both one-time products, the license key and ad removal, in one asynchronous call;
     * the results go to onProductDetailsLoaded.
     */
    private void queryProductDetails() {
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("moviebox_license_key").setProductType(BillingClient.ProductType.INAPP).build());
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("moviebox_ad_off").setProductType(BillingClient.ProductType.INAPP).build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                onProductDetailsLoaded(billingResult, productDetailsList);
            });
        } catch (Exception e) {
        }
    }

    /**
     * Registers the receiver first, so broadcasts sent during setup are caught. It then finds the
     * ListView, sets the banner, starts the countdown if unlicensed, and builds and attaches the
     * list before billing starts. listView must be set before updateAdapter, because updateAdapter
     * attaches the adapter to it.
     */
    private void init() {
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

        // Before Android 13 no export flag is passed and the plain two-argument registration is
        // used.
        intentFilter.addAction("com.lornelio.moviebox.line.posted");
        // From Android 13 (API 33), a receiver for non-system broadcasts must be registered with
        // an export flag. 4 is Context.RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(settingReceiver, intentFilter, 4);
        else
            registerReceiver(settingReceiver, intentFilter);

        listView = (ListView) findViewById(R.id.setting_view_mediaListView);
        // The title is set, the left banner button is kept in the layout but invisible, and the
        // right one is removed from it.
        bannerHolder.setTitle(getString(R.string.setting_navigation_title));
        bannerHolder.leftButton.setVisibility(View.INVISIBLE);
        bannerHolder.rightButton.setVisibility(View.GONE);
        if (!app.isLicensed()) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 1000);
        }
        buildSettingList();
        updateAdapter();
        initBilling();
    }

    /**
     * Asks the server for a guide popup only when the config's guide_app_ver is newer than the
     * stored guide_app_version. The guide_app_show flag is set before the request and cleared once
     * a response with enough fields arrives. Field 2 of the response holds seven
     * double-tab-separated parts: title, message, URL, yes text, no text and version at indexes 1
     * to 6. Index 0 is not used.
     */
    private void showGuideIfNeeded() {
        int appVersion = PrefUtils.getInt(SettingActivity.this.context, "MovieBox", "guide_app_version", 0);
        int guideVersion = app.getConfigInt("guide_app_ver", 0);
        if (appVersion >= guideVersion) return;
        PrefUtils.putBoolean(SettingActivity.this.context, "MovieBox", "guide_app_show", true);
        new ApiClient(context, new ApiCallback() {
            @Override
            public void onSuccess(String categoryId, String jsonString) {
                String[] resultItem = jsonString.split("\t\t\t");
                if (resultItem.length < 3) return;
                String categoryString = resultItem[2];
                if (TextUtils.isEmpty(categoryString)) return;
                // The -1 limit keeps trailing empty parts, so a response with blank button texts
                // still counts seven parts.
                String[] splitType = categoryString.split("\t\t", -1);
                if (splitType.length < 7) return;
                PrefUtils.putBoolean(SettingActivity.this.context, "MovieBox", "guide_app_show", false);
                String title = splitType[1];
                String message = splitType[2];
                guideUrl = splitType[3];
                String appGuideVer = splitType[6];
                int appGuideVersion;
                try {
                    appGuideVersion = Integer.parseInt(appGuideVer);
                } catch (NumberFormatException e) {
                    return;
                }
                // Checked again against the version in the response, which can differ from the
                // config value. Stored 3, config 4 and response 4 shows the dialog and stores 4;
                // the next check finds 4 >= 4 and returns.
                if (PrefUtils.getInt(SettingActivity.this.context, "MovieBox", "guide_app_version", 0) >= appGuideVersion) {
                    return;
                }
                String yesText = splitType[4];
                String noText = splitType[5];
                // The version is saved before the dialog is shown, so each guide version is
                // offered only once, whichever button is chosen.
                PrefUtils.putInt(SettingActivity.this.context, "MovieBox", "guide_app_version", appGuideVersion);
                showChoiceDialog(title, message, yesText, noText, SettingActivity.this, -1);
            }

            @Override
            public void onError(String categoryId, int progress) {
            }

            @Override
            public void onFailure(String message) {
            }
        }).requestGuide();
    }

    /**
     * Opens the store listing through the market scheme. When no app can handle it, startActivity
     * throws, and the exception is caught and ignored.
     */
    private void openMarketPage() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.lornelio.moviebox"));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether to show the app-share bonus row (30). It returns false when the application
     * disables the bonus or app_url is empty. Otherwise the text after the last '?' in app_url is
     * used as a boolean preference key, and the bonus is pending until that preference is true.
     * For example, an app_url ending in ?abc reads preference abc.
     */
    private boolean isAppBonusPending() {
        if (MovieBoxApplication.getInstance().isAppBonusDisabled()) return false;
        String appUrl = MovieBoxApplication.getInstance().getConfigString("app_url", "");
        if (TextUtils.isEmpty(appUrl)) return false;
        String key = "";
        if (appUrl.contains("?")) {
            int idx = appUrl.lastIndexOf("?");
            if (idx < appUrl.length() - 1) {
                key = appUrl.substring(appUrl.lastIndexOf("?") + 1);
            }
        }
        int installCount = PrefUtils.getBoolean(context, "MovieBox", key, false) ? 1 : 0;
        return installCount != 1;
    }
}
