/*
 * Runs the download service under Robolectric against an HttpServer on the loopback address. That
 * server serves a 400,000-byte clip, whole or by byte range, and a two-segment HLS playlist
 * together with a master playlist that points to it. Each test stores and enqueues a group through
 * enqueue, then turns the main looper through await until the service's completion broadcast
 * appears, and assertSaved checks the file on disk, the content list and that both the store and
 * the manager are empty. The field hold is shared by the server's threads and the test: while it
 * is set, range requests stall halfway so that a pause can arrive mid-download.
 */
package com.lornelio.moviebox.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ServerApi;
import app.database.PlaylistStore;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.download.DownloadFileSaveActivity;
import com.lornelio.moviebox.activity.download.DownloadViaUrlActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Downloads through the download service as the save screens hand it a group (stored, then
 * enqueued) and the download tab pauses and resumes it, from a server on this machine; and a
 * typed URL from the download screen to the download tab's row.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaDownloadTaskManagerTest {
    /**
     * setUp fills this with a fixed pattern, so a saved file whose byte ranges are repeated or out
     * of order fails assertArrayEquals.
     */
    private final byte[] clip = new byte[400_000];
    /**
     * The two segment bodies are 30,000 and 20,000 bytes long ("segment-0|" is 10 characters,
     * repeated 3000 and 2000 times) and differ in content, so joining them in the wrong order
     * fails.
     */
    private final byte[][] segments = {"segment-0|".repeat(3000).getBytes(StandardCharsets.US_ASCII),
            "segment-1|".repeat(2000).getBytes(StandardCharsets.US_ASCII)};
    /** The Range header of each request for the clip ("" for none). */
    private final List<String> ranges = new ArrayList<>();
    /** While set, a range request stops halfway through its range until it is counted down. */
    private volatile CountDownLatch hold;
    private HttpServer http;
    private String base;
    private MovieBoxApplication app;
    /**
     * The controller is kept so that tearDown can destroy the service.
     */
    private ServiceController<ClaDownloadTaskManager> service;
    private ClaDownloadTaskManager manager;

    /**
     * MediaStore's Downloads collection as the device has it: a row inserted as "name" is the file
     * Download/MovieBox/name, the path the app records for it.
     */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Index i holds the file of the row whose id is i+1: insert appends to this list and
         * openFile looks the file up by id minus one.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Maps the display name to the app's own download path, so the bytes land on the path
            // the app records for the file.
            File file = new File(StorageHelper.getInstance(getContext()).getDownloadFilePath(values.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
            // Creates the directory first, because FileOutputStream cannot create a file inside a
            // missing directory.
            file.getParentFile().mkdirs();
            files.add(file);
            // Ids start at 1: the first insert gives id 1, which openFile turns back into index 0.
            Uri item = ContentUris.withAppendedId(uri, files.size());
            // Robolectric's resolver serves output streams for this row from the supplier, so
            // whatever the app writes through the resolver reaches the file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    // The supplier cannot throw a checked exception, so the FileNotFoundException
                    // is wrapped.
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one changed row whatever the values are, so every update the app makes on a
            // row succeeds.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Byte i is (i*31 + i/997) cut to 8 bits; for example byte 1000 is 31001 mod 256, which is
        // 25.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31 + i / 997);
        app = MovieBoxApplication.getInstance();
        // Downloads wait while the network is not validated.
        AppHost.validateNetwork();
        // Registers the provider under MediaStore's authority, so the app's inserts into Downloads
        // reach it.
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);

        // Port 0 lets the system choose a free port, and base reads that port back once the server
        // has started.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a request that is stalled on hold and the requests that follow it run
        // at the same time; with a single thread, the resumed request would queue behind the held
        // one.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/clip.mp4", this::serveClip);
        http.createContext("/hls/", exchange -> {
            // Leaves only the file name, for example "seg1.ts".
            String name = exchange.getRequestURI().getPath().substring("/hls/".length());
            // index.m3u8 lists seg0.ts and seg1.ts, master.m3u8 names index.m3u8 by a path from
            // the root, and any other name is a segment picked by its fourth character:
            // "seg1.ts".charAt(3) is '1', which gives segments[1].
            byte[] body = name.equals("index.m3u8")
                    ? ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:8.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.US_ASCII)
                    : name.equals("master.m3u8")
                    ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\n/hls/index.m3u8\n".getBytes(StandardCharsets.US_ASCII)
                    : segments[name.charAt(3) - '0'];
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ts") ? "video/mp2t" : "application/x-mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        service = Robolectric.buildService(ClaDownloadTaskManager.class).create();
        manager = service.get();
    }

    @After
    public void tearDown() {
        // Releases a request that is still held, so its server thread does not sit in its
        // 20-second wait while the server stops.
        if (hold != null) hold.countDown();
        // The service is destroyed before the server stops.
        service.destroy();
        http.stop(0);
    }

    /** Whole or from a "bytes=a-b" range; with hold set, a range request stops halfway. */
    private void serveClip(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        synchronized (ranges) {
            // A whole-file request is recorded as "", so the list stays in request order; the lock
            // is needed because requests run on several pool threads.
            ranges.add(range == null ? "" : range);
        }
        int start = 0;
        int end = clip.length - 1;
        if (range != null) {
            // "bytes=200000-399999" gives start 200000 and end 399999.
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0]);
            end = Integer.parseInt(bounds[1]);
        }
        // hold is read once, so setting it to null later does not change a request that is already
        // running; whole-file requests never stall.
        CountDownLatch latch = range != null ? hold : null;
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // The length is that of the requested range, so a whole-file response announces 400,000
        // bytes with status 200, and a range response announces its span with status 206.
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (latch != null) {
                // For the range 0-399999, half is (0+399999+1)/2 = 200000, so 200,000 bytes go out
                // before the stall, which is the clip.length / 2 the tests wait for.
                int half = (start + end + 1) / 2;
                out.write(clip, start, half - start);
                out.flush();
                // Waits up to 20 seconds; after a countdown or a timeout, the rest of the range is
                // written from half onward.
                latch.await(20, TimeUnit.SECONDS);
                start = half;
            }
            out.write(clip, start, end - start + 1);
        } catch (InterruptedException | IOException ignored) {
            // the client went away (a pause)
        } finally {
            // Closes the exchange on every path, including when the client has disconnected.
            exchange.close();
        }
    }

    /** A group as the save screens build it, stored and then handed to the service. */
    private DownloadingGroupEntity enqueue(String title, String url, String contentType) {
        DownloadingGroupEntity group = new DownloadingGroupEntity();
        // The title goes in through setUrl; the tests later expect it back as the content's
        // summary and as the saved file's base name.
        group.setUrl(title);
        group.setLabel(base + "/page.html");
        // The content type the save screen found goes in through setSavePath.
        group.setSavePath(contentType);
        // Status 0 is the one that the waiting group still shows in the test with one download at
        // a time.
        group.setStatus(0);
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        group.setTagNames(urls);
        DownloadingItemEntity item = new DownloadingItemEntity();
        item.setIndex(1);
        item.setSourceUrl(url);
        item.setLabels(new ArrayList<>());
        ArrayList<DownloadingItemEntity> items = new ArrayList<>();
        items.add(item);
        group.setItems(items);
        group.setExtras(new ArrayList<>());
        // The group is stored before it is enqueued, in the order the save screens use;
        // assertSaved later expects it to have left the store.
        PlaylistStore.getInstance(app).addDownloadingGroup(group);
        manager.enqueue(group);
        return group;
    }

    /** Runs the main looper (the tasks and loopj report there, the lists draw) until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the paused main looper by 50 ms and also sleeps 50 ms of real time,
        // because the server and the download threads run in real time while their callbacks are
        // posted to the main looper; 300 rounds is about 15 seconds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks once more after the last round, so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    /** The content the service announced when the download finished. */
    private ContentItemData awaitCompleted() throws InterruptedException {
        ContentItemData[] done = new ContentItemData[1];
        await(() -> {
            // Scans every broadcast sent so far, so an earlier completion still counts until the
            // intents are cleared.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.lornelio.moviebox.downloadtask.complete".equals(intent.getAction())) {
                    done[0] = intent.getParcelableExtra("ContentData");
                }
            }
            return done[0] != null;
        });
        return done[0];
    }

    /** The saved file: the content lists it, the group has left the store and the list. */
    private void assertSaved(ContentItemData content, String name, byte[] expected) throws IOException {
        // The first tag holds the saved file's path.
        File file = new File(content.getTags().get(0));
        assertEquals(name, file.getName());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        // The content's rating carries the saved size in bytes.
        assertEquals(expected.length, (int) content.getRating());
        boolean listed = false;
        for (ContentItemData listedItem : PlaylistStore.getInstance(app).queryContents("", 0)) {
            // An item counts as listed only if both its title and its tags match.
            listed |= listedItem.getTitle().equals(content.getTitle()) && listedItem.getTags().equals(content.getTags());
        }
        assertTrue(listed);
        assertTrue(PlaylistStore.getInstance(app).getDownloadingGroups().isEmpty());
        assertTrue(manager.isEmpty());
    }

    @Test
    public void plainFileIsSavedAndItsGroupCompleted() throws Exception {
        enqueue("clip", base + "/clip.mp4", "video/mp4");
        ContentItemData content = awaitCompleted();
        assertEquals("clip", content.getSummary());
        // The clip was served whole or by ranges, so a byte-exact file shows the parts were
        // written in the right places.
        assertSaved(content, "clip.mp4", clip);
    }

    @Test
    public void hlsSegmentsAreDownloadedAndJoined() throws Exception {
        enqueue("show", base + "/hls/index.m3u8", "application/x-mpegurl");
        ContentItemData content = awaitCompleted();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(segments[0]);
        joined.write(segments[1]);
        // Segment 0 followed by segment 1, 50,000 bytes in all, saved under the title with an .mp4
        // name.
        assertSaved(content, "show.mp4", joined.toByteArray());

        // A master playlist names its variant by a path from the server's root
        shadowOf(app).clearBroadcastIntents();
        enqueue("episode", base + "/hls/master.m3u8", "application/x-mpegurl");
        assertSaved(awaitCompleted(), "episode.mp4", joined.toByteArray());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        // Set before enqueue, so the first range request stalls at 200,000 bytes.
        hold = new CountDownLatch(1);
        DownloadingGroupEntity group = enqueue("clip", base + "/clip.mp4", "video/mp4");
        File tempDir = new File(StorageHelper.getInstance(app).getTempPath(group.getGroupId()));
        await(() -> {
            File[] parts = tempDir.listFiles();
            // A single part file of exactly half the clip means the download has reached the
            // stall.
            return parts != null && parts.length == 1 && parts[0].length() == clip.length / 2;
        });

        // The download tab asks for a pause (status 2), then for a start (status 3).
        Intent change = new Intent("com.lornelio.moviebox.download.request.change").putExtra("DownloadTaskHid", group.getGroupId());
        app.sendBroadcast(new Intent(change).putExtra("DownloadStatus", 2));
        // The test polls the same object it enqueued, so the service changes that instance.
        await(() -> group.getStatus() == 2);
        assertEquals(2, PlaylistStore.getInstance(app).getDownloadingGroups().get(0).getStatus());
        // The stalled server thread is released only after the pause; it then writes into a
        // connection the client has closed, and serveClip ignores that error.
        hold.countDown();
        // Cleared before the resume is requested, so the resumed range request is not held.
        hold = null;
        app.sendBroadcast(new Intent(change).putExtra("DownloadStatus", 3));

        assertSaved(awaitCompleted(), "clip.mp4", clip);
        synchronized (ranges) {
            // The last request asked for "bytes=200000-399999", which shows the resume began at
            // the bytes already on disk rather than from zero.
            assertEquals("bytes=" + clip.length / 2 + "-" + (clip.length - 1), ranges.get(ranges.size() - 1));
        }
    }

    /** A file the server does not have fails its group, and with one download at a time the next one then starts. */
    @Test
    public void missingFileFailsItsGroupAndTheWaitingOneStarts() throws Exception {
        // Limits the service to one download at a time.
        PrefsHelper.setStringPref(app, "MovieBox", "ConcurrentDownload", "1");
        DownloadingGroupEntity missing = enqueue("gone", base + "/gone.mp4", "video/mp4");
        DownloadingGroupEntity waiting = enqueue("clip", base + "/clip.mp4", "video/mp4");
        // A single pass of the looper starts the first group (status 3) while the second keeps
        // waiting (status 0).
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, missing.getStatus());
        assertEquals(0, waiting.getStatus());

        // The clip finishing shows that the waiting group started once the missing file had
        // failed.
        assertEquals("clip", awaitCompleted().getSummary());
        // Status 6 is the status the failed group is left with, both on the object and in the
        // store.
        assertEquals(6, missing.getStatus());
        assertEquals(6, PlaylistStore.getInstance(app).getDownloadingGroups().get(0).getStatus());
        // The failed one stays listed until it is deleted
        assertEquals(1, manager.getCount());
        // Selecting all and deleting them is what removes the failed group from the store.
        manager.setAllSelected(true);
        manager.deleteSelected();
        assertTrue(PlaylistStore.getInstance(app).getDownloadingGroups().isEmpty());
    }

    /** The row the download tab shows for its only download. */
    private static String rowText(ListView list, int id) {
        // Returns "" unless exactly one row is drawn, so await keeps polling while the list is
        // still empty.
        return list.getChildCount() == 1 ? ((TextView) list.getChildAt(0).findViewById(id)).getText().toString() : "";
    }

    /**
     * A URL typed in the download screen: its save screen hands the group to the service, and the
     * download tab lists it with its progress, pauses it, resumes it and deletes it on the user's
     * taps.
     */
    @Test
    public void typedUrlIsListedPausedResumedAndDeletedInTheDownloadTab() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            // The download from the typed URL stalls at half, which the temp-file check below
            // waits for.
            hold = new CountDownLatch(1);
            AppHost.serveBoundServices();
            ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = mainScreen.get();
            AppHost.run(500);
            // Free time as the server grants it for a review (the settings tab's request)
            new ServerApi(main, main).addBonusFreeTime(2, "");
            await(() -> !app.isTrialExpired());
            BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
            // Switches to the download tab.
            nav.setSelectedItemId(nav.getMenu().getItem(MainActivity.TAB_ONE).getItemId());
            AppHost.run(250);

            // The tab's navigation button opens the URL screen; its confirm probes the URL and
            // opens the save screen, whose confirm starts the download.
            for (int i = 0; i < main.toolbar.getChildCount(); i++) {
                // Clicks every ImageButton in the toolbar, which is how the tab's navigation
                // button is reached.
                if (main.toolbar.getChildAt(i) instanceof ImageButton) main.toolbar.getChildAt(i).performClick();
            }
            // Moves the main screen to the background, as launching the URL screen would.
            mainScreen.pause().stop();
            Activity via = AppHost.nextStarted();
            assertTrue(via instanceof DownloadViaUrlActivity);
            ((EditText) via.findViewById(R.id.url_edit_text)).setText(base + "/clip.mp4");
            shadowOf(via).clickMenuItem(R.id.action_title);
            Activity[] save = new Activity[1];
            // Polls because the URL probe goes over the network before the save screen is started.
            await(() -> {
                try {
                    return save[0] != null || (save[0] = AppHost.nextStarted()) != null;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            assertTrue(save[0] instanceof DownloadFileSaveActivity);
            shadowOf(save[0]).clickMenuItem(R.id.action_title);
            assertTrue(save[0].isFinishing());
            // Brings the main screen back, so the download list is drawn again.
            mainScreen.restart().resume();

            ListView list = main.findViewById(R.id.download_list_view);
            // 400,000 bytes / 1024 is 390.625, shown as "390.63 KB".
            await(() -> rowText(list, R.id.statusText).endsWith(" / 390.63 KB"));
            assertEquals("clip", rowText(list, R.id.file_label));
            DownloadingGroupEntity group = PlaylistStore.getInstance(app).getDownloadingGroups().get(0);
            // The group's label is the typed URL, while enqueue above sets a page address instead.
            assertEquals(base + "/clip.mp4", group.getLabel());
            File tempDir = new File(StorageHelper.getInstance(app).getTempPath(group.getGroupId()));
            // A part file of exactly 200,000 bytes means the download is stalled at half.
            await(() -> tempDir.listFiles() != null && tempDir.listFiles()[0].length() == clip.length / 2);

            // A tap pauses it; a second later the next tap resumes it from its bytes on disk
            list.performItemClick(list.getChildAt(0), 0, 0);
            await(() -> rowText(list, R.id.statusText).equals("Paused"));
            // A paused row shows its start button.
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.startButton).getVisibility());
            assertEquals(2, PlaylistStore.getInstance(app).getDownloadingGroups().get(0).getStatus());
            AppHost.run(1000);
            list.performItemClick(list.getChildAt(0), 0, 0);
            // 50.0% is the 200,000 bytes kept on disk out of 400,000, so the resumed download did
            // not start again from zero.
            await(() -> rowText(list, R.id.progressText).equals("50.0%"));
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.nextButton).getVisibility());
            // Status 3 in the store marks the group as running again.
            assertEquals(3, PlaylistStore.getInstance(app).getDownloadingGroups().get(0).getStatus());

            // Edit mode, the row selected, edit mode left: the download is deleted
            shadowOf(main).clickMenuItem(R.id.action_title);
            list.performItemClick(list.getChildAt(0), 0, 0);
            shadowOf(main).clickMenuItem(R.id.action_title);
            AppHost.run(250);
            assertEquals(0, list.getAdapter().getCount());
            assertTrue(PlaylistStore.getInstance(app).getDownloadingGroups().isEmpty());
            // Deleting the download also removes its temp directory of parts.
            assertFalse(new File(StorageHelper.getInstance(app).getTempPath(group.getGroupId())).exists());
        } finally {
            server.stop();
            // Clears StubServer's URL property, so it does not carry over into other tests.
            System.clearProperty(StubServer.URL_PROPERTY);
        }
    }
}
