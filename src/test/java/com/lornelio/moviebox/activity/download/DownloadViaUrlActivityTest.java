package com.lornelio.moviebox.activity.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.ContentOptionsDialog;
import app.media2.VideoExtractorRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.browser.BrowserFileSaveActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * A site's page URL typed into the URL screen of the Download tab: the site's own extractor, which
 * the server's site list and patterns switch on, reads pages and API answers served on this
 * machine under the sites' names (src/test/hosts), the streams are offered for choice, and the
 * chosen one goes to the save screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadViaUrlActivityTest {
    private static final String CLIP_PAGE = "<html><head><title>Local clip</title></head><body><script>"
            + "html5player.setVideoHLS('http://www.xvideos.com/hls/master.m3u8');</script></body></html>";
    private static final String MASTER_PLAYLIST = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"
            + "360.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\n720.m3u8\n";
    private static final String MEDIA_PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
    /** What the sites answer: host and path to body. */
    private final Map<String, String> bodies = new HashMap<>();
    /** Host and URI of each request the sites got. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private StubServer server;
    private HttpServer sites;
    private MainActivity main;
    private ArrayList<ClaVideoInfo> found;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForApp();
        // Port 80 of the sites' address: the extractors build their http URLs without a port.
        sites = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.xvideos.com"), 80), 0);
        sites.createContext("/", this::serve);
        // The clip page that the generic extractor reads, and its master playlist
        bodies.put("www.xvideos.com/video42/local_clip", CLIP_PAGE);
        bodies.put("www.xvideos.com/hls/master.m3u8", MASTER_PLAYLIST);
        sites.start();
        // The app registers with the server only on a validated network
        MovieBoxApplication app = MovieBoxApplication.getInstance();
        AppHost.validateNetwork();
        AppHost.serveBoundServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The browser tab fetches the settings and the patterns
        await(() -> !app.getSupportExtractSite("youku.com").isEmpty() && !app.findPatternValue("youku.com").isEmpty());
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(nav.getMenu().getItem(MainActivity.TAB_ONE).getItemId());
        AppHost.run(250);
    }

    @After
    public void tearDown() {
        sites.stop(0);
        server.stop();
        System.clearProperty(StubServer.URL_PROPERTY);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        requests.add(host + exchange.getRequestURI());
        String body = bodies.get(host + exchange.getRequestURI().getPath());
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null || body.startsWith("<html>") ? "text/html"
                : body.startsWith("#EXTM3U") ? "application/x-mpegurl" : "application/json");
        boolean empty = bytes.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(body == null ? 404 : 200, empty ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) out.write(bytes);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the URL screen from the Download tab, confirms the page URL there and waits for the
     * stream choice; checks its title and rows, picks the second row and checks the download the
     * save screen shows: the title and the chosen stream's HLS playlist.
     */
    private void lookUp(String pageUrl, String title, String chosenUrl, String... rows) throws Exception {
        for (int i = 0; i < main.toolbar.getChildCount(); i++) {
            if (main.toolbar.getChildAt(i) instanceof ImageButton) main.toolbar.getChildAt(i).performClick();
        }
        Activity via = AppHost.nextStarted();
        assertTrue(via instanceof DownloadViaUrlActivity);
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) via.findViewById(R.id.url_edit_text)).setText(pageUrl);
        shadowOf(via).clickMenuItem(R.id.action_title);
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ContentOptionsDialog);

        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) choice.findViewById(R.id.dialog_title_label)).getText().toString());
        ListView list = choice.findViewById(R.id.dialogOptionList);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(list.getAdapter().getItem(i));
        assertEquals(Arrays.asList((Object[]) rows), shown);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity save = AppHost.nextStarted();
        assertTrue(save instanceof BrowserFileSaveActivity);
        assertEquals(title, ((EditText) save.findViewById(R.id.filesave_edittext)).getText().toString());
        DownloadingGroupEntity download = save.getIntent().getParcelableExtra("download_info");
        assertEquals(Collections.singletonList(chosenUrl), download.getTagNames());
        assertEquals("application/x-mpegurl", download.getSavePath());
        via.finish();
        save.finish();
    }

    /** The generic extractor's two page forms: an HLS player call, and flashvars' media definitions. */
    @Test
    public void genericExtractorReadsHlsAndFlashvarsPages() throws Exception {
        bodies.put("www.xvideos.com/hls/720.m3u8", MEDIA_PLAYLIST);
        bodies.put("www.pornhub.com/view_video.php", "<html><head><title>Page title</title></head><body><script>"
                + "var flashvars_42 = {\"video_title\":\"Local show\",\"mediaDefinitions\":["
                + "{\"format\":\"hls\",\"quality\":\"240\",\"videoUrl\":\"http:\\/\\/www.pornhub.com\\/hls\\/240.m3u8\"},"
                + "{\"format\":\"hls\",\"quality\":\"480\",\"videoUrl\":\"http:\\/\\/www.pornhub.com\\/hls\\/480.m3u8\"},"
                + "{\"format\":\"hls\",\"quality\":\"720\",\"videoUrl\":\"http:\\/\\/www.pornhub.com\\/hls\\/720.m3u8\"}]};"
                + "</script></body></html>");
        bodies.put("www.pornhub.com/hls/720.m3u8", MEDIA_PLAYLIST);

        lookUp("http://www.xvideos.com/video42/local_clip", "Local clip", "http://www.xvideos.com/hls/720.m3u8",
                "360p : application/x-mpegurl", "720p : application/x-mpegurl");

        lookUp("http://www.pornhub.com/view_video.php?viewkey=ph42", "Local show", "http://www.pornhub.com/hls/720.m3u8",
                "480 : application/x-mpegurl", "720 : application/x-mpegurl");
    }

    /** Youku: the video id of the page URL asked of the play-info API, whose streams are offered. */
    @Test
    public void youkuExtractorReadsThePlayInfoApi() throws Exception {
        bodies.put("v.youku.com/v_show/id_XMTIzNDU2Nzg5Mg==.html", "<html><head><title>Youku page</title></head></html>");
        bodies.put("ups.youku.com/ups/get.json", "{\"e\":{\"code\":0,\"desc\":\"\"},\"data\":{"
                + "\"video\":{\"title\":\"Local episode\",\"encodeid\":\"XMTIzNDU2Nzg5Mg==\"},\"stream\":["
                + "{\"stream_type\":\"mp4sd\",\"width\":640,\"height\":360,\"m3u8_url\":\"http://pl-ali.youku.com/playlist/m3u8?vid=1&type=mp4sd\"},"
                + "{\"stream_type\":\"mp4hd2v2\",\"width\":1280,\"height\":720,\"m3u8_url\":\"http://pl-ali.youku.com/playlist/m3u8?vid=1&type=mp4hd2v2\"}]}}");
        bodies.put("pl-ali.youku.com/playlist/m3u8", MEDIA_PLAYLIST);

        lookUp("http://v.youku.com/v_show/id_XMTIzNDU2Nzg5Mg==.html", "Local episode",
                "http://pl-ali.youku.com/playlist/m3u8?vid=1&type=mp4hd2v2", "360p : application/x-mpegurl", "720p : application/x-mpegurl");
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("ups.youku.com/ups/get.json?vid=XMTIzNDU2Nzg5Mg==&")));
    }

    /** Two pages extracted at once, as two browser tabs do: each result keeps its own page's URL. */
    @Test
    public void extractionsRunningTogetherKeepTheirOwnPageUrl() throws Exception {
        VideoExtractorRegistry registry = VideoExtractorRegistry.getInstance();
        ClaVideoExtractor first = registry.extract("http://www.xvideos.com/video42/local_clip", (videos, cancelled) -> found = videos);
        registry.extract("http://www.xvideos.com/video7/other_clip", (videos, cancelled) -> { });
        first.start();
        await(() -> found != null);
        assertEquals("http://www.xvideos.com/video42/local_clip", found.get(0).getUserAgent());
    }

    /** The URL screen left while its extractor still reads the page's playlist. */
    @Test
    public void leavingTheScreenDuringTheLookupEndsIt() throws Exception {
        ActivityController<DownloadViaUrlActivity> screen = Robolectric.buildActivity(DownloadViaUrlActivity.class,
                new Intent(main, DownloadViaUrlActivity.class)).setup();
        ((EditText) screen.get().findViewById(R.id.url_edit_text)).setText("http://www.xvideos.com/video42/local_clip");
        shadowOf(screen.get()).clickMenuItem(R.id.action_title);
        await(() -> requests.contains("www.xvideos.com/hls/master.m3u8"));
        screen.pause().stop().destroy();
        AppHost.run(2000);
        assertEquals("", VideoExtractorRegistry.getInstance().getCurrentUrl());
    }
}
