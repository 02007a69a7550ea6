package com.valleno.vsdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example (README) of the com.valleno.vsdk wrapper against a running stub server: two visitors
 * publish a camera ("v") and a screen ("s"); ConferenceClientUtils joins, sorts the room's streams,
 * hears a third come, publishes, switches the camera, takes it down and ends, printing each step
 * (the steps are ConferenceClientUtilsTest.run). Not part of the test run. Properties:
 * example.server (host:port), example.roomID (a room that lets visitors in).
 */
@RunWith(RobolectricTestRunner.class)
public class VsdkExample {

    @Test
    public void run() throws Exception {
        ConferenceClientUtilsTest.Heard heard = new ConferenceClientUtilsTest.Heard();
        heard.print = true;
        ConferenceClientUtilsTest.run(System.getProperty("example.server", "127.0.0.1:3004"),
                System.getProperty("example.roomID", "1002"), heard);
    }
}
