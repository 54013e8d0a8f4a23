/*
 * Shows saved bookmarks in a two-group expandable list and lets the user search them, open one,
 * rename one, or select several for deletion. Group 0 holds a single placeholder row that opens
 * the history screen, and group 1 holds the search results. Each search runs a background task
 * that first resets the child lists to just the placeholder and then appends the result list.
 * Every rename or delete bumps a bookmark revision counter and pushes the exported bookmarks to
 * the server, then reloads the list. The server's reply can replace the local revision and
 * bookmarks.
 */
package com.lornelio.moviebox.activity.browser;

import app.api.ServerApi;
import app.browser2.MediaUtils;
import app.callback.ApiCallback;
import app.database.PlaylistStore;
import app.listener.ImageLoadListener;
import app.listener.RenameListener;

import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.RoundedImageLoader;
import app.theme.ThemeColors;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.HistoryEntity;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BookmarkActivity extends BaseActivity implements ImageLoadListener {
    private Bitmap defaultIcon;
    private RelativeLayout emptyView;
    private ExpandableListView listView = null;
    private EditText searchInput = null;
    private List<String> groupTitles = new ArrayList<>();
    /**
     * Child rows per group, indexed by group position. Index 0 is the single placeholder entity
     * and index 1 is the latest search result, so the list needs both resetChildEntries and the
     * task's onPostExecute to have run.
     */
    private List<List<HistoryEntity>> groupEntries = new ArrayList<>();
    private BookmarkListAdapter adapter = null;
    private LoadBookmarksTask loadTask;
    private app.dialog.UrlEditDialog editDialog;
    /**
     * When true, tapping a bookmark row toggles its selection instead of opening it, and rows show
     * a check icon instead of the rename icon.
     */
    private boolean editMode = false;
    /**
     * Entities marked for deletion, matched by id ignoring case rather than by object identity, so
     * a reloaded copy of the same bookmark still counts as selected.
     */
    private ArrayList<HistoryEntity> selectedItems = new ArrayList<>();
    /**
     * Used to run the post-rename refresh a moment after the dialog callback returns.
     */
    private final Handler handler2 = new Handler();
    /**
     * Returns false so the click is not reported as consumed.
     */
    private final ExpandableListView.OnChildClickListener childClickListener = (expandableListView, view, groupPosition, childPosition, id) -> {
        onChildClick(expandableListView, view, groupPosition, childPosition, id);
        return false;
    };

    /**
     * Leaves exactly one group list holding one blank entity. It stands in for group 0, and the
     * adapter draws it as the history row without reading its fields.
     */
    private void resetChildEntries() {
        if (groupEntries != null) groupEntries.clear();
        else groupEntries = new ArrayList<>();
        ArrayList<HistoryEntity> groupItems = new ArrayList<>();
        groupItems.add(new HistoryEntity());
        groupEntries.add(groupItems);
    }

    /**
     * Linear scan over the selection, comparing ids case-insensitively. For example, a selected id
     * "ab" matches an entity whose id is "AB".
     */
    private boolean isSelected(HistoryEntity entity) {
        if (entity == null) return false;
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (HistoryEntity selectedItem : selectedItems) {
                if (selectedItem.getId().equalsIgnoreCase(entity.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Group 0 only holds the history row, so any child click there opens the history screen.
     * Clicks in group 1 are resolved to an entity by position.
     */
    private boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        switch(groupPosition) {
            case 0:
                openHistory();
                break;
            case 1:
                onItemClick(groupPosition, childPosition);
                break;
        }
        return false;
    }

    /**
     * Registered as a field initializer because a result launcher has to be registered before the
     * activity reaches the started state.
     */
    ActivityResultLauncher<Intent> historyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPurchaseResult(result)
    );

    /**
     * If the history screen finishes with RESULT_OK, this screen closes as well.
     */
    private void onPurchaseResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            finish();
        }
    }

    private void openHistory() {
        final Intent intent = new Intent(this, HistoryActivity.class);
        historyLauncher.launch(intent);
    }

    @Override
    public void onImageLoaded(String imageUri, View view,
                                  Bitmap loadedImage, boolean displayedFromMemory) {
    }

    /**
     * Each call starts a new search with the current text of the search field. An empty string is
     * passed through as is to searchHistory.
     */
    private void loadBookmarks() {
        if (loadTask != null) {
            // Cancelling without interrupting still stops the old task's onPostExecute, because
            // AsyncTask calls onCancelled instead. This keeps a stale result from being appended
            // as an extra group list after the new task's reset.
            loadTask.cancel(false);
        }
        loadTask = new LoadBookmarksTask(this);
        final String searchTerm = searchInput.getText().toString();
        AppUtils.executeTask(loadTask, new String[]{searchTerm});
    }

    /**
     * The adapter is created and attached on the first load and only notified on later loads.
     * Every group is then expanded so the history row and the results show without the user
     * opening the groups.
     */
    private void refreshList() {
        if (adapter == null) {
            adapter = new BookmarkListAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (adapter == null) return;
        // getGroupCount is 2 here, so both groups are expanded. A failure on one group is logged
        // and the loop goes on to the next.
        for (int i=0; i<adapter.getGroupCount(); i++) {
            try{
                listView.expandGroup(i);
            }catch(Exception e){
                Log.e("BookmarkActivity", "expandGroup error: ", e);
            }
        }
    }

    /**
     * Removes every selected entity whose id matches, not just the first.
     */
    private void removeSelected(HistoryEntity entity) {
        if (entity == null) {
            return;
        }
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        // The loop iterates over a copy because removing from the list being iterated would throw
        // ConcurrentModificationException.
        ArrayList<HistoryEntity> selectedItemsClone = new ArrayList(selectedItems);
        for (HistoryEntity selectedItem : selectedItemsClone) {
            if (selectedItem.getId().equalsIgnoreCase(entity.getId())) {
                selectedItems.remove(selectedItem);
            }
        }
    }

    /**
     * Out-of-range group or child positions and null entities are ignored, so a click that races a
     * reload does nothing instead of throwing.
     */
    private void onItemClick(int groupIndex, int childIndex) {
        if (groupEntries == null || groupEntries.size() <= groupIndex) return;
        List<HistoryEntity> groupItems = groupEntries.get(groupIndex);
        if (groupItems == null || groupItems.size() <= childIndex) return;
        HistoryEntity historyEntity = groupItems.get(childIndex);
        if (historyEntity == null) return;
        // In edit mode a click flips the row's selection, refreshes the hint title and redraws
        // rows so the check icon changes. The bookmark is not opened.
        if (editMode) {
            if (isSelected(historyEntity)) {
                removeSelected(historyEntity);
            } else {
                upsertSelected(historyEntity);
            }
            setTitleText(getString(R.string.st_click_save_bookmark));
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        // Outside edit mode, the URL is broadcast to a receiver inside this app's package, and
        // then this screen closes.
        final String url = historyEntity.getUrl();
        final Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.browser.web");
        intent.setPackage("com.lornelio.moviebox");
        intent.putExtra("url", url);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Opens the rename dialog for one bookmark. It is skipped in edit mode and while a dialog from
     * an earlier call is still showing.
     */
    private void showEditDialog(HistoryEntity entity) {
        if (entity == null || editMode) return;
        try {
            if (editDialog != null && editDialog.isShowing()) return;
            // Uses the parent activity as the dialog's context when this activity is embedded in
            // one, and this activity otherwise.
            editDialog = new app.dialog.UrlEditDialog((getParent() == null) ? BookmarkActivity.this : getParent(),
                    R.style.CustomDialog, entity.getTitle(), entity.getUrl(), new RenameListener() {
                        // Follows the same order as a delete: bump the revision, push to the
                        // server, clear the selection, then reload the list from the store.
                        private void refreshAfterRename() {
                            app.incrementBookmarkRevision();
                            syncBookmarks();
                            selectedItems.clear();
                            loadBookmarks();
                        }

                        @Override
                        public void onRename(String newName) {
                            // An empty or null title is rejected with a message, the store is left
                            // unchanged, and the dialog's own handling decides whether it stays
                            // open.
                            if (TextUtils.isEmpty(newName)) {
                                showMessage(context.getString(R.string.st_enter_your_titles), context.getString(R.string.st_title), false);
                            } else {
                                PlaylistStore.getInstance(BookmarkActivity.this.context).updateHistoryTitle(entity.getId(), newName);
                                // The store is updated right away, but the revision bump, sync and
                                // reload are posted 10 ms later on the main thread.
                                handler2.postDelayed(() -> refreshAfterRename(), 10L);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, callback);
            // Set non-cancelable, so back or an outside touch won't dismiss it.
            editDialog.setCancelable(false);
            editDialog.show();
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                // The window's layout params are only available after show(). The dialog is
                // widened to the full screen width and centred.
                wlp.width = AppUtils.getScreenWidth(context);
                window.setAttributes(wlp);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shows the empty-view container while the search text is empty and hides it as soon as any
     * text is typed.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The bookmark export and the current revision are read before the request is sent. Callers
     * bump the revision first, so the server receives the incremented value. Errors and failures
     * are ignored.
     */
    private void syncBookmarks(){
        String bookmarks = PlaylistStore.getInstance(context).exportBookmarks();
        int lastBookmarkRevision = app.getBookmarkRevision();
        new ServerApi(context, new ApiCallback() {
            @Override
            public void onSuccess(String command, String response) {
                // The response is split on runs of three tab characters. For
                // "a\t\t\tb\t\t\t3\t\t\t12\t\t\t{…}", lines[2] is "3", lines[3] is "12" and
                // lines[4] is the JSON payload.
                String[] lines = response.split("\t\t\t");
                // A reply is applied only when it answers SYNC_BOOKMARK, has at least five fields,
                // and has exactly "3" in the third field. Any other reply leaves local data
                // untouched.
                if (command.equals("SYNC_BOOKMARK") && lines.length >= 5 && "3".equals(lines[2])) {
                    applySyncResult(lines[3], lines[4]);
                }
            }

            @Override
            public void onError(String message, int statusCode) {
            }

            @Override
            public void onFailure(String error) {
            }
        }).syncBookmark(bookmarks, String.valueOf(lastBookmarkRevision));
    }

    /**
     * Adopts the server's revision number and then imports the server's bookmark JSON into the
     * local store.
     */
    private void applySyncResult(String serverRevisionStr, String serverJson) {
        // parseInt runs before the import, so a non-integer revision throws and the JSON is not
        // imported.
        app.setBookmarkRevision(Integer.parseInt(serverRevisionStr));
        PlaylistStore.getInstance(context).importBookmarks(serverJson);
    }

    /**
     * Searches the bookmark store off the main thread. It holds the activity only weakly, so a
     * long search doesn't keep a destroyed activity alive.
     */
    private static class LoadBookmarksTask extends AsyncTask<String, Void, List<HistoryEntity>> {
        WeakReference<BookmarkActivity> activityRef;
        LoadBookmarksTask(BookmarkActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<HistoryEntity> doInBackground(final String[] params) {
            // Uses the application instance rather than the activity as the store context, because
            // the activity may be gone by the time this runs.
            return PlaylistStore
                    .getInstance(MovieBoxApplication.getInstance())
                    .searchHistory(params[0], false);
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> result) {
            // If the activity has already been collected, the result is dropped.
            BookmarkActivity activity = activityRef.get();
            if (activity == null) return;
            if (activity.groupEntries != null) {
                // Appended after the placeholder list that onPreExecute created, so the result
                // lands at index 1 and becomes group 1.
                activity.groupEntries.add(result);
            }
            activity.refreshList();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the search, so the list is cut back to the
            // placeholder group before the new result is appended.
            BookmarkActivity activity = activityRef.get();
            if (activity == null) return;
            activity.resetChildEntries();
        }
    }

    /**
     * Cached child-row views, kept in the row's tag so recycled rows skip the findViewById calls.
     */
    private static class ChildViewHolder {
        RecycleExceptionImageView addIcon;
        RecycleExceptionImageView faviconView;
        RecycleExceptionImageView checkIcon;
        RecycleExceptionImageView selectIcon;
        StackOverflowExceptionTextView titleView;
        StackOverflowExceptionTextView urlView;
    }

    private static class GroupViewHolder {
        StackOverflowExceptionTextView titleView;
    }

    private class BookmarkListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;

        BookmarkListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        private void onEditClick(HistoryEntity historyEntity, View view) {
            showEditDialog(historyEntity);
        }

        /**
         * Two child view types keep recycled rows from crossing groups. The history row changes
         * margins and hides the URL view, and those changes would otherwise leak into bookmark
         * rows that reuse it.
         */
        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Group 0 gets type 0 and every other group gets type 1. This lines up with the switch
            // in getChildView.
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupEntries.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, which hasStableIds reports as stable even though a new search can
            // put a different bookmark at the same position.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            View view = convertView;
            if (view == null) {
                holder = new ChildViewHolder();
                view = inflater.inflate(R.layout.list_item_bookmark, parent, false);
                holder.checkIcon = (RecycleExceptionImageView) view.findViewById(R.id.bookmark_item_check_icon);
                holder.faviconView = (RecycleExceptionImageView) view.findViewById(R.id.url_favicon);
                holder.titleView = (StackOverflowExceptionTextView) view.findViewById(R.id.bookmark_list_item_title);
                holder.urlView = (StackOverflowExceptionTextView) view.findViewById(R.id.bookmark_list_item_url);
                holder.addIcon = (RecycleExceptionImageView) view.findViewById(R.id.add_icon_imageview);
                holder.selectIcon = (RecycleExceptionImageView) view.findViewById(R.id.select_imageview);
                holder.selectIcon.setImageResource(R.drawable.ic_rename_icon);
                view.setTag(holder);
            } else {
                holder = (ChildViewHolder) view.getTag();
            }
            // A row requested beyond the current child count, for example during a reload, is
            // returned unbound and without an exception.
            int childrenCount = getChildrenCount(groupPosition);
            if (childrenCount <= 0) return view;
            if (childrenCount <= childPosition) return view;
            switch(groupPosition) {
                case 0:
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.urlView.setVisibility(View.GONE);
                    // The history row pulls the icon inward with small padding and centres both
                    // the icon and the title vertically.
                    RelativeLayout.LayoutParams faviconParams = (RelativeLayout.LayoutParams) holder.faviconView.getLayoutParams();
                    faviconParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.screen_padding_small),
                            context.getResources().getDimensionPixelSize(R.dimen.screen_padding_small),
                            0,
                            context.getResources().getDimensionPixelSize(R.dimen.screen_padding_small));
                    faviconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.faviconView.setLayoutParams(faviconParams);
                    holder.faviconView.setImageResource(R.drawable.ic_history_icon);
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                    titleParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.screen_padding_middle),
                            0,
                            0,
                            0);
                    titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.titleView.setLayoutParams(titleParams);
                    holder.titleView.setText(context.getResources().getString(R.string.st_history));
                    holder.selectIcon.setVisibility(View.GONE);
                    holder.addIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // The row is bound from groupEntries directly. The row-count checks above make
                    // sure this index exists.
                    HistoryEntity historyEntity = groupEntries.get(groupPosition).get(childPosition);
                    holder.addIcon.setVisibility(View.GONE);
                    // In edit mode the check icon reflects the selection state and the rename icon
                    // is hidden. Outside edit mode the reverse applies.
                    if (editMode) {
                        holder.checkIcon.setVisibility(View.VISIBLE);
                        holder.selectIcon.setVisibility(View.GONE);
                        if (isSelected(historyEntity)) {
                            holder.checkIcon.setImageResource(R.drawable.ic_checked);
                        } else {
                            holder.checkIcon.setImageResource(R.drawable.ic_unchecked);
                        }
                    } else {
                        holder.checkIcon.setVisibility(View.GONE);
                        holder.selectIcon.setVisibility(View.VISIBLE);
                    }
                    holder.titleView.setText(historyEntity.getTitle());
                    holder.urlView.setText(historyEntity.getUrl());

                    // A stored favicon string is decoded locally. Without one, the favicon is
                    // fetched from the site's host.
                    final String currentFavicon = historyEntity.getFavicon();
                    if (TextUtils.isEmpty(currentFavicon)) {
                        String faviconUrl;
                        try {
                            // Builds an HTTP favicon address from the bookmark URL's host with
                            // "/favicon.ico" added, and hands it to the image loader, which shows
                            // the fallback drawable when loading fails.
                            faviconUrl = ImageDownloader.Scheme.HTTP.wrap(MediaUtils.getHost2(historyEntity.getUrl()) + "/favicon.ico");
                            callback.display(faviconUrl, holder.faviconView, false);
                        } catch (URISyntaxException ignore) {
                            // If the address can't be formed as a URI, the default icon decoded in
                            // init is shown instead.
                            holder.faviconView.setImageBitmap(defaultIcon);
                        }
                    } else {
                        // The stored favicon is decoded at a 48 by 48 size.
                        Bitmap faviconBitmap = BitmapHelper.decodeBitmap(currentFavicon, 48, 48);
                        holder.faviconView.setImageBitmap(faviconBitmap);
                    }
                    // The listener is set again on each bind, so a recycled row opens the rename
                    // dialog for the bookmark it now shows.
                    holder.selectIcon.setOnClickListener(v -> onEditClick(historyEntity, v));
                    break;
            }
            return view;
        }

        /**
         * Returns 0 when a group has no list yet. For example, before a search completes only
         * index 0 exists, so get(1) throws and group 1 reports no rows.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                if (groupEntries == null) {
                    resetChildEntries();
                }
                // A null groupEntries is rebuilt to the placeholder-only state before it is read.
                return groupEntries.get(groupPosition).size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Rebuilds the two group titles if the list is empty, so group 0 is history and group
            // 1 is bookmarks.
            if (groupTitles == null || groupTitles.isEmpty()) {
                groupTitles = new ArrayList<>();
                groupTitles.add(getResources().getString(R.string.st_history));
                groupTitles.add(getResources().getString(R.string.st_bookmarks));
            }
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Same lazy rebuild as getGroup, so the count comes out as 2 even if the titles were
            // cleared.
            if (groupTitles == null || groupTitles.isEmpty()) {
                groupTitles = new ArrayList<>();
                groupTitles.add(getResources().getString(R.string.st_history));
                groupTitles.add(getResources().getString(R.string.st_bookmarks));
            }
            return groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            if (convertView == null) {
                groupViewHolder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.list_item_bookmark_group, parent,
                        false);
                groupViewHolder.titleView = (StackOverflowExceptionTextView) convertView.findViewById(
                        R.id.bookmark_group_name);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            groupViewHolder.titleView.setText(getGroup(groupPosition).toString());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Tells the list that ids stay tied to their items across data changes. Here the ids
            // are the positions themselves.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.st_bookmarks));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
    }

    /**
     * The search watcher is attached before the first load. The image loader and default icon are
     * set up before any row is bound, and the group titles are filled in before the first adapter
     * is created.
     */
    private void init() {
        setupToolbar();
        this.flag = true;
        listView = (ExpandableListView) findViewById(R.id.bookmark_list);
        listView.setOnChildClickListener(childClickListener);
        emptyView = (RelativeLayout) findViewById(R.id.empty_view_container);
        searchInput = findViewById(R.id.bookmarks_search_input);
        // Every edit to the search text starts a new search, and any task still running is
        // cancelled by loadBookmarks.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                final String searchTerm = s.toString();
                // Run on each change and again after it, so the empty view follows the field as
                // the user types.
                setEmptyVisible(searchTerm.isEmpty());
                loadBookmarks();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String searchTerm = s.toString();
                setEmptyVisible(searchTerm.isEmpty());
            }
        });
        // This activity is the load listener, but onImageLoaded does nothing, so rows rely on the
        // loader to set the image itself.
        callback = new RoundedImageLoader(context, R.drawable.ic_fallback_list, this);
        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fallback_list);
        // Adds the two group titles that getGroupCount and getGroup read. Those methods only
        // rebuild this list when it is empty.
        groupTitles.add(getResources().getString(R.string.st_history));
        groupTitles.add(getResources().getString(R.string.st_bookmarks));
        // Starts the first search with the field's initial text.
        loadBookmarks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_bookmark);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuCreate = super.onCreateOptionsMenu(menu);
        setTitleText(getString(R.string.st_save_bookmark));
        return menuCreate;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the running search, interrupting it if needed, so its result is not applied
        // after teardown.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        // Detaching the adapter releases the list's references to the row views and the adapter.
        this.listView.setAdapter((ExpandableListAdapter) null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The title action works as a toggle. It enters edit mode, and a second press deletes
        // whatever is selected and leaves edit mode.
        if (id == R.id.action_title) {
            toggleEditMode();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the entity to the selection, or replaces the first entry with the same id (ignoring
     * case). For example, with [A "x", B "y"], an entity with id "Y" replaces B at index 1.
     */
    private void upsertSelected(HistoryEntity entity) {
        if (entity == null) {
            return;
        }
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        // The search runs over a copy, and only the original list is changed afterwards.
        ArrayList<HistoryEntity> selectedItemsClone = new ArrayList<>(selectedItems);
        int selectionIndex = -1;
        for (int i = 0; i < selectedItemsClone.size(); i++) {
            HistoryEntity selectedItem = selectedItemsClone.get(i);
            if (selectedItem.getId().equalsIgnoreCase(entity.getId())) {
                selectionIndex = i;
                break;
            }
        }

        // -1 means no entry has this id yet, so the entity is appended.
        if (selectionIndex == -1) {
            selectedItems.add(entity);
        } else {
            selectedItems.set(selectionIndex, entity);
        }
    }

    /**
     * With nothing selected it only leaves edit mode and redraws. Otherwise it deletes the
     * selected entries from the store, syncs and reloads.
     */
    private void deleteSelectedAndExit() {
        if (selectedItems.isEmpty()) {
            editMode = false;
            setTitleText(getString(R.string.st_save_bookmark));
            adapter.notifyDataSetChanged();
            return;
        }

        // Entries are removed locally before the sync, so the exported bookmarks sent to the
        // server already leave them out.
        PlaylistStore
                .getInstance(context)
                .deleteVisitHistories(selectedItems);
        // The revision is bumped before syncBookmarks reads it, so the server receives the new
        // number.
        app.incrementBookmarkRevision();
        syncBookmarks();

        editMode = false;
        selectedItems.clear();
        setTitleText(getString(R.string.st_save_bookmark));
        loadBookmarks();
    }

    private void enterEditMode() {
        editMode = true;
        selectedItems.clear();
        setTitleText(getString(R.string.st_click_save_bookmark));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Pressing the title action while in edit mode is the action that deletes the selected
     * bookmarks.
     */
    private void toggleEditMode() {
        if (editMode) {
            deleteSelectedAndExit();
        } else {
            enterEditMode();
        }
    }
}
