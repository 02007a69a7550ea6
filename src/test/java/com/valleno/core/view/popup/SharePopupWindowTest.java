/*
 * Checks the in-room share button. The host first enables Android sharing with editRoom; then
 * alice joins in the app and opens the popup. The popup must list the shortened room name, the
 * note and the room link. Share must start a chooser wrapping a text intent with those three
 * lines, and Copy link must put the link on the clipboard.
 */
package com.valleno.core.view.popup;

import static com.valleno.core.activity.InRoom.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;

import com.valleno.core.R;
import com.valleno.core.activity.HomeActivity;
import com.valleno.core.activity.InRoom;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The room's share button and its SharePopupWindow. */
@RunWith(RobolectricTestRunner.class)
public class SharePopupWindowTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void shareShowsTheRoomNameNoteAndLink() throws Exception {
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            // Sent before alice joins, so the setting is in place when her room loads.
            host.sendCmd("editRoom", o("showAndroidShare", "1"));
            AppDriver driver = new AppDriver();
            HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
            home.findViewById(R.id.iv_share).performClick();
            // 200 ms of looper time lets the popup show before it is looked up.
            driver.run(200);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            // The expected link is the server URL followed by the room id.
            String link = server.url() + "/1001";
            // "Board Meet..." is the room name as shortened for display, and the same shortened
            // name goes into the shared text.
            assertEquals(Arrays.asList("Board Meet...", "Welcome to the board meeting", link, "Share", "Copy link", "Cancel"),
                    AppDriver.texts(popup.getContentView()));

            popup.getContentView().findViewById(R.id.tv_share).performClick();
            // The chooser is taken straight from the shadow before any AppDriver step, since a
            // step would take it from the queue as a system activity.
            Intent chooser = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Board Meet...\nWelcome to the board meeting\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));

            // Opens the popup again for the copy check and uses the newest popup from the shadow.
            home.findViewById(R.id.iv_share).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_copy).performClick();
            ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }
}
