/*
 * Drives a joined host through starting and stopping a room recording from the "more" menu, while
 * bob, a second participant, collects what the server relays. The test waits for the mixed stream,
 * starts the recording and reads the server's list of recordings, then stops it and checks bob's
 * file announcement against that recording. label reads a menu row's text, and the waits poll it
 * to follow the recording state.
 */
package com.valleno.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valleno.core.R;
import com.valleno.core.utils.HttpUtil;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording the room from the "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class MediaRecordTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void theMenuRecordsTheRoomCountsMinutesAndAnnouncesTheFile() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            // Recording needs the mixed stream, so the menu is tapped only once it exists.
            assertTrue(driver.runUntil(10000, () -> home.mixedStream != null));
            RecyclerView rv = InRoom.openMenu(driver, home);
            int item = InRoom.tapMenuItem(driver, home, rv, "appRecord");
            // While recording, the row shows elapsed seconds in place of its name, so a label
            // ending in " s" means the recording started.
            assertTrue(driver.runUntil(10000, () -> label(rv, item).endsWith(" s")));
            String rooms = home.httpsServer + "/rooms/" + home._id + "/recordings/";
            // The first entry of the room's recordings list is taken as the one just started, and
            // its id names the file checked later.
            JSONObject recording = new JSONArray(HttpUtil.request(home, rooms, "GET", null, true)).getJSONObject(0);
            // Setting the counter to 119 seconds lets the label reach "2 min" without the test
            // running for two real minutes.
            home.recordTime = 119;
            assertTrue(driver.runUntil(10000, () -> "2 min".equals(label(rv, item))));

            rv.findViewHolderForAdapterPosition(item).itemView.performClick();
            String id = recording.getString("id");
            assertTrue(driver.runUntil(10000, () -> bob.got("\"cmd\":\"file\"", "\"act\":\"add\"", "r_" + id + ".mp4")));
            String event = bob.events.stream().filter(e -> e.contains("\"cmd\":\"file\"")).findFirst().get();
            // Each recorded event has a token before the first space, and the JSON after it
            // carries the command's fields under "o".
            JSONObject file = new JSONObject(event.substring(event.indexOf(' ') + 1)).getJSONObject("o");
            String url = home.httpsServer + "/recordings/" + id + ".mp4";
            assertEquals(url, file.getString("url"));
            assertEquals(HttpUtil.request(home, url, "GET", null, true).length(), file.getInt("fileSize"));
            assertTrue(file.getInt("fileSize") > 0 && !file.getString("id").isEmpty()); // saved by saveUploadFile
            // Once the recording stops, the row shows its own text from R.array.more again at the
            // same index.
            assertTrue(driver.runUntil(10000, () -> home.getResources().getStringArray(R.array.more)[item].equals(label(rv, item))));
        }
    }

    /**
     * Returns "" while the row has no bound view holder, so the polling conditions stay false
     * instead of failing on null.
     */
    static String label(RecyclerView rv, int item) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(item);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(R.id.tv_name)).getText().toString().trim();
    }
}
