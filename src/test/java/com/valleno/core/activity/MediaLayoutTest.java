/*
 * Exercises the layout dialog opened from the left button, with alice made host by a peer's
 * editRoom. pick opens the dialog and taps one row's radio button. The tests then check three
 * things: the hostSyn the host peer receives, the row SP.getLayout stores, and how the video views
 * and the server's subscriptions on the room's mixed stream change. Row numbers and the
 * videosLayout numbers exchanged with the host are not the same, and the second test pins that
 * mapping in both directions.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valleno.core.R;
import com.valleno.core.utils.common.SP;
import com.valleno.sdk.base.Stream;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

/** The layout dialog: mixed view or tiles, the host's sync, the mixed-stream limit, monitoring. */
@RunWith(RobolectricTestRunner.class)
public class MediaLayoutTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    /** Alice enters 1001 and the host (a peer) hands her the host seat. */
    static HomeActivity aliceAsHost(AppDriver driver, Peer host) throws Exception {
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        host.sendCmd("editRoom", o("userID", "201", "hostID", "202"));
        // SP.getHostId turning "202" is how the test knows the client took the new host id.
        assertTrue(driver.runUntil(10000, () -> "202".equals(SP.getHostId())));
        return home;
    }

    /** Opens the layout dialog (left button) and taps a row; returns the dialog. */
    static Dialog pick(AppDriver driver, HomeActivity home, int row) {
        home.findViewById(R.id.iv_left).performClick();
        Dialog dialog = driver.dialog();
        RecyclerView rv = dialog.findViewById(R.id.rv);
        // The RecyclerView binds its rows after the dialog appears, so the row's holder is awaited
        // before it is tapped.
        assertTrue(driver.runUntil(10000, () -> rv.findViewHolderForAdapterPosition(row) != null));
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rb_content).performClick();
        return dialog;
    }

    static int mixedSubscriptions(HomeActivity home) {
        // Counts the server's subscriptions on the stream "<room id>-common", the room's mixed
        // stream: 1 while this client watches the mix, 0 once it stops.
        return stream(server, home, home._id + "-common").optJSONArray("subscriptions").length();
    }

    @Test
    public void theDialogSwitchesMixedAndTilesTheHostSyncsItAndRow0CanBeBlocked() throws Exception {
        AppDriver driver = new AppDriver();
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            HomeActivity home = aliceAsHost(driver, host);
            String hostStream = host.publish("v");
            // Before any pick the client shows the mix: isConfluence is true with one mixed
            // subscription.
            assertTrue(driver.runUntil(10000, () -> home.isConfluence && mixedSubscriptions(home) == 1));

            pick(driver, home, 2);
            // Row 2 must sync videosLayout 2 and drop the mixed subscription. It must also show
            // spacesSv1 with connectId 1; its first tile then renders the host's stream and the
            // mixed view is hidden.
            assertTrue(driver.runUntil(10000, () -> host.got("hostSyn", "\"videosLayout\":2") && mixedSubscriptions(home) == 0
                    && home.videoFragment.spacesSv1.getVisibility() == View.VISIBLE
                    && home.videoFragment.connectId == 1));
            assertEquals(2, SP.getLayout(4));
            assertFalse(home.isConfluence);
            ViewGroup row = (ViewGroup) home.videoFragment.spacesSv1.getChildAt(0);
            SurfaceViewRenderer tile = (SurfaceViewRenderer) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
            assertEquals(hostStream, ((Stream) tile.getStream()).id());
            assertEquals(View.GONE, home.findViewById(R.id.mhd_frag_mixed).getVisibility());

            pick(driver, home, 0);
            assertTrue(driver.runUntil(10000, () -> host.got("hostSyn", "\"videosLayout\":0") && home.isConfluence
                    && mixedSubscriptions(home) == 1 && home.videoFragment.connectId == 0));
            assertEquals(View.VISIBLE, home.findViewById(R.id.mhd_frag_mixed).getVisibility());
            // The last entry of jsonArrayAttributes must have exactly the three keys listed.
            assertEquals(3, home.jsonArrayAttributes.getJSONObject(home.jsonArrayAttributes.length() - 1).length()); // stype, userID, userName

            host.sendCmd("editRoom", o("limitMixedStream", "1"));
            // Once limitMixedStream is "1", the sync carries videosLayout as the string "4", not
            // as a number.
            assertTrue(driver.runUntil(10000, () -> host.got("hostSyn", "\"videosLayout\":\"4\"")));
            Dialog dialog = pick(driver, home, 0);
            RecyclerView rv = dialog.findViewById(R.id.rv);
            assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_limited).getVisibility());
            assertTrue(dialog.isShowing());
            // Under the limit, row 0 shows tv_limited, the dialog stays open and the stored row
            // stays 0.
            assertEquals(0, SP.getLayout(4));
            dialog.dismiss();

            host.sendCmd("editRoom", o("monitorModel", "1"));
            assertTrue(driver.runUntil(10000, () -> "1".equals(home.jsonRoom.optString("monitorModel"))));
            // With monitorModel "1", row 1 brings up the monitoring fragment.
            pick(driver, home, 1);
            assertTrue(driver.runUntil(10000, () -> home.findViewById(R.id.mhd_frag_monitoring).getVisibility() == View.VISIBLE));
        }
    }

    @Test
    public void layoutRowsMapToLayouts0To4And6And8And10BothWays() throws Exception {
        AppDriver driver = new AppDriver();
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            HomeActivity home = aliceAsHost(driver, host);
            int[] sent = {0, 1, 2, 3, 4, 6, 8, 10};
            // Each row is sent as sent[row]: rows 5, 6, 7 and 3 go out as 6, 8, 10 and 3. The
            // closing brace in the match keeps a longer number, such as 30 for 3, from passing.
            for (int row : new int[]{5, 6, 7, 3}) {
                pick(driver, home, row);
                assertTrue(driver.runUntil(10000, () -> host.got("hostSyn", "\"videosLayout\":" + sent[row] + "}")));
                assertEquals(row, SP.getLayout(4));
            }
            // what the host's sync (and the room) asks for → the row this client keeps
            int[][] received = {{6, 5}, {8, 6}, {10, 7}, {4, 4}, {9, 0}, {1, 1}, {0, 0}};
            // Incoming layouts map to rows: 6 to 5, 8 to 6, 10 to 7, and 4, 1 and 0 to themselves.
            // 9, which no row sends, ends on row 0.
            for (int[] r : received) {
                host.sendCmd("hostSyn", o("act", "setVideosLayout", "videosLayout", String.valueOf(r[0])));
                assertTrue(driver.runUntil(10000, () -> SP.getLayout(-1) == r[1]));
            }
        }
    }
}
