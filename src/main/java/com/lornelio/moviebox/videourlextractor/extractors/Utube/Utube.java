package com.lornelio.moviebox.videourlextractor.extractors.Utube;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One watch page read as one InnerTube client: client is an entry of the "apiClients" pattern
 * (innerTubeContext, header, apiKey, requireJsPlayer), header holds extra request headers
 * (visitor id, authorization, cookie).
 */
public class Utube {
    private static final String ORIGIN = "https://www.youtube.com";
    private final String webpageUrl;
    private final JSONObject client;
    private final JSONObject header;
    private String playerJsUrl;

    public Utube(String webpageUrl, JSONObject client, JSONObject header) {
        this.webpageUrl = webpageUrl;
        this.client = client;
        this.header = header;
    }

    /**
     * The player response (streamingData, videoDetails, playabilityStatus) the player API gives
     * this client for the page's video. A client that needs the JS player sends the signature
     * timestamp of the page's player script.
     */
    public JSONObject getVidInfo() throws Exception {
        JSONObject body = new JSONObject(client.getJSONObject("innerTubeContext").toString());
        body.put("videoId", Uri.parse(webpageUrl).getQueryParameter("v"));
        body.put("contentCheckOk", true);
        body.put("racyCheckOk", true);
        if ("true".equals(client.optString("requireJsPlayer"))) {
            Matcher sts = Pattern.compile("(?:signatureTimestamp|sts)\\s*:\\s*(\\d{5})").matcher(request(getYtPlayerJs(), null, null));
            if (sts.find()) {
                body.put("playbackContext", new JSONObject().put("contentPlaybackContext",
                        new JSONObject().put("signatureTimestamp", Integer.parseInt(sts.group(1)))));
            }
        }
        String url = ORIGIN + "/youtubei/v1/player?prettyPrint=false";
        if (!TextUtils.isEmpty(client.optString("apiKey"))) {
            url += "&key=" + client.optString("apiKey");
        }
        return new JSONObject(request(url, body.toString(), client.optJSONObject("header")));
    }

    /** The absolute URL of the page's player script ("jsUrl" or "PLAYER_JS_URL" in its config). */
    public String getYtPlayerJs() throws IOException {
        if (playerJsUrl == null) {
            Matcher m = Pattern.compile("\"(?:PLAYER_JS_URL|jsUrl)\"\\s*:\\s*\"([^\"]+)\"").matcher(request(webpageUrl, null, null));
            if (!m.find()) throw new IOException("no player script on " + webpageUrl);
            String url = m.group(1).replace("\\", "");
            playerJsUrl = url.startsWith("//") ? "https:" + url : url.startsWith("/") ? ORIGIN + url : url;
        }
        return playerJsUrl;
    }

    /** GET, or POST of a JSON body, with the client's and the caller's headers; the reply text. */
    private String request(String url, String jsonBody, JSONObject clientHeader) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            for (JSONObject headers : new JSONObject[]{clientHeader, header}) {
                if (headers == null) continue;
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.optString(key));
                }
            }
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Origin", ORIGIN);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) buffer.write(buf, 0, n);
                return buffer.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
