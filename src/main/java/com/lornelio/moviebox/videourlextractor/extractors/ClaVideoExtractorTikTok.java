/*
 * Resolves a TikTok video link into playable MP4 URLs, each with a quality, a title and request
 * headers. startExtract runs GetVideoExtractorTask in the background. Its doInBackground follows
 * redirects and takes the numeric video id and an optional user from the final URL. It first asks
 * the mobile feed API and falls back to JSON embedded in the video's web page. Both paths append
 * format objects to the inherited formats array and set videoTitle, and the web path also fills
 * _headers. onPostExecute hands these to finishWithMakeVideoInfo, which drops repeated qualities,
 * sorts highest first and calls finish.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaVideoExtractorTikTok extends ClaVideoExtractor {

    /**
     * Mutable static client identity values, read by _buidl_api_query for query parameters and by
     * _call_api_impl for the User-Agent and host.
     */
    public static String MANIFEST_APP_VERSION = "2023401020";
    public static String APP_VERSION = "34.1.2";
    public static String _API_HOSTNAME = "api22-normal-c-useast2a.tiktokv.com";
    public static String _APP_NAME = "musical_ly";
    /**
     * Has no initializer, so it holds Java's default 0 until some code assigns it; the value is
     * sent as the aid query parameter.
     */
    public static int _AID;
    public static String _IID = "YOUR_INSTALL_ID";

    /**
     * Background worker for one extraction: state gathered in doInBackground is read by
     * onPostExecute, so one instance serves one URL.
     */
    private static class GetVideoExtractorTask extends ClaVideoExtractor.BaseExtractorAsyncTask{

        GetVideoExtractorTask(ClaVideoExtractorTikTok videoExtractor) {
            super(videoExtractor);
        }

        private String userId;
        private String videoId;
        private String videoTitle;
        /**
         * Headers handed to every resulting video for later playback requests; the web path fills
         * it, and it is passed on even when empty.
         */
        ArrayList<Header> _headers = new ArrayList<>();
        /**
         * Calls the feed endpoint with aweme_id set to the requested id, then accepts only the
         * aweme_list entry whose aweme_id equals video_id. Returns the id on success, or null when
         * the response is missing, has no list, lacks a match, or any step throws.
         */
        private String _extract_aweme_app(String video_id){
            try {
                JSONObject params = new JSONObject();
                params.put("aweme_id", video_id);
                JSONObject feed_list = _call_api("feed", params, video_id);
                if (feed_list == null)
                    return null;

                if (!feed_list.has("aweme_list"))
                    return null;

                JSONObject aweme_detail = null;
                JSONArray aweme_list = feed_list.getJSONArray("aweme_list");
                int count = aweme_list.length();
                for (int i = 0; i < count; i++){
                    JSONObject obj = aweme_list.getJSONObject(i);
                    if (TextUtils.equals(obj.getString("aweme_id"), video_id)){
                        aweme_detail = obj;
                        break;
                    }
                }

                if (aweme_detail == null)
                    return null;
                return _parse_aweme_video_app(aweme_detail);
            } catch (Exception ex){
                return null;
            }
        }

        /**
         * Feeds each known address block (play_addr, download_addr, play_addr_h264,
         * play_addr_bytevc1, then every bit_rate entry's play_addr) to extract_addr. The same URL
         * can therefore be appended more than once. An empty desc gives a title of "tiktok_" plus
         * the id.
         */
        private String _parse_aweme_video_app(JSONObject aweme_detail){
            try {
                String aweme_id = aweme_detail.getString("aweme_id");
                videoTitle = aweme_detail.getString("desc");
                if (TextUtils.isEmpty(videoTitle))
                    videoTitle = "tiktok_" + aweme_id;

                JSONObject video_info = aweme_detail.getJSONObject("video");
                if (video_info.has("play_addr")) {
                    JSONObject play_addr = video_info.getJSONObject("play_addr");
                    extract_addr(play_addr);
                }

                if (video_info.has("download_addr")){
                    JSONObject download_addr = video_info.getJSONObject("download_addr");
                    extract_addr(download_addr);
                }

                if (video_info.has("play_addr_h264")){
                    JSONObject play_addr_h264 = video_info.getJSONObject("play_addr_h264");
                    extract_addr(play_addr_h264);
                }

                if (video_info.has("play_addr_bytevc1")){
                    JSONObject play_addr_bytevc1 = video_info.getJSONObject("play_addr_bytevc1");
                    extract_addr(play_addr_bytevc1);
                }

                if (video_info.has("bit_rate")){
                    JSONArray bit_rates = video_info.getJSONArray("bit_rate");
                    int count = bit_rates.length();
                    for (int i = 0; i < count; i++){
                        JSONObject bit_rate = bit_rates.getJSONObject(i);
                        if (bit_rate.has("play_addr")){
                            JSONObject play_addr = bit_rate.getJSONObject("play_addr");
                            extract_addr(play_addr);
                        }
                    }
                }

                // Success depends on the shared formats array holding at least one entry; null
                // sends doInBackground on to the web page path.
                return formats.length() > 0 ? aweme_id : null;
            } catch (Exception ex){
                return null;
            }
        }

        /**
         * Builds at most one format from video.playAddr, with the resolution taken from the
         * "ratio" field and data_size 0. Returns the videoId field rather than the JSON id, and
         * does so even when playAddr is absent, so a non-null result does not mean a format was
         * added.
         */
        private String _parse_aweme_video_web(JSONObject aweme_detail){
            try {
                String aweme_id = aweme_detail.getString("id");
                videoTitle = aweme_detail.getString("desc");
                if (TextUtils.isEmpty(videoTitle))
                    videoTitle = "tiktok_" + aweme_id;

                JSONObject video_info = aweme_detail.getJSONObject("video");
                int width = video_info.getInt("width");
                int height = video_info.getInt("height");
                if (video_info.has("playAddr")) {
                    JSONObject format = new JSONObject();
                    format.put("width", width);
                    format.put("height", height);
                    format.put("ext", "mp4");
                    format.put("resolution", video_info.getString("ratio"));
                    format.put("data_size", 0);
                    String video_url = video_info.getString("playAddr");
                    format.put("url", video_url);
                    URI uri = new URI(video_url);
                    // The Host of the play URL joins _headers, which later travels with every
                    // video.
                    _headers.add(new BasicHeader("Host", uri.getHost()));

                    formats.put(format);
                }

                return videoId;
            } catch (Exception ex){
                return null;
            }
        }

        /**
         * Only blocks that have url_key are used. Each URL in url_list becomes its own format
         * sharing the block's width, height, data_size and resolution, with 0 for any missing
         * number. Exceptions are swallowed, so a malformed block keeps only the entries appended
         * before the failure.
         */
        private void extract_addr(JSONObject addr_field){
            try {
                if (addr_field.has("url_key")) {
                    // The has check repeats the outer condition, so resolution always comes from
                    // parse_url_key. If that returns null, org.json's put removes the key, and the
                    // format is later skipped when finishWithMakeVideoInfo reads "resolution".
                    String resolution = addr_field.has("url_key") ? parse_url_key(addr_field.getString("url_key")) : "";
                    JSONArray url_list = addr_field.getJSONArray("url_list");
                    int count = url_list.length();
                    for (int i = 0; i < count; i++) {
                        String format_url = url_list.getString(i);
                        JSONObject format = new JSONObject();
                        format.put("url", format_url);

                        if (addr_field.has("width"))
                            format.put("width", addr_field.getInt("width"));
                        else
                            format.put("width", 0);

                        if (addr_field.has("height"))
                            format.put("height", addr_field.getInt("height"));
                        else
                            format.put("height", 0);

                        if (addr_field.has("data_size"))
                            format.put("data_size", addr_field.getLong("data_size"));
                        else
                            format.put("data_size", 0);
                        format.put("resolution", resolution);

                        formats.put(format);
                    }
                }
            } catch (Exception ex){

            }
        }

        // Returns the resolution part (e.g. "720p") of a url_key
        private String parse_url_key(String url_key){
            try {
                // Groups are numbered by opening parenthesis: id is 1, codec 2, res 3, bitrate 4.
                // For "vabc_h264_720p_1500000", group 3 is "720p". A key without this shape yields
                // null.
                String pattern = "v[^_]+_(?<id>(?<codec>[^_]+)_(?<res>\\d+p)_(?<bitrate>\\d+))";
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(url_key);
                if (m.find()) {
                    return m.group(3);
                }
                return null;
            } catch (Exception ex){
                return null;
            }
        }

        /**
         * Returns size characters drawn from lowercase hex digits, using a fresh Random each call.
         * It serves as the 160-character cookie string and the 16-character openudid.
         */
        private String random_choice(int size){
            Random r = new Random();
            String _hex_ = "0123456789abcdef";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++){
                sb.append(_hex_.charAt(r.nextInt(_hex_.length())));
            }
            return sb.toString();
        }

        /**
         * Appends every key of query_params as a query parameter, converting values to strings
         * with getString, so 420 becomes "420". appendQueryParameter adds rather than replaces,
         * and a key whose value cannot be read is skipped.
         */
        private String update_url_query(String base_url, JSONObject query_params){
            Uri.Builder uri_builder = Uri.parse(base_url).buildUpon();
            Iterator<String> it = query_params.keys();
            while (it.hasNext()){
                String key = it.next();
                try {
                    uri_builder.appendQueryParameter(key, query_params.getString(key));
                } catch (Exception ex){

                }
            }

            return uri_builder.build().toString();
        }

        /**
         * Both bounds are reduced with longValue. Java's % keeps the sign of nextLong, so the
         * offset from lower lies between -(upper-lower-1) and upper-lower-1. With 86400 and
         * 1123200 the result spans -950399 to 1123199.
         */
        public long randint(BigInteger lower, BigInteger upper) {
            Random r = new Random();
            long rand = r.nextLong();
            return lower.longValue() + (rand % (upper.longValue() - lower.longValue()));
        }

        /**
         * The toString round trip copies default_query, so the caller's object is not changed.
         * Fixed client fields are added alongside per-call values: _rticket in milliseconds, ts in
         * seconds, a fresh cdid UUID, a random device_id and openudid. Returns null if JSON
         * building throws; the null then fails inside _call_api_impl and is caught by
         * _extract_aweme_app.
         */
        private JSONObject _buidl_api_query(JSONObject default_query){
            try {
                JSONObject query = new JSONObject(default_query.toString());
                query.put("device_platform", "android");
                query.put("os", "android");
                query.put("ssmix", "a");
                query.put("_rticket", new Date().getTime());
                query.put("cdid", UUID.randomUUID().toString());
                query.put("channel", "googleplay");
                query.put("aid", _AID);
                query.put("app_name", _APP_NAME);
                query.put("version_code", "340102");
                query.put("version_name", APP_VERSION);
                query.put("manifest_version_code", MANIFEST_APP_VERSION);
                query.put("update_version_code", MANIFEST_APP_VERSION);
                query.put("ab_version", APP_VERSION);
                query.put("resolution", "1080*2400");
                query.put("dpi", 420);
                query.put("device_type", "Pixel 7");
                query.put("device_brand", "Google");
                query.put("language", "en");
                query.put("os_api", "29");
                query.put("os_version", "13");
                query.put("ac", "wifi");
                query.put("is_pad", "0");
                query.put("current_region", "US");
                query.put("app_type", "normal");
                query.put("sys_region", "US");
                // Current epoch seconds minus randint(86400, 1123200); for example, now 1000000000
                // minus 500000 gives 999500000.
                query.put("last_install_time", new Date().getTime() / 1000 - randint(new BigInteger("86400"), new BigInteger("1123200")));
                query.put("timezone_name", "America/New_York");
                query.put("residence", "US");
                query.put("app_language", "en");
                query.put("timezone_offset", "-14400");
                query.put("host_abi", "armeabi-v7a");
                query.put("locale", "en");
                query.put("ac2", "wifi5g");
                query.put("uoo", "1");
                query.put("carrier_region", "US");
                query.put("op_region", "US");
                query.put("build_number", APP_VERSION);
                query.put("region", "US");
                query.put("ts", new Date().getTime() / 1000);
                query.put("iid", _IID);
                query.put("device_id", randint(new BigInteger("7250000000000000000"), new BigInteger("7351147085025500000")));
                query.put("openudid", random_choice(16));
                return query;
            } catch (Exception ex){
                return null;
            }
        }

        /**
         * Every API call goes through _buidl_api_query, so each request carries freshly randomized
         * identifiers.
         */
        private JSONObject _call_api(String ep, JSONObject query, String video_id){
            JSONObject real_query = _buidl_api_query(query);
            return _call_api_impl(ep, real_query);
        }

        private JSONObject _call_api_impl(String ep, JSONObject query){
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = random_choice(160);
            cookieManager.setCookie(_API_HOSTNAME, cookies);
            String api_url = String.format("https://%s/aweme/v1/%s/", _API_HOSTNAME, ep);
            ArrayList<Header> headers = new ArrayList<>();
            headers.add(new BasicHeader("User-Agent", String.format("com.ss.android.ugc.%s/%s (Linux; U; Android 13; en_US; Pixel 7; Build/TD1A.220804.031; Cronet/58.0.2991.0)", _APP_NAME, MANIFEST_APP_VERSION)));
            headers.add(new BasicHeader("Accept", "application/json"));
            return _download_json(update_url_query(api_url, query), headers.toArray(new Header[0]), null, "GET");
        }

        /**
         * Reads JSON from the script tag with id SIGI_STATE or sigi-persisted-data. It returns
         * VideoPage.ItemModule[videoId] only when VideoPage.statusCode is 0 or absent, because
         * absence leaves code at 0. Any missing key or parse error gives null.
         */
        private JSONObject _get_sigi_state(String html){
            String json_state = _search_json("<script[^>]+\\bid=\"(?:SIGI_STATE|sigi-persisted-data)\"[^>]*>", html);
            try {

                JSONObject json_data = new JSONObject(json_state);
                if (!json_data.has("VideoPage")) {
                    return null;
                }

                JSONObject video_page = json_data.getJSONObject("VideoPage");
                int code = 0;
                if (video_page.has("statusCode")) {
                    code = video_page.getInt("statusCode");
                }

                if (video_page.has("ItemModule")) {
                    JSONObject item_module = video_page.getJSONObject("ItemModule");
                    if (item_module.has(videoId) && code == 0){
                        item_module = item_module.getJSONObject(videoId);
                        return item_module;
                    }
                }
            } catch (Exception e){

            }
            return null;
        }

        /**
         * Walks __DEFAULT_SCOPE__, then webapp.video-detail, itemInfo and itemStruct in the
         * rehydration script's JSON. A missing __DEFAULT_SCOPE__ throws and is caught, so every
         * failure ends in null.
         */
        private JSONObject _get_universal_data(String html) {
            String json_state = _search_json("<script[^>]+\\bid=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\"[^>]*>", html);
            try {
                JSONObject json_data = new JSONObject(json_state);
                JSONObject default_scope = json_data.getJSONObject("__DEFAULT_SCOPE__");
                if (!default_scope.has("webapp.video-detail")){
                    return null;
                }

                JSONObject video_detail = default_scope.getJSONObject("webapp.video-detail");
                JSONObject item_info, item_struct;
                if (video_detail.has("itemInfo")) {
                    item_info = video_detail.getJSONObject("itemInfo");
                    if (item_info.has("itemStruct")){
                        item_struct = item_info.getJSONObject("itemStruct");
                        return item_struct;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Returns a video id on success or null. Whatever the result, onPostExecute builds videos
         * from formats.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                String inputUrl = strings[0];
                Header[] _std_headers = getStandardHeaderList(true);
                // getLocation yields the redirect target if any; an empty answer keeps the
                // original URL.
                String _final_url = getLocation(inputUrl, _std_headers);
                if (TextUtils.isEmpty(_final_url))
                    _final_url = inputUrl;

                String video_pattern = "https?://www\\.tiktok\\.com/(?:embed|@(?<userid>[\\w\\.-]+)?/video)/(?<id>\\d+)";
                // getPattern may supply a stored pattern under VIDEO_URL_PATTERN in place of the
                // built-in one, so the group order below must hold for it too.
                video_pattern = getPattern(RequestKeys.VIDEO_URL_PATTERN, video_pattern);
                Pattern p = Pattern.compile(video_pattern);
                Matcher m = p.matcher(_final_url);
                if (m.find()) {
                    videoId = m.group(2);
                    userId = m.group(1);
                }

                if (TextUtils.isEmpty(videoId)) {
                    return null;
                }

                // Try the mobile API first, then fall back to the web page
                String result = _extract_aweme_app(videoId);
                if (!TextUtils.isEmpty(result))
                    return result;

                if (TextUtils.isEmpty(userId)) {
                    // "_" fills the missing user so the normalized URL keeps the /@user/video/id
                    // shape.
                    userId = "_";
                }

                // The list starts empty and is only read after getHtml, so the Cookie header's
                // content depends on what getHtml adds to it.
                ArrayList<Header> cookies = new ArrayList<>();
                String normalized_url = String.format("https://www.tiktok.com/@%s/video/%s", userId, videoId);
                String html = getHtml(normalized_url, _std_headers, "GET", "", null, cookies);
                // Added after the page fetch, which used _std_headers, so these headers affect
                // only later playback requests.
                _headers.add(new BasicHeader("Accept-Encoding", "identity"));
                _headers.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"));
                _headers.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
                _headers.add(new BasicHeader("Accept-Language", "en-us,en;q=0.5"));
                _headers.add(new BasicHeader("Sec-Fetch-Mode", "navigate"));
                _headers.add(new BasicHeader("Referer", normalized_url));
                StringBuilder cookies_value = new StringBuilder();
                for (Header cookie : cookies) {
                    // Header.toString gives a "Name: value" line, which HttpCookie.parse accepts.
                    // Each cookie's name=value form is joined with a trailing ";", as in
                    // "a=1;b=2;". An unparseable header throws and ends extraction through the
                    // outer catch.
                    List<HttpCookie> cs = HttpCookie.parse(cookie.toString());
                    for (int i = 0; i < cs.size(); i++) {
                        cookies_value.append(cs.get(i).toString()).append(";");
                    }
                }

                _headers.add(new BasicHeader("Cookie", cookies_value.toString()));
                // The rehydration data is tried first, and SIGI state only when it yields nothing.
                JSONObject video_data = _get_universal_data(html);
                if (video_data == null)
                    video_data = _get_sigi_state(html);

                if (video_data != null) {
                    return _parse_aweme_video_web(video_data);
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The extractor is held weakly; if it has been collected, the results are dropped and
            // only the superclass handler runs.
            if (weakReference.get() != null)
                ((ClaVideoExtractorTikTok)weakReference.get()).finishWithMakeVideoInfo(formats, videoTitle, _headers);
            super.onPostExecute(s);
        }
    }

    /**
     * Turns format objects into ClaVideoInfo entries, keeping the first format for each numeric
     * quality. finish is called whether or not any formats exist; with none, videos is left as it
     * was.
     */
    private void finishWithMakeVideoInfo(JSONArray formats, String title, ArrayList<Header> headers) {
        if (formats != null && formats.length() > 0) {
            videos = new ArrayList<>();
            for (int i = 0; i < formats.length(); i++) {
                try {
                    JSONObject format = formats.getJSONObject(i);
                    boolean exists = false;
                    for (int j = 0; j < videos.size(); j++) {
                        // Quality is the resolution string without "p", so "720p" becomes 720. A
                        // format lacking resolution, or with a non-numeric one, throws here and is
                        // skipped by the catch.
                        if (videos.get(j).getQuality() == Integer.parseInt(format.getString("resolution").replace("p", ""))) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists) continue;

                    ClaVideoInfo video = new ClaVideoInfo();
                    ArrayList<String> urls = new ArrayList<>();
                    urls.add(format.getString("url"));
                    video.setUrls(urls);
                    video.setTitle(title);
                    ArrayList<String> qualities = new ArrayList<>();
                    qualities.add(format.getString("resolution"));
                    // The resolution string is stored through setSubtitleUrls, the text
                    // "video/mp4" through setThumbnail, and the byte count through setDuration.
                    video.setSubtitleUrls(qualities);
                    video.setQuality(Integer.parseInt(format.getString("resolution").replace("p", "")));
                    video.setThumbnail("video/mp4");
                    video.setDuration(format.getLong("data_size"));
                    video.setHeaders(headers);
                    videos.add(video);
                } catch (Exception ex) {

                }
                // The sort runs after every format, and its comparator orders highest quality
                // first. For example, formats of 540p, 720p and 720p leave [720, 540].
                Collections.sort(videos, new Comparator<ClaVideoInfo>() {
                    @Override
                    public int compare(ClaVideoInfo o1, ClaVideoInfo o2) {
                        return o2.getQuality() - o1.getQuality();
                    }
                });
            }
            finish();
        } else {
            finish();
        }
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // An empty list is reported as null, so callers see one result for no videos.
        if (videos == null || videos.isEmpty())
            return null;
        return videos;
    }

    public ClaVideoExtractorTikTok(String url) {
        super(url);
        initPattern();
    }

    /**
     * Builds default patterns only once per instance. They are the URL pattern, a data pattern,
     * and an enabled flag of "NO", stored through setCookies. The application's stored value for
     * tiktok.com is then passed to updatePatternInfo on every call.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new ClaSitePatternData("tiktok.com", null, 1);

            HashMap<String, String> patterns = new HashMap<>();
            patterns.put(RequestKeys.VIDEO_URL_PATTERN, "https?://www\\.tiktok\\.com/(?:embed|@(?<userid>[\\w\\.-]+)?/video)/(?<id>\\d+)");
            patterns.put(RequestKeys.DATA_PATTERN, "id=\"__NEXT_DATA__\"\\s+type=\"application/json\"\\s*[^>]+>\\s*([^<]+)");
            patterns.put(RequestKeys.ENABLED_KEY, "NO");
            pattern.setCookies(patterns);
        }
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue("tiktok.com"));
    }

    @Override
    public boolean startExtract() {
        // Returns true only when the task was launched; results arrive later through
        // finishWithMakeVideoInfo and finish.
        if (isEnable()) {
            AppUtils.executeTask(new ClaVideoExtractorTikTok.GetVideoExtractorTask(this),  new String[]{inputUrl});
            return true;
        }
        return false;
    }

}
