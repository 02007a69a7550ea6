package com.valleno.core.activity;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.RemotePipeBean;
import com.valleno.core.event.EventUserList;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.BluetoothUtil;
import com.valleno.core.utils.DateUtils;
import com.valleno.core.utils.DownloadUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.core.utils.UrlUtil;
import com.valleno.core.utils.common.SP;
import com.valleno.core.utils.stream.SubscribeUtils;
import com.valleno.core.utils.tts.WhyTTS;
import com.valleno.core.view.dialog.RemotePipeDialog;
import com.valleno.core.view.dialog.VideoLayoutDialog;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.core.view.dialog.VoteDialog;
import com.valleno.core.view.popup.SharePopupWindow;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteMixedStream;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;

import io.socket.client.Socket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Conference screen that owns the conference client, the signalling socket, the local and screen
 * publications, the SIP stream view and the top and bottom control bars.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener {

    private BluetoothUtil bluetoothUtil;
    public ConferenceClient conferenceClient;
    /*监听耳机的广播*/
    private HeadsetPlugReceiver headsetPlugReceiver;
    private RemotePipeDialog remotePipeDialog;
    private CountDownTimer timer;
    private long countDownCall;
    private SharePopupWindow sharePopupWindow;
    public RemoteStream mixedStream;
    /**
     * One worker thread, so stream scans run one at a time in the order they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    //sip合流
    public RemoteStream sipStream;
    public boolean isConfluence = false;
    public boolean LEAVE_ERROR = false;

    public ImageButton iv_camera;
    private ImageButton iv_left;
    private ImageButton iv_right;
    private LinearLayout ll_horizontal;
    private RelativeLayout rl_content;

    Publication localPublication;
    public LocalStream localStream;
    Publication screenPublication;

    private Socket socket;
    VideoFragment videoFragment;
    private VideoLayoutDialog videoLayoutDialog;
    VideoMoreDialog videoMoreDialog;
    private VoteDialog voteDialog;

    //sip视频框
    private SurfaceViewRenderer sipRenderer;
    //sip流订阅---用于关闭
    private Subscription sipSubscription;
    //sip混流订阅---用于关闭
    Subscription sipMixedsipSubscription;

    //主视频
    private SurfaceViewRenderer mixedRenderer;

    ///客户端webrtc
    public void showSipStreamVideo() {
        LogUtils.i("===========显示Sip合流   " + sipStream + "   " + conferenceClient);
        // Nothing happens until both the SIP stream and the client exist.
        if (sipStream == null || conferenceClient == null)
            return;
        // The end observer is registered before subscribing, so when the SIP stream ends both SIP
        // subscriptions are stopped through sipStop.
        sipStream(sipStream);
        LogUtils.i("===========显示Sip合流   " + sipStream.origin() + "   " + sipStream.id());
        //订阅流
        conferenceClient.subscribe(sipStream, null, new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(final Subscription subscription) {
                if (subscription == null) {
                    return;
                }
                // The confluence flag and the stored subscription are set only when a non-null
                // subscription comes back.
                isConfluence = true;
                sipSubscription = subscription;
                if (null != sipRenderer) {
                    sipStream.attach(sipRenderer);
                    // View changes must run on the main thread, so visibility and background are
                    // posted there.
                    getActivity().runOnUiThread(() -> {
                        sipRenderer.setVisibility(View.VISIBLE);
                        // Clearing the background lets the video show; a failed subscribe paints
                        // it black instead.
                        sipRenderer.setBackgroundResource(0);
                        LogUtils.i("===========显示Sip合流   " + sipStream.origin() + "   " + sipStream.id() + "  " + subscription.id + "  " + sipRenderer);
                    });
                }
                // Audio output follows the current speaker setting at the moment the subscription
                // succeeds.
                if (isSpeaker) {
                    PublicationUtils.openSpeaker(subscription);
                } else {
                    PublicationUtils.closeSpeaker(subscription);
                }
            }

            @Override
            public void onFailure(OwtError err) {
                getActivity().runOnUiThread(() -> sipRenderer.setBackgroundResource(R.color.black));
                LogUtils.i("Failed to subscribe " + err.errorMessage);
            }
        });
        // mixedStream is whatever subscribeStreams has found so far; if the SIP stream came
        // earlier in the scan, the mixed subscription is skipped.
        if (null == mixedStream) {
            return;
        }
        conferenceClient.subscribe(mixedStream, SubscribeUtils.getSubscribeOptionsVideo(mixedStream), new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(final Subscription subscription) {
                sipMixedsipSubscription = subscription;
                // The mixed stream is kept with its video disabled and muted, so only its audio
                // stays live while the SIP view is shown.
                mixedStream.disableVideo();
                subscription.mute(MediaConstraints.TrackKind.VIDEO, new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }

                    @Override
                    public void onFailure(OwtError err) {

                    }
                });
                if (isSpeaker) {
                    PublicationUtils.openSpeaker(subscription);
                } else {
                    PublicationUtils.closeSpeaker(subscription);
                }
            }

            @Override
            public void onFailure(OwtError err) {

            }
        });

    }

    //sip流停止
    public void sipStop(RemoteStream remoteStream) {

        // Each subscription is stopped and nulled, so a second call does nothing.
        if (sipSubscription != null) {
            sipSubscription.stop();
            sipSubscription = null;
        }
        if (sipMixedsipSubscription != null) {
            sipMixedsipSubscription.stop();
            sipMixedsipSubscription = null;
        }

        // The SIP view is hidden only when the ended stream's origin starts with "Sip";
        // remoteStream must be non-null when a renderer and activity exist.
        if (sipRenderer != null && getActivity() != null) {
            //只有sip合流停止才隐藏
            if (remoteStream.origin().indexOf("Sip") == 0)
                getActivity().runOnUiThread(() -> sipRenderer.setVisibility(View.GONE));
        }
    }

    /***
     * sip流结束
     * **/
    private void sipStream(RemoteStream remoteStream) {
        remoteStream.addObserver(new com.valleno.sdk.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                sipStop(remoteStream);
            }

            @Override
            public void onUpdated() {

            }
        });
    }

    public WhyTTS whyTTS;
    /**
     * Only jsonRoom starts as an empty object; jsonUser stays null until assigned and must be set
     * before any sendCmd variant reads its id or name.
     */
    public JSONObject jsonUser, jsonRoom = new JSONObject();
    //服务器地址
    public String httpsServer = "";

    private void subscribeStreams() {
        // Runs off the main thread; the SIP subscribe and the UI work it triggers post back
        // through runOnUiThread.
        executor.execute(() -> {
            if (null == conferenceClient.info().getRemoteStreams())
                return;
            int sFound = 0;
            int mixedFound = 0;
            Log.i(toString(), "subscribeStreams---->size:" + conferenceClient.info().getRemoteStreams().size());
            for (RemoteStream remoteStream : conferenceClient.info().getRemoteStreams()) {
                //找到混合流和stype为s的流后即停止
                if (remoteStream instanceof RemoteMixedStream && remoteStream.id().indexOf("-common") > -1) {
                    mixedStream = remoteStream;
                    if (sFound != 0) {
                        break;
                    }
                    mixedFound = 1;
                    continue;
                }
                HashMap attrMap = remoteStream.getAttributes();
                if (attrMap != null) {
                    JSONObject jsonObjectAttributes = null;
                    for (Map.Entry entry : (Set<Map.Entry>) attrMap.entrySet()) {
                        jsonObjectAttributes = new JSONObject();
                        try {
                            jsonObjectAttributes.put((String) entry.getKey(), entry.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    jsonArrayAttributes.put(jsonObjectAttributes);
                    // Attributes from all streams are merged into one map, so a later stream
                    // overwrites keys of an earlier one.
                    attributes.putAll(attrMap);
                    String stype = (String) attrMap.get("stype");
                    Log.i(toString(), "-------------------->" + stype + attrMap + "  " + attrMap.size());
                    if ("s".equals(stype)) {
                        if (mixedFound != 0) {
                            break;
                        }
                        sFound = 1;
                    }
                } else {
                    //SIP合流需要自动订阅并显示
                    if ("1".equals(SP.getSip()) && remoteStream.origin().indexOf("Sip") == 0) {
                        sipStream = remoteStream;
                        showSipStreamVideo();
                    }

                }
            }
        });
    }

    public HashMap<String, String> attributes = new HashMap<>();
    public JSONArray jsonArrayAttributes = new JSONArray();

    //显示上下控制条开启隐藏
    public void showControlBar() {
        LogUtils.i("=====显示上下控制条   " + controlBarFlag);
        // With noDisplay false the bars are never toggled and the timestamp is not updated.
        if (!noDisplay)
            return;
        // Time of the last toggle, in milliseconds.
        controlBarTime = new Date().getTime();
        // controlBarFlag true means the bars are hidden. The flag flips only inside the posted
        // runnable, so two calls before it runs both see the old value.
        if (controlBarFlag) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rl_content.setVisibility(View.VISIBLE);
                    ll_horizontal.setVisibility(View.VISIBLE);
                    isLeftVis();
                    iv_right.setVisibility(View.VISIBLE);
                    controlBarFlag = false;
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarFlag = true;
                    rl_content.setVisibility(View.GONE);
                    ll_horizontal.setVisibility(View.GONE);
                    iv_left.setVisibility(View.GONE);
                    iv_right.setVisibility(View.GONE);

                }
            });
        }

    }

    public void initShunt() {
        if (videoFragment.isClickShow)
            showControlBar();
    }

    boolean isCameraOpen = true;
    public boolean isSpeaker = true;

    //行为
    public void sendCmd(String cmd, JSONObject o) {
        // hostSyn is dropped when the room has hostSyn "0", when this user is the room's ssUserID,
        // or when this user is not the host. Other commands skip these checks. SP.getUserId() must
        // be non-null here.
        if ("hostSyn".equals(cmd) && "0".equals(jsonRoom.optString("hostSyn")))
            return;
        if ("hostSyn".equals(cmd) && SP.getUserId().equals(jsonRoom.optString("ssUserID")))
            return;
        if ("hostSyn".equals(cmd) && (SP.getHostId() == null || !SP.getUserId().equals(SP.getHostId())))
            return;

        // Without a socket the command is dropped silently.
        if (socket != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Envelope shared by every command: cmd, roomID, sender id and name, payload "o",
                // emitted on the "sendCmd" event.
                jsonObject.put("cmd", cmd);
                jsonObject.put("roomID", jsonRoom.optString("id"));
                jsonObject.put("userID", jsonUser.optString("id"));
                jsonObject.put("userName", jsonUser.optString("name"));
                jsonObject.put("o", o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("sendCmd", jsonObject);
        }
    }

    /**
     * String-payload overload; it does not apply the hostSyn checks.
     */
    public void sendCmd(String cmd, String o) {
        if (socket != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cmd", cmd);
                jsonObject.put("roomID", jsonRoom.optString("id"));
                jsonObject.put("userID", jsonUser.optString("id"));
                jsonObject.put("userName", jsonUser.optString("name"));
                jsonObject.put("o", o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("sendCmd", jsonObject);
        }
    }

    /**
     * The caller supplies the user id and name, for example when editing this user's own fields.
     */
    public void sendObjectCmd(String cmd, String userID, String userName, JSONObject o) {
        if (socket != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cmd", cmd);
                jsonObject.put("userID", userID);
                jsonObject.put("roomID", jsonRoom.optString("id"));
                jsonObject.put("userName", userName);
                jsonObject.put("o", o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("sendCmd", jsonObject);
        }
    }

    public void remoteCameraDialog(RemotePipeBean remotePipeBean) {
        getActivity().runOnUiThread(() -> {
            remotePipeDialog = new RemotePipeDialog(HomeActivity.this).builder();
            remotePipeDialog.initAdapter(remotePipeBean);
            remotePipeDialog.show();
        });
    }

    private Map<String, String> map = new HashMap<>();


    /**
     * sendUserID is this user, and userID is the target.
     */
    public void sendUserObjectCmd(String cmd, String userID, JSONObject o) {
        if (socket != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cmd", cmd);
                jsonObject.put("roomID", jsonRoom.optString("id"));
                jsonObject.put("sendUserID", jsonUser.optString("id"));
                jsonObject.put("userID", userID);
                jsonObject.put("o", o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("sendCmd", jsonObject);
        }
    }

    /**
     * This form carries no "o" payload.
     */
    public void sendUserCmd(String cmd, String userID, String userName) {
        if (socket != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cmd", cmd);
                jsonObject.put("roomID", jsonRoom.optString("id"));
                jsonObject.put("userID", userID);
                jsonObject.put("userName", userName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("sendCmd", jsonObject);
        }
    }

    public boolean noDisplay = true;

    /*****
     * 控制条
     */
    public boolean controlBarFlag = false;
    public long controlBarTime = 0;
    /******
     * 录制地址
     */
    private String rsfUrl = "";


    @Override
    protected void onDestroy() {
        // Set first, so anything reading LEAVE_ERROR during teardown sees the leave as intended.
        LEAVE_ERROR = true;
        if (null != whyTTS) {
            whyTTS.release();
            whyTTS = null;
        }
        super.onDestroy();
        // A recording is stopped only when a recording address is set.
        if (!"".equals(rsfUrl) && rsfUrl != null) {
            stopRecording(-1);
        }
        downSs();
        downMic();
        initDestroy();
        LogUtils.i("  关掉onDestroy   ");
        if (mixedRenderer != null)
            mixedRenderer.release();
        if (sipRenderer != null)
            sipRenderer.release();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (sharePopupWindow != null)
            sharePopupWindow.dismiss();
        // unregisterReceiver throws if the receiver was never registered, so the register call
        // must have run before this point.
        unregisterReceiver(headsetPlugReceiver);
        bluetoothUtil.unregisterBluetoothReceiver(this);
    }

    private void initDestroy() {
        if (screenPublication != null) {
            downSs();
        }
        if (localPublication != null && localStream != null) {
            downMic();
        }
        if (socket != null) {
            // All listeners are removed before disconnecting, so no socket handler fires during
            // teardown.
            socket.off();
            socket.disconnect();
        }
        if (voteDialog != null)
            voteDialog.dismiss();
        if (videoMoreDialog != null)
            videoMoreDialog.dismiss();
        if (videoLayoutDialog != null)
            videoLayoutDialog.dismiss();
        if (timer != null)
            timer.cancel();
    }

    //投票弹窗
    private void initVoteDialog(final String editRoom, final boolean isSelect) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                voteDialog = new VoteDialog(HomeActivity.this).builder();
                // Not cancelable, so the dialog closes only through confirm.
                voteDialog.setCancelable(false);
                voteDialog.initContent(editRoom);
                if (isSelect) {
                    voteDialog.initResult(editRoom);
                }
                voteDialog.show();
                voteDialog.setOnListCkListener(new VoteDialog.OnListCkListener() {
                    @Override
                    public void confirm(JSONObject data, String options) {
                        // The vote is sent and saved only with a live socket; the dialog is
                        // dismissed either way.
                        if (socket != null) {
                            sendCmd("vote", data);
                            saveVoteProxy(options, data.optString("voteOption"));
                        }
                        if (voteDialog != null) {
                            voteDialog.dismiss();
                        }
                    }

                    @Override
                    public void clear() {

                    }
                });
            }
        });
    }

    //投票结果存储
    private void saveVoteProxy(String options, String rnds) {
        LogUtils.i("==============  " + options + "  " + jsonRoom.optString("saveVoteFlag"));
        // Votes are stored through the proxy only when the room's saveVoteFlag is "1".
        if ("1".equals(jsonRoom.optString("saveVoteFlag"))) {
            ProxyUtil util = new ProxyUtil();
            // This local map hides the field of the same name.
            Map<String, String> map = util.getMap(getActivity());
            map.put("action", "vote");
            map.put("roomID", SP.getRoomId());
            map.put("userID", SP.getUserId());
            map.put("account", SP.getAccount());
            map.put("password", SP.getPassword());
            map.put("rnds", rnds);
            try {
                // Options are URL-encoded as UTF-8; UTF-8 is a standard charset, so the catch is
                // not reached.
                map.put("options", URLEncoder.encode(options, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            util.proxy("", map, new IBeanCallback() {
                @Override
                public void Success(Object o) {

                }

                @Override
                public void onError(String error) {
                    showToast(error);
                }
            });
        }
    }

    /**
     * 接收消息
     * 0:刷新用户列表
     * 1:筛选后的列表设置数据
     * 2: 发送消息命令
     * 4: 下载execl表单
     * 5：修改昵称与头像后刷新
     * 6:关闭和打开视频
     * 7：编辑房间
     * 8:初始白板
     * 9:上传文档
     * 10：选择签到类型
     * 11:设置是否发布视频
     * 12:设置是否发布音频
     * 20:获取监控数据
     * 30:打开扬声器
     * 1000:退出房间
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventUserList eventMessage) {
        if (eventMessage.type == 0) {
            if (videoFragment != null) {
                EventBus.getDefault().post(new EventUserList(videoFragment.getUserList(), 1, ""));
            }
        } else if (eventMessage.type == 2) {
            if (eventMessage.jsonObject != null && !eventMessage.jsonObject.equals("")) {
                if (socket != null) {
                    //发送socket消息
                    socket.emit("sendCmd", eventMessage.jsonObject);
                }
            }

        } else if (eventMessage.type == 4) {
            //签到结束
            initSign("end", "", "");
            String randomS = DateUtils.getRandomS();
            String key = getString(R.string.username_time);
            // Sheet address is the server, "/tcexcel/", the encoded key, then the room id, each
            // followed by "/"; the file name is the roll-call label plus a random suffix and
            // ".xlsx".
            DownloadUtil.initDownload(this, httpsServer + "/tcexcel/" + UrlUtil.encode(key) + "/" + jsonRoom.optString("id") + "/", getString(R.string.roll_call) + randomS + ".xlsx");
            // An untimed end stops the countdown and resets it to 0; timer must already exist
            // here.
            if (!eventMessage.isTime) {
                timer.cancel();
                countDownCall = 0;
            }
        } else if (eventMessage.type == 5) {
            //更改头像昵称
            editNicknameImage(eventMessage.nikeName, eventMessage.image);
        } else if (eventMessage.type == 6) {
            LogUtils.i("==============音视频设置 ");
            isCameraOpen = SP.getPublishVideo();
            // With pollingFlag "1" the camera is not republished.
            if ("1".equals(jsonRoom.optString("pollingFlag"))) {
                return;
            }
            // When the camera tag is "mhd_btn_cam_1", the publication is torn down and republished
            // 50 ms later on a separate thread.
            if ("mhd_btn_cam_1".equals(iv_camera.getTag())) {
                downMic();
                new Thread(() -> {
                    try {
                        Thread.sleep(50);
                        rpV();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();

            }
        } else if (eventMessage.type == 7) {
            sendCmd("editRoom", eventMessage.jsonObject);
            // The host also tells the other clients to switch to the "pl" tab.
            if (SP.getHostId() != null && SP.getUserId().equals(SP.getHostId())) {
                JSONObject jsonObject = new JSONObject();
                JSONObject o = new JSONObject();
                try {
                    o.put("roomNav", "tabs");
                    o.put("act", "setTab");
                    o.put("tab", "pl");
                    sendCmd("hostSyn", o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (eventMessage.type == 8) {
            initWhiteBoard();
            initWbFile(eventMessage.jsonObject.optString("url"), eventMessage.jsonObject, eventMessage.jsonObject.optInt("count"));
            videoFragment.switchFragment(true, 8, "");

        } else if (eventMessage.type == 9) {
            sendCmd("file", eventMessage.jsonObject);
        } else if (eventMessage.type == 10) {
            initSign("sign", "", "");
        } else if (eventMessage.type == 11) {
            // The switch state is sent as "1" or "0".
            String ck = "1";
            if (!eventMessage.video) {
                ck = "0";
            }
            JSONObject json = new JSONObject();
            try {
                json.put("publishVideo", ck);
                sendObjectCmd("editUser", SP.getUserId(), SP.getNikeName(), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (eventMessage.type == 12) {
            String ck = "1";
            if (!eventMessage.audio) {
                ck = "0";
            }
            JSONObject json = new JSONObject();
            try {
                json.put("publishAudio", ck);
                sendObjectCmd("editUser", SP.getUserId(), SP.getNikeName(), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (eventMessage.type == 20) {
            if (videoFragment != null) {
                videoFragment.monitoringFragment.getMvsData();
            }
        } else if (eventMessage.type == 30) {
            openSpeaker();
        } else if (eventMessage.type == 1000) {
            // The room is left before the activity finishes.
            leaveRoom("", false);
            finish();
        }
    }
}
