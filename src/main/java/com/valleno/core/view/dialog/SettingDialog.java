/*
 * Builds a dialog of two switches seeded from a user JSON string, and posts an EventUserList on
 * the default EventBus each time a switch is toggled. builder() inflates the view, fills both
 * switches, wires them and creates the Dialog. show() and dismiss() do nothing until builder() has
 * run, because both skip a null dialog.
 */
package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import com.valleno.core.R;
import com.valleno.core.event.EventUserList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "setting" item of the more menu: switches for publishing video and audio. Each change is
 * posted at once as EventUserList 11 (video) or 12 (audio), which HomeActivity sends as editUser.
 */
public class SettingDialog {
    private Context context;
    private Dialog dialog;
    private Switch sw_video;
    private Switch sw_audio;

    public SettingDialog(Context context) {
        this.context = context;
    }

    /**
     * The switches start from the user's publishVideo/publishAudio; only "0" means off.
     */
    public SettingDialog builder(String jsonUser) {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_more_setting, null);
        sw_video = v.findViewById(R.id.sw_video);
        sw_audio = v.findViewById(R.id.sw_audio);
        // If jsonUser is not valid JSON, the exception is only printed and both switches keep the
        // layout's default state. A missing key reads as "" and so counts as on.
        try {
            JSONObject user = new JSONObject(jsonUser);
            sw_video.setChecked(!"0".equals(user.optString("publishVideo")));
            sw_audio.setChecked(!"0".equals(user.optString("publishAudio")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listeners are attached after setChecked, so seeding the switches posts no event.
        // Both events carry audio as the second argument and video as the third, and each reads
        // the other switch's current state.
        sw_video.setOnCheckedChangeListener((b, checked) ->
                EventBus.getDefault().post(new EventUserList(11, sw_audio.isChecked(), checked, true)));
        sw_audio.setOnCheckedChangeListener((b, checked) ->
                EventBus.getDefault().post(new EventUserList(12, checked, sw_video.isChecked(), true)));
        // Cancel only closes the dialog; any toggles already posted stay sent.
        v.findViewById(R.id.tv_no).setOnClickListener(v1 -> dismiss());

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
