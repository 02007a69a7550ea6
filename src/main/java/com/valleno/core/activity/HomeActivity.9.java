package com.valleno.core.activity;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.event.EventUserList;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.BluetoothUtil;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.HttpUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.camera.CameraActivity;
import com.valleno.core.utils.common.SP;
import com.valleno.core.utils.tts.OriginalTTSManager;
import com.valleno.core.utils.tts.WhyTTS;
import com.valleno.core.view.dialog.CallDialog;
import com.valleno.core.view.dialog.GeneralDialog;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.RemoteStream;
import com.permissionx.guolindev.PermissionX;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener {

    public JSONObject jsonRoom = new JSONObject();
    public String httpsServer = "";

    public ConferenceClient conferenceClient;

    public RemoteStream mixedStream;

    public List<RemoteStream> remoteStreamsList = new ArrayList<>();
    public List<UsersBean> mListQueues = new ArrayList<>();
    public String _id;
    public ImageButton iv_camera, iv_switch_camera;
    private List<VideoMoreBean> videoMoreBeans = new ArrayList<>();


    /*启动时间*/
    private long baseTimer;


    private AudioManager audioManager;

    VideoFragment videoFragment;
    public WhyTTS whyTTS;
    private BluetoothUtil bluetoothUtil;

    private void initHig() {
        whyTTS = OriginalTTSManager.getInstance(this);
    }

    @Override
    protected void initData() {

    }

    public void initGroup() {//切换到编组界面
        // Group view (tab 17) opens only while the video fragment is visible; otherwise a
        // connect-to-server toast is shown.
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 17, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initPhotograph() {//切换到拍照界面
        if (videoFragment != null && videoFragment.isVisible()) {
            // Camera and storage must all be granted; missing upload settings are passed as empty
            // strings.
            PermissionX.init(this)
                    .permissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .onExplainRequestReason((scope, deniedList) -> {
                        scope.showRequestReasonDialog(deniedList, getString(R.string.app_name) + getString(R.string.permissions_for_normal_use), getString(R.string.yes), getString(R.string.no));
                    })
                    .request((allGranted, grantedList, deniedList) -> {
                        if (allGranted) {
                            CameraActivity.start(getBaseContext(),
                                    jsonRoom.optString("uploadUrl", ""),
                                    jsonRoom.optString("uploadRoot", ""));
                        } else {
                            showToast(getString(R.string.please_open_permissions));
                        }
                    });
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    public void initWhiteBoard() {//切换到白板界面
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 8, "");
            handler.sendEmptyMessage(1);
            // Only the host sets the host id in the page and sends hostSyn with an empty tab.
            if (SP.getHostId() != null && SP.getUserId().equals(SP.getHostId())) {//设置为主持人
                videoFragment.doJs("setHostID", SP.getHostId());
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("act", "setTab");
                    jsonData.put("roomNav", "tabs");
                    jsonData.put("tab", "");
                    sendCmd("hostSyn", jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (ConstUtil.isServer.equals(SP.getUserType())) {
                videoFragment.doJs("setServerID", SP.getUserType());
            }
        } else {
            showToast(getString(R.string.connServer));
        }
    }


    /**
     * 启动
     */
    public void train(boolean isStartAllCourse) {
        // Runs on the UI thread. The order is: all users leave the mic, layout 2 is saved, videos
        // are shown, then the fragments are hidden.
        getActivity().runOnUiThread(() -> {
            if (isStartAllCourse) {//启动全班课
                theWheat();
                SP.saveLayout(2);
                showVideos();
                videoFragment.hideAllFragment();
            }
        });
    }

    /**
     * 自动上麦
     */
    public void setCheckQueueTime() {
        checkQueueMic();
        //排麦检查
        if (jsonRoom.optInt("checkQueueTime", 0) > 0) {
            checkQueueMic();
            handler.sendEmptyMessageDelayed(4, jsonRoom.optInt("checkQueueTime") * 1000);
        }
    }


    /**
     * 自动上麦:允许自动上麦并且没有上麦的情况下
     **/
    private void checkQueueMic() {
        if (!ConstUtil.isServer.equals(SP.getUserType())) {
            return;
        }
        if ("1".equals(jsonRoom.optString("limitQueue"))) {
            return;
        }
        if (!"1".equals(jsonRoom.optString("autoMic"))) {
            return;
        }
        if ("train".equals(jsonRoom.optString("roomNav")) && vRemoteStreamsSize() >= 2) {//全班课如果主讲人人数已经满足
            return;
        }
        if (getFirstQueue() != null) {
            if ("train".equals(jsonRoom.optString("roomNav")) && vRemoteStreamsSize() >= 2) {//全班课如果主讲人人数已经满足
                return;
            }
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("act", "onMic");
                sendUserObjectCmd("cmdUser", getFirstQueue().getId(), jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 排麦队列中的第一个用户
     **/
    public UsersBean getFirstQueue() {
        // Returns null for a null or empty queue.
        if (mListQueues != null && mListQueues.size() > 0) {
            return mListQueues.get(0);
        }
        return null;
    }

    /**
     * 全部下麦--包括推流
     **/
    public void theWheat() {
        // Server-type users keep the mic; all others leave it.
        if (!ConstUtil.isServer.equals(SP.getUserType())) {
            downMic();//下麦--暂无流，默认下麦
        }
    }

    /**
     * 教师个数
     **/
    public int vRemoteStreamsSize() {
        int i = 0;
        if (remoteStreamsList != null) {
            for (RemoteStream remoteStream : remoteStreamsList) {
                //语音流 和伪视频流
                if (remoteStream.getAttributes() == null || "v".equals(remoteStream.getAttributes().get("stype"))) {
                    i++;
                }
            }
        }
        return i;
    }

    public RemoteStream getRemoteStreamByID(String id) {
        // Returns null when the client has no info or no remote stream list yet.
        if (conferenceClient.info() == null || conferenceClient.info().getRemoteStreams() == null) {
            return null;
        }
        Iterator<RemoteStream> it = conferenceClient.info().getRemoteStreams().iterator();
        while (it.hasNext()) {
            RemoteStream remoteStream = (RemoteStream) it.next();
            // Concatenating with "" turns a null id into "null", so the comparison never throws on
            // null.
            if (("" + id).equals("" + remoteStream.id())) {
                return remoteStream;
            }
        }
        return null;
    }


    public void startRecord(int position) {
        startR();
        startRecordTime(position);
    }

    public void stopRecord(int position) {
        stopR(position);
    }

    /**
     * 开始录制
     */
    private void startR() {
        // mixedStream must already be set; its id selects the media to record.
        startRecording("mp4", Utils.startJsonObject(mixedStream.id()));//开始录制
    }

    private void stopR(int position) {
        stopRecording(position);
    }

    String recording = "1";
    int recordTime = 0;

    public void startRecording(String type, JSONObject media) {

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("container", type);
            jsonData.put("media", media);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ((HomeActivity) getActivity()).httpsServer + "/rooms/" + ((HomeActivity) getActivity())._id + "/recordings/";
        LogUtils.i("======backData  " + url + "   " + jsonData.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String backData = HttpUtil.request((HomeActivity) getActivity(), url, "POST", jsonData.toString(), true);
                LogUtils.i("======backData  " + backData);
                try {
                    JSONObject backJson = new JSONObject(backData);
                    // recordID and rsfUrl are set only here, on the request thread, so
                    // stopRecording relies on this response having arrived first.
                    recordID = backJson.optString("id");
                    JSONObject jsonS = backJson.optJSONObject("storage");
                    String rsfurl = jsonS.optString("file");
                    // Keeps the storage path from its first "/" onward and puts httpsServer in
                    // front of it; for example "rec/a/x.mp4" becomes httpsServer + "/a/x.mp4".
                    String busErr = rsfurl.substring(rsfurl.indexOf("/"));
                    LogUtils.i("=======B " + busErr);
                    rsfUrl = ((HomeActivity) getActivity()).httpsServer + busErr;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void stopRecording(int position) {
        // A position of -1 skips the menu update and only stops the recording on the server.
        if (position > -1) {
            videoMoreBeans.get(position).setSelect(true);
            Message msg = new Message();
            msg.what = 5;
            handler.sendMessage(msg);
        }
        // recordID is added to the path as it stands; before a start response it is null and the
        // path ends in "null".
        String url = ((HomeActivity) getActivity()).httpsServer + "/rooms/" + ((HomeActivity) getActivity())._id + "/recordings/" + recordID;
        new Thread(() -> {
            HttpUtil.request((HomeActivity) getActivity(), url, "DELETE", "", true);
            try {
                // Opens the recorded file only to read its Content-Length, which URLConnection
                // reports as -1 when the server does not send one.
                URL urlUser = new URL(rsfUrl);
                URLConnection urlOpen = urlUser.openConnection();
                urlOpen.connect();
                long filesize = urlOpen.getContentLength();
                initSaveUpload("r_" + Utils.getFileName(rsfUrl), filesize, "mp4", rsfUrl, 1, jsonRoom.optString("publicFile"));
                // rsfUrl is cleared and the timer stopped only when every step above succeeds; an
                // exception skips both.
                rsfUrl = "";
                stopRecordTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private String recordID;
    private String rsfUrl = "";

    /**
     * Registers the recording with the proxy. On a "Success" result an "add" list event of type 9
     * is posted; errors are ignored.
     */
    private void initSaveUpload(String fileName, long size, String fileType, String httpUrl, int count, String publicFile) {
        LogUtils.i("uploadRoot+httpUrl   " + httpUrl + "   uploadRoot ");
        ProxyUtil proxy = new ProxyUtil();
        Map map = proxy.getMap(getActivity());
        map.put("action", "saveUploadFile");
        map.put("roomID", SP.getRoomId());
        map.put("userID", SP.getUserId());
        map.put("account", SP.getAccount());
        map.put("password", SP.getPassword());
        map.put("fileSize", size + "");
        map.put("fileName", fileName);
        map.put("fileType", fileType);
        map.put("count", count + "");
        map.put("publicFile", publicFile);
        map.put("url", httpUrl);
        proxy.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object obj) {
                if (obj.toString() != null) {
                    try {
                        JSONObject backJson = new JSONObject(obj.toString());
                        if ("Success".equals(backJson.optString("result"))) {
                            JSONObject jo = new JSONObject();
                            jo.put("fileType", "mp4");
                            jo.put("fileSize", size);
                            jo.put("count", 1);
                            jo.put("publicFile", jsonRoom.optString("publicFile"));
                            jo.put("url", rsfUrl);
                            jo.put("fileName", fileName);
                            jo.put("id", backJson.optString("id"));
                            jo.put("userID", SP.getUserId());
                            EventBus.getDefault().post(new EventUserList(9, "add", Utils.add(jo)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.i(" JSONException  " + e.toString());
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    Timer recordTimer;

    /**
     * Ticks every 1000 ms starting at once, on the timer thread, so the label change goes through
     * handler message 5. maxRecordLen is in minutes and 0 or absent means no limit; with 30 the
     * recording stops on the tick where recordTime reaches 1801.
     */
    public void startRecordTime(int position) {
        int recordtime = jsonRoom.optInt("maxRecordLen");
        recordTimer = new Timer();
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                recordTime++;
                Integer c = recordTime / 60;
                Integer d = recordTime % 60;
                Message msg = new Message();
                msg.obj = c;
                msg.what = 5;
                handler.sendMessage(msg);
                LogUtils.i("===========  " + c + "   " + recordTime);
                // The label shows whole minutes once a minute has passed, otherwise seconds; for
                // example 125 ticks give c = 2 and a label of "2" plus the minute string.
                if (c > 0) {
                    videoMoreBeans.get(position).setName(c + getString(R.string.minute));
                } else {
                    videoMoreBeans.get(position).setName(recordTime + getString(R.string.second));
                }
                if (recordtime > 0) {
                    if (recordTime > recordtime * 60) {
                        stopRecording(position);
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Resets the counter so the next recording starts from 0.
     */
    public void stopRecordTime() {
        recording = "0";
        recordTime = 0;
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }


    /**
     * True only when the fragment exists and returns a non-null value.
     */
    public boolean isImmobilization() {
        if (videoFragment != null) {
            return videoFragment.isImmobilization() != null;
        }
        return false;
    }

    /**
     * 上传根地址
     */
    private String uploadUrl() {
        String url = jsonRoom.optString("uploadUrl");
        String httpUrl;
        if (!"".equals(url) && url != null) {
            httpUrl = jsonRoom.optString("uploadUrl");
        } else if (ConstUtil.httpRoot.indexOf("https://" + "confvendor") > -1 || ConstUtil.httpRoot.indexOf("https://www." + "confvendor") > -1) {
            httpUrl = "https://www." + "confvendor" + ".example/tcUpload";
        } else {
            httpUrl = ConstUtil.httpRoot + "/tcUpload";
        }
        String root = jsonRoom.optString("uploadRoot");
        String uploadRoot;
        if (!"".equals(root) && root != null) {
            uploadRoot = jsonRoom.optString("uploadRoot");
        } else {
            uploadRoot = httpUrl.replace("tcUpload", "");
        }
        LogUtils.i("uploadRoot+httpUrl     uploadRoot " + uploadRoot);
        return uploadRoot;
    }

    /**
     * Opens a 44100 Hz mono recorder with a 44100-byte buffer. The mic counts as available only if
     * the recorder is stopped before the start call and recording after it.
     */
    private boolean validateMicAvailability() {
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }

            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;

            }
            recorder.stop();
        } finally {
            recorder.release();
            recorder = null;
        }

        return available;
    }


    /**
     * 摄像头按钮获取焦点
     **/
    public void cameraRequestFocus() {
        if (iv_camera != null) {
            getActivity().runOnUiThread(() -> {
                if (iv_camera.isShown()) {
                    iv_camera.requestFocus();
                } else {
                    iv_switch_camera.requestFocus();
                }
            });
        }
    }

    //显示退出提示
    public void initExitDialog() {
        GeneralDialog generalDialog = new GeneralDialog(this).builder();
        generalDialog.setMessage(getString(R.string.are_you_sure));
        generalDialog.setOnListCkListener(new GeneralDialog.OnListCkListener() {
            @Override
            public void onYesListener() {
                // Confirming leaves the room with an empty reason and the flag set to true.
                leaveRoom("", true);
            }

            @Override
            public void onNoListener() {

            }
        });
        generalDialog.show();
    }

    MediaPlayer mediaPlayer = null;//呼叫音频

    /**
     * The first call creates the ring player, which starts itself; later calls restart the
     * existing player.
     */
    public void initCallDialog(String userID) {
        getActivity().runOnUiThread(() -> {
            if (mediaPlayer == null) {
                initMediaPlayer();
            } else {
                mediaPlayer.start();
            }
            CallDialog generalDialog = new CallDialog(this).builder();
            generalDialog.setMessage(getString(R.string.are_you_agree_call));
            //设置监听
            generalDialog.setOnListCkListener(new CallDialog.OnListCkListener() {
                @Override
                public void onYesListener() {//同意建立私聊视频--自动开启白板
                    // The ring stops before the local-login check, so it also stops when that
                    // branch returns early.
                    mediaPlayer.stop();
                    if (ConstUtil.isLocalLogin) {
                        return;
                    }
                    VideoFragment videoFragment = (VideoFragment) getFragmentByTag(VideoFragment.class.getSimpleName());
                    // A hidden video fragment is brought to the front first, so tab 8 is switched
                    // in a visible fragment.
                    if (!videoFragment.isVisible()) {
                        switchFragment(videoFragment);
                        vidoAndFile();
                        showVideos();
                    }
                    videoFragment.switchFragment(true, 8, "");
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("act", "onCall");
                        jo.put("target", userID);
                        // Acceptance is sent as a command on the user's own id, with the caller in
                        // "target"; refusal goes to the caller's id.
                        sendUserObjectCmd("cmdUser", SP.getUserId(), jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNoListener() {//不同意--释放音频
                    mediaPlayer.stop();
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("act", "onCallR");
                        sendUserObjectCmd("cmdUser", userID, jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            generalDialog.show();
        });
    }

    /**
     * Plays the ring in a loop from a raw resource. On any failure mediaPlayer is set back to
     * null, so the next call tries to create it again.
     */
    private void initMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.ring);
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The descriptor can be closed once setDataSource has returned.
            file.close();
        } catch (Exception e) {
            mediaPlayer = null;
            e.printStackTrace();
        }
    }


    /**
     * Intents without a "state" extra, or with a connected or connecting Bluetooth headset, leave
     * audio routing unchanged.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {//有线耳机
                if (bluetoothUtil.bluetoothAdapter != null && (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED || bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTING)) {
                    //蓝牙耳机已连接时不处理
                } else {
                    // Only state values 0 and 1 change the speakerphone; any other value is
                    // ignored.
                    if (intent.getIntExtra("state", 0) == 0) {
                        audioManager.setSpeakerphoneOn(false);
                        openSpeaker();
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        audioManager.setSpeakerphoneOn(true);
                        openSpeaker();
                    }
                }
            }
        }
    }


    class OtTask extends TimerTask {
        @Override
        public void run() {
            // Seconds since baseTimer as hh:mm:ss; for example 3725 s gives "01:02:05", and hours
            // above 99 print with more digits.
            int c = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
            String hh = new DecimalFormat("00").format(c / 3600);
            String mm = new DecimalFormat("00").format(c % 3600 / 60);
            String ss = new DecimalFormat("00").format(c % 60);
            String timeFormat = new String(hh + ":" + mm + ":" + ss);
            Message msg = new Message();
            msg.obj = timeFormat;
            msg.what = 2;
            handler.sendMessage(msg);
            // The beat fires only on ticks where c is an exact multiple of 60, and never at 0, so
            // a tick that skips that second misses that minute's beat.
            if (c > 0 && c % 60 == 0) {
                startBeat();
            }
            /*人员动态显示时间*/
            if ("1".equals(jsonRoom.optString("monitorModelOne")) && !"isServer".equals(SP.getUserType())) {
                if (videoFragment != null && videoFragment.monitoringFragment != null) {
                    videoFragment.monitoringFragment.showMvsDate();
                }
            }
            checkRoomTime();
        }
    }
}
