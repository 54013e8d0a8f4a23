package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.browser.BookmarkActivity;
import com.lornelio.moviebox.activity.browser.BrowserFileSaveActivity;
import com.lornelio.moviebox.activity.browser.HistoryActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.SearchTextView;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.download.ClaDownloadTaskManagerTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import app.api.ServerApi;
import app.browser2.MediaCaptureBridge;
import app.database.PlaylistStore;
import app.media.PrefsHelper;
import stubserver.StubServer;

/**
 * The browser tab as the user drives it on the main screen: the address field, the tab strip, the
 * bottom bar, and the bookmark and history screens it opens. Robolectric's WebView renders
 * nothing: the tests check what the app asks it to load, and play the engine's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    private StubServer server;
    private MainActivity main;
    private View browser;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForApp();
        AppHost.validateNetwork();
        // The address field's web suggestions would ask google.com: the setting turns them off.
        PrefsHelper.setBooleanPref(RuntimeEnvironment.getApplication(), "MovieBox",
                "GoogleSearchSuggestions", false);
        // The store outlives each test's application: start from no visits.
        PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).clearVisitHistory();
        AppHost.serveBoundServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.navigation_bookmark);
        AppHost.run(500);
        browser = main.getSupportFragmentManager().findFragmentByTag("f2").getView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View page() {
        ViewPager pager = browser.findViewById(R.id.viewPager);
        return pager.getChildAt(pager.getCurrentItem());
    }

    private WebView webView() {
        return (WebView) ((ViewGroup) page().findViewById(R.id.webViewLayout)).getChildAt(0);
    }

    private SearchTextView urlField() {
        return page().findViewById(R.id.url_text);
    }

    /** Types into the address field and presses Go. */
    private void go(String text) throws InterruptedException {
        urlField().setText(text);
        urlField().onEditorAction(EditorInfo.IME_ACTION_GO);
        AppHost.run(250);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            AppHost.run(250);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void typedAddressOrSearchLoadsAndTheVisitIsRecorded() throws Exception {
        go("example.com/page");
        assertEquals("https://example.com/page", shadowOf(webView()).getLastLoadedUrl());
        go("funny cats");
        assertEquals("https://www.google.com/search?q=funny+cats",
                shadowOf(webView()).getLastLoadedUrl());

        // The engine reports the page's title: the tab shows it and the visit is stored.
        shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), "funny cats - Search");
        AppHost.run(250);
        ViewGroup tabs = browser.findViewById(R.id.tabContainer);
        assertEquals("funny cats - Search",
                text(tabs.getChildAt(0), R.id.tabTitle).getText().toString());
        HistoryEntity visit = PlaylistStore.getInstance(main).getWatchedRecentVisit();
        assertEquals("https://www.google.com/search?q=funny+cats", visit.getUrl());
        assertEquals("funny cats - Search", visit.getTitle());
    }

    @Test
    public void blankTextLoadsNothing() throws Exception {
        go("example.com/page");
        go("   ");
        assertEquals("https://example.com/page", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void tabsAreAddedSwitchedAndClosed() throws Exception {
        ViewGroup tabs = browser.findViewById(R.id.tabContainer);
        ViewPager pager = browser.findViewById(R.id.viewPager);
        WebView first = webView();

        browser.findViewById(R.id.addButton).performClick();
        AppHost.run(500);
        assertEquals(2, tabs.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        go("example.com/two");
        WebView second = webView();

        tabs.findViewWithTag("tab1").performClick();
        AppHost.run(250);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(first, webView());

        // Closing the shown tab shows the other one and stops the closed page.
        tabs.findViewWithTag("tab1").findViewById(R.id.closeButton).performClick();
        AppHost.run(250);
        assertEquals(1, tabs.getChildCount());
        assertEquals(second, webView());
        assertEquals("https://example.com/two", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(first).wasClearHistoryCalled());

        // Closing the last tab opens a fresh one on the home page.
        tabs.findViewWithTag("tab2").findViewById(R.id.closeButton).performClick();
        AppHost.run(500);
        assertEquals(1, tabs.getChildCount());
        assertEquals("https://www.google.com", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backForwardAndReload() throws Exception {
        WebView web = webView();
        go("example.com/a");
        shadowOf(web).pushEntryToHistory("https://example.com/a");
        go("example.com/b");
        shadowOf(web).pushEntryToHistory("https://example.com/b");

        browser.findViewById(R.id.statusBackLayout).performClick();
        assertEquals("https://example.com/a", web.getUrl());
        // The engine loads the page's resources: the address field follows the page.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://example.com/a.css");
        assertEquals("https://example.com/a", urlField().getText().toString());

        // The address field's right icon reloads the page shown.
        SearchTextView field = urlField();
        tap(field, field.getWidth() - field.getPaddingRight() - 1, field.getHeight() / 2f);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());

        browser.findViewById(R.id.statusForwardLayout).performClick();
        assertEquals("https://example.com/b", web.getUrl());
    }

    @Test
    public void bookmarkIsAddedEditedAndDeleted() throws Exception {
        // A page on this machine: the bookmark rows fetch its host's icon.
        String page = server.getBaseUrl() + "/cats";
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        go(page);
        AppHost.run(250);
        // The address field's left icon bookmarks the page.
        tap(urlField(), 2, urlField().getHeight() / 2f);
        assertTrue(PlaylistStore.getInstance(main).isBookmarked(page));

        browser.findViewById(R.id.statusBookmarkLayout).performClick();
        Activity bookmarks = AppHost.nextStarted();
        assertTrue(bookmarks instanceof BookmarkActivity);
        AppHost.run(250);
        ExpandableListView list = bookmarks.findViewById(R.id.bookmark_list);
        // Rows: the History group and its row, the Bookmarks group and the bookmark.
        assertEquals(4, list.getCount());
        assertEquals(page,
                text(list.getChildAt(3), R.id.bookmark_list_item_url).getText().toString());

        list.getChildAt(3).findViewById(R.id.select_imageview).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        TextView name = edit.findViewById(R.id.EditText_AddBookmark);
        name.setText("Cat pictures");
        edit.findViewById(R.id.dialogBtn1).performClick();
        await(() -> "Cat pictures".contentEquals(
                text(list.getChildAt(3), R.id.bookmark_list_item_title).getText()));

        // The menu's action enters edit mode, a tap selects, the action again deletes.
        shadowOf(bookmarks).clickMenuItem(R.id.action_title);
        list.performItemClick(list.getChildAt(3), 3, 3);
        shadowOf(bookmarks).clickMenuItem(R.id.action_title);
        AppHost.run(250);
        assertEquals(3, list.getCount());
        assertFalse(PlaylistStore.getInstance(main).isBookmarked(page));
    }

    @Test
    public void historyIsSearchedListedAndCleared() throws Exception {
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        go("example.com/cats");
        go("example.org/dogs");

        // Typing in the address field offers the visited page; picking it loads it.
        go("example.com/other");
        SearchTextView field = urlField();
        field.requestFocus();
        field.setText("dog");
        ListAdapter suggestions = field.getAdapter();
        await(() -> suggestions.getCount() == 2);
        assertEquals("https://example.org/dogs", ((HistoryEntity) suggestions.getItem(1)).getUrl());
        field.getOnItemClickListener().onItemClick(null,
                suggestions.getView(1, null, (ViewGroup) field.getParent()), 1, 0);
        assertEquals("https://example.org/dogs", shadowOf(webView()).getLastLoadedUrl());

        // Bookmarks -> History lists today's visits.
        browser.findViewById(R.id.statusBookmarkLayout).performClick();
        Activity bookmarks = AppHost.nextStarted();
        AppHost.run(250);
        ExpandableListView bookmarkList = bookmarks.findViewById(R.id.bookmark_list);
        bookmarkList.performItemClick(bookmarkList.getChildAt(1), 1, 1);
        Activity history = AppHost.nextStarted();
        assertTrue(history instanceof HistoryActivity);
        ExpandableListView list = history.findViewById(R.id.list);
        await(() -> list.getCount() == 4);
        assertEquals("Today", text(list.getChildAt(0), R.id.list_item_title).getText().toString());

        history.findViewById(R.id.static_text).performClick();
        ListView choices =
                ((HistoryActivity) history).busyDialog.findViewById(R.id.dialogOptionList);
        assertEquals("All history", choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        AppHost.run(250);
        assertEquals(0, list.getCount());
        assertNull(PlaylistStore.getInstance(main).getWatchedRecentVisit());
    }

    /** A site on this machine whose every address is a 1000-byte video. */
    private static HttpServer startVideoSite() throws IOException {
        HttpServer site =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        site.start();
        return site;
    }

    /** Loads a page whose script reports a video, and returns the list of streams offered. */
    private ListView offerVideo(String clip) throws InterruptedException {
        go("https://example.com/videos");
        // The page's script reports the video it found through the app's JavaScript interface.
        ((MediaCaptureBridge) shadowOf(webView()).getJavascriptInterface("MB_App"))
                .showElement(clip, "Clip");
        await(() -> main.busyDialog != null && main.busyDialog.isShowing());
        return main.busyDialog.findViewById(R.id.dialogOptionList);
    }

    @Test
    public void videoOnAPageIsOfferedAndItsDownloadQueued() throws Exception {
        HttpServer site = startVideoSite();
        try {
            String clip = "http://127.0.0.1:" + site.getAddress().getPort() + "/media/clip.mp4";
            ListView streams = offerVideo(clip);

            // A new user has no free time: choosing the stream asks for a purchase instead.
            shadowOf(main.getApplication()).clearNextStartedActivities();
            streams.performItemClick(streams.getChildAt(0), 0, 0);
            AppHost.run(250);
            assertTrue(main.alertDialog.isShowing());
            assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

            // Once the settings tab's review bonus is granted, the same choice goes on.
            main.alertDialog.dismiss();
            await(() -> !TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId()));
            new ServerApi(main, main).addBonusFreeTime(2, "");
            await(() -> PrefsHelper.getIntPref(main, "MovieBox", "validUseTime", 0) > 0);
            assertTrue(PrefsHelper.getBooleanPref(main, "MovieBox", "review", false));
            // The entry after the streams copies the video's address.
            assertEquals("Copy the video URL", streams.getAdapter().getItem(1));
            streams.performItemClick(streams.getChildAt(1), 1, 1);
            ClipboardManager clipboard =
                    (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(clip, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            streams.performItemClick(streams.getChildAt(0), 0, 0);
            AppHost.run(250);
            Activity save = AppHost.nextStarted();
            assertTrue(save instanceof BrowserFileSaveActivity);
            assertEquals("Clip", text(save.getWindow().getDecorView(), R.id.filesave_edittext)
                    .getText().toString());
            shadowOf(save).clickMenuItem(R.id.action_title);

            ClaDownloadTaskManager service = MainActivity.downloadService;
            DownloadingGroupEntity queued = service.getGroup(service.getCount() - 1);
            assertEquals(clip, queued.getTagNames().get(0));
            assertTrue(queued.getUrl().startsWith("Clip"));
            assertTrue(PlaylistStore.getInstance(main).isUrlDownloading(clip));
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void downloadedPageVideoIsListedInTheDownloadTabsOwnHistory() throws Exception {
        Robolectric.setupContentProvider(ClaDownloadTaskManagerTest.DownloadsProvider.class,
                MediaStore.AUTHORITY);
        HttpServer site = startVideoSite();
        try {
            // Free time as the server grants it for a review (the settings tab's request)
            await(() -> !TextUtils.isEmpty(MovieBoxApplication.getInstance().getClientId()));
            new ServerApi(main, main).addBonusFreeTime(2, "");
            await(() -> PrefsHelper.getIntPref(main, "MovieBox", "validUseTime", 0) > 0);
            ListView streams =
                    offerVideo("http://127.0.0.1:" + site.getAddress().getPort() + "/clip.mp4");
            streams.performItemClick(streams.getChildAt(0), 0, 0);
            AppHost.run(250);
            shadowOf(AppHost.nextStarted()).clickMenuItem(R.id.action_title);
            await(() -> MainActivity.downloadService.isEmpty());

            // With no downloads left, the Download tab of the main screen opened again (a shown
            // tab asks the server at most every 10 minutes) lists the page under its title in its
            // Saved list; a tap copies the page's address.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.run(500);
            ((BottomNavigationView) main.findViewById(R.id.bottom_nav))
                    .setSelectedItemId(R.id.navigation_media);
            AppHost.run(500);
            View tab = main.getSupportFragmentManager().findFragmentByTag("f1").getView();
            ((TabLayout) tab.findViewById(R.id.history_tabs)).getTabAt(1).select();
            ListView history = tab.findViewById(R.id.history_list_view);
            await(() -> history.getChildCount() == 1);
            assertEquals("Clip", text(history.getChildAt(0), R.id.file_label).getText().toString());
            // Made moments before, so its time reads in seconds or minutes.
            String ago = text(history.getChildAt(0), R.id.history_time).getText().toString();
            assertTrue(ago, ago.matches("\\d+ (seconds|minutes) ago"));
            history.performItemClick(history.getChildAt(0), 0, 0);
            ClipboardManager clipboard =
                    (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("https://example.com/videos",
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            site.stop(0);
        }
    }
}
