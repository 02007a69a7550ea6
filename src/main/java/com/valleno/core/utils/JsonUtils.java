package com.valleno.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers.
 */
public class JsonUtils {

    /** Copies every field of changes into base (changes win) and returns base; null changes leave it. */
    public static JSONObject resJsonObject(JSONObject base, JSONObject changes) throws JSONException {
        if (changes == null) {
            return base;
        }
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            base.put(key, changes.get(key));
        }
        return base;
    }
}
