/*
 * Shows the download tasks held in the shared FrameTabActivity.downloadTaskManager as a list, and
 * keeps that list current from broadcasts sent inside the app. The receiver built in the
 * constructor sends progress, completion, attach, pause-all, per-task update and badge actions to
 * methods that update the task entity and then schedule a delayed redraw of one row or of the
 * whole adapter. A tap either pauses a task (edit mode) or broadcasts a request for a new status.
 * The row changes only when progress or update broadcasts come back. Nearly every method first
 * checks that the manager exists and is not closed, and treats a missing or closed manager as an
 * empty list.
 */
package com.lornelio.moviebox;

import ui.DialogHelper;
import ui.DrawableWrapper;

import imageloader.ImageLoadListener2;

import util.AppUtils;
import util.BitmapUtils;
import util.ImageFetcher;
import util.NetworkUtils;
import util.PrefUtils;

import media.MediaTypeChecker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.customize.progressbar.SaundProgressBar;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.navigation.FrameTabActivity;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Implements ImageLoadListener2 so the activity can be passed as the listener to the ImageFetcher
 * built in init; the load callback does nothing here.
 */
public class DownloadActivity extends BaseActivity implements ImageLoadListener2 {

    private TaskAdapter adapter;
    private ListView listView;
    private RelativeLayout container;
    /**
     * When true, rows show the check icon, taps pause a task instead of requesting a status
     * change, and Back leaves the mode instead of leaving the screen.
     */
    private boolean editMode;
    // Set while the adapter builds a row, so that delayed refreshes are skipped
    private boolean suspended;
    /**
     * Cached copy of the ThumbDisplayOnDownloading preference. It starts true, matching that
     * preference's default, so updateThumbSetting reports a change only when the stored value
     * differs.
     */
    private boolean thumbDisplay;

    private final BroadcastReceiver downloadReceiver;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * every delayed row refresh runs there.
     */
    private final Handler handler;
    /**
     * Created lazily by updateBadge the first time the task count is positive, then reused and
     * only shown or hidden.
     */
    private BadgeView badge;

    public DownloadActivity() {
        adapter = null;
        listView = null;
        container = null;
        editMode = false;
        thumbDisplay = true;
        suspended = false;
        handler = new Handler();
        badge = null;
        // Each action is handled by a separate helper. Bundle.getLong returns 0 for a missing key,
        // so a progress broadcast without TaskSize takes the zero-size path in updateTaskProgress.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    Bundle extras = intent.getExtras();
                    switch (intent.getAction()) {
                        case "com.lornelio.moviebox.download.progress.update": {
                            // Without extras there is nothing to apply, so onReceive ends here
                            // instead of breaking out of the switch.
                            if (extras == null) {
                                return;
                            }
                            final long lTaskPercent = extras.getLong("TaskPercent");
                            final long lTaskSize = extras.getLong("TaskSize");
                            updateTaskProgress(extras.getString("TaskHid"), lTaskPercent, lTaskSize);
                        }
                        break;
                        case "com.lornelio.moviebox.download.attach":
                            refreshAdapter();
                            break;
                        case "com.lornelio.moviebox.downloadtask.complete": {
                            if (extras == null) {
                                return;
                            }

                            final ContentItemData itemData = extras.getParcelable("ContentData");
                            if (itemData != null) {
                                onContentCompleted(itemData);
                            }
                        }
                        break;
                        case "com.lornelio.moviebox.downloadtask.all.pause":
                            pauseAllTasks();
                            break;
                        case "com.lornelio.moviebox.download.task.update":
                            if (extras != null) {
                                // A missing hid defaults to an empty string. When the manager is
                                // missing or closed, findTaskIndex gives -1, and
                                // scheduleItemRefresh then redraws the whole list instead of one
                                // row.
                                String hid = extras.getString("DownloadTaskHid", "");
                                int index = findTaskIndex(hid);
                                scheduleItemRefresh(index);
                            }
                            break;
                        case "com.lornelio.moviebox.media.download.setbadge":
                            updateBadge();
                            updateActionVisibility();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Maps a task hid to its list position, returning -1 when the manager is missing or closed.
     * Otherwise it returns whatever indexOf gives.
     */
    private int findTaskIndex(String hid) {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return -1;
        }
        return FrameTabActivity.downloadTaskManager.indexOf(hid);
    }

    /**
     * Applies a progress report to the task entity and schedules a redraw of its row. Streamable
     * types and reports with zero size store the raw count with setDownloaded. Otherwise the count
     * becomes a percentage, e.g. 2500 of 10000 gives 25.0. A result outside 0 to 100, such as
     * 12000 of 10000 giving 120, is dropped. The total size is stored in every case, and hids that
     * are not found do nothing.
     */
    private void updateTaskProgress(String taskHid, long progress, long lTaskSize) {
        int index = findTaskIndex(taskHid);
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }
        if (index >= 0 && index < FrameTabActivity.downloadTaskManager.getCount()) {
            DownloadingGroupEntity entity = FrameTabActivity.downloadTaskManager.getEntity(index);
            if (MediaTypeChecker.isStreamable(entity.getMimeType())) {
                entity.setDownloaded(progress);
            } else if (lTaskSize == 0) {
                entity.setDownloaded(progress);
            } else {
                // Multiplying by 1.0f first forces float division; with long division 2500 / 10000
                // would give 0.
                float pct = (progress * 1.0f / lTaskSize) * 100;
                if (pct > 100 || pct < 0.0f) {
                    // out of range, keep the previous progress
                } else {
                    entity.setProgress(pct);
                }
            }

            entity.setTotalSize(lTaskSize);
            scheduleItemRefresh(index);
        }
    }


