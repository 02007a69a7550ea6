/*
 * Exercises the panels that VideoFragment opens inside the room, each fed by bob through the
 * server: chat, participants, roll call, whiteboard with files and player, note, pull streams,
 * groups, horn and the review page. panel returns the panel on screen or null, and views and shows
 * search its view tree, so the checks mostly read what is displayed. leave closes home and clears
 * the static group list, so state from one test does not reach the next.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.menu;
import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.panelTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.valleno.core.R;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The in-room panels of VideoFragment, fed by a second participant (Peer) through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    private final AppDriver driver = new AppDriver();
    private HomeActivity home;

    /** Leaves the room, so the next test's user is not a repeat of this one. */
    @After
    public void leave() {
        if (home != null) {
            home.finish();
            driver.run(300);
        }
        // groupList is static on HomeActivity and outlives the activity, so it is reset even when
        // no room was joined.
        HomeActivity.groupList = null;
    }

    private View panel() {
        // isImmobilization yields the open panel's root view, or null when no panel is shown.
        return home.videoFragment.isImmobilization();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root)) {
            out.add((T) root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        }
        return out;
    }

    private boolean shows(String text) {
        // False while no panel is open, so it can be polled before the panel appears.
        return panel() != null && AppDriver.texts(panel()).contains(text);
    }

    @Test
    public void chatShowsEveryKindAndSendsMine() throws Exception {
        home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            menu(driver, home, "chat");
            bob.sendCmd("sendMsg", o("msg", "hello"));
            bob.sendCmd("sendImg", o("url", server.url() + "/upload/a.png"));
            bob.sendCmd("sendFile", o("fileName", "plan.pdf", "url", server.url() + "/upload/plan.pdf"));
            // The file line is sent last, so waiting for it and then checking the other two covers
            // all three kinds.
            assertTrue(driver.runUntil(10000, () -> shows("Bob: [file] plan.pdf")));
            assertTrue(shows("Bob: hello") && shows("Bob: [image]"));

            views(panel(), EditText.class).get(0).setText("hi all");
            // The host's message must reach bob with userID 201 and then appear in the list under
            // the host's display name.
            AppDriver.withText(panel(), "Send").performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("sendMsg", "\"userID\":\"201\"", "hi all")));
            assertTrue(driver.runUntil(10000, () -> shows("Hannah Host: hi all")));

            AppDriver.withText(panel(), "Bob: [image]").performClick();
            assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof ImagePagerActivity));
            ImagePagerActivity pager = (ImagePagerActivity) driver.foreground();
            // One image in the chat gives the pager one guide dot.
            assertEquals(1, ((LinearLayout) pager.findViewById(R.id.guideGroup)).getChildCount());
            PhotoView photo = views(pager.getWindow().getDecorView(), PhotoView.class).get(0);
            // A down and an up 50 ms apart at the same point make a tap on the photo, which has to
            // finish the pager.
            long t = SystemClock.uptimeMillis();
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            assertTrue(pager.isFinishing());
        }
    }

    @Test
    public void userListFollowsTheRoomAndMyNewName() throws Exception {
        home = InRoom.join(driver, server, "1001", "alice", "alice123");
        home.findViewById(R.id.iv_user_list).performClick();
        // Gives the click time to open the Participants panel before its title is read.
        driver.run(200);
        assertEquals("Participants", panelTitle(home));
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            // Each edit changes bob's row: onMic "2" shows "on the mic", publishAudio "0" adds
            // "muted", and a new name replaces "Bob".
            bob.sendCmd("editUser", o("onMic", "2"));
            assertTrue(driver.runUntil(10000, () -> shows("Bob · on the mic")));
            bob.sendCmd("editUser", o("publishAudio", "0"));
            assertTrue(driver.runUntil(10000, () -> shows("Bob · on the mic · muted")));
            bob.sendCmd("editUser", o("name", "Robert"));
            assertTrue(driver.runUntil(10000, () -> shows("Robert · on the mic · muted")));

            menu(driver, home, "userInfo");
            Dialog info = driver.dialog();
            ((EditText) info.findViewById(R.id.et_name)).setText("Alice B");
            info.findViewById(R.id.tv_yes).performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("editUser", "\"userID\":\"202\"", "\"name\":\"Alice B\"")));
            home.findViewById(R.id.iv_user_list).performClick();
            assertTrue(driver.runUntil(10000, () -> shows("Alice B")));
        }
    }

    @Test
    public void hostRunsARollCallThatEndsInASheet() throws Exception {
        home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            menu(driver, home, "rollcall");
            assertEquals("Roll call", panelTitle(home));
            // A 30-second roll call must reach bob as rcLen "30".
            views(panel(), EditText.class).get(0).setText("30");
            long started = System.currentTimeMillis();
            AppDriver.withText(panel(), "Start").performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("rollcall", "\"act\":\"start\"", "\"rcLen\":\"30\"")));
            assertTrue(driver.runUntil(10000, () -> driver.dialog() != null));
            Dialog signIn = driver.dialog();
            int left = Integer.parseInt(((TextView) signIn.findViewById(R.id.tv_time)).getText().toString());
            // The countdown started when Start was pressed, so it must be below 30 and at least 28
            // minus the whole seconds elapsed; after 1.4 s, for example, any value from 27 to 29
            // passes.
            assertTrue(left < 30 && left >= 28 - (System.currentTimeMillis() - started) / 1000);

            // Bob signs, then the host signs in through the dialog, which must send sign with
            // userID 201 and close.
            bob.sendCmd("rollcall", o("act", "sign"));
            signIn.findViewById(R.id.tv_sign_in).performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("rollcall", "\"act\":\"sign\"", "\"userID\":\"201\"")));
            assertFalse(signIn.isShowing());

            AppDriver.withText(panel(), "End").performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("rollcall", "\"act\":\"end\"")));
            // Ending the roll call must write a Rollcall_*.xlsx file under the app's Download
            // folder, show a "Saved to" toast and name both participants in the sheet.
            File dir = new File(home.getFilesDir(), "Download");
            assertTrue(driver.runUntil(10000, () -> driver.toasts.toString().contains("Saved to")));
            File sheet = dir.listFiles()[0];
            assertTrue(sheet.getName().startsWith("Rollcall_") && sheet.getName().endsWith(".xlsx"));
            String text = new String(Files.readAllBytes(sheet.toPath()), "UTF-8");
            assertTrue(text, text.contains("Bob") && text.contains("Hannah Host"));
        }
    }

    @Test
    public void whiteboardAndFilesFollowTheRoom() throws Exception {
        home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            menu(driver, home, "whiteboard");
            WebView board = views(panel(), WebView.class).get(0);
            bob.sendCmd("wbData", o("line", 1));
            // Bob's whiteboard data reaches the page as a syncData call carrying the same JSON.
            assertTrue(driver.runUntil(10000, () -> "syncData({\"line\":1})".equals(shadowOf(board).getLastEvaluatedJavascript())));

            // count 2 on plan.pdf must come back as wbFilePages [1,2] when that file is picked.
            bob.sendCmd("file", o("act", "add", "id", "f1", "fileName", "plan.pdf", "url", server.url() + "/upload/plan.pdf", "count", 2));
            bob.sendCmd("file", o("act", "add", "id", "f2", "fileName", "clip.mp4", "url", server.url() + "/upload/clip.mp4"));
            AppDriver.withText(panel(), "Files").performClick();
            assertTrue(driver.runUntil(10000, () -> shows("clip.mp4")));
            AppDriver.withText(panel(), "plan.pdf").performClick();
            assertTrue(driver.runUntil(10000, () -> bob.got("editRoom", "\"wbFile\"", "plan.pdf", "\"wbFilePages\":[1,2]")));
            // Picking a document shows it on the board and leaves the file list, so clip.mp4 is no
            // longer on screen.
            assertTrue(shows("plan.pdf") && !shows("clip.mp4"));

            AppDriver.withText(panel(), "Files").performClick();
            // Picking a video opens the Player panel and sends plFile, with playback paused until
            // the room says play.
            AppDriver.withText(panel(), "clip.mp4").performClick();
            assertTrue(driver.runUntil(10000, () -> "Player".equals(panelTitle(home)) && home.videoFragment.getPlayer() != null));
            assertTrue(bob.got("editRoom", "\"plFile\"", "clip.mp4"));
            assertFalse(home.videoFragment.getPlayer().getPlayWhenReady());

            bob.sendCmd("editRoom", o("plVideoState", "play", "userID", "203"));
            assertTrue(driver.runUntil(10000, () -> home.videoFragment.getPlayer().getPlayWhenReady()));
            // currentTime 12 must put the player at 12000 ms or later.
            bob.sendCmd("setVideoTime", o("currentTime", 12, "userID", "203"));
            assertTrue(driver.runUntil(10000, () -> home.videoFragment.getPlayer().getCurrentPosition() >= 12000));
            // A status request aimed at 201 is answered to its sender, 203, with played true.
            bob.sendCmd("getVideoStatus", o("targetID", "201", "userID", "203"));
            assertTrue(driver.runUntil(10000, () -> bob.got("setVideoStatus", "\"played\":true", "\"targetID\":\"203\"")));
            // The pattern accepts currentTime 12 to 19 followed by a comma or a closing brace,
            // which allows for play time since the seek.
            assertTrue(bob.events.stream().anyMatch(e -> e.matches(".*setVideoStatus.*\"currentTime\":1[2-9][,}].*"))); // seconds
        }
    }

    @Test
    public void otherPanelsShowWhatTheRoomFeedsThem() throws Exception {
        home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            menu(driver, home, "note");
            // The note panel opens with the room's current note and then follows editRoom note
            // changes.
            assertTrue(shows("Welcome to the board meeting"));
            bob.sendCmd("editRoom", o("note", "Budget first"));
            assertTrue(driver.runUntil(10000, () -> shows("Budget first")));

            bob.sendCmd("pullStream", o("act", "add", "id", "p1", "name", "Lobby camera"));
            // home.pullStreamsList follows bob's add and del; the panel is opened after the add,
            // so it must list the new stream.
            assertTrue(driver.runUntil(10000, () -> home.pullStreamsList.length() > 0));
            menu(driver, home, "pull");
            assertTrue(driver.runUntil(10000, () -> shows("Lobby camera")));
            bob.sendCmd("pullStream", o("act", "del", "id", "p1"));
            assertTrue(driver.runUntil(10000, () -> home.pullStreamsList.length() == 0));

            // Starting groups sets HomeActivity.groupList, and the Groups panel lists each group
            // with its member count, two here.
            bob.sendCmd("cmdGroup", o("act", "start", "groupList", new JSONArray()
                    .put(o("id", "g1", "name", "Team A", "memberList", new JSONArray().put("202").put("203")))));
            assertTrue(driver.runUntil(10000, () -> HomeActivity.groupList != null));
            menu(driver, home, "group");
            assertEquals("Groups", panelTitle(home));
            assertTrue(shows("Team A (2)"));
            bob.sendCmd("cmdGroup", o("act", "end"));

            menu(driver, home, "horn");
            views(panel(), EditText.class).get(0).setText("Break in five minutes");
            AppDriver.withText(panel(), "Start").performClick();
            // The horn text must go out as cmdRoom sendHorn with type start.
            assertTrue(driver.runUntil(10000, () -> bob.got("cmdRoom", "sendHorn", "\"type\":\"start\"", "Break in five minutes")));

            // The review item loads home.reviewMeetingURL in the panel's WebView.
            home.reviewMeetingURL = server.url() + "/review";
            menu(driver, home, "reviewMeetingURL");
            assertEquals(server.url() + "/review", shadowOf(views(panel(), WebView.class).get(0)).getLastLoadedUrl());
        }
    }
}
