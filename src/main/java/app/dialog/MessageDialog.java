/*
 * Shows a dialog with a message, an optional title and two labelled buttons, and forwards each tap
 * to a ChoiceListener together with the request code given at construction. The code lets one
 * listener tell several dialogs apart. Neither handler dismisses the dialog, so the listener must
 * do it. A null or empty title hides the title row.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends Dialog {

    /**
     * Both callbacks receive the requestCode passed to the constructor as id.
     */
    public interface ChoiceListener {
        void onPositive(int id);

        void onNegative(int id);
    }

    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;
    private final ChoiceListener listener;
    /**
     * Returned unchanged to the listener on every click.
     */
    private final int id;

    public MessageDialog(Context context, int themeResId, String t, String text, String pt, String nt, ChoiceListener l, int requestCode) {
        super(context, themeResId);
        title = t;
        message = text;
        positiveText = pt;
        negativeText = nt;
        listener = l;
        id = requestCode;
    }

    private void onPositiveClick(View view) {
        listener.onPositive(id);
    }

    private void onNegativeClick(View view) {
        listener.onNegative(id);
    }

    protected void initViews() {
        TextView title_label = findViewById(R.id.dialog_title_label);
        if (TextUtils.isEmpty(title)) {
            title_label.setVisibility(View.GONE);
        } else {
            title_label.setText(title);
        }
        ((TextView) findViewById(R.id.dialogMessageLabel)).setText(message);

        // The same variable is reused for the negative button below.
        TextView view = (TextView) findViewById(R.id.dialog_btn_positive);
        view.setText(positiveText);
        view.setOnClickListener(this::onPositiveClick);

        view = (TextView) findViewById(R.id.dialog_btn_negative);
        view.setText(negativeText);
        view.setOnClickListener(this::onNegativeClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up in initViews exist only after this layout is set.
        setContentView(R.layout.dialog_notice);

        initViews();
    }

}
