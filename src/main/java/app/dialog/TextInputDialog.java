/*
 * Shows an edit field prefilled with text that is fully selected, with an optional grey hint. On
 * confirm it hands the typed string to a RenameListener, and on cancel it calls onCancel. Neither
 * button dismisses the dialog; the listener must do it.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import app.listener.RenameListener;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TextInputDialog extends Dialog {

    private final Context context;
    private final String title;
    private final String text;
    private final RenameListener listener;

    private EditText input = null;
    /**
     * Stays empty unless the six-argument constructor is used. A null or empty hint leaves the
     * field's own hint untouched.
     */
    private String hint = "";

    public TextInputDialog(Context context, int themeResId, String t, String txt, RenameListener l) {
        super(context, themeResId);
        this.context = context;
        title = t;
        text = txt;
        listener = l;
    }

    public TextInputDialog(Context context, int themeResId, String t, String txt, String rename, RenameListener l) {
        super(context, themeResId);
        this.context = context;
        title = t;
        text = txt;
        hint = rename;
        listener = l;
    }

    private void onCancelClick(View view) {
        listener.onCancel();
    }

    private void onConfirmClick(View view) {
        // Passes the current text as is, which may be empty.
        listener.onRename(input.getText().toString());
    }

    protected void initViews() {
        ((TextView) findViewById(R.id.dialog_title_label)).setText(title);
        input = (EditText) findViewById(R.id.dialog_edit_text);
        input.setText(text);

        if (!TextUtils.isEmpty(hint)) {
            input.setHintTextColor(ContextCompat.getColor(context, R.color.title_sub));
            input.setHint(hint);
        }

        // Selecting from 0 to the end lets typing replace the whole text. text must not be null,
        // or length() throws.
        input.setSelection(0, text.length());
        input.setFocusable(true);

        ((TextView) findViewById(R.id.dialogBtn2)).setOnClickListener(this::onCancelClick);
        ((TextView) findViewById(R.id.dialogBtn1)).setOnClickListener(this::onConfirmClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);

        initViews();
    }

}