    /**
     * Called once from onCreate after setContentView. listView must be looked up before
     * refreshAdapter, because the first refreshAdapter call sets the adapter on it. overlayHelper,
     * bannerHolder, context and app are inherited fields.
     */
    private void init() {
        registerDownloadReceiver();
        overlayHelper = new ImageFetcher(context, R.drawable.icon_img, this);

        listView = (ListView) findViewById(R.id.listvw_download);
        listView.setOnItemClickListener((parent, view, position, id) -> DownloadActivity.this.onItemClick(parent, view, position, id));

        container = (RelativeLayout) findViewById(R.id.linear_container);

        bannerHolder.leftButton.setVisibility(View.VISIBLE);
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_back, this.getTheme());
        bannerHolder.leftButton.setImageDrawable(new DrawableWrapper(d, null, null));
        bannerHolder.leftButton.setOnClickListener(view -> DownloadActivity.this.onLeftButtonClick(view));

        bannerHolder.rightButton.setVisibility(View.GONE);
        bannerHolder.editButton.setVisibility(View.VISIBLE);

        bannerHolder.titleView.setText(getString(R.string.downloading_title));

        bannerHolder.editButton.setOnClickListener(view -> DownloadActivity.this.onEditButtonClick(view));

        refreshAdapter();
        updateBadge();
    }

    /**
     * Defers the redraw by 10 ms on the handler, so it runs after the current broadcast or click
     * has returned. Each call posts its own runnable; repeated calls for one row are not merged.
     */
    private void scheduleItemRefresh(final int index) {
        handler.postDelayed(() -> {
            refreshItemSafely(index);
        }, 10);
    }

    /**
     * Skipped while getView is building a row. An index of -1 or a missing or closed manager falls
     * back to notifyDataSetChanged on the whole list. Any exception is dropped, so a failed redraw
     * leaves the list as it was.
     */
    private void refreshItemSafely(int index) {
        try {
            if (suspended) {
                return;
            }

            ClaDownloadTaskManager manager = FrameTabActivity.downloadTaskManager;
            if (manager != null && !manager.isClosed() && index != -1) {
                refreshItemView(index);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {}
    }

    /**
     * Rebinds one row in place by calling the adapter's getView with the row's current child view,
     * without notifying the list. The child index is relative to the first visible row: with row 3
     * first on screen, task 5 is child 2. For a row off screen getChildAt returns null, so getView
     * builds a new row that is not attached to the list.
     */
    private void refreshItemView(int index) {
        try {
            if (suspended) {
                return;
            }
            int firstPos = listView.getFirstVisiblePosition();
            View itemView = listView.getChildAt(index - firstPos);
            listView.getAdapter().getView(index, itemView, listView);
        } catch (Exception e) {}
    }

    private void onItemClick(AdapterView adapter, View view, int position, long id) {
        onItemSelected(position);
    }

    private void onLeftButtonClick(final View view) {
        // Requests the navigation screen with request code 28689; the meaning of the code is not
        // defined here.
        startNavActivityForResult(28689, null, true);
    }

    private void onEditButtonClick(final View view) {
        toggleEditMode();
    }

    /**
     * The edit button is visible only while the manager is open. The banner ad is refreshed after
     * every visibility update.
     */
    private void updateActionVisibility() {
        if (FrameTabActivity.downloadTaskManager != null && FrameTabActivity.downloadTaskManager.isClosed() == false) {
            bannerHolder.editButton.setVisibility(View.VISIBLE);
        } else {
            bannerHolder.editButton.setVisibility(View.GONE);
        }
        updateBannerAd();
    }
    /**
     * Used by the Back key. The button label is reset even when the manager is closed, but tasks
     * are un-suspended and the list redrawn only when it is open.
     */
    private void exitEditMode() {
        editMode = false;
        bannerHolder.editButton.setText(R.string.downloading_edit);
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        FrameTabActivity.downloadTaskManager.setAllSuspended(false);
        updateBadge();
        updateActionVisibility();
        refreshAdapter();
    }

    /**
     * Does nothing without an open manager. Leaving edit mode here calls resumeAll, while leaving
     * it through Back calls setAllSuspended(false), so the two exits act on tasks differently. The
     * adapter is redrawn in both directions so rows add or remove the check icon.
     */
    private void toggleEditMode() {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        editMode = !editMode;
        if (editMode) {
            bannerHolder.editButton.setText(R.string.downloading_edit_done);
        } else {
            bannerHolder.editButton.setText(R.string.downloading_edit);
            FrameTabActivity.downloadTaskManager.resumeAll();
            updateBadge();
            updateActionVisibility();
        }
        refreshAdapter();
    }


    /**
     * In edit mode the tapped task is paused and its row rebound at once, not through the delayed
     * refresh, so the check icon changes with the tap.
     */
    private void onItemSelected(int index) {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        if (editMode) {
            FrameTabActivity.downloadTaskManager.pause(index);
            refreshItemView(index);
        } else {
            onItemTapped(index);
        }
    }

    /**
     * Broadcasts a status change request for the tapped task. A task in status 2 is asked to go to
     * status 3. Any other task is asked to go to status 2, first through a confirmation dialog
     * when canStart refuses it. The stored progress is then fed back through updateTaskProgress.
     */
    private void onItemTapped(final int index) {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        if (index < 0 || index >= FrameTabActivity.downloadTaskManager.getCount()) {
            return;
        }

        final Intent intent = new Intent();
        final DownloadingGroupEntity entity = FrameTabActivity.downloadTaskManager.getEntity(index);
        final int status = entity.getStatus();

        // The intent and entity are built before the dialog, so a later confirm still targets this
        // task's hid even if the list has changed meanwhile.
        intent.setAction("com.lornelio.moviebox.download.request.change");
        intent.putExtra("DownloadTaskHid", entity.getHid());
        if (status == 2) {
            intent.putExtra("DownloadStatus", 3);
            sendBroadcast(intent);

            // Turns the stored percentage back into a count so updateTaskProgress can recompute
            // it: 40% of 5000 gives 2000, which gives 40% again. The row is then redrawn.
            updateTaskProgress(entity.getHid(), (long) (entity.getProgress() * entity.getSize() / 100f), entity.getSize());
        } else if (!FrameTabActivity.downloadTaskManager.canStart(index)) {
            // The last argument, DialogInterface.BUTTON_NEGATIVE, is passed on to showChoiceDialog
            // as given. Both buttons close the dialog, and only confirm sends the request.
            showChoiceDialog(getString(R.string.download_failed), getString(R.string.start_task_warning),
                    getString(R.string.start_download), getString(R.string.later), new DialogHelper.DialogListener() {
                        @Override
                        public void onConfirm(int id) {
                            intent.putExtra("DownloadStatus", 2);
                            sendBroadcast(intent);

                            updateTaskProgress(entity.getHid(), (long) (entity.getProgress() * entity.getSize() / 100f), entity.getSize());
                            dismissChoiceDialog();
                        }

                        @Override
                        public void onCancel(int id) {
                            dismissChoiceDialog();
                        }
                    }, DialogInterface.BUTTON_NEGATIVE);
        } else {
            intent.putExtra("DownloadStatus", 2);
            sendBroadcast(intent);

            updateTaskProgress(entity.getHid(), (long) (entity.getProgress() * entity.getSize() / 100f), entity.getSize());
        }
    }

    /**
     * Redraws every row only when the thumbnail preference has changed since the last check.
     */
    private void refreshOnThumbChange() {
        boolean bChanged = updateThumbSetting();
        if (bChanged) {
            refreshAllItems();
        }
    }

    /**
     * Handles the pause-all broadcast. Tasks in status 2 are skipped, and every other task gets a
     * request for status 7 followed by a progress refresh.
     */
    private void pauseAllTasks() {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        // getCount is read on every pass, so the loop follows the manager's current size.
        for (int i = 0; i < FrameTabActivity.downloadTaskManager.getCount(); i++) {
            final Intent intent = new Intent();
            DownloadingGroupEntity entity = FrameTabActivity.downloadTaskManager.getEntity(i);
            int status = entity.getStatus();
            intent.setAction("com.lornelio.moviebox.download.request.change");
            intent.putExtra("DownloadTaskHid", entity.getHid());
            if (status == 2) {
                continue;
            }
            intent.putExtra("DownloadStatus", 7);
            sendBroadcast(intent);

            updateTaskProgress(entity.getHid(), (long) (entity.getProgress() * entity.getSize() / 100f), entity.getSize());
        }
    }

    /**
     * The layout must be set before init, which looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);

        init();
    }

    /**
     * Stops every task in the shared manager before the activity goes. Unregistering the receiver
     * can throw, e.g. when it was never registered, and that exception is ignored.
     */
    @Override
    protected void onDestroy() {
        stopTasks();

        super.onDestroy();
        try {
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode Back is consumed to leave the mode, and the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
            exitEditMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every return to the screen re-checks the mobile data warning, the thumbnail preference, the
     * badge, the edit button and the header view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkNetworkWarning();
        refreshOnThumbChange();
        updateBadge();
        updateActionVisibility();
        attachHeaderView();
    }

    /**
     * Shows the number of tasks on a badge anchored at the top left of the navigation holder's
     * badgeAnchor. A count of zero, or a missing or closed manager, hides it.
     */
    public void updateBadge() {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            hideBadge();
            return;
        }

        int count = FrameTabActivity.downloadTaskManager.getCount();
        if (count > 0) {
            if (badge == null) {
                badge = new BadgeView(this, app.getNavHolder().badgeAnchor, BadgeView.POSITION_TOP_LEFT);
                badge.setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.media_nav_button_color));
                badge.setTextColor(ContextCompat.getColor(context, R.color.media_nav_view));
                badge.setBadgeMargin(0, 0);
            }

            badge.setText(String.valueOf(count));
            badge.show();
        } else {
            hideBadge();
        }
    }

    public void hideBadge() {
        if (badge != null) {
            badge.hide();
        }
    }

    /**
     * Moves the app's shared header view into this screen's container unless the header is hidden.
     * The navigation banner view is hidden first.
     */
    public void attachHeaderView() {
        if (app.isHeaderHidden()) {
            return;
        }

        if (app.getNavHolder().bannerView != null) {
            app.getNavHolder().bannerView.setVisibility(View.GONE);
        }

        if (container == null || app.headerView == null) {
            return;
        }

        View historyView = app.headerView.getView();
        if (historyView != null) {
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so the header is detached from wherever it was shown before.
            if (historyView.getParent() != null) {
                ((ViewGroup) historyView.getParent()).removeView(historyView);
            }

            container.addView(historyView);
        }
    }

    /**
     * Shows at most one toast, and only when Wi-Fi is off, the 3GDownload preference is false (it
     * defaults to true), mobile data is connected, the manager holds at least one task, and some
     * task is not in status 2.
     */
    private void checkNetworkWarning() {
        if (NetworkUtils.isWifiConnected(context)) {
            return;
        }

        boolean s3GDown =  PrefUtils.getBoolean(context, "MovieBox", "3GDownload", true);
        if (s3GDown) {
            return;
        }

        if (!NetworkUtils.isMobileConnected(context)) {
            return;
        }
        ClaDownloadTaskManager manager = FrameTabActivity.downloadTaskManager;
        if (manager == null || manager.getCount() < 1) {
            return;
        }

        for (int i = 0; i < FrameTabActivity.downloadTaskManager.getCount(); i++) {
            DownloadingGroupEntity item = FrameTabActivity.downloadTaskManager.getEntity(i);
            if (item.getStatus() != 2) {
                AppUtils.showToast(context, context.getResources().getString(R.string.download_3g_warning), Toast.LENGTH_SHORT);
                return;
            }
        }
    }

    /**
     * Reloads the preference and returns true only when it differs from the cached value, storing
     * the new value. The preference defaults to true.
     */
    private boolean updateThumbSetting() {
        boolean bDisplay = PrefUtils.getBoolean(context, "MovieBox", "ThumbDisplayOnDownloading", true);
        if (thumbDisplay == bDisplay) {
            return false;
        }

        thumbDisplay = bDisplay;
        return true;
    }

    private void stopTasks() {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        FrameTabActivity.downloadTaskManager.stopAll();
    }

    /**
     * The first call creates the adapter and attaches it to listView; later calls only notify it,
     * so listView must exist before the first call.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new TaskAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers the six actions handled in onReceive. RECEIVER_NOT_EXPORTED means broadcasts from
     * other apps are not delivered, so these actions only come from this app.
     */
    private void registerDownloadReceiver() {
        IntentFilter downloadIntentFilter = new IntentFilter();
        downloadIntentFilter.addAction("com.lornelio.moviebox.media.download.setbadge");
        downloadIntentFilter.addAction("com.lornelio.moviebox.download.attach");
        downloadIntentFilter.addAction("com.lornelio.moviebox.downloadtask.complete");
        downloadIntentFilter.addAction("com.lornelio.moviebox.download.progress.update");
        downloadIntentFilter.addAction("com.lornelio.moviebox.downloadtask.all.pause");
        downloadIntentFilter.addAction("com.lornelio.moviebox.download.task.update");

        ContextCompat.registerReceiver(this, downloadReceiver, downloadIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Posts one delayed refresh per task, so each row is rebound separately.
     */
    private void refreshAllItems() {
        if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
            return;
        }

        for (int i = 0; i < FrameTabActivity.downloadTaskManager.getCount(); i++) {
            scheduleItemRefresh(i);
        }
    }

    /**
     * Opens a finished download. The title is passed as the default image argument unless the type
     * contains "image", in which case the first image URL is used instead. Edit mode is reset only
     * when the manager is closed. The list, badge and buttons are refreshed after that.
     */
    private void onContentCompleted(ContentItemData contentItemData) {
        String defaultImageURL = contentItemData.getTitle();
        String type = contentItemData.getMimeType();
        if (!TextUtils.isEmpty(type) && type.contains("image")) {
            defaultImageURL = contentItemData.getImageUrls().get(0);
        }

        AppUtils.openContent(context, contentItemData.getContentId(), defaultImageURL, type, overlayHelper);

        if (FrameTabActivity.downloadTaskManager != null && FrameTabActivity.downloadTaskManager.isClosed()) {
            editMode = false;
            bannerHolder.editButton.setText(R.string.downloading_edit);
        }

        refreshAdapter();
        updateBadge();
        updateActionVisibility();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap, boolean fromSrc) {

    }

    /**
     * Caches a row's views. boundHid holds the hid of the task last drawn into the row, so getView
     * can tell when a reused row now shows another task.
     */
    private static class ViewHolder {
        ImageView statusIcon;
        ImageView typeIcon;
        StackOverflowExceptionTextView titleView;
        SaundProgressBar progressBar;
        StackOverflowExceptionTextView sizeView;
        StackOverflowExceptionTextView percentView;
        RecycleExceptionImageView pauseIcon;
        RecycleExceptionImageView startIcon;
        View rowContainer;
        String boundHid;

        ViewHolder() {
        }
    }

    /**
     * Reads straight from the shared manager on every call and keeps no copy. A missing or closed
     * manager makes the list empty.
     */
    private class TaskAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        TaskAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
                return 0;
            }
            return FrameTabActivity.downloadTaskManager.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
                return null;
            }
            return FrameTabActivity.downloadTaskManager.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change when tasks are added or removed.
            return position;
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            suspended = true;
            if (FrameTabActivity.downloadTaskManager == null || FrameTabActivity.downloadTaskManager.isClosed()) {
                return null;
            }

            final DownloadingGroupEntity item = FrameTabActivity.downloadTaskManager.getEntity(position);
            if (item == null) {
                return null;
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.download_listrow, parent, false);
                holder = new ViewHolder();
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.imgvw_cb);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.imgvw_typeicon);
                holder.titleView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.textvw_title);
                holder.progressBar = (SaundProgressBar) convertView.findViewById(R.id.progressbar);
                holder.sizeView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.textvw_size);
                holder.percentView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.textvw_percent);
                holder.pauseIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.imgvw_pause);
                holder.startIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.imgvw_start);
                holder.rowContainer = convertView.findViewById(R.id.listrow_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (holder == null) {
                suspended = false;
                return convertView;
            }

            // A new holder has a null boundHid, so its first bind counts as rebound. A row that
            // showed task A and now shows B is rebound too, which resets the bar so B's progress
            // does not start from A's value.
            final boolean rebound = !TextUtils.equals(holder.boundHid, item.getHid());
            holder.boundHid = item.getHid();

            if (editMode) {
                // The 20 pixel left padding makes room for the check icon, which is shown only in
                // edit mode.
                holder.rowContainer.setPadding(20, 0, 0, 0);
                holder.statusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.rowContainer.setPadding(0, 0, 0, 0);
                holder.statusIcon.setVisibility(View.GONE);
            }

            // Paused tasks get checkmark_off and all others checkmark_on; the icon is set even
            // when hidden, so it is right when edit mode is entered.
            if (FrameTabActivity.downloadTaskManager.isPaused(position)) {
                holder.statusIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.checkmark_off));
            } else {
                holder.statusIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.checkmark_on));
            }
            holder.titleView.setText(item.getTitle());
            float fTotalSize = item.getSize();
            // For streamable items the manager formats the size and percentage. The bar is only
            // raised while the row shows the same task, so a lower or zero value leaves the previous
            // bar and text on the row.
            if (MediaTypeChecker.isStreamable(item.getMimeType())) {
                if (fTotalSize > 0.0f) {
                    String size = FrameTabActivity.downloadTaskManager.getSizeText(fTotalSize, position);
                    if (!TextUtils.isEmpty(size)) {
                        holder.sizeView.setText(size);
                    }

                    float prog = FrameTabActivity.downloadTaskManager.getProgressPercent(fTotalSize, position);
                    if (rebound) {
                        holder.progressBar.setProgress(0);
                        holder.percentView.setText("0.0%");
                    }
                    // The bar takes the integer part and the text one decimal, e.g. 35.27 shows
                    // bar 35 and "35.3%" in the default locale, which is why DefaultLocale is
                    // suppressed.
                    if (prog > 0 && prog > holder.progressBar.getProgress()) {
                        holder.progressBar.setProgress((int) prog);
                        holder.percentView.setText(String.format("%.1f", prog) + "%");
                    }
                } else {
                    holder.sizeView.setText("-- / --");
                    holder.progressBar.setProgress(0);
                    holder.percentView.setText("0.0%");
                }
            } else {
                if (fTotalSize > 0.0f) {
                    // For other types progress is a percentage, so the downloaded amount is
                    // derived from it: 25% of 8000000 formats as the size of 2000000 next to the
                    // total.
                    String downloadedSize = AppUtils.formatSize(item.getProgress() / 100f * fTotalSize);
                    String totalSize = AppUtils.formatSize(fTotalSize);
                    String size = String.format("%s / %s", downloadedSize, totalSize);
                    holder.sizeView.setText(size);

                    holder.progressBar.setProgress((int) item.getProgress());
                    holder.percentView.setText(String.format("%.1f", item.getProgress()) + "%");
                } else {
                    // With no known total, updateTaskProgress stored the raw count through
                    // setDownloaded, so this branch shows that count as a size with no bar or
                    // percent.
                    if (item.getProgress() > 0.0f) {
                        String size = AppUtils.formatSize(item.getProgress());
                        holder.sizeView.setText(size);

                        holder.progressBar.setProgress(0);
                        holder.percentView.setText("--");
                    } else {
                        holder.sizeView.setText("-- / --");
                        holder.progressBar.setProgress( 0);
                        holder.percentView.setText("0.0%");
                    }
                }

            }

            // Only status 2 shows the pause icon; every other status shows the start icon.
            int status = item.getStatus();
            if (status == 2) {
                holder.startIcon.setVisibility(View.INVISIBLE);
                holder.pauseIcon.setVisibility(View.VISIBLE);
            } else {
                holder.startIcon.setVisibility(View.VISIBLE);
                holder.pauseIcon.setVisibility(View.INVISIBLE);
            }

            // Known statuses replace the size text set above. Status 6 also clears the bar and
            // percent. Any other status keeps the size text.
            switch (status) {
                case 0:
                    holder.sizeView.setText(getString(R.string.status_in_queue));
                    break;
                case 1:
                    holder.sizeView.setText(getString(R.string.status_pending_cancellation));
                    break;
                case 2:
                    holder.sizeView.setText(getString(R.string.status_fetching_content));
                    break;
                case 6:
                    holder.sizeView.setText(getString(R.string.status_download_failed));
                    holder.progressBar.setProgress(0);
                    holder.percentView.setText("");
                    break;
                case 9:
                    holder.sizeView.setText(getString(R.string.status_waiting_for_network));
                    break;

                default:
                    break;
            }

            if (thumbDisplay) {
                holder.typeIcon.setVisibility(View.VISIBLE);
                String mimeType = item.getMimeType();
                String path;
                if (TextUtils.isEmpty(mimeType)) {
                    path = "drawable://" + R.drawable.icon_unknow;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("pdf")) {
                    path = "drawable://" + R.drawable.icon_pdf;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("audio")) {
                    path = "drawable://" + R.drawable.icon_audio;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("msword")) {
                    path = "drawable://" + R.drawable.icon_doc;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("wordprocessingml.document")) {
                    path = "drawable://" + R.drawable.icon_doc;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("application/rtf")) {
                    path = "drawable://" + R.drawable.icon_doc;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("excel")) {
                    path = "drawable://" + R.drawable.icon_excel;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("spreadsheetml.sheet")) {
                    path = "drawable://" + R.drawable.icon_excel;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("ms-powerpoint")) {
                    path = "drawable://" + R.drawable.icon_ppt;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("presentationml.presentation")) {
                    path = "drawable://" + R.drawable.icon_ppt;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("text")) {
                    path = "drawable://" + R.drawable.icon_txt;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else if (mimeType.contains("image")) {
                    path = "drawable://" + R.drawable.icon_img;
                    overlayHelper.display(path, holder.typeIcon, false);
                } else {
                    path = "drawable://" + R.drawable.icon_unknow;
                    overlayHelper.display(path, holder.typeIcon, false);
                }
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }

            // Cleared only after a full bind; the earlier null returns leave it as set above.
            suspended = false;
            return convertView;
        }
    }
}
