/*
 * Shows the download tab: a list of active download tasks held by the shared static
 * downloadService, and a history list fetched from the server. When there are no tasks and history
 * is enabled in config, the history list is shown instead. A broadcast receiver registered in
 * initViews brings progress, completion and state changes into the list, using handler callbacks
 * to redraw single rows. Clicking a task row starts or pauses it by broadcasting a change request,
 * or toggles its selection in edit mode. The title menu item either refetches history or enters
 * and leaves edit mode, and leaving edit mode deletes the selected tasks.
 */
package app.browser;

import static com.lornelio.moviebox.activity.MainActivity.downloadService;

import app.api.ServerApi;

import app.callback.ApiCallback;
import app.listener.ImageLoadListener;

import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.PrefsHelper;
import app.media.RoundedImageLoader;

import app.browser2.MediaUtils;

import app.dialog.MessageDialog;

import app.binding.FragmentDownloadBinding;

import app.theme.ThemeColors;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.download.DownloadViaUrlActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import android.widget.ProgressBar;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.HistoryEntity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHistoryFragment extends BaseFragment implements ImageLoadListener {

    /**
     * View binding created in onCreateView; initViews and onMrecAdLoaded read views from it, so
     * both must run after onCreateView.
     */
    private FragmentDownloadBinding binding;
    private LinearLayout emptyContainer;
    /**
     * Null until initViews runs in onViewCreated; the row update helpers use it without a null
     * check and rely on their try/catch.
     */
    private ListView downloadList = null;
    private DownloadTaskAdapter downloadAdapter = null;
    /**
     * Main-thread handler that every delayed refresh is posted to, so list and view changes from
     * broadcasts run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Wall-clock time of the last history request in milliseconds. It starts at 0, so the first
     * onResume always passes the ten-minute check and fetches.
     */
    private long lastHistoryFetch = 0;

    /**
     * True while rows show selection checkboxes. A row click then toggles selection instead of
     * starting or pausing the task.
     */
    private boolean editMode = false;
    /**
     * Set by DownloadTaskAdapter.getView while it binds a row. updatePosition and updateItemView
     * return early while it is true.
     */
    private boolean suspendUpdates = false;
    /**
     * Cached copy of the ThumbDisplayOnDownloading preference. It defaults to true, like the
     * preference, so the first check counts as a change only if the stored value is false.
     */
    private boolean showThumbs = true;

    /**
     * Receives the download service's broadcasts and routes each action to a list, badge or
     * history update. Intents with no action are ignored.
     */
    private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            switch (action) {
                case "com.lornelio.moviebox.device.regist.success":
                    // Waits two seconds after device registration succeeds, then fetches history
                    // quietly: with showToast false, a throttled call returns without a toast.
                    handler.postDelayed(() -> fetchHistory(false), 2000);
                    break;
                case "com.lornelio.moviebox.media.download.setbadge":
                    updateBadge();
                    break;
                case "com.lornelio.moviebox.download.attach":
                    // The download service was attached, so the adapter is created or notified
                    // first, and then updateEmptyState can read its count.
                    refreshDownloadList();
                    updateEmptyState();
                    break;
                case "com.lornelio.moviebox.downloadtask.complete":
                    if (extras != null) {
                        ContentItemData data = extras.getParcelable("ContentData");
                        if (data != null) {
                            onDownloadCompleteItem(data);
                        }
                    }
                    break;
                case "com.lornelio.moviebox.download.progress.update":
                    if (extras != null) {
                        String taskHid = extras.getString("TaskHid");
                        long percent = extras.getLong("TaskPercent");
                        long size = extras.getLong("TaskSize");
                        // TaskPercent is passed as the raw progress value. updateTaskProgress
                        // decides whether it is already a percent or a byte count.
                        updateTaskProgress(taskHid, percent, size);
                    }
                    break;
                case "com.lornelio.moviebox.downloadtask.all.pause":
                    updateAllTasksState();
                    break;
                case "com.lornelio.moviebox.download.task.update":
                    if (extras != null) {
                        // An unknown task id gives -1, and updatePosition treats -1 as a request
                        // to redraw the whole list.
                        int position = findTaskIndex(extras.getString("DownloadTaskHid", ""));
                        scheduleItemUpdate(position);
                    }
                    break;
            }
        }
    };

    /**
     * Registers for the seven actions handled in onReceive. From Android 13 the receiver is marked
     * not exported. Older versions require senders to hold the permission returned by
     * AppUtils.receiverPermission.
     */
    private void registerTransferReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.device.regist.success");
        filter.addAction("com.lornelio.moviebox.media.download.setbadge");
        filter.addAction("com.lornelio.moviebox.download.attach");
        filter.addAction("com.lornelio.moviebox.downloadtask.complete");
        filter.addAction("com.lornelio.moviebox.download.progress.update");
        filter.addAction("com.lornelio.moviebox.downloadtask.all.pause");
        filter.addAction("com.lornelio.moviebox.download.task.update");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getBaseActivity().registerReceiver(transferReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getBaseActivity().registerReceiver(transferReceiver, filter, AppUtils.receiverPermission(getBaseActivity()), null);
        }
    }

    /**
     * Called from onDestroy, so leaving the fragment stops every task the shared download service
     * holds.
     */
    private void stopDownloadTasks() {
        if (downloadService != null && !downloadService.isEmpty())
            downloadService.stopAll();
    }

    /**
     * Ignores clicks when there are no tasks. In edit mode it flips the row's selection and
     * redraws only that row. Otherwise it starts or pauses the task.
     */
    private void handleItemClick(int position) {
        if (downloadService == null || downloadService.isEmpty())
            return;

        if (editMode) {
            downloadService.toggleSelected(position);
            updateItemView(position);
            return;
        }

        startDownloadTask(position);
    }

    /**
     * Stores new progress on a task and schedules a redraw of its row. HLS tasks, and tasks with
     * totalSize 0, keep the value as it arrives. Otherwise it is turned into a percent, e.g.
     * progress 512 of totalSize 2048 gives 25%. Percents outside 0..100, such as 3000 of 2048, are
     * dropped and the old progress is kept. The total size is stored either way.
     */
    private void updateTaskProgress(String taskHid, long progress, long totalSize) {
        int position = findTaskIndex(taskHid);
        if (downloadService == null || downloadService.isEmpty() || position < 0 || position >= downloadService.getCount())
            return;

        DownloadingGroupEntity task = downloadService.getGroup(position);

        if (MediaUtils.isHlsType(task.getSavePath())) {
            task.setProgress(progress);
        } else if (totalSize == 0) {
            task.setProgress(progress);
        } else {
            float percent = ((float) progress / totalSize) * 100;
            if (percent <= 100 && percent >= 0)
                task.setProgress(percent);
        }
        task.setTotalSize(totalSize);
        scheduleItemUpdate(position);
    }

    /**
     * Rebinds one row in place by passing its visible child view to getView. If the row is
     * off-screen, getChildAt returns null, and getView inflates a new view that is never attached,
     * so nothing on screen changes.
     */
    private void updateItemView(int position) {
        try {
            if (suspendUpdates)
                return;
            int first = downloadList.getFirstVisiblePosition();
            View view = downloadList.getChildAt(position - first);
            downloadList.getAdapter().getView(position, view, downloadList);
        } catch (Exception e) {
            Log.e("updateItem", "Error: ", e);
        }
    }

    /**
     * With no tasks, or position -1 from an unknown task id, it refreshes the whole list through
     * notifyDataSetChanged. Otherwise only the one row is rebound.
     */
    private void updatePosition(int position) {
        try {
            if (suspendUpdates)
                return;
            if (downloadService == null || downloadService.isEmpty() || position == -1) {
                downloadAdapter.notifyDataSetChanged();
                return;
            }
            updateItemView(position);
        } catch (Exception e) {
            Log.e("updatePosition", "Error: ", e);
        }
    }

    /**
     * Acts only while the download tab is current. When hasHistory is true, the title shows the
     * history text, the menu item gets the delete icon, the task list is hidden and the history
     * container is shown. Otherwise the title and menu item follow the adapter's task count, and
     * the task list is shown instead.
     */
    private void updateEmptyState() {
        if (((MainActivity)activity).getCurrentTab() != MainActivity.TAB_ONE) return;


        if (hasHistory()) {
            this.titleView.setText(MovieBoxApplication.getInstance().getString(R.string.download_menu_history));
            getBaseActivity().titleMenuItem.setIcon(R.drawable.ic_del);
            getBaseActivity().titleMenuItem.setVisible(true);
            this.titleView.setText(MovieBoxApplication.getInstance().getString(R.string.download_menu_history));
            downloadList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        }else{
            this.titleView.setText(MovieBoxApplication.getInstance().getString(R.string.download_empty_message));
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.download));

            getBaseActivity().updateTitleState(downloadAdapter != null && downloadAdapter.getCount() > 0);

            this.titleView.setText(MovieBoxApplication.getInstance().getString(R.string.download_empty_message));
            downloadList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
    }

    private void openDownloadViaUrl() {
        startActivity(new Intent(context, DownloadViaUrlActivity.class));
    }

    /**
     * Shows the tab badge with the task count, or hides it when the service is missing or empty.
     */
    private void updateBadge() {
        if (downloadService == null || downloadService.isEmpty()) {
            hideBadge();
            return;
        }

        int count = downloadService.getCount();
        if (count > 0) {
            MovieBoxApplication.getInstance().getMainActivity().tabBadge1.setNumber(count);
            MovieBoxApplication.getInstance().getMainActivity().tabBadge1.setVisible(true);
        } else {
            hideBadge();
        }
    }

    /**
     * Handles the pause-all broadcast. Each task not in status 2 gets a change request with
     * DownloadStatus 7. Its stored percent is turned back into bytes so updateTaskProgress redraws
     * it, e.g. 40% of 1000 becomes 400, which comes back as 40%.
     */
    private void updateAllTasksState() {
        if (downloadService == null || downloadService.isEmpty())
            return;

        for (int i = 0; i < downloadService.getCount(); i++) {
            Intent intent = new Intent();
            DownloadingGroupEntity task = downloadService.getGroup(i);
            int state = task.getStatus();
            intent.setAction("com.lornelio.moviebox.download.request.change");
            intent.putExtra("DownloadTaskHid", task.getGroupId());
            if (state != 2) {
                intent.putExtra("DownloadStatus", 7);
                sendLocalBroadcast(intent);
                long downloaded = (long) (task.getProgress() * task.getTotalSize() / 100);
                updateTaskProgress(task.getGroupId(), downloaded, task.getTotalSize());
            }
        }
    }

    /**
     * Shows one mobile-data toast when all of these hold: the network is not flagged unvalidated,
     * the 3GDownload preference is false, the active network is mobile, and at least one task is
     * not in status 2.
     */
    private void checkDataWarning() {
        if (!DownloadUtils.isNetworkUnvalidated(context) &&
                !PrefsHelper.getBooleanPref(context, "MovieBox", "3GDownload", true) &&
                DownloadUtils.isActiveNetworkMobile(context) &&
                downloadService != null && downloadService.getCount() > 0) {

            for (int i = 0; i < downloadService.getCount(); i++) {
                DownloadingGroupEntity task = downloadService.getGroup(i);
                if (task.getStatus() != 2) {
                    AppUtils.showToast(context, MovieBoxApplication.getInstance().getString(R.string.mobile_data_warning), 0);
                    break;
                }
            }
        }
    }

    /**
     * Redraws every row only when the thumbnail preference has changed since the last check.
     */
    private void checkThumbSetting() {
        if (thumbSettingChanged()) {
            updateAllItems();
        }
    }

    /**
     * Reads the preference, stores it in showThumbs and reports whether it differed, so repeated
     * calls after one change return true only once.
     */
    private boolean thumbSettingChanged() {
        boolean current = PrefsHelper.getBooleanPref(context, "MovieBox", "ThumbDisplayOnDownloading", true);
        if (showThumbs == current) return false;
        showThumbs = current;
        return true;
    }

    private void updateAllItems() {
        if (downloadService == null || downloadService.isEmpty())
            return;
        for (int i = 0; i < downloadService.getCount(); i++) {
            scheduleItemUpdate(i);
        }
    }

    /**
     * Posts the row update 10 ms later, so a burst of progress broadcasts is applied on the
     * handler's queue rather than inside onReceive.
     */
    private void scheduleItemUpdate(int position) {
        handler.postDelayed(() -> updatePosition(position), 10);
    }

    /**
     * Gives -1 when there is no service or no tasks. Otherwise it returns whatever indexOf returns
     * for the task id.
     */
    private int findTaskIndex(String taskHid) {
        if (downloadService == null || downloadService.isEmpty())
            return -1;
        return downloadService.indexOf(taskHid);
    }

    /**
     * Runs once from onViewCreated. The receiver is registered here and unregistered in onDestroy.
     * The image loader stored on the activity is created before any adapter, because
     * DownloadTaskAdapter.getView draws through it.
     */
    private void initViews() {
        initToolbar();

        registerTransferReceiver();

        activity.callback = new RoundedImageLoader(context, R.drawable.img_nophoto, this);

        downloadList = binding.downloadListView;
        downloadList.setOnItemClickListener((parent, view, position, id) ->
                onDownloadItemClick(parent, view, position, id));

        emptyContainer = binding.historyLayout;

        historyList = binding.historyListView;
        historyList.setOnItemClickListener((parent, view, position, id) ->
                onHistoryItemClick(parent, view, position, id));

        updateBadge();
        refreshDownloadList();

        refreshHistoryList();

        // The first tab added is position 0 and the second is position 1. historyMode takes the
        // selected position, and HistoryAdapter reads savedHistory when it is 1 and recentHistory
        // otherwise.
        binding.historyTabs.addTab(binding.historyTabs.newTab().setText(MovieBoxApplication.getInstance().getString(R.string.history_tab_server)));
        binding.historyTabs.addTab(binding.historyTabs.newTab().setText(MovieBoxApplication.getInstance().getString(R.string.history_tab_local)));
        binding.historyTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                historyMode = tab.getPosition();
                refreshHistoryList();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Creates and attaches the adapter on the first call. Later calls only notify it, so the same
     * adapter instance stays bound to the list.
     */
    private void refreshDownloadList() {
        if (downloadAdapter == null) {
            downloadAdapter = new DownloadTaskAdapter();
            downloadList.setAdapter(downloadAdapter);
        } else {
            downloadAdapter.notifyDataSetChanged();
        }
    }

    private void onDownloadItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(position);
    }

    private void onNavigationClick(View v) {
        openDownloadViaUrl();
    }

    /**
     * Second step of the history fetch. It replaces recentHistory from the server response, then
     * updates the empty state and the history list and hides the loading indicator. If the
     * response has fewer than three parts, or an empty third part, it only hides the loading
     * indicator.
     */
    private void fetchRecentHistory() {
        new ServerApi(context, new ApiCallback() {
            @Override
            public void onSuccess(String url, String response) {
                // The history payload is the third field of the tab-separated response
                String[] parts = response.split("\t\t\t");
                if (parts.length < 3) {
                    getBaseActivity().dismissLoading();
                    return;
                }
                String data = parts[2];
                if (TextUtils.isEmpty(data)) {
                    getBaseActivity().dismissLoading();
                    return;
                }

                try {
                    // The list is cleared before parsing. A JSON error partway through leaves the
                    // entries parsed so far, and the caught exception is ignored.
                    recentHistory.clear();
                    JSONArray arr = new JSONArray(data);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            // Missing keys default to an empty string or 0. A time of 0 is never
                            // formatted by HistoryAdapter.
                            String title = obj.has("title") ? obj.getString("title") : "";
                            String historyUrl = obj.has("url") ? obj.getString("url") : "";
                            int time = obj.has("time") ? obj.getInt("time") : 0;
                            HistoryEntity userHistory = new HistoryEntity(
                                    "",
                                    "",
                                    title,
                                    time,
                                    historyUrl
                            );

                            recentHistory.add(userHistory);

                        }
                    }
                } catch (Exception e) {


                }
                // Runs after a successful or failed parse, so a valid server reply always
                // refreshes the visible state.
                updateEmptyState();
                refreshHistoryList();
                getBaseActivity().dismissLoading();
            }

            @Override
            public void onError(String url, int code) {
                getBaseActivity().dismissLoading();
            }

            @Override
            public void onFailure(String url) {
                getBaseActivity().dismissLoading();
            }
        }).getDownloadHistory(1);
    }

    /**
     * First step of the history fetch. Calls are throttled by the configured interval, e.g. a
     * config value of 30 gives 30000 ms. If the last fetch was 12 s ago, a call with showToast
     * true shows a wait of (30000 − 12000) / 1000 = 18 seconds, and a call with showToast false
     * simply returns. The loading indicator is shown only for user-started fetches on the download
     * tab.
     */
    private void fetchHistory(boolean showToast) {
        long now = System.currentTimeMillis();
        long minInterval = MovieBoxApplication.getInstance().getConfigInt("download_history_interval", 30) * 1000;

        if (now - lastHistoryFetch < minInterval) {
            if (((MainActivity)activity).getCurrentTab() == MainActivity.TAB_ONE) {
                if (!showToast) return;
                long remaining = (minInterval - (now - lastHistoryFetch)) / 1000;
                String msg = String.format(MovieBoxApplication.getInstance().getString(R.string.tr_wait), remaining);
                AppUtils.showToast(context, msg, 0);
            }
            return;
        }
        if (((MainActivity)activity).getCurrentTab() == MainActivity.TAB_ONE && showToast) {
            getBaseActivity().showLoading();
        }
        // The timestamp is set before the request is sent, so a request that fails still counts
        // toward the throttle.
        lastHistoryFetch = System.currentTimeMillis();

        new ServerApi(context, new ApiCallback() {
            @Override
            public void onSuccess(String url, String response) {
                // The response is split on three tabs. The list payload is the third part, and
                // fetchRecentHistory is chained however this parse ends.
                String[] parts = response.split("\t\t\t");
                if (parts.length < 3) {
                    fetchRecentHistory();
                    return;
                }
                String data = parts[2];
                if (TextUtils.isEmpty(data)) {
                    fetchRecentHistory();
                    return;
                }

                try {
                    // savedHistory is cleared and refilled the same way as recentHistory. Only the
                    // error and failure paths stop the chain.
                    savedHistory.clear();
                    JSONArray arr = new JSONArray(data);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            String title = obj.has("title") ? obj.getString("title") : "";
                            String historyUrl = obj.has("url") ? obj.getString("url") : "";
                            int time = obj.has("time") ? obj.getInt("time") : 0;
                            HistoryEntity userHistory = new HistoryEntity(
                                    "",
                                    "",
                                    title,
                                    time,
                                    historyUrl
                            );
                            savedHistory.add(userHistory);
                        }
                    }
                } catch (Exception e) {


                }
                fetchRecentHistory();
            }

            @Override
            public void onError(String url, int code) {
                getBaseActivity().dismissLoading();


            }

            @Override
            public void onFailure(String url) {
                getBaseActivity().dismissLoading();
            }
        }).getDownloadHistory(2);
    }

    /**
     * Shows a completion notification for the finished item. mediaUrl is taken from getAuthor,
     * unless the cover string contains "image", in which case the first tag is used. If no tasks
     * remain, edit mode ends. The list refresh at 500 ms comes before the empty-state update at
     * 1000 ms, so that update reads the new adapter count.
     */
    private void onDownloadCompleteItem(ContentItemData data) {
        String mediaUrl = data.getAuthor();
        String serverId = data.getCoverUrl();
        if (!TextUtils.isEmpty(serverId) && serverId.contains("image")) {
            mediaUrl = data.getTags().get(0);
        }
        AppUtils.showDownloadNotification(context, data.getSummary(), mediaUrl, serverId, activity.callback);

        if (downloadService != null && downloadService.isEmpty()) {
            editMode = false;

            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.download));

        }

        updateBadge();

        handler.postDelayed(() -> refreshDownloadList(), 500);
        handler.postDelayed(() -> updateEmptyState(), 1000);
    }

    /**
     * Binds each task from the shared service to a row. It reports zero rows when the service is
     * missing or empty.
     */
    private class DownloadTaskAdapter extends BaseAdapter {
        private final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return (downloadService != null && !downloadService.isEmpty()) ? downloadService.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (downloadService != null && !downloadService.isEmpty()) ? downloadService.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Raised for the whole bind and lowered at both normal exits, so row updates triggered
            // meanwhile are skipped.
            suspendUpdates = true;

            if (downloadService == null || downloadService.isEmpty())
                return null;

            DownloadingGroupEntity task = downloadService.getGroup(position);
            if (task == null)
                return null;

            DownloadViewHolder holder;
            // Row views are reused: a new row is inflated and its child views are cached in a
            // holder stored as the view's tag. A reused row reads the holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_download_item, parent, false);
                holder = new DownloadViewHolder();
                holder.selectIcon = convertView.findViewById(R.id.edit_checked_icon);
                holder.typeIcon = convertView.findViewById(R.id.file_image);
                holder.nameText = convertView.findViewById(R.id.file_label);
                holder.progressBar = convertView.findViewById(R.id.downloadProgressbar);
                holder.statusText = convertView.findViewById(R.id.statusText);
                holder.percentText = convertView.findViewById(R.id.progressText);
                holder.stateIcon = convertView.findViewById(R.id.startButton);
                holder.actionIcon = convertView.findViewById(R.id.nextButton);
                holder.row = convertView.findViewById(R.id.item_row);
                convertView.setTag(holder);
            } else {
                holder = (DownloadViewHolder) convertView.getTag();
            }

            if (holder == null) {
                suspendUpdates = false;
                return convertView;
            }

            // In edit mode the row gets 20 px of left padding and a visible checkbox, whose image
            // follows the service's selection state.
            if (editMode) {
                holder.row.setPadding(20, 0, 0, 0);
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.row.setPadding(0, 0, 0, 0);
                holder.selectIcon.setVisibility(View.GONE);
            }

            if (downloadService.isSelected(position)) {
                holder.selectIcon.setImageResource(R.drawable.ic_edit_check_on);
            } else {
                holder.selectIcon.setImageResource(R.drawable.ic_edit_check_off);
            }

            holder.nameText.setText(task.getUrl());

            // For HLS, the service supplies the status text and percent from the stored size. The
            // bar only moves forward, so a lower percent never rolls it back.
            float totalSize = task.getTotalSize();
            if (MediaUtils.isHlsType(task.getSavePath())) {
                if (totalSize > 0) {
                    String speedInfo = downloadService.getHlsProgressText(totalSize, position);
                    if (!TextUtils.isEmpty(speedInfo))
                        holder.statusText.setText(speedInfo);

                    float percent = downloadService.getHlsPercent(totalSize, position);
                    if (percent > 0 && percent > holder.progressBar.getProgress()) {
                        holder.progressBar.setProgress((int) percent);
                        holder.percentText.setText(String.format("%.1f", percent) + "%");
                    }
                } else {
                    holder.statusText.setText("-- / --");
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("0.0%");
                }
            } else {
                // For non-HLS tasks with a known size, progress is a percent, e.g. 25% of 2048
                // shows 512 of 2048. With size 0 but progress above 0, progress holds the raw
                // count that updateTaskProgress stored, and it is shown as a size with no percent.
                if (totalSize > 0) {
                    String downloaded = AppUtils.formatSize(task.getProgress() / 100 * totalSize);
                    String total = AppUtils.formatSize(totalSize);
                    holder.statusText.setText(downloaded + " / " + total);
                    holder.progressBar.setProgress((int) task.getProgress());
                    holder.percentText.setText(String.format("%.1f", task.getProgress()) + "%");
                } else if (task.getProgress() > 0) {
                    String downloaded = AppUtils.formatSize(task.getProgress());
                    holder.statusText.setText(downloaded);
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("--");
                } else {
                    holder.statusText.setText("-- / --");
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("0.0%");
                }
            }

            // Status 2 shows the state icon and hides the action icon, and every other status does
            // the reverse. The switch then replaces the status text set above for statuses 0, 1,
            // 2, 6 and 9. Status 6 also clears the bar and the percent.
            int status = task.getStatus();
            holder.stateIcon.setColorFilter(ContextCompat.getColor(MovieBoxApplication.getInstance(), ThemeColors.getAccentColorRes()));
            if (status == 2) {
                holder.actionIcon.setVisibility(View.INVISIBLE);
                holder.stateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setVisibility(View.INVISIBLE);
            }
            switch (status) {
                case 0:
                    holder.statusText.setText(MovieBoxApplication.getInstance().getString(R.string.status_preparing));
                    break;
                case 1:
                    holder.statusText.setText(MovieBoxApplication.getInstance().getString(R.string.status_waiting));
                    break;
                case 2:
                    holder.statusText.setText(MovieBoxApplication.getInstance().getString(R.string.status_downloading));
                    break;
                case 6:
                    holder.statusText.setText(MovieBoxApplication.getInstance().getString(R.string.pause_load1));
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("");
                    break;
                case 9:
                    holder.statusText.setText(MovieBoxApplication.getInstance().getString(R.string.error_common));
                    break;
            }

            if (showThumbs) {
                holder.typeIcon.setVisibility(View.VISIBLE);
                String mime = task.getSavePath();
                if (TextUtils.isEmpty(mime)) {
                    activity.callback.display("drawable://" + R.drawable.img_default_format, holder.typeIcon, false);
                } else {
                    if (mime.contains("pdf")) {
                        activity.callback.display("drawable://" + R.drawable.img_pdf_format, holder.typeIcon, false);
                    } else if (mime.contains("audio")) {
                        activity.callback.display("drawable://" + R.drawable.img_music_format, holder.typeIcon, false);
                    } else if (mime.contains("msword")) {
                        activity.callback.display("drawable://" + R.drawable.img_doc_format, holder.typeIcon, false);
                    } else if (mime.contains("wordprocessingml.document")) {
                        activity.callback.display("drawable://" + R.drawable.img_doc_format, holder.typeIcon, false);
                    } else if (mime.contains("application/rtf")) {
                        activity.callback.display("drawable://" + R.drawable.img_doc_format, holder.typeIcon, false);
                    } else if (mime.contains("excel")) {
                        activity.callback.display("drawable://" + R.drawable.img_excel_format, holder.typeIcon, false);
                    } else if (mime.contains("spreadsheetml.sheet")) {
                        activity.callback.display("drawable://" + R.drawable.img_excel_format, holder.typeIcon, false);
                    } else if (mime.contains("ms-powerpoint")) {
                        activity.callback.display("drawable://" + R.drawable.img_ppt_format, holder.typeIcon, false);
                    } else if (mime.contains("presentationml.presentation")) {
                        activity.callback.display("drawable://" + R.drawable.img_ppt_format, holder.typeIcon, false);
                    } else if (mime.contains("text")) {
                        activity.callback.display("drawable://" + R.drawable.img_txt_format, holder.typeIcon, false);
                    } else if (mime.contains("image")) {
                        activity.callback.display("drawable://" + R.drawable.img_nophoto, holder.typeIcon, false);
                    } else {
                        activity.callback.display("drawable://" + R.drawable.img_default_format, holder.typeIcon, false);
                    }
                }
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }

            suspendUpdates = false;
            return convertView;
        }
    }

    /**
     * Sends a change request for the task. Status 2 requests DownloadStatus 3. Any other status
     * requests DownloadStatus 2 straight away if the service reports the task as resumable. If
     * not, a warning dialog asks first. Every path that sends a request also replays the task's
     * progress in bytes, so its row is redrawn at once.
     */
    private void startDownloadTask(int position) {
        if (downloadService == null || downloadService.isEmpty() || position < 0 || position >= downloadService.getCount())
            return;

        Intent intent = new Intent();
        DownloadingGroupEntity task = downloadService.getGroup(position);
        int state = task.getStatus();
        intent.setAction("com.lornelio.moviebox.download.request.change");
        intent.putExtra("DownloadTaskHid", task.getGroupId());

        if (state == 2) {
            intent.putExtra("DownloadStatus", 3);
            sendLocalBroadcast(intent);
            long downloaded = (long) (task.getProgress() * task.getTotalSize() / 100);
            updateTaskProgress(task.getGroupId(), downloaded, task.getTotalSize());
        } else {
            if (downloadService.isResumable(position)) {
                intent.putExtra("DownloadStatus", 2);
                sendLocalBroadcast(intent);
                long downloaded = (long) (task.getProgress() * task.getTotalSize() / 100);
                updateTaskProgress(task.getGroupId(), downloaded, task.getTotalSize());
            }else{
                // The request intent and the task are captured by the dialog listener, so the same
                // request is sent only if the user confirms.
                getBaseActivity().showOptionDialog(MovieBoxApplication.getInstance().getString(R.string.dialog_title_warring), MovieBoxApplication.getInstance().getString(R.string.dailog_server_info), MovieBoxApplication.getInstance().getString(R.string.action_continue), MovieBoxApplication.getInstance().getString(R.string.action_cancel), new MessageDialog.ChoiceListener() {
                    @Override
                    public void onPositive(int which) {
                        intent.putExtra("DownloadStatus", 2);
                        sendLocalBroadcast(intent);
                        long downloaded = (long) (task.getProgress() * task.getTotalSize() / 100);
                        updateTaskProgress(task.getGroupId(), downloaded, task.getTotalSize());

                        getBaseActivity().dismissOptionDialog();
                    }

                    @Override
                    public void onNegative(int which) {
                        getBaseActivity().dismissOptionDialog();

                    }
                }, -2);
            }
        }
    }

    /**
     * Like refreshDownloadList: the history adapter is created once, and later calls only notify
     * it. A notify is needed after a tab switch because the count depends on historyMode.
     */
    private void refreshHistoryList() {
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter();
            historyList.setAdapter(historyAdapter);
        } else {
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void onHistoryItemClick(AdapterView<?> parent, View view, int position, long id) {
        copyHistoryUrl(position);
    }

    /**
     * Copies the clicked history entry's URL to the clipboard and shows a toast. Entries with an
     * empty URL are ignored.
     */
    private void copyHistoryUrl(int position) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;

        HistoryEntity item = (HistoryEntity) historyAdapter.getItem(position);
        if (item.getUrl().isEmpty() ) return;

        clipboard.setPrimaryClip(ClipData.newPlainText("url", item.getUrl()));
        AppUtils.showToast(context, context.getString(R.string.tr_clipboard), Toast.LENGTH_SHORT);
    }

    /**
     * Turns a second count into one relative-time string, using whole-unit integer division. A
     * month is 30 days and a year is 365 days, e.g. 7200 gives 2 hours, and 90 gives 1 minute.
     */
    private String formatDuration(int seconds) {
        if (seconds < 60) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string._ago_seconds), seconds);
        } else if (seconds < 3600) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string._ago_minutes), seconds / 60);
        } else if (seconds < 86400) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string._ago_hours), seconds / 3600);
        } else if (seconds < 2592000) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string._ago_days), seconds / 86400);
        } else if (seconds < 31536000) {
            return String.format(MovieBoxApplication.getInstance().getString(R.string._ago_months), seconds / 2592000);
        } else {
            return String.format(MovieBoxApplication.getInstance().getString(R.string._ago_years), seconds / 31536000);
        }
    }

    /**
     * Required by ImageLoadListener; loaded images need no extra handling here.
     */
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean isFromMemoryCache) {

    }

    /**
     * Caches a task row's child views so rebinding skips findViewById lookups.
     */
    private static class DownloadViewHolder {
        ImageView selectIcon;
        ImageView typeIcon;
        StackOverflowExceptionTextView nameText;
        ProgressBar progressBar;
        StackOverflowExceptionTextView statusText;
        StackOverflowExceptionTextView percentText;
        RecycleExceptionImageView stateIcon;
        RecycleExceptionImageView actionIcon;
        View row;
    }

    /**
     * The same menu action enters and leaves edit mode. Entering changes the title. Leaving
     * deletes every selected task, then updates the badge, toolbar and empty state before the list
     * is redrawn.
     */
    private void toggleEditMode() {
        if (downloadService == null || downloadService.isEmpty()) return;

        editMode = !editMode;

        if (editMode) {
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.download_edit_title));
        } else {
            downloadService.deleteSelected();
            updateBadge();
            updateToolbar();
            updateEmptyState();
        }
        refreshDownloadList();
    }

    /**
     * Used by the back key: it leaves edit mode and clears all selections without deleting
     * anything. editMode is cleared even when no tasks remain.
     */
    private void exitEditMode() {
        editMode = false;
        if (downloadService == null || downloadService.isEmpty()) return;

        downloadService.setAllSelected(false);
        updateBadge();
        updateToolbar();
        refreshDownloadList();
    }

    /**
     * Syncs the title menu item with the current mode, only while the download tab is current. In
     * history mode it shows the delete icon; otherwise it shows the download title and the
     * task-dependent menu state.
     */
    private void updateToolbar() {
        if (((MainActivity)activity).getCurrentTab() != MainActivity.TAB_ONE) return;

        if (hasHistory()) {
            getBaseActivity().titleMenuItem.setIcon(R.drawable.ic_del);
            getBaseActivity().titleMenuItem.setVisible(true);
        } else {
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.download));

            getBaseActivity().updateTitleState(downloadAdapter != null && downloadAdapter.getCount() > 0);

            getBaseActivity().refreshProgressIcon();
        }
    }

    /**
     * True only when there are no tasks, the download_history_enable config value is 1, and at
     * least one history list has entries. This choice switches the title menu action between
     * fetching history and edit mode.
     */
    private boolean hasHistory() {
        return (downloadService == null || downloadService.isEmpty()) && MovieBoxApplication.getInstance().getConfigInt("download_history_enable", 0) == 1 &&
                (!savedHistory.isEmpty() || !recentHistory.isEmpty());

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentDownloadBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
   }

    @Override
    public void onResume() {
        super.onResume();

        if(MovieBoxApplication.getInstance().getMainActivity()!=null)
            MovieBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_ONE);

        setupNavigation();

        refreshDownloadList();
        updateEmptyState();
        checkThumbSetting();
        updateBadge();
        onMrecAdLoaded();
        checkDataWarning();


        if ((System.currentTimeMillis() - lastHistoryFetch) > 600000) {
            fetchHistory(false);
        }
    }

    /**
     * 0 selects recentHistory and 1 selects savedHistory, matching the selected tab's position.
     */
    private int historyMode = 0;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    /**
     * Filled by fetchHistory. It is the second tab's list.
     */
    private final ArrayList<HistoryEntity> savedHistory = new ArrayList<>();
    /**
     * Filled by fetchRecentHistory. It is the first tab's list and the default.
     */
    private final ArrayList<HistoryEntity> recentHistory = new ArrayList<>();


    /**
     * Shows whichever history list historyMode selects. getCount and getItem switch lists
     * together, so rows stay consistent after a tab change and notifyDataSetChanged.
     */
    private class HistoryAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public HistoryAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return historyMode == 1 ? savedHistory.size() : recentHistory.size();
        }

        @Override
        public Object getItem(int position) {
            return historyMode == 1 ? savedHistory.get(position) : recentHistory.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            if (convertView == null) {
                holder = new HistoryViewHolder();
                convertView = inflater.inflate(R.layout.row_history_item, parent, false);
                holder.iconView = convertView.findViewById(R.id.history_provider_icon);
                holder.titleText = convertView.findViewById(R.id.file_label);
                holder.urlText = convertView.findViewById(R.id.history_url);
                holder.timeText = convertView.findViewById(R.id.history_time);
                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }

            // A title that is missing or empty hides the title line and leaves only the URL.
            HistoryEntity item = (historyMode == 1) ? savedHistory.get(position) : recentHistory.get(position);

            String title = item.getTitle();
            if (TextUtils.isEmpty(title)) {
                holder.titleText.setVisibility(View.GONE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(title);
            }
            String url = item.getUrl();
            holder.urlText.setText(url);

            int time = item.getTime();
            // Only positive times are formatted. A recycled row whose entry has time 0 keeps its
            // previous text.
            if (time > 0) {
                holder.timeText.setText(formatDuration(time));
            }



            holder.iconView.setImageResource(R.drawable.ic_www_img);

            return convertView;
        }
    }

    private static class HistoryViewHolder {
        ImageView iconView;
        TextView titleText;
        TextView urlText;
        TextView timeText;
    }


    @Override
    public void onDestroy() {
        stopDownloadTasks();
        super.onDestroy();
        try {
            getBaseActivity().unregisterReceiver(transferReceiver);
        } catch (Exception e) {
            Log.e("onDestroy", "Error: ", e);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Syncs the title menu item whenever the options menu is built.
        super.onCreateOptionsMenu(menu, inflater);
        updateToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_title) {
            if (hasHistory()) {
                MovieBoxApplication.getInstance().logEvent("view_item_list");
                fetchHistory(true);
            } else {
                toggleEditMode();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initToolbar() {

        super.initToolbar();

    }

    /**
     * Only while the download tab is current: the toolbar shows the navigation icon, which opens
     * the add-by-URL screen.
     */
    public void setupNavigation() {
        if (((MainActivity)activity).getCurrentTab() != MainActivity.TAB_ONE) return;


        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.drawable.ic_download_menu);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
    }

    /**
     * Checks the badge for null, but calls getMainActivity without a check.
     */
    public void hideBadge(){
        if( MovieBoxApplication.getInstance().getMainActivity().tabBadge1 != null)
            MovieBoxApplication.getInstance().getMainActivity().tabBadge1.setVisible(false);
    }


    @Override
    public void onKeyBack(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
            exitEditMode();
        } else {
            super.onKeyBack(keyCode, event);
        }
    }

    @Override
    protected void onMrecAdLoaded() {

        if (MovieBoxApplication.getInstance().isAdOffPurchased())
            return;

        // Реклама
        if (MovieBoxApplication.getInstance().consentManager == null)
            return;
        View adView = MovieBoxApplication.getInstance().consentManager.getMrecView();
        if (adView == null)
            return;

        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);

        binding.adContainer.removeAllViews();

        ViewGroup.LayoutParams params = binding.adContainer.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                250,
                this.getResources().getDisplayMetrics()
        );
        binding.adContainer.setLayoutParams(params);
        binding.adContainer.setBackgroundResource(R.color.lightgrey16);
        binding.adContainer.addView(adView);
        binding.adContainer.setVisibility(View.VISIBLE);
    }
}
