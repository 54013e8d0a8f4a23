/*
 * Lists stored content items that match a search box and lets the user tick items into the shared
 * PlayQueue singleton; the save button then writes the queue's items into the playlist passed in
 * the intent and broadcasts a refresh. onCreate runs init, which reads the playlist, clears the
 * queue and wires the list, search box and banner buttons. onResume reads the thumbnail preference
 * and calls refreshList, which reloads contentItems from AppDatabase and rebinds the adapter. The
 * adapter and toggleContentSelection both read the PlayQueue, so check icons and the save button
 * follow the same selection. The queue is cleared in init and onDestroy so a selection does not
 * carry over between visits.
 */
package com.lornelio.moviebox;

import listener.ImageLoadListener2;

import util.AppUtils;
import util.BitmapUtils;
import util.FileManager;
import util.ImageFetcher;
import util.PlayQueue;
import util.PrefUtils;

import database.AppDatabase;
import graphics.DrawableWrapper;
import media.MediaTypeChecker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

public class PlaylistAddContentActivity extends BaseActivity implements ImageLoadListener2 {

    private ListView listView = null;
    private RelativeLayout emptyView = null;
    /**
     * Its text is the query that reloadContentItems passes to searchContents, and its emptiness
     * decides whether emptyView is shown.
     */
    private EditText searchEditText = null;

    /**
     * Replaced with a new list on every reload; the adapter reads this field through the outer
     * instance on each call, so notifyDataSetChanged is enough after a reload.
     */
    private ArrayList<ContentItemData> contentItems = new ArrayList<ContentItemData>();
    private ContentAdapter contentAdapter = null;

    /**
     * Stays null when there is no intent or no "PlaylistInfo" extra.
     */
    private PlaylistData playlist = null;
    /**
     * Loaded from the "VideoThumbDisplay" preference in each onResume; false hides the thumbnail,
     * play icon, warning icon and size text with GONE.
     */
    private boolean showThumbnails = true;

    /**
     * Passes every item currently in the PlayQueue to addToPlaylist, then calls setNavMode(true),
     * which the back button also calls, and sends the refresh action to any receiver listening for
     * it.
     */
    private void saveSelectionToPlaylist() {
        AppDatabase.getInstance(context).addToPlaylist(playlist, PlayQueue.getInstance().getItems());
        setNavMode(true);
        sendBroadcast(new Intent("com.lornelio.moviebox.refresh.playlist.detail"));
    }

