package com.valleno.core.activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valleno.core.Iinterface.HomeInterface;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.BluetoothUtil;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.MarqueeUtil;
import com.valleno.core.utils.OwtScreenCapturer;
import com.valleno.core.utils.OwtVideoCapturer;
import com.valleno.core.utils.common.SP;
import com.valleno.core.utils.tts.WhyTTS;
import com.valleno.core.view.dialog.RemotePipeDialog;
import com.valleno.core.view.dialog.SignInDialog;
import com.valleno.core.view.dialog.VideoLayoutDialog;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.core.view.dialog.VoteDialog;
import com.valleno.core.view.popup.SharePopupWindow;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteMixedStream;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;
import com.vhd.middleware.CameraManager;

import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener
        , VideoMoreDialog.OnListCkListener {

    private static CameraManager mCameraManager;

    private VoteDialog voteDialog;

    private SignInDialog signInDialog;

    private VideoLayoutDialog videoLayoutDialog;

    private RemotePipeDialog remotePipeDialog;

    private SharePopupWindow sharePopupWindow;

    VideoMoreDialog videoMoreDialog;

    public int number;
    private long clickMenuTime;
    /**
     * A single thread, so submitted tasks run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public boolean isConfluence = false; //混屏是否开启

    public boolean EVENT_ERROR = false;
    public boolean OWT_ERROR = false;
    public boolean MANUAL_ERROR = false;
    public boolean LEAVE_ERROR = false;

    public ConferenceClient conferenceClient;

    private ConferenceInfo conferenceInfo;

    public HashMap<String, String> attributes = new HashMap<>();
    public JSONArray jsonArrayAttributes = new JSONArray();
    public List<RemoteStream> remoteStreamsList = new ArrayList<>();

    public List<UsersBean> usersBeanList = new ArrayList<>();

    int type = -1;

    private long mSlidingMenuTime;
    private boolean slidingMenuToggleStatus = false;//默认false关闭状态

    /**
     * Only jsonRoom is initialised here. jsonUser stays null until assigned.
     */
    public JSONObject jsonUser, jsonRoom = new JSONObject();

    public String[] filterWord;
    /**
     * Static, so it is shared by all instances and outlives this activity.
     */
    public static JSONArray groupList;

    public List<UsersBean> mListUser = new ArrayList<>();
    public List<UsersBean> mListQueues = new ArrayList<>();

    public JSONArray pullStreamsList = new JSONArray();

    private String roomMaxUsers = "";

    public String roomName = "";
    public String httpsServer = "";
    public String httpsProxy = "";
    public String rp = "v";

    boolean isCameraFront = true;
    boolean isCameraOpen = true;
    boolean isForbidOpen = true;
    public boolean isSpeaker = true;
    private boolean isLimitedToSpeak = true;
    String camID = "";

    public int typeUser = 1;

    public String limitQueue;
    public String roomNavMode;

    Gson gson = new Gson();
    private List<VideoMoreBean> videoMoreBeans = new ArrayList<>();
    private Map<String, String> map = new HashMap<>();
    /**
     * Parallel to back: same length (25) and order, so the icon at index i belongs to the name
     * back[i]. Adding an entry to one array means adding it at the same index in the other.
     */
    private int[] more = new int[]{R.drawable.mhd_btn_whiteboard, R.drawable.mhd_btn_chat, R.drawable.mhd_btn_file,
            R.drawable.mhd_btn_room_setting, R.drawable.mhd_btn_room_setting, R.drawable.mhd_btn_room_setting,
            R.drawable.mhd_btn_note, R.drawable.mhd_btn_user_info, R.drawable.mhd_btn_password, R.drawable.mhd_btn_rollcall,
            R.drawable.mhd_btn_vote, R.drawable.mhd_btn_polling, R.drawable.mhd_btn_rtsp, R.drawable.mhd_btn_rtsp, R.drawable.mhd_btn_sharescreen,
            R.drawable.mhd_btn_photograph, R.drawable.mhd_btn_handwrite, R.drawable.mhd_btn_player, R.drawable.mhd_btn_host_1, R.drawable.mhd_btn_horn,
            R.drawable.mhd_btn_feedback, R.drawable.mhd_btn_data, R.drawable.mhd_btn_record, R.drawable.mhd_btn_group, R.drawable.mhd_btn_mvs};

    public boolean isHomeFlag = true;

    public int screenWidth = 0;
    public int screenHeight = 0;

    RelativeLayout.LayoutParams layoutParams = null;

    public String zoomStreamID = "";
    public String zoomUserName = "";

    public boolean noDisplay = true;

    public boolean controlBarFlag = false;
    public long controlBarTime = 0;

    public long onMicTime = 0;
    Handler  groupHandler = new Handler();
    private Runnable groupRunnable = null;
    long groupTimeSec = 0;

    MediaPlayer mediaPlayer = null;

    private boolean initRoomConn = false;

    /**
     * Stats are sampled every 5000 ms, that is 5 s.
     */
    public final static int STATS_INTERVAL_MS = 5000; //采样间隔为5秒
    private final static int OWT_REQUEST_CODE = 100;
    public static long initPlayerTime = 0;
    public static boolean initPlayerPlayed = true;

    /**
     * Menu item names, which are also the keys used in map. Keep this array aligned index for
     * index with more.
     */
    public String[] back = new String[]{"whiteboard", "chat", "file", "roomSetting", "setting", "sipSetting", "note", "userInfo", "password", "rollcall"
            , "vote", "polling", "pull", "push", "ss", "photograph", "hw", "pl", "direct", "horn", "limitFeedback", "reviewMeetingURL", "appRecord", "group", "mvs"};
    boolean isParam = false;

    private ImageButton iv_left, iv_user_list, iv_mic, iv_share, iv_floating,
            iv_right, iv_hangup, iv_speaker;
    public ImageButton iv_camera;
    public ImageButton iv_switch_camera;
    ImageButton iv_share_video;
    private SurfaceViewRenderer sipRenderer;
    private LinearLayout ll_marquee, ll_horizontal;
    private RelativeLayout rl_mixed_name_box, rl, rl_content;
    private SurfaceViewRenderer mixedRenderer;
    private LinearLayout fragment_container;
    MarqueeUtil tv_marquee;
    private TextView tv_center, tv_title_num;
    private TextView mvn_1, mvn_2, mvn_3, mvn_4, mvn_5, mvn_6, mvn_7, mvn_8, mvn_9, mvn_10,
            mvn_11, mvn_12, mvn_13, mvn_14, mvn_15, mvn_16, mvn_17, mvn_18, mvn_19, mvn_20,
            mvn_21, mvn_22, mvn_23, mvn_24, mvn_25;
    private NotificationManager notificationManager;

    private Socket socket;

    public WhyTTS whyTTS;

    public String _id;
    private String limitMixedStream;

    VideoFragment videoFragment;

    private BluetoothUtil bluetoothUtil;
    private HeadsetPlugReceiver headsetPlugReceiver;

    public String reviewMeetingURL = null;
    public RemoteStream mixedStream;
    public RemoteStream sipStream;
    private RemoteMixedStream remoteMixedStream;
    public Subscription mixedSubscription;
    Subscription sipMixedsipSubscription;
    private Subscription sipSubscription;
    private AudioManager audioManager;
    private CountDownTimer timer;

    /**
     * Created during field initialisation, so it is bound to the looper of the constructing thread
     * (the main thread for an activity). Messages can therefore touch views. The what codes are 0
     * show bars, 1 hide bars, 2 title text with elapsed time in obj, 4 queue timer, 5 refresh the
     * more dialog, 6 heartbeat. Any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    rl_content.setVisibility(View.VISIBLE);
                    ll_horizontal.setVisibility(View.VISIBLE);
                    isLeftVis();
                    iv_right.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    rl_content.setVisibility(View.GONE);
                    ll_horizontal.setVisibility(View.GONE);
                    iv_left.setVisibility(View.GONE);
                    iv_right.setVisibility(View.GONE);
                    break;
                case 2:
                    String time = (String) msg.obj;
                    // Falls back to the stored room id when jsonRoom is null.
                    if (jsonRoom != null) {
                        tv_center.setText(getString(R.string.tvRoomID) + jsonRoom.optString("id") + " | " + time);
                    } else {
                        tv_center.setText(getString(R.string.tvRoomID) + SP.getRoomId() + " | " + time);
                    }
                    break;
                case 4:
                    setCheckQueueTime();
                    break;
                case 5:
                    if (videoMoreDialog != null) {
                        videoMoreDialog.notifyData();
                    }
                    break;
                case 6: //心跳

                    JSONObject data = new JSONObject();
                    try {
                        data.put("user", jsonUser);
                        sendCmd("beat", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };

    public void setHomeInterface(HomeInterface homeInterface) {
        this.homeInterface = homeInterface;
    }

    private HomeInterface homeInterface;

    Publication localPublication;
    public LocalStream localStream;
    Publication screenPublication;

    /**
     * Reacts only to broadcasts carrying "state". It also does nothing while a Bluetooth headset
     * is connected or connecting. State 0 turns speakerphone off and state 1 turns it on, and both
     * then call openSpeaker. Other states are ignored.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.hasExtra("state") && (bluetoothUtil.bluetoothAdapter == null ||
                    (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED &&
                            bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTING))) {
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


    /**
     * Same as the full overload with type 0.
     */
    public static void start(Context context, String jsonUser, String jsonRoom, String httpsServer, String httpsProxy, boolean param) {
        start(context, jsonUser,jsonRoom,httpsServer,httpsProxy,param,0);
    }
    public static void start(Context context, String jsonUser, String jsonRoom, String httpsServer, String httpsProxy, boolean param, int type) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("jsonUser", jsonUser);
        intent.putExtra("jsonRoom", jsonRoom);
        intent.putExtra("httpsServer", httpsServer);
        intent.putExtra("httpsProxy", httpsProxy);
        intent.putExtra("BOOLEAN_PARAM", param);
        intent.putExtra("type", type);
        // NEW_TASK lets a non-activity context start this. CLEAR_TOP together with SINGLE_TOP
        // reuses a running instance, which receives the intent through onNewIntent instead of
        // being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Rebuilds the enable state of the "more" menu from room data. Map values follow the "0"
     * usable / "1" disabled rule. The map is a field, so keys not touched by this call keep their
     * earlier value. With null data, only the existing map is reapplied and the dialog refreshed.
     */
    final void changeMore(JSONObject data) {
        if (data != null) {
            if ("1".equals(data.optString("wbOnly"))) { //是否为白板模式  0否  1是
                map.put("setting", "1" + "");
                map.put("pull", "1");
                map.put("push", "1");
                map.put("polling", "1");
            } else {
                map.put("pull", data.optString("limitPullStream", "0"));
                map.put("push", data.optString("limitPushStream", "0"));
            }

            // jsonUser must already be assigned, because unlike jsonRoom it has no initial value.
            if ("1".equals(jsonUser.optString("visitor"))) { //1是访客，不能使用拍照
                map.put("photograph", "1" + "");
            } else {
                map.put("photograph", "0");
            }
            /**
             * back = {"whiteboard", "chat", "file", "roomSetting", "setting", "sipSetting", "note", "userInfo", "password", "rollcall"
             * , "vote", "polling", "pull", "push", "ss", "photograph", "hw", "pl", "direct", "horn", "limitFeedback", "reviewMeetingURL", "appRecord", "group", "mvs"};
             */
            map.put("chat", "0");//0可用 ，1禁用
            // optString yields "" for a missing key, so the emptiness check decides. A missing
            // appRecord disables recording.
            if (data.optString("appRecord") != null && !"".equals(data.optString("appRecord"))) {
                if ("0".equals(data.optString("appRecord"))) { //0可见  1禁止
                    // An empty limitRecord is stored as "", which the loop below turns into 0
                    // (usable).
                    map.put("appRecord", data.optString("limitRecord") + "");
                } else {
                    map.put("appRecord", "1");
                }
            } else {
                map.put("appRecord", "1");
            }
            // Screen share stays disabled while ssUserID is empty.
            if ("".equals(data.optString("ssUserID"))) {
                map.put("ss", "1");
            } else {
                map.put("ss", "0");
            }
            // Handwriting is usable when either hwUID or hwSID is present.
            if ("".equals(data.optString("hwUID")) && "".equals(data.optString("hwSID"))) {
                map.put("hw", "1");
            } else {
                map.put("hw", "0");
            }
            if (data.optString("plFile") != null && !"".equals(data.optString("plFile"))) {
                map.put("pl", "0");
            } else {
                map.put("pl", "1");
            }
            // When ConstUtil.appMall is "1", feedback is forced usable regardless of
            // limitFeedback.
            if (!"1".equals(ConstUtil.appMall) && data.optString("limitFeedback") != null && !"".equals(data.optString("limitFeedback"))) {
                map.put("limitFeedback", data.optString("limitFeedback"));
            } else {
                map.put("limitFeedback", "0");
            }
            // Scans from the end and stops at the first match, so only the last item with url
            // "direct" receives limitHost.
            for (int i = videoMoreBeans.size() - 1; i >= 0; i--) {
                if ("direct".equals(videoMoreBeans.get(i).getUrl())) {
                    videoMoreBeans.get(i).setLimitHost(data.optString("limitHost"));
                    break;
                }
            }
            if (reviewMeetingURL == null || "".equals(reviewMeetingURL)) {
                map.put("reviewMeetingURL", "1");
            } else {
                map.put("reviewMeetingURL", "0");
            }
            if ("1".equals(SP.getRoomAdmin())) {
                if ("1".equals(data.optString("limitHorn"))) {
                    map.put("horn", "1");
                } else {
                    map.put("horn", "0");
                }
            } else {
                map.put("horn", "1");
            }
            // A SIP room always disables whiteboard and polling. Only a room admin gets SIP
            // settings.
            if ("1".equals(SP.getSip())) {
                if ("1".equals(SP.getRoomAdmin())) {
                    map.put("sipSetting", "0");
                } else {
                    map.put("sipSetting", "1");
                }
                map.put("whiteboard", "1");
                map.put("polling", "1");
            } else {
                map.put("sipSetting", "1");
            }
            // From here on, checks only ever put "1". So a server-side limit can disable an item
            // but cannot re-enable one that the white-board or SIP branches above disabled. This
            // method never resets these keys to "0".
            if ("1".equals(data.optString("limitRoomSetting"))) {
                map.put("roomSetting", "1");
            }
            if ("1".equals(data.optString("limitSetting"))) {
                map.put("setting", "1");
            }
            if ("1".equals(data.optString("limitNote"))) {
                map.put("note", "1");
            }
            if ("1".equals(data.optString("limitUserInfo"))) {
                map.put("userInfo", "1");
            }
            if ("1".equals(data.optString("limitEditPassword"))) {
                map.put("password", "1");
            }
            if ("1".equals(data.optString("limitRollcall"))) {
                map.put("rollcall", "1");
            }
            if ("1".equals(data.optString("limitVote"))) {
                map.put("vote", "1");
            }
            if ("1".equals(data.optString("limitPolling"))) {
                map.put("polling", "1");
            }
            if ("1".equals(data.optString("limitPullStream"))) {
                map.put("pull", "1");
            }
            if ("1".equals(data.optString("limitPushStream"))) {
                map.put("push", "1");
            }
            if ("1".equals(data.optString("limitPhotograph"))) {
                map.put("photograph", "1");
            }
            if ("1".equals(data.optString("hideFile"))) {
                map.put("file", "1");
            }
            if ("1".equals(data.optString("hideMessage"))) {
                map.put("chat", "1");
            }
            // If neither branch writes "direct", it keeps whatever value an earlier call left.
            if ("1".equals(data.optString("hideLimitHost"))) { //是否隐藏直播
                map.put("direct", "1");
            } else {
                if ("1".equals(jsonUser.optString("visitor"))) { //是否为访客
                    if ("1".equals(data.optString("limitVisitorHost"))) { //是否启用访客直连控制
                        map.put("direct", "1");
                    }
                }
            }
            if (SP.getGroupingFlag()) {
                map.put("group", "0");
            } else {
                map.put("group", "1");
            }
            if ("1".equals(data.optString("monitorModelOne")) && ConstUtil.isUser.equals(SP.getUserType())) {
                map.put("mvs", "0");
            } else {
                map.put("mvs", "1");
            }

        }
        // Copies each map entry onto every menu item whose url equals the key. A null or empty
        // value becomes 0 (usable). Any other value must be an integer string, or parseInt throws
        // NumberFormatException. Values copied straight from room data (limitRecord,
        // limitFeedback, limitPullStream) are included in this.
        for (String str : map.keySet()) {
            for (int i = 0; i < videoMoreBeans.size(); i++) {
                if (videoMoreBeans.get(i).getUrl().equals(str)) {
                    if (map.get(str) != null && !map.get(str).equals("")) {
                        videoMoreBeans.get(i).setType(Integer.parseInt(map.get(str)));
                    } else {
                        videoMoreBeans.get(i).setType(0);
                    }
                }
            }
        }
        if (videoMoreDialog != null) {
            videoMoreDialog.notifyData();
        }
    }

    private View.OnClickListener publish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // true here permits publishing; false only shows the restricted-speech toast.
            if (isLimitedToSpeak) {
                // Ordinary users in a room with neither auto mic nor queue limit must queue for
                // the mic. Server and admin users, and everyone in other rooms, publish directly.
                if ("0".equals(jsonRoom.optString("autoMic")) && "0".equals(jsonRoom.optString("limitQueue"))
                        && !ConstUtil.isServer.equals(SP.getUserType()) && !ConstUtil.isAdmin.equals(SP.getUserType())) {
                    LogUtils.i("点击发布视频==========");
                    queueMic("");
                } else {
                    LogUtils.i("点击发布视频RIH==========");
                    rpV();
                }
            } else {
                showToast(getString(R.string.restricted_speech));
            }
        }
    };

    private View.OnClickListener queueClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The UI is updated before the request is sent. The server is then told onMic "0" with
            // an empty sn.
            queueUi();

            JSONObject data = new JSONObject();
            try {
                data.put("onMic", "0");
                data.put("sn", "");
                sendCmd("editUser", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private View.OnClickListener shareScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tag "open" means screen sharing is off. rp switches to "s" (screen) from the default
            // "v" before permission is requested.
            if (iv_share_video.getTag().equals("open")) {
                rp = "s";
                requestPermission();
                if (iv_share_video != null) {
                    iv_share_video.setTag("un");
                }
            } else {
                if (iv_share_video != null) {
                    iv_share_video.setTag("open");
                }
                downSs();
            }

        }
    };

    View.OnClickListener unpublish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The camera tag is read before downMic runs, so the state from before unpublishing is
            // kept.
            isMike = iv_camera.getTag().toString();
            downMic();

        }
    };

    private int currVolume = 0;

    private VideoLayoutDialog.OnListCkListener layoutDialog = new VideoLayoutDialog.OnListCkListener() {
        @Override
        public void onCkListener(int position, int isVisitor) {

            if (videoFragment != null && videoFragment.isVisible()) {

                // Only the host broadcasts the chosen layout to other participants.
                if (null != SP.getHostId() && SP.getUserId().equals(SP.getHostId())) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("act", "setVideosLayout");
                        data.put("videosLayout", position);
                        sendCmd("hostSyn", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // With isVisitor 0, the mixed stream is stopped before individual streams are
                // subscribed.
                if (isVisitor == 0) {
                    mixedStop();
                    videoFragment.subscribeStreams();
                } else {
                    if (position == 0) {
                        subscribeStreams();
                    }
                }
                showVideos();
                initMonitorModel(position);
            } else {
                showToast(getString(R.string.connServer));
            }

        }
    };

    /**
     * 画面控制效果(蒙版开关)
     */
    private View.OnClickListener screenControlClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showControlBar();
        }
    };

    /**
     * A TimerTask can be scheduled only once, so rescheduling needs a new instance.
     */
    TimerTask timerTask = new OtTask();

    /**
     * isConfluence is reset only when a mixed subscription exists.
     */
    public void mixedStop() {
        if (mixedSubscription != null) {
            isConfluence = false;
            mixedSubscription.stop();
        }
    }

    Timer recordTimer;
    private String recordID;

    private long countDownCall;
    private String callTheRollTime, timeSecond;

    private String rsfUrl = "";
    String recording = "1";
    int recordTime = 0;

    AudioRecord audioRecord;
    int nMinBufSize;
    int audioSessionId;
    private AcousticEchoCanceler acousticEchoCanceler;
    String isMike;
    OwtVideoCapturer capturer;
    LocalStream screenStream;
    OwtScreenCapturer screenCapturer;

    private long baseTimer;

    private long mExitTime;

}
