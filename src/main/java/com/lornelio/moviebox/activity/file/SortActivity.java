/*
 * Lists sort choices in four groups (name, type, play time, sort time), each made of a header row
 * followed by ascending and descending rows, and stores the one the user taps. Header rows carry
 * negative order codes from -1 to -4, and selectable rows carry 0 to 7. The adapter styles each
 * row by the sign of its code and checks the row whose code equals the stored value. The current
 * value is read once in init from the "MovieBox" preferences under "sort", default 1. Picking a
 * different selectable row writes the new code, closes the screen and broadcasts a content list
 * refresh to the app's package.
 */
package com.lornelio.moviebox.activity.file;

import app.theme.ThemeColors;

import app.media.AppUtils;
import app.media.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;
import com.lornelio.moviebox.data.SortInfo;

import java.util.ArrayList;

public class SortActivity extends BaseActivity { // 排序方式 Activity
    /**
     * The position in this list is the row position in the ListView, so the click handler and the
     * adapter both index it directly.
     */
    private final ArrayList<SortInfo> sortOptions = new ArrayList<>(); // 排序选项列表

    /**
     * Loaded in init; it decides which row gets the check mark and makes a tap on the current
     * choice do nothing.
     */
    private int currentSort = 0; // 当前排序

    @Override
    protected void onCreate(Bundle savedInstanceState) { // 生命周期回调
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_sort);
        init();
    }

    @Override
    protected void onDestroy() { // 生命周期回调
        super.onDestroy();
    }

    /**
     * Out-of-range positions, header rows (negative codes) and the current choice are ignored
     * without writing anything. Example: tapping position 2 (name descending, code 1) while the
     * stored value is the default 1 changes nothing.
     */
    private void onSortItemClick(AdapterView<?> parent, View view, int position, long id) { // 列表项点击事件
        if (sortOptions == null || sortOptions.size() <= position) {
            return;
        }

        int order = sortOptions.get(position).getSortOrder();
        if (order < 0 || order == currentSort) {
            return;
        }

        PrefsHelper.setIntPref(context, "MovieBox", "sort", order);
        finish();
        // finish only schedules the close, so the broadcast still goes out from this activity.
        sendBroadcast(new Intent("com.lornelio.moviebox.refresh.content.list").setPackage("com.lornelio.moviebox"));
    }

    private void init() { // 初始化排序数据
        // Default 1 when nothing is stored, which is the name-descending row.
        currentSort = PrefsHelper.getIntPref(context, "MovieBox", "sort", 1);
        ListView sortListView = findViewById(R.id.sort_list_view);
        sortListView.setOnItemClickListener(this::onSortItemClick);

        initToolbar4();
        // The options must be filled before the adapter is attached, because the adapter reads
        // sortOptions for its count and rows.
        loadSortOptions();
        SortAdapter m_Adapter = new SortAdapter();
        sortListView.setAdapter(m_Adapter);
    }

    private void onBackClicked(View view) { // 工具栏返回按钮点击事件
        finish();
    }

    /**
     * Appends rows to the list rather than replacing them; init is the only caller, once per
     * screen.
     */
    private void loadSortOptions() { // 加载默认排序选项
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_name_header), -1));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_name_ascending), 0));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_name_descending), 1));

        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_type_header), -2));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_type_ascending), 2));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_type_descending), 3));

        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_play_time_header), -3));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_play_time_ascending), 4));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_play_time_descending), 5));

        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_sort_time_header), -4));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_sort_time_ascending), 6));
        sortOptions.add(new SortInfo(getString(R.string.str_sort_by_sort_time_descending), 7));
    }

    public void initToolbar4() { // 初始化工具栏
        toolbarTitle.setText(getString(R.string.menu_sort_options));
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    /**
     * Caches the child views of a row so a recycled row needs no findViewById calls.
     */
    private static class SortItemHolder {
        RelativeLayout itemLayout; // 列表项容器
        RecycleExceptionImageView checkIcon; // 选中标记
        StackOverflowExceptionTextView titleView; // 排序名称
        View indentSpacer; // 缩进占位
        View headerDivider; // 分组分隔线
    }

    private class SortAdapter extends BaseAdapter { // 排序列表适配器
        private final LayoutInflater inflater; // LayoutInflater

        SortAdapter() {
            inflater = (LayoutInflater) SortActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { // 获取数量
            return sortOptions.size();
        }

        @Override
        public Object getItem(int position) { // 获取项
            return sortOptions.get(position);
        }

        @Override
        public long getItemId(int position) { // 获取项ID
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { // 获取视图
            // Stays null for an out-of-range position, in which case the row is returned without
            // styling.
            SortInfo item = null;
            if (position >= 0 && position < sortOptions.size()) {
                item = sortOptions.get(position);
            }

            SortItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_sort, parent, false);

                holder = new SortItemHolder();
                holder.itemLayout = convertView.findViewById(R.id.item_layout);
                holder.titleView = convertView.findViewById(R.id.txtview_title);
                holder.checkIcon = convertView.findViewById(R.id.imgview_check);
                holder.headerDivider = convertView.findViewById(R.id.item_header_divider);
                holder.indentSpacer = convertView.findViewById(R.id.item_indent_spacer);
                convertView.setTag(holder);
            } else {
                holder = (SortItemHolder) convertView.getTag();
            }

            if (holder == null || item == null) {
                return convertView;
            }

            int order = item.getSortOrder();
            // Recycled rows may have been either kind before, so each branch sets every property
            // the other one changes: background, gravity, icon visibility, text, padding, divider
            // and spacer margins.
            if (order < 0) {
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ui_dialog_background_dark));
                holder.checkIcon.setVisibility(View.GONE);

                holder.titleView.setGravity(Gravity.BOTTOM);
                holder.titleView.setText(item.getSortKey());
                holder.titleView.setTextSize(14);
                holder.titleView.setTypeface(Typeface.DEFAULT);
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.app_text_color));
                // Headers get 10dp of left padding and no spacer margin, against 20dp padding plus
                // a 20dp spacer for options, which sets the options visually inside their group.
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 15), 0, AppUtils.dpToPx(context, 15));

                holder.headerDivider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) holder.headerDivider.getLayoutParams();
                dividerParams.setMargins(0, 0, 0, 0);
                holder.headerDivider.setLayoutParams(dividerParams);

                RelativeLayout.LayoutParams spacerParams = (RelativeLayout.LayoutParams) holder.indentSpacer.getLayoutParams();
                spacerParams.setMargins(0, 0, 0, 0);
                holder.indentSpacer.setLayoutParams(spacerParams);
            } else {
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_viewer_background));
                holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
                holder.checkIcon.setVisibility(View.VISIBLE);

                holder.titleView.setText(item.getSortKey());
                holder.titleView.setTextSize(16);
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.listview_text_color));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 15), 0, AppUtils.dpToPx(context, 15));

                holder.headerDivider.setVisibility(View.GONE);
                RelativeLayout.LayoutParams indentParams = (RelativeLayout.LayoutParams) holder.indentSpacer.getLayoutParams();
                indentParams.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
                holder.indentSpacer.setLayoutParams(indentParams);

                // Only the row whose code equals currentSort shows the checked icon; every other
                // option shows the unchecked one.
                if (order == currentSort) {
                    holder.checkIcon.setImageResource(R.drawable.icon_option_checked);
                } else {
                    holder.checkIcon.setImageResource(R.drawable.icon_option_unchecked);
                }

                if (order == currentSort) {
                    holder.checkIcon.setImageResource(R.drawable.icon_option_checked);
                } else {
                    holder.checkIcon.setImageResource(R.drawable.icon_option_unchecked);
                }
            }

            return convertView;
        }
    }
}
