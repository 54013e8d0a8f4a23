/*
 * Adds the contents passed in the "SelectedContents" extra to a playlist, either an existing one
 * tapped in the list or a new one named in the search field. Playlists come from the database
 * query and are shown by PlaylistAdapter, which marks the chosen row through its select state of
 * 1. Typing text clears the row selection and tapping a row clears the text, so only one of the
 * two is active at a time. On save, addToPlaylist resolves the target and AddToPlaylistTask writes
 * the contents in the background, then calls setNavMode(true).
 */
package com.lornelio.moviebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import database.AppDatabase;
import graphics.ButtonDrawable;
import util.AppUtils;
import util.BitmapUtils;

public class ContentToPlaylistActivity extends BaseActivity {

    private EditText searchInput;
    private ListView listView = null;
    /**
     * Replaced as a whole by reloadPlaylists; the adapter reads this field on every call, so it
     * sees the new list without being recreated.
     */
    private ArrayList<PlaylistData> playlists = new ArrayList<>();
    /**
     * Replaced in init by the intent extra and read by AddToPlaylistTask on both the UI and the
     * background thread.
     */
    private ArrayList<ContentItemData> selectedContents = new ArrayList<>();
    private PlaylistAdapter playlistAdapter;
    private ImageView checkIcon;
    /**
     * Set true by a row tap or by non-empty text; addToPlaylist does nothing while it is false.
     */
    private boolean hasSelection = false;

    /**
     * Uses a WeakReference so a running task does not keep the activity alive; every step checks
     * the reference first and skips its work when the activity has been collected.
     */
    private static class AddToPlaylistTask extends AsyncTask<PlaylistData, Void, Void> {
        private final WeakReference<ContentToPlaylistActivity> activityReference;

