/*
 * Shows the device's photo and video folders as a list, with one combined entry first, and opens
 * the chosen folder's media in another screen. A worker thread queries MediaStore and appends
 * FolderData to m_folder_temp_list. It posts refreshes through m_handler, so the main thread
 * copies that list into m_folder_data_list, which FolderListAdapter reads. The scan starts at once
 * when storage permission is held. Otherwise a request broadcast goes out, and the matching
 * granted broadcast starts it. Tapping a row loads that folder's media off the main thread and
 * then navigates with it as extras, unless the back key has been pressed.
 */
package com.lornelio.moviebox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.Constant;
import com.lornelio.moviebox.customize.ClickedEffectDrawable;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.FolderData;
import com.lornelio.moviebox.data.MediaData;
import com.lornelio.moviebox.database.DatabaseManager;
import app.listener.ImageLoadListener;
import com.lornelio.moviebox.utils.BitmapUtils;
import com.lornelio.moviebox.utils.IntentUtils;
import com.lornelio.moviebox.utils.ThumbnailLoader;

import java.util.ArrayList;

public class FolderListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ImageLoadListener {
    /**
     * While buckets are scanned, a refresh is posted each time the running folder index reaches a
     * multiple of this value, so the list fills in as it goes instead of only at the end.
     */
    private static final int REFRESH_STEP = 3;
    /**
     * Folders holding more than this many items show a spinner while their media list is loaded.
     */
    private static final int SPINNER_SHOW_LIMIT = 50;

    /**
     * The provider wraps a selection in parentheses, so this reads as WHERE (1) GROUP BY (1): the
     * grouping column is the first projected column, the bucket id, giving one row per bucket.
     */
    private static final String ALBUM_WHERE_CLAUSE = "1) GROUP BY (1";

    /**
     * Read by FolderListAdapter; it is only rewritten on the main thread, by copying the current
     * contents of m_folder_temp_list.
     */
    private final ArrayList<FolderData> m_folder_data_list = new ArrayList<>();
    /**
     * Grows on the loader thread as folders are found; refreshFolderList and
     * resetFolderListAdapter copy its contents into m_folder_data_list.
     */
    private final ArrayList<FolderData> m_folder_temp_list = new ArrayList<>();
    private ListView m_lv_folders;
    private FolderListAdapter m_folder_list_adapter;
    /**
     * Kept so onDestroy can interrupt a scan that is still running.
     */
    private Thread m_load_folder_list_thread;

    private Thread m_photo_load_thread;
    /**
     * Created along with the activity on the main thread, so runnables posted here run on that
     * thread and may touch views.
     */
    private final Handler m_handler = new Handler();
    /**
     * Set by the back key; posted callbacks check it and skip adapter updates and navigation once
     * it is true.
     */
    private boolean m_is_back_pressed;

