/*
 * Shows the gesture settings list and keeps it current. loadSettings reads the stored UpDown and
 * LeftRight choices from the MovieBox preferences, maps each to a display string and builds a list
 * of SettingInfo rows. SettingAdapter draws those rows either as headers or as tappable rows. A
 * tap opens a sub-screen chosen by the row's type, and the up/down and left/right screens below
 * save the new choice and broadcast the gesture action. The receiver, registered in onCreate and
 * removed in onDestroy, rebuilds the list on that action or the seek-interval action.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.binding.ListPageBinding;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.PrefsHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.SettingInfo;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

public class SettingGestureActivity extends BaseActivity {

    /**
     * Replaced as a whole by loadSettings, never edited in place. The adapter reads it on every
     * bind and count call, so a swap followed by notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<SettingInfo> settingItems = new ArrayList<>();
    /**
     * Stays null until setupRecyclerView runs; updateAdapter creates the adapter itself if it is
     * still missing.
     */
    private SettingAdapter adapter = null;
    private ListPageBinding binding;

    /**
     * Rebuilds the rows whenever another screen reports a gesture or seek-interval change, so the
     * values shown match the stored preferences.
     */
    private final BroadcastReceiver gestureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.lornelio.moviebox.setting.gesture") || intent.getAction().equals("com.lornelio.moviebox.seek.interval.changed")){
                    // Any exception is swallowed. Because loadSettings assigns settingItems only
                    // at its end, a failure part way leaves the previous rows on screen.
                    try {
                        loadSettings();
                        updateAdapter();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };
    private void registerGestureReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.setting.gesture");
        filter.addAction("com.lornelio.moviebox.seek.interval.changed");
        // From API 33 (TIRAMISU) registerReceiver takes an explicit export flag, so it is passed
        // there; older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gestureReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(gestureReceiver, filter);
        }
    }
    /**
     * The order matters: the toolbar and RecyclerView with its adapter must exist before the list
     * is filled and the adapter notified.
     */
    private void init() {
        setupToolbar();
        setupRecyclerView();
        loadSettings();
        updateAdapter();
    }

    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SettingAdapter();
        binding.recyclerView.setAdapter(adapter);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Renders settingItems with one layout for every row. Each bind sets visibility, colours,
     * padding and the click listener for both row kinds, because recycled holders can switch
     * between header and regular rows.
     */
    private class SettingAdapter extends RecyclerView.Adapter<SettingViewHolder> {

        SettingAdapter() {
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @NonNull
        public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131558713, parent, false);
            return new SettingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final @NonNull SettingViewHolder holder, int index) {
            SettingInfo setting = null;
            // Out-of-range positions or a null list leave setting null, and the bind then returns
            // without touching the holder.
            if (null != settingItems && index >= 0 && index < settingItems.size()) {
                setting = settingItems.get(index);
            }

            if (null == setting)
                return;

            // A negative type marks a section header: controls are hidden, the header line and an
            // unindented divider are shown, and a no-op click listener replaces any listener left
            // from a recycled regular row.
            if (setting.getType() < 0) {
                // title
                holder.row.setBackgroundColor(ContextCompat.getColor(context, 2131099663));
                holder.titleView.setText(setting.getTitle());
                holder.titleView.setTextColor(ContextCompat.getColor(context, 2131099653));
                holder.titleView.setPadding(AppUtils.dpToPx(context, 10.0F), AppUtils.dpToPx(context, 10.0F), 0, AppUtils.dpToPx(context, 10.0F));
                holder.editText.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.arrowIcon.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.headerLine.setVisibility(View.VISIBLE);
                holder.headerLine.setBackgroundColor(ContextCompat.getColor(context, 2131099662));
                holder.divider.setVisibility(View.VISIBLE);
                holder.checkMark.setVisibility(View.INVISIBLE);
                holder.divider.setBackgroundColor(ContextCompat.getColor(context, 2131099662));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.divider.setLayoutParams(params);
                holder.row.setOnClickListener(v -> {});
            } else {
                // State 0 gives a disabled look: the toggle is disabled, the checkmark is hidden
                // and handleItemClick ignores taps.
                if (setting.getState() == 0) {
                    holder.titleView.setTextColor(ContextCompat.getColor(context, 2131099653));
                    holder.valueView.setTextColor(ContextCompat.getColor(context, 2131099653));
                    holder.toggle.setEnabled(false);
                    holder.checkMark.setVisibility(View.INVISIBLE);
                } else {
                    // A non-zero textColor is used as a colour resource id for the value text; 0
                    // falls back to the default colour.
                    if (setting.getTextColor() != 0){
                        holder.valueView.setTextColor(ContextCompat.getColor(context, setting.getTextColor()));
                    }else{
                        holder.valueView.setTextColor(ContextCompat.getColor(context, 2131099648));
                    }
                    // Only switchState 1 shows the checkmark; any other value hides it, so a
                    // recycled holder never keeps a stale mark.
                    if (setting.getSwitchState() == 1){
                        holder.checkMark.setVisibility(View.VISIBLE);
                    }else {
                        holder.checkMark.setVisibility(View.INVISIBLE);
                    }
                    holder.titleView.setTextColor(ContextCompat.getColor(context, 2131099648));
                    holder.toggle.setEnabled(true);
                }

                holder.row.setBackgroundColor(ContextCompat.getColor(context, 2131100906));
                holder.titleView.setText(setting.getTitle());
                holder.titleView.setPadding(AppUtils.dpToPx(context, 20.0F), AppUtils.dpToPx(context, 10.0F), 0, AppUtils.dpToPx(context, 10.0F));
                holder.editText.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.arrowIcon.setImageBitmap(BitmapHelper.decodeResource(context, 2131231202));
                holder.valueView.setVisibility(View.VISIBLE);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.headerLine.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                // Regular rows indent the divider by 20dp, while headers reset it to 0, so every
                // bind sets the margins.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
                params.setMargins(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
                holder.divider.setLayoutParams(params);
                final SettingInfo clicked = setting;
                holder.row.setOnClickListener(v -> onItemClick(clicked, v));

                // Default
                holder.toggle.setVisibility(View.GONE);
                // Together with the toggle hidden just above, these calls override the
                // visibilities set earlier in this branch. A regular row ends up showing its title
                // and arrow, plus the value text only when it has one.
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.editText.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                String value = setting.getValue();
                if (!TextUtils.isEmpty(value)) {
                    holder.valueView.setVisibility(View.VISIBLE);
                    int type = setting.getType();
                    // Types 3 and 4 hold a stored string that is parsed as an int and passed to
                    // formatTime; a non-numeric string throws NumberFormatException here. With the
                    // default "10", 10 % 60 is not 0, so "10" plus the second suffix is shown.
                    if (type == 3 || type == 4) {
                        holder.valueView.setText(formatTime(Integer.parseInt(setting.getValue())));
                    } else {
                        holder.valueView.setText(value);
                    }

                }else {
                    holder.valueView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list yields 0 rows.
            if (null != settingItems && !settingItems.isEmpty()) {
                return settingItems.size();
            } else
                return 0;

        }

        private void onItemClick(SettingInfo setting, View view) {
            handleItemClick(setting);
        }

        private void handleItemClick(SettingInfo setting) {
            // Null rows, disabled rows (state 0) and headers (negative type) do nothing on tap.
            if (null == setting || setting.getState() == 0 || setting.getType() < 0)
                return;

            int type = setting.getType();

            if (type == 1){
                Intent intent = new Intent(SettingGestureActivity.this.context, SettingGestureUpDownActivity.class);
                startActivity(intent);
                return;
            }

            if (type == 2){
                Intent intent = new Intent(SettingGestureActivity.this.context, SettingGestureLeftRightActivity.class);
                startActivity(intent);
                return;
            }

            // Types 3 and 4 open the same screen and are told apart only by the BetweenTimeType
            // extra, 0 or 1. Any other type falls through and does nothing.
            if (type == 3){
                Intent intent = new Intent(SettingGestureActivity.this.context, SettingBetweenTimeActivity.class);
                intent.putExtra("BetweenTimeType",0);
                startActivity(intent);
                return;
            }

            if (type == 4){
                Intent intent = new Intent(SettingGestureActivity.this.context, SettingBetweenTimeActivity.class);
                intent.putExtra("BetweenTimeType",1);
                startActivity(intent);
                return;
            }

        }

        /**
         * A count that is a whole multiple of 60 is divided by 60 and given the first suffix; any
         * other count is shown unchanged with the second suffix. For example, 120 gives "2" plus
         * the first suffix and 90 gives "90" plus the second.
         */
        private String formatTime(int second) {
            if (second % 60 == 0){
                return second/60 + getString(2131951948);
            }else{
                return second + getString(2131951985);
            }
        }

        /**
         * Item ids equal adapter positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Caches every sub-view of a row once at creation so binds avoid repeated lookups.
     */
    private static class SettingViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        TextView titleView;
        EditText editText;
        RecycleExceptionImageView iconView;
        RecycleExceptionImageView arrowIcon;
        SwitchMaterial toggle;
        TextView valueView;
        View headerLine;
        View divider;
        View checkMark;

        public SettingViewHolder(@NonNull View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.setting_item);
            titleView = itemView.findViewById(R.id.local_title);
            editText = itemView.findViewById(R.id.info_text);
            iconView = itemView.findViewById(R.id.iv_clear);
            arrowIcon = itemView.findViewById(R.id.iv_right);
            valueView = itemView.findViewById(R.id.local_text);
            toggle = itemView.findViewById(R.id.local_switch);
            headerLine = itemView.findViewById(R.id.setting_item_header);
            divider = itemView.findViewById(R.id.setting_item_divider);
            checkMark = itemView.findViewById(R.id.local_badge);
        }
    }

    /**
     * Called after settingItems has been swapped. It redraws everything with notifyDataSetChanged,
     * or creates and attaches an adapter if none exists yet.
     */
    private void updateAdapter() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SettingAdapter();
            binding.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Both preferences default to 2. The numbers are the option indexes that the sub-screens save,
     * so UpDown 0 to 3 and LeftRight 0 to 2 each map to that screen's option string. Any other
     * stored number gives an empty value, and the row then hides its value text.
     */
    private void loadSettings(){
        int UpDown = PrefsHelper.getIntPref(context, "MovieBox", "UpDown", 2);
        String UpDownValue;
        if (UpDown == 0){
            UpDownValue = getString(2131952012);
        }else if (UpDown == 1){
            UpDownValue = getString(2131952010);
        }else if (UpDown == 2){
            UpDownValue = getString(2131952019);
        }else if (UpDown == 3){
            UpDownValue = getString(2131952011);
        }else {
            UpDownValue = "";
        }

        int LeftRight = PrefsHelper.getIntPref(context, "MovieBox", "LeftRight", 2);
        String LeftRightValue;
        if (LeftRight == 0){
            LeftRightValue = getString(2131952012);
        }else if (LeftRight == 1){
            LeftRightValue = getString(2131952016);
        }else if (LeftRight == 2){
            LeftRightValue = getString(2131952013);
        }else{
            LeftRightValue = "";
        }

        // Rows go into a fresh list, and settingItems is assigned only once the list is complete.
        ArrayList<SettingInfo> settingTemps = new ArrayList<>();

        settingTemps.add(new SettingInfo(-1,"",0,"",0,0));

        settingTemps.add(new SettingInfo(1
                , getString(2131952017)
                ,1
                ,UpDownValue
                ,1
                ,0));

        settingTemps.add(new SettingInfo(2
                , getString(2131952014)
                ,1
                ,LeftRightValue
                ,1
                ,0));

        // The extra header and the two rows of types 3 and 4 exist only when LeftRight is 2, which
        // is also its default. Choosing 0 or 1 on the left/right screen shrinks the list after the
        // broadcast reload.
        if (LeftRight == 2){
            settingTemps.add(new SettingInfo(-2,getString(2131952024),0,"",0,0));
            // These intervals are stored as strings with a default of "10". The adapter parses
            // them as ints, so they must hold digits.
            String BetweenReturnTimeValue = PrefsHelper.getStringPref(context, "MovieBox", "BetweenReturnTime", "10");
            settingTemps.add(new SettingInfo(3
                    , getString(2131951995)
                    ,1
                    ,BetweenReturnTimeValue
                    ,1
                    ,0));
            String BetweenSendTimeValue = PrefsHelper.getStringPref(context, "MovieBox", "BetweenSendTime", "10");
            settingTemps.add(new SettingInfo(4
                    , getString(2131951994)
                    ,1
                    ,BetweenSendTimeValue
                    ,1
                    ,0));
        }

        settingItems = settingTemps;
    }

    /**
     * Sets the title and a navigation icon whose click finishes the activity.
     */
    public void setupToolbar() {
        toolbarTitle.setText(getString(2131952009));
        toolbar.setNavigationIcon(2131231360);
        toolbar.setNavigationOnClickListener(
                this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window background comes from the current theme colour so that it matches the list.
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));

        binding = ListPageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The list is built and shown before the receiver is registered, so a reload always finds
        // binding and adapter in place.
        init();
        registerGestureReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception and any other are swallowed so onDestroy always completes.
        try {
            if (gestureReceiver != null) {
                unregisterReceiver(gestureReceiver);
            }
        } catch (Exception ignored) {
        }
    }
}
