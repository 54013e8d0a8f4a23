/*
 * Finds the m3u8 stream links for a video page URL. startExtract runs GetVideoExtractorTask in the
 * background when isEnable allows it. The task takes the id from the URL, downloads the play-info
 * JSON and keeps the title and the stream array. On the main thread, onPostExecute hands these to
 * finishWithMakeVideoInfo through the static callFinishWithMakeVideoInfo, which builds the
 * ClaVideoInfo list and calls finish.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The registry's extractor for youku.com. The video id comes from the page URL
 * (".../v_show/id_XNTk5....html"); the site's play-info API lists the streams of that id, and each
 * stream with an m3u8 link becomes one entry.
 */
public class ClaVideoExtractorYouku extends ClaVideoExtractor {
    public ClaVideoExtractorYouku(String inputUrl) {
        super(inputUrl);
        // The site pattern is set up as soon as the extractor is made.
        initPattern();
    }

    /**
     * Lets the task hand its results to the extractor it holds.
     */
    static void callFinishWithMakeVideoInfo(ClaVideoExtractorYouku youkuVideoExtractor, String videoTitle, JSONArray streams) {
        youkuVideoExtractor.finishWithMakeVideoInfo(videoTitle, streams);
    }

    /**
     * A null or empty stream list finishes with no videos. A stream without an m3u8 link is
     * skipped; the quality is the stream's height, such as "720p".
     */
    private void finishWithMakeVideoInfo(String videoTitle, JSONArray streams) {
        if (streams == null || streams.length() == 0) {
            finish();
            return;
        }
        // A new list is made here, so a stream list whose entries are all skipped finishes with an
        // empty list. A null or empty stream list leaves videos as it was.
        this.videos = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null || TextUtils.isEmpty(stream.optString("m3u8_url"))) {
                continue;
            }
            ArrayList<String> urlsArray = new ArrayList<>();
            urlsArray.add(stream.optString("m3u8_url"));
            ArrayList<String> qualityArray = new ArrayList<>();
            // A height of 720 gives "720p"; optString gives "" for a missing height, which makes
            // just "p".
            qualityArray.add(stream.optString("height") + "p");

            ClaVideoInfo videoInfo = new ClaVideoInfo();
            videoInfo.setTitle(videoTitle);
            videoInfo.setReferer("mp4");
            videoInfo.setUrls(urlsArray);
            videoInfo.setThumbnail("application/x-mpegurl");
            videoInfo.setSubtitleUrls(qualityArray);
            this.videos.add(videoInfo);
        }
        finish();
    }

    public void initPattern() {
        String source = "youku.com";

        // The pattern is built only once, but updatePatternInfo runs on every call with the value
        // the application stores for the source.
        if (this.pattern == null) {
            this.pattern = new ClaSitePatternData(source, null, 1);
            HashMap<String, String> cookies = new HashMap<String, String>();
            cookies.put(RequestKeys.ENABLED_KEY, "NO");
            this.pattern.setCookies(cookies);
        }
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue(source));
    }

    @Override
    public boolean startExtract() {
        if (isEnable()) {
            // The page URL arrives in doInBackground as strArr[0].
            AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.inputUrl});
            return true;
        }
        return false;
    }

    private static class GetVideoExtractorTask extends ClaVideoExtractor.BaseExtractorAsyncTask {
        private String videoTitle = "";
        private JSONArray streams = null;

        GetVideoExtractorTask(ClaVideoExtractorYouku youkuVideoExtractor) {
            super(youkuVideoExtractor);
        }

        @Override
        protected String doInBackground(String... strArr) {
            // Without a video id the task ends with no streams.
            String vid = getFirstGroupPatternWithDetails(strArr[0], Pattern.compile("/v_show/id_([\\w=]+)"));
            if (TextUtils.isEmpty(vid)) {
                return null;
            }
            try {
                // The client timestamp is sent in seconds, with the standard header list.
                JSONObject playInfo = _download_json(String.format(Locale.US, "http://ups.youku.com/ups/get.json?vid=%s&ccode=0502&client_ip=192.168.1.1&client_ts=%d", vid, System.currentTimeMillis() / 1000), getStandardHeaderList(true), null, "GET");
                // An error answer has data.error and no stream list, which ends with no streams.
                JSONObject data = playInfo.getJSONObject("data");
                // The has checks leave the title as "" and the streams as null when the answer
                // lacks them.
                if (data.has("video")) {
                    this.videoTitle = data.getJSONObject("video").optString("title");
                }
                if (data.has("stream")) {
                    this.streams = data.getJSONArray("stream");
                }
            } catch (Exception e) {
            }
            // The id is returned even when the download or parsing fails; a null stream list then
            // finishes with no videos.
            return vid;
        }

        @Override
        protected void onPostExecute(String vid) {
            // The extractor may already have been collected, and then nothing is finished.
            if (this.weakReference.get() != null) {
                ClaVideoExtractorYouku.callFinishWithMakeVideoInfo((ClaVideoExtractorYouku) this.weakReference.get(), this.videoTitle, this.streams);
            }
            super.onPostExecute(vid);
        }
    }
}