        // only retain a weak reference to the activity
        private AddToPlaylistTask(ContentToPlaylistActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(PlaylistData ... params) {
            if(activityReference.get() != null){
                Context context = MovieBoxApplication.getInstance();
                AppDatabase.getInstance(context).addContents(params[0], activityReference.get().selectedContents);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if(activityReference.get() != null) {
                activityReference.get().setNavMode(true);
            }
            super.onPostExecute(param);
        }

        @Override
        protected void onCancelled() {
            if(activityReference.get() != null) {
                activityReference.get().setNavMode(true);
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            if(activityReference.get() != null){
                for(ContentItemData data: activityReference.get().selectedContents){
                    data.setStatus(1);
                }
            }
        }
    }

    private class PlaylistAdapter extends BaseAdapter {

        static class ViewHolder {
            RelativeLayout container;
            TextView label;
            ImageView icon;
        }

        @Override
        public int getCount() {
            return playlists.size();
        }

        @Override
        public Object getItem(int position) {
            return playlists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view tag; a holder missing from the
         * tag, or a position past the end of a list that has shrunk, returns the view without
         * binding it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistAdapter.ViewHolder viewHolder;
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_playlist, parent, false);
                viewHolder = new PlaylistAdapter.ViewHolder();
                viewHolder.container = convertView.findViewById(R.id.iid_container);
                viewHolder.label = convertView.findViewById(R.id.iid_label);
                viewHolder.icon = convertView.findViewById(R.id.iid_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PlaylistAdapter.ViewHolder) convertView.getTag();
            }
            if(viewHolder == null){
                return convertView;
            }

            int count = playlists.size();
            if(count == 0 || count <= position){
                return convertView;
            }

            PlaylistData data = playlists.get(position);
            // The listener is set on every bind so a recycled row always points at its current
            // position.
            viewHolder.container.setOnClickListener(view ->  onItemClick(position, view));

            // A playlist holding three items is labelled, for example, "Favorites(3)"; a count of
            // zero shows just the name.
            String playlistText = (data.getCount() > 0) ? (data.getName() + "(" + data.getCount() + ")") : data.getName();
            viewHolder.label.setText(playlistText);
            if(data.getSelectState() == 1) {
                viewHolder.icon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_check));
            }else{
                viewHolder.icon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.list_uncheck));
            }

            // playlists that already contain the current content are dimmed
            ContentItemData itemData = app.getCurrentContentItem();
            if(itemData == null){
                viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.color_white70));
            }else {
                String contentId = itemData.getId();
                if(TextUtils.isEmpty(contentId)){
                    viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.color_white70));
                }else {
                    // Scans the playlist's content ids for the current item's id and stops at the
                    // first match; a match picks the dimmer white50 color, while no match, a null
                    // item or an empty id all use white70.
                    boolean flag = false;
                    for (String id : data.getContentIds()) {
                        if (contentId.equals(id)) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.color_white50));
                    } else {
                        viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.color_white70));
                    }
                }
            }

            return convertView;
        }

        /**
         * Clearing the text fires the watcher with empty text, which disables the save button and
         * unchecks the icon, so the button is enabled again only after that, once this row is
         * marked selected.
         */
        private void onItemClick(int position, View v) {
            resetSelection();
            searchInput.setText("");
            PlaylistData data = playlists.get(position);
            data.setSelectState(1);
            topBar.actionButton.setEnabled(true);
            topBar.actionButton.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            hasSelection = true;
            refreshAdapter();
        }
    }

    /**
     * Enabling also clears any row selection and refreshes the list, so typed text and a tapped
     * row never both count; disabling leaves hasSelection unchanged.
     */
    private void updateConfirmButton(boolean enabled){
        if(enabled){
            topBar.actionButton.setEnabled(true);
            topBar.actionButton.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_check));
            resetSelection(); // clear the playlist selection
            refreshAdapter();
            hasSelection = true;
        } else {
            topBar.actionButton.setEnabled(false);
            topBar.actionButton.setTextColor(ContextCompat.getColor(context, R.color.color_white50));
            checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.list_uncheck));
        }
    }

    // hides the keyboard when the IME action or the enter key is used
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (   actionId == EditorInfo.IME_ACTION_GO
            || actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_NEXT
            || actionId == EditorInfo.IME_ACTION_SEND
            || actionId == EditorInfo.IME_ACTION_SEARCH
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftKeyboard(v);
            return true;
        }
        return false;
    }

    // sends a synthetic tap so the input gets focus
    private void simulateTouch() {
        // Sends a down and then an up event at the view's top-left corner, which the field treats
        // as a tap.
        searchInput.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                0.0f,
                0.0f,
                0
        ));

        searchInput.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                0.0f,
                0.0f,
                0
        ));
    }

    private void onConfirmClick(View v){
        hideSoftKeyboard(v);
        addToPlaylist();
    }

    private void onBackClick(View v) {
        setNavMode(true);
    }

    private void loadData() {
        reloadPlaylists();
        createAdapter();
    }

    private void refreshAdapter(){
        if(playlistAdapter != null){
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void addToPlaylist(){
        if(!hasSelection){
            return;
        }
        PlaylistData selected = null;
        String playlistName = searchInput.getText().toString();
        // A typed name takes precedence: a new playlist with that name is inserted, then looked up
        // by name and the first result is used; with no text the first row whose select state is 1
        // is used.
        if(!TextUtils.isEmpty(playlistName)){
            PlaylistData newer = new PlaylistData();
            newer.setName(playlistName);
            AppDatabase.getInstance(context).insertPlaylist(newer);
            selected = (PlaylistData) AppDatabase.getInstance(context).findPlaylistsByName(playlistName).get(0);
        } else { // find existing selection
            for(PlaylistData data : playlists){
                if(data.getSelectState() == 1){
                    selected = data;
                    break;
                }
            }
        }

        // When no playlist is resolved nothing is started, and the screen stays open.
        if(selected != null){
            AppUtils.executeAsync(new AddToPlaylistTask(this), new PlaylistData[]{selected});
        }
    }

    /**
     * A null intent calls setNavMode(false) and leaves every view unset.
     */
    private void init(){
        Intent intent = getIntent();
        if(intent == null){
            setNavMode(false);
            return;
        }

        selectedContents = intent.getParcelableArrayListExtra("SelectedContents");
        searchInput = findViewById(R.id.iid_playlist_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                updateConfirmButton(!str.isEmpty());

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                updateConfirmButton(!str.isEmpty());
            }
        });

        searchInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // The synthetic tap is posted 200 ms later so that the field is laid out before it
        // receives the events.
        new Handler().postDelayed(() -> simulateTouch(), 200);
        checkIcon = findViewById(R.id.iid_icon);
        checkIcon.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.list_uncheck));
        listView = findViewById(R.id.iid_playlists);

        // Loads playlists and sets the adapter before the top bar is configured; the save button
        // starts with the dimmed color until a row is tapped or text is typed.
        loadData();

        topBar.optionButton.setVisibility(View.INVISIBLE);
        topBar.actionButton.setVisibility(View.VISIBLE);
        topBar.titleView.setText(getString(R.string.title_playlist_add_content));
        topBar.actionButton.setText(getString(R.string.btn_save));
        topBar.actionButton.setTextColor(ContextCompat.getColor(context, R.color.color_white50));
        topBar.actionButton.setOnClickListener(view -> onConfirmClick(view));

        topBar.backButton.setVisibility(View.VISIBLE);
        topBar.backButton.setImageDrawable(new ButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getTheme()), null, null));
        topBar.backButton.setOnClickListener(v -> onBackClick(v));

    }

    private void createAdapter() {
        playlistAdapter = new PlaylistAdapter();
        listView.setAdapter(playlistAdapter);
    }

    /**
     * Queries with an empty filter string and swaps in the returned list; the cleared old list is
     * discarded.
     */
    private void reloadPlaylists() {
        playlists.clear();
        playlists = AppDatabase.getInstance(context).queryPlaylists("");
    }

    /**
     * Clears the select state of every playlist marked 1; callers must refresh the adapter for the
     * rows to show the change.
     */
    private void resetSelection(){
        for(PlaylistData playlistData:playlists){
            if(playlistData.getSelectState() == 1) {
                playlistData.setSelectState(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_to_playlist);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
