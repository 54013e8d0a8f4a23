package app.media2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.request.RequestKeys;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reads a page's videos with yt-dlp (youtubedl-android's runtime, run through RuntimeManager) off
 * the main thread and reports on the main thread. Where the runtime can't start, the failure goes
 * to onFailure and the caller takes the app's own extractors.
 */
public class YoutubeDlFetcher {
    public interface VideoInfoCallback {
        /** yt-dlp has answered; its reply is being read. */
        default void onStart() {
        }

        void onSuccess(ArrayList<ClaVideoInfo> videos);

        void onFailure(Exception e);
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Future<?> pending;
    /** Bumped by cancelPending, so a cancelled fetch reports nothing. */
    private static int generation = 0;

    /**
     * The app's own extractor goes first where the server's patterns switch it on for the site
     * (the same "enabled" key the extractor checks); otherwise yt-dlp goes first.
     */
    public static boolean shouldExtractFirst(String url) {
        try {
            String patterns = MovieBoxApplication.getInstance().findPatternValue(url);
            return !TextUtils.isEmpty(patterns)
                    && "YES".equals(new JSONObject(patterns).optString(RequestKeys.ENABLED_KEY));
        } catch (JSONException e) {
            return false;
        }
    }

    public static synchronized void cancelPending() {
        generation++;
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
    }

    /**
     * headers (may be null) go with yt-dlp's requests.
     */
    public static synchronized void extractAsync(String url, ArrayList<Header> headers, VideoInfoCallback callback) {
        final int myGen = generation;
        pending = executor.submit(() -> {
            try {
                RuntimeManager runtime = RuntimeManager.getInstance();
                runtime.init2(MovieBoxApplication.getInstance());
                List<String> args = new ArrayList<>(Arrays.asList("-J", "--no-playlist"));
                String qjs = runtime.findQjsBinary();
                if (qjs != null) {
                    args.addAll(Arrays.asList("--js-runtimes", "quickjs:" + qjs));
                }
                if (headers != null) {
                    for (Header header : headers) {
                        args.addAll(Arrays.asList("--add-header", header.getName() + ":" + header.getValue()));
                    }
                }
                args.add(url);
                JSONObject info = new JSONObject(runtime.execute(args));
                post(myGen, callback::onStart);
                ArrayList<ClaVideoInfo> videos = toVideoInfos(info);
                post(myGen, () -> callback.onSuccess(videos));
            } catch (Exception e) {
                post(myGen, () -> callback.onFailure(e));
            }
        });
    }

    private static void post(int myGen, Runnable report) {
        mainHandler.post(() -> {
            if (myGen == generation) report.run();
        });
    }

    /**
     * One entry per format with a picture, best last as yt-dlp lists them: a format with sound is
     * one URL; a DASH picture-only format goes with the best sound-only format of its container
     * (webm with webm, mp4 with m4a) as two URLs; an HLS format is its playlist URL. Sizes add up
     * in the duration field, as the app's own extractors put them.
     */
    static ArrayList<ClaVideoInfo> toVideoInfos(JSONObject info) throws JSONException {
        String title = info.optString("title");
        JSONArray formats = info.optJSONArray("formats");
        if (formats == null) {
            formats = new JSONArray().put(info);
        }
        Map<String, JSONObject> bestAudio = new HashMap<>();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            if ("none".equals(f.optString("vcodec")) && !"none".equals(f.optString("acodec"))) {
                bestAudio.put(f.optString("ext"), f);
            }
        }
        ArrayList<ClaVideoInfo> videos = new ArrayList<>();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            String ext = f.optString("ext", "mp4");
            if (TextUtils.isEmpty(f.optString("url")) || "none".equals(f.optString("vcodec"))) {
                continue;
            }
            ArrayList<String> urls = new ArrayList<>();
            urls.add(f.getString("url"));
            long size = f.optLong("filesize", f.optLong("filesize_approx"));
            String type = "video/" + ext;
            if (f.optString("protocol").contains("m3u8")) {
                type = "application/x-mpegurl";
            } else if ("none".equals(f.optString("acodec"))) {
                JSONObject audio = bestAudio.get("webm".equals(ext) ? "webm" : "m4a");
                if (audio == null) {
                    continue;
                }
                urls.add(audio.getString("url"));
                size += audio.optLong("filesize", audio.optLong("filesize_approx"));
                type = "dash/" + ext;
            }
            ClaVideoInfo video = new ClaVideoInfo();
            video.setTitle(title);
            video.setUrls(urls);
            video.setDuration(size);
            video.setThumbnail(type);
            video.setReferer(ext);
            ArrayList<String> quality = new ArrayList<>();
            quality.add(f.has("height") ? f.optInt("height") + "p" : f.optString("format_note"));
            video.setSubtitleUrls(quality);
            JSONObject httpHeaders = f.optJSONObject("http_headers");
            if (httpHeaders != null) {
                ArrayList<Header> requestHeaders = new ArrayList<>();
                for (Iterator<String> keys = httpHeaders.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    requestHeaders.add(new BasicHeader(key, httpHeaders.getString(key)));
                }
                video.setHeaders(requestHeaders);
            }
            videos.add(video);
        }
        return videos;
    }
}
