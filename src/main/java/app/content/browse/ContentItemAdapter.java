/*
 * Binds a list of content items to RecyclerView rows, each showing a thumbnail or type icon, a
 * title with its file extension, a duration, size and poster info line, a favourite star, and a
 * title colour that marks the item currently playing. The caller supplies data through setItems
 * and row taps through setClickListener. onBindViewHolder reads each item and fills the views that
 * onCreateViewHolder inflated and ContentViewHolder looked up. Thumbnails go through a
 * RoundedImageLoader built once in the constructor, with this adapter as its ImageLoadListener.
 * Whether thumbnails show at all is read from preferences once, at construction.
 */
package app.content.browse;

import app.listener.ItemClickListener;
import app.listener.ImageLoadListener;

import app.theme.ThemeColors;

import app.media.ContentSelection;
import app.media.StorageHelper;
import app.media.PrefsHelper;
import app.media.RoundedImageLoader;
import app.media.AppUtils;

import app.browser2.MediaUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

public class ContentItemAdapter extends RecyclerView.Adapter<ContentItemAdapter.ContentViewHolder> implements ImageLoadListener  {
    private ArrayList<ContentItemData> items = null;
    /**
     * Read once in the constructor from the "VideoThumbDisplay" preference, defaulting to true, so
     * a later preference change only takes effect in a new adapter.
     */
    boolean showVideoThumbs;
    private ItemClickListener clickListener = null;
    public RoundedImageLoader thumbnailDisplayer;
    private final Context context;

    public ContentItemAdapter(Context context) {
        this.context = context;
        showVideoThumbs = PrefsHelper.getBooleanPref(context, "MovieBox", "VideoThumbDisplay", true);
        thumbnailDisplayer = new RoundedImageLoader(context, R.drawable.thumb_loading, this);
    }

    /**
     * Forwards only the bound position to the listener given to setClickListener, so that listener
     * has to be set before any row is tapped.
     */
    private void onItemClicked(int position, View v) {
        clickListener.onItemClick(position);
    }

