/*
 * Three proxy calls run as a chain, each started from the previous one's Success: roomList from
 * initData, roomInfo from transfer and login from login. The extras read in initView feed the
 * chain: roomID selects the room list, while httpsServer, httpsProxy and type go to
 * HomeActivity.start unchanged. A reply whose result is not "Success", or an error callback, ends
 * in a toast and finish(). In transfer and login, a reply that is not JSON ends in finish() alone.
 */
package com.valleno.core.activity;

import android.os.Bundle;

import com.google.gson.Gson;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.TransferRoomBean;
import com.valleno.core.event.EventUserList;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.JsonUtils;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.common.SP;
import com.valleno.core.view.dialog.TransferRoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Moving to another room, started by cmdUser transferRoom. The rooms come from the proxy
 * ("roomList") and are offered in TransferRoomDialog. Choosing one leaves the current room
 * (EventUserList 1000), logs in to the chosen room through the proxy as DomainManger does
 * (roomInfo, then login with the saved account, or as a visitor without one) and joins it.
 */
public class TransferRoomActivity extends BaseActivity {
    /**
     * Current room's id; 0 when the intent has no roomID extra.
     */
    private int roomID;
    /**
     * httpsServer, httpsProxy and type are not used here except to be passed to HomeActivity.start
     * after login.
     */
    private String httpsServer;
    private String httpsProxy;
    private int type;
    /**
     * Shared by all three calls; each one starts from getMap(this) and then sets its own action
     * and roomID.
     */
    private final ProxyUtil proxyUtil = new ProxyUtil();

    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_transfer_room;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        roomID = getIntent().getIntExtra("roomID", 0);
        httpsServer = getIntent().getStringExtra("httpsServer");
        httpsProxy = getIntent().getStringExtra("httpsProxy");
        type = getIntent().getIntExtra("type", 0);
    }

    @Override
    protected void initData() {
        Map<String, String> map = proxyUtil.getMap(this);
        map.put("action", "roomList");
        map.put("roomID", roomID + "");
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object o) {
                // The result check is exact and case-sensitive; anything but "Success" goes to
                // fail, which shows resultInfo and closes.
                TransferRoomBean bean = new Gson().fromJson(o.toString(), TransferRoomBean.class);
                if (!"Success".equals(bean.getResult())) {
                    fail(o.toString());
                    return;
                }
                TransferRoomDialog dialog = new TransferRoomDialog(TransferRoomActivity.this);
                dialog.setList(bean.getRoomList());
                dialog.builder();
                // The dialog reports a name and an id; only the id is used to pick the new room.
                dialog.setOnClickListener((name, id) -> transfer(id));
                dialog.show();
            }

            @Override
            public void onError(String error) {
                showToast(error);
                finish();
            }
        });
    }

    private void transfer(int id) {
        // HomeActivity leaves the room and finishes.
        EventBus.getDefault().post(new EventUserList(1000, "", null));
        // The leave event is posted before roomInfo is asked for, so the old room is already left
        // if the lookup or the login then fails.
        Map<String, String> map = proxyUtil.getMap(this);
        map.put("action", "roomInfo");
        map.put("roomID", id + "");
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object o) {
                try {
                    JSONObject reply = new JSONObject(o.toString());
                    if ("Success".equals(reply.optString("result"))) {
                        // The room JSON built from ConstUtil.roomObject() and the reply's room
                        // goes to login, which stores it through ConstUtil.setSP and gives it to
                        // HomeActivity.
                        login(id, JsonUtils.resJsonObject(ConstUtil.roomObject(), reply.optJSONObject("room")));
                    } else {
                        fail(o.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                showToast(error);
                finish();
            }
        });
    }

    private void login(int id, JSONObject jsonRoom) {
        String account = SP.getAccount();
        Map<String, String> map = proxyUtil.getMap(this);
        map.put("action", "login");
        map.put("roomID", id + "");
        map.put("account", account);
        map.put("password", SP.getPassword());
        // visitorFlag is "0" when Utils.isUnEmpty(account) holds and "1" otherwise, so a user with
        // no saved account joins as a visitor.
        map.put("visitorFlag", Utils.isUnEmpty(account) ? "0" : "1");
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object o) {
                try {
                    JSONObject reply = new JSONObject(o.toString());
                    if ("Success".equals(reply.optString("result"))) {
                        JSONObject jsonUser = reply.optJSONObject("user");
                        SP.saveRoomId(id + "");
                        // The app version name is put into the user before ConstUtil.userObject
                        // shapes it.
                        jsonUser.put("version", Utils.getAppVersionName(getActivity()));
                        jsonUser = ConstUtil.userObject(jsonUser);
                        ConstUtil.setSP(jsonUser, jsonRoom);
                        HomeActivity.start(getActivity(), jsonUser.toString(), jsonRoom.toString(), httpsServer, httpsProxy, true, type);
                        // Closing after the start keeps this screen off the back stack.
                        finish();
                    } else {
                        fail(o.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                showToast(error);
                finish();
            }
        });
    }

    /**
     * Shows the reply's resultInfo and closes.
     */
    private void fail(String reply) {
        try {
            // optString gives "" for a missing resultInfo, so the toast may be empty.
            showToast(new JSONObject(reply).optString("resultInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }
}
