/*
 * Shows browsing history as an expandable list of dates, each holding that day's visited pages.
 * LoadHistoryTask fills the activity's groupTitles with dates and childItems with one entry list
 * per date, in the same order. Its onPostExecute then calls refreshAdapter, which binds or
 * notifies HistoryAdapter and expands every group. The clear button opens an options dialog. Its
 * choice arrives in onActionSelected, which either wipes everything at once or reruns the task
 * with a deletion type. Tapping an entry broadcasts its URL and closes the activity.
 */
package com.lornelio.moviebox.activity.browser;

import app.listener.ActionMenuListener;

import app.theme.ThemeColors;

import app.database.PlaylistStore;
import app.dialog.ContentOptionsDialog;
import app.media.AppUtils;
import app.media.DateFormatter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.HistoryEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity
        implements ActionMenuListener {

    private ExpandableListView historyList = null;
    /**
     * Date strings, one per group. The task replaces this list with the store's result rather than
     * filling it.
     */
    private List<String> groupTitles = new ArrayList<>();
    /**
     * Parallel to groupTitles: index i holds the entries for date i. onPreExecute empties it and
     * the background loop appends to it.
     */
    private List<List<HistoryEntity>> childItems = new ArrayList<>();
    private HistoryAdapter adapter = null;
    /**
     * The most recently started task; onDestroy cancels only this one.
     */
    private LoadHistoryTask loadTask = null;
    private final ExpandableListView.OnChildClickListener childClickListener =
            this::onChildClicked;

    private void init() {
        initToolbar2();
        flag = true;
        historyList = (ExpandableListView) findViewById(R.id.list);
        historyList.setOnChildClickListener(childClickListener);
        TextView clearBtn = (TextView) findViewById(R.id.static_text);
        clearBtn.setOnClickListener(
                this::onClearClicked);
        loadTask = new LoadHistoryTask(this);
        // Type 0 makes the task load history without deleting anything first.
        Integer[] zeroParam = {0};
        AppUtils.executeTask(loadTask, zeroParam);
        // Only the length of the first item of a plain-text or HTML clip is logged; nothing else
        // uses it.
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            boolean hasClip = clipboard.hasPrimaryClip();
            if (hasClip) {
                ClipData clip = clipboard.getPrimaryClip();
                ClipDescription desc = clipboard.getPrimaryClipDescription();
                if (clip != null && desc != null) {
                    boolean isPlain = desc.hasMimeType(
                            ClipDescription.MIMETYPE_TEXT_PLAIN);
                    boolean isHtml = desc.hasMimeType(
                            ClipDescription.MIMETYPE_TEXT_HTML);
                    if (isPlain || isHtml) {
                        ClipData.Item item = clip.getItemAt(0);
                        CharSequence text = item.getText();
                        Log.d("init", "clip text length: " + (text == null ? 0 : text.length()));
                    }
                }
            }
        }
    }

    private void onClearClicked(View btn) {
        showClearDialog();
    }

    private void onBackClicked(View backBtn) {
        finish();
    }

    /**
     * The URL is read from the tapped row's subtitle view through its holder, not from childItems.
     * This works because getChildView sets that view to the entry's URL. The broadcast goes only
     * to the app's own package; the activity then returns RESULT_OK and closes.
     */
    private boolean onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ChildViewHolder holder = (ChildViewHolder) v.getTag();
        String url = holder.subtitleText
                .getText()
                .toString();
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.browser.web");
        intent.setPackage("com.lornelio.moviebox");
        intent.putExtra("url", url);
        sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
        return false;
    }

    /**
     * The first call creates and attaches the adapter, and later calls only notify it. Every group
     * is then expanded. Each expand is wrapped separately, so a failure is logged and the
     * remaining groups still expand.
     */
    private void refreshAdapter() {
        if (historyList == null)
            return;
        boolean needsNewAdapter = adapter == null;
        if (needsNewAdapter) {
            adapter = new HistoryAdapter();
            historyList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (adapter != null) {
            int count = adapter.getGroupCount();
            for (int i = 0; i < count; i++) {
                try {
                    historyList.expandGroup(i);
                } catch (Exception e) {
                    String errMsg = "expandGroup error: ";
                    Log.e("HistoryActivity", errMsg, e);
                }
            }
        }
    }

    /**
     * Any dialog still open is dismissed first, so only one exists at a time. The new dialog
     * reports choices back to this activity and is stretched to screen width at the bottom. Any
     * exception while building or showing it is swallowed.
     */
    private void showClearDialog() {
        try {
            if (busyDialog != null) {
                busyDialog.dismiss();
                busyDialog = null;
            }
            int style = R.style.MyContentDialogstyle;
            String title = getString(R.string.clear_browser_data);
            busyDialog = new ContentOptionsDialog(this, style, 0, title, this);
            busyDialog.show();
            Window win = busyDialog.getWindow();
            if (win != null) {
                WindowManager.LayoutParams params = win.getAttributes();
                int screenWidth = AppUtils.getScreenWidth(this);
                params.width = screenWidth;
                win.setAttributes(params);
                win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActionSelected(int which, String tag) {
        if (which == 0) {
            PlaylistStore
                    .getInstance(context)
                    .clearVisitHistory();
            groupTitles.clear();
            childItems.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (which == 1) {
            loadTask = new LoadHistoryTask(this);
            Integer[] param = {1};
            AppUtils.executeTask(loadTask, param);
        } else if (which == 2) {
            loadTask = new LoadHistoryTask(this);
            Integer[] param = {2};
            AppUtils.executeTask(loadTask, param);
        } else if (which == 3) {
            loadTask = new LoadHistoryTask(this);
            Integer[] param = {3};
            AppUtils.executeTask(loadTask, param);
        }
        if (busyDialog != null) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }

    public void initToolbar2() {
        String historyText = getString(R.string.history);
        toolbarTitle.setText(historyText);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(
                this::onBackClicked);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int primaryColor = ThemeColors.getPrimaryColorRes();
        int c = ContextCompat.getColor(this, primaryColor);
        Drawable bgDrawable = new ColorDrawable(c);
        getWindow().setBackgroundDrawable(bgDrawable);
        setContentView(R.layout.browser_listlayout2);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        String doneText = getString(R.string.done);
        setTitleText(doneText);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) makes isCancelled true, so the background loop stops before the next date.
        // The list's adapter is detached afterwards.
        if (loadTask != null)
            loadTask.cancel(true);
        historyList.setAdapter(
                (ExpandableListAdapter) null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The title item, labelled "done", only closes with RESULT_OK.
        if (item.getItemId() == R.id.action_title) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the activity's two lists on every call instead of holding copies, so changes made to
     * them show up after notifyDataSetChanged or a new adapter.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;

        HistoryAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return HistoryActivity.this
                    .childItems
                    .get(groupPosition)
                    .get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which hasStableIds reports as stable.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            View view;
            // A new row is inflated only when there is no recycled view. Its holder is stored as
            // the view's tag, and onChildClicked also reads that tag.
            if (convertView == null) {
                holder = new ChildViewHolder();
                view = inflater.inflate(R.layout.item_edittitle,
                        parent, false);
                holder.icon = (ImageView)
                        view.findViewById(R.id.list_item_icon);
                holder.titleText = (TextView)
                        view.findViewById(R.id.list_item_title);
                holder.subtitleText = (TextView)
                        view.findViewById(R.id.list_item_subtitle);
                holder.extraText = (TextView)
                        view.findViewById(R.id.list_item_3rd_of_4);
                // The third text view is hidden once at inflation and never shown again.
                holder.extraText.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChildViewHolder) view.getTag();
            }
            int count = getChildrenCount(groupPosition);
            // The row is filled only when this group has an entry at childPosition. Otherwise a
            // recycled view keeps whatever it showed before.
            boolean hasItems = count > 0 && count > childPosition;
            if (hasItems) {
                HistoryEntity item = HistoryActivity
                        .this
                        .childItems
                        .get(groupPosition)
                        .get(childPosition);
                String title = item.getTitle();
                // An empty or null title hides the title line; the URL line is always filled.
                if (TextUtils.isEmpty(title)) {
                    holder.titleText.setVisibility(View.GONE);
                } else {
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.titleText.setText(title);
                }
                String url = item.getUrl();
                holder.subtitleText.setText(url);
                holder.icon.setImageResource(
                        R.drawable.ic_browser_default);
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            boolean hasList = HistoryActivity
                    .this.childItems != null;
            boolean validIndex = hasList && HistoryActivity
                    .this.childItems
                    .size() > groupPosition;
            // Returns 0 when childItems is null or has no list at groupPosition. For example, 3
            // dates but only 2 lists loaded gives the third group 0 children.
            return (hasList && validIndex) ?
                    HistoryActivity.this
                            .childItems
                            .get(groupPosition).size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return HistoryActivity
                    .this
                    .groupTitles
                    .get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return HistoryActivity
                    .this
                    .groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new GroupViewHolder();
                view = inflater.inflate(
                        R.layout.item_edittitle2, parent, false);
                holder.titleText = (TextView)
                        view.findViewById(R.id.list_item_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GroupViewHolder) view.getTag();
            }
            int style = 9;
            // Today's date is formatted with DateFormatter style 9 and compared case-insensitively
            // with the group's date string. A match shows the localized "today" text instead of
            // the date.
            String todayStr = DateFormatter.getCurrentDate(style);
            String dateStr = getGroup(groupPosition).toString();
            boolean isToday = todayStr.equalsIgnoreCase(dateStr);
            String displayText = dateStr;
            if (isToday) {
                int todayResId = R.string.today;
                displayText = getString(todayResId);
            }
            holder.titleText.setText(displayText);
            return view;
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
     * Caches a child row's views. subtitleText also serves as the source of the URL on click.
     */
    private static class ChildViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView subtitleText;
        public TextView extraText;
    }

    /**
     * Caches a group row's title view.
     */
    private static class GroupViewHolder {
        public TextView titleText;
    }

    // Optionally deletes part of the history, then reloads dates and entries
    private static class LoadHistoryTask extends AsyncTask<Integer, Void, Void> {

        /**
         * A weak reference, so a running task does not keep a closed activity alive.
         */
        private final WeakReference<HistoryActivity> activityRef;

        LoadHistoryTask(HistoryActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Integer[] type) {
            // Type 1 calls deleteYesterdayAndTodayVisitData, 2 calls deleteRecentVisitHistory (the
            // last hour), 3 calls deleteTodayVisitData, and 0 deletes nothing. The deletion runs
            // before the activity reference is checked, so it happens even if the activity is
            // already gone.
            boolean isLastSevenDays = type[0] == 1;
            if (isLastSevenDays) {
                PlaylistStore ps = PlaylistStore
                        .getInstance(MovieBoxApplication.getInstance());
                ps.deleteYesterdayAndTodayVisitData();
            } else {
                boolean isRecentWeek = type[0] == 2;
                if (isRecentWeek) {
                    PlaylistStore ps = PlaylistStore
                            .getInstance(MovieBoxApplication.getInstance());
                    ps.deleteRecentVisitHistory();
                } else {
                    boolean isBeforeYearLast = type[0] == 3;
                    if (isBeforeYearLast) {
                        PlaylistStore ps =
                                PlaylistStore
                                        .getInstance(MovieBoxApplication.getInstance());
                        ps.deleteTodayVisitData();
                    }
                }
            }
            // Once the activity is gone, no reload is done.
            HistoryActivity act = activityRef.get();
            if (act == null)
                return null;
            PlaylistStore ps = PlaylistStore
                    .getInstance(MovieBoxApplication.getInstance());
            // groupTitles is replaced on the background thread. A cancellation or a null result
            // ends the task here with childItems still empty.
            act.groupTitles = ps.getVisitedDates();
            if (isCancelled())
                return null;
            if (act.groupTitles == null)
                return null;
            // Each date's entries are appended in date order, keeping index i of childItems
            // aligned with index i of groupTitles. Cancellation is checked before each date, so
            // cancelling after 2 of 5 dates leaves 2 lists. A cancelled task gets onCancelled
            // instead of onPostExecute.
            for (int i = 0; i < act.groupTitles.size(); i++) {
                if (isCancelled())
                    return null;
                String date = act.groupTitles.get(i);
                PlaylistStore ps2 = PlaylistStore
                        .getInstance(MovieBoxApplication.getInstance());
                List<HistoryEntity> items =
                        ps2.getHistoryByDate(date);
                // onPreExecute normally creates the list already. This covers the case where it
                // returned early because the activity reference was empty at that point.
                if (act.childItems == null)
                    act.childItems = new ArrayList<>();
                act.childItems.add(items);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            HistoryActivity act = activityRef.get();
            if (act == null)
                return;
            // Runs on the UI thread after loading, so the adapter is attached or notified only
            // once the lists are complete.
            act.refreshAdapter();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It empties childItems in place, or
            // creates it, so the background loop appends into an empty list.
            HistoryActivity act = activityRef.get();
            if (act == null)
                return;
            if (act.childItems != null) {
                act.childItems.clear();
                return;
            }
            act.childItems = new ArrayList<>();
        }
    }
}
