package com.valleno.core.activity;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.BluetoothUtil;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.OwtVideoCapturer;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.core.utils.StreamVoiceUtils;
import com.valleno.core.utils.ToolUtil;
import com.valleno.core.utils.common.SP;
import com.valleno.core.view.dialog.VideoLayoutDialog;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.core.view.popup.SharePopupWindow;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener,
        ConferenceClient.ConferenceClientObserver,
        VideoFragment.VideoFragmentListener,
        VideoMoreDialog.OnListCkListener {

    public JSONObject jsonUser;
    public JSONObject jsonRoom = new JSONObject();
    public String roomName = "";
    public String rp = "v";

    //音视频
    VideoFragment videoFragment;
    public RemoteStream mixedStream;
    public Subscription mixedSubscription;
    Subscription sipMixedsipSubscription;
    private Subscription sipSubscription;

    private String callTheRollTime;
    private String timeSecond;
    private long countDownCall;

    OwtVideoCapturer capturer;
    Publication localPublication;
    boolean isCameraFront = true;
    boolean isForbidOpen = true;
    public boolean isSpeaker = true;
    private boolean isLimitedToSpeak = true;
    private RelativeLayout rl;

    int nMinBufSize;
    AudioRecord audioRecord;
    int audioSessionId;
    private AcousticEchoCanceler acousticEchoCanceler;


    public ImageButton iv_camera;
    private ImageButton iv_mic;
    private ImageButton iv_speaker;
    ImageButton iv_share_video;
    private SharePopupWindow sharePopupWindow;
    private long clickMenuTime;
    //更多
    private List<VideoMoreBean> videoMoreBeans = new ArrayList<>();

    //房间导航栏模式
    public String roomNavMode;

    VideoMoreDialog videoMoreDialog;
    //布局选择
    private VideoLayoutDialog videoLayoutDialog;
    private String limitMixedStream;

    private AudioManager audioManager;
    private BluetoothUtil bluetoothUtil;
    private int currVolume = 0;

    /**
     * Sip users never see the share button. When sharing is limited, the button is hidden, and
     * this user's own share is stopped if they are the current sharer. Otherwise only the host
     * sees the button.
     */
    final void limitOnSs(JSONObject jsonRoom) {
        if (jsonRoom.has("limitOnSs")) {
            runOnUiThread(() -> {
                if ("1".equals(SP.getSip())) {
                    iv_share_video.setVisibility(View.GONE);
                } else if ("1".equals(jsonRoom.optString("limitOnSs"))) {
                    iv_share_video.setVisibility(View.GONE);
                    // ssUserID is read from the activity's room field, not from the parameter.
                    if (SP.getUserId().equals(this.jsonRoom.optString("ssUserID"))) {
                        downSs();
                    }
                } else {
                    if (SP.getHostId() != null && SP.getUserId().equals(SP.getHostId())) {
                        iv_share_video.setVisibility(View.VISIBLE);
                    } else {
                        iv_share_video.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Only plain users send this. limitAllVideo takes precedence, so at most one editUser request
     * is sent per call.
     */
    final void limitAudio(JSONObject jsonRoom) {
        if (ConstUtil.isUser.equals(SP.getUserType())) {
            try {
                if (jsonRoom.has("limitAllVideo")) {
                    JSONObject json = new JSONObject();
                    json.put("limitVideo", jsonRoom.optString("limitAllVideo"));
                    sendCmd("editUser", json);
                } else if (jsonRoom.has("limitAllAudio")) {
                    JSONObject json = new JSONObject();
                    json.put("limitAudio", jsonRoom.optString("limitAllAudio"));
                    sendCmd("editUser", json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The value is stored even when no dialog exists, so a layout dialog opened later from onClick
     * gets it. A null value throws here.
     */
    final void limitMixedStream(String value) {
        limitMixedStream = value;
        if (videoLayoutDialog != null) {
            if (value.equals("1")) {
                videoLayoutDialog.islimited = true;
                // When the saved layout type is 0 or less under the limit, a host sync to layout 4
                // is requested.
                if (SP.getLayout(4) <= 0) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("act", "setVideosLayout");
                        json.put("videosLayout", "4");
                        sendCmd("hostSyn", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                videoLayoutDialog.islimited = false;
            }
            videoLayoutDialog.notifyData();
        }

        //开启摄像头
        if (localPublication != null) {
            rePublishCamera();
        }
    }


    /**
     * The microphone is taken down first. rpV runs 500 ms later on a worker thread, not the UI
     * thread.
     */
    private void rePublishCamera() {
        downMic();
        new Thread(() -> {
            try {
                Thread.sleep(500);
                rpV();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    final void rpV() {
        // The 1500 ms guard shares clickMenuTime with the camera switch. A camera switch in the
        // last 1.5 s blocks a republish, and a republish resets the camera switch's 1 s guard.
        if (System.currentTimeMillis() - clickMenuTime > 1500) {
            clickMenuTime = System.currentTimeMillis();
            rp = "v";
            requestPermission();
        }
    }


    /**
     * A limitOnMic of "1" sets isLimitedToSpeak to false; any other value, including a missing
     * key, sets it to true.
     */
    final void setLimitOnMic() {
        runOnUiThread(() -> {
            if (jsonRoom.optString("limitOnMic").equals("1")) {
                isLimitedToSpeak = false;
            } else {
                isLimitedToSpeak = true;
            }
        });
    }

    /**
     * After 2 s, non-admins publish automatically, but only when enterOnMic is "1" and limitOnMic
     * is not "1".
     */
    private void setEnterOnMic() {
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                if (!ConstUtil.isAdmin.equals(SP.getUserType())) {
                    //开启enterOnMic，并且关闭limitOnMic 才能上麦
                    if (jsonRoom.optString("enterOnMic").equals("1") && !jsonRoom.optString("limitOnMic").equals("1")) {
                        rpV();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The stored layout follows videosLayout. A value of 6, 8 or 10 saves custom layout 5, 6 or 7;
     * 1 to 4 are saved as they are; anything else saves 0. The optInt defaults only apply when
     * videosLayout is not a number.
     */
    final void setVideosLayout(JSONObject jsonRoom) {
        if (jsonRoom.optString("videosLayout") != null && !jsonRoom.optString("videosLayout").equals("")) {
            int layoutType = jsonRoom.optInt("videosLayout", 0);
            SP.getLayout(4);
            //判断是否是自定义布局 (类型一样)
            int simpleLayout = jsonRoom.optInt("videosLayout", SP.getLayout(5));
            if (simpleLayout == 6) {
                SP.saveLayout(5);
            } else {
                simpleLayout = jsonRoom.optInt("videosLayout", SP.getLayout(6));
                if (simpleLayout == 8) {
                    SP.saveLayout(6);
                } else {
                    simpleLayout = jsonRoom.optInt("videosLayout", SP.getLayout(7));
                    if (simpleLayout == 10) {
                        SP.saveLayout(7);
                    } else {
                        if (layoutType == 1 || layoutType == 2 || layoutType == 3 || layoutType == 4) {
                            SP.saveLayout(layoutType);
                        } else {
                            SP.saveLayout(0);
                        }
                    }
                }
            }
            LogUtils.i("   " + SP.getLayout(4));
            checkMonitorVideos(SP.getLayout(0), 0);
            showVideos();
        }
    }

    private void showVideos() {
        if (videoFragment != null) {
            // A saved layout type of 0 means the mixed view; any other type shows individual
            // videos.
            if (SP.getLayout(4) == 0) {
                videoFragment.showVideos(false);
            } else {
                videoFragment.showVideos(true);
            }
        }
    }


    public void sScreenSharing() {
        if (videoFragment != null) videoFragment.sScreenSharing();
    }

    public void queueUi() {
        getActivity().runOnUiThread(() -> {
            // Nothing happens until the camera button is bound. The queued icon then replaces the
            // state, and a click publishes again.
            if (iv_camera == null) return;
            //正在排队
            iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
            iv_camera.setOnClickListener(publish);
        });
    }

    @Override
    public void onClick(View view) {
        // Clicks on the root layout are consumed so they do nothing.
        if (view.getId() == R.id.rl) {
            return;
        } else if (view.getId() == R.id.iv_left) {
            //音位布局
            if ("train".equals(roomNavMode)) {
                ToolUtil.show(getActivity(), getString(R.string.current_training_mode));
            } else {
                videoLayoutDialog = new VideoLayoutDialog(this).builder();
                videoLayoutDialog.limitMixedStream(limitMixedStream);
                videoLayoutDialog.setOnListCkListener(layoutDialog);
                videoLayoutDialog.show();
            }
            return;
        } else if (view.getId() == R.id.iv_right) {
            showMoreWin();
        } else if (view.getId() == R.id.iv_user_list) {
            if (videoFragment != null && videoFragment.isVisible()) {
                videoFragment.switchFragment(true, 3, "");
                handler.sendEmptyMessage(1);
            } else {
                showToast(getString(R.string.connServer));
            }
        } else if (view.getId() == R.id.iv_switch_camera) {
            //切换摄像头
            if (capturer != null && ((System.currentTimeMillis() - clickMenuTime) > 1000)) {
                clickMenuTime = System.currentTimeMillis();
                if (isCameraFront) {
                    isCameraFront = false;
                } else {
                    isCameraFront = true;
                }
                capturer.switchCamera();
            }
        } else if (view.getId() == R.id.iv_hangup) {
            //退出
            initExitDialog();
        } else if (view.getId() == R.id.iv_mic) {
            // The mic is not toggled locally. The server is asked to set publishAudio to the
            // opposite of the stored flag ("0" when it is currently on).
            if (isForbidOpen) {
                String value = SP.getPublishAudio() ? "0" : "1";
                JSONObject json = new JSONObject();
                try {
                    json.put("publishAudio", value);
                    sendObjectCmd("editUser", SP.getUserId(), SP.getNikeName(), json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showToast(getString(R.string.cannot_be_turned_on));
            }
        } else if (view.getId() == R.id.iv_speaker) {
            initVoice();
        } else if (view.getId() == R.id.iv_share) {
            sharePicture();
        }

    }

    public void showMoreWin() {
        // The more dialog opens only once the video fragment is visible; before that, the
        // connecting-to-server toast shows instead.
        if (videoFragment != null && videoFragment.isVisible()) {
            changeMore(jsonRoom);
            videoMoreDialog = new VideoMoreDialog(this).builder();
            videoMoreDialog.initData(videoMoreBeans);
            videoMoreDialog.initContent(jsonRoom.toString(), jsonUser.toString(), callTheRollTime, timeSecond, countDownCall);
            videoMoreDialog.show();
            videoMoreDialog.setOnListCkListener(this);
        } else {
            showToast(getString(R.string.connServer));
        }
    }


    final void muteCam() {
        runOnUiThread(() -> {
            // The camera is unmuted only when publish permission and the local video switch are
            // both on.
            if (SP.getPublishVideo() && SP.getVideo()) {
                PublicationUtils.getInstance().unmuteCam();
            } else {
                PublicationUtils.getInstance().muteCam();

            }
        });
    }

    final void muteMic() {
        runOnUiThread(() -> {
            // Unmuting needs both flags, publish permission and the local audio switch. If either
            // is off, the mic is muted.
            if (SP.getPublishAudio() && SP.getAudio()) {
                if (iv_mic != null)
                    iv_mic.setImageResource(R.drawable.mhd_btn_mic_1);
                PublicationUtils.getInstance().unmuteMic();
            } else {
                PublicationUtils.getInstance().muteMic();
                if (iv_mic != null)
                    iv_mic.setImageResource(R.drawable.mhd_btn_mic_0);
            }
        });
    }

    private void setMicImage() {
        runOnUiThread(() -> {
            if (iv_mic != null)
                if (SP.getPublishAudio() && SP.getAudio()) {
                    iv_mic.setImageResource(R.drawable.mhd_btn_mic_1);
                } else {
                    iv_mic.setImageResource(R.drawable.mhd_btn_mic_0);
                }

        });
    }

    private void openSpeaker() {
        if (null == audioManager) return;
        try {
            if (ConstUtil.isReverse()) {
                //蓝牙
                if (null != bluetoothUtil.bluetoothAdapter && (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(1) == 1 || bluetoothUtil.bluetoothAdapter.getProfileConnectionState(1) == 2)) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.startBluetoothSco();//开启蓝牙
                    audioManager.setBluetoothScoOn(true);//打开SCO
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    //切换到扬声器的播放
                    if (!audioManager.isSpeakerphoneOn() && !audioManager.isWiredHeadsetOn()) {
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    }
                }
            } else {
                if (null != bluetoothUtil.bluetoothAdapter && (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(1) == 1 || bluetoothUtil.bluetoothAdapter.getProfileConnectionState(1) == 2)) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.startBluetoothSco();//开启蓝牙
                    audioManager.setBluetoothScoOn(true);//打开SCO
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    //切换到扬声器的播放
                    if (!audioManager.isSpeakerphoneOn() && !audioManager.isWiredHeadsetOn()) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(false);
                        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void record() {
        // The local AudioRecord and AudioManager hide the fields of the same names. Capture is 32
        // kHz mono 16-bit PCM.
        AudioRecord audioRecord = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION) //指定音源
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(32000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()).build();
        audioRecord.startRecording();
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Recording starts only when echo cancellation is available. The session id links the canceler
     * to this 8 kHz mono recorder, whose buffer is the minimum size the device reports.
     */
    private void initAudioRecord() {
        if (AcousticEchoCanceler.isAvailable()) {
            nMinBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);
            audioSessionId = audioRecord.getAudioSessionId();
            audioRecord.startRecording();
            initAEC();
        }
    }

    private void initAEC() {
        // The canceler is created at most once. If create returns null, the field stays null and a
        // later call tries again.
        if (null == acousticEchoCanceler && audioSessionId > -1) {
            acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
            if (null != acousticEchoCanceler) {
                acousticEchoCanceler.setEnabled(true);
            }
        }
    }

    /**
     * This puts back the call volume that openSpeaker saved. It stays 0 until openSpeaker has
     * taken the speaker-off path. Nothing changes unless the speaker is on.
     */
    public void closeSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        RemoteStream remoteStream = mixedStream;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteStream remoteStream = mixedStream;
    }

    /**
     * This toggles playback on the mixed stream and on whichever sip subscriptions exist. After
     * either branch, the fragment refreshes its own subscription's voice.
     */
    private void initVoice() {
        if (isSpeaker) {
            isSpeaker = false;
            PublicationUtils.closeSpeaker(mixedSubscription);
            if (iv_speaker != null)
                iv_speaker.setImageResource(R.drawable.mhd_btn_speaker_0);
            StreamVoiceUtils.getInstance().closeSpeaker();
            if (sipSubscription != null) {
                PublicationUtils.closeSpeaker(sipSubscription);
            }
            if (sipMixedsipSubscription != null) {
                PublicationUtils.closeSpeaker(sipMixedsipSubscription);
            }
            if (videoFragment != null) videoFragment.ssSpeaker(true);

        } else {
            if (videoFragment != null) videoFragment.ssSpeaker(false);
            isSpeaker = true;
            PublicationUtils.openSpeaker(mixedSubscription);
            if (sipSubscription != null) {
                PublicationUtils.openSpeaker(sipSubscription);
            }
            if (sipMixedsipSubscription != null) {
                PublicationUtils.openSpeaker(sipMixedsipSubscription);
            }
            if (iv_speaker != null)
                iv_speaker.setImageResource(R.drawable.mhd_btn_speaker_1);
            StreamVoiceUtils.getInstance().openSpeaker();
        }
        if (videoFragment != null) videoFragment.mySubscriptionVoice(false);
    }


    private void sharePicture() {
        sharePopupWindow = new SharePopupWindow(this, jsonRoom.optString("showAndroidShare"));
        initPop(sharePopupWindow, true);
        sharePopupWindow.showAtLocation(rl, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        sharePopupWindow.setTitle(roomName);
        if (jsonRoom != null)
            sharePopupWindow.setContent(jsonRoom.optString("note"));
        // The default link is the room path under the configured root. A non-empty shareUrl from
        // the room replaces it.
        String shareUrl = ConstUtil.https + ConstUtil.httpRoot + "/" + SP.getRoomId();
        LogUtils.i("===================分享 " + shareUrl);
        if (jsonRoom != null && !"".equals(jsonRoom.optString("shareUrl")) && jsonRoom.optString("shareUrl") != null) {
            shareUrl = jsonRoom.optString("shareUrl");
        }
        sharePopupWindow.setUrl(shareUrl);
    }

    /**
     * 初始化监控模式
     *
     * @param layoutType
     */

    public void initMonitorModel(int layoutType) {
        // In monitor mode, server users keep the normal layout, and all other users get the
        // monitoring layout.
        getActivity().runOnUiThread(() -> {
            if ("1".equals(jsonRoom.optString("monitorModel"))) {
                //监控模式
                if (ConstUtil.isServer.equals(SP.getUserType())) {
                    checkMonitorVideos(layoutType, 0);
                } else {
                    checkMonitorVideos(layoutType, 1);
                    LogUtils.i("====监控模式  切换分屏    ");
                }
            } else {
                checkMonitorVideos(layoutType, 0);
                LogUtils.i("====不是监控模式    " + layoutType);
            }
        });
    }


    /**
     * A value of 1 stops the mixed stream and shows the monitoring layout. A positive layoutType
     * shows split videos and stops the mixed stream. Otherwise the mixed view is shown, except for
     * sip users. videoFragment must be non-null.
     */
    final void checkMonitorVideos(int layoutType, int value) {
        if (value == 1) {
            mixedStop();
            videoFragment.initVideosLayout("monitoring");
        } else {
            if (layoutType > 0) {
                videoFragment.initVideos(value, true);
                mixedStop(); //不接收流
            } else {
                if (!"1".equals(SP.getSip())) {
                    videoFragment.initVideos(value, false);
                }
            }
        }
    }
}
