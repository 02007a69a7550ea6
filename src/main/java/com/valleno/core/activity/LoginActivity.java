package com.valleno.core.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.DomainManger;
import com.valleno.core.utils.DomainUtils;
import com.valleno.core.utils.ToolUtil;
import com.valleno.core.view.dialog.UpdateDialog;

import org.json.JSONObject;

/**
 * The login form: server, room ID, account, password and the visitor switch, filled with the
 * last login. Logging in first reads the server's domain.xml (a message when it cannot be
 * reached; the upgrade notice, once, when it says so: the next tap goes on), then hands the form
 * to DomainManger, which shows the server's answer and opens the room.
 */
public class LoginActivity extends BaseActivity {

    private EditText etServer, etRoomId, etAccount, etPassword;
    private Switch swVisitor;
    private boolean updateShown;

    /** Opens the login screen; msg (may be "", or a string's name) says why the user was sent back. */
    public static void start(Context context, int type, String msg) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_login;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initTitle(getString(R.string.login_title));
        etServer = findViewById(R.id.et_server);
        etRoomId = findViewById(R.id.et_room_id);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        swVisitor = findViewById(R.id.sw_visitor);
        findViewById(R.id.btn_login).setOnClickListener(v -> login());

        String msg = getIntent().getStringExtra("msg");
        if (!TextUtils.isEmpty(msg)) {
            TextView tvMessage = findViewById(R.id.tv_login_message);
            // A message that names a string (a refusal's cmd) shows that string.
            int named = getResources().getIdentifier(msg, "string", getPackageName());
            tvMessage.setText(named != 0 ? getString(named) : msg);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData() {
        JSONObject data = ToolUtil.getLoginData(this);
        etServer.setText(data.optString("server"));
        etRoomId.setText(data.optString("roomID"));
        etAccount.setText(data.optString("account"));
        etPassword.setText(data.optString("password"));
        swVisitor.setChecked("1".equals(data.optString("visitorFlag")));
    }

    private void login() {
        String server = etServer.getText().toString().trim();
        String roomID = etRoomId.getText().toString().trim();
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        String visitorFlag = swVisitor.isChecked() ? "1" : "0";
        ConstUtil.DOMAIN = server;
        new Thread(() -> {
            boolean reached = DomainUtils.getInstance().isBean(server);
            runOnUiThread(() -> {
                if (!reached) {
                    showToast(getString(R.string.login_unreachable));
                    return;
                }
                // The notice shows once, instead of the room: the room would cover it.
                if (DomainUtils.getInstance().isUpgrade() && !updateShown) {
                    updateShown = true;
                    showUpdate(DomainUtils.getInstance().getRemark());
                    return;
                }
                DomainManger.getInstance().getDomainXml(this, getFragmentManager(), server, visitorFlag, roomID, account, password);
            });
        }).start();
    }

    /** The upgrade notice; its button opens the site in a browser. */
    private void showUpdate(String remark) {
        UpdateDialog dialog = new UpdateDialog(this).builder().setMessage(remark).setCancelableNo(true);
        dialog.setOnClickListener(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstUtil.httpRoot))));
        dialog.show();
    }
}