    /**
     * Starts the folder scan when the granted action arrives. init registers it before the request
     * broadcast is sent, so the reply already has a listener.
     */
    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.lornelio.moviebox.storage.permission.granted".equals(intent.getAction())) {
                loadFolders();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_list);

        init();
    }

    /**
     * Sets up the navigation bar and list, then either asks for storage permission or starts the
     * scan. The receiver must be registered before that branch runs.
     */
    private void init() {
        setNavigationBar();
        initBroadcastReceiver();

        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBackActivity(false);
            }
        });
        willHideTabBar = true;

        mNavigationBar.mTvTitle.setText(getString(R.string.label_photos));
        mNavigationBar.mTvRight.setVisibility(View.GONE);

        m_lv_folders = (ListView)findViewById(R.id.lv_folders);
        m_lv_folders.setOnItemClickListener(this);

        m_thumbnailLoader = new ThumbnailLoader(m_Context, R.drawable.ic_file_unknown, this);

        // Without permission nothing is loaded here; loading waits for the granted broadcast
        // handled by m_broadcastReceiver.
        if (IntentUtils.hasntPermissions(m_Context, Constant.PERMISSION_STORAGE)) {
            sendBroadcast(new Intent("com.lornelio.moviebox.request.storage.permission"));
        } else {
            loadFolders();
        }
    }

    private void initBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.storage.permission.granted");
        registerReceiver(m_broadcastReceiver, filter);
    }

    /**
     * Runs the whole MediaStore scan on a named worker thread. It then posts
     * resetFolderListAdapter, so the final list is shown even when the scan threw part way; errors
     * are only printed.
     */
    private void loadFolders(){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try{
                    loadFolderInfoFromSdcard();
                }catch (Exception e){
                    e.printStackTrace();
                }

                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!m_is_back_pressed) {
                            resetFolderListAdapter();
                        }
                    }
                });
            }
        };

        m_load_folder_list_thread = new Thread(task);
        m_load_folder_list_thread.setName("load folders");
        m_load_folder_list_thread.start();
    }

    /**
     * Called from the loader thread. The 10 ms delayed post moves the copy and the adapter update
     * onto the main thread. The copy takes whatever m_folder_temp_list holds when the runnable
     * runs, not when it was posted. The first call creates and attaches the adapter.
     */
    private void refreshFolderList(){
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!m_is_back_pressed) {
                    m_folder_data_list.clear();
                    m_folder_data_list.addAll(m_folder_temp_list);

                    if(m_folder_list_adapter == null) {
                        m_folder_list_adapter = new FolderListAdapter();
                        m_lv_folders.setAdapter(m_folder_list_adapter);
                    } else {
                        m_folder_list_adapter.notifyDataSetChanged();
                    }
                }
            }
        }, 10);
    }

    /**
     * Main-thread form of the same copy-and-notify step, used once the scan ends and again on
     * resume.
     */
    private void resetFolderListAdapter(){
        m_folder_data_list.clear();
        m_folder_data_list.addAll(m_folder_temp_list);

        if(m_folder_list_adapter == null) {
            m_folder_list_adapter = new FolderListAdapter();
            m_lv_folders.setAdapter(m_folder_list_adapter);
        } else {
            m_folder_list_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 once the background load has started, -2 when the row's entry is null and -1 when
     * the index check fails; onItemClick dims the row only on 0. The entry with id -1 is the
     * combined one and loads all photos; any other id loads that folder's photos.
     */
    private int showDetailFolder(final int index){
        if(m_folder_data_list != null && index <= m_folder_data_list.size()){
            final FolderData info = m_folder_data_list.get(index);
            if(info == null)
                return -2;

            // For example, a folder counting 51 items shows the spinner; one counting 50 does not.
            if(info.getCount() > SPINNER_SHOW_LIMIT)
                showSpinner();

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaData> mediaDataList = null;
                    try{
                        if(info.getId() == -1) {
                            mediaDataList = DatabaseManager.getInstance(m_Context).loadAllPhotos(null);
                        } else{
                            mediaDataList = DatabaseManager.getInstance(m_Context).loadFolderPhotos(info, null);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Final copy for the posted runnable. It stays null if loading threw, and is
                    // still passed as the extra.
                    final ArrayList<MediaData> finalMediaDataList = mediaDataList;

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!m_is_back_pressed) {
                                hideSpinner();
                                // The next screen receives the FolderData under "folder" and the
                                // loaded list under "MediaDataList".
                                Intent mediaFolderListIntent = new Intent();
                                mediaFolderListIntent.putExtra("folder", info);
                                mediaFolderListIntent.putParcelableArrayListExtra("MediaDataList", finalMediaDataList);
                                gotoActivity(28710, mediaFolderListIntent, false);
                            }
                        }
                    });
                }
            };

            m_photo_load_thread = new Thread(task);
            m_photo_load_thread.setName("loading");
            m_photo_load_thread.start();

            return 0;
        } else
            return -1;
    }

    /**
     * On return to this screen, rows are rebound so that getView resets each background to
     * transparent, which clears the dim set by onItemClick. Nothing happens before any folder has
     * loaded.
     */
    private void resumeOnLoadThumb(){
        if(m_folder_data_list != null && m_folder_data_list.size() > 0)
            resetFolderListAdapter();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * hence the try. Loader threads still alive are interrupted and their references dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideSpinner();
        try{
            if(m_broadcastReceiver != null)
                unregisterReceiver(m_broadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(m_load_folder_list_thread != null && m_load_folder_list_thread.isAlive()){
            try{
                m_load_folder_list_thread.interrupt();
                m_load_folder_list_thread = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(m_photo_load_thread != null && m_photo_load_thread.isAlive()){
            try{
                m_photo_load_thread.interrupt();
                m_photo_load_thread = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeOnLoadThumb();
    }

    @Override
    public void onImageLoaded(String path, View view, Bitmap bitmap, boolean isVideo) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Marks the screen as leaving before the default handling, so pending posted work does
        // nothing.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            m_is_back_pressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //region onClick
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes m_folder_data_list directly, which matches the adapter, whose getItem
        // and getItemId return the position itself.
        if(showDetailFolder(position) == 0)
            view.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.dim_foreground_holo_dark));
    }
    //endregion

    //region load filtered files by type
    private static final String VIDEO_WHERE_CLAUSE = "bucket_id = ";
    /**
     * Per-bucket selection prefix: the bucket id string is appended unquoted, e.g. id 123 gives
     * "bucket_id = 123".
     */
    private static final String _image_where_clause = "bucket_id = ";
    private static final Uri _image_media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Album queries read bucket id, display name and path; under ALBUM_WHERE_CLAUSE the first of
     * these, the bucket id, is the grouping column.
     */
    private static final String[] _image_album_projection = new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
    private static final String[] _image_projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    private static final Uri _video_media_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String[] _video_album_projection = new String[] { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };
    private static final String[] _video_projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };

    /**
     * Builds "((mime_type like 'video/%')) and (_size > 0)", so any video MIME type counts and
     * zero-byte entries are left out.
     */
    private String buildFilterVideo() {
        String filterVideo = "";
        filterVideo = filterVideo + "(("
                + MediaStore.Video.Media.MIME_TYPE
                + " like 'video/%'"
                + "))";
        filterVideo += " and ";
        filterVideo = filterVideo + "(" + MediaStore.Video.Media.SIZE + " > 0)";
        return filterVideo;
    }

    /**
     * Builds "(((mime_type like 'image/jpg') or ... (mime_type like 'image/bmp')) and (_size >
     * 0))". Only these four image types count, and zero-byte files are excluded.
     */
    private String buildFilterPhoto() {
        String filterPhoto = "";
        filterPhoto = filterPhoto + "(";
        filterPhoto = filterPhoto + "(";
        filterPhoto = filterPhoto + "(" + MediaStore.Files.FileColumns.MIME_TYPE + " like 'image/jpg') or ";
        filterPhoto = filterPhoto + "(" + MediaStore.Files.FileColumns.MIME_TYPE + " like 'image/jpeg') or ";
        filterPhoto = filterPhoto + "(" + MediaStore.Files.FileColumns.MIME_TYPE + " like 'image/png') or ";
        filterPhoto = filterPhoto + "(" + MediaStore.Files.FileColumns.MIME_TYPE + " like 'image/bmp')";
        filterPhoto += ")";
        filterPhoto += " and ";
        filterPhoto = filterPhoto + "(" + MediaStore.Files.FileColumns.SIZE + " > 0)";
        filterPhoto += ")";
        return filterPhoto;
    }

    /**
     * Runs on the loader thread in three passes. It first totals filtered photos and videos for
     * the combined entry. It then adds one entry per image bucket, and finally folds each video
     * bucket into a same-named folder or adds it as its own entry. Each query is closed in its own
     * finally, and a failing pass is printed and skipped.
     */
    public void loadFolderInfoFromSdcard(){
        Cursor firstCursor = null, cursor = null;
        int allPhotoCount = 0;
        String allPhotoId = "";
        String allPhotoUri = "";
        try{
            // Only the count and the first row are used: the first photo's _ID becomes the
            // combined entry's thumbnail id.
            firstCursor = this.m_Context.getContentResolver().query(_image_media_uri,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, buildFilterPhoto(),
                    null, null);
            if (firstCursor != null && !firstCursor.isClosed()) {
                final int photoCount = firstCursor.getCount();
                allPhotoCount += photoCount;
                if (photoCount > 0) {
                    firstCursor.moveToPosition(0);
                    allPhotoId = firstCursor.getString(firstCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    allPhotoUri = firstCursor.getString(firstCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (firstCursor != null && !firstCursor.isClosed())
                firstCursor.close();
        }

        // Thumbnail type for the combined entry: 0 when its thumbnail id is a photo, 1 when it
        // fell back to a video. getView passes type != 0 to the thumbnail loader as its video
        // flag.
        int allVideoType = 0;

        try{
            cursor = this.m_Context.getContentResolver().query(_video_media_uri,
                    new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, buildFilterVideo(),
                    null, null);
            if (cursor != null && !cursor.isClosed()) {
                final int videoCount = cursor.getCount();
                // Videos go into the same total, so the combined entry counts photos and videos
                // together; e.g. 10 photos and 4 videos give 14.
                allPhotoCount += videoCount;
                // no photo path found: take the first video as thumbnail of the "all" folder
                if (TextUtils.isEmpty(allPhotoUri) && videoCount > 0) {
                    cursor.moveToPosition(0);
                    allPhotoId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    allVideoType = 1;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        // With no photos and no videos, the method stops here and the final reset shows an empty
        // list. Otherwise the combined entry (id -1) is added first and shown at once.
        if(allPhotoCount > 0){
            m_folder_temp_list.add(new FolderData(-1, null, allPhotoCount, Long.parseLong(allPhotoId), allVideoType, -1));
            refreshFolderList();
        } else
            return;

        // Counts folder entries after the combined one; it advances only when an entry is
        // appended, not when a video bucket is merged.
        int index = 1;

        try {
            cursor = this.m_Context.getContentResolver().query(_image_media_uri, _image_album_projection,
                    ALBUM_WHERE_CLAUSE, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    final String currentAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    final String currentAlbumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // For bucket 123 this gives the photo filter followed by " AND (bucket_id =
                    // 123)", so the count and thumbnail obey the same MIME and size rules as the
                    // combined entry.
                    final String where = buildFilterPhoto() + " AND (" + _image_where_clause + currentAlbumId + ")";

                    Cursor cursor2 = null;
                    try {
                        cursor2 = this.m_Context.getContentResolver().query(_image_media_uri, _image_projection, where,
                                null, null);
                        if (cursor2 != null) {
                            final int count = cursor2.getCount();
                            if (count > 0) {
                                cursor2.moveToFirst();
                                final long id = cursor2.getLong(cursor2.getColumnIndex(MediaStore.Images.Media._ID));
                                // The refresh is posted before the add. With index 3, the third
                                // bucket triggers it while the list holds the combined entry and
                                // two buckets, though the copy may see more by the time it runs.
                                if(index % REFRESH_STEP == 0){
                                    refreshFolderList();
                                }
                                // A bucket with no matching photo is skipped entirely; its first
                                // matching photo's _ID becomes the thumbnail, with type 0.
                                m_folder_temp_list.add(new FolderData(Integer.parseInt(currentAlbumId), currentAlbumTitle, count, id, 0, -1));
                                index++;
                            }
                            // Closed and nulled here, so the finally block only closes it when an
                            // exception skipped this step.
                            cursor2.close();
                            cursor2 = null;
                        }
                    } finally {
                        if (cursor2 != null && !cursor2.isClosed())
                            cursor2.close();
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        try {
            cursor = this.m_Context.getContentResolver().query(_video_media_uri,
                    _video_album_projection, ALBUM_WHERE_CLAUSE, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    final String currentAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                    final String currentAlbumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    final String where = buildFilterVideo() + " AND (" + VIDEO_WHERE_CLAUSE + currentAlbumId + ")";

                    Cursor cursor2 = null;
                    try {
                        cursor2 = this.m_Context.getContentResolver().query(_video_media_uri, _video_projection, where,
                                null, null);
                        if (cursor2 != null) {
                            final int count = cursor2.getCount();
                            if (count > 0) {
                                cursor2.moveToFirst();
                                final long id = cursor2.getLong(cursor2.getColumnIndex(MediaStore.Video.Media._ID));
                                // merge videos into an image folder with the same name
                                boolean hasIt = false;
                                // Matching is by display name only and skips the combined -1
                                // entry. The first match gains the video count and records the
                                // video bucket id through setChildId.
                                for(FolderData info : m_folder_temp_list){
                                    if(info.getId() != -1 && info.getName().equals(currentAlbumTitle)){
                                        info.setCount(info.getCount() + count);
                                        info.setChildId(Long.parseLong(currentAlbumId));
                                        hasIt = true;
                                        break;
                                    }
                                }
                                if(!hasIt) {
                                    // Same refresh rule as the image pass; index carries on from
                                    // the image buckets, so the steps continue across both passes.
                                    if(index % REFRESH_STEP == 0){
                                        refreshFolderList();
                                    }
                                    // A video-only bucket gets thumbnail type 1, so its thumbnail
                                    // is loaded as a video.
                                    m_folder_temp_list.add(new FolderData(Integer.parseInt(currentAlbumId), currentAlbumTitle, count, id, 1, -1));
                                    index++;
                                }
                            }
                            cursor2.close();
                            cursor2 = null;
                        }
                    } finally {
                        if (cursor2 != null && !cursor2.isClosed())
                            cursor2.close();
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }
    //endregion

    //region Adapter
    private static class Holder {
        /**
         * Row view cache stored in the row's tag, so recycled rows skip findViewById.
         */
        RecycleExceptionImageView thumb;
        StackOverflowExceptionTextView title;
        StackOverflowExceptionTextView count;
    }

    /**
     * Sizes and binds rows from m_folder_data_list only; it never reads m_folder_temp_list.
     */
    private class FolderListAdapter extends BaseAdapter{
        private final LayoutInflater m_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return m_folder_data_list.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Null observers are ignored instead of being passed to the base class.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FolderData folderData = null;
            // Out-of-range positions leave folderData null, and the view is returned without
            // binding.
            if(i >= 0 && i < m_folder_data_list.size())
                folderData = m_folder_data_list.get(i);
            Holder holder = null;
            if (view == null) {
                holder = new Holder();
                view = m_inflater.inflate(R.layout.layout_folder_item, viewGroup, false);
                holder.thumb = (RecycleExceptionImageView)view.findViewById(R.id.iv_thumb);
                holder.title = (StackOverflowExceptionTextView)view.findViewById(R.id.tv_title);
                holder.count = (StackOverflowExceptionTextView)view.findViewById(R.id.tv_info);

                // Only new rows load the forward-arrow bitmap; recycled rows keep the one set
                // here.
                ImageView ivSettingGoto1 = (ImageView)view.findViewById(R.id.iv_setting_goto1);
                ivSettingGoto1.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.forward_small_normal));
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            if(holder == null)
                return view;

            if(folderData == null)
                return view;

            // Reset on every bind, so the dim set by onItemClick is cleared whenever the row is
            // shown again or refreshed.
            view.setBackgroundColor(ContextCompat.getColor(m_Context,R.color.transparent));

            // The combined entry shows the camera roll label instead of a bucket name.
            if(folderData.getId() == -1){
                holder.title.setText(getString(R.string.label_camera_roll));
            } else {
                holder.title.setText(folderData.getName());
            }
            holder.count.setText(String.valueOf(folderData.getCount()));
            // A nonzero thumbnail type tells the loader that the thumbnail id is a video.
            m_thumbnailLoader.displayThumbnail(folderData.getThumbId(), holder.thumb, folderData.getThumbType() != 0);
            return view;
        }
    }
    //endregion
}
