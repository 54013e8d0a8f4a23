/*
 * Shows the user's playlists from PlaylistStore in a list that can be filtered by a search field,
 * and lets them open, add, rename, delete or play them. Each reload, whether from resume, a query
 * edit, a refresh broadcast, an edit-mode toggle, a rename or a delete, runs PlaylistLoaderTask
 * off the main thread, which replaces playlists and then rebinds the adapter and toolbar. Edit
 * mode uses each playlist's visibility value as a mark, 0 or 1, and deleting the marked ones
 * happens when the user leaves edit mode from the title menu. A long press opens an options sheet;
 * its action ids 0, 1 and 2 rename, delete or play the playlist held in selectedPlaylist. A
 * playlist holding the content now playing is never renamed or deleted.
 */
package app.browser;

import app.listener.ActionMenuListener;
import app.listener.CancelListener;
import app.listener.RenameListener;

import app.binding.ContentPanelBinding;
import app.content.browse.PlaylistAdapter;
import app.database.PlaylistStore;
import app.dialog.ContentOptionsDialog;
import app.dialog.TextInputDialog;
import app.media.AppUtils;
import app.media.ContentSelection;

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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.album.PlaylistAddActivity;
import com.lornelio.moviebox.activity.album.PlaylistDetailActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.lornelio.moviebox.exoplayer.MediaPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements ActionMenuListener, RenameListener, CancelListener, PlaylistAdapter.OnItemActionListener {

    /**
     * Set in onCreateView; initViews and setupRecyclerView read views through it.
     */
    ContentPanelBinding binding;
    private RelativeLayout emptyView;
    /**
     * Replaced whole by each load; the adapter positions given to the click callbacks index into
     * this list.
     */
    private ArrayList<PlaylistData> playlists = new ArrayList<>();
    private PlaylistAdapter adapter = null;
    private EditText searchInput = null;
    /**
     * The playlist the options sheet and rename dialog act on; set by a long press, cleared after
     * a rename, a delete or a cancel.
     */
    private PlaylistData selectedPlaylist = null;
    /**
     * At most one rename dialog is kept open; any earlier one is dismissed before a new one is
     * shown.
     */
    private TextInputDialog activeDialog = null;
    /**
     * When true, taps mark playlists instead of opening them.
     */
    private boolean editMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The title menu item starts as the edit label; it becomes a toggle for edit mode.
        this.getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.edit));
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ContentPanelBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in initViews, so the receiver lives only as long as the
        // view.
        this.getBaseActivity().unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_title) {
            this.toggleEditMode();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the main activity's selected tab in step with this fragment, then reloads so
        // changes made in the add or detail screens appear.
        if(MovieBoxApplication.getInstance().getMainActivity() != null){
            MovieBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_THREE);
        }
        loadPlaylists();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        this.initToolbar();
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.lornelio.moviebox.refresh.content.list");
        // From Android 13 a runtime registration takes an explicit export flag; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getBaseActivity().registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_EXPORTED);
        }else {
            this.getBaseActivity().registerReceiver(refreshReceiver, refreshFilter);
        }
        emptyView = binding.actionLayout.findViewById(R.id.empty_view);
        searchInput = binding.actionLayout.findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The empty view is shown exactly while the query is empty.
                String query = s.toString();
                setEmptyVisible(query.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                setEmptyVisible(query.isEmpty());
                // Each edit to the query reloads the list filtered by the new text.
                loadPlaylists();
            }
        });
        // Search stays disabled until the first load, when refreshAdapter decides whether to
        // enable it.
        searchInput.setEnabled(false);
        binding.footerLayout.setOnClickListener(this::onAddClicked);
        setupRecyclerView();
    }

    private void toggleEditMode() {
        // Switching on only relabels and redraws; switching off also deletes the marked playlists,
        // then reloads.
        editMode = !editMode;
        refreshAdapter();
        if(editMode){
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.done));
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }else {
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.edit));
            // Iterates over a copy so the loop works on a fixed snapshot of the list.
            ArrayList<PlaylistData> tmpPls = new ArrayList<>(playlists);
            ContentItemData cId = MovieBoxApplication.getInstance().getCurrentContent();
            ArrayList<String> deleteList = new ArrayList<>();
            // Marked playlists are deleted, except ones holding the content currently playing
            for (int i=0; i < tmpPls.size(); i++){
                // Only marked playlists, those with visibility 1, are deletion candidates.
                if(tmpPls.get(i).getVisibility() != 1){
                    continue;
                }
                // b stays true unless the playlist contains the current content's title.
                boolean b = true;
                if(cId != null) {
                    String itemTitle = cId.getTitle();
                    String itemPath = cId.getSubtitle();
                    // The protecting check runs only when the current content has a non-empty
                    // title and subtitle; only the title is matched against the video ids.
                    if (!TextUtils.isEmpty(itemTitle) && !TextUtils.isEmpty(itemPath)) {
                        for (String s : tmpPls.get(i).getVideoIds()) {
                            if (itemTitle.equals(s)) {
                                b = false;
                                break;
                            }
                        }
                    }
                }
                if(b) {
                    deleteList.add(tmpPls.get(i).getTitle());
                }
            }
            // With A marked and holding the playing title, B marked, and C unmarked, deleteList
            // holds only B, in a single store call.
            if (!deleteList.isEmpty()) {
                PlaylistStore.getInstance(context).deletePlaylists(deleteList);
            }
            loadPlaylists();
        }
    }

    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PlaylistAdapter(context);
        // Lets the adapter ask whether this fragment is currently shown.
        adapter.setVisibilityChecker(this::isFragmentVisible);
        binding.recyclerView.setAdapter(adapter);
        adapter.setOnItemActionListener(this);
    }

    /**
     * Needs selectedPlaylist to be set; it is read with no null check.
     */
    private boolean containsCurrentContent() {
        ContentItemData cId = MovieBoxApplication.getInstance().getCurrentContent();
        if (cId != null) {
            String currentContentTitle = cId.getTitle();
            if (!TextUtils.isEmpty(currentContentTitle)) {
                for (String videoId : selectedPlaylist.getVideoIds()) {
                    if (currentContentTitle.equals(videoId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onAddClicked(View v) {
        this.openAddPlaylist();
    }

    private void onPlaylistClicked(int position) {
        PlaylistData playlist = playlists.get(position);
        if (editMode) {
            // In edit mode a tap flips the mark between 0 and 1 and redraws only that row.
            if(playlist.getVisibility() == 0){
                playlist.setVisibility(1);
            }else {
                playlist.setVisibility(0);
            }
            this.refreshItem(position);
        } else {
            Intent intent = new Intent(context, PlaylistDetailActivity.class);
            // The playlist goes to the detail screen as an intent extra.
            intent.putExtra("PlaylistInfo", playlist);
            startActivity(intent);
        }
    }

    private void openAddPlaylist() {
        Intent intent = new Intent(context, PlaylistAddActivity.class);
        startActivity(intent);
    }

    private void deleteSelectedPlaylist() {
        // A playlist holding the content now playing is left untouched.
        if (selectedPlaylist == null || containsCurrentContent()) return;
        PlaylistStore.getInstance(context).deletePlaylist(selectedPlaylist.getTitle());
        selectedPlaylist = null;
        loadPlaylists();
    }

    private void playSelectedPlaylist() {
        if (selectedPlaylist == null) return;
        ArrayList<ContentItemData> playlistItems = PlaylistStore.getInstance(context).getPlaylistContents(selectedPlaylist.getTitle(), "");
        // An empty playlist starts no player.
        if (playlistItems.isEmpty()) return;
        // The items go through the shared ContentSelection; the player starts at index 0 and gets
        // a source tag made of a fixed prefix and the playlist title.
        ContentSelection.getInstance().setContents(playlistItems);
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("PlayIdx", 0);
        intent.putExtra("PlayFrom", "FromPlayList####" +  selectedPlaylist.getTitle());
        startActivity(intent);
    }

    private void loadPlaylists() {
        // Needs searchInput, which initViews sets, so loads can only start after the view exists.
        String filterQuery = searchInput.getText().toString();
        AppUtils.executeTask(new PlaylistLoaderTask(this), new String[]{filterQuery});
    }

    /**
     * Static, holding the fragment only through a WeakReference, so a pending load does not keep a
     * closed fragment alive; if the fragment is collected, the result is dropped.
     */
    private static class PlaylistLoaderTask extends AsyncTask<String, Void, ArrayList<PlaylistData>> {
        private final WeakReference<PlaylistFragment> activityRef;

        PlaylistLoaderTask(PlaylistFragment act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected ArrayList<PlaylistData> doInBackground(String[] args) {
            // Runs off the main thread with the application context, so it does not depend on the
            // fragment still being attached.
            return PlaylistStore.getInstance(MovieBoxApplication.getInstance()).getPlaylists(args[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<PlaylistData> result) {
            PlaylistFragment activity = activityRef.get();
            if (activity == null) return;
            // onPostExecute runs on the main thread, so the list and views can be updated here.
            activity.playlists = new ArrayList<>(result);
            activity.updateToolbar();
            activity.refreshAdapter();
            super.onPostExecute(result);
        }

    }

    private void refreshAdapter() {
        if(adapter == null) return;
        adapter.setData(playlists, editMode);
        if (playlists != null) {
            // Search stays enabled while a query is typed even when it matches nothing, so it can
            // be cleared; with an empty query and every playlist at play count 1 it is disabled.
            searchInput.setEnabled(this.countActivePlaylists() > 0 || !searchInput.getText().toString().isEmpty());
        }
        adapter.notifyDataSetChanged();
    }

    private void showRenameDialog() {
        try {
            // Dismissed first so that two rename dialogs never stack.
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
            }
            // Playlists holding the current content cannot be renamed, so no dialog opens for
            // them.
            if (!containsCurrentContent()) {
                activeDialog = new TextInputDialog(context, R.style.MovieBoxDialogStyle, MovieBoxApplication.getInstance().getString(R.string.rename), selectedPlaylist.getCoverUrl(), this);
                activeDialog.show();
                Window window = activeDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = AppUtils.getDialogWidth(context);
                    window.setAttributes(params);
                    window.setGravity(Gravity.CENTER);
                }
            }
        } catch (Exception e) {
            Log.e("rename", "Error occurred: ", e);
        }
    }

    private void showOptionsDialog(PlaylistData playlist) {
        try {
            // The sheet is kept in the activity's busyDialog field, so any dialog already stored
            // there is dismissed first.
            if (getBaseActivity().busyDialog != null) {
                getBaseActivity().busyDialog.dismiss();
                getBaseActivity().busyDialog = null;
            }
            // Set before the sheet opens so that onActionSelected acts on this playlist.
            selectedPlaylist = playlist;
            getBaseActivity().busyDialog = new ContentOptionsDialog(context, R.style.BottomSheetDialogStyle, 4, playlist.getCoverUrl(), this);
            getBaseActivity().busyDialog.show();
            Window sheetWindow = getBaseActivity().busyDialog.getWindow();
            if (sheetWindow == null) return;
            WindowManager.LayoutParams params = sheetWindow.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            sheetWindow.setAttributes(params);
            sheetWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
            Log.e("IOSStylePlaylist", "Error occurred: ", e);
        }

    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void refreshItem(int position) {
        if(adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public int countActivePlaylists() {
        // Counts playlists whose play count is not 1; for play counts 1, 0 and 2 the result is 2.
        int count = 0;
        for (PlaylistData playlist : playlists) {
            if (playlist.getPlayCount() == 1) {
                continue;
            }
            count++;
        }
        return count;
    }

    public void updateToolbar() {
        // Casts the host to MainActivity and changes the toolbar only while tab three is current.
        if (((MainActivity) activity).getCurrentTab() == MainActivity.TAB_THREE) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(null);
            titleView.setText(MovieBoxApplication.getInstance().getString(R.string.playlist));
            if (this.getBaseActivity().titleMenuItem != null && this.getBaseActivity().titleMenuItem.getTitle() != null) {
                if(!editMode){
                    getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.edit));
                }else {
                    getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.done));
                }
                // The title action is enabled only when there are playlists to edit.
                if(!this.getBaseActivity().titleMenuItem.getTitle().toString().isEmpty()) {
                    if(playlists.isEmpty()){
                        getBaseActivity().updateTitleState(false);
                    }else {
                        getBaseActivity().updateTitleState(true);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        this.onPlaylistClicked(position);
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press opens the options sheet for the playlist at that position.
        showOptionsDialog(playlists.get(position));
    }

    @Override
    public void onActionSelected(int actionId, String extraData) {
        // Action ids 0, 1 and 2 mean rename, delete and play; other ids, or a null
        // selectedPlaylist, do nothing.
        this.getBaseActivity().dismissProgressDialog();
        if (selectedPlaylist != null) {
            if (actionId == 0) {
                this.showRenameDialog();
            } else if (actionId == 1) {
                this.deleteSelectedPlaylist();
            } else if (actionId == 2) {
                this.playSelectedPlaylist();
            }
        }
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.lornelio.moviebox.refresh.content.list".equals(intent.getAction())) {
                // Reloads when the refresh action arrives, so other screens can trigger an update.
                loadPlaylists();
            }
        }
    };

    @Override
    public void onRename(String text) {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        // On empty text the dialog closes but nothing is renamed, and selectedPlaylist stays set.
        if (TextUtils.isEmpty(text)) return;
        PlaylistStore.getInstance(context).renamePlaylist(selectedPlaylist.getTitle(), text);
        selectedPlaylist = null;
        // The list is emptied and redrawn before the reload, so the old title is not shown in the
        // meantime.
        playlists.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadPlaylists();
    }

    @Override
    public void onCancel() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        selectedPlaylist = null;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
    }

    @Override
    public void onKeyBack(int keyCode, KeyEvent event) {
        // Back in edit mode leaves edit mode without deleting: it clears every mark and reloads;
        // otherwise the base double-press exit applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
            editMode = false;
            getBaseActivity().setTitleText(MovieBoxApplication.getInstance().getString(R.string.edit));
            for (int i=0; i < playlists.size(); i++){
                playlists.get(i).setVisibility(0);
            }
            loadPlaylists();
        }else {
            super.onKeyBack(keyCode, event);
        }
    }

    @Override
    protected void onMrecAdLoaded() {
        // When the MREC ad loads, the whole list is rebound.
        refreshAdapter();
    }

    @Override
    public void onContentChanged() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // After the full refresh, each row is also flagged as changed one at a time.
        if(playlists == null || playlists.isEmpty()) return;
        for (int i=0; i < playlists.size(); i++) {
            refreshItem(i);
        }
    }
}
