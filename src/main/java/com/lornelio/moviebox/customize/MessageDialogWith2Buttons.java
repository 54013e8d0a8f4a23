/*
 * Shows a dialog with an optional title, a message and two buttons, all texts passed in the
 * constructor. onCreate inflates the layout and init fills it. Each button reports its own
 * callback with the type the dialog was built with, so one listener can serve several dialogs. The
 * click handlers do not dismiss the dialog themselves.
 */
package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lornelio.moviebox.R;

public class MessageDialogWith2Buttons extends Dialog {

    private String m_title;
    private String m_content;
    private String m_button1_title;
    private String m_button2_title;
    private OnMessageDialogWith2ButtonClickListener m_listener;
    private int m_type;

    public interface OnMessageDialogWith2ButtonClickListener {
        void onButton1Click(int type);
        void onButton2Click(int type);
    }


    public MessageDialogWith2Buttons (Context context, int theme, String title, String content_msg, String button1_title, String button2_title, OnMessageDialogWith2ButtonClickListener listener, int type) {
        super (context, theme);
        m_title = title;
        m_content = content_msg;
        m_button1_title = button1_title;
        m_button2_title = button2_title;
        m_listener = listener;
        m_type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_message_dialog_with_2buttons);

        init();
    }

    protected void init() {
        TextView tvTitle = findViewById (R.id.tv_title);
        // A null or empty title hides the title view entirely rather than leaving a blank line.
        if (TextUtils.isEmpty(m_title))
            tvTitle.setVisibility(View.GONE);
        else
            tvTitle.setText(m_title);

        TextView tvContent = findViewById (R.id.tv_message);
        tvContent.setText(m_content);

        // Button 1 is held in tvRight and button 2 in tvLeft. The view ids, not the variable
        // names, decide which callback each view fires.
        TextView tvRight = findViewById (R.id.tv_button1);
        tvRight.setText(m_button1_title);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onButton1Click(m_type);
            }
        });

        TextView tvLeft = findViewById(R.id.tv_button2);
        tvLeft.setText(m_button2_title);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onButton2Click(m_type);
            }
        });
    }
}
