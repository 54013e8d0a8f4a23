/*
 * Shows a grid of media items handed over by the launching intent, lets the user toggle items into
 * a checked list, and on Done imports each checked item into the content database on a background
 * task. The grid adapter reads m_photo_list and each item's checked flag. checkPhoto keeps that
 * flag, m_checked_list, the row overlay, the Done button and the title in step.
 * ReadFromCameraRollTask sets m_is_reading before addPhotos runs off the UI thread, which blocks
 * the back key, and clears it in addFilesComplete or onCancelled. When the import completes, the
 * activity pops to the root and sends a broadcast.
 */
package com.lornelio.moviebox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.customize.ClickedEffectDrawable;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.FolderData;
import com.lornelio.moviebox.data.MediaData;
import com.lornelio.moviebox.database.DatabaseManager;
import app.listener.ImageLoadListener;
import com.lornelio.moviebox.utils.BitmapUtils;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.ThumbnailLoader;
import com.lornelio.moviebox.utils.UIUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FilePickerActivity extends BaseActivity implements ImageLoadListener {

	private GridView m_gv_files;

	private FolderData m_folder_data;
	/**
	 * Grid position maps directly to an index here; each item's checked flag (1 checked, 0 not)
	 * drives the row overlay when rows are rebound.
	 */
	private ArrayList<MediaData> m_photo_list = new ArrayList<MediaData>();
	/**
	 * Selected items in click order; membership is matched by id, so two entries with the same id
	 * count as one selection.
	 */
	private ArrayList<MediaData> m_checked_list = new ArrayList<MediaData>();

	/**
	 * Set by the back key; once true, getView returns rows without binding any data.
	 */
	private boolean m_is_back_pressed = false;
	/**
	 * True while the import task runs; onKeyDown swallows the back key while it is set.
	 */
	private boolean m_is_reading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_picker);
		init();
	}

	private void init() {
		willHideTabBar = true;
		Intent intent = getIntent();
		if (intent != null) {
			m_folder_data = intent.getParcelableExtra("folder");
			m_photo_list.addAll(intent.getParcelableArrayListExtra("MediaDataList"));
			// Selection always starts empty, even though the launching intent supplies a media
			// list.
			m_checked_list = new ArrayList<MediaData>();
		}
		setNavigationBar();

		mNavigationBar.mTvRight.setText(getString(R.string.label_done));
		mNavigationBar.mTvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIUtils.executeAsyncTask(new ReadFromCameraRollTask(FilePickerActivity.this), new Void[0]);
			}
		});
		// Done stays hidden until at least one item is checked; checkPhoto toggles it through
		// setDoneVisible.
		mNavigationBar.mTvRight.setVisibility(View.GONE);

		// Folder id -1 uses the camera roll label instead of the folder name; checkPhoto repeats
		// this rule when the selection empties.
		if (m_folder_data.getId() == -1) {
			mNavigationBar.mTvTitle.setText(getString(R.string.label_camera_roll));
		} else {
			mNavigationBar.mTvTitle.setText(m_folder_data.getName());
		}
		mNavigationBar.mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mNavigationBar.mTvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

		mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
		mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
		mNavigationBar.mIvLeft1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoBackActivity(false);
			}
		});

		m_gv_files = (GridView) findViewById(R.id.gv_files);
		m_gv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				checkPhoto(view, position);
			}
		});

		m_gv_files.setNumColumns(getThumbCount());
		m_gv_files.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.margin_2dp));
		m_gv_files.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.margin_2dp));

		m_thumbnailLoader = new ThumbnailLoader(m_Context, R.drawable.ic_file_unknown, this);
		loadPhotos();
	}

	/**
	 * Integer division of display width by thumbnail width, e.g. 1080 / 350 gives 3 columns; a
	 * display narrower than one thumbnail gives 0.
	 */
	private int getThumbCount() {

		int[] display_wh = BitmapUtils.getDisplaySize(m_Context);
		int thumbWidth = getResources().getDimensionPixelSize(R.dimen.video_thumb_width);
		return display_wh[0] / thumbWidth;
	}

	private void checkPhoto(View view, int position) {

		boolean is_from_list = false;
		MediaData media_info = null;

		// Positions outside the list leave media_info null and the click is ignored.
		if (position >= 0 && position < m_photo_list.size()) {
			is_from_list = true;
			media_info = m_photo_list.get(position);
		}
		if (media_info == null) return;
		// The holder comes from the tag set in getView; views without one are ignored.
		Holder holder = (Holder) view.getTag();
		if (holder == null || holder.background == null) return;

		boolean came = false;
		int idx = -1;
		// Linear search by id, so each click costs one pass over the current selection.
		if (m_checked_list != null && m_checked_list.size() > 0) {
			for (int i = 0; i < m_checked_list.size(); i++) {
				if (m_checked_list.get(i).getId() == media_info.getId()) {
					came = true;
					idx = i;
					break;
				}
			}
		}

		// Unchecking removes by the found index and hides the overlay; checking appends and shows
		// it, so the list keeps click order.
		if (came) {
			if (is_from_list) m_photo_list.get(position).setChecked(0);
			m_checked_list.remove(idx);
			holder.background.setVisibility(View.INVISIBLE);
		} else {
			if (is_from_list) m_photo_list.get(position).setChecked(1);
			m_checked_list.add(media_info);
			holder.background.setVisibility(View.VISIBLE);
		}

		setDoneVisible(m_checked_list != null && m_checked_list.size() > 0);

		// With 3 items checked the title becomes the count string formatted with 3; with none it
		// reverts to the folder or camera roll label.
		int _count = m_checked_list.size();
		if (_count > 0) {
			String _title = String.format(getString(R.string.label_checked_image_count), _count);
			mNavigationBar.mTvTitle.setText(_title);
		} else {
			if (m_folder_data.getId() == -1) {
				mNavigationBar.mTvTitle.setText(getString(R.string.label_camera_roll));
			} else {
				mNavigationBar.mTvTitle.setText(m_folder_data.getName());
			}
		}

	}

	private void setDoneVisible(boolean b_visible) {
		mNavigationBar.mTvRight.setVisibility(b_visible ? View.VISIBLE : View.GONE);
	}

	private void loadPhotos() {
		inflateDataToView();
	}

	private void inflateDataToView() {
		
		if(m_photo_list == null) {
			m_photo_list = new ArrayList<MediaData>();
		}
		
		int count = m_photo_list.size();
		// Without a mounted SD card no adapter is set and no dialog is shown, so the grid stays
		// empty.
		if(!FileUtils.getInstance(m_Context).isMountedSdcard()) { 
			return;
		}
		
		// An empty list shows an information dialog and sets no adapter.
		if (count <= 0) {
			String title = getString(R.string.label_notification);
			String message = getString(R.string.message_no_photos_or_videos);
			showIOSStyleInformationMessageDialogWithTitle(title, message);
			return;
		}

		m_gv_files.setAdapter(new FileAdapter());

	}

	/**
	 * Runs on the task's background thread. Each checked item becomes one ContentItemData stored
	 * through DatabaseManager.
	 */
	private void addPhotos() {

		if (m_checked_list == null || m_checked_list.size() <= 0) {
			return;
		}
		for (int i = 0; i < m_checked_list.size(); i++) {

			MediaData mediaData = m_checked_list.get(i);
			if (mediaData == null) continue;

			String src_path = mediaData.getPath();
			File file = new File(src_path);
			// Items whose source file no longer exists are skipped without notice.
			if (!file.exists()) {
				continue;
			}

			// The title passes through three steps in order: made a valid file name, passed
			// through the database getTitle with 0, then given a downloaded-file name for its mime
			// type.
			String display_name = mediaData.getTitle();
			display_name = FileUtils.getInstance(m_Context).getValidFileName(display_name);
			display_name = DatabaseManager.getInstance(m_Context).getTitle(0, display_name);
			display_name = FileUtils.getInstance(m_Context).getDownloadedFileName(display_name, mediaData.getMime());

			// A new hid is created for every imported item.
			String hid = DatabaseManager.getInstance(m_Context).createHid();
			ContentItemData item = new ContentItemData();
			item.setHid(hid);
			item.setTitle(display_name);
			item.setContentType(mediaData.getMime());

			// Only names ending in .mp4 get a duration, taken from getWidth divided by 1000, e.g.
			// 90500 gives 90.5.
			if (FileUtils.getInstance(m_Context).isFileWithExt(display_name, ".mp4")) {
				item.setDuration((float) (mediaData.getWidth() / 1000.0f));
				try {
					String video_thumb = DatabaseManager.getInstance(m_Context).getThumbnail((int) mediaData.getId(), false);
					item.setThumbnailPath(video_thumb);
				} catch (Exception ex) {
					// If the thumbnail lookup throws, the whole item is skipped and never added.
					ex.printStackTrace();
					continue;
				}
			} else {
				// Other items store their mime type string in the thumbnail path field.
				item.setThumbnailPath(mediaData.getMime());
			}

			// Each item gets exactly one sub file, its source path.
			ArrayList<String> subfiles = new ArrayList<String>();
			subfiles.add(src_path);
			item.setSubFilePaths(subfiles);
			item.setIsNew(1);
			DatabaseManager.getInstance(m_Context).addContentItem(item, "");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While reading, back is consumed so the import cannot be left midway; otherwise the flag
		// stops further row binding as the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_is_reading) return true;
			else {
				m_is_back_pressed = true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from onPostExecute on the UI thread; it clears the reading flag, then pops to the
	 * root before sending the broadcast.
	 */
	private void addFilesComplete() {
		hideSpinner();
		m_is_reading = false;
		UIUtils.showToast(m_Context, m_Context.getString(R.string.message_read_from_camera_roll), Toast.LENGTH_SHORT);
		m_baseNavActivity.popToRootActivityAnimated();
		sendBroadcast(new Intent("com.lornelio.moviebox.add.content.finished"));

	}

	@Override
	public void onImageLoaded(String path, View view, Bitmap bm, boolean is_audio) {
		// Not used
	}

	/**
	 * Reads m_photo_list directly, so later changes to the list show after the grid redraws.
	 * getItem returns the position, not the media item.
	 */
	private class FileAdapter extends BaseAdapter {

		private LayoutInflater m_inflater = null;

		FileAdapter() {

			m_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return m_photo_list.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			Holder holder = null;

			// New rows get a holder stored as the view tag; recycled rows reuse it.
			if (convertView == null) {
				holder = new Holder();
				view = m_inflater.inflate(R.layout.layout_file_item, parent, false);
				holder.thumb = (RecycleExceptionImageView) view.findViewById(R.id.iv_thumb);
				holder.videoMark = (RecycleExceptionImageView) view.findViewById(R.id.iv_video_mark);
				holder.duration = (StackOverflowExceptionTextView) view.findViewById(R.id.tv_video_duration);
				holder.background = (RelativeLayout) view.findViewById(R.id.r_layout_checked);

				ImageView iv_fileselect = view.findViewById(R.id.iv_file_select);
				// The select icon bitmap is decoded once per inflated row and kept when the row is
				// recycled.
				iv_fileselect.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked_whiteoutline));

				view.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (holder == null || m_is_back_pressed) return view;

			if (m_photo_list == null || m_photo_list.size() <= 0) return view;

			MediaData mediaInfo = null;
			if (position >= 0 && position < m_photo_list.size()) {
				mediaInfo = m_photo_list.get(position);
			}

			if (mediaInfo == null) return view;

			// The third argument is true for any mime type not containing "image".
			m_thumbnailLoader.displayThumbnail(mediaInfo.getId(), holder.thumb, !mediaInfo.getMime().contains("image"));

			if (!mediaInfo.getMime().contains("image")) {
				holder.videoMark.setVisibility(View.VISIBLE);

				// Duration shows only when positive, using integer seconds, e.g. 90500 gives 90.
				if (mediaInfo.getWidth() > 0) {
					holder.duration.setVisibility(View.VISIBLE);
					holder.duration.setText(UIUtils.makeTimeFormat(getApplicationContext(), mediaInfo.getWidth() / 1000));
				} else {
					holder.duration.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.videoMark.setVisibility(View.INVISIBLE);
				holder.duration.setVisibility(View.INVISIBLE);
			}

			// The overlay is set from the item flag on every bind, so recycled rows never show
			// another item's state.
			if (mediaInfo.getChecked() == 1) {
				holder.background.setVisibility(View.VISIBLE);
			} else {
				holder.background.setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}

	private static class Holder {
		RecycleExceptionImageView thumb;
		RecycleExceptionImageView videoMark;
		StackOverflowExceptionTextView duration;
		RelativeLayout background;
	}

	/**
	 * Holds the activity weakly; once the activity is gone, each callback returns without acting.
	 */
	private static class ReadFromCameraRollTask extends AsyncTask<Void, Void, Void> {

		private final WeakReference<FilePickerActivity> activityRef;

		ReadFromCameraRollTask(FilePickerActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			FilePickerActivity activity = activityRef.get();
			if (activity == null) return;
			activity.showSpinner();
			// Set on the UI thread before doInBackground starts, so back is blocked for the whole
			// import.
			activity.m_is_reading = true;
		}

		@Override
		protected void onPostExecute(Void result) {
			FilePickerActivity activity = activityRef.get();
			if (activity == null) return;
			activity.addFilesComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			FilePickerActivity activity = activityRef.get();
			if (activity == null) return;
			activity.hideSpinner();
			activity.m_is_reading = false;
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void[] params) {
			FilePickerActivity activity = activityRef.get();
			if (activity == null) return null;
			// Database writes in addPhotos happen here, off the UI thread.
			activity.addPhotos();
			return null;
		}
	}
}
