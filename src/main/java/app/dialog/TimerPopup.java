/*
 * Builds a popup with hour and minute wheels and reports the picked duration in seconds. The
 * constructor inflates the view, sizes both wheels from time_interval and preselects five minutes.
 * The right button runs setTime, which turns the wheel positions into seconds and passes them with
 * the type to onTimerSelected. The left button calls onCancel. Neither handler dismisses the popup
 * itself. setTime and setCurrentTime treat the top slot, last hour at minute 59, as the whole
 * interval.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.customize.wheelwidget.NumericWheelAdapter;
import com.lornelio.moviebox.customize.wheelwidget.WheelView;
import app.timer.TimerListener;

/**
 * Popup with hour and minute wheels for picking a duration up to time_interval seconds. It reports
 * seconds through onTimerSelected.
 */
public class TimerPopup extends PopupWindow {

    /**
     * Whole hours in time_interval. The hour wheel shows 0 to m_count - 1, for example 00 to 01
     * when time_interval is 7200.
     */
    private int m_count = 0;

    private WheelView m_hour_picker;
    private WheelView m_min_picker;

    private TimerListener m_listener;
    private int m_type;

    public TimerPopup(Context context, TimerListener listener, int type, String title, int time_interval){
        super(context);
        m_listener = listener;
        m_type = type;
        // Integer division drops partial hours, so 5400 seconds gives 1.
        m_count = time_interval / 3600;

        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_iosstyle_timepick_dialog, null);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        TextView tvLeft = view.findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onCancel();
            }
        });

        TextView tvRight = view.findViewById(R.id.tv_right);
        tvRight.setTextColor(ContextCompat.getColor(context, R.color.holo_red_dark));
        // Type 1 labels the button "stop" and any other type "start". The type is passed back
        // unchanged in onTimerSelected.
        if (m_type == 1)
            tvRight.setText(context.getString(R.string.stop));
        else
            tvRight.setText(context.getString(R.string.start));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime();
            }
        });

        m_hour_picker = view.findViewById(R.id.picker_hour);
        // One slot fewer than m_count, since the top slot's minute 59 stands for the full m_count
        // hours.
        m_hour_picker.setAdapter(new NumericWheelAdapter(0, m_count - 1, "%02d"));
        m_hour_picker.setLabel(context.getResources().getString(R.string.label_timepick_hours));

        m_min_picker = view.findViewById(R.id.picker_min);
        m_min_picker.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        m_min_picker.setLabel(context.getResources().getString(R.string.label_timepick_min));

        // Preselects 300 seconds, which is hour 0 and minute 5.
        setCurrentTime(300);

        setContentView(view);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        setOutsideTouchable(true);
    }

    private void setTime() {
        if (m_listener == null)
            return;

        int nHour = m_hour_picker.getCurrentItem();
        int nMin = m_min_picker.getCurrentItem();
        int nSeconds;
        // The last selectable slot stands for the full interval
        if (nHour == m_count - 1 && nMin == 59) {
            // For example, with m_count 2 the wheels at 01:59 report 7200 rather than 7140.
            nSeconds = m_count * 3600;
        } else {
            // For example, 01:30 gives 3600 + 1800 = 5400 seconds.
            nSeconds = nHour * 3600 + nMin * 60;
        }
        m_listener.onTimerSelected(m_type, nSeconds);
    }

    /**
     * Inverse of setTime. Zero or negative seconds select 00:00.
     */
    private void setCurrentTime(int nSeconds) {
        if (nSeconds <= 0) {
            m_hour_picker.setCurrentItem(0);
            m_min_picker.setCurrentItem(0);
            return;
        }
        int nHour = nSeconds / 3600;
        int nMin = (nSeconds / 60) % 60;

        // A value of exactly m_count hours has no hour slot, so it maps to the top slot. For
        // example, 7200 with m_count 2 shows 01:59, which setTime maps back to 7200.
        if (nHour == m_count) {
            nHour = m_count - 1;
            nMin = 59;
        }

        m_hour_picker.setCurrentItem(nHour);
        m_min_picker.setCurrentItem(nMin);
    }
}
