/*
 * Tests PasswordActivity, opened from the room menu or started directly with a user JSON. confirm
 * fills the old, new and repeated fields and presses confirm, and confirmAndSee then waits for a
 * given toast. One test checks a full change against the server's logins; the other checks that
 * each invalid field stops with its own message.
 */
package com.valleno.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import com.valleno.core.R;
import com.valleno.core.utils.common.SP;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Changing the password from the room's "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    private final AppDriver driver = new AppDriver();

    private void confirm(PasswordActivity p, String old, String next, String again) {
        ((EditText) p.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) p.findViewById(R.id.et_new_password)).setText(next);
        ((EditText) p.findViewById(R.id.et_confirm_password)).setText(again);
        p.findViewById(R.id.tv_confirm).performClick();
    }

    private void confirmAndSee(PasswordActivity p, String old, String next, String again, String toast) {
        confirm(p, old, next, again);
        // The toast text is the only result checked, so the wait polls the latest toast until it
        // matches.
        assertTrue(toast, driver.runUntil(10000, () -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theMenuItemChangesThePasswordForTheNextLogin() throws Exception {
        InRoom.menu(driver, InRoom.join(driver, server, "1001", "bob", "bob1234"), "password");
        assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof PasswordActivity));
        PasswordActivity p = (PasswordActivity) driver.foreground();

        // A wrong old password is refused before the right one changes it, and the new password is
        // then kept in SP.
        confirmAndSee(p, "bob9999", "newpass1", "newpass1", "The old password is wrong");
        confirmAndSee(p, "bob1234", "newpass1", "newpass1", "Password changed");
        assertEquals("newpass1", SP.getPassword());
        // Logging in with the new password must succeed, and logging in with the old one must then
        // throw.
        Peer.login(server.address, "1001", "bob", "newpass1");
        try {
            Peer.login(server.address, "1001", "bob", "bob1234");
            fail("the old password still logs in");
        } catch (org.json.JSONException expected) {
            // the server answered Fail: no user
        }
    }

    @Test
    public void eachFieldCheckStopsWithItsMessage() {
        // Starting directly needs only a JSON holding the user's id.
        PasswordActivity.start(RuntimeEnvironment.getApplication(), "{\"id\":\"202\"}");
        assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof PasswordActivity));
        PasswordActivity p = (PasswordActivity) driver.foreground();
        // Each row breaks one rule and names the expected toast: empty old, empty new, empty
        // repeat, a differing repeat, and a five-character old password, which is refused with
        // or_more.
        String[][] cases = {{"", "abcdef", "abcdef", p.getString(R.string.old_password)},
                {"abcdef", "", "abcdef", p.getString(R.string.new_password)},
                {"abcdef", "abcdef", "", p.getString(R.string.confirm_password)},
                {"abcdef", "abcdef", "abcdeg", p.getString(R.string.please_enter_the_same_password)},
                {"abcde", "abcdef", "abcdef", p.getString(R.string.or_more)}};
        for (String[] c : cases) {
            // Resetting the toasts keeps an earlier row's message from passing this row.
            ShadowToast.reset();
            confirm(p, c[0], c[1], c[2]);
            assertEquals(Arrays.toString(c), c[3], ShadowToast.getTextOfLatestToast());
        }
    }
}
