/*
 * Drives the settings tab and the screens its rows open under Robolectric. Each test builds the
 * main screen, switches to its fourth tab, taps rows, brings up the screen each tap started
 * through AppHost, and checks both what the row shows and what a freshly built copy of that screen
 * reads back. Row lookups scroll a RecyclerView one position at a time and idle the main looper
 * after every tap so posted work runs. Tests that need the server start StubServer, register the
 * app through registerWithServer and stop the server in finally. The TwoVolumes and PostingWebView
 * shadows are switched on per test through @Config.
 */
package com.lornelio.moviebox.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.passcode.PasscodeManagePasswordActivity;
import com.lornelio.moviebox.passcode.PasscodeUnlockActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

import app.ads.AdInitializer;
import app.api.ServerApi;
import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.PrefsHelper;
import app.media.StorageHelper;
import stubserver.StubServer;

/**
 * The settings tab and the screens its rows open: each choice is stored in the app's preferences,
 * shown on the tab's row, and read back by a new instance of its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * The application singleton; the tests use it for strings, preferences, the config map and the
     * current activity.
     */
    private MovieBoxApplication app;
    /**
     * Kept so tests can pause, resume, stop and restart the main screen; each openSettingsTab call
     * replaces it with a new controller.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    /**
     * The tab's settings list. openSettingsTab sets it, and so does the language test after the
     * screen is rebuilt, so settingRow, shows and offersTime need one of those first.
     */
    private RecyclerView list;

    /** A device with a second storage volume (an SD card) beside the internal one. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoVolumes extends ShadowContextImpl {
        /**
         * Replaces the platform lookup so that two external file directories are reported, and the
         * storage screen lists two places.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second volume is a folder under the app's cache dir, created on each call so it
            // exists when the storage code inspects it.
            File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card/Android/data/files");
            card.mkdirs();
            // Index 0 is the platform's own external dir and index 1 is the card;
            // storageLocationIsKept picks index 1.
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    @Before
    public void setUp() {
        app = MovieBoxApplication.getInstance();
        // The storage helper keeps the first context it is given for the process's life.
        ReflectionHelpers.setStaticField(StorageHelper.class, "instance", null);
        AppHost.serveBoundServices();
    }

    /**
     * Each call builds a new MainActivity, so calling it again within a test stands for the user
     * reopening the app, with state read back from preferences.
     */
    private void openSettingsTab() {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(nav.getMenu().getItem(MainActivity.TAB_FOUR).getItemId());
        // Lets the tab's fragment attach and create its view before it is looked up by the tag
        // "f4".
        idle();
        list = main.getSupportFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.setting_list);
    }

    private static void idle() {
        // Runs only the tasks already due and never advances the clock; waits that need time to
        // pass use idleFor or AppHost.run instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a list whose text view titleId reads title (scrolled into view), or null. */
    private static View findRow(RecyclerView rv, int titleId, String title) {
        // RecyclerView binds only the rows on screen, so each position is scrolled to and idled
        // before its view holder is asked for; without that, findViewHolderForAdapterPosition
        // would return null for rows further down.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle();
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // Returns the first row whose title matches exactly, so a later row with the same
            // title is never reached.
            if (title.equals(((TextView) item.findViewById(titleId)).getText().toString())) {
                return item;
            }
        }
        return null;
    }

    private static View row(RecyclerView rv, int titleId, String title) {
        // Turns a missing row into an assertion failure that names the title, instead of a
        // NullPointerException at the caller.
        View item = findRow(rv, titleId, title);
        if (item == null) {
            throw new AssertionError("no row " + title);
        }
        return item;
    }

    private View settingRow(int title) {
        // Takes a string resource id and matches its text against each row's local_title view.
        return row(list, R.id.local_title, app.getString(title));
    }

    /** Taps a row of the settings tab (or of the gesture list) and brings up the screen it opens. */
    private static Activity open(View row) throws Exception {
        // The click goes to the row's inner setting_item view, which carries the listener, not to
        // the row view itself.
        row.findViewById(R.id.setting_item).performClick();
        idle();
        return AppHost.nextStarted();
    }

    private static String shownValue(View row) {
        return ((TextView) row.findViewById(R.id.local_text)).getText().toString();
    }

    /**
     * Choosing a row on a choice screen is expected to save the choice and close that screen; the
     * isFinishing check proves the close happened.
     */
    private static void pick(RecyclerView rv, int titleId, String title, Activity screen) {
        row(rv, titleId, title).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * A row counts as chosen when its check icon is VISIBLE; the check is not a checkable widget.
     */
    private static boolean checked(RecyclerView rv, int titleId, String title, int checkId) {
        return row(rv, titleId, title).findViewById(checkId).getVisibility() == View.VISIBLE;
    }

    @Test
    @Config(shadows = TwoVolumes.class)
    public void storageLocationIsKept() throws Exception {
        // Every storage assertion below relies on the StorageHelper instance cleared in setUp, so
        // the helper is built from this test's context.
        openSettingsTab();
        Activity screen = open(settingRow(R.string.str_downloaded_file_saving_location));
        ListView places = screen.findViewById(R.id.listView_1);
        assertEquals(2, places.getCount());
        // Position 1 is the card directory the TwoVolumes shadow adds.
        shadowOf(places).performItemClick(1);
        idle();
        assertTrue(screen.isFinishing());

        StorageHelper storage = StorageHelper.getInstance(app);
        // The saved choice becomes the download directory: it equals the secondary volume's path.
        assertEquals(storage.getSecondaryStoragePath(), storage.getDownloadDir());
        assertEquals(app.getString(R.string.str_extrenal_storage),
                shownValue(settingRow(R.string.str_downloaded_file_saving_location)));
        // A fresh storage screen reads the saved place: the check icon is hidden on the internal
        // row and shown on the card row.
        ListView again = Robolectric.setupActivity(SettingStorageLocationActivity.class).findViewById(R.id.listView_1);
        idle();
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.setting_one_icon_1).getVisibility());
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.setting_one_icon_1).getVisibility());
    }

    @Test
    public void userAgentChosenAndEditedIsKept() throws Exception {
        openSettingsTab();
        Activity screen = open(settingRow(R.string.str_browser_user_agent));
        RecyclerView agents = screen.findViewById(R.id.recyclerView1);
        // Picking a preset agent closes the list, sets the label the tab shows and changes the
        // agent that DownloadUtils sends for any page.
        pick(agents, R.id.setting_name_text, app.getString(R.string.setting_user_agent_33), screen);
        assertEquals(app.getString(R.string.label_setting_user_agent_firefox),
                shownValue(settingRow(R.string.str_browser_user_agent)));
        assertTrue(DownloadUtils.userAgentFor("https://example.com/").contains("Firefox"));

        screen = open(settingRow(R.string.str_browser_user_agent));
        agents = screen.findViewById(R.id.recyclerView1);
        assertTrue(checked(agents, R.id.setting_name_text, app.getString(R.string.setting_user_agent_33), R.id.setting_one_icon_1));
        // This option opens an edit screen instead of closing the list, so the flow continues
        // there.
        row(agents, R.id.setting_name_text, app.getString(R.string.setting_user_agent_55)).performClick();
        idle();
        // Peeked, not taken, so AppHost.nextStarted can still consume the same start; the intent
        // is kept to hand the edit screen's result back to the list.
        Intent editIntent = shadowOf(app).peekNextStartedActivity();
        Activity edit = AppHost.nextStarted();
        ((EditText) edit.findViewById(R.id.editText_1)).setText("MyAgent/1.0");
        shadowOf(edit).clickMenuItem(R.id.action_title);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not route a finished screen's result to its caller, so it is delivered
        // by hand; the list then closes, as isFinishing shows.
        shadowOf(screen).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        idle();

        assertEquals(app.getString(R.string.label_setting_user_agent_custom),
                shownValue(settingRow(R.string.str_browser_user_agent)));
        assertEquals("MyAgent/1.0", DownloadUtils.userAgentFor("https://example.com/"));
        // A new edit screen is filled from the saved custom agent, so the text is stored and not
        // only sent.
        edit = Robolectric.setupActivity(SettingUserAgentEditActivity.class);
        assertEquals("MyAgent/1.0", ((EditText) edit.findViewById(R.id.editText_1)).getText().toString());
    }

    @Test
    public void switchAndHomePageRowsAreKept() {
        openSettingsTab();
        View background = settingRow(R.string.str_run_videos_in_background).findViewById(R.id.local_switch);
        // Pressed state is set around the click because the switch ignores a click without a
        // press.
        background.setPressed(true);
        background.performClick();
        background.setPressed(false);
        EditText home = settingRow(R.string.str_homepage).findViewById(R.id.info_text);
        home.setText("https://example.org/");
        // IME_ACTION_DONE is what commits the typed page; typing alone saves nothing.
        home.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The row is redrawn from the rebuilt list: it shows the new page at once.
        assertEquals("https://example.org/", ((EditText) settingRow(R.string.str_homepage).findViewById(R.id.info_text)).getText().toString());

        // A new main screen reads the toggled switch as off, so the tap above turned it off and
        // the new value was saved.
        openSettingsTab();
        assertFalse(((SwitchMaterial) settingRow(R.string.str_run_videos_in_background).findViewById(R.id.local_switch)).isChecked());
        home = settingRow(R.string.str_homepage).findViewById(R.id.info_text);
        assertEquals("https://example.org/", home.getText().toString());
        // What is not a web address gives the default page back.
        home.setText("example");
        home.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        openSettingsTab();
        assertEquals("https://www.google.com", ((EditText) settingRow(R.string.str_homepage).findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void gesturesAndSkipIntervalsAreKept() throws Exception {
        openSettingsTab();
        Activity gestures = open(settingRow(R.string.str_setting_moviebox_settings));
        RecyclerView rows = gestures.findViewById(R.id.recycler_view_page);
        String upDown = app.getString(R.string.gesture_up_down);
        String leftRight = app.getString(R.string.gesture_left_right);
        String skipBack = app.getString(R.string.gesture_skip_back);

        Activity choice = open(row(rows, R.id.local_title, upDown));
        // The choice screen's rows use settings_radio_title for their text, not local_title.
        pick(choice.findViewById(R.id.recyclerView), R.id.settings_radio_title, app.getString(R.string.gesture_brightness), choice);
        assertEquals(app.getString(R.string.gesture_brightness), shownValue(row(rows, R.id.local_title, upDown)));
        // Without the double-tap skip the skip intervals leave the list; with it they return.
        choice = open(row(rows, R.id.local_title, leftRight));
        pick(choice.findViewById(R.id.recyclerView), R.id.settings_radio_title, app.getString(R.string.gesture_none), choice);
        // With the left-right gesture set to none the list has 3 rows; switching it to double-tap
        // skip brings it back to 6, so three rows depend on that choice.
        assertEquals(3, rows.getAdapter().getItemCount());
        choice = open(row(rows, R.id.local_title, leftRight));
        pick(choice.findViewById(R.id.recyclerView), R.id.settings_radio_title, app.getString(R.string.gesture_double_tap_skip), choice);
        assertEquals(6, rows.getAdapter().getItemCount());
        choice = open(row(rows, R.id.local_title, skipBack));
        // The interval list labels use s_seconds while the gesture row shows
        // gesture_interval_seconds, so the same 30 appears with two different suffixes.
        pick(choice.findViewById(R.id.recycler_view_panel), R.id.item_group_title, "30" + app.getString(R.string.s_seconds), choice);
        assertEquals("30" + app.getString(R.string.gesture_interval_seconds), shownValue(row(rows, R.id.local_title, skipBack)));

        // A fresh gesture screen shows all three saved choices.
        rows = Robolectric.setupActivity(SettingGestureActivity.class).findViewById(R.id.recycler_view_page);
        assertEquals(app.getString(R.string.gesture_brightness), shownValue(row(rows, R.id.local_title, upDown)));
        assertEquals(app.getString(R.string.gesture_double_tap_skip), shownValue(row(rows, R.id.local_title, leftRight)));
        assertEquals("30" + app.getString(R.string.gesture_interval_seconds), shownValue(row(rows, R.id.local_title, skipBack)));
        Intent forward = new Intent(app, SettingBetweenTimeActivity.class).putExtra("BetweenTimeType", 1);
        RecyclerView times = Robolectric.buildActivity(SettingBetweenTimeActivity.class, forward).setup().get().findViewById(R.id.recycler_view_panel);
        assertTrue(checked(times, R.id.item_group_title, "10" + app.getString(R.string.s_seconds), R.id.icon));
        times = Robolectric.setupActivity(SettingBetweenTimeActivity.class).findViewById(R.id.recycler_view_panel);
        assertTrue(checked(times, R.id.item_group_title, "30" + app.getString(R.string.s_seconds), R.id.icon));
    }

    @Test
    public void concurrentDownloadsIsKept() throws Exception {
        openSettingsTab();
        Activity screen = open(settingRow(R.string.str_number_of_downloads_simultaneously));
        RecyclerView counts = screen.findViewById(R.id.recycler_view_section);
        // The simultaneous download count is 2 until chosen; picking 5 moves the check on a new
        // screen and clears it from 2.
        assertTrue(checked(counts, R.id.item_group_title, "2", R.id.icon));
        pick(counts, R.id.item_group_title, "5", screen);
        assertEquals("5", shownValue(settingRow(R.string.str_number_of_downloads_simultaneously)));

        counts = Robolectric.setupActivity(SettingConcurrentDownloadActivity.class).findViewById(R.id.recycler_view_section);
        assertTrue(checked(counts, R.id.item_group_title, "5", R.id.icon));
        assertFalse(checked(counts, R.id.item_group_title, "2", R.id.icon));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void infoScreenShowsTheStorageAndTheVersion() throws Exception {
        openSettingsTab();
        StorageHelper storage = StorageHelper.getInstance(app);
        File download = new File(storage.getDownloadDir(), "a.mp4");
        download.getParentFile().mkdirs();
        // Writes 3 << 20 = 3,145,728 zero bytes, 3 MiB, so the storage figure must rise by exactly
        // that amount.
        Files.write(download.toPath(), new byte[3 << 20]);

        Activity info = open(settingRow(R.string.setting_info));
        // The version text is the version name followed by the version code in parentheses.
        assertEquals("1.0 (1)", text(info, R.id.tv_version));
        // The shown storage is the APK size plus the downloaded bytes, formatted by the same
        // AppUtils.formatSize the screen uses.
        assertEquals(AppUtils.formatSize(storage.getApkSize() + (3 << 20)), text(info, R.id.tv_store_storage));
    }

    @Test
    public void languageIsKept() throws Exception {
        openSettingsTab();
        // Changing the app language also changes the process's default locale, which the finally
        // block puts back so later tests start in the old one.
        Locale before = Locale.getDefault();
        try {
            settingRow(R.string.str_streaming_setting).findViewById(R.id.setting_item).performClick();
            idle();
            // Item 1 of the language dialog is the one that sets the configuration to "ja".
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            idle();
            assertEquals("ja", app.getResources().getConfiguration().getLocales().get(0).getLanguage());

            // The screen is built again in the language; its picker shows the saved one.
            assertNotSame(main, app.getCurrentActivity());
            main = (MainActivity) app.getCurrentActivity();
            list = main.getSupportFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.setting_list);
            settingRow(R.string.str_streaming_setting).findViewById(R.id.setting_item).performClick();
            assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
            // The terms page opens in it.
            WebView page = Robolectric.setupActivity(SettingWebViewActivity.class).findViewById(R.id.webView_1);
            AppHost.run(250);
            // The terms page address carries the language suffix, so the saved language reaches
            // screens built later.
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/user/agreement_ja.html"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Starts the main screen on a validated network, and waits until the server has registered the app. */
    private void registerWithServer() throws InterruptedException {
        // The network is marked validated before the main screen is built, because registration
        // starts only on a validated network.
        AppHost.validateNetwork();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 40 × 250 ms of app time for a client id, then gives 500 ms more for the work
        // that follows registration.
        for (int i = 0; i < 40 && app.getClientId().isEmpty(); i++) {
            AppHost.run(250);
        }
        AppHost.run(500);
    }

    @Test
    public void helpAndTermsPagesOpenTheServersPages() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            // Only the settings reply of the settings tab (GET_SETTING_INFO) can bring the help
            // and privacy pages' addresses back.
            app.getConfigMap().clear();
            openSettingsTab();
            for (int i = 0; i < 40 && app.getConfigString("help_url", "").isEmpty(); i++) {
                AppHost.run(250);
            }

            String[][] pages = {
                    {app.getString(R.string.str_qa), "/user/help.html"},
                    {app.getString(R.string.str_setting_privacy_policy), "/user/privacy.html"},
                    {app.getString(R.string.str_guidline), "/user/agreement.html"}};
            for (String[] page : pages) {
                Activity screen = open(row(list, R.id.local_title, page[0]));
                AppHost.run(250);
                // Each page row loads the server's base URL plus its path, and a real HTTP request
                // to that address must answer 200, so the page exists on the server.
                assertEquals(server.getBaseUrl() + page[1], shadowOf((WebView) screen.findViewById(R.id.webView_1)).getLastLoadedUrl());
                HttpURLConnection served = (HttpURLConnection) new URL(server.getBaseUrl() + page[1]).openConnection();
                assertEquals(200, served.getResponseCode());
            }
            // The enquiry page is posted with the user's token and shown from the reply.
            Activity screen = open(row(list, R.id.local_title, app.getString(R.string.str_menutitle_share)));
            WebView enquiry = screen.findViewById(R.id.webView_1);
            for (int i = 0; i < 40 && shadowOf(enquiry).getLastLoadDataWithBaseURL() == null; i++) {
                AppHost.run(250);
            }
            assertEquals(server.getBaseUrl() + "/user/bbs.php", shadowOf(enquiry).getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(shadowOf(enquiry).getLastLoadDataWithBaseURL().data.contains("Enquiries"));
        } finally {
            server.stop();
        }
    }

    /** The web engine's part: a page the app posts to is fetched with the posted form. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The reply body from the last postUrl call; the web view itself loads nothing.
         */
        String page;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Posts the form over real HTTP instead of inside the web engine, so the page the
            // server returns can be inspected.
            page = SettingsTabTest.post(url, postData);
        }
    }

    private static String post(String url, byte[] form) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput makes HttpURLConnection send a POST carrying the form bytes; the whole
            // reply is read as UTF-8.
            post.setDoOutput(true);
            post.getOutputStream().write(form);
            return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped unchecked because the shadowed postUrl cannot throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /** A friend's device registers with the server, as NEW_USER does; returns the ID it gives friends. */
    private static String friendsId(StubServer server) throws Exception {
        // The request is JSON, Base64-encoded and sent URL-encoded as the param form field, the
        // same shape that registerWithServer causes the app to send.
        String param = Base64.getEncoder().encodeToString("{\"ACT\":\"NEW_USER\",\"uid\":\"friend\"}".getBytes(StandardCharsets.UTF_8));
        String reply = new String(Base64.getDecoder().decode(post(server.getBaseUrl(),
                ("param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        // The reply is Base64 text whose fields are separated by three tabs; field index 11, the
        // twelfth, is a JSON object holding twit_id.
        return new JSONObject(reply.split("\t\t\t")[11]).getString("twit_id");
    }

    private void tap(int title) {
        settingRow(title).findViewById(R.id.setting_item).performClick();
        idle();
    }

    /** Taps a share row, and the user comes back from the share screen it opened. */
    private void shareFrom(int title) {
        tap(title);
        // Takes the share screen started for a result; answering RESULT_OK with an empty intent
        // tells the tab the share completed.
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(share, Activity.RESULT_OK, new Intent());
    }

    /** Waits for the time row to show the free time in whole days, as the server's reply set it. */
    private void assertShownDays(long days) throws InterruptedException {
        // Starts at -1 so the loop runs at least once; a missing row reads as "0 h", which is 0
        // days.
        long shown = -1;
        for (int i = 0; i < 40 && shown != days; i++) {
            AppHost.run(250);
            View time = findRow(list, R.id.local_title, app.getString(R.string.str_setting_use_time));
            String text = time == null ? "0 h" : ((TextView) time.findViewById(R.id.info_text)).getText().toString();
            // Hours are parsed up to " h" and rounded to days: "72 h" gives 72 / 24.0 = 3.0, so 3,
            // and "30 h" gives 1.25, so 1.
            shown = Math.round(Integer.parseInt(text.substring(0, text.indexOf(" h"))) / 24.0);
        }
        assertEquals(days, shown);
    }

    private boolean shows(int title) {
        return findRow(list, R.id.local_title, app.getString(title)) != null;
    }

    private boolean offersTime(int title) {
        // The time column is VISIBLE only while the row offers a time bonus.
        return settingRow(title).findViewById(R.id.local_text).getVisibility() == View.VISIBLE;
    }

    @Test
    public void reviewBonusIsGrantedOnceAndStaysOffAfterANewStart() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            openSettingsTab();
            // The bonus row shows the time it gives; the plain rate row that replaces it, none.
            assertTrue(offersTime(R.string.str_extension_item_rate));
            tap(R.string.str_extension_item_rate);
            // The store opens; the review is reported a minute later.
            assertEquals("market://details?id=com.lornelio.moviebox", shadowOf(app).getNextStartedActivity().getDataString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertShownDays(1);
            // After the bonus the row stays but no longer offers time.
            assertFalse(offersTime(R.string.str_extension_item_rate));

            // A new start: the process forgets its rate limit and settings, and the server's fill them again.
            app.rateLimited = false;
            app.getConfigMap().clear();
            openSettingsTab();
            for (int i = 0; i < 40 && app.getConfigString("help_url", "").isEmpty(); i++) {
                AppHost.run(250);
            }
            assertFalse(offersTime(R.string.str_extension_item_rate));
            int left = PrefsHelper.getIntPref(app, "MovieBox", "validUseTime", 0);
            // Asks the server directly for a 2-unit bonus; the stored validUseTime must not grow,
            // so the bonus is not granted again.
            new ServerApi(main, main).addBonusFreeTime(2, "");
            AppHost.run(1000);
            assertTrue(PrefsHelper.getIntPref(app, "MovieBox", "validUseTime", 0) <= left);
        } finally {
            server.stop();
        }
    }

    @Test
    public void tweetRowsEachGrantTheirBonus() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            openSettingsTab();
            // The first share grants 1 day, shown on the time row and in a toast, and its row
            // leaves the tab.
            shareFrom(R.string.str_extension_item_tweet);
            assertShownDays(1);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You got 1 day "));
            assertFalse(shows(R.string.str_extension_item_tweet));
            // The tab's next sync offers the app page's tweet again, which the server has not granted.
            mainScreen.pause().resume();
            AppHost.run(1500);
            shareFrom(R.string.str_twit_endat_item);
            // The second share adds 3 days to the 1 already granted, so the row shows 4.
            assertShownDays(4);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You got 3 days "));
            assertFalse(shows(R.string.str_twit_endat_item));
        } finally {
            server.stop();
        }
    }

    @Test
    public void lineShareGrantsItsBonus() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            openSettingsTab();
            shareFrom(R.string.str_line_share_item);
            // The line share grants 3 days and its row disappears.
            assertShownDays(3);
            assertFalse(shows(R.string.str_line_share_item));
        } finally {
            server.stop();
        }
    }

    @Test
    public void friendsIdGrantsTheRecommendBonus() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            openSettingsTab();
            // The user's own ID shown on this row is 8 characters long.
            assertEquals(8, shownValue(settingRow(R.string.str_setting_twitter_id)).length());
            String friend = friendsId(server);
            // Entering a friend's ID in the dialog and confirming with dialogBtn1 grants 1 day and
            // removes the row.
            tap(R.string.kuchikomi_get_free);
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.dialog_edit_text)).setText(friend);
            input.findViewById(R.id.dialogBtn1).performClick();
            assertShownDays(1);
            assertFalse(shows(R.string.kuchikomi_get_free));
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void appPageGrantsTheAppBonus() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            openSettingsTab();
            tap(R.string.str_extension_item_app);
            // Tapping the app row starts AdvertisingWebviewActivity, which is built from its own
            // start intent.
            Activity page = started(AdvertisingWebviewActivity.class).get();
            AppHost.run(250);
            WebView web = page.findViewById(R.id.mywebview);
            PostingWebView engine = Shadow.extract(web);
            assertTrue(engine.page.contains("close://about"));
            engine.getWebViewClient().shouldOverrideUrlLoading(web, "close://about");
            assertTrue(page.isFinishing());
            // Back on the tab, its sync with the server shows the time granted.
            mainScreen.pause().resume();
            // The 10 days appear only after the pause and resume trigger the tab's sync.
            assertShownDays(10);
            assertFalse(shows(R.string.str_extension_item_app));
        } finally {
            server.stop();
        }
    }

    /** Brings up the screen of this kind the app started, with its lifecycle in the test's hands. */
    private static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // Takes started intents in order until one matches the class; the intents skipped on the
        // way are consumed and lost to later calls.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                // Built with the start intent so its extras reach the screen; returns null when no
                // start of that kind is queued.
                return Robolectric.buildActivity(type, next).setup();
            }
        }
        return null;
    }

    private static void enter(Activity keyboard, String code) {
        // Puts one character in each of the four digit fields, so code needs at least four
        // characters; idle then lets the screen act on the full code.
        int[] digits = {R.id.digit_input_1, R.id.digit_input_2, R.id.digit_input_3, R.id.digit_input_4};
        for (int i = 0; i < digits.length; i++) {
            ((EditText) keyboard.findViewById(digits[i])).setText(code.substring(i, i + 1));
        }
        idle();
    }

    /** A finger's tap on the passcode lock's switch (the switch acts only on a press). */
    private void tapLockSwitch() {
        View lock = settingRow(R.string.str_setting_ad_tag).findViewById(R.id.local_switch);
        lock.setPressed(true);
        lock.performClick();
        lock.setPressed(false);
        idle();
    }

    /** The app goes to the background and comes back. */
    private void leaveAndReturn() {
        // The same instance is paused, stopped and then restarted, not rebuilt, as when the app is
        // sent to the background.
        mainScreen.pause().stop();
        mainScreen.restart().start().resume();
        idle();
    }

    @Test
    public void passcodeIsSetAskedForOnReturnChangedAndRemoved() throws Exception {
        // The lock lives as long as the process: it forgets the screens earlier tests left open.
        ReflectionHelpers.setField(AdInitializer.getInstance().getPasscodeLock(), "startedCount", 0);
        openSettingsTab();

        // Turning the lock on opens the code screen, which needs the new code entered twice before
        // it closes.
        tapLockSwitch();
        ActivityController<? extends Activity> keyboard = started(PasscodeManagePasswordActivity.class);
        enter(keyboard.get(), "1234");
        enter(keyboard.get(), "1234");
        assertTrue(keyboard.get().isFinishing());
        keyboard.pause().stop().destroy();

        // On return the switch reads on and the unlock screen is started; 0000 shows the error and
        // keeps it open, while 1234 closes it.
        leaveAndReturn();
        assertTrue(((SwitchMaterial) settingRow(R.string.str_setting_ad_tag).findViewById(R.id.local_switch)).isChecked());
        keyboard = started(PasscodeUnlockActivity.class);
        enter(keyboard.get(), "0000");
        assertFalse(keyboard.get().isFinishing());
        assertEquals(View.VISIBLE, keyboard.get().findViewById(R.id.passcode_error).getVisibility());
        enter(keyboard.get(), "1234");
        assertTrue(keyboard.get().isFinishing());
        keyboard.pause().stop().destroy();

        // Changed: the current code first, then the new one twice.
        settingRow(R.string.str_setting_ad_info).findViewById(R.id.setting_item).performClick();
        idle();
        // Changing the code takes the current code first and then the new one twice, three entries
        // in all.
        keyboard = started(PasscodeManagePasswordActivity.class);
        enter(keyboard.get(), "1234");
        enter(keyboard.get(), "5678");
        enter(keyboard.get(), "5678");
        assertTrue(keyboard.get().isFinishing());
        keyboard.pause().stop().destroy();

        // Turning the lock off asks for the current code: the old 1234 leaves the screen open,
        // while 5678 closes it.
        tapLockSwitch();
        keyboard = started(PasscodeManagePasswordActivity.class);
        enter(keyboard.get(), "1234");
        assertFalse(keyboard.get().isFinishing());
        enter(keyboard.get(), "5678");
        assertTrue(keyboard.get().isFinishing());
        keyboard.pause().stop().destroy();
        leaveAndReturn();
        // With the lock off, returning to the app starts no unlock screen.
        assertNull(started(PasscodeUnlockActivity.class));
        assertFalse(((SwitchMaterial) settingRow(R.string.str_setting_ad_tag).findViewById(R.id.local_switch)).isChecked());
    }

    @Test
    public void purchaseScreenUnlocksNothingWhileTheStoreAnswersUnpaid() throws Exception {
        StubServer server = StubServer.startForApp();
        try {
            registerWithServer();
            openSettingsTab();
            settingRow(R.string.str_no_ad_purchase).findViewById(R.id.setting_item).performClick();
            idle();
            // The request is only peeked, so the same intent can be used to build the purchase
            // screen and to return its result.
            Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
            ActivityController<PurchaseActivity> store = Robolectric.buildActivity(PurchaseActivity.class, request);
            // The calling activity is set before setup so the screen has a caller to return its
            // result to.
            shadowOf(store.get()).setCallingActivity(main.getComponentName());
            store.setup();
            AppHost.run(500);
            // The store can't be reached: the screen closes and the tab says the purchase failed.
            assertTrue(store.get().isFinishing());
            shadowOf(main).receiveResult(request, shadowOf(store.get()).getResultCode(), shadowOf(store.get()).getResultIntent());
            idle();
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.purchase_license_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(app.isLicensePurchased());
            assertFalse(app.isAdOffPurchased());

            // A receipt handed back is checked with the server, which verifies none.
            shadowOf(main).receiveResult(request, 0, new Intent().putExtra("PurchaseType", 0)
                    .putExtra("IabReceiptLmitRelease", "{\"productId\":\"moviebox_license_key\"}").putExtra("IabSignLmitRelease", "signature"));
            for (int i = 0; i < 40 && app.firstLaunch; i++) {
                AppHost.run(250);
            }
            assertFalse(app.firstLaunch);
            assertFalse(app.isLicensePurchased());
        } finally {
            server.stop();
        }
    }
}
