/*
 * Resolves a nicovideo.jp watch URL into at most one playable HLS entry. startExtract takes the
 * video ID from the input URL and runs GetVideoExtractorTask. The task's doInBackground loads the
 * page's API data from the watch page, or from the v3 watch API if that fails. It then asks the
 * access-rights endpoint for an HLS manifest, parses the manifest into candidate formats and
 * records the highest one. onPostExecute passes the task's single ClaVideoInfo to
 * finishWithMakeVideoInfo, which stores it in videos and always calls finish. The constructor runs
 * initPattern before any extraction, so patterns are in place when startExtract reads them.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extractor for nicovideo.jp. Results arrive asynchronously, so callers read getVideos only after
 * finish has been signalled.
 */
public class ClaVideoExtractorNicoNico extends ClaVideoExtractor {

    /**
     * initPattern runs here so that every later pattern lookup and the enabled check see the site
     * data.
     */
    public ClaVideoExtractorNicoNico(String url) {
        super(url);
        initPattern();
    }

    /**
     * The second argument to getPattern is the same expression initPattern registers under
     * VIDEO_ID. The first group keeps an optional two-letter prefix, so "watch/ab123" gives
     * "ab123" and "watch/123" gives "123". The result is empty when the URL does not match, and
     * startExtract checks for that.
     */
    private String getVideoID() {
        return getFirstGroupPatternWithDetails(this.inputUrl, Pattern.compile(getPattern(RequestKeys.VIDEO_ID, "nicovideo\\.jp/watch/((?:[a-z]{2})?[0-9]+)")));
    }

    /**
     * Called on completion with the task's ClaVideoInfo. videos is only replaced when the first
     * URL is non-empty, and finish is called on both paths so the caller is always notified.
     */
    public void finishWithMakeVideoInfo(ClaVideoInfo claVideoInfo) {
        if (claVideoInfo == null || claVideoInfo.getUrls() == null || claVideoInfo.getUrls().isEmpty() || TextUtils.isEmpty((CharSequence) claVideoInfo.getUrls().get(0))) {
            finish();
            return;
        }
        this.videos = new ArrayList<>();
        this.videos.add(claVideoInfo);
        finish();
    }

