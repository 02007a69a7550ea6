/*
 * Drives the in-room screen through its ways out (the hang-up button with its confirm dialog, the
 * back key and the room's end time) and through the once-a-minute beat. Each test joins with a
 * fresh AppDriver through InRoom.join. Most tests also log a peer in as "host" against the shared
 * StubServer, so Peer.got can check what the server side saw. Every wait goes through the driver's
 * bounded runUntil inside an assertion, so a test that never reaches its state fails on the
 * timeout instead of hanging.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.valleno.core.R;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LeaveRoomTest {
    /**
     * One StubServer is started for the whole class and shared by all tests; its address is what
     * both the app and the peers log in to.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void hangUpAsksAndThenLeavesTheRoom() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        // try-with-resources closes the host peer when the test ends, also when an assertion
        // fails.
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            home.findViewById(R.id.iv_hangup).performClick();
            Dialog ask = driver.dialog();
            assertTrue(AppDriver.texts(ask.getWindow().getDecorView()).contains(home.getString(R.string.are_you_sure)));
            // Answering no must close the dialog and change nothing else: the activity keeps
            // running and the host peer sees no onLeave.
            ask.findViewById(R.id.tv_no).performClick();
            driver.run(500);
            assertNull(driver.dialog());
            assertFalse(home.isFinishing() || host.got("onLeave"));

            home.findViewById(R.id.iv_hangup).performClick();
            driver.dialog().findViewById(R.id.tv_yes).performClick();
            // Answering yes passes only once the activity is destroyed and the host has seen an
            // onLeave carrying "202", the id the other tests give alice.
            assertTrue(driver.runUntil(10000, () -> home.isDestroyed() && host.got("onLeave", "\"202\"")));
        }
    }

    @Test
    public void backClosesAPanelThenWarnsThenExits() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        // Opening the user list panel sets isImmobilization and hides the hang-up button; the
        // first back press is expected to undo just that.
        home.findViewById(R.id.iv_user_list).performClick();
        driver.run(200);
        assertTrue(home.videoFragment.isImmobilization() != null && !home.findViewById(R.id.iv_hangup).isShown());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.run(200);
        assertNull(home.videoFragment.isImmobilization());
        assertTrue(home.findViewById(R.id.iv_hangup).isShown() && home.findViewById(R.id.tv_title_num).isShown());
        // Closing the panel must not count as a first exit press, so no toast may have appeared
        // yet.
        assertTrue(driver.toasts.isEmpty());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.run(200);
        // The second press only warns with exit_back and keeps the activity alive; the third press
        // exits and leaves no activity in the foreground.
        assertEquals(home.getString(R.string.exit_back), driver.toasts.get(0));
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(driver.runUntil(10000, home::isDestroyed));
        assertNull(driver.foreground());
    }

    @Test
    public void theRoomWarnsBeforeItsEndTimeAndThenEnds() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1003", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1003", "host", "host123").join()) {
            // the warning comes 8 s before the end: the command has 7 s to arrive
            String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 15000));
            // The end time is 15 s from now. With endTipTime "8", the warning falls due at about 7
            // s and the end at 15 s, both inside the 20000 ms waits.
            host.sendCmd("editRoom", o("endTime", end, "endTipTime", "8"));
            assertTrue(driver.runUntil(20000, () -> driver.toasts.contains(home.getString(R.string.will_end_room, "8"))));
            assertTrue(driver.runUntil(20000, () -> driver.toasts.contains(home.getString(R.string.end_room))
                    && home.isDestroyed() && host.got("onLeave", "\"202\"")));
        }
    }

    @Test
    public void theRoomAskingForBeatsGetsOneEachMinute() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1002", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1002", "host", "host123").join()) {
            host.sendCmd("editRoom", o("beat", "1"));
            // The room edit has to reach the client before the clock is read, or the beat would
            // not be asked for yet.
            assertTrue(driver.runUntil(10000, () -> "1".equals(home.jsonRoom.optString("beat"))));
            String clock = InRoom.text(home, R.id.tv_center);
            // The last two characters of the centre clock are read as its seconds. For a clock
            // ending in "23", elapsed is 23000 ms and the looper is advanced 60000 − 23000 − 1500
            // = 35500 ms, to 58.5 s into the minute.
            long elapsed = Long.parseLong(clock.substring(clock.length() - 2)) * 1000;
            // the room clock counts on the device's clock: move it to 1.5 s before the next full minute
            // (the clock shown may lag by a tick); from there the looper's steps let every second tick
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000 - elapsed - 1500));
            // From that point the 15 s wait spans the minute mark, so the host must see an
            // onSendCmd with cmd "beat" from id "202".
            assertTrue(driver.runUntil(15000, () -> host.got("onSendCmd", "\"cmd\":\"beat\"", "\"id\":\"202\"")));
        }
    }
}
