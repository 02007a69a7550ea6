package com.valleno.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valleno.core.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the app's live activities (it follows them once init has run, from App's start) so it can
 * close them all, and sends a user back to the login screen with the reason.
 */
public class AppManager {

    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final AppManager INSTANCE = new AppManager();
    }

    private AppManager() {
    }

    /** Starts following the application's activities. */
    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /** Opens the login screen showing cmd (why the user was sent back) and closes activity. */
    public void reLogin(Activity activity, int type, String cmd) {
        LoginActivity.start(activity, type, cmd);
        activity.finish();
    }

    /** Closes every activity of the app. */
    public void AppExit() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
