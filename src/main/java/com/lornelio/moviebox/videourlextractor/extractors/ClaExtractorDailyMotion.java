/*
 * Finds downloadable video streams for a DailyMotion link. startExtract refreshes the site
 * patterns from the application, pulls a video id out of the input URL and starts an async fetch
 * of the embed page built from that id. The page text comes back through parseInfo. parseInfo
 * reads the title and the JSON "qualities" block, builds one ClaVideoInfo per non-m3u8 stream,
 * then keeps either one chosen quality or every entry. Each exit path of parseInfo calls finish.
 * Each pattern lookup passes the same literal that initPattern stores as its default.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import android.content.Context;
import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.download.GetUrlResponseTask;
import com.lornelio.moviebox.utils.UIUtils;
import com.lornelio.moviebox.videourlextractor.common.ClaContentInfoPatternDefine;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaExtractorDailyMotion extends ClaVideoExtractor {
    /**
     * Serves both as the domain of the default pattern data and as the key for the application's
     * stored pattern info.
     */
    private static String DailyMotionDomainName = "www.dailymotion.com";

    private String vid = null;

    public ClaExtractorDailyMotion() {
        super();
    }

    public ClaExtractorDailyMotion(Context context, String url) {
        super(context, url);
        initPattern();
    }

    /**
     * Unlike the other constructor, this one also seeds vid with the given url; startExtract
     * overwrites vid from inputUrl anyway.
     */
    public ClaExtractorDailyMotion(String url, Context context) {
        super(url, context);
        vid = url;
        initPattern();
    }

    @Override
    public void initPattern() {
        // The defaults are built only once; an existing pattern is kept.
        if (pattern == null) {
            pattern = new ClaSitePatternData(DailyMotionDomainName, null, 1);
            Map<String, String> value = new HashMap<String, String>();
            // For a path such as "/video/x7abc_some-title", the group captures "x7abc", because
            // the class stops at the first underscore.
            value.put(ClaContentInfoPatternDefine.kPatternForID, "/video/([^\\_]+)");
            value.put(ClaContentInfoPatternDefine.kPatternForID02, "video=([^\\?]+)");
            value.put(ClaContentInfoPatternDefine.kPatternForAddressPrefix, "http://www.dailymotion.com/embed/video/%s");
            // The lazy match ends at the first "}," followed by a quote, so the group holds just
            // the qualities object, braces included.
            value.put(ClaContentInfoPatternDefine.kPatternForSubInfo, "qualities\":(\\{.+?\\}),\"");
            value.put(ClaContentInfoPatternDefine.kPatternForM3u8SeqURL, "url");
            value.put(ClaContentInfoPatternDefine.kPatternForTitle, "\"title\"\\s*:\\s*\"([^\"]+)\"");
            value.put(ClaContentInfoPatternDefine.kPatternForTitle02, "\"video_title\"\\s*:\\s*\"([^\"]+)\"");
            value.put(ClaContentInfoPatternDefine.kPatternForType, "type");
            value.put(ClaContentInfoPatternDefine.kPatternForEnable, "NO");
            pattern.setData(value);
        }

        // This runs even when the pattern already existed, so the application's stored info is
        // reapplied on every init.
        updatePatternInfo(((MovieBoxApplication)MovieBoxApplication.getContext()).getPatternInfo(DailyMotionDomainName));
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // Callers get null rather than an empty list when parsing produced nothing.
        if (videos != null && videos.size() > 0) {
            return videos;
        } else {
            return null;
        }
    }

    @Override
    public boolean startExtract() {
        // The patterns are refreshed again here, so changes made after construction still apply.
        updatePatternInfo(((MovieBoxApplication)MovieBoxApplication.getContext()).getPatternInfo(DailyMotionDomainName));
        if (isEnable()) {
            String url = inputUrl;
            vid = getFirstGroupPatternWithDetails(url, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForID, "/video/([^\\_]+)")));
            if (TextUtils.isEmpty(vid)) {
                vid = getFirstGroupPatternWithDetails(url, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForID02, "video=([^\\?]+)")));
            }

            // The request is sent only when an id was found. A true return means the fetch was
            // launched; the videos arrive later through parseInfo.
            if (!TextUtils.isEmpty(vid)) {
                getVideoInfo();
            }
        }

        return isEnable() && !TextUtils.isEmpty(vid);
    }

    @Override
    public void parseInfo(String url, String result) {
        try {
            // Responses under 50 characters are treated as having no content.
            if (!TextUtils.isEmpty(result) && result.length() >= 50) {
                String address;
                String title;
                String videoList = getFirstGroupPatternWithDetails(result, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForSubInfo, "qualities\":(\\{.+?\\}),\"")));

                if (TextUtils.isEmpty(videoList)) {
                    finish();
                    return;
                }

                // Mask escaped quotes so the title patterns don't stop at them
                result = result.replace("\\\"", "123456789");
                title = getFirstGroupPatternWithDetails(result, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForTitle, "\"title\"\\s*:\\s*\"([^\"]+)\"")));
                if (TextUtils.isEmpty(title)) {
                    title = getFirstGroupPatternWithDetails(result, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForTitle02, "\"video_title\"\\s*:\\s*\"([^\"]+)\"")));
                }
                title = UIUtils.decodeUnicodeToString(title.replace("123456789", "\""));

                JSONObject json = new JSONObject(videoList);
                // Removing "auto" leaves only quality keys. The numeric comparator below needs
                // that; a non-numeric key throws NumberFormatException, which lands in the catch
                // and calls finish.
                if (json.has("auto")) {
                    json.remove("auto");
                }
                ArrayList<ClaVideoInfo> tmpVideos = new ArrayList<>();
                Iterator<String> iterator = json.keys();
                // The array is sized after the removal, so each remaining key fills exactly one
                // slot.
                String[] keys = new String[json.length()];
                if (iterator != null) {
                    int i = 0;
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        keys[i++] = key;
                        JSONArray actions = json.getJSONArray(key);
                        if (actions == null) {
                            continue;
                        }
                        for (int m = 0; m < actions.length(); m++) {
                            JSONObject obj = actions.getJSONObject(m);
                            address = obj.getString(getPattern(ClaContentInfoPatternDefine.kPatternForM3u8SeqURL, "url"));
                            if (TextUtils.isEmpty(address)) {
                                continue;
                            }
                            ClaVideoInfo info = new ClaVideoInfo();
                            ArrayList<String> urls = new ArrayList<>();
                            urls.add(address);
                            info.setVideoURL(urls);
                            info.setMimeType(obj.getString(getPattern(ClaContentInfoPatternDefine.kPatternForType, "type")));
                            info.setTitle(title);
                            // If no extension is found, the stream is treated as mp4.
                            String ext = getExt(address);
                            if (ext == null) {
                                ext = "mp4";
                            } else
                            if (ext.equals("m3u8")) {
                                // HLS entries are dropped, but their key is still listed in keys,
                                // so it can still be chosen as the selected quality.
                                continue;
                            }
                            info.setExt(ext);
                            ArrayList<String> resolution = new ArrayList<>();
                            resolution.add(key);
                            info.setResolution(resolution);
                            tmpVideos.add(info);
                        }
                    }

                    // Keys are sorted by numeric value, so {"720","240","1080"} becomes 240, 720,
                    // 1080 and the last slot holds the highest quality.
                    Arrays.sort(keys, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            int x = Integer.valueOf(lhs);
                            int y = Integer.valueOf(rhs);
                            return Integer.valueOf(x).compareTo(y);
                        }
                    });
                }

                videos = new ArrayList<>();
                int selectedIndex = 0;
                // With select_quality_enable at 1 (its default here) the highest key is chosen;
                // any other value picks the lowest.
                if (((MovieBoxApplication)MovieBoxApplication.getContext()).getConfigExtraValue("select_quality_enable", 1)==1) {
                    selectedIndex = keys.length-1;
                }
                for (int m = 0; m < tmpVideos.size(); m++) {
                    ClaVideoInfo info = tmpVideos.get(m);
                    if (info.getResolution() != null
                            && !TextUtils.isEmpty((String) info.getResolution().get(0))) {
                        // This is a substring test, not equality. The first entry whose key occurs
                        // inside the selected key is kept, and the loop stops, so at most one
                        // video is added.
                        if (keys[selectedIndex].contains((String) info.getResolution().get(0))) {
                            videos.add(info);
                            break;
                        }
                    }
                }
                // If the chosen quality had no usable entry, for example only m3u8 streams, every
                // collected entry is kept instead.
                if (videos.size() <= 0) {
                    videos.addAll(tmpVideos);
                }
                tmpVideos.clear();

                finish();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void getVideoInfo() {
        String postUrl = String.format(getPattern(ClaContentInfoPatternDefine.kPatternForAddressPrefix, "http://www.dailymotion.com/embed/video/%s"), vid);
        String createGuidUrl = postUrl;

        GetUrlResponseTask getUrlResponseTask = new GetUrlResponseTask(this, createGuidUrl, null);
        UIUtils.executeAsyncTask(getUrlResponseTask, new String[]{createGuidUrl, null});
    }

    @Override
    public String getExt(String url) {
        String[] tmp = url.split("\\?");

        if (tmp.length > 0) {
            String[] strs = tmp[0].split("\\.");

            if (strs.length == 0) {
                return null;
            } else {
                String ext = strs[strs.length - 1];
                return ext;
            }
        } else {
            return null;
        }
    }
}
