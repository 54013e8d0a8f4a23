/*
 * Lets the user pick the download root from one or two storage locations and stores the choice as
 * an index preference. init builds the location rows, reads the stored index only when external
 * storage exists, and binds the rows through StorageAdapter, which marks the row at selectedIndex.
 * A tap on a different row is refused while the shared download task manager reports tasks that
 * are not stopped. Otherwise the file manager is reset, the index is stored under DownloadPath and
 * a broadcast announces the change. Every accepted tap and the back button end with
 * setNavMode(true).
 */
package com.lornelio.moviebox;

import com.lornelio.moviebox.utils.BitmapUtils;
import com.lornelio.moviebox.utils.FileManager;
import com.lornelio.moviebox.utils.PrefUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.navigation.FrameTabActivity;

import com.lornelio.moviebox.graphics.DrawableWrapper;

/**
 * 设置 - 下载位置选择页。
 * 当设备存在外置 SD 卡时允许切换下载根目录；
 * 切换前检查下载任务状态，存在未停止的任务时提示并放弃切换。
 */
public class SettingStorageLocationActivity extends BaseActivity
{
    /**
     * Each row is {display title, directory path}, and the row index is the value stored as
     * DownloadPath, so 0 is the internal row and 1 the external one.
     */
    private String[][] locations;
    /**
     * Index of the row that shows the check mark; it is set once in init and taps do not change
     * it.
     */
    private int        selectedIndex;

    private class StorageAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;

        StorageAdapter()
        {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return locations.length;
        }

        @Override
        public Object getItem(int position)
        {
            return locations[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LocationViewHolder holder;
            View               view;
            String[]           item = null;

            // A position outside the array leaves item null, and the row is then returned without
            // text.
            if (position >= 0 && position < locations.length)
            {
                item = locations[position];
            }

            // Holder pattern: a new row is inflated and its child views are cached in the view
            // tag, while a recycled row reuses that tag, so findViewById runs once per row view.
            // The check bitmap is set only at inflation because it is the same for every row.
            if (convertView == null)
            {
                holder = new LocationViewHolder();
                view = inflater.inflate(R.layout.adapter_setting_storage, parent, false);
                holder.titleView = view.findViewById(R.id.title);
                holder.pathView = view.findViewById(R.id.path);
                holder.checkView = view.findViewById(R.id.check);
                holder.checkView.setImageBitmap(BitmapUtils.loadBitmap(context, R.drawable.ic_success));
                view.setTag(holder);
            }
            else
            {
                holder = (LocationViewHolder) convertView.getTag();
                view = convertView;
            }

            if (holder == null)
            {
                return view;
            }
            if (item == null)
            {
                return view;
            }

            holder.titleView.setText(item[0]);
            holder.pathView.setText(item[1]);
            // The check is hidden first and shown only for the selected row, because a recycled
            // view may still show the check from an earlier position.
            holder.checkView.setVisibility(View.GONE);
            if (selectedIndex == position)
            {
                holder.checkView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    private static class LocationViewHolder
    {
        TextView  titleView;
        TextView  pathView;
        ImageView checkView;
    }

    private void onLocationSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (position < 0 || position >= locations.length)
        {
            return;
        }

        // Tapping the row that is already selected skips the task check and the reset and goes
        // straight to setNavMode(true).
        if (selectedIndex != position)
        {
            ClaDownloadTaskManager manager = FrameTabActivity.downloadTaskManager;
            // A null manager is treated as nothing running, so the switch goes ahead. With active
            // tasks the dialog is shown and the method returns before anything is written and
            // before setNavMode is called.
            if (manager != null && !manager.isAllStopped())
            {
                showMessageDialog(getString(R.string.message),
                    getString(R.string.download_pause), false);
                return;
            }
            // The file manager is reset, then the new index is persisted, then the broadcast is
            // sent, so any receiver that reads DownloadPath sees the new value.
            FileManager.getInstance(context).reset();
            PrefUtils.putInt(context, "MovieBox", "DownloadPath", position);
            sendChangedBroadcast();
        }

        setNavMode(true);
    }

    private void onBackClick(View view)
    {
        setNavMode(true);
    }

    private void sendChangedBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.setting.storage.location");
        context.sendBroadcast(intent);
    }

    private void init()
    {
        if (FileManager.getInstance(context).hasExternalStorage())
        {
            locations = new String[2][2];
            locations[0] = new String[]{getString(R.string.internal_sd_card),
                FileManager.getInstance(context).getInternalPath()};
            locations[1] = new String[]{getString(R.string.external_sd_card),
                FileManager.getInstance(context).getExternalPath()};
            // The stored index is read only in this branch. Without external storage the index is
            // forced to 0 and the stored preference is left as it is, so a stored 1 shows the
            // internal row checked.
            selectedIndex = PrefUtils.getInt(context, "MovieBox", "DownloadPath", 0);
        }
        else
        {
            locations = new String[1][2];
            locations[0] = new String[]{getString(R.string.internal_sd_card),
                FileManager.getInstance(context).getInternalPath()};
            selectedIndex = 0;
        }

        ListView listView = findViewById(R.id.locations);
        // The listener and adapter are attached only after locations and selectedIndex are filled,
        // because both read them.
        listView.setOnItemClickListener(this::onLocationSelected);
        listView.setAdapter(new StorageAdapter());

        bannerHolder.setTitle(getString(R.string.setting_storage_location));
        bannerHolder.menuButton.setVisibility(View.INVISIBLE);
        bannerHolder.actionButton.setVisibility(View.GONE);
        bannerHolder.leftButton.setVisibility(View.VISIBLE);
        bannerHolder.leftButton.setImageDrawable(
            new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getTheme()), null,
                null));
        bannerHolder.leftButton.setOnClickListener(this::onBackClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_storage_location);

        init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
