/*
 * Covers going on and off the mic with the camera button, and what a publication drives: mic,
 * speaker and camera switches, remote settings and the mic queue. goOnMic taps the camera button
 * and waits for a local publication plus the "mhd_btn_cam_1" tag, returning the publication id.
 * The tests check the server's record through InRoom.stream, which yields null once a stream is
 * unpublished, and check peers through got. Some steps need spacing: 1600 ms between publish
 * requests for rpV's limit and 1000 ms between camera switches. Queue tests use rooms 1002 and
 * 1003 with the client joined after the peers.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.drawable;
import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;

import com.valleno.core.R;
import com.valleno.core.utils.common.SP;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Going on and off the mic, mic/speaker/camera switches, and the mic queue. */
@RunWith(RobolectricTestRunner.class)
public class MediaMicTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    /** Taps the camera button and waits until the camera is published. */
    private static String goOnMic(AppDriver driver, HomeActivity home) {
        home.iv_camera.performClick();
        // The button's tag holds its on/off state, "mhd_btn_cam_1" on and "mhd_btn_cam_0" off; the
        // tests read it instead of the image.
        assertTrue(driver.runUntil(10000, () -> home.localPublication != null && "mhd_btn_cam_1".equals(home.iv_camera.getTag())));
        return home.localPublication.id();
    }

    @Test
    public void cameraButtonGoesOnAndOffTheMicAndServerDownMicTakesItDown() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            String sn = goOnMic(driver, home);
            // bob must see an editUser setting onMic "2" that also names the new stream id.
            assertTrue(driver.runUntil(10000, () -> bob.got("editUser", "\"onMic\":\"2\"", sn)));
            JSONObject info = stream(server, home, sn).getJSONObject("info");
            // The published stream is placed in the "common" view and carries her userName as an
            // attribute.
            assertEquals("common", info.getJSONArray("inViews").getString(0));
            assertEquals("Alice", info.getJSONObject("attributes").getString("userName"));
            // the conference announces her own stream to her too: her label in the mix says it is hers
            assertTrue(driver.runUntil(10000, () -> ("Alice" + home.getString(R.string.my)).contentEquals(MediaMixedViewTest.label(home, 1).getText())));

            home.iv_camera.performClick();
            // The second tap unpublishes: bob sees onMic "0", the server no longer has the stream
            // and the tag is back to off.
            assertTrue(driver.runUntil(10000, () -> bob.got("editUser", "\"onMic\":\"0\"") && stream(server, home, sn) == null
                    && "mhd_btn_cam_0".equals(home.iv_camera.getTag())));

            driver.run(1600); // rpV takes one request per 1.5 s
            String sn2 = goOnMic(driver, home);
            // Each publication gets a new id, so the old one cannot be mistaken for the new one.
            assertNotEquals(sn, sn2);
            // A downMic command from a peer takes her off the mic as fully as her own tap does.
            bob.sendUserCmd("cmdUser", "202", o("act", "downMic"));
            assertTrue(driver.runUntil(10000, () -> stream(server, home, sn2) == null && home.localPublication == null
                    && "mhd_btn_cam_0".equals(home.iv_camera.getTag())));

            // she went off the mic herself before; a reconnect in a polling room that lists her puts her back on
            bob.sendCmd("editRoom", o("pollingFlag", "1", "fixedUserIDs", "203,202"));
            driver.run(1600);
            // Only after the polling list naming her ("203,202") and the reconnect command does a
            // publication reappear.
            bob.sendCmd("cmdRoom", o("act", "reConnRoom"));
            assertTrue(driver.runUntil(10000, () -> home.localPublication != null));
        }
    }

    @Test
    public void micSpeakerAndCameraSwitchActOnThePublicationAndTheMixedSubscription() throws Exception {
        // Two shadow cameras are registered, each named by the string of its facing constant, so
        // the capturer's camera name shows which way it faces.
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera(String.valueOf(facing), c);
        }
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "bob", "bob1234");
        String sn = goOnMic(driver, home);
        // Publishing picks the front camera.
        assertEquals(String.valueOf(CameraCharacteristics.LENS_FACING_FRONT), home.capturer.getCameraNameNo());

        home.findViewById(R.id.iv_mic).performClick();
        // The mic tap sets muted.audio on the server's record of her stream, and a second tap
        // clears it; the icon follows each time.
        assertTrue(driver.runUntil(10000, () -> stream(server, home, sn).optJSONObject("muted").optBoolean("audio")));
        assertEquals(R.drawable.mhd_btn_mic_0, drawable(home.findViewById(R.id.iv_mic)));
        home.findViewById(R.id.iv_mic).performClick();
        assertTrue(driver.runUntil(10000, () -> !stream(server, home, sn).optJSONObject("muted").optBoolean("audio")));
        assertEquals(R.drawable.mhd_btn_mic_1, drawable(home.findViewById(R.id.iv_mic)));

        assertTrue(driver.runUntil(10000, () -> home.mixedSubscription != null));
        // The mixed stream's id is kept for looking up her subscription to it on the server.
        String mixed = home.mixedStream.id();
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        home.findViewById(R.id.iv_speaker).performClick();
        // The speaker tap mutes audio on her own subscription to the mix; the match includes the
        // subscription id, so only that entry counts. It also mutes STREAM_VOICE_CALL locally.
        assertTrue(driver.runUntil(10000, () -> stream(server, home, mixed).optJSONArray("subscriptions").toString()
                .contains("\"id\":\"" + home.mixedSubscription.id + "\",\"muted\":{\"audio\":true}")));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
        assertEquals(R.drawable.mhd_btn_speaker_0, drawable(home.findViewById(R.id.iv_speaker)));
        home.findViewById(R.id.iv_speaker).performClick();
        assertTrue(driver.runUntil(10000, () -> stream(server, home, mixed).optJSONArray("subscriptions").toString()
                .contains("\"muted\":{\"audio\":false}")));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));

        driver.run(1000); // the switch takes one tap per second
        home.findViewById(R.id.iv_switch_camera).performClick();
        // The switch moves to the back camera and clears isCameraFront.
        assertEquals(String.valueOf(CameraCharacteristics.LENS_FACING_BACK), home.capturer.getCameraNameNo());
        assertFalse(home.isCameraFront);
    }

    @Test
    public void remoteSettingsAreReportedChangedAndRepublished() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            String sn = goOnMic(driver, home);
            host.sendUserCmd("cmdUser", "202", o("act", "remoteSetting"));
            // The expected report is built from the values SP stores, with "KB/S" stripped from
            // kbps; sfbl and skbps are expected as 1280x720 and 192.
            String report = "\"fr\":\"" + SP.getRate() + "\",\"fbl\":\"" + SP.getHW() + "\",\"kbps\":\"" + SP.getKB().replace("KB/S", "") + "\",\"sfbl\":\"1280x720\",\"skbps\":\"192\"";
            assertTrue(driver.runUntil(10000, () -> host.got("getRemoteSetting", report, "\"publishVideo\":\"1\"")));

            driver.run(1600); // rpV takes one request per 1.5 s
            host.sendUserCmd("cmdUser", "202", o("act", "setRemoteSetting", "fr", "15", "fbl", "1280x720",
                    "kbps", "800", "sfbl", "1920x1080", "skbps", "1000", "publishVideo", "0", "publishAudio", "1"));
            // setRemoteSetting republishes: the old stream disappears from the server and a
            // publication with a new id takes its place.
            assertTrue(driver.runUntil(10000, () -> stream(server, home, sn) == null && home.localPublication != null
                    && !sn.equals(home.localPublication.id())));
            JSONObject info = stream(server, home, home.localPublication.id()).getJSONObject("info");
            // publishVideo "0" turns into video false, kbps "800" into maxBitrate 800, and the
            // codec is H264.
            assertEquals("{\"audio\":true,\"video\":false,\"videoCodec\":\"H264\",\"maxBitrate\":800}", info.getJSONObject("media").toString());
            assertEquals("1280x720", info.getJSONObject("attributes").getString("fbl"));
            host.sendUserCmd("cmdUser", "202", o("act", "remoteSetting"));
            // A second query reports back exactly the values that were set.
            assertTrue(driver.runUntil(10000, () -> host.got("getRemoteSetting", "\"fr\":\"15\",\"fbl\":\"1280x720\",\"kbps\":\"800\",\"sfbl\":\"1920x1080\",\"skbps\":\"1000\"", "\"publishVideo\":\"0\"")));
        }
    }

    @Test
    public void aQueueingRoomSendsTheUserToTheQueue() throws Exception {
        try (Peer guest = Peer.login(server.address, "1002", null, null).join()) {
            guest.sendCmd("editRoom", o("limitQueue", "0")); // autoMic stays "0"
            AppDriver driver = new AppDriver();
            HomeActivity home = InRoom.join(driver, server, "1002", "Vera", null);
            String me = home.jsonUser.optString("id");
            home.iv_camera.performClick();
            // In this room the camera tap only queues Vera: an editUser with onMic "1", a hand
            // icon and no publication.
            assertTrue(driver.runUntil(10000, () -> guest.got("editUser", me, "{\"onMic\":\"1\"}")));
            assertEquals(R.drawable.mhd_btn_hand, drawable(home.iv_camera));
            assertEquals(null, home.localPublication);
            home.iv_camera.performClick(); // leaves the queue
            assertTrue(driver.runUntil(10000, () -> guest.got("editUser", me, "\"onMic\":\"0\"")));
            assertEquals(R.drawable.mhd_btn_cam_0, drawable(home.iv_camera));
            guest.sendUserCmd("cmdUser", me, o("act", "queueMic"));
            // A queueMic command from a peer queues her again, this time marked first "1".
            assertTrue(driver.runUntil(10000, () -> guest.got("editUser", me, "\"onMic\":\"1\"", "\"first\":\"1\"")));
        }
    }

    @Test
    public void theHostsAutoMicCallsOnlyTheFirstQueuedUser() throws Exception {
        try (Peer alice = Peer.login(server.address, "1003", "alice", "alice123").join();
             Peer bob = Peer.login(server.address, "1003", "bob", "bob1234").join()) {
            AppDriver driver = new AppDriver();
            alice.sendCmd("editUser", o("onMic", "1"));
            // Waiting until bob sees alice's editUser fixes the queue order before bob queues.
            assertTrue(driver.runUntil(10000, () -> bob.got("editUser", "202"))); // alice queues first
            bob.sendCmd("editUser", o("onMic", "1"));
            HomeActivity home = InRoom.join(driver, server, "1003", "host", "host123");
            // The host's first queued user is alice, id "202", and only she gets an onMic cmdUser.
            assertEquals("202", home.getFirstQueue().getId());
            assertTrue(driver.runUntil(10000, () -> alice.got("cmdUser", "\"act\":\"onMic\"")));
            // Checked once, right after alice's command arrived.
            assertFalse(bob.got("cmdUser"));
        }
    }
}
