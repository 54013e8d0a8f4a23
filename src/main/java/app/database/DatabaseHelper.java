/*
 * Creates and upgrades the app's SQLite schema at version 6 through one migrate routine whose
 * steps run cumulatively by old version. onCreate runs every step from 0. onUpgrade runs only the
 * steps after the stored version, and first sets recreateOnFailure. getWritableDatabase clears
 * that flag and opens the database. If opening threw after an upgrade had begun, it deletes the
 * database file and opens again, so a failed migration leads to a fresh schema instead of a null
 * result.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// 数据库迁移
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DROP_TABLE_HISTORY = "DROP TABLE IF EXISTS history";
    private static final String DROP_TABLE_CONTENT = "DROP TABLE IF EXISTS content";
    private static final String DROP_TABLE_PLAYLIST = "DROP TABLE IF EXISTS playlist";
    private static final String DROP_TABLE_DOWNLOADING = "DROP TABLE IF EXISTS downloading";
    private static final String DROP_TABLE_UNSUPPORTED = "DROP TABLE IF EXISTS unsupportsites";
    private static final String DROP_TABLE_PAYMENT = "DROP TABLE IF EXISTS payment";
    private static final String DROP_TABLE_DOWNLOADING_GROUP = "DROP TABLE IF EXISTS downloadinggroup";
    private static final String DROP_TABLE_DOWNLOADING_ITEM = "DROP TABLE IF EXISTS downloadingitem";
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE history(id INTEGER PRIMARY KEY,hid TEXT,faviconPath TEXT,siteName TEXT,title TEXT,type INTEGER DEFAULT 1,url TEXT,visitCount INTEGER DEFAULT 1,visitDate DATETIME DEFAULT CURRENT_TIMESTAMP)";
    private static final String CREATE_TABLE_CONTENT = "CREATE TABLE content(id INTEGER PRIMARY KEY, hid TEXT, createdate DATETIME DEFAULT CURRENT_TIMESTAMP, duration INTEGER DEFAULT 0, filesize INTEGER, subfilepaths TEXT, playbacktime INTEGER, isnew INTEGER DEFAULT 0, playlists TEXT, subcontentcount INTEGER DEFAULT 0, thumbpath TEXT, title TEXT, videoheight INTEGER, videowidth INTEGER, weburl TEXT)";
    private static final String CREATE_TABLE_PLAYLIST = "CREATE TABLE playlist(id INTEGER PRIMARY KEY, hid TEXT,orderno INTEGER, editdisable INTEGER, name TEXT, createdate DATETIME DEFAULT CURRENT_TIMESTAMP, contentcount INTEGER DEFAULT 0, contenthids TEXT)";
    private static final String CREATE_TABLE_DOWNLOADING = "CREATE TABLE downloading(id INTEGER PRIMARY KEY, hid TEXT, createdate DATETIME DEFAULT CURRENT_TIMESTAMP, duration INTEGER DEFAULT 0, contentSize INTEGER, contentPartSizes TEXT, fileURL TEXT, remainContentIndexs TEXT, subFilePaths TEXT, subSequentInfo TEXT, thumbnailPath TEXT, thumbnailPathLarge TEXT, thumbnailPathMedium TEXT, thumbnailPathSmall TEXT, title TEXT, contentType TEXT, video_height INTEGER, video_width INTEGER, webURL TEXT, m3u8Pattern TEXT, m3u8DownloadSeqInfo TEXT, tempDownloadPath TEXT, downloadProgress INTEGER, downloadStatus INTEGER, priority INTEGER, is_parsed INTEGER DEFAULT 0)";
    private static final String CREATE_TABLE_UNSUPPORTED = "CREATE TABLE unsupportsites(id INTEGER PRIMARY KEY,domains TEXT,version INTEGER)";
    private static final String CREATE_TABLE_PAYMENT = "CREATE TABLE payment(id INTEGER PRIMARY KEY,inapp_date TEXT,inapp_identifier TEXT,inapp_receipt TEXT,hid TEXT,check_sum TEXT)";
    private static final String CREATE_TABLE_DOWNLOADING_GROUP = "CREATE TABLE downloadinggroup(id INTEGER PRIMARY KEY, hid TEXT, title TEXT, createDate DATETIME DEFAULT CURRENT_TIMESTAMP, contentSize INTEGER, downloadProgress FLOAT, downloadStatus INTEGER, thumbnailPath TEXT, webURL TEXT, contentURLs TEXT, priority INTEGER)";
    private static final String CREATE_TABLE_DOWNLOADING_ITEM = "CREATE TABLE downloadingitem(id INTEGER PRIMARY KEY, hid TEXT, groupHid TEXT, title TEXT, extension TEXT, contentSize INTEGER, fileURL TEXT, subSequentInfo TEXT, thumbURL TEXT, destFilePath TEXT, destThumbPath TEXT, tmpDownloadPath TEXT, contentType TEXT, duration INTEGER, sequence INTEGER, status INTEGER, downloadProgress FLOAT)";
    private static final String CREATE_TABLE_DOWNLOADING_GROUP_WITH_CONTENT_TYPE = "CREATE TABLE downloadinggroup(id INTEGER PRIMARY KEY, hid TEXT, title TEXT, createDate DATETIME DEFAULT CURRENT_TIMESTAMP, contentSize INTEGER, contentType TEXT, downloadProgress FLOAT, downloadStatus INTEGER, thumbnailPath TEXT, webURL TEXT, contentURLs TEXT, priority INTEGER)";
    /**
     * ADD COLUMN leaves existing rows NULL, so each ALTER below is paired with an UPDATE that
     * fills the new column with an empty string.
     */
    private static final String ALTER_DOWNLOADING_GROUP_ADD_COLUMN = "ALTER TABLE downloadinggroup ADD COLUMN headers TEXT;";
    private static final String ALTER_DOWNLOADING_GROUP_SET_HEADERS_EMPTY = "UPDATE downloadinggroup SET headers = '';";
    private static final String ALTER_PLAYLIST_CONTENT_NAMES = "ALTER TABLE playlist ADD COLUMN contentnames TEXT;";
    private static final String ALTER_PLAYLIST_SET_CONTENT_NAMES_EMPTY = "UPDATE playlist SET contentnames = '';";
    private static final String ALTER_CONTENT_MEDIA_URI = "ALTER TABLE content ADD COLUMN mediauri TEXT;";
    private static final String ALTER_CONTENT_SET_MEDIA_URI_EMPTY = "UPDATE content SET mediauri = '';";

    private final Context context;
    private final String databaseName;

    //文件删除
    private boolean recreateOnFailure;

    /**
     * Version 6 given to SQLiteOpenHelper must match the only newVersion that migrate accepts;
     * raising it means adding a step and changing that check too. Null selects the default cursor
     * factory.
     */
    DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, 6);
        this.context = context;
        this.databaseName = databaseName;
    }
    //数据库迁移
    private void migrate(SQLiteDatabase db,int oldVersion,int newVersion) {
        // Only a target of 6 is valid and downgrades are rejected, so a call outside that range
        // fails before the schema is touched.
        if (newVersion != 6){
            throw new IllegalArgumentException();
        }
        if(oldVersion > newVersion){
            throw new IllegalArgumentException();
        }
        // Steps are ordered and not exclusive: each block whose number is above oldVersion runs.
        // For example, oldVersion 3 runs the blocks for 4, 5 and 6, while 0 runs all six.
        if(oldVersion < 1){
            db.execSQL(DROP_TABLE_HISTORY);
            db.execSQL(DROP_TABLE_CONTENT);
            db.execSQL(DROP_TABLE_PLAYLIST);
            db.execSQL(DROP_TABLE_DOWNLOADING);
            db.execSQL(DROP_TABLE_UNSUPPORTED);
            db.execSQL(DROP_TABLE_PAYMENT);
            db.execSQL(CREATE_TABLE_HISTORY);
            db.execSQL(CREATE_TABLE_CONTENT);
            db.execSQL(CREATE_TABLE_PLAYLIST);
            db.execSQL(CREATE_TABLE_DOWNLOADING);
            db.execSQL(CREATE_TABLE_UNSUPPORTED);
            db.execSQL(CREATE_TABLE_PAYMENT);
        }
        // Drops the single downloading table with its rows and replaces it with a group table and
        // an item table; on a fresh create, the downloading table made just above is removed here.
        if(oldVersion < 2){
            db.execSQL(DROP_TABLE_DOWNLOADING);
            db.execSQL(DROP_TABLE_DOWNLOADING_GROUP);
            db.execSQL(DROP_TABLE_DOWNLOADING_ITEM);
            db.execSQL(CREATE_TABLE_DOWNLOADING_GROUP);
            db.execSQL(CREATE_TABLE_DOWNLOADING_ITEM);
        }
        // The group table is rebuilt rather than altered to add contentType, so groups stored
        // before version 3 are lost.
        if(oldVersion < 3){
            db.execSQL(DROP_TABLE_DOWNLOADING_GROUP);
            db.execSQL(CREATE_TABLE_DOWNLOADING_GROUP_WITH_CONTENT_TYPE);
        }
        // Needs downloadinggroup from the step above or from an existing version 3 database;
        // reordering these blocks would make the ALTER fail.
        if(oldVersion < 4){
            db.execSQL(ALTER_DOWNLOADING_GROUP_ADD_COLUMN);
            db.execSQL(ALTER_DOWNLOADING_GROUP_SET_HEADERS_EMPTY);
        }
        if(oldVersion < 5){
            db.execSQL(ALTER_PLAYLIST_CONTENT_NAMES);
            db.execSQL(ALTER_PLAYLIST_SET_CONTENT_NAMES_EMPTY);
        }
        if(oldVersion < 6){
            db.execSQL(ALTER_CONTENT_MEDIA_URI);
            db.execSQL(ALTER_CONTENT_SET_MEDIA_URI_EMPTY);
        }
    }

    //获取可写数据库
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase sqLiteDatabase = null;
        // Cleared on each call so that only an onUpgrade run during this open can allow the
        // delete-and-retry below.
        recreateOnFailure = false;
        try {
            sqLiteDatabase = super.getWritableDatabase();
        } catch (Exception e) {
            // Failures that happen before onUpgrade is reached, such as an open error, return null
            // to the caller instead of throwing.
            if (!recreateOnFailure) {
                return null;
            }
        }
        // 如果返回为 null，且允许失败后重建，删除原数据库文件并重新创建
        if (sqLiteDatabase == null && recreateOnFailure) {
            // Deleting the file makes the retry see a new database, so SQLiteOpenHelper calls
            // onCreate and builds version 6 from scratch, and all stored data is lost. An
            // exception from the retry is not caught here.
            if (context.getDatabasePath(databaseName).delete()) {
                Log.d("Delete", "Success delete data");
            }
            sqLiteDatabase = super.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Starting from 0 runs every migration step, so new databases follow the same path as
        // upgraded ones.
        migrate(db,0,6);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set before migrating so that, if a step throws, getWritableDatabase knows the failure
        // came from an upgrade and rebuilds the file.
        recreateOnFailure = true;
        migrate(db,oldVersion,newVersion);

    }

}
