package com.valleno.tcmeeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): launches the manifest's launcher activity with the given extras or
 * link, runs the app for a while (and taps what it is told to), then prints the foreground activity, its visible texts and the
 * toasts, and saves a screenshot. AppDriver plays the device and its user. Not part of the
 * test run (its name matches no test pattern).
 * Properties: start.link, or start.server/roomID/account/password/visitorFlag; start.seconds;
 * start.tap (views to tap then, one every 3 s, by id name or shown text, e.g. iv_right,Chat);
 * start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        for (String key : new String[]{"server", "roomID", "account", "password", "visitorFlag"}) {
            String value = System.getProperty("start." + key);
            if (value != null) {
                intent.putExtra(key, value);
            }
        }
        AppDriver driver = new AppDriver();
        driver.start(intent);
        driver.run(Long.parseLong(System.getProperty("start.seconds", "10")) * 1000);
        for (String name : System.getProperty("start.tap", "").split(",")) {
            if (!name.trim().isEmpty()) {
                System.out.println("== tap " + name.trim() + (driver.tap(name.trim()) ? "" : ": not found"));
                driver.run(3000);
            }
        }

        Activity top = driver.foreground();
        System.out.println("== foreground: " + (top == null ? "none" : top.getClass().getName()));
        if (top != null) {
            System.out.println("== texts: " + AppDriver.texts(top.getWindow().getDecorView()));
            Dialog dialog = driver.dialog();
            if (dialog != null) {
                System.out.println("== dialog: " + AppDriver.texts(dialog.getWindow().getDecorView()));
            }
            File png = new File(System.getProperty("start.png", "target/start.png"));
            driver.screenshot(top, png);
            System.out.println("== screenshot: " + png.getAbsolutePath());
        }
        System.out.println("== toasts: " + driver.toasts);
    }
}
