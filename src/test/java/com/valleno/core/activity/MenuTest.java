/*
 * Tests the "more" menu of a joined HomeActivity through the InRoom helpers. It checks which items
 * open which panels, which items the room's keys mark disabled, and what the setting switches and
 * the photograph item send to the server. disabled reads the menu adapter's data to list the
 * disabled keys. Bob, a second participant, feeds room edits in and records what the app sends
 * out.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.drawable;
import static com.valleno.core.activity.InRoom.menu;
import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.openMenu;
import static com.valleno.core.activity.InRoom.panelTitle;
import static com.valleno.core.activity.InRoom.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.valleno.core.R;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.utils.camera.CameraActivity;
import com.valleno.core.utils.common.SP;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The "more" menu (VideoMoreDialog) as HomeActivity opens it from the right button. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * JUnit builds a new instance for each test, so each test gets its own driver; home is set by
     * that test's join and read by leave.
     */
    private final AppDriver driver = new AppDriver();
    private HomeActivity home;

    /** Leaves the room, so the next test's user is not a repeat of this one. */
    @After
    public void leave() {
        // home stays null if a test failed before joining, and then there is nothing to close.
        if (home != null) {
            home.finish();
            // Running the driver for 300 ms lets the finish go through before the next test joins.
            driver.run(300);
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> disabled(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Items of type 1 are the disabled ones; their getUrl value is the menu key that the
        // expected lists compare against.
        for (VideoMoreBean bean : ((BaseQuickAdapter<VideoMoreBean, ?>) rv.getAdapter()).getData()) {
            if (bean.getType() == 1) {
                out.add(bean.getUrl());
            }
        }
        return out;
    }

    @Test
    public void itemsOpenTheirPanelsAndADisabledItemDoesNothing() throws Exception {
        home = InRoom.join(driver, server, "1001", "host", "host123");
        // An active screen share, a handwriting owner, a player file and a review URL, plus the
        // grouping flag set next, give the ss, hw, pl, reviewMeetingURL and group items something
        // to open.
        home.jsonRoom.put("ssUserID", "203").put("hwUID", "203").put("plFile", "https://x/a.mp4");
        home.reviewMeetingURL = "https://x/review";
        SP.saveGroupingFlag(true);
        String[][] items = {{"whiteboard", "Whiteboard"}, {"chat", "Chat"}, {"file", "Whiteboard"},
                {"roomSetting", "Room settings"}, {"note", "Note"}, {"rollcall", "Roll call"}, {"vote", "Vote"},
                {"polling", "Polling"}, {"pull", "Pull streams"}, {"push", "Push stream"}, {"ss", "Screen share"},
                {"hw", "Handwriting"}, {"pl", "Player"}, {"horn", "Horn"}, {"limitFeedback", "Feedback"},
                {"reviewMeetingURL", "Review meeting"}, {"group", "Groups"}};
        // Every item must open a panel with the given title rather than a dialog; "file" lands in
        // the Whiteboard panel, and hideAllFragment clears the panel before the next item.
        for (String[] item : items) {
            menu(driver, home, item[0]);
            assertNull(item[0], driver.dialog());
            assertEquals(item[0], item[1], panelTitle(home));
            home.videoFragment.hideAllFragment();
        }
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            RecyclerView rv = openMenu(driver, home);
            // limitPullStream from bob disables the pull item, which shows as an alpha below 1 on
            // its row.
            bob.sendCmd("editRoom", o("limitPullStream", "1"));
            // home.back holds the item keys in adapter order, so the index of a key is its row
            // position.
            int pull = Arrays.asList(home.back).indexOf("pull");
            assertTrue(driver.runUntil(10000, () -> rv.findViewHolderForAdapterPosition(pull) != null
                    && rv.findViewHolderForAdapterPosition(pull).itemView.getAlpha() < 1));
            tapMenuItem(driver, home, rv, "pull");
            // The tap leaves the menu dialog up and opens no panel.
            assertTrue(driver.dialog() != null && home.videoFragment.isImmobilization() == null);

            // The direct item toggles the host seat for 201: if 201 already holds it the expected
            // hostID is "", otherwise "201".
            String seat = "201".equals(SP.getHostId()) ? "" : "201";
            tapMenuItem(driver, home, rv, "direct");
            assertTrue(driver.runUntil(10000, () -> bob.got("editRoom", "\"userID\":\"201\",\"hostID\":\"" + seat + "\"")));
        }
    }

    @Test
    public void roomKeysDisableTheirItems() throws Exception {
        home = InRoom.join(driver, server, "1001", "alice", "alice123");
        // For alice, with no room keys set, these eight items start disabled.
        assertEquals(Arrays.asList("sipSetting", "ss", "hw", "pl", "horn", "reviewMeetingURL", "group", "mvs"),
                disabled(openMenu(driver, home)));
        driver.dialog().dismiss();

        String[] limits = {"limitRoomSetting", "limitSetting", "limitNote", "limitUserInfo", "limitEditPassword",
                "limitRollcall", "limitVote", "limitPolling", "limitPullStream", "limitPushStream", "limitPhotograph",
                "hideFile", "hideMessage", "hideLimitHost", "limitFeedback"};
        for (String key : limits) {
            home.jsonRoom.put(key, "1");
        }
        // appRecord "0" with limitRecord "1" adds appRecord to the list. The active share, player
        // file, handwriting session and monitorModelOne "1" take ss, pl, hw and mvs out of it.
        home.jsonRoom.put("appRecord", "0").put("limitRecord", "1").put("ssUserID", "203").put("plFile", "a.mp4")
                .put("hwSID", "s1").put("monitorModelOne", "1");
        assertEquals(Arrays.asList("chat", "file", "roomSetting", "setting", "sipSetting", "note", "userInfo",
                "password", "rollcall", "vote", "polling", "pull", "push", "photograph", "direct", "horn",
                "limitFeedback", "reviewMeetingURL", "appRecord", "group"), disabled(openMenu(driver, home)));
        driver.dialog().dismiss();

        // wbOnly disables setting, pull, push, polling, appRecord and mvs even with
        // limitPullStream cleared; chat and pl stay enabled.
        home.jsonRoom = new JSONObject(home.jsonRoom.toString()).put("wbOnly", "1").put("limitPullStream", "0")
                .put("hideMessage", "0").put("appRecord", "").put("monitorModelOne", "0");
        List<String> wbOnly = disabled(openMenu(driver, home));
        assertTrue(wbOnly.containsAll(Arrays.asList("setting", "pull", "push", "polling", "appRecord", "mvs")));
        assertTrue(!wbOnly.contains("chat") && !wbOnly.contains("pl"));
    }

    @Test
    public void settingSwitchesReachTheServerAndTheMic() throws Exception {
        home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            menu(driver, home, "setting");
            Dialog settings = driver.dialog();
            Switch video = settings.findViewById(R.id.sw_video);
            Switch audio = settings.findViewById(R.id.sw_audio);
            assertTrue(video.isChecked() && audio.isChecked());
            // Alice is user 202. Switching video off must send publishVideo "0" for her. Switching
            // audio off must send publishAudio "0", store it in SP and change the mic icon to its
            // off drawable.
            video.performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("editUser", "\"userID\":\"202\"", "\"publishVideo\":\"0\"")));
            audio.performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("editUser", "\"userID\":\"202\"", "\"publishAudio\":\"0\"")));
            assertTrue(driver.runUntil(10000, () -> !SP.getPublishAudio()));
            assertTrue(driver.runUntil(10000, () -> drawable(home.findViewById(R.id.iv_mic)) == R.drawable.mhd_btn_mic_0));
        }
    }

    @Test
    public void photographUploadsThePictureAndAnnouncesItAsAFile() throws Exception {
        home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            menu(driver, home, "photograph"); // the camera screen asks the system's camera, which gives a photo
            // The event text escapes each slash as "\/", so the server URL is escaped the same way
            // before the upload path is matched.
            assertTrue(driver.runUntil(10000, () -> bob.got("\"cmd\":\"file\"", "\"act\":\"add\"",
                    "\"url\":\"" + server.url().replace("/", "\\/") + "\\/upload\\/", ".jpg")));
            // After the upload the camera screen is gone and home is back in front.
            assertTrue(driver.runUntil(10000, () -> driver.foreground() == home && driver.find(CameraActivity.class) == null));
        }
    }
}