    /**
     * Returns null rather than an empty list when nothing was extracted, so callers must
     * null-check.
     */
    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        if (this.videos != null && !this.videos.isEmpty()) {
            return this.videos;
        }
        return null;
    }

    /**
     * The default pattern object is built only when none exists yet. Its map is handed over
     * through setCookies under the keys later read by getPattern, with ENABLED_KEY defaulting to
     * "NO". updatePatternInfo then applies the application-stored value for the same host over
     * these defaults.
     */
    public void initPattern() {
        if (this.pattern == null) {
            this.pattern = new ClaSitePatternData("nicovideo.jp", null, 1);
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put(RequestKeys.VIDEO_ID, "nicovideo\\.jp/watch/((?:[a-z]{2})?[0-9]+)");
            hashMap.put(RequestKeys.API_URL, "https://www.nicovideo.jp/api/watch/v3/%s?_frontendId=6&_frontendVersion=0&actionTrackId=AAAAAAAAAA_%d");
            hashMap.put(RequestKeys.WATCH_URL, "http://www.nicovideo.jp/watch/");
            hashMap.put(RequestKeys.API_DATA, "data-api-data=\"([^\"]+)\"");
            hashMap.put(RequestKeys.TITLE, "<title>(.+?)</title>");
            hashMap.put(RequestKeys.ENABLED_KEY, "NO");
            this.pattern.setCookies(hashMap);
        }
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue("nicovideo.jp"));
    }

    /**
     * Returns true only when the background task was started. In that case the outcome is reported
     * later through finishWithMakeVideoInfo, not through this return value.
     */
    @Override
    public boolean startExtract() {
        if (isEnable()) {
            String videoID = getVideoID();
            if (TextUtils.isEmpty(videoID)) {
                return false;
            }
            // The task receives the original URL first and the video ID second, matching params[0]
            // and params[1] in doInBackground.
            AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.inputUrl, videoID});
            return true;
        }
        return false;
    }

    /**
     * Static nested class that holds its extractor through the base class's weakReference, so a
     * running request does not keep the extractor alive.
     */
    private static class GetVideoExtractorTask extends ClaVideoExtractor.BaseExtractorAsyncTask {
        /**
         * Starts as an empty object, so later lookups on it fail inside try blocks instead of
         * throwing a NullPointerException when both loads fail.
         */
        private JSONObject api_data = new JSONObject();
        /**
         * Filled step by step by doInBackground and _yield_dms_formats, then handed over whole in
         * onPostExecute.
         */
        private final ClaVideoInfo videoInfo = new ClaVideoInfo();
        private String videoTitle;

        GetVideoExtractorTask(ClaVideoExtractorNicoNico claVideoExtractorNicoNico) {
            super(claVideoExtractorNicoNico);
        }

        /**
         * Requests an HLS manifest for one video and audio pairing, then fills videoInfo from the
         * parsed formats. Any missing JSON key or failed request is swallowed, which leaves
         * videoInfo without URLs so finishWithMakeVideoInfo reports nothing.
         */
        private void _yield_dms_formats(JSONObject data, String videoId) {
            try {
                JSONArray videoArray = data.getJSONObject("media").getJSONObject("domand").getJSONArray("videos");
                JSONArray audioArray = data.getJSONObject("media").getJSONObject("domand").getJSONArray("audios");
                String accessRightKey = data.getJSONObject("media").getJSONObject("domand").getString("accessRightKey");
                String watchTrackId = data.getJSONObject("client").getString("watchTrackId");
                JSONObject body = new JSONObject();
                JSONArray outputs = new JSONArray();
                // Scans the videos in order. At the first one whose isAvailable is true, it pairs
                // it with the first available audio, producing at most one [videoId, audioId] pair
                // in outputs.
                int i = 0;
                loop0:
                while (true) {
                    if (i < videoArray.length()) {
                        JSONObject video = videoArray.getJSONObject(i);
                        if (video.getString("isAvailable").equalsIgnoreCase("true")) {
                            int i2 = 0;
                            while (true) {
                                if (i2 >= audioArray.length()) {
                                    break;
                                }
                                JSONObject audio = audioArray.getJSONObject(i2);
                                if (audio.getString("isAvailable").equalsIgnoreCase("true")) {
                                    JSONArray pair = new JSONArray();
                                    pair.put(video.getString("id"));
                                    pair.put(audio.getString("id"));
                                    outputs.put(pair);
                                    break loop0;
                                }
                                i2++;
                            }
                            // Only the first available video is paired with an audio track
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                // With no available pair, outputs is left out and the POST body is just "{}".
                if (outputs.length() > 0) {
                    body.put("outputs", outputs);
                }
                // The access-right key from the API data and the fixed frontend headers go with
                // the POST. responseHeaders collects the reply headers so their cookies can be
                // forwarded to the manifest request.
                ArrayList headers = new ArrayList();
                headers.add(new BasicHeader("x-access-right-key", accessRightKey));
                headers.add(new BasicHeader("x-frontend-id", String.valueOf(6)));
                headers.add(new BasicHeader("x-frontend-version", String.valueOf(0)));
                headers.add(new BasicHeader("x-request-with", "https://www.nicovideo.jp"));
                ArrayList responseHeaders = new ArrayList();
                JSONObject response = _download_json("https://nvapi.nicovideo.jp/v1/watch/" + videoId + "/access-rights/hls?actionTrackId=" + watchTrackId, (Header[]) headers.toArray(new Header[0]), new StringEntity(body.toString()), "POST", responseHeaders);
                // contentUrl is the master manifest URL. Without it, formats stays empty and
                // videoInfo gets no URLs.
                if (response.has("data") && response.getJSONObject("data").has("contentUrl")) {
                    extract_m3u8_formats(response.getJSONObject("data").getString("contentUrl"), responseHeaders);
                    if (this.formats.length() != 0) {
                        ArrayList<String> urls = new ArrayList<>();
                        for (int i3 = 0; i3 < this.formats.length(); i3++) {
                            // Only the part before "#" is kept, so "a.m3u8#x" becomes "a.m3u8".
                            // Every parsed format contributes one URL, in manifest order.
                            urls.add(this.formats.getJSONObject(i3).getString("url").split("#")[0]);
                        }
                        this.videoInfo.setUrls(urls);
                        // The values passed to setReferer and setThumbnail here are the same
                        // constants the Plex extractor uses for its entries.
                        this.videoInfo.setReferer("mp4");
                        this.videoInfo.setThumbnail("application/x-mpegurl");
                        ArrayList<String> formatIds = new ArrayList<>();
                        // getHighFormat sorts the formats and returns the last one. formats is
                        // non-empty here, so the lookup cannot run past an empty list. Its
                        // format_id is stored through setSubtitleUrls.
                        JSONObject highFormat = getHighFormat(this.formats);
                        if (highFormat.has("format_id")) {
                            formatIds.add(highFormat.getString("format_id"));
                        }
                        this.videoInfo.setSubtitleUrls(formatIds);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns "" for null or empty input. Html.fromHtml decodes HTML entities in the meta
         * content, so the JSON text becomes parseable.
         */
        private String cleanHtml(String str) {
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            return Html.fromHtml(str.replace("\n", " ").replace("(?u)\\s*<\\s*br\\s*/?\\s*>\\s*", "\n").replace("(?u)<\\s*/\\s*p\\s*>\\s*<\\s*p[^>]*>", "\n").replace("<.*?>", "")).toString().trim();
        }

        /**
         * Parses an HLS master playlist into format objects appended to formats. Encrypted
         * playlists are rejected before any parsing.
         */
        private void extract_m3u8_formats(String manifestUrl, ArrayList<Header> responseHeaders) {
            StringBuilder sb = new StringBuilder();
            try {
                // Each reply header's string form is passed to HttpCookie.parse. A parse failure
                // ends the whole collection, keeping the cookies gathered so far.
                for (int i = 0; i < responseHeaders.size(); i++) {
                    List<HttpCookie> cookies = HttpCookie.parse(responseHeaders.get(i).toString());
                    for (int i2 = 0; i2 < cookies.size(); i2++) {
                        sb.append(cookies.get(i2).toString()).append(";");
                    }
                }
            } catch (Exception e) {
            }
            // The cookie header is stored on videoInfo as well as sent here, so whoever plays the
            // stream can send the same cookies.
            ArrayList cookieHeaders = new ArrayList();
            if (!TextUtils.isEmpty(sb)) {
                cookieHeaders.add(new BasicHeader("Cookie", sb.toString()));
                this.videoInfo.setHeaders(cookieHeaders);
            }
            // The separator "\n\n" passed here must match the split below, or the playlist would
            // not break into lines.
            String html = getHtml(manifestUrl, (Header[]) cookieHeaders.toArray(new Header[0]), "GET", "", "\n\n");
            if (html.contains("#EXT-X-FAXS-CM:") || !TextUtils.isEmpty(getFirstGroupPatternWithDetails(html, Pattern.compile("#EXT-X-SESSION-KEY:.*?URI=\"skd://")))) {
                return;
            }
            try {
                if (html.contains("#EXT-X-TARGETDURATION")) {
                    JSONObject mediaFormat = new JSONObject();
                    mediaFormat.put("url", manifestUrl);
                    mediaFormat.put("format_id", "hls");
                    mediaFormat.put("ext", "mp4");
                    mediaFormat.put("protocol", "m3u8_native");
                    mediaFormat.put("preference", "");
                }
                // The EXT-X-MEDIA entries are handled in a first pass, before any variant stream
                // is read.
                String[] lines = html.split("\n\n");
                for (String line : lines) {
                    if (line.startsWith("#EXT-X-MEDIA:")) {
                        extract_media(line, "hls", manifestUrl, "mp4", "m3u8_native");
                    }
                }
                // Holds the attributes of the last EXT-X-STREAM-INF line until the URI line that
                // follows it is read.
                JSONObject attributes = null;
                for (String line : lines) {
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        attributes = parse_m3u8_attributes(line);
                    } else if (!line.startsWith("#") && !TextUtils.isEmpty(line.trim())) {
                        if (attributes != null) {
                            // Bandwidth is converted from bits to kilobits, preferring
                            // AVERAGE-BANDWIDTH. For example, 2500000 becomes a tbr of 2500.
                            int bandwidth = 0;
                            if (attributes.has("AVERAGE-BANDWIDTH")) {
                                bandwidth = attributes.getInt("AVERAGE-BANDWIDTH") / 1000;
                            } else if (attributes.has("BANDWIDTH")) {
                                bandwidth = attributes.getInt("BANDWIDTH") / 1000;
                            }
                            // format_id is "hls-" joined with the stream name when
                            // build_stream_name yields one. Otherwise it uses the bandwidth, or
                            // the current format count when the bandwidth is 0. For example, a
                            // 2500 kbit/s variant without a name gives "hls-2500".
                            ArrayList nameParts = new ArrayList();
                            if (!TextUtils.isEmpty("hls")) {
                                nameParts.add("hls");
                            }
                            String streamName = build_stream_name(attributes);
                            if (TextUtils.isEmpty(streamName)) {
                                if (bandwidth > 0) {
                                    nameParts.add(String.valueOf(bandwidth));
                                } else {
                                    nameParts.add(String.valueOf(this.formats.length()));
                                }
                            } else {
                                nameParts.add(streamName);
                            }
                            // Relative variant URIs are resolved against the manifest URL.
                            String streamUrl = format_url(manifestUrl, line.trim());
                            JSONObject format = new JSONObject();
                            format.put("format_id", TextUtils.join("-", nameParts));
                            format.put("url", streamUrl);
                            format.put("manifest_url", manifestUrl);
                            format.put("tbr", bandwidth);
                            format.put("ext", "mp4");
                            format.put("protocol", "m3u8_native");
                            if (attributes.has("FRAME_RATE")) {
                                format.put("fps", attributes.getInt("FRAME_RATE"));
                            }
                            // "1280x720" yields width "1280" and height "720", stored as strings.
                            // getHighFormat parses them back into integers.
                            if (attributes.has("RESOLUTION")) {
                                String resolution = attributes.getString("RESOLUTION");
                                if (!TextUtils.isEmpty(resolution)) {
                                    Matcher matcher = Pattern.compile("(\\d+)[xX](\\d+)").matcher(resolution);
                                    if (matcher.find()) {
                                        format.put("width", matcher.group(1));
                                        format.put("height", matcher.group(2));
                                    }
                                }
                            }
                            this.formats.put(format);
                            // A PROGRESSIVE-URI adds a copy of the format with protocol http and
                            // no manifest_url. The "hls-" in its id becomes "http-", so "hls-2500"
                            // gives "http-2500".
                            if (attributes.has("PROGRESSIVE-URI")) {
                                String progressiveUri = attributes.getString("PROGRESSIVE-URI");
                                if (!TextUtils.isEmpty(progressiveUri)) {
                                    JSONObject progressiveFormat = new JSONObject(format.toString());
                                    progressiveFormat.remove("manifest_url");
                                    progressiveFormat.put("format_id", format.getString("format_id").replace("hls-", "http-"));
                                    progressiveFormat.put("protocol", "http");
                                    progressiveFormat.put("url", progressiveUri);
                                    this.formats.put(progressiveFormat);
                                }
                            }
                            // The attributes are cleared so a second URI line without its own
                            // STREAM-INF line is not treated as the same variant again.
                            attributes = null;
                        }
                    } else {
                        // Every other line is only logged: comments apart from STREAM-INF, and
                        // blank lines.
                        Log.e("line: ", line);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns the last element after sorting, meaning the highest. It is only called with a
         * non-empty array.
         */
        private JSONObject getHighFormat(JSONArray formatArray) {
            List<JSONObject> formatList = new ArrayList<>();
            try {
                for (int i2 = 0; i2 < formatArray.length(); i2++) {
                    formatList.add(formatArray.getJSONObject(i2));
                }
                // Ascending by bitrate, height, width, then direct http(s) over streamed protocols
                Collections.sort(formatList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject first, JSONObject second) {
                        try {
                            // Stays -1 unless one of the protocol branches changes it. That -1 is
                            // returned when only the second format is http or https.
                            int protocolResult = -1;
                            int result;
                            if (first.has("tbr") && second.has("tbr")) {
                                String firstTbr = first.getString("tbr");
                                String secondTbr = second.getString("tbr");
                                // tbr was stored as an int, and getString returns its text form,
                                // which parseInt reads back. Equal values reset the result to 0,
                                // so the next criterion decides the order.
                                if (Integer.parseInt(firstTbr) >= Integer.parseInt(secondTbr)) {
                                    result = 1;
                                } else {
                                    result = -1;
                                }
                                if (Integer.valueOf(firstTbr).equals(Integer.valueOf(secondTbr))) {
                                    result = 0;
                                }
                            } else {
                                result = 0;
                            }
                            if (result != 0) {
                                return result;
                            }
                            // Height is compared only when both formats have one. Otherwise the
                            // earlier result of 0 carries through to width.
                            if (first.has("height") && second.has("height")) {
                                String firstHeight = first.getString("height");
                                String secondHeight = second.getString("height");
                                if (Integer.parseInt(firstHeight) >= Integer.parseInt(secondHeight)) {
                                    result = 1;
                                } else {
                                    result = -1;
                                }
                                if (Integer.valueOf(firstHeight).equals(Integer.valueOf(secondHeight))) {
                                    result = 0;
                                }
                            }
                            if (result != 0) {
                                return result;
                            }
                            if (first.has("width") && second.has("width")) {
                                String firstWidth = first.getString("width");
                                String secondWidth = second.getString("width");
                                if (Integer.parseInt(firstWidth) >= Integer.parseInt(secondWidth)) {
                                    result = 1;
                                } else {
                                    result = -1;
                                }
                                if (Integer.valueOf(firstWidth).equals(Integer.valueOf(secondWidth))) {
                                    result = 0;
                                }
                            }
                            if (result != 0) {
                                return result;
                            }
                            // When exactly one format uses http or https, that one ranks higher,
                            // so a progressive copy beats the HLS entry it came from. When both or
                            // neither do, the earlier result is kept.
                            if (first.has("protocol") && second.has("protocol")) {
                                String firstProtocol = first.getString("protocol");
                                String secondProtocol = second.getString("protocol");
                                if ((!firstProtocol.equals("http") && !firstProtocol.equals("https")) || (!secondProtocol.equals("http") && !secondProtocol.equals("https"))) {
                                    if (firstProtocol.equals("http") || firstProtocol.equals("https")) {
                                        protocolResult = 1;
                                    } else if (!secondProtocol.equals("http") && !secondProtocol.equals("https")) {
                                        protocolResult = result;
                                    }
                                } else {
                                    Log.e("lid: ", firstProtocol);
                                    protocolResult = result;
                                }
                            } else {
                                protocolResult = result;
                            }
                            // A full tie falls back to comparing format_id strings, so "http-2500"
                            // sorts after "hls-2500".
                            if (protocolResult == 0 && first.has("format_id") && second.has("format_id")) {
                                return first.getString("format_id").compareTo(second.getString("format_id"));
                            }
                            return protocolResult;
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
                // The catch path returns the same element, so a sort failure still yields a format
                // as long as the list is non-empty.
                return formatList.get(formatList.size() - 1);
            } catch (Exception e) {
                return formatList.get(formatList.size() - 1);
            }
        }

        /**
         * Gathers the API data, builds the formats and picks the title. The return value is
         * unused; results are kept in videoInfo.
         */
        @Override
        protected String doInBackground(String... params) {
            String pageUrl = params[0];
            String videoId = params[1];
            ArrayList headers = new ArrayList();
            // The WebView's cookies for the page are used only on the fallback API request, not on
            // the page fetch below.
            String cookie = CookieManager.getInstance().getCookie(pageUrl);
            if (!TextUtils.isEmpty(cookie)) {
                headers.add(new BasicHeader("Cookie", cookie));
            }
            String html = null;
            try {
                html = getHtml(getPattern(RequestKeys.WATCH_URL, "http://www.nicovideo.jp/watch/") + videoId, null, "GET", "", null, new ArrayList<Header>());
                // Takes the last capture group of the server-response meta tag, which is its
                // content attribute. That content is decoded into JSON, and data.response is
                // itself a JSON string parsed again. A missing tag or bad JSON throws, which sends
                // control to the fallback.
                JSONObject serverData = new JSONObject(cleanHtml(getLastGroupPatternWithDetails(html, Pattern.compile("(?isx)<meta(?=[^>]+(?:itemprop|name|property|id|http-equiv)=([\"']?)server\\-response\\1)[^>]+?content=([\"'])(?<content>.*?)\\2", 38)))).optJSONObject("data");
                if (serverData != null) {
                    this.api_data = new JSONObject(serverData.optString("response"));
                }
            } catch (Exception e) {
                // Fall back to the watch API when the page cannot be loaded or parsed
                try {
                    // The v3 API URL is filled with the video ID and the current time in
                    // milliseconds, then requested with the WebView cookies.
                    JSONObject response = _download_json(String.format(getPattern(RequestKeys.API_URL, "https://www.nicovideo.jp/api/watch/v3/%s?_frontendId=6&_frontendVersion=0&actionTrackId=AAAAAAAAAA_%d"), videoId, Long.valueOf(System.currentTimeMillis())), (Header[]) headers.toArray(new Header[0]), null, "GET");
                    if (response.has("data")) {
                        this.api_data = response.getJSONObject("data");
                    }
                } catch (Exception e2) {
                }
            }
            if (this.api_data == null) {
                return "";
            }
            // Runs even when both loads failed. On the empty object it fails inside its own try,
            // and only the title steps below still apply.
            _yield_dms_formats(this.api_data, videoId);
            // The title is taken from originalTitle first, then title, then the page's <title>
            // tag, and finally a videoHeaderTitle span in the page HTML.
            if (!this.api_data.isNull("video")) {
                try {
                    JSONObject video = this.api_data.getJSONObject("video");
                    if (!video.isNull("originalTitle")) {
                        this.videoTitle = video.getString("originalTitle");
                    }
                    if (TextUtils.isEmpty(this.videoTitle) && !video.isNull("title")) {
                        this.videoTitle = video.getString("title");
                    }
                } catch (JSONException e) {
                }
            }
            if (TextUtils.isEmpty(this.videoTitle)) {
                this.videoTitle = getFirstGroupPatternWithDetails(html, Pattern.compile(getPattern(RequestKeys.TITLE, "<title>(.+?)</title>")));
            }
            if (TextUtils.isEmpty(this.videoTitle)) {
                this.videoTitle = getFirstGroupPatternWithDetails(html, Pattern.compile(getPattern(RequestKeys.TITLE, "<span[^>]+class=\"videoHeaderTitle\"[^>]*>([^<]+)</span>")));
            }
            // The page URL is stored through setUserAgent.
            this.videoInfo.setTitle(this.videoTitle);
            this.videoInfo.setUserAgent(pageUrl);
            return "";
        }

        /**
         * Runs after doInBackground. If the extractor has already been collected, no result is
         * delivered and finish is never called.
         */
        @Override
        protected void onPostExecute(String result) {
            if (this.weakReference.get() != null) {
                ((ClaVideoExtractorNicoNico) this.weakReference.get()).finishWithMakeVideoInfo(this.videoInfo);
            }
            super.onPostExecute(result);
        }
    }
}
