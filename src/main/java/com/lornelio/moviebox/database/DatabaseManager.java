/*
 * Stores the app's data in one SQLite database and reads media from the device MediaStore. Browser
 * visits and bookmarks share one table and are told apart by a type column: 1 for visits and 0 for
 * bookmarks. Playlists keep their member content hids and display names as delimiter-joined
 * strings in single columns, and download tasks are stored as group rows with item rows linked by
 * group hid. init must run before any other database call, because the database handle stays null
 * until then. Many playlist and content writes end by asking FileUtils to refresh its album list
 * file.
 */
package com.lornelio.moviebox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.FolderData;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.data.MediaData;
import com.lornelio.moviebox.data.PlaylistData;
import com.lornelio.moviebox.utils.DateUtils;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.lornelio.moviebox.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are shared through getInstance, which keeps the first Context it is given. The
 * constructor is also public, so a separately created instance gets its own helper and handle once
 * its own init runs.
 */
public class DatabaseManager {

    /**
     * Opens moviebox.db. It is set together with m_db in init and is not replaced afterwards.
     */
    private DatabaseHelper m_dbHelper;
    private static final String DB_NAME = "moviebox.db";
    /**
     * Table names are package-visible, so other classes in this package can refer to the same
     * tables by these constants.
     */
    static final String TABLE_HISTORY = "history";
    static final String TABLE_PLAYLIST = "playlist";
    static final String TABLE_CONTENT = "content";
    static final String TABLE_DOWNLOADING_GROUP = "downloadinggroup";
    static final String TABLE_DOWNLOADING_ITEM = "downloadingitem";
    static final String TABLE_PAYMENT = "payment";
    static final String TABLE_UNSUPPORTSITES = "unsupportsites";
    static final String TABLE_DOWNLOADING = "downloading";

    /**
     * Writable handle obtained once in init and used by every database method here. Nothing in
     * this class closes it.
     */
    private SQLiteDatabase m_db;

    static final String PLAYLIST_KEY_ID = "id";
    static final String PLAYLIST_KEY_HID = "hid";
    static final String PLAYLIST_KEY_NAME = "name";
    static final String PLAYLIST_KEY_CREATEDATE = "createdate";
    static final String PLAYLIST_KEY_EDITDISABLE = "editdisable";
    static final String PLAYLIST_KEY_ORDER = "orderno";
    static final String PLAYLIST_KEY_CONTENTCOUNT = "contentcount";
    static final String PLAYLIST_KEY_CONTENTHIDS = "contenthids";
    static final String PLAYLIST_KEY_CONTENTNAMES = "contentnames";

    static final String DOWNLOADING_GROUP_KEY_ID = "id";
    static final String DOWNLOADING_GROUP_KEY_HID = "hid";
    static final String DOWNLOADING_GROUP_KEY_WEBURL = "webURL";
    static final String DOWNLOADING_GROUP_KEY_PRIORITY = "priority";
    static final String DOWNLOADING_GROUP_KEY_THUMBNAILPATH = "thumbnailPath";
    static final String DOWNLOADING_GROUP_KEY_CONTENTSIZE = "contentSize";
    static final String DOWNLOADING_GROUP_KEY_CONTENTTYPE = "contentType";
    static final String DOWNLOADING_GROUP_KEY_TITLE = "title";
    static final String DOWNLOADING_GROUP_KEY_CREATEDATE = "createDate";
    static final String DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS = "downloadProgress";
    static final String DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS = "downloadStatus";
    static final String DOWNLOADING_GROUP_KEY_HEADERS = "headers";
    static final String DOWNLOADING_GROUP_KEY_CONTENTURLS = "contentURLs";

    static final String DOWNLOADING_ITEM_KEY_ID = "id";
    static final String DOWNLOADING_ITEM_KEY_HID = "hid";
    static final String DOWNLOADING_ITEM_KEY_GROUPHID = "groupHid";
    static final String DOWNLOADING_ITEM_KEY_ORDER = "sequence";
    static final String DOWNLOADING_ITEM_KEY_STATUS = "status";
    static final String DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH = "tmpDownloadPath";
    static final String DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO = "subSequentInfo";
    static final String DOWNLOADING_ITEM_KEY_DURATION = "duration";
    static final String DOWNLOADING_ITEM_KEY_TITLE = "title";
    static final String DOWNLOADING_ITEM_KEY_EXTENSION = "extension";
    static final String DOWNLOADING_ITEM_KEY_FILEURL = "fileURL";
    static final String DOWNLOADING_ITEM_KEY_THUMBURL = "thumbURL";
    static final String DOWNLOADING_ITEM_KEY_DESTFILEPATH = "destFilePath";
    static final String DOWNLOADING_ITEM_KEY_DESTTHUMBPATH = "destThumbPath";
    static final String DOWNLOADING_ITEM_KEY_CONTENTSIZE = "contentSize";
    static final String DOWNLOADING_ITEM_KEY_CONTENTTYPE = "contentType";
    static final String DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS = "downloadProgress";

    static final String HISTORY_KEY_ID = "id";
    static final String HISTORY_KEY_HID = "hid";
    static final String HISTORY_KEY_SITE_NAME = "siteName";
    static final String HISTORY_KEY_URL = "url";
    static final String HISTORY_KEY_TITLE = "title";
    static final String HISTORY_KEY_FAVICON_PATH = "faviconPath";
    static final String HISTORY_KEY_VISIT_DATE = "visitDate";
    /**
     * In the history table this class writes 1 for visited pages and 0 for bookmarks. The history
     * and bookmark queries filter on it, except the hid-keyed title update and delete.
     */
    static final String HISTORY_KEY_TYPE = "type";
    /**
     * addHistoryItem and addBookmark increase this by one when the same URL is added again. New
     * rows inserted here do not set it.
     */
    static final String HISTORY_KEY_VISIT_COUNT = "visitCount";

    static final String DOWNLOADING_KEY_ID = "id";
    static final String DOWNLOADING_KEY_HID = "hid";
    static final String DOWNLOADING_KEY_FILEURL = "fileURL";
    static final String DOWNLOADING_KEY_WEBURL = "webURL";
    static final String DOWNLOADING_KEY_PRIORITY = "priority";
    static final String DOWNLOADING_KEY_THUMBNAILPATH = "thumbnailPath";
    static final String DOWNLOADING_KEY_CONTENTSIZE = "contentSize";
    static final String DOWNLOADING_KEY_CONTENTTYPE = "contentType";
    static final String DOWNLOADING_KEY_TEMPDOWNLOADPATH = "tempDownloadPath";
    static final String DOWNLOADING_KEY_DURATION = "duration";
    static final String DOWNLOADING_KEY_SUBFILEPATHS = "subFilePaths";
    static final String DOWNLOADING_KEY_REMAINCONTENTINDEXS = "remainContentIndexs";
    static final String DOWNLOADING_KEY_VIDEOWIDTH = "video_width";
    static final String DOWNLOADING_KEY_VIDEOHEIGHT = "video_height";
    static final String DOWNLOADING_KEY_TITLE = "title";
    static final String DOWNLOADING_KEY_IS_PARSED = "is_parsed";
    static final String DOWNLOADING_KEY_DOWNLOADSTATUS = "downloadStatus";
    static final String DOWNLOADING_KEY_M3U8PATTERN = "m3u8Pattern";
    static final String DOWNLOADING_KEY_M3U8DOWNLOADSEQINFO = "m3u8DownloadSeqInfo";
    static final String DOWNLOADING_KEY_DOWNLOADPROGRESS = "downloadProgress";
    static final String DOWNLOADING_KEY_THUMBNAILPATHSMALL = "thumbnailPathSmall";
    static final String DOWNLOADING_KEY_THUMBNAILPATHMEDIUM = "thumbnailPathMedium";
    static final String DOWNLOADING_KEY_THUMBNAILPATHLARGE = "thumbnailPathLarge";
    static final String DOWNLOADING_KEY_CONTENTPARTSIZES = "contentPartSizes";
    static final String DOWNLOADING_KEY_SUBSEQUENTINFO = "subSequentInfo";
    static final String DOWNLOADING_KEY_CREATEDATE = "createdate";

    static final String PAYMENT_KEY_ID = "id";
    static final String PAYMENT_KEY_HID = "hid";
    static final String PAYMENT_KEY_INAPPRECEIPT = "inapp_receipt";
    static final String PAYMENT_KEY_INAPPIDENTIFIER = "inapp_identifier";
    static final String PAYMENT_KEY_CHECKSUM = "check_sum";
    static final String PAYMENT_KEY_INAPPDATE = "inapp_date";

    static final String CONTENT_KEY_ID = "id";
    static final String CONTENT_KEY_HID = "hid";
    static final String CONTENT_KEY_WEBURL = "weburl";
    static final String CONTENT_KEY_PLAYLISTS = "playlists";
    static final String CONTENT_KEY_ISNEW = "isnew";
    static final String CONTENT_KEY_FILESIZE = "filesize";
    static final String CONTENT_KEY_DURATION = "duration";
    static final String CONTENT_KEY_TITLE = "title";
    static final String CONTENT_KEY_VIDEOWIDTH = "videowidth";
    static final String CONTENT_KEY_VIDEOHEIGHT = "videoheight";
    /**
     * Holds file paths joined with PLAYLIST_NAME_DELIMITER. addContentItem and the update methods
     * write a single path, and getAllContentItems checks only the first entry on disk.
     */
    static final String CONTENT_KEY_SUBFILEPATHS = "subfilepaths";
    static final String CONTENT_KEY_SUBCONTENTCOUNT = "subcontentcount";
    static final String CONTENT_KEY_CREATEDATE = "createdate";
    static final String CONTENT_KEY_THUMBPATH = "thumbpath";
    static final String CONTENT_KEY_PLAYBACKTIME = "playbacktime";

    private static DatabaseManager _instance;
    /**
     * Top-level key of the bookmark JSON that getBookmarks() produces and saveBookmarks reads.
     */
    private static final String JSON_BOOKMARK = "bookmark";

    private Context _context;

    /**
     * These delimiters define the export text of getAllPlayListString. DELIMITER1 ends each
     * playlist, DELIMITER2 separates a playlist name from its titles, and DELIMITER3 separates the
     * titles. DELIMITER2 and DELIMITER3 both occur inside DELIMITER1, and DELIMITER3 occurs inside
     * DELIMITER2. Splitting must therefore go from the longest delimiter to the shortest. Names
     * and titles must not contain these sequences, or they are cut apart on import.
     */
    public static final String PLAYLIST_CONTENT_DELIMITER1 = "####////";
    public static final String PLAYLIST_CONTENT_DELIMITER2 = "###///";
    private static final String PLAYLIST_CONTENT_DELIMITER3 = "##//";
    /**
     * Joins more than names: content hids, sub-file paths, download URLs and subsequent-info
     * entries are all stored with it. String.split reads it as a regex, but '#' is not special
     * there, so it splits on the literal text.
     */
    public static final String PLAYLIST_NAME_DELIMITER = "####";
    /**
     * Joins the per-playlist display names. The name at position k belongs to the hid at position
     * k of the hid column.
     */
    private static final String PLAYLIST_CONTENTNAME_DELIMITER = "#/#/";
    static final String UNSUPPORTSITES_KEY_ID = "id";
    static final String UNSUPPORTSITES_KEY_VERSION = "version";
    static final String UNSUPPORTSITES_KEY_DOMAINS = "domains";


    /**
     * Creates the shared instance on the first call and returns the same one afterwards; the
     * Context of later calls is ignored. The instance has no open database until init is called.
     */
    public static DatabaseManager getInstance(Context context) {
        if (_instance == null)
            _instance = new DatabaseManager(context);
        return _instance;
    }

    public DatabaseManager(Context context) {
        _context = context;
    }

    /**
     * Opens the database only once: repeated calls return early while both the helper and the
     * handle are set. Every query and write in this class goes through m_db, so they fail if init
     * has not run.
     */
    public void init() {
        if (m_dbHelper != null && m_db != null)
            return;

        m_dbHelper = new DatabaseHelper(_context, DB_NAME);
        m_db = m_dbHelper.getWritableDatabase();
    }


    // --------------------------------------------------------------------------------------------
    // region History
    // --------------------------------------------------------------------------------------------

    public void addHistoryItem(String url, String title) {
        // Upserts a visit keyed by URL among type-1 rows. A match only gets a new visitDate and a
        // visitCount one higher, so a stored 2 becomes 3, and its stored title is kept. A new URL
        // gets a fresh hid, the title and type 1. Any exception is printed and swallowed, so
        // callers cannot tell whether the write happened.
        try {
            int bookmarkId = -1;
            int visitCount = 0;
            boolean isExist = false;
            Cursor cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_ID, HISTORY_KEY_VISIT_COUNT},
                    HISTORY_KEY_URL + "=? AND " + HISTORY_KEY_TYPE + "=?", new String[]{url, "1"}, true);

