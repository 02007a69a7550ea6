/*
 * Drives SwhLogDialog against the stub server. run first saves a log's minutes through saveSWHLog
 * as another client would, points ConstUtil at the server, builds a SwhLog from JSON and shows the
 * dialog. It then checks the header text, turns the main looper until the dialog has filled its
 * record fields from the server, checks what the server now holds, and checks that the cancel
 * button dismisses the dialog.
 */
package com.valleno.core.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.valleno.core.R;
import com.valleno.core.bean.SwhLogBean;
import com.valleno.core.utils.ConstUtil;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SwhLogDialogTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void showsTheHeaderAndFillsTheRecordFromTheServer() throws Exception {
        run(server.address, false);
    }

    /** A log's minutes are on the server; the dialog shows the log (SwhLogExample runs it too). */
    static void run(String server, boolean print) throws Exception {
        // The first save sends no id; the id in the reply is what ties the dialog's log to these
        // minutes.
        String id = save(server, "roomMember", "Carol", "record", "Heard", "swhYj", "Agreed", "swhYzyj", "Closed").getString("id");
        // The dialog's requests are addressed from these static fields, so they must point at this
        // server before show is called.
        ConstUtil.httpRoot = "https://" + server;
        ConstUtil.proxy = "proxy.jsp";
        // The log is built through Gson from JSON, so its fields are filled by name.
        SwhLogBean.SwhLog log = new Gson().fromJson(new JSONObject().put("id", id).put("startTime", "2024-05-06 09:00")
                .put("endTime", "2024-05-06 10:30").put("location", "Room 3").put("hostName", "Host")
                .put("attendName", "Alice, Bob").put("reportName", "Dan").put("issue", "Case 7").toString(), SwhLogBean.SwhLog.class);
        SwhLogDialog dialog = new SwhLogDialog(Robolectric.setupActivity(Activity.class)).builder(log);
        dialog.show();
        assertEquals("会议开始时间:2024-05-06 09:00", dialog.tv_swh_start_time.getText().toString());
        // The record text arrives asynchronously, so the looper is turned until the record field
        // is non-empty or 10 s pass.
        assertTrue(new AppDriver().runUntil(10000, () -> dialog.et_swhRecord.length() > 0));
        // One joined string checks four views at once: the member line with Carol, then the
        // record, swhYj and swhYzyj texts.
        assertEquals("列席人员:Carol Heard Agreed Closed", dialog.tv_swh_roomMember.getText() + " "
                + dialog.et_swhRecord.getText() + " " + dialog.et_swhYj.getText() + " " + dialog.et_swhYzyj.getText());
        // Posting only the id returns the stored log. startTime and issue were not in the first
        // save, so these checks hold only if the dialog's own request stored them.
        JSONObject held = save(server, "id", id);
        assertEquals("2024-05-06 09:00 Case 7", held.getString("startTime") + " " + held.getString("issue"));
        if (print) {
            System.out.println("== dialog: " + AppDriver.texts(dialog.tv_swh_start_time.getRootView()));
            System.out.println("== the server holds: " + held);
        }
        // tv_no is found from the dialog's root view, and tapping it must leave the latest dialog
        // hidden.
        dialog.tv_swh_start_time.getRootView().findViewById(R.id.tv_no).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Posts saveSWHLog with the fields, as another client would; returns the saved log. */
    static JSONObject save(String server, String... fields) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("action", "saveSWHLog");
        // fields are name/value pairs read two at a time; an odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        // Only the reply's swhLog object is returned; a reply without it throws JSONException.
        return new JSONObject(Peer.post(server, "/proxy.jsp", form)).getJSONObject("swhLog");
    }
}
