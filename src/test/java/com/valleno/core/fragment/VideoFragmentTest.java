/*
 * Works on the VideoFragment of a joined host session. Panels are opened and closed by number
 * through switchFragment, and isImmobilization returns the open panel's view or null, which the
 * assertions use to tell what is showing. The second test starts a server of its own, so shutting
 * it down leaves the class's shared server running.
 */
package com.valleno.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valleno.core.R;
import com.valleno.core.activity.HomeActivity;
import com.valleno.core.activity.InRoom;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoFragment's panel rules: one panel open at a time, what closes it, calls from other threads. */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void onePanelAtATimeAndWhatClosesIt() throws Exception {
        AppDriver driver = new AppDriver();
        VideoFragment f = (VideoFragment) InRoom.join(driver, server, "1001", "host", "host123").getFragmentByTag("VideoFragment");
        View box = f.getView().findViewById(R.id.mhd_frag_panel);
        TextView title = f.getView().findViewById(R.id.mhd_frag_panel_title);
        assertNull(f.isImmobilization());

        // Opening from a worker thread must still show the panel once the main looper runs, which
        // run(100) allows; panel 10 is titled Note.
        Thread worker = new Thread(() -> f.switchFragment(true, 10, ""));
        worker.start();
        worker.join();
        driver.run(100);
        View note = f.isImmobilization();
        assertEquals("Note", title.getText().toString());

        // Opening 2, titled Vote, hides the Note view. Closing 10, which is no longer open, and
        // opening 18 and -1 must all leave Vote showing.
        f.switchFragment(true, 2, "");
        assertEquals("Vote", title.getText().toString());
        assertEquals(View.GONE, note.getVisibility());
        f.switchFragment(false, 10, "");
        f.switchFragment(true, 18, "");
        f.switchFragment(true, -1, "");
        assertEquals("Vote", title.getText().toString());
        assertSame(View.VISIBLE, f.isImmobilization().getVisibility());
        // Closing the open panel clears it and hides the frame box.
        f.switchFragment(false, 2, "");
        assertNull(f.isImmobilization());
        assertEquals(View.GONE, box.getVisibility());

        // Panel 13 shows the given text; the frame's close button must close it just as
        // switchFragment(false, ...) does.
        f.switchFragment(true, 13, "Ask the host");
        assertTrue(AppDriver.texts(f.isImmobilization()).contains("Ask the host"));
        f.getView().findViewById(R.id.mhd_frag_panel_close).performClick();
        assertNull(f.isImmobilization());

        // For panel 8, the third argument decides whether the inner view, the second child of the
        // panel's second child, is shown: "file" shows it and an empty string hides it.
        f.switchFragment(true, 8, "file");
        View files = ((android.view.ViewGroup) ((android.view.ViewGroup) f.isImmobilization()).getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, files.getVisibility());
        f.switchFragment(true, 8, "");
        assertEquals(View.GONE, files.getVisibility());
        // hideAllFragment must close whatever panel is open and hide the box.
        f.hideAllFragment();
        assertNull(f.isImmobilization());
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void aLostServerClearsThePageFromTheSocketThread() throws Exception {
        // This test closes its server below, so it uses its own instead of the shared one.
        StubServer own = StubServer.start();
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, own, "1001", "host", "host123");
        VideoFragment f = (VideoFragment) home.getFragmentByTag("VideoFragment");
        // With a player loaded and panel 3 open, clContentLeft must hold one child. After the
        // server closes, the lost connection must empty that view and reset tv_connectId to "0".
        // It must also clear the player's items without finishing the activity.
        f.initPlayer(own.url() + "/upload/clip.mp4", true);
        f.switchFragment(true, 3, "");
        assertTrue(driver.runUntil(10000, () -> f.getPlayer() != null && f.clContentLeft.getChildCount() == 1));
        own.close();
        assertTrue(driver.runUntil(10000, () -> f.clContentLeft.getChildCount() == 0));
        assertEquals("0", f.tv_connectId.getText().toString());
        assertEquals(0, f.getPlayer().getMediaItemCount());
        assertTrue(!home.isFinishing());
    }
}
