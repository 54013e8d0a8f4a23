/*
 * Shows a list of sort modes grouped under headers and stores the mode the user picks. init reads
 * the stored mode (preferences "MovieBox", key "sort", default 1), fills sortList and attaches
 * SortAdapter, which reads the same sortList and selectedSort to style each row. Each SortInfo
 * pairs a label with a sort value, and only non-negative values can be chosen. Tapping a new mode
 * writes it back to the same key, calls setNavMode(true) and broadcasts a refresh intent.
 */
package com.lornelio.moviebox;

import utils.AppUtils;
import utils.BitmapUtils;
import utils.PrefUtils;
import drawable.DrawableWrapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.SortInfo;

import java.util.ArrayList;

public class SortActivity extends BaseActivity {
    /**
     * Row order in the ListView equals index order here, so both the click handler and getView
     * look up rows by list position.
     */
    private final ArrayList<SortInfo> sortList = new ArrayList<>();
    /**
     * Mode currently marked with a check, compared against each row's sort value in the click
     * handler and in getView.
     */
    private int selectedSort = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        // With nothing stored the default 1 selects the entry added with sort value 1 in
        // addSortItems.
        selectedSort = PrefUtils.getInt(context, "MovieBox", "sort", 1);

        ListView sortListView = findViewById(R.id.sortListView);
        sortListView.setOnItemClickListener((parent, view, position, id) ->
                onSortItemClick(parent, view, position, id));

