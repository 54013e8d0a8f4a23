/*
 * Builds the gesture settings screen as a list of rows derived from stored preferences, and opens
 * a sub-screen when a row is tapped. loadSettings reads the "UpDown" and "LeftRight" integers from
 * the "MovieBox" preferences, and in frame-by-frame mode two timing strings as well, into the
 * shared settings list. refreshList then hands that list to SettingAdapter, whose getView draws
 * header rows (negative ids) and value rows differently. A broadcast receiver registered in
 * onCreate and removed in onDestroy reruns loadSettings and refreshList when either of two actions
 * arrives, so a choice made on the option screens, which send one of those actions, appears here
 * without reopening the activity. Tapping a value row maps its id to a request code for
 * startNavActivityForResult.
 */
package com.lornelio.moviebox;

import drawable.DrawableWrapper;
import util.AppUtils;
import util.BitmapUtils;
import util.PrefUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.customize.IOSSwitchButton;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.SettingInfo;

import java.util.ArrayList;

public class SettingGestureActivity extends BaseActivity
{
    /**
     * Rows in display order. loadSettings clears and refills this list, and SettingAdapter reads
     * this field directly for counts, items and views.
     */
    private ArrayList<SettingInfo> settings = new ArrayList<>();

    /**
     * Created by the first refreshList call, and only notified after that, so a null value means
     * the list view has no adapter yet.
     */
    private SettingAdapter adapter = null;
    private ListView listView = null;

