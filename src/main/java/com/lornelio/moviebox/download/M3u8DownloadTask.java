/*
 * Downloads HLS video for a group of items and produces one MP4 in the group's temp directory.
 * startDownload(boolean) fetches each item's index.m3u8; reparseIndex sends a master playlist back
 * for its highest-bandwidth variant and a media playlist to handleMediaPlaylist, which queues one
 * FileDownloadTask per segment plus one for the key. triggerNextThread starts those tasks one per
 * call, up to the isGroupReady cap. The tasks report back through updateThreadStatus, and per-item
 * maps keyed by item id hold their lists, expected counts, in-flight counts and last started
 * segment. When an item's finished files match its expected count, setItemStatus marks it 2, and
 * once all items are 2 a MergeTask remuxes each with FFmpegKit and joins them.
 */
package com.lornelio.moviebox.download;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.callback.DownloadListener;
import app.database.PlaylistStore;
import app.media.AppUtils;
import app.media.FileIntents;
import app.media.PlaylistFiles;
import app.media.StorageHelper;
import app.media.DownloadUtils;
import app.browser2.MediaUtils;

import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads each item's HLS index, fetches its segments and key as FileDownloadTasks,
 * then remuxes every item to temp.mp4 with FFmpegKit and joins them into the group's temp.mp4.
 */
public class M3u8DownloadTask extends DownloadTask {
    /**
     * Incremented once per item each time a merge starts; being static, the count is shared by
     * every instance.
     */
    public static int mergeCounter = 10;
    /**
     * Last index parsed by reparseIndex, for whichever item was parsed most recently;
     * handleMasterPlaylist and handleMediaPlaylist read it right after it is set.
     */
    private Playlist playlist;
    /**
     * Item position of the index fetch started most recently by startDownload(int).
     */
    private int currentIndex = 0;
    /**
     * Set when a failed index fetch queues a retry and cleared when the next fetch starts.
     */
    private boolean retryPending = false;
    /**
     * Message passed to the callback with every status-3 report.
     */
    public String errorMessage = "";
    /**
     * Per item id, the segment index (replyCount) of the task triggerNextThread started last; -1
     * until one has started.
     */
    private final Map<String, Integer> lastTaskIndex                   = new ConcurrentHashMap <>();
    /**
     * Per item id, the task count (segments plus any key task); it stays 0 while the index
     * is still being fetched.
     */
    private final Map<String, Integer> expectedCounts                  = new ConcurrentHashMap <>();
    /**
     * Per item id, the number of tasks in flight: triggerNextThread adds one per task it starts
     * and updateThreadStatus takes one off on status 2, 3 or 4.
     */
    private final Map<String, Integer> retryCounts                     = new ConcurrentHashMap <>();
    /**
     * Per item id, that item's segment and key tasks; each list is a synchronized list, so
     * iteration goes through snapshotTasks or holds the list's lock.
     */
    private final Map<String, List <FileDownloadTask>> tasksByGroup = Collections.synchronizedMap(new HashMap <>());
    /**
     * Last event seen by an index-fetch handler: 1 on start, 2 on success, 3 on failure, 4 on
     * cancel, 7 on retry.
     */
    public int state = 0;

    M3u8DownloadTask(Context context, DownloadingGroupEntity group) {
        super(context, group);
    }

    /**
     * True only for a non-null URL containing ".googlevideo.com/"; such URLs get no cookie or
     * Referer and are fetched with fetchToFile.
     */
    static boolean isGoogleVideo(String url) {
        return url != null && url.contains(".googlevideo.com/");
    }

    /**
     * Runs once all items are marked 2: the background step rewrites each item's index to local
     * file names, and the UI-thread step remuxes and joins.
     */
    @SuppressLint("StaticFieldLeak")
    public class MergeTask extends AsyncTask<Void, Void, Boolean> {
        MergeTask() {}

