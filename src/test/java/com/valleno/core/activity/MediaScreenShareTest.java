/*
 * Checks screen sharing from both sides for a host in room 1001. The host's share button starts
 * and stops a screen publication, which bob sees as room edits. Bob's own screen stream then shows
 * in the host's panel 5 and goes away when he unpublishes. Each step waits through driver.runUntil
 * for the server round trip before asserting.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

/** Sharing the screen, and seeing another's shared screen in panel 5. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreenShareTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void theHostSharesAndStopsTheScreenAndSeesAnothersShareInPanel5() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            assertTrue(driver.runUntil(10000, () -> home.iv_share_video.getVisibility() == View.VISIBLE));
            home.iv_share_video.performClick(); // the system asks the user, who allows the capture
            // Sharing counts as started only when bob has seen the room edit naming 201 as sharer
            // and the host's tab sync to "ss", the local room copy holds 201, and the button is
            // enabled again.
            assertTrue(driver.runUntil(10000, () -> bob.got("editRoom", "\"ssUserID\":\"201\"", "\"tab\":\"ss\"")
                    && bob.got("hostSyn", "setTab", "\"tab\":\"ss\"") && "201".equals(home.jsonRoom.optString("ssUserID")) && home.iv_share_video.isEnabled()));
            String ssn = home.screenPublication.id();
            // The room's ssn must be the id of the host's screen publication.
            assertEquals("ssn", ssn, home.jsonRoom.optString("ssn"));
            assertEquals("s", stream(server, home, ssn).getJSONObject("attributes").getString("stype"));
            // The button's tag is "un" while sharing and "open" when idle.
            assertEquals("un", home.iv_share_video.getTag());

            home.iv_share_video.performClick();
            assertTrue(driver.runUntil(10000, () -> stream(server, home, ssn) == null
                    && bob.got("editRoom", "\"ssUserID\":\"\"")));
            assertEquals("open", home.iv_share_video.getTag());

            // Bob publishes with type "s" and switches the tab to "ss", which should bring his
            // stream into spaceSv2 with one renderer.
            bob.publish("s");
            bob.sendCmd("hostSyn", o("act", "setTab", "tab", "ss"));
            assertTrue(driver.runUntil(10000, () -> home.videoFragment.isImmobilization() != null
                    && home.videoFragment.spaceSv2.getChildCount() == 1));
            assertTrue(AppDriver.texts(home.videoFragment.isImmobilization()).contains("Bob"));
            assertNotNull(((SurfaceViewRenderer) home.videoFragment.spaceSv2.getChildAt(0)).getStream());
            bob.unpublish();
            // Unpublishing closes the panel and removes the renderer.
            assertTrue(driver.runUntil(10000, () -> home.videoFragment.isImmobilization() == null));
            assertEquals(0, home.videoFragment.spaceSv2.getChildCount());
        }
    }
}
