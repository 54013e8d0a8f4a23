/*
 * Lets the user confirm or edit the file name of a pending download, then records and starts it.
 * The launching intent supplies the download entity under "download_info". init fills the name
 * field from the entity's URL field and builds a line from its save path (or "video/mp4" when that
 * is empty) and its total size. It also picks an icon from that path. Edits to the name refresh
 * the toolbar title item's state. Tapping the title item while the suggestion layout is hidden
 * runs saveDownloadInfo, which stores, enqueues, signals and closes.
 */
package com.lornelio.moviebox.activity.browser;

import app.theme.ThemeColors;

import app.database.PlaylistStore;
import app.media.AppUtils;
import app.media.StorageHelper;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;

public class BrowserFileSaveActivity extends BaseActivity {

    /**
     * Holds the edited name; saveDownloadInfo reads it only once, when saving.
     */
    private EditText fileNameInput = null;
    private LinearLayout suggestionLayout = null;
    /**
     * Entity from the launching intent. Its URL field carries the shown name and is overwritten
     * with the final name on save. Its save path is also matched against MIME-like substrings to
     * choose the icon.
     */
    private DownloadingGroupEntity downloadInfo = null;

    /**
     * The final name is written into the entity before addDownloadingGroup and enqueue, so the
     * stored group and the queued task both carry it. Finishing comes last, after the broadcast
     * and the event have been sent.
     */
    private void saveDownloadInfo() {
        String fileName = fileNameInput.getText().toString();
        String sanitized = StorageHelper
                .getInstance(context)
                .sanitizeFileName(fileName);
        PlaylistStore ps = PlaylistStore.getInstance(context);
        // The sanitized name is passed through the store's getUniqueTitle, and that result is what
        // goes into the entity.
        String uniqueName = ps.getUniqueTitle(0, sanitized);
        downloadInfo.setUrl(uniqueName);
        AppUtils.showToast(MovieBoxApplication.getInstance().getMainActivity(), getString(R.string.download_start), Toast.LENGTH_SHORT);
        PlaylistStore.getInstance(context).addDownloadingGroup(downloadInfo);
        // The download service is read from a static field of MainActivity. When it is null the
        // group is still stored but nothing is enqueued here.
        ClaDownloadTaskManager manager = MainActivity.downloadService;
        if (manager != null)
            manager.enqueue(downloadInfo);
        Intent badgeIntent = new Intent("com.lornelio.moviebox.media.download.setbadge");
        // setPackage limits the badge broadcast to receivers inside the app's own package.
        badgeIntent.setPackage("com.lornelio.moviebox");
        sendBroadcast(badgeIntent);
        MovieBoxApplication.getInstance().sendDownloadUrlEvent("download_url", downloadInfo.getLabel());
        finish();
    }

