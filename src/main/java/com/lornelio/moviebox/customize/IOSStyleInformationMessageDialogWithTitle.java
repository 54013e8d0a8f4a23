/*
 * Shows a title, a message and a single OK view; pressing OK closes the dialog and then notifies
 * the listener if one was given. The constructors only store values, and onCreate inflates the
 * layout before init binds them.
 */
package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.listener.OnIOSStyleNotiMessageButtonClickListener;

public class IOSStyleInformationMessageDialogWithTitle extends Dialog {
    private String m_strTitle;
    private String m_strContent;

    /**
     * Stays null with the constructor that takes no listener, so OK then just dismisses.
     */
    private OnIOSStyleNotiMessageButtonClickListener m_Listener = null;

    public IOSStyleInformationMessageDialogWithTitle(@NonNull Context context, int themeResId, String title, String message) {
        super(context, themeResId);
        m_strTitle = title;
        m_strContent = message;
    }

    public IOSStyleInformationMessageDialogWithTitle(@NonNull Context context, int themeResId, String title, String message, OnIOSStyleNotiMessageButtonClickListener listener) {
        super(context, themeResId);
        m_strTitle = title;
        m_strContent = message;
        m_Listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_information_message_dialog_with_title);
        init();
    }

    protected void init() {
        TextView tvTitle = findViewById(R.id.tv_title);
        // Unlike ConfirmDialog, a null or empty title still leaves the title view visible.
        tvTitle.setText(m_strTitle);

        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(m_strContent);

        TextView tvOK = findViewById(R.id.tv_ok);
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before onOk, so the listener is invoked after the dialog has been
                // asked to close.
                dismiss();
                if (m_Listener != null) {
                    m_Listener.onOk();
                }
            }
        });
    }
}
