/*
 * Exercises HomeActivity's group (breakout room) handling end to end against a StubServer. A
 * second Peer logs in as host and sends cmdGroup commands. The app's moves are observed through
 * three things: the room id in home.jsonRoom, the title bar text, and the onLeave/onJoin events
 * the host receives for member "202", which the checks treat as the app's user. The groups()
 * helper builds the groupList payload, and inRoom() bundles the checks for being in a given room
 * after a given number of moves.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valleno.core.R;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * A class rule starts one StubServer for the whole class, so both tests share its address and
     * room "1001".
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    /** A group of the main room with its members; back to the main room after backIn ms (0: no back time). */
    static JSONArray groups(String main, String id, long backIn, String... members) throws Exception {
        // SimpleDateFormat uses the JVM's local time zone, so serverTime, startServerTime and
        // backServerTime are all local wall-clock strings.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray list = new JSONArray();
        for (String m : members) {
            list.put(o("id", m));
        }
        long now = System.currentTimeMillis();
        // The group has one entry with the given members. For example, with backIn 20000,
        // backServerTime is 20 s after serverTime; with backIn 0 it is "", so no automatic return
        // is scheduled.
        return new JSONArray().put(o("id", id, "gID", main, "gName", "Board Meeting", "name", "Group A", "waitToJoin", "0",
                "memberList", list, "serverTime", f.format(new Date(now)), "startServerTime", f.format(new Date(now)),
                "backServerTime", backIn > 0 ? f.format(new Date(now + backIn)) : ""));
    }

    @Test
    public void startingGroupsMovesTheUserAndTheBackTimeBringsThemBack() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            // the back time is far enough ahead for a slow move; the app counts from the group's serverTime,
            // so its countdown may run late by the move's time, never early
            long back = System.currentTimeMillis() + 20000;
            // One group holding member 202 starts with a 20 s back time.
            host.sendCmd("cmdGroup", o("act", "start", "groupList", groups("1001", "1001-g1", 20000, "202")));
            // The app must leave the main room, as seen by the host, load the group's id and show
            // the group title. The title "Group A(1/" shows the one member.
            assertTrue(driver.runUntil(20000, () -> host.got("onLeave", "\"202\"") && home.videoFragment.isVisible()
                    && "1001-g1".equals(home.jsonRoom.optString("id")) && text(home, R.id.tv_title_num).startsWith("Group A(1/")));
            // Opens the group panel so its countdown text can be read.
            home.initGroup();
            assertTrue(driver.runUntil(10000, () -> {
                // The countdown is parsed as "mm:ss"; for example, "00:18" gives 18 s, and any
                // other shape gives -1 and fails the check.
                String[] left = home.videoFragment.groupFragment.tvGroupTime.getText().toString().split(":");
                long shown = left.length == 2 ? Long.parseLong(left[0]) * 60 + Long.parseLong(left[1]) : -1;
                // The shown seconds must lie between 1 and 20 and be no more than 2 s below the
                // true time left, so a late countdown passes but an early one fails.
                return shown > 0 && shown <= 20 && shown >= (back - System.currentTimeMillis()) / 1000 - 2;
            }));
            // The timeout is the time left until the back time plus 20 s of slack for the move.
            assertTrue(driver.runUntil(back - System.currentTimeMillis() + 20000, () -> host.got("onJoin", "\"202\"")
                    && "1001".equals(home.jsonRoom.optString("id")) && text(home, R.id.tv_title_num).startsWith("Board Meet")));
            // Running 2 s more confirms that the app stays in the main room and does not bounce
            // back into the group.
            driver.run(2000);
            assertTrue("1001".equals(home.jsonRoom.optString("id")));
        }
    }

    @Test
    public void hostCommandsMoveUsersBetweenGroupsAndTheMainRoom() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            // backIn 0 gives no back time, so only host commands move the user in this test.
            JSONArray groups = groups("1001", "1001-g2", 0, "203");
            JSONObject group = groups.getJSONObject(0);
            host.sendCmd("cmdGroup", o("act", "start", "groupList", groups));
            // Pulling another user (204) into the group only grows the static
            // HomeActivity.groupList to two members; the app itself stays in the main room.
            host.sendCmd("cmdGroup", o("act", "sendPullGroupUser", "groupID", "1001-g2", "group", group, "user", o("id", "204")));
            assertTrue(driver.runUntil(10000, () -> HomeActivity.groupList != null
                    && HomeActivity.groupList.optJSONObject(0).optJSONArray("memberList").length() == 2));
            assertEquals("1001", home.jsonRoom.optString("id"));

            // Pulling 202 moves the app into the group: one leave from the main room and no join
            // back yet.
            host.sendCmd("cmdGroup", o("act", "sendPullGroupUser", "groupID", "1001-g2", "group", group, "user", o("id", "202")));
            assertTrue(driver.runUntil(15000, () -> inRoom(home, host, "1001-g2", 1)));
            // A recall brings the app back, so the leave count stays at 1 and the join count
            // matches it.
            host.sendCmd("cmdGroup", o("act", "recallGroup", "groupID", "1001-g2"));
            assertTrue(driver.runUntil(15000, () -> inRoom(home, host, "1001", 1)
                    && driver.toasts.contains(home.getString(R.string.group_you_recall_group))));

            // A move is a second trip into the group, so the leave count rises to 2.
            host.sendCmd("cmdGroup", o("act", "sendMoveUserGroup", "groupID", "1001-g2", "group", group, "user", o("id", "202")));
            assertTrue(driver.runUntil(15000, () -> inRoom(home, host, "1001-g2", 2)
                    && driver.toasts.contains(home.getString(R.string.group_you_move_group))));
            host.sendCmd("cmdGroup", o("act", "removeGroupUser", "userID", "202"));
            assertTrue(driver.runUntil(15000, () -> inRoom(home, host, "1001", 2)
                    && driver.toasts.contains(home.getString(R.string.group_you_remove_group))));

            // ending the groups leaves a user in the main room where they are
            host.sendCmd("cmdGroup", o("act", "end"));
            // The rename is sent after "end", and waiting for its title shows that the app has
            // processed the commands up to it.
            host.sendCmd("editRoom", o("roomName", "Plenary"));
            assertTrue(driver.runUntil(10000, () -> text(home, R.id.tv_title_num).startsWith("Plenary(")));
            driver.run(1000);
            assertEquals("1001", home.jsonRoom.optString("id"));
            // Exactly two leaves means "end" caused no further move.
            assertEquals(2, host.events.stream().filter(e -> e.startsWith("onLeave") && e.contains("\"202\"")).count());
        }
    }

    /** The app has joined the room (its title is the room's) and the host saw it leave the main room n times. */
    static boolean inRoom(HomeActivity home, Peer host, String roomID, int leaves) {
        // The host counts a join only when the app returns to the main room. So in the main room
        // the joins equal the leaves, and in a group they are one fewer; for example, leaves 2 in
        // the group means 1 join.
        return roomID.equals(home.jsonRoom.optString("id")) && home.videoFragment.isVisible()
                && text(home, R.id.tv_title_num).startsWith(roomID.equals("1001") ? "Board Meet" : "Group A(")
                && host.events.stream().filter(e -> e.startsWith("onLeave") && e.contains("\"202\"")).count() == leaves
                && host.events.stream().filter(e -> e.startsWith("onJoin") && e.contains("\"202\"")).count() == leaves - (roomID.equals("1001") ? 0 : 1);
    }
}
