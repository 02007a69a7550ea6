/*
 * Drives a signed-in HomeActivity under Robolectric against a stub server and checks how room and
 * user commands change the screen, stored settings, camera control and the replies the app sends.
 * The commands come from a second logged-in Peer, or are handed straight to RoomCommandListener or
 * posted on the event bus. Each test joins a room through InRoom.join and opens the Peer in
 * try-with-resources, so its session ends with the block. After sending commands, the test polls
 * with driver.runUntil until its condition holds or ten seconds pass. Most conditions combine
 * several effects, so one wait covers every command sent before it.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.drawable;
import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.valleno.core.R;
import com.valleno.core.event.EventUserList;
import com.valleno.core.utils.common.SP;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;
import com.vhd.middleware.CameraManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RoomCommandTest {
    /**
     * One stub server serves every test in the class, so any state the server keeps carries from
     * one test to the next.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void commandsFromAPeerReachTheRoom() throws Exception {
        AppDriver driver = new AppDriver();
        // The app joins room 1001 as host, and bob is the second member whose commands its screen
        // must react to.
        HomeActivity home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            // The horn text must be spoken aloud: the condition waits until a TextToSpeech
            // instance exists and its last spoken text equals the sent string.
            bob.sendCmd("cmdRoom", o("act", "sendHorn", "type", "start", "horn", "Break in five minutes"));
            assertTrue(driver.runUntil(10000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                    && "Break in five minutes".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText())));

            // A call request must raise a dialog asking for agreement, post exactly one
            // notification and start the ring player; refusing with tv_no must send an onCallR
            // back to bob inside an onSendCmd message.
            bob.sendCmd("cmdRoom", o("act", "sendCall"));
            assertTrue(driver.runUntil(10000, () -> driver.dialog() != null));
            Dialog call = driver.dialog();
            assertTrue(AppDriver.texts(call.getWindow().getDecorView()).contains(home.getString(R.string.are_you_agree_call)));
            NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            assertTrue(home.mediaPlayer.isPlaying());
            call.findViewById(R.id.tv_no).performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("onSendCmd", "onCallR")));

            // These user commands are addressed to user 201, and the test expects this host app to
            // act on them: remote camera control and the serial-pipe list.
            bob.sendUserCmd("cmdUser", "201", o("act", "remotePtz"));
            bob.sendUserCmd("cmdUser", "201", o("act", "setRemotePtz", "cmd", "turn", "val", "left"));
            bob.sendUserCmd("cmdUser", "201", o("act", "setRemotePtz", "cmd", "zoom", "val", "big"));
            bob.sendUserCmd("cmdUser", "201", o("act", "getRemotePipe", "userName", "Bob",
                    "pipes", new JSONArray().put(o("name", "COM1", "port", "9600"))));
            // Turn left must become the camera's set_pantilt_left control and zoom big must become
            // set_zoom_tele; the pipe list must show as "COM1: 9600" in a dialog, and bob must get
            // a getRemotePtz reply containing 9600.
            assertTrue(driver.runUntil(10000, () -> bob.got("getRemotePtz", "9600")
                    && "set_pantilt_left".equals(CameraManager.getInstance().getCameraControl("pantilt-control-cmd"))
                    && "set_zoom_tele".equals(CameraManager.getInstance().getCameraControl("zoom-control-cmd"))
                    && driver.dialog() != null && AppDriver.texts(driver.dialog().getWindow().getDecorView()).contains("COM1: 9600")));

            // The current ConferenceInfo is kept so that the wait below can tell, by reference,
            // that reConnRoom built a new one instead of keeping the old one.
            ConferenceInfo joined = home.conferenceClient.info();
            bob.sendCmd("cmdRoom", o("act", "reConnRoom"));
            assertTrue(driver.runUntil(10000, () -> home.conferenceClient.info() != null && home.conferenceClient.info() != joined));
        }
    }

    /**
     * Alice joins room 1004 and the host edits the room; each editRoom field is checked on her
     * side, where she is user 202.
     */
    @Test
    public void editRoomAndHostSynChangeHostLimitsLayoutAndDissolveTheRoom() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1004", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1004", "host", "host123").join()) {
            // Naming 202 as host must store that id and show the share-video icon; an empty hostID
            // must hide the icon again.
            host.sendCmd("editRoom", o("hostID", "202"));
            assertTrue(driver.runUntil(10000, () -> "202".equals(SP.getHostId()) && home.iv_share_video.getVisibility() == View.VISIBLE));
            host.sendCmd("editRoom", o("hostID", ""));
            assertTrue(driver.runUntil(10000, () -> home.iv_share_video.getVisibility() == View.GONE));
            // Limiting all video and audio must switch local video off and make the app report
            // limitVideo and limitAudio as "1" through editUser; ledNote shows the marquee bar.
            host.sendCmd("editRoom", o("limitAllVideo", "1", "limitAllAudio", "1", "ledNote", "1", "roomNav", "tabs"));
            // The ninth panel title must appear among the video page's texts once roomNav is tabs.
            String whiteboard = home.getResources().getStringArray(R.array.mhd_fragment_panel_titles)[8];
            assertTrue(driver.runUntil(10000, () -> !SP.getVideo() && host.got("editUser", "\"limitVideo\":\"1\"") && host.got("editUser", "\"limitAudio\":\"1\"")
                    && home.findViewById(R.id.ll_marquee).getVisibility() == View.VISIBLE
                    && AppDriver.texts(home.videoFragment.getView()).contains(whiteboard)));
            // state 1 dissolves the room: the app must return to LoginActivity showing the
            // dissolveRoom string, and the host must see 202 leave.
            host.sendCmd("editRoom", o("state", "1"));
            assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof LoginActivity && host.got("onLeave", "\"202\"")));
            assertEquals(home.getString(R.string.dissolveRoom), text(driver.foreground(), R.id.tv_login_message));
        }
    }

    /**
     * Each editUser names a user id; only the ones for 202, alice, may change her own state, 201's
     * onMic must reach her user list, and 203's edits must leave her untouched.
     */
    @Test
    public void editUserChangesOnlyTheUserItNames() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1002", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1002", "host", "host123").join()) {
            host.sendUserCmd("editUser", "202", o("name", "Ally"));
            host.sendUserCmd("editUser", "203", o("name", "Robert", "limitAudio", "1"));
            host.sendUserCmd("editUser", "201", o("onMic", "2"));
            host.sendUserCmd("editUser", "202", o("publishAudio", "1"));
            // isForbidOpen is still true because the limitAudio sent to 203 did not apply here;
            // publishAudio 1 must show the mhd_btn_mic_1 drawable.
            assertTrue(driver.runUntil(10000, () -> "Ally".equals(SP.getNikeName()) && home.isForbidOpen
                    && drawable(home.findViewById(R.id.iv_mic)) == R.drawable.mhd_btn_mic_1
                    && home.videoFragment.getUserList().stream().anyMatch(u -> "201".equals(u.getId()) && "2".equals(u.getOnMic()))));
            // Turning publishAudio off must clear the stored flag and swap the icon to
            // mhd_btn_mic_0.
            host.sendUserCmd("editUser", "202", o("publishAudio", "0"));
            assertTrue(driver.runUntil(10000, () -> !SP.getPublishAudio() && drawable(home.findViewById(R.id.iv_mic)) == R.drawable.mhd_btn_mic_0));
            // Once her own audio is limited, isForbidOpen turns false, and a tap on the mic must
            // only raise the cannot_be_turned_on toast; run(200) gives the tap time to post it.
            host.sendUserCmd("editUser", "202", o("limitAudio", "1"));
            assertTrue(driver.runUntil(10000, () -> !home.isForbidOpen));
            home.findViewById(R.id.iv_mic).performClick();
            driver.run(200);
            assertEquals(home.getString(R.string.cannot_be_turned_on), driver.toasts.get(driver.toasts.size() - 1));
        }
    }

    /**
     * The host sends settings and player-sync commands to alice, 202, and the test checks both
     * what she stores and what she answers.
     */
    @Test
    public void userCommandsAnswerTheSenderAndSyncTheSettingsAndThePlayer() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1003", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1003", "host", "host123").join()) {
            // A setRemoteSetting for 202 must reach the stored settings: fbl becomes the
            // resolution, kbps 256 becomes "256KB/S" with the unit added, and publishVideo 0 turns
            // video off.
            host.sendUserCmd("cmdUser", "202", o("act", "setRemoteSetting", "fr", "15", "fbl", "640x480", "kbps", "256",
                    "sfbl", "1280x720", "skbps", "192", "publishVideo", "0", "publishAudio", "1", "publishEcho", "0"));
            assertTrue(driver.runUntil(10000, () -> "640x480".equals(SP.getHW()) && "256KB/S".equals(SP.getKB()) && !SP.getPublishVideo()));
            // a user command for another user changes nothing here
            new RoomCommandListener(home).call(o("cmd", "cmdUser", "userID", "203", "o", o("act", "setRemoteSetting", "fbl", "352x288")));
            // The listener runs on the test thread here, so the unchanged value can be checked at
            // once without a wait.
            assertEquals("640x480", SP.getHW());

            // A getVideoStatus from 201 must be answered with a setVideoStatus addressed back to
            // 201. The incoming setVideoStatus with currentTime 12 and played false must set the
            // static start time to 13500, that is 12 × 1000 + 1500, and clear the played flag.
            host.sendCmd("getVideoStatus", o("targetID", "202", "userID", "201"));
            host.sendCmd("setVideoStatus", o("targetID", "202", "currentTime", 12, "played", false));
            assertTrue(driver.runUntil(10000, () -> host.got("setVideoStatus", "\"targetID\":\"201\"")
                    && HomeActivity.initPlayerTime == 13500 && !HomeActivity.initPlayerPlayed));
            // A plFile URL on the stub server makes the fragment create its player; setVideoTime 3
            // must then put it at 3500, that is 3 × 1000 + 500.
            host.sendCmd("editRoom", o("plFile", server.url() + "/upload/film.mp4"));
            assertTrue(driver.runUntil(10000, () -> home.videoFragment.getPlayer() != null));
            host.sendCmd("setVideoTime", o("userID", "201", "currentTime", 3));
            assertTrue(driver.runUntil(10000, () -> home.videoFragment.getPlayer().getCurrentPosition() == 3500));
        }
    }

    /**
     * Checks when the video page lets room commands through, using its EnablerCmd and mixedSurface
     * flags.
     */
    @Test
    public void commandsPassTheGatesOnlyAsTheVideoPageAllows() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            // A sipStream add must record the stream id as sipVID in the room JSON.
            host.sendCmd("sipStream", o("act", "add", "id", "sip1", "sipUID", "7", "sipOID", "8", "sipCall", "100"));
            assertTrue(driver.runUntil(10000, () -> "sip1".equals(home.jsonRoom.optString("sipVID"))));

            // the app sends these itself (EventUserList 2); the room echoes them back in order
            home.videoFragment.EnablerCmd = false;
            EventBus.getDefault().post(new EventUserList(2, "", o("cmd", "editRoom", "o", o("note", "Dropped"))));
            EventBus.getDefault().post(new EventUserList(2, "", o("cmd", "editRoom", "eventName", "onRequestingMic", "o", o("note", "Asked"))));
            EventBus.getDefault().post(new EventUserList(2, "", o("cmd", "editRoom", "eventName", "onEndMic", "o", o("roomName", "Passed"))));
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).startsWith("Passed(")));
            assertFalse(text(home, R.id.tv_marquee).matches("Dropped|Asked"));

            // With mixedSurface on, an editRoom is dropped even though EnablerCmd is on.
            // host.got("Hidden") proves the note passed through the server, and the extra second
            // gives the app time to act on it before the marquee is checked.
            home.videoFragment.EnablerCmd = true;
            home.videoFragment.mixedSurface = true;
            host.sendCmd("editRoom", o("note", "Hidden"));
            assertTrue(driver.runUntil(10000, () -> host.got("Hidden")));
            driver.run(1000);
            // Clearing mixedSurface lets the next editRoom through again.
            home.videoFragment.mixedSurface = false;
            host.sendCmd("editRoom", o("roomName", "Shown"));
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).startsWith("Shown(")));
            assertFalse(text(home, R.id.tv_marquee).equals("Hidden"));
        }
    }

    /**
     * A kill or refusal aimed at alice, 202, must send her back to the login form with a message
     * naming the reason.
     */
    @Test
    public void refusalsSendTheUserBackToLoginWithTheReason() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            // A kill for 203 must not touch alice; the roomName change that follows shows she is
            // still handling commands.
            host.sendUserCmd("killUser", "203", o());
            host.sendCmd("editRoom", o("roomName", "Still here"));
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).startsWith("Still here(")));
            assertFalse(home.isFinishing());
            // A kill for her own id must show the killUser string on the login form and make the
            // host see her leave.
            host.sendUserCmd("killUser", "202", o());
            assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof LoginActivity && host.got("onLeave", "\"202\"")));
            assertEquals(home.getString(R.string.killUser), text(driver.foreground(), R.id.tv_login_message));
        }
        // Each refusal command, handed straight to the listener, must put on the login form the
        // string resource named exactly like the command. A command with no such string gives id
        // 0, and getString then throws.
        for (String cmd : new String[]{"errorAuth", "overAuthUser", "overRoomUser", "overRoomUser2", "expireAuth",
                "branchAuth", "limitApp", "lockRoom", "repeatUser"}) {
            new RoomCommandListener(home).call(o("cmd", cmd, "userID", "202"));
            int id = home.getResources().getIdentifier(cmd, "string", home.getPackageName());
            assertTrue(cmd, driver.runUntil(10000, () -> home.getString(id).equals(text(driver.foreground(), R.id.tv_login_message))));
        }
    }
}
