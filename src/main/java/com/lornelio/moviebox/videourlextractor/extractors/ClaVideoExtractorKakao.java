/*
 * Resolves a clip-link URL on one host into a single direct video URL. The task takes the clip
 * number from the URL and fetches the clip's play metadata, sending a Referer built from the embed
 * player URL. From that metadata it reads the output profiles, the title and tid. It then asks the
 * readyNplay endpoint for each profile, from last to first, until one answer has
 * videoLocation.url. onPostExecute passes that URL and the title to finishWithMakeVideoInfo, which
 * builds one entry or none.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.net.Uri;
import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaVideoExtractorKakao extends ClaVideoExtractor {
    public ClaVideoExtractorKakao(String inputUrl) {
        super(inputUrl);
        initPattern();
    }
    static void callFinishWithMakeVideoInfo(ClaVideoExtractorKakao kakaoTVVideoExtractor, String url, String videoTitle) {
        kakaoTVVideoExtractor.finishWithMakeVideoInfo(url, videoTitle);
    }

    /**
     * A null or empty URL finishes with videos untouched, so the result stays whatever it was
     * before.
     */
    private void finishWithMakeVideoInfo(String url, String videoTitle) {
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        ClaVideoInfo videoInfo = new ClaVideoInfo();
        ArrayList<String> qualityArray = new ArrayList<String>();
        // Despite its name, this list holds the single stream URL.
        qualityArray.add(url);
        videoInfo.setUrls(qualityArray);
        videoInfo.setThumbnail("video/mp4");
        videoInfo.setTitle(videoTitle);
        videoInfo.setReferer("mp4");
        this.videos = new ArrayList<ClaVideoInfo>();
        this.videos.add(videoInfo);
        finish();
    }




    /**
     * Fixed host key; the default pattern is created only once, and the stored value for the host
     * is applied on every call.
     */
    public void initPattern() {
        String source = "tv.kakao.com";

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
            AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{this.inputUrl});
            return true;
        }
        return false;
    }

    private static class GetVideoExtractorTask  extends ClaVideoExtractor.BaseExtractorAsyncTask {

        private String videoTitle = "";
        private String tid = "";
        private final String _API_BASE = "http://tv.kakao.com/api/v1/ft/playmeta/cliplink";
        private final String _CDN_API = "https://tv.kakao.com/katz/v1/ft/cliplink/%s/readyNplay?";
        private String vid = "";


        GetVideoExtractorTask(ClaVideoExtractorKakao kakaoTVExtractor) {
            super(kakaoTVExtractor);
        }

        /**
         * Group 2 is the clip number. For example ".../channel/12/cliplink/345" yields "345". A
         * URL that does not match returns "", and doInBackground then stops.
         */
        private String _match_id(String str) {
            String str2 = "";
            Pattern compile = Pattern.compile("https?://tv\\.kakao\\.com/channel/(\\d+)/cliplink/(\\d+)");
            MatchResult result = getMatchResultWithDetails(str, compile);

            if (result != null) {
                if (result.groupCount() >= 2) {
                    str2 = result.group(2);
                }
            }
            return str2;
        }

        /**
         * Reads vid, so it must run after _match_id has set it; doInBackground keeps that order.
         */
        private Header[] getRefererHeader() {
            String referer = Uri.parse(String.format("http://tv.kakao.com/embed/player/cliplink/%s", new Object[]{this.vid})).buildUpon().appendQueryParameter("service", "kakao_tv").appendQueryParameter("autoplay", "1").appendQueryParameter("profile", "HIGH").appendQueryParameter("wmode", "transparent").build().toString();
            ArrayList<Header> arrayList = new ArrayList();
            arrayList.add(new BasicHeader("Referer", referer));
            return arrayList.toArray(new Header[0]);
        }

        /**
         * Returns the url field of the videolocation response for the given profile, or "" when
         * the field is absent or any step throws.
         */
        private String requestVideInfo(String profileStr) {

            try {
                JSONObject downObject = _download_json(Uri.parse(String.format("%s/%s/raw/videolocation", "http://tv.kakao.com/api/v1/ft/playmeta/cliplink", this.vid)).buildUpon().appendQueryParameter("service", "kakao_tv").appendQueryParameter("section", "").appendQueryParameter("tid", this.tid).appendQueryParameter("profile", profileStr).build().toString(), getRefererHeader(), null, "GET");
                if (downObject.has("url")) {
                    return downObject.getString("url");
                }
            } catch (Exception e) {
            }
            return "";

        }

        @Override
        protected String doInBackground(String... strArr) {
            String videourl = strArr[0];
            this.vid = _match_id(videourl);
            // A null result reaches finishWithMakeVideoInfo and ends with no videos.
            if (TextUtils.isEmpty(this.vid)) {
                return null;
            }
            String single_video_doc_url = String.format("%s/%s", new Object[]{"http://tv.kakao.com/api/v1/ft/playmeta/cliplink", this.vid});
            Header[] headers = getRefererHeader();
            try {

                JSONObject single_video_info = _download_json(single_video_doc_url, headers, null, "GET");
                JSONArray output = new JSONArray();
                if (single_video_info.has("clipLink")) {
                    JSONObject ckObj = single_video_info.getJSONObject("clipLink");
                    if (ckObj.has("clip")) {
                        JSONObject clipObj = ckObj.getJSONObject("clip");
                        if (clipObj.has("videoOutputList")) {
                            output = clipObj.getJSONArray("videoOutputList");
                        }
                        // title is preferred; displayTitle is read only when title is absent or
                        // empty.
                        if (clipObj.has("title") || clipObj.has("displayTitle")) {
                            this.videoTitle = clipObj.optString("title", "");
                            if (TextUtils.isEmpty(this.videoTitle)) {
                                this.videoTitle = clipObj.getString("displayTitle");
                            }
                        }
                    }
                }
                if (single_video_info.has("tid")) {
                    this.tid = single_video_info.getString("tid");
                }
                if (output.length() > 0) {
                    // Try profiles from the last one down until a video location is returned
                    for (int i = output.length() - 1; i >= 0; i--) {
                        String profile = output.getJSONObject(i).getString("profile");

                        // uuid and section are sent empty, and fields limits the reply to code,
                        // message and url; each profile request reuses the Referer headers built
                        // earlier.
                        Uri.Builder refererUri = Uri.parse(String.format("https://tv.kakao.com/katz/v1/ft/cliplink/%s/readyNplay?", new Object[]{this.vid})).buildUpon();
                        refererUri.appendQueryParameter("player","monet_html5");
                        refererUri.appendQueryParameter("referer",videourl);
                        refererUri.appendQueryParameter("uuid","");
                        refererUri.appendQueryParameter("service", "kakao_tv");
                        refererUri.appendQueryParameter("section", "");
                        refererUri.appendQueryParameter("dteType", "PC");
                        refererUri.appendQueryParameter("profile", profile);
                        refererUri.appendQueryParameter("fields", "-*,code,message,url");
                        JSONObject downObject = _download_json(refererUri.build().toString(), headers, null, "GET");
                        if (downObject != null) {
                            if (downObject.has("videoLocation")) {
                                JSONObject vobj = downObject.getJSONObject("videoLocation");
                                if (vobj.has("url")) {
                                    return vobj.getString("url");
                                }
                            }
                        }
                    }
                }
            }catch (Exception is) {
            }

            // Reached when no profile produced a URL or a request or parse step threw.
            return null;

        }

        @Override
        protected void onPostExecute(String url) {
            // The extractor is finished only if it is still reachable through the weak reference.
            if (this.weakReference.get() != null) {
                ClaVideoExtractorKakao.callFinishWithMakeVideoInfo((ClaVideoExtractorKakao) this.weakReference.get(), url, this.videoTitle);
            }
            super.onPostExecute(url);
        }

    }
}
