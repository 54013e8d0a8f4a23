/*
 * Tests the content tab of MainActivity under Robolectric, using real files written into the app's
 * storage folder and matching rows in PlaylistStore. Each test seeds files and rows through add,
 * then calls open. open polls until the tab's background work is idle and the list shows the
 * expected titles in order. Taps go through helpers (more, choose, rename, delete, tick, select)
 * that act on the latest dialog or the toolbar menu. Tests check the shown rows, the files on
 * disk, the store rows and the intents started. setUp resets the store, the folder and the shared
 * ContentSelection singleton, so no test sees another's files or selection.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.MediaPickerActivity;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.file.ContentToPlaylistActivity;
import com.lornelio.moviebox.activity.file.ImageViewerActivity;
import com.lornelio.moviebox.activity.file.SortActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.lornelio.moviebox.data.SortInfo;
import com.lornelio.moviebox.exoplayer.MediaPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.database.PlaylistStore;
import app.media.ContentSelection;
import app.media.StorageHelper;
import stubserver.StubServer;

/**
 * The content tab (MainActivity's first tab) on real files in the app's MovieBox folder and rows in
 * the store: what it lists, and what its sort screen, option sheets, selection mode, viewers,
 * playlist screen and media picker do to the files, the store and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own server.
     */
    private StubServer server;
    private PlaylistStore store;
    private File dir;
    /**
     * Assigned only by open, and shown, row, more and select all read it, so every test must call
     * open before touching the list.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForApp();
        AppHost.serveBoundServices();
        store = PlaylistStore.getInstance(app);
        // Both tables are emptied because the store is a process-wide instance whose rows would
        // otherwise carry over between tests.
        store.clearContents();
        store.clearPlaylists();
        dir = new File(StorageHelper.getInstance(app).getMovieBoxDir());
        // The folder is removed and recreated, and mkdirs returns false if the folder still
        // exists, so the assertion also proves the delete succeeded.
        StorageHelper.getInstance(app).deleteFolder(dir);
        assertTrue(dir.mkdirs());
        // ContentSelection is a singleton that outlives a test, so a selection left by the
        // previous test would leak into this one.
        ContentSelection.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; leftover rows and files are cleared by the next setUp
        // instead.
        server.stop();
    }

    /** Writes the file into the MovieBox folder and stores its row: hid, name, size, path, date. */
    private File add(String hid, String fileName, byte[] bytes, String date) throws Exception {
        // fileName may include a subfolder, as in "Show/index.m3u8", and Files.write fails if that
        // subfolder does not exist yet, so the caller must create it first.
        File file = new File(dir, fileName);
        Files.write(file.toPath(), bytes);
        ContentItemData item = new ContentItemData();
        // The row keeps the hid as its title, the file name without its last extension as its
        // summary, the byte count as its rating and the path as the only tag. For example,
        // "Alpha.mp4" with 10 bytes gives summary "Alpha" and rating 10. A name without a dot
        // makes lastIndexOf return -1, so substring throws.
        item.setTitle(hid);
        item.setSummary(fileName.substring(0, fileName.lastIndexOf('.')));
        item.setRating(bytes.length);
        item.setTags(new ArrayList<>(Arrays.asList(file.getPath())));
        // The date goes to the store beside the item, and some tests pass an empty string when
        // ordering does not matter.
        store.insertContent(item, date);
        return file;
    }

    private static byte[] png(int color) {
        // Gives a 40 by 30 image of one solid colour; the viewer test checks the width 40 on the
        // decoded page. PNG is lossless, so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Opens the main screen on the content tab and waits until the tab's background tasks (the
     * search, the one-time move into Downloads and the reload after it) are done and the list
     * shows these titles.
     */
    private void open(String... titles) throws Exception {
        // setup() drives the activity through create, start and resume, so the tab begins its
        // loading work here.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(1000);
        // The cast holds because Android's AsyncTask pool is a ThreadPoolExecutor, which exposes
        // the active count and queue polled below.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All four conditions must hold at once. A list that matches while a task is still queued
        // could be replaced by a later reload. Calling open() with no titles waits for an empty
        // list.
        until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() && shown().equals(Arrays.asList(titles)));
    }

    private static void until(BooleanSupplier done) throws Exception {
        // The condition is checked before each run, so a condition that is already true costs no
        // time. Otherwise it polls at most 40 times with AppHost.run(250) between checks. The
        // final assertTrue fails the test if the condition never holds.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            AppHost.run(250);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The titles the list shows, top to bottom. */
    private List<String> shown() {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        // Only child views currently laid out are read, which covers every row here because the
        // test lists hold at most three items.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.im_title);
            // Children without a title view are skipped rather than failing.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.im_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Reports the whole shown list so a failure says what was there instead.
        throw new AssertionError(title + " not in " + shown());
    }

    private static List<Object> options() {
        // Reads the sheet's entries from the most recent dialog's adapter. choose compares them
        // with getString results, so the items must be Strings equal to those labels.
        ListAdapter adapter = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogOptionList)).getAdapter();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(adapter.getItem(i));
        }
        return labels;
    }

    /** Taps the entry with this label in the option sheet that shows. */
    private void choose(int label) throws Exception {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogOptionList);
        // indexOf gives the first entry equal to the label, and a missing label gives -1, which
        // fails the assertion before any click.
        int position = options().indexOf(app.getString(label));
        assertTrue(position >= 0);
        // A null view is enough for performItemClick, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        AppHost.run(250);
    }

    /** The row's option sheet. */
    private void more(String title) throws Exception {
        row(title).findViewById(R.id.more_edit).performClick();
        AppHost.run(250);
    }

    /** Rename from the row's option sheet: the name box starts with the current name. */
    private void rename(String title, String current, String name) throws Exception {
        more(title);
        choose(R.string.rename);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text);
        // The box holds the name without its extension, for example "Alpha" for "Alpha.mp4".
        assertEquals(current, input.getText().toString());
        input.setText(name);
        // No run follows the confirm, so callers wait for the result with until.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtn1).performClick();
    }

    /** Delete from the row's option sheet, confirmed in the sheet that follows. */
    private void delete(String title) throws Exception {
        more(title);
        // The second call reads the newer dialog, the confirmation sheet, which also offers a
        // delete entry.
        choose(R.string.delete);
        choose(R.string.delete);
    }

    /** The toolbar's title item: the edit menu, or the confirmation in selection mode. */
    private void tick(Activity activity) throws Exception {
        // The same menu item opens the edit menu when idle and confirms when selection mode is
        // active, so tests call tick twice to select and then act.
        shadowOf(activity).clickMenuItem(R.id.action_title);
        AppHost.run(250);
    }

    /** Enters selection mode for the edit menu's action and taps the rows in turn. */
    private void select(int action, String... titles) throws Exception {
        tick(main);
        choose(action);
        for (String title : titles) {
            // Each tap toggles a row, so tapping a title twice removes it from the selection
            // again.
            row(title).performClick();
        }
        AppHost.run(250);
    }

    private Intent started(Class<?> type) {
        // peekNextStartedActivity leaves the intent in place, so the check does not consume it.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsTheStoredFilesThatAreStillOnDisk() throws Exception {
        // Gone's row stays in the store after its file is deleted, and Stray exists on disk with
        // no row. The list shows neither, only Beta and Alpha with the later date first.
        add("h1", "Alpha.mp4", new byte[10], "2024-01-01 10:00:00");
        add("h2", "Beta.mp4", new byte[2048], "2024-01-02 10:00:00");
        add("h3", "Gone.mp4", new byte[5], "2024-01-03 10:00:00").delete();
        Files.write(new File(dir, "Stray.mp4").toPath(), new byte[5]);
        open("Beta.mp4", "Alpha.mp4");

        // The detail line joins the size and the stored date; 2048 bytes divided by 1024 gives
        // "2.00 KB".
        assertEquals("2.00 KB / 2024-01-02 10:00:00",
                ((TextView) row("Beta.mp4").findViewById(R.id.content_detail)).getText().toString());
        // The toolbar counts the two listed files, not the four rows or files seeded.
        assertEquals("Files(2)", ((TextView) main.findViewById(R.id.custom_toolbar_title)).getText().toString());
    }

    @Test
    public void sortScreenChoiceReordersTheList() throws Exception {
        add("h1", "Alpha.mp4", new byte[30], "2024-01-01 10:00:00");
        add("h2", "Beta.mp4", new byte[10], "2024-01-02 10:00:00");
        add("h3", "Gamma.mp4", new byte[20], "2024-01-03 10:00:00");
        // The default order follows the stored dates, newest first.
        open("Gamma.mp4", "Beta.mp4", "Alpha.mp4");

        Toolbar toolbar = main.toolbar;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                // Every ImageButton in the toolbar is tapped, and the next check confirms the sort
                // screen was the activity started.
                toolbar.getChildAt(i).performClick();
            }
        }
        started(SortActivity.class);
        Activity sort = AppHost.nextStarted();
        ListView choices = sort.findViewById(R.id.sort_list_view);
        for (int i = 0; i < choices.getCount(); i++) {
            // The entry is picked by comparing its sort key with the play-time-ascending label,
            // not by position.
            if (((SortInfo) choices.getItemAtPosition(i)).getSortKey().equals(app.getString(R.string.str_sort_by_play_time_ascending))) {
                choices.performItemClick(null, i, i);
            }
        }

        // The sort screen finishes as soon as an entry is tapped.
        assertTrue(sort.isFinishing());
        // The expected order matches the stored byte counts in ascending order: Beta 10, Gamma 20,
        // Alpha 30.
        until(() -> shown().equals(Arrays.asList("Beta.mp4", "Gamma.mp4", "Alpha.mp4")));
    }

    @Test
    public void renameMovesTheFileAndRetitlesTheItem() throws Exception {
        File alpha = add("h1", "Alpha.mp4", new byte[10], "");
        open("Alpha.mp4");

        rename("Alpha.mp4", "Alpha", "Holiday trip");

        // The space in "Holiday trip" becomes an underscore, and the file keeps its ".mp4"
        // extension.
        until(() -> shown().equals(Arrays.asList("Holiday_trip.mp4")));
        assertFalse(alpha.exists());
        assertTrue(new File(dir, "Holiday_trip.mp4").exists());
        ContentItemData stored = store.queryContents("", 1).get(0);
        // The row keeps its hid, and only its summary takes the new name.
        assertEquals("h1", stored.getTitle());
        assertEquals("Holiday_trip", stored.getSummary());
    }

    @Test
    public void deleteRemovesTheRowAndTheFile() throws Exception {
        add("h1", "Alpha.mp4", new byte[10], "2024-01-02 10:00:00");
        File beta = add("h2", "Beta.mp4", new byte[10], "2024-01-01 10:00:00");
        open("Alpha.mp4", "Beta.mp4");

        delete("Beta.mp4");

        until(() -> shown().equals(Arrays.asList("Alpha.mp4")));
        assertFalse(beta.exists());
        // Only Alpha's row remains in the store.
        assertEquals(1, store.queryContents("", 1).size());
    }

    @Test
    public void selectionModeMarksTappedRowsAndDeletesOnlyThose() throws Exception {
        add("h1", "Alpha.mp4", new byte[10], "2024-01-03 10:00:00");
        File beta = add("h2", "Beta.mp4", new byte[10], "2024-01-02 10:00:00");
        add("h3", "Gamma.mp4", new byte[10], "2024-01-01 10:00:00");
        open("Alpha.mp4", "Beta.mp4", "Gamma.mp4");

        // Alpha is tapped twice and so ends unselected, leaving only Beta (h2) in the selection.
        select(R.string.delete, "Alpha.mp4", "Beta.mp4", "Alpha.mp4");
        assertEquals(1, ContentSelection.getInstance().getSelected().size());
        assertEquals("h2", ContentSelection.getInstance().getSelected().get(0).getTitle());
        ImageView mark = row("Beta.mp4").findViewById(R.id.select_icon);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // A selected row in delete mode shows the deleted_ic drawable as its mark.
        assertEquals(R.drawable.deleted_ic, shadowOf(mark.getDrawable()).getCreatedFromResId());

        // The second tick confirms the delete for the selected rows only.
        tick(main);
        until(() -> shown().equals(Arrays.asList("Alpha.mp4", "Gamma.mp4")));
        assertFalse(beta.exists());
        // After the delete the selection is emptied and the marks are hidden again.
        assertTrue(ContentSelection.getInstance().getSelected().isEmpty());
        assertEquals(View.GONE, row("Alpha.mp4").findViewById(R.id.select_icon).getVisibility());
    }

    @Test
    public void imagesOpenPagedInTheViewerAndVideosInThePlayer() throws Exception {
        add("i1", "Red.png", png(0xffff0000), "2024-01-03 10:00:00");
        add("v1", "Clip.mp4", new byte[10], "2024-01-02 10:00:00");
        add("i2", "Blue.png", png(0xff0000ff), "2024-01-01 10:00:00");
        open("Red.png", "Clip.mp4", "Blue.png");

        row("Blue.png").performClick();
        AppHost.run(250);
        // PlayIdx counts only the images in list order, skipping Clip, so Red is 0 and Blue is 1.
        assertEquals(1, started(ImageViewerActivity.class).getIntExtra("PlayIdx", -1));
        Activity viewer = AppHost.nextStarted();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        TextView title = viewer.findViewById(R.id.toolbar_title);
        assertEquals(2, pager.getAdapter().getCount());
        // The title is the name without extension plus a one-based page position out of the image
        // count: page 1 of 2 gives "2 / 2".
        assertEquals("Blue (2 / 2)", title.getText().toString());
        pager.setCurrentItem(0);
        AppHost.run(250);
        assertEquals("Red (1 / 2)", title.getText().toString());
        // The first page's bitmap keeps the 40-pixel width written by png.
        Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(40, page.getWidth());
        viewer.finish();

        row("Clip.mp4").performClick();
        AppHost.run(250);
        Intent play = started(MediaPlayerActivity.class);
        // Clip is the only video, so its index among videos is 0.
        assertEquals(0, play.getIntExtra("PlayIdx", -1));
        assertEquals("FromContent", play.getStringExtra("PlayFrom"));
        // Opening a video replaces the shared selection with just that item and also makes it the
        // application's current content.
        assertEquals(1, ContentSelection.getInstance().getSelected().size());
        assertEquals("v1", ContentSelection.getInstance().getSelected().get(0).getTitle());
        assertEquals("v1", MovieBoxApplication.getInstance().getCurrentContent().getTitle());
    }

    @Test
    public void selectedFilesAreAddedToThePickedPlaylist() throws Exception {
        PlaylistData trip = new PlaylistData();
        trip.setCoverUrl("Trip");
        store.savePlaylist(trip);
        add("h1", "Alpha.mp4", new byte[10], "2024-01-02 10:00:00");
        add("h2", "Beta.mp4", new byte[10], "2024-01-01 10:00:00");
        open("Alpha.mp4", "Beta.mp4");

        select(R.string.add_to_playlist, "Beta.mp4", "Alpha.mp4");
        tick(main);
        // The intent carries both selected items.
        assertEquals(2, started(ContentToPlaylistActivity.class).getParcelableArrayListExtra("SelectedContents").size());
        Activity save = AppHost.nextStarted();
        RecyclerView playlists = save.findViewById(R.id.tab_recycler_view);
        TextView name = playlists.getChildAt(0).findViewById(R.id.textview_playlist_name);
        assertEquals("Trip", name.getText().toString());
        playlists.getChildAt(0).findViewById(R.id.list_item).performClick();
        tick(save);

        until(save::isFinishing);
        // The playlist stores the ids in tap order, Beta then Alpha, not in list order.
        assertEquals(Arrays.asList("h2", "h1"), store.getPlaylistByHid(trip.getTitle()).getVideoIds());

        // A typed name makes a new playlist, even one an older playlist already has
        select(R.string.add_to_playlist, "Alpha.mp4");
        tick(main);
        // This time no existing playlist is tapped; a name is typed on the playlist screen
        // instead.
        Activity named = AppHost.nextStarted();
        ((EditText) named.findViewById(R.id.playlistNameInput)).setText("Trip");
        tick(named);
        until(named::isFinishing);
        // The earlier playlist keeps its two ids, and the typed name adds a second playlist with
        // the same name that holds only h1.
        assertEquals(Arrays.asList("h2", "h1"), store.getPlaylistByHid(trip.getTitle()).getVideoIds());
        ArrayList<PlaylistData> trips = store.getPlaylistsByName("Trip");
        assertEquals(2, trips.size());
        assertTrue(trips.stream().anyMatch(p -> p.getVideoIds().equals(Arrays.asList("h1"))));
    }

    @Test
    public void videoPickedFromTheDeviceIsImportedAsANewFile() throws Exception {
        open();
        tick(main);
        choose(R.string.add_content_title);
        // The media picker must be started with this type value.
        assertEquals(23415, started(MediaPickerActivity.class).getIntExtra("MediaPickerType", 0));
        Activity picker = AppHost.nextStarted();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("video/mp4", request.intent.getType());

        // The picked video, as the device's MediaStore (Robolectric's) holds it
        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DISPLAY_NAME, "Holiday clip.mp4");
        video.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        video.put(MediaStore.MediaColumns.SIZE, 5);
        Uri picked = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        // The shadow resolver serves these 5 bytes when the app opens the picked uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[5]));
        // Delivers the picked uri as the answer to the document request captured above.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        until(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows one file of one, named with an underscore in place of the
        // space and without its extension.
        assertEquals("1 / 1", ((TextView) progress.findViewById(R.id.progress_count_text)).getText().toString());
        assertEquals("Holiday_clip", ((TextView) progress.findViewById(R.id.progress_file_label)).getText().toString());
        try (Cursor row = store.query("content", new String[]{"title", "filesize", "isnew", "subfilepaths"}, null, null, false)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getCount());
            assertEquals("Holiday_clip", row.getString(0));
            // The stored size is the 5 bytes read from the stream, the row is flagged new, and its
            // path points to the copy in the app's folder.
            assertEquals(5f, row.getFloat(1), 0f);
            assertEquals(1, row.getInt(2));
            assertEquals(new File(dir, "Holiday_clip.mp4").getPath(), row.getString(3));
        }
    }

    @Test
    public void hlsFolderIsRenamedAndDeletedAsOneItem() throws Exception {
        File show = new File(dir, "Show");
        assertTrue(show.mkdirs());
        Files.write(new File(show, "0000.ts").toPath(), new byte[100]);
        add("h1", "Show/index.m3u8", "#EXTM3U\n#EXTINF:10.0,\n0000.ts\n#EXT-X-ENDLIST\n".getBytes(), "");
        // The list shows this title plus ".m3u8" rather than the index file's own name.
        store.updateContentTitle("h1", "Show");
        open("Show.m3u8");

        more("Show.m3u8");
        // Playlist-folder items offer conversion to mp4 as their first option.
        assertEquals(app.getString(R.string.convert_to_mp4_name), options().get(0));
        rename("Show.m3u8", "Show", "Trip");
        until(() -> shown().equals(Arrays.asList("Trip.m3u8")));
        assertFalse(show.exists());
        // Renaming moves the whole folder, including its segment, and the stored path follows it
        // to Trip/index.m3u8.
        assertTrue(new File(dir, "Trip/0000.ts").exists());
        assertEquals(new File(dir, "Trip/index.m3u8").getPath(), store.queryContents("", 1).get(0).getTags().get(0));

        delete("Trip.m3u8");
        until(() -> shown().isEmpty());
        // Deleting the item removes its folder as well as the list row.
        assertFalse(new File(dir, "Trip").exists());
    }

    @Test
    public void newFilesCountOnTheTabBadgeUntilOpenedOrPagedTo() throws Exception {
        add("i1", "Red.png", png(0xffff0000), "2024-01-02 10:00:00");
        add("i2", "Blue.png", png(0xff0000ff), "2024-01-01 10:00:00");
        // The true flag marks both rows as new before the tab opens.
        store.updateContentFields("i1", "", "", "", true);
        store.updateContentFields("i2", "", "", "", true);
        open("Red.png", "Blue.png");
        assertTrue(main.tabBadge0.isVisible());
        // The tab badge counts both new files, and each new row shows its flag.
        assertEquals(2, main.tabBadge0.getNumber());
        assertEquals(View.VISIBLE, row("Red.png").findViewById(R.id.im_new_flag).getVisibility());

        row("Red.png").performClick();
        AppHost.run(500);
        // Opening Red clears only its own flag, so the badge drops from 2 to 1.
        assertEquals(1, main.tabBadge0.getNumber());
        ViewPager pager = AppHost.nextStarted().findViewById(R.id.view_pager);
        // Paging the viewer to Blue counts as opening it, which clears the last new file and hides
        // the badge.
        pager.setCurrentItem(1);
        AppHost.run(500);

        assertFalse(main.tabBadge0.isVisible());
        for (ContentItemData item : store.queryContents("", 1)) {
            // Every stored row reads back 0 here once both have been viewed.
            assertEquals(0, item.getEpisodeCount());
        }
    }
}
