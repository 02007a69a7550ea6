/*
 * Runs one video conference session on screen. It reads the user and room JSON from its launch
 * intent and opens a Socket.IO signalling socket in joinRoom. On the server's onInit reply it
 * merges the room state, fetches a token and joins the media conference in connConference, whose
 * success swaps in the VideoFragment that hosts most panels. Camera publishing runs publish
 * listener → rpV → requestPermission → requestPermissionSucceed → onMic, and screen sharing runs
 * onSs → system capture prompt → onActivityResult; both publishes and their teardown in downMic
 * and downSs go through one single-thread executor so they run in the order submitted. Outgoing
 * commands are "sendCmd" socket events built by the sendCmd family, and incoming "onSendCmd"
 * events are filtered and handed to BaseHandler.HomeTrigger with this activity. State is shared
 * through the mutable jsonRoom and jsonUser objects, values kept through SP, and four public error
 * flags that decide whether a socket or conference drop rejoins.
 */
package com.valleno.core.activity;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.permissionx.guolindev.PermissionX;
import com.valleno.core.Iinterface.HomeInterface;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.base.BaseHandler;
import com.valleno.core.bean.RemotePipeBean;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.event.EventUserList;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.AppManager;
import com.valleno.core.utils.BluetoothUtil;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.DateUtils;
import com.valleno.core.utils.DownloadUtil;
import com.valleno.core.utils.HttpUtil;
import com.valleno.core.utils.IHomeSkipUtils;
import com.valleno.core.utils.JsonUtils;
import com.valleno.core.utils.LogUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.MarqueeUtil;
import com.valleno.core.utils.OwtScreenCapturer;
import com.valleno.core.utils.OwtVideoCapturer;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.core.utils.PublishOptionsUtils;
import com.valleno.core.utils.SocketUtils;
import com.valleno.core.utils.StreamVoiceUtils;
import com.valleno.core.utils.ToolUtil;
import com.valleno.core.utils.UrlUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.camera.CameraActivity;
import com.valleno.core.utils.common.SP;
import com.valleno.core.utils.common.SPHelper;
import com.valleno.core.utils.stream.SubscribeUtils;
import com.valleno.core.utils.tts.OriginalTTSManager;
import com.valleno.core.utils.tts.WhyTTS;
import com.valleno.core.view.dialog.CallDialog;
import com.valleno.core.view.dialog.GeneralDialog;
import com.valleno.core.view.dialog.RemotePipeDialog;
import com.valleno.core.view.dialog.SignInDialog;
import com.valleno.core.view.dialog.VideoLayoutDialog;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.core.view.dialog.VoteDialog;
import com.valleno.core.view.popup.SharePopupWindow;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.ConferenceClientConfiguration;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.conference.Participant;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteMixedStream;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;
import com.vhd.middleware.CameraManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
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
 * Hosts the conference screen. It publishes screen shares, subscribes to the mixed stream and lays
 * up to 25 name labels (mvn_1..mvn_25) over the mixed video, each placed from its region's
 * fractional coordinates.
 *
 * Conference screen that owns the conference client, the signalling socket, the local and screen
 * publications, the SIP stream view and the top and bottom control bars.
 *
 * Conference screen. It holds room and user JSON, the socket, and the local publication, and it
 * routes key presses, panel switches, rollcall and vote messages.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener
        , VideoMoreDialog.OnListCkListener {
    /**
     * Fallback channel name for createNotificationChannel, used only when the room JSON has no
     * non-empty "ncName".
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "音视频通话邀请通知";
    /**
     * Every sendNotification call posts under this one fixed id, so a new notification replaces
     * the one already shown instead of stacking beside it.
     */
    private static final int NOTIFICATION_ID = 10086;

    /**
     * Static and assigned in initView from CameraManager.getInstance(); setCameraControl reads it
     * on a background thread, so it must be assigned before setCameraControl is first called.
     */
    private static CameraManager mCameraManager;

    private VoteDialog voteDialog;

    private SignInDialog signInDialog;

    private VideoLayoutDialog videoLayoutDialog;

    private RemotePipeDialog remotePipeDialog;

    private SharePopupWindow sharePopupWindow;

    /**
     * Built anew by each showMoreWin call; handler message 5 and changeMore refresh it only while
     * it is non-null.
     */
    VideoMoreDialog videoMoreDialog;

    /**
     * Participant count shown in the title bar, set from the onInit user list in initUser and
     * updated by initNumBer on every join and leave.
     */
    public int number;
    /**
     * Debounce timestamp shared by rpV (1500 ms window) and the switch-camera button (1000 ms
     * window), so a camera switch also blocks a publish request made within the next 1.5 seconds.
     */
    private long clickMenuTime;
    /**
     * One worker thread, so socket setup, publish, unpublish, screen-share stop, stream scans and
     * mixed-layout drags run strictly in submission order; downMic's teardown queued before a
     * later onMic's publish always finishes first.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set true when the mixed or SIP subscription succeeds; cleared by mixedStop and when a
     * conference join fails.
     */
    public boolean isConfluence = false; //混屏是否开启

    /**
     * Set by the socket "disconnect" and "error" handlers and cleared after a conference rejoin
     * succeeds; while true, EVENT_CONNECT waits 3 s before re-emitting "join", a successful join
     * resubscribes streams, and a failed join retries.
     */
    public boolean EVENT_ERROR = false;
    /**
     * Set by leaveRoom and cleared at the start of joinRoom; while true connConference returns at
     * once, so no conference join starts between leaving and the next socket join.
     */
    public boolean OWT_ERROR = false;
    /**
     * Set by reConnConference and onServerDisconnected, cleared when connConference succeeds;
     * onServerDisconnected rejoins only while it is true.
     */
    public boolean MANUAL_ERROR = false;
    /**
     * Set first thing in onDestroy so onServerDisconnected no longer rejoins the conference once
     * the screen is being torn down.
     */
    public boolean LEAVE_ERROR = false;

    public ConferenceClient conferenceClient;

    private ConferenceInfo conferenceInfo;

    /**
     * Union of the attribute maps of every remote stream subscribeStreams has seen; a key from a
     * later stream overwrites the same key from an earlier one.
     */
    public HashMap<String, String> attributes = new HashMap<>();
    /**
     * One JSON object per attributed remote stream, appended on every subscribeStreams pass, so
     * repeated passes add repeated entries.
     */
    public JSONArray jsonArrayAttributes = new JSONArray();
    /**
     * Streams that onStreamAdded accepted as video or attribute-less; vRemoteStreamsSize counts
     * speakers from it.
     */
    public List<RemoteStream> remoteStreamsList = new ArrayList<>();

    /**
     * Filled from onJoin alongside mListUser and deduplicated by id the same way; onLeave prunes
     * only mListUser.
     */
    public List<UsersBean> usersBeanList = new ArrayList<>();

    /**
     * Launch type; initialize replaces the -1 here with the intent's "type" extra, default 0.
     * Leaving with lg true re-logs-in for 1, 2 or -1 and simply finishes for anything else.
     */
    int type = -1;

    private long mSlidingMenuTime;
    private boolean slidingMenuToggleStatus = false;//默认false关闭状态

    /**
     * jsonUser starts null and jsonRoom empty; initialize fills both from the intent, each onInit
     * replaces jsonRoom with the server's merged room, and joinGroup and backHost rewrite its id
     * fields in place.
     */
    public JSONObject jsonUser, jsonRoom = new JSONObject();

    /**
     * Comma-separated filter list taken out of the room JSON by initialize, which then blanks the
     * room's own "filterWord" field.
     */
    public String[] filterWord;
    /**
     * Static, so it is shared by every instance; null means the room has no breakout groups, and
     * onInit both sets and clears it.
     */
    public static JSONArray groupList;

    /**
     * Current participants: appended from onInit and onJoin, pruned by onLeave and emptied by
     * removeAllList before any rejoin.
     */
    public List<UsersBean> mListUser = new ArrayList<>();
    /**
     * Users waiting to speak, appended from onInit's "queues" array; getFirstQueue hands the head
     * of this list to the automatic queue check.
     */
    public List<UsersBean> mListQueues = new ArrayList<>();

    /**
     * Pull-stream entries from onInit, then kept in step by pullStreamListAddDel.
     */
    public JSONArray pullStreamsList = new JSONArray();

    private String roomMaxUsers = "";

    public String roomName = "";
    public String httpsServer = "";
    public String httpsProxy = "";
    /**
     * Which flow the shared permission request leads into: "v" starts camera publishing in
     * requestPermissionSucceed, "s" starts the screen-capture prompt.
     */
    public String rp = "v";

    /**
     * Toggled by the switch-camera button; onMic uses it to choose the lens only when camID is
     * empty.
     */
    boolean isCameraFront = true;
    boolean isCameraOpen = true;
    boolean isForbidOpen = true;
    public boolean isSpeaker = true;
    /**
     * False while the room's limitOnMic is "1" (set by setLimitOnMic); the publish listener then
     * only shows a toast.
     */
    private boolean isLimitedToSpeak = true;
    String camID = "";

    /**
     * 0 when the user type is "isServer", 1 for everyone else; set in initHost.
     */
    public int typeUser = 1;

    public String limitQueue;
    public String roomNavMode;

    Gson gson = new Gson();
    /**
     * Items of the "more" menu built by initRight; changeMore sets each item's type, 0 for usable
     * and 1 for disabled.
     */
    private List<VideoMoreBean> videoMoreBeans = new ArrayList<>();
    /**
     * Menu key → "0"/"1" flag, kept between changeMore calls, so a key written once keeps its
     * value until some later branch writes it again.
     */
    private Map<String, String> map = new HashMap<>();
    /**
     * Icons in the same order as back and R.array.more; initRight reads more[i] and back[i] for
     * every string in that array, so all three must list the same 25 items in the same order.
     */
    private int[] more = new int[]{R.drawable.mhd_btn_whiteboard, R.drawable.mhd_btn_chat, R.drawable.mhd_btn_file,
            R.drawable.mhd_btn_room_setting, R.drawable.mhd_btn_room_setting, R.drawable.mhd_btn_room_setting,
            R.drawable.mhd_btn_note, R.drawable.mhd_btn_user_info, R.drawable.mhd_btn_password, R.drawable.mhd_btn_rollcall,
            R.drawable.mhd_btn_vote, R.drawable.mhd_btn_polling, R.drawable.mhd_btn_rtsp, R.drawable.mhd_btn_rtsp, R.drawable.mhd_btn_sharescreen,
            R.drawable.mhd_btn_photograph, R.drawable.mhd_btn_handwrite, R.drawable.mhd_btn_player, R.drawable.mhd_btn_host_1, R.drawable.mhd_btn_horn,
            R.drawable.mhd_btn_feedback, R.drawable.mhd_btn_data, R.drawable.mhd_btn_record, R.drawable.mhd_btn_group, R.drawable.mhd_btn_mvs};

    /**
     * setLedNote shows the scrolling note only while this is true.
     */
    public boolean isHomeFlag = true;

    /**
     * Display size in pixels, read once in initView; the fractional positions of mixed-stream
     * regions are multiplied by these to place the name labels.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;

    RelativeLayout.LayoutParams layoutParams = null;

    public String zoomStreamID = "";
    public String zoomUserName = "";

    /**
     * When false, showControlBar returns without toggling the bars.
     */
    public boolean noDisplay = true;

    /**
     * True while the top and bottom bars are hidden; showControlBar flips it on every call.
     */
    public boolean controlBarFlag = false;
    public long controlBarTime = 0;

    /**
     * Time of the last onMic publish attempt; onMic ignores another request within 5000 ms of it.
     */
    public long onMicTime = 0;
    /**
     * Created during construction on the main thread, so posted group countdown runnables update
     * views on that thread.
     */
    Handler  groupHandler = new Handler();
    /**
     * Current group countdown; startGroupTime and stopGroupTime remove it before replacing or
     * ending it, so only one ticks at a time.
     */
    private Runnable groupRunnable = null;
    long groupTimeSec = 0;

    /**
     * Ring player for incoming calls, created on the first initCallDialog and paused rather than
     * released afterwards.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * Set true by onConnectSucceed; onMic returns early until then, so nothing is published before
     * the conference is joined.
     */
    private boolean initRoomConn = false;

    public final static int STATS_INTERVAL_MS = 5000; //采样间隔为5秒
    /**
     * Shared by the camera/microphone permission request and the screen-capture activity result,
     * so both callbacks test this same code.
     */
    private final static int OWT_REQUEST_CODE = 100;
    public static long initPlayerTime = 0;
    public static boolean initPlayerPlayed = true;

    /**
     * Menu keys in the same positions as more and R.array.more; changeMore finds items by these
     * keys.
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
    /**
     * Name labels for mixed-layout regions; a region whose id is the text "n", from "1" to "25",
     * is shown in mvn_n.
     */
    private TextView mvn_1, mvn_2, mvn_3, mvn_4, mvn_5, mvn_6, mvn_7, mvn_8, mvn_9, mvn_10,
            mvn_11, mvn_12, mvn_13, mvn_14, mvn_15, mvn_16, mvn_17, mvn_18, mvn_19, mvn_20,
            mvn_21, mvn_22, mvn_23, mvn_24, mvn_25;
    private NotificationManager notificationManager;

    /**
     * Replaced by SocketUtils.getSocket in joinRoom and set to null by leaveRoom; every send
     * method drops its command while this is null.
     */
    private Socket socket;

    public WhyTTS whyTTS;

    public String _id;
    /**
     * Copy of the room's limitMixedStream flag, set on onInit and by limitMixedStream, handed to
     * the layout dialog when it opens.
     */
    private String limitMixedStream;

    VideoFragment videoFragment;

    private BluetoothUtil bluetoothUtil;
    private HeadsetPlugReceiver headsetPlugReceiver;

    public String reviewMeetingURL = null;
    /**
     * The remote mixed stream whose id contains "-common", found by subscribeStreams;
     * showMixedStreamVideo and the layout and recording calls read it.
     */
    public RemoteStream mixedStream;
    public RemoteStream sipStream;
    private RemoteMixedStream remoteMixedStream;
    /**
     * Current mixed-stream subscription; mixedStop stops it but keeps the reference, and
     * showMixedStreamVideo replaces it.
     */
    public Subscription mixedSubscription;
    /**
     * Audio-only subscription to the mixed stream that is used while a SIP stream is shown.
     */
    Subscription sipMixedSubscription;
    private Subscription sipSubscription;
    private AudioManager audioManager;
    /**
     * Roll-call countdown from initTime(long); initDestroy and the type 4 event cancel it.
     */
    private CountDownTimer timer;

    /**
     * Created without a Looper argument while the activity is being built, so every message runs
     * on the main thread. Message 3 has no case and is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows both bars; isLeftVis then decides separately whether the layout button may
                // show.
                case 0:
                    rl_content.setVisibility(View.VISIBLE);
                    ll_horizontal.setVisibility(View.VISIBLE);
                    isLeftVis();
                    iv_right.setVisibility(View.VISIBLE);
                    break;
                // Hides both bars and the side buttons; panel openers send this so a panel covers
                // the video unobstructed.
                case 1:
                    rl_content.setVisibility(View.GONE);
                    ll_horizontal.setVisibility(View.GONE);
                    iv_left.setVisibility(View.GONE);
                    iv_right.setVisibility(View.GONE);
                    break;
                case 2:
                    // obj is the "HH:MM:SS" elapsed time that OtTask formats each second.
                    String time = (String) msg.obj;
                    if (jsonRoom != null) {
                        tv_center.setText(getString(R.string.tvRoomID) + jsonRoom.optString("id") + " | " + time);
                    } else {
                        tv_center.setText(getString(R.string.tvRoomID) + SP.getRoomId() + " | " + time);
                    }
                    break;
                // setCheckQueueTime sends this message again after checkQueueTime seconds, so the
                // queue check keeps repeating until onDestroy clears the handler.
                case 4:
                    setCheckQueueTime();
                    break;
                case 5:
                    if (videoMoreDialog != null) {
                        videoMoreDialog.notifyData();
                    }
                    break;
                // Sent by startBeat once per minute; the beat carries the whole current user JSON.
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

    /**
     * Receives onStreamAdded, onEnded and showVideo callbacks; while it is null those calls are
     * skipped.
     */
    public void setHomeInterface(HomeInterface homeInterface) {
        this.homeInterface = homeInterface;
    }

    private HomeInterface homeInterface;

    Publication localPublication;
    public LocalStream localStream;
    Publication screenPublication;

    /**
     * Wired-headset plug events, acted on only when no Bluetooth headset is connected or
     * connecting (or there is no adapter), since the Bluetooth route takes priority.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Traced through openSpeaker: unplugging (state 0) turns the speakerphone off, so
            // openSpeaker finds it off with no wired headset and turns it back on at maximum call
            // volume.
            if (intent.hasExtra("state") && (bluetoothUtil.bluetoothAdapter == null ||
                    (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED &&
                            bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTING))) {
                if (intent.getIntExtra("state", 0) == 0) {
                    audioManager.setSpeakerphoneOn(false);
                    openSpeaker();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    // Plugging in (state 1) turns the speakerphone on first, so openSpeaker finds
                    // it on and switches it off, leaving audio in the headset.
                    audioManager.setSpeakerphoneOn(true);
                    openSpeaker();
                }
            }
        }
    }


    /**
     * Type 0 means leaving the room later only finishes the screen rather than calling reLogin.
     */
    public static void start(Context context, String jsonUser, String jsonRoom, String httpsServer, String httpsProxy, boolean param) {
        start(context, jsonUser,jsonRoom,httpsServer,httpsProxy,param,0);
    }
    /**
     * The intent carries both JSON objects as strings, which initialize parses again in the new
     * activity.
     */
    public static void start(Context context, String jsonUser, String jsonRoom, String httpsServer, String httpsProxy, boolean param, int type) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("jsonUser", jsonUser);
        intent.putExtra("jsonRoom", jsonRoom);
        intent.putExtra("httpsServer", httpsServer);
        intent.putExtra("httpsProxy", httpsProxy);
        intent.putExtra("BOOLEAN_PARAM", param);
        intent.putExtra("type", type);
        // NEW_TASK lets a non-activity context launch it; CLEAR_TOP with SINGLE_TOP sends a
        // repeated launch to onNewIntent of the existing instance, which rejoins only when param
        // is true.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Works out which "more" items are usable from room data, the user JSON and stored values,
     * then copies the flags onto the items. Branches run in order and later writes win:
     * whiteboard-only mode sets pull to "1", and limitPullStream only writes "1" again.
     */
    final void changeMore(JSONObject data) {
        if (data != null) {
            if ("1".equals(data.optString("wbOnly"))) { //是否为白板模式  0否  1是
                map.put("setting", "1");
                map.put("pull", "1");
                map.put("push", "1");
                map.put("polling", "1");
            } else {
                // Outside whiteboard-only mode the pull and push items take the room's limit
                // fields, defaulting to "0" when missing.
                map.put("pull", data.optString("limitPullStream", "0"));
                map.put("push", data.optString("limitPushStream", "0"));
            }

            if ("1".equals(jsonUser.optString("visitor"))) { //1是访客，不能使用拍照
                map.put("photograph", "1");
            } else {
                map.put("photograph", "0");
            }
            /**
             * back = {"whiteboard", "chat", "file", "roomSetting", "setting", "sipSetting", "note", "userInfo", "password", "rollcall"
             * , "vote", "polling", "pull", "push", "ss", "photograph", "hw", "pl", "direct", "horn", "limitFeedback", "reviewMeetingURL", "appRecord", "group", "mvs"};
             */
            map.put("chat", "0");//0可用 ，1禁用
            // appRecord "0" makes the item follow limitRecord; any other value or a missing field
            // disables recording.
            if (data.optString("appRecord") != null && !"".equals(data.optString("appRecord"))) {
                if ("0".equals(data.optString("appRecord"))) { //0可见  1禁止
                    map.put("appRecord", data.optString("limitRecord"));
                } else {
                    map.put("appRecord", "1");
                }
            } else {
                map.put("appRecord", "1");
            }
            // Screen-share item is usable only while someone is sharing, that is, while ssUserID
            // is non-empty.
            if ("".equals(data.optString("ssUserID"))) {
                map.put("ss", "1");
            } else {
                map.put("ss", "0");
            }
            // Handwriting is usable when either hwUID or hwSID is set; both empty disables it.
            if ("".equals(data.optString("hwUID")) && "".equals(data.optString("hwSID"))) {
                map.put("hw", "1");
            } else {
                map.put("hw", "0");
            }
            // Player item is usable only when the room has a plFile.
            if (data.optString("plFile") != null && !"".equals(data.optString("plFile"))) {
                map.put("pl", "0");
            } else {
                map.put("pl", "1");
            }
            // Feedback takes the room's limitFeedback unless ConstUtil.appMall is "1" or the field
            // is empty, in which case it is "0".
            if (!"1".equals(ConstUtil.appMall) && data.optString("limitFeedback") != null && !"".equals(data.optString("limitFeedback"))) {
                map.put("limitFeedback", data.optString("limitFeedback"));
            } else {
                map.put("limitFeedback", "0");
            }
            // The live item carries limitHost itself; only the last item with url "direct" gets
            // it, because the loop stops at the first match from the end.
            for (int i = videoMoreBeans.size() - 1; i >= 0; i--) {
                if ("direct".equals(videoMoreBeans.get(i).getUrl())) {
                    videoMoreBeans.get(i).setLimitHost(data.optString("limitHost"));
                    break;
                }
            }
            // reviewMeetingURL comes from initialize; empty or null disables the review item.
            if (reviewMeetingURL == null || "".equals(reviewMeetingURL)) {
                map.put("reviewMeetingURL", "1");
            } else {
                map.put("reviewMeetingURL", "0");
            }
            // Horn is usable only by room admins, and only while the room's limitHorn is not "1".
            if ("1".equals(SP.getRoomAdmin())) {
                if ("1".equals(data.optString("limitHorn"))) {
                    map.put("horn", "1");
                } else {
                    map.put("horn", "0");
                }
            } else {
                map.put("horn", "1");
            }
            // In SIP mode the whiteboard and polling items are disabled and SIP settings are
            // usable only by admins; outside SIP mode SIP settings are always disabled.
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
            // These limit checks only ever write "1"; since the map persists, an item they disable
            // stays disabled on later calls unless another branch writes "0" for that key.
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
            if ("1".equals(data.optString("hideLimitHost"))) { //是否隐藏直播
                map.put("direct", "1");
            } else {
                if ("1".equals(jsonUser.optString("visitor"))) { //是否为访客
                    if ("1".equals(data.optString("limitVisitorHost"))) { //是否启用访客直连控制
                        map.put("direct", "1");
                    }
                }
            }
            // Follows the grouping flag that onInit stores when the server reports a groupList.
            if (SP.getGroupingFlag()) {
                map.put("group", "0");
            } else {
                map.put("group", "1");
            }
            // Monitoring item is usable only when monitorModelOne is "1" and the stored user type
            // is ConstUtil.isUser.
            if ("1".equals(data.optString("monitorModelOne")) && ConstUtil.isUser.equals(SP.getUserType())) {
                map.put("mvs", "0");
            } else {
                map.put("mvs", "1");
            }

        }
        // Copies every map entry onto each item with the same url; an empty value becomes type 0,
        // so for example limitPullStream "" leaves pull usable.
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

    /**
     * Camera button action while idle. Ordinary users in rooms with autoMic "0" and limitQueue "0"
     * join the queue instead of publishing; server and admin users, and everyone in other rooms,
     * go to rpV.
     */
    private View.OnClickListener publish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLimitedToSpeak) {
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

    /**
     * Button action while queued: restores the idle camera button and tells the server onMic "0"
     * with an empty sn, leaving the queue.
     */
    private View.OnClickListener queueClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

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

    /**
     * The button's tag records its state: "open" means idle, so a tap asks for permissions with rp
     * "s" and marks it "un"; any other tag means sharing, so a tap restores "open" and stops the
     * share.
     */
    private View.OnClickListener shareScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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

    /**
     * Records the camera tag before downMic resets it to "mhd_btn_cam_0", so onConnectSucceed can
     * tell whether the user was publishing.
     */
    View.OnClickListener unpublish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lastCameraTag = iv_camera.getTag().toString();
            downMic();

        }
    };

    /**
     * Call volume saved by openSpeaker just before it raises the volume for the speaker;
     * closeSpeaker puts it back.
     */
    private int currVolume = 0;

    /**
     * Called when the user picks a layout. The host broadcasts it first so other clients follow;
     * sendCmd drops this hostSyn for anyone else.
     */
    private VideoLayoutDialog.OnListCkListener layoutDialog = new VideoLayoutDialog.OnListCkListener() {
        @Override
        public void onCkListener(int layout, int lastPosition) {

            if (videoFragment != null && videoFragment.isVisible()) {

                if (null != SP.getHostId() && SP.getUserId().equals(SP.getHostId())) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("act", "setVideosLayout");
                        data.put("videosLayout", layout);
                        sendCmd("hostSyn", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // With lastPosition 0, the mixed stream is stopped before individual streams are
                // subscribed.
                if (lastPosition == 0) {
                    mixedStop();
                    videoFragment.subscribeStreams();
                } else {
                    // Picking layout 0 from a split layout looks up the mixed stream again so it
                    // can be shown.
                    if (layout == 0) {
                        subscribeStreams();
                    }
                }
                // Then the video views and monitor mode are set up for the new layout.
                showVideos();
                initMonitorModel(layout);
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
     * A TimerTask can be scheduled only once, so initTime cancels this one and schedules a new OtTask.
     */
    TimerTask timerTask = new OtTask();
    private Timer roomTimer;

    /**
     * Only marks isConfluence false when a subscription exists; the reference is kept, so
     * showMixedStreamVideo can still compare against it.
     */
    public void mixedStop() {
        if (mixedSubscription != null) {
            isConfluence = false;
            mixedSubscription.stop();
        }
    }

    /**
     * Counts recording seconds; created by startRecordTime and cancelled by stopRecordTime.
     */
    Timer recordTimer;
    /**
     * Volatile because the recording-start thread writes it and the stop thread reads it.
     */
    private volatile String recordID;

    /**
     * Seconds left in the roll-call countdown, updated each tick by initTime(long) and passed to
     * the more dialog.
     */
    private long countDownCall;
    private String callTheRollTime, timeSecond;

    /**
     * URL of the current recording file; non-empty means a recording is running, so onDestroy
     * stops it and stopRecording uploads it.
     */
    private volatile String rsfUrl = "";
    String recording = "1";
    int recordTime = 0;

    /**
     * Recorder opened only to obtain an audio session for the echo canceler; downMic releases it.
     */
    AudioRecord audioRecord;
    int nMinBufSize;
    int audioSessionId;
    private AcousticEchoCanceler acousticEchoCanceler;
    /**
     * Camera button tag saved by the unpublish action; "mhd_btn_cam_1" makes onConnectSucceed
     * publish again.
     */
    String lastCameraTag;
    /**
     * Camera capturer of the current publish; onMic creates it and downMic and
     * onServerDisconnected release it.
     */
    OwtVideoCapturer capturer;
    LocalStream screenStream;
    OwtScreenCapturer screenCapturer;

    /**
     * elapsedRealtime when the session clock started; OtTask measures elapsed time from it, and
     * onNewIntent resets it.
     */
    private long baseTimer;

    /**
     * Time of the first back press; a second press within 2000 ms exits the app.
     */
    private long mExitTime;


    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_home;
    }

    /**
     * Builds one menu item per string in R.array.more, pairing it with the icon and key at the
     * same index; all items start selected and usable (type 0).
     */
    private void initRight() {
        for (int i = 0; i < getResources().getStringArray(R.array.more).length; i++) {
            VideoMoreBean videoMoreBean = new VideoMoreBean();
            videoMoreBean.setName(getResources().getStringArray(R.array.more)[i]);
            videoMoreBean.setImage(more[i]);
            videoMoreBean.setUrl(back[i]);
            videoMoreBean.setSelect(true);
            videoMoreBean.setType(0);
            videoMoreBeans.add(videoMoreBean);
        }
    }

    /**
     * Hides the layout button in polling, SIP, all-in-one, reverse or mixed-only rooms, where the
     * user cannot choose layouts.
     */
    private void isLeftVis() {
        getActivity().runOnUiThread(() -> {
            boolean hide = "1".equals(jsonRoom.optString("pollingFlag")) || "1".equals(SP.getSip()) || ConstUtil.isAio() || ConstUtil.isReverse() || "1".equals(jsonRoom.optString("onlyMixedStream"));
            iv_left.setVisibility(hide ? View.GONE : View.VISIBLE);
        });

    }

    /**
     * Runs in this order: TTS, intent values and JSON, screen size, views and listeners, audio
     * routing, fragment and conference client, socket join, menu items and speaker. joinRoom's
     * work runs on the executor, so socket events arrive only after initView returns.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        initTTS();
        isParam = getIntent().getBooleanExtra("BOOLEAN_PARAM", false);
        initialize();
        // When either JSON is missing, type 1, 2 or -1 goes back through reLogin. Any other type,
        // including the default 0, finishes the screen.
        // Nothing else is set up then.
        if ((jsonRoom == null) || (jsonUser == null)) {

            if (type != 1 && type != 2 && type != -1) {
                finish();
            } else
                AppManager.getInstance().reLogin(this, type, "");
            return;
        }
        // Pixel size of the display in the orientation current at start-up; mixed-stream label
        // positions scale from it.
        WindowManager wm = this.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        iv_user_list = findViewById(R.id.iv_user_list);
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        iv_share = findViewById(R.id.iv_share);
        iv_speaker = findViewById(R.id.iv_speaker);
        iv_mic = findViewById(R.id.iv_mic);
        iv_hangup = findViewById(R.id.iv_hangup);
        iv_camera = findViewById(R.id.iv_camera);
        iv_switch_camera = findViewById(R.id.iv_switch_camera);
        rl_content = findViewById(R.id.rl_content);
        tv_title_num = findViewById(R.id.tv_title_num);
        tv_center = findViewById(R.id.tv_center);
        ll_horizontal = findViewById(R.id.ll_horizontal);
        fragment_container = findViewById(R.id.fragment_container);
        iv_share_video = findViewById(R.id.iv_share_video);
        iv_floating = findViewById(R.id.iv_floating);
        rl = findViewById(R.id.rl);
        ll_marquee = findViewById(R.id.ll_marquee);
        tv_marquee = findViewById(R.id.tv_marquee);
        rl_mixed_name_box = findViewById(R.id.rl_mixed_name_box);
        mvn_1 = findViewById(R.id.mvn_1);
        mvn_2 = findViewById(R.id.mvn_2);
        mvn_3 = findViewById(R.id.mvn_3);
        mvn_4 = findViewById(R.id.mvn_4);
        mvn_5 = findViewById(R.id.mvn_5);
        mvn_6 = findViewById(R.id.mvn_6);
        mvn_7 = findViewById(R.id.mvn_7);
        mvn_8 = findViewById(R.id.mvn_8);
        mvn_9 = findViewById(R.id.mvn_9);
        mvn_10 = findViewById(R.id.mvn_10);
        mvn_11 = findViewById(R.id.mvn_11);
        mvn_12 = findViewById(R.id.mvn_12);
        mvn_13 = findViewById(R.id.mvn_13);
        mvn_14 = findViewById(R.id.mvn_14);
        mvn_15 = findViewById(R.id.mvn_15);
        mvn_16 = findViewById(R.id.mvn_16);
        mvn_17 = findViewById(R.id.mvn_17);
        mvn_18 = findViewById(R.id.mvn_18);
        mvn_19 = findViewById(R.id.mvn_19);
        mvn_20 = findViewById(R.id.mvn_20);
        mvn_21 = findViewById(R.id.mvn_21);
        mvn_22 = findViewById(R.id.mvn_22);
        mvn_23 = findViewById(R.id.mvn_23);
        mvn_24 = findViewById(R.id.mvn_24);
        mvn_25 = findViewById(R.id.mvn_25);
        // The channel must exist before sendNotification posts to "mhdID" on Android 8 and later.
        createNotificationChannel();
        // Starting point of the session clock, set just before initTime schedules OtTask.
        baseTimer = SystemClock.elapsedRealtime();
        initTime();
        isLeftVis();
        rl.setOnClickListener(this);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_speaker.setOnClickListener(this);
        iv_mic.setOnClickListener(this);
        iv_hangup.setOnClickListener(this);
        iv_switch_camera.setOnClickListener(this);
        iv_user_list.setOnClickListener(this);

        iv_share_video.setOnClickListener(shareScreen);
        iv_camera.setOnClickListener(publish);
        iv_floating.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the bars' layout space in whiteboard-only rooms.
        if ("1".equals(jsonRoom.optString("wbOnly"))) {
            iv_left.setVisibility(View.INVISIBLE);
            rl_content.setVisibility(View.INVISIBLE);
            iv_right.setVisibility(View.INVISIBLE);
            ll_horizontal.setVisibility(View.INVISIBLE);
        }
        // Non-admins in rooms with hideUsers "1" get no user-list button; onJoin, onLeave and
        // initUser also skip user tracking for them.
        if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
            iv_user_list.setVisibility(View.GONE);
        } else {
            iv_user_list.setVisibility(View.VISIBLE);
        }

        // Visitors in rooms with limitVisitorMic "1" have no camera button at all.
        if ("1".equals(jsonUser.optString("visitor")) && "1".equals(jsonRoom.optString("limitVisitorMic"))) {
            iv_camera.setVisibility(View.GONE);
        } else {
            iv_camera.setVisibility(View.VISIBLE);
        }
        initShare();

        // audioManager and bluetoothUtil must both be set before openSpeaker runs, since it reads
        // both.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        registerHeadsetPlugReceiver();
        bluetoothUtil = new BluetoothUtil();
        bluetoothUtil.registerBluetoothReceiver(this);

        // Created here but shown only by onConnectSucceed; until then every isVisible check fails
        // and panel openers show the connServer toast.
        videoFragment = new VideoFragment();
        // The client, with this activity as its observer, must exist before joinRoom, because
        // onInit ends in connConference.
        initConferenceClient();
        joinRoom();
        initRight();
        // Applies the initial speaker or Bluetooth route once the audio objects exist.
        openSpeaker();
        // Must be set before setCameraControl, whose background thread reads it.
        mCameraManager = CameraManager.getInstance();
        if (ConstUtil.isPtz()) {
            setCameraControl("remote-control-role", "direct");
        }

        cameraRequestFocus();

    }


    /**
     * The channel id "mhdID" is shared with sendNotification. On Android 8 and later the channel
     * is created at high importance and hidden on the lock screen; earlier versions only fetch the
     * manager.
     */
    private void createNotificationChannel() {
        String channelId = "mhdID";
        String ncName = "".equals(jsonRoom.optString("ncName")) ? NOTIFICATION_CHANNEL_NAME : jsonRoom.optString("ncName");
        String ncDesc = "".equals(jsonRoom.optString("ncDesc")) ? "收到音视频通话邀请的通知类别" : jsonRoom.optString("ncDesc");
        // NotificationChannel exists only from API 26, so older versions skip creating it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, ncName, importance);
            channel.setDescription(ncDesc);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        } else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    /**
     * Posts a heads-up notification whose tap reopens this activity class; the title falls back to
     * a built-in text when the room has no ntName.
     */
    final void sendNotification(String content) {
        String ntName = "".equals(jsonRoom.optString("ntName")) ? "视频会议" : jsonRoom.optString("ntName");
        Intent intent = new Intent(this, this.getClass());
        // A random request code gives each PendingIntent its own slot instead of reusing an
        // earlier one.
        int requestCode = (new Random()).nextInt();
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flag);
        // Channel id "mhdID" must match the one registered in createNotificationChannel.
        Notification notification = new NotificationCompat.Builder(this, "mhdID").setContentTitle(ntName).setContentText(content).setWhen(System.currentTimeMillis()).setAutoCancel(true).setSmallIcon(R.drawable.mhd_btn_whisper_1).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(pendingIntent).build();
        // Same id each time, so this replaces any earlier notification from here.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Unregistered in onDestroy; the receiver reroutes audio when a wired headset is plugged or
     * unplugged.
     */
    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(headsetPlugReceiver, intentFilter);
    }

    /**
     * Each call starts a new thread, so several calls may reach the camera manager in any order.
     */
    public static void setCameraControl(String key, String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCameraManager.setCameraControl(key, value);
            }
        }).start();
    }

    /**
     * Share button shows only when the room does not limit sharing and showAndroidShare is "1";
     * with no room JSON it stays hidden.
     */
    private void initShare() {
        if (jsonRoom != null) {
            LogUtils.i("=======================分享 " + jsonRoom.optString("limitShare") + "   " + type);
            if ("1".equals(jsonRoom.optString("limitShare")))
                iv_share.setVisibility(View.GONE);
            else {
                if ("1".equals(jsonRoom.optString("showAndroidShare")))
                    iv_share.setVisibility(View.VISIBLE);
                else
                    iv_share.setVisibility(View.GONE);
            }
        } else
            iv_share.setVisibility(View.GONE);
    }

    /**
     * Parses both JSON extras, adds defaults to the room, resets pollingTime to "0" and reads the
     * optional fields. If parsing throws, the rest of the try block is skipped, but the server
     * addresses and type below are still read.
     */
    private void initialize() {
        try {
            jsonUser = new JSONObject(getIntent().getStringExtra("jsonUser"));
            jsonRoom = new JSONObject(getIntent().getStringExtra("jsonRoom"));
            // Splits on commas, e.g. "a,b" gives ["a","b"], then blanks the field in jsonRoom,
            // which is later sent with "join" and saved.
            if (jsonRoom.optString("filterWord") != null && !"".equals(jsonRoom.optString("filterWord"))) {
                filterWord = jsonRoom.optString("filterWord").split("\\,");
                jsonRoom.put("filterWord", "");
            }
            // Must run after jsonRoom is parsed and before anything reads the resolution lists it
            // adds.
            initJsonRoom();
            jsonUser.put("pollingTime", "0");
            reviewMeetingURL = jsonRoom.optString("reviewMeetingURL", "");
            limitQueue = jsonRoom.optString("limitQueue", "");
            roomNavMode = jsonRoom.optString("roomNav");
            LogUtils.i("**********" + jsonUser + "  jsonRoom  " + jsonRoom + "  IDD  " + SP.getUserId());
            // Stores the room's SIP flag; most SIP branches in this class read it back through
            // SP.getSip().
            SP.saveSip(jsonRoom.optString("sip"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpsProxy = getIntent().getStringExtra("httpsProxy");
        httpsServer = getIntent().getStringExtra("httpsServer");
        // Defaults to 0, which leads leaveRoom and the missing-JSON path to finish instead of
        // re-logging in.
        type = getIntent().getIntExtra("type", 0);
        LogUtils.i("域名和请求地址   " + httpsServer + "    " + httpsProxy + "   " + roomNavMode);

    }

    /**
     * Adds matching resolution and bitrate lists to the room and seeds stored camera, screen and
     * photo settings on first use. A bitrate is found by the index of the chosen resolution in its
     * list.
     */
    private void initJsonRoom() {

        // sdFlag "1" keeps only the standard-definition options; otherwise higher resolutions and
        // bitrates are appended.
        boolean sdFlag = "1".equals(jsonRoom.optString("sdFlag"));
        String fbls = "352x288,640x480";
        String sfbls = "1024x768,1280x720";
        String hfbls = "1280x720";
        String pfbls = "800x600,1280x720";
        String kbpss = "32,64";
        String skbpss = "160,192";
        String hkbpss = "160";
        // Without sdFlag the camera lists become "352x288,640x480,1280x720,1920x1080" and
        // "32,64,160,192,256"; stored "640x480" is at index 1, so "64KB/S" is saved.
        if (!sdFlag) {
            fbls = fbls + ",1280x720,1920x1080";
            sfbls = sfbls + ",1920x1080";
            hfbls = hfbls + ",1600x1200,1920x1080";
            kbpss = kbpss + ",160,192,256";
            skbpss = skbpss + ",256";
            hkbpss = hkbpss + ",192,256";
        }

        // put fails only on a null key or a non-finite number, neither possible here, so the
        // exception is left empty.
        try {
            jsonRoom.put("fbls", fbls);
            jsonRoom.put("sfbls", sfbls);
            jsonRoom.put("hfbls", hfbls);
            jsonRoom.put("pfbls", pfbls);
            jsonRoom.put("kbpss", kbpss);
            jsonRoom.put("skbpss", skbpss);
            jsonRoom.put("hkbpss", hkbpss);
        } catch (JSONException e) {
        }
        // Stored values are seeded only when absent, so a user's later choice is not overwritten
        // by the room defaults on the next entry.
        if (SP.getString("rate") == null) {
            if (!"".equals(jsonRoom.optString("fr"))) {
                SP.saveRate(jsonRoom.optString("fr"));
            } else {
                SP.saveRate("24");
            }
        }

        // If the stored camera resolution is not in the list, no bitrate is saved.
        if (SP.getString("hw") == null) {
            if (!"".equals(jsonRoom.optString("fbl"))) {
                SP.saveHW(jsonRoom.optString("fbl"));
            } else {
                SP.saveHW("640x480");
            }
            String hw = SP.getHW();
            String[] fbl = jsonRoom.optString("fbls").split(",");
            for (int i = 0; i < fbl.length; i++) {
                if (hw.equals(fbl[i])) {
                    SP.saveKB(jsonRoom.optString("kbpss").split(",")[i] + "KB/S");
                    break;
                }
            }
        }
        // Screen lists without sdFlag are "1024x768,1280x720,1920x1080" and "160,192,256"; the
        // default "1280x720" maps to "192KB/S".
        if (SP.getString("screenHW") == null) {
            if (!"".equals(jsonRoom.optString("sfbl"))) {
                SP.saveScreenHW(jsonRoom.optString("sfbl"));
            } else {
                SP.saveScreenHW("1280x720");
            }
            String hw = SP.getScreenHW();
            String[] fbl = jsonRoom.optString("sfbls").split(",");
            for (int i = 0; i < fbl.length; i++) {
                if (hw.equals(fbl[i])) {
                    SP.saveScreenKB(jsonRoom.optString("skbpss").split(",")[i] + "KB/S");
                    break;
                }
            }
        }
        // Photo resolution only needs the value itself, since no bitrate goes with it.
        if (SP.getString("pfbl") == null) {
            if (!"".equals(jsonRoom.optString("pfbl"))) {
                SP.savePfbl(jsonRoom.optString("pfbl"));
            } else {
                SP.savePfbl("1280x720");
            }
        }
    }

    /**
     * An "isServer" user who enters a room with no host claims the host role: the server is told,
     * the id is stored locally, the screen-share limit is applied and polling is switched off.
     * Other users only get the polling layout and camera rules.
     */
    private void initHost(JSONObject roomObject) {
        // Compares against ConstUtil.isServer here, but against the literal "isServer" for
        // typeUser below.
        if (ConstUtil.isServer.equals(jsonUser.optString("userType"))) {
            if (jsonRoom.optString("hostID") == null || "".equals(jsonRoom.optString("hostID"))) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userID", SP.getUserId());
                    jsonObject.put("hostID", SP.getUserId());
                    sendCmd("editRoom", jsonObject);
                    // Kept here too (and by onInit below): the echo comes before the video page and is dropped.
                    roomObject.put("hostID", SP.getUserId());
                    SP.saveHostId(SP.getUserId());
                    limitOnSs(roomObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A new host clears pollingFlag on the server, ending polling.
                if (roomObject.optString("pollingFlag") != null && !roomObject.optString("pollingFlag").equals("") && roomObject.optString("pollingFlag").equals("1")) {
                    JSONObject jsonObject2 = new JSONObject();
                    try {
                        jsonObject2.put("pollingFlag", "");
                        sendCmd("editRoom", jsonObject2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Non-server users follow polling mode instead of changing it.
            pollingFlagCamera();
        }
        // Missing userType reads as "-1", so it counts as a non-server user.
        if (jsonUser.optString("userType", "-1").equals("isServer")) {
            typeUser = 0;
        } else {
            typeUser = 1;
        }
    }

    /**
     * Runs on the UI thread. In polling mode it forces the mixed layout and stores layout 0; it
     * then sets the camera button's visibility for users allowed a camera.
     */
    final void pollingFlagCamera() {
        getActivity().runOnUiThread(() -> {
            // Same switch as the layout dialog: from stored layout 0 the mixed subscription stops
            // and the fragment subscribes, otherwise the mixed stream is looked up.
            if ("1".equals(jsonRoom.optString("pollingFlag"))) {
                if (videoFragment != null && videoFragment.isVisible()) {
                    if (SP.getLayout(4) == 0) {
                        mixedStop();
                        videoFragment.subscribeStreams();
                    } else {
                        subscribeStreams();
                    }
                    SP.saveLayout(0);
                    showVideos();
                    initMonitorModel(0);
                } else {
                    showToast(getString(R.string.connServer));
                }
            }
            // Visitors barred from the microphone are skipped because initView already hid their
            // camera button. In polling only server users keep it.
            if (!"1".equals(jsonUser.optString("visitor")) || !"1".equals(jsonRoom.optString("limitVisitorMic"))) {
                if ("1".equals(jsonRoom.optString("pollingFlag"))) {
                    if (!"isServer".equals(jsonUser.optString("userType")))
                        iv_camera.setVisibility(View.GONE);
                    else
                        iv_camera.setVisibility(View.VISIBLE);
                } else {
                    iv_camera.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Applies room-wide limits to this user both in the local JSON and on the server through
     * editUser.
     */
    private void limitAllVideo() {
        try {
            if (jsonRoom.optString("limitAllVideo").equals("1")) {
                jsonUser.put("limitVideo", "1");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("limitVideo", "1");
                sendCmd("editUser", jsonObject);
            }
            if (jsonRoom.optString("limitAllAudio").equals("1")) {
                jsonUser.put("limitAudio", "1");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("limitAudio", "1");
                sendCmd("editUser", jsonObject);
            }
            // Both the list and the id are wrapped in commas so only whole ids match: list "3,15"
            // becomes ",3,15,", which holds ",15," but not ",5,".
            if (!"".equals(jsonRoom.optString("limitMessageUserIDs"))) {
                String limitMessageUserIDs = "," + jsonRoom.optString("limitMessageUserIDs") + ",";
                if (limitMessageUserIDs.indexOf("," + jsonUser.optString("id") + ",") > -1) {
                    jsonUser.put("limitMessage", "1");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("limitMessage", "1");
                    sendCmd("editUser", jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the data contains limitOnSs. The parameter shadows the field, so the sharer
     * check reads this.jsonRoom while the flag comes from the argument.
     */
    final void limitOnSs(JSONObject jsonRoom) {
        if (jsonRoom.has("limitOnSs")) {
            runOnUiThread(() -> {
                // SIP rooms never show the share button.
                if ("1".equals(SP.getSip())) {
                    iv_share_video.setVisibility(View.GONE);
                } else if ("1".equals(jsonRoom.optString("limitOnSs"))) {
                    iv_share_video.setVisibility(View.GONE);
                    if (SP.getUserId().equals(this.jsonRoom.optString("ssUserID"))) {
                        downSs();
                    }
                } else {
                    // Without the limit, only the stored host may share the screen.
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
     * Only plain users send this: one editUser request for each of limitAllVideo and
     * limitAllAudio that the data holds.
     */
    final void limitAudio(JSONObject jsonRoom) {
        if (ConstUtil.isUser.equals(SP.getUserType())) {
            try {
                if (jsonRoom.has("limitAllVideo")) {
                    JSONObject json = new JSONObject();
                    // The room value is forwarded as it is, so "0" lifts a limit as well as "1"
                    // setting it.
                    json.put("limitVideo", jsonRoom.optString("limitAllVideo"));
                    sendCmd("editUser", json);
                }
                if (jsonRoom.has("limitAllAudio")) {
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
     * Stores the flag for the layout dialog. When the limit turns on while stored layout is 0 or
     * below, a split layout "4" is broadcast, since mixed layouts are then barred; a running
     * camera publish is restarted.
     */
    final void limitMixedStream(String value) {
        limitMixedStream = value;
        if (videoLayoutDialog != null) {
            // The dialog is only adjusted while one exists; the field above still records the
            // value for the next dialog.
            if (value.equals("1")) {
                videoLayoutDialog.islimited = true;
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
            // Restarts only when the user is publishing.
            rePublishCamera();
        }
    }


    /**
     * Unpublishes, then publishes again 500 ms later on a separate thread; if rpV ran within the
     * previous 1500 ms its debounce drops the new publish.
     */
    private void rePublishCamera() {
        downMic();
        new Thread(() -> {
            try {
                // The pause gives downMic's queued teardown a head start before the new request is
                // made.
                Thread.sleep(500);
                rpV();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Camera publish entry point. Requests within 1500 ms of the last accepted one, or of a camera
     * switch, are ignored.
     */
    final void rpV() {
        if (System.currentTimeMillis() - clickMenuTime > 1500) {
            clickMenuTime = System.currentTimeMillis();
            rp = "v";
            requestPermission();
        }
    }


    /**
     * Posted to the UI thread so it runs after room JSON updates coming from socket threads.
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
     * Two seconds after connecting, non-admin users publish on their own when the room has
     * enterOnMic "1" and limitOnMic is not "1".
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
     * Maps a server layout code to the stored layout: 6 → 5, 8 → 6, 10 → 7, 1–4 kept, anything
     * else → 0. For example "8" fails the 6 test, passes the 8 test and stores 6; "9" stores 0.
     */
    final void setVideosLayout(JSONObject jsonRoom) {
        if (jsonRoom.optString("videosLayout") != null && !jsonRoom.optString("videosLayout").equals("")) {
            int layoutType = jsonRoom.optInt("videosLayout", 0);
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
            // Rebuilds the video views for the new stored layout without monitor mode, then shows
            // or hides the video layer.
            checkMonitorVideos(SP.getLayout(0), 0);
            showVideos();
        }
    }

    /**
     * Stored layout 0 is the mixed view, so the fragment shows its split videos only for other
     * layouts.
     */
    private void showVideos() {
        if (videoFragment != null) {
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

    /**
     * UI-thread reset of the camera button after a queue request ends.
     */
    public void queueUi() {
        getActivity().runOnUiThread(() -> {
            if (iv_camera == null) return;
            //正在排队
            iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
            iv_camera.setOnClickListener(publish);
        });
    }

    /**
     * Dispatches the bar buttons. The root layout swallows taps, and the layout button returns
     * early so nothing after the chain runs for it.
     */
    @Override
    public void onClick(View view) {
        // Consumes taps on the root layout so they do nothing.
        if (view.getId() == R.id.rl) {
            return;
        } else if (view.getId() == R.id.iv_left) {
            //音位布局
            if ("train".equals(roomNavMode)) {
                ToolUtil.show(getActivity(), getString(R.string.current_training_mode));
            } else {
                // A new dialog each time, fed with the current mixed-stream limit so it can bar
                // the mixed layout.
                videoLayoutDialog = new VideoLayoutDialog(this).builder();
                videoLayoutDialog.limitMixedStream(limitMixedStream);
                videoLayoutDialog.setOnListCkListener(layoutDialog);
                videoLayoutDialog.show();
            }
            return;
        } else if (view.getId() == R.id.iv_right) {
            showMoreWin();
        } else if (view.getId() == R.id.iv_user_list) {
            // Opens the user list panel (index 3) and hides the bars.
            if (videoFragment != null && videoFragment.isVisible()) {
                videoFragment.switchFragment(true, 3, "");
                handler.sendEmptyMessage(1);
            } else {
                showToast(getString(R.string.connServer));
            }
        } else if (view.getId() == R.id.iv_switch_camera) {
            //切换摄像头
            if (capturer != null && ((System.currentTimeMillis() - clickMenuTime) > 1000)) {
                // Only when a capturer exists, i.e. while publishing, and at most once per second;
                // the flag tracks which lens onMic uses next time.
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
            // Sends the opposite of the stored audio flag, e.g. stored true sends "0"; the icon is
            // not changed here.
            if (isForbidOpen) {
                // Ternary flips the stored flag into the value requested from the server.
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

    /**
     * Rebuilds the menu flags from the current room JSON every time it opens, so changes since the
     * last opening are shown.
     */
    public void showMoreWin() {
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


    /**
     * Video stays unmuted only when both the publish flag and the local video setting are on.
     */
    final void muteCam() {
        runOnUiThread(() -> {
            if (SP.getPublishVideo() && SP.getVideo()) {
                PublicationUtils.getInstance().unmuteCam();
            } else {
                PublicationUtils.getInstance().muteCam();

            }
        });
    }

    /**
     * The icon follows the same two-flag rule as the microphone track.
     */
    final void muteMic() {
        runOnUiThread(() -> {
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

    /**
     * Icon only; tracks are unchanged.
     */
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

    /**
     * Chooses the call audio route. A connected or connecting Bluetooth headset gets SCO;
     * otherwise the speaker is turned on at maximum call volume when it is off and no wired
     * headset is in, and turned off in every other case. The choice reads the current speaker
     * state, so two calls in a row with nothing plugged in turn it on and then off.
     */
    private void openSpeaker() {
        if (null == audioManager) return;
        try {
            // Reverse devices drop to MODE_NORMAL before choosing; other devices use
            // MODE_IN_COMMUNICATION for the speaker and MODE_NORMAL otherwise.
            if (ConstUtil.isReverse()) {
                //蓝牙
                if (null != bluetoothUtil.bluetoothAdapter && (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTING || bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.startBluetoothSco();//开启蓝牙
                    audioManager.setBluetoothScoOn(true);//打开SCO
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    // The non-Bluetooth path first tears SCO down in case an earlier headset had
                    // started it.
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    //切换到扬声器的播放
                    if (!audioManager.isSpeakerphoneOn() && !audioManager.isWiredHeadsetOn()) {
                        // Saves the current call volume before raising it, so closeSpeaker can
                        // restore it.
                        audioManager.setSpeakerphoneOn(true);
                        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    }
                }
            } else {
                // Same Bluetooth test as the reverse branch; only the non-Bluetooth mode handling
                // differs.
                if (null != bluetoothUtil.bluetoothAdapter && (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTING || bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.startBluetoothSco();//开启蓝牙
                    audioManager.setBluetoothScoOn(true);//打开SCO
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    //切换到扬声器的播放
                    if (!audioManager.isSpeakerphoneOn() && !audioManager.isWiredHeadsetOn()) {
                        // Communication mode is set before the speaker is switched on.
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(true);
                        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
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
     * Opens an 8 kHz mono 16-bit recorder only when the device offers echo cancellation, so the
     * canceler has a session to attach to.
     */
    private void initAudioRecord() {
        if (AcousticEchoCanceler.isAvailable()) {
            // Minimum buffer for the chosen format, used as the recorder's buffer size.
            nMinBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);
            audioSessionId = audioRecord.getAudioSessionId();
            audioRecord.startRecording();
            initAEC();
        }
    }

    private void initAEC() {
        // Created once per activity; a later call finds it set and does nothing.
        if (null == acousticEchoCanceler && audioSessionId > -1) {
            acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
            if (null != acousticEchoCanceler) {
                acousticEchoCanceler.setEnabled(true);
            }
        }
    }

    /**
     * This puts back the call volume that openSpeaker saved before it raised the volume for the
     * speaker. Nothing changes unless the speaker is on.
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
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Toggles playback of every subscription; isSpeaker is also read when later subscriptions
     * succeed, so new ones follow the current choice. The fragment's ssSpeaker call takes the
     * opposite value.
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
            if (sipMixedSubscription != null) {
                PublicationUtils.closeSpeaker(sipMixedSubscription);
            }
            // Passing true here means the sound is being turned off.
            if (videoFragment != null) videoFragment.ssSpeaker(true);

        } else {
            if (videoFragment != null) videoFragment.ssSpeaker(false);
            isSpeaker = true;
            PublicationUtils.openSpeaker(mixedSubscription);
            if (sipSubscription != null) {
                PublicationUtils.openSpeaker(sipSubscription);
            }
            if (sipMixedSubscription != null) {
                PublicationUtils.openSpeaker(sipMixedSubscription);
            }
            if (iv_speaker != null)
                iv_speaker.setImageResource(R.drawable.mhd_btn_speaker_1);
            StreamVoiceUtils.getInstance().openSpeaker();
        }
        // Called in both branches after the toggle.
        if (videoFragment != null) videoFragment.mySubscriptionVoice(false);
    }


    /**
     * Opens the share sheet with the room name, note and link.
     */
    private void sharePicture() {
        sharePopupWindow = new SharePopupWindow(this, jsonRoom.optString("showAndroidShare"));
        initPop(sharePopupWindow, true);
        sharePopupWindow.showAtLocation(rl, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        sharePopupWindow.setTitle(roomName);
        if (jsonRoom != null)
            sharePopupWindow.setContent(jsonRoom.optString("note"));
        String shareUrl = ConstUtil.https + ConstUtil.httpRoot + "/" + SP.getRoomId();
        LogUtils.i("===================分享 " + shareUrl);
        // A room's own non-empty shareUrl replaces the default.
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
        // Non-server users in monitor rooms get the monitoring view; everyone else gets the normal
        // view for the layout.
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
     * value 1 stops the mixed stream and uses the monitoring arrangement. Otherwise a split layout
     * (above 0) builds the split views and stops the mixed stream, and layout 0 builds the mixed
     * view except in SIP rooms.
     */
    final void checkMonitorVideos(int layoutType, int value) {
        if (value == 1) {
            mixedStop();
            videoFragment.initVideosLayout("monitoring");
        } else {
            // Split layouts don't use the mixed stream.
            if (layoutType > 0) {
                videoFragment.initVideos(value, true);
                mixedStop(); //不接收流
            } else {
                // SIP rooms show the SIP video instead of the mixed view.
                if (!"1".equals(SP.getSip())) {
                    videoFragment.initVideos(value, false);
                }
            }
        }
    }

	/**
	 * Opens the signalling socket on the executor and registers every room event handler, then
	 * returns; joining happens when the connect event fires.
	 */
	public void joinRoom() {
		OWT_ERROR = false;
		// Network setup off the UI thread; it queues behind any publish work already on the
		// executor.
		executor.execute(() -> {
			try {
				// A null socket aborts the join and shows a message; nothing is retried here.
				socket = SocketUtils.getSocket(socket, httpsServer);
				if (socket == null) {
					ToolUtil.show(HomeActivity.this, "socket连接错误");
					return;
				}
				// Both publish flags are copied into jsonUser right before each "join", so the
				// server learns the current camera and microphone state.
				socket.on(Socket.EVENT_CONNECT, args1 -> {
					try {
						// Stored flags become the "1"/"0" strings the server expects.
						String publishVideo = SP.getPublishVideo() ? "1" : "0";
						String publishAudio = SP.getPublishAudio() ? "1" : "0";
						jsonUser.put("publishVideo", publishVideo);
						jsonUser.put("publishAudio", publishAudio);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LogUtils.i("tc99===============EVENT_CONNECT   成功");
					// A first connection joins at once; after a disconnect or error the join waits
					// 3 s on a new thread.
					if (!EVENT_ERROR){
						socket.emit("join", jsonRoom, jsonUser);
						return;
					}
					LogUtil.writeLog("====EVENT_CONNECT===  " + args1);
					new Thread(() -> {
						try {
							LogUtils.i("tc99===============EVENT_CONNECT   3秒后开始重连");
							Thread.sleep(3000);
							socket.emit("join", jsonRoom, jsonUser);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}).start();
				}).on(Socket.EVENT_CONNECT_ERROR, args1 -> {
					LogUtils.i("tc99===============EVENT_CONNECT_ERROR   " + args1[0]);
				}).on("onInit", args -> {
					try {
						JSONObject object = new JSONObject(args[0].toString());
						JSONObject _room = object.optJSONObject("room");
						// Upload types are turned into file suffixes with Utils.getSuffixs before
						// the merge.
						String uploadType = _room.optString("uploadType"); // 获取后缀
						if (!"".equals(uploadType) && _room.optString("uploadType") != null) {
							uploadType = Utils.getSuffixs(uploadType);
							_room.put("uploadType", uploadType);
						}
						// The server room is merged into the local one and stored, so later reads
						// see the server's values.
						jsonRoom = JsonUtils.resJsonObject(jsonRoom, _room);
						SP.saveJsonRoom(jsonRoom.toString());
						isLeftVis();
						SP.saveRoomId(jsonRoom.optString("id"));
						SP.saveWbAdmin(jsonRoom.optString("wbAdmin"));

						// Layout chosen on entry: SIP and polling rooms use 0; otherwise
						// videosLayout maps 6 → 5, 8 → 6, 10 → 7, other values above 7 → 0, and
						// 0–7 are kept, e.g. 5 stays 5 and 9 becomes 0. A missing value stores 0,
						// and training mode overrides it with 2.
						if ("1".equals(SP.getSip())) {
							SP.saveLayout(0);
						} else if ("1".equals(jsonRoom.optString("pollingFlag"))) { // 分组轮询
							SP.saveLayout(0);
						} else {

							// Group id is stored only in the normal branch, so SIP and polling
							// rooms keep whatever was stored before.
							if (!"".equals(jsonRoom.optString("gID"))) {
								SP.saveGID(jsonRoom.optString("gID")); // 存储分组id
							} else {
								SP.saveGID("");
							}
							limitMixedStream = jsonRoom.optString("limitMixedStream");
							// All-in-one, reverse and mixed-only devices or rooms always use the
							// mixed layout.
							if (ConstUtil.isAio() || ConstUtil.isReverse() || "1".equals(jsonRoom.optString("onlyMixedStream"))) {
								SP.saveLayout(0);
							} else {
								if (_room.optInt("videosLayout", 4) == 6) {
									SP.saveLayout(5);
								} else if (_room.optInt("videosLayout", 4) == 8) {
									SP.saveLayout(6);
								} else if (_room.optInt("videosLayout", 4) == 10) {
									SP.saveLayout(7);
								} else if (_room.optInt("videosLayout", 0) > 7) {
									SP.saveLayout(0);
								} else {
									SP.saveLayout(_room.optInt("videosLayout", 0));
								}

							}
							// Training rooms always use layout 2.
							if ("train".equals(roomNavMode)){ // 导航
								SP.saveLayout(2);
							}
						}

						// A missing array keeps the previous pull list.
						if (object.optJSONArray("pullStreams") != null) {
							pullStreamsList = object.optJSONArray("pullStreams");
						}
						// A group list turns grouping on, may move this user into a group, and
						// starts the group countdown; no list turns grouping off and stops it.
						if (object.optJSONArray("groupList") != null) {
							groupList = object.optJSONArray("groupList");
							SP.saveGroupingFlag(true);
							checkJoinGroup(); // 判断是否是被邀请的参与人  加入分组，再去启动分组计时器
							startGroupTime(); // 启动分组计时器
						} else {
							groupList = null; // 重置分组列表
							SP.saveGroupingFlag(false);
							stopGroupTime(); // 停止计时器
						}
						// Microphone icon and video layer are refreshed before the role and user
						// setup below.
						setMicImage();
						showVideos();  //显示视频层

						/* **********************************************************************
						 * 初始化各种状态：
						 * ********************************************************************** */
						initHost(_room);
						// Must follow the jsonRoom merge, since it reads the room's limitOnMic.
						setLimitOnMic();

						// Room-wide audio, video and message limits are applied to this user next.
						limitAllVideo();


						// User and queue lists come from this reply.
						initUser(object);
						initRoomName(jsonRoom);
						// initHost may have just written this user's id into _room, so a new host
						// stores its own id here rather than an empty one.
						SP.saveHostId(_room.optString("hostID")); //主房间的hostid
						// 初始化时，如果是管理员就请求麦序列表
						if (jsonUser.optString("userType").equals("isServer")) {
							// The automatic queue check runs only when speaking is allowed.
							if (!"1".equals(jsonRoom.optString("limitOnMic"))) {
								setCheckQueueTime();
							}
						}
						// serverTime
						String strTime = ConstUtil.trimNull(object.optString("serverTime")); // 服务器时间
						// Stores the server offset as a string; checkRoomTime adds it to the local
						// seconds-to-end count.
						if ("".equals(strTime)) {
							SP.saveDifferTime(""); //缓存同步服务器时间差 String
						} else {
							SP.saveDifferTime(DateUtils.getDifferSecond(DateUtils.getTimeSecond(), strTime)); //缓存同步服务器时间差 String
						}
						// Conference room id used by the token request and all REST paths; it must
						// be set before connConference.
						_id = object.optString("_id");  //缓存
						// The media join comes last, after all room state above is in place.
						connConference();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}).on("onLeave", args -> {
					// Server notice that a user left; ignored when the user list is hidden from
					// this user or the fragment is missing.
					LogUtils.i("tc99=========  onLeave  " + args[0]);
					if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
						return;
					}
					if (videoFragment == null) {
						return;
					}
					try {
						JSONObject object = new JSONObject(args[0].toString());
						JSONObject _user = object.optJSONObject("user");
						// The leaving user is parsed and every list entry with the same id is
						// removed.
						UsersBean usersBean = gson.fromJson(_user.toString(), UsersBean.class);  // 开始解析对象
						if (mListUser != null && mListUser.size() > 0) {
							for (int i = 0; i < mListUser.size(); i++) {
								if (mListUser.get(i) != null) {
									if (("" + mListUser.get(i).getId()).equals(usersBean.getId())) {
										mListUser.remove(i); //删除离开的用户
									}
								}
							}
						}
						// The fragment is told, and the count is recomputed from the list size by
						// passing -1.
						videoFragment.onLeave(usersBean);
						initNumBer(-1); //减 （-1）
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}).on("onJoin", args -> {
					// Server notice that a user joined; admins are not listed.
					LogUtils.i("tc99=============== onJoin  " + args[0]);
					if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
						return;
					}
					if (videoFragment == null) {
						return;
					}
					try {
						JSONObject object = new JSONObject(args[0].toString());
						JSONObject _user = object.optJSONObject("user");
						UsersBean usersBean = gson.fromJson(_user.toString(), UsersBean.class);  // 开始解析对象
						if (ConstUtil.isAdmin.equals(usersBean.getUserType())){
							return;
						}
						// The user goes into both lists first and duplicates are removed after.
						mListUser.add(usersBean);
						usersBeanList.add(usersBean);
						// For each earlier entry, later entries with the same id are removed, so
						// the first copy is kept. For [A, B, A′] with A′ having A's id, A′ goes
						// and [A, B] stays, so a returning user's new data is not kept.
						for (int i = 0; i < mListUser.size() - 1; i++) {
							for (int j = mListUser.size() - 1; j > i; j--) {
								if (mListUser.get(j) != null && mListUser.get(i) != null) {
									if (("" + mListUser.get(j).getId()).equals(mListUser.get(i).getId())) {
										mListUser.remove(j);//删除重复Item
									}
								}
							}
						}
						for (int i = 0; i < usersBeanList.size() - 1; i++) {
							for (int j = usersBeanList.size() - 1; j > i; j--) {
								if (usersBeanList.get(j) != null && usersBeanList.get(i) != null) {
									if (("" + usersBeanList.get(j).getId()).equals(usersBeanList.get(i).getId())) {
										usersBeanList.remove(j);//删除重复Item
									}
								}
							}
						}
						// Count becomes the deduplicated list size.
						videoFragment.addSomeone();
						videoFragment.onJoin(mListUser);
                        initNumBer(mListUser.size());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}).on("onSendCmd", new Emitter.Listener() {  // 接收cmd命令
					// Room command sent by another client or the server; it is filtered and then
					// handed to BaseHandler.HomeTrigger, which acts through this activity's
					// methods.
					@Override
					public void call(Object... args) {
						JSONObject object = null;
						try {
							object = new JSONObject(args[0].toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 触发器类型 type,eventName
						String type = object.optString("type");
						// The local type shadows the activity's type field inside this handler.
						String eventName = object.optString("eventName");
						String to = object.optString("to");
						LogUtils.i("tc99==========onSendCmd========  " + String.format("to: %s type:%s  eventName:%s", to, type, eventName) +
								"  type2 :" + args[0]);

						// 切屏事件全局处理,空页面情况下不触发任何切换屏幕
						if (videoFragment != null && videoFragment.mixedSurface && SP.getLayout(4) == 0) {
							// A mixed-only screen in layout 0 ignores every command.
							LogUtils.i("tc99===========================切屏事件全局处理,空页面情况下不触发任何切换屏幕");
							return;
						}
						// 判断是否允许接收指令
						if (!videoFragment.EnablerCmd) {
							// With EnablerCmd off only queue events pass: onRequestingMic unless
							// the fragment's room has limitOnMic "0", plus onRequestingFail,
							// onWaitingStartMic and onEndMic; any other event is dropped.
							LogUtils.i("tc99====EnablerCmd===false======禁止使用服务器指令==startActivityEnabler=====");
							switch (eventName) {
								case "onRequestingMic":
									if ("0".equals(videoFragment.jsonRoom.optString("limitOnMic"))) {
										return;
									}
									break;
								case "onRequestingFail":

									break;
								case "onWaitingStartMic":
									break;
								case "onEndMic":
									break;
								default:
									return;
							} // end switch
						}
						// A new handler for each command; ROOM marks it as a room-scope trigger.
						BaseHandler baseHandler = new BaseHandler();
						baseHandler.HomeTrigger(object, baseHandler.types.ROOM, HomeActivity.this); //事件触发器
					}
				}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {  // 连接中断
					// Socket dropped; handled only while SP.getIsSocket() is true. It marks
					// EVENT_ERROR so the next connect rejoins after 3 s and the conference rejoin
					// resubscribes.
					@SuppressLint("SetTextI18n")
					@Override
					public void call(Object... args) {
						if (!SP.getIsSocket()) {
							return;
						}
						LogUtil.writeLog("====DISCONNECT===  " + args);
						EVENT_ERROR = true;
						LogUtils.i("EVENT===================" + Socket.EVENT_DISCONNECT + " 连接中断.....  args:" + gson.toJson(args) + "  " +
								DateUtils.getTimeMillis() + "  roomId =   " + jsonRoom.optString("id"));
						//关闭socket
						SocketUtils.closeSocket(socket);
						// Without a fragment there are no views to clear.
						if (videoFragment == null) {
							return;
						}

						// Players are cleared, then the view teardown runs on the UI thread.
						videoFragment.clearPlayer();
						// Resets the connection counter to 0 and stops the conference view and
						// every subscription before the views are emptied.
						runOnUiThread(() -> {
							LogUtils.i("tc99===============EVENT_DISCONNECT   connectId=0");
							videoFragment.tv_connectId.setText("0");
							videoFragment.connectId = 0;
							videoFragment.confStop(); //停止会议
							videoFragment.vSubStop();
							videoFragment.mixedStop();
							ToolUtil.keepScreenOn(HomeActivity.this, true); //保持屏幕常亮
							videoFragment.vSubStop();
							if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
							} else {
								if (videoFragment.clContentLeft != null)
									videoFragment.clContentLeft.removeAllViews();
							}

							if (videoFragment.spacesSv1 != null) {
								videoFragment.spacesSv1.removeAllViews();
							}
							if (videoFragment.spaceSv2 != null) {
								videoFragment.spaceSv2.removeAllViews();
							}
						});
					}
				}).on("error", new Emitter.Listener() {  // 连接错误
					// Socket error; handled only while SP.getIsSocket() is true, and it sets the
					// same reconnect flag as a disconnect.
					@Override
					public void call(Object... args) {
						if (!SP.getIsSocket()) {
							return;
						}
						LogUtil.writeLog("====EVENT_ERROR===  " + args);
						EVENT_ERROR = true;
						LogUtils.i("tc99===============Socket  " + "error");
						ToolUtil.keepScreenOn(HomeActivity.this, true); //保持屏幕常亮
					}
				});
			} catch (Exception e) {
				// Any setup failure is only logged; handlers registered before it stay in place.
				Log.e(toString(), "socket--->e:" + e.toString());
			}
		});
	}

/* *******************************************************   分组功能    **************************************************************************/

	// 判断自己是否在待加入的分组成员中，是则加入分组
	final void checkJoinGroup() {
		// Nothing to join without a group list.
		if (groupList == null) {
			return;
		}
		// Checks every group; the stored gID check keeps a user already in a group from joining
		// another.
		for (int i = 0; i < groupList.length(); i++) {
			try {
				JSONObject groupObj = groupList.getJSONObject(i);
				// Membership is found by searching the group's member list for "id":"<user id>". A
				// group is joined only when no gID is stored yet and waitToJoin is "0".
				if (groupObj != null && ("" + groupObj.optJSONArray("memberList")).indexOf("\"id\":\"" + jsonUser.optString("id") + "\"") > -1
						&& (SP.getGID() == null || "".equals(SP.getGID()))
						&& "0".equals(groupObj.optString("waitToJoin"))) {
					// For user "7" the search text is "id":"7", which does not match "id":"17"
					// because of the quote before the digits.
					joinGroup(groupObj);
				}
			} catch (JSONException e) {
			}
		}
	}

	// 根据服务器时间差启动分组计时器
	public void startGroupTime() {
		// Runs on the UI thread and removes any running countdown before starting a new one.
		runOnUiThread(() -> {
			if (groupRunnable != null) {
				groupHandler.removeCallbacks(groupRunnable);
			}
			// An empty or missing list leaves no countdown running.
			if (groupList == null || groupList.length() <= 0) {
				return;
			}
			try {
				// Only the first group's times drive the countdown.
				JSONObject groupObj = groupList.getJSONObject(0);
				if (groupObj == null) {
					return;
				}
				String serverTime = groupObj.optString("serverTime");

				/* * 计算分组 */
				String startServerTime = groupObj.optString("startServerTime");
				String backServerTime = groupObj.optString("backServerTime");
				// differTime is local minus server time; for example a local clock 5000 ms ahead
				// gives 5000, which is taken off every later reading.
				long nowLocalTime = new Date().getTime(); // 本地当前时间
				long nowServerTime = DateUtils.timeToStamp(serverTime); // 后台当前时间
				long differTime = nowLocalTime - nowServerTime; // 本地时间减去后台时间，得出时间差
				// No return time means counting down to the group start; a return time means
				// GroupCountdown handles the way back.
				if (backServerTime == null || "".equals(backServerTime)) { // 没有返回主房间的时间

					groupRunnable = new Runnable() { // 倒计时到开始时间
						@Override
						public void run() {
							try {
								// Local "now" on the server's clock.
								long useTime = DateUtils.timeToStamp(DateUtils.getTimeString()) - differTime;
								if (DateUtils.timeToStamp(startServerTime) >= useTime) {
									// Seconds left: the start time in seconds minus the adjusted
									// now in seconds.
									long time = DateUtils.timeToSecond(startServerTime) - (useTime / 1000);
									// Under 86400 s (one day) shows as a time, over shows
									// days/hours/minutes, and a negative value changes nothing.
									if (time < 3600 * 24 && time >= 0) { // 小于一天，并大于0
										videoFragment.groupFragment.tvGroupTime.setText(DateUtils.transSecond2Time(time));
									} else if (time < 0) { // 小于0的时候
									} else { // 大于一天
										videoFragment.groupFragment.tvGroupTime.setText(DateUtils.secondsToTimeDHM(time));
									}
								}
								// Once the start time is past the countdown stops; otherwise it
								// runs again in one second.
								if (DateUtils.timeToStamp(startServerTime) < useTime) { // 时间已过，则停止计时器并设置为空
									stopGroupTime();
								} else {
									groupHandler.postDelayed(this, 1000);//每一秒执行一次runnable.
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					// First tick after 10 ms on the main thread.
					groupHandler.postDelayed(groupRunnable, 10);
				} else {

					// GroupCountdown gets the activity, the clock offset and the return time.
					groupRunnable = new GroupCountdown(HomeActivity.this, differTime, backServerTime);
					groupHandler.postDelayed(groupRunnable, 10);
				}
			} catch (JSONException e) {
			}
		});
	}

	public void stopGroupTime() {
		// Clears the label, closes the group panel (index 17) and removes the running countdown.
		runOnUiThread(() -> {
			if (videoFragment != null && videoFragment.groupFragment != null) {
				videoFragment.groupFragment.tvGroupTime.setText("");
			}
			if (videoFragment != null && videoFragment.isVisible()) {
				videoFragment.switchFragment(false, 17, "");
			}
			if (groupRunnable != null) {
				groupHandler.removeCallbacks(groupRunnable);
			}
		});
	}

	// 离开当前房间，改写房间信息后加入分组
	public void joinGroup(JSONObject groupObj) {
		// Leaves without re-login, which also sets OWT_ERROR until the new joinRoom clears it.
		leaveRoom("", false);
		try {

			// The room JSON becomes the group room; gID and gName keep the main room's id and
			// name, which backHost reads to return.
			jsonRoom.put("id", groupObj.optString("id"));
			jsonRoom.put("_id", "");
			jsonRoom.put("gID", groupObj.optString("gID"));
			jsonRoom.put("gName", groupObj.optString("gName"));
			jsonRoom.put("backToHost", groupObj.optString("backToHost"));
			jsonRoom.put("timeToBack", groupObj.optString("timeToBack"));

			jsonRoom.put("backTime", groupObj.optString("backTime"));
			jsonRoom.put("roomName", groupObj.optString("name"));
			// Blank hostID and _id mean the group room starts with no host and gets its conference
			// id from its own onInit.
			jsonRoom.put("hostID", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Rejoins 500 ms later on its own thread so the leave above has started first.
		new Thread(() -> {
			try {
				Thread.sleep(500);
				joinRoom();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
	}

	//更新groupList
	final void updateGroupUserList(String groupId, JSONObject userList) {
		if (groupList == null) {
			return;
		}
		try {
			// 先从队列中删除
			for (int i = 0; i < groupList.length(); i++) {
				// Moves the user: first every group drops entries with that id, then the user is
				// appended to the group whose id matches; if none matches the user ends up in no
				// group.
				JSONArray memberList = groupList.getJSONObject(i).getJSONArray("memberList");
				for (int j = 0; j < memberList.length(); j++) {
					JSONObject _user = memberList.getJSONObject(j);
					if (_user != null) {
						if (_user.optString("id").equals(userList.optString("id"))) {
							memberList.remove(j);
						}
					}
				}
			}
			// 添加进队列
			for (int j = 0; j < groupList.length(); j++) {
				// Only the first group with this id receives the user.
				if (groupId.equals(groupList.getJSONObject(j).optString("id"))) {
					groupList.getJSONObject(j).getJSONArray("memberList").put(userList);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//删除groupList中的用户
	final void removeGroupUserList(String usersId) {
		// Removes every entry with this id from every group's members.
		if (groupList == null) {
			return;
		}
		try {
			for (int j = 0; j < groupList.length(); j++) {
				JSONArray memberList = groupList.getJSONObject(j).getJSONArray("memberList");
				for (int i = 0; i < memberList.length(); i++) {
					JSONObject _user = memberList.getJSONObject(i);
					if (_user != null) {
						if (usersId.equals(_user.optString("id"))) {
							memberList.remove(i);
						}
					}
				}
			}
			LogUtils.i("tc99--2--->groupList:" + groupList.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 清空指定分组的成员列表
	final void recallGroupList(String groupId) {
		// Empties the member list of each group with this id.
		if (groupList == null) {
			return;
		}
		try {
			for (int j = 0; j < groupList.length(); j++) {
				if (groupId.equals(groupList.getJSONObject(j).getString("id"))) {
					JSONArray memberList = groupList.getJSONObject(j).getJSONArray("memberList");
					// Walks backwards so removals don't shift entries still to be checked.
					for (int i = memberList.length() - 1; i >= 0; i--) {
						JSONObject _user = memberList.getJSONObject(i);
						if (_user != null) {
							memberList.remove(i);
						}
					}
				}
			}
			LogUtils.i("tc99--2--->groupList:" + groupList.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	//返回主房间
	final void backHost() {
		// Returns to the main room: leaves, takes id and name back from gID and gName, and rejoins
		// after 500 ms.
		leaveRoom("", false);
		try {
			jsonRoom.put("id", jsonRoom.optString("gID"));
			jsonRoom.put("roomName", jsonRoom.optString("gName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(() -> {
			try {
				Thread.sleep(500);
				joinRoom();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
	}

	//结束分组，在分组房间时返回主房间
	final void endGroup() {
		// Only in a group room (gID set and different from the room id) does ending the group send
		// the user back.
		if ("".equals(jsonRoom.optString("gID"))) { // 非分组不执行,分组时才执行
			return;
		}
		if (jsonRoom.optString("id").equals(jsonRoom.optString("gID"))) { // 是主房间不执行
			return;
		}
		backHost();
	}

/* *******************************************************   分组功能    **************************************************************************/

	// 增删拉流列表
	final void pullStreamListAddDel(JSONObject _object) {
		// Null data changes nothing and does not refresh the fragment.
		if (_object == null) {
			return;
		}
		String act = _object.optString("act");
		// "add" appends the whole command object; any other act removes every entry with the same
		// id.
		if ("add".equals(act)) {
			pullStreamsList.put(_object);
		} else if (pullStreamsList != null && pullStreamsList.length() > 0) {
			for (int i = 0; i < pullStreamsList.length(); i++) {
				try {
					JSONObject _pull = (JSONObject) pullStreamsList.get(i);
					if (_object.optString("id").equals(_pull.optString("id"))) {
						pullStreamsList.remove(i);
					}
				} catch (JSONException e) {
				}
			}
		}
		// The fragment re-reads the list after every change.
		if (videoFragment != null) {
			videoFragment.pullStreams();
		}
	}

	// 设置监看
	// 取消混流并切屏
	final void showMonitoring() {
		// Runs on the UI thread: stops the mixed stream and paused streams, hides the layout
		// surface, then subscribes the individual streams.
		runOnUiThread(() -> {
			mixedStop();//关闭混流
			if (videoFragment != null) {
				videoFragment.vSubStop();//暂停流
				if (videoFragment.surfaceLayoutView != null) {
					videoFragment.surfaceLayoutView.visSurface(false);
				}
				videoFragment.subscribeStreams();
			}
		});
	}

	// 取消监看
	final void hideMonitoring() {
		// Runs on the calling thread, unlike showMonitoring, and shows the layout surface again
		// before subscribing.
		mixedStop();//关闭混流
		if (videoFragment != null) {
			videoFragment.vSubStop();
			if (videoFragment.surfaceLayoutView != null) {
				videoFragment.surfaceLayoutView.visSurface(true);
			}
			videoFragment.subscribeStreams();//开启订阅
		}
	}

	/**
	 * Conference observer callback for each new remote stream. Attributed streams are classed by
	 * stype: "v" is tracked and makes taps on the video toggle the bars, "s" goes to the
	 * screen-share view. Attribute-less ones are SIP video in SIP rooms or tracked otherwise,
	 * unless their id contains "-common" or "-wap".
	 */
	@Override
	public void onStreamAdded(RemoteStream remoteStream) {
		LogUtils.i("tc99---onStreamAdded------->remoteStream.id():" + remoteStream.id() + "  " + remoteStream.getAttributes());
		// Attributes come from the publisher, e.g. onMic sets stype "v" and onActivityResult sets
		// "s".
		HashMap<String, String> hm = remoteStream.getAttributes();
		if (hm != null) {
			String stype = hm.get("stype");
			if ("v".equals(stype)) { // 视频流
				runOnUiThread(() -> {
					if (videoFragment != null) {
						fragment_container.setOnClickListener(screenControlClick);

						videoFragment.isVideos(true);
					}
				});
				// Added from the SDK thread while the view change is posted to the UI thread.
				remoteStreamsList.add(remoteStream);
			} else if ("s".equals(stype)) { // 屏幕共享
				if (videoFragment != null) {
					videoFragment.sScreenSharing(remoteStream);
				}
			}
		} else if ("1".equals(SP.getSip())) { // sip
			// Only streams whose origin starts with "Sip" count as SIP video.
			if (remoteStream.origin().indexOf("Sip") == 0) {
				sipStream = remoteStream;
				showSipStreamVideo();
				LogUtils.i("==========================porg " + remoteStream.origin() + "  stype " + remoteStream.id());
			}
		} else {
			if (remoteStream.id().indexOf("-common") > -1 || remoteStream.id().indexOf("-wap") > -1) {
				// 跳过 -common 和 -wap 流
			} else {
				runOnUiThread(() -> {
					if (videoFragment != null) {
						fragment_container.setOnClickListener(screenControlClick);
						videoFragment.isVideos(true);
					}
				});
				remoteStreamsList.add(remoteStream);
			}
		}
		// The listener hears about every stream, including skipped ones.
		if (homeInterface != null) {
			homeInterface.onStreamAdded(remoteStream);
		}
		// When a stream ends only the listener is told, and the video surface is dropped once no
		// tracked stream remains in the list.
		remoteStream.addObserver(new com.valleno.sdk.base.RemoteStream.StreamObserver() {
			@Override
			public void onUpdated() {
			}

			@Override
			public void onEnded() {
				HashMap<String, String> hm = remoteStream.getAttributes();
				if (hm != null) {
					String type = hm.get("stype");
					if ("v".equals(type)) { // 视频流

					}
				}
				if (homeInterface != null) {
					homeInterface.onEnded(remoteStream);
				}
				//判断剩余视频流是否为0
				if (remoteStreamsList.size() == 0) {
					if (videoFragment != null) { // 取消布局
						videoFragment.showVideosSurface(false);
					}
				}
			}
		});
	}

	/**
	 * Logs new conference participants only.
	 */
	@Override
	public void onParticipantJoined(Participant participant) {
		if (participant != null) {
			LogUtils.i("=================onParticipantJoined  id " + participant.id + " role " + participant.role
					+ " userId " + participant.userId);
		}
	}

	@Override
	public void onMessageReceived(String message, String from, String to) {
		LogUtils.i("===============onMessageReceived  message " + message + " from " + from + " to " + to);
	}

	// 开关容器点击显示控制条
	@SuppressLint("ClickableViewAccessibility")
	public void containerOnClick(boolean flagShow) {
		// The click listener is set or cleared on the UI thread; clearing it stops taps on the
		// video from toggling the bars.
		runOnUiThread(() -> {
			if (fragment_container != null) {
				if (flagShow) {
					fragment_container.setOnClickListener(screenControlClick);
				} else {
					fragment_container.setOnClickListener(null);
				}
			}
		});
	}

    /**
     * Conference connection lost. Capturer and stream are released and references cleared. When
     * the socket is still up it stops display, unpublishes and rejoins unless the screen is being
     * destroyed; after a socket error the socket's own connect → onInit path rejoins instead.
     */
    @Override
    public void onServerDisconnected() {
        // The inner null check repeats the outer one, so dispose always follows stopCapture here.
        if(capturer != null){
            capturer.stopCapture();
            if (capturer != null) {
                capturer.dispose();
            }
            capturer = null;
        }
        if(localStream != null){
            localStream.dispose();
            localStream = null;
        }
        // Cleared so a later publish or mixed subscription starts fresh.
        localPublication = null;
        mixedSubscription = null;
        // EVENT_ERROR false means only the conference dropped, not the socket.
        if(!EVENT_ERROR){
            if (SP.getLayout(4) == 0) {
                mixedStop();
            } else {
                videoFragment.vStop();
            }
            downMic();
            downSs();
            MANUAL_ERROR  = true;
            // Unexpected disconnect: try to join the conference again
            if(!LEAVE_ERROR && MANUAL_ERROR){
                // EVENT_ERROR is set so a successful rejoin resubscribes and a failed one keeps
                // retrying.
                EVENT_ERROR = true;
                connConference();
            }
        }
    }


    /**
     * Leaves and re-logs-in only when the error targets this user's id; empty codes are ignored.
     */
    final void errT(String errorCode, String errorMsg){
        if(errorCode!=null && !errorCode.equals("")){
            if(errorCode.equals(jsonUser.optString("id"))){

                leaveRoom(errorMsg,true);
            }
        }
    }

    /**
     * Always leaves with re-login, passing the message along.
     */
    final void errorBackLogin(String errorCode, String errorMsg){
        leaveRoom(errorMsg,true);
    }


    /**
     * Empties the participant and queue lists before a rejoin or exit.
     */
    private void removeAllList(){
        if(mListUser != null){
            mListUser.clear();
        }
        if(usersBeanList != null){
            usersBeanList.clear();
        }
        if(mListQueues != null){
            mListQueues.clear();
        }
    }


    /**
     * Full leave: stops the conference join, clears lists, unpublishes, leaves the socket, stops
     * streams and leaves the conference. lg false keeps the screen open for a group switch; lg
     * true re-logs-in for types 1, 2 and -1 and finishes otherwise.
     */
    private void leaveRoom(String cmd,Boolean lg){
        // Set first so a connConference already on its way returns without joining.
        OWT_ERROR = true;
        removeAllList();
        downMic();
        downSs();
        // "leave" is sent before closing, and the null reference makes later sends do nothing.
        if(socket!=null){
            socket.emit("leave");
            socket.disconnect();
            socket.close();
            socket = null;
        }
        mixedStop();
        videoFragment.vStop();
        conferenceClient.leave();
        // Socket is already null here, so initDestroy only stops publications and closes dialogs.
        initDestroy();
        localPublication = null;
        screenPublication = null;
        mixedStream = null;
        if (lg) {
            // Same type rule as initView's missing-JSON path.
            if (type == 1 || type == 2 || type == -1) {
                AppManager.getInstance().reLogin(this,type,cmd);
            } else {
                finish();
            }
        }
    }


    private void startMainPageRecreate(){
        if(IHomeSkipUtils.getInstance().iHomeUpdateInterface != null){
            IHomeSkipUtils.getInstance().iHomeUpdateInterface.skip(getBaseContext());
        }
        finish();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Proceeds only when both camera and microphone were granted; any denial does nothing
        // further.
        if (requestCode == OWT_REQUEST_CODE && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            requestPermissionSucceed();
        }
    }



    /**
     * Runs once permissions are held. The echo canceler is started first if enabled, then rp picks
     * camera publish or the screen-capture prompt.
     */
    public void requestPermissionSucceed() {
        // Reverse devices never start the echo-canceler recorder.
        if(SP.getEcho() && !ConstUtil.isReverse()) {
            initAudioRecord();
        }
        if ("v".equals(rp)) {
            LogUtils.i("================6666 "+roomNavMode +"  NN  "+vRemoteStreamsSize());
            // Training rooms allow at most two video speakers; with two already, users who may
            // queue are queued and everyone gets a notice.
            if("train".equals(roomNavMode) && vRemoteStreamsSize()>=2){
                if(!"1".equals(jsonRoom.optString("limitQueue"))
                        && !ConstUtil.isAdmin.equals(SP.getUserType())){
                    ToolUtil.show(getActivity(),getString(R.string.beyond_training));
                    queueMic("");
                } else {
                    ToolUtil.show(getActivity(),getString(R.string.beyond_training));
                }
                LogUtils.i("======onMic上视频 train  ");
                return;
            }
            // onMic "2" in the local user JSON marks publishing before the publish starts.
            try {
                jsonUser.put("onMic","2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onMic();
        } else if ("s".equals(rp)) {
            // Screen sharing continues with the system capture prompt.
            onSs();
        }
    }

    /**
     * Joins the speaking queue; first "1" adds first "1" to the request. The camera button becomes
     * the hand icon, and a tap cancels the queue.
     */
    final void queueMic(String first){
        JSONObject message = new JSONObject();
        try {
            message.put("onMic","1");
            // Any other value omits the field.
            if("1".equals(first)){
                message.put("first","1");
            }
            sendCmd("editUser",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted to the UI thread because the queue request can come from socket threads.
        getActivity().runOnUiThread(() ->{
            if(iv_camera !=null ){
                iv_camera.setImageResource(R.drawable.mhd_btn_hand);
                iv_camera.setOnClickListener(queueClick);
            }});
    }


    /**
     * Users from onInit are appended to mListUser and their count becomes number; queues come from
     * "queues". Skipped when users are hidden from non-admins.
     */
    private void initUser(JSONObject object){
        if("1".equals(jsonRoom.optString("hideUsers")) &&
                "0".equals(jsonUser.optString("roomAdmin"))){
            return;
        }
        List<UsersBean> userList = new ArrayList<>();
        JSONArray userArray = object.optJSONArray("users");
        Gson gson = new Gson();
        userList = gson.fromJson(userArray.toString(), new TypeToken<List<UsersBean>>() {}.getType());
        // Count taken from the init reply's users, before any later joins.
        number = userList.size();
        JSONObject room = object.optJSONObject("room");
        String roomMaxUsers = room.optString("roomMaxUsers");
        // Appended, not replaced; removeAllList empties the list before every rejoin.
        mListUser.addAll(userList);
        if(object.optJSONArray("queues")!=null){
            mListQueues.addAll(gson.fromJson(object.optJSONArray("queues").toString(), new TypeToken<List<UsersBean>>() {}.getType()));
        }
        if (videoFragment != null && userList != null) {
            videoFragment.userList(userList,roomMaxUsers);
        }
    }
    /**
     * Builds the conference client with HttpUtil's SSL context and hostname verifier and registers
     * this activity for stream and disconnect callbacks. onNewIntent calls it again, replacing the
     * client.
     */
    private void initConferenceClient() {
        HttpUtil.setUpINSECURESSLContext();
        ConferenceClientConfiguration configuration = ConferenceClientConfiguration.builder().setHostnameVerifier(HttpUtil.hostnameVerifier).setSSLContext(HttpUtil.sslContext).build();
        conferenceClient = new ConferenceClient(configuration);
        conferenceClient.addObserver(this);
    }

    /**
     * If any permission is missing both are requested and the flow continues in
     * onRequestPermissionsResult; otherwise it continues at once.
     */
    private void requestPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, OWT_REQUEST_CODE);
                return;
            }
        }
        requestPermissionSucceed();
    }



    /**
     * The button is disabled while the system asks for capture consent; the answer arrives in
     * onActivityResult with the same request code.
     */
    protected void onSs() {
        if (iv_share_video != null) {
            iv_share_video.setEnabled(false);
            iv_share_video.setImageResource(R.drawable.mhd_btn_ss_0);
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);

        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), OWT_REQUEST_CODE);
    }


    public void downV1(String userId) {
        String url = "/rooms/"+_id+"/streams/"+userId;
    }
    /**
     * Stops the screen publish on the executor, restores the share button, and clears the room's
     * sharer fields only when this user is the sharer. With no publication it only resets the
     * button and maybe the room.
     */
    protected void downSs() {
        executor.execute(() -> {
            if (screenPublication != null) {
                screenPublication.stop();
                screenPublication = null;
            }
        });
        // The UI update needs the activity, which may be gone during teardown.
        if(getActivity()!=null){
            getActivity().runOnUiThread(() -> {
                if (iv_share_video != null) {
                    iv_share_video.setEnabled(true);
                    iv_share_video.setImageResource(R.drawable.mhd_btn_ss_1);
                }
            });
        }

        JSONObject message = new JSONObject();
        try {
            message.put("tab", "");
            message.put("userID",SP.getUserId());
            message.put("ssUserID", "");
            message.put("ssn", "");
            // Other users' shares are left alone.
            if(SP.getUserId().equals(jsonRoom.optString("ssUserID"))){
                sendCmd("editRoom",message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes camera and microphone. It needs a joined conference, a visible fragment and no
     * attempt in the last 5000 ms; an existing publish is taken down first. The capturer and
     * stream are built and published on the executor, whose order keeps the teardown ahead of the
     * new publish.
     */
    private void onMic() {
        if(!initRoomConn){
            return;
        }
        if (videoFragment != null && videoFragment.isVisible()) {

            // Ignore repeated requests within five seconds
            if(onMicTime > 0 && new Date().getTime() - onMicTime < 5000){
                // The guard window starts from onMicTime, set below before the publish runs.
                return;
            }

            // The camera tag "mhd_btn_cam_1" means already publishing, so that publish is taken
            // down first.
            if("mhd_btn_cam_1".equals(iv_camera.getTag())){
                downMic();
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }).start();
            }
            // Timestamp for the 5 s guard and the button lock, both before the executor starts
            // work.
            onMicTime = new Date().getTime();
            getActivity().runOnUiThread(() -> {
                iv_camera.setEnabled(false);
            });

            // Capture and publish run on the single worker thread.
            executor.execute(() -> {
                // A stored camID picks that camera; otherwise isCameraFront picks the facing.
                if(!"".equals(camID) && camID!=null){
                    capturer = OwtVideoCapturer.create(PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[0],PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[1],Integer.parseInt(SP.getRate()),true,camID);
                } else {
                    capturer = OwtVideoCapturer.create(PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[0],PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[1],Integer.parseInt(SP.getRate()),true,isCameraFront);
                }
                // Video is added only when the capturer exists and both video settings are on;
                // otherwise the stream carries audio only.
                if (capturer != null && SP.getPublishVideo() && SP.getVideo()) {
                    localStream = new LocalStream(capturer, new MediaConstraints.AudioTrackConstraints());
                } else {
                    localStream = new LocalStream(new MediaConstraints.AudioTrackConstraints());
                }
                if(localStream==null){
                    return;
                }
                // Attributes tell other clients what the stream is; stype "v" marks camera video
                // in onStreamAdded.
                HashMap<String, String> attributes =new HashMap<String, String>();
                try {
                    attributes.put("stype","v");
                    attributes.put("userID",jsonUser.optString("id"));
                    attributes.put("userName",jsonUser.optString("name"));
                    attributes.put("userType",jsonUser.optString("userType"));
                    // pollingTime is sent once and then reset to 0, so only the first publish
                    // after polling carries it.
                    attributes.put("pollingTime",jsonUser.optString("pollingTime")+"");
                    if(ConstUtil.isReverse()){
                        attributes.put("isReverse","1");
                    }
                    if(jsonUser.optInt("pollingTime")>0){
                        jsonUser.put("pollingTime",0);
                    }
                    attributes.put("fbl",SP.getHW());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                localStream.setAttributes(attributes);
                // Bitrate options come from SP.getKB(); CameraPublishCallback gets the result.
                conferenceClient.publish(localStream, PublishOptionsUtils.setPublishOptions(getBaseContext(),SP.getKB()),new CameraPublishCallback(HomeActivity.this));

            });
            // Posted right away, so the button comes back without waiting for the publish to
            // finish.
            runOnUiThread(() -> {
                iv_camera.setEnabled(true);
                cameraRequestFocus();
            });
        } else {
            showToast(getString(R.string.connServer));
        }
    }


    /**
     * Adds "common" to the stream's /info/inViews with a JSON-patch PATCH, unless the room limits
     * mixing; conferenceInfo must already be set by a join.
     */
    public void mixStream(String userId) {
        if (!jsonRoom.optString("limitMixedStream").equals("1")) {
            try {
                JSONArray ops = new JSONArray();
                JSONObject message = new JSONObject();
                // Patch list with one "add" operation for the view name.
                message.put("op", "add");
                message.put("path", "/info/inViews");
                message.put("value", "common");
                ops.put(message);
                HttpUtil.request(this,
                        httpsServer + "/rooms/" + conferenceInfo.id() + "/streams/" + userId, "PATCH", ops.toString(), true);
            } catch (JSONException e) {
                Log.i(this.toString() , "mixStream-----e:"+e.toString());
                e.printStackTrace();
            }
        }
    }


    /**
     * Unpublishes: resets the camera button and echo recorder on the UI thread, tells the server
     * onMic "0", then stops the publication and releases the capturer and stream on the executor
     * after any queued publish.
     */
    final void downMic(){
        getActivity().runOnUiThread(() -> {

            if (iv_camera != null) {
                iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
                iv_camera.setTag("mhd_btn_cam_0");
                iv_camera.setOnClickListener(publish);
            }
            if(videoFragment!=null){
                videoFragment.hideLocalSurface();
            }
            if(audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            cameraRequestFocus();

        });
        // The server is told before the media stops.
        JSONObject message = new JSONObject();
        try {
            message.put("onMic","0");
            message.put("sn","");
            sendCmd("editUser",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Queued on the executor, so a publish already queued finishes before this teardown.
        executor.execute(() -> {
            if(localPublication != null) {
                PublicationUtils.getInstance().clearPublication();
                localPublication.stop();
            }
            localPublication = null;
            if(capturer != null){
                capturer.stopCapture();
                capturer.dispose();

            }
            capturer = null;
            if(localStream != null){
                localStream.dispose();
            }
            localStream = null;
        });



    }








    /**
     * Forces a conference rejoin: stops the current view, marks MANUAL_ERROR and leaves.
     */
    public void reConnConference(){
        LogUtils.i("tc99============================reConnConference"+EVENT_ERROR);

        if (SP.getLayout(4) == 0) {
            mixedStop();
        } else {
            if(videoFragment!=null){
                videoFragment.vStop();
            }
        }
        // Marks the leave as a forced reconnect rather than an exit.
        MANUAL_ERROR  = true;
        if(conferenceClient!=null){
            conferenceClient.leave();
        }
    }


    /**
     * Fetches a presenter token for room _id and joins the conference; skipped while OWT_ERROR is
     * set.
     */
    public void connConference(){
        LogUtils.i("tc99---------connConference----->OWT_ERROR:"+OWT_ERROR);
        if (OWT_ERROR) {
            return;
        }
        // Token request body: role presenter, username "user" and the conference room id.
        JSONObject message = new JSONObject();
        try {
            message.put("role", "presenter");
            message.put("username", "user");
            message.put("room", _id.equals("")?"":_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Synchronous request on whatever thread calls this, the socket thread when called from
        // onInit.
        String token = HttpUtil.request(this, httpsServer + "/createToken/", "POST", message.toString(), true);
        conferenceClient.join(token, new ActionCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo result) {
                runOnUiThread(()->{
                    if(videoFragment!=null){
                        videoFragment.clearMsg();
                    }
                });
                // Stored before onConnectSucceed so the REST paths below can use it.
                conferenceInfo = result;
                onConnectSucceed(jsonRoom);
                MANUAL_ERROR =false;
                // After a reconnect the streams and monitoring are set up again.
                if (EVENT_ERROR) {
                    LogUtil.writeLog("tc99====conference重连视频成功===  ");
                    LogUtils.i("tc99===========connConference===========视频重连成功");
                    EVENT_ERROR = false;
                    if(videoFragment!=null){
                        videoFragment.subscribeStreams();
                        videoFragment.initMonitoring();
                    }
                } else {
                    LogUtils.i("tc99===========connConference===========视频连接成功");
                }
            }
            @Override
            public void onFailure(OwtError error) {
                // On failure the client leaves, and after 3 s the join is tried again only while
                // EVENT_ERROR is set; a first join that fails is not retried.
                new Thread(() -> {
                    if(conferenceClient !=null){
                        LogUtil.writeLog("TAG===================conferenceInfo重连失败===  ");
                        conferenceClient.leave();
                        isConfluence = false;
                    }
                    try {
                        Thread.sleep(3000);
                        LogUtils.i("tc99======================conferenceInfo开始重连 EVENT_ERROR:"+EVENT_ERROR);
                        if(EVENT_ERROR){
                            connConference();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
                LogUtils.i("tc99==========connConference=======   onFailure  "+ error.errorMessage+"  "+error.errorCode);
            }
        });
    }


    /**
     * Runs on the UI thread after joining: shows the video fragment, unlocks publishing, resets
     * the camera button and starts the note, auto-publish and monitoring data. A user who was
     * publishing before publishes again; in polling rooms only when listed in fixedUserIDs.
     */
    private void onConnectSucceed(JSONObject room) {
        runOnUiThread(() -> {
            // commitAllowingStateLoss lets the swap happen even after the activity's state was
            // saved.
            switchFragment(videoFragment);
            if (videoFragment != null) {
                videoFragment.setListener(this);
                videoFragment.initInit(jsonRoom);
            }
            // Publishing is allowed from here on.
            initRoomConn = true;
            if (iv_camera != null) {
                iv_camera.setTag("mhd_btn_cam_0");
                iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
                iv_camera.setOnClickListener(publish);
            }
            // The share-button rule is applied for server users who are host.
            try {
                if(jsonUser.optString("userType").equals(ConstUtil.isServer) && SP.getUserId().equals(jsonRoom.optString("hostID"))){
                    JSONObject roomObject = room.optJSONObject("room");
                    limitOnSs(roomObject);
                }
            } catch (Exception sException) {
                sException.printStackTrace();
                LogUtils.i(" 连接失败  sException  "+sException.toString());
            }
            fragment_container.setOnClickListener(screenControlClick);
            tv_marquee.setContent(jsonRoom.optString("note"));
            setLedNote(true);
            setEnterOnMic();
            getMvs();
            if (videoFragment != null) {
                videoFragment.setTvMonitor();
            }
            if("mhd_btn_cam_1".equals(lastCameraTag)){
                if("1".equals(jsonRoom.optString("pollingFlag"))){
                    // Commas on both sides give whole-id matches, e.g. ",4,12," holds ",12," but
                    // not ",2,".
                    if(("," + jsonRoom.optString("fixedUserIDs") + ",").indexOf("," + SP.getUserId() + ",") > -1){
                        rpV();
                    }
                } else {
                    rpV();
                } }else{
                cameraRequestFocus();
            }
        });
    }




    /**
     * Asks the proxy for this user's monitoring list; on "Success" it is stored in jsonUser and
     * the monitoring panel reloads.
     */
    public void getMvs(){
        ProxyUtil proxyUtil = new ProxyUtil();
        Map<String, String> commandMap = proxyUtil.getMap(getActivity());
        commandMap.put("action", "getMvs");
        commandMap.put("lang", SP.getLanguage());
        commandMap.put("userID", SP.getUserId());
        proxyUtil.proxy("", commandMap, new IBeanCallback() {
            @Override
            public void Success(Object result) {
                try {
                    JSONObject jsonArguments = new JSONObject(result.toString());
                    if (jsonArguments.optString("result").equals("Success")) {
                        // Stored in the local user JSON and saved, where the monitoring panel
                        // reads it.
                        jsonUser.put("mvs", jsonArguments.optString("mvs"));
                        SP.saveJsonUser(jsonUser.toString() );
                        if(videoFragment != null)
                            videoFragment.monitoringFragment.getMvsData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {

            }

        });
    }

    @Override
    @TargetApi(21)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for OWT_REQUEST_CODE that carries data starts a screen capture;
        // every other result falls through to the else branch, which puts the share button back in
        // its idle state.
        if (requestCode == OWT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Capture size comes from the stored screen resolution.
            screenCapturer = new OwtScreenCapturer(data, PublishOptionsUtils.WH(getBaseContext(), SP.getScreenHW())[0], PublishOptionsUtils.WH(getBaseContext(), SP.getScreenHW())[1]);
            screenStream = new LocalStream(screenCapturer);
            // stype "s" makes other clients treat this as a screen share.
            HashMap<String, String> map = new HashMap<>();
            try {
                map.put("stype", "s");
                map.put("userID", jsonUser.optString("id"));
                map.put("userName", jsonUser.optString("name"));
                map.put("userType", jsonUser.optString("userType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            screenStream.setAttributes(map);
            // Published on the executor with the screen bitrate; ScreenPublishCallback gets the
            // result.
            executor.execute(() -> {
                conferenceClient.publish(screenStream, PublishOptionsUtils.setPublishOptions(getBaseContext(), SP.getScreenKB()), new ScreenPublishCallback(HomeActivity.this));
            });
        } else {
            runOnUiThread(() -> {
                if (iv_share_video != null) {
                    iv_share_video.setTag("open");
                    iv_share_video.setEnabled(true);
                    iv_share_video.setImageResource(R.drawable.mhd_btn_ss_1);
                }
            });
        }
    }

    /**
     * true shows the note only when the room has ledNote "1" and isHomeFlag is set; false always
     * hides it.
     */
    public void setLedNote(boolean ledNote) {
        runOnUiThread(() -> {
            if (ledNote) {
                if ("1".equals(jsonRoom.optString("ledNote")) && isHomeFlag) {
                    ll_marquee.setVisibility(View.VISIBLE);
                } else {
                    ll_marquee.setVisibility(View.GONE);
                }
            } else {
                ll_marquee.setVisibility(View.GONE);
            }
        });
    }

    private void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commitAllowingStateLoss();

    }

    /**
     * Passes the draw request to the listener; nothing happens without one.
     */
    public void showStreamVideo(RemoteStream remoteStream, SurfaceViewRenderer surfaceRenderer) {
        if (homeInterface != null) {
            homeInterface.showVideo(remoteStream, surfaceRenderer);
        }
    }

    /**
     * Subscribes the mixed stream at 1280×720, attaches it to the renderer and applies the speaker
     * choice. Unless the room hides mixed names, it loads the current layout and re-places the
     * name labels whenever the layout changes.
     */
    public void showMixedStreamVideo() {
        if (mixedStream != null) {
            if (conferenceClient != null) {
                conferenceClient.subscribe(mixedStream, SubscribeUtils.getSubscribeOptions1280_720(mixedStream), new ActionCallback<Subscription>() {
                    @Override
                    public void onSuccess(final Subscription subscription) {
                        if (subscription == null) {
                            return;
                        }
                        LogUtils.i("tc99===========显示合流   " + mixedStream + "   onSuccess");
                        // Marked true before the older subscription is stopped.
                        isConfluence = true;
                        // Asked twice at once (showVideos, then initVideos), the earlier subscription goes.
                        if (mixedSubscription != null && mixedSubscription != subscription) mixedSubscription.stop();
                        mixedSubscription = subscription;
                        // No renderer yet means the stream plays without being drawn.
                        if (mixedRenderer != null) {
                            mixedStream.attach(mixedRenderer);
                        }
                        // The new subscription follows the current speaker choice.
                        if (isSpeaker) {
                            PublicationUtils.openSpeaker(subscription);
                        } else {
                            PublicationUtils.closeSpeaker(subscription);
                        }

                        // The first placement comes from a layout request; later ones from
                        // onLayoutChange.
                        if (!"1".equals(jsonRoom.optString("limitMixedName"))) {
                            getMixedStreamLayout(mixedStream.id(), "", "");
                            mixedStream.addObserver(new RemoteMixedStream.RemoteMixedStreamObserver() {
                                @Override
                                public void onEnded() {

                                }

                                @Override
                                public void onUpdated() {

                                }

                                @Override
                                public void onLayoutChange(List<RemoteMixedStream.Region> layout) {
                                    // Every label is cleared first, then only regions in the new
                                    // layout get names.
                                    if (layout == null) {
                                        return;
                                    }
                                    for (int i = 1; i <= 25; i++) {
                                        setMixedStreamName(i + "", "", "",0, 0, 0, 0);
                                    }

                                    if (layout.size() > 0) {
                                        for (int i = 0; i < layout.size(); i++) {
                                            RemoteMixedStream.Region region = layout.get(i);
                                            if (region != null) {
                                                String regionId = region.regionId;
                                                // Regions without an id or with an unknown stream
                                                // are skipped.
                                                if (regionId != null && !"".equals(regionId)) {
                                                    RemoteStream remoteStream = getRemoteStreamByID(region.streamId);
                                                    if (remoteStream != null) {
                                                        HashMap attributes = remoteStream.getAttributes();
                                                        // The stream id is the name when the stream has no
                                                        // attributes.
                                                        String name = region.streamId;
                                                        if (attributes != null) {
                                                            String userID = attributes.get("userID").toString();
                                                            name = attributes.get("userName").toString();
                                                            if (SP.getUserId().equals(userID)) {
                                                                name += getString(R.string.my);
                                                            }
                                                        }
                                                        // hideVideoUserName "1" blanks every name, which
                                                        // hides the label.
                                                        if ("1".equals(jsonRoom.optString("hideVideoUserName"))) {
                                                            name = "";
                                                        }
                                                        HashMap parameters = region.parameters;
                                                        if (parameters != null) {
                                                            // Each value is a fraction "n/d"; anything without
                                                            // exactly one slash is skipped.
                                                            if (parameters.get("left").toString().split("/").length == 2
                                                                    && parameters.get("top").toString().split("/").length == 2
                                                                    && parameters.get("width").toString().split("/").length == 2
                                                                    && parameters.get("height").toString().split("/").length == 2) {
                                                                float left = Float.parseFloat(parameters.get("left").toString().split("/")[0]) / Float.parseFloat(parameters.get("left").toString().split("/")[1]);
                                                                float top = Float.parseFloat(parameters.get("top").toString().split("/")[0]) / Float.parseFloat(parameters.get("top").toString().split("/")[1]);
                                                                float width = Float.parseFloat(parameters.get("width").toString().split("/")[0]) / Float.parseFloat(parameters.get("width").toString().split("/")[1]);
                                                                float height = Float.parseFloat(parameters.get("height").toString().split("/")[0]) / Float.parseFloat(parameters.get("height").toString().split("/")[1]);
                                                                // With a 1920×1080 screen, left "1/2", top "0/1",
                                                                // width "1/2", height "1/1" give 960, 0, 960 and
                                                                // 1080.
                                                                setMixedStreamName(regionId, region.streamId, name,
                                                                        (int) (left * screenWidth),
                                                                        (int) (top * screenHeight),
                                                                        (int) (width * screenWidth),
                                                                        (int) (height * screenHeight));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onActiveAudioInputChange(String activeAudioInputStreamId) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(OwtError err) {
                        LogUtils.i("Failed to subscribe " + err.errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the whole name-label layer on the UI thread.
     */
    public void setMixedStreamNameBox(boolean visibility) {
        runOnUiThread(() -> {
            if (visibility) {
                rl_mixed_name_box.setVisibility(View.VISIBLE);
            } else {
                rl_mixed_name_box.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Places label mixViewNumber ("1"–"25") over its region in the mixed video; other numbers do
     * nothing. An empty name hides the label. Room admins can drag one label onto another to swap
     * that region's stream, and clicks zoom unless the room limits it.
     */
    public void setMixedStreamName(final String mixViewNumber, final String tag, final String name, final int left, final int top, final int width, final int height) {
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // A 30 px inset on each side: the margins gain 30 and the size loses 60, so a 640 px
            // wide region gives a 580 px label.
            layoutParams.leftMargin = left + 30;
            layoutParams.topMargin = top + 30;

            TextView mixedStreamName=null;
            if("1".equals(mixViewNumber)){
                mixedStreamName=mvn_1;
            }else if("2".equals(mixViewNumber)){
                mixedStreamName=mvn_2;
            }else if("3".equals(mixViewNumber)){
                mixedStreamName=mvn_3;
            }else if("4".equals(mixViewNumber)){
                mixedStreamName=mvn_4;
            }else if("5".equals(mixViewNumber)){
                mixedStreamName=mvn_5;
            }else if("6".equals(mixViewNumber)){
                mixedStreamName=mvn_6;
            }else if("7".equals(mixViewNumber)){
                mixedStreamName=mvn_7;
            }else if("8".equals(mixViewNumber)){
                mixedStreamName=mvn_8;
            }else if("9".equals(mixViewNumber)){
                mixedStreamName=mvn_9;
            }else if("10".equals(mixViewNumber)){
                mixedStreamName=mvn_10;
            }else if("11".equals(mixViewNumber)){
                mixedStreamName=mvn_11;
            }else if("12".equals(mixViewNumber)){
                mixedStreamName=mvn_12;
            }else if("13".equals(mixViewNumber)){
                mixedStreamName=mvn_13;
            }else if("14".equals(mixViewNumber)){
                mixedStreamName=mvn_14;
            }else if("15".equals(mixViewNumber)){
                mixedStreamName=mvn_15;
            }else if("16".equals(mixViewNumber)){
                mixedStreamName=mvn_16;
            }else if("17".equals(mixViewNumber)){
                mixedStreamName=mvn_17;
            }else if("18".equals(mixViewNumber)){
                mixedStreamName=mvn_18;
            }else if("19".equals(mixViewNumber)){
                mixedStreamName=mvn_19;
            }else if("20".equals(mixViewNumber)){
                mixedStreamName=mvn_20;
            }else if("21".equals(mixViewNumber)){
                mixedStreamName=mvn_21;
            }else if("22".equals(mixViewNumber)){
                mixedStreamName=mvn_22;
            }else if("23".equals(mixViewNumber)){
                mixedStreamName=mvn_23;
            }else if("24".equals(mixViewNumber)){
                mixedStreamName=mvn_24;
            }else if("25".equals(mixViewNumber)){
                mixedStreamName=mvn_25;
            }

            if(mixedStreamName!=null){
                mixedStreamName.setText(name);
                // The transition name holds the stream id, which the drag hands over.
                mixedStreamName.setTransitionName(tag);
                // The tag holds the region number, which a drop reads as its target.
                mixedStreamName.setTag(mixViewNumber);
                if("".equals(name)){
                    mixedStreamName.setVisibility(View.GONE);
                }else{
                    mixedStreamName.setVisibility(View.VISIBLE);
                    mixedStreamName.setWidth(width - 60);
                    mixedStreamName.setHeight(height - 60);
                    mixedStreamName.setLayoutParams(layoutParams);
                    if("1".equals(SP.getRoomAdmin())){
                        // A long press starts a drag that carries this label's stream id.
                        mixedStreamName.setOnLongClickListener(v -> {
                            ClipData data = ClipData.newPlainText("streamID", tag);
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                            v.startDrag(data, shadowBuilder, null, 0);
                            return false;
                        });
                        mixedStreamName.setOnDragListener((v, event) -> {
                            // A drop moves the dragged stream id into the region of the label it
                            // lands on.
                            if (event.getAction() == DragEvent.ACTION_DROP) {
                                ClipData.Item clipItem = event.getClipData().getItemAt(0);
                                dragMVideo(clipItem.getText().toString(),v.getTag().toString());
                            }
                            return true;
                        });
                    }
                    // Clicks open MixedStreamNameClickListener with the shown name.
                    if(!"1".equals(jsonRoom.optString("limitZoomMixedVideo"))){
                        mixedStreamName.setOnClickListener(new MixedStreamNameClickListener(HomeActivity.this, name));
                    }
                }
            }
       });
    }
    /**
     * Swaps which stream a region of the mixed layout shows, with a JSON-patch "replace" on the
     * mixed stream; skipped when the room limits mixing or there is no mixed stream.
     */
    public void dragMVideo(String streamId,String mixViewNumber){
        executor.execute(() -> {
            if(!jsonRoom.optString("limitMixedStream").equals("1")){
                try {
                    if(mixedStream!=null){
                        JSONArray jsonArray=new JSONArray();
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("op","replace");
                        // Region numbers start at 1 and layout indexes at 0, so region "3" patches
                        // /info/layout/2/stream.
                        int num=Integer.parseInt(mixViewNumber)-1;
                        jsonObject.put("path","/info/layout/"+num+"/stream");
                        jsonObject.put("value",streamId);
                        jsonArray.put(jsonObject);
                        HttpUtil.request(this,httpsServer+"/rooms/"+_id+"/streams/"+mixedStream.id(),"PATCH",jsonArray.toString(),true);
                    }
                } catch (JSONException e) {
                    Log.i(this.toString(), "dragMVideo-----e:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Renaming a label is allowed only in the mixed layout, where labels are shown.
     */
    public void editMixNickname(String streamId,String name){
        //布局模式为0时才支持设置昵称
        if(SP.getLayout(0)==0){
            if(mixedStream!=null){
                getMixedStreamLayout(mixedStream.id(),streamId,name);
            }
        }
    }

    /**
     * Fetches the mixed stream's current layout on a new thread with a POST. If both userID and
     * userName are non-empty, only the matching labels are renamed. Otherwise all labels are laid
     * out again. An unparsable or missing reply is printed, and the labels are left
     * unchanged.
     */
    public void getMixedStreamLayout(String mixedStreamId, String userID, String userName){
        // Fetched on a new thread because the request is synchronous.
        String url=httpsServer+"/rooms/"+_id+"/streams/"+mixedStreamId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result=HttpUtil.request(getActivity(),url,"POST",null,true);
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    jsonObject=jsonObject.optJSONObject("info");
                    if(jsonObject!=null){
                        JSONArray layout= jsonObject.optJSONArray("layout");
                        if(layout!=null){
                            // A rename goes to the UI thread; a full layout goes through
                            // setMixedStreamLayouts, whose label calls post to the UI thread.
                            if(!"".equals(userID)&&!"".equals(userName)){
                                runOnUiThread(() -> editMixedStreamMvn(layout,userID,userName));
                            }else{
                                setMixedStreamLayouts(layout);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Changes only the text of labels whose region shows this user's stream; positions stay. Every
     * region showing that user is renamed.
     */
    public void editMixedStreamMvn(JSONArray layout,String userID,String userName){
        if(layout!=null){
            try {
                for (int i = 0; i < layout.length(); i++) {
                    JSONObject jsonObject= layout.getJSONObject(i);
                    if(jsonObject!=null){
                        String stream=jsonObject.optString("stream");
                        if(stream!=null&&stream!=""){
                            RemoteStream remoteStream= getRemoteStreamByID(stream);
                            if(remoteStream!=null){
                                HashMap attributes = remoteStream.getAttributes();
                                if(attributes!=null){
                                    // Matches on the stream's userID attribute, not on the stream
                                    // id.
                                    String mixUserID = attributes.get("userID").toString();
                                    if(userID.equals(mixUserID)){
                                        JSONObject jsonObjectRegion = jsonObject.getJSONObject("region");
                                        if(jsonObjectRegion!=null){
                                            String id = jsonObjectRegion.optString("id");
                                            TextView mixTv=null;
                                            if("1".equals(id)){
                                                mixTv=mvn_1;
                                            }else if("2".equals(id)){
                                                mixTv= mvn_2;
                                            }else if("3".equals(id)){
                                                mixTv= mvn_3;
                                            }else if("4".equals(id)){
                                                mixTv=mvn_4;
                                            }else if("5".equals(id)){
                                                mixTv= mvn_5;
                                            }else if("6".equals(id)){
                                                mixTv= mvn_6;
                                            }else if("7".equals(id)){
                                                mixTv= mvn_7;
                                            }else if("8".equals(id)){
                                                mixTv= mvn_8;
                                            }else if("9".equals(id)){
                                                mixTv= mvn_9;
                                            }else if("10".equals(id)){
                                                mixTv= mvn_10;
                                            }else if("11".equals(id)){
                                                mixTv=mvn_11;
                                            }else if("12".equals(id)){
                                                mixTv= mvn_12;
                                            }else if("13".equals(id)){
                                                mixTv= mvn_13;
                                            }else if("14".equals(id)){
                                                mixTv= mvn_14;
                                            }else if("15".equals(id)){
                                                mixTv= mvn_15;
                                            }else if("16".equals(id)){
                                                mixTv= mvn_16;
                                            }else if("17".equals(id)){
                                                mixTv= mvn_17;
                                            }else if("18".equals(id)){
                                                mixTv= mvn_18;
                                            }else if("19".equals(id)){
                                                mixTv= mvn_19;
                                            }else if("20".equals(id)){
                                                mixTv= mvn_20;
                                            }else if("21".equals(id)){
                                                mixTv=mvn_21;
                                            }else if("22".equals(id)){
                                                mixTv= mvn_22;
                                            }else if("23".equals(id)){
                                                mixTv= mvn_23;
                                            }else if("24".equals(id)){
                                                mixTv= mvn_24;
                                            }else if("25".equals(id)){
                                                mixTv= mvn_25;
                                            }
                                            if(mixTv!=null){
                                                // The same self suffix and hide rule as the full
                                                // placement.
                                                String label = userName;
                                                if(SP.getUserId().equals(userID)){
                                                    label += getString(R.string.my);
                                                }
                                                if("1".equals(jsonRoom.optString("hideVideoUserName"))){
                                                    label  = "";
                                                }
                                                mixTv.setText(label);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears all 25 labels, then places one for each layout entry whose stream is known, using its
     * region id and area fractions.
     */
    public void setMixedStreamLayouts(JSONArray layout){
        for(int i = 1; i<= 25; i++){
            setMixedStreamName( i+"","","",0,0,0,0);
        }
        if(layout!=null){
            try {
                for (int i = 0; i < layout.length(); i++) {
                    JSONObject jsonObject= layout.getJSONObject(i);
                    if(jsonObject!=null){
                        String stream=jsonObject.optString("stream");
                        if(stream!=null&&stream!=""){
                            RemoteStream remoteStream= getRemoteStreamByID(stream);
                            if(remoteStream!=null){
                                // The stream id is the name when the stream has no attributes.
                                String name = stream;
                                HashMap attributes = remoteStream.getAttributes();
                                if(attributes!=null){
                                    String userID = attributes.get("userID").toString();
                                    name = attributes.get("userName").toString();
                                    if(SP.getUserId().equals(userID)){
                                        name += getString(R.string.my);
                                    }
                                }
                                if("1".equals(jsonRoom.optString("hideVideoUserName"))){
                                    name = "";
                                }
                                JSONObject jsonObjectRegion = jsonObject.getJSONObject("region");
                                if(jsonObjectRegion!=null){
                                    JSONObject jsonObjectArea = jsonObjectRegion.getJSONObject("area");
                                    if(jsonObjectArea!=null){
                                        String id = jsonObjectRegion.optString("id");
                                        String left = jsonObjectArea.optString("left");
                                        String top = jsonObjectArea.optString("top");
                                        String width = jsonObjectArea.optString("width");
                                        String height = jsonObjectArea.optString("height");
                                        // For example, with a 1280×720 screen, left "1/4" and
                                        // width "1/2" give left 320 and width 640.
                                        if(left.split("/").length==2&&top.split("/").length==2&&width.split("/").length==2&&height.split("/").length==2){
                                            float left1=Float.parseFloat(left.split("/")[0])/Float.parseFloat(left.split("/")[1]);
                                            float top1=Float.parseFloat(top.split("/")[0])/Float.parseFloat(top.split("/")[1]);
                                            float width1=Float.parseFloat(width.split("/")[0])/Float.parseFloat(width.split("/")[1]);
                                            float height1= Float.parseFloat(height.split("/")[0])/Float.parseFloat(height.split("/")[1]);
                                            setMixedStreamName(id,stream,name,(int)(left1 * screenWidth), (int)(top1 * screenHeight), (int)(width1 * screenWidth), (int)(height1 * screenHeight));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    ///客户端webrtc
    public void showSipStreamVideo() {
        // Shows the SIP stream and plays the mixed stream's audio with it; needs both the SIP
        // stream and the client.
        LogUtils.i("===========显示Sip合流   " + sipStream + "   " + conferenceClient);
        if (sipStream == null || conferenceClient == null)
            return;
        // Attaches the end observer first, so the subscriptions are stopped when the SIP stream
        // ends.
        sipStream(sipStream);
        LogUtils.i("===========显示Sip合流   " + sipStream.origin() + "   " + sipStream.id());
        //订阅流
        conferenceClient.subscribe(sipStream, null, new ActionCallback<Subscription>() {
            // SIP subscription succeeded, using default options.
            @Override
            public void onSuccess(final Subscription subscription) {
                if (subscription == null) {
                    return;
                }
                // The SIP subscription counts as the conference view.
                isConfluence = true;
                sipSubscription = subscription;
                // The renderer is made visible only when the fragment has supplied one.
                if (null != sipRenderer) {
                    sipStream.attach(sipRenderer);
                    getActivity().runOnUiThread(() -> {
                        sipRenderer.setVisibility(View.VISIBLE);
                        sipRenderer.setBackgroundResource(0);
                        LogUtils.i("===========显示Sip合流   " + sipStream.origin() + "   " + sipStream.id() + "  " + subscription.id + "  " + sipRenderer);
                    });
                }
                if (isSpeaker) {
                    PublicationUtils.openSpeaker(subscription);
                } else {
                    PublicationUtils.closeSpeaker(subscription);
                }
            }

            @Override
            public void onFailure(OwtError err) {
                // A failed SIP subscription paints the renderer black.
                getActivity().runOnUiThread(() -> {
                    if (null != sipRenderer)
                        sipRenderer.setBackgroundResource(R.color.black);
                });
                LogUtils.i("Failed to subscribe " + err.errorMessage);
            }
        });
        // No mixed stream means no extra audio.
        if (null == mixedStream) {
            return;
        }
        // The mixed stream is subscribed for its sound only: its video is disabled and its video
        // track muted, so the picture comes from SIP alone.
        conferenceClient.subscribe(mixedStream, SubscribeUtils.getSubscribeOptionsVideo(mixedStream), new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(final Subscription subscription) {
                sipMixedSubscription = subscription;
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

        // Both SIP-related subscriptions stop whichever stream ended.
        if (sipSubscription != null) {
            sipSubscription.stop();
            sipSubscription = null;
        }
        if (sipMixedSubscription != null) {
            sipMixedSubscription.stop();
            sipMixedSubscription = null;
        }

        // The renderer is hidden only when the ended stream's origin starts with "Sip".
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
        // Ending a SIP stream stops its subscriptions and hides the view.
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

    private void subscribeStreams() {
        // Runs on the executor and only finds streams. It records the "-common" mixed stream,
        // collects attributes, and shows attribute-less SIP streams in SIP rooms. It does not
        // itself subscribe to the mixed stream.
        executor.execute(() -> {
            // Nothing happens before the client has stream info.
            if (null == conferenceClient.info().getRemoteStreams())
                return;
            // The scan stops once both a mixed stream and a screen share are found; with a share
            // first and then the mixed stream, the mixed stream is stored and the loop ends.
            int sFound = 0;
            int mixedFound = 0;
            Log.i(toString(), "subscribeStreams---->size:" + conferenceClient.info().getRemoteStreams().size());
            for (RemoteStream remoteStream : conferenceClient.info().getRemoteStreams()) {
                //找到混合流和stype为s的流后即停止
                if (remoteStream instanceof RemoteMixedStream && remoteStream.id().indexOf("-common") > -1) {
                    // A later "-common" stream would replace an earlier one until the scan stops.
                    mixedStream = remoteStream;
                    if (sFound != 0) {
                        break;
                    }
                    mixedFound = 1;
                    continue;
                }
                HashMap<String, String> attrMap = remoteStream.getAttributes();
                if (attrMap != null) {
                    JSONObject jsonObjectAttributes = new JSONObject();
                    for (Map.Entry<String, String> entry : attrMap.entrySet()) {
                        try {
                            jsonObjectAttributes.put(entry.getKey(), entry.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each pass appends, so repeated scans add repeated entries.
                    jsonArrayAttributes.put(jsonObjectAttributes);
                    attributes.putAll(attrMap);
                    String stype = attrMap.get("stype");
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
                        // SIP streams carry no attributes, so they are recognised by origin.
                        sipStream = remoteStream;
                        showSipStreamVideo();
                    }

                }
            }
        });
    }

    //显示上下控制条开启隐藏
    public void showControlBar() {
        // Toggles both bars on the UI thread; does nothing while noDisplay is false.
        LogUtils.i("=====显示上下控制条   " + controlBarFlag);
        if (!noDisplay)
            return;
        // Time of the last toggle.
        controlBarTime = new Date().getTime();
        // true means the bars are hidden now, so this call shows them.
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

    /**
     * Toggles the bars only when the fragment allows tap-to-show.
     */
    public void initShunt() {
        if (videoFragment.isClickShow)
            showControlBar();
    }

    //行为
    public void sendCmd(String cmd, JSONObject o) {
        // hostSyn is sent only when the room allows it, the sender is not the current screen
        // sharer, and the sender is the stored host.
        if ("hostSyn".equals(cmd) && "0".equals(jsonRoom.optString("hostSyn")))
            return;
        if ("hostSyn".equals(cmd) && SP.getUserId().equals(jsonRoom.optString("ssUserID")))
            return;
        // A missing stored host blocks every hostSyn.
        if ("hostSyn".equals(cmd) && (SP.getHostId() == null || !SP.getUserId().equals(SP.getHostId())))
            return;

        // Every command travels as a "sendCmd" event wrapping cmd, roomID, userID, userName and
        // the payload o; nothing is sent without a socket.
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
     * Same wrapper with a string payload and no hostSyn rules.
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
     * Same wrapper but with a caller-given user id and name, as used for this user's own editUser.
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

    /**
     * Shows the remote camera dialog on the UI thread.
     */
    public void remoteCameraDialog(RemotePipeBean remotePipeBean) {
        getActivity().runOnUiThread(() -> {
            remotePipeDialog = new RemotePipeDialog(HomeActivity.this).builder();
            remotePipeDialog.initAdapter(remotePipeBean);
            remotePipeDialog.show();
        });
    }


    /**
     * sendUserID is this user and userID the target, e.g. the queue head for onMic.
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
     * Wrapper with no payload, naming the given user.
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


    @Override
    protected void onDestroy() {
        // Set first so a conference drop during teardown is not rejoined.
        LEAVE_ERROR = true;
        // Speech engine released before the base teardown.
        if (null != whyTTS) {
            whyTTS.release();
            whyTTS = null;
        }
        super.onDestroy();
        // A running recording is stopped; -1 means no menu item needs updating.
        if (!"".equals(rsfUrl) && rsfUrl != null) {
            stopRecording(-1);
        }
        // Unpublishing and socket shutdown before the renderers are released.
        downSs();
        downMic();
        initDestroy();
        LogUtils.i("  关掉onDestroy   ");
        if (mixedRenderer != null)
            mixedRenderer.release();
        if (sipRenderer != null)
            sipRenderer.release();
        // Removing every message ends the heartbeat and queue-check repeats.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // Cancelling roomTimer stops OtTask's clock, beats and room-end checks.
        if (roomTimer != null)
            roomTimer.cancel();
        if (sharePopupWindow != null)
            sharePopupWindow.dismiss();
        // unregisterReceiver throws if the receiver was never registered; both are null when
        // initView stopped at missing JSON.
        if (headsetPlugReceiver != null)
            unregisterReceiver(headsetPlugReceiver);
        if (bluetoothUtil != null)
            bluetoothUtil.unregisterBluetoothReceiver(this);
    }

    private void initDestroy() {
        // Stops the screen and camera publications only when they exist, then unhooks and
        // disconnects the socket and closes dialogs and the roll-call countdown.
        if (screenPublication != null) {
            downSs();
        }
        if (localPublication != null && localStream != null) {
            downMic();
        }
        // off() removes every handler before disconnecting, so no disconnect handler runs.
        if (socket != null) {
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
        // Vote dialog on the UI thread, not cancelable; the result view is added when isSelect is
        // true.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                voteDialog = new VoteDialog(HomeActivity.this).builder();
                voteDialog.setCancelable(false);
                voteDialog.initContent(editRoom);
                if (isSelect) {
                    voteDialog.initResult(editRoom);
                }
                voteDialog.show();
                voteDialog.setOnListCkListener(new VoteDialog.OnListCkListener() {
                    @Override
                    public void confirm(JSONObject data, String options) {
                        // Without a socket nothing is sent or saved; the dialog closes either way.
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
        // Saves a vote through the proxy only when the room has saveVoteFlag "1"; errors show as
        // toasts.
        LogUtils.i("==============  " + options + "  " + jsonRoom.optString("saveVoteFlag"));
        if ("1".equals(jsonRoom.optString("saveVoteFlag"))) {
            ProxyUtil util = new ProxyUtil();
            Map<String, String> map = util.getMap(getActivity());
            map.put("action", "vote");
            map.put("roomID", SP.getRoomId());
            map.put("userID", SP.getUserId());
            map.put("account", SP.getAccount());
            map.put("password", SP.getPassword());
            map.put("rnds", rnds);
            try {
                // Options are URL-encoded as UTF-8 before being added.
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
        // Type 0 answers with a type 1 event carrying the fragment's user list.
        if (eventMessage.type == 0) {
            if (videoFragment != null) {
                EventBus.getDefault().post(new EventUserList(videoFragment.getUserList(), 1, ""));
            }
        } else if (eventMessage.type == 2) {
            // Type 2 emits the given command object as it is.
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
            DownloadUtil.initDownload(this, httpsServer + "/tcexcel/" + UrlUtil.encode(key) + "/" + jsonRoom.optString("id") + "/", getString(R.string.roll_call) + randomS + ".xlsx");
            // An untimed end stops the countdown, if one was started, and resets it to 0.
            if (!eventMessage.isTime) {
                if (timer != null)
                    timer.cancel();
                countDownCall = 0;
            }
        } else if (eventMessage.type == 5) {
            //更改头像昵称
            editNicknameImage(eventMessage.nikeName, eventMessage.image);
        } else if (eventMessage.type == 6) {
            LogUtils.i("==============音视频设置 ");
            // Type 6 restarts a running camera publish so new audio and video settings apply;
            // skipped in polling rooms.
            isCameraOpen = SP.getPublishVideo();
            if ("1".equals(jsonRoom.optString("pollingFlag"))) {
                return;
            }
            if ("mhd_btn_cam_1".equals(iv_camera.getTag())) {
                downMic();
                new Thread(() -> {
                    try {
                        // The restart waits 50 ms; rpV's 1500 ms debounce can still drop it.
                        Thread.sleep(50);
                        rpV();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();

            }
        } else if (eventMessage.type == 7) {
            // Type 7 saves room changes; the host also moves everyone to the "pl" tab.
            sendCmd("editRoom", eventMessage.jsonObject);
            if (SP.getHostId() != null && SP.getUserId().equals(SP.getHostId())) {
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
            // Type 8 opens the whiteboard, loads the file and shows panel 8.
            initWhiteBoard();
            initWbFile(eventMessage.jsonObject.optString("url"), eventMessage.jsonObject, eventMessage.jsonObject.optInt("count"));
            videoFragment.switchFragment(true, 8, "");

        } else if (eventMessage.type == 9) {
            sendCmd("file", eventMessage.jsonObject);
        } else if (eventMessage.type == 10) {
            initSign("sign", "", "");
        } else if (eventMessage.type == 11) {
            // Types 11 and 12 send "1" when the event's flag is on and "0" when it is off.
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
            // Type 1000 leaves without re-login and closes the screen.
            leaveRoom("", false);
            finish();
        }
    }

    /**
     * The fragment hands over its renderers; the user list is re-sent and the streams are scanned
     * so the mixed or SIP view can draw.
     */
    @Override
    public void onRenderer(SurfaceViewRenderer mixedRenderer, SurfaceViewRenderer sipRenderer) {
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
        // Back first closes any open fragment panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isImmobilization()) {
                videoFragment.hideAllFragment();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (slidingMenuToggleStatus) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mSlidingMenuTime > 1000) {
                        mSlidingMenuTime = System.currentTimeMillis();
                    }
                    return true;
                }
                // The first back press shows a toast; a second within 2000 ms exits the app.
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
                // Menu toggles publishing; in polling rooms only server users may.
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
            // Menu is always consumed.
            return true;
        }
        // Other keys keep the default handling.
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 发送消息
     */
    @Override
    public void chat() {
        // Chat panel is index 0; unlike the other openers it leaves the bars visible.
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 0, "");
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Panel indices used by the openers: 0 chat, 1 room settings, 2 vote, 3 users, 4 polling, 5
     * screen share, 6 push, 7 handwriting, 8 whiteboard, 9 pull, 10 note, 11 player, 12 roll call,
     * 13 feedback, 14 review, 15 horn, 16 SIP settings, 17 groups.
     */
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

    /**
     * Forwards to the handler: 0 shows the bars, 1 hides them.
     */
    public void initSendView(int what) {
        handler.sendEmptyMessage(what);
    }


    /**
     * 点名
     */
    final void initRollcall(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject jsonObject = json.optJSONObject("o");
            // Only "start" does anything: it opens the sign-in dialog with rcLen as the length and
            // keeps the creation time and roll-call id.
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

    private void initSignInDialog(final long time, final String rcTime, final String rollcallID) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing the dialog logs the roll call; tapping it signs in and reports the
                // sign-in.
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
                saveRollcallLogProxy(rollcallID);
            }
        });
    }

    /**
     * Both roll-call calls go through the proxy only when the room has saveRollcallFlag "1";
     * replies are ignored.
     */
    private void saveRollcallLogProxy(final String rollcallID) {
        if ("1".equals(jsonRoom.optString("saveRollcallFlag"))) {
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
        if ("1".equals(jsonRoom.optString("saveRollcallFlag"))) {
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
            // Built by hand rather than through sendCmd, so no hostSyn rules apply.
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
        // Only non-empty fields are sent and copied into jsonUser, which later "join" calls send;
        // with both empty an empty editUser is still sent.
        JSONObject data = new JSONObject();
        try {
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

    /**
     * Repeated launch of this activity. Only when BOOLEAN_PARAM is true does it take new JSON and
     * server addresses (each only if present), restart the clock, build a new client and rejoin.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (getIntent().getBooleanExtra("BOOLEAN_PARAM", false)) {
            if (intent != null) {
                try {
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
                    // Clock restarts from this moment.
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

    /**
     * Sets the title on the UI thread; names over 10 characters are cut, e.g. a 12-character name
     * keeps its first 10 plus "...".
     */
    final void initRoomName(final JSONObject jsonRoom) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roomMaxUsers = jsonRoom.optString("roomMaxUsers");
                roomName = jsonRoom.optString("roomName");
                if (!"".equals(roomName) && roomName.length() > 10) {
                    roomName = roomName.substring(0, 10) + "...";
                }
                // The count is hidden from non-admins when users are hidden.
                if ("1".equals(HomeActivity.this.jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
                    tv_title_num.setText(roomName);
                } else {
                    tv_title_num.setText(roomName + "(" + number + "/" + roomMaxUsers + ")");
                }
            }
        });

    }

    /**
     * -1 recounts from mListUser; any other value is shown and stored as it is.
     */
    final void initNumBer(final int number) {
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
                // Cutting again is harmless: an already cut 13-character title cuts back to the
                // same text.
                if (!"".equals(roomName) && roomName.length() > 10) {
                    roomName = roomName.substring(0, 10) + "...";
                }
                if (mListUser != null) {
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


    private void initTime() {
        // Runs timerTask every 1000 ms, starting now, on a new Timer; the earlier one is ended.
        if (roomTimer != null)
            roomTimer.cancel();
        // A cancelled Timer cannot take new tasks, so a new one is made.
        roomTimer = new Timer();
        // A TimerTask runs on one timer only, so the old one is cancelled and replaced.
        timerTask.cancel();
        timerTask = new OtTask();
        roomTimer.scheduleAtFixedRate(timerTask, new Date(), 1000);
    }

    private void checkRoomTime() {
        // Runs every second from OtTask on the timer thread.
        String endTime = ConstUtil.trimNull(jsonRoom.optString("endTime"));//房间保留时间
        String endTipTime = ConstUtil.trimNull(jsonRoom.optString("endTipTime"));
        if (!"".equals(endTime)) {
            // Seconds left = seconds until endTime plus the stored server offset.
            long time = Long.parseLong(DateUtils.getDifferSecond(DateUtils.getTimeSecond(), endTime)) + Long.parseLong(SP.getDifferTime());
            // The warning shows only on the tick where the count equals endTipTime exactly.
            if (!"".equals(endTipTime) && time == Long.parseLong(endTipTime)) {
                showToast(getString(R.string.will_end_room, endTipTime));
            } else if (time < 1) {
                // At under one second the clock stops and the user leaves with re-login.
                timerTask.cancel();
                showToast(getString(R.string.end_room));
                leaveRoom("", true);
            }
        }
    }


    private void audio() {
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
        // Beats are sent only when the room has beat "1" and the user is not an admin.
        if ("1".equals(jsonRoom.optString("beat")) && !ConstUtil.isAdmin.equals(SP.getUserType())) {
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
        }
    }

    /**
     * Handles vote commands from the room.
     */
    final void initVote(JSONObject jsonObject) {
        JSONObject json = jsonObject.optJSONObject("o");
        if (json.has("act")) {
            // createVote updates the fragment and opens the vote dialog; okVote only updates the
            // fragment.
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
                // votingResults "1" shows results to everyone, replacing any open dialog.
                if (json.optString("votingResults", "0").equals("1")) {//本人及管理员可见投票结果
                    if (voteDialog != null) {
                        voteDialog.dismiss();
                    }
                    initVoteDialog(jsonObject.toString(), true);
                } else {//显示投票结果
                    // Otherwise only the user who created the vote sees the results.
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


    /**
     * Opens the screen-share panel (index 5), hides the bars and stops taps on the video from
     * toggling them.
     */
    public void initShareScreen() {
        if (videoFragment != null && videoFragment.isVisible()) {
            getActivity().runOnUiThread(() -> {
                videoFragment.switchFragment(true, 5, "");
            });
            handler.sendEmptyMessage(1);
            fragment_container.setOnClickListener(null);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * 设置白板文件
     */
    public void initWbFile(String path, JSONObject wbFile, int wbFilePages) {
        // Shows a file on the whiteboard, resets transparency to full, tells the room and loads
        // the image.
        LogUtils.i(" 白板urlsetWbFile  " + path);
        // Types the whiteboard cannot show use their first page image, e.g. "a/doc.pdf" becomes
        // "a/doc_1.png" when "pdf" fails Utils.checkWbType.
        if (!Utils.checkWbType(path.substring(path.lastIndexOf(".") + 1))) {
            path = path.substring(0, path.lastIndexOf(".")) + "_1.png";
        }
        SPHelper sp = new SPHelper(this, "whiteBoard");
        float wbAlpha = Float.valueOf(sp.getString("wbAlpha", "1"));
        // Transparency below 1 is reset to 1 both in the saved settings and on the page.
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
            videoFragment.wbFile(json);
            // The room gets the same file data the fragment just received.
            sendCmd("editRoom", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setWbFile(path);
    }

    /**
     * Page numbers 1..n only for more than one page: 3 gives [1,2,3], while 1 or 0 give an empty
     * array.
     */
    private JSONArray setWebFilePages(int page) {
        JSONArray jsonArray = new JSONArray();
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


    /**
     * Roll-call countdown in whole seconds: each tick stores the remaining seconds, and the end
     * sets them to 0 and posts a type 4 event that ends the roll call.
     */
    public void initTime(final long expirationDate) {//过期时间
        timer = new CountDownTimer(expirationDate * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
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


    /**
     * Push panel (index 6) plus hiding the bars; the openers below follow the same pattern with
     * their own indices.
     */
    public void initPush() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 6, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Pull panel (index 9).
     */
    public void initPull() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 9, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Note panel (index 10).
     */
    public void initNote() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 10, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * SIP settings panel (index 16).
     */
    public void initSipSetting() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 16, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Roll-call panel (index 12).
     */
    public void initRollcall() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 12, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Handwriting panel (index 7).
     */
    public void initHandwrite() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 7, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Player panel (index 11).
     */
    public void initPlayer() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 11, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Feedback panel (index 13), with item forwarded to it.
     */
    public void initFeedback(String item) {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 13, item);
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Review panel (index 14).
     */
    public void initReviewMeeting() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 14, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * Horn panel (index 15).
     */
    public void initHorn() {
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 15, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    private void initTTS() {
        whyTTS = OriginalTTSManager.getInstance(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * Group panel (index 17).
     */
    public void initGroup() {//切换到编组界面
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 17, "");
            handler.sendEmptyMessage(1);
        } else {
            showToast(getString(R.string.connServer));
        }
    }

    /**
     * After camera and storage permissions are all granted, opens the camera screen with the
     * room's upload URL and root; otherwise shows a toast.
     */
    public void initPhotograph() {//切换到拍照界面
        if (videoFragment != null && videoFragment.isVisible()) {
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

    /**
     * Opens the whiteboard; the host also sets its id on the page and moves everyone to the tab
     * view, and server users pass their user type as server id.
     */
    public void initWhiteBoard() {//切换到白板界面
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.switchFragment(true, 8, "");
            handler.sendEmptyMessage(1);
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
        // Starting a whole-class session takes non-server users off the microphone, uses layout 2
        // and closes open panels.
        getActivity().runOnUiThread(() -> {
            if (isStartAllCourse) {//启动全班课
                allDownMic();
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
        // Checks once now and, when checkQueueTime is above 0, again after that many seconds via
        // handler message 4, e.g. 10 repeats every 10000 ms.
        checkQueueMic();
        //排麦检查
        if (jsonRoom.optInt("checkQueueTime", 0) > 0) {
            handler.sendEmptyMessageDelayed(4, jsonRoom.optInt("checkQueueTime") * 1000);
        }
    }


    /**
     * 自动上麦:允许自动上麦并且没有上麦的情况下
     **/
    private void checkQueueMic() {
        // Only server users in rooms with queueing and autoMic "1" promote anyone, and in training
        // rooms only while fewer than two speakers are on.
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
                // Tells the first queued user to publish.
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
        // Head of the queue, or null when the queue is empty.
        if (mListQueues != null && mListQueues.size() > 0) {
            return mListQueues.get(0);
        }
        return null;
    }

    /**
     * 全部下麦--包括推流
     **/
    public void allDownMic() {
        // Server users stay on; everyone else unpublishes.
        if (!ConstUtil.isServer.equals(SP.getUserType())) {
            downMic();//下麦--暂无流，默认下麦
        }
    }

    /**
     * 教师个数
     **/
    public int vRemoteStreamsSize() {
        // Counts tracked streams with no attributes or with stype "v", e.g. one "v" stream plus
        // one attribute-less stream gives 2.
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

    /**
     * Looks up a remote stream by id; null when there is no info or no match.
     */
    public RemoteStream getRemoteStreamByID(String id) {
        if (conferenceClient.info() == null || conferenceClient.info().getRemoteStreams() == null) {
            return null;
        }
        Iterator<RemoteStream> it = conferenceClient.info().getRemoteStreams().iterator();
        while (it.hasNext()) {
            RemoteStream remoteStream = it.next();
            // ""+ turns null into "null", so a null id never throws.
            if (("" + id).equals("" + remoteStream.id())) {
                return remoteStream;
            }
        }
        return null;
    }


    /**
     * position is the index of the record item in the more menu, whose label shows the running
     * time.
     */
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
        // Records the mixed stream as mp4, so mixedStream must be set.
        startRecording("mp4", Utils.startJsonObject(mixedStream.id()));//开始录制
    }

    private void stopR(int position) {
        stopRecording(position);
    }

    public void startRecording(String type, JSONObject media) {

        // Request body: container type and media description.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("container", type);
            jsonData.put("media", media);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = httpsServer + "/rooms/" + _id + "/recordings/";
        LogUtils.i("======backData  " + url + "   " + jsonData.toString());
        // The request and reply are handled on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String backData = HttpUtil.request(getActivity(), url, "POST", jsonData.toString(), true);
                LogUtils.i("======backData  " + backData);
                try {
                    JSONObject backJson = new JSONObject(backData);
                    // The reply id identifies the recording for the later stop.
                    recordID = backJson.optString("id");
                    JSONObject jsonS = backJson.optJSONObject("storage");
                    String storageFile = jsonS.optString("file");
                    // The storage path from its first "/" is joined to the server address, e.g.
                    // "abc/rec/x.mp4" gives httpsServer + "/rec/x.mp4".
                    String filePath = storageFile.substring(storageFile.indexOf("/"));
                    LogUtils.i("=======B " + filePath);
                    rsfUrl = httpsServer + filePath;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void stopRecording(int position) {
        // -1 means no menu item to reset, as from onDestroy.
        if (position > -1) {
            videoMoreBeans.get(position).setSelect(true);
            Message msg = new Message();
            msg.what = 5;
            handler.sendMessage(msg);
        }
        String url = httpsServer + "/rooms/" + _id + "/recordings/" + recordID;
        // Deletes the recording on the server, reads the file's length, registers the upload, then
        // stops the record timer.
        new Thread(() -> {
            HttpUtil.request(getActivity(), url, "DELETE", "", true);
            try {
                URL urlUser = new URL(rsfUrl);
                HttpURLConnection urlOpen = (HttpURLConnection) urlUser.openConnection();
                urlOpen.connect();
                // The file size is the reported content length, -1 when the server sends none.
                long filesize = urlOpen.getContentLength();
                urlOpen.disconnect();
                initSaveUpload("r_" + Utils.getFileName(rsfUrl), filesize, "mp4", rsfUrl, 1, jsonRoom.optString("publicFile"));
                // rsfUrl is cleared only when every step above succeeds; the timer stops either way.
                rsfUrl = "";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stopRecordTime();
            }
        }).start();
    }

    private void initSaveUpload(String fileName, long size, String fileType, String httpUrl, int count, String publicFile) {
        LogUtils.i("uploadRoot+httpUrl   " + httpUrl + "   uploadRoot ");
        ProxyUtil proxy = new ProxyUtil();
        Map<String, String> map = proxy.getMap(getActivity());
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
        // A "Success" reply posts a type 9 "add" event with the new file's details.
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
                            jo.put("url", httpUrl); // rsfUrl is cleared before this reply comes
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

    public void startRecordTime(int position) {
        // maxRecordLen is in minutes; 0 or missing means no limit.
        int maxRecordLen = jsonRoom.optInt("maxRecordLen");
        recordTimer = new Timer();
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks every second from the first moment.
                recordTime++;
                // The label shows whole minutes from 60 s on, seconds before that.
                int c = recordTime / 60;
                Message msg = new Message();
                msg.obj = c;
                msg.what = 5;
                handler.sendMessage(msg);
                LogUtils.i("===========  " + c + "   " + recordTime);
                if (c > 0) {
                    videoMoreBeans.get(position).setName(c + getString(R.string.minute));
                } else {
                    videoMoreBeans.get(position).setName(recordTime + getString(R.string.second));
                }
                if (maxRecordLen > 0) {
                    // With a limit of 30 the recording stops when recordTime passes 1800, on the
                    // 1801st tick.
                    if (recordTime > maxRecordLen * 60) {
                        cancel();
                        stopRecording(position);
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Resets the count and stops the timer so a new recording starts from 0.
     */
    public void stopRecordTime() {
        recording = "0";
        recordTime = 0;
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }


    /**
     * True when the fragment reports an open panel.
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
        // Focus goes to the camera button when it is shown, otherwise to the switch-camera button,
        // so remote-control navigation has a target.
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
        // Confirming leaves with re-login.
        GeneralDialog generalDialog = new GeneralDialog(this).builder();
        generalDialog.setMessage(getString(R.string.are_you_sure));
        generalDialog.setOnListCkListener(new GeneralDialog.OnListCkListener() {
            @Override
            public void onYesListener() {
                leaveRoom("", true);
            }

            @Override
            public void onNoListener() {

            }
        });
        generalDialog.show();
    }

    /**
     * The first call creates the ring player, which starts itself; later calls resume the
     * paused player.
     */
    public void initCallDialog(String userID) {
        getActivity().runOnUiThread(() -> {
            if (mediaPlayer == null) {
                initMediaPlayer();
            } else {
                mediaPlayer.start();
            }
            CallDialog callDialog = new CallDialog(this).builder();
            callDialog.setMessage(getString(R.string.are_you_agree_call));
            //设置监听
            callDialog.setOnListCkListener(new CallDialog.OnListCkListener() {
                @Override
                public void onYesListener() {//同意建立私聊视频--自动开启白板
                    // The ring pauses before the local-login check, so it also stops when that
                    // branch returns early.
                    mediaPlayer.pause();
                    if (ConstUtil.isLocalLogin) {
                        return;
                    }
                    // Opens the whiteboard panel and tells the caller "onCall" with target set to
                    // the caller, sending this user's id as userID.
                    VideoFragment videoFragment = (VideoFragment) getFragmentByTag(VideoFragment.class.getSimpleName());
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
                        sendUserObjectCmd("cmdUser", SP.getUserId(), jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNoListener() {//不同意--释放音频
                    // Declining pauses the ring and sends "onCallR" to the caller.
                    mediaPlayer.pause();
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("act", "onCallR");
                        sendUserObjectCmd("cmdUser", userID, jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            callDialog.show();
        });
    }

    /**
     * Loads the ring from raw resources, loops it and starts it; on any failure the player is left
     * null so the next call tries again.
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
            file.close();
        } catch (Exception e) {
            mediaPlayer = null;
            e.printStackTrace();
        }
    }


    /**
     * Runs every second on roomTimer: posts the elapsed time, sends a beat each full minute,
     * refreshes monitor dates and checks the room end.
     */
    class OtTask extends TimerTask {
        @Override
        public void run() {
            // Whole seconds since baseTimer; 3725 formats as hours 01, minutes 02, seconds 05,
            // i.e. "01:02:05".
            int c = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
            String hh = new DecimalFormat("00").format(c / 3600);
            String mm = new DecimalFormat("00").format(c % 3600 / 60);
            String ss = new DecimalFormat("00").format(c % 60);
            String timeFormat = hh + ":" + mm + ":" + ss;
            Message msg = new Message();
            msg.obj = timeFormat;
            msg.what = 2;
            handler.sendMessage(msg);
            // c > 0 skips the first tick, so beats go at 60, 120, … seconds.
            if (c > 0 && c % 60 == 0) {
                startBeat();
            }
            /*人员动态显示时间*/
            if ("1".equals(jsonRoom.optString("monitorModelOne")) && !"isServer".equals(SP.getUserType())) {
                // Monitor dates refresh only for non-server users in monitorModelOne rooms.
                if (videoFragment != null && videoFragment.monitoringFragment != null) {
                    videoFragment.monitoringFragment.showMvsDate();
                }
            }
            // The room-end check runs on every tick.
            checkRoomTime();
        }
    }

}
