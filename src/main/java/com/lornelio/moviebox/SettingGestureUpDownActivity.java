/*
 * Lets the user pick the vertical-slide gesture mode from a four-item list and saves the choice.
 * init reads the stored "UpDown" position (default 2) into selectedIndex, fills options and
 * attaches UpDownOptionAdapter, which ticks the matching row. Choosing a different row writes its
 * position to preferences and broadcasts the gesture-setting action, so SettingGestureActivity
 * reloads its rows. Every valid tap, changed or not, then leaves through setNavMode(true).
 */
package com.lornelio.moviebox;

import drawable.DrawableWrapper;
import util.BitmapUtils;
import util.PrefUtils;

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

import java.util.ArrayList;

public class SettingGestureUpDownActivity extends BaseActivity
{
    /**
     * Read once from preferences in init and never changed on a tap, because the screen is left
     * right after a choice.
     */
    private int selectedIndex;
    /**
     * Labels in the order of the integer stored under UpDown. SettingGestureActivity.loadSettings
     * maps 0 to 3 to the same strings, so adding or reordering entries here must be matched there.
     */
    private final ArrayList<String> options = new ArrayList<>();

    /**
     * Positions outside options are ignored. For example, with nothing stored, selectedIndex is 2,
     * so tapping the third row saves nothing and broadcasts nothing.
     */
    private void onOptionClicked(AdapterView<?> parent, View view, int position, long id)
    {
        if ((position >= 0 && position < options.size()) == false)
        {
            return;
        }
        if (selectedIndex != position)
        {
            PrefUtils.putInt(context, "MovieBox", "UpDown", position);
            broadcastGestureChange();
        }
        setNavMode(true);
    }

    private void onBackClicked(View view)
    {
        setNavMode(true);
    }

    /**
     * Uses the action SettingGestureActivity registers for, so the main gesture screen refreshes
     * its vertical-slide status.
     */
    private void broadcastGestureChange()
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.lornelio.moviebox.setting.gesture");
        context.sendBroadcast(intent);
    }

    /**
     * Runs after setContentView so the list view can be found. options is filled before the
     * adapter is attached, since the adapter reads that list.
     */
    private void init()
    {
        selectedIndex = PrefUtils.getInt(context, "MovieBox", "UpDown", 2);
        options.add(getString(R.string.string_text_off));
        options.add(getString(R.string.string_text_up_down_gesture_guide));
        options.add(getString(R.string.string_text_up_vol_bri_down_speed));
        options.add(getString(R.string.string_text_up_vol_bri_down_page));

        ListView listView = (ListView)findViewById(R.id.gesture_option_list_view);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id)->
        {
            onOptionClicked(parent, view, position, id);
        });
        UpDownOptionAdapter adapter = new UpDownOptionAdapter();
        listView.setAdapter(adapter);

        bannerHolder.setTitle(getString(R.string.string_text_vertical_slide_title));
        bannerHolder.rightButton.setVisibility(View.INVISIBLE);
        bannerHolder.menuButton.setVisibility(View.GONE);
        bannerHolder.backButton.setVisibility(View.VISIBLE);
        bannerHolder.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_left_arrow, getTheme()), null, null));
        bannerHolder.backButton.setOnClickListener((View view) ->
        {
            onBackClicked(view);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_gesture_option);
        init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private static class UpDownViewHolder
    {
        TextView optionText;
        ImageView checkImage;
    }

    private class UpDownOptionAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        UpDownOptionAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return options.size();
        }

        @Override
        public Object getItem(int position)
        {
            return options.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Creates a row once and caches its two views in an UpDownViewHolder tag. Each bind resets
         * the tick to hidden and shows it only on the selectedIndex row, so reused views stay
         * correct.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            UpDownViewHolder holder = null;
            String sOption = null;

            if (position >= 0 && position < options.size())
            {
                sOption = options.get(position);
            }
            if (view == null)
            {
                holder = new UpDownViewHolder();
                view = inflater.inflate(R.layout.setting_remote_item, parent, false);
                holder.optionText = view.findViewById(R.id.codec_name_text);
                holder.checkImage = view.findViewById(R.id.codec_select_nav);
                holder.checkImage.setImageBitmap(BitmapUtils.loadBitmap(context, R.drawable.ic_checkbox_tick));
                view.setTag(holder);
            }
            else
            {
                holder = (UpDownViewHolder)view.getTag();
            }
            // A reused view without a holder tag, or a position outside options, comes back
            // without binding.
            if (holder == null)
            {
                return view;
            }
            if (sOption == null)
            {
                return view;
            }
            holder.optionText.setText(sOption);
            holder.checkImage.setVisibility(View.GONE);
            if (selectedIndex == position)
            {
                holder.checkImage.setVisibility(View.VISIBLE);
            }

            return view;
        }

    }
}
