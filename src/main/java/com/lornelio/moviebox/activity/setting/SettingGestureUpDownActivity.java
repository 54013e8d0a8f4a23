/*
 * Lets the user pick the up/down gesture option. init loads the stored UpDown index, fills four
 * option strings in index order and attaches OptionAdapter. The adapter shows a check on the
 * stored index and, on a tap, writes a changed position to UpDown, broadcasts the gesture action
 * so SettingGestureActivity rebuilds its rows, and then finishes. Only the UpDown key and the
 * option set differ from the left/right screen.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;

import java.util.ArrayList;

public class SettingGestureUpDownActivity extends BaseActivity {

    /**
     * Indexes 0 to 3 are the stored UpDown values; the order must match the mapping in
     * SettingGestureActivity.loadSettings.
     */
    private final ArrayList<String> options = new ArrayList<>();
    /**
     * Set once from preferences; the screen finishes after any selection, so it is never
     * refreshed.
     */
    private int selectedIndex;

    private void init() {
        setupToolbar();
        // Defaults to 2, the same default the gesture list uses. A stored value outside 0 to 3
        // leaves every row unchecked.
        selectedIndex = PrefsHelper.getIntPref(context, "MovieBox", "UpDown", 2);
        options.add(getString(2131952012));
        options.add(getString(2131952010));
        options.add(getString(2131952019));
        options.add(getString(2131952011));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new OptionAdapter());
    }

    /**
     * The package-scoped gesture action is the one SettingGestureActivity's receiver listens for.
     */
    private void sendGestureBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.setting.gesture");
        intent.setPackage("com.lornelio.moviebox");
        context.sendBroadcast(intent);
    }

    private class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        OptionAdapter() {
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @NonNull
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =  LayoutInflater
                    .from(parent.getContext())
                    .inflate(2131558714, parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final @NonNull OptionViewHolder holder, int position) {
            String option = null;
            // An out-of-range position returns before any view is touched.
            if (position >= 0 && position < options.size()) {
                option = options.get(position);
            }
            if (null == option)
                return;
            holder.row.setOnClickListener(v -> onOptionClicked(position, v));
            holder.titleView.setText(option);
            // The icon is hidden first and then shown only for the selected index, which keeps
            // recycled rows correct.
            holder.checkIcon.setImageResource(2131231308);
            holder.checkIcon.setVisibility(View.GONE);

            if (selectedIndex == position) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            if (options.isEmpty())
                return 0;
            else
                return options.size();
        }

        private void onOptionClicked(int index, View view) {
            selectOption(index);
        }

        private void selectOption(int position) {
            if (position >= 0 && position < options.size()) {
                // Tapping the already-selected option skips the write and the broadcast.
                if (selectedIndex != position) {
                    PrefsHelper.setIntPref(context, "MovieBox", "UpDown", position);

                    sendGestureBroadcast();
                }
                // Any in-range tap closes the screen, whether or not the value changed.
                finish();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private static class OptionViewHolder extends RecyclerView.ViewHolder {
        View row;
        TextView titleView;
        ImageView checkIcon;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            row = itemView;
            titleView = itemView.findViewById(R.id.settings_radio_title);
            checkIcon = row.findViewById(R.id.settings_radio_check);
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(2131952018));
        toolbar.setNavigationIcon(2131231360);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));

        // init expects this layout to provide R.id.recyclerView.
        setContentView(2131558452);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
