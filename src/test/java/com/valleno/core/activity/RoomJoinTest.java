/*
 * Checks what a member sees on joining a room served by the stub server: the title with its
 * counts, the running clock line, the stored layout, remote streams and the live participant list.
 * It also checks that hidden users stay out of a non-admin's view. A host Peer changes room
 * settings before the app joins, so those settings are already in place when it arrives.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valleno.core.R;
import com.valleno.core.utils.common.SP;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomJoinTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void joinShowsTheRoomItsClockAndItsLayoutAndJoinsTheConference() throws Exception {
        // The host sets videosLayout before alice joins, so the app gets it with the room at join
        // time.
        try (Peer host = Peer.login(server.address, "1004", "host", "host123").join()) {
            host.sendCmd("editRoom", o("videosLayout", "8"));
            AppDriver driver = new AppDriver();
            HomeActivity home = InRoom.join(driver, server, "1004", "alice", "alice123");
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).equals("Guest Hall(2/100)")
                    && text(home, R.id.tv_center).matches("Room ID: 1004 \\| 00:00:\\d\\d")));
            // The clock line is read once and must later differ, which proves it keeps ticking.
            String clock = text(home, R.id.tv_center);
            assertTrue(driver.runUntil(10000, () -> !text(home, R.id.tv_center).equals(clock)));
            // After the room's videosLayout 8, getLayout(4) must return 6.
            assertEquals(6, SP.getLayout(4));
            // Publishing from the host must add exactly one entry to remoteStreamsList.
            host.publish("v");
            assertTrue(driver.runUntil(10000, () -> home.remoteStreamsList.size() == 1));
        }
    }

    @Test
    public void participantsComeAndGoInTheListAndTheCount() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        // Opening the user list puts participant names into clContentLeft, where the checks below
        // read them.
        home.findViewById(R.id.iv_user_list).performClick();
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).endsWith("(2/20)")
                    && AppDriver.texts(home.videoFragment.clContentLeft).contains("Bob")));
            // a beat names a participant the list lacks: it is added
            bob.sendCmd("beat", o("user", o("id", "299", "name", "Carol", "userType", "isUser")));
            // Carol stays after bob leaves, so the count later drops from 3 to 2, not to 1.
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).endsWith("(3/20)")
                    && AppDriver.texts(home.videoFragment.clContentLeft).contains("Carol")));
        }
        // Leaving the try block ends bob's session, so the count and the list must both lose him.
        assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).endsWith("(2/20)")
                && !AppDriver.texts(home.videoFragment.clContentLeft).contains("Bob")));
    }

    @Test
    public void hiddenUsersAreNotShownToANonAdmin() throws Exception {
        try (Peer host = Peer.login(server.address, "1002", "host", "host123").join()) {
            // hideUsers is set before alice joins; the host seeing bob's onJoin marks the point by
            // which alice would also have heard of him.
            host.sendCmd("editRoom", o("hideUsers", "1"));
            AppDriver driver = new AppDriver();
            HomeActivity home = InRoom.join(driver, server, "1002", "alice", "alice123");
            try (Peer bob = Peer.login(server.address, "1002", "bob", "bob1234").join()) {
                assertTrue(driver.runUntil(10000, () -> host.got("onJoin", "Bob")));
                // For her the title shows no count, the user-list button is GONE and the list
                // stays empty.
                assertEquals("Open Lobby", text(home, R.id.tv_title_num));
                assertEquals(View.GONE, home.findViewById(R.id.iv_user_list).getVisibility());
                assertEquals(0, home.videoFragment.getUserList().size());
            }
        }
    }
}
