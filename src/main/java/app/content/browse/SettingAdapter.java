/*
 * Binds a list of SettingInfo rows into a RecyclerView settings screen and turns taps, switch
 * flips and text entry on those rows into preference writes, broadcasts, activity launches or
 * calls on a SettingItemListener. onBindViewHolder gives each row one of three layouts: a section
 * header for a negative type, a switch row when the switch state is positive, or an inline editor
 * or arrow-and-subtitle row chosen by the display type. Taps go through handleRowClick, which
 * handles the web-data, history and language rows itself and passes the rest to handleItemAction.
 * Switch flips made by the user go to handleToggle. setItems must be called before rows can
 * appear, and setListener before rows that call the listener are used.
 */
package app.content.browse;

import app.ads.AdInitializer;

import app.language.LanguagePicker;
import app.theme.ThemeColors;

import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import app.listener.SettingItemListener;

import app.database.PlaylistStore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.setting.SettingConcurrentDownloadActivity;
import com.lornelio.moviebox.activity.setting.SettingGestureActivity;
import com.lornelio.moviebox.activity.setting.SettingInfoActivity;
import com.lornelio.moviebox.activity.setting.SettingStorageLocationActivity;
import com.lornelio.moviebox.activity.setting.SettingUserAgentActivity;
import com.lornelio.moviebox.activity.setting.SettingWebViewActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.SettingInfo;
import com.lornelio.moviebox.passcode.PasscodeManagePasswordActivity;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {
    /**
     * Rows backing the list, held by reference. While null, getItemCount reports 0 and
     * onBindViewHolder returns at once.
     */
    private ArrayList<SettingInfo> items = null;

    /**
     * Receives the actions the adapter does not carry out itself: store opening, sharing, the
     * recommend id, row taps and row refreshes. It is called without a null check, so it has to be
     * set before such a row is used.
     */
    private SettingItemListener listener = null;

    /**
     * Used to start activities, send broadcasts, read colors and dimensions, and write
     * preferences. Activity starts and broadcasts go through this context, not through the current
     * activity.
     */
    private final Context context;

    public SettingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores a switch change and fires the side effect tied to the row type. Each case only
     * chooses a preference key and any extra action. After the switch, a non-empty key means the
     * boolean is saved under that key in the "MovieBox" preferences. The row's switch state is
     * then set to 2 for on or 1 for off, the values onBindViewHolder reads to check or uncheck the
     * switch on the next bind.
     */
    private void handleToggle(SettingInfo info, boolean isChecked) {
        if (info == null) {
            return;
        }

        int state = info.getState();

        // State 0 marks a disabled row, which bind greys out and whose switch it disables, so a
        // flip on it is ignored here.
        if (state == 0)
            return;

        int type = info.getType();
        String key = "";

        switch (type) {
            case 2:
                // The passcode switch sets no key, so nothing is stored and the switch state is
                // left as it was. The screen receives type 1 when a password already exists and 0
                // otherwise.
                boolean hasSecurity = AdInitializer.getInstance().getPasscodeManager().hasPassword();
                int securityType = hasSecurity ? 1 : 0;

                Intent intent = new Intent(context, PasscodeManagePasswordActivity.class);
                intent.putExtra("type", securityType);
                context.startActivity(intent);
                break;

            case 4:
                key = "VideoThumbDisplay";
                // The refresh broadcast is sent for both on and off, before the new value is
                // written at the end of the method.
                context.sendBroadcast(new Intent("com.lornelio.moviebox.refresh.content.list").setPackage("com.lornelio.moviebox"));
                break;

            case 7:
                key = "ThumbDisplayOnDownloading";
                break;

            case 12:
                key = "FinishTimeMemo";
                break;

            case 13:
                key = "PlayingBackground";
                // Only turning background play off sends the player-finished broadcast. Turning it
                // on sends nothing extra.
                if (!isChecked) {
                    context.sendBroadcast(new Intent("com.lornelio.moviebox.player.finished").setPackage("com.lornelio.moviebox"));
                }
                break;

            case 6:
                key = "3GDownload";

                // Turning mobile-data downloads off pauses all downloads only when DownloadUtils
                // reports that the device is on a mobile network alone. Otherwise nothing is
                // paused and only the preference changes.
                if (!isChecked) {
                    if (DownloadUtils.isOnlyMobileNetwork(context))
                        context.sendBroadcast(new Intent("com.lornelio.moviebox.downloadtask.all.pause").setPackage("com.lornelio.moviebox"));
                }
                break;

            case 37:
                key = "WebPageAddShow";
                // Sent on every flip of this switch, on or off.
                context.sendBroadcast(
                        new Intent("com.lornelio.moviebox.webpage.addbtn.show").setPackage("com.lornelio.moviebox"));
                break;
            case 38:
                key = "DownloadFileRename";
                break;

        }

        // The key stays empty for type 2 and for any type without a case, and those leave both the
        // preferences and the switch state untouched.
        if (!TextUtils.isEmpty(key)) {
            PrefsHelper.setBooleanPref(context, "MovieBox", key, isChecked);
            info.setSwitchState(isChecked ? 2 : 1);
        }
    }

    /**
     * Dispatches a tap on a normal row by its type. Most types start a settings activity, several
     * hand the request to the listener, types 0, 19 and 20 open the current activity's purchase
     * screen, type 30 sends a broadcast and type 27 copies text to the clipboard. Disabled rows
     * (state 0), header rows (negative type) and types without a case are ignored.
     */
    private void handleItemAction(SettingInfo info) {
        if (info == null) {
            return;
        }

        int state = info.getState();

        if (state == 0)
            return;

        int type = info.getType();

        // Negative types are section headers, which bind also gives a do-nothing click listener.
        if (type < 0)
            return;

        Intent intent;

        switch (type) {
            case 36:
                if (!TextUtils.isEmpty(info.getUrl())) {
                    // A URL ending in "target=_external" is handed to AppUtils.openExternalUrl,
                    // and the in-app web view is skipped. Any other non-empty URL opens
                    // SettingWebViewActivity with web view type 4 and the row title. An empty URL
                    // does nothing.
                    if (info.getUrl().endsWith("target=_external")) {
                        AppUtils.openExternalUrl(context, info.getUrl());
                        return;
                    }
                    intent = new Intent(context, SettingWebViewActivity.class);
                    intent.putExtra("WebViewType", 4);
                    intent.putExtra("WebViewTitle", info.getTitle());
                    intent.putExtra("WebViewUrl", info.getUrl());
                    context.startActivity(intent);
                }
                break;

            case 14:
                intent = new Intent(context, SettingGestureActivity.class);
                context.startActivity(intent);
                break;

            case 17:
                // Types 16, 17, 29, 35 and 36 all open SettingWebViewActivity and differ only in
                // the WebViewType extra: 0, 1, 2, 3 and 4 respectively.
                intent = new Intent(context, SettingWebViewActivity.class);
                intent.putExtra("WebViewType", 1);
                context.startActivity(intent);
                break;

            case 16:
                intent = new Intent(context, SettingWebViewActivity.class);
                intent.putExtra("WebViewType", 0);
                context.startActivity(intent);
                break;

            case 18:
                listener.onStoreOpenRequested();
                break;

            case 29:
                intent = new Intent(context, SettingWebViewActivity.class);
                intent.putExtra("WebViewType", 2);
                context.startActivity(intent);
                break;
            case 27:
                // Copies the configured "twit_id" value, or an empty string if none is set, to the
                // clipboard under the label "invitation". The toast appears even when no clipboard
                // service is returned.
                String friendid = MovieBoxApplication.getInstance().getConfigString("twit_id", "");
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("invitation", friendid);
                    clipboard.setPrimaryClip(clip);
                }
                AppUtils.showToast(context, context.getString(2131952202), Toast.LENGTH_SHORT);
                break;
            case 28:
                listener.onRecommendIdRequested();
                break;

            case 11:
                Intent userAgentIntent = new Intent(context, SettingUserAgentActivity.class);
                context.startActivity(userAgentIntent);
                break;

            case 1:

                intent = new Intent(context, SettingInfoActivity.class);
                context.startActivity(intent);
                break;

            case 3:
                intent = new Intent(context, PasscodeManagePasswordActivity.class);
                // Here the passcode screen is opened with type 2 and a message, unlike the switch
                // path in handleToggle, which passes 0 or 1.
                intent.putExtra("type", 2);
                intent.putExtra("message", context.getString(2131952291));
                context.startActivity(intent);
                break;

            case 35:

                intent = new Intent(context, SettingWebViewActivity.class);
                intent.putExtra("WebViewType", 3);
                context.startActivity(intent);
                break;

            case 24:
                // Runs only while rateLimited is false. The flag is set to true on the first
                // click, so later clicks do nothing until the flag is cleared. The main screen's
                // bonus badge, which counts the review bonus while not rate-limited, is then
                // refreshed.
                if (!MovieBoxApplication.getInstance().rateLimited) {
                    listener.onStoreOpenRequested();
                    MovieBoxApplication.getInstance().rateLimited = true;
                    listener.onReviewBonusChanged();
                    MovieBoxApplication.getInstance().getMainActivity().updateBonusBadge();
                }
                break;

            case 19:

                // Types 19, 20 and 0 call the current activity's openPurchaseActivity with 1, 2
                // and 0 respectively.
                MovieBoxApplication.getInstance().getCurrentActivity().openPurchaseActivity(1);
                break;

            case 20:

                MovieBoxApplication.getInstance().getCurrentActivity().openPurchaseActivity(2);
                break;

            case 0:

                MovieBoxApplication.getInstance().getCurrentActivity().openPurchaseActivity(0);
                break;

            case 5:
                Intent concurrentIntent = new Intent(context, SettingConcurrentDownloadActivity.class);
                context.startActivity(concurrentIntent);
                break;

            case 25:
                Intent settingStorageLocationIntent;
                settingStorageLocationIntent = new Intent(context, SettingStorageLocationActivity.class);
                context.startActivity(settingStorageLocationIntent);
                break;

            case 41:
                listener.onShareLineRequested();
                break;

            case 22:
                listener.onShareTwitterRequested();
                break;

            case 30:

                // setPackage limits delivery of this broadcast to receivers in the named package.
                intent = new Intent("com.lornelio.moviebox.show.ad.webview");
                intent.setPackage("com.lornelio.moviebox");
                context.sendBroadcast(intent);
                break;

            case 40:
                listener.onShareTwitterImageRequested();

                break;
        }
    }

    /**
     * Removes all WebView cookies and then flushes so the removal is written to storage. With a
     * null callback, no completion is awaited, and the toast is shown right away.
     */
    private void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        AppUtils.showToast(context, context.getString(2131952173),
                Toast.LENGTH_SHORT);
    }

    /**
     * Clears only the visit history held by PlaylistStore, then shows a toast. WebView data and
     * cache are cleared on the type 9 path in handleRowClick.
     */
    private void clearCache() {
        PlaylistStore.getInstance(context).clearVisitHistory();

        AppUtils.showToast(context, context.getString(2131952174),
                Toast.LENGTH_SHORT);
    }

    /**
     * Forwards the adapter position to listener.onItemTapped. It is attached to the whole item
     * view for every row, headers included, and the position is the one captured when the row was
     * last bound.
     */
    private void onRowClick(int position, View v) {
        listener.onItemTapped(position);
    }

    /**
     * Type 9 clears web data, web cache and cookies together, type 10 clears the visit history and
     * type 39 opens the language picker. Everything else goes to handleItemAction. These three
     * types skip the state check done in handleItemAction, so they also run on a disabled row.
     */
    private void handleRowClick(SettingInfo info, View itemView) {
        if (info.getType() == 9) {
            StorageHelper.getInstance(context).clearWebData();
            StorageHelper.getInstance(context).clearWebCache();
            clearCookies(context);
        } else if (info.getType() == 10) {
            clearCache();
        } else if (info.getType() == 39) {
            changeLanguage();
        } else {
            handleItemAction(info);
        }
    }

    /**
     * Reacts only when the switch is pressed by the user. Bind calls setChecked on recycled
     * holders while the previous row's listener may still be attached, and that programmatic
     * change must not be saved against the wrong row.
     */
    private void onSwitchChanged(SettingInfo info, CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            handleToggle(info, isChecked);
        }
    }

    /**
     * Treats the go, done, next, send and search IME actions, or an Enter key press-down, as
     * submission. It returns false for anything else so default handling continues. For type 8 it
     * stores the field text as DefaultUrl without validation and asks the listener to refresh the
     * row.
     */
    private boolean onUrlEditorAction(ViewHolder holder, SettingInfo info, int position, TextView v, int actionId, KeyEvent event) {
        if (!(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)))
            return false;

        MovieBoxApplication.getInstance().getCurrentActivity().hideSoftKeyboard(holder.editText);

        if (info.getType() == 8) {

            PrefsHelper.setStringPref(context, "MovieBox",
                    "DefaultUrl", holder.editText.getText().toString());
            listener.onItemUpdated(position);
        }

        return true;
    }

    /**
     * Handles a hardware Enter from the key listener whatever its key action. It returns true to
     * consume the key and false for other keys. For type 8, text accepted by AppUtils.isValidUrl
     * is stored as DefaultUrl. Otherwise both the field and the preference are reset to the fixed
     * fallback address before the row is refreshed.
     */
    private boolean onUrlKeyEnter(ViewHolder holder, SettingInfo info, int position, View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {

            MovieBoxApplication.getInstance().getCurrentActivity().hideSoftKeyboard(holder.editText);

            if (info.getType() == 8) {

                if (AppUtils.isValidUrl(holder.editText.getText().toString()))
                    PrefsHelper.setStringPref(context, "MovieBox",
                            "DefaultUrl", holder.editText.getText().toString());
                else {
                    holder.editText.setText("https://www.google.com");
                    PrefsHelper.setStringPref(context, "MovieBox",
                            "DefaultUrl", "https://www.google.com");
                }

                listener.onItemUpdated(position);
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts the same IME actions as onUrlEditorAction, plus Enter events of any key action, and
     * validates like onUrlKeyEnter. For example, if isValidUrl rejects the typed text, the field
     * is overwritten with the fallback address and that fallback, not the typed text, is saved as
     * DefaultUrl.
     */
    private boolean onUrlEditorDone(ViewHolder holder, SettingInfo info, int position, TextView v, int actionId, KeyEvent event) {
        if (!(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
            return false;

        MovieBoxApplication.getInstance().getCurrentActivity().hideSoftKeyboard(holder.editText);

        if (info.getType() == 8) {

            if (AppUtils.isValidUrl(holder.editText.getText().toString()))
                PrefsHelper.setStringPref(context, "MovieBox",
                        "DefaultUrl", holder.editText.getText().toString());
            else {
                holder.editText.setText("https://www.google.com");
                PrefsHelper.setStringPref(context, "MovieBox",
                        "DefaultUrl", "https://www.google.com");
            }

            listener.onItemUpdated(position);
        }

        return true;
    }

    /**
     * Shows the language picker on the current activity. Choosing the language already set does
     * nothing. Otherwise the choice is stored, then applied to the application, and only then is
     * the current activity recreated so its views reload in the new language.
     */
    private void changeLanguage() {
        LanguagePicker.show(MovieBoxApplication.getInstance().getCurrentActivity(), language -> {
            if (language.equals(ThemeColors.getLanguage(MovieBoxApplication.getInstance())))
                return;

            ThemeColors.setLanguage(MovieBoxApplication.getInstance(), language);

            ThemeColors.applyLanguage(MovieBoxApplication.getInstance(), language);

            // The current activity is read again inside the callback and checked for null, because
            // the choice arrives after the picker was shown.
            if (MovieBoxApplication.getInstance().getCurrentActivity() != null) {
                MovieBoxApplication.getInstance().getCurrentActivity().recreate();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }

        SettingInfo info = items.get(position);

        // The lambda captures the position as it is at bind time.
        holder.itemView.setOnClickListener(v -> onRowClick(position, v));

        // Negative types render as section headers: only the title, header strip and divider stay
        // visible, and the badge is hidden.
        if (info.getType() < 0) {
            holder.container.setBackgroundColor(ContextCompat.getColor(context,
                    2131099663));

            holder.titleView.setText(info.getTitle());
            holder.titleView
                    .setTextColor(ContextCompat.getColor(context, 2131099653));

            // Headers get 10dp of left title padding and a zero divider margin. Normal rows use
            // 20dp for both, which indents them under their header.
            holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
            holder.editText.setVisibility(View.GONE);
            holder.clearButton.setVisibility(View.GONE);

            holder.arrowView.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.switchView.setVisibility(View.GONE);

            holder.headerView.setVisibility(View.VISIBLE);
            holder.headerView.setBackgroundColor(ContextCompat.getColor(context,
                    2131099662));

            holder.dividerView.setVisibility(View.VISIBLE);
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.dividerView.setBackgroundColor(
                    ContextCompat.getColor(context, 2131099662));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerView
                    .getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.dividerView.setLayoutParams(params);

            // The empty listener makes a tap on the header's container do nothing. It also
            // replaces any handleRowClick listener left from a normal row this holder showed
            // before.
            holder.container.setOnClickListener(v -> {

            });

        } else {
            // Disabled rows get greyed title and subtitle colors, a disabled switch and no badge.
            // Their taps still reach handleRowClick.
            if (info.getState() == 0) {
                holder.titleView
                        .setTextColor(ContextCompat.getColor(context, 2131099656));

                holder.subtitleView
                        .setTextColor(ContextCompat.getColor(context, 2131099656));
                holder.switchView.setEnabled(false);
                holder.badgeView.setVisibility(View.INVISIBLE);
            } else {

                // Uses the row's own color resource when it is non-zero, otherwise the default
                // subtitle color.
                if (info.getTextColor() != 0) {
                    holder.subtitleView
                            .setTextColor(ContextCompat.getColor(context, info.getTextColor()));
                } else {
                    holder.subtitleView
                            .setTextColor(ContextCompat.getColor(context, 2131099648));
                }

                // Row mode 1 is the only mode that shows the badge.
                if (info.getRowMode() == 1)
                    holder.badgeView.setVisibility(View.VISIBLE);
                else
                    holder.badgeView.setVisibility(View.INVISIBLE);
                holder.titleView
                        .setTextColor(ContextCompat.getColor(context, 2131099648));

                holder.switchView.setEnabled(true);
            }

            holder.container.setBackgroundColor(ContextCompat.getColor(context,
                    2131100906));

            holder.titleView.setText(info.getTitle());
            holder.titleView
                    .setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
            // All controls are made visible first, then narrowed below by the switch state and the
            // display type.
            holder.editText.setVisibility(View.VISIBLE);
            holder.clearButton.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.switchView.setVisibility(View.VISIBLE);
            holder.headerView.setVisibility(View.GONE);

            holder.dividerView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerView
                    .getLayoutParams();
            params.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
            holder.dividerView.setLayoutParams(params);

            holder.container.setOnClickListener(v -> handleRowClick(info, v));

            // Switch state 2 shows a checked switch and 1 an unchecked one, each hiding the
            // editor, clear button, arrow and subtitle. State 0 hides the switch. Any other value
            // skips this block.
            int toggleType = info.getSwitchState();

            switch (toggleType) {

                case 2:

                    holder.editText.setVisibility(View.GONE);
                    holder.clearButton.setVisibility(View.GONE);
                    holder.arrowView.setVisibility(View.GONE);

                    holder.subtitleView.setVisibility(View.GONE);
                    holder.switchView.setVisibility(View.VISIBLE);

                    // setChecked runs before the new listener is attached below, so only a
                    // listener left from an earlier bind can see it, and onSwitchChanged ignores
                    // it because the switch is not pressed.
                    holder.switchView.setChecked(true);
                    break;

                case 1:

                    holder.editText.setVisibility(View.GONE);
                    holder.clearButton.setVisibility(View.GONE);
                    holder.arrowView.setVisibility(View.GONE);

                    holder.subtitleView.setVisibility(View.GONE);
                    holder.switchView.setVisibility(View.VISIBLE);

                    holder.switchView.setChecked(false);
                    break;

                case 0:
                    holder.switchView.setVisibility(View.GONE);

                    break;
            }

            // Switch rows get the checked listener. Non-switch rows with display type 0 show their
            // value in an inline editor. Other display types show the value as a subtitle with an
            // arrow.
            if (toggleType > 0) {
                holder.switchView
                        .setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(info, buttonView, isChecked));
            } else if (info.getDisplayType() == 0) {
                holder.arrowView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);

                String value = info.getValue();
                // An empty or null value hides both the editor and the clear button.
                if (!TextUtils.isEmpty(value)) {
                    holder.editText.setVisibility(View.VISIBLE);
                    holder.editText.setText(value);

                    if (info.getTextColor() != 0) {
                        holder.editText
                                .setTextColor(ContextCompat.getColor(context, info.getTextColor()));
                    } else {
                        holder.editText
                                .setTextColor(ContextCompat.getColor(context, 2131099648));
                    }

                    holder.clearButton.setVisibility(View.GONE);

                    // Types 21 and 26 show their value read-only. Other types get an editable
                    // field with submit handlers, a text watcher and a clear button.
                    if (info.getType() != 21 && info.getType() != 26) {
                        holder.editText.setEnabled(true);
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) holder.editText.getLayoutParams();
                        // The right margin uses the dimension that applies while the clear button
                        // is hidden. The watcher switches between this and a second dimension as
                        // text appears or disappears.
                        lParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(
                                2131166082), 0);
                        holder.editText.setLayoutParams(lParams);

                        holder.editText.setOnEditorActionListener((v,
                                                                   actionId, event) -> onUrlEditorAction(holder, info, position, v, actionId, event));

                        // Catches hardware Enter, which may not arrive as an editor action.
                        holder.editText.setOnKeyListener((v, keyCode, event) -> onUrlKeyEnter(holder, info, position, v, keyCode, event));

                        // Replaces the editor action listener set above
                        holder.editText.setOnEditorActionListener((v,
                                                                   actionId, event) -> onUrlEditorDone(holder, info, position, v, actionId, event));

                        TextWatcher inputTextWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                                          int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before,
                                                      int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // After every edit, non-empty text shows the clear button with the
                                // second margin, and empty text hides it and restores the first
                                // margin.
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.editText.getLayoutParams();
                                if (!holder.editText.getText().toString().isEmpty()) {
                                    holder.clearButton.setVisibility(View.VISIBLE);
                                    layoutParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(
                                            2131166092), 0);
                                } else {
                                    holder.clearButton.setVisibility(View.GONE);
                                    layoutParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(
                                            2131166082), 0);
                                }
                                holder.editText.setLayoutParams(layoutParams);

                            }
                        };
                        holder.editText.addTextChangedListener(inputTextWatcher);

                        // Setting empty text triggers the watcher, which hides the button again.
                        // Nothing is written to preferences here.
                        holder.clearButton.setOnClickListener(editText -> {
                            holder.editText.setText("");
                        });
                    } else {
                        holder.editText.setEnabled(false);
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) holder.editText.getLayoutParams();
                        lParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(
                                2131166082), 0);
                        holder.editText.setLayoutParams(lParams);
                    }

                } else {
                    holder.editText.setVisibility(View.GONE);
                    holder.clearButton.setVisibility(View.GONE);
                }
            } else {
                // Rows with another display type show an arrow, and a subtitle only when the value
                // is non-empty.
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.editText.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.GONE);

                String value = info.getValue();
                if (!TextUtils.isEmpty(value)) {
                    holder.subtitleView.setVisibility(View.VISIBLE);

                    if (info.getType() == 5) {
                        holder.subtitleView.setText(info.getValue());
                    } else {
                        holder.subtitleView.setText(value);
                    }
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(2131558713, parent, false);
        return new ViewHolder(view);
    }

    public void setListener(SettingItemListener listener) {
        this.listener = listener;
    }

    /**
     * The list is only stored. The caller must notify the adapter of the change for bound rows to
     * refresh.
     */
    public void setItems(ArrayList<SettingInfo> items) {
        this.items = items;
    }

    /**
     * Looks up each row view once per inflated layout so binds reuse the references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        RelativeLayout container;
        TextView titleView;
        EditText editText;
        RecycleExceptionImageView clearButton;
        RecycleExceptionImageView arrowView;
        TextView subtitleView;
        SwitchMaterial switchView;
        View headerView;
        View dividerView;
        View badgeView;

        public ViewHolder(View v) {
            super(v);
            this.itemView = v;
            container = this.itemView.findViewById(R.id.setting_item);
            titleView = this.itemView.findViewById(R.id.local_title);
            editText = this.itemView.findViewById(R.id.info_text);
            clearButton = this.itemView.findViewById(R.id.iv_clear);
            arrowView = this.itemView.findViewById(R.id.iv_right);
            // The arrow image is set once here rather than on each bind, since no bind path
            // changes it.
            arrowView.setImageResource(2131231202);
            subtitleView = this.itemView.findViewById(R.id.local_text);
            switchView = this.itemView.findViewById(R.id.local_switch);
            headerView = this.itemView.findViewById(R.id.setting_item_header);
            dividerView = this.itemView.findViewById(R.id.setting_item_divider);
            badgeView = this.itemView.findViewById(R.id.local_badge);
        }
    }
}
