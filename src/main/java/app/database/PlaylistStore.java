/*
 * Stores and reads the app's SQLite data in five tables: history (type 1 rows are visits, type 0
 * rows are bookmarks), content, playlist, downloadinggroup and downloadingitem. Rows are mapped to
 * and from the app's data objects, often into fields whose names differ from the column names. All
 * methods use the db handle that openDatabase creates, so openDatabase must run before any other
 * call. List values are kept in single text columns, joined by join and rebuilt by split2: "####"
 * separates ids and paths, and "#/#/" separates playlist content names, which stay in step with
 * the ids by index. Many methods swallow exceptions, and most that change content or playlists
 * then call StorageHelper.writeAlbumList.
 */
package app.database;

import app.media.DateFormatter;
import app.media.StorageHelper;
import app.media.DownloadUtils;
import app.media.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.data.PlaylistData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistStore {

    /**
     * Shared instance handed out by getInstance. It is built with the context of the first call,
     * and later contexts are ignored.
     */
    private static PlaylistStore		m_instance = null;
    /**
     * Used to build the DatabaseHelper and to reach StorageHelper after writes.
     */
    private final Context				context;
    private DatabaseHelper              dbHelper;

    /**
     * Null until openDatabase runs. Every query, insert, update and delete in this class goes
     * through it.
     */
    private SQLiteDatabase				db;

    public PlaylistStore(Context c)
    {
        context = c;
    }

    /**
     * Creates the helper and opens a writable database only when either one is missing, so
     * repeated calls reuse the open handle.
     */
    public void openDatabase()
    {
        if (dbHelper == null || db == null) {
            dbHelper = new DatabaseHelper(context, "moviebox.db");
            db = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Lazily creates the single instance without opening the database. Callers still need
     * openDatabase before querying.
     */
    public static PlaylistStore getInstance(Context ctx)
    {
        if (m_instance == null)
            m_instance = new PlaylistStore(ctx);

        return m_instance;
    }

    /**
     * Runs a SELECT on one table with an optional raw WHERE chunk. The "?" placeholders in that
     * chunk are bound from args in order. An empty where returns every row.
     */
    public Cursor query(String table, String[] fields, String where, String[] args, boolean distinct)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        qb.setDistinct(distinct);
        if (!TextUtils.isEmpty(where)) {
            qb.appendWhere(where);
        }

        // Copies args into a list so that a null or empty args array turns into an empty bind
        // array rather than null.
        List<String> lArgs = new ArrayList<String>();
        if (args != null && args.length > 0)
        {
            List<String> asList = Arrays.asList(args);
            lArgs.addAll(asList);
        }

        String[] nArgs = new String[lArgs.size()];
        // The selection passed here is null because the condition was already added with
        // appendWhere. The bind values still fill the placeholders in that appended chunk.
        return qb.query(db, fields, null, lArgs.toArray(nArgs), null, null, null);
    }

    /**
     * Same as query, but passes sortOrder through as the ORDER BY text, for example "visitDate
     * DESC".
     */
    public Cursor queryWithOrder(String table, String[] fields, String where, String[] args, boolean distinct, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        qb.setDistinct(distinct);
        if (!TextUtils.isEmpty(where)) {
            qb.appendWhere(where);
        }

        List<String> lArgs = new ArrayList<String>();
        if (args != null && args.length > 0)
        {
            List<String> asList = Arrays.asList(args);
            lArgs.addAll(asList);
        }

        String[] nArgs = new String[lArgs.size()];
        return qb.query(db, fields, null, lArgs.toArray(nArgs), null, null, sortOrder);
    }

    /**
     * Records a visit to url as a type 1 history row. It increments visitCount and refreshes
     * visitDate on an existing row for that url, or inserts a new row otherwise. Any exception is
     * swallowed, so a failed write leaves history unchanged without notice.
     */
    public void recordVisit(String url, String title)
    {
        try {
            int dbId = -1;
            int dbCount = 0;
            boolean rowExists = false;
            // Looks for an existing visit row by exact url plus type 1. Bookmark rows (type 0)
            // with the same url are not matched.
            Cursor c = this.query("history", new String[] {"id", "visitCount"}, "url=? AND type=?", new String[] { url, "1" }, true);
            if (c.getCount() > 0 && c.moveToFirst())
            {
                rowExists = true;
                dbId = c.getInt(0);
                dbCount = c.getInt(1);
            }

            c.close();

            // The same date text is written for both update and insert, and date-based deletes
            // compare it as a string.
            final String now = DateFormatter.getCurrentDate(13);
            ContentValues values = new ContentValues();
            values.put("visitDate", now);
            // For an existing row only the date and the count change; the title passed in is not
            // written. A row with visitCount 4 becomes 5.
            if (rowExists)
            {
                values.put("visitCount", dbCount + 1);
                db.update("history", values, "id=?", new String[]{ Integer.toString(dbId)});
            }
            else
            {
                // A new row gets a freshly generated hid. visitCount is not set, so it takes
                // whatever the table defines for that column.
                values.put("hid", generateHid());
                values.put("url", url);
                values.put("title", title);
                values.put("type", 1);
                db.insert("history", null, values);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Caps visit history by date. It finds the visitDate of the 1001st newest type 1 row and
     * deletes the type 1 rows dated before it.
     */
    public void trimVisitHistoryData()
    {
        try {
            // In SQLite, "LIMIT 1000, 1" skips 1000 rows and returns the next one. With 1200
            // visits, the 1001st newest date becomes the cutoff; with 1000 or fewer visits no row
            // comes back and nothing is deleted.
            Cursor c = db.rawQuery("SELECT visitDate FROM history WHERE type=1 ORDER BY visitDate DESC LIMIT 1000, 1", null);
            if (c.getCount() > 0 && c.moveToFirst())
            {
                String maxDate = c.getString(c.getColumnIndexOrThrow("visitDate"));
                c.close();
                // The comparison is strict, so rows sharing the cutoff date survive. At least 1001
                // rows remain, and more when dates tie.
                db.delete("history", "type=? AND visitDate < ?", new String[] {"1",  maxDate});
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Deletes type 1 rows whose visitDate text sorts at or after the string from
     * getCurrentDate(9). This relies on the two date formats ordering the same way as plain
     * strings.
     */
    public void deleteTodayVisitData()
    {
        final String fromDate = DateFormatter.getCurrentDate(9);
        db.delete("history", "type=? AND visitDate >= ?", new String[] {"1", fromDate});
    }

    /**
     * Same string comparison as deleteTodayVisitData, but the lower bound comes from
     * getBackDate(-1).
     */
    public void deleteYesterdayAndTodayVisitData()
    {
        final String fromDate = DateFormatter.getBackDate(-1);
        db.delete("history", "type=? AND visitDate >= ?", new String[] {"1", fromDate});
    }

    /**
     * Finds up to 5 visit rows whose title or url contains subStr. Rows are taken from the end of
     * the cursor backwards.
     */
    public List<HistoryEntity> getSearchWatchHistory(String subStr)
    {
        final String[] fields = {
                "hid",
                "url",
                "title"
        };
        // With subStr "cat", the chunks join into: (title LIKE '%cat%' OR url LIKE '%cat%') AND
        // (type=1). Only the two pattern strings are quoted and escaped. Any % or _ typed by the
        // user still acts as a LIKE wildcard.
        final String[] escapeParts = {"(title LIKE ", "%" + subStr + "%", " OR ", "url LIKE ", "%" + subStr + "%", ") AND ", "(type=1)"};
        final boolean[] whetherEscapes = {false, true, false, false, true, false, false};

        Cursor c = queryWithEscapes("history", fields, escapeParts, whetherEscapes, null, true);

        List<HistoryEntity> data = new ArrayList<HistoryEntity>();

        // The query has no ORDER BY, so "last" means the last row in whatever order SQLite returns
        // them. The loop walks backwards from there.
        if (c.moveToLast()) {
            int recordCount = 0;
            int idCol = c.getColumnIndex("hid");
            int urlCol = c.getColumnIndex("url");
            int titleCol = c.getColumnIndex("title");
            do
            {

                HistoryEntity url = new HistoryEntity();
                url.setId(c.getString(idCol));
                url.setUrl(c.getString(urlCol));
                url.setTitle(c.getString(titleCol));
                data.add(url);
                recordCount++;
                // Stops after five entries even if more rows match.
                if(recordCount == 5) break;
            } while (c.moveToPrevious());
        }

        c.close();

        return data;
    }

    /**
     * Builds a WHERE clause from alternating raw and quoted chunks. Entries flagged true go
     * through appendWhereEscapeString, which wraps the text in single quotes and escapes quotes
     * inside it. Unflagged entries are appended as raw SQL.
     */
    public Cursor queryWithEscapesOrder(String table, String[] fields, String[] escapeParts, boolean[] whetherEscape, String[] args, boolean distinct, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        qb.setDistinct(distinct);

        // When either array is null or their lengths differ, no condition is added at all and the
        // query returns every row of the table.
        if(escapeParts != null && whetherEscape != null && escapeParts.length == whetherEscape.length)
        {
            // Chunks are concatenated in array order. {"title=", "Movie"} with {false, true}
            // becomes title='Movie'.
            for(int i = 0; i < escapeParts.length; i++)
                if(whetherEscape[i] == true)
                    qb.appendWhereEscapeString(escapeParts[i]);
                else
                    qb.appendWhere(escapeParts[i]);
        }

        List<String> lArgs = new ArrayList<String>();
        if (args != null && args.length > 0)
        {
            Collections.addAll(lArgs, args);
        }

        String[] nArgs = new String[lArgs.size()];
        return qb.query(db, fields, null, lArgs.toArray(nArgs), null, null, sortOrder);
    }

    /**
     * Same as queryWithEscapesOrder, with no ORDER BY.
     */
    public Cursor queryWithEscapes(String table, String[] fields, String[] escapeParts, boolean[] whetherEscape, String[] args, boolean distinct)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        qb.setDistinct(distinct);

        if(escapeParts != null && whetherEscape != null && escapeParts.length == whetherEscape.length)
        {
            for(int i = 0; i < escapeParts.length; i++)
                if(whetherEscape[i] == true)
                    qb.appendWhereEscapeString(escapeParts[i]);
                else
                    qb.appendWhere(escapeParts[i]);
        }

        List<String> lArgs = new ArrayList<String>();
        if (args != null && args.length > 0)
        {
            Collections.addAll(lArgs, args);
        }

        String[] nArgs = new String[lArgs.size()];
        return qb.query(db, fields, null, lArgs.toArray(nArgs), null, null, null);
    }

    /**
     * Returns the type 1 row with the greatest visitDate text, or null when there is none. Only
     * hid, url and title are filled in.
     */
    public HistoryEntity getWatchedRecentVisit()
    {
        Cursor c = this.queryWithOrder("history", new String[] { "hid", "url", "title" }, "type=?", new String[] { "1" }, false, "visitDate DESC");
        if(c == null) return null;
        HistoryEntity urlVisit = null;
        if (c.moveToFirst())
        {
            urlVisit = new HistoryEntity();
            urlVisit.setId(c.getString(c.getColumnIndexOrThrow("hid")));
            urlVisit.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
            urlVisit.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        }

        c.close();

        return urlVisit;
    }

    /**
     * Lists each distinct day that has visits, newest first, as strftime '%Y-%m-%d' strings.
     * getHistoryByDate can use these strings as prefixes. A visitDate that SQLite cannot parse as
     * a date gives a NULL entry.
     */
    public List<String> getVisitedDates()
    {
        String fSql = "SELECT strftime('%Y-%m-%d', visitDate) FROM history WHERE type=1 GROUP BY strftime('%Y-%m-%d', visitDate) ORDER BY strftime('%Y-%m-%d', visitDate) DESC";
        Cursor c = db.rawQuery(fSql, null);
        List<String> data = new ArrayList<String>();

        if (c.moveToFirst())
        {
            do
            {
                data.add(c.getString(0));

            } while (c.moveToNext());
        }

        c.close();

        return data;
    }

    /**
     * Inserts one content row from item. The hid comes from item.getTitle(), or a new hid is
     * generated when that is empty. Score goes to duration, rating to filesize, summary to title,
     * author to thumbpath, release date to weburl and backdrop url to mediauri.
     */
    public void insertContent(final ContentItemData item, final String regdate)
    {
        if(item == null) return;
        ContentValues c = new ContentValues();
        // The row is inserted without checking for an existing hid, so inserting the same item
        // twice gives two rows with one hid.
        final String hId = TextUtils.isEmpty(item.getTitle()) ? generateHid() : item.getTitle();
        c.put("hid", hId);
        c.put("duration", (float) item.getScore());
        c.put("filesize", (float) item.getRating());
        final ArrayList<String> listSubtitle = item.getTags();
        // Only the first tag is stored in subfilepaths, while subcontentcount records how many
        // tags there were.
        if(listSubtitle != null && !listSubtitle.isEmpty())
        {
            c.put("subfilepaths", listSubtitle.get(0));
            c.put("subcontentcount", listSubtitle.size());
        }
        c.put("playbacktime", item.getDuration());
        c.put("isnew", item.getEpisodeCount());
        c.put("thumbpath", item.getAuthor());
        c.put("title", item.getSummary());
        final ArrayList<Integer> listResolution = item.getGenreIds();
        // A non-empty genre id list must hold at least two entries. They are read as width and
        // height, and a one-element list makes get(1) throw.
        if(listResolution != null && !listResolution.isEmpty())
        {
            c.put("videowidth", (int) listResolution.get(0));
            c.put("videoheight", (int) listResolution.get(1));
        }
        c.put("weburl", item.getReleaseDate());
        // When regdate is empty, the current date text is used.
        final String createDate = TextUtils.isEmpty(regdate) ? DateFormatter.getCurrentDate(13) : regdate;
        c.put("createdate", createDate);
        c.put("mediauri", item.getBackdropUrl());
        db.insert("content", null, c);
    }

    /**
     * Updates only the content columns that are given. Empty strings leave their columns alone,
     * and isNew false leaves isnew unchanged rather than clearing it.
     */
    public void updateContentFields(String hId, String subPaths, String mediaUri, String thumbPath, boolean isNew)
    {
        if(TextUtils.isEmpty(hId)) return;
        ContentValues c = new ContentValues();
        if(!TextUtils.isEmpty(subPaths)) c.put("subfilepaths", subPaths);
        if(!TextUtils.isEmpty(mediaUri)) c.put("mediauri", mediaUri);
        if(isNew) c.put("isnew", 1);
        if(!TextUtils.isEmpty(thumbPath)) c.put("thumbpath", thumbPath);
        db.update("content", c, "hid = ?", new String[]{hId});
        // Rewrites the album list after every call, even if no content row had that hid.
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Sets playbacktime for one content row. Nothing happens when hId is empty.
     */
    public void updatePlaybackTime(String hId, long time)
    {
        if(TextUtils.isEmpty(hId)) return;
        ContentValues c = new ContentValues();
        c.put("playbacktime", time);
        db.update("content", c, "hid = ?", new String[]{hId});
    }

    /**
     * Returns the stored playbacktime for hId, or 0 when no row matches.
     */
    public int getPlaybackTime(String hId)
    {
        Cursor c = query("content", new String[]{"playbacktime"}, "hid=?", new String[]{hId}, false);
        if(c.moveToFirst() && c.getCount() > 0)
        {
            // The value is stored as a long but read with getInt, so a value beyond the int range
            // does not come back intact.
            int time = c.getInt(c.getColumnIndexOrThrow("playbacktime"));
            c.close();
            return time;
        }
        c.close();
        return 0;
    }

    /**
     * Stores the float in the filesize column. Readers such as queryContents later read it back
     * with getInt.
     */
    public void updateFileSize(String hId, float fileSize)
    {
        if(TextUtils.isEmpty(hId)) return;
        ContentValues c = new ContentValues();
        c.put("filesize", fileSize);
        db.update("content", c, "hid = ?", new String[]{hId});
    }

    /**
     * Clears the new flag by writing isnew = 0.
     */
    public void setIsNewOfContent(String hId)
    {
        if(TextUtils.isEmpty(hId)) return;
        ContentValues c = new ContentValues();
        c.put("isnew", 0);
        db.update("content", c, "hid = ?", new String[]{hId});
    }

    /**
     * Both hId and a non-empty title are required; otherwise nothing is written.
     */
    public void updateContentTitle(String hId, String title)
    {
        if(TextUtils.isEmpty(hId)) return;
        if(TextUtils.isEmpty(title)) return;
        ContentValues c = new ContentValues();
        c.put("title", title);
        db.update("content", c, "hid = ?", new String[]{hId});
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Replaces the whole subfilepaths text. Callers pass the already joined "####" form.
     */
    public void updateSubtitleFiles(String hId, String subFilePaths)
    {
        if(TextUtils.isEmpty(hId)) return;
        if(TextUtils.isEmpty(subFilePaths)) return;
        ContentValues c = new ContentValues();
        c.put("subfilepaths", subFilePaths);
        db.update("content", c, "hid = ?", new String[]{hId});
        StorageHelper.getInstance(context).writeAlbumList();
    }

    // Returns the title, suffixed with "(n)" as needed so no download group or content already uses it
    public String getUniqueTitle(int index, String title)
    {
        // Index 0 tries the bare title, and each later index appends "(index)".
        String newTitle = title;
        if (index > 0)
            newTitle = title + "(" + index + ")";

        // Matches are exact, case-sensitive text comparisons on the escaped title. Both download
        // groups and content titles count as taken.
        Cursor c = queryWithEscapesOrder("downloadinggroup", new String[] { "id" }, new String[] { "title=", newTitle }, new boolean[] {false, true}, null, false, null);
        int groupCount = c.moveToFirst() ? c.getCount() : 0;
        c.close();

        Cursor c1 = queryWithEscapesOrder("content", new String[] { "id" }, new String[] { "title=", newTitle }, new boolean[] {false, true}, null, false, null);
        int contentCount = c1.moveToFirst() ? c1.getCount() : 0;
        c1.close();

        // A title is free only when neither table has a row using it.
        if (groupCount == 0 && contentCount == 0)
            return newTitle;

        // Recurses with the next index: if "Movie" is used by content and "Movie(1)" by a download
        // group, the calls try 0, 1 and 2 and return "Movie(2)". Each collision adds one call
        // level.
        return getUniqueTitle(index + 1, title);
    }

    /**
     * Saves a download group together with its items. A group with no items is not saved. Missing
     * ids are generated first, so the rows written carry the ids.
     */
    public void addDownloadingGroup(final DownloadingGroupEntity entity)
    {
        // A null or empty item list returns without writing anything, and getItems() must not be
        // null.
        if (entity.getItems() == null || entity.getItems().isEmpty()) return;

        if (TextUtils.isEmpty(entity.getGroupId()))
            entity.setGroupId(generateHid());

        // Only items without an id get a new id and have their hash set to the group id. Items
        // that already have an id keep their existing hash, and getDownloadingItemsByGroup reads
        // items back by that hash.
        for (DownloadingItemEntity item : entity.getItems())
        {
            if (TextUtils.isEmpty(item.getItemId()))
            {
                item.setItemId(generateHid());
                item.setHash(entity.getGroupId());
            }
        }

        // The group row goes in first, then one downloadingitem row per item in list order.
        insertDownloadingGroup(entity);
        for (int i = 0; i < entity.getItems().size(); i++)
        {
            insertDownloadingItem(entity.getItems().get(i));
        }
    }

    /**
     * Inserts the group row. Its priority is derived from how many groups already exist.
     */
    private void insertDownloadingGroup(final DownloadingGroupEntity entity)
    {
        Cursor c = db.rawQuery("SELECT COUNT(id) AS CNT FROM downloadinggroup", null);

        int priority = 0;

        if (c.moveToFirst())
        {
            try
            {
                int count = c.getInt(c.getColumnIndexOrThrow("CNT"));
                // No groups or one group gives priority 0; three existing groups give 2.
                priority = count > 0 ? count - 1 : 0;
            }
            catch (Exception e)
            {
            }
        }
        c.close();

        // Entity fields map to other-named columns: label to webURL, savePath to contentType, url
        // to title, folder to thumbnailPath. getDownloadingGroups reads the same columns back.
        ContentValues values = new ContentValues();
        values.put("hid", entity.getGroupId());
        values.put("priority", priority);
        values.put("webURL", entity.getLabel());
        values.put("contentSize", entity.getTotalSize());
        values.put("contentType", entity.getSavePath());
        values.put("title", entity.getUrl());
        values.put("createDate", DateFormatter.getCurrentDate(13));
        values.put("thumbnailPath", entity.getFolder());
        values.put("downloadStatus", entity.getStatus());
        values.put("downloadProgress", entity.getProgress());
        // The extras are stored through DownloadUtils.serializeHeaders and restored with
        // DownloadUtils.parseHeaders on read.
        values.put("headers", DownloadUtils.serializeHeaders(entity.getExtras()));
        // The tag names become one "####"-joined text. isUrlDownloading searches inside this text.
        values.put("contentURLs", join(entity.getTagNames(), "####"));
        db.insert("downloadinggroup", null, values);
    }

    /**
     * Inserts one item row. Retry count goes to status, remark to extension, error message to
     * destThumbPath and local path to tmpDownloadPath. getDownloadingItemsByGroup reverses this
     * mapping.
     */
    private void insertDownloadingItem(final DownloadingItemEntity entity)
    {
        ContentValues values = new ContentValues();
        values.put("hid", entity.getItemId());
        values.put("groupHid", entity.getHash());
        values.put("sequence", entity.getIndex());
        values.put("status", entity.getRetryCount());
        values.put("title", entity.getName());
        values.put("extension", entity.getRemark());
        values.put("fileURL", entity.getSourceUrl());
        values.put("thumbURL", entity.getThumbnailUrl());
        values.put("destFilePath", entity.getItemPath());
        values.put("destThumbPath", entity.getErrorMessage());
        values.put("tmpDownloadPath", entity.getLocalPath());
        values.put("subSequentInfo", join(entity.getLabels(), "####"));
        values.put("downloadProgress", entity.getRatio());
        values.put("contentSize", entity.getLength());
        values.put("contentType", entity.getMimeType());
        // Speed is stored as a float in duration but read back with getInt, so 2.7 returns as 2.
        values.put("duration", (float) entity.getSpeed());
        db.insert("downloadingitem", null, values);
    }

    /**
     * Items are removed before their group, both matched by the group hid.
     */
    public void deleteDownloadingGroup(final String groupId)
    {
        db.delete("downloadingitem", "groupHid = ?", new String[] { groupId });
        db.delete("downloadinggroup", "hid = ?", new String[] { groupId });
    }

    /**
     * The list must not be null. Each item is updated on its own by hid, and there is no
     * transaction.
     */
    private void updateDownloadingItems(ArrayList<DownloadingItemEntity> items)
    {
        if (!items.isEmpty())
        {
            for (int i = 0; i < items.size(); i++)
            {
                updateDownloadingItem(items.get(i));
            }
        }
    }

    /**
     * Refreshes only fileURL, contentSize and duration for one item. Update errors are swallowed.
     */
    private void updateDownloadingItem(final DownloadingItemEntity entity)
    {
        ContentValues values = new ContentValues();
        values.put("fileURL", entity.getSourceUrl());
        values.put("contentSize", entity.getLength());
        values.put("duration", (float) entity.getSpeed());
        try
        {
            db.update("downloadingitem", values, "hid = ?", new String[] { entity.getItemId() });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes the group's size, progress and status, and then the per-item fields. A failed group
     * update still goes on to update the items.
     */
    public void updateDownloadingGroupProgress(final DownloadingGroupEntity entity)
    {
        ContentValues values = new ContentValues();
        values.put("contentSize", entity.getTotalSize());
        values.put("downloadProgress", entity.getProgress());
        values.put("downloadStatus", entity.getStatus());

        try
        {
            db.update("downloadinggroup", values, "hid = ?", new String[] { entity.getGroupId() });
        }
        catch (Exception e)
        {
        }

        updateDownloadingItems(entity.getItems());
    }

    /**
     * Writes status, progress and the item count into the priority column. getDownloadingGroups
     * reads priority back into itemCount, so this value replaces the priority assigned at insert.
     */
    public void updateDownloadingGroupStatus(DownloadingGroupEntity entity)
    {
        if (TextUtils.isEmpty(entity.getGroupId())) return;

        ContentValues values = new ContentValues();
        values.put("downloadStatus", entity.getStatus());
        values.put("downloadProgress", entity.getProgress());
        values.put("priority", entity.getItemCount());

        db.update("downloadinggroup", values, "hid = ?", new String[] { entity.getGroupId() });
    }

    /**
     * Returns AppUtils.md5 of the current date text (format 17) joined with the default string
     * form of a new Random object.
     */
    public String generateHid()
    {
        return AppUtils.md5(DateFormatter.getCurrentDate(17) + new Random(16L));
    }

    /**
     * Splits text on separator into a list. Null or empty text gives an empty list.
     */
    private ArrayList<String> split2(final String text, final String separator)
    {
        ArrayList<String> strlist = new ArrayList<>();
        if(TextUtils.isEmpty(text)) return strlist;
        // String.split treats the separator as a regex and drops trailing empty pieces. "a####b"
        // gives [a, b], and "a####" gives [a], so a list ending in "" does not survive a join and
        // split round trip.
        String[] parts = text.split(separator);
        strlist.addAll(Arrays.asList(parts));
        return strlist;
    }

    /**
     * Joins the list with separator between entries. A null or empty list gives "", and a single
     * entry gives that entry alone.
     */
    private String join(ArrayList<String> listStr, String separator) {
        if(listStr == null || listStr.isEmpty()) return "";
        StringBuilder strB=new StringBuilder();
        // Every entry except the last gets a trailing separator, and the last is appended after
        // the loop, so ["a","b","c"] with "####" gives "a####b####c".
        for(int i = 0; i < listStr.size() - 1; i ++)
        {
            strB.append(listStr.get(i)).append(separator);
        }
        strB.append(listStr.get(listStr.size() - 1));
        return strB.toString();
    }

    /**
     * Loads every download group with all of its items. Each group runs a nested downloadingitem
     * query while the group cursor is still open.
     */
    public ArrayList<DownloadingGroupEntity> getDownloadingGroups()
    {
        String sql = "SELECT * FROM downloadinggroup";
        Cursor c = db.rawQuery(sql, null);
        ArrayList<DownloadingGroupEntity> data = new ArrayList<DownloadingGroupEntity>();
        if (c.moveToFirst())
        {
            int hIdCol = c.getColumnIndex("hid");
            int sizeCol = c.getColumnIndex("contentSize");
            int typeCol = c.getColumnIndex("contentType");
            int createCol = c.getColumnIndex("createDate");
            int titlroCol = c.getColumnIndex("title");
            int urlsCol = c.getColumnIndex("contentURLs");
            int statusCol = c.getColumnIndex("downloadStatus");
            int progressCol = c.getColumnIndex("downloadProgress");
            int webCol = c.getColumnIndex("webURL");
            int priorityCol = c.getColumnIndex("priority");
            int headersCol = c.getColumnIndex("headers");
            do
            {
                DownloadingGroupEntity item = new DownloadingGroupEntity();
                item.setGroupId(c.getString(hIdCol));
                item.setTotalSize(c.getLong(sizeCol));
                item.setSavePath(c.getString(typeCol));
                // createDate is read into the group name.
                item.setGroupName(c.getString(createCol));
                item.setUrl(c.getString(titlroCol));
                item.setTagNames(split2(c.getString(urlsCol), "####"));
                item.setStatus(c.getInt(statusCol));
                item.setProgress(c.getFloat(progressCol));
                item.setLabel(c.getString(webCol));
                // priority is read into itemCount, the mirror of updateDownloadingGroupStatus.
                item.setItemCount(c.getInt(priorityCol));
                item.setItems(getDownloadingItemsByGroup(item.getGroupId()));
                item.setExtras(DownloadUtils.parseHeaders(c.getString(headersCol)));
                data.add(item);
            } while (c.moveToNext());
        }

        c.close();

        return data;
    }

    /**
     * Returns true when any group's contentURLs text contains fileUrl as a substring. A url that
     * is only part of a longer stored url also matches.
     */
    public boolean isUrlDownloading(String fileUrl)
    {
        boolean urlDownloading = false;

        Cursor c = this.queryWithEscapesOrder("downloadinggroup", new String[] { "id" }, new String[] { "contentURLs LIKE ", "%" + fileUrl + "%"}, new boolean[] {false, true}, null, false, null);
        if (c.moveToFirst())
        {
            urlDownloading = c.getCount() > 0;
            c.close();
        }
        else
        {
            urlDownloading = false;
            c.close();
        }

        return urlDownloading;
    }

    /**
     * Loads the items whose groupHid equals groupId, in the order SQLite returns them; there is no
     * ORDER BY on sequence.
     */
    private ArrayList<DownloadingItemEntity> getDownloadingItemsByGroup(String groupId)
    {
        String sql = "SELECT * FROM downloadingitem WHERE groupHid=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(groupId) });
        ArrayList<DownloadingItemEntity> data = new ArrayList<DownloadingItemEntity>();
        if (c.moveToFirst())
        {
            int hIdCol = c.getColumnIndex("hid");
            int groupHidCol = c.getColumnIndex("groupHid");
            int sizeCol = c.getColumnIndex("contentSize");
            int titleCol = c.getColumnIndex("title");
            int extensionCol = c.getColumnIndex("extension");
            int fileUrlCol = c.getColumnIndex("fileURL");
            int thumbUrlCol = c.getColumnIndex("thumbURL");
            int destFilePathCol = c.getColumnIndex("destFilePath");
            int destThumbPathCol = c.getColumnIndex("destThumbPath");
            int tmpDownloadPathCol = c.getColumnIndex("tmpDownloadPath");
            int durationCol = c.getColumnIndex("duration");
            int downloadProgressCol = c.getColumnIndex("downloadProgress");
            int sequenceCol = c.getColumnIndex("sequence");
            int statusCol = c.getColumnIndex("status");
            int typeCol = c.getColumnIndex("contentType");
            int subSequentInfoCol = c.getColumnIndex("subSequentInfo");

            do
            {
                DownloadingItemEntity item = new DownloadingItemEntity();
                item.setItemId(c.getString(hIdCol));
                item.setHash(c.getString(groupHidCol));
                item.setLength(c.getLong(sizeCol));
                item.setName(c.getString(titleCol));
                item.setRemark(c.getString(extensionCol));
                item.setSourceUrl(c.getString(fileUrlCol));
                item.setThumbnailUrl(c.getString(thumbUrlCol));
                item.setItemPath(c.getString(destFilePathCol));
                item.setErrorMessage(c.getString(destThumbPathCol));
                item.setLocalPath(c.getString(tmpDownloadPathCol));
                // duration was written as a float and is read with getInt here, which truncates
                // it.
                item.setSpeed(c.getInt(durationCol));
                item.setRatio(c.getFloat(downloadProgressCol));
                item.setIndex(c.getInt(sequenceCol));
                item.setRetryCount(c.getInt(statusCol));
                item.setMimeType(c.getString(typeCol));
                item.setLabels(split2(c.getString(subSequentInfoCol), "####"));

                data.add(item);
            } while (c.moveToNext());
        }

        c.close();

        return data;
    }

    /**
     * Returns all playlists, or those whose name contains filterTitle under SQLite LIKE, which is
     * case-insensitive for ASCII.
     */
    public ArrayList<PlaylistData> getPlaylists(String filterTitle)
    {
        ArrayList<PlaylistData> data = new ArrayList<PlaylistData>();
        final String[] fields = new String[] {
                "hid",
                "orderno",
                "editdisable",
                "name",
                "createdate",
                "contentcount",
                "contenthids",
                "contentnames"
        };

        Cursor c = null;
        // A null or empty filter queries the whole table without a WHERE.
        if(!TextUtils.isEmpty(filterTitle))
            c = queryWithEscapes("playlist", fields, new String[] { "name LIKE ", "%" + filterTitle + "%"}, new boolean[] {false, true}, null, false);
        else
            c = this.query("playlist", fields, null, null, false);

        if (c.moveToFirst())
        {
            int hidCol = c.getColumnIndex("hid");
            int ordernoCol = c.getColumnIndex("orderno");
            int disableCol = c.getColumnIndex("editdisable");
            int nameCol = c.getColumnIndex("name");
            int createCol = c.getColumnIndex("createdate");
            int countCol = c.getColumnIndex("contentcount");
            int contentHidsCol = c.getColumnIndex("contenthids");
            int contentNamesCol = c.getColumnIndex("contentnames");

            do
            {
                // The content hid list is split on "####" and the content name list on "#/#/". The
                // last two constructor arguments are always 0 here.
                final PlaylistData item = new PlaylistData(
                        c.getString(hidCol),                                //hid
                        c.getInt(ordernoCol),                               //orderno
                        c.getInt(disableCol),                               //editdisable
                        c.getString(nameCol),                               //name
                        c.getString(createCol),                             //createdate
                        c.getInt(countCol),                                 //contentcount
                        split2(c.getString(contentHidsCol), "####"),  //contenthids
                        split2(c.getString(contentNamesCol), "#/#/"),    //contentnames
                        0,
                        0);
                data.add(item);
            } while (c.moveToNext());
        }

        c.close();

        return data;
    }

    /**
     * Loads one playlist by hid. It returns null for an empty hid or when no row exists.
     */
    public PlaylistData getPlaylistByHid(String hid)
    {
        if(TextUtils.isEmpty(hid)) return null;

        String sql = "SELECT * FROM playlist WHERE hid=?";
        Cursor c = db.rawQuery(sql, new String[] { hid });
        if(c.getCount() == 0) {
            c.close();
            return null;
        }
        if(!c.moveToFirst()) {
            c.close();
            return null;
        }

        PlaylistData playListData = new PlaylistData();
        // The hid goes into title, orderno into position, editdisable into totalCount, name into
        // coverUrl and createdate into description. If a column is missing, the
        // IllegalArgumentException is swallowed and a partly filled object is returned.
        try {
            playListData.setTitle(c.getString(c.getColumnIndexOrThrow("hid")));
            playListData.setPosition(c.getInt(c.getColumnIndexOrThrow("orderno")));
            playListData.setTotalCount(c.getInt(c.getColumnIndexOrThrow("editdisable")));
            playListData.setCoverUrl(c.getString(c.getColumnIndexOrThrow("name")));
            playListData.setDescription(c.getString(c.getColumnIndexOrThrow("createdate")));
            final String contentHids = c.getString(c.getColumnIndexOrThrow("contenthids"));
            if (!TextUtils.isEmpty(contentHids))
            {
                final ArrayList<String> strlist = split2(contentHids, "####");
                playListData.setVideoIds(strlist);
                // sortType holds the number of content ids. It stays unset when contenthids is
                // empty.
                playListData.setSortType(strlist.size());
            }
            playListData.setTagIds(split2(c.getString(c.getColumnIndexOrThrow("contentnames")), "#/#/"));
        } catch (IllegalArgumentException e) {

        }

        c.close();

        return playListData;
    }

    /**
     * Returns every playlist whose name equals name exactly, mapped like getPlaylistByHid. It
     * returns null, not an empty list, when name is empty or nothing matches.
     */
    public ArrayList<PlaylistData> getPlaylistsByName(String name)
    {
        if(TextUtils.isEmpty(name)) return null;

        final String[] fields = new String[] {
                "hid",
                "orderno",
                "editdisable",
                "name",
                "createdate",
                "contenthids",
                "contentnames"
        };

        final Cursor c = query("playlist", fields, "name=?", new String[]{name}, false);
        if(c.getCount() == 0) {
            c.close();
            return null;
        }
        if(!c.moveToFirst()) {
            c.close();
            return null;
        }

        final ArrayList<PlaylistData> data = new ArrayList<>();
        do
        {
            PlaylistData playListData = new PlaylistData();
            playListData.setTitle(c.getString(c.getColumnIndexOrThrow("hid")));
            playListData.setPosition(c.getInt(c.getColumnIndexOrThrow("orderno")));
            playListData.setTotalCount(c.getInt(c.getColumnIndexOrThrow("editdisable")));
            playListData.setCoverUrl(c.getString(c.getColumnIndexOrThrow("name")));
            playListData.setDescription(c.getString(c.getColumnIndexOrThrow("createdate")));
            final String contentHids = c.getString(c.getColumnIndexOrThrow("contenthids"));
            if (!TextUtils.isEmpty(contentHids))
            {
                final ArrayList<String> strlist = split2(contentHids, "####");
                playListData.setVideoIds(strlist);
                playListData.setSortType(strlist.size());
            }
            playListData.setTagIds(split2(c.getString(c.getColumnIndexOrThrow("contentnames")), "#/#/"));

            data.add(playListData);

        } while (c.moveToNext());

        c.close();

        return data;
    }

    /**
     * Inserts the playlist, or updates it when a row with its hid already exists. The playlist's
     * hid travels in its title field.
     */
    public void savePlaylist(PlaylistData data)
    {
        if(data == null) return;
        // A missing hid is generated and written into data itself, so the caller's object carries
        // the new hid afterwards. importPlaylists relies on this.
        if(TextUtils.isEmpty(data.getTitle()))
            data.setTitle(generateHid());
        try
        {
            String sql = "SELECT DISTINCT id FROM playlist WHERE hid=?";

            Cursor c = db.rawQuery(sql, new String[] { data.getTitle() });
            int exists = 0;
            if (c.getCount() > 0 && c.moveToFirst())
            {
                exists = 1;
            }
            c.close();

            // For an existing hid, updatePlaylist overwrites every stored field from data,
            // including orderno from its position.
            if (exists == 1)
            {
                updatePlaylist(data);
            }
            else
            {
                // A new playlist gets the current row count minus one as its order number, clamped
                // at 0: with 0 or 1 playlists it is 0, with 4 it is 3.
                int orderNo = countPlaylists() - 1;
                orderNo = orderNo < 0 ? 0 : orderNo;

                final String hid = TextUtils.isEmpty(data.getTitle()) ? generateHid() : data.getTitle();

                ContentValues values = new ContentValues();
                values.put("hid", hid);
                values.put("orderno", orderNo);
                values.put("editdisable", data.getTotalCount());
                values.put("name", data.getCoverUrl());
                values.put("contentcount", data.getSortType());
                values.put("createdate", DateFormatter.getCurrentDate(13));
                values.put("contenthids", join(data.getVideoIds(), "####"));
                values.put("contentnames", join(data.getTagIds(), "#/#/"));
                db.insert("playlist", null, values);
            }
            // Skipped when anything above throws, because the catch returns silently.
            StorageHelper.getInstance(context).writeAlbumList();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Counts all playlist rows. It returns 0 when the cursor has no row.
     */
    private int countPlaylists()
    {
        String sql = "SELECT COUNT(*) AS IDCOUNT FROM playlist";
        Cursor c = db.rawQuery(sql, null);
        int count = 0;
        if (c.moveToFirst())
        {
            count = c.getInt(0);
        }

        c.close();

        return count;
    }

    /**
     * Overwrites the hid, orderno, editdisable, name, contentcount, content ids and content names
     * of the row with data's hid. Null id or name lists are stored as "".
     */
    private void updatePlaylist(PlaylistData data)
    {
        ContentValues values = new ContentValues();
        values.put("hid", data.getTitle());
        values.put("orderno", data.getPosition());
        values.put("editdisable", data.getTotalCount());
        values.put("name", data.getCoverUrl());
        values.put("contentcount", data.getSortType());
        values.put("contenthids", join(data.getVideoIds(), "####"));
        values.put("contentnames", join(data.getTagIds(), "#/#/"));
        db.update("playlist", values, "hid = ?", new String[] { data.getTitle() } );

        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Replaces the playlist's content with items, in list order, in both the row and data. Each
     * item's title becomes a content hid and its summary a content name.
     */
    public PlaylistData setPlaylistContents(PlaylistData data, ArrayList<ContentItemData> items)
    {
        // An empty or null items list returns data unchanged, so this cannot be used to empty a
        // playlist.
        if(items == null || items.isEmpty()) return data;
        if (data == null)
            return null;

        ArrayList<String> contentHids = new ArrayList<>();
        ArrayList<String> contentNames = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            ContentItemData item = items.get(i);
            contentHids.add(item.getTitle());
            contentNames.add(item.getSummary());
        }

        ContentValues values = new ContentValues();
        values.put("contenthids", join(contentHids, "####"));
        values.put("contentnames", join(contentNames, "#/#/"));
        values.put("contentcount", contentHids.size());
        db.update("playlist", values, "hid = ?", new String[] { data.getTitle() });

        data.setSortType(contentHids.size());
        data.setVideoIds(contentHids);
        data.setTagIds(contentNames);

        StorageHelper.getInstance(context).writeAlbumList();

        return data;
    }

    /**
     * Replaces the content name at contentIndex in the playlist's stored name list and mirrors the
     * result into item's tag ids.
     */
    public void setContentName(PlaylistData item, String contentName, int contentIndex)
    {
        if (item == null)
            return;

        String sql = "SELECT contentnames FROM playlist WHERE hid=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(item.getTitle()) });
        String contentNames = "";
        if (c.getCount() > 0 && c.moveToFirst())
        {
            contentNames = c.getString(c.getColumnIndexOrThrow("contentnames"));
        }
        c.close();

        ArrayList<String> names = split2(contentNames, "#/#/");
        // An index at or past the end leaves the names unchanged but still rewrites them. The
        // index must not be negative, since set would throw.
        if (names.size() > contentIndex)
            names.set(contentIndex, contentName);

        ContentValues values = new ContentValues();
        values.put("contentnames", join(names, "#/#/"));
        db.update("playlist", values, "hid = ?", new String[] { item.getTitle() } );

        item.setTagIds(names);
    }

    /**
     * Overwrites the stored name list as is. A null or empty list is stored as "". contentcount
     * and content ids are untouched.
     */
    public void updatePlaylistContentNames(String playlistId, ArrayList<String> contentNames)
    {
        if(TextUtils.isEmpty(playlistId)) return;
        ContentValues values = new ContentValues();
        values.put("contentnames", join(contentNames, "#/#/"));
        db.update("playlist", values, "hid = ?", new String[] { playlistId } );
    }

    /**
     * Removes the entries at the given positions from both the stored id list and name list, then
     * updates the row and item.
     */
    public void removeContentsFromPlaylist(PlaylistData item, ArrayList<Integer> idList)
    {
        if(idList == null || idList.isEmpty()) return;
        if (item == null)
            return;

        String sql = "SELECT contenthids , contentnames FROM playlist WHERE hid=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(item.getTitle()) });
        String contentHids = "";
        String contentNames = "";
        if (c.getCount() > 0 && c.moveToFirst())
        {
            contentHids = c.getString(c.getColumnIndexOrThrow("contenthids"));
            contentNames = c.getString(c.getColumnIndexOrThrow("contentnames"));
        }
        c.close();

        final ArrayList<String> hids = split2(contentHids, "####");
        final ArrayList<String> names = split2(contentNames, "#/#/");

        int id = 0;
        // Walking the positions from the end keeps earlier indices valid when idList is ascending:
        // [1, 3] on [a, b, c, d] removes d, then b, leaving [a, c]. A position past the end is
        // ignored.
        for (int i = idList.size() - 1; i >= 0; i--)
        {
            id = idList.get(i);
            if (hids.size() > id)
            {
                hids.remove(id);
                if(names.size() > id)
                    names.remove(id);
            }
        }

        ContentValues values = new ContentValues();
        values.put("contenthids", join(hids, "####"));
        values.put("contentnames", join(names, "#/#/"));
        values.put("contentcount", hids.size());
        db.update("playlist", values, "hid = ?", new String[] { item.getTitle() } );

        item.setSortType(hids.size());
        item.setVideoIds(hids);
        item.setTagIds(names);

        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Appends the chosen content items to the end of the playlist's stored ids and names.
     * Duplicates are not filtered out, and the item object itself is not updated.
     */
    public void addContentsToPlaylist(PlaylistData item, ArrayList<ContentItemData> contentItems)
    {
        if(item == null || contentItems == null || contentItems.isEmpty()) return;
        String sql = "SELECT contenthids , contentnames FROM playlist WHERE hid=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(item.getTitle()) });
        String contentHids = "";
        String contentNames = "";
        if (c.getCount() > 0 && c.moveToFirst())
        {
            contentHids = c.getString(c.getColumnIndexOrThrow("contenthids"));
            contentNames = c.getString(c.getColumnIndexOrThrow("contentnames"));
        }
        c.close();

        final ArrayList<String> hids = split2(contentHids, "####");
        final ArrayList<String> names = split2(contentNames, "#/#/");

        for (int i = 0; i < contentItems.size(); i++)
        {
            ContentItemData data = contentItems.get(i);
            // A view count of 0 means the item is not selected; importPlaylists sets 1 on the
            // items it wants added. Items without a title have no hid and are skipped too.
            if (data.getViewCount() == 0) continue;
            if (data.getTitle() == null) continue;

            hids.add(data.getTitle());
            names.add(data.getSummary() != null ? data.getSummary() : "");
        }

        // contentcount is recomputed from the merged id list.
        ContentValues values = new ContentValues();
        values.put("contentcount", hids.size());
        values.put("contenthids", join(hids, "####"));
        values.put("contentnames", join(names, "#/#/"));
        db.update("playlist", values, "hid = ?", new String[] { item.getTitle() });
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Sets the name of the playlist with that hid; the name is not checked for emptiness or
     * uniqueness.
     */
    public void renamePlaylist(String playlistId, String name)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.update("playlist", values, "hid = ?", new String[] { playlistId });
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Removes only the playlist row; the content rows it listed stay.
     */
    public void deletePlaylist(String playlistId)
    {
        db.delete("playlist", "hid = ?", new String[] { playlistId });
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Deletes all listed playlists in one statement, with one bound placeholder per id.
     */
    public void deletePlaylists(ArrayList<String> playlistIds)
    {
        if(playlistIds == null || playlistIds.isEmpty()) return;
        StringBuilder strB = new StringBuilder("DELETE FROM playlist WHERE hid IN (");
        // Three ids produce "DELETE FROM playlist WHERE hid IN (?, ?, ?)". The loop adds "?, "
        // size-1 times and the last "?" follows.
        for(int i = 0; i < playlistIds.size() - 1; i++)
            strB.append("?, ");
        strB.append("?");
        strB.append(")");
        db.execSQL(strB.toString(), playlistIds.toArray());
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Removes every content row only. Playlist id lists and files on disk are not touched, and the
     * album list is not rewritten.
     */
    public void clearContents()
    {
        db.delete("content", null, null);
    }

    /**
     * Removes every playlist row without rewriting the album list.
     */
    public void clearPlaylists()
    {
        db.delete("playlist", null, null);
    }

    /**
     * Removes visits only; bookmarks (type 0) are kept.
     */
    public void clearVisitHistory()
    {
        db.delete("history", "type=?", new String[] { "1"} );
    }

    /**
     * Deletes type 1 rows dated at or after the text from getDateWithOffsetOfHour(-1), compared as
     * strings.
     */
    public void deleteRecentVisitHistory()
    {
        final String fromDate = DateFormatter.getDateWithOffsetOfHour(-1);
        db.delete("history", "type=? AND visitDate >= ?", new String[] { "1", fromDate });
    }

    /**
     * True when a type 0 row has exactly this url. Any query error gives false.
     */
    public boolean isBookmarked(final String url)
    {
        boolean bookmarked = false;
        try {
            Cursor c = this.query("history", new String[] {"id"}, "type=? AND url=?", new String[] { "0", url }, true);
            if (c.getCount() > 0 && c.moveToFirst())
            {
                bookmarked = true;
            }

            c.close();
        } catch (Exception ex)
        {

        }

        return bookmarked;
    }

    /**
     * Bookmark counterpart of recordVisit, keyed by url plus type 0. It returns the number of
     * updated rows for an existing bookmark, the new row id cast to int for an insert, or -1 if an
     * exception occurred.
     */
    public int recordBookmarkVisit(final String url, final String title)
    {
        int res = -1;
        try {
            int dbId = -1;
            int dbCount = 0;
            boolean rowExists = false;
            Cursor c = this.query("history", new String[] {"id", "visitCount"}, "type=? AND url=?", new String[] { "0", url }, true);
            if (c.getCount() > 0 && c.moveToFirst())
            {
                rowExists = true;
                dbId = c.getInt(0);
                dbCount = c.getInt(1);
            }

            c.close();

            final String now = DateFormatter.getCurrentDate(13);
            // Update visit date/count
            ContentValues values = new ContentValues();
            values.put("visitDate", now);
            if (rowExists)
            {
                values.put("visitCount", dbCount + 1);
                res = db.update("history", values, "id=?", new String[]{ Integer.toString(dbId)});
            }
            else {
                // Insert new history item
                values.put("hid", generateHid());
                values.put("type", 0);
                values.put("url", url);
                values.put("title", title);
                res = (int)db.insert("history", null, values);
            }

        } catch (Exception ex) {

        }

        return res;
    }

    /**
     * Rebuilds playlists from the text that exportPlaylists produces. Each imported playlist is
     * created as new with a fresh hid, even when one with the same name already exists.
     */
    public void importPlaylists(String extracted_text)
    {
        if(TextUtils.isEmpty(extracted_text)) return;
        // Playlists are separated by "####////". Inside each, "###///" separates the name from the
        // content titles, and "##//" separates the titles.
        String[] listString = extracted_text.split("####////");
        if(listString.length == 0) return;
        // Only content whose first file still exists is listed by queryContents, so titles of
        // missing files cannot be matched.
        ArrayList<ContentItemData> allContentData = queryContents("", 0);

        for(String dataString : listString)
        {
            String[] playlistData = dataString.split("###///");
            if(playlistData.length == 0) continue;

            String playlistTitle = playlistData[0];
            PlaylistData newPlaylistData = new PlaylistData();
            newPlaylistData.setTitle("");
            newPlaylistData.setCoverUrl(playlistTitle);
            // The empty title makes savePlaylist generate a hid and store it back into
            // newPlaylistData, which addContentsToPlaylist then uses.
            savePlaylist(newPlaylistData);

            // A playlist with no titles is still created, but empty.
            if(playlistData.length == 1) continue;
            ArrayList<ContentItemData> listContentData = new ArrayList<>();
            String contentTitles = playlistData[1];
            String[] listTitles = contentTitles.split("##//");
            for(String contentTitle : listTitles)
            {
                // Matches by exact summary text. Every content item with that summary is added, so
                // two items sharing a title both join the playlist.
                for(ContentItemData data : allContentData)
                {
                    if(data.getSummary().equals(contentTitle))
                    {
                        // Marks the item as selected so that addContentsToPlaylist does not skip
                        // it.
                        data.setViewCount(1);
                        listContentData.add(data);
                    }
                }
            }

            addContentsToPlaylist(newPlaylistData, listContentData);
        }
    }

    /**
     * Serialises every named playlist into the text that importPlaylists reads. A playlist "Fav"
     * holding "A" and "B" becomes "Fav###///A##//B####////". No playlists give an empty string.
     */
    public String exportPlaylists()
    {
        StringBuilder allPlaylistData = new StringBuilder();
        ArrayList<PlaylistData> listPlaylistData = getPlaylists("");
        if(listPlaylistData == null || listPlaylistData.isEmpty())
            return allPlaylistData.toString();

        for(PlaylistData playlist : listPlaylistData)
        {
            final String playlistTitle = playlist.getCoverUrl();
            // Playlists with an empty name are left out, and so are items with an empty title.
            if(TextUtils.isEmpty(playlistTitle)) continue;
            allPlaylistData.append(playlistTitle).append("###///");

            ArrayList<ContentItemData> listPlaylistItem = getPlaylistContentItems(playlist.getTitle(), "");
            for(ContentItemData itemData : listPlaylistItem)
            {
                final String title = itemData.getSummary();
                if(TextUtils.isEmpty(title)) continue;
                allPlaylistData.append(title).append("##//");
            }

            // Cuts the "##//" after the last title. A playlist with no titles ends as
            // "Fav###///####////", and importPlaylists reads that back as a name with no titles.
            final String orgText = allPlaylistData.toString();
            if(orgText.endsWith("##//"))
            {
                int lastSeparatePos = allPlaylistData.lastIndexOf("##//");
                allPlaylistData = new StringBuilder(allPlaylistData.substring(0, lastSeparatePos));
            }

            allPlaylistData.append("####////");
        }

        return allPlaylistData.toString();
    }

    /**
     * Writes all bookmarks as {"bookmark":[{"hid","url","title","visitDate"},...]}. With no
     * bookmarks the result is "{}". A JSON error leaves the array out.
     */
    public String exportBookmarks()
    {
        final String BOOKMARK = "bookmark";

        JSONObject exportedObject = new JSONObject();
        Cursor c = query("history", new String[]{"hid", "url", "title", "visitDate"}, "type=?", new String[]{"0"}, false);

        if (c.moveToFirst())
        {
            JSONArray exportedArray = new JSONArray();
            try
            {
                int hidIdx = c.getColumnIndex("hid");
                int urlIdx = c.getColumnIndex("url");
                int titleIdx = c.getColumnIndex("title");
                int visitDateIdx = c.getColumnIndex("visitDate");

                JSONObject obj = null;
                do
                {
                    obj = new JSONObject();
                    obj.put("hid", c.getString(hidIdx));
                    obj.put("url", c.getString(urlIdx));
                    obj.put("title", c.getString(titleIdx));
                    obj.put("visitDate", c.getString(visitDateIdx));
                    exportedArray.put(obj);
                } while (c.moveToNext());

                exportedObject.put(BOOKMARK, exportedArray);
            } catch (JSONException e) {

            }
        }

        c.close();

        return exportedObject.toString();
    }

    public void importBookmarks(String jsonStr)
    {
        final String BOOKMARK = "bookmark";
        if(TextUtils.isEmpty(jsonStr)) return;

        try
        {
            // Existing bookmarks are deleted once the text has been parsed. Input that fails to
            // parse leaves them in place; "{}", exportBookmarks' form of no bookmarks, clears
            // them. Rows inserted before a bad element remain. visitCount is not restored.
            JSONObject importObject = new JSONObject(jsonStr);
            // A missing "bookmark" key is treated as an empty list, so the delete below still
            // runs.
            JSONArray importedArray = importObject.has(BOOKMARK) ? importObject.getJSONArray(BOOKMARK) : new JSONArray();
            db.delete("history", "type=?", new String[] { "0" } );
            for (int i = 0; i < importedArray.length(); i++)
            {
                JSONObject obj = (JSONObject)importedArray.opt(i);
                ContentValues v = new ContentValues();
                v.put("hid", obj.getString("hid"));
                v.put("title", obj.getString("title"));
                v.put("url", obj.getString("url"));
                v.put("visitDate", obj.getString("visitDate"));
                v.put("type", 0);
                db.insert("history", null, v);
            }

        } catch(JSONException e) {

        }
    }

    /**
     * Returns bookmarks (type 0) whose title or url contains text, or all bookmarks when text is
     * empty. Any error is swallowed, and whatever was collected is returned.
     */
    public List<HistoryEntity> searchHistory(String text, final boolean isbookmarkPage)
    {
        Cursor c = null;
        List<HistoryEntity> data = new ArrayList<>();
        try {
            final String[] fields = {
                    "hid",
                    "url",
                    "title"
            };

            if (!TextUtils.isEmpty(text))
            {
                // Builds (title LIKE '%x%' OR url LIKE '%x%') AND (type=0) with the two patterns
                // quoted and escaped.
                final String[] escapeParts = {"(title LIKE ", "%" + text + "%", " OR ", "url LIKE ", "%" + text + "%", ") AND (", "type=0)"};
                final boolean[] whetherEscapes = {false, true, false, false, true, false, false};
                c = queryWithEscapes("history", fields, escapeParts, whetherEscapes, null, false);
            }
            else
            {
                c = query("history", fields, "type=?", new String[] { "0" }, false);
            }

            if (c.moveToFirst())
            {
                int idCol = c.getColumnIndex("hid");
                int urlCol = c.getColumnIndex("url");
                int titleCol = c.getColumnIndex("title");

                do
                {
                    HistoryEntity url = new HistoryEntity();
                    url.setId(c.getString(idCol));
                    url.setUrl(c.getString(urlCol));
                    url.setTitle(c.getString(titleCol));
                    data.add(url);
                } while (c.moveToNext());
            }

            // Only the bookmark page sorts. Entries whose titles are both non-empty are ordered by
            // their lower-cased form in the default locale, so "apple" comes before "Banana".
            if(isbookmarkPage)
            {
                data.sort((data1, data2) -> {
                    if (data1 == null || data2 == null){
                        return -1;
                    }
                    if (!TextUtils.isEmpty(data1.getTitle()) && !TextUtils.isEmpty(data2.getTitle())) {
                        int value = -3;
                        try {
                            Locale locale = Locale.getDefault();
                            value = data1.getTitle().toLowerCase(locale).compareTo(data2.getTitle().toLowerCase(locale));
                        } catch (Exception e) {
                        }
                        return value;
                    }
                    return -2;
                });
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            // The cursor is closed here whether the query and loop finished or threw.
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }

        return data;

    }

    /**
     * Changes the title of the history row with this hid, whether it is a visit or a bookmark.
     * Errors are swallowed.
     */
    public void updateHistoryTitle(String hid, String title)
    {
        try {
            ContentValues v = new ContentValues();
            v.put("title", title);
            db.update("history", v, "hid=?", new String[] { hid } );
        } catch (Exception ex){

        }
    }

    /**
     * Returns the visits whose visitDate text starts with strDate, newest first. It pairs with the
     * day strings from getVisitedDates.
     */
    public List<HistoryEntity> getHistoryByDate(String strDate)
    {
        String fSql = "SELECT * FROM history WHERE type=1 AND visitDate like ? ORDER BY visitDate DESC";
        Cursor c = db.rawQuery(fSql, new String[] { strDate + "%" });
        List<HistoryEntity> data = new ArrayList<HistoryEntity>();

        if (c.moveToFirst())
        {
            int idCol = c.getColumnIndex("hid");
            int urlCol = c.getColumnIndex("url");
            int titleCol = c.getColumnIndex("title");

            do
            {
                HistoryEntity url = new HistoryEntity();
                url.setId(c.getString(idCol));
                url.setUrl(c.getString(urlCol));
                url.setTitle(c.getString(titleCol));
                data.add(url);
            } while (c.moveToNext());
        }

        c.close();

        return data;
    }

    /**
     * Deletes the history rows whose hids match the given entries, using one placeholder per
     * entry. Errors, including a null list, are swallowed.
     */
    public void deleteVisitHistories(ArrayList<HistoryEntity> deletingData)
    {
        try {
            String[] strHids = new String[deletingData.size()];
            for(int i = 0; i < deletingData.size(); i++)
            {
                HistoryEntity data = deletingData.get(i);
                strHids[i] = data.getId();
            }

            // For three entries the clause becomes "hid in (?,?,?)", and strHids supplies the
            // values in the same order.
            String placeholders = String.format("hid in (%s)", TextUtils.join(",", Collections.nCopies(deletingData.size(), "?")));

            db.delete("history", placeholders, strHids);
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the playlist's content items in stored id order, running one content query per hid.
     * Ids with no content row, or whose title fails the filter, are skipped.
     */
    public ArrayList<ContentItemData> getPlaylistContentItems(String playlistId, String filterTitle)
    {
        ArrayList<ContentItemData> data = new ArrayList<ContentItemData>();
        if (!TextUtils.isEmpty(playlistId))
        {
            String sql = "SELECT DISTINCT contenthids FROM playlist WHERE hid=?";
            Cursor c = db.rawQuery(sql, new String[] { playlistId });
            String contentHids = "";
            if (c.moveToFirst())
            {
                contentHids = c.getString(c.getColumnIndexOrThrow("contenthids"));
            }

            c.close();

            if(TextUtils.isEmpty(contentHids)) return data;

            String[] listHid = contentHids.split("####");

            Cursor temp;
            final String [] fields = new String[]{
                    "filesize", "duration", "title", "videowidth", "videoheight", "subfilepaths", "createdate", "thumbpath", "playbacktime", "isnew", "weburl", "mediauri"
            };
            for(String itemHid : listHid)
            {
                temp = null;
                // With a filter, the hid match and a case-insensitive title LIKE are both applied
                // in SQL.
                if(!TextUtils.isEmpty(filterTitle))
                    temp = queryWithEscapes("content", fields, new String[]{"hid=", itemHid, " AND ", "title LIKE ", "%" + filterTitle + "%"}, new boolean[]{false, true, false, false, true}, null, false);
                else
                    temp = query("content", fields, "hid=?", new String[]{itemHid}, false);

                if(temp.moveToFirst())
                {
                    ContentItemData itemData = new ContentItemData();
                    itemData.setTitle(itemHid);
                    // Each returned item gets a freshly generated value in its subtitle.
                    itemData.setSubtitle(generateHid());
                    // filesize goes into rating and duration into score, each read with getInt, so
                    // fractional parts are cut off.
                    itemData.setRating(temp.getInt(temp.getColumnIndexOrThrow("filesize")));
                    itemData.setScore(temp.getInt(temp.getColumnIndexOrThrow("duration")));
                    itemData.setSummary(temp.getString(temp.getColumnIndexOrThrow("title")));
                    ArrayList<Integer> listResolution = new ArrayList<>();
                    listResolution.add(temp.getInt(temp.getColumnIndexOrThrow("videowidth")));
                    listResolution.add(temp.getInt(temp.getColumnIndexOrThrow("videoheight")));
                    itemData.setGenreIds(listResolution);
                    final String subfilepaths = temp.getString(temp.getColumnIndexOrThrow("subfilepaths"));
                    if(!TextUtils.isEmpty(subfilepaths))
                        itemData.setTags(split2(subfilepaths, "####"));
                    itemData.setPosterUrl(temp.getString(temp.getColumnIndexOrThrow("createdate")));
                    itemData.setAuthor(temp.getString(temp.getColumnIndexOrThrow("thumbpath")));
                    itemData.setDuration(temp.getFloat(temp.getColumnIndexOrThrow("playbacktime")));
                    itemData.setEpisodeCount(temp.getInt(temp.getColumnIndexOrThrow("isnew")));
                    itemData.setReleaseDate(temp.getString(temp.getColumnIndexOrThrow("weburl")));
                    itemData.setBackdropUrl(temp.getString(temp.getColumnIndexOrThrow("mediauri")));
                    data.add(itemData);
                }
                temp.close();
            }
        }

        return data;
    }

    /**
     * Returns the playlist's content items like getPlaylistContentItems, but takes display names
     * from the playlist's stored name list. When that list is missing or shorter than the ids,
     * names are read from the content titles and saved back. Name filtering uses case-sensitive
     * contains, not LIKE.
     */
    public ArrayList<ContentItemData> getPlaylistContents(String playlistID, String filterTitle)
    {
        ArrayList<ContentItemData> data = new ArrayList<ContentItemData>();
        if (!TextUtils.isEmpty(playlistID))
        {
            String sql = "SELECT DISTINCT contenthids , contentnames FROM playlist WHERE hid=?";
            Cursor c = db.rawQuery(sql, new String[] { playlistID });
            String contentHids = "";
            String contentNames = "";
            if (c.moveToFirst())
            {
                contentHids = c.getString(c.getColumnIndexOrThrow("contenthids"));
                contentNames = c.getString(c.getColumnIndexOrThrow("contentnames"));
            }

            c.close();

            if(TextUtils.isEmpty(contentHids)) return data;

            final ArrayList<String> listHid = split2(contentHids, "####");
            final ArrayList<String> listContentNames = split2(contentNames, "#/#/");

            // Set when stored names are missing, so the names read from content get saved back
            boolean bFoundEmptyNames = listContentNames.isEmpty();

            Cursor temp;
            final String [] fields = new String[]{
                    "filesize", "duration", "title", "videowidth", "videoheight", "subfilepaths", "createdate", "thumbpath", "playbacktime", "isnew", "weburl", "mediauri"
            };

            boolean bTitleFilter = !TextUtils.isEmpty(filterTitle);
            for(int idx = 0; idx < listHid.size(); idx++)
            {
                // When a stored name exists and fails the filter, the item is skipped before its
                // content row is queried.
                if(!bFoundEmptyNames && listContentNames.size() > idx && bTitleFilter && !listContentNames.get(idx).contains(filterTitle))
                    continue;

                String itemHid = listHid.get(idx);
                temp = query("content", fields, "hid=?", new String[]{itemHid}, false);
                // Each hid whose content row is found appends a name when the list is short,
                // keeping names aligned with hids by index even for filtered-out items. A hid with
                // no content row appends "" when the list is short.
                if(temp.moveToFirst())
                {
                    ContentItemData itemData = new ContentItemData();
                    // In this mode every item's name comes from the content title and is appended
                    // to the list that is later saved.
                    if (bFoundEmptyNames)
                    {
                        final String contentName = temp.getString(temp.getColumnIndexOrThrow("title"));
                        listContentNames.add(contentName);
                        if(bTitleFilter)
                        {
                            if (contentName.contains(filterTitle)) {
                                itemData.setSummary(contentName);
                            } else {
                                temp.close();
                                continue;
                            }
                        } else {
                            itemData.setSummary(contentName);
                        }

                    }
                    else
                    {
                        if(listContentNames.size() > idx)
                        {
                            final String firstContentName = listContentNames.get(idx);
                            if(bTitleFilter)
                            {
                                if (firstContentName.contains(filterTitle)) {
                                    itemData.setSummary(firstContentName);
                                } else {
                                    temp.close();
                                    continue;
                                }
                            } else {
                                itemData.setSummary(firstContentName);
                            }
                        }
                        else
                        {
                            // The stored names ran out before the ids. From here on, names come
                            // from content titles. With ids [h1, h2, h3] and names [A], items get
                            // A, then content titles B and C, and [A, B, C] is saved.
                            final String contentName = temp.getString(temp.getColumnIndexOrThrow("title"));
                            listContentNames.add(contentName);
                            bFoundEmptyNames = true;

                            if(bTitleFilter)
                            {
                                if (contentName.contains(filterTitle)) {
                                    itemData.setSummary(contentName);
                                } else {
                                    temp.close();
                                    continue;
                                }
                            } else {
                                itemData.setSummary(contentName);
                            }
                        }
                    }

                    itemData.setTitle(itemHid);
                    itemData.setSubtitle(generateHid());
                    itemData.setRating(temp.getInt(temp.getColumnIndexOrThrow("filesize")));
                    itemData.setScore(temp.getInt(temp.getColumnIndexOrThrow("duration")));
                    ArrayList<Integer> listResolution = new ArrayList<>();
                    listResolution.add(temp.getInt(temp.getColumnIndexOrThrow("videowidth")));
                    listResolution.add(temp.getInt(temp.getColumnIndexOrThrow("videoheight")));
                    itemData.setGenreIds(listResolution);
                    itemData.setBackdropUrl(temp.getString(temp.getColumnIndexOrThrow("mediauri")));
                    final String subfilepaths = temp.getString(temp.getColumnIndexOrThrow("subfilepaths"));
                    if(!TextUtils.isEmpty(subfilepaths))
                        itemData.setTags(split2(subfilepaths, "####"));
                    itemData.setPosterUrl(temp.getString(temp.getColumnIndexOrThrow("createdate")));
                    itemData.setAuthor(temp.getString(temp.getColumnIndexOrThrow("thumbpath")));
                    itemData.setDuration(temp.getFloat(temp.getColumnIndexOrThrow("playbacktime")));
                    itemData.setEpisodeCount(temp.getInt(temp.getColumnIndexOrThrow("isnew")));
                    itemData.setReleaseDate(temp.getString(temp.getColumnIndexOrThrow("weburl")));
                    data.add(itemData);
                }
                else if(listContentNames.size() <= idx)
                    listContentNames.add("");
                temp.close();
            }

            // Writes the completed name list back only when names had to be filled in.
            if(bFoundEmptyNames)
            {
                if(!listContentNames.isEmpty())
                    updatePlaylistContentNames(playlistID, listContentNames);
            }
        }

        return data;
    }

    /**
     * Lists content rows whose first subtitle file path exists on disk, optionally filtered by
     * title LIKE. The rows are sorted by the order code.
     */
    public ArrayList<ContentItemData> queryContents(String filterTitle, int order)
    {
        ArrayList<ContentItemData> data = new ArrayList<ContentItemData>();
        final String [] fields = new String[]{
                "hid", "filesize", "duration", "title", "videowidth", "videoheight", "subfilepaths", "createdate", "thumbpath", "playbacktime", "isnew", "weburl", "mediauri"
        };
        String sortOrder = "";
        // Codes 0 to 7 pick createdate, title, filesize or duration, ascending or descending. Any
        // other code leaves the sort text empty, and rows come in SQLite's own order.
        switch(order)
        {
            case 0:
                sortOrder = "createdate ASC";
                break;
            case 1:
                sortOrder = "createdate DESC";
                break;
            case 2:
                // Android's LOCALIZED collation sorts titles by the device locale, while code 3
                // uses plain binary text order.
                sortOrder = "title COLLATE LOCALIZED ASC";
                break;
            case 3:
                sortOrder = "title ASC";
                break;
            case 4:
                sortOrder = "filesize ASC";
                break;
            case 5:
                sortOrder = "filesize DESC";
                break;
            case 6:
                sortOrder = "duration ASC";
                break;
            case 7:
                sortOrder = "duration DESC";
                break;
        }
        try
        {
            Cursor c;
            if (TextUtils.isEmpty(filterTitle))
                c = queryWithOrder("content", fields, null, null, false, sortOrder);
            else
                c = queryWithEscapesOrder("content", fields, new String[]{"title LIKE ", "%" + filterTitle + "%"}, new boolean[]{false, true}, null, false, sortOrder);

            // An exception while reading stops the loop and returns the items collected so far.
            if (c.moveToFirst())
            {
                int hidCol = c.getColumnIndex("hid");
                int filesizeCol = c.getColumnIndex("filesize");
                int durationCol = c.getColumnIndex("duration");
                int titleCol = c.getColumnIndex("title");
                int videoWidth = c.getColumnIndex("videowidth");
                int videoHeight = c.getColumnIndex("videoheight");
                int mediaUri = c.getColumnIndex("mediauri");
                int subFilePathCol = c.getColumnIndex("subfilepaths");
                int createDateCol = c.getColumnIndex("createdate");
                int thumbPathCol = c.getColumnIndex("thumbpath");
                int playbackTimeCol = c.getColumnIndex("playbacktime");
                int isNewCol = c.getColumnIndex("isnew");
                int webUrlCol = c.getColumnIndex("weburl");

                do
                {
                    ContentItemData item = new ContentItemData();
                    item.setTitle(c.getString(hidCol));
                    item.setRating(c.getInt(filesizeCol));
                    item.setScore(c.getInt(durationCol));
                    item.setSummary(c.getString(titleCol));
                    ArrayList<Integer> listResolution = new ArrayList<>();
                    listResolution.add(c.getInt(videoWidth));
                    listResolution.add(c.getInt(videoHeight));
                    item.setGenreIds(listResolution);
                    item.setBackdropUrl(c.getString(mediaUri));
                    final String subFilePaths = c.getString(subFilePathCol);
                    // Only items whose first file still exists are listed
                    if(!TextUtils.isEmpty(subFilePaths))
                    {
                        final ArrayList<String> listSubFilePaths = split2(subFilePaths, "####");
                        item.setTags(listSubFilePaths);
                        if(new File(listSubFilePaths.get(0)).exists())
                        {
                            item.setPosterUrl(c.getString(createDateCol));
                            item.setAuthor(c.getString(thumbPathCol));
                            item.setDuration(c.getFloat(playbackTimeCol));
                            item.setEpisodeCount(c.getInt(isNewCol));
                            item.setReleaseDate(c.getString(webUrlCol));
                            data.add(item);
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {

        }

        return data;
    }

    /**
     * Deletes each item's content row, its playlist references, its temp folder and its files,
     * then rewrites the album list once. Items without a hid are skipped.
     */
    public void deleteContents(ArrayList<ContentItemData> items)
    {
        if(items == null || items.isEmpty()) return;
        try
        {

            for(ContentItemData item : items)
            {
                final String contentId = item.getTitle();
                if(TextUtils.isEmpty(contentId)) continue;
                // Playlist references are removed before the content row, so playlists never list
                // an id whose row is already gone. This step also rewrites the album list once per
                // item.
                removeContentFromPlaylists(contentId);
                db.delete("content", "hid = ?", new String[]{contentId});
                StorageHelper.getInstance(context).deleteFolder(new File(StorageHelper.getInstance(context).getTempPath(contentId)));
                StorageHelper.getInstance(context).deleteItemFiles(context, item);
            }
        }
        catch (Exception e)
        {
            // An exception stops the loop: earlier items stay deleted and the final album list
            // write is skipped.
            return;
        }
        StorageHelper.getInstance(context).writeAlbumList();
    }

    /**
     * Removes contentId from the id list, and the name at the same position, of every playlist
     * that holds it. Each changed row is updated by its numeric id.
     */
    private void removeContentFromPlaylists(String contentId)
    {
        final ArrayList<Integer> listPlaylistId = new ArrayList<>();
        final ArrayList<String> listPlaylistContentHids = new ArrayList<>();
        final ArrayList<String> listPlaylistContentNames = new ArrayList<>();
        final ArrayList<String> listNewContentHids = new ArrayList<>();
        final ArrayList<String> listNewContentNames = new ArrayList<>();

        String sql = "SELECT id, contenthids, contentnames FROM playlist WHERE contenthids LIKE ?";
        // The LIKE pattern only narrows the candidate playlists. A playlist whose ids merely
        // contain contentId as a substring is also loaded and rewritten, though its list keeps all
        // of its ids.
        Cursor c = db.rawQuery(sql, new String[] { "%" + contentId + "%" });
        String contentHids = "";
        String contentNames = "";
        if (c.moveToFirst())
        {
            final int playlistIdIdx = c.getColumnIndex("id");
            final int contentHidsIdx = c.getColumnIndex("contenthids");
            final int contentNamesIdx = c.getColumnIndex("contentnames");
            do
            {
                listPlaylistId.add(c.getInt(playlistIdIdx));
                listPlaylistContentHids.add(c.getString(contentHidsIdx));
                listPlaylistContentNames.add(c.getString(contentNamesIdx));

            } while (c.moveToNext());
        }

        c.close();
        for(int i = 0; i < listPlaylistContentHids.size(); ++i)
        {
            listNewContentHids.clear();
            listNewContentNames.clear();

            contentHids = listPlaylistContentHids.get(i);
            contentNames = listPlaylistContentNames.get(i);

            if(TextUtils.isEmpty(contentHids)) continue;
            String[] hidsArray = contentHids.split("####");
            if(hidsArray.length == 0) continue;
            String[] namesArray = contentNames.split("#/#/");
            for(int j = 0; j < hidsArray.length; ++j)
            {
                // Ids are compared ignoring case. A name is kept only when the name list reaches
                // that position, so names stay aligned with the remaining ids.
                if(contentId.equalsIgnoreCase(hidsArray[j])) continue;
                listNewContentHids.add(hidsArray[j]);
                if(namesArray.length > j)
                    listNewContentNames.add(namesArray[j]);
            }

            final String[] updatingValue = new String[1];
            updatingValue[0] = String.valueOf(listPlaylistId.get(i));

            final ContentValues values = new ContentValues();
            values.put("contentcount", listNewContentHids.size());
            values.put("contenthids", join(listNewContentHids, "####"));
            values.put("contentnames", join(listNewContentNames, "#/#/"));

            // contentcount is recomputed from the ids that remain.
            db.update("playlist", values, "id = ?", updatingValue);
        }

        StorageHelper.getInstance(context).writeAlbumList();
    }
}
