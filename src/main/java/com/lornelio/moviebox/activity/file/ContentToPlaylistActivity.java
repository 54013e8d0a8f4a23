/*
 * Adds a list of content items, passed in the launching intent, to a playlist that the user either
 * picks from the stored list or names anew. Each playlist's visibility value doubles as an
 * in-memory selection mark (1 means selected), and playlistSelected records that some choice was
 * made. Typing a name clears any row selection, and tapping a row clears the typed name. The save
 * menu item calls addContentToPlaylist, which resolves or creates the target playlist and passes
 * it to AddToPlaylistTask. That task writes the contents off the main thread and then finishes the
 * activity.
 */
package com.lornelio.moviebox.activity.file;

import app.theme.ThemeColors;

import app.binding.SearchLayoutBinding;
import app.database.PlaylistStore;
import app.media.AppUtils;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContentToPlaylistActivity extends BaseActivity {
	/**
	 * Replaced on each reload. The adapter reads this field on every call, so it sees whatever
	 * list is current.
	 */
	private ArrayList<PlaylistData> playlists = new ArrayList<>();
	private ArrayList<ContentItemData> selectedContents = new ArrayList<>();
	private EditText newPlaylistInput = null;
	private ImageView selectIcon;
	private SearchLayoutBinding binding;
	private PlaylistAdapter adapter;
	/**
	 * Set true by a row tap or by typing a name, and never set back to false here.
	 * addContentToPlaylist therefore also depends on finding a marked row or a non-empty name.
	 */
	private boolean playlistSelected = false;

	/**
	 * Finishes at once when there is no intent. Otherwise it reads SelectedContents, wires up the
	 * name input, focuses it after 200 ms, and loads the playlists before the toolbar is set up.
	 */
	private void init() {
		Intent intent = this.getIntent();
		if (intent == null) {
			this.finish();
		} else {
			this.selectedContents = intent.getParcelableArrayListExtra("SelectedContents");
			this.newPlaylistInput = this.findViewById(R.id.playlistNameInput);
			this.newPlaylistInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					String inputName = text.toString();
					ContentToPlaylistActivity.this.applySelectionState(!inputName.isEmpty());
				}

				@Override
				public void afterTextChanged(Editable editable) {
					String inputName = editable.toString();
					ContentToPlaylistActivity.this.applySelectionState(!inputName.isEmpty());
				}
			});
			this.newPlaylistInput.setOnEditorActionListener((view, actionId, event) -> ContentToPlaylistActivity.this.onEditorAction(view, actionId, event));
			Handler handler = new Handler();
			handler.postDelayed(() -> ContentToPlaylistActivity.this.focusNameInput(), 200L);
			this.selectIcon = this.findViewById(R.id.selected_icon);
			this.selectIcon.setImageResource(R.drawable.ic_radio_button_unchecked);
			this.loadPlaylists();
			this.setupToolbar();
		}
	}

	/**
	 * A non-empty name selects the new-playlist choice: it enables save, checks its radio icon and
	 * unmarks every row. An empty name only disables save and unchecks the icon, so row marks and
	 * playlistSelected stay as they were.
	 */
	private void applySelectionState(boolean isNew) {
		if (isNew) {
			this.updateTitleState(true);
			this.selectIcon.setImageResource(R.drawable.ic_radio_button_checked);
			this.clearPlaylistSelection();
			this.notifyAdapterChanged();
			this.playlistSelected = true;
		} else {
			this.updateTitleState(false);
			this.selectIcon.setImageResource(R.drawable.ic_radio_button_unchecked);
		}
	}

	private void setupRecyclerView() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
		this.binding.recyclerView.setLayoutManager(layoutManager);
		this.binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.adapter = new PlaylistAdapter();
		this.binding.recyclerView.setAdapter(this.adapter);
	}

	/**
	 * A consumed editor action only hides the keyboard and returns true. It never saves.
	 */
	private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if ((actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_SEARCH
				&& (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN))) {
			return false;
		} else {
			this.hideSoftKeyboard(view);
			return true;
		}
	}

	// Simulates a tap so the name input receives focus
	private void focusNameInput() {
		// Action 0 is ACTION_DOWN and 1 is ACTION_UP. Both are placed at (0, 0) in the view's
		// coordinates.
		MotionEvent touchEvent = MotionEvent
				.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, 0.0F, 0.0F, 0);
		this.newPlaylistInput.dispatchTouchEvent(touchEvent);
		MotionEvent touchEventUp = MotionEvent
				.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, 0.0F, 0.0F, 0);
		this.newPlaylistInput.dispatchTouchEvent(touchEventUp);
	}

	private void onBackClicked(View v) {
		this.finish();
	}

	/**
	 * The list is loaded before the adapter is created, so the first bind already uses the loaded
	 * playlists.
	 */
	private void loadPlaylists() {
		this.reloadPlaylists();
		this.setupRecyclerView();
	}

	private void notifyAdapterChanged() {
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until a choice has been made. With an empty name it takes the first row marked
	 * 1, and with a name it creates a playlist. If neither yields a playlist, no task runs and the
	 * screen stays open.
	 */
	private void addContentToPlaylist() {
		if (this.playlistSelected) {
			PlaylistData playlistData = null;
			String playlist_name = this.newPlaylistInput.getText().toString();
			if (TextUtils.isEmpty(playlist_name)) {
				for (PlaylistData playlist : this.playlists) {
					if (playlist.getVisibility() == 1) {
						playlistData = playlist;
						break;
					}
				}
			} else {
				// The name is stored through setCoverUrl, which the list also shows as the name.
				// The saved row is then read back by the hid savePlaylist gave it (an older playlist
				// may have the same name).
				playlistData = new PlaylistData();
				playlistData.setCoverUrl(playlist_name);
				PlaylistStore.getInstance(this.context).savePlaylist(playlistData);
				playlistData = PlaylistStore.getInstance(this.context).getPlaylistByHid(playlistData.getTitle());
			}

			if (playlistData != null) {
				// The playlist is passed as a one-element array, and the task reads only index 0.
				AppUtils.executeTask(new AddToPlaylistTask(this), new PlaylistData[]{playlistData});
			}
		}

	}

	/**
	 * The old list is emptied first. The field then points to the new list the store returns for
	 * the argument "".
	 */
	private void reloadPlaylists() {
		this.playlists.clear();
		this.playlists = PlaylistStore.getInstance(this.context).getPlaylists("");
	}

	/**
	 * Resets the mark only on the loaded objects in memory. Callers redraw the list through
	 * notifyAdapterChanged.
	 */
	private void clearPlaylistSelection() {
		for (PlaylistData playlist : this.playlists) {
			if (playlist.getVisibility() == 1) {
				playlist.setVisibility(0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ColorDrawable background = new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes()));
		this.getWindow().setBackgroundDrawable(background);
		this.binding = SearchLayoutBinding.inflate(this.getLayoutInflater());
		this.setContentView(this.binding.getRoot());
		this.init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		this.setTitleText(this.getString(R.string.title_save));
		// Save starts disabled. It is enabled by typing a name or by tapping a row.
		this.updateTitleState(false);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.action_title) {
			this.hideSoftKeyboard(this.newPlaylistInput);
			this.addContentToPlaylist();
		}

		return super.onOptionsItemSelected(item);
	}

	public void setupToolbar() {
		this.toolbarTitle.setText(this.getString(R.string.title_save_to_playlist));
		this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		this.toolbar.setNavigationOnClickListener(v -> ContentToPlaylistActivity.this.onBackClicked(v));
	}

	/**
	 * Holds the row container that takes the click, the name text and the radio icon.
	 */
	public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout itemLayout;
		TextView nameText;
		ImageView iconView;

		public PlaylistViewHolder(@NonNull View itemView) {
			super(itemView);
			itemLayout = itemView.findViewById(R.id.list_item);
			nameText = itemView.findViewById(R.id.textview_playlist_name);
			iconView = itemView.findViewById(R.id.selected_icon);
		}
	}

	/**
	 * Holds the activity weakly, and each step checks that reference and skips its work once the
	 * activity is gone.
	 */
	private static class AddToPlaylistTask extends AsyncTask<PlaylistData, Void, Void> {
		private final WeakReference<ContentToPlaylistActivity> activityRef;

		private AddToPlaylistTask(ContentToPlaylistActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(PlaylistData[] playlists) {
			if (this.activityRef.get() != null) {
				PlaylistData playlistData = playlists[0];
				PlaylistStore.getInstance(MovieBoxApplication.getInstance()).addContentsToPlaylist(playlistData,
						this.activityRef.get().selectedContents);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The screen finishes whether the task completes or is cancelled.
			if (this.activityRef.get() != null) {
				this.activityRef.get().finish();
			}

			super.onPostExecute(aVoid);
		}

		@Override
		protected void onCancelled() {
			if (this.activityRef.get() != null) {
				this.activityRef.get().finish();
			}

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background step and sets each selected item's
			// view count to 1, so the items written by doInBackground carry that value.
			if (this.activityRef.get() != null) {
				for (ContentItemData content : this.activityRef.get().selectedContents) {
					content.setViewCount(1);
				}
			}
		}
	}

	private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {
		PlaylistAdapter() {
		}

		@NonNull@Override
		public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.moviebox_add_to_playlist_item, parent, false);
			return new PlaylistViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull PlaylistViewHolder holder, final int position) {
			int playlistSize = ContentToPlaylistActivity.this.playlists.size();
			// Guards against a position past the current list. Such a row keeps whatever a
			// previous bind set.
			if (playlistSize != 0 && playlistSize > position) {
				final PlaylistData playlist = ContentToPlaylistActivity.this.playlists.get(position);
				// The listener captures this bind's position. notifyDataSetChanged rebinds every
				// row after the list or marks change.
				holder.itemLayout.setOnClickListener(v -> PlaylistAdapter.this.onItemClick(position, v));
				// Shows the cover URL as the name, with the sort type in parentheses when it is
				// positive. For example, cover "Road" with sort type 3 shows "Road(3)".
				String playlistName = playlist.getSortType() > 0 ? playlist.getCoverUrl() + "(" + playlist.getSortType() + ")"
						: playlist.getCoverUrl();
				holder.nameText.setText(playlistName);
				if (playlist.getVisibility() == 1) {
					holder.iconView.setImageResource(R.drawable.ic_radio_button_checked);
				} else {
					holder.iconView.setImageResource(R.drawable.ic_radio_button_unchecked);
				}

				// The name turns white only when the app's current content has a non-empty title
				// equal to one of the playlist's video ids. Every other case, including no current
				// content, shows black.
				ContentItemData content = ContentToPlaylistActivity.this.app.getCurrentContent();
				if (content == null) {
					holder.nameText.setTextColor(
							ContextCompat.getColor(ContentToPlaylistActivity.this.context, R.color.black));
				} else {
					String videoTitle = content.getTitle();
					if (TextUtils.isEmpty(videoTitle)) {
						holder.nameText.setTextColor(
								ContextCompat.getColor(ContentToPlaylistActivity.this.context, R.color.black));
					} else {
						ArrayList<String> videoIds = playlist.getVideoIds();
						boolean selected = false;

						for (String id : videoIds) {
							if (videoTitle.equals(id)) {
								selected = true;
								break;
							}
						}

						if (selected) {
							holder.nameText.setTextColor(ContextCompat.getColor(ContentToPlaylistActivity.this.context, R.color.white));
						} else {
							holder.nameText.setTextColor(
									ContextCompat.getColor(ContentToPlaylistActivity.this.context, R.color.black));
						}
					}
				}
			}

		}

		@Override
		public int getItemCount() {
			// Returns 0 for a null or empty list.
			return ContentToPlaylistActivity.this.playlists != null && !ContentToPlaylistActivity.this.playlists.isEmpty()
					? ContentToPlaylistActivity.this.playlists.size()
					: 0;
		}

		@Override
		public long getItemId(int position) {
			// Ids are the positions, so an id follows the row's place in the list, not the
			// playlist.
			return position;
		}

		/**
		 * Order matters here. Clearing the name fires the text watcher, which disables save and
		 * unchecks the new-playlist icon, so save is re-enabled only after that. Only the tapped
		 * row is then marked 1, and the list is redrawn.
		 */
		private void onItemClick(int position, View v) {
			ContentToPlaylistActivity.this.clearPlaylistSelection();
			ContentToPlaylistActivity.this.newPlaylistInput.setText("");
			PlaylistData playlist = ContentToPlaylistActivity.this.playlists.get(position);
			playlist.setVisibility(1);
			ContentToPlaylistActivity.this.updateTitleState(true);
			ContentToPlaylistActivity.this.playlistSelected = true;
			ContentToPlaylistActivity.this.notifyAdapterChanged();
		}
	}
}
