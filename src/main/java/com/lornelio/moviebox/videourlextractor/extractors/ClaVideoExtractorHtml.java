/*
 * Turns a page URL from one of two supported hosts into playable stream entries. initPattern picks
 * the host by substring match on the URL and loads its stored site pattern. startExtract then
 * starts a GetVideoExtractorTask with an id and the page URL. The task downloads the page off the
 * main thread. Pages that call an HLS setter feed the inherited formats array through
 * _extract_m3u8_formats; other pages yield a mediaDefinitions array from a flashvars script. On
 * the main thread the task routes to one of two finish methods, which fill videos and then call
 * finish().
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import app.media.AppUtils;
import app.media.DownloadUtils;

import app.request.RequestKeys;

import android.net.Uri;
import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaVideoExtractorHtml extends ClaVideoExtractor {
    /**
     * Holds either the viewkey query value or a fixed marker id; startExtract reports success only
     * when this ends up non-empty.
     */
    private String video_id;

    public ClaVideoExtractorHtml(String inputUrl) {
        super(inputUrl);
        initPattern();
    }
    /**
     * These static bridges let the static nested task reach the private finish methods through its
     * extractor reference.
     */
    static void callFinishFromJsonInfo(ClaVideoExtractorHtml html, JSONArray media_definitions, String str) {
        html.finishMakeVideoInfoFromJsonInfo(media_definitions, str);
    }

    static void callFinishFromURL(ClaVideoExtractorHtml html, String videoTitle , JSONArray formats) {
        html.finishMakeVideoInfoFromURL(videoTitle, formats);
    }

    /**
     * Keeps only entries that have both videoUrl and quality, where quality parses as an integer
     * of at least 300. For example "240" is skipped, "720" is kept and "auto" is skipped through
     * NumberFormatException. A malformed entry throws JSONException and is dropped silently. A
     * null or empty array leaves videos untouched before finish().
     */
    private void finishMakeVideoInfoFromJsonInfo(JSONArray media_definitions, String videoTitle) {
        if (media_definitions != null && media_definitions.length() != 0) {
            this.videos = new ArrayList<>();
            for (int i = 0; i < media_definitions.length(); i++) {
                try {
                    JSONObject jSONObject = media_definitions.getJSONObject(i);
                    if (jSONObject.has("videoUrl") && jSONObject.has("quality")) {
                        String quality = jSONObject.getString("quality");
                        // Skip low or non-numeric qualities
                        try {
                            if (Integer.parseInt(quality) < 300) {
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // The URL is taken from page script text, so its escape sequences are
                        // decoded before it is stored.
                        String videoUrl = DownloadUtils.decodeUnicodeEscapes(jSONObject.getString("videoUrl"));
                        ArrayList<String> urlsArray = new ArrayList<>();
                        urlsArray.add(videoUrl);

                        ArrayList<String> qualityArray = new ArrayList<>();
                        qualityArray.add(quality);
                        ClaVideoInfo videoInfo = new ClaVideoInfo();

                        // On this object, the quality label goes into the subtitle-URL slot, and
                        // the referer, thumbnail and user-agent setters receive an extension, a
                        // MIME type and a site origin.
                        videoInfo.setSubtitleUrls(qualityArray);
                        videoInfo.setUrls(urlsArray);
                        videoInfo.setTitle(videoTitle);
                        videoInfo.setReferer("mp4");
                        videoInfo.setThumbnail("application/x-mpegurl");
                        videoInfo.setUserAgent("https://www.pornhub.com");
                        this.videos.add(videoInfo);
                    }
                } catch (JSONException e) {
                }
            }
            // finish() runs on both paths, so completion is signalled even when every entry was
            // filtered out; getVideos then returns null.
            finish();
            return;
        }
        finish();
    }

    /**
     * Builds one entry per format object. optString returns "" for absent keys, so a missing
     * height yields the label "p". An exception partway through stops the loop but keeps the
     * entries already added, and finish() still runs.
     */
    private void finishMakeVideoInfoFromURL(String videoTitle, JSONArray formatsurl) {
           if (formatsurl.length() < 1) {
            finish();
            return;
        }
        this.videos = new ArrayList<>();
        try {

            for (int i = 0; i < formatsurl.length(); i++) {
                JSONObject videoObject = formatsurl.getJSONObject(i);

                ClaVideoInfo videoInfo = new ClaVideoInfo();
                ArrayList<String> urlArray = new ArrayList<>();
                urlArray.add(videoObject.optString("url"));
                videoInfo.setUrls(urlArray);

                if (!TextUtils.isEmpty(videoTitle)) {
                    videoInfo.setTitle(videoTitle);
                }

                videoInfo.setThumbnail("application/x-mpegurl");

                ArrayList<String> qualityArray = new ArrayList<>();
                qualityArray.add(videoObject.optString("height") + "p");
                videoInfo.setSubtitleUrls(qualityArray);
                videoInfo.setReferer(videoObject.optString("ext"));
                videoInfo.setUserAgent("https://www.xvideos.com");

                this.videos.add(videoInfo);
            }
        } catch (Exception e) {
        }
        finish();
    }


    /**
     * Returns null rather than an empty list when nothing was extracted.
     */
    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        if (this.videos != null) {
            if (!this.videos.isEmpty()) {
                return this.videos;
            }
        }
        return null;
    }

    /**
     * Chooses the host by substring. A URL matching neither host returns early, which leaves
     * pattern as it was and skips updatePatternInfo. A default pattern is created only when none
     * exists; its cookie map has ENABLED_KEY set to "NO". The application's stored value for the
     * host is then passed to updatePatternInfo.
     */
    public void initPattern() {
        String source = "";
        if (inputUrl.contains("pornhub.com/")) {
            source = "pornhub.com";
        } else {
            if (inputUrl.contains("xvideos.com/")) {
                source = "xvideos.com";
            } else {
                return;
            }
        }
        if (this.pattern == null) {
            this.pattern = new ClaSitePatternData(source, null, 1);
            HashMap<String, String> cookies = new HashMap<String, String>();
            cookies.put(RequestKeys.ENABLED_KEY, "NO");
            this.pattern.setCookies(cookies);
        }
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue(source));
    }

    /**
     * Returns true only if video_id is non-empty once the branches have run. For
     * ".../view_video.php?viewkey=abc" the id becomes "abc" and the task starts. A URL from the
     * other host needs isAvailableExtractorURL and gets the marker id, which onPostExecute uses to
     * choose the finish method.
     */
    @Override
    public boolean startExtract() {
        if (isEnable()) {
            if (inputUrl.contains("/view_video.php?viewkey=")) {
                this.video_id = Uri.parse(this.inputUrl).getQueryParameter("viewkey");
                if (!TextUtils.isEmpty(this.video_id)) {
                    AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.video_id, this.inputUrl});

                }
            }else if (inputUrl.contains("xvideos.com/")) {
                if(isAvailableExtractorURL()) {
                  this.video_id ="xvideos";
                AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.video_id, this.inputUrl});
            }
            }
        }

        if (TextUtils.isEmpty(this.video_id)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static, so the task reaches its extractor only through the inherited weakReference; title
     * and media definitions are kept here between the background and main-thread phases.
     */
    private static class GetVideoExtractorTask  extends ClaVideoExtractor.BaseExtractorAsyncTask {
        private String videoTitle = "";
        private JSONArray media_definitions = null;


        GetVideoExtractorTask(ClaVideoExtractorHtml pornhub) {
            super(pornhub);
        }


        @Override
        protected String doInBackground(String... strs) {
            try {
                String id = strs[0];
                String htmlString = getHtml(strs[1], getStandardHeaderList(false), "GET", "", null);
                if (!TextUtils.isEmpty(htmlString)) {
                    ArrayList<String> titlePatterns = new ArrayList<String>();
                    titlePatterns.add("<title>(.*?)</title>");
                    // The page <title> is the first title candidate; a flashvars video_title found
                    // later replaces it.
                    this.videoTitle = _search_regex(titlePatterns , htmlString);
                    if (htmlString.contains(".setVideoHLS(")) {
                        int urlStart = htmlString.indexOf(".setVideoHLS(");
                        if (urlStart != -1) {
                            urlStart += 14;
                            int urlEnd = htmlString.indexOf(")", urlStart);
                            if (urlEnd != -1) {
                                _extract_m3u8_formats(htmlString.substring(urlStart, urlEnd - 1), "m3u8_native", "hls");
                            }
                        }
                    } else {
                        ArrayList<String> flashvarsPatterns = new ArrayList<String>();
                        // The non-greedy group captures the object literal up to the first "};"
                        // after a numbered flashvars variable.
                        flashvarsPatterns.add("var\\s+flashvars_\\d+\\s*=\\s*(\\{.+?\\});");
                        String jsonString = _search_regex(flashvarsPatterns, htmlString);
                        if (!TextUtils.isEmpty(jsonString)) {
                            JSONObject flashvars = new JSONObject(jsonString);

                            if (flashvars.has("video_title")) {
                                this.videoTitle = flashvars.getString("video_title");
                            }
                            // When neither the page title nor flashvars produced a title, it falls
                            // back to a fixed prefix followed by the id.
                            if (TextUtils.isEmpty(this.videoTitle)) {
                                this.videoTitle = "Pornhub Video:" + id;
                            }

                            if (flashvars.has("mediaDefinitions")) {
                                this.media_definitions = flashvars.getJSONArray("mediaDefinitions");
                            }
                        }
                    }
                }
                // Returns the id even when nothing was found; null comes back only after an
                // exception, which sends onPostExecute to the JSON path.
                return id;
            } catch (Exception is) {

            }
            return null;

        }


        @Override
        protected void onPostExecute(String id) {
            if (this.weakReference.get() != null) {
                // Only the marker id selects the formats path; viewkey ids and null use
                // mediaDefinitions.
                if(id != null && id.contains("xvideos")) {
                    ClaVideoExtractorHtml.callFinishFromURL((ClaVideoExtractorHtml) this.weakReference.get(), this.videoTitle, this.formats);
                }else {
                    ClaVideoExtractorHtml.callFinishFromJsonInfo((ClaVideoExtractorHtml) this.weakReference.get(), this.media_definitions, this.videoTitle);

                }
            }
            // The superclass call runs after the extractor has been finished.
            super.onPostExecute(id);
        }
    }
}
