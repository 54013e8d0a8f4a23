/*
 * Lets the user choose where downloads are stored: internal storage only, or internal storage plus
 * a secondary volume when one exists. init builds a table of label and path rows and reads the
 * saved choice. The list adapter renders that table with a radio mark on the chosen row. A tap
 * writes the new index to preferences, broadcasts the change within the app and closes the screen,
 * but the change is refused while the download manager reports work in progress.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.PrefsHelper;
import app.media.StorageHelper;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;

import java.lang.reflect.Array;

public class SettingStorageLocationActivity extends BaseActivity {
    /**
     * One row per storage option, each a two-element array holding the display label at index 0
     * and the directory path at index 1. The adapter and the tap handler both index into it, so
     * its length is the number of rows.
     */
    private String[][] pathOptions = null;
    /**
     * Row that shows the radio mark. It follows the stored download-path preference only when
     * secondary storage exists; otherwise it stays 0.
     */
    private int selectedIndex = 0;

    public void setupToolbar() {
        this.toolbarTitle.setText(getString(R.string.setting_storage_location));
        this.toolbar.setNavigationIcon(R.drawable.icon_nav_back);
        this.toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_setting_storage_location);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        if (StorageHelper.getInstance(this.context).hasSecondaryStorage()) {
            // Array.newInstance with dimensions 2 and 2 gives a String[2][2]. Both rows are
            // replaced below, so only the outer length of 2 matters.
            this.pathOptions = (String[][]) Array.newInstance(String.class, 2, 2);
            this.pathOptions[0] = new String[]{getString(R.string.common_value_internal_storage), StorageHelper.getInstance(this.context).getMovieBoxDir()};
            this.pathOptions[1] = new String[]{getString(R.string.common_value_external_storage), StorageHelper.getInstance(this.context).getSecondaryStoragePath()};
            // The stored index is used unchecked, and the adapter marks only the row whose
            // position equals it, so a value outside 0..1 leaves every row unmarked.
            this.selectedIndex = PrefsHelper.getIntPref(this.context, "MovieBox", "DownloadPath", 0);
        } else {
            this.pathOptions = (String[][]) Array.newInstance(String.class, 1, 2);
            this.pathOptions[0] = new String[]{getString(R.string.common_value_internal_storage), StorageHelper.getInstance(this.context).getMovieBoxDir()};
            // Without a second volume only internal storage can be offered, so the mark is forced
            // to row 0 whatever the preference holds.
            this.selectedIndex = 0;
        }
        ((ListView) findViewById(R.id.listView_1)).setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id));
        ((ListView) findViewById(R.id.listView_1)).setAdapter(new StorageAdapter());
        setupToolbar();
    }

    /**
     * Out-of-range positions are ignored and the screen stays open. Tapping the already-marked row
     * closes the screen without writing anything. Example: with two rows and index 0 stored,
     * tapping row 1 while downloads are idle creates the directories, stores 1, broadcasts and
     * closes.
     */
    private void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < this.pathOptions.length) {
            if (this.selectedIndex != position) {
                // downloadService is a static field of MainActivity; a null manager is treated
                // like an idle one and does not block the change.
                ClaDownloadTaskManager claDownloadTaskManager = MainActivity.downloadService;
                // The location cannot change while downloads are running
                if (claDownloadTaskManager != null && !claDownloadTaskManager.isIdle()) {
                    showMessage(getString(R.string.common_title_notice), getString(R.string.common_alert_11), false);
                    return;
                } else {
                    // Directories are created before the new index is stored and announced.
                    StorageHelper.getInstance(this.context).createDirectories();
                    PrefsHelper.setIntPref(this.context, "MovieBox", "DownloadPath", position);
                    sendStorageChangedBroadcast();
                }
            }
            // Reached after a successful change and also when the same row was tapped; the busy
            // case above returns before this line.
            finish();
        }
    }

    /**
     * setPackage confines this implicit broadcast to receivers in the app's own package.
     */
    private void sendStorageChangedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.setting.storage.location");
        intent.setPackage("com.lornelio.moviebox");
        this.context.sendBroadcast(intent);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * Caches the three child views of a row so recycled rows skip findViewById. It is stored as
     * the row's tag.
     */
    private static class StorageViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView checkView;

        private StorageViewHolder() {
        }
    }

    /**
     * Exposes pathOptions to the ListView, with the position as item id. Rows are read live from
     * the activity's fields, so init must fill pathOptions before this adapter is attached, which
     * it does.
     */
    private class StorageAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        StorageAdapter() {
            // The string is the value of Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) SettingStorageLocationActivity.this.getSystemService("layout_inflater");
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return SettingStorageLocationActivity.this.pathOptions.length;
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return SettingStorageLocationActivity.this.pathOptions[position];
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            StorageViewHolder storageViewHolder;
            String[] pathOption;
            View rowView;
            // A position outside the table leaves pathOption null, and the row is returned without
            // its text or icon being updated.
            if (position < 0 || position >= SettingStorageLocationActivity.this.pathOptions.length) {
                pathOption = null;
            } else {
                pathOption = SettingStorageLocationActivity.this.pathOptions[position];
            }
            if (convertView == null) {
                StorageViewHolder storageViewHolder2 = new StorageViewHolder();
                rowView = this.inflater.inflate(R.layout.setting_one_item_2, parent, false);
                storageViewHolder2.titleView = (TextView) rowView.findViewById(R.id.setting_name_text);
                storageViewHolder2.subtitleView = (TextView) rowView.findViewById(R.id.setting_version_text);
                storageViewHolder2.checkView = (ImageView) rowView.findViewById(R.id.setting_one_icon_1);
                // The radio image is set only once, at inflation; after that only its visibility
                // changes from row to row.
                storageViewHolder2.checkView.setImageResource(R.drawable.cell_radio_off);
                rowView.setTag(storageViewHolder2);
                storageViewHolder = storageViewHolder2;
            } else {
                // A recycled view carries the holder that was set as its tag when it was inflated.
                storageViewHolder = (StorageViewHolder) convertView.getTag();
                rowView = convertView;
            }
            if (storageViewHolder != null && pathOption != null) {
                storageViewHolder.titleView.setText(pathOption[0]);
                storageViewHolder.subtitleView.setText(pathOption[1]);
                // The icon is hidden first because rows are
                // recycled, so only the selected row shows it.
                storageViewHolder.checkView.setVisibility(View.GONE);
                if (SettingStorageLocationActivity.this.selectedIndex == position) {
                    storageViewHolder.checkView.setVisibility(View.VISIBLE);
                }
            }
            return rowView;
        }
    }
}
