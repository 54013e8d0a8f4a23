/*
 * Shows the user's bookmarks in a two-group expandable list: group 0 is a single options row that
 * starts another screen, and group 1 holds bookmarks read from the database. Every change to the
 * search box starts a background SearchTask, which resets childItems to just the options group,
 * queries by the typed prefix and appends the result as group 1. Only the newest task, held in
 * loadTask, may publish its results. In edit mode, tapping rows builds a selection, and the toggle
 * button deletes the selection and syncs with the server. Outside edit mode, a row's button opens
 * a rename dialog that also re-syncs and re-searches on save.
 */
package com.lornelio.moviebox;

import ui.DrawableWrapper;
import ui.EditBookmarkDialog;

import callback.ApiCallback;
import callback.BookmarkEditListener;
import callback.ImageLoadListener2;

import util.AppUtils;
import util.BitmapUtils;
import util.ImageFetcher;

import media.MediaTypeChecker;
import database.AppDatabase;
import api.ApiClient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.HistoryEntity;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the image-load callback with an empty body; the activity is handed to the
 * ImageFetcher as its listener, so favicon loads report back here.
 */
public class BookmarkActivity extends BaseActivity implements ImageLoadListener2 {

    private ExpandableListView listView = null;
    private EditText searchBox = null;

    // Group titles: options and bookmarks
    private List<String> groupTitles = new ArrayList<>();
    // Child items: [[optionEntry], [bookmark entries...]]
    private List<List<HistoryEntity>> childItems = new ArrayList<>();

    /**
     * Made visible while the search box is empty, and hidden once any text is typed.
     */
    private RelativeLayout placeholderLayout;
    /**
     * Created lazily by bindAdapter after the first search completes; it stays null until then, so
     * callers check it before notifying.
     */
    private ExpandableAdapter adapter = null;
    /**
     * Used as the favicon when a bookmark's URL cannot be turned into a favicon address.
     */
    private Bitmap defaultIcon;
    /**
     * Kept so that a second rename dialog is not built while one is still showing.
     */
    private EditBookmarkDialog editDialog;

    /**
     * When true, taps on bookmark rows toggle selection instead of opening the URL, and the toggle
     * button saves, which deletes the selected rows.
     */
    private boolean editMode = false;
    /**
     * Membership is decided by comparing ids without regard to case, not by object identity, so a
     * re-queried entity still matches its earlier copy.
     */
    private ArrayList<HistoryEntity> selectedItems = new ArrayList<>();
    /**
     * The most recently started search; onPostExecute compares itself against this field and drops
     * results from any older task.
     */
    private SearchTask loadTask;
    /**
     * Created when the activity is constructed and used to post the delayed refresh after a
     * rename.
     */
    private final Handler handler = new Handler();

    public BookmarkActivity() {
    }

    // region click handlers

    /**
     * Handle bookmark entity click
     * @param groupIndex Group index
     * @param position Child position
     */
    private void onEntityClicked(int groupIndex, int position) {
        // Indexes childItems directly, so group 1 must already have been appended by a finished
        // search.
        HistoryEntity entity = childItems.get(groupIndex).get(position);
        if (entity == null) {
            return;
        }
        String url;

        if (editMode) {
            // In edit mode - toggle selection
            if (isSelected(entity)) {
                removeSelected(entity);
            } else {
                selectEntity(entity);
            }
            // The label is set on every toggle, even when the selection becomes empty; saving with
            // nothing selected simply leaves edit mode.
            bannerHolder.g.setText(getString(R.string.save));
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Open URL in browser
            url = entity.getUrl();
            // Opening is done by a broadcast with a custom action and the URL as the "url" extra,
            // rather than by starting an activity here.
            Intent intent = new Intent();
            intent.setAction("com.lornelio.moviebox.browser.web");
            intent.putExtra("url", url);
            this.sendBroadcast(intent);
            // Called after the broadcast, the same call the close button makes.
            setNavMode(true);
        }
    }

    private void onBackClicked(View view) {
        setNavMode(true);
    }

    private void onToggleClicked(View view) {
        toggleEditMode();
    }

    /**
     * Returning false reports that the listener did not consume the click. Group 0 starts a
     * navigation activity for a result with request code 28674.
     */
    private boolean onChildClicked(ExpandableListView parent, View child, int groupPosition, int childPosition, long id) {
        if (groupPosition == 0) {
            // Options group clicked
            startNavActivityForResult(28674, null, true);
        } else if (groupPosition == 1) {
            // Bookmark entity clicked
            onEntityClicked(groupPosition, childPosition);
        }
        return false;
    }

