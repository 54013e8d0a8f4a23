/*
 * Checks the main screen with the stub server and bound services started before each test. One
 * test follows AppHost.launch from the splash to MainActivity and counts the bottom tabs. The
 * other selects each tab in turn. It checks that the fragment tagged "f" plus the tab index has
 * the expected class, is resumed and is visible in the window.
 */
package com.lornelio.moviebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.browser.BrowserFragment;
import app.browser.ContentListFragment;
import app.browser.DownloadHistoryFragment;
import app.browser.PlaylistFragment;
import app.browser.SettingFragment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity so the app's requests have a server to reach, and stopped in
        // tearDown.
        server = StubServer.startForApp();
        AppHost.serveBoundServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashLeadsToTheMainScreenWithFiveTabs() throws Exception {
        Activity shown = AppHost.launch();

        // launch stops after 80 steps and returns whatever it reached, so this fails if the main
        // screen never appears.
        assertTrue(shown instanceof MainActivity);
        Menu tabs = ((BottomNavigationView) shown.findViewById(R.id.bottom_nav)).getMenu();
        assertEquals(5, tabs.size());
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        // Index i here is the fragment expected for menu item i, so the array follows the menu
        // order.
        Class<?>[] expected = {ContentListFragment.class, DownloadHistoryFragment.class,
                BrowserFragment.class, PlaylistFragment.class, SettingFragment.class};

        for (int tab = 0; tab < expected.length; tab++) {
            nav.setSelectedItemId(nav.getMenu().getItem(tab).getItemId());
            // Lets the fragment transaction and tab change run before anything is read.
            AppHost.run(250);

            assertEquals(tab, main.getCurrentTab());
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag("f" + tab);
            assertTrue(expected[tab].isInstance(shown));
            assertTrue(shown.isResumed());
            // True only when part of the fragment's view lies inside the window, so a fragment
            // kept off screen would fail.
            assertTrue(shown.getView().getGlobalVisibleRect(new Rect()));
        }
    }
}
