/*
 * Typed read and write helpers over SharedPreferences files named by preferenceName and opened in
 * private mode. A null context turns each save into a no-op and makes each get return its default.
 */
package com.lornelio.moviebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    public static void saveStringPref(Context context, String preferenceName, String key, String value){
        if (context == null)
            return ;

        // apply updates the in-memory copy at once and writes to disk in the background, so the
        // value is readable right away but may not be persisted yet when this returns.
        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveIntPref(Context context, String preferenceName, String key, int value){
        if (context == null)
            return ;
        
        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void saveFloatPref(Context context, String preferenceName, String key, float value){
        if (context == null)
            return ;

        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void saveBoolPref(Context context, String preferenceName, String key, boolean value){
        if (context == null)
            return ;

        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolPref(Context context, String preferenceName, String key, boolean defaultValue){
        if (context == null)
            return defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The default is returned when the key is absent. A key stored with a different type makes
        // the platform getter throw ClassCastException.
        return sharedPreferences.getBoolean(key, defaultValue);        
    }
    
    public static int getIntPref(Context context, String preferenceName, String key, int defaultValue){
        if (context == null)
            return defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Example: getIntPref(ctx, "MovieBox", "UserAgent", 0) returns 0 until saveIntPref stores
        // a value under that key in that file.
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static float getFloatPref(Context context, String preferenceName, String key, float defaultValue){
        if (context == null)
            return defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public static String getStringPref(Context context, String preferenceName, String key, String defaultValue){
        if (context == null)
            return defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }
}
