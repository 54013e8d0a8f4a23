package com.lornelio.moviebox.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.Constant;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.browser.BrowserUtils;
import com.lornelio.moviebox.data.ThreadItemEntity;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.IntentUtils;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.lornelio.moviebox.utils.PreferenceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class ClaGeneralDownloadThread {

	public AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	public Context m_Context;
	ThreadItemEntity threadInfo;
	private ClaGeneralDownloadTask parentTask = null;
	boolean is_check = false;
	boolean enable_next = true;
	boolean is_retry = false;

	private boolean is_append = false;
	int failCode = 0;

	/*
	 * status codes: 1 start, 2 success, 3 failure, 4 cancelled, 5 progress,
	 * 7 retry
	 */
	public int status = 0;
	
	public long current = 0;

	public Handler m_handler = new Handler(Looper.getMainLooper());

	public void setContext(Context context) {
		m_Context = context;
	}

	public void setThreadInfo(ThreadItemEntity item) {
		threadInfo = item;
	}

	void setParentTask(ClaGeneralDownloadTask parent) {
		this.parentTask = parent;
	}

	public ThreadItemEntity getThreadInfo() {
		return threadInfo;
	}

	public void start() {
		this.sendDownloadRequest();
	}

	/**
	 * cancels the requests of this thread and any pending retry.
	 */
	public void pause() {
		client.cancelAllRequests(true);
		// Removes any pending retry so it cannot restart the download after the pause.
		m_handler.removeCallbacks(m_runnableRetryDownload);
	}

	/**
	 * cancels the requests of this thread and any pending retry.
	 */
	public void stop() {
		client.cancelAllRequests(true);
		m_handler.removeCallbacks(m_runnableRetryDownload);
	}

	/*
	 * cancels request of this single thread and schedules a new download
	 * request for it after 5 seconds
	 */
	void restart() {
		client.cancelAllRequests(true);
		m_handler.removeCallbacks(m_runnableRetryDownload);
		is_retry = true;
		// Any pending retry is removed first, so only one retry is queued.
		m_handler.postDelayed(m_runnableRetryDownload, 5 * 1000);
	}

	private Runnable m_runnableRetryDownload = new Runnable() {

		@Override
		public void run() {
			sendDownloadRequest();
		}
	};

	/**
	 * requests the chunk of this thread from the server, resuming from an
	 * already downloaded part file if possible. Retries later if there is no
	 * usable network connection.
	 */
	protected void sendDownloadRequest() {

		// Without a network, or with only mobile data when 3GDownload is off (default on), the
		// request is retried every 5 seconds until it can run.
		if (NetworkUtils.hasntNetworkConnection(m_Context) || (!PreferenceUtils.getBoolPref(m_Context, "MovieBox", "3GDownload", true) && NetworkUtils.hasOnlyMobileConnection(m_Context))) {
			is_retry = true;
			m_handler.postDelayed(m_runnableRetryDownload, 5 * 1000);
			return;
		} else {
			is_retry = false;
		}

		if (this.threadInfo == null) {
			return;
		}

		if (parentTask == null) {
			return;
		}	

		/*
		 * checks if supplied UrlField has Some real UrlValue
		 */
		if (TextUtils.isEmpty(this.threadInfo.getUrl())) {
			return;
		}
		/*
		 * checks if chunk_file_name field has Some real Value
		 */
		if (TextUtils.isEmpty(this.threadInfo.getChunck_filename())) {
			return;
		}

		// Missing storage permission fails the whole task instead of retrying.
		if (IntentUtils.hasntPermissions(m_Context, Constant.PERMISSION_STORAGE)) {
			parentTask.updateTaskStatus(3, this.threadInfo.getSub_tag());
			return;
		}
		
		is_check = false;

		/*
		 * create part_file destination
		 */
		String targetFile = FileUtils.getInstance(m_Context).getTempFileName(this.threadInfo.getTag(), this.threadInfo.getChunck_filename());
		File target = new File(targetFile);

		long start_offset = this.threadInfo.getStart_range();

		// Reset so that a length from an earlier attempt is not added to progress.
		current = 0;

		if (target.isFile() && target.exists()) {
			/*
			 * take downloaded file length as current value for resuming
			 */
			current = target.length();
			// A range where end is start minus one holds no bytes, so any existing part file is
			// discarded.
			if (this.threadInfo.getEnd_range() - this.threadInfo.getStart_range() + 1 == 0) {
				target.delete();
				current = 0;
			} else if (current > this.threadInfo.getEnd_range() - this.threadInfo.getStart_range() + 1) {
				// A part file longer than the chunk is deleted and the whole chunk is requested
				// again from start_range.
				target.delete();
				current = 0;
			} else {
				/*
				 * check if file can be written to with given current value
				 * offset
				 */
				if (target.canWrite()) {
					/*
					 * if current is equal to the chunk length, we can safely
					 * assume that part_file has complete respective chunk data
					 */
					if (current == this.threadInfo.getEnd_range() - this.threadInfo.getStart_range() + 1) {
						// The chunk is already complete, so full progress and success are reported
						// and the next thread is started without a request.
						updateThreadStatus(5, current);
						updateThreadStatus(2, 0);
						parentTask.triggerNextThread(this.threadInfo.getSub_tag());
						return;
					}
					// Example: start 1000, end 1999 and a 300-byte part file give start_offset
					// 1300, target_len 700 and the header "bytes=1300-1999".
					start_offset = start_offset + current;
					/*
					 * We would now request for the remaining bytes from the
					 * server.
					 */
					this.threadInfo.setTarget_len(this.threadInfo.getEnd_range() - start_offset + 1);
					this.threadInfo.setFile_len(current);
					is_append = true;
				}
			}
		}
		/* collect all request headers in headers and pass to client */
		List<Header> headers = new ArrayList<>();
		// requests only defined range from file.i.e. http Byte_Ranges
		if (this.threadInfo.getStart_range() >= 0 && this.threadInfo.getEnd_range() != -1) {
			headers.add(new BasicHeader("Range", "bytes=" + start_offset + "-" + threadInfo.getEnd_range()));
		}

		String cookie = null;
		if (!TextUtils.isEmpty(threadInfo.getBrowser_url())) {
			cookie = CookieManager.getInstance().getCookie(threadInfo.getBrowser_url());
		} else {
			cookie = CookieManager.getInstance().getCookie(threadInfo.getUrl());
		}

		/*
		 * passes the cookies of the page or of the download url to client
		 */
		if (!TextUtils.isEmpty(cookie)) {
			headers.add(new BasicHeader("Cookie", cookie));
		}

		/*
		 * checks if custom headers are added and passes them to client
		 */
		if (parentTask.getGroupEntity().getHeaders() != null && parentTask.getGroupEntity().getHeaders().size() > 0) {
			headers.addAll(parentTask.getGroupEntity().getHeaders());
		}

		if (!TextUtils.isEmpty(threadInfo.getBrowser_url())) {
			headers.add(new BasicHeader("Referer", threadInfo.getBrowser_url()));
		}
		
		Header[] header_array = headers.toArray(new Header[0]);

		if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
			/* the destination folder can't be created */
			status = 3;
			parentTask.updateTaskStatus(3, this.threadInfo.getSub_tag());
			return;
		}

		FileAsyncHttpResponseHandler downloadResponseHandler = new FileAsyncHttpResponseHandler(target, is_append) {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				status = 3;

				failCode = statusCode;

				// A 403 or 404 is not retried here. Nico URLs cancel the task and capture the URL
				// again; other URLs lose their part file.
				if (failCode == 403 || failCode == 404) {
					String domain = "";
					try {
						domain = BrowserUtils.getDomainName(threadInfo.getUrl());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					// If the URL cannot be parsed the domain stays empty, so only the substring
					// check on the URL applies.
					if (domain.contains("nico") || threadInfo.getUrl().contains("nicovideo")) {
						is_retry = true;
						parentTask.cancel();
						parentTask.retryNicoVideoUrlCapture();
					} else {
						deleteTargetFile();
					}
				} else {
					// Other failures, including network errors, retry after 3 seconds and resume
					// from the part file.
					is_retry = true;
					m_handler.postDelayed(m_runnableRetryDownload, 3000);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				status = 2;
			}

			@Override
			public void onStart() {
				updateThreadStatus(1, 0);
			}

			@Override
			public void onCancel() {
				updateThreadStatus(4, 0);
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
				updateThreadStatus(7, 0);
			}

			@Override
			public void onFinish() {
				//if need retry request, return directly.
				if (is_retry) {
					return;
				}
				// Without range support the result goes straight to the task; with range support
				// the thread status is updated and the next thread is triggered.
				if (threadInfo.getSupportRange() == 0 && status == 2) {
					//do final file size check
					if (!checkFileSize()) {
						is_retry = true;
						m_handler.postDelayed(m_runnableRetryDownload, 1 * 1000);
						return;
					}
					parentTask.updateTaskStatus(status, threadInfo.getSub_tag());
				} else if (threadInfo.getSupportRange() == 0 && status == 3) {
					parentTask.updateTaskStatus(status, threadInfo.getSub_tag());
				}
				
				if (threadInfo.getSupportRange() == 1) {
					if (status == 2) {
						//do final file size check
						if (!checkFileSize()) {
							is_retry = true;
							m_handler.postDelayed(m_runnableRetryDownload, 1000);
							return;
						}
						updateThreadStatus(status, 0);
					} else {
						updateThreadStatus(status, 0);
					}
					
					parentTask.triggerNextThread(threadInfo.getSub_tag());
				}
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				threadInfo.setRecv_bytes(bytesWritten);
				// Progress counts this response's bytes plus the bytes resumed from the part file.
				updateThreadStatus(5, bytesWritten + current);
			}

			@Override
			protected byte[] getResponseData(HttpEntity entity) throws IOException {
				if (entity == null) {
					return null;
				}

				InputStream instream = entity.getContent();

				long contentLength = entity.getContentLength();
				// Caps the bytes written to what was asked for, in case the server sends more than
				// the remaining range.
				if (contentLength > threadInfo.getTarget_len() && threadInfo.getTarget_len() > 0) {
					contentLength = threadInfo.getTarget_len();
				}

				FileOutputStream buffer = new FileOutputStream(getTargetFile(), this.append);
				if (instream != null) {
					try {
						byte[] tmp = new byte[4096];
						int l, count = 0;
						// do not send messages if request has been cancelled
						while ((l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
							count += l;
							// Writes only the bytes up to contentLength. Example: contentLength
							// 10000, count 8192 before a 4096-byte read gives count 12288, so 4096
							// - 2288 = 1808 bytes are written.
							if (count > contentLength && contentLength > 0) {
								buffer.write(tmp, 0, l - (int) (count - contentLength));
								count = (int) contentLength;
							} else {
								buffer.write(tmp, 0, l);
							}

							sendProgressMessage(count, (int) contentLength);

							// Starts the next thread once per response, after the first bytes
							// arrive; onPreProcessResponse re-arms the flag.
							if (enable_next) {
								parentTask.triggerNextThread(threadInfo.getSub_tag());
								enable_next = false;
							}

							if (count >= contentLength && contentLength > 0) {
								break;
							}
						}
					} finally {
						AsyncHttpClient.silentCloseInputStream(instream);
						buffer.flush();
						AsyncHttpClient.silentCloseOutputStream(buffer);
					}
				}
				// The body is written to the file, so nothing is kept in memory.
				return null;
			}

			@Override
			public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
				enable_next = true;
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		};

		client.setResponseTimeout(MovieBoxApplication.getContext().getConfigExtraValue("time_out", 30000));
		client.setEnableRedirects(true);
		String userAgent = NetworkUtils.getUserAgentString(threadInfo.getUrl());
		if (!TextUtils.isEmpty(userAgent)) {
			client.setUserAgent(userAgent);
		}

		/*
		 * requests for stream from server
		 */
		
		if (header_array.length == 0) {
			client.get(m_Context, this.threadInfo.getUrl(), downloadResponseHandler);
		} else {
			client.get(m_Context, this.threadInfo.getUrl(), header_array, null, downloadResponseHandler);
		}
	}

	private void updateThreadStatus(int status, long bytes) {
		parentTask.updateThreadStatus(status, bytes, threadInfo.getSub_tag(), threadInfo.getReq_id());
	}

	private boolean checkFileSize() {
		String targetFile = FileUtils.getInstance(m_Context).getTempFileName(this.threadInfo.getTag(), this.threadInfo.getChunck_filename());

		File target = new File(targetFile);
		if (target.isFile() && target.exists()) {
			// an empty range accepts any file size
			if (threadInfo.getEnd_range() - threadInfo.getStart_range() + 1 == 0) {
				return true;
			}
			// A file longer than the chunk is cut to the chunk length and accepted.
			if (target.length() > threadInfo.getEnd_range() - threadInfo.getStart_range() + 1) {
				FileUtils.getInstance(m_Context).cutFileSize(targetFile, threadInfo.getEnd_range() - threadInfo.getStart_range() + 1);
				return true;
			} else {
				// A shorter file fails the check, and onFinish then retries after 1 second.
				return target.length() == threadInfo.getEnd_range() - threadInfo.getStart_range() + 1;
			}
		}

		// A missing part file always fails the check.
		return false;
	}
}
