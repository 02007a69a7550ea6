package com.valleno.core.activity;

import com.valleno.core.utils.LogUtils;

import io.socket.emitter.Emitter;

/**
 * Disconnect only logs; no state changes here.
 */
class HomeActivity$9 implements Emitter.Listener {
    final HomeActivity activity;

    HomeActivity$9(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        LogUtils.i("tc99===============EVENT_DISCONNECT   " + args[0]);
    }
}