    /**
     * Inner adapter with no list of its own: count, items and rows all come from the activity's
     * contentItems, selection from the PlayQueue.
     */
    private class ContentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ContentAdapter() {
            this.inflater = ((LayoutInflater) PlaylistAddContentActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public int getCount() {
            return PlaylistAddContentActivity.this.contentItems.size();
        }

        @Override
        public Object getItem(int i) {
            return PlaylistAddContentActivity.this.contentItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids are not stable across reloads or search
            // changes.
            return i;
        }

        /**
         * Binds one row: thumbnail and overlays by the thumbnail path and content type, check icon
         * by queue membership, title with extension, a detail line, and the title colour by the
         * app's current content.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            final View convertView;
            final ContentItemData contentData;

            // An out-of-range position, for example a stale one from refreshItemView after the
            // list shrank, yields null data instead of an exception.
            if(PlaylistAddContentActivity.this.contentItems == null || i < 0 || i >= PlaylistAddContentActivity.this.contentItems.size()) {
                contentData = null;
            } else {
                contentData = PlaylistAddContentActivity.this.contentItems.get(i);
            }

            // A recycled view is reused only when it carries a ViewHolder tag; otherwise a new row
            // is inflated and its child views are looked up once.
            if(view == null || view.getTag() == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.manage_list_audio_item, viewGroup, false);
                viewHolder.checkIcon = (RecycleExceptionImageView)convertView.findViewById(R.id.manage_list_audio_item_icon);
                viewHolder.thumbnail = (RecycleExceptionImageView)convertView.findViewById(R.id.manage_list_audio_item_thumbnail);
                viewHolder.playIcon = (RecycleExceptionImageView)convertView.findViewById(R.id.manage_list_audio_item_play_icon);
                viewHolder.warningIcon = (RecycleExceptionImageView)convertView.findViewById(R.id.manage_list_audio_item_warning_icon);
                viewHolder.sizeText = (StackOverflowExceptionTextView)convertView.findViewById(R.id.manage_list_audio_item_size);
                viewHolder.titleText = (EllipsizingTextView)convertView.findViewById(R.id.manage_list_audio_item_title);
                viewHolder.detailText = (StackOverflowExceptionTextView)convertView.findViewById(R.id.manage_list_audio_item_date);
                convertView.setTag(viewHolder);
            } else {
                convertView = view;
                viewHolder = (ViewHolder)view.getTag();
            }

            // With no data the row is returned without any binding.
            if(contentData == null) {
                return convertView;
            }

            final String path = contentData.getThumbnailPath();
            boolean featureSpecial = MediaTypeChecker.isSpecialContent(contentData);
            final FileManager fileManager = FileManager.getInstance(PlaylistAddContentActivity.this.context);
            // The MIME type of the first file path; at 151 it decides whether an existing
            // thumbnail also gets the duration overlay.
            final String fileExt = fileManager.getMimeType(contentData.getFilePaths().get(0));

            if (PlaylistAddContentActivity.this.showThumbnails) {
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                // Type 1 is treated as video: it shows the play icon and is passed on to every
                // displayImage call.
                boolean isVideo = contentData.getType() == 1;

                if (isVideo) {
                    viewHolder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.playIcon.setVisibility(View.INVISIBLE);
                }

                // Both overlays are reset first because a recycled row may still show them from an
                // earlier item; only the branches below turn them back on.
                viewHolder.warningIcon.setVisibility(View.INVISIBLE);
                viewHolder.sizeText.setVisibility(View.INVISIBLE);

                // Cases: empty path and not special loads the empty path; empty path and special
                // shows the bundled icon with duration; an existing file is loaded from disk; a
                // missing file that is special shows the icon; anything else gets a placeholder
                // chosen from the path text.
                if (TextUtils.isEmpty(path) && !featureSpecial) {
                    PlaylistAddContentActivity.this.overlayHelper.displayImage(path, viewHolder.thumbnail, isVideo);
                } else {
                    if (TextUtils.isEmpty(path) && featureSpecial) {

                        PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.icon_is_dg_content, viewHolder.thumbnail, isVideo);
                        viewHolder.warningIcon.setVisibility(View.VISIBLE);
                        viewHolder.sizeText.setVisibility(View.VISIBLE);
                        viewHolder.sizeText.setText(AppUtils.formatDuration(PlaylistAddContentActivity.this.context, contentData.getDuration()));
                    } else {

                        if (new File(path).exists()) {
                            // Wraps the path as a file URI. Example: an existing "/x/a.jpg" whose
                            // first file has MIME type "video/mp4" loads the thumbnail and also
                            // shows the warning icon and duration.
                            PlaylistAddContentActivity.this.overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(path), viewHolder.thumbnail, isVideo);
                            if (TextUtils.isEmpty(fileExt) || !fileExt.contains("image")) {
                                viewHolder.warningIcon.setVisibility(View.VISIBLE);
                                viewHolder.sizeText.setVisibility(View.VISIBLE);
                                viewHolder.sizeText.setText(AppUtils.formatDuration(PlaylistAddContentActivity.this.context, contentData.getDuration()));
                            }
                        } else if (featureSpecial) {
                            PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.icon_is_dg_content, viewHolder.thumbnail, isVideo);
                            viewHolder.warningIcon.setVisibility(View.VISIBLE);
                            viewHolder.sizeText.setVisibility(View.VISIBLE);
                            viewHolder.sizeText.setText(AppUtils.formatDuration(PlaylistAddContentActivity.this.context, contentData.getDuration()));
                        } else {

                            // Pick a placeholder thumbnail by content type
                            if (path.contains("pdf")) {
                                // Tests run in order and the first match wins, so text containing
                                // both "pdf" and "text" gets the PDF placeholder; "msword", the
                                // Office strings and "application/rtf" are checked before the
                                // broader "text". If nothing matches, no image call is made.
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_pdf_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("audio")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_audio_bg, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("msword")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_document_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("wordprocessingml.document")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_document_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("application/rtf")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_document_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("excel")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_excel_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("spreadsheetml.sheet")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_excel_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("ms-powerpoint")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_powerpoint_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("presentationml.presentation")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_powerpoint_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("text")) {
                                PlaylistAddContentActivity.this.overlayHelper.displayImage("drawable://"+R.drawable.thumb_txt_file, viewHolder.thumbnail, isVideo);
                            } else if (path.contains("image")) {
                                // For image content with no thumbnail URL, the first file itself
                                // is loaded as the thumbnail.
                                if (TextUtils.isEmpty(contentData.getThumbnailUrl())) {
                                    PlaylistAddContentActivity.this.overlayHelper.displayImage(ImageDownloader.Scheme.FILE.wrap(contentData.getFilePaths().get(0)), viewHolder.thumbnail, isVideo);
                                } else {
                                    PlaylistAddContentActivity.this.overlayHelper.displayImage(contentData.getThumbnailUrl(), viewHolder.thumbnail, isVideo);
                                }
                            }
                        }

                    }
                }
            } else {
                // GONE rather than INVISIBLE, so the row gives up the space these views would
                // take.
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.playIcon.setVisibility(View.GONE);
                viewHolder.warningIcon.setVisibility(View.GONE);
                viewHolder.sizeText.setVisibility(View.GONE);
            }

            // The check icon follows PlayQueue membership, so a row stays ticked after scrolling
            // or reloading; the bitmap is decoded again on each bind.
            if (PlayQueue.getInstance().contains(contentData)) {
                viewHolder.checkIcon.setImageBitmap(BitmapUtils.decodeResource(PlaylistAddContentActivity.this.context, R.drawable.icon_item_select));
            } else {
                viewHolder.checkIcon.setImageBitmap(BitmapUtils.decodeResource(PlaylistAddContentActivity.this.context, R.drawable.icon_item_deselect));
            }

            // Title plus the file extension of the first file path
            String title = contentData.getTitle();
            if(contentData.getFilePaths() != null && !contentData.getFilePaths().isEmpty()) {
                String fileName = contentData.getFilePaths().get(0);
                // Only text from the last dot onward is appended, and only when the dot is not the
                // first character. Example: title "Trip" with first path "/sdcard/clip.mp4"
                // becomes "Trip.mp4".
                int dotIndex = fileName.lastIndexOf('.');
                if(dotIndex > 0) {
                    title += fileName.substring(dotIndex);
                }
            }
            viewHolder.titleText.setText(title);

            String detail;

            // Special content, an existing thumbnail file, or a path containing "audio" gets
            // duration, size and date joined by " / "; an empty path and every other case get only
            // size and date.
            if(featureSpecial) {
                detail = AppUtils.formatDuration(PlaylistAddContentActivity.this.context, contentData.getDuration())
                        + " / "
                        + AppUtils.formatSize(contentData.getSize())
                        + " / "
                        + contentData.getDate();
            } else if(TextUtils.isEmpty(path)) {
                detail = AppUtils.formatSize(contentData.getSize()) + " / " + contentData.getDate();
            } else if(new File(path).exists()) {
                detail = AppUtils.formatDuration(PlaylistAddContentActivity.this.context, contentData.getDuration())
                        + " / "
                        + AppUtils.formatSize(contentData.getSize())
                        + " / "
                        + contentData.getDate();
            } else if(path.contains("audio")) {
                detail = AppUtils.formatDuration(PlaylistAddContentActivity.this.context, contentData.getDuration())
                        + " / "
                        + AppUtils.formatSize(contentData.getSize())
                        + " / "
                        + contentData.getDate();
            } else {
                detail = AppUtils.formatSize(contentData.getSize()) + " / " + contentData.getDate();
            }

            viewHolder.detailText.setText(detail);

            // The title is coloured as selected only when the app's current content has a
            // non-empty id equal to this row's id; no current content or an empty id leaves every
            // title normal.
            ContentItemData selectedContent = PlaylistAddContentActivity.this.app.getCurrentContent();
            if(selectedContent == null) {
                viewHolder.titleText.setTextColor(ContextCompat.getColor(
                        PlaylistAddContentActivity.this.context,
                        R.color.item_info_title_color_normal));
            } else {
                String selectedId = selectedContent.getId();
                if(TextUtils.isEmpty(selectedId)) {
                    viewHolder.titleText.setTextColor(ContextCompat.getColor(
                            PlaylistAddContentActivity.this.context,
                            R.color.item_info_title_color_normal));
                } else if(selectedId.equals(contentData.getId())) {
                    viewHolder.titleText.setTextColor(ContextCompat.getColor(
                            PlaylistAddContentActivity.this.context,
                            R.color.item_info_title_color_selected));
                } else {
                    viewHolder.titleText.setTextColor(ContextCompat.getColor(
                            PlaylistAddContentActivity.this.context,
                            R.color.item_info_title_color_normal));
                }
            }

            return convertView;
        }
    }

    /**
     * This activity is passed to ImageFetcher as its listener at 325; finished loads need no extra
     * handling here.
     */
    @Override
    public void onImageLoaded(String str, View view, Bitmap bitmap, boolean flag) {

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before init, because init looks up its views and the banner
        // views.
        setContentView(R.layout.playlist_add_content_activity);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        if(intent != null) {
            // The playlist that saveSelectionToPlaylist will add to.
            playlist = intent.getParcelableExtra("PlaylistInfo");
        }

        // Starting with an empty queue matches the save button, which init disables below.
        if (PlayQueue.getInstance().getItems() != null) {
            PlayQueue.getInstance().clear();
        }

        listView = (ListView)findViewById(R.id.playlist_add_content_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                PlaylistAddContentActivity.this.onItemClick(adapterView, view, i, l);
            }
        });

