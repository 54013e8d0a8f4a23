/*
 * Shows the library of imported media and document items as a list backed by PlaylistStore rows,
 * loaded by background AsyncTasks that replace the shared `contents` list and rebind the adapter.
 * A tap opens an item with a type-specific intent, player or viewer. The per-item menu and the
 * toolbar menu both use ContentOptionsDialog, whose choice comes back to onActionSelected and is
 * read according to the current menuType. From there the fragment renames and deletes items, runs
 * multi-selection for playlist add or delete, converts m3u8 folders to mp4 and media to mp3 with
 * FFmpegKit, and imports files from storage folders. On Android 11 and later it also runs a
 * one-time move of stored files into Downloads. Broadcasts registered on the host activity trigger
 * reloads; selectedItem, menuType, selectionMode, pendingAction and loading carry state between
 * these paths.
 */
package app.browser;

import app.listener.ActionMenuListener;
import app.listener.CancelListener;
import app.callback.ConfirmCallback;
import app.listener.ImageLoadListener;
import app.listener.ItemClickListener;
import app.listener.RenameListener;

import app.theme.ThemeColors;

import app.binding.ContentListBinding;
import app.browser2.MediaUtils;
import app.database.PlaylistStore;
import app.dialog.ContentOptionsDialog;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.dialog.TextInputDialog;
import app.media.AppUtils;
import app.media.BadgeHelper;
import app.media.BitmapHelper;
import app.media.ContentSelection;
import app.media.DateFormatter;
import app.media.FileIntents;
import app.media.MediaFiles;
import app.media.PlaylistFiles;
import app.media.PrefsHelper;
import app.media.RoundedImageLoader;
import app.media.StorageHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.lornelio.moviebox.MediaPickerActivity;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.file.ContentToPlaylistActivity;
import com.lornelio.moviebox.activity.file.ImageViewerActivity;
import com.lornelio.moviebox.activity.file.SortActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.exoplayer.MediaPlayerActivity;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements the listener interfaces so that other components can call back into the fragment:
 * ContentOptionsDialog results arrive at onActionSelected, ProgressDialog cancellation at
 * onCancel, and adapter row taps at onItemClick.
 */
