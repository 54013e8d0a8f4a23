/*
 * Downloads each item of a group by first sending a probe request for the item's URL. The probe's
 * response headers give the length, range support and content type, and the item is then split
 * into byte-range chunks, each driven by a FileDownloader. Chunk downloaders report back through
 * updateThreadStatus, while triggerNextThread reads the per-item maps of chunk lists, progress
 * arrays, active counts and totals to start the next pending chunk or to mark the item finished.
 * When every item reaches status 2, a MergeTask joins each item's chunk files in index order, and
 * for multi-item groups it muxes a video and an audio file with FFmpegKit. A 403 or 404 on a
 * YouTube or Nico link drops all chunks and re-resolves the stream URLs before restarting with
 * startDownload(true).
 */
package com.lornelio.moviebox.download;

import app.callback.DownloadListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.StatusLine;

import app.media.AppUtils;
import app.media.StorageHelper;
import app.media.FileIntents;
import app.media.PrefsHelper;
import app.media.DownloadUtils;

import app.media2.VideoExtractorRegistry;
import app.media2.YoutubeDlFetcher;

import app.database.PlaylistStore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the state of one group's download. The maps are synchronized or concurrent because probe
 * handling runs on the HTTP client's worker thread and merging runs in an AsyncTask, while the
 * handlers post work to the main looper. The callback must be set before any start, pause, cancel
 * or stop call, since those paths call it without a null check.
 */
public class DownloadTask {
    /**
     * One client is shared by every probe request, so the redirect and user-agent settings made in
     * requestChunk apply to all later requests as well.
     */
    public AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently scheduled retry; pause, stop, cancel and a successful probe
     * remove this runnable from retryHandler.
     */
    protected Runnable retryRunnable;
    DownloadListener callback;
    /**
     * Upper bound on chunks per item and the length of every per-item progress array; the
     * constructor raises it on newer Android versions.
     */
    protected int threadCount = 8;
    public Context context;