    /**
     * Rebuilds the rows whenever a gesture or seek-interval change is announced, and ignores every
     * other action.
     */
    private final BroadcastReceiver gestureReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Drops intents with no action, and any action other than the two added in
            // registerGestureReceiver.
            if (intent == null || intent.getAction() == null)
            {
                return;
            }
            if (intent.getAction().equals(
                    "com.lornelio.moviebox.setting.gesture") == false && intent.getAction().equals(
                            "com.lornelio.moviebox.seek.interval.changed") == false)
            {
                return;
            }
            // Any exception while rebuilding or redrawing is swallowed here, so it never escapes
            // onReceive.
            try
            {
                loadSettings();
                refreshList();
            }
            catch (Exception ex)
            {

            }
        }
    };

    /**
     * Registers for the same two actions that onReceive accepts. The two lists must stay in step,
     * or a registered action would be dropped or an accepted one never delivered.
     */
    private void registerGestureReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(
                "com.lornelio.moviebox.setting.gesture");
        intentFilter.addAction(
                "com.lornelio.moviebox.seek.interval.changed");
        // Android 13+ requires an explicit export flag for runtime receivers
        if (Build.VERSION.SDK_INT >= 33)
        {
            this.registerReceiver(gestureReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            this.registerReceiver(gestureReceiver, intentFilter);
        }
    }

    /**
     * The back button leaves through setNavMode(true), the same call the option screens make after
     * a choice.
     */
    private void onBackClicked(View view)
    {
        setNavMode(true);
    }

    /**
     * On the first call there is no adapter yet, so one is created and attached to listView, which
     * init must already have found. Later calls only need notifyDataSetChanged, because the
     * adapter reads the settings field itself.
     */
    private void refreshList()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        else
        {
            adapter = new SettingAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds the rows in this order: a header (id -1), the vertical-slide row (id 1) and the
     * horizontal-slide row (id 2). Only when LeftRight is 2 does it add a frame-by-frame header
     * (id -2) and rows 3 and 4 for the two timing values. For example, LeftRight 1 gives three
     * rows and LeftRight 2 gives six.
     */
    private void loadSettings()
    {
        // Both modes default to 2 when nothing is stored. The integers are the list positions
        // chosen on SettingGestureUpDownActivity and SettingGestureLeftRightActivity, whose option
        // lists are in the same order as the branches below.
        int nUpDown = PrefUtils.getInt(context, "MovieBox", "UpDown", 2);
        int nLeftRight = PrefUtils.getInt(context, "MovieBox", "LeftRight", 2);

        // An existing list is cleared in place rather than replaced, so the object the adapter
        // reads stays current.
        if (settings != null)
        {
            settings.clear();
        }
        else
        {
            settings = new ArrayList<SettingInfo>();
        }
        settings.add(new SettingInfo(-1, "", 0, "", 0, 0));

        // A stored value outside 0 to 3 leaves the status empty, and getView then hides the status
        // text for that row.
        String upDownStatus = "";
        if (nUpDown == 0)
        {
            upDownStatus = getString(R.string.string_text_off);
        }
        else if (nUpDown == 1)
        {
            upDownStatus = getString(R.string.string_text_up_down_gesture_guide);
        }
        else if (nUpDown == 2)
        {
            upDownStatus = getString(R.string.string_text_up_vol_bri_down_speed);
        }
        else if (nUpDown == 3)
        {
            upDownStatus = getString(R.string.string_text_up_vol_bri_down_page);
        }
        settings.add(new SettingInfo(1, getString(R.string.string_text_vertical_slide), 1, upDownStatus, 1, 0));

        // Values outside 0 to 2 also leave the status empty, and the timing rows below appear only
        // for 2.
        String leftRightStatus = "";
        if (nLeftRight == 0)
        {
            leftRightStatus = getString(R.string.string_text_off);
        }
        else if (nLeftRight == 1)
        {
            leftRightStatus = getString(R.string.string_text_left_right_gesture_guide);
        }
        else if (nLeftRight == 2)
        {
            leftRightStatus = getString(R.string.string_text_left_forward_frame_right_backward_frame);
        }
        settings.add(new SettingInfo(2, getString(R.string.string_text_horizontal_sliding), 1, leftRightStatus, 1, 0));
        // Frame-by-frame mode exposes its timing settings
        if (nLeftRight == 2)
        {
            settings.add(new SettingInfo(-2, getString(R.string.string_text_setting_frame_by_frame), 0, "", 0, 0));
            String sTemp;
            // Timing values are stored as strings that default to "10". getView parses them as
            // seconds through getTimeInterval, so "10" shows as 10 with the seconds label.
            sTemp = PrefUtils.getString(context, "MovieBox", "BetweenReturnTime", "10");
            settings.add(new SettingInfo(3, getString(R.string.string_text_between_return_time), 1, sTemp, 1, 0));
            sTemp = PrefUtils.getString(context, "MovieBox", "BetweenSendTime", "10");
            settings.add(new SettingInfo(4, getString(R.string.string_text_between_send_time), 1, sTemp, 1, 0));
        }
    }

    /**
     * Must run after setContentView, since it looks up the list view and sets up the inherited
     * bannerHolder before building the first rows.
     */
    private void init()
    {
        listView = (ListView)findViewById(R.id.gesture_list_view);

        bannerHolder.setTitle(getString(R.string.string_text_gesture_op));

        // The banner shows only the back button. The right button keeps its space but is
        // invisible, and the menu button is taken out of the layout.
        bannerHolder.rightButton.setVisibility(View.INVISIBLE);
        bannerHolder.menuButton.setVisibility(View.GONE);
        bannerHolder.backButton.setVisibility(View.VISIBLE);
        bannerHolder.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_left_arrow, getTheme()), null, null));
        bannerHolder.backButton.setOnClickListener((View view)->{
            onBackClicked(view);
        });

        loadSettings();
        refreshList();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_gesture);

        // init runs before the receiver is registered, so listView and the adapter exist before
        // any broadcast can call refreshList.
        init();
        registerGestureReceiver();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver from onCreate. An exception from unregistering, such as one
        // thrown for a receiver that was never registered, is ignored.
        super.onDestroy();

        try
        {
            if (gestureReceiver != null)
            {
                unregisterReceiver(gestureReceiver);
            }
        }
        catch (Exception ex)
        {

        }
    }
    /**
     * Draws the settings rows and turns taps into sub-screen launches. As an inner class it reads
     * the activity's settings list and context directly.
     */
    public class SettingAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SettingAdapter()
        {
        }

        /**
         * Header rows are wired to this listener instead of onItemClicked, so tapping them opens
         * nothing.
         */
        private static void onRowClicked(View view)
        {

        }

        // Whole minutes are shown in minutes, anything else in seconds
        private String getTimeInterval(int nValue)
        {
            // For example, 120 gives 2 with the minute label and 90 gives 90 with the second
            // label. 0 also counts as whole minutes and gives 0 with the minute label.
            if ((nValue % 60) == 0)
            {
                return (nValue / 60) + getString(R.string.string_text_min);
            }
            else
            {
                return nValue + getString(R.string.string_text_sec);
            }
        }

        private void onItemClicked(SettingInfo settingInfo, View view)
        {
            handleItemClick(settingInfo);
        }


        /**
         * Returns early for null rows, rows marked not selectable and header rows, then picks the
         * sub-screen by row id. Ids other than 1 to 4 match no case and do nothing.
         */
        private void handleItemClick(SettingInfo settingInfo)
        {
            if (settingInfo == null)
            {
                return;
            }
            if (settingInfo.isSelectable() == 0)
            {
                return;
            }

            if (settingInfo.getId() < 0)
            {
                return;
            }

            switch (settingInfo.getId())
            {
                case 1:
                {
                    startNavActivityForResult(28749, null, true);
                }
                break;

                case 2:
                {
                    startNavActivityForResult(28750, null, true);
                }
                break;

                // Row 3 passes BetweenTimeType 0 (return time) and row 4 passes 1 (send time), and
                // each uses its own request code.
                case 3:
                {
                    Intent intent = new Intent();
                    intent.putExtra("BetweenTimeType", 0);
                    startNavActivityForResult(28739, intent, true);
                }
                break;

                case 4:
                {
                    Intent intent = new Intent();
                    intent.putExtra("BetweenTimeType", 1);
                    startNavActivityForResult(28740, intent, true);
                }
                break;
            }
        }
        /**
         * Count and items come straight from settings, so the adapter shows whatever loadSettings
         * built last.
         */
        @Override
        public int getCount()
        {
            return settings.size();
        }

        @Override
        public Object getItem(int position)
        {
            return settings.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Recycles row views through SettingViewHolder and restyles each row fully as either a
         * header (negative id) or a value row, because a recycled view may last have shown the
         * other kind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            SettingViewHolder holder = null;
            SettingInfo settingInfo = null;

            // An out-of-range position leaves settingInfo null, and the view is then returned
            // without any styling.
            if (settings != null && (position >= 0 && position < settings.size()))
            {
                settingInfo = settings.get(position);
            }

            // A new view is inflated once and its child views are cached in a holder stored as its
            // tag. The arrow bitmap is loaded only here, since recycled views keep it.
            if (view == null)
            {
                holder = new SettingViewHolder();
                view = inflater.inflate(R.layout.setting_item, parent, false);
                holder.itemLayout = view.findViewById(R.id.item_layout);
                holder.titleText = view.findViewById(R.id.item_name);
                holder.inputText = view.findViewById(R.id.item_input);
                holder.submitImage = view.findViewById(R.id.submit_action_image);
                holder.disclosureImage = view.findViewById(R.id.disclosure_action_image);

                holder.disclosureImage.setImageBitmap(BitmapUtils.loadBitmap(context, R.drawable.ic_right_arrow));
                holder.statusText = view.findViewById(R.id.item_status);
                holder.enableSwitch = view.findViewById(R.id.item_enable_switch_button);
                holder.enableSwitch.loadBitmaps(context, R.drawable.ic_off, R.drawable.ic_on, R.drawable.ic_disable_off, R.drawable.ic_disable_on);
                holder.blackLine = view.findViewById(R.id.horizontal_black_line);
                holder.bottomLine = view.findViewById(R.id.horizontal_line);
                holder.indicatorImage = view.findViewById(R.id.item_indicator_image);
                view.setTag(holder);
            }
            else
            {
                holder = (SettingViewHolder)view.getTag();
                // Unlike the arrow image, the switch bitmaps are reloaded every time a view is
                // reused.
                holder.enableSwitch.loadBitmaps(context, R.drawable.ic_off, R.drawable.ic_on, R.drawable.ic_disable_off, R.drawable.ic_disable_on);
            }
            if (settingInfo == null)
            {
                return view;
            }
            // Header rows get the category background, the disabled text color, 10 dp padding and
            // a full-width bottom line with no margin, and every control is hidden.
            if (settingInfo.getId() < 0)
            {
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.item_category_range_color));
                holder.titleText.setText(settingInfo.getTitle());
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.item_text_disable_color));
                holder.titleText.setPadding(AppUtils.dpToPx(context, 10.0F), AppUtils.dpToPx(context, 10.0F), 0, AppUtils.dpToPx(context, 10.0F));
                holder.inputText.setVisibility(View.GONE);
                holder.submitImage.setVisibility(View.GONE);
                holder.disclosureImage.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.enableSwitch.setVisibility(View.GONE);
                holder.blackLine.setVisibility(View.VISIBLE);
                holder.blackLine.setBackgroundColor(ContextCompat.getColor(context, R.color.white_65_color));
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.indicatorImage.setVisibility(View.INVISIBLE);
                holder.bottomLine.setBackgroundColor(ContextCompat.getColor(context, R.color.white_65_color));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.bottomLine.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.bottomLine.setLayoutParams(params);
                holder.itemLayout.setOnClickListener((View view2)->{
                    onRowClicked(view2);
                });
            }
            else
            {
                // Rows that are not selectable are greyed out and their switch is disabled.
                // Selectable rows use the row's own status color when it is non-zero, and the
                // default item color otherwise.
                if (settingInfo.isSelectable() == 0)
                {
                    holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.item_text_disable_color));
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.item_text_disable_color));
                    holder.enableSwitch.setEnabled(false);
                    holder.indicatorImage.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (settingInfo.getTextColor() != 0)
                    {
                        holder.statusText.setTextColor(ContextCompat.getColor(context, settingInfo.getTextColor()));
                    }
                    else
                    {
                        holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.item_text_color));
                    }

                    // The indicator shows only when getIndicator returns 1.
                    if (settingInfo.getIndicator() == 1)
                    {
                        holder.indicatorImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.indicatorImage.setVisibility(View.INVISIBLE);
                    }
                    holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.item_text_color));
                    holder.enableSwitch.setEnabled(true);
                }
                // Value rows indent the title by 20 dp and start the bottom line at the same 20 dp
                // margin, undoing the zero margin a header may have set.
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.app_dark_text_color));
                holder.titleText.setText(settingInfo.getTitle());
                holder.titleText.setPadding(AppUtils.dpToPx(context, 20.0F), AppUtils.dpToPx(context, 10.0F), 0, AppUtils.dpToPx(context, 10.0F));
                holder.inputText.setVisibility(View.VISIBLE);
                holder.submitImage.setVisibility(View.VISIBLE);
                holder.disclosureImage.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.enableSwitch.setVisibility(View.VISIBLE);
                holder.blackLine.setVisibility(View.GONE);
                holder.bottomLine.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.bottomLine.getLayoutParams();
                params.setMargins(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
                holder.bottomLine.setLayoutParams(params);
                // Copied to a final local for the lambda. Each bind installs a new listener, so a
                // recycled view never keeps the previous row's handler.
                final SettingInfo clickedInfo = settingInfo;
                holder.itemLayout.setOnClickListener((View view2)->{
                    onItemClicked(clickedInfo, view2);
                });
                // These calls set the final state of a value row: no switch, input or submit
                // image, only the disclosure arrow. They override the visibilities set just above.
                holder.enableSwitch.setVisibility(View.GONE);
                holder.disclosureImage.setVisibility(View.VISIBLE);
                holder.inputText.setVisibility(View.GONE);
                holder.submitImage.setVisibility(View.GONE);
                // The status shows only for a non-empty value. Rows 3 and 4 format their stored
                // number through getTimeInterval, and the other rows show the text as stored.
                String sStatus = settingInfo.getValue();
                if (TextUtils.isEmpty(sStatus) == false)
                {
                    holder.statusText.setVisibility(View.VISIBLE);
                    switch (settingInfo.getId())
                    {
                        case 3:
                        case 4:
                        {
                            holder.statusText.setText(getTimeInterval(Integer.parseInt(settingInfo.getValue())));
                        }
                        break;
                        default:
                        {
                            holder.statusText.setText(sStatus);
                        }
                        break;
                    }
                }
                else
                {
                    holder.statusText.setVisibility(View.GONE);
                }
            }
            return view;
        }

    }

    /**
     * Caches a row's child views, so getView looks them up only once per inflated view.
     */
    private static class SettingViewHolder
    {
        RelativeLayout itemLayout;
        TextView titleText;
        EditText inputText;
        RecycleExceptionImageView submitImage;
        RecycleExceptionImageView disclosureImage;

        TextView statusText;
        IOSSwitchButton enableSwitch;
        View blackLine;
        View bottomLine;
        View indicatorImage;
    }
}
