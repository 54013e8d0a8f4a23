/*
 * Turns a Plex HLS URL that carries an X-Plex-Token into one ClaVideoInfo for each distinct video
 * height. The task checks the URL and has the base class parse the playlist into formats.
 * finishFromTask then passes the URL, a timestamp title and the formats to
 * finishWithMakeVideoInfo. That method pairs each video format with the first audio format and
 * calls finish.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaVideoExtractorPlex extends ClaVideoExtractor {

    public ClaVideoExtractorPlex(String str) {
        super(str);
        initPattern();
    }

    /**
     * Static relay that lets the nested task reach the extractor's private finishing method.
     */
    static void finishFromTask(ClaVideoExtractorPlex claVideoExtractorPlex, String url, String title, JSONArray formatArray) {
        claVideoExtractorPlex.finishWithMakeVideoInfo(url, title, formatArray);
    }

    /**
     * Calls finish without results when the URL is empty or there are no formats. An exception
     * partway through keeps the entries already added and still reaches finish.
     */
    private void finishWithMakeVideoInfo(String url, String title, JSONArray formatArray) {
        if (TextUtils.isEmpty(url) || formatArray.length() < 1) {
            finish();
            return;
        }
        this.videos = new ArrayList<>();
        try {
            new ArrayList<>();
            int i = 0;
            JSONObject audioFormat = null;
            int i2 = 0;
            while (true) {
                if (i2 >= formatArray.length()) {
                    break;
                }
                JSONObject candidate = formatArray.getJSONObject(i2);
                // Only the first format whose format_type is "AUDIO" is used as the audio track
                // for every video entry.
                if (candidate.optString("format_type").equalsIgnoreCase("AUDIO")) {
                    audioFormat = formatArray.getJSONObject(i2);
                    break;
                }
                i2++;
            }
            ArrayList heights = new ArrayList();
            while (i < formatArray.length()) {
                JSONObject format = formatArray.getJSONObject(i);
                // Audio formats are skipped, and only the first format for each height is kept.
                // Two 720 entries therefore produce a single "720p" entry.
                if (!format.optString("format_type").equalsIgnoreCase("AUDIO") && !heights.contains(format.optString("height"))) {
                    ClaVideoInfo claVideoInfo = new ClaVideoInfo();
                    ArrayList<String> urls = new ArrayList<>();
                    urls.add(format.optString("url"));
                    // The audio URL is added second when it exists, so urls holds the video URL
                    // followed by the audio URL.
                    if (!(audioFormat == null || audioFormat.isNull("url"))) {
                        urls.add(audioFormat.optString("url"));
                    }
                    claVideoInfo.setUrls(urls);
                    if (!TextUtils.isEmpty(title)) {
                        claVideoInfo.setTitle(title);
                    }
                    claVideoInfo.setThumbnail("application/x-mpegurl");
                    ArrayList qualities = new ArrayList();
                    qualities.add(format.optString("height") + "p");
                    heights.add(format.optString("height"));
                    claVideoInfo.setSubtitleUrls(qualities);
                    claVideoInfo.setReferer(format.optString("ext"));
                    this.videos.add(claVideoInfo);
                }
                i++;
            }
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Builds a default pattern holding only ENABLED_KEY "NO". updatePatternInfo then applies any
     * stored value for plex.tv.
     */
    public void initPattern() {
        if (this.pattern == null) {
            this.pattern = new ClaSitePatternData("plex.tv", null, 1);
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put(RequestKeys.ENABLED_KEY, "NO");
            this.pattern.setCookies(hashMap);
        }
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue("plex.tv"));
    }

    @Override
    public boolean startExtract() {
        if (!isEnable()) {
            return false;
        }
        AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.inputUrl});
        return true;
    }

    private static class GetVideoExtractorTask extends ClaVideoExtractor.BaseExtractorAsyncTask {
        private String videoTitle = "";

        GetVideoExtractorTask(ClaVideoExtractorPlex claVideoExtractorPlex) {
            super(claVideoExtractorPlex);
        }

        @Override
        protected String doInBackground(String... params) {
            // The title is the current local time as 14 digits, year through seconds, so each
            // extraction gets a distinct label.
            String url = params[0];
            new Date();
            this.videoTitle = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            // Returning null here makes finishWithMakeVideoInfo see an empty URL and finish
            // without results.
            if (!url.contains(".m3u8") || !url.contains("X-Plex-Token=")) {
                return null;
            }
            // Fills the base class's formats array, which onPostExecute hands to finishFromTask.
            _extract_m3u8_formats(url, "m3u8_native", "hls");
            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.weakReference.get() != null) {
                ClaVideoExtractorPlex.finishFromTask((ClaVideoExtractorPlex) this.weakReference.get(), result, this.videoTitle, this.formats);
            }
            super.onPostExecute(result);
        }
    }
}
