package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

import com.lornelio.moviebox.R;

import java.util.Locale;

import app.media.PrefsHelper;

/**
 * The app's colour resources, its saved night mode and its saved display language, both kept in
 * the "MovieBox" preferences.
 */
public class ThemeColors {

    public static int getPrimaryColorRes() {
        return R.color.colorPrimary;
    }

    public static int getAccentColorRes() {
        return R.color.colorAccent;
    }

    public static int getBackgroundColorRes() {
        return R.color.colorBackground;
    }

    /**
     * An AppCompatDelegate night mode; the system's setting is followed until one is saved.
     */
    public static int getSavedTheme(Context context) {
        return PrefsHelper.getIntPref(context, "MovieBox", "theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Called before setContentView; the mode applies to every activity of the app.
     */
    public static void applyTheme(Activity activity, int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * A language code such as "ja"; the device's language until one is saved.
     */
    public static String getLanguage(Context context) {
        return PrefsHelper.getStringPref(context, "MovieBox", "language", Locale.getDefault().getLanguage());
    }

    public static void setLanguage(Context context, String language) {
        PrefsHelper.setStringPref(context, "MovieBox", "language", language);
    }

    /**
     * Switches the app's resources to the language; views inflated afterwards use it.
     */
    public static void applyLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
