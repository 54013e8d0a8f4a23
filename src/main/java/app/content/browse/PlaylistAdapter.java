package app.content.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.PlaylistData;

import java.util.ArrayList;

/**
 * Rows of the playlist tab: name and item count, with a check mark in edit mode. Unless ads are
 * purchased off, one entry with a play count of 1 is put into the caller's list after the third
 * playlist (or at its end) and shows the shared MREC ad while the list is visible.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taps and long presses on a playlist row, by position in the list given to setData.
     */
    public interface OnItemActionListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    public interface VisibilityChecker {
        boolean isVisible();
    }

    private static final int TYPE_PLAYLIST = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    private ArrayList<PlaylistData> items = new ArrayList<>();
    private boolean editMode = false;
    private OnItemActionListener listener = null;
    private VisibilityChecker visibilityChecker = null;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    /**
     * No copy is made: the ad entry is removed from and put back into the given list, so the
     * caller's positions match the adapter's.
     */
    public void setData(ArrayList<PlaylistData> items, boolean editMode) {
        this.items = items;
        this.editMode = editMode;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getPlayCount() == 1)
                items.remove(i);
        }
        if (!MovieBoxApplication.getInstance().isAdOffPurchased()) {
            PlaylistData ad = new PlaylistData();
            ad.setPlayCount(1);
            items.add(Math.min(items.size(), 3), ad);
        }
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setVisibilityChecker(VisibilityChecker visibilityChecker) {
        this.visibilityChecker = visibilityChecker;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getPlayCount() == 1 ? TYPE_AD : TYPE_PLAYLIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            return new RecyclerView.ViewHolder(new FrameLayout(context)) {};
        }
        return new PlaylistViewHolder(LayoutInflater.from(context).inflate(R.layout.row_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof PlaylistViewHolder)) {
            bindAd((FrameLayout) holder.itemView);
            return;
        }
        PlaylistViewHolder vh = (PlaylistViewHolder) holder;
        PlaylistData item = items.get(position);
        // getCoverUrl holds the playlist's name and getSortType its item count.
        vh.titleText.setText(item.getCoverUrl() + " (" + item.getSortType() + ")");
        vh.checkIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        vh.checkIcon.setImageResource(item.getVisibility() == 1 ? R.drawable.checkbox_multi_on : R.drawable.checkbox_multi_off);
        vh.itemView.setOnClickListener(v -> listener.onItemClick(position));
        vh.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(position);
            return true;
        });
        vh.moreButton.setOnClickListener(v -> listener.onItemLongClick(position));
    }

    /**
     * The ad view is shared between screens, so it is moved here only while the list is visible.
     */
    private void bindAd(FrameLayout container) {
        container.removeAllViews();
        if (visibilityChecker == null || !visibilityChecker.isVisible() || MovieBoxApplication.getInstance().consentManager == null)
            return;
        View adView = MovieBoxApplication.getInstance().consentManager.getMrecView();
        if (adView == null)
            return;
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        container.addView(adView);
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        final ImageView checkIcon;
        final TextView titleText;
        final ImageView moreButton;

        PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            checkIcon = itemView.findViewById(R.id.playlist_check);
            titleText = itemView.findViewById(R.id.playlist_title);
            moreButton = itemView.findViewById(R.id.playlist_more);
        }
    }
}
