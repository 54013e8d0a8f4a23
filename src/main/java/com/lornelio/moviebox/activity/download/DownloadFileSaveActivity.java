/*
 * Lets the user confirm or edit a file name for one download URL received in the launching intent,
 * then records and starts that download. init reads the intent extras into the fields, fills the
 * name input and ties the toolbar save item's enabled state to whether the name is non-empty. Both
 * the save menu item and the keyboard action go through onSaveRequested, which may show a purchase
 * dialog first, and then startDownload. startDownload filters the URL through isUrlBlocked and
 * checkDuplicate before it stores a group entity, hands it to the download service and finishes
 * with RESULT_OK.
 */
package com.lornelio.moviebox.activity.download;

import app.theme.ThemeColors;

import app.database.PlaylistStore;
import app.media.AppUtils;
import app.media.DownloadUtils;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import app.callback.ConfirmCallback;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

import androidx.core.content.res.ResourcesCompat;

public class DownloadFileSaveActivity extends BaseActivity {
	/**
	 * While this container is visible, the save menu item does nothing; see onOptionsItemSelected.
	 */
	private LinearLayout actionContainer = null;
	private EditText fileNameInput = null;
	/**
	 * Shown in the info line, picks the icon in updateFileIcon, and is passed as the second
	 * argument of onSaveRequested.
	 */
	private String mimeType = "";
	private String downloadUrl = "";

	/**
	 * Must run after setContentView because it looks up views. It reads these extras: title (the
	 * initial name, which may be null), url, mime-type, and file_size, which defaults to 0 when
	 * absent and is only formatted for display.
	 */
	private void init() {
		this.setupToolbar();
		Intent intent = this.getIntent();
		String fileName = intent.getStringExtra("title");
		this.downloadUrl = intent.getStringExtra("url");
		this.mimeType = intent.getStringExtra("mime-type");
		long fileSize = intent.getLongExtra("file_size", 0L);
		this.fileNameInput = this.findViewById(R.id.fileNameInput);
		this.fileNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Both this callback and afterTextChanged compute the same flag, so the save item
				// follows every edit, including clearing the field.
				String inputName = text.toString();
				DownloadFileSaveActivity.this.updateSaveButton(!inputName.isEmpty());
			}

