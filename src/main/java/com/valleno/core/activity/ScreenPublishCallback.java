/*
 * Handles the result of publishing the screen-share stream. On success it tells the server through
 * editRoom that the room's tab is ss, with this user as sharer and the publication id as ssn. It
 * then sets the share button to its stop image, keeps the publication and sends a hostSyn setTab
 * command for the ss tab. On failure it resets the button and stops and drops the screen capturer
 * and stream.
 */
package com.valleno.core.activity;

import com.valleno.core.R;
import com.valleno.core.utils.common.SP;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.Publication;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenPublishCallback implements ActionCallback<Publication> {
    final HomeActivity activity;

    ScreenPublishCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Publication publication) {
        JSONObject roomObject = new JSONObject();

        try {
            roomObject.put("tab", "ss");
            roomObject.put("userID", SP.getUserId());
            roomObject.put("ssUserID", SP.getUserId());
            roomObject.put("ssn", publication.id());
            this.activity.sendCmd("editRoom", roomObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.activity.runOnUiThread(() -> {
            if (this.activity.iv_share_video != null) {
                this.activity.iv_share_video.setEnabled(true);
                this.activity.iv_share_video.setImageResource(R.drawable.mhd_btn_ss_0);
                // The tag records the button state: un after a successful share, open after a
                // failure.
                this.activity.iv_share_video.setTag("un");
            }
        });
        this.activity.screenPublication = publication;
        JSONObject synObject = new JSONObject();

        try {
            synObject.put("roomNav", "tabs");
            synObject.put("act", "setTab");
            synObject.put("tab", "ss");
            this.activity.sendCmd("hostSyn", synObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(OwtError error) {
        this.activity.runOnUiThread(() -> {
            if (this.activity.iv_share_video != null) {
                this.activity.iv_share_video.setTag("open");
                this.activity.iv_share_video.setEnabled(true);
                this.activity.iv_share_video.setImageResource(R.drawable.mhd_btn_ss_1);
            }
        });
        // Capture is stopped before the capturer is disposed, and both references are then nulled
        // so no active share remains. Both fields must be non-null on entry, or these calls throw.
        this.activity.screenCapturer.stopCapture();
        this.activity.screenCapturer.dispose();
        this.activity.screenCapturer = null;
        this.activity.screenStream.dispose();
        this.activity.screenStream = null;
    }
}
