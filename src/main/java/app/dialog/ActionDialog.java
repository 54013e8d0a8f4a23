/*
 * Shows a themed dialog with a title, a message and a single confirm button, built from the
 * dialog_action layout when the dialog is created. A click dismisses the dialog first and then
 * notifies the listener. With the four-argument constructor no listener is set, so the button only
 * dismisses.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import app.listener.ActionListener;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActionDialog extends Dialog {

    /**
     * Stays null unless the five-argument constructor is used, which is why onConfirmClick checks
     * it.
     */
    private ActionListener listener = null;
    private final String title;
    private final String message;


    public ActionDialog(Context context, int themeResId, String t, String text) {
        super(context, themeResId);
        title = t;
        message = text;
    }

    public ActionDialog(Context context, int themeResId, String t, String text, ActionListener l) {
        super(context, themeResId);
        title = t;
        message = text;
        listener = l;
    }

    private void onConfirmClick(View view) {
        dismiss();
        if (listener != null)
            listener.onConfirm();
    }

    protected void initViews() {
        ((TextView) findViewById(R.id.dialog_title_label)).setText(title);
        ((TextView) findViewById(R.id.dialogMessageLabel)).setText(message);
        ((TextView) findViewById(R.id.dialogBtn1)).setOnClickListener(this::onConfirmClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls look inside it.
        setContentView(R.layout.dialog_action);

        initViews();
    }

}
