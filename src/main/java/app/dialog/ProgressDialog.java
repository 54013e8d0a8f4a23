/*
 * Shows a progress dialog with a title, a "done / total" counter, a percentage, a status line, a
 * progress bar and an optional cancel button. Callers set the total, call increment after each
 * finished unit, and may update the status text. The view fields these methods use are filled by
 * initViews during onCreate, so they work only after the dialog has been created. Cancel only
 * notifies the listener and does not dismiss.
 */
package app.dialog;

import com.lornelio.moviebox.R;
import app.listener.CancelListener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.widget.ProgressBar;

public class ProgressDialog extends Dialog {

    private final String message;
    private final boolean cancelable;
    private final CancelListener listener;
    /**
     * Null until onCreate runs initViews. Calling the setters earlier throws NullPointerException.
     */
    private TextView countText = null;
    private TextView percentText = null;
    private TextView statusText = null;
    private ProgressBar mProgress = null;
    private int total = 0;
    /**
     * Counts completed units and is never reset, not even by setTotal.
     */
    private int progress = 0;

    public ProgressDialog(Context context, int themeResId, String message, boolean cancelable, CancelListener listener) {
        super(context, themeResId);
        this.message = message;
        this.listener = listener;
        this.cancelable = cancelable;
    }

    private void onCancelClick(View view) {
        listener.onCancel();
    }

    private void setPercentText(String text) {
        percentText.setText(text);
    }

    protected void initViews() {
        ((TextView) findViewById(R.id.dialog_title_label)).setText(message);

        percentText = (TextView) findViewById(R.id.progress_percent_label);
        countText = (TextView) findViewById(R.id.progress_count_text);
        statusText = (TextView) findViewById(R.id.progress_file_label);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mProgress.setProgress(0);
        TextView view = (TextView) findViewById(R.id.dialogBtn2);
        view.setOnClickListener(this::onCancelClick);
        // The cancel button is removed entirely when the dialog is not cancelable.
        view.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("DefaultLocale")
    public void setTotal(int value) {
        total = value;
        countText.setText(String.format("%1$d / %2$d", progress, total));
        setPercentText("0%");
        setProgress2(0);
    }

    public void setProgress2(int value) {
        mProgress.setProgress(value);
    }

    public void setStatus(String status) {
        statusText.setText(status);
    }

    @SuppressLint("DefaultLocale")
    public void increment() {
        progress++;
        countText.setText(String.format("%1$d / %2$d", progress, total));
        // The percentage is truncated, so 1 of 3 gives 33. With total 0 the float quotient is
        // infinite, and the int cast yields Integer.MAX_VALUE.
        int value = (int) (((float) progress / total) * 100);
        setPercentText(value + "%");
        setProgress2(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);

        initViews();
    }

}