public class ContentListFragment extends BaseFragment implements ActionMenuListener, CancelListener, ImageLoadListener, ItemClickListener
{
    private ContentListBinding binding;
    /**
     * The list the adapter shows, replaced whole by the refresh and search tasks. refreshAdapter
     * passes this same object to ContentAdapter.setItems, which removes and inserts the banner
     * placeholder (position field 1) in place. Because of that, every loop over contents in this
     * class skips items whose position is 1.
     */
    private ArrayList<ContentItemData> contents = new ArrayList<>();
    private ContentAdapter adapter = null;
    private RelativeLayout panelLayout = null;
    private EditText searchEdit = null;
    private LinearLayout loadingLayout = null;
    private TextView statusText = null;
    private TextInputDialog renameDialog = null;
    private ProgressDialog processingDialog;
    private MoveFilesTask moveTask;
    /**
     * Set just before each ContentOptionsDialog is shown: 2 by showItemOptionsDialog, 3 by
     * showIOSEditDialog, 6 by showDeleteDialog and 9 by showConvertMp3Dialog. onActionSelected
     * switches on it, so it has to match the dialog whose choice is being delivered.
     */
    private int menuType = -1;
    /**
     * The item the current menu, rename, conversion or delete works on. It is set by
     * showItemOptionsDialog and confirmConvertDialog. It is cleared after a successful rename and
     * when the rename dialog is cancelled, and deleteCurrentItem checks it for null.
     */
    private ContentItemData selectedItem = null;
    /**
     * -1 means no selection action is pending. 1 sends the confirmed selection to
     * ContentToPlaylistActivity, and any other non-negative value (startDeleteSelection uses 2)
     * deletes it. The adapter also reads 2 to draw the deleted icon on selected rows.
     */
    private int pendingAction = -1;
    /**
     * enterSelectionMode and exitSelectionMode both flip this flag rather than set it, so the two
     * calls have to alternate to keep it in step with the toolbar they change.
     */
    private boolean selectionMode = false;
    /**
     * Reloaded from preferences by loadThumbSetting at the start of each refresh and after each
     * search. When it is false, the adapter hides the thumbnail, new-flag and size views on every
     * row.
     */
    private boolean showVideoThumbs = true;
    /**
     * Guards refreshContents. Refresh, search and sync tasks set it to true before their worker
     * runs and back to false when they finish or are cancelled. A refresh requested during any of
     * them is dropped, not queued.
     */
    private boolean loading = false;
    /**
     * Posts the delayed search and scroll work back onto the looper of the thread that constructed
     * the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Created in setUpViews with this fragment as its load listener. The adapter draws every
     * thumbnail through it, and onDestroy stops it.
     */
    public RoundedImageLoader imageLoader = null;
    /**
     * Registered on the host activity in setUpViews. The refresh-type actions reload the list. The
     * new-flag action clears the flag on the item whose id arrives in the ContentHid extra.
     */
    private final BroadcastReceiver contentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            if(intent != null)
            {
                action = intent.getAction();
                if("com.lornelio.moviebox.refresh.content.list".equals(action) ||
                        "com.lornelio.moviebox.add.content.finished".equals(action) ||
                        "com.lornelio.moviebox.device.regist.success".equals(action) ||
                        "com.lornelio.moviebox.did.purchase.hide.advertisement".equals(action) ||
                        "com.lornelio.moviebox.refresh.playlist.detail".equals(action))
                {
                    refreshContents();
                }
                else if("com.lornelio.moviebox.refresh.new.flag".equals(action))
                {
                    // ClearNewFlagTask takes its id through the AsyncTask varargs array. With
                    // searchByHid true it finds the item by id, so the position argument 0 is not
                    // read.
                    String[] hid = new String[1];
                    hid[0] = intent.getStringExtra("ContentHid");
                    AppUtils.executeTask(new ClearNewFlagTask(ContentListFragment.this, true, 0), hid);
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = ContentListBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // View setup runs only here, after inflation, because setUpViews reads the binding's child
        // views.
        setUpViews();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        imageLoader.stopLoading();
        
        try
        {
            // Unregistering a receiver that was never registered throws; the exception is only
            // logged so that the rest of destruction continues.
            getBaseActivity().unregisterReceiver(contentReceiver);
        }
        catch (Exception e)
        {
            Log.e("onDestroy", "Error: ", e);
        }
    }
    
    private void setUpViews()
    {
        IntentFilter filter;
        initToolbar();
        
        // These are the same six actions that onReceive tests, so adding an action means adding it
        // in both places.
        filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.refresh.content.list");
        filter.addAction("com.lornelio.moviebox.add.content.finished");
        filter.addAction("com.lornelio.moviebox.device.regist.success");
        filter.addAction("com.lornelio.moviebox.did.purchase.hide.advertisement");
        filter.addAction("com.lornelio.moviebox.refresh.new.flag");
        filter.addAction("com.lornelio.moviebox.refresh.playlist.detail");
        
        // RECEIVER_NOT_EXPORTED (API 33 on) limits delivery to broadcasts from this app. The
        // receiver is registered on the activity, so onDestroy has to unregister it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getBaseActivity().registerReceiver(contentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getBaseActivity().registerReceiver(contentReceiver, filter, AppUtils.receiverPermission(getBaseActivity()), null);
        
        // Thumbnail folders are created before any import or cover extraction writes files into
        // them.
        StorageHelper.getInstance(MovieBoxApplication.getInstance()).createThumbDirs();
        searchEdit = binding.searchBar.findViewById(R.id.search_edit);
        // Each edit shows the search panel only while the field is empty, and each completed edit
        // starts a refresh filtered by the new text.
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                setPanelVisible(s.toString().isEmpty());
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                setPanelVisible(s.toString().isEmpty());
                refreshContents();
            }
        });
        
        // Search stays disabled until refreshAdapter finds at least one real item or a query
        // already typed.
        searchEdit.setEnabled(false);
        panelLayout = binding.searchBar.findViewById(R.id.search_panel);
        loadingLayout = binding.loadingLayout;
        statusText = binding.statusText;
        imageLoader = new RoundedImageLoader(context, R.drawable.content_thumb_icon, this);
        setPanelVisible(true);
        // Posts the first load 500 ms later. setUpRecyclerView runs synchronously before the post
        // fires, so the adapter exists when SearchContentsTask delivers results.
        scheduleSearch();
        setUpRecyclerView();
        // At this point contents is still empty, so this hides the tab badge and clears the
        // launcher badge until the first load recounts new items.
        updateNewBadge();
        // The 2 s delay gives the 500 ms search time to fill contents first. canAccessAllUris
        // checks only items already loaded and returns true for an empty list, in which case
        // nothing happens.
        new Handler().postDelayed(this::checkContentUris, 2000);
    }
    
    /**
     * Reopens every content URI in the list. If any of them fails, restoreFolderPermission either
     * passes the saved folder URI back to the application or asks the user to pick a folder.
     */
    private void checkContentUris()
    {
        try
        {
            if(canAccessAllUris())
            {
                return;
            }
            else
            {
                restoreFolderPermission();
            }
        }
        catch (Exception e)
        {
            Log.e("init", "Error: ", e);
        }
    }
    
    private void setUpRecyclerView()
    {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        binding.recyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        binding.recyclerView.setItemAnimator(itemAnimator);
        adapter = new ContentAdapter();
        binding.recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
    }
    
    private void startSortActivity()
    {
        Intent intent = new Intent(context, SortActivity.class);
        startActivity(intent);
    }
    
    /**
     * Acts only on Android 10 and later; on older versions the method does nothing. An empty
     * folder_uri preference leads to the folder-choice dialog; otherwise the saved tree URI is
     * handed to the application's traverseDirectory.
     */
    private void restoreFolderPermission()
    {
        try
        {
            String uriString;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                uriString = PrefsHelper.getStringPref(MovieBoxApplication.getInstance(), "MovieBox", "folder_uri", "");
                if(TextUtils.isEmpty(uriString))
                {
                    showPermissionDialog();
                }
                else
                {
                    MovieBoxApplication.getInstance().traverseDirectory(Uri.parse(uriString));
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("grantFolderPermission", "Error: ", ex);
        }
    }
    
    private void loadThumbSetting()
    {
        // Defaults to true when the preference has never been written.
        showVideoThumbs = PrefsHelper.getBooleanPref(context, "MovieBox", "VideoThumbDisplay", true);
    }
    
    /**
     * Completion callback for convertToMp3. title carries the mp3 file name built there, and hid
     * is the fresh id whose temp folder holds temp.mp3 on Android 11 and later. On failure the
     * file at outputPath is deleted.
     */
    private void onMp3Converted(String outputPath, String tempPath, String title, boolean replaceOriginal, String hid, FFmpegSession session)
    {
        // 로딩창을 제거한다.
        getBaseActivity().dismissLoading();
        if (ReturnCode.isSuccess(session.getReturnCode()))
        {
            // The item passed on is the selectedItem field as it stands when FFmpeg finishes.
            finishMp3Conversion(outputPath, tempPath, title, replaceOriginal, selectedItem, hid);
        }
        else
        {
            StorageHelper.getInstance(context).deleteFile(new File(outputPath));
        }
    }
    
    /**
     * Completion callback for convertToMp4. hid here is the folder path that contains the source
     * index.m3u8, and finishMp4Conversion deletes that folder on success.
     */
    private void onMp4Converted(String outputPath, String tempPath, String hid, FFmpegSession session)
    {
        // 로딩창을 종료시킨다.
        getBaseActivity().dismissLoading();
        if (ReturnCode.isSuccess(session.getReturnCode()))
        {
            finishMp4Conversion(outputPath, tempPath, hid);
        }
        else
        {
            StorageHelper.getInstance(context).deleteFile(new File(outputPath));
        }
    }
    
    private void scrollToItemDelayed(ContentItemData data)
    {
        scrollToContentDelayed(data.getTitle());
    }
    
    /**
     * Updates the existing row in place to point at the converted mp4. On Android 11 and later
     * FFmpeg wrote to tempPath, so the result is copied into Downloads, metadata is read back from
     * the new URI, and the row's path, URI and cover fields are updated. Below Android 11 FFmpeg
     * wrote straight to outputPath, so only the cover is refreshed and a media scan is requested.
     * Any exception returns early, which leaves the m3u8 folder in place.
     */
    private void finishMp4Conversion(String outputPath, String tempPath, String hid)
    {
        ContentItemData tempData;
        Uri resultUri;
        String uriPath;
        try
        {
            // 변환된 mp4 데이터베이스에 추가한다.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // The file name after the last slash becomes the Downloads display name. For
                // example, /d/Show.mp4 gives Show.mp4.
                uriPath = outputPath.substring(outputPath.lastIndexOf("/") + 1);
                resultUri = MediaFiles.saveToDownloads(context, new FileInputStream(tempPath), uriPath);
                // A null URI means the copy into Downloads failed. The temp folder is removed, and
                // the row and the original folder are left unchanged.
                if(resultUri == null)
                {
                    StorageHelper.getInstance(context).deleteFolder(new File(StorageHelper.getInstance(context).getTempPath(selectedItem.getTitle())));
                    return;
                }
                
                tempData = MediaFiles.loadItemData(context, resultUri, selectedItem.getTitle(), uriPath);
                selectedItem.setBackdropUrl(resultUri.toString());
                selectedItem.setScore(tempData.getScore());
                selectedItem.setAuthor(tempData.getAuthor());
                selectedItem.setGenreIds(tempData.getGenreIds());
                selectedItem.setCoverUrl(tempData.getCoverUrl());
                // In this list the rating field holds the file size. It is measured on the temp
                // file, which is deleted two lines further down.
                selectedItem.setRating(StorageHelper.getInstance(MovieBoxApplication.getInstance()).getFileSize(tempPath));
                PlaylistStore.getInstance(context).updateContentFields(selectedItem.getTitle(), outputPath, selectedItem.getBackdropUrl(), selectedItem.getAuthor(), true);
                // The temp folder is named by the item id, the same id convertToMp4 used to create
                // it.
                StorageHelper.getInstance(context).deleteFolder(new File(StorageHelper.getInstance(context).getTempPath(selectedItem.getTitle())));
            }
            else
            {
                // 동영상이 섬네일을 가지고 있지 않을 때에는 동영상 정보를 다시 읽는다.
                File coverFile = new File(selectedItem.getAuthor());
                if(!coverFile.exists())
                {
                    tempData = MediaFiles.loadMetadataFromPath(context, outputPath, selectedItem.getTitle());
                    selectedItem.setAuthor(tempData.getAuthor());
                }
                
                PlaylistStore.getInstance(context).updateContentFields(selectedItem.getTitle(), outputPath, "", selectedItem.getAuthor(), true);
                // Asks the media scanner to index the new file so that other apps can see it. This
                // runs only on the pre-Android 11 path.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath));
                context.sendBroadcast(scanIntent);
            }
        }
        catch (Exception ex)
        {
            return;
        }
        
        // 변환된 동영상이 들어 있던 폴더를 삭제한다.
        StorageHelper.getInstance(context).deleteFolder(new File(hid));
        refreshContents();
    }
    
    /**
     * Turns selectedItem into the mp3 row. With replaceOriginal the source row is deleted and a
     * deletion broadcast is sent, then the same object is inserted again under its old id. Without
     * it, the object gets a fresh id from generateHid, so the original row stays and a second row
     * is inserted. The object is changed in place, so the in-memory item carries the new values
     * until the next reload. Here, uriPath receives the mp3 file name.
     */
    private void finishMp3Conversion(String outputPath, String tempPath, String uriPath, boolean replaceOriginal,
                             ContentItemData selectedItem, String hid)
    {
        Intent intent;
        ArrayList<String> tags;
        ArrayList<ContentItemData> deletedItems;
        Uri resultUri;
        try
        {
            // 데이터베이스에서 원본을 삭제한다.
            if(replaceOriginal)
            {
                deletedItems = new ArrayList<>();
                deletedItems.add(selectedItem);
                PlaylistStore.getInstance(context).deleteContents(deletedItems);
                intent = new Intent("com.lornelio.moviebox.contents.deleted");
                intent.putParcelableArrayListExtra("PlayData", deletedItems);
                sendLocalBroadcast(intent);
            }
            else
            {
                selectedItem.setTitle(PlaylistStore.getInstance(context).generateHid());
            }
            
            // 변환된 mp3 데이터베이스에 추가한다.
            tags = new ArrayList<>();
            tags.add(outputPath);
            selectedItem.setTags(tags);
            selectedItem.setEpisodeCount(1);
            // The author and coverUrl fields both get the literal "audio". The adapter and
            // openItem test these fields with contains("audio"), so the row is drawn and grouped
            // as audio without a real cover file.
            selectedItem.setAuthor("audio");
            selectedItem.setCoverUrl("audio");
            // The display name is the file name without its extension. For example, /m/Song
            // (1).mp3 gives "Song (1)".
            selectedItem.setSummary(outputPath.substring(outputPath.lastIndexOf("/") + 1, outputPath.lastIndexOf(".")));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                resultUri = MediaFiles.saveToDownloads(context, new FileInputStream(tempPath), uriPath);
                if(resultUri == null)
                {
                    // The temp folder is named by hid, the same fresh id convertToMp3 created it
                    // with.
                    StorageHelper.getInstance(context).deleteFolder(new File(StorageHelper.getInstance(context).getTempPath(hid)));
                    return;
                }
    
                selectedItem.setBackdropUrl(resultUri.toString());
                selectedItem.setRating(StorageHelper.getInstance(MovieBoxApplication.getInstance()).getFileSize(tempPath));
                StorageHelper.getInstance(context).deleteFolder(new File(StorageHelper.getInstance(context).getTempPath(hid)));
            }
            else
            {
                selectedItem.setRating(StorageHelper.getInstance(MovieBoxApplication.getInstance()).getFileSize(outputPath));
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath));
                context.sendBroadcast(scanIntent);
            }
    
            // Inserted with an empty second argument; importFile passes the file's formatted
            // modification date in that position.
            PlaylistStore.getInstance(context).insertContent(selectedItem, "");
            refreshContents();
            // The 1 s delay lets the refresh task replace contents before scrollToContent searches
            // it for the id; scrollToItemDelayed then adds another 10 ms.
            handler.postDelayed(() -> scrollToItemDelayed(selectedItem), 1000);
        } catch (Exception ex) {
            Log.e("ContentItemData", "Error: ", ex);
        }
    }
    
    /**
     * isInAppBrowsing is set by setLoadingVisible(true) while a sync or delete task runs, so the
     * sort screen cannot open during those tasks.
     */
    private void onSortClicked(View view)
    {
        // In-App Browsing 중일 때에는 처리하지 않는다.
        if(MovieBoxApplication.getInstance().isInAppBrowsing())
            return;
        
        startSortActivity();
    }
    
    /**
     * Unlike refreshContents, this search is not gated by loading, and SearchContentsTask empties
     * contents before it queries.
     */
    private void searchContents()
    {
        AppUtils.executeTask(new SearchContentsTask(this), searchEdit.getText().toString());
    }
    
    /**
     * Registers one file or HLS folder from a storage root as a new store row. The internal .temp,
     * .thumb and albumlist entries are skipped. When sanitizeFileName changes the name, the file
     * is first renamed on disk. Folders become playlist rows, .mp4 and .mp3 files get their
     * metadata read, and any other file is kept only if getMimeTypeByName recognises it. Every
     * failure is logged and leaves no row.
     */
    private static void importFile(Context context, File file)
    {
        if(context == null || file == null || !file.exists())
            return;
        
        String fileName = file.getName();
        String filePath = file.getAbsolutePath();
        String parentDir = file.getParent();
        
        if(fileName.equals(".temp"))
            return;
        
        if(fileName.equals(".thumb"))
            return;
        
        if(fileName.equals("albumlist"))
            return;
        
        String newFileName;
        try
        {
            newFileName = StorageHelper.getInstance(context).sanitizeFileName(fileName);
            // The comparison ignores case, so if sanitizing changes only letter case, the file
            // keeps its original name.
            if(!fileName.equalsIgnoreCase(newFileName))
            {
                File newFile = new File(parentDir, newFileName);
                StorageHelper.getInstance(context).moveFile(file, newFile);
                // The path is rebuilt from the parent and the new name so that the stored tag and
                // the scan point at the renamed file.
                filePath = parentDir + "/" + newFileName;
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
                context.sendBroadcast(scanIntent);
            }
            else
            {
                newFileName = fileName;
            }
        }
        catch (Exception ex)
        {
            Log.e("newFileName", "Error: ", ex);
            return;
        }
        
        boolean isM3u8 = false;
        float duration = 0;
        File[] children;
        File child;
        if(file.isDirectory())
        {
            children = file.listFiles();
            // A folder is treated as a playlist only if it has more than one child and one of them
            // is named index.m3u8. The loop stops at the first match, and a duration that fails to
            // parse stays 0.
            if(children != null && children.length > 1)
            {
                for (File value : children)
                {
                    if(value.getName().equals("index.m3u8"))
                    {
                        isM3u8 = true;
                        try
                        {
                            duration = PlaylistFiles.getPlaylistDuration(value);
                        }
                        catch (Exception ex)
                        {
                            Log.e("duration", "Error: ", ex);
                        }
                        
                        break;
                    }
                }
            }
        }
        
        // The new id becomes the row's title and also the name of its cover file, hid.jpg.
        String hid = PlaylistStore.getInstance(context).generateHid();
        String coverPath;
        try
        {
            ContentItemData newData;
            if(isM3u8)
            {
                newData = new ContentItemData();
                newData.setScore(duration);
                
                long size = 0;
                children = file.listFiles();
                if(children != null)
                {
                    for (File value : children)
                    {
                        child = value;
                        // The playlist index, the key file and subfolders do not count toward the
                        // size. For example, three 1 MiB segments give a rating of 3145728.
                        if(child.getName().equals("index.m3u8") || child.getName().equals("index.key") || child.isDirectory())
                            continue;
                        
                        size += child.length();
                        // Segments whose absolute path, folder included, contains 0000 provide the
                        // cover. Every such match overwrites the same hid.jpg and the author
                        // field, so the last match in listFiles order wins.
                        if(child.getAbsolutePath().contains("0000"))
                        {
                            Bitmap cover = BitmapHelper.loadVideoFrame(child.getAbsolutePath());
                            if(cover != null)
                            {
                                String coverPageName = hid + ".jpg";
                                coverPath = StorageHelper.getInstance(context).getThumbFilePath(coverPageName);
                                BitmapHelper.saveBitmap(cover, false, coverPath, context);
                                newData.setAuthor(coverPath);
                                // The bitmap is recycled once it is saved to disk, so its pixel
                                // memory is released right away.
                                if(!cover.isRecycled())
                                    cover.recycle();
                            }
                            else
                            {
                                // When no frame can be decoded, author holds the HLS MIME list
                                // instead of a file path.
                                newData.setAuthor("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
                            }
                        }
                    }
                }
                
                newData.setRating(size);
                ArrayList<String> tags = new ArrayList<>();
                // The path tag points at index.m3u8 inside the folder, and the display name is the
                // folder name.
                tags.add(filePath + "/index.m3u8");
                newData.setTags(tags);
                newData.setSummary(newFileName);
                newData.setCoverUrl("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
            }
            else
            {
                // Both .mp4 and .mp3 files get metadata from loadMetadataFromPath. mp4 rows keep
                // the cover and MIME it returns. mp3 and all other files then have coverUrl and
                // author overwritten with the MIME type from the file name, and an empty MIME type
                // means the file is not registered.
                if(StorageHelper.getInstance(context).hasExtension(newFileName, ".mp4"))
                {
                    newData = MediaFiles.loadMetadataFromPath(context, filePath, hid);
                }
                else
                {
                    if(StorageHelper.getInstance(context).hasExtension(newFileName, ".mp3"))
                    {
                        newData = MediaFiles.loadMetadataFromPath(context, filePath, hid);
                    }
                    else
                    {
                        newData = new ContentItemData();
                    }
                    
                    coverPath = StorageHelper.getInstance(context).getMimeTypeByName(newFileName);
                    if(TextUtils.isEmpty(coverPath)) return;
                    newData.setCoverUrl(coverPath);
                    newData.setAuthor(coverPath);
                }
                
                // The display name drops the extension. A name without a dot would make substring
                // throw; the catch below logs it and no row is inserted.
                newData.setSummary(newFileName.substring(0, newFileName.lastIndexOf(".")));
                ArrayList<String> tags = new ArrayList<>();
                tags.add(filePath);
                newData.setTags(tags);
            }
            
            newData.setTitle(hid);
            // The file's modification time, formatted by DateFormatter, is passed as the second
            // insertContent argument.
            coverPath = DateFormatter.format(new Date(file.lastModified()));
            PlaylistStore.getInstance(context).insertContent(newData, coverPath);
        }
        catch (Exception ex)
        {
            Log.e("m3u8", "Error: ", ex);
        }
    }
    
    /**
     * Finds the row whose id equals hid, rebinds the adapter, and smooth-scrolls only when the
     * target is at or past the last visible row, or at or before the first. A list with zero or
     * one entries, such as only the banner placeholder, scrolls to the last adapter position
     * instead.
     */
    private void scrollToContent(String hid)
    {
        try
        {
            if (contents != null && contents.size() > 1)
            {
                int position = -1;
                // 재생파일 검색
                for (int i = 0; i < contents.size(); i++)
                {
                    if(hid.equals(contents.get(i).getTitle()))
                    {
                        position = i;
                        break;
                    }
                }
    
                refreshAdapter();
                // 재생파일의 위치를 Scrolling 한다.
                LinearLayoutManager layoutManager = (LinearLayoutManager) binding.recyclerView.getLayoutManager();
                if(layoutManager == null) return;
                // Both checks can fire. For example, a target at 20 with rows 5 to 12 visible
                // triggers only the first; a target at 2 triggers only the second.
                if(position >= layoutManager.findLastVisibleItemPosition())
                {
                    binding.recyclerView.smoothScrollToPosition(position);
                }
    
                if(position <= layoutManager.findFirstVisibleItemPosition())
                {
                    binding.recyclerView.smoothScrollToPosition(position);
                }
            }
            else  // 목록이 아직 작성안되였을때 처리한다.
            {
                refreshAdapter();
                if(binding.recyclerView.getLayoutManager() != null)
                {
                    binding.recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("updatePosition", "Error: ", ex);
        }
    }
    
    private void scrollToContentDelayed(String hid)
    {
        // Posting through the handler makes the scroll run in a later message, after the caller
        // returns.
        handler.postDelayed(() -> scrollToContent(hid), 10);
    }
    
    /**
     * The field is assigned before execution because onCancel and the move helpers read
     * moveTask.isCancelled() while the task runs.
     */
    private void startMoveFilesTask()
    {
        moveTask = new MoveFilesTask();
        AppUtils.executeTask(moveTask);
    }
    
    /**
     * Runs on the MoveFilesTask worker thread. With data null it only copies the file;
     * moveFolderContents uses this for HLS segments, whose old folder is deleted afterwards. With
     * data it moves the file, moves the thumbnail into the thumb folder under the same name,
     * updates the row's path and advances the progress dialog. It does nothing if the source is
     * missing, either path is a directory, or the task was cancelled.
     */
    private void moveSingleFile(ContentItemData data, File sourceFile, File destFile) throws IOException
    {
        String coverFileName = null;
        File oldThumbFile;
        File newThumbFile;
        if (sourceFile.exists() && !sourceFile.isDirectory() && !destFile.isDirectory() && !moveTask.isCancelled())
        {
            if (data == null)
            {
                StorageHelper.getInstance(context).copyFile(sourceFile, destFile);
            }
            else
            {
                // Dialog updates are posted to the UI thread because this method runs on the
                // worker thread.
                getBaseActivity().runOnUiThread(() -> showProcessingFile(destFile));
                StorageHelper.getInstance(context).moveFileIfCopied(sourceFile, destFile);
                // 썸네일을 이동한다.
                coverFileName = data.getAuthor();
                if (!TextUtils.isEmpty(coverFileName))
                {
                    oldThumbFile = new File(coverFileName);
                    if (oldThumbFile.isFile() && oldThumbFile.exists())
                    {
                        // Only the thumbnail's file name is kept and placed in the current thumb
                        // folder. For example, /old/thumbs/abc.jpg becomes <thumb dir>/abc.jpg.
                        String thumbFileName = coverFileName.substring(coverFileName.lastIndexOf("/") + 1);
                        newThumbFile = new File(StorageHelper.getInstance(context).getThumbFilePath(thumbFileName));
                        StorageHelper.getInstance(context).moveFileIfCopied(oldThumbFile, newThumbFile);
                        data.setAuthor(newThumbFile.getAbsolutePath());
                    }
                }
                PlaylistStore.getInstance(context).updateContentFields(data.getTitle(), destFile.getAbsolutePath(), "", data.getAuthor(), false);
                getBaseActivity().runOnUiThread(this::updateProcessingProgress);
            }
        }
    }
    
    private void showProcessingFile(File file)
    {
        // The progress dialog shows the destination file name without its extension.
        processingDialog.setStatus(StorageHelper.getInstance(context).removeExtension(file.getName()));
    }
    
    private void updateProcessingProgress()
    {
        // The dialog's total is set to the number of rows by MoveFilesTask, and each processed row
        // adds one step.
        processingDialog.increment();
    }
    
    /**
     * Moves an HLS folder. It relocates the folder's thumbnail, points the row at
     * destFolder/index.m3u8 before any segment is copied, and then copies each plain file through
     * moveSingleFile with null data; subfolders are skipped. Both folders have to exist already,
     * so MoveFilesTask creates the destination before calling this.
     */
    private void moveFolderContents(ContentItemData data, File sourceFolder, File destFolder) throws IOException
    {
        String coverFileName;
        File oldThumbFile;
        File newThumbFile;
        if (sourceFolder.isDirectory() && destFolder.isDirectory() && !moveTask.isCancelled())
        {
            File[] partFiles = sourceFolder.listFiles();
            // 썸네일을 이동한다.
            coverFileName = data.getAuthor();
            if (!TextUtils.isEmpty(coverFileName))
            {
                oldThumbFile = new File(coverFileName);
                if (oldThumbFile.isFile() && oldThumbFile.exists())
                {
                    String thumbFileName = coverFileName.substring(coverFileName.lastIndexOf("/") + 1);
                    newThumbFile = new File(StorageHelper.getInstance(context).getThumbFilePath(thumbFileName));
                    StorageHelper.getInstance(context).moveFileIfCopied(oldThumbFile, newThumbFile);
                    data.setAuthor(newThumbFile.getAbsolutePath());
                }
            }
            coverFileName = "index.m3u8";
            PlaylistStore.getInstance(context).updateContentFields(data.getTitle(), destFolder.getAbsolutePath() + "/" + coverFileName, "", data.getAuthor(), false);
            if (partFiles != null)
            {
                File tempSrc;
                File tempDest;
                for (File tempFile : partFiles)
                {
                    if (tempFile.isFile())
                    {
                        tempSrc = tempFile;
                        tempDest = new File(destFolder.getPath() + File.separator + tempFile.getName());
                        moveSingleFile(null, tempSrc, tempDest);
                    }
                }
            }
        }
    }
    
    /**
     * Handles the "play" menu choice. It clears the new flag, then takes the type from the
     * coverUrl MIME, or failing that from the path and author, retrying with a MIME derived from
     * the name when the first result is -1. Types 0 and 7 open as video and 1 to 4 go to the
     * spreadsheet, Word, PDF and image openers; any other type does nothing. Unlike openItem, it
     * neither offers m3u8 conversion nor builds a play queue.
     */
    private void openSelectedContent()
    {
        String playPath;
        int fileType;
        Uri fileUri;
        
        // New Flag를 제거한다.
        if(selectedItem.getEpisodeCount() == 1)
        {
            AppUtils.executeTask(new ClearNewFlagTask(this, true, 0), selectedItem.getTitle());
        }
        
        playPath = selectedItem.getBackdropUrl();
        String filePath = "";
        if (selectedItem.getTags() != null && !selectedItem.getTags().isEmpty())
            filePath = selectedItem.getTags().get(0);
        // Mime 형식을 Get한다.
        if(!TextUtils.isEmpty(selectedItem.getCoverUrl()))
        {
            fileType = StorageHelper.getInstance(context).getTypeByMime(selectedItem.getCoverUrl());
        }
        else if(!TextUtils.isEmpty(filePath))
        {
            fileType = StorageHelper.getInstance(context).getTypeByFile(filePath, selectedItem.getAuthor());
            if(fileType == -1)
            {
                selectedItem.setAuthor(StorageHelper.getInstance(context).getMimeTypeByName(filePath));
                fileType = StorageHelper.getInstance(context).getTypeByFile(filePath, selectedItem.getAuthor());
            }
        }
        else
        {
            return;
        }
        
        try
        {
            // FileProvider로부터 파일 Content Uri를 얻는다.
            if(!TextUtils.isEmpty(playPath))
            {
                fileUri = Uri.parse(playPath);
            }
            else
            {
                // A stored content URI is used when present; otherwise the path is wrapped by the
                // FileProvider whose authority is the package name plus ".provider", which has to
                // match the provider declared in the manifest.
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
            }
            
            switch (fileType)
            {
                case 0:
                case 7:
                    FileIntents.openVideo(context, fileUri);
                    break;
                case 1:
                    FileIntents.openSpreadsheet(context, fileUri);
                    break;
                case 2:
                    FileIntents.openWordDocument(context, fileUri);
                    break;
                case 3:
                    FileIntents.openPdf(context, fileUri);
                    break;
                case 4:
                    FileIntents.openImage(context, fileUri);
                    break;
            }
        }
        catch (SecurityException ex)
        {
            Log.e("FileProvider", "Error: ", ex);
        }
    }
    
    private void startAddContentActivity()
    {
        // 저장매체접근권한검사
        Intent intent;
        // A non-null result means at least one storage permission is still missing, so a
        // permission request is sent instead of opening the picker.
        if(FileIntents.getMissingStoragePermissions(context) != null)
        {
            requestStoragePermission();
            return;
        }
        
        // 콘텐츠등록화면으로 넘어간다.
        intent = new Intent();
        intent.setClass(context, MediaPickerActivity.class);
        intent.putExtra("MediaPickerType", 23415);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
    
    /**
     * The current search text is the filter. The call is ignored while another load holds loading
     * true.
     */
    private void refreshContents()
    {
        if(loading)
            return;
        
        AppUtils.executeTask(new RefreshContentsTask(this), searchEdit.getText().toString());
    }
    
    /**
     * Hands contents to the adapter, which may insert the banner placeholder into that same list.
     * Search is then enabled if a real item exists or a query is already typed, so a search that
     * returns nothing can still be edited.
     */
    private void refreshAdapter()
    {
        if(adapter != null)
        {
            adapter.setItems(contents);
            if (contents != null)
            {
                searchEdit.setEnabled(countContents() > 0 || !searchEdit.getText().toString().isEmpty());
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * type is the label the user chose. Equality with the synchronize string selects a full sync
     * (true) over importing only unregistered files (false). On Android 11 and later the user
     * chooses a folder through MediaPickerActivity instead of SyncContentsTask scanning fixed
     * paths.
     */
    private void handleStoragePermissionOption(String type)
    {
        if (FileIntents.getMissingStoragePermissions(context) != null)
        {
            requestStoragePermission();
            return;
        }
        
        // 저장매체접근권한이 부여된 경우 동기화화면으로 넘어간다.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            showMediaPickerDialog(type.equals(MovieBoxApplication.getInstance().getString(R.string.synchronize)));
            return;
        }
        
        AppUtils.executeTask(new SyncContentsTask(this), type.equals(MovieBoxApplication.getInstance().getString(R.string.synchronize)));
    }
    
    /**
     * Refuses to rename the item the application currently treats as playing (the same id) and
     * shows a toast instead. The dialog is pre-filled with the item's display name, which has no
     * extension.
     */
    private void showRenameDialog()
    {
        ContentItemData tempData;
        // 기존에 열린 이름창이 있으면 닫는다.
        try
        {
            if(renameDialog != null)
            {
                renameDialog.dismiss();
                renameDialog = null;
            }
            
            tempData = MovieBoxApplication.getInstance().getCurrentContent();
            if(tempData != null)
            {
                String hid = tempData.getTitle();
                if(!TextUtils.isEmpty(hid) && hid.equals(selectedItem.getTitle()))
                {
                    String message = MovieBoxApplication.getInstance().getString(R.string.cannot_rename_content);
                    AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
                    return;
                }
            }
            
            renameDialog = new TextInputDialog(context, R.style.AppTheme, MovieBoxApplication.getInstance().getString(R.string.rename), selectedItem.getSummary(), new RenameListener()
            {
                @Override
                public void onRename(String newName)
                {
                    if(renameDialog != null)
                    {
                        renameDialog.dismiss();
                        renameDialog = null;
                    }
                    
                    renameContent(newName);
                }
                
                @Override
                public void onCancel()
                {
                    if(renameDialog != null)
                    {
                        renameDialog.dismiss();
                        renameDialog = null;
                    }

                    // Cancelling also clears selectedItem, so a later action has to choose its
                    // item again.
                    selectedItem = null;
                }
            });
            
            renameDialog.show();
            Window window = renameDialog.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception ex)
        {
            Log.e("rename", "Error: ", ex);
        }
    }
    
    private void requestStoragePermission()
    {
        Intent intent = new Intent("com.lornelio.moviebox.request.storage.permission");
        sendLocalBroadcast(intent);
        // The storage folders are created right after the request broadcast is sent.
        StorageHelper.getInstance(context).createDirectories();
    }
    
    /**
     * Called from the toolbar title action. Outside selection mode, or with nothing pending, it
     * opens the edit menu. In selection mode it copies the current ContentSelection: an empty copy
     * just leaves selection mode, pendingAction 1 opens ContentToPlaylistActivity with the items,
     * and any other value deletes them.
     */
    private void onSelectionConfirmed()
    {
        if(selectionMode && pendingAction >= 0)
        {
            final ArrayList<ContentItemData> selectedItems = new ArrayList<>(ContentSelection.getInstance().getSelected());
            if(selectedItems.isEmpty())
            {
                exitSelectionMode();
                return;
            }
            
            final Intent intent = new Intent(context, ContentToPlaylistActivity.class);
            intent.putParcelableArrayListExtra("SelectedContents", selectedItems);
            if(pendingAction == 1)
            {
                startActivity(intent);
            }
            else
            {
                deleteItems(selectedItems);
            }
            
            // Selection marks are stored in each item's viewCount, so all of them are reset before
            // the mode ends.
            for (int i = 0; i < contents.size(); i++)
            {
                contents.get(i).setViewCount(0);
            }
            
            exitSelectionMode();
        }
        else
        {
            showIOSEditDialog();
        }
    }
    
    /**
     * Counts items whose episodeCount is 1, the same value ClearNewFlagTask resets to 0, and shows
     * the count on the first tab's badge and the launcher badge. For example, 3 new items show 3
     * on both badges. A count of zero hides the tab badge and removes the launcher badge.
     */
    private void updateNewBadge()
    {
        if(contents == null || contents.isEmpty())
        {
            hideNewBadge();
            updateBadge(context, 0);
            return;
        }
        
        int sum = 0;
        for (int i = 0; i < contents.size(); i++)
        {
            if (contents.get(i).getEpisodeCount() == 1)
                sum++;
        }
        
        if(sum > 0)
        {
            MovieBoxApplication.getInstance().getMainActivity().tabBadge0.setNumber(sum);
            MovieBoxApplication.getInstance().getMainActivity().tabBadge0.setVisible(true);
            updateBadge(context, sum);
        }
        else
        {
            hideNewBadge();
            updateBadge(context, 0);
        }
    }
    
    private void onDataChanged()
    {
        refreshAdapter();
    }
    
    /**
     * A null loadingLayout means setUpViews has not run yet. The search is also skipped while
     * in-app browsing is on, which setLoadingVisible(true) sets, so callers have to clear the
     * loading overlay first.
     */
    private void scheduleSearch()
    {
        if (loadingLayout == null) return;
        // In-App Browsing 중이면 처리하지 않는다.
        if(MovieBoxApplication.getInstance().isInAppBrowsing())
            return;
        
        handler.postDelayed(this::searchContents, 500);
    }
    
    /**
     * Couples the loading overlay to the application-wide in-app-browsing flag, which blocks
     * sorting, the toolbar title action and scheduleSearch while the overlay is visible.
     */
    private void setLoadingVisible(boolean visible)
    {
        loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        MovieBoxApplication.getInstance().setInAppBrowsing(visible);
    }
    
    /**
     * With true it always enables the title action. With false (an item was just deselected) it
     * enables it only if some item is still marked. It never disables the action.
     */
    private void updateNavigation(boolean isFalse)
    {
        if(isFalse)
        {
            getBaseActivity().updateTitleState(true);
            return;
        }
        
        for(int i = 0; i < contents.size(); i++)
        {
            if(contents.get(i).getViewCount() == 1)
            {
                getBaseActivity().updateTitleState(true);
                break;
            }
        }
    }
    
    /**
     * Tap handler for a normal row. The type is worked out as in openSelectedContent, and type 7
     * asks to convert to mp4 instead of opening. For any other type it builds a queue of same-kind
     * items in list order and finds the tapped item's index in it, so the player and the image
     * viewer can page through the queue.
     */
    private void openItem(ContentItemData data)
    {
        String playPath;
        playPath = data.getBackdropUrl();
        final String filePath = (data.getTags() != null && !data.getTags().isEmpty()) ? data.getTags().get(0) : "";
        int fileType;
        if(!TextUtils.isEmpty(data.getCoverUrl()))
        {
            fileType = StorageHelper.getInstance(context).getTypeByMime(data.getCoverUrl());
        }
        else if(!TextUtils.isEmpty(filePath))
        {
            fileType = StorageHelper.getInstance(context).getTypeByFile(filePath, data.getAuthor());
            if(fileType == -1)
            {
                data.setAuthor(StorageHelper.getInstance(context).getMimeTypeByName(filePath));
                fileType = StorageHelper.getInstance(context).getTypeByFile(filePath, data.getAuthor());
            }
        }
        else
        {
            return;
        }
        
        // m3u8 자료는 mp4 변환여부를 확인한다.
        if(fileType == 7)
        {
            confirmConvertDialog(data);
            return;
        }
    
        // Playlist에서 재생할수 있는 콘텐츠목록을 작성한다.
        ArrayList<ContentItemData> consumables = new ArrayList<>();
        // matches is the index of the last item added, so starting at -1 makes the first added
        // item index 0.
        int matches = -1;
        // Takes the value of matches when the loop reaches the tapped id. For example, if two
        // earlier videos were added, the tapped video becomes index 2 and consumables[2] is that
        // video.
        int selectedIdx = 0;
        for (int i = 0; i < contents.size(); i++)
        {
            ContentItemData candidate = contents.get(i);
            // 광고 아이템은 제외한다.
            if(candidate.getPosition() == 1)
                continue;
            
            // author holds either a thumbnail path or a MIME string. When it is empty, it is
            // filled from coverUrl for URI-backed items or from the file name, and written back to
            // the item.
            String coverFilePath = candidate.getAuthor();
            if(TextUtils.isEmpty(coverFilePath))
            {
                if(!TextUtils.isEmpty(candidate.getBackdropUrl()))
                    coverFilePath = candidate.getCoverUrl();
                else
                    coverFilePath = StorageHelper.getInstance(context).getMimeTypeByName(candidate.getTags().get(0));
                if(TextUtils.isEmpty(coverFilePath)) continue;
                candidate.setAuthor(coverFilePath);
            }

            File coverFile = new File(coverFilePath);
            int candidateType = -1;
            // An existing author file is a real thumbnail, so the kind comes from coverUrl or the
            // path. Otherwise author is itself a MIME string and is matched by substring below.
            boolean exists = coverFile.exists();
            if(exists)
            {
                if(!TextUtils.isEmpty(candidate.getCoverUrl()))
                    candidateType = StorageHelper.getInstance(context).getTypeByMime(candidate.getCoverUrl());
                else
                    candidateType = StorageHelper.getInstance(context).getTypeByFile(candidate.getTags().get(0), coverFilePath);
            }

            // Video (0) accepts rows without a thumbnail file whose MIME mentions audio or video,
            // and rows with a thumbnail that do not resolve to image type 4. Document types 1, 2,
            // 3, 5 and 6 accept only rows without a thumbnail file, by MIME substring. Images (4)
            // accept an image MIME, or a thumbnail whose type is not 0 or 7.
            switch (fileType)
            {
                case 0:
                    if(!exists)
                    {
                        if(coverFilePath.contains("audio") || coverFilePath.contains("video"))
                        {
                            consumables.add(candidate);
                            matches++;
                        }
                    }
                    else if(candidateType != 4)
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                case 1:
                    // continue also skips the id check at the end of the loop body.
                    if(exists) continue;
                    if(coverFilePath.contains("excel") || coverFilePath.contains("spreadsheetml.sheet"))
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                case 2:
                    if(exists) continue;
                    if(coverFilePath.contains("msword") || coverFilePath.contains("wordprocessingml.document") ||
                            coverFilePath.contains("application/rtf"))
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                case 3:
                    if(exists) continue;
                    if(coverFilePath.contains("pdf"))
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                case 4:
                    if(!exists)
                    {
                        if(coverFilePath.contains("image"))
                        {
                            consumables.add(candidate);
                            matches++;
                        }
                    }
                    else if(candidateType != 0 && candidateType != 7)
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                case 5:
                    if(exists) continue;
                    if(coverFilePath.contains("ms-powerpoint") || coverFilePath.contains("presentationml.presentation"))
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                case 6:
                    if(exists) continue;
                    if(coverFilePath.contains("text"))
                    {
                        consumables.add(candidate);
                        matches++;
                    }
                    break;
                default:
                    break;
            }

            if(candidate.getTitle().equals(data.getTitle()))
            {
                selectedIdx = matches;
            }
        }

        // The item at selectedIdx has to be the tapped item. Otherwise, for example when the
        // tapped item's own MIME did not pass its type's filter, a broken-file message is shown
        // instead of opening anything.
        if(selectedIdx >= 0 && selectedIdx < consumables.size())
        {
            if(!data.getTitle().equals(consumables.get(selectedIdx).getTitle()))
            {
                String message = MovieBoxApplication.getInstance().getString(R.string.cannot_open_selected_content);
                getBaseActivity().showMessage(MovieBoxApplication.getInstance().getString(R.string.file_broken_title), message, true);
                return;
            }
        }
        else
        {
            String message = MovieBoxApplication.getInstance().getString(R.string.cannot_open_selected_content);
            getBaseActivity().showMessage(MovieBoxApplication.getInstance().getString(R.string.file_broken_title), message, true);
            return;
        }
    
        Uri fileUri;
        try
        {
            // Video and images hand the whole queue to the shared ContentSelection and pass only
            // the index in the intent; the document types open just the tapped file's URI. Type 7
            // never reaches this switch.
            switch (fileType)
            {
                case 0:
                    // The current content is recorded before the player starts; the adapter uses
                    // it to highlight the playing row.
                    MovieBoxApplication.getInstance().setCurrentContent(data);
                    sendLocalBroadcast(new Intent("com.lornelio.moviebox.select.content"));
                    ContentSelection.getInstance().setContents(consumables);
                    Intent intent = new Intent(context, MediaPlayerActivity.class);
                    intent.putExtra("PlayIdx", selectedIdx);
                    intent.putExtra("PlayFrom", "FromContent");
                    startActivity(intent);
                    break;
                case 1:
                    if(!TextUtils.isEmpty(playPath))
                    {
                        fileUri = Uri.parse(playPath);
                    }
                    else
                    {
                        fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
                    }

                    FileIntents.openSpreadsheet(context, fileUri);
                    break;
                case 2:
                    if(!TextUtils.isEmpty(playPath))
                    {
                        fileUri = Uri.parse(playPath);
                    }
                    else
                    {
                        fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
                    }

                    FileIntents.openWordDocument(context, fileUri);
                    break;
                case 3:
                    if(!TextUtils.isEmpty(playPath))
                    {
                        fileUri = Uri.parse(playPath);
                    }
                    else
                    {
                        fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
                    }

                    FileIntents.openPdf(context, fileUri);
                    break;
                case 4:
                    ContentSelection.getInstance().setContents(consumables);
                    Intent viewerIntent = new Intent(context, ImageViewerActivity.class);
                    viewerIntent.putExtra("PlayIdx", selectedIdx);
                    startActivity(viewerIntent);
                    break;
                case 5:
                    if(!TextUtils.isEmpty(playPath))
                    {
                        fileUri = Uri.parse(playPath);
                    }
                    else
                    {
                        fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
                    }

                    FileIntents.openPresentation(context, fileUri);
                    break;
                case 6:
                    if(!TextUtils.isEmpty(playPath))
                    {
                        fileUri = Uri.parse(playPath);
                    }
                    else
                    {
                        fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
                    }

                    FileIntents.openText(context, fileUri);
                    break;
                default:
                    return;
            }
        }
        catch (Exception ex)
        {
            Log.e("playMode", "Error: ", ex);
        }
    }
    
    public void openFolderPicker()
    {
        Intent intent = new Intent();
        intent.setClass(context, MediaPickerActivity.class);
        intent.putExtra("MediaPickerType", 44251);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
    
    /**
     * Imports every entry of the app folder and of the secondary storage folder, oldest first by
     * lastModified within each root. Entries that report a length of 0 are skipped. It returns
     * early when both roots are empty or cannot be listed.
     */
    public void importAllFiles(Context context)
    {
        // 모든 자료파일들을 읽는다.
        String moviePath = StorageHelper.getInstance(context).getMovieBoxDir();
        File movieDir = new File(moviePath);
        File[] movieFiles = movieDir.listFiles();
        String secondaryPath = StorageHelper.getInstance(context).getSecondaryStoragePath();
        File secondaryDir = new File(secondaryPath);
        File[] secondaryFiles = secondaryDir.listFiles();
        if((movieFiles == null || movieFiles.length == 0) && (secondaryFiles == null || secondaryFiles.length == 0))
            return;
        
        if(movieFiles != null && movieFiles.length > 0)
        {
            // 추가시간순으로 정렬한다.
            Arrays.sort(movieFiles, (item1, item2) ->
            {
                long modified1 = item1.lastModified();
                long modified2 = item2.lastModified();
                return Long.compare(modified1, modified2);
            });
            
            for (File movieFile : movieFiles)
            {
                if (movieFile == null || !movieFile.exists() || movieFile.length() <= 0)
                    continue;
                
                importFile(context, movieFile);
            }
        }
        
        if(secondaryFiles != null && secondaryFiles.length > 0)
        {
            // 추가시간순으로 정렬한다.
            Arrays.sort(secondaryFiles, (item1, item2) ->
            {
                long modified1 = item1.lastModified();
                long modified2 = item2.lastModified();
                return Long.compare(modified1, modified2);
            });
            
            for (File secondaryFile : secondaryFiles)
            {
                if (secondaryFile == null || !secondaryFile.exists() || secondaryFile.length() <= 0)
                    continue;
                
                importFile(context, secondaryFile);
            }
        }
    }
    
    /**
     * Runs the same scan, but first loads every row and skips entries whose path equals some row's
     * first tag. The lookup uses the name after sanitizeFileName, so it matches the row importFile
     * would have created after renaming.
     */
    public void importUnregisteredFiles(Context context)
    {
        // 등록되지 않은 자료파일들을 읽는다.
        String moviePath = StorageHelper.getInstance(context).getMovieBoxDir();
        File movieDir = new File(moviePath);
        File[] movieFiles = movieDir.listFiles();
        String secondaryPath = StorageHelper.getInstance(context).getSecondaryStoragePath();
        File secondaryDir = new File(secondaryPath);
        File[] secondaryFiles = secondaryDir.listFiles();
        if((movieFiles == null || movieFiles.length == 0) && (secondaryFiles == null || secondaryFiles.length == 0))
            return;
        
        ArrayList<File> fileList = new ArrayList<>();
        // The sort preference, which defaults to 1, is passed through with an empty filter to load
        // every row.
        int sort = PrefsHelper.getIntPref(context, "MovieBox", "sort", 1);
        ArrayList<ContentItemData> currentContents = PlaylistStore.getInstance(context).queryContents("", sort);
        String path;
        String name;
        String absPath;
        String parent;
        boolean detected;
        if(movieFiles != null)
        {
            for (File movieFile : movieFiles)
            {
                if (movieFile == null || !movieFile.exists() || movieFile.length() <= 0)
                    continue;
                
                name = movieFile.getName();
                absPath = movieFile.getAbsolutePath();
                parent = movieFile.getParent();
                if (name.equals(".temp") || name.equals(".thumb"))
                    continue;
                
                path = StorageHelper.getInstance(context).sanitizeFileName(name);
                if(!name.equalsIgnoreCase(path))
                    absPath = parent + "/" + path;

                detected = false;
                for (ContentItemData item : currentContents)
                {
                    if (item.getTags().get(0).equals(absPath))
                    {
                        detected = true;
                        break;
                    }
                }

                if(!detected)
                    fileList.add(movieFile);
            }
        }
        
        if(secondaryFiles != null)
        {
            for (File secondaryFile : secondaryFiles)
            {
                if (secondaryFile == null || !secondaryFile.exists() || secondaryFile.length() <= 0)
                    continue;
                
                name = secondaryFile.getName();
                absPath = secondaryFile.getAbsolutePath();
                parent = secondaryFile.getParent();
                if (name.equals(".temp") || name.equals(".thumb"))
                    continue;
                
                path = StorageHelper.getInstance(context).sanitizeFileName(name);
                if(!name.equalsIgnoreCase(path))
                    absPath = parent + "/" + path;
    
                detected = false;
                for (ContentItemData item : currentContents)
                {
                    if (item.getTags().get(0).equals(absPath))
                    {
                        detected = true;
                        break;
                    }
                }
    
                if(!detected)
                    fileList.add(secondaryFile);
            }
        }
        
        // The entries that are still unregistered from both roots are merged and sorted oldest
        // first as one list.
        File[] files = fileList.toArray(new File[fileList.size()]);
        if(files.length > 0)
        {
            Arrays.sort(files, (item1, item2) ->
            {
                long modified1 = item1.lastModified();
                long modified2 = item2.lastModified();
                return Long.compare(modified1, modified2);
            });
            
            for (File file : files)
            {
                if (file == null || !file.exists() || file.length() <= 0)
                    continue;
                
                importFile(context, file);
            }
        }
    }
    
    /**
     * Only the tab badge is hidden here; the launcher badge is handled by updateBadge.
     */
    public void hideNewBadge()
    {
        if(MovieBoxApplication.getInstance().getMainActivity().tabBadge0 != null)
        {
            MovieBoxApplication.getInstance().getMainActivity().tabBadge0.setVisible(false);
        }
    }
    
    public void openMediaPickerReload(boolean isSync)
    {
        Intent intent = new Intent();
        intent.setClass(context, MediaPickerActivity.class);
        intent.putExtra("MediaPickerType", 34251);
        // The sync flag travels in the ReloadType extra so that the picker can tell a full sync
        // from a reload.
        intent.putExtra("ReloadType", isSync);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
    
    private void startAddToPlaylist()
    {
        // pendingAction is set before entering the mode, so the adapter and onSelectionConfirmed
        // already see it on the first bind.
        pendingAction = 1;
        enterSelectionMode();
    }
    
    /**
     * Opens and immediately closes a stream on each stored content URI. The first
     * SecurityException or IOException returns false. Path-only items, including the banner
     * placeholder, are not checked, and an empty list returns true.
     */
    private boolean canAccessAllUris()
    {
        Uri resultUri;
        for(ContentItemData data : contents)
        {
            // Uri로 등록된 자료만 검사한다.
            if (TextUtils.isEmpty(data.getBackdropUrl()))
                continue;
            
            resultUri = Uri.parse(data.getBackdropUrl());
            try (InputStream ignored = MovieBoxApplication.getInstance().getContentResolver().openInputStream(resultUri))
            {
            } catch (SecurityException | IOException ex) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Shares only a text memo built from share_content_memo, with the release date or an empty
     * string in its placeholder; no file is attached.
     */
    private void shareItem()
    {
        String releaseDate = selectedItem.getReleaseDate();
        String memo;
        if(TextUtils.isEmpty(releaseDate))
        {
            memo = String.format(MovieBoxApplication.getInstance().getString(R.string.share_content_memo), "");
        }
        else
        {
            memo = String.format(MovieBoxApplication.getInstance().getString(R.string.share_content_memo), releaseDate);
        }
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, MovieBoxApplication.getInstance().getString(R.string.share_content));
        sendIntent.putExtra(Intent.EXTRA_TEXT, memo);
        Intent shareIntent = Intent.createChooser(sendIntent, MovieBoxApplication.getInstance().getResources().getText(R.string.option_share));
        startActivity(shareIntent);
    }
    
    /**
     * Ignores positions past the end and the banner placeholder. In selection mode it toggles the
     * item's viewCount between 0 and 1, mirrors the change in ContentSelection and redraws only
     * that row. Otherwise it clears the new flag by position and opens the item.
     */
    private void onItemClicked(int position)
    {
        if (position >= contents.size())
            return;
        
        ContentItemData data = contents.get(position);
        if (data == null)
            return;
        if (data.getPosition() == 1)
            return;
        
        if (selectionMode)
        {
            if(data.getViewCount() == 0)
            {
                data.setViewCount(1);
                updateNavigation(true);
                ContentSelection.getInstance().add(data);
            }
            else
            {
                data.setViewCount(0);
                updateNavigation(false);
                ContentSelection.getInstance().remove(data);
            }
            refreshItem(position);
        }
        else
        {
            // New Flag를 제거한다.
            if(data.getEpisodeCount() == 1)
            {
                // The adapter position is also the index into contents, because the adapter shares
                // that list, so the position can be used directly.
                AppUtils.executeTask(new ClearNewFlagTask(this, false, position), data.getTitle());
            }
            // 동영상파일재생
            openItem(data);
        }
    }
    
    private void refreshItem(int position)
    {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }
    
    /**
     * menuType 9 routes the choice to convertToMp3 in onActionSelected.
     */
    private void showConvertMp3Dialog()
    {
        try
        {
            menuType = 9;
            // 기존의 열린 작업창이 있으면 닫는다.
            if(getBaseActivity().busyDialog != null)
            {
                getBaseActivity().busyDialog.dismiss();
                getBaseActivity().busyDialog = null;
            }

            // The album string is passed as the dialog's text. onActionSelected compares the
            // choice against the delete and keep_original_file labels.
            getBaseActivity().busyDialog = new ContentOptionsDialog(context, R.style.MenuDialog, menuType, MovieBoxApplication.getInstance().getString(R.string.album), this);
            getBaseActivity().busyDialog.show();
            Window window = getBaseActivity().busyDialog.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        catch (Exception ex)
        {
            Log.e("ConvertMp3Dialog", "Error: ", ex);
        }
    }
    
    /**
     * Extracts the audio into an mp3 next to the source. For example, /m/Clip.mp4 gives
     * /m/Clip.mp3, or a name from getUniqueTitle when the original is kept. It does nothing if
     * that output already exists. On Android 11 and later FFmpeg writes temp.mp3 into a temp
     * folder named by a fresh id, and onMp3Converted copies it into Downloads. -q:a 0 asks for the
     * highest VBR quality, and -map a keeps only the audio streams.
     */
    private void convertToMp3(boolean replaceOriginal)
    {
        String sourcePath = selectedItem.getTags().get(0);
        String baseName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.lastIndexOf("."));
        String fileName = replaceOriginal ? baseName + ".mp3" : PlaylistStore.getInstance(context).getUniqueTitle(0, baseName) + ".mp3";
        String outputPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1) + fileName;
        if(new File(outputPath).exists())
            return;
        
        String hid = PlaylistStore.getInstance(context).generateHid();
        String tempPath;
        String command;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            StorageHelper.getInstance(context).makeFolder(new File(StorageHelper.getInstance(context).getTempPath(hid)));
            tempPath = StorageHelper.getInstance(context).getTempPath(hid) + File.separator + "temp.mp3";
            command = "-i \"" + sourcePath + "\" -q:a 0 -map a \"" + tempPath + "\"";
        }
        else
        {
            command = "-i \"" + sourcePath + "\" -q:a 0 -map a \"" + outputPath + "\"";
            tempPath = "";
        }
        
        // executeAsync returns at once. The loading overlay shown after it is dismissed in
        // onMp3Converted.
        FFmpegKit.executeAsync(command, session -> onMp3Converted(outputPath, tempPath, fileName, replaceOriginal, hid, session));
        getBaseActivity().showLoading();
    }
    
    /**
     * The first tag is the index.m3u8 path, and its folder plus .mp4 is the output. For example,
     * /d/Show/index.m3u8 gives /d/Show.mp4. The FFmpeg options come from the application config
     * key m3u8_to_mp4_cmd, with a stream-copy default. The protocol whitelist lets the HLS input
     * open local and encrypted https segments, and -allowed_extensions ALL lets segments with any
     * extension be read.
     */
    private void convertToMp4()
    {
        try
        {
            String playPath = selectedItem.getTags().get(0);
            String folderPath = playPath.substring(0, playPath.lastIndexOf("/"));
            String outputPath = folderPath + ".mp4";
            if(new File(outputPath).exists())
                return;
            
            String options = MovieBoxApplication.getInstance()
                    .getConfigString("m3u8_to_mp4_cmd", "-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50");
            String tempPath;
            String command;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // The temp folder is named by the item id here, which is the id
                // finishMp4Conversion later uses to delete it.
                StorageHelper.getInstance(context).makeFolder(new File(StorageHelper.getInstance(context).getTempPath(selectedItem.getTitle())));
                tempPath = StorageHelper.getInstance(context).getTempFilePath(selectedItem.getTitle(), "temp.mp4");
                command = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -i \"" + playPath + "\" " + options
                        + " \"" + tempPath + "\"";
            }
            else
            {
                tempPath = "";
                command = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -i \"" + playPath + "\" " + options
                        + " \"" + outputPath + "\"";
            }
            
            FFmpegKit.executeAsync(command, session -> onMp4Converted(outputPath, tempPath, folderPath, session));
            getBaseActivity().showLoading();
        }
        catch (Exception ex)
        {
            Log.e("convertToMp4", "Error: ", ex);
        }
    }
    
    private void confirmConvertDialog(ContentItemData data)
    {
        // selectedItem is set before the dialog appears because convertToMp4 reads it on confirm.
        // Cancelling does nothing.
        selectedItem = data;
        getBaseActivity().showConfirmDialog(MovieBoxApplication.getInstance().getString(R.string.convert_to_mp4_name), MovieBoxApplication.getInstance().getString(R.string.convert_to_mp4_desc),
                new ConfirmCallback()
                {
                    @Override
                    public void onConfirm()
                    {
                        convertToMp4();
                    }

                    @Override
                    public void onCancel()
                    {
                    }
                });
    }
    
    /**
     * Clears all marks, turns selection mode on, removes the sort icon and disables the title
     * action. The action is enabled again by updateNavigation(true) on the first pick.
     * ContentSelection is emptied after the rebind.
     */
    private void enterSelectionMode()
    {
        // 선택되였던 자료들을 해제한다.
        for(int i = 0; i < contents.size(); i++)
            contents.get(i).setViewCount(0);
        
        // ActionBar 우측조작단추들을 Toggle시킨다.
        selectionMode = !selectionMode;
        toolbar.setNavigationIcon(null);
        getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.select_deselect_contents));
        getBaseActivity().updateTitleState(false);
        refreshAdapter();
        ContentSelection.getInstance().clear();
    }
    
    /**
     * Restores the sort icon and title and resets pendingAction, so the next confirmation with no
     * pending action opens the edit menu instead.
     */
    private void exitSelectionMode()
    {
        // ActionBar 우측조작단추들을 Toggle시킨다.
        selectionMode = !selectionMode;
        pendingAction = -1;
        toolbar.setNavigationIcon(R.drawable.sort_icon);
        getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.contents_play_list));
        getBaseActivity().updateTitleState(true);
        refreshAdapter();
        ContentSelection.getInstance().clear();
    }
    
    private void scrollToPlayingItem()
    {
        ContentItemData tempData = MovieBoxApplication.getInstance().getCurrentContent();
        if(tempData != null)
        {
            String hid = tempData.getTitle();
            if(!TextUtils.isEmpty(hid))
            {
                // Scrolls to the application's current content, which is the row the adapter
                // highlights as playing.
                scrollToContentDelayed(hid);
            }
        }
    }
    
    private void showDeleteDialog()
    {
        try
        {
            // For menuType 6, onActionSelected deletes selectedItem only when idx is 0.
            menuType = 6;
            if(getBaseActivity().busyDialog != null)
            {
                getBaseActivity().busyDialog.dismiss();
                getBaseActivity().busyDialog = null;
            }
    
            getBaseActivity().busyDialog = new ContentOptionsDialog(context, R.style.MenuDialog, menuType, "", this);
            getBaseActivity().busyDialog.show();
            Window window = getBaseActivity().busyDialog.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        catch (Exception ex)
        {
            Log.e("delete", "Error: ", ex);
        }
    }
    
    /**
     * A dialog already showing is kept as it is. Back and outside taps cannot close it; cancelling
     * goes through onCancel.
     */
    private void showProcessingDialog(String title)
    {
        try
        {
            if(processingDialog != null && processingDialog.isShowing()) return;
            // This fragment is the dialog's cancel listener, so cancelling reaches onCancel, which
            // cancels moveTask.
            processingDialog = new ProgressDialog(context, R.style.MenuDialog, title, false, this);
            processingDialog.setCancelable(false);
            processingDialog.show();
            Window window = processingDialog.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception ex)
        {
            Log.e("FileProcessingDialog", "Error: ", ex);
        }
    }

    private void dismissProcessingDialog()
    {
        if(processingDialog != null)
        {
            processingDialog.dismiss();
            processingDialog = null;
        }
    }

    private void deleteCurrentItem()
    {
        if(selectedItem == null) return;
        deleteItem(selectedItem);
    }
    
    private void showPermissionDialog()
    {
        // The positive choice opens the folder picker; the negative one only closes the dialog.
        getBaseActivity().showOptionDialog(MovieBoxApplication.getInstance().getString(R.string.reload), MovieBoxApplication.getInstance().getString(R.string.reload_warning), getString(R.string.folder_select_desc), getString(R.string.do_later), new MessageDialog.ChoiceListener()
        {
            @Override
            public void onNegative(int idx)
            {
                getBaseActivity().dismissOptionDialog();
            }

            @Override
            public void onPositive(int idx)
            {
                getBaseActivity().dismissOptionDialog();
                openFolderPicker();
            }
        }, 0);
    }

    /**
     * The parameter shadows the contents field. A null or empty list is ignored, and the task
     * copies the list it is given.
     */
    private void deleteItems(ArrayList<ContentItemData> contents)
    {
        // 선택항목이 있는경우에 처리한다.
        if(contents == null || contents.isEmpty())
            return;
        
        AppUtils.executeTask(new DeleteContentsTask(this, contents));
    }
    
    private void showIOSEditDialog()
    {
        try
        {
            // 기존의 열린 작업창이 있으면 닫는다.
            menuType = 3;
            if (getBaseActivity().busyDialog != null)
            {
                getBaseActivity().busyDialog.dismiss();
                getBaseActivity().busyDialog = null;
            }
            
            // For menuType 3, the dialog receives the current list, and its choices are handled in
            // case 3 of onActionSelected.
            getBaseActivity().busyDialog = new ContentOptionsDialog(context, R.style.MenuDialog, menuType, "", this);
            getBaseActivity().busyDialog.setContents(contents);
            getBaseActivity().busyDialog.show();
            Window window = getBaseActivity().busyDialog.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        catch (Exception ex)
        {
            Log.e("IOSContentEditDialog", "Error: ", ex);
        }
    }
    
    /**
     * Deletes on the calling thread, unlike DeleteContentsTask, then broadcasts the deletion and
     * reloads the list.
     */
    private void deleteItem(ContentItemData data)
    {
        if(data == null) return;
        ArrayList<ContentItemData> deletedItems = new ArrayList<>();
        deletedItems.add(data);
        PlaylistStore.getInstance(context).deleteContents(deletedItems);
        Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
        intent.putParcelableArrayListExtra("PlayData", deletedItems);
        sendLocalBroadcast(intent);
        refreshContents();
    }
    
    /**
     * Builds option flags for the item menu. 0x02 is set for an m3u8 item and 0x08 for an empty
     * release date. 0x04 is set below Android 11 when the path is outside the app folder. 0x01 is
     * set for an .mp4 path, or else for an author MIME string containing "video" that is not an
     * existing file. For example, an .mp4 inside the app folder with a release date gets 0x01
     * only.
     */
    private void showItemOptionsDialog(ContentItemData data)
    {
        try
        {
            selectedItem = data;
            // 기존의 열린 작업창이 있으면 닫는다.
            if(getBaseActivity().busyDialog != null)
            {
                getBaseActivity().busyDialog.dismiss();
                getBaseActivity().busyDialog = null;
            }
    
            menuType = 2;
            String playPath = selectedItem.getTags().get(0);
            int flags = 0;
            if(playPath != null)
            {
                if(MediaUtils.isM3u8Item(selectedItem))
                    flags |= 0x02;
            }
    
            if(TextUtils.isEmpty(selectedItem.getReleaseDate()))
            {
                flags |= 0x08;
            }
    
            if(playPath != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !playPath.contains(StorageHelper.getInstance(context).getMovieBoxDir()))
            {
                flags |= 0x04;
            }
            
            if(playPath != null && StorageHelper.getInstance(context).hasExtension(playPath, ".mp4"))
            {
                flags |= 0x01;
            }
            else
            {
                String coverFilePath = selectedItem.getAuthor();
                if(!TextUtils.isEmpty(coverFilePath))
                {
                    File coverFile = new File(coverFilePath);
                    if(!coverFile.exists())
                    {
                        if(coverFilePath.contains("video"))
                        {
                            flags |= 0x01;
                        }
                    }
                }
            }
    
            getBaseActivity().busyDialog = new ContentOptionsDialog(context, R.style.MenuDialog, menuType, flags, selectedItem.getSummary(), this);
            getBaseActivity().busyDialog.show();
            Window window = getBaseActivity().busyDialog.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        catch (Exception ex)
        {
            Log.e("IOSStyleFileDialog", "Error: ", ex);
        }
    }
    
    private void startDeleteSelection()
    {
        pendingAction = 2; // delete
        enterSelectionMode();
    }
    
    private void showMediaPickerDialog(boolean isSync)
    {
        int title;
        int message;
        // The same dialog serves sync and reload. onPositive passes idx == 1 as the sync flag to
        // the picker.
        title = isSync ? R.string.synchronize : R.string.reload;
        message = isSync ? R.string.sync_warning : R.string.reload_warning;
        getBaseActivity().showOptionDialog(MovieBoxApplication.getInstance().getString(title), MovieBoxApplication.getInstance().getString(message),
                MovieBoxApplication.getInstance().getString(R.string.folder_select_desc), MovieBoxApplication.getInstance().getString(R.string.do_later),
                new MessageDialog.ChoiceListener()
                {
                    @Override
                    public void onNegative(int idx)
                    {
                        getBaseActivity().dismissOptionDialog();
                    }

                    @Override
                    public void onPositive(int idx)
                    {
                        getBaseActivity().dismissOptionDialog();
                        openMediaPickerReload(idx == 1);
                    }
                }, isSync ? 1 : 0);
    }

    private void setPanelVisible(boolean visible)
    {
        if(visible)
        {
            panelLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            panelLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // The adapter's row tap; the adapter passes the row's position at bind time.
        onItemClicked(position);
    }

    /**
     * Runs only while the first tab is current. It restores the sort icon and its click handler,
     * sets the title count, and picks the title text that matches selection mode.
     */
    public void updateToolbar()
    {
        if(((MainActivity)activity).getCurrentTab() != MainActivity.TAB_ZERO) return;
        this.toolbar.setVisibility(View.VISIBLE);
        updateTitle(countContents());
        toolbar.setNavigationIcon(R.drawable.sort_icon);
        toolbar.setNavigationOnClickListener(this::onSortClicked);
        if(!selectionMode)
        {
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.contents_play_list));
            getBaseActivity().updateTitleState(true);
        }
        else
        {
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.select_deselect_contents));
        }
    }
    
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean isError)
    {
    }
    
    /**
     * Dismisses the activity's progress dialog, then reads the choice according to menuType.
     * Labels are compared with localized strings, and idx is used only for the delete confirmation
     * (6).
     */
    @Override
    public void onActionSelected(int idx, String selected)
    {
        getBaseActivity().dismissProgressDialog();
        switch(menuType)
        {
            case 2:
                // mp4로 변환
                if (selected.equals(MovieBoxApplication.getInstance().getString(R.string.convert_to_mp4_name)))
                {
                    // Converts the item chosen in showItemOptionsDialog, without the confirmation
                    // that openItem shows.
                    convertToMp4();
                }
                // mp3로 변환
                else if (selected.equals(MovieBoxApplication.getInstance().getString(R.string.convert_to_mp3)))
                {
                    showConvertMp3Dialog();
                }
                // 즐기기
                else if (selected.equals(MovieBoxApplication.getInstance().getString(R.string.play_item)))
                {
                    openSelectedContent();
                }
                // 이름바꾸기
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.rename)))
                {
                    showRenameDialog();
                }
                // 삭제
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.delete)))
                {
                    showDeleteDialog();
                }
                // 공유
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.share)))
                {
                    shareItem();
                }
                break;
                
            case 3:
                if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.synchronize)) || selected.equals(MovieBoxApplication.getInstance().getString(R.string.reload)))
                {
                    // Sync and reload both go through the permission check first.
                    handleStoragePermissionOption(selected);
                }
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.add_content_title)))
                {
                    startAddContentActivity();
                }
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.add_to_playlist)))
                {
                    // Both playlist add and delete first enter selection mode; the action runs
                    // later in onSelectionConfirmed.
                    startAddToPlaylist();
                }
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.delete)))
                {
                    startDeleteSelection();
                }
                break;
            
            case 6:
                if(idx == 0)
                {
                    deleteCurrentItem();
                    return;
                }
                break;
            
            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    showMediaPickerDialog(selected.equals(MovieBoxApplication.getInstance().getString(R.string.synchronize)));
                    return;
                }
                
                // The same split as handleStoragePermissionOption, without the permission check.
                AppUtils.executeTask(new SyncContentsTask(this), selected.equals(MovieBoxApplication.getInstance().getString(R.string.synchronize)));
                break;
            
            case 9:
                // In this menu the delete label means replacing the original row, and
                // keep_original_file means inserting a second row.
                if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.delete)))
                {
                    convertToMp3(true);
                }
                else if(selected.equals(MovieBoxApplication.getInstance().getString(R.string.keep_original_file)))
                {
                    convertToMp3(false);
                }
                break;
        }
    }
    
    /**
     * Does nothing for an empty name or the unchanged display name. The new name is sanitized and
     * made unique. m3u8 items rename the folder holding index.m3u8, and the row path becomes the
     * new folder's index.m3u8. Other items keep their extension, for example /d/Old.mp4 renamed to
     * New gives /d/New.mp4. URI-backed items are renamed through MediaFiles.renameMedia, except
     * m3u8 ones, which are left unchanged.
     */
    public void renameContent(String newTitle)
    {
        if(TextUtils.isEmpty(newTitle) || selectedItem.getSummary().equals(newTitle))
            return;
        
        String uniqueTitle;
        String sanitizedTitle = StorageHelper.getInstance(context).sanitizeFileName(newTitle);
        uniqueTitle = PlaylistStore.getInstance(context).getUniqueTitle(0, sanitizedTitle);
        boolean isM3u8 = MediaUtils.isM3u8Item(selectedItem);
        String fullPlayPath = selectedItem.getTags().get(0);
        String fullDestPath = "";
        String fullPartPath = "";
        if(isM3u8)
        {
            File tempRenamedFile = new File(fullPlayPath);
            // length() > 0 implies the index file exists. Only then is its parent folder taken as
            // the path to rename.
            if(tempRenamedFile.length() > 0 && tempRenamedFile.isFile())
            {
                fullPlayPath = tempRenamedFile.getParent();
                if(fullPlayPath != null && fullPlayPath.lastIndexOf("/") != -1)
                {
                    fullDestPath = fullPlayPath.substring(0, fullPlayPath.lastIndexOf("/") + 1) + uniqueTitle;
                    fullPartPath = fullDestPath + "/" + "index.m3u8";
                }
            }
        }
        else
        {
            String ext = fullPlayPath.substring(fullPlayPath.lastIndexOf("."));
            fullDestPath = fullPlayPath.substring(0, fullPlayPath.lastIndexOf("/") + 1) + uniqueTitle + ext;
        }
        
        boolean success = false;
        if(!TextUtils.isEmpty(selectedItem.getBackdropUrl()))
        {
            if(isM3u8)
            {
                return;
            }
            
            String playUrl = selectedItem.getBackdropUrl();
            // The variable first holds the extension and then the new name, for example ".mp4" and
            // then "New.mp4".
            String originalFileName = fullPlayPath.substring(fullPlayPath.lastIndexOf("."));
            originalFileName = uniqueTitle + originalFileName;
            success = MediaFiles.renameMedia(context, playUrl, originalFileName);
        }
        else if(fullPlayPath != null) // ... 일반 처리 ...
        {
            try
            {
                File file = new File(fullPlayPath);
                File renamedFile = new File(fullDestPath);
                // For m3u8 items fullPlayPath is now the folder, so the whole folder is moved.
                success = StorageHelper.getInstance(context).moveFile(file, renamedFile);
            }
            catch (IOException ex)
            {
                Log.e("renameFile", "Error: ", ex);
            }
        }
        
        if(success)
        {
            // The stored path goes through updateSubtitleFiles: the index file path for m3u8 items
            // and the new file path otherwise.
            if(isM3u8)
                PlaylistStore.getInstance(context).updateSubtitleFiles(selectedItem.getTitle(), fullPartPath);
            else
                PlaylistStore.getInstance(context).updateSubtitleFiles(selectedItem.getTitle(), fullDestPath);
            PlaylistStore.getInstance(context).updateContentTitle(selectedItem.getTitle(), uniqueTitle);
            Intent intent = new Intent();
            intent.setAction("com.lornelio.moviebox.rename.content");
            // The broadcast carries the id, the unique title and the destination path.
            intent.putExtra("hid", selectedItem.getTitle());
            intent.putExtra("title", uniqueTitle);
            intent.putExtra("content", fullDestPath);
            sendLocalBroadcast(intent);
            selectedItem = null;
            refreshContents();
        }
    }
    
    /**
     * Sets the launcher badge to the count, or removes it for zero or less.
     */
    public void updateBadge(Context context, int badgeCount)
    {
        if(badgeCount > 0)
        {
            BadgeHelper.setBadgeCount(context, badgeCount);
        }
        else
        {
            BadgeHelper.removeBadge(context);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        if(MovieBoxApplication.getInstance().getMainActivity() != null)
        {
            MovieBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_ZERO);
        }
        
        updateToolbar();
        refreshAdapter();
        
        // On Android 11 and later the move into Downloads starts on every resume until the
        // content_moved_r preference is true. MoveFilesTask sets it only when it returns true, so
        // a cancelled or failed run is tried again on the next resume.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if(!PrefsHelper.getBooleanPref(context, "MovieBox", "content_moved_r", false))
                startMoveFilesTask();
        }
    }
    
    @Override
    public void onCancel()
    {
        // Called when the processing dialog is cancelled. cancel(true) interrupts the worker, and
        // the task also checks isCancelled before each move and after each item.
        moveTask.cancel(true);
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.contents_play_list));
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch(item.getItemId())
        {
            // The title action is ignored while in-app browsing is on, that is, while a sync or
            // delete task shows the loading overlay.
            case R.id.action_title:
                // In-App Browsing 중에는 처리하지 않는다.
                if(MovieBoxApplication.getInstance().isInAppBrowsing())
                    return super.onOptionsItemSelected(item);
                
                onSelectionConfirmed();
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs only while the first tab is current. A count of 12 shows the title followed by "(12)",
     * and 0 shows the title alone.
     */
    public void updateTitle(int count)
    {
        if(MovieBoxApplication.getInstance().getMainActivity().getCurrentTab() != MainActivity.TAB_ZERO) return;
        String title = MovieBoxApplication.getInstance().getString(R.string.contents_title);
        String text = count > 0 ? title + "(" + count + ")" : title;
        titleView.setText(text);
    }

    @Override
    public void initToolbar()
    {
        super.initToolbar();
    }

    @Override
    public void onKeyBack(int keyCode, KeyEvent event)
    {
        // In selection mode, back only leaves selection mode and is not passed on.
        if(keyCode == KeyEvent.KEYCODE_BACK && selectionMode)
        {
            exitSelectionMode();
            return;
        }
        
        super.onKeyBack(keyCode, event);
    }

    protected void refreshView()
    {
        refreshAdapter();
    }

    @Override
    public void onContentChanged()
    {
        // Called after a search completes, so the list scrolls to the row that is playing.
        scrollToPlayingItem();
    }

    /**
     * Counts the items that are not the banner placeholder. For example, 5 entries including the
     * placeholder give 4.
     */
    public int countContents()
    {
        int count = 0;
        for(ContentItemData data : contents)
        {
            // 광고 아이템은 세지 않는다.
            if(data.getPosition() == 1)
                continue;
            count++;
        }
        
        return count;
    }

    /*****************************************파일이동******************************************/
    private class MoveFilesTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * One-time move for Android 11 and later. Every stored item under the legacy folder on
         * primary storage, or the app-specific folder on a secondary volume, is moved into a
         * subfolder of Downloads on the matching volume, and each row's path is updated; the old
         * roots are deleted at the end. It is an inner class because it uses the fragment's
         * context, dialog and move helpers directly.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            ContentItemData content;
            // The legacy source root is a fixed folder at the top of primary external storage.
            String startPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "MovieBox";
            File startFolder = new File(startPath);
            int sort;
            String startPath2 = null;
            File startFolder2;
            startFolder2 = null;
            // The secondary source is the second entry of getExternalFilesDirs(null), the
            // app-specific folder on a second volume, when one exists.
            if(StorageHelper.getInstance(context).hasSecondaryStorage())
            {
                File[] hostList = context.getExternalFilesDirs(null);
                File hostDir;
                if (hostList.length > 1)
                {
                    hostDir = hostList[1];
                    if(hostDir != null)
                    {
                        startPath2 = hostDir.getAbsolutePath();
                    }
                }

                if (startPath2 != null)
                {
                    startFolder2 = new File(startPath2);
                }
            }

            // When neither root exists, there is nothing to move. Returning true sets the
            // preference, so the move is never tried again.
            if((startFolder2 == null || !startFolder2.exists()) && !startFolder.exists())
            {
                return true;
            }

            sort = PrefsHelper.getIntPref(context, "MovieBox", "sort", 1);
            ArrayList<ContentItemData> list = PlaylistStore.getInstance(context).queryContents("", sort);
            // With no rows, the old roots are deleted outright and the move counts as done.
            if(list.isEmpty())
            {
                StorageHelper.getInstance(context).deleteFolder(startFolder);
                StorageHelper.getInstance(context).deleteFolder(startFolder2);
                return true;
            }
    
            MoveFilesTask self = this;
            // The dialog's total is the number of rows, and each row then adds one step whether it
            // is moved, skipped, missing or failed.
            getBaseActivity().runOnUiThread(() -> this.onMoveStarted(list));
            String suffix;
            String destPath2;
            String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "MovieBox";
            StorageHelper.getInstance(context).makeFolder(new File(destPath));
            File[] hostList = context.getExternalFilesDirs(null);
            File hostDir;
            destPath2 = null;
            if (hostList.length > 1)
            {
                hostDir = hostList[1];
                if(hostDir != null)
                {
                    // The part before /Android/data/ is the volume root. For example,
                    // /storage/XXXX-XXXX/Android/data/<pkg>/files becomes
                    // /storage/XXXX-XXXX/Download followed by the same subfolder.
                    destPath2 = hostDir.getAbsolutePath().substring(0, hostDir.getAbsolutePath().indexOf("/Android/data/")) + File.separator + "Download" + File.separator + "MovieBox";
                }
            }

            if (destPath2 != null)
                StorageHelper.getInstance(context).makeFolder(new File(destPath2));

            String oldFileName;
            for (int i = 0; i < list.size(); i++)
            {
                content = list.get(i);
                try
                {
                    // A row already under either destination is counted as skipped.
                    if (!content.getTags().get(0).contains(destPath) &&
                            (destPath2 == null || !content.getTags().get(0).contains(destPath2)))
                    {
                        String tempDestPath = destPath;
                        // Rows from the secondary source go to the secondary destination, and all
                        // others go to primary Downloads.
                        if (startPath2 != null && destPath2 != null)
                            if (content.getTags().get(0).contains(startPath2))
                                tempDestPath = destPath2;

                        File oldPathFile = new File(content.getTags().get(0));
                        if (!oldPathFile.exists())
                        {
                            self = this;
                            MoveFilesTask missingTask = self;
                            getBaseActivity().runOnUiThread(() -> missingTask.onFileMissing());
                        }
                        else
                        {
                            if(MediaUtils.isM3u8Item(content))
                            {
                                // An HLS folder is recreated under its display name, its files are
                                // copied in, and the old folder is deleted below.
                                suffix = content.getSummary();
                                oldFileName = tempDestPath + File.separator + suffix;
                                File newPathFile = new File(oldFileName);
                                StorageHelper.getInstance(context).makeFolder(newPathFile);
                                moveFolderContents(content, oldPathFile, newPathFile);
                            }
                            else
                            {
                                oldFileName = "";
                                int index = oldPathFile.getName().lastIndexOf(".");
                                if (index > -1)
                                    oldFileName = oldPathFile.getName().substring(index);
                                // A single file is named after its display name plus its original
                                // extension. For example, "Trip" from /x/abc.mp4 becomes
                                // <dest>/Trip.mp4.
                                suffix = tempDestPath + File.separator + content.getSummary() + oldFileName;
                                File newPathFile = new File(suffix);
                                moveSingleFile(content, oldPathFile, newPathFile);
                            }

                            // Returning false after a cancellation leaves the preference unset and
                            // keeps the old roots.
                            if (isCancelled())
                            {
                                return false;
                            }

                            if (MediaUtils.isM3u8Item(content))
                            {
                                StorageHelper.getInstance(context).deleteFolder(oldPathFile);
                            }
                            else
                            {
                                StorageHelper.getInstance(context).deleteFile(oldPathFile);
                            }
                        }
                    }
                    else // already in Downloads
                    {
                        MoveFilesTask skippedTask = this;
                        getBaseActivity().runOnUiThread(() -> skippedTask.onFileSkipped());
                    }
                }
                catch (Exception ex)
                {
                    // When the dialog has already been dismissed, an exception ends the task with
                    // false. Otherwise the row is counted and the loop goes on.
                    if(processingDialog == null)
                    {
                        return false;
                    }
                    MoveFilesTask failedTask = this;
                    getBaseActivity().runOnUiThread(() -> failedTask.onFileFailed());
                }
            }
    
            // The old roots are deleted once the loop finishes, including when some rows failed.
            StorageHelper.getInstance(context).deleteFolder(startFolder);
            StorageHelper.getInstance(context).deleteFolder(startFolder2);
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result)
            {
                // Setting this preference stops onResume from starting the move again.
                PrefsHelper.setBooleanPref(context, "MovieBox", "content_moved_r", true);
            }
            
            dismissProcessingDialog();
            refreshContents();
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
            // The dialog is shown before doInBackground runs, so the worker's setTotal and
            // increment calls have a dialog to update.
            showProcessingDialog(MovieBoxApplication.getInstance().getString(R.string.waiting));
            super.onPreExecute();
        }
        
        private void onMoveStarted(ArrayList<ContentItemData> list)
        {
            processingDialog.setTotal(list.size());
        }
        
        private void onFileSkipped()
        {
            processingDialog.increment();
        }
        
        private void onFileMissing()
        {
            processingDialog.increment();
        }

        private void onFileFailed()
        {
            processingDialog.increment();
        }
    }
    
    /**
     * Reloads the rows that match the search text, in the saved sort order, on a worker thread.
     * Missing sizes of path-based items are written back to the store, and the result is then
     * swapped into the fragment. The fragment is held through a WeakReference so that a pending
     * task does not keep a destroyed fragment alive.
     */
    private static class RefreshContentsTask extends AsyncTask<String, Void, ArrayList<ContentItemData>>
    {
        private final WeakReference<ContentListFragment> activityRef;
        
        RefreshContentsTask(ContentListFragment activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        protected ArrayList<ContentItemData> doInBackground(String[] params)
        {
            String searchedTitle = params[0];
            int sort;
            float fileSize;
            
            sort = PrefsHelper.getIntPref(MovieBoxApplication.getInstance(), "MovieBox", "sort", 1);
            ArrayList<ContentItemData> list = PlaylistStore.getInstance(MovieBoxApplication.getInstance()).queryContents(searchedTitle, sort);
            for (int i = 0; i < list.size(); i++)
            {
                ContentItemData item = list.get(i);
                // A rating of 0 or less means the size is unknown. URI-backed items are left alone
                // because getFileSize is given a path.
                if (item.getRating() <= 0.0f && TextUtils.isEmpty(item.getBackdropUrl()))
                {
                    fileSize = StorageHelper.getInstance(MovieBoxApplication.getInstance()).getFileSize(item.getTags().get(0));
                    PlaylistStore.getInstance(MovieBoxApplication.getInstance()).updateFileSize(item.getTitle(), fileSize);
                    item.setRating(fileSize);
                }
            }
            
            return list;
        }
        
        @Override
        protected void onPostExecute(ArrayList<ContentItemData> result)
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            // A copy replaces contents; onDataChanged then rebinds the adapter to the new list.
            fragment.contents = new ArrayList<>(result);
            fragment.loading = false;
            fragment.updateNewBadge();
            fragment.updateTitle(fragment.countContents());
            fragment.onDataChanged();
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            activityRef.get().loading = false;
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
            // loading is set before the worker starts, so refresh requests made meanwhile are
            // dropped.
            activityRef.get().loading = true;
            activityRef.get().loadThumbSetting();
        }
    }
    
    /*****************************************동기화*****************************************************/
    private static class SyncContentsTask extends AsyncTask<Boolean, Void, Void>
    {
        /**
         * Storage scan used below Android 11. true clears all rows, thumbnails and playlists,
         * imports everything again and reloads the album list; false imports only unregistered
         * files. The loading overlay, which also sets in-app browsing, stays up for the whole run.
         */
        private final WeakReference<ContentListFragment> activityRef;
        
        SyncContentsTask(ContentListFragment activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        protected Void doInBackground(Boolean[] params)
        {
            boolean syncAll = params[0];
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return null;
            
            if(syncAll)
            {
                // Rows are cleared before the import, and thumbnail folders are recreated before
                // importFile saves covers into them.
                PlaylistStore.getInstance(MovieBoxApplication.getInstance()).clearContents();
                StorageHelper.getInstance(MovieBoxApplication.getInstance()).clearThumbDirs();
                StorageHelper.getInstance(MovieBoxApplication.getInstance()).createThumbDirs();
                // 동기화현재자료 Reload
                fragment.importAllFiles(MovieBoxApplication.getInstance());
                // 앨범목록 Reload
                PlaylistStore.getInstance(MovieBoxApplication.getInstance()).clearPlaylists();
                StorageHelper.getInstance(MovieBoxApplication.getInstance()).readAlbumList();
            }
            else
            {
                fragment.importUnregisteredFiles(MovieBoxApplication.getInstance());
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            fragment.loading = false;
            fragment.setLoadingVisible(false);
            // The syncFirstRun preference is set after every completed sync.
            PrefsHelper.setBooleanPref(MovieBoxApplication.getInstance(), "MovieBox", "syncFirstRun", true);
            // This comes after setLoadingVisible(false) because scheduleSearch does nothing while
            // in-app browsing is on.
            fragment.scheduleSearch();
            fragment.statusText.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            fragment.loading = false;
            fragment.setLoadingVisible(false);
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            fragment.loading = true;
            fragment.setLoadingVisible(true);
            fragment.statusText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Deletes the given rows on a worker thread while the loading overlay is up. The list is
     * copied at construction, so later changes to the caller's list do not affect the deletion or
     * the broadcast.
     */
    private static class DeleteContentsTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<ContentListFragment> activityRef;
        private final ArrayList<ContentItemData> selectedItems;

        DeleteContentsTask(ContentListFragment activity, ArrayList<ContentItemData> selectedItems)
        {
            this.activityRef = new WeakReference<>(activity);
            this.selectedItems = new ArrayList<>(selectedItems);
        }
        
        @Override
        protected Void doInBackground(Void[] params)
        {
            PlaylistStore.getInstance(MovieBoxApplication.getInstance()).deleteContents(selectedItems);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            fragment.setLoadingVisible(false);
            // The same deletion broadcast that deleteItem sends is used here, with the removed
            // items in the PlayData extra.
            Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
            intent.putParcelableArrayListExtra("PlayData", selectedItems);
            fragment.sendLocalBroadcast(intent);
            fragment.refreshContents();
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            activityRef.get().setLoadingVisible(false);
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
            activityRef.get().setLoadingVisible(true);
        }
    }
    
    /**
     * Scheduled load. It empties contents and shows the loading layout before querying. Afterwards
     * it fills in missing sizes on the main thread, restores selection marks from
     * ContentSelection, rebinds, updates the badges and title, and scrolls to the playing item.
     */
    private static class SearchContentsTask extends AsyncTask<String, Void, ArrayList<ContentItemData>>
    {
        private final WeakReference<ContentListFragment> activityRef;
        
        SearchContentsTask(ContentListFragment activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        protected ArrayList<ContentItemData> doInBackground(String[] params)
        {
            String searchedTitle = params[0];
            int sort;
            
            sort = PrefsHelper.getIntPref(MovieBoxApplication.getInstance(), "MovieBox", "sort", 1);
            ArrayList<ContentItemData> list = PlaylistStore.getInstance(MovieBoxApplication.getInstance()).queryContents(searchedTitle, sort);
            return list;
        }
        
        @Override
        protected void onPostExecute(ArrayList<ContentItemData> result)
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            fragment.contents = new ArrayList<>(result);
            fragment.loading = false;
            float fileSize;
            try
            {
                for(ContentItemData item : fragment.contents)
                {
                    // The banner placeholder is skipped. Unlike RefreshContentsTask, URI-backed
                    // items with no size are also measured here.
                    if(item.getPosition() == 1)
                        continue;
                    if(item.getRating() <= 0.0f)
                    {
                        fileSize = StorageHelper.getInstance(MovieBoxApplication.getInstance()).getFileSize(item.getTags().get(0));
                        PlaylistStore.getInstance(MovieBoxApplication.getInstance()).updateFileSize(item.getTitle(), fileSize);
                        item.setRating(fileSize);
                    }
                    
                    // Restores marks made before the reload, so a search during selection mode
                    // keeps the picks visible.
                    if(ContentSelection.getInstance().isSelected(item))
                    {
                        item.setViewCount(1);
                    }
                }
                
                fragment.loadThumbSetting();
                fragment.onDataChanged();
                fragment.updateNewBadge();
                fragment.updateTitle(fragment.countContents());
                fragment.onContentChanged();
            }
            catch (Exception ex)
            {
                Log.e("fragment", "Error: ", ex);
            }
    
            // The loading layout is hidden even when the update above threw.
            fragment.loadingLayout.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            ContentListFragment fragment = activityRef.get();
            fragment.loading = false;
            fragment.loadingLayout.setVisibility(View.GONE);
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
            ContentListFragment fragment = activityRef.get();
            fragment.loading = true;
            fragment.loadingLayout.setVisibility(View.VISIBLE);
            if(fragment.contents != null)
            {
                // Cleared in place; the adapter holds this same list object.
                fragment.contents.clear();
            }
        }
    }
    
    /**
     * Clears the new flag (episodeCount 1 becomes 0) in memory and in the store. By position it
     * uses the index directly and returns true. By id it finds the first real item with that id
     * and returns true only if the flag was set, so the badge and list are refreshed only when
     * something changed.
     */
    private static class ClearNewFlagTask extends AsyncTask<String, Void, Boolean>
    {
        private final WeakReference<ContentListFragment> activityRef;
        private final boolean searchByHid;
        private final int position;
        
        ClearNewFlagTask(ContentListFragment activity, boolean searchByHid, int position)
        {
            this.activityRef = new WeakReference<>(activity);
            this.searchByHid = searchByHid;
            this.position = position;
        }
        
        @Override
        protected Boolean doInBackground(String[] params)
        {
            String hid = params[0];
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return false;
            
            if(!searchByHid)
            {
                try
                {
                    fragment.contents.get(position).setEpisodeCount(0);
                    PlaylistStore.getInstance(MovieBoxApplication.getInstance()).setIsNewOfContent(hid);
                }
                catch (Exception ex)
                {
                    Log.e("deleteNewFlag", "Error: ", ex);
                }
                
                return true;
            }
            
            try
            {
                for(int i = 0; i < fragment.contents.size(); i++)
                {
                    if(fragment.contents.get(i).getPosition() == 1 || !fragment.contents.get(i).getTitle().equals(hid))
                        continue;
                    if(fragment.contents.get(i).getEpisodeCount() == 1)
                    {
                        fragment.contents.get(i).setEpisodeCount(0);
                        PlaylistStore.getInstance(MovieBoxApplication.getInstance()).setIsNewOfContent(hid);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("lstContentItemData", "Error: ", ex);
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            ContentListFragment fragment = activityRef.get();
            if(fragment == null)
                return;
            
            if (result)
            {
                fragment.updateNewBadge();
                fragment.onDataChanged();
            }
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
        }
    }
    
    /**
     * Shares its items list with the fragment's contents. Unless the ad-free purchase exists,
     * setItems removes old placeholders and inserts one (position field 1) at index 3, or at the
     * end of a shorter list; that index gets the banner view type.
     */
    public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ItemClickListener itemClickListener;
        private ArrayList<ContentItemData> items;
        final int VIEW_TYPE_ITEM = 0;
        final int VIEW_TYPE_BANNER = 1;
        // 광고를 삽입할 위치
        int adPosition = -1;

        private void onThumbClick(int position, View v)
        {
            itemClickListener.onItemClick(position);
        }

        private void onMoreClick(ContentItemData data, View v)
        {
            if(!selectionMode)
            {
                showItemOptionsDialog(data);
            }
        }

        @Override
        public int getItemCount()
        {
            if(items == null || items.isEmpty())
            {
                return 0;
            }

            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position == adPosition)
            {
                return VIEW_TYPE_BANNER;
            }
            else
            {
                return VIEW_TYPE_ITEM;
            }
        }
        
        public void setItems(ArrayList<ContentItemData> items)
        {
            this.items = items;
            if(!MovieBoxApplication.getInstance().isAdOffPurchased())
            {
                // Iterating backwards lets removals happen without shifting indices still to be
                // visited.
                for(int i = items.size() - 1; i >= 0; i--)
                {
                    if(items.get(i).getPosition() == 1)
                    {
                        items.remove(i);
                    }
                }
                
                // For example, 10 items put the placeholder at 3, 2 items put it at 2 (the end),
                // and an empty list puts it at 0.
                adPosition = 3;
                if(items.size() < adPosition)
                {
                    adPosition = items.size();
                }
                
                ContentItemData data = new ContentItemData();
                data.setPosition(1);
                items.add(adPosition, data);
            }
        }
        
        public void setItemClickListener(ItemClickListener itemClickListener)
        {
            this.itemClickListener = itemClickListener;
        }
        
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view;
            if (viewType == VIEW_TYPE_BANNER)
            {
                // 광고 아이템의 레이아웃을 inflate합니다.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_ad_layout_list, parent, false);
                return new BannerViewHolder(view);
            }
            else
            {
                // 일반 아이템의 레이아웃을 inflate합니다.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_item_layout2, parent, false);
                return new ContentViewHolder(view);
            }
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if(items == null || position < 0 || position >= items.size()) return;
            ContentItemData data = items.get(position);
            // Banner row: the shared banner view is detached from any previous parent and placed
            // in this holder at 250 dp height. Binding stops if there is no consent manager, the
            // fragment is not visible, or no view is available.
            if (data.getPosition() == 1)
            {
                if (MovieBoxApplication.getInstance().consentManager == null)
                    return;

                if (!isFragmentVisible())
                    return;
                View view = MovieBoxApplication.getInstance().consentManager.getTabBannerView();
                if (view == null)
                    return;

                // view가 다른 부모에 attached되여있는 경우 attache부터 해제
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                if (holder instanceof BannerViewHolder) {
                    View rootView = ((BannerViewHolder) holder).rootView;
                    if (!(rootView instanceof ViewGroup)) return;
                    ((ViewGroup) rootView).removeAllViews();
                    ViewGroup.LayoutParams layoutParams = ((ViewGroup) rootView).getLayoutParams();
                    // Converts 250 dp to pixels, for example 750 px at density 3.
                    layoutParams.height = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            250f,
                            getResources().getDisplayMetrics()
                    );

                    ((ViewGroup) rootView).setLayoutParams(layoutParams);
                    ((ViewGroup) rootView).addView(view);
                    ((ViewGroup) rootView).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ContentViewHolder vh = holder instanceof ContentViewHolder ? (ContentViewHolder)holder : null;
                if(vh != null)
                {
                    // The listeners capture the position and item at bind time; a rebind after the
                    // list changes replaces them.
                    vh.rootView.setOnClickListener(v -> onThumbClick(position, v));
                    int recId = R.drawable.list_more_icon;
                    vh.moreButton.setImageResource(recId);
                    vh.moreButton.setOnClickListener(v -> onMoreClick(data, v));
                    if(selectionMode)
                    {
                        vh.selectIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        vh.selectIcon.setVisibility(View.GONE);
                    }
              
                    // viewCount 0 shows the unselected icon. A selected row shows the deleted icon
                    // during delete selection (pendingAction 2) and the selected icon otherwise.
                    if(data.getViewCount() == 0)
                    {
                        vh.selectIcon.setImageResource(R.drawable.unselected_ic);
                    }
                    else if(pendingAction == 2)
                    {
                        vh.selectIcon.setImageResource(R.drawable.deleted_ic);
                    }
                    else
                    {
                        vh.selectIcon.setImageResource(R.drawable.selected_ic);
                    }
                    
                    // The MIME from getMimeType decides below whether an existing cover row also
                    // shows a duration.
                    String coverPath = StorageHelper.getInstance(context).getMimeType(data);
                    String partPath;
                    boolean isM3u8 = MediaUtils.isM3u8Item(data);
                    if(showVideoThumbs)
                    {
                        vh.thumbView.setVisibility(View.VISIBLE);
                        partPath = data.getAuthor();
                        boolean isNew = data.getEpisodeCount() == 1;
                        if(isNew)
                            vh.newFlagIcon.setVisibility(View.VISIBLE);
                        else
                            vh.newFlagIcon.setVisibility(View.INVISIBLE);
                        vh.sizeBackground.setVisibility(View.INVISIBLE);
                        vh.sizeText.setVisibility(View.INVISIBLE);
                        // An empty author on a non-m3u8 row goes to the loader as is, and an m3u8
                        // row without a cover gets the video icon with its duration. An author
                        // that is not an existing file is read as a MIME string and mapped to an
                        // icon by substring, where the first match wins. An existing file is
                        // loaded as the thumbnail.
                        if(TextUtils.isEmpty(partPath) && !isM3u8)
                        {
                            imageLoader.display(partPath, vh.thumbView, isNew);
                        }
                        else if(TextUtils.isEmpty(partPath) && isM3u8)
                        {
                            imageLoader.display("drawable://" + R.drawable.video_play_icon, vh.thumbView, isNew);
                            vh.sizeBackground.setVisibility(View.VISIBLE);
                            vh.sizeText.setVisibility(View.VISIBLE);
                            vh.sizeText.setText(AppUtils.formatDuration(context, (long) data.getScore()));
                        }
                        else
                        {
                            if(!new File(partPath).exists())
                            {
                                if (isM3u8 || partPath.contains("video"))
                                {
                                    imageLoader.display("drawable://" + R.drawable.video_play_icon, vh.thumbView, isNew);
                                    vh.sizeBackground.setVisibility(View.VISIBLE);
                                    vh.sizeText.setVisibility(View.VISIBLE);
                                    vh.sizeText.setText(AppUtils.formatDuration(context, (long) data.getScore()));
                                }
                                else
                                {
                                    if (partPath.contains("pdf"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.pdf_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("audio"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.audio_thumbnail, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("msword"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.word_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("wordprocessingml.document"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.word_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("application/rtf"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.word_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("excel"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.excel_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("spreadsheetml.sheet"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.excel_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("ms-powerpoint"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.powerpoint_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("presentationml.presentation"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.powerpoint_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("text"))
                                    {
                                        imageLoader.display("drawable://" + R.drawable.text_icon, vh.thumbView, isNew);
                                    }
                                    else if (partPath.contains("image"))
                                    {
                                        // Images load from their content URI when set, or else
                                        // from the file path wrapped in the image loader's file
                                        // scheme.
                                        if(!TextUtils.isEmpty(data.getBackdropUrl()))
                                            imageLoader.display(data.getBackdropUrl(), vh.thumbView, isNew);
                                        else
                                            imageLoader.display(ImageDownloader.Scheme.FILE.wrap(data.getTags().get(0)), vh.thumbView, isNew);
                                    }
                                    else
                                    {
                                        imageLoader.display("drawable://" + R.drawable.content_thumb_icon, vh.thumbView, isNew);
                                    }
                                }
                            }
                            else
                            {
                                // A real cover shows the duration overlay unless the item's MIME
                                // is an image.
                                imageLoader.display(ImageDownloader.Scheme.FILE.wrap(partPath), vh.thumbView, isNew);
                                if(TextUtils.isEmpty(coverPath) || !coverPath.contains("image"))
                                {
                                    vh.sizeBackground.setVisibility(View.VISIBLE);
                                    vh.sizeText.setVisibility(View.VISIBLE);
                                    vh.sizeText.setText(AppUtils.formatDuration(context, (long) data.getScore()));
                                }
                            }
                        }
                    }
                    else
                    {
                        vh.thumbView.setVisibility(View.GONE);
                        vh.newFlagIcon.setVisibility(View.GONE);
                        vh.sizeBackground.setVisibility(View.GONE);
                        vh.sizeText.setVisibility(View.GONE);
                    }
              
                    // The title is the display name plus the path's extension. For example, "Trip"
                    // with /d/Trip.mp4 shows "Trip.mp4", and an m3u8 row whose path ends in
                    // index.m3u8 shows "Trip.m3u8".
                    String playStr = data.getSummary();
                    final String filePath = (data.getTags() != null && !data.getTags().isEmpty()) ? data.getTags().get(0) : "";
                    if (!TextUtils.isEmpty(filePath) && filePath.contains(".")) {
                        int i = filePath.lastIndexOf('.');
                        if (i > 0) {
                            String ext = filePath.substring(i);
                            playStr += ext;
                        }
                    }
                    vh.titleText.setText(playStr);
                    // The playing row is tinted with the accent color only when the playlist
                    // source is "FromContent", the PlayFrom value openItem passes to the player.
                    if(MovieBoxApplication.getInstance().getPlaylistSource().equals("FromContent"))
                    {
                        ContentItemData selected = MovieBoxApplication.getInstance().getCurrentContent();
                        if(selected == null)
                        {
                            vh.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextC8));
                        }
                        else
                        {
                            String mhid = selected.getTitle();
                            if(TextUtils.isEmpty(mhid))
                            {
                                vh.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextC8));
                            }
                            else
                            {
                                if(mhid.equals(data.getTitle()))
                                    vh.titleText.setTextColor(ContextCompat.getColor(context, ThemeColors.getAccentColorRes()));
                                else
                                    vh.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextC8));
                            }
                        }
                    }
                    else
                    {
                        vh.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextC8));
                    }
              
                    partPath = data.getAuthor();
                    String detailStr;
                    // m3u8 rows, audio MIME strings and existing non-image covers show duration,
                    // size and posterUrl; other rows show size and posterUrl. For example, an mp3
                    // row whose author is "audio" takes the audio branch.
                    if(isM3u8)
                    {
                        detailStr = AppUtils.formatDuration(context, (long) data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                    }
                    else if(TextUtils.isEmpty(partPath))
                    {
                        detailStr = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                    }
                    else if(new File(partPath).exists())
                    {
                        if(!TextUtils.isEmpty(coverPath) && coverPath.contains("image"))
                        {
                            detailStr = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                        }
                        else
                        {
                            detailStr = AppUtils.formatDuration(context, (long) data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                        }
                    }
                    else if(partPath.contains("audio"))
                    {
                        detailStr = AppUtils.formatDuration(context, (long) data.getScore()) + " / " + AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                    }
                    else
                    {
                        detailStr = AppUtils.formatSize(data.getRating()) + " / " + data.getPosterUrl();
                    }
                    
                    vh.detailText.setText(detailStr);
                }
            }
        }
    }

    /**
     * Holds the container that the shared banner view is added into on each bind.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder
    {
        View rootView;
        public BannerViewHolder(@NonNull View itemView)
        {
            super(itemView);
            this.rootView = itemView;
        }
    }
        
    /**
     * Looks up the row's child views once per inflated row so that binding does not search the
     * view tree again.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder
    {
        View rootView;
        RecycleExceptionImageView selectIcon;
        RecycleExceptionImageView thumbView;
        RecycleExceptionImageView newFlagIcon;
        RecycleExceptionImageView sizeBackground;
        StackOverflowExceptionTextView sizeText;
        EllipsizingTextView titleText;
        StackOverflowExceptionTextView detailText;
        RecycleExceptionImageView moreButton;
        
        public ContentViewHolder(@NonNull View itemView)
        {
            super(itemView);
            this.rootView = itemView;
            selectIcon = itemView.findViewById(R.id.select_icon);
            thumbView = rootView.findViewById(R.id.content_thumb);
            newFlagIcon = rootView.findViewById(R.id.im_new_flag);
            sizeBackground = rootView.findViewById(R.id.icon_background);
            sizeText = rootView.findViewById(R.id.im_icon_size);
            titleText = rootView.findViewById(R.id.im_title);
            detailText = rootView.findViewById(R.id.content_detail);
            moreButton = rootView.findViewById(R.id.more_edit);
        }
    }
}
