/*
 * Handles the result of publishing the local camera stream. On success it sets the camera button
 * to its published image and tag and rewires its click to the activity's unpublish action. It then
 * keeps the publication, mutes camera and mic, passes the id to mixStream and tells the server the
 * user is on mic. On failure it restores the unpublished button and shows the error. Both paths
 * reset onMicTime and end with cameraRequestFocus on the UI thread.
 */
package com.valleno.core.activity;

import com.valleno.core.R;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.Publication;

import org.json.JSONException;
import org.json.JSONObject;

class CameraPublishCallback implements ActionCallback<Publication> {
    final HomeActivity activity;

    CameraPublishCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final Publication publication) {
        // The publish has ended: onMic's five-second guard against repeated requests is lifted.
        this.activity.onMicTime = 0;
        // View changes are posted to the UI thread, so the statements after this block run without
        // waiting and can finish before the button is redrawn.
        this.activity.runOnUiThread(() -> {
            if (this.activity.iv_camera != null) {
                this.activity.iv_camera.setEnabled(true);
                this.activity.iv_camera.setImageResource(R.drawable.mhd_btn_cam_1);
                this.activity.iv_camera.setTag("mhd_btn_cam_1");
                // lastCameraTag copies the tag string, so the two must be set together.
                this.activity.lastCameraTag = this.activity.iv_camera.getTag().toString();
                // After a successful publish the same button unpublishes, so the next tap reverses
                // this action.
                this.activity.iv_camera.setOnClickListener(this.activity.unpublish);
            }
            this.activity.cameraRequestFocus();
        });
        PublicationUtils.getInstance().addStreamVoice(publication);
        this.activity.localPublication = publication;
        this.activity.muteCam();
        this.activity.muteMic();
        // The publication id is the only value passed to mixStream. The same id goes out below as
        // sn in the editUser command.
        this.activity.mixStream(publication.id());
        JSONObject object = new JSONObject();

        try {
            // onMic is sent as the string "2", not a number.
            object.put("onMic", "2");
            object.put("sn", publication.id());
            this.activity.sendCmd("editUser", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(final OwtError error) {
        this.activity.onMicTime = 0;
        this.activity.runOnUiThread(() -> {
            if (this.activity.iv_camera != null) {
                this.activity.iv_camera.setEnabled(true);
                // Failure changes image, tag and lastCameraTag but not the click listener, so
                // whatever listener the button had stays attached.
                this.activity.iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
                this.activity.iv_camera.setTag("mhd_btn_cam_0");
                this.activity.lastCameraTag = this.activity.iv_camera.getTag().toString();
            }
            this.activity.showToast("Failed to publish " + error.errorMessage);
            LogUtils.i("\u53d1\u5e03\u5931\u8d25    " + error.errorMessage);
            this.activity.cameraRequestFocus();
        });
    }
}
