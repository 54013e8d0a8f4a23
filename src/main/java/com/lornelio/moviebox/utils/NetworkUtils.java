/*
 * Checks connectivity state, validates and names URLs, and probes a URL with an asynchronous GET
 * whose response headers decide whether it can be downloaded. Each of the three probe methods
 * builds a request with a Cookie header from the platform cookie store and picks a user agent
 * through getUserAgentString. Each then inspects only the response headers in
 * onPreProcessResponse, broadcasts an Intent with the verdict and cancels the client's requests.
 * convertHeaderToString and convertStringToHeader flatten a header list into one string and back,
 * so the browser probe can pass its caller's headers along inside the broadcast.
 */
package com.lornelio.moviebox.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.browser.BrowserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class NetworkUtils {
    /**
     * Returns true unless some network reported by the connectivity service is in the CONNECTED
     * state. A missing service or a null network array also gives true. Unlike
     * hasntNetworkConnection, any network type counts here.
     */
    public static boolean isNetworkUnavailable(Context context) {
        boolean result = true;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            if (ni != null) {
                for (NetworkInfo info : ni) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when neither a network whose type name is WIFI nor one named MOBILE,
     * compared case-insensitively, is connected. Networks with any other type name are ignored, so
     * a device connected only through such a network still gets true.
     */
    public static boolean hasntNetworkConnection(Context context) {
        boolean NoConnection = false;
        int nWifiConnected = 0;
        int nMobileConnected = 0;
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo[] allNetwork = conMgr.getAllNetworkInfo();
            if (allNetwork != null) {
                for (NetworkInfo info : allNetwork) {
                    if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                        nWifiConnected = 1;
                    }
                    if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                        nMobileConnected = 1;
                    }
                }
            }
        }
        if (nWifiConnected != 0 || nMobileConnected != 0) {
            NoConnection = false;
        } else {
            NoConnection = true;
        }
        return NoConnection;
    }

    /**
     * Returns true when a MOBILE network is connected and no WIFI network is. The type scan is the
     * same as in hasntNetworkConnection.
     */
    public static boolean hasOnlyMobileConnection(Context context) {
        boolean OnlyMobileConnection = false;
        int nWifiConnected = 0;
        int nMobileConnected = 0;
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo[] allNetwork = conMgr.getAllNetworkInfo();
            if (allNetwork != null) {
                for (NetworkInfo info : allNetwork) {
                    if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                        nWifiConnected = 1;
                    }
                    if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                        nMobileConnected = 1;
                    }
                }
            }
        }
        // Example: wifi 0 with mobile 1 reaches the else branch and gives true. Wifi 1 with any
        // mobile value, or both at 0, gives false.
        if (nWifiConnected != 0 || nMobileConnected == 0) {
            OnlyMobileConnection = false;
        } else {
            OnlyMobileConnection = true;
        }
        return OnlyMobileConnection;
    }

    /**
     * Inverts the platform URLUtil check, so callers test for the failing case directly.
     */
    public static boolean isInvalidURL(String url) {
        return !URLUtil.isValidUrl(url);
    }

    /**
     * Looks only at the active network. It gives true when that network is of mobile type and
     * connected, and false when there is no active network or it is of another type. Despite the
     * name, the mobile generation is not checked.
     */
    public static boolean is3G(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.getType() == connMgr.TYPE_MOBILE &&
                activeInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Derives a short name from the last path segment of the url, cutting off its extension.
     */
    public static String extractTitleFromUrl(String url) {

        String tempName = url.substring(url.lastIndexOf('/') + 1);
        int index = tempName.lastIndexOf('.');
        return tempName.substring(0, index > 0 ? index : tempName.length() - 1);
    }

    /**
     * Probes a link met in browser tab nTabIndex and broadcasts whether it can be downloaded.
     * Cookies come from original_url when it is given, else from url. The request carries that
     * Cookie header first, then every header in headerArrayList, then a Referer of original_url;
     * headerArrayList may be null.
     */
    public static void guessDownloadableBrowserUrl(final Context context,
                                                   final String url, final String original_url,
                                                   final String title, final int nTabIndex,
                                                   ArrayList<Header> headerArrayList) {
        // Ports 80 and 443 are the HTTP and HTTPS ports the client registers. The client is local
        // to this call, so cancelling all its requests in the handler affects only this probe.
        final AsyncHttpClient aClient = new AsyncHttpClient(false, 80, 443);
        List<Header> headerList = new ArrayList<Header>();
        String cookie = "";
        if (!TextUtils.isEmpty(original_url)) {
            cookie = CookieManager.getInstance().getCookie(original_url);
        } else {
            cookie = CookieManager.getInstance().getCookie(url);
        }
        if (!TextUtils.isEmpty(cookie)) {
            BasicHeader basicHeader = new BasicHeader("Cookie", cookie);
            headerList.add(basicHeader);
        }
        if (headerArrayList != null) {
            headerList.addAll(headerArrayList);
        }
        // Referer is added after the caller's headers, so it is the last header sent.
        if (!TextUtils.isEmpty(original_url)) {
            BasicHeader basicHeader = new BasicHeader("Referer", original_url);
            headerList.add(basicHeader);
        }
        // An empty array selects the get overload without headers below.
        Header[] headers = headerList.toArray(new Header[0]);
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Header[] rposponses = response.getAllHeaders();
                boolean downloadable = false;
                String mime_type = "";
                long file_size = 0;
                for (Header header : rposponses) {
                    String headerName = header.getName();
                    if (headerName.equals("Content-Type")) {
                        mime_type = header.getValue();
                        if (BrowserUtils.checkM3U8MimeType(mime_type)) {
                            downloadable = true;
                            continue;
                        }
                        // The lookup is keyed by original_url, not by the probed url.
                        String[] mediaSet = MovieBoxApplication.getContext().getContentType(original_url);
                        if(mediaSet.length <= 0){
                            mediaSet = new String[]{"video"};
                        }
                        for ( String mimeType : mediaSet ){
                            if (mime_type.contains(mimeType)) {
                                downloadable = true;
                                break;
                            }
                        }
                        if (BrowserUtils.isAllowedMimeType(mime_type)) {
                            downloadable = true;
                            continue;
                        }
                    }
                    // Long.parseLong throws NumberFormatException on a value that is not a decimal
                    // long. With no Content-Length header the broadcast size is 0.
                    if (headerName.equals("Content-Length")) {
                        file_size = Long.parseLong(header.getValue());
                    }
                }

                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.browser.downloadable.url");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", mime_type);
                intent.putExtra("downloadable", downloadable);
                intent.putExtra("webpage_index", nTabIndex);
                intent.putExtra("file_size", file_size);
                // Only the caller's headers are flattened here, not the Cookie or Referer added
                // above, so a receiver can rebuild them with convertStringToHeader. A null list
                // becomes an empty string.
                intent.putExtra("original_headers", convertHeaderToString(headerArrayList));
                context.sendBroadcast(intent);
                // Cancelling right after the broadcast ends the request once its headers have been
                // read.
                aClient.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            // The handler keeps no request state: these getters return an empty array and null,
            // and the setters ignore their arguments.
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
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {
            }

            // Success and failure both only cancel the client's requests, and neither broadcasts
            // anything.
            @Override
            public void sendSuccessMessage(int arg0, Header[] arg1, byte[] arg2) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendStartMessage() {
            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(int arg0, int arg1) {
            }

            @Override
            public void sendCancelMessage() {
            }

            @Override
            public void sendResponseMessage(HttpResponse arg0) {
            }

            @Override
            public void sendRetryMessage(int retryNo) {
            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {
            }
        };

        // Redirects are followed, so the headers inspected are those of the final response.
        aClient.setEnableRedirects(true);
        // An empty agent string leaves the client's default user agent in place.
        String userAgentString = getUserAgentString(url);
        if (!TextUtils.isEmpty(userAgentString)) {
            aClient.setUserAgent(userAgentString);
        }
        if (headers.length == 0) {
            aClient.get(context, url, responseHandler);
        } else {
            aClient.get(context, url, headers, null, responseHandler);
        }
    }

    /**
     * Probes a URL entered directly, sending only a Cookie header taken from the cookie store for
     * that same url. The result goes out under a separate download action, with no title, tab
     * index or header extras.
     */
    public static void guessDownloadableInputUrl(final Context context, final String url) {
        final AsyncHttpClient aClient = new AsyncHttpClient(false, 80, 443);
        List<Header> headerList = new ArrayList<Header>();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            BasicHeader basicHeader = new BasicHeader("Cookie", cookie);
            headerList.add(basicHeader);
        }
        Header[] headers = headerList.toArray(new Header[0]);
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Header[] rposponses = response.getAllHeaders();
                boolean downloadable = false;
                String mime_type = "";
                long file_size = 0;
                for (Header header : rposponses) {
                    String headerName = header.getName();
                    if (headerName.equals("Content-Type")) {
                        mime_type = header.getValue();
                        if (BrowserUtils.checkM3U8MimeType(mime_type)) {
                            downloadable = true;
                            continue;
                        }
                        // Here the media-type lookup is keyed by the probed url itself.
                        String[] mediaSet = MovieBoxApplication.getContext().getContentType(url);
                        if(mediaSet.length <= 0){
                            mediaSet = new String[]{"video"};
                        }
                        for ( String mimeType : mediaSet ){
                            if (mime_type.contains(mimeType)) {
                                downloadable = true;
                                break;
                            }
                        }
                        if (BrowserUtils.isAllowedMimeType(mime_type)) {
                            downloadable = true;
                            continue;
                        }
                    }
                    // Same size rule as in the browser probe: a missing header gives 0 and an
                    // unparseable value throws.
                    if (("Content-Length").equals(headerName)) {
                        file_size = Long.parseLong(header.getValue());
                    }
                }
                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.download.downloadable.url");
                intent.putExtra("url", url);
                intent.putExtra("mime-type", mime_type);
                intent.putExtra("downloadable", downloadable);
                intent.putExtra("file_size", file_size);
                context.sendBroadcast(intent);
                aClient.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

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
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {
            }

            @Override
            public void sendSuccessMessage(int arg0, Header[] arg1, byte[] arg2) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendStartMessage() {
            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(int arg0, int arg1) {
            }

            @Override
            public void sendCancelMessage() {
            }

            @Override
            public void sendResponseMessage(HttpResponse arg0) {
            }

            @Override
            public void sendRetryMessage(int retryNo) {
            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {
            }
        };

        aClient.setEnableRedirects(true);

        String userAgentString = getUserAgentString(url);
        if (!TextUtils.isEmpty(userAgentString)) {
            aClient.setUserAgent(userAgentString);
        }

        if (headers.length == 0) {
            // The request is tied to the application context, not the context argument; that
            // argument is used only to send the broadcast.
            aClient.get(MovieBoxApplication.getContext(), url, responseHandler);
        } else {
            aClient.get(MovieBoxApplication.getContext(), url, headers, null, responseHandler);
        }
    }

    /**
     * Probes an image link in tab tabIndex. Content-Type marks it downloadable when BrowserUtils
     * allows the type or the type contains text/html. No size is read, so the broadcast has no
     * file_size extra, and it shares its action with guessDownloadableBrowserUrl.
     */
    public static void guessDownloadableImage(final Context context, final String url,
                                              final String title, final int tabIndex) {
        final AsyncHttpClient aClient = new AsyncHttpClient(false, 80, 443);
        List<Header> headerList = new ArrayList<Header>();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            BasicHeader basicHeader = new BasicHeader("Cookie", cookie);
            headerList.add(basicHeader);
        }
        Header[] headers = headerList.toArray(new Header[0]);
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Header[] rposponses = response.getAllHeaders();
                // Set to 1 by any matching Content-Type, while the last Content-Type value is what
                // gets broadcast.
                int downloadableFlag = 0;
                String mime_type = "";
                for (Header header : rposponses) {
                    String headerName = header.getName();
                    if (headerName.equals("Content-Type")) {
                        mime_type = header.getValue();
                        if (BrowserUtils.isAllowedMimeType(mime_type) || mime_type.contains("text/html")) {
                            downloadableFlag = 1;
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setAction("com.lornelio.moviebox.browser.downloadable.url");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", mime_type);
                intent.putExtra("webpage_index", tabIndex);
                if (downloadableFlag != 0) {
                    intent.putExtra("downloadable", true);
                } else {
                    intent.putExtra("downloadable", false);
                }
                // Restricting the Intent to this app's package means only receivers inside the app
                // get it.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                aClient.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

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
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {
            }

            @Override
            public void sendSuccessMessage(int arg0, Header[] arg1, byte[] arg2) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendStartMessage() {
            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(int arg0, int arg1) {
            }

            @Override
            public void sendCancelMessage() {
            }

            @Override
            public void sendResponseMessage(HttpResponse arg0) {
            }

            @Override
            public void sendRetryMessage(int retryNo) {
            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {
            }
        };

        aClient.setEnableRedirects(true);
        String userAgentString = getUserAgentString(url);
        if (!TextUtils.isEmpty(userAgentString)) {
            aClient.setUserAgent(userAgentString);
        }
        if (headers.length == 0) {
            aClient.get(context, url, responseHandler);
        } else {
            aClient.get(context, url, headers, null, responseHandler);
        }
    }

    /**
     * Picks the user agent for a probe request. When isInReview is true, the stored
     * userAgentString preference is returned whatever mode is chosen. Otherwise the UserAgent int
     * preference, 0 by default, selects the mode. Any value outside 0 to 4 returns an empty
     * string, which the probe methods treat as keeping the client default.
     */
    public static String getUserAgentString(String desiredUrl) {
        if (MovieBoxApplication.getContext().isInReview()) {
            return PreferenceUtils.getStringPref(MovieBoxApplication.getContext(),
                    "MovieBox", "userAgentString", "");
        }

        int type = PreferenceUtils.getIntPref(MovieBoxApplication.getContext(),
                "MovieBox", "UserAgent", 0);
        String agentString = "";
        switch (type) {
            case 0://follow website
                String domainName = "";
                // A malformed URL is only logged; the domain stays empty and the fixed fallback
                // agent below is used.
                try {
                    domainName = BrowserUtils.getDomainName(desiredUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(domainName)) {
                    // A per-domain agent from the application object wins when it is non-empty.
                    // Otherwise the same fallback string as for an empty domain applies.
                    String strCurrentLang = MovieBoxApplication.getContext().getAgentString(domainName);
                    if (!TextUtils.isEmpty(strCurrentLang)) {
                        agentString = strCurrentLang;
                    } else {
                        agentString = "Mozilla/5.0 (Linux; U; Android 4.2.2; ja-jp; SOL22 Build/10.3.1.D.0.220)" +
                                " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
                    }
                } else {
                    agentString = "Mozilla/5.0 (Linux; U; Android 4.2.2; ja-jp; SOL22 Build/10.3.1.D.0.220)" +
                            " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
                }
                break;

            // Modes 1 and 4 read different preference keys, userAgentString and CustomUserAgent,
            // each empty by default.
            case 1:
                agentString = PreferenceUtils.getStringPref(MovieBoxApplication.getContext(),
                        "MovieBox", "userAgentString", "");
                break;

            case 2:
                // A fixed string; modes 2 and 3 ignore desiredUrl.
                agentString = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)";
                break;

            case 3://desktop
                agentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36";
                break;

            case 4://custom
                agentString = PreferenceUtils.getStringPref(MovieBoxApplication.getContext(), "MovieBox",
                        "CustomUserAgent", "");
                break;
        }
        return agentString;
    }

    /**
     * Joins each header as name, ###///, value, with ####//// between entries and none after the
     * last. Example: [A: 1, B: 2] gives A###///1####////B###///2. Null or empty input gives an
     * empty string. A name or value containing either marker will not come back intact from
     * convertStringToHeader.
     */
    public static String convertHeaderToString(ArrayList<Header> headersList) {
        String strHeaders = "";
        if (headersList != null && headersList.size() > 0) {
            for (int i = 0; i < headersList.size() - 1; i++) {
                Header header = headersList.get(i);
                strHeaders = strHeaders + header.getName() + "###///" +
                        header.getValue() + "####////";
            }
            strHeaders = strHeaders + headersList.get(headersList.size() - 1).getName() +
                    "###///" + headersList.get(headersList.size() - 1).getValue();
            return strHeaders;
        }
        return "";
    }

    /**
     * Reverses convertHeaderToString. Entries must be split on ####//// before ###///, because the
     * entry marker contains the pair marker. Example: A###///1####////B###///2 splits into
     * A###///1 and B###///2, and then into two headers.
     */
    public static ArrayList<Header> convertStringToHeader(String strHeaders) {
        ArrayList<Header> listHeaders = new ArrayList<Header>();
        if (TextUtils.isEmpty(strHeaders)) {
            return listHeaders;
        }
        String[] hedaerEntry = strHeaders.split("####////");
        for (String value : hedaerEntry) {
            if (!TextUtils.isEmpty(value)) {
                String[] item = value.split("###///");
                // Entries that do not split into exactly two parts are dropped. For example,
                // A###/// splits into just [A] because split discards trailing empty strings, so a
                // header with an empty value is lost.
                if (item.length == 2) {
                    Header header = new BasicHeader(item[0], item[1]);
                    listHeaders.add(header);
                }
            }
        }
        return listHeaders;
    }

}