        /**
         * Removing the items' lists first means any list left over belongs to an id outside the
         * group; in that case the rewrite is skipped and true is returned so the merge still runs.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            for (DownloadingItemEntity item : group.getItems()) {
                tasksByGroup.remove(item.getItemId());
            }

            if (!tasksByGroup.isEmpty()) {
                return true;
            }

            // Each item's index is rewritten in place; an exception on one item is logged and the
            // loop continues with the next.
            for (DownloadingItemEntity item : group.getItems()) {
                try {
                    String indexFile = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), item.getItemId() + "/index.m3u8");
                    Playlist parsedIndex = PlaylistFiles.readPlaylist(new File(indexFile));
                    // A missing or unreadable index stops the merge with a status-3 report;
                    // onPostExecute then reports again and cancels.
                    if (parsedIndex == null) {
                        callback.onStatusChanged(group.getGroupId(), 3, errorMessage);
                        return false;
                    }

                    if (parsedIndex.hasMediaPlaylist()) {
                        MediaPlaylist media = parsedIndex.getMediaPlaylist();
                        if (media.hasTracks()) {
                            List <TrackData> segments = media.getTracks();
                            List <TrackData> updated = new ArrayList <>();
                            for (int index = 0; index < segments.size(); ++index) {
                                TrackData seg = segments.get(index);

                                // Point the segment at its local file
                                seg = seg.buildUpon().withUri(String.format(Locale.US, "%04d.ts", index)).build();

                                // The key URI becomes "index.key", the name handleMediaPlaylist
                                // gives the downloaded key beside the segments.
                                if (seg.hasEncryptionData()) {
                                    EncryptionData key = seg.getEncryptionData();
                                    if (key.hasUri()) {
                                        key = key.buildUpon().withUri("index.key").build();
                                    }
                                    seg = seg.buildUpon().withEncryptionData(key).build();
                                }

                                updated.add(seg);
                            }

                            // Segment order is kept, so position 7 in the list maps to "0007.ts",
                            // the file its task saved.
                            media = media.buildUpon().withTracks(updated).build();
                        }

                        // A playlist without a media part is left as downloaded.
                        Playlist target = parsedIndex.buildUpon().withMediaPlaylist(media).build();
                        String rewrittenIndexFile = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), item.getItemId() + "/index.m3u8");
                        PlaylistFiles.writePlaylist(target, rewrittenIndexFile);
                    }
                } catch (Exception e) {
                    Log.e("M3u8DownloadTask", "failed to rewrite the index of " + item.getItemId(), e);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With no items, remaining starts at 0, no session runs and neither a report nor a
            // join follows.
            if (result) {
                try {
                    // Status 9 is stored on the group while remuxing; it is not persisted here.
                    group.setStatus(9);
                    // The remux options come from app config under "m3u8_to_mp4_cmd", falling back
                    // to the stream-copy default given here.
                    String parameters = MovieBoxApplication.getInstance().getConfigString("m3u8_to_mp4_cmd", "-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50");
                    // FFmpegKit sessions complete on their own threads, so the countdown and
                    // failure flag are atomic; only the callback that brings remaining to 0
                    // decides between reporting and startJoin. Example: with 2 items the first
                    // callback leaves 1 and the second reaches 0.
                    AtomicInteger remaining = new AtomicInteger(group.getItems().size());
                    AtomicBoolean failed = new AtomicBoolean(false);

                    for (DownloadingItemEntity item : group.getItems()) {
                        mergeCounter += 1;
                        String fileInput = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), item.getItemId() + "/index.m3u8");
                        String fileOutput = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), item.getItemId() + "/temp.mp4");

                        String input = "-i \"" + fileInput + "\" ";
                        // The crypto protocol and allowed_extensions ALL let ffmpeg read the local
                        // index.key and .ts names; paths are quoted so FFmpegKit keeps
                        // paths with spaces as one argument.
                        String parameter = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -y " + input + parameters + " \"" + fileOutput + "\"";
                        Log.d("M3u8DownloadTask", "ffmpeg: " + parameter);
                        // -y lets ffmpeg overwrite a temp.mp4 left by an earlier attempt.
                        FFmpegKit.executeAsync(parameter, session -> {
                            // A failed remux is recovered by joinSegments; only if that also fails
                            // is the group marked failed.
                            if (!ReturnCode.isSuccess(session.getReturnCode())) {
                                // Without ffmpeg the item's MPEG-TS segments are joined as they are
                                if (!joinSegments(fileInput, fileOutput)) failed.set(true);
                                String out = session.getOutput();
                                // Only the last 1500 characters of ffmpeg's output are logged.
                                Log.e("M3u8DownloadTask", "ffmpeg failed: " + session.getReturnCode() + ", output tail: " + (out != null && out.length() > 1500 ? out.substring(out.length() - 1500) : out));
                            }
                            if (remaining.decrementAndGet() == 0) {
                                if (failed.get()) {
                                    callback.onStatusChanged(group.getGroupId(), 3, errorMessage);
                                } else {
                                    startJoin();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("M3u8DownloadTask", "failed to start the merge", e);
                    callback.onStatusChanged(group.getGroupId(), 3, errorMessage);
                }
            } else {
                // The background step already reported status 3; this reports it again before
                // releasing tasks and requests.
                callback.onStatusChanged(group.getGroupId(), 3, errorMessage);
                // Release & close
                cancelDownload();
            }
            super.onPostExecute(result);
        }

        /**
         * Concatenates the item's segment files ("0007.ts", as handleMediaPlaylist names them) in
         * the order of its index, which is a valid join for MPEG-TS segments; encrypted ones (an
         * index.key beside them) can't be joined so.
         */
        private boolean joinSegments(String indexPath, String outputPath) {
            // Segment files are looked up next to the index, in the item's own temp directory.
            File dir = new File(indexPath).getParentFile();
            // An existing index.key means the segments are encrypted, so a raw byte join would not
            // be playable.
            if (new File(dir, "index.key").exists()) return false;
            try (FileOutputStream out = new FileOutputStream(outputPath, false)) {
                // The segment count comes from the index; a null playlist throws here and ends up
                // as false.
                int count = PlaylistFiles.readPlaylist(new File(indexPath)).getMediaPlaylist().getTracks().size();
                for (int index = 0; index < count; index++) {
                    try (FileInputStream in = new FileInputStream(new File(dir, String.format(Locale.US, "%04d.ts", index)))) {
                        byte[] buf = new byte[16 * 1024];
                        // Each segment is appended whole in index order; a missing segment file
                        // throws and the partial output is reported as a failure.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                }
                return true;
            } catch (Exception e) {
                Log.e("M3u8DownloadTask", "failed to join the segments of " + indexPath, e);
                return false;
            }
        }

        /**
         * Joins the items' temp.mp4 files into the group's temp.mp4, then reports status 2 with
         * the file name or status 3.
         */
        private void startJoin() {
            String file1Path = null;
            String file2Path = null;
            // file1Path takes the first item's file and file2Path is overwritten by each later
            // item, so it ends as the last item's file; with three items the command gets the
            // first and third.
            for (DownloadingItemEntity item : group.getItems()) {
                if (file1Path == null) {
                    file1Path = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), item.getItemId() + "/temp.mp4");
                } else {
                    file2Path = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), item.getItemId() + "/temp.mp4");
                }
            }
            String outputFile = StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), "temp.mp4");

            // With no items file1Path is null and the command gets an empty quoted input.
            String command = "-i \"" + (file1Path == null ? "" : file1Path) + "\"";
            if (file2Path != null) {
                command += " -i \"" + file2Path + "\"";
            }
            command += " -c copy \"" + outputFile + "\"";

            // Only when there is a single item is its path kept, so a failed ffmpeg run can fall
            // back to renaming that file to the group output.
            final String onlyItemPath = file2Path == null ? file1Path : null;
            // On success the group's total size becomes the output file's length in bytes before
            // status 2 is reported.
            FFmpegKit.executeAsync(command, session -> {
                // A single item's file is the group's file as it is, with or without ffmpeg
                if (ReturnCode.isSuccess(session.getReturnCode())
                        || (onlyItemPath != null && new File(onlyItemPath).renameTo(new File(outputFile)))) {
                    File f = new File(outputFile);
                    group.setTotalSize(f.length());
                    callback.onStatusChanged(group.getGroupId(), 2, "temp.mp4");
                } else {
                    String out = session.getOutput();
                    Log.e("M3u8DownloadTask", "ffmpeg (join) failed: " + session.getReturnCode() + ", output tail: " + (out != null && out.length() > 1500 ? out.substring(out.length() - 1500) : out));
                    callback.onStatusChanged(group.getGroupId(), 3, errorMessage);
                }
            });

            // The attach broadcast goes out as soon as the join session is queued, before it
            // finishes.
            Intent intent = new Intent("com.lornelio.moviebox.download.attach")
                    .setPackage("com.lornelio.moviebox");
            MovieBoxApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Fetches the index of the item with the given id; the 2 s stagger in startDownload(boolean)
     * spaces the fetches.
     */
    private void scheduleSegment(String threadId) {
        // Marks the item as still fetching its index: expectedCounts stays 0 until
        // handleMediaPlaylist fills it in, so broadcastProgress counts nothing for it yet.
        expectedCounts.put(threadId, 0);
        // The id must belong to one of the group's items; indexOfItem gives -1 otherwise.
        startDownload(indexOfItem(threadId));
        // nextThreadIndex counts index fetches started since startDownload(boolean) reset it to 0.
        nextThreadIndex++;
    }

    /**
     * Linear search by item id; returns the first match's position or -1.
     */
    private int indexOfItem(String threadId) {
        for (int i = 0; i < group.getItems().size(); i++) {
            if (group.getItems().get(i).getItemId().equals(threadId)) return i;
        }
        return -1;
    }

    /**
     * Fetches the index of item index into its index.m3u8 and reparses it on success. currentIndex
     * records the index fetched last.
     */
    private void startDownload(final int index) {
        // Fetches the item's index from its entry in group.getTagNames(); tag names and items are
        // kept aligned by position, so index selects both.
        currentIndex = index;
        retryPending = false;

        // No cookie for googlevideo hosts or when the extra headers already carry one
        final String cookie;
        // The cookie comes from the group label's URL when there is one, otherwise from the index
        // URL itself.
        boolean gv = isGoogleVideo(group.getTagNames().get(index));
        if (gv || MovieBoxApplication.getInstance().hasCookieHeader(group.getExtras())) {
            cookie = "";
        } else if (!TextUtils.isEmpty(group.getLabel())) {
            cookie = CookieManager.getInstance().getCookie(group.getLabel());
        } else {
            cookie = CookieManager.getInstance().getCookie(group.getTagNames().get(index));
        }

        // Header order: Cookie, then the group's extra headers, then Referer set to the label.
        List headerList = new ArrayList <>();
        if (!TextUtils.isEmpty(cookie)) {
            headerList.add(new BasicHeader("Cookie", cookie));
        }

        if (group.getExtras() != null && !group.getExtras().isEmpty()) {
            headerList.addAll(group.getExtras());
        }

        // Provide headers for the download
        if (!gv && !TextUtils.isEmpty(group.getLabel())) {
            headerList.add(new BasicHeader("Referer", group.getLabel()));
        }

        // The list holds BasicHeader entries and the group's extras, which are used as Header
        // values here.
        Header[] headers = (Header[]) headerList.toArray(new Header[0]);

        // The index lands in the item's temp directory as "<itemId>/index.m3u8", the path
        // hasLocalIndex, reparseIndex and MergeTask read.
        File outputIndex = new File(StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), group.getItems().get(index).getItemId() + "/index.m3u8"));
        // Each call builds a new handler, so a retry has its own handlerState and
        // handlerRetryPending, independent of the failed attempt.
        FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(outputIndex, false) {
            private int handlerState = 0;
            private boolean handlerRetryPending = false;

            // Asynchronous mode makes the client post callbacks through a Handler rather than run
            // them on the network thread.
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            // Writes the body straight to the target file, truncating it, and returns null so no
            // copy is held in memory; it stops early if the thread is interrupted.
            @Override
            protected byte[] getResponseData(final HttpEntity responseBody) throws IOException {
                if (responseBody != null) {
                    InputStream inputStream = responseBody.getContent();
                    long contentLength = responseBody.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);
                    if (inputStream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int l;
                            int count = 0;
                            while ((l = inputStream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                count += l;
                                buffer.write(tmp, 0, l);
                                // Content length is cast to int; it is -1 when the server sends
                                // none.
                                sendProgressMessage(count, (int) contentLength);
                            }
                        } finally {
                            AsyncHttpClient.silentCloseInputStream(inputStream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                return null;
            }

            // Only the shared state field changes on start; the index is processed in onFinish.
            @Override
            public void onStart() {
                state = 1;
            }

            @Override
            public void onFinish() {
                // While a retry is queued, the failed attempt's onFinish must not report or parse;
                // the flag belongs to this attempt's handler.
                if (!handlerRetryPending) {
                    if (handlerState == 2) {
                        // Parse the downloaded index
                        reparseIndex(group.getItems().get(index).getItemId());
                    } else if (handlerState == 3) {
                        // Report the error
                        setItemStatus(3, "");
                    }
                }
            }

            @Override
            public void onCancel() {
                state = 4;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The download has failed, report it
                state = 3;
                handlerState = 3;
                // A 403 or 404 deletes the partial file and leaves handlerState at 3, so onFinish
                // reports status 3 with an empty id, which setItemStatus turns into a group-level
                // failure report.
                if (statusCode == 403 || statusCode == 404) {
                    // Resource not available, do not retry
                    this.deleteTargetFile();
                } else {
                    // Retry the index download after a delay
                    retryRunnable = () -> restartItem(index);
                    // retryRunnable is a single field, so it holds only the most recent queued
                    // retry; pauseDownload and cancelDownload remove that one. Any other code,
                    // including -1 from fetchToFile, retries after 5000 ms.
                    retryPending = true;
                    handlerRetryPending = true;
                    retryHandler.postDelayed(retryRunnable, 5000);
                }
            }

            // Starts a fresh fetch of the same item, with a new handler.
            private void restartItem(int idx) {
                startDownload(idx);
            }

            @Override
            public void onRetry(int retryNo) {
                state = 7;
            }

            // handlerState is checked in onFinish, which then reparses the index.
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                state = 2;
                handlerState = 2;
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
            }
        };

        // googlevideo URLs bypass AsyncHttpClient; fetchToFile drives the same handler's
        // onSuccess/onFailure and onFinish.
        if (isGoogleVideo(group.getTagNames().get(index))) {
            // Fetch through HttpURLConnection into the file and report to the same handler
            fetchToFile(group.getTagNames().get(index), headers, outputIndex, responseHandler);
        } else {
            // The client is shared by all fetches of this task, so the redirect and user-agent
            // settings stay in place for later requests.
            AsyncHttpClient httpClient = this.httpClient;
            httpClient.setEnableRedirects(true);
            // A user agent is set only when DownloadUtils returns one for this URL; otherwise the
            // client keeps the one set before.
            String userAgent = DownloadUtils.userAgentFor(group.getTagNames().get(index));
            if (!TextUtils.isEmpty(userAgent)) {
                httpClient.setUserAgent(userAgent);
            }
            // With no headers the overload without a header array is used.
            if (headers.length == 0) {
                httpClient.get(context, group.getTagNames().get(index), responseHandler);
            } else {
                httpClient.get(context, group.getTagNames().get(index), headers, null, responseHandler);
            }
        }
    }

    /**
     * Fetches url into target on a new thread and reports back to h on the main looper, calling
     * onSuccess or onFailure and then onFinish, in that order, as the handler expects.
     */
    private static void fetchToFile(String url, Header[] headers, File target, FileAsyncHttpResponseHandler h) {
        new Thread(() -> {
            HttpURLConnection c = null;
            int code = -1;
            Throwable err = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // Connect times out after 15 s and reads after 30 s; a timeout becomes err and
                // reaches onFailure with code -1 or the received code.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Header extends NameValuePair, so each header becomes a request property with the
                // same name and value.
                for (NameValuePair hd : headers) c.setRequestProperty(hd.getName(), hd.getValue());
                code = c.getResponseCode();
                // Only 200 writes the file; any other code, such as 206 or 404, goes to onFailure
                // with an IOException naming the code.
                if (code == 200) {
                    try (InputStream in = c.getInputStream();
                         FileOutputStream out = new FileOutputStream(target, false)) {
                        byte[] buf = new byte[16 * 1024];
                        int r;
                        while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
                    }
                }
            } catch (Exception ex) {
                err = ex;
            } finally {
                if (c != null) c.disconnect();
            }
            int fcode = code;
            Throwable ferr = err;
            // Posting to the main looper keeps these calls on the same thread as the
            // AsyncHttpClient path's callbacks.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ferr == null && fcode == 200) {
                    h.onSuccess(fcode, null, target);
                } else {
                    h.onFailure(fcode, null, ferr == null ? new IOException("http " + fcode) : ferr, target);
                }
                h.onFinish();
            });
        }).start();
    }

    /**
     * True when the item's index.m3u8 is a regular file; it does not check that the file parses.
     */
    private boolean hasLocalIndex(int index) {
        String indexFile = StorageHelper.getInstance(context).getTempFilePath(
                group.getGroupId(),
                group.getItems().get(index).getItemId() + "/index.m3u8");
        File indexLocalFile = new File(indexFile);
        return indexLocalFile.isFile() && indexLocalFile.exists();
    }

    /**
     * Loads the item's saved index into the shared playlist field and dispatches it; a missing,
     * unreadable or unparsable file, or any exception from the handlers, marks the item with
     * status 3.
     */
    private void reparseIndex(String threadId) {
        try {
            File indexLocalFile = new File(
                    StorageHelper.getInstance(context).getTempFilePath(
                    group.getGroupId(), threadId + "/index.m3u8"));
            if (indexLocalFile.isFile() && indexLocalFile.exists()) {
                playlist = PlaylistFiles.readPlaylist(indexLocalFile);
                if (playlist == null) {
                    setItemStatus(3, threadId);
                } else {
                    // A playlist with neither a master nor a media part is left without a status
                    // change.
                    if (playlist.hasMasterPlaylist()) {
                        handleMasterPlaylist(threadId);
                    } else if (playlist.hasMediaPlaylist()) {
                        handleMediaPlaylist(threadId);
                    }
                }
            } else {
                setItemStatus(3, threadId);
            }
        } catch (Exception e) {
            Log.e("M3u8DownloadTask", "failed to parse m3u8 index of " + threadId, e);
            setItemStatus(3, threadId);
        }
    }

    /**
     * Returns true once the item's tasks with status 1, 5 or 7 number threadCount or more, which
     * triggerNextThread treats as the concurrency cap. Example: threadCount 3 and statuses [1, 7,
     * 5, 0] give 3, so no task starts.
     */
    private boolean isGroupReady(String threadId) {
        List <FileDownloadTask> groupTasks = snapshotTasks(tasksByGroup.get(threadId));
        if (groupTasks != null) {
            int completed = 0;
            for (FileDownloadTask task : groupTasks) {
                if (task.getThreadItem().getViewCount() == 5 ||
                        task.getThreadItem().getViewCount() == 1 ||
                        task.getThreadItem().getViewCount() == 7) {
                    completed++;
                }
            }
            if (completed >= threadCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the variant with the highest bandwidth, records its URL as the item's source and tag
     * name, then fetches it as the item's new index.
     */
    private void handleMasterPlaylist(String threadId) throws URISyntaxException {
        List <PlaylistData> streamInfos = playlist.getMasterPlaylist().getPlaylists();
        // An empty master playlist leaves the item without any further fetch or status change.
        if (streamInfos == null || streamInfos.isEmpty()) {
            return;
        }
        int maxBandwidth = 0;
        // Variants without stream info are skipped; if none has any, maxBandwidth stays 0.
        for (int index = 0; index < streamInfos.size(); ++index) {
            if (streamInfos.get(index).getStreamInfo() != null) {
                if (streamInfos.get(index).getStreamInfo().getBandwidth() > maxBandwidth) {
                    maxBandwidth = streamInfos.get(index).getStreamInfo().getBandwidth();
                }
            }
        }

        String streamUri = "";
        // On a tie the later variant wins, since each match overwrites streamUri. Example:
        // bandwidths 800000, 2400000, 2400000 select the third.
        for (int index = 0; index < streamInfos.size(); ++index) {
            if (streamInfos.get(index).getStreamInfo() != null) {
                if (streamInfos.get(index).getStreamInfo().getBandwidth() == maxBandwidth) {
                    streamUri = streamInfos.get(index).getUri();
                }
            }
        }
        // The item's current source URL must appear in the tag names; indexOf returns the first
        // equal entry, and replacing at that position keeps tag names aligned with items.
        int itemIndex = indexOfItem(threadId);
        if (!AppUtils.isAbsoluteUrl(streamUri)) {
            // Try to decide the absolute url of the (index of) stream
            ArrayList <String> tagNames = group.getTagNames();
            // A relative variant URI is resolved against the master playlist's URL.
            int pos = tagNames.indexOf(group.getItems().get(itemIndex).getSourceUrl());
            String curTagName = MediaUtils.resolveUrl(tagNames.get(pos), streamUri);

            tagNames.remove(pos);
            tagNames.add(pos, curTagName);
            group.getItems().get(itemIndex).setSourceUrl(curTagName);
            group.setTagNames(tagNames);
        } else {
            // Use the absolute URL, directly
            int posSharp = streamUri.lastIndexOf("#");
            if (posSharp != -1) {
                streamUri = streamUri.substring(0, posSharp);
            }

            ArrayList <String> tagNames = group.getTagNames();
            int pos = tagNames.indexOf(group.getItems().get(itemIndex).getSourceUrl());
            tagNames.remove(pos);
            tagNames.add(pos, streamUri);
            group.getItems().get(itemIndex).setSourceUrl(streamUri);
            group.setTagNames(tagNames);
        }
        // The fetch overwrites index.m3u8 with the media playlist, whose onFinish reparses it and
        // reaches handleMediaPlaylist.
        startDownload(itemIndex);
    }

    /**
     * Turns a media playlist into one task per segment, plus one for the key when its file is not
     * already on disk, then starts scheduling. open-m3u8 reads no EXT-X-MAP, so there is no init
     * map to fetch.
     */
    private void handleMediaPlaylist(final String threadId) {
        // A media playlist without segments marks the item with status 3.
        MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
        if (!mediaPlaylist.hasTracks()) {
            setItemStatus(3, threadId);
            return;
        }

        List <TrackData> segments = mediaPlaylist.getTracks();

        // Obtain the resource item
        DownloadingItemEntity item = new DownloadingItemEntity();
        // If no item has the id, the placeholder entity is kept and its empty id ends the method
        // with no tasks queued.
        for (DownloadingItemEntity i : group.getItems()) {
            if (i.getItemId().equals(threadId)) {
                item = i;
                break;
            }
        }
        if (TextUtils.isEmpty(item.getItemId())) {
            return;
        }

        // Complete the size of the task, i.e. the number of fragments
        item.setRatio(mediaPlaylist.getTargetDuration());
        item.setLength(segments.size());
        // downloadedBytes holds the segment count of the item parsed last.
        downloadedBytes = segments.size();

        // totalBytes is borrowed to sum segment counts over all items, including ones whose index
        // is still pending with their stored length, then reset to 0 because broadcastProgress
        // uses it as its byte baseline.
        totalBytes = 0;
        for (DownloadingItemEntity i1 : group.getItems()) {
            totalBytes += i1.getLength();
        }
        group.setTotalSize(totalBytes);
        totalBytes = 0;

        // Add per-segment downloading tasks
        List <FileDownloadTask> groupTasks = tasksByGroup.get(item.getItemId());
        if (groupTasks == null) {
            groupTasks = Collections.synchronizedList(new LinkedList <>());
            tasksByGroup.put(item.getItemId(), groupTasks);
        }

        boolean found_key = false;
        // Only the last key seen is kept; each item has one index.key.
        EncryptionData key = null;
        // The first failure stops adding segments
        try {
            // An exception while building a task ends the loop silently, leaving the tasks built
            // so far.
            for (int sIndex = 0; sIndex < segments.size(); sIndex++) {
                TrackData segment = segments.get(sIndex);

                if (segment.hasEncryptionData()) {
                    found_key = true;
                    key = segment.getEncryptionData();
                }

                // Generate the download task for this segment
                // Resolve the URL of the download task (absolute or relative)
                String threadUrl = segment.getUri();
                // Relative segment URIs are resolved against the item's source URL, which
                // handleMasterPlaylist may have replaced with the variant URL.
                if (!AppUtils.isAbsoluteUrl(threadUrl)) {
                    threadUrl = MediaUtils.resolveUrl(item.getSourceUrl(),
                            threadUrl);
                }

                ThreadItemEntity threadItem = new ThreadItemEntity();
                threadItem.setThreadId(group.getGroupId());
                threadItem.setThreadTitle(threadId);
                // replyCount is the segment's position; updateThreadStatus, resumeMatchingThreads
                // and lastTaskIndex identify tasks by it.
                threadItem.setReplyCount(sIndex);
                // The item's current status becomes the task's initial status; triggerNextThread
                // starts tasks at 0, 3 or 4.
                threadItem.setViewCount(item.getRetryCount());
                threadItem.setCreateTime(0);
                threadItem.setUpdateTime(-1);
                threadItem.setLastActive(0);
                threadItem.setLastReplyTime(-1);
                // The task carries its URL, extra headers and the group label for the request.
                threadItem.setAuthor(threadUrl);
                threadItem.setReplies(group.getExtras());
                threadItem.setSummary(group.getLabel());
                // Relative path of the segment file in the group's temp directory, e.g.
                // "<itemId>/0007.ts" for position 7; triggerNextThread checks it and MergeTask
                // rewrites the index to the same name.
                threadItem.setAuthorAvatar(threadId + "/"
                        + String.format(Locale.US, "%04d.ts", sIndex));

                FileDownloadTask task = new FileDownloadTask();
                task.setContext(context);
                task.setNotifier(this);
                task.setThreadItem(threadItem);
                synchronized (tasksByGroup) {
                    groupTasks.add(task);
                }
            }
        } catch (Exception e) {
        }

        // If there is a key to download yet not retrieved then do so
        if (found_key && key != null && key.hasUri()) {
            // The key is fetched only when it is not already on disk with a non-zero length.
            File indexIFile = new File(
                    StorageHelper.getInstance(context).getTempFilePath(
                            group.getGroupId(), threadId + "/index.key"));
            // isFile already implies exists, so the check reduces to a missing, non-regular or
            // empty file.
            if (!indexIFile.isFile() || !indexIFile.exists() || indexIFile.length() <= 0) {
                try {
                    // Resolve the URL of the download task (absolute or relative)
                    String threadUrl = key.getUri();
                    if (!AppUtils.isAbsoluteUrl(threadUrl)) {
                        threadUrl = MediaUtils.resolveUrl(item.getSourceUrl(),
                                threadUrl);
                    }

                    ThreadItemEntity threadItem = new ThreadItemEntity();
                    threadItem.setThreadId(group.getGroupId());
                    threadItem.setThreadTitle(threadId);
                    // The key task's replyCount follows the last segment: with 120 segments in a
                    // list that started empty it is 120.
                    threadItem.setReplyCount(groupTasks.size());
                    threadItem.setViewCount(item.getRetryCount());
                    threadItem.setCreateTime(0);
                    threadItem.setUpdateTime(-1);
                    threadItem.setLastActive(0);
                    threadItem.setLastReplyTime(-1);
                    threadItem.setAuthor(threadUrl);
                    threadItem.setReplies(group.getExtras());
                    threadItem.setSummary(group.getLabel());
                    threadItem.setAuthorAvatar(threadId + "/index.key");

                    FileDownloadTask task = new FileDownloadTask();
                    task.setContext(context);
                    task.setNotifier(this);
                    task.setThreadItem(threadItem);
                    synchronized (tasksByGroup) {
                        groupTasks.add(task);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Broadcast the progress
        broadcastProgress(threadId);
        // Resets the in-flight count; starting a task here from 0 lets triggerNextThread start the
        // first one.
        retryCounts.put(threadId, 0);
        // The expected count includes the key task only when one was queued. Example: 120 segments
        // plus a missing key give 121.
        expectedCounts.put(threadId, groupTasks.size());
        // -1 matches no segment index, so the first task found is started.
        lastTaskIndex.put(threadId, -1);

        // Start a new task
        triggerNextThread(threadId);
    }

    /**
     * Copies the list while holding its lock, since iterating a synchronized list without it can
     * throw ConcurrentModificationException; a null list gives null.
     */
    private static List<FileDownloadTask> snapshotTasks(List<FileDownloadTask> list) {
        if (list == null) return null;
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    @Override
    public DownloadingGroupEntity getGroup() {
        return this.group;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, List<FileDownloadTask>> getTaskMap() {
        return tasksByGroup;
    }

    /**
     * Reports the paused flag, which setPaused stores.
     */
    @Override
    public boolean isResumableState() {
        return paused;
    }

    /**
     * Reports the resumable flag, which clearStarted resets.
     */
    @Override
    public boolean isStarted() {
        return resumable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseDownload() {
        // The status is written to PlaylistStore only when it changes.
        if (group.getStatus() != 2) {
            group.setStatus(2);
            PlaylistStore.getInstance(context)
                    .updateDownloadingGroupProgress(group);
        }

        // Tasks are cancelled but kept in their lists, so a later startDownload(boolean) can carry
        // on with them.
        for (DownloadingItemEntity item : group.getItems()) {
            List <FileDownloadTask> groupTasks
                    = tasksByGroup.get(item.getItemId());
            if (groupTasks != null) {
                for (FileDownloadTask task : snapshotTasks(groupTasks)) {
                    task.cancel();
                }
            }
        }

        // 그룹 전체의 요청을 한 번에 취소.
        httpClient.cancelAllRequests(true);

        // 재시도 작업 해제
        retryHandler.removeCallbacks(retryRunnable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelDownload() {
        // Unlike pauseDownload, the status is persisted every time and the task lists are emptied
        // and removed.
        group.setStatus(5);
        PlaylistStore.getInstance(context).updateDownloadingGroupProgress(group);

        for (DownloadingItemEntity item : group.getItems()) {
            String downloadId = item.getItemId();
            List <FileDownloadTask> groupTasks = tasksByGroup.get(downloadId);
            if (groupTasks != null) {
                // 스냅샷으로 순회하여 ConcurrentModificationException 방지.
                for (FileDownloadTask task : snapshotTasks(groupTasks)) {
                    task.stop();
                }
                // Clearing the list as well as removing it means any holder of the list also sees
                // it empty.
                groupTasks.clear();
            }
            tasksByGroup.remove(downloadId);
        }

        httpClient.cancelAllRequests(true);
        retryHandler.removeCallbacks(retryRunnable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setItemStatus(int status, String downloadId) {
        // Update the status of the matching item
        boolean complete = true;
        // Sets the status on the matching item and at the same time computes whether every item,
        // after the update, has status 2.
        for (DownloadingItemEntity item : group.getItems()) {
            if (item.getItemId().equals(downloadId)) {
                // An item that has already completed keeps its status
                if (item.getRetryCount() == 2) {
                    return;
                }
                item.setRetryCount(status);
            }
            // Example: two items, the first already 2 and the second just set to 2, leave complete
            // true and start the merge below.
            complete = complete && item.getRetryCount() == 2;
        }

        // An empty id comes from a failed index fetch; it matches no item, so only the group-level
        // status-3 report is made.
        if (downloadId.isEmpty()) {
            // Report to the user
            callback.onStatusChanged(group.getGroupId(),
                    3, errorMessage);
            return;
        } else if (status != 2) {
            // For status 3, cancelDownload runs unless the group status is 6, in which case
            // nothing is reported and no merge starts.
            if (status == 3) {
                // Release & Close
                if (group.getStatus() != 6) {
                    cancelDownload();
                } else {
                    return;
                }
            }
            // Report to the user
            callback.onStatusChanged(group.getGroupId(), status, errorMessage);
        }

        // Status 2 reaches here without a callback; the merge starts only when every item is 2.
        if (complete) {
            // Merge the downloaded items
            MergeTask newTask = new MergeTask();
            AppUtils.executeTask(newTask, new Void[0]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateThreadStatus(int status, long count, String threadId,
            int replyCount) {
        boolean condition = false;
        // Status 2, 3 or 4 ends a task's run, so it comes off the item's in-flight count.
        if (status == 4
                || status == 2
                || status == 3) {
            // Decrease the count of running threads
            Integer ctrnt = retryCounts.get(threadId);
            if (ctrnt != null) {
                retryCounts.put(threadId, ctrnt - 1);
            }
        }

        // The list is iterated under its own lock because tasks may report from other threads.
        List <FileDownloadTask> tasks = tasksByGroup.get(threadId);
        if (tasks != null) {
            synchronized (tasks) {
                for (FileDownloadTask task : tasks) {
                    // Tasks are matched by replyCount, their segment or key position.
                    if (task.getThreadItem().getReplyCount() != replyCount) {
                        continue;
                    }
                    // Only the first matching task is updated; the break after the switch ends the
                    // search.
                    switch (status) {
                        case 1:
                        case 3:
                        case 4:
                        case 6:
                            task.getThreadItem().setViewCount(status);
                            break;
                        case 2:
                        case 5:
                            task.getThreadItem().setViewCount(status);
                            condition = true;
                            break;
                        // Status 8 carries a value in count, stored in the task's updateTime
                        // without changing its status.
                        case 8:
                            task.getThreadItem().setUpdateTime(count);
                            break;
                        default:
                    }
                    break;
                }
            }
        }
        // Only status 2 and 5 send a progress broadcast.
        if (condition) {
            broadcastProgress(threadId);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        super.setPaused(paused);
        this.paused = paused;
    }

    @Override
    public void setCallback(DownloadListener callback) {
        super.setCallback(callback);
        this.callback = callback;
    }

    @Override
    public void startDownload(boolean paused) {
        // Status 3 is stored and persisted before the storage permission check, so it is written
        // even when the method returns early.
        if (group.getStatus() != 3) {
            group.setStatus(3);
            PlaylistStore.getInstance(context).updateDownloadingGroupProgress(group);
        }

        // Missing storage permission sends a request broadcast and stops before any fetch or
        // counter reset.
        if (FileIntents.getMissingStoragePermissions(context) != null) {
            context.sendBroadcast(new Intent("com.lornelio.moviebox.request.storage.permission")
                    .setPackage("com.lornelio.moviebox"));
            return;
        }

        // Reset the counters
        nextThreadIndex = 0;
        // lastProgressTime and totalBytes start at 0 so the first broadcastProgress call passes
        // its time check.
        lastProgressTime = 0L;
        totalBytes = 0;
        // Tag names and items are read at the same position, so both lists must have the same
        // length.
        for (int i = 0; i < group.getTagNames().size(); i++) {
            // Items without an index are scheduled i × 2000 ms apart: item 0 at once, item 2 after
            // 4000 ms.
            final String threadId = group.getItems().get(i).getItemId();
            // Parse or download
            if (!hasLocalIndex(i)) {
                // Download the index first, staggered per item
                mainHandler.postDelayed(() -> scheduleSegment(threadId),
                        i * 2 * 1000L);
            } else {
                // Retrieve the downloading fragments
                List <FileDownloadTask> groupTasks = tasksByGroup.get(threadId);
                // Queued tasks continue only if some index has been parsed in this instance;
                // otherwise the saved index is parsed again, which builds the tasks.
                if (groupTasks != null && !groupTasks.isEmpty() && playlist != null) {
                    triggerNextThread(threadId);
                } else {
                    // Just re-parse the playlist
                    reparseIndex(threadId);
                }
            }
        }
    }

    @Override
    public void resumeMatchingThreads(Context context, String downloadId, int currentIndex) {
        // currentIndex here is the parameter, a segment position, not the field; every task of the
        // item at that position is started.
        List <FileDownloadTask> groupTasks = tasksByGroup.get(downloadId);
        if (groupTasks != null) {
            for (FileDownloadTask task : snapshotTasks(groupTasks)) {
                if (task.getThreadItem().getReplyCount() == currentIndex) {
                    task.start2();
                }
            }
        }
    }

    /**
     * Starts at most one task per call and, when none is left to start, settles the item's status.
     */
    @Override
    public void triggerNextThread(String downloadId) {
        // Do nothing while the limit of active threads is reached
        if (isGroupReady(downloadId)) {
            return;
        }

        // Consider if some fragment task has not yet started
        List <FileDownloadTask> groupTasks =
                snapshotTasks(tasksByGroup.get(downloadId));
        if (groupTasks != null) {
            // Try to download the next segment
            FileDownloadTask next = null;
            // The first task with status 0, 3 or 4, in list order, is the next to start.
            for (FileDownloadTask task : groupTasks) {
                if (task.getThreadItem().getViewCount() == 0
                        || task.getThreadItem().getViewCount() == 3
                        || task.getThreadItem().getViewCount() == 4) {
                    next = task;
                    break;
                }
            }

            // Re-queue completed segments whose file is missing or empty
            int complete = 0;
            // Only when nothing is waiting are finished tasks checked; one whose file is missing
            // or empty is set back to 3 and picked, so the last such task found wins, while the
            // others are counted as complete.
            if (next == null) {
                for (FileDownloadTask task : groupTasks) {
                    if (task.getThreadItem().getViewCount() == 2) {
                        String indexTempFile = task.getThreadItem().getAuthorAvatar();
                        String indexLocalFile = StorageHelper.getInstance(context).getTempFilePath(
                                group.getGroupId(), indexTempFile);
                        File localFile = new File(indexLocalFile);
                        // Paths are resolved with the group's temp directory, the same place the
                        // tasks write to.
                        if (localFile.isFile() && localFile.exists()) {
                            if (localFile.length() < 1) {
                                task.getThreadItem().setViewCount(3);
                                next = task;
                            } else {
                                complete++;
                            }
                        } else {
                            task.getThreadItem().setViewCount(3);
                            next = task;
                        }
                    }
                }
            }

            // The task started last is skipped while others are in flight and started again when
            // none are. Example: last 5 and 2 in flight with next at 5 does nothing; with 0 in
            // flight it starts.
            if (next != null) {
                // Start it unless it is the segment started last and tasks are in flight
                Integer lastIndex = lastTaskIndex.get(downloadId);
                Integer retryCount = retryCounts.get(downloadId);
                if (lastIndex != null && retryCount != null) {
                    // The task started last is not started again in a row while tasks are in
                    // flight; with none in flight it is started again.
                    if (lastIndex != next.getThreadItem().getReplyCount() || retryCount == 0) {
                        // Both maps are set by handleMediaPlaylist; before that no task is
                        // started.
                        lastTaskIndex.put(downloadId, next.getThreadItem().getReplyCount());
                        retryCounts.put(downloadId, retryCount + 1);

                        // Start downloading the next fragment
                        next.start2();
                    }
                }
            } else {
                // Nothing left to start: check whether the item is complete
                Integer expected = expectedCounts.get(downloadId);
                Integer ctrt = retryCounts.get(downloadId);
                // The item is marked 2 when every expected task has a non-empty file, e.g. 121 of
                // 121. Otherwise, with nothing in flight, a partial count or no finished file at
                // all marks it 3.
                if (expected != null && expected > 0 && complete > 0) {
                    // The key file counts toward complete like any segment.
                    if (expected == complete) {
                        // All segments downloaded
                        setItemStatus(2, downloadId);
                    } else if (ctrt != null && ctrt == 0) {
                        // Record as incomplete task
                        setItemStatus(3, downloadId);
                    }
                } else if (ctrt != null && ctrt == 0 && complete <= 0) {
                    // Record as incomplete task
                    setItemStatus(3, downloadId);
                }
            }
        }
    }

    @Override
    public void broadcastProgress(String threadId) {
        // percent is a count of finished tasks and max the sum of expected counts, so an item
        // whose index is still being fetched adds 0 to max.
        long percent = 0;
        int max = 0;
        long lastActive = 0;
        for (DownloadingItemEntity item : group.getItems()) {
            List <FileDownloadTask> threadTasks
                    = snapshotTasks(tasksByGroup.get(item.getItemId()));
            // Sums over every item, not only threadId.
            Integer ctrt = expectedCounts.get(item.getItemId());
            if (ctrt != null) {
                max += ctrt;
            }
            if (threadTasks != null) {
                // Report the state of the download tasks
                for (FileDownloadTask task : threadTasks) {
                    // Only status 2 counts toward percent.
                    if (task.getThreadItem().getViewCount() == 2) {
                        percent += 1;
                    }
                    // lastActive is summed over every task; totalBytes holds the sum at the last
                    // broadcast.
                    lastActive += task.getThreadItem().getLastActive();
                }
            }
        }

        long now = System.currentTimeMillis();
        // Broadcasts when all expected tasks are done, when more than 1000 ms have passed, or when
        // the lastActive sum has grown by more than 307200. Example: sum 1000000 at the last
        // broadcast and 1400000 now, 400 ms later, sends one.
        if (percent == max
                || now - lastProgressTime > 1 * 1000
                || lastActive - totalBytes > 300 * 1024) {
            totalBytes = lastActive;
            lastProgressTime = now;
            // Refresh the UI
            Intent refresh = new Intent("com.lornelio.moviebox.download.progress.update")
                    .setPackage("com.lornelio.moviebox");
            refresh.putExtra("TaskHid", group.getGroupId());
            // TaskPercent and TaskSize carry the finished and expected task counts, not a
            // percentage.
            refresh.putExtra("TaskPercent", percent);
            refresh.putExtra("TaskSize", (long) max);
            context.sendBroadcast(refresh);
        }
    }

    void onTick(int tick) {
    }

    /**
     * isStarted reads this flag, so it returns false afterwards.
     */
    void clearStarted() {
        resumable = false;
    }

}
