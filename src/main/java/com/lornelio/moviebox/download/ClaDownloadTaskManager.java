package com.lornelio.moviebox.download;

import app.api.ServerApi;
import app.browser2.MediaUtils;
import app.callback.ApiCallback;
import app.callback.DownloadListener;
import app.database.PlaylistStore;
import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.MediaFiles;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The download service MainActivity binds: it holds the download groups the download tab lists,
 * runs each as a DownloadTask (an HLS group as an M3u8DownloadTask), as many at once as the
 * "ConcurrentDownload" setting allows, keeps the store up to date, and moves a finished download
 * into the downloads folder and the content list. Group status: 0 waiting, 2 paused, 3
 * downloading, 6 failed (8 and 9 are the tasks' own: fetching the URL again, joining).
 */
public class ClaDownloadTaskManager extends Service {

    public class DownloadBinder extends Binder {
        public ClaDownloadTaskManager getService() {
            return ClaDownloadTaskManager.this;
        }
    }

    private final IBinder binder = new DownloadBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DownloadTask> tasks = new ArrayList<>();
    private final Set<String> selectedIds = new HashSet<>();
    /** The download history calls need no answer. */
    private final ApiCallback ignoredReply = new ApiCallback() {
        @Override
        public void onSuccess(String contentUrl, String response) {
        }

        @Override
        public void onFailure(String contentUrl) {
        }

        @Override
        public void onError(String contentUrl, int statusCode) {
        }
    };

    /**
     * The download tab's requests: "DownloadStatus" 2 pauses the group "DownloadTaskHid", 3
     * starts it, 7 has its transfers retry later (downloads over mobile data turned off).
     */
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lornelio.moviebox.change.simul.downloads".equals(intent.getAction())) {
                startWaiting();
                return;
            }
            DownloadTask task;
            synchronized (tasks) {
                int position = indexOf(intent.getStringExtra("DownloadTaskHid"));
                if (position < 0) return;
                task = tasks.get(position);
            }
            switch (intent.getIntExtra("DownloadStatus", -1)) {
                case 2:
                    task.pauseDownload();
                    sendTaskUpdate(task.getGroup());
                    startWaiting();
                    break;
                case 3:
                    task.getGroup().setStatus(0);
                    sendTaskUpdate(task.getGroup());
                    startWaiting();
                    break;
                case 7:
                    task.stopThreads();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.download.request.change");
        filter.addAction("com.lornelio.moviebox.change.simul.downloads");
        // Only this app's broadcasts reach it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(requestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(requestReceiver, filter, AppUtils.receiverPermission(this), null);
        }
    }

    @Override
    public void onDestroy() {
        stopAll();
        unregisterReceiver(requestReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Adds a group the store already holds and starts it when a place is free. */
    public void enqueue(DownloadingGroupEntity group) {
        synchronized (tasks) {
            tasks.add(newTask(group));
        }
        handler.post(this::startWaiting);
    }

    /**
     * The groups the store holds at start; those that were downloading when the app stopped wait
     * to start again.
     */
    public void setDownloadingGroups(ArrayList<DownloadingGroupEntity> groups) {
        synchronized (tasks) {
            for (DownloadingGroupEntity group : groups) {
                if (isRunning(group)) group.setStatus(0);
                tasks.add(newTask(group));
            }
        }
        handler.post(this::startWaiting);
    }

    /**
     * Stops and forgets every task, before the groups are read from the store again; those that
     * were downloading are stored as waiting, so they start again.
     */
    public void resetTasks() {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                DownloadingGroupEntity group = task.getGroup();
                if (group.getStatus() == 3 || group.getStatus() == 8) {
                    task.pauseDownload();
                    group.setStatus(0);
                    PlaylistStore.getInstance(this).updateDownloadingGroupProgress(group);
                }
            }
            tasks.clear();
            selectedIds.clear();
        }
    }

    /** Pauses every group that is downloading. */
    public void stopAll() {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                int status = task.getGroup().getStatus();
                if (status == 3 || status == 8) task.pauseDownload();
            }
        }
    }

    /** True when no group is downloading or being joined. */
    public boolean isIdle() {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (isRunning(task.getGroup())) return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public int getCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    public DownloadingGroupEntity getGroup(int position) {
        synchronized (tasks) {
            return position >= 0 && position < tasks.size() ? tasks.get(position).getGroup() : null;
        }
    }

    public Object getItem(int position) {
        return getGroup(position);
    }

    /** The position of the group with this id, or -1. */
    public int indexOf(String groupId) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getGroup().getGroupId().equals(groupId)) return i;
            }
        }
        return -1;
    }

    public void toggleSelected(int position) {
        DownloadingGroupEntity group = getGroup(position);
        if (group != null && !selectedIds.remove(group.getGroupId())) selectedIds.add(group.getGroupId());
    }

    public boolean isSelected(int position) {
        DownloadingGroupEntity group = getGroup(position);
        return group != null && selectedIds.contains(group.getGroupId());
    }

    public void setAllSelected(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (int i = 0; i < getCount(); i++) selectedIds.add(getGroup(i).getGroupId());
        }
    }

    /** Cancels the selected groups and deletes them with their partial files. */
    public void deleteSelected() {
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                DownloadTask task = tasks.get(i);
                String groupId = task.getGroup().getGroupId();
                if (!selectedIds.contains(groupId)) continue;
                task.cancelDownload();
                PlaylistStore.getInstance(this).deleteDownloadingGroup(groupId);
                StorageHelper.getInstance(this).deleteFolder(new File(StorageHelper.getInstance(this).getTempPath(groupId)));
                tasks.remove(i);
            }
            selectedIds.clear();
        }
        startWaiting();
    }

    /** False when the server gave no length, so a pause starts the download over. */
    public boolean isResumable(int position) {
        synchronized (tasks) {
            return position < 0 || position >= tasks.size() || tasks.get(position).isStarted();
        }
    }

    /**
     * An HLS group's progress counts segments; this gives the bytes of those done and the size
     * the whole comes to at that rate, e.g. "12.0MB / 48.0MB".
     */
    public String getHlsProgressText(float totalSize, int position) {
        DownloadTask task;
        synchronized (tasks) {
            task = position >= 0 && position < tasks.size() ? tasks.get(position) : null;
        }
        if (!(task instanceof M3u8DownloadTask)) return "";
        long bytes = 0;
        for (List<FileDownloadTask> segments : ((M3u8DownloadTask) task).getTaskMap().values()) {
            synchronized (segments) {
                for (FileDownloadTask segment : segments) bytes += segment.getThreadItem().getLastActive();
            }
        }
        float done = task.getGroup().getProgress();
        if (done <= 0) return AppUtils.formatSize(bytes);
        return AppUtils.formatSize(bytes) + " / " + AppUtils.formatSize(bytes * totalSize / done);
    }

    /** Segments done out of totalSize, in percent. */
    public float getHlsPercent(float totalSize, int position) {
        DownloadingGroupEntity group = getGroup(position);
        return group == null || totalSize <= 0 ? 0 : group.getProgress() / totalSize * 100;
    }

    private DownloadTask newTask(DownloadingGroupEntity group) {
        DownloadTask task = MediaUtils.isHlsType(group.getSavePath())
                ? new M3u8DownloadTask(getApplicationContext(), group) : new DownloadTask(getApplicationContext(), group);
        task.setCallback(new DownloadListener() {
            @Override
            public void onStatusChanged(String groupId, int status, String fileName) {
                // Joins report from ffmpeg's thread: the list is changed on the main thread only
                handler.post(() -> onTaskStatus(task, status, fileName));
            }

            @Override
            public void onUpdate() {
                sendTaskUpdate(group);
            }
        });
        return task;
    }

    private static boolean isRunning(DownloadingGroupEntity group) {
        int status = group.getStatus();
        return status == 3 || status == 8 || status == 9;
    }

    /** Starts waiting groups, in list order, while fewer than the setting's number run. */
    private void startWaiting() {
        int max;
        try {
            max = Integer.parseInt(PrefsHelper.getStringPref(this, "MovieBox", "ConcurrentDownload", "2"));
        } catch (NumberFormatException e) {
            max = 2;
        }
        synchronized (tasks) {
            int running = 0;
            for (DownloadTask task : tasks) {
                if (isRunning(task.getGroup())) running++;
            }
            for (DownloadTask task : tasks) {
                if (running >= max) break;
                if (task.getGroup().getStatus() == 0) {
                    task.startDownload(false);
                    if (isRunning(task.getGroup())) running++;
                }
            }
        }
    }

    private void onTaskStatus(DownloadTask task, int status, String fileName) {
        DownloadingGroupEntity group = task.getGroup();
        if (status == 2) {
            // Joined or single file: saved as content off the main thread
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> saveContent(task, fileName));
        } else if (status == 3) {
            onTaskFailed(group);
        }
    }

    private void onTaskFailed(DownloadingGroupEntity group) {
        group.setStatus(6);
        PlaylistStore.getInstance(this).updateDownloadingGroupProgress(group);
        sendTaskUpdate(group);
        startWaiting();
    }

    /**
     * Moves the finished file out of the group's temp folder into the downloads folder (from
     * Android 11 through MediaStore), records it as content, drops the group, tells the server's
     * download history and tells the tabs. The file is named after the group's title, with the
     * extension the task gave it or, for a ".bin", the one its content type implies.
     */
    private void saveContent(DownloadTask task, String fileName) {
        DownloadingGroupEntity group = task.getGroup();
        StorageHelper storage = StorageHelper.getInstance(this);
        String tempPath = storage.getTempFilePath(group.getGroupId(), fileName);
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        String name = TextUtils.isEmpty(ext) || ext.equals(".bin")
                ? storage.buildFileName(group.getUrl(), group.getSavePath()) : group.getUrl() + ext;
        String outputPath = storage.getDownloadFilePath(name);
        ContentItemData item = new ContentItemData();
        item.setTitle(group.getGroupId());
        item.setSummary(group.getUrl());
        ArrayList<String> tags = new ArrayList<>();
        tags.add(outputPath);
        item.setTags(tags);
        item.setReleaseDate(group.getLabel());
        item.setEpisodeCount(1);
        item.setRating(storage.getFileSize(tempPath));
        try {
            ContentItemData metadata;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Uri uri = MediaFiles.saveToDownloads(this, new FileInputStream(tempPath), name);
                if (uri == null) throw new IllegalStateException("MediaStore refused " + name);
                item.setBackdropUrl(uri.toString());
                metadata = MediaFiles.loadItemData(this, uri, group.getGroupId(), name);
            } else {
                storage.makeFolder(new File(outputPath).getParentFile());
                if (!storage.moveFile(new File(tempPath), new File(outputPath))) throw new IllegalStateException("no file " + tempPath);
                metadata = MediaFiles.loadMetadataFromPath(this, outputPath, group.getGroupId());
            }
            item.setScore(metadata.getScore());
            item.setAuthor(metadata.getAuthor());
            item.setGenreIds(metadata.getGenreIds());
            item.setCoverUrl(TextUtils.isEmpty(metadata.getCoverUrl()) ? storage.getMimeTypeByName(name) : metadata.getCoverUrl());
        } catch (Exception e) {
            Log.e("ClaDownloadTaskManager", "could not save " + tempPath, e);
            handler.post(() -> onTaskFailed(group));
            return;
        }
        PlaylistStore.getInstance(this).insertContent(item, "");
        PlaylistStore.getInstance(this).deleteDownloadingGroup(group.getGroupId());
        storage.deleteFolder(new File(storage.getTempPath(group.getGroupId())));
        handler.post(() -> {
            synchronized (tasks) {
                tasks.remove(task);
                selectedIds.remove(group.getGroupId());
            }
            // Once per finished download: its page, media, thumbnail, title and the user agent it
            // was fetched with; the download tab lists the page and title back
            String mediaUrl = group.getTagNames().get(0);
            ServerApi serverApi = new ServerApi(this, ignoredReply);
            serverApi.saveDownloadInfo(group.getLabel(), mediaUrl, group.getFolder(), group.getUrl(),
                    DownloadUtils.userAgentFor(mediaUrl), MovieBoxApplication.getInstance().getLocaleTag());
            serverApi.setDownloadHistory(group.getLabel(), group.getUrl());
            sendBroadcast(new Intent("com.lornelio.moviebox.downloadtask.complete")
                    .setPackage("com.lornelio.moviebox").putExtra("ContentData", item));
            sendBroadcast(new Intent("com.lornelio.moviebox.add.content.finished").setPackage("com.lornelio.moviebox"));
            startWaiting();
        });
    }

    private void sendTaskUpdate(DownloadingGroupEntity group) {
        sendBroadcast(new Intent("com.lornelio.moviebox.download.task.update")
                .setPackage("com.lornelio.moviebox").putExtra("DownloadTaskHid", group.getGroupId()));
    }
}
