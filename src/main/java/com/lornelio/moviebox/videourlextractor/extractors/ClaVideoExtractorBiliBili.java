/*
 * Turns a video-site page URL into playable stream URLs on a background task and returns them as a
 * single ClaVideoInfo. startExtract rewrites watch-later links and starts GetVideoExtractorTask.
 * The task's doInBackground follows redirects and downloads the page. It then picks a route by URL
 * and page content: the DASH play-info API, the episode API, the signed XML API, the live-room
 * API, the clip API or inline page data. Each stream it finds goes into the task's _streams map,
 * and doInBackground returns that stream's key. onPostExecute passes the key, the map, the title
 * and the collected headers to finishWithMakeVideoInfo, which builds the result and calls finish.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.os.Build;
import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ClaVideoExtractorBiliBili extends ClaVideoExtractor {
    public ClaVideoExtractorBiliBili(String inputUrl){
        super(inputUrl);
        // initPattern runs right after the base constructor, so the pattern exists before
        // startExtract can be called on this instance.
        initPattern();
    }

    /**
     * Receives the key returned by the background task and looks it up in the task's stream map.
     * Each map entry holds a "src" array of URLs and a "size" number. On success, videos becomes a
     * one-item list; in every case finish() is called once at the end.
     */
    public void finishWithMakeVideoInfo(String projectKey, JSONObject _streams,String title, ArrayList<Header> headers){
        // A null key (the task failed) or an empty key (the player-vid branch) ends extraction
        // with no videos.
        if(TextUtils.isEmpty(projectKey)) {
            finish();
            return;
        }else if(!projectKey.isEmpty() && _streams.has(projectKey)){
            try {
                JSONObject project = _streams.getJSONObject(projectKey);
                JSONArray urls = project.getJSONArray("src");
                ArrayList<String> realUrls = new ArrayList<>();
                for(int i=0;i<urls.length();i++){
                    realUrls.add(urls.getString(i));
                }

                // videos is replaced, not appended to, so only this one entry is reported.
                videos = new ArrayList<>();
                ClaVideoInfo videoInfo = new ClaVideoInfo();
                videoInfo.setUrls(realUrls);
                videoInfo.setReferer("mp4");
                videoInfo.setTitle(title);
                // The "size" value is the summed size computed by the task; for DASH it is video
                // size plus audio size.
                videoInfo.setDuration(project.getLong("size"));
                videoInfo.setHeaders(headers);
                // DASH entries carry two URLs (video then audio), so they get the fixed label
                // "dash/mp4". A single-URL entry such as "flv" or "live" uses its own key as the
                // label.
                if(urls.length() > 1){
                    //dash modes
                    videoInfo.setThumbnail("dash/mp4");
                }else{
                    videoInfo.setThumbnail(projectKey);
                }
                videos.add(videoInfo);
            } catch (JSONException e) {
            }
        }
        // Reached on both the success path and the JSON-error path. If a JSON error occurs before
        // the add, no entry is recorded, but the caller is still notified.
        finish();
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // Callers get null rather than an empty list when extraction produced nothing.
        if(videos == null || videos.isEmpty()){
            return null;
        }
        return videos;
    }

    public void initPattern(){
        // The pattern is only built the first time. Its cookie options contain just ENABLED_KEY
        // set to "NO".
        if(pattern == null){
            pattern = new ClaSitePatternData("www.bilibili.com", null, 1);
            Map<String, String> options = new HashMap<>();
            options.put(RequestKeys.ENABLED_KEY, "NO");
            pattern.setCookies(options);
        }
        // This runs on every call, including when a pattern already existed, so the value the
        // application stores for this host is applied each time.
        updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue("www.bilibili.com"));
    }

    @Override
    public boolean startExtract(){
        // Returns false without starting any work when the extractor is disabled or the URL is not
        // accepted.
        if(!isEnable()){
            return false;
        }
        if(isAvailableExtractorURL()) {
            //稍后再看的url改成正常视频url
            if(inputUrl.contains("/watchlater/")){
                Pattern WLATER_PATTERN = Pattern.compile("av(\\d+)");
                String aid = getFirstGroupPatternWithDetails(inputUrl,WLATER_PATTERN);
                if(TextUtils.isEmpty(aid)){
                    aid = "";
                }
                inputUrl = String.format("http://www.bilibili.com/video/av%s/",aid);
            }
            // The task holds this extractor, and the outcome arrives later through
            // finishWithMakeVideoInfo. Returning true here only means the task was started.
            AppUtils.executeTask(new GetVideoExtractorTask(this), new String[]{inputUrl});
            return true;
        }
        return false;
    }

    /**
     * Background worker whose fields are filled during doInBackground and read in onPostExecute.
     * Those fields are the current URL, the headers, the stream map and the title.
     */
    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask{
        /**
         * Starts as the input URL and is replaced by the redirect target and the page rewrite. Its
         * final value is sent as the Referer header.
         */
        private String _url ;
        /**
         * Collects the request headers used while extracting; the list is passed to the result so
         * playback can send the same headers.
         */
        private final ArrayList<Header> headers;
        /**
         * Maps a stream key such as "flv", "live", "vc" or a DASH mime type to an object with
         * "src", "size" and sometimes "container".
         */
        private final JSONObject _streams;
        private String videoTitle;
        GetVideoExtractorTask(ClaVideoExtractorBiliBili videoExtractorBiLiBili) {
            super(videoExtractorBiLiBili);
            headers = new ArrayList<>();
            _streams = new JSONObject();
        }

        /**
         * Fetches play info as JSON for one bvid/cid pair. The fnval value is passed through
         * unchanged.
         */
        private JSONObject _download_playinfo(String bvid,String cid){
            String url = "https://api.bilibili.com/x/player/playurl?bvid=%s&cid=%s&fnval=4048";
            url  = String.format(url,bvid,cid);
            return _download_json(url,null,null,"GET");
        }

        /**
         * Makes one signed request to the older XML play-URL API for a single quality level. It
         * returns the key that parse_bili_xml stored, or null.
         */
        private String api_req(String cid,int quality ,boolean bangumi, boolean boolCondition){
            // Timestamp from the current milliseconds divided by 1000 and rounded; only the
            // bangumi request includes it.
            int ts = Math.round(System.currentTimeMillis()/1000.0F);
            String tsString = Integer.toString(ts);
            String api_cmd = "";
            // Normal videos: the query string is built with otype=xml and the same quality number
            // for both qn and quality.
            if(!bangumi){
                String entropy = "appkey=YOUR_APP_KEY&cid=%s&otype=xml&qn=%d&quality=%d&type=";
                entropy = String.format(Locale.US,entropy,cid,quality,quality);

                String apiSecretKey = "YOUR_APP_SECRET";
                String sign = entropy + apiSecretKey;
                // The signature is the lowercase MD5 of the query string followed by the secret.
                // It is appended as "sign", so the query must be exactly the string that was
                // hashed.
                sign = AppUtils.md5(sign);
                sign = sign.toLowerCase();
                api_cmd = "http://interface.bilibili.com/v2/playurl?%s&sign=%s";
                api_cmd = String.format(api_cmd,entropy,sign);
            }else{
                // The only caller, download_by_vid, passes false, so the module here is "bangumi".
                String module = boolCondition ?"movie" : "bangumi";
                String entropy = "cid=%s&module=%s&player=1&quality=%d&ts=%s";
                entropy = String.format(Locale.US,entropy,cid,module,quality,tsString);

                String apiSecretKey = "YOUR_BANGUMI_SECRET";

                String sign = entropy+apiSecretKey;
                sign = AppUtils.md5(sign);
                sign = sign.toLowerCase();
                api_cmd = "http://bangumi.bilibili.com/player/web_api/playurl?%s&sign=%s";
                api_cmd = String.format(api_cmd,entropy,sign);
            }
            //添加headers,已存在的不重复添加
            BasicHeader refererHeader = new BasicHeader("Referer",_url);
            // Headers are compared by their string form, so repeated calls across quality levels
            // add Referer and User-Agent only once.
            boolean exists = false;
            for(Header header : headers){
                if(header.toString().equals(refererHeader.toString())){
                    exists = true;
                    break;
                }
            }
            if(!exists){
                headers.add(refererHeader);
            }

            String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
            BasicHeader userAgentHeader = new BasicHeader("User-Agent",userAgent);
            exists = false;
            for(Header header : headers){
                if(header.toString().equals(userAgentHeader.toString())){
                    exists = true;
                    break;
                }
            }
            if(!exists){
                headers.add(userAgentHeader);
            }

            // Both API branches send the same accumulated headers; the XML response goes straight
            // to parse_bili_xml.
            String result = getHtml(api_cmd,headers.toArray(new Header[0]),"GET","",null);
            return parse_bili_xml(result);
        }
//检测下载类型
        private ArrayList<String> bilibili_stream_type(ArrayList<String> urls){
            // Only the first URL decides the type. The result is [key, container], or an empty
            // list when no suffix matches.
            ArrayList<String> retList = new ArrayList<>();
            if(urls.isEmpty()){
                return retList;
            }

            String url = urls.get(0);
            // Order matters: the HD markers are checked before plain ".flv" or ".mp4". For
            // example, "x-80.flv" gives ["hdflv","flv"], while "x-16.flv" falls to ["flv","flv"].
            if(url.contains("hd.flv") || url.contains("-80.flv")){
                retList.add(0,"hdflv");
                retList.add(1,"flv");
            }else if(url.contains("-64.flv")){
                retList.add(0,"flv720");
                retList.add(1,"flv");
            }else if(url.contains(".flv")){
                retList.add(0,"flv");
                retList.add(1,"flv");
            }else if(url.contains("hd.mp4") || url.contains("-48.mp4")){
                retList.add(0,"hdmp4");
                retList.add(1,"mp4");
            }else if(url.contains(".mp4")){
                retList.add(0,"mp4");
                retList.add(1,"mp4");
            }

            return retList;
        }

        private String download_by_vid(String cid,boolean bangumi){
            // Quality numbers are tried from highest to lowest. The first one whose request stores
            // a stream wins, so at most nine requests are made.
            int[] qualities = new int[]{125, 120, 116, 112, 80, 74, 64, 32, 16};
            for(int i=0;i<qualities.length;i++){
                // A null result, from a parse failure or a key already stored, moves on to the
                // next lower quality.
                String result = api_req(cid,qualities[i],bangumi,false);
                if(!TextUtils.isEmpty(result)){
                    return result;
                }
            }
            return null;
        }
//获取标题
        private String extractTitle(String html) {
            // The first h1 is tried first, then an h1 with a title attribute, then the og:title
            // meta tag. Empty results become "".
            Pattern pattern = Pattern.compile("<h1.*?>(.*?)</h1>");
            MatchResult matchResult = getMatchResultWithDetails(html,pattern);

            if (matchResult == null) {
                pattern = Pattern.compile("<h1 title=\"([^\"]+)\">");
                matchResult = getMatchResultWithDetails(html,pattern);
            }

            String title = "";
            if(matchResult != null){
                title = matchResult.group(1);
                // If the h1 text wraps a span, the span's text is used. For example,
                // "<span>Foo</span>" gives "Foo".
                pattern = Pattern.compile("<span.*?>([^<]+)</span>");
                String _title = getFirstGroupPatternWithDetails(title,pattern);
                if(!TextUtils.isEmpty(_title)){
                    title = _title;
                }
            }

            // Reached when no h1 matched, or the match captured empty text.
            if(TextUtils.isEmpty(title)){
                pattern = Pattern.compile("<h1 title=\"([^\"]+)\">");
                title = getFirstGroupPatternWithDetails(html, pattern);
                if(TextUtils.isEmpty(title)){
                    title = "";
                }
            }

            if (TextUtils.isEmpty(title)) {
                // Last fallback; the title is "" when the page has no og:title either.
                pattern = Pattern.compile("property=\"og:title\" content=\"([^\"]+)\"");
                title = getFirstGroupPatternWithDetails(html,pattern);
                if(TextUtils.isEmpty(title)){
                    title = "";
                }
            }

            return title;
        }

        private String extract_formats(JSONObject data){
            // Reads the "dash" block of play info and stores one stream made of the best video URL
            // plus, if present, the best audio URL. It returns the stored key, or null when no
            // usable video exists.
            if(data == null || !data.has("dash")){
                return null;
            }

            try{
                JSONObject videoInfo = data.getJSONObject("dash");
                if(!videoInfo.has("video")){
                    return null;
                }
                // The URL is read from "baseUrl", "base_url" or "url", in that order; entries
                // without an http URL are ignored.
                JSONArray videoInfoArray = videoInfo.getJSONArray("video");
                JSONObject videoSelected = null;
                String videoUrl = "";
                long videoSize = 0;//视频大小
                JSONObject audioSelected = null;
                String audioUrl = "";
                long audioSize = 0;//音频大小

                //选择体积或码率最大的视频流
                for(int i=0;i<videoInfoArray.length();i++){
                    JSONObject one = videoInfoArray.getJSONObject(i);
                    String url = "";
                    if(one.has("baseUrl")){
                        url = one.getString("baseUrl");
                    }
                    else if(one.has("base_url")){
                        url = one.getString("base_url");
                    }else if(one.has("url")){
                        url = one.getString("url");
                    }
                    // The first usable entry is chosen, and a later one replaces it only if it is
                    // larger by "size" or, when size is missing, by "bandwidth". For example,
                    // sizes 100, 300 and 200 leave the 300 entry. An entry that has neither field
                    // in common with the current choice never replaces it.
                    if(url.startsWith("http")){
                        if(null == videoSelected){
                            videoSelected = one;
                            videoUrl = url;
                        }else if(videoSelected.has("size") && one.has("size")){
                            if(videoSelected.getLong("size") < one.getLong("size")){
                                videoSelected = one;
                                videoUrl = url;
                            }
                        }else if(videoSelected.has("bandwidth") && one.has("bandwidth")){
                            if(videoSelected.getInt("bandwidth") < one.getInt("bandwidth")){
                                videoSelected = one;
                                videoUrl = url;
                            }
                        }
                    }
                }
                // Without a video stream nothing is stored, even if audio exists.
                if(null == videoSelected){
                    return null;
                }

                //选择音频
                if(videoInfo.has("audio")){
                    // Audio uses the same selection rules. If no audio entry qualifies,
                    // audioSelected stays null and the stream is video-only.
                    videoInfoArray = videoInfo.getJSONArray("audio");
                    for(int i = 0;i < videoInfoArray.length();i++){
                        JSONObject one = videoInfoArray.getJSONObject(i);
                        String url = "";
                        if(one.has("baseUrl")){
                            url = one.getString("baseUrl");
                        }
                        else if(one.has("base_url")){
                            url = one.getString("base_url");
                        }else if(one.has("url")){
                            url = one.getString("url");
                        }
                        if(url.startsWith("http")){
                            if(null == audioSelected){
                                audioSelected = one;
                                audioUrl = url;
                            }else if(audioSelected.has("size") && one.has("size")){
                                if(audioSelected.getLong("size") < one.getLong("size")){
                                    audioSelected = one;
                                    audioUrl = url;
                                }
                            }else if(audioSelected.has("bandwidth") && one.has("bandwidth")){
                                if(audioSelected.getInt("bandwidth") < one.getInt("bandwidth")){
                                    audioSelected = one;
                                    audioUrl = url;
                                }
                            }
                        }
                    }
                }

                // These headers are added to the shared list and go to the result, so the player
                // requests media with the same browser-like headers and Referer.
                String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
                headers.add(new BasicHeader("User-Agent",userAgent));
                String accept = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
                headers.add(new BasicHeader("Accept",accept));
                String acceptLanguage = "en-us,en;q=0.5";
                headers.add(new BasicHeader("Accept-Language",acceptLanguage));
                String secFetchMode = "navigate";
                headers.add(new BasicHeader("Sec-Fetch-Mode",secFetchMode));
                headers.add(new BasicHeader("Referer",_url));

                if(videoSelected.has("size")){
                    videoSize = videoSelected.getLong("size");
                }
                // With audio, "src" is [video, audio] and "size" is their sum. For example, 5000
                // plus 800 gives 5800. A missing size counts as 0.
                JSONObject project = new JSONObject();
                if(audioSelected != null){
                    if(audioSelected.has("size")){
                        audioSize = audioSelected.getLong("size");
                    }
                    project.put("src",new JSONArray().put(videoUrl).put(audioUrl));
                    project.put("size",videoSize + audioSize);
                }else{
                    project.put("src",new JSONArray().put(videoUrl));
                    project.put("size",videoSize);
                }

                // The key is the video's mime type when given, otherwise "bilibili". Because the
                // key is stored under that name, finishWithMakeVideoInfo can look it up.
                String projectKey = "bilibili";//项目key
                if(videoSelected.has("mimeType")){
                    projectKey = videoSelected.getString("mimeType");
                }else if(videoSelected.has("mime_type")){
                    projectKey = videoSelected.getString("mime_type");
                }
                // An existing entry with the same key is overwritten.
                _streams.put(projectKey,project);
                return projectKey;
            }catch (Exception e){
                return null;
            }
        }

        private String parse_bili_xml(String xmlData){
            ArrayList<String> urls = new ArrayList<>();
            int size = 0;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Coalescing turns CDATA into text joined with adjacent text, so getFirstChild returns
            // the whole URL or size value.
            dbf.setCoalescing(true);
            DocumentBuilder db;
            try{
                db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                StringReader sr = new StringReader(xmlData);
                is.setCharacterStream(sr);
                Document doc = db.parse(is);
                NodeList durls = doc.getElementsByTagName("durl");
                // Each durl element adds one URL, in document order. The sizes of all parts are
                // summed.
                for(int j = 0;j < durls.getLength();j++){
                    Element element = (Element)durls.item(j);
                    // A durl without a size or url child, or with a non-numeric size, throws; the
                    // catch then returns null.
                    size += Integer.parseInt(element.getElementsByTagName("size").item(0).getFirstChild().getNodeValue());
                    Node item = element.getElementsByTagName("url").item(0);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        urls.add(item.getFirstChild().getNodeValue());
                    }else {
                        urls.add(item.getFirstChild().getNodeValue());
                    }
                }

                // An empty type list makes get(0) throw, so an unrecognised URL suffix ends in
                // null.
                ArrayList<String> streamType = bilibili_stream_type(urls);
                String projectKey = streamType.get(0);
                String container = streamType.get(1);
                // A key already stored is not replaced. The method then returns null, which sends
                // download_by_vid on to the next quality.
                if(!_streams.has(projectKey)){
                    JSONObject project = new JSONObject();
                    JSONArray urlsArray = new JSONArray();
                    for(String url : urls){
                        urlsArray.put(url);
                    }
                    project.put("src",urlsArray);
                    project.put("container",container);
                    project.put("size",size);
                    _streams.put(projectKey , project);
                    return  projectKey;
                }

            }catch (Exception e){
                return null;
            }

            // Reached only when the key already existed.
            return null;
        }

        @Override
        protected String doInBackground(String[] params) {
            // The single parameter is the URL passed in by startExtract.
            _url = params[0];
            Header[] httpHeaders = getStandardHeaderList(true);
            try{
                // If a redirect target is found, it replaces _url. A scheme-relative "//host/path"
                // target is given "https:" first.
                String locationResult = getLocation(_url,httpHeaders);
                if(!TextUtils.isEmpty(locationResult)){
                    //地址如果以//开始添加https:
                    if(locationResult.startsWith("//")){
                        locationResult = "https:" + locationResult;
                    }
                    URI url = new URI(locationResult);
                    locationResult = url.toString();
                    _url = locationResult;
                }
                URI url = new URI(_url);
                //url获取#后面的内容
                String fragment = url.getFragment();
                // A "page=N" fragment selects a part of a multi-part video.
                Pattern FRAGMENT_PATTERN = Pattern.compile("page=(\\d+)");

                if(!TextUtils.isEmpty(fragment)){
                    String page = getFirstGroupPatternWithDetails(fragment,FRAGMENT_PATTERN);
                    if(TextUtils.isEmpty(page)){
                        page = "";
                    }
                    if(!page.isEmpty()){
                        Pattern PAGE_PATTERN = Pattern.compile("av(\\d+)");
                        String aid = getFirstGroupPatternWithDetails(_url,PAGE_PATTERN);
                        if(TextUtils.isEmpty(aid)){
                            aid = "";
                        }
                        _url = String.format("http://www.bilibili.com/video/av%s/?p=%s",aid,page);
                    }
                }
                // The page HTML is fetched once and used by every branch below, along with the
                // title taken from it.
                String html = getHtml(_url,httpHeaders,"GET","",null);

                //获取视屏标题
                videoTitle = extractTitle(html);

                // Episode URLs first try the episode play-URL API and pass its video_info to
                // extract_formats.
                if(_url.contains("bangumi.bilibili.com") || _url.contains("bangumi/")){
                    //PGC查询视频
                    Pattern EPISODE_ID_PATTERN = Pattern.compile("https?://(?:\\w+\\.)?bilibili\\.com/bangumi/play/ep(?<id>\\d+)");
                    String epId = getFirstGroupPatternWithDetails(_url, EPISODE_ID_PATTERN);
                    String url2 =  "https://api.bilibili.com/pgc/player/web/v2/playurl?fnval=4048&ep_id=" + epId;
                    JSONObject result = _download_json(url2,null,null,"GET");
                    // A non-zero or missing "code" does not return. Control falls through to the
                    // older bangumi branches below.
                    if(result.has("code") && result.getInt("code") == 0){
                        JSONObject resultResult = result.getJSONObject("result");
                        JSONObject video_info = resultResult.getJSONObject("video_info");
                        return extract_formats(video_info);
                    }
                }else{
                    //dash mode
                    String initial_state_pat = "window\\.__INITIAL_STATE__\\s*=";
                    // Non-episode pages read the __INITIAL_STATE__ JSON. If it is not found,
                    // control falls through to the older extraction further down.
                    String info = _search_json(initial_state_pat, html);
                    if(!TextUtils.isEmpty(info)){
                        JSONObject initial_state_info = new JSONObject(info);
                        JSONObject videoData;
                        //没有videoData时使用videoInfo
                        if(!initial_state_info.has("videoData")){
                            // Without "videoData", "videoInfo" supplies the bvid and cid.
                            videoData = initial_state_info.getJSONObject("videoInfo");
                        }else{
                            // With "videoData", the __playinfo__ block must also be present. Only
                            // its presence is checked; the play info itself is fetched again from
                            // the API.
                            initial_state_pat= "window\\.__playinfo__\\s*=";
                            info = _search_json(initial_state_pat, html);
                            if(TextUtils.isEmpty(info)){
                                return null;
                            }else{
                                videoData = initial_state_info.getJSONObject("videoData");
                            }
                        }
                        // Once state JSON is found, this path always returns here, with the
                        // extract_formats key or null.
                        JSONObject data = _download_playinfo(videoData.getString("bvid"),
                                videoData.getString("cid"));
                        if(data.has("data")){
                            data = data.getJSONObject("data");
                            return extract_formats(data);
                        }
                        // Play info without a "data" field yields no streams.
                        return null;
                    }
                }

                //直接粘贴电影大厅或动画链接
                String vid_pat ;
                // Older extraction: each branch below finds an id and stores one stream, or
                // returns null.
                JSONObject api_cmd = null;
                String cid = "";
                // Movie URLs read the aid from the page, then take the title and cid from the
                // first entry of the page list.
                if(_url.contains("bangumi.bilibili.com/movie")){
                    vid_pat = "var\\s*aid\\s*=\\s*'(\\d+)'";
                    String aid = getFirstGroupPatternWithDetails(html,Pattern.compile(vid_pat));
                    if(TextUtils.isEmpty(aid)){
                        aid = "";
                    }
                    String pageListUrl = String.format("http://www.bilibili.com/widget/getPageList?aid=%s",aid);
                    String json = getHtml(pageListUrl,null,"GET","",null);
                    JSONArray jsonArray = new JSONArray(json);
                    if(jsonArray.length() > 0){
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        if(jsonObject.has("pagename")){
                            videoTitle = jsonObject.getString("pagename");
                        }
                        if(jsonObject.has("cid")){
                            cid = jsonObject.getString("cid");
                        }
                    }
                    if(!TextUtils.isEmpty(cid)){
                        // The cid is passed to the signed XML API with the bangumi flag, trying
                        // qualities from high to low.
                        return download_by_vid(cid,true);
                    }
                    return null;
                }else if(_url.contains("bangumi.bilibili.com") || _url.contains("bangumi/")){
                    // Other bangumi pages take the cid from epInfo in the inline state JSON.
                    vid_pat = "__INITIAL_STATE__=(.+);\\(function";
                    String jsonStr = getFirstGroupPatternWithDetails(html,Pattern.compile(vid_pat));
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if(jsonObject.has("epInfo")){
                        JSONObject epInfo = jsonObject.getJSONObject("epInfo");
                        if(epInfo.has("cid")){
                            cid = epInfo.getString("cid");
                        }
                    }
                    if(!TextUtils.isEmpty(cid)){
                        return download_by_vid(cid,true);
                    }
                    return null;
                }else if(_url.contains("live.bilibili.com")){
                    // Live rooms take everything after "live.bilibili.com/" up to any "?".
                    // room_init turns that into the real room_id, which the next two calls use.
                    vid_pat = "live.bilibili.com/([^?]+)";
                    //获取直播房间id
                    cid = getFirstGroupPatternWithDetails(_url,Pattern.compile(vid_pat));
                    if(TextUtils.isEmpty(cid)){
                        cid = "";
                    }
                    api_cmd = _download_json(String.format("https://api.live.bilibili.com/room/v1/Room/room_init?id=%s",cid),null,null,"GET");
                    if(api_cmd.has("data")){
                        api_cmd = api_cmd.getJSONObject("data");
                        if(api_cmd.has("room_id")){
                            cid = api_cmd.getString("room_id");
                        }else{
                            return null;
                        }
                    }else{
                        return null;
                    }

                    //获取直播标题
                    api_cmd = _download_json(String.format("https://api.live.bilibili.com/room/v1/Room/get_info?room_id=%s",cid),null,null,"GET");
                    // A room without a title returns null.
                    if(api_cmd.has("data")){
                        api_cmd = api_cmd.getJSONObject("data");
                        if(api_cmd.has("title")){
                            videoTitle = api_cmd.getString("title");
                        }else{
                            return null;
                        }
                    }else{
                        return null;
                    }

                    //获取播放源
                    api_cmd = _download_json(String.format("https://api.live.bilibili.com/room/v1/Room/playUrl?cid=%s&quality=0&platform=web",cid),null,null,"GET");
                    // Only the first durl URL is kept. The stream is stored as "live" with
                    // container "flv" and size 0, even when no URL was found.
                    JSONArray json_url = new JSONArray();
                    if(api_cmd.has("data")){
                        api_cmd = api_cmd.getJSONObject("data");
                    }
                    if(api_cmd.has("durl")){
                        JSONArray durl = api_cmd.getJSONArray("durl");
                        if(durl.length() > 0){
                            api_cmd = durl.getJSONObject(0);
                            if(api_cmd.has("url")){
                                json_url.put(api_cmd.getString("url"));
                            }
                        }
                    }

                    JSONObject information = new JSONObject();
                    information.put("src",json_url);
                    information.put("container","flv");
                    information.put("size", 0);

                    _streams.put("live",information);
                    return "live";

                }else if(_url.contains("vc.bilibili.com")){
                    // Clip URLs take the id from "video/N" or "vcdetail?vc=N". The clip's
                    // description becomes the title.
                    vid_pat = "video/(\\d+)";
                    String pageName = getFirstGroupPatternWithDetails(_url,Pattern.compile(vid_pat));
                    if(!TextUtils.isEmpty(pageName)){
                        cid = pageName;
                    }else{
                        vid_pat = "vcdetail\\?vc=(\\d+)";
                        pageName = getFirstGroupPatternWithDetails(_url,Pattern.compile(vid_pat));
                        if(!TextUtils.isEmpty(pageName)){
                            cid = pageName;
                        }
                    }
                    // With no id matched, cid stays "" and the request is still made. A missing
                    // "data" or "item" then throws, and the outer catch returns null.
                    api_cmd = _download_json(String.format("http://api.vc.bilibili.com/clip/v1/video/detail?video_id=%s&need_playurl=1",cid),null,null,"GET");

                    JSONArray json_url = new JSONArray();
                    JSONObject item = api_cmd.getJSONObject("data");
                    item = item.getJSONObject("item");
                    videoTitle = item.getString("description");
                    json_url.put(item.getString("video_playurl"));

                    JSONObject information = new JSONObject();
                    information.put("src",json_url);
                    information.put("container","mp4");
                    information.put("size" , item.getInt("video_size"));

                    _streams.put("vc",information);
                    return "vc";

                }else{
                    // When the page has an embedded player vid, "" is returned, and
                    // finishWithMakeVideoInfo then finishes with no videos.
                    vid_pat = "\"bili-cid=\\d+&bili-aid=\\d+&vid=([^\"]+)\"";
                    cid = getFirstGroupPatternWithDetails(html, Pattern.compile(vid_pat));
                    if(TextUtils.isEmpty(cid)){
                        cid = "";
                    }
                    if(!cid.isEmpty()){
                        return "";
                    }else{
                        try{
                            vid_pat = "\"pages\":(\\[.*?])";
                            //返回jsonArray形式的字符串
                            String pagesArrayStr = getFirstGroupPatternWithDetails(html,Pattern.compile(vid_pat));
                            // The "pages" array in the page gives one cid per part.
                            JSONArray data = new JSONArray(pagesArrayStr);
                            String indexPattern = "index_(\\d+)";
                            String indexStr = getFirstGroupPatternWithDetails(_url,Pattern.compile(indexPattern));
                            // "index_N" in the URL picks part N, counted from 1. For example,
                            // index_2 reads data[1]. A missing index, a bad number or an
                            // out-of-range part throws and moves to the fallback.
                            JSONObject selectObject = data.getJSONObject(Integer.parseInt(indexStr) - 1);
                            cid = selectObject.getString("cid");
                        }catch (Exception e){
                            // Fallback: the first "p=N" in the HTML selects the part, default 1.
                            // The cid is then read from the text "\"cid\":X,\"page\":N".
                            vid_pat = "p=(\\d+)";
                            int p = 1;
                            //获取p值
                            MatchResult pMatchResult = getMatchResultWithDetails(html,Pattern.compile(vid_pat));
                            if(null != pMatchResult){
                                p = Integer.parseInt(pMatchResult.group(1));
                            }
                            //获取cid
                            vid_pat = "\"cid\":(\\d+),\"page\":" + p;
                            cid = getFirstGroupPatternWithDetails(html,Pattern.compile(vid_pat));
                        }

                        if(!TextUtils.isEmpty(cid)){
                            // With a cid found, the first durl URL in the inline __playinfo__ JSON
                            // is stored under "flv". Its container is "mp4" and its size is 0.
                            String str = getFirstGroupPatternWithDetails(html,Pattern.compile("__playinfo__=(.*?)<"));

                            JSONObject jsondata = new JSONObject(str);
                            String playUrl = "";
                            if(jsondata.has("data")){
                                JSONObject data = jsondata.getJSONObject("data");
                                if(data.has("durl")){
                                    JSONArray dulr = data.getJSONArray("durl");
                                    JSONObject one = dulr.getJSONObject(0);
                                    if(one.has("url")){
                                        playUrl = one.getString("url");
                                    }
                                }
                            }
                            JSONObject jsonSrc= new JSONObject();
                            JSONArray hdflv = new JSONArray();
                            hdflv.put(playUrl);
                            jsonSrc.put("src",hdflv);
                            jsonSrc.put("container","mp4");
                            jsonSrc.put("size",0);

                            _streams.put("flv",jsonSrc);
                            return "flv";
                        }
                    }
                }
                // Reached when the movie/bangumi branches do not return or no cid was found; the
                // exception path below also gives null.
                return null;
            }catch (Exception e){
                return null;
            }
        }

        @Override
        protected void onPostExecute(String projectKey) {
            // Results are delivered only if the extractor is still referenced. Otherwise finish is
            // never called for it.
            if(weakReference.get() != null){
                ((ClaVideoExtractorBiliBili)weakReference.get()).finishWithMakeVideoInfo(projectKey,_streams,videoTitle,headers);
            }
            // The base class handling runs after the result has been delivered.
            super.onPostExecute(projectKey);
        }
    }
}