            // Only the first matching row is read, so if the same URL is stored twice only that
            // row is updated.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bookmarkId = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                isExist = true;
            }
            cursor.close();
            // The same date text is written for new and repeated visits, so a repeat visit moves
            // the row to the front of any newest-first ordering by visitDate.
            String currDate = DateUtils.getCurrDate(13);
            ContentValues contentValue = new ContentValues();
            contentValue.put(HISTORY_KEY_VISIT_DATE, currDate);

            if (isExist) {
                contentValue.put(HISTORY_KEY_VISIT_COUNT, visitCount + 1);
                m_db.update(TABLE_HISTORY, contentValue, HISTORY_KEY_ID + "=?", new String[]{String.valueOf(bookmarkId)});
            } else {
                contentValue.put(HISTORY_KEY_HID, createHid());
                contentValue.put(HISTORY_KEY_URL, url);
                contentValue.put(HISTORY_KEY_TITLE, title);
                contentValue.put(HISTORY_KEY_TYPE, 1);

                m_db.insert(TABLE_HISTORY, null, contentValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to five visits whose title or URL contains the text. The match uses LIKE, so %
     * and _ in the text act as wildcards. Fragments flagged true become quoted, escaped literals,
     * which gives the clause (title LIKE '%text%' OR url LIKE '%text%') AND (type=1). The boolean
     * array must line up one for one with the fragments.
     */
    public List<HistoryEntity> findItemsContaining(String title) {
        Cursor cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE},
                new String[]{"(" + HISTORY_KEY_TITLE + " LIKE ", "%" + title + "%",
                        " OR ", HISTORY_KEY_URL + " LIKE ", "%" + title + "%",
                        ") AND ", "(" + HISTORY_KEY_TYPE + "=1)"},
                new boolean[]{false, true, false, false, true, false, false}, null, true);

        List<HistoryEntity> items = new ArrayList<>();
        // Rows are read from the last one backwards, and the loop stops after five. Eight matches
        // therefore yield rows 8, 7, 6, 5 and 4. With no ORDER BY, this is the order in which
        // SQLite returns the rows, which is not necessarily visit date order.
        if (cursor.moveToLast()) {
            int count = 0;
            do {
                HistoryEntity historyItem = new HistoryEntity();
                historyItem.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                historyItem.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                historyItem.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));

                items.add(historyItem);
                count++;
                if (count >= 5)
                    break;

            } while (cursor.moveToPrevious());
        }
        cursor.close();

        return items;
    }

    /**
     * Lists each distinct day that has at least one visit, as YYYY-MM-DD text from SQLite's
     * strftime, newest day first. strftime returns NULL for visitDate text it cannot parse, and
     * such rows group into one null entry. A returned day matches in getHistoryList when the
     * stored visitDate text starts with that day.
     */
    public List<String> getHistoryDateList() {
        List<String> dateHistory = new ArrayList<>();

        String query = "SELECT strftime('%Y-%m-%d', " + HISTORY_KEY_VISIT_DATE + ") FROM " + TABLE_HISTORY + " WHERE "
                + HISTORY_KEY_TYPE + "=1" + " GROUP BY "
                + "strftime('%Y-%m-%d', " + HISTORY_KEY_VISIT_DATE + ")" + " ORDER BY " + "strftime('%Y-%m-%d', " + HISTORY_KEY_VISIT_DATE
                + ") DESC";

        Cursor cursor = m_db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                dateHistory.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return dateHistory;
    }

    /**
     * Returns the visits whose visitDate text starts with strDate, newest first by text order.
     * strDate is bound as a parameter with % appended, so it may itself contain LIKE wildcards,
     * and an empty strDate matches every visit.
     */
    public List<HistoryEntity> getHistoryList(String strDate) {
        List<HistoryEntity> historyList = new ArrayList<>();

        String query = "SELECT * FROM " + TABLE_HISTORY + " WHERE "
                + HISTORY_KEY_TYPE + "=1" + " AND " + HISTORY_KEY_VISIT_DATE
                + " like ?"
                + " ORDER BY " + HISTORY_KEY_VISIT_DATE + " DESC";

        Cursor cursor = m_db.rawQuery(query, new String[]{strDate + "%"});

        if (cursor.moveToFirst()) {
            do {
                HistoryEntity historyItem = new HistoryEntity();
                historyItem.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                historyItem.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                historyItem.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));

                historyList.add(historyItem);
            } while (cursor.moveToNext());
        }
        cursor.close();


        return historyList;
    }

    /**
     * Returns the visit with the largest visitDate text, or null when there is none. The overload
     * with sortOrder puts that row first, and moveToFirst reads only that row.
     */
    public HistoryEntity getLastHistoryItem() {
        HistoryEntity item = null;

        Cursor cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE}, HISTORY_KEY_TYPE + "=?",
                new String[]{"1"}, false, HISTORY_KEY_VISIT_DATE + " DESC");
        if (cursor == null)
            return null;

        if (cursor.moveToFirst()) {
            item = new HistoryEntity();

            item.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
        }
        cursor.close();

        return item;
    }

    /**
     * Removes visits whose visitDate is at or after one hour ago. The comparison is between
     * strings, so it orders correctly only when DateUtils produces the stored and the cutoff dates
     * in the same sortable format. Bookmarks are never touched.
     */
    public void deleteOneHourHistoryItem() {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " >= ?",
                new String[]{"1", DateUtils.getDateWithOffsetOfHour(-1)});
    }

    /**
     * Removes visits whose visitDate text sorts at or after DateUtils.getCurrDate(9). Like the
     * method above, it compares text.
     */
    public void deleteTodayHistoryItem() {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " >= ?",
                new String[]{"1", DateUtils.getCurrDate(9)});
    }

    /**
     * Same as deleteTodayHistoryItem, but the cutoff comes from
     * DateUtils.getDateWithOffsetOfDay(-1), one day earlier, so more visits fall inside the
     * delete.
     */
    public void deleteTodayYesterdayHistoryItem() {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " >= ?",
                new String[]{"1", DateUtils.getDateWithOffsetOfDay(-1)});
    }

    /**
     * Clears every visit but keeps bookmarks, which live in the same table with type 0.
     */
    public void deleteAllHistoryItem() {
        m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=?", new String[]{"1"});
    }

    /**
     * Caps history by date. LIMIT 1000, 1 skips the 1000 newest visits and returns the 1001st, and
     * every visit strictly older than that date is deleted. With 1500 visits of distinct dates,
     * 499 are removed and 1001 remain. Visits that share the cutoff date all survive. With 1000 or
     * fewer visits the cursor is empty and nothing is deleted.
     */
    public void deleteOldHistory() {
        try {
            Cursor cursor = m_db.rawQuery("SELECT " + HISTORY_KEY_VISIT_DATE + " FROM " + TABLE_HISTORY + " WHERE "
                    + HISTORY_KEY_TYPE + "=1" + " ORDER BY " + HISTORY_KEY_VISIT_DATE + " DESC LIMIT 1000, " +
                    "1", null);
            if (cursor == null || cursor.getCount() == 0)
                return;

            if (cursor.moveToFirst()) {
                String oldestDate = cursor.getString(cursor.getColumnIndex(HISTORY_KEY_VISIT_DATE));
                cursor.close();

                m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_VISIT_DATE + " < ?",
                        new String[]{"1", oldestDate});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // endregion

    // --------------------------------------------------------------------------------------------
    // region Bookmark
    // --------------------------------------------------------------------------------------------
    public boolean checkIfBookmarkExist(String url) {
        // Returns true when a bookmark has exactly this URL. Any exception is reported as false.
        boolean bExist = false;

        try {
            Cursor cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_ID}, HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_URL + "=?",
                    new String[]{"0", url}, true);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bExist = true;
            }
            cursor.close();
        } catch (Exception e) {
            bExist = false;
        }

        return bExist;
    }

    /**
     * Adds or refreshes a bookmark keyed by URL. For an existing bookmark it updates visitDate and
     * visitCount, keeps the stored title and returns the number of rows updated. Otherwise it
     * inserts a type-0 row and returns the new row id cast to int. A failed insert and any
     * exception both give -1.
     */
    public int addBookmark(String url, String title) {
        int result = -1;
        try {
            int bookmarkId = -1;
            int visitCount = 0;
            boolean isExist = false;
            Cursor cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_ID, HISTORY_KEY_VISIT_COUNT},
                    HISTORY_KEY_TYPE + "=? AND " + HISTORY_KEY_URL + "=?", new String[]{"0",
                            url}, true);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                bookmarkId = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                isExist = true;
            }
            cursor.close();
            String currDate = DateUtils.getCurrDate(13);
            ContentValues contentValue = new ContentValues();
            contentValue.put(HISTORY_KEY_VISIT_DATE, currDate);

            if (isExist) {
                contentValue.put(HISTORY_KEY_VISIT_COUNT, visitCount + 1);
                result = m_db.update(TABLE_HISTORY, contentValue, HISTORY_KEY_ID + "=?", new String[]{String.valueOf(bookmarkId)});
            } else {
                contentValue.put(HISTORY_KEY_HID, createHid());
                contentValue.put(HISTORY_KEY_TYPE, 0);

                contentValue.put(HISTORY_KEY_URL, url);
                contentValue.put(HISTORY_KEY_TITLE, title);
                result = (int) m_db.insert(TABLE_HISTORY, null, contentValue);
            }

        } catch (Exception e) {
            result = -1;
        }

        return result;
    }

    /**
     * Renames the row with this hid without checking its type, so a history row can be renamed
     * too. Failures are ignored.
     */
    public void updateBookmarkTitle(String hid, String title) {
        try {
            ContentValues contentValue = new ContentValues();
            contentValue.put(HISTORY_KEY_TITLE, title);
            m_db.update(TABLE_HISTORY, contentValue, HISTORY_KEY_HID + "=?", new String[]{hid});
        } catch (Exception e) {
        }
    }

    /**
     * Deletes by hid with one placeholder per item: three items give hid in (?,?,?), bound to
     * their hids in list order. The type is not checked, so history rows passed in are deleted as
     * well. Exceptions are swallowed.
     */
    public void deleteBookmark(ArrayList<HistoryEntity> bookmarkItems) {
        try {
            String[] bookmarkHIds = new String[bookmarkItems.size()];

            for (int i = 0; i < bookmarkItems.size(); i++)
                bookmarkHIds[i] = bookmarkItems.get(i).getHid();

            String commaSeparatedString = TextUtils.join(",", Collections.nCopies(bookmarkItems.size(), "?"));
            String strSelection = String.format("%s in (%s)", HISTORY_KEY_HID, commaSeparatedString);
            m_db.delete(TABLE_HISTORY, strSelection, bookmarkHIds);
        } catch (Exception e) {
        }
    }

    /**
     * Returns bookmarks in cursor order. A non-empty title filters them to those whose title or
     * URL contains it, built from escaped LIKE literals as in findItemsContaining. Any exception
     * returns whatever was collected so far, and the finally block closes the cursor on every
     * path.
     */
    public List<HistoryEntity> getBookmarks(String title, boolean isSort) {
        List<HistoryEntity> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(title))
                cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE},
                        new String[]{"(" + HISTORY_KEY_TITLE + " LIKE ", "%" + title + "%",
                                " OR ", HISTORY_KEY_URL + " LIKE ", "%" + title + "%",
                                ") AND (", HISTORY_KEY_TYPE + "=0)"},
                        new boolean[]{false, true, false, false, true, false, false}, null, false);
            else
                cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE}, HISTORY_KEY_TYPE + "=?",
                        new String[]{"0"}, false);

            if (cursor.moveToFirst()) {
                do {
                    HistoryEntity item = new HistoryEntity();
                    item.setHid(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                    item.setUrl(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                    item.setTitle(cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));

                    items.add(item);
                } while (cursor.moveToNext());
            }
            if (isSort)
                Collections.sort(items, new Comparator<HistoryEntity>() {
                    @Override
                    public int compare(HistoryEntity lhs, HistoryEntity rhs) {
                        if (lhs == null || rhs == null)
                            return -1;

                        if (TextUtils.isEmpty(lhs.getTitle()) || TextUtils.isEmpty(rhs.getTitle()))
                            return -2;

                        Locale locale;
                        try {
                            locale = Locale.getDefault();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -3;
                        }

                        return lhs.getTitle().toLowerCase(locale).compareTo(rhs.getTitle().toLowerCase(locale));
                    }
                });
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return items;
    }

    /**
     * The JSON field names hid, url, title and visitDate are the same strings as the HISTORY_KEY_*
     * column names, which lets saveBookmarks read each entry with those constants. A JSONException
     * while filling the array skips the final put, so the result is again "{}".
     */
    public String getBookmarks() {
        // Exports as {"bookmark":[{hid,url,title,visitDate},...]}. With no bookmarks the result is
        // "{}", and saveBookmarks treats that as a parse failure and keeps the existing bookmarks.
        JSONObject bookmarks = new JSONObject();

        Cursor cursor = query(TABLE_HISTORY, new String[]{HISTORY_KEY_HID, HISTORY_KEY_URL, HISTORY_KEY_TITLE, HISTORY_KEY_VISIT_DATE},
                HISTORY_KEY_TYPE + "=?", new String[]{"0"}, false);
        if (cursor.moveToFirst()) {
            JSONArray bookmarkArray = new JSONArray();
            try {
                do {
                    JSONObject bookmarkObject = new JSONObject();
                    bookmarkObject.put("hid", cursor.getString(cursor.getColumnIndex(HISTORY_KEY_HID)));
                    bookmarkObject.put("url", cursor.getString(cursor.getColumnIndex(HISTORY_KEY_URL)));
                    bookmarkObject.put("title", cursor.getString(cursor.getColumnIndex(HISTORY_KEY_TITLE)));
                    bookmarkObject.put("visitDate", cursor.getString(cursor.getColumnIndex(HISTORY_KEY_VISIT_DATE)));

                    bookmarkArray.put(bookmarkObject);
                } while (cursor.moveToNext());

                bookmarks.put(JSON_BOOKMARK, bookmarkArray);
            } catch (JSONException e) {

            }
        }
        cursor.close();

        return bookmarks.toString();
    }

    /**
     * Replaces the bookmarks with the entries in JSON produced by getBookmarks(); visits are not
     * touched. Each entry keeps its exported hid and visitDate and is stored as type 0. Null or
     * empty input returns before the transaction starts.
     */
    public void saveBookmarks(String bookmarkStr) {
        if (TextUtils.isEmpty(bookmarkStr))
            return;

        m_db.beginTransaction();
        try {
            // All bookmarks are deleted before the JSON is parsed, inside one transaction. Input
            // that fails to parse, or with a bad entry, rolls back and keeps the existing
            // bookmarks; "{}", the export of no bookmarks, clears them.
            m_db.delete(TABLE_HISTORY, HISTORY_KEY_TYPE + "=?", new String[]{"0"});

            JSONObject bookmarkJson = new JSONObject(bookmarkStr);
            JSONArray bookmarkArray = bookmarkJson.has(JSON_BOOKMARK) ? bookmarkJson.getJSONArray(JSON_BOOKMARK) : new JSONArray();

            for (int i = 0; i < bookmarkArray.length(); i++) {
                // An array element that is not a JSON object throws ClassCastException, which is
                // not caught here. The finally block still ends the transaction without marking it
                // successful, so the delete is rolled back before the exception reaches the
                // caller.
                JSONObject oneJson = (JSONObject) bookmarkArray.opt(i);

                ContentValues contentValue = new ContentValues();
                contentValue.put(HISTORY_KEY_HID, oneJson.getString(HISTORY_KEY_HID));
                contentValue.put(HISTORY_KEY_TITLE, oneJson.getString(HISTORY_KEY_TITLE));
                contentValue.put(HISTORY_KEY_URL, oneJson.getString(HISTORY_KEY_URL));
                contentValue.put(HISTORY_KEY_VISIT_DATE, oneJson.getString(HISTORY_KEY_VISIT_DATE));
                contentValue.put(HISTORY_KEY_TYPE, 0);

                m_db.insert(TABLE_HISTORY, null, contentValue);
            }
            // Reached only after every entry was inserted without a JSONException. endTransaction
            // commits only after this call.
            m_db.setTransactionSuccessful();

        } catch (JSONException e) {
        } finally {
            m_db.endTransaction();
        }
    }

    // endregion

    public String createHid() {
        // Builds an id as the MD5, via UIUtils.generateMd5, of the DateUtils.getCurrDate(17) text
        // followed by the string of a new Random. Random does not override toString, so that
        // string is the class name plus an identity hash code, and the seed has no effect on it.
        // Two calls differ through the date text or that hash.
        return UIUtils.generateMd5(DateUtils.getCurrDate(17) + new Random(16).toString());
    }

    // --------------------------------------------------------------------------------------------
    // region Playlist
    // --------------------------------------------------------------------------------------------

    private ArrayList<String> getContentToArray(String contents, String delimeter) {
        // Splits a stored joined string into a mutable list, which callers then add to or remove
        // from. Null or empty input gives an empty list. String.split drops trailing empty pieces,
        // so a####b#### gives [a, b] and #### gives [].
        ArrayList<String> lstContents = new ArrayList<String>();

        if (TextUtils.isEmpty(contents))
            return lstContents;

        lstContents.addAll(Arrays.asList(contents.split(delimeter)));

        return lstContents;
    }

    /**
     * Inverse of getContentToArray: it joins the items with the delimiter and leaves none at the
     * end, so [a, b, c] with #### gives a####b####c. A null or empty list gives an empty string. A
     * null item is written as the text null. A trailing empty item does not survive a later split:
     * [a, ""] becomes a#### and reads back as [a].
     */
    private String getContentFromArray(ArrayList<String> lstContent, String delimeter) {
        String contentString = "";
        if (lstContent == null || lstContent.size() <= 0)
            return contentString;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lstContent.size() - 1; i++) {
            sb.append(lstContent.get(i)).append(delimeter);
        }
        sb.append(lstContent.get(lstContent.size() - 1));

        return sb.toString();
    }

    /**
     * Counts every playlist row; addPlaylist derives a new playlist's order from this count.
     */
    private int getAllCount() {
        int iAll = 0;

        String query = "SELECT COUNT(*) AS IDCOUNT FROM " + TABLE_PLAYLIST;
        Cursor cursor = m_db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            iAll = cursor.getInt(0);
        }
        cursor.close();

        return iAll;
    }

    /**
     * Returns every playlist, or those whose name contains filter by LIKE, in the order SQLite
     * returns them. The count comes from the stored contentcount column. Hids and names are split
     * separately from their joined columns, so the two lists are only as aligned as the stored
     * strings.
     */
    public ArrayList<PlaylistData> getAllPlaylistItems(String filter) {
        ArrayList<PlaylistData> lstPlaylistData = new ArrayList<>();

        Cursor cursor;
        if (!TextUtils.isEmpty(filter)) {
            String[] strSearchExps = new String[2];
            strSearchExps[0] = "name LIKE ";
            strSearchExps[1] = "%" + filter + "%";

            boolean[] isEscape = new boolean[2];
            isEscape[0] = false;
            isEscape[1] = true;
            cursor = query(TABLE_PLAYLIST, new String[]{
                            PLAYLIST_KEY_HID,
                            PLAYLIST_KEY_ORDER,
                            PLAYLIST_KEY_EDITDISABLE,
                            PLAYLIST_KEY_NAME,
                            PLAYLIST_KEY_CREATEDATE,
                            PLAYLIST_KEY_CONTENTCOUNT,
                            PLAYLIST_KEY_CONTENTHIDS,
                            PLAYLIST_KEY_CONTENTNAMES,
                    },
                    strSearchExps, isEscape, null, false);
        } else {
            cursor = query(TABLE_PLAYLIST, new String[]{
                            PLAYLIST_KEY_HID,
                            PLAYLIST_KEY_ORDER,
                            PLAYLIST_KEY_EDITDISABLE,
                            PLAYLIST_KEY_NAME,
                            PLAYLIST_KEY_CREATEDATE,
                            PLAYLIST_KEY_CONTENTCOUNT,
                            PLAYLIST_KEY_CONTENTHIDS,
                            PLAYLIST_KEY_CONTENTNAMES,
                    },
                    null, null, false);
        }

        if (cursor.moveToFirst()) {
            do {
                PlaylistData playlistData = new PlaylistData(
                        cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_HID)),
                        cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ORDER)),
                        cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_EDITDISABLE)),
                        cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_NAME)),
                        cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CREATEDATE)),
                        cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTCOUNT)),
                        getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS)), PLAYLIST_NAME_DELIMITER),
                        getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)), PLAYLIST_CONTENTNAME_DELIMITER), 0);

                lstPlaylistData.add(playlistData);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return lstPlaylistData;
    }

    /**
     * Inserts a playlist, or overwrites it through updatePlaylist(PlaylistData) when a row with
     * its hid already exists. An empty hid is first replaced with a new one on the caller's
     * object. updatePlaylist(String) relies on this, because it adds content to the playlist it
     * has just created by that hid. Exceptions are swallowed, including any from the album list
     * refresh.
     */
    public void addPlaylist(PlaylistData item) {
        if (item == null)
            return;
        if (TextUtils.isEmpty(item.getHid()))
            item.setHid(createHid());

        try {
            String query = "SELECT DISTINCT " + PLAYLIST_KEY_ID + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
            Cursor cursor = m_db.rawQuery(query, new String[]{item.getHid()});
            boolean isExist = false;
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    isExist = true;
                }
            }
            cursor.close();

            if (isExist) {
                updatePlaylist(item);
            } else {
                // A new playlist's order is the current row count minus one, and never below zero.
                // With 0 or 1 existing playlists it is 0; with 3 it is 2. The orders of existing
                // playlists are not shifted.
                int order = Math.max(getAllCount() - 1, 0);
                String hid = TextUtils.isEmpty(item.getHid()) ? createHid() : item.getHid();

                ContentValues contentValue = new ContentValues();
                contentValue.put(PLAYLIST_KEY_HID, hid);
                contentValue.put(PLAYLIST_KEY_ORDER, order);
                contentValue.put(PLAYLIST_KEY_EDITDISABLE, item.getEditDisable());
                contentValue.put(PLAYLIST_KEY_NAME, item.getName());
                contentValue.put(PLAYLIST_KEY_CONTENTCOUNT, item.getContentCount());
                // createDate is written only here on insert; updatePlaylist(PlaylistData) leaves
                // it unchanged.
                contentValue.put(PLAYLIST_KEY_CREATEDATE, DateUtils.getCurrDate(13));
                contentValue.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(item.getContentHids(), PLAYLIST_NAME_DELIMITER));
                contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(item.getContentNames(), PLAYLIST_CONTENTNAME_DELIMITER));

                m_db.insert(TABLE_PLAYLIST, null, contentValue);
            }

            FileUtils.getInstance(_context).updateAlbumListFile();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the order, edit flag, name, count and the joined hid and name lists of the row
     * with the item's hid. contentcount is taken from the item as it is, not recomputed from its
     * hids.
     */
    private void updatePlaylist(PlaylistData item) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(PLAYLIST_KEY_HID, item.getHid());
        contentValue.put(PLAYLIST_KEY_ORDER, item.getOrder());
        contentValue.put(PLAYLIST_KEY_EDITDISABLE, item.getEditDisable());
        contentValue.put(PLAYLIST_KEY_NAME, item.getName());
        contentValue.put(PLAYLIST_KEY_CONTENTCOUNT, item.getContentCount());
        contentValue.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(item.getContentHids(), PLAYLIST_NAME_DELIMITER));
        contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(item.getContentNames(), PLAYLIST_CONTENTNAME_DELIMITER));

        m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_HID + " = ?", new String[]{item.getHid()});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Changes only the name. An unknown hid updates no row, but the album list file is still
     * refreshed.
     */
    public void updatePlaylistName(String hid, String playlistName) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(PLAYLIST_KEY_NAME, playlistName);
        m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_HID + " = ?",
                new String[]{hid});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Deletes only the playlist row; the content rows it listed are kept.
     */
    public void deletePlaylist(String hid) {
        m_db.delete(TABLE_PLAYLIST, PLAYLIST_KEY_HID + " = ?", new String[]{hid});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Deletes several playlists in one statement with one placeholder per hid. The loop writes
     * size minus one "?, " pieces and the final "?)" closes the list, so three hids give IN (?, ?,
     * ?). A null or empty list returns early, because the builder always writes at least one
     * placeholder.
     */
    public void deletePlaylists(ArrayList<String> lstPlaylistHids) {
        if (lstPlaylistHids == null || lstPlaylistHids.size() <= 0)
            return;

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + " IN (");

        for (int i = 0; i < lstPlaylistHids.size() - 1; i++) {
            sb.append("?, ");
        }

        sb.append("?)");

        m_db.execSQL(sb.toString(), lstPlaylistHids.toArray());
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Loads one playlist by hid, or returns null for an empty hid or no match. Unlike
     * getAllPlaylistItems, the content count is recomputed from the split hid list instead of
     * being read from contentcount. It is left unset when no hids are stored.
     */
    public PlaylistData getPlaylistInfo(String playlistHid) {
        if (TextUtils.isEmpty(playlistHid))
            return null;

        String query = "SELECT * FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{playlistHid});

        PlaylistData playlistData;

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        if (cursor.moveToFirst()) {
            playlistData = new PlaylistData();
            playlistData.setHid(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_HID)));
            playlistData.setOrder(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ORDER)));
            playlistData.setEditDisable(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_EDITDISABLE)));
            playlistData.setName(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_NAME)));
            playlistData.setCreateDate(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CREATEDATE)));

            String strHids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
            if (!TextUtils.isEmpty(strHids)) {
                ArrayList<String> tempHids = getContentToArray(strHids, PLAYLIST_NAME_DELIMITER);

                playlistData.setContentHids(tempHids);
                playlistData.setContentCount(tempHids.size());
            }

            playlistData.setContentNames(getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)), PLAYLIST_CONTENTNAME_DELIMITER));

        } else {
            cursor.close();
            return null;
        }
        cursor.close();

        return playlistData;
    }

    /**
     * Returns every playlist whose name equals the argument exactly, since names are not unique.
     * It returns null instead of an empty list when the name is empty or nothing matches. Each
     * entry is filled as in getPlaylistInfo, with the count taken from the hid list.
     */
    public ArrayList<PlaylistData> getPlaylistWithName(String playlistName) {
        if (TextUtils.isEmpty(playlistName))
            return null;

        Cursor cursor = query(TABLE_PLAYLIST, new String[]{
                        PLAYLIST_KEY_HID,
                        PLAYLIST_KEY_ORDER,
                        PLAYLIST_KEY_EDITDISABLE,
                        PLAYLIST_KEY_NAME,
                        PLAYLIST_KEY_CREATEDATE,
                        PLAYLIST_KEY_CONTENTHIDS,
                        PLAYLIST_KEY_CONTENTNAMES},
                PLAYLIST_KEY_NAME + "=?", new String[]{playlistName}, false);

        PlaylistData playlistData;

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        if (cursor.moveToFirst()) {
            ArrayList<PlaylistData> playlists = new ArrayList<>();
            do {
                playlistData = new PlaylistData();
                playlistData.setHid(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_HID)));
                playlistData.setOrder(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ORDER)));
                playlistData.setEditDisable(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_EDITDISABLE)));
                playlistData.setName(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_NAME)));
                playlistData.setCreateDate(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CREATEDATE)));

                String strHids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
                if (!TextUtils.isEmpty(strHids)) {
                    ArrayList<String> tempHids = getContentToArray(strHids, PLAYLIST_NAME_DELIMITER);

                    playlistData.setContentHids(tempHids);
                    playlistData.setContentCount(tempHids.size());
                }

                playlistData.setContentNames(getContentToArray(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)), PLAYLIST_CONTENTNAME_DELIMITER));
                playlists.add(playlistData);
            } while (cursor.moveToNext());
            cursor.close();
            return playlists;
        }

        cursor.close();

        return null;
    }

    /**
     * Removes one content hid from every playlist that lists it, together with the name at the
     * same position, then rewrites count, hids and names. The LIKE '%hid%' query only narrows the
     * candidates and can also return playlists where the hid is part of a longer value. The
     * case-insensitive equality test below decides what is removed, so those playlists are written
     * back with the same lists.
     */
    private void updatePlaylistWithRemovedContentHid(String contentHid) {
        ArrayList<Integer> lstPlaylistId = new ArrayList<>();
        ArrayList<String> lstContentHids = new ArrayList<>();
        ArrayList<String> lstContentNames = new ArrayList<>();

        ArrayList<String> tempHids = new ArrayList<>();
        ArrayList<String> tempNames = new ArrayList<>();


        String query = "SELECT " + PLAYLIST_KEY_ID + ", " + PLAYLIST_KEY_CONTENTHIDS + ", " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST +
                " WHERE " + PLAYLIST_KEY_CONTENTHIDS + " LIKE ?";
        Cursor cursor = m_db.rawQuery(query, new String[]{"%" + contentHid + "%"});

        // All matching rows are collected and the cursor is closed before any update runs, so no
        // update happens while this cursor is open.
        if (cursor.moveToFirst()) {
            do {
                lstPlaylistId.add(cursor.getInt(cursor.getColumnIndex(PLAYLIST_KEY_ID)));
                lstContentHids.add(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS)));
                lstContentNames.add(cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (int i = 0; i < lstContentHids.size(); i++) {
            tempHids.clear();
            tempNames.clear();

            String strHids = lstContentHids.get(i);
            String strNames = lstContentNames.get(i);

            if (TextUtils.isEmpty(strHids))
                continue;

            // A stored string made only of delimiters splits into an empty array and is skipped.
            String[] arryHids = strHids.split(PLAYLIST_NAME_DELIMITER);
            if (arryHids.length > 0) {
                String[] arryNames = strNames.split(PLAYLIST_CONTENTNAME_DELIMITER);

                // Names are copied only for kept hids, and only while a name exists at that index.
                // Hids [a, b, c] with names [A, B, C] and b removed give [a, c] and [A, C]. With
                // names [A] they give [a, c] and [A].
                for (int k = 0; k < arryHids.length; k++) {
                    String hid = arryHids[k];
                    if (contentHid.equalsIgnoreCase(hid))
                        continue;

                    tempHids.add(hid);
                    if (arryNames.length > k)
                        tempNames.add(arryNames[k]);
                }

                String strPlayListId = String.valueOf(lstPlaylistId.get(i));

                ContentValues contentValue = new ContentValues();
                contentValue.put(PLAYLIST_KEY_CONTENTCOUNT, tempHids.size());
                contentValue.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(tempHids, PLAYLIST_NAME_DELIMITER));
                contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(tempNames, PLAYLIST_CONTENTNAME_DELIMITER));
                m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_ID + " = ?", new String[]{strPlayListId});
            }
        }

        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Appends the hid and title of each item whose isSelected is not 0 to the playlist's stored
     * lists, then writes them back with the new count. Items already in the playlist are appended
     * again. If no row has the playlist's hid, the lists start empty and the final update matches
     * no row.
     */
    public void addContentToPlaylist(PlaylistData playlist, ArrayList<ContentItemData> lstContentData) {
        if (playlist == null)
            return;
        if (lstContentData == null || lstContentData.size() <= 0)
            return;

        String query = "SELECT " + PLAYLIST_KEY_CONTENTHIDS + " , " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{playlist.getHid()});

        String strHids = "";
        String strNames = "";
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                strHids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
                strNames = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
            }
        }
        cursor.close();

        ArrayList<String> lstContentHids = getContentToArray(strHids, PLAYLIST_NAME_DELIMITER);
        ArrayList<String> lstContentNames = getContentToArray(strNames, PLAYLIST_CONTENTNAME_DELIMITER);

        for (int i = 0; i < lstContentData.size(); i++) {
            ContentItemData item = lstContentData.get(i);
            if (item.getIsSelected() == 0)
                continue;

            lstContentHids.add(item.getHid());
            lstContentNames.add(item.getTitle());
        }

        ContentValues contentValue = new ContentValues();
        contentValue.put(PLAYLIST_KEY_CONTENTCOUNT, lstContentHids.size());
        contentValue.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstContentHids, PLAYLIST_NAME_DELIMITER));
        contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_HID + " = ?", new String[]{playlist.getHid()});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Removes the entries at the given positions from the stored hid and name lists, writes them
     * back, and copies the result into the caller's PlaylistData.
     */
    public void deleteContentFromPlaylist(PlaylistData playlist, ArrayList<Integer> lstSelected) {
        if (lstSelected == null || lstSelected.size() <= 0)
            return;

        if (playlist == null)
            return;

        String query = "SELECT " + PLAYLIST_KEY_CONTENTHIDS + " , " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{playlist.getHid()});

        String strHids = "";
        String strNames = "";
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                strHids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
                strNames = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
            }
        }
        cursor.close();

        ArrayList<String> lstContentHids = getContentToArray(strHids, PLAYLIST_NAME_DELIMITER);
        ArrayList<String> lstContentNames = getContentToArray(strNames, PLAYLIST_CONTENTNAME_DELIMITER);

        // Positions are taken from the end of lstSelected backwards. This keeps earlier indexes
        // valid when lstSelected is in ascending order: [1, 3] on [a, b, c, d] removes d, then b,
        // and leaves [a, c]. iPos is an int, so remove works by index and not by value. Positions
        // out of range are skipped.
        for (int i = lstSelected.size() - 1; i >= 0; i--) {
            int iPos = lstSelected.get(i);
            if (lstContentHids.size() <= iPos)
                continue;

            lstContentHids.remove(iPos);
            if (lstContentNames.size() > iPos) {
                lstContentNames.remove(iPos);
            }
        }

        ContentValues contentValue = new ContentValues();
        contentValue.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstContentHids, PLAYLIST_NAME_DELIMITER));
        contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        contentValue.put(PLAYLIST_KEY_CONTENTCOUNT, lstContentHids.size());
        m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_HID + " = ?", new String[]{playlist.getHid()});

        playlist.setContentCount(lstContentHids.size());
        playlist.setContentHids(lstContentHids);
        playlist.setContentNames(lstContentNames);

        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Replaces only the joined names column; hids, count and the album list file are left as they
     * are. getContentItems calls it to save the names it fills in.
     */
    public void updateContentNamesOfPlaylist(String playlistHid, ArrayList<String> lstNewNames) {
        if (TextUtils.isEmpty(playlistHid))
            return;

        ContentValues cv = new ContentValues();
        cv.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstNewNames, PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, cv, PLAYLIST_KEY_HID + " = ?", new String[]{playlistHid});
    }

    /**
     * Renames the entry at pos in this playlist only; the title in the content table is unchanged.
     * A pos outside the stored names still writes the same names back. The caller's PlaylistData
     * receives the resulting list.
     */
    public void renameContentInPlaylist(PlaylistData playlist, String newName, int pos) {
        if (playlist == null)
            return;

        String query = "SELECT " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{playlist.getHid()});

        String strNames = "";
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                strNames = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
            }
        }
        cursor.close();

        ArrayList<String> lstContentNames = getContentToArray(strNames, PLAYLIST_CONTENTNAME_DELIMITER);

        if (lstContentNames.size() > pos) {
            lstContentNames.set(pos, newName);
        }

        ContentValues contentValue = new ContentValues();
        contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_HID + " = ?", new String[]{playlist.getHid()});

        playlist.setContentNames(lstContentNames);
    }

    /**
     * Replaces the playlist's stored hids and names with exactly those of lstNewContent, in that
     * order and regardless of isSelected, instead of appending to them. It copies the result into
     * the passed object. A null or empty list returns the playlist untouched before the null
     * check.
     */
    public PlaylistData mergePlaylistDetailInfo(PlaylistData playlist, ArrayList<ContentItemData> lstNewContent) {
        if (lstNewContent == null || lstNewContent.size() <= 0)
            return playlist;

        if (playlist == null)
            return null;

        ArrayList<String> lstContentHids = new ArrayList<String>();
        ArrayList<String> lstContentNames = new ArrayList<String>();

        for (int i = 0; i < lstNewContent.size(); i++) {
            ContentItemData item = lstNewContent.get(i);

            lstContentHids.add(item.getHid());
            lstContentNames.add(item.getTitle());
        }

        ContentValues contentValue = new ContentValues();
        contentValue.put(PLAYLIST_KEY_CONTENTHIDS, getContentFromArray(lstContentHids, PLAYLIST_NAME_DELIMITER));
        contentValue.put(PLAYLIST_KEY_CONTENTNAMES, getContentFromArray(lstContentNames, PLAYLIST_CONTENTNAME_DELIMITER));
        contentValue.put(PLAYLIST_KEY_CONTENTCOUNT, lstContentHids.size());
        m_db.update(TABLE_PLAYLIST, contentValue, PLAYLIST_KEY_HID + " = ?", new String[]{playlist.getHid()});

        playlist.setContentCount(lstContentHids.size());
        playlist.setContentHids(lstContentHids);
        playlist.setContentNames(lstContentNames);

        FileUtils.getInstance(_context).updateAlbumListFile();

        return playlist;
    }

    /**
     * Serialises all named playlists for export. Each one is written as its name, DELIMITER2, its
     * titles separated by DELIMITER3, and then DELIMITER1. Titles come from the content table
     * through getOriginalContentNames, not from the playlist's own names. Empty titles and unnamed
     * playlists are skipped. Playlist A holding x and y gives A###///x##//y####////.
     */
    public String getAllPlayListString() {
        StringBuilder sb = new StringBuilder();

        ArrayList<PlaylistData> playlists = getAllPlaylistItems("");
        if (playlists == null || playlists.size() <= 0)
            return sb.toString();

        for (PlaylistData playList : playlists) {
            String playlistName = playList.getName();
            if (TextUtils.isEmpty(playlistName))
                continue;

            sb.append(playlistName + PLAYLIST_CONTENT_DELIMITER2);
            ArrayList<ContentItemData> lstOriginalContents = getOriginalContentNames(playList.getHid(), "");
            for (ContentItemData item : lstOriginalContents) {
                String name = item.getTitle();
                if (TextUtils.isEmpty(name))
                    continue;

                sb.append(name + PLAYLIST_CONTENT_DELIMITER3);
            }
            // Drops the DELIMITER3 left after the last title. A playlist with no titles ends in
            // DELIMITER2, whose last four characters are not DELIMITER3, so nothing is cut there.
            if (sb.toString().endsWith(PLAYLIST_CONTENT_DELIMITER3)) {
                int iIndex = sb.lastIndexOf(PLAYLIST_CONTENT_DELIMITER3);
                sb = new StringBuilder(sb.substring(0, iIndex));
            }
            sb.append(PLAYLIST_CONTENT_DELIMITER1);
        }

        return sb.toString();
    }

    /**
     * Imports text produced by getAllPlayListString. Each playlist becomes a new row with a fresh
     * hid, even when a playlist with the same name already exists. Every content item whose title
     * equals one of its titles is added, so two items with the same title are both added. Only
     * items returned by getAllContentItems can match, which means only items whose first file
     * exists.
     */
    public void updatePlaylist(String playlistInfo) {
        if (TextUtils.isEmpty(playlistInfo))
            return;

        // The trailing DELIMITER1 of the export produces no empty last piece, because split drops
        // trailing empty strings.
        String[] arryPlaylist = playlistInfo.split(PLAYLIST_CONTENT_DELIMITER1);
        if (arryPlaylist.length <= 0)
            return;

        // Loaded once and reused for every imported playlist, so items added during the import are
        // not seen here.
        ArrayList<ContentItemData> lstContents = getAllContentItems("", 0);

        for (String playlist : arryPlaylist) {
            String[] arryContent = playlist.split(PLAYLIST_CONTENT_DELIMITER2);
            if (arryContent.length <= 0)
                continue;

            String playlistName = arryContent[0];
            PlaylistData newPlaylist = new PlaylistData();
            newPlaylist.setHid("");
            newPlaylist.setName(playlistName);

            // addPlaylist sets a new hid on newPlaylist, and addContentToPlaylist below uses that
            // hid to find the row.
            addPlaylist(newPlaylist);

            if (arryContent.length > 1) {
                String videoNames = arryContent[1];
                ArrayList<ContentItemData> lstAddedContent = new ArrayList<>();
                String[] arryVideos = videoNames.split(PLAYLIST_CONTENT_DELIMITER3);
                for (String video : arryVideos) {
                    for (ContentItemData item : lstContents) {
                        if (item.getTitle().equals(video)) {
                            // Marked selected because addContentToPlaylist skips items whose
                            // isSelected is 0. The flag stays set on the shared list for the
                            // playlists that follow.
                            item.setIsSelected(1);
                            lstAddedContent.add(item);
                        }
                    }
                }

                addContentToPlaylist(newPlaylist, lstAddedContent);
            }
        }
    }

    /**
     * Returns the content rows a playlist lists, in playlist order. Titles come from the content
     * table, not from the playlist's stored names. Hids with no content row, or that fail the
     * filter, are dropped. Each item gets a new subHid from createHid on every call.
     */
    public ArrayList<ContentItemData> getOriginalContentNames(String playlistHid, String filter) {
        ArrayList<ContentItemData> lstOriginalContentData = new ArrayList<>();

        if (TextUtils.isEmpty(playlistHid))
            return lstOriginalContentData;

        String query = "SELECT DISTINCT " + PLAYLIST_KEY_CONTENTHIDS + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{playlistHid});

        String strHids = "";

        if (cursor.moveToFirst()) {
            strHids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
        }
        cursor.close();

        if (TextUtils.isEmpty(strHids))
            return lstOriginalContentData;

        String[] arryContentHids = strHids.split(PLAYLIST_NAME_DELIMITER);

        for (String contentHid : arryContentHids) {
            Cursor cursorContent;
            // With a filter, the clause is hid = the quoted hid AND title LIKE '%filter%', and
            // appendWhereEscapeString escapes both values. Without a filter, the hid is bound as a
            // parameter.
            if (!TextUtils.isEmpty(filter)) {
                String[] strSearchExps = new String[5];
                strSearchExps[0] = CONTENT_KEY_HID + "=";
                strSearchExps[1] = contentHid;
                strSearchExps[2] = " AND ";
                strSearchExps[3] = CONTENT_KEY_TITLE + " LIKE ";
                strSearchExps[4] = "%" + filter + "%";

                boolean[] isEscape = new boolean[5];
                isEscape[0] = false;
                isEscape[1] = true;
                isEscape[2] = false;
                isEscape[3] = false;
                isEscape[4] = true;
                cursorContent = query(TABLE_CONTENT, new String[]{CONTENT_KEY_FILESIZE,
                                CONTENT_KEY_DURATION,
                                CONTENT_KEY_TITLE,
                                CONTENT_KEY_VIDEOWIDTH,
                                CONTENT_KEY_VIDEOHEIGHT,
                                CONTENT_KEY_SUBFILEPATHS,
                                CONTENT_KEY_CREATEDATE,
                                CONTENT_KEY_THUMBPATH,
                                CONTENT_KEY_PLAYBACKTIME,
                                CONTENT_KEY_ISNEW,
                                CONTENT_KEY_WEBURL}, strSearchExps, isEscape,
                        null, false);
            } else {
                cursorContent = query(TABLE_CONTENT, new String[]{CONTENT_KEY_FILESIZE,
                                CONTENT_KEY_DURATION,
                                CONTENT_KEY_TITLE,
                                CONTENT_KEY_VIDEOWIDTH,
                                CONTENT_KEY_VIDEOHEIGHT,
                                CONTENT_KEY_SUBFILEPATHS,
                                CONTENT_KEY_CREATEDATE, CONTENT_KEY_THUMBPATH, CONTENT_KEY_PLAYBACKTIME, CONTENT_KEY_ISNEW, CONTENT_KEY_WEBURL},
                        CONTENT_KEY_HID + "=?", new String[]{contentHid},
                        false);
            }

            if (cursorContent.moveToFirst()) {
                ContentItemData data = new ContentItemData();

                data.setHid(contentHid);
                data.setSubHid(createHid());
                data.setContentSize(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_FILESIZE)));
                data.setDuration(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_DURATION)));
                data.setTitle(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE)));

                ArrayList<Integer> tempList = new ArrayList<>();
                tempList.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOWIDTH)));
                tempList.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOHEIGHT)));
                data.setResolution(tempList);

                String strSubFilePaths = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_SUBFILEPATHS));
                if (!TextUtils.isEmpty(strSubFilePaths)) {
                    data.setSubFilePaths(getContentToArray(strSubFilePaths, PLAYLIST_NAME_DELIMITER));
                }
                data.setCreateDate(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_CREATEDATE)));
                data.setThumbnailPath(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_THUMBPATH)));
                data.setPlaybackTime(cursorContent.getFloat(cursorContent.getColumnIndex(CONTENT_KEY_PLAYBACKTIME)));
                data.setIsNew(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_ISNEW)));
                data.setWebURL(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_WEBURL)));

                lstOriginalContentData.add(data);
            }
            cursorContent.close();
        }

        return lstOriginalContentData;
    }

    /**
     * Returns the playlist's content in stored order, with the playlist's own display names as
     * titles. The filter is a case-sensitive substring test on those names, unlike the LIKE
     * filters elsewhere in this class. Hids without a content row are dropped.
     */
    public ArrayList<ContentItemData> getContentItems(String playlistHid, String filter) {
        ArrayList<ContentItemData> lstContentData = new ArrayList<>();

        if (TextUtils.isEmpty(playlistHid))
            return lstContentData;

        String query = "SELECT DISTINCT " + PLAYLIST_KEY_CONTENTHIDS + " , " + PLAYLIST_KEY_CONTENTNAMES + " FROM " + TABLE_PLAYLIST + " WHERE " + PLAYLIST_KEY_HID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{playlistHid});

        String strHids = "";
        String strNames = "";
        if (cursor.moveToFirst()) {
            strHids = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTHIDS));
            strNames = cursor.getString(cursor.getColumnIndex(PLAYLIST_KEY_CONTENTNAMES));
        }
        cursor.close();

        if (TextUtils.isEmpty(strHids))
            return lstContentData;

        ArrayList<String> lstContentHids = getContentToArray(strHids, PLAYLIST_NAME_DELIMITER);
        ArrayList<String> lstContentNames = getContentToArray(strNames, PLAYLIST_CONTENTNAME_DELIMITER);

        // Names missing from the playlist row are filled in from the content table and written back
        boolean shouldUpdate = lstContentNames.size() <= 0;

        for (int i = 0; i < lstContentHids.size(); i++) {
            // An entry whose stored name lacks the filter is skipped before its content row is
            // queried. This shortcut applies only while stored names exist and no fill-in has
            // started.
            if (!shouldUpdate && lstContentNames.size() > i && !TextUtils.isEmpty(filter)) {
                String strSearch = lstContentNames.get(i);
                if (!strSearch.contains(filter))
                    continue;
            }

            String contentHid = lstContentHids.get(i);
            Cursor cursorContent = query(TABLE_CONTENT, new String[]{CONTENT_KEY_FILESIZE,
                            CONTENT_KEY_DURATION,
                            CONTENT_KEY_TITLE,
                            CONTENT_KEY_VIDEOWIDTH,
                            CONTENT_KEY_VIDEOHEIGHT,
                            CONTENT_KEY_SUBFILEPATHS,
                            CONTENT_KEY_CREATEDATE, CONTENT_KEY_THUMBPATH, CONTENT_KEY_PLAYBACKTIME, CONTENT_KEY_ISNEW, CONTENT_KEY_WEBURL},
                    CONTENT_KEY_HID + "=?", new String[]{contentHid},
                    false);

            if (cursorContent.moveToFirst()) {
                ContentItemData data = new ContentItemData();

                // In fill-in mode the content title is appended for each hid that has a content
                // row, even when the filter then hides the item. The list written back therefore
                // keeps a name for every such hid.
                if (shouldUpdate) {
                    String title = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE));

                    lstContentNames.add(title);
                    if (TextUtils.isEmpty(filter) || title.contains(filter)) {
                        data.setTitle(title);
                    } else
                        continue;
                } else if (lstContentNames.size() <= i) {
                    String title = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE));
                    lstContentNames.add(title);

                    if (TextUtils.isEmpty(filter) || title.contains(filter)) {
                        data.setTitle(title);
                        shouldUpdate = true;
                    } else {
                        shouldUpdate = true;
                        continue;
                    }
                } else if (!TextUtils.isEmpty(filter) && !lstContentNames.get(i).contains(filter))
                    continue;
                else
                    data.setTitle(lstContentNames.get(i));

                data.setHid(contentHid);
                data.setSubHid(createHid());
                data.setContentSize(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_FILESIZE)));
                data.setDuration(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_DURATION)));

                ArrayList<Integer> tempList = new ArrayList<>();
                tempList.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOWIDTH)));
                tempList.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOHEIGHT)));
                data.setResolution(tempList);

                String strSubFilePaths = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_SUBFILEPATHS));
                if (!TextUtils.isEmpty(strSubFilePaths)) {
                    data.setSubFilePaths(getContentToArray(strSubFilePaths, PLAYLIST_NAME_DELIMITER));
                }
                data.setCreateDate(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_CREATEDATE)));
                data.setThumbnailPath(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_THUMBPATH)));
                data.setPlaybackTime(cursorContent.getFloat(cursorContent.getColumnIndex(CONTENT_KEY_PLAYBACKTIME)));
                data.setIsNew(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_ISNEW)));
                data.setWebURL(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_WEBURL)));

                lstContentData.add(data);
            }
            cursorContent.close();
        }

        // Names are saved only when a fill-in happened and at least one name was collected.
        if (shouldUpdate && lstContentNames.size() > 0)
            updateContentNamesOfPlaylist(playlistHid, lstContentNames);

        return lstContentData;
    }

    /**
     * Returns content rows, optionally filtered by title LIKE, in the order set by nSort. 0 and 1
     * sort by creation date ascending and descending, 2 by title with Android's LOCALIZED
     * collation, 3 by title in plain binary order, 4 and 5 by file size, and 6 and 7 by duration.
     * Any other nSort leaves strOrder empty, and no ORDER BY is added. Rows with no sub-file path,
     * or whose first path is missing on disk, are left out.
     */
    public ArrayList<ContentItemData> getAllContentItems(String filter, final int nSort) {
        ArrayList<ContentItemData> lstContentData = new ArrayList<>();

        String[] cols = new String[]{
                CONTENT_KEY_HID,
                CONTENT_KEY_FILESIZE,
                CONTENT_KEY_DURATION,
                CONTENT_KEY_TITLE,
                CONTENT_KEY_VIDEOWIDTH,
                CONTENT_KEY_VIDEOHEIGHT,
                CONTENT_KEY_SUBFILEPATHS,
                CONTENT_KEY_CREATEDATE,
                CONTENT_KEY_THUMBPATH,
                CONTENT_KEY_PLAYBACKTIME,
                CONTENT_KEY_ISNEW,
                CONTENT_KEY_WEBURL
        };

        String strOrder = "";
        switch (nSort) {
            case 0:
                strOrder = "createdate ASC";
                break;
            case 1:
                strOrder = "createdate DESC";
                break;
            case 2:
                strOrder = "title COLLATE LOCALIZED ASC";
                break;
            case 3:
                strOrder = "title ASC";
                break;
            case 4:
                strOrder = "filesize ASC";
                break;
            case 5:
                strOrder = "filesize DESC";
                break;
            case 6:
                strOrder = "duration ASC";
                break;
            case 7:
                strOrder = "duration DESC";
                break;
        }

        Cursor cursorContent = null;

        try {
            if (!TextUtils.isEmpty(filter)) {
                String[] strSearchExps = new String[2];
                strSearchExps[0] = CONTENT_KEY_TITLE + " LIKE ";
                strSearchExps[1] = "%" + filter + "%";

                boolean[] isEscape = new boolean[2];
                isEscape[0] = false;
                isEscape[1] = true;
                cursorContent = query(TABLE_CONTENT, cols, strSearchExps, isEscape,
                        null, false, strOrder);
            } else {
                cursorContent = query(TABLE_CONTENT, cols, null, null, false,
                        strOrder);

            }
        } catch (Exception e) {
            // A failed query returns an empty list instead of throwing.
            return lstContentData;
        }


        try {
            if (cursorContent.moveToFirst()) {
                do {
                    ContentItemData info = new ContentItemData();
                    info.setHid(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_HID)));
                    info.setContentSize(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_FILESIZE)));
                    info.setDuration(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_DURATION)));
                    info.setTitle(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_TITLE)));

                    ArrayList<Integer> resolutions = new ArrayList<Integer>();
                    resolutions.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOWIDTH)));
                    resolutions.add(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_VIDEOHEIGHT)));
                    info.setResolution(resolutions);
                    String strSubFilePaths = cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_SUBFILEPATHS));
                    if (TextUtils.isEmpty(strSubFilePaths)) {
                        // continue in a do-while jumps to the moveToNext condition, so skipping a
                        // row still advances the cursor.
                        continue;
                    }
                    ArrayList<String> lstSubFilePaths = getContentToArray(strSubFilePaths, PLAYLIST_NAME_DELIMITER);
                    info.setSubFilePaths(lstSubFilePaths);


                    // Only the first path is checked, and addContentItem stores only one path.
                    File file = new File(lstSubFilePaths.get(0));
                    if (!file.exists()) {
                        continue;
                    }

                    info.setCreateDate(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_CREATEDATE)));
                    info.setThumbnailPath(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_THUMBPATH)));
                    info.setPlaybackTime(cursorContent.getFloat(cursorContent.getColumnIndex(CONTENT_KEY_PLAYBACKTIME)));
                    info.setIsNew(cursorContent.getInt(cursorContent.getColumnIndex(CONTENT_KEY_ISNEW)));
                    info.setWebURL(cursorContent.getString(cursorContent.getColumnIndex(CONTENT_KEY_WEBURL)));

                    lstContentData.add(info);
                } while (cursorContent.moveToNext());
            }
        } catch (Exception e) {
            // A failure while reading returns the items collected up to that row.
            return lstContentData;
        }

        try {
            cursorContent.close();
        } catch (Exception e) {

        }

        return lstContentData;
    }

    /**
     * Returns the stored playback time read through getInt, or 0 when the hid has no row. The list
     * loaders read the same column with getFloat.
     */
    public int getPlayBackTime(String hid) {
        int playtime = 0;
        Cursor c = query(TABLE_CONTENT, new String[]{CONTENT_KEY_PLAYBACKTIME}, CONTENT_KEY_HID + "=?",
                new String[]{hid}, false);
        if (c.moveToFirst() && c.getCount() > 0) {
            playtime = c.getInt(c.getColumnIndex(CONTENT_KEY_PLAYBACKTIME));
            c.close();
        } else {
            c.close();
        }
        return playtime;
    }

    /**
     * Handles each item that has a hid, in this order: removes the hid from every playlist,
     * deletes the content row, deletes the item's temporary download folder, and passes the item
     * to UIUtils.deleteContent. The first exception ends the loop and skips the final album list
     * refresh. Items handled before it stay deleted and the later ones are kept.
     */
    public void deleteContent(ArrayList<ContentItemData> lstContentData) {
        if (lstContentData == null || lstContentData.size() <= 0)
            return;

        try {
            for (ContentItemData item : lstContentData) {
                String hid = item.getHid();
                if (TextUtils.isEmpty(hid))
                    continue;

                updatePlaylistWithRemovedContentHid(hid);
                m_db.delete(TABLE_CONTENT, CONTENT_KEY_HID + " = ?", new String[]{hid});
                FileUtils.getInstance(_context).delDir(new File(FileUtils.getInstance(_context).getDownloadTempPath(hid)));

                UIUtils.deleteContent(_context, item);
            }
        } catch (Exception e) {
            return;
        }
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Target collections for deleteFromDatabase: images, videos and audio on external storage,
     * plus the general files collection for any other type.
     */
    private static final Uri _image_media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri _video_media_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri _audio_media_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri _common_media_uri = MediaStore.Files.getContentUri("external");

    /**
     * Removes the MediaStore entry for a file, choosing the collection by extension: clip.mp4 goes
     * to the video collection and notes.txt to the general files collection. sqlEscapeString
     * quotes the path, and the clause compares it with LIKE, so % or _ inside a path act as
     * wildcards.
     */
    public void deleteFromDatabase(File file) {
        //To delete file from MediaDatabase
        String name = file.getName();
        Uri uri = null;
        String filePathName = DatabaseUtils.sqlEscapeString(file.getPath());
        String clause = MediaStore.MediaColumns.DATA + " LIKE " + filePathName;
        if (FileUtils.getInstance(_context).isFileWithExt(name, ".jpg")) {
            uri = _image_media_uri;
        } else if (FileUtils.getInstance(_context).isFileWithExt(name, ".mp4")) {
            uri = _video_media_uri;
        } else if (FileUtils.getInstance(_context).isFileWithExt(name, ".mp3")) {
            uri = _audio_media_uri;
        } else {
            uri = _common_media_uri;
        }
        _context.getContentResolver().delete(uri, clause, null);

    }

    /**
     * Inserts one content row. An empty hid is replaced by a new one in the stored row only, so
     * the caller's ContentItemData keeps its empty hid. Only the first sub-file path is stored,
     * with the size of the list in subcontentcount. An empty createDate is replaced by the current
     * date.
     */
    public void addContentItem(ContentItemData contentData, String createDate) {
        if (contentData == null)
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_HID, TextUtils.isEmpty(contentData.getHid()) ? createHid() : contentData.getHid());
        contentValue.put(CONTENT_KEY_DURATION, contentData.getDuration());
        contentValue.put(CONTENT_KEY_FILESIZE, contentData.getContentSize());

        ArrayList<String> subFilePath = contentData.getSubFilePaths();
        if (subFilePath != null && subFilePath.size() > 0) {
            contentValue.put(CONTENT_KEY_SUBFILEPATHS, subFilePath.get(0));
            contentValue.put(CONTENT_KEY_SUBCONTENTCOUNT, subFilePath.size());
        }
        contentValue.put(CONTENT_KEY_PLAYBACKTIME, contentData.getPlaybackTime());
        contentValue.put(CONTENT_KEY_ISNEW, contentData.getIsNew());
        contentValue.put(CONTENT_KEY_THUMBPATH, contentData.getThumbnailPath());
        contentValue.put(CONTENT_KEY_TITLE, contentData.getTitle());

        ArrayList<Integer> resolutions = contentData.getResolution();
        // A non-empty resolution list must hold both width and height, because index 1 is read
        // whenever the size is above zero.
        if (resolutions != null && resolutions.size() > 0) {
            contentValue.put(CONTENT_KEY_VIDEOWIDTH, resolutions.get(0));
            contentValue.put(CONTENT_KEY_VIDEOHEIGHT, resolutions.get(1));
        }
        contentValue.put(CONTENT_KEY_WEBURL, contentData.getWebURL());
        contentValue.put(CONTENT_KEY_CREATEDATE, TextUtils.isEmpty(createDate) ? DateUtils.getCurrDate(13) : createDate);

        m_db.insert(TABLE_CONTENT, null, contentValue);
    }

    /**
     * Renames the content row. Playlists keep their own stored names, and getContentItems shows
     * those instead of this title.
     */
    public void updateContentItemTitle(String hid, String title) {
        if (TextUtils.isEmpty(hid))
            return;

        if (TextUtils.isEmpty(title))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_TITLE, title);
        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{hid});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Empties the content table without touching playlists. Their hids then resolve to no row, and
     * getContentItems and getOriginalContentNames skip them.
     */
    public void deleteAllContents() {
        m_db.delete(TABLE_CONTENT, null, null);
    }

    /**
     * Empties the playlist table. Neither this method nor deleteAllContents refreshes the album
     * list file.
     */
    public void deleteAllPlaylists() {
        m_db.delete(TABLE_PLAYLIST, null, null);
    }

    /**
     * Points the row at one saved file path, sets isnew to 1 and sets the thumbnail path. Nothing
     * is written when the data is null or its hid is empty.
     */
    public void updateContentItem(ContentItemData data, String saveFilePath) {
        if (data == null || TextUtils.isEmpty(data.getHid()))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_SUBFILEPATHS, saveFilePath);
        contentValue.put(CONTENT_KEY_ISNEW, 1);
        contentValue.put(CONTENT_KEY_THUMBPATH, data.getThumbnailPath());

        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{data.getHid()});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Replaces the joined sub-file path column with a single path. Nothing is written when the hid
     * or the path is empty.
     */
    public void updateContentItemFilePath(String contentHid, String newPath) {
        if (TextUtils.isEmpty(contentHid))
            return;

        if (TextUtils.isEmpty(newPath))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_SUBFILEPATHS, newPath);

        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{contentHid});
        FileUtils.getInstance(_context).updateAlbumListFile();
    }

    /**
     * Playback time, duration, file size and the new flag are written without refreshing the album
     * list file, unlike the title and path updates.
     */
    public void updatePlayBackTime(String contentHid, long playbackTime) {
        if (TextUtils.isEmpty(contentHid))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_PLAYBACKTIME, playbackTime);

        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{contentHid});
    }

    public void updateDuration(String contentHid, long duration) {
        if (TextUtils.isEmpty(contentHid))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_DURATION, duration);

        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{contentHid});
    }


    public void updateFileSize(String contentHid, float fileSize) {
        if (TextUtils.isEmpty(contentHid))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_FILESIZE, fileSize);

        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{contentHid});
    }

    /**
     * Sets isnew back to 0 after updateContentItem has set it to 1.
     */
    public void deleteNewFlagAtContent(String hid) {
        if (TextUtils.isEmpty(hid))
            return;
        ContentValues contentValue = new ContentValues();
        contentValue.put(CONTENT_KEY_ISNEW, 0);

        m_db.update(TABLE_CONTENT, contentValue, CONTENT_KEY_HID + " = ?", new String[]{hid});
    }

    // --------------------------------------------------------------------------------------------
    // region Downloading
    // --------------------------------------------------------------------------------------------
    public ArrayList<DownloadingGroupEntity> getAllDownloadingTask() {
        // Loads every download group with its items, running one item query per group inside the
        // group loop. NetworkUtils rebuilds the headers from their stored text, and the content
        // URLs are split from their joined column.
        ArrayList<DownloadingGroupEntity> lstTask = new ArrayList<>();

        String strQuery = "SELECT * FROM " + TABLE_DOWNLOADING_GROUP;
        Cursor cursor = m_db.rawQuery(strQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DownloadingGroupEntity task = new DownloadingGroupEntity();
                task.setHid(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_HID)));
                task.setContentSize(cursor.getLong(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CONTENTSIZE)));
                task.setContentType(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CONTENTTYPE)));
                task.setCreateDate(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CREATEDATE)));
                task.setTitle(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_TITLE)));
                task.setContentURLs(getContentToArray(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_CONTENTURLS)), PLAYLIST_NAME_DELIMITER));
                task.setDownloadStatus(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS)));
                task.setDownloadProgress(cursor.getFloat(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS)));
                task.setWebURL(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_WEBURL)));
                task.setPriority(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_PRIORITY)));
                task.setDownloadItems(getAllDownloadItems(task.getHid()));
                task.setHeaders(NetworkUtils.convertStringToHeader(cursor.getString(cursor.getColumnIndex(DOWNLOADING_GROUP_KEY_HEADERS))));
                lstTask.add(task);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return lstTask;
    }

    /**
     * Returns the items of one group in the order SQLite returns them. The stored sequence is
     * copied into each item's order but is not used for sorting.
     */
    private ArrayList<DownloadingItemEntity> getAllDownloadItems(String groupHId) {
        ArrayList<DownloadingItemEntity> lstItem = new ArrayList<>();

        String query = "SELECT * FROM " + TABLE_DOWNLOADING_ITEM + " WHERE " + DOWNLOADING_ITEM_KEY_GROUPHID + "=?";
        Cursor cursor = m_db.rawQuery(query, new String[]{String.valueOf(groupHId)});

        if (cursor.moveToFirst()) {
            do {
                DownloadingItemEntity item = new DownloadingItemEntity();
                item.setHid(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_HID)));
                item.setGroupHid(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_GROUPHID)));
                item.setContentSize(cursor.getLong(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_CONTENTSIZE)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_TITLE)));
                item.setExtension(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_EXTENSION)));
                item.setFileURL(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_FILEURL)));
                item.setThumbURL(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_THUMBURL)));
                item.setDestFilePath(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DESTFILEPATH)));
                item.setDestThumbPath(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DESTTHUMBPATH)));
                item.setTmpDownloadPath(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH)));
                item.setDuration(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DURATION)));
                item.setDownloadProgress(cursor.getFloat(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS)));
                item.setOrder(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_ORDER)));
                item.setStatus(cursor.getInt(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_STATUS)));
                item.setContentType(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_CONTENTTYPE)));
                item.setSubSequentInfo(getContentToArray(cursor.getString(cursor.getColumnIndex(DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO)), PLAYLIST_NAME_DELIMITER));

                lstItem.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return lstItem;
    }

    /**
     * Stores a task and its items; a task without items stores nothing. Missing hids are generated
     * on the caller's objects. The group row is inserted before the item rows, and no transaction
     * ties the inserts together.
     */
    public void addDownloadingTask(DownloadingGroupEntity downloadingTask) {
        if (downloadingTask.getDownloadItems() == null || downloadingTask.getDownloadItems().size() <= 0)
            return;

        if (TextUtils.isEmpty(downloadingTask.getHid())) {
            downloadingTask.setHid(createHid());
        }

        for (DownloadingItemEntity downloadItem : downloadingTask.getDownloadItems()) {
            // An item receives the group's hid only when its own hid was empty. An item that
            // already had a hid keeps whatever group hid it carries.
            if (TextUtils.isEmpty(downloadItem.getHid())) {
                downloadItem.setHid(createHid());
                downloadItem.setGroupHid(downloadingTask.getHid());
            }
        }

        addDownloadGroupItem(downloadingTask);

        for (int i = 0; i < downloadingTask.getDownloadItems().size(); i++) {
            DownloadingItemEntity downloadingItem = downloadingTask.getDownloadItems().get(i);

            addDownloadSubItem(downloadingItem);
        }
    }

    /**
     * Gives the new group a priority of the existing group count minus one, never below zero. With
     * 0 or 1 existing groups it is 0; with 4 it is 3.
     */
    private void addDownloadGroupItem(DownloadingGroupEntity downloadingTask) {
        int priority = 0;

        String query = "SELECT COUNT(" + DOWNLOADING_GROUP_KEY_ID + ") AS CNT FROM " + TABLE_DOWNLOADING_GROUP;
        Cursor cursor = m_db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("CNT"));
            if (count > 0) {
                priority = count - 1;
            }
        }
        cursor.close();

        ContentValues contentValue = new ContentValues();
        contentValue.put(DOWNLOADING_GROUP_KEY_HID, downloadingTask.getHid());
        contentValue.put(DOWNLOADING_GROUP_KEY_PRIORITY, priority);
        contentValue.put(DOWNLOADING_GROUP_KEY_WEBURL, downloadingTask.getWebURL());
        contentValue.put(DOWNLOADING_GROUP_KEY_CONTENTSIZE, downloadingTask.getContentSize());
        contentValue.put(DOWNLOADING_GROUP_KEY_CONTENTTYPE, downloadingTask.getContentType());
        contentValue.put(DOWNLOADING_GROUP_KEY_TITLE, downloadingTask.getTitle());
        contentValue.put(DOWNLOADING_GROUP_KEY_CREATEDATE, DateUtils.getCurrDate(13));
        contentValue.put(DOWNLOADING_GROUP_KEY_THUMBNAILPATH, downloadingTask.getThumbnailPath());
        contentValue.put(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS, downloadingTask.getDownloadStatus());
        contentValue.put(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS, downloadingTask.getDownloadProgress());
        contentValue.put(DOWNLOADING_GROUP_KEY_HEADERS, NetworkUtils.convertHeaderToString(downloadingTask.getHeaders()));
        // The URLs are joined with PLAYLIST_NAME_DELIMITER, and checkIfExistDownloading searches
        // this column with LIKE.
        contentValue.put(DOWNLOADING_GROUP_KEY_CONTENTURLS, getContentFromArray(downloadingTask.getContentURLs(), PLAYLIST_NAME_DELIMITER));
        m_db.insert(TABLE_DOWNLOADING_GROUP, null, contentValue);
    }

    /**
     * Writes one item row; subsequent info is joined the same way getAllDownloadItems splits it.
     */
    private void addDownloadSubItem(DownloadingItemEntity downloadingItem) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DOWNLOADING_ITEM_KEY_HID, downloadingItem.getHid());
        contentValue.put(DOWNLOADING_ITEM_KEY_GROUPHID, downloadingItem.getGroupHid());
        contentValue.put(DOWNLOADING_ITEM_KEY_ORDER, downloadingItem.getOrder());
        contentValue.put(DOWNLOADING_ITEM_KEY_STATUS, downloadingItem.getStatus());
        contentValue.put(DOWNLOADING_ITEM_KEY_TITLE, downloadingItem.getTitle());
        contentValue.put(DOWNLOADING_ITEM_KEY_EXTENSION, downloadingItem.getExtension());
        contentValue.put(DOWNLOADING_ITEM_KEY_FILEURL, downloadingItem.getFileURL());
        contentValue.put(DOWNLOADING_ITEM_KEY_THUMBURL, downloadingItem.getThumbURL());
        contentValue.put(DOWNLOADING_ITEM_KEY_DESTFILEPATH, downloadingItem.getDestFilePath());
        contentValue.put(DOWNLOADING_ITEM_KEY_DESTTHUMBPATH, downloadingItem.getDestThumbPath());
        contentValue.put(DOWNLOADING_ITEM_KEY_TMPDOWNLOADPATH, downloadingItem.getTmpDownloadPath());
        contentValue.put(DOWNLOADING_ITEM_KEY_SUBSEQUENTINFO, getContentFromArray(downloadingItem.getSubSequentInfo(), PLAYLIST_NAME_DELIMITER));
        contentValue.put(DOWNLOADING_ITEM_KEY_DOWNLOADPROGRESS, downloadingItem.getDownloadProgress());
        contentValue.put(DOWNLOADING_ITEM_KEY_CONTENTSIZE, downloadingItem.getContentSize());
        contentValue.put(DOWNLOADING_ITEM_KEY_CONTENTTYPE, downloadingItem.getContentType());
        contentValue.put(DOWNLOADING_ITEM_KEY_DURATION, downloadingItem.getDuration());
        m_db.insert(TABLE_DOWNLOADING_ITEM, null, contentValue);
    }

    /**
     * Saves the group's size, progress and status, then each item's file URL, size and duration. A
     * failing group update is ignored, and the items are still written.
     */
    public void updateDownloadingTask(DownloadingGroupEntity downloadingTask) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DOWNLOADING_GROUP_KEY_CONTENTSIZE, downloadingTask.getContentSize());
        contentValue.put(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS, downloadingTask.getDownloadProgress());
        contentValue.put(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS, downloadingTask.getDownloadStatus());
        try {
            m_db.update(TABLE_DOWNLOADING_GROUP, contentValue, DOWNLOADING_GROUP_KEY_HID + " = ?",
                    new String[]{downloadingTask.getHid()});
        } catch (Exception e) {

        }
        updateDownloadItems(downloadingTask.getDownloadItems());
    }

    /**
     * Writes only status, progress and priority, and returns early when the task has no hid,
     * because the update is keyed by it.
     */
    public void updateDownloadingTaskStatus(DownloadingGroupEntity downloadingTask) {
        if (TextUtils.isEmpty(downloadingTask.getHid()))
            return;

        ContentValues contentValue = new ContentValues();
        contentValue.put(DOWNLOADING_GROUP_KEY_DOWNLOADSTATUS, downloadingTask.getDownloadStatus());
        contentValue.put(DOWNLOADING_GROUP_KEY_DOWNLOADPROGRESS, downloadingTask.getDownloadProgress());
        contentValue.put(DOWNLOADING_GROUP_KEY_PRIORITY, downloadingTask.getPriority());

        m_db.update(TABLE_DOWNLOADING_GROUP, contentValue, DOWNLOADING_GROUP_KEY_HID + " = ?",
                new String[]{downloadingTask.getHid()});
    }

    /**
     * Failures are printed, and updateDownloadItems carries on with the next item.
     */
    private void updateDownloadItem(DownloadingItemEntity item) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DOWNLOADING_ITEM_KEY_FILEURL, item.getFileURL());
        contentValue.put(DOWNLOADING_ITEM_KEY_CONTENTSIZE, item.getContentSize());
        contentValue.put(DOWNLOADING_ITEM_KEY_DURATION, item.getDuration());

        try {
            m_db.update(TABLE_DOWNLOADING_ITEM, contentValue, DOWNLOADING_ITEM_KEY_HID + " = ?",
                    new String[]{item.getHid()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateDownloadItems(ArrayList<DownloadingItemEntity> downloadItems) {
        if (downloadItems.size() <= 0)
            return;

        for (int i = 0; i < downloadItems.size(); i++) {
            DownloadingItemEntity downloadItem = downloadItems.get(i);

            updateDownloadItem(downloadItem);
        }
    }

    /**
     * Deletes the items before their group; both deletes are keyed by the task hid.
     */
    public void removeDownloadingTaskWithHid(String downloadingTaskHid) {
        m_db.delete(TABLE_DOWNLOADING_ITEM, DOWNLOADING_ITEM_KEY_GROUPHID + " = ?", new String[]{downloadingTaskHid});
        m_db.delete(TABLE_DOWNLOADING_GROUP, DOWNLOADING_GROUP_KEY_HID + " = ?", new String[]{downloadingTaskHid});
    }

    /**
     * Finds a title used by no download group and no content row. Start with duplicatedCount 0: it
     * tries prevTitle, then prevTitle(1), prevTitle(2) and so on, recursing once for each taken
     * title. prevTitle is passed on unchanged, so suffixes do not stack. If Clip exists in content
     * and Clip(1) in a group, the result is Clip(2).
     */
    public String getTitle(int duplicatedCount, String prevTitle) {
        String title = prevTitle;
        if (duplicatedCount > 0) {
            title = prevTitle + "(" + duplicatedCount + ")";
        }

        // The title is compared for exact equality as a quoted, escaped literal, so quotes in a
        // title cannot break the clause.
        Cursor cursor = query(TABLE_DOWNLOADING_GROUP, new String[]{DOWNLOADING_GROUP_KEY_ID}, new String[]{DatabaseManager.DOWNLOADING_GROUP_KEY_TITLE + "=",
                        title}, new boolean[]{false, true},
                null, false, null);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();

        Cursor cursorContent = query(TABLE_CONTENT, new String[]{CONTENT_KEY_ID}, new String[]{DatabaseManager.CONTENT_KEY_TITLE + "=", title}, new boolean[]{false, true},
                null, false, null);
        int iContentCount = 0;
        if (cursorContent.moveToFirst()) {
            iContentCount = cursorContent.getCount();
        }
        cursorContent.close();

        if (count != 0 || iContentCount != 0) {
            return getTitle(duplicatedCount + 1, prevTitle);
        } else {
            return title;
        }

    }

    /**
     * Returns true when any group's joined URL text contains url as a substring (LIKE '%url%'). A
     * URL that is part of a longer stored URL therefore also counts, and % or _ inside url act as
     * wildcards.
     */
    public boolean checkIfExistDownloading(String url) {
        Cursor c = query(DatabaseManager.TABLE_DOWNLOADING_GROUP, new String[]{DatabaseManager.DOWNLOADING_GROUP_KEY_ID},
                new String[]{DatabaseManager.DOWNLOADING_GROUP_KEY_CONTENTURLS + " LIKE ", "%" + url + "%"}, new boolean[]{false, true}, null,
                false, null);
        if (c.moveToFirst() && c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    // endregion

    // --------------------------------------------------------------------------------------------
    // region General Query
    // --------------------------------------------------------------------------------------------
    public Cursor query(String strDBTable, String[] cols,
                        String selection,
                        String[] selectionArg, boolean distinct) {
        // Runs SELECT cols FROM the table, with selection as the whole WHERE clause and its ?
        // placeholders bound from selectionArg in order. distinct adds DISTINCT, and no sort order
        // is set.
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(strDBTable);
        sqLiteQueryBuilder.setDistinct(distinct);
        if (!TextUtils.isEmpty(selection)) {
            sqLiteQueryBuilder.appendWhere(selection);
        }
        List<String> lstSelectArg = new ArrayList<>();
        if (selectionArg != null && selectionArg.length > 0)
            lstSelectArg.addAll(Arrays.asList(selectionArg));

        // The selection passed here is null because the clause was already given to appendWhere.
        // The arguments still bind to the placeholders inside that clause.
        return sqLiteQueryBuilder.query(
                m_db,
                cols,
                null,
                lstSelectArg.toArray(new String[0]),
                null,
                null, null);
    }

    /**
     * Same as the overload above, plus an ORDER BY; a null or empty sortOrder adds none.
     */
    public Cursor query(String strDBTable, String[] cols,
                        String selection,
                        String[] selectionArg, boolean distinct, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(strDBTable);
        sqLiteQueryBuilder.setDistinct(distinct);
        if (!TextUtils.isEmpty(selection)) {
            sqLiteQueryBuilder.appendWhere(selection);
        }
        List<String> lstSelectArg = new ArrayList<>();
        if (selectionArg != null && selectionArg.length > 0)
            lstSelectArg.addAll(Arrays.asList(selectionArg));

        return sqLiteQueryBuilder.query(
                m_db,
                cols,
                null,
                lstSelectArg.toArray(new String[0]),
                null,
                null, sortOrder);
    }

    /**
     * Builds the WHERE clause by joining the fragments in order with no separators. Fragments
     * flagged true are single-quoted by appendWhereEscapeString, with quotes inside them doubled;
     * the others are added as SQL text. {"name LIKE ", "%o'k%"} with {false, true} gives name LIKE
     * '%o''k%'. If either array is null or the lengths differ, no WHERE is added and the whole
     * table is returned.
     */
    public Cursor query(String strDBTable, String[] cols,
                        String[] selection,
                        boolean[] bEscapeString,
                        String[] selectionArg, boolean distinct) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(strDBTable);
        sqLiteQueryBuilder.setDistinct(distinct);
        if (selection != null && bEscapeString != null && selection.length == bEscapeString.length) {
            for (int i = 0; i < selection.length; i++) {
                String strSelect = selection[i];
                boolean bEscape = bEscapeString[i];
                if (bEscape)
                    sqLiteQueryBuilder.appendWhereEscapeString(strSelect);
                else
                    sqLiteQueryBuilder.appendWhere(strSelect);
            }
        }

        List<String> lstSelectArg = new ArrayList<>();
        if (selectionArg != null && selectionArg.length > 0)
            Collections.addAll(lstSelectArg, selectionArg);

        return sqLiteQueryBuilder.query(
                m_db,
                cols,
                null,
                lstSelectArg.toArray(new String[0]),
                null,
                null, null);
    }

    /**
     * Same as the fragment overload above, plus an optional ORDER BY.
     */
    public Cursor query(String strDBTable, String[] cols,
                        String[] selection,
                        boolean[] bEscapeString,
                        String[] selectionArg, boolean distinct, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(strDBTable);
        sqLiteQueryBuilder.setDistinct(distinct);
        if (selection != null && bEscapeString != null && selection.length == bEscapeString.length) {
            for (int i = 0; i < selection.length; i++) {
                String strSelect = selection[i];
                boolean bEscape = bEscapeString[i];
                if (bEscape)
                    sqLiteQueryBuilder.appendWhereEscapeString(strSelect);
                else
                    sqLiteQueryBuilder.appendWhere(strSelect);
            }
        }

        List<String> lstSelectArg = new ArrayList<>();
        if (selectionArg != null && selectionArg.length > 0)
            Collections.addAll(lstSelectArg, selectionArg);

        return sqLiteQueryBuilder.query(
                m_db,
                cols,
                null,
                lstSelectArg.toArray(new String[0]),
                null,
                null, sortOrder);
    }
    // endregion

    // --------------------------------------------------------------------------------------------
    // region Content Provider
    // --------------------------------------------------------------------------------------------

    private String buildFilterVideo() {
        // Selects MediaStore rows whose MIME type starts with video/ and whose size is above zero.
        String strFilterQuery = "";
        strFilterQuery += "((" + MediaStore.Files.FileColumns.MIME_TYPE + " like 'video/%')) and ("
                + MediaStore.MediaColumns.SIZE + " > 0" + ")";
        return strFilterQuery;
    }

    /**
     * Selects MediaStore rows with one of four image MIME types (jpg, jpeg, png or bmp) and a size
     * above zero. Without wildcards, each LIKE works as an equality test.
     */
    private String buildFilterPhoto() {
        String strFilterQuery = "";
        strFilterQuery += "((";
        strFilterQuery += "(" + MediaStore.Files.FileColumns.MIME_TYPE
                + " like 'image/jpg') or ";
        strFilterQuery += "(" + MediaStore.Files.FileColumns.MIME_TYPE
                + " like 'image/jpeg') or ";
        strFilterQuery += "(" + MediaStore.Files.FileColumns.MIME_TYPE
                + " like 'image/png') or ";
        strFilterQuery += "(" + MediaStore.Files.FileColumns.MIME_TYPE
                + " like 'image/bmp')";
        strFilterQuery += ") and (" + MediaStore.MediaColumns.SIZE + " > 0)";
        strFilterQuery += ")";
        return strFilterQuery;
    }

    /**
     * Lists all images and then all videos from external MediaStore, each ordered by _ID, skipping
     * entries whose file no longer exists. An entry is flagged as loaded (1) when mediaData
     * already holds one with the same id and MIME type, found by a linear scan for each row. Each
     * query has its own try, so a failed image query still lets videos load. Images get a duration
     * of 0.
     */
    public ArrayList<MediaData> loadAllPhotos(ArrayList<MediaData> mediaData) throws StaleDataException {
        ArrayList<MediaData> lstMediaData = new ArrayList<MediaData>();

        Cursor cursor = null;
        try {
            cursor = _context.getContentResolver()
                    .query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Files.FileColumns._ID,
                                    MediaStore.MediaColumns.SIZE,
                                    MediaStore.MediaColumns.DATA,
                                    MediaStore.MediaColumns.TITLE,
                                    MediaStore.Files.FileColumns.MIME_TYPE},
                            buildFilterPhoto(), null,
                            MediaStore.Files.FileColumns._ID);

            if (cursor != null && !cursor.isClosed()) {
                int nCount = cursor.getCount();
                for (int i = 0; i < nCount; i++) {
                    if (!cursor.moveToPosition(i))
                        break;

                    int isLoaded = 0;
                    if (mediaData != null) {
                        for (int k = 0; k < mediaData.size(); k++) {
                            MediaData data = mediaData.get(k);
                            // The projection order fixes the indexes: 0 id, 1 size, 2 path, 3
                            // title, 4 MIME type, and 5 duration for videos.
                            if (data.getId() == cursor.getLong(0) && data.getMime().equals(cursor.getString(4))) {
                                isLoaded = 1;
                                break;
                            }
                        }
                    }

                    File file = new File(cursor.getString(2));
                    if (!file.exists())
                        continue;

                    MediaData imageInfo = new MediaData(
                            cursor.getLong(0),
                            0, cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            0, 0, cursor.getString(4), "", isLoaded);
                    lstMediaData.add(imageInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        // Reset so that the finally block below sees only the video cursor.
        cursor = null;
        try {
            cursor = _context.getContentResolver()
                    .query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Files.FileColumns._ID,
                                    MediaStore.MediaColumns.SIZE,
                                    MediaStore.MediaColumns.DATA,
                                    MediaStore.MediaColumns.TITLE,
                                    MediaStore.Files.FileColumns.MIME_TYPE,
                                    MediaStore.Video.VideoColumns.DURATION},
                            buildFilterVideo(), null,
                            MediaStore.Files.FileColumns._ID);
            if (cursor != null && !cursor.isClosed()) {
                int nCount = cursor.getCount();
                for (int i = 0; i < nCount; i++) {
                    if (!cursor.moveToPosition(i))
                        break;

                    int isLoaded = 0;
                    if (mediaData != null) {
                        for (int k = 0; k < mediaData.size(); k++) {
                            MediaData data = mediaData.get(k);
                            if (data.getId() == cursor.getLong(0) && data.getMime().equals(cursor.getString(4))) {
                                isLoaded = 1;
                                break;
                            }
                        }
                    }
                    File file = new File(cursor.getString(2));
                    if (!file.exists())
                        continue;

                    long duration = cursor.getLong(5);
                    MediaData mediaInfo = new MediaData(
                            cursor.getLong(0),
                            0, cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            duration, 0,
                            cursor.getString(4), "", isLoaded);
                    lstMediaData.add(mediaInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return lstMediaData;
    }

    /**
     * Lists one MediaStore folder (bucket). With thumb type 0 it loads images from bucket getId()
     * and videos from bucket getChildId(), unless that is -1. With any other type it loads only
     * videos, from bucket getId(). For example, type 0 with child id -1 returns images only.
     */
    public ArrayList<MediaData> loadFolderPhotos(FolderData folderData, ArrayList<MediaData> mediaData) throws StaleDataException {
        ArrayList<MediaData> lstMediaData = new ArrayList<MediaData>();

        final int type = folderData.getThumbType();
        final long nFolderId = folderData.getId();

        long nVideoFolderId = folderData.getChildId();

        // folder photo
        if (type == 0) {
            Cursor cursor = null;
            try {
                cursor = _context.getContentResolver()
                        .query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Files.FileColumns._ID,
                                        MediaStore.MediaColumns.SIZE,
                                        MediaStore.MediaColumns.DATA,
                                        MediaStore.MediaColumns.TITLE,
                                        MediaStore.Files.FileColumns.MIME_TYPE},

                                "(bucket_id = ?) AND "
                                        + buildFilterPhoto(),
                                new String[]{String.valueOf(nFolderId)},
                                MediaStore.Files.FileColumns._ID);

                if (cursor != null && !cursor.isClosed()) {
                    int nCount = cursor.getCount();
                    for (int i = 0; i < nCount; i++) {
                        if (!cursor.moveToPosition(i))
                            break;

                        int isLoaded = 0;
                        if (mediaData != null) {
                            for (int k = 0; k < mediaData.size(); k++) {
                                MediaData data = mediaData.get(k);
                                if (data.getId() == cursor.getLong(0) && data.getMime().equals(cursor.getString(4))) {
                                    isLoaded = 1;
                                    break;
                                }
                            }
                        }
                        File file = new File(cursor.getString(2));
                        if (!file.exists())
                            continue;

                        MediaData mediaInfo = new MediaData(
                                cursor.getLong(0),
                                0, cursor.getLong(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                0, 0, cursor.getString(4), "", isLoaded);

                        lstMediaData.add(mediaInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        }

        // For non-zero types the folder itself is the video bucket, so the child id is ignored.
        if (type != 0) {
            nVideoFolderId = nFolderId;
        }
        Cursor cursor = null;

        // A video bucket id of -1 skips the video query.
        if (nVideoFolderId != -1) {
            try {
                cursor = _context.getContentResolver()
                        .query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Files.FileColumns._ID,
                                        MediaStore.MediaColumns.SIZE,
                                        MediaStore.MediaColumns.DATA,
                                        MediaStore.MediaColumns.TITLE,
                                        MediaStore.Files.FileColumns.MIME_TYPE,
                                        MediaStore.Video.VideoColumns.DURATION},

                                "(bucket_id = ?) AND "
                                        + buildFilterVideo(),
                                new String[]{String.valueOf(nVideoFolderId)},
                                MediaStore.Files.FileColumns._ID);

                if (cursor != null && !cursor.isClosed()) {
                    int nCount = cursor.getCount();
                    for (int i = 0; i < nCount; i++) {
                        if (!cursor.moveToPosition(i))
                            break;

                        int isLoaded = 0;
                        if (mediaData != null) {
                            for (int k = 0; k < mediaData.size(); k++) {
                                MediaData data = mediaData.get(k);

                                if (data.getId() == cursor.getLong(0) && data.getMime().equals(cursor.getString(4))) {
                                    isLoaded = 1;
                                    break;
                                }
                            }
                        }
                        File file = new File(cursor.getString(2));
                        if (!file.exists())
                            continue;


                        long duration = cursor.getLong(5);
                        MediaData mediaInfo = new MediaData(
                                cursor.getLong(0),
                                0, cursor.getLong(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                duration, 0,
                                cursor.getString(4), "", isLoaded);

                        lstMediaData.add(mediaInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }

        return lstMediaData;
    }

    /**
     * Returns the path of the first MediaStore thumbnail for an image or video id. It returns an
     * empty string when there is none or the query fails.
     */
    public String getThumbnail(int mediaId, boolean isImage) {
        String thumbnail = "";

        Cursor cursor = null;
        try {
            if (isImage) {
                cursor = _context.getContentResolver().query(
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Thumbnails.DATA},
                        MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                        new String[]{String.valueOf(mediaId)},
                        null);
            } else {
                cursor = _context.getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Thumbnails.DATA},
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{String.valueOf(mediaId)},
                        null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                thumbnail = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return thumbnail;
    }
    // endregion
}
