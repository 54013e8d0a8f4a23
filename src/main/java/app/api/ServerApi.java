/*
 * Sends POST requests to the URL from ApiUrls.getApiUrl() and routes the decrypted replies to an
 * ApiCallback. Each public method first checks the network through DownloadUtils and the client id
 * held by the application singleton. It then fills the shared RequestEncrypt instance with an
 * "ACT" action name plus fields, serializes them into one "param" form field, and posts with a
 * fresh AsyncHttpClient. A ResponseHandler tagged with the same action decrypts the body, checks
 * that its first token matches that action, and calls onError, onSuccess or onFailure. Results
 * arrive asynchronously, and return values, where present, never carry the server's answer.
 */
package app.api;

import app.callback.ApiCallback;

import cz.msebera.android.httpclient.Header;

import app.media.DownloadUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.movie.encryption.RequestEncrypt;


public class ServerApi {
    /**
     * Set once by the constructor and read by every ResponseHandler this instance creates.
     * Handlers call it without a null check, so a null callback throws when the first reply or
     * failure arrives.
     */
    private ApiCallback callback;
    /**
     * Used only for the DownloadUtils network check at the start of each request method.
     */
    private final Context context;


    public ServerApi(Context context, ApiCallback callback) {
        this.context = context;
        setCallback(callback);
    }

    private void setCallback(ApiCallback callback) {
        this.callback = callback;
    }


