package com.valleno.core.activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.event.EventUserList;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.AppManager;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.DateUtils;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.common.SP;
import com.valleno.core.utils.common.SPHelper;
import com.valleno.core.view.dialog.SignInDialog;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.core.view.dialog.VoteDialog;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.Publication;

import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Conference screen. It holds room and user JSON, the socket, and the local publication, and it
 * routes key presses, panel switches, rollcall and vote messages.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener {



    @Override
    public void onRenderer(SurfaceViewRenderer mixedRenderer, SurfaceViewRenderer sipRenderer) {
        // The renderers are stored before subscribeStreams() runs, so they are in place when it is
        // called.
        this.mixedRenderer = mixedRenderer;
        this.sipRenderer = sipRenderer;
        if (videoFragment != null && mListUser != null) {
            videoFragment.userList(mListUser, roomMaxUsers);
        }
        subscribeStreams();
    }


    /**
     * 监听点击返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes any open panels instead of leaving.
            if (isImmobilization()) {
                videoFragment.hideAllFragment();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // While the sliding menu is open, back is consumed and only the timestamp is
                // updated, at most once per second.
                if (slidingMenuToggleStatus) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mSlidingMenuTime > 1000) {
                        mSlidingMenuTime = System.currentTimeMillis();
                    }
                    return true;
                }
                // Two back presses within 2000 ms exit the app. The first press only shows a hint
                // and records the time.
                if (System.currentTimeMillis() - mExitTime > 2000) {
                    showToast(getString(R.string.exit_back));
                    mExitTime = System.currentTimeMillis();
                } else {
                    AppManager.getInstance().AppExit();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            //点击切换
            if (jsonRoom != null && jsonUser != null) {
                // With pollingFlag "1" only a server-type user may toggle the mic. Without polling
                // anyone may. Toggling on is blocked when limitOnMic is "1".
                if ("1".equals(jsonRoom.optString("pollingFlag"))) {
                    if (ConstUtil.isServer.equals(jsonUser.optString("userType"))) {
                        if ("mhd_btn_cam_1".equals(iv_camera.getTag())) {
                            downMic();
                        } else {
                            if (!jsonRoom.optString("limitOnMic").equals("1")) {
                                rpV();
                            }
                        }
                    }
                } else {
                    if ("mhd_btn_cam_1".equals(iv_camera.getTag())) {
                        downMic();
                    } else {
                        if (!jsonRoom.optString("limitOnMic").equals("1")) {
                            rpV();
                        }

                    }
                }
            }
            // Menu is always consumed, even when room or user data is missing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private LinearLayout fragment_container;
    /**
     * 发送消息
     */
    @Override
    public void chat() {
        // Panels open only while the video fragment is visible. Otherwise a connServer toast is
        // shown. Unlike the other panel openers, chat sends no handler message 1.
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 0, "");
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    @Override
    public void roomSettings() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 1, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }


    @Override
    public void vote() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 2, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    @Override
    public void polling() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 4, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initSendView(int sdkInt) {
        // The argument is used unchanged as the handler message code.
        handler.sendEmptyMessage(sdkInt);
    }


    /**
     * 点名
     */
    final void initRollcall(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject jsonObject = json.optJSONObject("o");
            // Only "start" is acted on. rcLen must parse as a long, and the catch covers only
            // malformed JSON.
            String act = jsonObject.optString("act", "-1");
            if (act.equals("start")) {//开始签到
                String rcLen = jsonObject.optString("rcLen");//点名时长
                String rcTime = jsonObject.optString("rcTime");//创建时间
                String rollcallID = jsonObject.optString("rollcallID");//点名id
                initSignInDialog(Long.parseLong(rcLen), rcTime, rollcallID);
            } else if (act.equals("sign")) {//签到者

            } else if (act.equals("end")) {//结束签到

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SignInDialog signInDialog;

    private void initSignInDialog(final long time, final String rcTime, final String rollcallID) {
        // Dialog work is posted to the UI thread so this can be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signInDialog = new SignInDialog(HomeActivity.this).builder();
                signInDialog.initTime(time);
                signInDialog.setClear(false);
                signInDialog.setOnListCkListener(new SignInDialog.OnListCkListener() {
                    @Override
                    public void onCkListener() {
                        initSign("sign", "", "");
                        rollcallProxy(rollcallID);
                    }
                });
                signInDialog.show();
                // The log proxy is called after the dialog is shown.
                saveRollcallLogProxy(rollcallID);
            }
        });
    }

    private void saveRollcallLogProxy(final String rollcallID) {
        // Both rollcall proxy calls run only when saveRollcallFlag is "1". Their results are
        // ignored.
        if ("1".equals(((HomeActivity) getActivity()).jsonRoom.optString("saveRollcallFlag"))) {
            ProxyUtil proxyUtil = new ProxyUtil();
            Map<String, String> map = proxyUtil.getMap(getActivity());
            map.put("action", "saveRollcallLog");
            map.put("roomID", SP.getRoomId());
            map.put("userID", SP.getUserId());
            map.put("account", SP.getAccount());
            map.put("password", SP.getPassword());
            map.put("rollcallID", rollcallID);
            proxyUtil.proxy("", map, new IBeanCallback() {
                @Override
                public void Success(Object bean) {

                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    private void rollcallProxy(final String rollcallID) {
        if ("1".equals(((HomeActivity) getActivity()).jsonRoom.optString("saveRollcallFlag"))) {
            ProxyUtil proxyUtil = new ProxyUtil();
            Map<String, String> map = proxyUtil.getMap(getActivity());
            map.put("action", "rollcall");
            map.put("roomID", SP.getRoomId());
            map.put("userID", SP.getUserId());
            map.put("account", SP.getAccount());
            map.put("password", SP.getPassword());
            map.put("rollcallID", rollcallID);
            proxyUtil.proxy("", map, new IBeanCallback() {
                @Override
                public void Success(Object bean) {

                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    public void initSign(String act, String rcLen, String rollcallID) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "rollcall");
            json.put("roomID", jsonRoom.optString("id"));
            json.put("userID", jsonUser.optString("id"));
            json.put("userName", jsonUser.optString("name"));

            JSONObject data = new JSONObject();
            data.put("act", act);
            data.put("rcLen", rcLen);
            data.put("rollcallID", rollcallID);
            json.put("o", data);

            LogUtils.i("tc99   签到  " + json.toString());
            // Without a socket the command is dropped silently. jsonUser must already be set.
            if (socket != null) {
                socket.emit("sendCmd", json);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 编辑用户名
     * 头像
     */
    private void editNicknameImage(String name, String headImg) {
        JSONObject data = new JSONObject();
        try {
            // Only non-empty fields are sent, and they are copied into jsonUser so the local copy
            // matches. editUser is sent even when both are empty.
            if (Utils.isUnEmpty(name)) {
                data.put("name", name);
                jsonUser.put("name", name);
            }
            if (Utils.isUnEmpty(headImg)) {
                data.put("headImg", headImg);
                jsonUser.put("headImg", headImg);
            }
            sendCmd("editUser", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private boolean slidingMenuToggleStatus = false;
    private long mExitTime;//标记第一次点击返回键的发生的时间
    private long mSlidingMenuTime;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so getIntent() below reads the new intent, not the one that first
        // started the activity.
        setIntent(intent);
        if (getIntent().getBooleanExtra("BOOLEAN_PARAM", false)) {
            if (intent != null) {
                try {
                    // Each field is replaced only when its extra is present. Otherwise the
                    // previous value is kept.
                    if (intent.getExtras().getString("jsonUser") != null) {
                        jsonUser = new JSONObject(intent.getExtras().getString("jsonUser"));//用户信息
                    }
                    if (intent.getExtras().getString("jsonRoom") != null) {
                        jsonRoom = new JSONObject(intent.getExtras().getString("jsonRoom"));//房间信息
                    }
                    if (intent.getExtras().getString("httpsProxy") != null) {
                        httpsProxy = intent.getExtras().getString("httpsProxy");//https代理服务器地址
                    }
                    if (intent.getExtras().getString("httpsServer") != null) {
                        httpsServer = intent.getExtras().getString("httpsServer");//https服务器地址
                    }
                    LogUtils.i("  重新创建失败  AA  " + intent.getExtras().getString("httpsServer"));
                    // The reset clock and the room timer start before the conference client is
                    // rebuilt and the room is joined.
                    baseTimer = SystemClock.elapsedRealtime();

                    initTime();

                    initConferenceClient();

                    joinRoom();

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.i("  重新创建失败  " + e.toString());
                }


            }
            LogUtils.i(" 重新创建 ");
        }
        LogUtils.i(" onNewIntent重新创建 ");
    }

    private SurfaceViewRenderer mixedRenderer;
    private SurfaceViewRenderer sipRenderer;
    public JSONObject jsonRoom = new JSONObject();
    public JSONObject jsonUser;
    public String httpsServer = "";
    public String httpsProxy = "";
    public List<UsersBean> mListUser = new ArrayList<>();

    final void initRoomName(final JSONObject jsonRoom) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roomMaxUsers = jsonRoom.optString("roomMaxUsers");
                roomName = jsonRoom.optString("roomName");
                if (!"".equals(roomName) && roomName.length() > 10) {
                    roomName = roomName.substring(0, 10) + "...";
                }
                // hideUsers is read from the jsonRoom field, not from the argument. The count
                // shown is the last stored number.
                if ("1".equals(HomeActivity.this.jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
                    tv_title_num.setText(roomName);
                } else {
                    tv_title_num.setText(roomName + "(" + number + "/" + roomMaxUsers + ")");
                }
            }
        });

    }

    final void initNumBer(final int number) {
        // For a non-admin user in a room with hideUsers "1", the count is neither shown nor stored
        // in number.
        if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roomMaxUsers == null) {
                    roomMaxUsers = "";
                }
                if (roomName == null) {
                    roomName = "";
                }
                // Truncation keeps the first 10 characters plus "...". So "ABCDEFGHIJKL" becomes
                // "ABCDEFGHIJ...". Running it again on that 13-character result gives the same
                // string, so repeat calls are harmless.
                if (!"".equals(roomName) && roomName.length() > 10) {
                    roomName = roomName.substring(0, 10) + "...";
                }
                if (mListUser != null) {
                    // -1 means "use the size of mListUser". Any other value is shown as given.
                    // Either way the value is stored in this.number.
                    if (number == -1) {
                        tv_title_num.setText(roomName + "(" + mListUser.size() + "/" + roomMaxUsers + ")");
                        HomeActivity.this.number = mListUser.size();

                    } else {
                        tv_title_num.setText(roomName + "(" + number + "/" + roomMaxUsers + ")");
                        HomeActivity.this.number = number;
                    }
                }
            }
        });
    }

    public ImageButton iv_camera;
    private TextView tv_title_num;
    private CountDownTimer timer;
    private VoteDialog voteDialog;
    private long countDownCall;
    private Map<String, String> map = new HashMap<>();
    private long baseTimer;


    private void initTime() {
        Timer timer = new Timer();
        // Runs timerTask every 1000 ms, starting now. The Timer is local and not kept, so only
        // timerTask.cancel() stops the ticks.
        timer.scheduleAtFixedRate(timerTask, new Date(), 1000);
    }

    private String roomMaxUsers = "";
    public String roomName = "";

    TimerTask timerTask = new OtTask();

    private void checkRoomTime() {
        String endTime = ConstUtil.trimNull(jsonRoom.optString("endTime"));//房间保留时间
        String endTipTime = ConstUtil.trimNull(jsonRoom.optString("endTipTime"));
        if (!"".equals(endTime)) {
            // Remaining seconds are the gap from now to endTime plus the offset in
            // SP.getDifferTime(). For example, a 310 s gap with a -10 offset gives 300.
            long time = Long.parseLong(DateUtils.getDifferSecond(DateUtils.getTimeSecond(), endTime)) + Long.parseLong(SP.getDifferTime());
            // The warning fires only on the tick where the remaining time equals endTipTime
            // exactly. With one tick per second it shows once. At time below 1 the task stops and
            // the room is left.
            if (!"".equals(endTipTime) && time == Long.parseLong(endTipTime)) {
                showToast(getString(R.string.will_end_room, endTipTime));
            } else if (time < 1) {
                timerTask.cancel();
                showToast(getString(R.string.end_room));
                leaveRoom("", true);
            }
        }
    }

    boolean isCameraOpen = true;


    private void audio() {
        // The mic toggle runs on the UI thread. The video track is then muted or unmuted to match
        // isCameraOpen, and this step is skipped without a publication.
        runOnUiThread(() -> {
            muteMic();
        });
        if (!isCameraOpen) {
            if (localPublication != null) {
                localPublication.mute(MediaConstraints.TrackKind.VIDEO, new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onFailure(OwtError error) {

                    }
                });
            }
        } else {
            if (localPublication != null) {
                localPublication.unmute(MediaConstraints.TrackKind.VIDEO, new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onFailure(OwtError error) {

                    }
                });
            }
        }
    }

    /**
     * 启动心跳包
     */
    private void startBeat() {
        // Heartbeat message 6 is posted only when the room has beat "1" and the user is not an
        // admin.
        if ("1".equals(jsonRoom.optString("beat")) && !ConstUtil.isAdmin.equals(SP.getUserType())) {
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
        }
    }

    final void initVote(JSONObject jsonObject) {
        // Expects an "o" object in the message. Without "act" nothing happens.
        JSONObject json = jsonObject.optJSONObject("o");
        if (json.has("act")) {
            if (json.optString("act").equals("createVote")) {//创建投票
                if (videoFragment != null) {
                    videoFragment.initStartVote(jsonObject);
                }
                initVoteDialog(jsonObject.toString(), false);
            } else if (json.optString("act").equals("okVote")) {//投票
                if (videoFragment != null) {
                    videoFragment.initStartVote(jsonObject);
                }
            } else if (json.optString("act").equals("endVote")) {
                // With votingResults "1", every receiver replaces its vote dialog with the result
                // view. Otherwise only the user whose id equals voteUserID does. Any open dialog
                // is dismissed first so only one is shown.
                if (json.optString("votingResults", "0").equals("1")) {//本人及管理员可见投票结果
                    if (voteDialog != null) {
                        voteDialog.dismiss();
                    }
                    initVoteDialog(jsonObject.toString(), true);
                } else {//显示投票结果
                    JSONObject voteObject = json.optJSONObject("vote");
                    String voteUserID = voteObject.optString("voteUserID", "-1");
                    if (SP.getUserId().equals(voteUserID)) {
                        if (voteDialog != null) {
                            voteDialog.dismiss();
                        }
                        initVoteDialog(jsonObject.toString(), true);
                    }
                }
            }
        }
    }


    public void initShareScreen() {
        if (videoFragment != null && videoFragment.isVisible()) {
            // Only this opener posts switchFragment to the UI thread. It also clears the
            // container's click listener.
            getActivity().runOnUiThread(() -> {
                videoFragment.switchFragment(true, 5, "");
            });
            handler.sendEmptyMessage(1);
            fragment_container.setOnClickListener(null);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    VideoFragment videoFragment;

    private Socket socket;

    /**
     * 设置白板文件
     */
    public void initWbFile(String path, JSONObject wbFile, int wbFilePages) {
        LogUtils.i(" 白板urlsetWbFile  " + path);
        // If checkWbType does not accept the extension, the path is rewritten to an image. For
        // example, "doc/a.xyz" becomes "doc/a_1.png".
        if (!Utils.checkWbType(path.substring(path.lastIndexOf(".") + 1))) {
            path = path.substring(0, path.lastIndexOf(".")) + "_1.png";
        }
        SPHelper sp = new SPHelper(this, "whiteBoard");
        float wbAlpha = Float.valueOf(sp.getString("wbAlpha", "1"));
        // An alpha below 1 is reset to 1, both in preferences and in the board, before the new
        // file is shown.
        if (wbAlpha < 1) {
            sp.save(new SPHelper.ContentValue("wbAlpha", "1"),
                    new SPHelper.ContentValue("wbAlphaPosition", 0));
            videoFragment.doJs("setWbAlpha", 1);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("wbFile", wbFile);
            json.put("wbFilePages", setWebFilePages(wbFilePages));
            json.put("wbImage", path);
            json.put("wbLoadCount", "1");
            json.put("rotate", 0);
            // The local board gets the file before editRoom is sent. The image is loaded last.
            videoFragment.wbFile(json);
            sendCmd("editRoom", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setWbFile(path);
    }

    private JSONArray setWebFilePages(int page) {
        JSONArray jsonArray = new JSONArray();
        // Page counts of 0 or 1 give an empty array. 3 gives [1,2,3].
        if (page > 1) {
            for (int i = 0; i < page; i++) {
                jsonArray.put((i + 1));
            }
        }
        return jsonArray;
    }

    /**
     * 加载白板 图片
     */
    private void setWbFile(String path) {
        videoFragment.doJs("setCanvasImage", path);
    }


    public void initTime(final long expirationDate) {//过期时间
        // expirationDate is in seconds. For example, 30 gives a 30000 ms countdown with 1 s ticks.
        timer = new CountDownTimer(expirationDate * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Holds the whole seconds left, truncated, so 29500 ms becomes 29.
                countDownCall = millisUntilFinished / 1000;
            }

            @Override
            public void onFinish() {
                countDownCall = 0;
                EventBus.getDefault().post(new EventUserList(4, "", "", false, 0L));
            }
        };
        timer.start();
    }

    public int number;


    public void initPush() {
        if (videoFragment != null && videoFragment.isVisible()) {
            // Each opener passes its own panel index to switchFragment, then sends handler message
            // 1.
            videoFragment.switchFragment(true, 6, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initPull() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 9, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initNote() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 10, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initSipSetting() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 16, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initRollcall() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 12, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initHandwrite() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 7, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initPlayer() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 11, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initFeedback(String item) {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 13, item);
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initReviewMeeting() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 14, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initHorn() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 15, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    Publication localPublication;


}
