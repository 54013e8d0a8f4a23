/*
 * Extracts a playable video address from a page URL on the FC2 video site. startExtract pulls the
 * content id out of inputUrl with a configurable regex. getVideoInfo then builds the ginfo request
 * address, signed with an MD5 of the id plus a fixed token, and starts an async GetUrlResponseTask
 * with browser-like headers. parseInfo reads the file path, two CDN tokens and the title from the
 * reply and builds one ClaVideoInfo into videos. It also starts a GetUrlInfo probe, whose result
 * updateVideoInfo merges back before finish is called.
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

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/*
 * 功能：针对www.fc2.com、video.fc2.com进行视频解析。
 * 使用：ClaExtractorFc2是ClaVideoExtractor的子类，使用方法参考ClaVideoExtractor使用说明
 */
public class ClaExtractorFc2 extends ClaVideoExtractor {
    /**
     * Content id captured from inputUrl by startExtract; it is both the upid value and the input
     * to the mimi hash.
     */
    private String vid;
    /**
     * Request headers built by getVideoInfo and reused for the GetUrlInfo probe in parseInfo, so
     * both requests go out with the same header set.
     */
    private ArrayList<Header> headers = new ArrayList<>();
    private static String FC2DomainName = "video.fc2.com";

    /**
     * Pattern setup is left out here; initPattern is not called.
     */
    public ClaExtractorFc2() {
    }

    public ClaExtractorFc2(Context context, String url) {
        super(context, url);
        initPattern();
    }

    /**
     * Seeds vid with the raw input, but startExtract replaces it with the id captured from
     * inputUrl.
     */
    public ClaExtractorFc2(String  inputUrl, Context context) {
        super(inputUrl, context);
        vid = inputUrl;
        initPattern();
    }

    @Override
    public void initPattern() {
        // Built-in defaults are only created when no pattern exists yet. The application's stored
        // pattern info for this domain is applied afterwards either way, so it can replace these
        // values.
        if (pattern == null) {
            pattern = new ClaSitePatternData(FC2DomainName,null, 1);
            Map<String,String> patternData =  new HashMap<>();
            // Captures the word characters after /content/; for example, a path ending in
            // /content/Ab12 gives Ab12.
            patternData.put(ClaContentInfoPatternDefine.kPatternForID, ".+/content/(\\w+)");
            patternData.put(ClaContentInfoPatternDefine.kPatternForAddressPrefix, "http://video.fc2.com/ginfo.php?upid=%s&mimi=%s");
            // Takes everything between filepath= and &sec in the ginfo reply.
            patternData.put(ClaContentInfoPatternDefine.kPatternForM3u8SeqURL, "filepath=(.+)&sec");
            patternData.put(ClaContentInfoPatternDefine.kPatternForToken01, "_gGddgPfeaf_gzyr");
            patternData.put(ClaContentInfoPatternDefine.kPatternForToken02, "cdnt=(\\w+)");
            patternData.put(ClaContentInfoPatternDefine.kPatternForToken03, "cdnh=(\\w+)");
            patternData.put(ClaContentInfoPatternDefine.kPatternForTitle, "&title=([^&]+)");
            // YES keeps this extractor enabled by default, and startExtract checks isEnable before
            // any request.
            patternData.put(ClaContentInfoPatternDefine.kPatternForEnable, "YES");

            pattern.setData(patternData);
        }

        updatePatternInfo(((MovieBoxApplication) MovieBoxApplication.getContext()).getPatternInfo(FC2DomainName));
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // An empty list is reported as null, so callers get either at least one video or null.
        if(videos != null && videos.size() > 0){
            return videos;
        }
        return null;
    }

    /**
     * 开始解析，解析结果在getVideos方法中返回
     */
    @Override
    public boolean startExtract() {

        if(isEnable()){
            String regexVid = getPattern(ClaContentInfoPatternDefine.kPatternForID, ".+/content/(\\w+)");
            Pattern p = Pattern.compile(regexVid);
            vid = getFirstGroupPatternWithDetails(inputUrl, p);
            // No request is made without an id, and startExtract then returns false. A true result
            // only means the ginfo request was started, not that a video was found.
            if (!TextUtils.isEmpty(vid)) {
                getVideoInfo();
            }
        }
        return isEnable() && !TextUtils.isEmpty(vid);
    }

