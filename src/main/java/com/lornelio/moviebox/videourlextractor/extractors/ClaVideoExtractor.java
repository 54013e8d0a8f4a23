package com.lornelio.moviebox.videourlextractor.extractors;

import callbacks.ExtractorListener;

import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import cz.msebera.android.httpclient.client.HttpClient;

import app.request.RequestKeys;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaVideoExtractor {
    String inputUrl;
    protected ArrayList<ClaVideoInfo> videos ;
    protected ExtractorListener listener;
    protected ClaSitePatternData pattern = null;
    private boolean isFinished = false;

    public ClaVideoExtractor() {
        inputUrl = null;
    }

    public ClaVideoExtractor(String url) {
        this.inputUrl = url;
    }

    public void setListener(ExtractorListener listener) {
        this.listener = listener;
    }

    /**
     * The extractor is held weakly, so a running task does not keep it alive. formats and groups
     * build up across every playlist parsed by one task instance.
     */
    protected static class BaseExtractorAsyncTask extends AsyncTask<String, Void, String> {
        protected final WeakReference<ClaVideoExtractor> weakReference;
        protected final String [][] HEADER_MapTable = {
                {"Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"},
                {"Accept-Charset", "UTF-8,*;q=0.5"},
                {"Accept-Encoding", "gzip,deflate,sdch"},
                {"Accept-Language", "en-US,en;q=0.8"},
                {"User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"},
        };
        protected final JSONArray formats = new JSONArray();
        protected final JSONObject groups = new JSONObject();
        protected JSONObject finalObject = new JSONObject();

        BaseExtractorAsyncTask(ClaVideoExtractor extractor) {
            this.weakReference = new WeakReference<>(extractor);
        }

        @Override
        protected String doInBackground(String[] strings) {
            return null;
        }

        /**
         * This returns the highest-numbered group of the last match, or "" when nothing matches.
         * The first-group variant below returns null instead.
         */
        protected String getLastGroupPatternWithDetails(String input, Pattern regularExpressionPattern) {
            Matcher matcher = regularExpressionPattern.matcher(input);
            String result = "";
            while (matcher.find()) {
                result = matcher.group(matcher.groupCount());
            }
            return result;
        }

        protected String getFirstGroupPatternWithDetails(String input, Pattern regularExpressionPattern) {
            Matcher matcher = regularExpressionPattern.matcher(input);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }

        protected MatchResult getMatchResultWithDetails(String input, Pattern regularExpressionPattern) {
            Matcher matcher = regularExpressionPattern.matcher(input);
            if (matcher.find()) {
                return matcher.toMatchResult();
            }
            return null;
        }

        /**
         * This returns "" instead of null when there is no response or on any failure, so callers
         * can call contains on the result directly.
         */
        protected String getHtml(String url, Header[] headers, String method, String content, String separator) {
            return getHtml(url, headers, method, content, separator, null);
        }

        protected String getHtml(String url, Header[] headers, String method, String content, String separator, ArrayList<Header> cookies) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response;
                if (method.equals("POST")) {
                    HttpPost httpPost = new HttpPost(url);
                    if (headers != null)
                        httpPost.setHeaders(headers);
                    if (!TextUtils.isEmpty(content))
                        httpPost.setEntity(new StringEntity(content));
                    response = httpClient.execute(httpPost);
                } else {
                    HttpGet httpGet = new HttpGet(url);
                    if (headers != null)
                        httpGet.setHeaders(headers);
                    response = httpClient.execute(httpGet);
                }

                if (response == null) {
                    return "";
                }
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = null;

                BasicHeader contentType = response.getEntity().getContentType();
                // The charset comes from the Content-Type header and falls back to UTF-8 when the
                // header is missing or has no charset.
                String charset = null;
                if (contentType != null) {
                    Matcher charsetMatcher = Pattern.compile("charset=([\\w-]+)").matcher(contentType.getValue());
                    if (charsetMatcher.find()) {
                        charset = charsetMatcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }
                Header contentEncoding = response.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    // Only the first gzip or deflate element is applied. Any other encoding is
                    // read as raw bytes.
                    for (HeaderElement element : contentEncoding.getElements()) {
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            GZIPInputStream gis = new GZIPInputStream(inputStream);
                            reader = new BufferedReader(new InputStreamReader(gis, charset));
                            break;
                        } else if (element.getName().equalsIgnoreCase("deflate")) {
                            InflaterInputStream gis = new InflaterInputStream(inputStream);
                            reader = new BufferedReader(new InputStreamReader(gis, charset));
                            break;
                        }
                    }
                    if (reader == null) {
                        reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    }
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                }

                String line = "";
                StringBuilder buffer = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    // readLine drops the original line endings, and the separator, when given, is
                    // appended after every line, including the last.
                    if (!TextUtils.isEmpty(separator)) buffer.append(separator);
                }
                inputStream.close();

                String html = buffer.toString();
                // Set-Cookie headers are appended to the caller's list and never replace what is
                // already in it.
                if (cookies != null) {
                    ArrayList<Header> new_cookies = new ArrayList<>(Arrays.asList(response.getHeaders("set-cookie")));
                    cookies.addAll(new_cookies);
                }

                return html;
            } catch (Exception e) {
                return "";
            }
        }

        protected String getLocation(String url, Header[] headers) {
            try {
                URL targetUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();
                // Redirects are not followed, so the Location header of the 3xx response itself is
                // returned. It is null when the response has none, and "" on failure. headers must
                // not be null.
                connection.setInstanceFollowRedirects(false);

                for (Header header : headers) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }

                return connection.getHeaderField("Location");
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * This returns null on failure or when the body is not a JSON object. Lines are joined
         * without a separator.
         */
        protected JSONObject _download_json(String url, Header[] headers, HttpEntity entity, String method, ArrayList<Header> cookies) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response;
                if (method.equals("POST")) {
                    HttpPost httpPost = new HttpPost(url);
                    if (headers != null) {
                        httpPost.setHeaders(headers);
                    }
                    if (entity != null) {
                        httpPost.setEntity(entity);
                    }
                    response = httpClient.execute(httpPost);
                } else {
                    HttpGet httpGet = new HttpGet(url);
                    if (headers != null) {
                        httpGet.setHeaders(headers);
                    }
                    response = httpClient.execute(httpGet);
                }
                if (response == null) {
                    return null;
                }
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = null;

                BasicHeader contentType = response.getEntity().getContentType();
                String charset = null;
                if (contentType != null) {
                    Matcher charsetMatcher = Pattern.compile("charset=([\\w-]+)").matcher(contentType.getValue());
                    if (charsetMatcher.find()) {
                        charset = charsetMatcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }
                Header contentEncoding = response.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    for (HeaderElement element : contentEncoding.getElements()) {
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            GZIPInputStream gis = new GZIPInputStream(inputStream);
                            reader = new BufferedReader(new InputStreamReader(gis, charset));
                            break;
                        } else if (element.getName().equalsIgnoreCase("deflate")) {
                            InflaterInputStream gis = new InflaterInputStream(inputStream);
                            reader = new BufferedReader(new InputStreamReader(gis, charset));
                            break;
                        }
                    }
                    if (reader == null) {
                        reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    }
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                }

                String line = "";
                StringBuilder buffer = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                inputStream.close();

                String jsonString = buffer.toString();
                JSONObject jsonObject = new JSONObject(jsonString);

                // Cookies are collected only after the body has parsed as JSON, so a response that
                // fails to parse adds no cookies.
                if (cookies != null) {
                    ArrayList<Header> new_cookies = new ArrayList<>(Arrays.asList(response.getHeaders("set-cookie")));
                    cookies.addAll(new_cookies);
                }

                return jsonObject;
            } catch (Exception e) {
                return null;
            }
        }

        protected JSONObject _download_json(String url, Header[] headers, HttpEntity entity, String method) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response;
                if (method.equals("POST")) {
                    HttpPost httpPost = new HttpPost(url);
                    if (headers != null) {
                        httpPost.setHeaders(headers);
                    }
                    if (entity != null) {
                        httpPost.setEntity(entity);
                    }
                    response = httpClient.execute(httpPost);
                } else {
                    HttpGet httpGet = new HttpGet(url);
                    if (headers != null) {
                        httpGet.setHeaders(headers);
                    }
                    response = httpClient.execute(httpGet);
                }
                if (response == null) {
                    return null;
                }
                // Store the response cookies in a fresh default cookie manager
                Header[] cookies = response.getHeaders("Set-Cookie");
                for (Header cookie : cookies) {
                    List<HttpCookie> httpCookies = HttpCookie.parse(cookie.toString());
                    CookieManager m = new CookieManager();
                    // This replaces the process-wide default CookieHandler, which affects every
                    // later HttpURLConnection request, getLocation included.
                    CookieHandler.setDefault(m);
                    for (int i = 0; i < httpCookies.size(); i++) {
                        URI uri = new URI(httpCookies.get(i).getDomain());
                        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(uri, httpCookies.get(i));
                    }
                }

                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = null;

                BasicHeader contentType = response.getEntity().getContentType();
                String charset = null;
                if (contentType != null) {
                    Matcher charsetMatcher = Pattern.compile("charset=([\\w-]+)").matcher(contentType.getValue());
                    if (charsetMatcher.find()) {
                        charset = charsetMatcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }
                Header contentEncoding = response.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    for (HeaderElement element : contentEncoding.getElements()) {
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            GZIPInputStream gis = new GZIPInputStream(inputStream);
                            reader = new BufferedReader(new InputStreamReader(gis, charset));
                            break;
                        } else if (element.getName().equalsIgnoreCase("deflate")) {
                            InflaterInputStream gis = new InflaterInputStream(inputStream);
                            reader = new BufferedReader(new InputStreamReader(gis, charset));
                            break;
                        }
                    }
                    if (reader == null) {
                        reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    }
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                }

                String line = "";
                StringBuilder buffer = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                inputStream.close();

                String jsonString = buffer.toString();
                JSONObject jsonObject = new JSONObject(jsonString);
                return jsonObject;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Every &-separated pair must contain "=". Otherwise the substring call throws, and only
         * JSONException is caught here. A repeated key keeps its last value.
         */
        protected JSONObject compat_parse_qs(String input) throws UnsupportedEncodingException {
            JSONObject object = new JSONObject();
            String[] splits = input.split("&");
            for (String split : splits) {
                int position = split.indexOf("=");
                try {
                    // URLDecoder.decode(String, Charset) exists only from API 33, so older devices
                    // use the charset-name overload. Both decode as UTF-8.
                    if (Build.VERSION.SDK_INT >= 33) {
                        object.put(URLDecoder.decode(split.substring(0, position), StandardCharsets.UTF_8), URLDecoder.decode(split.substring(position + 1), StandardCharsets.UTF_8));
                    }else{
                        object.put(URLDecoder.decode(split.substring(0, position), StandardCharsets.UTF_8.name()), URLDecoder.decode(split.substring(position + 1), StandardCharsets.UTF_8.name()));
                    }
                } catch (JSONException e) {
                }
            }
            return object;
        }

        protected String _search_json(String start_pattern, String webpage) {
            // The start pattern is wrapped in a non-capturing group, so group 1 is the JSON object
            // as long as start_pattern has no capturing groups of its own. The greedy body runs to
            // the last "}" that is followed by </script>.
            String pattern = "(?:" + start_pattern + ")\\s*(?<json>\\{(?s:.+)\\})\\s*(?:</script>)";
            ArrayList<String> regexes = new ArrayList<>();
            regexes.add(pattern);
            return _search_regex(regexes, webpage);
        }

        /**
         * Patterns that fail to compile are skipped. The first pattern that yields a non-empty
         * group wins. If none does, the result is the last pattern's outcome, which is null or
         * empty, and an empty list gives "".
         */
        protected String _search_regex(ArrayList<String> regexes, String webpage) {
            String m_group = "";
            for (int i = 0; i < regexes.size(); i++) {
                Pattern p;
                try {
                    p = Pattern.compile(regexes.get(i));

                } catch (Exception e) {
                    continue;
                }
                m_group = getFirstGroupPatternWithDetails(webpage, p);
                if (!TextUtils.isEmpty(m_group)) {
                    break;
                }
            }
            return m_group;
        }

        /**
         * This reads from the extractor's pattern map and uses value when the extractor has been
         * collected or the entry is empty. While the extractor is still alive, its pattern must be
         * set.
         */
        protected String getPattern(String key, String value) {
            String result = value;
            if (weakReference.get() != null) {
                result = weakReference.get().pattern.getCookies().get(key);
                if (TextUtils.isEmpty(result)) {
                    result = value;
                }
            }
            return result;
        }

        protected Header[] getStandardHeaderList(boolean isWithCookie) {
            ArrayList<Header> header_list = new ArrayList<>();
            for (String[] temp : HEADER_MapTable) {
                header_list.add(new BasicHeader(temp[0], temp[1]));
            }

            if (isWithCookie && weakReference.get() != null) {
                // Cookies come from the WebView cookie store for the extractor's input URL, so
                // these requests carry whatever a WebView session for that page has stored.
                String cookie = android.webkit.CookieManager.getInstance().getCookie(weakReference.get().inputUrl);
                if (!TextUtils.isEmpty(cookie)) {
                    header_list.add(new BasicHeader("Cookie", cookie));
                }
            }

            return header_list.toArray(new Header[0]);
        }

        protected void _extract_m3u8_formats(String m3u8_url, String ext_value, String m3u8_id) {
            Header[] headers = getStandardHeaderList(true);
            // getHtml appends "\n\n" after every line, and the split below uses the same marker,
            // so each playlist line becomes one array element. Blank lines in the playlist turn
            // into empty elements.
            String m3u8_doc = getHtml(m3u8_url, headers, "GET", "", "\n\n");
            // DRM-protected playlists are skipped
            if (m3u8_doc.contains("#EXT-X-FAXS-CM:")) {
                return;
            }

            if (!TextUtils.isEmpty(getFirstGroupPatternWithDetails(m3u8_doc, Pattern.compile("#EXT-X-SESSION-KEY:.*?URI=\"skd://")))) {
                return;
            }

            try {
                if (m3u8_doc.contains("#EXT-X-TARGETDURATION")) {
                    JSONObject format = new JSONObject();
                    format.put("url", m3u8_url);
                    format.put("format_id", m3u8_id);
                    format.put("ext", "mp4");
                    format.put("protocol", ext_value);
                    format.put("preference", "");
                }
                // These are the same "\n\n"-separated lines that getHtml built above.
                String[] lines = m3u8_doc.split("\n\n");
                JSONObject last_stream_inf = null;
                for (String line : lines) {
                    if (line.startsWith("#EXT-X-MEDIA:")) {
                        extract_media(line, m3u8_id, m3u8_url, "mp4", ext_value);
                    }
                }
                // This runs only after every #EXT-X-MEDIA line has gone through extract_media, so
                // build_stream_name can look up VIDEO group ids that appear later in the playlist.
                for (String line : lines) {
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        // Each #EXT-X-STREAM-INF applies only to the next non-comment, non-blank
                        // line, which is the variant URI. The attributes are reset after use, so a
                        // URI line with no tag before it adds nothing.
                        last_stream_inf = parse_m3u8_attributes(line);
                    } else if (!line.startsWith("#") && !TextUtils.isEmpty(line.trim())) {
                        if (last_stream_inf != null) {
                            int tbr = 0;
                            if (last_stream_inf.has("AVERAGE-BANDWIDTH")) {
                                // The bandwidth is in bit/s and tbr is in kbit/s, with
                                // AVERAGE-BANDWIDTH taking priority. For example,
                                // BANDWIDTH=2500000 gives a tbr of 2500, and integer division
                                // turns 999 into 0.
                                tbr = last_stream_inf.getInt("AVERAGE-BANDWIDTH") / 1000;
                            } else if (last_stream_inf.has("BANDWIDTH")) {
                                tbr = last_stream_inf.getInt("BANDWIDTH") / 1000;
                            }
                            JSONObject format = new JSONObject();
                            ArrayList<String> format_ids = new ArrayList<>();
                            if (!TextUtils.isEmpty(m3u8_id)) {
                                format_ids.add(m3u8_id);
                            }
                            String stream_name = build_stream_name(last_stream_inf);
                            if (TextUtils.isEmpty(stream_name)) {
                                if (tbr > 0) {
                                    format_ids.add(String.valueOf(tbr));
                                } else {
                                    // The fallback id is the number of formats collected so far.
                                    // If two formats are already in the list, this one gets "2",
                                    // or "hls-2" when m3u8_id is "hls".
                                    format_ids.add(String.valueOf(formats.length()));
                                }
                            } else {
                                format_ids.add(stream_name);
                            }
                            String format_url = format_url(m3u8_url, line.trim());
                            // The parts are joined with "-". For example, m3u8_id "hls" plus
                            // stream name "720p" gives "hls-720p", and a null or empty m3u8_id
                            // gives just "720p".
                            format.put("format_id", TextUtils.join("-", format_ids));
                            format.put("url", format_url);
                            format.put("manifest_url", m3u8_url);
                            format.put("tbr", tbr);
                            format.put("ext", "mp4");
                            format.put("protocol", ext_value);
                            if (last_stream_inf.has("FRAME_RATE")) {
                                format.put("fps", last_stream_inf.getInt("FRAME_RATE"));
                            }
                            if (last_stream_inf.has("RESOLUTION")) {
                                String resolution = last_stream_inf.getString("RESOLUTION");
                                if (!TextUtils.isEmpty(resolution)) {
                                    Pattern re = Pattern.compile("(\\d+)[xX](\\d+)");
                                    Matcher matcher = re.matcher(resolution);
                                    if (matcher.find()) {
                                        format.put("width", matcher.group(1));
                                        format.put("height", matcher.group(2));
                                    }
                                }
                            }
                            formats.put(format);
                            if (last_stream_inf.has("PROGRESSIVE-URI")) {
                                String progres_uri = last_stream_inf.getString("PROGRESSIVE-URI");
                                if (!TextUtils.isEmpty(progres_uri)) {
                                    // Copying through toString gives the progressive entry its own
                                    // object, so the edits below leave the HLS format already in
                                    // the list unchanged.
                                    JSONObject progres_fmt = new JSONObject(format.toString());
                                    progres_fmt.remove("manifest_url");
                                    // This changes the id only when it contains "hls-". For
                                    // example, "hls-720p" becomes "http-720p".
                                    progres_fmt.put("format_id", format.getString("format_id").replace("hls-", "http-"));
                                    progres_fmt.put("protocol", "http");
                                    progres_fmt.put("url", progres_uri);
                                    formats.put(progres_fmt);
                                }
                            }
                            last_stream_inf = null;
                        }
                    } else {
                        Log.e("line: ", line);
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * This sums the #EXTINF values as whole numbers. For example, "#EXTINF:10," counts as 10.
         * The first line that fails to parse ends the loop, and the total up to that point is
         * returned. A DRM-marked playlist gives 0.
         */
        protected int _parse_m3u8_void_duration(String m3u8_url) {
            int void_duration = 0;
            Header[] headers = getStandardHeaderList(true);
            String m3u8_doc = getHtml(m3u8_url, headers, "GET", "", "\n\n");
            if (m3u8_doc.contains("#EXT-X-FAXS-CM:")) {
                return 0;
            }

            if (!TextUtils.isEmpty(getFirstGroupPatternWithDetails(m3u8_doc, Pattern.compile("#EXT-X-SESSION-KEY:.*?URI=\"skd://")))) {
                return 0;
            }
            try {
                String[] lines = m3u8_doc.split("\n\n");
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        void_duration += Integer.parseInt(line.replace("#EXTINF:", "").replace(",", ""));
                    }
                }
            } catch (Exception e) {

            }
            return void_duration;
        }

        /**
         * The stream name comes from the first of these that is available: the stream's own NAME,
         * then the NAME of the first entry in its VIDEO group, then the group id. A group id with
         * no group stored in groups gives "".
         */
        public String build_stream_name(JSONObject info) {
            String stream_name = "";
            try {
                if (info.has("NAME")) {
                    stream_name = info.getString("NAME");
                }
                if (TextUtils.isEmpty(stream_name) && info.has("VIDEO")) {
                    String video_group_id = info.getString("VIDEO");
                    if (!TextUtils.isEmpty(video_group_id)) {
                        JSONArray itemsArray = groups.getJSONArray(video_group_id);
                        JSONObject first_item = itemsArray.getJSONObject(0);
                        if (first_item.has("NAME")) {
                            stream_name = first_item.getString("NAME");
                        }
                        if (TextUtils.isEmpty(stream_name)) {
                            stream_name = video_group_id;
                        }
                    }
                }
            } catch (Exception e) {

            }

            return stream_name;
        }

        public JSONObject parse_m3u8_attributes(String attrib) {
            JSONObject info = new JSONObject();
            // A key is uppercase letters, digits and hyphens. A quoted value may contain commas,
            // as in CODECS="avc1.4d401f,mp4a.40.2". An unquoted value ends at the next comma. An
            // empty quoted value ("") never matches, so that key is left out.
            Pattern pattern = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]+\"|[^\",]+)(?:,|$)");
            Matcher matcher = pattern.matcher(attrib);
            String key, val;
            while (matcher.find()) {
                try {
                    key = matcher.group(1);
                    val = matcher.group(2);
                    if (val == null || key == null) {
                        continue;
                    }
                    if (val.startsWith("\"")) {
                        // This strips only the surrounding quotes. The value is stored as a
                        // string, so numeric attributes must be read with getInt, which converts
                        // them.
                        val = val.substring(1, val.length() - 1);
                    }

                    info.put(key, val);
                } catch (Exception e) {
                    continue;
                }
            }
            return info;
        }

        /**
         * TYPE, GROUP-ID and NAME are all required. Every complete tag is registered in groups,
         * but only VIDEO or AUDIO entries that have a URI become formats. For example, m3u8_id
         * "hls", GROUP-ID "aud" and NAME "English" give the id "hls-aud-English".
         */
        public void extract_media(String media_tags, String m3u8_id, String m3u8_url, String ext, String ext_value) {
            JSONObject media_info = parse_m3u8_attributes(media_tags);

            try {
                String media_type = "";
                if (media_info.has("TYPE")) {
                    media_type = media_info.getString("TYPE");
                }
                String group_id = "";
                if (media_info.has("GROUP-ID")) {
                    group_id = media_info.getString("GROUP-ID");
                }
                String name = "";
                if (media_info.has("NAME")) {
                    name = media_info.getString("NAME");
                }
                if (TextUtils.isEmpty(media_type) || TextUtils.isEmpty(group_id) || TextUtils.isEmpty(name)) {
                    return;
                }

                if (groups.has(group_id)) {
                    JSONArray items = groups.getJSONArray(group_id);
                    items.put(media_info);
                } else {
                    JSONArray itemsArr = new JSONArray();
                    itemsArr.put(media_info);
                    groups.put(group_id, itemsArr);
                }

                if (media_type.equals("VIDEO") || media_type.equals("AUDIO")) {
                    String media_url = "";
                    if (media_info.has("URI")) {
                        media_url = media_info.getString("URI");
                    }
                    if (!TextUtils.isEmpty(media_url)) {
                        String format_id = "";
                        if (!TextUtils.isEmpty(m3u8_id)) {
                            format_id += m3u8_id + "-";
                        }
                        if (!TextUtils.isEmpty(group_id)) {
                            format_id += group_id + "-";
                        }
                        if (!TextUtils.isEmpty(name)) {
                            format_id += name;
                        }
                        JSONObject f = new JSONObject();
                        f.put("format_id", format_id);
                        f.put("url", format_url(m3u8_url, media_url));
                        f.put("manifest_url", m3u8_url);
                        f.put("ext", ext);
                        f.put("protocol", ext_value);
                        formats.put(f);
                    }
                }
            } catch (Exception e) {

            }
        }

        public String format_url(String url, String format_url) {
            // Anything starting with "http" is taken as absolute, and that includes https.
            if (format_url.startsWith("http")) {
                return format_url;
            }
            if (format_url.startsWith("/")) {
                // A root-relative path keeps the scheme and host of the manifest. For example, a
                // base ending in /x/master.m3u8 with "/v/1.m3u8" gives /v/1.m3u8 on the same host.
                try {
                    URI base_uri = URI.create(url);
                    URI uri = base_uri.resolve(format_url);
                    return uri.toString();
                } catch (Exception e) {
                }
            } else {
                // A plain relative path replaces the last segment of the manifest URL. For
                // example, /x/master.m3u8 with "720.m3u8" gives /x/720.m3u8.
                int slash_index = url.lastIndexOf('/');
                if (slash_index != -1) {
                    return url.substring(0, slash_index + 1) + format_url;
                }
            }
            // This is reached when URI resolution throws or the base has no '/', and it falls back
            // to simple concatenation.
            return url + format_url;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * The listener is called at most once, even when both the timeout and the extraction call
     * this. videos may be null at that point.
     */
    public void finish() {
        if (!isFinished) {
            isFinished = true;
            if (this.listener != null) {
                this.listener.onFinished(this.videos);
            }
        }
    }

    public ArrayList<ClaVideoInfo> getVideos() {
        return videos;
    }

    public boolean isAvailableExtractorURL() {
        long count = inputUrl.chars().filter(ch -> ch == '/').count();
        return count > 3;
    }

    public boolean isEnable() {
        if (this.pattern == null) return false;
        Map<String, String> cookies = this.pattern.getCookies();
        String enable = cookies.get(RequestKeys.ENABLED_KEY);
        if (enable == null) return false;
        // The extractor counts as enabled only when the stored value is exactly "YES".
        return enable.equals("YES");
    }

    String getFirstGroupPatternWithDetails(String input, Pattern regularExpressionPattern) {
        Matcher matcher = regularExpressionPattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    protected String getPattern(String key, String val) {
        Map<String, String> cookies = pattern.getCookies();
        String result = cookies.get(key);
        if (TextUtils.isEmpty(result)) result = val;
        return result;
    }

    /**
     * Entries are separated by a blank line ("\n\n"). val is split the same way when the stored
     * entry is missing or empty.
     */
    protected ArrayList<String> getPatternList(String key, String val) {
        ArrayList<String> result;
        String buf = pattern.getCookies().get(key);
        if (TextUtils.isEmpty(buf)) buf = val;

        String[] splits = buf.split("\n\n");
        result = new ArrayList<>(Arrays.asList(splits));
        return result;
    }

    public void setVideos(ArrayList<ClaVideoInfo> videos) {
        this.videos = videos;
    }


    /**
     * When startExtract returns true, the subclass takes over and must call finish itself.
     */
    public void start() {
        if (!startExtract()) {
            finish();
        }
    }

    public boolean startExtract() {
        return false;
    }

    /**
     * The timer is posted before start, so it is already pending when start runs. If extraction
     * finishes first, the timer does nothing. When the timer fires first, the listener receives
     * null videos. The check runs on the main thread.
     */
    public void startWithTimeout(final long timeoutMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinished) {
                android.util.Log.w("Extractor", "extraction timed out after " + timeoutMs + "ms: " + ClaVideoExtractor.this.getClass().getSimpleName());
                ClaVideoExtractor.this.setVideos(null);
                ClaVideoExtractor.this.finish();
            }
        }, timeoutMs);

        start();
    }

    /**
     * Only keys already present in the pattern map are overwritten, and unknown keys are ignored.
     * The map is changed in place, so if an exception occurs partway through, the keys updated
     * before it stay updated.
     */
    public void updatePatternInfo(String remotePatternInfo) {
        if (!TextUtils.isEmpty(remotePatternInfo)) {
            try {
                JSONObject json = new JSONObject(remotePatternInfo);
                if (json.length() > 0) {
                    Iterator<String> keys = json.keys();
                    Map<String, String> patterns = pattern.getCookies();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (patterns.containsKey(key)) {
                            patterns.remove(key);
                            patterns.put(key, json.getString(key));
                        }
                    }
                    pattern.setCookies(patterns);
                }
            } catch (Exception e) {

            }
        }
    }
}
