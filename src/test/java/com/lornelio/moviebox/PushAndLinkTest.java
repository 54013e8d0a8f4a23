package com.lornelio.moviebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lornelio.moviebox.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** What reaches the app from outside: a push message, and a link opened with the app. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinkTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForApp();
        app = RuntimeEnvironment.getApplication();
        AppHost.serveBoundServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page the browser tab shows. */
    private static WebView shownPage(MainActivity main) {
        View browser = main.getSupportFragmentManager().findFragmentByTag("f2").getView();
        ViewPager pager = browser.findViewById(R.id.viewPager);
        View page = pager.getChildAt(pager.getCurrentItem());
        return (WebView) ((ViewGroup) page.findViewById(R.id.webViewLayout)).getChildAt(0);
    }

    @Test
    public void pushMessageIsShownOnTheMainScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.run(250);

        // Firebase starts the service with the message: a notice (type 100) with its text.
        Intent push = new Intent(app, FCMMessagingService.class)
                .putExtra("type", "100")
                .putExtra("gcm.notification.title", "Notice")
                .putExtra("gcm.notification.body", "The server is back.");
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        AppHost.run(250);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("The server is back.",
                ((TextView) shown.findViewById(R.id.dialogMessageLabel)).getText().toString());
    }

    @Test
    public void openedLinksReachTheBrowser() throws Exception {
        // A link in the app's own scheme carries the address after "scheme://"; the splash
        // (followed by the main-screen test) leads to the main screen.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.lornelio.moviebox://https://example.com/shared"));
        Robolectric.buildActivity(SchemeActivity.class, link).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        assertEquals("https://example.com/shared", shadowOf(shownPage(main)).getLastLoadedUrl());

        // A web link opened while the app runs opens in a new tab when the browser shows.
        Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"))).setup();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.navigation_bookmark);
        AppHost.run(500);
        assertEquals("https://example.org/news", shadowOf(shownPage(main)).getLastLoadedUrl());
    }
}
