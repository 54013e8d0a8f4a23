/*
 * A one-button message dialog. The constructor that takes a string stores the text, onCreate
 * inflates the layout, and init puts the text in the message view and makes the OK view close the
 * dialog. Only the three-argument constructor sets the text; the other constructors leave it as an
 * empty string.
 */
package com.lornelio.moviebox.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornelio.moviebox.R;

public class IOSStyleInformationMessageDialog extends Dialog {

    private Context             m_Context                 = null;
    private TextView            m_tvMessage               = null;
    private TextView            m_tvOk                    = null;    
    
    private String              m_strContent              = "";
    
    protected IOSStyleInformationMessageDialog(Context context) {
        super(context);
    }

    public IOSStyleInformationMessageDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public IOSStyleInformationMessageDialog(Context context, int theme, String strContent) {
        super(context, theme);
        
        m_Context = context;
        m_strContent = strContent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before init, because init looks up views that exist only once
        // the layout is inflated.
        setContentView(R.layout.layout_iosstyle_information_message_dialog);
        init();
    }
    
    protected void init()
    {
        m_tvMessage = (TextView)findViewById(R.id.tv_message);
        m_tvMessage.setText(m_strContent);
        
        m_tvOk = (TextView)findViewById(R.id.tv_ok);
        // Tapping OK only dismisses the dialog; no result is reported to the caller.
        m_tvOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                
                dismiss();
            }
        });
    }
}
