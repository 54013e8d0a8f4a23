package com.lornelio.moviebox;

import I1.ActionDialog;
import I1.DrawableWrapper;
import I1.NameInputDialog;

import P1.AppDatabase;

import S1.ActivityListener;
import S1.BookmarkEditListener;

import Z1.AppUtils;
import Z1.BitmapUtils;
import Z1.FileManager;
import Z1.PlayQueue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 재생목록 목록화면에 대한 액티비티
 */
public class PlaylistActivity extends BaseActivity implements ActivityListener, BookmarkEditListener
{
	// 재생목록목록 표시를 위한 리스트보기
	private ListView              listView       = null;
	// 검색문자열에 해당한 재생목록목록
	private ArrayList<PlaylistData> playlists    = new ArrayList<>();
	// 재생목록목록을 띄우기 위한 아답터
	private PlaylistAdapter       adapter        = null;
	// 검색을 위한 문자렬입력상자
	private EditText              searchInput    = null;
	// 재생목록등록을 위한 레이아웃
	private RelativeLayout        emptyLayout;

	// 선택된 재생목록
	private PlaylistData          selectedPlaylist = null;
	// 재생목록이름수정을 위한 대화창
	private NameInputDialog renameDialog   = null;

	// 편집방식인가를 결정하는 Flag
	private boolean 		editMode 	 = false;

	/**
	 * 목록갱신 신호를 받았을때 재생목록목록을 다시 읽어들인다.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// The action string must match the one added to the filter in init(); any other action
			// is ignored.
			if (i != null && "com.lornelio.moviebox.refresh.content.list".equals(i.getAction())) {
				// Reloads asynchronously, so the list changes only when the background query
				// finishes.
				loadPlaylists();
			}
		}
	};

	/**
	 * PlaylistAdd액티비티를 연다
	 */
	private void openAddPlaylist() {
		// This request code is different from the 28722 and 28723 codes used to open a playlist.
		startNavActivityForResult(28721, null, true);
	}
	
	/**
	 * 선택한 재생목록 을 삭제한다.
	 */
	private void deletePlaylist() 
	{
		// 선택된 재생목록이 없으면
		if (selectedPlaylist == null) return;

		// 현재 재생중인 비데오가 재생목록안에 있으면 삭제를 진행할수 없다.
		if (isCurrentInPlaylist())
			return;
		
		// 선택된 재생목록을 DB에서 삭제한다.
		AppDatabase.getInstance(context).deletePlaylist(selectedPlaylist.getId());
		// Cleared before the reload so later dialog callbacks cannot act on the deleted playlist.
		selectedPlaylist = null;
		
		// 재생목록을 다시 불러들인다.
		loadPlaylists();
	}
	
	/**
	 * 사용자가 편집단추를 누를때 호출: 이 함수에서 편집방식을 바꾸고 UI를 갱신한다.
	 * */
	private void toggleEditMode() {
		// Entering edit mode only redraws the rows to show check marks. Leaving it through this
		// button deletes the checked playlists. Leaving it with Back only clears the checks.
		editMode = !editMode;
		if (editMode) {
			// 편집단추의 글자를 완료로 고치고
			bannerHolder.rightButton.setText(R.string.play_list_edit_finish);
			
			// 목록표시판아답터를 현시적으로 다시 출력하여 목록항목들을 다시 그린다.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// 편집단추의 글자를 편집으로 고치고
			bannerHolder.rightButton.setText(R.string.play_list_edit);
			
			///////////////////////////////////////////////////////////////////////
			// 선택된 재생목록들을 DB에서 삭제한다
			ArrayList<PlaylistData> filteredList = new ArrayList<>(playlists);
			ContentItemData contentItem          = app.getCurrentContent();
			ArrayList<String> idList             = new ArrayList<>();
			
			for (int i = 0; i < filteredList.size(); i++) 
			{
				PlaylistData playlistInfo = filteredList.get(i);
				// 선택된 항목에 대해서만 삭제계획을 설계한다.
				if (filteredList.get(i).getCheckState() == 1) {
					// A checked playlist is kept, not deleted, when it holds the content now
					// playing.
					boolean currentContentInList = false;
	
					if (contentItem != null) {
						// 현재 보고 있는 동영상이 목록의 비데오에 속해있는가를 검사한다.
						String contentId   = contentItem.getId();
						String contentName = contentItem.getName();
				
						// The membership check runs only when both the id and the name are
						// non-empty. Otherwise the checked playlist is queued for deletion.
						if (!TextUtils.isEmpty(contentId) && !TextUtils.isEmpty(contentName)) 
						{
							currentContentInList = false;
							for (String id : playlistInfo.getContentIds()) {
								if (contentId.equals(id)) {
									currentContentInList = true;
									break;
								}
							}
						}
					}
					
					if (!currentContentInList) {
						// 삭제계획 목록에 추가
						idList.add(filteredList.get(i).getId());
					}
				}
			}
			
			// A single batch delete, skipped when nothing qualifies. A reload follows either way,
			// so unchecked state comes back from the DB.
			if (!idList.isEmpty())
				// 실제 DB데이터를 변경하여 삭제한다.
				AppDatabase.getInstance(context).deletePlaylists(idList);
			
			// DB에서 내용으로 재생목록들을 다시 읽어들여 목록교체한다.
			loadPlaylists();
		}
	}

