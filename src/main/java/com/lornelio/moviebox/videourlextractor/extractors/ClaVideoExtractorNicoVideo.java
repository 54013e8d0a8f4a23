/*
 * Extracts a stream address from a video page in two async steps. startExtract refreshes the
 * stored pattern info and, if enabled, fetches the page tagged GET_PAGE_HTML_TYPE. For that reply,
 * parseInfo reads the title, takes the id from the URL's last path segment, and requests the API
 * address built from it, sending the WebView cookies for the page. The API reply, tagged
 * GET_API_HTML_TYPE, yields a URL-encoded stream address. That address is decoded into one
 * ClaVideoInfo, probed by GetUrlInfo, and completed by updateVideoInfo before finish.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.download.GetUrlResponseTask;
import com.lornelio.moviebox.utils.UIUtils;
import com.lornelio.moviebox.videourlextractor.common.ClaContentInfoPatternDefine;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class ClaVideoExtractorNicoVideo extends ClaVideoExtractor {

    /**
     * Page title saved by the first step for the entry built in the second; empty when the page
     * has none.
     */
    private String _title = "";
    /**
     * Video id from the last URL path segment, used to fill the API address.
     */
    private String _vid = "";
    /**
     * Response type tags passed to GetUrlResponseTask so that parseInfo can tell the page reply
     * from the API reply.
     */
    private static int GET_PAGE_HTML_TYPE = 1;
    private static int GET_API_HTML_TYPE = 2;
    private static String NicoVideoDomainName = "www.nicovideo.se";

    public ClaVideoExtractorNicoVideo() {
    }

    public ClaVideoExtractorNicoVideo(Context context, String inputUrl) {
        super(context, inputUrl);
        initPattern();
    }

    @Override
    public void initPattern() {
        // Defaults are built only once; updatePatternInfo then applies the stored info for this
        // domain.
        if (pattern == null) {
            pattern = new ClaSitePatternData(NicoVideoDomainName, null, 1);
            Map<String, String> patternData = new HashMap<>();
            patternData.put(ClaContentInfoPatternDefine.kPatternForApiUrl, "http://flapi.nicovideo.jp/api/getflv?v=%s");
            patternData.put(ClaContentInfoPatternDefine.kPatternForTitle, "<title>(.+?)</title>");
            patternData.put(ClaContentInfoPatternDefine.kPatternForStreamURL, "url=([^&]+)&");
            // Disabled by default, so startExtract returns false unless the stored pattern info
            // turns it on.
            patternData.put(ClaContentInfoPatternDefine.kPatternForEnable, "NO");

            pattern.setData(patternData);
        }

        updatePatternInfo(((MovieBoxApplication) MovieBoxApplication.getContext()).getPatternInfo(NicoVideoDomainName));
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // Returns null rather than an empty list.
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }

    /**
     * 开始解析，解析结果在getVideos方法中返回
     */
    @Override
    public boolean startExtract() {

        // Pattern info is reloaded here as well as in initPattern, so values stored after
        // construction still apply.
        updatePatternInfo(((MovieBoxApplication) MovieBoxApplication.getContext()).getPatternInfo(NicoVideoDomainName));
        if (isEnable()) {
            // get pagehtml
            GetUrlResponseTask getUrlResponseTask = new GetUrlResponseTask(this, inputUrl, null, GET_PAGE_HTML_TYPE);
            UIUtils.executeAsyncTask(getUrlResponseTask, new String[]{inputUrl, null});
            // A true result only means the page request was started.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void parseInfo(String url, String html, int reponseType) {
        // Short or empty replies end extraction in either step.
        if (TextUtils.isEmpty(html) || html.length() < 50) {
            finish();
            return;
        }
        try {
            if (reponseType == GET_PAGE_HTML_TYPE) {
                String regexTitle = getPattern(ClaContentInfoPatternDefine.kPatternForTitle, "<title>(.+?)</title>");
                Pattern r = Pattern.compile(regexTitle);
                _title = getFirstGroupPatternWithDetails(html, r);
                if (TextUtils.isEmpty(_title)) {
                    // A missing title is allowed and kept as empty text.
                    _title = "";
                }
                // Takes the text after the last slash and before any ?, e.g. /watch/sm9?from=1
                // gives sm9. A trailing slash selects the previous segment, because split drops
                // trailing empty strings.
                String[] arr = inputUrl.split("/");
                String[] idarr = arr[arr.length - 1].split("\\?");
                _vid = idarr[0];
                if (TextUtils.isEmpty(_vid)) {
                    finish();
                    return;
                }

                // get api url;
                ArrayList<Header> apiHeaderList = new ArrayList<>();
                // Cookies the WebView holds for the page URL are forwarded to the API request; no
                // header is sent when there are none.
                String cookie = CookieManager.getInstance().getCookie(inputUrl);
                if (!TextUtils.isEmpty(cookie)) {
                    apiHeaderList.add(new BasicHeader("Cookie", cookie));
                }
                Header[] in = apiHeaderList.toArray(new Header[apiHeaderList.size()]);
                String urlPrefix = getPattern(ClaContentInfoPatternDefine.kPatternForApiUrl, "http://flapi.nicovideo.jp/api/getflv?v=%s");
                // With the default format, the id fills the v query parameter.
                String apiUrl = String.format(urlPrefix, _vid);
                GetUrlResponseTask urlResponseTask = new GetUrlResponseTask(this, apiUrl, in, GET_API_HTML_TYPE);
                UIUtils.executeAsyncTask(urlResponseTask, new String[]{apiUrl, null});
            } else if (reponseType == GET_API_HTML_TYPE) {
                String regex = getPattern(ClaContentInfoPatternDefine.kPatternForStreamURL, "url=([^&]+)&");
                Pattern p = Pattern.compile(regex);
                // Captures the value between url= and the next &, which is still URL-encoded.
                String sUrl = getFirstGroupPatternWithDetails(html, p);
                if (TextUtils.isEmpty(sUrl)) {
                    finish();
                    return;
                }
                try {
                    // Decodes escapes, e.g. %3A becomes a colon and + a space; if decoding throws,
                    // the encoded text is kept.
                    sUrl = URLDecoder.decode(sUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                ClaVideoInfo videoInfo = new ClaVideoInfo();
                ArrayList<String> urls = new ArrayList<>();
                urls.add(sUrl);
                videoInfo.setVideoURL(urls);
                videoInfo.setTitle(_title);

                ArrayList<Header> headerList = new ArrayList<Header>();
                // For the GetUrlInfo probe, cookies are looked up for the stream address itself,
                // not for the page.
                String cookie = CookieManager.getInstance().getCookie(sUrl);
                if (!TextUtils.isEmpty(cookie)) {
                    headerList.add(new BasicHeader("Cookie", cookie));
                }
                Header[] header = headerList.toArray(new Header[headerList.size()]);
                GetUrlInfo getMd5 = new GetUrlInfo(videoInfo, header);
                UIUtils.executeAsyncTask(getMd5, new String[]{sUrl, null});

                // videos is replaced with a one-entry list, which getVideos returns and
                // updateVideoInfo searches.
                videos = new ArrayList<>();
                videos.add(videoInfo);
            }
        } catch (Exception e) {
            // Any other failure ends extraction without logging.
            finish();
        }
    }

    @Override
    public void updateVideoInfo(ClaVideoInfo videoInfo) {
        if (videos == null) {
            finish();
            return;
        }
        for (ClaVideoInfo info : videos) {
            if (info.getVideoURL().get(0).equals(videoInfo.getVideoURL().get(0))) {
                info.setSize(videoInfo.getSize());
                info.setMimeType(videoInfo.getMimeType());
                // Uses the probe's extension when present, otherwise one derived from the stream
                // URL.
                if (TextUtils.isEmpty(videoInfo.getExt())) {
                    info.setExt(getExt(videoInfo.getVideoURL().get(0)));
                } else {
                    info.setExt(videoInfo.getExt());
                }
                // The MIME type falls back to the MIME_MapTable row whose second column matches
                // the extension, ignoring case.
                if (TextUtils.isEmpty(videoInfo.getMimeType()) &&
                        !TextUtils.isEmpty(info.getExt())) {
                    for (int i = 0; i < MIME_MapTable.length; i++) {
                        if (info.getExt().equalsIgnoreCase(MIME_MapTable[i][1])) {
                            info.setMimeType(MIME_MapTable[i][0]);
                            break;
                        }
                    }
                }
                break;
            }
        }
        // finish is reached on every path through this method.
        finish();
    }
}
