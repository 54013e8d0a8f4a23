/*
 * Downloads one thread item's file into a temp file and reports progress and outcome to an
 * M3u8DownloadTask notifier, which setNotifier must supply before any start. startDownload builds
 * the Cookie, extra and Referer headers, then either gives a FileAsyncHttpResponseHandler to the
 * AsyncHttpClient or, for URLs that isGoogleVideo accepts, runs its own HttpURLConnection loop on
 * a new thread. That loop posts the same handler callbacks through the handler field. Both paths
 * store the announced length in expireTime and the byte count in lastActive, and trigger the
 * notifier's next thread once the first chunk is written. A generation counter makes callbacks
 * from a superseded or stopped direct download return without effect.
 */
package com.lornelio.moviebox.download;

import app.media.StorageHelper;
import app.media.DownloadUtils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadTask extends FileDownloader {

    /**
     * Until setNotifier fills this, startDownload returns at once without doing anything.
     */
    private M3u8DownloadTask notifier = null;
    /**
     * Counts delayed retries after a 403 on a Google video URL; the delay is retryCount times 3 s,
     * so the fifth retry waits 15 s.
     */
    private int retryCount = 0;
    /**
     * A single Runnable instance, so that handler.removeCallbacks in stop and cancel matches the
     * retry that was posted; a new lambda on each post would not match.
     */
    private final Runnable retryTask2 = this::startDownload;
    // Bumped on every start and cancel so callbacks of an outdated direct download are ignored
    private volatile int generation = 0;
    /**
     * Holds the live direct-path connection so another thread can disconnect it; set on the worker
     * thread and read by the thread that calls stop or cancel.
     */
    private volatile HttpURLConnection connection = null;

    /**
     * Bumps generation first, so callbacks already posted, or checks the worker makes later, see a
     * stale value and return; disconnecting makes a blocked connect or read throw, and that
     * exception is then dropped.
     */
    private void cancelRequest() {
        generation++;
        HttpURLConnection c = connection;
        if (c != null) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Used in place of the AsyncHttpClient: onStart runs on the calling thread before the worker
     * thread is started.
     */
    private void downloadInBackground(final File file, final Header[] headers,
                                      final String userAgent, final FileAsyncHttpResponseHandler handler) {
        // Captured per attempt; every later callback compares it with generation.
        final int myGen = ++generation;
        final String url = threadItem.getAuthor();
        int localTimeout = MovieBoxApplication.getInstance().getConfigInt("time_out", 30000);
        // Values below 1000 are taken as seconds
        final int timeout = (localTimeout < 1000 ? (localTimeout <= 1 ? 1 : localTimeout) * 1000 : localTimeout);
        // The callbacks take a header array, but the response headers are not passed on, so an
        // empty one is given.
        final Header[] emptyHdrs = new Header[0];

        handler.onStart();
        new Thread(() -> runDownload(url, timeout, userAgent, headers, myGen, handler, emptyHdrs, file)).start();
    }

    private void runDownload(String url, int timeout, String userAgent, Header[] headers,
                             int myGen, FileAsyncHttpResponseHandler handler,
                             Header[] emptyHdrs, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting so cancelRequest can also interrupt the wait for the
            // response.
            connection = conn;
            // Only the read timeout follows the config; the connect timeout stays fixed at 15 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(timeout);
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // Any User-Agent among the extra headers is skipped, so the value from DownloadUtils
            // is kept.
            for (Header h : headers) {
                if (!h.getName().equalsIgnoreCase("User-Agent")) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            int statusCode = conn.getResponseCode();

            // Checked after the blocking call because stop or cancel may have run meanwhile;
            // returning here sends no callback, and finally still disconnects.
            if (myGen != generation) return;

            // The status reaches onFailure, which decides whether a 403 is retried or a 403 or 404
            // ends the item.
            if (statusCode >= 300) {
                final int sc = statusCode;
                this.handler.post(() -> reportHttpError(myGen, handler, sc, emptyHdrs, file));
                return;
            }

            final long contentLength = conn.getContentLengthLong();
            // startPending lets the first written chunk trigger the next thread; expireTime gets 0
            // when the length is unknown (getContentLengthLong returns -1).
            startPending = true;
            threadItem.setExpireTime(contentLength > 0 ? contentLength : 0L);
            if (contentLength <= 0) {
                notifier.clearStarted();
            }

            long downloaded = 0L;
            // Opened with append false, so every attempt rewrites the file from byte zero.
            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file, false)) {

                byte[] buf = new byte[16384];
                int n;

                while ((n = is.read(buf)) != -1) {
                    // Checked before each write, so a cancelled attempt stops writing at the next
                    // chunk.
                    if (myGen != generation) return;
                    fos.write(buf, 0, n);
                    downloaded += n;
                    final long d = downloaded;
                    threadItem.setLastActive(d);
                    // One progress post per chunk of up to 16384 bytes.
                    this.handler.post(() -> reportProgress(myGen, handler, d, contentLength));

                    if (startPending) {
                        notifier.triggerNextThread(threadItem.getThreadTitle());
                        startPending = false;
                    }
                }
            }

            // A short body is turned into a failure so it takes the retry path: 600 of 1000 bytes
            // throws, onFailure gets status 0, the file is deleted and a retry follows in 3 s.
            if (contentLength > 0 && downloaded < contentLength) {
                throw new IOException("incomplete: " + downloaded + " of " + contentLength + " bytes");
            }

            final int sc = statusCode;
            this.handler.post(() -> reportSuccess(myGen, handler, sc, emptyHdrs, file));
        } catch (Exception e) {
            // Exceptions from a cancelled attempt, such as the one the disconnect causes, are
            // dropped here.
            if (myGen == generation) {
                this.handler.post(() -> reportException(myGen, handler, emptyHdrs, e, file));
            }
        } finally {
            if (conn != null) {
                // Cleared only if still ours, since a newer attempt may already have stored its
                // own connection.
                if (connection == conn) connection = null;
                conn.disconnect();
            }
        }
    }

    /**
     * The report methods run on the handler thread and recheck generation, because a stop can fall
     * between the post and the run; onFailure or onSuccess always comes before onFinish.
     */
    private void reportHttpError(int myGen, FileAsyncHttpResponseHandler handler,
                                 int statusCode, Header[] emptyHdrs, File file) {
        if (myGen != generation) return;
        handler.onFailure(statusCode, emptyHdrs, new IOException("status code: " + statusCode), file);
        handler.onFinish();
    }

    private void reportProgress(int myGen, FileAsyncHttpResponseHandler handler,
                                long downloaded, long contentLength) {
        if (myGen != generation) return;
        // The handler's onProgress override stores done in lastActive and ignores the second
        // value, here the total length.
        handler.onProgress(downloaded, contentLength);
    }

    private void reportSuccess(int myGen, FileAsyncHttpResponseHandler handler,
                               int statusCode, Header[] emptyHdrs, File file) {
        if (myGen != generation) return;
        handler.onSuccess(statusCode, emptyHdrs, file);
        handler.onFinish();
    }

    private void reportException(int myGen, FileAsyncHttpResponseHandler handler,
                                 Header[] emptyHdrs, Exception e, File file) {
        if (myGen != generation) return;
        // Status 0 matches neither 403 nor 404, so onFailure schedules the 3 s retry.
        handler.onFailure(0, emptyHdrs, e, file);
        handler.onFinish();
    }

    void setNotifier(M3u8DownloadTask dl) {
        notifier = dl;
    }

    private void reportState(int state, long bytesLoaded) {
        // Every state change goes to the notifier with the item's title and reply count.
        notifier.updateThreadStatus(state, bytesLoaded, threadItem.getThreadTitle(), threadItem.getReplyCount());
    }

    @Override
    public void setContext(Context ctx) {
        super.setContext(ctx);
        context = ctx;
    }

    @Override
    public void setThreadItem(ThreadItemEntity item) {
        super.setThreadItem(item);
        threadItem = item;
    }

    @Override
    protected void startDownload() {
        // Cleared so that this attempt's onFinish reports again after an earlier scheduled retry.
        delayed = false;
        // The URL and getAuthorAvatar must both be set; the latter names the temp file.
        if (threadItem == null || notifier == null || TextUtils.isEmpty(threadItem.getAuthor())
                || TextUtils.isEmpty(threadItem.getAuthorAvatar())) {
            return;
        }

        finished = false;
        String tempPath = StorageHelper.getInstance(context).getTempFilePath(threadItem.getThreadId(), threadItem.getAuthorAvatar());
        File file = new File(tempPath);

        // The file is already complete
        if (threadItem.getExpireTime() > 0L && file.exists() && file.length() == threadItem.getExpireTime()) {
            threadItem.setLastActive(threadItem.getExpireTime());
            notifier.onTick(2);
            reportState(2, 0);
            notifier.triggerNextThread(threadItem.getThreadTitle());
            return;
        }

        String cookies = "";
        boolean isGoogle = M3u8DownloadTask.isGoogleVideo(threadItem.getAuthor());
        // Cookies come from CookieManager only when the extra headers carry none, taken for the
        // summary URL when there is one, else for the download URL.
        if (!isGoogle && !MovieBoxApplication.getInstance().hasCookieHeader(threadItem.getReplies())) {
            if (!TextUtils.isEmpty(threadItem.getSummary())) {
                cookies = CookieManager.getInstance().getCookie(threadItem.getSummary());
            } else {
                cookies = CookieManager.getInstance().getCookie(threadItem.getAuthor());
            }
        }

        // Order sent: Cookie, then the item's own headers, then Referer.
        List<Header> headersList = new ArrayList<>();
        if (!TextUtils.isEmpty(cookies)) headersList.add(new BasicHeader("Cookie", cookies));
        if (threadItem.getReplies() != null && !threadItem.getReplies().isEmpty()) {
            headersList.addAll(threadItem.getReplies());
        }
        if (!isGoogle && !TextUtils.isEmpty(threadItem.getSummary())) {
            headersList.add(new BasicHeader("Referer", threadItem.getSummary()));
        }
        Header[] headers = headersList.toArray(new Header[0]);

        FileAsyncHttpResponseHandler fileAsyncHttpResponseHandler = new FileAsyncHttpResponseHandler(file, false) {

            @Override
            public void onStart() {
                reportState(1, 0);
            }

            @Override
            public void onRetry(int retryNo) {
                reportState(7, 0);
            }

            @Override
            public void onFinish(){
                // delayed is true when onFailure has scheduled a retry, so that attempt reports
                // nothing here.
                if (delayed) return;
                // Case 2 falls through into default: success ticks 2, reports state 2 and triggers
                // the next thread, while a failure with no retry only ticks 3 and sets the item
                // status.
                switch (state) {
                    case 3: {
                        notifier.onTick(3);
                        notifier.setItemStatus(3, threadItem.getThreadTitle());
                        break;
                    }
                    case 2: {
                        notifier.onTick(2);
                    }
                    default: {
                        reportState(state, 0);
                        notifier.triggerNextThread(threadItem.getThreadTitle());
                        break;
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                state = 2;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Clearing the file, expireTime and lastActive keeps the next start from taking
                // stale data as complete.
                state = 3;
                httpStatus = statusCode;
                deleteTargetFile();
                threadItem.setExpireTime(0);
                threadItem.setLastActive(0);
                // Google 403s are retried after 3, 6, 9, 12 and 15 s; the sixth 403 falls to the
                // branch below and the item ends.
                if (httpStatus == 403 && M3u8DownloadTask.isGoogleVideo(threadItem.getAuthor()) && retryCount < 5) {
                    retryCount++;
                    delayed = true;
                    FileDownloadTask.this.handler.postDelayed(retryTask2, retryCount * 3000L);
                    return;
                }
                if (httpStatus == 403 || httpStatus == 404) {
                    deleteTargetFile();
                    notifier.setItemStatus(state, threadItem.getThreadTitle());
                    return;
                }
                // Every other status, including 0 from exceptions, retries after 3 s with no count
                // limit.
                delayed = true;
                FileDownloadTask.this.handler.postDelayed(retryTask2, 3000);
            }

            @Override
            public void onProgress(long done, long delta) {
                threadItem.setLastActive(done);
                reportState(5, done);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                // Runs on the client path before the body is read; the last Content-Length header
                // wins and is stored as expireTime.
                startPending = true;
                if (response.getStatusLine().getStatusCode() < 300) {
                    long rangeBytes = 0;
                    for (Header header : response.getAllHeaders()) {
                        if ("Content-Length".equalsIgnoreCase(header.getName())) {
                            rangeBytes = Long.parseLong(header.getValue());
                        }
                    }
                    threadItem.setExpireTime(rangeBytes);
                    // A temp file already at that length cancels the request and is reported as
                    // complete, as in startDownload.
                    if (rangeBytes > 0 && file.exists() && file.length() == rangeBytes) {
                        client.cancelAllRequests(true);
                        threadItem.setLastActive(rangeBytes);
                        notifier.onTick(2);
                        reportState(2, 0);
                        notifier.triggerNextThread(threadItem.getThreadTitle());
                        return;
                    }
                    if (rangeBytes <= 0) {
                        notifier.clearStarted();
                    }
                }
            }

            @Override
            protected byte[] getResponseData(HttpEntity entity) throws IOException {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    long contentLength = entity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), append);
                    if (instream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int count;
                            int complete = 0;
                            while ((count = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                complete += count;
                                // Never write past the announced length
                                if (complete > contentLength && contentLength > 0) {
                                    // Example: with length 10000 and complete going from 8192 to
                                    // 12288, only 4096 − 2288 = 1808 bytes are written, complete
                                    // becomes 10000 and the loop breaks.
                                    buffer.write(tmp, 0, count - ((int) (complete - contentLength)));
                                    complete = (int) contentLength;
                                } else {
                                    buffer.write(tmp, 0, count);
                                }

                                // Delivered as onProgress(complete, length); both are cast to int.
                                sendProgressMessage(complete, (int) contentLength);
                                if (startPending) {
                                    notifier.triggerNextThread(threadItem.getThreadTitle());
                                    startPending = false;
                                }

                                // Stops once the announced length is reached; without a length the
                                // loop runs to end of stream or interrupt.
                                if (complete >= contentLength && contentLength > 0) {
                                    break;
                                }
                            }
                        } finally {
                            // The output is flushed before it is closed, and both streams are
                            // closed even when a read throws.
                            AsyncHttpClient.silentCloseInputStream(instream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                return null;
            }

            @Override
            public boolean getUseSynchronousMode(){
                return false;
            }
        };

        // Timeout, redirects and user agent are set on the shared client before each request.
        client.setResponseTimeout(MovieBoxApplication.getInstance().getConfigInt("time_out", 30000));
        client.setEnableRedirects(true);
        String ua = DownloadUtils.userAgentFor(threadItem.getAuthor());
        if (!TextUtils.isEmpty(ua)) {
            client.setUserAgent(ua);
        }
        // Google URLs skip the client; the user agent goes to the direct path as a request
        // property.
        if (isGoogle) {
            downloadInBackground(file, headers, ua, fileAsyncHttpResponseHandler);
            return;
        }
        // With no headers, the overload without a header array is used.
        if (headers.length != 0) {
            client.get(context, threadItem.getAuthor(), headers, null, fileAsyncHttpResponseHandler);
        } else {
            client.get(context, threadItem.getAuthor(), fileAsyncHttpResponseHandler);
        }
    }

    @Override
    public void stop() {
        // onTick(4) is sent only when viewCount is 1, 5 or 7; both download paths are then
        // cancelled and a pending retry is removed.
        if (threadItem.getViewCount() == 1 || threadItem.getViewCount() == 5 || threadItem.getViewCount() == 7) {
            notifier.onTick(4);
        }
        client.cancelAllRequests(true);
        cancelRequest();
        reportState(4, 0);
        handler.removeCallbacks(retryTask2);
    }

    @Override
    public void cancel() {
        // Takes the same steps as stop.
        if (threadItem.getViewCount() == 1 || threadItem.getViewCount() == 5 || threadItem.getViewCount() == 7) {
            notifier.onTick(4);
        }
        client.cancelAllRequests(true);
        cancelRequest();
        reportState(4, 0);
        handler.removeCallbacks(retryTask2);
    }

    @Override
    public void start2() {
        // As FileDownloader.start2: the handler is made on a looper thread
        if (Looper.myLooper() == null) handler.post(retryTask2);
        else startDownload();
    }

    @Override
    public ThreadItemEntity getThreadItem() {
        return threadItem;
    }
}
