/*
 * Drives the playlist screens the way a user does, with clicks, menu items, long presses and
 * drags. It then checks both PlaylistStore and the rows the screens show. Before each test the
 * stub server and bound services start and the shared store's playlists and contents are emptied.
 * Helpers create downloaded videos as real files plus content rows, build playlists directly in
 * the store, open the main screen's playlist tab or a playlist's detail screen, and read their
 * rows. Screens that a click starts are built with AppHost.nextStarted, and AppHost.run lets the
 * looper and background loading catch up.
 */
package com.lornelio.moviebox.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.lornelio.moviebox.exoplayer.MediaPlayerActivity;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.PlaylistStore;
import app.media.ContentSelection;
import app.media.StorageHelper;
import stubserver.StubServer;

/**
 * The playlist jobs through their screens: the playlist tab, the new-playlist and pick screens and
 * the playlist's own screen, checked in the store and in the lists the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private StubServer server;
    private PlaylistStore store;
    /**
     * Set by playlistTab or by a test itself. toPlaylistTab expects it to be already built.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForApp();
        AppHost.serveBoundServices();
        // The store is a process-wide singleton: it outlives each test's application
        store = PlaylistStore.getInstance(RuntimeEnvironment.getApplication());
        // Both clears are needed because rows written by earlier tests would otherwise show up in
        // these tabs and counts.
        store.clearPlaylists();
        store.clearContents();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A downloaded video as the download service records it (no thumbnail): its file in the downloads folder. */
    private ContentItemData downloaded(String hid, String name) throws Exception {
        // A 1 KB file at the download path for name + ".mp4", with its folder created first. The
        // detail rows then show that file name, such as "One.mp4", while the stored summary stays
        // "One".
        File file = new File(StorageHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadFilePath(name + ".mp4"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        ContentItemData item = new ContentItemData();
        item.setTitle(hid);
        item.setSummary(name);
        item.setTags(new ArrayList<>(Arrays.asList(file.getPath())));
        item.setAuthor("video");
        store.insertContent(item, "");
        return item;
    }

    private PlaylistData playlist(String name, ContentItemData... items) {
        // Starts with empty lists. The PlaylistData returned by setPlaylistContents is what
        // callers keep, not the one built here.
        PlaylistData playlist = new PlaylistData("", 0, 0, name, "", 0, new ArrayList<>(), new ArrayList<>(), 0, 0);
        store.savePlaylist(playlist);
        return store.setPlaylistContents(playlist, new ArrayList<>(Arrays.asList(items)));
    }

    /** The main screen on the playlist tab; returns the tab's list. */
    private RecyclerView playlistTab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.run(500);
        return toPlaylistTab();
    }

    /** Switches the open main screen to the playlist tab; returns the tab's list. */
    private RecyclerView toPlaylistTab() throws Exception {
        BottomNavigationView nav = main.get().findViewById(R.id.bottom_nav);
        // TAB_THREE serves both as the menu index and as the suffix of the tab's fragment tag.
        nav.setSelectedItemId(nav.getMenu().getItem(MainActivity.TAB_THREE).getItemId());
        AppHost.run(500);
        return main.get().getSupportFragmentManager().findFragmentByTag("f" + MainActivity.TAB_THREE)
                .getView().findViewById(R.id.panel_recycler_view);
    }

    /** Checks the tab's rows, waiting up to 5 s for them (the tab loads in the background). */
    private static void assertTabShows(RecyclerView list, String... expected) throws Exception {
        List<String> rows = new ArrayList<>();
        // Polls every 250 ms for up to 5000 ms and stops as soon as the rows match. The assertion
        // after the loop reports the last rows read.
        for (int waited = 0; waited < 5000 && !rows.equals(Arrays.asList(expected)); waited += 250) {
            AppHost.run(250);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.playlist_title);
                // Rows with no playlist_title view, such as a footer, are left out.
                if (title != null) rows.add(title.getText().toString());
            }
        }
        assertEquals(Arrays.asList(expected), rows);
    }

    /** Long-presses a playlist row and picks an entry of its options sheet. */
    private static void chooseOption(View row, int option) {
        row.performLongClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialogOptionList);
        // The options dialog is the latest one shown. In the tests below, position 0 opens the
        // rename input and position 1 deletes.
        options.performItemClick(null, option, option);
    }

    private PlaylistDetailActivity openDetail(PlaylistData playlist) throws Exception {
        // The playlist travels as the "PlaylistInfo" extra, the same key the pick screen's intent
        // carries.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistDetailActivity.class).putExtra("PlaylistInfo", playlist);
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class, intent).setup().get();
        AppHost.run(250);
        return detail;
    }

    private static RecyclerView detailList(PlaylistDetailActivity detail) {
        return ((DragListView) detail.findViewById(R.id.drag_list)).getRecyclerView();
    }

    private static List<String> detailRows(PlaylistDetailActivity detail) {
        RecyclerView list = detailList(detail);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /** Drags a row by its handle over the given number of rows (negative: upwards) and lets go. */
    private static void drag(PlaylistDetailActivity detail, int row, int rows) throws Exception {
        DragListView dragList = detail.findViewById(R.id.drag_list);
        View handle = detailList(detail).getChildAt(row).findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        dragList.getLocationInWindow(origin);
        // The events go to the DragListView, so the handle's centre is taken relative to that
        // list's window origin.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Rows times the row height: 2 rows of 100 px mean a 200 px drag down, and a negative
        // count drags up.
        float distance = rows * detailList(detail).getChildAt(row).getHeight();
        long t = SystemClock.uptimeMillis();
        dragList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the distance each, with 100 ms of looper time after each so the
        // list can follow.
        for (int step = 1; step <= 10; step++) {
            dragList.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + distance * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        dragList.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + distance, 0));
        // The idle second after letting go lets the drop settle before the store and rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void newPlaylistIsSavedOpenedAndListedInThePlaylistTab() throws Exception {
        RecyclerView tab = playlistTab();
        main.get().getSupportFragmentManager().findFragmentByTag("f" + MainActivity.TAB_THREE)
                .getView().findViewById(R.id.footer_layout).performClick();
        // The footer click recorded a start of PlaylistAddActivity, which is built here from that
        // intent.
        PlaylistAddActivity add = (PlaylistAddActivity) AppHost.nextStarted();
        ((EditText) add.findViewById(R.id.playlist_name_edittext)).setText("Trip");
        shadowOf(add).clickMenuItem(R.id.action_title);

        // Saving through the title item writes the store at once, before the add screen finishes.
        assertEquals("Trip", store.getPlaylists("").get(0).getCoverUrl());
        assertTrue(add.isFinishing());
        // With nothing downloaded yet there is nothing to pick: the new playlist opens
        PlaylistDetailActivity detail = (PlaylistDetailActivity) AppHost.nextStarted();
        AppHost.run(250);
        // The toolbar shows the name with the item count.
        assertEquals("Trip (0)", detail.toolbarTitle.getText().toString());
        // Back on the tab, the list is read again
        main.pause().stop().restart().start().resume();
        assertTabShows(tab, "Trip (0)");
    }

    @Test
    public void pickedDownloadsFillThePlaylistInTheOrderPicked() throws Exception {
        downloaded("h1", "One");
        downloaded("h2", "Two");
        downloaded("h3", "Three");
        PlaylistAddActivity add = Robolectric.buildActivity(PlaylistAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.playlist_name_edittext)).setText("Trip");
        shadowOf(add).clickMenuItem(R.id.action_title);
        // With downloads there, the new playlist goes on to the pick screen
        PlaylistAddContentActivity pick = (PlaylistAddContentActivity) AppHost.nextStarted();
        AppHost.run(250);
        RecyclerView downloads = pick.findViewById(R.id.recycler_view);
        // The third row is picked before the first, and the playlist keeps pick order: h3 then h1.
        downloads.getChildAt(2).performClick();
        downloads.getChildAt(0).performClick();
        shadowOf(pick).clickMenuItem(R.id.action_title);
        // The pick screen's own intent carries the new playlist, which gives the key for the
        // lookup.
        PlaylistData playlist = pick.getIntent().getParcelableExtra("PlaylistInfo");
        assertEquals(Arrays.asList("h3", "h1"), store.getPlaylistByHid(playlist.getTitle()).getVideoIds());

        // The playlist's screen adds the rest through the same pick screen and shows them on return
        PlaylistDetailActivity detail = openDetail(playlist);
        assertEquals(Arrays.asList("Three.mp4", "One.mp4"), detailRows(detail));
        detail.findViewById(R.id.button_add).performClick();
        pick = (PlaylistAddContentActivity) AppHost.nextStarted();
        AppHost.run(250);
        ((RecyclerView) pick.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        shadowOf(pick).clickMenuItem(R.id.action_title);
        AppHost.run(250);
        assertEquals(Arrays.asList("Three.mp4", "One.mp4", "Two.mp4"), detailRows(detail));
        assertEquals("Trip (3)", detail.toolbarTitle.getText().toString());
    }

    @Test
    public void draggingARowByItsHandleReordersThePlaylist() throws Exception {
        PlaylistData playlist = playlist("Trip", downloaded("h1", "One"), downloaded("h2", "Two"), downloaded("h3", "Three"));
        PlaylistDetailActivity detail = openDetail(playlist);
        // Edit mode is switched on before any drag.
        detail.findViewById(R.id.text_edit).performClick();
        AppHost.run(250);

        // One moves from first place down two rows: h1, h2, h3 becomes h2, h3, h1, and the store
        // follows.
        drag(detail, 0, 2);
        assertEquals(Arrays.asList("h2", "h3", "h1"), store.getPlaylistByHid(playlist.getTitle()).getVideoIds());
        assertEquals(Arrays.asList("Two.mp4", "Three.mp4", "One.mp4"), detailRows(detail));

        // One moves from the last row up one: h2, h3, h1 becomes h2, h1, h3. getTagIds follows the
        // same order with display names.
        drag(detail, 2, -1);
        assertEquals(Arrays.asList("h2", "h1", "h3"), store.getPlaylistByHid(playlist.getTitle()).getVideoIds());
        assertEquals(Arrays.asList("Two", "One", "Three"), store.getPlaylistByHid(playlist.getTitle()).getTagIds());
    }

    @Test
    public void renamedPlaylistKeepsItsContentsUnderTheNewName() throws Exception {
        PlaylistData trip = playlist("Trip", downloaded("h1", "One"));
        RecyclerView tab = playlistTab();

        chooseOption(tab.getChildAt(0), 0);
        Dialog input = ShadowDialog.getLatestDialog();
        // The rename input opens prefilled with the current name.
        assertEquals("Trip", ((EditText) input.findViewById(R.id.dialog_edit_text)).getText().toString());
        ((EditText) input.findViewById(R.id.dialog_edit_text)).setText("Holiday");
        input.findViewById(R.id.dialogBtn1).performClick();

        // The key from playlist() still finds it: only the name changed, and the contents stayed.
        assertEquals("Holiday", store.getPlaylistByHid(trip.getTitle()).getCoverUrl());
        assertEquals(Arrays.asList("h1"), store.getPlaylistByHid(trip.getTitle()).getVideoIds());
        assertTabShows(tab, "Holiday (1)");
    }

    @Test
    public void deletedPlaylistsGoButTheirDownloadsAndThePlayingOnesStay() throws Exception {
        ContentItemData one = downloaded("h1", "One");
        ContentItemData two = downloaded("h2", "Two");
        // Four playlists share two downloads, so deleting playlists can be checked against the
        // content rows left over.
        playlist("Trip", one, two);
        playlist("Home", two);
        playlist("Work", one);
        playlist("Now", two);
        RecyclerView tab = playlistTab();
        assertTabShows(tab, "Trip (2)", "Home (1)", "Work (1)", "Now (1)");

        // From the options sheet
        chooseOption(tab.getChildAt(0), 1);
        // Option 1 on the first row removes Trip.
        assertTabShows(tab, "Home (1)", "Work (1)", "Now (1)");

        // Marked in edit mode, deleted on leaving it; a playlist holding the playing video stays
        ContentItemData playing = new ContentItemData();
        playing.setTitle("h2");
        playing.setSubtitle("uid");
        // h2 becomes the current content. Of the playlists marked below, Home holds h2.
        MovieBoxApplication.getInstance().setCurrentContent(playing);
        // The title item enters edit mode. Pressing it again below leaves edit mode and deletes
        // the marked rows.
        shadowOf(main.get()).clickMenuItem(R.id.action_title);
        AppHost.run(250);
        // Marks Home and Work. Only Work goes, because Home holds the current h2.
        tab.getChildAt(0).performClick();
        tab.getChildAt(1).performClick();
        shadowOf(main.get()).clickMenuItem(R.id.action_title);

        assertTabShows(tab, "Home (1)", "Now (1)");
        // The deleted playlists' downloads remain: both content rows are still there.
        assertEquals(2, store.getPlaylists("").size());
        assertEquals(2, store.queryContents("", 0).size());
    }

    @Test
    public void theFilesTabsTitleItemLeavesThePlaylistTabOutOfEditMode() throws Exception {
        playlist("Trip", downloaded("h1", "One"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.run(500);
        // The Files tab shows first: its title item opens its edit menu
        shadowOf(main.get()).clickMenuItem(R.id.action_title);
        AppHost.run(250);
        // The Files tab's edit dialog is closed before switching tabs, so it cannot affect the
        // playlist tab.
        ShadowDialog.getLatestDialog().dismiss();
        RecyclerView tab = toPlaylistTab();
        assertTabShows(tab, "Trip (1)");
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;

        // Earlier start records were drained just above, so the next one is the activity this tap
        // starts. It must be the detail screen, not an edit-mode mark.
        tab.getChildAt(0).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // A null intent fails with a readable message instead of a NullPointerException.
        assertEquals(PlaylistDetailActivity.class.getName(), opened == null ? null : opened.getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysThePlaylistInItsOrderFromThatRow() throws Exception {
        ContentItemData one = downloaded("h1", "One");
        ContentItemData two = downloaded("h2", "Two");
        ContentItemData three = downloaded("h3", "Three");
        // The playlist order (three, one, two) differs from the insertion order, so the queue
        // below shows which order is used.
        PlaylistData playlist = playlist("Trip", three, one, two);
        PlaylistDetailActivity detail = openDetail(playlist);

        // Row 1 is One, hid h1.
        detailList(detail).getChildAt(1).performClick();

        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the tapped row's position as its start index.
        assertEquals(1, play.getIntExtra("PlayIdx", -1));
        // A fixed prefix joined with the playlist key.
        assertEquals("FromPlayList####" + playlist.getTitle(), play.getStringExtra("PlayFrom"));
        List<String> queue = new ArrayList<>();
        for (ContentItemData item : ContentSelection.getInstance().getSelected()) queue.add(item.getTitle());
        // The selection holds the whole playlist in playlist order, not only the rows from the
        // tapped one on.
        assertEquals(Arrays.asList("h3", "h1", "h2"), queue);
        // The current content is the tapped row's item.
        assertEquals("h1", MovieBoxApplication.getInstance().getCurrentContent().getTitle());
    }
}
