/*
 * Shows one playlist's contents in a reorderable list where the user can search, open, rename and
 * delete entries. init registers a broadcast receiver, wires the views and calls loadContents,
 * which reads the filtered contents from AppDatabase into contents and wraps each item in an
 * index-keyed Pair for ContentAdapter. Row taps go through onItemSelect, which either toggles a
 * check mark in edit mode or opens the item through openContent. Picks in the action dialog come
 * back through onButtonSelected and act on selectedItem. openContent writes the play position
 * string "FromPlayList####hid####index", and init and onBindViewHolder split it to rebuild
 * playQueue and highlight the playing row.
 */
package com.lornelio.moviebox;

import H1.MediaTypeChecker;

import I1.ActionDialog;
import I1.DrawableWrapper;
import I1.NameInputDialog;

import P1.AppDatabase;

import S1.ActivityListener;
import S1.BookmarkEditListener;
import S1.ImageLoadListener2;

import Z1.AppUtils;
import Z1.BitmapUtils;
import Z1.FileManager;
import Z1.ImageFetcher;
import Z1.IntentOpener;
import Z1.MediaListHolder;
import Z1.PrefUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Besides showing the list, the activity receives image-load results from its ImageFetcher and
 * button picks from ActionDialog. editMode must stay in step with editBar being visible: every
 * path here that shows or hides editBar flips editMode once.
 */
public class PlaylistDetailActivity extends BaseActivity implements ImageLoadListener2, ActivityListener {
   
    /**
     * Replaced by a fresh copy from AppDatabase on each loadContents call, and by the value
     * updateContentOrder returns after a drag; its hid keys every database call in this screen.
     */
    private PlaylistData playlist = null; // 재생목록
    /**
     * Rows in display order. Positions here match adapter positions, and the drag, delete and
     * rename code rely on that when they use an index from one list on the other or on the
     * database.
     */
    private ArrayList<ContentItemData> contents = new ArrayList<ContentItemData>(); // 재생목록의 콘텐츠리스트 정보

    /**
     * Created on the first loadContents call that gets past the null-playlist check, then reused
     * with a new item list on each later call.
     */
    private ContentAdapter adapter = null; // DragListView어댑터
    /**
     * Items handed to the player when a type-0 item is opened. init rebuilds it when the saved
     * play position names this playlist, and deletes prune it; its size bounds which row
     * onBindViewHolder highlights.
     */
    private ArrayList<ContentItemData> playQueue = new ArrayList<ContentItemData>(); // 재생대기렬

    /**
     * The item whose action dialog was opened last. Open, rename and delete from that dialog all
     * act on it, and cancelling the rename dialog sets it back to null.
     */
    private ContentItemData selectedItem = null; // 선택된 목록항목

    private RelativeLayout searchHintLayout = null;
    private LinearLayout normalBar = null;
    private LinearLayout editBar = null;
    private EditText searchInput = null;
    private TextView editButton = null;
    private TextView deleteButton = null;
    private DragListView listView = null;

    /**
     * onBindViewHolder reads it to choose between the check-mark layout and the more-button
     * layout. enterEditMode and toggleEditMode both flip it rather than set it.
     */
    private boolean editMode = false; // 수정모드인가?
    /**
     * Re-read from preferences on every loadContents call, default true. When false, list rows and
     * the drag view hide the thumbnail, play, type and duration views.
     */
    private boolean showThumbnails = true; // 목록항목에 섬네일이 표시되는가?

