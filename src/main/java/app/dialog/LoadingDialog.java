/*
 * Shows a spinner dialog over an activity that has no title bar and that back presses cannot
 * close. Build it once, then call show and dismiss to toggle it. When the activity is embedded in
 * a parent, the dialog is created on the parent instead. show does nothing while the activity is
 * finishing or the dialog is already up, and both show and dismiss print and swallow exceptions.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.Window;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;

public class LoadingDialog {

    private Activity m_context = null;
    private Dialog m_dialog = null;

    public LoadingDialog(Activity context) {
        m_context = context;

        LayoutInflater inflater = LayoutInflater.from(m_context);
        // If the activity yields no inflater, the application-wide instance is used instead, so
        // the spinner layout can still be inflated.
        if (null == inflater)
            inflater = LayoutInflater.from(MovieBoxApplication.getInstance());

        // An activity with a parent is embedded, so the dialog is attached to the top-level parent
        // activity.
        if (m_context.getParent() == null)
            m_dialog = new Dialog (m_context, R.style.Theme_ProgressDialog);
        else
            m_dialog = new Dialog (m_context.getParent(), R.style.Theme_ProgressDialog);
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses do not close it, so only dismiss() removes it.
        m_dialog.setCancelable (false);

        try {
            m_dialog.setContentView(inflater.inflate(R.layout.layout_spinner, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        if (m_context != null && !m_context.isFinishing() && m_dialog != null && !m_dialog.isShowing()) {
            try {
                m_dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        try {
            if (m_dialog != null && m_dialog.isShowing()) {
                m_dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