    @Override
    public void parseInfo(String url, String html) {
        try {
            // Replies shorter than 50 characters are treated as failures and end the extraction.
            if(!TextUtils.isEmpty(html) && html.length()>=50){

                String regex = getPattern(ClaContentInfoPatternDefine.kPatternForM3u8SeqURL, "filepath=(.+)&sec");
                Pattern p = Pattern.compile(regex);
                String videoUrl = getFirstGroupPatternWithDetails(html, p);
                // Turns the first query separator into a question mark, e.g. file.mp4&mid=7
                // becomes file.mp4?mid=7. If the capture came back null, this call throws and the
                // catch finishes.
                videoUrl = videoUrl.replace("&mid", "?mid");

                String regexToken02 = getPattern(ClaContentInfoPatternDefine.kPatternForToken02, "cdnt=(\\w+)");
                Pattern pp = Pattern.compile(regexToken02);
                String token02 = getFirstGroupPatternWithDetails(html, pp);

                String regexToken03 = getPattern(ClaContentInfoPatternDefine.kPatternForToken03, "cdnh=(\\w+)");
                Pattern ppr = Pattern.compile(regexToken03);
                String token03 = getFirstGroupPatternWithDetails(html, ppr);

                String regexTitle = getPattern(ClaContentInfoPatternDefine.kPatternForTitle, "&title=([^&]+)");
                Pattern r = Pattern.compile(regexTitle);
                String title = getFirstGroupPatternWithDetails(html, r);

                // Both the address and the title are required; the two CDN tokens are not checked.
                if(TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(title)){
                    finish();
                    return;
                }

                // Appends the cdnt and cdnh captures, e.g. ?mid=7 with 123 and ab becomes
                // ?mid=7&px-time=123&px-hash=ab.
                videoUrl += "&px-time="+token02+"&px-hash="+token03;
                ClaVideoInfo videoInfo = new ClaVideoInfo();
                ArrayList<String> urls = new ArrayList<>();
                urls.add(videoUrl);
                videoInfo.setVideoURL(urls);
                videoInfo.setTitle(title);

                Header[] headersArr = headers.toArray(new Header[headers.size()]);
                // Probes the final address for size and type; updateVideoInfo later matches the
                // result to this entry by its first URL.
                GetUrlInfo getMd5 = new GetUrlInfo(videoInfo, headersArr);
                UIUtils.executeAsyncTask(getMd5, new String[]{videoUrl, null});

                // videos holds exactly one entry, replacing any earlier list.
                videos = new ArrayList<>();
                videos.add(videoInfo);
            }else{
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Requests the ginfo page for the current video id.
     */
    private void getVideoInfo(){
        try {
            //创建链接
            String addressPrefix = getPattern(ClaContentInfoPatternDefine.kPatternForAddressPrefix, "http://video.fc2.com/ginfo.php?upid=%s&mimi=%s");
            // With the default format, upid is filled with vid and mimi with its hash. The URI
            // conversion of inputUrl is evaluated first and throws for a malformed address, which
            // the catch turns into finish.
            String addr = String.format(addressPrefix, vid,
                    makeMimi(vid), new URI(inputUrl).toASCIIString(), vid);

            // These header values imitate a desktop browser request and are appended to the shared
            // headers field.
            headers.add(new BasicHeader("DNT", "1"));
            headers.add(new BasicHeader("Accept-Encoding", "gzip, deflate, sdch"));
            headers.add(new BasicHeader("Accept-Language", "en-CA,en;q=0.8,en-US;q=0.6,zh-CN;q=0.4,zh;q=0.2"));
            headers.add(new BasicHeader("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.58 Safari/537.36"));
            headers.add(new BasicHeader("Accept", "*/*"));
            headers.add(new BasicHeader("X-Requested-With","ShockwaveFlash/19.0.0.245"));
            headers.add(new BasicHeader("Connection","keep-alive"));

            Header[] in = headers.toArray(new Header[headers.size()]);
            GetUrlResponseTask urlResponseTask = new GetUrlResponseTask(this, addr, in);
            // The task is given this extractor and the address; parseInfo(url, html) is this
            // class's handler for fetched text.
            UIUtils.executeAsyncTask(urlResponseTask, new String[]{addr, null});
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Returns the lowercase MD5 of vid followed by the token01 string, which stored pattern data
     * can replace.
     */
    private String makeMimi(String vid){
        return UIUtils.generateMd5(vid+getPattern(ClaContentInfoPatternDefine.kPatternForToken01, "_gGddgPfeaf_gzyr")).toLowerCase();
    }

    @Override
    public void updateVideoInfo(ClaVideoInfo videoInfo) {
        // Without a parsed entry there is nothing to update, so extraction just ends.
        if(videos == null){
            finish();
            return;
        }
        for (ClaVideoInfo info : videos) {
            // Entries are matched on their first video URL, and only the first match is updated.
            if (info.getVideoURL().get(0).equals(videoInfo.getVideoURL().get(0))) {
                info.setSize(videoInfo.getSize());
                info.setMimeType(videoInfo.getMimeType());
                info.setExt(videoInfo.getExt());
                // Falls back to the extension derived from the URL when the probe gave none.
                if(TextUtils.isEmpty(info.getExt())){
                    info.setExt(getExt(videoInfo.getVideoURL().get(0)));
                }
                // If the probe gave no MIME type, MIME_MapTable is scanned for a row whose second
                // column equals the extension, ignoring case, and that row's first column is used.
                if(TextUtils.isEmpty(videoInfo.getMimeType()) &&
                        !TextUtils.isEmpty(info.getExt())){
                    for(int i=0; i<MIME_MapTable.length; i++){
                        if(info.getExt().equalsIgnoreCase(MIME_MapTable[i][1])){
                            info.setMimeType(MIME_MapTable[i][0]);
                            break;
                        }
                    }
                }
                break;
            }
        }
        // finish runs whether or not a matching entry was found.
        finish();
    }
}
