/*
 * Shows a download passed in the "download_info" intent extra, lets the user edit its file name,
 * then turns that name into a storage path, updates the entity in the database, starts it on the
 * shared download task manager and broadcasts a badge update. init fills the screen from the
 * entity: name field, a mime type and size line, and an icon chosen from the mime type. A text
 * watcher keeps the save button enabled only while the name is non-empty. Saving is ignored while
 * no entity was received or the overlay layout is visible.
 */
package com.lornelio.moviebox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.navigation.FrameTabActivity;

import database.AppDatabase;
import graphics.ButtonDrawable;
import util.AppUtils;
import util.FileManager;

public class BrowserFileSaveActivity extends BaseActivity {

    private EditText fileNameInput = null;
    private LinearLayout overlayLayout = null;
    /**
     * Read from the intent in init; when it is absent init returns early, so fileNameInput and
     * overlayLayout are never looked up and stay null.
     */
    private DownloadingGroupEntity downloadEntity = null;

    /**
     * The typed name is sanitized before generatePath, so the stored path is built from the
     * cleaned name; the path is set on the entity before the database update so the saved record
     * and the started task carry the same path.
     */
    private void saveFile() {
        String filename = fileNameInput.getText().toString();
        filename = FileManager.getInstance(context).sanitize(filename);
        String path = AppDatabase.getInstance(context).generatePath(0, filename);
        downloadEntity.setPath(path);
        String toast = getString(R.string.toast_downloading_request);
        AppUtils.showToast(MovieBoxApplication.getInstance().getAppContext(), toast, Toast.LENGTH_SHORT);
        AppDatabase.getInstance(context).update(downloadEntity);
        ClaDownloadTaskManager downloadTaskManager = FrameTabActivity.downloadTaskManager;
        // The manager is a static field of FrameTabActivity; when it is null the updated entity is
        // still written to the database but no download is started here.
        if (downloadTaskManager != null) {
            downloadTaskManager.start(downloadEntity);
        }
        // notify the download badge about the new task
        Intent intent = new Intent("com.lornelio.moviebox.media.download.setbadge");
        // setPackage limits delivery of the badge broadcast to receivers in this app's package.
        intent.setPackage("com.lornelio.moviebox");
        sendBroadcast(intent);
        navActivity.close();
    }

