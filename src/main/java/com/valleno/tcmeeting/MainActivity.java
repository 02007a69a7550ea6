/*
 * Entry activity that collects meeting join details, then either starts the domain lookup or falls
 * back to login. initView sets a default domain and posts a delayed message. Half a second later
 * the handler reads server, room, account, password and visitor flag from intent extras. It lets a
 * custom-scheme URL query override them, checks that they are complete, and passes them to
 * DomainManger.
 */
package com.valleno.tcmeeting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valleno.core.activity.LoginActivity;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.DomainManger;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    @Override
    protected void initWindow() {

        window();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Default domain, replaced by the received server once the parameters pass the
        // completeness check.
        ConstUtil.DOMAIN = "203.0.113.10:99";

        // Message 0 is the only one the handler acts on; the join logic runs 500 ms after the view
        // is set up.
        handler.sendEmptyMessageDelayed(0, 500);

    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_main;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Extras are read first, so a URL query can replace them one field at a time.
                String server = ConstUtil.trimNull(getIntent().getStringExtra("server"));
                String roomID = ConstUtil.trimNull(getIntent().getStringExtra("roomID"));
                String account = ConstUtil.trimNull(getIntent().getStringExtra("account"));
                String password = ConstUtil.trimNull(getIntent().getStringExtra("password"));
                String visitorFlag = ConstUtil.trimNull(getIntent().getStringExtra("visitorFlag"));
                if (null != getIntent().getScheme() && null != getIntent().getData()) {
                    // Only these two schemes are accepted; any other scheme keeps the extras
                    // unchanged.
                    if ("com.valleno.tcmeeting".equals(getIntent().getScheme()) || "tcmeeting".equals(getIntent().getScheme())) {
                        String urlQuery = getIntent().getData().getQuery();
                        if (null != urlQuery && !"".equals(urlQuery)) {
                            JSONObject roomJson = ConstUtil.urlObject(urlQuery);
                            // URL values override only when the query has a "flag" key, and each
                            // field is replaced only if its own key is present. Otherwise the
                            // extra is kept.
                            if (roomJson.has("flag")) {
                                if (roomJson.has("server")) {
                                    server = ConstUtil.trimNull(roomJson.optString("server"));
                                }
                                if (roomJson.has("roomID")) {
                                    roomID = ConstUtil.trimNull(roomJson.optString("roomID"));
                                }
                                if (roomJson.has("account")) {
                                    account = ConstUtil.trimNull(roomJson.optString("account"));
                                }
                                if (roomJson.has("password")) {
                                    password = ConstUtil.trimNull(roomJson.optString("password"));
                                }
                                if (roomJson.has("visitorFlag")) {
                                    visitorFlag = ConstUtil.trimNull(roomJson.optString("visitorFlag"));
                                }
                            }
                        }
                    }
                }

                // && binds tighter than ||, so an empty server or room ID always leads to login,
                // while an empty account or password leads to login only when visitorFlag is also
                // empty. Example: server "s", roomID "1", account "", visitorFlag "1" passes as a
                // visitor.
                if ("".equals(server) || "".equals(roomID) || ("".equals(account) || "".equals(password)) && "".equals(visitorFlag)) {
                    LoginActivity.start(getBaseContext(), -1,"");
                    MainActivity.this.finish();
                    return;
                }
                ConstUtil.DOMAIN = server;
                // The callback finishes this activity whatever code and result it receives.
                DomainManger.getInstance().getDomainXml(getActivity(), getFragmentManager(), server, visitorFlag, roomID, account, password, (code, result) -> {
                    finish();
                });
            }
        }
    };

}
