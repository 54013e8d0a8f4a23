package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.R;
import app.callback.ConfirmCallback;

/**
 * Two-button confirmation dialog. Both buttons call the listener, which must be non-null, and then
 * dismiss, unless the caller asked a button to leave the dialog open.
 */
public class ConfirmDialog extends Dialog {
    private String m_strTitle;
    private String m_strContent;
    private String m_strOk;
    private String m_strCancel;

    // 0 keeps the layout's text colour
    private int m_nOkColor;
    private int m_nCancelColor;
    private boolean m_bDismissOnOk = true;
    private boolean m_bDismissOnCancel = true;

    private ConfirmCallback m_listenerOnIOSStyleMessageDialogButtonClick;

    public ConfirmDialog(@NonNull Context context, int themeResId, String title, String message, String ok, String cancel, ConfirmCallback listener) {
        super(context, themeResId);
        m_strTitle = title;
        m_strContent = message;
        m_strOk = ok;
        m_strCancel = cancel;
        m_listenerOnIOSStyleMessageDialogButtonClick = listener;
    }

    public ConfirmDialog(@NonNull Context context, int themeResId, String title, String message, String ok, String cancel,
                         int okColor, int cancelColor, boolean dismissOnOk, boolean dismissOnCancel, ConfirmCallback listener) {
        this(context, themeResId, title, message, ok, cancel, listener);
        m_nOkColor = okColor;
        m_nCancelColor = cancelColor;
        m_bDismissOnOk = dismissOnOk;
        m_bDismissOnCancel = dismissOnCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_message_dialog);
        init();
    }

    protected void init() {
        TextView tvTitle = findViewById(R.id.tv_title);
        // A null or empty title hides the title view instead of showing a blank line.
        if (TextUtils.isEmpty(m_strTitle)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(m_strTitle);
        }

        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(m_strContent);

        TextView tvCancel = findViewById(R.id.tv_cancel);
        // An empty label keeps the button text from the layout; the same applies to OK below.
        if (!TextUtils.isEmpty(m_strCancel)) {
            tvCancel.setText(m_strCancel);
        }
        if (m_nCancelColor != 0) {
            tvCancel.setTextColor(m_nCancelColor);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so the dialog is still showing while it
                // executes.
                m_listenerOnIOSStyleMessageDialogButtonClick.onCancel();
                if (m_bDismissOnCancel) {
                    dismiss();
                }
            }
        });

        TextView tvOK = findViewById(R.id.tv_ok);
        if (!TextUtils.isEmpty(m_strOk)) {
            tvOK.setText(m_strOk);
        }
        if (m_nOkColor != 0) {
            tvOK.setTextColor(m_nOkColor);
        }
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listenerOnIOSStyleMessageDialogButtonClick.onConfirm();
                if (m_bDismissOnOk) {
                    dismiss();
                }
            }
        });
    }
}
