package com.lornelio.moviebox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import I1.DrawableWrapper;

import P1.AppDatabase;

import com.lornelio.moviebox.data.PlaylistData;

import java.util.ArrayList;

/**
 * PlaylistAdd 입력을 위한 액티비티
 * */
public class PlaylistAddActivity extends BaseActivity
{
	private EditText			nameInput = null;

	/**
	 * Screen for naming and creating a new playlist.
	 */
	protected void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist_add);
		init();
	}

	/**
	 * 재생목록이름입력이 끝났을때 즉, 이름이 완료되였을때
	 * */
	private void submitPlaylist()
	{
		// 입력된 이름을 얻는다.
		String title = nameInput.getText().toString();

		// 이름이 비였으면 무시한다.
		if (TextUtils.isEmpty(title)) return;

		// 가상자판을 감춘다.
		hideSoftKeyboard(nameInput);

		// 입력된 이름으로 재생목록데이터를 창조한다.
		PlaylistData playlist = new PlaylistData("", 0, 0, title, "", 0, new ArrayList<String>(), new ArrayList<String>(), 0, 0);

		// DB에 새롭게 창조한 재생목록데이터를 추가한다.
		AppDatabase.getInstance(context).addPlaylist(playlist);

		// The nav mode is set to false before the next screen opens; the back button sets it to
		// true.
		setNavMode(false);
		
		// DB의 조회결과에 따라 돌려줄 결과코드를 결정한다.
		if (AppDatabase.getInstance(context).getContentItems("", 0).isEmpty())
		{			
			// With no content items in the DB, the new playlist opens directly. Otherwise 28723 is
			// used. Both pass the same extra.
			Intent intent = new Intent();
			intent.putExtra("PlaylistInfo", playlist);
			startNavActivityForResult(28722, intent, true);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("PlaylistInfo", playlist);
			startNavActivityForResult(28723, intent, true);
		}
	}

	// ===========================================================
	// Activity methods
	// ===========================================================
	/**
	 * 이름 입력이 끝났을때의 동작을 설정
	 * */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Any of these IME actions submits. An empty name is ignored in submitPlaylist.
		if (actionId == EditorInfo.IME_ACTION_GO      ||
			actionId == EditorInfo.IME_ACTION_DONE    ||
    		actionId == EditorInfo.IME_ACTION_NEXT    ||
    		actionId == EditorInfo.IME_ACTION_SEND    ||
    		actionId == EditorInfo.IME_ACTION_SEARCH  ||
            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
    	 {
			// 입력이 완료되였을때의 동작을 진행한다.
			hideSoftKeyboard(v);
			submitPlaylist();
			// Consumes the action so the IME does not also apply its default handling.
			return true;
    	 }
		
		return false;
	}

	/**
	 * 완료단추에 대한 조작자료형
	 * */
	private void onSubmitClick(View v)
	{
		hideSoftKeyboard(nameInput);
		submitPlaylist();
	}
	
	/**
	 * 왼쪽 단추를 눌렀을때
	 * */
	private void onBackClick(View v) 
	{ 
		setNavMode(true);
	}
	
	/**
	 * 이름입력상자를 1회 눌러서 가상의 자판이 화면에 나타나게 한다.
	 * */
	private void tapInput()
	{
		// A synthetic press then release at (0,0) focuses the box and brings up the soft keyboard.
		nameInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		nameInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,   0, 0, 0));
	}
	
	// ===========================================================
	// Custom functions
	// ===========================================================
	/**
	 * 실행명령 조작단추(완료)를 보이게 혹은 감추게 한다.  
	 * */
	private void setSubmitButtonVisible(boolean visible) {
		bannerHolder.rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void init()
	{
		// 이름입력을 위한 상자에 변경사건과 edit키조작을 감지하는 Listener를 설정한다.
		nameInput = (EditText) findViewById(R.id.txt_new_playlist_name);
		nameInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// The submit button shows only while the name is non-empty, as the empty check in
				// submitPlaylist requires.
				if(text.isEmpty()){
					setSubmitButtonVisible(false);
				} else {
					setSubmitButtonVisible(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				if(text.isEmpty()){
					setSubmitButtonVisible(false);
				} else {
					setSubmitButtonVisible(true);
				}
			}
		});
		nameInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

		//////////////////////////////////////////////////////////////////////////////
		// [신축메뉴] 단추가 있는 배경을 감춘다.
		bannerHolder.menuLayout.setVisibility(View.INVISIBLE);

		//////////////////////////////////////////////////////////////////////////////
		// Completion단추가 위치한 Right button layout을 보이게 한다.
		bannerHolder.rightButton.setVisibility(View.VISIBLE);

		//////////////////////////////////////////////////////////////////////////////
		// 문자렬을 표시하는 부분 설정하기
		bannerHolder.titleText.setText(getString(R.string.play_list_create));  
		// The right button reuses the edit-finish string as its submit label.
		bannerHolder.rightButton.setText(getString(R.string.play_list_edit_finish)); 
		bannerHolder.rightButton.setOnClickListener(v -> onSubmitClick(v));

		/////////////////////////////////////////////////////////////////////////////
		// Close단추가 위치한 왼쪽 button layout을 보이게 한다.
		bannerHolder.leftButton.setVisibility(View.VISIBLE);
		bannerHolder.leftButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getTheme()),null,null));
		bannerHolder.leftButton.setOnClickListener(v -> onBackClick(v));
		
		// 이름이 입력되기 전에는 '완료' 단추를 감춘다.
		setSubmitButtonVisible(false);
		
		// Posted 200 ms later rather than called here, so the synthetic tap comes after onCreate
		// has finished.
		new Handler().postDelayed(() -> tapInput(), 200);
	}
}
