// Stand-in for the app's own server (app.api.ServerApi's endpoint and the pages the web screens
// open), which can't be had: a small working server on this machine, built on the JDK's
// com.sun.net.httpserver. It registers users and hands back their client ids, sends the settings,
// extractor patterns and blocked-site list the app reads, grants bonuses (each one-time bonus once
// per user, whose switch it then sends as 0), records push tokens, downloads and download history,
// keeps each user's bookmarks under a revision, and serves plain help, terms, enquiry, notice and
// app pages. State lives in memory while it runs. It verifies no purchase: a receipt is always
// refused, and every user stays unlicensed and with ads.
//
// Wire format (the one the stand-in com.movie.encryption.RequestEncrypt packs): a POST form field
// "param" holding the Base64 of a JSON object of the request fields, the action in "ACT"; the
// reply is the Base64 of "ACTION\t\t\tCODE\t\t\tfield..." (code 0 = success).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {
    /** The Java system property app.api.ApiUrls reads the server's base URL from. */
    public static final String URL_PROPERTY = "moviebox.server.url";

    public static final int OK = 0;
    public static final int UNKNOWN_USER = 1;
    public static final int NOT_VERIFIED = 2;
    public static final int UNKNOWN_BONUS = 3;
    public static final int ALREADY_GRANTED = 4;
    public static final int UNKNOWN_FRIEND = 5;
    public static final int NOTHING_TO_SEND = 9;
    public static final int BAD_REQUEST = 99;

    /** Bonus type (ADD_BONUS_FREE_TIME "type") to the setting holding its free seconds. */
    private static final Map<String, String> BONUS_TIME_KEYS = Map.of(
            "1", "twit_bonus_time", "2", "review_bonus_time", "3", "video_ad_play_bonus_time",
            "5", "twit_rcd_bonus_time", "6", "twit_app_time", "7", "line_share_time");

    /**
     * The one-time bonus types to the switch that offers each: the tweet, review, recommend,
     * app-page tweet and LINE rows. The video-ad bonus (3) is counted by the app itself and stays
     * repeatable.
     */
    private static final Map<String, String> ONE_TIME_SWITCHES = Map.of(
            "1", "twit_bonus_on_off", "2", "review_bonus_on_off", "5", "twit_rcd_on",
            "6", "twit_app_on_off", "7", "line_share_on_off");

    /** The app page (app_url): posted by the app with the user's client id, it grants the app bonus once. */
    private static final String APP_PAGE = "/user/app.html";
    private static final String APP_BONUS = "app";
    /** How many friends' entries of a user's ID count, and the free seconds each gives that user. */
    private static final int RECOMMEND_MAX = 10;
    private static final int RECOMMEND_OWN_BONUS = 86400;

    /** The hosts the extractors look up: every site VideoExtractorRegistry names an extractor for. */
    private static final String[] EXTRACTOR_HOSTS = {"youtube.com", "youtu.be", "dailymotion.com", "bilibili.com",
            "nicovideo.jp", "x.com", "tv.kakao.com", "video.fc2.com", "animevideojp.com", "anitube.biz", "tiktok.com",
            "tv.naver.com", "plex.tv", "pornhub.com", "xvideos.com", "iqiyi.com", "youku.com"};

    private static final String[][] PAGES = {
            {"/user/agreement.html", "Terms of use", "Use of the app is subject to these terms."},
            {"/user/agreement_ja.html", "利用規約", "本アプリの利用には本規約が適用されます。"},
            {"/user/bbs.php", "Enquiries", "Write to us about the app here."},
            {"/user/bbs_ja.php", "お問い合わせ", "アプリについてのお問い合わせはこちら。"},
            {"/user/help.html", "Help", "Open a page in the browser tab, then tap the download button."},
            {"/user/privacy.html", "Privacy policy", "The app sends the server only what it needs."},
            {"/user/notice.html", "Notice", "There is no news at the moment."},
            {APP_PAGE, "Recommended app", "Try our recommended app. <a href=\"dontshow://about\">Don't show"
                    + " again</a> <a href=\"close://about\">Close</a>"},
    };

    private final HttpServer http;
    private final String baseUrl;
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByUid = new HashMap<>();
    private final List<JSONObject> history = new ArrayList<>();

    private static class User {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String token = UUID.randomUUID().toString().replace("-", "");
        /** The ID the user gives friends to enter (twit_id). */
        final String friendId = id.substring(0, 8).toUpperCase();
        final Set<String> granted = new HashSet<>();
        int friends;
        long freeUntil = now();
        String pushToken;
        String userInfo;
        String bookmarks;
        int bookmarkRevision;
        final List<JSONObject> records = new ArrayList<>();

        long remainingSeconds() {
            return Math.max(0, freeUntil - now());
        }

        void grant(int seconds) {
            freeUntil = Math.max(freeUntil, now()) + seconds;
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts a server on the given port of this machine's loopback address; 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    /** Starts a server on a free port and points the app at it (system property URL_PROPERTY). */
    public static StubServer startForApp() throws IOException {
        StubServer server = start(0);
        System.setProperty(URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs the server alone: {@code StubServer [port]} (default 0, a free port); prints its URL. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(URL_PROPERTY + "=" + server.getBaseUrl());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            JSONObject request = decodeParam(form.get("param"));
            if (request.has("ACT")) {
                String reply = answer(request.getString("ACT"), request);
                respond(exchange, 200, "text/plain",
                        Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals(APP_PAGE)) {
                grantAppBonus(request.optString("para1"));
            }
            for (String[] page : PAGES) {
                if (page[0].equals(path)) {
                    respond(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
                            + "<meta charset=\"utf-8\"><title>" + page[1] + "</title></head><body><h1>"
                            + page[1] + "</h1><p>" + page[2] + "</p></body></html>");
                    return;
                }
            }
            respond(exchange, 404, "text/plain", "not found");
        } catch (RuntimeException | JSONException e) {
            respond(exchange, 400, "text/plain", "bad request");
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The request fields; none when the param is missing or unreadable (a page request). */
    private static JSONObject decodeParam(String param) {
        try {
            return new JSONObject(new String(Base64.getMimeDecoder().decode(param), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return new JSONObject();
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String reply(String action, int code, Object... fields) {
        StringBuilder sb = new StringBuilder(action).append("\t\t\t").append(code);
        for (Object field : fields) {
            sb.append("\t\t\t").append(field);
        }
        return sb.toString();
    }

    private synchronized String answer(String action, JSONObject request) throws JSONException {
        if (action.equals("NEW_USER")) {
            return newUser(request);
        }
        User user = usersById.get(request.optString("hid"));
        if (user == null) {
            return reply(action, UNKNOWN_USER);
        }
        switch (action) {
            case "GET_SETTING_INFO":
                return reply(action, OK, 0, user.remainingSeconds(), settings(user));
            case "ADD_BONUS_FREE_TIME":
                return addBonus(user, request);
            case "REGIST_PUSH_TOKEN":
                user.pushToken = request.getString("push_token");
                return reply(action, OK);
            case "SAVE_DOWNLOAD_INFO":
                user.records.add(record(request, "download", "web_url", "video_url", "audio_url",
                        "cookie", "browser_setting", "download_status"));
                return reply(action, OK);
            case "SET_DOWNLOAD_HISTORY":
                JSONObject entry = record(request, "history", "url", "title", "region");
                user.records.add(entry);
                history.add(entry);
                return reply(action, OK);
            case "GET_DOWNLOAD_HISTORY":
                return reply(action, OK, downloadHistory(user, request));
            case "GET_PATTERN":
                return reply(action, OK, patterns());
            case "GET_PROHIBIT_DOMAIN":
                // No site is blocked here: nothing to send, and the app clears its list.
                return reply(action, NOTHING_TO_SEND);
            case "GET_GUIDE_APP_INFO":
                // No guide is published: an empty guide record.
                return reply(action, OK, "");
            case "BUY_KEY_RESULT_ANDROID":
                user.records.add(record(request, "purchase", "item_key", "restore"));
                return reply(action, NOT_VERIFIED);
            case "SYNC_BOOKMARK":
                return syncBookmark(user, request);
            case "SET_USER_INFO":
                user.userInfo = request.getString("user_info");
                return reply(action, OK);
            default:
                return reply(action, BAD_REQUEST);
        }
    }

    /** The same device id (uid) gets its old client id back; a new one gets a new user. */
    private String newUser(JSONObject request) throws JSONException {
        String uid = request.optString("uid");
        User user = usersByUid.get(uid);
        if (user == null) {
            user = new User();
            usersById.put(user.id, user);
            usersByUid.put(uid, user);
        }
        // client id, user token, -, free seconds, -, -, auto refresh, "licence price,ad-off price",
        // licence held, settings, ad-off held
        return reply("NEW_USER", OK, user.id, user.token, 0, user.remainingSeconds(), 0, 0, 0,
                "700,420", 0, settings(user), 0);
    }

    /**
     * A one-time type is granted once per user. The recommend bonus (5) needs another user's ID
     * (twit_id): that user is given RECOMMEND_OWN_BONUS for each of the first RECOMMEND_MAX entries.
     */
    private String addBonus(User user, JSONObject request) throws JSONException {
        String type = request.optString("type");
        String key = BONUS_TIME_KEYS.get(type);
        if (key == null) {
            return reply("ADD_BONUS_FREE_TIME", UNKNOWN_BONUS);
        }
        if (user.granted.contains(type)) {
            return reply("ADD_BONUS_FREE_TIME", ALREADY_GRANTED);
        }
        if (type.equals("5")) {
            User friend = null;
            for (User u : usersById.values()) {
                if (u != user && u.friendId.equals(request.optString("twit_id"))) {
                    friend = u;
                }
            }
            if (friend == null) {
                return reply("ADD_BONUS_FREE_TIME", UNKNOWN_FRIEND);
            }
            if (friend.friends < RECOMMEND_MAX) {
                friend.friends++;
                friend.grant(RECOMMEND_OWN_BONUS);
            }
        }
        if (ONE_TIME_SWITCHES.containsKey(type)) {
            user.granted.add(type);
        }
        int seconds = settings(user).getInt(key);
        user.grant(seconds);
        user.records.add(record(request, "bonus", "type", "twit_id"));
        return reply("ADD_BONUS_FREE_TIME", OK, seconds, user.remainingSeconds());
    }

    private synchronized void grantAppBonus(String clientId) throws JSONException {
        User user = usersById.get(clientId);
        if (user != null && user.granted.add(APP_BONUS)) {
            user.grant(settings(user).getInt("app_bonus_time"));
        }
    }

    /**
     * Type 2 lists the user's own history; type 1 the latest entries of every user in the
     * request's region, newest first, at most 50, each with its age in seconds as its time.
     */
    private JSONArray downloadHistory(User user, JSONObject request) throws JSONException {
        List<JSONObject> source = new ArrayList<>();
        if ("2".equals(request.optString("type"))) {
            for (JSONObject r : user.records) {
                if ("history".equals(r.optString("kind"))) {
                    source.add(r);
                }
            }
        } else {
            for (JSONObject r : history) {
                if (r.optString("region").equals(request.optString("region"))) {
                    source.add(r);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = source.size() - 1; i >= 0 && list.length() < 50; i--) {
            JSONObject entry = new JSONObject(source.get(i).toString());
            list.put(entry.put("time", now() - entry.getLong("time")));
        }
        return list;
    }

    /**
     * A client revision older than the server's gets the server's bookmarks back (status 3);
     * otherwise the client's bookmarks are kept under its revision (status 1).
     */
    private String syncBookmark(User user, JSONObject request) throws JSONException {
        int revision = Integer.parseInt(request.getString("rev"));
        if (user.bookmarks != null && revision < user.bookmarkRevision) {
            return reply("SYNC_BOOKMARK", OK, 3, user.bookmarkRevision, user.bookmarks);
        }
        user.bookmarks = request.getString("info");
        user.bookmarkRevision = revision;
        return reply("SYNC_BOOKMARK", OK, 1);
    }

    private static JSONObject record(JSONObject request, String kind, String... keys) throws JSONException {
        JSONObject r = new JSONObject().put("kind", kind).put("time", now());
        for (String key : keys) {
            r.put(key, request.opt(key));
        }
        return r;
    }

    /**
     * The settings a user gets: the app reads them through MovieBoxApplication's config. Each bonus
     * switch is on until the user has been granted that bonus.
     */
    private JSONObject settings(User user) throws JSONException {
        JSONObject settings = new JSONObject()
                .put("help_url", baseUrl + "/user/help.html")
                .put("privacy_url", baseUrl + "/user/privacy.html")
                .put("need_update", 0)
                .put("hidead_flg", 0)
                .put("guide_app_ver", 0)
                .put("time_out", 30000)
                .put("download_history_enable", 1)
                .put("download_history_interval", 30)
                .put("review_bonus_time", 86400)
                .put("twit_bonus_time", 86400)
                .put("twit_app_time", 259200)
                .put("twit_rcd_bonus_time", 86400)
                .put("line_share_time", 259200)
                .put("video_ad_play_bonus_time", 600)
                .put("app_bonus_time", 864000)
                .put("video_ad_play_bonus_on_off", 1)
                .put("twit_id", user.friendId)
                .put("twit_rcd_cnt", user.friends)
                .put("twit_rcd_max", RECOMMEND_MAX)
                .put("twit_rcd_own_bonus", RECOMMEND_OWN_BONUS)
                .put("twit_app_title", "Tweet the app's page")
                .put("twit_app_descr", "Browse, download and play videos: " + baseUrl + APP_PAGE)
                .put("line_share_title", "Share on LINE")
                .put("line_share_descr", "Browse, download and play videos: " + baseUrl + APP_PAGE)
                .put("app_url", user.granted.contains(APP_BONUS) ? "" : baseUrl + APP_PAGE + "?ref=app")
                .put("extract_sites", extractSites());
        for (Map.Entry<String, String> offer : ONE_TIME_SWITCHES.entrySet()) {
            settings.put(offer.getValue(), user.granted.contains(offer.getKey()) ? 0 : 1);
        }
        return settings;
    }

    /** The sites whose videos the app's own extractors read: host to site name. */
    private static JSONObject extractSites() throws JSONException {
        JSONObject sites = new JSONObject();
        for (String host : EXTRACTOR_HOSTS) {
            sites.put(host, host.substring(0, host.lastIndexOf('.')));
        }
        return sites;
    }

    /**
     * Extractor pattern overrides per host (the hosts the extractors look up): each site's own
     * extractor is switched on ("enabled", which every extractor ships as "NO"); its built-in
     * patterns stand as they are.
     */
    private JSONObject patterns() throws JSONException {
        JSONObject patterns = new JSONObject();
        for (String host : EXTRACTOR_HOSTS) {
            patterns.put(host, new JSONObject().put("enabled", "YES"));
        }
        return patterns;
    }
}
