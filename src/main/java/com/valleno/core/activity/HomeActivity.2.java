package com.valleno.core.activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.AppManager;
import com.valleno.core.utils.BluetoothUtil;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.MarqueeUtil;
import com.valleno.core.utils.common.SP;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.sdk.conference.ConferenceClient;
import com.vhd.middleware.CameraManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener {
    private static final String NOTIFICATION_CHANNEL_NAME = "音视频通话邀请通知";
    private static final int NOTIFICATION_ID = 10086;

    private RelativeLayout rl_content;
    private LinearLayout ll_horizontal;
    private AudioManager audioManager;
    private HeadsetPlugReceiver headsetPlugReceiver;
    private NotificationManager notificationManager;
    ImageButton iv_share_video;
    private ImageButton iv_share, iv_user_list, iv_speaker, iv_mic, iv_hangup, iv_floating;
    public ImageButton iv_camera, iv_switch_camera;
    private ImageButton iv_left, iv_right;
    private TextView tv_title_num, tv_center;
    private RelativeLayout rl;
    private RelativeLayout rl_mixed_name_box;
    private LinearLayout fragment_container, ll_marquee;
    MarqueeUtil tv_marquee;
    public JSONObject jsonUser;
    public JSONObject jsonRoom = new JSONObject();
    public String httpsServer = "";
    public String httpsProxy = "";
    public String reviewMeetingURL;
    public String limitQueue;
    public String roomNavMode;
    public int typeUser = 1;
    VideoFragment videoFragment;
    private BluetoothUtil bluetoothUtil;
    private static CameraManager mCameraManager;
    private List<VideoMoreBean> videoMoreBeans = new ArrayList<>();
    private long baseTimer;
    boolean isParam = false;

    public String[] filterWord;
    public String[] back = {"whiteboard", "chat", "file", "roomSetting", "setting", "sipSetting", "note", "userInfo", "password", "rollcall", "vote", "polling", "pull", "push", "ss", "photograph", "hw", "pl", "direct", "horn", "limitFeedback", "reviewMeetingURL", "appRecord", "group", "mvs"};
    int type = -1;

    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_home;
    }

    /**
     * Entry i takes its name from R.array.more, its image from more[i] and its url from back[i].
     * The string array must not be longer than either array, or indexing fails; back holds 25
     * entries.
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

    private void isLeftVis() {
        getActivity().runOnUiThread(() -> {
            // The left button is hidden when any one of these modes is on. It is shown only when
            // all of them are off.
            boolean b = "1".equals(jsonRoom.optString("pollingFlag")) || "1".equals(SP.getSip()) || ConstUtil.isAio() || ConstUtil.isReverse() || "1".equals(jsonRoom.optString("onlyMixedStream"));
            iv_left.setVisibility(b ? View.GONE : View.VISIBLE);
        });

    }

    public int screenWidth = 0, screenHeight = 0;
    private TextView mvn_1, mvn_2, mvn_3, mvn_4, mvn_5, mvn_6, mvn_7, mvn_8, mvn_9, mvn_10, mvn_11, mvn_12, mvn_13, mvn_14, mvn_15, mvn_16, mvn_17, mvn_18, mvn_19, mvn_20, mvn_21, mvn_22, mvn_23, mvn_24, mvn_25;

    @Override
    protected void initView(Bundle savedInstanceState) {
        initHig();
        isParam = getIntent().getBooleanExtra("BOOLEAN_PARAM", false);
        initialize();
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
        // The call timer counts from this moment, set just before initTime.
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
        // INVISIBLE rather than GONE keeps these views' space in the layout in whiteboard-only
        // rooms.
        if ("1".equals(jsonRoom.optString("wbOnly"))) {
            iv_left.setVisibility(View.INVISIBLE);
            rl_content.setVisibility(View.INVISIBLE);
            iv_right.setVisibility(View.INVISIBLE);
            ll_horizontal.setVisibility(View.INVISIBLE);
        }
        // The list is hidden only when roomAdmin is exactly "0". A missing roomAdmin still shows
        // it.
        if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
            iv_user_list.setVisibility(View.GONE);
        } else {
            iv_user_list.setVisibility(View.VISIBLE);
        }

        if ("1".equals(jsonUser.optString("visitor")) && "1".equals(jsonRoom.optString("limitVisitorMic"))) {
            iv_camera.setVisibility(View.GONE);
        } else {
            iv_camera.setVisibility(View.VISIBLE);
        }
        initShare();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        registerHeadsetPlugReceiver();
        bluetoothUtil = new BluetoothUtil();
        bluetoothUtil.registerBluetoothReceiver(this);

        videoFragment = new VideoFragment();
        initConferenceClient();
        joinRoom();
        initRight();
        openSpeaker();
        // mCameraManager must be assigned before setCameraControl runs, since the background
        // thread reads this static field.
        mCameraManager = CameraManager.getInstance();
        if (ConstUtil.isPtz()) {
            setCameraControl("remote-control-role", "direct");
        }

        cameraRequestFocus();

        if (ConstUtil.isServer.equals(SP.getUserType())) {
        }

        // When either JSON is missing, type 1, 2 or -1 goes back through reLogin. Any other type,
        // including the default 0, finishes the screen.
        if ((jsonRoom == null) || (jsonUser == null)) {

            if (type != 1 && type != 2 && type != -1) {
                finish();
            } else
                AppManager.getInstance().reLogin(this, type, "");
        }
    }


    private void createNotificationChannel() {
        String channelId = "mhdID";
        // An empty or missing room value falls back to the built-in channel name and description.
        String ncName = "".equals(jsonRoom.optString("ncName")) ? NOTIFICATION_CHANNEL_NAME : jsonRoom.optString("ncName");
        String ncDesc = "".equals(jsonRoom.optString("ncDesc")) ? "收到音视频通话邀请的通知类别" : jsonRoom.optString("ncDesc");
        // Notification channels exist only from API 26. Older devices only fetch the manager.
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
     * notificationManager is assigned only in createNotificationChannel, which must run first. The
     * fixed NOTIFICATION_ID makes each new notification replace the previous one.
     */
    final void sendNotification(String content) {
        String ntName = "".equals(jsonRoom.optString("ntName")) ? "视频会议" : jsonRoom.optString("ntName");
        Intent intent = new Intent(this, this.getClass());
        // A random request code keeps each PendingIntent distinct instead of matching an earlier
        // one with the same intent.
        int requestCode = (new Random()).nextInt();
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flag);
        // Channel id "mhdID" must match the one registered in createNotificationChannel.
        // setDefaults(6) is DEFAULT_VIBRATE plus DEFAULT_LIGHTS, and priority 2 is PRIORITY_MAX.
        Notification notification = new NotificationCompat.Builder(this, "mhdID").setContentTitle(ntName).setContentText(content).setWhen(System.currentTimeMillis()).setAutoCancel(true).setSmallIcon(R.drawable.mhd_btn_whisper_1).setDefaults(6).setPriority(2).setContentIntent(pendingIntent).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(headsetPlugReceiver, intentFilter);
    }

    class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // Wired headset changes only matter while no Bluetooth headset is connected or connecting
                if (!(bluetoothUtil.bluetoothAdapter != null &&
                        (bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTING || bluetoothUtil.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED))) {
                    // Only state 0 and state 1 act; any other value is ignored.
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

    /**
     * Each call starts its own thread, so the camera call never blocks the caller, and the order
     * between two quick calls is not fixed.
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
     * limitShare "1" hides sharing regardless of showAndroidShare. A null room also hides it.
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
     * Must run before any view setup, because visibility rules in initView and isLeftVis read
     * jsonRoom and jsonUser. A JSONException skips the rest of the try block, so a bad jsonRoom
     * leaves the empty object and a bad jsonUser leaves null. The intent extras below are still
     * read.
     */
    private void initialize() {
        try {
            jsonUser = new JSONObject(getIntent().getStringExtra("jsonUser"));
            jsonRoom = new JSONObject(getIntent().getStringExtra("jsonRoom"));
            if (jsonRoom.optString("filterWord") != null && !"".equals(filterWord)) {
                // The word list lives only in filterWord after this, and the room JSON keeps an
                // empty value.
                filterWord = jsonRoom.optString("filterWord").split("\\,");
                jsonRoom.put("filterWord", "");
            }
            initJsonRoom();
            jsonUser.put("pollingTime", "0");
            reviewMeetingURL = jsonRoom.optString("reviewMeetingURL", "");
            limitQueue = jsonRoom.optString("limitQueue", "");
            roomNavMode = jsonRoom.optString("roomNav");
            LogUtils.i("**********" + jsonUser + "  jsonRoom  " + jsonRoom + "  IDD  " + SP.getUserId());
            SP.saveSip(jsonRoom.optString("sip"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpsProxy = getIntent().getStringExtra("httpsProxy");
        httpsServer = getIntent().getStringExtra("httpsServer");
        // When the extra is absent, type is 0, not -1.
        type = getIntent().getIntExtra("type", 0);
        LogUtils.i("域名和请求地址   " + httpsServer + "    " + httpsProxy + "   " + roomNavMode);

    }

    /**
     * Builds comma-separated option lists where position i of a resolution list pairs with
     * position i of its bitrate list (fbls with kbpss, sfbls with skbpss). With sdFlag "1" only
     * the short lists are kept, e.g. fbls "352x288,640x480" against kbpss "32,64".
     */
    private void initJsonRoom() {

        boolean sdFlag = "1".equals(jsonRoom.optString("sdFlag"));
        String fbls = "352x288,640x480";
        String sfbls = "1024x768,1280x720";
        String hfbls = "1280x720";
        String pfbls = "800x600,1280x720";
        String kbpss = "32,64";
        String skbpss = "160";
        String hkbpss = "160";
        // Without sdFlag, fbls becomes "352x288,640x480,1280x720,1920x1080" and kbpss
        // "32,64,160,192,256", so 640x480 still pairs with 64 and 1920x1080 with 192.
        if (!sdFlag) {
            fbls = fbls + ",1280x720,1920x1080";
            sfbls = sfbls + ",1920x1080";
            hfbls = hfbls + ",1600x1200,1920x1080";
            kbpss = kbpss + ",160,192,256";
            skbpss = skbpss + ",192,256";
            hkbpss = hkbpss + ",192,256";
        }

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
        // Each stored preference is seeded only while its key is absent, so a value already saved
        // on the device wins over the room's fr, fbl, sfbl and pfbl on later joins.
        if (SP.getString("rate") == null) {
            if (!"".equals(jsonRoom.optString("fr"))) {
                SP.saveRate(jsonRoom.optString("fr"));
            } else {
                SP.saveRate("24");
            }
        }

        if (SP.getString("hw") == null) {
            if (!"".equals(jsonRoom.optString("fbl"))) {
                SP.saveHW(jsonRoom.optString("fbl"));
            } else {
                SP.saveHW("640x480");
            }
            // Looks the saved resolution up in fbls and stores the bitrate at the same index, e.g.
            // "640x480" at index 1 gives "64KB/S". When there is no match, no bitrate is saved.
            String hw = SP.getHW();
            String[] fbl = jsonRoom.optString("fbls").split(",");
            for (int i = 0; i < fbl.length; i++) {
                if (hw.equals(fbl[i])) {
                    SP.saveKB(jsonRoom.optString("kbpss").split(",")[i] + "KB/S");
                    break;
                }
            }
        }
        if (SP.getString("screenHW") == null) {
            if (!"".equals(jsonRoom.optString("sfbl"))) {
                SP.saveScreenHW(jsonRoom.optString("sfbl"));
            } else {
                SP.saveScreenHW("1280x720");
            }
            String hw = SP.getHW();
            // Same index pairing against sfbls and skbpss, e.g. index 1 of
            // "1024x768,1280x720,1920x1080" gives "192KB/S" when sdFlag is off.
            String[] fbl = jsonRoom.optString("sfbls").split(",");
            for (int i = 0; i < fbl.length; i++) {
                if (hw.equals(fbl[i])) {
                    SP.saveScreenKB(jsonRoom.optString("skbpss").split(",")[i] + "KB/S");
                    break;
                }
            }
        }
        if (SP.getString("pfbl") == null) {
            if (!"".equals(jsonRoom.optString("pfbl"))) {
                SP.savePfbl(jsonRoom.optString("pfbl"));
            } else {
                SP.savePfbl("1280x720");
            }
        }
    }

    /**
     * A server-type user in a room without hostID claims host by sending its own id as both userID
     * and hostID, then clears an active pollingFlag. Other users apply the polling camera rules
     * instead.
     */
    private void initHost(JSONObject roomObject) {
        if (ConstUtil.isServer.equals(jsonUser.optString("userType"))) {
            if (jsonRoom.optString("hostID") == null || "".equals(jsonRoom.optString("hostID"))) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userID", SP.getUserId());
                    jsonObject.put("hostID", SP.getUserId());
                    sendCmd("editRoom", jsonObject);
                    limitOnSs(roomObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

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
            pollingFlagCamera();
        }
        // typeUser is 0 only when userType is the literal "isServer". A missing userType gives 1.
        if (jsonUser.optString("userType", "-1").equals("isServer")) {
            typeUser = 0;
        } else {
            typeUser = 1;
        }
    }

    /**
     * Runs on the UI thread because it changes views. When polling is on but the video fragment is
     * not visible, it only shows a toast and changes no layout.
     */
    final void pollingFlagCamera() {
        getActivity().runOnUiThread(() -> {
            if ("1".equals(jsonRoom.optString("pollingFlag"))) {
                if (videoFragment != null && videoFragment.isVisible()) {
                    if (SP.getLayout(4) == 0) {
                        mixedStop();
                        videoFragment.subscribeStreams();
                    } else {
                        subscribeStreams();
                    }
                    // Polling always forces layout 0 after resubscribing.
                    SP.saveLayout(0);
                    showVideos();
                    initMonitorModel(0);
                } else {
                    showToast(getString(R.string.connServer));
                }
            }
            // Visitors under limitVisitorMic are skipped, so the camera button stays as initView
            // left it.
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
     * Each limit is written to the local jsonUser and also sent as editUser, so the local copy
     * matches what the server is told.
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
            if (!"".equals(jsonRoom.optString("limitMessageUserIDs"))) {
                String limitMessageUserIDs = "," + jsonRoom.optString("limitMessageUserIDs") + ",";
                // Both the list and the id are wrapped in commas so only whole ids match, e.g.
                // ",112,5," does not contain ",12,".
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
}
