package com.valleno.core.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.valleno.core.Iinterface.HomeInterface;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.HttpUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.OwtScreenCapturer;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.core.utils.PublishOptionsUtils;
import com.valleno.core.utils.common.SP;
import com.valleno.core.utils.stream.SubscribeUtils;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteMixedStream;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Hosts the conference screen. It publishes screen shares, subscribes to the mixed stream and lays
 * up to 25 name labels (mvn_1..mvn_25) over the mixed video, each placed from its region's
 * fractional coordinates.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,ConferenceClient.ConferenceClientObserver
        , VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener {

    public String _id;
    public  JSONObject jsonUser,jsonRoom=new JSONObject();

    public String httpsServer="";

    public ConferenceClient conferenceClient;

    /**
     * A single thread, so publish and layout-patch requests run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private HomeInterface homeInterface;

    /**
     * Set true only after the mixed-stream subscription succeeds.
     */
    public boolean isConfluence =false;

    private LinearLayout ll_marquee;

    public RemoteStream mixedStream;

    public Subscription mixedSubscription;

    private SurfaceViewRenderer mixedRenderer;

    /**
     * Applied to the mixed subscription when it succeeds: true opens the speaker, false closes it.
     */
    public boolean isSpeaker=true;

    ImageButton iv_share_video;

    OwtScreenCapturer screenCapturer;

    LocalStream screenStream;

    public HashMap<String, String> attributes = new HashMap<>();

    /**
     * setLedNote shows the marquee only while this is true.
     */
    public boolean isHomeFlag = true;

    /**
     * Stays 0 until assigned. Until then every region fraction scales to 0, so labels land at the
     * 30 px inset.
     */
    public int screenWidth = 0;

    public int screenHeight = 0;


    @Override
    @TargetApi(21)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 100 that carries data starts a screen capture;
        // every other result falls through to the else branch, which puts the share button back in
        // its idle state.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            screenCapturer = new OwtScreenCapturer(data, PublishOptionsUtils.WH(getBaseContext(), SP.getScreenHW())[0], PublishOptionsUtils.WH(getBaseContext(), SP.getScreenHW())[1]);
            screenStream = new LocalStream(screenCapturer);
            HashMap<String, String> map = new HashMap<>();
            try {
                // These attributes travel with the published stream. userID and userName are the
                // keys the mixed-name labels read from remote stream attributes.
                map.put("stype", "s");
                map.put("userID", jsonUser.optString("id"));
                map.put("userName", jsonUser.optString("name"));
                map.put("userType", jsonUser.optString("userType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            screenStream.setAttributes(map);
            // Publishing runs on the single-thread executor, so it is ordered with other queued
            // work such as dragMVideo. UI work in the callbacks is posted back with runOnUiThread.
            executor.execute(() -> {
                conferenceClient.publish(screenStream, PublishOptionsUtils.setPublishOptions(getBaseContext(), SP.getScreenKB()), new ActionCallback<Publication>() {
                    @Override
                    public void onSuccess(final Publication publication) {
                        LogUtils.i("Succeed to publish screen stream ");
                    }

                    @Override
                    public void onFailure(OwtError error) {
                        LogUtils.i("Failed to publish screen stream " + error.errorMessage);

                        runOnUiThread(() -> Toast.makeText(getBaseContext(), error.errorMessage, Toast.LENGTH_SHORT).show());
                        // After a failed publish the capturer is stopped and disposed and the
                        // stream field is cleared, so the next share attempt builds them again
                        // from a new capture result.
                        if (screenStream != null) {
                            screenCapturer.stopCapture();
                            screenCapturer.dispose();
                            HomeActivity.this.screenStream = null;
                        }
                        // Restores the share button to tag "open", enabled, with the idle icon,
                        // the same state as the else branch below.
                        runOnUiThread(() -> {
                            if (iv_share_video != null) {
                                iv_share_video.setTag("open");
                                iv_share_video.setEnabled(true);
                                iv_share_video.setImageResource(R.drawable.mhd_btn_ss_1);
                            }
                        });
                    }
                });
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
     * The marquee is visible only when ledNote is true, the room's ledNote is "1" and isHomeFlag
     * is set. Every other case hides it. The change is posted to the UI thread, so any thread may
     * call this.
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

    /**
     * commitAllowingStateLoss lets the swap go through even after state has been saved, though the
     * change may then be lost on restore.
     */
    private void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commitAllowingStateLoss();

    }

    public void showStreamVideo(RemoteStream remoteStream, SurfaceViewRenderer surfaceRenderer) {
        if (homeInterface != null) {
            homeInterface.showVideo(remoteStream, surfaceRenderer);
        }
    }

    /**
     * Does nothing unless both mixedStream and conferenceClient are set. It subscribes with
     * 1280x720 options, and the subscription, speaker state and labels are all set up in
     * onSuccess.
     */
    public void showMixedStreamVideo() {
        if (mixedStream != null) {
            if (conferenceClient != null) {
                conferenceClient.subscribe(mixedStream, SubscribeUtils.getSubscribeOptions1280_720(mixedStream), new ActionCallback<Subscription>() {
                    @Override
                    public void onSuccess(final Subscription subscription) {
                        // A null subscription is ignored, and isConfluence stays unchanged.
                        if (subscription == null) {
                            return;
                        }
                        LogUtils.i("tc99===========显示合流   " + mixedStream + "   onSuccess");
                        isConfluence = true;
                        mixedSubscription = subscription;
                        // The renderer is attached only if one already exists. Otherwise the
                        // stream is subscribed without being shown here.
                        if (mixedRenderer != null) {
                            mixedStream.attach(mixedRenderer);
                        }
                        if (isSpeaker) {
                            PublicationUtils.openSpeaker(subscription);
                        } else {
                            PublicationUtils.closeSpeaker(subscription);
                        }

                        // Labels are drawn only when the room's limitMixedName is not "1". The
                        // initial layout comes from the REST call, and later changes arrive
                        // through the observer below.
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
                                    if (layout == null) {
                                        return;
                                    }
                                    // Every slot is cleared first, so a region that has left the
                                    // layout keeps no stale name. An empty name hides the label.
                                    for (int i = 1; i <= 25; i++) {
                                        setMixedStreamName(i + "", "", "",0, 0, 0, 0);
                                    }

                                    if (layout.size() > 0) {
                                        for (int i = 0; i < layout.size(); i++) {
                                            RemoteMixedStream.Region region = layout.get(i);
                                            if (region != null) {
                                                String regionId = region.regionId;
                                                if (regionId != null && !"".equals(regionId)) {
                                                    // A region whose stream ID does not resolve to a
                                                    // known remote stream gets no label.
                                                    RemoteStream remoteStream = getRemoteStreamByID(region.streamId);
                                                    if (remoteStream != null) {
                                                        HashMap attributes = remoteStream.getAttributes();
                                                        String name = region.streamId;
                                                        if (attributes != null) {
                                                            // Attributes, when present, are expected to hold
                                                            // both userID and userName. The local user's label
                                                            // gets the R.string.my suffix.
                                                            String userID = attributes.get("userID").toString();
                                                            name = attributes.get("userName").toString();
                                                            if (SP.getUserId().equals(userID)) {
                                                                name += getString(R.string.my);
                                                            }
                                                        }
                                                        if ("1".equals(jsonRoom.optString("hideVideoUserName"))) {
                                                            name = "";
                                                        }
                                                        HashMap parameters = region.parameters;
                                                        if (parameters != null) {
                                                            // Region values are fractions written as
                                                            // "numerator/denominator". A region is labelled only
                                                            // when all four split into exactly two parts. For
                                                            // example, left "1/2" with screenWidth 1080 gives
                                                            // 540, and height "1/3" with screenHeight 720 gives
                                                            // 240.
                                                            if (parameters.get("left").toString().split("/").length == 2
                                                                    && parameters.get("top").toString().split("/").length == 2
                                                                    && parameters.get("width").toString().split("/").length == 2
                                                                    && parameters.get("height").toString().split("/").length == 2) {
                                                                float left = Float.parseFloat(parameters.get("left").toString().split("/")[0]) / Float.parseFloat(parameters.get("left").toString().split("/")[1]);
                                                                float top = Float.parseFloat(parameters.get("top").toString().split("/")[0]) / Float.parseFloat(parameters.get("top").toString().split("/")[1]);
                                                                float width = Float.parseFloat(parameters.get("width").toString().split("/")[0]) / Float.parseFloat(parameters.get("width").toString().split("/")[1]);
                                                                float height = Float.parseFloat(parameters.get("height").toString().split("/")[0]) / Float.parseFloat(parameters.get("height").toString().split("/")[1]);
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

    private RelativeLayout rl_mixed_name_box;

    /**
     * Posted to the UI thread, so any thread may call this.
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

    private TextView mvn_1,mvn_2,mvn_3,mvn_4,mvn_5,mvn_6,mvn_7,mvn_8,mvn_9,mvn_10,mvn_11,mvn_12,mvn_13,mvn_14,mvn_15;
    private TextView mvn_16,mvn_17,mvn_18,mvn_19,mvn_20,mvn_21,mvn_22,mvn_23,mvn_24,mvn_25;
    /**
     * Positions and fills the label for slot mixViewNumber ("1" to "25"); any other value matches
     * no label and the call does nothing. The label is inset 30 px on every side of its region:
     * for a region at left 540 and width 360 it sits at left margin 570 and is 300 wide. An empty
     * name only hides the label, leaving its size, position and listeners as they were.
     */
    public void setMixedStreamName(final String mixViewNumber, final String tag, final String name, final int left, final int top, final int width, final int height) {
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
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
                // The transition name carries the stream ID and the tag carries the slot number.
                // The drop listener reads the slot from the tag of the label that receives the
                // drop.
                mixedStreamName.setTransitionName(tag);
                mixedStreamName.setTag(mixViewNumber);
                if("".equals(name)){
                    mixedStreamName.setVisibility(View.GONE);
                }else{
                    mixedStreamName.setVisibility(View.VISIBLE);
                    // The size is reduced by 60 to match the 30 px inset added to each margin
                    // above.
                    mixedStreamName.setWidth(width - 60);
                    mixedStreamName.setHeight(height - 60);
                    mixedStreamName.setLayoutParams(layoutParams);
                    // Only when SP.getRoomAdmin() is "1" can a label be dragged onto another. The
                    // drag carries the dragged label's stream ID as plain-text clip data.
                    if("1".equals(SP.getRoomAdmin())){
                        mixedStreamName.setOnLongClickListener(v -> {
                            ClipData data = ClipData.newPlainText("streamID", tag);
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                            v.startDrag(data, shadowBuilder, null, 0);
                            return false;
                        });
                        mixedStreamName.setOnDragListener((v, event) -> {
                            // The dropped stream ID is sent to the slot of the label it was
                            // dropped on.
                            if (event.getAction() == DragEvent.ACTION_DROP) {
                                ClipData.Item clipItem = event.getClipData().getItemAt(0);
                                dragMVideo(clipItem.getText().toString(),v.getTag().toString());
                            }
                            // Returning true for every drag event, including ACTION_DRAG_STARTED,
                            // keeps this view receiving later events up to ACTION_DROP.
                            return true;
                        });
                    }
                    if(!"1".equals(jsonRoom.optString("limitZoomMixedVideo"))){
                        mixedStreamName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogUtils.i("mixed stream name click: " + name);
                            }
                        });
                    }
                }
            }
       });
    }

    private Map<String,String> map=new HashMap<>();
    /**
     * Moves streamId into slot mixViewNumber of the mixed layout with a JSON Patch "replace".
     * Slots are numbered from 1 but layout entries from 0, so slot "3" patches
     * /info/layout/2/stream. mixViewNumber must parse as an integer, since only JSONException is
     * caught here. Nothing is sent when the room's limitMixedStream is "1" or there is no mixed
     * stream.
     */
    public void dragMVideo(String streamId,String mixViewNumber){
        executor.execute(() -> {
            if(!jsonRoom.optString("limitMixedStream").equals("1")){
                try {
                    if(mixedStream!=null){
                        JSONArray jsonArray=new JSONArray();
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("op","replace");
                        int num=Integer.parseInt(mixViewNumber)-1;
                        jsonObject.put("path","/info/layout/"+num+"/stream");
                        jsonObject.put("value",streamId);
                        jsonArray.put(jsonObject);
                        HttpUtil.request(this,httpsServer+"/rooms/"+((HomeActivity)getActivity())._id+"/streams/"+mixedStream.id(),"PATCH",jsonArray.toString(),true);
                    }
                } catch (JSONException e) {
                    Log.i(this.toString(), "dragMVideo-----e:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When both streamId and name are non-empty, getMixedStreamLayout renames the matching labels
     * instead of redoing the whole layout.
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
     * out again. A JSONException from an unparsable reply is printed, and the labels are left
     * unchanged.
     */
    public void getMixedStreamLayout(String mixedStreamId, String userID, String userName){
        String url=((HomeActivity)getActivity()).httpsServer+"/rooms/"+((HomeActivity)getActivity())._id+"/streams/"+mixedStreamId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result=HttpUtil.request((HomeActivity)getActivity(),url,"POST",null,true);
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    jsonObject=jsonObject.optJSONObject("info");
                    if(jsonObject!=null){
                        JSONArray layout= jsonObject.optJSONArray("layout");
                        if(layout!=null){
                            if(!"".equals(userID)&&!"".equals(userName)){
                                editMixedStreamMvn(layout,userID,userName);
                            }else{
                                setMixedStreamLayouts(layout);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Renames, in place, the label of every region whose stream's userID attribute equals userID.
     * Position and size are left unchanged.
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
                                                if(SP.getUserId().equals(userID)){
                                                    userName += getString(R.string.my);
                                                }
                                                if("1".equals(jsonRoom.optString("hideVideoUserName"))){
                                                    userName  = "";
                                                }
                                                mixTv.setText(userName);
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
     * Applies a layout fetched over HTTP, using the same fraction-to-pixel rule as onLayoutChange
     * but reading from region.area. All 25 slots are cleared first.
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
                                // Falls back to the stream ID as the label when the stream has no
                                // attributes.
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
                                    // getJSONObject throws when "region" or "area" is missing. The
                                    // catch below then ends the loop, so later entries are not
                                    // labelled.
                                    JSONObject jsonObjectArea = jsonObjectRegion.getJSONObject("area");
                                    if(jsonObjectArea!=null){
                                        String id = jsonObjectRegion.optString("id");
                                        String left = jsonObjectArea.optString("left");
                                        String top = jsonObjectArea.optString("top");
                                        String width = jsonObjectArea.optString("width");
                                        String height = jsonObjectArea.optString("height");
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
}
