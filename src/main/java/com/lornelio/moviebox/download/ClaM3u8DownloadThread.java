/*
 * Downloads one chunk of an M3u8 download into a temporary file over HTTP and reports each status
 * change and byte count to the parent task set through setParentTask. sendDownloadRequest skips
 * the network when the temp file already matches the known length; otherwise it adds cookie,
 * Referer and user agent and issues a GET. The response handler streams the body straight to disk,
 * tells the parent to start its next thread once data arrives, and on finish reports success or
 * failure. Failures other than 403/404 are retried after 3 seconds through m_handler, and pause
 * and stop cancel requests and drop any pending retry.
 */
package com.lornelio.moviebox.download;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * M3u8文件下载逻辑实现
 */
public class ClaM3u8DownloadThread extends  ClaGeneralDownloadThread
{
    /**
     * Stays null until setParentTask is called, and sendDownloadRequest returns early while it is
     * null, so it must be set before start.
     */
    private ClaM3u8DownloadTask parentTask = null;

    /* 设置Context */
    public void setContext(Context _context)
    {
        m_Context = _context;
    }

    public void setThreadInfo(ThreadItemEntity _threadInfo)
    {
        threadInfo = _threadInfo;
    }

    /**
     * 设置M3u8文件下载任务类
     */
    void setParentTask(ClaM3u8DownloadTask parentTask)
    {
        this.parentTask = parentTask;
    }

    /**
     * 获取下载项
     */
    public ThreadItemEntity getThreadInfo()
    {
        return threadInfo;
    }

    /**
     * 启动文件下载线程
     */
    @Override
    public void start()
    {
        // 开始下载
        sendDownloadRequest();
    }

    /**
     * 暂停文件下载线程
     */
    @Override
    public void pause()
    {
        // 启动、下载中或等待重试状态时更新线程计数
        if (threadInfo.getStatus() == 1
                || threadInfo.getStatus() == 5
                || threadInfo.getStatus() == 7)
        {
            // The thread is counted as stopped only if it was starting (1), downloading (5) or
            // waiting to retry (7), so a thread that already finished or failed is not counted a
            // second time.
            parentTask.updateThreadCount(4);
        }

        // 取消当前所有的下载请求
        client.cancelAllRequests(true);

        // 更新任务状态
        updateThreadStatus(4, 0);

        // 移除重试回调
        m_handler.removeCallbacks(m_runnableRetryDownload);
    }

    /**
     * 停止文件下载线程
     */
    @Override
    public void stop()
    {
        // 启动、下载中或等待重试状态时更新线程计数
        if (threadInfo.getStatus() == 1
                || threadInfo.getStatus() == 5
                || threadInfo.getStatus() == 7)
        {
            // Does the same as pause: both cancel requests and report status 4.
            parentTask.updateThreadCount(4);
        }

        // 取消当前所有的下载请求
        client.cancelAllRequests(true);

        // 更新任务状态
        updateThreadStatus(4, 0);

        // 移除重试回调
        m_handler.removeCallbacks(m_runnableRetryDownload);
    }