    /**
     * Left empty, so nothing in the adapter reacts when a thumbnail finishes loading.
     */
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean fromDisk) {

    }

    /**
     * Looks up each row's views once per inflated layout, so binding a recycled row does not
     * search the view tree again.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        StackOverflowExceptionTextView durationText, infoText;
        EllipsizingTextView titleText;
        RecycleExceptionImageView thumbnailView, videoIcon, favoriteIcon, durationIcon;
        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            favoriteIcon = this.itemView.findViewById(R.id.ImgFavIcon);
            thumbnailView = this.itemView.findViewById(R.id.ImgThumbnail);
            videoIcon = this.itemView.findViewById(R.id.ImgVideoIcon);
            durationIcon = this.itemView.findViewById(R.id.ImgDurationIcon);
            durationText = this.itemView.findViewById(R.id.TxtDurationText);
            titleText = this.itemView.findViewById(R.id.TxtTitle);
            infoText = this.itemView.findViewById(R.id.TxtInfo);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
        // Attached before the range check, so the listener is set even when no item is bound; the
        // lambda captures the position as of this bind.
        holder.itemView.setOnClickListener(v -> onItemClicked(position, v));
        if (items != null && position >= 0 && position < items.size()) {
            ContentItemData item = items.get(position);
            // The author field is used as a file path or type string: an existing file gives its
            // own thumbnail, and otherwise its text is matched against the type keywords below.
            String path = item.getAuthor();
            boolean isStreamItem = MediaUtils.isM3u8Item(item);
            // The first tag is taken as the file name; with no tags, both it and mimeType stay
            // null.
            String filePath = (item.getTags() == null || item.getTags().isEmpty()) ? null
                    : item.getTags().get(0);
            String mimeType = filePath == null ? null
                    : StorageHelper.getInstance(context).getMimeTypeByName(filePath);
            if (showVideoThumbs) {
                holder.thumbnailView.setVisibility(View.VISIBLE);
                // An episode count of exactly 1 marks a video and shows the video badge.
                boolean isVideo = (item.getEpisodeCount() == 1);
                if (isVideo) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.videoIcon.setVisibility(View.INVISIBLE);
                }
                // Duration views are reset on every bind and re-shown only by the stream and
                // non-image file branches, so a recycled row never keeps a duration from its
                // previous item.
                holder.durationIcon.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);
                // The two empty-path checks come first, so new File(path) below is never built
                // from a null or empty path.
                if (TextUtils.isEmpty(path) && !isStreamItem) {
                    thumbnailDisplayer.display(path, holder.thumbnailView, isVideo);
                } else if (TextUtils.isEmpty(path) && isStreamItem) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_stream, holder.thumbnailView, isVideo);
                    holder.durationIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, item.getScore()));
                } else if (new File(path).exists()) {
                    thumbnailDisplayer.display(ImageDownloader.Scheme.FILE.wrap(path), holder.thumbnailView, isVideo);
                    // Image files get no duration; every other existing file shows the formatted
                    // score as its duration.
                    if (!TextUtils.isEmpty(mimeType) && mimeType.contains("image")) {
                    } else {
                        holder.durationIcon.setVisibility(View.VISIBLE);
                        holder.durationText.setVisibility(View.VISIBLE);
                        holder.durationText.setText(AppUtils.formatDuration(context, item.getScore()));
                    }
                } else if (isStreamItem) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_stream, holder.thumbnailView, isVideo);
                    holder.durationIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatDuration(context, item.getScore()));
                } else if (path.contains("pdf")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_pdf, holder.thumbnailView, isVideo);
                } else if (path.contains("audio")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_file, holder.thumbnailView, isVideo);
                } else if (path.contains("msword")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_doc, holder.thumbnailView, isVideo);
                } else if (path.contains("wordprocessingml.document")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_doc, holder.thumbnailView, isVideo);
                } else if (path.contains("application/rtf")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_doc, holder.thumbnailView, isVideo);
                } else if (path.contains("excel")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_xls, holder.thumbnailView, isVideo);
                } else if (path.contains("spreadsheetml.sheet")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_xls, holder.thumbnailView, isVideo);
                } else if (path.contains("ms-powerpoint")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_ppt, holder.thumbnailView, isVideo);
                } else if (path.contains("presentationml.presentation")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_audio_ppt, holder.thumbnailView, isVideo);
                } else if (path.contains("text")) {
                    thumbnailDisplayer.display("drawable://" + R.drawable.ic_text_file, holder.thumbnailView, isVideo);
                } else if (path.contains("image")) {
                    if (!TextUtils.isEmpty(item.getBackdropUrl())) {
                        thumbnailDisplayer.display(item.getBackdropUrl(), holder.thumbnailView, isVideo);
                    } else {
                        thumbnailDisplayer.display(filePath == null ? null
                                : ImageDownloader.Scheme.FILE.wrap(filePath), holder.thumbnailView, isVideo);
                    }
                }
            } else {
                // GONE rather than INVISIBLE, so the row gives up the space the thumbnail column
                // would take.
                holder.thumbnailView.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.durationIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }
            // The star reflects membership in the shared ContentSelection, filled when the item is
            // selected.
            if (ContentSelection.getInstance().isSelected(item)) {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_filled_24);
            } else {
                holder.favoriteIcon.setImageResource(R.drawable.ic_star_stroke_24);
            }
            // Append the extension of the first tag's file name to the title
            String title = item.getSummary();
            if (!(item.getTags() == null || item.getTags().isEmpty())) {
                String suffix = item.getTags().get(0);
                // Example: the tag "clip.final.mp4" has its last dot at index 10, so ".mp4" is
                // appended and "Movie" becomes "Movie.mp4"; a dot at index 0, or no dot at all,
                // adds nothing.
                int lastDotIndex = suffix.lastIndexOf('.');
                if (lastDotIndex > 0) {
                    suffix = suffix.substring(lastDotIndex);
                    title += suffix;
                }
            }
            holder.titleText.setText(title);
            // Duration is included for streams, existing files and audio paths; empty paths and
            // other types get only size and poster text, with each part joined by " / ".
            String info;
            if (isStreamItem) {
                info = AppUtils.formatDuration(context, item.getScore()) + " / " + AppUtils.formatSize(item.getRating()) + " / " + item.getPosterUrl();
            } else if (TextUtils.isEmpty(path)) {
                info = AppUtils.formatSize(item.getRating()) + " / " + item.getPosterUrl();
            } else if (new File(path).exists()) {
                info = AppUtils.formatDuration(context, item.getScore()) + " / " + AppUtils.formatSize(item.getRating()) + " / " + item.getPosterUrl();
            } else {
                if (path.contains("audio")) {
                    info = AppUtils.formatDuration(context, item.getScore()) + " / " + AppUtils.formatSize(item.getRating()) + " / " + item.getPosterUrl();
                } else {
                    info = AppUtils.formatSize(item.getRating()) + " / " + item.getPosterUrl();
                }
            }
            holder.infoText.setText(info);
            // Highlight current title
            ContentItemData current = MovieBoxApplication.getInstance().getCurrentContent();
            if (current == null) {
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                return;
            }
            String currentTitle = current.getTitle();
            if (TextUtils.isEmpty(currentTitle)) {
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                return;
            }
            // Items match the current content by title string alone, so any items with equal
            // titles are all highlighted.
            if (currentTitle.equals(item.getTitle())) {
                    holder.titleText.setTextColor(ContextCompat.getColor(context, ThemeColors.getAccentColorRes()));
            } else {
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
            }
        }
    }

    @NonNull
    @Override
    public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout parameters resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content, parent, false);
        return new ContentViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Zero until setItems has been called with a non-null list.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever an item moves in the list.
        return position;
    }

    /**
     * Stores the list reference without calling any notify method, so the caller has to notify the
     * adapter for rows to refresh.
     */
    public void setItems(ArrayList<ContentItemData> items) {
        this.items = items;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
