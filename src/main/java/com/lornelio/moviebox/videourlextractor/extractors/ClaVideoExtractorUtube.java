/*
 * Turns a video, playlist or channel page URL into playable stream entries for the app.
 * startExtract cleans the input URL and looks for a video id. A found id starts IeExtractorTask, a
 * playlist URL yields its v id through retryRequestIE, and a channel or tab URL starts
 * TabIeExtractorTask, whose id comes back through finishWithMakeVideoInfo as a retry with
 * IeExtractorTask. IeExtractorTask loads the watch page for config and visitor data and asks each
 * configured API client for streaming data. It merges and de-duplicates the formats, picks one
 * video itag per quality level plus matching DASH audio, and rewrites signature and n parameters
 * through Cipher; finishWithMakeVideoInfo then pairs each DASH video with its audio into
 * ClaVideoInfo entries and calls finish. Tunable regexes, flags and client lists are read through
 * getPattern, with defaults seeded by initPattern.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;
import com.lornelio.moviebox.videourlextractor.extractors.Utube.Cipher;
import com.lornelio.moviebox.videourlextractor.extractors.Utube.Utube;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaVideoExtractorUtube extends ClaVideoExtractor {
    /**
     * Default client description in JSON: a request context, the HTTP headers to send with it, an
     * API key and a requireJsPlayer flag. initPattern registers it under
     * RequestKeys.defaultClient, and it has the same shape as each element of the client lists
     * below.
     */
    public static String _default_client = "{\n" +
            "    \"innerTubeContext\": {\n" +
            "        \"context\": {\n" +
            "            \"client\": {\n" +
            "                \"clientName\": \"ANDROID_VR\",\n" +
            "                \"clientVersion\": \"1.71.26\",\n" +
            "                \"deviceMake\": \"Oculus\",\n" +
            "                \"deviceModel\": \"Quest 3\",\n" +
            "                \"osName\": \"Android\",\n" +
            "                \"osVersion\": \"12L\",\n" +
            "                \"androidSdkVersion\": \"32\"\n" +
            "            }\n" +
            "        }\n" +
            "    },\n" +
            "    \"header\": {\n" +
            "        \"User-Agent\": \"com.google.android.apps.youtube.vr.oculus/1.71.26 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip\",\n" +
            "        \"X-Youtube-Client-Name\": \"28\",\n" +
            "        \"X-Youtube-Client-Version\": \"1.71.26\"\n" +
            "    },\n" +
            "    \"apiKey\": \"YOUR_API_KEY_1\",\n" +
            "    \"requireJsPlayer\": \"false\"\n" +
            "}\n";

    /**
     * Client list for extractUrlFromApi, used as the getPattern default for apiClients. The
     * clients are tried in order and the streaming data of every client that answers is merged, so
     * a later client can add itags an earlier one lacked.
     */
    public static String _default_api_clients = "[{\n" +
            "    \"innerTubeContext\": {\n" +
            "        \"context\": {\n" +
            "            \"client\": {\n" +
            "                \"clientName\": \"ANDROID_VR\",\n" +
            "                \"clientVersion\": \"1.71.26\",\n" +
            "                \"deviceMake\": \"Oculus\",\n" +
            "                \"deviceModel\": \"Quest 3\",\n" +
            "                \"osName\": \"Android\",\n" +
            "                \"osVersion\": \"12L\",\n" +
            "                \"androidSdkVersion\": \"32\"\n" +
            "            }\n" +
            "        }\n" +
            "    },\n" +
            "    \"header\": {\n" +
            "        \"User-Agent\": \"com.google.android.apps.youtube.vr.oculus/1.71.26 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip\",\n" +
            "        \"X-Youtube-Client-Name\": \"28\",\n" +
            "        \"X-Youtube-Client-Version\": \"1.71.26\"\n" +
            "    },\n" +
            "    \"apiKey\": \"YOUR_API_KEY_1\",\n" +
            "    \"requireJsPlayer\": \"false\"\n" +
            "},\n" +
            "{\n" +
            "    \"innerTubeContext\": {\n" +
            "        \"context\": {\n" +
            "            \"client\": {\n" +
            "                \"clientName\": \"WEB\",\n" +
            "                \"clientVersion\": \"2.20260114.08.00\",\n" +
            "                \"userAgent\": \"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)\"\n" +
            "            }\n" +
            "        }\n" +
            "    },\n" +
            "    \"header\": {\n" +
            "        \"User-Agent\": \"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)\",\n" +
            "        \"X-Youtube-Client-Name\": \"1\",\n" +
            "        \"X-Youtube-Client-Version\": \"2.20260114.08.00\"\n" +
            "    },\n" +
            "    \"apiKey\": \"YOUR_API_KEY_2\",\n" +
            "    \"requireJsPlayer\": \"false\"\n" +
            "}]\n";

    /**
     * Client list for extractUrlFromAuthedApi, used as the getPattern default for
     * authedApiClients. These entries set requireJsPlayer to true, and their requests carry the
     * SAPISIDHASH and cookie headers built from the WebView cookie store.
     */
    public static String _default_authed_api_clients = "[{\n" +
            "    \"innerTubeContext\": {\n" +
            "        \"context\": {\n" +
            "            \"client\": {\n" +
            "                \"clientName\": \"TVHTML5\",\n" +
            "                \"clientVersion\": \"7.20260114.12.00\"\n" +
            "            }\n" +
            "        }\n" +
            "    },\n" +
            "    \"header\": {\n" +
            "        \"User-Agent\": \"Mozilla/5.0 (ChromiumStylePlatform) Cobalt/Version,gzip(gfe)\",\n" +
            "        \"X-Youtube-Client-Name\": \"7\",\n" +
            "        \"X-Youtube-Client-Version\": \"7.20260114.12.00\"\n" +
            "    },\n" +
            "    \"apiKey\": \"YOUR_API_KEY_1\",\n" +
            "    \"requireJsPlayer\": \"true\"\n" +
            "},\n" +
            "{\n" +
            "    \"innerTubeContext\": {\n" +
            "        \"context\": {\n" +
            "            \"client\": {\n" +
            "                \"clientName\": \"WEB\",\n" +
            "                \"clientVersion\": \"2.20260114.08.00\"\n" +
            "            }\n" +
            "        }\n" +
            "    },\n" +
            "    \"header\": {\n" +
            "        \"User-Agent\": \"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)\",\n" +
            "        \"X-Youtube-Client-Name\": \"1\",\n" +
            "        \"X-Youtube-Client-Version\": \"2.20260114.08.00\"\n" +
            "    },\n" +
            "    \"apiKey\": \"YOUR_API_KEY_1\",\n" +
            "    \"requireJsPlayer\": \"true\"\n" +
            "}]\n";

    /**
     * Working URL for startExtract after the smuggle fragment and next_url handling;
     * retryRequestIE later overwrites it with the bare video id.
     */
    private String _url = "";

    /**
     * Seeds the site pattern before any task runs, because every getPattern lookup in the tasks
     * depends on it.
     */
    public ClaVideoExtractorUtube(String url) {
        super(url);
        this.initPattern();
    }

    private String _match_id_tab_ie(String url) {
        String pattern = "https?://(?:\\w+\\.)?(?:youtube(?:kids)?\\.com|invidio\\.us)/(?:(?:channel|c|user|feed|hashtag)/|(?:playlist|watch)\\?.*?\\blist=|(?!(?:watch|embed|v|e)\\b))([^/?#&]+)";
        return getFirstGroupPatternWithDetails(url, Pattern.compile(pattern));
    }

    /**
     * Background job for channel and tab pages: it loads the page, reads the current video id from
     * ytInitialData and hands it back so the caller can start a full IeExtractorTask for that id.
     */
    private static class TabIeExtractorTask extends ClaVideoExtractor.BaseExtractorAsyncTask {

        TabIeExtractorTask(ClaVideoExtractorUtube ie) {
            super(ie);
        }

        /**
         * Pulls the ytInitialData JSON object out of page HTML, returning null when neither
         * pattern finds it or the text is not valid JSON.
         */
        private JSONObject _extract_yt_initial_data(String webpage) {
            String pattern = String.format("%s\\s*%s",
                    getPattern(RequestKeys.initialDataPattern, "(?:window\\s*\\[\\s*[\"\\']ytInitialData[\"\\']\\s*\\]|ytInitialData)\\s*=\\s*(\\{.+?\\})\\s*;"),
                    getPattern(RequestKeys.initialDataEndPattern, "(?:var\\s+meta|</script|\\n)"));

            ArrayList<String> patterns = new ArrayList<>();
            patterns.add(pattern);
            patterns.add(getPattern(RequestKeys.initialDataPattern, "(?:window\\s*\\[\\s*[\"\\']ytInitialData[\"\\']\\s*\\]|ytInitialData)\\s*=\\s*(\\{.+?\\})\\s*;"));
            // The stricter pattern, which also requires the end marker after the closing brace, is
            // listed first and the bare ytInitialData pattern is the fallback. Because the object
            // group is lazy, the end marker keeps the match from stopping at an inner brace
            // followed by a semicolon. Both are read through getPattern so the site configuration
            // can replace them.
            String json = _search_regex(patterns, webpage);

            JSONObject juxstaposedVideoJson = null;
            // Malformed JSON is swallowed so the caller sees the same null as a missing match.
            try {
                if (!TextUtils.isEmpty(json)) {
                    juxstaposedVideoJson = new JSONObject(json);
                }
            } catch (Exception ignored) {
            }

            return juxstaposedVideoJson;
        }

        /**
         * Expects params[0] to be the page URL; returns the current video id, or null when the
         * page, the JSON or any key on the path is missing.
         */
        @Override
        protected String doInBackground(String[] params) {
            String juxstaposedVideoId = null;
            String webpage_url;
            Header[] header_list;

            try {
                Uri uri = Uri.parse(params[0]);
                webpage_url = uri.buildUpon().authority("www.youtube.com").build().toString();
                header_list = getStandardHeaderList(true);
            } catch (Exception e) {
                Log.e("Utube doInBackground", "get JSON Object: ", e);
                return null;
            }

            String html = "";

            // A failed download leaves html empty, which makes the extraction below return null
            // instead of throwing.
            try {
                html = super.getHtml(webpage_url, header_list, "GET", "", null);
            } catch (Exception ignored) {
            }

            try {
                JSONObject jsonObject = _extract_yt_initial_data(html);
                if (jsonObject == null) return null;

                // The id lives at currentVideoEndpoint.watchEndpoint.videoId; a missing level
                // throws and is logged, leaving the result null.
                JSONObject currentVideoEndpoint = jsonObject.getJSONObject("currentVideoEndpoint");
                JSONObject watchEndpoint = currentVideoEndpoint.getJSONObject("watchEndpoint");
                juxstaposedVideoId = watchEndpoint.getString("videoId");
            } catch (Exception e) {
                Log.e("Utube doInBackground", "get JSON Object: ", e);
            }

            return juxstaposedVideoId;
        }

        /**
         * Reports failure with the id as a retry hint: finishWithMakeVideoInfo starts
         * IeExtractorTask when the id is non-empty and calls finish otherwise. The null check
         * skips the callback when the extractor is no longer referenced.
         */
        @Override
        protected void onPostExecute(String juxstaposedVideoId) {
            if (weakReference.get() != null) {
                ((ClaVideoExtractorUtube) weakReference.get()).finishWithMakeVideoInfo(false, null, null, juxstaposedVideoId);
            }

            super.onPostExecute(juxstaposedVideoId);
        }
    }

    /**
     * Used once a URL is known to carry a playlist. It prefers the v query parameter, so
     * watch?v=abcdefghijk&list=PL... gives abcdefghijk, and otherwise takes the 11-character id
     * after youtu.be/ or embed/ (but not embed/videoseries). When neither is present startExtract
     * is left without an id.
     */
    private String extract_id_from_playlist_ie(String url) {
        Uri uri = Uri.parse(url);
        String value = uri.getQueryParameter("v");
        if (TextUtils.isEmpty(value)) {
            String pattern = "(?:(?:^|//)youtu\\.be/|youtube\\.com/embed/(?!videoseries))([0-9A-Za-z_-]{11})";
            String juxstaposedVideoId = getFirstGroupPatternWithDetails(url, Pattern.compile(pattern));
            return juxstaposedVideoId;
        } else {
            return value;
        }
    }

    /**
     * Matches a supported host and one of the known id prefixes (v/, embed/, e/, shorts/, a v=
     * parameter, a short-link path or a videoId parameter) followed by an 11-character id. The
     * whole host-and-prefix group is optional, so a bare id such as abcdefghijk also matches. The
     * lookahead rejects an id followed by a list= playlist id or WL, which sends such URLs down
     * the playlist path in startExtract instead.
     */
    private String extract_id_ie(String url) {
        Pattern p = Pattern.compile("^((?:https?://|//)(?:(?:(?:(?:\\w+\\.)?[yY][oO][uU][tT][uU][bB][eE](?:-nocookie|kids)?\\.com/|"
                + "(?:www\\.)?deturl\\.com/www\\.youtube\\.com/|"
                + "(?:www\\.)?pwnyoutube\\.com/|"
                + "(?:www\\.)?hooktube\\.com/|"
                + "(?:www\\.)?yourepeat\\.com/|"
                + "tube\\.majestyc\\.net/|"
                + "(?:(?:www|dev)\\.)?invidio\\.us/|"
                + "(?:(?:www|no)\\.)?invidiou\\.sh/|"
                + "(?:(?:www|fi)\\.)?invidious\\.snopyta\\.org/|"
                + "(?:www\\.)?invidious\\.kabi\\.tk/|"
                + "(?:www\\.)?invidious\\.13ad\\.de/|"
                + "(?:www\\.)?invidious\\.mastodon\\.host/|"
                + "(?:www\\.)?invidious\\.zapashcanon\\.fr/|"
                + "(?:www\\.)?invidious\\.kavin\\.rocks/|"
                + "(?:www\\.)?invidious\\.tube/|"
                + "(?:www\\.)?invidiou\\.site/|"
                + "(?:www\\.)?invidious\\.site/|"
                + "(?:www\\.)?invidious\\.xyz/|"
                + "(?:www\\.)?invidious\\.nixnet\\.xyz/|"
                + "(?:www\\.)?invidious\\.drycat\\.fr/|"
                + "(?:www\\.)?tube\\.poal\\.co/|"
                + "(?:www\\.)?tube\\.connect\\.cafe/|"
                + "(?:www\\.)?vid\\.wxzm\\.sx/|"
                + "(?:www\\.)?vid\\.mint\\.lgbt/|"
                + "(?:www\\.)?yewtu\\.be/|"
                + "(?:www\\.)?yt\\.elukerio\\.org/|"
                + "(?:www\\.)?yt\\.lelux\\.fi/|"
                + "(?:www\\.)?invidious\\.ggc-project\\.de/|"
                + "(?:www\\.)?yt\\.maisputain\\.ovh/"
                + "(?:www\\.)?invidious\\.toot\\.koeln/|"
                + "(?:www\\.)?invidious\\.fdn\\.fr/|"
                + "(?:www\\.)?watch\\.nettohikari\\.com/|"
                + "(?:www\\.)?kgg2m7yk5aybusll\\.onion/|"
                + "(?:www\\.)?qklhadlycap4cnod\\.onion/|"
                + "(?:www\\.)?axqzx4s6s54s32yentfqojs3x5i7faxza6xo3ehd4bzzsg2ii4fv2iid\\.onion/|"
                + "(?:www\\.)?c7hqkpkpemu6e7emz5b4vyz7idjgdvgaaa3dyimmeojqbgpea3xqjoid\\.onion/|"
                + "(?:www\\.)?fz253lmuao3strwbfbmx46yu7acac2jz27iwtorgmbqlkurlclmancad\\.onion/|"
                + "(?:www\\.)?invidious\\.l4qlywnpwqsluw65ts7md3khrivpirse744un3x7mlskqauz5pyuzgqd\\.onion/|"
                + "(?:www\\.)?owxfohz4kjyv25fvlqilyxast7inivgiktls3th44jhk3ej3i7ya\\.b32\\.i2p/|"
                + "(?:www\\.)?4l2dgddgsrkf2ous66i6seeyi6etzfgrue332grh2n7madpwopotugyd\\.onion/|"
                + "youtube\\.googleapis\\.com/)"                        // the various hostnames, with wildcard subdomains
                + "(?:.*?#/)?"                                          // handle anchor (#/) redirect urls
                + "(?:"                                                 // the various things that can precede the ID:
                + "(?:(?:v|embed|e)/(?!videoseries))"            // v/ or embed/ or e/
                + "|shorts/"
                + "|(?:"                                            // or the v= param in all its forms
                + "(?:(?:watch|movie)(?:_popup)?(?:\\.php)?/?)?"  // preceding watch(_popup|.php) or nothing (like /?v=xxxx)
                + "(?:\\?|#!?)"                                 // the params delimiter ? or # or #!
                + "(?:.*?[&;])??"                               // any other preceding param (like /?s=tuff&v=xxxx)
                + "v="
                + ")))"
                + "|(?:"
                + "youtu\\.be"                                      // just youtu.be/xxxx
                + "|vid\\.plus"                                     // or vid.plus/xxxx
                + "|zwearz\\.com/watch"                             // or zwearz.com/watch/xxxx
                + "|"
                + ")/"
                + "|(?:www\\.)?cleanvideosearch\\.com/media/action/yt/watch\\?videoId="
                + ")"
                + ")?"
                + "([0-9A-Za-z_-]{11})(?!.*?\\blist="
                + "(?:"
                + "(?:PL|LL|EC|UU|FL|RD|UL|TL|PU|OLAK5uy_)"
                + "[0-9A-Za-z-_]{10,}"
                + "|WL))(\\?(1).+)?");
        String juxstaposedVideoId = null;

        // Group 2 is the id, since group 1 is the optional scheme, host and prefix; find() is
        // still held to the start of the string by the leading ^.
        Matcher m = p.matcher(url);
        if (m.find()) {
            juxstaposedVideoId = m.group(2);
        }
        return juxstaposedVideoId;
    }

    /**
     * Finds a playlist id either inside a playlist-bearing URL (group 1) or as a bare id with a
     * known prefix anywhere in the text (group 2); startExtract only checks whether the result is
     * non-empty.
     */
    private String extract_playlist_id_ie(String url) {
        String pattern = "(?:(?:https?://)?(?:\\w+\\.)?(?:(?:youtube\\.com|invidio\\.us)/(?:(?:course|view_play_list|my_playlists|artist|playlist|watch|embed/(?:videoseries|[0-9A-Za-z_-]{11}))\\? (?:.*?[&;])*? (?:p|a|list)=| {2}p/)|youtu\\.be/[0-9A-Za-z_-]{11}\\?.*?\\blist=)((?:PL|LL|EC|UU|FL|RD|UL|TL|OLAK5uy_)?[0-9A-Za-z-_]{10,}|(?:MC)[\\w.]*).*|((?:PL|LL|EC|UU|FL|RD|UL|TL|OLAK5uy_)[0-9A-Za-z-_]{10,}))";
        String juxstaposedVideoId = null;

        Matcher m = Pattern.compile(pattern).matcher(url);

        if (m.find()) {
            juxstaposedVideoId = m.group(1) != null ? m.group(1) : m.group(2);
        }

        return juxstaposedVideoId;
    }

    /**
     * Background job that turns one video id into a list of selected formats. Its fields are
     * per-run state shared by the helper methods: the player script URL and id, the downloaded
     * player code, the merged stream list, the per-itag spec map and the output formats. The
     * output list is never cleared, so each instance serves a single id.
     */
    private static class IeExtractorTask extends ClaVideoExtractor.BaseExtractorAsyncTask {
        /**
         * Player script URL, taken from the first API client that reports one or else from the
         * watch page; both signature decryption and n-parameter rewriting need it.
         */
        private String player_url = null;
        /**
         * player_id and code keep the player id and script text after first use; once code is
         * non-empty, _get_player_code returns it without a download.
         */
        private String player_id = "";
        private String code = "";
        /**
         * Player script text keyed by player id, so a second lookup for the same id skips the
         * download.
         */
        private final JSONObject _code_cache = new JSONObject();

        private String video_title;
        /**
         * Output list handed to finishWithMakeVideoInfo: selected video entries first, then at
         * most one mp4 and one webm DASH audio entry appended at the end.
         */
        private final JSONArray formats = new JSONArray();
        /**
         * Per-itag details (filesize, format_note, fps, height, width) keyed by the itag string;
         * getJsonDictFromData copies them into each output entry.
         */
        private final JSONObject formats_spec = new JSONObject();
        /**
         * Raw format objects merged from every client's streamingData, reset at the start of each
         * API pass and de-duplicated by itag before parsing.
         */
        private JSONArray stream_formats = new JSONArray();
        private JSONObject video_info = null;
        private JSONObject player_response = null;
        private JSONObject ytplayer_config = null;

        /**
         * Set only when an API pass ends with a non-empty formats list; onPostExecute passes it on
         * so finishWithMakeVideoInfo builds the video list rather than retrying.
         */
        private boolean isParseSuccess = false;

        // {itag, type[video(0), dash mp4(1), dash webm(2)]}, grouped by quality level
        private final int[][][] videoItags = {
                {{160, 1}, {278, 2}, {394, 1}, {17, 0}},
                {{133, 1}, {242, 2}, {395, 1}, {5, 0}, {6, 0}},
                {{134, 1}, {167, 2}, {243, 2}, {396, 1}, {43, 0}, {34, 0}, {18, 0}},
                {{135, 1}, {168, 2}, {218, 2}, {219, 2}, {244, 2}, {245, 2}, {246, 2}, {397, 1}, {44, 0}, {35, 0}, {59, 0}, {78, 0}},
                {{136, 1}, {298, 1}, {169, 2}, {247, 2}, {302, 2}, {398, 1}, {102, 0}, {84, 0}, {95, 0}, {45, 0}, {22, 0}},
                {{137, 1}, {299, 1}, {170, 2}, {248, 2}, {303, 2}, {399, 1}, {85, 0}, {96, 0}, {46, 0}, {37, 0}},
                {{264, 1}, {271, 2}, {308, 2}},
                {{266, 1}, {272, 2}, {313, 2}, {315, 2}},
                {{138, 1}},
                {{38, 0}}
        };

        /**
         * DASH audio itags by container. parseUtubeVideo scans each list from its last element
         * back to its first and takes the first one the streams offer, so 258 beats 140 for mp4
         * and 251 beats 249 for webm. The videoItags table above holds one row per quality level,
         * lowest first, each pair being an itag and its type.
         */
        private final int[] dashMp4AudioItags = {139, 140, 141, 256, 258};
        private final int[] dashWebmAudioItags = {171, 172, 249, 250, 251};

        /**
         * visitor_data is filled once from the page config or a player response and sent as
         * X-Goog-Visitor-Id; video_webpage holds the watch-page HTML that parseUtubeVideo searches
         * for a player URL.
         */
        private String visitor_data = "";
        private String video_webpage = "";

        IeExtractorTask(ClaVideoExtractorUtube obj) {
            super(obj);
        }

        /**
         * Turns an encrypted s value into a signature by loading the player code for the current
         * player id and running Cipher over it. Any failure is logged and yields an empty string,
         * which makes getJsonDictFromData drop the format.
         */
        private String _decrypt_signature(String encrypt_sign) {
            String sign = "";
            try {
                player_id = _extract_player_info();
                code = _get_player_code(player_id);
                Cipher cipher = new Cipher(code, player_id);
                sign = cipher.getSignature(encrypt_sign);
            } catch (Exception e) {
                Log.e("Utube Decrypt", "decrypt signature: ", e);
            }
            return sign;
        }

        /**
         * Returns the stored player_id if set; otherwise tries three patterns in order against
         * player_url, e.g. .../s/player/abcd1234/player_ias.vflset/en_US/base.js yields abcd1234
         * from the first. Returns null when none matches.
         */
        private String _extract_player_info() {
            if (!TextUtils.isEmpty(player_id)) {
                return player_id;
            }

            String[] _player_re = {
                    "/s/player/([a-zA-Z0-9_-]{8,})/player",
                    "/([a-zA-Z0-9_-]{8,})/player(?:_ias\\.vflset(?:/[a-zA-Z]{2,3}_[a-zA-Z]{2,3})?|-plasma-ias-(?:phone|tablet)-[a-z]{2}_[A-Z]{2}\\.vflset)/base\\.js$",
                    "\\b(vfl[a-zA-Z0-9_-]+)\\b.*?\\.js$"
            };

            for (String pattern : _player_re) {
                String id = getFirstGroupPatternWithDetails(player_url, Pattern.compile(pattern));
                if (!TextUtils.isEmpty(id)) return id;
            }

            return null;
        }

        private String _extract_player_url(String webpage) {
            ArrayList<String> patterns = new ArrayList<>();
            patterns.add("\"(?:PLAYER_JS_URL|jsUrl)\"\\s*:\\s*\"([^\"]+)\"");

            String player_url = _search_regex(patterns, webpage);
            if (TextUtils.isEmpty(player_url)) {
                return null;
            }

            if (player_url.startsWith("//")) {
                player_url = "https:" + player_url;
            } else if (!Pattern.compile("https?://").matcher(player_url).find()) {
                try {
                    URL client_url = new URL("https://www.youtube.com");
                    player_url = new URL(client_url, player_url).toString();
                } catch (Exception ex) {
                    // If URL resolution throws, plain concatenation with the site root is the
                    // fallback.
                    player_url = "https://www.youtube.com" + player_url;
                }
            }

            return player_url.replace("\\", "");
        }

        /**
         * Extracts ytInitialPlayerResponse from page HTML, trying the variant that requires an end
         * marker before the looser one; a missing match or bad JSON gives null.
         */
        private JSONObject _extract_yt_initial_variable(String webpage) {
            try {
                String pattern = String.format(
                        "%s\\s*%s",
                        getPattern(RequestKeys.initialPlayerResponsePattern, "ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\})\\s*;"),
                        getPattern(RequestKeys.initialDataEndPattern, "(?:var\\s+meta|</script|\\n)")
                );
                ArrayList<String> patterns = new ArrayList<>();
                patterns.add(pattern);
                patterns.add(getPattern(RequestKeys.initialPlayerResponsePattern, "ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\})\\s*;"));
                String json = _search_regex(patterns, webpage);
                if (!TextUtils.isEmpty(json)) {
                    return new JSONObject(json);
                }
            } catch (Exception e) {
                Log.e("Utube yt_initial", "extract yt initial variable: ", e);
            }
            return null;
        }

        /**
         * Builds an Authorization value from the WebView cookies for the site. Each present
         * SAPISID-type cookie is hashed as 'timestamp value origin' with AppUtils.hashString, and
         * the three parts are joined. Returns an empty string when SAPISID is absent or anything
         * fails, for example when no cookies are stored and split runs on null;
         * extractUrlFromAuthedApi treats that empty value as no session.
         */
        private String _generate_sapisidhash_header() {

            String sapisid = "";
            String sapisid_1p = "";
            String sapisid_3p = "";
            String authorizationToken = "";
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie("https://www.youtube.com");

                // Cookies arrive as 'name=value; name=value'; each pair is split on '=' and only
                // the three names below are kept. One of those names with no value throws on index
                // 1 and ends the whole build with an empty result.
                String[] strCookie = cookies.split(";");
                for (String keyVal : strCookie) {
                    String key = keyVal.split("=")[0].trim();
                    if (TextUtils.equals(key, "SAPISID")) {
                        sapisid = keyVal.split("=")[1].trim();
                    } else if (TextUtils.equals(key, "__Secure-1PAPISID")) {
                        sapisid_1p = keyVal.split("=")[1].trim();
                    } else if (TextUtils.equals(key, "__Secure-3PAPISID")) {
                        sapisid_3p = keyVal.split("=")[1].trim();
                    }
                }

                if (!TextUtils.isEmpty(sapisid)) {
                    // Seconds since the epoch; the same timestamp goes into every hash and into
                    // each 'T_hash' part, e.g. T=1000 gives 'SAPISIDHASH 1000_<hash> SAPISID1PHASH
                    // 1000_<hash> ...'.
                    long timestamp_now = new Date().getTime() / 1000L;
                    String hash_key = AppUtils.hashString(String.format(Locale.US, "%d %s %s", timestamp_now, sapisid, "https://www.youtube.com"));
                    // secure cookies fall back to the SAPISID hash when missing or identical
                    String hash_key_1p = !TextUtils.isEmpty(sapisid_1p) && !sapisid_1p.equals(sapisid)
                            ? AppUtils.hashString(String.format(Locale.US, "%d %s %s", timestamp_now, sapisid_1p, "https://www.youtube.com"))
                            : hash_key;
                    String hash_key_3p = !TextUtils.isEmpty(sapisid_3p) && !sapisid_3p.equals(sapisid)
                            ? AppUtils.hashString(String.format(Locale.US, "%d %s %s", timestamp_now, sapisid_3p, "https://www.youtube.com"))
                            : hash_key;
                    authorizationToken = String.format(Locale.US, "SAPISIDHASH %d_%s SAPISID1PHASH %d_%s SAPISID3PHASH %d_%s", timestamp_now, hash_key, timestamp_now, hash_key_1p, timestamp_now, hash_key_3p);
                }
            } catch (Exception ignored) {
            }

            return authorizationToken;

        }

        /**
         * Returns the player script for player_id, checking the code field first, then
         * _code_cache, then downloading player_url with the standard headers. An empty download is
         * not cached, so getString throws and the method returns null.
         */
        private String _get_player_code(String player_id) {

            String jscode;
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
            try {
                if (_code_cache.has(player_id)) {
                    return _code_cache.getString(player_id);
                }
                String html_json = super.getHtml(this.player_url, getStandardHeaderList(true), "GET", "", null);
                if (!TextUtils.isEmpty(html_json)) {
                    _code_cache.put(player_id, html_json);
                }
                jscode = _code_cache.getString(player_id);
            } catch (Exception e) {
                return null;
            }

            return jscode;
        }

        /**
         * Parses the object passed to ytcfg.set(...) in page HTML; null when absent or not valid
         * JSON. Only visitor data is read from it.
         */
        private JSONObject _get_ytplayer_config(String webpage) {
            ArrayList<String> patterns = new ArrayList<>();
            patterns.add("ytcfg\\.set\\s*\\(\\s*(\\{.+?\\})\\s*\\)\\s*;");
            String ytplayer = _search_regex(patterns, webpage);

            JSONObject ytplayer_data = null;

            try {
                if (!TextUtils.isEmpty(ytplayer)) {
                    ytplayer_data = new JSONObject(ytplayer);
                }
            } catch (Exception ignored) {
            }

            return ytplayer_data;
        }

        /**
         * Rewrites the n query parameter of every output format through Cipher.getNSig. The cipher
         * is built once, on the first URL that has an n value, and results are cached per n value,
         * so formats sharing one n cost one call. An empty result or one starting with
         * enhanced_except leaves the URL unchanged, and any exception stops the loop with later
         * formats untouched.
         */
        private void _unthrottle_format_urls() {
            try {
                JSONObject n_sig_cache = new JSONObject();
                Cipher cipher = null;
                for (int i = 0; i < formats.length(); i++) {
                    JSONObject format = formats.getJSONObject(i);
                    JSONObject query = compat_parse_qs(new URL(format.getString("url")).getQuery());
                    String n_val = query.optString("n");
                    if (TextUtils.isEmpty(n_val)) continue;

                    if (cipher == null) {
                        player_id = _extract_player_info();
                        code = _get_player_code(player_id);
                        cipher = new Cipher(code, player_id);
                    }

                    String n_signature = n_sig_cache.optString(n_val);
                    if (TextUtils.isEmpty(n_signature)) {
                        n_signature = cipher.getNSig(n_val);
                        Log.e("Utube", String.format(">>>>>>>>> getNSig %s->%s", n_val, n_signature));
                        if (!TextUtils.isEmpty(n_signature)) {
                            n_sig_cache.put(n_val, n_signature);
                        }
                    }

                    if (TextUtils.isEmpty(n_signature)) continue;
                    if (n_signature.startsWith("enhanced_except")) continue;

                    query.put("n", n_signature);
                    // The whole query is rebuilt from the parsed map, so only the n value changes
                    // in content; parameter order follows the map's key iteration.
                    format.put("url", update_url_query(format.getString("url"), query));
                }
            } catch (Exception e) {
                Log.e("Utube unthrottle", "unthrottle format urls: ", e);
            }
        }

        /**
         * Appends the formats and adaptiveFormats arrays of one player response to stream_formats.
         * Responses asking for age sign-in, or showing a trailer video id on their error screen,
         * add nothing.
         */
        private void appendStreamData(JSONObject player_response) {
            if (null == player_response) return;

            try {
                JSONObject playabilityStatus = player_response.optJSONObject("playabilityStatus");
                if (playabilityStatus != null) {
                    String reason = playabilityStatus.optString("reason");
                    // The exact English reason text is compared; any other wording does not stop
                    // the append.
                    if (reason.equals("Sign in to confirm your age")) return;

                    if (playabilityStatus.has("errorScreen")) {
                        JSONObject errorScreen = playabilityStatus.getJSONObject("errorScreen");
                        // An error screen without the trailer renderer throws here; the catch then
                        // lets that response's streaming data, if any, be appended.
                        JSONObject playerLegacyDesktopYpcTrailerRenderer = errorScreen.getJSONObject("playerLegacyDesktopYpcTrailerRenderer");
                        if (!TextUtils.isEmpty(playerLegacyDesktopYpcTrailerRenderer.getString("trailerVideoId"))) return;
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                if (player_response.has("streamingData")) {
                    JSONObject streamingData = player_response.getJSONObject("streamingData");
                    if (streamingData.has("formats")) {
                        JSONArray formats = streamingData.getJSONArray("formats");
                        for (int k = 0; k < formats.length(); k++) {
                            JSONObject format = formats.getJSONObject(k);
                            stream_formats.put(format);
                        }
                    }

                    if (streamingData.has("adaptiveFormats")) {
                        JSONArray formats = streamingData.getJSONArray("adaptiveFormats");
                        for (int k = 0; k < formats.length(); k++) {
                            JSONObject format = formats.getJSONObject(k);
                            stream_formats.put(format);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("Utube appendStreamData", "streamingData adaptiveFormats: ", e);
            }
        }

        /**
         * Unauthenticated pass: every configured client is asked for player data, each response's
         * title and streams are gathered, and the merged, de-duplicated streams are turned into
         * formats. One failing client is logged and skipped. Returns the video id only when
         * parsing yields a non-empty formats list, and sets isParseSuccess then.
         */
        private String extractUrlFromApi(String[] params) {
            Log.d("Utube", "Url extract using api. start");
            String video_id = params[0];
            String webpage_url = "https://www.youtube.com/watch?v=" + video_id;

            try {
                String clients = getPattern(RequestKeys.apiClients, _default_api_clients);
                JSONArray jsonArray = new JSONArray(clients);
                // Starts a fresh stream list for this pass so an earlier pass's raw streams are
                // not mixed in.
                stream_formats = new JSONArray();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Log.d("Utube", "Url extract using api. client=" + i);
                        // Cleared per client, so after the loop player_response is the last
                        // client's answer or null if that request failed.
                        player_response = null;
                        JSONObject data = jsonArray.getJSONObject(i);
                        JSONObject header = new JSONObject();
                        header.put("X-Goog-Visitor-Id", getVisitorData());
                        Utube utube = new Utube(webpage_url, data, header);
                        // Only the first client that reports a player script sets player_url;
                        // later clients keep it.
                        if (player_url == null) {
                            player_url = utube.getYtPlayerJs();
                        }
                        player_response = utube.getVidInfo();
                        getTitle(video_id);
                        appendStreamData(player_response);
                    } catch (Exception e) {
                        Log.e("Utube extractUrlFromApi", "JSONObject: ", e);
                    }
                }

                // De-duplicate before parsing, since parseUtubeVideo keys by itag and
                // removeDuplicateItags decides which copy of a repeated itag survives. The first
                // argument is the watch-page HTML, which parseUtubeVideo searches when it still
                // needs a player URL.
                stream_formats = removeDuplicateItags(stream_formats);
                String _video_id = parseUtubeVideo(video_webpage, video_id);
                if (_video_id == null || _video_id.isEmpty()) return null;
                if (formats == null || formats.length() == 0) return null;

                Log.d("Utube", "Url extract using api. end");
                isParseSuccess = true;
                return video_id;
            } catch (Exception e) {
                Log.e("Utube extractUrlFromApi", "Url extract using api: ", e);
            }

            return null;
        }

        /**
         * Same flow as extractUrlFromApi but signed in: it needs a SAPISIDHASH value from stored
         * cookies and sends it with X-Origin and the cookies for the input URL on every client
         * request. Without that value it returns null at once.
         */
        private String extractUrlFromAuthedApi(String[] params) {
            Log.d("Utube", "Url extract using authed api. start");
            String video_id = params[0];
            String webpage_url = "https://www.youtube.com/watch?v=" + video_id;

            try {
                String _sapisidhash_header = _generate_sapisidhash_header();
                if (TextUtils.isEmpty(_sapisidhash_header)) {
                    return null;
                }
                JSONObject header = new JSONObject();
                header.put("Authorization", _sapisidhash_header);
                header.put("X-Origin", "https://www.youtube.com");
                CookieManager cookieManager = CookieManager.getInstance();
                // The cookie header uses the cookies stored for the original input URL, which can
                // differ from the fixed origin used for the hash.
                String cookies = cookieManager.getCookie(weakReference.get().inputUrl);
                if (!TextUtils.isEmpty(cookies)) {
                    header.put("cookie", cookies);
                }

                String clients = getPattern(RequestKeys.authedApiClients, _default_authed_api_clients);
                JSONArray jsonArray = new JSONArray(clients);
                stream_formats = new JSONArray();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        Log.d("Utube", "Url extract using authed api. client=" + i);
                        player_response = null;
                        JSONObject data = jsonArray.getJSONObject(i);
                        Utube tube = new Utube(webpage_url, data, header);
                        player_response = tube.getVidInfo();
                        if (player_url == null) {
                            player_url = tube.getYtPlayerJs();
                        }
                        getTitle(video_id);
                        appendStreamData(player_response);
                    } catch (Exception e) {
                        Log.e("Utube extractAuthedApi", "JSONObject: ", e);
                    }
                }

                stream_formats = removeDuplicateItags(stream_formats);
                String _video_id = parseUtubeVideo(video_webpage, video_id);
                if (_video_id == null || _video_id.isEmpty()) return null;
                if (formats == null || formats.length() == 0) return null;
                Log.d("Utube", "Url extract using authed api. end");
                isParseSuccess = true;

                return video_id;
            } catch (Exception e) {
                Log.e("Utube extractAuthedApi", "Url extract using authed api: ", e);
            }

            return null;
        }

        /**
         * Sets video_title from player_response.videoDetails.title, once only: later calls return
         * early, and a response whose videoId differs from the requested id is ignored, so another
         * video's details cannot name this one.
         */
        private void getTitle(String video_id) {
            if (player_response == null) {
                return;
            }
            try {
                if (!TextUtils.isEmpty(video_title)) {
                    return;
                }
                JSONObject videoDetails = null;
                if (player_response != null && player_response.has("videoDetails")) {
                    videoDetails = player_response.getJSONObject("videoDetails");
                }

                if (videoDetails != null) {
                    if (videoDetails.has("videoId")) {
                        String videoId = videoDetails.getString("videoId");
                        if (!TextUtils.equals(videoId, video_id)) return;
                    }
                    if (videoDetails.has("title")) {
                        video_title = videoDetails.getString("title");
                    }
                }

            } catch (Exception e) {
                Log.e("Utube getTitle", "videoDetails title: ", e);
            }
        }

        /**
         * Returns visitor_data, filling it on first need: the ytcfg INNERTUBE_CONTEXT client value
         * is tried first, then the current player_response. The result may stay empty, in which
         * case the next call tries again.
         */
        private String getVisitorData() {
            if (TextUtils.isEmpty(visitor_data)) {
                try {
                    extractVisitorDataFromYtcfg(ytplayer_config);
                } catch (Exception e) {
                    Log.e("Utube getVisitorData", "extract visitor data from Ytcfg: ", e);
                }

                if (TextUtils.isEmpty(visitor_data)) {
                    extractVisitorDataFromPlayerResponse(player_response);
                }
            }

            return visitor_data;
        }

        /**
         * Looks for a serviceTrackingParams param whose key is visitor_data and takes its value,
         * returning at the first hit; if none is found, responseContext.visitorData is used when
         * present.
         */
        private void extractVisitorDataFromPlayerResponse(JSONObject player_response) {
            try {
                if (player_response == null) return;
                if (!player_response.has("responseContext")) return;

                JSONObject responseContext = player_response.optJSONObject("responseContext");
                if (responseContext == null) return;

                if (responseContext.has("serviceTrackingParams")) {
                    JSONArray serviceTrackingParams = responseContext.optJSONArray("serviceTrackingParams");
                    if (serviceTrackingParams != null) {
                        for (int k = 0; k < serviceTrackingParams.length(); k++) {
                            JSONObject serviceTrackingParam = serviceTrackingParams.getJSONObject(k);
                            if (serviceTrackingParam.has("params")) {
                                JSONArray params = serviceTrackingParam.optJSONArray("params");
                                if (params == null) continue;
                                for (int m = 0; m < params.length(); m++) {
                                    JSONObject param = params.getJSONObject(m);
                                    if (param.has("key") && TextUtils.equals(param.optString("key"), "visitor_data")) {
                                        visitor_data = param.optString("value");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                if (responseContext.has("visitorData")) {
                    visitor_data = responseContext.optString("visitorData");
                }

            } catch (Exception e) {
                Log.e("Utube responseContext", "responseContext visitorData: ", e);
            }
        }

        /**
         * Reads INNERTUBE_CONTEXT.client.visitorData from the ytcfg object; any missing level
         * leaves visitor_data unchanged.
         */
        private void extractVisitorDataFromYtcfg(JSONObject ytplayer_config) {
            try {
                if (ytplayer_config == null) return;
                if (!ytplayer_config.has("INNERTUBE_CONTEXT")) return;

                JSONObject INNERTUBE_CONTEXT = ytplayer_config.optJSONObject("INNERTUBE_CONTEXT");
                if (INNERTUBE_CONTEXT == null) return;

                if (INNERTUBE_CONTEXT.has("client")) {
                    JSONObject client = INNERTUBE_CONTEXT.optJSONObject("client");
                    if (client != null && client.has("visitorData")) {
                        visitor_data = client.optString("visitorData");
                    }
                }

            } catch (Exception e) {
                Log.e("Utube extractVisitor", "INNERTUBE_CONTEXT client visitorData: ", e);
            }
        }

        /**
         * Builds the output formats from stream_formats: it records a spec per itag, maps each
         * usable itag to its URL and parsed query, picks DASH audio, chooses one video itag per
         * quality level from videoItags, converts choices with getJsonDictFromData, and then
         * rewrites n parameters. Returns the id on success, an empty string when there is nothing
         * to parse or an exception occurs, and null for the multifeed, rental and rtmpe cases. The
         * url parameter receives page HTML from both callers.
         */
        private String parseUtubeVideo(String url, String video_id) {
            String _video_id = "";

            try {
                // Nothing at all to parse yields an empty string, which both API passes treat as
                // failure.
                if (video_info == null && player_response == null && stream_formats.length() == 0) {
                    return _video_id;
                }
                if (video_info == null) {
                    video_info = new JSONObject();
                }

                // A multifeed or rental marker ends parsing with null before any format is added.
                if (video_info.has("multifeed_metadata_list") || video_info.has("ypc_video_rental_bar_text")) {
                    return null;
                }

                // An rtmp connection becomes a single _rtmp format and skips the stream mapping
                // below.
                if (video_info.has("conn") && video_info.getString("conn").startsWith("rtmp")) {
                    JSONObject jsonDict = new JSONObject();
                    jsonDict.put("format_id", "_rtmp");
                    jsonDict.put("protocol", "rtmp");
                    jsonDict.put("url", video_info.getString("conn"));
                    jsonDict.put("player_url", player_url);
                    formats.put(jsonDict);
                } else if (stream_formats.length() > 0
                        || video_info.has("url_encoded_fmt_stream_map")
                        && !TextUtils.isEmpty(video_info.getString("url_encoded_fmt_stream_map"))
                        || video_info.has("adaptive_fmts")
                        && !TextUtils.isEmpty(video_info.getString("adaptive_fmts"))) {

                    String encoded_url_map = "";
                    if (video_info.has("url_encoded_fmt_stream_map")) {
                        encoded_url_map = video_info.getString("url_encoded_fmt_stream_map");
                    }

                    if (video_info.has("adaptive_fmts")) {
                        encoded_url_map += "," + video_info.has("adaptive_fmts");
                    }
                    if (encoded_url_map.contains("rtmpe%3Dyes")) {
                        return null;
                    }

                    if (video_info.has("fmt_list") && !TextUtils.isEmpty(video_info.getString("fmt_list"))) {
                        String fmt_list = video_info.getString("fmt_list");
                        if (TextUtils.isEmpty(fmt_list)) {
                            String[] fmt_list_ary = fmt_list.split("/");
                            for (String code_res : fmt_list_ary) {
                                String[] code_res_list = code_res.split("/");
                                if (code_res_list.length <= 1) continue;
                                String code = code_res_list[0];
                                String[] resolution_list = code_res_list[1].split("x");
                                if (resolution_list.length != 2) continue;

                                JSONObject data = new JSONObject();
                                data.put("format_note", code_res_list[1]);
                                data.put("width", resolution_list[0]);
                                data.put("height", resolution_list[1]);

                                formats_spec.put(code, data);
                            }
                        }
                    }


                    // Spec per itag from the stream objects: contentLength as filesize,
                    // qualityLabel or else quality as format_note, and fps, height and width, each
                    // 0 when absent. A later stream with the same itag overwrites an earlier one.
                    for (int i = 0; i < stream_formats.length(); i++) {
                        JSONObject format = stream_formats.getJSONObject(i);
                        if (!format.has("itag") || TextUtils.isEmpty(format.getString("itag"))) continue;

                        String code = format.getString("itag");
                        String format_note = "";
                        if (format.has("qualityLabel")) {
                            format_note = format.getString("qualityLabel");
                        } else if (format.has("quality")) {
                            format_note = format.getString("quality");
                        }

                        long filesize = 0;
                        if (format.has("contentLength")) {
                            filesize = format.getLong("contentLength");
                        }
                        int fps = 0;
                        if (format.has("fps")) {
                            fps = format.getInt("fps");
                        }
                        int height = 0;
                        if (format.has("height")) {
                            height = format.getInt("height");
                        }

                        int width = 0;
                        if (format.has("width")) {
                            width = format.getInt("width");
                        }

                        JSONObject spec = new JSONObject();
                        spec.put("filesize", filesize);
                        spec.put("format_note", format_note);
                        spec.put("fps", fps);
                        spec.put("height", height);
                        spec.put("width", width);

                        formats_spec.put(code, spec);
                    }

                    // Maps each itag string to {url, url_data, has_cipher}. url_data holds the
                    // parsed signatureCipher fields (such as s, sp and url) or the parsed query of
                    // a direct URL, so clen and quality can be read from it later.
                    JSONObject url_data_dic = new JSONObject();

                    for (int i = 0; i < stream_formats.length(); i++) {
                        JSONObject format = stream_formats.getJSONObject(i);
                        // Streams that declare DRM families are left out entirely.
                        if (format.has("drmFamilies") || format.has("drm_families"))
                            continue;
                        String urlData = "";
                        if (format.has("url")) {
                            urlData = format.getString("url");

                        }
                        // A url that AppUtils.isValidUrl rejects is treated as missing, so the
                        // signatureCipher path is tried instead.
                        if (!AppUtils.isValidUrl(urlData))
                            urlData = "";
                        JSONObject qs = null;
                        JSONObject urlDict = new JSONObject();

                        // No usable direct URL: decode the url inside signatureCipher and mark the
                        // entry has_cipher no, which is the value getJsonDictFromData checks
                        // before adding a signature. An entry whose cipher has no decodable url is
                        // dropped.
                        if (TextUtils.isEmpty(urlData)) {
                            if (format.has("signatureCipher")) {
                                qs = compat_parse_qs(format.getString("signatureCipher"));
                                if (qs != null && qs.has("url")) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        urlData = URLDecoder.decode(qs.getString("url"), StandardCharsets.UTF_8);
                                    } else {
                                        try {
                                            urlData = URLDecoder.decode(qs.getString("url"), StandardCharsets.UTF_8.name());
                                        } catch (UnsupportedEncodingException e) {
                                            Log.e("Utube URLDecoder", "get string", e);
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(urlData)) continue;
                            }
                            urlDict.put("has_cipher", "no");

                        } else {
                            Uri uri = Uri.parse(urlData);
                            String query = uri.getQuery();
                            if (TextUtils.isEmpty(query)) query = "";
                            qs = compat_parse_qs(query);

                            urlDict.put("has_cipher", "yes");
                        }

                        // The itag comes from the stream object first, then from the parsed query;
                        // entries with neither are skipped.
                        String itag;
                        if (format.has("itag")) {
                            itag = format.getString("itag");
                        } else if (qs != null && qs.has("itag")) {
                            itag = qs.getString("itag");
                        } else {
                            continue;
                        }

                        if (TextUtils.isEmpty(itag)) continue;
                        urlDict.put("url", urlData);
                        urlDict.put("url_data", qs);

                        url_data_dic.put(itag, urlDict);
                    }

                    ArrayList<JSONObject> dashjsonlist = new ArrayList<>();
                    ArrayList<String> dashitaglist = new ArrayList<>();
                    // all_quality_enable from the app config decides whether the two lowest
                    // quality levels are eligible; useDashAudio decides whether any DASH video can
                    // be chosen at all, since DASH video without matching audio is skipped.
                    boolean allQuality = MovieBoxApplication.getInstance().getConfigInt("all_quality_enable", 1) == 1;
                    boolean bUseDashAudio = getPattern(RequestKeys.useDashAudio, "NO").equals("YES");

                    JSONObject dashWebMAudio = null;
                    String dashWebMAudioItag = null;
                    JSONObject dashMp4Audio = null;
                    String dashMp4AudioItag = null;

                    // Finds the preferred webm and mp4 audio entries and tags them with their
                    // _format_type; the inner loop stops at the first matching key and the outer
                    // loop at the first itag found.
                    if (bUseDashAudio) {
                        // pick the last listed audio itag that is available
                        for (int i = dashWebmAudioItags.length; i > 0; i--) {
                            int itag = dashWebmAudioItags[i - 1];

                            for (Iterator<String> iterator = url_data_dic.keys(); iterator.hasNext(); ) {
                                String k = iterator.next();
                                if (Integer.parseInt(k) == itag) {
                                    dashWebMAudio = url_data_dic.getJSONObject(k);
                                    dashWebMAudio.put("_format_type", "dash webm audio");
                                    dashWebMAudioItag = k;
                                    break;
                                }
                            }

                            if (dashWebMAudioItag != null) {
                                break;
                            }
                        }


                        for (int i = dashMp4AudioItags.length; i > 0; i--) {
                            int itag = dashMp4AudioItags[i - 1];

                            for (Iterator<String> iterator = url_data_dic.keys(); iterator.hasNext(); ) {
                                String k = iterator.next();
                                if (Integer.parseInt(k) == itag) {
                                    dashMp4Audio = url_data_dic.getJSONObject(k);
                                    dashMp4Audio.put("_format_type", "dash mp4 audio");
                                    dashMp4AudioItag = k;
                                    break;
                                }
                            }

                            if (dashMp4AudioItag != null) {
                                break;
                            }
                        }
                    }

                    int start;

                    if (allQuality) {
                        start = 0;
                    } else {
                        start = 2;
                    }

                    // Highest level considered: index 9 on Android 10 (Q) and above, index 7
                    // below, which leaves levels 8 and 9 out on older systems. start is 0 with all
                    // quality enabled, else 2, so on a pre-Q device with the flag off, levels 7
                    // down to 2 are scanned.
                    int end = videoItags.length - (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 1 : 3);

                    // Walks levels from highest to lowest and, within a level, itags in listed
                    // priority order; the first priority that yields a usable itag ends that
                    // level, so at most one format is chosen per level. Example: where only 137
                    // (dash mp4) and 37 (plain) are offered, 137 is picked when mp4 audio was
                    // found and it has a size, else 37 is.
                    for (int level = end; level >= start; level--) {
                        boolean selected = false;

                        for (int priority = 0; priority < videoItags[level].length; priority++) {
                            for (Iterator<String> iterator = url_data_dic.keys(); iterator.hasNext(); ) {
                                String code = iterator.next();

                                // dash video is skipped when no matching dash audio is available
                                boolean skip = false;
                                if (videoItags[level][priority][1] != 0 && (!bUseDashAudio
                                        || videoItags[level][priority][1] == 1 && TextUtils.isEmpty(dashMp4AudioItag)
                                        || videoItags[level][priority][1] == 2 && TextUtils.isEmpty(dashWebMAudioItag))) {
                                    skip = true;
                                }

                                if (Integer.parseInt(code) == videoItags[level][priority][0] && !skip) {
                                    JSONObject urlData = url_data_dic.getJSONObject(code);
                                    long filesize = 0;
                                    String formatType = "";
                                    if (videoItags[level][priority][1] != 0) {
                                        JSONObject data = urlData.getJSONObject("url_data");
                                        if (data.has("clen")) {
                                            filesize = data.getLong("clen");
                                        } else if (formats_spec.has(code)) {
                                            JSONObject spec = formats_spec.getJSONObject(code);
                                            if (spec.has("filesize")) {
                                                filesize = spec.getLong("filesize");
                                            }
                                        }
                                        // DASH choices need a known size, from the clen query
                                        // value or the spec's filesize; a size of 0 skips this
                                        // itag so a lower priority can be tried.
                                        if (filesize == 0) continue;
                                        if (videoItags[level][priority][1] == 1) formatType = "dash/mp4";
                                        else if (videoItags[level][priority][1] == 2)
                                            formatType = "dash/webm";
                                    } else {
                                        formatType = "video/mp4";
                                    }

                                    dashitaglist.add(code);
                                    urlData.put("_format_type", formatType);
                                    dashjsonlist.add(urlData);
                                    Log.d("Utube", String.format("parseUtubeVideo selected itag=%s type=%s level=%d priority=%d", code, formatType, level, priority));
                                    selected = true;
                                }
                            }
                            if (selected) {
                                break;
                            }
                        }
                    }

                    // Converts each choice into an output entry. A DASH video is kept only if
                    // audio of the same container converts too; that audio is converted on the
                    // first DASH video of its kind that needs it and then reused.
                    if (!dashjsonlist.isEmpty()) {
                        JSONObject mp4DashAudio = null;
                        JSONObject webmDashAudio = null;

                        for (int k = 0; k < dashjsonlist.size(); k++) {
                            JSONObject jsonObject = getJsonDictFromData(url, dashjsonlist.get(k), dashitaglist.get(k));
                            if (jsonObject != null) {
                                if (jsonObject.getString("_format_type").equals("dash/mp4")) {
                                    if (mp4DashAudio == null && dashMp4AudioItag != null) {
                                        // dash Mp4 audio
                                        mp4DashAudio = getJsonDictFromData(url, dashMp4Audio, dashMp4AudioItag);
                                    }
                                    if (mp4DashAudio != null) {
                                        formats.put(jsonObject);
                                    }
                                } else if (jsonObject.getString("_format_type").equals("dash/webm")) {
                                    if (webmDashAudio == null && dashWebMAudioItag != null) {
                                        // dash WebM audio
                                        webmDashAudio = getJsonDictFromData(url, dashWebMAudio, dashWebMAudioItag);
                                    }
                                    if (webmDashAudio != null) {
                                        formats.put(jsonObject);
                                    }
                                } else {
                                    formats.put(jsonObject);
                                }

                            }
                        }
                        // Audio entries go after all video entries, and only when at least one
                        // format was kept; finishWithMakeVideoInfo finds them by scanning from the
                        // end.
                        if (formats.length() > 0) {
                            if (mp4DashAudio != null) {
                                formats.put(mp4DashAudio);
                            }
                            if (webmDashAudio != null) {
                                formats.put(webmDashAudio);
                            }
                        }
                    }
                }

                // No client gave a player script: fall back to a URL found in the watch-page HTML.
                if (TextUtils.isEmpty(player_url)) {
                    player_url = _extract_player_url(url);
                }

                // n rewriting runs only with a player URL and when unthrottleEnabled is YES, its
                // default.
                if (!TextUtils.isEmpty(player_url) && getPattern(RequestKeys.unthrottleEnabled, "YES").equals("YES")) {
                    _unthrottle_format_urls();
                }

                // Reaching here counts as success even if no format was added; both API passes
                // check formats separately.
                _video_id = video_id;
            } catch (Exception e) {
                Log.e("Utube parseVideo", "parser video: ", e);
                return "";
            }

            return _video_id;
        }

        /**
         * Converts one url_data_dic entry into an output format: adds a signature when the entry
         * is marked has_cipher no, ensures ratebypass, and fills quality, file_size, player_url,
         * _format_type and the itag's spec fields. Returns null when no player URL can be found,
         * decryption yields nothing, or any field access throws. url carries page HTML for the
         * player-URL fallbacks.
         */
        private JSONObject getJsonDictFromData(String url, JSONObject playerInfo, String code) {
            JSONObject jsonDict = null;
            String urlData = "";
            try {
                String userCipher = playerInfo.getString("has_cipher");
                urlData = playerInfo.getString("url");
                JSONObject urlDict = playerInfo.getJSONObject("url_data");
                if (userCipher.equals("no")) {

                    // Player URL fallbacks: the PLAYER_JS_URL or jsUrl value from the page,
                    // percent-decoded, else the url field inside ytplayer.config.
                    if (player_url == null) {
                        player_url = _extract_player_url(url);
                        if (player_url != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                player_url = URLDecoder.decode(player_url, StandardCharsets.UTF_8);
                            } else {
                                try {
                                    player_url = URLDecoder.decode(player_url, StandardCharsets.UTF_8.name());
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("Utube URLDecoder", "player url", e);
                                }
                            }
                        } else {
                            String code_json = getFirstGroupPatternWithDetails(url, Pattern.compile("ytplayer\\.config.*?\"url\"\\s*:\\s*\"([^\"]+)\""));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                player_url = URLDecoder.decode(code_json, StandardCharsets.UTF_8);
                            } else {
                                try {
                                    player_url = URLDecoder.decode(code_json, StandardCharsets.UTF_8.name());
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("Utube URLDecoder", "js player url", e);
                                }
                            }

                        }
                    }

                    if (player_url == null) {
                        return null;
                    }

                    String signature;

                    // A plain sig is appended as signature directly; an encrypted s is decrypted
                    // and appended under the name in sp, or signature when sp is empty, e.g.
                    // sp=sig gives &sig=<value>.
                    if (urlDict.has("sig")) {
                        signature = urlDict.getString("sig");
                        urlData += "&signature=" + signature;
                    } else if (urlDict.has("s")) {
                        String s = urlDict.getString("s");
                        signature = _decrypt_signature(s);
                        Log.e("Utube", String.format(">>>>>>>>> _decrypt_signature %s->%s", s, signature));

                        String sp = "";
                        if (urlDict.has("sp")) {
                            try {
                                sp = urlDict.getString("sp");
                            } catch (JSONException ignored) {
                            }
                        }
                        if (TextUtils.isEmpty(sp)) {
                            sp = "signature";
                        }

                        if (TextUtils.isEmpty(signature)) {
                            return null;
                        } else {
                            urlData += String.format("&%s=%s", sp, signature);
                        }
                    }
                }

                // ratebypass=yes is appended unless the URL already mentions ratebypass in any
                // form.
                if (!urlData.contains("ratebypass")) {
                    urlData += "&ratebypass=yes";
                }

                String quality = "";
                if (urlDict.has("quality")) {
                    quality = urlDict.getString("quality");
                } else if (urlDict.has("quality_label")) {
                    quality = urlDict.getString("quality_label");
                }

                // Size preference: clen from the parsed query, then the spec's filesize, else 0.
                long file_size = 0L;
                if (urlDict.has("clen")) {
                    file_size = urlDict.getLong("clen");
                } else if (formats_spec.has(code)) {
                    JSONObject data = formats_spec.getJSONObject(code);
                    if (data.has("filesize")) {
                        file_size = data.getLong("filesize");
                    }
                }

                jsonDict = new JSONObject();
                jsonDict.put("format_id", code);
                jsonDict.put("url", urlData);
                jsonDict.put("quality", quality);
                jsonDict.put("player_url", player_url);
                jsonDict.put("file_size", file_size);
                jsonDict.put("_format_type", playerInfo.optString("_format_type", "video/mp4"));

                // Spec fields are copied as strings, so numeric values such as height arrive as
                // text in the output entry, e.g. 720 becomes "720".
                if (formats_spec.has(code)) {
                    JSONObject data = formats_spec.getJSONObject(code);
                    for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                        String k = iterator.next();
                        jsonDict.put(k, data.optString(k));
                    }
                }
            } catch (Exception e) {
                Log.e("Utube jsonDictFromData", "get json dictionary: ", e);
                return null;
            }
            return jsonDict;
        }

        /**
         * Replaces the whole query of url with the entries of query, appending each key once; a
         * value that cannot be read as a string is logged and left out.
         */
        private String update_url_query(String url, JSONObject query) {
            Uri oldUri = Uri.parse(url);
            Uri.Builder builder = oldUri.buildUpon();
            builder.clearQuery();
            for (Iterator<String> iterator = query.keys(); iterator.hasNext(); ) {
                String k = iterator.next();
                try {
                    builder.appendQueryParameter(k, query.getString(k));
                } catch (Exception e) {
                    Log.e("appendQuery", "update url query: ", e);
                }
            }
            return builder.build().toString();
        }

        /**
         * Keeps one stream object per itag. An object whose audioTrack displayName and URL both
         * contain original replaces any earlier one; otherwise the first stays unless it carries
         * &n= and a later one does not. Objects without url keep the first seen, and objects
         * without a numeric itag are logged and dropped. Example: two itag 140 streams, the first
         * with &n= and the second without, keep the second.
         */
        public JSONArray removeDuplicateItags(JSONArray inputArray) {
            HashMap<Integer, JSONObject> uniqueItags = new HashMap<>();

            for (int i = 0; i < inputArray.length(); i++) {
                try {
                    JSONObject obj = inputArray.getJSONObject(i);
                    int itag = obj.getInt("itag");
                    if (obj.has("url")) {
                        String url = obj.getString("url");
                        boolean isN = url.contains("&n=");
                        if (obj.has("audioTrack")) {
                            JSONObject audioTrack = obj.getJSONObject("audioTrack");
                            if (audioTrack.has("displayName")) {
                                String displayName = audioTrack.getString("displayName");
                                if (displayName.contains("original")) {
                                    if (url.contains("original")) {
                                        uniqueItags.put(itag, obj);
                                        continue;
                                    }
                                }
                            }
                        }

                        if (!uniqueItags.containsKey(itag)) {
                            uniqueItags.put(itag, obj);
                        } else {
                            // Replace if the current object does not have "&n=" and the previous one does
                            JSONObject previousObj = uniqueItags.get(itag);
                            if (null != previousObj) {
                                String previousUrl = previousObj.getString("url");
                                if (previousUrl.contains("&n=") && !isN) {
                                    uniqueItags.put(itag, obj);
                                }
                            }
                        }
                    } else {
                        if (!uniqueItags.containsKey(itag)) {
                            uniqueItags.put(itag, obj);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Utube removeDuplicate", "itag: ", e);
                }
            }

            // Convert unique objects back to a JSONArray
            JSONArray resultArray = new JSONArray();
            // The result follows HashMap iteration order, not input order; later code selects by
            // itag, so order here does not decide the choice.
            for (JSONObject obj : uniqueItags.values()) {
                resultArray.put(obj);
            }

            return resultArray;
        }

        /**
         * Loads the watch page for ytcfg and the initial player response, primes visitor data and
         * title, then runs the unauthenticated API pass and, if it yields no formats, the
         * authenticated one. With apiFirstEnabled other than YES no extraction runs and the result
         * is an empty string.
         */
        @Override
        protected String doInBackground(String[] params) {
            String juxstaposedVideoId = null;
            String video_id = params[0];
            String webpage_url = "https://www.youtube.com/watch?v=" + video_id;

            Header[] header_list = getStandardHeaderList(true);
            // Extra query parameters are added to the watch URL; the returned HTML is kept in
            // video_webpage for later player-URL lookups, and an empty page leaves ytplayer_config
            // and player_response null.
            String html_json = super.getHtml(webpage_url + "&bpctr=9999999999&has_verified=1", header_list, "GET", "", null);
            this.video_webpage = html_json;

            if (!TextUtils.isEmpty(html_json)) {
                ytplayer_config = _get_ytplayer_config(html_json);
                player_response = _extract_yt_initial_variable(html_json);
            }

            // Primes visitor_data before the API pass needs it, and takes the title from the
            // page's player response when present.
            getVisitorData();
            getTitle(video_id);
            String apiFirstEnabled = getPattern(RequestKeys.apiFirstEnabled, "YES");
            if (apiFirstEnabled.equals("YES")) {
                juxstaposedVideoId = extractUrlFromApi(params);

                // The authenticated pass is only tried when the first pass produced no id or no
                // formats.
                if (juxstaposedVideoId == null || juxstaposedVideoId.isEmpty() || formats == null || formats.length() <= 0) {
                    juxstaposedVideoId = extractUrlFromAuthedApi(params);
                }
            } else {
                juxstaposedVideoId = "";
            }

            // A title is always set for the result, falling back to unknown_ plus the id, e.g.
            // unknown_abcdefghijk.
            if (TextUtils.isEmpty(video_title)) {
                video_title = "unknown_" + video_id;
            }

            return juxstaposedVideoId;
        }

        /**
         * Passes an empty retry id, so a failed run ends with finish rather than starting another
         * task.
         */
        @Override
        protected void onPostExecute(String juxstaposedVideoId) {
            if (weakReference.get() != null) {
                ((ClaVideoExtractorUtube) weakReference.get()).finishWithMakeVideoInfo(isParseSuccess, video_title, formats, "");
            }

            super.onPostExecute(juxstaposedVideoId);
        }
    }

    /**
     * Runs IeExtractorTask for a video id found by another path, recording the id in _url.
     */
    private void retryRequestIE(String juxstaposedVideoId) {
        _url = juxstaposedVideoId;
        AppUtils.executeTask(new IeExtractorTask(this), new String[]{juxstaposedVideoId});
    }

    /**
     * Completion point for both tasks. On success it turns the formats list into ClaVideoInfo
     * entries, pairing each DASH video with the audio entry of its container, then calls finish.
     * On failure a non-empty id starts a fresh IeExtractorTask; otherwise it calls finish. Formats
     * whose fields cannot be read are skipped one by one.
     */
    private void finishWithMakeVideoInfo(boolean isParseSuccess, String title, JSONArray formats, String juxstaposedVideoId) {
        if (isParseSuccess) {
            if (formats != null && formats.length() > 0) {
                videos = new ArrayList<>();

                JSONObject dashWebmAudioJson = null;
                JSONObject dashMp4AudioJson = null;

                // Scans from the end, where parseUtubeVideo puts audio, and stops once both audio
                // kinds are found; the nearest-to-end entry of each kind wins.
                for (int i = formats.length() - 1; i >= 0; i--) {
                    try {
                        JSONObject video_format = formats.getJSONObject(i);
                        String formatType = video_format.getString("_format_type");
                        if (formatType.equals("dash mp4 audio")) {
                            dashMp4AudioJson = video_format;
                        } else if (formatType.equals("dash webm audio")) {
                            dashWebmAudioJson = video_format;
                        }
                        if (dashMp4AudioJson != null && dashWebmAudioJson != null) {
                            break;
                        }
                    } catch (Exception ignored) {
                    }

                }

                // Audio entries are not listed on their own; each kept video entry becomes one
                // ClaVideoInfo.
                for (int i = 0; i < formats.length(); i++) {
                    try {
                        JSONObject video_format = formats.getJSONObject(i);
                        String formatType = video_format.has("_format_type") ? video_format.getString("_format_type") : "";

                        if (formatType.equals("dash mp4 audio")) {
                            continue;
                        } else if (formatType.equals("dash webm audio")) {
                            continue;
                        }

                        JSONObject dashJson;
                        if (formatType.equals("dash/mp4")) {
                            dashJson = dashMp4AudioJson;
                        } else if (formatType.equals("dash/webm")) {
                            dashJson = dashWebmAudioJson;
                        } else {
                            dashJson = null;
                        }

                        // without a matching audio stream only plain mp4 is kept
                        if (dashJson == null && !formatType.equals("video/mp4")) {
                            continue;
                        }

                        ClaVideoInfo video = new ClaVideoInfo();
                        ArrayList<String> url_list = new ArrayList<>();
                        String quality = "";
                        if (video_format.has("quality")) {
                            quality = video_format.getString("quality");
                        }
                        if (TextUtils.isEmpty(quality) && video_format.has("format_note")) {
                            quality = video_format.getString("format_note");
                        }
                        // WebM DASH entries at 1440 lines or more are left out; e.g. a quality of
                        // 1440p60 gives 1440 and is skipped, while 1080p is kept.
                        if (formatType.equals("dash/webm")) {
                            if (getQualityHeight(quality) >= 1440) {
                                continue;
                            }
                        }

                        // The quality text is stored through setSubtitleUrls as a one-element
                        // list.
                        ArrayList<String> mSubtitle = new ArrayList<>();
                        mSubtitle.add(quality);
                        video.setSubtitleUrls(mSubtitle);

                        url_list.add(video_format.getString("url"));

                        // The URL list holds the video URL first and, for DASH, the audio URL
                        // second.
                        if (dashJson != null) {
                            url_list.add(dashJson.getString("url"));
                        }
                        video.setUrls(url_list);
                        video.setTitle(title);
                        // The size goes into setDuration: the video's own file_size for plain mp4,
                        // or video plus audio file_size for DASH, e.g. 40000000 + 3000000 =
                        // 43000000.
                        if (dashJson == null) {
                            video.setDuration(video_format.getLong("file_size"));
                        } else if (video_format.has("file_size")
                                && dashJson.has("file_size")) {
                            long totalFileSize = video_format.getLong("file_size")
                                    + dashJson.getLong("file_size");
                            video.setDuration(totalFileSize);
                        }
                        String ext = "mp4";
                        if (video_format.has("ext")) {
                            ext = video_format.getString("ext");
                        }

                        // setThumbnail receives the format type string and setReferer the
                        // extension, which defaults to mp4.
                        if (video_format.has("_format_type")) {
                            video.setThumbnail(formatType);
                        }
                        video.setReferer(ext);
                        videos.add(video);

                    } catch (Exception ignored) {
                    }
                }

                finish();
            } else {
                finish();
            }
        } else {
            // A non-empty id from TabIeExtractorTask starts the full extraction for that id.
            if (!TextUtils.isEmpty(juxstaposedVideoId)) {
                retryRequestIE(juxstaposedVideoId);
            } else {
                finish();
            }
        }
    }

    /**
     * Reads the first run of three or four digits, e.g. hd720 gives 720 and 1440p60 gives 1440;
     * text without such a run, like medium, gives 0.
     */
    private static int getQualityHeight(String formatId) {
        if (TextUtils.isEmpty(formatId)) return 0;
        Matcher m = Pattern.compile("(\\d{3,4})").matcher(formatId);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns null rather than an empty list when no entry was built.
     */
    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        if (videos == null || videos.isEmpty()) {
            return null;
        }
        return videos;
    }

    /**
     * Creates the built-in site pattern only once and fills its setting map with every default the
     * extractor reads, then applies any stored values for the host through updatePatternInfo on
     * every call. The map passed to setCookies holds regexes, YES/NO flags and client JSON;
     * ENABLED_KEY defaults to NO.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new ClaSitePatternData("www.youtube.com", null, 1);

            Map<String, String> cookies = new HashMap<>();
            cookies.put(RequestKeys.qualityPattern, "quality=([^\\&]+)");
            cookies.put(RequestKeys.nextUrlPattern, "[\\?&]next_url=([^\\&]+)");
            cookies.put(RequestKeys.useDashAudio, "YES");
            cookies.put(RequestKeys.functionNamePattern, "function %s(\\(\\w+\\)\\{[^\\{]+\\})");
            cookies.put(RequestKeys.playerFunctionPattern, "\\W%s=function(\\(\\w+\\)\\{[^\\{]+\\})");
            cookies.put(RequestKeys.initialPlayerResponsePattern, "ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\})\\s*;");
            cookies.put(RequestKeys.initialDataEndPattern, "(?:var\\s+meta|</script|\\n)");
            cookies.put(RequestKeys.initialDataPattern, "(?:window\\s*\\[\\s*[\"\\']ytInitialData[\"\\']\\s*\\]|ytInitialData)\\s*=\\s*(\\{.+?\\})\\s*;");
            cookies.put(RequestKeys.unthrottleEnabled, "YES");
            cookies.put(RequestKeys.defaultClient, _default_client);
            cookies.put(RequestKeys.apiClients, _default_api_clients);
            cookies.put(RequestKeys.authedApiClients, _default_authed_api_clients);
            // The signature value packs several alternative regexes into one string, separated by
            // blank lines.
            cookies.put(RequestKeys.signaturePattern, "\\b[cs]\\s*&&\\s*[adf]\\.set\\([^,]+\\s*,\\s*encodeURIComponent\\s*\\(\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\b[a-zA-Z0-9]+\\s*&&\\s*[a-zA-Z0-9]+\\.set\\([^,]+\\s*,\\s*encodeURIComponent\\s*\\(\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\bm=([a-zA-Z0-9$]{2,})\\(decodeURIComponent\\(h\\.s\\)\\)\n" +
                    "\n" +
                    "\\bc&&\\(c=([a-zA-Z0-9$]{2,})\\(decodeURIComponent\\(c\\)\\)\n" +
                    "\n" +
                    "(?:\\b|[^a-zA-Z0-9$])([a-zA-Z0-9$]{2,})\\s*=\\s*function\\(\\s*a\\s*\\)\\s*\\{\\s*a\\s*=\\s*a\\.split\\(\\s*\"\"\\s*\\);[a-zA-Z0-9$]{2}\\.[a-zA-Z0-9$]{2}\\(a,\\d+\\)\n" +
                    "\n" +
                    "(?:\\b|[^a-zA-Z0-9$])([a-zA-Z0-9$]{2,})\\s*=\\s*function\\(\\s*a\\s*\\)\\s*\\{\\s*a\\s*=\\s*a\\.split\\(\\s*\"\"\\s*\\)\n" +
                    "\n" +
                    "([a-zA-Z0-9$]+)\\s*=\\s*function\\(\\s*a\\s*\\)\\s*\\{\\s*a\\s*=\\s*a\\.split\\(\\s*\"\"\\s*\\)\n" +
                    "\n" +
                    "([\"\\'])signature\\1\\s*,\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\.sig\\|\\|([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "yt\\.akamaized\\.net/\\)\\s*\\|\\|\\s*.*?\\s*[cs]\\s*&&\\s*[adf]\\.set\\([^,]+\\s*,\\s*(?:encodeURIComponent\\s*\\()?\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\b[cs]\\s*&&\\s*[adf]\\.set\\([^,]+\\s*,\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\b[a-zA-Z0-9]+\\s*&&\\s*[a-zA-Z0-9]+\\.set\\([^,]+\\s*,\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\bc\\s*&&\\s*a\\.set\\([^,]+\\s*,\\s*\\([^)]*\\)\\s*\\(\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\bc\\s*&&\\s*[a-zA-Z0-9]+\\.set\\([^,]+\\s*,\\s*\\([^)]*\\)\\s*\\(\\s*([a-zA-Z0-9$]+)\\(\n" +
                    "\n" +
                    "\\bc\\s*&&\\s*[a-zA-Z0-9]+\\.set\\([^,]+\\s*,\\s*\\([^)]*\\)\\s*\\(\\s*([a-zA-Z0-9$]+)\\(");
            cookies.put(RequestKeys.ENABLED_KEY, "NO");
            cookies.put(RequestKeys.apiFirstEnabled, "YES");
            pattern.setCookies(cookies);
        }
        this.updatePatternInfo(MovieBoxApplication.getInstance().findPatternValue("www.youtube.com"));
    }

    /**
     * Entry point. Tries, in order, a direct video id, a video id from a playlist URL, and a
     * channel or tab id. Returns false when the extractor is disabled or no id of any kind is
     * found, and true once a background task has been started.
     */
    @Override
    public boolean startExtract() {
        if (!this.isEnable()) {
            return false;
        }
        String juxstaposedVideoId;

        this._url = this.inputUrl;
        // A #__youtubedl_smuggle suffix is cut at the last #, so URL#__youtubedl_smuggle=...
        // becomes URL.
        if (this._url.contains("#__youtubedl_smuggle")) {
            try {
                this._url = this.inputUrl.substring(0, this.inputUrl.lastIndexOf("#"));
            } catch (Exception e) {
                Log.e("Utube startExtract", "Error while processing URL", e);
                this.finish();
            }
        }
        String next_url = getFirstGroupPatternWithDetails(this._url, Pattern.compile(getPattern(RequestKeys.nextUrlPattern, "[\\?&]next_url=([^\\&]+)")));
        if (!TextUtils.isEmpty(next_url)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                next_url = URLDecoder.decode(next_url, StandardCharsets.UTF_8);
            } else {
                try {
                    next_url = URLDecoder.decode(next_url, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    Log.e("Utube startExtract", "Error URL Decoder", e);
                }
            }
            this._url = "https://www.youtube.com/" + next_url.replace("/", "");
        }

        // A URL with an id that is not followed by a playlist list parameter starts
        // IeExtractorTask right away.
        juxstaposedVideoId = this.extract_id_ie(this._url);
        if (!TextUtils.isEmpty(juxstaposedVideoId)) {
            AppUtils.executeTask(new IeExtractorTask(this), new String[]{juxstaposedVideoId});
        } else {
            // Playlist URLs fall back to the v parameter or short-link id, e.g.
            // watch?v=abcdefghijk&list=PLxxxxxxxxxx yields abcdefghijk, which starts the task
            // through retryRequestIE.
            String playlist_id = this.extract_playlist_id_ie(this._url);
            if (!TextUtils.isEmpty(playlist_id)) {
                juxstaposedVideoId = this.extract_id_from_playlist_ie(this._url);
            }

            if (!TextUtils.isEmpty(juxstaposedVideoId)) {
                retryRequestIE(juxstaposedVideoId);
            }
        }

        // Either branch above that found an id has started a task, so the tab path is skipped.
        if (!TextUtils.isEmpty(juxstaposedVideoId)) {
            return true;
        }

        // Last resort: a channel, user or other page segment starts TabIeExtractorTask with the
        // full URL, which looks up the page's current video.
        juxstaposedVideoId = this._match_id_tab_ie(this._url);
        if (!TextUtils.isEmpty(juxstaposedVideoId)) {
            AppUtils.executeTask(new TabIeExtractorTask(this), new String[]{this._url, juxstaposedVideoId});

            return true;
        }
        return false;
    }
}
