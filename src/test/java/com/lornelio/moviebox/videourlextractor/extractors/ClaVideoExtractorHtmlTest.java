/*
 * Drives ClaVideoExtractorHtml end to end under Robolectric. A loopback HttpServer serves a player
 * page and the HLS master playlist that page names, while StubServer answers the app's API calls.
 * The app registers through ServerApi, stores its client id, then fetches and loads the site
 * patterns, and only after that builds and starts the extractor. Each answer arrives through a
 * callback that writes a field, and await spins the main looper until that field is set.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ServerApi;
import app.callback.ApiCallback;

import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The HTML extractor on a page served on this machine, switched on by the patterns the app takes
 * from its (stub) server, as the browser does.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaVideoExtractorHtmlTest {
    /**
     * A success reply split on StubServer's triple-tab separator: index 0 is the action, 1 the
     * code and 2 the first field, which is the client id for NEW_USER and the pattern JSON for
     * GET_PATTERN.
     */
    private String[] reply;
    /**
     * Filled by the extractor's listener, which also raises finished, the flag the last await
     * polls.
     */
    private ArrayList<ClaVideoInfo> videos;
    private boolean finished;

    /**
     * Polls at most 400 times, each idling the main looper so posted callbacks run, then sleeping
     * 50 ms, for about 20 s in all. On timeout it returns quietly, so a stall shows up later as a
     * null reply or a failed assertion.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void findsTheStreamsOfALocalPage() throws Exception {
        MovieBoxApplication app = MovieBoxApplication.getInstance();
        AppHost.validateNetwork();
        StubServer server = StubServer.startForApp();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", exchange -> {
            // A path ending in .m3u8 gets a master playlist of two variants with relative URIs.
            // Any other path gets the page whose script hands the absolute master URL to
            // setVideoHLS.
            String body = exchange.getRequestURI().getPath().endsWith(".m3u8")
                    ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\n720.m3u8\n"
                    : "<html><head><title>Local clip</title></head><body><script>"
                    + "html5player.setVideoHLS('" + base + "/hls/master.m3u8');</script></body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        try {
            // The site patterns from the server, as the browser takes them (GET_PATTERN's reply).
            ServerApi api = new ServerApi(app, new ApiCallback() {
                @Override
                public void onSuccess(String action, String response) {
                    reply = response.split("\t\t\t");
                }

                @Override
                public void onFailure(String action) {
                }

                @Override
                public void onError(String action, int code) {
                }
            });
            api.newUser("device-1");
            await(() -> reply != null);
            app.setClientId(reply[2]);
            // Cleared so that the next await waits for the GET_PATTERN reply and doesn't return at
            // once on the NEW_USER one.
            reply = null;
            api.getPattern();
            await(() -> reply != null);
            app.updatePatternInfo(reply[2]);

            // Built and started as the registry and the browser do for the page's site.
            ClaVideoExtractor extractor = new ClaVideoExtractorHtml(base + "/xvideos.com/video42/clip");
            extractor.setListener(list -> {
                videos = list;
                finished = true;
            });
            extractor.start();
            await(() -> finished);

            assertNotNull(videos);
            // The second entry is the 720p variant, as in the playlist, and its relative 720.m3u8
            // resolves against the master's /hls/ directory.
            assertEquals(2, videos.size());
            assertEquals("Local clip", videos.get(1).getTitle());
            assertEquals(base + "/hls/720.m3u8", videos.get(1).getUrls().get(0));
            assertEquals("720p", videos.get(1).getSubtitleUrls().get(0));
            assertEquals("application/x-mpegurl", videos.get(1).getThumbnail());
        } finally {
            http.stop(0);
            server.stop();
            // Cleared so later tests don't point the app at this stopped server.
            System.clearProperty(StubServer.URL_PROPERTY);
        }
    }
}
