/*
 * Takes a URL typed or pasted by the user, normalizes it and asks NetworkUtils.checkDownloadable
 * whether it can be downloaded. While the check runs a progress layout is shown. The answer comes
 * back as a broadcast that downloadableReceiver handles: a downloadable URL opens the file-save
 * screen with url, mime-type, file_size and title extras, and anything else brings up a
 * not-supported dialog. The receiver is registered in init and unregistered in onDestroy.
 */
package com.lornelio.moviebox;

import graphics.DrawableWrapper;
import utils.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class DownloadViaUrlActivity extends BaseActivity {
    private EditText urlInput = null;
    private LinearLayout progressLayout = null;
    private final BroadcastReceiver downloadableReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) {
            // The progress layout is hidden as soon as a matching broadcast with extras arrives,
            // even when its url is missing.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (!intent.getAction().equals("com.lornelio.moviebox.download.downloadable.url") || extras == null) {
                return;
            }
            String string = extras.getString("url");
            String string2 = extras.getString("mime-type");
            boolean z = extras.getBoolean("downloadable");
            long j = extras.getLong("file_size", 0);
            DownloadViaUrlActivity.this.progressLayout.setVisibility(View.GONE);
            if (string == null) {
                return;
            }
            if (z) {
                Intent intent2 = new Intent();
                intent2.putExtra("url", string);
                intent2.putExtra("mime-type", string2);
                intent2.putExtra("file_size", j);
                // The suggested title is the file name taken from the URL, or "unknown" when none
                // can be taken.
                String d2 = NetworkUtils.getFileNameFromUrl(string);
                if (TextUtils.isEmpty(d2)) {
                    d2 = "unknown";
                }
                intent2.putExtra("title", d2);
                DownloadViaUrlActivity.this.startNavActivityForResult(28690, intent2, true);
                return;
            }
            DownloadViaUrlActivity downloadViaUrlActivity = DownloadViaUrlActivity.this;
            downloadViaUrlActivity.showMessageDialog(downloadViaUrlActivity.getString(R.string.button_download), DownloadViaUrlActivity.this.getString(R.string.message_already_not_supported_by_moviebox), true);
        }
    };
    private void updateDownloadButton(boolean z) {
        this.actionBar.saveButton.setEnabled(z);
        this.actionBar.saveButton.setTextColor(ContextCompat.getColor(this.context, z ? R.color.blue_text : R.color.blue_text_gray));
    }

    private String normalizeUrl(String str) {
        String trim = str.trim();
        if (trim.startsWith("www.")) {
            trim = "https://" + trim;
        } else if (trim.startsWith("ftp.")) {
            trim = "ftp://" + trim;
        }
        boolean contains = trim.contains(".");
        boolean isDigitsOnly = TextUtils.isDigitsOnly(trim.replace(".", ""));
        boolean z = false;
        // Bare IP-like input such as 192.168.1.1
        boolean z2 = isDigitsOnly && trim.replace(".", "").length() >= 4 && trim.contains(".");
        boolean contains2 = trim.contains("about:");
        // z3 is computed before any prefix is added, and it counts digit-and-dot input as already
        // schemed, so that input is not prefixed a second time below.
        boolean z3 = !trim.startsWith("ftp://") && !trim.startsWith("http://") && !trim.startsWith("file://") && !trim.startsWith("https://") && !z2 ? false : true;
        // Input with spaces or without a dot is not a URL
        if ((trim.contains(" ") || !contains) && !contains2) {
            z = true;
        }
        if (z2 && (!trim.startsWith("http://") || !trim.startsWith("https://"))) {
            trim = "https://" + trim;
        }
        if (z) {
            showMessageDialog(getString(R.string.button_download), getString(R.string.message_already_not_supported_by_moviebox), true);
            return "";
        }
        if (!z3) {
            trim = "https://" + trim;
        }
        if (NetworkUtils.isUnsupportedUrl(trim)) {
            showMessageDialog(getString(R.string.button_download), getString(R.string.message_already_not_supported_by_moviebox), true);
            return "";
        }
        this.urlInput.setText(trim);
        return trim;
    }
    /**
     * The flag form of registerReceiver exists only from API 33, so older versions use the
     * two-argument call. RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
     */
    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lornelio.moviebox.download.downloadable.url");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.downloadableReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.downloadableReceiver, intentFilter);
        }
    }
    private void setupBottomBar() {
        this.actionBar.backButton.setVisibility(View.VISIBLE);
        this.actionBar.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.f(getResources(), R.drawable.ic_ac_cancel, getTheme()), null, null));
        this.actionBar.backButton.setOnClickListener(view -> onCancelClicked(view));
        this.actionBar.middleView.setVisibility(View.GONE);
        this.actionBar.saveButton.setVisibility(View.VISIBLE);
        this.actionBar.titleView.setText(getString(R.string.main_menu_download));
        this.actionBar.saveButton.setText(getString(R.string.text_download));
        this.actionBar.saveButton.setOnClickListener(view -> onDownloadClicked(view));
    }


    /**
     * Takes the same action ids and Enter key-down as the download button path. It always reports
     * the event as handled once the keyboard is hidden, even if the URL is rejected.
     */
    private boolean onEditorAction(TextView textView, int i2, KeyEvent keyEvent) {
        if (i2 != 2 && i2 != 6 && i2 != 5 && i2 != 4 && i2 != 3 && (keyEvent == null || keyEvent.getKeyCode() != 66 || keyEvent.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        hideSoftKeyboard(textView);
        openUrl(normalizeUrl(this.urlInput.getText().toString()));
        return true;
    }
    /**
     * Sends a synthetic touch pair at (0,0) to the field: action 0, then action 1, which
     * MotionEvent defines as down and up.
     */
    private void focusInputWithTouch() {
        EditText editText = this.urlInput;
        long xm = SystemClock.uptimeMillis();
        editText.dispatchTouchEvent(MotionEvent.obtain(xm, SystemClock.uptimeMillis(), 0, 0.0f, 0.0f, 0));
        EditText editText2 = this.urlInput;
        long cm = SystemClock.uptimeMillis();
        editText2.dispatchTouchEvent(MotionEvent.obtain(cm, SystemClock.uptimeMillis(), 1, 0.0f, 0.0f, 0));
    }

    private void onCancelClicked(View view) {
        setNavMode(true);
    }

    /**
     * Taps are ignored while a check is already in progress.
     */
    private void onDownloadClicked(View view) {
        LinearLayout linearLayout = this.progressLayout;
        if (linearLayout == null || linearLayout.getVisibility() != View.VISIBLE) {
            hideSoftKeyboard(this.urlInput);
            openUrl(normalizeUrl(this.urlInput.getText().toString()));
        }
    }
    /**
     * An empty string, which is what normalizeUrl returns after its own dialog, leads to the
     * invalid-URL dialog here. The progress layout stays visible until the receiver gets its
     * broadcast.
     */
    private void openUrl(String str) {
        if (TextUtils.isEmpty(str)) {
            showMessageDialog(getString(R.string.download_url), getString(R.string.message_already_invalid_moviebox), true);
        } else if (NetworkUtils.isUnsupportedUrl(str)) {
            showMessageDialog(getString(R.string.button_download), getString(R.string.message_already_not_supported_by_moviebox), true);
        } else {
            this.progressLayout.setVisibility(View.VISIBLE);
            NetworkUtils.checkDownloadable(this, str);
        }
    }
    private void init() {
        setupBottomBar();
        registerDownloadReceiver();
        EditText editText = findViewById(R.id.url_input);
        this.urlInput = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                DownloadViaUrlActivity.this.updateDownloadButton(!editable.toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                String obj = charSequence.toString();
                DownloadViaUrlActivity.this.updateDownloadButton(!obj.isEmpty());
            }
        });
        this.urlInput.setOnEditorActionListener((view, i2, keyEvent) -> onEditorAction(view, i2, keyEvent));
        this.progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        // The button starts disabled. Any clipboard text put into the field below fires the
        // watcher and enables it.
        updateDownloadButton(false);
        new Handler().postDelayed(() -> focusInputWithTouch(), 200);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService("clipboard");
        // Only plain-text or HTML clips are used, and the field is prefilled with the first clip
        // item's text.
        if (clipboardManager != null && clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip() != null && clipboardManager.getPrimaryClipDescription() != null && (clipboardManager.getPrimaryClipDescription().hasMimeType("text/plain") || clipboardManager.getPrimaryClipDescription().hasMimeType("text/html"))) {
            this.urlInput.setText(clipboardManager.getPrimaryClip().getItemAt(0).getText());
        }
        attachTouchListeners(findViewById(R.id.root_layout));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.download_via_url);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are ignored, so a receiver that is not registered does not
        // break teardown.
        try {
            BroadcastReceiver broadcastReceiver = this.downloadableReceiver;
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception unused) {
        }
    }
}
