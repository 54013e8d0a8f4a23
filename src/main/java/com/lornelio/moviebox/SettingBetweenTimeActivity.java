/*
 * Shows five seek intervals in seconds (5, 10, 15, 30 and 60, shown as 1 minute) and lets the user
 * pick one for the return or the send direction, chosen by the "BetweenTimeType" extra (0 for
 * return, anything else for send). The current choice is read as a string from the MovieBox
 * preferences, defaulting to "10", and the adapter checks the row whose value matches it. Picking
 * a row saves the value under the matching key, broadcasts the interval-changed action and calls
 * setNavMode(true).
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

import com.lornelio.moviebox.data.BetweenTime;

import java.util.ArrayList;

public class SettingBetweenTimeActivity extends BaseActivity {

    /**
     * Filled once by populateTimes from init. The list position equals the adapter position.
     */
    private final ArrayList<BetweenTime> times = new ArrayList<>();
    /**
     * Held as a string because it is stored as a preference string. getView parses it for every
     * row it fills.
     */
    private String selectedTime = "";
    /**
     * 0 selects the BetweenReturnTime key and any other value selects BetweenSendTime.
     */
    private int timeType = 0;

    /**
     * Row views cached as the row tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder{
        TextView label;
        ImageView check;
    }

    private class TimeAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        TimeAdapter(){
            super();
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return times.size();
        }

        public Object getItem(int position) {
            return times.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given. The check bitmap is loaded only when a row is
         * inflated. Positions outside the list return the row unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            BetweenTime time;

            if(position >= 0 && position < times.size())
                time = times.get(position);
            else
            {
                time = null;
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
            else if(time == null)
                return rowView;

            String label = time.getLabel();

            holder.label.setText(label);
            // The check is hidden before the comparison, so a recycled row doesn't keep a stale
            // check.
            holder.check.setVisibility(View.GONE);

            // Example: a stored "30" checks the 30-second row. A stored value that isn't a whole
            // number makes parseInt throw NumberFormatException.
            int lTime = Integer.parseInt(selectedTime);

            if(time.getValue() == lTime)
            {
                holder.check.setVisibility(View.VISIBLE);
            }

            return rowView;
        }
    }

    /**
     * Saves the value as a string: picking the 1-minute row stores "60". The broadcast carries no
     * extras, so the new value is found only in the preference saved just before it.
     */
    private void onTimeSelected(AdapterView<?> parent, View view, int position, long id){

        if(this.times == null)
            return;

        if(position >= 0 && position < times.size())
        {
            BetweenTime time = times.get(position);
            if(time == null)
                return;

            this.selectedTime = time.getValue() + "";
            if(this.timeType == 0){

                PrefUtils.putString(this.context, "MovieBox", "BetweenReturnTime", this.selectedTime);
            }
            else {
                PrefUtils.putString(this.context, "MovieBox", "BetweenSendTime", this.selectedTime);
            }

            Intent intent = new Intent();
            intent.setAction("com.lornelio.moviebox.seek.interval.changed");
            this.context.sendBroadcast(intent);
            this.setNavMode(true);
        }
    }

    private void onBackClicked(View view){
        this.setNavMode(true);
    }

    /**
     * Values are seconds, and the labels append the second or minute unit string. The 60-second
     * entry is labelled as 1 plus the minute unit.
     */
    private void populateTimes(){
        this.times.add(new BetweenTime(5, "5" + getString(R.string.text_search_return_time_second)));
        this.times.add(new BetweenTime(10, "10" + getString(R.string.text_search_return_time_second)));
        this.times.add(new BetweenTime(15, "15" + getString(R.string.text_search_return_time_second)));
        this.times.add(new BetweenTime(30, "30" + getString(R.string.text_search_return_time_second)));
        this.times.add(new BetweenTime(60, "1" + getString(R.string.text_search_return_time_minute)));
    }

    /**
     * Must run after setContentView because it looks up setting_list_time. selectedTime is loaded
     * before the adapter is set, so the first draw checks the right row.
     */
    private void init(){
        populateTimes();

        if(this.timeType == 0){
            this.selectedTime = PrefUtils.getString(this.context, "MovieBox", "BetweenReturnTime", "10");
        }
        else {
            this.selectedTime = PrefUtils.getString(this.context, "MovieBox", "BetweenSendTime", "10");
        }

        ListView listView = findViewById(R.id.setting_list_time);
        listView.setOnItemClickListener((parent, view, position, id) ->  onTimeSelected(parent, view, position, id));
        listView.setAdapter(new TimeAdapter());
    }

    /**
     * With no intent it calls setNavMode(false) and never builds the list. Otherwise it titles the
     * banner by type, hides the action and menu views, shows a back button and calls init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_between_time);
        Intent intent = getIntent();

        if(intent == null)
            this.setNavMode(false);
        else {

            this.timeType = intent.getIntExtra("BetweenTimeType", 0);

            if(this.timeType == 0){
                this.bannerHolder.setTitle(getString(R.string.dialog_between_setting_return));
            }
            else {
                this.bannerHolder.setTitle(getString(R.string.dialog_between_setting_send));
            }

            this.bannerHolder.actionView.setVisibility(View.INVISIBLE);
            this.bannerHolder.menuView.setVisibility(View.GONE);
            this.bannerHolder.backButton.setVisibility(View.VISIBLE);
            this.bannerHolder.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_ic_back,
                    getTheme()), null, null));
            this.bannerHolder.backButton.setOnClickListener(v -> onBackClicked(v));

            init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
