/*
 * Lets the user confirm a file name for a URL handed in through the launching Intent and queues it
 * as a download. init reads the url, mime-type, title and file_size extras, fills the name field
 * and icon, and ties the Save button and keyboard action to confirmAndDownload. That method either
 * shows a pro-features dialog or goes straight to createDownloadTask. createDownloadTask checks
 * the blocklist, earlier downloads and the mobile-data setting, then saves a one-item download
 * group to the database and hands it to the shared task manager.
 */
package com.lornelio.moviebox;

import graphics.DrawableWrapper;
import db.AppDatabase;
import listeners.ConfirmListener;
import utils.AppUtils;
import utils.FileManager;
import utils.NetworkUtils;
import utils.PrefUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.navigation.FrameTabActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DownloadFileSaveActivity extends BaseActivity {
    private EditText fileNameInput = null;
    private LinearLayout progressLayout = null;
    private String fileUrl = "";
    private String mimeType = "";

    /**
     * Returns true and tells the user when the database already holds a download for this URL, so
     * the same URL is not queued twice.
     */
    private boolean isAlreadyDownloaded(String str) {
        if (!AppDatabase.getInstance(this.context).hasDownload(str)) {
            return false;
        }
        showMessageDialog(getString(R.string.button_download), getString(R.string.message_already_downloaded), false);
        return true;
    }
    /**
     * Steps run in a fixed order: blocklist, duplicate check, mobile-data setting, then building
     * the task, so any rejected URL leaves nothing in the database or task manager. A URL that
     * isUrlBlocked rejects for being empty or invalid is dropped here without any message.
     */
    private void createDownloadTask(String str, String str2) {
        if (!isUrlBlocked(str)) {
            if (isAlreadyDownloaded(str)) {
                return;
            }
            // The preference defaults to true, so downloads over mobile data are refused only
            // after the user has switched this setting off.
            if (!PrefUtils.getBoolean(this.context, "MovieBox", "3GDownload", true)) {
                if (NetworkUtils.isMobileConnection(this.context)) {
                    AppUtils.showToast(this.context, this.context.getResources().getString(R.string.message_denied_for_3g_funciton), 0);
                    return;
                }
            }
            // The group always carries exactly one URL, so the loop below builds a single item
            // with index 1.
            ArrayList arrayList = new ArrayList();
            arrayList.add(str);
            AppUtils.showToast(this.context, getString(R.string.message_start_download_file), 0);
            // An empty name field becomes "unknown". The name is then cleaned by getValidFileName
            // and made unique by getUniqueTitle before it is used as the group title.
            String obj = this.fileNameInput.getText().toString();
            if (TextUtils.isEmpty(obj)) {
                obj = "unknown";
            }
            String N = FileManager.getInstance(this.context).getValidFileName(obj);
            String T = AppDatabase.getInstance(this.context).getUniqueTitle(0, N);
            DownloadingGroupEntity downloadingGroupEntity = new DownloadingGroupEntity();
            downloadingGroupEntity.setTitle(T);
            downloadingGroupEntity.setMimeType(str2);
            downloadingGroupEntity.setUrl(str);
            downloadingGroupEntity.setStatus(0);
            downloadingGroupEntity.setProgress(0.0f);
            downloadingGroupEntity.setSavePath("");
            downloadingGroupEntity.setUrls(arrayList);
            downloadingGroupEntity.setDownloadedBytes(0);
            ArrayList arrayList2 = new ArrayList();
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                DownloadingItemEntity downloadingItemEntity = new DownloadingItemEntity();
                downloadingItemEntity.setMimeType(str2);
                downloadingItemEntity.setStatus(0);
                downloadingItemEntity.setIndex(i2 + 1);
                downloadingItemEntity.setProgress(0.0f);
                downloadingItemEntity.setDownloadedBytes(0);
                downloadingItemEntity.setSavePath("");
                downloadingItemEntity.setFileName("");
                downloadingItemEntity.setSpeed(0.0f);
                downloadingItemEntity.setErrorMessage("");
                downloadingItemEntity.setUrl((String) arrayList.get(i2));
                downloadingItemEntity.setSegments(new ArrayList());
                downloadingItemEntity.setHeaders("");
                downloadingItemEntity.setTempPath("");
                arrayList2.add(downloadingItemEntity);
            }
            downloadingGroupEntity.setItems(arrayList2);
            // The group is stored in the database before the task manager starts on it, so the
            // task has a saved record to update.
            AppDatabase.getInstance(this.context).addDownloadGroup(downloadingGroupEntity);
            FrameTabActivity.downloadTaskManager.addTask(downloadingGroupEntity);
            // setPackage limits this badge broadcast to this app's own package.
            Intent intent = new Intent("com.lornelio.moviebox.media.download.setbadge");
            intent.setPackage("com.lornelio.moviebox");
            sendBroadcast(intent);
            this.navActivity.close();
        }
    }
    /**
     * Only users who are not premium and are under the download restriction see the dialog.
     * Everyone else downloads at once. From the dialog, unlocking queues the same URL and mime
     * type once the unlock helper reports success, and purchasing starts the purchase flow on the
     * UI thread.
     */
    private void confirmAndDownload(final String str, final String str2) {
        if (!this.app.isPremium() && this.app.isDownloadRestricted()) {
            showCustomDialog(getString(R.string.pro_features), getString(R.string.text_dialog_pro), getString(R.string.text_ok), getString(R.string.text_cancel), ResourcesCompat.d(getResources(), R.color.blue_button, MovieBoxApplication.getInstance().getTheme()), ResourcesCompat.d(getResources(), R.color.blue_text, MovieBoxApplication.getInstance().getTheme()), true, this.app.unlockHelper.isReady(), new ConfirmListener() {
                @Override
                public void onUnlock() {
                    // Readiness is checked again at tap time, and nothing happens if the helper is
                    // no longer ready.
                    if (DownloadFileSaveActivity.this.app.unlockHelper.isReady()) {
                        DownloadFileSaveActivity.this.app.unlockHelper.setOnUnlocked(() -> startDownload(str, str2));
                        MovieBoxApplication.getInstance().unlockHelper.show();
                    }
                }

                private void startDownload(String url, String mimeType) {
                    createDownloadTask(url, mimeType);
                }

                @Override
                public void onPurchase() {
                        DownloadFileSaveActivity.this.runOnUiThread(() -> purchase());
                }

                    private void purchase() {
                    DownloadFileSaveActivity downloadFileSaveActivity = DownloadFileSaveActivity.this;
                    downloadFileSaveActivity.startPurchase(0);
                }
            });
        } else {
            createDownloadTask(str, str2);
        }
    }
    private void setupBottomBar() {
        this.actionBar.backButton.setVisibility(View.VISIBLE);
        this.actionBar.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.f(getResources(), R.drawable.ic_ac_cancel, getTheme()), null, null));
        this.actionBar.backButton.setOnClickListener(view -> onCancelClicked(view));
        this.actionBar.middleView.setVisibility(View.GONE);
        this.actionBar.saveButton.setVisibility(View.VISIBLE);
        this.actionBar.titleView.setText(getString(R.string.app_download_file_name));
        this.actionBar.saveButton.setText(getString(R.string.text_save));
        this.actionBar.saveButton.setOnClickListener(view -> onSaveClicked(view));
    }
    private void moveCursorToStart() {
        this.fileNameInput.setSelection(0);
    }

    private void onCancelClicked(View view) {
        setNavMode(true);
    }

    /**
     * Taps are ignored while the progress layout is showing.
     */
    private void onSaveClicked(View view) {
        LinearLayout linearLayout = this.progressLayout;
        if (linearLayout == null || linearLayout.getVisibility() != View.VISIBLE) {
            hideSoftKeyboard(this.fileNameInput);
            confirmAndDownload(this.fileUrl, this.mimeType);
        }
    }
    /**
     * Enables the Save button and turns its text blue, or disables it and turns it gray.
     */
    private void updateSaveButton(boolean z) {
        this.actionBar.saveButton.setEnabled(z);
        this.actionBar.saveButton.setTextColor(ContextCompat.getColor(this.context, z ? R.color.blue_text : R.color.blue_text_gray));
    }
    /**
     * The mime type is matched by substring and the first matching branch wins. For example,
     * "application/vnd.ms-excel" contains "excel" and gets the Excel icon. A null or empty type,
     * or one that matches nothing, gets the generic file icon.
     */
    private void setFileIcon() {
        ImageView imageView = findViewById(R.id.file_icon);
        if (TextUtils.isEmpty(this.mimeType)) {
            imageView.setImageResource(R.drawable.ic_security_file_note);
        } else if (this.mimeType.contains("pdf")) {
            imageView.setImageResource(R.drawable.ic_acrobat_40);
        } else if (this.mimeType.contains("audio")) {
            imageView.setImageResource(R.drawable.ic_format_music_40);
        } else if (this.mimeType.contains("msword")) {
            imageView.setImageResource(R.drawable.ic_ms_word_40);
        } else if (this.mimeType.contains("wordprocessingml.document")) {
            imageView.setImageResource(R.drawable.ic_ms_word_40);
        } else if (this.mimeType.contains("application/rtf")) {
            imageView.setImageResource(R.drawable.ic_ms_word_40);
        } else if (this.mimeType.contains("excel")) {
            imageView.setImageResource(R.drawable.ic_ms_excel_40);
        } else if (this.mimeType.contains("spreadsheetml.sheet")) {
            imageView.setImageResource(R.drawable.ic_ms_excel_40);
        } else if (this.mimeType.contains("ms-powerpoint")) {
            imageView.setImageResource(R.drawable.ic_ms_powerpoint_40);
        } else if (this.mimeType.contains("presentationml.presentation")) {
            imageView.setImageResource(R.drawable.ic_ms_powerpoint_40);
        } else if (this.mimeType.contains("text")) {
            imageView.setImageResource(R.drawable.ic_plain_text_40);
        } else if (this.mimeType.contains("image")) {
            imageView.setImageResource(R.drawable.ic_google_photos_40);
        } else {
            imageView.setImageResource(R.drawable.ic_security_file_note);
        }
    }
    /**
     * The extra keys read here are the same ones DownloadViaUrlActivity puts into the Intent it
     * starts. A missing title leaves the field empty and the Save button disabled.
     */
    private void init() {
        setupBottomBar();
        Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("title");
        this.fileUrl = intent.getStringExtra("url");
        this.mimeType = intent.getStringExtra("mime-type");
        long longExtra = intent.getLongExtra("file_size", 0);
        EditText editText = findViewById(R.id.file_name_input);
        this.fileNameInput = editText;
        // Both callbacks enable Save only while the field holds text, so clearing the name
        // disables it right away.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                DownloadFileSaveActivity.this.updateSaveButton(!editable.toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i2,
                                          int i3, int i4) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                String obj = charSequence.toString();
                DownloadFileSaveActivity.this.updateSaveButton(!obj.isEmpty());
            }
        });
        this.fileNameInput.setOnEditorActionListener((view, i2, keyEvent) -> onEditorAction(view, i2, keyEvent));
        if (stringExtra != null && !stringExtra.isEmpty()) {
            // Replaces each "、" in the suggested title with "_" before it is shown as the file
            // name.
            stringExtra = stringExtra.replace("、", "_");
        }
        this.fileNameInput.setText(stringExtra);
        updateSaveButton(!TextUtils.isEmpty(stringExtra));
        ((TextView) findViewById(R.id.file_size)).setText(this.mimeType + " , " + AppUtils.formatFileSize(longExtra));
        this.progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        // After a 200 ms delay, the caret goes to the start of the prefilled name so its beginning
        // is visible.
        new Handler().postDelayed(() -> moveCursorToStart(), 200);
        attachTouchListeners(findViewById(R.id.root_layout));
        setFileIcon();
    }
    /**
     * Reacts to the listed editor action ids or to an Enter key-down. The keyboard is hidden in
     * either case, but with an empty name nothing is queued and the event is reported as not
     * handled.
     */
    private boolean onEditorAction(TextView textView, int i2, KeyEvent keyEvent) {
        if (i2 != 2 && i2 != 6 && i2 != 5 && i2 != 4 && i2 != 3 && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        hideSoftKeyboard(textView);
        if (TextUtils.isEmpty(this.fileNameInput.getText().toString())) {
            return false;
        }
        confirmAndDownload(this.fileUrl, this.mimeType);
        return true;
    }
    public boolean isUrlBlocked(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        // Blocked sites are tab-separated regular expressions.
        String J = this.app.getBlockedSites();
        // The YouTube block adds "(youtube)" as one more pattern, joined with a tab only when
        // other patterns already exist.
        if (this.app.isYoutubeBlocked()) {
            if (TextUtils.isEmpty(J)) {
                J = "(youtube)";
            } else {
                J = J + "\t(youtube)";
            }
        }
        if (TextUtils.isEmpty(J)) {
            return false;
        }
        String[] split = J.split("\t");
        if (split.length == 0) {
            return false;
        }
        if (!URLUtil.isValidUrl(str)) {
            return true;
        }
        for (String str2 : split) {
            if (Pattern.compile(str2).matcher(str).find()) {
                showMessageDialog(getString(R.string.main_menu_blocklist), getString(R.string.message_blocked_site_opt), false);
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.download_file_save);
        init();
    }
}
