/*
 * Initialises the EglBaseUtils singleton with the application context when the process starts.
 */
package com.valleno.tcmeeting;

import android.app.Application;

import com.valleno.core.utils.common.EglBaseUtils;

public class App extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        EglBaseUtils.getInstance().init(this);
    }


}
