/*
 * Downloads an HLS stream for one download group by fetching its index.m3u8 into a temp file,
 * parsing it, and turning each media segment into a ClaM3u8DownloadThread that fetches one chunk.
 * A master playlist is first resolved to its highest-bandwidth variant, and that variant's index
 * is downloaded again. An encrypted playlist also fetches index.key before any segment starts.
 * Segment threads report back through updateThreadStatus and updateThreadCount, and
 * triggerNextThread keeps up to eight active per item until the item is judged finished or failed.
 * The shared state is the status, is_retry, tag_index, running, all and cur_req_id fields, plus
 * threadMap, keyed by download item hid.
 */
package com.lornelio.moviebox.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.lornelio.moviebox.browser.BrowserUtils;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.lornelio.moviebox.database.DatabaseManager;
import com.lornelio.moviebox.listener.OnTaskStateListener;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.M3U8Parser;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.lornelio.moviebox.utils.UIUtils;
import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class ClaM3u8DownloadTask extends ClaGeneralDownloadTask {
    /**
     * Upper limit on threads of one item that are counted as active (status 5, 1 or 7) by
     * checkMaxThreadCnt.
     */
    private static final int MAX_THREAD_COUNT = 8;
    /**
     * Last state set by the index or key request handler (1 start, 2 success, 3 failure, 4 cancel,
     * 7 retry); onFinish branches on it.
     */
    public int status = 0;
    /**
     * Set just before a delayed retry is posted, so the onFinish that follows the failure does
     * nothing; each new request clears it.
     */
    private boolean is_retry = false;
    private int tag_index = 0; //m3u8的索引
    /**
     * Segment count of the most recently parsed media playlist; compared with finished counts to
     * decide completion.
     */
    public int all = 0;
    /**
     * Threads started minus threads that reported 2, 3 or 4 through updateThreadCount; a value of
     * zero or less means nothing is in flight.
     */
    private int running = 0;
    /**
     * Req_id most recently started by triggerNextThread, used to avoid starting the same segment
     * twice; -1 after start().
     */
    private int cur_req_id = -1;
    private Playlist taskPlayList;
    public String filename = "";
    /**
     * Segment threads per download item hid, in a synchronized WeakHashMap; pause() keeps the
     * lists so start() can resume them, and remove() clears them.
     */
    private Map<String, List<ClaM3u8DownloadThread>> threadMap = Collections.synchronizedMap(new WeakHashMap<String, List<ClaM3u8DownloadThread>>());

    ClaM3u8DownloadTask(Context ctx, DownloadingGroupEntity item)
    {
        super(ctx, item);
    }

    //index.m3u8
    private void downloadM3u8IndexFile(final int index)
    {
        // The client is shared by index and key requests, so any earlier request is cancelled
        // before this one begins.
        client.cancelAllRequests(true);
        // tag_index records which content URL is being fetched; parseMasterPlaylist later uses it
        // to rewrite that entry.
        tag_index = index;
        is_retry = false;
        //Cookie: 读取
        String cookies="";
        List<Header> headers = new ArrayList<Header>();
        // Cookies come from the page URL when one is set, otherwise from the playlist URL itself.
        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            cookies = CookieManager.getInstance().getCookie(groupEntity.getWebURL());
        }
        else {
            cookies = CookieManager.getInstance().getCookie(groupEntity.getContentURLs().get(index));
        }
        if (!TextUtils.isEmpty(cookies)) {
            headers.add(new BasicHeader("Cookie", cookies));
        }
        if(!TextUtils.isEmpty(groupEntity.getWebURL())){
            headers.add(new BasicHeader("Referer", groupEntity.getWebURL()));
        }
        final Header[] extra_headers = headers.toArray(new Header[0]);
        // The index is written to a fixed per-group temp name, so a later download of the same
        // group overwrites it, as does a master-to-variant re-download.
        File target = new File(FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), "index.m3u8"));
        FileAsyncHttpResponseHandler mHandler = new FileAsyncHttpResponseHandler(target, false)
        {
            @Override public boolean getUseSynchronousMode() {
                return false;
            }
            @Override public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {}
            @Override public void onStart()
            {
                status = 1; // 开始
            }

            @Override public void onSuccess(int status_code, Header[] headers, File file)
            {
                status = 2; // 成功
            }

            @Override public void onProgress(int position, int total) {}

            @Override public void onCancel()
            {
                status = 4; // 取消
            }

            @Override public void onFailure(int status_code, Header[] headers, Throwable tr, File err_file)
            {
                status = 3; // 失败
                // 403 and 404 are not retried; the partial file is deleted and onFinish then
                // reports a group-level failure.
                if(status_code == 403 || status_code == 404) //forbidden or not found
                {
                    deleteTargetFile();
                }
                else
                {
                    // Any other failure retries the same index every 5000 ms until it succeeds or
                    // pause/remove cancel retryDownloadHeader.
                    retryDownloadHeader = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            downloadM3u8IndexFile(index);
                        }
                    };
                    is_retry = true;
                    m_headerHandler.postDelayed(retryDownloadHeader, 5000);
                }
            }

            @Override public void onRetry(int nTried)
            {
                status = 7; // 重试
            }

            @Override public void onFinish()
            {
                // When a retry is pending, the failure is not reported, so the task stays running
                // and waits for the posted retry.
                if(is_retry)
                    return;
                m_headerHandler.removeCallbacks(retryDownloadHeader);
                client.cancelAllRequests(true);
                // On success the file is parsed for the item at the same index; a cancel (status
                // 4) falls through and reports nothing.
                if(status == 2)
                {
                    parseM3u8(groupEntity.getDownloadItems().get(index).getHid());
                }
                else if(status == 3)
                {
                    // An empty tag makes updateTaskStatus report failure for the whole group
                    // rather than for one item.
                    updateTaskStatus(3, "");
                }
            }

            // Streams the body straight into the target file in 4096-byte chunks and returns null,
            // because the data lives only on disk; an interrupted thread stops the copy early.
            @Override protected byte[] getResponseData(HttpEntity entity) throws IOException
            {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    long contentLength = entity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);

                    if (instream != null) {
                        try {
                            byte[] tmp    = new byte[4096];
                            int    count  = 0;
                            int    length = 0;
                            while ((count = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                length += count;
                                buffer.write(tmp, 0, count);
                                // The progress total is the Content-Length cast to int, so a
                                // missing length gives -1.
                                sendProgressMessage(length, (int)contentLength);
                            }
                        } finally {
                            AsyncHttpClient.silentCloseInputStream(instream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                return null;
            }
        };
        // Local alias of the shared client; redirects and user agent are set on it before every
        // request, so they apply to later requests too.
        AsyncHttpClient client = this.client;
        client.setEnableRedirects(true);
        String ua = NetworkUtils.getUserAgentString(groupEntity.getContentURLs().get(index));
        if(!TextUtils.isEmpty(ua))
        {
            client.setUserAgent(ua);
        }
        // Without cookies or a Referer the plain get overload is used; otherwise the headers go
        // with the request.
        if(extra_headers.length == 0)
        {
            client.get(context, groupEntity.getContentURLs().get(index), mHandler);
        }
        else
        {
            client.get(context, groupEntity.getContentURLs().get(index), extra_headers, null, mHandler);
        }
    }

    //index.key
    private void downloadEncryptionKeyData(final int index, final String url)
    {
        client.cancelAllRequests(true);
        tag_index = index;
        is_retry = false;
        //Cookie: 读取
        String cookies="";
        List<Header> headers = new ArrayList<Header>();
        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            cookies = CookieManager.getInstance().getCookie(groupEntity.getWebURL());
        }
        else {
            cookies = CookieManager.getInstance().getCookie(url);
        }
        if (!TextUtils.isEmpty(cookies)) {
            headers.add(new BasicHeader("Cookie", cookies));
        }
        if(!TextUtils.isEmpty(groupEntity.getWebURL())){
            headers.add(new BasicHeader("Referer", groupEntity.getWebURL()));
        }
        final Header[] extra_headers = headers.toArray(new Header[0]);
        // The key is stored as index.key in the group's temp folder, which parseMediaPlaylist
        // checks before fetching it again.
        File target = new File(FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), "index.key"));
        FileAsyncHttpResponseHandler mHandler = new FileAsyncHttpResponseHandler(target, false)
        {
            @Override public boolean getUseSynchronousMode() {
                return false;
            }
            @Override public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {}
            @Override public void onStart() {
                status = 1; // 开始
            }

            @Override public void onSuccess(int status_code, Header[] headers, File file)
            {
                status = 2; // 成功
            }

            @Override public void onProgress(int position, int total) {}
            
            @Override public void onCancel()
            {
                status = 4; // 取消
            }
            
            @Override public void onFailure(int status_code, Header[] headers, Throwable tr, File err_file)
            {
                status = 3; // 失败
                // As for the index, 403 and 404 delete the partial key, and other errors retry
                // after 5000 ms with the same index and URL.
                if(status_code == 403 || status_code == 404) //forbidden or not found
                {
                    deleteTargetFile();
                }
                else
                {
                    retryDownloadHeader = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            downloadEncryptionKeyData(index, url);
                        }
                    };
                    is_retry = true;
                    m_headerHandler.postDelayed(retryDownloadHeader, 5000);
                }
            }
            
            @Override public void onRetry(int nTried)
            {
                status = 7; // 重试
            }

            @Override public void onFinish()
            {
                if(is_retry)
                    return;
                m_headerHandler.removeCallbacks(retryDownloadHeader);
                client.cancelAllRequests(true);
                // A failed key fails the whole group; a fetched key lets the segment downloads
                // begin for the item at index.
                if(status == 3)
                {
                    updateTaskStatus(3, "");
                }
                else if(status == 2)
                {
                    updateTaskProgress(groupEntity.getDownloadItems().get(index).getHid());
                    triggerNextThread(groupEntity.getDownloadItems().get(index).getHid());
                }
            }

            @Override protected byte[] getResponseData(HttpEntity entity) throws IOException
            {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    long   contentLength = entity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);

                    if (instream != null) {
                        try {
                            byte[] tmp    = new byte[4096];
                            int    count  = 0;
                            int    length = 0;
                            while ((count = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                length += count;
                                buffer.write(tmp, 0, count);
                                sendProgressMessage(length, (int)contentLength);
                            }
                        } finally {
                            AsyncHttpClient.silentCloseInputStream(instream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                return null;
            }
        };
        AsyncHttpClient client = this.client;
        client.setEnableRedirects(true);
        String ua = NetworkUtils.getUserAgentString(url);
        if(!TextUtils.isEmpty(ua))
        {
            client.setUserAgent(ua);
        }
        if(extra_headers.length == 0)
        {
            client.get(context, url, mHandler);
        }
        else
        {
            client.get(context, url, extra_headers, null, mHandler);
        }
    }    
    
    @Override public boolean getIsSelected() {
        return isSelected;
    }
    
    @Override public void setIsSelected(boolean state) {
        isSelected = state;
    }
    
    @Override public DownloadingGroupEntity getGroupEntity() {
        return groupEntity;
    }
    
    @Override public void setTaskStateListener(OnTaskStateListener listener) {
        mListener = listener;
    }
    
    /**
     * Marks the group as running (status 3) in the database, resets the per-run counters, then
     * resumes or rebuilds each item.
     */
    @Override public void start(boolean change_state)
    {
        if(groupEntity.getDownloadStatus() != 3)
        {
            groupEntity.setDownloadStatus(3);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        // req_item_idx chooses which content URL the delayed index download fetches; it is
        // incremented only after that download is issued.
        req_item_idx = 0;
        running = 0;
        totalReceivedBytes = 0L;
        prevSendTime = 0;
        cur_req_id = -1;

        // 下载m3u8
        for(int i = 0; i < groupEntity.getContentURLs().size(); ++i)
        {
            /// 1.m3u8
            if(!checkM3u8FileExist())
            {
                // When the index file is missing, its download is scheduled after i * 2000 ms and
                // the loop ends; parsing follows from the handler's onFinish.
                m_handler.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        downloadM3u8IndexFile(req_item_idx);
                        req_item_idx++;
                    }
                }, i * 2000);
                break;
            }

            /// 2.其他ts，点击下载时的操作
            String tag = groupEntity.getDownloadItems().get(i).getHid();
            // Threads left from a pause, together with an already parsed playlist, mean the item
            // can resume where it stopped.
            List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
            /// 继续下载
            if(threads != null && threads.size() > 0 && taskPlayList != null)
            {
                triggerNextThread(tag);
            }
            /// 重新下载
            else {
                // Without saved threads the item is rebuilt from the index file already on disk.
                parseM3u8(tag);
            }
        }
    }

    /// 检查m3u8文件是否存在
    private boolean checkM3u8FileExist() {
        // Looks only at the group's single index.m3u8, not at a per-item file.
        File target = new File(FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), "index.m3u8"));
        return (target.isFile() && target.exists());
    }
    
    /**
     * Persists the stopped status, stops and drops every segment thread, then cancels HTTP work
     * and any pending index or key retry.
     */
    @Override public void remove()
    {
        if(groupEntity.getDownloadStatus() != 2)
        {
            groupEntity.setDownloadStatus(2);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        for(DownloadingItemEntity item : groupEntity.getDownloadItems())
        {
            String tag = item.getHid();
            List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
            if(threads != null)
            {
                for(ClaM3u8DownloadThread thread : threads)
                {
                    thread.stop();
                }
                threads.clear();
            }
            threadMap.remove(tag);
        }
        client.cancelAllRequests(true);
        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }
    
    /**
     * Like remove(), but threads are only paused and stay in threadMap, so start() later takes the
     * resume path.
     */
    @Override public void pause()
    {
        if(groupEntity.getDownloadStatus() != 2)
        {
            groupEntity.setDownloadStatus(2);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        for(DownloadingItemEntity item : groupEntity.getDownloadItems())
        {
            String tag = item.getHid();
            List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
            if(threads != null)
            {
                for(ClaM3u8DownloadThread thread : threads)
                {
                    thread.pause();
                }
            }
        }
        client.cancelAllRequests(true);
        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }
    
    /**
     * Starts every thread of the item whose req_id matches; an unknown tag does nothing.
     */
    @Override public void startThread(Context ctx, String tag, int req_id)
    {
        List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
        if(threads == null)
            return;
        for(ClaM3u8DownloadThread thread : threads)
        {
            if(thread.getThreadInfo().getReq_id() == req_id)
            {
                thread.start();
            }
        }
    }
    
    /**
     * Applies a status report from the segment thread with this req_id; only the first matching
     * thread is updated.
     */
    @Override public void updateThreadStatus(int status, long len, String tag, int req_id)
    {
        List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
        if(threads == null)
            return;
        for(ClaM3u8DownloadThread thread : threads)
        {
            if(thread.getThreadInfo().getReq_id() == req_id)
            {
                switch(status)
                {
                    case 1:
                    case 3:
                    case 4:
                    case 6:
                        thread.getThreadInfo().setStatus(status);
                        break;
                    // Statuses 2 and 5 also change the received counts, so they trigger a possible
                    // progress broadcast.
                    case 2:
                    case 5:
                        thread.getThreadInfo().setStatus(status);
                        updateTaskProgress(tag);
                        break;
                    // Status 8 carries the confirmed segment length, which becomes the thread's
                    // end range.
                    case 8:
                        // 长度已确认
                        thread.getThreadInfo().setEnd_range(len);
                        break;
                    default:
                        break;
                }
                // 只处理第一个匹配的线程
                return;
            }
        }
    }
    
    /**
     * Counts finished segments (status 2) and sums received bytes across the item's threads, then
     * broadcasts, with throttling.
     */
    @Override public void updateTaskProgress(String tag)
    {
        List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
        int cnt = 0;
        long len = 0;
        if(threads != null)
        {
            for (ClaM3u8DownloadThread thread : threads)
            {
                if (thread.getThreadInfo().getStatus() == 2) {
                    ++cnt;
                }
                len += thread.getThreadInfo().getRecv_bytes();
            }
        }
        long time = System.currentTimeMillis();
        // A broadcast is sent when every segment is done, more than 1000 ms have passed, or more
        // than 307200 bytes (300 * 1024) arrived since the last one.
        if(cnt == all || time - prevSendTime > 1000 || len - totalReceivedBytes > 300 * 1024)
        {
            totalReceivedBytes = len;
            prevSendTime = time;
            Intent intent = new Intent();
            intent.setAction("com.lornelio.moviebox.download.progress.update");
            intent.putExtra("TaskHid", groupEntity.getHid());
            // TaskPercent carries the finished segment count and TaskSize the segment total; with
            // 12 of 40 done the extras are 12 and 40, and the receiver derives the ratio.
            intent.putExtra("TaskPercent", (long)cnt);
            intent.putExtra("TaskSize", (long)all);
            context.sendBroadcast(intent);
        }
    }
    
    /**
     * Returns true when at least MAX_THREAD_COUNT of the item's threads are in status 5, 1 or 7;
     * an item with no list is never full.
     */
    private boolean checkMaxThreadCnt(String tag)
    {
        List<ClaM3u8DownloadThread> tasks = threadMap.get(tag);
        boolean result = false;
        if(tasks != null)
        {
            int cnt = 0;
            for(ClaM3u8DownloadThread thread : tasks)
            {
                if(thread.getThreadInfo().getStatus() == 5 ||
                   thread.getThreadInfo().getStatus() == 1 ||
                   thread.getThreadInfo().getStatus() == 7)
                {
                    ++cnt;
                }
            }
            if(cnt >= MAX_THREAD_COUNT)
            {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Picks at most one segment to start, or, when none is left, decides whether the item
     * succeeded or failed.
     */
    @Override public void triggerNextThread(String tag)
    {
        if(checkMaxThreadCnt(tag))
            return;
        ClaM3u8DownloadThread avail = null;
        int finishedCnt = 0;
        List<ClaM3u8DownloadThread> threads = threadMap.get(tag);
        if(threads != null)
        {
            for (ClaM3u8DownloadThread thread : threads) {
                // First choice is a thread that never ran (0), failed (3) or was cancelled (4), in
                // list order.
                if ((thread.getThreadInfo().getStatus() == 0) ||
                        thread.getThreadInfo().getStatus() == 3 ||
                        thread.getThreadInfo().getStatus() == 4) {
                    avail = thread;
                    break;
                }
            }
            if (avail == null) {
                // With nothing pending, finished segments are checked on disk; a missing or empty
                // chunk file is marked failed and chosen to run again.
                for (ClaM3u8DownloadThread thread : threads) {
                    if (thread.getThreadInfo().getStatus() == 2) {
                        String ts_filename = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), thread.getThreadInfo().getChunck_filename());
                        // 检查已下载的分片文件是否存在
                        File target = new File(ts_filename);
                        if (target.isFile() && target.exists()) {
                            if (target.length() < 1) {
                                thread.getThreadInfo().setStatus(3);
                                avail = thread;
                                continue;
                            }
                            // finishedCnt is only counted in this second pass, so it stays 0
                            // whenever the first pass found a candidate.
                            ++finishedCnt;
                        } else {
                            thread.getThreadInfo().setStatus(3);
                            avail = thread;
                        }
                    }
                }
            }
            if (avail != null) {
                // 1.系统基本功能，防止重复下载同个req_id
                if (cur_req_id != avail.getThreadInfo().getReq_id()) {
                    cur_req_id = avail.getThreadInfo().getReq_id();
                    // 1.在此处保证到达单任务最大启动数
                    running++;
                    // 2.进行启动ClaM3u8DownloadThread
                    startThread(context, tag, avail.getThreadInfo().getReq_id());
                } else {
                    // 即使网络连通了，但是某线程依旧为失败状态，
                    // 所以需预防将正在下的线程的req_id重复进入该函数
                    if (running <= 0 || finishedCnt == all - 1) {
                        // 重新启动该失败的分片
                        running++;
                        startThread(context, tag, avail.getThreadInfo().getReq_id());
                    }
                }
            }
            else {
                // No candidate left: with 40 segments and 40 verified files, and running at zero
                // or below, the item succeeds; fewer verified files with nothing running fails it.
                if (all > 0 && finishedCnt > 0) {
                    if (running <= 0 && all == finishedCnt) {
                        updateTaskStatus(2, tag);
                    } else if (running == 0) {
                        updateTaskStatus(3, tag);
                    }
                } else if (running == 0 && finishedCnt <= 0) {
                    updateTaskStatus(3, tag);
                }
            }
        }
    }
    
    /**
     * Records the item result, then tells the listener; an item that already succeeded is never
     * changed again.
     */
    @Override public void updateTaskStatus(int status, String tag)
    {
        for(DownloadingItemEntity temp : groupEntity.getDownloadItems())
        {
            if(temp.getHid().equals(tag))
            {
                if(temp.getStatus() == 2)
                    return;
                temp.setStatus(status);
            }
        }
        // An empty tag comes from index or key failures and reports the whole group as failed.
        if(tag.equals(""))
        {
            mListener.downloadTaskCompleted(groupEntity.getHid(), 3, filename);
        }
        else if(status == 2)
        {
            // A successful item leaves threadMap, and the group completes only when no item is
            // left in the map.
            threadMap.remove(tag);
            if(threadMap.size() == 0)
            {
                mListener.downloadTaskCompleted(groupEntity.getHid(), 2, filename);
                remove();
            }
        }
        else
        {
            mListener.downloadTaskCompleted(groupEntity.getHid(), status, filename);
            // A failed item stops the whole group through remove(); other statuses are only
            // forwarded to the listener.
            if(status == 3)
            {
                remove();
            }
        }
    }
    
    /**
     * Reads the saved index.m3u8 and hands it to the master or media branch; a missing file or any
     * exception fails the item.
     */
    private void parseM3u8(final String tag)
    {
        try
        {
            File target = new File(FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), "index.m3u8"));
            if(!target.isFile() || !target.exists())
            {
                updateTaskStatus(3, tag);
                return;
            }
            // 1.获取M3U8.M3U8结构
            taskPlayList = M3U8Parser.readPlaylist(target);
            // A null parse result returns without reporting, leaving the item in its current
            // state.
            if(taskPlayList == null)
                return;
            // 2.获取子m3u8文件
            if(taskPlayList.hasMasterPlaylist())
            {
                parseMasterPlaylist(tag);
            }
            else if(taskPlayList.hasMediaPlaylist())
            {
                parseMediaPlaylist(tag);
            }
        }
        catch(Exception e) {
            // Parse errors are printed, and the item is reported as failed.
            e.printStackTrace();
            updateTaskStatus(3, tag);
        }
    }
    
    private void parseMasterPlaylist(String tag) throws java.net.URISyntaxException
    {
        //再一次请求 index.m3u8 获取预定的播放http资源内容，替代原有的原始url link
        List<PlaylistData> mList = taskPlayList.getMasterPlaylist().getPlaylists();
        if(mList == null || mList.size() <= 0)
            return;
        // Finds the highest bandwidth among variants that carry stream info; when several share
        // it, the last one in the list wins, e.g. 800000, 2400000 and 1200000 pick 2400000.
        int max_pl = 0;
        for(int i = 0; i < mList.size(); ++i)
        {
            if(mList.get(i).getStreamInfo() != null && mList.get(i).getStreamInfo().getBandwidth() > max_pl)
                max_pl = mList.get(i).getStreamInfo().getBandwidth();
        }
        String pl_url = "";
        for(int i = 0; i < mList.size(); ++i)
        {
            if(mList.get(i).getStreamInfo() != null && mList.get(i).getStreamInfo().getBandwidth() == max_pl)
                pl_url = mList.get(i).getUri();
        }
        // An absolute variant URL is used after cutting everything from its last '#'; a relative
        // one is resolved against the current playlist URL.
        if(UIUtils.isValidUrl(pl_url))
        {
            int pos = pl_url.lastIndexOf("#");
            if(pos != -1)
                pl_url = pl_url.substring(0, pos);
            // The item's current URL is replaced in place in the content URL list, keeping its
            // position, and the item is pointed at the variant.
            ArrayList<String> temp_list = groupEntity.getContentURLs();
            int index = temp_list.indexOf(groupEntity.getDownloadItems().get(tag_index).getFileURL());
            temp_list.remove(index);
            temp_list.add(index, pl_url);
            groupEntity.getDownloadItems().get(tag_index).setFileURL(pl_url);
            groupEntity.setContentURLs(temp_list);
        }
        else
        {
            ArrayList<String> temp_list = groupEntity.getContentURLs();
            String base_url = temp_list.get(temp_list.indexOf(groupEntity.getDownloadItems().get(tag_index).getFileURL()));
            base_url = app.browser2.MediaUtils.resolveUrl(base_url, pl_url);
            int index = temp_list.indexOf(groupEntity.getDownloadItems().get(tag_index).getFileURL());
            temp_list.remove(index);
            temp_list.add(index, base_url);
            groupEntity.getDownloadItems().get(tag_index).setFileURL(base_url);
            groupEntity.setContentURLs(temp_list);
        }
        // The variant's index overwrites index.m3u8, and its onFinish parses it again, this time
        // as a media playlist.
        downloadM3u8IndexFile(tag_index);
    }
    
    /**
     * Builds one segment thread per track for the item matching tag, then fetches the key if
     * needed or starts the first segment.
     */
    private void parseMediaPlaylist(final String tag)
    {
        // 1.获取播放列表
        MediaPlaylist mediaPlaylist = taskPlayList.getMediaPlaylist();
        if (!mediaPlaylist.hasTracks())
            return;
        List<TrackData> tracks = mediaPlaylist.getTracks();
        
        // 2.重新填充数据
        DownloadingItemEntity item = new DownloadingItemEntity();
        for (DownloadingItemEntity temp : groupEntity.getDownloadItems())
        {
            if (temp.getHid().equals(tag))
            {
                item = temp;
                break;
            }
        }
        // The placeholder entity has no hid, so an unknown tag leaves the playlist unused.
        if (TextUtils.isEmpty(item.getHid()))
            return;
        item.setDuration(mediaPlaylist.getTargetDuration());
        // The item size is its segment count, not bytes; the group size is the sum over items,
        // e.g. items of 120 and 80 segments give 200.
        item.setContentSize(tracks.size());
        file_len = tracks.size();
        for (DownloadingItemEntity temp : groupEntity.getDownloadItems())
        {
            // totalReceivedBytes only borrows the sum here and is reset to zero right after it is
            // stored.
            totalReceivedBytes += temp.getContentSize();
        }
        groupEntity.setContentSize(totalReceivedBytes);
        totalReceivedBytes = 0L;

        List<ClaM3u8DownloadThread> threads = threadMap.get(item.getHid());
        if(threads == null){
            threads = Collections.synchronizedList(new LinkedList<ClaM3u8DownloadThread>());
            threadMap.put(item.getHid(), threads);
        }
        
        // 3.循环ts创建下载线程
        boolean gotEncryptionData = false;
        EncryptionData encryptionData = null;
        try
        {
            for (int i = 0; i < tracks.size(); ++i)
            {
                TrackData track = tracks.get(i);
                // Only the last track carrying encryption data decides which key is fetched below.
                if (track.hasEncryptionData())
                {
                    gotEncryptionData = true;
                    encryptionData = track.getEncryptionData();
                }
                
                String uriLink = track.getUri();
                // Relative segment URIs are joined to the playlist's prefix, adding a '/' when the
                // URI does not start with one.
                if (!UIUtils.isValidUrl(uriLink))
                {
                    if (uriLink.startsWith("/"))
                        uriLink = BrowserUtils.getM3u8UrlPrefix(item.getFileURL()) + uriLink;
                    else
                        uriLink = BrowserUtils.getM3u8UrlPrefix(item.getFileURL()) + "/" + uriLink;
                }
                ThreadItemEntity threadItem = new ThreadItemEntity();
                threadItem.setTag(groupEntity.getHid());
                threadItem.setSub_tag(tag);
                // req_id is the track position, which startThread and updateThreadStatus use to
                // find this thread.
                threadItem.setReq_id(i);
                // New threads inherit the item status, so an item already marked done yields
                // threads that triggerNextThread checks on disk.
                threadItem.setStatus(item.getStatus());
                threadItem.setStart_range(0L);
                threadItem.setEnd_range(-1L);
                threadItem.setRecv_bytes(0L);
                threadItem.setTarget_len(-1L);
                threadItem.setUrl(uriLink);

                String extension = MimeTypeMap.getFileExtensionFromUrl(uriLink);
                if (TextUtils.isEmpty(extension))
                {
                    // When MimeTypeMap finds no extension, the text after the last '.' is used,
                    // query string included.
                    extension = uriLink.substring(uriLink.lastIndexOf(".") + 1);
                }
                // Chunk names are the zero-padded track position plus extension, e.g. track 7 of a
                // .ts list becomes 0007.ts, so names sort in play order.
                threadItem.setChunck_filename(String.format("%04d.%s", i, extension));
                ClaM3u8DownloadThread thread = new ClaM3u8DownloadThread();
                thread.setContext(context);
                thread.setParentTask(this);
                thread.setThreadInfo(threadItem);
                synchronized (threadMap){
                    threads.add(thread);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
                    
        // running and all are reset after the loop, so the completion checks in triggerNextThread
        // see this playlist's segment count.
        running = 0;
        all = tracks.size();
        
        // 4.下载ts解密key文件-index.key
        if (gotEncryptionData && encryptionData.hasUri())
        {
            // index.key是否已存在
            File target = new File(FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), "index.key"));

            //不是文件，或者文件大小为0，都需要重新下载
            if (target.isFile() && target.exists() && (target.length() > 0))
            {
                updateTaskProgress(tag);
                triggerNextThread(tag);
            }
            else
            {
                try
                {
                    String uriLink = encryptionData.getUri();
                    if (!UIUtils.isValidUrl(uriLink))
                    {
                        if (uriLink.startsWith("/"))
                            uriLink = BrowserUtils.getM3u8UrlPrefix(item.getFileURL()) + uriLink;
                        else
                            uriLink = BrowserUtils.getM3u8UrlPrefix(item.getFileURL()) + "/" + uriLink;
                    }
                    // The key request continues into the first segment from its onFinish when it
                    // succeeds.
                    downloadEncryptionKeyData(tag_index, uriLink);
                }
                catch (Exception e)
                {
                    // If building or issuing the key request throws, segments still start without
                    // the key.
                    e.printStackTrace();
                    updateTaskProgress(tag);
                    triggerNextThread(tag);
                }
            }
        }
        else
        {
            updateTaskProgress(tag);
            triggerNextThread(tag);
        }
    }
    
    /**
     * Called as threads end; statuses 4, 2 and 3 each free one running slot so triggerNextThread
     * can start another.
     */
    void updateThreadCount(int status) {
        if (status == 4 ||
            status == 2 ||
            status == 3) {
            running--;
        }
    }
    
    @Override public boolean isAllowPauseResume() {
        return allowPauseResume;
    }
    
    /**
     * Once called, isAllowPauseResume reports false for the rest of this task's life.
     */
    void setAllowPauseResume() {
        allowPauseResume = false;
    }
    
    /**
     * Returns the shared map itself, so changes made by the caller affect this task.
     */
    Map<String, List<ClaM3u8DownloadThread>> getThreadMap() {
        return threadMap;
    }
}
