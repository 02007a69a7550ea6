/*
 * Checks the login form against two stub servers: a plain one and one started with "--upgrade".
 * Each test stores saved login data with ToolUtil.setLoginData, starts LoginActivity with a
 * message and waits for it to come to the front. It then taps the login button and checks the
 * result: a toast, the upgrade dialog or the arrival of HomeActivity. The driver and the form
 * under test are per-test fields that open sets and the other helpers read.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.valleno.core.R;
import com.valleno.core.utils.ToolUtil;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login form: filled from the last login, the server's answers, the upgrade notice. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * The upgrade notice checked in the second test comes from this server's answer to a login.
     */
    @ClassRule
    public static final StubServer upgrade = new StubServer("--upgrade");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private LoginActivity login;

    /**
     * The six values are saved as the last login before the activity starts, so the form opens
     * filled from them; msg is shown on the form, as the first test checks.
     */
    private void open(String server, String roomID, String account, String password, String visitorFlag, String msg) throws Exception {
        ToolUtil.setLoginData(app, o("server", server, "roomID", roomID, "account", account, "password", password, "visitorFlag", visitorFlag));
        LoginActivity.start(app, -1, msg);
        assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof LoginActivity));
        login = (LoginActivity) driver.foreground();
    }

    private void tapLogin(String toast) {
        login.findViewById(R.id.btn_login).performClick();
        // With a toast given, the wait needs both the toast and the "GlobalDialogManager" fragment
        // to be gone, so the form is usable again. With null, the caller checks the outcome
        // itself.
        if (toast != null) {
            assertTrue(toast, driver.runUntil(10000, () -> driver.toasts.contains(toast)
                    && login.getFragmentManager().findFragmentByTag("GlobalDialogManager") == null));
        }
    }

    private boolean reachesTheRoom() {
        return driver.runUntil(15000, () -> driver.find(HomeActivity.class) != null);
    }

    @Test
    public void theFormShowsWhatWentWrongAndStaysUsable() throws Exception {
        // Port 1 on localhost serves as an address nothing answers. The password is corrected
        // together with the server before the second tap.
        open("127.0.0.1:1", "1001", "alice", "alice12", "0", "You were signed in elsewhere");
        assertTrue(AppDriver.texts(login.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("You were signed in elsewhere", "127.0.0.1:1", "1001", "alice")));

        tapLogin(login.getString(R.string.login_unreachable));
        // A failed login leaves the same LoginActivity instance in front.
        assertTrue(driver.foreground() == login);
        ((EditText) login.findViewById(R.id.et_server)).setText(server.address);
        ((EditText) login.findViewById(R.id.et_password)).setText("alice123");
        tapLogin(null);
        assertTrue(reachesTheRoom());
        // The room is entered with the corrected fields, so the user object there belongs to
        // alice.
        assertEquals("alice", driver.find(HomeActivity.class).jsonUser.optString("account"));
    }

    @Test
    public void theUpgradeNoticeShowsTheRemarkAndOpensTheSite() throws Exception {
        // Visitor flag "1" with empty account and password.
        open(upgrade.address, "1002", "", "", "1", "");
        tapLogin(null);
        assertTrue(driver.runUntil(10000, () -> driver.dialog() != null));
        assertTrue(AppDriver.texts(driver.dialog().getWindow().getDecorView())
                .contains("Version 1.0.1 is available: smoother video and fixes."));
        // Asserted false: while the notice is up, no HomeActivity appears within 1.5 s.
        assertFalse(driver.runUntil(1500, () -> driver.find(HomeActivity.class) != null));

        driver.dialog().findViewById(R.id.tv_update).performClick();
        // The update tap must start a VIEW intent for the upgrade server's url and close the
        // notice. A second login tap then reaches the room.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(upgrade.url(), view.getDataString());
        assertNull(driver.dialog());

        tapLogin(null);
        assertTrue(reachesTheRoom());
    }
}
