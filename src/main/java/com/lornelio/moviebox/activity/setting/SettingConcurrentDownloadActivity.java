/*
 * Lets the user choose how many downloads may run at once, from 1 to 10, and stores the count as a
 * string preference. init builds the options, reads the stored count, attaches the adapter and
 * sets up the toolbar. The adapter marks the row whose label equals the stored value. Tapping a
 * row saves that count, sends a package-scoped broadcast so listeners can apply it, and closes the
 * screen.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.PrefsHelper;
import app.binding.ListSectionBinding;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.data.ConcurrentDownload;

import java.util.ArrayList;

public class SettingConcurrentDownloadActivity extends BaseActivity {

	private ListSectionBinding binding;
	/**
	 * One option per allowed count; each label is the count's own decimal text.
	 */
	private ArrayList<ConcurrentDownload> downloads = new ArrayList<>();
	/**
	 * Stored count as a string; it defaults to "2" when nothing has been saved.
	 */
	private String value = "";

	private void init() {
		// i runs from 1 to 10 inclusive, giving ten rows.
		for (int i = 1; i < 11; i++) {
			downloads.add(new ConcurrentDownload(i, "" + i));
		}
		value = PrefsHelper.getStringPref(context , "MovieBox", "ConcurrentDownload", "2");

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
		binding.recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
		binding.recyclerView.setAdapter(new DownloadAdapter());
		// The toolbar is set up at the end of init, after the list is attached, since onCreate
		// only calls init.
		setupToolbar();
	}

	private void onBackClicked(View view){
		finish();
	}

	/**
	 * The action string tells receivers the simultaneous-download count changed; restricting
	 * delivery to the package keeps it inside this app.
	 */
	private void sendDownloadsChangedBroadcast() {

		Intent intent = new Intent();
		intent.setAction("com.lornelio.moviebox.change.simul.downloads");
		intent.setPackage("com.lornelio.moviebox");
		context.sendBroadcast(intent);
	}

	public void setupToolbar() {
		toolbarTitle.setText(getString(R.string.s_current_downloads));
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(this::onBackClicked);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Drawable bg = new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes()));
		getWindow().setBackgroundDrawable(bg);

		binding = ListSectionBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private static class DownloadViewHolder extends RecyclerView.ViewHolder {
		View itemView;
		TextView titleText;
		ImageView checkIcon;

		public DownloadViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView = itemView;
			titleText = itemView.findViewById(R.id.item_group_title);
			checkIcon = itemView.findViewById(R.id.icon);
		}
	}

	private class DownloadAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

		DownloadAdapter() {
			getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		private void onItemClick(int index, View view) {
			selectPosition(index);
		}

		private void selectPosition(int index) {
			if (downloads == null || index < 0 || index >= downloads.size())
				return;

			ConcurrentDownload download = downloads.get(index);
			if (download == null)
				return;

			// The count is written as its decimal text, the same format as the labels, e.g. count
			// 4 is saved as "4" and later checks the row labelled "4".
			value = "" + download.getCount();
			PrefsHelper.setStringPref(context, "MovieBox", "ConcurrentDownload", value);

			// Receivers run after the preference is written, so they can read the new count.
			sendDownloadsChangedBroadcast();

			// The activity closes at once, so the check mark is not redrawn for the new choice.
			finish();
		}

		@NonNull
		@Override
		public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p_record_item_group, parent, false);
			return new DownloadViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
			ConcurrentDownload download = null;
			if (downloads != null && position >= 0 && position < downloads.size())
				download = downloads.get(position);

			if (download != null) {
				holder.itemView.setOnClickListener(view -> onItemClick(position, view));

				holder.titleText.setText(download.getLabel());
				holder.checkIcon.setImageResource(R.drawable.ic_check);
				// Reset before the comparison because holders are recycled between rows.
				holder.checkIcon.setVisibility(View.GONE);

				// Compared as text rather than as a number, so the stored string must equal the
				// label exactly for a row to be checked.
				if (download.getLabel().equals(value))
					holder.checkIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			if (downloads == null) {
				for (int i = 1; i < 11; i++) {
					downloads = new ArrayList<>();
					downloads.add(new ConcurrentDownload(i, "" + i));
				}
			}
			// After init this is ten, one row per count.
			return downloads.size();
		}

		@Override
		public long getItemId(int position) {
			// The row position itself serves as the item id.
			return position;
		}
	}
}
