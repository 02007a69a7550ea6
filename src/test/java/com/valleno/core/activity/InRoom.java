package com.valleno.core.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valleno.core.R;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.MainActivity;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Test helper for the room tests: starts the app from MainActivity with extras, as a link would,
 * waits until HomeActivity has joined the conference, and reads and taps what the room shows.
 */
public final class InRoom {
    private InRoom() {
    }

    /** Starts the app into the room (password null: a visitor) until it has joined. */
    public static HomeActivity join(AppDriver driver, StubServer server, String roomID, String account, String password) {
        driver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("server", server.address).putExtra("roomID", roomID).putExtra("account", account)
                .putExtra("password", password).putExtra("visitorFlag", password == null ? "1" : ""));
        return joined(driver);
    }

    /** Waits until HomeActivity shows its VideoFragment, has joined the conference and its camera button is ready. */
    public static HomeActivity joined(AppDriver driver) {
        assertTrue(driver.runUntil(20000, () -> {
            HomeActivity home = driver.find(HomeActivity.class);
            return home != null && home.videoFragment != null && home.videoFragment.isVisible()
                    && home.conferenceClient.info() != null && "mhd_btn_cam_0".equals(home.iv_camera.getTag());
        }));
        return driver.find(HomeActivity.class);
    }

    /** Opens the "more" menu with the right button and returns its grid. */
    public static RecyclerView openMenu(AppDriver driver, HomeActivity home) {
        home.findViewById(R.id.iv_right).performClick();
        driver.run(200);
        return driver.dialog().findViewById(R.id.rv);
    }

    /** Taps, as a user would, the grid's item of that url (HomeActivity.back); returns its position. */
    public static int tapMenuItem(AppDriver driver, HomeActivity home, RecyclerView rv, String url) {
        int position = Arrays.asList(home.back).indexOf(url);
        rv.scrollToPosition(position);
        assertTrue(driver.runUntil(10000, () -> rv.findViewHolderForAdapterPosition(position) != null
                && rv.findViewHolderForAdapterPosition(position).getBindingAdapterPosition() == position));
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        driver.run(200);
        return position;
    }

    /** Opens the "more" menu and taps the item of that url; returns the menu's grid. */
    public static RecyclerView menu(AppDriver driver, HomeActivity home, String url) {
        RecyclerView rv = openMenu(driver, home);
        tapMenuItem(driver, home, rv, url);
        return rv;
    }

    /** The title of VideoFragment's open panel, or null when none is open. */
    public static String panelTitle(HomeActivity home) {
        return home.videoFragment.isImmobilization() == null ? null
                : ((TextView) home.videoFragment.getView().findViewById(R.id.mhd_frag_panel_title)).getText().toString();
    }

    /** The server's view of a stream, or null when it is gone. */
    public static JSONObject stream(StubServer server, HomeActivity home, String id) {
        try {
            return new JSONObject(Peer.post(server.address, "/rooms/" + home._id + "/streams/" + id, ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** The drawable resource an image view shows. */
    public static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** A JSON object of key/value pairs. */
    public static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i].toString(), kv[i + 1]);
        }
        return o;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
