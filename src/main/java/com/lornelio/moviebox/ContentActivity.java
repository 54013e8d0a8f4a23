/*
 * Lists the stored content rows from ContentDatabase and lets the user open, rename, convert,
 * share, select and delete them, while keeping the database in step with files on storage.
 * LoadTask and ReloadTask query rows on a worker thread and hand a fresh list to contentItems,
 * which ContentAdapter draws with an ad row inserted in place. Broadcasts, search edits and
 * finished actions all funnel into refreshContentList, and the shared loadingFlag drops any
 * request made while a query is running. Dialog choices come back through onActionSelected, which
 * branches on the dialogType set by whichever show*Dialog method opened the dialog and acts on the
 * selectedItem stored beforehand. On API 30 and later MoveTask relocates legacy files into
 * Download/MovieBox on each resume until it records success in a preference, and SyncTask rebuilds
 * or extends the database from the import and save folders.
 */
package com.lornelio.moviebox;

import dialog.ActionDialog;
import dialog.DialogHelper;
import dialog.IconDrawable;
import dialog.NameInputDialog;
import dialog.TaskProgressDialog;

import util.AppUtils;
import util.BadgeUtils;
import util.BitmapUtils;
import util.DateFormatter;
import util.FileManager;
import util.ImageFetcher;
import util.IntentOpener;
import util.M3u8Parser;
import util.MediaInfoReader;
import util.PlayQueue;
import util.PrefUtils;

import database.ContentDatabase;

import listener.ActivityListener;
import listener.BookmarkEditListener;
import listener.ConfirmListener;
import listener.ImageLoadListener;
import listener.ImageLoadListener2;

import media.MediaTypeChecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Content-tab activity; the implemented listener interfaces route dialog selections,
 * progress-dialog cancellation and image-load callbacks back into this class, so the dialogs and
 * the image fetcher are created with `this` as their listener.
 */
public class ContentActivity extends BaseActivity implements ActivityListener, ImageLoadListener, ImageLoadListener2  {
    /**
     * Progress dialog for MoveTask; it is non-null only while shown, and MoveTask's exception path
     * treats a null value as a signal to stop moving.
     */
    private TaskProgressDialog progressDialog2;
    /**
     * Set by startMoveTask before the task runs; onProgressCancelled, moveFile and moveDirectory
     * all read it, so those calls need a started move.
     */
    private MoveTask moveTask;
    /**
     * The list on screen. The task callbacks replace it as a whole, and the adapter keeps the same
     * reference, so the ad row that setItems inserts also sits in this list. That is why loops
     * over it skip items whose item type is 1.
     */
    private ArrayList<ContentItemData> contentItems = new ArrayList<>();
    private ContentAdapter adapter = null;
    private RelativeLayout selectionPanel = null;
    private EditText searchInput = null;
    private ListView listView = null;
    private LinearLayout bottomBar = null;
    private TextView emptyView = null;
    private BadgeView badgeView = null;
    private NameInputDialog renameDialog = null;
    /**
     * Identifies the open ActionDialog for onActionSelected: 2 item options, 3 add menu, 6 delete
     * confirmation, 8 import/sync choice, 9 mp3 conversion choice.
     */
    private int dialogType = -1;
    /**
     * The item the last options menu, conversion prompt or rename dialog was opened for.
     * renameContent and the rename cancel path reset it to null, and the conversion callbacks
     * change it in place.
     */
    private ContentItemData selectedItem = null;
    /**
     * Action applied when the title button confirms a selection: -1 none, 1 add the picked items
     * through navigation request 28707, 2 delete them. It also picks the check-mark image in the
     * adapter.
     */
    private int pendingAction = -1;
    /**
     * Toggled rather than assigned by enterSelectionMode and exitSelectionMode, so those two calls
     * have to alternate to keep the banner and the flag in agreement.
     */
    private boolean selectionMode = false;
    /**
     * Loaded from the VideoThumbDisplay preference before rows are bound. When false, the adapter
     * hides all poster, cover, icon and duration views.
     */
    private boolean showThumbnails = true;
    /**
     * True while LoadTask or ReloadTask is running. refreshContentList returns early while it is
     * set, so a refresh asked for mid-load is dropped, not queued.
     */
    private boolean loadingFlag = false;

