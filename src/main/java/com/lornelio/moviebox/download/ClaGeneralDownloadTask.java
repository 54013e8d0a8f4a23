/*
 * Downloads one group of content URLs, treating each as an item keyed by its hid, and reports the
 * outcome to an OnTaskStateListener. start() schedules a header request per item, and the response
 * gives the size, range support and content type that splitTaskByRequest uses to build one or up
 * to eight ranged ClaGeneralDownloadThread chunks. triggerNextThread starts one pending chunk per
 * call, and chunks report back through updateThreadStatus, which feeds per-chunk byte counts into
 * currentProgressMap for throttled progress broadcasts. When every item has succeeded,
 * JoinThreadFilesTask concatenates each item's chunk files; a group with several items is then
 * muxed into one mp4 with ffmpeg. Most shared state lives in maps keyed by item hid, and both
 * handlers post to the main looper.
 */
package com.lornelio.moviebox.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.browser.BrowserUtils;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.lornelio.moviebox.database.DatabaseManager;
import com.lornelio.moviebox.listener.OnTaskStateListener;
import com.lornelio.moviebox.listener.OnVideoUrlExtractorListener;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.lornelio.moviebox.utils.PreferenceUtils;
import com.lornelio.moviebox.utils.UIUtils;
import com.lornelio.moviebox.videourlextractor.VideoUrlExtractor;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;

public class ClaGeneralDownloadTask {

    /**
     * Status codes shared by items and chunk threads: NONE, FAIL and CANCEL make a chunk eligible
     * to be started by triggerNextThread, RANGE makes updateThreadStatus replace a chunk's end
     * offset, and MERGE is set on the group while muxing runs.
     */
    public static final int STATUS_NONE = 0;
    static final int STATUS_START = 1;
    static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAIL = 3;
    static final int STATUS_CANCEL = 4;
    static final int STATUS_PROG = 5;
    static final int STATUS_FINISH = 6;
    static final int STATUS_RETRY = 7;
    static final int STATUS_RANGE = 8;
    private static final int STATUS_MERGE = 9;

    /**
     * Group being downloaded; its content URL list is read by the same index as its download item
     * list, so both must stay parallel.
     */
    DownloadingGroupEntity groupEntity;

    /**
     * Receives every final success or failure through downloadTaskCompleted; it must be set before
     * any header response arrives, because updateTaskStatus calls it without a null check.
     */
    OnTaskStateListener mListener;

    public Context context;
    /**
     * Upper bound on chunks per item and the length of each per-item progress array, which is
     * indexed by chunk req_id, so no split may produce more chunks than this.
     */
    final private int MAX_THREAD_COUNT = 8;
    /**
     * Shared by every header request of the group; the arguments keep the scheme registry
     * unchanged and use ports 80 and 443 for http and https.
     */
    public AsyncHttpClient client;

    /**
     * Per item hid, the chunk threads in ascending req_id order, which is also the order their
     * files are concatenated; the map becoming empty in the join step means every item has been
     * joined.
     */
    private Map<String, List<ClaGeneralDownloadThread>> threadMap = Collections.synchronizedMap(new WeakHashMap<String, List<ClaGeneralDownloadThread>>());
    /**
     * Per item hid, bytes received so far by each chunk, one slot per req_id; updateTaskProgress
     * sums every slot of every item.
     */
    private Map<String, long[]> currentProgressMap = Collections.synchronizedMap(new WeakHashMap<String, long[]>());

    boolean isSelected = false;

    /**
     * Shared by all items and only ever set to true, from a header response advertising byte
     * ranges; it decides both multi-chunk splitting and whether the file extension comes from the
     * content type.
     */
    private boolean supportsRange = false;
    /**
     * Stops a second URL re-extraction from starting while one is pending, or after one returned
     * no result.
     */
    private boolean isRetryCaptureUrl = false;


    /**
     * Per item, chunks started minus chunks that reported cancel, success or fail; success for an
     * item is only declared once this is zero or below.
     */
    private Map<String, Integer> runningThreadCountMap = new WeakHashMap<>();
    /**
     * Per item, req_id of the chunk most recently started, or -1 when none; triggerNextThread will
     * not start the same req_id twice in a row while it is recorded here.
     */
    private Map<String, Integer> curReqIdMap = new WeakHashMap<>();



    /**
     * Per item, total number of chunks from the last split, zero before the header arrives;
     * compared with the count of verified chunks to declare the item done.
     */
    private Map<String, Integer> allThreadCountMap = new WeakHashMap<>();
    /**
     * Index of the next item whose header is requested; each staggered runnable uses and advances
     * this counter rather than its own loop index, so requests go out in item order.
     */
    int req_item_idx = 0;
    /**
     * Sum of the sizes from header responses, broadcast as the total size of the group.
     */
    long file_len = 0;

    /**
     * Main-looper handler for staggered header requests and network waits.
     */
    public Handler m_handler;
    /**
     * Separate handler for header retries, so pause, cancel and remove can drop a pending retry
     * without touching other posts.
     */
    Handler m_headerHandler;