    /**
     * 重载方法，用于线程发起文件下载请求
     */
    @Override
    protected void sendDownloadRequest()
    {
        // 清除重试标识
        is_retry = false;

        // The early returns here report nothing to the parent, so the chunk stays in whatever
        // status it had.
        if (threadInfo == null)
        {
            return;
        }

        if (parentTask == null)
        {
            return;
        }

        // 如果下载链接或者分片文件名为空，直接返回
        if (TextUtils.isEmpty(threadInfo.getUrl()) || TextUtils.isEmpty(threadInfo.getChunck_filename()))
            return;

        // 进入下载流程，重置检查标识
        is_check = false;

        // 获取分片对应的临时文件名
        String tempFileName = FileUtils.getInstance(m_Context).getTempFileName(threadInfo.getTag(),
                threadInfo.getChunck_filename());
        // The path depends only on the tag and chunk filename, so every attempt and retry for this
        // chunk uses the same file.
        File file = new File(tempFileName);

        // 判断本地文件大小是否等于远程文件大小，如果相等，则不再重复下载
        if (threadInfo.getFile_len() > 0 && file.exists() && file.length() == threadInfo.getFile_len())
        {
            // 更新下载项已收字节数
            threadInfo.setRecv_bytes(threadInfo.getFile_len());

            // 更新下载项任务为完成状态
            parentTask.updateThreadCount(2);
            // A positive file_len was stored by an earlier response, so a match means the chunk is
            // complete. For example, file_len 1048576 and a 1048576-byte file are reported as done
            // without any request.
            updateThreadStatus(2, 0);

            // 下载文件已存在，直接触发下一个任务
            parentTask.triggerNextThread(threadInfo.getSub_tag());

            return;
        }

        // 构建请求头
        List<Header> headArray = new ArrayList<Header>();

        // 获取cookie
        String cookie = null;
        // Cookies are looked up for the browser page URL when one is known, otherwise for the
        // chunk URL itself.
        if (!TextUtils.isEmpty(threadInfo.getBrowser_url()))
        {
            cookie = CookieManager.getInstance().getCookie(threadInfo.getBrowser_url());
        }
        else
        {
            cookie = CookieManager.getInstance().getCookie(threadInfo.getUrl());
        }

        if (!TextUtils.isEmpty(cookie))
        {
            headArray.add(new BasicHeader("Cookie", cookie));
        }

        // 获取浏览器处理的URL
        if (!TextUtils.isEmpty(threadInfo.getBrowser_url()))
        {
            // When there is no cookie and no browser URL, heads stays empty and the request goes
            // out through the plain get call.
            headArray.add(new BasicHeader("Referer", threadInfo.getBrowser_url()));
        }

        // 构造请求头集合
        Header[] heads = headArray.toArray(new Header[] {});

        // 重写文件下载回调处理
        FileAsyncHttpResponseHandler fileResp = new FileAsyncHttpResponseHandler(file, false)
        {
            // bytesWritten is the capped count sent from getResponseData, so it never exceeds a
            // known Content-Length.
            @Override
            public void onProgress(int bytesWritten, int totalSize)
            {
                threadInfo.setRecv_bytes(bytesWritten);

                // 更新下载项任务为下载状态
                updateThreadStatus(5, bytesWritten);
            }

            @Override
            public void onStart()
            {
                // 更新下载项任务为启动状态
                updateThreadStatus(1, 0);
            }

            // While a retry is scheduled, is_retry makes this return early, and the retried
            // request reports its own finish. A failure stops the chain here, success is counted
            // as done, and every other status is forwarded before the next thread is triggered.
            @Override
            public void onFinish()
            {
                // 如果正在进行重试，则等待重试结束
                if (is_retry)
                    return;

                // 如果下载失败，则通知任务处理错误逻辑，不触发下一步下载
                if (status == 3)
                {
                    // 通知任务线程结束
                    parentTask.updateThreadCount(3);

                    // 任务为失败状态
                    parentTask.updateTaskStatus(3, threadInfo.getSub_tag());
                    return;
                }

                // 如果下载成功，则通知任务处理下一个下载步骤
                if (status == 2)
                {
                    // 通知任务线程结束
                    parentTask.updateThreadCount(2);
                }

                // 其他状态，更新状态
                updateThreadStatus(status, 0);

                // 尝试启动任务中的下一个文件
                parentTask.triggerNextThread(threadInfo.getSub_tag());
            }

            // Only records the result; onFinish reads status to decide what to report.
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file)
            {
                status = 2;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
            {
                status = 3;
                // For 403 or 404 the file is deleted and the task marked failed right away.
                // onFinish then also counts the thread as failed because is_retry stays false.
                failCode = statusCode;

                // 对于某些特殊的错误，如403，404之类直接返回错误，不进行重试处理
                if (failCode == 403 || failCode == 404)
                {
                    // 删除文件
                    deleteTargetFile();

                    // 更新任务状态
                    parentTask.updateTaskStatus(status, threadInfo.getSub_tag());

                }
                else
                {
                    // 延迟后重新发起请求
                    is_retry = true;
                    // Setting is_retry makes onFinish skip its reporting. The runnable calls
                    // sendDownloadRequest, which clears the flag, and pause or stop remove the
                    // runnable if it has not run yet.
                    m_handler.postDelayed(m_runnableRetryDownload, 3000);
                }
            }

            // Writes the body directly to the target file instead of buffering it in memory.
            // Because the handler was built with append false, each attempt rewrites the file from
            // the start.
            @Override
            protected byte[] getResponseData(HttpEntity entity) throws IOException
            {
                if (entity != null)
                {
                    InputStream instream = entity.getContent();
                    long contentLength = entity.getContentLength();

                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), this.append);
                    if (instream != null)
                    {
                        try
                        {
                            byte[] tmp = new byte[4096];
                            int len;
                            int count = 0;
                            // Reading also stops when the worker thread is interrupted, for
                            // example by a cancelled request.
                            while ((len = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted())
                            {
                                count += len;
                                // Trims bytes past Content-Length. With contentLength 10000 and
                                // count 8192, a 4096-byte read makes count 12288 and delta 2288,
                                // so 1808 bytes are written, count becomes 10000 and the loop
                                // breaks below.
                                if (count > contentLength && contentLength > 0)
                                {
                                    // 写数据的时候进行限制
                                    int delta_len = (int) (count - contentLength);
                                    buffer.write(tmp, 0, len - delta_len);
                                    count = (int) contentLength;
                                }
                                else
                                {
                                    buffer.write(tmp, 0, len);
                                }

                                // 报告进度
                                sendProgressMessage(count, (int) contentLength);

                                // 收到数据后尝试启动下一个任务
                                if (enable_next)
                                {
                                    // enable_next is set in onPreProcessResponse, so the parent
                                    // starts its next thread once, on the first block of data,
                                    // which lets chunks download in parallel.
                                    parentTask.triggerNextThread(threadInfo.getSub_tag());

                                    // 清除标识，避免重复触发
                                    enable_next = false;
                                }

                                // 已收到完整长度时结束读取
                                if (count >= contentLength && contentLength > 0)
                                    break;
                            }
                        }
                        finally
                        {
                            AsyncHttpClient.silentCloseInputStream(instream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                // Returns null because the data is already on disk, and onSuccess receives the
                // File instead.
                return null;
            }

            // Called for retries made by the HTTP client itself, separate from the delayed retry
            // in onFailure.
            @Override
            public void onRetry(int retryNo)
            {
                // 更新任务为等待重试状态
                updateThreadStatus(7, 0);
            }

            @Override
            public void onCancel()
            {
            }

            // With false, callbacks are posted through the handler's looper instead of running on
            // the request thread.
            @Override
            public boolean getUseSynchronousMode()
            {
                // 使用异步模式
                return false;
            }

            // Runs before the body is read, so a chunk that is already complete can be cancelled
            // before any data is written.
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response)
            {
                // 支持后续触发下一步动作
                enable_next = true;

                // 获取文件总长度
                long dw_file_len = 0;
                Header[] headers = response.getAllHeaders();
                for (Header header : headers)
                {
                    if ("Content-Length".equals(header.getName()))
                    {
                        // Matching is case-sensitive and the last matching header wins. A value
                        // that is not a number makes parseLong throw.
                        dw_file_len = Long.parseLong(header.getValue());
                    }
                }

                // Storing the length here lets a later sendDownloadRequest recognise a finished
                // file without a request.
                threadInfo.setFile_len(dw_file_len);
                if (dw_file_len > 0 && file.exists() && file.length() == dw_file_len)
                {
                    // 取消网络请求，释放资源
                    client.cancelAllRequests(true);

                    // 下载文件已存在，直接触发下一个任务
                    // 更新下载项已收字节数
                    threadInfo.setRecv_bytes(threadInfo.getFile_len());

                    // 更新下载项任务为完成状态
                    parentTask.updateThreadCount(2);
                    updateThreadStatus(2, 0);

                    // 直接触发后续的下载过程
                    parentTask.triggerNextThread(threadInfo.getSub_tag());
                }

                // 文件长度未知时通知任务
                if (dw_file_len <= 0)
                {
                    // A length of zero or less means the size is unknown, and the parent is told
                    // through setAllowPauseResume.
                    parentTask.setAllowPauseResume();
                }
            }
        };

        // The timeout comes from the time_out config value and defaults to 30000 ms.
        client.setResponseTimeout(MovieBoxApplication.getContext().getConfigExtraValue("time_out" , 30 * 1000));
        client.setEnableRedirects(true);

        // 获取UA
        String user_agent = NetworkUtils.getUserAgentString(threadInfo.getUrl());
        if (!TextUtils.isEmpty(user_agent))
        {
            // When no user agent is found for the URL, the client keeps the one it already had.
            client.setUserAgent(user_agent);
        }

        // 有请求头时带上请求头发起请求
        if (heads.length == 0)
        {
            client.get(m_Context, threadInfo.getUrl(), fileResp);
        }
        else
        {
            client.get(m_Context, threadInfo.getUrl(), heads, null, fileResp);
        }
    }

    /**
     * 重试下载任务
     */
    private Runnable m_runnableRetryDownload = new Runnable()
    {
        // Runs on m_handler 3000 ms after a retryable failure.
        public void run()
        {
            // 执行下载请求
            sendDownloadRequest();
        }
    };

    /**
     * 更新下载项目状态和已收字节数
     */
    private void updateThreadStatus(final int status, final long recv_bytes)
    {
        // Passes the sub tag and request id so the parent can tell which chunk and which request
        // the update belongs to.
        parentTask.updateThreadStatus(status, recv_bytes , threadInfo.getSub_tag() , threadInfo.getReq_id());
    }
}
