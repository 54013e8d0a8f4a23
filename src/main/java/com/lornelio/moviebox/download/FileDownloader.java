/*
 * Downloads one byte range of a remote file into a temp file with loopj's AsyncHttpClient, resumes
 * from whatever the temp file already holds, and reports progress and outcome to a DownloadTask.
 * Context, callback and the ThreadItemEntity must be set before start2 or startDownload runs.
 * startDownload checks the network, works out the resume point and the request headers, then
 * issues a GET. That request's anonymous FileAsyncHttpResponseHandler writes the body and drives
 * the status callbacks. Retries go through one Runnable posted on a main-looper Handler, and the
 * delayed flag tells onFinish that a retry is already scheduled, so it must not report.
 */
package com.lornelio.moviebox.download;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.media.DownloadUtils;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDownloader {

    public AsyncHttpClient client;
    public Context context;
    /**
     * Set when a retry of startDownload has been posted, so onFinish returns without reporting;
     * startDownload clears it once the network check passes.
     */
    boolean delayed;
    boolean finished;
    /**
     * Holds the status code of the most recent failed response.
     */
    int httpStatus;

    /**
     * Bytes already in the temp file when the request was built; onProgress adds this to the
     * handler's count so the callback sees the position within the whole range.
     */
    public long resumeOffset;
    /**
     * Outcome code: onSuccess sets 2, and onFailure or a failed directory creation sets 3;
     * onFinish reads it to decide what to report.
     */
    public int state;
    ThreadItemEntity threadItem;
    /**
     * True until the first chunk of a response is written; the handler then calls
     * triggerNextThread once and clears it. onPreProcessResponse sets it again for each new
     * response.
     */
    boolean startPending;
    /**
     * Passed to the response handler as its append flag, so a resumed download writes after the
     * existing temp bytes instead of replacing them.
     */
    private boolean resuming;
    private DownloadTask callback;
    public Handler handler;
    /**
     * One shared instance, so removeCallbacks can drop any pending retry.
     */
    private final Runnable retryTask = this::startDownload;

    public FileDownloader() {
        callback = null;
        // loopj client with the missing-response workaround off and the standard ports 80 for http
        // and 443 for https.
        client = new AsyncHttpClient(false, 80, 443);
        resuming = false;
        finished = false;
        startPending = true;
        delayed = false;
        httpStatus = 0;
        state = 0;
        resumeOffset = 0L;
        // Retries are posted here, so every retried startDownload runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }
    /**
     * Treats the temp file as complete when its length reaches the range size updateTime -
     * createTime + 1, trimming any excess. A size of 0, as with createTime 0 and updateTime -1,
     * counts any existing file as done. Example: createTime 1000 and updateTime 1999 give 1000
     * bytes. A 1000-byte file returns true, a 1200-byte file is cut to 1000 and returns true, and
     * a 400-byte file returns false.
     */
    private boolean isDownloaded()
    {
        // Must match the path startDownload writes to, which is built from the same two keys.
        String tempPath=StorageHelper.getInstance(context).getTempFilePath(threadItem.getThreadId(),threadItem.getAuthorAvatar());
        // check file continue

        File tempFile = new File(tempPath);
        if ((tempFile.isFile() == true) &&
                (tempFile.exists() == true)) {
            long fileLength = tempFile.length();

            if (((threadItem.getUpdateTime()-threadItem.getCreateTime()+1) == 0))
                return true;

            if ((fileLength > (threadItem.getUpdateTime()-threadItem.getCreateTime()+1))) {
                // Larger than the requested range: cut it back to the range size
                StorageHelper.getInstance(context).truncateFile(tempPath, (threadItem.getUpdateTime()-threadItem.getCreateTime()+1));
                return true;
            } else  if ((fileLength == (threadItem.getUpdateTime()-threadItem.getCreateTime()+1))) {
                // already complete
                return true;
            }
        }
        return false;
    }
    /**
     * Dereferences both callback and threadItem, so both must be set before any state is reported.
     */
    private void reportState(int state, long offset) {

        this.callback.updateThreadStatus(state, offset, this.threadItem.getThreadTitle(), this.threadItem.getReplyCount());
    }

    /**
     * These static accessors let the anonymous response handler below reach private members.
     */
    static Runnable getRetryTask(FileDownloader fileDownloader) {
        return fileDownloader.retryTask;
    }

    static DownloadTask getCallback(FileDownloader fileDownloader) {
        return fileDownloader.callback;
    }

    static boolean checkDownloaded(FileDownloader fileDownloader) {
        return fileDownloader.isDownloaded();
    }

    static void notifyState(FileDownloader fileDownloader,int state, long offset) {
        fileDownloader.reportState(state,offset);
    }

    public ThreadItemEntity getThreadItem() {
        return threadItem;
    }


    /**
     * Passing true interrupts running requests, and the copy loop in getResponseData stops at its
     * next read once interrupted. Any pending retry is also removed.
     */
    public void cancel() {
        client.cancelAllRequests(true);
        handler.removeCallbacks(retryTask);
    }

    /**
     * Drops the current request and schedules a fresh startDownload after 5 s. Setting delayed
     * keeps the cancelled request's onFinish from reporting a result.
     */
    void retryLater() {
        client.cancelAllRequests(true);
        handler.removeCallbacks(retryTask);
        delayed = true;
        handler.postDelayed(retryTask, 5000L);
    }

    protected void startDownload() {
        // The "3GDownload" preference defaults to true, which allows downloads over mobile data.
        boolean allowMobile = PrefsHelper.getBooleanPref((Context)this.context, "MovieBox", "3GDownload", true);
        // Proceeds only when DownloadUtils does not flag the network as unvalidated, and either
        // mobile downloads are allowed or the device is not on mobile data alone. Otherwise
        // control falls through to the 5 s re-poll at the end.
        if (!DownloadUtils.isNetworkUnvalidated(this.context) && (allowMobile || !DownloadUtils.isOnlyMobileNetwork(((Context) this.context)))) {


            this.delayed = false;
            // The request URL (getAuthor) and the temp-file key (getAuthorAvatar) must both be
            // non-empty. If anything is missing, the method returns without scheduling a retry.
            if ((threadItem != null) &&
                    (callback != null) &&
                    !((TextUtils.isEmpty(((CharSequence) threadItem.getAuthor())))) &&
                    !((TextUtils.isEmpty(((CharSequence) threadItem.getAuthorAvatar())))
                    )
            )
            {
                this.finished = false;
                String tempPath = StorageHelper.getInstance(this.context).getTempFilePath(this.threadItem.getThreadId(), this.threadItem.getAuthorAvatar());
                // check file continue
                File fi = new File(tempPath);

                // lastReply starts at the range start and ends up as the first byte to request.
                long lastReply = this.threadItem.getCreateTime();
                this.resumeOffset = 0;
                // An existing temp file decides the resume point. Example: range 1000-1999 (1000
                // bytes) with a 400-byte file gives resumeOffset 400 and lastReply 1400. The
                // remaining 1999 - 1400 + 1 = 600 bytes are stored via setLastReplyTime, and the
                // Range header becomes bytes=1400-1999.
                if (((fi.isFile() == true) && (fi.exists() == true))) {
                    resumeOffset = fi.length();

                    // A zero-size range, or a file longer than the range, cannot be resumed, so
                    // the file is deleted and the download restarts from the range start.
                    if (((this.threadItem.getUpdateTime() - this.threadItem.getCreateTime() + 1) == 0)) {
                        if (fi.delete() == true) {
                            Log.d("File Delete", "Success delete file");
                        }
                        this.resumeOffset = 0;
                    }
                    else if ((this.resumeOffset > this.threadItem.getUpdateTime() - this.threadItem.getCreateTime() + 1)) {
                        if (fi.delete() == true) {
                            Log.d("File Delete", "Success delete file");
                        }
                        this.resumeOffset = 0;
                    }
                    else if ((fi.canWrite() == true)) {
                        // A file that already holds the whole range is reported as full progress
                        // and then state 2, and the next item starts without any request being
                        // sent.
                        if ((this.resumeOffset == this.threadItem.getUpdateTime() - this.threadItem.getCreateTime() + 1)) {
                            this.reportState(5, this.resumeOffset);
                            this.reportState(2, 0);
                            this.callback.triggerNextThread(this.threadItem.getThreadTitle());
                            return;
                        }

                        lastReply += this.resumeOffset;
                        threadItem.setLastReplyTime((threadItem.getUpdateTime() - lastReply+1));
                        threadItem.setExpireTime(resumeOffset);
                        this.resuming = true;
                    }
                }

                Header[] headers;
                String temp = "";
                List<Header> lst = new ArrayList<>();
                // A Range header is sent only when the start is non-negative and the end is not
                // -1; with start 0 and end -1 the whole resource is requested.
                if ((this.threadItem.getCreateTime() >= 0) &&
                        (this.threadItem.getUpdateTime() != -1)) {
                    lst.add(new BasicHeader("Range", (("bytes=" + lastReply) + "-") + this.threadItem.getUpdateTime()));
                }
                // WebView cookies are added only when the group's extra headers carry none. They
                // are looked up for the referer page (getSummary) when one exists, otherwise for
                // the request URL itself.
                if (!MovieBoxApplication.getInstance().hasCookieHeader(this.callback.getGroup().getExtras())) {
                    if (TextUtils.isEmpty(((CharSequence) this.threadItem.getSummary())) == false) {
                        temp = CookieManager.getInstance().getCookie(this.threadItem.getSummary());
                    } else {
                        temp = CookieManager.getInstance().getCookie(this.threadItem.getAuthor());
                    }
                }
                if (TextUtils.isEmpty(temp) == false) {
                    lst.add(new BasicHeader("Cookie", temp));
                }

                // The group's extra headers follow Range and Cookie, and Referer is added last.
                if ((this.callback.getGroup().getExtras() != null) && (!this.callback.getGroup().getExtras().isEmpty())) {
                    lst.addAll(this.callback.getGroup().getExtras());
                }
                if (TextUtils.isEmpty(((CharSequence) this.threadItem.getSummary())) == false) {
                    lst.add(new BasicHeader("Referer", this.threadItem.getSummary()));
                }
                Header[] arr = new Header[0];
                headers = lst.toArray(arr);


                // Without its directory the temp file cannot be created, so a failure marks state
                // 3 and reports it before any request is made.
                File parentDir = fi.getParentFile();
                if (parentDir != null) {
                    if ((parentDir.isDirectory() == false) && (parentDir.mkdirs() == false)) {
                        this.state = 3;
                        this.callback.setItemStatus(3, this.threadItem.getThreadTitle());
                        return;
                    }
                }

                FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(((File)fi), resuming) {
                    @Override
                    protected byte[] getResponseData(HttpEntity entity) throws IOException {


                        if (entity == null) {
                            return null;
                        }
                        InputStream instream = entity.getContent();
                        long contentLength = entity.getContentLength();

                        if ((contentLength > FileDownloader.this.threadItem.getLastReplyTime()) && (FileDownloader.this.threadItem.getLastReplyTime() > 0)) {
                            contentLength = FileDownloader.this.threadItem.getLastReplyTime();
                        }

                        // this.append is the resuming flag given to the handler's constructor.
                        FileOutputStream buffer = new FileOutputStream(getTargetFile(), this.append);
                        if (instream != null) {
                            try {
                                byte[] tmp = new byte[4096];
                                int l, count = 0;
                                // do not send messages if request has been cancelled
                                while ((l = instream.read(tmp)) != -1 &&
                                        !Thread.currentThread().isInterrupted()) {
                                    count += l;
                                    if (count > contentLength && contentLength > 0) {
                                        buffer.write(tmp, 0, l - (int) (count - contentLength));
                                        count = (int) contentLength;
                                    } else
                                        buffer.write(tmp, 0, l);
                                    sendProgressMessage(count, (int) contentLength);
                                     // After the first chunk lands, the callback is told to start
                                     // the next item, and this happens once per response.
                                     if(startPending == true) {

                                         FileDownloader.this.getCallback(FileDownloader.this).triggerNextThread(FileDownloader.this.threadItem.getThreadTitle());

                                         startPending = false;
                                     }
                                     if ((count >= contentLength) && (contentLength > 0)) {
                                         break;
                                     }
                                }
                            } finally {
                                // Streams are closed even when a read fails or the thread is
                                // interrupted.
                                AsyncHttpClient.silentCloseInputStream(instream);
                                buffer.flush();
                                AsyncHttpClient.silentCloseOutputStream(buffer);
                            }
                        }
                        return null;
                    }

                    @Override
                    public boolean getUseSynchronousMode() {
                        return false;
                    }

                    @Override
                    public void onCancel() {

                        // A cancelled request is reported as state 4 with offset 0.
                        FileDownloader.this.notifyState(FileDownloader.this,4, 0);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        FileDownloader.this.state = 3;
                        FileDownloader.this.httpStatus = statusCode;
                        if ((statusCode != 403) && (statusCode != 404)) {
                            FileDownloader.this.delayed = true;
                            FileDownloader.this.handler.postDelayed(getRetryTask(FileDownloader.this), 3000L);
                            return;
                        } else {
                            String s = FileDownloader.this.threadItem.getSummary();
                            if (s == null || s.isEmpty()) {
                                return;
                            }

                            if ((s.contains("nico.ms") == true) || (s.contains("nicovideo.") == true) || (s.contains("youtu.be/") == true) || (s.contains("youtube.com/"))) {

                                FileDownloader.this.delayed = true;
                                getCallback(FileDownloader.this).removeThreads();
                                getCallback(FileDownloader.this).fetchVideoInfo();
                                return;
                            } else {
                                this.deleteTargetFile();
                                return;
                            }

                        }


                    }

                    @Override
                    public void onFinish() {
                        if (FileDownloader.this.delayed) {
                            return;
                        }
                        if ((FileDownloader.this.threadItem.getLevel() == 0) &&
                                (FileDownloader.this.state == 2)) {

                            if (FileDownloader.this.checkDownloaded(FileDownloader.this)) {
                                FileDownloader.this.getCallback(FileDownloader.this).setItemStatus(FileDownloader.this.state, FileDownloader.this.threadItem.getThreadTitle());
                            } else {
                                FileDownloader.this.delayed = true;
                                FileDownloader.this.handler.postDelayed(FileDownloader.getRetryTask(FileDownloader.this), 1000L);
                                return;
                            }

                        } else if ((FileDownloader.this.threadItem.getLevel() == 0) &&
                                (FileDownloader.this.state == 3)) {
                            FileDownloader.this.getCallback(FileDownloader.this).setItemStatus(FileDownloader.this.state, FileDownloader.this.threadItem.getThreadTitle());
                        }
                        if ((FileDownloader.this.threadItem.getLevel() == 1)) {
                            if ((FileDownloader.this.state == 2)) {
                                if (FileDownloader.this.checkDownloaded(FileDownloader.this)) {
                                    FileDownloader.this.notifyState(FileDownloader.this,FileDownloader.this.state, 0);
                                } else {
                                    FileDownloader.this.delayed = true;
                                    FileDownloader.this.handler.postDelayed(getRetryTask(FileDownloader.this), 1000L);
                                    return;
                                }
                            } else {
                                FileDownloader.this.notifyState(FileDownloader.this,FileDownloader.this.state, 0);
                            }
                            FileDownloader.this.getCallback(FileDownloader.this).triggerNextThread(FileDownloader.this.threadItem.getThreadTitle());
                        }
                    }

                    @Override
                    public void onPreProcessResponse(ResponseHandlerInterface responseHandler, HttpResponse response) {
                        // Re-arms startPending for each response, so getResponseData triggers the
                        // next item after that response's first chunk.
                        FileDownloader.this.startPending = true;
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // bytesWritten counts only this response, so resumeOffset is added to
                        // report the position within the whole range.
                        FileDownloader.this.threadItem.setLastActive(bytesWritten);
                        FileDownloader.this.notifyState(FileDownloader.this,5, bytesWritten + FileDownloader.this.resumeOffset);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        FileDownloader.this.notifyState(FileDownloader.this,7, 0);
                    }

                    @Override
                    public void onStart() {
                        FileDownloader.this.notifyState(FileDownloader.this,1, 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        FileDownloader.this.state = 2;
                    }
                };
                // The response timeout comes from the app config key "time_out", 30000 ms by
                // default.
                this.client.setResponseTimeout(MovieBoxApplication.getInstance().getConfigInt("time_out", 30000));
                this.client.setEnableRedirects(true);
                // DownloadUtils picks a user agent for each URL; the client's default stays in
                // place when none is returned.
                temp = DownloadUtils.userAgentFor(this.threadItem.getAuthor());
                if (TextUtils.isEmpty(temp) == false) {
                    this.client.setUserAgent(temp);
                }
                // The plain get overload is used when no headers were collected.
                if (headers.length == 0) {
                    this.client.get(this.context, this.threadItem.getAuthor(), (ResponseHandlerInterface)handler);
                } else {
                    this.client.get(this.context, this.threadItem.getAuthor(), headers, null, (ResponseHandlerInterface)handler);
                }
                return;
            }
            return;
        }
        // The network is unsuitable, so the method marks delayed and polls again in 5 s.
        this.delayed = true;
        this.handler.postDelayed(this.retryTask, 5000L);
        return;
    }

    public void setContext(Context value) {
        context = value;
    }

    void setCallback(DownloadTask downloadTask) {
        callback = downloadTask;
    }


    public void setThreadItem(ThreadItemEntity item) {
        threadItem = item;
    }

    public void start2() {
        // loopj's response handlers need a looper thread: a start from a request's thread runs on
        // the main one, where the handler's callbacks then arrive
        if (Looper.myLooper() == null) handler.post(retryTask);
        else startDownload();
    }

    public void stop() {

        // Same steps as cancel: in-flight requests are interrupted and any pending retry is
        // removed.
        this.client.cancelAllRequests(true);
        this.handler.removeCallbacks(this.retryTask);
    }
}