        emptyView = (RelativeLayout)findViewById(R.id.playlist_add_content_empty_view);

        searchEditText = (EditText)findViewById(R.id.playlist_add_content_edittext);
        // Each edit reloads the list from the database with the new query; emptyView is shown
        // while the search text is empty, not when the result list is empty.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = editable.toString().isEmpty();
                PlaylistAddContentActivity.this.setEmptyViewVisible(isEmpty);
                PlaylistAddContentActivity.this.refreshList();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Updates the empty view during typing as well, before afterTextChanged triggers
                // the reload.
                boolean isEmpty = charSequence.toString().isEmpty();
                PlaylistAddContentActivity.this.setEmptyViewVisible(isEmpty);
            }
        });

        // Fetcher for all row thumbnails, with the gallery default shape as its default image; it
        // is stored in the inherited field and released in onDestroy.
        overlayHelper = new ImageFetcher(context, R.drawable.gallery_item_default_shape, this);

        bannerHolder.placeholderView.setVisibility(View.INVISIBLE);
        bannerHolder.actionButton.setVisibility(View.VISIBLE);
        bannerHolder.titleText.setText(getString(R.string.playlist_add_title));
        bannerHolder.actionButton.setText(getString(R.string.playlist_manage_save));
        bannerHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistAddContentActivity.this.onAddClick(view);
            }
        });

        // Save stays disabled until toggleContentSelection finds the queue non-empty.
        bannerHolder.actionButton.setEnabled(false);
        bannerHolder.actionButton.setTextColor(ContextCompat.getColor(context, R.color.button_disable_color));
        bannerHolder.backButton.setVisibility(View.VISIBLE);

        Drawable drawable = ResourcesCompat
                .getDrawable(this.getResources(), R.drawable.bt_return_white, this.getTheme());
        bannerHolder.backButton.setImageDrawable(new DrawableWrapper(drawable, null, null));
        // The back button only calls setNavMode(true) and does not write the queue to the
        // playlist.
        bannerHolder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistAddContentActivity.this.onClearClick(view);
            }
        });
    }

    private void onItemClick(AdapterView adapterView, View view, int i, long l) {
        toggleContentSelection(i);
    }

    private void onAddClick(View view) {
        saveSelectionToPlaylist();
    }

    /**
     * Leaves without saving; the queue is cleared later in onDestroy.
     */
    private void onClearClick(View view) {
        setNavMode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the fetcher created in init, then clears the queue so the shared singleton does
        // not keep this screen's selection.
        this.overlayHelper.release();
        if (PlayQueue.getInstance().getItems() != null) {
            PlayQueue.getInstance().clear();
        }
    }

    /**
     * Adds or removes the item at this position, mirrors the choice in its select state (1
     * selected, 0 not), updates the save button, then redraws only this row instead of the whole
     * list.
     */
    private void toggleContentSelection(int position) {
        ContentItemData item = contentItems.get(position);
        if(PlayQueue.getInstance().contains(item)) {
            item.setSelectState(0);
            PlayQueue.getInstance().remove(item);
        } else {
            item.setSelectState(1);
            PlayQueue.getInstance().add(item);
        }
        // The save button is only enabled while something is selected
        if(!PlayQueue.getInstance().getItems().isEmpty()) {
            bannerHolder.actionButton.setEnabled(true);
            bannerHolder.actionButton.setTextColor(ContextCompat.getColor(
                    PlaylistAddContentActivity.this.context,
                    R.color.button_enable_color));
        } else {
            bannerHolder.actionButton.setEnabled(false);
            bannerHolder.actionButton.setTextColor(ContextCompat.getColor(
                    PlaylistAddContentActivity.this.context,
                    R.color.button_disable_color));
        }
        // Only the toggled row is rebound, so the rest of the list is not redrawn.
        refreshItemView(position);
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls run the
     * inherited onContentSelected and then notify the adapter.
     */
    private void updateAdapter() {
        if(contentAdapter != null) {
            onContentSelected();
            contentAdapter.notifyDataSetChanged();
        } else {
            contentAdapter = new ContentAdapter();
            listView.setAdapter(contentAdapter);
        }
    }

    private void reloadContentItems() {
        // The sort order comes from the "sort" preference in "MovieBox", with 1 when unset; the
        // search text, possibly empty, is the query.
        int sort = PrefUtils.getInt(context, "MovieBox",
                "sort", 1);
        contentItems = AppDatabase.getInstance(context).searchContents(searchEditText.getText().toString(), sort);
    }

    private void loadThumbSetting() {
        showThumbnails = PrefUtils.getBoolean(context, "MovieBox",
                "VideoThumbDisplay", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadThumbSetting();
        refreshList();
    }

    /**
     * INVISIBLE rather than GONE, so the empty view keeps its place in the layout when hidden.
     */
    private void setEmptyViewVisible(boolean show) {
        if(show) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from onResume and after every search edit; the list must be reloaded before the
     * adapter is notified.
     */
    public void refreshList() {
        reloadContentItems();
        updateAdapter();
    }

    /**
     * Holds a row's child views so getView looks them up once per inflated row; it is stored as
     * the row's tag.
     */
    private static class ViewHolder {
        RecycleExceptionImageView checkIcon;
        RecycleExceptionImageView thumbnail;
        RecycleExceptionImageView playIcon;
        RecycleExceptionImageView warningIcon;
        StackOverflowExceptionTextView sizeText;
        EllipsizingTextView titleText;
        StackOverflowExceptionTextView detailText;

        ViewHolder() {

        }
    }

    // Rebinds a single visible row in place
    private void refreshItemView(int i) {
        // The list's child index is the position minus the first visible position. Example:
        // position 12 with first visible 10 rebinds child 2; an off-screen position gives a null
        // child and the adapter inflates a row that is never shown.
        try {
            int firstVisibleItem = listView.getFirstVisiblePosition();
            View itemView = listView.getChildAt(i - firstVisibleItem);
            ListAdapter adapter = listView.getAdapter();
            adapter.getView(i, itemView, listView);
        } catch (Exception e) {
            // ignore
        }
    }
}
