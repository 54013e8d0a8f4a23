/*
 * Shows a title, a text field pre-filled with the given content and two buttons, and hands the
 * field's text to the listener when the OK view is pressed. The constructors only store values;
 * onCreate inflates the layout and init binds them. Neither button dismisses the dialog, so the
 * listener must close it.
 */
package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.listener.OnIOSStyleEditableDialogButtonClickListener;

public class IOSStyleEditableDialog extends Dialog {
    private Context m_Context;
    private String m_strTitle;
    private String m_strContent;
    /**
     * Empty by default, which leaves the layout's hint and hint colour untouched.
     */
    private String m_strHint = "";
    /**
     * Kept as a field so the OK handler reads the live text at click time.
     */
    private EditText m_etEditable = null;

    private OnIOSStyleEditableDialogButtonClickListener m_listenerOnIOSStyleEditableDialogButtonClick;

    public IOSStyleEditableDialog(@NonNull Context context, int themeResId, String title, String content, OnIOSStyleEditableDialogButtonClickListener listener) {
        super(context, themeResId);
        m_Context = context;
        m_strTitle = title;
        m_strContent = content;
        m_listenerOnIOSStyleEditableDialogButtonClick = listener;
    }

    public IOSStyleEditableDialog(@NonNull Context context, int themeResId, String title, String content, String hint, OnIOSStyleEditableDialogButtonClickListener listener) {
        super(context, themeResId);
        m_Context = context;
        m_strTitle = title;
        m_strContent = content;
        m_strHint = hint;
        m_listenerOnIOSStyleEditableDialogButtonClick = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_editable_dialog);
        init();
    }

    protected void init() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(m_strTitle);

        m_etEditable = findViewById(R.id.et_name);
        m_etEditable.setText(m_strContent);
        if (!TextUtils.isEmpty(m_strHint)) {
            m_etEditable.setHintTextColor(ContextCompat.getColor(m_Context, R.color.lighter_gray));
            m_etEditable.setHint(m_strHint);
        }
        // Selects the whole pre-filled text so typing replaces it; content must be non-null here
        // or length() throws.
        m_etEditable.setSelection(0, m_strContent.length());
        m_etEditable.setFocusable(true);

        // tvOK holds the tv_cancel view, and its tap reports onCancel.
        TextView tvOK = findViewById(R.id.tv_cancel);
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listenerOnIOSStyleEditableDialogButtonClick.onCancel();
            }
        });

        TextView tvCancel = findViewById(R.id.tv_ok);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current text as typed, untrimmed and possibly empty; any checking is
                // up to the listener.
                m_listenerOnIOSStyleEditableDialogButtonClick.onOk(m_etEditable.getText().toString());
            }
        });
    }
}
