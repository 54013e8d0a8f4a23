/*
 * Resolves a page URL on a single configured host into at most one stream. The task downloads the
 * page and uses regexes to find a tv id and a video id. It then reads the title from a player-info
 * API and requests a signed metadata document through getVMS. Each vidl entry that has m3utx
 * becomes a format in the inherited formats array; the entry whose playlist duration, from
 * _parse_m3u8_void_duration, is largest becomes finalObject. onPostExecute passes the success
 * flag, the title and finalObject to finishWithMakeVideoInfo.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaVideoExtractorIqiyi  extends ClaVideoExtractor {
    public ClaVideoExtractorIqiyi(String inputUrl) {
        super(inputUrl);
        initPattern();
    }

    /**
     * z reports whether the metadata request succeeded. When it fails, or no format was chosen,
     * finish() runs with no videos. Otherwise exactly one entry, built from finalObject, is added.
     */
    public void finishWithMakeVideoInfo(boolean z, String str, JSONObject finalObject, String vid) {
        if (!z || finalObject == null || finalObject.optString("url", "").isEmpty()) {
            finish();
            return;
        }
        ClaVideoInfo videoInfo = new ClaVideoInfo();

        ArrayList<String> urlsArray = new ArrayList<String>();
        // format_id is optional, so the quality list can stay empty while the URL is still used.
        ArrayList qualityArray = new ArrayList<String>();
        try {
            urlsArray.add(finalObject.getString("url"));
            if (finalObject.has("format_id")) {
                qualityArray.add(finalObject.getString("format_id"));
            }
        } catch (Exception e) {
        }
        videoInfo.setTitle(str);
        videoInfo.setReferer("mp4");
        videoInfo.setUrls(urlsArray);
        videoInfo.setThumbnail("application/x-mpegurl");
        videoInfo.setSubtitleUrls(qualityArray);
        // A fresh list replaces any earlier videos, so the result holds exactly this one entry.
        this.videos = new ArrayList<>();
        videos.add(videoInfo);
        finish();
    }


    /**
     * Returns null when the finish path produced no entry.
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
     * Uses a fixed host key; the default pattern with ENABLED_KEY "NO" is built only when none
     * exists, then the stored value is applied.
     */
    public void initPattern() {
        String source = "www.iqiyi.com";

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
        // Returns true as soon as the task is queued; the outcome is reported later through
        // finish().
        if (isEnable()) {
            AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.inputUrl});
            return true;
        }
        return false;
    }

    private static class GetVideoExtractorTask  extends ClaVideoExtractor.BaseExtractorAsyncTask {
        private String video_id = "";
        private String video_title = "";
        /**
         * Set once the metadata response has "data", even with no usable vidl entry; finalObject
         * then stays null and finish runs with no videos.
         */
        private boolean isParseSuccess = false;


        GetVideoExtractorTask(ClaVideoExtractor iqiyiVideoExtractor) {
            super(iqiyiVideoExtractor);
        }


        // The request is signed with a hash of timestamp, key and video id
        private JSONObject getVMS(String tvId, String video_id) {
            // The array order matches the format placeholders: tv id, video id, timestamp,
            // lowercase MD5 hex of timestamp + key + video id, and source id. The same millisecond
            // value goes into both the hash and the t parameter.
            Object[] objArr = new Object[5];
            objArr[0] = tvId;
            long currentTimeMillis = System.currentTimeMillis();
            objArr[1] = video_id;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(currentTimeMillis);
            stringBuilder.append("YOUR_IQIYI_SIGN_KEY");
            stringBuilder.append(video_id);
            String signature = AppUtils.md5(stringBuilder.toString()).toLowerCase();
            objArr[2] = Long.valueOf(currentTimeMillis);
            objArr[3] = signature;
            objArr[4] = "YOUR_IQIYI_SRC_ID";
            return _download_json(String.format(Locale.US, "http://cache.m.iqiyi.com/tmts/%s/%s/?t=%d&sc=%s&src=%s", objArr), null, null, "GET");
        }


        @Override
        protected String doInBackground(String... strArr) {

            String str = strArr[0];
            // i2 holds the current playlist duration and i3 the best so far, starting at 0, so a
            // duration of 0 or less is never chosen. With durations 120, 300, 300 the second entry
            // wins, because a tie does not replace it.
            int i2 = 0;
            int i3 = 0;
            Header[] standardHeaderList = getStandardHeaderList(true);
            String str2 = "";
            try {
                // If the fetch fails, str2 stays "", no id matches and the task returns early.
                str2 = getHtml(str, standardHeaderList, "GET", "", null);
            } catch (Exception e) {

            }

            ArrayList<String> pattern1 = new ArrayList<String>();
            // Each list holds alternative markup forms for the same id, which are searched in turn
            // by _search_regex.
            pattern1.add("data-player-tvid=\"([^\"]+)\"");
            pattern1.add("tv(?:i|I)d=(\\w+?)\\&");
            pattern1.add("param\\[\\'tvid\\'\\]\\s*=\\s*\"(.+?)\"");

            String tvId = _search_regex(pattern1,str2);

            ArrayList<String> pattern2 = new ArrayList<String>();
            pattern2.add("data-player-videoid=\"([^\"]+)\"");
            pattern2.add("vid=(\\w+?)\\&");
            pattern2.add("param\\[\\'vid\\'\\]\\s*=\\s*\"(.+?)\"");

            String vid = _search_regex(pattern2, str2);
            this.video_id = vid;
            // Both ids are required; without them isParseSuccess stays false and the extractor
            // finishes empty.
            if (tvId == null || vid == null || tvId.isEmpty() || this.video_id.isEmpty()) {
                return "";
            }
            try {
                // The title is optional; if "data" or "vn" is missing, video_title stays "".
                JSONObject downObjToGetTitle = _download_json("http://pcw-api.iqiyi.com/video/video/playervideoinfo?tvid=" + tvId, null, null, "GET");
                if (downObjToGetTitle.has("data")) {
                    JSONObject titleObject = downObjToGetTitle.getJSONObject("data");
                    if (titleObject.has("vn")) {
                        this.video_title = titleObject.getString("vn");
                    }
                }
                JSONObject jsonObject2 = getVMS(tvId, this.video_id);
                if (jsonObject2.has("data")) {
                    JSONObject dataObject = jsonObject2.getJSONObject("data");
                    if (dataObject.has("vidl")) {
                        JSONArray vidlArray = dataObject.getJSONArray("vidl");
                        for (int i4 = 0; i4 < vidlArray.length(); i4++) {
                            JSONObject vidlObject;
                            vidlObject = (JSONObject) vidlArray.get(i4);
                            if (vidlObject.has("m3utx")) {
                                String quality = vidlObject.getString("vd");
                                JSONObject format = new JSONObject();
                                format.put("url", vidlObject.getString("m3utx"));
                                format.put("format_id", quality);
                                format.put("ext", "mp4");
                                format.put("protocol", "m3u8_native");
                                // Every playlist entry is added to formats, not only the one
                                // chosen as finalObject.
                                formats.put(format);
                                // Keep the format with the longest duration
                                i2 = _parse_m3u8_void_duration(vidlObject.getString("m3utx"));
                                if (i2 > i3) {
                                    finalObject = format;
                                    i3 = i2;
                                }
                            }
                        }
                    }
                    this.isParseSuccess = true;
                }
            } catch (Exception e2) {
            }
            // The return value carries nothing; the results travel in the task fields read by
            // onPostExecute.
            return "";

        }

        @Override
        protected void onPostExecute(String id) {
            if (weakReference.get() != null) {
                ((ClaVideoExtractorIqiyi) weakReference.get()).finishWithMakeVideoInfo(isParseSuccess, video_title, finalObject, video_id);
            }
            super.onPostExecute(id);
        }
    }
}