        bannerHolder.setTitle(getString(R.string.sort_by));
        // Only the back button stays usable: INVISIBLE keeps the right button's space in the
        // banner, while GONE removes the extra button from the layout.
        bannerHolder.rightButton.setVisibility(View.INVISIBLE);
        bannerHolder.extraButton.setVisibility(View.GONE);
        bannerHolder.leftButton.setVisibility(View.VISIBLE);
        bannerHolder.leftButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(
                getResources(), R.drawable.im_back_white, getTheme()), null, null));
        bannerHolder.leftButton.setOnClickListener(v -> onBackClick(v));

        // The list is filled before the adapter is attached, so the first layout pass already
        // counts all rows.
        addSortItems();

        SortAdapter sortAdapter = new SortAdapter();
        sortListView.setAdapter(sortAdapter);
    }

    /**
     * Adds twelve rows in four groups, each a header with a value from -1 to -4 followed by two
     * modes, which gives mode values 0 through 7 in display order.
     */
    private void addSortItems() {
        // Negative values are section headers, non-negative values are selectable sort modes
        sortList.add(new SortInfo(getString(R.string.title_latest_release), -1));
        sortList.add(new SortInfo(getString(R.string.sort_newest_release), 0));
        sortList.add(new SortInfo(getString(R.string.sort_oldest_release), 1));

        sortList.add(new SortInfo(getString(R.string.title_latest_updates), -2));
        sortList.add(new SortInfo(getString(R.string.sort_newest_updates), 2));
        sortList.add(new SortInfo(getString(R.string.sort_oldest_updates), 3));

        sortList.add(new SortInfo(getString(R.string.title_alphabetical), -3));
        sortList.add(new SortInfo(getString(R.string.sort_alphabetical_asc), 4));
        sortList.add(new SortInfo(getString(R.string.sort_alphabetical_desc), 5));

        sortList.add(new SortInfo(getString(R.string.title_rating), -4));
        sortList.add(new SortInfo(getString(R.string.sort_lowest_rating), 6));
        sortList.add(new SortInfo(getString(R.string.sort_highest_rating), 7));
    }

    /**
     * Ignores positions past the list, header rows and a tap on the already selected mode, so none
     * of those write the preference or broadcast. For example, tapping position 4 reads sort value
     * 2 and stores 2.
     */
    private void onSortItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null == sortList || sortList.size() <= position)
            return;

        int sort = sortList.get(position).getSort();
        if (sort < 0)
            return;

        if (sort == selectedSort)
            return;

        // The value is stored before the broadcast goes out, so any receiver that reads the
        // preference sees the new mode.
        PrefUtils.putInt(context, "MovieBox", "sort", sort);
        setNavMode(true);
        sendBroadcast(new Intent("com.lornelio.moviebox.refresh.content.list"));
    }

    private void onBackClick(View view) {
        this.setNavMode(false);
    }

    /**
     * Exposes the activity's sortList to the ListView, using the position as the item id.
     */
    private class SortAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        SortAdapter() {
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return sortList.size();
        }

        @Override
        public Object getItem(int position) {
            return sortList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled between headers and modes, so each branch below sets every property
         * the other branch changes (background, gravity, padding, check icon, divider lines);
         * leaving one out would carry a header's look into a mode row or the reverse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An out-of-range position leaves item null, and the inflated or recycled view is then
            // returned without styling.
            SortInfo item = null;
            if (position >= 0 && position < sortList.size())
                item = sortList.get(position);

            SortViewHolder holder;
            View newView;
            if (convertView == null) {
                holder = new SortViewHolder();
                newView = inflater.inflate(R.layout.layout_sort_item, parent, false);
                holder.container = newView.findViewById(R.id.sortItemContainer);
                holder.titleView = newView.findViewById(R.id.titleView);
                holder.checkIcon = newView.findViewById(R.id.checkIcon);
                holder.headerLine = newView.findViewById(R.id.headerLine);
                holder.itemLine = newView.findViewById(R.id.itemLine);
                newView.setTag(holder);
            } else {
                newView = convertView;
                holder = (SortViewHolder) convertView.getTag();
            }

            if (null == holder)
                return newView;
            if (null == item)
                return newView;

            int sortValue = item.getSort();
            // Header rows use 14sp text at the bottom of the row with a 10dp left inset, show the
            // header line, hide the check icon and set both divider margins to zero.
            if (sortValue < 0) {
                holder.container.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.content_title_background));
                holder.checkIcon.setVisibility(View.GONE);
                holder.titleView.setGravity(Gravity.BOTTOM);
                holder.titleView.setText(item.getName());
                holder.titleView.setTextSize(14.0f);
                holder.titleView.setTypeface(Typeface.DEFAULT);
                holder.titleView.setTextColor(ContextCompat.getColor(context,
                        R.color.sort_title_color));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10.0f),
                        AppUtils.dpToPx(context, 15.0f), 0,
                        AppUtils.dpToPx(context, 15.0f));
                holder.headerLine.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams headerMargins =
                        (RelativeLayout.LayoutParams) holder.headerLine.getLayoutParams();
                headerMargins.setMargins(0, 0, 0, 0);
                holder.headerLine.setLayoutParams(headerMargins);
                RelativeLayout.LayoutParams itemMargins =
                        (RelativeLayout.LayoutParams) holder.itemLine.getLayoutParams();
                itemMargins.setMargins(0, 0, 0, 0);
                holder.itemLine.setLayoutParams(itemMargins);
            } else {
                // Mode rows use 16sp centred text with a 20dp inset, and their divider starts 20dp
                // in so it lines up under the label.
                holder.container.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.sort_item_background));
                holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.titleView.setText(item.getName());
                holder.titleView.setTextSize(16.0f);
                holder.titleView.setTextColor(ContextCompat.getColor(context,
                        R.color.sort_item_text_color));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20.0f),
                        AppUtils.dpToPx(context, 15.0f), 0,
                        AppUtils.dpToPx(context, 15.0f));
                holder.headerLine.setVisibility(View.GONE);
                RelativeLayout.LayoutParams itemMargins =
                        (RelativeLayout.LayoutParams) holder.itemLine.getLayoutParams();
                itemMargins.setMargins(AppUtils.dpToPx(context, 20.0f), 0, 0, 0);
                holder.itemLine.setLayoutParams(itemMargins);
                // The checked image goes to the one row whose value equals selectedSort; every
                // other mode row gets the unchecked image.
                if (sortValue == selectedSort)
                    holder.checkIcon.setImageBitmap(BitmapUtils.decodeResource(context,
                            R.drawable.im_checkbox_selected_gray));
                else
                    holder.checkIcon.setImageBitmap(BitmapUtils.decodeResource(context,
                            R.drawable.im_checkbox_unselected_gray));
                if (sortValue == selectedSort)
                    holder.checkIcon.setImageResource(R.drawable.im_checkbox_selected_gray);
                else
                    holder.checkIcon.setImageResource(R.drawable.im_checkbox_unselected_gray);
            }

            return newView;
        }
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated and kept in the row's tag
     * for reuse.
     */
    private static class SortViewHolder {
        RelativeLayout container;
        StackOverflowExceptionTextView titleView;
        RecycleExceptionImageView checkIcon;
        View headerLine;
        View itemLine;
    }
}
