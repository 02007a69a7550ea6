/*
 * Wraps a ConferenceClient for one meeting: the constructor builds the client with a default
 * configuration and registers this object as its observer. Added streams and server disconnects go
 * to an IConferenceClientObserver. After connection, onConnectSucceed sorts remote streams for an
 * IFlowObserver. onMic publishes a local camera-and-audio stream, and downMic and onDestroy tear
 * it down. Sorting, publishing and teardown run as tasks on one single-thread executor, so they
 * execute one at a time in the order submitted. Observers should be set before events arrive, and
 * onDestroy must be the last call because it shuts the executor down.
 */
package com.valleno.vsdk.conference;

import android.app.Activity;

import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaCodecs;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.ConferenceClientConfiguration;
import com.valleno.sdk.conference.Participant;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteMixedStream;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.vsdk.Iinterface.IActionCallback;
import com.valleno.vsdk.Iinterface.IConferenceClientObserver;
import com.valleno.vsdk.Iinterface.IFlowObserver;

import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.OwtVideoCapturer;
import com.valleno.core.utils.PublishOptionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ConferenceClientUtils implements ConferenceClient.ConferenceClientObserver {
    private Activity mActivity;
    private JSONObject jsonUser, jsonRoom;

    private String httpsServer, httpsProxy;

    /**
     * Single thread, so a downMic queued after onMic runs only after that publish task has
     * finished.
     */
    private ExecutorService executor;

    private ConferenceClient conferenceClient;

    public ConferenceClient getConferenceClient() {
        return conferenceClient;
    }

    /**
     * Written on the executor thread by owtVideo; null before publishing and after teardown.
     */
    public LocalStream localStream;
    /**
     * Set only in the publish success callback; downMic stops it.
     */
    public Publication localPublication;

    public LocalStream getLocalStream() {
        return localStream;
    }

    /**
     * Collects every stream whose stype attribute is "v"; this same list instance is handed to
     * onDiversion.
     */
    private List<RemoteStream> vStreamList= new ArrayList<>();

    /**
     * The client is created here, but the observer fields are still null, so events arriving
     * before the setters are called are dropped.
     */
    public ConferenceClientUtils(Activity mActivity, String httpsServer, String httpsProxy, JSONObject jsonUser, JSONObject jsonRoom) {
        this.mActivity = mActivity;
        this.jsonUser = jsonUser;
        this.jsonRoom = jsonRoom;

        this.httpsServer = httpsServer;
        this.httpsProxy = httpsProxy;
        initConferenceClient();

    }

    private IFlowObserver iFlowObserver;
    public void setiFlowObserver(IFlowObserver iFlowObserver) {
        this.iFlowObserver = iFlowObserver;
    }

    private IConferenceClientObserver iConferenceClientObserver;
    public void setiConferenceClientObserver(IConferenceClientObserver iConferenceClientObserver) {
        this.iConferenceClientObserver = iConferenceClientObserver;
    }
    private void initConferenceClient() {
        executor = Executors.newSingleThreadExecutor();
        /**
         * https ssl
         */
        ConferenceClientConfiguration conferenceClientConfiguration = ConferenceClientConfiguration.builder()
                .build();
        // Default configuration; nothing is set on the builder.
        conferenceClient = new ConferenceClient(conferenceClientConfiguration);

        /**
         * 会议回调
         */
        conferenceClient.addObserver(this);

    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        // Without an observer the event is silently ignored.
        if(null != iConferenceClientObserver){
            iConferenceClientObserver.onStreamAdded(remoteStream);
        }
    }

    @Override
    public void onMessageReceived(String message, String from, String to) {

    }

    @Override
    public void onParticipantJoined(Participant participant) {

    }

    @Override
    public void onServerDisconnected() {
        if(null != iConferenceClientObserver){
            iConferenceClientObserver.onServerDisconnected();
        }
        if(null != capturer){
            capturer.stopCapture();
            if(null != capturer){
                capturer.dispose();
            }
            capturer = null;
        }
        if(null != localStream){
            localStream.dispose();
            localStream = null;
        }
    }

    /**
     * Public hook that the caller must invoke once the conference is connected; nothing in this
     * class calls it.
     */
    public void onConnectSucceed() {
        subscribeStreams();
    }
    /**
     * Hands streams to iFlowObserver by kind rather than subscribing to them, working from the
     * client's current info on the executor thread.
     */
    private void subscribeStreams() {
        executor.execute(() -> {
            boolean screenFound = false, mixedFound = false;
            for (RemoteStream remoteStream : conferenceClient.info().getRemoteStreams()) {
                // Every mixed stream whose id contains "-common" is reported. Example: ids
                // "a-common" and "b-common" give two onConfluence calls.
                if (remoteStream instanceof RemoteMixedStream && remoteStream.id().indexOf("-common") > -1) {
                    if (null != iFlowObserver) {
                        iFlowObserver.onConfluence(remoteStream);
                    }
                    if (!screenFound) {
                        mixedFound = true;
                    } else {
                        continue;
                    }
                    continue;
                }
                HashMap<String, String> att = remoteStream.getAttributes();
                // Streams without attributes are skipped. Mixed streams without "-common" reach
                // this point and are sorted by stype like any other stream.
                if (att == null) continue;
                String stype = att.get("stype");
                // "s" marks a screen share and "v" a video stream; any other stype is ignored.
                if ("s".equals(stype)) {
                    if (null != iFlowObserver) {
                        iFlowObserver.onScreen(remoteStream);
                    }
                    if (!mixedFound) {
                        screenFound = true;
                    } else {
                        continue;
                    }
                }else if("v".equals(stype)){
                    vStreamList.add(remoteStream);
                }
            }

            // Called once after the loop, even when the list is empty; without an observer the
            // list still grows.
            if (null != iFlowObserver) {
                iFlowObserver.onDiversion(vStreamList);
            }
        });
    }

    /**
     * Created by onMic; stopped, disposed and cleared by downMic or onServerDisconnected.
     */
    private OwtVideoCapturer capturer;
    /**
     * Defaults for the short onMic: 1280x720 at 24 fps, with the bitrate string passed on to
     * PublishOptionsUtils.
     */
    private int width = 1280, height = 720, fps = 24;
    private String kb = "192KB/S";

    /**
     * The capturer field is replaced at once on the calling thread. The stream is built and
     * published later on the executor, using whichever capturer is current when that task runs.
     */
    public void onMic(int width, int height, int fps, String kb, boolean isFront, HashMap<String, String> attributeMap, MediaCodecs.VideoCodec videoCodec, IActionCallback<Publication> callback) {
        this.capturer = OwtVideoCapturer.create(width, height, fps, true, isFront);
        owtVideo(attributeMap, videoCodec, kb, callback);

    }

    /**
     * Uses the default size, rate and bitrate, and the facing last recorded by setCameraFront.
     */
    public void onMic(HashMap<String, String> attributeMap, MediaCodecs.VideoCodec videoCodec, IActionCallback<Publication> callback) {
        onMic(width, height, fps, kb, isCameraFront, attributeMap, videoCodec, callback);
    }

    private boolean isCameraFront = true;

    public void setCameraFront(boolean cameraFront) {
        // With a live capturer and a different facing, the camera is switched; the facing is
        // recorded either way. Without a capturer the call only sets the facing for the next
        // onMic. Example: true to false with a capturer switches once and stores false.
        if (null != capturer && isCameraFront != cameraFront) {
            if (isCameraFront) {
                isCameraFront = false;
            } else {
                isCameraFront = true;
            }
            capturer.switchCamera();
            LogUtils.i(" isFastClick Q ");
        }
        isCameraFront = cameraFront;
    }

    private void owtVideo(HashMap<String, String> attributeMap, MediaCodecs.VideoCodec videoCodec, String kb, IActionCallback<Publication> callback) {

        executor.execute(() -> {
            OwtVideoCapturer cap = capturer;
            // If downMic or a disconnect cleared the capturer first, the task ends without calling
            // the callback.
            if (null == cap) {
                return;
            }
            localStream = new LocalStream(cap, new MediaConstraints.AudioTrackConstraints());
            if (null != localStream) {
                // Attributes are attached before publishing, so the stype key that
                // subscribeStreams sorts on travels with the stream.
                localStream.setAttributes(attributeMap);
            } else {
                return;
            }

            ActionCallback<Publication> publishCallback = new ActionCallback<Publication>() {
                @Override
                public void onSuccess(Publication publication) {
                    // Kept so downMic can stop this publication later.
                    localPublication = publication;
                    callback.onSuccess(publication);

                }

                @Override
                public void onFailure(OwtError owtError) {
                    LogUtils.i("发布失败    " + owtError.errorMessage);
                    // The callback is invoked on both outcomes, so callers must pass a non-null
                    // one.
                    callback.onFailure(owtError.errorMessage);
                }
            };
            // Publish options come from the chosen codec and the bitrate string.
            conferenceClient.publish(localStream, PublishOptionsUtils.setPublishOptions(videoCodec, kb), publishCallback);
        });
    }


    public void downMic() {
        // Queued behind any pending publish task. It stops the publication, then stops and
        // disposes the capturer, then disposes the local stream.
        executor.execute(() -> {
            if (null != localPublication) {
                localPublication.stop();

            }
            if (null != capturer) {
                capturer.stopCapture();
                capturer.dispose();
            }
            capturer = null;
            if (null != localStream) {
                localStream.dispose();
            }
            localStream = null;
        });
    }

    /**
     * Order matters: downMic is queued first, then the disconnect cleanup and observer notice,
     * then shutdown. The queued tasks still run, but any later call that submits work is rejected.
     */
    public void onDestroy() {
        downMic();
        executor.execute(this::onServerDisconnected);
        executor.shutdown();
    }
}