			@Override
			public void afterTextChanged(Editable editable) {
				DownloadFileSaveActivity.this.updateSaveButton(!editable.toString().isEmpty());
			}
		});
		this.fileNameInput.setOnEditorActionListener((view, actionId, event) -> DownloadFileSaveActivity.this.onEditorAction(view, actionId, event));
		// Replaces each ideographic comma (U+3001) with an ideographic space (U+3000) in the
		// suggested name. Null or empty names are left as they are.
		if (fileName != null && !fileName.isEmpty()) {
			fileName = fileName.replace("\u3001", "\u3000");
		}

		this.fileNameInput.setText(fileName);
		// TextUtils.isEmpty treats a null title as empty as well, so a missing extra passes false
		// here.
		this.updateSaveButton(!TextUtils.isEmpty(fileName));
		TextView fileInfoText = this.findViewById(R.id.fileInfoText);
		fileInfoText.setText(this.mimeType + " , " + AppUtils.formatSize(fileSize));
		this.actionContainer = this.findViewById(R.id.actionContainer);
		// Runs 200 ms later on the main thread and puts the caret at index 0 of the name.
		new Handler().postDelayed(() -> DownloadFileSaveActivity.this.moveCursorToStart(), 200L);
		this.attachTouchListeners(this.findViewById(R.id.scrollView));
		this.updateFileIcon();
	}

	/**
	 * Returns true after showing an alert when the store reports this URL as already downloading.
	 * The caller then stops without writing anything.
	 */
	private boolean checkDuplicate(String downloadUrl) {
		final PlaylistStore playlistStore = PlaylistStore.getInstance(this.context);
		if (playlistStore.isUrlDownloading(downloadUrl)) {
			this.showMessage(this.getString(R.string.title_alert), getString(R.string.err_url_duplicated), false);
			return true;
		}
		return false;
	}

	/**
	 * Order matters here. Blocked or duplicate URLs and the mobile-only network case all return
	 * before anything is written, so a refused request leaves the store and the queue untouched.
	 * Otherwise one group holding one item is saved, queued and announced, and the activity
	 * finishes.
	 */
	private void startDownload(String videoUrl, String pageUrl) {
		if (this.isUrlBlocked(videoUrl) || this.checkDuplicate(videoUrl)) {
			return;
		}
		// The 3GDownload preference defaults to true, so mobile-data downloads are allowed unless
		// the user turned it off. When it is off and only mobile is available, a toast is shown
		// and nothing is queued.
		boolean allow3G = PrefsHelper.getBooleanPref(this.context, "MovieBox", "3GDownload", true);
		if (!allow3G && DownloadUtils.isOnlyMobileNetwork(this.context)) {
			AppUtils.showToast(this.context, this.context.getResources().getString(R.string.delay_download), 0);
			return;
		} else {
			ArrayList<String> downloadUrls = new ArrayList<>();
			downloadUrls.add(videoUrl);
			AppUtils.showToast(this.context, this.getString(R.string.started_download), 0);
			// An empty name falls back to "unknown". The name is then sanitized and passed through
			// getUniqueTitle before it is used.
			String title = this.fileNameInput.getText().toString();
			if (TextUtils.isEmpty(title)) {
				title = "unknown";
			}

			title = StorageHelper.getInstance(this.context)
					.sanitizeFileName(title);
			PlaylistStore playlistStore = PlaylistStore.getInstance(this.context);
			title = playlistStore.getUniqueTitle(0, title);
			DownloadingGroupEntity groupData = new DownloadingGroupEntity();
			// The final title goes into setUrl, the second argument into setSavePath and the
			// download URL into setLabel. getLabel is what the event sent below reads back.
			groupData.setUrl(title);
			groupData.setSavePath(pageUrl);
			groupData.setLabel(videoUrl);
			groupData.setStatus(0);
			groupData.setProgress(0.0F);
			groupData.setFolder("");
			groupData.setTagNames(downloadUrls);
			groupData.setTotalSize(0L);
			ArrayList<DownloadingItemEntity> items = new ArrayList<>();
			// Builds one item per URL with a 1-based index. The list holds only videoUrl, so this
			// yields a single item with index 1, which also carries the second argument through
			// setErrorMessage.
			for (int i = 0; i < downloadUrls.size(); i++) {
				DownloadingItemEntity itemData = new DownloadingItemEntity();
				itemData.setErrorMessage(pageUrl);
				itemData.setRetryCount(0);
				itemData.setIndex(i + 1);
				itemData.setRatio(0.0F);
				itemData.setLength(0L);
				itemData.setLocalPath("");
				itemData.setHash("");
				itemData.setSpeed(0.0F);
				itemData.setThumbnailUrl("");
				itemData.setSourceUrl(downloadUrls.get(i));
				itemData.setLabels(new ArrayList<>());
				itemData.setMimeType("");
				itemData.setRemark("");
				items.add(itemData);
			}

			groupData.setItems(items);
			// The group is stored before queuing, so it is recorded even when
			// MainActivity.downloadService is null and nothing is enqueued here.
			playlistStore.addDownloadingGroup(groupData);
			ClaDownloadTaskManager downloadService = MainActivity.downloadService;
			if (downloadService != null) {
				downloadService.enqueue(groupData);
			}

			Intent intent = new Intent("com.lornelio.moviebox.media.download.setbadge");
			// Setting the package limits this broadcast to receivers in this app.
			intent.setPackage("com.lornelio.moviebox");
			this.sendBroadcast(intent);
			MovieBoxApplication.getInstance().sendDownloadUrlEvent("download_url", groupData.getLabel());
			// RESULT_OK is set only on this path. Every earlier return leaves the activity open
			// with no result set.
			this.setResult(RESULT_OK);
			this.finish();
			return;
		}
	}

	/**
	 * If no license is purchased and the trial has expired, this shows a purchase dialog instead
	 * of downloading. In every other case the download starts at once. The dialog's ad flag is
	 * true only when an update manager exists and reports an ad ready.
	 */
	private void onSaveRequested(final String videoUrl, final String pageUrl) {
		if (!this.app.isLicensePurchased() && this.app.isTrialExpired()) {
			String title = this.getString(R.string.title_purchase);
			String message = this.getString(R.string.content_purchase);
			String purchaseLabel = this.getString(R.string.label_purchase);
			String cancelLabel = this.getString(R.string.label_cancel);
			int color1 = ResourcesCompat.getColor(this.getResources(), R.color.purchase_dialog_btn_text_color1,
					MovieBoxApplication.getInstance().getTheme());
			int color2 = ResourcesCompat.getColor(this.getResources(), R.color.purchase_dialog_btn_text_color2,
					MovieBoxApplication.getInstance().getTheme());
			this.showCustomDialog(title, message, purchaseLabel, cancelLabel, color1, color2, true, this.app.updateManager != null && this.app.updateManager.isAdReady(), new ConfirmCallback() {
				@Override
				public void onConfirm() {
					// Confirm only opens the purchase screen. No download starts from this branch.
					DownloadFileSaveActivity.this.runOnUiThread(() -> DownloadFileSaveActivity.this.openPurchaseActivity(0));
				}

				@Override
				public void onCancel() {
					// Cancel starts the download only through the ad listener. When no ad is
					// ready, cancelling does nothing and the user stays on this screen.
					if (DownloadFileSaveActivity.this.app.updateManager != null && DownloadFileSaveActivity.this.app.updateManager.isAdReady()) {
						// Start the download once the ad has finished
						DownloadFileSaveActivity.this.app.updateManager.setPlayerListener(() -> DownloadFileSaveActivity.this.startDownload(videoUrl, pageUrl));
						MovieBoxApplication.getInstance().updateManager.showAdNow();
					}
				}
			});
			return;
		}
		this.startDownload(videoUrl, pageUrl);
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME actions Go, Search, Send, Next and Done short-circuit before the event is
		// read. Only other action ids look at the key event.
		if ((actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_SEARCH
				&& (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN))) {
			return false;
		} else {
			// Returns true only when a save was triggered. An empty name returns false, after the
			// keyboard has already been hidden.
			this.hideSoftKeyboard(v);
			String keyword = this.fileNameInput.getText().toString();
			if (TextUtils.isEmpty(keyword)) {
				return false;
			} else {
				this.onSaveRequested(this.downloadUrl, this.mimeType);
				return true;
			}
		}
	}

	private void moveCursorToStart() {
		this.fileNameInput.setSelection(0);
	}

	private void onBackClicked(View v) {
		this.finish();
	}

	/**
	 * Until the options menu has created titleMenuItem, this is a no-op, so calls made during init
	 * do not reach updateTitleState.
	 */
	private void updateSaveButton(boolean enabled) {
		if (this.titleMenuItem == null) {
			return;
		} else {
			this.updateTitleState(enabled);
		}
	}

	/**
	 * The first substring match wins, checked in the order below. For example,
	 * "application/vnd.ms-excel" gets the spreadsheet icon through "excel", and "text/plain" gets
	 * the text icon. Empty or unmatched types, such as "video/mp4", get the video icon.
	 */
	private void updateFileIcon() {
		ImageView iconView = this.findViewById(R.id.fileIcon);
		if (TextUtils.isEmpty(this.mimeType)) {
			iconView.setImageResource(R.drawable.ic_file_video_white_24dp);
			return;
		}

		if (this.mimeType.contains("pdf")) {
			iconView.setImageResource(R.drawable.ic_file_pdf_white_24dp);
		} else if (this.mimeType.contains("audio")) {
			iconView.setImageResource(R.drawable.ic_file_music_white_24dp);
		} else if (this.mimeType.contains("msword")) {
			iconView.setImageResource(R.drawable.ic_file_document_white_24dp);
		} else if (this.mimeType.contains("wordprocessingml.document")) {
			iconView.setImageResource(R.drawable.ic_file_document_white_24dp);
		} else if (this.mimeType.contains("application/rtf")) {
			iconView.setImageResource(R.drawable.ic_file_document_white_24dp);
		} else if (this.mimeType.contains("excel")) {
			iconView.setImageResource(R.drawable.ic_file_excel_white_24dp);
		} else if (this.mimeType.contains("spreadsheetml.sheet")) {
			iconView.setImageResource(R.drawable.ic_file_excel_white_24dp);
		} else if (this.mimeType.contains("ms-powerpoint")) {
			iconView.setImageResource(R.drawable.ic_file_powerpoint_white_24dp);
		} else if (this.mimeType.contains("presentationml.presentation")) {
			iconView.setImageResource(R.drawable.ic_file_powerpoint_white_24dp);
		} else if (this.mimeType.contains("text")) {
			iconView.setImageResource(R.drawable.ic_file_txt_white_24dp);
		} else if (this.mimeType.contains("image")) {
			iconView.setImageResource(R.drawable.ic_file_image_white_24dp);
		} else {
			iconView.setImageResource(R.drawable.ic_file_video_white_24dp);
		}
	}

	/**
	 * Returns true without a message for an empty URL. It also returns true without a message for
	 * a URL that URLUtil rejects, but only when at least one pattern is set. It returns true with
	 * a message when a pattern matches, and false otherwise.
	 */
	public boolean isUrlBlocked(String url) {
		if (TextUtils.isEmpty(url)) {
			return true;
		} else {
			// Tab-separated list of regular expressions for URLs that may not be downloaded
			String extractor = this.app.getDefaultExtractor();
			// When auto refresh is on, one more fixed pattern is appended with a tab separator, so
			// the list is never empty in that case.
			if (this.app.isAutoRefresh()) {
				if (TextUtils.isEmpty(extractor)) {
					extractor = "(youtube)";
				} else {
					extractor = extractor + "\t(youtube)";
				}
			}

			if (TextUtils.isEmpty(extractor)) {
				return false;
			} else {
				String[] filters = extractor.split("\t");
				// This can be zero when the value consists only of tabs, because split drops
				// trailing empty strings. For example, "\t\t" yields no patterns, and the URL is
				// allowed.
				if (filters.length == 0) {
					return false;
				} else if (!URLUtil.isValidUrl(url)) {
					return true;
				} else {
					for (final String filter : filters) {
						Pattern P = Pattern.compile(filter);
						if (P.matcher(url).find()) {
							this.showMessage(getString(R.string.title_download),
									this.getString(R.string.err_download_url), false);
							return true;
						}
					}
					return false;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window background comes from the theme's background color resource and is set before
		// the layout is inflated.
		ColorDrawable background = new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes()));
		this.getWindow().setBackgroundDrawable(background);
		this.setContentView(R.layout.activity_download_input_file);
		this.init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		this.setTitleText(this.getString(R.string.title_save));
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Save runs only while actionContainer is missing or not visible. super is called
		// whichever item was chosen.
		if (item.getItemId() == R.id.action_title) {
			if ((this.actionContainer == null) || (this.actionContainer.getVisibility() != View.VISIBLE)) {
				this.hideSoftKeyboard(this.fileNameInput);
				this.onSaveRequested(this.downloadUrl, this.mimeType);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses toolbar and toolbarTitle from BaseActivity. The navigation arrow finishes the activity
	 * without setting a result.
	 */
	public void setupToolbar() {
		this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		this.toolbar.setNavigationOnClickListener(v -> DownloadFileSaveActivity.this.onBackClicked(v));
		this.toolbarTitle.setText(this.getString(R.string.title_download_file));
	}
}
