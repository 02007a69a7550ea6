package com.valleno.core.activity;
import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.AppManager;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.HttpUtil;
import com.valleno.core.utils.IHomeSkipUtils;
import com.valleno.core.utils.LogUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.MarqueeUtil;
import com.valleno.core.utils.OwtVideoCapturer;
import com.valleno.core.utils.ProxyUtil;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.core.utils.PublishOptionsUtils;
import com.valleno.core.utils.ToolUtil;
import com.valleno.core.utils.common.SP;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.ConferenceClientConfiguration;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;

import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ConferenceClient.ConferenceClientObserver, VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener  {

    @Override
    public void onServerDisconnected() {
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
        localPublication = null;
        mixedSubscription = null;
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
                EVENT_ERROR = true;
                connConference();
            }
        }
    }


    final void errT(String errorCode, String errorMsg){
        if(errorCode!=null && !errorCode.equals("")){
            if(errorCode.equals(jsonUser.optString("id"))){

                leaveRoom(errorMsg,true);
            }
        }
    }

    final void errorBackLogin(String errorCode, String errorMsg){
        leaveRoom(errorMsg,true);
    }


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


    private void leaveRoom(String cmd,Boolean lg){
        OWT_ERROR = true;
        removeAllList();
        downMic();
        downSs();
        if(socket!=null){
            socket.emit("leave");
            socket.disconnect();
            socket.close();
            socket = null;
        }
        mixedStop();
        videoFragment.vStop();
        conferenceClient.leave();
        initDestroy();
        localPublication = null;
        screenPublication = null;
        mixedStream = null;
        if (lg) {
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
        if (requestCode == 100 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            requestPermissionSucceed();
        }
    }



    public void requestPermissionSucceed() {
        if(SP.getEcho() && !ConstUtil.isReverse()) {
            initAudioRecord();
        }
        if ("v".equals(rp)) {
            LogUtils.i("================6666 "+roomNavMode +"  NN  "+vRemoteStreamsSize());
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
            try {
                jsonUser.put("onMic","2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onMic();
        } else if ("s".equals(rp)) {
            onSs();
        }
    }

    final void queueMic(String first){
        JSONObject message = new JSONObject();
        try {
            message.put("onMic","1");
            if("1".equals(first)){
                message.put("first","1");
            }
            sendCmd("editUser",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getActivity().runOnUiThread(() ->{
            if(iv_camera !=null ){
                iv_camera.setImageResource(R.drawable.mhd_btn_hand);
                iv_camera.setOnClickListener(queueClick);
            }});
    }

    public JSONObject jsonRoom = new JSONObject();
    public String _id;
    ImageButton iv_share_video;

    public ImageButton iv_camera;
    private LinearLayout fragment_container;
    private Socket socket;
    public JSONObject jsonUser;
    public String httpsServer = "";
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean isConfluence =false;
    public boolean EVENT_ERROR = false;
    public boolean OWT_ERROR = false;
    public boolean MANUAL_ERROR = false;
    public boolean LEAVE_ERROR = false;
    public List<UsersBean> usersBeanList = new ArrayList<>();
    public List<UsersBean> mListUser = new ArrayList<>();
    public List<UsersBean> mListQueues = new ArrayList<>();
    public String rp="v";


    public ConferenceClient conferenceClient;
    private ConferenceInfo conferenceInfo;

    public LocalStream localStream;
    public RemoteStream mixedStream;

    Publication localPublication;
    public    Subscription mixedSubscription;
    Publication screenPublication;
    boolean isCameraFront = true;
    String camID = "";

    OwtVideoCapturer capturer;
    AudioRecord audioRecord;
    private Map<String, String> map = new HashMap<>();
    public int number;
    VideoFragment videoFragment;
    public String roomNavMode;
    int  type = -1;
    String isMike;
    public long onMicTime = 0L;

    MarqueeUtil tv_marquee;


    private void initUser(JSONObject object){
        if("1".equals(jsonRoom.optString("hideUsers")) &&
                "0".equals(jsonUser.optString("roomAdmin"))){
            return;
        }
        List<UsersBean> userList = new ArrayList<>();
        JSONArray userArray = object.optJSONArray("users");
        Gson gson = new Gson();
        userList = gson.fromJson(userArray.toString(), new TypeToken<List<UsersBean>>() {}.getType());
        number = userList.size();
        JSONObject room = object.optJSONObject("room");
        String roomMaxUsers = room.optString("roomMaxUsers");
        mListUser.addAll(userList);
        if(object.optJSONArray("queues")!=null){
            mListQueues.addAll(gson.fromJson(object.optJSONArray("queues").toString(), new TypeToken<List<UsersBean>>() {}.getType()));
        }
        if (videoFragment != null && userList != null) {
            videoFragment.userList(userList,roomMaxUsers);
        }
    }



    private boolean initRoomConn = false;
    private void initConferenceClient() {
        HttpUtil.setUpINSECURESSLContext();
        ConferenceClientConfiguration configuration = ConferenceClientConfiguration.builder().setHostnameVerifier(HttpUtil.hostnameVerifier).setSSLContext(HttpUtil.sslContext).build();
        conferenceClient = new ConferenceClient(configuration);
        conferenceClient.addObserver(this);
    }

    private void requestPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                return;
            }
        }
        requestPermissionSucceed();
    }



    protected void onSs() {
        if (iv_share_video != null) {
            iv_share_video.setEnabled(false);
            iv_share_video.setImageResource(R.drawable.mhd_btn_ss_0);
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);

        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100);
    }


    public void downV1(String userId) {
        String url = "/rooms/"+_id+"/streams/"+userId;
    }
    protected void downSs() {
        executor.execute(() -> {
            if (screenPublication != null) {
                screenPublication.stop();
                screenPublication = null;
            }
        });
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
            if(SP.getUserId().equals(jsonRoom.optString("ssUserID"))){
                sendCmd("editRoom",message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMic() {
        if(!initRoomConn){
            return;
        }
        if (videoFragment != null && videoFragment.isVisible()) {

            // Ignore repeated requests within five seconds
            if(onMicTime > 0 && new Date().getTime() - onMicTime < 5000){
                return;
            }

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
            onMicTime = new Date().getTime();
            getActivity().runOnUiThread(() -> {
                iv_camera.setEnabled(false);
            });

            executor.execute(() -> {
                if(!"".equals(camID) && camID!=null){
                    capturer = OwtVideoCapturer.create(PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[0],PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[1],Integer.parseInt(SP.getRate()),true,camID);
                } else {
                    capturer = OwtVideoCapturer.create(PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[0],PublishOptionsUtils.WH(getBaseContext(),SP.getHW())[1],Integer.parseInt(SP.getRate()),true,isCameraFront);
                }
                if (capturer != null && SP.getPublishVideo() && SP.getVideo()) {
                    localStream = new LocalStream(capturer, new MediaConstraints.AudioTrackConstraints());
                } else {
                    localStream = new LocalStream(new MediaConstraints.AudioTrackConstraints());
                }
                if(localStream==null){
                    return;
                }
                HashMap<String, String> attributes =new HashMap<String, String>();
                try {
                    attributes.put("stype","v");
                    attributes.put("userID",jsonUser.optString("id"));
                    attributes.put("userName",jsonUser.optString("name"));
                    attributes.put("userType",jsonUser.optString("userType"));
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
                ActionCallback<Publication> o = new ActionCallback<Publication>() {
                    @Override
                    public void onSuccess(Publication publication) {
                        LogUtil.writeLog("tc99=================HomeActivity video publish " + publication);
                        LogUtils.i("tc99=================HomeActivity video publish " + publication);
                        runOnUiThread(() -> {
                            localPublication = publication;
                            PublicationUtils.getInstance().vPublication(publication);
                            onMicTime = 0;
                            localStream = null;
                            if (videoFragment != null && "v".equals(rp)) {
                                LogUtils.i("tc99=================HomeActivity onAudioEnabled ");
                                videoFragment.onMicCallBack(localStream);
                            }
                            iv_camera.setEnabled(true);
                            iv_camera.setTag("mhd_btn_cam_1");
                            iv_camera.setImageResource(R.drawable.mhd_btn_cam_1);//show onmic
                            iv_camera.setOnClickListener(publish);
                            cameraRequestFocus();
                        });
                    }
                    @Override
                    public void onFailure(OwtError error) {
                        runOnUiThread(() -> {
                            onMicTime = 0;
                            capturer = null;
                            localStream = null;
                            iv_camera.setEnabled(true);
                            iv_camera.setTag("mhd_btn_cam_0");
                            iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
                            cameraRequestFocus();
                        });
                        if(videoFragment!=null){
                            if("H.264".equals(error.errorMessage)){
                                videoFragment.showToast(String.format(getString(R.string.pub_fail_tip),"H.264,640x480") );
                            } else if("VideoFrame size exceed peer's capabilities.\nFrame size is 1280x720;\npeer's capabilities are 320x240, 640x480, 128x128, 176x144, 256x256.\n".equals(error.errorMessage)){
                                videoFragment.showToast(String.format(getString(R.string.pub_fail_tip),"H.264,640x480") );
                            } else {
                                videoFragment.showToast(error.errorMessage);
                            }
                        }
                    }
                };
                conferenceClient.publish(localStream, PublishOptionsUtils.setPublishOptions(getBaseContext(),SP.getKB()),o);

            });
            runOnUiThread(() -> {
                iv_camera.setEnabled(true);
                cameraRequestFocus();
            });
        } else {
            showToast(getString(R.string.connServer));
        }
    }


    public void mixStream(String userId) {
        if (!jsonRoom.optString("limitMixedStream").equals("1")) {
            try {
                JSONArray ops = new JSONArray();
                JSONObject message = new JSONObject();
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
        JSONObject message = new JSONObject();
        try {
            message.put("onMic","0");
            message.put("sn","");
            sendCmd("editUser",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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








    public void reConnConference(){
        LogUtils.i("tc99============================reConnConference"+EVENT_ERROR);

        if (SP.getLayout(4) == 0) {
            mixedStop();
        } else {
            if(videoFragment!=null){
                videoFragment.vStop();
            }
        }
        MANUAL_ERROR  = true;
        if(conferenceClient!=null){
            conferenceClient.leave();
        }
    }


    public void connConference(){
        LogUtils.i("tc99---------connConference----->OWT_ERROR:"+OWT_ERROR);
        if (OWT_ERROR) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("role", "presenter");
            message.put("username", "user");
            message.put("room", _id.equals("")?"":_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String intoo = HttpUtil.request(this, httpsServer + "/createToken/", "POST", message.toString(), true);
        conferenceClient.join(intoo, new ActionCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo result) {
                runOnUiThread(()->{
                    if(videoFragment!=null){
                        videoFragment.clearMsg();
                    }
                });
                conferenceInfo = result;
                onConnectSucceed(jsonRoom);
                MANUAL_ERROR =false;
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


    private void onConnectSucceed(JSONObject room) {
        runOnUiThread(() -> {
            switchFragment(videoFragment);
            if (videoFragment != null) {
                videoFragment.setListener(this);
                videoFragment.initInit(jsonRoom);
            }
            initRoomConn = true;
            if (iv_camera != null) {
                iv_camera.setTag("mhd_btn_cam_0");
                iv_camera.setImageResource(R.drawable.mhd_btn_cam_0);
                iv_camera.setOnClickListener(publish);
            }
            try {
                if(jsonUser.optString("userType").equals(ConstUtil.isServer) && SP.getUserId().equals(jsonRoom.optString("hostID"))){
                    JSONObject e = room.optJSONObject("room");
                    limitOnSs(e);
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
            if("mhd_btn_cam_1".equals(isMike)){
                if("1".equals(jsonRoom.optString("pollingFlag"))){
                    if(("," + jsonRoom.optString("fixedUserIDs")).indexOf("," + SP.getUserId() + ",") == 1){
                        rpV();
                    }
                } else {
                    rpV();
                } }else{
                cameraRequestFocus();
            }
        });
    }
    private View.OnClickListener screenControlClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showControlBar();

        }
    };




    public void getMvs(){
        ProxyUtil proxyUtil = new ProxyUtil();
        Map<String, String> commandMap = proxyUtil.getMap(getActivity());
        commandMap.put("action", "getMvs");
        commandMap.put("lang", SP.getLanguage());
        commandMap.put("userID", SP.getUserId());
        proxyUtil.proxy("", commandMap, new IBeanCallback() {
            @Override
            public void Success(Object arg0) {
                try {
                    JSONObject jsonArguments = new JSONObject(arg0.toString());
                    if (jsonArguments.optString("result").equals("Success")) {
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
}
