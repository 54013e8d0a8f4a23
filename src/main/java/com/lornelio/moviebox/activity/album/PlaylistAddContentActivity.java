/*
 * Lets the user pick content items and add them to the playlist passed in the "PlaylistInfo"
 * extra. Items come from PlaylistStore.queryContents, filtered by the search text and the stored
 * sort preference. The list is reloaded on every resume and after every text change. Tapping a row
 * toggles the item in the shared ContentSelection singleton and marks it through its view count.
 * The save item is enabled only while that selection is non-empty. Saving adds the selection to
 * the playlist, closes the screen and sends a refresh broadcast. The selection is cleared both
 * when the screen starts and when it is destroyed, so picks do not carry over to a later visit.
 */
package com.lornelio.moviebox.activity.album;

import app.binding.ListFragmentBinding;
import app.content.browse.ContentItemAdapter;
import app.database.PlaylistStore;
import app.listener.ItemClickListener;
import app.media.ContentSelection;
import app.media.PrefsHelper;
import app.theme.ThemeColors;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;

import java.util.ArrayList;

public class PlaylistAddContentActivity extends BaseActivity implements ItemClickListener {
    private ListFragmentBinding binding;
    private RelativeLayout mEmptyLayout = null;
    private EditText mSearchEditView   = null;
    /**
     * Replaced wholesale on each load; click positions index into this list, which is what the
     * adapter shows after refreshAdapter.
     */
    private ArrayList<ContentItemData> contents = new ArrayList<>();
    private ContentItemAdapter adapter = null;
    /**
     * Stays null when the activity was started without an intent.
     */
    private PlaylistData playlistInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int color = ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes());
        getWindow().setBackgroundDrawable(new ColorDrawable(color));

        binding = ListFragmentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        init();
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter from the RecyclerView before the activity is torn down.
        binding.recyclerView.setAdapter(null);
        super.onDestroy();

        // Empties the shared selection so the next instance starts with nothing picked.
        if(null != ContentSelection.getInstance().getSelected() ) {
            ContentSelection.getInstance().clear();
        }

    }

    @Override
    public void onItemClick(int position) {
        toggleSelection(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableThumbDisplay();
        // Reloads on every resume, so the list reflects changes made to the store while the screen
        // was in the background.
        reloadContents();
    }

    private void enableThumbDisplay() {
        PrefsHelper.getBooleanPref(context, "MovieBox", "VideoThumbDisplay", true);
    }

    private void init() {

        Intent intent = getIntent();
        if (intent != null) {
            playlistInfo = intent.getParcelableExtra("PlaylistInfo");
        }

        // Drops any selection left over from an earlier screen before the user starts picking.
        if(null != ContentSelection.getInstance().getSelected())
            ContentSelection.getInstance().clear();

        mEmptyLayout = findViewById(R.id.image_empty_layout);
        mSearchEditView  = findViewById(R.id.search_edittext);
        // An empty search text shows the empty layout; every completed edit also re-queries and
        // redraws the list.
        mSearchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEmptyVisible(s.toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                setEmptyVisible(keyword.isEmpty());
                reloadContents();
            }
        });
        // Stays disabled until loadContents finds items or sees non-empty text.
        mSearchEditView.setEnabled(false);


        setupToolbar();
        setupRecyclerView();


    }

    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ContentItemAdapter(context);
        binding.recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);
    }

    private void onNavigateBack(View view) {
        finish();
    }

    private void savePlaylist() {
        // Passes the playlist and the current selection to the store in one call.
        PlaylistStore.getInstance(context).addContentsToPlaylist(playlistInfo, ContentSelection.getInstance().getSelected());
        finish();

        // setPackage limits the refresh broadcast to receivers inside this app's package.
        Intent intent = new Intent("com.lornelio.moviebox.refresh.playlist.detail").setPackage("com.lornelio.moviebox");
        sendBroadcast(intent);
    }

    private void setEmptyVisible(boolean visible) {

        if(visible) {

            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {

            // INVISIBLE keeps the layout's space, so the list does not shift when it is toggled.
            mEmptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshAdapter() {
        // The whole list is replaced, so every row is redrawn rather than diffed.
        adapter.setItems(contents);
        adapter.notifyDataSetChanged();
    }

    private void refreshItem(int position) {
        if (adapter != null) {

            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Tapping an unselected item sets its view count to 1, adds it to the selection and enables
     * save. Tapping it again sets the count to 0 and removes it; if it was the last one, save is
     * disabled. Only that row is redrawn.
     */
    private void toggleSelection(int position) {
        ContentItemData data = contents.get(position);
        if(ContentSelection.getInstance().isSelected(data) ) {
            data.setViewCount(0);
            ContentSelection.getInstance().remove(data);
        }
        else {
            data.setViewCount(1);
            ContentSelection.getInstance().add(data);
        }

        if(!ContentSelection.getInstance().getSelected().isEmpty()) {
            updateTitleState(true);
        }
        else {
            updateTitleState(false);
        }

        refreshItem(position);
    }

    private void loadContents() {
        // Sort order comes from the "MovieBox" preferences, defaulting to 1; the search text is
        // the filter.
        int sort = PrefsHelper.getIntPref(context, "MovieBox", "sort", 1);

        contents = PlaylistStore.getInstance(context).queryContents(mSearchEditView.getText().toString(), sort);
        // On a null result the field's enabled state is left as it was.
        if(null != contents) {

            // With text "abc" and no results the field stays enabled, so the search can still be
            // cleared. With empty text and no items it is disabled.
            boolean visible = !contents.isEmpty() || !(mSearchEditView.getText().toString().isEmpty());
            mSearchEditView.setEnabled(visible);
        }
    }

    public void reloadContents() {
        loadContents();
        refreshAdapter();
    }

    public void setupToolbar() {
        toolbarTitle.setText(this.getString(R.string.action_select_video));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        setTitleText(this.getString(R.string.save));
        // Save starts disabled until toggleSelection finds a non-empty selection.
        updateTitleState(false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The title item saves; the event is still passed on to super.
        if (item.getItemId() == R.id.action_title) {
            savePlaylist();
        }
        return super.onOptionsItemSelected(item);
    }
}