    /**
     * Chunk downloaders keyed by item id, in chunk-index order. Removing an entry makes later
     * triggerNextThread and updateThreadStatus calls for that item return early, and an empty map
     * tells MergeTask that every item has been merged.
     */
    private final Map<String, List<FileDownloader>> threadsByItem = Collections.synchronizedMap(new HashMap<>());
    /**
     * Bytes downloaded per chunk, indexed by chunk index and sized to threadCount;
     * broadcastProgress sums these arrays.
     */
    private final Map<String, long[]> bytesByItem = Collections.synchronizedMap(new HashMap<>());
    DownloadingGroupEntity group;
    boolean paused = false;
    private boolean multiThreadEnabled = false;
    private boolean fetchingInfo = false;
    /**
     * Number of chunks currently started for each item: triggerNextThread increments it and
     * updateThreadStatus decrements it when a chunk ends with status 2, 3 or 4.
     */
    private final Map<String, Integer> activeThreadCounts = new ConcurrentHashMap<>();
    /**
     * Index of the chunk most recently started per item, or -1 when it may be started again.
     */
    private final Map<String, Integer> lastActiveThread = new ConcurrentHashMap<>();
    /**
     * Number of chunks the item was split into; 0 while a new probe is pending, so the item cannot
     * be marked done early.
     */
    private final Map<String, Integer> threadTotals = new ConcurrentHashMap<>();
    /**
     * Content-Length read from each item's probe response, kept so that startDownload(false) can
     * re-split without probing again.
     */
    private final Map<String, Long> downloadedSizes = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    /**
     * Output file name per item: "<itemId>.bin" by default, or "<itemId>.<subtype>" after
     * setFileExtension.
     */
    private final Map<String, String> fileNames = new ConcurrentHashMap<>();
    int nextThreadIndex = 0;
    /**
     * downloadedBytes accumulates the probed lengths of all items and is broadcast as TaskSize;
     * totalBytes is recomputed from item lengths in splitIntoThreads.
     */
    long downloadedBytes = 0, totalBytes = 0, lastProgressTime = 0;
    private int httpStatus = 0;
    /**
     * Cleared when a probe reports a length of 0 or less; isResumableState and isStarted both
     * return it.
     */
    boolean resumable = true;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Configures the shared client with at most 20 connections, a 15 s connect timeout and a 30 s
     * response timeout. Chunks per item become 12 on API 30 and above, 10 on API 28–29, and stay 8
     * below that.
     */
    DownloadTask(Context context, DownloadingGroupEntity group) {
        this.context = context;
        this.group = group;
        httpClient.setMaxConnections(20);
        httpClient.setConnectTimeout(15000);
        httpClient.setResponseTimeout(30000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) threadCount = 12;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) threadCount = 10;
    }

    /**
     * Sends a probe GET for one item and reacts only to the response headers. The body is never
     * stored, because the success and progress hooks are empty. From the headers it records
     * length, range support and content type, then hands over to splitIntoThreads, which creates
     * the real chunk downloads.
     */
    private void requestChunk(final ThreadItemEntity threadItem, final String itemId) {
        String url = "", contentUrl = "";
        long start = 0, end = -1;
        // Only chunk index 0 carries request data, so any other thread item leaves url empty and
        // nothing is sent.
        if (threadItem.getReplyCount() == 0) {
            url = threadItem.getAuthor();
            contentUrl = threadItem.getAuthorAvatar();
            start = threadItem.getCreateTime();
            end = threadItem.getUpdateTime();
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(contentUrl))
            return;
        AsyncHttpClient mHttpClient = httpClient;
        mHttpClient.setEnableRedirects(true);
        List<Header> myHeaders = new ArrayList<>();
        // startItem sets the end to -1, so a probe carries no Range header and asks for the whole
        // resource.
        if (start >= 0 && end != -1)
            myHeaders.add(new BasicHeader("Range", "bytes=" + start + "-" + end));
        String userAgent = DownloadUtils.userAgentFor(url);
        if (!TextUtils.isEmpty(userAgent))
            mHttpClient.setUserAgent(userAgent);
        String cookie = "";
        // If the group's extra headers already contain a cookie, the cookie jar is skipped to
        // avoid sending two Cookie headers. Otherwise cookies are looked up for the group label
        // when it is present, or for the request URL.
        if (!MovieBoxApplication.getInstance().hasCookieHeader(group.getExtras())) {
            if (!TextUtils.isEmpty(group.getLabel()))
                cookie = CookieManager.getInstance().getCookie(group.getLabel());
            else
                cookie = CookieManager.getInstance().getCookie(url);
        }
        if (!TextUtils.isEmpty(cookie))
            myHeaders.add(new BasicHeader("Cookie", cookie));
        // Extra headers are added after the cookie, and the Referer (the group label carried in
        // the summary) is added last.
        if (group.getExtras() != null && !group.getExtras().isEmpty()) {
            myHeaders.addAll(group.getExtras());
        }
        if (!TextUtils.isEmpty(threadItem.getSummary()))
            myHeaders.add(new BasicHeader("Referer", threadItem.getSummary()));
        Header[] stockArr = new Header[myHeaders.size()];
        stockArr = myHeaders.toArray(stockArr);
        // Only onPreProcessResponse, sendFailureMessage and sendCancelMessage do work; every other
        // hook is an empty stub.
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public Object getTag() {
                return null;
            }

            @Override
            public void setTag(Object TAG) {

            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean pool) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean sync) {

            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                StatusLine status = response.getStatusLine();
                httpStatus = status.getStatusCode();
                // On YouTube or Nico links a 403 or 404 usually means the resolved stream URL is
                // no longer valid. The group moves to status 8, all chunks are dropped, and
                // fetchVideoInfo resolves fresh URLs instead of failing the item.
                if (httpStatus == 403 || httpStatus == 404) {
                    final String label = group.getLabel();
                    if (label != null && !label.isEmpty() && (label.contains("nico.ms")
                            || label.contains("nicovideo.") || label.contains("youtu.be/") || label.contains("youtube.com/"))) {
                        group.setStatus(8);
                        removeThreads();
                        fetchVideoInfo();
                        return;
                    }
                }
                // Any other status of 400 or more goes to the failure path below, and splitting is
                // skipped.
                if (httpStatus >= 400) {
                    sendFailureMessage(httpStatus, response.getAllHeaders(), null, null);
                    return;
                }
                // A usable response cancels any pending retry for this task.
                retryHandler.removeCallbacks(retryRunnable);
                // Defaults to 0, so a response without Content-Length still reaches
                // splitIntoThreads with length 0 and marks the task as not resumable.
                downloadedSizes.put(itemId, 0L);
                for (NameValuePair header : response.getAllHeaders()) {
                    final String key = header.getName();
                    if ("Content-Length".equalsIgnoreCase(key))
                        downloadedSizes.put(itemId, Long.parseLong(header.getValue()));
                    else if ("Accept-Ranges".equalsIgnoreCase(key) || "Content-Range".equalsIgnoreCase(key)) {
                        // Multi-chunk download is enabled only if the header value is exactly
                        // "bytes", compared without regard to case. The flag is task-wide and is
                        // never reset to false here.
                        if (header.getValue().equalsIgnoreCase("bytes"))
                            multiThreadEnabled = true;
                    } else if ("Content-Type".equalsIgnoreCase(key)) {
                        contentTypes.put(itemId, header.getValue());
                        String ct = contentTypes.get(itemId);
                        // Non-video types are checked against the allowed types for the referer
                        // (or just "video" when none are configured). A match is rewritten to
                        // "video"; for example "audio/mp4" with "audio" allowed is stored as
                        // "video", which also affects how MergeTask later picks its inputs.
                        if (ct != null && !ct.contains("video")) {
                            String[] allowedContentTypes = MovieBoxApplication.getInstance().getContentTypes(threadItem.getSummary());
                            if (allowedContentTypes.length == 0) allowedContentTypes = new String[]{"video"};
                            for (String allowedContentType : allowedContentTypes) {
                                ct = contentTypes.get(itemId);
                                if (ct != null && ct.contains(allowedContentType)) {
                                    contentTypes.put(itemId, "video");
                                    break;
                                }
                            }
                        }
                    }
                }
                Long len = downloadedSizes.get(itemId);
                if (len != null && len <= 0) resumable = false;
                String ct = contentTypes.get(itemId);
                // The extension comes from the subtype, so "video/mp4" gives "<itemId>.mp4". A
                // value rewritten to plain "video" has no subtype, and the name stays
                // "<itemId>.bin".
                if (ct != null && multiThreadEnabled)
                    setFileExtension(itemId, ct);
                // len is never null at this point because of the default put above, so every
                // accepted response leads to a split.
                if (len != null) splitIntoThreads(itemId, len);
            }

            @Override
            public void sendProgressMessage(long progress, long size) {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void sendSuccessMessage(int code, Header[] headers, byte[] body) {

            }

            @Override
            public void sendFailureMessage(int code, Header[] headers, byte[] body, Throwable throwable) {
                // A 403 or 404 marks the item with status 3, which through setItemStatus also
                // cancels the whole download. Any other failure repeats the same probe after 5
                // seconds.
                if (code == 403 || code == 404) {
                    setItemStatus(3, itemId);
                } else {
                    retryRunnable = () -> retryRequest(threadItem, itemId);
                    retryHandler.postDelayed(retryRunnable, 5000);
                }
            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {
            }

            @Override
            public void sendCancelMessage() {
                // A cancelled probe still triggers the item's next chunk, so a chunk list that
                // already exists keeps progressing.
                triggerNextThread(itemId);
            }

            private void retryRequest(ThreadItemEntity threadItem, String itemId) {
                requestChunk(threadItem, itemId);
            }
        };
        // The shorter overload is used when there are no headers to send.
        if (stockArr.length == 0) {
            mHttpClient.get(context, url, responseHandler);
        } else {
            mHttpClient.get(context, url, stockArr, null, responseHandler);
        }
    }

    /**
     * Prepares and sends the probe for the item at index. The URL comes from the group's tag names
     * at the same index, so both lists must have at least index+1 entries or nothing happens.
     */
    private void startItem(int index) {
        // Check network.
        final boolean allowedDown3g = PrefsHelper.getBooleanPref(context, "MovieBox", "3GDownload", true);
        // With no validated network, or with only mobile data while the "3GDownload" preference is
        // off, the same index is retried every 5 seconds until conditions allow.
        if (DownloadUtils.isNetworkUnvalidated(context) || (!allowedDown3g && DownloadUtils.isOnlyMobileNetwork(context))) {
            mainHandler.postDelayed(()->startItemLater(index), 5000);
            return;
        }
        if (index >= group.getTagNames().size() || index >= group.getItems().size())
            return;
        // Every later progress update for this item writes into this array, and a fresh probe
        // resets its counts to zero.
        long[] bytesPerThread = new long[threadCount];
        for (int i = 0; i < threadCount; i++) bytesPerThread[i] = 0;
        bytesByItem.put(group.getItems().get(index).getItemId(), bytesPerThread);
        String url = group.getTagNames().get(index);
        String path = String.format("%s.bin", group.getItems().get(index).getItemId());
        String itemId = group.getItems().get(index).getItemId();
        fileNames.put(itemId, path);
        // The probe is built as chunk index 0 with start 0 and end -1, which requestChunk treats
        // as a whole-resource request with no Range header.
        ThreadItemEntity threadItem = new ThreadItemEntity();
        threadItem.setReplyCount(0);
        threadItem.setViewCount(0);
        threadItem.setCreateTime(0);
        threadItem.setLastActive(0);
        threadItem.setUpdateTime(-1);
        threadItem.setAuthorAvatar(path);
        threadItem.setAuthor(url);
        threadItem.setReplies(group.getExtras());
        threadItem.setSummary(group.getLabel());
        // The list must exist before the probe so that a cancel callback or a later split can find
        // it.
        List<FileDownloader> threads = threadsByItem.get(itemId);
        if (threads == null) {
            threads = Collections.synchronizedList(new LinkedList<>());
            threadsByItem.put(itemId, threads);
        }
        requestChunk(threadItem, group.getItems().get(index).getItemId());
    }

    /**
     * Turns one probed item into chunk downloaders and starts the first chunk. Chunk i covers
     * bytes i*chunkSize through (i+1)*chunkSize-1, and the last chunk takes the remainder. For
     * example, 25,000,000 bytes over 12 chunks gives a chunkSize of 2,083,333, and chunk 11 covers
     * bytes 22,916,663–24,999,999, which is 2,083,337 bytes.
     */
    private void splitIntoThreads(String itemId, long totalBytes) {
        DownloadingItemEntity item = new DownloadingItemEntity();
        for (DownloadingItemEntity it : group.getItems()) {
            if (it.getItemId().equals(itemId)) {
                item = it;
                break;
            }
        }
        // A fresh entity stands in when no item matches, and an empty id then stops the method.
        if (TextUtils.isEmpty(item.getItemId())) return;
        item.setLength(totalBytes);
        // Adds this item's probed length, so with several items the figure grows by each item's
        // length as its probe returns.
        downloadedBytes += totalBytes;
        this.totalBytes = 0;
        for (DownloadingItemEntity it : group.getItems()) {
            this.totalBytes += it.getLength();
        }
        group.setTotalSize(this.totalBytes);
        List<FileDownloader> threads = threadsByItem.get(item.getItemId());
        if (threads == null) {
            threads = Collections.synchronizedList(new LinkedList<>());
            threadsByItem.put(item.getItemId(), threads);
        }
        // Splitting needs range support and more than 10 MiB (10,485,760 bytes); anything smaller
        // or without ranges becomes a single chunk. This local count never exceeds the field, so
        // each chunk index fits the progress array.
        int threadCount = (multiThreadEnabled && item.getLength() > 10 * 1024 * 1024) ? this.threadCount : 1;
        // With length 0 the chunkSize is 0 and the single chunk runs from 0 to -1, a zero-length
        // range that triggerNextThread and MergeTask treat as complete.
        int chunkSize = (int) (item.getLength() / threadCount);
        for (int i = 0; i < threadCount; i++) {
            long startByte = i * (long) chunkSize;
            long endByte = (i + 1) * (long) chunkSize - 1;
            if (i == threadCount - 1) endByte = item.getLength() - 1;
            ThreadItemEntity threadItem = new ThreadItemEntity();
            threadItem.setThreadId(group.getGroupId());
            threadItem.setThreadTitle(item.getItemId());
            threadItem.setReplyCount(i);
            // Each chunk starts with the item's current status, so a status of 0, 3 or 4 makes it
            // eligible to start in triggerNextThread.
            threadItem.setViewCount(item.getRetryCount());
            threadItem.setCreateTime(startByte);
            threadItem.setUpdateTime(endByte);
            threadItem.setLastActive(0);
            threadItem.setLastReplyTime(endByte - startByte + 1);
            threadItem.setAuthor(item.getSourceUrl());
            threadItem.setReplies(group.getExtras());
            threadItem.setSummary(group.getLabel());
            if (threadCount == 1) {
                // 0 -> single thread
                threadItem.setLevel(0);
            } else {
                // 1 -> multiple threads
                threadItem.setLevel(1);
            }
            FileDownloader fileDownloader = new FileDownloader();
            fileDownloader.setThreadItem(threadItem);
            fileDownloader.setContext(context);
            fileDownloader.setCallback(this);
            threads.add(fileDownloader);
            // Temp file name is "<groupId>.<itemId>.<index>", with the index padded to three
            // digits, e.g. chunk 7 ends in ".007".
            threadItem.setAuthorAvatar(String.format(Locale.US, "%s.%s.%03d", group.getGroupId(), itemId, threadItem.getReplyCount()));
            File file = new File(StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), threadItem.getAuthorAvatar()));
            if (file.isFile() && file.exists()) {
                long localBytes = file.length();
                long totalNeeded = threadItem.getUpdateTime() - threadItem.getCreateTime() + 1;
                // A leftover file longer than its range cannot belong to this split and is
                // deleted. A shorter or equal one is kept, and its size is counted as progress so
                // the chunk resumes from there.
                if (localBytes > totalNeeded) {
                    if (file.delete()) {
                        Log.d("File Delete", "Success delete file");
                    }
                } else if (file.canWrite()) {
                    long[] bytesArr = bytesByItem.get(itemId);
                    if (bytesArr != null) bytesArr[threadItem.getReplyCount()] = localBytes;
                }
            }
        }
        broadcastProgress(itemId);
        // Counters are reset for the new split before the first chunk is triggered; the total
        // becomes non-zero here, which allows triggerNextThread to complete the item.
        activeThreadCounts.put(itemId, 0);
        threadTotals.put(itemId, threadCount);
        lastActiveThread.put(itemId, -1);
        triggerNextThread(itemId);
    }

    /**
     * param is a Content-Type such as "video/webm". Only a value with exactly one slash yields an
     * extension, and with the filter applied "video/x-matroska; codecs=x" becomes
     * "x-matroskacodecsx".
     */
    private void setFileExtension(String itemId, String param) {
        String[] parts = param.split("/");
        String f = parts.length == 2 ? parts[1] : "";
        // Keep only characters that are safe in a file name and in the ffmpeg command
        f = f.replaceAll("[^A-Za-z0-9.+-]", "");
        if (!"".equals(f)) {
            String path = String.format("%s." + f, itemId);
            fileNames.put(itemId, path);
        }
    }

    private void startItemLater(int index) {
        startItem(index);
    }

    /**
     * Runs 30 seconds after a YouTube fetch starts and cancels pending fetcher work only if no
     * result has arrived by then.
     */
    private void onFetchTimeout() {
        if (fetchingInfo) YoutubeDlFetcher.cancelPending();
    }

    /**
     * Result of the registry extractor. A cancelled group (status 5) or an empty list is ignored;
     * otherwise the first entry's URLs replace the tag names and the download restarts in resume
     * mode.
     */
    private void onExtractorResult(ArrayList<ClaVideoInfo> list, boolean err) {
        fetchingInfo = false;
        if (group.getStatus() == 5)
            return;  // task was cancelled while async fetch was in progress

        if (list == null || list.isEmpty()) return;
        ClaVideoInfo info = list.get(0);
        group.setTagNames(info.getUrls());
        group.getItems().get(0).setSourceUrl(info.getUrls().get(0));
        startDownload(true);
    }

    /**
     * The item started is chosen by nextThreadIndex, not by itemId. startDownload posts these
     * calls in item order after resetting the index to 0, and zeroing the captured item's total
     * stops it from being marked done before its new split.
     */
    private void startNextItemThread(String itemId) {
        if (nextThreadIndex < group.getItems().size() && nextThreadIndex < group.getTagNames().size()) {
            threadTotals.put(itemId, 0);
            startItem(nextThreadIndex);
            nextThreadIndex++;
        }
    }

    /**
     * Moves the group to status 5 and saves it, then stops and forgets every chunk downloader. A
     * fetch result arriving later sees status 5 and is discarded.
     */
    public void cancelDownload() {
        group.setStatus(5);
        PlaylistStore.getInstance(context).updateDownloadingGroupProgress(group);
        for (DownloadingItemEntity item : group.getItems()) {
            final String itemId = item.getItemId();
            List<FileDownloader> threads = threadsByItem.get(itemId);
            if (threads != null) {
                for (FileDownloader download : threads) {
                    download.stop();
                }
                threads.clear();
            }
            threadsByItem.remove(itemId);
        }
        retryHandler.removeCallbacks(retryRunnable);
        callback.onUpdate();
    }

    /**
     * Asks each chunk downloader to retry later unless the group is paused (status 2). Chunk lists
     * are kept, so triggerNextThread can pick them up again.
     */
    void stopThreads() {
        if (group.getStatus() != 2) {
            for (DownloadingItemEntity item : group.getItems()) {
                final String itemId = item.getItemId();
                List<FileDownloader> threads = threadsByItem.get(itemId);
                if (threads != null) {
                    for (FileDownloader download : threads) {
                        download.retryLater();
                    }
                }
            }
        }
        retryHandler.removeCallbacks(retryRunnable);
        callback.onUpdate();
    }

    /**
     * Re-resolves stream URLs for the group label. Re-entry and cancelled groups (status 5) are
     * rejected. YouTube links go through the youtube-dl fetcher with a timeout; other links go
     * through the extractor registry, and if it returns no extractor nothing restarts.
     */
    void fetchVideoInfo() {
        if (fetchingInfo || group.getStatus() == 5) return;
        final String url = group.getLabel();
        if (TextUtils.isEmpty(url)) return;

        if (url.contains("youtu.be/") || url.contains("youtube.com/")) {
            // Schedule a timeout in case the worker thread hangs
            uiHandler.postDelayed(() -> onFetchTimeout(), 30000);
            fetchingInfo = true;
            YoutubeDlFetcher.extractAsync(url, null, new YoutubeDlFetcher.VideoInfoCallback() {
                @Override
                public void onSuccess(ArrayList<ClaVideoInfo> list) {
                    fetchingInfo = false;
                    uiHandler.removeCallbacksAndMessages(null);
                    // Guard: task may have been cancelled while worker was running
                    if (group.getStatus() == 5) return;
                    if (list == null || list.isEmpty()) return;
                    // Old chunk files were downloaded from the stale URLs, so the group's temp
                    // folder is deleted before the restart.
                    StorageHelper.getInstance(context).deleteFolder(new File(StorageHelper.getInstance(context).getTempPath(group.getGroupId())));
                    Log.d("youtubedl", "success fetching video info!");
                    // For a single item the first entry's URLs are used, and its duration is
                    // written into the size and length fields.
                    if (group.getItems().size() == 1) {
                        ClaVideoInfo info = list.get(0);
                        group.setTagNames(info.getUrls());
                        group.setTotalSize(info.getDuration());
                        DownloadingItemEntity item = group.getItems().get(0);
                        item.setSourceUrl(info.getUrls().get(0));
                        item.setLength(info.getDuration());
                    } else if (list.size() > 1) {
                        ClaVideoInfo secondInfo = list.get(1);
                        if (list.size() > 2) {
                            ClaVideoInfo thirdInfo = list.get(2);
                            if (thirdInfo.getUrls().size() == 2) {
                                if (secondInfo.getUrls().size() != 2 || thirdInfo.getDuration() < secondInfo.getDuration())
                                    secondInfo = list.get(2);
                            }
                        }
                        // Items 0 and 1 are updated only from an entry with exactly two URLs.
                        // Otherwise the old tag names stay, and the restart below still runs.
                        if (secondInfo.getUrls().size() == 2) {
                            group.setTagNames(secondInfo.getUrls());
                            group.setTotalSize(secondInfo.getDuration());
                            group.getItems().get(0).setSourceUrl(secondInfo.getUrls().get(0));
                            group.getItems().get(1).setSourceUrl(secondInfo.getUrls().get(1));
                        }
                    }
                    startDownload(true);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.d("youtubedl", ((e != null) ? e.toString() : "") + " onFailure fetching video info!");
                    fetchingInfo = false;
                    uiHandler.removeCallbacksAndMessages(null);
                }
            });
            return;
        }

        // Use the extractor registry for other sites
        ClaVideoExtractor extractor = VideoExtractorRegistry.getInstance()
            .extract(url, (list, err) -> {
                onExtractorResult(list, err);
        });
        
        if (extractor != null) {
            extractor.start();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCallback(DownloadListener callback) {
        this.callback = callback;
    }

    /**
     * Starts or restarts every item. It checks storage permissions and sets status 3, then either
     * probes each item again, staggered by 2 seconds, or re-splits items whose chunk lists already
     * exist, using their remembered lengths. When permissions are missing, the only effect is the
     * permission-request broadcast.
     */
    public void startDownload(boolean resume) {
        ArrayList<String> neededPermission = FileIntents.getMissingStoragePermissions(context);
        if (neededPermission != null) {
            context.sendBroadcast(new Intent("com.lornelio.moviebox.request.storage.permission").setPackage("com.lornelio.moviebox"));
            return;
        }
        if (group.getStatus() != 3) {
            group.setStatus(3);
            PlaylistStore.getInstance(context).updateDownloadingGroupProgress(group);
        }
        callback.onUpdate();
        // All progress counters restart from zero because each probe or split adds its figures
        // again.
        nextThreadIndex = 0;
        downloadedBytes = 0;
        totalBytes = 0;
        bytesByItem.clear();
        for (int i = 0; i < group.getItems().size(); i++) {
            final String itemId = group.getItems().get(i).getItemId();
            List<FileDownloader> threads = threadsByItem.get(itemId);
            if (resume || threads == null || threads.isEmpty()) {
                // Item i is probed after i*2000 ms, so item 0 starts at once, item 1 after 2 s and
                // item 2 after 4 s.
                mainHandler.postDelayed(() -> startNextItemThread(itemId), (long) i * 2000);
            } else {
                // The old chunk list is discarded so that splitIntoThreads builds a fresh one
                // instead of appending to it. If no probed length is known, the item is left with
                // no chunks.
                threadsByItem.remove(itemId);
                long[] bytesPerThread = new long[threadCount];
                for (int j = 0; j < threadCount; j++) bytesPerThread[j] = 0;
                bytesByItem.put(itemId, bytesPerThread);
                Long len = downloadedSizes.get(itemId);
                if (len != null) splitIntoThreads(itemId, len);
                triggerNextThread(itemId);
            }
        }
    }

    /**
     * Starts every downloader of the item whose chunk index equals threadIndex.
     */
    public void resumeMatchingThreads(Context context, String itemId, int threadIndex) {
        List<FileDownloader> threads = threadsByItem.get(itemId);
        if (threads == null) return;
        for (FileDownloader download : threads) {
            int replyCount = download.getThreadItem().getReplyCount();
            if (replyCount == threadIndex) {
                download.start2();
            }
        }
    }

    /**
     * Starts at most one chunk per call, or marks the item done. The first pass takes the first
     * chunk with status 0, 3 or 4. If there is none, chunks with status 2 are checked against
     * their temp files: an incomplete or missing file puts the chunk back to status 3 so it can
     * run, and a full-size file counts as done.
     */
    public void triggerNextThread(String itemId) {
        List<FileDownloader> threads = threadsByItem.get(itemId);
        if (threads == null) return;
        // Locks on the synchronized list itself, the same lock its own methods use, so chunk
        // downloaders cannot be added or cleared during the scans.
        synchronized (threads) {
            try {
                FileDownloader nextDownload = null;
                for (FileDownloader download : threads) {
                    if (download.getThreadItem().getViewCount() == 0 || download.getThreadItem().getViewCount() == 3 || download.getThreadItem().getViewCount() == 4) {
                        nextDownload = download;
                        break;
                    }
                }
                int doneCount = 0;
                if (nextDownload == null) {
                    for (FileDownloader download : threads) {
                        if (download.getThreadItem().getViewCount() == 2) {
                            File file = new File(StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), download.getThreadItem().getAuthorAvatar()));
                            if (file.isFile() && file.exists()) {
                                long localSize = file.length();
                                long startByte = download.getThreadItem().getUpdateTime() - download.getThreadItem().getCreateTime() + 1;
                                // A range length of 0 or less (the empty single chunk) counts as
                                // done without comparing sizes.
                                if (startByte <= 0 || localSize == startByte) {
                                    doneCount++;
                                } else {
                                    download.getThreadItem().setViewCount(3);
                                    // The loop does not stop here, so when several status-2 chunks
                                    // are incomplete, the last one in the list is chosen.
                                    nextDownload = download;
                                }
                            } else {
                                download.getThreadItem().setViewCount(3);
                                nextDownload = download;
                            }
                        }
                    }
                }
                if (nextDownload != null) {
                    Integer lastReply = lastActiveThread.get(itemId);
                    // The same chunk index is not started twice in a row while it runs, which
                    // stops repeated triggers from launching it again.
                    if (lastReply == null || lastReply != nextDownload.getThreadItem().getReplyCount()) {
                        lastActiveThread.put(itemId, nextDownload.getThreadItem().getReplyCount());
                        Integer active = activeThreadCounts.get(itemId);
                        if (active != null) activeThreadCounts.put(itemId, active + 1);
                        resumeMatchingThreads(context, itemId, nextDownload.getThreadItem().getReplyCount());
                    }
                } else {
                    // Chunks in any other status (1 or 6) are neither started nor counted as done,
                    // so while one exists the done count stays below the total. For example, 12
                    // chunks with full files and 0 active give a done count of 12, which equals
                    // the total of 12, and the item gets status 2.
                    Integer total = threadTotals.get(itemId);
                    if (total != null && total > 0 && doneCount > 0) {
                        Integer active = activeThreadCounts.get(itemId);
                        if (active != null && active <= 0 && total == doneCount) {
                            setItemStatus(2, itemId);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("triggerNextThread", "Error: ", e);
            }
        }
    }

    /**
     * Sends at most one progress broadcast per second; updates inside that window are dropped, not
     * queued. lastProgressTime moves only when a broadcast is actually sent.
     */
    public void broadcastProgress(final String itemId) {
        long now = System.currentTimeMillis();
        if (now - lastProgressTime < 1000) return;
        long downloaded = 0;
        for (int i = 0; i < group.getItems().size(); i++) {
            final String key = group.getItems().get(i).getItemId();
            if (bytesByItem.containsKey(key)) {
                long[] bytesPerThread = bytesByItem.get(key);
                if (bytesPerThread != null) for (int j = 0; j < threadCount; j++)
                    downloaded += bytesPerThread[j];
            }
        }
        lastProgressTime = now;
        Intent broadcastIntent = new Intent("com.lornelio.moviebox.download.progress.update");
        broadcastIntent.setPackage("com.lornelio.moviebox");
        broadcastIntent.putExtra("TaskHid", group.getGroupId());
        // TaskPercent carries the summed byte count across every item's chunks, and TaskSize
        // carries the summed probed lengths.
        broadcastIntent.putExtra("TaskPercent", downloaded);
        broadcastIntent.putExtra("TaskSize", downloadedBytes);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Records the status on the matching item and reports every status other than 2 to the
     * callback. Status 3 cancels the whole download.
     */
    public void setItemStatus(int threadStatus, String itemId) {
        boolean allSuccess = true;
        for (DownloadingItemEntity item : group.getItems()) {
            if (item.getItemId().equals(itemId))
                item.setRetryCount(threadStatus);
            // Each item's status is checked after the update in the same iteration, so the item
            // just set to 2 counts toward allSuccess.
            if (item.getRetryCount() != 2) allSuccess = false;
        }
        if (threadStatus != 2) {
            callback.onStatusChanged(group.getGroupId(), threadStatus, fileNames.get(itemId));
            if (threadStatus == 3) cancelDownload();
        }
        // When all items have status 2, a merge runs: for one item only for itemId, otherwise one
        // MergeTask per item, and the last to finish starts muxing.
        if (allSuccess) {
            if (group.getItems().size() <= 1) {
                AppUtils.executeTask(new MergeTask(itemId), new Void[0]);
            } else {
                for (DownloadingItemEntity item : group.getItems()) {
                    AppUtils.executeTask(new MergeTask(item.getItemId()), new Void[0]);
                }
            }
        }
    }

    /**
     * Receives chunk reports. Ending statuses 2, 3 and 4 release the active slot and, if this
     * chunk was the last one started, allow it to start again. Statuses 1, 2, 3, 4 and 6 are
     * stored on the chunk. Status 5 stores totalTime as the chunk's downloaded bytes and
     * broadcasts progress. Status 8 replaces the chunk's end byte with totalTime. Only the first
     * chunk with a matching index is updated.
     */
    public void updateThreadStatus(int threadStatus, long totalTime, String itemId, int threadIndex) {
        if (threadStatus == 4 || threadStatus == 2 || threadStatus == 3) {
            Integer active = activeThreadCounts.get(itemId);
            if (active != null) activeThreadCounts.put(itemId, active - 1);
            // The ended chunk may be started again.
            if (Integer.valueOf(threadIndex).equals(lastActiveThread.get(itemId))) lastActiveThread.put(itemId, -1);
        }
        List<FileDownloader> threads = threadsByItem.get(itemId);
        if (threads == null) return;
        try {
            for (FileDownloader download : threads) {
                if (download.getThreadItem().getReplyCount() == threadIndex) {
                    switch (threadStatus) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            download.getThreadItem().setViewCount(threadStatus);
                            break;
                        case 5: {
                            long[] bytesArr = bytesByItem.get(itemId);
                            // The array is indexed by chunk index; an index outside it throws, and
                            // the catch below swallows the exception.
                            if (bytesArr != null) bytesArr[threadIndex] = totalTime;
                            broadcastProgress(itemId);
                            return;
                        }
                        case 8: {
                            download.getThreadItem().setUpdateTime(totalTime);
                            return;
                        }
                    }
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same teardown as cancelDownload but without changing or saving the group status; used before
     * re-resolving URLs so the refreshed download can rebuild its chunks.
     */
    public void removeThreads() {
        for (DownloadingItemEntity item : group.getItems()) {
            final String itemId = item.getItemId();
            List<FileDownloader> threads = threadsByItem.get(itemId);
            if (threads != null) {
                for (FileDownloader download : threads) {
                    download.stop();
                }
                threads.clear();
            }
            threadsByItem.remove(itemId);
        }
        retryHandler.removeCallbacks(retryRunnable);
        callback.onUpdate();
    }

    public DownloadingGroupEntity getGroup() {
        return group;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isResumableState() {
        return resumable;
    }

    public boolean isStarted() {
        return resumable;
    }

    /**
     * Moves the group to status 2 and saves it, then cancels each chunk downloader. The chunk
     * lists stay, so a later startDownload(false) re-splits from the remembered lengths, and
     * stopThreads is skipped while paused.
     */
    public void pauseDownload() {
        if (group.getStatus() != 2) {
            group.setStatus(2);
            PlaylistStore.getInstance(context).updateDownloadingGroupProgress(group);
        }
        for (DownloadingItemEntity item : group.getItems()) {
            final String itemId = item.getItemId();
            List<FileDownloader> threads = threadsByItem.get(itemId);
            if (threads != null) {
                for (FileDownloader download : threads) {
                    download.cancel();
                }
            }
        }
        retryHandler.removeCallbacks(retryRunnable);
        callback.onUpdate();
    }

    @SuppressLint("StaticFieldLeak")
    private class MergeTask extends AsyncTask<Void, Void, Boolean> {
        private final String itemId;
        MergeTask(String itemId) { this.itemId = itemId; }

        @Override
        protected Boolean doInBackground(Void[] params) {
            List<FileDownloader> threads = threadsByItem.get(itemId);
            if (threads == null) return false;
            // Before writing, every chunk file must exist, and unless its range length is 0 it
            // must match that length exactly. Any mismatch reports failure, which cancels the
            // download.
            for (int i = 0; i < threads.size(); i++) {
                FileDownloader download = threads.get(i);
                File file = new File(StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), download.getThreadItem().getAuthorAvatar()));
                if (!file.isFile() || !file.exists()) return false;
                long localSize = file.length();
                long startByte = download.getThreadItem().getUpdateTime() - download.getThreadItem().getCreateTime() + 1;
                if (startByte != 0 && localSize != startByte) return false;
            }
            // The output lives in the group's temp folder under the item's file name, and any old
            // file there is replaced.
            File outputFile = new File(StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), fileNames.get(itemId)));
            if (outputFile.isFile() && outputFile.exists() && outputFile.delete()) {
                Log.d("File Delete", "Success delete file");
            }
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(outputFile, false);
                // Chunks are copied in list order, which is chunk-index order from
                // splitIntoThreads. Each chunk file is deleted once its bytes are copied, so a
                // failure partway through leaves some chunks gone.
                for (int i = 0; i < threads.size(); i++) {
                    FileDownloader download = threads.get(i);
                    File file = new File(StorageHelper.getInstance(context).getTempFilePath(group.getGroupId(), download.getThreadItem().getAuthorAvatar()));
                    InputStream input = new FileInputStream(file);
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1)
                        output.write(buffer, 0, bytesRead);
                    input.close();
                    if (file.delete()) {
                        Log.d("File Delete", "Success delete file");
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * ffmpeg success gives status 2 and anything else status 3. On success the file at outPath
         * is deleted and the timestamped ".mp4" output is renamed to take its place.
         */
        private void onFfmpegDone(String outPath, String dirPath, long timestamp,
                String videoName, FFmpegSession session) {
            int status = ReturnCode.isSuccess(session.getReturnCode()) ? 2 : 3;
            File finalFile = new File(outPath);
            if (status == 2 && finalFile.delete() && new File(dirPath + timestamp + ".mp4").renameTo(finalFile)) {
                Log.d("Rename", "Success rename file.");
            }
            callback.onStatusChanged(group.getGroupId(), status, videoName);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (group.getItems().size() > 1) {
                    threadsByItem.remove(itemId);
                    // Muxing starts only when every item's chunk list has been removed, i.e. after
                    // the last item's merge.
                    if (threadsByItem.isEmpty()) {
                        String videoName = "", audioName = "";
                        for (DownloadingItemEntity item : group.getItems()) {
                            String content = contentTypes.get(item.getItemId());
                            if (content != null) {
                                // The first video-typed file becomes the video input, and a later
                                // video-typed or audio-typed file becomes the audio input. Types
                                // rewritten to "video" during probing therefore land here as a
                                // second video, which is used as the audio input.
                                if (content.contains("video")) {
                                    if (videoName == null || videoName.isEmpty())
                                        videoName = fileNames.get(item.getItemId());
                                    else
                                        audioName = fileNames.get(item.getItemId());
                                } else if (content.contains("audio"))
                                    audioName = fileNames.get(item.getItemId());
                            }
                        }
                        String dir = StorageHelper.getInstance(context).getTempPath(group.getGroupId());
                        String videoPath = dir + "/" + videoName;
                        String audioPath = dir + "/" + audioName;
                        long timestamp = System.currentTimeMillis();
                        // No separator comes before the timestamp, so for a dir of "/t/g1" and a
                        // timestamp of 12345 the output is "/t/g112345.mp4", beside the folder
                        // rather than inside it.
                        String outPath = dir + timestamp + ".mp4";
                        final String dirPath = dir;
                        final long capturedTs = timestamp;
                        final String capturedVideoName = videoName;
                        String cmd;
                        // For a "dash/webm" save path the codec options come from the
                        // "webm_to_mp4_cmd" config (default "-c copy"); other paths always use
                        // stream copy.
                        if (group.getSavePath().equalsIgnoreCase("dash/webm")) {
                            String template = MovieBoxApplication.getInstance().getConfigString("webm_to_mp4_cmd", "-c copy");
                            cmd = "-i \"" + videoPath + "\" -i \"" + audioPath + "\" " + template + " \"" + outPath + "\"";
                        } else {
                            cmd = "-i \"" + videoPath + "\" -i \"" + audioPath + "\" -c copy \"" + outPath + "\"";
                        }
                        // The done handler receives videoPath, so on success the muxed file takes
                        // the video file's path and name.
                        FFmpegKit.executeAsync(cmd, session ->
                                onFfmpegDone(videoPath, dirPath, capturedTs, capturedVideoName, session));
                        // Status 9 is set right after the async ffmpeg call is queued, before it
                        // finishes.
                        group.setStatus(9);
                        MovieBoxApplication.getInstance().sendBroadcast(new Intent("com.lornelio.moviebox.download.attach").setPackage("com.lornelio.moviebox"));
                    }
                } else {
                    // For a single item, success is reported only once no other chunk list
                    // remains.
                    threadsByItem.remove(itemId);
                    if (threadsByItem.isEmpty())
                        callback.onStatusChanged(group.getGroupId(), 2, fileNames.get(itemId));
                }
            } else {
                // Failure is reported under the first item's file name, whichever item failed, and
                // the whole download is cancelled.
                callback.onStatusChanged(group.getGroupId(), 3, fileNames.get(group.getItems().get(0).getItemId()));
                cancelDownload();
            }
            super.onPostExecute(success);
        }

        @Override
        protected void onCancelled() {
            // A cancelled merge is handled the same as a failed one.
            callback.onStatusChanged(group.getGroupId(), 3, fileNames.get(group.getItems().get(0).getItemId()));
            cancelDownload();
            super.onCancelled();
        }
    }
}