	/**
	 * 현재 보고있는 동영상이 선택한 재생목록에 있는가?
	 * */
	private boolean isCurrentInPlaylist() 
	{
		// Callers must have set selectedPlaylist; the loop below reads its content ids without a
		// null check.
		ContentItemData contentItem = app.getCurrentContent();
		if (contentItem != null) 
		{
			String contentId   = contentItem.getId();
			
			// 동영상 아이디가 없으면 false를 돌려준다.
			if (TextUtils.isEmpty(contentId)) 
				return false;
			
			// 선택재생목록 아이디 목록에서 현재 보고있는 동영상이 포함되였는가를 검사
			for (String id : selectedPlaylist.getContentIds()) {
				if (contentId.equals(id)) {
					return true;
				}
			}
		}
		// No current content, or an id not in the playlist, means the playlist may be changed.
		return false;
	}
	
	// ===========================================================
	// Activity methods
	// ===========================================================

	/**
	 * 재생목록추가 단추가 눌리웠을때
	 * */
	private void onAddPlaylistClick(View v) { openAddPlaylist(); }
	
	/**
	 * 목록항목이 눌리웠을때
	 * */
	private void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
		onPlaylistItemTap(i);	
	}
	
	
	/**
	 * Clear단추를 눌렀을때
	 * */
	private void onClearClick(View v) {
		// Skipped while the application reports busy, so DB and files are not wiped during other
		// work.
		if (MovieBoxApplication.getInstance().isBusy()) return;

		AppDatabase.getInstance(context).clearAll();
		FileManager.getInstance(context).clearAll();

		// 재생목록을 다시 읽어들인다.
		loadPlaylists();
	}

	/**
	 * 편집이 눌리웠을때 호출
	 * */
	private void onEditClick(View v) {
		toggleEditMode();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in init(), which runs once from onCreate.
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * 이 액티비티를 초기화한다.
	 */
	private void init() {
		// 목록갱신 broadcast signal을 받기 위한 필터 설정 및 receiver설정
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.lornelio.moviebox.refresh.content.list");
		// From Android 13, a runtime receiver must declare whether it is exported.
		// RECEIVER_EXPORTED lets broadcasts from outside the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(refreshReceiver, refreshFilter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(refreshReceiver, refreshFilter);
		}

		emptyLayout = findViewById(R.id.layout_empty);

		// 검색 문자렬 입력을 위한 상자에 변경사건을 감지하는 Listener를 설정한다.
		searchInput = findViewById(R.id.txt_search);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();
				// The empty layout holds the add button and shows only while the search box is
				// empty.
				setEmptyViewVisible(keyword.isEmpty());
				// 검색 문자렬이 변경되였으므로 재생목록들을 DB에서 다시 읽어들인다.
				loadPlaylists();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Updates visibility on every change; the DB reload is done once, in
				// afterTextChanged.
				String keyword = s.toString();
				setEmptyViewVisible(keyword.isEmpty());
			}
		});

		// PlaylistAdd 액티비티를 여는 단추에 대한 이벤트처리기를 설정
		RelativeLayout layEmptyAdd = (RelativeLayout)findViewById(R.id.layout_empty_add);
		layEmptyAdd.setOnClickListener(v -> onAddPlaylistClick(v));

		// 재생목록 목록표시를 위한 리스트보기를 설정한다.
		listView = (ListView)findViewById(R.id.lst_content);
		listView.setOnItemClickListener((adapterView, v, i, l) -> onItemClick(adapterView, v, i, l));

		// Android 11 미만에서는 Clear단추를 보이게 한다.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// The clear-all button exists only below Android 11.
			bannerHolder.leftButton.setVisibility(View.VISIBLE);
			bannerHolder.leftButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_broom, getTheme()),null,null));
			bannerHolder.leftButton.setOnClickListener(v -> onClearClick(v));
		}

		//////////////////////////////////////////////////////////////////////////////
		// banner의 신축메뉴는 보이지 않게 한다.
		bannerHolder.menuLayout.setVisibility(View.INVISIBLE);

		//////////////////////////////////////////////////////////////////////////////
		// Edit단추가 위치한 Right button layout을 보이게 한다.
		bannerHolder.rightButton.setVisibility(View.VISIBLE);

		bannerHolder.titleText.setText(getString(R.string.play_list_title));
		bannerHolder.rightButton.setText(getString(R.string.play_list_edit));
		bannerHolder.rightButton.setOnClickListener(v -> onEditClick(v));
	}

	/**
	 * 선택된 재생목록들이 포함한 동영상들을 재생한다.
	 * */
	private void playPlaylist() 
	{
		// 선택된 재생목록이 없으면
		if (selectedPlaylist == null) return;

		// 선택된 재생목록의 모든 동영상들을 선택해낸다.
		String selectedPlaylistId  = selectedPlaylist.getId();
		// An empty filter asks for every item of the playlist. An empty result starts nothing and
		// leaves the queue untouched.
		ArrayList<ContentItemData> contentList = AppDatabase.getInstance(context).getPlaylistContents(selectedPlaylistId, "");
		if (contentList.isEmpty())
			return;

		// 재생렬설정
		PlayQueue.getInstance().setItems(contentList);

		// 재생화면 열기
		Intent intent = new Intent(this, MoviePlayerActivity.class);
		intent.putExtra("PlayIdx", 0);
		// getView highlights a row by finding "FromPlayList" and the playlist id in this value.
		intent.putExtra("PlayFrom", "FromPlayList####" + selectedPlaylist.getId());
		startActivity(intent);
	}
	
	/**
	 * 검색문자렬에 맞는 재생목록들을 DB에서 읽어들여 목록에 표시한다.
	 */
	private void loadPlaylists() {
		// 비동기적으로 실행한다.
		AppUtils.executeTask(new LoadPlaylistTask(this), new String[]{searchInput.getText().toString()});
	}

	/**
	 * 재생목록이름을 수정하기 위한 대화창을 띄운다.
	 */
	private void showRenameDialog() 
	{
		try 
		{
			// 이미 열려있는 이름수정대화창이 있으면 닫는다.
			if (renameDialog != null) {
				renameDialog.dismiss();
				renameDialog = null;
			}

			// 현재 보고 있는 동영상이 재생목록에 있으면 동작하지 않는다.
			if (isCurrentInPlaylist())
				return;
			
			// 재생목록이름을 수정하기 위한 대화창을 할당한다.
			renameDialog = new NameInputDialog(getParent(), R.style.InputDialogTheme, getString(R.string.play_list_edit_name_title), selectedPlaylist.getName(), this);
			renameDialog.show();

			// 대화창을 놓는 창문을 얻는다.
			Window window = renameDialog.getWindow();

			// Without a window the dialog still shows, only with default size and position.
			if (window == null) return;

			// 대화창의 창문크기를 설정한다.
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = AppUtils.getDialogWidth(this);

			// 위치는 창문의 가운데가 되도록 한다.
			window.setAttributes(params);
			window.setGravity(Gravity.CENTER);
		}
		catch (Exception ignored) {}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * 지정된 목록항목이 타격되였을때에 대응한다.
	 * */
	private void onPlaylistItemTap(int i) 
	{
		// The index maps straight into playlists because the adapter holds this same list, banner
		// entry included.
		PlaylistData item = playlists.get(i);
		// 배너항목은 재생목록이 아니므로 무시한다.
		if (item.getItemType() == 1)
			return;
		if (editMode) 
		{
			// 항목의 선택상태를 바꾼다.
			if (item.getCheckState() == 0) 
				item.setCheckState(1);
			else 
				item.setCheckState(0);

			// 목록항목을 현시적으로 갱신표시한다.
			refreshItemView(i);
		} 
		else 
		{
			// 선택된 재생목록을 결과로 넘겨준다.
			Intent intent = new Intent();
			// The same extra key and request code are used by PlaylistAddActivity when no content
			// items exist.
			intent.putExtra("PlaylistInfo", item);
			startNavActivityForResult(28722, intent, true);
		}
	}
	
	
	/**
	 * UI를 현시적으로 갱신한다.
	 * */
	private void updateAdapter() 
	{
		if (adapter != null) 
		{
			// On later loads the existing adapter gets the new list, and every row is redrawn
			// through onContentSelected.
			adapter.setItems(playlists);
			onContentSelected();
		} 
		else 
		{
			adapter = new PlaylistAdapter();
			adapter.setItems(playlists);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * 지정된 재생목록항목을 선택하였을때 조작대화창을 출현시킨다.
	 */
	private void showPlaylistMenu(PlaylistData item) 
	{
		try 
		{
			// 이미 열려있는 처리대화창이 있으면 닫는다.
			if (waitDialog != null) {
				waitDialog.dismiss();
				waitDialog = null;
			}

			// Kept until an action finishes or the rename is cancelled or entered;
			// onActionSelected reads it.
			selectedPlaylist = item;

			// 조작대화창을 할당한다.
			waitDialog = new ActionDialog(getParent(), R.style.ActionDialogTheme, 4, selectedPlaylist.getName(), this);
			waitDialog.show();

			// 대화창을 놓는 창문을 얻는다.
			Window window = waitDialog.getWindow();

			if (window == null) return;

			// 대화창의 창문크기를 설정한다.
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = AppUtils.getDialogWidth(this);

			// 가운데 아래쪽에 놓이게 한다.
			window.setAttributes(params);
			// Unlike the rename dialog, which is centred, this menu sits at the bottom.
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		} 
		catch (Exception ignored) {}
	}
	
	/**
	 * Empty view 보이기/숨기기
	 * @param visible
	 */
	private void setEmptyViewVisible(boolean visible) {
		if (visible) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 지정된 위치의 항목만 새로 그리도록 한다.
	 * @ index : 갱신표시하려는 항목의 번호
	 * */
	private void refreshItemView(int index) 
	{
		try 
		{
			// 첫 보이는 위치를 구하고 해당 항목에 대해서만 개별적으로 적용
			int start = listView.getFirstVisiblePosition();
			// Only rows on screen have a child view. For example, index 7 with first visible
			// position 5 is child 2.
			View clickView = listView.getChildAt(index - start);
			listView.getAdapter().getView(index, clickView, listView);
		} 
		catch (Exception e) {}
	}

	/**
	 * 목록조작을 위한 아답터
	 */
	private class PlaylistAdapter extends BaseAdapter 
	{
		/**
		 * The adapter reads the activity's editMode and current play source, so rows reflect them
		 * when drawn.
		 */
		private final LayoutInflater  inflater  = (LayoutInflater) PlaylistActivity.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		private ArrayList<PlaylistData> items;

		/**
		 * 전달된 내용으로 표시판을 구성한다.
		 */
		public void setItems(ArrayList<PlaylistData> items) {
			
			// No copy is made: the banner removal and insertion below change the caller's list.
			// For PlaylistActivity that is playlists itself.
			this.items = items;
			
			// 광고제거상태가 아니면 배너를 출력한다.
			if (!MovieBoxApplication.getInstance().isAdFree())
            {
				// 기존 배너를 모두 지운다.
				for (int i = items.size() -1; i >= 0; i--) 
				{
					// Walks backwards so a removal does not shift entries not yet checked.
					if (items.get(i).getItemType() == 1) {
						items.remove(i);
					}
				}
				
				// 배너를 세번째 항목뒤(목록이 더 짧으면 목록의 끝)에 추가한다.
				int position = items.size() < 3 ? items.size() : 3;
				PlaylistData temp = new PlaylistData();
				temp.setItemType(1);
				items.add(position, temp);
            }
		}

		@Override
		public int getCount() {
			return items.size(); 
		}

		@Override
		public Object getItem(int position) { 
			return items.get(position); 
		}

		@Override
		public long getItemId(int position) { 
			// Positions double as ids, so ids change whenever the banner is inserted.
			return position; 
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// 항목이 배너항목일때
			if (items.get(position).getItemType() == 1) 
			{
				// 배너보기배치를 얻는다.
				convertView = inflater.inflate(R.layout.layout_banner, parent, false);
				// A banner row is inflated fresh each time and never gets a tag. The tag check
				// below therefore stops a recycled banner view from being used as a playlist row.
				if (MovieBoxApplication.getInstance().adManager == null) 
					return convertView;

				// AdView를 할당한다.
				View adView = MovieBoxApplication.getInstance().adManager.getBannerView();
				if (adView == null) 
					return convertView;
				
				// A view can have only one parent, so the shared banner view is detached from the
				// row that showed it before.
				if (adView.getParent() != null) 
					((ViewGroup) adView.getParent()).removeView(adView);
				
				((ViewGroup)convertView).addView(adView);
				return convertView;
			}
			// 항목이 일반항목일때는 리스트항목처럼 구성하고 목록항목안의 내용들을 배정한다.
			else 
			{
				PlaylistViewHolder holder = null;
				PlaylistData item         = null;
				if (convertView == null || convertView.getTag() == null) 
				{
					// 재생목록목록 항목의 배치를 얻는다.
					convertView = inflater.inflate(R.layout.playlist_item, parent, false);

					// 할당하게 될 holder의 인스턴스를 창조하고 필요한 항목들을 얻는다.
					holder = new PlaylistViewHolder();
					holder.checkBox = convertView.findViewById(R.id.item_checked);
					holder.thumbnail = convertView.findViewById(R.id.item_thumbnail);
					holder.titleView = convertView.findViewById(R.id.item_text);
					holder.menuButton = convertView.findViewById(R.id.item_play);
					holder.menuButton.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_kebab));

					// 출력항목과 holder를 서로 련결시킨다.
					convertView.setTag(holder);
				} 
				else 
				{
					// 출력항목으로부터 holder를 얻는다.
					holder = (PlaylistViewHolder) convertView.getTag();
				}

				if (holder == null) return convertView;
				
				// position이 유효한 위치인가를 평가하고나서 목록항목을 얻는다. 
				if (items != null && position >= 0 && position < items.size()) 
					item = items.get(position);

				if (item == null) return convertView;

				//////////////////////////////////////////////////////////////
				// 목록항목이 띄워지는 동안 필요한 항목들을 재설정한다.
				//////////////////////////////////////////////////////////////
				
				// 편집방식에서는 편집체크기발을 보여준다.
				if (editMode) 
					holder.checkBox.setVisibility(View.VISIBLE);
				else 
					holder.checkBox.setVisibility(View.GONE);
				
				// 체크여부에 따라 체크기발Bitmap을 바꾼다.
				if (item.getCheckState() == 0)
					holder.checkBox.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_radio_btn_enabled));
				else
					holder.checkBox.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_radio_btn_selected));

				// 메뉴단추를 눌렀을때의 동작을 설정한다.
				final PlaylistData playlistItem = item;
				// Bound on every draw, so a recycled row always opens the menu for its current
				// playlist.
				holder.menuButton.setOnClickListener(v -> onMenuClick(playlistItem, v));
				
				// 내용문자렬 설정
				String itemTitle = item.getName() + " (" + item.getItemCount() + ")";
				holder.titleView.setText(itemTitle);
				
				// 현재 재생하고 있는 목록항목의 아이템문자렬 색을 설정한다.
				String fromAttr = app.getPlayFrom();
				// The match is by substring on the value written in playPlaylist.
				if (fromAttr.contains("FromPlayList") && fromAttr.contains(item.getId()))
				{
					holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.color_red));
				}
				else
				{
					holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
				}
				return convertView;
			}
        }

        /**
         * 재생목록항목에 대한 조작대화창을 띄운다.
         */
        private void onMenuClick(final PlaylistData item, View v)
        {
            showPlaylistMenu(item);
        }
    }
	
	/***
	 * 재생목록 항목에서 사용되는 View Holder.
	 */
	private static class PlaylistViewHolder {
		ImageView checkBox;
		ImageView thumbnail;
		StackOverflowExceptionTextView titleView;
		ImageView menuButton;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// 목록편집이 진행중일때 Back단추를 누르면 목록편집상태가 없어진다. 
		if (keyCode == KeyEvent.KEYCODE_BACK && editMode)
		{
			// Back leaves edit mode without deleting: checks are reset and the list is reloaded.
			editMode = false;
			// 편집단추의 글자를 편집으로 고치고
			bannerHolder.rightButton.setText(R.string.play_list_edit);

			// 편집에 의한 선택을 모두 무시하기 위하여 Flag들을 0으로 만든다.
			for (int i = 0; i < playlists.size(); i++) 
				playlists.get(i).setCheckState(0);

			// DB에서 내용으로 재생목록들을 다시 읽어들여 목록교체한다.
			loadPlaylists();

			// Consumes Back, so the activity stays open while edit mode ends.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up playlists added or changed in other screens.
		loadPlaylists();
	}
	
	// ===========================================================
	// 다른 Component들에 대한 동작을 위한 Implements functions
	// ===========================================================
	
	/**
	 * 목록항목들을 다시 그린다.
	 */
	@Override
	public void onContentSelected() {
		// 목록표시판아답터를 현시적으로 다시 출력하여 목록항목들을 다시 그린다.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// 각 항목을 개별적으로 다시 그린다.
		if (playlists != null && !playlists.isEmpty()) {
			// The count includes the banner entry when one was inserted.
			for (int i = 0; i < playlists.size(); i++) {
				refreshItemView(i);
			}
		}
	} 

	/**
	 * 대화창에서 Cancel단추를 눌렀을때 호출되는 동작함수
	 */
	@Override
	public void onDialogCancel() {
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
		// Clearing the selection makes a later action callback return early.
		selectedPlaylist = null;
	}

	/**
	 * 재생목록 조작대화창에서 단추를 눌렀을때 해당한 조작을 진행하는 동작함수
	 */
	@Override
	public void onActionSelected(int index, String value) 
	{
		// Runs first, so the menu closes whatever the chosen action is.
		dismissWaitDialog();
		
		if (selectedPlaylist == null) 
			return;

		// 0 renames, 1 deletes and 2 plays the selected playlist; any other index does nothing.
		switch (index) 
		{
			case 0:
				showRenameDialog();
				break;
	
			case 1:
				deletePlaylist();
				break;
				
			case 2:
				playPlaylist();
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * 재생목록이름수정대화창에서 이름이 입력되였을때 호출되는 동작함수
	 */
	@Override
	public void onNameEntered(String name) {
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}

		// 변경한 이름이 공백이면 무시한다.
		if (TextUtils.isEmpty(name)) 
			return;
		
		// DB에 해당한 재생목록 데이터를 갱신한다.
		AppDatabase.getInstance(context).renamePlaylist(selectedPlaylist.getId(), name);
		selectedPlaylist = null;
		// Names are not checked for duplicates here; any non-empty name is passed to the DB.
		playlists.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		// 재생목록들을 DB에서 다시 읽어들인다.
		loadPlaylists();
	}
	
	// ===========================================================
	// Background tasks
	// ===========================================================
	private static class LoadPlaylistTask extends AsyncTask<String, Void, ArrayList<PlaylistData>> 
	{
		/**
		 * A weak reference, so a pending query does not keep a closed activity alive.
		 */
		private final WeakReference<PlaylistActivity> activityRef;

		LoadPlaylistTask(PlaylistActivity activity) {
			activityRef = new WeakReference<PlaylistActivity>(activity);
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<PlaylistData> doInBackground(String... params) {
			return AppDatabase.getInstance(MovieBoxApplication.getInstance()).searchPlaylists(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<PlaylistData> result) 
		{
			PlaylistActivity activity = activityRef.get();
			// The activity is gone; the result is dropped.
			if (activity == null) return;

			// 작업스레드가 회수한 재생목록을 배렬에 추가한다.
			activity.playlists = new ArrayList<PlaylistData>(result);
			
			// 편집단추를 가능 혹은 불가능으로 설정한다.
			if (activity.playlists.isEmpty()) {
				// Tested before updateAdapter inserts the banner, so it reflects real playlists
				// only.
				activity.bannerHolder.rightButton.setEnabled(false);
				activity.bannerHolder.rightButton.setTextColor(ContextCompat.getColor(activity, R.color.color_mask_gray));
			}
			else {
				activity.bannerHolder.rightButton.setEnabled(true);
				activity.bannerHolder.rightButton.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
			}
			
			// 어댑터를 갱신한다.
			activity.updateAdapter();

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
