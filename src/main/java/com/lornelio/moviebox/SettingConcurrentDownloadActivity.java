/*
 * Lets the user choose, from a single-choice list of 1 to 10, how many downloads run at once. init
 * fills the list, loads the stored choice from the MovieBox preference "ConcurrentDownload"
 * (default "2"), and wires up the adapter and the banner. Selecting a row saves its value as a
 * string, broadcasts the simul-downloads change action and calls setNavMode(true).
 */
package com.lornelio.moviebox;

import ui.DrawableWrapper;

import utils.BitmapUtils;
import utils.PrefUtils;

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

import com.lornelio.moviebox.data.ConcurrentDownload;

import java.util.ArrayList;

public class SettingConcurrentDownloadActivity extends BaseActivity {

    /**
     * init fills this with values 1 to 10, each labelled with its own number, so a row's label and
     * its value print the same text.
     */
    private ArrayList<ConcurrentDownload> downloads = new ArrayList<>();

    private static class ViewHolder{
        TextView label;
        ImageView check;
    }

    private class DownloadAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        DownloadAdapter(){
            super();
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the number of choices, which is 10 after init.
         */
        public int getCount() {

            if(downloads == null){
                for(int i =1; i < 11; i++) {
                    downloads = new ArrayList<>();
                    downloads.add(new ConcurrentDownload(i, i + ""));
                }
            }

            return downloads.size();
        }

        public Object getItem(int position) {
            return downloads.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and returns the row unchanged for out-of-range
         * positions. The check is hidden first and then shown when the label equals
         * selectedDownload. This works because labels match the value text: the row labelled "4"
         * is checked when the preference is "4".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ConcurrentDownload download;

            if(downloads == null)
                download = null;
            else if(position >= 0 && position < downloads.size()) {
                download = downloads.get(position);
            }
            else
            {
                download = null;
            }

            ViewHolder holder;
            View rowView;

            if (convertView == null) {
                holder = new ViewHolder();

                rowView = inflater.inflate(R.layout.setting_item_transcoding, parent, false);
                holder.label = rowView.findViewById(R.id.source_label_transcoding);
                holder.check = rowView.findViewById(R.id.source_check_transcoding);
                holder.check.setImageBitmap(BitmapUtils.getBitmap(context, R.drawable.ic_checked));

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder)rowView.getTag();
            }

            if(holder == null)
                return rowView;
            else if(download == null)
                return rowView;

            holder.label.setText(download.getLabel());
            holder.check.setVisibility(View.GONE);

            if(download.getLabel().equals(selectedDownload))
            {
                holder.check.setVisibility(View.VISIBLE);
            }

            return rowView;
        }
    }

    /**
     * Preference value as a string, compared with row labels in getView. It is set in init before
     * the adapter is attached.
     */
    private String selectedDownload = "";

    /**
     * Saves the chosen value: the fifth row (position 4) stores "5". It then broadcasts the change
     * and calls setNavMode(true).
     */
    private void onDownloadSelected(AdapterView<?> parent, View view, int position, long id){
        if(this.downloads == null)
            return;

        if(position >= 0 && position < downloads.size())
        {
            ConcurrentDownload download = this.downloads.get(position);
            if(download == null)
                return;

            selectedDownload = download.getValue() + "";
            PrefUtils.putString(this.context, "MovieBox", "ConcurrentDownload", selectedDownload);

            notifyDownloadsChanged();
            this.setNavMode(true);
        }
    }

    private void onBackClicked(View view){
        this.setNavMode(true);
    }

    private void notifyDownloadsChanged()
    {
        // The intent carries no extras. The new count exists only in the preference written just
        // before this is called.
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.change.simul.downloads");
        this.context.sendBroadcast(intent);
    }

    /**
     * The list and selectedDownload are ready before the adapter is set, so the first draw shows
     * the right check. Each call appends ten more rows, so it runs once, from onCreate.
     */
    private void init(){

        for(int i =1; i < 11; i++) {
            downloads.add(new ConcurrentDownload(i, i + ""));
        }

        this.selectedDownload = PrefUtils.getString(this.context, "MovieBox", "ConcurrentDownload", "2");

        ListView listView = findViewById(R.id.setting_list_download);
        listView.setOnItemClickListener((parent, view, position, id) -> onDownloadSelected(parent, view, position, id));
        listView.setAdapter(new DownloadAdapter());

        this.bannerHolder.setTitle(getString(R.string.dialog_setting_concurrent_download));
        this.bannerHolder.actionView.setVisibility(View.INVISIBLE);
        this.bannerHolder.menuView.setVisibility(View.GONE);
        this.bannerHolder.backButton.setVisibility(View.VISIBLE);
        this.bannerHolder.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_ic_back,
                getTheme()), null, null));
        this.bannerHolder.backButton.setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because init looks up setting_list_download and the
        // banner.
        setContentView(R.layout.activity_setting_concurrent_download);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
