package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.DownloadUtils;
import app.media.AppUtils;

import app.request.RequestKeys;

import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Extractor for anitube.biz pages; it yields at most one URL and stores it in videos.
 */
public class ClaVideoExtractorAnitube extends ClaVideoExtractor {

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        private String videoTitle;

        GetVideoExtractorTask(ClaVideoExtractorAnitube extractor) {
            super(extractor);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url = params[0];
                Header[] headerList = getStandardHeaderList(true);
                String html = getHtml(url, headerList, "GET", "", null);
                if (TextUtils.isEmpty(html) || html.length() < 50) return "";

                // videoTitle stays null if a request throws before this step; onPostExecute still
                // passes it on.
                videoTitle = getFirstGroupPatternWithDetails(html, Pattern.compile("<title>(.+?)</title>"));
                if (TextUtils.isEmpty(videoTitle)) {
                    // With no title tag, the path segment after the host is used:
                    // "anitube.biz/ep42" gives "anitube.biz_ep42".
                    String vid = getFirstGroupPatternWithDetails(url, Pattern.compile("anitube.biz/([a-zA-Z0-9]+)"));
                    videoTitle = (!TextUtils.isEmpty(vid) ? ("anitube.biz_" + vid) : "anitube.biz_unknown");
                }

                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<iframe[^>]+src=\"(https://.+blogger[0-9A-Za-z?=./_-]+)\""));
                if (!TextUtils.isEmpty(url)) {
                    try {
                        html = getHtml(url, headerList, "GET", "", null);
                    } catch (Exception e) {
                        return null;
                    }
                    // The embed page is fetched, and the last play_url match is taken, not the
                    // first.
                    return getLastGroupPatternWithDetails(html, Pattern.compile("\"play_url\":\"(https://[^\"]+)\""));
                }

                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<video[^>]+src=\"(https://[^\"]+)\""));
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }

                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<embed[^>]+src=\"(https://[^\"]+)\""));
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }

                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<source[^>]+src=\"(https://[^\"]+)\""));
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            // If the extractor has already been collected, finish() is never called for this task.
            if (weakReference.get() != null) {
                finishExtraction((ClaVideoExtractorAnitube) weakReference.get(), videoUrl, videoTitle);
            }
            super.onPostExecute(videoUrl);
        }

    }

    static void finishExtraction(ClaVideoExtractorAnitube extractor, String videoUrl, String title) {
        extractor.finishWithMakeVideoInfo(videoUrl, title);
    }

    /**
     * Only a non-empty URL replaces videos; finish() runs either way.
     */
    private void finishWithMakeVideoInfo(String videoUrl, String title) {
        if (!TextUtils.isEmpty(videoUrl)) {
            videoUrl = DownloadUtils.decodeUnicodeEscapes(videoUrl);
            ClaVideoInfo videoInfo = new ClaVideoInfo();
            ArrayList<String> videoUrls = new ArrayList<>();
            videoUrls.add(videoUrl);
            videoInfo.setUrls(videoUrls);
            videoInfo.setTitle(title);
            videos = new ArrayList<>();
            videos.add(videoInfo);
        }
        finish();
    }

    public ClaVideoExtractorAnitube(String url) {
        super(url);
        initPattern();
    }

    /**
     * An empty list is reported as null, so callers only need a null check.
     */
    public ArrayList<ClaVideoInfo> getVideos() {
        if (videos == null || videos.isEmpty()) return null;
        return videos;
    }

    /**
     * The default pattern is created only while pattern is null; its cookie map is set at once so
     * parceling never meets a null map.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new ClaSitePatternData("anitube.biz", null, 1);
            Map<String, String> cookies = new HashMap<>();
            cookies.put(RequestKeys.ENABLED_KEY, "NO");
            pattern.setCookies(cookies);
        }

        MovieBoxApplication app = MovieBoxApplication.getInstance();
        ClaSitePatternData patternData = app.findPatternValue("anitube.biz");
        updatePatternInfo(patternData);
    }

    @Override
    public boolean startExtract() {
        // true only means the task was queued; the result arrives later through finish().
        if (!isEnable()) return false;
        AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{inputUrl});
        return true;
    }
}
