package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.valleno.core.R;
import com.valleno.core.event.EventUserList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "userInfo" item of the more menu: the user's name and avatar URL. OK posts them as
 * EventUserList 5, which HomeActivity sends as editUser (empty fields are left out there).
 */
public class UserInfoDialog {
    private Context context;
    private Dialog dialog;
    private EditText et_name;
    private EditText et_image;

    public UserInfoDialog(Context context) {
        this.context = context;
    }

    /**
     * The fields start with the user's name and headImg.
     */
    public UserInfoDialog builder(String jsonUser) {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_more_user_info, null);
        et_name = v.findViewById(R.id.et_name);
        et_image = v.findViewById(R.id.et_image);
        try {
            JSONObject user = new JSONObject(jsonUser);
            et_name.setText(user.optString("name"));
            et_image.setText(user.optString("headImg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        v.findViewById(R.id.tv_no).setOnClickListener(v1 -> dismiss());
        v.findViewById(R.id.tv_yes).setOnClickListener(v1 -> {
            EventBus.getDefault().post(new EventUserList(5, et_name.getText().toString().trim(),
                    et_image.getText().toString().trim(), false, 0L));
            dismiss();
        });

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
