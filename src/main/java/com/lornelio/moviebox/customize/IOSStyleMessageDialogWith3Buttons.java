/*
 * A dialog with an optional title, a message and three buttons, each of which closes the dialog
 * and reports its index to a listener. The full constructor stores the texts and the listener;
 * onCreate inflates the layout and init applies them. An empty title hides the title view, and an
 * empty button label keeps whatever text the layout gives that button.
 */
package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.listener.OnIOSStyleMessageDialog3ButtonsClickListener;

public class IOSStyleMessageDialogWith3Buttons extends Dialog {
    private Context                                     m_Context                            = null;
    private TextView                                    m_tvTitle                            = null;
    private TextView                                    m_tvMessage                          = null;
    private TextView                                    m_tvButton1                          = null;
    private TextView                                    m_tvButton2                          = null;
    private TextView                                    m_tvButton3                          = null;

    private String                                      m_strTitle                           = "";
    private String                                      m_strContent                         = "";
    private String                                      m_strButton1Title                    = "";
    private String                                      m_strButton2Title                    = "";
    private String                                      m_strButton3Title                    = "";
    /**
     * Receives 0, 1 or 2 for the first, second or third button. Only the full constructor sets it,
     * and every click handler in init calls it.
     */
    private OnIOSStyleMessageDialog3ButtonsClickListener m_listenerOnIOSStyleMessageDialog3ButtonsClick = null;

    protected IOSStyleMessageDialogWith3Buttons(Context context) {
        super(context);
    }

    public IOSStyleMessageDialogWith3Buttons(Context context, int theme) {
        super(context, theme);
    }

    public IOSStyleMessageDialogWith3Buttons(Context context, int theme, String strTitle, String strContent, String strButton1, String strButton2, String strButton3, OnIOSStyleMessageDialog3ButtonsClickListener listenerOnIOSStyleMessageDialogButtonsClick) {
        super(context, theme);

        m_Context = context;

        m_strTitle = strTitle;
        m_strContent = strContent;
        m_strButton1Title = strButton1;
        m_strButton2Title = strButton2;
        m_strButton3Title = strButton3;

        m_listenerOnIOSStyleMessageDialog3ButtonsClick = listenerOnIOSStyleMessageDialogButtonsClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_message_dialog_with_3buttons);
        init();
    }

    protected void init() {
        m_tvTitle = (TextView) findViewById(R.id.tv_title);

        // TextUtils.isEmpty treats null and "" alike, so either one hides the title view with
        // GONE, which removes its space from the layout instead of leaving a blank line.
        if (TextUtils.isEmpty(m_strTitle))
            m_tvTitle.setVisibility(View.GONE);
        else
            m_tvTitle.setText(m_strTitle);

        m_tvMessage = (TextView) findViewById(R.id.tv_message);
        m_tvMessage.setText(m_strContent);

        m_tvButton1 = (TextView) findViewById(R.id.tv_button1);

        // Only a non-empty label replaces the layout's own text for this button; null or "" keeps
        // the default.
        if (!TextUtils.isEmpty(m_strButton1Title))
            m_tvButton1.setText(m_strButton1Title);

        m_tvButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 0 identifies the first button. The other two handlers follow the same
                // order, dismiss first and then report, with indexes 1 and 2.
                dismiss();
                m_listenerOnIOSStyleMessageDialog3ButtonsClick.onButtonClick(0);
            }
        });

        m_tvButton2 = (TextView) findViewById(R.id.tv_button2);

        // Same rule as the first button: an empty label leaves the layout's text.
        if (!TextUtils.isEmpty(m_strButton2Title))
            m_tvButton2.setText(m_strButton2Title);

        m_tvButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                m_listenerOnIOSStyleMessageDialog3ButtonsClick.onButtonClick(1);
            }
        });

        m_tvButton3 = (TextView) findViewById(R.id.tv_button3);

        // Same rule again for the third button.
        if (!TextUtils.isEmpty(m_strButton3Title))
            m_tvButton3.setText(m_strButton3Title);

        m_tvButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                m_listenerOnIOSStyleMessageDialog3ButtonsClick.onButtonClick(2);
            }
        });
    }
}
