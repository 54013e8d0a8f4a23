/*
 * A dialog that offers extra time in return for a tweet. init reads the bonus length in seconds
 * from the application's config and turns it into a day count for two labels. It also wires a
 * close icon and an extend icon. The extend icon closes the dialog and then calls the
 * OnTweetListener if one was given. The back key also dismisses the dialog.
 */
package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;

public class IOSStyleTwitterDialog extends Dialog {

    private Context           m_context               = null;
    private ImageView         m_iv_close              = null;
    private ImageView         m_iv_extend             = null;
    private OnTweetListener   m_listener;

    protected IOSStyleTwitterDialog(Context context) {
        super(context);

        m_context = context;
    }

    public IOSStyleTwitterDialog(Context context, int theme) {
        super(context, theme);

        m_context = context;
    }

    public IOSStyleTwitterDialog(Context context, int theme,
            OnTweetListener listener) {
        super(context, theme);

        m_context = context;
        m_listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_twitter_dialog);
        init();
    }

    protected void init() {
        MovieBoxApplication movieboxApplication = MovieBoxApplication.getInstance();
        // The bonus length is in seconds, and 86400 (one day in seconds) is passed as the fallback
        // value.
        int extendTime = movieboxApplication.getConfigInt("twit_bonus_time", 86400);
        
        String strExtendTime = "";
        // Values of 86400 or less use the one-day label. Longer values round up to whole days: for
        // example, 90000 is 1 day with 3600 left over, so it shows 2 days.
        if (extendTime > 86400)
        {
            int day = extendTime/86400;
            if (extendTime%86400 > 0)
                day++;
            // The day count fills label_some_days, and that text is then placed in both the
            // description and the extend button title.
            String strSomeDays = String.format(m_context.getString(R.string.label_some_days), day);
            strExtendTime = String.format(m_context.getString(R.string.label_extend_on_tweet), strSomeDays);
            
            String strDayExtend = String.format(m_context.getString(R.string.label_day_extend), strSomeDays);
            TextView tvExtend = (TextView) findViewById(R.id.tv_extend_button_title);
            tvExtend.setText(strDayExtend);
        }
        else
        {
            String strOneDay = String.format(m_context.getString(R.string.label_one_day));
            strExtendTime = String.format(m_context.getString(R.string.label_extend_on_tweet), strOneDay);
            
            String strDayExtend = String.format(m_context.getString(R.string.label_day_extend), strOneDay);
            TextView tvExtend = (TextView) findViewById(R.id.tv_extend_button_title);
            tvExtend.setText(strDayExtend);
        }
        
        // This is set after the if/else, so both branches feed the same view.
        TextView tvLimitRelease = (TextView) findViewById(R.id.tv_limit_release);
        tvLimitRelease.setText(strExtendTime);
        
        m_iv_close = (ImageView) findViewById(R.id.iv_close);
        m_iv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        m_iv_extend = (ImageView) findViewById(R.id.iv_extend);
        m_iv_extend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
                // The null check allows the shorter constructors to be used without a listener.
                if (m_listener != null)
                    m_listener.onTweet();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog dismisses on back, and the event still goes on to Dialog's own key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.dismiss();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback for the extend icon; it is invoked after the dialog has been dismissed.
     */
    public interface OnTweetListener {
        public void onTweet();
    }
}
