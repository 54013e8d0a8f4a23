/*
 * Shows one playlist's contents as a drag-reorderable, searchable list with multi-select delete
 * and a per-item menu for open, rename and delete, and opens an item in the media player, the
 * image viewer or a document intent chosen by a type code. init reads the playlist from the
 * launching intent, wires the views and calls loadContents, which fills contentList from
 * PlaylistStore (filtered by the search text) and wraps each row as an (index, item) pair for
 * PlaylistAdapter. Deletes, renames and drags change contentList and the adapter, then write the
 * same positions to PlaylistStore, so all three must stay in the same order. Broadcasts from
 * elsewhere in the app trigger reloads or new-flag clearing, and a global playlist-source string
 * of the form prefix####hid####index links this screen to what is playing.
 */
package com.lornelio.moviebox.activity.album;

import app.listener.ActionMenuListener;
import app.listener.ImageLoadListener;
import app.listener.RenameListener;

import app.theme.ThemeColors;

import app.browser2.MediaUtils;
import app.database.PlaylistStore;
import app.dialog.ContentOptionsDialog;
import app.dialog.TextInputDialog;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.ContentSelection;
import app.media.FileIntents;
import app.media.PrefsHelper;
import app.media.RoundedImageLoader;
import app.media.StorageHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.file.ImageViewerActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.lornelio.moviebox.exoplayer.MediaPlayerActivity;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives menu choices from ContentOptionsDialog through onActionSelected; the ImageLoadListener
 * callback is implemented but left empty.
 */
public class PlaylistDetailActivity extends BaseActivity implements ImageLoadListener, ActionMenuListener {

    /**
     * Playlist passed in as the "PlaylistInfo" extra; its getTitle() serves as the key for store
     * lookups and getCoverUrl() as the toolbar text. loadContents replaces it with a fresh copy
     * from the store.
     */
    private PlaylistData playlist = null;
    /**
     * Rows in display order; positions here are the indices sent to PlaylistStore and to
     * adapter.removeItem/updateItem.
     */
    private ArrayList<ContentItemData> contentList = new ArrayList<>();
    private PlaylistAdapter adapter = null;
    /**
     * Media items handed to ContentSelection before MediaPlayerActivity starts; onBindViewHolder
     * also checks its size when deciding whether a row is the playing one.
     */
    private ArrayList<ContentItemData> playableList = new ArrayList<>();
    /**
     * Item whose "more" menu was opened last; the rename, delete and open actions all act on it.
     */
    private ContentItemData selectedItem = null;
    private RelativeLayout searchBar = null;
    private LinearLayout normalBottomBar = null;
    private LinearLayout editBottomBar = null;
    private EditText searchInput = null;
    private TextView selectAllButton = null;
    private TextView deleteButton = null;
    private DragListView listView = null;
    /**
     * True while checkboxes are shown; in that mode a row click toggles selection instead of
     * opening the item.
     */
    private boolean editMode = false;
    /**
     * Read from the "VideoThumbDisplay" preference on each load; when false, rows hide thumbnail,
     * new badge and duration overlay.
     */
    private boolean showThumbnails = true;

    /**
     * Registered in init for three app actions and unregistered in onDestroy.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action;
                action = intent.getAction();
                // Both refresh actions re-query the store, which also reapplies the current search
                // filter.
                if ("com.lornelio.moviebox.refresh.content.list".equals(action)) {
                    loadContents();
                } else if ("com.lornelio.moviebox.refresh.playlist.detail".equals(action)) {
                    loadContents();
                } else if ("com.lornelio.moviebox.refresh.new.flag".equals(action)) {
                    // The extra is matched against each row's getTitle() in clearNewFlag.
                    String contentHid = intent.getStringExtra("ContentHid");
                    clearNewFlag(contentHid);
                }
            }
        }
    };

    /**
     * Rename dialog currently shown, if any; it is dismissed and nulled before a new one is built
     * and on rename or cancel.
     */
    private TextInputDialog dialog = null;

    /**
     * Passes the playlist on so the add page knows its target; new contents show up here after a
     * refresh broadcast triggers loadContents.
     */
    private void openAddContentPage() {
        Intent intent = new Intent(context, PlaylistAddContentActivity.class);
        intent.putExtra("PlaylistInfo", playlist);
        startActivity(intent);
    }

