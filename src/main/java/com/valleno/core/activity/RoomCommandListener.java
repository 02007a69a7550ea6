/*
 * Routes each socket.io message to HomeActivity by the payload's "cmd" string, reading the command
 * data mostly from its "o" object. One if/else chain picks at most one branch per message. The
 * branches update state held on the activity (jsonRoom, jsonUser, the user lists, player timing
 * fields and grouping data), call into its videoFragment, post EventBus events, or answer through
 * sendCmd and sendUserObjectCmd. Many branches compare the message's userID, or a target id in the
 * payload, with SP.getUserId() or jsonUser's "id", so one broadcast acts differently on the sender
 * and on everyone else. A JSONException stops the branch where it is thrown, keeps the effects
 * already made, and is only printed.
 */
package com.valleno.core.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.valleno.core.R;
import com.valleno.core.bean.RemotePipeBean;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.event.EventEditRoom;
import com.valleno.core.event.EventUserList;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.DateUtils;
import com.valleno.core.utils.JsonUtils;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.OwtVideoCapturer;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.common.SP;

import io.socket.emitter.Emitter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own. Every branch reads and writes fields of the HomeActivity given to the
 * constructor, so everything remembered between messages lives on that activity.
 */
public class RoomCommandListener implements Emitter.Listener {
    final HomeActivity homeActivity;