    /**
     * Registered in init and unregistered in onDestroy. Five list-changing actions trigger a
     * reload, and the new-flag action clears the new marker for the hid carried in the ContentHid
     * extra.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent before getAction is read.
            if (null == intent) {
                return;
            }

            String action = intent.getAction();
            if ("com.lornelio.moviebox.refresh.content.list".equals(action)
                    || "com.lornelio.moviebox.add.content.finished".equals(action)
                    || "com.lornelio.moviebox.device.regist.success".equals(action)
                    || "com.lornelio.moviebox.did.purchase.hide.advertisement".equals(action)
                    || "com.lornelio.moviebox.refresh.playlist.detail".equals(action)) {
                refreshContentList();
            } else if ("com.lornelio.moviebox.refresh.new.flag".equals(action)) {
                // fromSelection true makes NewFlagTask look the item up by hid, so the position
                // argument 0 goes unused on this path.
                AppUtils.execute(new NewFlagTask(ContentActivity.this, true, 0), intent.getStringExtra("ContentHid"));
            }
        }
    };

    /**
     * The layout has to be set before init, because init resolves its views with findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        overlayHelper.release();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the empty catch keeps teardown going in that case.
        try {
            if (null != receiver) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While selecting, Back leaves selection mode and consumes the key instead of closing the
        // activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (selectionMode) {
                    exitSelectionMode();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The move repeats on every resume until one run returns true and stores content_moved_r,
        // so a cancelled or aborted run is retried next time.
        if (Build.VERSION.SDK_INT >= 30 && !PrefUtils.getBoolean(context, "MovieBox", "content_moved_r", false)) {
            startMoveTask();
        }

        // Redraws rows so that new-flag covers and the playing-title highlight changed elsewhere
        // show up on return.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    private void startMoveTask() {
        moveTask = new MoveTask();
        AppUtils.execute(moveTask);
    }

    /**
     * Moves every stored file out of the legacy MovieBox folders into Download/MovieBox on the
     * matching volume, updating each row's path as it goes. doInBackground returns false when
     * cancelled or when an exception happens after the dialog is gone, and true otherwise,
     * including when there is nothing to move.
     */
    private class MoveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... para) {
            // Legacy folder at the root of primary external storage.
            String fullPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "MovieBox";
            File pathFolder = new File(fullPath);

            File externalPathFolder = null;
            String path = null;
            // Entry 1 of getExternalFilesDirs is the app-specific folder on the secondary volume;
            // it is used only when FileManager reports external storage and the entry exists.
            if (FileManager.getInstance(context).hasExternalStorage()) {
                File[] fileArr = context.getExternalFilesDirs(null);
                if (fileArr.length > 1 && null != fileArr[1]) {
                    path = fileArr[1].getAbsolutePath();
                }

                if (null != path) {
                    externalPathFolder = new File (path);
                }
            }
            // When neither legacy folder exists, the method skips straight to returning true, so
            // the flag is stored without anything moved.
            if ((null != externalPathFolder && externalPathFolder.exists()) || pathFolder.exists()) {
                int sort = PrefUtils.getInt(context, "MovieBox", "sort", 1);
                String searchText = "";
                ArrayList<ContentItemData> contentArr = ContentDatabase.getInstance(context).getContents(searchText, sort);
                // With no rows in the database, both legacy folders are deleted whatever they
                // contain and the run counts as a success.
                if (contentArr.isEmpty()) {
                    FileManager.getInstance(context).deleteFolder(pathFolder);
                    FileManager.getInstance(context).deleteFolder(externalPathFolder);
                    return true;
                }

                // The dialog is touched only on the UI thread; setting its maximum to the row
                // count lets each later increment advance it by one item.
                runOnUiThread(() -> {
                    showMoveCount(contentArr);
                });

                // Primary destination, the public Downloads directory plus MovieBox; createFolder
                // runs before any item is moved into it.
                String moveFullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "MovieBox";
                FileManager.getInstance(context).createFolder(new File(moveFullPath));

                File[] fileArr = context.getExternalFilesDirs(null);
                String moveFullPath1 = null;
                if (fileArr.length > 1 && null != fileArr[1]) {
                    String externalPath = fileArr[1].getAbsolutePath();
                    // The volume root is cut from the app-specific path at /Android/data/. For
                    // example "/storage/1234-ABCD/Android/data/pkg/files" gives
                    // "/storage/1234-ABCD/Download/MovieBox".
                    moveFullPath1 = externalPath.substring(0, externalPath.indexOf("/Android/data/")) + File.separator + "Download" + File.separator + "MovieBox";
                }
                if (null != moveFullPath1) {
                    FileManager.getInstance(context).createFolder(new File(moveFullPath1));
                }

                for (int index = 0; index < contentArr.size(); index++) {
                    ContentItemData contentItem = contentArr.get(index);

                    try {
                        // An item already under a destination folder is not moved again but still
                        // advances the progress count, so the bar can reach its maximum.
                        if ((-1 < contentItem.getPaths().get(0).indexOf(moveFullPath)) || (null != moveFullPath1 && -1 < contentItem.getPaths().get(0).indexOf(moveFullPath1))) {
                            runOnUiThread(() -> {
                                showMoveFailure();
                            });
                            continue;
                        }

                        String dstFullPath = moveFullPath;
                        // Items whose first path lies under the secondary app folder go to the
                        // secondary destination; everything else goes to the primary one.
                        if (null != path && null != moveFullPath1 && -1 < contentItem.getPaths().get(0).indexOf(path)) {
                            dstFullPath = moveFullPath1;
                        }

                        File sourceFile = new File(contentItem.getPaths().get(0));
                        // A row whose file is gone only advances the progress bar; its row is left
                        // as it is.
                        if (!sourceFile.exists()) {
                            runOnUiThread(() -> {
                                showMoveError();
                            });
                        } else {
                            if (MediaTypeChecker.isHls(contentItem)) {
                                // HLS items are stored as a folder, so the destination is a new
                                // folder named after the title, and each segment is copied into
                                // it.
                                String destinationFolder = dstFullPath + File.separator + contentItem.getTitle();
                                File destinationFile = new File(destinationFolder);
                                FileManager.getInstance(context).createFolder(destinationFile);
                                moveDirectory(contentItem, sourceFile, destinationFile);
                            } else {
                                String temp = "";
                                // The source extension is kept: source "clip.mp4" with title
                                // "Holiday" becomes "<dest>/Holiday.mp4", while a source name
                                // without a dot gets no extension.
                                int idx = sourceFile.getName().lastIndexOf(".");
                                if (-1 < idx) {
                                    temp = sourceFile.getName().substring(idx);
                                }

                                String destinationFile = dstFullPath + File.separator + contentItem.getTitle() + temp;
                                File destinationFileObject = new File(destinationFile);
                                moveFile(contentItem, sourceFile, destinationFileObject);
                            }

                            // Checked after the item's move and before its source is removed.
                            // Returning false keeps the flag unset so the whole move runs again on
                            // the next resume.
                            if (isCancelled()) {
                                return false;
                            }

                            // HLS segments were only copied, so the old folder is deleted as a
                            // whole; single files are deleted individually.
                            if (MediaTypeChecker.isHls(contentItem)) {
                                FileManager.getInstance(context).deleteFolder(sourceFile);
                            } else {
                                FileManager.getInstance(context).deleteFile(sourceFile);
                            }
                        }
                    } catch (Exception e) {
                        // When the dialog is already gone, the run is abandoned with false.
                        // Otherwise the failing item is counted and the loop moves on to the next
                        // one.
                        if (null == progressDialog2) {
                            return false;
                        }

                        runOnUiThread(() -> {
                            showMoveException();
                        });
                    }
                }
                // Reached only after the loop finishes, so the legacy folders are removed even if
                // some items failed or were missing.
                FileManager.getInstance(context).deleteFolder(pathFolder);
                FileManager.getInstance(context).deleteFolder(externalPathFolder);
            }
            return true;
        }

        /**
         * Called on the UI thread once, before any item is processed.
         */
        private void showMoveCount(ArrayList<ContentItemData> contentArr) {
            progressDialog2.setMax(contentArr.size());
        }

        /**
         * The error, exception and failure helpers all only advance the bar by one, so every item
         * ends up counted exactly once, whatever its outcome.
         */
        private void showMoveError() {
            progressDialog2.increment();
        }

        private void showMoveException() {
            progressDialog2.increment();
        }

        private void showMoveFailure() {
            progressDialog2.increment();
        }

        /**
         * The flag is stored only on success. The dialog is closed and the list reloaded either
         * way, because any rows that moved now carry new paths.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                PrefUtils.putBoolean(context, "MovieBox", "content_moved_r", true);
            }

            dismissProgressDialog2();
            refreshContentList();
            super.onPostExecute(success);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Shows the dialog on the UI thread before doInBackground starts, so showMoveCount and the
         * increments find progressDialog2 set.
         */
        @Override
        protected void onPreExecute() {
            showProgressDialog2(getString(R.string.content_import_export_move));
            super.onPreExecute();
        }

    }

    /**
     * Returns if the dialog is already showing. It uses the hosting parent activity as the dialog
     * context when one exists, stretches the window to screen width and centres it, and swallows
     * any failure.
     */
    private void showProgressDialog2(String msg) {
        try {
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                return;
            }

            // Not cancelable by touch or Back; the only way to stop the move is the dialog's own
            // cancel path, which calls onProgressCancelled.
            progressDialog2 = new TaskProgressDialog(getParent() == null ? ContentActivity.this : getParent(), R.style.DialogSlideAnim, msg, false, this);
            progressDialog2.setCancelable(false);
            progressDialog2.show();
            Window window = progressDialog2.getWindow();
            if (window == null) {
                return;
            }
            // Window attributes are adjusted after show(), once the dialog's window exists.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {}
    }

    /**
     * Clearing the reference marks the dialog as gone for MoveTask's exception check and lets
     * showProgressDialog2 create a new one.
     */
    private void dismissProgressDialog2() {
        if (null != progressDialog2) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
    }

    /**
     * cancel(true) sets the cancelled state that moveFile, moveDirectory and doInBackground check
     * before each step, and interrupts the worker thread.
     */
    @Override
    public void onProgressCancelled() {
        moveTask.cancel(true);
    }

    /**
     * Required by the interface; nothing needs to happen when a thumbnail finishes loading.
     */
    @Override
    public void onImageLoaded(String s, View view, Bitmap bitmap, boolean isSuccess) {
    }

    /**
     * Callback from every ActionDialog. The selection is matched against string resources by label
     * text, so the dialog entries and these resources have to use identical strings.
     */
    @Override
    public void onActionSelected(int idx, String item) {
        dismissWaitDialog();

        switch(dialogType) {
            // Item options menu; the delete label opens a second confirmation dialog (type 6)
            // instead of deleting at once.
            case 2:
                if (item.equals(getString(R.string.content_options_mp4))) {
                    convertM3u8ToMp4();
                } else if (item.equals(getString(R.string.menu_content_options_mp3))) {
                    showConvertAudioDialog();
                } else if (item.equals(getString(R.string.menu_content_options_play))) {
                    openSelectedContent();
                } else if (item.equals(getString(R.string.title_content_options_title))) {
                    showRenameDialog();
                } else if (item.equals(getString(R.string.content_delete))) {
                    showMoveDialog();
                } else if (item.equals(getString(R.string.content_share))) {
                    shareContent();
                }
                break;
            // Add menu: pick files to import, enter selection for adding to a playlist, or enter
            // selection for deleting.
            case 3:
                if (item.equals(getString(R.string.content_options_choice))) {
                    launchImportPicker();
                } else if (item.equals(getString(R.string.button_content_add))) {
                    enterSelectionForAdd();
                } else if (item.equals(getString(R.string.content_delete))) {
                    enterSelectionForMove();
                }
                break;
            // Delete confirmation: only entry 0 deletes selectedItem; any other index just closes
            // the dialog.
            case 6: {
                switch (idx) {
                    default:
                        break;
                    case 0:
                        deleteCurrentItem();
                        break;
                }
            }
            break;
            // Import/sync choice. From API 30 the choice goes through a confirmation and then the
            // media picker; below that SyncTask runs at once, with true (full rebuild) for the
            // folder label and false (new files only) otherwise.
            case 8:
                if (Build.VERSION.SDK_INT >= 30) {
                    if (item.equals(getString(R.string.stroage_folder))) {
                        showRemoveDialog(true);
                    } else {
                        showRemoveDialog(false);
                    }
                } else {
                    if (item.equals(getString(R.string.stroage_folder))) {
                        AppUtils.execute(new SyncTask(this), true);
                    } else {
                        AppUtils.execute(new SyncTask(this), false);
                    }
                }
                break;
            // The content_delete label converts and replaces the original row
            // (convertToMp3(true)); the video label keeps the original and adds a separate audio
            // row.
            case 9:
                if (item.equals(getString(R.string.content_delete))) {
                    convertToMp3(true);
                } else if (item.equals(getString(R.string.content_options_mp3_video))) {
                    convertToMp3(false);
                }
                break;
        }
    }

    /**
     * Invoked when a content item becomes the one being played; the list scrolls to it.
     */
    @Override
    public void onContentSelected() {
        scrollToCurrentContent();
    }

    /**
     * Counts rows flagged new and shows the count on the main activity's content tab and as the
     * launcher badge. An empty or all-seen list hides the tab badge and removes the launcher
     * count.
     */
    private void updateBadgeCount() {
        if (null == contentItems || contentItems.isEmpty()) {
            hideBadge();
            updateBadge(context, 0);
            return;
        }

        int count = 0;
        for (int index = 0; index < contentItems.size(); index++) {
            ContentItemData item = contentItems.get(index);
            if (item.getNewFlag() == 1) {
                ++count;
            }
        }

        if (count > 0) {
            // The tab badge view is created once and reused; later calls only change its text and
            // visibility.
            if (null == badgeView) {
                badgeView = new BadgeView(ContentActivity.this, app.getMainActivity().contentTabView, 0);
                badgeView.setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.green_color03));
                badgeView.setTextColor(ContextCompat.getColor(context, R.color.white));
                badgeView.setBadgeMargin(0, 0);
            }
            badgeView.setText(String.valueOf(count));
            badgeView.show();
            updateBadge(context, count);
        } else {
            hideBadge();
            updateBadge(context, 0);
        }
    }

    /**
     * Sends a positive count to the launcher badge and removes the badge for zero or less.
     */
    public void updateBadge(Context context, int count) {
        if (0 < count) {
            BadgeUtils.setCount(context, count);
        } else {
            BadgeUtils.removeCount(context);
        }
    }

    public void hideBadge() {
        if (null != badgeView) {
            badgeView.hide();
        }
    }

    /**
     * With 5 rows the title becomes the content_list_title text followed by "(5)"; with 0 the bare
     * text is used.
     */
    @Override
    public void setTitle(int count) {
        String title = getString(R.string.content_list_title);
        if (0 < count) {
            title = title + "(" + count + ")";
        }

        bannerHolder.setTitleText(title);
    }

    /**
     * Static, holding only a weak reference, so the worker thread does not keep a destroyed
     * activity alive; each callback returns early once the activity is gone.
     */
    private static class SyncTask extends AsyncTask<Boolean, Void, Void> {
        private final WeakReference<ContentActivity> activityRef;

        SyncTask(ContentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Boolean[] args) {
            boolean firstRun = args[0];

            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return null;
            }

            Context context = MovieBoxApplication.getInstance();
            // Full rebuild: rows, thumbnails and temp files are wiped first, every file is
            // re-imported, and only then are commitRebuild and finishRebuild called to complete
            // it.
            if (firstRun) {
                ContentDatabase.getInstance(context).deleteAll();
                FileManager.getInstance(context).clearThumbnails();
                FileManager.getInstance(context).clearTempFiles();
                activity.syncAllFiles(context);
                ContentDatabase.getInstance(context).commitRebuild();
                FileManager.getInstance(context).finishRebuild();
            } else {
                // Incremental sync: only files not already matched by a row's path are imported.
                activity.syncNewFiles(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            // Clears loading and busy first, so the reload scheduled next is not skipped because a
            // sync still appears to be running.
            setLoadingOf(activity, false);

            activity.setBottomBarVisible(false);

            // Records that a sync has completed, then schedules a fresh list read 500 ms later and
            // hides the empty-state view.
            PrefUtils.putBoolean(MovieBoxApplication.getInstance(), "MovieBox", "syncFirstRun", true);
            ContentActivity.scheduleReloadOf(activity);
            ContentActivity.getEmptyViewOf(activity).setVisibility(View.GONE);

            super.onPostExecute(v);
        }

        @Override
        protected void onCancelled() {
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            setLoadingOf(activity, false);
            activity.setBottomBarVisible(false);

            super.onCancelled();
        }

        /**
         * Showing the bottom bar also marks the application busy, which blocks the add, import and
         * select buttons and scheduleReload until the sync ends.
         */
        @Override
        protected void onPreExecute() {
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            setLoadingOf(activity, true);
            activity.setBottomBarVisible(true);

            getEmptyViewOf(activity).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries rows matching the search text in args[0] under the saved sort order (default 1) and
     * fills in missing sizes, then hands the list to the activity on the UI thread.
     */
    private static class LoadTask extends AsyncTask<String, Void, ArrayList<ContentItemData>> {
        private final WeakReference<ContentActivity> activityRef;

        LoadTask(ContentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<ContentItemData> doInBackground(String[] args) {
            int sort = PrefUtils.getInt(MovieBoxApplication.getInstance(), "MovieBox", "sort", 1);
            ArrayList<ContentItemData> contentArr = ContentDatabase.getInstance(MovieBoxApplication.getInstance()).getContents(args[0], sort);
            for (int index = 0; index < contentArr.size(); index++) {
                ContentItemData data = contentArr.get(index);
                // A row with size 0 or less and no content URI gets its size measured from its
                // file path and written back, so the next query already has it.
                if (0.0f >= data.getFileSize()) {
                    if (TextUtils.isEmpty(data.getContentUri())) {
                        float size = FileManager.getInstance(MovieBoxApplication.getInstance()).getFileSize(data.getPaths().get(0));
                        ContentDatabase.getInstance(MovieBoxApplication.getInstance()).updateFileSize(data.getHid(), size);
                        data.setFileSize(size);
                    }
                }
            }

            return contentArr;
        }

        @Override
        protected void onPostExecute(ArrayList<ContentItemData> contentArr) {
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            // The result is copied before use. The left button, title count and badge are computed
            // before updateAdapter inserts the ad row, so they reflect only real rows.
            ContentActivity.setContentItemsOf(activity, new ArrayList<>(contentArr));
            setLoadingOf(activity, false);
            activity.bannerHolder.leftButton.setEnabled(!ContentActivity.getContentItemsOf(activity).isEmpty());
            ContentActivity.updateBadgeCountOf(activity);
            activity.setTitle(ContentActivity.getContentItemsOf(activity).size());
            ContentActivity.updateAdapterOf(activity);

            super.onPostExecute(contentArr);
        }

        @Override
        protected void onCancelled() {
            setLoadingOf(activityRef.get(), false);
            super.onCancelled();
        }

        /**
         * Setting loading here, on the UI thread, drops any refresh asked for during the query.
         * The thumbnail preference is re-read so rows bound afterwards follow the current setting.
         */
        @Override
        protected void onPreExecute() {
            setLoadingOf(activityRef.get(), true);
            loadThumbSettingOf(activityRef.get());
        }
    }

    /**
     * The first call creates the adapter and attaches it; later calls reuse it. In both cases
     * setItems inserts the ad row into contentItems itself.
     */
    private void updateAdapter() {
        if (null == adapter) {
            adapter = new ContentAdapter();
            adapter.setItems(contentItems);

            listView.setAdapter(adapter);
        } else {
            adapter.setItems(contentItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens selectedItem from the options menu. The new flag is cleared by hid, the file type is
     * resolved, and a content URI or FileProvider URI is passed to IntentOpener. Types with no
     * case below (for example 5 or 6) open nothing.
     */
    private void openSelectedContent() {
        if (selectedItem.getNewFlag() == 1) {
            AppUtils.execute(new NewFlagTask(ContentActivity.this, true, 0), selectedItem.getHid());
        }

        String uri = selectedItem.getContentUri();

        String path = "";
        if (null != selectedItem.getPaths() && !selectedItem.getPaths().isEmpty()) {
            path = selectedItem.getPaths().get(0);
        }

        // The mime type, when present, decides the type. Otherwise the path and the thumbnail
        // field are used, and an item with neither returns without opening.
        int fileType = -1;
        if (!TextUtils.isEmpty(selectedItem.getMimeType())) {
            fileType = FileManager.getInstance(context).getFileTypeByMime(selectedItem.getMimeType());
        } else {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            // When the path-based lookup yields -1, the thumbnail field is overwritten with the
            // path's mime type and the lookup is repeated with it.
            fileType = FileManager.getInstance(context).getFileType(path, selectedItem.getThumbnail());
            if (-1 == fileType) {
                selectedItem.setThumbnail(FileManager.getInstance(context).getMimeType(path));
                fileType = FileManager.getInstance(context).getFileType(path, selectedItem.getThumbnail());
            }
        }

        // A stored content URI is used as is; otherwise the file is exposed through the
        // "<package>.provider" FileProvider authority so other apps can read it.
        Uri uriPath = null;
        if (!TextUtils.isEmpty(uri)) {
            uriPath = Uri.parse(uri);
        } else {
            uriPath = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider", new File(path));
        }

        // File types: 0 video/audio, 1 excel, 2 word, 3 pdf, 4 image, 7 hls playlist
        switch (fileType) {
            case 0:
            case 7:
                IntentOpener.openMedia(context, uriPath);
                break;
            case 1:
                IntentOpener.openExcel(context, uriPath);
                break;
            case 2:
                IntentOpener.openWord(context, uriPath);
                break;
            case 3:
                IntentOpener.openPdf(context, uriPath);
                break;
            case 4:
                IntentOpener.openImage(context, uriPath);
                break;
        }
    }

    /**
     * The share text is share_text_url formatted with an empty string, or with the item's share
     * URL when it has one, sent as plain text through a chooser.
     */
    private void shareContent() {
        String content = String.format(getResources().getString(R.string.share_text_url), "");
        if (!TextUtils.isEmpty(selectedItem.getShareUrl())) {
            content = String.format(getResources().getString(R.string.share_text_url), selectedItem.getShareUrl());
        }
        Intent sharing = new Intent(Intent.ACTION_SEND);
        sharing.setType("text/plain");
        sharing.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        sharing.putExtra(Intent.EXTRA_TEXT, content);

        Intent chooser = Intent.createChooser(sharing, getResources().getText(R.string.share_chooser_title));
        startActivity(chooser);
    }

    /**
     * Imports every non-empty entry of the import folder, then every one of the save folder.
     * Within each folder entries go oldest-modified first, so earlier files get earlier rows.
     */
    public void syncAllFiles(Context context) {
        String folder = FileManager.getInstance(context).getImportFolder();
        File import_dir = new File(folder);
        File[] importFiles = import_dir.listFiles();

        folder = FileManager.getInstance(context).getSaveFolder();
        File save_dir = new File(folder);
        File[] saveFiles = save_dir.listFiles();

        // When both folders are missing or empty nothing is imported.
        if ((null == importFiles || 0 == importFiles.length) && (null == saveFiles || 0 == saveFiles.length)) {
            return;
        }

        if (null != importFiles && 0 < importFiles.length) {
            // Sorted ascending by lastModified; for example files changed at t=5 and t=2 are
            // imported in the order t=2, t=5.
            Arrays.sort(importFiles, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            for (File file : importFiles) {
                if (file.exists() && 0 < file.length()) {
                    importFile(context, file);
                }
            }
        }

        if (null != saveFiles && 0 < saveFiles.length) {
            Arrays.sort(saveFiles, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            for (File file : saveFiles) {
                if (file.exists() && 0 < file.length()) {
                    importFile(context, file);
                }
            }
        }
    }

    /**
     * Imports only entries whose expected stored path matches no existing row's first path.
     * Candidates from both folders are merged and imported oldest first.
     */
    public void syncNewFiles(Context context) {
        String folder = FileManager.getInstance(context).getImportFolder();
        File import_dir = new File(folder);
        File[] importFiles = import_dir.listFiles();

        folder = FileManager.getInstance(context).getSaveFolder();
        File save_dir = new File(folder);
        File[] saveFiles = save_dir.listFiles();
        if ((null == importFiles || 0 == importFiles.length) && (null == saveFiles || 0 == saveFiles.length)) {
            return;
        }
        // All rows are read once with an empty search and then compared against each candidate;
        // both loops below share this list.
        ArrayList<File> updateFileArr = new ArrayList<>();
        int sort = PrefUtils.getInt(context, "MovieBox", "sort", 1);
        ArrayList<ContentItemData> contentArr = ContentDatabase.getInstance(context).getContents("", sort);
        if (null != importFiles) {
            for (File file : importFiles) {
                if (file.exists() && 0 < file.length()) {
                    String filename = file.getName();
                    String path = file.getAbsolutePath();

                    String source_dir = file.getParent();
                    // Helper entries for temp files and thumbnails are never candidates.
                    if (filename.equals(".temp") || filename.equals(".thumb")) {
                        continue;
                    }

                    // importFile renames files to their safe name before storing the path, so the
                    // comparison uses the path the row would have after that rename; the names are
                    // compared ignoring case.
                    String orgFilename = FileManager.getInstance(context).getSafeName(filename);
                    if (!filename.equalsIgnoreCase(orgFilename)) {
                        path = source_dir + "/" + orgFilename;
                    }

                    // A linear scan over all rows for each candidate; a candidate is added when no
                    // row's first path equals its expected path.
                    boolean isExist = false;
                    for (ContentItemData contentItem : contentArr) {
                        if (contentItem.getPaths().get(0).equals(path)) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        updateFileArr.add(file);
                    }
                }
            }
        }

        if (null != saveFiles) {
            for (File file : saveFiles) {
                if (file.exists() && 0 < file.length()) {
                    String filename = file.getName();
                    String path = file.getAbsolutePath();

                    String source_dir = file.getParent();
                    if (filename.equals(".temp") || filename.equals(".thumb")) {
                        continue;
                    }

                    String orgFilename = FileManager.getInstance(context).getSafeName(filename);
                    if (!filename.equalsIgnoreCase(orgFilename)) {
                        path = source_dir + "/" + orgFilename;
                    }

                    boolean isExist = false;
                    for (ContentItemData contentItem : contentArr) {
                        if (contentItem.getPaths().get(0).equals(path)) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        updateFileArr.add(file);
                    }
                }
            }
        }

        // Unlike syncAllFiles, new files from both folders are sorted together by modification
        // time before importing.
        File[] fileArr = updateFileArr.toArray(new File[updateFileArr.size()]);
        if (0 < fileArr.length) {
            Arrays.sort(fileArr, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            for (File file : fileArr) {
                if (file.exists() && 0 < file.length()) {
                    importFile(context, file);
                }
            }
        }

    }

    /**
     * Imports one file or HLS folder as a new database row. It renames the file to its safe name,
     * detects HLS folders, reads media info for mp4 and mp3, and stores the file's modification
     * time as the row date. Any exception silently skips the file so a sync can continue.
     */
    private static void importFile(Context context, File file) {
        if (null == context || null == file || !file.exists()) {
            return;
        }

        String filename = file.getName();
        String path = file.getAbsolutePath();
        String source_dir = file.getParent();
        // Hidden helper entries and the albumlist entry are never imported.
        if (filename.equals(".temp") || filename.equals(".thumb") || filename.equals("albumlist")) {
            return;
        }
        try {
            String orgFilename = FileManager.getInstance(context).getSafeName(filename);
            // The file is renamed on disk and a media-scanner broadcast announces the new path;
            // later steps use the safe name for both title and path.
            if (!filename.equalsIgnoreCase(orgFilename)) {
                FileManager.getInstance(context).renameFile(file, new File(source_dir, orgFilename));
                path = source_dir + "/" + orgFilename;
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                filename = orgFilename;
            }

            // A folder holding an index.m3u8 playlist is imported as one HLS item
            boolean hls = false;
            float duration = .0f;
            if (file.isDirectory()) {
                File[] tmp = file.listFiles();
                // Only folders with at least two entries are checked for an index.m3u8 playlist.
                if (null != tmp && tmp.length > 1) {
                    for (File index : tmp) {
                        if (index.getName().equals("index.m3u8")) {
                            hls = true;
                            try {
                                // An unreadable playlist leaves the duration at 0 but the folder
                                // is still imported as HLS.
                                duration = M3u8Parser.getDuration(index);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
            }

            ContentItemData contentItemData = null;

            // The hid is generated up front so the thumbnail file can be named "<hid>.jpg" before
            // the row exists.
            String keyhash = ContentDatabase.getInstance(context).generateHid();
            if (hls) {
                contentItemData = new ContentItemData();
                contentItemData.setDuration(duration);

                File[] references = file.listFiles();
                long size = 0;
                if (null != references) {
                    for (File reference : references) {
                        // The size sums the folder's top-level files, leaving out the playlist,
                        // the key file and subfolders; for example segments of 3 MB and 2 MB give
                        // 5 MB.
                        if (reference.getName().equals("index.m3u8") || reference.getName().equals("index.key") || reference.isDirectory()) {
                            continue;
                        }

                        size += reference.length();

                        // Any file whose path contains "0000" is decoded as the thumbnail source.
                        // When it cannot be decoded, the HLS mime list is stored in the thumbnail
                        // field instead, which the adapter later reads as a type label.
                        if (reference.getAbsolutePath().contains("0000")) {
                            final String imageUri = reference.getAbsolutePath();
                            Bitmap bmp = BitmapUtils.decodeFile(imageUri);
                            if (null == bmp) {
                                contentItemData.setThumbnail("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
                            } else {
                                // The frame is saved under the thumbnail path named after the hid,
                                // and that file path becomes the thumbnail field.
                                String thumbFilename = FileManager.getInstance(context).getThumbnailPath(keyhash + ".jpg");
                                BitmapUtils.saveBitmap(bmp, false, thumbFilename, context);
                                contentItemData.setThumbnail(thumbFilename);

                                // Recycled after saving, since the bitmap is no longer needed and
                                // holds native memory.
                                if (!bmp.isRecycled()) {
                                    bmp.recycle();
                                }
                            }
                        }
                    }
                }

                contentItemData.setFileSize(size);

                ArrayList<String> pathArr = new ArrayList<>();
                // The stored path points at the playlist inside the folder, and the title is the
                // folder name as is.
                pathArr.add(path + "/index.m3u8");
                contentItemData.setPaths(pathArr);

                contentItemData.setTitle(filename);

                contentItemData.setMimeType("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
            } else {
                // mp4 files keep the mime type and thumbnail that MediaInfoReader produced. mp3
                // and all other files take the mime type from the file name, and it is also
                // written into the thumbnail field.
                if (FileManager.getInstance(context).hasExtension(filename, ".mp4")) {
                    contentItemData = MediaInfoReader.readFile(context, path, keyhash);
                } else {
                    if (FileManager.getInstance(context).hasExtension(filename, ".mp3")) {
                        contentItemData = MediaInfoReader.readFile(context, path, keyhash);
                    } else {
                        contentItemData = new ContentItemData();
                    }

                    String mimeType = FileManager.getInstance(context).getMimeType(filename);
                    // A file whose mime type cannot be determined is not imported at all.
                    if (TextUtils.isEmpty(mimeType)) {
                        return;
                    }

                    contentItemData.setMimeType(mimeType);

                    contentItemData.setThumbnail(mimeType);
                }

                // The title drops the last extension: "clip.final.mp4" gives "clip.final". A name
                // without a dot throws here, and the outer catch skips the file.
                contentItemData.setTitle(filename.substring(0, filename.lastIndexOf(".")));

                ArrayList<String> pathArr = new ArrayList<>();
                pathArr.add(path);
                contentItemData.setPaths(pathArr);
            }

            contentItemData.setHid(keyhash);

            // The row date comes from the file's modification time, not from the import time.
            String time = DateFormatter.format(new Date(file.lastModified()));

            ContentDatabase.getInstance(context).addContent(contentItemData, time);
        } catch (Exception e) {}
    }

    /**
     * Scrolls to the row whose hid matches the content being played, if any.
     */
    private void scrollToCurrentContent() {
        ContentItemData playing = app.getPlayingContent();
        if (null == playing) {
            return;
        }

        String currentHid = playing.getHid();
        if (TextUtils.isEmpty(currentHid)) {
            return;
        }

        scrollToItem(currentHid);
    }

    /**
     * Posted with a short delay so the scroll runs after the current message, such as an adapter
     * update, has been handled.
     */
    private void scrollToItem(String hid) {
        handler.postDelayed(() -> {
            scrollToItemById(hid);
        }, 10L);
    }

    /**
     * With more than one row, finds the row by hid and scrolls only when it is at or beyond either
     * edge of the visible range. With zero or one row it selects the last adapter position.
     * Failures are swallowed.
     */
    private void scrollToItemById(String hid) {
        try {
            int index = -1;
            if (null != contentItems && contentItems.size() > 1) {
                for (int idx = 0; idx < contentItems.size(); idx++) {
                    if (hid.equals(contentItems.get(idx).getHid())) {
                        index = idx;
                        break;
                    }
                }

                adapter.notifyDataSetChanged();
                // Scrolling only when the row lies at or outside the visible edges leaves the list
                // still when the row is already in view.
                if (index >= listView.getLastVisiblePosition()) {
                    listView.smoothScrollToPosition(index);
                }

                if (index <= listView.getFirstVisiblePosition()) {
                    listView.smoothScrollToPosition(index);
                }
            } else {
                adapter.notifyDataSetChanged();
                listView.setSelection(listView.getAdapter().getCount() - 1);
            }
        } catch (Exception e) {}
    }

    /**
     * Rebinds one row in place by handing its current child view back to getView; the index is
     * converted to a child position by subtracting the first visible position.
     */
    private void refreshItemView(int idx) {
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final View view = listView.getChildAt(idx - firstListItemPosition);
            listView.getAdapter().getView(idx, view, listView);
        } catch (Exception e) {}
    }

    /**
     * Reads rows like LoadTask but also empties the list first, shows the busy bar, measures
     * missing sizes on the UI thread, restores selection marks from the play queue and scrolls to
     * the playing item.
     */
    private static class ReloadTask extends AsyncTask<String, Void, ArrayList<ContentItemData>> {
        private final WeakReference<ContentActivity> activityRef;

        ReloadTask(ContentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<ContentItemData> doInBackground(String[] args) {
            int sort = PrefUtils.getInt(MovieBoxApplication.getInstance(), "MovieBox", "sort", 1);
            ArrayList<ContentItemData> contentArr = ContentDatabase.getInstance(MovieBoxApplication.getInstance()).getContents(args[0], sort);
            return contentArr;
        }

        @Override
        protected void onPostExecute(ArrayList<ContentItemData> contentArr) {
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            // The result is copied, and loading is cleared before the UI updates so a refresh
            // asked for afterwards is accepted.
            ContentActivity.setContentItemsOf(activity, new ArrayList<>(contentArr));
            setLoadingOf(activity, false);

            try {
                activity.bannerHolder.leftButton.setEnabled(!ContentActivity.getContentItemsOf(activity).isEmpty());
                int count = ContentActivity.getContentItemsOf(activity).size();
                // Unlike LoadTask, this loop also measures rows that have a content URI, and it
                // runs on the UI thread.
                for (ContentItemData data : ContentActivity.getContentItemsOf(activity)) {
                    if (0.0f >= data.getFileSize()) {
                        float size = FileManager.getInstance(MovieBoxApplication.getInstance()).getFileSize(data.getPaths().get(0));
                        ContentDatabase.getInstance(MovieBoxApplication.getInstance()).updateFileSize(data.getHid(), size);
                        data.setFileSize(size);
                    }

                    // Rows already in the play queue are marked selected, so their check marks
                    // survive the reload.
                    if (PlayQueue.getInstance().contains(data)) {
                        data.setSelected(1);
                    }
                }

                ContentActivity.loadThumbSettingOf(activity);
                ContentActivity.updateAdapterOf(activity);
                ContentActivity.updateBadgeCountOf(activity);
                activity.setTitle(count);
                activity.onContentSelected();
            } catch (Exception e) {}

            // Runs after the try block, so the bar is hidden even when one of the updates above
            // threw.
            ContentActivity.getBottomBarOf(activity).setVisibility(View.GONE);
            super.onPostExecute(contentArr);
        }

        @Override
        protected void onCancelled() {
            setLoadingOf(activityRef.get(), false);
            ContentActivity.getBottomBarOf(activityRef.get()).setVisibility(View.GONE);
            super.onCancelled();
        }

        /**
         * Clearing the shared list and notifying the adapter empties the visible list at once,
         * before the query starts.
         */
        @Override
        protected void onPreExecute() {
            ContentActivity activity = activityRef.get();
            setLoadingOf(activity, true);
            ContentActivity.getBottomBarOf(activity).setVisibility(View.VISIBLE);
            if (null != ContentActivity.getContentItemsOf(activity)) {
                ContentActivity.getContentItemsOf(activity).clear();
                if (null != activity.adapter) {
                    activity.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static entry through which SyncTask schedules a reload on the activity.
     */
    private static void scheduleReloadOf(ContentActivity activity) {
        activity.scheduleReload();
    }

    /**
     * Handles a row tap. The ad row is ignored; in selection mode the tap toggles the row's
     * selection and play-queue membership; otherwise it clears the new flag and opens the item.
     */
    private void onItemClicked(int index) {
        ContentItemData contentData = contentItems.get(index);
        if (null == contentData) {
            return;
        }
        if (1 == contentData.getItemType()) {
            return;
        }

        // Selecting enables the title button at once; deselecting checks whether any other row is
        // still selected before disabling it.
        if (selectionMode) {
            if (0 == contentData.getSelected()) {
                contentData.setSelected(1);
                updateSelectionButton(true);

                PlayQueue.getInstance().add(contentData);
            } else {
                contentData.setSelected(0);
                updateSelectionButton(false);

                PlayQueue.getInstance().remove(contentData);
            }

            refreshItemView(index);
        } else {
            // fromSelection false makes NewFlagTask clear the flag of the row at this index.
            if (1 == contentData.getNewFlag()) {
                AppUtils.execute(new NewFlagTask(ContentActivity.this, false, index), contentData.getHid());
            }

            openContent(contentData);
        }
    }

    /**
     * Opens a tapped item. HLS items lead to a conversion prompt. Media and images are opened
     * inside the app with a list of same-kind rows so the viewer can step between them, and
     * documents are handed to external apps.
     */
    private void openContent(ContentItemData contentData) {
        String uri = contentData.getContentUri();

        String path = "";
        if (null != contentData.getPaths() && !contentData.getPaths().isEmpty()) {
            path = contentData.getPaths().get(0);
        }

        // The type is resolved the same way as in openSelectedContent, including the retry with
        // the path's mime type.
        int fileType = -1;
        if (!TextUtils.isEmpty(contentData.getMimeType())) {
            fileType = FileManager.getInstance(context).getFileTypeByMime(contentData.getMimeType());
        } else {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            fileType = FileManager.getInstance(context).getFileType(path, contentData.getThumbnail());
            if (-1 == fileType) {
                contentData.setThumbnail(FileManager.getInstance(context).getMimeType(path));
                fileType = FileManager.getInstance(context).getFileType(path, contentData.getThumbnail());
            }
        }

        // An HLS playlist has to be converted to mp4 first
        if (fileType == 7) {
            // Stores the item as selectedItem and asks whether to convert it to mp4.
            confirmDeleteItem(contentData);
            return;
        }

        // File types: 0 video/audio, 1 excel, 2 word, 3 pdf, 4 image, 5 powerpoint, 6 text
        ArrayList<ContentItemData> list = new ArrayList<>();
        // listCurrentIdx becomes the tapped item's position in the filtered list, and listIdx is
        // the index of the last row added. For rows A video, B image, C video with C tapped, A
        // gets 0, B is skipped, C gets 1, so playback starts at 1.
        int listCurrentIdx = 0;
        int listIdx = -1;
        for (int idx = 0; idx < contentItems.size(); idx++) {
            ContentItemData data = contentItems.get(idx);
            if (1 == data.getItemType()) {
                continue;
            }

            // The thumbnail field holds either a thumbnail file path or a mime string. An empty
            // field is filled from the row's mime type or from its path, and rows for which
            // neither is known are left out.
            String dataPathSection = data.getThumbnail();
            if (TextUtils.isEmpty(dataPathSection)) {
                if (!TextUtils.isEmpty(data.getContentUri())) {
                    dataPathSection = data.getMimeType();
                } else {
                    dataPathSection = FileManager.getInstance(context).getMimeType(data.getPaths().get(0));
                }

                if (TextUtils.isEmpty(dataPathSection)) {
                    continue;
                }

                data.setThumbnail(dataPathSection);
            }

            // isExist means the field names a real thumbnail file; then the row's type comes from
            // its mime type or path. Otherwise the field is a mime string and is matched by
            // substring below.
            boolean isExist = false;
            int listFileType = -1;
            File listFile = new File(dataPathSection);
            if (listFile.exists()) {
                isExist = true;

                if (!TextUtils.isEmpty(data.getMimeType())) {
                    listFileType = FileManager.getInstance(context).getFileTypeByMime(data.getMimeType());
                } else {
                    listFileType = FileManager.getInstance(context).getFileType(data.getPaths().get(0), dataPathSection);
                }
            }

            switch (fileType) {
                // Media list: rows with a thumbnail file that are not images, or mime strings
                // containing audio or video.
                case 0:
                    if (isExist) {
                        if (4 != listFileType) {
                            list.add(data);
                            ++listIdx;
                        }
                    } else {
                        if (dataPathSection.contains("audio") || dataPathSection.contains("video")) {
                            list.add(data);
                            ++listIdx;
                        }
                    }
                    break;
                // For document types, rows with a thumbnail file are skipped; only mime-string
                // matches are added.
                case 3:
                    if (isExist) {
                        continue;
                    }

                    if (dataPathSection.contains("pdf")) {
                        list.add(data);
                        ++listIdx;
                    }
                    break;
                case 2:
                    if (isExist) {
                        continue;
                    }

                    if (dataPathSection.contains("msword") || dataPathSection.contains("wordprocessingml.document") || dataPathSection.contains("application/rtf")) {
                        list.add(data);
                        ++listIdx;
                    }
                    break;
                case 1:
                    if (isExist) {
                        continue;
                    }

                    if (dataPathSection.contains("excel") || dataPathSection.contains("spreadsheetml.sheet")) {
                        list.add(data);
                        ++listIdx;
                    }
                    break;
                case 5:
                    if (isExist) {
                        continue;
                    }

                    if (dataPathSection.contains("ms-powerpoint") || dataPathSection.contains("presentationml.presentation")) {
                        list.add(data);
                        ++listIdx;
                    }
                    break;
                // Image list: rows with a thumbnail file whose type is neither media (0) nor HLS
                // (7), or mime strings containing image.
                case 4:
                    if (isExist) {
                        if (0 != listFileType
                                && 7 != listFileType) {
                            list.add(data);
                            ++listIdx;
                        }
                    } else {
                        if (dataPathSection.contains("image")) {
                            list.add(data);
                            ++listIdx;
                        }
                    }
                    break;
                case 6:
                    if (isExist) {
                        continue;
                    }

                    if (dataPathSection.contains("text")) {
                        list.add(data);
                        ++listIdx;
                    }
                    break;
            }

            // Recorded whatever branch ran, so the position is only accurate when the tapped row
            // itself was added to the list.
            if (data.getHid().equals(contentData.getHid())) {
                listCurrentIdx = listIdx;
            }
        }

        // Media playback marks the item as playing, announces it by broadcast, loads the filtered
        // list into the play queue and starts the player at the recorded position. PlayFrom
        // "FromContent" is what the adapter checks to highlight the playing title.
        switch (fileType) {
            case 0:
                try {
                    MovieBoxApplication.getInstance().setPlayingContent(contentData);
                    sendBroadcast(new Intent("com.lornelio.moviebox.select.content"));
                    PlayQueue.getInstance().setItems(list);
                    Intent it = new Intent(ContentActivity.this, MoviePlayerActivity.class);
                    it.putExtra("PlayIdx", listCurrentIdx);
                    it.putExtra("PlayFrom", "FromContent");
                    startActivity(it);
                } catch (Exception ignore) {}
                break;
            // Document types resolve a content URI or FileProvider URI exactly as in
            // openSelectedContent and open it in an external app; failures are swallowed.
            case 3:
                try {
                    Uri openUri = null;
                    if (!TextUtils.isEmpty(uri)) {
                        openUri = Uri.parse(uri);
                    } else {
                        openUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".provider", new File(path));
                    }
                    IntentOpener.openPdf(context, openUri);
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    Uri openUri = null;
                    if (!TextUtils.isEmpty(uri)) {
                        openUri = Uri.parse(uri);
                    } else {
                        openUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".provider", new File(path));
                    }

                    IntentOpener.openWord(context, openUri);
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    Uri openUri = null;
                    if (!TextUtils.isEmpty(uri)) {
                        openUri = Uri.parse(uri);
                    } else {
                        openUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".provider", new File(path));
                    }

                    IntentOpener.openExcel(context, openUri);
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    Uri openUri = null;
                    if (!TextUtils.isEmpty(uri)) {
                        openUri = Uri.parse(uri);
                    } else {
                        openUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".provider", new File(path));
                    }

                    IntentOpener.openPowerPoint(context, openUri);
                } catch (Exception e) {
                }
                break;
            // Images go to the in-app viewer through navigation request 28708, using the same
            // queue and position mechanism as playback.
            case 4:
                try {
                    PlayQueue.getInstance().setItems(list);

                    Intent intent = new Intent();
                    intent.putExtra("PlayIdx", listCurrentIdx);

                    startNavActivityForResult(28708, intent, false);
                } catch (Exception e) {}
                break;
            case 6:
                try {
                    Uri openUri = null;
                    if (!TextUtils.isEmpty(uri)) {
                        openUri = Uri.parse(uri);
                    } else {
                        openUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".provider", new File(path));
                    }

                    IntentOpener.openText(context, openUri);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Asks for confirmation to convert an HLS item to mp4; confirming runs convertM3u8ToMp4 on the
     * stored item, and cancelling does nothing.
     */
    private void confirmDeleteItem(ContentItemData data) {
        selectedItem = data;

        showConfirmDialog(
                getString(R.string.content_options_mp4),
                getString(R.string.convert_mp4_desc),
                new ConfirmListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        convertM3u8ToMp4();
                    }
                }
        );
    }

    /**
     * Extracts audio from selectedItem with ffmpeg. The output name reuses the base name when
     * replacing the item (isAudio), or is made unique otherwise. If the target already exists
     * nothing happens. The progress dialog stays up until finishConvertAudio runs.
     */
    private void convertToMp3(boolean isAudio) {
        String path = selectedItem.getPaths().get(0);
        String filename = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
        // For "/m/Movie.mp4", isAudio gives "Movie.mp3" at "/m/Movie.mp3"; otherwise
        // getUniqueTitle decides the base name.
        String newFilename = isAudio ? (filename + ".mp3") : (ContentDatabase.getInstance(context).getUniqueTitle(0, filename) + ".mp3");
        String newPath = path.substring(0, path.lastIndexOf("/") + 1) + newFilename;

        // An existing output file ends the conversion silently.
        File file = new File(newPath);
        if (file.exists()) {
            return;
        }

        // This hid only names the temp folder used on API 30 and later.
        String orgHid = ContentDatabase.getInstance(context).generateHid();

        String newDestinationPath = "";
        String cmd;
        // From API 30 ffmpeg writes temp.mp3 into a temp folder and finishConvertAudio copies it
        // into MediaStore; below that the mp3 is written next to the source.
        if (Build.VERSION.SDK_INT >= 30) {
            String saveFolder = FileManager.getInstance(context).getTempFolder(orgHid);
            FileManager.getInstance(context).createFolder(new File(saveFolder));

            newDestinationPath = FileManager.getInstance(context).getTempFolder(orgHid)
                    + File.separator + "temp.mp3";

            // -map a keeps only audio streams and -q:a 0 asks for the highest variable-bitrate
            // quality.
            cmd = ("-i \"" + path + "\" -q:a 0 -map a \"" + newDestinationPath + "\"");
        } else {
            cmd = ("-i \"" + path + "\" -q:a 0 -map a \"" + newPath + "\"");
        }

        String finalNewFilename = newFilename;
        String finalNewDestinationPath = newDestinationPath;
        String finalNewPath = newPath;
        AppUtils.runFfmpeg(
            (executionId, returnCode) -> finishConvertAudio(isAudio, finalNewPath, finalNewDestinationPath, finalNewFilename, orgHid, executionId, returnCode),
            cmd);

        // Shown after the job is queued; finishConvertAudio dismisses it.
        showProgressDialog();
    }

    /**
     * Completion callback for convertToMp3. On failure the output path is deleted. On success
     * selectedItem is turned into the audio row and inserted, the list reloads and the new row is
     * scrolled into view.
     */
    private void finishConvertAudio(boolean isAudio, String newPath, String newDestinationPath, String newFilename, String orgHid, long executionId, int returnCode) {
        dismissProgressDialog();

        // A non-zero ffmpeg return code counts as failure.
        if (returnCode != 0) {
            FileManager.getInstance(context).deleteFile(new File(newPath));
            return;
        }

        // Replacing: the original row is deleted and announced so other screens drop it. Keeping:
        // a new hid lets the same object be inserted as a separate row.
        if (isAudio) {
            ArrayList<ContentItemData> contentArr = new ArrayList<>();
            contentArr.add(selectedItem);
            ContentDatabase.getInstance(context).deleteContents(contentArr);

            Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
            intent.putParcelableArrayListExtra("PlayData", contentArr);

            sendBroadcast(intent);
        } else {
            selectedItem.setHid(ContentDatabase.getInstance(context).generateHid());
        }

        // selectedItem is rewritten in place to describe the audio file before insertion.
        ArrayList<String> pathArr = new ArrayList<>();
        pathArr.add(newPath);
        selectedItem.setPaths(pathArr);
        selectedItem.setNewFlag(1);

        // "audio" in both fields makes the adapter show the audio icon and a duration in the
        // subtitle.
        selectedItem.setThumbnail("audio");
        selectedItem.setMimeType("audio");
        selectedItem.setTitle(newPath.substring(newPath.lastIndexOf("/") + 1, newPath.lastIndexOf(".")));

        try {
            // From API 30 the temp file is copied into MediaStore and the row stores the returned
            // URI; when no URI comes back the temp folder is removed and nothing is inserted.
            if (Build.VERSION.SDK_INT >= 30) {
                Uri destinationUri = MediaInfoReader.saveToMediaStore(
                        context,
                        new FileInputStream(newDestinationPath),
                        newFilename);
                if (null == destinationUri) {
                    FileManager.getInstance(context).deleteFolder(new File(FileManager.getInstance(context).getTempFolder(orgHid)));
                    return;
                }

                selectedItem.setContentUri(destinationUri.toString());

                selectedItem.setFileSize(FileManager.getInstance(MovieBoxApplication.getInstance()).getFileSize(newDestinationPath));

                FileManager.getInstance(context).deleteFolder(new File(FileManager.getInstance(context).getTempFolder(orgHid)));
            } else {
                selectedItem.setFileSize(FileManager.getInstance(MovieBoxApplication.getInstance()).getFileSize(newPath));

                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newPath)));
            }

            // The date argument is empty here, unlike importFile, which passes the file's
            // modification time.
            ContentDatabase.getInstance(context).addContent(selectedItem, "");
        } catch ( Exception ignore) { }

        refreshContentList();

        // Delayed one second so the reload started just before has time to fill the list; the
        // scroll targets selectedItem's hid.
        handler.postDelayed(() -> {
            scrollToPlayingItem();
        }, 1000L);
    }

    /**
     * Renames selectedItem's file or HLS folder to a safe, unique name, updates its path and title
     * rows and broadcasts the change. Empty or unchanged names, HLS items stored by URI and failed
     * renames return without changes.
     */
    public void renameContent(String name) {
        if (TextUtils.isEmpty(name) || selectedItem.getTitle().equals(name)) {
            return;
        }

        // The typed name is sanitised first and then made unique, and the unique value becomes
        // both the file name and the new title.
        String filename = FileManager.getInstance(context).getSafeName(name);

        String newKeyhash = ContentDatabase.getInstance(context).getUniqueTitle(0, filename);

        String distUri = "";

        boolean hls = MediaTypeChecker.isHls(selectedItem);
        String oringalUri = selectedItem.getPaths().get(0);
        String playlistUri = "";
        // For HLS the folder is renamed: "/d/Trip/index.m3u8" with new name "Beach" gives folder
        // "/d/Beach" and stored path "/d/Beach/index.m3u8". The playlist must be a non-empty file.
        if (hls) {
            File file = new File(oringalUri);
            if (0 < file.length() && file.isFile()) {
                oringalUri = file.getParent();
                distUri = oringalUri.substring(0, oringalUri.lastIndexOf("/") + 1) + newKeyhash;
                playlistUri = distUri + "/index.m3u8";
            }
        } else {
            // Non-HLS files keep their extension: "/d/Old.mp4" with "New" gives "/d/New.mp4".
            String ext = oringalUri.substring(oringalUri.lastIndexOf("."));
            distUri = oringalUri.substring(0, oringalUri.lastIndexOf("/") + 1) + newKeyhash + ext;
        }

        boolean state = false;
        // Items stored by content URI are renamed through MediaStore; plain files are renamed on
        // disk.
        if (!TextUtils.isEmpty(selectedItem.getContentUri())) {
            if (hls) {
                return;
            }

            String uri = selectedItem.getContentUri();
            String ext = oringalUri.substring(oringalUri.lastIndexOf("."));
            state = MediaInfoReader.renameUri(context, uri, newKeyhash + ext);
        } else {
            try {
                File file = new File(oringalUri);
                state = FileManager.getInstance(context).renameFile(file, new File(distUri));
            } catch (IOException e) {
            }
        }

        // When the rename fails the rows stay untouched and selectedItem is kept.
        if (!state) {
            return;
        }

        // The stored path for HLS is the playlist inside the renamed folder, matching what
        // importFile stores.
        if (hls) {
            ContentDatabase.getInstance(context).updatePath(selectedItem.getHid(), playlistUri);
        } else {
            ContentDatabase.getInstance(context).updatePath(selectedItem.getHid(), distUri);
        }

        ContentDatabase.getInstance(context).updateTitle(selectedItem.getHid(), newKeyhash);

        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.rename.content");
        intent.putExtra("hid", selectedItem.getHid());
        intent.putExtra("title", newKeyhash);

        sendBroadcast(intent);

        selectedItem = null;
        refreshContentList();
    }

    /**
     * Converts selectedItem's HLS folder into one mp4 with ffmpeg. The output is a sibling of the
     * folder, so "/d/Trip/index.m3u8" gives "/d/Trip.mp4". An existing output ends the call
     * silently, and finishConvertVideo handles the result.
     */
    private void convertM3u8ToMp4() {
        try {
            String path = selectedItem.getPaths().get(0);
            String source = path.substring(0, path.lastIndexOf("/"));
            String mp4Dest = source + ".mp4";

            File mp4 = new File(mp4Dest);
            if (mp4.exists()) {
                return;
            }

            // The ffmpeg options come from app config, with a built-in default used when the key
            // is absent.
            String option = app.getConfigString("m3u8_to_mp4_cmd", "-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50");

            String newDestinationPath = "";
            String cmd;
            // From API 30 ffmpeg writes into a temp folder named after the item's hid and the
            // result is copied into MediaStore afterwards; below that it writes straight to the
            // sibling path.
            if (Build.VERSION.SDK_INT >= 30) {
                String saveFolder = FileManager.getInstance(context).getTempFolder(selectedItem.getHid());
                FileManager.getInstance(context).createFolder(new File(saveFolder));

                newDestinationPath = FileManager.getInstance(context).getTempFilePath(selectedItem.getHid(), "temp.mp4");

                // The protocol whitelist and -allowed_extensions ALL let ffmpeg read the local
                // playlist, its segments and any key file.
                cmd = ("-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -i \""
                        + path + "\" "
                        + option + " "
                        + "\""
                        + newDestinationPath
                        + "\""
                );
            } else {
                cmd = ("-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -i \""
                        + path + "\" "
                        + option + " "
                        + "\""
                        + mp4Dest
                        + "\""
                );
            }

            String finalNewDestinationPath = newDestinationPath;
            AppUtils.runFfmpeg(
                (executionId, returnCode) -> finishConvertVideo(mp4Dest, finalNewDestinationPath, source, executionId, returnCode),
                cmd);

            showProgressDialog();
        } catch (Exception e) {}
    }

    /**
     * Completion callback for convertM3u8ToMp4. On success it points the existing row at the mp4,
     * with a MediaStore URI from API 30, then deletes the HLS folder and reloads. On failure or an
     * exception the folder is kept.
     */
    private void finishConvertVideo(String mp4Dest, String newDestinationPath, String source, long executionId, int returnCode) {
        dismissProgressDialog();

        // A non-zero return code deletes the partial output at the sibling path and leaves the row
        // unchanged.
        if (returnCode != 0) {
            FileManager.getInstance(context).deleteFile(new File(mp4Dest));
            return;
        }

        try {
            // The mp4 is copied into MediaStore under its file name, and duration, thumbnail,
            // metadata and mime type are re-read from the new URI.
            if (Build.VERSION.SDK_INT >= 30) {
                String filename = mp4Dest.substring(mp4Dest.lastIndexOf("/") + 1);
                Uri destinationUri = MediaInfoReader.saveToMediaStore(
                        context,
                        new FileInputStream(newDestinationPath),
                        filename);

                if (null == destinationUri) {
                    FileManager.getInstance(context).deleteFolder(new File(FileManager.getInstance(context).getTempFolder(selectedItem.getHid())));
                    return;
                }

                ContentItemData item = MediaInfoReader.readUri(context, destinationUri, selectedItem.getHid(), filename);

                selectedItem.setContentUri(destinationUri.toString());
                selectedItem.setDuration(item.getDuration());
                selectedItem.setThumbnail(item.getThumbnail());
                selectedItem.setMetadata(item.getMetadata());
                selectedItem.setMimeType(item.getMimeType());
                selectedItem.setFileSize(FileManager.getInstance(MovieBoxApplication.getInstance()).getFileSize(newDestinationPath));

                // The row keeps its hid but its location, URI and thumbnail now describe the mp4.
                ContentDatabase.getInstance(context).updateLocation(selectedItem.getHid(), mp4Dest, selectedItem.getContentUri(), selectedItem.getThumbnail(), true);

                FileManager.getInstance(context).deleteFolder(new File(FileManager.getInstance(context).getTempFolder(selectedItem.getHid())));
            } else {
                // Below API 30 a new thumbnail is extracted only when the stored thumbnail field
                // does not name an existing file.
                File file = new File(selectedItem.getThumbnail());
                if (!file.exists()) {
                    ContentItemData item = MediaInfoReader.readFile(context, mp4Dest, selectedItem.getHid());
                    selectedItem.setThumbnail(item.getThumbnail());
                }

                ContentDatabase.getInstance(context).updateLocation(selectedItem.getHid(), mp4Dest, "", selectedItem.getThumbnail(), true);

                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mp4Dest)));
            }
        } catch (Exception e) {
            return;
        }

        // Reached only after a successful update, so the HLS source folder is deleted only once
        // the row points at the mp4.
        FileManager.getInstance(context).deleteFolder(new File(source));
        refreshContentList();
    }

    private void deleteCurrentItem() {
        if (null == selectedItem) {
            return;
        }

        removeItem(selectedItem);
    }

    /**
     * Deletes the row, broadcasts the deleted item in the PlayData extra so other screens can drop
     * it, and reloads the list.
     */
    private void removeItem(ContentItemData contentItem) {
        if (null == contentItem) {
            return;
        }

        ArrayList<ContentItemData> contentArr = new ArrayList<>();
        contentArr.add(contentItem);
        ContentDatabase.getInstance(context).deleteContents(contentArr);

        Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
        intent.putParcelableArrayListExtra("PlayData", contentArr);

        sendBroadcast(intent);

        refreshContentList();
    }

    /**
     * Starts LoadTask with the current search text unless a load is already running, in which case
     * the request is dropped.
     */
    private void refreshContentList() {
        if (loadingFlag) {
            return;
        }

        AppUtils.execute(new LoadTask(ContentActivity.this), searchInput.getText().toString());
    }

    /**
     * Schedules a ReloadTask 500 ms later. It does nothing before init has found the bottom bar or
     * while the application is marked busy.
     */
    private void scheduleReload() {
        if (null == bottomBar) {
            return;
        }

        if (MovieBoxApplication.getInstance().isBusy()) {
            return;
        }

        handler.postDelayed(() -> startReload(), 500L);
    }

    private void startReload() {
        AppUtils.execute(new ReloadTask(ContentActivity.this), searchInput.getText().toString());
    }

    /**
     * Read on the UI thread before rows are bound, so the adapter sees a consistent value.
     */
    private void loadThumbSetting() {
        showThumbnails = PrefUtils.getBoolean(context, "MovieBox", "VideoThumbDisplay", true);
    }

    private void setSelectionPanelVisible(boolean visible) {
        if (visible) {
            selectionPanel.setVisibility(View.VISIBLE);
        } else {
            selectionPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The bottom bar doubles as the busy indicator: showing it marks the application busy and
     * hiding it clears the flag.
     */
    private void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        MovieBoxApplication.getInstance().setBusy(visible);
    }

    /**
     * The title view acts as the confirm button in selection mode and is enabled only while some
     * row is selected; a true argument skips the scan.
     */
    private void updateSelectionButton(boolean needOn) {
        if (needOn) {
            bannerHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.deep_green_color));
            bannerHolder.titleView.setEnabled(true);
        } else {
            // Scans for any row still selected; the first match keeps the button enabled.
            boolean finish = false;
            for (int index = 0; index < contentItems.size(); index++) {
                ContentItemData data = contentItems.get(index);
                if (1 == data.getSelected()) {
                    ContentActivity.this.bannerHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.deep_green_color));
                    ContentActivity.this.bannerHolder.titleView.setEnabled(true);
                    finish = true;
                    break;
                }
            }

            if (!finish) {
                ContentActivity.this.bannerHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_color));
                ContentActivity.this.bannerHolder.titleView.setEnabled(false);
            }
        }
    }

    /**
     * Confirms a selection: the picked items are sent to navigation request 28707 for action 1 or
     * deleted otherwise, then all marks are cleared and selection mode ends. Outside selection
     * mode the title button opens the add menu instead.
     */
    private void confirmSelection() {
        if (selectionMode && pendingAction >= 0) {
            // Copied from the play queue before exitSelectionMode clears it.
            ArrayList<ContentItemData> selectedArr = new ArrayList<>(PlayQueue.getInstance().getItems());
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("SelectedContents", selectedArr);
            if (pendingAction == 1) {
                startNavActivityForResult(28707, intent, true);
            } else {
                deleteItemsAsync(selectedArr);
            }

            for (int index = 0; index < contentItems.size(); index++) {
                contentItems.get(index).setSelected(0);
            }

            exitSelectionMode();
        } else {
            showAddContentDialog();
        }
    }

    private void enterSelectionForAdd() {
        pendingAction = 1;
        enterSelectionMode();
    }

    private void enterSelectionForMove() {
        pendingAction = 2;
        enterSelectionMode();
    }

    /**
     * Empty or null selections start no task.
     */
    private void deleteItemsAsync(ArrayList<ContentItemData> items) {
        if (null == items || items.isEmpty()) {
            return;
        }

        AppUtils.execute(new DeleteTask(ContentActivity.this, items));
    }

    /**
     * Deletes a batch of rows on a worker thread, shows the busy bar meanwhile, then broadcasts
     * the deleted items and reloads.
     */
    private static class DeleteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ContentActivity> activityRef;
        private final ArrayList<ContentItemData> items;

        private DeleteTask(ContentActivity activity, ArrayList<ContentItemData> items) {
            activityRef = new WeakReference<>(activity);
            // A private copy, so later changes to the caller's list do not affect which rows are
            // deleted.
            this.items = new ArrayList<>(items);
        }

        @Override
        protected Void doInBackground(Void... para) {
            ContentDatabase.getInstance(MovieBoxApplication.getInstance()).deleteContents(items);
            return null;
        }

        /**
         * The broadcast and the reload happen only after the rows are gone, so the reload no
         * longer finds them.
         */
        @Override
        protected void onPostExecute(Void v){
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            activity.setBottomBarVisible(false);
            Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
            intent.putParcelableArrayListExtra("PlayData", items);
            activity.sendBroadcast(intent);

            ContentActivity.refreshContentListOf(activity);
            super.onPostExecute(v);
        }

        @Override
        protected void onCancelled(){
            activityRef.get().setBottomBarVisible(false);
            super.onCancelled();
        }

        /**
         * Runs on the UI thread before deletion, marking the application busy.
         */
        @Override
        protected void onPreExecute(){
            activityRef.get().setBottomBarVisible(true);
        }
    }

    /**
     * Opens the add menu (type 3), replacing any open ActionDialog; the current rows are passed so
     * the dialog can use them.
     */
    private void showAddContentDialog() {
        try {
            dialogType = 3;
            if (null != waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            waitDialog = new ActionDialog(getParent(), R.style.DialogSlideAnim, dialogType, "", this);
            waitDialog.setContents(contentItems);
            waitDialog.show();
            Window window = waitDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {}
    }

    /**
     * Opens the delete confirmation (type 6); confirming deletes selectedItem through
     * onActionSelected.
     */
    private void showMoveDialog() {
        try {
            dialogType = 6;
            if (null != waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            waitDialog = new ActionDialog(getParent(), R.style.DialogSlideAnim, dialogType, "", this);
            waitDialog.show();
            Window window = waitDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {}
    }

    /**
     * Opens the mp3 conversion choice (type 9).
     */
    private void showConvertAudioDialog() {
        try {
            dialogType = 9;

            if (null != waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            waitDialog = new ActionDialog(getParent(), R.style.DialogSlideAnim, dialogType, getString(R.string.content_options_mp3), this);
            waitDialog.show();
            Window window = waitDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {}
    }

    /**
     * Confirmation shown from API 30 before the reload picker; tag 1 means the folder option, and
     * onPositive passes tag == 1 as the ReloadType extra.
     */
    private void showRemoveDialog(boolean isFolder) {
            showChoiceDialog(
                    getString(isFolder ? R.string.stroage_folder : R.string.content_import),
                    getString(isFolder ? R.string.stroage_desc : R.string.content_import_desc),
                    getString(R.string.choice_cancel),
                    getString(R.string.choice_ok),
                    new DialogHelper.DialogListener() {
                        @Override
                        public void onNegative(int tag) {
                            dismissChoiceDialog();
                        }

                        @Override
                        public void onPositive(int tag) {
                            dismissChoiceDialog();
                            launchReloadPicker(tag == 1);
                        }
                    },
                    isFolder ? 1 : 0);
    }

    /**
     * Clears every selection mark, toggles selection mode on, hides the banner buttons and turns
     * the title into a disabled cancel-style label until a row is selected. The play queue is
     * cleared so it holds only this selection.
     */
    private void enterSelectionMode() {
        for (int index = 0; index < contentItems.size(); index++) {
            contentItems.get(index).setSelected(0);
        }
        // Toggled, so calling this while already selecting would turn selection mode off while
        // leaving the banner in selection style.
        selectionMode = !selectionMode;
        bannerHolder.leftButton.setVisibility(View.GONE);
        bannerHolder.rightButton.setVisibility(View.GONE);

        bannerHolder.titleView.setText(getString(R.string.title_list_cancel));
        bannerHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray_color));
        bannerHolder.titleView.setEnabled(false);

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }

        PlayQueue.getInstance().clear();
    }

    private void onListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onItemClicked(position);
    }

    /**
     * The add, import and select buttons are ignored while a sync or delete keeps the application
     * busy.
     */
    private void onAddButtonClick(View view) {
        if (MovieBoxApplication.getInstance().isBusy()) {
            return;
        }

        openAddContent();
    }

    private void openAddContent() {
        startNavActivityForResult(28705, null, true);
    }

    /**
     * Without storage permission a permission-request broadcast is sent instead of opening the
     * import dialog.
     */
    private void onImportButtonClick(View view) {
        if (MovieBoxApplication.getInstance().isBusy()) {
            return;
        }

        if (null != IntentOpener.getMissingStoragePermission(getApplicationContext())) {
            sendBroadcast(new Intent("com.lornelio.moviebox.request.storage.permission"));
            return;
        }

        showImportDialog();
    }

    /**
     * Routes the title button to confirmSelection, which either confirms a selection or opens the
     * add menu.
     */
    private void onSelectButtonClick(View view) {
        if (MovieBoxApplication.getInstance().isBusy()) {
            return;
        }

        confirmSelection();
    }

    /**
     * Toggles selection mode off, forgets the pending action, restores the banner buttons and
     * title, redraws rows and clears the play queue of picked items.
     */
    private void exitSelectionMode() {
        selectionMode = !selectionMode;
        pendingAction = -1;

        bannerHolder.leftButton.setVisibility(View.VISIBLE);
        bannerHolder.rightButton.setVisibility(View.VISIBLE);

        bannerHolder.titleView.setText(getString(R.string.title_list_play));
        bannerHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.deep_green_color));
        bannerHolder.titleView.setEnabled(true);

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }

        PlayQueue.getInstance().clear();
    }

    /**
     * Adapter over the list shared with the activity; it draws one ad layout for rows of item type
     * 1 and a content row for every other row.
     */
    public class ContentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private ArrayList<ContentItemData> items;

        ContentAdapter() {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Before any list is set it creates an empty one, requests a load and reports no rows.
         */
        @Override
        public int getCount() {
            if (null == items) {
                items = new ArrayList<>();

                refreshContentList();

                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int location) {
            return items.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ad rows are inflated fresh each time, and the ad view is detached from its previous
            // parent first, because an Android view can belong to only one parent.
            if (1 == items.get(position).getItemType()) {
                if (null == MovieBoxApplication.getInstance().adManager) {
                    return convertView;
                }

                convertView = inflater.inflate(R.layout.adapter_content_ad1, parent, false);

                View adView = MovieBoxApplication.getInstance().adManager.getAdView();
                if (adView != null) {
                    if (adView.getParent() != null) {
                        ((ViewGroup)adView.getParent()).removeView(adView);
                    }

                    ((ViewGroup)convertView).addView(adView);
                }

                return convertView;
            }

            ViewHolder holder;
            // Recycled views without a ViewHolder tag, such as ad rows, are re-inflated, so an ad
            // layout is never reused for a content row.
            if (null == convertView || null == convertView.getTag()) {
                convertView = inflater.inflate(R.layout.adapter_content, parent, false);
                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.checkBox);
                holder.posterView = convertView.findViewById(R.id.posterView);
                holder.coverView = convertView.findViewById(R.id.coverView);
                holder.iconView = convertView.findViewById(R.id.iconView);
                holder.durationText = convertView.findViewById(R.id.durationText);
                holder.titleText = convertView.findViewById(R.id.titleText);
                holder.subtitleText = convertView.findViewById(R.id.subtitleText);
                holder.menuButton = convertView.findViewById(R.id.menuButton);

                holder.checkRow = convertView.findViewById(R.id.checkRow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Guards against a position beyond the list after it changed under the view.
            if (null == items || items.size() <= position) {
                return convertView;
            }

            ContentItemData data = items.get(position);
            if (null == data) {
                return convertView;
            }

            holder.menuButton.setImageBitmap(BitmapUtils.loadResource(context, R.drawable.ic_content_more));
            // The click listener is set on every bind so it always refers to the row's current
            // data.
            holder.menuButton.setOnClickListener(v -> onThumbClicked(data, v));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.checkRow.getLayoutParams();
            // In selection mode the checkbox appears and the row shifts right by 20 dp; otherwise
            // the margin returns to 0.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);

                params.setMargins(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
            } else {
                holder.checkBox.setVisibility(View.GONE);

                params.setMargins(0, 0, 0, 0);
            }
            holder.checkRow.setLayoutParams(params);

            // Unselected rows show the first check image; selected rows show the third while
            // deleting (action 2) and the second otherwise.
            if (0 == data.getSelected()) {
                holder.checkBox.setImageBitmap(BitmapUtils.loadResource(context, R.drawable.ic_content_check1));
            } else {
                if (pendingAction == 2) {
                    holder.checkBox.setImageBitmap(BitmapUtils.loadResource(context, R.drawable.ic_content_check3));
                } else {
                    holder.checkBox.setImageBitmap(BitmapUtils.loadResource(context, R.drawable.ic_content_check2));
                }
            }

            // Resolved once per bind and reused for both the poster and the subtitle.
            String mimeType = FileManager.getInstance(context).getContentMimeType(data);
            boolean hls = MediaTypeChecker.isHls(data);
            boolean newHas = 1 == data.getNewFlag();
            // The poster is chosen by the thumbnail field: empty, HLS without thumbnail, an
            // existing thumbnail file, or a mime string mapped to an icon.
            if (showThumbnails) {
                holder.posterView.setVisibility(View.VISIBLE);

                String localSaveThumb = data.getThumbnail();

                // Rows still flagged new get a cover overlay.
                if (newHas) {
                    holder.coverView.setVisibility(View.VISIBLE);
                } else {
                    holder.coverView.setVisibility(View.INVISIBLE);
                }

                holder.iconView.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);

                // Empty field on a non-HLS row: the empty string goes to the image fetcher, which
                // was created with a default thumbnail.
                if (TextUtils.isEmpty(localSaveThumb) && !hls) {
                    overlayHelper.displayImage(localSaveThumb, holder.posterView, newHas);
                } else if (TextUtils.isEmpty(localSaveThumb) && hls) {
                    overlayHelper.displayImage("drawable://" + R.drawable.ic_content_video, holder.posterView, newHas);

                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, (long)data.getDuration()));
                } else if (new File(localSaveThumb).exists()) {
                    overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(localSaveThumb), holder.posterView, newHas);

                    if (TextUtils.isEmpty(mimeType) || !mimeType.contains("image")) {
                        holder.iconView.setVisibility(View.VISIBLE);

                        holder.durationText.setVisibility(View.VISIBLE);
                        holder.durationText.setText(AppUtils.formatDuration(context, (long)data.getDuration()));
                    }
                } else {
                    // No thumbnail file: the field holds the mime type, pick an icon from it
                    if (!hls && !localSaveThumb.contains("video")) {
                        // The mime checks run in this order and the first match wins, so office
                        // types are tested before the generic "text" and "image" checks.
                        if (localSaveThumb.contains("pdf")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_pdf, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("audio")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_audio, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("msword")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_word, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("wordprocessingml.document")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_word, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("application/rtf")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_word, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("excel")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_excel, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("spreadsheetml.sheet")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_excel, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("ms-powerpoint")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_ppt, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("presentationml.presentation")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_ppt, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("text")) {
                            overlayHelper.displayImage("drawable://" + R.drawable.ic_content_text, holder.posterView, newHas);
                        } else if (localSaveThumb.contains("image")) {
                            // Image rows without a thumbnail show the image itself, from its
                            // content URI or from its file path.
                            if (!TextUtils.isEmpty(data.getContentUri())) {
                                overlayHelper.displayImage(data.getContentUri(), holder.posterView, newHas);
                            } else {
                                overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(data.getPaths().get(0)), holder.posterView, newHas);
                            }
                        }
                    } else {
                        // HLS rows with a non-empty thumbnail field that is not a file, and mime
                        // strings containing video, get the video icon with duration.
                        overlayHelper.displayImage("drawable://" + R.drawable.ic_content_video, holder.posterView, newHas);

                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.durationText.setVisibility(View.VISIBLE);
                        holder.durationText.setText(AppUtils.formatDuration(context, (long)data.getDuration()));
                    }
                }
            } else {
                holder.posterView.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);

                holder.iconView.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }

            // The extension from the stored path is appended to the title: title "Clip" with path
            // "/d/Clip.mp4" shows "Clip.mp4", and an HLS row titled "Trip" shows "Trip.m3u8".
            String displayTitle = data.getTitle();
            if (null != data.getPaths() && !data.getPaths().isEmpty()) {
                String path = data.getPaths().get(0);
                int lastDotIndex = path.lastIndexOf('.');
                if (0 < lastDotIndex) {
                    displayTitle += path.substring(lastDotIndex);
                }
            }
            holder.titleText.setText(displayTitle);
            // The playing title is tinted only when playback was started from this list and the
            // playing hid matches the row.
            if (app.getPlayFrom().equals("FromContent")) {
                ContentItemData playing = app.getPlayingContent();
                if (null == playing) {
                    holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.light_gray_color));
                } else {
                    String currentHid = playing.getHid();
                    if (TextUtils.isEmpty(currentHid)) {
                        holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.light_gray_color));
                    } else {
                        if (currentHid.equals(data.getHid())) {
                            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.app_tint_color));
                        } else {
                            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.light_gray_color));
                        }
                    }
                }
            } else {
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.light_gray_color));
            }

            String path = data.getThumbnail();

            // Subtitle: HLS rows show duration, size and date; rows with an empty thumbnail field
            // show size and date; rows with a thumbnail file add the duration unless they are
            // images; rows with a mime string add the duration only for audio.
            String detail = "";
            if (hls) {
                detail = AppUtils.formatDuration(context, (long)data.getDuration()) + " / " + AppUtils.formatSize(data.getFileSize()) + " / " + data.getDate();
            } else if (TextUtils.isEmpty(path)) {
                detail = AppUtils.formatSize(data.getFileSize()) + " / " + data.getDate();
            } else {
                if (new File(path).exists()) {
                    if (!TextUtils.isEmpty(mimeType) && mimeType.contains("image")) {
                        detail = AppUtils.formatSize(data.getFileSize()) + " / " + data.getDate();
                    } else {
                        detail = AppUtils.formatDuration(context, (long)data.getDuration()) + " / " + AppUtils.formatSize(data.getFileSize()) + " / " + data.getDate();
                    }
                } else {
                    if (path.contains("audio")) {
                        detail = AppUtils.formatDuration(context, (long)data.getDuration()) + " / " + AppUtils.formatSize(data.getFileSize()) + " / " + data.getDate();
                    } else {
                        detail = AppUtils.formatSize(data.getFileSize()) + " / " + data.getDate();
                    }
                }
            }
            holder.subtitleText.setText(detail);

            return convertView;
        }

        /**
         * Keeps the caller's list rather than a copy, so inserting the ad row also changes the
         * activity's contentItems.
         */
        public void setItems(ArrayList<ContentItemData> items) {
            this.items = items;

            // Without the ad-free purchase an ad row is placed at the fourth position
            if (!MovieBoxApplication.getInstance().isAdFree()) {
                // Old ad rows are removed walking backwards so removals do not shift indexes still
                // to be visited.
                for (int index = this.items.size() - 1; index >= 0; index--) {
                    ContentItemData data = this.items.get(index);
                    if (1 == data.getItemType()) {
                        this.items.remove(index);
                    }
                }

                // The ad goes at index min(size, 3): with 2 rows it is appended at index 2, and
                // with 10 rows it becomes the fourth row.
                int index = this.items.size() < 3 ? this.items.size() : 3;

                ContentItemData adData = new ContentItemData();
                adData.setItemType(1);

                this.items.add(index, adData);
            }
        }

        /**
         * The row menu button opens the options menu only outside selection mode.
         */
        private void onThumbClicked(ContentItemData contentData, View v) {
            if (!selectionMode) {
                showContentOptions(contentData);
            }
        }
    }

    /**
     * Cached child views of one content row, stored as the row view's tag so rebinding skips
     * findViewById.
     */
    private static class ViewHolder {
        RecycleExceptionImageView posterView;
        RecycleExceptionImageView coverView;
        RecycleExceptionImageView iconView;

        StackOverflowExceptionTextView durationText;
        EllipsizingTextView titleText;
        StackOverflowExceptionTextView subtitleText;

        RecycleExceptionImageView menuButton;

        View checkRow;
        RecycleExceptionImageView checkBox;
    }

    /**
     * Stores the tapped row as selectedItem and opens the options menu (type 2), with flags
     * telling the dialog which entries apply, replacing any open ActionDialog.
     */
    private void showContentOptions(ContentItemData selectedItem) {
        try {
            this.selectedItem = selectedItem;

            if (null != waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            dialogType = 2;

            // Option flags: 2 hls, 8 no share url, 4 outside the import folder, 1 video
            int option = 0;
            // Flags add up: an HLS item with no share URL inside the import folder on API 29 gets
            // 2 + 8 = 10.
            String path = selectedItem.getPaths().get(0);
            if (null != path && MediaTypeChecker.isHls(selectedItem)) {
                option += 2;
            }

            if (TextUtils.isEmpty(selectedItem.getShareUrl())) {
                option += 8;
            }

            // The outside-import-folder flag is computed only below API 30; from API 30 it is
            // never set.
            if (null != path && Build.VERSION.SDK_INT < 30) {
                if (!path.contains(FileManager.getInstance(context).getImportFolder())) {
                    option += 4;
                }
            }

            // An item counts as video when its path ends in .mp4 or when its thumbnail field is a
            // mime string naming video instead of an existing file.
            if (null != path && FileManager.getInstance(context).hasExtension(path, ".mp4")) {
                option += 1;
            } else {
                String filepath = selectedItem.getThumbnail();
                if (!TextUtils.isEmpty(filepath)) {
                    File outFile = new File(filepath);
                    if (!outFile.exists() && filepath.contains("video")) {
                        option += 1;
                    }
                }
            }

            waitDialog = new ActionDialog(getParent(), R.style.DialogSlideAnim, dialogType, option, selectedItem.getTitle(), this);
            waitDialog.show();
            Window window = waitDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {}
    }

    /**
     * Opens a name dialog prefilled with selectedItem's title; the item currently playing cannot
     * be renamed and gets a toast instead.
     */
    private void showRenameDialog() {
        try {
            if (null != renameDialog) {
                renameDialog.dismiss();
                renameDialog = null;
            }

            // Compares hids, so a row for the playing content is refused even if it is a different
            // object.
            ContentItemData playing = app.getPlayingContent();
            if (null != playing) {
                String playinghid = playing.getHid();
                if (!TextUtils.isEmpty(playinghid)) {
                    if (playinghid.equals(selectedItem.getHid())) {
                        String message = context.getResources().getString(R.string.toast_unavailable_move_order);

                        AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }

            renameDialog = new NameInputDialog(getParent() == null ? ContentActivity.this : getParent(), R.style.CustomAlertDialogSlideAnim, getString(R.string.title_content_options_title), selectedItem.getTitle(), new BookmarkEditListener() {
                        @Override
                        public void onCancel() {
                            if (null != renameDialog) {
                                renameDialog.dismiss();
                                renameDialog = null;
                            }

                            // Cancelling forgets the selected item.
                            selectedItem = null;
                        }

                        @Override
                        public void onNameEntered(String result) {
                            if (null != renameDialog) {
                                renameDialog.dismiss();
                                renameDialog = null;
                            }

                            // The dialog is closed before renaming so a failed rename leaves no
                            // dialog behind.
                            renameContent(result);
                        }
                    }
            );
            renameDialog.show();
            Window window = renameDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) { }
    }

    /**
     * Asks for confirmation and then opens the media picker (type 44251); shown when stored
     * content URIs cannot be read.
     */
    private void showStorageChoice() {
        showChoiceDialog(
                getString(R.string.content_import),
                getString(R.string.content_import_desc),
                getString(R.string.choice_cancel),
                getString(R.string.choice_ok),
                new DialogHelper.DialogListener() {
                    @Override
                    public void onNegative(int tag) {
                        dismissChoiceDialog();
                    }

                    @Override
                    public void onPositive(int tag) {
                        dismissChoiceDialog();
                        openMediaPicker();
                    }
                },
                0);
    }

    /**
     * Clears a row's new flag in memory and in the database, returning true only when a flag was
     * cleared so the badge and the list redraw only then.
     */
    private static class NewFlagTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<ContentActivity> activityRef;
        /**
         * false: the row is found by its position in contentItems; true: it is found by hid.
         */
        private final boolean fromSelection;
        private final int position;

        NewFlagTask(ContentActivity activity, boolean fromSelection, int position) {
            activityRef = new WeakReference<>(activity);
            this.fromSelection = fromSelection;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(String[] args) {
            String hid = args[0];
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return false;
            }

            // The position path reports true even when the index no longer holds that row or the
            // update threw.
            if (!fromSelection) {
                try {
                    ContentActivity.getContentItemsOf(activity).get(position).setNewFlag(0);

                    ContentDatabase.getInstance(MovieBoxApplication.getInstance()).clearNewFlag(hid);
                } catch (Exception e) {
                }

                return true;
            }

            try {
                for (int index = 0; index < ContentActivity.getContentItemsOf(activity).size(); index++) {
                    ContentItemData item = ContentActivity.getContentItemsOf(activity).get(index);
                    if (!item.getHid().equals(hid)) {
                        continue;
                    }

                    // A row that is already seen returns false, so no redraw happens.
                    if (1 != ContentActivity.getContentItemsOf(activity).get(index).getNewFlag()) {
                        return false;
                    }

                    ContentActivity.getContentItemsOf(activity).get(index).setNewFlag(0);

                    ContentDatabase.getInstance(MovieBoxApplication.getInstance()).clearNewFlag(hid);

                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ContentActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            // On success the badge count and the rows are refreshed.
            if (result) {
                ContentActivity.updateBadgeCountOf(activity);
                ContentActivity.updateAdapterOf(activity);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Registers the broadcast receiver, wires the search box, list and banner buttons, creates the
     * image fetcher, schedules the first reload, updates the badge, loads an ad unless ad-free and
     * checks storage access 5 s later.
     */
    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lornelio.moviebox.refresh.content.list");
        intentFilter.addAction("com.lornelio.moviebox.add.content.finished");
        intentFilter.addAction("com.lornelio.moviebox.device.regist.success");
        intentFilter.addAction("com.lornelio.moviebox.did.purchase.hide.advertisement");

        intentFilter.addAction("com.lornelio.moviebox.refresh.new.flag");
        intentFilter.addAction("com.lornelio.moviebox.refresh.playlist.detail");

        // From API 33 the registerReceiver overload with an explicit exported flag is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        searchInput = findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The selection panel shows only while the search text is empty, and each edit
                // reloads with the new text; an edit made during a load is not re-queried.
                boolean isEmpty = editable.toString().isEmpty();
                ContentActivity.setSelectionPanelVisibleFrom(ContentActivity.this, isEmpty);

                refreshContentList();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                boolean isEmpty = text.toString().isEmpty();
                ContentActivity.setSelectionPanelVisibleFrom(ContentActivity.this, isEmpty);
            }
        });

        selectionPanel = findViewById(R.id.selection_panel);

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(
                (adapterView, view, position, id) -> onListItemClick(adapterView, view, position, id));

        // The left button adds content and the right button opens import; both go through the busy
        // check.
        bannerHolder.leftButton.setVisibility(View.VISIBLE);
        Drawable drawable = new IconDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_content_add, getTheme()), null, null);
        bannerHolder.leftButton.setImageDrawable(drawable);
        bannerHolder.leftButton.setOnClickListener(v -> onAddButtonClick(v));

        bannerHolder.rightButton.setVisibility(View.VISIBLE);
        drawable = new IconDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_content_send, getTheme()), null, null);
        bannerHolder.rightButton.setImageDrawable(drawable);
        bannerHolder.rightButton.setOnClickListener(v -> onImportButtonClick(v));

        bannerHolder.centerView.setVisibility(View.GONE);
        bannerHolder.titleView.setVisibility(View.VISIBLE);
        bannerHolder.titleView.setText(getString(R.string.title_list_play));
        bannerHolder.subtitleView.setText(getString(R.string.content_list_title));
        // The title view becomes the select/confirm button, with behaviour switched by
        // selectionMode in confirmSelection.
        bannerHolder.titleView.setOnClickListener(v -> onSelectButtonClick(v));

        bottomBar = findViewById(R.id.bottom_bar);
        emptyView = findViewById(R.id.empty_msg_view);

        // The fetcher must exist before the adapter binds rows, because getView calls it on every
        // row.
        overlayHelper = new ImageFetcher(context, R.drawable.ic_content_thumb, this);

        setSelectionPanelVisible(true);

        // The first list read goes through scheduleReload, so it starts after 500 ms and is
        // skipped while the application is busy.
        scheduleReload();

        updateBadgeCount();

        // The ad loads only without the ad-free purchase, the same condition under which setItems
        // inserts the ad row.
        if (!app.isAdFree()) {
            MovieBoxApplication.getInstance().adManager.loadAd(this);
        }

        // Delayed 5 s so the list is normally loaded before content URIs are probed; with an empty
        // list the check passes and no access is requested.
        new Handler().postDelayed(() -> {
            checkStoragePermission();
        }, 5000L);
    }

    /**
     * Opens the import/sync choice (type 8) with the sync title.
     */
    private void showImportDialog() {
        try {
            dialogType = 8;
            if (null != waitDialog) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            waitDialog = new ActionDialog(getParent(), R.style.DialogSlideAnim, dialogType, getString(R.string.content_sync_title), this);
            waitDialog.show();
            Window window = waitDialog.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {}
    }

    /**
     * Opens the picker in import mode (type 23415) after the permission check, started from the
     * parent activity with request 28709 so the result goes to the parent.
     */
    private void launchImportPicker() {
        if (null != IntentOpener.getMissingStoragePermission(context)) {
            this.sendBroadcast(new Intent("com.lornelio.moviebox.request.storage.permission"));
            return;
        }

        Intent intent = new Intent();
        intent.setClass(ContentActivity.this, MediaPickerActivity.class);
        intent.putExtra("MediaPickerType", 23415);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ContentActivity.this.getParent().startActivityForResult(intent, 28709);
    }

    /**
     * Scrolls to selectedItem's hid, which after an audio conversion is the newly inserted row.
     */
    private void scrollToPlayingItem() {
        String currentHid = selectedItem.getHid();
        scrollToItem(currentHid);
    }

    /**
     * Runs on the MoveTask thread and does nothing unless the source is a file and the destination
     * is not a directory. Dialog updates are posted to the UI thread, and a null item means an HLS
     * segment, which is copied without touching the database.
     */
    private void moveFile(ContentItemData data, File src, File dst) throws IOException {
        if (src.exists() && !src.isDirectory() && !dst.isDirectory()) {
            // Checked before each file so a cancel stops the move at the next file boundary.
            if (moveTask.isCancelled()) {
                return;
            }

            // Segment files of an HLS folder are only copied
            if (null == data) {
                FileManager.getInstance(context).copyFile(src, dst);
                return;
            }

            runOnUiThread(() -> showMovingFile(dst));
            // After the file moves, its thumbnail is relocated and the row updated with the new
            // path and thumbnail, then the progress bar advances.
            FileManager.getInstance(context).moveFile(src, dst);
            moveThumbnail(data);
            ContentDatabase.getInstance(context).updateLocation(data.getHid(), dst.getAbsolutePath(), "", data.getThumbnail(), false);
            runOnUiThread(() -> updateMoveProgress());
        }
    }

    /**
     * Moves an HLS folder: the row is updated first to point at the new playlist, then each
     * top-level file is copied. The destination folder has to exist already, which MoveTask
     * ensures with createFolder.
     */
    private void moveDirectory(ContentItemData data, File src, File dst) throws IOException {
        if (src.isDirectory() && dst.isDirectory()) {
            if (moveTask.isCancelled()) {
                return;
            }

            moveThumbnail(data);
            ContentDatabase.getInstance(context).updateLocation(data.getHid(), dst.getAbsolutePath() + "/index.m3u8", "", data.getThumbnail(), false);
            File[] files = src.listFiles();
            if (null != files) {
                for (File file : files) {
                    // Only plain files are copied; subfolders of the HLS folder are not carried
                    // over.
                    if (file.isFile()) {
                        moveFile(null, file, new File(dst.getPath() + File.separator + file.getName()));
                    }
                }
            }
        }
    }

    /**
     * Moves an existing thumbnail file into FileManager's thumbnail location under the same name
     * and updates the item. Fields holding a mime string are left alone because they are not
     * files.
     */
    private void moveThumbnail(ContentItemData data) throws IOException {
        String thumbnail = data.getThumbnail();
        if (!TextUtils.isEmpty(thumbnail)) {
            File thumbFile = new File(thumbnail);
            if (thumbFile.isFile() && thumbFile.exists()) {
                String thumbName = thumbnail.substring(thumbnail.lastIndexOf("/") + 1);
                File newThumbFile = new File(FileManager.getInstance(context).getThumbnailPath(thumbName));
                FileManager.getInstance(context).moveFile(thumbFile, newThumbFile);
                data.setThumbnail(newThumbFile.getAbsolutePath());
            }
        }
    }

    /**
     * Shows the display name of the file being moved as the dialog message; called on the UI
     * thread.
     */
    private void showMovingFile(File file) {
        progressDialog2.setMessage(FileManager.getInstance(context).getDisplayName(file.getName()));
    }

    private void updateMoveProgress() {
        progressDialog2.increment();
    }

    /**
     * Created with the thread's looper during construction, which for an activity is the main
     * thread, so posted delayed scrolls and reloads run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Opens the media picker (type 44251) from the parent activity with request 28709.
     */
    public void openMediaPicker() {
        Intent intent = new Intent();
        intent.setClass(ContentActivity.this, MediaPickerActivity.class);
        intent.putExtra("MediaPickerType", 44251);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ContentActivity.this.getParent().startActivityForResult(intent, 28709);
    }

    /**
     * Opens the reload picker (type 34251); ReloadType true selects the folder option from
     * showRemoveDialog.
     */
    public void launchReloadPicker(boolean reload) {
        Intent intent = new Intent();
        intent.setClass(ContentActivity.this, MediaPickerActivity.class);
        intent.putExtra("MediaPickerType", 34251);
        intent.putExtra("ReloadType", reload);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ContentActivity.this.getParent().startActivityForResult(intent, 28709);
    }

    /**
     * When some stored content URI cannot be opened, asks for folder access; failures are
     * swallowed.
     */
    private void checkStoragePermission() {
        try {
            boolean canAccessContents = hasReadableContents();
            if (canAccessContents) {
                return;
            }

            requestFolderAccess();
        } catch (Exception ignore) {}
    }

    /**
     * Opens and closes the stream of every row that has a content URI, and stops at the first
     * SecurityException or IOException. Rows without a URI are skipped, so an empty list counts as
     * readable.
     */
    private boolean hasReadableContents() {
        boolean success = true;

        for (int index = 0; index < contentItems.size(); index++) {
            ContentItemData item = contentItems.get(index);
            if (TextUtils.isEmpty(item.getContentUri())) {
                continue;
            }

            try {
                Uri uri = Uri.parse(item.getContentUri());
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (SecurityException | IOException e) {
                success = false;
                break;
            }
        }

        return success;
    }

    /**
     * From API 29 a saved folder_uri preference is reopened through the application; otherwise the
     * storage choice dialog is shown. Below API 29 nothing happens.
     */
    private void requestFolderAccess() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                String folderUri = PrefUtils.getString(context, "MovieBox", "folder_uri", "");
                if (!TextUtils.isEmpty(folderUri)) {
                    app.openFolderUri(Uri.parse(folderUri));
                } else {
                    showStorageChoice();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Static accessors through which the static task classes, which hold only a weak reference,
     * reach the activity's private views and state.
     */
    private static TextView getEmptyViewOf(ContentActivity a) {
        return a.emptyView;
    }

    private static LinearLayout getBottomBarOf(ContentActivity a) {
        return a.bottomBar;
    }

    private static void loadThumbSettingOf(ContentActivity a) {
        a.loadThumbSetting();
    }

    private static void setLoadingOf(ContentActivity a, boolean v) {
        a.setLoading(v);
    }

    /**
     * Set only from the load tasks' callbacks and read by refreshContentList.
     */
    private void setLoading(boolean v) {
        loadingFlag = v;
    }

    private static ArrayList<ContentItemData> getContentItemsOf(ContentActivity a) {
        return a.contentItems;
    }

    private static void updateBadgeCountOf(ContentActivity aActivity) {
        aActivity.updateBadgeCount();
    }

    /**
     * Only replaces the reference; the adapter keeps drawing the old list until updateAdapter
     * passes the new one.
     */
    private static void setContentItemsOf(ContentActivity a, ArrayList<ContentItemData> items) {
        a.contentItems = items;
    }

    private static void updateAdapterOf(ContentActivity a) {
        a.updateAdapter();
    }

    private static void refreshContentListOf(ContentActivity a) {
        a.refreshContentList();
    }

    private static void setSelectionPanelVisibleFrom(ContentActivity a, boolean v) {
        a.setSelectionPanelVisible(v);
    }

}