    /**
     * Deletes every row marked selected (getViewCount() == 1) except the one whose subtitle
     * matches the currently playing content, so the playing item survives a bulk delete.
     */
    private void deleteSelectedItems() {
        if (contentList == null || contentList.isEmpty()) {
            return;
        }
        ContentItemData currentContent = app.getCurrentContent();
        ArrayList<Integer> indices;
        ArrayList<ContentItemData> records;
        indices = new ArrayList<>();
        records = new ArrayList<>();
        // Collects indices in ascending order; for example, rows 1 and 3 selected gives indices
        // [1, 3].
        for (int i = 0; i < contentList.size(); i++) {
            ContentItemData item = contentList.get(i);
            if (item.getViewCount() == 1 &&
                    (currentContent == null ||
                            TextUtils.isEmpty(currentContent.getSubtitle()) ||
                            TextUtils.isEmpty(item.getSubtitle()) ||
                            !currentContent.getSubtitle().equals(item.getSubtitle()))) {
                indices.add(i);
                records.add(item);
            }
        }
        // Removes from the highest index down so earlier indices stay valid: with [1, 3], row 3
        // goes first and row 1 still points at the same item.
        for (int i = indices.size() - 1; i >= 0; i--) {
            int idx = indices.get(i);
            ContentItemData removed = contentList.remove(idx);
            if (playableList != null) {
                playableList.remove(removed);
            }
            adapter.removeItem(idx);
        }
        // The store gets the same ascending index list, matching positions as they stood before
        // removal.
        PlaylistStore.getInstance(context).removeContentsFromPlaylist(playlist, indices);
        Intent delIntent;
        // Scoped to this package; receivers elsewhere in the app get the removed items under
        // "PlayData".
        delIntent = new Intent("com.lornelio.moviebox.contents.deleted");
        delIntent.setPackage("com.lornelio.moviebox");
        delIntent.putParcelableArrayListExtra("PlayData", records);
        sendBroadcast(delIntent);
        // exitEditMode flips editMode back and clears checkbox marks, and the bars are then
        // swapped back to the normal state.
        exitEditMode();
        // The toolbar shows the playlist's display text together with the new row count.
        toolbarTitle.setText(getString(R.string.content_name3, playlist.getCoverUrl(), contentList.size()));
        editBottomBar.setVisibility(View.INVISIBLE);
        normalBottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes only the first row matching selectedItem by both title and subtitle. If that row is
     * the one playing, it returns before touching anything. With no match, the store and the
     * broadcast receive empty lists.
     */
    private void deleteCurrentItem() {
        ContentItemData currentContent = app.getCurrentContent();
        ArrayList<Integer> indices;
        ArrayList<ContentItemData> records;
        indices = new ArrayList<>();
        records = new ArrayList<>();
        for (int j = 0; j < contentList.size(); j++) {
            ContentItemData item = contentList.get(j);
            // Needs selectedItem to be set, which showItemMenu does before the menu can trigger
            // this.
            if (item.getTitle().equals(selectedItem.getTitle()) && item.getSubtitle().equals(selectedItem.getSubtitle())) {
                if (currentContent == null ||
                        TextUtils.isEmpty(currentContent.getSubtitle()) ||
                        TextUtils.isEmpty(item.getSubtitle()) ||
                        !currentContent.getSubtitle().equals(item.getSubtitle())) {
                    indices.add(j);
                    records.add(item);
                } else {
                    // Leaving here means the playing item is neither removed from the list nor
                    // sent to the store.
                    return;
                }
                break;
            }
        }
        // Apply updates
        for (int i = indices.size() - 1; i >= 0; i--) {
            int idx = indices.get(i);
            ContentItemData removed = contentList.remove(idx);
            if (playableList != null) {
                playableList.remove(removed);
            }
            adapter.removeItem(idx);
        }
        // Like the bulk delete, this writes the pre-removal index to the store.
        PlaylistStore.getInstance(context).removeContentsFromPlaylist(playlist, indices);
        Intent delIntent = new Intent("com.lornelio.moviebox.contents.deleted");
        delIntent.setPackage("com.lornelio.moviebox");
        delIntent.putParcelableArrayListExtra("PlayData", records);
        sendBroadcast(delIntent);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        toolbarTitle.setText(getString(R.string.content_name3, playlist.getCoverUrl(), contentList.size()));
    }

    /**
     * Flips editMode rather than setting it, so it must alternate with exitEditMode for the flag
     * to match the visible bottom bar.
     */
    private void enterEditMode() {
        editBottomBar.setVisibility(View.VISIBLE);
        normalBottomBar.setVisibility(View.INVISIBLE);
        // The full rebind that follows shows checkboxes and hides the more buttons in every row.
        boolean editEnabled = !editMode;
        editMode = editEnabled;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The select-all button is enabled only when the loaded list is non-empty, so a disabled tap
     * is ignored here.
     */
    private void onEditClicked(View v) {
        if (v.isEnabled()) {
            enterEditMode();
        }
    }

    /**
     * Cancel restores the normal bar and drops any selection without deleting.
     */
    private void onCancelEditClicked(View v) {
        editBottomBar.setVisibility(View.INVISIBLE);
        normalBottomBar.setVisibility(View.VISIBLE);
        exitEditMode();
    }

    /**
     * deleteButton is enabled only while at least one row is checked, as kept up by onItemClicked
     * and reset by loadContents.
     */
    private void onDeleteClicked(View view) {
        if (view.isEnabled()) {
            deleteSelectedItems();
        }
    }

    private void onAddClicked(View v) {
        openAddContentPage();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Opening an item also clears its new badge first, when the badge is set.
     */
    private void openItem(ContentItemData data) {
        if (data == null) {
            return;
        }
        // getEpisodeCount() == 1 is the value the row binders read as the new badge; clearNewFlag
        // sets it to 0.
        if (data.getEpisodeCount() == 1) {
            clearNewFlag(data.getTitle());
        }
        openContentByType(data);
    }

    /**
     * Also flips editMode; callers reach it only from edit mode (cancel, back key, after bulk
     * delete), which turns the flag off.
     */
    private void exitEditMode() {
        boolean editEnabled = !editMode;
        editMode = editEnabled;
        if (adapter != null) {
            // Unchecks every item before the rebind so old marks don't reappear on the next edit
            // session.
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Persists the cleared flag, then updates each row whose title equals the given key. Any
     * exception, for instance from a null adapter, is swallowed so a refresh broadcast can't crash
     * the screen.
     */
    private void clearNewFlag(String subtitle) {
        try {
            PlaylistStore.getInstance(context).setIsNewOfContent(subtitle);
            for (int i = 0; i < contentList.size(); i++) {
                // Several rows can share the key, so the loop doesn't stop at the first match.
                if (contentList.get(i).getTitle().equals(subtitle)) {
                    contentList.get(i).setEpisodeCount(0);
                    adapter.updateItem(i, contentList.get(i));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Refuses to rename the item whose title matches the currently playing content and shows a
     * toast instead; otherwise it opens a text dialog prefilled with the item's summary.
     */
    private void showRenameDialog() {
        try {
            // Only one rename dialog is kept; a leftover one is closed first.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            ContentItemData currentContent = app.getCurrentContent();
            if (currentContent != null) {
                String currentTitle;
                currentTitle = currentContent.getTitle();
                if (!TextUtils.isEmpty(currentTitle) && currentTitle.equals(selectedItem.getTitle())) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.unable_rename_while_playing), Toast.LENGTH_SHORT);
                    return;
                }
            }
            // When this activity is hosted inside a parent activity, the dialog is attached to the
            // parent.
            dialog = new TextInputDialog(getParent() == null ? this : getParent(), R.style.MyAlertDialogStyle, getString(R.string.rename), selectedItem.getSummary(), new RenameListener() {
                @Override
                public void onRename(String newName) {
                    // An empty name is ignored and the dialog stays open.
                    if (TextUtils.isEmpty(newName)) {
                        return;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    renameItem(newName);
                }
                @Override
                public void onCancel() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Cancelling clears selectedItem, so later menu actions need a fresh
                    // showItemMenu call.
                    selectedItem = null;
                }
            });
            dialog.show();
            // Stretches the dialog to the screen width and centres it; the window can be null, so
            // it is checked.
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = AppUtils.getScreenWidth(this);
                window.setAttributes(params);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Looks up the selected row by title and subtitle, skips it if it is the playing one, then
     * saves a sanitized name at that index in the store and in the row's summary.
     */
    private void renameItem(String newName) {
        ContentItemData currentContent = app.getCurrentContent();
        ArrayList<ContentItemData> records = new ArrayList<>();
        // Defaults to 0, so if no row matches, the first row is the one compared and possibly
        // renamed.
        int idx = 0;
        for (int j = 0; j < contentList.size(); j++) {
            ContentItemData item = contentList.get(j);
            if (item.getTitle().equals(selectedItem.getTitle()) &&
                    item.getSubtitle().equals(selectedItem.getSubtitle())) {
                // The empty branch means "not playing, go on"; only a subtitle match with the
                // current content returns early.
                if (currentContent == null ||
                        TextUtils.isEmpty(currentContent.getSubtitle()) ||
                        TextUtils.isEmpty(item.getSubtitle()) ||
                        !currentContent.getSubtitle().equals(item.getSubtitle())) {
                } else {
                    return;
                }
                idx = j;
                break;
            }
        }
        // Compares against the raw new name, so typing the same name again writes nothing.
        if (!contentList.get(idx).getSummary().equals(newName)) {
            // The sanitized form is what gets stored and shown, so the row can differ from what
            // was typed.
            String sanitized = StorageHelper.getInstance(context).sanitizeFileName(newName);
            PlaylistStore.getInstance(context).setContentName(playlist, sanitized, idx);
            Intent delIntent = new Intent("com.lornelio.moviebox.contents.deleted");
            delIntent.setPackage("com.lornelio.moviebox");
            delIntent.putParcelableArrayListExtra("PlayData", records);
            sendBroadcast(delIntent);
            contentList.get(idx).setSummary(sanitized);
            adapter.updateItem(idx, contentList.get(idx));
        }
    }

    /**
     * In edit mode a click toggles the row's selection value between 0 and 1 and recounts every
     * row to enable or disable delete; otherwise the item is opened.
     */
    private void onItemClicked(ContentItemData data) {
        if (data == null) {
            return;
        }
        if (editMode) {
            if (data.getViewCount() == 0) {
                data.setViewCount(1);
            } else {
                data.setViewCount(0);
            }
            // The position is found by subtitle, with the last match winning; if nothing matches
            // it stays 0.
            int selectedPos = 0;
            int selectedCount = 0;
            for (int j = 0; j < contentList.size(); j++) {
                ContentItemData item = contentList.get(j);
                if (item.getSubtitle().equals(data.getSubtitle())) {
                    selectedPos = j;
                }
                if (item.getViewCount() == 1) {
                    selectedCount++;
                }
            }
            // For example, unchecking the only checked row gives a count of 0 and disables delete.
            deleteButton.setEnabled(selectedCount > 0);
            adapter.updateItem(selectedPos, data);
        } else {
            openItem(data);
        }
    }

    /**
     * Rebuilds the list from the store using the current search text, then either swaps the
     * adapter's items or creates the adapter on first use. The search field must be bound before
     * the first call, which init ensures.
     */
    private void loadContents() {
        if (contentList != null) {
            contentList.clear();
        }
        // Read on each load so a changed setting applies on the next refresh or keystroke.
        showThumbnails = PrefsHelper.getBooleanPref(context, "MovieBox", "VideoThumbDisplay", true);
        if (playlist == null) {
            return;
        }
        // The search text filters the query, and afterTextChanged calls this method on every edit.
        contentList = PlaylistStore.getInstance(context).getPlaylistContents(playlist.getTitle(), searchInput.getText().toString());
        selectAllButton.setEnabled(contentList != null && !contentList.isEmpty());
        toolbarTitle.setText(getString(R.string.content_name3, playlist.getCoverUrl(), contentList.size()));
        // Refreshes the playlist record by its key so later store writes use current data.
        playlist = PlaylistStore.getInstance(context).getPlaylistByHid(playlist.getTitle());
        // Each pair's first value is the row's position at load time; getUniqueItemId returns it
        // as a stable id while rows are dragged.
        ArrayList<Pair<Integer, ContentItemData>> items = new ArrayList<>();
        for (int i = 0; i < contentList.size(); i++) {
            items.add(new Pair<Integer, ContentItemData>(i, contentList.get(i)));
        }
        if (adapter != null) {
            adapter.setItemList(items);
        } else {
            // The adapter is created only once; later loads reuse it so DragListView keeps its
            // state.
            adapter = new PlaylistAdapter(items, R.layout.playlist_detail_cell, R.id.drag_handle, false);
            listView.setAdapter(adapter, true);
        }
        deleteButton.setEnabled(false);
        // The search box stays enabled while a query is typed even if it matches nothing, so the
        // user can clear it; it is disabled only when the list is empty and the query is blank.
        searchInput.setEnabled(!(contentList.isEmpty() && searchInput.getText().toString().isEmpty()));
    }

    /**
     * Works out a type code for the tapped item, builds the list of peers of that type with the
     * tapped item's position among them, and launches the matching viewer. The code returns early
     * when no type can be found or the code is -1 or 7.
     */
    private void openContentByType(ContentItemData data) {
        String coverUrl = data.getBackdropUrl();
        String filePath;
        // The first tag is used as the item's file path; with no tags the path is empty.
        if (data.getTags() == null || data.getTags().isEmpty()) {
            filePath = "";
        } else {
            filePath = data.getTags().get(0);
        }
        int type;
        // A non-empty cover URL is read as a MIME type; otherwise the type comes from the file
        // path and author. If that gives -1, the author is replaced by a MIME type guessed from
        // the file name and the lookup is tried again.
        if (!TextUtils.isEmpty(data.getCoverUrl())) {
            type = StorageHelper.getInstance(context).getTypeByMime(data.getCoverUrl());
        } else if (!TextUtils.isEmpty(filePath)) {
            type = StorageHelper.getInstance(context).getTypeByFile(filePath, data.getAuthor());
            if (type == -1) {
                data.setAuthor(StorageHelper.getInstance(context).getMimeTypeByName(filePath));
                type = StorageHelper.getInstance(context).getTypeByFile(filePath, data.getAuthor());
            }
        } else {
            return;
        }
        if (type == -1 || type == 7) {
            return;
        }
        // Only the media and image codes reset playableList; the document codes leave it as it
        // was.
        if (type == 0 || type == 4) {
            if (playableList == null) {
                playableList = new ArrayList<>();
            } else {
                playableList.clear();
            }
        }
        // Starts at -1 and goes up once per item added to the chosen list, so it holds the index
        // of the last added item. For example, with rows A, B, C all added and B tapped,
        // currentIdx becomes 1.
        int startIdx = -1;
        int currentIdx = 0;
        ArrayList<ContentItemData> list = new ArrayList<>();
        for (int j = 0; j < contentList.size(); j++) {
            ContentItemData item = contentList.get(j);
            String author = item.getAuthor();
            // Fills an empty author from the cover URL when a backdrop URL exists, else from a
            // MIME type guessed from the first tag. Rows still without one are skipped and never
            // counted.
            if (TextUtils.isEmpty(author)) {
                if (!TextUtils.isEmpty(item.getBackdropUrl())) {
                    author = item.getCoverUrl();
                } else {
                    author = (item.getTags() == null || item.getTags().isEmpty()) ? null
                            : StorageHelper.getInstance(context).getMimeTypeByName(item.getTags().get(0));
                }
                if (TextUtils.isEmpty(author)) {
                    continue;
                }
                item.setAuthor(author);
            }
            boolean exists = false;
            int mediaType = -1;
            // The author value is also tried as a local path; when that file exists, the row's own
            // type comes from its cover URL or file instead of from the author string.
            if (new File(author).exists()) {
                if (!TextUtils.isEmpty(item.getCoverUrl())) {
                    mediaType = StorageHelper.getInstance(context).getTypeByMime(item.getCoverUrl());
                } else {
                    mediaType = StorageHelper.getInstance(context).getTypeByFile(item.getTags().get(0), author);
                }
                exists = true;
            }
            // Existing local files are skipped for document types, without updating the current index
            switch (type) {
                // For code 0, existing files join unless their own type is 4; other rows join when
                // the author mentions audio or video.
                case 0: {
                    if (exists) {
                        if (mediaType != 4) {
                            playableList.add(item);
                            startIdx++;
                        }
                    } else if (author.contains("audio") || author.contains("video")) {
                        playableList.add(item);
                        startIdx++;
                    }
                    break;
                }
                // For the document codes, the continue skips to the next row, not just out of the
                // switch.
                case 1: {
                    if (exists) {
                        continue;
                    }
                    if (author.contains("excel") || author.contains("spreadsheetml.sheet")) {
                        list.add(item);
                        startIdx++;
                    }
                    break;
                }
                case 2: {
                    if (exists) {
                        continue;
                    }
                    if (author.contains("msword") || author.contains("wordprocessingml.document") || author.contains("application/rtf")) {
                        list.add(item);
                        startIdx++;
                    }
                    break;
                }
                case 3: {
                    if (exists) {
                        continue;
                    }
                    if (author.contains("pdf")) {
                        list.add(item);
                        startIdx++;
                    }
                    break;
                }
                // For code 4, existing files join unless their own type is 0 or 7; other rows join
                // when the author mentions image.
                case 4: {
                    if (exists) {
                        if (mediaType != 0 && mediaType != 7) {
                            list.add(item);
                            startIdx++;
                        }
                    } else if (author.contains("image")) {
                        list.add(item);
                        startIdx++;
                    }
                    break;
                }
                case 5: {
                    if (exists) {
                        continue;
                    }
                    if (author.contains("ms-powerpoint") || author.contains("presentationml.presentation")) {
                        list.add(item);
                        startIdx++;
                    }
                    break;
                }
                case 6: {
                    if (exists) {
                        continue;
                    }
                    if (author.contains("text")) {
                        list.add(item);
                        startIdx++;
                    }
                    break;
                }
            }
            // Runs after the switch even for rows that weren't added, so a skipped tapped row
            // takes the index of the last added row.
            if (item.getSubtitle().equals(data.getSubtitle())) {
                currentIdx = startIdx;
            }
        }
        switch (type) {
            case 0: {
                // Launches playback only when the computed index is in range and points to an item
                // with the tapped item's title; otherwise a missing-content message is shown.
                if (currentIdx >= 0 && currentIdx < playableList.size() && data.getTitle().equals(playableList.get(currentIdx).getTitle())) {
                    MovieBoxApplication.getInstance().setCurrentContent(data);
                    ContentSelection.getInstance().setContents(playableList);
                    Intent playIntent = new Intent(this, MediaPlayerActivity.class);
                    playIntent.putExtra("PlayIdx", currentIdx);
                    // The player gets the prefix plus the playlist key, and the stored source adds
                    // the index; init and onBindViewHolder split this string on "####" into three
                    // parts.
                    playIntent.putExtra("PlayFrom", "FromPlayList####" + playlist.getTitle());
                    startActivity(playIntent);
                    MovieBoxApplication.getInstance().setPlaylistSource("FromPlayList####" + playlist.getTitle() + "####" + currentIdx);
                    return;
                }
                showMessage(MovieBoxApplication.getInstance().getString(R.string.note), MovieBoxApplication.getInstance().getString(R.string.selected_content_missing), true);
                break;
            }
            case 1: {
                Uri uri;
                // A non-empty backdrop URL is used as the URI directly; otherwise the local path
                // is shared through the app's FileProvider, whose authority is the package name
                // plus ".provider".
                if (!TextUtils.isEmpty(coverUrl)) {
                    uri = Uri.parse(coverUrl);
                } else {
                    File file = new File(filePath);
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                }
                FileIntents.openSpreadsheet(context, uri);
                break;
            }
            case 2: {
                Uri uri;
                if (!TextUtils.isEmpty(coverUrl)) {
                    uri = Uri.parse(coverUrl);
                } else {
                    File file = new File(filePath);
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                }
                FileIntents.openWordDocument(context, uri);
                break;
            }
            case 3: {
                Uri uri;
                if (!TextUtils.isEmpty(coverUrl)) {
                    uri = Uri.parse(coverUrl);
                } else {
                    File file = new File(filePath);
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                }
                FileIntents.openPdf(context, uri);
                break;
            }
            case 4: {
                // The image viewer reads the shared list from ContentSelection and starts at the
                // tapped image's index.
                ContentSelection.getInstance().setContents(list);
                Intent imageIntent = new Intent(context, ImageViewerActivity.class);
                imageIntent.putExtra("PlayIdx", currentIdx);
                startActivity(imageIntent);
                break;
            }
            case 5: {
                Uri uri;
                if (!TextUtils.isEmpty(coverUrl)) {
                    uri = Uri.parse(coverUrl);
                } else {
                    File file = new File(filePath);
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                }
                FileIntents.openPresentation(context, uri);
                break;
            }
            case 6: {
                Uri uri;
                if (!TextUtils.isEmpty(coverUrl)) {
                    uri = Uri.parse(coverUrl);
                } else {
                    File file = new File(filePath);
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                }
                FileIntents.openText(context, uri);
                break;
            }
        }
    }

    /**
     * Opens the bottom options dialog for one item and remembers it in selectedItem; the dialog
     * reports the chosen action through onActionSelected.
     */
    private void showItemMenu(ContentItemData data) {
        try {
            if (this.busyDialog != null) {
                this.busyDialog.dismiss();
                this.busyDialog = null;
            }
            selectedItem = data;
            // Code 10 is passed to ContentOptionsDialog as is, with this activity as the listener.
            this.busyDialog = new ContentOptionsDialog(this, R.style.DimTheme, 10, data.getSummary(), this);
            this.busyDialog.show();
            Window window = this.busyDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = AppUtils.getScreenWidth(this);
                window.setAttributes(params);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs once from onCreate. It registers the receiver, reads the playlist (finishing if it is
     * absent), binds views and listeners, loads contents, and then, if this playlist is the
     * playback source, rebuilds playableList.
     */
    private void init() {
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.refresh.content.list");
        filter.addAction("com.lornelio.moviebox.refresh.playlist.detail");
        filter.addAction("com.lornelio.moviebox.refresh.new.flag");
        // From API 33 the registerReceiver overload with an export flag is used; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }
        // The image loader is created before the intent checks so onDestroy can always stop it,
        // even after an early finish.
        callback = new RoundedImageLoader(context, R.drawable.file_default, this);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        playlist = intent.getParcelableExtra("PlaylistInfo");
        if (playlist == null) {
            finish();
            return;
        }
        searchBar = findViewById(R.id.relative_search);
        normalBottomBar = findViewById(R.id.linear_normal);
        editBottomBar = findViewById(R.id.linear_edit);
        searchInput = findViewById(R.id.input_search);
        // Hides the searchBar view while there is text and shows it when the field is empty.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    searchBar.setVisibility(View.INVISIBLE);
                } else {
                    searchBar.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    searchBar.setVisibility(View.INVISIBLE);
                } else {
                    searchBar.setVisibility(View.VISIBLE);
                }
                // Every change re-queries the store, which also clears the selection and disables
                // delete.
                loadContents();
            }
        });
        // Starts disabled; loadContents then enables it when there are rows or a query.
        searchInput.setEnabled(false);
        PlaylistDetailActivity self = this;
        selectAllButton = findViewById(R.id.text_edit);
        selectAllButton.setOnClickListener(v -> self.onEditClicked(v));
        TextView cancelButton = findViewById(R.id.text_cancel);
        cancelButton.setOnClickListener(v -> self.onCancelEditClicked(v));
        deleteButton = findViewById(R.id.text_delete);
        deleteButton.setOnClickListener(v -> self.onDeleteClicked(v));
        listView = findViewById(R.id.drag_list);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int itemPosition) {
                super.onItemDragStarted(itemPosition);
            }
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // DragListView has already moved the row on screen; this mirrors the move in
                // contentList and saves the new order.
                if (fromPosition != toPosition) {
                    ContentItemData item = contentList.get(fromPosition);
                    // Moving up, from 3 to 1 in [A,B,C,D]: insert D at 1 giving [A,D,B,C,D], then
                    // remove the old D now at index 4, giving [A,D,B,C]. Moving down, from 1 to 3:
                    // insert B at 4 giving [A,B,C,D,B], then remove index 1, giving [A,C,D,B].
                    if (fromPosition > toPosition) {
                        contentList.add(toPosition, item);
                        contentList.remove(fromPosition + 1);
                    } else {
                        contentList.add(toPosition + 1, item);
                        contentList.remove(fromPosition);
                    }
                    // The store returns the updated playlist, which replaces the local copy.
                    playlist = PlaylistStore.getInstance(context).setPlaylistContents(playlist, contentList);
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setCanDragHorizontally(false);
        listView.setCustomDragItem(new PlaylistDragItem(context, R.layout.playlist_detail_cell));
        RecycleExceptionImageView addButton = findViewById(R.id.button_add);
        addButton.setImageResource(R.drawable.menu_add);
        addButton.setOnClickListener(v -> self.onAddClicked(v));
        setupToolbar();
        loadContents();
        // Expects exactly three parts, the middle one being this playlist's key; for example,
        // "FromPlayList####k1####2" splits into ["FromPlayList", "k1", "2"]. Any other shape
        // leaves playableList alone.
        String[] parts = MovieBoxApplication.getInstance().getPlaylistSource().split("####");
        if (parts.length != 3 || !parts[1].equals(playlist.getTitle())) {
            return;
        }
        if (playableList == null) {
            playableList = new ArrayList<>();
        } else {
            playableList.clear();
        }
        // Repeats the media filter from openContentByType, so the playing index stored in the
        // source string can be checked against this list's size when rows are bound.
        for (int j = 0; j < contentList.size(); j++) {
            int mediaType = -1;
            ContentItemData item = contentList.get(j);
            String author = item.getAuthor();
            if (TextUtils.isEmpty(author)) {
                author = StorageHelper.getInstance(context).getMimeTypeByName(item.getTags().get(0));
                if (TextUtils.isEmpty(author)) {
                    continue;
                }
                item.setAuthor(author);
            }
            boolean exists = false;
            if (new File(author).exists()) {
                if (!TextUtils.isEmpty(item.getCoverUrl())) {
                    mediaType = StorageHelper.getInstance(context).getTypeByMime(item.getCoverUrl());
                } else {
                    mediaType = StorageHelper.getInstance(context).getTypeByFile(item.getTags().get(0), author);
                }
                exists = true;
            }
            // Existing files join unless their type code is 4; others join when the author
            // mentions audio or video.
            if (exists) {
                if (mediaType != 4) {
                    playableList.add(item);
                }
            } else if (author.contains("audio") || author.contains("video")) {
                playableList.add(item);
            }
        }
    }

    /**
     * Needs playlist to be set, so it runs only after the intent check in init.
     */
    public void setupToolbar() {
        toolbarTitle.setText(playlist.getCoverUrl());
        toolbar.setNavigationIcon(R.drawable.menu_back);
        PlaylistDetailActivity self = this;
        toolbar.setNavigationOnClickListener(v -> self.onBackClicked(v));
    }

    @Override
    public void onImageLoaded(String imageUri, View viewInflater, Bitmap loadedImage, boolean isOriginal) {
    }

    /**
     * Closes the options dialog first; action 0 opens, 1 renames and 2 deletes selectedItem, and
     * other values do nothing.
     */
    @Override
    public void onActionSelected(int action, String mime) {
        dismissProgressDialog();
        if (playlist == null) {
            return;
        }
        if (action == 0) {
            openItem(selectedItem);
        } else if (action == 1) {
            showRenameDialog();
        } else if (action == 2) {
            deleteCurrentItem();
        }
    }

    /**
     * Adapter over (load index, item) pairs for DragListView; it reads the outer activity's
     * editMode, showThumbnails, callback and playlist state while binding.
     */
    class PlaylistAdapter extends DragItemAdapter<Pair<Integer, ContentItemData>, PlaylistAdapter.ItemViewHolder> {
        private final int dragHandleId;
        private final int layoutRes;
        private final boolean dragHandleOnly;

        /**
         * setItemList is called in the constructor so the first layout already has data.
         */
        PlaylistAdapter(ArrayList<Pair<Integer, ContentItemData>> items, int layoutRes, int dragHandleId, boolean dragHandleOnly) {
            this.layoutRes = layoutRes;
            this.dragHandleId = dragHandleId;
            this.dragHandleOnly = dragHandleOnly;
            setItemList(items);
        }
        /**
         * The clicked view isn't used; the "more" button just opens the options menu for the item.
         */
        private void openItemFromClick(ContentItemData data, View view) {
            PlaylistDetailActivity.this.showItemMenu(data);
        }

        /**
         * Returns the pair's first value, the row's position at load time, which moves with the
         * pair during drags.
         */
        @Override
        public long getUniqueItemId(int position) {
            return (Integer)mItemList.get(position).first;
        }

        /**
         * Resets every item's selection value to 0; the caller rebinds afterwards.
         */
        void clearSelection() {
            for (int j = 0; j < mItemList.size(); j++) {
                ContentItemData data = (ContentItemData) ((Pair) mItemList.get(j)).second;
                if (data != null) {
                    data.setViewCount(0);
                }
            }
        }

        @Override
        @NonNull
        public PlaylistAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int fromPosition) {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Binds the selection state, thumbnail, title with extension, summary line and playing
         * highlight for one row, and stores the pair as the row's tag for click handling.
         */
        @Override
        public void onBindViewHolder(@NonNull PlaylistAdapter.ItemViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            String summary;
            final ContentItemData data = mItemList.get(position).second;
            if (data == null) {
                return;
            }
            // In edit mode the drag_handle view, which is also the adapter's drag handle, is
            // hidden when the playback source names this playlist and shown otherwise.
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.moreButton.setVisibility(View.INVISIBLE);
                String source = PlaylistDetailActivity.this.app.getPlaylistSource();
                holder.playingIndicator.setVisibility(source.contains("FromPlayList") && source.contains(playlist.getTitle()) ? View.GONE : View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.playingIndicator.setVisibility(View.GONE);
            }
            holder.moreButton.setOnClickListener(v -> openItemFromClick(data, v));
            // A selection value of 1 shows the checked image.
            if (data.getViewCount() == 1) {
                holder.checkBox.setImageResource(R.drawable.checkbox_multi_on);
            } else {
                holder.checkBox.setImageResource(R.drawable.checkbox_multi_off);
            }
            String mimeType = StorageHelper.getInstance(PlaylistDetailActivity.this.context).getMimeType(data);
            String author = data.getAuthor();
            boolean isM3u8 = MediaUtils.isM3u8Item(data);
            // Picks the thumbnail in a fixed order: empty author, stream items, existing local
            // files, then MIME keywords. For example, "application/pdf" shows the PDF icon and
            // "audio/mpeg" the music icon.
            if (showThumbnails) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                boolean isNew = data.getEpisodeCount() == 1;
                if (isNew) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.INVISIBLE);
                }
                holder.durationLayer.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);
                // An empty author that isn't a stream item is handed to the loader as it is.
                if (TextUtils.isEmpty(author) && isM3u8 == false) {
                    callback.display(author, holder.thumbnail, isNew);
                } else if (TextUtils.isEmpty(author) && isM3u8) {
                    callback.display("drawable://" + R.drawable.pc_icon, holder.thumbnail, isNew);
                    holder.durationLayer.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, data.getScore()));
                } else if (new File(author).exists()) {
                    callback.display(ImageDownloader.Scheme.FILE.wrap(author), holder.thumbnail, isNew);
                    if (TextUtils.isEmpty(mimeType) || !mimeType.contains("image")) {
                        holder.durationLayer.setVisibility(View.VISIBLE);
                        holder.durationText.setVisibility(View.VISIBLE);
                        holder.durationText.setText(AppUtils.formatDuration(context, data.getScore()));
                    }
                } else if (isM3u8) {
                    callback.display("drawable://" + R.drawable.pc_icon, holder.thumbnail, isNew);
                    holder.durationLayer.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, data.getScore()));
                } else if (author.contains("pdf")) {
                    callback.display("drawable://" + R.drawable.list_pdf, holder.thumbnail, isNew);
                } else if (author.contains("audio")) {
                    callback.display("drawable://" + R.drawable.list_music, holder.thumbnail, isNew);
                } else if (author.contains("msword")) {
                    callback.display("drawable://" + R.drawable.list_doc, holder.thumbnail, isNew);
                } else if (author.contains("wordprocessingml.document")) {
                    callback.display("drawable://" + R.drawable.list_doc, holder.thumbnail, isNew);
                } else if (author.contains("application/rtf")) {
                    callback.display("drawable://" + R.drawable.list_doc, holder.thumbnail, isNew);
                } else if (author.contains("excel")) {
                    callback.display("drawable://" + R.drawable.list_excel, holder.thumbnail, isNew);
                } else if (author.contains("spreadsheetml.sheet")) {
                    callback.display("drawable://" + R.drawable.list_excel, holder.thumbnail, isNew);
                } else if (author.contains("ms-powerpoint")) {
                    callback.display("drawable://" + R.drawable.list_presentation, holder.thumbnail, isNew);
                } else if (author.contains("presentationml.presentation")) {
                    callback.display("drawable://" + R.drawable.list_presentation, holder.thumbnail, isNew);
                } else if (author.contains("text")) {
                    callback.display("drawable://" + R.drawable.list_file, holder.thumbnail, isNew);
                } else if (author.contains("image")) {
                    if (!TextUtils.isEmpty(data.getBackdropUrl())) {
                        callback.display(data.getBackdropUrl(), holder.thumbnail, isNew);
                    } else {
                        callback.display(ImageDownloader.Scheme.FILE.wrap(data.getTags().get(0)), holder.thumbnail, isNew);
                    }
                } else {
                    callback.display("drawable://" + R.drawable.file_default, holder.thumbnail, isNew);
                }
            } else {
                holder.thumbnail.setVisibility(View.GONE);
                holder.newBadge.setVisibility(View.GONE);
                holder.durationLayer.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }
            // Adds the file extension from the first tag: 46 is the char code of '.', so summary
            // "Trip" with tag "/a/clip.mp4" shows "Trip.mp4". A dot at index 0 or no dot adds
            // nothing.
            String title = data.getSummary();
            if (data.getTags() != null && !data.getTags().isEmpty()) {
                String filePath = data.getTags().get(0);
                int dotPos = filePath.lastIndexOf(46);
                if (dotPos > 0) {
                    title = title + filePath.substring(dotPos);
                }
            }
            holder.titleView.setText(title);
            // The summary line is duration / size / posterUrl for stream, audio and non-image
            // local files, and size / posterUrl for the rest.
            if (isM3u8) {
                summary = AppUtils.formatDuration(context, data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            } else if (TextUtils.isEmpty(author)) {
                summary = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            } else if (new File(author).exists()) {
                if (!TextUtils.isEmpty(data.getCoverUrl()) && data.getCoverUrl().contains("image")) {
                    summary = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                } else {
                    summary = AppUtils.formatDuration(context, data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                }
            } else if (author.contains("audio")) {
                summary = AppUtils.formatDuration(context, data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            } else {
                summary = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            }
            holder.subtitleView.setText(summary);
            // The accent colour is used only when content is playing, the source string names this
            // playlist, its index is at least 0 and below playableList's size, and the index
            // equals this row's position.
            ContentItemData current = PlaylistDetailActivity.this.app.getCurrentContent();
            if (current == null) {
                holder.titleView.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this.context, R.color.grayLighter));
            } else if (TextUtils.isEmpty(current.getTitle())) {
                holder.titleView.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this.context, R.color.grayLighter));
            } else {
                String[] parts = MovieBoxApplication.getInstance().getPlaylistSource().split("####");
                if (parts.length == 3 && parts[1].equals(playlist.getTitle()) && Integer.parseInt(parts[2]) >= 0 && !playableList.isEmpty() && playableList.size() > Integer.parseInt(parts[2]) && Integer.parseInt(parts[2]) == position) {
                    holder.titleView.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this.context, ThemeColors.getAccentColorRes()));
                } else {
                    holder.titleView.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this.context, R.color.grayLighter));
                }
            }
            // The click handler and PlaylistDragItem read the pair back from this tag.
            holder.itemView.setTag(mItemList.get(position));
        }

        /**
         * Keeps the pair's original id so the row's identity doesn't change, and refreshes only
         * that position.
         */
        void updateItem(int idx, ContentItemData data) {
            mItemList.set(idx, new Pair<Integer, ContentItemData>(mItemList.get(idx).first, data));
            adapter.notifyItemChanged(idx);
        }

        /**
         * Looks up the row's views once and decodes the fixed badge, overlay and playing bitmaps
         * per holder.
         */
        class ItemViewHolder extends DragItemAdapter.ViewHolder {
            RecycleExceptionImageView checkBox;
            RecycleExceptionImageView thumbnail;
            RecycleExceptionImageView newBadge;
            RecycleExceptionImageView durationLayer;
            StackOverflowExceptionTextView durationText;
            EllipsizingTextView titleView;
            StackOverflowExceptionTextView subtitleView;
            RecycleExceptionImageView moreButton;
            RecycleExceptionImageView playingIndicator;

            ItemViewHolder(View itemView) {
                super(itemView, dragHandleId, dragHandleOnly);
                checkBox = itemView.findViewById(R.id.check);
                thumbnail = itemView.findViewById(R.id.image);
                newBadge = itemView.findViewById(R.id.flag);
                newBadge.setImageBitmap(BitmapHelper.decodeResource(PlaylistDetailActivity.this.context, R.drawable.file_new));
                durationLayer = itemView.findViewById(R.id.layer);
                durationLayer.setImageBitmap(BitmapHelper.decodeResource(PlaylistDetailActivity.this.context, R.drawable.layer_duration));
                durationText = itemView.findViewById(R.id.duration);
                titleView = itemView.findViewById(R.id.title);
                subtitleView = itemView.findViewById(R.id.subtitle);
                moreButton = itemView.findViewById(R.id.more);
                moreButton.setImageResource(R.drawable.more_menu);
                playingIndicator = itemView.findViewById(R.id.drag_handle);
                playingIndicator.setImageBitmap(BitmapHelper.decodeResource(PlaylistDetailActivity.this.context, R.drawable.playing));
            }

            /**
             * Returns true, consuming the long click so it doesn't fall through as a normal click.
             */
            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }

            /**
             * Forwards to the activity only when the tag holds an (Integer, ContentItemData) pair,
             * as set at the end of onBindViewHolder.
             */
            @Override
            public void onItemClicked(View view) {
                Object tagObj = view.getTag();
                if (tagObj instanceof Pair) {
                    Pair pair = (Pair)tagObj;
                    if (pair.first instanceof Integer && pair.second instanceof ContentItemData) {
                        PlaylistDetailActivity.this.onItemClicked((ContentItemData) pair.second);
                    }
                }
            }
        }
    }

    /**
     * Builds the floating view shown while a row is dragged, using the same layout as the rows.
     */
    class PlaylistDragItem extends DragItem {
        PlaylistDragItem(Context parent, int itemLayoutId) {
            super(parent, itemLayoutId);
        }
        /**
         * Mirrors the row binding onto the drag view using the pair from the clicked row's tag, so
         * the dragged copy looks like the row. Title colour is not set, and the drag view gets a
         * lighter panel background.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {
            Object tagObj = clickedView.getTag();
            ContentItemData data = null;
            if (tagObj instanceof Pair) {
                Pair pair = (Pair)tagObj;
                if (pair.first instanceof Integer && pair.second instanceof ContentItemData) {
                    data = (ContentItemData) pair.second;
                }
            }
            if (data == null) {
                return;
            }
            RecycleExceptionImageView checkBox = dragView.findViewById(R.id.check);
            if (data.getViewCount() == 1) {
                checkBox.setImageResource(R.drawable.checkbox_multi_on);
            } else {
                checkBox.setImageResource(R.drawable.checkbox_multi_off);
            }
            RecycleExceptionImageView thumbnail = dragView.findViewById(R.id.image);
            RecycleExceptionImageView newBadge = dragView.findViewById(R.id.flag);
            newBadge.setImageBitmap(BitmapHelper.decodeResource(PlaylistDetailActivity.this.context, R.drawable.file_new));
            RecycleExceptionImageView durationLayer = dragView.findViewById(R.id.layer);
            durationLayer.setImageBitmap(BitmapHelper.decodeResource(PlaylistDetailActivity.this.context, R.drawable.layer_duration));
            StackOverflowExceptionTextView durationText = dragView.findViewById(R.id.duration);
            TextView titleView = dragView.findViewById(R.id.title);
            TextView subtitleView = dragView.findViewById(R.id.subtitle);
            RecycleExceptionImageView indicator = dragView.findViewById(R.id.drag_handle);
            indicator.setImageBitmap(BitmapHelper.decodeResource(PlaylistDetailActivity.this.context, R.drawable.playing));
            String mimeType = StorageHelper.getInstance(PlaylistDetailActivity.this.context).getMimeType(data);
            String author = data.getAuthor();
            boolean isM3u8 = MediaUtils.isM3u8Item(data);
            // Same thumbnail order as onBindViewHolder; changes to one chain should be made in
            // both.
            if (showThumbnails) {
                thumbnail.setVisibility(View.VISIBLE);
                boolean isNew = data.getEpisodeCount() == 1;
                if (isNew) {
                    newBadge.setVisibility(View.VISIBLE);
                } else {
                    newBadge.setVisibility(View.INVISIBLE);
                }
                durationLayer.setVisibility(View.INVISIBLE);
                durationText.setVisibility(View.INVISIBLE);
                if (TextUtils.isEmpty(author) && isM3u8 == false) {
                    callback.display(author, thumbnail, isNew);
                } else if (TextUtils.isEmpty(author) && isM3u8) {
                    callback.display("drawable://" + R.drawable.pc_icon, thumbnail, isNew);
                    durationLayer.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(AppUtils.formatDuration(PlaylistDetailActivity.this.context, data.getScore()));
                } else if (new File(author).exists()) {
                    callback.display(ImageDownloader.Scheme.FILE.wrap(author), thumbnail, isNew);
                    if (TextUtils.isEmpty(mimeType) || !mimeType.contains("image")) {
                        durationLayer.setVisibility(View.VISIBLE);
                        durationText.setVisibility(View.VISIBLE);
                        durationText.setText(AppUtils.formatDuration(PlaylistDetailActivity.this.context, data.getScore()));
                    }
                } else if (isM3u8) {
                    callback.display("drawable://" + R.drawable.pc_icon, thumbnail, isNew);
                    durationLayer.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(AppUtils.formatDuration(PlaylistDetailActivity.this.context, data.getScore()));
                } else if (author.contains("pdf")) {
                    callback.display("drawable://" + R.drawable.list_pdf, thumbnail, isNew);
                } else if (author.contains("audio")) {
                    callback.display("drawable://" + R.drawable.list_music, thumbnail, isNew);
                } else if (author.contains("msword")) {
                    callback.display("drawable://" + R.drawable.list_doc, thumbnail, isNew);
                } else if (author.contains("wordprocessingml.document")) {
                    callback.display("drawable://" + R.drawable.list_doc, thumbnail, isNew);
                } else if (author.contains("application/rtf")) {
                    callback.display("drawable://" + R.drawable.list_doc, thumbnail, isNew);
                } else if (author.contains("excel")) {
                    callback.display("drawable://" + R.drawable.list_excel, thumbnail, isNew);
                } else if (author.contains("spreadsheetml.sheet")) {
                    callback.display("drawable://" + R.drawable.list_excel, thumbnail, isNew);
                } else if (author.contains("ms-powerpoint")) {
                    callback.display("drawable://" + R.drawable.list_presentation, thumbnail, isNew);
                } else if (author.contains("presentationml.presentation")) {
                    callback.display("drawable://" + R.drawable.list_presentation, thumbnail, isNew);
                } else if (author.contains("text")) {
                    callback.display("drawable://" + R.drawable.list_file, thumbnail, isNew);
                } else if (author.contains("image")) {
                    if (!TextUtils.isEmpty(data.getBackdropUrl())) {
                        callback.display(data.getBackdropUrl(), thumbnail, isNew);
                    } else {
                        callback.display(ImageDownloader.Scheme.FILE.wrap(data.getTags().get(0)), thumbnail, isNew);
                    }
                } else {
                    callback.display("drawable://" + R.drawable.file_default, thumbnail, isNew);
                }
            } else {
                thumbnail.setVisibility(View.GONE);
                newBadge.setVisibility(View.GONE);
                durationLayer.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
            }
            String title = data.getSummary();
            if (data.getTags() != null && !data.getTags().isEmpty()) {
                String filePath = data.getTags().get(0);
                int dotPos = filePath.lastIndexOf(46);
                if (dotPos > 0) {
                    title = title + filePath.substring(dotPos);
                }
            }
            titleView.setText(title);
            String itemText;
            if (isM3u8) {
                itemText = AppUtils.formatDuration(PlaylistDetailActivity.this.context, data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            } else if (TextUtils.isEmpty(author)) {
                itemText = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            } else if (new File(author).exists()) {
                if (!TextUtils.isEmpty(data.getCoverUrl()) && data.getCoverUrl().contains("image")) {
                    itemText = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                } else {
                    itemText = AppUtils.formatDuration(PlaylistDetailActivity.this.context, data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                }
            } else if (author.contains("audio")) {
                itemText = AppUtils.formatDuration(PlaylistDetailActivity.this.context, data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            } else {
                itemText = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
            }
            subtitleView.setText(itemText);
            // The lighter background sets the dragged copy apart from the rows under it.
            dragView.findViewById(R.id.panel).setBackgroundColor(ContextCompat.getColor(dragView.getContext(), R.color.grayLightest));
        }
    }

    /**
     * The window background takes the theme accent colour before the layout is set; init then
     * needs the layout's views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getAccentColorRes())));
        setContentView(R.layout.activity_playlist_detail);
        init();
    }

    /**
     * Stops pending thumbnail loads and unregisters the receiver; the catch covers unregistering a
     * receiver that is no longer registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        callback.stopLoading();
        try {
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * While the edit bar is showing, Back leaves edit mode instead of closing the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && editBottomBar.getVisibility() == View.VISIBLE) {
            editBottomBar.setVisibility(View.INVISIBLE);
            normalBottomBar.setVisibility(View.VISIBLE);
            exitEditMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On each resume, unless the ad-free purchase is recorded, asks the app by package-scoped
     * broadcast to show a full-screen ad without forcing it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!app.isAdOffPurchased()) {
            Intent adIntent;
            adIntent = new Intent("com.lornelio.moviebox.show.full.screen.ad");
            adIntent.setPackage("com.lornelio.moviebox");
            adIntent.putExtra("FullScreenAdForceShow", false);
            sendBroadcast(adIntent);
        }
    }
}
