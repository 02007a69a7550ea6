package com.valleno.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toasts, the keep-screen-on flag and the last login form; the first two may be called from any
 * thread.
 */
public class ToolUtil {

    private static final String LOGIN_PREFS = "loginData";

    /** A short toast, shown on the main thread. */
    public static void show(Context context, String msg) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
    }

    /** Keeps the screen on (or lets it go off) while the activity shows. */
    public static void keepScreenOn(Activity activity, boolean on) {
        activity.runOnUiThread(() -> {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /** Keeps the last login form (roomID, account, password, server, lang, visitorFlag). */
    public static void setLoginData(Context context, JSONObject data) {
        context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).edit()
                .putString(LOGIN_PREFS, data.toString()).apply();
    }

    /** What setLoginData kept; empty when nothing was saved. */
    public static JSONObject getLoginData(Context context) {
        String data = context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).getString(LOGIN_PREFS, "{}");
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
