/*
 * Thin null-tolerant wrappers over named SharedPreferences opened in mode 0. Each getter returns
 * the given default when the context is null, and each setter then does nothing. Setters save with
 * apply, so the write happens in the background and a getter called right afterwards on the same
 * preferences object sees the new value before it reaches disk.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static boolean getBooleanPref(Context context, String prefsName, String key, boolean defValue) {
        return context == null ? defValue : context.getSharedPreferences(prefsName, 0).getBoolean(key, defValue);
    }

    public static float getFloatPref(Context context, String prefsName, String key, float defValue) {
        return context == null ? defValue : context.getSharedPreferences(prefsName, 0).getFloat(key, defValue);
    }

    public static int getIntPref(Context context, String prefsName, String key, int defValue) {
        return context == null ? defValue : context.getSharedPreferences(prefsName, 0).getInt(key, defValue);
    }

    public static String getStringPref(Context context, String prefsName, String key, String defValue) {
        return context == null ? defValue : context.getSharedPreferences(prefsName, 0).getString(key, defValue);
    }

    public static void setBooleanPref(Context context, String prefsName, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setFloatPref(Context context, String prefsName, String key, float value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void setIntPref(Context context, String prefsName, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setStringPref(Context context, String prefsName, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
