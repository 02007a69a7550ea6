/*
 * Checks moving a member to another room: a transferRoom command opens a room list, and choosing a
 * room leaves the current one and joins the new one. It also checks that TransferRoomDialog shows
 * only the rows from the last list it was given. Rooms for the dialog test are built with Gson
 * from a short JSON text.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.Gson;
import com.valleno.core.R;
import com.valleno.core.bean.TransferRoomBean;
import com.valleno.core.view.dialog.TransferRoomDialog;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferRoomTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void transferListsTheRoomsAndJoinsTheChosenOne() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            // transferRoom sent to 202, alice, must open TransferRoomActivity with a dialog whose
            // rows include Open Lobby.
            host.sendUserCmd("cmdUser", "202", o("act", "transferRoom", "roomID", 1001));
            assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof TransferRoomActivity && driver.dialog() != null
                    && AppDriver.texts(driver.dialog().getWindow().getDecorView()).contains("Open Lobby")));
            Dialog dialog = driver.dialog();
            // Tapping the row selects it and tv_yes confirms. A new HomeActivity must then show
            // that room with "(1/50)", since only alice is in it. The old activity must be
            // destroyed, the host must see 202 leave, and TransferRoomActivity must be gone.
            assertTrue(driver.tap("Open Lobby"));
            dialog.findViewById(R.id.tv_yes).performClick();
            assertTrue(driver.runUntil(15000, () -> {
                HomeActivity next = driver.find(HomeActivity.class);
                return next != null && next != home && next.videoFragment.isVisible()
                        && text(next, R.id.tv_title_num).equals("Open Lobby(1/50)");
            }));
            assertTrue(home.isDestroyed() && host.got("onLeave", "\"202\""));
            assertTrue(driver.find(TransferRoomActivity.class) == null);
        }
    }

    @Test
    public void aListSetAgainReplacesTheRows() {
        AppDriver driver = new AppDriver();
        List<String> chosen = new ArrayList<>();
        // setList is called once before builder and again after it; only the second list's rows
        // may show, so tapping "New" and confirming must report just that name to the listener.
        TransferRoomDialog dialog = new TransferRoomDialog(Robolectric.setupActivity(Activity.class))
                .setList(rooms("Old")).builder().setList(rooms("New"));
        dialog.setOnClickListener((name, id) -> chosen.add(name));
        dialog.show();
        assertTrue(driver.runUntil(10000, () -> driver.tap("New")));
        driver.dialog().findViewById(R.id.tv_yes).performClick();
        assertEquals("[New]", chosen.toString());
    }

    /**
     * Gson reads the unquoted keys and single quotes here and returns one room with id 2 and the
     * given name.
     */
    private static List<TransferRoomBean.RoomListBean> rooms(String name) {
        return new Gson().fromJson("{roomList:[{id:2,name:'" + name + "'}]}", TransferRoomBean.class).getRoomList();
    }
}
