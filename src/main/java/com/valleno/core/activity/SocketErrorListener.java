/*
 * Socket.IO error listener that tears down the conference session. It sets EVENT_ERROR, logs the
 * error and saves the camera button's tag. It then clears the remote streams, leaves the
 * conference, stops the video layout in use, and finally takes the user off mic and off screen
 * share.
 */
package com.valleno.core.activity;

import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.common.SP;

import io.socket.emitter.Emitter;

class SocketErrorListener implements Emitter.Listener {
    final HomeActivity activity;

    SocketErrorListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        this.activity.EVENT_ERROR = true;

        try {
            LogUtils.i("tc99============EVENT_ERROR   " + ((Exception)args[0]).toString());
        } catch (Exception e) {
            // the first argument is not always an Exception; logging is best effort
        }

        // iv_camera must already be set here. A null tag skips the save and keeps the earlier
        // lastCameraTag.
        if (this.activity.iv_camera.getTag() != null) {
            // lastCameraTag keeps the camera button's tag as it was before teardown.
            this.activity.lastCameraTag = this.activity.iv_camera.getTag().toString();
            LogUtils.i("TAG===============EVENT_ERROR " + this.activity.iv_camera.getTag() + "  lastCameraTag  " + this.activity.lastCameraTag);
        }

        this.activity.remoteStreamsList.clear();
        if (this.activity.conferenceClient != null) {
            this.activity.conferenceClient.leave();
        }

        // getLayout is called with 4. A result of 0 stops the mixed stream through mixedStop, and
        // any other value stops the fragment's video through vStop.
        if (SP.getLayout(4) == 0) {
            this.activity.mixedStop();
        } else {
            this.activity.videoFragment.vStop();
        }

        this.activity.downMic();
        this.activity.downSs();
    }
}