    /**
     * The first two actions both reload the list from the database. The third clears the new flag
     * of the item whose hid arrives in the ContentHid extra, in the database and in its visible
     * row.
     */
    private final BroadcastReceiver contentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 재생목록 관련 정보 일부가 변경되면 재생목록의 콘텐츠정보를 다시 갖는다.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.lornelio.moviebox.refresh.content.list".equals(action)) {
                    loadContents();
                } else if ("com.lornelio.moviebox.refresh.playlist.detail".equals(action)) {
                    loadContents();
                } else if ("com.lornelio.moviebox.refresh.new.flag".equals(action)) {
                    String hid = intent.getStringExtra("ContentHid");
                    clearNewFlag(hid);
                }
            }
        }
    };

    /**
     * Held so a second rename request dismisses the open dialog first, and so the dialog's own
     * callbacks can dismiss it and null the field.
     */
    private NameInputDialog renameDialog = null; // 콘텐츠이름입력창

    /**
     * All setup runs in init after the layout is set, because init looks up its views from that
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        init();
    }

    private void init() {

        // 방송수신기 등록
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the intent checks, so even when init returns early,
        // onDestroy has a registration to undo.
        filter.addAction("com.lornelio.moviebox.refresh.content.list");
        filter.addAction("com.lornelio.moviebox.refresh.playlist.detail");
        filter.addAction("com.lornelio.moviebox.refresh.new.flag");
        // The overload that takes an export flag exists from Android 13 on, so it is only called
        // at that level or above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 4: RECEIVER_NOT_EXPORTED
            this.registerReceiver(contentReceiver, filter, 4);
        } else {
            this.registerReceiver(contentReceiver, filter);
        }

        // The fetcher reports each finished load to this activity's onImageLoaded; onDestroy
        // releases it.
        this.overlayHelper = new ImageFetcher(this.context, 2131165478, this);

        // Without an intent or a PlaylistInfo extra, setNavMode(false) is called and init returns
        // before any view is looked up or wired.
        Intent intent = this.getIntent();
        if (intent == null) {
            this.setNavMode(false);
            return;
        }

        // 재생목록 객체를 얻는다.
        this.playlist = intent.getParcelableExtra("PlaylistInfo");
        if (this.playlist == null) {
            this.setNavMode(false);
            return;
        }

        // 검색힌트Layout
        this.searchHintLayout = this.findViewById(R.id.id_searchhint);

        // 항목Checkbox 및 [수정]단추창
        this.normalBar = this.findViewById(R.id.id_normal);
        this.editBar = this.findViewById(R.id.id_edit_bar);

        // 검색줄
        this.searchInput = this.findViewById(R.id.id_search_input);
        // Every edit runs a fresh database query through loadContents in afterTextChanged, using
        // the whole search text as the filter.
        this.searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The hint is shown only while the box is empty. onTextChanged applies the same
                // rule, so the hint state is settled before the reload runs.
                if (!s.toString().isEmpty())
                    searchHintLayout.setVisibility(View.INVISIBLE);
                else
                    searchHintLayout.setVisibility(View.VISIBLE);

                // 재생목록 콘텐츠목록 갱신
                loadContents();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.toString().isEmpty())
                    searchHintLayout.setVisibility(View.INVISIBLE);
                else
                    searchHintLayout.setVisibility(View.VISIBLE);
            }
        });

        // [수정], [취소] 단추지대
        this.editButton = this.findViewById(R.id.id_edit);
        this.editButton.setOnClickListener(view -> onEditButtonClick(view));
        TextView cancelButton = this.findViewById(R.id.id_cancel);
        cancelButton.setOnClickListener(view -> cancelEditMode(view));
        this.deleteButton = this.findViewById(R.id.id_delete);
        this.deleteButton.setOnClickListener(view -> onDeleteButtonClick(view));

        // DragListView
        this.listView = this.findViewById(R.id.id_recycler_view);
        this.listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // The library has already moved the row in its own adapter when this fires. The listener
        // mirrors the move in contents, then saves the new order and keeps the playlist that
        // updateContentOrder returns.
        this.listView.setDragListListener(new DragListView.DragListListenerAdapter() {

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                // A row dropped where it started changes nothing, and the database write is
                // skipped.
                if (fromPosition == toPosition)
                    return;

                // 재생목록의 항목을 Drag&Drop하였을때 목록의 순서를 재정렬한다.
                ContentItemData item = contents.get(fromPosition);
                // Moving B from 1 to 3 in [A,B,C,D,E]: adding at 4 gives [A,B,C,D,B,E], and
                // removing index 1 gives [A,C,D,B,E]. Moving D from 3 to 1: adding at 1 gives
                // [A,D,B,C,D,E], and removing index 4 gives [A,D,B,C,E]. The insert shifts the old
                // index by one only when it lands before it, which is the fromPosition >
                // toPosition case.
                if (fromPosition > toPosition) {
                    contents.add(toPosition, item);
                    contents.remove(fromPosition + 1);
                } else {
                    contents.add(toPosition + 1, item);
                    contents.remove(fromPosition);
                }

                // 변경된 순서를 DB에 보관하고 재생목록정보를 갱신한다.
                playlist = AppDatabase.getInstance(context).updateContentOrder(playlist, contents);
            }
        });
        // Dragging is vertical only. ContentDragItem draws the floating copy from the same row
        // layout the adapter uses.
        this.listView.setLayoutManager(new LinearLayoutManager(this.context));
        this.listView.setCanDragHorizontally(false);
        this.listView.setCustomDragItem(new ContentDragItem(this.context, R.layout.item_content));

        // [추가] 단추
        RecycleExceptionImageView addButton = (RecycleExceptionImageView) this.findViewById(R.id.id_toolbar_add);
        addButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_toolbar_add_button, this.getTheme()), null, null));
        addButton.setOnClickListener(view -> onAddButtonClick(view));

        // Banner
        this.bannerHolder.menuButton.setVisibility(View.INVISIBLE);
        this.bannerHolder.extraButton.setVisibility(View.GONE);
        // Set to the bare name here. loadContents, called just below, replaces it with the name
        // followed by the item count in parentheses.
        this.bannerHolder.setTitle(this.playlist.getName()); // 재생목록이름
        this.bannerHolder.backButton.setVisibility(View.VISIBLE);
        this.bannerHolder.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(this.getResources(),
                R.drawable.ic_banner_back, this.getTheme()), null, null));
        this.bannerHolder.backButton.setOnClickListener(view -> onBackButtonClick(view));

        // 재생목록 콘텐츠목록 갱신
        this.loadContents();

        // 현재 재생위치가 이 재생목록이면 재생대기렬을 다시 갖는다.
        String playPosition = MovieBoxApplication.getInstance().getPlayPosition();
        // For example, "FromPlayList####abc####2" splits into three parts, so the queue is rebuilt
        // only when "abc" is this playlist's hid. A position with any other number of parts skips
        // the block.
        String[] arr = playPosition.split("####");
        if (arr.length == 3 && arr[1].equals(this.playlist.getHid())) {
            if (this.playQueue == null)
                this.playQueue = new ArrayList<>();
            else
                this.playQueue.clear();
            // Uses the same audio/video and type-4 test as the type-0 case of openContent. Missing
            // files count if their path string holds "audio" or "video"; existing files count
            // unless their type is 4. The index saved in the play position is matched against this
            // queue in onBindViewHolder.
            boolean fileExist = false;
            for (int i = 0; i < contents.size(); i++) {
                ContentItemData item = this.contents.get(i);
                String filePath = item.getFilePath();
                // An item with no stored path gets one from FileManager's lookup of its first
                // source path and keeps it. If the lookup finds nothing, the item is left out of
                // the queue.
                if (TextUtils.isEmpty(filePath)) {
                    filePath = FileManager.getInstance(context).findLocalPath(item.getSourcePaths().get(0));
                    if (!TextUtils.isEmpty(filePath)) {
                        item.setFilePath(filePath);
                    } else
                        continue;
                }

                File file = new File(filePath);
                fileExist = false;
                int dbType = -1;
                // The type comes from the MIME type when the item has one, and from the source and
                // local paths otherwise. It stays -1 when the file is missing.
                if (file.exists()) {
                    fileExist = true;
                    if (!TextUtils.isEmpty(item.getMimeType())) {
                        dbType = FileManager.getInstance(context).getTypeByMime(item.getMimeType());
                    } else {
                        dbType = FileManager.getInstance(context).getFileType(item.getSourcePaths().get(0), filePath);
                    }
                } else
                    fileExist = false;

                // 재생대기렬에 추가
                if (!fileExist) {
                    if (filePath.contains("audio") || filePath.contains("video"))
                        this.playQueue.add(item);
                } else {
                    // 화상파일은 제외
                    if (dbType != 4)
                        this.playQueue.add(item);
                }
            }
        }
    }

    /**
     * Holds Pair entries whose first value is the item's index at load time and whose second is
     * the item. That index is the stable id, and each bound row's tag is its Pair, so click and
     * drag code can get the item back from a view.
     */
    class ContentAdapter extends DragItemAdapter<Pair<Integer, ContentItemData>, ContentAdapter.ContentViewHolder> {

        private final int layoutId;
        /**
         * View id inside each row that starts a drag. loadContents passes the select icon's id, so
         * a row can only be dragged where that icon is visible.
         */
        private final int grabHandleId;
        /**
         * Handed to the library's view holder as its long-press flag. false, as passed here,
         * starts a drag from a touch on the grab handle instead of from a long press.
         */
        private final boolean dragEnabled;

        /**
         * The list goes straight to setItemList. loadContents later swaps in new lists through
         * setItemList on this same adapter.
         */
        ContentAdapter(ArrayList<Pair<Integer, ContentItemData>> list, int layoutId, int grabHandleId, boolean dragEnabled) {

            // 목록항목들의 배치Layout번호를 기억한다.
            this.layoutId = layoutId;
            // 한 목록항목에서 Drag&Drop이 가능한 항목지대번호를 기억한다.
            this.grabHandleId = grabHandleId;
            // 목록항목에 대한 Drag&Drop이 가능한가를 표시하는 flag
            this.dragEnabled = dragEnabled;

            // 넘어온 콘텐츠목록을 설정한다.
            setItemList(list);
        }

        // 콘텐츠목록항목의 [더보기]단추 클릭시 단추목록창을 연다.
        private void onThumbClick(ContentItemData data, View view) {

            showActionDialog(data);
        }

        /**
         * Returns the load-time index rather than the current position, so after a drag the id
         * travels with its item.
         */
        @Override
        public long getUniqueItemId(int position) {

            // 항목번호를 돌려준다.
            return (Integer) this.mItemList.get(position).first;
        }

        // 모든 항목의 선택을 해제한다.
        void clearSelection() {

            // Clears the check flag on the item objects themselves, which are shared with
            // contents. The caller must notify the adapter before rows redraw.
            ContentItemData item;
            for (int i = 0; i < mItemList.size(); i++) {
                item = mItemList.get(i).second;
                if (item != null)
                    item.setChecked(0);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ContentAdapter.ContentViewHolder holder, int position) {

            super.onBindViewHolder(holder, position);

            // 위치 position에 해당한 콘텐츠항목을 얻는다.
            final ContentItemData data = this.mItemList.get(position).second;
            if (data == null)
                return;

            // In edit mode each row shows its check icon and hides the more button. The select
            // icon, which is also the drag handle, is hidden while playback comes from this
            // playlist, so rows can't be reordered under a running play index.
            if (editMode) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.moreIcon.setVisibility(View.INVISIBLE); // [편집] 모드시 [더보기] 단추를 표시하지 않는다.

                // 현재 이 재생목록에서 재생중이면 선택단추를 표시하지 않는다.
                //        재생위치 형식은 [FromPlayList####{재생목록HID}####{항목번호}]
                String playPosition = app.getPlayPosition();
                // These are plain substring tests: a position from another source, or one naming a
                // different playlist, leaves the handle shown.
                if (playPosition.contains("FromPlayList") && playPosition.contains(playlist.getHid())) {
                    holder.selectIcon.setVisibility(View.GONE);
                } else {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                }

                // 항목의 왼쪽에 여백 20Dpi를 추가한다.
                holder.rowView.setPadding(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
                holder.moreIcon.setVisibility(View.VISIBLE); // [편집]모드가 아닐때에는 [더보기] 단추를 표시한다.
                // Outside edit mode the select icon is GONE, so no drag handle is shown and rows
                // can't be dragged.
                holder.selectIcon.setVisibility(View.GONE);

                // 목록항목의 왼쪽여백을 제거한다.
                holder.rowView.setPadding(0, 0, 0, 0);
            }

            // 콘텐츠목록항목의 [더보기]단추 클릭 Listener
            holder.moreIcon.setOnClickListener(view -> onThumbClick(data, view));

            // 목록항목의 선택표식
            if (data.getChecked() == 1)
                holder.checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_movie_checked));
            else
                holder.checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_movie_unchecked));

            // 자료의 형식
            String contentType = FileManager.getInstance(context).getMimeType(data);
            String filePath = data.getFilePath();
            // shouldGetMedia selects the generic media image and the duration text when no local
            // file can be shown.
            boolean shouldGetMedia = MediaTypeChecker.isMedia(data);

            // ContentDragItem.onBindDragView repeats this whole branch chain. A change here should
            // be copied there so a dragged row looks like its list row.
            if (showThumbnails) {
                // 섬네일 설정
                holder.thumbnail.setVisibility(View.VISIBLE);
                // The new flag also drives the play overlay icon. clearNewFlag resets it to 0 and
                // redraws the row, which hides the icon.
                boolean canPlay = data.getNewFlag() == 1;
                if (canPlay)
                    holder.playIcon.setVisibility(View.VISIBLE);
                else
                    holder.playIcon.setVisibility(View.INVISIBLE);

                // 콘텐츠유형표식
                holder.typeIcon.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);

                // Branches are tried in order and the first match wins. An empty path on a media
                // item gets the generic media image with its duration, and an existing file loads
                // from disk. After that, filePath is only tested as text, because openContent may
                // have stored the item's MIME type in it.
                if (TextUtils.isEmpty(filePath) && !shouldGetMedia) {
                    overlayHelper.displayImage(filePath, holder.thumbnail, canPlay);
                } else if (TextUtils.isEmpty(filePath) && shouldGetMedia) {
                    overlayHelper.displayImage("drawable://2131165514", holder.thumbnail, canPlay);
                    // 표시정보설정
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, data.getDuration()));
                } else if (new File(filePath).exists()) {
                    // 파일이 있으면 파일로부터 섬네일을 보여준다.
                    overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(filePath), holder.thumbnail, canPlay);
                    // The duration is shown when the MIME type is empty or lacks "image", so an
                    // unknown type is shown as playable.
                    if (TextUtils.isEmpty(contentType) || !contentType.contains("image")) {
                        // 화상파일이 아니면 재생시간을 현시한다.
                        holder.typeIcon.setVisibility(View.VISIBLE);
                        holder.durationText.setVisibility(View.VISIBLE);
                        holder.durationText.setText(AppUtils.formatDuration(context, data.getDuration()));
                    }
                } else if (shouldGetMedia) {
                    // Media items whose stored path no longer exists fall back to the generic
                    // media image with their duration.
                    overlayHelper.displayImage("drawable://2131165514", holder.thumbnail, canPlay);
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, data.getDuration()));
                } else if (filePath.contains("pdf")) {
                    // Each substring maps to one placeholder drawable, and several spellings share
                    // one, such as "msword", "wordprocessingml.document" and "application/rtf". An
                    // earlier test shadows a later one: a string holding both "pdf" and "text"
                    // gets the pdf image.
                    overlayHelper.displayImage("drawable://2131165475", holder.thumbnail, canPlay);
                } else if (filePath.contains("audio")) {
                    overlayHelper.displayImage("drawable://2131165511", holder.thumbnail, canPlay);
                } else if (filePath.contains("msword")) {
                    overlayHelper.displayImage("drawable://2131165473", holder.thumbnail, canPlay);

                } else if (filePath.contains("wordprocessingml.document")) {
                    overlayHelper.displayImage("drawable://2131165473", holder.thumbnail, canPlay);
                } else if (filePath.contains("application/rtf")) {
                    overlayHelper.displayImage("drawable://2131165473", holder.thumbnail, canPlay);
                } else if (filePath.contains("excel")) {
                    overlayHelper.displayImage("drawable://2131165479", holder.thumbnail, canPlay);
                } else if (filePath.contains("spreadsheetml.sheet")) {
                    overlayHelper.displayImage("drawable://2131165479", holder.thumbnail, canPlay);
                } else if (filePath.contains("ms-powerpoint")) {
                    overlayHelper.displayImage("drawable://2131165476", holder.thumbnail, canPlay);
                } else if (filePath.contains("presentationml.presentation")) {
                    overlayHelper.displayImage("drawable://2131165476", holder.thumbnail, canPlay);
                } else if (filePath.contains("text")) {
                    overlayHelper.displayImage("drawable://2131165477", holder.thumbnail, canPlay);
                } else if (filePath.contains("image")) {
                    // Image items load from their URI when they have one, otherwise from their
                    // first source path wrapped as a file URI.
                    if (!TextUtils.isEmpty(data.getUri())) {
                        overlayHelper.displayImage(data.getUri(), holder.thumbnail, canPlay);
                    } else {
                        overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(data.getSourcePaths().get(0)), holder.thumbnail, canPlay);
                    }
                }
            } else {
                // With thumbnails off these views are GONE rather than INVISIBLE, so the row
                // collapses the space they took.
                holder.thumbnail.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.typeIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }

            // 콘텐츠이름에 자료파일의 확장자를 붙여 보여준다.
            String name = data.getName(); // 콘텐츠자료의 이름
            // For example, name "Trip" with source path "/sd/clip.mp4" shows as "Trip.mp4". extpos
            // > 0 means a dot at index 0 adds nothing, and a path with no dot keeps the bare name.
            if (data.getSourcePaths() != null && !data.getSourcePaths().isEmpty()) {
                String filePath2 = data.getSourcePaths().get(0);
                // 화면에 보여줄때 자료파일의 확장자도 붙여준다.
                int extpos = filePath2.lastIndexOf('.');
                if (extpos > 0) {
                    name = name + filePath2.substring(extpos);
                }
            }

            // 콘텐츠항목의 이름표시
            holder.nameText.setText(name);

            // 콘텐츠항목에 대한 추가정보표시
            String info;
            // The info line reads "duration / date / size" for media items, existing non-image
            // files, and missing files whose path string holds "audio". Every other case drops the
            // duration.
            if (shouldGetMedia) {
                // Media파일에 대해서는 재생시간, 갱신날자, 크기만 표시한다.
                info = AppUtils.formatDuration(context, data.getDuration()) + " / " + AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
            } else if (TextUtils.isEmpty(filePath)) {
                // 경로가 없으면 날자와 크기만 표시한다.
                info = AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
            } else {
                if (new File(filePath).exists()) {
                    // 화상파일에 대한 재생시간 제거
                    if (TextUtils.isEmpty(data.getMimeType()) || !data.getMimeType().contains("image")) {
                        info = AppUtils.formatDuration(context, data.getDuration()) + " / " + AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
                    } else
                        info = AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
                } else if (filePath.contains("audio")) {
                    info = AppUtils.formatDuration(context, data.getDuration()) + " / " + AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
                } else
                    info = AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
            }
            holder.infoText.setText(info);

            // 현재 재생중인 항목이면 이름을 강조색으로 표시한다.
            ContentItemData selectedItem = app.getPlayingItem();
            // Each branch sets a colour, because holders are recycled and may still carry the
            // accent colour from an earlier row.
            if (selectedItem == null) {
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
            } else {
                if (TextUtils.isEmpty(selectedItem.getHid())) {
                    holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
                } else {
                    String playPosition = MovieBoxApplication.getInstance().getPlayPosition();
                    String[] arr = playPosition.split("####");
                    // For example, with "FromPlayList####abc####2", this playlist's hid "abc" and
                    // a queue of at least three items, only the row at position 2 is drawn in the
                    // accent colour. The saved index is compared with the row position, not with a
                    // queue entry.
                    if (arr.length == 3 && arr[1].equals(playlist.getHid()) && Integer.parseInt(arr[2]) >= 0 &&
                        !playQueue.isEmpty() && playQueue.size() > Integer.parseInt(arr[2]) &&
                        Integer.parseInt(arr[2]) == position) {
                        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.textColorAccent));
                    } else {
                        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
                    }
                }
            }

            // The tag carries the Pair to onItemClicked and to onBindDragView.
            holder.itemView.setTag(mItemList.get(position));
        }

        @NonNull
        @Override
        public ContentAdapter.ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
            return new ContentAdapter.ContentViewHolder(view);
        }

        // 위치 position의 항목을 바꾸고 갱신한다.
        void updateItem(int position, ContentItemData data) {

            // The new Pair keeps the old first value, so the stable id does not change.
            // Notification goes through the activity's adapter field, which holds this same
            // adapter.
            this.mItemList.set(position, new Pair<>(this.mItemList.get(position).first, data));
            adapter.notifyItemChanged(position);
        }

        class ContentViewHolder extends DragItemAdapter.ViewHolder {

            RecycleExceptionImageView checkIcon;
            RecycleExceptionImageView thumbnail;
            RecycleExceptionImageView playIcon;
            RecycleExceptionImageView typeIcon;
            StackOverflowExceptionTextView durationText;
            EllipsizingTextView nameText;
            StackOverflowExceptionTextView infoText;
            RecycleExceptionImageView moreIcon;
            RecycleExceptionImageView selectIcon;
            View rowView;

            /**
             * Fixed icons are set once per holder; per-item state is set in onBindViewHolder.
             */
            ContentViewHolder(View itemView) {

                super(itemView, grabHandleId, dragEnabled);
                this.checkIcon = itemView.findViewById(R.id.id_item_check);
                this.thumbnail = itemView.findViewById(R.id.id_item_thumb);
                this.playIcon = itemView.findViewById(R.id.id_item_play_icon);
                this.playIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_play));
                this.typeIcon = itemView.findViewById(R.id.id_item_type_icon);
                this.typeIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_media_play));
                this.durationText = itemView.findViewById(R.id.id_item_duration);
                this.nameText = itemView.findViewById(R.id.id_item_name);
                this.infoText = itemView.findViewById(R.id.id_item_info);
                this.moreIcon = itemView.findViewById(R.id.id_item_more);
                this.moreIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_video_more));
                this.selectIcon = itemView.findViewById(R.id.id_item_select);
                // The select icon shows the trash image while also serving as the drag handle
                // named by grabHandleId.
                this.selectIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_trash));
                this.rowView = itemView.findViewById(R.id.id_item_background_layout);
            }

            /**
             * Reads the item from the Pair tag set during binding. Taps on views whose tag holds
             * anything else are ignored.
             */
            @Override
            public void onItemClicked(View view) {

                // 항목클릭처리
                Object tagData = view.getTag();
                ContentItemData contentData = null;
                if (tagData instanceof Pair) {
                    Object obj = ((Pair<?, ?>) tagData).second;
                    if (obj instanceof ContentItemData) {
                        contentData = (ContentItemData) obj;
                        // 콘텐츠항목을 선택했을때의 처리
                        onItemSelect(contentData);
                    }
                }
            }

            @Override
            public boolean onItemLongClicked(View view) {

                // Returning true consumes the long press, so it triggers nothing further.
                return true;
            }
        }
    }

    /**
     * Builds the floating view shown while a row is dragged, from the row layout given to the
     * constructor.
     */
    class ContentDragItem extends DragItem {

        ContentDragItem(Context context, int layoutId) {

            super(context, layoutId);
        }

        /**
         * The dragged row's tag Pair supplies the item; without one, the drag view keeps its
         * layout defaults.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {

            // Drag중인 항목의 현시 처리
            Object tagObj = clickedView.getTag();
            ContentItemData data = null;
            if (tagObj instanceof Pair) {
                Object obj = ((Pair<?, ?>) tagObj).second;
                if (obj instanceof ContentItemData) {
                    data = (ContentItemData) obj;
                }
            }
            if (data == null)
                return;

            AppCompatImageView checkIcon = dragView.findViewById(R.id.id_item_check);
            if (data.getChecked() == 1)
                checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_movie_checked));
            else
                checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_movie_unchecked));

            RecycleExceptionImageView thumbnail = dragView.findViewById(R.id.id_item_thumb);
            RecycleExceptionImageView playIcon = dragView.findViewById(R.id.id_item_play_icon);
            playIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_play));
            RecycleExceptionImageView typeIcon = dragView.findViewById(R.id.id_item_type_icon);
            typeIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_home_media_play));
            StackOverflowExceptionTextView durationText = dragView.findViewById(R.id.id_item_duration);
            TextView nameText = dragView.findViewById(R.id.id_item_name);
            TextView infoText = dragView.findViewById(R.id.id_item_info);
            RecycleExceptionImageView selectIcon = dragView.findViewById(R.id.id_item_select);
            selectIcon.setImageResource(R.drawable.ic_home_trash);
            // The drag view hides its background layout, and id_drag_layout gets the secondary
            // background colour at the end of binding.
            dragView.findViewById(R.id.id_item_background_layout).setVisibility(View.GONE);

            // 자료의 형식
            String contentType = FileManager.getInstance(context).getMimeType(data);
            String filePath = data.getFilePath();
            boolean shouldGetMedia = MediaTypeChecker.isMedia(data);

            // Same thumbnail chain as onBindViewHolder, applied to views found by id in the drag
            // view.
            if (showThumbnails) {
                // 섬네일 설정
                thumbnail.setVisibility(View.VISIBLE);
                boolean canPlay = data.getNewFlag() == 1;
                if (canPlay)
                    playIcon.setVisibility(View.VISIBLE);
                else
                    playIcon.setVisibility(View.INVISIBLE);

                // 콘텐츠유형표식
                typeIcon.setVisibility(View.INVISIBLE);
                durationText.setVisibility(View.INVISIBLE);

                if (TextUtils.isEmpty(filePath) && !shouldGetMedia) {
                    overlayHelper.displayImage(filePath, thumbnail, canPlay);
                } else if (TextUtils.isEmpty(filePath) && shouldGetMedia) {
                    overlayHelper.displayImage("drawable://2131165514", thumbnail, canPlay);
                    // 표시정보설정
                    typeIcon.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(AppUtils.formatDuration(context, data.getDuration()));
                } else if (new File(filePath).exists()) {
                    // 파일이 있으면 파일로부터 섬네일을 보여준다.
                    overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(filePath), thumbnail, canPlay);
                    if (TextUtils.isEmpty(contentType) || !contentType.contains("image")) {
                        // 화상파일이 아니면 재생시간을 현시한다.
                        typeIcon.setVisibility(View.VISIBLE);
                        durationText.setVisibility(View.VISIBLE);
                        durationText.setText(AppUtils.formatDuration(context, data.getDuration()));
                    }
                } else if (shouldGetMedia) {
                    overlayHelper.displayImage("drawable://2131165514", thumbnail, canPlay);
                    typeIcon.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(AppUtils.formatDuration(context, data.getDuration()));
                } else if (filePath.contains("pdf")) {
                    overlayHelper.displayImage("drawable://2131165475", thumbnail, canPlay);
                } else if (filePath.contains("audio")) {
                    overlayHelper.displayImage("drawable://2131165511", thumbnail, canPlay);
                } else if (filePath.contains("msword")) {
                    overlayHelper.displayImage("drawable://2131165473", thumbnail, canPlay);
                } else if (filePath.contains("wordprocessingml.document")) {
                    overlayHelper.displayImage("drawable://2131165473", thumbnail, canPlay);
                } else if (filePath.contains("application/rtf")) {
                    overlayHelper.displayImage("drawable://2131165473", thumbnail, canPlay);
                } else if (filePath.contains("excel")) {
                    overlayHelper.displayImage("drawable://2131165479", thumbnail, canPlay);
                } else if (filePath.contains("spreadsheetml.sheet")) {
                    overlayHelper.displayImage("drawable://2131165479", thumbnail, canPlay);
                } else if (filePath.contains("ms-powerpoint")) {
                    overlayHelper.displayImage("drawable://2131165476", thumbnail, canPlay);
                } else if (filePath.contains("presentationml.presentation")) {
                    overlayHelper.displayImage("drawable://2131165476", thumbnail, canPlay);
                } else if (filePath.contains("text")) {
                    overlayHelper.displayImage("drawable://2131165477", thumbnail, canPlay);
                } else if (filePath.contains("image")) {
                    if (!TextUtils.isEmpty(data.getUri())) {
                        overlayHelper.displayImage(data.getUri(), thumbnail, canPlay);
                    } else {
                        overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(data.getSourcePaths().get(0)), thumbnail, canPlay);
                    }
                }
            } else {
                thumbnail.setVisibility(View.GONE);
                playIcon.setVisibility(View.GONE);
                typeIcon.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
            }

            // 콘텐츠이름에 자료파일의 확장자를 붙여 보여준다.
            String name = data.getName(); // 콘텐츠자료의 이름
            if (data.getSourcePaths() != null && !data.getSourcePaths().isEmpty()) {
                String filePath2 = data.getSourcePaths().get(0);
                // 화면에 보여줄때 자료파일의 확장자도 붙여준다.
                int extpos = filePath2.lastIndexOf('.');
                if (extpos > 0) {
                    name = name + filePath2.substring(extpos);
                }
            }

            // 콘텐츠항목의 이름표시
            nameText.setText(name);

            // 콘텐츠항목에 대한 추가정보표시
            String info;
            if (shouldGetMedia) {
                // Media파일에 대해서는 재생시간, 갱신날자, 크기만 표시한다.
                info = AppUtils.formatDuration(context, data.getDuration()) + " / " + AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
            } else if (TextUtils.isEmpty(filePath)) {
                // 경로가 없으면 날자와 크기만 표시한다.
                info = AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
            } else {
                if (new File(filePath).exists()) {
                    // 화상파일에 대한 재생시간 제거
                    if (TextUtils.isEmpty(data.getMimeType()) || !data.getMimeType().contains("image")) {
                        info = AppUtils.formatDuration(context, data.getDuration()) + " / " + AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
                    } else
                        info = AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
                } else if (filePath.contains("audio")) {
                    info = AppUtils.formatDuration(context, data.getDuration()) + " / " + AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
                } else
                    info = AppUtils.formatDate(data.getModifiedDate()) + " / " + data.getSize();
            }
            infoText.setText(info);

            View layout = dragView.findViewById(R.id.id_drag_layout);
            layout.setBackgroundColor(dragView.getResources().getColor(R.color.secondaryBackgroundColor));
        }
    }

    // 재생목록의 상세현시창에 대한 콘텐츠목록 정보갱신
    private void loadContents() {

        // 자료기지로부터 다시 얻으므로 지금까지 갖고 있던 자료들을 버린다.
        if (this.contents != null)
            this.contents.clear();

        // 목록항목들에 대한 섬네일표시여부를 얻는다.
        this.showThumbnails = PrefUtils.getBoolean(this.context, "MovieBox", "VideoThumbDisplay", true);
        // The old list is cleared and the thumbnail preference re-read even when playlist is null;
        // this return only skips the query, the title and the adapter update.
        if (playlist == null)
            return;

        // 재생목록에 들어있는 콘텐츠목록 얻기
        this.contents = AppDatabase.getInstance(this.context).getPlaylistContents(this.playlist.getHid(), this.searchInput.getText().toString());

        // 콘텐츠목록이 있으면 [수정] 단추를 활성화하고 콘텐츠목록이 비였으면 비활성화한다.
        this.editButton.setEnabled(this.contents != null && !this.contents.isEmpty());

        // Banner에 재생목록정보 설정
        this.bannerHolder.setTitle(this.playlist.getName() + "(" + this.contents.size() + ")"); // 재생목록이름

        // 재생목록갱신
        this.playlist = AppDatabase.getInstance(this.context).getPlaylist(this.playlist.getHid());

        // 콘텐츠목록을 DragListView에서 현시하기 위해 ArrayList<Pair<Integer, ContentItemData>형태로 옮겨담는다.
        ArrayList<Pair<Integer, ContentItemData>> mItemArray = new ArrayList<>();
        // Each Pair's first value is the item's index in this load, which ContentAdapter uses as
        // its stable id. The ids restart at 0 on every reload.
        for (int i = 0; i < this.contents.size(); i++) {
            mItemArray.add(new Pair<>(i, this.contents.get(i)));
        }

        // DragListView에 어댑터를 설치하거나 재설정한다.
        if (this.adapter != null) {
            // After the first load the adapter is reused. The first load creates it with the
            // select icon as grab handle and long-press dragging off. Either way, the delete
            // button then starts disabled, and onItemSelect enables it once a row is checked.
            this.adapter.setItemList(mItemArray);
        } else {
            this.adapter = new ContentAdapter(mItemArray, R.layout.item_content, R.id.id_item_select, false);
            this.listView.setAdapter(this.adapter, true);
        }

        // [삭제] 단추비활성화
        this.deleteButton.setEnabled(false);
    }

    // 콘텐츠를 형식에 따라 해당한 화면이나 앱으로 여는 처리
    private void openContent(ContentItemData item) {

        // Works out the item's type, builds the list its viewer will page through, and launches
        // the matching screen or outside app. The type comes from the MIME type if set, otherwise
        // from the first source path and stored path, retrying once after a local path lookup. An
        // item with neither a MIME type nor a source path is not opened.
        String uriString = item.getUri();
        String sourcePath;
        if (item.getSourcePaths() != null && !item.getSourcePaths().isEmpty())
            sourcePath = item.getSourcePaths().get(0);
        else
            sourcePath = "";

        // 선택된 콘텐츠의 형식을 얻는다.
        int fileType;
        if (!TextUtils.isEmpty(item.getMimeType())) {
            fileType = FileManager.getInstance(this.context).getTypeByMime(item.getMimeType());
        } else {
            if (TextUtils.isEmpty(sourcePath))
                return;
            fileType = FileManager.getInstance(this.context).getFileType(sourcePath, item.getFilePath());
            if (fileType == -1) {
                item.setFilePath(FileManager.getInstance(this.context).findLocalPath(sourcePath));
                fileType = FileManager.getInstance(this.context).getFileType(sourcePath, item.getFilePath());
            }
        }
        // Types -1 and 7 open nothing. Types 0 and 4 go to in-app screens, and 1, 2, 3, 5 and 6 go
        // to the IntentOpener call named in the switch at the end.
        if (fileType == -1 || fileType == 7)
            return;

        // 동화상, 음성 또는 화상이면 재생대기렬을 새로 만든다.
        if (fileType == 0 || fileType == 4) {
            // Only types 0 and 4 reset playQueue, so opening a document leaves the current queue
            // and the play highlight as they were.
            if (this.playQueue == null)
                this.playQueue = new ArrayList<>();
            else
                this.playQueue.clear();
        }

        // 같은 형식의 콘텐츠들을 모으고 선택된 콘텐츠의 위치를 얻는다.
        ArrayList<ContentItemData> sameTypeList = new ArrayList<>();
        // addedIdx starts at -1 and rises after each item joins the target list, so it holds the
        // index of the last item added; playIdx takes that value when the loop reaches the opened
        // item. For type 4 over [image A, video B, image C] with C opened, A joins at 0, B is left
        // out and C joins at 1, so playIdx is 1. If the opened item is itself left out, playIdx
        // gets the previous index, or -1.
        int playIdx = 0;
        int addedIdx = -1;
        for (int i = 0; i < this.contents.size(); i++) {
            ContentItemData content = this.contents.get(i);
            String filePath = content.getFilePath();
            // A missing path is filled with the MIME type for URI items and with a local lookup
            // otherwise, then saved on the item. From here on, filePath may hold a MIME string;
            // items left with nothing are skipped.
            if (TextUtils.isEmpty(filePath)) {
                if (!TextUtils.isEmpty(content.getUri()))
                    filePath = content.getMimeType();
                else
                    filePath = FileManager.getInstance(this.context).findLocalPath(content.getSourcePaths().get(0));
                if (TextUtils.isEmpty(filePath))
                    continue;
                content.setFilePath(filePath);
            }

            boolean fileExist;
            int contentType;
            // contentType is -1 for anything not found on disk, so missing files are judged only
            // by substrings of filePath.
            if (new File(filePath).exists()) {
                fileExist = true;
                if (!TextUtils.isEmpty(content.getMimeType())) {
                    contentType = FileManager.getInstance(this.context).getTypeByMime(content.getMimeType());
                } else {
                    contentType = FileManager.getInstance(this.context).getFileType(content.getSourcePaths().get(0), filePath);
                }
            } else {
                fileExist = false;
                contentType = -1;
            }

            switch (fileType) {
                case 0:
                    // Type 0 uses the same test as init: missing files by "audio" or "video" in
                    // the string, existing files unless their type is 4.
                    if (!fileExist) {
                        if (filePath.contains("audio") || filePath.contains("video")) {
                            this.playQueue.add(content);
                            addedIdx++;
                        }
                    } else if (contentType != 4) {
                        this.playQueue.add(content);
                        addedIdx++;
                    }
                    break;
                case 1:
                    // For types 1, 2, 3, 5 and 6, an item whose file exists is skipped, and
                    // continue also skips the uid check at the bottom. playIdx is read only for
                    // types 0 and 4, so these types lose nothing by it.
                    if (fileExist)
                        continue;
                    if (filePath.contains("excel") || filePath.contains("spreadsheetml.sheet")) {
                        sameTypeList.add(content);
                        addedIdx++;
                    }
                    break;
                case 2:
                    if (fileExist)
                        continue;
                    if (filePath.contains("msword") || filePath.contains("wordprocessingml.document")
                            || filePath.contains("application/rtf")) {
                        sameTypeList.add(content);
                        addedIdx++;
                    }
                    break;
                case 3:
                    if (fileExist)
                        continue;
                    if (filePath.contains("pdf")) {
                        sameTypeList.add(content);
                        addedIdx++;
                    }
                    break;
                case 4:
                    if (!fileExist) {
                        if (filePath.contains("image")) {
                            sameTypeList.add(content);
                            addedIdx++;
                        }
                    } else if (contentType != 0 && contentType != 7) {
                        // Existing files join the image list unless their type is 0 or 7.
                        sameTypeList.add(content);
                        addedIdx++;
                    }
                    break;
                case 5:
                    if (fileExist)
                        continue;
                    if (filePath.contains("ms-powerpoint") || filePath.contains("presentationml.presentation")) {
                        sameTypeList.add(content);
                        addedIdx++;
                    }
                    break;
                case 6:
                    if (fileExist)
                        continue;
                    if (filePath.contains("text")) {
                        sameTypeList.add(content);
                        addedIdx++;
                    }
                    break;
                default:
                    break;
            }

            // Matched by uid, so when two items share the opened item's uid, the later one sets
            // playIdx.
            if (content.getUid().equals(item.getUid()))
                playIdx = addedIdx;
        }

        Uri uri;
        switch (fileType) {
            case 0: {
                // 동화상, 음성 재생
                MovieBoxApplication.getInstance().setPlayingItem(item);
                // The player reads its list from MediaListHolder and its start index from the
                // PlayIdx extra.
                MediaListHolder.getInstance().setList(this.playQueue);
                Intent intent = new Intent(this, MoviePlayerActivity.class);
                intent.putExtra("PlayIdx", playIdx);
                String playFrom = "FromPlayList####" + this.playlist.getHid();
                intent.putExtra("PlayFrom", playFrom);
                startActivity(intent);
                // The position is saved as "FromPlayList####hid####playIdx", the three-part form
                // that init and onBindViewHolder split on "####".
                MovieBoxApplication.getInstance().setPlayPosition(playFrom + "####" + playIdx);
                break;
            }
            case 1:
                // A stored URI string is used as is. Otherwise the first source path is shared
                // through FileProvider under the package name plus ".provider", which must match a
                // provider the app declares, or getUriForFile throws.
                uri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString)
                        : FileProvider.getUriForFile(this.context,
                        this.context.getApplicationContext().getPackageName() + ".provider", new File(sourcePath));
                IntentOpener.openExcel(this.context, uri);
                break;
            case 2:
                uri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString)
                        : FileProvider.getUriForFile(this.context,
                        this.context.getApplicationContext().getPackageName() + ".provider", new File(sourcePath));
                IntentOpener.openWord(this.context, uri);
                break;
            case 3:
                uri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString)
                        : FileProvider.getUriForFile(this.context,
                        this.context.getApplicationContext().getPackageName() + ".provider", new File(sourcePath));
                IntentOpener.openPdf(this.context, uri);
                break;
            case 4: {
                // 화상보기
                MediaListHolder.getInstance().setList(sameTypeList);
                // The type-4 viewer is started through startNavActivityForResult with the request
                // code shown. It pages through sameTypeList from MediaListHolder, starting at
                // PlayIdx.
                Intent intent = new Intent();
                intent.putExtra("PlayIdx", playIdx);
                startNavActivityForResult(28708, intent, false);
                break;
            }
            case 5:
                uri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString)
                        : FileProvider.getUriForFile(this.context,
                        this.context.getApplicationContext().getPackageName() + ".provider", new File(sourcePath));
                IntentOpener.openPowerPoint(this.context, uri);
                break;
            case 6:
                uri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString)
                        : FileProvider.getUriForFile(this.context,
                        this.context.getApplicationContext().getPackageName() + ".provider", new File(sourcePath));
                IntentOpener.openText(this.context, uri);
                break;
            default:
                break;
        }
    }

    // 콘텐츠항목의 [더보기] 단추를 눌렀을때 단추목록창 현시
    private void showActionDialog(ContentItemData item) {

        // Any exception while building or showing the dialog is swallowed, so a failure just
        // leaves no menu on screen.
        try {
            // 이전에 열려있던 창이 있다면 해당 창을 닫아야 한다.
            if (this.popupDialog != null) {
                this.popupDialog.dismiss();
                this.popupDialog = null;
            }

            // Set before the dialog appears, because onButtonSelected and the rename and delete
            // code read it after the user picks a button.
            this.selectedItem = item;
            // The dialog is built on the parent activity's context and reports picks to this
            // activity through onButtonSelected.
            this.popupDialog = new ActionDialog(this.getParent(), 2131886697, 10, item.getName(), this);
            this.popupDialog.show();

            Window window = this.popupDialog.getWindow();
            if (window == null)
                return;
            WindowManager.LayoutParams lp = window.getAttributes();
            // After show, the window is stretched to the screen width and pinned to the bottom
            // edge.
            lp.width = AppUtils.getScreenWidth(this);
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception ignored) {
        }
    }

    // 콘텐츠항목 선택시 처리
    private void onItemSelect(ContentItemData data) {

        // In edit mode a tap only toggles the item's check flag and recounts the checked items;
        // outside edit mode it opens the item.
        if (data == null)
            return;

        if (this.editMode) {
            // 편집모드인 경우 항목의 선택 flag를 바꾼다.
            if (data.getChecked() == 0)
                data.setChecked(1);
            else
                data.setChecked(0);

            // 선택된 갯수 확인
            int selCount = 0;
            // One loop both counts checked items and finds the tapped item's index by uid; if no
            // uid matches, pos stays 0.
            String hid = null;
            int pos = 0;
            ContentItemData item;
            for (int i = 0; i < this.contents.size(); i++) {
                item = this.contents.get(i);
                hid = item.getUid();
                if (hid.equals(data.getUid()))
                    pos = i;
                if (item.getChecked() == 1) {
                    selCount++;
                }
            }

            // [삭제] 단추 활성화
            if (selCount > 0)
                this.deleteButton.setEnabled(true);
            else
                this.deleteButton.setEnabled(false);

            // Only the tapped row is redrawn, which swaps its check image.
            this.adapter.updateItem(pos, data);
        } else {
            // 열기
            openItem(data);
        }
    }

    // 재생목록편집창을 여는 함수
    private void editPlaylistInfo() {

        // 재생목록을 수정하기 위한 창을 열기 위해 재생목록정보와 함께 코드를 보낸다.
        Intent editIntent = new Intent();
        // The current playlist is sent as PlaylistInfo, and the result is awaited under the
        // request code shown.
        editIntent.putExtra("PlaylistInfo", playlist);
        startNavActivityForResult(28723, editIntent, true);
    }

    // 선택된 list항목들을 삭제하는 처리
    private void deleteSelectedContents() {

        // Deletes every checked item except the one playing, matched by uid, then leaves edit
        // mode. An empty uid on either side means the item is not treated as the playing one.
        if (this.contents == null || this.contents.isEmpty())
            return;

        ArrayList<Integer> indexArray = new ArrayList<>();
        ArrayList<ContentItemData> selArray = new ArrayList<>();

        // 재생중인 항목은 삭제되지 않도록 한다.
        ContentItemData playItem = this.app.getPlayingItem();
        int idx;
        ContentItemData item;
        for (idx = 0; idx < this.contents.size(); idx++) {
            item = this.contents.get(idx);
            // 선택되여있는 항목인 경우에만 삭제한다.
            if (item.getChecked() == 1) {
                // Deletion goes ahead when nothing is playing, when either uid is empty, or when
                // the two uids differ.
                if (playItem == null || TextUtils.isEmpty(playItem.getUid()) || TextUtils.isEmpty(item.getUid()) ||
                    !playItem.getUid().equals(item.getUid())) { // 재생항목과 삭제할 항목이 같다면 삭제되지 않는다.
                    indexArray.add(idx);
                    selArray.add(item);
                }
            }
        }

        // 목록과 Adapter로부터 항목들을 삭제한다.
        for (idx = indexArray.size() - 1; idx >= 0; idx--) {
            // Indexes are removed from the highest down so earlier ones stay valid: for checked
            // indexes [1, 3], index 3 goes first, then 1. The same index is removed from contents
            // and from the adapter, which keeps their positions aligned.
            int pos = indexArray.get(idx);
            ContentItemData removed = this.contents.remove(pos);
            // The removed item is also taken out of playQueue by equals, so a later highlight
            // check sees the shorter queue.
            if (this.playQueue != null)
                this.playQueue.remove(removed);
            this.adapter.removeItem(pos);
        }

        // Database로부터 항목들을 삭제한다.
        AppDatabase.getInstance(this.context).deletePlaylistContents(this.playlist, indexArray);

        // 삭제된 콘텐츠들을 방송한다.
        Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
        // The database call just above receives the original ascending indexes, gathered before
        // any removal. Listeners of the deleted action receive the removed items, and setPackage
        // limits the broadcast to this app.
        intent.putParcelableArrayListExtra("PlayData", selArray);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);

        // 편집모드 해제
        this.toggleEditMode();

        // 콘텐츠목록이 변경되였으므로 제목에 해당한 콘텐츠개수변경
        this.bannerHolder.setTitle(this.playlist.getName() + "(" + this.contents.size() + ")"); // 재생목록이름

        // toggleEditMode just above flips editMode, so this path assumes edit mode was on; the
        // bars are then swapped back to match.
        this.editBar.setVisibility(View.INVISIBLE);
        this.normalBar.setVisibility(View.VISIBLE);
    }

    // 단추목록창에서 [삭제] 단추를 눌렀을때 선택된 항목을 삭제하는 처리
    private void deleteSelectedContent() {

        // 삭제하려는 항목이 재생중인 항목이면 삭제되지 않도록 한다.
        ContentItemData playItem = this.app.getPlayingItem();
        // Deletes only selectedItem, found by hid and uid. If it is the playing item, the method
        // returns before touching any list, the database or the title.
        int idx;
        ContentItemData item;
        ArrayList<Integer> indexArray = new ArrayList<>();
        ArrayList<ContentItemData> selArray = new ArrayList<>();
        for (idx = 0; idx < this.contents.size(); idx++) {
            item = this.contents.get(idx);
            if (item.getHid().equals(this.selectedItem.getHid()) && item.getUid().equals(this.selectedItem.getUid())) {
                if (playItem == null || TextUtils.isEmpty(playItem.getUid()) || TextUtils.isEmpty(item.getUid()) ||
                    !playItem.getUid().equals(item.getUid())) { // 삭제하려는 항목이 재생중인 항목과 같다면 삭제되지 않도록 한다.
                    indexArray.add(idx);
                    selArray.add(item);
                    // break stops at the first match, so at most one index is collected.
                    break;
                } else
                    return;
            }
        }

        // 목록과 Adapter로부터 항목들을 삭제한다.
        for (idx = indexArray.size() - 1; idx >= 0; idx--) {
            int pos = indexArray.get(idx);
            ContentItemData removed = this.contents.remove(pos);
            if (this.playQueue != null)
                this.playQueue.remove(removed);
            this.adapter.removeItem(pos);
        }

        // Database로부터 항목들을 삭제한다.
        AppDatabase.getInstance(this.context).deletePlaylistContents(this.playlist, indexArray);

        // 삭제된 콘텐츠들을 방송한다.
        Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
        // Same broadcast as the bulk delete. Unlike that path, edit mode is left as it is, and the
        // adapter is fully refreshed afterwards.
        intent.putParcelableArrayListExtra("PlayData", selArray);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);

        // 목록 갱신
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();

        // 콘텐츠목록이 변경되였으므로 제목에 해당한 콘텐츠개수변경
        this.bannerHolder.setTitle(this.playlist.getName() + "(" + this.contents.size() + ")");
    }

    // 편집모드로 전환하는 처리
    private void enterEditMode() {

        // 편집모드 flag 전환
        this.editMode = !this.editMode;

        // 화면갱신
        this.editBar.setVisibility(View.VISIBLE);
        // enterEditMode flips editMode rather than setting it, so it relies on edit mode being
        // off; onEditButtonClick is its only caller here.
        this.normalBar.setVisibility(View.INVISIBLE);

        // 어댑터 갱신
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    private void onEditButtonClick(View view) {

        // loadContents disables this button for an empty playlist, so edit mode can't start with
        // no rows.
        if (view.isEnabled())
            this.enterEditMode();
    }

    /**
     * Hides the edit bar and leaves edit mode, clearing every check mark through toggleEditMode.
     */
    private void cancelEditMode(View view) {

        this.editBar.setVisibility(View.INVISIBLE);
        this.normalBar.setVisibility(View.VISIBLE);
        this.toggleEditMode();
    }

    private void onDeleteButtonClick(View view) {

        // The button stays disabled until onItemSelect counts at least one checked row.
        if (view.isEnabled())
            this.deleteSelectedContents();
    }

    /**
     * Adding content goes through the same playlist editor as editPlaylistInfo, with the current
     * playlist sent along.
     */
    private void onAddButtonClick(View view) {

        // 재생목록을 수정하기 위한 창을 열기 위해 재생목록정보와 함께 코드를 보낸다.
        editPlaylistInfo();
    }

    private void onBackButtonClick(View view) {

        this.setNavMode(true);
    }

    // 콘텐츠목록에서 콘텐츠를 선택하여 현시 또는 여는 처리
    private void openItem(ContentItemData item) {

        // Null items are ignored. The new flag is cleared in the database and in the row before
        // the content opens.
        if (item == null)
            return;

        // 새항목 표식을 없애 주어야 하는 항목일때
        if (item.getNewFlag() == 1)
            this.clearNewFlag(item.getHid());

        // 콘텐츠 열기
        openContent(item);
    }

    // 편집모드 End
    private void toggleEditMode() {

        // 편집모드끝내기
        this.editMode = !this.editMode;

        // Flips editMode and clears every item's check flag. Its callers use it to leave edit
        // mode, and each of them also hides the edit bar.
        if (this.adapter != null) {
            // 항목선택표식들을 모두 해제한다.(선택된 항목갱신을 위해 어댑터도 갱신)
            this.adapter.clearSelection();
            this.adapter.notifyDataSetChanged();
        }

    }

    // 콘텐츠목록에서 새항목의 표식을 지워주는 처리
    private void clearNewFlag(String hid) {

        // Any exception in the database call or the row loop is swallowed.
        try {
            // 자료기지에서 해당한 콘텐츠항목의 NEW flag를 None(0)으로 바꾼다.
            AppDatabase.getInstance(this.context).clearNewFlag(hid);

            // 콘텐츠목록에서 NEW flag를 없애준다.
            for (int i = 0; i < this.contents.size(); i++) {
                // Rows are found by hid, so every row sharing that hid is redrawn, with its play
                // icon hidden.
                if (this.contents.get(i).getHid().equals(hid)) {
                    this.contents.get(i).setNewFlag(0);
                    this.adapter.updateItem(i, this.contents.get(i));
                }
            }
        } catch (Exception ignored) {
        }

    }

    // [이름바꾸기] 단추 선택시 나오는 이름입력창 현시
    private void showRenameDialog() {

        // Refuses to rename an item whose hid matches the playing item, showing a toast instead;
        // otherwise it opens a name dialog prefilled with the current name. Any exception is
        // swallowed.
        try {
            // 이전에 열려있던 창이 있다면 해당 창을 닫아야 한다.
            if (this.renameDialog != null) {
                this.renameDialog.dismiss();
                this.renameDialog = null;
            }

            // This hid check runs before the dialog opens; renameContent repeats a uid check after
            // the name is confirmed.
            ContentItemData playItem = this.app.getPlayingItem();
            if (playItem != null) {
                String hid = playItem.getHid();
                if (!TextUtils.isEmpty(hid) && hid.equals(this.selectedItem.getHid())) {
                    // 재생중인 콘텐츠는 이름을 바꿀수 없다.
                    AppUtils.showToast(this.context, this.context.getResources().getString(R.string.str_can_not_rename_content), Toast.LENGTH_SHORT);
                    return;
                }
            }

            // 이름입력창을 연다.
            this.renameDialog = new NameInputDialog(this.getParent() == null ? this : this.getParent(), R.style.Theme_Dialog_Translucent, this.getString(R.string.content_info_rename), this.selectedItem.getName(), new BookmarkEditListener() {

                @Override
                public void onCancel() {
                    // 이름입력창 닫기
                    if (renameDialog != null) {
                        renameDialog.dismiss();
                        renameDialog = null;
                    }
                    selectedItem = null;
                }

                @Override
                public void onConfirm(final String name) {
                    // An empty name is ignored here, and this code leaves the dialog open.
                    if (TextUtils.isEmpty(name))
                        return;

                    // 이름입력창 닫기
                    if (renameDialog != null) {
                        renameDialog.dismiss();
                        renameDialog = null;
                    }

                    renameContent(name);
                }
            });
            this.renameDialog.show();

            Window window = this.renameDialog.getWindow();
            if (window == null)
                return;
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = AppUtils.getScreenWidth(this);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        } catch (Exception ignored) {
        }
    }

    // [이름바꾸기] 단추를 눌러서 새로운 이름을 입력한다음 [확인]단추를 눌렀을때 해당 항목에 새 이름을 설정하는 처리
    private void renameContent(String name) {

        // Finds selectedItem by hid and uid and renames it in the database and in its row; the
        // playing item, matched by uid, is left alone.
        ContentItemData playItem = this.app.getPlayingItem();

        //// name은 이름바꾸기에 사용자가 입력한 새로운 이름이다.
        int pos = 0;
        int idx;
        ContentItemData item;
        for (idx = 0; idx < this.contents.size(); idx++) {
            item = this.contents.get(idx);
            // The loop stops at the first row that matches both hid and uid. The equality check
            // below compares the raw input before makeFileName converts it.
            if (item.getHid().equals(this.selectedItem.getHid()) && item.getUid().equals(this.selectedItem.getUid())) {
                if (playItem == null || TextUtils.isEmpty(playItem.getUid()) || TextUtils.isEmpty(item.getUid()) ||
                    !playItem.getUid().equals(item.getUid())) { // 이름을 바꾸려는 항목이 재생중인 항목과 같다면 바꾸지 않도록 한다.
                    pos = idx;
                    break;
                } else
                    return;
            }
        }

        // 바꿀 이름과 원래 이름이 같으면 아무 동작도 하지 않는다.
        if (this.contents.get(pos).getName().equals(name))
            return;

        // 파일이름으로 쓸수 있는 이름을 얻는다.
        String newname = FileManager.getInstance(this.context).makeFileName(name);

        // 선택된 콘텐츠항목을 Database에서 갱신한다.
        AppDatabase.getInstance(this.context).renamePlaylistContent(this.playlist, newname, pos);

        // 목록갱신을 위해 빈 목록으로 방송한다.
        ArrayList<ContentItemData> selArray = new ArrayList<>();
        // An empty list is sent on the deleted action only so its listeners refresh; nothing is
        // removed.
        Intent intent = new Intent("com.lornelio.moviebox.contents.deleted");
        intent.putParcelableArrayListExtra("PlayData", selArray);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);

        // 현재 현시된 항목의 이름을 직접 변경해주기 위해
        this.contents.get(pos).setName(newname);
        // The in-memory item also takes the converted name, and only its row is redrawn, so no
        // reload is needed.
        this.adapter.updateItem(pos, this.contents.get(pos));
    }

    /**
     * Index 0 opens selectedItem, 1 renames it and 2 deletes it; any other index does nothing. Any
     * wait dialog is dismissed first, and nothing happens when no playlist was loaded.
     */
    @Override
    public void onButtonSelected(int idx, String txt) {
        // 대기창이 열렸으면 닫기
        this.dismissWaitDialog();

        if (this.playlist == null)
            return;

        switch (idx) {
            case 0:
                // 콘텐츠 열기
                this.openItem(this.selectedItem);
                break;
            case 1:
                // 콘텐츠를 이름바꾸기
                this.showRenameDialog();
                break;
            case 2:
                // 선택된 콘텐츠삭제
                this.deleteSelectedContent();
                break;
            default:
                break;
        }

    }

    /**
     * Load results from the fetcher need no handling on this screen.
     */
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap loadedBitmap, boolean loadFailed) {

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The fetcher created in init is released after the base teardown.
        this.overlayHelper.release();

        // The receiver was registered at the top of init. The try swallows the exception Android
        // throws when a receiver is no longer registered.
        try {
            if (this.contentReceiver != null) {
                this.unregisterReceiver(this.contentReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back while the edit bar is visible leaves edit mode instead of closing the screen, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.editBar.getVisibility() == View.VISIBLE) {
            this.editBar.setVisibility(View.INVISIBLE);
            this.normalBar.setVisibility(View.VISIBLE);
            this.toggleEditMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // 광고제거상태가 아니면 전면광고 현시요구를 보낸다.
        if (!this.app.isAdRemoved()) {
            Intent intent = new Intent("com.lornelio.moviebox.show.full.screen.ad");
            intent.setPackage("com.lornelio.moviebox"); // 같은 앱에만 전달되도록 패키지를 지정한다.
            // The request goes out on every resume while ads are not removed, with
            // FullScreenAdForceShow set to false.
            intent.putExtra("FullScreenAdForceShow", false);
            this.sendBroadcast(intent);
        }
    }
}
