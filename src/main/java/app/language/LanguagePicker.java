package app.language;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.lornelio.moviebox.R;

import java.util.Arrays;

import app.theme.ThemeColors;

/**
 * The language choice of the settings list: a dialog of the app's languages with the saved one
 * checked. A tap closes it and hands the language code to the callback.
 */
public class LanguagePicker {

    public interface LanguageCallback {
        void onLanguageSelected(String language);
    }

    public static void show(Activity activity, LanguageCallback callback) {
        String[] codes = activity.getResources().getStringArray(R.array.language_codes);
        int checked = Arrays.asList(codes).indexOf(ThemeColors.getLanguage(activity));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.str_streaming_setting)
                .setSingleChoiceItems(R.array.language_names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    callback.onLanguageSelected(codes[which]);
                })
                .setNegativeButton(R.string.dialog_btn_caption_cancel, null)
                .show();
    }
}
