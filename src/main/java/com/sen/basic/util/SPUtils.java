/*
 * put picks the editor method from the runtime class of the value and ends with apply, so memory
 * is updated at once and disk in the background. get mirrors this and picks the getter from the
 * class of the default, so the default must have the stored type. Every call reopens the same
 * private file.
 */
package com.sen.basic.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Values kept in one SharedPreferences file, read back typed by their default.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        // A null value removes the key, so a later get returns its default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // Any other type, e.g. a Double 1.5, is stored as its toString "1.5" and must be read
            // back with a String default.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * A missing key gives back defaultObject itself.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultObject) {
        SharedPreferences sp = sp(context);
        if (!sp.contains(key)) {
            return defaultObject;
        }
        Object value;
        // A stored value of another type than the default makes the typed getter throw
        // ClassCastException, e.g. "5" read with the default 0.
        if (defaultObject instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            value = sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            value = sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Set) {
            value = sp.getStringSet(key, (Set<String>) defaultObject);
        } else {
            // A null default also ends up here and reads the key as a String.
            value = sp.getString(key, (String) defaultObject);
        }
        return (T) value;
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