    /**
     * Like most methods here, it returns silently with no callback when the network check fails or
     * no client id exists yet. It is the only method that gives its handler a type, so its success
     * payload comes back prefixed with that type.
     */
    public void addBonusFreeTime(int type, String twitId) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("ADD_BONUS_FREE_TIME"));

        RequestParams params = new RequestParams();
        // The order init, then put and putExtra, then toJsonParam2 builds one request on the
        // shared singleton. decryptResponse and every other method use the same instance, so
        // another request's calls made in between could mix fields into this one.
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "ADD_BONUS_FREE_TIME");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("type", String.valueOf(type));
        // twitId is ignored for every other type, so the key is simply absent from the request.
        if (type == 5) { // twitter
            RequestEncrypt.getInstance().put("twit_id", twitId);
        }
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        // decryptResponse sets the same extra1 value before toJsonParam3, so requests and replies
        // are handled with matching settings.
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        // All the fields put above travel inside this single string; no other form fields are
        // sent.
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        // The handler keeps both the action and the type. A reply only reaches onSuccess if its
        // first token equals "ADD_BONUS_FREE_TIME".
        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("ADD_BONUS_FREE_TIME", type));
    }
    
    /**
     * Returns false when the request is skipped and true once the post has been handed to the
     * client. True says nothing about whether the server accepted it; that arrives later through
     * the callback.
     */
    public boolean getSettingInfo() {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return false;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return false;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("GET_SETTING_INFO"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_SETTING_INFO");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("GET_SETTING_INFO"));
        return true;
    }
    
    /**
     * The client-id check is inverted here: a request is only sent while no client id exists yet.
     * The method returns -1 without a network and 0 both when an id already exists and after
     * posting, so callers cannot tell those last two cases apart from the return value.
     */
    public int newUser(String uid) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return -1;
        }
        if (!TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return 0;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("NEW_USER"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "NEW_USER");
        // Device details are sent: platform, getUserAgentString as "model", locale tag, version
        // name and code, and getAndroidId under "new_uid".
        RequestEncrypt.getInstance().put("platform", MovieBoxApplication.getInstance().getPlatform());
        RequestEncrypt.getInstance().put("uid", uid);
        RequestEncrypt.getInstance().put("model", MovieBoxApplication.getInstance().getUserAgentString());
        RequestEncrypt.getInstance().put("locale", MovieBoxApplication.getInstance().getLocaleTag());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().put("build_ver", MovieBoxApplication.getInstance().getVersionCode());
        RequestEncrypt.getInstance().put("new_uid", MovieBoxApplication.getInstance().getAndroidId());
        // "aid" is only added when the application holds a non-empty value, so the server may
        // receive the request without that key.
        if (!TextUtils.isEmpty(MovieBoxApplication.getInstance().getUserAid())) {
            RequestEncrypt.getInstance().put("aid", MovieBoxApplication.getInstance().getUserAid());
        }
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("NEW_USER"));
        return 0;
    }
    
    public void registPushToken(String token) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        // Besides the client id, an empty or null token also stops the request, with no callback.
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId()) ||
            TextUtils.isEmpty(token)) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("REGIST_PUSH_TOKEN"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "REGIST_PUSH_TOKEN");
        RequestEncrypt.getInstance().put("push_token", token);
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("REGIST_PUSH_TOKEN"));
    }

    public void saveDownloadInfo(String webUrl, String mediaUrl, String imgUrl, String title, String userAgent, String locale) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("SAVE_DOWNLOAD_INFO"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SAVE_DOWNLOAD_INFO");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        // A null webUrl is sent as an empty string. The other arguments are passed as given, under
        // keys that differ from the parameter names: mediaUrl as "video_url", imgUrl as
        // "audio_url", title as "cookie", userAgent as "browser_setting" and locale as
        // "download_status".
        RequestEncrypt.getInstance().put("web_url", webUrl == null ? "" : webUrl);
        RequestEncrypt.getInstance().put("video_url", mediaUrl);
        RequestEncrypt.getInstance().put("audio_url", imgUrl);
        RequestEncrypt.getInstance().put("cookie", title);
        RequestEncrypt.getInstance().put("browser_setting", userAgent);
        RequestEncrypt.getInstance().put("download_status", locale);
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("SAVE_DOWNLOAD_INFO"));
    }

    public void getDownloadHistory(int page) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("GET_DOWNLOAD_HISTORY"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_DOWNLOAD_HISTORY");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        // The page number travels under the key "type", as a decimal string; for example, page 2
        // is sent as "2". The device locale tag is added as "region".
        RequestEncrypt.getInstance().put("type", String.valueOf(page));
        RequestEncrypt.getInstance().put("region", MovieBoxApplication.getInstance().getLocaleTag());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("GET_DOWNLOAD_HISTORY"));
    }

    public void setDownloadHistory(String webUrl, String title) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("SET_DOWNLOAD_HISTORY"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SET_DOWNLOAD_HISTORY");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        // The arguments go out as "url" and "title", alongside the locale tag under "region".
        RequestEncrypt.getInstance().put("url", webUrl);
        RequestEncrypt.getInstance().put("title", title);
        RequestEncrypt.getInstance().put("region", MovieBoxApplication.getInstance().getLocaleTag());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("SET_DOWNLOAD_HISTORY"));
    }

    /**
     * Sends only the action, "hid" and "ver". The decrypted reply reaches the callback unchanged
     * as the onSuccess string.
     */
    public void getPattern() {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("GET_PATTERN"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_PATTERN");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("GET_PATTERN"));
    }

    /**
     * Same request shape as getPattern; only the action name differs.
     */
    public void getProhibitDomain() {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("GET_PROHIBIT_DOMAIN"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_PROHIBIT_DOMAIN");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("GET_PROHIBIT_DOMAIN"));
    }

    /**
     * Same request shape as getPattern; only the action name differs.
     */
    public void getGuideAppInfo() {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("GET_GUIDE_APP_INFO"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "GET_GUIDE_APP_INFO");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("GET_GUIDE_APP_INFO"));
    }

    /**
     * The arguments map to differently named keys: type as "item_key", uid as "receipt" and auth
     * as "signature". result is sent as a decimal string under "restore"; for example, 1 becomes
     * "1".
     */
    public void buyKeyResult(String type, String uid, String auth, int result) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("BUY_KEY_RESULT_ANDROID"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "BUY_KEY_RESULT_ANDROID");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("item_key", type);
        RequestEncrypt.getInstance().put("receipt", uid);
        RequestEncrypt.getInstance().put("signature", auth);
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().put("restore", Integer.toString(result));
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("BUY_KEY_RESULT_ANDROID"));
    }

    /**
     * info and rev are forwarded untouched; neither is checked for null or emptiness here.
     */
    public void syncBookmark(String info, String rev) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("SYNC_BOOKMARK"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SYNC_BOOKMARK");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("info", info);
        RequestEncrypt.getInstance().put("rev", rev);
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("SYNC_BOOKMARK"));
    }

    /**
     * The whole info string is sent as "user_info" without any checks.
     */
    public void setUserInfo(String info) {
        if (DownloadUtils.isNetworkUnvalidated(context)) {
            return;
        }
        if (TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId())) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(MovieBoxApplication.getInstance().buildRequestHeader("SET_USER_INFO"));

        RequestParams params = new RequestParams();
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("ACT", "SET_USER_INFO");
        RequestEncrypt.getInstance().put("hid", MovieBoxApplication.getInstance().getClientId());
        RequestEncrypt.getInstance().put("user_info", info);
        RequestEncrypt.getInstance().put("ver", MovieBoxApplication.getInstance().getVersionName());
        RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
        params.put("param", RequestEncrypt.getInstance().toJsonParam2());

        client.post(ApiUrls.getApiUrl(), params, new ResponseHandler("SET_USER_INFO"));
    }
    /**
     * One instance is created per request. It remembers which action it answers and whether a type
     * prefix should be added to the success payload.
     */
    public class ResponseHandler extends AsyncHttpResponseHandler {
        private final String action;
        /**
         * -1 means no prefix. An addBonusFreeTime call with type -1 would therefore deliver its
         * result unprefixed, like the single-argument constructor.
         */
        private final int type;

        ResponseHandler(String action, int type) {
            this.action = action;
            this.type = type;
        }

        ResponseHandler(String action) {
            this.action = action;
            this.type = -1;
        }

        // The decrypted response starts with "<action>\t\t\t<code>"
        private int parseResult(String result) {
            // For example, splitting "GET_PATTERN\t\t\t0\t\t\tdata" gives ["GET_PATTERN", "0",
            // "data"], so the action matches and 0 is returned; tokens after the second are
            // ignored.
            String[] tokens = result.split("\t\t\t");
            // Text without the separator yields a single token, so there is no code field. A fixed
            // value is returned for this case, distinct from the other two rejection values.
            if (tokens.length < 2) {
                return 36865;
            }
            String action = tokens[0];
            // A reply whose first token names a different action is rejected, so the callback gets
            // onError instead of another action's data.
            if (TextUtils.isEmpty(action) || !this.action.equals(action)) {
                return 36866;
            }
            String code = tokens[1];
            if (TextUtils.isEmpty(code)) {
                return 36867;
            }
            // A non-numeric code such as "ok" makes Integer.parseInt throw NumberFormatException,
            // and it is rejected like an empty code.
            try {
                return Integer.parseInt(code);
            } catch (NumberFormatException e) {
                return 36867;
            }
        }

        private String decryptResponse(String content) {
            // Applies the same extra1 setting as every request before toJsonParam3 turns the raw
            // body into text for parseResult.
            RequestEncrypt.getInstance().putExtra("extra1", "YOUR_EXTRA1_KEY");
            return RequestEncrypt.getInstance().toJsonParam3(content);
        }

        private void handleResponse(String content) {
            // An empty body produces no callback at all, so a caller waiting on this action hears
            // neither success nor error.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // Bodies containing '<' or ':', such as an HTML page or a JSON object like {"a":1},
            // are dropped before decryption, again without any callback.
            if (content.contains("<") || content.contains(":")) {
                return;
            }

            String result = decryptResponse(content);
            // The full decrypted text is logged at debug level under the tag "Http".
            Log.d("Http", result);
            final int code = parseResult(result);
            // Any nonzero value goes to onError with that value, whether the server sent it or
            // parseResult produced one of its rejection values.
            if (code != 0) {
                callback.onError(action, code);
                return;
            }
            if (type == -1) {
                callback.onSuccess(action, result);
            } else {
                // For example, a successful addBonusFreeTime(5, id) whose reply is
                // "ADD_BONUS_FREE_TIME\t\t\t0" delivers "5\t\t\tADD_BONUS_FREE_TIME\t\t\t0".
                callback.onSuccess(action, type + "\t\t\t" + result);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] content) {
            // A null body is ignored without a callback. The bytes are decoded with the platform
            // default charset, because new String(byte[]) is used with no charset argument.
            if (content != null) {
                final String response = new String(content);
                handleResponse(response);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
            // The status code, headers, body and Throwable are all discarded; the callback learns
            // only which action failed.
            callback.onFailure(action);
        }
    }
}
