package com.valleno.core.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file (e.g. "whiteBoard") with typed saves.
 */
public class SPHelper {

    private final SharedPreferences preferences;

    public SPHelper(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    /** Saves each value under its key: an Integer as int, anything else as its String. */
    public void save(ContentValue... values) {
        SharedPreferences.Editor editor = preferences.edit();
        for (ContentValue v : values) {
            if (v.value instanceof Integer) {
                editor.putInt(v.key, (Integer) v.value);
            } else {
                editor.putString(v.key, String.valueOf(v.value));
            }
        }
        editor.apply();
    }

    public static class ContentValue {
        public final String key;
        public final Object value;

        public ContentValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
