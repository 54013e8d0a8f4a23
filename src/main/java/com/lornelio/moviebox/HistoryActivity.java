/*
 * Shows the stored browsing history as an expandable list whose groups are history titles and
 * whose children are the entries under each title. A LoadHistoryTask runs the database work off
 * the main thread, then hands the two parallel lists to the activity and calls populateList to
 * bind and expand them. The task's integer action selects an optional delete before the reload: 0
 * only loads, and 1 to 3 each call a different delete method first. The clear button opens an
 * ActionDialog whose result comes back through onDialogAction. That handler either wipes all
 * history at once or starts a new task with the chosen action. Tapping an entry broadcasts its URL
 * and closes the overlay.
 */
package com.lornelio.moviebox;

import widget.ActionDialog;

import util.AppUtils;

import listener.ActivityListener;

import widget.DrawableWrapper;

import database.AppDatabase;

import util.DateFormatter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.HistoryEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements ActivityListener {

    /**
     * Assigned in init, and onDestroy detaches its adapter, so any code between those two calls
     * can assume it is non-null.
     */
    private ExpandableListView historyListView = null;

    /**
     * Parallel to groupEntries: index i of groupEntries holds the entries for title i. The task
     * replaces both references on completion, while action 0 of onDialogAction clears them in
     * place.
     */
    private List<String> groupTitles = new ArrayList<>();
    private List<List<HistoryEntity>> groupEntries = new ArrayList<>();

    /**
     * Created on the first populateList call; later loads only notify it, because it reads the
     * activity's current list fields directly.
     */
    private HistoryListAdapter listAdapter = null;

    /**
     * Holds only the most recently started task, so onDestroy can cancel that one.
     */
    private LoadHistoryTask loadTask;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_activity);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the worker, and AsyncTask then skips onPostExecute, so a
        // cancelled load never writes into this activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        historyListView.setAdapter((ExpandableListAdapter) null);
    }

    private void onClearButtonClick(View v) {
        showConfirmDialog();
    }

    private void onBackButtonClick(View v) {
        appHelper.closeOverlay();
    }

    private void onMenuButtonClick(View v) {
        setNavMode(true);
    }

    /**
     * Reads the URL from the row's view holder, not from groupEntries, so it sends exactly the
     * text shown in the tapped row. Returning false reports the click as not consumed.
     */
    private boolean onHistoryItemClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id)
    {
        ChildViewHolder holder = (ChildViewHolder) v.getTag();
        String url = holder.url.getText().toString();

        // Any receiver registered for this action gets the URL under the "url" extra.
        Intent i = new Intent();
        i.setAction("com.lornelio.moviebox.browser.web");
        i.putExtra("url", url);
        sendBroadcast(i);

        appHelper.closeOverlay();

        return false;
    }

    /**
     * The first call creates and attaches the adapter, which also triggers the first bind; each
     * later call only refreshes it.
     */
    private void populateList() {
        if (listAdapter == null) {
            listAdapter = new HistoryListAdapter();
            historyListView.setAdapter(listAdapter);
        } else {
            listAdapter.notifyDataSetChanged();
        }

        if (listAdapter != null) {
            // Every group is expanded after each load so all entries show without a tap. For
            // example, with three titles, groups 0, 1 and 2 are expanded.
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                historyListView.expandGroup(i);
            }
        }
    }

    /**
     * Any open dialog is dismissed first so that only one is on screen. The new dialog uses the
     * parent activity as its context and this activity as its listener, and any exception while
     * building it is swallowed.
     */
    private void showConfirmDialog() {
        try {
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            waitDialog = new ActionDialog(getParent(), R.style.SimpleDialog,
                    0, getString(R.string.text_clear_history), this);
            waitDialog.show();

            Window window = waitDialog.getWindow();
            if (window == null) {
                return;
            }

            // Stretches the dialog to the full screen width and docks it at the bottom centre.
            final WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getScreenWidth(this);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Wires the list, footer and banner views, then starts the first load.
     */
    private void init() {
        fullScreen = true;

        historyListView = (ExpandableListView) findViewById(R.id.history_list);
        historyListView.setOnChildClickListener(this::onHistoryItemClick);

        TextView footerButton = findViewById(R.id.history_footer_clear);
        footerButton.setOnClickListener(this::onClearButtonClick);

        bannerHolder.homeButton.setVisibility(View.INVISIBLE);
        bannerHolder.backButton.setVisibility(View.VISIBLE);
        bannerHolder.titleText.setText(getString(R.string.text_history));
        bannerHolder.backButton.setText(getString(R.string.text_back));
        bannerHolder.backButton.setOnClickListener(this::onBackButtonClick);

        bannerHolder.menuButton.setVisibility(View.VISIBLE);
        Drawable menuDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_normal, getTheme());
        bannerHolder.menuButton.setImageDrawable(new DrawableWrapper(menuDrawable, null, null));
        bannerHolder.menuButton.setOnClickListener(this::onMenuButtonClick);

        loadTask = new LoadHistoryTask(this);
        // Action 0 matches none of the delete branches in doInBackground, so this only reads the
        // history.
        AppUtils.runTask(loadTask, new Integer[]{0});
    }

    /**
     * 视图持有者，优化适配器
     */
    private static class GroupViewHolder {
        TextView title;
    }

    /**
     * 子视图持有者
     */
    private static class ChildViewHolder {
        ImageView poster;
        RecycleExceptionImageView thumbnail;
        TextView title;
        TextView url;
    }

    /**
     * Static, holding the activity through a WeakReference, so a running query does not keep a
     * destroyed activity reachable.
     */
    private static class LoadHistoryTask extends AsyncTask<Integer, Void, Void> {

        private final WeakReference<HistoryActivity> activityRef;

        private List<String> titles;
        private List<List<HistoryEntity>> entries;

        LoadHistoryTask(HistoryActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Integer[] params) {
            HistoryActivity activity;

            // params[0] must be present; the task is always started with a one-element array.
            int action = params[0];

            if (action == 1) {
                AppDatabase.getInstance(MovieBoxApplication.getAppContext()).deleteType1();
            } else if (action == 2) {
                AppDatabase.getInstance(MovieBoxApplication.getAppContext()).deleteType2();
            } else if (action == 3) {
                AppDatabase.getInstance(MovieBoxApplication.getAppContext()).deleteType3();
            }

            // The activity is checked only after the delete, so a requested delete still runs even
            // if the screen is already gone. Only the reload is skipped.
            activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // The title list is loaded, and below, one entry list is added per title in the same
            // order, so index i of entries belongs to titles index i.
            titles = AppDatabase.getInstance(MovieBoxApplication.getAppContext()).getHistoryTitles();

            // Cancellation is checked before the loop and before each per-title query, so a cancel
            // stops further database reads early.
            if (!isCancelled() && titles != null) {
                for (int i = 0; i < titles.size(); i++) {
                    if (isCancelled()) {
                        break;
                    }

                    String title = titles.get(i);
                    List<HistoryEntity> lc = AppDatabase.getInstance(MovieBoxApplication.getAppContext()).getHistoryEntries(title);
                    if (entries == null) {
                        entries = new ArrayList<>();
                    }
                    entries.add(lc);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the main thread, so the list fields can be swapped and the adapter refreshed
            // without synchronisation.
            HistoryActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.groupTitles = titles;
            activity.groupEntries = entries;
            activity.populateList();
            super.onPostExecute(unused);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread before the background work, emptying this task's entries so a
         * reload does not append to the previous results.
         */
        @Override
        protected void onPreExecute() {
            HistoryActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (entries != null) {
                entries.clear();
            } else {
                entries = new ArrayList<>();
            }
        }
    }

    /**
     * A non-static inner class, so every callback reads the activity's current groupTitles and
     * groupEntries. Swapping those references in onPostExecute followed by a notify is enough to
     * rebind.
     */
    private class HistoryListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;

        HistoryListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupEntries.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are plain positions; hasStableIds below reports true on that basis.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;

            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.history_list_item, parent, false);

                holder.poster = convertView.findViewById(R.id.item_poster);

                holder.title = convertView.findViewById(R.id.item_title);
                holder.url = convertView.findViewById(R.id.item_url);
                holder.thumbnail = convertView.findViewById(R.id.item_thumbnail);
                holder.thumbnail.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            int count = getChildrenCount(groupPosition);
            // The guard skips binding when childPosition is outside the group. For example, with
            // count 2 and childPosition 2, the reused view is returned unchanged.
            if (count > 0 && count > childPosition) {
                HistoryEntity historyEntity = groupEntries.get(groupPosition).get(childPosition);
                String title = historyEntity.getTitle();
                // Visibility is set in both branches because a recycled row may still carry the
                // state of the entry it showed before.
                if (TextUtils.isEmpty(title)) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(title);
                }
                // The URL set here is the text that onHistoryItemClick later reads back from the
                // holder.
                holder.url.setText(historyEntity.getUrl());

                // Every row shows the same fixed poster drawable, whatever the entry.
                holder.poster.setImageResource(R.drawable.ic_channel_movie);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupEntries.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.history_list_group, parent, false);
                holder.title = convertView.findViewById(R.id.item_title);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // A group whose title equals this formatter label, compared case-insensitively, is
            // shown under the localized no-title string instead.
            String noGroup = DateFormatter.getLabel(9);
            String title = getGroup(groupPosition).toString();
            if (noGroup.equalsIgnoreCase(title)) {
                title = getString(R.string.text_history_group_no_title);
            }
            holder.title.setText(title);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Action 0 clears the database on the calling thread and empties the lists in place, so the
     * adapter just refreshes to an empty list. Actions 1 to 3 pass their number to a new task,
     * which deletes and reloads. The dialog is dismissed afterwards for every action.
     */
    @Override
    public void onDialogAction(int action, String tag) {
        if (action == 0) {
            AppDatabase.getInstance(context).clearHistory();
            groupTitles.clear();
            groupEntries.clear();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (action == 1) {
            loadTask = new LoadHistoryTask(HistoryActivity.this);
            AppUtils.runTask(loadTask, new Integer[]{1});
        } else if (action == 2) {
            loadTask = new LoadHistoryTask(HistoryActivity.this);
            AppUtils.runTask(loadTask, new Integer[]{2});
        } else if (action == 3) {
            loadTask = new LoadHistoryTask(HistoryActivity.this);
            AppUtils.runTask(loadTask, new Integer[]{3});
        }

        if (this.waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
}
