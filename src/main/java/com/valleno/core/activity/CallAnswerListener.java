/*
 * Handles the two buttons of the incoming-call dialog. Either choice pauses the activity's media
 * player, then sends the caller a cmdUser command with act set to agreeCall or refuseCall. A JSON
 * failure is only printed, and then nothing is sent.
 */
package com.valleno.core.activity;

import com.valleno.core.view.dialog.CallDialog;

import org.json.JSONException;
import org.json.JSONObject;

class CallAnswerListener implements CallDialog.OnListCkListener {
    final HomeActivity activity;
    final String userId;

    CallAnswerListener(HomeActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public void onYesListener() {
        // The pause comes before the reply is built, so the player stops even if the command
        // fails. Nothing in this file restarts it.
        this.activity.mediaPlayer.pause();
        JSONObject object = new JSONObject();

        try {
            object.put("act", "agreeCall");
            this.activity.sendUserObjectCmd("cmdUser", this.userId, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNoListener() {
        this.activity.mediaPlayer.pause();
        JSONObject object = new JSONObject();

        try {
            object.put("act", "refuseCall");
            this.activity.sendUserObjectCmd("cmdUser", this.userId, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
