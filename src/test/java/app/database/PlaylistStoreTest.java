/*
 * Exercises PlaylistStore against the app's SQLite database under Robolectric. Each test gets a
 * store opened in open(), writes through the store's insert, save and record methods, and reads
 * back through its query methods. The content() helper puts the hid into setTitle and the display
 * name into setSummary, so names() reads summaries while playlist lookups and renames go by hid.
 * One test writes to the database file directly to make a visit look two hours old before the
 * store deletes recent visits.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import app.media.DateFormatter;

import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.data.PlaylistData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * The store on a real SQLite file, called the way the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    private PlaylistStore store;

    @Before
    public void open() {
        // Every test gets its own store over the Robolectric application, opened here so the
        // database is ready before any test body runs.
        store = new PlaylistStore(RuntimeEnvironment.getApplication());
        store.openDatabase();
    }

    /**
     * Inserts one content row, passing an empty second argument to insertContent, and returns it.
     * The tag list holds a path built from the display name: content("hb", "Beta") gives
     * "/movies/Beta.mp4".
     */
    private ContentItemData content(String hid, String title) {
        ContentItemData item = new ContentItemData();
        item.setTitle(hid);
        item.setSummary(title);
        item.setTags(new ArrayList<>(Arrays.asList("/movies/" + title + ".mp4")));
        item.setViewCount(1);
        store.insertContent(item, "");
        return item;
    }

    /**
     * Keeps list order, so equality checks on the result also check ordering.
     */
    private static List<String> names(List<ContentItemData> items) {
        List<String> names = new ArrayList<>();
        for (ContentItemData item : items) names.add(item.getSummary());
        return names;
    }

    @Test
    public void playlistKeepsItsContentsInOrderAndContentRenamesStayUnique() {
        ContentItemData b = content("hb", "Beta");
        ContentItemData a = content("ha", "Alpha");
        // The fourth constructor argument is what getCoverUrl returns after saving. The test reads
        // playlist.getTitle() as the lookup key only after savePlaylist has run.
        PlaylistData playlist = new PlaylistData("", 0, 0, "Trip", "", 0, null, null, 0, 0);
        store.savePlaylist(playlist);
        // Added as b then a. The checks below expect that order in getVideoIds and in the contents
        // list, not an alphabetical one.
        store.addContentsToPlaylist(playlist, new ArrayList<>(Arrays.asList(b, a)));

        PlaylistData saved = store.getPlaylistByHid(playlist.getTitle());
        assertEquals("Trip", saved.getCoverUrl());
        assertEquals(Arrays.asList("hb", "ha"), saved.getVideoIds());
        assertEquals(2, saved.getSortType());
        assertEquals(Arrays.asList("Beta", "Alpha"), names(store.getPlaylistContents(playlist.getTitle(), "")));

        // Renaming Alpha to Beta takes the next free name, and the playlist shows it
        String unique = store.getUniqueTitle(0, "Beta");
        // "Beta" is already taken by content hb, so the next free name gets the suffix "(1)".
        assertEquals("Beta(1)", unique);
        store.updateContentTitle("ha", unique);
        // Passing hid "ha" to updateContentTitle changed Alpha's summary, and the playlist still
        // lists it in second place.
        assertEquals(Arrays.asList("Beta", "Beta(1)"), names(store.getPlaylistContentItems(playlist.getTitle(), "")));

        store.renamePlaylist(playlist.getTitle(), "Holiday");
        // getPlaylists takes a search text: "Holi" finds the playlist under its new name, so the
        // rename reached the stored name.
        assertEquals("Holiday", store.getPlaylists("Holi").get(0).getCoverUrl());
    }

    @Test
    public void visitsAreCountedSearchedAndClearedWhileBookmarksStay() {
        store.recordVisit("https://news.test/a", "News A");
        // A second visit to the same URL with another title: the search below still finds one
        // entry titled "News A".
        store.recordVisit("https://news.test/a", "News A again");
        store.recordVisit("https://shop.test/", "Shop");
        // This bookmark is what the final assertion expects to outlive clearVisitHistory.
        store.recordBookmarkVisit("https://news.test/a", "News A");

        List<HistoryEntity> found = store.getSearchWatchHistory("news");
        assertEquals(1, found.size());
        assertEquals("News A", found.get(0).getTitle());
        // All visits happened today, so there is one date. That date holds two rows, the news URL
        // once and the shop URL.
        List<String> days = store.getVisitedDates();
        assertEquals(1, days.size());
        assertEquals(2, store.getHistoryByDate(days.get(0)).size());

        // The history screen's "recent" choice removes the last hour's visits and keeps older ones
        SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("moviebox.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Moves the shop visit two hours into the past through its own connection. The connection
        // is closed before the store is used again.
        file.execSQL("UPDATE history SET visitDate=? WHERE url=?",
                new Object[]{DateFormatter.getDateWithOffsetOfHour(-2), "https://shop.test/"});
        file.close();
        // Removes the visits from the last hour (the news visit). The two-hour-old shop visit is
        // left, so it is what getWatchedRecentVisit returns.
        store.deleteRecentVisitHistory();
        assertEquals("https://shop.test/", store.getWatchedRecentVisit().getUrl());

        store.clearVisitHistory();
        assertTrue(store.getVisitedDates().isEmpty());
        assertTrue(store.getSearchWatchHistory("shop").isEmpty());
        // Clearing history empties both the dates and the search, but the bookmark recorded
        // earlier remains.
        assertTrue(store.isBookmarked("https://news.test/a"));
    }

    @Test
    public void bookmarksSyncedFromTheServerReplaceTheOwnButUnreadableTextKeepsThem() {
        store.recordBookmarkVisit("https://news.test/a", "News A");
        // Kept to import again at the end, which shows that export and import round-trip.
        String exported = store.exportBookmarks();

        // Text that is not an export leaves the current bookmarks in place.
        store.importBookmarks("<html>busy</html>");
        assertTrue(store.isBookmarked("https://news.test/a"));

        // "{}" is the export of a device with no bookmarks
        store.importBookmarks("{}");
        // An empty export replaces the bookmarks, so the one recorded earlier is gone.
        assertFalse(store.isBookmarked("https://news.test/a"));
        store.importBookmarks(exported);
        assertTrue(store.isBookmarked("https://news.test/a"));
    }

    @Test
    public void downloadGroupIsReloadedWithItsItemsHeadersAndProgress() {
        DownloadingGroupEntity group = new DownloadingGroupEntity();
        // Each value is checked after reload only through the getter matching the setter it went
        // in with.
        group.setUrl("clip");
        group.setLabel("https://video.test/page");
        group.setSavePath("video/mp4");
        group.setTagNames(new ArrayList<>(Arrays.asList("https://cdn.test/v.mp4", "https://cdn.test/a.mp4")));
        ArrayList<DownloadingItemEntity> items = new ArrayList<>();
        // Items are numbered from 1, and each takes the matching tag name: index 2 gets a.mp4. The
        // reload loop maps index - 1 back into that list.
        for (int i = 0; i < 2; i++) {
            DownloadingItemEntity item = new DownloadingItemEntity();
            item.setIndex(i + 1);
            item.setSourceUrl(group.getTagNames().get(i));
            items.add(item);
        }
        group.setItems(items);
        group.setExtras(new ArrayList<Header>(Arrays.asList(new BasicHeader("Cookie", "k=v"))));
        store.addDownloadingGroup(group);

        // These values change only after the group is stored, and the reload shows that
        // updateDownloadingGroupProgress persisted them.
        group.setTotalSize(4096L);
        group.setProgress(37.5f);
        group.setStatus(2);
        items.get(1).setLength(1024L);
        store.updateDownloadingGroupProgress(group);

        ArrayList<DownloadingGroupEntity> groups = store.getDownloadingGroups();
        assertEquals(1, groups.size());
        DownloadingGroupEntity loaded = groups.get(0);
        assertEquals(group.getGroupId(), loaded.getGroupId());
        assertEquals("clip", loaded.getUrl());
        assertEquals("video/mp4", loaded.getSavePath());
        assertEquals(4096L, loaded.getTotalSize());
        // A delta of 0 asks for an exact match, which works because 37.5 is exactly representable
        // as a float.
        assertEquals(37.5f, loaded.getProgress(), 0f);
        assertEquals(2, loaded.getStatus());
        assertEquals("k=v", loaded.getExtras().get(0).getValue());
        assertEquals(2, loaded.getItems().size());
        for (DownloadingItemEntity item : loaded.getItems()) {
            // Every reloaded item carries its group's id in getHash.
            assertEquals(group.getGroupId(), item.getHash());
            assertEquals(group.getTagNames().get(item.getIndex() - 1), item.getSourceUrl());
        }
        // The check matches an item's source URL, not the group's label.
        assertTrue(store.isUrlDownloading("https://cdn.test/a.mp4"));

        store.deleteDownloadingGroup(group.getGroupId());
        assertTrue(store.getDownloadingGroups().isEmpty());
        // Deleting the group also drops its items, so the URL no longer counts as downloading.
        assertFalse(store.isUrlDownloading("https://cdn.test/a.mp4"));
    }
}
