/*
 * Static helpers that probe a URL with an asynchronous GET, read only the response headers to
 * judge whether it is downloadable, and report the verdict in a broadcast kept inside the app's
 * own package. Both probes pick a User-Agent through userAgentFor, which reads preferences through
 * PrefsHelper and the application singleton, and both add cookies from the WebView cookie store.
 * serializeHeaders and parseHeaders turn a header list into one string and back, so the caller's
 * headers can travel as a broadcast extra. The other methods answer small questions about the
 * current network, the shape of a URL and file names.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import app.browser2.MediaUtils;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class DownloadUtils {
    // Headers are stored as "name###///value" pairs joined by "####////".
    public static String serializeHeaders(ArrayList<Header> httpHeaderArray) {
        // Null and empty input both give an empty string, which parseHeaders turns back into an
        // empty list.
        if (httpHeaderArray == null || httpHeaderArray.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The loop stops one header short so the pair separator goes only between pairs. With a
        // single header the loop body never runs and the result is just name, name separator,
        // value.
        for (int i = 0; i < httpHeaderArray.size() - 1; i++) {
            Header header = httpHeaderArray.get(i);
            sb.append(header.getName());
            sb.append("###///");
            sb.append(header.getValue());
            sb.append("####////");
        }
        Header lastHeader = httpHeaderArray.get(httpHeaderArray.size() - 1);
        sb.append(lastHeader.getName());
        sb.append("###///");
        sb.append(lastHeader.getValue());
        return sb.toString();
    }

    public static ArrayList<Header> parseHeaders(String serialized) {
        ArrayList<Header> headers = new ArrayList<>();
        if (!TextUtils.isEmpty(serialized)) {
            // The split on the pair separator has to come first, because the name/value separator
            // is itself a substring of the pair separator.
            for (String entry : serialized.split("####////")) {
                if (!TextUtils.isEmpty(entry)) {
                    String[] parts = entry.split("###///");
                    // Any entry that does not split into exactly two parts is dropped without
                    // error. For example, a header with an empty value leaves a trailing empty
                    // piece that split discards, so it yields one part and is lost.
                    if (parts.length == 2) {
                        headers.add(new BasicHeader(parts[0], parts[1]));
                    }
                }
            }
        }
        return headers;
    }

    /**
     * Replaces each backslash-u escape with the character named by its four hex digits, working
     * from the left and searching again from the start after every replacement. A trailing escape
     * with fewer than four characters after it, or digits that do not parse as hex, ends the work
     * and returns the text as it stands at that point.
     */
    public static String decodeUnicodeEscapes(String text) {
        int index = text.indexOf("\\u");
        while (true) {
            int start = index;
            if (start <= -1 || start > text.length() - 6) {
                return text;
            }
            int end = start + 6;
            try {
                text = text.substring(0, start) + ((char) Integer.parseInt(text.substring(start + 2, end), 16)) + text.substring(end);
            } catch (NumberFormatException e) {
                return text;
            }
            index = text.indexOf("\\u");
        }
    }

    /**
     * Keeps the text after the last occurrence of character 47, then cuts it at the last character
     * 46. If that character is missing, or sits at index 0, the whole name is kept.
     */
    public static String fileNameWithoutExtension(String path) {
        String fileName = path.substring(path.lastIndexOf(47) + 1);
        int dotIndex = fileName.lastIndexOf(46);
        return fileName.substring(0, dotIndex <= 0 ? fileName.length() : dotIndex);
    }

    /**
     * The sources are checked in a fixed order. If the application's auto-refresh flag is on, the
     * stored user-agent string is used and the mode is ignored. Otherwise a nonzero mode selects a
     * stored, fixed or custom string. Mode 0 tries the agent registered for the URL's host and
     * falls back to a fixed mobile string. An empty result tells both probes to leave the client's
     * default agent alone.
     */
    public static String userAgentFor(String host) {
        if (MovieBoxApplication.getInstance().isAutoRefresh()) {
            return PrefsHelper.getStringPref(MovieBoxApplication.getInstance(), "MovieBox", "userAgentString", "");
        }
        int userAgentMode = PrefsHelper.getIntPref(MovieBoxApplication.getInstance(), "MovieBox", "UserAgent", 0);
        if (userAgentMode != 0) {
            if (userAgentMode == 1) {
                return PrefsHelper.getStringPref(MovieBoxApplication.getInstance(), "MovieBox", "userAgentString", "");
            }
            if (userAgentMode == 2) {
                return "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0";
            }
            if (userAgentMode == 3) {
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/104.0.0.0 Safari/537.36";
            }
            // Any mode other than 1 to 4 returns an empty string, so the client keeps its default
            // agent.
            if (userAgentMode != 4) {
                return "";
            }
            return PrefsHelper.getStringPref(MovieBoxApplication.getInstance(), "MovieBox", "CustomUserAgent", "");
        }
        String hostName = "";
        try {
            // The argument is a full URL, and the host is extracted from it. If that fails with a
            // URISyntaxException, hostName stays empty and the fixed mobile string is used.
            hostName = MediaUtils.getHost2(host);
        } catch (URISyntaxException unused) {
        }
        if (!TextUtils.isEmpty(hostName)) {
            String hostUserAgent = MovieBoxApplication.getInstance().findUserAgentAgentForHost(hostName);
            if (!TextUtils.isEmpty(hostUserAgent)) {
                return hostUserAgent;
            }
        }
        return "Mozilla/5.0 (Linux; Android 12; ja-jp; SO-53B Build/SKQ1.211006.001) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.5481.154 Mobile Safari/537.36";
    }

    /**
     * Sends one GET and reports through a broadcast whether the response headers point to media.
     * The request carries headers in this order: the cookie, then the caller's headers, then the
     * referer. The verdict is built in onPreProcessResponse, which runs once the headers arrive;
     * after broadcasting, it cancels the client's requests. The success and failure callbacks also
     * only cancel, so nothing is broadcast from them.
     */
    public static void probeDownloadableUrl(final Context context, final String url, String referer, final String title, final int webpageIndex, final ArrayList<Header> headerArray) {
        final com.loopj.android.http.AsyncHttpClient asyncHttpClient = new com.loopj.android.http.AsyncHttpClient(false, 80, 443);
        ArrayList requestHeaders = new ArrayList();
        String cookie = "";
        // Cookies from the cookie store are added only when the caller's headers hold no cookie
        // header. They are looked up for the referer if one is given, otherwise for the URL
        // itself.
        if (!MovieBoxApplication.getInstance().hasCookieHeader(headerArray)) {
            if (!TextUtils.isEmpty(referer)) {
                cookie = CookieManager.getInstance().getCookie(referer);
            } else {
                cookie = CookieManager.getInstance().getCookie(url);
            }
        }
        if (!TextUtils.isEmpty(cookie)) {
            requestHeaders.add(new BasicHeader("Cookie", cookie));
        }
        if (headerArray != null) {
            requestHeaders.addAll(headerArray);
        }
        if (!TextUtils.isEmpty(referer)) {
            requestHeaders.add(new BasicHeader("Referer", referer));
        }
        final Header[] requestHeaderArray = (Header[]) requestHeaders.toArray(new Header[0]);
        final String refererUrl = referer;
        asyncHttpClient.setEnableRedirects(true);
        String userAgent = userAgentFor(url);
        if (!TextUtils.isEmpty(userAgent)) {
            asyncHttpClient.setUserAgent(userAgent);
        }
        com.loopj.android.http.ResponseHandlerInterface downloadableHandler = new com.loopj.android.http.ResponseHandlerInterface() {
            @Override // com.loopj.android.http.ResponseHandlerInterface
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public URI getRequestURI() {
                return null;
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public Object getTag() {
                return null;
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public boolean getUsePoolThread() {
                return false;
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void onPostProcessResponse(com.loopj.android.http.ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendCancelMessage() {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendFinishMessage() {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendProgressMessage(long bytesWritten, long totalSize) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendResponseMessage(HttpResponse response) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendRetryMessage(int retryNo) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendStartMessage() {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void setRequestHeaders(Header[] headers) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void setRequestURI(URI requestUri) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void setTag(Object tag) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void setUsePoolThread(boolean usePoolThread) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void setUseSynchronousMode(boolean sync) {
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
                // Success and failure only cancel the client's requests; the broadcast is sent
                // only from onPreProcessResponse.
                asyncHttpClient.cancelAllRequests(true);
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                asyncHttpClient.cancelAllRequests(true);
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void onPreProcessResponse(com.loopj.android.http.ResponseHandlerInterface instance, HttpResponse response) {
                Header[] allHeaders = response.getAllHeaders();
                String value = "";
                int length = allHeaders.length;
                // File size stays 0 when the response has no Content-Length header.
                long contentLength = 0L;
                boolean downloadable = false;
                for (int i = 0; i < length; i++) {
                    Header header = allHeaders[i];
                    String name = header.getName();
                    if (name.equalsIgnoreCase("Content-Type")) {
                        value = header.getValue();
                        if (MediaUtils.isHlsType(value)) {
                            downloadable = true;
                        } else {
                            // Any Content-Type that is not HLS is matched as a substring against
                            // the content types listed for the referer. An empty list falls back
                            // to "video", so, for example, "video/mp4" counts as downloadable.
                            String[] contentTypes = MovieBoxApplication.getInstance().getContentTypes(refererUrl);
                            if (contentTypes.length == 0) {
                                contentTypes = new String[]{"video"};
                            }
                            int typeCount = contentTypes.length;
                            int typeIndex = 0;
                            while (true) {
                                if (typeIndex >= typeCount) {
                                    break;
                                }
                                if (!value.contains(contentTypes[typeIndex])) {
                                    typeIndex++;
                                } else {
                                    downloadable = true;
                                    break;
                                }
                            }
                            // isDownloadableMime can also mark the response downloadable. Once
                            // downloadable is true it is never reset, so if several Content-Type
                            // headers arrive, a later one cannot clear the verdict, although value
                            // ends up holding the last one.
                            if (MediaUtils.isDownloadableMime(value)) {
                                downloadable = true;
                            } else if (value.contains("text") && url.contains("iqiyi.com") && url.contains("m3u8")) {
                                // this host serves HLS playlists with a text content type
                                value = "application/x-mpegurl";
                                downloadable = true;
                            }
                        }
                    }
                    if (name.equalsIgnoreCase("Content-Length")) {
                        // parseLong throws on a non-numeric Content-Length; nothing here catches
                        // it.
                        contentLength = Long.parseLong(header.getValue());
                    }
                }
                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.browser.downloadable.url");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", value);
                intent.putExtra("downloadable", downloadable);
                intent.putExtra("webpage_index", webpageIndex);
                intent.putExtra("file_size", contentLength);
                // Only the caller's own headers are sent back, not the added Cookie and Referer. A
                // null header list becomes an empty string.
                intent.putExtra("original_headers", DownloadUtils.serializeHeaders(headerArray));
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                asyncHttpClient.cancelAllRequests(true);
            }
        };
        // A request with no headers at all uses the get overload that takes no header array.
        if (requestHeaderArray.length == 0) {
            asyncHttpClient.get(context, url, downloadableHandler);
        } else {
            asyncHttpClient.get(context, url, requestHeaderArray, null, downloadableHandler);
        }
    }

    /**
     * A lighter version of probeDownloadableUrl. It sends only a cookie looked up for the URL
     * itself, with no referer and no caller headers. It also treats any text/html response as
     * downloadable, alongside isDownloadableMime.
     */
    public static void probeWebpageDownload(final Context context, final String url, final String title, final int webpageIndex) {
        final com.loopj.android.http.AsyncHttpClient asyncHttpClient = new com.loopj.android.http.AsyncHttpClient(false, 80, 443);
        ArrayList requestHeaders = new ArrayList();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            requestHeaders.add(new BasicHeader("Cookie", cookie));
        }
        final Header[] requestHeaderArray = (Header[]) requestHeaders.toArray(new Header[0]);
        asyncHttpClient.setEnableRedirects(true);
        String userAgent = userAgentFor(url);
        if (!TextUtils.isEmpty(userAgent)) {
            asyncHttpClient.setUserAgent(userAgent);
        }
        com.loopj.android.http.ResponseHandlerInterface downloadableHandler = new com.loopj.android.http.ResponseHandlerInterface() {
            @Override // com.loopj.android.http.ResponseHandlerInterface
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public URI getRequestURI() {
                return null;
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public Object getTag() {
                return null;
            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                asyncHttpClient.cancelAllRequests(true);
            }

            @Override
            public void onPreProcessResponse(com.loopj.android.http.ResponseHandlerInterface instance, HttpResponse response) {
                Header[] allHeaders = response.getAllHeaders();
                String value = "";
                boolean downloadable = false;
                int length = allHeaders.length;

                for(int i = 0; i < length; i++) {
                    Header httpHeader = allHeaders[i];
                    if (httpHeader.getName().equalsIgnoreCase("Content-Type")) {
                        value = httpHeader.getValue();
                        // Unlike the media probe, there is no check for HLS types or per-site
                        // content types. If several Content-Type headers arrive, the last one sets
                        // the mime-type extra.
                        if (MediaUtils.isDownloadableMime(value) || value.contains("text/html")) {
                            downloadable = true;
                        }
                    }
                }

                // The broadcast has the same action as the media probe but carries no file_size or
                // original_headers extras, so receivers must allow for those being absent.
                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.browser.downloadable.url");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", value);
                intent.putExtra("webpage_index", webpageIndex);
                intent.putExtra("downloadable", downloadable);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                asyncHttpClient.cancelAllRequests(true);
            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendProgressMessage(long progress, long size) {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public void setTag(Object tag) {

            }

            @Override
            public void setUsePoolThread(boolean pool) {

            }

            @Override
            public void setUseSynchronousMode(boolean sync) {

            }

            @Override // com.loopj.android.http.ResponseHandlerInterface
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
                asyncHttpClient.cancelAllRequests(true);
            }
        };
        if (requestHeaderArray.length == 0) {
            asyncHttpClient.get(context, url, downloadableHandler);
        } else {
            asyncHttpClient.get(context, url, requestHeaderArray, null, downloadableHandler);
        }
    }

    // True when only cellular networks (transport 0) offer internet (capability 12).
    public static boolean isOnlyMobileNetwork(Context context) {
        boolean hasOtherNetwork;
        boolean hasMobileNetwork;
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            hasOtherNetwork = false;
            hasMobileNetwork = false;
            for (android.net.Network network : connectivityManager.getAllNetworks()) {
                android.net.NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // Only networks that have capability 12 are counted. For example, a transport-0
                // network plus a second network that also has capability 12 sets both flags and
                // gives false. A missing manager, or no qualifying network, also gives false.
                if (networkCapabilities != null && networkCapabilities.hasCapability(12)) {
                    if (networkCapabilities.hasTransport(0)) {
                        hasMobileNetwork = true;
                    } else {
                        hasOtherNetwork = true;
                    }
                }
            }
        } else {
            hasOtherNetwork = false;
            hasMobileNetwork = false;
        }
        return !hasOtherNetwork && hasMobileNetwork;
    }

    /**
     * Looks only at the active network, not at all networks. A missing manager, no active network
     * or missing capabilities all give false.
     */
    public static boolean isActiveNetworkMobile(Context context) {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return false;
        }
        android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        android.net.NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return networkCapabilities != null && networkCapabilities.hasTransport(0);
    }

    public static boolean isInvalidUrl(String url) {
        return !URLUtil.isValidUrl(url);
    }

    // False only when the active network has internet (12) and is validated (16).
    public static boolean isNetworkUnvalidated(Context context) {
        // Every missing piece falls through to true: no manager, no active network, or
        // capabilities that lack either flag.
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                android.net.NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null && networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(16)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A rough shape check, not a media-type check. The URL must parse with java.net.URL, which
     * throws for unknown protocols and so gives false. Then its path must have at least 5
     * characters, the whole URL must contain more than 2 slashes, and it must be at least 20
     * characters long. For example, a 19-character URL with a 6-character path and 3 slashes still
     * fails.
     */
    public static boolean looksLikeMediaUrl(String url) {
        if (url == null) {
            return false;
        }
        boolean looksLikeMedia = false;
        if (url.isEmpty()) {
            return false;
        }
        try {
            String path = new java.net.URL(url).getPath();
            if (path == null) {
                return false;
            }
            if (path.length() >= 5 && url.length() - url.replace("/", "").length() > 2 && url.length() >= 20) {
                looksLikeMedia = true;
            }
            return looksLikeMedia;
        }
        catch (Exception e) {
            return false;
        }
    }

}