    // endregion

    // region UI methods

    private void init() {
        fullScreen = true;
        listView = findViewById(R.id.expandableListView);
        listView.setOnChildClickListener(childClickListener);
        placeholderLayout = findViewById(R.id.rl_placeholder);
        searchBox = findViewById(R.id.search_edittext);
        // Each edit updates the placeholder and starts a new search; the earlier task is not
        // cancelled, but its results are ignored because loadTask no longer points to it.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setPlaceholderVisible(charSequence.toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String searchTerm = editable.toString();
                setPlaceholderVisible(searchTerm.isEmpty());
                startSearch();
            }
        });
        // Built before the first search so that the adapter can load favicons as soon as rows
        // bind.
        overlayHelper = new ImageFetcher(context, R.drawable.icon_default, this);
        defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_default);
        // Title order must match childItems: index 0 is options and index 1 is bookmarks, which
        // getChildView and onChildClicked rely on.
        groupTitles.add(this.getResources().getString(R.string.options));
        groupTitles.add(this.getResources().getString(R.string.bookmark2));
        // Runs the first search with the box's current text, which is empty at creation.
        startSearch();
        bannerHolder.d.setVisibility(View.INVISIBLE);
        bannerHolder.e.setText(getString(R.string.bookmark2));
        bannerHolder.g.setVisibility(View.VISIBLE);
        bannerHolder.g.setText(getString(R.string.edit));
        bannerHolder.b.setVisibility(View.VISIBLE);
        // The close icon is wrapped in a DrawableWrapper, and its click handler runs
        // onBackClicked.
        bannerHolder.b.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_close, getTheme()), null, null));
        bannerHolder.b.setOnClickListener(this::onBackClicked);
        // This banner view is the one whose text switches between edit and save; its click toggles
        // edit mode.
        bannerHolder.g.setOnClickListener(this::onToggleClicked);
    }

    /**
     * Assigns loadTask before executing, so any in-flight task sees it has been superseded when it
     * finishes.
     */
    private void startSearch() {
        loadTask = new SearchTask(this);
        String[] params = new String[]{searchBox.getText().toString()};
        AppUtils.executeTask(loadTask, params);
    }

    /**
     * BG-thread search
     */
    private static class SearchTask extends AsyncTask<String, Void, List<HistoryEntity>> {

        /**
         * A weak reference keeps a running task from holding a destroyed activity in memory.
         */
        WeakReference<BookmarkActivity> activityRef;

        SearchTask(BookmarkActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<HistoryEntity> doInBackground(String[] params) {
            // Gets the database through the application instance, not the activity.
            AppDatabase database = AppDatabase.getInstance(MovieBoxApplication.getInstance());
            String prefix = params[0];
            return database.queryBookmarks(prefix, false);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so the options-only reset happens before the
            // result is appended.
            BookmarkActivity activity = activityRef.get();
            activity.initChildItems();
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> result) {
            BookmarkActivity activity = activityRef.get();
            // Drops the result if the activity is gone or a newer search has started since this
            // one.
            if (activity == null || activity.loadTask != this) {
                return;
            }
            if (activity.childItems != null) {
                // Appends the query result as group 1. For example, [[option]] becomes [[option],
                // [bookmarks…]] after one search.
                activity.childItems.add(result);
            }
            // Either attaches a new adapter or notifies the existing one, then re-expands both
            // groups.
            activity.bindAdapter();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Rebuilds childItems so that index 0 is the options group; the list object is cleared in
     * place, so the adapter keeps the same reference.
     */
    private void initChildItems() {
        if (childItems != null) {
            childItems.clear();
        } else {
            childItems = new ArrayList<>();
        }

        // Options group
        List<HistoryEntity> optionItems = new ArrayList<>();
        // A blank entity serves only to give group 0 one row; getChildView for group 0 never reads
        // its fields.
        HistoryEntity optionEntry = new HistoryEntity();
        optionItems.add(optionEntry);
        childItems.add(optionItems);
    }

    /**
     * The first call creates and attaches the adapter; later calls only notify it. Groups are
     * expanded on every call so that both stay open after each search.
     */
    private void bindAdapter() {
        if (adapter == null) {
            adapter = new ExpandableAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (adapter != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Show edit dialog and listener to handle [ok]/[cancel] click
     * @param entity The bookmark item to edit
     */
    private void showEditDialog(final HistoryEntity entity) {
        // Does nothing in edit mode, where the row buttons are hidden anyway, or for a null
        // entity.
        if (entity == null || editMode) {
            return;
        }
        try {
            if (editDialog == null || !editDialog.isShowing()) {
                // When the activity is hosted inside a parent activity, the dialog is owned by the
                // parent. It is prefilled with the entry's title and URL.
                editDialog = new EditBookmarkDialog(this.getParent() == null ? this : this.getParent(), R.style.OverlayDialogStyle, entity.getTitle(), entity.getUrl(), new BookmarkEditListener() {

                    @Override
                    public void onSave(String input) {
                        // An empty title is not saved; a message dialog is shown instead.
                        if (!TextUtils.isEmpty(input)) {
                            AppDatabase.getInstance(context).updateBookmarkTitle(entity.getId(), input);
                            // The database update happens first, and the refresh is posted 10 ms
                            // later through the handler.
                            handler.postDelayed(this::refreshAfterSave, 10L);
                        } else {
                            showMessageDialog(context.getString(R.string.name2), context.getString(2131820924), false);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    // Notifies the application, pushes bookmarks to the server, clears the
                    // selection and re-runs the search so that the new title appears.
                    private void refreshAfterSave() {
                        app.onBookmarksChanged();
                        syncBookmarks();
                        selectedItems.clear();
                        startSearch();
                    }
                }, overlayHelper);
                // Cannot be dismissed by back or outside taps; only the dialog's own controls
                // close it.
                editDialog.setCancelable(false);
                editDialog.show();
                // The window is sized after show(), and nothing is resized if no window exists.
                Window dialogWindow = editDialog.getWindow();
                if (dialogWindow == null) {
                    return;
                }
                WindowManager.LayoutParams parameters = dialogWindow.getAttributes();
                parameters.width = AppUtils.getDialogWidth(context);
                dialogWindow.setAttributes(parameters);
                dialogWindow.setGravity(Gravity.CENTER);
            }
        } catch (Exception ignore) {
        }
    }

    private void setPlaceholderVisible(boolean visible) {
        if (visible) {
            placeholderLayout.setVisibility(View.VISIBLE);
        } else {
            placeholderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the stored device id and the application's user id; the callback acts only on a
     * successful SYNC_BOOKMARK response and ignores progress and failure.
     */
    private void syncBookmarks() {
        String deviceId = AppDatabase.getInstance(context).getDeviceId();
        int userId = app.getUserId();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onProgress(String method, int step) {

            }

            @Override
            public void onSuccess(String method, String json) {
                // The reply is fields joined by three tabs. For
                // "a\t\t\tb\t\t\t3\t\t\t42\t\t\t[…]", parts[2] is "3", so time "42" and the JSON
                // "[…]" are saved.
                String[] parts = json.split("\t\t\t");
                if (method.equals("SYNC_BOOKMARK") && parts.length >= 5 && "3".equals(parts[2])) {
                    saveRemoteBookmark(parts[3], parts[4]);
                }
            }

            @Override
            public void onFailure(String error) {

            }
        };

        new ApiClient(context, callback).syncBookmarks(deviceId, String.valueOf(userId));
    }

    private void saveRemoteBookmark(String updateTime, String bookmarkJson) {
        // A non-numeric time makes parseInt throw before any bookmarks are saved.
        app.setBookmarkUpdateTime(Integer.parseInt(updateTime));
        AppDatabase.getInstance(context).saveBookmarks(bookmarkJson);
    }

    // endregion

    // region Edit mode

    private void toggleEditMode() {
        // The same button enters edit mode or, if already in it, commits the selection.
        if (editMode) {
            saveSelectedBookmarks();
        } else {
            enterEditMode();
        }
    }

    private void enterEditMode() {
        editMode = true;
        // Each edit session starts with an empty selection.
        selectedItems.clear();
        bannerHolder.g.setText(getString(R.string.save));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With nothing selected this only leaves edit mode and redraws; the database is not touched.
     */
    private void saveSelectedBookmarks() {
        if (selectedItems.isEmpty()) {
            editMode = false;
            bannerHolder.g.setText(getString(R.string.edit));
            adapter.notifyDataSetChanged();
            return;
        }

        // Deletes, notifies the application, syncs and resets edit state; the new search's
        // bindAdapter then redraws the list without the deleted rows.
        AppDatabase.getInstance(context).deleteBookmarks(selectedItems);
        app.onBookmarksChanged();
        syncBookmarks();
        editMode = false;
        selectedItems.clear();
        bannerHolder.g.setText(getString(R.string.edit));
        startSearch();
    }

    // endregion

    // region Helpers

    private boolean isSelected(HistoryEntity entity) {
        // Returns true if any selected entry has the same id, ignoring case; selected entries are
        // expected to have non-null ids.
        if (entity == null) {
            return false;
        }
        if (selectedItems == null || selectedItems.isEmpty()) {
            return false;
        }
        for (HistoryEntity selectedEntity : selectedItems) {
            if (selectedEntity.getId().equalsIgnoreCase(entity.getId())) {
                return true;
            }
        }
        return false;
    }

    private void selectEntity(HistoryEntity entity) {
        if (entity == null) {
            return;
        }
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        // Scans a copy for an entry with the same id; a match is replaced at its position and
        // otherwise the entity is appended, so ids are never duplicated.
        ArrayList<HistoryEntity> copy = new ArrayList<>(selectedItems);
        int position = -1;
        for (int i = 0; i < copy.size(); i++) {
            HistoryEntity existing = copy.get(i);
            if (existing.getId().equalsIgnoreCase(entity.getId())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            selectedItems.add(entity);
        } else {
            selectedItems.set(position, entity);
        }
    }

    private void removeSelected(HistoryEntity entity) {
        if (entity == null) {
            return;
        }
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        // Iterates a copy so that removing from selectedItems inside the loop does not break
        // iteration; every entry with a matching id is removed.
        ArrayList<HistoryEntity> copy = new ArrayList<>(selectedItems);
        for (HistoryEntity existing : copy) {
            if (existing.getId().equalsIgnoreCase(entity.getId())) {
                selectedItems.remove(existing);
            }
        }
    }

    // endregion

    // region adapter

    private final ExpandableListView.OnChildClickListener childClickListener = this::onChildClicked;

    @Override
    public void onLoadingComplete(String uri, View view, Bitmap bitmap, boolean cached) {
        // Empty
    }

    private static class GroupViewHolder {
        StackOverflowExceptionTextView titleView;
    }

    private static class ChildViewHolder {
        RecycleExceptionImageView checkIcon;
        RecycleExceptionImageView faviconView;
        StackOverflowExceptionTextView titleView;
        StackOverflowExceptionTextView urlView;
        RecycleExceptionImageView removeButton;
        RecycleExceptionImageView addIcon;
    }

    /**
     * The layout must be set before init() looks up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_dialog);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancels the current search with interruption and detaches the adapter so the list
            // stops binding rows.
            loadTask.cancel(true);
        }
        listView.setAdapter((ExpandableListAdapter) null);
    }

    /**
     * An adapter for bookmark list
     */
   private class ExpandableAdapter extends BaseExpandableListAdapter {

        /**
         * Built from the activity context once per adapter.
         */
        private final LayoutInflater inflater;

        ExpandableAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLast, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            View childView = convertView;
            if (convertView == null) {
                holder = new ChildViewHolder();
                childView = inflater.inflate(R.layout.child_history_item, parent, false);
                holder.checkIcon = childView.findViewById(R.id.check_icon);
                holder.faviconView = childView.findViewById(R.id.favicon);
                holder.titleView = childView.findViewById(R.id.title1);
                holder.urlView = childView.findViewById(R.id.url);
                holder.addIcon = childView.findViewById(R.id.add_icon);
                holder.removeButton = childView.findViewById(R.id.remove_button);
                holder.removeButton.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.btn_edit));
                childView.setTag(holder);
            } else {
                holder = (ChildViewHolder) childView.getTag();
            }

            // Returns the bare view if the group is not loaded yet or the position is past its
            // end.
            int count = getChildrenCount(groupPosition);
            if (count <= 0 || count <= childPosition) {
                return childView;
            }
            // Margins and centering rules are applied on every bind, because getChildType keeps
            // option rows from being recycled as bookmark rows.
            if (groupPosition == 0) {
                // Options group - show add icon
                holder.checkIcon.setVisibility(View.GONE);
                holder.urlView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams faviconLayout = (RelativeLayout.LayoutParams) holder.faviconView.getLayoutParams();
                faviconLayout.setMargins(context.getResources().getDimensionPixelSize(R.dimen.bookmark_margin_left), context.getResources().getDimensionPixelSize(R.dimen.bookmark_margin_left), 0, context.getResources().getDimensionPixelSize(R.dimen.bookmark_margin_left));
                faviconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.faviconView.setLayoutParams(faviconLayout);
                holder.faviconView.setImageResource(R.drawable.add_book_mark_green_icon_n);
                RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                titleLayout.setMargins(context.getResources().getDimensionPixelSize(R.dimen.bookmark_margin_left_expand), 0, 0, 0);
                titleLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.titleView.setLayoutParams(titleLayout);
                holder.titleView.setText(context.getResources().getString(R.string.options));
                holder.removeButton.setVisibility(View.GONE);
                holder.addIcon.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1) {
                // Bookmark entity
                HistoryEntity entry = childItems.get(groupPosition).get(childPosition);
                holder.addIcon.setVisibility(View.GONE);

                // In edit mode a checkbox showing the selection replaces the row's button.
                if (editMode) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    holder.removeButton.setVisibility(View.GONE);
                    if (isSelected(entry)) {
                        holder.checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.check_box));
                    } else {
                        holder.checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.check_box_off));
                    }
                } else {
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.removeButton.setVisibility(View.VISIBLE);
                }

                holder.titleView.setText(entry.getTitle());
                holder.urlView.setText(entry.getUrl());

                String favicon = entry.getFavicon();
                if (TextUtils.isEmpty(favicon)) {
                    try {
                        // A missing favicon is fetched from the host's "/favicon.ico" over HTTP;
                        // if building that address throws, the default icon is shown.
                        String scheme = ImageDownloader.Scheme.HTTP.wrap(MediaTypeChecker.getHost(entry.getUrl()) + "/favicon.ico");
                        overlayHelper.loadImage(scheme, holder.faviconView, false);
                    } catch (URISyntaxException urlException) {
                        holder.faviconView.setImageBitmap(defaultIcon);
                    }
                } else {
                    // A stored favicon string is decoded to a 48×48 bitmap.
                    holder.faviconView.setImageBitmap(BitmapUtils.decodeBitmap(favicon, 48, 48));
                }

                // The listener is reset on every bind so that a recycled row acts on its current
                // entry.
                holder.removeButton.setOnClickListener(v -> onRemoveClicked(entry, v));
            }
            return childView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Any exception yields 0. For example, with childItems = [[option]], asking for group
            // 1 throws an index error and returns 0.
            try {
                if (childItems == null) {
                    initChildItems();
                }
                return childItems.get(groupPosition).size();
            } catch (Exception ex) {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Rebuilds the two titles if the list was emptied, so group 0 and group 1 always have
            // a title.
            if (groupTitles == null || groupTitles.isEmpty()) {
                groupTitles = new ArrayList<>();
                groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.options));
                groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.bookmark2));
            }
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Always reports two groups, even before bookmarks load; getChildrenCount covers the
            // missing group.
            if (groupTitles == null || groupTitles.isEmpty()) {
                groupTitles = new ArrayList<>();
                groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.options));
                groupTitles.add(BookmarkActivity.this.getResources().getString(R.string.bookmark2));
            }
            return groupTitles.size();
        }


        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            View groupView = convertView;
            // Group rows reuse a cached holder the same way child rows do.
            if (convertView == null) {
                holder = new GroupViewHolder();
                groupView = inflater.inflate(R.layout.group_history_item, parent, false);
                holder.titleView = groupView.findViewById(R.id.title);
                groupView.setTag(holder);
            } else {
                holder = (GroupViewHolder) groupView.getTag();
            }
            holder.titleView.setText(getGroup(groupPosition).toString());
            return groupView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions within the group.
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getChildTypeCount() {
            // Two types keep option and bookmark rows in separate recycle pools.
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childItems.get(groupPosition).get(childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Every row is selectable, so all taps reach onChildClicked.
            return true;
        }

        /**
         * Opens the rename dialog for the row's entry; it does not delete anything.
         */
        private void onRemoveClicked(HistoryEntity entity, View v) {
            showEditDialog(entity);
        }

    }

    // endregion

}
