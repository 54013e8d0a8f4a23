/*
 * Collects a name for a new playlist from one text field and saves it. The toolbar save item is
 * shown only while the field holds text. A keyboard action or the save item both lead to
 * submitPlaylist, which stores a playlist carrying only that title, closes this screen and opens
 * the next one. Which screen opens depends on whether PlaylistStore.queryContents("", 0) returns
 * any items. A synthetic tap is posted shortly after start-up and delivered straight to the field.
 */
package com.lornelio.moviebox.activity.album;

import app.binding.SearchHeaderBinding;
import app.database.PlaylistStore;
import app.theme.ThemeColors;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.data.PlaylistData;

import java.util.ArrayList;

public class PlaylistAddActivity extends BaseActivity {

    SearchHeaderBinding binding;

    private EditText mSearchEditView   = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paints the window background with the theme's background colour before the layout is
        // set.
        int color = ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes());
        getWindow().setBackgroundDrawable(new ColorDrawable(color));

        binding = SearchHeaderBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        init();
    }

    private void init() {
        mSearchEditView  = findViewById(R.id.playlist_name_edittext);

        // Both callbacks set save visibility from whether the text is empty, so deleting the last
        // character hides save again.
        mSearchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString();
                setSaveVisible(!keyword.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSaveVisible(!s.toString().isEmpty());
            }
        });
        // Five IME actions count as submit, and so does a hardware Enter key-down when no action
        // matched. The Enter key-up is not handled, so one Enter press submits once.
        mSearchEditView.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                handled = true;
            }

            if (!handled && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                handled = true;
            }

            if (handled) {
                // Hides the keyboard before submitPlaylist, which also hides it again when the
                // title is non-empty.
                hideSoftKeyboard(v);
                submitPlaylist();
            }

            return handled;
        });

        setupToolbar();

        // Save starts hidden; this does nothing while titleMenuItem is still null.
        setSaveVisible(false);

        // The Handler is built on this thread's looper, so simulateTouch runs on the same thread
        // as onCreate.
        new Handler().postDelayed(this::simulateTouch, 200); //200毫秒后执行Runnable中的run方法
    }

    /**
     * A blank title does nothing and leaves the screen open. Otherwise the PlaylistData has empty
     * strings, zero counts and empty lists, except for the title.
     */
    private void submitPlaylist() {
        String title = mSearchEditView.getText().toString();
        if (!TextUtils.isEmpty(title)) {
            hideSoftKeyboard(mSearchEditView);
            PlaylistData playlistInfo = new PlaylistData("", 0, 0, title, "",
                    0, new ArrayList<String>(), new ArrayList<String>(), 0, 0);
            PlaylistStore.getInstance(context).savePlaylist(playlistInfo);
            finish();

            // Zero items from queryContents("", 0) opens PlaylistDetailActivity, and one or more
            // opens PlaylistAddContentActivity. Both get the same playlistInfo under the
            // "PlaylistInfo" extra.
            int numPlaylist = PlaylistStore.getInstance(context).queryContents("", 0).size();
            if (numPlaylist <= 0) {
                Intent intent = new Intent(context, PlaylistDetailActivity.class);
                intent.putExtra("PlaylistInfo", playlistInfo);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent(context, PlaylistAddContentActivity.class);
                intent.putExtra("PlaylistInfo", playlistInfo);
                this.startActivity(intent);
            }
        }
    }

    /**
     * Sends a down event and then an up event at (0,0), with current uptime stamps, straight to
     * the field, so it reacts as if tapped.
     */
    private void simulateTouch() {
        MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,0,0,0);
        mSearchEditView.dispatchTouchEvent(downEvent);
        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0);
        mSearchEditView.dispatchTouchEvent(upEvent);
    }

    private void onNavigateBack(View view) {
        finish();
    }


    /**
     * Does nothing while titleMenuItem is null.
     */
    private void setSaveVisible(boolean visible) {
        if (titleMenuItem == null)
            return;
        titleMenuItem.setVisible(visible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The title item of the menu is labelled "save".
        setTitleText(this.getString(R.string.save));
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The title item acts as save; the event is still passed on to super.
        if (item.getItemId() == R.id.action_title){
            hideSoftKeyboard(mSearchEditView);
            submitPlaylist();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupToolbar() {
        toolbarTitle.setText(this.getString(R.string.action_new_play_list));
        // The back arrow calls finish, so nothing is saved.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }
}