    /**
     * Called first in init, before the entity check, so the back button works even when init
     * returns early.
     */
    private void setupTopBar() {
        topBar.backButton.setVisibility(View.VISIBLE);
        topBar.backButton.setImageDrawable(new ButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getTheme()), null, null));
        topBar.backButton.setOnClickListener(v -> onBackClick(v));

        topBar.optionButton.setVisibility(View.GONE);
        topBar.actionButton.setVisibility(View.VISIBLE);
        topBar.titleView.setText(getString(R.string.title_browser_file_save));
        topBar.actionButton.setText(getString(R.string.btn_save));
        topBar.actionButton.setOnClickListener(v -> onSaveClick(v));
    }

    // hides the keyboard when the IME action or the enter key is used
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for the listed IME actions or an enter key event, which marks the
        // action handled; any other action returns false and keeps its default handling.
        if (   actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftKeyboard(v);
            return true;
        }
        return false;
    }

    private void moveCursorToStart(){
        // Run 200 ms after setText in init, which leaves the cursor at the end of the name; index
        // 0 puts it back at the start.
        fileNameInput.setSelection(0);
    }

    private void onBackClick(View v) {
        setNavMode(true);
    }

    private void onSaveClick(View v){
        // Both guards make a tap do nothing: with no entity there is nothing to save, and with the
        // overlay visible the save waits until it is hidden.
        if(downloadEntity == null || (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE)){
        } else {
            hideSoftKeyboard(fileNameInput);
            saveFile();
        }
    }

    private void updateSaveButton(boolean bSave){
        topBar.actionButton.setEnabled(bSave);
        // The disabled state is shown with the half-transparent white color.
        topBar.actionButton.setTextColor(ContextCompat.getColor(context, (bSave ? R.color.color_white : R.color.color_white50)));
    }

    /**
     * Checks run top to bottom with substring matching and the first hit wins, so
     * "application/vnd.ms-excel" gets the excel icon and "text/plain" the text icon; a null or
     * empty type and unmatched types share the unknown icon.
     */
    private void updateFileIcon(){
        ImageView imageView = findViewById(R.id.iid_file_icon);
        String imageType = downloadEntity.getMimeType();
        if(TextUtils.isEmpty(imageType)) {
            imageView.setImageResource(R.drawable.ic_file_unkown);
        }else if(imageType.contains("pdf")) {
            imageView.setImageResource(R.drawable.ic_file_pdf);
        }else if(imageType.contains("audio")){
            imageView.setImageResource(R.drawable.ic_file_music);
        }else if(imageType.contains("msword")) {
            imageView.setImageResource(R.drawable.ic_file_word);
        }else if(imageType.contains("wordprocessingml.document")){
            imageView.setImageResource(R.drawable.ic_file_word);
        }else if(imageType.contains("application/rtf")){
            imageView.setImageResource(R.drawable.ic_file_word);
        }else if(imageType.contains("excel")){
            imageView.setImageResource(R.drawable.ic_file_excel);
        }else if(imageType.contains("spreadsheetml.sheet")){
            imageView.setImageResource(R.drawable.ic_file_excel);
        }else if(imageType.contains("ms-powerpoint")){
            imageView.setImageResource(R.drawable.ic_file_ppt);
        }else if(imageType.contains("presentationml.presentation")){
            imageView.setImageResource(R.drawable.ic_file_ppt);
        }else if(imageType.contains("text")){
            imageView.setImageResource(R.drawable.ic_file_txt);
        }else if(imageType.contains("image")){
            imageView.setImageResource(R.drawable.ic_file_image);
        }else{
            imageView.setImageResource(R.drawable.ic_file_unkown);
        }
    }

    /**
     * setupTopBar runs before the entity check; when no entity arrives setNavMode(false) is called
     * and the rest of the screen is left unset.
     */
    private void init() {
        setupTopBar();
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            downloadEntity = intent.getParcelableExtra("download_info");
        }

        if(downloadEntity == null){
            setNavMode(false);
            return;
        }

        fileNameInput = findViewById(R.id.iid_file_name);
        // Both callbacks recompute from the whole current text, so any edit that empties the field
        // disables saving.
        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                updateSaveButton(!str.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                updateSaveButton(!str.isEmpty());
            }
        });

        fileNameInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // Each 、 in the stored name becomes an underscore before it is shown for editing.
        String filename = downloadEntity.getName().replace("、", "_");

        fileNameInput.setText(filename);
        updateSaveButton(!TextUtils.isEmpty(fileNameInput.getText().toString()));

        TextView fileSize = findViewById(R.id.iid_file_size);
        // The video/mp4 fallback is only for display and is not written back to the entity. With a
        // size above zero the line reads, for example, "video/mp4  " followed by the formatted
        // size; a size of zero or less shows only the mime type.
        String mimeType = TextUtils.isEmpty(downloadEntity.getMimeType()) ? "video/mp4" : downloadEntity.getMimeType();
        String infoText = downloadEntity.getSize() > 0 ? mimeType + "  " + AppUtils.formatSize(downloadEntity.getSize()): mimeType;
        fileSize.setText(infoText);

        overlayLayout =(LinearLayout) findViewById(R.id.iid_overlay);
        attachTouchListeners(findViewById(R.id.iid_content));

        // Posted through a Handler on the current thread's looper, so it runs after the initial
        // text has been laid out.
        new Handler().postDelayed(() -> moveCursorToStart(), 200);

        updateFileIcon();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init finds every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saving_file);
        init();
    }
}
