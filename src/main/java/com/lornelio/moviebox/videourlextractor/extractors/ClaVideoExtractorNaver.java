/*
 * Extracts a playable video URL for a Naver TV page. startExtract pulls the numeric clip id from
 * the input URL and hands it to a background task. The task fetches the page JSON to get the video
 * id and in-key, then downloads the play JSON and turns its video lists and streams into format
 * objects in the shared formats array. It picks the preferred format, and onPostExecute passes it
 * back through finishFromTask, which wraps it in one ClaVideoInfo and calls finish. The
 * constructor calls initPattern first, because the URLs and regex are read through getPattern,
 * each call passing the same default that initPattern stores.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.net.Uri;
import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaVideoExtractorNaver extends ClaVideoExtractor {
    /**
     * The task does the network work; fields written in doInBackground (videoTitle, formats filled
     * via extract_formats, finalObject and is_success) are read later in onPostExecute.
     */
    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        private String videoTitle;
        /**
         * Set true only after both ids were found and a preferred format was chosen without an
         * exception; otherwise onPostExecute reports failure.
         */
        private boolean is_success = false;

        GetVideoExtractorTask(ClaVideoExtractorNaver element) {
            super(element);
        }

        /**
         * Downloads the play JSON for one clip and fills formats from it; any exception is
         * swallowed, so a partial or failed parse simply leaves fewer formats behind.
         */
        private void _extract_video_info(String video_id, String key) {
            String play_url = getPattern(RequestKeys.PLAY_URL, "http://play.rmcnmv.naver.com/vod/play/v2.0/");
            // The in-key from the page JSON goes in as the key query parameter; for example, id 42
            // with key k appends 42?key=k to the play base.
            String api_url = play_url + video_id + "?key=" + key;
            try {
                JSONObject play_json = _download_json(api_url, getStandardHeaderList(true), null, "GET");
                if (play_json != null) {
                    if (play_json.has("meta")) {
                        JSONObject meta_data = play_json.getJSONObject("meta");
                        if (meta_data.has("subject")) {
                            this.videoTitle = meta_data.getString("subject");
                        }
                    }
                    if (play_json.has("videos")) {
                        JSONObject play_json_videos = play_json.getJSONObject("videos");
                        if (play_json_videos.has("list")) {
                            JSONArray list_data_in = play_json_videos.getJSONArray("list");
                            // Entries under videos.list are passed with a non-HLS type and no
                            // extra query keys, so their protocol ends up empty.
                            extract_formats(list_data_in, "H264", new JSONObject());
                        }
                    }
                    if (play_json.has("streams")) {
                        JSONArray streams_list = play_json.getJSONArray("streams");
                        for (int i = 0; i < streams_list.length(); i++) {
                            JSONObject stream_json = streams_list.getJSONObject(i);
                            // Collects this stream's name/value pairs; they are later appended as
                            // query parameters to every URL of the stream, so keys
                            // [{name:a,value:1}] add a=1.
                            JSONObject json_keys = new JSONObject();
                            if (stream_json.has("keys")) {
                                JSONArray keys_array = stream_json.getJSONArray("keys");
                                for (int x = 0; x < keys_array.length(); x++) {
                                    JSONObject data = keys_array.getJSONObject(x);
                                    if (data.has("name") && data.has("value")) {
                                        json_keys.put(data.getString("name"), data.getString("value"));
                                    }
                                }
                            }
                            String stream_type = stream_json.has("type") ? stream_json.getString("type") : "";
                            // A stream that carries its own video list is handled like the main
                            // list; only an HLS stream without one falls back to its single source
                            // playlist.
                            if (stream_json.has("videos")) {
                                extract_formats(stream_json.getJSONArray("videos"), stream_type, json_keys);
                            } else if (stream_type.equals("HLS")) {
                                // A missing or empty source leaves this stream out entirely.
                                String source = stream_json.has("source") ? stream_json.getString("source") : "";
                                if (!TextUtils.isEmpty(source)) {
                                    _extract_m3u8_formats(update_url_query(source, json_keys), "m3u8_native", stream_type);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Turns each entry with a non-empty source into a format object; missing encodingOption,
         * bitrate or size fields become 0 instead of skipping the entry, so every stored format
         * has the same keys.
         */
        private void extract_formats(JSONArray list_data_in, String stream_type, JSONObject json_keys) {
            try {
                for (int i = 0; i < list_data_in.length(); i++) {
                    JSONObject json_data = list_data_in.getJSONObject(i);
                    String source = json_data.has("source") ? json_data.getString("source") : "";
                    if (!TextUtils.isEmpty(source)) {
                        JSONObject encoding_option = new JSONObject();
                        if (json_data.has("encodingOption")) {
                            encoding_option = json_data.getJSONObject("encodingOption");
                        }
                        JSONObject bitrate = new JSONObject();
                        if (json_data.has("bitrate")) {
                            bitrate = json_data.getJSONObject("bitrate");
                        }
                        // The stream keys are added before storing, so the stored url already
                        // carries them.
                        source = update_url_query(source, json_keys);
                        JSONObject format_obj = new JSONObject();
                        format_obj.put("url", source);
                        format_obj.put("width", encoding_option.has("width") ? encoding_option.getInt("width") : 0);
                        format_obj.put("height", encoding_option.has("height") ? encoding_option.getInt("height") : 0);
                        format_obj.put("vbr", bitrate.has("video") ? bitrate.getInt("video") : 0);
                        format_obj.put("abr", bitrate.has("audio") ? bitrate.getInt("audio") : 0);
                        format_obj.put("filesize", json_data.has("size") ? json_data.getInt("size") : 0);
                        // Marks HLS formats; getHighFormat ranks formats by whether this value is
                        // empty or not.
                        format_obj.put("protocol", stream_type.equals("HLS") ? "m3u8_native" : "");
                        this.formats.put(format_obj);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Sorts a copy of formats ascending and returns the last element, the preferred one. Empty
         * protocol sorts after non-empty, so progressive files win over HLS; ties fall through to
         * height, width, vbr and abr, with larger values last. Example: two progressive formats of
         * height 720 and 1080 compare to -1, so the 1080 one is returned.
         */
        private JSONObject getHighFormat() {
            List<JSONObject> formatList = new ArrayList();
            try {
                for (int i = 0; i < this.formats.length(); i++) {
                    formatList.add(this.formats.getJSONObject(i));
                }
                Collections.sort(formatList, (o1, o2) -> {
                    try {
                        int res = 0;
                        if (o1.has("protocol") && o2.has("protocol")) {
                            String protocol1 = o1.getString("protocol");
                            String protocol2 = o2.getString("protocol");
                            if (!protocol1.isEmpty() || !protocol2.isEmpty()) {
                                if (protocol1.isEmpty()) {
                                    res = 1;
                                } else if (protocol2.isEmpty()) {
                                    res = -1;
                                }
                            }
                        }
                        if (res != 0) {
                            return res;
                        }
                        if (o1.has("height") && o2.has("height")) {
                            // The values were stored as ints; getString yields their text form,
                            // which parseInt reads back.
                            String height1 = o1.getString("height");
                            String height2 = o2.getString("height");
                            // Gives 1 on equal values too, but the next check resets that to 0, so
                            // equal heights fall through to width.
                            res = Integer.parseInt(height1) >= Integer.parseInt(height2) ? 1 : -1;
                            if (Integer.valueOf(height1).equals(Integer.valueOf(height2))) {
                                res = 0;
                            }
                        }
                        if (res != 0) {
                            return res;
                        }
                        if (o1.has("width") && o2.has("width")) {
                            String width1 = o1.getString("width");
                            String width2 = o2.getString("width");
                            res = Integer.parseInt(width1) >= Integer.parseInt(width2) ? 1 : -1;
                            if (Integer.valueOf(width1).equals(Integer.valueOf(width2))) {
                                res = 0;
                            }
                        }
                        if (res != 0) {
                            return res;
                        }
                        if (o1.has("vbr") && o2.has("vbr")) {
                            String vbr1 = o1.getString("vbr");
                            String vbr2 = o2.getString("vbr");
                            res = Integer.parseInt(vbr1) >= Integer.parseInt(vbr2) ? 1 : -1;
                            if (Integer.valueOf(vbr1).equals(Integer.valueOf(vbr2))) {
                                res = 0;
                            }
                        }
                        if (res != 0) {
                            return res;
                        }
                        if (o1.has("abr") && o2.has("abr")) {
                            String abr1 = o1.getString("abr");
                            String abr2 = o2.getString("abr");
                            res = Integer.parseInt(abr1) >= Integer.parseInt(abr2) ? 1 : -1;
                            if (Integer.valueOf(abr1).equals(Integer.valueOf(abr2))) {
                                res = 0;
                            }
                        }
                        // format_id only breaks ties when both objects carry it.
                        if (res == 0 && o1.has("format_id") && o2.has("format_id")) {
                            res = o1.getString("format_id").compareTo(o2.getString("format_id"));
                        }
                        return res;
                    } catch (Exception e) {
                        return 0;
                    }
                });
                // With no formats, get(-1) throws here and again in the catch, so the exception
                // reaches doInBackground and is_success stays false.
                return formatList.get(formatList.size() - 1);
            } catch (Exception e) {
                return formatList.get(formatList.size() - 1);
            }
        }

        /**
         * Appends each key of json_data as a query parameter to source, keeping any existing
         * query, and rebuilds the URL through Uri.Builder. For example, v.mp4 with {token: abc}
         * becomes v.mp4?token=abc. A key whose value can't be read is skipped.
         */
        private String update_url_query(String source, JSONObject json_data) {
            Uri.Builder builder = Uri.parse(source).buildUpon();
            Iterator<String> keys = json_data.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                try {
                    builder.appendQueryParameter(name, json_data.getString(name));
                } catch (Exception e) {
                }
            }
            return builder.build().toString();
        }

        @Override
        protected String doInBackground(String[] page) {
            try {
                // page[0] is the numeric clip id from startExtract, appended to the API base.
                JSONObject root_json = _download_json(getPattern(RequestKeys.API_URL, "https://tv.naver.com/api/json/v/") + page[0], getStandardHeaderList(true), null, "GET");
                if (root_json.has("playerInfoJson")) {
                    JSONObject play_info = root_json.getJSONObject("playerInfoJson");
                    if (play_info.has("currentClip")) {
                        JSONObject current_clip = play_info.getJSONObject("currentClip");
                        String video_id = current_clip.has("videoId") ? current_clip.getString("videoId") : null;
                        String key = current_clip.has("inKey") ? current_clip.getString("inKey") : null;
                        // Both the video id and in-key are needed to build the play URL; if either
                        // is missing, nothing is extracted and the task reports failure.
                        if (!(video_id == null || key == null)) {
                            _extract_video_info(video_id, key);
                            // The choice is made only after all formats are gathered, since
                            // getHighFormat reads the whole formats array.
                            this.finalObject = getHighFormat();
                            this.is_success = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If get() returns null, the result is not delivered to any extractor.
            if (this.weakReference.get() != null) {
                ClaVideoExtractorNaver.finishFromTask((ClaVideoExtractorNaver) this.weakReference.get(), this.is_success, this.videoTitle, this.finalObject);
            }
            super.onPostExecute(result);
        }
    }

    public ClaVideoExtractorNaver(String inputUrl) {
        super(inputUrl);
        initPattern();
    }

    /**
     * Returns the first regex group, the digits after /v/ or /embed/; the default pattern accepts
     * an optional m. prefix and either the tv or the tvcast host, so a path /embed/987 gives 987.
     */
    private String _match_id(String url) {
        return getFirstGroupPatternWithDetails(url, Pattern.compile(getPattern(RequestKeys.URL_REGEX, "https?://(?:m\\.)?tv(?:cast)?\\.naver\\.com/(?:v|embed)/(\\d+)")));
    }

    /**
     * Static bridge that lets the nested task reach the private finish path of its extractor.
     */
    static void finishFromTask(ClaVideoExtractorNaver extractor, boolean is_success, String video_title, JSONObject json_data) {
        extractor.finishWithMakeVideoInfo(is_success, video_title, json_data);
    }

    /**
     * On success, wraps the chosen format's url in one ClaVideoInfo and stores it as the only
     * entry in videos; every path, including failures and exceptions, ends by calling finish.
     */
    private void finishWithMakeVideoInfo(boolean is_success, String video_title, JSONObject json_data) {
        if (is_success) {
            try {
                ClaVideoInfo videoInfo = new ClaVideoInfo();
                ArrayList<String> urls = new ArrayList();
                // A missing url throws here and skips storing videoInfo in videos, so getVideos
                // then returns null.
                urls.add(json_data.getString("url"));
                videoInfo.setUrls(urls);
                videoInfo.setTitle(video_title);
                videoInfo.setReferer(json_data.has("ext") ? json_data.getString("ext") : "mp4");
                videoInfo.setThumbnail("video/mp4");
                ArrayList<String> subtitles = new ArrayList();
                if (json_data.has("format_id")) {
                    subtitles.add(json_data.getString("format_id"));
                }
                videoInfo.setSubtitleUrls(subtitles);
                this.videos = new ArrayList();
                this.videos.add(videoInfo);
                finish();
            } catch (Exception e) {
                finish();
            }
            return;
        }
        finish();
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // Callers get null rather than an empty list when nothing was extracted.
        if (this.videos == null || this.videos.isEmpty()) {
            return null;
        }
        return this.videos;
    }

    /**
     * Builds the built-in pattern for the host only when none exists yet, then always passes the
     * application's stored value for the same host to updatePatternInfo.
     */
    public void initPattern() {
        if (this.pattern == null) {
            this.pattern = new ClaSitePatternData("tv.naver.com", null, 1);
            Map<String, String> value_map = new HashMap();
            value_map.put(RequestKeys.URL_REGEX, "https?://(?:m\\.)?tv(?:cast)?\\.naver\\.com/(?:v|embed)/(\\d+)");
            value_map.put(RequestKeys.API_URL, "https://tv.naver.com/api/json/v/");
            value_map.put(RequestKeys.PLAY_URL, "http://play.rmcnmv.naver.com/vod/play/v2.0/");
            value_map.put(RequestKeys.ENABLED_KEY, "NO");
            this.pattern.setCookies(value_map);
        }
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue("tv.naver.com"));
    }

    @Override
    public boolean startExtract() {
        // Returns false without starting work when disabled or when the URL holds no clip id; true
        // means only that the task was started, with the outcome delivered later through finish.
        if (isEnable()) {
            String video_id = _match_id(this.inputUrl);
            if (TextUtils.isEmpty(video_id)) {
                return false;
            }
            AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{video_id});
            return true;
        }
        return false;
    }
}