    /**
     * The activity is held for the listener's whole lifetime and used on every message.
     */
    public RoomCommandListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    /**
     * Only args[0] is read, and its toString() must give JSON object text. An empty args array
     * throws ArrayIndexOutOfBoundsException, which the catch at the end does not handle. Text that
     * is not a JSON object throws JSONException, which it does handle.
     */
    @Override
    public void call(final Object... args) {
        try {
            JSONObject json = new JSONObject(args[0].toString());
            // optString gives "" for a missing key. A message without "cmd" therefore matches no
            // branch and only the log line runs, and a missing "userID" compares as "" in every
            // check below.
            String userID = json.optString("userID");
            String cmd = json.optString("cmd");
            Log.i(this.toString(), "cmd:" + cmd + " data:" + args[0].toString());
            // Each of these rejection commands passes errorBackLogin its own string resource
            // together with the userID from the message. killUser is the one command of this kind
            // routed to errT instead.
            if ("errorAuth".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.errorAuth));
            } else if ("overAuthUser".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.overAuthUser));
            } else if ("overRoomUser".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.overRoomUser));
            } else if ("overRoomUser2".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.overRoomUser2));
            } else if ("expireAuth".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.expireAuth));
            } else if ("branchAuth".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.branchAuth));
            } else if ("limitApp".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.limitApp));
            } else if ("lockRoom".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.lockRoom));
            } else if ("killUser".equals(cmd)) {
                homeActivity.errT(userID, homeActivity.getString(R.string.killUser));
            } else if ("repeatUser".equals(cmd)) {
                homeActivity.errorBackLogin(userID, homeActivity.getString(R.string.repeatUser));
            } else if ("file".equals(cmd)) {
                // A "file" message is forwarded only when "o" holds a non-empty "act".
                // getJSONObject throws JSONException when "o" is present but is not an object, and
                // that ends the dispatch.
                if (json.has("o")) {
                    JSONObject file = json.getJSONObject("o");
                    if (file != null) {
                        String state = file.optString("act");
                        if (state != null && !state.equals("")) {
                            // Event type 3 carries the act string plus the whole message rather
                            // than just "o", so top-level fields such as userID reach the
                            // subscriber too.
                            EventBus.getDefault().post(new EventEditRoom(3, state, json));
                        }
                    }
                }
            } else if ("editRoom".equals(cmd)) { //修改房间信息
                // editRoom carries only the room fields that changed. Most reactions below are
                // chosen by has() on that delta, while calls that take homeActivity.jsonRoom get
                // the object rebuilt here. A field absent from the delta therefore triggers
                // nothing, even though its stored value may still be read.
                if (json.has("o")) {
                    JSONObject jsonRoom = json.getJSONObject("o");
                    // homeActivity.jsonRoom is replaced by the result of JsonUtils.resJsonObject
                    // and saved before any key handler runs. Handlers that read
                    // homeActivity.jsonRoom, such as the limitHost test in the hostID block, see
                    // that result and not the old room.
                    homeActivity.jsonRoom = JsonUtils.resJsonObject(homeActivity.jsonRoom, jsonRoom);
                    SP.saveJsonRoom(homeActivity.jsonRoom.toString());
                    // initEditRoomInit receives the rebuilt room before any per-key handling. It
                    // is skipped when no fragment has been created.
                    if (homeActivity.videoFragment != null) {
                        homeActivity.videoFragment.initEditRoomInit(homeActivity.jsonRoom);
                    }
                    if (jsonRoom != null) {
                        //取消禁言
                        if (jsonRoom.has("limitAllMessage") && "1".equals(jsonRoom.optString("limitAllMessage")) && "1".equals(homeActivity.jsonUser.optString("limitMessage"))) {
                            // Example: a delta {"limitAllMessage":"1"} while jsonUser holds
                            // limitMessage "1" sets jsonUser's limitMessage to "0" and sends
                            // editUser {"limitMessage":"0"}. If either value is anything other
                            // than "1", nothing is changed or sent.
                            homeActivity.jsonUser.put("limitMessage", "0");
                            JSONObject jsonUser = new JSONObject();
                            jsonUser.put("limitMessage", "0");
                            homeActivity.sendCmd("editUser", jsonUser);
                        }
                        if (jsonRoom.has("wbLoadCount")) {//文档数量
                            homeActivity.videoFragment.wbLoadCountStatus();
                        }
                        if (jsonRoom.has("rotate")) {//大屏头像旋转
                            homeActivity.videoFragment.setRotateImage();
                        }
                        if (jsonRoom.has("limitHost")) {//主持人锁定
                            // When limitHost becomes "1" for a user whose SP.getUserType() is not
                            // ConstUtil.isServer, and SP.getHostId() equals SP.getUserId(), an
                            // editRoom with an empty hostID is sent under this user's id. The
                            // limitHost value is then written and editHost runs, whatever the
                            // value was.
                            if ("1".equals(jsonRoom.optString("limitHost")) && !ConstUtil.isServer.equals(SP.getUserType())) {
                                if (SP.getHostId() != null && SP.getUserId().equals(SP.getHostId())) {
                                    JSONObject object = new JSONObject();
                                    object.put("userID", SP.getUserId());
                                    object.put("hostID", "");
                                    homeActivity.sendCmd("editRoom", object);
                                }
                            }
                            homeActivity.jsonRoom.put("limitHost", jsonRoom.optString("limitHost"));
                            homeActivity.videoFragment.editHost();
                        }
                        // changeMore gets the rebuilt room once if the delta holds any of these
                        // ten keys, even when several of them arrive together.
                        if (jsonRoom.has("limitPullStream") || jsonRoom.has("limitPushStream") || jsonRoom.has("limitAllMessage") || jsonRoom.has("ssUserID") || jsonRoom.has("hwUID") || jsonRoom.has("plFile") || jsonRoom.has("hwSID") || jsonRoom.has("limitHost") || jsonRoom.has("limitMixedStream") || jsonRoom.has("limitRecord")) {
                            homeActivity.changeMore(homeActivity.jsonRoom);
                        }
                        if (jsonRoom.has("limitMixedStream")) {
                            homeActivity.limitMixedStream(jsonRoom.optString("limitMixedStream"));
                        }
                        if (jsonRoom.has("limitOnMic")) { //是否申请上麦
                            homeActivity.setLimitOnMic();
                        }
                        if (jsonRoom.has("roomName")) { //修改房间名称
                            // initRoomName gets the rebuilt room, not the delta, so it reads the
                            // name already stored there.
                            homeActivity.initRoomName(homeActivity.jsonRoom);
                        }
                        if (jsonRoom.has("note")) {
                            //修改滚动字幕
                            homeActivity.videoFragment.initNote();
                            // The marquee text is read from the rebuilt room, after initNote has
                            // run on the fragment.
                            homeActivity.tv_marquee.setContent(homeActivity.jsonRoom.optString("note"));
                        }
                        if (jsonRoom.has("ledNote")) {
                            //修改led字幕
                            homeActivity.videoFragment.setSwitchLedNote();
                            // setLedNote is always passed true, whatever ledNote now holds, and
                            // setSwitchLedNote runs first.
                            homeActivity.setLedNote(true);
                        }

                        // initInit runs for every editRoom delta, whatever keys it holds. It runs
                        // after the key handlers above and before the hostID handling.
                        homeActivity.videoFragment.initInit(homeActivity.jsonRoom);

                        if (jsonRoom.has("hostID")) {
                            // hostID handling depends on jsonUser's userType. Other users pass the
                            // new host id to doJs("setHostID") and rework the share button on the
                            // UI thread. Users of type ConstUtil.isServer only make the doJs call.
                            // Both kinds then hide the whiteboard pointer and save the id.
                            if (!ConstUtil.isServer.equals(homeActivity.jsonUser.optString("userType"))) {
                                String nextHostId = jsonRoom.optString("hostID");
                                //设置主持人
                                if (nextHostId != null) {
                                    homeActivity.videoFragment.doJs("setHostID", nextHostId);
                                }
                                // runOnUiThread runs the block at once when called on the UI
                                // thread and queues it otherwise. These view changes may therefore
                                // happen after the statements that follow.
                                homeActivity.runOnUiThread(() -> {
                                    // The test compares ConstantState objects to tell whether
                                    // iv_camera currently shows the mhd_btn_cam_1 image. Only in
                                    // that state is downSs called.
                                    if (homeActivity.iv_camera.getDrawable().getConstantState().equals(homeActivity.getDrawable(R.drawable.mhd_btn_cam_1).getConstantState())) { //预览
                                        //关闭共享
                                        homeActivity.downSs();
                                    }
                                    // The share button is visible only to the new host, and even
                                    // then it is hidden when SP.getSip() returns "1". Every other
                                    // user gets it hidden.
                                    if (nextHostId.equals(homeActivity.jsonUser.optString("id"))) {//主持人
                                        if ("1".equals(SP.getSip())) {//SIP 没有共享
                                            homeActivity.iv_share_video.setVisibility(View.GONE);
                                        } else {
                                            homeActivity.iv_share_video.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        homeActivity.iv_share_video.setVisibility(View.GONE);
                                    }
                                });
                            } else {  //服务器 管理员 企业管理员 设置
                                String nextHostId = jsonRoom.optString("hostID");
                                //设置主持人
                                if (nextHostId != null) {
                                    homeActivity.videoFragment.doJs("setHostID", nextHostId);
                                }
                            }
                            //隐藏白板激光笔
                            homeActivity.videoFragment.doJs("hideWbPointer");

                            // The id is saved before the block below is handed to runOnUiThread.
                            // That block then compares against the new host whether it runs at
                            // once or later. An empty hostID is saved as it is.
                            SP.saveHostId(jsonRoom.optString("hostID"));
                            //主持人占位
                            homeActivity.runOnUiThread(() -> {
                                // Example: hostID "42" with this user's id "42" runs limitOnSs on
                                // the rebuilt room. Any other user who has a screenPublication
                                // stops sharing through downSs and gets the share button
                                // re-enabled with mhd_btn_ss_1, and then the button is hidden.
                                if (SP.getHostId() != null && homeActivity.jsonUser.optString("id").equals(SP.getHostId())) {
                                    //限制共享 限制摄像头的判断
                                    homeActivity.limitOnSs(homeActivity.jsonRoom);
                                } else {
                                    //关闭共享
                                    if (homeActivity.screenPublication != null) {
                                        homeActivity.downSs();
                                        if (homeActivity.iv_share_video != null) {
                                            homeActivity.iv_share_video.setEnabled(true);
                                            homeActivity.iv_share_video.setImageResource(R.drawable.mhd_btn_ss_1);
                                        }
                                    }
                                    homeActivity.iv_share_video.setVisibility(View.GONE);
                                }
                            });
                            // The test reads limitHost from the rebuilt room, so it uses the
                            // stored value when the delta changes only hostID. Example: hostID ""
                            // with limitHost "0" calls renewalData(1), and a non-empty hostID
                            // calls renewalData(0). limitHost "1" calls presidedOverLimit instead
                            // of either.
                            if (!"1".equals(homeActivity.jsonRoom.optString("limitHost"))) {
                                if (homeActivity.videoMoreDialog != null) {
                                    homeActivity.videoMoreDialog.notifyData();
                                }
                                if (jsonRoom.optString("hostID") != null && !jsonRoom.optString("hostID").equals("")) {
                                    homeActivity.videoFragment.renewalData(0);
                                } else {
                                    //解除主持人
                                    homeActivity.videoFragment.renewalData(1);
                                }
                            } else {
                                homeActivity.videoFragment.presidedOverLimit();
                            }
                        }

                        // Only an object value counts. Other users apply it and switch to fragment
                        // 8. The user who sent the change applies it only when wbFile is an empty
                        // object, whose string form is "{}".
                        if (jsonRoom.has("wbFile")) {//白板切换文件
                            if (jsonRoom.optJSONObject("wbFile") != null) {
                                if (!userID.equals(SP.getUserId())) {
                                    homeActivity.videoFragment.wbFile(jsonRoom);
                                    homeActivity.videoFragment.switchFragment(true, 8, "");
                                } else {
                                    if ("{}".equals(jsonRoom.optString("wbFile"))) {
                                        homeActivity.videoFragment.wbFile(jsonRoom);
                                    }
                                }
                            }
                        }

                        // The value is also written onto homeActivity.jsonRoom as a string. "0"
                        // hides monitoring on non-server users. "1" calls checkMonitorVideos with
                        // Utils.getHvCount()[0] on server users and showMonitoring elsewhere. Any
                        // other value only updates the stored value and calls setTvMonitor.
                        if (jsonRoom.has("monitorModel")) {
                            //监控
                            homeActivity.jsonRoom.put("monitorModel", jsonRoom.optString("monitorModel"));
                            if (jsonRoom.optString("monitorModel").equals("0")) {//退出监控界面
                                if (!ConstUtil.isServer.equals(SP.getUserType())) {
                                    //只隐藏手机端的
                                    homeActivity.hideMonitoring();
                                }
                            } else if (jsonRoom.optString("monitorModel").equals("1")) {
                                if (ConstUtil.isServer.equals(SP.getUserType())) {
                                    homeActivity.checkMonitorVideos(Utils.getHvCount()[0], 0);
                                } else {
                                    homeActivity.showMonitoring();
                                }
                            }
                            if (homeActivity.videoFragment != null) {
                                homeActivity.videoFragment.setTvMonitor();
                            }
                        }

                        // A non-empty plFile starts the players on both the activity and the
                        // fragment with that file. An empty one releases the fragment's player,
                        // switches fragment 11 off and fragment 8 on, and does nothing if
                        // videoFragment is null.
                        if (jsonRoom.has("plFile")) { //媒体文件切换
                            if (jsonRoom.optString("plFile") != null && !jsonRoom.optString("plFile").equals("")) {
                                //开启播放器
                                homeActivity.initPlayer();
                                homeActivity.videoFragment.initPlayer(jsonRoom.optString("plFile"), false);
                            } else {
                                if (homeActivity.videoFragment != null) {
                                    homeActivity.videoFragment.releasePlayer();
                                    homeActivity.videoFragment.switchFragment(false, 11, "");
                                    homeActivity.videoFragment.switchFragment(true, 8, "");
                                }
                            }
                        }

                        //切换导学模式
                        if (jsonRoom.has("roomNav")) {
                            // Any roomNav value is stored in roomNavMode, but only "train" and
                            // "tabs" trigger a mode change. setRoomNavText is called for every
                            // value.
                            homeActivity.roomNavMode = jsonRoom.optString("roomNav");
                            if ("train".equals(homeActivity.roomNavMode)) {
                                //开启导学
                                homeActivity.train(true);
                            } else if ("tabs".equals(homeActivity.roomNavMode)) {
                                //切换到白板
                                homeActivity.initWhiteBoard();
                            }
                            homeActivity.videoFragment.setRoomNavText();
                        }

                        // seeFlag and downloadFlag are posted as EventEditRoom type 1, and
                        // publicFile as type 2. Each event carries the key name and its string
                        // value.
                        if (jsonRoom.has("seeFlag")) {
                            //是否允许查看用户信息
                            EventBus.getDefault().post(new EventEditRoom(1, "seeFlag", jsonRoom.optString("seeFlag", "1")));
                        }

                        if (jsonRoom.has("downloadFlag")) {
                            //是否允许下载
                            EventBus.getDefault().post(new EventEditRoom(1, "downloadFlag", jsonRoom.optString("downloadFlag", "1")));
                        }

                        if (jsonRoom.has("publicFile")) {
                            //是否允许展示公共列表
                            EventBus.getDefault().post(new EventEditRoom(2, "publicFile", jsonRoom.optString("publicFile", "1")));
                        }

                        if (jsonRoom.has("limitWhisper")) {
                            //关闭私聊
                            homeActivity.videoFragment.limitWhisper();
                        }
                        //全体限音
                        homeActivity.limitAudio(jsonRoom);

                        //共享限制
                        homeActivity.limitOnSs(jsonRoom);

                        // limitAudio and limitOnSs, just above, run for every editRoom delta
                        // whatever keys it holds, and they get the delta rather than the rebuilt
                        // room. For limitAllVideo, "1" passes false to SP.saveVideo and any other
                        // value passes true. isCameraOpen is then read back from SP.getVideo().
                        if (jsonRoom.has("limitAllVideo")) {   //限制视频
                            //视频限制，视频 true 无限制 false  限制
                            if ("1".equals(jsonRoom.optString("limitAllVideo"))) {   //限制
                                SP.saveVideo(false);
                            } else {
                                SP.saveVideo(true);
                            }
                            homeActivity.isCameraOpen = SP.getVideo();
                        }

                        // An empty wbImage sends nothing to doJs. Only a non-empty value reaches
                        // setWbImage.
                        if (jsonRoom.has("wbImage")) {
                            // 画布背景图
                            if (!"".equals(jsonRoom.optString("wbImage", ""))) {
                                homeActivity.videoFragment.doJs("setWbImage", jsonRoom.optString("wbImage", ""));
                            }
                        }

                        // fixedUserIDs is kept as a string that the reConnRoom branch searches as
                        // a comma-separated list of ids.
                        if (jsonRoom.has("fixedUserIDs")) {
                            //轮询用户
                            homeActivity.jsonRoom.put("fixedUserIDs", jsonRoom.optString("fixedUserIDs"));
                        }

                        if (jsonRoom.has("pollingFlag")) {
                            //轮询人员
                            homeActivity.pollingFlagCamera();
                        }

                        // The delta's own userID, not the message's, is compared with jsonUser's
                        // id, so the user who changed the playback state does not apply it again.
                        // "play" resumes the fragment's player, and any other value, including "",
                        // pauses it.
                        if (jsonRoom.has("plVideoState") && !jsonRoom.optString("userID", "").equals(homeActivity.jsonUser.optString("id"))) {
                            //多媒体播放控制
                            if ("play".equals(jsonRoom.optString("plVideoState", ""))) {
                                homeActivity.videoFragment.playPlayer();
                            } else {
                                homeActivity.videoFragment.pausePlayer();
                            }
                        }

                        //解散房间
                        if (jsonRoom.has("state") && "1".equals(jsonRoom.optString("state")) && !"isAdmin".equals(homeActivity.jsonUser.optString("userType"))) {
                            // A room state of "1" sends every user whose userType is not "isAdmin"
                            // through errorBackLogin, with the literal "dissolveRoom" in place of
                            // a string resource.
                            homeActivity.errorBackLogin(userID, "dissolveRoom");
                            return;
                        }
                    }
                }
            } else if ("vote".equals(cmd)) {//投票 普通选择 分组投票
                // initVote gets the whole message, including userID and cmd, not just "o".
                homeActivity.initVote(json);
            } else if ("editUser".equals(cmd)) {
                // editUser does three things in order. It first updates this user's own settings
                // when the message names them. It then updates the fragment for whichever user the
                // message names. Finally, in the own case, it rebuilds jsonUser.
                JSONObject jsonUserArgs = json.optJSONObject("o");
                if (SP.getUserId().equals(json.optString("userID"))) {
                    // The name is saved through SP.saveNikeName even when other keys come with it.
                    // publishAudio and limitMessage exclude each other here: a delta holding both
                    // handles only publishAudio at this point, and limitMessage reaches jsonUser
                    // only through the rebuild at the end.
                    if (jsonUserArgs.has("name")) {
                        SP.saveNikeName(jsonUserArgs.optString("name"));
                    }
                    //修改个人推流属性
                    if (jsonUserArgs.has("publishAudio")) {
                        if ("1".equals(jsonUserArgs.optString("publishAudio"))) {
                            SP.savePublishAudio(true);
                        } else {
                            SP.savePublishAudio(false);
                        }
                        homeActivity.muteMic();
                    } else if (jsonUserArgs.has("limitMessage")) {
                        homeActivity.jsonUser.put("limitMessage", jsonUserArgs.optString("limitMessage"));
                    }
                }
                // Only the first key found among onMic, limitAudio, name, headImg and publishAudio
                // drives the fragment update. Example: {"name":"A","headImg":"x.png"} calls
                // editUser(2, ...) and editMixNickname but never editUser(3, ...).
                if (jsonUserArgs.has("onMic")) {
                    // An onMic of "0" aimed at this user also calls queueUi. editUser with code 0
                    // then runs for any user.
                    if ("0".equals(jsonUserArgs.optString("onMic"))
                            && SP.getUserId().equals(json.optString("userID"))) {
                        homeActivity.queueUi();
                    }
                    // The first argument picks the field: 0 onMic, 1 limitAudio, 2 name, 3
                    // headImg, 5 publishAudio.
                    homeActivity.videoFragment.editUser(0, json.optString("userID"), jsonUserArgs.optString("onMic"));
                } else if (jsonUserArgs.has("limitAudio")) {
                    if (json.optString("userID").equals(SP.getUserId())) {
                        // The audio flag is saved and the microphone re-evaluated only for this user.
                        SP.saveAudio(!"1".equals(jsonUserArgs.optString("limitAudio")));  //限制
                        // isForbidOpen is true only when limitAudio is not "1" and publishAudio is
                        // not "0". A missing publishAudio reads as "" and counts as allowed.
                        // Example: {"limitAudio":"0"} saves true and sets isForbidOpen true, while
                        // {"limitAudio":"0","publishAudio":"0"} saves true but sets it false.
                        if (!"1".equals(jsonUserArgs.optString("limitAudio")) && !"0".equals(jsonUserArgs.optString("publishAudio"))) {
                            homeActivity.isForbidOpen = true;
                        } else {
                            homeActivity.isForbidOpen = false;
                        }
                        homeActivity.muteMic();
                    }
                    homeActivity.videoFragment.editUser(1, json.optString("userID"), jsonUserArgs.optString("limitAudio"));
                    // A publishAudio that arrives with limitAudio is forwarded as a second update
                    // with code 5, because the final else branch is not reached in that case.
                    if (jsonUserArgs.has("publishAudio")) {
                        homeActivity.videoFragment.editUser(5, json.optString("userID"), jsonUserArgs.optString("publishAudio"));
                    }
                } else if (jsonUserArgs.has("name")) {
                    homeActivity.videoFragment.editUser(2, json.optString("userID"), jsonUserArgs.optString("name"));
                    homeActivity.editMixNickname(json.optString("userID"), jsonUserArgs.optString("name"));
                } else if (jsonUserArgs.has("headImg")) {
                    homeActivity.videoFragment.editUser(3, json.optString("userID"), jsonUserArgs.optString("headImg"));
                } else if (!jsonUserArgs.has("limitVideo") && jsonUserArgs.has("publishAudio")) {
                    homeActivity.videoFragment.editUser(5, json.optString("userID"), jsonUserArgs.optString("publishAudio"));
                }
                // An edit of this user is merged into jsonUser and persisted after all the branches
                // above have run.
                if (SP.getUserId().equals(json.optString("userID"))) {
                    homeActivity.jsonUser = JsonUtils.resJsonObject(homeActivity.jsonUser, jsonUserArgs);
                    SP.saveJsonUser(homeActivity.jsonUser.toString());
                }
            } else if ("wbSync".equals(cmd)) {
                //白板________________________________________________________
                homeActivity.videoFragment.doJs("sync");
            } else if ("wbData".equals(cmd)) {
                // get() returns the raw "o" value of any JSON type, and it throws JSONException
                // when "o" is missing.
                homeActivity.videoFragment.doJs("syncData", json.get("o"));
            } else if ("wbClear".equals(cmd)) {
                homeActivity.videoFragment.doJs("wbClear");
            }
            // ______________________________________________________________
            else if ("sendMsg".equals(cmd)) {
                //消息________________________________________________________
                homeActivity.videoFragment.initMsg(0, json);
            } else if ("sendImg".equals(cmd)) {
                // Message kind codes: sendMsg passes 0, sendImg 1 and sendFile 2, each with the
                // whole message.
                homeActivity.videoFragment.initMsg(1, json);
            } else if ("sendFile".equals(cmd)) {
                homeActivity.videoFragment.initMsg(2, json);
            }
            //_______________________________________________________________

            else if ("rollcall".equals(cmd)) {
                //签到_____________________________________________________
                homeActivity.initRollcall(args[0].toString());
            } else if ("cmdRoom".equals(cmd)) {
                //房间公共指令
                JSONObject jsonObjectRoom = json.optJSONObject("o");
                // optString returns "" for absent fields, so the camID test holds both for a
                // missing camID and for an empty one. A removeVideo naming this user with no camID
                // also runs downMic. With a camID, only the stream is removed.
                if ("removeVideo".equals(jsonObjectRoom.optString("act"))) {
                    // 清屏
                    homeActivity.videoFragment.removeVideo(jsonObjectRoom.optString("streamID"));
                    if (jsonObjectRoom.optString("userID").equals(SP.getUserId()) && (jsonObjectRoom.optString("camID") == null || jsonObjectRoom.optString("camID").equals(""))) {//下麦------
                        homeActivity.downMic();
                    }
                } else if ("sendHorn".equals(jsonObjectRoom.optString("act"))) {//喇叭广播
                    // Horn commands act only when SP.getTrumpet() is true. The "type" value maps
                    // cancel, resume, pause and start to whyTTS stop, resume, pause and speak with
                    // the "horn" text. Any other type is ignored.
                    if (SP.getTrumpet()) {
                        if ("cancel".equals(jsonObjectRoom.optString("type"))) {//取消
                            homeActivity.whyTTS.stop();
                        } else if ("resume".equals(jsonObjectRoom.optString("type"))) {//继续
                            homeActivity.whyTTS.resume();
                        } else if ("pause".equals(jsonObjectRoom.optString("type"))) {//暂停
                            homeActivity.whyTTS.pause();
                        } else if ("start".equals(jsonObjectRoom.optString("type"))) {//开始
                            homeActivity.whyTTS.speak(jsonObjectRoom.optString("horn"));
                        }
                    }
                } else if ("sendCall".equals(jsonObjectRoom.optString("act"))) {//呼叫中_______________
                    // Only users of type ConstUtil.isServer react to sendCall. They open a call
                    // dialog for the sender's userID and send a notification with the
                    // are_you_agree_call string.
                    if (ConstUtil.isServer.equals(SP.getUserType())) {
                        homeActivity.initCallDialog(json.optString("userID"));
                        homeActivity.sendNotification(homeActivity.getString(R.string.are_you_agree_call));
                    }
                } else if ("reConnRoom".equals(jsonObjectRoom.optString("act"))) {//重连
                    // Only an onMic of "2" leaves the mic before reconnecting. reConnConference
                    // runs for every reConnRoom.
                    if ("2".equals(homeActivity.jsonUser.optString("onMic"))) {
                        homeActivity.downMic();
                        if ("1".equals(homeActivity.jsonRoom.optString("pollingFlag"))) {
                            // Wrapping both strings in commas makes the search match whole ids
                            // only. Example: fixedUserIDs "12,34" becomes ",12,34,", so id "34" is
                            // found and keeps its pollingTime, while id "3" is not found and gets
                            // DateUtils.getPollingNum().
                            if (("," + homeActivity.jsonRoom.optString("fixedUserIDs") + ",").indexOf("," + homeActivity.jsonUser.optString("id") + ",") <= -1) {
                                homeActivity.jsonUser.put("pollingTime", DateUtils.getPollingNum());
                            }
                        }
                    }
                    homeActivity.reConnConference();
                }
                //______________________________________________________________
            } else if ("cmdUser".equals(cmd)) {
                //用户公共指令
                JSONObject jsonObject = json.optJSONObject("o");
                LogUtils.i("==========cmdUser  " + json + "   userID  " + SP.getUserId() + "========");
                // cmdUser is a directed command. It acts only when "o" exists and the message's
                // userID equals SP.getUserId(). Replies go back to the message's "sendUserID".
                if (jsonObject != null && json.optString("userID").equals(SP.getUserId())) {
                    if ("transferRoom".equals(jsonObject.optString("act"))) { //转移
                        //获取转移id，进入转移界面
                        Intent intent = new Intent(homeActivity.getBaseContext(), TransferRoomActivity.class);
                        // optInt puts 0 as roomID when the field is missing or not numeric. The
                        // other extras come from activity fields and from the rebuilt room's
                        // wbDomain.
                        intent.putExtra("roomID", jsonObject.optInt("roomID"));
                        intent.putExtra("httpsServer", homeActivity.httpsServer);
                        intent.putExtra("httpsProxy", homeActivity.httpsProxy);
                        intent.putExtra("wbDomain", homeActivity.jsonRoom.optString("wbDomain"));
                        intent.putExtra("type", homeActivity.type);
                        homeActivity.startActivity(intent);
                    } else if (!jsonObject.optString("act").equals("downSs") && !jsonObject.optString("act").equals("onSs") && !jsonObject.optString("act").equals("downHw") && !jsonObject.optString("act").equals("onHw")) {
                        if (jsonObject.optString("act").equals("downMic")) {
                            //关闭或删除摄像头
                            homeActivity.downMic();
                        } else {
                            if (jsonObject.optString("act").equals("queueMic")) {
                                //下麦排队中
                                homeActivity.queueMic("1");
                            } else if (jsonObject.optString("act").equals("onMic")) {
                                //上麦
                                // 轮询时间
                                if (jsonObject.optString("pollingTime") != null) {
                                    // optInt stores 0 when pollingTime is missing or not a number.
                                    // rpV then runs on the UI thread.
                                    homeActivity.jsonUser.put("pollingTime", jsonObject.optInt("pollingTime"));
                                }
                                homeActivity.getActivity().runOnUiThread(() -> homeActivity.rpV());
                            } else if ("remotePtz".equals(jsonObject.optString("act"))) {
                                //请求远摇云台参数
                                JSONObject jsonSend = new JSONObject();
                                // The getRemotePtz answer always reports the fixed value "1" for
                                // ptzs, ports, ptz and port and "9600" for rate, plus this user's
                                // id and nickname. A JSONException here is caught by the inner
                                // try, so it does not end the dispatch.
                                JSONObject remotePtz = new JSONObject();
                                try {
                                    jsonSend.put("act", "getRemotePtz");
                                    jsonSend.put("userID", SP.getUserId());
                                    jsonSend.put("userName", SP.getNikeName());
                                    remotePtz.put("ptzs", "1");
                                    remotePtz.put("ports", "1");
                                    remotePtz.put("ptz", "1");
                                    remotePtz.put("port", "1");
                                    remotePtz.put("rate", "9600");
                                    remotePtz.put("userID", SP.getUserId());
                                    jsonSend.put("remotePtz", remotePtz);
                                    homeActivity.sendUserObjectCmd("cmdUser", json.optString("sendUserID"), jsonSend);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else if (!"getRemotePtz".equals(jsonObject.optString("act"))) {
                                // 云台操作指令 reset_camera_settings reset_camera_began  zoom-control-cmd zoom pantilt-control-cmd tilt_down tilt_up pan_left pan_right
                                if ("setRemotePtz".equals(jsonObject.optString("act"))) {
                                    //云台操作指令  修改角度
                                    String ptzCmd = jsonObject.optString("cmd");
                                    // Replies with act getRemotePtz are skipped by the test above.
                                    // press maps origin, reset, just and fall to fixed camera
                                    // controls, and any other press value does nothing. turn
                                    // appends val, so "left" becomes set_pantilt_left. zoom maps
                                    // big to tele and small to wide and passes any other val
                                    // unchanged, so "stop" becomes set_zoom_stop.
                                    String val = jsonObject.optString("val");
                                    if ("press".equals(ptzCmd)) {
                                        if ("origin".equals(val)) {
                                            HomeActivity.setCameraControl("pantilt-control-cmd", "set_pantilt_home");
                                        } else if ("reset".equals(val)) {
                                            HomeActivity.setCameraControl("reset_camera_settings", "reset_camera_began");
                                        } else if ("just".equals(val)) {
                                            HomeActivity.setCameraControl("set_inversion_mode", "3");
                                        } else if ("fall".equals(val)) {
                                            HomeActivity.setCameraControl("set_inversion_mode", "2");
                                        }
                                    } else if ("turn".equals(ptzCmd)) {
                                        HomeActivity.setCameraControl("pantilt-control-cmd", "set_pantilt_" + val);
                                    } else if ("zoom".equals(ptzCmd)) { //big -> tele   small -> wide
                                        if ("big".equals(val)) {
                                            val = "tele";
                                        } else if ("small".equals(val)) {
                                            val = "wide";
                                        }
                                        HomeActivity.setCameraControl("zoom-control-cmd", "set_zoom_" + val);
                                    }
                                } else if ("getRemotePipe".equals(jsonObject.optString("act"))) { //回馈管道数据
                                    // gson parses the whole message, not just "o", so
                                    // RemotePipeBean is filled from the top-level fields as well.
                                    RemotePipeBean remotePipeBean = homeActivity.gson.fromJson(json.toString(), RemotePipeBean.class);
                                    homeActivity.remoteCameraDialog(remotePipeBean);
                                } else if ("remoteSetting".equals(jsonObject.optString("act"))) {
                                    // remoteSetting answers with the current settings. Boolean
                                    // flags are written as "1" or "0", and the stored "KB/S"
                                    // suffix is removed. Example: an SP.getKB() of "512KB/S" is
                                    // sent as kbps "512", and setRemoteSetting appends the suffix
                                    // again when it saves.
                                    LogUtils.i("====================remoteSetting " + json);
                                    JSONObject jsonSetting = new JSONObject();
                                    jsonSetting.put("platform", "android");
                                    jsonSetting.put("act", "getRemoteSetting");
                                    jsonSetting.put("userID", SP.getUserId());
                                    jsonSetting.put("userName", SP.getNikeName());
                                    jsonSetting.put("fr", SP.getRate());
                                    jsonSetting.put("fbl", SP.getHW());
                                    jsonSetting.put("kbps", SP.getKB().replaceAll("KB/S", ""));
                                    jsonSetting.put("sfbl", SP.getScreenHW());
                                    jsonSetting.put("skbps", SP.getScreenKB().replaceAll("KB/S", ""));
                                    //远摇配置
                                    if (SP.getPublishAudio()) {
                                        jsonSetting.put("publishAudio", "1");
                                    } else {
                                        jsonSetting.put("publishAudio", "0");
                                    }
                                    if (SP.getPublishVideo()) {
                                        jsonSetting.put("publishVideo", "1");
                                    } else {
                                        jsonSetting.put("publishVideo", "0");
                                    }
                                    if (SP.getEcho()) {
                                        jsonSetting.put("publishEcho", "1");
                                    } else {
                                        jsonSetting.put("publishEcho", "0");
                                    }
                                    //远摇相机   发送远摇相机 json[1,2]  获取当前摄像机 camID string
                                    JSONArray array = new JSONArray();
                                    // The camera list is only built when CAMERA is granted.
                                    // Otherwise "cams" is sent as an empty array and camID comes
                                    // only from the capturer, if there is one.
                                    if (ContextCompat.checkSelfPermission(homeActivity.getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                        // Each cams entry has a deviceId and a label. camIndex
                                        // starts at 1, and only the two-camera case with a "back"
                                        // id keeps it there.
                                        List<String> cameraIDList = OwtVideoCapturer.getCameraList(true, homeActivity.isCameraFront);
                                        int camIndex = 1;
                                        if (cameraIDList != null && cameraIDList.size() > 0) {
                                            if (cameraIDList.size() == 1) {   //只有一个直接前置或者后置，则展示自己
                                                JSONObject jsonCam = new JSONObject();
                                                // A single id gets the plain camera label and
                                                // becomes camID.
                                                jsonCam.put("deviceId", cameraIDList.get(0));
                                                jsonCam.put("label", homeActivity.getString(R.string.camera));
                                                array.put(jsonCam);
                                                camIndex = 0;
                                            } else if (cameraIDList.size() == 2) { //标准的前后两个摄像机可以区分的
                                                JSONObject jsonCam1 = new JSONObject();
                                                // The match on "back" is case-insensitive after
                                                // toLowerCase. Whichever id contains it is labelled
                                                // back_camera and the other front_camera, and both
                                                // are added in list order.
                                                if (cameraIDList.get(0).toLowerCase().trim().indexOf("back") > -1 || cameraIDList.get(1).toLowerCase().trim().indexOf("back") > -1) {//区分前后
                                                    if (cameraIDList.get(0).toLowerCase().trim().indexOf("back") > -1) {//区分前后
                                                        jsonCam1.put("label", homeActivity.getResources().getString(R.string.back_camera));
                                                        jsonCam1.put("deviceId", cameraIDList.get(0));
                                                        array.put(jsonCam1);
                                                        JSONObject jsonCam2 = new JSONObject();
                                                        jsonCam2.put("label", homeActivity.getResources().getString(R.string.front_camera));
                                                        jsonCam2.put("deviceId", cameraIDList.get(1));
                                                        array.put(jsonCam2);
                                                    } else {
                                                        jsonCam1.put("label", homeActivity.getResources().getString(R.string.front_camera));
                                                        jsonCam1.put("deviceId", cameraIDList.get(0));
                                                        array.put(jsonCam1);
                                                        JSONObject jsonCam2 = new JSONObject();
                                                        jsonCam2.put("label", homeActivity.getResources().getString(R.string.back_camera));
                                                        jsonCam2.put("deviceId", cameraIDList.get(1));
                                                        array.put(jsonCam2);
                                                    }
                                                } else {
                                                    jsonCam1.put("deviceId", cameraIDList.get(0));
                                                    // Adding an int to the string concatenates it, so
                                                    // the two labels are the camera resource followed by
                                                    // "1" and "2".
                                                    jsonCam1.put("label", homeActivity.getResources().getString(R.string.camera) + 1);
                                                    array.put(jsonCam1);
                                                    JSONObject jsonCam2 = new JSONObject();
                                                    jsonCam2.put("deviceId", cameraIDList.get(1));
                                                    jsonCam2.put("label", homeActivity.getResources().getString(R.string.camera) + 2);
                                                    array.put(jsonCam2);
                                                    camIndex = 0;
                                                }
                                            } else {//超过两个，容易区分的是前置摄像头，其他的统一按再开一个
                                                // With three or more ids, only ids containing
                                                // "front" get a generated label: the camera resource
                                                // followed by the loop index. The rest are labelled
                                                // with the id itself.
                                                for (int y = 0; y < cameraIDList.size(); y++) {
                                                    JSONObject jsonCam = new JSONObject();
                                                    jsonCam.put("deviceId", cameraIDList.get(y));
                                                    if (cameraIDList.get(y).toLowerCase().trim().indexOf("front") > -1) {
                                                        jsonCam.put("label", homeActivity.getResources().getString(R.string.camera) + y);
                                                    } else {
                                                        jsonCam.put("label", cameraIDList.get(y));
                                                    }
                                                    array.put(jsonCam);
                                                }
                                                camIndex = 0;
                                            }
                                            // Example: ids ["0-back","1-front"] keep camIndex 1,
                                            // so camID is "1-front". Two ids without "back", a
                                            // single id, or three or more ids all use index 0.
                                            jsonSetting.put("camID", cameraIDList.get(camIndex));
                                        }
                                    }
                                    jsonSetting.put("cams", array);
                                    // A capturer replaces camID with getCameraNameNo(), even when
                                    // the CAMERA permission was not granted and cams is empty.
                                    if (homeActivity.capturer != null) {
                                        jsonSetting.put("camID", homeActivity.capturer.getCameraNameNo());
                                    }
                                    LogUtils.i("====================jsonObject =====" + jsonSetting);
                                    homeActivity.sendUserObjectCmd("cmdUser", json.optString("sendUserID"), jsonSetting);
                                } else if ("setRemoteSetting".equals(jsonObject.optString("act"))) {
                                    //修改远摇配置
                                    SP.saveRate(jsonObject.optString("fr"));
                                    SP.saveHW(jsonObject.optString("fbl"));
                                    // Fields are saved exactly as optString returns them. An
                                    // absent fr or fbl saves "", and an absent kbps saves just
                                    // "KB/S".
                                    SP.saveKB(jsonObject.optString("kbps") + "KB/S");
                                    SP.saveScreenHW(jsonObject.optString("sfbl"));
                                    SP.saveScreenKB(jsonObject.optString("skbps") + "KB/S");
                                    //远摇配置
                                    if ("1".equals(jsonObject.optString("publishVideo"))) {
                                        SP.savePublishVideo(true);
                                    } else {
                                        SP.savePublishVideo(false);
                                    }
                                    if ("1".equals(jsonObject.optString("publishAudio"))) {
                                        SP.savePublishAudio(true);
                                    } else {
                                        SP.savePublishAudio(false);
                                    }
                                    if ("1".equals(jsonObject.optString("publishEcho"))) {
                                        SP.saveEcho(true);
                                    } else {
                                        SP.saveEcho(false);
                                    }
                                    // camID is stored as sent, and as "" when absent. The
                                    // EventUserList event, type 6, carries the publish flags read
                                    // back after saving, so it reflects the values just stored.
                                    homeActivity.camID = jsonObject.optString("camID");
                                    EventBus.getDefault().post(new EventUserList(6, SP.getPublishAudio(), SP.getPublishVideo(), true));
                                } else if ("reConnUser".equals(jsonObject.optString("act"))) {//重连单个用户
                                    //收到重连指令先做下麦处理，再重连
                                    homeActivity.downMic();
                                    // The order matches reConnRoom: downMic runs before
                                    // reConnConference, but here it runs without checking onMic.
                                    homeActivity.reConnConference();
                                }
                            }
                        }
                    }
                }
            } else if ("hostSyn".equals(cmd)) {
                //主持人同步指令
                if (json.has("o")) {
                    JSONObject jsonObject = json.getJSONObject("o");
                    if (jsonObject != null) {
                        LogUtils.i("==============hostSyn  " + json);
                        // hostSyn messages sent by this user are ignored. The other users replay
                        // the host's view changes locally.
                        if (!SP.getUserId().equals(json.optString("userID"))) {
                            String act = jsonObject.optString("act");
                            if ("setRoomNav".equals(act)) {//切换导学模式
                                // An empty roomNav hides all fragments, and "tabs" opens the
                                // whiteboard on the UI thread. Other values are ignored.
                                if ("".equals(jsonObject.optString("roomNav"))) {
                                    //视频模式
                                    LogUtils.i("`1111视频模式");
                                    homeActivity.videoFragment.hideAllFragment();
                                } else if ("tabs".equals(jsonObject.optString("roomNav"))) {
                                    LogUtils.i("`11111白板模式");
                                    //白板模式
                                    homeActivity.runOnUiThread(() -> homeActivity.initWhiteBoard());
                                }
                            } else if ("setVideosLayout".equals(act)) {
                                //视频布局
                                if (!ConstUtil.isAio() && !ConstUtil.isReverse()) {
                                    // The layout is applied only when neither ConstUtil.isAio()
                                    // nor ConstUtil.isReverse() is true and the room's
                                    // onlyMixedStream is not "1".
                                    if (!"1".equals(homeActivity.jsonRoom.optString("onlyMixedStream"))) {
                                        homeActivity.setVideosLayout(jsonObject);
                                    }
                                }
                            } else if ("dragVideo".equals(act)) {
                                //拖拽 不处理
                            } else if ("setTab".equals(act)) {
                                //切换屏显内容图层
                                String tab = jsonObject.optString("tab");
                                // The tab value chooses the layer: "ss" calls initShareScreen,
                                // "hw" initHandwrite, "pl" initPlayer and "" initWhiteBoard, and
                                // any other value is ignored. Unlike setRoomNav, initWhiteBoard is
                                // called directly here, not through runOnUiThread.
                                if ("ss".equals(tab)) {
                                    //开启共享
                                    homeActivity.initShareScreen();
                                } else if ("hw".equals(tab)) {
                                    //开启手写板
                                    homeActivity.initHandwrite();
                                } else if ("pl".equals(tab)) {
                                    //开启多媒体
                                    homeActivity.initPlayer();
                                } else if ("".equals(tab)) {
                                    //开启白板
                                    LogUtils.i("`11111白板模式");
                                    homeActivity.initWhiteBoard();
                                }
                            } else if ("scrollX".equals(act)) {
                                //白板滑动右拖滚动条
                                homeActivity.videoFragment.doJs("setWbScrollX", jsonObject);
                            } else if ("scrollY".equals(act)) {
                                //白板滑动下拖滚动条
                                homeActivity.videoFragment.doJs("setWbScrollY", jsonObject);
                            } else if ("pointerXY".equals(act)) {
                                //白板激光笔
                                homeActivity.videoFragment.doJs("setWbPointer", jsonObject);
                            }
                        }
                    }
                }
            } else if (cmd.equals("pullStream")) {//监听业务流
                // getJSONObject throws JSONException when "o" is missing, which ends the dispatch.
                // add and del both go to pullStreamListAddDel, which gets the object with its act
                // inside. Other acts are ignored.
                JSONObject jsonObject = json.getJSONObject("o");
                if (jsonObject != null) {
                    String act = jsonObject.optString("act");
                    if (act.equals("add")) {
                        //添加业务流
                        homeActivity.pullStreamListAddDel(jsonObject);
                    } else if (act.equals("del")) {
                        //删除业务流
                        homeActivity.pullStreamListAddDel(jsonObject);
                    }
                }
            } else if ("sipStream".equals(cmd)) {//监听sip流
                // The fragment sees every sipStream message first. On del, an existing
                // sipMixedSubscription is stopped and the field set to null. This whole part is
                // skipped when videoFragment is null.
                if (homeActivity.videoFragment != null) {
                    homeActivity.videoFragment.sipStream(json);
                    JSONObject jsonSip = json.optJSONObject("o");
                    if ("del".equals(jsonSip.optString("act"))) {
                        //推流结束   stop订阅业务流
                        if (homeActivity.sipMixedSubscription != null) {
                            homeActivity.sipMixedSubscription.stop();
                            homeActivity.sipMixedSubscription = null;
                        }
                    }
                }
                // The room copy is updated even without a fragment. add records the stream's id as
                // sipVID plus sipUID, sipOID and sipCall, and del sets all four to "".
                JSONObject jsonObject = json.getJSONObject("o");
                if (jsonObject != null) {
                    if ("add".equals(jsonObject.optString("act"))) {
                        //监听到sip推流 记录sip信息
                        homeActivity.jsonRoom.put("sipVID", jsonObject.optString("id"));
                        homeActivity.jsonRoom.put("sipUID", jsonObject.optString("sipUID"));
                        homeActivity.jsonRoom.put("sipOID", jsonObject.optString("sipOID"));
                        homeActivity.jsonRoom.put("sipCall", jsonObject.optString("sipCall"));
                    } else if ("del".equals(jsonObject.optString("act"))) {
                        //推流结束   清空sip信息
                        homeActivity.jsonRoom.put("sipVID", "");
                        homeActivity.jsonRoom.put("sipUID", "");
                        homeActivity.jsonRoom.put("sipOID", "");
                        homeActivity.jsonRoom.put("sipCall", "");
                    }
                }
            } else if ("beat".equals(cmd)) {
                //  处理主坐席掉线 用户同步问题
                JSONObject jsonBeat = json.getJSONObject("o");
                if (jsonBeat != null) {
                    JSONObject jsonObject = jsonBeat.optJSONObject("user");
                    // The user object under o.user is parsed with gson into UsersBean. It is added
                    // only when no entry in mListUser has the same id.
                    UsersBean bean = homeActivity.gson.fromJson(jsonObject.toString(), UsersBean.class);
                    boolean find = false;
                    for (int y = 0; y < homeActivity.mListUser.size(); y++) {
                        if (bean.getId().equals(homeActivity.mListUser.get(y).getId())) {
                            find = true;
                            break;
                        }
                    }
                    // Before appending, the first usersBeanList entry with that id is removed, so
                    // the new bean replaces it instead of sitting next to it. Example: mListUser
                    // holds A and B and a beat for C arrives; C is appended to both lists, onJoin
                    // gets the three users and initNumBer gets 3. A beat for A changes nothing.
                    if (!find) {
                        for (int y = 0; y < homeActivity.usersBeanList.size(); y++) {
                            if (bean.getId().equals(homeActivity.usersBeanList.get(y).getId())) {
                                homeActivity.usersBeanList.remove(y);
                                break;
                            }
                        }
                        homeActivity.mListUser.add(bean);
                        homeActivity.usersBeanList.add(bean);
                        homeActivity.videoFragment.onJoin(homeActivity.mListUser);
                        homeActivity.initNumBer(homeActivity.mListUser.size());
                    }
                }
            } else if ("getVideoStatus".equals(cmd)) {
                //获取媒体文件的进度和播放状态  并回传
                JSONObject jsonVideo = json.getJSONObject("o");
                if (jsonVideo != null) {
                    // Only the user named by targetID answers. It sends its state back with the
                    // requester's userID as the new targetID.
                    if (homeActivity.jsonUser.optString("id").equals(jsonVideo.optString("targetID")) && homeActivity.jsonRoom.optString("plFile") != null) {
                        JSONObject jsonPlayer = new JSONObject();
                        // Without a player the reply reports played true and position 0. The position
                        // is in whole seconds, as setVideoStatus reads it.
                        boolean played = true;
                        long currentTime = 0;
                        try {
                            SimpleExoPlayer player = homeActivity.videoFragment.getPlayer();
                            if (player != null) {
                                played = player.getPlayWhenReady();
                                // Integer division drops the fraction, so a position of 83,900 ms
                                // is sent as 83.
                                currentTime = player.getCurrentPosition() / 1000;
                            }
                            jsonPlayer.put("targetID", jsonVideo.optString("userID"));
                            jsonPlayer.put("played", played);
                            jsonPlayer.put("currentTime", currentTime);
                            homeActivity.sendCmd("setVideoStatus", jsonPlayer);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("setVideoStatus".equals(cmd)) {
                //设置进度 和播放状态  针对延迟问题提前补偿1500
                JSONObject jsonVideo = json.getJSONObject("o");
                if (jsonVideo != null) {
                    if (homeActivity.jsonUser.optString("id").equals(jsonVideo.optString("targetID")) && homeActivity.jsonRoom.optString("plFile") != null) {
                        // The incoming seconds are turned back into milliseconds plus 1500.
                        // Example: currentTime 83 gives an initPlayerTime of 84,500. optBoolean
                        // makes a missing played value false.
                        homeActivity.initPlayerTime = jsonVideo.optLong("currentTime") * 1000L + 1500;
                        homeActivity.initPlayerPlayed = jsonVideo.optBoolean("played");
                    }
                }
            } else if ("setVideoTime".equals(cmd)) {
                //实施控制媒体文件的播放状态
                JSONObject jsonVideo = json.getJSONObject("o");
                if (jsonVideo != null) {
                    // The user who sent setVideoTime is skipped, and the others seek within the
                    // player's current window. Example: currentTime 83 seeks to 83,500 ms. Nothing
                    // happens when the fragment has no player.
                    if (homeActivity.jsonRoom.optString("plFile") != null && !homeActivity.jsonUser.optString("id").equals(jsonVideo.optString("userID"))) {
                        SimpleExoPlayer player = homeActivity.videoFragment.getPlayer();
                        if (player != null) {
                            long currentTime = jsonVideo.optLong("currentTime") * 1000L + 500;
                            player.seekTo(player.getCurrentWindowIndex(), currentTime);
                        }
                    }
                }
            } else if ("cmdGroup".equals(cmd)) {
                //分组
                JSONObject jsonGroupCmd = json.getJSONObject("o");
                if (jsonGroupCmd != null) {
                    // start stores groupList, which optJSONArray leaves null when it is missing or
                    // not an array. It then sets the grouping flag and calls checkJoinGroup.
                    // changeMore runs only while videoMoreDialog exists.
                    if ("start".equals(jsonGroupCmd.optString("act"))) {//开始分组
                        homeActivity.groupList = jsonGroupCmd.optJSONArray("groupList"); //分组信息

                        SP.saveGroupingFlag(true);
                        if (homeActivity.videoMoreDialog != null) {
                            homeActivity.changeMore(homeActivity.jsonRoom);
                        }
                        homeActivity.checkJoinGroup();

                    } else if ("end".equals(jsonGroupCmd.optString("act"))) {  //结束分组
                        // end stops the group timer and clears the flag for every receiver. The
                        // backHost test below also needs a non-empty gID.
                        homeActivity.stopGroupTime();
                        SP.saveGroupingFlag(false);
                        if (homeActivity.videoMoreDialog != null) {
                            homeActivity.changeMore(homeActivity.jsonRoom);
                        }
                        //结束分组通知
                        if (!"".equals(homeActivity.jsonRoom.optString("gID"))) {
                            // When grouping ends, a user in a sub-room (current room id differs
                            // from the stored gID) goes back to the host.
                            if (!homeActivity.jsonRoom.optString("id").equals(homeActivity.jsonRoom.optString("gID"))) {
                                homeActivity.backHost();
                            }
                        }
                    } else if ("gb".equals(jsonGroupCmd.optString("act"))) {//广播消息
                        //不处理
                    } else if ("getPullGroupUserList".equals(jsonGroupCmd.optString("act"))) {//拉取分配分组
                        //不处理
                    } else if ("sendPullGroupUser".equals(jsonGroupCmd.optString("act"))) {//回馈_主持人指定分配
                        // getJSONObject throws when "group" or "user" is missing, which ends the
                        // dispatch. When the named user is this client, joinGroup is called with
                        // the group. For anyone else, that group's user list is updated.
                        JSONObject jsonGroup = jsonGroupCmd.getJSONObject("group"); //分配到指定分组
                        JSONObject jsonUser = jsonGroupCmd.getJSONObject("user"); //分配人员
                        if (jsonGroup != null && homeActivity.jsonUser.optString("id").equals(jsonUser.optString("id"))) {
                            homeActivity.joinGroup(jsonGroup);
                        } else {
                            homeActivity.updateGroupUserList(jsonGroupCmd.optString("groupID"), jsonUser);
                        }
                    } else if ("sendMoveUserGroup".equals(jsonGroupCmd.optString("act"))) {//回馈_用户点击加入分组 主持人审批后的指定
                        // Same split as sendPullGroupUser, with a toast added for the moved user.
                        JSONObject jsonGroup = jsonGroupCmd.getJSONObject("group"); //分配到指定分组
                        JSONObject jsonUser = jsonGroupCmd.getJSONObject("user"); //分配人员
                        //回馈 分组信息 单个用户json
                        if (jsonGroup != null && homeActivity.jsonUser.optString("id").equals(jsonUser.optString("id"))) {
                            homeActivity.joinGroup(jsonGroup);//进行跳转分组房间
                            homeActivity.showToast(homeActivity.getString(R.string.group_you_move_group));
                        } else {
                            //服务器广播单个组的回馈
                            homeActivity.updateGroupUserList(jsonGroupCmd.optString("groupID"), jsonUser);
                        }
                    } else if ("removeGroupUser".equals(jsonGroupCmd.optString("act"))) {//移除分组用户
                        // getString throws when userID is missing. removeGroupUserList runs for
                        // every receiver, not only for the removed user.
                        String removedUserID = jsonGroupCmd.getString("userID"); //单个用户
                        //移除单个用户
                        homeActivity.removeGroupUserList(removedUserID);
                        // The removed user is notified and, when in a sub-room (current room id
                        // differs from gID), sent back to the host.
                        if (homeActivity.jsonUser.optString("id").equals(removedUserID)) {
                            homeActivity.showToast(homeActivity.getString(R.string.group_you_remove_group));
                            if (!"".equals(homeActivity.jsonRoom.optString("gID"))) {
                                if (!homeActivity.jsonRoom.optString("id").equals(homeActivity.jsonRoom.optString("gID"))) {
                                    homeActivity.backHost();
                                }
                            }
                        }
                    } else if ("recallGroup".equals(jsonGroupCmd.optString("act"))) {
                        //撤回分组
                        String groupID = jsonGroupCmd.getString("groupID");
                        // Every receiver updates the group state. Only users whose current room id
                        // equals the recalled groupID get the toast and backHost, and unlike end
                        // and removeGroupUser there is no gID test here.
                        homeActivity.recallGroupList(groupID); //撤回分组状态更新
                        if (homeActivity.jsonRoom.optString("id").equals(groupID)) {//撤销的人跳转主持人
                            homeActivity.showToast(homeActivity.getString(R.string.group_you_recall_group));
                            homeActivity.backHost();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught. The effects of any steps that ran before the throw
            // stay in place.
            e.printStackTrace();
        }
    }
}
