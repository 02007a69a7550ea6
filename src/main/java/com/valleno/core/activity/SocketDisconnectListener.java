/*
 * Logs the first argument of a socket disconnect event; args[0] is read without a length check, so
 * at least one argument is expected.
 */
package com.valleno.core.activity;

import com.valleno.core.utils.LogUtils;

import io.socket.emitter.Emitter;

/**
 * Disconnect only logs; no state changes here.
 */
class SocketDisconnectListener implements Emitter.Listener {
    final HomeActivity activity;

    SocketDisconnectListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        LogUtils.i("tc99===============EVENT_DISCONNECT   " + args[0]);
    }
}
