/*
 * Starts the app the way an outside link would, through MainActivity with an ACTION_VIEW intent,
 * and checks whether the link's fields lead straight into a room or to the login form. It also
 * starts HomeActivity directly with malformed user JSON and expects the app to fall back to the
 * login form.
 */
package com.valleno.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.MainActivity;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity with a link goes into the room, or to the login form when a field is missing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    /**
     * Each call makes a new driver, so the two links in one test run on their own.
     */
    private static AppDriver open(String link) {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)));
        return driver;
    }

    @Test
    public void aLinkTakesAVisitorIntoTheRoomAndAMissingFieldToTheLoginForm() {
        // A visitor link carrying flag, server and room must land in room 1002 as a visitor, and
        // MainActivity must be gone afterwards.
        AppDriver driver = open("tcmeeting://join?flag=1&server=" + server.address + "&roomID=1002&visitorFlag=1");
        HomeActivity home = InRoom.joined(driver);
        assertEquals("1002", home.jsonRoom.optString("id"));
        assertEquals("1", home.jsonUser.optString("visitor"));
        assertTrue(AppDriver.texts(home.getWindow().getDecorView()).toString().contains("Open Lobby"));
        assertNull(driver.find(MainActivity.class));

        // This link uses the other scheme and gives an account but no password, which must lead to
        // the login form, again with MainActivity gone.
        AppDriver second = open("com.valleno.tcmeeting://join?flag=1&server=" + server.address + "&roomID=1001&account=host");
        assertTrue(second.runUntil(10000, () -> second.foreground() instanceof LoginActivity));
        assertNull(second.find(MainActivity.class));
    }

    @Test
    public void aRoomStartedWithAMalformedUserGoesBackToTheLoginForm() {
        AppDriver driver = new AppDriver();
        // "{" cannot be parsed as a user, so HomeActivity must hand over to LoginActivity instead
        // of staying open.
        driver.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("jsonUser", "{").putExtra("jsonRoom", "{}").putExtra("type", -1));
        assertTrue(driver.runUntil(10000, () -> driver.foreground() instanceof LoginActivity));
    }
}
