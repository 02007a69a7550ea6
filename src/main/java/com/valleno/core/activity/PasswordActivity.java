/*
 * Change-password screen. start passes the current user as a JSON string, and initView(Bundle)
 * reads its id. Tapping confirm runs the input checks in onClick, and only when all pass does
 * editPassword send an editPassword action with the user id and the old and new passwords through
 * ProxyUtil. The reply is parsed as a DataBean: on Success the returned password is saved through
 * SP and the server's message shown, otherwise only the message is shown.
 */
package com.valleno.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.DataBean;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.ToolUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.common.SP;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {
    TextView tvTitle;
    EditText etOldPassword;
    EditText etNewPassword;
    EditText etConfirmPassword;
    Button tvConfirm;
    private Gson gson;
    /**
     * Stays null if the jsonUser text fails to parse, since the JSONException is only printed. A
     * parsed object without an id gives an empty string.
     */
    private String userId;

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        etOldPassword = findViewById(R.id.et_old_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(this);

    }

    public static void start(Context context, String jsonUser) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra("jsonUser", jsonUser);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_password;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initView();
        gson = new Gson();
        initTitle(getString(R.string.change_password));
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("jsonUser"));
            userId = jsonObject.optString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void editPassword() {
        ProxyUtil proxyUtil = new ProxyUtil();
        // The map from getMap is filled in place with the action and fields below before it is
        // sent.
        Map<String, String> map = proxyUtil.getMap(getActivity());
        map.put("action", "editPassword");
        map.put("userID", userId);
        map.put("oldPWD", etOldPassword.getText().toString());
        map.put("newPWD", etNewPassword.getText().toString());
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object bean) {
                LogUtils.i("============A  " + bean.toString());
                if (bean.toString() != null) {
                    DataBean dataBean = gson.fromJson(bean.toString(), DataBean.class);
                    // The comparison is exact and case-sensitive, so only the text Success leads
                    // to saving the password.
                    if (dataBean.getResult().equals("Success")) {
                        showToast(dataBean.getResultInfo());
                        // The saved password is the one the server returns, not the text typed
                        // into the field.
                        SP.savePassword(dataBean.getPassword());
                    } else {
                        showToast(dataBean.getResultInfo());
                    }
                } else {
                    ToolUtil.show(getActivity(), "网络请求失败");
                }
            }

            @Override
            public void onError(String msg) {
                showToast(msg);
            }
        });


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm) {
            // The checks run in order and stop at the first failure, each with its own message.
            // Old, new and confirm must all be non-empty by Utils.isUnEmpty, new must equal
            // confirm, and then both old and new need six or more characters.
            if (Utils.isUnEmpty(etOldPassword.getText().toString())) {
                if (Utils.isUnEmpty(etNewPassword.getText().toString())) {
                    if (Utils.isUnEmpty(etConfirmPassword.getText().toString())) {
                        if (etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                            // length() > 5 means six or more characters, so 12345 is rejected and
                            // 123456 passes. The confirm field needs no length check because it
                            // already equals the new password.
                            if (etOldPassword.getText().toString().length() > 5 && etNewPassword.getText().toString().length() > 5) {
                                editPassword();
                            } else {
                                showToast(getString(R.string.or_more));
                            }
                        } else {
                            showToast(getString(R.string.please_enter_the_same_password));
                        }
                    } else {
                        showToast(getString(R.string.confirm_password));
                    }
                } else {
                    showToast(getString(R.string.new_password));
                }
            } else {
                showToast(getString(R.string.old_password));
            }
        }

    }
}
