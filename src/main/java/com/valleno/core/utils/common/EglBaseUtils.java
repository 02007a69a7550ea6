package com.valleno.core.utils.common;

import android.app.Application;
import android.content.Context;

import com.valleno.core.utils.AppManager;

/**
 * Holds the application context that the conference SDK and the app's helpers (SP, the logs)
 * need; App.onCreate hands it over. The SDK stand-in draws nothing, so there is no EGL context
 * to make here.
 */
public class EglBaseUtils {

    private Context context;

    public static EglBaseUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final EglBaseUtils INSTANCE = new EglBaseUtils();
    }

    private EglBaseUtils() {
    }

    /** Keeps the application context and lets AppManager follow the app's activities. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        AppManager.getInstance().init((Application) this.context);
    }

    public Context getContext() {
        return context;
    }
}