    private void init() {
        setupToolbar();
        Intent hostIntent = getIntent();
        if (hostIntent != null && hostIntent.getExtras() != null) {
            // If the intent or its extras are missing, downloadInfo stays null and the check below
            // closes the activity before any view is touched.
            downloadInfo = hostIntent.getParcelableExtra("download_info");
        }
        if (downloadInfo == null) {
            finish();
            return;
        }
        fileNameInput = (EditText) findViewById(R.id.filesave_edittext);
        // Both afterTextChanged and onTextChanged apply the same emptiness test, so each edit
        // calls updateSaveEnabled twice with the same value.
        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveEnabled(!s.toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = s.toString();
                boolean notEmpty = !currentText.isEmpty();
                updateSaveEnabled(notEmpty);
            }
        });

        fileNameInput.setOnEditorActionListener(
                this::onEditorAction);
        String urlPath = downloadInfo.getUrl();
        // Each ideographic comma in the stored name is shown as an underscore, so "a、b" appears as
        // "a_b".
        String displayName = urlPath.replace("、", "_");
        fileNameInput.setText(displayName);
        // updateSaveEnabled returns at once while titleMenuItem is null, so this only has an
        // effect once the title item exists.
        updateSaveEnabled(!TextUtils.isEmpty(fileNameInput.getText().toString()));
        TextView savePathText = (TextView) findViewById(R.id.savepath_edittext);
        String saveDir;
        if (TextUtils.isEmpty(downloadInfo.getSavePath())) {
            saveDir = "video/mp4";
        } else {
            saveDir = downloadInfo.getSavePath();
        }
        // The size is appended only when it is positive. For example, path "application/pdf" with
        // a positive size shows that path, two spaces, then the formatted size; a size of 0 shows
        // the path alone.
        boolean hasSize = downloadInfo.getTotalSize() > 0L;
        String combined;
        if (hasSize) {
            String sizeStr = AppUtils.formatSize(downloadInfo.getTotalSize());
            combined = saveDir + "  " + sizeStr;
        } else {
            combined = saveDir;
        }
        savePathText.setText(combined);
        suggestionLayout = findViewById(R.id.suggestion_layout);
        // After this, a Handler posts moveCursorToStart to run 200 ms later, which puts the cursor
        // at index 0 of the prefilled name.
        attachTouchListeners(findViewById(R.id.main_layout));
        (new Handler()).postDelayed(
                this::moveCursorToStart,
                200L);
        updateFileIcon();
    }

    /**
     * Search, done, next, send or go actions, or an Enter key event, only hide the keyboard and
     * consume the event. None of them saves; saving happens only through the toolbar title item.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftKeyboard(v);
            return true;
        }
        return false;
    }

    private void moveCursorToStart() {
        fileNameInput.setSelection(0);
    }

    private void onBackClicked(View backBtn) {
        finish();
    }

    /**
     * Does nothing until the options menu has set titleMenuItem. After that it forwards whether
     * the field has text.
     */
    private void updateSaveEnabled(boolean hasText) {
        if (titleMenuItem == null)
            return;
        updateTitleState(hasText);
    }

    // Picks the icon from the entity's MIME type
    private void updateFileIcon() {
        ImageView iconView = (ImageView) findViewById(R.id.icon);
        String path = downloadInfo.getSavePath();
        if (TextUtils.isEmpty(path)) {
            iconView.setImageResource(R.drawable.default_browser);
            return;
        }
        // The tests run in order and the first match wins. A path containing "pdf" gets the PDF
        // icon even if it also contains "text". "text/html" gets the text icon, and a path
        // matching none of the substrings gets the default browser icon.
        if (path.contains("pdf")) {
            int res = R.drawable.file_type_pdf;
            iconView.setImageResource(res);
        } else if (path.contains("audio")) {
            int res = R.drawable.default_music;
            iconView.setImageResource(res);
        } else if (path.contains("msword") || path.contains("wordprocessingml.document") ||
                path.contains("application/rtf")) {
            iconView.setImageResource(R.drawable.file_type_word);
        } else if (path.contains("excel") || path.contains("spreadsheetml.sheet")) {
            int res = R.drawable.file_type_excel;
            iconView.setImageResource(res);
        } else if (path.contains("ms-powerpoint") || path.contains("presentationml.presentation")) {
            int res = R.drawable.file_type_ppt;
            iconView.setImageResource(res);
        } else if (path.contains("text")) {
            iconView.setImageResource(R.drawable.file_type_txt);
        } else if (path.contains("image")) {
            int res = R.drawable.default_image;
            iconView.setImageResource(res);
        } else {
            iconView.setImageResource(R.drawable.default_browser);
        }
    }

    /**
     * Called first from init, so the toolbar is set up even when the activity then finishes for
     * lack of download info.
     */
    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(
                this::onBackClicked);
        toolbarTitle.setText(getString(R.string.page_fileedit_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is set to the theme's primary color before the layout is inflated.
        // init must come after setContentView because it looks up views.
        int primaryColor = ThemeColors.getPrimaryColorRes();
        int c = ContextCompat.getColor(this, primaryColor);
        Drawable bgDrawable = new ColorDrawable(c);
        getWindow().setBackgroundDrawable(bgDrawable);
        setContentView(R.layout.filesaveedit_layout);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        String saveText = getString(R.string.menu_save);
        // Labels the toolbar title item as the save action.
        setTitleText(saveText);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_title) {
            // While the suggestion layout is visible, the tap goes to the base class without
            // saving. Otherwise the keyboard is hidden and saveDownloadInfo ends by finishing the
            // activity.
            boolean suggestionVisible = suggestionLayout != null &&
                    suggestionLayout.getVisibility() == View.VISIBLE;
            if (suggestionVisible) {
                return super.onOptionsItemSelected(item);
            }
            hideSoftKeyboard(fileNameInput);
            saveDownloadInfo();
        }
        return super.onOptionsItemSelected(item);
    }
}
