/*
 * Hosts system document pickers behind a bare themed screen and imports the picked media into the
 * local content database. The launch intent's "MediaPickerType" extra chooses one of three request
 * codes. The first picks several mp4 files, which MediaImportTask copies into app storage. The
 * second scans a folder under Download/MovieBox with MediaScanTask, optionally wiping existing
 * content first. The third only saves the chosen folder and hands it to the application's
 * traverseDirectory. Both tasks report through the MediaImportCallback methods, which post to the
 * UI thread to drive a progress dialog, and the finish step closes the activity.
 */
package com.lornelio.moviebox;

import callback.MediaImportCallback;
import app.listener.CancelListener;

import app.media.DateFormatter;
import app.media.StorageHelper;
import app.media.MediaFiles;
import app.media.PrefsHelper;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.dialog.ProgressDialog;
import app.database.PlaylistStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import androidx.core.content.res.ResourcesCompat;

/**
 * Implements MediaImportCallback so the background tasks can drive the progress dialog, and
 * CancelListener so the dialog can dismiss itself.
 */
public class MediaPickerActivity extends Activity implements MediaImportCallback,
        CancelListener {
    private ProgressDialog progressDialog;
    /**
     * Set from the "ReloadType" extra before the reload folder picker opens, and later passed to
     * MediaScanTask as its reload flag. It must keep its value until onActivityResult runs.
     */
    private boolean reloadRequested = false;
    /**
     * Set to this activity in onCreate. The tasks and onActivityResult read it, so it is null
     * before onCreate.
     */
    private Context context;
    /**
     * Asks the system picker for one or more mp4 documents; the result arrives in onActivityResult
     * under request code 23415.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 23415);
    }

    /**
     * The result of this picker (44251) only records the folder and hands it to the application;
     * no scan runs in this activity.
     */
    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 44251);
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Despite its name, this sets the dialog's total count. It and the other dialog setters
     * require progressDialog to be non-null, so showProgressDialog must have run first.
     */
    private void setDialogProgress(int progress) {
        progressDialog.setTotal(progress);
    }

    /**
     * Only a successful import broadcasts the content-list refresh. Either way the dialog is
     * closed and RESULT_OK is returned.
     */
    private void finishWithResult(boolean success) {
        if(success)
            sendBroadcast(new Intent("com.lornelio.moviebox.refresh.content.list").setPackage("com.lornelio.moviebox"));
        dismissDialog();
        setResult(RESULT_OK);
        finish();
    }

    private void setDialogMessage(String message) {
        progressDialog.setStatus(message);
    }

    /**
     * Advances the dialog by one item through increment().
     */
    private void resetDialogProgress() {
        progressDialog.increment();
    }

    /**
     * Stores the reload choice before opening the tree picker, because the 34251 result handler
     * reads it to decide whether to wipe existing content.
     */
    private void openReloadFolderPicker(boolean isReload) {
        reloadRequested = isReload;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 34251);
    }

    /**
     * Copies each picked document into app storage and inserts one content row per file. The loop
     * runs on a background thread, so the listener callbacks called from there must forward to the
     * UI thread themselves, as the activity's do. All three setters must be called before the task
     * is executed.
     */
    private static class MediaImportTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ArrayList<Uri> uris;
        private MediaImportCallback listener;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A null or empty list returns false, and onPostExecute then does nothing.
            if (uris == null || uris.isEmpty()) {
                return false;
            }
            listener.setTotalCount(uris.size());
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                if (uri == null) {
                    continue;
                }
                // queryContentItem supplies a generated title, a unique summary and the size. The
                // summary then names the copied file, so summary "clip" becomes "clip.mp4".
                ContentItemData itemData = queryContentItem(uri);
                listener.setCurrentFileName(itemData.getSummary());
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    String fileName = itemData.getSummary() + ".mp4";
                    // filePath is computed on both branches because it becomes the item's first
                    // tag and feeds the size fallback, even on R and above where the stream goes
                    // to Downloads instead.
                    String filePath = StorageHelper.getInstance(context).getDownloadFilePath(fileName);
                    ArrayList<String> tags = new ArrayList<>();
                    ContentItemData data = new ContentItemData();
                    // From R on, the stream is written through MediaFiles.saveToDownloads and the
                    // resulting content URI is kept as the backdrop URL. If that URI is null, the
                    // empty ContentItemData supplies the metadata fields.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Uri videoUri = MediaFiles.saveToDownloads(context, inputStream, fileName);
                        if(videoUri != null) {
                            data = MediaFiles.loadItemData(context, videoUri, itemData.getTitle(), fileName);
                            itemData.setBackdropUrl(videoUri.toString());
                        }
                        itemData.setScore(data.getScore());
                        itemData.setAuthor(data.getAuthor());
                        itemData.setGenreIds(data.getGenreIds());
                        itemData.setCoverUrl(data.getCoverUrl());
                    } else {
                        // Before R, the stream is written directly to filePath. A failed write
                        // skips the file with continue, so incrementProgress is not called for it.
                        if(!StorageHelper.getInstance(context).writeStreamToFile(inputStream, new File(filePath))) {
                            continue;
                        }
                        data = MediaFiles.loadMetadataFromPath(context, filePath, itemData.getTitle());
                        itemData.setScore(data.getScore());
                        itemData.setAuthor(data.getAuthor());
                        itemData.setGenreIds(data.getGenreIds());
                        itemData.setCoverUrl(data.getCoverUrl());
                    }
                    // Rating carries the byte size. When the provider row gave none (0 or less),
                    // the size of the stored file is used instead.
                    if(itemData.getRating() <= 0) {
                        itemData.setRating(StorageHelper.getInstance(context).getFileSize(filePath));
                    }
                    tags.add(filePath);
                    itemData.setTags(tags);
                    // When metadata gave no cover URL, a MIME type derived from the file name
                    // fills it.
                    if(TextUtils.isEmpty(itemData.getCoverUrl())) {
                        itemData.setCoverUrl(StorageHelper.getInstance(context).getMimeTypeByName(fileName));
                    }
                    itemData.setEpisodeCount(1);
                    PlaylistStore.getInstance(context).insertContent(itemData, "");
                } catch (IOException e) {
                    Log.e("doInBackground", "Error occurred: " + e.getMessage(), e);
                }
                listener.incrementProgress();
            }
            return true;
        }

        /**
         * Builds the initial item from the document's provider row. The title gets a new hid, the
         * summary gets the display name without its last extension, sanitized and made unique, and
         * the rating gets the SIZE column parsed as a float. For example, "holiday.trip.mp4" gives
         * the base name "holiday.trip". If the cursor is null or empty, the item carries only the
         * title. A name without a dot makes substring throw, and the catch then leaves the summary
         * unset.
         */
        public ContentItemData queryContentItem(Uri uri) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            ContentItemData itemData = new ContentItemData();
            itemData.setTitle(PlaylistStore.getInstance(context).generateHid());
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    // SIZE is read as a string and parsed below; a null column keeps "0".
                    String fileSizeInt = "0";
                    if (!cursor.isNull(columnIndex)) {
                        fileSizeInt = cursor.getString(columnIndex);
                    }
                    String name = cursor.getString(displayNameIndex);
                    name = name.substring(0, name.lastIndexOf("."));
                    name = StorageHelper.getInstance(context).sanitizeFileName(name);
                    itemData.setSummary(PlaylistStore.getInstance(context).getUniqueTitle(0, name));
                    itemData.setRating(Float.parseFloat(fileSizeInt));
                }
            } catch (Exception e) {
                cursor.close();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return itemData;
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog exists before any progress
         * callback arrives.
         */
        @Override
        protected void onPreExecute() {
            listener.onImportStarted();
        }

        @Override
        protected void onCancelled() {
            listener.onImportFinished(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only a true result reaches onImportFinished(true).
            if (!success) return;
            listener.onImportFinished(true);
            super.onPostExecute(true);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListener(MediaImportCallback listener) {
            this.listener = listener;
        }

        public void setUris(ArrayList<Uri> uris) {
            this.uris = uris;
        }
    }

    /**
     * Scans the direct children of a picked document tree, maps each one to its MediaStore URI,
     * and inserts content rows for files not already stored. The Boolean passed to execute is the
     * reload flag. True wipes content, thumbnails and playlists first; false loads the existing
     * items so duplicates can be skipped.
     */
    public static class MediaScanTask extends AsyncTask<Boolean, Void, Boolean> {
        private MediaImportCallback listener;
        private Uri folderUri;
        private Context context;

        private static boolean isFolderMimeType(String mime) {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
        }

        /**
         * Lists only the immediate children of the tree root; subfolders are skipped, not
         * descended into. Each file document is converted to a MediaStore URI, and a document
         * whose conversion throws is logged and left out.
         */
        private ArrayList<Uri> listMediaUris(Uri treeUri) {
            ContentResolver cr = context.getContentResolver();
            String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocumentId);
            ArrayList<Uri> mediaUris = new ArrayList<>();
            try (Cursor cursor = cr.query(childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
                // A null cursor gives an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    String childDocumentId = cursor.getString(0);
                    String mime = cursor.getString(2);
                    if (!isFolderMimeType(mime)) {
                        Uri fileDocUri = null;
                        try {
                            fileDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocumentId);
                            // MediaStore.getMediaUri needs API 30; the caller only starts this
                            // task on R and above.
                            mediaUris.add(MediaStore.getMediaUri(context, fileDocUri));
                        } catch (Exception e) {
                            Log.e("getMediaUri", "Error occurred: " + e.getMessage(), e);
                        }
                    }
                }
            }
            return mediaUris;
        }

        @Override
        protected Boolean doInBackground(Boolean... isReloadArray) {
            boolean reload = isReloadArray[0];
            ArrayList<Uri> mediaUris = listMediaUris(folderUri);
            // With no media files, nothing is cleared even when reload was requested, and success
            // is reported.
            if (mediaUris.isEmpty()) {
                return true;
            }
            ArrayList<ContentItemData> itemDatas = new ArrayList<>();
            // Reload resets everything before the scan: contents are cleared, thumbnail folders
            // are cleared and recreated, playlists are cleared, and the album list is read again.
            // The application instance serves as the context for these calls.
            if (reload) {
                PlaylistStore.getInstance(MovieBoxApplication.getInstance()).clearContents();
                StorageHelper.getInstance(MovieBoxApplication.getInstance()).clearThumbDirs();
                StorageHelper.getInstance(MovieBoxApplication.getInstance()).createThumbDirs();
                PlaylistStore.getInstance(MovieBoxApplication.getInstance()).clearPlaylists();
                StorageHelper.getInstance(MovieBoxApplication.getInstance()).readAlbumList();
            } else {
                // Without reload, the existing items are loaded once, sorted by the saved
                // preference (default 1), for the duplicate check below.
                int sort = PrefsHelper.getIntPref(context, "MovieBox", "sort", 1);
                itemDatas = PlaylistStore.getInstance(context).queryContents("", sort);
            }
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
            };

            String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";
            // The total counts every listed file. Duplicates skipped below still advance progress,
            // so they are part of the total.
            listener.setTotalCount(mediaUris.size());
            for (Uri uri : mediaUris) {
                try (Cursor cursor = context.getContentResolver().query(
                        uri,
                        projection,
                        null,
                        null,
                        sortOrder)) {
                    // A URI whose query yields no row is skipped without a progress step.
                    if (cursor == null || !cursor.moveToFirst()) {
                        continue;
                    }
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    String fileFullUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    listener.setCurrentFileName(displayName);
                    if (!reload) {
                        // Skip files that are already in the content list
                        boolean matched = false;
                        for (ContentItemData existingItem : itemDatas) {
                            if (existingItem.getBackdropUrl() != null) {
                                // An existing item matches if its backdrop URL equals this
                                // MediaStore URI or its last path segment equals this row's _ID,
                                // so ".../57" matches id 57. An item without a backdrop is
                                // compared by its first tag against the DATA path, so such items
                                // must carry at least one tag.
                                if (existingItem.getBackdropUrl().equals(uri.toString()) || existingItem.getBackdropUrl().substring(existingItem.getBackdropUrl().lastIndexOf("/") + 1).equals(id + "")) {
                                    matched = true;
                                    break;
                                }
                            } else if (existingItem.getTags().get(0).equals(fileFullUrl)) {
                                matched = true;
                                break;
                            }
                        }
                        if (matched) {
                            listener.incrementProgress();
                            continue;
                        }
                    }
                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                    ContentItemData itemData = new ContentItemData();
                    itemData.setTitle(PlaylistStore.getInstance(context).generateHid());
                    // The whole insert sits inside this check, so a name without a dot is neither
                    // inserted nor counted in progress.
                    if (displayName.lastIndexOf(".") >= 0) {
                        String baseName = displayName.substring(0, displayName.lastIndexOf("."));
                        baseName = StorageHelper.getInstance(context).sanitizeFileName(baseName);
                        itemData.setSummary(PlaylistStore.getInstance(context).getUniqueTitle(0, baseName));
                        // Rating stores the byte size and score stores the duration in seconds, so
                        // a DURATION of 90500 ms gives 90.5.
                        itemData.setRating(size);
                        itemData.setScore(duration / 1000f);
                        ArrayList<String> tags = new ArrayList<>();
                        tags.add(fileFullUrl);
                        itemData.setTags(tags);
                        itemData.setBackdropUrl(uri.toString());
                        // Author and cover URL both start as a type label chosen by extension:
                        // video, audio or image, otherwise the raw MIME type.
                        if (StorageHelper.getInstance(context).hasExtension(displayName, ".mp4")) {
                            itemData.setAuthor("video");
                            itemData.setCoverUrl("video");
                        } else if (StorageHelper.getInstance(context).hasExtension(displayName, ".mp3")) {
                            itemData.setAuthor("audio");
                            itemData.setCoverUrl("audio");
                        } else if (StorageHelper.getInstance(context).hasExtension(displayName, ".jpg") || StorageHelper.getInstance(context).hasExtension(displayName, ".png")) {
                            itemData.setAuthor("image");
                            itemData.setCoverUrl("image");
                        } else {
                            itemData.setAuthor(mimeType);
                            itemData.setCoverUrl(mimeType);
                        }
                        // Only mp4, jpg and png files get dimensions and a thumbnail. genreIds
                        // holds [width, height] as read, before any fallback.
                        if (StorageHelper.getInstance(context).hasExtension(displayName, ".mp4") ||
                                StorageHelper.getInstance(context).hasExtension(displayName, ".jpg") ||
                                StorageHelper.getInstance(context).hasExtension(displayName, ".png")) {
                            int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                            int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                            ArrayList<Integer> genreIds = new ArrayList<>();
                            genreIds.add(width);
                            genreIds.add(height);
                            itemData.setGenreIds(genreIds);

                            // Zero dimensions fall back to a 320x240 thumbnail request; the stored
                            // genreIds keep the zeros.
                            if (width == 0 || height == 0) {
                                width = 320;
                                height = 240;
                            }

                            try {
                                Size thumbnailSize = new Size(width, height);
                                Bitmap bitmap = context.getContentResolver().loadThumbnail(uri, thumbnailSize, null);
                                // The thumbnail file is named after the item's generated title. On
                                // success, author is overwritten with the thumbnail path, so the
                                // type label survives only in the cover URL.
                                String thumbPath = StorageHelper.getInstance(context).getThumbFilePath(itemData.getTitle()) + ".jpg";
                                BitmapHelper.saveBitmap(bitmap, false, thumbPath, context);
                                itemData.setAuthor(thumbPath);

                                // The bitmap is recycled once it has been saved, freeing its
                                // pixels before the next file.
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            } catch (IOException e) {
                                Log.e("Bitmap", "Error occurred: " + e.getMessage(), e);
                            }
                        }
                        // DATE_ADDED is in seconds while Date takes milliseconds, hence the factor
                        // of 1000: 1000000 becomes 1000000000 ms.
                        PlaylistStore.getInstance(context).insertContent(itemData, DateFormatter.format(new Date(1000L * dateAdded)));
                        listener.incrementProgress();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            listener.onImportStarted();
        }

        @Override
        protected void onCancelled() {
            listener.onImportFinished(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                return;
            }
            listener.onImportFinished(true);
            super.onPostExecute(true);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListener(MediaImportCallback listener) {
            this.listener = listener;
        }

        public void setFolderUri(Uri folderUri) {
            this.folderUri = folderUri;
        }
    }

    /**
     * Parents the dialog to the parent activity when there is one, stretches it to screen width
     * and centers it. A dialog that is already showing is kept as it is, and any failure is only
     * logged.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getParent() == null ? this : getParent(),
                        R.style.DefaultDialogStyle,
                        getString(R.string.msg_please_wait),
                        false,
                        this);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Window window = progressDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    if (layoutParams != null) {
                        int width = AppUtils.getScreenWidth(this);
                        layoutParams.width = width;
                        window.setAttributes(layoutParams);
                        window.setGravity(Gravity.CENTER);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FileProcessingDialog", "Error occurred: " + e.getMessage(), e);
        }
    }

    @Override
    public void setTotalCount(int count) {
        // Progress callbacks arrive on the worker thread, so each one is posted to the UI thread
        // before it touches the dialog.
        runOnUiThread(() -> setDialogProgress(count));
    }

    @Override
    public void setCurrentFileName(String fileName) {
        runOnUiThread(() -> setDialogMessage(fileName));
    }

    @Override
    public void onImportStarted() {
        // Called from onPreExecute, which already runs on the UI thread, so no posting is needed.
        showProgressDialog();
    }

    @Override
    public void incrementProgress() {
        runOnUiThread(this::resetDialogProgress);
    }

    @Override
    public void onImportFinished(boolean success) {
        // Finishing is delayed by 400 ms. The no-argument Handler binds to the calling thread's
        // looper, which is the main thread here because the tasks call this from onPostExecute or
        // onCancelled.
        new Handler().postDelayed(() -> finishWithResult(success), 400);
    }

    @Override
    public void onCancel() {
        // Only dismisses the dialog; the running task is not cancelled here.
        dismissDialog();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancelled picker, closes the activity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 23415) {
                ClipData clipData = data.getClipData();
                ArrayList<Uri> selectedUris = new ArrayList<>();
                // A single pick arrives through getData and several through ClipData; both end up
                // in one list.
                if (clipData == null) {
                    selectedUris.add(data.getData());
                } else {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        selectedUris.add(clipData.getItemAt(i).getUri());
                    }
                }
                if (!selectedUris.isEmpty()) {
                    MediaImportTask scanTask = new MediaImportTask();
                    scanTask.setContext(context);
                    scanTask.setUris(selectedUris);
                    scanTask.setListener(this);
                    AppUtils.executeTask(scanTask);
                } else {
                    finish();
                }
            } else if (requestCode == 34251) {// Handle the response for ReloadFolderPicker if the user selected a directory
                if (data != null) {
                    Uri directoryUri = data.getData();
                    if (directoryUri != null) {
                        // Below R, a chosen folder is ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Only the read and write bits of the returned flags are kept, the
                            // ones takePersistableUriPermission accepts. A failure to persist is
                            // logged, and the scan still runs.
                            int takeFlags = data.getFlags();
                            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            try {
                                getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);
                            } catch (Exception e) {
                                Log.e("UriPermission1", "Error occurred: " + e.getMessage(), e);
                            }
                            // The tree URI is turned into a document URI for the tree root; that
                            // URI is both saved as "folder_uri" and scanned.
                            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri,
                                    DocumentsContract.getTreeDocumentId(directoryUri));
                            String path = StorageHelper.getInstance(context).getPathFromUri(fileUri);
                            // Only a folder whose resolved path contains Download/MovieBox is
                            // accepted. Any other choice shows a tip and closes the activity.
                            if(path == null || !path.contains("Download/MovieBox")) {
                                AppUtils.showToast(context, getString(R.string.download_dir_tip), Toast.LENGTH_SHORT);
                                finish();
                                return;
                            }
                            // Save the Uri of selected Folder
                            PrefsHelper.setStringPref(context, "MovieBox", "folder_uri", fileUri.toString());
                            // Scan the contents of the selected Folder
                            MediaScanTask scanTask = new MediaScanTask();
                            scanTask.setContext(context);
                            scanTask.setFolderUri(fileUri);
                            scanTask.setListener(this);
                            // reloadRequested becomes the task's Boolean parameter, deciding
                            // whether existing content is wiped.
                            AppUtils.executeTask(scanTask, reloadRequested);
                        }
                    }
                }
            } else if (requestCode == 44251) {// Handle the response for the folder picker if the user selected a folder
                if (data != null) {
                    Uri directoryUri = data.getData();
                    if (directoryUri != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            int takeFlags = data.getFlags();
                            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            try {
                                getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);
                            } catch (Exception e) {
                                Log.e("UriPermission2", "Error occurred: " + e.getMessage(), e);
                            }
                            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri,
                                    DocumentsContract.getTreeDocumentId(directoryUri));
                            String path = StorageHelper.getInstance(context).getPathFromUri(fileUri);
                            if(path == null || !path.contains("Download/MovieBox")) {
                                AppUtils.showToast(context, getString(R.string.download_dir_tip), Toast.LENGTH_SHORT);
                                finish();
                                return;
                            }
                            // Save the Uri of selected Folder
                            PrefsHelper.setStringPref(context, "MovieBox", "folder_uri", fileUri.toString());
                            // This branch only records the folder and delegates to the
                            // application's traverseDirectory, then closes without showing a
                            // progress dialog.
                            MovieBoxApplication.getInstance().traverseDirectory(fileUri);
                            finish();
                        }
                    }
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare LinearLayout in the theme color stands in as the background behind the system
        // pickers.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.theme_color, getTheme()));
        setContentView(linearLayout);
        // context must be set before handleLaunchIntent, because the tasks and the result handler
        // read it.
        context = this;
        handleLaunchIntent();
    }

    private void handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra defaults to the mp4 file picker; an unknown value opens no picker.
        int requestTag = intent.getIntExtra("MediaPickerType", 23415);
        if (requestTag == 23415) {
            openFilePicker();
        } else if (requestTag == 34251) {
            // The default for "ReloadType" is the field's initial false.
            boolean isReload = intent.getBooleanExtra("ReloadType", reloadRequested);
            openReloadFolderPicker(isReload);
        } else if (requestTag == 44251) {
            openFolderPicker();
        }
    }

}
