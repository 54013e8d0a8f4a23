/*
 * Times one server bidding round trip with the monotonic SystemClock.elapsedRealtime. The time is
 * stamped once at construction and again at each mark call, expected in the order request sent,
 * response received, process start. stopTiming turns the stamps into four intervals, and addToMap
 * or addToJson then write those intervals together with serverTime and size. Before stopTiming
 * runs, the written intervals are 0. A mark that is never called leaves its stamp at 0, so the
 * intervals next to it are computed against 0.
 */
package com.bytedance.sdk.openadsdk.mediation.bidding.model;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.mediation.base.log.AdLog;

import java.util.Map;

import org.json.JSONObject;

public class ServerBiddingDuration {
    private final long creationTime;
    private long requestSentTime;
    private long responseReceivedTime;
    private long processStartTime;

    private long clientStartTime;
    private long networkTime;
    private long clientEndTime;
    private long switchThreadTime;

    private int serverTime;
    private int size;

    public ServerBiddingDuration() {
        this.creationTime = SystemClock.elapsedRealtime();
    }

    // 记录请求发出时间
    public void markRequestSent() {
        this.requestSentTime = SystemClock.elapsedRealtime();
    }

    // 记录响应接收时间
    public void markResponseReceived() {
        this.responseReceivedTime = SystemClock.elapsedRealtime();
    }

    public long getRequestSentTime() {
        return requestSentTime;
    }

    // 记录处理开始时间
    public void markProcessStart() {
        this.processStartTime = SystemClock.elapsedRealtime();
    }

    // 停止计时并计算各项时间间隔，返回总耗时
    //
    //   [clientStartTime] [networkTime] [clientEndTime] [switchThreadTime]
    public long stopTiming() {
        long totalTime = SystemClock.elapsedRealtime();
        // For example, with creation at 1000, sent at 1010, received at 1110, process start at
        // 1130 and stop at 1135, the intervals are 10, 100, 20 and 5, and the return value is 135.
        clientStartTime = requestSentTime - creationTime;
        networkTime = responseReceivedTime - requestSentTime;
        clientEndTime = processStartTime - responseReceivedTime;
        switchThreadTime = totalTime - processStartTime;
        return totalTime - creationTime;
    }

    public void setServerTime(int serverTime) {
        this.serverTime = serverTime;
    }

    // 设置响应的大小
    public void setSize(String data) {
        // Counts bytes in the platform's default charset, not characters, so a multi-byte
        // character adds more than one to the size.
        this.size = data.getBytes().length;
    }

    public void addToMap(@NonNull Map<String, Object> extra) {
        try {
            // Writes the same six keys as addToJson. Any exception from the map, such as from an
            // unmodifiable one, is logged instead of propagated.
            extra.put("client_start_time", clientStartTime);
            extra.put("network_time", networkTime);
            extra.put("server_time", serverTime);
            extra.put("client_end_time", clientEndTime);
            extra.put("switch_thread_time", switchThreadTime);
            extra.put("size", size);
        } catch (Throwable throwable) {
            AdLog.error("ServerBiddingDurationModel", "add extra info error", throwable);
        }
    }

    public void addToJson(@NonNull JSONObject extra) {
        // Mirrors addToMap for a JSONObject, and logs a failed put instead of throwing it.
        try {
            extra.put("client_start_time", clientStartTime);
            extra.put("network_time", networkTime);
            extra.put("server_time", serverTime);
            extra.put("client_end_time", clientEndTime);
            extra.put("switch_thread_time", switchThreadTime);
            extra.put("size", size);
        } catch (Throwable throwable) {
            AdLog.error("ServerBiddingDurationModel", "add extra info error", throwable);
        }
    }
}
