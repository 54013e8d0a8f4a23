package app.media2;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks URL reachability with a HEAD request off the main thread.
 */
public class UrlValidator {
    public interface ValidationCallback {
        void onResult(boolean isValid, int statusCode);
    }

    /**
     * With a single worker, validations run one at a time in the order they are submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void performHeadRequest(String urlStr, ArrayList<BasicHeader> headers, String referer, ValidationCallback callback) {
        HttpURLConnection conn = null;
        boolean isValid = false;
        int code = -1;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
            if (headers != null) {
                for (Header header : headers) {
                    conn.addRequestProperty(header.getName(), header.getValue());
                }
            }
            // addRequestProperty appends values, so a Referer in headers is sent together with
            // this one.
            conn.addRequestProperty("Referer", referer);
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            code = conn.getResponseCode();
            // Only exactly 200 counts as valid, so 204 or 206 do not. Code -1 means no response
            // was read.
            isValid = (code == 200);

        } catch (IOException e) {
            Log.e("UrlValidator", "URL validation failed: " + e.getMessage());
            isValid = false;
            code = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        boolean finalIsValid = isValid;
        int finalCode = code;
        // The callback always runs on the main thread.
        mainHandler.post(() -> callback.onResult(finalIsValid, finalCode));
    }

    public void shutdown() {
        // After shutdown, validateUrl throws RejectedExecutionException.
        executor.shutdown();
    }

    /** 在后台发送 HEAD 请求校验 URL，返回 200 时视为可用 */
    public void validateUrl(String url, ArrayList<BasicHeader> headers, String referer , ValidationCallback callback) {
        executor.execute(() -> performHeadRequest(url, headers, referer, callback));
    }
}