    /**
     * Holds only the most recent retry posted, so removeCallbacks can cancel only that one.
     */
    Runnable retryDownloadHeader;

    ClaGeneralDownloadTask(Context context, DownloadingGroupEntity _entity) {
        client = new AsyncHttpClient(false, 80, 443);

        m_handler = new Handler(Looper.getMainLooper());
        m_headerHandler = new Handler(Looper.getMainLooper());

        this.context = context;

        this.groupEntity = _entity;


    }

    /**
     * Probes an item's URL: only a descriptor with req_id 0 is used, and anything else leaves URL
     * and file name empty so the method returns at once. On response, onPreProcessResponse reads
     * the status and headers and hands the size to splitTaskByRequest; on failure it either fails
     * the item or retries the probe.
     */
    private void requestDownloadItemHeader(final ThreadItemEntity dwTH, final String tag) {

        String requestURL = "";
        String fileName = "";
        long start_range = 0;
        long end_range = -1;

        if (dwTH.getReq_id() == 0) {
            requestURL = dwTH.getUrl();
            fileName = dwTH.getChunck_filename();
            start_range = dwTH.getStart_range();
            end_range = dwTH.getEnd_range();
        }

        if (TextUtils.isEmpty(requestURL) || TextUtils.isEmpty(fileName))
            return;

        AsyncHttpClient nowConn = client;

        nowConn.setEnableRedirects(true);

        List<Header> headers = new ArrayList<>();

        // A Range header is sent only for a bounded end; requestHeaderPerItem passes -1, so its
        // probe asks for the whole resource, while for example 0 and 1023 would send
        // "bytes=0-1023".
        if (start_range >= 0 && end_range != -1) {
            headers.add(new BasicHeader("Range", "bytes=" + start_range + "-" + end_range));
        }

        String mUA = NetworkUtils.getUserAgentString(requestURL);
        if (!TextUtils.isEmpty(mUA)) {
            nowConn.setUserAgent(mUA);
        }

        String mCookie = "";

        // Cookies stored for the page the video was found on take precedence over those for the
        // media URL itself.
        if(!TextUtils.isEmpty(groupEntity.getWebURL())) {
            mCookie = CookieManager.getInstance().getCookie(groupEntity.getWebURL());
        }else{
            mCookie = CookieManager.getInstance().getCookie(requestURL);
        }

        if (!TextUtils.isEmpty(mCookie)) {
            headers.add(new BasicHeader("Cookie", mCookie));
        }

        // Group-level extra headers are appended after the cookie and are not merged with it, so a
        // duplicate name is sent twice.
        if (groupEntity.getHeaders() != null && groupEntity.getHeaders().size() > 0) {
            headers.addAll(groupEntity.getHeaders());
        }

        // The referer comes from the browser URL on the descriptor, which requestHeaderPerItem
        // sets to the group's web URL.
        if (!TextUtils.isEmpty(dwTH.getBrowser_url()))
            headers.add(new BasicHeader("Referer", dwTH.getBrowser_url()));

        Header[] requestHeaders = headers.toArray(new Header[0]);

        ResponseHandlerInterface ntfHandler = new ResponseHandlerInterface() {
            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A 403 or 404 fails the item with no retry; updateTaskStatus then notifies the
                // listener and removes the whole group.
                if(statusCode == 403 || statusCode == 404){
                    updateTaskStatus(STATUS_FAIL, tag);
                    return;
                }

                // Any other failure schedules the same probe again after five seconds, with no
                // limit on the number of attempts.
                retryDownloadHeader = new Runnable() {
                    @Override
                    public void run() {
                        requestDownloadItemHeader(dwTH, tag);
                    }
                };
                m_headerHandler.postDelayed(retryDownloadHeader, 5000);


            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {

            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

                // All parsing is done here on the raw response, before any body handling by the
                // library.
                StatusLine sl = response.getStatusLine();

                nStatusCode = sl.getStatusCode();
                // For a 403 or 404 from a host matching the checked name fragments, the group is
                // cancelled and its media URL is re-extracted from the page instead of being
                // failed.
                if(nStatusCode == 403 || nStatusCode == 404){

                    String domanName = "";
                    try {
                        // The domain is taken from the first content URL; if it cannot be parsed
                        // it stays empty and only the substring check on the URL itself can match.
                        domanName = BrowserUtils.getDomainName(groupEntity.getContentURLs().get(0));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    if(domanName.contains("nico") || groupEntity.getContentURLs().get(0).contains("nicovideo")){
                        groupEntity.setDownloadStatus(7);
                        cancel();

                        retryNicoVideoUrlCapture();
                        return;
                    }

                }

                // Any other status of 400 or above enters the failure path above, which fails the
                // item on 403 or 404 and retries otherwise.
                if (nStatusCode >= 400) {
                    sendFailureMessage(nStatusCode, response.getAllHeaders(), null, null);
                    return;
                }

                // A usable response cancels any retry still pending for this probe.
                m_headerHandler.removeCallbacks(retryDownloadHeader);

                Header[] headers = response.getAllHeaders();

                // The size starts at zero, so a response without Content-Length leaves a size of
                // 0.
                fileSizeMap.put(tag, 0L);
                for (Header header : headers) {

                    String name = header.getName();

                    // Header names are compared with exact case, so only this spelling is
                    // recognised.
                    if ("Content-Length".equals(name)) {
                        fileSizeMap.put(tag, Long.parseLong(header.getValue()));
                    } else if ("Accept-Ranges".equals(name) || "Content-Range".equals(name)) {

                        // Only the exact value bytes turns range support on, from either header.
                        if (header.getValue().equals("bytes")) {
                            supportsRange = true;
                        }

                    } else if ("Content-Type".equals(name)) {
                        contentTypeMap.put(tag, header.getValue());

                        // A non-video type is still treated as video when it contains one of the
                        // types the application holds for the page URL; with none registered, only
                        // the literal video is tried, so for example audio/mp4 stays unchanged.
                        if (!contentTypeMap.get(tag).contains("video")) {

                            MovieBoxApplication mainApp = MovieBoxApplication.getContext();

                            String[] contentTypes = mainApp.getContentType(dwTH.getBrowser_url());

                            if (contentTypes.length <= 0) {
                                contentTypes = new String[]{"video"};
                            }

                            for (String videoType : contentTypes) {
                                if (contentTypeMap.get(tag).contains(videoType)) {
                                    contentTypeMap.put(tag, "video");
                                    break;
                                }
                            }
                        }

                    }

                }

                // An unknown or zero size means the download cannot be resumed, which callers read
                // through isAllowPauseResume.
                if (fileSizeMap.get(tag) <= 0) {
                    allowPauseResume = false;
                }

                // Without range support the item keeps the .bin name set in requestHeaderPerItem.
                if (supportsRange) {
                    updateTaskContentType(tag, contentTypeMap.get(tag));
                }

                splitTaskByRequest(tag, fileSizeMap.get(tag));
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }

            // A cancelled probe moves the item on to its next pending chunk.
            @Override
            public void sendCancelMessage() {
                triggerNextThread(tag);
            }

        };

        // The overload without headers is used when nothing was collected.
        if (requestHeaders.length == 0)
            nowConn.get(context, requestURL, ntfHandler);
        else
            nowConn.get(context, requestURL, requestHeaders, null, ntfHandler);
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public DownloadingGroupEntity getGroupEntity() {
        return groupEntity;
    }

    public void setTaskStateListener(OnTaskStateListener observer) {
        mListener = observer;
    }

    private Map<String, Long> fileSizeMap = new WeakHashMap<>();
    private Map<String, String> contentTypeMap = new WeakHashMap<>();
    private Map<String, String> fileNameMap = new WeakHashMap<>();
    boolean allowPauseResume = true;
    long totalReceivedBytes = 0;
    long prevSendTime=0L;

    /**
     * Marks the group with download status 3 and persists it only when it changes, then resets the
     * counters. Each item either rebuilds its chunks from its stored size when a thread list
     * survives and isReset is false, or has a header request scheduled two seconds after the
     * previous item's, so three items are probed at 0, 2000 and 4000 ms.
     */
    public void start(boolean isReset) {

        if (groupEntity.getDownloadStatus() != 3) {
            groupEntity.setDownloadStatus(3);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }

        totalReceivedBytes = 0;
        file_len = 0;
        req_item_idx = 0;
        currentProgressMap.clear();
        for (int i = 0; i < groupEntity.getDownloadItems().size(); i++) {

            final String tag = groupEntity.getDownloadItems().get(i).getHid();

            List<ClaGeneralDownloadThread> arrThreads = (List<ClaGeneralDownloadThread>) threadMap.get(tag);
            if (!isReset && arrThreads != null && arrThreads.size() > 0) {

                // The old list is dropped so that splitTaskByRequest builds fresh chunk threads,
                // and it re-seeds progress from any chunk files left on disk.
                threadMap.remove(tag);

                long[] receivedSize = new long[MAX_THREAD_COUNT];
                for (int j = 0; j < MAX_THREAD_COUNT; j++)
                    receivedSize[j] = 0;
                currentProgressMap.put(tag, receivedSize);

                splitTaskByRequest(tag, fileSizeMap.get(tag));

                triggerNextThread(tag);
            } else {
                final int idx = i;
                m_handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Guards against more posted runnables than items, since each one advances
                        // the shared index.
                        if (req_item_idx >= groupEntity.getDownloadItems().size())
                            return;

                        allThreadCountMap.put(tag, 0);
                        requestHeaderPerItem(req_item_idx);
                        req_item_idx++;
                    }
                }, idx * 2000);
            }

        }
    }

    /**
     * Prepares a fresh progress array, a default file name of hid plus .bin and a full-range
     * req_id 0 descriptor for the item at index, then sends the header probe.
     */
    private void requestHeaderPerItem(final int index){

        // wait until a usable connection is available (mobile data only if allowed)
        if(NetworkUtils.hasntNetworkConnection(context) || (!PreferenceUtils.getBoolPref(context, "MovieBox", "3GDownload", true) && NetworkUtils.hasOnlyMobileConnection(context))){
            // Polls every five seconds while there is no network, or while only mobile data is
            // available and the 3GDownload preference (default true) is off.
            m_handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    requestHeaderPerItem(index);
                }
            }, 5*1000);

            return;
        }

        long[] receivedSize = new long[MAX_THREAD_COUNT];
        for (int j = 0; j < MAX_THREAD_COUNT; j++)
            receivedSize[j] = 0;
        currentProgressMap.put(groupEntity.getDownloadItems().get(index).getHid(), receivedSize);

        String url = groupEntity.getContentURLs().get(index);
        String fileName = groupEntity.getDownloadItems().get(index).getHid();
        fileName = String.format("%s.bin", fileName);
        fileNameMap.put(groupEntity.getDownloadItems().get(index).getHid(), fileName);

        ThreadItemEntity dwTH = new ThreadItemEntity();
        dwTH.setReq_id(0);
        dwTH.setStatus(ClaGeneralDownloadTask.STATUS_NONE);
        dwTH.setStart_range(0);
        dwTH.setRecv_bytes(0);
        dwTH.setEnd_range(-1);
        dwTH.setChunck_filename(fileName);
        dwTH.setUrl(url);
        dwTH.setBrowser_url(groupEntity.getWebURL());

        // An empty thread list is registered before the probe, so triggerNextThread finds the item
        // even if no chunks exist yet.
        List<ClaGeneralDownloadThread> arrTasksPerItem = (List<ClaGeneralDownloadThread>) threadMap.get(groupEntity.getDownloadItems().get(index).getHid());
        if (arrTasksPerItem == null) {
            arrTasksPerItem = Collections.synchronizedList(new LinkedList<ClaGeneralDownloadThread>());
            threadMap.put(groupEntity.getDownloadItems().get(index).getHid(), arrTasksPerItem);
        }

        requestDownloadItemHeader(dwTH, groupEntity.getDownloadItems().get(index).getHid());
    }

    /**
     * Stops and discards every chunk thread of every item and cancels a pending header retry,
     * after persisting download status 2 if it differs; the lists are gone, so a later start
     * rebuilds from header probes.
     */
    public void remove() {
        if (groupEntity.getDownloadStatus() != 2) {
            groupEntity.setDownloadStatus(2);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }

        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {

            String tag = itemEntity.getHid();

            List<ClaGeneralDownloadThread> arrThreads = (List<ClaGeneralDownloadThread>) threadMap.get(tag);
            if (arrThreads != null) {
                for (ClaGeneralDownloadThread threadTask : arrThreads) {
                    threadTask.stop();
                }
                arrThreads.clear();
            }

            threadMap.remove(tag);
        }

        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }

    /**
     * Calls restart on every chunk thread, except when the group's download status is 2; only the
     * pending header retry is cancelled in every case.
     */
    void restart() {

        if (groupEntity.getDownloadStatus() != 2) {

            for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {
                String tag = itemEntity.getHid();
                List<ClaGeneralDownloadThread> arrThreads = (List<ClaGeneralDownloadThread>) threadMap.get(tag);
                if (arrThreads != null) {
                    for (ClaGeneralDownloadThread threadTask : arrThreads) {
                        threadTask.restart();
                    }
                }
            }
        }

        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }

    /**
     * Stops and discards every chunk thread like remove but leaves the stored download status
     * unchanged; the URL re-extraction path calls it before restarting the group.
     */
    public void cancel() {

        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {

            String tag = itemEntity.getHid();

            List<ClaGeneralDownloadThread> arrThreads = (List<ClaGeneralDownloadThread>) threadMap.get(tag);
            if (arrThreads != null) {
                for (ClaGeneralDownloadThread threadTask : arrThreads) {
                    threadTask.stop();
                }
                arrThreads.clear();
            }

            threadMap.remove(tag);
        }

        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }

    /**
     * Persists download status 2 and pauses each chunk thread while keeping the lists, so a later
     * start(false) can rebuild chunks from the stored sizes and existing chunk files.
     */
    public void pause() {

        if (groupEntity.getDownloadStatus() != 2) {
            groupEntity.setDownloadStatus(2);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }

        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {

            String tag = itemEntity.getHid();

            List<ClaGeneralDownloadThread> arrThreads = (List<ClaGeneralDownloadThread>) threadMap.get(tag);
            if (arrThreads != null) {
                for (ClaGeneralDownloadThread threadTask : arrThreads) {
                    threadTask.pause();
                }
            }

        }

        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }

    /**
     * Starts every thread of the item whose req_id matches; a split assigns each req_id once, so
     * normally one thread starts.
     */
    public void startThread(Context context, String tag, int task_id) {
        List<ClaGeneralDownloadThread> arrThread = threadMap.get(tag);
        if (arrThread == null)
            return;

        for (ClaGeneralDownloadThread threadTask : arrThread) {
            if (threadTask.getThreadInfo().getReq_id() == task_id) {
                threadTask.start();
            }
        }
    }

    /**
     * Derives the file extension from the part after the slash with quotes removed, so video/mp4
     * gives hid.mp4; a type without exactly one slash leaves the current name.
     */
    private void updateTaskContentType(String tag, String contentType) {

        String[] contentTypes = contentType.split("/");
        String fileType = "";
        if (contentTypes.length == 2)
            fileType = contentTypes[1].replaceAll("[\"']", "");

        if (!"".equals(fileType)) {
            String fileName = String.format("%s." + fileType, tag);
            fileNameMap.put(tag, fileName);
        }

    }

    /**
     * Builds the chunk threads for one item from its size: the size is stored on the item and
     * added to the group totals, then chunks are created, seeded from leftover files and the first
     * one is started. When no item matches tag, the placeholder's hid is checked and the method
     * returns when it is empty.
     */
    private void splitTaskByRequest(String tag, long fileSize) {

        DownloadingItemEntity itemEntity = new DownloadingItemEntity();

        for (DownloadingItemEntity tEntity : groupEntity.getDownloadItems()) {

            if (tEntity.getHid().equals(tag)) {
                itemEntity = tEntity;
                break;
            }
        }

        if (TextUtils.isEmpty(itemEntity.getHid()))
            return;

        itemEntity.setContentSize(fileSize);

        // Accumulates across items and across repeated splits, since only start resets it.
        file_len += fileSize;
        // Reused to hold the sum of all item sizes, which becomes the group's content size.
        totalReceivedBytes = 0;
        for (DownloadingItemEntity tEntity : groupEntity.getDownloadItems()) {
            totalReceivedBytes += tEntity.getContentSize();
        }
        groupEntity.setContentSize(totalReceivedBytes);

        List<ClaGeneralDownloadThread> arrThreads = (List<ClaGeneralDownloadThread>) threadMap.get(itemEntity.getHid());
        if (arrThreads == null) {
            arrThreads = Collections.synchronizedList(new LinkedList<ClaGeneralDownloadThread>());
            threadMap.put(itemEntity.getHid(), arrThreads);
        }

        // split into several ranged requests only for large files on servers supporting ranges
        int btc = (supportsRange && itemEntity.getContentSize() > 10485760L) ? MAX_THREAD_COUNT : 1;

        // Eight chunks are used only with range support and more than 10 MiB, otherwise one; for
        // 25,000,003 bytes each chunk is 3,125,000 bytes by integer division, chunk 0 covers 0 to
        // 3,124,999 and the last chunk ends at 25,000,002, taking the 3 leftover bytes.
        int item_chunk_size = (int) (itemEntity.getContentSize() / btc);
        for (long i = 0; i < btc; i++) {
            long start = i * item_chunk_size;
            long end = (i + 1) * item_chunk_size - 1;
            if (i == btc - 1)
                end = itemEntity.getContentSize() - 1;

            ThreadItemEntity dwTH = new ThreadItemEntity();
            dwTH.setTag(groupEntity.getHid());
            dwTH.setSub_tag(tag);
            dwTH.setReq_id((int) i);
            dwTH.setStatus(itemEntity.getStatus());
            dwTH.setStart_range(start);
            dwTH.setEnd_range(end);
            dwTH.setRecv_bytes(0);
            dwTH.setTarget_len(end - start + 1);
            dwTH.setUrl(itemEntity.getFileURL());
            // A single chunk is flagged as not using ranges even when the server supports them.
            if (btc == 1) {
                dwTH.setSupportRange(0);
            } else {
                dwTH.setSupportRange(1);
            }

            ClaGeneralDownloadThread threadTasks = new ClaGeneralDownloadThread();
            threadTasks.setThreadInfo(dwTH);
            threadTasks.setContext(context);
            threadTasks.setParentTask(this);
            arrThreads.add(threadTasks);

            // Chunk files are named group hid, item hid and a three-digit req_id, for example
            // g.i.007.
            dwTH.setChunck_filename(String.format("%s.%s.%03d", groupEntity.getHid(), tag, dwTH.getReq_id()));

            String tmpFileName = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), dwTH.getChunck_filename());
            File tmpFile = new File(tmpFileName);

            // A leftover chunk longer than its range is deleted; a writable one that fits counts
            // toward progress, so a resumed download shows the bytes already on disk.
            if (tmpFile.isFile() && tmpFile.exists()) {

                long fsize = tmpFile.length();

                if (fsize > dwTH.getEnd_range() - dwTH.getStart_range() + 1) {
                    tmpFile.delete();
                } else if (tmpFile.canWrite()) {

                    long[] receivedSize = currentProgressMap.get(tag);
                    if (receivedSize != null)
                        receivedSize[dwTH.getReq_id()] = fsize;
                }
            }
        }

        // Progress is recomputed before any chunk runs, so seeded bytes appear at once, subject to
        // the one-second throttle.
        updateTaskProgress(tag);

        // Counters are reset for the new split, with no chunk current, before the first pending
        // chunk is started.
        runningThreadCountMap.put(tag, 0);
        allThreadCountMap.put(tag, btc);
        curReqIdMap.put(tag, -1);

        triggerNextThread(tag);

    }

    /**
     * Called with a chunk's new state: terminal states decrement the running count and clear the
     * current req_id if it was this chunk, so the same chunk can be started again on retry. The
     * matching thread then gets the state stored, its received bytes written into the progress
     * slot, or its end offset replaced by the value passed in received_bytes for RANGE; exceptions
     * from the loop are ignored.
     */
    public void updateThreadStatus(int state, long received_bytes, String tag, int task_id) {

        if (state == STATUS_CANCEL || state == STATUS_SUCCESS || state == STATUS_FAIL) {

            runningThreadCountMap.put(tag, runningThreadCountMap.get(tag) - 1);
            if (Integer.valueOf(task_id).equals(curReqIdMap.get(tag)))
                curReqIdMap.put(tag, -1);

        }

        List<ClaGeneralDownloadThread> arrThread = (List<ClaGeneralDownloadThread>) threadMap.get(tag);


        if (arrThread == null)
            return;

        try {


            for (ClaGeneralDownloadThread tTask : arrThread) {

                if (tTask.getThreadInfo().getReq_id() != task_id)
                    continue;

                switch (state) {
                    case STATUS_START:
                    case STATUS_SUCCESS:
                    case STATUS_FAIL:
                    case STATUS_CANCEL:
                    case STATUS_FINISH:
                        tTask.getThreadInfo().setStatus(state);

                        break;
                    case STATUS_PROG:

                        long[] receivedSize = currentProgressMap.get(tag);
                        if (receivedSize != null)
                            receivedSize[task_id] = received_bytes;
                        updateTaskProgress(tag);

                        break;
                    case STATUS_RANGE:
                        tTask.getThreadInfo().setEnd_range(received_bytes);
                        break;
                }
                break;
            }

        } catch (Exception e) {
        }

    }

    /**
     * Sums every chunk slot of every item and broadcasts the byte total and file_len for the
     * group; prevSendTime is shared by all items, so calls within one second of the last broadcast
     * are dropped for the whole group.
     */
    public void updateTaskProgress(String tag) {

        long currentTime = System.currentTimeMillis();
        long interval = currentTime - prevSendTime;
        if (interval < 1000)
            return;

        long received_bytes_per_item_sum = 0;

        for (int j = 0; j < groupEntity.getDownloadItems().size(); j++) {

            String subTag = groupEntity.getDownloadItems().get(j).getHid();
            long received_bytes_per_item = 0;

            if (currentProgressMap.containsKey(subTag)) {
                long[] receivedSize = currentProgressMap.get(subTag);
                if (receivedSize != null) {
                    for (int i = 0; i < MAX_THREAD_COUNT; i++) {
                        received_bytes_per_item += receivedSize[i];
                    }
                }
            }

            received_bytes_per_item_sum += received_bytes_per_item;

        }

        prevSendTime = currentTime;

        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.download.progress.update");
        intent.putExtra("TaskHid", groupEntity.getHid());
        // Although the extra is named a percentage, it carries received bytes; for slots of 100
        // and 200 in one item and 50 in another it is 350.
        intent.putExtra("TaskPercent", received_bytes_per_item_sum);
        intent.putExtra("TaskSize", file_len);

        context.sendBroadcast(intent);

    }

    /**
     * Picks the first chunk in list order with status NONE, FAIL or CANCEL. With none, every
     * SUCCESS chunk is checked against its file on disk, and a missing or wrong-sized file marks
     * it FAIL and selects it for rerun. A selected chunk is started unless it is already current;
     * otherwise the item succeeds once every chunk has been verified and none is running.
     */
    public void triggerNextThread(String tag) {

        List<ClaGeneralDownloadThread> arrThread = (List<ClaGeneralDownloadThread>) threadMap.get(tag);

        if (arrThread == null)
            return;

        ClaGeneralDownloadThread tTask = null;

        try {

            for (ClaGeneralDownloadThread tTask1 : arrThread) {

                if (tTask1.getThreadInfo().getStatus() == STATUS_NONE || tTask1.getThreadInfo().getStatus() == STATUS_FAIL || tTask1.getThreadInfo().getStatus() == STATUS_CANCEL) {

                    tTask = tTask1;
                    break;

                }
            }

            int finishNum = 0;

            if (tTask == null) {

                // verify finished chunks on disk; incomplete ones are marked as failed for retry
                for (ClaGeneralDownloadThread tTask1 : arrThread) {

                    // Chunks still in START or other states are neither rerun nor counted, so for
                    // 8 chunks with one running finishNum stays below 8 and nothing is declared.
                    if (tTask1.getThreadInfo().getStatus() == STATUS_SUCCESS) {
                        String tmpFileName = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), tTask1.getThreadInfo().getChunck_filename());

                        File tmpFile = new File(tmpFileName);
                        if (tmpFile.isFile() && tmpFile.exists()) {

                            // The size check is skipped when the range length is zero or negative,
                            // as for an empty single chunk, and such a file counts as finished
                            // whatever its length.
                            if (tTask1.getThreadInfo().getEnd_range() - tTask1.getThreadInfo().getStart_range() + 1 > 0
                                    && tmpFile.length() != (tTask1.getThreadInfo().getEnd_range() - tTask1.getThreadInfo().getStart_range() + 1)) {
                                tTask1.getThreadInfo().setStatus(STATUS_FAIL);
                                tTask = tTask1;
                            } else {
                                finishNum++;
                            }

                        } else {
                            tTask1.getThreadInfo().setStatus(STATUS_FAIL);
                            tTask = tTask1;
                        }

                    }

                }

            }

            if (tTask != null) {

                // Unboxing makes this a numeric comparison with the stored req_id.
                if (curReqIdMap.get(tag) != tTask.getThreadInfo().getReq_id()) {

                    curReqIdMap.put(tag, tTask.getThreadInfo().getReq_id());

                    runningThreadCountMap.put(tag, runningThreadCountMap.get(tag) + 1);
                    startThread(context, tag, tTask.getThreadInfo().getReq_id());
                }
                return;
            }

            // Success needs a completed split, at least one verified chunk, no running chunks and
            // a verified count equal to the chunk count: for 8 chunks all matching on disk with 0
            // running, 8 equals 8.
            if (allThreadCountMap.get(tag) > 0 && finishNum > 0 && runningThreadCountMap.get(tag) <= 0) {

                if (allThreadCountMap.get(tag) == finishNum) {

                    updateTaskStatus(STATUS_SUCCESS, tag);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records state on the matching item and checks whether every item is now SUCCESS. A
     * non-success state is reported to the listener with the item's file name, and FAIL also
     * removes the group. Once all items have succeeded, a join task runs for each item in a
     * multi-item group, or for tag alone otherwise.
     */
    public void updateTaskStatus(final int state, String tag) {

        boolean isSuccessAll = true;

        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {

            if (itemEntity.getHid().equals(tag)) {
                itemEntity.setStatus(state);
            }

            if (itemEntity.getStatus() != STATUS_SUCCESS) {
                isSuccessAll = false;
            }
        }

        if (state != STATUS_SUCCESS) {
            mListener.downloadTaskCompleted(groupEntity.getHid(), state, fileNameMap.get(tag));

            if (state == STATUS_FAIL)
                remove();
        }

        if (!isSuccessAll) {
            return;
        }

        if (groupEntity.getDownloadItems().size() > 1) {
            for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {
                JoinThreadFilesTask task = new JoinThreadFilesTask(itemEntity.getHid());
                UIUtils.executeAsyncTask(task, new Void[0]);
            }
        } else {
            JoinThreadFilesTask task = new JoinThreadFilesTask(tag);
            UIUtils.executeAsyncTask(task, new Void[0]);
        }

    }

    /**
     * Joins one item's chunk files into its final file off the main thread, then in onPostExecute
     * either reports completion, starts the video and audio mux, or fails the whole group.
     */
    public class JoinThreadFilesTask extends AsyncTask<Void, Void, Boolean> {

        private String _tag;

        JoinThreadFilesTask(String tag) {
            _tag = tag;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Returns false when the item's thread list is gone, for example after remove or a
            // join of the same item that already ran.
            List<ClaGeneralDownloadThread> arrThread = (List<ClaGeneralDownloadThread>) threadMap.get(_tag);

            if (arrThread == null)
                return false;

            // Every chunk must exist and match its range length before anything is written, so a
            // partial chunk stops the join with no output.
            for (int i = 0; i < arrThread.size(); i++) {

                ClaGeneralDownloadThread tdT = arrThread.get(i);

                String tmpFileName = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), tdT.getThreadInfo().getChunck_filename());
                File tmpFile = new File(tmpFileName);
                if (!tmpFile.isFile() || !tmpFile.exists())
                    return false;

                long fsize = tmpFile.length();

                if (tdT.getThreadInfo().getEnd_range() - tdT.getThreadInfo().getStart_range() + 1 != 0
                        && fsize != tdT.getThreadInfo().getEnd_range() - tdT.getThreadInfo().getStart_range() + 1) {
                    return false;
                }
            }

            // The output uses the name chosen from the header response, hid plus .bin or hid plus
            // the content-type extension, and replaces any previous file of that name.
            String tmpFileName = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), fileNameMap.get(_tag));
            File tmpFile = new File(tmpFileName);

            if (tmpFile.isFile() && tmpFile.exists())
                tmpFile.delete();

            FileOutputStream totalFileOutputStream = null;

            int bytesRead = 0;
            byte[] buffer = new byte[4096];

            try {

                totalFileOutputStream = new FileOutputStream(tmpFile, false);
                // Chunks are appended in list order, which splitTaskByRequest made ascending by
                // req_id, so byte offsets come out in sequence; each chunk file is deleted once
                // copied.
                for (int i = 0; i < arrThread.size(); i++) {

                    ClaGeneralDownloadThread tdT = arrThread.get(i);
                    String fileName = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), tdT.getThreadInfo().getChunck_filename());
                    File tF = new File(fileName);

                    InputStream bif = new FileInputStream(tF);

                    while ((bytesRead = bif.read(buffer)) != -1) {
                        totalFileOutputStream.write(buffer, 0, bytesRead);
                        continue;
                    }

                    bif.close();
                    tF.delete();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                try {
                    if (totalFileOutputStream != null) {
                        totalFileOutputStream.flush();
                        totalFileOutputStream.close();
                    }

                } catch (IOException e) {
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {

            // A successful join removes the item's thread list; the map being empty then means
            // every item of the group has been joined.
            if(isSuccess){

                if (groupEntity.getDownloadItems().size() > 1) {
                    threadMap.remove(_tag);
                    if (threadMap.size() == 0) {
                        String videoName = "";
                        String audioName = "";

                        // The video and audio file names are chosen by content type; an item
                        // matching neither leaves its role's name empty.
                        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {
                            if (contentTypeMap.get(itemEntity.getHid()).contains("video")) {
                                videoName = fileNameMap.get(itemEntity.getHid());
                            } else if (contentTypeMap.get(itemEntity.getHid()).contains("audio")) {
                                audioName = fileNameMap.get(itemEntity.getHid());
                            }
                        }

                        final String srcMp4Path = FileUtils.getInstance(context)
                                .getDownloadTempPath(groupEntity.getHid()) + "/" + videoName;
                        final String mp3Path = FileUtils.getInstance(context)
                                .getDownloadTempPath(groupEntity.getHid()) + "/" + audioName;

                        // The output sits next to the temp directory rather than inside it:
                        // directory /a/b and time 123 give /a/b123.mp4.
                        String dirPath = srcMp4Path.substring(0, srcMp4Path.lastIndexOf("/"));
                        final long ttt = System.currentTimeMillis();
                        final String outPath = dirPath + ttt + ".mp4";

                        final String finalVideoName = videoName;

                        // mux the separate video and audio streams into one mp4
                        final String cmd = "-i " + "\"" +  srcMp4Path + "\"" + " -i " + "\"" + mp3Path + "\"" + " -c copy " + "\"" + outPath + "\"";

                        // ffmpeg runs asynchronously and the listener is told only in the
                        // callback, after the muxed file has replaced the source video on success.
                        UIUtils.executeAsync(new ExecuteCallback() {
                            @Override
                            public void apply(long executionId, int returnCode) {
                                File srcMp4 = new File(srcMp4Path);
                                // The muxed file replaces the source video only when ffmpeg
                                // succeeded and the delete succeeds.
                                if (returnCode == 0 && srcMp4.delete()) {
                                    File newFile = new File(outPath);
                                    newFile.renameTo(srcMp4);
                                }

                                if(returnCode == 0) {

                                    mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_SUCCESS, finalVideoName);

                                }else{

                                    mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_FAIL, finalVideoName);

                                }

                            }
                        }, cmd);

                        // The merge status and attach broadcast are set as soon as muxing is
                        // launched, before its result is known.
                        groupEntity.setDownloadStatus(STATUS_MERGE);
                        Intent intent = new Intent();
                        intent.setAction("com.lornelio.moviebox.download.attach");
                        MovieBoxApplication.getContext().sendBroadcast(intent);
                    }
                }else{
                    // A single item reports success as soon as its file is joined and no thread
                    // lists remain.
                    threadMap.remove(_tag);
                    if (threadMap.size() == 0) {

                        mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_SUCCESS, fileNameMap.get(_tag));
                    }
                }
            }else{

                // Any failed join is reported with the first item's file name and removes the
                // whole group.
                mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_FAIL, fileNameMap.get(groupEntity.getDownloadItems().get(0).getHid()));
                remove();
            }

            super.onPostExecute(isSuccess);
        }

        @Override
        protected void onCancelled() {


            // Cancellation of the join is treated like a failed join.
            mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_FAIL, fileNameMap.get(groupEntity.getDownloadItems().get(0).getHid()));
            remove();

            super.onCancelled();
        }


    }

    public boolean isAllowPauseResume(){

        return allowPauseResume;
    }

    /**
     * Status code of the latest header response, written by the response handler.
     */
    private int nStatusCode = 0;

    /**
     * Re-extracts the media URL from the group's web page and, on a result, replaces the content
     * URLs and the first item's file URL from the first video found before restarting with a full
     * reset. The guard is cleared only on a non-empty result, so an empty result or a null
     * extractor blocks any later re-extraction for this task.
     */
    void retryNicoVideoUrlCapture(){

        if(isRetryCaptureUrl)
            return;

        String webUrl = groupEntity.getWebURL();
        if(TextUtils.isEmpty(webUrl))
            return;

        isRetryCaptureUrl = true;

        ClaVideoExtractor extractor = VideoUrlExtractor.getInstance().getVideoWithUrl(webUrl, new OnVideoUrlExtractorListener() {
            @Override
            public void onCompleteExtractUrl(ArrayList<ClaVideoInfo> videoList, boolean b) {

                if(videoList == null || videoList.size() <= 0)
                    return;

                ClaVideoInfo videoInfo = videoList.get(0);

                isRetryCaptureUrl = false;
                groupEntity.setContentURLs(videoInfo.getVideoURL());
                groupEntity.getDownloadItems().get(0).setFileURL(videoInfo.getVideoURL().get(0));

                // Reset mode discards old chunk state and probes headers for the new URLs from
                // scratch.
                start(true);
            }
        });

        if(extractor == null)
            return;

        extractor.start();
    }
}
